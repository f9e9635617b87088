package com.melnerio.offcard.trex.data.hex;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class IntelHexFile extends AbstractHexFile {

	public IntelHexFile(File hexFile) throws IOException {
		super(hexFile);
	}

	public IntelHexFile(String hexFile) throws IOException {
		super(hexFile);
	}

	/**
	 * A type 04 record replaces this value. Each data record parsed after it keeps its own copy.
	 * Records are parsed in the super constructor, before field initializers run, so it starts
	 * out null there.
	 */
	protected byte[] addressModifier = new byte[0];

	protected HexRecord createRecord(String rawRecord) {
		return new IntelHexRecord(rawRecord, this);
	}

	class IntelHexRecord implements HexRecord {

		private byte[] addressModifier;

		private byte[] rawAddress;

		private byte[] data;

		private int recordType;

		public IntelHexRecord(String rawRecord, IntelHexFile associatedFile) {
			if (!rawRecord.startsWith(":")) {
				throw new IllegalArgumentException("The record does not start with the control character ':'");
			} else {
				rawRecord = rawRecord.substring(1);
			}

			// The record is consumed from the front: length byte, 2 address bytes, type byte,
			// data, checksum. For example, a length byte of 0x10 means 16 data bytes and 21 bytes
			// in total.
			Bytes recordBytes = new Bytes(hexStringToByteArray(rawRecord));
			final int recordDataLength = recordBytes.extractByteUnsigned(0);
			rawAddress = recordBytes.extractRange(0, 2).toByteArray();
			recordType = recordBytes.extractByteUnsigned(0);
			data = recordBytes.extractRange(0, recordDataLength).toByteArray();

			// ignore checksum

			// record bytes must be empty now
			recordBytes.extractByteUnsigned(0);
			// The checksum byte is removed without being verified. Any byte left after it means
			// the length byte understates the record.
			if (!recordBytes.isEmpty()) {
				throw new IllegalArgumentException("The record contains more data than expected");
			}

			switch (recordType) {
			case 0x00: // Data Record
				// The prefix is copied so that a later type 04 record cannot change the address of
				// this record.
				addressModifier = associatedFile.addressModifier == null ? new byte[0] : Arrays.copyOf(associatedFile.addressModifier, associatedFile.addressModifier.length);
				break;
			case 0x01: // End Of File Record
				break;
			case 0x04: // Extended Linear Address Record
				// This only affects data records that follow in the file. Records already parsed
				// keep the prefix they copied.
				associatedFile.addressModifier = Arrays.copyOf(data, data.length);
				break;
			case 0x02: // Extended Segment Address Record
			case 0x03: // Start Linear Address Record
			case 0x05: // Start Segment Address Record
			default:
				throw new IllegalArgumentException("Unsupported record type: " + StringUtil.toHexString(recordType, 2));
			}
		}

		public byte[] getAddress() {
			// modify original address by addressModifier
			Bytes address = new Bytes(addressModifier).append(rawAddress);
			return address.toByteArray();
		}

		public byte[] getData() {
			return Arrays.copyOf(data, data.length);
		}

		public RecordType getRecordType() {
			// Only type 00 counts as DATA. The iterator in AbstractHexFile skips every other type.
			switch (recordType) {
			case 0x00: // Data Record
				return RecordType.DATA;
			case 0x01: // End Of File Record
			case 0x02: // Extended Segment Address Record
			case 0x03: // Start Linear Address Record
			case 0x04: // Extended Linear Address Record
			case 0x05: // Start Segment Address Record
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
				// Each byte takes two hex digits. An odd-length string throws
				// StringIndexOutOfBoundsException on the last pair, and AbstractHexFile reports it
				// with the line position.
				hex[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
			}
			return hex;
		}

	}

}
