package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * The Delete task.
 */

public class DeleteTask extends Task {
	/**
	 * Constants used to serialize this object.
	 */
	public interface Xml {
	   /**
	    * The element name of the {@code DeleteTask} element.
	    */
	   public static final XmlElementName ElementName = new XmlElementName(
	         "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "DeleteTask");
	   
	   /**
	    * The Data element name. The data of the delete command consists of a 4F, AID sequence
	    * with optional filter.
	    */
	   public static final String DataElementName = "Data";
	   
	   /**
	    * The name of the optional attribute representing if related components should be deleted
	    * as well.
	    */
	   public static final String DeleteRelatedAttributeName = "DeleteRelated";

	   /**
	    * The task name.
	    */
	   public static final String NameAttributeName = "Name";
	}
	
   /**
    * A TLV sequence to delete the components represented by the data.
    */
   private Bytes _data;

   /**
    * Flag indicating if related components should be deleted as well.
    */
   private boolean _deleteRelated;

   /**
    * Creates a new {@code DeleteTask} instance.
    * 
    * @param data A TLV sequence to delete the components represented by the data.
    * @param deleteRelated if true related components should be deleted.
    */
   public DeleteTask(Bytes data, boolean deleteRelated) {
      // The data is the whole payload of the delete command: tag 4F with an AID, optionally
      // followed by a filter. It is stored by reference and passed to the security domain as is.
      Util.assertParameter(data);
      _data = data;
      _deleteRelated = deleteRelated;
   }

   /**
    * Creates an {@code DeleteTask} instance by deserializing it from the specified XML.
    * 
    * @param task The task element.
    * @throws XmlLoadException if the deserialization failed.
    */
   public DeleteTask(Element task) throws XmlLoadException {
      loadXml(task);
   }

   /**
    * Returns the delete data consisting of a 4F, AID sequence with optional filter.
    * 
    * @return The delete data consisting of a 4F, AID sequence with optional filter.
    */
   public Bytes getData() {
      return _data;
   }
   
   /**
    * Returns if related components should be deleted.
    * 
    * @return {@code true} if related components should be deleted.
    */
   public boolean getDeleteRelated() {
      return _deleteRelated;
   }

   /* (non-Javadoc)
    * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(
    * com.melnerio.offcard.gp.tasks.ITaskEngine,
    * com.melnerio.offcard.gp.card.securechannel.GpChannelState)
    */
   protected void internalExecute(ITaskEngine engine, GpChannelState channelState)
             throws TerminalException {
      IGpSecurityDomain sd = engine.getSelectedSecurityDomain();
      // The task does not parse the data itself; data and flag go straight to
      // IGpSecurityDomain.delete.
      sd.delete(_data, _deleteRelated);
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
         // "false" is passed as the default for a missing attribute, and the match ignores case,
         // so "TRUE" also sets the flag and any other text clears it.
         _deleteRelated = Util.Dom.getAttributeValue(task, Xml.DeleteRelatedAttributeName, "false").
                                 equalsIgnoreCase("true");
         // The Data element is read with the asserted lookup. Any failure other than
         // XmlLoadException is wrapped below, and an XmlLoadException passes through unchanged.
         _data = new Bytes(Util.Dom.getElementByTagNameNsAsserted(task, Xml.DataElementName));
      }
      catch (XmlLoadException e) {
         throw e;
      }
      catch (Exception e) {
         throw new XmlLoadException(this, e);
      }
   }

   /**
    * Saves the task as an XML element. 
    * 
    * @param parent The parent element to save the element to.
    * @param ns The namespace.
    * @param prefix The prefix.
    * @param localName The local name.
    * @return The XML element.
    * @throws XmlSaveException if the serialization failed.
    */
   public Element saveXml(Element parent, String ns, String prefix, String localName)
                throws XmlSaveException {
      try {
         Element task = Util.Dom.createElementNs(parent, ns, prefix, localName, Xml.ElementName);
         
         if (_name.length() > 0) {
            task.setAttribute(Xml.NameAttributeName, _name);
         }
         
         // DeleteRelated is always written explicitly, even when false.
         task.setAttribute(Xml.DeleteRelatedAttributeName, _deleteRelated ? "true" : "false");
         // The data is saved as a child element named Data, the element loadXml looks for.
         _data.saveXml(task, ns, prefix, Xml.DataElementName);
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
      sb.append(context.getApplet()).append(".delete(");

      // Example output: <applet>.delete(<data as source literal>, true);
      sb.append(_data.toSourceCode(context)).append(", ");
      sb.append(_deleteRelated ? "true" : "false").append(");\r\n");
      
      context.addTaskCode(sb.toString());
   }

   /*
    * Returns an empty string if full is set, otherwise a short description of the task.
    */
   public String toString(boolean full) {
      if (full) {
         return "";
      }

      StringBuffer buffer = new StringBuffer("Delete, ");
      
      // With the flag set, the text reads "Delete, Delete related; " followed by the data's
      // toString; without it, "Delete, " followed by the data.
      if (_deleteRelated) {
         buffer.append("Delete related; ");
      }

      buffer.append(_data.toString());
      return buffer.toString();
   }
}
