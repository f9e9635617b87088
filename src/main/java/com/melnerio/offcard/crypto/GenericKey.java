package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for generic key.
 */
public class GenericKey implements IKey
{
    /**
     * Only keeps instances that Java serialization has already written readable. Changing this
     * value makes those stored instances unreadable.
     */
    private static final long serialVersionUID = 685039533870171872L;
    
    /**
     * "Primitive type": null name specifying the key value is a single {@link Bytes}.
     */
    public static final String PrimitiveValueName = "";

    /**
     * Represents an associated component.
     */
    public static class KeyComponent implements Serializable
    {
        private static final long serialVersionUID = 176305961498111219L;

		public String name;  // not null
        public Bytes value;  // not null

        public KeyComponent(String componentName, Bytes componentValue)
        {
            name = Util.assign(componentName);
            value = componentValue;
        }
    }
    
    /**
     * Represents component specification.
     */
    public static class KeyComponentSpec implements Serializable
    {
        private static final long serialVersionUID = -2549032375968749130L;
		public String Name;         // not null; (rest of the fields can have any value)
        public int[] DiscreteValueLength;
        public int[] ValueLengthRange;

        public KeyComponentSpec(String name, int[] disreteValueLength, int[] valueLengthRange)
        {
            Name = name;
            DiscreteValueLength = disreteValueLength;
            ValueLengthRange = valueLengthRange;
        }
    }

    /**
     * Loads keys from a list of XML key elements.
     * @param element List element.
     * @return Keys.
     * @throws XmlLoadException if loading key list failed.
     */
    public static GenericKey[] loadXmlKeys(Element element) throws XmlLoadException
    {
        // Every element child is parsed as a key, whatever its tag name, in document order. A list
        // with no element children yields an empty array, not null.
        try
        {
            ArrayList keys = new ArrayList();
            NodeList list = element.getChildNodes();
            for (int i = 0; i < list.getLength(); i++)
            {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    GenericKey key = new GenericKey((Element)list.item(i));
                    keys.add(key);
                }
            }
            return (GenericKey[])keys.toArray(new GenericKey[0]);
        }
        catch (XmlLoadException e)
        {
            // Load errors are rethrown unchanged, so the caller sees the message from the key that
            // failed rather than a generic list error.
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException("loading key list failed", e);
        }
    }
        
    /**
     * Saves keys into a list of XML key elements.
     * @param parent Parent element.
     * @param keys Keys.
     * @throws XmlSaveException if saving key list failed.
     */
    public static void saveXmlKeys(Element parent, GenericKey[] keys) throws XmlSaveException
    {
        try
        {
            for (int i = 0; i < keys.length; i++)
                keys[i].saveXml(parent);
        }
        catch (XmlSaveException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlSaveException("saving key list failed", e);
        }
    }

    /**
     * Tag names for an XML key elements.
     */
    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName("Key");
        String KeyTypeAttributeName = "Type";
        String NameAttributeName = "Name";
        String ComponentElementName = KeyComponent.class.getSimpleName();
        String ComponentNameAttributeName = "Name";
    }
    
    /**
     * Constructs an empty key.
     */
    public GenericKey()
    {
        // _name and _type keep their empty field initializers, so an empty key is neither named
        // nor typed.
        _components = new TreeMap();
    }
    
    /**
     * Constructs key from an XML element.
     * @param element XML element.
     * @throws XmlLoadException if construction is unsuccessful.
     */
    public GenericKey(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Construct a key of primitive type.
     * @param keyType Key type; must not be null.
     * @param value Value; must not be null.
     */
    public GenericKey(String keyType, Bytes value)
    {
        _type = Util.assign(keyType);
        _components = new TreeMap();
        // A key is primitive exactly when its only component is the one named by
        // PrimitiveValueName.
        setComponentValue(PrimitiveValueName, value);
    }

    /**
     * Constructs a key with alias or of primitive type.
     * @param keyType Key type; must not be null.
     * @param value Value; must not be null.
     * @param name Name; must not be null (it can be empty).
     */
    public GenericKey(String keyType, Bytes value, String name)
    {
        this(keyType, value);
        setName(name);
    }
    
    /**
     * Constructs a key of non-primitive type.
     * @param keyType Key type; must not be null.
     * @param components Key components; might be null or partially full
     * (but it must only contains entries with non-null key and value).
     */
    public GenericKey(String keyType, KeyComponent[] components)
    {
        _type = Util.assign(keyType);
        _components = new TreeMap();
        if (components != null)
        {
            for (int i = 0; i < components.length; i++)
            {
                // Null entries are skipped. A later entry with the same name replaces an earlier
                // one, and an entry with a null value removes any earlier one of that name.
                if (components[i] != null)
                    setComponentValue(components[i].name, components[i].value);
            }
        }
    }

    /**
     * Constructs a key with alias or of non-primitive type.
     * @param keyType Key type; must not be null.
     * @param components Key components; might be null or partially full
     * (but it must only contains entries with non-null key and value).
     * @param name Name; must not be null (it can be empty).
     */
    public GenericKey(String keyType, KeyComponent[] components, String name)
    {
        this(keyType, components);
        setName(name);
    }
    
    /**
     * Constructs a key of non-primitive type.
     * @param keyType Key type; must not be null.
     * @param components Key components; may be null (empty contents);
     * first-level keys must always of {@link String} type while
     * first-level values must always of {@link Bytes} type.
     */
    public GenericKey(String keyType, Map components)
    {
        _type = Util.assign(keyType);
        if (components != null)
        {
            for (Iterator iter = components.entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)iter.next();
                // A null map key also fails this check, so every stored name is a non-null String.
                if (!(entry.getKey() instanceof String))
                    throw new IllegalArgumentException("Invalid component name");
                if (!(entry.getValue() instanceof Bytes))
                    throw new IllegalArgumentException("Invalid component value");
            }
            // The caller's map is stored as given, not copied. Later changes to it change this
            // key, and component order is whatever that map iterates in, which is only sorted for
            // sorted maps.
            _components = components;
        }
        else
        {
            _components = new TreeMap();
        }
    }

    /**
     * Constructs a key with alias or of non-primitive type.
     * @param keyType Key type; must not be null.
     * @param components Key components; may be null (empty contents);
     * first-level keys must always of {@link String} type while
     * first-level values must always of {@link Bytes} type.
     * @param name Name; must not be null (it can be empty).
     */
    public GenericKey(String keyType, Map components, String name)
    {
        this(keyType, components);
        setName(name);
    }
    
    /**
     * Asserts whether key is valid, otherwise throws
     * an exception explaining the result of assertion.
     * @param keyType One of matching key type; specify null to skip type checking.
     * @param componentSpec Component specifications; specify null
     * to skip component specification checking.
     * @param names One of matching name; specify null to skip name checking.
     * @throws InvalidDataException if assertion failed; explanation is given.
     */
    public void assertKey(String keyType, KeyComponentSpec[] componentSpec, String[] names)
    {
        // The type is compared exactly and case-sensitively. The checks run in order: type,
        // surplus components, missing or mis-sized components, then name. Only the first failure
        // is reported.
        if (keyType != null && !keyType.equals(_type))
        {
            throw new InvalidDataException("type mismatch");
        }
        // An empty spec array means no component is allowed, so any key with components fails as
        // surplus.
        if (componentSpec != null)
        {
            // check if unspecified key components are present
            ArrayList componentNames = new ArrayList(componentSpec.length);
            for (int i = 0; i < componentSpec.length; i++)
            {
                // Null specs are ignored, both here and in the required-component check below.
                if (componentSpec[i] != null)
                    componentNames.add(componentSpec[i].Name);
            }
            Set thisComponentNames = _components.keySet();
            for (Iterator iter = thisComponentNames.iterator(); iter.hasNext(); )
            {
                // Surplus components are reported before missing ones. A key with both a surplus
                // and a missing component therefore fails with "surplus key component".
                if (!componentNames.contains(iter.next()))
                    throw new InvalidDataException("surplus key component");
            }
            // check if required key components are present
            for (int i = 0; i < componentSpec.length; i++)
            {
                if (componentSpec[i] != null)
                {
                    if (_components.containsKey(componentSpec[i].Name))
                    {
                        int valueLength = getComponentValue(componentSpec[i].Name).getLength();
                        // The discrete lengths and the range both apply when both are given; the
                        // length must satisfy each.
                        if (componentSpec[i].DiscreteValueLength != null)
                        {
                            boolean match = false;
                            for (int j = 0; j < componentSpec[i].DiscreteValueLength.length; j++)
                            {
                                if (valueLength == componentSpec[i].DiscreteValueLength[j])
                                {
                                    match = true;
                                    break;
                                }
                            }
                            if (!match)
                                throw new InvalidDataException("invalid key component length");
                        }
                        if (componentSpec[i].ValueLengthRange != null)
                        {
                            // ValueLengthRange must hold at least two entries, {min, max}, and
                            // both bounds are inclusive. For example, {16, 32} accepts lengths 16
                            // through 32.
                            if (valueLength < componentSpec[i].ValueLengthRange[0])
                                throw new InvalidDataException("key component length too small");
                            if (valueLength > componentSpec[i].ValueLengthRange[1])
                                throw new InvalidDataException("key component length too big");
                        }
                    }
                    else
                    {
                        throw new InvalidDataException("missing key component");
                    }
                }
            }
        }
        if (names != null)
        {
            ArrayList namesList = Util.createArrayList(names);
            // The name must equal one of the given names exactly. An unnamed key only passes if ""
            // is listed.
            if (!namesList.contains(_name))
            {
                throw new InvalidDataException("name mismatch");
            }
        }
    }

    /**
     * Converts a generic key to specific key if possible.
     * @throws InvalidDataException if no specific algorithm exists.
     * @return Specific key.
     */
    public IKey toSpecificKey()
    {
        // The type must match one of these strings exactly, so "RSA" does not match "RSA-CRT". Any
        // other type, including "", throws.
        if (getKeyType().equals("AES"))
            return new AesKey(this);

        if (getKeyType().equals("DESede"))
            return new DesEdeKey(this);

        if (getKeyType().equals("DES"))
            return new DesKey(this);

        if (getKeyType().equals("RSA-CRT"))
            return new RsaCrtKey(this);

        if (getKeyType().equals("RSA"))
            return new RsaKeyPair(this);

        if (getKeyType().equals("RSA-Public"))
            return new RsaPublicKey(this);

        if (getKeyType().equals("RSA-Private"))
            return new RsaPrivateKey(this);

        throw new InvalidDataException("no matching specific key type");
    }
    
    /**
     * Gets the algorithm associated to this key.
     * @return The algorithm associated to this key; never null.
     */
    public String getAlgorithm()
    {
        // The algorithm is the part of the type before the first "-". For example, "RSA-CRT" gives
        // "RSA" and "DESede" stays "DESede".
        return Legacy.split(getKeyType(), "-")[0];
    }
    
    /**
     * Gets all associated components.
     * @return An array which contains all key components.
     */
    public KeyComponent[] getComponents()
    {
        // The returned KeyComponent objects are new, but their values are the stored Bytes
        // themselves. Changing one changes this key.
        Object[] entrySet = _components.entrySet().toArray();
        KeyComponent[] components = new KeyComponent[entrySet.length];
        for (int i = 0; i < entrySet.length; i++)
        {
            Map.Entry entry = (Map.Entry)entrySet[i];
            components[i] = new KeyComponent((String)entry.getKey(), (Bytes)entry.getValue());
        }
        return components;
    }
    
    /**
     * Gets associated component value.
     * @param componentName Component name; must not be null.
     * @return Component value; null if not found.
     */
    public Bytes getComponentValue(String componentName)
    {
        // The stored Bytes is returned without copying.
        return (Bytes)_components.get(Util.assign(componentName));
    }
    
    /**
     * Gets key type.
     * @return Key type; never null.
     */
    public String getKeyType()
    {
        return _type;
    }

    /**
     * Gets the key name.
     * @return Name; never null (returns empty string if there is actually no name assigned).
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Gets the key value.
     * @return Primitive key value; null if the key is not of primitive type.
     */
    public Bytes getValue()
    {
        if (isPrimitive())
            return (Bytes)_components.get(PrimitiveValueName);
        return null;
    }

    /**
     * Determines whether this key is of primitive type or not.
     * @return true if this key is of primitive type, false otherwise.
     */
    public boolean isPrimitive()
    {
        // A key holding the "" component plus any other component is not primitive, so getValue
        // returns null for it.
        return _components.size() == 1 && _components.containsKey(PrimitiveValueName);
    }

    /**
     * {@inheritDoc}
     */
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            // Components are collected in a local map, and the fields are assigned only after
            // every child parsed. A failed load leaves a previously loaded key unchanged.
            Map components = new TreeMap();
            NodeList list = element.getChildNodes();
            for (int i = 0; i < list.getLength(); i++)
            {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    Element child = (Element)list.item(i);
                    if (Xml.ComponentElementName.equals(child.getTagName()))
                    {
                        String name = child.getAttribute(Xml.ComponentNameAttributeName);
                        // A duplicate component name keeps the value of the last element with that
                        // name.
                        Bytes value = new Bytes(child);
                        components.put(name, value);
                    }
                    else
                        throw new XmlLoadException(this, "invalid tag name", null);
                }
            }
            // A DOM getAttribute returns "" for a missing attribute, so _type and _name stay
            // non-null. A component without a Name attribute is read as the primitive value.
            _type = element.getAttribute(Xml.KeyTypeAttributeName);
            _name = element.getAttribute(Xml.NameAttributeName);
            _components = components;
        }
        catch (XmlLoadException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Element saveXml(Element parent) throws XmlSaveException
    {
        return saveXml(parent, null, null, null);
    }

    /**
     * {@inheritDoc}
     */
    public Element saveXml(Element parent, String localName) throws XmlSaveException
    {
        return saveXml(parent, null, null, localName);
    }

    /**
     * {@inheritDoc}
     */
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            Util.Dom.setAttribute(element, Xml.NameAttributeName, _name);
            element.setAttribute(Xml.KeyTypeAttributeName, _type);
            String componentName;
            // Components are written in map iteration order, which is sorted by name for keys
            // built or loaded with a TreeMap.
            for (Iterator iter = _components.keySet().iterator(); iter.hasNext(); )
            {
                componentName = (String)iter.next();
                Element child = getComponentValue(componentName).saveXml(element, namespaceUri, prefix, GenericKey.Xml.ComponentElementName);
                Util.Dom.setAttribute(child, Xml.ComponentNameAttributeName, componentName);
            }
            // The key element is appended to the parent only after all components are written.
            parent.appendChild(element);
            return element;
        }
        catch (XmlSaveException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }

    /**
     * Sets component value.
     * @param componentName Component name; must not be null.
     * @param componentValue Component value; may be null
     * (nullifying value is equivalent to deleting key).
     */
    public void setComponentValue(String componentName, Bytes componentValue)
    {
        // A null value deletes the component. Putting null into the map would break getComponents
        // and toString, which assume non-null values.
        String key = Util.assign(componentName);
        if (componentValue != null)
            _components.put(key, componentValue);
        else
            _components.remove(key);
    }

    /**
     * Sets key type.
     * @param value New value; must not be null.
     */
    public void setKeyType(String value)
    {
        _type = Util.assign(value);
    }
    
    /**
     * Sets name.
     * @param value New value; must not be null.
     */
    public void setName(String value)
    {
        _name = Util.assign(value);
    }

    /**
     * Sets the key value, replacing all components so that the key becomes of primitive type.
     * @param value New key value; must not be null.
     */
    public void setValue(Bytes value)
    {
        // Clearing first makes the key primitive. With a null value the key ends up with no
        // components at all.
        _components.clear();
        setComponentValue(PrimitiveValueName, value);
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        BasicBytesFormatter formatter = new BasicBytesFormatter();
        formatter.setBytesPerLine(16);
        formatter.setLineSeparator("\r\n");
        StringBuffer sb = new StringBuffer();
        // An empty type is shown as "Generic key".
        if (_type.length() > 0)
            sb.append(_type).append(" key").append("\r\n");
        else
            sb.append("Generic key").append("\r\n");
        if (_name.length() > 0)
            sb.append("Name: ").append(_name).append("\r\n");
        String componentName;
        for (Iterator iter = _components.keySet().iterator(); iter.hasNext(); )
        {
            componentName = (String)iter.next();
            // The primitive component has an empty name, so it is labelled "Key value".
            if (componentName.length() > 0)
                sb.append(componentName).append(":\r\n");
            else
                sb.append("Key value:\r\n");
            // Values are printed as raw bytes, 16 per line with CRLF line ends.
            sb.append(((Bytes)_components.get(componentName)).toString(formatter)).append("\r\n");
        }
        return sb.toString();
    }
    
    protected String _name = "";   // not null, but can be empty
    protected String _type = "";   // not null, but can be empty
    /**
     * This may be a map supplied by a caller (see the Map constructor). It holds String names
     * mapped to non-null Bytes.
     */
    protected Map _components;
}
