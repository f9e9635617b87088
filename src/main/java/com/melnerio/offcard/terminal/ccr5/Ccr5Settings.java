package com.melnerio.offcard.terminal.ccr5;

import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

import java.util.Iterator;

/**
 * This class provides a complete configuration set for CCR5 Smart Card readers.
 * <p>
 * <b>Note:</b> Some methods in class <tt>Ccr5Settings</tt> will throw an <tt>IllegalStateException</tt> if this class
 * is not initialized from the CCR5 Smart Card reader.
 */
public class Ccr5Settings {
    /**
     * This checks the two-byte status word at the end of a control response. At least
     * minimumLength payload bytes must precede it, so SETUP READ Part 1 needs 54 bytes in all.
     */
    private static void checkResponse(Bytes response, int expectedStatus, int minimumLength, String command)
            throws TerminalException {
        int length = response.getLength();
        if (length < minimumLength + 2) {
            throw new TerminalException("Incomplete response");
        }
        // The second-to-last byte is shifted left 8 and the last byte ORed in, then the result is
        // compared with a value such as 0x9000.
        int actualStatus = (response.get(length - 2) << 8) | response.get(length - 1);
        if (actualStatus != expectedStatus) {
            throw new TerminalException(command + " failed with SW: " + response.getRight(2).toString());
        }
    }

    /**
     * ATR convention.
     */
    public static class AtrConvention {
        /**
         * Keep this array above the constants. Static fields initialise in textual order, and each
         * constructor stores itself here. If this line moved below them, the array would still be
         * null when the constructors run.
         */
        private static final AtrConvention[] Conventions = new AtrConvention[3];
        public static final AtrConvention Normal = new AtrConvention(0x0, "Normal");
        public static final AtrConvention Inverse = new AtrConvention(0x1, "Inverse");
        public static final AtrConvention Automatic = new AtrConvention(0x2, "Automatic");

        public static AtrConvention from(int encoding) {
            try {
                // Any index outside 0 to 2, including a negative one, raises an array index
                // exception, which is reported as IllegalArgumentException.
                return Conventions[encoding];
            } catch (Exception e) {
                throw new IllegalArgumentException("Illegal encoding");
            }
        }

        private int _encoding;
        private String _name;

        private AtrConvention(int encoding, String name) {
            _encoding = encoding;
            _name = name;
            Conventions[encoding] = this;
        }

        public int getEncoding() {
            return _encoding;
        }

        public String toString() {
            return _name;
        }
    }

    /**
     * Communication mode.
     */
    public static class CommunicationMode {
        /**
         * This must stay declared before the constants, because each constructor writes into it
         * during class initialisation.
         */
        private static CommunicationMode[] _modes = new CommunicationMode[3];
        public static final CommunicationMode ThreeSamples = new CommunicationMode(0x0, "Three Samples");
        public static final CommunicationMode Polling = new CommunicationMode(0x1, "Polling");
        public static final CommunicationMode Measurement = new CommunicationMode(0x2, "Measurement");

        /**
         * Values outside 0 to 2 are rejected, including 3, which the 2-bit field in part 1 can
         * hold.
         */
        public static CommunicationMode from(int encoding) {
            try {
                return _modes[encoding];
            } catch (Exception e) {
                throw new IllegalArgumentException("Illegal encoding");
            }
        }

        private int _encoding;
        private String _name;

        private CommunicationMode(int encoding, String name) {
            _encoding = encoding;
            _name = name;
            _modes[encoding] = this;
        }

        public int getEncoding() {
            return _encoding;
        }

        public String toString() {
            return _name;
        }
    }

    /**
     * Protocol type.
     */
    public static class ProtocolType {
        /**
         * This must stay declared before the constants. It has four slots, and slot 2 is left
         * empty, which is why from() also checks for null.
         */
        private static ProtocolType[] _types = new ProtocolType[4];
        public static final ProtocolType T0ParityHandling = new ProtocolType(0x0, "T=0, Parity Byte Handling");
        public static final ProtocolType T1Transparent = new ProtocolType(0x1, "T=1, Transparent");
        public static final ProtocolType T0Transparent = new ProtocolType(0x3, "T=0, Transparent");

        public static ProtocolType from(int encoding) {
            ProtocolType pt = null;
            try {
                pt = _types[encoding];
            } catch (Exception e) {
                throw new IllegalArgumentException("Illegal encoding");
            }
            // Encoding 2 finds an empty slot. Without this check, from(2) would return null
            // instead of rejecting it.
            if (pt == null) {
                throw new IllegalArgumentException("Illegal encoding");
            }
            return pt;
        }

        private int _encoding;
        private String _name;

        private ProtocolType(int encoding, String name) {
            _encoding = encoding;
            _name = name;
            _types[encoding] = this;
        }

        public int getEncoding() {
            return _encoding;
        }

        public String toString() {
            return _name;
        }
    }

    /**
     * Sequence as a whole.
     */
    public static class Sequence {
        private boolean _atrExpected;
        private int _atrWaitingTime;
        private int _resolution;
        private SignalEdge[] _signalEdges = new SignalEdge[8];

        public Sequence() {
            for (int i = 0; i < _signalEdges.length; i++) {
                _signalEdges[i] = new SignalEdge();
            }
        }

        /**
         * Initialize this sequence from a binary encoding.
         * <p>
         * The given sequence must contain at least the minimum number of encoding bytes describing a sequence.
         *
         * @param sequence sequence encoding
         */
        public void assign(Bytes sequence) {
            // 28 bytes are 1 header byte, 3 bytes of ATR waiting time and 8 edges of 3 bytes each.
            if (sequence.getLength() < 28) {
                throw new IllegalArgumentException("sequence encoding too short");
            }
            // Byte 0 holds the resolution in bits 7 to 4 and the ATR-expected flag in bit 0. Bits
            // 3 to 1 are dropped here and written as zero by toBytes. For example, 0x51 gives
            // resolution 5 with an ATR expected.
            _resolution = sequence.get(0) >>> 4;
            _atrExpected = (sequence.get(0) & 0x01) == 0x01;
            _atrWaitingTime = sequence.getInt(1, 3);
            int offset = 4;
            // This decodes into the existing SignalEdge objects rather than replacing them. Edges
            // handed out by getSignalEdge or stored by setSignalEdge change with it. A bad signal
            // nibble throws after the header fields and earlier edges were already overwritten.
            for (int i = 0; i < _signalEdges.length; i++) {
                offset = _signalEdges[i].from(sequence, offset);
            }
        }

        /**
         * Return the ATR waiting time.
         *
         * @return ATR waiting time
         */
        public int getAtrWaitingTime() {
            return _atrWaitingTime;
        }

        /**
         * Return the resolution.
         *
         * @return resolution
         */
        public int getResolution() {
            return _resolution;
        }

        /**
         * Return the requested signal edge.
         *
         * @param number signal edge number (0 to 7)
         * @return signal edge
         */
        public SignalEdge getSignalEdge(int number) {
            // A number outside 0 to 7 throws ArrayIndexOutOfBoundsException.
            return _signalEdges[number];
        }

        /**
         * Test whether an ATR is expected.
         *
         * @return true if ATR is expected, false otherwise
         */
        public boolean isAtrExpected() {
            return _atrExpected;
        }

        /**
         * Specify whether an ATR is expected.
         *
         * @param expected true if ATR is expected, false otherwise
         */
        public void setAtrExpected(boolean expected) {
            _atrExpected = expected;
        }

        /**
         * Specify the ATR waiting time.
         * <p>
         * Valid values are in the range 0x000000 to 0xFFFFFF.
         *
         * @param atrWaitingTime ATR waiting time
         */
        public void setAtrWaitingTime(int atrWaitingTime) {
            // The ATR waiting time fills bytes 1 to 3 of the sequence encoding.
            if (atrWaitingTime < 0 || atrWaitingTime > 0xFFFFFF) {
                throw new IllegalArgumentException("ATR waiting time out of bounds");
            }
            _atrWaitingTime = atrWaitingTime;
        }

        /**
         * Specify the resolution.
         * <p>
         * Valid values are in the range 0 to 15.
         *
         * @param resolution resolution
         */
        public void setResolution(int resolution) {
            // The resolution occupies the high nibble of byte 0.
            if (resolution < 0 || resolution > 0xF) {
                throw new IllegalArgumentException("resolution out of bounds");
            }
            _resolution = resolution;
        }

        /**
         * Specify a signal edge.
         *
         * @param number    signal edge number (0 to 7)
         * @param signalEdge signal edge
         */
        public void setSignalEdge(int number, SignalEdge signalEdge) {
            _signalEdges[number] = signalEdge;
        }

        /**
         * Generate a binary encoded representation of this sequence.
         *
         * @return binary encoding
         */
        public Bytes toBytes() {
            // This uses the same layout that assign reads. A sequence read and written back
            // unchanged keeps every field except bits 3 to 1 of byte 0.
            Bytes data = new Bytes(28);
            data.set(0, (_resolution << 4) | (_atrExpected ? 0x01 : 0x00));
            data.setLong(1, _atrWaitingTime, 3);
            int offset = 4;
            for (int i = 0; i < _signalEdges.length; i++) {
                offset = _signalEdges[i].intoBytes(data, offset);
            }
            return data;
        }
    }

    /**
     * Sequence numbers.
     */
    public static class SequenceNumber {
        public static final SequenceNumber On;
        public static final SequenceNumber Off;
        public static final SequenceNumber Reset;
        public static final SequenceNumber Test1;
        public static final SequenceNumber Test2;
        public static final SequenceNumber Test3;
        public static final SequenceNumber Test4;
        public static final int Total = 7;

        /**
         * The static block below runs after this array exists, so the constants can register here.
         * Total is a compile-time constant, so its position doesn't matter.
         */
        private static SequenceNumber[] _numbers = new SequenceNumber[Total];

        static {
            On = new SequenceNumber(0x1, "ON");
            Off = new SequenceNumber(0x2, "OFF");
            Reset = new SequenceNumber(0x3, "RST");
            Test1 = new SequenceNumber(0x4, "Test1");
            Test2 = new SequenceNumber(0x5, "Test2");
            Test3 = new SequenceNumber(0x6, "Test3");
            Test4 = new SequenceNumber(0x7, "Test4");
        }

        public static SequenceNumber from(int encoding) {
            try {
                // Encodings start at 1. Values 0 and above 7 fall outside the array and are
                // reported as IllegalArgumentException.
                return _numbers[encoding - 1];
            } catch (Exception e) {
                throw new IllegalArgumentException("Illegal encoding");
            }
        }

        /**
         * This yields On through Test4 in encoding order. readSettings and writeSettings walk all
         * seven sequences through it.
         */
        public static Iterator iterator() {
            return new Iterator() {
                int _current = 0;

                public boolean hasNext() {
                    return _current < Total;
                }

                public Object next() {
                    return _numbers[_current++];
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }

            };
        }

        private int _encoding;
        private String _name;

        private SequenceNumber(int id, String name) {
            _encoding = id;
            _name = name;
            // The slot is the encoding minus 1. from() and the per-sequence arrays in Ccr5Settings
            // use the same mapping.
            _numbers[id - 1] = this;
        }

        public int getEncoding() {
            return _encoding;
        }

        public String toString() {
            return _name;
        }
    }

    /**
     * Smart Card signals.
     */
    public static class Signal {
        /**
         * This must stay declared before the constants, which register themselves at index
         * encoding minus 1.
         */
        private static Signal[] signals = new Signal[8];

        public static final Signal Vcc = new Signal(0x1, "Vcc");
        public static final Signal Rst = new Signal(0x2, "Reset");
        public static final Signal Clk = new Signal(0x3, "Clock");
        public static final Signal C4 = new Signal(0x4, "C4");
        public static final Signal Gnd = new Signal(0x5, "Gnd");
        public static final Signal Vpp = new Signal(0x6, "Vpp");
        public static final Signal Io = new Signal(0x7, "I/O");
        public static final Signal C8 = new Signal(0x8, "C8");

        public static Signal from(int encoding) {
            // Values 9 to 15 fit the 4-bit field that SignalEdge reads, but they are rejected
            // here.
            if (encoding < 0 || encoding > 8) {
                throw new IllegalArgumentException("Illegal signal encoding");
            }
            // Zero means an edge with no signal. SignalEdge.intoBytes writes 0 for a null signal,
            // so null round-trips.
            if (encoding == 0) {
                return null; // no signal
            }
            return signals[encoding - 1];
        }

        private int _encoding;

        private String _name;

        private Signal(int encoding, String name) {
            _encoding = encoding;
            _name = name;
            signals[encoding - 1] = this;
        }

        public int getEncoding() {
            return _encoding;
        }

        public String toString() {
            return _name;
        }
    }

    /**
     * Characteristics of a signal edge: signal, level and time.
     */
    public static class SignalEdge {
        private boolean _level;
        private Signal _signal;
        private int _time;

        /**
         * A default edge has no signal, level false and time 0.
         */
        public SignalEdge() {
        }

        /**
         * Create a signal edge from given signal, level and time.
         * <p>
         * Valid values for time range from 0 to 65535.
         *
         * @param signal signal
         * @param level  level
         * @param time   time
         */
        public SignalEdge(Signal signal, boolean level, int time) {
            // Time is stored in 2 bytes, hence the 0xFFFF limit. A null signal is accepted and
            // means no signal.
            if (time < 0 || time > 0xFFFF) {
                throw new IllegalArgumentException("time out of bounds");
            }
            _signal = signal;
            _level = level;
            _time = time;
        }

        /**
         * Initialize this signal edge from the binary encoded form at the given index.
         * <p>
         * The encoded form requires 3 bytes, starting at the given index.
         *
         * @param signalEdge binary encoding
         * @param index      index into the encoding
         * @return index following the signal edge
         */
        public int from(Bytes signalEdge, int index) {
            signalEdge.assertRange(index, 3);
            // The first byte holds the signal encoding in bits 7 to 4 and the level in bit 0, so
            // 0x31 is Clock with level true. The next 2 bytes hold the time.
            int encoding = signalEdge.get(index) >>> 4;
            _signal = Signal.from(encoding);
            _level = (signalEdge.get(index) & 0x01) == 0x01;
            _time = signalEdge.getInt(index + 1, 2);
            // Returning the next offset lets Sequence chain eight edges from offset 4 up to 28.
            return index + 3;
        }

        public boolean getLevel() {
            return _level;
        }

        public Signal getSignal() {
            return _signal;
        }

        public int getTime() {
            return _time;
        }

        /**
         * Store the signal edge at the given index in binary encoded form.
         * <p>
         * 3 bytes at the given index are overwritten.
         *
         * @param bytes target bytes
         * @param index index into the target bytes
         * @return index following the signal edge
         */
        public int intoBytes(Bytes bytes, int index) {
            bytes.assertRange(index, 3);
            // A null signal encodes as 0, which Signal.from turns back into null.
            int encoding = _signal != null ? _signal.getEncoding() : 0;
            bytes.set(index, (encoding << 4) | (_level ? 0x01 : 0x00));
            bytes.setLong(index + 1, _time, 2);
            return index + 3;
        }
    }

    private AtrConvention _atrConvention;
    /**
     * This holds one 3-byte ATR waiting time per sequence, indexed by encoding minus 1 and read
     * from bytes 31 to 51 of part 1. It is separate from the waiting time held inside each
     * Sequence.
     */
    private int[] _atrWaitingTime = new int[SequenceNumber.Total];
    private boolean _atrParsingSpeedUp;
    private int _bwt;
    private int _clockDivider;
    private CommunicationMode _communicationMode;
    private boolean _communicationParameters;
    private IController _controller;
    private int _cwt;
    private int _errorSignalLength;
    private int _errorSignalSample;
    private int _errorSignalStart;
    private boolean _executeSequenceWhileSend;
    private boolean _fastMode;
    private int _frequency;
    private int _guardTimeReceive;
    private int _guardTimeSend;
    private int _iwt;
    private ProtocolType _protocolType;
    private int _sampleTiming;
    private boolean _sendControlBytes;
    private boolean _sendTimings;
    private Sequence[] _sequences = new Sequence[SequenceNumber.Total];
    private SequenceNumber _sequenceWhileSend;
    /**
     * Each flag stays true until its part is assigned. Getters and setters check only the part
     * holding their field, while writeSettings requires all of them.
     */
    private boolean _virginPart1;
    private boolean[] _virginPart2;
    private boolean _virginPart3;
    private int _voltage;
    private int _wwt;

    /**
     * Construct a Smart Card reader configuration.
     * <p>
     * <b>Note:</b> Most methods in this class will throw an IllegalStateException unless readSettings is used.
     */
    public Ccr5Settings() {
        // The sequences exist before any read so that assignPart2 can decode into them.
        for (int i = 0; i < _sequences.length; i++) {
            _sequences[i] = new Sequence();
        }
        _virginPart1 = true;
        _virginPart2 = new boolean[SequenceNumber.Total];
        for (int i = 0; i < SequenceNumber.Total; i++) {
            _virginPart2[i] = true;
        }
        _virginPart3 = true;
    }

    /**
     * Construct a Smart Card reader configuration, specifying the control channel.
     * <p>
     * <b>Note:</b> Most methods in this class will throw an IllegalStateException unless readSettings is used.
     *
     * @param controller control channel
     */
    public Ccr5Settings(IController controller) {
        this();
        _controller = controller;
    }

    /**
     * This requires part 1, all seven part-2 sequences and part 3.
     */
    private void assertValid() {
        assertValid(_virginPart1);
        for (int i = 0; i < SequenceNumber.Total; i++) {
            assertValid(_virginPart2[i]);
        }
        assertValid(_virginPart3);
    }

    private void assertValid(boolean virgin) {
        if (virgin) {
            throw new IllegalStateException("setting not yet read from CCR5 terminal");
        }
    }

    /**
     * Initialize Smart Card reader settings from the response to the "SETUP READ (Part 1)" command.
     * <p>
     * The length of the response must be at least 52 bytes.
     *
     * @param part1Settings "SETUP READ (Part 1)" response
     */
    public void assignPart1(Bytes part1Settings) {
        if (part1Settings.getLength() < 52) {
            throw new IllegalArgumentException("Part 1 settings not complete");
        }
        _frequency = part1Settings.getInt(0, 2);
        _voltage = part1Settings.getInt(2, 2);
        _clockDivider = part1Settings.getInt(4, 2);
        _bwt = part1Settings.getInt(6, 3);
        _iwt = part1Settings.getInt(9, 3);
        _cwt = part1Settings.getInt(12, 3);
        _wwt = part1Settings.getInt(15, 3);
        int d18 = part1Settings.get(18);
        // Value 3 has no convention and throws IllegalArgumentException. Fields assigned above
        // remain overwritten, and _virginPart1 keeps its previous value.
        _atrConvention = AtrConvention.from((d18 >> 6) & 0x03);
        _fastMode = (d18 & 0x20) == 0x20;
        _communicationParameters = (d18 & 0x10) == 0x10;
        _communicationMode = CommunicationMode.from((d18 >> 2) & 0x03);
        _sendTimings = (d18 & 0x02) == 0x02;
        _sendControlBytes = (d18 & 0x01) == 0x01;
        int d19 = part1Settings.get(19);
        _executeSequenceWhileSend = (d19 & 0x80) == 0x80;
        // A zero in bits 6 to 4 becomes index -1 in SequenceNumber.from and throws. A response
        // with no sequence selected here is therefore rejected.
        _sequenceWhileSend = SequenceNumber.from((d19 >> 4) & 0x07);
        // Encodings 2 and 4 to 15 are rejected with IllegalArgumentException.
        _protocolType = ProtocolType.from(d19 & 0x0F);
        _sampleTiming = part1Settings.getInt(20, 1);
        _guardTimeSend = part1Settings.getInt(21, 2);
        _guardTimeReceive = part1Settings.getInt(23, 2);
        _errorSignalStart = part1Settings.getInt(25, 2);
        _errorSignalLength = part1Settings.getInt(27, 2);
        _errorSignalSample = part1Settings.getInt(29, 2);
        // These are seven 3-byte values at 31, 34 and so on up to 49. The last one ends at byte
        // 51, which is why 52 bytes are required.
        _atrWaitingTime[0] = part1Settings.getInt(31, 3);
        _atrWaitingTime[1] = part1Settings.getInt(34, 3);
        _atrWaitingTime[2] = part1Settings.getInt(37, 3);
        _atrWaitingTime[3] = part1Settings.getInt(40, 3);
        _atrWaitingTime[4] = part1Settings.getInt(43, 3);
        _atrWaitingTime[5] = part1Settings.getInt(46, 3);
        _atrWaitingTime[6] = part1Settings.getInt(49, 3);
        _virginPart1 = false;
    }

    /**
     * Initialize Smart Card reader settings from the response to the "SETUP READ (Part 2)" command for the requested
     * sequence.
     * <p>
     * The length of the response must be at least 28 bytes.
     *
     * @param sequenceNumber sequence number
     * @param part2Settings "SETUP READ (Part 2)" response
     */
    public void assignPart2(SequenceNumber sequenceNumber, Bytes part2Settings) {
        if (part2Settings.getLength() < 28) {
            throw new IllegalArgumentException("Part 2 settings not complete");
        }
        // The index is the encoding minus 1, so On goes to slot 0 and Test4 to slot 6. The flag is
        // cleared only after assign returns, so a rejected encoding leaves this sequence marked
        // unread.
        _sequences[sequenceNumber.getEncoding() - 1].assign(part2Settings);
        _virginPart2[sequenceNumber.getEncoding() - 1] = false;
    }

    /**
     * Initialize Smart Card reader settings from the response to the "SETUP READ (Part 3)" command.
     * <p>
     * The length of the response must be at least 1 byte.
     *
     * @param part3Settings "SETUP READ (Part 3)" response
     */
    public void assignPart3(Bytes part3Settings) {
        if (part3Settings.getLength() < 1) {
            throw new IllegalArgumentException("Part 3 settings not complete");
        }
        // Only bit 0 is used. Other bits are ignored here and written back as zero.
        _atrParsingSpeedUp = (part3Settings.get(0) & 0x01) == 0x01;
        _virginPart3 = false;
    }

    public AtrConvention getAtrConvention() {
        assertValid(_virginPart1);
        return _atrConvention;
    }

    public boolean getAtrParsingSpeedUp() {
        assertValid(_virginPart3);
        return _atrParsingSpeedUp;
    }

    /**
     * Return the ATR waiting time for the requested sequence.
     *
     * @param sequenceNumber sequence number
     * @return ATR waiting time
     */
    public int getAtrWaitingTime(SequenceNumber sequenceNumber) {
        assertValid(_virginPart1);
        return _atrWaitingTime[sequenceNumber.getEncoding() - 1];
    }

    public int getBwt() {
        assertValid(_virginPart1);
        return _bwt;
    }

    public int getClockDivider() {
        assertValid(_virginPart1);
        return _clockDivider;
    }

    public CommunicationMode getCommunicationMode() {
        assertValid(_virginPart1);
        return _communicationMode;
    }

    public boolean getCommunicationParameters() {
        assertValid(_virginPart1);
        return _communicationParameters;
    }

    /**
     * Return the control channel.
     *
     * @return control channel
     */
    public IController getController() {
        return _controller;
    }

    public int getCwt() {
        assertValid(_virginPart1);
        return _cwt;
    }

    public int getErrorSignalLength() {
        assertValid(_virginPart1);
        return _errorSignalLength;
    }

    public int getErrorSignalSample() {
        assertValid(_virginPart1);
        return _errorSignalSample;
    }

    public int getErrorSignalStart() {
        assertValid(_virginPart1);
        return _errorSignalStart;
    }

    public int getFrequency() {
        assertValid(_virginPart1);
        return _frequency;
    }

    public int getGuardTimeReceive() {
        assertValid(_virginPart1);
        return _guardTimeReceive;
    }

    public int getGuardTimeSend() {
        assertValid(_virginPart1);
        return _guardTimeSend;
    }

    public int getIwt() {
        assertValid(_virginPart1);
        return _iwt;
    }

    public ProtocolType getProtocolType() {
        assertValid(_virginPart1);
        return _protocolType;
    }

    public int getSampleTiming() {
        assertValid(_virginPart1);
        return _sampleTiming;
    }

    /**
     * Return the requested sequence definition.
     *
     * @param sequenceNumber sequence number
     * @return sequence definition
     */
    public Sequence getSequence(SequenceNumber sequenceNumber) {
        // This returns the stored object itself, so changes made to it go into getSetupWrite2Apdu.
        assertValid(_virginPart2[sequenceNumber.getEncoding() - 1]);
        return _sequences[sequenceNumber.getEncoding() - 1];
    }

    /**
     * Return the configured sequence executed while data transmitted.
     *
     * @return sequence number
     */
    public SequenceNumber getSequenceWhileSend() {
        assertValid(_virginPart1);
        return _sequenceWhileSend;
    }

    /**
     * Generate the APDU to read settings for part 1 of this reader.
     *
     * @return "SETUP READ (Part 1)" APDU
     */
    public CommandApdu getSetupRead1Apdu() {
        // CLA 0x80 with INS 0x82 reads and INS 0x81 writes. P2 selects the part: 0x00 for part 1,
        // the encoding plus 1 for part 2, and 0x11 for part 3.
        return new CommandApdu(0x80, 0x82, 0x01, 0x00, 0);
    }

    /**
     * Generate the APDU to read settings for part 2 of this reader for the requested sequence.
     *
     * @param sequenceNumber sequence number
     * @return "SETUP READ (Part 2)" APDU
     */
    public CommandApdu getSetupRead2Apdu(SequenceNumber sequenceNumber) {
        // On (1) gives P2 0x02, and Test4 (7) gives 0x08, so part 2 never collides with 0x00 or
        // 0x11.
        return new CommandApdu(0x80, 0x82, 0x01, sequenceNumber.getEncoding() + 1, 0);
    }

    /**
     * Generate the APDU to read settings for part 3 of this reader.
     *
     * @return "SETUP READ (Part 3)" APDU
     */
    public CommandApdu getSetupRead3Apdu() {
        return new CommandApdu(0x80, 0x82, 0x01, 0x11, 1);
    }

    /**
     * Generate the APDU to write settings for part 1 of this reader.
     *
     * @return "SETUP WRITE (Part 1)" APDU
     */
    public CommandApdu getSetupWrite1Apdu() {
        assertValid(_virginPart1);
        // The 31 bytes cover offsets 0 to 30 only. The ATR waiting times that part 1 returns at 31
        // to 51 are not in this payload.
        Bytes data = new Bytes(31);
        data.setLong(0, _frequency, 2);
        data.setLong(2, _voltage, 2);
        data.setLong(4, _clockDivider, 2);
        data.setLong(6, _bwt, 3);
        data.setLong(9, _iwt, 3);
        data.setLong(12, _cwt, 3);
        data.setLong(15, _wwt, 3);
        // Bits 7 and 6 hold the convention, bit 5 fast mode, bit 4 communication parameters, bits
        // 3 and 2 the mode, bit 1 timings and bit 0 control bytes, mirroring assignPart1. Inverse
        // with fast mode and Polling gives 0x40 | 0x20 | 0x04 = 0x64.
        int d18 = _atrConvention.getEncoding() << 6;
        d18 |= _fastMode ? 0x20 : 0x00;
        d18 |= _communicationParameters ? 0x10 : 0x00;
        d18 |= _communicationMode.getEncoding() << 2;
        d18 |= _sendTimings ? 0x02 : 0x00;
        d18 |= _sendControlBytes ? 0x01 : 0x00;
        data.set(18, d18);
        // Bit 7 enables the sequence, bits 6 to 4 hold its encoding (1 to 7) and bits 3 to 0 the
        // protocol type. Enabled with Reset and T=1 Transparent gives 0x80 | 0x30 | 0x01 = 0xB1.
        int d19 = _executeSequenceWhileSend ? 0x80 : 0x00;
        d19 |= _sequenceWhileSend.getEncoding() << 4;
        d19 |= _protocolType.getEncoding();
        data.set(19, d19);
        data.set(20, _sampleTiming);
        data.setLong(21, _guardTimeSend, 2);
        data.setLong(23, _guardTimeReceive, 2);
        data.setLong(25, _errorSignalStart, 2);
        data.setLong(27, _errorSignalLength, 2);
        data.setLong(29, _errorSignalSample, 2);
        return new CommandApdu(0x80, 0x81, 0x01, 0x00, data);
    }

    /**
     * Generate the APDU to write settings for part 2 of this reader for the requested sequence.
     *
     * @param sequenceNumber sequence number
     * @return "SETUP WRITE (Part 2)" APDU
     */
    public CommandApdu getSetupWrite2Apdu(SequenceNumber sequenceNumber) {
        assertValid(_virginPart2[sequenceNumber.getEncoding() - 1]);
        Bytes data = _sequences[sequenceNumber.getEncoding() - 1].toBytes();
        return new CommandApdu(0x80, 0x81, 0x01, sequenceNumber.getEncoding() + 1, data);
    }

    /**
     * Generate the APDU to write settings for part 3 of this reader.
     *
     * @return "SETUP WRITE (Part 3)" APDU
     */
    public CommandApdu getSetupWrite3Apdu() {
        assertValid(_virginPart3);
        Bytes data = new Bytes(1).assign(_atrParsingSpeedUp ? 0x01 : 0x00);
        return new CommandApdu(0x80, 0x81, 0x01, 0x11, data);
    }

    public int getVoltage() {
        assertValid(_virginPart1);
        return _voltage;
    }

    public int getWwt() {
        assertValid(_virginPart1);
        return _wwt;
    }

    public boolean isFastMode() {
        assertValid(_virginPart1);
        return _fastMode;
    }

    public boolean isSendControlBytesEnabled() {
        assertValid(_virginPart1);
        return _sendControlBytes;
    }

    public boolean isSendTimingsEnabled() {
        assertValid(_virginPart1);
        return _sendTimings;
    }

    public boolean isSequenceWhileSendEnabled() {
        assertValid(_virginPart1);
        return _executeSequenceWhileSend;
    }

    /**
     * Read Smart Card reader settings via the control channel.
     *
     * @throws TerminalException     thrown on SETUP READ failure
     * @throws IllegalStateException thrown in case of a missing control channel
     */
    public void readSettings() throws TerminalException {
        // Without a control channel, no command is sent.
        if (_controller == null) {
            throw new IllegalStateException("control channel not set");
        }
        // Parts are read in the order part 1, part 2 for each sequence, then part 3. If a step
        // fails, parts already assigned stay marked as read and the rest keep their state.
        CommandApdu setupReadApdu = getSetupRead1Apdu();
        Bytes response = _controller.control(setupReadApdu.toBytes());
        // The minimum lengths match what the assign methods demand. The trailing status word stays
        // in the response, and the assign methods ignore it because they read from offset 0.
        checkResponse(response, 0x9000, 52, "SETUP READ (Part 1)");
        assignPart1(response);

        for (Iterator iter = SequenceNumber.iterator(); iter.hasNext();) {
            SequenceNumber sn = (SequenceNumber) iter.next();
            setupReadApdu = getSetupRead2Apdu(sn);
            response = _controller.control(setupReadApdu.toBytes());
            checkResponse(response, 0x9000, 28, "SETUP READ (Part 2)");
            assignPart2(sn, response);
        }

        setupReadApdu = getSetupRead3Apdu();
        response = _controller.control(setupReadApdu.toBytes());
        checkResponse(response, 0x9000, 1, "SETUP READ (Part 3)");
        assignPart3(response);
    }

    /**
     * Specify the ATR convention to be used with this Smart Card reader.
     *
     * @param atrConvention ATR convention
     */
    public void setAtrConvention(AtrConvention atrConvention) {
        assertValid(_virginPart1);
        _atrConvention = atrConvention;
    }

    /**
     * Enable/disable the ATR parsing speed-up mechanism for this Smart Card reader.
     *
     * @param atrParsingSpeedUp flag controlling the ATR parsing speed-up mechanism
     */
    public void setAtrParsingSpeedUp(boolean atrParsingSpeedUp) {
        assertValid(_virginPart3);
        _atrParsingSpeedUp = atrParsingSpeedUp;
    }

    public void setBwt(int bwt) {
        assertValid(_virginPart1);
        // The limits in the setters match the encoded widths: 3 bytes for BWT, IWT, CWT and WWT, 2
        // bytes for the other numeric fields, and 1 byte for sample timing.
        if (bwt < 0 || bwt > 0xFFFFFF) {
            throw new IllegalArgumentException("BWT out of range");
        }
        _bwt = bwt;
    }

    public void setClockDivider(int clockDivider) {
        assertValid(_virginPart1);
        if (clockDivider < 0 || clockDivider > 0xFFFF) {
            throw new IllegalArgumentException("parameter out of range");
        }
        _clockDivider = clockDivider;
    }

    /**
     * Specify the communication mode to be used with this Smart Card reader.
     *
     * @param communicationMode communication mode
     */
    public void setCommunicationMode(CommunicationMode communicationMode) {
        assertValid(_virginPart1);
        _communicationMode = communicationMode;
    }

    public void setCommunicationParameters(boolean communicationParameters) {
        assertValid(_virginPart1);
        _communicationParameters = communicationParameters;
    }

    /**
     * Set the control channel for this Smart Card reader, overwriting the current one.
     *
     * @param controller control channel
     */
    public void setController(IController controller) {
        _controller = controller;
    }

    public void setCwt(int cwt) {
        assertValid(_virginPart1);
        if (cwt < 0 || cwt > 0xFFFFFF) {
            throw new IllegalArgumentException("CWT out of range");
        }
        _cwt = cwt;
    }

    public void setErrorSignalLength(int errorSignalLength) {
        assertValid(_virginPart1);
        if (errorSignalLength < 0 || errorSignalLength > 0xFFFF) {
            throw new IllegalArgumentException("parameter out of range");
        }
        _errorSignalLength = errorSignalLength;
    }

    public void setErrorSignalSample(int errorSignalSample) {
        assertValid(_virginPart1);
        if (errorSignalSample < 0 || errorSignalSample > 0xFFFF) {
            throw new IllegalArgumentException("parameter out of range");
        }
        _errorSignalSample = errorSignalSample;
    }

    public void setErrorSignalStart(int errorSignalStart) {
        assertValid(_virginPart1);
        if (errorSignalStart < 0 || errorSignalStart > 0xFFFF) {
            throw new IllegalArgumentException("parameter out of range");
        }
        _errorSignalStart = errorSignalStart;
    }

    public void setFastMode(boolean fastMode) {
        assertValid(_virginPart1);
        _fastMode = fastMode;
    }

    public void setFrequency(int frequency) {
        assertValid(_virginPart1);
        if (frequency < 0 || frequency > 0xFFFF) {
            throw new IllegalArgumentException("parameter out of range");
        }
        _frequency = frequency;
    }

    public void setGuardTimeReceive(int guardTimeReceive) {
        assertValid(_virginPart1);
        if (guardTimeReceive < 0 || guardTimeReceive > 0xFFFF) {
            throw new IllegalArgumentException("parameter out of range");
        }
        _guardTimeReceive = guardTimeReceive;
    }

    public void setGuardTimeSend(int guardTimeSend) {
        assertValid(_virginPart1);
        if (guardTimeSend < 0 || guardTimeSend > 0xFFFF) {
            throw new IllegalArgumentException("parameter out of range");
        }
        _guardTimeSend = guardTimeSend;
    }

    public void setIwt(int iwt) {
        assertValid(_virginPart1);
        if (iwt < 0 || iwt > 0xFFFFFF) {
            throw new IllegalArgumentException("IWT out of range");
        }
        _iwt = iwt;
    }

    public void setProtocolType(ProtocolType protocolType) {
        assertValid(_virginPart1);
        _protocolType = protocolType;
    }

    public void setSampleTiming(int sampleTiming) {
        assertValid(_virginPart1);
        // Sample timing is a single byte at offset 20 of part 1.
        if (sampleTiming < 0 || sampleTiming > 0xFF) {
            throw new IllegalArgumentException("parameter out of range");
        }
        _sampleTiming = sampleTiming;
    }

    public void setSendControlBytes(boolean sendControlBytes) {
        assertValid(_virginPart1);
        _sendControlBytes = sendControlBytes;
    }

    public void setSendTimings(boolean sendTimings) {
        assertValid(_virginPart1);
        _sendTimings = sendTimings;
    }

    /**
     * Set the sequence definition for a single sequence.
     *
     * @param sequenceNumber sequence number
     * @param sequence       sequence definition
     */
    public void setSequence(SequenceNumber sequenceNumber, Sequence sequence) {
        assertValid(_virginPart2[sequenceNumber.getEncoding() - 1]);
        // The given object is stored as is, and a later assignPart2 for this sequence decodes into
        // it.
        _sequences[sequenceNumber.getEncoding() - 1] = sequence;
    }

    public void setSequenceWhileSend(SequenceNumber sequenceWhileSend) {
        assertValid(_virginPart1);
        _sequenceWhileSend = sequenceWhileSend;
    }

    /**
     * Enable/disable execution of a sequence while data is transferred.
     *
     * @param executeSequenceWhileSend flag controlling sequence execution while data is transferred
     */
    public void setSequenceWhileSendEnabled(boolean executeSequenceWhileSend) {
        assertValid(_virginPart1);
        _executeSequenceWhileSend = executeSequenceWhileSend;
    }

    public void setVoltage(int voltage) {
        assertValid(_virginPart1);
        if (voltage < 0 || voltage > 0xFFFF) {
            throw new IllegalArgumentException("voltage out of range");
        }
        _voltage = voltage;
    }

    public void setWwt(int wwt) {
        assertValid(_virginPart1);
        if (wwt < 0 || wwt > 0xFFFFFF) {
            throw new IllegalArgumentException("WWT out of range");
        }
        _wwt = wwt;
    }

    /**
     * Write Smart Card reader settings via the control channel.
     *
     * @throws TerminalException     thrown on SETUP WRITE failure
     * @throws IllegalStateException thrown in case of a missing control channel
     */
    public void writeSettings() throws TerminalException {
        if (_controller == null) {
            throw new IllegalStateException("control channel not set");
        }
        // This is checked before any command is sent, so an object that was not fully read writes
        // nothing. After that, each part is a separate command, and a status error stops the
        // remaining writes after earlier parts were already sent.
        assertValid();
        CommandApdu setupWriteApdu = getSetupWrite1Apdu();
        Bytes response = _controller.control(setupWriteApdu.toBytes());
        // A write response needs to carry only the status word.
        checkResponse(response, 0x9000, 0, "SETUP WRITE (Part 1)");
        for (Iterator iter = SequenceNumber.iterator(); iter.hasNext();) {
            SequenceNumber sn = (SequenceNumber) iter.next();
            setupWriteApdu = getSetupWrite2Apdu(sn);
            response = _controller.control(setupWriteApdu.toBytes());
            checkResponse(response, 0x9000, 0, "SETUP WRITE (Part 2)");
        }
        setupWriteApdu = getSetupWrite3Apdu();
        response = _controller.control(setupWriteApdu.toBytes());
        checkResponse(response, 0x9000, 0, "SETUP WRITE (Part 3)");
    }
}
