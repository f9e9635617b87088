/*
 * Wraps a card package and keeps a list of applet-class proxies in step with the applet-class AIDs
 * in the package properties. The constructor, addProperties and setProperties each re-read those
 * AIDs after the properties change and pass them to updateAppletClasses. That method reuses the
 * proxy of any AID already known and creates proxies for new ones, so proxies held by callers
 * survive a refresh. generateReport adds a Package element, then a version entry and one entry per
 * applet class.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardPackage;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Proxy for a package on the card. Extends
 * {@link com.melnerio.offcard.gp.open.CardComponentProxy}.
 * 
 */
public class CardPackageProxy extends CardComponentProxy
{
	/**
	 * Holds CardAppletClassProxy objects in the same order as the AIDs from the latest properties.
	 */
	private List _appletClasses = new ArrayList();

	protected CardPackageProxy(GpEnvironment open, ICardPackage implementation)
	{
		super(open, implementation);
		_implementation = implementation;
		updateAppletClasses(getProperties().getAppletClassAids());
	}

	void addProperties(ICardComponentProperties properties)
	{
		super.addProperties(properties);
		updateAppletClasses(getProperties().getAppletClassAids());
	}

	protected void generatePackageReport(Element parent) throws XmlSaveException
	{
		ICardComponentProperties properties = getProperties();

		try
		{
			// The first two values of the first CE entry are joined with a dot into the version.
			// Any exception, such as a wrong value type or a too-short value, is swallowed, so
			// only the version entry is left out.
			Bytes[] data = (Bytes[]) properties.get(new Tag("CE"));
			if (data != null && data.length > 0)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(data[0].get(0)).append(".").append(data[0].get(1));
				generatePropertyReport(parent, "Version", sb.toString());				
			}
		}
		catch (Exception ignore)
		{
		}

		Aid[] appletClassAids = properties.getAppletClassAids();
		for (int i = 0; i < appletClassAids.length; i++)
		{
			final Element prop = generatePropertyReport(parent, "Applet class", appletClassAids[i].toString(true));
			// The entry is created from toString(true), then its text is replaced with toString().
			prop.setTextContent(appletClassAids[i].toString());
		}
	}

	/**
	 * Generates an XML report of the package and sub-types (applet-classes).
	 * 
	 * @return The topmost element of the generated XML report.
	 */
	public Element generateReport(Element parent) throws XmlSaveException
	{
		Element element = generateComponentReport(parent, "Package");
		generatePackageReport(element);
		return element;
	}

	/**
	 * Gets the applet classes in this package.
	 * 
	 * @return An array of applet classes in this package.
	 */
	public CardAppletClassProxy[] getCardAppletClasses()
	{
		// Returns a fresh array, so later refreshes of the list do not change it.
		return (CardAppletClassProxy[]) _appletClasses.toArray(new CardAppletClassProxy[_appletClasses.size()]);
	}

	protected CardComponentSubset getCardComponentSubset()
	{
		return CardComponentSubset.Packages;
	}

	ICardPackage getCardPackageImplementation()
	{
		return (ICardPackage) _implementation;
	}

	void setProperties(ICardComponentProperties properties)
	{
		_implementation.setProperties(properties);
		updateAppletClasses(getProperties().getAppletClassAids());
	}

	private void updateAppletClasses(Aid[] appletClassAids)
	{
		// Old proxies are keyed by AID, so a refresh keeps the proxy of a still-present AID. An
		// AID repeated in the input gets one shared old proxy if it was known, else a separate new
		// proxy each time.
		Map oldClasses = new HashMap();
		Iterator iter = _appletClasses.iterator();
		while (iter.hasNext())
		{
			CardAppletClassProxy appletClass = (CardAppletClassProxy) iter.next();
			oldClasses.put(appletClass.getAid(), appletClass);
		}
		_appletClasses.clear();
		for (int i = 0; i < appletClassAids.length; i++)
		{
			Aid aid = appletClassAids[i];
			if (oldClasses.containsKey(aid))
				_appletClasses.add(oldClasses.get(aid));
			else
				_appletClasses.add(new CardAppletClassProxy(this, aid));
		}
	}
}
