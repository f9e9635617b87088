package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.PrimitiveTlv;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Updates a data set of the currently selected card application. Not applicable
 * for security domains.  
 *
 */
public class UpdateDataTask extends Task
{
    /**
     * XML content definitions.
     */
    public interface Xml
    {
        /**
         * Update data element.
         */
        static final XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "UpdateDataTask");

        /**
         * The optional task name.
         */
        static final String NameAttributeName = "Name";

        /**
         * Constructed data element, used as container for TLV entities.
         */
        static final String ConstructedDataItemElementName = "ConstructedDataItem";

        /**
         * The data set identifier in constructed TLV entities.
         */
        static final String DgiAttributeName = "Dgi";

        /**
         * The Primitive data element, containing a single, not constructed TLV entity.
         */
        static final String PrimitiveDataItemElementName = "PrimitiveDataItem";

        /**
         * The TLV tag value.
         */
        static final String TagAttributeName = "Tag";
    }
    
    /**
     * Top-level data items, in the order they are sent and saved. Constructed items hold nested
     * items.
     */
    private Tlv[] _tlvs;

    /**
     * Creates a task object for an XML DOM element.
     * 
     * @param element
     *            the XML DOM node for the task element.
     * @throws XmlLoadException if the XML element value cannot be parsed.
     */
    public UpdateDataTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Creates a task object for a single TLV entity.
     * 
     * @param data
     *            the TLV data item to be updated.
     * @throws NullPointerException if the parameter is null.
     */
    public UpdateDataTask(Tlv data)
    {
        Util.assertParameter(data);
        _tlvs = new Tlv[] {data};
    }

    /**
     * Creates a task object for multiple TLV entities.
     * 
     * @param data
     *            the TLV data items to be updated.
     * @throws NullPointerException if the parameter is null.
     */
    public UpdateDataTask(Tlv[] data)
    {
        Util.assertParameter(data);

        // The caller's array is stored as is, and getData returns that same array, so later
        // changes to it affect this task.
        _tlvs = data;
    }
    
    /**
     * Gets the data items of the data set to be updated.
     */
    public Tlv[] getData()
    {
        return _tlvs;
    }

    /**
     * {@inheritDoc}
     */
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
        // Targets the selected card applet, not a security domain.
        engine.getSelectedCardApplet().updateData(_tlvs);
    }

    private Tlv loadTlv(Element element) throws XmlLoadException
    {
        Tlv tlv = null;
        Tag tag = new Tag(new Bytes(element.getAttribute("Tag")).trimLeft(0));
        // Only elements whose local name is ConstructedDataItem recurse. Every other element is read
        // as a primitive item.
        String tagName = element.getTagName();
        if (tagName.substring(tagName.indexOf(':') + 1).equals("ConstructedDataItem"))
        {
            Element[] children = Util.Dom.getChildElements(element);
            Tlv[] childTlvs = new Tlv[children.length];
            for (int i = 0; i < children.length; i++)
            {
                // Recursion depth follows the nesting depth of the XML.
                childTlvs[i] = loadTlv(children[i]);
            }
            tlv = new ConstructedTlv(tag, childTlvs, false);
        }
        else
        {
            Bytes data = new Bytes(element);
            tlv = new PrimitiveTlv(tag, data, false);
        }
        return tlv;
    }

    /**
     * {@inheritDoc}
     */
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _name = element.getAttribute("Name");
            Element[] children = Util.Dom.getChildElements(element);
            // No child elements give an empty array. toSourceCode then emits a warning instead of
            // code.
            _tlvs = new Tlv[children.length];
            for (int i = 0; i < children.length; i++)
            {
                _tlvs[i] = loadTlv(children[i]);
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

    private Element saveTlv(Element parent, String namespaceUri, String prefix, Tlv tlv) throws XmlSaveException
    {
        if (tlv instanceof ConstructedTlv)
        {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, "ConstructedDataItem");
            parent.appendChild(element);
            element.setAttribute("Tag", tlv.getTag().toString());
            // Nested items are written in iteration order, and loadXml reads them back in the same
            // order.
            for (TlvIterator iter = tlv.iterator(); iter.hasNext(false);)
            {
                saveTlv(element, namespaceUri, prefix, iter.getNext(false));
            }
            parent.appendChild(element);
            return element;
        }
        else
        {
            // Primitive items serialize themselves under the PrimitiveDataItem name.
            return tlv.saveXml(parent, namespaceUri, prefix, "PrimitiveDataItem");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            if (_name.length() > 0) element.setAttribute("Name", _name);
            // Item order is kept, and loadXml restores it by position.
            for (int i = 0; i < _tlvs.length; i++)
            {
                saveTlv(element, namespaceUri, prefix, _tlvs[i]);
            }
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
     * {@inheritDoc}
     */
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        if (!context.checkState(ICardComponent.Type.GpApplet, this)) return;
        if (_tlvs.length == 0)
        {
            context.addWarning("// Code generation warning: no data to be updated");
            return;
        }

        String tlvClassName = context.addImport(Tlv.class);
        String tlvVariable = null;

        StringBuffer sb = new StringBuffer();
        // A single item becomes one variable and several become an array. The task number suffix
        // keeps names distinct when several tasks are generated into one source, for example tlv3
        // or tlvs3 for task 3.
        if (_tlvs.length == 1)
        {
            tlvVariable = "tlv" + context.getTaskNumber();
            sb.append(tlvClassName).append(" ").append(tlvVariable).append(" = ");
            sb.append(tlvClassName).append(".create(\"").append(_tlvs[0].toString()).append("\");\r\n");
        }
        else
        {
            tlvVariable = "tlvs" + context.getTaskNumber();
            sb.append(tlvClassName).append("[] ").append(tlvVariable);
            sb.append(" = new ").append(tlvClassName).append("[] {\r\n");

            for (int i = 0; i < _tlvs.length; i++)
            {
                sb.append(context.getIndent(1)).append(tlvClassName).append(".create(\"").append(_tlvs[i].toString());
                // A comma follows every array entry except the last one.
                if (i < _tlvs.length - 1) sb.append("\"),\r\n");
                else sb.append("\")\r\n");
            }
            sb.append("};\r\n");
        }
        sb.append(context.getApplet()).append(".updateData(").append(tlvVariable).append(");");
        context.addTaskCode(sb.toString());
    }

    /**
     * {@inheritDoc}
     */
    public String toString(boolean result)
    {
        if (result) return "";

        StringBuffer sb = new StringBuffer("Update Data");
        for (int i = 0; i < _tlvs.length; i++)
        {
            // The first item is preceded by a comma and later ones by semicolons. Two items give
            // "Update Data, Tag: A Data: B; Tag: C Data: D".
            if (i == 0) sb.append(",");
            else sb.append(";");
            sb.append(" Tag: ").append(_tlvs[i].getTag().toString());
            sb.append(" Data: ").append(_tlvs[i].getValue().toString());
        }

        return sb.toString();
    }
}
