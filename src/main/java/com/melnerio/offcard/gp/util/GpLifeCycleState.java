/*
 * Gives GP life cycle state codes a name and an object, with one nested class per kind of card
 * component. Each nested class keeps two static maps, from name and from encoded value to
 * instance. Its static block creates the predefined states, and each constructor registers itself
 * in those maps. So from(int) and from(String) return the registered instance when there is one,
 * and otherwise build, register and return a new state named SPECIFIC_ or LOCKED(SPECIFIC)_ plus
 * the byte's text. The three-argument from picks the nested class from the component type and GP
 * version, and toSourceCode turns a state back into a Java expression.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the name, encoded value and status subset that each nested state class passes in;
 * ContactlessActivationState is the one nested class that does not extend it.
 */
public class GpLifeCycleState implements IGpLifeCycleState {
	
	/**
	 * States of the issuer security domain; the three-argument from uses this class for
	 * IssuerSecurityDomain whatever the GP version.
	 */
	public static class Card extends GpLifeCycleState implements ICardLifeCycleState {
		
		public static final Card OpReady;
		public static final Card Initialized;
		public static final Card Secured;
		public static final Card Locked;
		public static final Card Terminated;
		
		/**
		 * These initializers run before the static block below because static initializers execute
		 * in textual order; with the block placed first, the constructors would find these maps
		 * still null. Unregistered codes passed to from add entries here, so the maps keep growing
		 * while the class is loaded.
		 */
		private static Map _nameMap = new HashMap();
		private static Map _encodedMap = new HashMap();;
		
		static {
			OpReady = new Card("OP_READY",0x01);
			Initialized = new Card("INITIALIZED",0x07);
			Secured = new Card("SECURED",0x0F);
			Locked = new Card("LOCKED",0x7F);
			Terminated = new Card("TERMINATED",0xFF);
		}
		
		/**
		 * An unregistered code such as 0x03 yields a new Card named SPECIFIC_ plus the Bytes text
		 * of 0x03. Its constructor registers it, so a later from(0x03) returns that same object.
		 */
		public static Card from(int encoded) {
			Card ret = (Card)_encodedMap.get(new Integer(encoded));
			if (ret != null) {
				return ret;
			}
			else {
				return new Card(getSpecificName(encoded, false), encoded);
			}
		}
		
		/**
		 * Known names resolve directly. Any other name must be SPECIFIC_ or LOCKED(SPECIFIC)_
		 * followed by exactly two characters, or getSpecificEncoded throws
		 * IllegalArgumentException.
		 */
		public static Card from(String name) {
			Card ret = (Card)_nameMap.get(name);
			if (ret != null) {
				return ret;
			}
			else {
				int encoded = getSpecificEncoded(name);
				// A specific name that decodes to a registered code returns the state already held
				// for that code, with that state's own name, so no second object is made for one
				// code.
				ret = (Card)_encodedMap.get(new Integer(encoded));
				if (ret != null) {
					return ret;
				}
				return new Card(name, encoded);
			}
		}
		
		/**
		 * Private, so every instance is created through from or the static block; a later instance
		 * with an existing name or code replaces the earlier map entry.
		 */
		private Card(String name, int encoded) {
			super(name, encoded, ICardComponent.Subset.IssuerSecurityDomain);
			_nameMap.put(name, this);
			_encodedMap.put(new Integer(encoded), this);
		}
	}
	
	/**
	 * States of the package subset; the three-argument from uses this class for Package at every
	 * GP version.
	 */
	public static class Package extends GpLifeCycleState implements IPackageLifeCycleState {
		
		public static final Package LogicallyDeleted;
		public static final Package Loaded;
		
		private static Map _nameMap = new HashMap();
		private static Map _encodedMap = new HashMap();;
		
		static {
			LogicallyDeleted = new Package("LOGICALLY_DELETED", 0x00);
			Loaded = new Package("LOADED", 0x01);
		}
		
		public static Package from(int encoded) {
			Package ret = (Package)_encodedMap.get(new Integer(encoded));
			if (ret != null) {
				return ret;
			}
			else {
				return new Package(getSpecificName(encoded, false), encoded);
			}
		}
		
		public static Package from(String name) {
			Package ret = (Package)_nameMap.get(name);
			if (ret != null) {
				return ret;
			}
			else {
				int encoded = getSpecificEncoded(name);
				ret = (Package)_encodedMap.get(new Integer(encoded));
				if (ret != null) {
					return ret;
				}
				return new Package(name, encoded);
			}
		}
		
		private Package(String name, int encoded) {
			super(name, encoded, ICardComponent.Subset.Packages);
			_nameMap.put(name, this);
			_encodedMap.put(new Integer(encoded), this);
		}
	}
	
	/**
	 * Used for security domains only when the GP version is GP_V21 or higher, or when no version
	 * is given.
	 */
	public static class SecurityDomainGp211 extends GpLifeCycleState implements ISecurityDomainLifeCycleState {
		
		public static final SecurityDomainGp211 Installed;
		public static final SecurityDomainGp211 Selectable;
		public static final SecurityDomainGp211 Personalized;
		public static final SecurityDomainGp211 LockedInstalled;
		public static final SecurityDomainGp211 LockedSelectable;
		public static final SecurityDomainGp211 LockedPersonalized;
		
		private static Map _nameMap = new HashMap();
		private static Map _encodedMap = new HashMap();;
		
		static {
			Installed = new SecurityDomainGp211("INSTALLED", 0x03);
			Selectable = new SecurityDomainGp211("SELECTABLE", 0x07);
			Personalized = new SecurityDomainGp211("PERSONALIZED", 0x0F);
			LockedInstalled = new SecurityDomainGp211("LOCKED(INSTALLED)", 0x83);
			LockedSelectable = new SecurityDomainGp211("LOCKED(SELECTABLE)", 0x87);
			LockedPersonalized = new SecurityDomainGp211("LOCKED(PERSONALIZED)", 0x8F);
		}
		
		public static SecurityDomainGp211 from(int encoded) {
			SecurityDomainGp211 ret = (SecurityDomainGp211)_encodedMap.get(new Integer(encoded));
			if (ret != null) {
				return ret;
			}
			else {
				return new SecurityDomainGp211(getSpecificName(encoded, false), encoded);
			}
		}
		
		public static SecurityDomainGp211 from(String name) {
			SecurityDomainGp211 ret = (SecurityDomainGp211)_nameMap.get(name);
			if (ret != null) {
				return ret;
			}
			else {
				int encoded = getSpecificEncoded(name);
				ret = (SecurityDomainGp211)_encodedMap.get(new Integer(encoded));
				if (ret != null) {
					return ret;
				}
				return new SecurityDomainGp211(name, encoded);
			}
		}
		
		private SecurityDomainGp211(String name, int encoded) {
			super(name, encoded, ICardComponent.Subset.SecurityDomains);
			_nameMap.put(name, this);
			_encodedMap.put(new Integer(encoded), this);
		}
	}
	
	/**
	 * Applet states at GP_V21 and higher; its from(int) is the only one that marks unknown codes
	 * as locked.
	 */
	public static class AppletGp211 extends GpLifeCycleState implements IAppletLifeCycleState {
		
		public static final AppletGp211 Installed;
		public static final AppletGp211 Selectable;
		public static final AppletGp211 LockedInstalled;
		public static final AppletGp211 LockedSelectable;
		
		private static Map _nameMap = new HashMap();
		private static Map _encodedMap = new HashMap();;
		
		static {
			Installed = new AppletGp211("INSTALLED", 0x03);
			Selectable = new AppletGp211("SELECTABLE", 0x07);
			LockedInstalled = new AppletGp211("LOCKED(INSTALLED)", 0x83);
			LockedSelectable = new AppletGp211("LOCKED(SELECTABLE)", 0x87);
		}
		
		public static AppletGp211 from(int encoded) {
			AppletGp211 ret = (AppletGp211)_encodedMap.get(new Integer(encoded));
			if (ret != null) {
				return ret;
			}
			else {
				// The top bit marks a locked state: 0x8B is unregistered and 0x8B & 0x80 is 0x80,
				// so it gets a LOCKED(SPECIFIC)_ name, while 0x0B gets a SPECIFIC_ name.
				boolean locked = (encoded & 0x80) == 0x80;
				return new AppletGp211(getSpecificName(encoded, locked), encoded);
			}
		}
		
		public static AppletGp211 from(String name) {
			AppletGp211 ret = (AppletGp211)_nameMap.get(name);
			if (ret != null) {
				return ret;
			}
			else {
				int encoded = getSpecificEncoded(name);
				ret = (AppletGp211)_encodedMap.get(new Integer(encoded));
				if (ret != null) {
					return ret;
				}
				return new AppletGp211(name, encoded);
			}
		}
		
		private AppletGp211(String name, int encoded) {
			super(name, encoded, ICardComponent.Subset.Applets);
			_nameMap.put(name, this);
			_encodedMap.put(new Integer(encoded), this);
		}
	}
	
	/**
	 * Below GP_V21 the three-argument from uses this single class for applets and for security
	 * domains, which is why its subset is AppletsSecurityDomains.
	 */
	public static class AppletGp201 extends GpLifeCycleState implements ISecurityDomainLifeCycleState {
		
		public static final AppletGp201 LogicallyDeleted;
		public static final AppletGp201 Installed;
		public static final AppletGp201 Selectable;
		public static final AppletGp201 Personalized;
		public static final AppletGp201 Blocked;
		public static final AppletGp201 Locked;
		
		private static Map _nameMap = new HashMap();
		private static Map _encodedMap = new HashMap();;
		
		static {
			LogicallyDeleted = new AppletGp201("LOGICALLY_DELETED", 0x00);
			Installed = new AppletGp201("INSTALLED", 0x03);
			Selectable = new AppletGp201("SELECTABLE", 0x07);
			Personalized = new AppletGp201("PERSONALIZED", 0x0F);
			Blocked = new AppletGp201("BLOCKED", 0x7F);
			Locked = new AppletGp201("LOCKED", 0xFF);
		}
		
		public static AppletGp201 from(int encoded) {
			AppletGp201 ret = (AppletGp201)_encodedMap.get(new Integer(encoded));
			if (ret != null) {
				return ret;
			}
			else {
				return new AppletGp201(getSpecificName(encoded, false), encoded);
			}
		}
		
		public static AppletGp201 from(String name) {
			AppletGp201 ret = (AppletGp201)_nameMap.get(name);
			if (ret != null) {
				return ret;
			}
			else {
				int encoded = getSpecificEncoded(name);
				ret = (AppletGp201)_encodedMap.get(new Integer(encoded));
				if (ret != null) {
					return ret;
				}
				return new AppletGp201(name, encoded);
			}
		}
		
		private AppletGp201(String name, int encoded) {
			super(name, encoded, ICardComponent.Subset.AppletsSecurityDomains);
			_nameMap.put(name, this);
			_encodedMap.put(new Integer(encoded), this);
		}
	}
	
	/**
	 * Not a GpLifeCycleState, and its from methods never create instances: an unregistered code or
	 * name gives null.
	 */
	public static class ContactlessActivationState {
		
		public static final ContactlessActivationState Activated;
		public static final ContactlessActivationState Deactivated;
		public static final ContactlessActivationState NonActivated;
		
		private static Map _nameMap = new HashMap();
		private static Map _encodedMap = new HashMap();;
		
		private int _encoded;
		private String _name;
		
		static {
			Activated = new ContactlessActivationState("ACTIVATED", 0x01);
			Deactivated = new ContactlessActivationState("DEACTIVATED", 0x00);
			// Looked up through from(String) by the name NON_ACTIVATABLE given here.
			NonActivated = new ContactlessActivationState("NON_ACTIVATABLE", 0x80);
		}
		
		public static ContactlessActivationState from(int encoded) {
			ContactlessActivationState ret = (ContactlessActivationState)_encodedMap.get(new Integer(encoded));
			if (ret != null) {
				return ret;
			}
			else {
				return null;
			}
		}
		
		public static ContactlessActivationState from(String name) {
			ContactlessActivationState ret = (ContactlessActivationState)_nameMap.get(name);
			if (ret != null)
				return ret;
			else
				return null;
		}
		
		private ContactlessActivationState(String name, int encoded) {
			_nameMap.put(name, this);
			_encodedMap.put(new Integer(encoded), this);
			_name = name;
			_encoded = encoded;
		}
		
		public int getEncoded() {
			return _encoded;
		}
		
		public String toString() {
			return _name;
		}
	}
	
	/**
	 * With a null version, isGp201 stays false and the 2.1.1 classes are used. Otherwise the
	 * Lcs.Version property, read with GP_V211 as the fallback argument, selects AppletGp201 for
	 * applets and security domains when it is below GP_V21. Packages and the issuer security
	 * domain ignore the version, and any other type throws IllegalArgumentException.
	 */
	public static GpLifeCycleState from(int encoded, ICardComponent.Type type, GpVersion gpVersion) {
		boolean isGp201 = false;
		if (gpVersion != null) {
		int versionEncoding = gpVersion.getProperties().getIntProperty("Lcs.Version", GpVersionProperty.GP_V211);
		isGp201 = versionEncoding < GpVersionProperty.GP_V21;
		}
		if (type == ICardComponent.Type.Package) {
			return Package.from(encoded);
		}
		else if ((type == ICardComponent.Type.Applet)||(type == ICardComponent.Type.GpApplet)) {
			if (isGp201) {
				return AppletGp201.from(encoded);
			}
			else {
				return AppletGp211.from(encoded);
			}
		}
		else if (type == ICardComponent.Type.SecurityDomain) {
			if (isGp201) {
				return AppletGp201.from(encoded);
			}
			else {
				return SecurityDomainGp211.from(encoded);
			}
		}
		else if (type == ICardComponent.Type.IssuerSecurityDomain) {
			return Card.from(encoded);
		}
		else {
			throw new IllegalArgumentException("invalid component type");
		}
	}
	
	/**
	 * Prefixes for codes that have no predefined constant; getSpecificName writes them and
	 * getSpecificEncoded reads them back.
	 */
	private static final String _specificName = "SPECIFIC_";
	private static final String _lockedSpecificName = "LOCKED(SPECIFIC)_";
	
	/**
	 * Requires one of the two prefixes plus exactly two characters, giving 11 characters for
	 * SPECIFIC_ and 19 for LOCKED(SPECIFIC)_. The two trailing characters go to Bytes, and its
	 * first byte becomes the code. Either prefix is accepted by every nested class, and any other
	 * name throws.
	 */
	protected static int getSpecificEncoded(String name) {
		int encoded = 0;
		if (name.startsWith(_specificName) && (name.length() == _specificName.length()+2)) {
			encoded = new Bytes(name.substring(_specificName.length(),_specificName.length()+2)).get(0);
		}
		else if (name.startsWith(_lockedSpecificName) && (name.length() == _lockedSpecificName.length()+2)) {
			encoded = new Bytes(name.substring(_lockedSpecificName.length(),_lockedSpecificName.length()+2)).get(0);
		}
		else throw new IllegalArgumentException("invalid status name");
		return encoded;
	}
	
	/**
	 * Builds the name from the text of a one-byte Bytes assigned the code; among the shown
	 * callers, only AppletGp211 passes locked as true.
	 */
	protected static String getSpecificName(int encoded, boolean locked) {
		String encoding = new Bytes(1).assign(encoded).toString();
		if (locked) {
			return (_lockedSpecificName + encoding);
		}
		else {
			return (_specificName + encoding);
		}
	}
	
	private int _encoded;
	private String _name;
	/**
	 * Fixed per nested class, so every instance of a given class reports the same subset whatever
	 * its code.
	 */
	private ICardComponent.IStatusSubset _statusSubset;
	
	protected GpLifeCycleState(String name, int encoded, ICardComponent.IStatusSubset statusSubset) {
		_name = name;
		_encoded = encoded;
		_statusSubset = statusSubset;
	}
	
	public int getEncoded() {
		return _encoded;
	}
	
	public ICardComponent.IStatusSubset getStatusSubset() {
		return _statusSubset;
	}
	
	/**
	 * Emits Class.Field when Util finds a static field name for this instance, e.g. for a
	 * predefined state. Otherwise it emits a call to the nested class's from(int), with the code
	 * in uppercase hex without padding, so 0x8B gives from(0x8B) and 0x0B gives from(0xB).
	 */
	public String toSourceCode(ICodeGenerationContext context) {
		String className = context.addImport(getClass());
		StringBuffer sb = new StringBuffer();
		String fieldName = Util.getStaticFieldName(this);
		if (fieldName != null) {
			sb.append(className).append(".").append(fieldName);
		}
		else {
			sb.append(className).append(".from(0x").append(Integer.toHexString(getEncoded()).toUpperCase()).append(")");
		}
		return sb.toString();
	}
	
	/**
	 * Predefined states print names like LOCKED(INSTALLED); created states print the SPECIFIC_
	 * name they were built or looked up with.
	 */
	public String toString() {
		return _name;
	}
}
