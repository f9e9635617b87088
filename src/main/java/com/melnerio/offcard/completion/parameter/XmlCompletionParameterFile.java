package com.melnerio.offcard.completion.parameter;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;

/**
 * Der XmlCompletionParameterFile übernimmt das parsen der Persökichkeitsparameter im XML-Format.
 * The root element holds one child element per value, named like the keys of the *.par format
 * (Type, Key, Pre, Post) plus Mac, each with the value as text (hex bytes; Type as in *.par):
 * <pre>
 * &lt;CompletionParameters&gt;
 *   &lt;Type&gt;smartcafe&lt;/Type&gt;
 *   &lt;Key&gt;0102030405060708&lt;/Key&gt;
 *   &lt;Pre&gt;&lt;/Pre&gt;
 *   &lt;Post&gt;&lt;/Post&gt;
 *   &lt;Mac&gt;A1A2A3A4A5A6A7A8&lt;/Mac&gt;
 * &lt;/CompletionParameters&gt;
 * </pre>
 */
public class XmlCompletionParameterFile implements ICompletionParameterFile{
    
    private File _xmlFile;

    public XmlCompletionParameterFile(String xmlFileName) {
        super();
        _xmlFile = new File(xmlFileName);
    }
    
    /**
     * A missing Type, Key or Mac element leaves that value unset.
     */
    public CompletionParameters read() throws IOException {
        Document document;
        try {
            document = Util.Dom.loadDocument(_xmlFile.getPath());
        } catch (XmlLoadException e) {
            throw new IOException(e.getMessage(), e);
        }

        CompletionParameters completionParameters = new CompletionParameters();
        String type = getValue(document, "Type");
        if (type != null) {
            // "_enc" at the end of the type marks encrypted data, as in the *.par format
            completionParameters.setIsEncrypted(type.toLowerCase().endsWith("_enc"));
            completionParameters.setCardType(completionParameters.isEncrypted() ? type.substring(0, type.length() - 4) : type);
        }
        completionParameters.setKey(toBytes(getValue(document, "Key")));
        // Pre and Post default to empty (no ATR check), as in the *.idf format
        completionParameters.setPre(new Bytes(Util.assign(getValue(document, "Pre"), "")));
        completionParameters.setPost(new Bytes(Util.assign(getValue(document, "Post"), "")));
        completionParameters.setMac(toBytes(getValue(document, "Mac")));
        return completionParameters;
    }

    private static String getValue(Document document, String name) {
        NodeList children = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && name.equals(child.getLocalName())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }

    private static Bytes toBytes(String value) {
        return (value == null ? null : new Bytes(value));
    }
}
