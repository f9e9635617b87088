/*
 * Installs an applet instance, or an alias AID, through the security domain that the task engine
 * has selected, and keeps the install options in one Map whose keys are descriptive strings. The
 * map is filled either by the constructor that takes a map, which checks each value's type, or by
 * loadXml from a DOM element. saveXml writes it back to XML, toSourceCode emits Java that rebuilds
 * it, and internalExecute sends it to the card. After a normal install, the engine's card model is
 * updated with a life cycle state derived from the card's GP version and the applet's privileges.
 * The key strings are the contract between all these methods, so a key renamed in one place must
 * be renamed everywhere it is read or written.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.CardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.AdditionalContactlessParameters;
import com.melnerio.offcard.gp.util.ContactlessProtocolParameters;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.gp.util.GsmSpecificInstallParameters;
import com.melnerio.offcard.gp.util.IAppletInstallParameters;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.gp.util.NfcSpecificInstallParameters;
import com.melnerio.offcard.gp.util.UiccSystemSpecificInstallParameters;
import com.melnerio.offcard.gp.util.UserInteractionParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.AidNameRegistry;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A task whose whole state is the parameter map and the selectable flag. Both constructors set
 * them, and every other method only reads them.
 */
public class InstallForInstallTask extends Task
{
	/**
	 * Names of the XML element and the attributes and children that loadXml reads and saveXml
	 * writes. Each child name is paired with one parameter key.
	 */
	public interface Xml
	{
		/**
		 * Qualified name (namespace, prefix, local name) of the element that saveXml creates for
		 * this task.
		 */
		public static final XmlElementName ElementName = new XmlElementName(
			"http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "InstallForInstallTask");

		public static final String NameAttributeName = "Name";
		public static final String SelectableAttributeName = "Selectable";
		public static final String BerLengthCodecAttributeName = "BerLengthCodec";

		public static final String AppletClassAidElementName = "AppletClassAid";
		public static final String AppletInstanceAidElementName = "AppletInstanceAid";
		public static final String PackageAidElementName = "PackageAid";
		public static final String InstallParameterElementName = "InstallParameter";
		public static final String TransientSpaceElementName = "TransientSpace";
		public static final String NonVolatileSpaceElementName = "NonVolatileSpace";

		public static final String GsmSpecificParametersElementName = "GsmSpecificParameters";
		public static final String ContactlessProtocolParametersElementName = "ContactlessProtocolParameters";
		public static final String UserInteractionParametersElementName = "UserInteractionParameters";
		public static final String AdditionalContactlessParametersElementName = "AdditionalContactlessParameters";
		public static final String CumulativeGrantedVolatileMemoryElementName = "CumulativeGrantedVolatileMemory";
		public static final String CumulativeGrantedNonVolatileMemoryElementName = "CumulativeGrantedNonVolatileMemory";

		public static final String UiccSystemSpecificParametersElementName = "UiccSystemSpecificParameters";
		public static final String ProprietaryInformationElementName = "ProprietaryInformation";
		public static final String OtaSecurityContextElementName = "OtaSecurityContext";
		public static final String RegisterWithBipControllerElementName = "RegisterWithBipController";
		// Unknown applet types
		public static final String InstallParametersFieldElementName = "InstallParametersField";
	}

	/**
	 * Starts as true. loadXml overwrites it from the Selectable attribute, and the map constructor
	 * overwrites it from its argument.
	 */
	private boolean _makeSelectable = true;
	/**
	 * Untyped map from key strings to values. Some keys accept more than one value type: CA, EA
	 * and FE take raw Bytes or a structured object, and B0 takes raw Bytes or
	 * AdditionalContactlessParameters. Callers must test the type before casting.
	 */
	private Map _parameters;

	/**
	 * Builds the task from XML. Any failure while reading reaches the caller as XmlLoadException.
	 */
	public InstallForInstallTask(Element element) throws XmlLoadException
	{
		loadXml(element);
	}

	/**
	 * Validates a caller-built map. Each cast throws ClassCastException on a wrong type, which the
	 * generic catch turns into IllegalArgumentException("illegal parameter"). Class AID, instance
	 * AID and privileges are mandatory; the other keys are optional. A null map fails at the first
	 * get with NullPointerException, which is wrapped the same way.
	 */
	public InstallForInstallTask(Map parameters, boolean makeSelectable)
	{
		// The assigned values are thrown away; only the casts and the null checks matter here.
		try
		{
			// the casts check the parameter types
			Object value;
			// Casting null succeeds, so an absent optional key passes without error.
			value = (Aid) parameters.get("Package AID");
			value = (Aid) parameters.get("Applet Class AID");
			if (value == null)
			{
				throw new IllegalArgumentException("Applet class AID not specified");
			}
			value = (Aid) parameters.get("Applet Instance AID");
			if (value == null)
			{
				throw new IllegalArgumentException("Applet instance AID not specified");
			}
			value = (GpPrivileges) parameters.get("Application Privileges");
			if (value == null)
			{
				throw new IllegalArgumentException("privileges not specified");
			}
			value = (Bytes) parameters.get("Volatile data space limit (C7)");
			value = (Bytes) parameters.get("Non volatile data space limit (C8)");
			value = (Bytes) parameters.get("Application specific install parameter (C9)");
			// CA may be raw Bytes or a GsmSpecificInstallParameters object. Any other type, for
			// example a String, is rejected with a specific message.
			value = parameters.get("GSM specific install parameters (CA)");
			if (value != null && !(value instanceof Bytes) && !(value instanceof GsmSpecificInstallParameters))
			{
				throw new IllegalArgumentException("Illegal GSM specific install parameter type");
			}
			value = parameters.get("UICC system specific install parameters (EA)");
			if (value != null && !(value instanceof Bytes) && !(value instanceof UiccSystemSpecificInstallParameters))
			{
				throw new IllegalArgumentException("Illegal UICC system specific install parameter type");
			}
			value = parameters.get("NFC specific install parameters (FE)");
			if (value != null && !(value instanceof Bytes) && !(value instanceof NfcSpecificInstallParameters))
			{
				throw new IllegalArgumentException("Illegal NFC specific install parameter type");
			}
			// contactless protocol parameters
			value = (ContactlessProtocolParameters) parameters.get("Contactless Protocol Parameters (A0)");
			// user interaction parameters
			value = (UserInteractionParameters) parameters.get("User Interface Parameters (A1)");
			// additional contactless parameters
			value = parameters.get("OTA security context (B0)");
			// The B0 key carries two meanings. Raw Bytes is an OTA security context, and an
			// AdditionalContactlessParameters object is the structured contactless form. Both pass
			// this check.
			if (value != null && !(value instanceof Bytes) && !(value instanceof AdditionalContactlessParameters))
			{
				throw new IllegalArgumentException("Illegal B0 parameter");
			}
			value = (Bytes) parameters.get("Install parameters field");
			value = (IGpTokenParameter) parameters.get("Install token");
		}
		catch (IllegalArgumentException e)
		{
			// Rethrown unchanged so that the specific messages above reach the caller instead of
			// the generic one.
			throw e;
		}
		catch (Exception e)
		{
			// Anything else, mostly a ClassCastException from the casts above, becomes a generic
			// IllegalArgumentException with the cause attached.
			throw new IllegalArgumentException("illegal parameter", e);
		}

		// Stores the caller's map itself, not a copy, so later changes made by the caller are
		// visible to the task.
		_parameters = parameters;
		_makeSelectable = makeSelectable;
	}

	/**
	 * Chooses the state recorded in the card model after install. The integer property
	 * "Lcs.Version" of gpVersion is compared with GP_V21; a missing property defaults to GP_V211,
	 * and a null gpVersion is treated as 2.1.1. For example, a null gpVersion with a
	 * non-security-domain privilege set and makeSelectable true gives AppletGp211.Selectable.
	 */
	private IGpLifeCycleState getLifeCycleState(boolean makeSelectable,GpPrivileges privileges,GpVersion gpVersion)
	{
		// check if we have a GP version 2.0 card
		boolean isGp201 = false;
		if (gpVersion!=null) {
			int versionEncoding = gpVersion.getProperties().getIntProperty("Lcs.Version", GpVersionProperty.GP_V211);
			isGp201 = versionEncoding<GpVersionProperty.GP_V21;
		}

		// The 2.0.1 branch ignores privileges. Only the 2.1.1 branch reads them, and there they
		// must be non-null.
		if (isGp201) {
			// GP 2.0.1
			if (makeSelectable) {
				return GpLifeCycleState.AppletGp201.Selectable;
			} else {
				return GpLifeCycleState.AppletGp201.Installed;
			}
		} else {
			// GP 2.1.1
			if (makeSelectable) {
				if (privileges.isSecurityDomain()) {
					return GpLifeCycleState.SecurityDomainGp211.Selectable;
				} else {
					return GpLifeCycleState.AppletGp211.Selectable;
				}
			} else {
				if (privileges.isSecurityDomain()) {
					return GpLifeCycleState.SecurityDomainGp211.Installed;
				} else {
					return GpLifeCycleState.AppletGp211.Installed;
				}
			}
		}
	}
	
	/**
	 * Security domains and applets are kept in separate subsets of the engine's card model, chosen
	 * by the security-domain privilege.
	 */
	private ICardComponent.IStatusSubset getSubset(GpPrivileges privileges) {
		if (privileges.isSecurityDomain()) {
			return ICardComponent.Subset.SecurityDomains;
		} else {
			return ICardComponent.Subset.Applets;
		}
	}

	public boolean getMakeSelectable()
	{

		return _makeSelectable;
	}

	public Map getParameters()
	{

		return _parameters;
	}

	/**
	 * Works against the security domain currently selected in the engine. The "Alias AIDs" key
	 * selects the alias branch. loadXml never puts that key, so only a map given to the
	 * constructor can reach that branch.
	 */
	protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
	{

		IGpSecurityDomain sd = engine.getSelectedSecurityDomain();
		if (!_parameters.containsKey("Alias AIDs")) {
			// normal install
			sd.install(_parameters, _makeSelectable);
	
			// These reads come after sd.install. If the install throws TerminalException, the name
			// registry and the card model are left unchanged.
			Aid packageAid = (Aid) _parameters.get("Package AID");
			Aid appletClassAid = (Aid) _parameters.get("Applet Class AID");
			Aid appletInstanceAid = (Aid) _parameters.get("Applet Instance AID");
	
			// extension for the data model of the engine: map the applet instance AID to the
			// class name if a name has been registered for the applet class AID
			registerAidName(appletClassAid, appletInstanceAid);
	
			GpPrivileges privileges = (GpPrivileges) _parameters.get(
				"Application Privileges");
	
			// getGpVersion is asked twice: once to derive the life cycle state and once to store
			// it in the properties. The package AID may be null when it was not given.
			ICardComponentProperties prop = new CardComponentProperties(appletInstanceAid,
				getLifeCycleState(_makeSelectable, privileges,sd.getGpVersion()), privileges,
				null,sd.getGpVersion());
			prop.setPackageAid(packageAid);
	
			engine.updateCardApplet(prop, getSubset(privileges));
		} else {
			Aid appletClassAid = (Aid) _parameters.get("Applet Class AID");
			// The "Alias AIDs" value is cast to a single Aid despite the plural key. A missing key
			// cannot occur here, because this branch runs only when the key exists.
			Aid appletAliasAid = (Aid) _parameters.get("Alias AIDs");
			// The alias name is the class AID's string with its first "Applet" replaced by
			// "Alias".
			String aliasAIDString = replaceString(appletClassAid.toString(), "Applet", "Alias");

			GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");
	
			// The name is registered before installAliasAID runs, so it stays registered even when
			// that call throws.
			AidNameRegistry.getInstance().registerAliasAid(appletAliasAid.toBytes(), aliasAIDString);
			
			sd.installAliasAID(_parameters,_makeSelectable);
	
			// Unlike the normal branch, only the alias AID goes into the card model, with no life
			// cycle state, privileges or package AID.
			ICardComponentProperties prop = new CardComponentProperties(appletAliasAid);
	
			engine.updateCardApplet(prop, getSubset(privileges));
		}
	}

	/**
	 * Replaces only the first occurrence of find and returns the phrase unchanged when find is
	 * absent. Example: phrase "AppletApplet", find "Applet", replace "Alias" gives index 0, then
	 * "" + "Alias" + "Applet" = "AliasApplet".
	 */
	private String replaceString(String phrase,String find,String replace) {
		int index = phrase.indexOf(find);
		if (index<0) {
			return phrase;
		}
		StringBuffer str = new StringBuffer();
		str.append(phrase.substring(0,index));
		str.append(replace);
		str.append(phrase.substring(index+find.length()));
		return str.toString();
	}

	/**
	 * Reads the parameters into a fresh map and assigns it to _parameters only at the end, so a
	 * failure keeps the old map. _name and _makeSelectable, however, may already have changed when
	 * an exception is thrown.
	 */
	public void loadXml(Element element) throws XmlLoadException
	{

		try
		{
			_name = element.getAttribute(Xml.NameAttributeName);

			// Each value is created with the type that saveXml and toSourceCode expect for its
			// key.
			Map parameters = new HashMap();

			// AIDs

			Element packageAid = Util.Dom.getElementByTagNameNs(element, Xml.PackageAidElementName);
			if (packageAid != null)
			{
				parameters.put("Package AID", new Aid(packageAid));
			}

			// Class AID, instance AID and privileges use the asserted lookup because the
			// constructor's rules make them mandatory. The other elements are optional.
			parameters.put("Applet Class AID", new Aid(Util.Dom.getElementByTagNameNsAsserted(
				element, Xml.AppletClassAidElementName)));

			parameters.put("Applet Instance AID", new Aid(
				Util.Dom.getElementByTagNameNsAsserted(element, Xml.AppletInstanceAidElementName)));

			// GP privileges

			parameters.put("Application Privileges", new GpPrivileges(
				Util.Dom.getElementByTagNameNsAsserted(element, GpPrivileges.Xml.ElementName.getLocalName())));

			// C7Space

			Element c7 = Util.Dom.getElementByTagNameNs(element, Xml.TransientSpaceElementName);
			if (c7 != null)
			{
				parameters.put("Volatile data space limit (C7)", new Bytes(c7));
			}

			// C8Space

			Element c8 = Util.Dom.getElementByTagNameNs(element, Xml.NonVolatileSpaceElementName);
			if (c8 != null)
			{
				parameters.put("Non volatile data space limit (C8)", new Bytes(c8));
			}

			// install parameter

			Element c9 = Util.Dom.getElementByTagNameNs(element, Xml.InstallParameterElementName);
			if (c9 != null)
			{
				parameters.put("Application specific install parameter (C9)", new Bytes(c9));
			}

			// GSM specific parameters

			Element ca = Util.Dom.getElementByTagNameNs(element,
				GsmSpecificInstallParameters.Xml.ElementName.getLocalName());
			// The structured GSM element wins. The raw GsmSpecificParameters element is read only
			// when the structured one is absent, which matters because saveXml writes both forms
			// for a structured value.
			if (ca != null)
			{
				parameters.put("GSM specific install parameters (CA)", new GsmSpecificInstallParameters(ca));
			}
			else
			{
				ca = Util.Dom.getElementByTagNameNs(element, Xml.GsmSpecificParametersElementName);
				if (ca != null)
				{
					parameters.put("GSM specific install parameters (CA)", new Bytes(ca));
				}
			}

			// contactless protocol parameters
			Element a0 = Util.Dom.getElementByTagNameNs(element,Xml.ContactlessProtocolParametersElementName);
			if (a0!=null) {
				parameters.put("Contactless Protocol Parameters (A0)", new ContactlessProtocolParameters(new Bytes(a0)));
			}
			
			// user interaction parameters
			Element a1 = Util.Dom.getElementByTagNameNs(element,Xml.UserInteractionParametersElementName);
			if (a1!=null) {
				parameters.put("User Interface Parameters (A1)", new UserInteractionParameters(new Bytes(a1)));
			}
			
			// additional contactless parameters
			Element b0 = Util.Dom.getElementByTagNameNs(element,Xml.AdditionalContactlessParametersElementName);
			// Puts the structured form under the B0 key. An OtaSecurityContext element read
			// further down overwrites the same key with raw Bytes, so when both elements exist the
			// raw one wins.
			if (b0!=null) {
				parameters.put("OTA security context (B0)", new AdditionalContactlessParameters(new Bytes(b0)));
			}
			
			// UICC system specific parameters

			Element ea = Util.Dom.getElementByTagNameNs(element,
				UiccSystemSpecificInstallParameters.Xml.ElementName.getLocalName());
			// As with CA, the structured EA element wins over the raw UiccSystemSpecificParameters
			// copy that saveXml also writes.
			if (ea != null)
			{
				UiccSystemSpecificInstallParameters par = new UiccSystemSpecificInstallParameters (ea); 
				parameters.put("UICC system specific install parameters (EA)", par);
				
				// The DAP key set gets its own key. saveXml copies it back into the EA object
				// before writing, so a key set stored under this key is what gets saved with EA.
				parameters.put("ETSI DES DAP Key", par.getToolkitParametersDapKeySet());
			}
			else
			{
				ea = Util.Dom.getElementByTagNameNs(element, Xml.UiccSystemSpecificParametersElementName);
				if (ea != null)
				{
					parameters.put("UICC system specific install parameters (EA)", new Bytes(ea));
				}
			}

			// nfc specific parameters

			Element fe = Util.Dom.getElementByTagNameNs(element, Xml.ProprietaryInformationElementName);
			if (fe != null)
			{
				// stored as raw Bytes
				parameters.put("NFC specific install parameters (FE)", new Bytes(fe));
			}

			// OTA security context

			b0 = Util.Dom.getElementByTagNameNs(element, Xml.OtaSecurityContextElementName);
			if (b0!=null) {
				parameters.put("OTA security context (B0)",new Bytes(b0));
			}
			
			// Register With BIP Controller

			Element b1 = Util.Dom.getElementByTagNameNs(element, Xml.RegisterWithBipControllerElementName);
			// Only the presence of the element is recorded and its content is ignored. saveXml and
			// toSourceCode test this key with containsKey, not by its value.
			if (b1!=null) {
				parameters.put("Register with BIP controller (B1)",new Bytes(0));
			}

			// Cumulative Granted Memory 82

			Element tag82 = Util.Dom.getElementByTagNameNs(element, Xml.CumulativeGrantedVolatileMemoryElementName);
			if (tag82!=null) {
				parameters.put("Cumulative Granted Volatile Memory (82)",new Bytes(tag82));
			}

			// Cumulative Granted Memory 83

			Element tag83 = Util.Dom.getElementByTagNameNs(element, Xml.CumulativeGrantedNonVolatileMemoryElementName);
			if (tag83!=null) {
				parameters.put("Cumulative Granted Non Volatile Memory (83)",new Bytes(tag83));
			}

			// install parameter fields

			Element parametersField = Util.Dom.getElementByTagNameNs(element,
				Xml.InstallParametersFieldElementName);
			if (parametersField != null)
			{
				parameters.put("Install parameters field", new Bytes(parametersField));
			}
			
			// install token

			Element tokenParameter = Util.Dom.getElementByTagNameNs(element,GpToken.Xml.ElementName.getLocalName());
			// Only one install token is kept. The element kinds are tried in this order and the
			// first match wins: GpToken, then the delegated management key set, then its DES
			// variant.
			if (tokenParameter != null) {
				parameters.put("Install token", new GpToken(tokenParameter));
			} else {
				tokenParameter = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
				if (tokenParameter != null) {
					parameters.put("Install token", new GpDelegatedManagementKeySet(tokenParameter));
				} else {
					tokenParameter = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
					if (tokenParameter!=null) {
						parameters.put("Install token", new GpDelegatedManagementDesKeySet(tokenParameter));
					}
				}
			}

			// options
			
			_makeSelectable = Util.Dom.getAttributeValue(element,Xml.SelectableAttributeName, "true").equalsIgnoreCase("true");

			// property set attribute
			String AMENDMENT_C = "Gp22AmendmentCProperties";
			// Three attributes can turn the BER length codec on: PropertySet equal to the
			// amendment string, GpVersion equal to GpVersion.V22's string, or
			// BerLengthCodec="true". None of them ever stores false, and saveXml writes only the
			// BerLengthCodec form, so a reload of a saved task goes through the third path.
			String propertySet = Util.Dom.getAttributeValue(element,"PropertySet", null);
			if (propertySet!=null && propertySet.equals(AMENDMENT_C))
			{
				parameters.put("BER Length Codec",new Boolean(true));
			}

			// commodity: GpVersion
			String gpv = Util.Dom.getAttributeValue(element,"GpVersion", null);
			if (gpv!=null) {
				if (gpv.equals(GpVersion.V22.toString())) {
					parameters.put("BER Length Codec",new Boolean(true));
				}
			}
			
			if (Util.Dom.getAttributeValue(element,Xml.BerLengthCodecAttributeName,"false").equalsIgnoreCase("true"))
			{
				parameters.put("BER Length Codec",new Boolean(true));
			}
			
			_parameters = parameters;
		}
		catch (XmlLoadException e)
		{
			// XmlLoadException passes through unchanged; any other exception, such as a missing
			// mandatory element, is wrapped with this task attached.
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlLoadException(this, e);
		}
	}

	/**
	 * Copies a registered display name from the class AID to the instance AID, but only when the
	 * two AIDs differ and the name is non-empty. Any exception is swallowed, so naming can never
	 * make a successful install fail.
	 */
	protected void registerAidName(Aid appletClassAid, Aid appletInstanceAid)
	{

		try
		{

			if (!appletClassAid.equals(appletInstanceAid))
			{

				String appletName = AidNameRegistry.getInstance().getName(appletClassAid);
				if (appletName.length() > 0)
				{
					AidNameRegistry.getInstance().register(appletInstanceAid, appletName);
				}
			}
		}
		catch (Exception e)
		{
			// nothing to do here
		}
	}

	/**
	 * Writes attributes and then children in a fixed order. The element is appended to parent only
	 * after all of them are written, and any non-XmlSaveException failure is wrapped in
	 * XmlSaveException.
	 */
	public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
		throws XmlSaveException
	{

		try
		{
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);

			if (_name.length() > 0)
			{
				element.setAttribute(Xml.NameAttributeName, _name);
			}
			
			// Written on every save, even when it is true, so a reload never depends on the
			// default.
			element.setAttribute(Xml.SelectableAttributeName, _makeSelectable ? "true" : "false");

			// Only presence is tested: any Boolean stored here, even false, is saved as "true".
			Boolean berLengthCodec = (Boolean) _parameters.get("BER Length Codec");
			if (berLengthCodec!=null)
			{
				element.setAttribute(Xml.BerLengthCodecAttributeName, "true");
			}
			
			Aid packageAid = (Aid) _parameters.get("Package AID");
			if (packageAid != null)
			{
				new Bytes(packageAid).saveXml(element, namespaceUri, prefix, Xml.PackageAidElementName);
			}

			Bytes appletClassAid = new Bytes((Aid) _parameters.get("Applet Class AID"));
			appletClassAid.saveXml(element, namespaceUri, prefix, Xml.AppletClassAidElementName);

			Bytes appletInstanceAid = new Bytes((Aid) _parameters.get("Applet Instance AID"));
			appletInstanceAid.saveXml(element, namespaceUri, prefix, Xml.AppletInstanceAidElementName);

			GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");
			// loadXml looks this child up by GpPrivileges' own element local name, so the two must
			// stay in step.
			privileges.saveXml(element, namespaceUri, prefix, null);

			Bytes c7 = (Bytes) _parameters.get("Volatile data space limit (C7)");
			if (c7 != null)
			{
				c7.saveXml(element, namespaceUri, prefix, Xml.TransientSpaceElementName);
			}

			Bytes c8 = (Bytes) _parameters.get("Non volatile data space limit (C8)");
			if (c8 != null)
			{
				c8.saveXml(element, namespaceUri, prefix, Xml.NonVolatileSpaceElementName);
			}

			Bytes c9 = (Bytes) _parameters.get("Application specific install parameter (C9)");
			if (c9 != null)
			{
				c9.saveXml(element, namespaceUri, prefix, Xml.InstallParameterElementName);
			}

			Object value;
			value = _parameters.get("GSM specific install parameters (CA)");
			// A structured CA is saved twice, as its own element and as a raw
			// GsmSpecificParameters copy. loadXml prefers the structured one and ignores the copy.
			if (value instanceof GsmSpecificInstallParameters)
			{
				GsmSpecificInstallParameters ca = (GsmSpecificInstallParameters) value;
				ca.saveXml(element, namespaceUri, prefix, null);
				ca.toBytes().saveXml(element, namespaceUri, prefix, Xml.GsmSpecificParametersElementName);
			}
			else if (value instanceof Bytes)
			{
				((Bytes) value).saveXml(element, namespaceUri, prefix, Xml.GsmSpecificParametersElementName);
			}

			value = _parameters.get("UICC system specific install parameters (EA)");
			if (value instanceof UiccSystemSpecificInstallParameters)
			{
				UiccSystemSpecificInstallParameters ea = (UiccSystemSpecificInstallParameters) value;
				
				// restore dap key
				EtsiDesDapKeySet etsiDesDapKeySet = (EtsiDesDapKeySet)_parameters.get("ETSI DES DAP Key");
				if (etsiDesDapKeySet!=null) {
					ea.setToolkitParametersDapKeySet(etsiDesDapKeySet);
				}
				
				ea.saveXml(element, namespaceUri, prefix, null);
				ea.toBytes().saveXml(element, namespaceUri, prefix, Xml.UiccSystemSpecificParametersElementName);
			}
			else if (value instanceof Bytes)
			{
				((Bytes) value).saveXml(element, namespaceUri, prefix, Xml.UiccSystemSpecificParametersElementName);
			}

			value = _parameters.get("Contactless Protocol Parameters (A0)");
			if (value!=null) {
				ContactlessProtocolParameters cpp = (ContactlessProtocolParameters)value;
				cpp.toBytes().saveXml(element, namespaceUri, prefix, Xml.ContactlessProtocolParametersElementName);
			}
			value = _parameters.get("User Interface Parameters (A1)");
			if (value!=null) {
				UserInteractionParameters uip = (UserInteractionParameters)value;
				uip.toBytes().saveXml(element, namespaceUri, prefix, Xml.UserInteractionParametersElementName);
			}

			value = _parameters.get("OTA security context (B0)");
			// Only the structured B0 form goes under AdditionalContactlessParameters. Raw B0 is
			// written further down under OtaSecurityContext, so loadXml restores each under its
			// original type.
			if (value instanceof AdditionalContactlessParameters)
			{
				AdditionalContactlessParameters acp = (AdditionalContactlessParameters) value;
				acp.toBytes().saveXml(element, namespaceUri, prefix, Xml.AdditionalContactlessParametersElementName);
			}

			// Whatever object is stored under FE is read through IBytesSerializable and written as
			// raw bytes. loadXml gives it back as Bytes, so a structured NFC value returns raw.
			IBytesSerializable fe = (IBytesSerializable) _parameters.get("NFC specific install parameters (FE)");
			if (fe != null)
			{
				new Bytes(fe.toBytes()).saveXml(element, namespaceUri, prefix,
					Xml.ProprietaryInformationElementName);
			}

			// raw B0 is saved as OTA security context
			if (_parameters.get("OTA security context (B0)") instanceof Bytes)
			{
				Bytes b0 = (Bytes)_parameters.get("OTA security context (B0)");
				if (b0!=null) {
					b0.saveXml(element, namespaceUri, prefix, Xml.OtaSecurityContextElementName);
				}
			}

			// Register With BIP Controller
			if (_parameters.containsKey("Register with BIP controller (B1)"))
			{
				// Mirrors loadXml: only the presence of the key matters, and the saved element's
				// content is never read back.
				new Bytes(0).saveXml(element, namespaceUri, prefix, Xml.RegisterWithBipControllerElementName);
			}
			
			// Cumulative Granted Volatile Memory (82)
			if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)")) {
				Bytes tag82 = (Bytes)_parameters.get("Cumulative Granted Volatile Memory (82)");
				tag82.saveXml(element, namespaceUri, prefix, Xml.CumulativeGrantedVolatileMemoryElementName);
			}

			// Cumulative Granted Non Volatile Memory (83)
			if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)")) {
				Bytes tag83 = (Bytes)_parameters.get("Cumulative Granted Non Volatile Memory (83)");
				tag83.saveXml(element, namespaceUri, prefix, Xml.CumulativeGrantedNonVolatileMemoryElementName);
			}
			
			// parameter field for unknown applet types

			Bytes parametersField = (Bytes) _parameters.get("Install parameters field");
			if (parametersField != null)
			{
				new Bytes(parametersField).saveXml(element, namespaceUri, prefix,
					Xml.InstallParametersFieldElementName);
			}
			
			// install token
			
			IGpTokenParameter token = (IGpTokenParameter)_parameters.get("Install token");
			if (token!=null) {
				// The token writes its own element, whose name loadXml matches against the three
				// accepted token kinds.
				token.saveXml(element,namespaceUri,prefix,null);
			}
			
			parent.appendChild(element);
			return element;
		}
		catch (XmlSaveException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlSaveException(this, e);
		}
	}

	/**
	 * Emits Java that declares a map named "parameters" plus the task number, for example
	 * parameters3, puts each present value under the matching IAppletInstallParameters constant,
	 * and ends with an install call on context.getApplet(). Nothing is emitted when checkState
	 * rejects the context. Keys not handled here, such as "BER Length Codec", "ETSI DES DAP Key"
	 * and "Alias AIDs", do not appear in the generated map.
	 */
	public void toSourceCode(ITaskCodeGenerationContext context)
	{

		if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
		{
			return;
		}

		String mapClassName = context.addImport(Map.class);
		String hashMapClassName = context.addImport(HashMap.class);
		String iParamClassName = context.addImport(IAppletInstallParameters.class);

		String paramVariable = "parameters" + context.getTaskNumber();
		StringBuffer sb = new StringBuffer();
		sb.append(mapClassName).append(" ").append(paramVariable).append(" = new ");
		sb.append(hashMapClassName).append("();\r\n");

		Aid packageAid = (Aid) _parameters.get("Package AID");
		if (packageAid != null)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".packageAid, ");
			sb.append(packageAid.toSourceCode(context)).append(");\r\n");
		}

		Aid appletClassAid = (Aid) _parameters.get("Applet Class AID");
		if (appletClassAid != null)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".appletClassAid, ");
			sb.append(appletClassAid.toSourceCode(context)).append(");\r\n");
		}

		Aid appletAid = (Aid) _parameters.get("Applet Instance AID");
		if (appletAid != null)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".appletInstanceAid, ");
			sb.append(appletAid.toSourceCode(context)).append(");\r\n");
		}

		GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");
		if (privileges != null)
		{
			// Nested objects (privileges, structured CA, structured EA and the token) generate
			// their own code under a variable name that is set on the context first. The put line
			// then refers to that same name, so the two must match.
			String privilegesVariable = "privileges" + context.getTaskNumber();
			context.setVariable(privilegesVariable);
			privileges.toSourceCode(context);

			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".applicationPrivileges, ");
			sb.append(privilegesVariable).append(");\r\n");
		}

		Bytes c7 = (Bytes) _parameters.get("Volatile data space limit (C7)");
		if (c7 != null)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".c7, ");
			sb.append(c7.toSourceCode(context)).append(");\r\n");
		}

		Bytes c8 = (Bytes) _parameters.get("Non volatile data space limit (C8)");
		if (c8 != null)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".c8, ");
			sb.append(c8.toSourceCode(context)).append(");\r\n");
		}

		Bytes c9 = (Bytes) _parameters.get("Application specific install parameter (C9)");
		if (c9 != null)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".c9, ");
			sb.append(c9.toSourceCode(context)).append(");\r\n");
		}

		Object value;
		value = _parameters.get("GSM specific install parameters (CA)");
		if (value instanceof GsmSpecificInstallParameters)
		{
			GsmSpecificInstallParameters ca = (GsmSpecificInstallParameters) value;
			String gsmInstallVariable = "gsmSpecificParam" + context.getTaskNumber();
			context.setVariable(gsmInstallVariable);
			ca.toSourceCode(context);

			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".ca, ");
			sb.append(gsmInstallVariable).append(");\r\n");
		}
		else if (value instanceof Bytes)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".ca, ");
			sb.append(((Bytes) value).toSourceCode(context)).append(");\r\n");
		}

		// contactless protocol parameter
		value = _parameters.get("Contactless Protocol Parameters (A0)");
		if (value!=null) {
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".a0, ");
			// A0, A1 and structured B0 are emitted as raw bytes from toBytes, not as structured
			// objects.
			sb.append(((ContactlessProtocolParameters)value).toBytes().toSourceCode(context)).append(");\r\n");
		}
		// user interaction parameter
		value = _parameters.get("User Interface Parameters (A1)");
		if (value!=null) {
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".a1, ");
			sb.append(((UserInteractionParameters)value).toBytes().toSourceCode(context)).append(");\r\n");
		}
		// additional contactless parameter
		value = _parameters.get("OTA security context (B0)");
		if (value instanceof AdditionalContactlessParameters)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".b0, ");
			sb.append(((AdditionalContactlessParameters) value).toBytes().toSourceCode(context)).append(");\r\n");
		}
		
		value = _parameters.get("UICC system specific install parameters (EA)");
		if (value instanceof UiccSystemSpecificInstallParameters)
		{
			UiccSystemSpecificInstallParameters ea = (UiccSystemSpecificInstallParameters) value;
			String uiccInstallVariable = "uiccSystemSpecificParam" + context.getTaskNumber();
			context.setVariable(uiccInstallVariable);
			ea.toSourceCode(context);

			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".ea, ");
			sb.append(uiccInstallVariable).append(");\r\n");
		}
		else if (value instanceof Bytes)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".ea, ");
			sb.append(((Bytes) value).toSourceCode(context)).append(");\r\n");
		}

		IBytesSerializable fe = (IBytesSerializable) _parameters.get("NFC specific install parameters (FE)");
		if (fe != null)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".fe, ");
			sb.append(fe.toBytes().toSourceCode(context)).append(");\r\n");
		}

		// old b0: it must be Bytes
		value = _parameters.get("OTA security context (B0)");
		// Raw B0 goes under the same b0 constant as the structured form. The constructor and
		// loadXml leave only one of the two under the key, so only one put is emitted.
		if (value instanceof Bytes)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".b0, ");
			sb.append(((Bytes)value).toSourceCode(context)).append(");\r\n");
		}
		
		// BIP controller registration block
		if (_parameters.containsKey("Register with BIP controller (B1)")) {
			// Like saveXml, this emits a fixed value and carries nothing from the stored value.
			Bytes b1 = new Bytes(0);
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".b1, ");
			sb.append(b1.toSourceCode(context)).append(");\r\n");
		}
		
		// Cumulative Granted Volatile Memory (82)
		if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)")) {
			Bytes tag82 = (Bytes)_parameters.get("Cumulative Granted Volatile Memory (82)");
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".tag82, ");
			sb.append(tag82.toSourceCode(context)).append(");\r\n");
		}

		// Cumulative Granted Non Volatile Memory (83)
		if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)")) {
			Bytes tag83 = (Bytes)_parameters.get("Cumulative Granted Non Volatile Memory (83)");
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".tag83, ");
			sb.append(tag83.toSourceCode(context)).append(");\r\n");
		}
		
		
		// field for unknown parameter types

		Bytes parametersField = (Bytes) _parameters.get("Install parameters field");
		if (parametersField != null)
		{
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".installParametersField, ");
			sb.append(parametersField.toSourceCode(context)).append(");\r\n");
		}

		// token parameter

		IGpTokenParameter tokenParameter = (IGpTokenParameter) _parameters.get("Install token");
		if (tokenParameter != null)
		{
			String tokenVariable = "tokenParam" + context.getTaskNumber();
			context.setVariable(tokenVariable);
			tokenParameter.toSourceCode(context);
			
			sb.append(paramVariable).append(".put(").append(iParamClassName).append(".installToken, ");
			sb.append(tokenVariable).append(");\r\n");
		}
		
		// The generated code always calls the normal install with the stored selectable flag,
		// never the alias variant.
		sb.append(context.getApplet()).append(".install(").append(paramVariable).append(", ");
		sb.append(_makeSelectable ? "true" : "false").append(");");
		context.addTaskCode(sb.toString());
	}

	/**
	 * An empty string when result is true. Otherwise a summary, for example "Install for Install,
	 * Applet class: X; Applet instance: Y"; the semicolon appears only when both AIDs are present.
	 */
	public String toString(boolean result)
	{
		if (result)
		{
			return "";
		} else {
			StringBuffer sb = new StringBuffer("Install for Install,");
			
			Aid classAid = (Aid)_parameters.get("Applet Class AID");
			Aid instanceAid = (Aid)_parameters.get("Applet Instance AID");
			
			if (classAid!=null) {
				sb.append(" Applet class: ").append(classAid.toString());
				if (instanceAid!=null) {
					sb.append(";");
				}
			}
						
			if (instanceAid!=null) {
				sb.append(" Applet instance: ").append(instanceAid.toString());
			}

			return sb.toString();
		}
	}

}
