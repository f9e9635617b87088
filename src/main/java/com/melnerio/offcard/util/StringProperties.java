package com.melnerio.offcard.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Standard implementation of the IProperties interface based on Hashtable.
 * 
 * All property values are stored as a string. Therefore the property values
 * have to be converted to the proper internal format, if different formats
 * are required.
 * 
 * By default this class is modifiable but an unmodifiable view can be
 * obtained by calling unmodifiable().
 * 
 * @see IProperties
 *
 */
public class StringProperties implements IProperties {
	
	/**
	 * Internal class just to provide an unmodifiable instance by calling
	 * unmodifiable().
	 * 
	 * In fact this is a view on the modifiable instance of the properties but
	 * write access to the properties is disabled and an exception
	 * is thrown.
	 * 
	 */
	class UnmodifiableStringProperties implements IProperties {
		private static final long serialVersionUID = 1180962617735740617L;


		/**
		 * Every mutator of this view throws UnsupportedOperationException, including listener
		 * registration. Every read delegates to the backing instance, so changes made through the
		 * modifiable instance show up here at once.
		 */
		public void addListener(IPropertiesListener listener) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}
		
		public void clear() {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}
		
		public Object clone() {
			// The copy is a modifiable StringProperties, not a view, and modifying it leaves the
			// backing instance untouched.
			return StringProperties.this.clone();
		}

		public boolean containsKey(String key) {
			return StringProperties.this.containsKey(key);
		}

		/**
		 * @param obj
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			// Delegating keeps the view symmetric with StringProperties.equals, which unwraps
			// views, and consistent with the delegated hashCode.
			return StringProperties.this.equals(obj);
		}

		/**
		 * @param key
		 * @param defaultValue
		 * @return
		 * @see com.melnerio.offcard.util.IProperties#getBooleanProperty(java.lang.String, boolean)
		 */
		public boolean getBooleanProperty(String key, boolean defaultValue) {
			return StringProperties.this.getBooleanProperty(key, defaultValue);
		}

		/**
		 * @param key
		 * @param defaultValue
		 * @return
		 * @see com.melnerio.offcard.util.IProperties#getBytesProperty(java.lang.String, com.melnerio.offcard.util.Bytes)
		 */
		public Bytes getBytesProperty(String key, Bytes defaultValue) {
			return StringProperties.this.getBytesProperty(key, defaultValue);
		}

		/**
		 * @param key
		 * @param defaultValue
		 * @return
		 * @see com.melnerio.offcard.util.IProperties#getHexIntProperty(java.lang.String, int)
		 */
		public int getHexIntProperty(String key, int defaultValue) {
			return StringProperties.this.getHexIntProperty(key, defaultValue);
		}

		/**
		 * @param key
		 * @param defaultValue
		 * @return
		 * @see com.melnerio.offcard.util.IProperties#getIntProperty(java.lang.String, int)
		 */
		public int getIntProperty(String key, int defaultValue) {
			return StringProperties.this.getIntProperty(key, defaultValue);
		}

		/**
		 * @param key
		 * @param base
		 * @param defaultValue
		 * @return
		 * @see com.melnerio.offcard.util.IProperties#getIntProperty(java.lang.String, int, int)
		 */
		public int getIntProperty(String key, int base, int defaultValue) {
			return StringProperties.this.getIntProperty(key, base, defaultValue);
		}
		
		/**
		 * @return
		 * @see com.melnerio.offcard.util.IProperties#getKeys()
		 */
		public String[] getKeys() {
			return StringProperties.this.getKeys();
		}

		public String getProperty(String key, Object defaultValue) {
			return StringProperties.this.getProperty(key, defaultValue);
		}
		
		/**
		 * @param key
		 * @param defaultValue
		 * @return
		 * @see com.melnerio.offcard.util.IProperties#getStringProperty(java.lang.String, java.lang.String)
		 */
		public String getStringProperty(String key, String defaultValue) {
			return StringProperties.this.getStringProperty(key, defaultValue);
		}

		/**
		 * @return
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			return StringProperties.this.hashCode();
		}

		public boolean isEmpty() {
			return StringProperties.this.isEmpty();
		}

		
		/**
		 * @return
		 * @see com.melnerio.offcard.util.IProperties#isModifiable()
		 */
		public boolean isModifiable() {
			return false;
		}

		
		/**
		 * @param element
		 * @throws XmlLoadException
		 * @see com.melnerio.offcard.util.IProperties#loadXml(org.w3c.dom.Element)
		 */
		public void loadXml(Element element) throws XmlLoadException {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}

		/**
		 * Returns the modifiable instance backing this view.
		 */
		private StringProperties modifiable() {
			// Lets StringProperties.equals reach the table behind a view.
			return StringProperties.this;
		}
		
		public String remove(String key) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}
		
		public void removeAllListeners() {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}
		
		public boolean removeListener(IPropertiesListener listener) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}
		
		/**
		 * @param parent
		 * @return
		 * @throws XmlSaveException
		 * @see com.melnerio.offcard.util.IProperties#saveXml(org.w3c.dom.Element)
		 */
		public Element saveXml(Element parent) throws XmlSaveException {
			return StringProperties.this.saveXml(parent);
		}

		/**
		 * @param parent
		 * @param elementName
		 * @return
		 * @throws XmlSaveException 
		 * @see com.melnerio.offcard.util.IProperties#saveXml(org.w3c.dom.Element, java.lang.String)
		 */
		public Element saveXml(Element parent, String elementName) throws XmlSaveException {
			return StringProperties.this.saveXml(parent, elementName);
		}

		/**
		 * @param parent
		 * @param namespaceUri
		 * @param prefix
		 * @param localName
		 * @return
		 * @throws XmlSaveException
		 * @see com.melnerio.offcard.util.IProperties#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
		 */
		public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException {
			return StringProperties.this.saveXml(parent, namespaceUri, prefix, localName);
		}
			
		public void setBooleanProperty(String key, boolean value) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}
		
		public void setBytesProperty(String key, Bytes value) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}

		public void setHexIntProperty(String key, int value) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}

		public void setIntProperty(String key, int value) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}

		public void setIntProperty(String key, int value, int base) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}
		
		public void setProperty(String key, Object value) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}
		
		public void setStringProperty(String key, String value) {
			throw new UnsupportedOperationException("this properties instance is not mutable");
		}
			
		/**
		 * @param context
		 * @see com.melnerio.offcard.util.IProperties#toSourceCode(com.melnerio.offcard.util.ICodeGenerationContext)
		 */
		public void toSourceCode(ICodeGenerationContext context) {
			StringProperties.this.toSourceCode(context);
		}
		
		/**
		 * @return
		 * @see com.melnerio.offcard.util.IProperties#unmodifiable()
		 */
		public IProperties unmodifiable() {
			// A view of a view is the same view, so no further wrapper is created.
			return this;
		}
	}
	
	/**
	 * Contains constants for XML (de)-serialization.
	 * 
	 * In XML these properties are saved as follows.
	 * &#060;Properties>
     *   &#060;Property Name="&lt;name>"&#062;
     *      &lt;value>
     *    &#060;/Property>
     *    ...
	 *  &#060;/Properties>
	 * 
	 */
	public interface Xml {
		/** The XML element name of the saved properties. */
		public static final XmlElementName ElementName = new XmlElementName("Properties");
		
		/** The XML element name of a single property. */
		public static final String PropertyElementName = "Property";
		
		/** The name of the <b>Name</b> attribute. */
		public static final String NameAttributeName = "Name";
	}

	private static final long serialVersionUID = 8965326174383436735L;
	
	private Hashtable _properties;
	
	private List _listeners = new ArrayList();
	
	/**
	 * Constructs a new (empty) Properties object.
	 */
	public StringProperties() {
		_properties = new Hashtable();
	}
	
	/**
	 * Constructs a Properties object and initializes it with the content of
	 * the given XML element.
	 * 
	 * @param element the XML element which contains the properties
	 * 
	 * @throws XmlLoadException
	 */
	public StringProperties(Element element) throws XmlLoadException {
		this();
		// The instance is fresh and has no listeners yet, so the clear and the loaded properties
		// notify nobody.
		loadXml(element);
	}
	
	/**
	 * Adds the given properties listener. The listener is called whenever any
	 * property is set or removed.
	 * 
	 * Listeners are not copied by clone().
	 * 
	 * @param listener
	 */
	public void addListener(IPropertiesListener listener) {
		_listeners.add(listener);
	}

	/**
	 * Removes all properties.
	 */
	public void clear() {
		_properties.clear();
		// A change event with a null key and null values signals that all properties were removed.
		// It is fired even if the table was already empty.
		firePropertyChanged(null, null, null);
	}
	
	/**
	 * Creates a copy which is equal to the current object.
	 */
	public Object clone() {
		StringProperties xnsp = null;
		try {
			// Copy the property table; listeners are not copied
			xnsp = (StringProperties) super.clone();
			// Hashtable.clone copies the table but not its entries. Sharing the String values is
			// harmless because strings are immutable, so later puts on either copy do not affect
			// the other.
			xnsp._properties = (Hashtable)_properties.clone();
			// super.clone would leave both copies sharing one listener list. A fresh empty list
			// keeps the original's listeners from hearing changes made to the copy.
			xnsp._listeners = new ArrayList();
			return xnsp;
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException("internal error while cloning an StringProperties");
		}
	}

	/**
	 * Returns true if there is a property with the given key.
	 * 
	 * @param key a property name
	 * 
	 * @return true if there is a property with the given key otherwise false
	 */
	public boolean containsKey(String key) {
		return _properties.containsKey(key);
	}

	/**
	 * Checks for equality of two IProperties instances.
	 * 
	 * Two instances are equal if they contain the same properties.
	 * 
	 * @param obj the object to check for equality.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		StringProperties other = null;
		if (obj instanceof StringProperties) {
			other = (StringProperties)obj;
		}
		else if (obj instanceof UnmodifiableStringProperties) {
			// The view is unwrapped so that an instance and an unmodifiable view with equal
			// content compare equal in both directions.
			other = ((UnmodifiableStringProperties)obj).modifiable();
		}
		else {
			return false;
		}
		
		// Equality looks only at the property table, never at listeners. A clone therefore equals
		// its source, and hashCode stays consistent with this.
		return this._properties.equals(other._properties);		
	}
	
	/**
	 * Notifies all listeners about the given property change.
	 * 
	 * @param key
	 * @param oldValue
	 * @param newValue
	 */
	private void firePropertyChanged(String key, String oldValue, String newValue) {
		if (_listeners.isEmpty()) {
			return;
		}
		// Call listeners by value to avoid problems with modified
		// listener lists.
		IPropertiesListener[] listeners = (IPropertiesListener[]) _listeners.toArray(new IProperties.IPropertiesListener[_listeners.size()]);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].propertyChanged(key, oldValue, newValue);
		}
	}

	/**
	 * Returns the property with the given key as a boolean value.
	 * 
	 * @param key a property name (which should have a boolean value)
	 * 
	 * @param defaultValue the default value to return if no property with the
	 * 			given key is found or the value of the property could not be
	 * 			converted to boolean
	 * 
	 * @return The value of the property or the defaultValue.
	 * 
	 * @see com.melnerio.offcard.util.IProperties#getBooleanProperty(java.lang.String, boolean)
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = (String)_properties.get(key);
		// Only the exact lowercase strings "true" and "false" are recognised, so "TRUE" or "yes"
		// yields the default.
		if ("true".equals(value)) {
			return true;
		}
		else if ("false".equals(value)) {
			return false;
		}
		return defaultValue;
	}
	
	/**
	 *  Returns the property with the given key as a Bytes value.
	 * 
	 * @param key a property name (which should have a Bytes hex string value)
	 * 
	 * @param defaultValue the default value to return if no property with the
	 * 			given key is found or the value of the property could not be
	 * 			converted to a Bytes object
	 * 
	 * @return the property value or the given default value
	 * 
	 * @see com.melnerio.offcard.util.IProperties#getBytesProperty(java.lang.String, com.melnerio.offcard.util.Bytes)
	 */
	public Bytes getBytesProperty(String key, Bytes defaultValue) {
		String value = (String)_properties.get(key);
		if (value != null) {
			try {
				return new Bytes(value);
			}
			catch (Exception e) {
				// Any exception from the Bytes constructor counts as an unreadable value and
				// yields the default.
				return defaultValue;
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns the hexadecimal property with the given key as an integer value.
	 * 
	 * @param key a property name (which should have a hexadecimal integer value)
	 * 
	 * @param defaultValue the default value to return if no property with the
	 * 			given key is found or the value of the property could not be
	 * 			converted to an integer
	 * 
	 * @return the property vale or the given default value
	 * 
	 * @see com.melnerio.offcard.util.IProperties#getHexIntProperty(java.lang.String, int)
	 */
	public int getHexIntProperty(String key, int defaultValue) {
		String value = (String)_properties.get(key);
		if (value != null) {
			// Parse the value as a hex string
			try {
				// Plain hex digits with an optional sign and no "0x" prefix, so "FF" gives 255.
				// Unsigned 32 bit text such as "FFFFFFFF" is read as two's complement, so it gives
				// -1. A value outside that range makes the default be returned.
				long parsed = Long.parseLong(value, 16);
				if (parsed < Integer.MIN_VALUE || parsed > 0xFFFFFFFFL) {
					return defaultValue;
				}
				return (int) parsed;
			}
			catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns the property with the given key as an integer value.
	 * 
	 * @param key a property name (which should have an integer value)
	 * 
	 * @param defaultValue the default value to return if no property with the
	 * 			given key is found or the value of the property could not be
	 * 			converted to an integer
	 * 
	 * @return The value of the property or the defaultValue.
	 * 
	 * @see com.melnerio.offcard.util.IProperties#getIntProperty(java.lang.String, int)
	 */
	public int getIntProperty(String key, int defaultValue) {
		String value = (String)_properties.get(key);
		if (value != null) {
			// Allow all forms accepted by Integer
			try {
				// Decimal only: "42" and "-7" parse, while "0x10" or " 42" fall back to the
				// default.
				return Integer.valueOf(value).intValue();
			}
			catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the property with the given key as an integer value.
	 * 
	 * @param key a property name (which should have an integer value)
	 * 
	 * @param base the base which is used to get the number out of the value
	 * 
	 * @param defaultValue the default value to return if no property with the
	 * 			given key is found or the value of the property could not be
	 * 			converted to an integer
	 * 
	 * @return The value of the property or the defaultValue.
	 * 
	 * @see com.melnerio.offcard.util.IProperties#getIntProperty(java.lang.String, int, int)
	 */
	public int getIntProperty(String key, int base, int defaultValue) {
		String value = (String)_properties.get(key);
		if (value != null) {
			// Allow all forms accepted by Integer
			try {
				// A base outside 2 to 36 also makes valueOf throw NumberFormatException, so the
				// default is returned instead of an error.
				return Integer.valueOf(value, base).intValue();
			}
			catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns the keys of all properties which are contained in this properties object.
	 * 
	 * @return all keys
	 */
	public String[] getKeys() {
		Set keySet = _properties.keySet();
		// Key order follows the Hashtable and is unspecified.
		return (String[]) keySet.toArray(new String[keySet.size()]);
	}

	/**
	 * Returns the given property as a string.
	 * 
	 * @param key the name of the property (which should have a string value)
	 * 
	 * @param defaultValue the default value to return if no property with the
	 * 			given key is found or if the value is null (if the value is not
	 * 			a string it is converted with the toString() method).
	 * 
	 * @return the property value, the given default value or null if there is
	 * 			no property with the given key.
	 * 
	 */
	public String getProperty(String key, Object defaultValue) {
		String value = (String)_properties.get(key);
		if (value != null) {
			return value;
		}

		if (defaultValue != null) {
			// A non-null default is converted with toString. With neither a stored value nor a
			// default, the result is null.
			return defaultValue.toString(); 
		}

		return null;
	}
	
	/**
	 * Returns the property with the given key as a string.
	 * 
	 * @param key a property name (which should have a string value)
	 * 
	 * @param defaultValue the default value to return if no property with the
	 * 			given key is found
	 * 
	 * @return the property value or the given default value
	 * 
	 * @see com.melnerio.offcard.util.IProperties#getStringProperty(java.lang.String, java.lang.String)
	 */
	public String getStringProperty(String key, String defaultValue) {
		String value = (String)_properties.get(key);
		if (value != null) {
			return value;
		}
		
		return defaultValue;
	}
	
	/**
	 * Returns the hash code for this instance.
	 * 
	 * @return the hash code.
	 */
	public int hashCode() {
		return _properties.hashCode();
	}
	
	/**
	 * Checks if there are any properties.
	 * 
	 * @return true if there are no properties otherwise false
	 */
	public boolean isEmpty() {
		return _properties.isEmpty();
	}	
	
	/**
	 * Checks if write access to this properties instance is allowed.
	 * 
	 * @return true if modification is allowed, otherwise false
	 */
	public boolean isModifiable() {
		return true;
	}
	
	/**
	 * Sets all properties with the XML data of the given element.
	 * 
	 * All existing values are replaced!
	 * 
	 * @param element the XML element which section describes the properties
	 * 
	 * @throws XmlLoadException
	 */
	public void loadXml(Element element) throws XmlLoadException {
		try {
			// Clearing first fires one notification with all nulls, then one per loaded property.
			// If reading fails part way, the instance keeps the cleared table plus whatever was
			// loaded before the failure.
			clear();
			Element[] elements = Util.Dom.getElementsByTagNameNs(element, Xml.PropertyElementName);
			for (int i=0; i<elements.length; i++) {

				String key = elements[i].getAttribute(Xml.NameAttributeName);
				String value = elements[i].getTextContent();
				// Property elements with the same Name overwrite one another, so the last one read
				// wins.
				setStringProperty(key, value);
			}
		}
		catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	/**
	 * Removes the property with the given key.
	 * 
	 * @param key a property name
	 * 
	 * @return the value of the removed property
	 */
	public String remove(String key) {
		// Only removals of existing keys are reported. Removing an absent key changes nothing and
		// notifies nobody.
		String oldValue = (String)_properties.remove(key);
		if (oldValue != null) {
			firePropertyChanged(key, oldValue, null);
		}
		return oldValue;
	}
	
	/**
	 * Removes all properties listeners.
	 */
	public void removeAllListeners() {
		_listeners.clear();
	}

	/**
	 * Removes the given properties listener.
	 * @param listener
	 * 
	 * @return true if the listener was removed otherwise false
	 */
	public boolean removeListener(IPropertiesListener listener) {
		return _listeners.remove(listener);		
	}

	/**
	 * Saves all properties as a subelement of the given parent XML element.
	 * 
	 * @param parent
	 * 
	 * @return the created XML element
	 * 
	 * @throws XmlSaveException
	 */
	public Element saveXml(Element parent) throws XmlSaveException {
		return saveXml(parent, null, null, null);
	}

	/**
	 * Saves the properties under the given XML element.
	 * 
	 * @param parent
	 * 
	 * @param elementName an optional name of the created element
	 * 
	 * @return the element under which the properties are saved
	 * 
	 * @throws XmlSaveException
	 */
	public Element saveXml(Element parent, String elementName) throws XmlSaveException {
		return saveXml(parent, null, null, elementName);
	}

	/**
	 * Saves the properties under the given XML element.
	 * @param parent
	 * @param namespaceUri
	 * @param prefix
	 * @param localName an optional name of the created element
	 * @return the element under which the properties are saved
	 * 
	 * @throws XmlSaveException
	 */
	public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
			// Properties are written in Hashtable enumeration order, which is unspecified. Two
			// saves of equal instances may therefore differ in element order.
			for (Enumeration keys = _properties.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				String value = (String)_properties.get(key);

				Element property = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.PropertyElementName);
				property.setAttribute(Xml.NameAttributeName, key);
				property.setTextContent(value);

				element.appendChild(property);
			}

			parent.appendChild(element);
			return element;
		}
		catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}
		
	/**
	 * Sets the property with the given key to the given value.
	 * 
	 * @param key a property name
	 * 
	 * @param value the boolean value of the property
	 * 
	 * @see com.melnerio.offcard.util.IProperties#setBooleanProperty(java.lang.String, boolean)
	 */
	public void setBooleanProperty(String key, boolean value) {
		// The old value is read before the put so listeners receive the previous value, or null
		// for a new key. Listeners are notified even when the new value equals the old one.
		String oldValue = getStringProperty(key, null);
		String newValue = value ? "true" : "false";
		_properties.put(key, newValue);
		firePropertyChanged(key, oldValue, newValue);
	}
	
	/**
	 * Sets the property with the given key to the given Bytes value.
	 * 
	 * @param key a property name
	 * 
	 * @param value the bytes value of the property (stored as a hex string)
	 * 
	 * @see com.melnerio.offcard.util.IProperties#setBytesProperty(java.lang.String, com.melnerio.offcard.util.Bytes)
	 */
	public void setBytesProperty(String key, Bytes value) {
		String oldValue = getStringProperty(key, null);
		// A null value throws a NullPointerException here, before the table or the listeners are
		// touched.
		String newValue = value.toString();
		_properties.put(key, newValue);		
		firePropertyChanged(key, oldValue, newValue);
	}
	
	/**
	 * Sets the property with the given key to the given integer as a hexadecimal
	 * ASCII string.
	 * 
	 * @param key the name of the property to change
	 * 
	 * @param value the integer value of the property
	 * 
	 * @see com.melnerio.offcard.util.IProperties#setHexIntProperty(java.lang.String, int)
	 */
	public void setHexIntProperty(String key, int value) {
		String oldValue = getStringProperty(key, null);
		// Upper-case hex without leading zeros, so 255 becomes "FF". Negative values appear as
		// two's complement, so -1 becomes "FFFFFFFF".
		String newValue = Integer.toHexString(value).toUpperCase();
		_properties.put(key, newValue);		
		firePropertyChanged(key, oldValue, newValue);
	}

	/**
	 * Sets the property with the given key to the given integer as a decimal
	 * ASCII string.
	 * 
	 * @param key the name of the property to change
	 * 
	 * @param value the integer value of the property
	 * 
	 * @see com.melnerio.offcard.util.IProperties#setIntProperty(java.lang.String, int)
	 */
	public void setIntProperty(String key, int value) {
		String oldValue = getStringProperty(key, null);
		String newValue = Integer.toString(value);
		_properties.put(key, newValue);		
		firePropertyChanged(key, oldValue, newValue);
	}
	
	/**
	 * Sets the property with the given key to the given integer in the given base.
	 * 
	 * @param key the name of the property to change
	 * 
	 * @param value the integer value of the property
	 * 
	 * @param base the base which is used to convert the value
	 * 
	 * @see com.melnerio.offcard.util.IProperties#setIntProperty(java.lang.String, int, int)
	 */
	public void setIntProperty(String key, int value, int base) {
		String oldValue = getStringProperty(key, null);
		// Integer.toString uses base 10 for a base outside 2 to 36. Negative values keep a minus
		// sign, so -255 in base 16 becomes "-FF".
		String newValue = Integer.toString(value, base).toUpperCase();
		_properties.put(key, newValue);		
		firePropertyChanged(key, oldValue, newValue);
	}

	/**
	 * Sets the property with the given key to the given value.
	 * 
	 * @param key the name of the property to change
	 * 
	 * @param value the value of the property (stored via toString())
	 * 
	 * @see com.melnerio.offcard.util.IProperties#setProperty(java.lang.String, java.lang.Object)
	 */
	public void setProperty(String key, Object value) {
		String oldValue = getStringProperty(key, null);
		// A null value throws a NullPointerException here, leaving the table unchanged.
		String newValue = value.toString();
		_properties.put(key, newValue);		
		firePropertyChanged(key, oldValue, newValue);
	}

	/**
	 * Sets the property with the given key to the given value.
	 * @param key
	 * @param value
	 * 
	 * @see com.melnerio.offcard.util.IProperties#setStringProperty(java.lang.String, java.lang.String)
	 */
	public void setStringProperty(String key, String value) {
		String oldValue = getStringProperty(key, null);
		// Hashtable rejects a null key or value with a NullPointerException. The table is then
		// unchanged and no listener is notified.
		_properties.put(key, value);
		firePropertyChanged(key, oldValue, value);
	}
	
	/**
	 * Generates a code fragment which creates a properties instance which contains
	 * all properties of this instance.
	 * 
	 * @param context an instance of the code generation context
	 * 
	 * @see com.melnerio.offcard.util.IProperties#toSourceCode(com.melnerio.offcard.util.ICodeGenerationContext)
	 */
	public void toSourceCode(ICodeGenerationContext context) {
		String className = context.addImport(this.getClass());
		StringBuffer sb = new StringBuffer();
		sb.append(className).append(" ").append(context.getVariable()).append(" = new ");
		sb.append(className).append("();\r\n");
		
		// Listeners are not reproduced. The generated code only recreates the properties, one
		// setStringProperty call each, in unspecified order.
		for (Iterator iter = _properties.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			String value = (String)_properties.get(key);
			sb.append(context.getVariable()).append(".setStringProperty(\"");
			sb.append(toJavaLiteral(key)).append("\", \"").append(toJavaLiteral(value)).append("\");\r\n");
		}
		context.addCodeFragment(sb.toString());
	}
	
	/**
	 * Returns the given text with the characters escaped that may not appear
	 * as is inside a Java string literal.
	 */
	private static String toJavaLiteral(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns an informative string of the instance.
	 * 
	 * @return a list of all properties in the form <b>key=value, ...</b>
	 */
	public String toString() {
		String props = _properties.toString();
		// Strips the braces from Hashtable.toString, so "{b=2, a=1}" becomes "b=2, a=1".
		return props.substring(1, props.length() - 1);
	}
	
	/**
	 * Creates an unmodifiable representation of this properties instance.
	 * 
	 * @return a new unmodifiable instance sharing its data with this instance
	 * @see com.melnerio.offcard.util.IProperties#unmodifiable()
	 */
	public IProperties unmodifiable() {
		// Each call creates a new view over the same table. Views of one instance equal each other
		// and the instance itself.
		return new UnmodifiableStringProperties();
	}
}
