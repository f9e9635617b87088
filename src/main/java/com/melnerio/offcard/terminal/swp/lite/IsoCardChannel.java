/*
 * Opens an ISO 7816 contact card through the IfdsimConnector singleton for the terminal whose name
 * appears in the channel config. It sets the card voltage to 3000, activates the card and takes
 * the protocol from the ATR before handing out a channel. The card lives in a static field and the
 * constructor does not keep its argument. As a result, activateIso, deactivateIso, deleteCard,
 * close and send all act on whichever card open assigned last. Besides send(Bytes), the other
 * ICardChannel methods are empty or return null or false.
 */
package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelListener;
import com.melnerio.offcard.terminal.swp.IfdsimConnector;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public class IsoCardChannel implements ICardChannel

{
    /**
     * Null until open matches a terminal name. Every instance method dereferences it directly.
     */
    public static Iso7816Card isoCard = null;

    public IsoCardChannel(Iso7816Card card){
    }

    /**
     * The two name checks are independent. A name containing neither "MP65" nor "Comprion" leaves
     * isoCard as it was, null on the first call, and still returns a channel.
     */
    static IsoCardChannel open(IChannelConfig channelConfig) throws TerminalException{
        String cardTerm = channelConfig.getName();
        if(cardTerm.contains("MP65")) {
            //create card for ifdsim
            isoCard = IfdsimConnector.getInstance().openIsoCard("MP65::TERM_MP300TC1||PROT_T0||IsoCard");

            isoCard.settings.setVoltage(3000); //uint16_t
            isoCard.activate();
            SCData atr = isoCard.getATR();
            atr.removeByte(0);                     // Attention! The mp65 return a extra spent ATR at the beginning
            // After removing the extra leading byte, index 0 is read as the ATR format byte. Bits
            // 0x10, 0x20 and 0x40 flag TA1, TB1 and TC1, and bit 0x80 flags TD1.
            short T0 = atr.getByte(0);
            int index = 1;
            int prot = 0;
            // Each present interface byte pushes TD1 one place further on. For example, T0 = 0xB5
            // has 0x80, 0x20 and 0x10 set, so index becomes 3, and a TD1 of 0x81 there gives
            // protocol 1.
            if(T0 >= 0x80) {
                if((T0&0x10) > 0) index += 1;
                if((T0&0x20) >0) index += 1;
                if((T0&0x40) >0) index += 1;
            }

            // Without TD1 the protocol stays 0. Otherwise the low nibble of TD1 is the protocol
            // number passed to setProtocol.
            short TD = (T0 >= 0x80) ? atr.getByte(index) : 0; // TD1
            prot = TD & 0x0F;

            isoCard.setProtocol(prot);
            }
            if(cardTerm.contains("Comprion")) {
                    //create card for ifdsim
                    isoCard = IfdsimConnector.getInstance().openIsoCard("COM1::TERM_CCR5||PROT_T0||IsoCard");

                    // Unlike the MP65 branch, the voltage is only written when it differs from
                    // 3000. The ATR handling that follows is the same.
                    if(isoCard.settings.getVoltage() != 3000 ) {
                        isoCard.settings.setVoltage(3000); //uint16_t
                    }
                    isoCard.activate();
                    SCData atr = isoCard.getATR();
                    atr.removeByte(0);                     // Attention! The mp65 return a extra spent ATR at the beginning
                    short T0 = atr.getByte(0);
                    int index = 1;
                    int prot = 0;
                    if(T0 >= 0x80) {
                        if((T0&0x10) > 0) index += 1;
                        if((T0&0x20) >0) index += 1;
                        if((T0&0x40) >0) index += 1;
                    }

                    short TD = (T0 >= 0x80) ? atr.getByte(index) : 0; // TD1
                    prot = TD & 0x0F;

                    isoCard.setProtocol(prot);
            }

        IsoCardChannel isoCardChannel = new IsoCardChannel(isoCard);
        return isoCardChannel;
    }

    public void activateIso(){
            isoCard.activate();
    }

    public void deactivateIso(){
       isoCard.deactivate();
    }

    public void deleteCard(){
        isoCard.delete();
    }

    public void close(String disposition) throws TerminalException{
        isoCard.deactivate();
    }

    /**
     * Listener, exclusivity, reset, state and protocol methods do nothing here, so callers get
     * null, false or no effect from them.
     */
    public void addApduListener(IChannelListener listener){}

    public void beginExclusive() throws TerminalException {}

    public Bytes control(Bytes command) throws TerminalException { return null;}

    public void endExclusive() throws TerminalException{}

    public Object getChannelState(){ return null;}

    public IResetInfo getResetInfo(){ return null;}

    public ITransportProtocolId getActiveProtocol(){ return null;}

    public IChannelConfig getChannelConfig() {return null;}

    public boolean getT0Handling(){
        return false;}

    public boolean isAlive() throws TerminalException{
        return false;}

    public void removeAllApduListeners(){}

    public void removeApduListener(IChannelListener listener){}

    public void reset(String initialization) throws TerminalException{}

    public Bytes send(Bytes command) throws TerminalException{

        Bytes response = null;
        try{
            // Bridges the two byte types through short arrays in both directions. Any failure,
            // including a null card, surfaces as TerminalException.
            SCData cmd = new SCData(command.toShortArray());
            response = new Bytes(isoCard.send(cmd).toShortArray());
        }catch (Exception e) {
            throw new TerminalException(e);
        }
        return  response;
    }

    public ResponseApdu send(CommandApdu command) throws TerminalException{return  null;}

    public CommandApdu appendMac(CommandApdu unmacedCommand){return  null;}

    public void setChannelState(Object state){}

    public void setT0Handling(boolean handleT0){}

    public ResponseApdu sendSimple(CommandApdu command, Bytes mac) throws TerminalException{ return null;}

}
