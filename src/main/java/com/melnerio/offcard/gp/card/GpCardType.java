/*
 * Describes a GlobalPlatform card type through a display name, an id, optional info text and a
 * list of CPLC patterns. It carries a nested factory that builds the card's issuer security domain
 * and security domains by reflection from configured class names. The card type and the factory
 * each read and write DOM elements, with the factory nested under the card's Implementation
 * element. The XML constructors build fresh objects, while loadXml refills the existing ones in
 * place. Card detection goes through match, which hands the patterns to the CPLC data, and through
 * matchPattern, which tests a hex pattern with X wildcards against the stored patterns.
 */
package com.melnerio.offcard.gp.card;

import com.melnerio.offcard.gp.card.components.CardComponentFactory;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentFactory;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.components.ISsdInstallData;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.StringProperties;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Cloning is deep for the factory and for the pattern list. Equality and hashing use only the
 * name, the id and the factory, so two types that differ only in CPLC patterns or info compare
 * equal.
 */
public class GpCardType implements Cloneable, IXmlNsSerializable, Serializable {

	private static final long serialVersionUID = -5202430364187208174L;

	/**
	 * Holds the class names and property sets for the issuer security domain and for other
	 * security domains, plus a default AID. create turns these into live components bound to a
	 * channel. Every other component type goes to the shared CardComponentFactory instance.
	 */
	public static class GpCardComponentFactory implements Cloneable, ICardComponentFactory, IXmlNsSerializable, Serializable {

		/**
		 * Element names used inside the Implementation element. GpCardType.Xml reuses
		 * IsdElementName and SdsElementName from here, so renaming one of them changes both
		 * documents.
		 */
		public interface Xml {
			String AidElementName = "Aid";
			String CardPropertiesElementName = "CardProperties";
			String ClassElementName = "Class";
			XmlElementName ElementName = new XmlElementName("GpImplementation");
			String IsdElementName = "IssuerSecurityDomain";
			String SdsElementName = "SecurityDomains";
		}

		/**
		 * Every configured implementation class must declare a public constructor with exactly
		 * this signature, because getConstructor finds only public constructors. A class without
		 * it makes create throw InvalidDataException.
		 */
		private static final Class[] ConstructorParameterTypes = {IChannel.class, Aid.class};

		private static final long serialVersionUID = -1545881550934268954L;

		/**
		 * Never read from or written to XML, and create does not hand it to components. It starts
		 * empty, changes only through setCardProperties or the live object from getCardProperties,
		 * and still counts in equals and hashCode.
		 */
		private IProperties _cardProperties;
		/**
		 * Applied through configure to each issuer security domain that create builds, but only
		 * when the set is non-empty.
		 */
		private IProperties _isdProperties;
		/**
		 * Applied through configure to each security domain that create builds, but only when the
		 * set is non-empty.
		 */
		private IProperties _ssdProperties;

		/**
		 * Used for the issuer security domain whenever create receives a null aid. loadXml updates
		 * this object in place rather than replacing it.
		 */
		private Aid _defaultAid;
		/**
		 * Fully qualified class name, resolved with Class.forName only when create runs, so a
		 * misspelt name goes unnoticed until a component is requested.
		 */
		private String _issuerSecurityDomainImpl;
		/**
		 * An empty string means no security domain class is configured. saveXml then omits the
		 * SecurityDomains element, and loading an element without SecurityDomains sets this back
		 * to empty, so the state survives a round trip.
		 */
		private String _securityDomainImpl;

		/**
		 * The IssuerSecurityDomain child and its Aid and Class children are required. Its
		 * properties element and the whole SecurityDomains element are optional and fall back to
		 * empty values.
		 */
		public GpCardComponentFactory(Element element) throws XmlLoadException {
			try {
				Element isd = Util.Dom.getElementByTagNameNsAsserted(element, Xml.IsdElementName);
				_defaultAid = new Aid(Util.Dom.getElementByTagNameNsAsserted(isd, Aid.Xml.ElementName.getLocalName()));
				_issuerSecurityDomainImpl = Util.Dom.getElementByTagNameNsAsserted(isd, Xml.ClassElementName).getTextContent();
				Element properties = Util.Dom.getElementByTagNameNs(isd, StringProperties.Xml.ElementName.getLocalName());
				if (properties != null) {
					_isdProperties = new StringProperties(properties);
				} else {
					_isdProperties = new StringProperties();
				}
				Element sds = Util.Dom.getElementByTagNameNs(element, Xml.SdsElementName);
				if (sds != null) {
					_securityDomainImpl = Util.Dom.getElementByTagNameNsAsserted(sds, Xml.ClassElementName).getTextContent();
					properties = Util.Dom.getElementByTagNameNs(sds, StringProperties.Xml.ElementName.getLocalName());
					if (properties != null) {
						_ssdProperties = new StringProperties(properties);
					} else {
						_ssdProperties = new StringProperties();
					}
				} else {
					_securityDomainImpl = "";
					_ssdProperties = new StringProperties();
				}
				// Card properties are not part of the XML form, so a factory loaded from XML
				// always starts with none.
				_cardProperties = new StringProperties();
			} catch (XmlLoadException e) {
				// An XmlLoadException from the asserted lookups is passed on unchanged so it is
				// not wrapped twice. Any other exception is wrapped with this factory as context.
				throw e;
			} catch (Exception e) {
				throw new XmlLoadException(this, e);
			}
		}

		/**
		 * Builds a factory from class names. defaultAid goes through Util.assign together with a
		 * fallback AID string, and all three property sets start empty.
		 */
		public GpCardComponentFactory(String issuerSecurityDomainImpl, String securityDomainImpl, String defaultAid) {
			_issuerSecurityDomainImpl = Util.assign(issuerSecurityDomainImpl);
			_securityDomainImpl = Util.assign(securityDomainImpl);
			_defaultAid = new Aid(Util.assign(defaultAid, "A0 00 00 00 03 00 00 00"), "IssuerSecurityDomain");
			_cardProperties = new StringProperties();
			_isdProperties = new StringProperties();
			_ssdProperties = new StringProperties();
		}

		/**
		 * Makes a deep copy: the AID and all three property sets are cloned, so edits through one
		 * factory's getters never reach the copy. The class name strings stay shared, which is
		 * harmless because strings are immutable.
		 */
		public Object clone() {
			GpCardComponentFactory factory = null;
			try {
				factory = (GpCardComponentFactory) super.clone();
				factory._defaultAid = (Aid) _defaultAid.clone();
				factory._cardProperties = (IProperties) _cardProperties.clone();
				factory._isdProperties = (IProperties) _isdProperties.clone();
				factory._ssdProperties = (IProperties) _ssdProperties.clone();
			} catch (CloneNotSupportedException e) {
				// The checked exception from super.clone becomes an unchecked one, so clone needs
				// no throws clause.
				throw new RuntimeException("internal error while cloning a " + GpCardComponentFactory.class.getSimpleName());
			}
			return factory;
		}

		/**
		 * Chooses the implementation by component type. The issuer security domain and security
		 * domain classes are loaded by name and instantiated through their (IChannel, Aid)
		 * constructor, then configured when their property set is non-empty.
		 */
		public ICardComponent create(ICardComponent.Type type, IChannel channel, Aid aid) {
			if (type == ICardComponent.Type.IssuerSecurityDomain) {
				try {
					Class clazz = Class.forName(_issuerSecurityDomainImpl);
					Constructor constructor = clazz.getConstructor(ConstructorParameterTypes);
					// Only the issuer security domain falls back to _defaultAid when aid is null.
					// The security domain below gets aid exactly as it was passed.
					Object[] parameters = {channel, aid != null ? aid : _defaultAid};
					IGpIssuerSecurityDomain isd = (IGpIssuerSecurityDomain) constructor.newInstance(parameters);
					// Skipping configure for an empty set leaves the component's own defaults
					// untouched.
					if (!_isdProperties.isEmpty()) {
						isd.configure(_isdProperties);
					}
					return isd;
				} catch (Exception e) {
					// Every failure ends up here with the cause attached: an unknown class name, a
					// missing constructor, a constructor that throws, or a class that does not
					// implement IGpIssuerSecurityDomain.
					throw new InvalidDataException("unsupported issuer security domain type", e);
				}
			} else if (type == ICardComponent.Type.SecurityDomain) {
				try {
					// When _securityDomainImpl is empty, Class.forName finds no class and the
					// caller receives InvalidDataException.
					Class clazz = Class.forName(_securityDomainImpl);
					Constructor constructor = clazz.getConstructor(ConstructorParameterTypes);
					Object[] parameters = {channel, aid};
					IGpSecurityDomain ssd = (IGpSecurityDomain) constructor.newInstance(parameters);
					if (!_ssdProperties.isEmpty()) {
						ssd.configure(_ssdProperties);
					}
					return ssd;
				} catch (Exception e) {
					throw new InvalidDataException("unsupported security domain type", e);
				}
			}
			// Types other than the two security domain kinds are built the same way for every card
			// type, through the shared factory.
			return CardComponentFactory.getInstance().create(type, channel, aid);
		}

		/**
		 * Compares all six fields, with the property sets compared through their own equals.
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof GpCardComponentFactory)) {
				return false;
			}
			GpCardComponentFactory factory = (GpCardComponentFactory) obj;
			if (!_issuerSecurityDomainImpl.equals(factory._issuerSecurityDomainImpl)) {
				return false;
			} else if (!_securityDomainImpl.equals(factory._securityDomainImpl)) {
				return false;
			} else if (!_defaultAid.equals(factory._defaultAid)) {
				return false;
			} else if (!_cardProperties.equals(factory._cardProperties)) {
				return false;
			} else if (!_isdProperties.equals(factory._isdProperties)) {
				return false;
			} else if (!_ssdProperties.equals(factory._ssdProperties)) {
				return false;
			}
			return true;
		}

		/**
		 * Returns the factory's own object, not a copy.
		 */
		public IProperties getCardProperties() {
			return _cardProperties;
		}

		public Aid getDefaultAid() {
			return _defaultAid;
		}

		/**
		 * Returns the live object, not a copy, so edits to it change what later create calls pass
		 * to configure.
		 */
		public IProperties getIsdProperties() {
			return _isdProperties;
		}

		public String getIssuerSecurityDomainImpl() {
			return _issuerSecurityDomainImpl;
		}

		public String getSecurityDomainImpl() {
			return _securityDomainImpl;
		}

		/**
		 * Invokes a public static, no-argument getSsdInstallData on the configured security domain
		 * class by reflection; the null target works only because the method must be static. Any
		 * failure yields null instead of an exception. That includes an empty class name, a
		 * missing method, or a result that is not an ISsdInstallData.
		 */
		public ISsdInstallData getSsdInstallData() {
			try {
				Class clazz = Class.forName(_securityDomainImpl);
				Method method = clazz.getMethod("getSsdInstallData", (Class[]) null);
				return (ISsdInstallData) method.invoke(null, (Object[]) null);
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Returns the live object, not a copy, so edits to it change what later create calls apply
		 * to security domains.
		 */
		public IProperties getSsdProperties() {
			return _ssdProperties;
		}

		/**
		 * Uses only the class names, the default AID and the card properties. These are a subset
		 * of the fields that equals checks, so equal factories always get equal hashes.
		 */
		public int hashCode() {
			int hash = 17;
			hash = 37 * hash + _issuerSecurityDomainImpl.hashCode();
			hash = 37 * hash + _securityDomainImpl.hashCode();
			hash = 37 * hash + _defaultAid.hashCode();
			hash = 37 * hash + _cardProperties.hashCode();
			return hash;
		}

		/**
		 * Reads the same element layout as the XML constructor, but refills the existing AID and
		 * property objects instead of creating new ones. References taken earlier from the getters
		 * therefore stay current. Card properties are left exactly as they were.
		 */
		public void loadXml(Element element) throws XmlLoadException {
			try {
				Element isd = Util.Dom.getElementByTagNameNsAsserted(element, Xml.IsdElementName);
				_defaultAid.loadXml(Util.Dom.getElementByTagNameNsAsserted(isd, Aid.Xml.ElementName.getLocalName()));
				_issuerSecurityDomainImpl = Util.Dom.getElementByTagNameNsAsserted(isd, Xml.ClassElementName).getTextContent();
				Element properties = Util.Dom.getElementByTagNameNs(isd, StringProperties.Xml.ElementName.getLocalName());
				if (properties != null) {
					_isdProperties.loadXml(properties);
				} else {
					// A missing properties element clears the set, so a reload never keeps values
					// from the previous configuration.
					_isdProperties.clear();
				}
				Element sds = Util.Dom.getElementByTagNameNs(element, Xml.SdsElementName);
				if (sds != null) {
					_securityDomainImpl = Util.Dom.getElementByTagNameNsAsserted(sds, Xml.ClassElementName).getTextContent();
					properties = Util.Dom.getElementByTagNameNs(sds, StringProperties.Xml.ElementName.getLocalName());
					if (properties != null) {
						_ssdProperties.loadXml(properties);
					} else {
						_ssdProperties.clear();
					}
				} else {
					// A missing SecurityDomains element resets the factory to the no-class state
					// that saveXml produces when the class name is empty.
					_securityDomainImpl = "";
					_ssdProperties.clear();
				}
			} catch (XmlLoadException e) {
				// Passed on unchanged so that callers see the original load error rather than a
				// double-wrapped one.
				throw e;
			} catch (Exception e) {
				throw new XmlLoadException(this, e);
			}
		}

		public Element saveXml(Element parent) throws XmlSaveException {
			// Delegates with no namespace, prefix or local name, leaving the element name to
			// Xml.ElementName.
			return saveXml(parent, null, null, null);
		}

		public Element saveXml(Element parent, String elementName) throws XmlSaveException {
			// Delegates with no namespace, using the given element name.
			return saveXml(parent, null, null, elementName);
		}

		/**
		 * Writes the layout that the XML constructor and loadXml read. First comes
		 * IssuerSecurityDomain with its Aid, Class and optional properties, then SecurityDomains
		 * only when a class name is set. GpCardType supplies its own local name here to nest this
		 * element as Implementation.
		 */
		public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException {
			try {
				Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
				Element isd = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.IsdElementName);
				// The AID is written through Bytes under the Aid element name.
				new Bytes(_defaultAid).saveXml(isd, namespaceUri, prefix, Xml.AidElementName);
				Element clazz = Util.Dom.createElementNs(isd, namespaceUri, prefix, Xml.ClassElementName);
				clazz.setTextContent(_issuerSecurityDomainImpl);
				isd.appendChild(clazz);
				// Empty property sets are omitted. Loading then clears the set, so the empty state
				// is restored after a round trip.
				if (!_isdProperties.isEmpty()) {
					_isdProperties.saveXml(isd, namespaceUri, prefix, null);
				}
				element.appendChild(isd);
				// A non-empty class name is the only trigger for writing SecurityDomains, matching
				// how loadXml treats its absence.
				if (_securityDomainImpl.length() > 0) {
					Element sds = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.SdsElementName);
					clazz = Util.Dom.createElementNs(sds, namespaceUri, prefix, Xml.ClassElementName);
					clazz.setTextContent(_securityDomainImpl);
					sds.appendChild(clazz);
					if (!_ssdProperties.isEmpty()) {
						_ssdProperties.saveXml(sds, namespaceUri, prefix, null);
					}
					element.appendChild(sds);
				}
				parent.appendChild(element);
				return element;
			} catch (XmlSaveException e) {
				// Rethrown unchanged so that an XmlSaveException from the nested property
				// serialization is not wrapped twice.
				throw e;
			} catch (Exception e) {
				throw new XmlSaveException(this, e);
			}
		}

		/**
		 * Copies every key of the given set into the existing card property object, replacing its
		 * old contents. The object itself is kept, so anyone holding it from getCardProperties
		 * sees the new values.
		 */
		public void setCardProperties(IProperties cardProperties) {
			// When the same object is passed back in, clearing first would wipe the source before
			// copying, so the method does nothing.
			if (cardProperties == _cardProperties) {
				return;
			}
			_cardProperties.clear();
			String[] keys = cardProperties.getKeys();
			for (int i = 0; i < keys.length; i++) {
				// Each value is copied through getStringProperty with an empty-string default.
				_cardProperties.setProperty(keys[i], cardProperties.getStringProperty(keys[i], ""));
			}
		}

		/**
		 * Follows the same copy-in-place and same-object rules as setCardProperties, targeting the
		 * set that create hands to issuer security domains.
		 */
		public void setIsdProperties(IProperties isdProperties) {
			if (isdProperties == _isdProperties) {
				return;
			}
			_isdProperties.clear();
			String[] keys = isdProperties.getKeys();
			for (int i = 0; i < keys.length; i++) {
				_isdProperties.setProperty(keys[i], isdProperties.getStringProperty(keys[i], ""));
			}
		}

		/**
		 * Follows the same copy-in-place and same-object rules as setCardProperties, targeting the
		 * set that create hands to security domains.
		 */
		public void setSsdProperties(IProperties ssdProperties) {
			if (ssdProperties == _ssdProperties) {
				return;
			}
			_ssdProperties.clear();
			String[] keys = ssdProperties.getKeys();
			for (int i = 0; i < keys.length; i++) {
				_ssdProperties.setProperty(keys[i], ssdProperties.getStringProperty(keys[i], ""));
			}
		}

	}

	/**
	 * Names for the card type element. The attribute name constants hold the same text as the
	 * literal "Name" and "Id" strings used in the load and save methods, so renaming an attribute
	 * means changing both.
	 */
	public interface Xml {
		String CplcDataElementName = "CplcData";
		String CplcPatternElementName = "Pattern";
		XmlElementName ElementName = new XmlElementName("GpCardType");
		String IdAttributeName = "Id";
		String ImplementationElementName = "Implementation";
		String InfoElementName = "Info";
		String IsdElementName = GpCardComponentFactory.Xml.IsdElementName;
		String NameAttributeName = "Name";
		String SdsDefImplElementName = "DefaultImplementation";
		String SdsElementName = GpCardComponentFactory.Xml.SdsElementName;
	}

	// global platform card types
	public static final GpCardType Jupiter;
	public static final GpCardType Pegasus;
	public static final GpCardType Callisto;
	public static final GpCardType CallistoPro;
	public static final GpCardType Cassiopeia;
	public static final GpCardType Draco;
	public static final GpCardType Libra;
	public static final GpCardType Taurus;
	public static final GpCardType Avior;
	public static final GpCardType Argo;
	public static final GpCardType SmartSIMV30;
	public static final GpCardType SmartsimV34;
	public static final GpCardType SmartsimV35;
	public static final GpCardType SmartSIMV3x;
	public static final GpCardType DragonII;
	public static final GpCardType Cx;
	public static final GpCardType Leo;
	public static final GpCardType ScorpiusStep1;
	public static final GpCardType ScorpiusStep2;
	public static final GpCardType ScorpiusStep3;
	public static final GpCardType ScorpiusStep4;
	public static final GpCardType Cygnus;
	public static final GpCardType CygnusStep3;
	public static final GpCardType CygnusStep4;
	public static final GpCardType Hercules;
	public static final GpCardType SLx97;
	public static final GpCardType eSE;
	public static final GpCardType SmartCafe20;
	public static final GpCardType SmartCafeExpert64k;
	public static final GpCardType SmartCafeLite;
	public static final GpCardType SmartCafeExpert20;
	public static final GpCardType SmartCafeExpert21;
	public static final GpCardType SmartCafeExpert22;
	public static final GpCardType SmartCafeExpert30;
	public static final GpCardType SmartCafeExpert31;
	public static final GpCardType SmartCafeExpert32;
	public static final GpCardType SmartCafeExpert40;
	public static final GpCardType SmartCafeExpert50;
	public static final GpCardType SmartCafeExpert51;
	public static final GpCardType SmartCafeExpert60;
	public static final GpCardType SmartCafeExpert70;
	public static final GpCardType ConvegoJoin21;
	public static final GpCardType ConvegoJoin33;
	public static final GpCardType ConvegoJoin332;
	public static final GpCardType ConvegoJoin341;
	public static final GpCardType ConvegoJoin342;
	public static final GpCardType ConvegoJoin351_451;
	public static final GpCardType ConvegoJoin360;
	public static final GpCardType ConvegoJoin364;
	public static final GpCardType ConvegoJoin367;
	public static final GpCardType ConvegoJoin38_48X;
	public static final GpCardType ConvegoJoin401;
	public static final GpCardType ConvegoJoin41Se;
	public static final GpCardType ConvegoJoin442;
	public static final GpCardType ConvegoJoin465;
	public static final GpCardType ConvegoJoin540;
	public static final GpCardType GlobalPlatform201;
	public static final GpCardType GlobalPlatform211;
	public static final GpCardType GlobalPlatform22;

	static {
		// All predefined types use the four-argument constructor. Each therefore has a null
		// default AID, so the factory's fallback applies, and none has CPLC patterns or info text.
		// Several types share the same implementation classes, which are resolved by name only
		// when create runs.
		Jupiter = new GpCardType("UniverSIM Jupiter", "UniversimJupiter",
								 "com.melnerio.offcard.gp.card.components.UniversimJupiterIssuerSecurityDomain",
								 "com.melnerio.offcard.gp.card.components.Gp211SecurityDomain");
		Pegasus = new GpCardType("UniverSIM Pegasus", "UniversimPegasus",
								 "com.melnerio.offcard.gp.card.components.UniversimJupiterIssuerSecurityDomain",
								 "com.melnerio.offcard.gp.card.components.Gp211SecurityDomain");
		Callisto = new GpCardType("UniverSIM Callisto", "UniversimCallisto",
								  "com.melnerio.offcard.gp.card.components.UniversimJupiterIssuerSecurityDomain",
								  "com.melnerio.offcard.gp.card.components.Gp211SecurityDomain");
		CallistoPro = new GpCardType("UniverSIM Callisto Pro", "UniversimCallistoPro",
									 "com.melnerio.offcard.gp.card.components.UniversimJupiterIssuerSecurityDomain",
									 "com.melnerio.offcard.gp.card.components.UniversimJupiterSecurityDomain");
		Cassiopeia = new GpCardType("UniverSIM Cassiopeia", "UniversimCassiopeia",
									"com.melnerio.offcard.gp.card.components.UniversimCassiopeiaIssuerSecurityDomain",
									"com.melnerio.offcard.gp.card.components.Gp211SecurityDomain");
		Draco = new GpCardType("UniverSIM Draco", "UniversimDraco",
							   "com.melnerio.offcard.gp.card.components.UniversimDracoIssuerSecurityDomain",
							   "com.melnerio.offcard.gp.card.components.UniversimDracoSecurityDomain");
		Libra = new GpCardType("ProxSIM Libra", "ProxsimLibra",
							   "com.melnerio.offcard.gp.card.components.ProxsimLibraIssuerSecurityDomain",
							   "com.melnerio.offcard.gp.card.components.ProxsimLibraSecurityDomain");
		Taurus = new GpCardType("ProxSIM Taurus", "ProxsimTaurus",
								"com.melnerio.offcard.gp.card.components.ProxsimLibraIssuerSecurityDomain",
								"com.melnerio.offcard.gp.card.components.ProxsimLibraSecurityDomain");
		Avior = new GpCardType("Sm@rtSIM Avior", "SmartsimAvior",
							   "com.melnerio.offcard.gp.card.components.SmartsimAviorIssuerSecurityDomain",
							   "com.melnerio.offcard.gp.card.components.SmartsimAviorSecurityDomain");
		Argo = new GpCardType("Sm@rtSIM Argo", "SmartsimArgo",
							  "com.melnerio.offcard.gp.card.components.SmartsimAviorIssuerSecurityDomain",
							  "com.melnerio.offcard.gp.card.components.SmartsimAviorSecurityDomain");
		SmartSIMV30 = new GpCardType("Sm@rtSIM V3.0", "SmartsimV30",
									 "com.melnerio.offcard.gp.card.components.SmartsimV30IssuerSecurityDomain",
									 "com.melnerio.offcard.gp.card.components.SmartsimV30SecurityDomain");
		SmartsimV34 = new GpCardType("Sm@rtSIM 3.4", "SmartsimV34",
									 "com.melnerio.offcard.gp.card.components.SmartsimV34IssuerSecurityDomain",
									 "com.melnerio.offcard.gp.card.components.SmartsimV34SecurityDomain");
		SmartsimV35 = new GpCardType("Sm@rtSIM 3.5", "SmartsimV35",
									 "com.melnerio.offcard.gp.card.components.SmartsimV34IssuerSecurityDomain",
									 "com.melnerio.offcard.gp.card.components.SmartsimV34SecurityDomain");
		SmartSIMV3x = new GpCardType("Sm@rtSIM V3.x", "SmartsimV3x",
									 "com.melnerio.offcard.gp.card.components.SmartsimV30IssuerSecurityDomain",
									 "com.melnerio.offcard.gp.card.components.SmartsimV30SecurityDomain");
		DragonII = new GpCardType("Sm@rtSIM Dragon II", "SmartsimDragonII",
								  "com.melnerio.offcard.gp.card.components.SmartsimV30IssuerSecurityDomain",
								  "com.melnerio.offcard.gp.card.components.SmartsimV30SecurityDomain");
		Cx = new GpCardType("Sm@rtSIM CX", "SmartsimCx",
							"com.melnerio.offcard.gp.card.components.SmartsimCxIssuerSecurityDomain",
							"com.melnerio.offcard.gp.card.components.SmartsimCxSecurityDomain");
		Leo = new GpCardType("Sm@rtSIM CX Leo", "SmartsimCxLeo",
							 "com.melnerio.offcard.gp.card.components.SmartsimCxIssuerSecurityDomain",
							 "com.melnerio.offcard.gp.card.components.SmartsimCxSecurityDomain");
		ScorpiusStep1 = new GpCardType("Sm@rtSIM CX Scorpius (Step 1)", "SmartsimCxScorpiusStep1",
									   "com.melnerio.offcard.gp.card.components.SmartsimCxIssuerSecurityDomain",
									   "com.melnerio.offcard.gp.card.components.SmartsimCxSecurityDomain");
		ScorpiusStep2 = new GpCardType("Sm@rtSIM CX Scorpius (Step 2)", "SmartsimCxScorpiusStep2",
									   "com.melnerio.offcard.gp.card.components.SmartsimCxS2IssuerSecurityDomain",
									   "com.melnerio.offcard.gp.card.components.SmartsimCxS2SecurityDomain");
		ScorpiusStep3 = new GpCardType("Sm@rtSIM CX Scorpius (Step 3)", "SmartsimCxScorpiusStep3",
									   "com.melnerio.offcard.gp.card.components.SmartsimCxS2IssuerSecurityDomain",
									   "com.melnerio.offcard.gp.card.components.SmartsimCxS2SecurityDomain");
		ScorpiusStep4 = new GpCardType("Sm@rtSIM CX Scorpius (Step 4)", "SmartsimCxScorpiusStep4",
									   "com.melnerio.offcard.gp.card.components.SmartsimCxS4IssuerSecurityDomain",
									   "com.melnerio.offcard.gp.card.components.SmartsimCxS4SecurityDomain");
		Cygnus = new GpCardType("Sm@rtSIM CX Cygnus", "SmartsimCxCygnus",
								"com.melnerio.offcard.gp.card.components.SmartsimCxS2IssuerSecurityDomain",
								"com.melnerio.offcard.gp.card.components.SmartsimCxS2SecurityDomain");
		CygnusStep3 = new GpCardType("Sm@rtSIM CX Cygnus (Step 3)", "SmartsimCxCygnusStep3",
									 "com.melnerio.offcard.gp.card.components.SmartsimCxS2IssuerSecurityDomain",
									 "com.melnerio.offcard.gp.card.components.SmartsimCxS2SecurityDomain");
		CygnusStep4 = new GpCardType("Sm@rtSIM CX Cygnus (Step 4)", "SmartsimCxCygnusStep4",
									 "com.melnerio.offcard.gp.card.components.SmartsimCxS4IssuerSecurityDomain",
									 "com.melnerio.offcard.gp.card.components.SmartsimCxS4SecurityDomain");
		Hercules = new GpCardType("Sm@rtSIM CX Hercules", "SmartsimCxHercules",
								  "com.melnerio.offcard.gp.card.components.SmartsimCxS4IssuerSecurityDomain",
								  "com.melnerio.offcard.gp.card.components.SmartsimCxS4SecurityDomain");
		SLx97 = new GpCardType("Sm@rtSIM CX SLx97", "SmartsimCxSLx97",
							   "com.melnerio.offcard.gp.card.components.SmartsimCxS4IssuerSecurityDomain",
							   "com.melnerio.offcard.gp.card.components.SmartsimCxS4SecurityDomain");
		eSE = new GpCardType("Sm@rtSIM CX eSE", "SmartsimCxeSE",
							 "com.melnerio.offcard.gp.card.components.SmartsimCxS2IssuerSecurityDomain",
							 "com.melnerio.offcard.gp.card.components.SmartsimCxS2SecurityDomain");
		SmartCafe20 = new GpCardType("Sm@rtCafe 2.0", "SmartCafe20",
									 "com.melnerio.offcard.gp.card.components.SmartCafe20IssuerSecurityDomain",
									 "com.melnerio.offcard.gp.card.components.Gp201SecurityDomain");
		SmartCafeExpert64k = new GpCardType("Sm@rtCafe Expert 64k", "SmartCafeExpert64k",
											"com.melnerio.offcard.gp.card.components.SmartCafeExpert64kIssuerSecurityDomain",
											"com.melnerio.offcard.gp.card.components.SmartCafeExpert64kSecurityDomain");
		SmartCafeLite = new GpCardType("Sm@rtCafe Lite", "SmartCafeLite",
									   "com.melnerio.offcard.gp.card.components.SmartCafeLiteIssuerSecurityDomain",
									   "com.melnerio.offcard.gp.card.components.Gp201SecurityDomain");
		SmartCafeExpert20 = new GpCardType("Sm@rtCafe Expert 2.0", "SmartCafeExpert20",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert20IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert20SecurityDomain");
		SmartCafeExpert21 = new GpCardType("Sm@rtCafe Expert 2.1", "SmartCafeExpert21",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert21IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert21SecurityDomain");
		SmartCafeExpert22 = new GpCardType("Sm@rtCafe Expert 2.2", "SmartCafeExpert22",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert21IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert21SecurityDomain");
		SmartCafeExpert30 = new GpCardType("Sm@rtCafe Expert 3.0", "SmartCafeExpert30",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert30IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert30SecurityDomain");
		SmartCafeExpert31 = new GpCardType("Sm@rtCafe Expert 3.1", "SmartCafeExpert31",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		SmartCafeExpert32 = new GpCardType("Sm@rtCafe Expert 3.2", "SmartCafeExpert32",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		SmartCafeExpert40 = new GpCardType("Convego Join 4.0 / Sm@rtCafe Expert 4.0", "SmartCafeExpert40",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		SmartCafeExpert50 = new GpCardType("Sm@rtCafe Expert 5.0", "SmartCafeExpert50",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		SmartCafeExpert51 = new GpCardType("Sm@rtCafe Expert 5.1", "SmartCafeExpert51",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		SmartCafeExpert60 = new GpCardType("Sm@rtCafe Expert 6.0", "SmartCafeExpert60",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert60IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert60SecurityDomain");
		SmartCafeExpert70 = new GpCardType("Sm@rtCafe Expert 7.0", "SmartCafeExpert70",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert70IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert70SecurityDomain");
		ConvegoJoin21 = new GpCardType("Convego Join 2.1", "ConvegoJoin21",
									   "com.melnerio.offcard.gp.card.components.SmartCafeExpert21IssuerSecurityDomain",
									   "com.melnerio.offcard.gp.card.components.SmartCafeExpert21SecurityDomain");
		ConvegoJoin33 = new GpCardType("Convego Join 3.3", "ConvegoJoin33",
									   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
									   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin332 = new GpCardType("Convego Join 3.32", "ConvegoJoin332",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin341 = new GpCardType("Convego Join 3.41", "ConvegoJoin341",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin342 = new GpCardType("Convego Join 3.42", "ConvegoJoin342",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin351_451 = new GpCardType("Convego Join 3.51/4.51", "ConvegoJoin351_451",
											"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
											"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin360 = new GpCardType("Convego Join 3.60", "ConvegoJoin360",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin364 = new GpCardType("Convego Join 3.64", "ConvegoJoin364",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin367 = new GpCardType("Convego Join 3.67", "ConvegoJoin367",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin38_48X = new GpCardType("Convego Join 3.8/4.8X", "ConvegoJoin38_48X",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin401 = new GpCardType("Convego Join 4.01", "ConvegoJoin401",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin41Se = new GpCardType("Convego Join 4.1 SE", "ConvegoJoin41Se",
										 "com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										 "com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin442 = new GpCardType("Convego Join 4.42", "ConvegoJoin442",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin465 = new GpCardType("Convego Join 4.65", "ConvegoJoin465",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain");
		ConvegoJoin540 = new GpCardType("Convego Join 5.40", "ConvegoJoin540",
										"com.melnerio.offcard.gp.card.components.MapleGp211IssuerSecurityDomain",
										"com.melnerio.offcard.gp.card.components.MapleGp211SecurityDomain");
		GlobalPlatform201 = new GpCardType("GlobalPlatform 2.0.1'", "GlobalPlatform201",
										   "com.melnerio.offcard.gp.card.components.Gp201IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.Gp201SecurityDomain");
		GlobalPlatform211 = new GpCardType("GlobalPlatform 2.1.1", "GlobalPlatform211",
										   "com.melnerio.offcard.gp.card.components.Gp211IssuerSecurityDomain",
										   "com.melnerio.offcard.gp.card.components.Gp211SecurityDomain");
		GlobalPlatform22 = new GpCardType("GlobalPlatform 2.2", "GlobalPlatform22",
										  "com.melnerio.offcard.gp.card.components.Gp22IssuerSecurityDomain",
										  "com.melnerio.offcard.gp.card.components.Gp22SecurityDomain");
	}

	/**
	 * Mask and pattern are both brought to this byte length through setLength before being
	 * combined, so patterns of different text lengths can be compared position by position.
	 */
	private static final int CPLC_PATTERN_LENGTH = 42;

	/**
	 * Display name, returned by toString and compared in equals and hashCode.
	 */
	private String _name;
	/**
	 * Written to and read from the Id attribute, and part of equality.
	 */
	private String _id;
	/**
	 * Always set by each constructor, deep-cloned by clone and reloaded in place by loadXml.
	 */
	private GpCardComponentFactory _cardComponentFactory;
	/**
	 * Raw pattern strings kept in insertion order, with duplicates allowed. Each is a run of hex
	 * digits in which X or x marks a wildcard digit, as getByteMask and getBytePattern interpret
	 * it.
	 */
	private Collection _cplcPatterns;

	/**
	 * Free text for the Info element. It is empty when that element is missing on load.
	 */
	private String _info;

	/**
	 * Reads the Name and Id attributes, the optional Info text, and each Pattern child of the
	 * required CplcData element. The Implementation element is handed to a new factory.
	 */
	public GpCardType(Element element) throws XmlLoadException {
		try {
			_name = element.getAttribute("Name");
			_id = element.getAttribute("Id");

			Element child = Util.Dom.getElementByTagNameNs(element, Xml.InfoElementName);
			if (child != null) {
				_info = child.getTextContent();
			} else {
				_info = "";
			}

			_cplcPatterns = new ArrayList();
			child = Util.Dom.getElementByTagNameNsAsserted(element, Xml.CplcDataElementName);
			Element[] children = Util.Dom.getElementsByTagNameNs(child, Xml.CplcPatternElementName);
			for (int i = 0; i < children.length; i++) {
				_cplcPatterns.add(children[i].getTextContent());
			}
			_cardComponentFactory = new GpCardComponentFactory(Util.Dom.getElementByTagNameNs(element, Xml.ImplementationElementName));
		} catch (Exception e) {
			// Every failure is wrapped again with this card type as context, including an
			// XmlLoadException coming from the nested factory.
			throw new XmlLoadException(this, e);
		}
	}

	/**
	 * Shorthand with no default AID, so the factory's fallback AID applies.
	 */
	public GpCardType(String name, String id, String issuerSecurityDomainImpl, String securityDomainImpl) {
		this(name, id, issuerSecurityDomainImpl, securityDomainImpl, null);
	}

	/**
	 * Shorthand without info text.
	 */
	public GpCardType(String name, String id, String issuerSecurityDomainImpl, String securityDomainImpl, String defaultAid) {
		this(name, id, issuerSecurityDomainImpl, securityDomainImpl, defaultAid, null);
	}

	/**
	 * The CPLC list starts empty. Patterns are added afterwards through addCplcPattern and
	 * addCplcPatterns.
	 */
	public GpCardType(String name, String id, String issuerSecurityDomainImpl, String securityDomainImpl, String defaultAid, String info) {
		_name = Util.assign(name);
		_id = Util.assign(id);
		_cplcPatterns = new ArrayList();
		_info = Util.assign(info);
		_cardComponentFactory = new GpCardComponentFactory(issuerSecurityDomainImpl, securityDomainImpl, defaultAid);
	}

	/**
	 * There is no duplicate check, so adding the same pattern twice keeps both copies, and
	 * removeCplcPattern then removes only one of them.
	 */
	public void addCplcPattern(String pattern) {
		_cplcPatterns.add(pattern);
	}

	public void addCplcPatterns(Collection patterns) {
		_cplcPatterns.addAll(patterns);
	}

	public void addCplcPatterns(String[] patterns) {
		Util.append(_cplcPatterns, patterns);
	}

	public void clearCplcPatterns() {
		_cplcPatterns.clear();
	}

	/**
	 * The pattern list is copied into a new ArrayList, so adding or removing patterns on the clone
	 * leaves this instance untouched. The pattern strings, name, id and info are shared, which is
	 * harmless for immutable strings.
	 */
	public Object clone() {
		GpCardType cardType = null;
		try {
			cardType = (GpCardType) super.clone();
			cardType._cardComponentFactory = (GpCardComponentFactory) _cardComponentFactory.clone();
			cardType._cplcPatterns = new ArrayList();
			cardType._cplcPatterns.addAll(_cplcPatterns);
		} catch (CloneNotSupportedException e) {
			// The checked exception from super.clone becomes an unchecked one, so clone needs no
			// throws clause.
			throw new RuntimeException("internal error while cloning a " + GpCardType.class.getSimpleName());
		}
		return cardType;
	}

	/**
	 * Equality rests on name, id and factory only. CPLC patterns and info are ignored.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GpCardType)) {
			return false;
		}
		GpCardType cardType = (GpCardType) obj;
		if (!_name.equals(cardType._name)) {
			return false;
		} else if (!_id.equals(cardType._id)) {
			return false;
		} else if (!_cardComponentFactory.equals(cardType._cardComponentFactory)) {
			return false;
		}
		return true;
	}

	/**
	 * Turns a pattern into a mask: every hex digit becomes F and every X becomes 0, so "4790XX"
	 * gives "FFFF00". Characters that are neither stay as they are.
	 */
	private Bytes getByteMask(String pattern) {
		char[] maskChars = pattern.toCharArray();
		for (int i = 0; i < maskChars.length; i++) {
			// The hex test runs first. X is not a hex digit, so it is never turned into F, and the
			// second test then sets it to 0.
			if (Character.digit(maskChars[i], 16) >= 0) {
				maskChars[i] = 'F';
			}
			if (Character.toUpperCase(maskChars[i]) == 'X') {
				maskChars[i] = '0';
			}
		}
		return new Bytes(new String(maskChars)).setLength(CPLC_PATTERN_LENGTH);
	}

	/**
	 * Returns the pattern with its wildcards set to 0, so "4790XX" gives "479000". Wildcard
	 * positions then hold a known value before masking clears them anyway.
	 */
	private Bytes getBytePattern(String pattern) {
		char[] patternChars = pattern.toCharArray();
		for (int i = 0; i < patternChars.length; i++) {
			if (Character.toUpperCase(patternChars[i]) == 'X') {
				patternChars[i] = '0';
			}
		}
		return new Bytes(new String(patternChars)).setLength(CPLC_PATTERN_LENGTH);
	}

	/**
	 * Exposes the concrete factory through its interface. Callers that cast it back can reach the
	 * property getters and setters directly.
	 */
	public ICardComponentFactory getCardComponentFactory() {
		return _cardComponentFactory;
	}

	public IProperties getCardProperties() {
		return _cardComponentFactory.getCardProperties();
	}

	/**
	 * Returns a new array, so changing it does not touch the stored list.
	 */
	public String[] getCplcPatterns() {
		return (String[]) _cplcPatterns.toArray(new String[_cplcPatterns.size()]);
	}

	public Aid getDefaultAid() {
		return _cardComponentFactory.getDefaultAid();
	}

	public String getId() {
		return _id;
	}

	public String getInfo() {
		return _info;
	}

	public IProperties getIsdProperties() {
		return _cardComponentFactory.getIsdProperties();
	}

	public String getIssuerSecurityDomainImpl() {
		return _cardComponentFactory.getIssuerSecurityDomainImpl();
	}

	public String getName() {
		return _name;
	}

	public String getSecurityDomainImpl() {
		return _cardComponentFactory.getSecurityDomainImpl();
	}

	public IProperties getSsdProperties() {
		return _cardComponentFactory.getSsdProperties();
	}

	public int hashCode() {
		int hash = 17;
		hash = 37 * hash + _name.hashCode();
		hash = 37 * hash + _id.hashCode();
		hash = 37 * hash + _cardComponentFactory.hashCode();
		return hash;
	}

	/**
	 * Refills this object in place. The pattern list is cleared before the new patterns are added,
	 * and the existing factory is reloaded rather than replaced, so a reference from
	 * getCardComponentFactory keeps working.
	 */
	public void loadXml(Element element) throws XmlLoadException {
		try {
			_name = element.getAttribute("Name");
			_id = element.getAttribute("Id");

			Element child = Util.Dom.getElementByTagNameNs(element, Xml.InfoElementName);
			if (child != null) {
				_info = child.getTextContent();
			} else {
				_info = "";
			}

			_cplcPatterns.clear();
			child = Util.Dom.getElementByTagNameNsAsserted(element, Xml.CplcDataElementName);
			Element[] children = Util.Dom.getElementsByTagNameNs(child, Xml.CplcPatternElementName);
			for (int i = 0; i < children.length; i++) {
				_cplcPatterns.add(children[i].getTextContent());
			}
			_cardComponentFactory.loadXml(Util.Dom.getElementByTagNameNs(element, Xml.ImplementationElementName));
		} catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	/**
	 * Passes every stored pattern to the CPLC data's match as an array. How a pattern is compared
	 * there, and what the false flag controls, is decided by that method.
	 */
	public boolean match(GpCardProductionLifeCycleData cplc) {
		return cplc.match((String[]) _cplcPatterns.toArray(new String[_cplcPatterns.size()]), false);
	}

	/**
	 * Reports whether pattern overlaps any stored pattern under the wildcard rules of
	 * matchPatterns. It returns on the first hit and returns false when no patterns are stored.
	 */
	boolean matchPattern(String pattern) {
		for (Iterator iter = _cplcPatterns.iterator(); iter.hasNext();) {
			if (this.matchPatterns(pattern, (String) iter.next())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Two patterns match when they agree on every position that is fixed in both. For example,
	 * "4790XX" and "47XX51" have masks FFFF00 and FF00FF, which combine to FF0000. The patterns
	 * 479000 and 470051 both reduce to 470000, so compareTo returns 0 and the result is true.
	 */
	private boolean matchPatterns(String pattern1, String pattern2) {
		// Combining the masks with and means a wildcard in either pattern removes that position
		// from the comparison.
		Bytes mask = getByteMask(pattern1).and(getByteMask(pattern2));

		Bytes pat1 = getBytePattern(pattern1).and(mask);
		Bytes pat2 = getBytePattern(pattern2).and(mask);

		if (pat1.compareTo(pat2) == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Removes one occurrence by string equality and reports whether one was found.
	 */
	public boolean removeCplcPattern(String pattern) {
		return _cplcPatterns.remove(pattern);
	}

	public Element saveXml(Element parent) throws XmlSaveException {
		return saveXml(parent, null, null, null);
	}

	public Element saveXml(Element parent, String elementName) throws XmlSaveException {
		return saveXml(parent, null, null, elementName);
	}

	/**
	 * Writes the Name and Id attributes, an Info element even when info is empty, and a CplcData
	 * element with one Pattern child per stored string. CplcData is always written because loading
	 * requires it. The factory is then saved under the Implementation name.
	 */
	public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
			element.setAttribute("Name", _name);
			element.setAttribute("Id", _id);
			Element info = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.InfoElementName);
			info.setTextContent(_info);
			element.appendChild(info);

			Element cplcData = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.CplcDataElementName);
			for (Iterator iter = _cplcPatterns.iterator(); iter.hasNext();) {
				Element pattern = Util.Dom.createElementNs(cplcData, namespaceUri, prefix, Xml.CplcPatternElementName);
				pattern.setTextContent((String) iter.next());
				cplcData.appendChild(pattern);
			}
			element.appendChild(cplcData);
			// Passing ImplementationElementName as the local name is what lets the XML constructor
			// and loadXml find the factory again under that name.
			_cardComponentFactory.saveXml(element, namespaceUri, prefix, Xml.ImplementationElementName);
			parent.appendChild(element);
			return element;
		} catch (Exception e) {
			// Every failure, including an XmlSaveException from the factory, is wrapped with this
			// card type as context.
			throw new XmlSaveException(this, e);
		}
	}

	/**
	 * Delegates to the factory, which copies the values into its existing card property object.
	 */
	public void setCardProperties(IProperties cardProperties) {
		_cardComponentFactory.setCardProperties(cardProperties);
	}

	public void setIsdProperties(IProperties isdProperties) {
		_cardComponentFactory.setIsdProperties(isdProperties);
	}

	/**
	 * The name is the only field with a direct setter. The id changes only through loadXml.
	 */
	public void setName(String name) {
		_name = Util.assign(name);
	}

	public void setSsdProperties(IProperties ssdProperties) {
		_cardComponentFactory.setSsdProperties(ssdProperties);
	}

	/**
	 * Returns only the display name, so two different types with the same name print alike.
	 */
	public String toString() {
		return this._name;
	}

}
