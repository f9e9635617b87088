package com.melnerio.offcard.completion.record;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

/**
 * Ein "S-Record" besteht aus einer Reihe von ASCII Zeichendaten, die in sieben 
 * Felder angeordnet sind. 
 * 
 * <p/>
 * Das Datenformat kodiert binäre Informationen wie Anwendungscode und Daten, 
 * die für die Ausführung eines eingebetteten Systems erforderlich sind. 
 * Dieses Format ist auch bekannt als Motorola-S-Records. 
 * 
 * Die Datensätze in diesem Format werden in der Regel in den ROM- oder Flash-Speicher
 * lädt bei Verwendung eines Programmiergeräts.
 * Die "S-Records" lassen sich aufteilen in Adress-, Daten- und steuerende Datensätze.
 * 
 */
public class SRecord {

    private int type;
    private int count;
    private Bytes address;
    private Bytes data;
    private int checksum;
    private String row;
    /*
     * Array mit Adressgrößen der "S-Records" Typen
     */
    public static final int[] addressSize = { 2, 2, 3, 4, 0, 2, 0, 4, 3, 2 };

    /**
     * Konstruktor liest die Daten aus
     * 
     * @param s
     */
    public SRecord(String s, boolean encrypted) {
        row = s;
        // Replacing 'S' with '0' turns "S1" into the byte 0x01, so the type is the low nibble of
        // the first byte.
        s = s.replace('S', '0');
        Bytes b = new Bytes(s);

        int index = 0;
        type = b.get(index++) & 0x0F;
        count = b.get(index++);
        address = new Bytes();
        // With encrypted addresses the address field is not split off. Data starts right after the
        // count byte, yet its length still excludes addressSize bytes.
        if (encrypted == false) {
            address = b.getMid(index, addressSize[type]);
            index = index + addressSize[type];
        }
        // count covers address, data and checksum. E.g. S1 with count 0x13 gives 0x13 - 2 - 1 = 16
        // data bytes.
        data = b.getMid(index, count - addressSize[type] - 1);
        checksum = b.get(1 + count);

        // The sum runs from the count byte through the data and excludes the checksum byte.
        int sum = SRecord.getCheckSum(b.getMid(1, count));
        if (sum != checksum) {
            throw new InvalidDataException("wrong checksum: expected " + Integer.toHexString(sum) + " actual " + Integer.toHexString(checksum));
        }
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public Bytes getAddress() {
        return address;
    }

    public Bytes getData() {
        return data;
    }

    public int getChecksum() {
        return checksum;
    }

    public String getRow() {
        return row;
    }

    public String toString() {
        return new String("Type: " + type + "\nCount: 0x" + Integer.toHexString(count) + "\nAddress: " + address.toString() + "\nData: " + data.toString() + "\nChecksum: 0x" + Integer.toHexString(checksum) + "\nRow: " + row);
    }

    /**
     * Berechnet die Checksumme.
     * 
     * @param b
     * @return Checksumme
     */
    public static int getCheckSum(Bytes b) {
        int checkSum = 0;
        for (int i = 0; i < b.getLength(); i++) {
            checkSum = checkSum + (b.get(i));
        }
        // One's complement of the low byte. E.g. a sum of 0x1F3 gives 0x0C; unlike the Intel
        // checksum, no 1 is added.
        return ((-1 - (checkSum)) & 0xFF);
    }
}
