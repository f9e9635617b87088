package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.IAppletExtraditionParameters;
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
 Installs an applet or security domain for extradition.
 */
public class InstallForExtraditionTask extends Task
{

	public interface Xml
	{
		/** Document and schema identifier of this class. */
		public static final XmlElementName ElementName = new XmlElementName(
			"http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "InstallForExtraditionTask");
		/** Task name attribute. */
		public static final String NameAttributeName = "Name";
		/** Security domain AID. */
		public static final String SecurityDomainAidElementName = "SecurityDomainAid";
		/** Applet instance AID. */
		public static final String AppletInstanceAidElementName = "AppletInstanceAid";
	}
	
	
	/**
	 * Keys are "Security Domain AID" and "Applet Instance AID" (both required) and the optional
	 * "Extradition token".
	 */
	private Map _parameters;
	
	/**
	 Constructs an Install for Extradition Task with parameters from a Map.
	 @param parameters Map with extradition parameters.
	 */
	public InstallForExtraditionTask(Map parameters)
	{
		// Both AIDs must be present and of type Aid, and a token, if present, must be an
		// IGpTokenParameter. A wrong type raises ClassCastException, which is reported as
		// IllegalArgumentException. The map is kept, not copied, so later changes by the caller
		// affect this task.
		try 
		{
			Aid aid = (Aid) parameters.get("Security Domain AID");
			if (aid == null) throw new IllegalArgumentException("Security Domain AID not specified");
			aid = (Aid) parameters.get("Applet Instance AID");
			if (aid == null) throw new IllegalArgumentException("Applet Instance AID not specified");
			
			// checks the type of the optional token
			IGpTokenParameter token = (IGpTokenParameter)parameters.get("Extradition token");
		}
		catch (IllegalArgumentException e)
		{
			// Rethrown so the specific "not specified" messages are not replaced by "illegal
			// parameter".
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("illegal parameter", e);
		}
		
		_parameters = parameters;
	}

	
	/**
	 Constructs an Install for Extradition Task from an XML document.
	 @param element Root element of an XML document which complies to the Install for Extradition Task schema.
	 @throws XmlLoadException
	 */
	public InstallForExtraditionTask(Element element) throws XmlLoadException
	{
		loadXml(element);
	}
	
	
	/**
	 Returns the parameters of the Install for Extradition Task.
	 @return Map with extradition parameters.
	 */
	public Map getParameters()
	{
		return _parameters;
	}
	
	
	protected void internalExecute(ITaskEngine engine, GpChannelState state_before_prev_task)
	throws TerminalException
	{
		// Unlike GetStatusTask, there is no fallback to the issuer security domain.
		IGpSecurityDomain isd = engine.getSelectedSecurityDomain();
		
		isd.extradite(_parameters);

		// setting association between applet instance and security domain
		Aid instance_aid = (Aid) _parameters.get("Applet Instance AID");
		Aid sd_aid = (Aid) _parameters.get("Security Domain AID");
		engine.updateAssociatedSecurityDomain(instance_aid, sd_aid);
	}

	
	/**
	 Adds data from XML document.
	 @param element Root element of an XML document which complies to the Install for Extradition Task schema.
	 @throws XmlLoadException
	 */
	public void loadXml(Element element) throws XmlLoadException
	{
		try
		{
			_name = element.getAttribute(Xml.NameAttributeName);
			
			Map parameters = new HashMap();
			
			// Both AID elements are mandatory. The token is optional, and only the first kind
			// found is used: GpToken, then the delegated management key set, then the DES key set.
			Aid aid = new Aid(Util.Dom.getElementByTagNameNsAsserted(element, Xml.SecurityDomainAidElementName));
			parameters.put("Security Domain AID", aid);
			aid = new Aid(Util.Dom.getElementByTagNameNsAsserted(element, Xml.AppletInstanceAidElementName));
			parameters.put("Applet Instance AID", aid);
			
			Element e = Util.Dom.getElementByTagNameNs(element, GpToken.Xml.ElementName.getLocalName());
			if (e != null)
			{
				parameters.put("Extradition token", new GpToken(e));
			}
			else
			{
				e = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
				if (e != null)
				{
					parameters.put("Extradition token", new GpDelegatedManagementKeySet(e));
				}
				else
				{
					e = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
					if (e != null)
					{
						parameters.put("Extradition token", new GpDelegatedManagementDesKeySet(e));
					}
				}
			}
			
			_parameters = parameters;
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


	/**
	 Saves data to XML document.
	 @return Root element of an XML document which complies to the Install for Extradition Task schema.
	 @throws XmlSaveException
	 */
	public Element saveXml(Element parent, String namespace_uri, String ns_prefix, String element_name)
	throws XmlSaveException
	{
		try
		{
			Element element = Util.Dom.createElementNs(parent, namespace_uri, ns_prefix, element_name, Xml.ElementName);

			// The name must not be null. An empty name leaves the attribute out.
			if (_name.length() > 0)
			{
				element.setAttribute(Xml.NameAttributeName, _name);
			}

			Bytes bytes = new Bytes((Aid)_parameters.get("Security Domain AID"));
			bytes.saveXml(element, namespace_uri, ns_prefix, Xml.SecurityDomainAidElementName);
			
			bytes = new Bytes((Aid)_parameters.get("Applet Instance AID"));
			bytes.saveXml(element, namespace_uri, ns_prefix, Xml.AppletInstanceAidElementName);
				
			IGpTokenParameter token = (IGpTokenParameter)_parameters.get("Extradition token");
			if (token != null)
			{
				// The token writes its own element, which is how loadXml finds it by element name.
				token.saveXml(element, namespace_uri, ns_prefix, null);
			}

			parent.appendChild(element);
			return element;
		}
		catch (XmlSaveException e)
		{
			// An XmlSaveException from the token is passed through rather than wrapped again.
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlSaveException(this, e);
		}
	}
	
	
	/**
	 Creates source code which executes this task.
	 @param context Reference to a context instance.
	 */
	public void toSourceCode(ITaskCodeGenerationContext context)
	{
		if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
		{
			return;
		}
		
		String mapclass = context.addImport(Map.class);
		String hashmapclass = context.addImport(HashMap.class);
		String pclass = context.addImport(IAppletExtraditionParameters.class);

		// Names carry the task number, e.g. task 2 gives "parameters2" and
		// "extraditionTokenParam2", so several tasks in one generated source do not clash.
		String params = "parameters" + context.getTaskNumber();
		
		StringBuffer sb = new StringBuffer();
		sb.append(mapclass).append(" ").append(params).append(" = new ");
		sb.append(hashmapclass).append("();\r\n");
		
		Aid aid = (Aid)_parameters.get("Applet Instance AID");
		if (aid != null)
		{
			sb.append(params).append(".put(").append(pclass).append(".appletInstanceAid, ");
			sb.append(aid.toSourceCode(context)).append(");\r\n");
		}
		
		aid = (Aid)_parameters.get("Security Domain AID");
		if (aid != null)
		{
			sb.append(params).append(".put(").append(pclass).append(".securityDomainAid, ");
			sb.append(aid.toSourceCode(context)).append(");\r\n");
		}
		
		IGpTokenParameter p = (IGpTokenParameter)_parameters.get("Extradition token");
		if (p != null)
		{
			final String paramname = "extraditionTokenParam" + context.getTaskNumber();
			// The variable name is set before the token emits its own code; the put below refers
			// to the token by this same name.
			context.setVariable(paramname);
			p.toSourceCode(context);
			sb.append(params).append(".put(").append(pclass).append(".extraditionToken, ");
			sb.append(paramname).append(");\r\n");
		}
		
		sb.append(context.getApplet()).append( 
			".extradite(").append(params).append(");");
		context.addTaskCode(sb.toString());
	}
	
	
	public String toString(boolean include_results)
	{
		if (include_results)
		{
			return "";
		}
		
		StringBuffer sb = new StringBuffer("Install for Extradition,");
		Aid instance_aid = (Aid)_parameters.get("Applet Instance AID");
		Aid sd_aid = (Aid)_parameters.get("Security Domain AID");

		// The separating semicolon is written only when both AIDs are present.
		if (instance_aid != null)
		{
			sb.append(" Applet instance: ").append(instance_aid.toString());
			if (sd_aid != null) sb.append(";");
		}

		if (sd_aid != null)
		{
			sb.append(" Security domain: ").append(sd_aid.toString());
		}
		
		return sb.toString();
	}
}
