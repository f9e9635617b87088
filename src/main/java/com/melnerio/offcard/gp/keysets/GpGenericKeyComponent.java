/*
 * Holds one key component, a type-coding byte plus value bytes, and marks every stored Bytes
 * instance read-only. Each component is saved as an element named by Util.assign from the given
 * name and "Component", with the type coding as a TypeCoding hex attribute; loadXml reads the same
 * layout back, with 0 as the default when the attribute is absent. toString names the type through
 * GpGenericKeyInformation.KeyType and prints the value 16 bytes per line.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Element;

public class GpGenericKeyComponent implements IXmlNsSerializable,
    Cloneable, Serializable {

  private static final long serialVersionUID = 1553302895940375694L;

  public interface Xml {
    public static final XmlElementName ElementName = new XmlElementName("Component");
    public static final String TypeCodingAttributeName = "TypeCoding";
  }
  
  /**
   * Always within the byte range, because the constructor and loadXml both call Bytes.assertByte
   * before storing it.
   */
  private int _typeCoding;
  private Bytes _value;
  
  public GpGenericKeyComponent(Element element) throws XmlLoadException
  {
    loadXml(element);
  }
  
  public GpGenericKeyComponent(int typeCoding, Bytes data)
  {
    Bytes.assertByte(typeCoding);
    
    _typeCoding = typeCoding;
    // The read-only restriction is applied to the new Bytes object built from data, not to data
    // itself.
    _value = 
      new Bytes(data)
      .setRestriction(BytesReadOnlyRestriction.getInstance(true));
  }
    
  public Object clone() 
  {
    try {
      GpGenericKeyComponent copy = (GpGenericKeyComponent)super.clone();
      // The clone gets its own value object, and the restriction is set again on it so the copy
      // stays read-only.
      copy._value = 
        ((Bytes)_value.clone())
        .setRestriction(BytesReadOnlyRestriction.getInstance(true));
      return copy;
    } catch (CloneNotSupportedException ex) { 
      throw new RuntimeException("internal error while cloning a GpGenericKeyComponent");
    }
  }

  public int getTypeCoding() {
    return _typeCoding;
  }

  public Bytes getValue() {
    // Returns the stored object that carries the read-only restriction, not a copy.
    return _value;
  }
    
  public void loadXml(Element element) throws XmlLoadException {
    try {
    	
      // Parsed in base 16 with default 0, so an attribute "A0" gives 160, and a missing attribute
      // gives type coding 0.
      int typeCoding = Util.Dom.getAttributeValue(element, Xml.TypeCodingAttributeName, 16, 0x0);
      Bytes.assertByte(typeCoding);   	
    	
      _typeCoding = typeCoding;

      // The value bytes are read from the same element that holds the TypeCoding attribute.
      _value = 
          new Bytes(element)
          .setRestriction(BytesReadOnlyRestriction.getInstance(true));
    }
    catch (XmlLoadException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new XmlLoadException(this, ex);
    }
  }

  public Element saveXml(Element parent) throws XmlSaveException
  {
    return saveXml(parent, null, null, null);
  }

  public Element saveXml(Element parent, String name) throws XmlSaveException
  {
    return saveXml(parent, null, null, name);
  }

  public Element saveXml(Element parent, String namespace, String prefix, String name) throws XmlSaveException
  {
    try {
      Element element = _value.saveXml(parent, namespace, prefix, Util.assign(name, Xml.ElementName.getLocalName())); 
      
      // The attribute is set on the element that the value bytes just created, so the type and the
      // bytes end up on one element.
      Util.Dom.setAttribute(element, Xml.TypeCodingAttributeName, Util.byteToHexString(_typeCoding));
      
      return element;
    }
    catch (XmlSaveException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new XmlSaveException(this, ex);
    }
  }
  
  public String toSourceCode(ICodeGenerationContext context)
  {
    String className = context.addImport(this.getClass());  
    
    StringBuffer sb = new StringBuffer(); 
    
    sb.append("new ").append(className).append("(");
    
    // Writes the type coding as a hex literal so the generated constructor gets the same int.
    sb.append("0x").append(Util.byteToHexString(_typeCoding));
    sb.append(", ").append(_value.toSourceCode(context));
    
    sb.append(")");
    
    return sb.toString();
  } 
  
  public String toString()
  {
    BasicBytesFormatter f = new BasicBytesFormatter();
    f.setBytesPerLine(16);
    f.setLineSeparator("\r\n");
    
    // Turns the coding into a key type name through GpKeyInformation.KeyType.from before printing
    // the value bytes.
    StringBuffer sb = new StringBuffer(
    	GpKeyInformation.KeyType.from(_typeCoding).toString()).append(":\r\n");
    
    sb.append(Util.indent(_value.toString(f), " ")).append("\r\n");
    
    return sb.toString();
  }  
}
