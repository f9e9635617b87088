/*
 * Splits a binary load file into components (each a tag byte, a two-byte length and a body) and
 * stores them in a map keyed by component name. It then reads the package AID and name from the
 * header component and the applet AIDs from the applet component, and caches a read-only SHA-1
 * hash over a fixed set of components. An instance is built from raw bytes, from an XML element
 * carrying Base64 content or a file URI, or from a file name resolved through CapFilePathBuilder.
 * Per-component load flags pick which components getLoadData packs into a C4 TLV. isStale and
 * reload compare the file on disk with the cached bytes.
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

import org.w3c.dom.Element;

public class LoadFile
    implements ICapFile, Serializable
{
    /**
     * Upper size bound, with a minimum of 1, for every file read in this class; it is public and
     * non-final, so later reads use whatever value other code sets.
     */
    public static int MaxLoadFileSize = 16*1024*1024; // 16MB
    /**
     * Disk content that the last isStale(true) call reported as changed, so the same content is
     * reported only once; it is reset to null when disk matches the cache or when isStale(false)
     * runs.
     */
    private Bytes _staleStamp = new Bytes();

    /**
     * Mutable per-component flag that getLoadData consults to include or skip the component.
     */
    private static class ComponentSettings
        implements Serializable
    {
        private static final long serialVersionUID = -8453081426949514172L;
        
        private boolean _load;
        
        private ComponentSettings(boolean load)
        {
            _load = load;
        }

        boolean getLoadOption()
        {
            return _load;
        }

        void setLoadOption(boolean load)
        {
            _load = load;
        }
    }
    
    private static final long serialVersionUID = 8733149873762346830L;

    /**
     * Raw bytes the components came from; it is written to XML as Base64 and compared with the
     * disk file in isStale and reload.
     */
    private Bytes _binaryCache = new Bytes();
    /**
     * Component name to component bytes, each including its three-byte tag and length prefix.
     */
    private Map _componentCache = new HashMap();
    /**
     * Transient because writeObject stores the ComponentId keys by name and readObject resolves
     * them again.
     */
    private transient TreeMap _componentSettings;
    private String _filename = "";
    private String _name = "";
    /**
     * Stays null unless set from the XML attribute or the setter; saveXml then omits the
     * attribute.
     */
    private CapContentUpdateMode _contentUpdateMode;
    
    private Aid   _packageAid;
    private Aid[] _appletAids;
    private Bytes _hash;
    
    public LoadFile(Bytes bytes)
    {
        this();
        parseBinaryContent(bytes);
    }

    /**
     * Base64 text in the Content element takes priority; empty text falls back to reading the file
     * named by the Uri attribute. An XmlLoadException is rethrown unchanged, and any other failure
     * is wrapped in one.
     */
    public LoadFile(Element element)
        throws XmlLoadException
    {
        this();
        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);
            _filename = element.getAttribute(Xml.UriAttributeName);
            try
            {
                // A missing or unknown ContentUpdate value is ignored and leaves the mode null.
                _contentUpdateMode = CapContentUpdateMode.fromName(element.getAttribute(Xml.ContentUpdateAttributeName));
            }
            catch (Exception ignore) {}
            Element content = Util.Dom.getElementByTagNameNsAsserted(element, Xml.ContentElementName);
            String loadFileData = content.getTextContent();
            if (loadFileData.length() > 0)
            {
                parseBinaryContent(Legacy.fromBase64(loadFileData));
            }
            else
            {
                readFile();
            }
        }
        catch (XmlLoadException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, "Load file not available or invalid!", e);
        }
    }

    public LoadFile(String filename)
    {
        this();
        _filename = filename;
        readFile();
    }

    /**
     * Every public constructor calls this first, because parsing iterates _componentSettings.
     * Descriptor and Debug start excluded from load data, and every other component starts
     * included.
     */
    private LoadFile()
    {
        _componentSettings = new TreeMap();
        
        _componentSettings.put(ComponentId.Header            , new ComponentSettings(true));
        _componentSettings.put(ComponentId.Directory         , new ComponentSettings(true));
        _componentSettings.put(ComponentId.Import            , new ComponentSettings(true));
        _componentSettings.put(ComponentId.Applet            , new ComponentSettings(true));
        _componentSettings.put(ComponentId.Class             , new ComponentSettings(true));
        _componentSettings.put(ComponentId.Method            , new ComponentSettings(true));
        _componentSettings.put(ComponentId.StaticField       , new ComponentSettings(true));
        _componentSettings.put(ComponentId.Export            , new ComponentSettings(true));
        _componentSettings.put(ComponentId.ConstantPool      , new ComponentSettings(true));
        _componentSettings.put(ComponentId.Reflocation       , new ComponentSettings(true));
        _componentSettings.put(ComponentId.Descriptor        , new ComponentSettings(false));
        _componentSettings.put(ComponentId.Debug             , new ComponentSettings(false));
    }

    /**
     * Rejects content lacking any mandatory component before touching the header, so the header
     * lookup below cannot return null.
     */
    private void assignComponentCache(HashMap componentCache, String packageName)
    {
        Iterator iter = _componentSettings.keySet().iterator();
        while (iter.hasNext())
        {
            ComponentId id = (ComponentId)iter.next();
            if (id.isMandatoryForLoad() && !componentCache.containsKey(id.getName()))
                throw new InvalidDataException("Invalid or incomplete load file content");
        }

        _componentCache = componentCache;

        Bytes headerComponent = (Bytes)_componentCache.get(ComponentId.Header.getName());
        // size is the whole header component including its three-byte prefix; the code expects the
        // AID length byte at offset 12. Example: a length field of 16 gives size 19; a 5-byte AID
        // fills 13..17, and because 18 < 19, byte 18 is read as the name length.
        int size = 3 + ((headerComponent.get(1) << 8) | headerComponent.get(2));
        int offset = 12;
        int aidLength = headerComponent.get(offset++);
        _packageAid = new Aid(headerComponent, offset, aidLength);
        offset += aidLength;
        if (offset < size)
        {
            int nameLength = headerComponent.get(offset++);
            Bytes name = headerComponent.getMid(offset, nameLength);
            try
            {
                // Name bytes are decoded as UTF-8 with '/' turned into '.', e.g. "com/acme/pkg"
                // becomes "com.acme.pkg". If decoding fails or the header ends after the AID, the
                // name falls back to packageName.
                _packageAid.setName(name.toString("UTF-8").replace('/', '.'));
            }
            catch (Exception e)
            {
                _packageAid.setName(packageName);
            }
        }
        else
            _packageAid.setName(packageName);

        Bytes appletComponent = (Bytes)_componentCache.get(ComponentId.Applet.getName());
        if (appletComponent == null)
            _appletAids = new Aid[0];
        else
        {
            // Byte 3 holds the applet count; each entry is a length byte, the AID, and two more
            // bytes that are skipped. Example: with two 5-byte AIDs, the first AID sits at 5..9
            // and the next length byte at 12.
            offset = 3;
            int count = appletComponent.get(offset++);
            _appletAids = new Aid[count];
            for (int i = 0; i < count; i++)
            {
                aidLength = appletComponent.get(offset++);
                _appletAids[i] = new Aid(appletComponent, offset, aidLength);
                offset += aidLength + 2;
            }
        }

        // Cleared first so getCapFileHash(null) recomputes for the new content instead of
        // returning the old hash. The result is made read-only because the same instance is handed
        // to every caller.
        _hash = null;
        _hash = getCapFileHash(null);
        _hash.setRestriction(BytesReadOnlyRestriction.getInstance(true));
    }

    public Aid[] getAppletAids()
    {
        return _appletAids;
    }

    /**
     * Passing null returns the cached default hash once one exists. With explicit ids, the TreeSet
     * hashes components in ComponentId order rather than argument order, drops duplicates, and
     * skips ids absent from the cache.
     */
    public Bytes getCapFileHash(ComponentId[] ids)
    {
        if ((ids == null) && (_hash != null))
            return _hash;
        Set components = new TreeSet();
        if (ids != null)
            Util.append(components, ids);
        else
        {
            components.add(ComponentId.Header);
            components.add(ComponentId.Directory);
            components.add(ComponentId.Applet);
            components.add(ComponentId.Import);
            components.add(ComponentId.ConstantPool);
            components.add(ComponentId.Class);
            components.add(ComponentId.Method);
            components.add(ComponentId.StaticField);
            components.add(ComponentId.Reflocation);
            components.add(ComponentId.Export);
        }
            
        // Presized with the exact total from getHashDataSize, so appending never grows the buffer.
        Bytes data = new Bytes(0, getHashDataSize(components));
        Iterator iter = components.iterator();
        while (iter.hasNext())
        {
            ComponentId id = (ComponentId)iter.next();
            if (_componentCache.containsKey(id.getName()))
                data.append((Bytes)_componentCache.get(id.getName()));
        }
        
        return Cryptography.getInstance().hash("SHA1", data);
    }

    public CapContentUpdateMode getContentUpdateMode()
    {
        return _contentUpdateMode;
    }
    
    public String getFileName()
    {
        return _filename;
    }

    /**
     * Sums in a long so that many large components cannot wrap before the int bound check.
     */
    private int getHashDataSize(Set components)
    {
        long size = 0;
        Iterator iter = components.iterator();
        while (iter.hasNext())
        {
            ComponentId id = (ComponentId)iter.next();
            if (_componentCache.containsKey(id.getName()))
                size += ((Bytes)_componentCache.get(id.getName())).getLength();
        }
            
        if (size > Integer.MAX_VALUE)
            throw new InvalidDataException("load file data out of supported bounds");
        return (int)size;
    }
    
    /**
     * Walks _componentSettings in TreeMap key order, so components are concatenated in that order
     * whatever order the file used. Components flagged false are left out, and a missing mandatory
     * component throws.
     */
    public Tlv getLoadData()
    {
        Bytes loadDataValue = new Bytes(0, getLoadDataSize());
        Iterator iter = _componentSettings.keySet().iterator();
        while (iter.hasNext())
        {
            ComponentId id = (ComponentId)iter.next();
            if (_componentCache.containsKey(id.getName()))
            {
                if (((ComponentSettings)_componentSettings.get(id)).getLoadOption())
                    loadDataValue.append((Bytes)_componentCache.get(id.getName()));
            }
            else
            {
                if (id.isMandatoryForLoad())
                    throw new InvalidDataException("Mandatory component '"+id.getName()+"' missing");
            }
        }

        Tlv loadData = Tlv.create("C4", loadDataValue);
        return loadData;
    }
    
    /**
     * Repeats the getLoadData walk to size its buffer, adding one tag byte plus the length-field
     * size for the C4 wrapper.
     */
    private int getLoadDataSize()
    {
        long size = 0;
        Iterator iter = _componentSettings.keySet().iterator();
        while (iter.hasNext())
        {
            ComponentId id = (ComponentId)iter.next();
            if (_componentCache.containsKey(id.getName()))
            {
                if (((ComponentSettings)_componentSettings.get(id)).getLoadOption())
                    size += ((Bytes)_componentCache.get(id.getName())).getLength();
            }
            else
            {
                if (id.isMandatoryForLoad())
                    throw new InvalidDataException("Mandatory component '"+id.getName()+"' missing");
            }
        }
            
        if (size > Integer.MAX_VALUE)
            throw new InvalidDataException("load data out of supported bounds");
        
        // Example: 1000 content bytes gives 1000 + 1 + Tlv.getLengthSize(1000). The second bound
        // check covers overflow from this addition.
        size += 1 + Tlv.getLengthSize((int)size);
            
        if (size > Integer.MAX_VALUE)
            throw new InvalidDataException("load data out of supported bounds");
        return (int)size;
    }

    /**
     * Throws NullPointerException for an id that has no entry in _componentSettings.
     */
    public boolean getLoadOption(ComponentId id)
    {
        return ((ComponentSettings)_componentSettings.get(id)).getLoadOption();
    }

    public Aid getPackageAid()
    {
        return _packageAid;
    }
    
    public String getPackageName()
    {
        return _packageAid.getName();
    }

    /**
     * Unreadable or unparseable disk content always yields false. With stamp set, a given changed
     * content returns true once, and repeated calls with that same content then return false.
     */
    public boolean isStale(boolean stamp)
    {
        try
        {
            Bytes fileSystemContent = Util.readFile(CapFilePathBuilder.createFullPath(_filename), 1, MaxLoadFileSize);
            // Parsed only to validate the disk content; the result is discarded, and a parse
            // failure falls into the catch below.
            new LoadFile(fileSystemContent);
            if (stamp)
            {
                if (fileSystemContent.equals(_binaryCache))
                {
                    _staleStamp = null;
                    return false;
                }
                else
                {
                    if (fileSystemContent.equals(_staleStamp))
                        return false;
                    _staleStamp = fileSystemContent;
                    return true;
                }
            }
            else
            {
                _staleStamp = null;
                return !fileSystemContent.equals(_binaryCache);
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Always throws; state comes only from the constructors.
     */
    public void loadXml(Element element)
        throws XmlLoadException
    {
        throw new XmlLoadException("assignment from XML not supported for unmodifiable class", null);
    }
    
    /**
     * _binaryCache is assigned before parsing, so a parse failure here leaves the new raw bytes
     * stored; the constructors that call this then throw.
     */
    private void readFile()
    {
        String capPath = CapFilePathBuilder.createFullPath(_filename);
        _binaryCache = Util.readFile(capPath, 1, MaxLoadFileSize);
        parseComponents(_binaryCache);
    }
    
    /**
     * Returns true only when the disk content differs from the cache and parses.
     * assignComponentCache can fail after replacing _componentCache, so on failure the old cache
     * is parsed again to restore consistent state.
     */
    public boolean reload()
    {
        Bytes fileSystemContent = null;
        try
        {
            fileSystemContent = Util.readFile(CapFilePathBuilder.createFullPath(_filename), 1, MaxLoadFileSize);
            if (fileSystemContent.equals(_binaryCache))
                return false;
            
        } catch (Exception e)
        {
            return false;
        }
        try
        {
            parseComponents(fileSystemContent);
        } 
        catch (Exception e) 
        {
            parseComponents(_binaryCache);
            return false;
        }
        _binaryCache = fileSystemContent;
        return true;
    }

    public Element saveXml(Element parent)
        throws XmlSaveException
    {
        return saveXml(parent, null, null, null);
    }

    public Element saveXml(Element parent, String elementName)
        throws XmlSaveException
    {
        return saveXml(parent, null, null, elementName);
    }

    /**
     * Uri, Name and ContentUpdate attributes are written only when set. Content holds _binaryCache
     * as Base64 and CapFileHash holds the default hash's string form; any failure is wrapped in
     * XmlSaveException.
     */
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
        throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            // Marks this CapFile element as the LoadFile variant.
            element.setAttribute("SpecificName", Xml.SpecificNameValue);
            if (_filename.length() > 0)
                element.setAttribute(Xml.UriAttributeName, _filename);
            if (_name.length() > 0)
                element.setAttribute(Xml.NameAttributeName, _name);
            if (_contentUpdateMode != null)
                element.setAttribute(Xml.ContentUpdateAttributeName, _contentUpdateMode.toString());
            Element content = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.ContentElementName);
            content.setTextContent(Legacy.toBase64(_binaryCache));
            element.appendChild(content);
            Element capFileHash = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.CapFileHashElementName);
            capFileHash.setTextContent(getCapFileHash(null).toString());
            element.appendChild(capFileHash);
            parent.appendChild(element);
            return element;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }

    public void setContentUpdateMode(CapContentUpdateMode value)
    {
        _contentUpdateMode = value;
    }
    
    /**
     * Affects only later getLoadData calls; the cached hash does not depend on these flags.
     */
    public void setLoadOption(ComponentId id, boolean load)
    {
        ((ComponentSettings)_componentSettings.get(id)).setLoadOption(load);
    }

    /**
     * Unlike readFile, the cache is replaced only after parsing succeeds, so a failed parse keeps
     * the previous bytes.
     */
    private void parseBinaryContent(Bytes bytes)
    {
        parseComponents(bytes);
        _binaryCache = bytes; // if everything went fine
    }

    /**
     * offset is a one-element array so the caller's position advances. Null is returned when fewer
     * than three bytes remain, which silently ignores one or two trailing bytes. Example: a length
     * field of 10 at offset 0 yields a 13-byte component and moves offset to 13.
     */
    private Bytes nextComponent(Bytes content, int[] offset)
    {
        if (offset[0] > content.getLength()-3)
            return null;
        int length = content.getInt(offset[0]+1, 2)+3;
        if (content.getLength() < offset[0]+length)
            throw new InvalidDataException("Invalid component length");
        Bytes component = content.getMid(offset[0], length);
        offset[0] += length;
        return component;
    }

    /**
     * A later component with the same tag replaces an earlier one in the map. InvalidDataException
     * passes through, and any other failure, such as an unknown tag, is wrapped. The package-name
     * fallback is the file name of the current _filename.
     */
    private void parseComponents(Bytes content)
    {
        HashMap capCache = new HashMap();
        try
        {
            int[] offset = { 0 };
            Bytes component = nextComponent(content, offset);
            while (component != null)
            {
                ComponentId id = ComponentId.fromTag(component.get(0));
                capCache.put(id.getName(), component);
                component = nextComponent(content, offset);
            }
            assignComponentCache(capCache, Util.getFileName(getFileName()));
        }
        catch (InvalidDataException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new InvalidDataException("Invalid or unsupported load file content", e);
        }
    }

    /**
     * Writes the settings as a count followed by name and settings pairs, matching the order
     * readObject reads them.
     */
    private void writeObject(ObjectOutputStream stream)
        throws IOException
    {
        stream.defaultWriteObject();
        stream.writeInt(_componentSettings.size());
        Iterator iter = _componentSettings.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            stream.writeObject(((ComponentId)entry.getKey()).getName());
            stream.writeObject(entry.getValue());
        }
    }
    
    /**
     * Rebuilds the transient TreeMap, resolving each id by the name written in writeObject.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        _componentSettings = new TreeMap();
        int size = stream.readInt();
        for (int i = 0; i < size; ++i )
        {
            ComponentId id = ComponentId.fromName((String)stream.readObject());
            ComponentSettings settings = (ComponentSettings)stream.readObject();
            _componentSettings.put(id, settings);
        }
    }

    public interface Xml
    {
        XmlElementName ElementName                = new XmlElementName("CapFile");
        String SpecificNameValue                  = "LoadFile";
        String ContentElementName                 = "Content";
        String CapFileHashElementName             = "CapFileHash";
        String UriAttributeName                   = "Uri";
        String NameAttributeName                  = "Name";
        String ContentUpdateAttributeName         = "ContentUpdate";
    }
}
