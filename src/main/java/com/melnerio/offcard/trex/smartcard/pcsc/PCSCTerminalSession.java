/*
 * A byte-level session on the reader itself rather than on a card, which is not implemented:
 * connect, reset, transmit, disconnect and the connection query all throw
 * UnsupportedOperationException, so no operation on it succeeds.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.ByteSession;

import java.io.IOException;

/**
 * Device (which might be a smartcard terminal, i.e. APDUTerminal) session for PC/SC terminal sessions.
 * 
 */
public class PCSCTerminalSession extends ByteSession
{
    @Override
    protected ByteResponse connectRaw() throws IOException
    {
        // Unlike the IOException the signature declares, this is unchecked, so callers catching
        // only IOException do not catch it.
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }

    @Override
    protected ByteResponse resetRaw() throws IOException
    {
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }

    @Override
    protected ByteResponse transmitRaw(ByteCommand command) throws IOException
    {
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }

    @Override
    protected void disconnectRaw() throws IOException
    {
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }

    @Override
    public boolean isConnected() throws IOException
    {
        // Even the connection query throws, so callers cannot probe this session's state before
        // using it.
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }
}
