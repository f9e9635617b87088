package com.melnerio.offcard.completion.record;

import java.io.IOException;

/**
 * Das ICompletionDataFile-Interface liest die Daten aus den persönlichen Nutzerdateien aus.
 * 
 */
public interface ICompletionDataFile {

    /**
     * Liest die Daten aus der Datei aus. Es kann z.B. das IntelCompletionDataFile verwendet werden.
     * 
     * @return alle Daten für das Prozessor-EEPROM.
     * 
     * @throws IOException wenn Datei nicht geöffnet wurde.
     */
    public EepromRecord[] read() throws IOException;
}
