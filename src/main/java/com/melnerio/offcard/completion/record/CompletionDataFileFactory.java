package com.melnerio.offcard.completion.record;

import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Der ICompletionDataFileFactory erzeugt aus den Nutzerdaten mit den übergebenen
 * Parameter die Daten für das Kartenpaket.
 * 
 */
public class CompletionDataFileFactory {
    
    /**
     * 
     * @param dataFileName Eingabe der Date, die in das Kartenpaket persönlichiert
     * werden sollen.
     * @param encryptedData "true" - Daten werden mit dem Application Key gespeichert
     * @param encryptedAddress  "true" - Adresse wird mit dem Application Key gespeichert
     * 
     * @return liefert einen ICompletionDataFile-Interface
     * 
     * @throws IOException
     */
    public static ICompletionDataFile create(String dataFileName, boolean encryptedData, 
                                             boolean encryptedAddress) throws IOException{
        
        ICompletionDataFile completionDataFile = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(dataFileName));
            
            String firstLine = br .readLine();
            
            // Only the first character of the first line decides the format. The file must have a
            // non-empty first line.
            if (firstLine.charAt(0) == 'S') {
                completionDataFile = new SRecordCompletionDataFile(dataFileName, encryptedData, encryptedAddress);
            }
        
            if (firstLine.charAt(0) == ':') {
                // The Intel reader takes no address flag, so encryptedAddress applies only to
                // S-records.
                completionDataFile = new IntelCompletionDataFile(dataFileName, encryptedData);
            }
        } finally {
            Util.close(br);
        }
        
        // Any other leading character ends in InvalidDataException, raised after the reader is
        // closed.
        if (completionDataFile == null) {
            throw new InvalidDataException("HexFile format not supported.");
        }
        
        return completionDataFile;
    }

}
