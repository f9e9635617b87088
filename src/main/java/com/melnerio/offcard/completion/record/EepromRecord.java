package com.melnerio.offcard.completion.record;

import com.melnerio.offcard.util.Bytes;

/**
 * 
 * Pro Adresse gibt es einen Eintrag.
 * 
 */
public class EepromRecord {

    private Bytes _data;
    private Bytes _address;

    /**
     * encrypted muss separate übergeben werden, muss bepersonalisiert werden, müssen Daten oder 
     * Adresse in den Eintrag geschrieben werden.
     */
    private boolean _encrypted;
    private int _addressLength;

    /**
     * addressLength is passed separately from address. For S-records it comes from the record type
     * and stays set even when the address is empty.
     */
    public EepromRecord(Bytes address, Bytes data, int addressLength,boolean encrypted) {

        _encrypted = encrypted;
        _addressLength = addressLength;
        _address = address;
        _data = data;
    }
    
    public boolean isEncrypted() {
        return _encrypted;
    }
    
    public Bytes getData() {
        return _data;
    }
    
    public int getAddressLength() {
        return _addressLength;
    }
    
    public Bytes getAddress() {
        return _address;
    }

}
