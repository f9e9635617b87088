/*
 * Persists a MacroCollection as one XML file, either as plain XML or AES-encrypted with a key
 * derived from a password. load parses the file, validates it against a schema that getSchema
 * assembles once from the root MacroFile.xsd and the task XSD files it includes, and hands the
 * document root to the collection. save asks the collection to serialize itself under a Macros
 * root element and writes the result. setPassword must be called before load or save for the
 * encrypted form to be used. Both directions derive the key the same way, so a file saved with a
 * password loads only with that same password.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.OffcardConfig;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;
import com.melnerio.offcard.util.XmlSchema;
import com.melnerio.offcard.util.XmlSchemaBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * file storage of macros.<br>
 *
 * @see MacroCollection
 */
public class MacroFile {
    /**
     * Resource names of the XSD files that getSchema adds or includes, resolved relative to this
     * class; the namespace and prefix below are also used by the task classes to build their XML
     * element names.
     */
    public final static String AuthenticateTaskSchemaFilename = "AuthenticateTask.xsd";
    public final static String EncapsulatedSCP03TaskSchemaFilename = "EncapsulatedSCP03Task.xsd";
    public final static String CloseEncapsulatedSCP03TaskSchemaFilename = "CloseEncapsulatedSCP03Task.xsd";
    public final static String ChannelTasksSchemaFilename = "ChannelTasks.xsd";
    public final static String DataTasksSchemaFilename = "DataTasks.xsd";
    public final static String DeleteTasksSchemaFilename = "DeleteTasks.xsd";
    public final static String GpKeySetTypesSchemaFilename = "GpKeySetTypes.xsd";
    public final static String LoadInstallTasksSchemaFilename = "LoadInstallTasks.xsd";
    public final static String MacroSchemaFilename = "Macro.xsd";
    /**
     * Target namespace, written as the default namespace of the saved root element and paired with
     * SchemaFilename in its xsi:schemaLocation.
     */
    public final static String NamespaceUri = "http://www.gi-de.com/offcard/gptasks/1.0";
    public final static String OtaTasksSchemaFilename = "OtaTasks.xsd";

    /**
     * namespace prefix for GP tasks
     */
    public final static String Prefix = "ogpt";
    public final static String PinTasksSchemaFilename = "PinTasks.xsd";
    public final static String PutKeyTaskSchemaFilename = "PutKeyTask.xsd";
    public final static String ReportTaskSchemaFilename = "ReportTask.xsd";
    /**
     * name of the root XSD document
     */
    public final static String SchemaFilename = "MacroFile.xsd";
    public final static String SelectAppletTaskSchemaFilename = "SelectAppletTask.xsd";
    public final static String SendApduTaskSchemaFilename = "SendApduTask.xsd";
    public final static String SetCardTypeTaskSchemaFilename = "SetCardTypeTask.xsd";
    public final static String StatusTasksSchemaFilename = "StatusTasks.xsd";
    public final static String OpenHttpSessionTaskSchemaFilename = "OpenHttpSessionTask.xsd";
    public final static String CloseHttpSessionTaskSchemaFilename = "CloseHttpSessionTask.xsd";
    public final static String HttpParametersSchemaFilename = "HttpParameters.xsd";
    public final static String TriggerSmsParametersSchemaFilename = "TriggerSmsParameters.xsd";
    public final static String HttpResponseParametersSchemaFilename = "HttpResponseParameters.xsd";

    /**
     * Macros held in memory; load fills this collection from the file and save serializes it, and
     * the instance is never replaced here.
     */
    protected MacroCollection _collection = new MacroCollection();

    protected String _filename;

    /**
     * When non-null, load and save use the encrypted file form; null means plain XML.
     */
    private String _password;

    /**
     * Compiled schema, cached after the first successful getSchema call and reused by every later
     * load.
     */
    private XmlSchema _schema = null;

    public MacroFile(String filename) {
        _filename = Util.assign(filename);
    }

    /**
     * @return macro collection
     */
    public MacroCollection getCollection() {
        return _collection;
    }

    /**
     * Registers the handler with this file first, then lets the collection pass it on to its
     * macros.
     */
    public void acceptUpdateHandler(ITaskUpdateHandler handler) {
        handler.setMacroFile(this);
        _collection.acceptUpdateHandler(handler);
    }

    /**
     * @return file name
     */
    public String getName() {
        return _filename;
    }

    /**
     * Builds the validation schema on first use. CommonTypes.xsd comes from the OffcardConfig
     * class resources, each task XSD is included, and the root MacroFile.xsd is added last before
     * the schema is created.
     */
    private XmlSchema getSchema()
            throws XmlLoadException {
        if (_schema == null) {
            XmlSchemaBuilder factory = new XmlSchemaBuilder();
            try {
                factory.add(OffcardConfig.class, "CommonTypes.xsd");
                factory.include(this.getClass(), GpKeySetTypesSchemaFilename);
                factory.include(this.getClass(), AuthenticateTaskSchemaFilename);
                factory.include(this.getClass(), EncapsulatedSCP03TaskSchemaFilename);
                factory.include(this.getClass(), CloseEncapsulatedSCP03TaskSchemaFilename);
                factory.include(this.getClass(), ChannelTasksSchemaFilename);
                factory.include(this.getClass(), DataTasksSchemaFilename);
                factory.include(this.getClass(), DeleteTasksSchemaFilename);
                factory.include(this.getClass(), LoadInstallTasksSchemaFilename);
                factory.include(this.getClass(), OtaTasksSchemaFilename);

                factory.include(this.getClass(), PinTasksSchemaFilename);

                factory.include(this.getClass(), PutKeyTaskSchemaFilename);
                factory.include(this.getClass(), ReportTaskSchemaFilename);
                factory.include(this.getClass(), SelectAppletTaskSchemaFilename);
                factory.include(this.getClass(), SendApduTaskSchemaFilename);
                factory.include(this.getClass(), SetCardTypeTaskSchemaFilename);
                factory.include(this.getClass(), StatusTasksSchemaFilename);
                factory.include(this.getClass(), MacroSchemaFilename);

                factory.include(this.getClass(), OpenHttpSessionTaskSchemaFilename);
                factory.include(this.getClass(), CloseHttpSessionTaskSchemaFilename);
                factory.include(this.getClass(), HttpParametersSchemaFilename);
                factory.include(this.getClass(), TriggerSmsParametersSchemaFilename);
                factory.include(this.getClass(), HttpResponseParametersSchemaFilename);

                factory.add(this.getClass(), SchemaFilename);
            } catch (XmlLoadException ex) {
                // If a resource fails, everything added so far is discarded and the exception is
                // rethrown; _schema stays null, so the next call starts the build again from
                // scratch.
                factory.clear();
                throw ex;
            }
            _schema = factory.createSchema();
        }
        return _schema;
    }

    public void load()
            throws XmlLoadException {
        if (_password != null) {
            // decrypt file with password-derived key
            FileInputStream fis = null;
            try {
                Cryptography cryptography = Cryptography.getInstance();
                // The key is the rightmost 16 bytes of the SHA-1 digest of the UTF-8 password:
                // SHA-1 yields 20 bytes, so digest bytes 5 through 20 become the AES key. save
                // derives it the same way.
                Bytes key = cryptography.hash("SHA1", new Bytes(_password.getBytes("UTF-8"))).getRight(16);
                fis = new FileInputStream(_filename);
                Bytes enc = Util.read(fis, 1024);
                // The transformation string and null third argument must match the encipher call
                // in save for an encrypted file to round-trip.
                Bytes plane = cryptography.decipher("AES/CBC/ISO9797-1M2Padding", key, null, enc);
                String xmlString = plane.toString("UTF-8");
                // The decrypted text is parsed and validated against the same schema as a plain
                // file.
                Document document = Legacy.createDocument(xmlString, getSchema());
                _collection.loadXml(document.getDocumentElement());
            } catch (Exception ex) {
                // Any failure in reading, decrypting or parsing ends up in one XmlLoadException
                // that carries the file name and the original cause.
                throw new XmlLoadException(this, "unable to load encrypted file: " + _filename, ex);
            } finally {
                // Closing is attempted whatever happened above; an IOException from close is
                // ignored so it cannot replace the load outcome.
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException ex) {
                }
            }
        } else {
            // Plain path: the file is parsed and validated in one step, and its exceptions
            // propagate unchanged.
            Document document = Util.Dom.loadDocument(_filename, getSchema());
            _collection.loadXml(document.getDocumentElement());
        }
    }

    public void save()
            throws XmlSaveException {
        try {
            Document document = Util.Dom.createDocument();
            // The Helper element only serves as a parent for the collection's saveXml; the
            // returned Macros element, with an empty prefix in NamespaceUri, becomes the document
            // root below.
            Element element = _collection.saveXml(document.createElement("Helper"), NamespaceUri, "", "Macros");
            // Declaring NamespaceUri as the default namespace and binding the xsi prefix lets the
            // unprefixed output carry a schemaLocation hint that points at MacroFile.xsd.
            element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NamespaceUri);
            element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", NamespaceUri + " " + MacroFile.SchemaFilename);
            document.appendChild(element);
            // The encrypted form first serializes the DOM to a string, then encrypts its UTF-8
            // bytes and writes them to the file instead of XML.
            if (_password != null) {
                // encrypt file with password-derived key
                Cryptography cryptography = Cryptography.getInstance();
                Bytes key = cryptography.hash("SHA1", new Bytes(_password.getBytes("UTF-8"))).getRight(16);
                String macroString = Util.Dom.saveDocument(document);
                Bytes enc = cryptography.encipher("AES/CBC/ISO9797-1M2Padding", key, null, new Bytes(macroString.getBytes("UTF-8")));
                Util.createFile(new File(_filename), enc);
            } else
                Util.Dom.saveDocument(document, _filename);
        } catch (XmlLoadException ex) {
            // An XmlLoadException here comes from building the DOM and is reported as a save
            // failure. XmlSaveExceptions pass through unchanged, and anything else is wrapped.
            throw new XmlSaveException("failed to instantiate DOM", ex);
        } catch (XmlSaveException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlSaveException("failed to construct DOM", ex);
        }
    }

    public void setName(String filename) {
        _filename = Util.assign(filename);
    }

    /**
     * Takes effect on the next load or save; passing null switches back to plain XML.
     */
    public void setPassword(String pw) {
        _password = pw;
    }
}
