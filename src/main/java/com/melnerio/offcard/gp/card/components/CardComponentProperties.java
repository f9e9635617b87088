package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
   @see ICardComponentProperties
*/
public class CardComponentProperties
	implements ICardComponentProperties {
	
	/**
	 * Keys are TagId constants, except the plain string key "ContactlessActivationState". Absent
	 * keys make the typed getters return null.
	 */
	private Map _properties = null;
	private GpVersion _gpVersion;

	/**
	   Constructor. Property <code>ComponentAid</code> is set if <code>componentAid</code> is not <code>null</code>.
	   @param componentAid if not <code>null</code> the property <code>ComponentAid</code> is set.
	*/
	public CardComponentProperties(Aid componentAid) {
		_properties = new HashMap();
		if (componentAid != null) {
			// A null AID leaves the key absent, so getComponentAid returns null. The GP version
			// stays null in this constructor.
			_properties.put(TagId.ComponentAid, componentAid);
		}
	}

	/**
	   Constructor. Property <code>ComponentAid</code> is set if <code>componentAid</code> is not <code>null</code>.
	   The GP version is set to <code>gpVersion</code>.
	   @param componentAid if not <code>null</code> the property <code>ComponentAid</code> is set.
	   @param gpVersion - the gp version to use for this component.
	*/
	public CardComponentProperties(Aid componentAid, GpVersion gpVersion) {
		_properties = new HashMap();
		if (componentAid != null) {
			_properties.put(TagId.ComponentAid, componentAid);
		}
		_gpVersion = gpVersion;
	}
	
	/**
	   Constructor. Property <code>ComponentAid</code> is set if <code>ComponentAid</code> is not <code>null</code>.
	   Property <code>LifeCycleState</code> is set if <code>lifeCycleState</code> is not <code>null</code>.
	   Property <code>Privileges</code> is set if <code>privileges</code> is not <code>null</code>.
	   Property <code>AppletClassAid</code> is set if <code>appletClassAids</code> is not <code>null</code>.
	   <code>gpVersion</code> defines the GP version that is implemented by the underlying card.
	   @param componentAid if not <code>null</code> the property <code>ComponentAid</code> is set.
	   @param lifeCycleState if not <code>null</code> the property <code>LifeCycleState</code> is set.
	   @param privileges if not <code>null</code> the property <code>Privileges</code> is set.
	   @param appletClassAids if not <code>null</code> the property <code>AppletClassAid</code> is set.
	   @param gpVersion defines the GP version that is implemented by the underlying card.
	*/
	public CardComponentProperties(Aid componentAid, IGpLifeCycleState lifeCycleState, GpPrivileges privileges, Aid[] appletClassAids, GpVersion gpVersion) {
		_properties = new HashMap();
		if (componentAid != null) {
			_properties.put(TagId.ComponentAid, componentAid);
		}
		if (lifeCycleState != null) {
			_properties.put(TagId.LifeCycleState, lifeCycleState);
		}
		if (privileges != null) {
			_properties.put(TagId.Privileges, privileges);
		}
		if (appletClassAids != null) {
			_properties.put(TagId.AppletClassAid, appletClassAids);
		}
		_gpVersion = gpVersion;
	}
	
	/**
	   Constructor. The given map is used as the properties of this object.
	   Additionally the GP version is set to <code>gpVersion</code>.
	   @param properties the map holding the single property objects.
	   @param gpVersion defines the GP version that is implemented by the underlying card.
	*/
	public CardComponentProperties(Map properties, GpVersion gpVersion) {
		Util.assertParameter(properties);
		// The map is used as given, not copied, so later changes by the caller show through.
		_properties = properties;
		_gpVersion = gpVersion;
	}

	/*** Overrides / Implements ICardComponentProperties ***/

	@Override
	public void add(ICardComponentProperties properties) {
		// Same keys are overwritten and keys found only here are kept. A null GP version in the
		// argument keeps the current version.
		if (properties != null) {
			Object[] keys = properties.getKeys();
			for (int i = 0; i < keys.length; i ++) {
				_properties.put(keys[i], properties.get(keys[i]));
			}
			if (properties.getGpVersion() != null) {
				_gpVersion = properties.getGpVersion();
			}
		}
	}

	@Override
	public Aid getAssociatedSdAid() {
		return (Aid)_properties.get(TagId.AssociatedSdAid);
	}
	
	@Override
	public Aid getComponentAid() {
		return (Aid)_properties.get(TagId.ComponentAid);
	}
	
	@Override
	public Aid[] getAppletClassAids() {
		Aid[] aids = (Aid[])_properties.get(TagId.AppletClassAid);
		// An absent key gives an empty array, never null.
		return aids != null ? aids : new Aid[0];
	}
	
	@Override
	public GpVersion getGpVersion() {
		return _gpVersion;
	}
	
	@Override
	public Object[] getKeys() {
		Set keySet = _properties.keySet();
		return keySet.toArray(new Object[keySet.size()]);
	}
	
	@Override
	public IGpLifeCycleState getLifeCycleState() {
		return (IGpLifeCycleState)_properties.get(TagId.LifeCycleState);
	}
	
	@Override
	public GpLifeCycleState.ContactlessActivationState getContactlessActivationState() {
		// Uses a plain string key. No setter in this class stores it, so it only comes from a
		// given map or from add.
		return (GpLifeCycleState.ContactlessActivationState)_properties.get("ContactlessActivationState");
	}
	
	@Override
	public Aid getPackageAid() {
		return (Aid)_properties.get(TagId.PackageAid);
	}
	
	@Override
	public GpPrivileges getPrivileges() {
		return (GpPrivileges)_properties.get(TagId.Privileges);
	}

	@Override
	public Object get(Object key) {
		// Routed through getAppletClassAids so callers see an empty array instead of null.
		if (TagId.AppletClassAid.equals(key)) {
			return getAppletClassAids();
		}
		else {
			return _properties.get(key);
		}
	}
	
	@Override
	public void setLifeCycleState(IGpLifeCycleState lcs) {
		// A null argument removes the key, so the getter returns null again.
		if (lcs != null) {
			_properties.put(TagId.LifeCycleState, lcs);
		}
		else {
			_properties.remove(TagId.LifeCycleState);
		}
	}
	
	@Override
	public void setPackageAid(Aid packageAid) {
		if (packageAid != null) {
			_properties.put(TagId.PackageAid, packageAid);
		}
		else {
			_properties.remove(TagId.PackageAid);
		}
	}

	@Override
	public void setPrivileges(GpPrivileges privileges) {
		if (privileges != null) {
			_properties.put(TagId.Privileges, privileges);
		}
		else {
			_properties.remove(TagId.Privileges);
		}
	}
}
