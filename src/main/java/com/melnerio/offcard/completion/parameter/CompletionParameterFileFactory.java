package com.melnerio.offcard.completion.parameter;

/**
 * Der CompletionParameterFileFactory erkennt das Format der Laden von *.par, *.xml und *.idf-Dateien und erzeugt einen Parser-Implementierung.
 *  
 */

public class CompletionParameterFileFactory {
    
    /**
     * Picks the parser by file suffix alone. The match is case-sensitive, so ".PAR" or any other
     * suffix returns null rather than throwing.
     */
    public static ICompletionParameterFile create(String fileName){
        ICompletionParameterFile completionParameterFile = null;
        
        if(fileName.endsWith(".xml")){
            completionParameterFile = new XmlCompletionParameterFile(fileName);
        }else if(fileName.endsWith(".par")){
            completionParameterFile = new IniCompletionParameterFile(fileName);
        }else if(fileName.endsWith(".idf")){
            completionParameterFile = new IdfCompletionParameterFile(fileName);
        }
        return completionParameterFile;
    }
}
