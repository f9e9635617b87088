package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.GpCardTypeRegistry;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.StringProperties;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A task that sets the card type of the task engine.
 * <p>
 * The card type is identified by its id and name; its ISD and SSD properties are saved and loaded with the task.
 */
public class SetCardTypeTask extends Task {
	/**
	 * XML element and attribute names.
	 */
	public interface Xml {
		/**
		 * {@code "http://www.gi-de.com/offcard/gptasks/1.0:ogpt:SetCardTypeTask"}
		 */
		public static final XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "SetCardTypeTask");

		public static final String NameAttributeName = "Name";
		public static final String TypeAttributeName = "Type";
		public static final String TypeNameAttributeName = "TypeName";
		public static final String LogAttributeName = "Log";

		public static final String CardPropertiesElementName = "CardProperties";
		public static final String IsdPropertiesElementName = "IsdProperties";
		public static final String SsdPropertiesElementName = "SsdProperties";
	}

	/**
	 * The card type handed to the engine on execution. It also carries the ISD and SSD properties
	 * that are saved with the task.
	 */
	private GpCardType _cardType;

	/**
	 * Creates a task from XML.
	 * 
	 * @param element The loaded XML element.
	 * @throws XmlLoadException Thrown in error case.
	 */
	public SetCardTypeTask(Element element) throws XmlLoadException {
		loadXml(element);
	}

	/**
	 * Constructs a {@link SetCardTypeTask}.
	 * 
	 * @param cardType A card type that is used as current card type when task executes.
	 */
	public SetCardTypeTask(GpCardType cardType) {
		Util.assertParameter(cardType);
		_cardType = cardType;
	}

	/**
	 * Sets the card type of the engine.
	 * 
	 * @param engine The engine that receives the card type.
	 * @throws TerminalException 
	 */
	@Override
	public void execute(ITaskEngine engine) throws TerminalException {
		// Only the engine's card type changes; no command is sent to the card.
		engine.setCardType(_cardType);
	}

	public GpCardType getCardType() {
		return _cardType;
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
			_name = element.getAttribute(Xml.NameAttributeName);
			String id = element.getAttribute(Xml.TypeAttributeName);
			String name = element.getAttribute(Xml.TypeNameAttributeName);
			// Both the type name and the id are used for the lookup. The result is cloned so that
			// the property changes below are not made on the object the registry returned.
			_cardType = (GpCardType)GpCardTypeRegistry.getInstance().getCardType(name, id).clone();
			Element isdProperties = Util.Dom.getElementByTagNameNs(element, Xml.IsdPropertiesElementName);
			if (isdProperties != null) {
				_cardType.setIsdProperties(new StringProperties(isdProperties));
			}
			else {
				// A missing element means empty properties. This mirrors saveXml, which omits
				// empty sets, so an empty set stays empty after a round trip instead of taking the
				// registry's values.
				_cardType.getIsdProperties().clear();
			}
			Element ssdProperties = Util.Dom.getElementByTagNameNs(element, Xml.SsdPropertiesElementName);
			if (ssdProperties != null) {
				_cardType.setSsdProperties(new StringProperties(ssdProperties));
			}
			else {
				_cardType.getSsdProperties().clear();
			}
		} catch (XmlLoadException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
			if (_name.length() > 0) element.setAttribute(Xml.NameAttributeName, _name);

			// Id and name are both saved because loadXml needs both to find the card type again.
			element.setAttribute(Xml.TypeAttributeName, _cardType.getId());
			element.setAttribute(Xml.TypeNameAttributeName, _cardType.getName());
			
			if (!_cardType.getIsdProperties().isEmpty()) {
				_cardType.getIsdProperties().saveXml(element, namespaceUri, prefix, Xml.IsdPropertiesElementName);
			}
			if (!_cardType.getSsdProperties().isEmpty()) {
				_cardType.getSsdProperties().saveXml(element, namespaceUri, prefix, Xml.SsdPropertiesElementName);
			}
			parent.appendChild(element);
			return element;
		} catch (XmlSaveException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}

	@Override
	public void toSourceCode(ITaskCodeGenerationContext context) {
		// No card call is generated. The card type is only recorded in the context for later
		// select applet tasks, and a comment is emitted.
		context.logTask(null, this);
		context.setCardType(_cardType);
		context.addTaskCode("// Code generation info: the card type has an influence on following select applet tasks.");
	}

	@Override
	public String toString(boolean result) {
		// This task produces no result text.
		if (result) return "";

		StringBuffer sb = new StringBuffer("Set Card Type, ");
		sb.append(_cardType.getName());
		return sb.toString();
	}
}
