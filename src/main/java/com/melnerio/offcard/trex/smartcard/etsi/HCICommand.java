package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

/**
 * HCI message with type "command". Instruction values repeat across groups, so the byte alone does
 * not identify a command.
 */
public class HCICommand extends HCIMessage<HCICommand> {

    /* ****************************************************************
     * Hard coded constants
     */

    // Generic and Admin Commands
    public static final byte ANY_SET_PARAMETER = 1;
    public static final byte ANY_GET_PARAMETER = 2;
    public static final byte ANY_OPEN_PIPE = 3;
    public static final byte ANY_CLOSE_PIPE = 4;

    /**
     * The values 16 to 21 overlap with WR_XCHG_DATA and PRO_HOST_REQUEST, which are also 16.
     */
    public static final byte ADM_CREATE_PIPE = 16;
    public static final byte ADM_DELETE_PIPE = 17;
    public static final byte ADM_NOTIFY_PIPE_CREATED = 18;
    public static final byte ADM_NOTIFY_PIPE_DELETED = 19;
    public static final byte ADM_CLEAR_ALL_PIPE = 20;
    public static final byte ADM_NOTIFY_ALL_PIPE_CLEARED = 21;

    // Transceive Command
    public static final byte WR_XCHG_DATA = 16;

    // Reader Commands
    public static final byte PRO_HOST_REQUEST = 16;

    /**
     * A byte constant such as ANY_OPEN_PIPE selects this constructor and leaves data null. An int
     * literal such as 3 instead picks the varargs constructor with an empty data array.
     */
    public HCICommand (byte instruction) {
        super (null, null, instruction, null);
    }

    public HCICommand (String name, byte instruction) {
        super (null, name, instruction, null);
    }

    public HCICommand(Timing timing, String name, int instruction) {
        super(timing, name, instruction, null);
    }

    public HCICommand(Timing timing, String name, int instruction, byte... data) {
        super(timing, name, instruction, data);
    }

    public HCICommand(int instruction, byte... data) {
        super(null, null, instruction, data);
    }

    public HCICommand(String name, int instruction, byte... data) {
        super(null, name, instruction, data);
    }

    /**
     * data must not be null, since toByteArray is called on it directly.
     */
    public HCICommand(int instruction, ByteSequence data) {
        super(null, null, instruction, data.toByteArray());
    }

    public HCICommand(String name, int instruction, ByteSequence data) {
        super(null, name, instruction, data.toByteArray());
    }

    public HCICommand(int instruction, String data) {
        super(null, null, instruction, StringUtil.parseByteArray(data));
    }

    public HCICommand(String name, int instruction, String data) {
        super(null, name, instruction, StringUtil.parseByteArray(data));
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.trex.smartcard.etsi.HCIMessage#type()
     */
    @Override
    final String type() {
        return "command";
    }

}
