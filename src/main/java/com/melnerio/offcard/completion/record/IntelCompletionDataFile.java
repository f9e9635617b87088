package com.melnerio.offcard.completion.record;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Beinhaltet das Lesen des Nutzerpersoffiezerungsfiles und aufbereiten
 * Parameter.
 * Das Nutzerpersoffiezerungsfile im Hex-Format nach Intel wird ausgelesen 
 * und für jede Adresse ein Eintrag im Adressbuch erstellt.
 * 
 */
public class IntelCompletionDataFile implements ICompletionDataFile {

    //Nutzerpersöffiezerungsfile
    private File _hexFile;

    //definiert ob es ein encryptedFile (=true) ist
    private boolean _isEncrypted;

    public IntelCompletionDataFile(String hexFileName, boolean isEncrypted) {
        super();
        _hexFile = new File(hexFileName);
        _isEncrypted = isEncrypted;
    }

    /**
     * Two's complement of the low byte of the sum. E.g. a sum of 0x1F3 gives 0x0D, since 0x1F3 +
     * 0x0D = 0x200.
     */
    public static int getCheckSum(Bytes b) {
        int checkSum = 0;
        for (int i = 0; i < b.getLength(); i++) {
            checkSum = checkSum + b.get(i);
        }
        //Zweierkomplement der Summe, auf ein Byte begrenzt
        return (((-1 - (checkSum)) + 1) & 0xFF);
    }

    /**
     * liest das File aus.
     *
     */
    public EepromRecord[] read() throws IOException {

        List<EepromRecord> eepromRecords = new ArrayList<EepromRecord>();
        //Adresse für den Eintrag
        Bytes address = null;

        //Wenn ungleich 0xFFFFFFFFFFFFFFFF, wird sie bei Datensätzen (Typ 0) zur Adresse addiert
        long upperAddress = 0xFFFFFFFFFFFFFFFFl;

        boolean done = false;

        BufferedReader br = null;
        String line;
        String hexString;

        try {
            br = new BufferedReader(new FileReader(_hexFile));
            // Reading stops at the end-of-file record. Lines after type 01 are never parsed.
            while ((line = br.readLine()) != null && !done) {
                if (line.charAt(0) != ':') {
                    throw new InvalidDataException("No valid Intel Hex File.");
                }
                hexString = line.substring(1, line.length());
                Bytes b = new Bytes(hexString);
                // The layout after ':' is count, two address bytes, type, data, checksum. So the
                // type is byte 3 and data starts at byte 4.
                int recordType = b.get(3);
                //nimmt alle Bytes bis vor der Prüfsumme, daher "-1"
                int checkSum = IntelCompletionDataFile.getCheckSum(b.getLeft(b.getLength() - 1));
                // Every line must carry a valid checksum over all preceding bytes, including the
                // count byte.
                if (checkSum != b.get(b.getLength() - 1)) {
                    throw new InvalidDataException("checksum not valid");
                }
                //Interpretation der Records
                switch (recordType) {
                    case 0x01: //Ende des Hexfiles
                    done = true;
                    break;

                    case 0x04: //upper Adress muß gelesen werden
                    // This gives the upper 16 bits, e.g. 0x0001 becomes 0x00010000. From here on,
                    // data records get a 4-byte address.
                    upperAddress = (b.getInt(4, 2) << 16);
                    break;

                    case 0x00:
                    // Without a prior type 04 record, the address stays the 2 raw bytes.
                    address = b.getMid(1, 2);
                    if (upperAddress != 0xFFFFFFFFFFFFFFFFl) {
                        // E.g. upper 0x00010000 plus offset 0x2000 gives the 4-byte address
                        // 0x00012000.
                        address = new Bytes((upperAddress + (b.getInt(1, 2))), 4);
                    }
                    // Data length is the total minus count, two address, type and checksum bytes,
                    // hence 5.
                    eepromRecords.add(new EepromRecord(address, b.getMid(4, b.getLength() - 5), address.getLength(), 
                                                        _isEncrypted));
                    break;

                    default:
                        throw new InvalidDataException("Recordtype (" + recordType + ")not supported");
                }
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
        
        return eepromRecords.toArray(new EepromRecord[eepromRecords.size()]);
    }
}
