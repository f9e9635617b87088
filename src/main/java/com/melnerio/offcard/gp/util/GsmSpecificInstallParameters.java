package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Class to handle the access domain data, channel number and menu entry content 
 * within the "install for install" command. 
 */
public class GsmSpecificInstallParameters
    extends 
        EtsiSpecificInstallParameters  
    implements 
        IBytesSerializable
{

    /**
     * A serialization version number
     */
    private static final long serialVersionUID = -556303353135035607L;

    // Xml specific
    public interface Xml
    {
        public static final XmlElementName ElementName = new XmlElementName("GsmSpecificParameterSet");
        public static final String PriorityLevelName = "PriorityLevel";
        public static final String MaxNumberOfTimersElementName = "MaxNumberOfTimers";
        public static final String MaxMenuTextLengthElementName = "MaxMenuTextLength";
        public static final String MenuEntriesElementName = "MenuEntries";
        public static final String MaxNumberOfChannelsElementName = "MaxNumberOfChannels";
        public static final String TarValuesElementName = "TarValues";
        
    }

    /**
     * Never null: setAccessDomain only stores a value that passed Util.assertParameter, so assign,
     * clear and toBytes use it without a check.
     */
    private AccessDomain _accessDomain = new AccessDomain(0xFF, null);
    /**
     * Defaults to true and is not reset by clear().
     */
    private boolean _includesTarValues = true;
    
    /**
     * Default Constructor
     */
    public GsmSpecificInstallParameters()
    {
    }

    /**
     * Constructor.
     * 
     * @param includesTarValues <code>true</code> if this parameter set includes the TAR values.
     */
    public GsmSpecificInstallParameters(boolean includesTarValues)
    {
        _includesTarValues = includesTarValues;
    }
    
    /**
     * Constructor.
     * 
     * @param data The byte data used for initialization 
     */
    public GsmSpecificInstallParameters(Bytes data)
    {
        assign(data);
    }
    
    /**
     * Constructor.
     *  
     * @param data The byte data used for initialization 
     * @param includesTarValues <code>true</code> if this parameter set includes the TAR values.
     */
    public GsmSpecificInstallParameters(Bytes data, boolean includesTarValues)
    {
        assign(data, includesTarValues);
    }

    /**
     * XML constructor.
     * 
     * @param element A xml descriptor element
     * @throws XmlLoadException If the xml element does not contain the specified data.
     */
    public GsmSpecificInstallParameters(Element element)
        throws
            XmlLoadException
    {
        loadXml(element);
    }
    
    /**
     * Sets the content of the object from byte data.
     * 
     * @param data The initialization data
     */
    public void assign(Bytes data)
    {
        // Clearing first ensures nothing from an earlier assign survives in the inherited fields.
        clear();
        int offset = 0;
        // The access domain is read first and returns the offset just past its own bytes. The
        // inherited parameters start there, which is the same order toBytes writes them in.
        offset = _accessDomain.from(data, offset);
        super.from(data, offset, false);
    }

    /**
     * Sets the content of the object from byte data. 
     * 
     * @param data The initialization data 
     * @param includesTarValues <code>true</code> if this parameter set includes the TAR values.
     */
    public void assign(Bytes data, boolean includesTarValues)
    {
        clear();
        // Set after clear() and before parsing. clear() does not touch this flag, while
        // assign(Bytes) keeps whatever value it already had.
        _includesTarValues = includesTarValues;
        int offset = 0;
        offset = _accessDomain.from(data, offset);
        super.from(data, offset, false);
    }
    
    /**
     * Clears the parameters including the access domain.
     */
    @Override
    public void clear()
    {
        super.clear();
        _accessDomain.clear();
    }

    /**
     * Returns the access domain data.
     * 
     * @return The access domain data
     */
    public AccessDomain getAccessDomain()
    {
        return _accessDomain;
    }

    /**
     * Returns the access domain data.
     * 
     * @return Access domain data
     */
    public AccessDomain getAccessDomainData()
    {
        // Same live instance as getAccessDomain(); changes made through it alter this object.
        return _accessDomain;
    }
    
    /**
     * Returns the maximum number of channels.
     * 
     * @return Maximum number of channels. -1 is returned if the value has not been defined.
     */
    public int getMaxNumberOfChannels()
    {
        // -1 means undefined. saveXml then writes the channel element only if MSL or TAR values
        // are present.
        return _maxNumberOfChannels;
    }

    /**
     * Returns <code>true</code> if this parameter set includes the TAR values.
     * 
     * @return <code>true</code> if this parameter set includes the TAR values.
     */
    public boolean includesTarValues()
    {
        return _includesTarValues;
    }
    
    /**
     * Sets the content of the object from an Xml source.
     * 
     * @param element A xml descriptor element
     * @throws XmlLoadException If the xml element does not contain the specified data.
     */
    @Override
    public void loadXml(Element element)
        throws
            XmlLoadException
    {
        try
        {
            // Cleared first because the menu entries and TAR values below are added to the
            // existing lists. PriorityLevel, MaxNumberOfTimers and MaxMenuTextLength go through
            // the asserted lookup and are required. The other elements are optional and keep their
            // cleared values when absent. The access domain is replaced by a new instance, so one
            // fetched earlier through getAccessDomain() is no longer part of this object.
            clear();
            
            // Get the access domain 
            _accessDomain = new AccessDomain(Util.Dom.getElementByTagNameNsAsserted(element, "AccessDomain"));
            
            // Get the toolkit priority level 
            _toolkitPriorityLevel = (new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.PriorityLevelName))).toInt();

            // Get the max number of timers 
            _maxNumberOfTimers  = (new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.MaxNumberOfTimersElementName))).toInt();

            // Get the max menu text length 
            _maxMenuTextLength  = (new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.MaxMenuTextLengthElementName))).toInt();

            // Get the menu entries 
            Element menuesElement = Util.Dom.getElementByTagNameNs(element, Xml.MenuEntriesElementName);
            // MenuEntries is optional; each child element becomes one MenuEntry, in document
            // order.
            if(menuesElement != null)
            {
                Element[] menuElements = Util.Dom.getChildElements(menuesElement); 
                for(int i = 0; i < menuElements.length; i++)
                    _menuEntries.add(new MenuEntry(menuElements[i]));
            }

            // Get the max number of channels   
            Element channelsElement = Util.Dom.getElementByTagNameNs(element, Xml.MaxNumberOfChannelsElementName);
            // An absent MaxNumberOfChannels leaves the value clear() gave it.
            if(channelsElement != null)
                _maxNumberOfChannels = (new Bytes(channelsElement)).toInt();

            // Get the minimum security level (if available) 
            Element mslElement = Util.Dom.getElementByTagNameNs(element, "MinimumSecurityLevel");
            if(mslElement != null)
                _msl = new MinimumSecurityLevel(mslElement);
            
            // Get the TAR values (if available) 
            Element tarValuesElement = Util.Dom.getElementByTagNameNs(element, Xml.TarValuesElementName);
            // Each child of TarValues becomes one TarValue; an absent element leaves the list
            // empty.
            if(tarValuesElement != null)
            {
                Element[] tarValueElements = Util.Dom.getChildElements(tarValuesElement); 
                for(int i = 0; i < tarValueElements.length; i++)
                    _tarValues.add(new TarValue(tarValueElements[i]));
            }
        }
        catch(XmlLoadException e)
        {
            // Rethrown unchanged so a load error is not wrapped twice. Any other exception is
            // wrapped with this object as its source.
            throw e;
        }
        catch(Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * Saves the SIM file access and toolkit application specific parameters in an 
     * 'SIM file access and toolkit application specific parameters' XML element.
     */
    @Override
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
        throws
            XmlSaveException    
    {
        try
        {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            
            // Save the access domain
            _accessDomain.saveXml(element, namespaceUri, prefix, null);
            
            // Save the toolkit priority level
            (new Bytes(1)).set(0, _toolkitPriorityLevel).saveXml(element, namespaceUri, prefix, Xml.PriorityLevelName);

            // Save the maximum number of timers
            (new Bytes(1)).set(0, _maxNumberOfTimers).saveXml(element, namespaceUri, prefix, Xml.MaxNumberOfTimersElementName);

            // Save the maximum menu text length
            (new Bytes(1)).set(0, _maxMenuTextLength).saveXml(element, namespaceUri, prefix, Xml.MaxMenuTextLengthElementName);
                    
            // Save the menu entries
            if(_menuEntries.size() > 0)
            {
                // Written only when at least one entry exists; loadXml treats a missing wrapper as
                // an empty list.
                Element menuesElement = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.MenuEntriesElementName);
                for(int i = 0; i < _menuEntries.size(); i++)
                    ((MenuEntry) _menuEntries.get(i)).saveXml(menuesElement, namespaceUri, prefix, null);
                element.appendChild(menuesElement);
            }
            
            // Save the max number of channels, MSL and TAR values (if any of them is defined)
            if(_maxNumberOfChannels >= 0 || _msl != null || _tarValues.size() > 0)
            {
                // Save the max number of channels
                (new Bytes(1)).set(0, _maxNumberOfChannels).saveXml(element, namespaceUri, prefix, Xml.MaxNumberOfChannelsElementName);

                // Save the minimum security level (if available) 
                if(_msl != null)
                    _msl.saveXml(element, namespaceUri, prefix, null);
                    
                // Save the TAR values (if available)
                if(_tarValues.size() > 0)
                {
                    // Written only when the list is non-empty, with one child per TarValue.
                    Element tarValuesElement = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.TarValuesElementName);
                    for(int i = 0; i < _tarValues.size(); i++)
                        ((TarValue) _tarValues.get(i)).saveXml(tarValuesElement, namespaceUri, prefix, null);
                    element.appendChild(tarValuesElement);
                }
            }
            
            // Append and done
            parent.appendChild(element);
            // The element is appended to parent and also returned.
            return element;
        }
        catch(XmlSaveException e) 
        {
            throw e;
        }
        catch(Exception e) 
        {
            throw new XmlSaveException(this, e);
        }
    }
    
    /**
     * Sets the access domain. 
     * 
     * @param accessDomain The access domain
     */
    public void setAccessDomain(AccessDomain accessDomain)
    {
        Util.assertParameter(accessDomain);
        _accessDomain = accessDomain;
    }
    
    /**
     * Sets the maximum number of channels.
     * 
     * @param maxNumberOfChannels Max. number of channels, -1 if undefined 
     */
    public void setMaxNumberOfChannels(int maxNumberOfChannels)
    {
        // -1 is the undefined marker and skips the check. Every other value must pass
        // Bytes.assertByte before it is stored.
        if(maxNumberOfChannels != -1) 
        {
            Bytes.assertByte(maxNumberOfChannels);
        }
        _maxNumberOfChannels = maxNumberOfChannels;
    }
    
    /**
     * Returns the contents of object as byte sequence.
     * 
     * @return Contents as byte sequence
     */ 
    @Override
    public Bytes toBytes()
    {
        // Always passes false for the TAR flag. The stored includesTarValues() setting is not
        // consulted here.
        return toBytes(false);    
    }
    
    /**
     * Returns the contents of object as byte sequence.
     * 
     * @param includeTarValues <code>true</code> to include the TAR values
     * @return Contents as byte sequence
     */
    public Bytes toBytes(boolean includeTarValues)
    {
        Bytes gsmSpecificInstallParameters = new Bytes();
        // Access domain bytes come first, then the inherited parameters, matching the read order
        // in assign.
        _accessDomain.appendTo(gsmSpecificInstallParameters);
        appendToBytes(gsmSpecificInstallParameters, includeTarValues);
        
        return gsmSpecificInstallParameters;
    }
    
    /**
     * Generates corresponding source code to make the object.
     * 
     * @param context The code generation context
     */
    public void toSourceCode(ICodeGenerationContext context)
    {
        // Example output: "GsmSpecificInstallParameters v = new
        // GsmSpecificInstallParameters(<bytes code>);" plus CRLF. The rebuilt object goes through
        // assign(Bytes), so its TAR flag is the default true.
        String className = context.addImport(this.getClass());
        StringBuffer sb = new StringBuffer();
        sb.append(className).append(" ").append(context.getVariable()).append(" = new ").append(className); 
        sb.append("(").append(toBytes().toSourceCode(context)).append(");\r\n");
        context.addCodeFragment(sb.toString());
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // A fixed header line followed by the bytes from toBytes().
        StringBuffer sb = new StringBuffer("SIM file access and toolkit application specific parameters:\r\n");
        sb.append(toBytes().toString());
        
        return sb.toString();
    }
    
}
