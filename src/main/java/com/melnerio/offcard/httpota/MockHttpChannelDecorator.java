package com.melnerio.offcard.httpota;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.util.ChannelDecorator;

/**
 * Implementation of the <code>IHttpChannel</code> interface to be used in case that HTTP OTA is not
 * supported (the HTTP OTA module is absent).
 */
public class MockHttpChannelDecorator extends ChannelDecorator implements IHttpChannel
{
    /**
     * openSession always throws and nothing sets it to true, so isOpen returns false.
     */
    private volatile boolean _isOpen;

    /**
     * Constructor of the <code>MockHttpChannelDecorator</code> class.
     * The <code>channel</code> argument must be open.
     */
    public MockHttpChannelDecorator(IChannel channel)
    {
        super(channel);
    }

    /**
     * @see com.melnerio.offcard.httpota.IHttpChannel#closeSession()
     */
    public void closeSession()
    {
        _isOpen = false;
    }

    /**
     * @see com.melnerio.offcard.httpota.IHttpChannel#isOpen()
     */
    public boolean isOpen()
    {
        return _isOpen;
    }

    /**
     * @see com.melnerio.offcard.httpota.IHttpChannel#openSession(IHttpParameters)
     */
    public void openSession(IHttpParameters parameters) throws TerminalException
    {
        // Always fails, so sessions cannot be opened through this decorator.
        throw new TerminalException("HTTP OTA channel implementation not available");
    }
}
