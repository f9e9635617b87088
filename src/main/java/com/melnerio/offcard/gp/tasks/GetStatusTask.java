package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.open.CardComponentSubset;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 Reads information from the card.
 */
public class GetStatusTask extends Task
{
	private Aid _aid = null;
	/**
	 * Holds the results of the last execution and is not serialized. It stays null until
	 * internalExecute has run.
	 */
	private transient ICardComponentProperties[] _properties = null;
	private Bytes _search_criteria = null;
	private ICardComponent.IStatusSubset _subset = null; 
	
	
	public interface Xml
	{
		/** Document and schema identifier of this class. */
		public static final XmlElementName ElementName = new XmlElementName(
			"http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "GetStatusTask");
		/** Task name attribute. */
		public static final String NameAttributeName = "Name";
		/** Status subset attribute. */
		public static final String SubsetAttributeName = "Subset";
		/** Applet AID. */
		public static final String AidElementName = "Aid";
		/** Search criteria. */
		public static final String SearchCriteriaElementName = "SearchCriteria";
	}
	
	
	/**
	 Constructs a get status task without filter.
	 @param subset Selects the status subset which shall be returned.
	 */
	public GetStatusTask(ICardComponent.IStatusSubset subset)
	{
		// Only the subset is required. The AID filter and the search criteria may be null, and
		// then the status of all components is read without a filter.
		Util.assertParameter(subset);
		_subset = subset;
	}


	/**
	 Constructs a get status task with filter.
	 @param subset Selects the status subset which shall be returned.
	 @param aid Filter for the Application Identifier.
	 */
	public GetStatusTask(ICardComponent.IStatusSubset subset, Aid aid)
	{
		Util.assertParameter(subset);
		
		_subset = subset;
		_aid = aid;
	}
	
	
	/**
	 Constructs a get status task with filter.
	 @param subset Selects the status subset which shall be returned.
	 @param aid Filter for the Application Identifier.
	 @param search_criteria Search criteria.
	 */
	public GetStatusTask(ICardComponent.IStatusSubset subset, Aid aid, Bytes search_criteria)
	{
		Util.assertParameter(subset);

		_subset = subset;
		_aid = aid;
		_search_criteria = search_criteria;
	}
	
	
	/**
	 Constructs a get status task from an XML document.
	 @param element Root element of an XML document which complies to the
	 Get Status task schema.
	 @throws XmlLoadException
	 */
	public GetStatusTask(Element element) throws XmlLoadException
	{
		// Fills name, subset, AID filter and search criteria from the element. Any failure is
		// reported as XmlLoadException.
		loadXml(element);
	}
	
	
	/**
	 Returns the AID filter.
	 @return Filter for the Application Identifier. The result may be <code>null</code>.
	 */
	public Aid getAid()
	{
		return _aid;
	}
	
	
	/**
	 Returns the search criteria.
	 @return Search criteria. The result may be <code>null</code>.
	 */
	public Bytes getSearchCriteria()
	{
		return _search_criteria;
	}
	
	
	/**
	 Returns the status subset which shall be returned.
	 @return Selects the status subset which shall be returned.
	 */
	public ICardComponent.IStatusSubset getStatusSubset()
	{
		return _subset;
	}
	
	
	/**
	 * Four request forms exist, chosen by whether a non-empty AID and non-empty search criteria
	 * are set. With an AID the result is a one-element array. The engine update call differs per
	 * branch: the criteria forms go through updateCardComponentProperties, the others through
	 * updateCardComponent or updateCardComponents.
	 */
	protected void internalExecute(ITaskEngine engine, GpChannelState state_before_prev_task)
	throws TerminalException
	{
		IGpSecurityDomain isd = null;
		try
		{
			// If no security domain is selected and the engine throws TaskEngineException, the
			// query runs against the issuer security domain instead.
			isd = engine.getSelectedSecurityDomain();
		}
		catch (TaskEngineException e)
		{
			// fall back to ISD
			isd = engine.getIssuerSecurityDomain();
		}

		// An empty AID counts as no filter. This matches saveXml, which does not write an empty
		// AID.
		if ((_aid != null) && (!_aid.isEmpty()))
		{
			// get applet or security domain properties
			
			_properties = new ICardComponentProperties[1];
			
			if ((_search_criteria != null) && (!_search_criteria.isEmpty()))
			{
				_properties[0] = isd.getCardComponentProperties(_search_criteria, _subset, _aid);
				engine.updateCardComponentProperties(_properties[0], _subset, isd.getAid());
			} 
			else
			{
				_properties[0] = isd.getCardComponentProperties(_subset, _aid);
				engine.updateCardComponent(_properties[0], _subset, isd.getAid());
			}
		}
		else
		{
			// get all applets and/or security domains
			if ((_search_criteria != null) && (!_search_criteria.isEmpty()))
			{
				_properties = isd.getCardComponentProperties(_search_criteria, _subset);
				engine.updateCardComponentProperties(_properties, _subset, isd.getAid());
			} 
			else
			{
				_properties = isd.getCardComponentProperties(_subset);
				engine.updateCardComponents(_properties, _subset, isd.getAid());
			}
		}
	}
	
	
	/**
	 Returns information about installed applets and/or security domains.
	 @return Card Component properties.
	 */
	public ICardComponentProperties[] getCardComponentProperties()
	{
		// Returns null before the task has executed, and a single-element array when an AID filter
		// was set.
		return _properties;
	}
	
	
	/**
	 Adds data from XML document.
	
	 @param element Root element of an XML document which complies to the Get Status task schema.
	 
	 @throws XmlLoadException
	 */
	public void loadXml(Element element) throws XmlLoadException
	{
		try
		{
			_name = element.getAttribute(Xml.NameAttributeName);
			
			// Only the first status subset of the parsed attribute value is kept.
			_subset = CardComponentSubset.from(
				element.getAttribute(Xml.SubsetAttributeName)).getStatusSubsets()[0];
				
			// A missing child element resets the filter to null, so loading into an existing task
			// replaces any earlier value.
			Element child = Util.Dom.getElementByTagNameNs(element, Xml.AidElementName);
			if (child == null)
			{
				_aid = null;
			}
			else
			{
				_aid = new Aid(child);
			}
				
			child = Util.Dom.getElementByTagNameNs(element, Xml.SearchCriteriaElementName);
			if (child == null)
			{
				_search_criteria = null;
			}
			else
			{
				_search_criteria = new Bytes(child);
			}
			
		}
		catch (XmlLoadException e)
		{
			// Rethrown unchanged so it is not wrapped a second time below.
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlLoadException(this, e);
		}
	}
	
	
	/**
	 Saves data to XML document.
	 @return Root element of an XML document which complies to the Get Status task schema.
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

			element.setAttribute(Xml.SubsetAttributeName, CardComponentSubset.from(_subset).toString());
			
			// Empty AID or criteria are omitted, so reloading yields null, which internalExecute
			// treats the same as empty.
			if (_aid != null && !_aid.isEmpty())
			{
				Bytes bytes = new Bytes(_aid);
				bytes.saveXml(element, namespace_uri, ns_prefix, Xml.AidElementName);
			}
			
			if (_search_criteria != null && !_search_criteria.isEmpty())
			{
				Bytes bytes = new Bytes(_search_criteria);
				bytes.saveXml(element, namespace_uri, ns_prefix, Xml.SearchCriteriaElementName);
			}
			
			parent.appendChild(element);
			return element;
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
		// Emits nothing if the context check for a security-domain state fails.
		if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
		{
			return;
		}

		String tpclass = context.addImport(ICardComponentProperties.class);
		String subclass = context.addImport(ICardComponent.Subset.class);
		
		StringBuffer sb = new StringBuffer();
		
		// Mirrors internalExecute: a single properties variable when an AID is set, an array
		// otherwise, with search criteria passed as the first argument. The variable name carries
		// the task number, e.g. task 3 gives "properties3".
		if ((_aid != null) && (!_aid.isEmpty()))
		{
			sb.append(tpclass).append(" properties").append(context.getTaskNumber()).append(" = ");
			sb.append(context.getApplet() ).append( ".getCardComponentProperties(");
			
			if ((_search_criteria != null) && (!_search_criteria.isEmpty()))
			{
				sb.append(_search_criteria.toSourceCode(context)).append(", ");
			}
			
			sb.append(subclass).append(".").append(Util.getStaticFieldName(_subset));
			sb.append(", ").append(_aid.toSourceCode(context)).append(");");
		} else
		{
			sb.append(tpclass).append("[] properties").append(context.getTaskNumber()).append(" = ");
			sb.append(context.getApplet()).append( ".getCardComponentProperties(");
			
			if ((_search_criteria != null) && (!_search_criteria.isEmpty()))
			{
				sb.append(_search_criteria.toSourceCode(context)).append(", ");
			}
			
			sb.append(subclass).append(".").append(Util.getStaticFieldName(_subset)).append(");");
		}
		
		context.addTaskCode(sb.toString());
	}


	public String toString(boolean include_results)
	{
		// Results are not described; the description is produced only when include_results is
		// false.
		if (include_results)
		{
			return "";
		}
		
		StringBuffer sb = 
			new StringBuffer("Get Status, ");
				
		sb.append("Subset: ").append(_subset.toString());
		
		// Only null is checked, so an empty AID or empty criteria is still printed.
		if (_aid != null) sb.append("; Applet: ").append(_aid.toString());
		if (_search_criteria != null) sb.append("; Search Criteria: ").append(_search_criteria.toString());
		
		return sb.toString();
	}
}
