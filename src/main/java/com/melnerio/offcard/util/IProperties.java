package com.melnerio.offcard.util;

import java.io.Serializable;
import java.util.EventListener;

/**
 * The <code>IProperteis</code> interface represents a collection of unique keys with corresponding values.
 */
public interface IProperties extends Cloneable, IXmlNsSerializable, Serializable
{
    /**
     * Interface used by any object who wants to be notified when a property changes.
     */
    public interface IPropertiesListener extends EventListener
    {
        /**
         * Notifies when a property was changed.
         *
         * @param name      name of the property
         * @param oldValue  old value of the property
		 * @param newValue  new/changed value of the property
         */
        public void propertyChanged(String name, String oldValue, String newValue);
    }

    /**
     * Adds a listener to be notified when a property changes.
     *
     * @param  pListener listener that wants to be notified when properties have been changed.
     */
    void addListener(IPropertiesListener pListener);

    /**
     * Removes all objects in this collection.
     */
    void clear();

    /**
     * Clones the object.
     *
     * @return clone of the object
     */
    Object clone();
    
    /**
     * Checks whether a property with certain key is set or not.
     *
     * @param pKey      name/key of the property to search for
     * @return  <code>true</code>, if a property with the specified key exists, else <code>false</code>
     */
    boolean containsKey(String pKey);

    /**
     * Returns the boolean representation of the property.
     *
     * @param pName     name of the property to get the value of
     * @param pDefault  default value returned when property is not set
     * @return          boolean value of the property
     *                  <BR><BR>
     *                  Example:
     *                  <BR>
     *                  Let the property "key1" containing the value "true".
     *                  <PRE>
     *                  assertTrue( properties.getBooleanProperty("key1", false));
     *                  </PRE>
     */
    boolean getBooleanProperty(String pName, boolean pDefault);

    /**
     * Returns the bytes representation of the property.
     *
     * @param pName     name of the property to get the value of
     * @param pDefault  default value returned when property is not set
     * @return          bytes value of the property
     *                  <BR><BR>
     *                  Example:
     *                  <BR>
     *                  Let the property "key1" containing the value "1122".
     *                  <PRE>
     *                  assertEquals(properties.getBytesProperty("key1", null), new Bytes("1122"));
     *                  </PRE>
     */
    Bytes getBytesProperty(String pName, Bytes pDefault);

    /**
     * Returns the hexadecimal int equivalent of the property.
     *
     * @param pName     name of the property to get the value of
     * @param pDefault  default value returned when property is not set
     * @return          int of the property written with the hexadecimal representation
     *                  <BR><BR>
     *                  Example:
     *                  <BR>
     *                  Let the property "key1" contains the value "1234".
     *                  be set.
     *                  <PRE>
     *                  assertEquals(properties.getHexIntProperty("key1", 0), 0x1234);
     *                  </PRE>
     */
    int getHexIntProperty(String pName, int pDefault);

    /**
     * Returns the integer representation of the property.
     *
     * @param pName     name of the property to get the value of
     * @param pDefault  default value returned when property is not set
     * @return          integer value of the property
     *                  <BR><BR>
     *                  Example:
     *                  <BR>
     *                  Let the property "key1" contains the value "100".
     *                  <PRE>
     *                  assertEquals(properties.getIntProperty("key1", 0), 100);
     *                  </PRE>
     */
    int getIntProperty(String pName, int pDefault);

    /**
     * Returns the integer representation of the property.
     *
     * @param pName       name of the property to get the value of
     * @param pDefault    default value returned when property is not set
     * @param pMaxSize    maximum size of the byte representation of the property's value
     * @return            integer value of the property
     */
    int getIntProperty(String pName, int pDefault, int pMaxSize);

    /**
     * Returns the names of all set properties.
     *
     * @return  <code>String</code> array with all property keys/names.
     */
    String[] getKeys();

    /**
     * Returns the string representation of the property.
     *
     * @param pName         name of the property to get the value of
     * @param pDefault      default value returned when property is not set
     *
     * @return              string value of the property
     */
    String getProperty(String pName, Object pDefault);


    /**
     * Returns the string representation of the property.
     *
     * @param pName         name of the property to get the value of
     * @param pDefault      default value returned when property is not set
     *
     * @return              string value of the property
     */
    String getStringProperty(String pName, String pDefault);

    /**
     * Checks whether any properties were set or not.
     * @return  <code>true</code>, if there aren't any properties set, else <code>false</code>.
     */
    boolean isEmpty();

    /**
     * Checks weather the property can be modified. If the properties are modifiable than true is returned, else false is returned.
     *
     * @return <code>true</code> if the properties can be modifed (set, remove an element)
     */
    boolean isModifiable();

    /**
     * Removes property.
     *
     * @param pName name of property to remove
     *
     * @return      stored string or null
     */
    String remove(String pName);

    /**
     * Removes all objects that have been registered as being interested in knowing when properties change.
     *
     * @see IPropertiesListener
     * @see #addListener
     * @see #removeListener
     */
    void removeAllListeners();

    /**
     * Removes a listener.
     *
     * @param pListener  listener to remove
     * @return <code>true</code> if the listener was found and removed, else <code>false</code>.
     * @see IPropertiesListener
     * @see #addListener
     * @see #removeAllListeners
     */
    boolean removeListener(IPropertiesListener pListener);

    /**
     * Sets the boolean value of the property.
     *
     * @param pName     name of the property to set
     * @param pValue    value of the property
     *                  <p><b>Throws:</b> NullPointerException - If pName is null.</p>
     */
    void setBooleanProperty(String pName, boolean pValue);

    /**
     * Sets the bytes value of the property.
     *
     * @param pName     name of the property to set
     * @param pValue    value of the property
     *                  <p><b>Throws:</b> NullPointerException - If pName is null.</p>
     */
    void setBytesProperty(String pName, Bytes pValue);

    /**
     * Sets the integer value of the property.
     *
     * @param pName     name of the property to set
     * @param pValue    hexadecimal value of the property
     *
     * @throws          NullPointerException - if pName is null.
     */
    void setHexIntProperty(String pName, int pValue);

    /**
     * Sets the integer value of the property.
     *
     * @param pName     name of the property to set
     * @param pValue    value of the property
     *
     * @throws          NullPointerException - if pName is null.
     */
    void setIntProperty(String pName, int pValue);

    /**
     * Sets the integer value of the property.
     *
     * @param pName     name of the property to set
     * @param pValue    value of the property
     * @param pMaxSize  maximum size of the bytes
     *
     * @throws          NullPointerException - if pName is null.
     */
    void setIntProperty(String pName, int pValue, int pMaxSize);

    /**
     * Sets the value of the property.
     *
     * @param pName     name of the property to set
     * @param pValue    value of the property
     *
     * @throws          NullPointerException - if pName is null.
     */
    void setProperty(String pName, Object pValue);

    /**
     * Sets the string value of the property.
     *
     * @param pName     name of the property to set
     * @param pValue    value of the property
     *
     * @throws          NullPointerException - if pName is null.
     */
    void setStringProperty(String pName, String pValue);

    /**
     * Generates source code for the properties.
     *
     * @param ctx   code generation context
     */
    void toSourceCode(ICodeGenerationContext ctx);

    /**
     * Returns an unmodifiable view of the properties.
     *
     * @return unmodifiable properties
     */
    IProperties unmodifiable();

}
