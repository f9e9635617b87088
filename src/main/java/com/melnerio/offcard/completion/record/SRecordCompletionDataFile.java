/*
 * Reads a Motorola S-record file into EepromRecord entries. Every line is first parsed into an
 * SRecord, which checks its checksum and throws on a mismatch, so one bad line fails the whole
 * read before any record is built. Only records of types 1 to 3 are turned into EepromRecords; all
 * other types are dropped.
 */
package com.melnerio.offcard.completion.record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Liest Nutzerdaten im Motorola S-Recordformat(https://de.wikipedia.org/wiki/S-Record-Format).
 * 
 */
public class SRecordCompletionDataFile implements ICompletionDataFile {

    //Nutzerpersöffiezerungsfile
    private File _hexFile;

    //Indikator ob Daten verschlüsselt werden
    private boolean _encryptedData;

    //Indikator ob Adressen und Data-Blöcke Verschlüsselt sind
    private boolean _encryptedAddress;

    public SRecordCompletionDataFile(String hexFileName, boolean encryptedData, boolean encryptedAddress) {
        super();
        _hexFile = new File(hexFileName);
        _encryptedData = encryptedData;
        _encryptedAddress = encryptedAddress;
    }

    /**
     * Liest das Datenpersöffiezerungsfile aus.
     * 
     * @throws InvalidDataException
     */
    public EepromRecord[] read() throws IOException {
        String line = null;
        BufferedReader br = null;
        List<SRecord> sRecordList = new ArrayList<SRecord>();

        try {
            br = new BufferedReader(new FileReader(_hexFile));
            while ((line = br.readLine()) != null) {
                // _encryptedAddress goes to SRecord, where true means the line is read without an
                // address field and the address stays empty. _encryptedData only sets the flag on
                // each EepromRecord.
                SRecord record = new SRecord(line, _encryptedAddress);
                sRecordList.add(record);
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }

        List<EepromRecord> eepromRecordList = new ArrayList<EepromRecord>();
        for (int i = 0; i < sRecordList.size(); i++) {
            // The address length comes from SRecord.addressSize and not from the parsed address,
            // so it stays 2, 3 or 4 even when the address is empty; for example, an S2 line gives
            // 3.
            if (sRecordList.get(i).getType() > 0 && sRecordList.get(i).getType() < 4) {
                eepromRecordList.add(new EepromRecord(sRecordList.get(i).getAddress(), sRecordList.get(i).getData(), 
                		                                 SRecord.addressSize[sRecordList.get(i).getType()], _encryptedData));
            }
        }
        return eepromRecordList.toArray(new EepromRecord[eepromRecordList.size()]);
    }
}
