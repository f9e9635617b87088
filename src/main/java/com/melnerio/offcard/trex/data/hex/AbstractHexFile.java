/*
 * Reads a text file line by line, hands each line to the subclass's createRecord, and keeps the
 * results in an array fixed once construction ends. If parsing any line fails, the reader is
 * closed and the error is rethrown as IllegalArgumentException prefixed with filename@lineNumber.
 * getRecords hands out a copy of the array, and iterator yields only DATA records, in file order.
 */
package com.melnerio.offcard.trex.data.hex;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public abstract class AbstractHexFile implements HexFile {

	private int lineNumber = 0;

	private String filename;

	private HexRecord[] records;

	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
	public AbstractHexFile(File hexFile) throws IOException {
		filename = hexFile.getName();

		BufferedReader reader = new BufferedReader(new FileReader(hexFile));

		ArrayList<HexRecord> recordList = new ArrayList<HexRecord>();
		String rawRecord;
		while ((rawRecord = reader.readLine()) != null) {
			try {
				recordList.add(createRecord(rawRecord));
			} catch (Throwable e) {
				reader.close();
				throw new IllegalArgumentException(filename + "@" + lineNumber + ": " + e.getMessage(), e);
			}
			++lineNumber;
		}
		reader.close();

		records = recordList.toArray(new HexRecord[recordList.size()]);
	}

	public AbstractHexFile(String hexFile) throws IOException {
		this(new File(hexFile));
	}

	/**
	 * Called from this constructor, before subclass field initializers have run.
	 */
	protected abstract HexRecord createRecord(String rawRecord);

	public HexRecord[] getRecords() {
		return Arrays.copyOf(records, records.length);
	}

	public Iterator<HexRecord> iterator() {
		ArrayList<HexRecord> dataRecords = new ArrayList<HexRecord>();
		for (HexRecord record : getRecords()) {
			if (record.getRecordType() == HexRecord.RecordType.DATA) {
				dataRecords.add(record);
			}
		}
		// Wrapped as unmodifiable, so remove() on this iterator throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(dataRecords).iterator();
	}

}
