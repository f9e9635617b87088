package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.ifdsim.api.HexFormatter;
import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.ifdsim.api.SwpCardSettings;
import com.melnerio.ifdsim.api.SwpService;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.Channel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.ifdsim.IfdsimChannel;
import com.melnerio.offcard.terminal.lite.ApduEventGeneratorSenderDecorator;
import com.melnerio.offcard.terminal.lite.IApduListener;
import com.melnerio.offcard.terminal.swp.IfdsimConnector;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * {@code SwpChannel} is the implementation of the abstract class {@link Channel}
 * which performs low level interactions with a {@link SwpCard}.
 * The ISO related functions forward to the {@link IfdsimChannel} contained in this class.
 *
 */
public class SwpChannel extends Channel {
    /**
     * Encapsulates the connection between offCARD and IFDSim.
     */
    static IfdsimConnector _connector = IfdsimConnector.getInstance();
    /**
     * An {@link ApduEventGeneratorSenderDecorator} used for fire events.
     */
    ApduEventGeneratorSenderDecorator _apduEventGeneratorSender;
    /**
     * Contains methods to do low level communication with the SWP card.
     */
    SwpCard _swpCard;
    /**
     * Used for receiving and distinguishing HCI messages.
     */
    SwpService[] _service;
    /**
     * Used for receiving messages from {@link SwpService}.
     */
    SCData _message = new SCData();
    /**
     * The ISO card used for direct ISO communication.
     */
    Iso7816Card _isoCard;
    /**
     * Channel used for direct ISO communication.
     */
    IfdsimChannel _ifdsimChannel;
    /**
     * Defines the time the HCI message is waited for with timeout.
     */
    int _timeout = 2000;
    /**
     * Determines whether direct ISO communication is enabled.
     * Default value is false.
     */
    boolean _iso = false;
    /**
     * For logging purposes.
     */
    static String _path = System.getenv("USERPROFILE") + "\\Desktop\\terminal.txt";
    /**
     * Name of the terminal used in IFDSimulator.
     */
    public String terminal;

    /**
     * Hide the ifdsim window. 
     */
	public static boolean _hidden = false; 

    /**
     * Summary:
     *      Initialize attributes of the {@code SwpChannel} with the given
     *      {@link SwpCard}, which must not be null, opens the ISO card and its
     *      {@link IfdsimChannel}, and creates the
     *      {@link ApduEventGeneratorSenderDecorator} for the current sender.
     * <p>
     * 
     *
     * @param card The {@link SwpCard} which is used as card is defined.
     * @throws NullPointerException if {@code card} is null.
     */
    public SwpChannel(SwpCard card) {
        // Checked explicitly so a null card fails here, not later on the first card call.
        if (card == null) {
            throw new NullPointerException("card must not be null");
        }
        _swpCard = card;
        // Direct ISO communication goes to the ISO card of IFDSim's default terminal, which
        // mode(true) activates.
        _isoCard = _connector.openIsoCard("");
        _ifdsimChannel = new IfdsimChannel(_isoCard);
        _apduEventGeneratorSender = new ApduEventGeneratorSenderDecorator(null, _currentSender);
        // Slot 0 is kept for the connectivity service, and slots from 1 on hold services from
        // registerService. The array grows when all slots are filled.
        _service = new SwpService[10];
    }

    /**
     * Summary:
     *      Adds an {@link IApduListener} to this channel. Use
     *      {@link #removeApduListener(IApduListener)} to remove it again.
     * <p>
     *
     * @param listener {@link IApduListener} to subscribe
     */
    public void addApduListener(IApduListener listener) {
        _apduEventGeneratorSender.getGenerator().addListener(listener);
    }

    /**
     * Summary:
     *      Returns the ATR of the card.
     * <p>
     *
     * @return {@link com.melnerio.offcard.terminal.IResetInfo}
     * with the ATR of the card
     */
    @Override
    public IResetInfo getResetInfo() {
        // The card's ATR is copied through a short array into Bytes so it can be wrapped as an
        // Atr.
        return new Atr(new Bytes(_swpCard.getATR().toShortArray()));
    }
    /**
     * Summary:
     *      Activates communication with the {@link SwpCard}.
     * <p>
     */
    public void activateSwpCard() {
        _swpCard.activate();
    }

    /**
     * Summary:
     *      Closes the communication channel with IFDSim
     *      and stops the IFDSim process.
     * <p>
     */
    public static void closeChannel() {
        // Static and shared by every channel, because the connector is a single shared instance.
        // The link is dropped before the process is stopped.
        _connector.disconnect();
        _connector.stopProcess();
    }

	/**
     * Summary:
     *      Turns the SWP card off.
     *      If the SWP card is activated, the NFC field is switched off,
     *      otherwise a HCI deactivation is performed.
     * <p>
     */
    
    public void swpOff() {
    	// An activated card is turned off by dropping the NFC field. Otherwise only the HCI side
    	// is deactivated.
    	if (_swpCard.isActivated()) {
    		nfcFieldOff();
    	} else {
        _swpCard.hciDeactivation();
    	}
    }
    /**
     * Summary:
     *      Turns off the NFC field by deactivating the {@link SwpCard}.
     * <p>
     */
    public void nfcFieldOff() {
    	_swpCard.deactivate();
    }
    
    

    /**
     * Summary:
     *      Creates a {@link SwpCard}, which is the virtual SWP card in IFDSIM.
     * <p>
     */
    public void createSwpCard() {
        // Only replaces the reference. The previous card is not deleted in IFDSim, so call
        // deleteSwpCard first if it should go.
        _swpCard = _connector.createSwpVirtualCard();
    }

    /**
     * Summary:
     *      Switches between SWP mode and direct ISO communication.
     *      If ISO is enabled and the ISO card is not activated yet,
     *      the ISO card is activated.
     * <p> <b>Parameter:</b> 
     * @param iso If this parameter is true, ISO communication is enabled,
     *      otherwise it is disabled.
     */
    public void mode(boolean iso) {
        _iso = iso;
        // The ISO card is activated only when it is not already active. Turning ISO off leaves the
        // card activated.
        if (_iso && !_isoCard.isActivated()) {
            _isoCard.activate();
        }
    }

    /**
     * Summary:
     *      Completely deletes in IFDSIM the {@link SwpCard} object
     *      that is associated with the channel.
     * <p>
     */
    public void deleteSwpCard() {
        // The _swpCard reference stays set after deletion, so later card calls use a deleted card.
        _connector.deleteCard(_swpCard);
    }

    /**
     * Summary:
     *      Switches to and from the low power activation mode for the {@link SwpCard}
     *      by updating the card settings.
     * <p> <b>Parameter:</b> 
     * @param lowPow If true, the low power mode is enabled, otherwise it is disabled.
     */
    public void lowPowerMode(boolean lowPow) {
        // Read, change one flag, write back. All other settings are passed to setSettings as they
        // were read.
        SwpCardSettings lowPowerSettings = _swpCard.getSettings();
        lowPowerSettings.lowPowerActivation = lowPow;
        _swpCard.setSettings(lowPowerSettings);
    }

    /**
     * Summary:
     *      Sends the specified command APDU to the ISO communication channel.
     *      If direct ISO communication is not allowed,
     *      a TerminalException is thrown.
     * <p> <b>Parameter:</b>
     * @param command A {@link CommandApdu} command APDU to be sent to the card is defined.
     * @return {@link ResponseApdu} the information that is sent back from the card.
     * @throws TerminalException If an error occures, an exception with a message
     * containing further details is thrown.
     */
    public ResponseApdu sendIsoCommand(CommandApdu command)
            throws TerminalException {
        // When ISO mode is off, the command is rejected before it reaches the ISO channel.
        if (_iso) {
            return _ifdsimChannel.send(command);
        } else {
            throw new TerminalException("Sending"
                    + " failed, direct ISO-communication not allowed.");
        }
    }

    /**
     * Summary:
     *      Adds an {@link IApduListener} to the ISO communication channel.
     * <p>
     *
     * @param listener An {@link IApduListener} to subscribe.
     */
    public void addApduListenerISO(IApduListener listener) {
        _ifdsimChannel.addApduListener(listener);
    }

    /**
     * Summary:
     *      Returns whether T=0-handling is enabled on the ISO channel.
     * <p>
     *
     * @return the T=0-handling state of the ISO channel
     */
    public boolean getT0Handling() {
        return _ifdsimChannel.getT0Handling();
    }

    /**
     * Summary:
     *      Enables or disables T=0-handling of the commands sent through the ISO channel.
     * <p> <b>Parameter:</b> 
     * @param handleT0 If this parameter is <b>true</b>, T=0-handling is enabled,
     * 		otherwise it is disabled.
     */
    public void setT0Handling(boolean handleT0) {
        _ifdsimChannel.setT0Handling(handleT0);
    }

    /**
     * Summary:
     *      Performs a HCI deactivation of the {@link SwpCard}.
     * <p>
     */
    public void hciDeactivate() {
        _swpCard.hciDeactivation();
    }

    /**
     * Summary:
     *      Registers a SWP connectivity service
     *      that can be used for the {@link #waitForEvent(SwpService)} and
     *      {@link #waitForEvent()} methods, and various other
     *      HCI-related communication.
     * <p>
     *
     * 
     * @return the created {@link SwpService}.
     */
    public SwpService registerConnectivityService() {
        // Registering again overwrites slot 0. Only the newest connectivity service is used by
        // internalSend and waitForEvent().
        _service[0] = _swpCard.registerService(0, "41");
        return _service[0];
    }

    /**
     * Summary:
     *      Registers a SWP service associated with the card
     *      that can be used for the {@link #waitForEvent(SwpService)} and
     *      {@link #waitForEvent()} methods, and various other
     *      HCI-related communication. The service is stored in the first
     *      free field of the array after the connectivity service.
     *      
     * <p> <b>Parameter:</b>  
     * @param hostID The Host-ID of the service which is bound is defined.
     * @param gateIDs The Gate-ID of the service which is bound is defined.
     * @return The created {@link SwpService} is returned.
     */
    public SwpService registerService(int hostID, String gateIDs) {
        int i;
        // Empty loop body: it only moves i to the first null slot from index 1. Nothing in this
        // class clears a slot, so slots only fill up.
        for (i = 1; i < _service.length
                && _service[i] != null; ++i) {
        }
        if (i == _service.length) {
            _service = java.util.Arrays.copyOf(_service, i + 1);
        }
        _service[i] = _swpCard.registerService(hostID, gateIDs);
        return _service[i];
    }

    /**
     * Summary:
     *      Returns the HCI message which was received last from the card.
     * <p>
     *
     * @return {String} containing an {@link SCData} object
     * as a hex string.
     */
    public String getHciMessage() {
        return _message.toString(new HexFormatter(0, 256, 0));
    }

    /**
     * Summary:
     *      Returns if given identifier is the beginning 
     *      of the last HCI message 
     *      received. 
     * <p> <b>Parameter:</b> 
     * @param identifier String which should only contain a characters 0...F.
     * @return True if the last received HCI message starts with given identifier, 
     * 		   False otherwise.
     */
    protected boolean checkHciMessage(String identifier) {
        boolean flag = false;
        // Plain prefix match on the unformatted text, unlike getHciMessage. An empty identifier
        // always matches.
        if (_message.toString().startsWith(identifier)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Summary:
     *      Initializes the SWP card according to the given initialization type:
     *      "Leave" does nothing, "Reset" resets the card and "Unpower"
     *      deactivates and activates the card again.
     * <p> <b>Parameter:</b> 
     * @param initialization Specifies the initialization type.
     * @throws TerminalException is thrown if the card reports an error.
     * @throws IllegalArgumentException if the initialization type is unknown.
     */
    @Override
    protected void internalReset(String initialization)
            throws TerminalException {
        // A null initialization fails every equals check and reaches the IllegalArgumentException.
        if ("Leave".equals(initialization)) {
            // nothing to do
        } else if ("Reset".equals(initialization)) {
            try {
                _swpCard.reset();
            } catch (Exception e) {
                // Card failures are wrapped as TerminalException. The IllegalArgumentException
                // below is thrown as it is.
                throw new TerminalException(e);
            }
        } else if ("Unpower".equals(initialization)) {
            try {
                // Deactivate must come first, so the card goes through a real power cycle before
                // activate.
                _swpCard.deactivate();
                _swpCard.activate();
            } catch (Exception e) {
                throw new TerminalException(e);
            }
        } else {
            throw new IllegalArgumentException("unknown initialization");
        }
    }

    /**
     * Summary:
     *      Sends the command to the SWP card. If a timeout is set and a
     *      connectivity service is registered, a HCI message is awaited afterwards.
     * <p> <b>Parameter:</b> 
     * @param command An {@link Bytes}-object containing the
     *      command as bytes.
     * @return An {@link Bytes}-object containing the response
     *      as bytes.
     * @throws TerminalException is thrown if sending to the card fails.
     */
    @Override
    protected Bytes internalSend(Bytes command) throws TerminalException {
        try {
            SCData cmd = new SCData(command.toShortArray());
            // The response is taken before any HCI wait, so the wait never changes the returned
            // bytes.
            Bytes response = new Bytes(_swpCard.send(cmd).toShortArray());
            // Waiting is skipped when the timeout is 0 or no connectivity service is registered.
            // When it runs, the received message lands in _message for getHciMessage.
            if (_timeout != 0 && _service[0] != null) {
                if (waitForEvent(_service[0], _message) != -1) {
                    // Printed for every result other than -1, which waitForEvent uses for timeout
                    // and failure.
                    System.out.println("Event received.");
                }
            }
            return response;
        } catch (Exception e) {
            // Any exception, including one thrown while waiting for the HCI message, is reported
            // as TerminalException.
            throw new TerminalException(e);
        }
    }

    /**
     * Summary:
     *      Removes all previously added {@link IApduListener}s from this
     *      channel. Use {@link #addApduListener(IApduListener)} to register
     *      a new listener at any time.
     * <p>
     */
    public void removeAllApduListeners() {
        _apduEventGeneratorSender.getGenerator().removeAllListeners();
    }

    /**
     * Summary:
     *      Removes a specific {@link IApduListener} from this channel.
     *      Use {@link #addApduListener(IApduListener)} to register
     *      a new listener at any time.
     * <p> <b>Parameter:</b> 
     * @param listener {@link IApduListener} to unsubscribe
     */
    public void removeApduListener(IApduListener listener) {
        _apduEventGeneratorSender.getGenerator().removeListener(listener);
    }

    /**
     * Summary:
     *      Sets the timeout for waiting for a HCI message after a command is sent.
     * <p> <b>Parameter:</b>  
     * @param timeout The new value for the timeout in milliseconds.
     * 				  For deactivating the waiting {@code timeout} should be 0.
     */
    public void setTimeout(int timeout) {
        _timeout = timeout;
    }

    /**
     * Summary:
     *      Attempts to receive a HCI message for the given service.
     *      Receiving is retried up to two more times on timeout,
     *      each time waiting half of the configured timeout.
     * <p> <b>Parameter:</b>  
     * @param service The service for which the message is expected
     * @param message  The {@link SCData} object where the {@link SwpService}
     *      messages are saved to.
     * @return The pipe ID (0 to 127) if the HCI message has been received,
     * 		   -1 on timeout or any other failure.
     */
    protected int waitForEvent(SwpService service, SCData message) {
        int result;
        // The counter starts at -1, so the loop makes at most three attempts. With the default
        // 2000 ms, each attempt waits 1000 ms, up to 3000 ms in total.
        int timeOutCounter = -1;
        do {
            // -100 from receiveHciMessage means timeout here, and only that value leads to a
            // retry. Integer division makes a timeout of 1 ms wait 0.
            result = service.receiveHciMessage(message, _timeout / 2);
            ++timeOutCounter;
        } while (result == -100 && timeOutCounter < 2);
        if (result == -100) {
            System.out.println("Time out for receiving HCI message.");
            return -1;
        }else if (result >= 0 && result <= 0x7F) {
            return result;
        } else {
            System.out.println("Failed to receive HCI message.");
            return -1;
        }
        
        
    }

    /**
     * Summary:
     *      Returns the last HCI message if there is one, otherwise waits
     *      for a HCI message on the connectivity service.
     * <p> Uses the first entry of {@link #_service} and the {@link #_message} attribute.
     * @return The received HCI message, or null if waiting failed.
     */
    public String waitForEvent() {
        // A stored message is returned without waiting. Waiting happens only when getHciMessage
        // yields the text of an empty SCData.
        if (!this.getHciMessage().equals(new SCData().toString(new HexFormatter(0, 256, 0)))) {
            return this.getHciMessage();
        } else {
            // Slot 0 must hold the connectivity service before this call, because the service is
            // used directly.
            int res = waitForEvent(_service[0], _message);
            if (res == -1) {
                return null;
            } else {
                return this.getHciMessage();
            }

        }
    }

    /**
     * Summary:
     *      Invokes {@link #waitForEvent(SwpService service, SCData message)} with the defined parameter service.
     * <p> <b>Parameter:</b>  
     * @param service The service which should wait for an answer
     * @return The received HCI message, or null if waiting failed.
     */
    public String waitForEvent(SwpService service) {
        // The message is stored in the shared _message, so it replaces the one from the last send.
        if (waitForEvent(service, _message) == -1) {
            return null;
        } else {
            return this.getHciMessage();
        }
    }

    /**
     * Summary:
     *      Starts the IFDSim journal which logs the communication.
     */
    public void startLogging() {
        _connector.startJournal();
    }

    /**
     * Summary:
     *      Stops the IFDSim journal which logs the communication.
     * <p> <b>Parameter:</b>  
     * @param filename Target file for the journal written since {@link #startLogging()}
     */
    public void stopLogging(String filename) {
        _connector.stopJournal(filename);
    }

    /**
     * Summary: 
     *      Stops the IFDSim journal with an empty string as the file name.
     *      
     * <p>
     */
    public void stopLogging() {
        _connector.stopJournal("");
    }

    /**
     * Summary:
     *      Adds a comment to the logging that is done via {@link #startLogging()}.
     * <p> <b>Parameter:</b> 
     * @param comment The comment to add.
     */
    public void addComment(String comment) {
        _connector.addComment(comment);
    }

    /**
     * Summary:
     *      Sets the path used for logging purposes.
     * <p> <b>Parameter:</b> 
     * @param path The new path.
     */
    public static void modifyPath(String path) {
        // Static, so the new path applies to every channel.
        _path = path;
    }
}
