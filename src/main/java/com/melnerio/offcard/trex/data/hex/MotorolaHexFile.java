package com.melnerio.offcard.trex.data.hex;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class MotorolaHexFile extends AbstractHexFile {

	public MotorolaHexFile(File hexFile) throws IOException {
		super(hexFile);
	}

	public MotorolaHexFile(String hexFile) throws IOException {
		super(hexFile);
	}

	protected HexRecord createRecord(String rawRecord) {
		return new MotorolaHexRecord(rawRecord);
	}

	class MotorolaHexRecord implements HexRecord {

		private byte[] address;

		private byte[] data;

		private int recordType;

		public MotorolaHexRecord(String rawRecord) {
			if (!rawRecord.startsWith("S")) {
				throw new IllegalArgumentException("The record does not start with the control character 'S'");
			} else {
				// The type is the single hex digit after 'S'. A non-hex digit throws
				// NumberFormatException.
				recordType = Integer.parseInt(rawRecord.substring(1, 2), 16);
				rawRecord = rawRecord.substring(2);
			}
			int addressLength;
			// The address width depends on the type: S0, S1, S5 and S9 use 2 bytes, S2 and S8 use
			// 3, and S3 and S7 use 4.
			switch (recordType) {
			case 0x00: // Header Record
			case 0x01: // Data Record
			case 0x05: // Count Record
			case 0x09: // End of Block Record
				addressLength = 2;
				break;
			case 0x02: // Data Record
			case 0x08: // End of Block Record
				addressLength = 3;
				break;
			case 0x03: // Data Record
			case 0x07: // End of File Record
				addressLength = 4;
				break;
			case 0x04: // Reserved
			case 0x06: // Reserved
			default:
				throw new IllegalArgumentException("Unsupported record type: " + StringUtil.toHexString(recordType, 2));
			}

			Bytes recordBytes = new Bytes(hexStringToByteArray(rawRecord));
			final int recordDataLength = recordBytes.extractByteUnsigned(0);
			address = recordBytes.extractRange(0, addressLength).toByteArray();
			// The count byte covers address, data and checksum, so the data length is count minus
			// address width minus 1. For example, S1 with count 0x13 (19) gives 19 - 2 - 1 = 16
			// data bytes.
			data = recordBytes.extractRange(0, recordDataLength - addressLength - 1).toByteArray();
			// ignore checksum

			// record bytes must be empty now
			recordBytes.extractByteUnsigned(0);
			// The checksum is removed but not verified. Leftover bytes mean the count byte was too
			// small.
			if (!recordBytes.isEmpty()) {
				throw new IllegalArgumentException("The record contains more data than expected");
			}
		}

		public byte[] getAddress() {
			// The address is used as read. Unlike the Intel format, no extended-address prefix is
			// applied.
			return Arrays.copyOf(address, address.length);
		}

		public byte[] getData() {
			return Arrays.copyOf(data, data.length);
		}

		public RecordType getRecordType() {
			// Only S1, S2 and S3 are DATA. Headers, counts and terminators are CONTROL.
			switch (recordType) {
			case 0x01: // Data Record
			case 0x02: // Data Record
			case 0x03: // Data Record
				return RecordType.DATA;
			case 0x00: // Header Record
			case 0x04: // Reserved
			case 0x05: // Count Record
			case 0x06: // Reserved
			case 0x07: // End of File Record
			case 0x08: // End of Block Record
			case 0x09: // End of Block Record
			default:
				return RecordType.CONTROL;
			}
		}

		public int getSpecificRecordType() {
			return recordType;
		}

		private byte[] hexStringToByteArray(String s) {
			int len = s.length();
			byte[] hex = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				hex[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
			}
			return hex;
		}

	}

}
