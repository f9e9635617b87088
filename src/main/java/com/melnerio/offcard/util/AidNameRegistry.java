/*
 * Keeps one process-wide list of named AIDs that backs the name lookup in Aid.toString, stored as
 * an XML file in the configured resource directory and validated against a schema. The list starts
 * from a bundled default document through reset. load replaces it with the file's entries, or
 * writes the defaults out when the file is missing, and save writes the current list back. The
 * register methods add or rename entries, finding existing ones through the list's indexOf, and
 * equals reports whether the file on disk matches the list in memory.
 */
package com.melnerio.offcard.util;

import com.melnerio.offcard.IOffcardRegistry;
import com.melnerio.offcard.OffcardConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registry of AID names.
 */
public class AidNameRegistry implements IOffcardRegistry
{
    /**
     * Created lazily on the first getInstance call; the constructor already fills it with the
     * bundled defaults.
     */
    private static AidNameRegistry _instance = null;
    public static AidNameRegistry getInstance()
    {
        if (_instance == null)
            _instance = new AidNameRegistry();

        return _instance;
    }

    public final static String InstanceFilename = "AidNames.xml";
    public final static String NamespaceUri =
        "http://www.gi-de.com/offcard/aidnames/1.0";
    public final static String SchemaFilename = "AidNames.xsd";

    /**
     * Skeleton document holding an empty root element with the namespace and a schemaLocation
     * pointing at the schema file; save fills the root with one child per AID.
     */
    private static final String InstanceFileContent;
    static
    {
        StringBuffer buf = new StringBuffer();

        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buf.append("<AidNames ");

        buf.append("xmlns=\"");
        buf.append(NamespaceUri);
        buf.append("\" ");

        buf.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");

        buf.append("xsi:schemaLocation=\"");
        buf.append(NamespaceUri);
        buf.append(" ");
        buf.append(SchemaFilename);
        buf.append("\"/>");

        InstanceFileContent = buf.toString();
    }

    /**
     * Aid objects in registration order; lookups go through indexOf and lastIndexOf, so each
     * search scans the list.
     */
    private List _aids = new ArrayList();
    /**
     * Built on the first getSchema call and reused by load and equals.
     */
    private XmlSchema _schema = null;

    private AidNameRegistry()
    {
        reset();
    }

    public void clear()
    {
        _aids.clear();
    }

    /**
     * Compares the saved file with memory, not this object with another: false when the file is
     * missing, when the counts differ, or when any file entry has no equal AID in the list or has
     * a different name. For example, a list of 3 AIDs against a file of 3 with one entry renamed
     * gives false.
     */
    public boolean equals()
    throws com.melnerio.offcard.util.XmlLoadException
    {
        File resourceFile = new File(
            OffcardConfig.getInstance().getResourcePath(), InstanceFilename);

        boolean fileExists = false;
        try
        {
            fileExists = resourceFile.exists();
        }
        catch (Exception e)
        {
            throw new XmlLoadException(
                "failed accessing " + resourceFile.getPath(), e);
        }

        if (!fileExists)
            return false;

        Document document = Util.Dom.loadDocument(
            resourceFile.getAbsolutePath(), getSchema());
        NodeList list = document.getElementsByTagName(
            Aid.Xml.ElementName.getLocalName());

        // Equal counts, plus each file entry being found in the list, is taken as a match.
        if (_aids.size() != list.getLength())
            return false;

        for (int i = 0; i < list.getLength(); i++)
        {
            Aid aid = new Aid((Element)list.item(i));
            int index = _aids.indexOf(aid);
            if (index < 0)
                return false;
            Aid aidCompare = (Aid)_aids.get(index);
            if (!aidCompare.getName().equals(aid.getName()))
                return false;
        }

        return true;
    }

    public Aid[] getAids()
    {
        return (Aid[])_aids.toArray(new Aid[_aids.size()]);
    }

    public String getName(Bytes aid)
    {
        // When no entry matches the result is the empty string, which Aid.toString reads as no
        // name.
        int index = _aids.lastIndexOf(aid);
        if (index < 0)
            return "";
        else
            return ((Aid)_aids.get(index)).getName();
    }

    private XmlSchema getSchema()
    throws XmlLoadException
    {
        // If either schema file fails to load, the builder is cleared and the error rethrown,
        // leaving _schema null so the next call tries again.
        if (_schema == null)
        {
            XmlSchemaBuilder factory = new XmlSchemaBuilder();
            try
            {
                factory.add(OffcardConfig.class, "CommonTypes.xsd");
                factory.add(getClass(), SchemaFilename);
            }
            catch (XmlLoadException e)
            {
                factory.clear();
                throw e;
            }
            _schema = factory.createSchema();
        }
        return _schema;
    }

    public void load()
    throws com.melnerio.offcard.util.XmlLoadException
    {
        File resourceFile = new File(
            OffcardConfig.getInstance().getResourcePath(), InstanceFilename);

        boolean fileExists = false;
        try
        {
            fileExists = resourceFile.exists();
        }
        catch (Exception e)
        {
            throw new XmlLoadException(
                "failed accessing " + resourceFile.getPath(), e);
        }

        if (fileExists)
        {
            // Entries are dropped before parsing; an XmlLoadException restores the bundled
            // defaults before it is rethrown.
            clear();

            try
            {
                Document document = Util.Dom.loadDocument(
                    resourceFile.getAbsolutePath(), getSchema());
                NodeList list = document.getElementsByTagName(
                    Aid.Xml.ElementName.getLocalName());
                for (int i = 0; i < list.getLength(); i++)
                {
                    register(new Aid((Element)list.item(i)));
                }
            }
            catch (XmlLoadException e)
            {
                reset();
                throw e;
            }
        }
        else
        {
            // When the file is missing, the list starts from the defaults and they are written out
            // so the next load finds a file; a write failure surfaces as XmlLoadException.
            reset();
            try
            {
                save();
            }
            catch (XmlSaveException e)
            {
                throw new XmlLoadException(
                    "failed to create " + resourceFile.getPath(), e);
            }
        }
    }

    private void register(Aid aid)
    {
        // Entries under 5 bytes are rejected; reset swallows this per entry, while load lets it
        // propagate.
        if (aid.getLength() < 5)
        {
            throw new IllegalArgumentException("aid value too short");
        }

        // An AID that is already listed keeps its object and only takes the new name.
        int index = _aids.indexOf(aid);
        if (index < 0)
        {
            _aids.add(aid);
        }
        else
        {
            ((Aid)_aids.get(index)).setName(aid.getName());
        }
    }

    /**
     * Adds aid only when its bytes are not yet listed, renaming it first while its name appears in
     * the list's text; an AID already present is left untouched, name included.
     */
    public void registerAliasAid(Bytes aid, String name)
    {
      if (aid.getLength() < 5)
      {
        throw new IllegalArgumentException("aid value too short");
      }

      int index = _aids.indexOf(aid);

      if (index < 0)
      {
    	  String aidName = name;

    	  // increment the alias counter until the name is no longer in use
    	  while (_aids.toString().indexOf(name) > 0)
    	  {
    		  int fromIndex = name.lastIndexOf("Alias");
    		  String aliasAID = name.substring(fromIndex + 5, name.length());
    		  int count = Integer.parseInt(aliasAID) + 1;
    		  aidName = replaceString(name ,"Alias" + aliasAID ,"Alias" + count);
    		  name = aidName;
        }

        _aids.add(new Aid(aid, Util.assign(aidName)));
      }
    }

    /**
     * Replaces only the first occurrence of find; with no occurrence, the phrase comes back
     * unchanged.
     */
    private String replaceString(String phrase, String find, String replace)
    {
      int index = phrase.indexOf(find);
      if (index < 0)
        return phrase;
      else
      {
        StringBuffer str = new StringBuffer();
        str.append(phrase.substring(0, index));
        str.append(replace);
        str.append(phrase.substring(index + find.length()));
        return str.toString();
      }
    }

    /**
     * Wraps new bytes in a fresh Aid; a known AID is renamed in place instead.
     */
    public void register(Bytes aid, String name)
    {
        if (aid.getLength() < 5)
        {
            throw new IllegalArgumentException("aid value too short");
        }

        int index = _aids.indexOf(aid);
        if (index < 0)
        {
            _aids.add(new Aid(aid, Util.assign(name)));
        }
        else
        {
            ((Aid)_aids.get(index)).setName(name);
        }
    }

    public void register(String aid, String name)
    {
        register(new Bytes(aid), name);
    }

    /**
     * Removes the first entry equal to aid and reports whether one was found.
     */
    public boolean remove(Bytes aid)
    {
        return _aids.remove(aid);
    }

    public boolean remove(String aid)
    {
        return remove(new Bytes(aid));
    }

    /**
     * Rebuilds the list from the InstanceFilename resource bundled beside this class. Every
     * failure, for the whole document or for a single entry, is ignored, so the list may end up
     * empty or partial.
     */
    public void reset()
    {
        clear();

        try
        {
            Document document = Legacy.getResourceDocument(
                this.getClass(), InstanceFilename);

            NodeList list = document.getElementsByTagName(Aid.Xml.ElementName.getLocalName());

            for (int i = 0; i < list.getLength(); i++)
            {
                try
                {
                    register(new Aid((Element)list.item(i)));
                }
                catch (Exception ignored) { }
            }
        }
        catch (Exception ignored) { }
    }

    public void save()
    throws com.melnerio.offcard.util.XmlSaveException
    {
        File resourceFile = new File(
            OffcardConfig.getInstance().getResourcePath(), InstanceFilename);

        try
        {
            Document document = Util.Dom.createDocument(InstanceFileContent);
            Element root = document.getDocumentElement();

            Iterator iter = _aids.iterator();
            while(iter.hasNext())
            {
                Aid aid = (Aid)iter.next();
                // Each Aid appends its own element under the root in the registry namespace; the
                // null local name makes it use the Aid element name.
                aid.saveXml(root, NamespaceUri, null, null);
            }

            Util.Dom.saveDocument(document, resourceFile.getAbsolutePath());
        }
        catch (XmlLoadException e)
        {
            // A failure while building the document surfaces as XmlSaveException naming the target
            // file.
            throw new XmlSaveException(
                "failed to create " + resourceFile.getPath(), e);
        }
    }

}
