/*
 * Keeps an ordered list of macros, supports adding, finding and removing them by instance or by
 * name, and maps the list to one XML element whose children are macro elements. Lookup,
 * update-handler registration and saving go through array snapshots from getMacros. Only add,
 * remove, clear and loadXml change the list itself.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class MacroCollection implements IXmlNsSerializable
{
    //
    // Inner classes
    //

    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName(
            "http://www.gi-de.com/offcard/gptasks/1.0",
            "ogpt", "Macros");
    }

    //
    // Fields
    //

    /**
     * List of available macros; contains no null entries.
     */
    List _macroList = new ArrayList();

    //
    // Methods
    //

    public void acceptUpdateHandler(ITaskUpdateHandler updateHandler)
    {
        Macro[] macros = getMacros();
        for (int i = 0; i < macros.length; i++)
        {
            macros[i].acceptUpdateHandler(updateHandler);
        }
    }

    public void add(Macro macro)
    {
        // Null is dropped silently. This keeps the list free of nulls, which getMacro relies on
        // when it calls getName on each entry.
        if (macro != null)
        {
            _macroList.add(macro);
        }
    }

    public void add(Macro[] macros)
    {
        // A null array throws NullPointerException, while null entries inside the array are
        // skipped one by one.
        for (int i = 0; i < macros.length; i++)
        {
            add(macros[i]);
        }
    }

    public void add(MacroCollection macros)
    {
        // Copies the other collection's current entries. The same Macro instances end up shared by
        // both collections.
        add(macros.getMacros());
    }

    public void clear()
    {
        _macroList.clear();
    }

    public boolean contains(Macro macro)
    {
        return _macroList.contains(macro);
    }

    public boolean contains(String macroName)
    {
        return getMacro(macroName) != null;
    }

    public Macro getMacro(String name)
    {
        Macro[] macros = getMacros();
        for (int i = 0; i < macros.length; i++)
        {
            // Linear scan in insertion order. With duplicate names the macro added first wins, and
            // no match returns null.
            if (macros[i].getName().equals(name))
            {
                return macros[i];
            }
        }

        return null;
    }

    public Macro[] getMacros()
    {
        // A new array is built on each call, so callers can change it without affecting the
        // collection.
        return (Macro[])_macroList.toArray(new Macro[_macroList.size()]);
    }

    public boolean isEmpty()
    {
        return _macroList.isEmpty();
    }

    public void loadXml(Element macroCollectionElement) throws XmlLoadException
    {
        try
        {
            // Clearing first makes load replace the contents rather than merge. If a later macro
            // fails to load, the ones before it stay in the collection.
            clear();

            // Scan macro collection.
            Element[] macroElements = Util.Dom
                .getChildElements(macroCollectionElement);
            for (int i = 0; i < macroElements.length; i++)
            {
                // Every child element is parsed as a macro, whatever its tag name.
                Macro macro = new Macro(macroElements[i]);
                add(macro);
            }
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

    public boolean remove(Macro macro)
    {
        if (macro == null)
        {
            return false;
        }

        // Removes only the first matching entry, matched by the list's equals.
        return _macroList.remove(macro);
    }

    public Macro remove(String macroName)
    {
        Macro macro = getMacro(macroName);
        // When no macro has the name, remove(null) returns false and this method returns null.
        remove(macro);
        return macro;
    }

    public Element saveXml(Element parentElement) throws XmlSaveException
    {
        // Both short overloads fix the namespace and prefix to the values used in Xml.ElementName.
        // Element name null, or the one given, is passed on to createElementNs.
        return saveXml(parentElement, "http://www.gi-de.com/offcard/gptasks/1.0",
            "ogpt", null);
    }

    public Element saveXml(Element parentElement, String elementName)
        throws XmlSaveException
    {
        return saveXml(parentElement, "http://www.gi-de.com/offcard/gptasks/1.0",
            "ogpt", elementName);
    }

    /**
     * @throws XmlSaveException If the macro collection element could not be created.
     */
    public Element saveXml(Element parentElement, String namespaceUri,
        String namespacePrefix, String elementName) throws XmlSaveException
    {
        try
        {
            Element macroCollectionElement = Util.Dom.createElementNs(
                parentElement, namespaceUri, namespacePrefix, elementName,
                Xml.ElementName);

            Macro[] macros = getMacros();
            for (int i = 0; i < macros.length; i++)
            {
                macros[i].saveXml(macroCollectionElement, namespaceUri,
                    namespacePrefix, null);
            }

            parentElement.appendChild(macroCollectionElement);

            return macroCollectionElement;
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
}
