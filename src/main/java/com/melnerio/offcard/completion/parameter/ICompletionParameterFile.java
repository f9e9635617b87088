package com.melnerio.offcard.completion.parameter;

import java.io.IOException;

/**
 * Interface für das Persönlichiserungsparameterfile.
 * 
 */
public interface ICompletionParameterFile {
    
    /**
     * liest das Persönlichkeitsparameterfile ein.
     * 
     * @return die Personalisierungsparameter.
     * 
     * @throws IOException
     */
    public CompletionParameters read() throws IOException;
}
