package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Token parameter that wraps a byte string and hands it out unchanged through toBytes.
 */
public class GpToken implements IGpTokenParameter
{
   /**
    * XML (de)serialization constants.
    */
   public interface Xml
   {
      public final static XmlElementName ElementName = new XmlElementName("Token");
   }


   /**
    * Constructs a new token.
    * @param tokenData Token data.
    * @throws NullPointerException If {@code tokenData} is {@code null}.
    */
   public GpToken(Bytes tokenData)
   {
      // Null is rejected here, so toBytes, saveXml and toString never see a null token from this
      // constructor.
      if (tokenData == null)
         throw new NullPointerException("token data must not be null");
      _tokenData = tokenData;
   }


   /**
    * Constructs a new token from the specified XML element.
    * @param element Token XML element.
    * @throws XmlLoadException If the specified XML element does not define a
    * valid token.
    */
   public GpToken(Element element) throws XmlLoadException
   {
      loadXml(element);
   }


   /**
    * {@inheritDoc}
    * @see IXmlSerializable#loadXml(org.w3c.dom.Element)
    */
   public void loadXml(Element element) throws XmlLoadException
   {
      try
      {
         // The element content is parsed as the token bytes. Any failure other than an
         // XmlLoadException is wrapped with this object as the source.
         _tokenData = new Bytes(element);
      }
      catch(XmlLoadException e)
      {
         throw e;
      }
      catch(Exception e)
      {
         throw new XmlLoadException(this, e);
      }
   }


   /**
    * {@inheritDoc}
    * @return {@link IXmlNsSerializable#saveXml(Element, String, String, String)}
    * with null strings as parameters.
    * @see IXmlSerializable#saveXml(Element)
    */
   public Element saveXml(Element parent) throws XmlSaveException
   {
      // Both shorter overloads pass null for namespace and prefix and end in the four-argument
      // form.
      return saveXml(parent, null, null, null);
   }


   /**
    * {@inheritDoc}
    * @return {@link IXmlNsSerializable#saveXml(Element, String, String, String)}
    * with null strings as parameters except localName.
    * @see IXmlSerializable#saveXml(Element, String)
    */
   public Element saveXml(Element parent, String elementName) throws XmlSaveException
   {
      return saveXml(parent, null, null, elementName);
   }

   
   /**
    * {@inheritDoc}
    * @see IXmlNsSerializable#saveXml(Element, String, String, String)
    */
   public Element saveXml(Element parent,
                          String namespaceUri,
                          String prefix,
                          String localName) throws XmlSaveException
   {
      try
      {
         // Util.assign chooses between the given local name and the default "Token" element name.
         return _tokenData.saveXml(parent,
                                   namespaceUri,
                                   prefix,
                                   Util.assign(localName, Xml.ElementName.getLocalName()));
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
    * {@inheritDoc}
    * @see IGpTokenParameter#toBytes()
    */
   public Bytes toBytes()
   {
      // Returns the stored instance itself, not a copy, so callers share it with this token.
      return _tokenData;
   }


   /**
    * {@inheritDoc}
    * @see com.melnerio.offcard.util.IXmlSerializable#toSourceCode(com.melnerio.offcard.util.ICodeGenerationContext)
    */
   public void toSourceCode(ICodeGenerationContext context)
   {
      String className = context.addImport(getClass());
      
      StringBuffer code = new StringBuffer();
      code.append(className).append(" ").append(context.getVariable());
      code.append(" = new ").append(className);
      // The generated code rebuilds the token through the Bytes constructor.
      code.append("(").append(_tokenData.toSourceCode(context)).append(");\r\n");

      context.addCodeFragment(code.toString());
   }


   /**
    * {@inheritDoc}
    * @see IGpTokenParameter#toString()
    */
   public @Override String toString()
   {
      return _tokenData.toString();
   }


   // PRIVATE:


   private static final long serialVersionUID = -5005444563545512232L;

   Bytes _tokenData;
}
