/*
 * Case-insensitive map from alias names to one canonical name; a name without an alias is its own
 * canonical form.
 */
package com.melnerio.offcard.crypto;

import java.util.HashMap;
import java.util.Map;

public class AlgorithmAliases
{
    private Map _aliases = new HashMap();


    public AlgorithmAliases()
    {
    }


    /**
     * One lookup only, so aliases are not chained; a null name throws NullPointerException.
     */
    public String getCanonic(String algName)
    {
        String aliasName = algName.toUpperCase();
        String canonic = (String)_aliases.get(aliasName);

        return ((canonic == null) ? aliasName : canonic);
    }


    public void putAlias(String canonicName, String aliasName)
    {
        _aliases.put(aliasName.toUpperCase(), canonicName.toUpperCase());
    }


    public boolean isSame(String algName1, String algName2)
    {
        return (getCanonic(algName1).equals(getCanonic(algName2)));
    }
}
