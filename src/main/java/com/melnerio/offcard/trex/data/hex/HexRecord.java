package com.melnerio.offcard.trex.data.hex;

/**
 * One record of a hex file: its address, its data and its type.
 */
public interface HexRecord {

	/**
	 * DATA records carry memory content; every other record is CONTROL.
	 */
	enum RecordType {
		DATA, CONTROL
	}

	byte[] getAddress();

	byte[] getData();

	RecordType getRecordType();

	/**
	 * @return the record type as the file format numbers it
	 */
	int getSpecificRecordType();

}
