/*
 * Builds the terminals the OpenCard Framework asks for. createCardTerminals registers the PC/SC
 * channel factory without a config and sorts the terminalInfo entries into a PC/CTI config and a
 * VOP config. It then adds those two factories and wraps every channel config the registry lists
 * in its own OffcardTerminal.
 */
package com.melnerio.offcard.terminal.opencard;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.RegexChannelConfigFilter;
import com.melnerio.offcard.terminal.pccti.lite.PcctiCardChannelFactory;
import com.melnerio.offcard.terminal.pcsc.lite.PcscCardChannelFactory;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory;
import com.melnerio.offcard.util.Legacy;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * Registers the PC/SC, PC/CTI (Windows only) and VOP channel factories, then creates one
 * OffcardTerminal per channel config in the registry list.
 */
public class OffcardTerminalFactory implements CardTerminalFactory
{
// METHODS
    public void createCardTerminals(CardTerminalRegistry ctr, String[] terminalInfo) throws CardTerminalException, TerminalInitException
    {
        ChannelRegistry cr = ChannelRegistry.getInstance();
        
        try
        {
            cr.add(new PcscCardChannelFactory(), null);
        }
        catch (TerminalException e)
        {
            // Only the message of the TerminalException is carried over into the
            // CardTerminalException the interface allows.
            throw new CardTerminalException(e.getMessage());
        }

        StringBuffer pcctiConfig = new StringBuffer();
        // Entries are joined into pipe-separated strings: terminalInfo {"COM1", "sim"} yields the
        // PC/CTI config MISC|COM1| and the VOP config sim|, while an empty array leaves MISC| and
        // an empty string.
        pcctiConfig.append("MISC|");
        
        StringBuffer vopConfig = new StringBuffer();
        
        for(int i = 0; i < terminalInfo.length; ++i)
        {
            if (terminalInfo[i].startsWith("COM"))
            {
                pcctiConfig.append(terminalInfo[i]); pcctiConfig.append('|');
            }
            else
            {
                vopConfig.append(terminalInfo[i]); vopConfig.append('|');
            }
        }

        PcctiCardChannelFactory pccti = new PcctiCardChannelFactory();
        // The pattern VOP( 2)? matches the names VOP and VOP 2; what a match does to PC/CTI
        // channels, and what the true flag means, is up to RegexChannelConfigFilter.
        pccti.setFilter(new RegexChannelConfigFilter("VOP( 2)?", true));

        try
        {
            // PC/CTI (a Windows middleware) is added under Windows only, as ChannelRegistry does.
            if (Legacy.getOsName().toUpperCase().indexOf("WINDOWS") >= 0)
                cr.add(pccti, pcctiConfig.toString());
        }
        catch (TerminalException e)
        {
            throw new CardTerminalException(e.getMessage());
        }

        try
        {
            cr.add(new VopCardChannelFactory(), vopConfig.toString());
        }
        catch (TerminalException e)
        {
            throw new CardTerminalException(e.getMessage());
        }
        
        ChannelConfig[] configs = cr.getChannelList();

        for (int i = 0; i < configs.length; ++i)
        {
            // One terminal per listed config, each added to the OCF registry.
            ctr.add(new OffcardTerminal(configs[i]));
        }
    }

    /**
     * Nothing to open or close here; each terminal manages its own monitor and channel.
     */
    public void open() throws CardTerminalException
    {
    }

    public void close() throws CardTerminalException
    {
    }
}
