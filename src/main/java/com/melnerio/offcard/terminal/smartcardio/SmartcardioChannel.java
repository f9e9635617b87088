package com.melnerio.offcard.terminal.smartcardio;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.Channel;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ApduEventGeneratorSenderDecorator;
import com.melnerio.offcard.terminal.lite.IApduListener;
import com.melnerio.offcard.terminal.util.T0SenderDecorator;
import com.melnerio.offcard.util.Bytes;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Implementation for javax.smartcardio.
 */
public class SmartcardioChannel extends Channel {
    public SmartcardioChannel(CardChannel cardChannel, CardTerminal cardTerminal) {
	if (cardChannel == null || cardTerminal == null)
	    throw new NullPointerException("smartcardio parameters must not be null");
	
	_cardChannel = cardChannel;
	_cardTerminal = cardTerminal;
	_apduEventGeneratorSender = new ApduEventGeneratorSenderDecorator(null, _currentSender);
	_t0Sender = new T0SenderDecorator(_apduEventGeneratorSender);
	// Chain order matters: sends enter the T=0 decorator first and then the event generator, so
	// listeners see the APDUs the T=0 layer passes on, not the caller's original command.
	_currentSender = _t0Sender; // 'head-of-the-chain' sender
    }

    public void addApduListener(IApduListener listener) {
	_apduEventGeneratorSender.getGenerator().addListener(listener);
    }
    
    @Override
    public IResetInfo getResetInfo() {
	// The ATR is read from the current connection on each call, so after a reset it reflects the
	// reconnected card.
	return new Atr(new Bytes(_cardChannel.getCard().getATR().getBytes()));
    }

    /**
     * @return true if T=0 handling is enabled
     */
    public boolean getT0Handling() {
	return _t0Sender.isEnabled();
    }

    @Override
    protected void internalReset(String initialization) throws TerminalException {
	//
	// javax.smartcardio.Card.disconnect(false) 
	// --> reset with leave (card keeps power)
	// No way to implement the unpower reset with javax.smartcardio, 
	// thus treating it as a reset
	boolean reset = false;
	// Only the exact, case-sensitive strings "Leave", "Reset" and "Unpower" are accepted; null
	// falls through to the exception.
	if ("Leave".equals(initialization))
	    reset = false;
	else if ("Reset".equals(initialization))
	    reset = true;
	else if ("Unpower".equals(initialization))
	    reset = true; // may cause problems - pulling power not possible!
	else
	    throw new IllegalArgumentException("unknown initialization");

	// disconnect
	try {
	    // The flag passed here is the reset choice from above: false keeps the card powered, true
	    // resets it.
	    _cardChannel.getCard().disconnect(reset);
	} catch (Exception e) {
	    throw new TerminalException(e);
	}
	
	// reconnect
	try {
	    // The old card was disconnected above, so a failed reconnect leaves no usable card; that
	    // is reported as a closed channel. "*" lets smartcardio pick any protocol. Later sends use
	    // the new basic channel.
	    _cardChannel = _cardTerminal.connect("*").getBasicChannel();
	} catch (Exception e) {
	    throw new ChannelClosedException(e);
	}
    }

    @Override
    protected Bytes internalSend(Bytes command) throws TerminalException {
	try {
	    // Only the first getLength() bytes of the buffer are used as the command.
	    final CommandAPDU cmd = new CommandAPDU(command.getInternalBuffer(true), 0, command.getLength());
	    final ResponseAPDU rsp = _cardChannel.transmit(cmd);
	    return new Bytes(rsp.getBytes());
	} catch (Exception e) {
	    // Any smartcardio failure, including a malformed APDU, is wrapped as a TerminalException.
	    throw new TerminalException(e);
	}
    }

    /**
     * Remove all APDU listeners from current card channel.
     */
    public void removeAllApduListeners() {
	_apduEventGeneratorSender.getGenerator().removeAllListeners();
    }

    /**
     * Remove listener from card channel.
     * @param listener listener to be removed
     */
    public void removeApduListener(IApduListener listener) {
	_apduEventGeneratorSender.getGenerator().removeListener(listener);
    }

    /**
     * Set T=0 handling of the terminal.
     * @param handleT0 true enable T=0 handling
     */
    public void setT0Handling(boolean handleT0) {
	if (handleT0)
	    _t0Sender.enable();
	else
	    _t0Sender.disable();
    }
    
    /**
     * Enable/disable envelope chaining, if T=0 handling is active.
     * See also setT0Handling().
     * 
     * @param enable true activate envelope chaining
     */
    public void enableT0EnvelopeChaining(boolean enable) {
	_t0Sender.enableEnvelopeChaining(enable);
    }
    
    /**
     * Check for envelope chaining support, if T=0 handling is active.
     * 
     * @return - if T=0 handling is active envelope chaining state is returned
     *         - if T=0 handling is inactive false is returned
     */
    public boolean isT0EnvelopeChaining() {
	return _t0Sender.isEnvelopeChaining();
    }
    
    ApduEventGeneratorSenderDecorator _apduEventGeneratorSender;
    CardChannel _cardChannel;
    CardTerminal _cardTerminal;
    T0SenderDecorator _t0Sender;
}
