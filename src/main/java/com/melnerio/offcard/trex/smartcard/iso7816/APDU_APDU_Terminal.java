package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.MultiInterfaceTerminal;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;

/**
 * Terminal class for multi-interface cards (accessible using both contactless
 * and contacted interfaces). Terminal sessions are created on the contacted
 * interface.
 *
 * @see APDUTerminal
 * 
 */
public abstract class APDU_APDU_Terminal<TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR,?>, TI>
                   extends MultiInterfaceTerminal<TS, TC, TR, TI>
{
    /**
     * Constructor, intended to be used from subclasses only. The rules for a
     * "subtype" are described in the class comment of {@link Terminal}.
     *
     * @param subtype The subtype of the class, used for building the terminal's
     * account name.
     */
    protected APDU_APDU_Terminal(String subtype)
    {
        super(subtype);
    }


    /**
     * Returns the contacted interface terminal.
     * 
     * @return The contacted interface terminal.
     */
    public abstract APDUTerminal<TS, TC, TR, TI> getContactedInterface();


    /**
     * Returns the contactless interface terminal.
     * 
     * @return The contactless interface terminal.
     */
    public abstract APDUTerminal<?, ?, ?, ?> getContactlessInterface();


    /**
     * Sessions always come from the contacted interface, whose type parameters match this
     * terminal's, so its TS session is returned directly.
     */
    @Override
    public synchronized TS createTerminalSession(TestContext context)
    {
        // The closed check is on this terminal itself, so a closed multi-interface terminal
        // refuses sessions before its contacted interface is asked.
        if (this.isClosed())
            throw new IllegalStateException(this.toString()+" is closed");
        return this.getContactedInterface().createTerminalSession(context);
    }


    /**
     * Convenience method for getting an {@link APDU_APDU_Terminal} by type. Is
     * the same as calling {@link Terminal#getInstance(String, Class) Terminal.getInstance(type, APDU_APDU_Terminal.class)}.
     *
     * @param type The fully qualified type of the terminal, must not be
     * <code>null</code>.
     *
     * @return The terminal if it is already open or a new one created
     * according to <code>type</code>.
     */
    public static final APDU_APDU_Terminal<?, ?, ?, ?> getInstance(String type)
    {
        // The class argument names the expected terminal type. The result is cast to the wildcard
        // form because its type arguments are not known statically.
        return (APDU_APDU_Terminal<?, ?, ?, ?>) Terminal.getInstance(type, APDU_APDU_Terminal.class);
    }

    
    /**
     * Convenience method for getting an {@link APDU_APDU_Terminal} by alias.
     * Is the same as calling {@link Terminal#getInstanceByAlias(String, Class) Terminal.getInstanceByAlias(alias, APDU_APDU_Terminal.class)}.
     *
     * @param alias The alias of the terminal, must not be <code>null</code>.
     *
     * @return The terminal if it is already open or a new one created
     * according to a configuration property entry.
     */
    public static final APDU_APDU_Terminal<?, ?, ?, ?> getInstanceByAlias(String alias)
    {
        // Same as getInstance but keyed by alias from the configuration.
        return (APDU_APDU_Terminal<?, ?, ?, ?>) Terminal.getInstanceByAlias(alias, APDU_APDU_Terminal.class);
    }
}
