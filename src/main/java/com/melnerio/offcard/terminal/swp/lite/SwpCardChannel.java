/*
 * Opens an SWP card through the IfdsimConnector singleton, chosen by terminal name, activates it
 * and wraps it in a channel built on SwpChannel. The config, the name and the card are kept in
 * static fields shared by all instances, so getChannelConfig returns the config from the latest
 * open. close and deleteCard hand off to swpOff and deleteSwpCard inherited from SwpChannel. Most
 * other ICardChannel methods are empty or return null or false.
 */
package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelListener;
import com.melnerio.offcard.terminal.swp.IfdsimConnector;
import com.melnerio.offcard.util.Bytes;

public class SwpCardChannel extends SwpChannel implements ICardChannel {

    /**
     * Overwritten by every open call, and shared by all channels of this class.
     */
    public static SwpCard swpCard = null;
    public static String cardTerm = null;

    public static IChannelConfig channelConfiguration =null;
    public SwpCardChannel(SwpCard swpCard){ super(swpCard);}



    static SwpCardChannel open(IChannelConfig channelConfig) throws TerminalException
    {
        channelConfiguration = channelConfig;
        cardTerm = channelConfig.getName();

        // The three checks below are independent. "COM" also matches any name containing
        // "Comprion", and a name matching none leaves swpCard from the previous open, null the
        // first time, for the constructor.
        if( cardTerm.contains("MP65")){
            swpCard = IfdsimConnector.getInstance().openSwpCard("MP65::TERM_SWP_CEM||PROT_TYPEA||SwpCard");
            swpCard.activate();

        }

        if( cardTerm.contains("COM") || cardTerm.contains("Comprion")){
            swpCard = IfdsimConnector.getInstance().openSwpCard("COM1::TERM_CCR5||PROT_TYPEA||Swp Card");
            swpCard.activate();
        }

        if(cardTerm.contains("Simulation")) {
            // The simulation session is opened with an empty session string.
            swpCard = IfdsimConnector.getInstance().openSwpCard("");
            swpCard.activate();

        }
        SwpCardChannel cardChannel = new SwpCardChannel(swpCard);

        return cardChannel;
    }

    public void deleteCard(){
        deleteSwpCard();
    }

    /**
     * Listener, exclusivity and control calls have no effect on this channel.
     */
    public void addApduListener(IChannelListener listener){}

    public void beginExclusive() throws TerminalException {}

    public Bytes control(Bytes command) throws TerminalException { return null;}

    public void endExclusive() throws TerminalException{}

    public ITransportProtocolId getActiveProtocol(){ return null;}

    public IChannelConfig getChannelConfig() {return channelConfiguration;}

    public boolean isAlive() throws TerminalException{ return false;}

    public void removeApduListener(IChannelListener listener){}

    public void close(String disposition) throws TerminalException{
        swpOff();
    }
}
