package com.melnerio.offcard.completion.parameter;

import java.io.IOException;

/**
 * Der XmlCompletionParameterFile übernimmt das parsen der Persökichkeitsparameter im XML-Format.
 * TODO Implementierung
 * 
 */
public class XmlCompletionParameterFile implements ICompletionParameterFile{
    
    public XmlCompletionParameterFile(String xmlFileName) {
        super();
    }
    
    /**
     * Returns null, so callers must handle a null result for .xml files.
     */
    public CompletionParameters read() throws IOException {
        return null;
    }
}
