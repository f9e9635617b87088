package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;

/**
 * Abstract class for usb terminals with session configuration via control /
 * status transfers.
 * 
 * @param <TS>
 *            type of usb session
 * @param <TC>
 *            type of command
 * @param <TR>
 *            type of response
 * @param <TI>
 *            type of instruction to send
 */
public abstract class USBTerminal<
    TS extends Session<TC, TR, TI>,
    TC extends DataUnit,
    TR extends Response<TR, ?>,
    TI>
    extends
    Terminal<
        USBSession,
        USBRequest,
        USBResponse,
        DeviceDescriptor,
        TS,
        TC,
        TR,
        TI>
{

    protected USBTerminal(String subtype)
    {
        super(subtype);
    }

    @Override
    @Final
    public USBSession createSession(TestContext context)
    {
        return createSession(context, 0, 0);
    }

    /**
     * Subclasses create the concrete session here. epSend and epRead are the endpoint numbers to
     * pass on to it.
     */
    public abstract USBSession createSession(TestContext context,
        int epSend, int epRead);
    
    /**
     * Static access to type terminal registered with the application.
     * 
     * @param type the terminal type
     * @return the instance
     * 
     */
    public static final USBTerminal<?, ?, ?, ?> getInstance(String type)
    {
        return Terminal.getInstance(type, USBTerminal.class);
    }
    
    /**
     * Static access to the type terminal registered with the application by its
     * alias.
     * 
     * @param alias the alias of the terminal
     * @return the instance
     */
    public static final USBTerminal<?, ?, ?, ?> getInstanceByAlias(String alias)
    {
        return Terminal.getInstanceByAlias(alias, USBTerminal.class);
    }
}
