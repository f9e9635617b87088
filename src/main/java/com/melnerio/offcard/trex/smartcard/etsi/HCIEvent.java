package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

/**
 * HCI message with type "event". The value 16 is shared by EVT_SEND_DATA, EVT_READER_REQUESTED,
 * EVT_TARGET_DISCOVERED, EVT_CONNECTIVITY and EVT_STANDBY. EVT_CONNECTIVITY and EVT_STANDBY are
 * equal even within the host group.
 */
public class HCIEvent extends HCIMessage<HCIEvent> {

    /* ****************************************************************
     * Hard coded constants
     */

    // Generic Event command
    public static final byte EVT_HCI_END_OF_OPERATION = 1;
    public static final byte EVT_POST_DATA = 2;
    public static final byte EVT_HOT_PLUG = 3;

    // Transceive Events
    public static final byte EVT_SEND_DATA = 16;
    public static final byte EVT_FIELD_ON = 17;
    public static final byte EVT_CARD_DEACTIVATED = 18;
    public static final byte EVT_CARD_ACTIVATED = 19;
    public static final byte EVT_FIELD_OFF = 20;

    // Reader Events
    public static final byte EVT_READER_REQUESTED = 16;
    public static final byte EVT_END_OPERATION = 17;

    // P-2-P Events
    public static final byte EVT_TARGET_DISCOVERED = 16;

    // Host Events
    public static final byte EVT_CONNECTIVITY = 16;
    public static final byte EVT_TRANSACTION = 18;
    public static final byte EVT_OPERATION_ENDED = 19;
    public static final byte EVT_STANDBY = 16;

    /**
     * A byte constant selects this constructor and leaves data null. An int literal picks the
     * varargs constructor with an empty data array instead.
     */
    public HCIEvent (byte instruction) {
        super (null, null, instruction, null);
    }

    public HCIEvent (String name, byte instruction) {
        super (null, name, instruction, null);
    }

    public HCIEvent(Timing timing, String name, int instruction) {
        super(timing, name, instruction, null);
    }

    public HCIEvent(Timing timing, String name, int instruction, byte... data) {
        super(timing, name, instruction, data);
    }

    public HCIEvent(int instruction, byte... data) {
        super(null, null, instruction, data);
    }

    public HCIEvent(String name, int instruction, byte... data) {
        super(null, name, instruction, data);
    }

    /**
     * data must not be null, since toByteArray is called on it directly.
     */
    public HCIEvent(int instruction, ByteSequence data) {
        super(null, null, instruction, data.toByteArray());
    }

    public HCIEvent(String name, int instruction, ByteSequence data) {
        super(null, name, instruction, data.toByteArray());
    }

    public HCIEvent(int instruction, String data) {
        super(null, null, instruction, StringUtil.parseByteArray(data));
    }

    public HCIEvent(String name, int instruction, String data) {
        super(null, name, instruction, StringUtil.parseByteArray(data));
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.trex.smartcard.etsi.HCIMessage#type()
     */
    @Override
    final String type() {
        return "event";
    }

    @Override
    public byte[] toByteArray() {
        // The parent's array must hold at least one byte. OR is idempotent, so marking a byte
        // twice does not change it; for example 0x05 becomes 0x45.
        byte[] result = super.toByteArray();
        result[0] |= 0x40; // mark the message type as event (commands use 0x00) on byte level
        return result;
    }
}
