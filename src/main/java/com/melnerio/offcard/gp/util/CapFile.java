/*
 * Loads a Java Card CAP archive (a zip) from raw bytes, from an XML element or from a file path,
 * and unpacks its component entries into a cache keyed by component name. From that cache it
 * derives the package AID, the applet AIDs and a cached SHA-1 hash. Each constructor calls
 * readFile or unzipAndParseBinaryContent, which go through unzipAndParseComponents; that method
 * calls entryToComponentName for each zip entry and then assignComponentCache. The raw zip in
 * _binaryCache backs XML saving and the disk comparisons in isStale and reload. The per-component
 * load flags in _componentSettings decide which components getLoadData packs into a C4 TLV.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

/**
 * Class that represents a CAP file and contains utility functions.
 */
public class CapFile implements ICapFile, Serializable
{
    private static final long serialVersionUID = -6567819291892331062L;

    /**
     * Maximum CAP file size supported. This is set to 16MB and can be overwritten by the
     * application.
     */
    public static int MaxCapFileSize = 16 * 1024 * 1024;


    /**
     * Internal class to administer relevant component settings of a CAP file.
     */
    private static class ComponentSettings implements Serializable
    {
        private static final long serialVersionUID = -8453081426949514172L;
        /**
         * Decides whether getLoadData and getLoadDataSize include this component; getCapFileHash
         * ignores it.
         */
        private boolean _load;

        private ComponentSettings(boolean load)
        {
            _load = load;
        }

        /**
         * Returns the load option.
         * 
         * @return load option.
         */
        boolean getLoadOption()
        {
            return _load;
        }

        /**
         * Assigns the load option.
         * 
         * @param load
         *            Load option.
         */
        void setLoadOption(boolean load)
        {
            _load = load;
        }
    }


    /**
     * Provides information required for XML conversion.
     */
    public interface Xml
    {
        /**
         * XML element name used to save the data. Object can be loaded only from that type of
         * XML element.
         */
        public static final XmlElementName ElementName = new XmlElementName("CapFile");

        /**
         * XML element name of sub-element used to save the data to XML.
         */
        public static final String ContentElementName = "Content";

        /**
         * XML static element name used to save Cap file hash to XML.
         */
        public static final String CapFileHashElementName = "CapFileHash";

        /**
         * XML attribute name used to write filename or URI of the CAP file. Optional.
         */
        public static final String UriAttributeName = "Uri";

        /**
         * XML attribute name used to write the package name. Optional.
         */
        public static final String NameAttributeName = "Name";

        /**
         * XML attribute name used to write the CAP content update mode. Optional.
         */
        public static final String ContentUpdateAttributeName = "ContentUpdate";
    }


    /**
     * Raw zip bytes of the CAP as last parsed; saveXml embeds them as Base64, and isStale and
     * reload compare the file on disk against them.
     */
    private Bytes _binaryCache = new Bytes();
    /**
     * Maps component name strings from ComponentId.getName() to component bytes;
     * assignComponentCache replaces the whole map on each successful parse.
     */
    private Map _componentCache = new HashMap();
    /**
     * Transient, so writeObject and readObject carry it as name/settings pairs; its key order sets
     * the order in which getLoadData checks and appends components.
     */
    private transient TreeMap _componentSettings;
    /**
     * Stays null until it is set or read from XML; writeObject stores it as a string.
     */
    private transient CapContentUpdateMode _contentUpdateMode;
    /**
     * Disk content that isStale(true) last reported as changed, so that the same change is
     * reported only once.
     */
    private Bytes _staleStamp = new Bytes();
    /**
     * Path resolved through CapFilePathBuilder.createFullPath on every disk access; it stays empty
     * when the object is built from bytes.
     */
    private String _filename = "";
    private String _name = "";
    private Aid _packageAid;
    private Aid[] _appletAids;
    /**
     * SHA-1 over the default component set; it is recomputed on each parse and made read-only.
     */
    private Bytes _hash;


    /**
     * Every component defaults to being loaded except Descriptor and Debug; only these twelve ids
     * have settings, so other ids passed to getLoadOption or setLoadOption fail with
     * NullPointerException.
     */
    private CapFile()
    {
        _componentSettings = new TreeMap();
        _componentSettings.put(ICapFile.ComponentId.Header, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.Directory, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.Import, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.Applet, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.Class, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.Method, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.StaticField, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.Export, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.ConstantPool, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.Reflocation, new ComponentSettings(true));
        _componentSettings.put(ICapFile.ComponentId.Descriptor, new ComponentSettings(false));
        _componentSettings.put(ICapFile.ComponentId.Debug, new ComponentSettings(false));
    }


    /**
     * Constructs and loads object from cap file binary content.
     * 
     * @param bytes
     *            Content of cap file.
     * @exception NullPointerException
     *                If argument 'bytes' is a null-reference.
     * @exception InvalidDataException
     *                Cap file contains invalid or incomplete content.
     */
    public CapFile(Bytes bytes)
    {
        // this() must run first because parsing iterates _componentSettings.
        this();
        unzipAndParseBinaryContent(bytes);
    }

    /**
     * Constructs and loads object from XML element.
     * 
     * @param element
     *            XML element containing the CapFile data.
     * @exception NullPointerException
     *                If function argument is a null-reference.
     * @exception XmlLoadException
     *                Invalid or incomplete XML.
     */
    public CapFile(Element element) throws XmlLoadException
    {
        this();
        try
        {
            // Overwrite settings
            _name = element.getAttribute(Xml.NameAttributeName);
            // DOM getAttribute returns an empty string for an absent attribute, so _name and
            // _filename become "" rather than null.
            _filename = element.getAttribute(Xml.UriAttributeName);

            try
            {
                // If fromName throws for any reason, the exception is swallowed and the mode stays
                // null.
                _contentUpdateMode = CapContentUpdateMode.fromName(element
                        .getAttribute(Xml.ContentUpdateAttributeName));
            }
            catch (Exception ignore)
            {}

            // Get the content
            Element content = Util.Dom.getElementByTagNameNsAsserted(element,
                    Xml.ContentElementName);
            // An empty Content element means the CAP is read from the Uri attribute's path instead
            // of from embedded data.
            String capFileData = content.getTextContent();
            if (capFileData.length() > 0)
            {
                // _binaryCache is set to the decoded bytes only after they parse successfully.
                unzipAndParseBinaryContent(Legacy.fromBase64(capFileData));
            }
            else
            {
                // Without content, the filename must not be empty
                readFile();
            }
        }
        catch (XmlLoadException e)
        {
            // Rethrown unchanged so it is not wrapped twice; parse errors and path errors from
            // CapFilePathBuilder are wrapped below.
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, "CAP file not available or invalid!", e);
        }
    }

    /**
     * Constructs and loads object from file with specified filename.
     * 
     * @param filename
     *            File name, absolute or relative (depending on JVM).
     * @exception NullPointerException
     *                If argument 'filename' is a null-reference.
     * @exception InvalidDataException
     *                Cap file contains invalid or incomplete content.
     */
    public CapFile(String filename)
    {
        this();
        _filename = filename;
        // _filename must be assigned before this call because readFile resolves the path from it.
        readFile();
    }


    /**
     * Checks a freshly unzipped component map, installs it, then derives the package AID and name,
     * the applet AIDs and the default hash; packageName is the fallback name taken from the zip
     * path or the file name.
     */
    private void assignComponentCache(HashMap componentCache, String packageName)
    {
        // Make sure all mandatory components are there
        {
            Iterator iter = _componentSettings.keySet().iterator();
            while (iter.hasNext())
            {
                ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
                if (id.isMandatory() && !componentCache.containsKey(id.getName()))
                {
                    throw new InvalidDataException("Invalid or incomplete CAP file content");
                }
            }
        }

        _componentCache = componentCache;

        // Get the package Aid
        {
            Bytes headerComponent = (Bytes) _componentCache.get(ICapFile.ComponentId.Header
                    .getName());
            // Size of the whole component: 3 for the tag byte plus the two length bytes, plus the
            // big-endian length stored at bytes 1 and 2. For example, length bytes 0x00 0x14 give
            // 3 + 20 = 23.
            int size = 3 + (headerComponent.get(1) << 8 | headerComponent.get(2));
            // The package AID length byte sits at fixed offset 12, and the AID bytes follow it.
            int offset = 12;
            int aidLength = headerComponent.get(offset++);
            _packageAid = new Aid(headerComponent, offset, aidLength);
            offset += aidLength;
            Bytes name;
            // A package name exists only when bytes remain inside the declared size; for example,
            // with size 23 and a 7-byte AID, offset goes 12 -> 13 -> 20, and 20 < 23, so the name
            // length is read at 20.
            if (offset < size)
            {
                int nameLength = headerComponent.get(offset++);
                name = headerComponent.getMid(offset, nameLength);
                try
                {
                    // Slashes become dots, turning com/example/pkg into com.example.pkg; if UTF-8
                    // decoding throws, the name falls back to packageName.
                    _packageAid.setName(name.toString("UTF-8").replace('/', '.'));
                }
                catch (Exception e)
                {
                    // Invalid UTF-8
                    _packageAid.setName(packageName);
                }
            }
            else
            {
                // Use package name from directory path
                _packageAid.setName(packageName);
            }
        }

        // Get the applet Aids
        {
            Bytes appletComponent = (Bytes) _componentCache
                    .get(ICapFile.ComponentId.Applet.getName());
            // A CAP without an Applet component gets an empty array, so callers never receive
            // null.
            if (appletComponent == null)
            {
                _appletAids = new Aid[0];
            }
            else
            {
                // The applet count byte follows the tag and the two length bytes.
                int offset = 3;
                int count = appletComponent.get(offset++);
                _appletAids = new Aid[count];
                for (int i = 0; i < count; i++)
                {
                    int aidLength = appletComponent.get(offset++);
                    _appletAids[i] = new Aid(appletComponent, offset, aidLength);
                    // Each entry is skipped as its AID plus 2 more bytes. For count 1 and AID
                    // length 9: the length byte is read at 4, the AID covers 5..13, and the next
                    // offset is 5 + 9 + 2 = 16.
                    offset += aidLength + 2;
                }
            }
        }

        // Calculate the hash
        _hash = null;
        // _hash is cleared on the line before so that getCapFileHash computes fresh data instead
        // of returning the previous parse's hash.
        _hash = getCapFileHash(null);
        // Read-only because the same instance is handed to every caller of getCapFileHash(null).
        _hash.setRestriction(BytesReadOnlyRestriction.getInstance(true));
    }

    /**
     * Returns two slots: [0] is the matched component name, or null for non-component entries, and
     * [1] is a dotted package name, set only for the Header entry. Matching compares the
     * lower-cased result of Util.getFileName against each component name.
     */
    private String[] entryToComponentName(String entryName)
    {
        String[] names = new String[2];
        String normalizedEntryName = Util.getFileName(entryName).toLowerCase();

        Iterator iter = _componentSettings.keySet().iterator();
        while (iter.hasNext())
        {
            ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
            if (normalizedEntryName.equals(id.getName()))
            {
                names[0] = id.getName();
                if (id == ICapFile.ComponentId.Header)
                {
                    // Strips the component file name off the end of the original entry path,
                    // keeping the directory prefix with its original case until it is lower-cased
                    // below.
                    int pNameLength = entryName.length() - ICapFile.ComponentId.Header.getName().length();
                    String pName = entryName.substring(0, pNameLength).replace('\\',
                            '/').toLowerCase();

                    // For a prefix of com/example/javacard/, the trailing /javacard/ (10
                    // characters) is removed, giving com.example; a prefix of com/example/ also
                    // gives com.example.
                    if (pName.endsWith("/javacard/"))
                    {
                        pName = pName.substring(0, pName.length() - 10);
                    }
                    else if (pName.endsWith("/"))
                    {
                        pName = pName.substring(0, pName.length() - 1);
                    }
                    names[1] = pName.replace('/', '.');
                }
                // The first matching component id wins.
                return names;
            }
        }

        // File is no component of a CAP
        return names;
    }

    /*
     * ICapFile
     */

    /** {@inheritDoc} */
    @Override
    public Aid[] getAppletAids()
    {
        return _appletAids;
    }

    /** {@inheritDoc} */
    @Override
    public Bytes getCapFileHash(ICapFile.ComponentId[] ids)
    {
        // Only the default request (null ids) uses the cached value; an explicit id list is always
        // rehashed.
        if ((ids == null) && (_hash != null))
        {
            return _hash;
        }

        // The TreeSet drops duplicates and orders ids by their natural order, so the hash does not
        // depend on the order the caller listed them in.
        Set components = new TreeSet();
        if (ids != null)
        {
            Util.append(components, ids);
        }
        else
        {
            // The default set leaves out Descriptor and Debug, so those components never affect
            // the default hash.
            components.add(ICapFile.ComponentId.Header);
            components.add(ICapFile.ComponentId.Directory);
            components.add(ICapFile.ComponentId.Applet);
            components.add(ICapFile.ComponentId.Import);
            components.add(ICapFile.ComponentId.ConstantPool);
            components.add(ICapFile.ComponentId.Class);
            components.add(ICapFile.ComponentId.Method);
            components.add(ICapFile.ComponentId.StaticField);
            components.add(ICapFile.ComponentId.Reflocation);
            components.add(ICapFile.ComponentId.Export);
        }

        // Presized to the exact total so that appending does not regrow the buffer.
        Bytes data = new Bytes(0, getHashDataSize(components));
        Iterator iter = components.iterator();
        while (iter.hasNext())
        {
            ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
            // Absent components are skipped silently, so listing a missing id yields the same hash
            // as omitting it.
            if (_componentCache.containsKey(id.getName()))
            {
                data.append((Bytes) _componentCache.get(id.getName()));
            }
        }

        return Cryptography.getInstance().hash("SHA1", data);
    }

    /** {@inheritDoc} */
    @Override
    public CapContentUpdateMode getContentUpdateMode()
    {
        return _contentUpdateMode;
    }

    /** {@inheritDoc} */
    @Override
    public String getFileName()
    {
        return _filename;
    }

    /**
     * Sums with a long so that a total above Integer.MAX_VALUE is rejected instead of wrapping to
     * a negative capacity.
     */
    private int getHashDataSize(Set components)
    {
        long size = 0;
        Iterator iter = components.iterator();
        while (iter.hasNext())
        {
            ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
            if (_componentCache.containsKey(id.getName()))
            {
                size += ((Bytes) _componentCache.get(id.getName())).getLength();
            }
        }
        if (size > Integer.MAX_VALUE)
        {
            throw new InvalidDataException("cap file data out of supported bounds");
        }
        return (int) size;
    }

    /** {@inheritDoc} */
    @Override
    public Tlv getLoadData()
    {
        // The capacity from getLoadDataSize also counts the tag and length bytes, so it is
        // slightly more than the value needs.
        Bytes loadDataValue = new Bytes(0, getLoadDataSize());
        Iterator iter = _componentSettings.keySet().iterator();
        while (iter.hasNext())
        {
            ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
            if (_componentCache.containsKey(id.getName()))
            {
                // Components that are present but have their load option off are left out; absent
                // ones fail only if isMandatoryForLoad is true.
                if (((ComponentSettings) _componentSettings.get(id)).getLoadOption())
                {
                    // Add component data
                    loadDataValue.append((Bytes) _componentCache.get(id.getName()));
                }
            }
            else if (id.isMandatoryForLoad())
            {
                throw new InvalidDataException("Mandatory component '" + id.getName()
                        + "' missing");
            }
        }

        // Build LoadData TLV
        Tlv loadData = Tlv.create("C4", loadDataValue);
        return loadData;
    }

    /**
     * Repeats the getLoadData loop, so it throws the same exception for a missing load-mandatory
     * component before any buffer is built.
     */
    private int getLoadDataSize()
    {
        long size = 0;

        Iterator iter = _componentSettings.keySet().iterator();
        while (iter.hasNext())
        {
            ICapFile.ComponentId id = (ICapFile.ComponentId) iter.next();
            if (_componentCache.containsKey(id.getName()))
            {
                if (((ComponentSettings) _componentSettings.get(id)).getLoadOption())
                {
                    size += ((Bytes) _componentCache.get(id.getName())).getLength();
                }
            }
            else if (id.isMandatoryForLoad())
            {
                throw new InvalidDataException("Mandatory component '" + id.getName()
                        + "' missing");
            }
        }
        if (size > Integer.MAX_VALUE)
        {
            throw new InvalidDataException("load data out of supported bounds");
        }
        // Adds one tag byte plus the size of the TLV length field; for 300 value bytes the result
        // is 301 plus Tlv.getLengthSize(300).
        size += 1 + Tlv.getLengthSize((int) size);
        if (size > Integer.MAX_VALUE)
        {
            throw new InvalidDataException("load data out of supported bounds");
        }
        return (int) size;
    }

    /** {@inheritDoc} */
    @Override
    public boolean getLoadOption(ICapFile.ComponentId id)
    {
        return ((ComponentSettings) _componentSettings.get(id)).getLoadOption();
    }

    /** {@inheritDoc} */
    @Override
    public Aid getPackageAid()
    {
        return _packageAid;
    }

    /** {@inheritDoc} */
    @Override
    public String getPackageName()
    {
        // The name is set in assignComponentCache from the Header component, the zip path or the
        // file name.
        return _packageAid.getName();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isStale(boolean stamp)
    {
        try
        {
            // Rereads the file from disk, capped at MaxCapFileSize, on each call; nothing is
            // cached between calls.
            Bytes fileSystemContent = Util.readFile(CapFilePathBuilder.createFullPath(_filename), 1,
                    MaxCapFileSize);

            // Is file a CAP file?
            new CapFile(fileSystemContent);

            // The throwaway parse above rejects non-CAP content, and any exception, whether from
            // reading or parsing, makes the method report not stale.
            if (stamp)
            {
                // Stamp mode reports each distinct disk change once: new content returns true and
                // is recorded, a repeat of the same content returns false, and a return to the
                // cached content clears the stamp.
                if (fileSystemContent.equals(_binaryCache))
                {
                    _staleStamp = null;
                    return false;
                }
                else if (fileSystemContent.equals(_staleStamp))
                {
                    return false;
                }
                else
                {
                    _staleStamp = fileSystemContent;
                    return true;
                }
            }
            else
            {
                // Without stamping, this is a plain comparison against the cache, and any pending
                // stamp is discarded.
                _staleStamp = null;
                return !fileSystemContent.equals(_binaryCache);
            }
        }
        catch (Exception e)
        {
            // Invalid CAP file but cache is current or cannot read file
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        // Always throws; instances are filled only through the constructors.
        throw new XmlLoadException("assignment from XML not supported for unmodifiable class",
                null);
    }

    private void readFile()
    {
        String capPath = CapFilePathBuilder.createFullPath(_filename);
        // The bytes are stored before they are parsed; a parse failure propagates to the
        // constructor.
        _binaryCache = Util.readFile(capPath, 1, MaxCapFileSize);
        unzipAndParseComponents(_binaryCache);
    }

    /** {@inheritDoc} */
    @Override
    public boolean reload()
    {
        // Returns true only when the disk content differs from the cache and parses; the current
        // state is kept otherwise.
        Bytes fileSystemContent = null;
        try
        {
            fileSystemContent = Util.readFile(CapFilePathBuilder.createFullPath(_filename), 1,
                    MaxCapFileSize);
            if (fileSystemContent.equals(_binaryCache))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // Invalid CAP file but cache is current or cannot read file
            return false;
        }

        // Reload with new CAP file content
        try
        {
            // Parsing overwrites _componentCache, the AIDs and _hash through assignComponentCache,
            // even when the failure comes after the map was installed.
            unzipAndParseComponents(fileSystemContent);
        }
        catch (Exception e)
        {
            // Restore old configuration from binary cache
            unzipAndParseComponents(_binaryCache);
            // Reparsing the old bytes rebuilds state that a failed parse may have partly
            // overwritten.
            return false;
        }

        // The cache is updated only after the new content has parsed.
        _binaryCache = fileSystemContent;
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Element saveXml(Element parent) throws XmlSaveException
    {
        return saveXml(parent, null, null, null);
    }

    /** {@inheritDoc} */
    @Override
    public Element saveXml(Element parent, String elementName) throws XmlSaveException
    {
        return saveXml(parent, null, null, elementName);
    }

    /** {@inheritDoc} */
    @Override
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
            throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName,
                    Xml.ElementName);

            // Empty filename and name are omitted; the XML constructor reads absent attributes
            // back as "".
            if (_filename.length() > 0)
            {
                element.setAttribute(Xml.UriAttributeName, _filename);
            }
            if (_name.length() > 0)
            {
                element.setAttribute(Xml.NameAttributeName, _name);
            }
            if (_contentUpdateMode != null)
            {
                element.setAttribute(Xml.ContentUpdateAttributeName, _contentUpdateMode
                        .toString());
            }

            Element content = Util.Dom
                    .createElementNs(element, namespaceUri, prefix, Xml.ContentElementName);
            // The zip is always embedded, so loading this XML uses the embedded bytes and never
            // rereads the file.
            content.setTextContent(Legacy.toBase64(_binaryCache));
            element.appendChild(content);

            content = Util.Dom.createElementNs(element, namespaceUri, prefix,
                    Xml.CapFileHashElementName);
            // Written for reference only; the XML constructor does not read CapFileHash back.
            content.setTextContent(getCapFileHash(null).toString());
            element.appendChild(content);

            // Attached to the parent only after every child has been built, so a failure leaves
            // the parent untouched.
            parent.appendChild(element);
            return element;
        }
        catch (Exception e)
        {
            // Any failure, including a hash error, is wrapped in XmlSaveException.
            throw new XmlSaveException(this, e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setContentUpdateMode(CapContentUpdateMode mode)
    {
        _contentUpdateMode = mode;
    }

    /** {@inheritDoc} */
    @Override
    public void setLoadOption(ICapFile.ComponentId id, boolean load)
    {
        ((ComponentSettings) _componentSettings.get(id)).setLoadOption(load);
    }

    private void unzipAndParseBinaryContent(Bytes bytes)
    {
        unzipAndParseComponents(bytes);
        // Assigned after the parse so that a failed parse leaves _binaryCache unchanged.
        _binaryCache = bytes;
    }

    /**
     * Reads every non-directory entry into memory and ignores entries that are not components; a
     * later entry with the same component name replaces an earlier one, and the last Header
     * entry's package name wins.
     */
    private void unzipAndParseComponents(Bytes bytes)
    {
        String packageName = null;

        HashMap capCache = new HashMap();
        ZipInputStream unzip = null;

        try
        {
            unzip = new ZipInputStream(new ByteArrayInputStream(bytes.getInternalBuffer(true)));

            for (ZipEntry entry = unzip.getNextEntry(); entry != null; entry = unzip
                    .getNextEntry())
            {
                if (!entry.isDirectory())
                {
                    long longSize = entry.getSize();

                    // Entries too large for an int are rejected before a buffer is allocated.
                    if (longSize > Integer.MAX_VALUE)
                    {
                        throw new InvalidDataException(
                                "CAP component exceeds supported bounds");
                    }

                    int size = (int) longSize;
                    Bytes componentBuffer = null;
                    // ZipEntry.getSize returns -1 when the size is unknown, in which case
                    // Util.read streams the entry instead.
                    if (size >= 0)
                    {
                        byte[] buffer = new byte[size];
                        int read = 0;
                        int bytesRead = 0;
                        // Loops because read may return fewer bytes than requested; a short entry
                        // ends at -1 and keeps only the bytes read.
                        while (read < size)
                        {
                            bytesRead = unzip.read(buffer, read, size - read);
                            if (bytesRead < 0)
                            {
                                break;
                            }
                            read += bytesRead;
                        }
                        componentBuffer = new Bytes(buffer, 0, read);
                    }
                    else
                    {
                        componentBuffer = Util.read(unzip, 1024);
                    }

                    String[] names = entryToComponentName(entry.getName());
                    if (names[0] != null)
                    {
                        capCache.put(names[0], componentBuffer);
                    }
                    if (names[1] != null)
                    {
                        packageName = names[1];
                    }
                }
            }

            // Falls back to the name from Util.getFileName for the file path when no Header entry
            // gave a package name.
            if ((packageName == null) || (packageName.length() == 0))
            {
                packageName = Util.getFileName(getFileName());
            }
            assignComponentCache(capCache, packageName);
        }
        catch (InvalidDataException e)
        {
            // Rethrown unchanged so that messages from assignComponentCache survive; zip, I/O and
            // index errors are wrapped below.
            throw e;
        }
        catch (Exception e)
        {
            throw new InvalidDataException("Invalid or unsupported CAP file content", e);
        }
        finally
        {
            // The stream is closed on success and on failure.
            Util.close(unzip);
        }
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        stream.defaultWriteObject();
        // Writes a count followed by name/settings pairs, then the mode string, or "" when the
        // mode is null; readObject must read in exactly this order.
        stream.writeInt(_componentSettings.size());
        Iterator iter = _componentSettings.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            stream.writeObject(((ICapFile.ComponentId) entry.getKey()).getName());
            stream.writeObject(entry.getValue());
        }
        stream.writeObject(_contentUpdateMode != null ? _contentUpdateMode.toString() : "");
    }

    private void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException
    {
        stream.defaultReadObject();
        _componentSettings = new TreeMap();
        int size = stream.readInt();
        for (int i = 0; i < size; i++)
        {
            // Settings are rebuilt by component name, so entries come back keyed by
            // ComponentId.fromName.
            ICapFile.ComponentId id = ICapFile.ComponentId.fromName((String) stream
                    .readObject());
            ComponentSettings settings = (ComponentSettings) stream.readObject();
            _componentSettings.put(id, settings);
        }
        try
        {
            _contentUpdateMode = CapContentUpdateMode
                    .fromName((String) stream.readObject());
        }
        catch (Exception e)
        {
            // If fromName throws, the mode is restored as null.
            _contentUpdateMode = null;
        }
    }
}
