package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Util;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Static registry from property key to property type; the key is the public constant, the type
 * name is display text.
 */
public class CardPropertyTypes
{
    /** Card property providing the DES algorithm used. */
    public static final String DesAlgorithmId = "DesAlgorithmId";

    /**
     * A TreeMap, so getCardPropertyKeys returns the keys sorted; entries are added only in the
     * static initializer.
     */
    private static final Map _types = new TreeMap();
    static
    {
        // Minimum and maximum length of 1 mean the value is exactly one byte.
        _types.put(DesAlgorithmId, new BytesCardPropertyType("DES algorithm ID", 1, 1));
    }


    /**
     * Defines the interface for a card property type.
     */
    public static interface ICardPropertyType
    {
        /**
         * Returns the name of the property.
         * 
         * @return Name of property.
         */
        public String getName();
    }


    /**
     * Implementation of a card property type.
     */
    public static abstract class CardPropertyType implements ICardPropertyType
    {
        private String _name;

        /**
         * Constructor.
         * 
         * @param name
         *            Name of card property.
         */
        public CardPropertyType(String name)
        {
            _name = Util.assign(name);
        }

        /** {@inheritDoc} */
        @Override
        public String getName()
        {
            return _name;
        }
    }


    /**
     * Card property type for byte sequences.
     */
    public static class BytesCardPropertyType extends CardPropertyType
    {
        private int _minLength;
        private int _maxLength;

        /**
         * Constructor.
         * 
         * @param name
         *            Name of card property.
         * @param minLength
         *            Minimum length allowed.
         * @param maxLength
         *            Maximum length allowed.
         */
        public BytesCardPropertyType(String name, int minLength, int maxLength)
        {
            super(name);
            _minLength = minLength;
            _maxLength = maxLength;
        }

        /**
         * Returns the minimum length allowed for value.
         * 
         * @return Minimum length allowed.
         */
        public int getMinLength()
        {
            return _minLength;
        }

        /**
         * Returns the maximum length allowed for value.
         * 
         * @return Maximum length allowed.
         */
        public int getMaxLength()
        {
            return _maxLength;
        }
    }


    /**
     * Returns property keys of all supported property types.
     * 
     * @return Set of property keys.
     */
    public static String[] getCardPropertyKeys()
    {
        Set keySet = _types.keySet();
        // Returns a new array on each call; changing it does not touch the registry.
        return (String[]) keySet.toArray(new String[keySet.size()]);
    }

    /**
     * Returns card property type associated with specified key.
     * 
     * @param key
     *            Property key.
     * @return Card property type.
     */
    public static ICardPropertyType getCardPropertyType(String key)
    {
        // Returns null for an unknown key; a null key throws NullPointerException from the
        // TreeMap.
        return (ICardPropertyType) _types.get(key);
    }
}
