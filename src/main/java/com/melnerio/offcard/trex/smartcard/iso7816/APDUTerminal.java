package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogFormat;

/**
 * 
 * Terminal class handling smart card ("contact") transport using APDUs as defined by ISO 7816-4.
 * 
 */
public abstract class APDUTerminal<TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR,?>, TI>
                   extends Terminal<APDUSession, APDUCommand, APDUResponse, ATR, TS, TC, TR, TI>
{
    
    /**
     * Constructor, intended to be used from subclasses only. The rules for a
     * "subtype" are described in the class comment of {@link Terminal}.
     *
     * @param subtype The subtype of the class, used for building the terminal's
     * account name.
     */
    protected APDUTerminal(String subtype)
    {
        super(subtype);
    }
    
    /**
     * Creates a session bound to the terminal using logical channel 0.
     */
    @Override
    @Final
    public APDUSession createSession(TestContext context)
    {
        // Delegates to the channel-aware overload with logical channel 0, so a subclass implements
        // session creation only once. Any limits on supported channels apply to this call too.
        return this.createSession(context, 0);
    }
    
    /**
     * Creates a session bound to the terminal, using the given logical
     * channel. If this terminal is not able to support the requested logical
     * channel, an {@link UnsupportedOperationException} must be thrown. A
     * return value is open by contract and must be closed after use.
     *
     * @param context The test context to be used.
     *
     * @param logicalChannel The logical channel to be used.
     *
     * @return A session bound to <code>this</code> terminal. Must not be
     * <code>null</code>.
     *
     * @throws UnsupportedOperationException If this terminal is not able to
     * support the requested logical channel or if operation is not supported
     * otherwise.
     *
     * @throws IllegalStateException If <code>this</code> terminal is closed.
     */
    public abstract APDUSession createSession(TestContext context, @LogFormat(prefix="logical_channel=") int logicalChannel);


    /**
     * Convenience method for getting an {@link APDUTerminal} by type. Is the
     * same as calling {@link Terminal#getInstance(String, Class) Terminal.getInstance(type, APDUTerminal.class)}.
     *
     * @param type The fully qualified type of the terminal, must not be
     * <code>null</code>.
     *
     * @return The terminal if it is already open or a new one created
     * according to <code>type</code>.
     */
    public static final APDUTerminal<?, ?, ?, ?> getInstance(String type)
    {
        // The class argument names the expected terminal type. The result is cast to the wildcard
        // form because the type arguments of the found or created terminal cannot be known
        // statically.
        return (APDUTerminal<?, ?, ?, ?>) Terminal.getInstance(type, APDUTerminal.class);
    }

    
    /**
     * Convenience method for getting an {@link APDUTerminal} by alias. Is the
     * same as calling {@link Terminal#getInstanceByAlias(String, Class) Terminal.getInstanceByAlias(alias, APDUTerminal.class)}.
     *
     * @param alias The alias of the terminal, must not be <code>null</code>.
     *
     * @return The terminal if it is already open or a new one created
     * according to a configuration property entry.
     */
    public static final APDUTerminal<?, ?, ?, ?> getInstanceByAlias(String alias)
    {
        // Same lookup as getInstance but keyed by alias. The cast to the wildcard form has the
        // same reason.
        return (APDUTerminal<?, ?, ?, ?>) Terminal.getInstanceByAlias(alias, APDUTerminal.class);
    }
}
