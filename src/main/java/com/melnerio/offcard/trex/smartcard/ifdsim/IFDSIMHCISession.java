/*
 * Runs an HCI session against a simulated SWP virtual card held by the terminal, supporting only
 * terminal protocol 33; protocols 30 to 32 raise UnsupportedOperationException and any other
 * protocol raises IllegalStateException. Connecting copies the configured CCE timeouts into the
 * card settings and then resets. Resetting creates one receiver thread per gate (reader type A,
 * reader type B, connectivity) and activates the card. Each receiver registers a service for its
 * gate, polls it for incoming HCI messages and sorts them into command, event, response and
 * proprietary queues, which callers drain with timed waits. The session's own transmit methods
 * always throw, so messages must be sent through a gate receiver.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.HciPipeInfo;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.ifdsim.api.SwpCardSettings;
import com.melnerio.ifdsim.api.SwpService;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.CCEAPDUSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCICommand;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIMessage;
import com.melnerio.offcard.trex.smartcard.etsi.HCIProprietary;
import com.melnerio.offcard.trex.smartcard.etsi.HCIResponse;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * An implementation of {@link HCISession} using SWP virtual card communication.
 */
public class IFDSIMHCISession extends HCISession
{
    /** The gate ID of the RF reader type A */
    private static final int READER_TYPE_A = 0x13;
    
    /** The gate ID of the RF reader type B  */
    private static final int READER_TYPE_B = 0x11;
    
    /** The Connectivity gate ID */
    private static final int CONNECTIVITY = 0x41;

    /**
     * Supplies the virtual card, the active protocol number and the registration of receiver
     * threads.
     */
    final IFDSIMHCITerminal terminal;

    /**
     * Maps gate ID to its receiver and is accessed under this session's monitor. A receiver
     * removes its own entry when it terminates, so the next lookup for that gate builds a fresh
     * one.
     */
    private volatile HashMap<Integer,GateReceiver> receivers;

    /**
     * hciActivated is set just before the card is activated and cceActivated only after activation
     * returns. Both true means activation completed; hciActivated alone means activation threw.
     * isConnected and disconnectRaw read these flags.
     */
    boolean hciActivated, cceActivated;

    /** @hidden  Constructs a new {@link IFDSIMHCISession}. */
    public IFDSIMHCISession(IFDSIMHCITerminal terminal)
    {
        this.terminal = terminal;
        receivers = new HashMap<Integer,GateReceiver>();
        cceActivated = hciActivated = false;
    }

    /** @hidden  Returns the low-level IFDSIM card. */
    @NotLogged public SwpCard getCard() throws IOException
    { return terminal.getVirtualCard(false); }

    /**
     * Creates the receiver lazily, and is synchronized so concurrent callers for one gate share a
     * single receiver. A new receiver creates the card if it is missing, registers a service on it
     * and starts its thread before being stored. Gates other than the three known ones are named
     * from their gate number via StringUtil.toHexString.
     */
    synchronized GateReceiver getGateReceiver(int gate) throws IOException
    {
        GateReceiver result = receivers.get(gate);
	    if (result == null)
	    {
            String name;
            switch(gate)
            {
                case READER_TYPE_A: name = "Reader Type A"; break;
                case READER_TYPE_B: name = "Reader Type B"; break;
                case CONNECTIVITY: name = "Connectivity"; break;
                default: name = "Gate "+StringUtil.toHexString(gate, 2); break;
            }
            // Passes the inherited hciCommandTimeout; the receiver substitutes 5000 ms when this
            // value is zero or negative.
            receivers.put(gate,
                          result = new GateReceiver("IFDSIM "+name+" Receiver",
                                                    gate, hciCommandTimeout,
                                                    "HCICommandTimeout_ms"));
        }
	    return result;
    }

    void setPhysicalInterfaceID(int id)
    { physicalInterfaceID = id; }

    /**
     * Builds the card-emulation session through the test context, handing it this session, the RF
     * technology and the pipe handling.
     */
    @Override
    protected CCEAPDUSession<IFDSIMHCISession>
        createContactlessCardEmulation(RFTechnology type, PipeHandling createOpen)
    {
        return getTestContext().createSession(IFDSIMContactlessCardEmulation.class,
                                              this, type, createOpen);
    }

    @Override
    protected HCIGateSession<IFDSIMHCISession>
        createContactlessReader(RFTechnology type, PipeHandling createOpen)
    {
        switch(type)
        {
        case TYPE_A:
        case TYPE_B:
            // Type A maps to gate 0x13 and type B to gate 0x11, and the same comparison picks the
            // matching display name.
            return getTestContext().createSession(IFDSIMHCIGateSession.class,
                                                  this, type == RFTechnology.TYPE_A ?
                                                           READER_TYPE_A : READER_TYPE_B,
                                                  type == RFTechnology.TYPE_A ?
                                                           "Reader Type A" : "Reader Type B",
                                                  createOpen);
        // Any other RF technology has no reader gate here.
        default: throw new UnsupportedOperationException("contactless reader not supported for RF technology "+type);
        }
    }

    @Override
    protected HCIGateSession<IFDSIMHCISession> createConnectivity(PipeHandling createOpen)
    {
        return getTestContext().createSession(IFDSIMHCIGateSession.class,
                                              this, CONNECTIVITY,
                                              "Connectivity",
                                              createOpen);
    }

    @Override
    protected Object connectRaw() throws IOException
    {
        // Passing true creates the card if needed. Its settings are read, changed only where a
        // configured timeout is positive, and written back, so a zero or negative timeout keeps
        // the card's own value.
        final SwpCard card = terminal.getVirtualCard(true);
        try
        {
            final SwpCardSettings settings =
                IFDSIMInvoker.invoke(card, SwpCardSettings.class, "getSettings");
            if (cceActivationTimeout > 0)
                settings.cceActivationTimeout = cceActivationTimeout;
            if (cceAPDUTimeout > 0)
                settings.cceCmdResponseTimeout = cceAPDUTimeout;
            IFDSIMInvoker.invoke(card, null, "setSettings", settings);
        } catch (RuntimeException rx)
        { throw new IOException("failed to apply SWP card settings", rx); }
        // Resets without forcing deactivation, so the card is deactivated only if it already
        // reports itself activated.
        resetInternal(false);
        return null;
    }

    @Override
    protected void disconnectRaw() throws IOException
    {
        // Only protocol 33 has a disconnect path; 30 to 32 are rejected and any other value is
        // reported as unknown.
        switch(terminal.getProtocol())
        {
            case 30:
            case 31:
            case 32:
                throw new UnsupportedOperationException("protocol not (yet) supported: "+
                    IFDSIMMultiInterfaceTerminal.
                            getIFDSIMProtocolName(terminal.getProtocol()));

            case 33:
                IOException iox = null;
                SwpCard card = null;
                try
                {
                    // Passing false does not create a card; when none exists there is nothing to
                    // deactivate and the call succeeds silently.
                    card = terminal.getVirtualCard(false);
                    if (card != null)
                    {
                        try
                        {
                            // When CCE activation did not complete, the internal protocol is
                            // switched to 32 for the deactivation and set back to 33 afterwards.
                            if (!cceActivated)
                                IFDSIMInvoker.invoke(card, null, "setInternalProtocol", 32);
                            IFDSIMInvoker.invoke(card, null, "deactivate");
                            if (!cceActivated)
                                IFDSIMInvoker.invoke(card, null, "setInternalProtocol", 33);
                        } catch(RuntimeException rx)
                        { iox = new IOException("failed to deactivate virtual card", rx); }
                        finally
                        { cceActivated = hciActivated = false; }
                    }
                }
                catch(IOException ix)
                {
                    // A failure from fetching the card is kept only if no deactivation failure is
                    // already recorded. The recorded failure is thrown after the activation flags
                    // have been cleared in the finally block.
                    if (iox == null)
                        iox = ix;
                }
                if (iox != null)
                    throw iox;
                break;

            default:
                // Builds e.g. "unknown protocol: 40", with the protocol's name appended in
                // parentheses when getIFDSIMProtocolName returns one.
                StringBuilder message = new StringBuilder("unknown protocol: ");
                message.append(terminal.getProtocol());
                final String protocol =
                    IFDSIMMultiInterfaceTerminal.
                        getIFDSIMProtocolName(terminal.getProtocol());
                if (protocol != null)
                    message.append(" (").append(protocol).append(')');
                throw new IllegalStateException(message.toString());
        }
    }

    @Override
    @NotLogged
    public synchronized boolean isConnected() throws IOException
    {
        boolean result;
        // A missing card counts as not activated rather than as an error.
        final SwpCard card = terminal.getVirtualCard(false);
        try
        {
            result = card != null &&
                     IFDSIMInvoker.
                       invoke(card, Boolean.class, "isActivated").booleanValue();
        }
        catch(RuntimeException rx)
        { throw new IOException("failed to query virtual card activation state", rx); }
        // Under protocol 33, an activation that started but then failed still counts as connected
        // through hciActivated.
        if (!result &&
            terminal.getProtocol() == 33)
            result = hciActivated;
        return result;
    }

    @Override
    protected Object resetRaw() throws IOException
    {
        // Forces deactivation before reactivating, unlike the connect path.
        resetInternal(true);
        return null;
    }

    @Override
    protected HCIResponse transmitRaw(HCICommand command)
    {
        // Without a gate there is no pipe to address, so session-level transmits always throw.
        throw new UnsupportedOperationException("cannot send HCI command without a gate/pipe");
    }

    @Override
    protected void transmitRaw(HCIEvent event)
    {
        throw new UnsupportedOperationException("cannot send HCI event without a gate/pipe");
    }

    @Override
    protected void transmitRaw(HCIProprietary message)
    {
        throw new UnsupportedOperationException("cannot send HCI proprietary message without a gate/pipe");
    }

    @Override
    @NotLogged
    public synchronized IFDSIMHCISession clone() throws CloneNotSupportedException
    { throw new CloneNotSupportedException(IFDSIMHCISession.class.getSimpleName()); }

    /**
     * Every failure inside, including the UnsupportedOperationException and IllegalStateException
     * thrown by the switch itself, reaches the caller as an IOException.
     */
    void resetInternal(boolean deactivate) throws IOException
    {
        try
        {
            switch(terminal.getProtocol())
            {
                case 30:
                case 31:
                case 32:
                    throw new UnsupportedOperationException("protocol not (yet) supported: "+
                        IFDSIMMultiInterfaceTerminal.
                                getIFDSIMProtocolName(terminal.getProtocol()));

                case 33:
                    {
                        SwpCard card = terminal.getVirtualCard(false);
                        // Ensures the three gate receivers exist, with their services registered,
                        // before the card is activated.
                        getGateReceiver(READER_TYPE_A);
                        getGateReceiver(READER_TYPE_B);
                        getGateReceiver(CONNECTIVITY);
                        // Deactivation runs when forced or when the card is active. Its errors are
                        // ignored, and both flags are cleared either way.
                        if (deactivate || IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue())
                            try
                            { IFDSIMInvoker.invoke(card, null, "deactivate"); }
                            catch(RuntimeException rx)
                            { }
                            finally
                            { cceActivated = hciActivated = false; }
                        try
                        {
                            // hciActivated is raised before activate so that, if activate throws,
                            // the session keeps hciActivated true and cceActivated false. The
                            // exception is swallowed.
                            hciActivated = true;
                            IFDSIMInvoker.invoke(card, null, "activate");
                            cceActivated = true;
                        }
                        catch(RuntimeException rx)
                        { }
                    }
                    break;

                default:
                    StringBuilder message = new StringBuilder("unknown protocol: ");
                    message.append(terminal.getProtocol());
                    final String protocol =
                        IFDSIMMultiInterfaceTerminal.
                            getIFDSIMProtocolName(terminal.getProtocol());
                    if (protocol != null)
                        message.append(" (").append(protocol).append(')');
                    throw new IllegalStateException(message.toString());
            }
        }
        catch(RuntimeException rx)
        { throw new IOException("failed to reset SWP virtual card", rx); }
    }

    /**
     * Daemon thread serving one gate: it owns the gate's registered service and the four incoming
     * message queues, and sends outgoing messages on the gate's first pipe.
     */
    class GateReceiver extends Thread implements Terminatable
    {
        /** The minimum wait delay. */
        static final int MIN_TIMEOUT = 10;
        
        /** The maximum wait delay. */
        static final int MAX_TIMEOUT = 250;

        /**
         * The timeout in milliseconds for a command's response, and the setting name quoted in the
         * timeout error.
         */
        private final int gateID;
        private int messageTimeout;
        private String messageTimeoutName;

        /**
         * Each queue is guarded by its own monitor. The receiver thread fills it and notifies, and
         * receiveMessage polls and waits on it.
         */
        private final Queue<HCICommand>
                commandQueue = new ArrayDeque<HCICommand>();
        private final Queue<HCIEvent>
                eventQueue = new ArrayDeque<HCIEvent>();
        private final Queue<HCIProprietary>
                proprietaryQueue = new ArrayDeque<HCIProprietary>();
        private final Queue<HCIResponse>
                responseQueue = new ArrayDeque<HCIResponse>();

        /**
         * Becomes null only after the thread leaves its loop and closes the service; terminate
         * waits for that.
         */
        private volatile SwpService service;
        private volatile boolean goOn = true;

        /**
         * timeout is the sleep between polls in milliseconds. consecutiveErrorCount counts receive
         * failures since the last received message.
         */
        private int timeout = MIN_TIMEOUT, consecutiveErrorCount = 0;

        GateReceiver(String name, int gate, int msgTimeout, String msgTimeoutName)
            throws IOException
        {
            final SwpCard card = terminal.getVirtualCard(true);
            gateID = gate;
            // A non-positive message timeout falls back to 5000 ms.
            messageTimeout = msgTimeout > 0 ? msgTimeout : 5000;
            messageTimeoutName = msgTimeoutName;
            service = IFDSIMInvoker.invoke(card, SwpService.class,
                                           "registerService", 0,
                                           StringUtil.toHexString(gate, 2));
            // The thread is started last, after the service is registered and the receiver is
            // registered with the terminal, so run sees all fields set.
            terminal.register(card, this);
            setDaemon(true);
            setName(name);
            start();
        }

        @Override
        public void run()
        {
            try
            {
                while (goOn)
                    try
                    {
                        final SCData data;
                        // A negative pipe ID means no message arrived. The sleep then grows by 10
                        // ms per empty poll up to 250 ms; starting at 10, three empty polls give
                        // 40 ms.
                        final int pipeID = IFDSIMInvoker.
                                                invoke(service,
                                                       Integer.class,
                                                       "receiveHciMessage",
                                                       data=IFDSIMInvoker.create(SCData.class),
                                                       0).intValue();
                        if (pipeID < 0)
                        {
                            if (timeout < MAX_TIMEOUT)
                                timeout += MIN_TIMEOUT;
                        }
                        else
                        {
                            // Parses the received bytes into a message and names it by this
                            // receiver's gate.
                            HCIMessage<?> message =
                                    HCIMessage.createMessage(IFDSIMMultiInterfaceTerminal.toByteArray(data)).
                                                guessNameFromGate(gateID, false);
                            // Each message type goes to its own queue, and notify wakes one waiter
                            // on that queue.
                            if (message.isCommand())
                            {
                                synchronized(commandQueue)
                                {
                                    commandQueue.add((HCICommand)message);
                                    commandQueue.notify();
                                }
                            }
                            else if (message.isEvent())
                            {
                                synchronized(eventQueue)
                                {
                                    eventQueue.add((HCIEvent)message);
                                    eventQueue.notify();
                                }
                            }
                            else if (message.isResponse())
                            {
                                synchronized(responseQueue)
                                {
                                    responseQueue.add((HCIResponse)message);
                                    responseQueue.notify();
                                }
                            }
                            else if (message.isProprietary())
                            {
                                synchronized(proprietaryQueue)
                                {
                                    proprietaryQueue.add((HCIProprietary)message);
                                    proprietaryQueue.notify();
                                }
                            }
                            else LogUtil.logError("received "+message+
                                          " of invalid type");
                            // Any received message restores fast polling and clears the error
                            // streak.
                            timeout = MIN_TIMEOUT;
                            consecutiveErrorCount = 0;
                        }
                        // An interrupt from terminate cuts the sleep short, and the loop then
                        // re-checks goOn.
                        try
                        { sleep(timeout); }
                        catch(InterruptedException ix)
                        { }
                    }
                    catch(RuntimeException rx)
                    {
                        // Failures count only while running. The first four failures see counts 0
                        // to 3; the fifth sees 4 and terminates the receiver from its own thread,
                        // which skips the wait for the service.
                        if (goOn)
                        {
                            if (consecutiveErrorCount++ >= 4)
                                terminate();
                            LogUtil.logError("failed to receive HCI message", rx);
                        }
                    }
                    catch(InterruptedError ie)
                    { }
            }
            finally
            {
                // The service is closed whenever the loop ends, and errors are ignored. Clearing
                // the field afterwards releases a terminate call waiting on another thread.
                try
                { IFDSIMInvoker.invoke(service, null, "closeService"); }
                catch(RuntimeException rx)
                { }
                catch(InterruptedError ie)
                { }
                service = null;
            }
        }

        @Override
        public void terminate()
        {
            // Clearing goOn stops the loop, and the interrupt wakes the polling sleep.
            goOn = false;
            try
            {
                interrupt();
                yield();
            } catch(RuntimeException rx)
            { }

            // the receiver thread itself releases the service only after leaving its loop
            while (service != null && Thread.currentThread() != this)
                try
                { sleep(MIN_TIMEOUT); }
                catch(InterruptedException ix)
                { }

            // Wakes all waiters so they poll their queue again; timed waiters also re-check their
            // deadline.
            synchronized(commandQueue)
            {
                commandQueue.notifyAll();
            }
            synchronized(eventQueue)
            {
                eventQueue.notifyAll();
            }
            synchronized(responseQueue)
            {
                responseQueue.notifyAll();
            }
            synchronized(proprietaryQueue)
            {
                proprietaryQueue.notifyAll();
            }
            // Removing the entry under the session monitor lets getGateReceiver build a new
            // receiver for this gate later.
            synchronized(IFDSIMHCISession.this)
            {
                if (receivers.containsValue(this))
                    receivers.values().remove(this);
            }
            // Unregisters this receiver from the terminal after all waiters have been woken.
            terminal.unregister(this);
        }

        /**
         * Commands block until a response arrives on this gate and return it. Events and
         * proprietary messages are sent without waiting and return null.
         */
        HCIResponse send(HCIMessage<?> message) throws IOException
        {
            HCIResponse response = null;
            final SCData data = IFDSIMMultiInterfaceTerminal.toSCData(message);
            try
            {
                if (message.isCommand())
                {
                    final Timing timing = new Timing(TimeUnit.MICROSECONDS);
                    if (!goOn)
                        throw new IllegalStateException("HCI receiver has been terminated");
                    synchronized(responseQueue)
                    {
                        // Drops earlier unclaimed responses so a stale one is not taken as the
                        // reply to this command.
                        responseQueue.clear();
                    }
                    timing.start();
                    // Sends on the first pipe that the service reports for this gate.
                    IFDSIMInvoker.invoke(service,null,"sendHciMessage",
                            IFDSIMInvoker.invoke(
                                          IFDSIMInvoker.invoke(service,
                                                               HciPipeInfo.class,
                                                               "getPipeInfo",
                                                               gateID),
                                    Integer.class,"getFirstPipeID"),data);
                    // Waits at most messageTimeout ms; with the 5000 ms default a silent card
                    // gives up after about five seconds.
                    response = receiveResponse(messageTimeout);
                    timing.stop();
                    if (response == null)
                        throw new IOException("failed to receive HCI response within "+
                                messageTimeout+" ms ("+messageTimeoutName+')');
                    // Rebuilds the response with a timing measured in microseconds from just
                    // before sending until the response was taken from the queue.
                    response =
                        new HCIResponse(timing,
                                        response.getName(),
                                        response.getInstruction(),
                                        response.getData());
                }
                else
                {
                    if (!goOn)
                        throw new IllegalStateException("HCI receiver has been terminated");
                    IFDSIMInvoker.invoke(service,null,"sendHciMessage",
                            IFDSIMInvoker.invoke(
                                          IFDSIMInvoker.invoke(service,
                                                               HciPipeInfo.class,
                                                               "getPipeInfo",
                                                               gateID),
                                    Integer.class,"getFirstPipeID"),data);
                }
            } catch(RuntimeException rx)
                { throw new IOException("failed to send "+message, rx); }
            return response;
        }

        HCICommand receiveCommand(int timeout)
        { return (HCICommand)receiveMessage(commandQueue, timeout); }

        HCIEvent receiveEvent(int timeout)
        { return (HCIEvent)receiveMessage(eventQueue, timeout); }

        HCIResponse receiveResponse(int timeout)
        { return (HCIResponse)receiveMessage(responseQueue, timeout); }

        HCIProprietary receiveProprietary(int timeout)
        { return (HCIProprietary)receiveMessage(proprietaryQueue, timeout); }

        /**
         * A timeout of zero or less waits without a deadline, re-polling every second, and returns
         * null only if the waiting thread is interrupted. A positive timeout returns null once the
         * deadline passes.
         */
        private HCIMessage<?> receiveMessage(Queue<? extends HCIMessage<?>> queue, int timeout)
        {
            HCIMessage<?> result;
            if (timeout <= 0)
                synchronized(queue)
                {
                    if ((result = queue.poll()) == null)
                        try
                        {
                            while ((result = queue.poll()) == null)
                                queue.wait(1000L);
                        }
                        catch(InterruptedException ix)
                        { }
                }
            else
            {
                // The deadline is measured in nanoseconds so that repeated waits do not accumulate
                // rounding.
                long endTime = System.nanoTime()+
                               Timing.convertTimeRounded(timeout,
                                                         TimeUnit.MILLISECONDS,
                                                         TimeUnit.NANOSECONDS);
                synchronized(queue)
                {
                    while (((result = queue.poll()) == null) &&
                           System.nanoTime() < endTime)
                        try
                        {
                            // Waits the remaining time rounded to milliseconds but at least 1,
                            // since 0.4 ms left rounds to 0 and wait(0) would block with no limit.
                            // Interrupts are ignored until the deadline.
                            queue.wait(Math.max(1L,
                                    Timing.convertTimeRounded(endTime-System.nanoTime(),
                                                              TimeUnit.NANOSECONDS,
                                                              TimeUnit.MILLISECONDS)));
                        }
                        catch(InterruptedException ix)
                        { }
                }
            }
            // Returns the first queued message, or null if none arrived in time.
            return result;
        }
    }
}
