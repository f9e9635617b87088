/*
 * Holds the settings of one card channel (name, identifier, access mode, creator class name, open
 * timeout, quantity, string parameters and an ordered list of preferred transport protocols) and
 * converts them to and from a DOM element. The outer class is the mutable store. Its inner
 * Unmodifiable class wraps a live instance, forwards every getter to it and rejects every setter,
 * so changes made to the wrapped store remain visible through the view. unmodifiable() and
 * modifiableClone() move between the two forms, and internalGetModifiable unwraps a view so that
 * equalsConfig compares the underlying stores. Cloning copies the parameter map and the protocol
 * list, so a copy can be changed without touching its source. The preferred protocols take no part
 * in equality, hashing or XML.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Concrete implementation of the {@link IChannelConfig} interface.
 */
public class ChannelConfig implements IChannelConfig, Cloneable, IXmlNsSerializable 
{
    /**
     * Read-only view of a ChannelConfig object.
     */
    class Unmodifiable implements IChannelConfig
    {
        /**
         * The wrapped store is shared, not copied, so later changes made to it show through this
         * view.
         */
        private ChannelConfig _mutable;
        /**
         * Private, so views come only from ChannelConfig.unmodifiable(), which passes its own
         * instance in.
         */
        private Unmodifiable(ChannelConfig mutable) 
        {
            _mutable = mutable;
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#equalsConfig(com.melnerio.offcard.terminal.lite.IChannelConfig)
         */
        public boolean equalsConfig(IChannelConfig obj) 
        {
            // Unwraps the argument so that this view and a store, or two views, compare on their
            // fields; ChannelConfig.equals alone would reject a view because it is not a
            // ChannelConfig.
            return _mutable.equals(ChannelConfig.internalGetModifiable(obj));
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getAccessMode()
         */
        public String getAccessMode() 
        {
            return _mutable.getAccessMode();
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getCreator()
         */
        public String getCreator() 
        {
            return _mutable.getCreator();
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getId()
         */
        public int getId() 
        {
            return _mutable.getId();
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getName()
         */
        public String getName() 
        {
            return _mutable.getName();
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getOpenTimeout()
         */
        public int getOpenTimeout() 
        {
            return _mutable.getOpenTimeout();
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getParameter(java.lang.String)
         */
        public String getParameter(String name) 
        {
            return _mutable.getParameter(name);
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getPreferredProtocols()
         */
        public TransportProtocolId [] getPreferredProtocols()
        {
            // The array is built fresh by the store on each call, so changing it does not alter
            // the protocols seen through this view.
            return _mutable.getPreferredProtocols();
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getQuantity()
         */
        public int getQuantity()
        {
            return _mutable.getQuantity();
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#hasParameter(java.lang.String)
         */
        public boolean hasParameter(String name) 
        {
            return _mutable.hasParameter(name);
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.util.SubCloneable#isModifiable()
         */
        public boolean isModifiable() 
        {
            return false;
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.util.SubCloneable#modifiableClone()
         */
        public ChannelConfig modifiableClone() 
        {
            // Clones the wrapped store, giving the caller an independent object with its own
            // parameter map and protocol list that it may change freely.
            return (ChannelConfig)_mutable.clone();
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setAccessMode(java.lang.String)
         */
        public void setAccessMode(String accessMode) 
        {
            // Every setter of this view throws instead of writing through, whatever the argument,
            // including null.
            throw new UnsupportedOperationException("this channel configuration is not mutable");
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setCreator(java.lang.String)
         */
        public void setCreator(String creator) 
        {
            throw new UnsupportedOperationException("this channel configuration is not mutable");
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setId(int)
         */
        public void setId(int id) 
        {
            throw new UnsupportedOperationException("this channel configuration is not mutable");
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setName(java.lang.String)
         */
        public void setName(String name) 
        {
            throw new UnsupportedOperationException("this channel configuration is not mutable");
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setOpenTimeout(int)
         */
        public void setOpenTimeout(int openTimeout) 
        {
            throw new UnsupportedOperationException("this channel configuration is not mutable");
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setParameter(java.lang.String, java.lang.String)
         */
        public void setParameter(String name, String value) 
        {
            throw new UnsupportedOperationException("this channel configuration is not mutable");
        }
        /**
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setPreferredProtocol(com.melnerio.offcard.terminal.TransportProtocolId)
         */
        public void setPreferredProtocol(TransportProtocolId protocolId)
        {
            throw new UnsupportedOperationException("this channel configuration is not mutable");
        }
        /**
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setPreferredProtocols(TransportProtocolId [])
         */
        public void setPreferredProtocols(TransportProtocolId [] protocolIds)
        {
            throw new UnsupportedOperationException("this channel configuration is not mutable");
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setQuantity(int)
         */
        public void setQuantity(int quantity)
        {
            throw new UnsupportedOperationException("this channel configuration is not mutable");
        }
        /* toString */
        public String toString() 
        {
            // Delegates, so the view prints the current name of the store, which may change after
            // the view was made.
            return _mutable.toString();
        }
        /* (non-Javadoc)
         * @see com.melnerio.offcard.util.SubCloneable#unmodifiable()
         */
        public IChannelConfig unmodifiable() 
        {
            // Already read-only, so the same view is returned instead of wrapping it a second
            // time.
            return this;
        }
    }

    /**
     * Attribute and element names shared by loadXml and saveXml; a saved element loads back only
     * because both sides use these same constants.
     */
    public static interface Xml 
    {
        /**
         * Supplies the namespace URI and prefix used by the shorter saveXml overloads for the
         * channel element and its Parameter children.
         */
        static final XmlElementName ElementName = new XmlElementName("ChannelConfig");
        static final String ParameterElementName = "Parameter";
        static final String AccessModeAttributeName = "AccessMode";
        static final String CreatorAttributeName = "Creator";
        static final String IdentifierAttributeName = "Identifier";
        static final String NameAttributeName = "Name";
        static final String OpenTimeoutAttributeName = "OpenTimeout";
        static final String QuantityAttributeName = "Quantity";
        /**
         * Same text as NameAttributeName, but it is read from and written to each Parameter child
         * element, not the channel element itself.
         */
        static final String ParameterNameAttributeName = "Name";
    }

    /** Returns the ChannelConfig behind the given configuration, unwrapping read-only views. */
    private static ChannelConfig internalGetModifiable(IChannelConfig src) 
    {
        ChannelConfig modifiable = null;
        try 
        {
            // A null source passes this cast and yields null, which equals then treats as unequal.
            modifiable = (ChannelConfig)src;
        } 
        catch (ClassCastException exception) 
        {
            // Any IChannelConfig that is neither a ChannelConfig nor this class's view fails this
            // cast as well, and that ClassCastException reaches the caller.
            modifiable = ((Unmodifiable)src)._mutable;
        }
        return modifiable;
    }

    /* members */

    private String _accessMode;
    private String _creator;
    private int _id;
    private String _name;
    private int _openTimeout;
    /**
     * Parameter names mapped to string values; setParameter removes an entry instead of storing
     * null, so a present key has a non-null value.
     */
    private HashMap _parameters;
    /**
     * The constructor starts this at -1, and loadXml passes the same -1 when reading the Quantity
     * attribute.
     */
    private int _quantity;
    /**
     * TransportProtocolId entries in the order given to the setters; getPreferredProtocols returns
     * them in that order.
     */
    private ArrayList _preferredProtocols;

    /**
     * A standard constructor for a ChannelConfig object.
     */
    public ChannelConfig() 
    {
        // Defaults are access mode Exclusive, empty creator and name, identifier 1, timeout 0 and
        // quantity -1; every other constructor starts from these.
        _accessMode = "Exclusive";
        _creator = "";
        _id = 1;
        _openTimeout = 0;
        _quantity = -1;
        _parameters = new HashMap();
        _preferredProtocols = new ArrayList();
        _name = "";
    }

    /**
     * A convenience constructor for a ChannelConfig object.
     *
     * @param name The name of the CardChannel object.
     */
    public ChannelConfig(String name) 
    {
        // Runs the default constructor first, so every field this overload does not set keeps its
        // default.
        this();
        _name = Util.assign(name);
    }

    /**
     * A convenience constructor for a ChannelConfig object.
     *
     * @param name The name of the CardChannel object.
     * @param id The identifier of the CardChannel object.
     * @param openTimeout The open timeout.
     * @param accessMode The access mode, e.g. <code>Exclusive</code>.
     */
    public ChannelConfig(String name, int id, int openTimeout, String accessMode) 
    {
        // Chains through the one-argument constructor, so quantity, creator, parameters and
        // protocols keep their defaults.
        this(name);
        _id = id;
        _openTimeout = openTimeout;
        _accessMode = Util.assign(accessMode);
    }

    /**
     * A convenience constructor for a ChannelConfig object.
     *
     * @param name The name of the CardChannel object.
     * @param id The identifier of the CardChannel object.
     * @param openTimeout The open timeout.
     * @param accessMode The access mode, e.g. <code>Exclusive</code>.
     * @param creator The name of the channel monitor class that opens the channel.
     */
    public ChannelConfig(String name, int id, int openTimeout, String accessMode, String creator) 
    {
        // Chains through the four-argument form, so the result differs from it only in the
        // creator.
        this(name, id, openTimeout, accessMode);
        _creator = Util.assign(creator);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() 
    {
        ChannelConfig config = null;
        try 
        {
            // Object.clone copies every field, including the references to the map and the list,
            // so both are replaced by copies below; the strings and protocol objects inside stay
            // shared.
            config = (ChannelConfig)super.clone();
            config._parameters = (HashMap)_parameters.clone();
            config._preferredProtocols = (ArrayList)_preferredProtocols.clone();
        } 
        catch (CloneNotSupportedException e) 
        { 
            // Cannot occur in practice because the class implements Cloneable; rethrowing it
            // unchecked keeps clone free of a checked exception.
            throw new RuntimeException("internal error while cloning a ChannelConfig"); 
        }
        return config;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object src) 
    {
        if (this == src) 
        { 
            return true; 
        }
        // Only another ChannelConfig can match; a read-only view or null yields false here, which
        // is why equalsConfig unwraps its argument first.
        if (!(src instanceof ChannelConfig)) 
        { 
            return false; 
        }
        ChannelConfig config = (ChannelConfig)src;
        if (!_accessMode.equals(config._accessMode)) 
        { 
            return false; 
        }
        if (!_creator.equals(config._creator)) 
        { 
            return false; 
        }
        if (!_name.equals(config._name)) 
        { 
            return false; 
        }
        if (_id != config._id) 
        { 
            return false; 
        }
        if (_quantity != config._quantity) 
        { 
            return false; 
        }
        if (_openTimeout != config._openTimeout) 
        { 
            return false; 
        }
        // The preferred protocol list is not compared, so configurations that differ only in
        // protocols are equal; hashCode leaves it out too, keeping the two consistent.
        if (!_parameters.equals(config._parameters)) 
        { 
            return false; 
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#equalsConfig(com.melnerio.offcard.terminal.lite.IChannelConfig)
     */
    public boolean equalsConfig(IChannelConfig obj) 
    {
        // Unwraps a read-only view first, so a store and a view of an equal store compare as
        // equal.
        return equals(internalGetModifiable(obj));
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getAccessMode()
     */
    public String getAccessMode() 
    { 
        return _accessMode; 
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getCreator()
     */
    public String getCreator() 
    { 
        return _creator; 
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getId()
     */
    public int getId() 
    { 
        return _id; 
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getName()
     */
    public String getName() 
    { 
        return _name; 
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getOpenTimeout()
     */
    public int getOpenTimeout() 
    { 
        return _openTimeout; 
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getParameter(java.lang.String)
     */
    public String getParameter(String name) 
    {
        String value = null;
        // A null or empty name throws IllegalArgumentException; a valid name with no entry returns
        // null.
        if ((name != null) && (0 < name.length())) 
        {
            value = (String)_parameters.get(name);
        } 
        else 
        {
            throw new IllegalArgumentException("parameter name must not be null or empty");
        }
        return value;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getPreferredProtocols()
     */
    public TransportProtocolId [] getPreferredProtocols()
    {
        // Copies into a new array sized to the list, so an empty list gives a zero-length array
        // and callers cannot reach the internal list.
        return (TransportProtocolId [])_preferredProtocols.toArray(new TransportProtocolId[_preferredProtocols.size()]);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#getQuantity()
     */
    public int getQuantity() 
    { 
        return _quantity; 
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() 
    {
        // Folds the same fields that equals compares as hash = 37 * hash + value, with int
        // overflow wrapping; for example, a first field hashing to 0 turns 17 into 629.
        int hash = 17;
        hash = 37 * hash + _accessMode.hashCode();
        hash = 37 * hash + _creator.hashCode();
        hash = 37 * hash + _name.hashCode();
        hash = 37 * hash + _id;
        hash = 37 * hash + _quantity;
        hash = 37 * hash + _openTimeout;
        hash = 37 * hash + _parameters.hashCode();
        return hash;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#hasParameter(java.lang.String)
     */
    public boolean hasParameter(String name) 
    {
        // Unlike getParameter, this does not reject null or empty names; HashMap accepts a null
        // key, so a null name just gives false.
        String value = (String)_parameters.get(name);
        return (value != null);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.SubCloneable#isModifiable()
     */
    public boolean isModifiable() 
    { 
        // The read-only view answers false here, which lets callers tell the two forms apart
        // without a cast.
        return true; 
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.IXmlSerializable#loadXml(org.w3c.dom.Element)
     */
    public void loadXml(Element element) throws XmlLoadException 
    {
        try 
        {
            // Per DOM, getAttribute returns an empty string for a missing attribute, so a missing
            // AccessMode loads as empty text, not the constructor default Exclusive.
            _accessMode = element.getAttribute(Xml.AccessModeAttributeName);
            _creator = element.getAttribute(Xml.CreatorAttributeName);
            // The last argument in each of these three reads equals the constructor default for
            // its field: 1 for the identifier, 0 for the timeout and -1 for the quantity.
            _id = Util.Dom.getAttributeValue(element, Xml.IdentifierAttributeName, 10, 1);
            _name = element.getAttribute(Xml.NameAttributeName);
            _openTimeout = Util.Dom.getAttributeValue(element, Xml.OpenTimeoutAttributeName, 10, 0);
            _quantity = Util.Dom.getAttributeValue(element, Xml.QuantityAttributeName, 10, -1);
            // Old parameters are dropped before reading, so the element fully replaces them;
            // preferred protocols are neither read nor cleared.
            _parameters.clear();
            // getElementsByTagName searches all descendants in document order, not only direct
            // children; when a name repeats, the last element's value wins.
            NodeList l = element.getElementsByTagName(Xml.ParameterElementName);
            for (int i = 0; i < l.getLength(); i++) 
            {
                Element ep = (Element)l.item(i);
                // A Parameter element without a Name attribute is stored under the empty string,
                // which getParameter refuses to look up.
                _parameters.put(ep.getAttribute(Xml.ParameterNameAttributeName), ep.getTextContent());
            }
        } 
        catch (Exception e) 
        {
            // Any failure is wrapped; fields assigned before the failing step keep their new
            // values, so a failed load can leave a mix of old and new settings.
            throw new XmlLoadException(this, e);
        }
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.SubCloneable#modifiableClone()
     */
    public ChannelConfig modifiableClone() 
    {
        // Same copy as clone, typed as ChannelConfig so callers can use the setters without a
        // cast.
        return (ChannelConfig)clone();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.IXmlSerializable#saveXml(org.w3c.dom.Element)
     */
    public org.w3c.dom.Element saveXml(org.w3c.dom.Element parent) throws XmlSaveException 
    {
        // Passes null as the local name, together with Xml.ElementName, to the element helper,
        // using that name's namespace and prefix.
        return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.IXmlSerializable#saveXml(org.w3c.dom.Element, java.lang.String)
     */
    public org.w3c.dom.Element saveXml(org.w3c.dom.Element parent, String elementName) throws XmlSaveException 
    {
        // Like the one-argument form, but with a local name chosen by the caller in the default
        // namespace and prefix.
        return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), elementName);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.IXmlNsSerializable#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
     */
    public org.w3c.dom.Element saveXml(org.w3c.dom.Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException 
    {
        try 
        {
            Element e = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            e.setAttribute(Xml.AccessModeAttributeName, _accessMode);
            e.setAttribute(Xml.CreatorAttributeName, _creator);
            // Integer.toString writes plain decimal text, such as -1 for the default quantity.
            e.setAttribute(Xml.IdentifierAttributeName, Integer.toString(_id));
            e.setAttribute(Xml.NameAttributeName, _name);
            e.setAttribute(Xml.OpenTimeoutAttributeName, Integer.toString(_openTimeout));
            e.setAttribute(Xml.QuantityAttributeName, Integer.toString(_quantity));
            // HashMap iteration order is unspecified, so Parameter children may come out in any
            // order; names are unique keys, so loading gives the same map regardless.
            for (Iterator iter = _parameters.entrySet().iterator(); iter.hasNext();) 
            {
                Map.Entry entry = (Map.Entry)iter.next();
                // Parameter children use the same namespace and prefix as their channel element.
                Element ep = Util.Dom.createElementNs(e, namespaceUri, prefix, Xml.ParameterElementName);
                ep.setAttribute(Xml.ParameterNameAttributeName, (String)entry.getKey());
                ep.setTextContent((String)entry.getValue());
                e.appendChild(ep);
            }
            // The finished element is attached to the parent only after all its attributes and
            // children are set.
            parent.appendChild(e);
            return e;
        } 
        catch (Exception e) 
        {
            // Any failure, including one from the DOM calls, is wrapped in XmlSaveException
            // together with this configuration.
            throw new XmlSaveException(this, e);
        }
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setAccessMode(java.lang.String)
     */
    public void setAccessMode(String accessMode) 
    {
        _accessMode = Util.assign(accessMode);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setCreator(java.lang.String)
     */
    public void setCreator(String creator) 
    {
        _creator = Util.assign(creator);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setId(int)
     */
    public void setId(int id) 
    {
        _id = id;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setName(java.lang.String)
     */
    public void setName(String name)
    {
        _name = Util.assign(name);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setOpenTimeout(int)
     */
    public void setOpenTimeout(int openTimeout) 
    {
        _openTimeout = openTimeout;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setParameter(java.lang.String, java.lang.String)
     */
    public void setParameter(String name, String value) 
    {
        if ((name != null) && (0 < name.length())) 
        {
            // A null value deletes the entry instead of storing null, so hasParameter is true
            // exactly when the name is present.
            if (value == null) 
            {
                _parameters.remove(name);
            } 
            else 
            {
                _parameters.put(name, value);
            }
        } 
        else 
        {
            throw new IllegalArgumentException("parameter name must not be null or empty");
        }
    }

    /**
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setPreferredProtocol(com.melnerio.offcard.terminal.TransportProtocolId)
     */
    public void setPreferredProtocol(TransportProtocolId protocolId)
    {
        // Replaces rather than adds: the list is cleared first, and a null argument leaves it
        // empty.
        _preferredProtocols.clear();
        if (protocolId != null)
        {
            _preferredProtocols.add(protocolId);
        }
    }

    /**
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setPreferredProtocols(TransportProtocolId [])
     */
    public void setPreferredProtocols(TransportProtocolId [] protocolIds)
    {
        // Clears first, so the given array replaces the previous list instead of extending it.
        _preferredProtocols.clear();
        Util.append(_preferredProtocols, protocolIds);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelConfig#setQuantity(int)
     */
    public void setQuantity(int quantity)
    {
        _quantity = quantity;
    }

    /* toString */
    public String toString() 
    {
        // Returns only the name, so configurations with equal names print the same even when other
        // fields differ.
        return getName();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.SubCloneable#unmodifiable()
     */
    public IChannelConfig unmodifiable() 
    {
        // Each call creates a new view over this live object; views do not override equals, so
        // compare them with equalsConfig.
        return new Unmodifiable(this);
    }
}
