package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * This class represents ISO 7816 extended length APDU commands with CLA, INS, P1 and P2 bytes plus LC/LE field and the data field itself.
 * 
 * Please be aware that constructors which allow building instances with random X/Y/Z combinations can throw exceptions instead of actually returning
 * a new object if these particular X/Y/Z combinations are not possible (due to / resulting in a wrong command case).
 * 
 */
public class ExtendedLengthAPDUCommand extends APDUCommand {
    /**
     * Parses a byte array and builds a new objects with name <code>null</code>.
     * 
     * @param apdu byte array that contains the APDU command bytes as described in class documentation
     * @see #ExtendedLengthAPDUCommand(String, byte[])
     */
    public ExtendedLengthAPDUCommand(byte[] apdu) {
        this(null, apdu);
    }
    
    /**
     * Parses a byte array and builds a new objects with the given name.
     * 
     * @param name name to be set for new object. Will be used in logging messages etc. Can be <code>null</code>.
     * @param apdu byte array that contains the APDU command bytes as described in class documentation
     */
    public ExtendedLengthAPDUCommand(String name, byte[] apdu) {
        // May be null; it is only used for display.
        this.name = name;
        
        // minimal size of extended APDU is 7 bytes (header without LE field)
        if (apdu.length < 7)
            throw new IllegalArgumentException("extended length APDU " + StringUtil.toHexString(apdu, 2) + " is too short (incomplete APDU header)");
        
        // set the header bytes
        cla = apdu[0];
        // Bytes 0 to 3 are the header. Byte 4 must be 0, and bytes 5 to 6 form a big-endian length
        // whose meaning depends on the total array size.
        ins = apdu[1];
        p1 = apdu[2];
        p2 = apdu[3];
        
        // first byte of LC field must always be 0
        if (apdu[4] != 0)
            throw new IllegalArgumentException("extended length APDU " + StringUtil.toHexString(apdu, 2) + " has incorrect P3 byte " + apdu[4] + " (must be 0)");
        
        // 2 byte LC (independent of case 2 or 3 or 4, but of course depending on bytes available in apdu array!)
        int lc = ((0xFF & apdu[5]) << 8) | (0xFF & apdu[6]);
        
        // Exactly 7 bytes is case 2: the two bytes after the zero are Le, and 00 00 means the
        // maximum of 65536.
        if (apdu.length == 7) { // case 2 command without data field but 2-byte LE field (for max LE)
            // LC==0 here has special meaning of LE max (unlike "normal" LC, which cannot have this value
            // but a data field of the size 0
            data = EMPTY_ARRAY;
            // For example, a tail of 00 01 00 gives Le 256.
            le = (lc == 0) ? getMaxLE() : lc;
        } else {
            // Beyond 7 bytes, the length bytes are Lc, and an Lc of 0 cannot describe a data
            // field.
            if (lc == 0) // extended APDU with more than 7 bytes only allowed if LC is specified unequal 0
                throw new IllegalArgumentException("extended length APDU " + StringUtil.toHexString(apdu, 2) + " has incorrect LC=0");
            
            // Case 3 is 7 header and length bytes plus Lc data bytes, e.g. Lc 3 in a 10-byte
            // array.
            if (lc == apdu.length-7) { // case 3 command with LC and data field, but without 2 byte LE field
                data = Arrays.copyOfRange(apdu, 7, apdu.length);
                // by definition case 3 extended APDUs always have LE=0
                le = 0;
            } else if (lc == apdu.length-9) { // case 4 command with LC and data 
                // extract last two bytes from APDU array which is the LE field
                int _le = (0xFF & apdu[apdu.length-2]) << 8 | (0xFF & apdu[apdu.length-1]);
                // Case 4 adds 2 trailing Le bytes, e.g. Lc 2 in an 11-byte array, with the last
                // two bytes read as Le.
                data = Arrays.copyOfRange(apdu, 7, apdu.length-2); // data field without Le
                // A trailing Le of 00 00 stands for the maximum of 65536.
                le = (_le == 0) ? getMaxLE() : _le;
            } else { // LC matches neither a case 3 nor a case 4 layout
                throw new IllegalArgumentException("extended length APDU " + StringUtil.toHexString(apdu, 2) 
                        + " has incorrect LC (LC=" + lc + "does not match length of APDU data field)");
            }
        }
    }

    /**
     * Parses a ByteSequence and builds a new objects with name <code>null</code>.
     * 
     * @param apdu ByteSequence that contains the APDU command bytes as described in class documentation
     * @see #ExtendedLengthAPDUCommand(String, byte[])
     */
    public ExtendedLengthAPDUCommand(ByteSequence apdu) {
        this(null, apdu.toByteArray());
    }

    /**
     * Parses a ByteSequence and builds a new objects with the given name.
     * 
     * @param name name to be set for new object. Will be used in logging messages etc. Can be <code>null</code>.
     * @param apdu ByteSequence that contains the APDU command bytes as described in class documentation
     */
    public ExtendedLengthAPDUCommand(String name, ByteSequence apdu) {
        this(name, apdu.toByteArray());
    }

    /**
     * Creates a new object for an extended length APDU command with CLA, INS, P1 and P2 bytes and LE
     * with a name = <code>null</code>
     * 
     * @param CLA APDU value for CLA 
     * @param INS APDU value for INS
     * @param P1 APDU value for P1
     * @param P2 APDU value for P2
     * @param LE APDU value for LE (range checked based on class parameters)
     * @throws IllegalArgumentException if any parameter is not of type byte (0xXX) or (with LE=0) results in a wrong command case
     * @see #ExtendedLengthAPDUCommand(String, int, int, int, int, int, byte...)
     */
    public ExtendedLengthAPDUCommand(int CLA, int INS, int P1, int P2, int LE) {
        // Without a data field, LE 0 is rejected by the primary constructor, so this form only
        // builds case 2.
        this(null, CLA, INS, P1, P2, LE, null);
    }

    /**
     * Creates a new object for an extended length APDU command with CLA, INS, P1 and P2 bytes and LE
     * 
     * @param name name to be set for new object. Will be used in logging messages etc. Can be <code>null</code>.
     * @param CLA APDU value for CLA 
     * @param INS APDU value for INS
     * @param P1 APDU value for P1
     * @param P2 APDU value for P2
     * @param LE APDU value for LE (range checked based on class parameters)
     * @throws IllegalArgumentException if any parameter is not of type byte (0xXX) or (with LE=0) results in a wrong command case
     * @see #ExtendedLengthAPDUCommand(String, int, int, int, int, int, byte...)
     */
    public ExtendedLengthAPDUCommand(String name, int CLA, int INS, int P1, int P2, int LE) {
        this(name, CLA, INS, P1, P2, LE, null);
    }

    /**
     * Creates a new object for an extended length APDU command with CLA, INS, P1 and P2 bytes and a data field with a name = <code>null</code>.
     * The LE field is set to 0 (case 3). 
     * 
     * @param CLA APDU value for CLA 
     * @param INS APDU value for INS
     * @param P1 APDU value for P1
     * @param P2 APDU value for P2
     * @param dataField APDU value for data field
     * @throws IllegalArgumentException if any parameter is not of type byte (0xXX) or the data field is empty
     * @see #ExtendedLengthAPDUCommand(String, int, int, int, int, byte...)
     */
    public ExtendedLengthAPDUCommand(int CLA, int INS, int P1, int P2, byte... dataField) {
        // LE 0 makes this case 3, so an empty or null data field is rejected.
        this(null, CLA, INS, P1, P2, 0, dataField);
    }

    /**
     * Creates a new object for an extended length APDU command with CLA, INS, P1 and P2 bytes and a data field.
     * The LE field is set to 0 (case 3). 
     * 
     * @param name name to be set for new object. Will be used in logging messages etc. Can be <code>null</code>.
     * @param CLA APDU value for CLA 
     * @param INS APDU value for INS
     * @param P1 APDU value for P1
     * @param P2 APDU value for P2
     * @param dataField APDU value for data field
     * @throws IllegalArgumentException if any parameter is not of type byte (0xXX) or the data field is empty
     * @see #ExtendedLengthAPDUCommand(String, int, int, int, int, int, byte...)
     */
    public ExtendedLengthAPDUCommand(String name, int CLA, int INS, int P1, int P2, byte... dataField) {
        this(name, CLA, INS, P1, P2, 0, dataField);
    }

    /**
     * Creates a new object for an extended length APDU command with CLA, INS, P1 and P2 bytes and LE value to allow command case 2 or 4,
     * and with specific data field to allow building a command case 3 or 4.
     * Depending on the LE parameter and the data length, it will produce the command case 2, 3 or 4
     * 
     * @param CLA APDU value for CLA 
     * @param INS APDU value for INS
     * @param P1 APDU value for P1
     * @param P2 APDU value for P2
     * @param LE APDU value for LE (range checked based on class parameters)
     * @throws IllegalArgumentException if any parameter is not of type byte (0xXX) or (with LE=0) has <code>null</code> data or results into (LE=0) an empty data field 
     * @see #ExtendedLengthAPDUCommand(String, int, int, int, int, int, byte...)
     */
    public ExtendedLengthAPDUCommand(int CLA, int INS, int P1, int P2, int LE, byte... dataField) {
        this(null, CLA, INS, P1, P2, LE, dataField);
    }

    /**
     * This is the primary constructor to parse values directly into an object of this class. The LE value can be any value from 0.. MAX_LE
     * If the given LE value is 0, the command is a case 3 and needs a non-empty data field. Otherwise, the LE field will directly be set
     * with the given value (case 2 without data field, case 4 with data field).
     * 
     * @param name name to be set for new object. Will be used in logging messages etc. Can be <code>null</code>.
     * @param CLA APDU value for CLA 
     * @param INS APDU value for INS
     * @param P1 APDU value for P1
     * @param P2 APDU value for P2
     * @param LE APDU value for LE (range checked based on class parameters)
     * @param dataField APDU value for data field
     * @throws IllegalArgumentException if any parameter is not of type byte (0xXX) or (with LE=0) has <code>null</code> data or results into (LE=0) an empty data field
     */
    public ExtendedLengthAPDUCommand(String name, int CLA, int INS, int P1, int P2, int LE, byte... dataField) {
        // LE 0 requires data (case 3). A non-zero LE gives case 2 without data and case 4 with
        // data.
        this.name = name;
        
        // check if the dataField array is within our given limits (if it even exists)
        if (dataField != null && dataField.length > getMaxDataFieldLength())
            throw new IllegalArgumentException("extended length APDU data field too long");

        // make sure that dataField is at least one byte in size in case LE=0
        if (LE == 0 && (dataField == null || dataField.length == 0)) {
        	// LE 0 with no data would be case 1, which an extended length APDU cannot encode.
        	throw new IllegalArgumentException("extended length APDU data must either have LE!=0 or a data field of at least 1 byte length");
        }
        // set everything 
        setCLA(CLA);
        setINS(INS);
        setP1(P1);
        // The data field is set before LE because setLE() reads data.length to refuse LE 0 with no
        // data.
        setP2(P2);
        // data can be set to an empty array
        if (dataField == null || dataField.length == 0)
            data = EMPTY_ARRAY;
        // but we (defensively?) do a copy of the given array to make sure that the caller does not accidentally change stuff
        else
            data = Arrays.copyOf(dataField, dataField.length);
        // set LE with range checking
        setLE(LE);
    }

    /**
     * Parses the given hex string and builds a new objects with name <code>null</code>.
     * 
     * @param apdu hex string that contains the APDU command bytes as described in class documentation
     * @see #ExtendedLengthAPDUCommand(String, String)
     * @see StringUtil#parseByteArray(String)
     */
    public ExtendedLengthAPDUCommand(String apdu) {
        this(null, StringUtil.parseByteArray(apdu));
    }

    /**
     * Parses the given hex string and builds a new objects with the given name.
     * 
     * @param name name to be set for new object. Will be used in logging messages etc. Can be <code>null</code>.
     * @param apdu hex string that contains the APDU command bytes as described in class documentation
     * @see StringUtil#parseByteArray(String)
     */
    public ExtendedLengthAPDUCommand(String name, String apdu) {
        this(name, StringUtil.parseByteArray(apdu));
    }

    /**
     * Returns the maximum data length for a data field in an APDU command of this class.
     *
     * @see com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand#getMaxDataFieldLength()
     */
    @Override
    public int getMaxDataFieldLength() { return 65535; }

    /**
     * This returns the maximum LE value for this class.
     *
     * @see com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand#getMaxLE()
     */
    @Override
    public int getMaxLE() { return 65536; }

    /**
     * Sets the LE field to the specified value.
     * 
     * This overwrites the implementation from APDUCommand since here we can only have LE=0 (which makes the APDU a case 3)
     * if the data field is not empty.
     *   
     * @throws IllegalArgumentException if LE is not in range [0..getMaxLE()]
     * @throws IllegalArgumentException if LE is 0 and the data field is empty
     * 
     * @see com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand#setLE(int)
     */
    @Override
    public APDUCommand setLE(int LE) {
        // Valid LE is 0 to 65536; toByteArray() sends 65536 as 00 00.
        if (LE < 0 || LE > getMaxLE())
            throw new IllegalArgumentException("value " + LE + "/0x" + Integer.toHexString(LE).toUpperCase() +
                    " of LE is outside valid range [0.." + getMaxLE() + "]");
        // LE 0 with an empty data field would leave a case 1 command.
        if (LE == 0 && data.length == 0)
            throw new IllegalArgumentException("extended length APDU data cannot have LE=0 if it has no data field");
        else
            this.le = LE;
        return this;
    }

    /**
     * Sets the data field of this APDU command. 
     * 
     * This overwrites the implementation from APDUCommand since here the data field cannot be empty if LE=0.
     *   
     * @throws IllegalArgumentException if the data field is longer than getMaxDataFieldLength()
     * @throws IllegalArgumentException if LE is 0 and dataField is <code>null</code> or empty
     * 
     * @see com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand#setDataField(byte[])
     */
    @Override
    public APDUCommand setDataField(byte... dataField) {
        // check if the dataField array is within our given limits (if it even exists)
        if (dataField != null && dataField.length > getMaxDataFieldLength())
            throw new IllegalArgumentException("APDU data field too long");
        // This checks the current LE. To clear the data field, LE must first be set non-zero, and
        // data must be set before LE is set to 0.
        if (le == 0 && (dataField == null || dataField.length == 0))
            throw new IllegalArgumentException("extended length APDU data must have a data field of at least 1 byte length if LE=0");
        // if the input data array is either null or with length 0, set the data field also to an empty one
        // otherwise we (defensively?) do a copy of the given array to make sure that the caller does not accidentally change stuff
        data = ((dataField == null) || (dataField.length == 0)) ? EMPTY_ARRAY : Arrays.copyOf(dataField, dataField.length);
        return this;
    }

    @Override
    public APDUCommand setDataField(ByteSequence dataField) {
        // A null sequence becomes an empty data field, and then the same checks apply.
        return setDataField(dataField != null ? dataField.toByteArray() : null);
    }

    @Override
    public APDUCommand setDataField(String dataField) {
        // Delegates to the byte-array form, so the same limits and LE check apply.
        return setDataField(StringUtil.parseByteArray(dataField));
    }

    /**
     * This method returns the type of APDU case of the extended length APDU command according to ISO 7816-4<br>
     * {@inheritDoc}<br>
     * Case 1 is not possible for extended length APDUs.
     *
     * @throws IllegalStateException if the APDU would be of case 1
     * @see com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand#getCase()
     */
    @Override
    public int getCase() {
        // toByteArray(), getLength() and toLogString() all go through this, so a case 1 state
        // fails here rather than producing bytes.
        int _case = super.getCase();
        // case 1 impossible for extended length APDUs
        if (_case == 1) {
            throw new IllegalStateException("extended length APDU cannot be of case 1");
        }
        return _case;
    }

    /**
     * Remove the data field byte at the specified offset from the APDU command. All remaining data bytes will be shifted.<br>
     * 
     * Removing the last remaining data byte is refused if LE is 0, so that no empty/invalid APDU command is created.
     * 
     * @param offset offset of data field byte to remove. Must be between 0 and data field size.
     * @return the byte actually removed
     * @throws IllegalArgumentException if this would result in a data field that is of size 0 AND LE is also 0
     */
    @Override
    public byte removeData(int offset) {
    	// if LE is set to 0, we cannot remove the last data byte either
    	if ((le == 0) && (data.length == 1) && (offset == 0)) {
    		// Only removing the very last byte at offset 0 is refused. Other offsets go to the
    		// superclass unchanged.
    		throw new IllegalArgumentException("extended length APDU data must have a data field of at least 1 byte length if LE=0");
    	}
    	else {
       		return super.removeData(offset);
        }
    }

    /**
     * Remove the data field bytes from the APDU command beginning at the specified offset. All remaining data bytes will be shifted.
     * 
     * Removing all data bytes at once is refused if LE is 0, so that no empty/invalid APDU command is created.
     * 
     * @param offset offset of data field byte to start removal
     * @param count number of data field bytes to remove
     * @return the bytes actually removed
     * @throws IllegalArgumentException if this would result in a data field that is of size 0 AND LE is also 0
     */
    @Override
    public byte[] removeData(int offset, int count) {
    	// if LE is set to 0, we cannot remove all data bytes
    	if ((le == 0) && (data.length == count) && (offset == 0)) {
    		// Refused only when LE is 0 and the removal starts at 0 and covers the whole data
    		// field.
    		throw new IllegalArgumentException("extended length APDU data must have a data field of at least 1 byte length if LE=0");
    	}
    	else {
        	return super.removeData(offset, count);
        }
    }

    /**
     * Returns a byte array representing this APDU command.<br> 
     *   <ul>
     *     <li>APDU without data field and LE=0 (case 1) is <b>not possible!</b></li>
     *     <li>APDU without data field and LE!=0 (case 2) is represented by 7 bytes: CLA, INS, P1, P2, 0, 2 LE bytes</li>
     *     <li>APDU with data field and LE=0 (case 3) is represented by at least 8 bytes: CLA, INS, P1, P2, 0, 2 LC bytes and data field</li>
     *     <li>APDU with data field and LE!=0 (case 4) is represented by at least 10 bytes: CLA, INS, P1, P2, 0, 2 LC bytes, data field and 2 LE bytes</li>
     *   </ul>
     *
     * @see #getLength()
     */
    @Override
    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    public byte[] toByteArray() 
    {
        // getLength() calls getCase(), so a case 1 state throws before allocation. Byte 4 is never
        // written and stays 0 from array creation, which supplies the leading zero of the length
        // field.
        byte[] result = new byte[getLength()];

        result[0] = cla;
        result[1] = ins;
        result[2] = p1;
        result[3] = p2;

        switch (getCase()) {
            case 2: // 4+3 bytes
            	// For Le 65536, (byte)(65536 >> 8) and (byte)65536 are both 0, so the maximum goes
            	// out as 00 00.
            	result[5] = (byte) (le >> 8); 
            	result[6] = (byte) le;
                break;
            case 4: // 4 + (3 + [0..65535]) + 2 bytes
            	// Case 4 writes Le into the last two bytes and then falls through to case 3 to
            	// write Lc and the data.
            	result[result.length - 2] = (byte) (le >> 8); 
            	result[result.length - 1] = (byte) le;
 				// fall through
            case 3: // 4 + 3 + [0..65535] bytes
            	// The data length is at most 65535, so Lc always fits in two bytes.
            	result[5] = (byte) (data.length >> 8);
            	result[6] = (byte) data.length;
            	System.arraycopy(data, 0, result, 7, data.length);
                break;
            case 1: // 4 bytes
            default:
                throw new IllegalStateException();
        }

        return result;
    }

    /**
     * This returns the byte length of the byte array that would be returned by {@link #toByteArray()}.
     * 
     * @see com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand#getLength()
     */
    @Override
    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    public int getLength() {
        // Starts with the four header bytes CLA, INS, P1 and P2.
        int result = 4;

        switch (getCase()) {
            // A zero byte plus 2 Le bytes.
            case 2: result += 3; // no LC, 3 byte LE field
                    break;
            // For example, 2 data bytes give 4 + 2 + 3 + 2 = 11.
            case 4: result +=2; // LE at *end* of APDU
                    // fall through
            case 3: result += 3 + data.length; // 3 byte LC field and data field
                    break;
            case 1:
            default:
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * Returns a pretty-print, human readable format of the APDU command.
     * 
     * {@inheritDoc}
     */
    @Override
    public String toLogString() {
        StringBuilder result = new StringBuilder("APDU: ");

        // Throws for case 1 via toByteArray().
        byte[] apdu = toByteArray();
        int case_ = getCase();

        // Should we print name property first?
        if (name != null) {
            result.append(name).append("\n      ");
        }

        // print first 5 bytes (header and first byte of LC/LE field)
        for (int i = 0; i < 5; i++)
            result.append(StringUtil.toHexString(apdu[i], 2)).append(' ');

		// print the remaining 2 bytes [5,6] of the LC/LE field
        result.append(StringUtil.toHexString(apdu[5], 2)).append(StringUtil.toHexString(apdu[6], 2)).append("  ");
        // pad to align the text column
        for (int i = 16; i >= 7; i--)
            result.append("   ");
        // print the 4 header bytes as text if possible
        for (int i = 0; i < 4; i++) {
            // Masked to 0 to 255 so that negative bytes do not map to high char values.
            char ch = (char) (apdu[i] & 0xFF);
            result.append(StringUtil.isAsciiPrintable(ch) ? ch : '.');
        }
        // keep only the data field
        apdu = Arrays.copyOfRange(apdu, 7, apdu.length - ((case_ == 4) ? 2 : 0));

        // now print the data field in blocks of 16 bytes
        while (apdu.length > 0) {
            // Each block of up to 16 data bytes goes on its own line. Case 2 has no data, so this
            // loop does not run.
            result.append("\n      ");

            // Print up to 16 data bytes
            int len = Math.min(16, apdu.length);

            for (int i = 0; i < len; i++) {
                result.append(StringUtil.toHexString(apdu[i], 2)).append(' ');
            }

            // Runs 17 - len times, e.g. 1 pad for a full line and 7 pads for 10 bytes, which keeps
            // the text column aligned.
            for (int i = 16; i >= len; i--) {
                // pad to align the text column
                result.append("   ");
            }

            // Print those 16 bytes as text if possible
            for (int i = 0; i < len; i++) {
                char ch = (char) (apdu[i] & 0xFF);
                result.append(StringUtil.isAsciiPrintable(ch) ? ch : '.');
            }

            // Drops the printed bytes; the loop ends once none remain.
            apdu = Arrays.copyOfRange(apdu, len, apdu.length);
        }

        // Le is shown last for case 4
        if (case_ == 4)
            result.append("\n      ").append(StringUtil.toHexString(le, 4));

        return result.toString();
    }

}
