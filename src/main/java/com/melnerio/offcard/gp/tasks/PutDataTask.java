/*
 * Writes one TLV data object to the currently selected card applet through its putData call. The
 * Tlv is either given to the constructor or rebuilt from XML, where the tag is an attribute and
 * the value is a Data child element. saveXml writes that same pair back out. toSourceCode emits
 * equivalent Java, and toString gives a display line or an empty result.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class PutDataTask extends Task
{
    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt",
            "PutDataTask");
        
        String DataElementName = "Data";
        
        String NameAttributeName = "Name";
        String TagAttributeName = "Tag";
    }
    
    
    /**
     * Holds the tag and value together; set by the Tlv constructor or by loadXml.
     */
    private Tlv _data;
    
    
    public PutDataTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }
    
    /**
     * The Tlv is checked with Util.assertParameter before it is stored.
     */
    public PutDataTask(Tlv data)
    {
        Util.assertParameter(data);
        
        _data = data;
    }
    
    
    public Tlv getData()
    {
        return _data;
    }
    
    /**
     * The whole TLV is handed to the selected applet in a single putData call.
     */
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
        engine.getSelectedCardApplet().putData(_data);
    }
    
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);
            
            // The Tag attribute is parsed as hex bytes, and trimLeft(0) is applied before the Tag
            // is built.
            Tag tag = new Tag(new Bytes(element.getAttribute(Xml.TagAttributeName)).trimLeft(0));
            
            // The Data element is required, and its lookup fails with an exception when it is
            // absent.
            Bytes value = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.DataElementName));
            
            _data = Tlv.create(tag, value);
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
    
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
        throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            
            if (_name.length() > 0)
            {
                element.setAttribute(Xml.NameAttributeName, _name);
            }
            
            // The tag is written with toString so loadXml can parse it back from the same
            // attribute.
            element.setAttribute(Xml.TagAttributeName, _data.getTag().toString());
            
            _data.getValue().saveXml(element, namespaceUri, prefix, Xml.DataElementName);
            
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
     * Emits two statements. For task number 2, it declares tlv2 from Tlv.create on the string form
     * of _data and then calls putData on the generated applet variable; this relies on Tlv.create
     * accepting the output of Tlv.toString.
     */
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        if (!context.checkState(ICardComponent.Type.GpApplet, this))
        {
            return;
        }
        
        String tlvClassName = context.addImport(Tlv.class);
        
        String tlvVariable = "tlv" + context.getTaskNumber();
        
        StringBuffer sb = new StringBuffer();
        
        sb.append(tlvClassName).append(" ").append(tlvVariable).append(" = ");
        sb.append(tlvClassName).append(".create(\"").append(_data.toString()).append("\");\r\n");
        
        sb.append(context.getApplet()).append(".").append("putData(");
        sb.append(tlvVariable).append(");");
        
        context.addTaskCode(sb.toString());
    }
    
    /**
     * With result true it returns an empty string; otherwise it shows the tag and the value.
     */
    public String toString(boolean result)
    {
        if (result)
        {
            return "";
        }
        else
        {
            StringBuffer sb = new StringBuffer("Put Data");
            
            sb.append(", Tag: ").append(_data.getTag().toString());
            
            sb.append(" Data: ").append(_data.getValue().toString());
            
            return sb.toString();
        }
    }
}
