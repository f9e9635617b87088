package com.melnerio.offcard.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXParseException;

/**
 * Builder for loading an XML schema used for validation.
 */
public class XmlSchemaBuilder implements LSResourceResolver {
    /**
     * Map of resource names and included data. This is used to resolve included
     * resources.
     */
    private Map _includes = new HashMap();

    /**
     * List of sources.
     */
    private List _sources = new ArrayList();

    /**
     * Adds the input stream of the specified resource to the list of sources.
     * 
     * @param clazz the class used to access the resource
     * @param resource the resource name for accessing the resource
     * @throws XmlLoadException if the resource cannot be accessed
     */
    public void add(Class clazz, String resource) throws XmlLoadException {
        try {
            // The stream opened here stays open until clear() runs; createSchema() always calls
            // clear(), whether it succeeds or fails.
            _sources.add(new StreamSource(Legacy.getResourceStream(clazz, resource)));
        } catch (Exception e) {
            throw new XmlLoadException("failed to access " + resource, e);
        }
    }

    /**
     * Adds the content of the specified XML.
     * 
     * @param xmlDocument the structured XML content
     */
    public void add(Document xmlDocument) {
        // A DOMSource holds no stream, so clear() has nothing to release for it.
        _sources.add(new DOMSource(xmlDocument));
    }

    /**
     * Adds the input stream of the specified file to the list of sources.
     * 
     * @param filename the name of the file
     * @throws XmlLoadException if the file cannot be accessed
     */
    public void add(String filename) throws XmlLoadException {
        try {
            // The file stream stays open until clear() runs, just like a resource stream.
            _sources.add(new StreamSource(new FileInputStream(filename)));
        } catch (Exception e) {
            throw new XmlLoadException("failed to acess " + filename, e);
        }
    }

    /**
     * Closes the input streams of the added sources and included resources.
     */
    public void clear() {
        // release input streams of added sources
        for (Iterator iter = _sources.iterator(); iter.hasNext();) {
            try {
                // Every entry is either a StreamSource or a DOMSource. The failing cast is how DOM
                // entries are skipped, since only stream entries hold something to close.
                StreamSource source = (StreamSource) iter.next();
                Util.close(source.getInputStream());
            } catch (ClassCastException ignore) {
                // ignore DOMSource
            }
        }

        // release input streams of included resources
        for (Iterator iter = _includes.values().iterator(); iter.hasNext();) {
            // Values are closed whether they still sit under their resource name or under the
            // renamed key set by resolveResource().
            LsSchemaInput lsInput = (LsSchemaInput) iter.next();
            Util.close(lsInput.getByteStream());
        }

        _sources.clear();
        _includes.clear();
    }

    /**
     * Creates an XML schema from the sources specified using <b>add</b>.
     * 
     * @return the created scheme
     * @throws XmlLoadException if any problem occurred while creating the
     *             schema
     */
    public XmlSchema createSchema() throws XmlLoadException {
        try {
            // Sources are parsed as W3C XML Schema. Includes and imports that they reference are
            // passed to resolveResource() during newSchema().
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

            // this instance resolves the included resources
            factory.setResourceResolver(this);

            // Sources go to the factory in the order they were added.
            Source[] sources = (Source[]) _sources.toArray(new Source[_sources.size()]);
            return new XmlSchema(factory.newSchema(sources));
        } catch (SAXParseException e) {
            // wrap the SAX parse exception into a well known exception
            throw Legacy.wrapException(e, "XML schema");
        } catch (Exception e) {
            throw new XmlLoadException("failed to load schema for validation", e);
        } finally {
            // Runs on success and on failure, so every stream opened through add() or include() is
            // closed once the schema is built or has failed.
            clear();
        }
    }

    /**
     * Adds an included resource.
     * 
     * @param clazz the class used to access the resource
     * @param resource the resource name for accessing the resource
     * @throws XmlLoadException if the resource cannot be accessed
     */
    public void include(Class clazz, String resource) throws XmlLoadException {
        try {
            // The stream is opened now but is read only if a schema later refers to this resource.
            LsSchemaInput ls = new LsSchemaInput();
            ls.setByteStream(Legacy.getResourceStream(clazz, resource));
            // The key must equal the system id that the referencing schema uses. A second include
            // under the same name replaces the first entry.
            LsSchemaInput previous = (LsSchemaInput) _includes.put(resource, ls);
            if (previous != null) {
                Util.close(previous.getByteStream());
            }
        } catch (Exception e) {
            throw new XmlLoadException("failed to access " + resource, e);
        }
    }

    /**
     * @see LSResourceResolver#resolveResource(String, String, String, String,
     *      String)
     */
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
            String baseURI) {

        // Lookup uses the system id only. The type, namespace, public id and base URI are not
        // considered.
        LSInput lsInput = (LSInput) _includes.get(systemId);
        // The entry moves to a prefixed key. A repeated request for the same system id then gets
        // null instead of an already consumed stream, while clear() can still find the entry among
        // the values.
        if (lsInput != null) {
            // remove old entry
            _includes.remove(systemId);

            // add new entry
            _includes.put("#%#_#" + systemId, lsInput);
        }

        // Null leaves resolution of unknown system ids to the factory.
        return lsInput;
    }

    /**
     * Implementation of LSInput.
     */
    public static class LsSchemaInput implements LSInput {
        /**
         * See setByteStream().
         */
        InputStream _inputStream = null;

        /**
         * @see org.w3c.dom.ls.LSInput#getCharacterStream()
         */
        public Reader getCharacterStream() {
            // Only the byte stream is carried. Every other getter returns null or false and every
            // other setter discards its value, so the parser reads the include from the byte
            // stream alone.
            return null;
        }

        /**
         * @see org.w3c.dom.ls.LSInput#setCharacterStream(java.io.Reader)
         */
        public void setCharacterStream(Reader characterStream) {
        }

        /**
         * @see org.w3c.dom.ls.LSInput#getByteStream()
         */
        public InputStream getByteStream() {
            return _inputStream;
        }

        /**
         * @see org.w3c.dom.ls.LSInput#setByteStream(java.io.InputStream)
         */
        public void setByteStream(InputStream byteStream) {
            _inputStream = byteStream;
        }

        /**
         * @see org.w3c.dom.ls.LSInput#getStringData()
         */
        public String getStringData() {
            return null;
        }

        /**
         * @see org.w3c.dom.ls.LSInput#setStringData(java.lang.String)
         */
        public void setStringData(String stringData) {
        }

        /**
         * @see org.w3c.dom.ls.LSInput#getSystemId()
         */
        public String getSystemId() {
            return null;
        }

        /**
         * @see org.w3c.dom.ls.LSInput#setSystemId(java.lang.String)
         */
        public void setSystemId(String systemId) {
        }

        /**
         * @see org.w3c.dom.ls.LSInput#getPublicId()
         */
        public String getPublicId() {
            return null;
        }

        /**
         * @see org.w3c.dom.ls.LSInput#setPublicId(java.lang.String)
         */
        public void setPublicId(String publicId) {
        }

        /**
         * @see org.w3c.dom.ls.LSInput#getBaseURI()
         */
        public String getBaseURI() {
            return null;
        }

        /**
         * @see org.w3c.dom.ls.LSInput#setBaseURI(java.lang.String)
         */
        public void setBaseURI(String baseURI) {
        }

        /**
         * @see org.w3c.dom.ls.LSInput#getEncoding()
         */
        public String getEncoding() {
            return null;
        }

        /**
         * @see org.w3c.dom.ls.LSInput#setEncoding(java.lang.String)
         */
        public void setEncoding(String encoding) {
        }

        /**
         * @see org.w3c.dom.ls.LSInput#getCertifiedText()
         */
        public boolean getCertifiedText() {
            return false;
        }

        /**
         * @see org.w3c.dom.ls.LSInput#setCertifiedText(boolean)
         */
        public void setCertifiedText(boolean certifiedText) {
        }
    }
}
