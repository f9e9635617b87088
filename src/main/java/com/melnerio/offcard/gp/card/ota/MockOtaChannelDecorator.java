/*
 * Stands in for an OTA channel when no OTA implementation is available. It wraps an already open
 * plain channel, refuses to open an OTA session, and sends OTA APDUs through the plain send(Bytes)
 * path. Session state sits in volatile fields that isOpen, isOpen(Aid) and the getters read, and
 * closeSession only clears the open flag. The callback used by IOtaSender callers starts as a
 * SyncCallBackCache and is swapped out by connect().
 */
package com.melnerio.offcard.gp.card.ota;

import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.ota.ICallBack;
import com.melnerio.offcard.terminal.ota.IOtaSender;
import com.melnerio.offcard.terminal.ota.SyncCallBackCache;
import com.melnerio.offcard.terminal.util.ChannelDecorator;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

/**
 * Implementation of the <code>IOtaChannel</code> interface to be used in case that OTA is not supported.
 */
public class MockOtaChannelDecorator extends ChannelDecorator implements IOtaChannel, IOtaSender
{
    /**
     * Volatile so a write made by one thread is visible to others calling isOpen.
     */
    private volatile boolean _isOpen;
    /**
     * isOpen(Aid) compares against this key set's AID, and getOtaKeySet() returns it as it is.
     */
    private volatile OtaKeySet _keySet;
    private volatile OtaParameters _parameters;

    /**
     * Starts as a SyncCallBackCache and is replaced by whatever connect() receives, including
     * null.
     */
    ICallBack asyncUserDataCache = new SyncCallBackCache();

    /**
     * Constructor of the <code>MockOtaChannelDecorator</code> class.
     * The <code>channel</code> argument must be open.
     */
    public MockOtaChannelDecorator(IChannel channel)
    {
        super(channel);
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#closeSession()
     */
    public void closeSession()
    {
        // Only clears the flag; the key set and parameters are left as they were.
        _isOpen = false;
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#getOtaKeySet()
     */
    public OtaKeySet getOtaKeySet()
    {
        return _keySet;
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#getOtaParameters()
     */
    public OtaParameters getOtaParameters()
    {
        return _parameters;
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#getSimTlkParameters()
     */
    public SimTlkParameters getSimTlkParameters()
    {
        // No SIM toolkit parameters are kept, so callers always get null.
        return null;
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#isOpen()
     */
    public boolean isOpen()
    {
        return _isOpen;
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#isOpen(Aid)
     */
    public boolean isOpen(Aid aid)
    {
        // With a null AID, the session counts as open only when the key set's AID is empty;
        // otherwise the two AIDs must be equal. A closed session gives false in every case.
        if (_isOpen)
        {
            if (aid != null)
                return _keySet.getAid().equals(aid);
            else if (_keySet.getAid().isEmpty())
                return true;
        }
        return false;
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#openSession(OtaKeySet, OtaParameters, SimTlkParameters)
     */
    public void openSession(OtaKeySet keySet, OtaParameters parameters, SimTlkParameters tlkParameters)
                                                        throws TerminalException
    {
        // Always fails, so this mock never starts a session; callers that need real OTA must
        // handle this TerminalException.
        throw new TerminalException("OTA channel implementation not available");
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#send(Bytes, Bytes, Bytes, Bytes)
     */
    public Bytes send(Bytes apdu, Bytes cipherKeyValue, Bytes checkKeyValue, Bytes dataEncKeyValue)
                                                                            throws TerminalException
    {
        // The OTA keys are ignored.
        return send(apdu);
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#send(Bytes[])
     */
    public Bytes send(Bytes[] apdus) throws TerminalException
    {
        // With an empty array no APDU is sent and null is returned; a null array throws
        // NullPointerException at the length check.
        Bytes rsp = null;
        // APDUs go out one at a time in array order, and a TerminalException ends the loop,
        // leaving the rest unsent.
        for (int i = 0; i < apdus.length; i++)
            rsp = send(apdus[i]);
        // Only the last response is returned, and earlier ones are discarded.
        return rsp;
    }

    /**
     * @see com.melnerio.offcard.gp.card.ota.IOta#setCase4Mode(boolean)
     */
    public void setCase4Mode(boolean appendGet)
    {
    }

    /**
     * @see IOtaSender#connect(ICallBack)
     */
    public boolean connect(ICallBack callBack) {
        // Always reports success; the given callback becomes what getCallBack() returns.
        asyncUserDataCache = callBack;
        return true;
    }

    /**
     * @see IOtaSender#getCallBack()
     */
    public ICallBack getCallBack() {
        return asyncUserDataCache;
    }
}
