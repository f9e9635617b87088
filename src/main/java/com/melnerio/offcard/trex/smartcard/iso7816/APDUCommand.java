package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * This class represents an ISO 7816 APDU command. It parses an APDU byte array into
 * its components and stores them as data members. Maximum sizes of command and response
 * APDU data fields can vary and depend on smart card implementations. You can specify
 * the limits by subclassing and overriding respective methods in this class.
 *
 */
public class APDUCommand extends DataUnit {
    /**
     * Serves both as the mask for reading a byte unsigned and as the upper bound for byte values
     * in the setters.
     */
    static final int BYTE_MAX_VALUE_UNSIGNED = 0xff;
    static final int SHORT_MAX_VALUE_UNSIGNED = 0xffff;

    /**
     * Shared by every instance with an empty data field. Being zero-length, it cannot carry writes
     * from one instance to another.
     */
    static final byte[] EMPTY_ARRAY = new byte[0];

    /**
     * Class byte
     */
    protected byte cla;
    /**
     * Instruction byte
     */
    protected byte ins;
    /**
     * Parameter byte 1
     */
    protected byte p1;
    /**
     * Parameter byte 2
     */
    protected byte p2;
    /**
     * Data field
     */
    protected byte[] data;
    /**
     * Length byte (in short form)
     */
    protected int le;

    /**
     * Leaves an all-zero header, empty data and le 0, which is case 1.
     */
    protected APDUCommand() {
        p2 = 0;
        p1 = 0;
        ins = 0;
        cla = 0;
        data = EMPTY_ARRAY;
        le = 0;
    }

    /**
     * Parses a byte array into its command APDU components.
     *
     * @param apdu byte array to parse
     * @throws IllegalArgumentException if the APDU is either too short (&lt;4) or the LC value does not match the length of the data field
     */
    public APDUCommand(byte[] apdu) {
        this(null, apdu);
    }

    /**
     * Parses a byte array into its command APDU components.
     *
     * @param name name of the APDU (or <code>null</code>)
     * @param apdu byte array to parse
     * @throws IllegalArgumentException if the APDU is either too short (&lt;4) or the LC value does not match the length of the data field
     */
    public APDUCommand(String name, byte[] apdu) {
        super(name);
        if (apdu.length < 4)
            throw new IllegalArgumentException("APDU " + StringUtil.toHexString(apdu, 2) + " is too short (incomplete APDU header)");
        cla = apdu[0];
        ins = apdu[1];
        p1 = apdu[2];
        p2 = apdu[3];
        if (apdu.length == 4) {
            // 1. header only, no data and no Le
            data = EMPTY_ARRAY;
            le = 0;
        } else {
            // Masked to 0..255 so that Lc values of 0x80 and above compare correctly with the
            // array length; 0xFF reads as 255, not -1.
            int p3 = apdu[4] & BYTE_MAX_VALUE_UNSIGNED;
            // After the header, P3 is Le when it is the last byte. Otherwise it is Lc and must be
            // nonzero and match what follows, either exactly (no Le) or with one extra trailing Le
            // byte. A 00 followed by more bytes is rejected, as is any other length.
            if (apdu.length == 5) {
                // 2. header, no data, and Le is P3
                data = EMPTY_ARRAY;
                // A lone P3 of 0x00 is the short-form code for the largest Le. It is stored as
                // getMaxLE() (256 by default), not as 0, because 0 here means no Le at all.
                le = (p3 == 0) ? getMaxLE() : p3;
            } else if (p3 == 0)
                throw new IllegalArgumentException("APDU " + StringUtil.toHexString(apdu, 2) + " has incorrect LC=0");
            else if (p3 == apdu.length - 5) {
                // 3. header, data, and Le=0 implicitly
                data = Arrays.copyOfRange(apdu, 5, apdu.length);
                // Example: 00 A4 04 00 02 3F 00 is 7 bytes with Lc 2 = 7 - 5, so both trailing
                // bytes are data and there is no Le.
                le = 0;
            } else if (p3 == apdu.length - 6) {
                // 4. header, data, and Le at the end of the APDU
                data = Arrays.copyOfRange(apdu, 5, apdu.length - 1);
                // The trailing Le byte follows the same rule. 0x00 becomes getMaxLE() and any
                // other value is read unsigned, so 0x80 gives 128.
                le = (apdu[apdu.length - 1] == 0) ? getMaxLE() : apdu[apdu.length - 1] & BYTE_MAX_VALUE_UNSIGNED;
            } else {
                // Reached when Lc equals neither the remaining length nor the remaining length
                // minus one, e.g. Lc 3 with only 2 bytes after it.
                throw new IllegalArgumentException("APDU " + StringUtil.toHexString(apdu, 2) + " has incorrect LC (LC=" + p3 + " does not match length of APDU data field)");
            }
        }
    }

    /**
     * Parses a byte sequence into its command APDU components.
     *
     * @param apdu byte sequence to parse
     * @throws IllegalArgumentException if the APDU is either too short (&lt;4) or the LC value does not match the length of the data field
     */
    public APDUCommand(ByteSequence apdu) {
        this(null, apdu.toByteArray());
    }

    /**
     * Parses a byte sequence into its command APDU components.
     *
     * @param name name of the APDU (or <code>null</code>)
     * @param apdu byte sequence to parse
     * @throws IllegalArgumentException if the APDU is either too short (&lt;4) or the LC value does not match the length of the data field
     */
    public APDUCommand(String name, ByteSequence apdu) {
        this(name, apdu.toByteArray());
    }

    /**
     * Creates an APDU without data field (and without Le byte).
     */
    public APDUCommand(int CLA, int INS, int P1, int P2) {
        this(null, CLA, INS, P1, P2, 0, (byte[]) null);
    }

    /**
     * Creates an APDU without data field (and without Le byte).
     */
    public APDUCommand(String name, int CLA, int INS, int P1, int P2) {
        this(name, CLA, INS, P1, P2, 0, (byte[]) null);
    }

    /**
     * Creates an APDU without data field.
     */
    public APDUCommand(int CLA, int INS, int P1, int P2, int LE) {
        this(null, CLA, INS, P1, P2, LE, (byte[]) null);
    }

    /**
     * Creates an APDU without data field.
     */
    public APDUCommand(String name, int CLA, int INS, int P1, int P2, int LE) {
        this(name, CLA, INS, P1, P2, LE, (byte[]) null);
    }

    /**
     * Creates a command APDU without Le byte.
     */
    public APDUCommand(int CLA, int INS, int P1, int P2, byte[] dataField) {
        this(null, CLA, INS, P1, P2, 0, dataField);
    }

    /**
     * Creates a command APDU without Le byte.
     */
    public APDUCommand(String name, int CLA, int INS, int P1, int P2, byte[] dataField) {
        this(name, CLA, INS, P1, P2, 0, dataField);
    }

    /**
     * Creates a full command APDU.
     */
    public APDUCommand(int CLA, int INS, int P1, int P2, int LE, byte[] dataField) {
        this(null, CLA, INS, P1, P2, LE, dataField);
    }

    /**
     * Creates a full command APDU.
     */
    public APDUCommand(String name, int CLA, int INS, int P1, int P2, int LE, byte[] dataField) {
        super(name);
        if (dataField != null && dataField.length > getMaxDataFieldLength())
            throw new IllegalArgumentException("APDU data field too long");
        setCLA(CLA);
        setINS(INS);
        setP1(P1);
        setP2(P2);
        // Copied so later changes to the caller's array do not reach this APDU. Both null and
        // empty map to EMPTY_ARRAY.
        data = (dataField == null || dataField.length == 0) ? EMPTY_ARRAY : Arrays.copyOf(dataField, dataField.length);
        setLE(LE);
    }

    /**
     * Parses a hexadecimal string into its command APDU components (ignoring whitespace).
     *
     * @param apdu APDU hexadecimal string to parse
     * @throws IllegalArgumentException if hex string contains invalid characters or represents an APDU that is either too short (&lt;4) or the LC value does not match the length of the data field
     */
    public APDUCommand(String apdu) {
        this(null, StringUtil.parseByteArray(apdu));
    }

    /**
     * Parses a hexadecimal string into its command APDU components (ignoring whitespace).
     *
     * @param name name of the APDU (or <code>null</code>)
     * @param apdu APDU hexadecimal string to parse
     * @throws IllegalArgumentException if hex string contains invalid characters or represents an APDU that is either too short (&lt;4) or the LC value does not match the length of the data field
     */
    public APDUCommand(String name, String apdu) {
        this(name, StringUtil.parseByteArray(apdu));
    }

    /**
     * Creates a command APDU without Le byte.
     */
    public APDUCommand(int CLA, int INS, int P1, int P2, ByteSequence dataField) {
        this(null, CLA, INS, P1, P2, 0, dataField != null ? dataField.toByteArray() : null);
    }

    /**
     * Creates a command APDU without Le byte.
     */
    public APDUCommand(String name, int CLA, int INS, int P1, int P2, ByteSequence dataField) {
        this(name, CLA, INS, P1, P2, 0, dataField != null ? dataField.toByteArray() : null);
    }

    /**
     * Creates a command APDU without Le byte (ignoring whitespace in the data field string).
     *
     * @throws IllegalArgumentException if data field string contains invalid characters
     */
    public APDUCommand(int CLA, int INS, int P1, int P2, String dataField) {
        this(null, CLA, INS, P1, P2, 0, dataField != null ? StringUtil.parseByteArray(dataField) : null);
    }

    /**
     * Creates a command APDU without Le byte (ignoring whitespace in the data field string).
     *
     * @throws IllegalArgumentException if data field string contains invalid characters
     */
    public APDUCommand(String name, int CLA, int INS, int P1, int P2, String dataField) {
        this(name, CLA, INS, P1, P2, 0, dataField != null ? StringUtil.parseByteArray(dataField) : null);
    }

    /**
     * Creates a full command APDU.
     */
    public APDUCommand(int CLA, int INS, int P1, int P2, int LE, ByteSequence dataField) {
        this(null, CLA, INS, P1, P2, LE, dataField != null ? dataField.toByteArray() : null);
    }

    /**
     * Creates a full command APDU.
     */
    public APDUCommand(String name, int CLA, int INS, int P1, int P2, int LE, ByteSequence dataField) {
        this(name, CLA, INS, P1, P2, LE, dataField != null ? dataField.toByteArray() : null);
    }

    /**
     * Creates a full command APDU (ignoring whitespace in the data field string).
     *
     * @throws IllegalArgumentException if data field string contains invalid characters
     */
    public APDUCommand(int CLA, int INS, int P1, int P2, int LE, String dataField) {
        this(null, CLA, INS, P1, P2, LE, dataField != null ? StringUtil.parseByteArray(dataField) : null);
    }

    /**
     * Creates a full command APDU (ignoring whitespace in the data field string).
     *
     * @throws IllegalArgumentException if data field string contains invalid characters
     */
    public APDUCommand(String name, int CLA, int INS, int P1, int P2, int LE, String dataField) {
        this(name, CLA, INS, P1, P2, LE, dataField != null ? StringUtil.parseByteArray(dataField) : null);
    }

    /**
     * Returns the maximum length of this APDU's data field. This method must be implemented in subclasses for other
     * smart card types that have different maximum data field lengths than 255 bytes (such as extended APDUs, which
     * can accept up to 65535 data bytes).
     *
     * @return the maximum length of this APDU's data field (defaults to 255)
     */
    public int getMaxDataFieldLength() {
        // 255 is the largest count a one-byte Lc can state.
        return BYTE_MAX_VALUE_UNSIGNED;
    }

    /**
     * Returns the maximum value allowed for LE. This method must be implemented in subclasses for other smart card
     * types that have different maximum values for LE than 256 (such as extended APDUs, which can accept up to 65536
     * data bytes).
     *
     * @return the maximum value allowed for LE (defaults to 256)
     */
    public int getMaxLE() {
        // 256 because a short Le byte of 0x00 stands for 256. Parsing, setLE and the Le decoding
        // all follow an overriding value.
        return BYTE_MAX_VALUE_UNSIGNED + 1;
    }

    /**
     * Returns the APDU command class byte CLA.
     *
     * @return APDU command class byte CLA
     */
    public byte getCLA() {
        return cla;
    }

    /**
     * Determines the logical channel number (in the range 0..19) from the class byte CLA.
     *
     * @return logical channel number (in the range 0..19)
     */
    public int getLogicalChannel() {
        // Bit 0x40 selects the further coding, where the low four bits hold the channel minus 4,
        // so CLA 0x41 is channel 5. Otherwise only the low two bits count, so CLA 0x03 is channel
        // 3.
        if ((cla & 0x40) == 0x40) {
            // channel number range 4...19
            return (cla & 0xf) + 4;
        } else {
            // channel number range 0...3
            return cla & 0x3;
        }
    }

    /**
     * Determines whether secure messaging is used by the APDU command class byte CLA.
     *
     * @return <code>true</code> if the secure messaging bit in the class byte CLA is set; <code>false</code> otherwise
     */
    public boolean hasSecureMessaging() {
        // The SM indicator sits at bit 0x20 when bit 0x40 is set, and at bit 0x04 otherwise.
        if ((cla & 0x40) == 0x40)
            // channel number range 4...19
            return (cla & 0x20) != 0;
        else
            // channel number range 0...3
            return (cla & 0x4) != 0;
    }

    /**
     * Determines whether the APDU command is an interindustry command as opposed to a proprietary command.
     *
     * @return <code>true</code> if the bit 8 in the class byte CLA is unset; <code>false</code> otherwise
     */
    public boolean isInterindustry() {
        return (cla & 0x80) == 0;
    }

    /**
     * Returns a new CLA byte value with the same secure messaging status as this command based on the specified
     * logical channel. Secure messaging status and indication of the last command in a chain in this APDU's
     * own CLA byte are preserved.
     *
     * @return new CLA byte with same SM status
     */
    public byte getCLAWithLc(int lc) {
        // The argument lc is a logical channel number, not a data field length.
        return getCLAWithLcAndSM(lc, hasSecureMessaging());
    }

    /**
     * Returns a new CLA byte with specified secure messaging status based on the logical channel indicated by this
     * command. Secure messaging status and indication of the last command in a chain in this APDU's own CLA byte are
     * preserved.
     *
     * @return new CLA byte with specified SM status
     */
    public byte getCLAWithSM(boolean sm) {
        return getCLAWithLcAndSM(getLogicalChannel(), sm);
    }

    /**
     * Returns a new CLA byte with specified secure messaging status and logical channel. Secure messaging status and
     * indication of the last command in a chain in this APDU's own CLA byte are preserved.
     *
     * @return new CLA byte with specified SM status and logical channel
     */
    public byte getCLAWithLcAndSM(int lc, boolean sm) {
        // Channels 0..3 use the first coding. Channels 4..19 use the further coding, where bit
        // 0x40 is set, bit 0x20 is SM and the low nibble is the channel minus 4. Its mask 0xD0
        // keeps bits 0x80, 0x40 and 0x10. Example: CLA 0x10 with lc 5 and SM gives 0x10 | 0x40 |
        // 0x20 | 1 = 0x71.
        if (lc < 4) {
            // channel number range 0...3
            int mask = ((cla & 0x40) == 0x40 ? 0x90 : 0xf8);
            // The mask keeps the current CLA's bits outside the channel and SM bits. For a
            // further-coded CLA, 0x90 also drops its coding flag 0x40, SM bit 0x20 and all four
            // channel bits. Example:
            // CLA 0x70 with lc 2 and no SM gives 0x10 | 2 = 0x12.
            return (byte) ((cla & mask) | (sm ? 0x4 : 0x0) | lc);
        } else if (lc < 4 + 16) {
            // channel number range 4...19
            return (byte) ((cla & 0xd0) | 0x40 | (sm ? 0x20 : 0x0) | (lc - 4));
        } else {
            // Channel numbers of 20 and above fit neither coding.
            throw new IllegalStateException("cannot handle logical channel number " + lc);
        }
    }

    /**
     * Sets the APDU command class byte CLA.
     *
     * @return this APDU
     * @throws IllegalArgumentException if the value has more than 8 significant bits
     */
    public APDUCommand setCLA(int CLA) {
        // Accepts both signed and unsigned notation for a byte, so 0xA0 and -96 store the same
        // value. Anything outside -128..255 is rejected rather than truncated.
        if (CLA >= (-0x80) && CLA <= BYTE_MAX_VALUE_UNSIGNED) {
            cla = (byte) CLA;
            return this;
        }
        throw new IllegalArgumentException("value " + CLA + "/0x" + Integer.toHexString(CLA).toUpperCase() + " too large for CLA byte (has more than 8 significant bits)");
    }

    /**
     * Returns the APDU command instruction byte INS.
     *
     * @return APDU instruction byte INS
     */
    public byte getINS() {
        return ins;
    }

    /**
     * Sets the APDU instruction byte INS.
     *
     * @return this APDU
     */
    public APDUCommand setINS(int INS) {
        // Same range rule as setCLA.
        if (INS >= (-0x80) && INS <= BYTE_MAX_VALUE_UNSIGNED) {
            ins = (byte) INS;
            return this;
        }
        throw new IllegalArgumentException("value " + INS + "/0x" + Integer.toHexString(INS).toUpperCase() + " too large for INS byte (has more than 8 significant bits)");
    }

    /**
     * Returns the APDU command parameter byte P1.
     *
     * @return APDU parameter byte P1
     */
    public byte getP1() {
        return p1;
    }

    /**
     * Sets the APDU command parameter byte P1.
     *
     * @return this APDU
     */
    public APDUCommand setP1(int P1) {
        if (P1 >= (-0x80) && P1 <= BYTE_MAX_VALUE_UNSIGNED) {
            p1 = (byte) P1;
            return this;
        }
        throw new IllegalArgumentException("value " + P1 + "/0x" + Integer.toHexString(P1).toUpperCase() + " too large for P1 byte (has more than 8 significant bits)");
    }

    /**
     * Returns the APDU command parameter byte P2.
     *
     * @return APDU parameter byte P2
     */
    public byte getP2() {
        return p2;
    }

    /**
     * Sets the APDU command parameter byte P2.
     *
     * @return this APDU
     */
    public APDUCommand setP2(int P2) {
        if (P2 >= (-0x80) && P2 <= BYTE_MAX_VALUE_UNSIGNED) {
            p2 = (byte) P2;
            return this;
        }
        throw new IllegalArgumentException("value " + P2 + "/0x" + Integer.toHexString(P2).toUpperCase() + " too large for P2 byte (has more than 8 significant bits)");
    }

    /**
     * Returns the APDU expected response data length LE.
     *
     * @return APDU expected response length LE
     */
    public int getLE() {
        return le;
    }

    /**
     * Sets the APDU expected response data length LE. Unlike the LC (data field length) byte the LE (expected response
     * data field length) byte can be omitted, which is slightly different from the LC byte.
     *
     * @return this APDU
     */
    public APDUCommand setLE(int LE) {
        // 0 means no Le byte, and getCase and the encoders rely on this to choose case 1 or 3. To
        // request the largest response, pass getMaxLE(), which toByteArray writes as 0x00.
        if (LE >= 0 && LE <= getMaxLE()) {
            le = LE;
            return this;
        }
        throw new IllegalArgumentException("value " + LE + "/0x" + Integer.toHexString(LE).toUpperCase()
                + " of LE is outside valid range [0.." + getMaxLE() + "]");
    }

    /**
     * Returns the entire APDU data field as a byte array. The length of the returned byte array corresponds to the
     * APDU's LC value. Changing the bytes of the returned array does not change the actual APDU data. Hence, a better
     * way to access the APDU data field is through the data field getters and setters.
     *
     * @return data field copy
     * @see #getDataByte(int)
     * @see #getDataShort(int)
     * @see #getData(int, int)
     * @see #setData(int, byte[])
     */
    public byte[] getDataField() {
        // A zero-length array has no elements a caller could change, so the shared empty array is
        // returned instead of a copy.
        return (data.length == 0) ? data : Arrays.copyOf(data, data.length);
    }

    /**
     * Sets the entire APDU data field.
     *
     * @param dataField new data field content
     * @return this APDU
     * @throws IllegalArgumentException if <code>dataField</code> does not fit into the APDU data field
     */
    public APDUCommand setDataField(byte... dataField) {
        if (dataField != null && dataField.length > getMaxDataFieldLength())
            throw new IllegalArgumentException("APDU data field too long");
        // Copied so later changes to the caller's array do not reach this APDU. Both null and
        // empty map to EMPTY_ARRAY.
        data = (dataField == null || dataField.length == 0) ? EMPTY_ARRAY : Arrays.copyOf(dataField, dataField.length);
        return this;
    }

    /**
     * Sets the entire APDU data field.
     *
     * @param dataField new data field content
     * @return this APDU
     * @throws IllegalArgumentException if <code>dataField</code> does not fit into the APDU data field
     */
    public APDUCommand setDataField(ByteSequence dataField) {
        return setDataField(dataField != null ? dataField.toByteArray() : null);
    }

    /**
     * Sets the entire APDU data field.
     *
     * @param dataField new data field content (ignoring whitespace)
     * @return this APDU
     * @throws IllegalArgumentException if <code>dataField</code> does not fit into the APDU data field or contains invalid hexadecimal characters
     */
    public APDUCommand setDataField(String dataField) {
        return setDataField(dataField != null ? StringUtil.parseByteArray(dataField) : null);
    }

    /**
     * Returns the ISO 7816 'case' of this command APDU:<ul><li>1 ... header only, no data and no Le byte (4 total length)</li>
     * <li>2 ... header and Le byte, no data (5 total length)</li>
     * <li>3 ... header and data field, no Le byte</li>
     * <li>4 ... header, data, and Le byte</li></ul>
     *
     * @return case number of this APDU (1..4)
     */
    public int getCase() {
        // Bit 0 marks a Le value and bit 1 a data field, and adding 1 maps 0..3 onto cases 1..4.
        // Example: data present with le 256 gives 0x3 + 1 = 4, while no data with le 0 gives 1. A
        // le of 0 therefore always means no Le byte.
        int result = 0;
        if (le > 0)
            result |= 0x1;    // Le
        if (data.length > 0)
            result |= 0x2;    // data
        result++;
        return result;
    }

    /**
     * Appends a byte to the APDU data field and increments from a zero-length data field for constructing APDUs.
     *
     * @param value byte (LSB) to append
     * @return this APDU
     * @throws IndexOutOfBoundsException if the APDU already has the maximum data length
     */
    public APDUCommand appendData(int value) {
        final int newlen = data.length + 1;
        // Length and value range are both checked before data is replaced, so a rejected value
        // leaves the field as it was.
        if (newlen > getMaxDataFieldLength())
            throw new IndexOutOfBoundsException("APDU data field overflow");
        if (value >= (-0x80) && value <= BYTE_MAX_VALUE_UNSIGNED) {
            data = Arrays.copyOf(data, newlen);    // increment data field
            data[data.length - 1] = (byte) value;
            return this;
        }
        throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString(value).toUpperCase() + " too large for APDU data field byte (has more than 8 significant bits)");
    }

    /**
     * Appends byte(s) to the APDU data field and increments from a zero-length data field for constructing APDUs.
     *
     * @param values byte(s) to append
     * @return this APDU
     * @throws IndexOutOfBoundsException if the APDU data field can't hold all of the specified values
     */
    public APDUCommand appendData(byte... values) {
        if (values != null && values.length > 0) {
            final int oldlen = data.length;
            final int vallen = values.length;
            final int newlen = oldlen + vallen;
            if (newlen > getMaxDataFieldLength())
                throw new IndexOutOfBoundsException("APDU data field overflow");
            data = Arrays.copyOf(data, newlen);            // increment data field
            System.arraycopy(values, 0, data, oldlen, vallen);
        }
        return this;
    }

    /**
     * Appends byte(s) to the APDU data field and increments from a zero-length data field for constructing APDUs.
     *
     * @param values byte(s) to append
     * @return this APDU
     * @throws IndexOutOfBoundsException if the APDU data field can't hold all of the specified values
     */
    public APDUCommand appendData(ByteSequence values) {
        return (values != null) ? appendData(values.toByteArray()) : this;
    }

    /**
     * Appends byte(s) to the APDU data field and increments from a zero-length data field for constructing APDUs.
     *
     * @param values byte(s) to append
     * @return this APDU
     * @throws IndexOutOfBoundsException if the APDU data field can't hold all of the specified values
     */
    public APDUCommand appendData(String values) {
        return appendData(StringUtil.parseByteArray(values));
    }

    /**
     * Appends a short to the APDU data field and increments from a zero-length data field for constructing APDUs.
     *
     * @param value short (LSW) to append
     * @return this APDU
     * @throws IndexOutOfBoundsException if the APDU data field can't hold two additional bytes
     */
    public APDUCommand appendDataShort(int value) {
        final int newlen = data.length + 2;
        if (newlen > getMaxDataFieldLength())
            throw new IndexOutOfBoundsException("APDU data field overflow");
        // The range -0x8000..0xFFFF allows signed and unsigned notation. The value is stored
        // big-endian, so 0x1234 appends 12 34.
        if (value >= (-0x8000) && value <= SHORT_MAX_VALUE_UNSIGNED) {
            data = Arrays.copyOf(data, newlen);            // increment data field
            data[data.length - 2] = (byte) (value >> 8);
            data[data.length - 1] = (byte) value;
            return this;
        }
        throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString(value).toUpperCase() + " too large for APDU data field short (has more than 16 significant bits)");
    }

    /**
     * Appends an int to the APDU data field and increments from a zero-length data field for constructing APDUs.
     *
     * @param value int (LI) to append
     * @return this APDU
     * @throws IndexOutOfBoundsException if the APDU data field can't hold four additional bytes
     */
    public APDUCommand appendDataInt(int value) {
        final int newlen = data.length + 4;
        if (newlen > getMaxDataFieldLength())
            throw new IndexOutOfBoundsException("APDU data field overflow");
        data = Arrays.copyOf(data, newlen);            // increment data field
        // Big-endian. Every int fits in four bytes, so no range check is needed. Example:
        // 0x01020304 appends 01 02 03 04.
        data[data.length - 4] = (byte) (value >> 24);
        data[data.length - 3] = (byte) (value >> 16);
        data[data.length - 2] = (byte) (value >> 8);
        data[data.length - 1] = (byte) value;
        return this;
    }

    /**
     * Appends a long to the APDU data field and increments from a zero-length data field for constructing APDUs.
     *
     * @param value long (LL) to append
     * @return this APDU
     * @throws IndexOutOfBoundsException if the APDU data field can't hold eight additional bytes
     */
    public APDUCommand appendDataLong(long value) {
        final int newlen = data.length + 8;
        if (newlen > getMaxDataFieldLength())
            throw new IndexOutOfBoundsException("APDU data field overflow");
        // The full 8 bytes are checked before the first append, so an overflow leaves the data
        // field unchanged instead of holding only the high half. The high 32 bits are appended
        // first.
        return appendDataInt((int) (value >> 32)).appendDataInt((int) value);
    }

    /**
     * Gets a copy of a sub-array of the APDU data field.
     *
     * @param offset start position of copy
     * @param length length of copy
     * @return data field copy
     * @throws IndexOutOfBoundsException if the requested sub-array exceeds the current length of this APDU's data field (LC)
     */
    public byte[] getData(int offset, int length) {
        final int end = offset + length;
        if (end > data.length)
            throw new IndexOutOfBoundsException("requested length exceeds APDU data field");
        return Arrays.copyOfRange(data, offset, end);
    }

    /**
     * Gets the signed byte value at the specified APDU data field position (0..LC-1). Remember that bytes in Java are
     * signed from -128..127.
     *
     * @param offset byte offset
     * @return data byte value
     * @throws IndexOutOfBoundsException if <code>offset</code> is out of range 0..LC-1
     */
    public byte getDataByte(int offset) {
        return data[offset];
    }

    /**
     * Gets the unsigned byte value at the specified position.
     *
     * @param offset byte offset
     * @return unsigned data byte value
     * @throws IndexOutOfBoundsException if <code>offset</code> is out of range 0..LC-1
     */
    public int getDataByteUnsigned(int offset) {
        return getDataByte(offset) & BYTE_MAX_VALUE_UNSIGNED;
    }

    /**
     * Gets the short value at the specified byte offset.
     *
     * @param offset first byte offset (MSB of a sequence of 2 bytes)
     * @return data short value
     * @throws IndexOutOfBoundsException if LC is less than 2 or <code>offset</code> is out of range (offset+1 must not exceed LC-1)
     */
    public short getDataShort(int offset) {
        if (offset < 0 || offset >= data.length - 1)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        // The signed high byte, shifted left, keeps the sign, and the low byte is masked so it
        // cannot set upper bits; FF FE reads as -2. The offset must leave room for the second
        // byte, so it can be at most LC - 2.
        return (short) ((data[offset] << 8) | (data[offset + 1] & BYTE_MAX_VALUE_UNSIGNED));
    }

    /**
     * Gets the unsigned short value at the specified position.
     *
     * @param offset first byte offset (MSB of a sequence of 2 bytes)
     * @return unsigned data short value
     * @throws IndexOutOfBoundsException if LC is less than 2 or <code>offset</code> is out of range (offset+1 must not exceed LC-1)
     */
    public int getDataShortUnsigned(int offset) {
        // Masking the sign-extended short gives 0..65535, so FF FE reads as 65534.
        return getDataShort(offset) & SHORT_MAX_VALUE_UNSIGNED;
    }

    /**
     * Gets the int value at the specified byte offset.
     *
     * @param offset first byte offset (MSB of a sequence of 4 bytes)
     * @return data int value
     * @throws IndexOutOfBoundsException if LC is less than 4 or <code>offset</code> is out of range (offset+3 must not exceed LC-1)
     */
    public int getDataInt(int offset) {
        // The high half is signed and the low half unsigned, so the low half cannot spread sign
        // bits into the top 16. Example: 00 01 80 00 gives 0x00018000, not 0xFFFF8000.
        return (getDataShort(offset) << 16) | getDataShortUnsigned(offset + 2);
    }

    /**
     * Gets the unsigned int value at the specified position.
     *
     * @param offset first byte offset (MSB of a sequence of 4 bytes)
     * @return unsigned data int value
     * @throws IndexOutOfBoundsException if LC is less than 4 or <code>offset</code> is out of range (offset+3 must not exceed LC-1)
     */
    public long getDataIntUnsigned(int offset) {
        // Masked into a long so values with the top bit set stay positive; FF FF FF FF gives
        // 4294967295.
        return getDataInt(offset) & 0xffffffffL;
    }

    /**
     * Gets the long value at the specified byte offset.
     *
     * @param offset first byte offset (MSB of a sequence of 8 bytes)
     * @return data long value
     * @throws IndexOutOfBoundsException if LC is less than 8 or <code>offset</code> is out of range (offset+7 must not exceed LC-1)
     */
    public long getDataLong(int offset) {
        // Uses the same split as getDataInt: the signed high int is shifted into the upper 32
        // bits, with the unsigned low int below it.
        return ((long) getDataInt(offset) << 32) | getDataIntUnsigned(offset + 4);
    }

    /**
     * Sets the byte value at the specified position in the data field.
     *
     * @param offset byte offset
     * @param value  new byte value
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> is out of range (0..LC-1)
     */
    public APDUCommand setData(int offset, int value) {
        if (offset < 0 || offset >= data.length)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        if (value >= (-0x80) && value <= BYTE_MAX_VALUE_UNSIGNED) {
            data[offset] = (byte) value;
            return this;
        }
        throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString(value).toUpperCase() + " too large for APDU data field byte (has more than 8 significant bits)");
    }

    /**
     * Sets byte(s) at the specified position in the APDU data field.
     *
     * @param offset byte offset
     * @param values values to set
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>values</code> does not fit into the data field at position <code>offset</code>
     */
    public APDUCommand setData(int offset, byte... values) {
        if (values != null && values.length > 0) {
            // The start must lie inside the current data, but the values may run past its end. The
            // field then grows, up to getMaxDataFieldLength(). Example: 3 bytes of data, offset 2
            // and 4 values give 6 bytes.
            if (offset < 0 || offset >= data.length)
                throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
            if (offset + values.length > getMaxDataFieldLength())
                throw new IndexOutOfBoundsException("APDU data field overflow");
            if (offset + values.length > data.length)
                data = Arrays.copyOf(data, offset + values.length);    // increment data field
            System.arraycopy(values, 0, data, offset, values.length);
        }
        return this;
    }

    /**
     * Sets byte(s) at the specified position in the APDU data field. The APDU data field automatically grows if
     * necessary.
     *
     * @param offset byte offset
     * @param values values to set
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>values</code> does not fit into the data field at position <code>offset</code>
     */
    public APDUCommand setData(int offset, ByteSequence values) {
        return (values != null) ? setData(offset, values.toByteArray()) : this;
    }

    /**
     * Sets byte(s) at the specified position in the APDU data field. The APDU data field automatically grows if
     * necessary.
     *
     * @param offset byte offset
     * @param values values to set (whitespace is ignored)
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>values</code> does not fit into the data field at position <code>offset</code>
     */
    public APDUCommand setData(int offset, String values) {
        return setData(offset, StringUtil.parseByteArray(values));
    }

    /**
     * Sets a short at the specified position in the APDU data field.
     *
     * @param offset MSB offset (of two bytes)
     * @param value  short value
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> exceeds the data field length
     */
    public APDUCommand setDataShort(int offset, int value) {
        if (offset < 0 || offset > data.length - 2)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        if (value >= (-0x8000) && value <= SHORT_MAX_VALUE_UNSIGNED) {
            data[offset++] = (byte) (value >> 8);
            data[offset] = (byte) value;
            return this;
        }
        throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString(value).toUpperCase() + " too large for APDU data field short (has more than 16 significant bits)");
    }

    /**
     * Sets an int at the specified position in the APDU data field.
     *
     * @param offset MSB offset (of four bytes)
     * @param value  int value
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> exceeds the data field length
     */
    public APDUCommand setDataInt(int offset, int value) {
        if (offset < 0 || offset > data.length - 4)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        data[offset++] = (byte) (value >> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset] = (byte) value;
        return this;
    }

    /**
     * Sets a long at the specified position in the APDU data field.
     *
     * @param offset MSB offset (of eight bytes)
     * @param value  long value
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> exceeds the data field length
     */
    public APDUCommand setDataLong(int offset, long value) {
        if (offset < 0 || offset > data.length - 8)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        return setDataInt(offset, (int) (value >> 32)).setDataInt(offset + 4, (int) value);
    }

    /**
     * Gets the current data field length (LC value).
     *
     * @return LC value
     */
    public int getDataFieldLength() {
        return data.length;
    }

    /**
     * Sets the new data field length (LC value) and truncates the data field, if necessary. You can use this method to
     * truncate data (by setting a smaller length), or append zero-data (by setting a larger length than LC before).
     * You can also use this trick to append a single zero-byte for decryption of PKCS#1-padded data starting with 00.
     *
     * @param newLength new data field length (LC)
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>newLength</code> is less than 0 or greater than the maximum data field size
     * @see #getDataByte
     * @see #setData(int, int)
     * @see #removeData(int)
     * @see #appendData(byte...)
     */
    public APDUCommand setDataFieldLength(int newLength) {
        if (newLength < 0 || newLength > getMaxDataFieldLength())
            throw new IndexOutOfBoundsException("new data field length (" + newLength + ") out of range");
        // Arrays.copyOf truncates or pads with zero bytes, so lengthening 3 bytes to 5 appends 00
        // 00.
        data = Arrays.copyOf(data, newLength);
        return this;
    }

    /**
     * Removes and returns a byte at the specified position in the APDU data field.
     *
     * @param offset byte offset
     * @return removed element
     * @throws IndexOutOfBoundsException if <code>offset</code> is out of range (0..LC-1)
     */
    public byte removeData(int offset) {
        if (offset < 0 || offset >= data.length)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        byte result = data[offset];
        // Shifts first, while the array still has its old length, then drops the now duplicated
        // last byte.
        System.arraycopy(data, offset + 1, data, offset, data.length - offset - 1);    // shift left, one byte
        data = Arrays.copyOf(data, data.length - 1);    // truncate data field
        return result;
    }

    /**
     * Removes and returns a sub-array in the APDU data field.
     *
     * @param offset start offset
     * @param length length of sub-array
     * @return removed elements
     * @throws IndexOutOfBoundsException if the requested sub-array exceeds the current length of the data field
     */
    public byte[] removeData(int offset, int length) {
        final int end = offset + length;
        if (end > data.length)
            throw new IndexOutOfBoundsException("requested length exceeds APDU data field");
        byte[] result = Arrays.copyOfRange(data, offset, end);
        // Same order as the single-byte case: the tail moves over the removed range, then the last
        // length bytes are cut off.
        System.arraycopy(data, end, data, offset, data.length - end);    // shift left
        data = Arrays.copyOf(data, data.length - length);    // truncate data field
        return result;
    }

    /**
     * Inserts a byte (LSB) at the specified position in the APDU data field.
     *
     * @param offset insert offset
     * @param value  new byte value (LSB)
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> is out of range (0..LC)
     */
    public APDUCommand insertData(int offset, int value) {
        // An offset equal to LC is allowed and appends at the end.
        if (offset < 0 || offset > data.length)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        int newlen = data.length + 1;
        if (newlen > getMaxDataFieldLength())
            throw new IndexOutOfBoundsException("APDU data field overflow");
        if (value >= (-0x80) && value <= BYTE_MAX_VALUE_UNSIGNED) {
            data = Arrays.copyOf(data, newlen);    // increment data field
            // Grown first so the right shift has room. System.arraycopy copies overlapping ranges
            // as if through a temporary buffer, so no byte is overwritten before it has moved.
            System.arraycopy(data, offset, data, offset + 1, data.length - offset - 1);    // shift right, one byte
            data[offset] = (byte) value;
            return this;
        }
        throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString(value).toUpperCase() + " too large for APDU data field byte (has more than 8 significant bits)");
    }

    /**
     * Inserts byte(s) at the specified position in the APDU data field.
     *
     * @param offset insert offset
     * @param values values to insert
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> is out of range (0..LC) or the APDU data field can't hold all of the specified values
     */
    public APDUCommand insertData(int offset, byte... values) {
        if (values != null && values.length > 0) {
            if (offset < 0 || offset > data.length)
                throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
            final int oldlen = data.length;
            final int vallen = values.length;
            final int newlen = oldlen + vallen;
            if (newlen > getMaxDataFieldLength())
                throw new IndexOutOfBoundsException("APDU data field overflow");
            data = Arrays.copyOf(data, newlen);    // increment data field
            // Same grow-then-shift order. The gap opened at offset is then filled with the values.
            System.arraycopy(data, offset, data, offset + vallen, data.length - offset - vallen);    // shift right
            System.arraycopy(values, 0, data, offset, vallen);
        }
        return this;
    }

    /**
     * Inserts byte(s) at the specified position in the APDU data field.
     *
     * @param offset insert offset
     * @param values values to insert
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> is out of range (0..LC) or the APDU data field can't hold all of the specified values
     */
    public APDUCommand insertData(int offset, ByteSequence values) {
        return (values != null) ? insertData(offset, values.toByteArray()) : this;
    }

    /**
     * Inserts byte(s) at the specified position in the APDU data field.
     *
     * @param offset insert offset
     * @param values values to insert (whitespace is ignored)
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> is out of range (0..LC) or the APDU data field can't hold all of the specified values
     */
    public APDUCommand insertData(int offset, String values) {
        return insertData(offset, StringUtil.parseByteArray(values));
    }

    /**
     * Inserts a short at the specified position in the APDU data field.
     *
     * @param offset MSB offset (of two bytes)
     * @param value  short value
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> exceeds the data field length
     */
    public APDUCommand insertDataShort(int offset, int value) {
        if (offset < 0 || offset > data.length)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        int newlen = data.length + 2;
        if (newlen > getMaxDataFieldLength())
            throw new IndexOutOfBoundsException("APDU data field overflow");
        if (value >= (-0x8000) && value <= SHORT_MAX_VALUE_UNSIGNED) {
            data = Arrays.copyOf(data, newlen);    // increment data field
            System.arraycopy(data, offset, data, offset + 2, data.length - offset - 2);    // shift right, two bytes
            data[offset++] = (byte) (value >> 8);
            data[offset] = (byte) value;
            return this;
        }
        throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString(value).toUpperCase() + " too large for APDU data field short (has more than 16 significant bits)");
    }

    /**
     * Inserts an int at the specified position in the APDU data field.
     *
     * @param offset MSB offset (of four bytes)
     * @param value  int value
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> exceeds the data field length
     */
    public APDUCommand insertDataInt(int offset, int value) {
        if (offset < 0 || offset > data.length)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        int newlen = data.length + 4;
        if (newlen > getMaxDataFieldLength())
            throw new IndexOutOfBoundsException("APDU data field overflow");
        data = Arrays.copyOf(data, newlen);    // increment data field
        System.arraycopy(data, offset, data, offset + 4, data.length - offset - 4);    // shift right, four bytes
        data[offset++] = (byte) (value >> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset] = (byte) value;
        return this;
    }

    /**
     * Inserts a long at the specified position in the APDU data field.
     *
     * @param offset MSB offset (of eight bytes)
     * @param value  long value
     * @return this APDU
     * @throws IndexOutOfBoundsException if <code>offset</code> exceeds the data field length
     */
    public APDUCommand insertDataLong(int offset, long value) {
        if (offset < 0 || offset > data.length)
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        int newlen = data.length + 8;
        if (newlen > getMaxDataFieldLength())
            throw new IndexOutOfBoundsException("APDU data field overflow");
        // The full 8 bytes are checked before the first insert. The high int goes in at offset,
        // then the low int directly after it at offset + 4.
        return insertDataInt(offset, (int) (value >> 32)).insertDataInt(offset + 4, (int) value);
    }

    /**
     * Converts this APDU command structure into a byte array.
     *
     * @return byte array representation of this APDU
     */
    @Override
    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    public byte[] toByteArray() {
        // Sized by getLength, which uses the same case split, so every index written below is in
        // range.
        byte[] result = new byte[getLength()];
        result[0] = cla;
        result[1] = ins;
        result[2] = p1;
        result[3] = p2;
        // getCase only returns 1..4, so the default branch is not reached.
        switch (getCase()) {
            case 1:
                // 1. header only, no data and no Le
                break;
            case 2:
                // 2. header and Le byte, no data
                result[4] = (byte) le;
                break;
            // Falls through on purpose into case 3. The Le byte is written last, and case 3 then
            // writes Lc and the data in front of it. This is why the FindBugs fall-through warning
            // is suppressed.
            case 4:
                // 4. header, data, and Le byte
                result[result.length - 1] = (byte) le;
            case 3:
                // 3. header and data field, no Le byte
                result[4] = (byte) data.length;
                System.arraycopy(data, 0, result, 5, data.length);
                break;
            default:
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * The length in bytes of this APDU in its current form.
     *
     * @return byte array length
     */
    @Override
    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    public int getLength() {
        int result = 4;
        switch (getCase()) {
            case 1:
                // 1. header only, no data and no Le
                break;
            case 2:
                // 2. header and Le byte, no data
                result++;
                break;
            // Falls through on purpose: the Le byte is counted here, then case 3 adds Lc and the
            // data. Example: 3 data bytes with Le give 4 + 1 + 1 + 3 = 9.
            case 4:
                // 4. header, data, and Le byte
                result++;
            case 3:
                // 3. header and data field, no Le byte
                result += 1 + data.length;
                break;
            default:
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * Creates and returns a malleable copy of this APDU.
     */
    @Override
    public APDUCommand clone() throws CloneNotSupportedException {
        APDUCommand apdu = (APDUCommand) super.clone();
        // A fresh array keeps edits to the clone's data out of this APDU's data.
        apdu.data = Arrays.copyOf(data, data.length);
        return apdu;
    }

    /**
     * Converts this APDU to a user-readable string representation (multi-line).
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public String toLogString() {
        StringBuilder result = new StringBuilder("APDU: ");
        byte[] apdu = toByteArray();
        char ch;
        int case_ = getCase();
        // The first line shows the header and P3 (Lc or Le), at most 5 bytes. In case 1 it shows
        // only the 4 header bytes.
        int len = Math.min(5, apdu.length);
        if (name != null)
            result.append(name).append("\n      ");
        for (int i = 0; i < len; i++)
            result.append(StringUtil.toHexString(apdu[i], 2)).append(' ');
        // Pads with 17 - len groups of three spaces so the ASCII column lines up with the 16-byte
        // rows below.
        for (int i = 16; i >= len; i--)
            result.append("   ");
        // Only the 4 header bytes get an ASCII rendering on the first line; P3 is shown in hex
        // only.
        for (int i = 0; i < 4; i++)
            result.append(StringUtil.isAsciiPrintable(ch = (char) (apdu[i] & 0xff)) ? ch : '.');
        // Starts after the bytes already shown and, in case 4, leaves out the trailing Le, which
        // gets its own line at the end. Each pass prints up to 16 bytes, then drops them, so 20
        // data bytes give rows of 16 and 4.
        for (apdu = Arrays.copyOfRange(apdu, len, apdu.length - (case_ == 4 ? 1 : 0)); apdu.length > 0; apdu = Arrays.copyOfRange(apdu, len, apdu.length)) {
            result.append("\n      ");
            len = Math.min(16, apdu.length);
            for (int i = 0; i < len; i++)
                result.append(StringUtil.toHexString(apdu[i], 2)).append(' ');
            for (int i = 16; i >= len; i--)
                result.append("   ");
            for (int i = 0; i < len; i++)
                result.append(StringUtil.isAsciiPrintable(ch = (char) (apdu[i] & 0xff)) ? ch : '.');
        }
        // Le is printed from the stored value, not from the encoded byte.
        if (case_ == 4)
            result.append("\n      ").append(StringUtil.toHexString(le, 2));
        return result.toString();
    }
}
