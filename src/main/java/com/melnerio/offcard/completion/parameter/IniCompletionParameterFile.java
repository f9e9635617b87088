/*
 * Reads the *.par format as Java Properties with the keys Key, Pre, Post and Type, where Key, Pre
 * and Post are hex read through Bytes. Type carries both the card type and, through a trailing
 * _enc in any letter case, the encrypted flag.
 */
package com.melnerio.offcard.completion.parameter;

import com.melnerio.offcard.util.Bytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Der IniCompletionParameterFile übernimmt das parsen der Persökichkeitsparameter im *.par-Format.
 * 
 */
public class IniCompletionParameterFile implements ICompletionParameterFile {

    private File _parFile;

    public IniCompletionParameterFile(String iniFileName) {
        super();
        _parFile = new File(iniFileName);
    }

    public CompletionParameters read() throws IOException {

        CompletionParameters completionParameters = new CompletionParameters();
        FileInputStream fis = null;
        Properties properties = new Properties();

        try {
            fis = new FileInputStream(_parFile);
            properties.load(fis);

            completionParameters.setKey(new Bytes(properties.getProperty("Key")));
            completionParameters.setPre(new Bytes(properties.getProperty("Pre")));
            completionParameters.setPost(new Bytes(properties.getProperty("Post")));
            // Type is required: if it is absent, getProperty returns null and toLowerCase throws a
            // NullPointerException.
            completionParameters.setIsEncrypted(properties.getProperty("Type").toLowerCase().endsWith("_enc"));

            String cardType;
            if (completionParameters.isEncrypted()) {
                // Cuts off the four suffix characters. For example, Type=SmartCafe_ENC gives
                // SmartCafe, which setCardType then lower-cases.
                cardType = properties.getProperty("Type").substring(0, (properties.getProperty("Type").length() - 4));
            } else {
                cardType = properties.getProperty("Type");
            }
            completionParameters.setCardType(cardType);
        } finally {
            // fis stays null if the FileInputStream constructor throws, so only a stream that was
            // opened gets closed.
            if (fis != null) {
                fis.close();
            }
        }
        return completionParameters;
    }
}
