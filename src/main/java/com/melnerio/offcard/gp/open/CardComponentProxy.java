/*
 * Base for the proxies the cache stores, wrapping an ICardComponent implementation: AID and
 * properties are read from and written to that implementation, while the associated security
 * domain AID, an invalidated flag and a map of caller data live in the proxy itself. Subclasses
 * supply their subset, which gives the type id, and their XML report, for which
 * generateComponentReport and generatePropertyReport are helpers. Changing the associated security
 * domain reports through the GpEnvironment's card component cache, so its listeners hear of it.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public abstract class CardComponentProxy implements ICardComponentProxy {
	
	/**
	 * Set by invalidate(), which the cache calls when it removes the component or clears;
	 * assertAlive() then throws IllegalStateException.
	 */
	protected boolean _invalidated;
	
	/**
	 * Per-proxy key/value store for caller data; a HashMap, so null keys and values are stored as
	 * given.
	 */
	private Map _miscData = new HashMap();
	
	protected GpEnvironment _open;
	
	/**
	 * Kept in the proxy, not read from the implementation's properties; only
	 * setAssociatedSecurityDomainAid changes it, and the cache compares it when grouping
	 * components under a security domain.
	 */
	protected Aid _associatedSecurityDomainAid;
	protected ICardComponent _implementation;

	protected CardComponentProxy(GpEnvironment open, ICardComponent implementation) {
		_open = open;
		_implementation = implementation;
	}
	
	void addProperties(ICardComponentProperties properties) {
		_implementation.getProperties().add(properties);
	}
	
	protected void assertAlive() {
		if (_invalidated) {
			throw new IllegalStateException("card component has been invalidated");
		}
	}
	
	/**
	 * Builds a CardComponent element named by the AID and appends ComponentProperty children: AID
	 * always, life cycle state and privileges when present (one Privilege child per security
	 * domain and application privilege), then associated SD and package only when the properties
	 * hold them.
	 */
	protected Element generateComponentReport(Element parent, String componentType) throws XmlSaveException {
		Aid aid = getAid();
		Element element = Util.Dom.createElementNs(parent, "CardComponent");
		element.setAttribute("Name", aid.toString());
		element.setAttribute("Type", componentType);
		parent.appendChild(element);

		Element prop = generatePropertyReport(element, "AID", aid.toString(true));
		prop.setTextContent(aid.toString());
		ICardComponentProperties properties = getProperties();
		IGpLifeCycleState lcs = properties.getLifeCycleState();
		if (lcs != null) {
			prop = generatePropertyReport(element, "LifeCycleState", Util.byteToHexString(lcs.getEncoded()));
			prop.setTextContent(lcs.toString());
		}
		GpPrivileges privs = properties.getPrivileges();
		if (privs != null) {
			prop = generatePropertyReport(element, "Privileges", privs.getEncoding(getProperties().getGpVersion()).toString()); //TODO: which gp version when null?
			GpPrivileges.SecurityDomainPrivileges sdprivs = privs.getSecurityDomainPrivileges();
			if (sdprivs != null) {
				GpPrivileges.SecurityDomainPrivilege[] sdps = sdprivs.getPrivileges();
				for (int i = 0; i < sdps.length; i++) {
					Element subProp = Util.Dom.createElementNs(prop, "Privilege");
					subProp.setTextContent(sdps[i].toString());
					prop.appendChild(subProp);
				}
			}
			GpPrivileges.ApplicationPrivilege[] aps = privs.getApplicationPrivileges();
			for (int i = 0; i < aps.length; i++) {
				Element subProp = Util.Dom.createElementNs(prop, "Privilege");
				subProp.setTextContent(aps[i].toString());
				prop.appendChild(subProp);
			}
		}
		element.appendChild(prop);
		Aid associatedSdAid = properties.getAssociatedSdAid();
		if (associatedSdAid != null) {
			prop = generatePropertyReport(element, "Associated SD", associatedSdAid.toString(true));
			prop.setTextContent(associatedSdAid.toString());
		}

		Aid packageAid = properties.getPackageAid();
		if (packageAid != null) {
			prop = generatePropertyReport(element, "Package", packageAid.toString(true));
			prop.setTextContent(packageAid.toString());
		}
		return element;
	}
	
	/**
	 * Creates the property element, appends it to parent at once, and returns it so callers can
	 * still set its text or add children.
	 */
	protected Element generatePropertyReport(Element parent, String name, String value) throws XmlSaveException {
		Element element = Util.Dom.createElementNs(parent, "ComponentProperty");
		element.setAttribute("Name", name);
		element.setAttribute("Value", value);
		parent.appendChild(element);
		return element;
	}

	public abstract Element generateReport(Element parent) throws XmlSaveException;

	public Aid getAid() {
		return _implementation.getAid();
	}
	
	public Aid getAssociatedSecurityDomainAid() {
		return _associatedSecurityDomainAid;
	}
	
	protected abstract CardComponentSubset getCardComponentSubset();
	
	ICardComponent getImplementation() {
		return _implementation;
	}

	@Override
	public Object getMiscData(String key) {
		return _miscData.get(key);
	}
	
	public ICardComponentProperties getProperties() {
		return _implementation.getProperties();
	}

	@Override
	public String getTypeId() {
		// The subset's name doubles as the type id, e.g. "Applets" for a component whose subset is
		// CardComponentSubset.Applets.
		return getCardComponentSubset().toString();
	}
	
	void invalidate() {
		_invalidated = true;
	}
	
	public boolean isInvalidated() {
		return _invalidated;
	}

	void setAssociatedSecurityDomainAid(Aid associatedSecurityDomainAid) {
		Object oldAid = _associatedSecurityDomainAid;
		_associatedSecurityDomainAid = associatedSecurityDomainAid;
		// Null-safe change test: null to null or X to an equal X fires nothing; null to X, X to
		// null or X to a different Y fires PROP_CHANGE_ASD with both values through the
		// environment's cache.
		if (oldAid != null ? !oldAid.equals(associatedSecurityDomainAid) : associatedSecurityDomainAid != null) {
			_open.getCardComponentCache().fireCardComponentEvent(new CardComponentEvent(CardComponentEvent.PROP_CHANGE_ASD, this, oldAid, associatedSecurityDomainAid));
		}
	}

	@Override
	public void setMiscData(String key, Object data) {
		_miscData.put(key, data);
	}

	void setProperties(ICardComponentProperties properties) {
		_implementation.setProperties(properties);
	}
	
	@Override
	public String toString() {
		return getAid().toString();
	}

	/**
	 * Retrieves the {@link GpEnvironment} of this {@link CardComponentProxy}.
	 *  
	 * @return The {@link GpEnvironment} of this {@link CardComponentProxy}.
	 */
	public GpEnvironment getGpEnvironment() {
		return _open;
	}
}
