/*
 * Simulates the host side of an SWP/HCI link to an IFDSIM virtual card, whose methods are called
 * by name through IFDSIMInvoker. Two session kinds, HCI and ISO-over-SWP, share static connection
 * flags, so the card is activated by whichever connects first and deactivated only after both
 * disconnect. Outgoing HCI events are split into SHDLC frames of at most 28 payload bytes, each
 * behind a pipe byte. A PipeReceiver daemon thread polls the card, answers pipe administration
 * frames itself, reassembles packets per gate and hands finished events to a registered listener
 * or to a per-gate queue that receivers wait on. The receiver also captures the ATR and raises the
 * configured flag that connect and send paths wait for; most of this state is static and shared by
 * every instance.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.CCEAPDUSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIListener;
import com.melnerio.offcard.trex.smartcard.etsi.HCIMessage;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * The IFDSIMFullHCISession represents an interface to the SWP.
 * If the session is disconnected it keeps track of whether the SWP resources
 * are open and only closes them if both sessions
 * (HCI and ISOoverSWP) are closed.
 */
public class IFDSIMFullHCISession
        extends IFDSIMHCISession {

    /**
     * Dummy ATR for the beginning
     */
    static final ATR DUMMY_ATR =
            new ATR(new ATRTiming(0, TimeUnit.MICROSECONDS, false,
                    APDUSession.ResetType.WARM_RESET), (byte) 0x3b, (byte) 0x00);


    
    /**
     * Set when the constructor receives a fixed pipe; a new PipeReceiver then starts with useETSI
     * false, so processATR uses thePipe directly instead of asking the card to create an APDU
     * pipe.
     */
    protected boolean pipeIsStatic=false;
    /**
     * The default pipe.
     */
    protected static byte thePipe = 0x70;

    /**
     * Maps a pipe number to the gate it was opened for. processFrame and processATR fill it, and
     * run uses it to route incoming frames; a pipe missing from it is treated as administration
     * traffic.
     */
    protected static Map<Integer, GateType> gateMap = new HashMap<Integer, GateType>();

    /**
     * Reverse of gateMap, kept in step with it; fakeDisabledContactless uses it to find the pipe
     * of each card emulation gate.
     */
    protected static Map<GateType, Integer> pipeMap = new HashMap<GateType, Integer>();

        /**
     * timeout value in milliseconds
     */
    protected final int theTimeout;

    /**
     * the data pipe receiver (to terminal)
     */
    protected static PipeReceiver thepipereceiver;

    /**
     * Static, so each constructor overwrites it; PipeReceiver's constructor takes its card from
     * whichever terminal was stored last and registers itself there.
     */
    protected static IFDSIMFullHCITerminal theterminal;

    /**
     * Separate logging id for raw SHDLC frames, so frame-level sequence numbers are kept apart
     * from the HCI-level ones logged under physicalInterfaceID.
     */
    protected int SHDLCphysicalInterfaceID;

    /**
     * The last ATR read or the dummy ATR if no ATR has been read yet.
     */
    protected ATR lastATR = DUMMY_ATR;

    /**
     * This flag is used to indicate that the HCI session was connected
     */
    protected static boolean connectedHCI = false;
    /**
     * This flag is used to indicate that the ISOoverSWP session was connected
     */
    protected static boolean connectedISOoverSWP = false;


    /**
     * While true, transmit(HCIEvent, int) rejects every event with an IOException; only
     * fakeDisabledContactless changes it.
     */
    protected static boolean fakeDisable = false;

    /**
     * One listener per gate; when a gate has a listener, run gives finished events to it instead
     * of the gate queue. All access synchronizes on the map itself, because the receiver thread
     * reads it.
     */
    protected static Map<GateType, HCIListener> listenerMap = new HashMap<GateType, HCIListener>();


    /**
     * A staticPipe of -1 means no fixed pipe. Any other value is cast to a byte and stored in the
     * static thePipe, so it changes the default pipe for every instance; for example 0x70 makes
     * thePipe 0x70 and pipeIsStatic true.
     */
    public IFDSIMFullHCISession(IFDSIMFullHCITerminal aTerminal, final int staticPipe, int theTimeout) {
        super(aTerminal);
        this.theterminal = aTerminal;
        this.theTimeout = theTimeout;
        if (staticPipe!=-1)
        {
            this.thePipe = (byte)staticPipe;
            pipeIsStatic=true;
        }
        SHDLCphysicalInterfaceID = Session.createUniquePhysicalInterfaceID();
    }

    /**
     * Opens the card only when neither session is connected yet, then marks the HCI side
     * connected. The ATR returned is DUMMY_ATR until the receiver has read a real one.
     */
    @Override
    protected ATR connectRaw()
            throws IOException {

        if (!connectedHCI && !connectedISOoverSWP) {
            connectInternal();
        }
        connectedHCI = true;

        return lastATR;
    }

    @Override
    protected void disconnectRaw()
            throws IOException {

        // The own flag is cleared before the check, so the card is closed only if the ISO-over-SWP
        // side is not connected either.
        connectedHCI = false;
        if (!connectedHCI && !connectedISOoverSWP) {
            disconnectInternal();
        }
    }

    @Override
    @NotLogged

    public synchronized boolean isConnected()
            throws IOException {
        // Reports only the shared HCI flag, not the card's activation state; isConnectedInternal
        // queries the card.
        return connectedHCI;
    }

    /**
     * Deactivates the card and stops the receiver when asked to or when the card reports itself
     * active, then reactivates the card and starts a fresh receiver. Both connection flags are
     * saved first and restored afterwards, because PipeReceiver.terminate clears them.
     */
    @Override
    protected void resetInternal(boolean deactivate)
            throws IOException {
        // Cleared so no ATR from before the reset is returned; the new receiver stores the next
        // one.
        lastATR = DUMMY_ATR;
        boolean connectedHCI_bak = connectedHCI;
        boolean connectedISOoverSWP_bak = connectedISOoverSWP;

        SwpCard card = getCard();
        // Because of the short-circuit, the card is asked whether it is activated only when
        // deactivate is false.
        if (deactivate || IFDSIMInvoker.<Boolean>invoke(card, Boolean.class, "isActivated")) {
            try
            {
                // A RuntimeException from deactivation is discarded, so activation below is still
                // attempted.
                IFDSIMInvoker.<Void>invoke(card, null, "deactivate");
                if (thepipereceiver != null) {
                    thepipereceiver.terminate();
                    thepipereceiver = null;
                }
            } catch (RuntimeException rx)
            {}

        }
        // On any exception, including an interrupted sleep, the sleep and activation are run once
        // more outside a handler, so a second failure reaches the caller.
        try
        {
            Thread.sleep(5);
            IFDSIMInvoker.<Void>invoke(card, null, "activate");
            getPipeReceiver();
            connectedHCI = connectedHCI_bak;
            connectedISOoverSWP = connectedISOoverSWP_bak;

        } catch (Exception rx) {
            try
            {
                Thread.sleep(5);
            } catch (InterruptedException e)
            {}

            IFDSIMInvoker.<Void>invoke(card, null, "activate");
            getPipeReceiver();

            connectedHCI = connectedHCI_bak;
            connectedISOoverSWP = connectedISOoverSWP_bak;
        }
    }

    /**
     * Sends on the current default pipe; an IOException from transmitInternal stops here and does
     * not reach the caller.
     */
    @Override
    public void transmitRaw(HCIEvent command) {
        try {
            transmitInternal(command, thePipe);
        } catch (IOException dc) {
        }
    }

    /**
     * Mirror of connectRaw for the ISO-over-SWP side: the first of the two sessions to connect
     * opens the card, and both share the same lastATR.
     */
    public ATR connectToISOoverSWP()
            throws IOException {

        if (!connectedHCI && !connectedISOoverSWP) {
            connectInternal();
        }
        connectedISOoverSWP = true;
        return lastATR;
    }

    /**
     * Clears only the ISO-over-SWP flag; the card stays open while the HCI side is still
     * connected.
     */
    public void disconnectFromISOoverSWP()
            throws IOException {

        connectedISOoverSWP = false;
        if (!connectedHCI && !connectedISOoverSWP) {
            disconnectInternal();
        }
    }

    public boolean isConnectedToISOoverSWP() {
        return connectedISOoverSWP;
    }

    /**
     * Fetches the virtual card, sets its internal protocol, resets it, and returns only after the
     * receiver has finished the ATR exchange.
     */
    protected void connectInternal()
            throws IOException {

        SwpCard card = terminal.getVirtualCard(true);
        IFDSIMInvoker.<Void>invoke(card, null, "setInternalProtocol", 0x1F);
        resetInternal(false);
        // This loop has no timeout: it ends only once the receiver sets configured, in processATR
        // or when an ATR packet arrives on the APDU gate.
        while (!getPipeReceiver().isConfigured()) {
        }
    }

    /**
     * Deactivates the card if there is one, deletes the virtual card only in ON_CONNECT start
     * mode, and then stops and drops the shared receiver.
     */
    protected void disconnectInternal()
            throws IOException {

        SwpCard card = getCard();
        if (card != null) {
            IFDSIMInvoker.<Void>invoke(card, null, "deactivate");
            if (terminal.getStartIFDSIM() == IFDSIMMultiInterfaceTerminal.StartMode.ON_CONNECT) {
                terminal.deleteVirtualCard();
            }
        }
        if (thepipereceiver != null) {
            thepipereceiver.terminate();
            thepipereceiver = null;
        }
    }

    /**
     * Asks the card itself, unlike isConnected. A missing card counts as not connected, and a
     * RuntimeException from the call is rethrown as an IOException.
     */
    protected synchronized boolean isConnectedInternal()
            throws IOException {
        SwpCard card = getCard();
        try {
            return card != null &&
                    IFDSIMInvoker.<Boolean>invoke(card, Boolean.class, "isActivated");
        }
        catch (RuntimeException rx) {
            throw new IOException("failed to query virtual card activation state", rx);
        }
    }

    /**
     * Requires the ISO-over-SWP side, not the HCI side, to be connected, logs a sequence number,
     * and sends on the default pipe.
     */
    public synchronized void transmit(HCIEvent message, boolean leaveOpen)
            throws IOException {
        if (!isConnectedToISOoverSWP()) {
            throw new IOException(this + " is not connected");
        }
        LogUtil.logSequenceNumber(this.physicalInterfaceID, "transmit");
        transmitRaw(message);
    }

    /**
     * Sends to an explicit pipe, as fakeDisabledContactless does, and is blocked while fakeDisable
     * is set.
     */
    protected void transmit(HCIEvent command, int pipe)
            throws IOException {
        if (fakeDisable) {
            throw new IOException("The contactless interface fakes being disabled.");
        }
        LogUtil.logSequenceNumber(this.physicalInterfaceID, "transmit");
        transmitRaw(command, pipe);
    }



    protected void transmitRaw(HCIEvent command, int pipe)
            throws IOException {
        transmitInternal(command, pipe);
    }

    /**
     * Waits for the receiver to be configured, then cuts the encoded event into fragments of at
     * most 28 bytes. For example, a 60-byte packet becomes frames of 29, 29 and 5 bytes: the first
     * two start with the plain pipe number, and the last starts with the pipe ORed with 0x80 to
     * mark the end. An empty packet sends nothing.
     */
    protected void transmitInternal(HCIEvent command, int pipe) throws IOException {
        while (!getPipeReceiver().isConfigured()) {
        }

        byte[] packet = command.toByteArray();

        // Fragmentation
        while (packet.length > 0) {
            int framelength = packet.length;
            if (framelength > 28) {
                framelength = 28;
            }
            byte[] frame = new byte[framelength + 1]; // pipe byte followed by the fragment
            System.arraycopy(packet, 0, frame, 1, framelength);
            // The rest of the packet shrinks by one fragment each pass, so the loop ends once all
            // bytes are queued.
            packet = Arrays.copyOfRange(packet, framelength, packet.length);

            if (packet.length == 0) {
                // Bit 7 of the pipe byte marks the final fragment; the receiver reads the same bit
                // on incoming frames.
                frame[0] = (byte) (pipe | 0x80);
                try {
                    // The 6 ms pause comes before the final fragment is sent; an interruption only
                    // shortens it.
                    Thread.sleep(6);
                }
                catch (InterruptedException ix) {
                }
            } else {
                frame[0] = (byte) (pipe);
            }

            // Each fragment is logged under the SHDLC id and handed to the card through
            // transmitRaw(ByteCommand).
            transmit(new ByteCommand("SHDLC frame", frame));
        }
    }

    /**
     * Sends an HCI event built from 17 through the single-argument transmit and returns lastATR as
     * it stands when that call returns.
     */
    public ATR sendResetEvent()
            throws IOException {
        HCIEvent reset1 = new HCIEvent(17);
        transmit(reset1);
        return lastATR;
    }

    /**
     * Resets the virtual card and waits until the HCI initialization
     * has finished.
     *
     * @return last ATR
     * @throws IOException
     */
    public ATR fullReset()
            throws java.io.IOException {
        // Passing false does not skip deactivation: resetInternal still deactivates first if the
        // card reports itself active.
        resetInternal(false);
        while (!getPipeReceiver().isConfigured()) {
        }                        // wait until the hci initialization has finished
        return lastATR;

    }

    /**
     * processFrame and processATR send their replies through this overload; both flag overloads
     * end in transmit(ByteCommand).
     */
    protected void transmit(boolean detectClockStop, ByteCommand send)
            throws IOException {
        transmit(detectClockStop, detectClockStop, send);
    }

    protected void transmit(boolean detectClockStop, boolean remaincounter, ByteCommand send)
            throws IOException {
        transmit(send);
    }

    /**
     * Logs under the SHDLC id rather than the HCI id before passing the frame to the card.
     */
    public void transmit(ByteCommand send)
            throws IOException {
        LogUtil.logSequenceNumber(SHDLCphysicalInterfaceID, "transmit");
        transmitRaw(send);
    }

    /**
     * Converts the frame to the card's SCData form and delivers it through the card's
     * sendSHDLCMessage method.
     */
    public void transmitRaw(ByteCommand send)
            throws IOException {

        SwpCard card = getCard();
        SCData senddata = IFDSIMMultiInterfaceTerminal.toSCData(send);
        IFDSIMInvoker.<Void>invoke(card, null, "sendSHDLCMessage", senddata);

    }

    /**
     * Waits for the next event received on the gate with the given index.
     *
     * @param index index of the gate
     * @return the received event, or <code>null</code> if none arrived in time
     */

    protected HCIEvent transmitRaw(int index)
            throws IOException {
        // Waits on the gate's queue using theTimeout. A positive value waits at most that many
        // milliseconds and may yield null. Zero or a negative value waits until an event arrives
        // or the receiver terminates. The receive sequence number is logged only after the wait
        // ends.
        final HCIEvent ret = getPipeReceiver().receiveEvent(index, theTimeout);

        LogUtil.logSequenceNumber(physicalInterfaceID, "receive");

        return ret;
    }

    /**
     * Holds the session monitor while waiting, so the other synchronized methods of this instance
     * block until an event arrives or the wait ends.
     */
    public synchronized HCIEvent transmit(int index)
            throws IOException {
        return transmitRaw(index);
    }

    /**
     * These receive overloads log a sequence number under the SHDLC id for each frame the receiver
     * reads; transmitRaw at the end returns the frame unchanged.
     */
    protected void transmit(int index, ByteCommand received) {
        this.transmit(index, index, received);
    }

    protected void transmit(int index, int offset, ByteCommand received) {
        this.transmit(index, offset, offset, received);
    }

    protected void transmit(int index, int offset, int length, ByteCommand received) {
        LogUtil.logSequenceNumber(SHDLCphysicalInterfaceID, "receive");
        transmitRaw(index, offset, length, received);
    }

    protected ByteCommand transmitRaw(int index, int offset, int length, ByteCommand received) {
        return received;
    }

    /**
     * returns the pipereceiver. If the pipereceiver is not instantiated an
     * instantiation of this will be done and returned.
     *
     * @return pipereceiver instance to control
     * @throws java.io.IOException
     */
    protected synchronized PipeReceiver getPipeReceiver()
            throws IOException {
        // Creating the receiver also starts its thread. Because the reference is static, every
        // instance shares one receiver until terminate clears it.
        if (thepipereceiver == null) {
            thepipereceiver = new PipeReceiver();
        }
        return thepipereceiver;
    }

    /**
     * Builds the ISO-over-SWP APDU session through the test context, bound to this session and the
     * given logical channel.
     */
    public IFDSIMISOoverSWPAPDUSession getISOoverSWPSession(TestContext context,
                                                            @LogFormat(prefix = "logical_channel=")
                                                            final int logicalChannel) {

        return context.createSession(IFDSIMISOoverSWPAPDUSession.class,
                this, logicalChannel);
    }

    /**
     * Builds a card emulation session for the given RF technology through the test context, bound
     * to this session.
     */
    @Override
    protected CCEAPDUSession<IFDSIMHCISession> createContactlessCardEmulation(
            final HCISession.RFTechnology technology, final HCISession.PipeHandling createOpen) {
        return getTestContext().createSession(IFDSIMFullContactlessCardEmulation.class,
                this, technology);
    }

    /**
     * The connectivity session is bound to the CONNECTIVITY gate, whose events run routes by the
     * pipe recorded in gateMap.
     */
    @Override
    protected HCIGateSession<IFDSIMHCISession> createConnectivity(HCISession.PipeHandling createOpen) {
        return getTestContext().createSession(IFDSIMFullHCIGateSession.class,
                this, GateType.CONNECTIVITY);
    }

    /**
     * Replaces any listener already on the gate; the previous one gets physical interface id 0. A
     * null listener only removes the old one, so later events on that gate go to its queue again.
     */
    public void setListener(HCIListener listener, GateType gateType) {
        synchronized (listenerMap) {
            if (listenerMap.containsKey(gateType)) {
                listenerMap.get(gateType).setPhysicalInterfaceID(0);// is set to 0 because there is no listener for this gate anymore
                listenerMap.remove(gateType);
            }
            if (listener != null) {
                listener.setPhysicalInterfaceID(physicalInterfaceID);
                listenerMap.put(gateType, listener);
            }
        }
    }

    /**
     * Method for activating and deactivating the contactless interface on the
     * card emulation gates that have an open pipe.
     *
     * @param fakeDisabledContactless <code>boolean</code>
     *                                true starts the fake behaviour by sending
     *                                CARD DEACTIVATED
     *                                FIELD OFF
     *                                to the card emulation gates
     *                                false returns to the normal behaviour by sending
     *                                FIELD ON
     *                                CARD ACTIVATED to the card emulation gates
     * @throws IOException
     */
    public void fakeDisabledContactless(boolean fakeDisabledContactless) throws IOException {
        // Cleared before sending, so FIELD ON and CARD ACTIVATED pass the fakeDisable check in
        // transmit(HCIEvent, int).
        if (!fakeDisabledContactless) {
            fakeDisable = false;
        }

        // Only card emulation gates that have a pipe in pipeMap get events; gates the card never
        // opened a pipe for are skipped.
        for (GateType gateType : new GateType[]{GateType.CCE_A, GateType.CCE_B, GateType.CCE_B_, GateType.CCE_F}) {
            Integer pipe = pipeMap.get(gateType);
            if (pipe != null) {
                if (fakeDisabledContactless) {
                    // When faking is already on, nothing is sent again, so repeated calls with
                    // true do not repeat the events.
                    if (!fakeDisable) {
                        transmit(new HCIEvent("CARD DEACTIVATED", HCIEvent.EVT_CARD_DEACTIVATED), pipe.intValue());
                        transmit(new HCIEvent("FIELD OFF", HCIEvent.EVT_FIELD_OFF), pipe.intValue());

                    }
                } else {
                    transmit(new HCIEvent("FIELD ON", HCIEvent.EVT_FIELD_ON), pipe.intValue());
                    transmit(new HCIEvent("CARD ACTIVATED", HCIEvent.EVT_CARD_ACTIVATED), pipe.intValue());
                }
            }
        }
        // Set only after the loop, so the CARD DEACTIVATED and FIELD OFF events above are not
        // blocked by the flag they switch on.
        if (fakeDisabledContactless) {
            fakeDisable = true;
        }

    }

    /**
     * True from fakeDisabledContactless(true) until fakeDisabledContactless(false).
     */
    public boolean isFakingDisabled() {
        return fakeDisable;
    }

    /**
     * This class implements the pipe receiver.
     */

    class PipeReceiver
            extends Thread
            implements Terminatable {

        // minimum time in milliseconds between polls.
        private static final int MIN_TIMEOUT = 10;
        // maximum time in milliseconds between polls.
        private static final int MAX_TIMEOUT = 250;
        // step size of increment in milliseconds.
        private static final int STEP_TIMEOUT = 10;
        // current timeout between receive messages.
        private int timeout = MIN_TIMEOUT;


        // the event queue
        private final Queue<HCIEvent>[] gateQueue = new Queue[GateType.INVALID.getIndex()];

        // control-var
        private volatile boolean goOn = true;

        // set once terminate() has been called
        private volatile boolean terminated = false;

        /**
         * The card the receiver polls, taken from the static terminal when the receiver is built.
         */
        private SwpCard card;

        /**
         * Next pipe number given out when the card asks for a pipe. It starts at 2, skips 0x70,
         * and returns to 2 on instruction 0x14.
         */
        private byte dynamicpipe = 0x02;

        /**
         * Set once an ATR has been read, and cleared whenever a frame is handled as administration
         * traffic; connect and transmit paths wait for it.
         */
        private boolean configured = false;

        /**
         * Chooses how processATR gets the APDU pipe. It is false for a static pipe or after the
         * card opens a pipe to gate 0xF0.
         */
        private boolean useETSI = true;

        /**
         * Reassembly buffer for each gate, indexed by GateType index; a buffer holds the fragments
         * of a packet until its final frame arrives.
         */
        private SCData[] packetData = new SCData[GateType.INVALID.getIndex()];

        /**
         * Creates a new instance of PipeReceiver
         */
        PipeReceiver()
                throws IOException {
            // The queues exist before start(), so callers of receiveEvent can wait on them before
            // the thread has run.
            for (int i = 0; i < gateQueue.length; i++) {
                gateQueue[i] = new ArrayDeque<HCIEvent>();
            }
            if(pipeIsStatic) useETSI=false;
            // Takes the card from the static terminal rather than from the enclosing session.
            card = IFDSIMFullHCISession.theterminal.getVirtualCard(false);
            IFDSIMFullHCISession.theterminal.register(card, this);
            // A daemon thread does not keep the JVM alive once the tests end.
            setDaemon(true);
            setName("Pipe Receiver");
            // The thread starts immediately, so any frame the card sends right after activation is
            // read.
            start();
        }

        @Override
        public void run() {

            // Buffers are replaced at the start of each run, so no fragment from an earlier
            // receiver remains.
            for (int i = 0; i < GateType.INVALID.getIndex(); i++) {
                packetData[i] = new SCData();
            }

            // Assemble the data received from terminal whenever (data) is available
            do {
                // Blocks until the card returns data or goOn is cleared; in the second case the
                // frame is empty and the loop ends.
                SCData framedata = receiveFrame();
                if (!framedata.isEmpty()) {

                    // For example, a first byte of 0x81 means the final fragment on pipe 1, and
                    // 0x05 means a middle fragment on pipe 5.
                    boolean lastframeofpacket = (framedata.getByte(0) & 128) != 0;
                    int pipe = framedata.getByte(0) & 127;
                    int index;

                    // Pipes 0 and 1, and pipes missing from gateMap, map to INVALID and are
                    // treated as administration frames.
                    if (pipe > 1 && gateMap.get(pipe) != null) {
                        index = gateMap.get(pipe).getIndex();
                    } else
                    {
                        index = GateType.INVALID.getIndex();
                    }

                    // A frame is handled as administration traffic if its pipe is unknown, or if
                    // it starts a new packet and the top two bits of its header byte are not 01.
                    // For example, a header of 0x50 gives 0x40 and is collected, while 0x02 gives
                    // 0 and goes to processFrame. Either way all partial packets are dropped and
                    // configured is cleared.
                    if (index == GateType.INVALID.getIndex()
                            || (packetData[index].isEmpty()
                            && (framedata.getByte(1) & 192) != 64)) {
                        configured = false;
                        for (int i = 0; i < GateType.INVALID.getIndex(); i++) {
                            packetData[i] = new SCData();
                        }
                        processFrame(framedata);
                    } else {

                        // The pipe byte is stripped, so the buffer holds only the HCI packet
                        // bytes.
                        framedata.removeByte(0);
                        packetData[index].append(framedata);

                        if (lastframeofpacket) {
                            // On the APDU gate, only packets starting with 0x50 or 0x51 become
                            // events; every packet on the other gates does.
                            if (index != GateType.APDU_GATE.getIndex() || packetData[index].getByte(0) == 0x50 || packetData[index].getByte(0) == 0x51) {
                                HCIEvent event = (HCIEvent) HCIMessage.createMessage(IFDSIMMultiInterfaceTerminal.toByteArray(packetData[index]));
                                HCIListener listener;
                                // The lookup holds the map lock because setListener may change the
                                // map from another thread.
                                synchronized (listenerMap) {
                                    listener = listenerMap.get(gateMap.get(pipe));
                                }
                                if (listener != null) {
                                    // notify wakes one thread waiting on the listener's monitor
                                    // after the event has been handed over; an IOException from
                                    // the listener is discarded.
                                    synchronized (listener) {
                                        try {
                                            listener.receiveRaw(event);
                                            listener.notify();
                                        } catch (IOException ioe) {
                                        }
                                    }
                                } else {
                                    // notify wakes a receiveEvent caller waiting on this queue.
                                    synchronized (gateQueue[index]) {
                                        gateQueue[index].add(event);
                                        gateQueue[index].notify();
                                    }
                                }
                            }
                            // An APDU gate packet starting with 0x52 carries the ATR. After that
                            // byte is removed, the rest becomes lastATR, one more frame is read
                            // with MAX_TIMEOUT and logged, and configured is set even if that read
                            // fails.
                            if (index == GateType.APDU_GATE.getIndex() && packetData[index].getByte(0) == 0x52) {
                                packetData[index].removeByte(0);
                                IFDSIMFullHCISession.this.lastATR = new ATR(new ATRTiming(0, TimeUnit.MICROSECONDS, false,
                                        APDUSession.ResetType.WARM_RESET), IFDSIMMultiInterfaceTerminal.toByteArray(packetData[index]));
                                try {
                                    IFDSIMInvoker.<Integer>invoke(card, Integer.class, "receive", framedata, MAX_TIMEOUT);
                                    transmit(0, new ByteCommand("SHDLC frame", framedata.toByteArray()));
                                } catch (RuntimeException rx) {
                                }
                                configured = true;
                            }
                            // The buffer is emptied after every final fragment, whether or not the
                            // packet became an event.
                            packetData[index] = new SCData();
                        }
                    }
                }
            }

            while (goOn);
            // Setting goOn back to true signals terminate, which waits for it, that the loop has
            // exited.
            goOn = true;
        }

        /**
         * terminate this pipereceiver
         */
        @Override
        public void terminate() {
            // Clearing goOn ends both the run loop and receiveFrame's polling.
            goOn = false;
            try {
                // The interrupt breaks a sleep or a blocking card receive, so the loop sees goOn
                // promptly.
                interrupt(); // interrupt current receive()
                yield();
            } catch (RuntimeException rx) {
            }
            // The terminated flag and notifyAll release receiveEvent callers waiting with a
            // non-positive timeout; those return null if their queue is empty.
            terminated = true;
            for (Queue<HCIEvent> queue : gateQueue) {
                synchronized (queue) {
                    queue.notifyAll();
                }
            }
            // Clearing the static reference makes the next getPipeReceiver call build and start a
            // new receiver.
            thepipereceiver = null;
            // Both connection flags are cleared here; resetInternal restores them after the
            // restart.
            connectedHCI = false;
            connectedISOoverSWP = false;
            IFDSIMFullHCISession.this.terminal.unregister(this);
            // Returns only after run has left its loop and set goOn back to true.
            while (!goOn) {
            }
        }

        boolean isConfigured() {
            return configured;
        }

        /**
         * Return next available event from queue. If none is available, wait
         * for the next received event
         *
         * @return the next event, or null if the queue is empty and terminate was
         *         called before a new event arrives.
         */
        private HCIEvent receiveEvent(int index, int timeout) {
            HCIEvent result = null;
            // With zero or a negative timeout, the wait lasts until an event arrives or terminate
            // runs, waking every second to check. A negative value only sets a deadline for a
            // warning: with -500 and an event after 700 ms, about 200000000 ns over is logged. An
            // interrupt returns null.
            if (timeout <= 0) {
                synchronized (gateQueue[index]) {
                    final long endTime = System.nanoTime()
                            + Timing.convertTimeRounded(-timeout, TimeUnit.MILLISECONDS,
                            TimeUnit.NANOSECONDS);

                    result = gateQueue[index].poll();
                    if (result == null) {
                        try {
                            while ((result = gateQueue[index].poll()) == null && !terminated) {
                                gateQueue[index].wait(1000);
                            }
                        } catch (InterruptedException ix) {
                            result = null;
                        }
                    }

                    final long finalTime = System.nanoTime();
                    if (timeout != 0 && finalTime > endTime) {
                        LogUtil.logWarning("Time exceeded (" +
                                (finalTime - endTime) + "ns).");
                    }
                }
            } else {
                // With a positive timeout the wait ends at the deadline, sleeping for the
                // remaining milliseconds but at least 1. For example, 100 with no event returns
                // null after about 100 ms, and interrupts only restart the wait.
                final long endTime = System.nanoTime()
                        + Timing.convertTimeRounded(timeout, TimeUnit.MILLISECONDS,
                        TimeUnit.NANOSECONDS);

                synchronized (gateQueue[index]) {
                    while ((result = gateQueue[index].poll()) == null
                            && System.nanoTime() < endTime) {
                        // wait for the remaining time time
                        try {
                            gateQueue[index].wait(Math.max(1,
                                    Timing.convertTimeRounded(endTime - System.nanoTime(),
                                            TimeUnit.NANOSECONDS,
                                            TimeUnit.MILLISECONDS)));
                        }
                        catch (InterruptedException ix) {
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Answers administration frames locally. A frame whose first byte is below 0x80 gets no
         * reply. A reply echoes the frame's first byte, followed by 0x80 and a payload chosen by
         * the instruction in byte 1.
         */
        private void processFrame(SCData framedata) {
            if (framedata.getByte(0) < 0x80) {
                return;
            }
            boolean respond = true;
            byte[] response = new byte[1];
            // Instruction 0x02 picks a fixed reply by the value in byte 2; a value not listed gets
            // a single 0xFF after 0x80.
            switch (framedata.getByte(1)) {
                case 0x02:
                    switch (framedata.getByte(2)) {
                        case 0x05:
                            response = new byte[3];
                            response[1] = (byte) 0x80;
                            response[2] = 0x02;
                            break;
                        case 0x03:
                            response = new byte[3];
                            response[1] = (byte) 0x80;
                            response[2] = 0x00;
                            break;
                        case 0x01:
                            response = new byte[10];
                            response[1] = (byte) 0x80;
                            response[2] = (byte) 0xFF;
                            response[3] = (byte) 0xFF;
                            response[4] = (byte) 0xFF;
                            response[5] = (byte) 0xFF;
                            response[6] = (byte) 0xFF;
                            response[7] = (byte) 0xFF;
                            response[8] = (byte) 0xFF;
                            response[9] = (byte) 0xFF;
                            break;
                        case 0x04:
                            response = new byte[6];
                            response[1] = (byte) 0x80;
                            response[2] = 0x00;
                            response[3] = 0x01;
                            response[4] = 0x02;
                            response[5] = (byte) 0xC0;
                            break;
                        default:
                            response = new byte[3];
                            response[1] = (byte) 0x80;
                            response[2] = (byte) 0xFF;
                            break;
                    }
                    break;

                // The card asks to open a pipe to the gate in byte 2. Gate 0xF0 gets the fixed
                // pipe 0x70, mapped to the APDU gate, and turns ETSI mode off. Any other gate gets
                // the next dynamic pipe; for example, with dynamicpipe 2 and gate 0x23, pipe 2
                // maps to CCE_A, byte 6 of the reply is 2, and the counter becomes 3.
                case 0x10:
                    response = new byte[7];
                    response[1] = (byte) 0x80;
                    if (framedata.getByte(2) == 0xf0) {
                        response[2] = (byte) 0xC0;
                        response[6] = 0x70;
                        useETSI = false;
                        gateMap.put(0x70, GateType.APDU_GATE);
                        pipeMap.put(GateType.APDU_GATE, 0x70);
                    } else {
                        response[2] = (byte) 0x02; //Pipe opened
                        // Skipping 0x70 keeps that number for the fixed APDU pipe.
                        if (dynamicpipe == 0x70) {
                            dynamicpipe++;
                        }
                        gateMap.put((int) dynamicpipe, GateType.fromGateNumber(framedata.getByte(2)));
                        pipeMap.put(GateType.fromGateNumber(framedata.getByte(2)), (int) dynamicpipe);
                        response[6] = dynamicpipe++;
                    }
                    // Bytes 2 to 4 of the request are echoed back, followed by the pipe number in
                    // byte 6.
                    response[3] = (byte) framedata.getByte(2);
                    response[4] = (byte) framedata.getByte(3);
                    response[5] = (byte) framedata.getByte(4);

                    break;
                // These instructions get a bare acknowledgement with no payload.
                case 0x01:
                case 0x03:
                case 0x04:
                case 0x11:
                    response = new byte[2];
                    response[1] = (byte) 0x80;
                    break;

                // Forgets every pipe: the counter restarts at 2, both maps are emptied and the
                // partial packets are dropped.
                case 0x14:

                    dynamicpipe = 2;
                    gateMap.clear();
                    pipeMap.clear();
                    for (int i = 0; i < GateType.INVALID.getIndex(); i++) {
                        packetData[i] = new SCData();
                    }
                    response = new byte[2];
                    response[1] = (byte) 0x80;
                    break;

                // Any other instruction gets no reply.
                default:
                    respond = false;
                    break;
            }

            if (respond) {
                response[0] = (byte) framedata.getByte(0);
                try {
                    transmit(true, new ByteCommand("SHDLC frame", response));
                    // Only after the reply to 0x81 0x01 0x01 has been sent does the ATR exchange
                    // begin.
                    if (framedata.getByte(0) == 0x81 && framedata.getByte(1) == 0x01
                            && framedata.getByte(2) == 0x01) {
                        processATR();
                    }
                } catch (Exception ex) {
                }
            }
        }

        /**
         * First reads and logs one pending frame. Legacy mode then asks for the ATR on thePipe and
         * collects it. ETSI mode instead creates an APDU pipe and records it in the maps, leaving
         * configured unset until run sees the 0x52 packet on that gate.
         */
        private void processATR() throws IOException {
            SCData framedata = new SCData();
            try {
                IFDSIMInvoker.<Integer>invoke(card, Integer.class, "receive", framedata, MAX_TIMEOUT); // Read ATR (legacy mode)
                transmit(0, new ByteCommand("SHDLC frame", framedata.toByteArray()));
            } catch (RuntimeException rx) {
            }
            if (!useETSI) {
                // The request goes out as a single final frame on thePipe.
                transmit(true, new ByteCommand("SHDLC frame", new byte[]{(byte) (0x80 | thePipe), 0x02, 0x01}));
                SCData packetdata = new SCData();
                boolean finishedATR = false;
                do {
                    framedata = receiveFrame();
                    // A short frame or one on another pipe ends the exchange without storing an
                    // ATR or setting configured.
                    if (framedata.size() < 2 || (framedata.getByte(0) & 127) != thePipe) {
                        return;
                    }
                    // The final-fragment bit on thePipe ends the loop after this fragment is
                    // appended.
                    if (framedata.getByte(0) == (0x80 | thePipe)) {
                        finishedATR = true;
                    }
                    framedata.removeByte(0);
                    if (packetdata.isEmpty()) {
                        // The first fragment must start with 0x80; that byte is dropped, so
                        // packetdata holds only ATR bytes.
                        if (framedata.getByte(0) != 0x80) {
                            return;
                        }
                        framedata.removeByte(0);
                    }
                    packetdata.append(framedata);
                } while (goOn && !finishedATR);
                IFDSIMFullHCISession.this.lastATR = new ATR(new ATRTiming(0, TimeUnit.MICROSECONDS, false,
                        APDUSession.ResetType.WARM_RESET),
                        IFDSIMMultiInterfaceTerminal.toByteArray(packetdata));
                configured = true;
                return;
            } else {
                // The assignment inside the array writes the static thePipe, so the new APDU pipe
                // becomes the default pipe for every send. For example, with dynamicpipe 2,
                // thePipe becomes 2 and the counter 3.
                transmit(true, new ByteCommand("SHDLC frame", new byte[]{(byte) 0x81, 0x12, 0x01, 0x30, 0x02, 0x30, thePipe = dynamicpipe++}));
                framedata = receiveFrame();
                // Only an exact two-byte acknowledgement on pipe 1 lets the exchange go on;
                // anything else leaves the maps unchanged.
                if (framedata.size() != 2 || framedata.getByte(0) != 0x81 || framedata.getByte(1) != 0x80) {
                    return;
                }
                transmit(true, new ByteCommand("SHDLC frame", new byte[]{(byte) (0x80 | thePipe), 0x03}));
                framedata = receiveFrame();
                // The reply on the new pipe must be exactly three bytes with 0x80 in byte 1 before
                // the pipe is recorded.
                if (framedata.size() != 3 || framedata.getByte(0) != (0x80 | thePipe) || framedata.getByte(1) != 0x80) {
                    return;
                }
                gateMap.put((int) thePipe, GateType.APDU_GATE);
                pipeMap.put(GateType.APDU_GATE, (int) thePipe);
            }
        }

        /**
         * Polls the card until it returns data or goOn is cleared. Each empty or failed poll
         * raises the wait by 10 ms, up to 250, and sleeps that long, giving pauses of 20, 30, 40
         * ms and so on, which stay at 250 once reached. A successful read or a stop sets the wait
         * back to 10 ms.
         */
        private SCData receiveFrame() {
            SCData framedata = new SCData();
            int result = 0;
            do {
                try {
                    // The current backoff value is also passed as the card's receive timeout; a
                    // RuntimeException or InterruptedError counts as an empty poll.
                    result = IFDSIMInvoker.<Integer>invoke(card, Integer.class, "receive", framedata, timeout);
                } catch (RuntimeException rx) {
                    result = -1;
                }
                catch (InterruptedError ie)
                {
                    result = -1;
                }
                if (result <= 0) {
                    if (timeout < MAX_TIMEOUT) {
                        timeout += STEP_TIMEOUT;
                    }
                    try {
                        Thread.sleep(timeout);
                    }
                    catch (InterruptedException ix) {
                    }
                }
            } while (goOn && result <= 0);
            timeout = MIN_TIMEOUT;
            if (result > 0) {
                // Each frame received is logged through the receive overload before it is
                // returned; an empty frame returned after a stop is not logged.
                transmit(0, new ByteCommand("SHDLC frame", framedata.toByteArray()));
            }

            return framedata;
        }
    }

    /**
     * Pairs each gate number with a dense index. INVALID's index, 8, sizes gateQueue and
     * packetData, so real gates use indexes 0 to 7 and INVALID must keep the largest index.
     */
    public enum GateType {
        APDU_GATE(0x30, 0),
        CCE_A(0x23, 1),
        CCE_B(0x21, 2),
        CCE_B_(0x22, 3),
        CCE_F(0x24, 4),
        READER_A(0x13, 5),
        READER_B(0x11, 6),
        CONNECTIVITY(0x41, 7),
        INVALID(0xFF, 8);

        private int gate;

        private int index;

        GateType(final int gate, final int index) {
            this.gate = gate;
            this.index = index;
        }

        public int getGate() {
            return gate;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Any gate number not listed, including 0xF0, maps to INVALID, which run treats as
         * administration traffic.
         */
        public static GateType fromGateNumber(final int gate) {
            switch (gate) {
                case 0x30:
                    return APDU_GATE;
                case 0x23:
                    return CCE_A;
                case 0x21:
                    return CCE_B;
                case 0x22:
                    return CCE_B_;
                case 0x24:
                    return CCE_F;
                case 0x13:
                    return READER_A;
                case 0x11:
                    return READER_B;
                case 0x41:
                    return CONNECTIVITY;
                default:
                    return INVALID;
            }
        }
    }


}
