/*
 * Reads the *.idf format line by line. The second line after an [AV] line becomes the key, and the
 * second line after a [MAC] line becomes the MAC, each read as hex through Bytes. Card type, empty
 * pre and post, and the encrypted flag are not in the file; they are set after reading, with
 * encryption taken from the file name.
 */
package com.melnerio.offcard.completion.parameter;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Der IdfCompletionParameterFile übernimmt das parsen der Persökichkeitsparameter im *.idf-Format.
 * 
 */
public class IdfCompletionParameterFile implements ICompletionParameterFile {

    private File _parFile;

    public IdfCompletionParameterFile(String idfFileName) {
        super();
        _parFile = new File(idfFileName);
    }

    public CompletionParameters read() throws IOException {
        CompletionParameters completionParameters = new CompletionParameters();
        // Counter für die fetchenden Zeilen. Zum Wert 0 kann der Key gelesen werden.
        // Solange i größer 0 kann keine Aktion ausgeführt werden.
        int keyCounter = -1;
        int macCounter = -1;
        String line;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(_parFile));
            while ((line = br.readLine()) != null) {
                // The decrement runs before the marker check, so the marker line itself is not
                // counted. For example, [AV] sets 2, the next line makes 1, and the line after
                // makes 0 and is read as the key.
                if (keyCounter > 0) {
                    keyCounter--;
                }
                if (line.equals(new String("[AV]"))) {
                    keyCounter = 2;
                }
                if (keyCounter == 0) {
                    Bytes key = new Bytes(line);
                    completionParameters.setKey(key);
                    // Going back to -1 stops any later line from being taken until another [AV]
                    // appears, and a later [AV] block replaces the key.
                    keyCounter--;
                }
                if (macCounter > 0) {
                    macCounter--;
                }
                if (line.equals(new String("[MAC]"))) {
                    macCounter = 2;
                }
                if (macCounter == 0) {
                    Bytes mac = new Bytes(line);
                    completionParameters.setMac(mac);
                    macCounter--;
                }

            }
        } finally {
            Util.close(br);
        }

        completionParameters.setCardType("smartcafe");
        completionParameters.setPost(new Bytes(""));
        completionParameters.setPre(new Bytes(""));
        // The check is case-sensitive, so card-ENC.idf is marked encrypted but card-enc.idf is
        // not.
        if(_parFile.getName().indexOf("-ENC")!=-1){
            completionParameters.setIsEncrypted(true);
        }
        
        return completionParameters;
    }
}
