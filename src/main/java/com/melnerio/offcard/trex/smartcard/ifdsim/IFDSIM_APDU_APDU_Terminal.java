/*
 * Combines one IFDSIMMultiInterfaceTerminal with two IFDSIM single-interface terminals, one for
 * the contacted slot and one for the contactless slot, all derived from a four-part subtype.
 * Configuration goes only to the multi-interface terminal, terminal sessions come from the base
 * class, and the slot getters return the two sub-terminals. The components are closed together:
 * close shuts all three inner terminals and then itself, and isClosed, once it finds any component
 * closed, closes the rest and nulls the references.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDU_APDU_Terminal;

/**
 * An APDU_APDU_Terminal implementation based on IFDSIM.
 * Parameters from Trex configuration:
 * <ul>
 *     <li><tt>Subtype</tt>: format must be <tt>&lt;APDU-terminal&gt;/&lt;terminal-type&gt;/&lt;APDU-terminal&gt;/&lt;terminal-type&gt;</tt>,
 *     defines the subdevices for contacted and contactless slot
 * </ul>
 */
public class IFDSIM_APDU_APDU_Terminal
        extends APDU_APDU_Terminal<IFDSIMTerminalSession, ByteCommand, ByteResponse, ByteResponse>
        implements Configurable {

    /**
     * Shared IFDSIM terminal, requested from Factory under this class's simple name plus the full
     * subtype; it is nulled on close.
     */
    private IFDSIMMultiInterfaceTerminal ifdsimTerminal;
    /**
     * Slot terminals built over ifdsimTerminal, the contacted one from subtype parts 0 and 1 and
     * the contactless one from parts 2 and 3; both are nulled on close.
     */
    private IFDSIMAPDUTerminal<?> contactedTerminal;
    private IFDSIMAPDUTerminal<?> contactlessTerminal;

    /**
     * Creates a new instance with given subtype, backed by an {@link IFDSIMMultiInterfaceTerminal}.
     *
     * @param subtype the combined subtype, see class description
     *                for format details
     */
    public IFDSIM_APDU_APDU_Terminal(@LogFormat(prefix = "subtype=") String subtype) {
        super(subtype);

        final String terminalName = ClassUtil.getSimpleClassName(getClass());
        // The limit of 4 keeps any slashes after the third inside the last part. For example,
        // "A/x/B/y/z" gives A, x, B and "y/z", while "A/x/B" gives only three parts and is
        // rejected.
        final String[] split = subtype.split("/", 4);
        if (split.length != 4)
            throw new IllegalArgumentException(terminalName + ": subtype \"" +
                    subtype + "\" is not of form \"<APDU-terminal>/<terminal-type>/<APDU-terminal>/<terminal-type>\"");

        // The Factory key joins the class name and the full subtype with '|', for example
        // "IFDSIM_APDU_APDU_Terminal|A/x/B/y".
        ifdsimTerminal = Factory.getInstance(IFDSIMMultiInterfaceTerminal.class, terminalName + '|' + subtype);

        contactedTerminal = createSingleInterfaceTerminal(ifdsimTerminal, IFDSIMAPDUTerminal.class,
                split[0], split[1]);

        contactlessTerminal = createSingleInterfaceTerminal(ifdsimTerminal, IFDSIMAPDUTerminal.class,
                split[2], split[3]);
    }

    @Override
    @NotLogged
    public void configure(ConfigSection mySection, Configuration allConfig) {

        // configuration is delegated to the multi interface terminal
        this.ifdsimTerminal.configure(mySection, allConfig);
    }

    @Override
    public synchronized void close() {
        // The finally block runs super.close and clears the references even if closing an inner
        // terminal throws. An exception from super.close is discarded, while one from an inner
        // terminal still propagates after the cleanup.
        if(!isClosed()) {
            try {
                ifdsimTerminal.close();
                contactedTerminal.close();
                contactlessTerminal.close();
            } finally {
                try{
                    super.close();
                } catch(Exception x){

                }
                this.ifdsimTerminal = null;
                this.contactedTerminal = null;
                this.contactlessTerminal = null;
            }
        }

    }

    @Override
    @NotLogged
    public synchronized boolean isClosed() {
        // A single closed component is enough for the whole terminal to count as closed.
        boolean result = super.isClosed() || ifdsimTerminal.isClosed() ||
                contactedTerminal.isClosed() || contactlessTerminal.isClosed();
        // When a component closed on its own while this terminal is still open, the remaining open
        // components and this terminal are closed, so later calls find everything closed.
        if(result && !super.isClosed()) {
            try{
                if(!ifdsimTerminal.isClosed())
                    ifdsimTerminal.close();
                if(!contactedTerminal.isClosed())
                    contactedTerminal.close();
                if(!contactlessTerminal.isClosed())
                    contactlessTerminal.close();
            }
            finally {
                try {
                    super.close();
                } catch (Exception x) {
                }
                ifdsimTerminal = null;
                contactedTerminal = null;
                contactlessTerminal = null;
            }
        }
        return result;
    }

    @NotLogged
    @Override
    public synchronized String getTerminalVersion() {
        if (isClosed())
            throw new IllegalStateException(toString() + " is closed");
        try {
            String isoTerminalVersion = contactedTerminal.getTerminalVersion();
            String nfcTerminalVersion = contactlessTerminal.getTerminalVersion();
            // The contacted slot's version is reported when both slots return the same non-null
            // value; otherwise the multi-interface terminal's version is used, and any exception
            // yields an empty string.
            return isoTerminalVersion != null && isoTerminalVersion.equals(nfcTerminalVersion) ? isoTerminalVersion :
                    ifdsimTerminal.getTerminalVersion();
        } catch (Exception x) {
            return "";
        }
    }

    @Override
    public synchronized IFDSIMTerminalSession createTerminalSession(TestContext context) {
        // Adds this terminal's lock around the base implementation.
        return super.createTerminalSession(context);
    }

    @NotLogged
    @Override
    public synchronized IFDSIMAPDUTerminal<?> getContactedInterface() {
        // isClosed may itself close every component, so a partly closed terminal throws here
        // rather than handing out a sub-terminal.
        if (isClosed())
            throw new IllegalStateException(toString() + " is closed");
        return contactedTerminal;
    }

    @NotLogged
    @Override
    public synchronized IFDSIMAPDUTerminal<?> getContactlessInterface() {
        if (isClosed())
            throw new IllegalStateException(toString() + " is closed");
        return contactlessTerminal;
    }
}
