/*
 * Holds an XML element's namespace URI, prefix and local name. Util.Dom.createElementNs reads it
 * as the fallback for any name part the caller leaves empty.
 */
package com.melnerio.offcard.util;

public class XmlElementName {
    
    private String _namespaceUri;    
    private String _prefix;
    private String _localName;

    /**
     * Namespace and prefix stay null, so getQualifiedName returns the bare local name.
     */
    public XmlElementName(String localName) {
        this(null, null, localName);
    }
    
    public XmlElementName(String namespaceUri, String prefix, String localName) {
        _namespaceUri = namespaceUri;
        _prefix = prefix;
        _localName = localName;
    }

    public String getNamespaceUri() {
        return _namespaceUri;
    }

    public String getPrefix() {
        return _prefix;
    }
    
    public String getLocalName() {
        return _localName;
    }
    
    public String getQualifiedName() {
        // With prefix "x" and local name "a" this gives "x:a". With a null or empty prefix it
        // gives just "a".
        return Util.Dom.getQualifiedName(_prefix, _localName);
    }
    
}
