package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Task to disconnect the virtual card from the physical component.
 */

public class DisconnectCardTask extends Task {
	/**
	 * Constants used to serialize this object.
	 */
	public interface Xml {
	   /**
	    * The element name of the {@code DisconnectCardTask} element.
	    */
	   public static final XmlElementName ElementName = new XmlElementName(
	         "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "DisconnectCardTask");

	   /**
	    * The disposition of a channel passed on to the terminal. See
	    * <code>ICardChannel.Disposition</code> for a list of possible values.
	    */
	   public static final String DispositionAttributeName = "Disposition";

	   /**
	    * The task name.
	    */
	   public static final String NameAttributeName = "Name";
	}

   /**
    * The disposition of the card channel.
    * 
    * @see ICardChannel.Disposition
    */
   private String _disposition = null;
   
   /**
    * Creates a {@code DisconnectCardTask} instance by deserializing it from the specified XML.
    * 
    * @param task The XML element to deserialize.
    * @throws XmlLoadException if the deserialization failed.
    */
   public DisconnectCardTask(Element task) throws XmlLoadException {
      loadXml(task);
   }
   
   /**
    * Creates a {@code DisconnectCardTask} instance using the disposition passed in.
    * 
    * @param disposition The disposition.
    * @see ICardChannel.Disposition
    */
   public DisconnectCardTask(String disposition) {
      // "Leave" is given to Util.assign as the fallback, the same default loadXml uses for a
      // missing Disposition attribute.
      _disposition = Util.assign(disposition, "Leave");
   }
   
   /* (non-Javadoc)
    * @see com.melnerio.offcard.gp.tasks.Task#execute(
    * com.melnerio.offcard.gp.tasks.ITaskEngine)
    */
   public void execute(ITaskEngine engine) throws TerminalException {
      // This overrides execute directly instead of internalExecute, and hands the disposition
      // string to the engine unchanged.
      engine.disconnect(_disposition);
   }

   /**
    * Returns the disposition of the card channel.
    *
    * @return The disposition of the card channel.
    * @see com.melnerio.offcard.terminal.lite.ICardChannel.Disposition
    */
   public String getDisposition() {
      return _disposition;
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
         // A missing Disposition attribute gives "Leave".
         _disposition = Util.Dom.getAttributeValue(task, Xml.DispositionAttributeName,
                              "Leave");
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
         
         // Disposition is always written, so a saved task reloads with the same value and not the
         // default.
         task.setAttribute(Xml.DispositionAttributeName, _disposition);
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
      if (!context.checkState(null, this)) {
         return;
      }

      String dispoString = null;
      // A disposition equal to a static field of ICardChannel.Disposition is emitted as a constant
      // reference with its import. Any other string is emitted as a quoted literal.
      String fieldString = Util.getStaticFieldName(ICardChannel.Disposition.class, _disposition);
      
      if (fieldString != null) {
         String dispoClassName = context.addImport(ICardChannel.Disposition.class);
         dispoString = dispoClassName + "." + fieldString;         
      }
      else {
         dispoString = "\"" + _disposition + "\"";
      }
      
      StringBuffer sb = new StringBuffer();
      // Example output: <channel>.close(<Disposition class>.<field>);
      sb.append(context.getChannel()).append(".close(").append(dispoString).append(");");

      context.addTaskCode(sb.toString());
      // The context marks the channel closed only after getChannel() has supplied its name for the
      // close statement.
      context.closeChannel();
   }
   
   /*
    * Returns an empty string if full is set, otherwise a short description of the task.
    */
   public String toString(boolean full) {
      if (full) {
         return "";
      }

      StringBuffer buffer = new StringBuffer("Disconnect");
      
      // The check treats null and empty alike; e.g. "Leave" gives "Disconnect, Leave", and no
      // disposition gives just "Disconnect".
      if ((_disposition != null) && (_disposition.length() > 0)) {
         buffer.append(", ").append(_disposition);
      }
      
      return buffer.toString();
   }
}
