package com.melnerio.offcard.trex.data.hex;

/**
 * A hex file read into its records; iterating it gives the DATA records.
 */
public interface HexFile extends Iterable<HexRecord> {

	HexRecord[] getRecords();

}
