package com.melnerio.offcard.gp.card;

import com.melnerio.offcard.OffcardConfig;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;
import com.melnerio.offcard.util.XmlSchema;
import com.melnerio.offcard.util.XmlSchemaBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds a list of GpCardTypes which can be used for the generation of Gp cards.
 * Saves and loads the GpCardTypes in/from an XML file.
 */
public class GpCardTypeRegistry
{
    /**
     * Created lazily on the first call, and every caller then shares this one instance.
     */
    private static GpCardTypeRegistry _instance = null;
    public static GpCardTypeRegistry getInstance()
    {
        if (_instance == null)
            _instance = new GpCardTypeRegistry();
        return _instance;
    }

    private List _cardTypes;
    private Map _name2CardTypeMap;
    private XmlSchema _schema;
    private Class _resourceLoaderClass;

    /**
     * The constructor fills the registry from the bundled resource through reset(). The resource
     * loader class is still null here, so this class loads it.
     */
    private GpCardTypeRegistry()
    {
        _cardTypes = new ArrayList();
        _name2CardTypeMap = new HashMap();
        _schema = null;
        _resourceLoaderClass = null;

        reset();
    }

    /**
     * Removes all GpCardTypes.
     */
    public void clear()
    {
        _cardTypes.clear();
        _name2CardTypeMap.clear();
    }

    /**
     * @return true, if the specified card type is contained in the registry. 
     */
    public boolean contains(GpCardType cardType)
    {
        return _cardTypes.contains(cardType);
    }

    /**
     * @return true, if the card type is contained in the registry.
     * @param name the caption by which the searched GpCardType was registered.
     */
    public boolean contains(String name)
    {
        return _name2CardTypeMap.containsKey(name);
    }

    /**
     * Returns the first card type in registration order whose match accepts the CPLC, so order
     * decides between overlapping types. Returns null when none matches.
     */
    public GpCardType getCardType(GpCardProductionLifeCycleData cplc)
    {
        for (Iterator iter = _cardTypes.iterator(); iter.hasNext(); )
        {
            GpCardType candidate = (GpCardType)iter.next();
            if (candidate.match(cplc))
                return candidate;
        }
        return null;
    }

    /**
     * @return the GpCardType registered under this name.
     */
    public GpCardType getCardType(String name)
    {
        return (GpCardType)_name2CardTypeMap.get(name);
    }

    /**
     * @return the card type which was resolved by its identifier.
     */
    public GpCardType getCardType(String name, String id)
    {
        // The name lookup wins only if its id also matches. Otherwise every type is scanned for
        // the id, so a type registered under another name can still be found. Returns null when no
        // id matches.
        GpCardType cardType = null;
        cardType = (GpCardType)_name2CardTypeMap.get(name);
        if ((cardType != null) && cardType.getId().equals(id))
            return cardType;

        // a replacement might exist
        for (Iterator iter = _cardTypes.iterator(); iter.hasNext(); )
        {
            cardType = (GpCardType)iter.next();
            if (cardType.getId().equals(id))
                return cardType;
        }

        return null;
    }

    /**
     * @return the names of all registered card types.
     */
    public String[] getCardTypeNames()
    {
        // Names come back in registration order, the same order as getCardTypes.
        String[] names = new String[_cardTypes.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((GpCardType)_cardTypes.get(i)).getName();
        return names;
    }

    /**
     * @return a list of all the CPLC patterns of the registered card types.
     */ 
    private List getCardTypePatterns()
    {
        List patterns = new ArrayList();
        for (Iterator iter = _cardTypes.iterator(); iter.hasNext(); )
        {
            GpCardType cardType = (GpCardType)iter.next();
            Util.append(patterns, cardType.getCplcPatterns());
        }
        return patterns;
    }

    /**
     * @return the registered card types.
     */
    public GpCardType[] getCardTypes()
    {
        return (GpCardType[])_cardTypes.toArray(new GpCardType[_cardTypes.size()]);
    }

    /**
     * @return Returns a candidates list of all default AIDs of all registered GpCardTypes.
     */
    public Aid[] getDefaultAids()
    {
        // Collected in a set, so types sharing a default AID yield one entry, and the result order
        // is not the registration order.
        Set aids = new HashSet();
        for (Iterator iter = _cardTypes.iterator(); iter.hasNext(); )
        {
            GpCardType cardType = (GpCardType)iter.next();
            aids.add(cardType.getDefaultAid());
        }
        return (Aid[])aids.toArray(new Aid[aids.size()]);
    }

    private XmlSchema getSchema()
    throws XmlLoadException
    {
        // The schema is built once and cached. If adding a schema fails, the builder is cleared
        // and _schema stays null, so the next call builds it again.
        if (_schema == null)
        {
            XmlSchemaBuilder factory = new XmlSchemaBuilder();
            try
            {
                // CommonTypes.xsd is added before the card type schema.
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

    /**
     * Checks whether every CPLC pattern of the registered card types,
     * except the excluded ones, matches exactly one registered card type.
     * @return true, if all checked patterns are unique.
     */
    public boolean isDistinct(String[] excludedPatterns)
    {
        Set excludedSet = new HashSet();
        Util.append(excludedSet, excludedPatterns);
        // A pattern passes if it is excluded or matched by exactly one registered type. An empty
        // registry is distinct.
        for (Iterator iter = getCardTypePatterns().iterator(); iter.hasNext(); )
        {
            String pattern = (String)iter.next();
            if (excludedSet.contains(pattern) || isUnique(pattern))
                continue;
            return false;
        }
        return true;
    }

    /**
     * Stops at the second match. Also returns false when no type matches the pattern at all.
     */
    boolean isUnique(String pattern)
    {
        boolean matches = false;
        for (Iterator iter = _cardTypes.iterator(); iter.hasNext(); )
        {
            GpCardType cardType = (GpCardType)iter.next();
            if (cardType.matchPattern(pattern))
            {
                if (matches)
                    return false;
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Loads the registry from the resource file.
     */
    public void load()
    throws XmlLoadException
    {
        // The working copy lives under the configured resource path. The bundled resource only
        // seeds it.
        File resourceFile = new File(
            OffcardConfig.getInstance().getResourcePath(),
            InstanceFilename);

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
            // The registry is cleared before parsing. If an XmlLoadException occurs, reset()
            // replaces any partly loaded list with the bundled defaults before rethrowing. Other
            // exceptions pass through with the types registered so far.
            clear();
            try
            {
                Document document = Util.Dom.loadDocument(
                    resourceFile.getAbsolutePath(), getSchema());
                NodeList list = document.getElementsByTagName("CardType");
                for (int i = 0; i < list.getLength(); i++)
                {
                    GpCardType gct = new GpCardType((Element)list.item(i));
                    // A CardType whose name repeats an earlier one replaces it in place, so the
                    // later definition wins.
                    register(gct);
                }
            }
            catch (XmlLoadException e)
            {
                // backup from the resource
                reset();
                throw e;
            }
        }
        else
        {
            // When no file exists, the bundled defaults are written out so the next load reads the
            // file. A write failure is reported as an XmlLoadException.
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

    /**
     * Adds a GpCardType.
     * @param cardType  will be registered under its caption name or overwrites an already registered card type with the same caption.
     */
    public void register(GpCardType cardType)
    {
        // A same-name replacement keeps the old entry's list position, and new names are appended.
        // The list and the map always hold the same types.
        GpCardType registeredType =
            (GpCardType)_name2CardTypeMap.get(cardType.getName());
        if (registeredType != null)
            _cardTypes.set(_cardTypes.indexOf(registeredType), cardType);
        else
            _cardTypes.add(cardType);
        _name2CardTypeMap.put(cardType.getName(), cardType);
    }

    /**
     * Adds a GpCardType at the specified position.
     * @param index position, where the GpCardType will be added.
     * @param cardType  will be registered under its caption name or overwrites an already registered card type with the same caption.
     */
    public void register(int index, GpCardType cardType)
    {
        // An existing same-name entry is removed before inserting, so the index applies to the
        // shortened list. For example, with [A,B,C], register(2,B') gives [A,C,B']. An
        // out-of-range index throws after the old entry is already gone.
        GpCardType registeredType =
            (GpCardType)_name2CardTypeMap.get(cardType.getName());
        if (registeredType != null)
        {
            _cardTypes.remove(registeredType);
            _name2CardTypeMap.remove(registeredType.getName());
        }
        _cardTypes.add(index, cardType);
        _name2CardTypeMap.put(cardType.getName(), cardType);
    }

    /**
     * Removes a GpCardType from the GpCardTypeRegistry.
     * @return true, if the GpCardType was removed from the GpCardTypeRegistry.
     */
    public boolean remove(GpCardType cardType)
    {
        // The list uses equals, but the map entry is dropped by name, whatever object is
        // registered under it.
        boolean isRemoved = _cardTypes.remove(cardType);
        if (isRemoved)
            _name2CardTypeMap.remove(cardType.getName());
        return isRemoved;
    }

    /**
     * Removes the GpCardType at the specified index.
     * @param index of the GpCardType which has to be removed
     * @return the removed GpCardType at the specified index.
     */
    public GpCardType remove(int index)
    {
        // A bad index throws IndexOutOfBoundsException, because List.remove(int) never returns
        // null for it. The null check only covers a null element.
        GpCardType cardType = (GpCardType)_cardTypes.remove(index);
        if (cardType != null)
            _name2CardTypeMap.remove(cardType.getName());
        return cardType;
    }

    /**
     * Removes a GpCardType from the GpCardTypeRegistry.
     * @param name is the caption under which the GpCardType is registered.
     * @return the removed GpCardType for the specified name 
     *         or null, if the GpCardType was not found for this name.
     */
    public GpCardType remove(String name)
    {
        GpCardType cardType = (GpCardType)_name2CardTypeMap.remove(name);
        if (cardType != null)
            _cardTypes.remove(cardType);
        return cardType;
    }

    /**
     * Removes all GpCardTypes and loads the initial GpCardType configurations from the resource file.
     */
    public void reset()
    {
        // Exceptions are swallowed at two levels. A bad CardType is skipped on its own, and a
        // missing or unreadable resource leaves the registry empty.
        clear();
        try
        {
            // The loader class set through setResourceLoaderClass takes effect only on the next
            // reset() or fallback load.
            Class loaderClass = (_resourceLoaderClass != null) ? _resourceLoaderClass: getClass();
            
            Document document = Legacy.getResourceDocument(loaderClass, InstanceFilename);
            NodeList list = document.getElementsByTagName("CardType");
            for (int i = 0; i < list.getLength(); i++)
            {
                try
                {
                    GpCardType gct = new GpCardType((Element)list.item(i));
                    register(gct);
                }
                // Card types that cannot be created are skipped.
                catch (Exception e) {} 
            }
        }
        // A missing or corrupted resource leaves the registry empty.
        catch (Exception e) {}
    }

    /**
     * Saves all registered GpCardType definitions to the resource file.
     */
    public void save()
    throws XmlSaveException
    {
        File resourceFile = new File(
            OffcardConfig.getInstance().getResourcePath(),
            InstanceFilename);
        try
        {
            // Each save starts from the empty root document. Types are written in list order,
            // which load() and register() then keep.
            Document document = Util.Dom.createDocument(InstanceFileContent);
            Element root = document.getDocumentElement();
            for (Iterator iter = _cardTypes.iterator(); iter.hasNext(); )
            {
                GpCardType gct = (GpCardType)iter.next();
                gct.saveXml(root, NamespaceUri, null, "CardType");
            }
            Util.Dom.saveDocument(document, resourceFile.getAbsolutePath());
        }
        catch (XmlLoadException e)
        {
            throw new XmlSaveException(
                "failed to create " + resourceFile.getPath(), e);
        }
    }

     /**
     * Sets the class providing the resource for loading the initial GpCardType table.
     * <br>By default this is the class defining the method.
     * @param clazz the Class.
     */
    public void setResourceLoaderClass(Class clazz)
    {
        // This does not reload anything; the registry is unchanged until reset() runs.
        _resourceLoaderClass = clazz;
    }

    public static final String InstanceFilename = "GpCardTypes.xml";
    public static final String NamespaceUri =
        "http://www.vendor.example/offcard/gpcardtypes/1.0";
    public static final String SchemaFilename = "GpCardTypes.xsd";
    private static final String InstanceFileContent;

    /**
     * Builds an empty CardTypes root in the default namespace NamespaceUri. Its xsi:schemaLocation
     * pairs that namespace with GpCardTypes.xsd, as in "<NamespaceUri> GpCardTypes.xsd".
     */
    static
    {
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buf.append("<CardTypes xmlns=\"");
        buf.append(NamespaceUri);
        buf.append("\" xmlns:xsi=\"");
        buf.append("http://www.w3.org/2001/XMLSchema-instance");
        buf.append("\" xsi:schemaLocation=\"");
        buf.append(NamespaceUri);
        buf.append(" ");
        buf.append(SchemaFilename);
        buf.append("\"/>");
        InstanceFileContent = buf.toString();
    }
}
