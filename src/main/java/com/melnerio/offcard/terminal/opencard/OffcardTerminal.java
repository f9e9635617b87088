/*
 * Exposes one channel configuration as a single-slot OpenCard Framework terminal. open fetches a
 * monitor and registers the terminal for polling. poll calls isCardPresent, which opens a channel
 * when a card appears and caches its ATR and CardID, drops the channel or the whole monitor on
 * failure, and lets poll fire cardInserted or cardRemoved only on a change. APDUs travel over the
 * open channel and terminal commands over the monitor's control call. The monitor, the channel and
 * the cached card data are changed only while holding this object's lock.
 */
package com.melnerio.offcard.terminal.opencard;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.pccti.lite.PcctiCardChannelFactory;
import com.melnerio.offcard.terminal.pcsc.lite.PcscCardChannelFactory;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.TerminalCommand;

public class OffcardTerminal extends CardTerminal implements TerminalCommand, Pollable
{
    private IChannelConfig _config;
    /**
     * Starts true, so every call made before open is refused or reports no card.
     */
    private boolean _closed = true;
    private CardID _cid = null;
    /**
     * Set together with _cid when a channel is opened or reset, and cleared together with it by
     * cleanupChannel.
     */
    private Bytes _cachedATR = null;
    private ICardChannel _channel = null;
    /**
     * May stay null after a failed open; isCardPresent and sendTerminalCommand open it on demand.
     */
    private IChannelMonitor _monitor = null;
    /**
     * Last presence result seen by poll, so card events fire only on transitions.
     */
    private boolean _cardInserted = false;

    protected OffcardTerminal(IChannelConfig config) throws CardTerminalException
    {
        super(config.getName(), getTerminalType(config), "");
        
        _config = config;
        addSlots(1);
    }

    public void open() throws CardTerminalException
    {
        try
        {
            // A failure here leaves _monitor null instead of failing open.
            _monitor = ChannelRegistry.getInstance().openMonitor(_config);
        }
        catch (Exception ignore)
        {
            // suppress exception, we try again later before first use
        }
        
        _closed = false;
        
        CardTerminalRegistry.getRegistry().addPollable(this);
    }

    public void close() throws CardTerminalException
    {
        if (!_closed)
        {
            // Unregistered before cleanup so the registry stops scheduling further poll calls.
            CardTerminalRegistry.getRegistry().removePollable(this);
            
            synchronized (this)
            {
                // Tear-down runs under the same lock as sends and resets, so none of them works on
                // a half-closed channel.
                cleanup();
                
                _closed = true;
            }
        }
    }

    protected CardID internalReset(int slot, int ms) throws CardTerminalException
    {
        if (slot > 1)
        {
            throw new CardTerminalException("Invalid Slot number: " + slot);
        }
        
        if (_closed)
        {
            throw new CardTerminalException("terminal closed", this);
        }

        try
        {
            // Resets the open channel, then rebuilds the ATR and CardID from its new reset info;
            // any failure is rethrown as a CardTerminalException with the same message.
            synchronized (this)
            {
                _channel.reset("Reset");
                _cachedATR = ((Atr)_channel.getResetInfo()).toBytes();
                _cid = new CardID(this, slot, _cachedATR.toByteArray(true));
            }
            
            return _cid;
        }
        catch (Exception e)
        {
            throw new CardTerminalException(e.getMessage(), this);
        }
    }

    public boolean isCardPresent(int slotID) throws CardTerminalException
    {
        if (slotID > 1)
        {
            throw new CardTerminalException("Invalid Slot number: " + slotID);
        }
        
        // Cheap unlocked check; it is repeated under the lock because close may run in between.
        if (_closed)
        {
            return false;
        }
        
        synchronized (this)
        {
            if (_closed)
            {
                return false;
            }
            
            // Opens the monitor lazily; if that fails, everything is released and the slot reports
            // no card until a later call succeeds.
            if (_monitor == null)
            {
                try
                {
                    _monitor = ChannelRegistry.getInstance().openMonitor(_config);
                }
                catch (Exception e)
                {
                    cleanup();
                    return false;
                }
            }

            try
            {
                // Opening a channel is how a new card is detected: success caches its ATR and
                // CardID for getCardID, and a throw lands in the catch below.
                if (_channel == null)
                {
                    _channel = _monitor.openChannel();
                    _cachedATR = ((Atr)_channel.getResetInfo()).toBytes();
                    _cid = new CardID(this, slotID, _cachedATR.toByteArray(true));
                    return true;
                }
                else
                {
                    // A channel that is no longer alive is closed so the next call makes a fresh
                    // open attempt.
                    if (_channel.isAlive())
                    {
                        return true;
                    }
                
                    cleanupChannel();
                }
                
                return false;
            }
            catch (Exception e)
            {
                try
                {
                    // A working monitor is kept and only the channel is dropped; otherwise, or if
                    // the liveness check throws, the monitor is released too and reopened on a
                    // later call.
                    if (_monitor.isAlive())
                    {
                        cleanupChannel();
                    }
                    else
                    {
                        cleanup();
                    }
                }
                catch (Exception monitorException)
                {
                    cleanup();
                }
                
                return false;
            }
        }
    }

    public CardID getCardID(int slotID) throws CardTerminalException
    {
        if (slotID > 1)
        {
            throw new CardTerminalException("Invalid Slot number: " + slotID);
        }
        
        if (_closed)
        {
            throw new CardTerminalException("terminal closed", this);
        }
        
        // The cached CardID is null whenever no channel is open.
        return _cid;
    }

    public byte[] sendTerminalCommand(byte[] cmd) throws CardTerminalException
    {
        if (_closed)
        {
            throw new CardTerminalException("terminal closed", this);
        }
        
        try
        {
            Bytes response = null;
            
            // Goes to the reader through the monitor, not the card channel, so no card is needed;
            // the monitor is opened here if missing.
            synchronized (this)
            {
                if (_monitor == null)
                {
                    _monitor = ChannelRegistry.getInstance().openMonitor(_config);
                }
                
                response = _monitor.control(new Bytes(cmd));
            }
            
            return response.toByteArray(true);
        }
        catch (Exception e)
        {
            throw new CardTerminalException(e.getMessage(), this);
        }
    }

    protected ResponseAPDU internalSendAPDU(int slot, CommandAPDU capdu, int ms) throws CardTerminalException
    {
        if (slot > 1)
        {
            throw new CardTerminalException("Invalid Slot number: " + slot);
        }
        
        if (_closed)
        {
            throw new CardTerminalException("terminal closed", this);
        }

        try
        {
            Bytes response = null;
            
            // Sent under the lock so an APDU never interleaves with a presence check, reset or
            // close.
            synchronized (this)
            {
                response = _channel.send(new Bytes(capdu.getBytes()));
            }
            
            return new ResponseAPDU(response.toByteArray(true));
        }
        catch (Exception e)
        {
            throw new CardTerminalException(e.getMessage(), this);
        }
    }

    public void poll() throws CardTerminalException
    {
        if (_closed)
        {
            return;
        }
        
        try
        {
            // Trace: a newly inserted card makes this return true while _cardInserted is false, so
            // cardInserted(0) fires once; later polls stay silent until a false result fires
            // cardRemoved(0).
            boolean newStatus = isCardPresent(0);
            
            if (_cardInserted != newStatus)
            {
                _cardInserted = newStatus;

                if (_cardInserted)
                {
                    cardInserted(0);
                }
                else
                {
                    cardRemoved(0);
                }
            }
        }
        catch (CardTerminalException cte)
        {
            throw cte;
        }
    }

    private void cleanup()
    {
        // The channel is closed before its monitor. Close errors are swallowed so both fields
        // always end up null and can be reopened later.
        cleanupChannel();
        
        if (_monitor != null)
        {
            try
            {
                _monitor.close();
            }
            catch (Exception e)
            {
                // ignore
            }
            
            _monitor = null;
        }
    }

    private void cleanupChannel()
    {
        _cachedATR = null;
        _cid = null;

        if (_channel != null)
        {
            try
            {
                _channel.close("Leave");
            }
            catch (Exception e)
            {
                // ignore
            }
            
            _channel = null;
        }
    }
    
    /**
     * Compares the config's creator with the factory class names. PC/CTI configs pass their Type
     * parameter and the default PC/CTI to Util.assign; unknown creators give OffCard.
     */
    private static String getTerminalType(IChannelConfig config)
    {
        if (config.getCreator().equals(PcscCardChannelFactory.class.getName()))
        {
            return "PC/SC";
        }
        else if (config.getCreator().equals(PcctiCardChannelFactory.class.getName()))
        {
            return Util.assign(config.getParameter("Type"), "PC/CTI");
        }
        else if (config.getCreator().equals(VopCardChannelFactory.class.getName()))
        {
            return "VCT/Simulation";
        }
        
        return "OffCard";
    }
}
