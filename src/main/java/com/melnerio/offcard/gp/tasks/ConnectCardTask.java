package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Task to connect the virtual card to the physical component.
 */

public class ConnectCardTask extends Task {
	/**
	 * Constants used to serialize this object.
	 */
	public interface Xml {
	   /**
	    * The element name of the {@code ConnectCardTask} element.
	    */
	   public static final XmlElementName ElementName = new XmlElementName(
	         "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "ConnectCardTask");
	   
	   /**
	    * The name of the channel.
	    */
	   public static final String ChannelNameAttributeName = "ChannelName";

	   /**
	    * The task name.
	    */
	   public static final String NameAttributeName = "Name";
	}

   /**
    * The name of the channel.
    */
   private String _channelName = "";
   
   /**
    * Creates a {@code ConnectCardTask} instance by deserializing it from the specified XML.
    * 
    * @param task The XML element to deserialize.
    * @throws XmlLoadException if the deserialization failed.
    */
   public ConnectCardTask(Element task) throws XmlLoadException {
      // DOM getAttribute in loadXml returns an empty string for an absent attribute, so the name
      // and channel name are never null after loading from XML.
      loadXml(task);
   }
   
   /**
    * Creates a {@code ConnectCardTask} instance using the specified channel.
    * 
    * @param channel The name of the channel.
    */
   public ConnectCardTask(String channel) {
      // The channel name is only stored for getChannelName, serialization and display; execute
      // does nothing with it.
      _channelName = Util.assign(channel);
   }
   
   /**
    * This class doesn't implement a particular operation.
    */
   public void execute(ITaskEngine engine) throws TerminalException {
      // nothing to do
   }

   /**
    * Returns the channel name.
    * 
    * @return The channel name.
    */
   public String getChannelName() {
      return _channelName;
   }
   
   /**
    * Loads this components state from the specified XML element.
    * 
    * @param task The element.
    * @throws XmlLoadException if the task state couldn't be read from XML.
    */
   public void loadXml(Element task) throws XmlLoadException {
      try {
         // A missing ChannelName attribute simply gives an empty channel name rather than a load
         // failure.
         _name = task.getAttribute(Xml.NameAttributeName);
         _channelName = task.getAttribute(Xml.ChannelNameAttributeName);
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
         
         // ChannelName is always written, even when empty, while Name is only written when
         // non-empty; loadXml reads either one back as an empty string when it is absent.
         task.setAttribute(Xml.ChannelNameAttributeName, _channelName);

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
      // No card code is generated for this task; a log entry and a comment line are the only
      // output that stands for it in the generated source.
      context.logTask(null, this);
      context.addTaskCode("// Code generation for connect task not supported");
   }
   
   /*
    * Returns an empty string if full is set, otherwise a short description of the task.
    */
   public String toString(boolean full) {
      if (full) {
         return "";
      }

      StringBuffer buffer = new StringBuffer("Connect");
      
      // Example: channel "ch1" gives "Connect, ch1"; an empty channel gives just "Connect".
      if (_channelName.length() > 0) {
         buffer.append(", ").append(_channelName);
      }
      
      return buffer.toString();
   }
}
