/*
 * Reads and writes a Macro as an XML task file, either as plain XML validated against a combined
 * schema or as an AES-encrypted blob when a password is set. load parses the file named by
 * _filename, validates it against the schema that getSchema builds lazily, and hands the root
 * element to the Macro. save does the reverse, wrapping the Macro element with namespace and
 * schemaLocation attributes. The password field chooses the branch in both methods, so a file
 * saved with a password must be loaded with the same password set. setName and setPassword may be
 * called between operations to retarget or re-key later loads and saves.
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

/*
################################################################################
Class: com.melnerio.offcard.gp.tasks.TaskFile
--------------------------------------------------------------------------------

Description: 
This class represents a task file.


################################################################################
*/
public class TaskFile {

  /**
   * getSchema resolves each of these schema file names relative to this class and combines them
   * into the one schema used to validate task files on load.
   */
  public static final String AuthenticateTaskSchemaFilename = "AuthenticateTask.xsd";
  public static final String EncapsulatedSCP03SchemaFilename = "EncapsulatedSCP03Task.xsd";
  public static final String CloseEncapsulatedSCP03SchemaFilename = "CloseEncapsulatedSCP03Task.xsd";
  public static final String ChannelTasksSchemaFilename = "ChannelTasks.xsd";
  public static final String DataTasksSchemaFilename = "DataTasks.xsd";
  public static final String DeleteTasksSchemaFilename = "DeleteTasks.xsd";
  public static final String GpKeySetTypesSchemaFilename = "GpKeySetTypes.xsd";
  public static final String LoadInstallTasksSchemaFilename = "LoadInstallTasks.xsd";
  public static final String MacroSchemaFilename = "Macro.xsd";
  /**
   * save writes this as the default namespace and as the first half of xsi:schemaLocation; TaskLog
   * reuses it for its XML log.
   */
  public static final String NamespaceUri = "http://www.gi-de.com/offcard/gptasks/1.0";
  public static final String OtaTasksSchemaFilename = "OtaTasks.xsd";
  /**
   * TaskLog passes this prefix when saving its log elements, whereas save here writes the Macro
   * with an empty prefix.
   */
  public static final String Prefix = "ogpt";
  public static final String PinTasksSchemaFilename = "PinTasks.xsd";
  public static final String PutKeyTaskSchemaFilename = "PutKeyTask.xsd";
  public static final String ReportTaskSchemaFilename = "ReportTask.xsd";
  public static final String SchemaFilename = "TaskFile.xsd";
  public static final String SelectAppletTaskSchemaFilename = "SelectAppletTask.xsd";
  public static final String SendApduTaskSchemaFilename = "SendApduTask.xsd";
  public static final String SetCardTypeTaskSchemaFilename = "SetCardTypeTask.xsd";
  public static final String StatusTasksSchemaFilename = "StatusTasks.xsd";
  public static final String MacroExtSchemaFilename = "MacroExt.xsd";
  public static final String OpenHttpSessionTaskSchemaFilename = "OpenHttpSessionTask.xsd";
  public static final String CloseHttpSessionTaskSchemaFilename = "CloseHttpSessionTask.xsd";
  public static final String HttpParametersSchemaFilename = "HttpParameters.xsd";
  public static final String TriggerSmsParametersSchemaFilename = "TriggerSmsParameters.xsd";
  public static final String HttpResponseParametersSchemaFilename = "HttpResponseParameters.xsd";

  /*
   * Attributes
   */
  protected Macro _macro = new Macro();
  /**
   * Both load and save use this path; setName changes it so that a later save writes elsewhere.
   */
  protected String _filename;
  /**
   * Built on first use and cached for the life of this instance; it stays null if building fails,
   * so the next call retries.
   */
  private XmlSchema _schema = null;
  /**
   * When non-null, load and save use the encrypted format; null means plain XML.
   */
  private String _password;

  /*
   * Operations
   */
  public TaskFile(String filename) {
    _filename = Util.assign(filename);
  }

  public Macro getMacro() {
    return _macro;
  }

  /**
   * Returns the (filesystem) name of this task file.
   */
  public String getName() {
    return _filename;
  }

  private XmlSchema getSchema() throws XmlLoadException {
    // Only the first successful call pays the cost of loading all the schema files.
    if (_schema == null) {
      XmlSchemaBuilder factory = new XmlSchemaBuilder();
      try {
        // CommonTypes.xsd is loaded relative to OffcardConfig rather than this class and is added
        // before the included task schemas; TaskFile.xsd is added last.
        factory.add(OffcardConfig.class, "CommonTypes.xsd");
        factory.include(getClass(), GpKeySetTypesSchemaFilename);
        factory.include(getClass(), AuthenticateTaskSchemaFilename);
        factory.include(getClass(), EncapsulatedSCP03SchemaFilename);
        factory.include(getClass(), CloseEncapsulatedSCP03SchemaFilename);
        factory.include(getClass(), ChannelTasksSchemaFilename);
        factory.include(getClass(), DataTasksSchemaFilename);
        factory.include(getClass(), DeleteTasksSchemaFilename);
        factory.include(getClass(), LoadInstallTasksSchemaFilename);
        factory.include(getClass(), OtaTasksSchemaFilename);
        factory.include(getClass(), PinTasksSchemaFilename);
        factory.include(getClass(), PutKeyTaskSchemaFilename);
        factory.include(getClass(), ReportTaskSchemaFilename);
        factory.include(getClass(), SelectAppletTaskSchemaFilename);
        factory.include(getClass(), SendApduTaskSchemaFilename);
        factory.include(getClass(), SetCardTypeTaskSchemaFilename);
        factory.include(getClass(), StatusTasksSchemaFilename);
        factory.include(getClass(), MacroSchemaFilename);
        factory.include(getClass(), OpenHttpSessionTaskSchemaFilename);
        factory.include(getClass(), CloseHttpSessionTaskSchemaFilename);
        factory.include(getClass(), HttpParametersSchemaFilename);
        factory.include(getClass(), TriggerSmsParametersSchemaFilename);
        factory.include(getClass(), HttpResponseParametersSchemaFilename);
        factory.add(getClass(), SchemaFilename);
      } catch (XmlLoadException e) {
        // on error unload the (partial?) schema
        factory.clear();
        // The factory is cleared before rethrowing so that no partly built schema is kept, and
        // _schema is left null.
        throw e;
      }
      _schema = factory.createSchema();
    }
    return _schema;
  }

  private void includeClassByName(XmlSchemaBuilder factory, String className, String xsdFileName) throws XmlLoadException {
    Class clazz = null;
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      // ignore
    }
    if (clazz != null) {
      factory.include(clazz, xsdFileName);
    }
  }

  /**
   * Loads the Macro from the taskfile.<br>
   * The taskfile is verified against the XML schema before actually loading.<br>
   * If this succeeds the taskfile can be assumed to be correct and complete.<br>
   * 
   * @throws XmlLoadException Thrown if an error occurred during load.
   */
  public void load() throws XmlLoadException {
    // A set password selects the encrypted branch; otherwise the file is read as plain XML, and
    // loading or validation errors propagate unchanged instead of being wrapped.
    if (_password != null) {
      // encrypted file
      FileInputStream fis = null;
      try {
        Cryptography cryptography = Cryptography.getInstance();
        // The UTF-8 password is hashed with SHA-1, which yields 20 bytes, and getRight(16) keeps
        // 16 of them for a 128-bit AES key; save derives the key the same way, so the two must
        // stay in step.
        Bytes key = cryptography.hash("SHA1", new Bytes(_password.getBytes("UTF-8"))).getRight(16);
        fis = new FileInputStream(_filename);
        Bytes enc = Util.read(fis, 1024);
        // The whole file is decrypted with the same algorithm string that save uses, then decoded
        // as UTF-8 and parsed with schema validation.
        Bytes plane = cryptography.decipher("AES/CBC/ISO9797-1M2Padding", key, null, enc);
        String xmlString = plane.toString("UTF-8");
        Document document = Legacy.createDocument(xmlString, getSchema());
        _macro.loadXml(document.getDocumentElement());
      } catch (Exception e) {
        // Every failure in this branch, whether from decryption, parsing, validation or I/O,
        // surfaces as one XmlLoadException that names the file.
        throw new XmlLoadException(this, "unable to load encrypted file: " + _filename, e);
      } finally {
        try {
          // The stream is null if opening the file failed; close errors are ignored so they cannot
          // mask the outcome of the load.
          if (fis != null) {
            fis.close();
          }
        } catch (IOException e) {
          // ignore
        }
      }
    } else {
      // plain file
      Document document = Util.Dom.loadDocument(_filename, getSchema());
      _macro.loadXml(document.getDocumentElement());
    }
  }

  /**
   * Saves the Macro to the taskfile.
   * 
   * @throws XmlSaveException Thrown if an error occurred during save.
   */
  public void save() throws XmlSaveException {
    try {
      Document document = Util.Dom.createDocument();
      // The Macro serializes itself into an unattached Helper element, and the element it returns
      // is appended below as the document root.
      Element element = _macro.saveXml(document.createElement("Helper"), NamespaceUri, "", "Macro");

      // add (target-) information to document
      element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", TaskFile.NamespaceUri);
      // Declares the xsi prefix so that the schemaLocation attribute on the next line resolves;
      // schemaLocation pairs the namespace with TaskFile.xsd.
      element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      element.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", NamespaceUri + " " + SchemaFilename);
      document.appendChild(element);

      // The DOM is built before this branch, so both formats carry identical XML content.
      if (_password != null) {
        // encrypted file
        Cryptography cryptography = Cryptography.getInstance();
        Bytes key = cryptography.hash("SHA1", new Bytes(_password.getBytes("UTF-8"))).getRight(16);
        String macroString = Util.Dom.saveDocument(document);
        // The serialized XML is encoded as UTF-8 and enciphered with the key derived exactly as in
        // load.
        Bytes enc = cryptography.encipher("AES/CBC/ISO9797-1M2Padding", key, null, new Bytes(macroString.getBytes("UTF-8")));
        Util.createFile(new File(_filename), enc);
      } else {
        // plain file
        Util.Dom.saveDocument(document, _filename);
      }
    } catch (XmlLoadException e) {
      // An XmlLoadException raised in this block is reported as a failure to create the DOM.
      throw new XmlSaveException("failed to instantiate DOM", e);
    } catch (XmlSaveException e) {
      // rethrow
      throw e;
    } catch (Exception e) {
      // Other exceptions, such as encoding or cipher errors, are wrapped here, while
      // XmlSaveException passes through unwrapped by the previous catch.
      throw new XmlSaveException("failed to construct DOM", e);
    }
    // saved
  }

  public void setMacro(Macro macro) {
    Util.assertParameter(macro);
    // Replaces the macro that save writes; a later load fills whatever macro is current through
    // loadXml.
    _macro = macro;
  }

  /**
   * Resets the (filesystem) name of this task file to the specified one. At a later saving the taskfile will be saved using the
   * specified name.
   */
  public void setName(String filename) {
    // Only the path changes; the macro and password stay, so a later load or save targets the new
    // file.
    _filename = Util.assign(filename);
  }

  public void acceptUpdateHandler(ITaskUpdateHandler handler) {
    // The handler is given this task file before the macro receives it.
    handler.setTaskFile(this);
    _macro.acceptUpdateHandler(handler);
  }

  public void setPassword(String password) {
    // Setting null switches both load and save back to plain XML.
    _password = password;
  }

  // end of class TaskFile
};
