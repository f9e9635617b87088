package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A task to delete a key set or key from the selected security domain of a card.
 */
public class DeleteKeyTask extends Task {
	/**
	 * Constants used to serialize this object.
	 */
	public interface Xml {
	   /**
	    * The element name of the {@code DeleteKeyTask} element.
	    */
	   public static final XmlElementName ElementName = new XmlElementName(
	         "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "DeleteKeyTask");

	   /**
	    * The key index to delete.
	    */
	   public static final String IndexAttributeName = "Index";
	   
	   /**
	    * The task name.
	    */
	   public static final String NameAttributeName = "Name";
	   
	   /**
	    * The key set version to delete.
	    */
	   public static final String VersionAttributeName = "Version";
	}

   /**
    * The key index to delete.
    */
   private int _keyIndex;
   
   /**
    * The key set version identifying the key set (if any) to delete.
    */
   private int _keySetVersion;
   
   /**
    * Creates a {@code DeleteKeyTask} instance by deserializing it from the specified XML.
    * 
    * @param task The XML element to deserialize.
    * @throws XmlLoadException if the deserialization failed.
    */
   public DeleteKeyTask(Element task) throws XmlLoadException {
      loadXml(task);
   }
   
   /**
    * Creates a {@code DeleteKeyTask} instance using the key set version and key index passed in.
    * <p>{@code keySetVersion} and {@code keyIndex} cannot both be zero.
    * 
    * @param keySetVersion the key set version.
    * @param keyIndex the key index.
    *
    */
   public DeleteKeyTask(int keySetVersion, int keyIndex) {
      // At least one of version and index must be non-zero, and each must pass Bytes.assertByte. A
      // zero in just one of them is allowed; saveXml and toString then leave that value out.
      if ((keySetVersion == 0) && (keyIndex == 0)) {
         throw new IllegalArgumentException("key set version and index both zero");
      }
      
      _keySetVersion = Bytes.assertByte(keySetVersion);
      _keyIndex = Bytes.assertByte(keyIndex);
   }
   
   /**
    * Returns the key index.
    * 
    * @return The key index.
    */
   public int getKeyIndex() {
      return _keyIndex;
   }
   
   /**
    * Returns the key set version.
    * 
    * @return The key set version.
    */
   public int getKeySetVersion() {
      return _keySetVersion;
   }
   
   /* (non-Javadoc)
    * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(
    * com.melnerio.offcard.gp.tasks.ITaskEngine,
    * com.melnerio.offcard.gp.card.securechannel.GpChannelState)
    */
   protected void internalExecute(ITaskEngine engine, GpChannelState channelState) throws TerminalException {
      // Both values are passed as stored, including one that is zero.
      engine.getSelectedSecurityDomain().deleteKey(_keySetVersion, _keyIndex);
   }

   /**
    * Loads this components state from the specified XML element.
    * 
    * @param task The element.
    * @throws XmlLoadException if the task state couldn't be read from XML.
    */
   public void loadXml(Element task) throws XmlLoadException {
      try {
         _name = task.getAttribute(Xml.NameAttributeName);
         // Both attributes are parsed in radix 16 with 0 as the default. This matches saveXml,
         // which writes hex and omits zero values.
         int keySetVersion = Bytes.assertByte(Util.Dom.getAttributeValue(task,
                                    Xml.VersionAttributeName, 16, 0));
         int keyIndex = Bytes.assertByte(Util.Dom.getAttributeValue(task, Xml.IndexAttributeName, 16, 0));
         
         // This applies the constructor's both-zero rule, so XML cannot yield a task the
         // constructor rejects. The exception is passed on unwrapped by the first catch.
         if ((keySetVersion == 0) && (keyIndex == 0)) {
            throw new XmlLoadException("key set version and index both zero", null);
         }
         
         _keySetVersion = Bytes.assertByte(keySetVersion);
         _keyIndex      = Bytes.assertByte(keyIndex);
      }
      catch (XmlLoadException e) {
         throw e;
      }
      catch (Exception e) {
         throw new XmlLoadException(this, e);
      }
   }
   
   /**
    * Saves the state of this object as an XML element. 
    * 
    * @param parent The parent element to save the element to.
    * @param ns The namespace.
    * @param prefix The prefix.
    * @param localName The local name.
    * @return The task XML element.
    * @throws XmlSaveException if the serialization failed.
    */
   public Element saveXml(Element parent, String ns, String prefix, String localName)
                throws XmlSaveException {
      try {
         Element task = Util.Dom.createElementNs(parent, ns, prefix, localName, Xml.ElementName);
         
         if (_name.length() > 0) {
            task.setAttribute(Xml.NameAttributeName, _name);
         }
         
         // Zero values are left out here; loadXml reads a missing attribute back as 0.
         if (_keySetVersion > 0) {
            task.setAttribute(Xml.VersionAttributeName, Util.byteToHexString(_keySetVersion));
         }
         
         if (_keyIndex > 0) {
            task.setAttribute(Xml.IndexAttributeName, Util.byteToHexString(_keyIndex));
         }

         parent.appendChild(task);
         return task;
      }
      catch (Exception e) {
         throw new XmlSaveException(this, e);
      }
   }
   
   /* (non-Javadoc)
    * @see com.melnerio.offcard.gp.tasks.Task#toSourceCode(
    * com.melnerio.offcard.gp.tasks.ITaskCodeGenerationContext)
    */
   public void toSourceCode(ITaskCodeGenerationContext context) {
      if (!context.checkState(ICardComponent.Type.SecurityDomain, this)) {
         return;
      }
      
      StringBuffer sb = new StringBuffer();
      sb.append(context.getApplet()).append(".deleteKey(0x");
      // Unlike saveXml, zero values are still emitted, each as a hex literal after "0x".
      sb.append(Util.byteToHexString(_keySetVersion)).append(", 0x").append(Util.byteToHexString(_keyIndex)).append(");");
      context.addTaskCode(sb.toString());
   }
   
   /*
    * Returns an empty string if full is set, otherwise a short description of the task.
    */
   public String toString(boolean full) {
      if (full) {
         return "";
      }
      
      StringBuffer buffer = new StringBuffer("Delete Key");
      
      // Version and Index can be zero individually. In that case we don't display
      // the value.
      buffer.append(", ");
      
      // Both constructors reject version and index both zero, so at least one part always follows
      // ", ". Example: a version with index 0 gives "Delete Key, Version: <hex>"; both set give
      // "Delete Key, Version: <hex>; ID: <hex>".
      if (_keySetVersion > 0) {
         buffer.append("Version: ").append(Util.byteToHexString(_keySetVersion));
         
         if (_keyIndex > 0) {
            buffer.append("; ");
         }
      }
      
      if (_keyIndex > 0) {
         buffer.append("ID: ").append(Util.byteToHexString(_keyIndex));
      }
      
      return buffer.toString();
   }
   
}
