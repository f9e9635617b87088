/*
 * Personalizes an applet instance through the security domain the task engine has selected,
 * passing a parameter map keyed by the string "Applet Instance AID". The map comes either from a
 * caller, who must supply an Aid under that key, or from an XML element read by loadXml. saveXml
 * writes only the name and that AID, so loadXml can rebuild the task from its output. The task can
 * also render itself as generated Java code or as a one-line description.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.util.IAppletPersonalizationParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Task that personalizes an applet instance through the selected security domain.
 */
public class InstallForPersonalizationTask extends Task {
	/**
	 * Element and attribute names that saveXml writes and loadXml reads; changing one side alone
	 * breaks the round trip.
	 */
	public interface Xml
	{
		String AppletInstanceAidElementName = "AppletInstanceAid";
				
		XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "InstallForPersonalizationTask");
		String NameAttributeName = "Name";
	}

	/**
	 * Held by reference from the Map constructor, so later changes by the caller or through
	 * getParameters reach execution; loadXml swaps in a new map.
	 */
	private Map _parameters;

	/**
	 * (De-)serialization constructor.
	 * 
	 * @param element
	 * @throws XmlLoadException if the XML element cannot be loaded back into its object representation.
	 */
	public InstallForPersonalizationTask(Element element) throws XmlLoadException {
		loadXml(element);
	}

	/**
	 * Constructs an instance of this task.
	 * 
	 * @param parameters Actual command parameters; must contain the applet instance AID.
	 * (note: parameters will be referenced, not copied)
	 */
	public InstallForPersonalizationTask(Map parameters) {
		// A missing or null AID raises IllegalArgumentException, which is rethrown as is; a value
		// of another type fails the cast and is wrapped as "illegal parameter".
		try {
			Aid aid = (Aid)parameters.get("Applet Instance AID");
			if (aid == null) {
				throw new IllegalArgumentException("Applet Instance AID not specified");
			}
		}
		catch (IllegalArgumentException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IllegalArgumentException("illegal parameter", e);
		}

		_parameters = parameters;;
	}

	/**
	 * Returns the actual parameters of this task. <br>
	 * The returned map can be modified.
	 * 
	 * @return A map containing the actual parameters.
	 */
	public Map getParameters() {
		return _parameters;
	}

	/**
	 * The whole map, including any extra entries, goes to the security domain; channelState is not
	 * consulted.
	 */
	protected void internalExecute(ITaskEngine engine, GpChannelState channelState) throws TerminalException {
		IGpSecurityDomain securityDomain = engine.getSelectedSecurityDomain();
		securityDomain.personalize(_parameters);
	}

	public void loadXml(Element element) throws XmlLoadException {
		try {
			_name = element.getAttribute(Xml.NameAttributeName);

			// A fresh map replaces the old one, so after loading only the AID entry exists.
			Map parameters = new HashMap();
			Element subElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.AppletInstanceAidElementName);
			// Stored under the same key the constructor checks, so a loaded task passes the same
			// validation rules.
			parameters.put("Applet Instance AID", new Aid(subElement));

			_parameters = parameters;
		}
		catch (XmlLoadException e1) {
			throw e1;
		}
		catch (Exception e2) {
			// Any other failure, such as a malformed AID element, is reported as an
			// XmlLoadException for this task.
			throw new XmlLoadException(this, e2);
		}
	}

	public Element saveXml(Element parentElement, String namespace, String prefix, String name) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parentElement, namespace, prefix, name, Xml.ElementName);

			// The attribute is left out when the name is empty; DOM getAttribute then yields an
			// empty string on load, keeping the name unchanged.
			if (_name.length() > 0) {
				element.setAttribute(Xml.NameAttributeName, _name);
			}

			// Only the AID is serialized; other map entries are not saved.
			Bytes aid = new Bytes( (Aid)_parameters.get("Applet Instance AID"));
			aid.saveXml(element, namespace, prefix, Xml.AppletInstanceAidElementName);

			parentElement.appendChild(element);

			return element;
		}
		catch (XmlSaveException e1) {
			throw e1;
		}
		catch (Exception e2) {
			throw new XmlSaveException(this, e2);
		}
	}

	/**
	 * @see com.melnerio.offcard.gp.tasks.Task#toSourceCode(com.melnerio.offcard.gp.tasks.ITaskCodeGenerationContext)
	 */
	public void toSourceCode(ITaskCodeGenerationContext context) {
		// When the context is not in security-domain state, no code is emitted for this task.
		if (! context.checkState(ICardComponent.Type.SecurityDomain, this)) {
			return;
		}

		String mapClassName = context.addImport(Map.class);
		String hashMapClassName = context.addImport(HashMap.class);
		String iParamClassName = context.addImport(IAppletPersonalizationParameters.class);

		// Suffixing the task number keeps generated variables distinct, e.g. the third task
		// declares parameters3.
		String paramVariable = "parameters" + context.getTaskNumber();

		StringBuffer code = new StringBuffer();
		code.append(mapClassName).append(" ").append(paramVariable).append(" = new ");
		code.append(hashMapClassName).append("();\r\n");

		Aid aid = (Aid)_parameters.get("Applet Instance AID");
		if (aid != null) {
			code.append(paramVariable).append(".put(").append(iParamClassName).append(".appletInstanceAid, ");
			code.append(aid.toSourceCode(context)).append(");\r\n");
		}

		// The generated call mirrors internalExecute, personalizing through the context's applet
		// variable.
		code.append(context.getApplet()).append(".personalize(").append(paramVariable).append(");");

		context.addTaskCode(code.toString());
	}

	/**
	 * @see com.melnerio.offcard.gp.tasks.Task#toString(boolean)
	 */
	public String toString(boolean skip) {
		// When skip is true the task contributes no text.
		if (skip) {
			return "";
		}

		StringBuffer sb = new StringBuffer("Install for Personalization,");
		Aid aid = (Aid)_parameters.get("Applet Instance AID");
		if (aid != null) {
			sb.append(" Applet instance: ").append(aid.toString());
		}
		return sb.toString();
	}
}
