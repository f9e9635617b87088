/*
 * Installs an applet instance and registers an alias AID for it through the currently selected
 * security domain, keeping the whole request as a map of named install parameters. The map is
 * filled either by the validating map constructor or by loadXml from an XML element.
 * internalExecute then reads the same keys to run the card command and update the card model,
 * saveXml reads them to write the task back to XML, and toSourceCode reads them to emit equivalent
 * Java. The string keys, such as "Applet Class AID" and "Alias AIDs", are the shared contract
 * between these paths, so a key renamed in one place must change in all of them. The selectable
 * flag travels beside the map and is passed unchanged to the card command, the life cycle choice
 * and the generated code.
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
 * The task's own state is just the parameter map and the selectable flag. internalExecute,
 * loadXml, saveXml, toSourceCode and toString override members of Task and all read that map by
 * the same string keys.
 */
public class InstallForAliasTask extends Task
{
    /**
     * Builds the task purely from XML. Every element lookup and type conversion happens inside
     * loadXml, and any failure there surfaces as an XmlLoadException from this constructor.
     */
    public InstallForAliasTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    public InstallForAliasTask(Map parameters, boolean makeSelectable)
    {
        // Each lookup is cast to the type the other methods later cast it to, so a wrong type
        // fails here with a ClassCastException rather than during execution or saving. Only the
        // class AID, instance AID, alias AID and privileges are required. The package AID, C7, C8,
        // C9, A0, A1, install parameters field and install token are type-checked only when
        // present, because casting null succeeds.
        try {
            Object value = (Aid) parameters.get("Package AID");
            value = (Aid) parameters.get("Applet Class AID");
            if (value == null) {
                throw new IllegalArgumentException("Applet class AID not specified");
            }
            value = (Aid) parameters.get("Applet Instance AID");
            if (value == null) {
                throw new IllegalArgumentException("Applet instance AID not specified");
            }
            value = (Aid) parameters.get("Alias AIDs");
            if (value == null) {
                throw new IllegalArgumentException("Applet Alias AID not specified");
            }
            value = (GpPrivileges) parameters.get("Application Privileges");
            if (value == null) {
                throw new IllegalArgumentException("privileges not specified");
            }
            value = (Bytes) parameters.get("Volatile data space limit (C7)");
            value = (Bytes) parameters.get("Non volatile data space limit (C8)");
            value = (Bytes) parameters.get("Application specific install parameter (C9)");
            // CA, EA, FE and B0 each accept either raw Bytes or one structured type, so a single
            // cast cannot check them and instanceof is used instead. A null value passes, and any
            // other type is rejected with a message naming that parameter.
            value = parameters.get("GSM specific install parameters (CA)");
            if (value != null &&
                !(value instanceof Bytes) &&
                !(value instanceof GsmSpecificInstallParameters)) {
                throw new IllegalArgumentException("Illegal GSM specific install parameter type");
            }
            value = parameters.get("UICC system specific install parameters (EA)");
            if (value != null &&
                !(value instanceof Bytes) &&
                !(value instanceof UiccSystemSpecificInstallParameters)) {
                throw new IllegalArgumentException("Illegal UICC system specific install parameter type");
            }
            value = parameters.get("NFC specific install parameters (FE)");
            if (value != null &&
                !(value instanceof Bytes) &&
                !(value instanceof NfcSpecificInstallParameters)) {
                throw new IllegalArgumentException("Illegal NFC specific install parameter type");
            }
            value = (ContactlessProtocolParameters) parameters.get("Contactless Protocol Parameters (A0)");
            value = (UserInteractionParameters) parameters.get("User Interface Parameters (A1)");
            value = parameters.get("OTA security context (B0)");
            if (value != null &&
                !(value instanceof Bytes) &&
                !(value instanceof AdditionalContactlessParameters)) {
                throw new IllegalArgumentException("Illegal B0 parameter");
            }
            value = (Bytes) parameters.get("Install parameters field");
            value = (IGpTokenParameter) parameters.get("Install token");
        } catch (IllegalArgumentException e) {
            // The validation messages thrown above pass through unchanged, so the caller sees
            // which required parameter is missing.
            throw e;
        } catch (Exception e) {
            // Any other failure, mostly a ClassCastException from the casts above, is wrapped with
            // the original kept as cause. This means callers only need to handle
            // IllegalArgumentException.
            throw new IllegalArgumentException("illegal parameter", e);
        }
        // The map is kept by reference, not copied, so later changes by the caller affect
        // execution, saving and code generation.
        _parameters = parameters;
        _makeSelectable = makeSelectable;
    }

    /**
     * Picks the life cycle state to record in the card model for the new component. The GP 2.0.1
     * states are used only when a version is given and its "Lcs.Version" property compares below
     * GP_V21. A null version, or a version whose property is absent and so defaults to GP_V211,
     * leads to the 2.1.1 states. In that branch, security domains and plain applets have separate
     * state sets, chosen by the privileges.
     */
    private IGpLifeCycleState getLifeCycleState(
        boolean makeSelectable, GpPrivileges privileges, GpVersion gpVersion)
    {
        boolean isGp201 = false;
        if (gpVersion != null) {
            int versionEncoding = gpVersion.getProperties()
                .getIntProperty("Lcs.Version", GpVersionProperty.GP_V211);
            isGp201 = (versionEncoding < GpVersionProperty.GP_V21);
        }
        // The 2.0.1 applet states make no distinction for security domains, so the privileges are
        // not consulted in this branch.
        if (isGp201) {
            if (makeSelectable) {
                return GpLifeCycleState.AppletGp201.Selectable;
            } else {
                return GpLifeCycleState.AppletGp201.Installed;
            }
        } else {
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
     * Chooses the card model subset the component is filed under: SecurityDomains when the
     * privileges mark a security domain, otherwise Applets. internalExecute uses it in both of its
     * branches.
     */
    private ICardComponent.IStatusSubset getSubset(GpPrivileges privileges)
    {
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

    /**
     * Returns the live map used by every other method, not a copy. Edits made through it, such as
     * removing "Alias AIDs", change which branch internalExecute takes and what saveXml writes.
     */
    public Map getParameters()
    {
        return _parameters;
    }

    /**
     * Runs the card command through the security domain selected in the engine, then mirrors the
     * result into the engine's card model. The model update comes after the command, so a
     * TerminalException from the card leaves the model unchanged.
     */
    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState state)
        throws TerminalException
    {
        // get current security domain
        IGpSecurityDomain sd = engine.getSelectedSecurityDomain();


        // Both constructors put "Alias AIDs" into the map: the map constructor rejects a map where
        // it is missing, and loadXml reads its element without a null check. So this plain install
        // branch runs only if the key is later removed from the map returned by getParameters.
        if (!_parameters.containsKey("Alias AIDs")) {
            // perform card command
            sd.install(_parameters, _makeSelectable);

            // extract parameters
            Aid packageAid = (Aid)_parameters.get("Package AID");
            // The class and instance AIDs are only used here to copy the logical name. The package
            // AID read above may be null, since it is optional, and is handed to setPackageAid as
            // it is.
            Aid appletClassAid = (Aid)_parameters.get("Applet Class AID");
            Aid appletInstanceAid = (Aid)_parameters.get("Applet Instance AID");
            // try to update the registry of logical names
            registerAidName(appletClassAid, appletInstanceAid);

            // add component to card model
            GpPrivileges privileges = (GpPrivileges)
                    _parameters.get("Application Privileges");
            // The life cycle state depends on both the selectable flag and the GP version of the
            // selected domain. The same task therefore records 2.0.1 or 2.1.1 states depending on
            // which domain performed the install.
            ICardComponentProperties prop = new CardComponentProperties(
                    appletInstanceAid,
                    getLifeCycleState(_makeSelectable, privileges,
                            sd.getGpVersion()),
                    privileges, null, sd.getGpVersion());
            prop.setPackageAid(packageAid);
            // The subset comes from the same privileges that chose the life cycle state, so a
            // security domain is both filed and staged as one.
            engine.updateCardApplet(prop, getSubset(privileges));
        } else {
            Aid appletClassAid = (Aid)_parameters.get("Applet Class AID");
            Aid appletAliasAid = (Aid)_parameters.get("Alias AIDs");
            // The display name for the alias is the class AID's text with its first "Applet"
            // replaced by "Alias". For example, a class AID printing as "MyAppletClass" gives
            // "MyAliasClass". Text without "Applet" is used unchanged as the alias name.
            String aliasAIDString = replaceSting(appletClassAid.toString(), "Applet", "Alias");
            GpPrivileges privileges = (GpPrivileges)_parameters.get("Application Privileges");

            // The alias name is registered before the card command runs. If installAliasAID
            // throws, the registry entry remains even though the card model is not updated.
            AidNameRegistry.getInstance().registerAliasAid(appletAliasAid.toBytes(),aliasAIDString);
            // perform card command
            sd.installAliasAID(_parameters,_makeSelectable);

            // add component to card model
            ICardComponentProperties prop = new CardComponentProperties(appletAliasAid);
            // Only the alias AID is recorded in the card model, without life cycle state or
            // privileges; the privileges serve here only to pick the subset.
            engine.updateCardApplet(prop, getSubset(privileges));


        }
    }

    // replaces the first occurrence of find in phrase
    private String replaceSting(String phrase, String find, String replace)
    {
        // Works on plain text, not patterns, and changes only the first match. For example,
        // "AppletAppletX" with find "Applet" and replace "Alias" gives "AliasAppletX". An empty
        // find matches at index zero, so replace is simply prepended.
        int index = phrase.indexOf(find);
        if (index < 0) {
            return phrase;
        }
        // The result is the text before the match, then the replacement, then the text after the
        // full length of the match.
        StringBuffer str = new StringBuffer();
        str.append(phrase.substring(0, index));
        str.append(replace);
        str.append(phrase.substring(index + find.length()));
        return str.toString();
    }

    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        // Rebuilds the whole parameter map from the element and swaps it in only at the end, so a
        // failure part way through keeps the previous map. The name and the selectable flag,
        // however, are assigned before that swap and are not rolled back.
        try {
            _name = element.getAttribute(Xml.NameAttributeName);
            // The name read from the attribute is stored both in the field saveXml writes from and
            // through setName.
            this.setName(_name);

            Map parameters = new HashMap();
            Element element1;

            // package aid
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.PackageAidElementName);
            // The non-asserted lookup is null-checked, so the package AID is optional. The
            // asserted lookups below, for the class, instance and alias AIDs and the privileges,
            // are used without null checks.
            if (element1 != null) {
                parameters.put("Package AID", new Aid(element1));
            }

            // applet class aid
            element1 = Util.Dom.getElementByTagNameNsAsserted(
                    element, Xml.AppletClassAidElementName);
            parameters.put("Applet Class AID", new Aid(element1));

            // applet instance aid
            element1 = Util.Dom.getElementByTagNameNsAsserted(
                    element, Xml.AppletInstanceAidElementName);
            parameters.put("Applet Instance AID", new Aid(element1));

            // applet alias AID
            element1 = Util.Dom.getElementByTagNameNsAsserted(
                    element, Xml.AppletAliasAidElementName);
            // Stored as a single Aid under "Alias AIDs", the key internalExecute tests to choose
            // installAliasAID over install.
            parameters.put("Alias AIDs",  new Aid(element1));

            // application privileges
            element1 = Util.Dom.getElementByTagNameNsAsserted(
                    element, GpPrivileges.Xml.ElementName.getLocalName());
            parameters.put("Application Privileges",
                    new GpPrivileges(element1));

            // Parameter Aid Field
            element1 = Util.Dom.getElementByTagNameNs(
                    element, Xml.AliasParameterName);
            // The alias parameters field is parsed and stored as an AID, not as raw bytes. It is
            // optional, as saveXml omits it when the map has none.
            if (element1 != null) {
                parameters.put("Alias parameters field", new Aid(element1));
            }


            // C7: transient space
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.TransientSpaceElementName);
            // C7, C8 and C9 stay raw bytes. saveXml writes them back under the same element names,
            // so a load and save round trip keeps them as they were.
            if (element1 != null) {
                parameters.put("Volatile data space limit (C7)", new Bytes(element1));
            }

            // C8: non volatile space
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.NonVolatileSpaceElementName);
            if (element1 != null) {
                parameters.put("Non volatile data space limit (C8)", new Bytes(element1));
            }

            // C9: application specific install parameter
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.InstallParameterElementName);
            if (element1 != null) {
                parameters.put("Application specific install parameter (C9)", new Bytes(element1));
            }

            // CA: GSM specific install parameters
            element1 = Util.Dom.getElementByTagNameNs(element, GsmSpecificInstallParameters.Xml.ElementName.getLocalName());
            // The structured GSM element is preferred, and the raw GsmSpecificParameters element
            // is read only when it is absent. saveXml writes both forms for a structured value, so
            // a reloaded file takes this first branch.
            if (element1 != null) {
                parameters.put("GSM specific install parameters (CA)", new GsmSpecificInstallParameters(element1));
            } else {
                // backward compatibility
                element1 = Util.Dom.getElementByTagNameNs(element, Xml.GsmSpecificParametersElementName);
                if (element1 != null) {
                    parameters.put("GSM specific install parameters (CA)", new Bytes(element1));
                }
            }

            // A0: contactless protocol parameters
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.ContactlessProtocolParametersElementName);
            if (element1 != null) {
                // A0, A1 and the additional contactless B0 are byte strings in the XML and are
                // wrapped in their parameter types here. This is why saveXml writes them back
                // through toBytes.
                parameters.put("Contactless Protocol Parameters (A0)", new ContactlessProtocolParameters(new Bytes(element1)));
            }

            // A1: user interface parameters
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.UserInteractionParametersElementName);
            if (element1 != null) {
                parameters.put("User Interface Parameters (A1)", new UserInteractionParameters(new Bytes(element1)));
            }

            // B0: additional contactless parameters
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.AdditionalContactlessParametersElementName);
            if (element1 != null) {
                parameters.put("OTA security context (B0)", new AdditionalContactlessParameters(new Bytes(element1)));
            }

            // EA: UICC system specific install parameters
            element1 = Util.Dom.getElementByTagNameNs(element, UiccSystemSpecificInstallParameters.Xml.ElementName.getLocalName());
            if (element1 != null) {
                // Besides the EA value itself, the DAP key set held by the structured UICC
                // parameters is stored under its own "ETSI DES DAP Key" entry. saveXml puts that
                // entry back into the EA object before writing, so an edit to either one is saved.
                UiccSystemSpecificInstallParameters par = new UiccSystemSpecificInstallParameters(element1);
                parameters.put("UICC system specific install parameters (EA)",par);
                parameters.put("ETSI DES DAP Key",par.getToolkitParametersDapKeySet());
            } else {
                // backward compatibility
                element1 = Util.Dom.getElementByTagNameNs(element, Xml.UiccSystemSpecificParametersElementName);
                if (element1 != null) {
                    parameters.put("UICC system specific install parameters (EA)", new Bytes(element1));
                }
            }

            // FE: proprietary information
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.ProprietaryInformationElementName);
            // The FE proprietary information is always loaded as raw Bytes, though the map
            // constructor also accepts a structured NFC value for this key.
            if (element1 != null) {
                parameters.put("NFC specific install parameters (FE)", new Bytes(element1));
            }

            // B0: OTA security context
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.OtaSecurityContextElementName);
            if (element1 != null) {
                // This B0 form is raw Bytes. saveXml and toSourceCode tell the two B0 forms apart
                // by type: Bytes go to OtaSecurityContext, while AdditionalContactlessParameters
                // go to their own element.
                parameters.put("OTA security context (B0)", new Bytes(element1));
            }

            // B1: register with BIP controller
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.RegisterWithBipControllerElementName);
            if (element1 != null) {
                // B1 is a presence flag. An empty byte string is stored whatever the element
                // contains, and only the existence of the key matters later.
                parameters.put("Register with BIP controller (B1)", new Bytes(0));
            }

            //Cumulative Granted Volatile Memory
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.CumulativeGrantedVolatileMemoryElementName);
            // The cumulative granted memory values for tags 82 and 83 are raw bytes. saveXml and
            // toSourceCode detect them with containsKey rather than a null check.
            if (element1 != null) {
                parameters.put("Cumulative Granted Volatile Memory (82)", 
                        new Bytes(element1));
            }

            // Cumulative Granted Non Volatile Memory 
            element1 = Util.Dom.getElementByTagNameNs(element, Xml.CumulativeGrantedNonVolatileMemoryElementName);
            if (element1 != null) {
                parameters.put("Cumulative Granted Non Volatile Memory (83)",
                        new Bytes(element1));
            }

            element1 = Util.Dom.getElementByTagNameNs(element, Xml.InstallParametersFieldElementName);
            if (element1 != null) {
                parameters.put("Install parameters field", new Bytes(element1));
            }

            // Only one install token is kept. The GpToken element is tried first, then the
            // delegated management key set, then its DES variant, and the first one found is used.
            element1 = Util.Dom.getElementByTagNameNs(element, GpToken.Xml.ElementName.getLocalName());
            if (element1 != null) {
                parameters.put("Install token", new GpToken(element1));
            } else {
                element1 = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
                if (element1 != null) {
                    parameters.put("Install token", new GpDelegatedManagementKeySet(element1));
                } else {
                    element1 = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
                    if (element1 != null) {
                        parameters.put("Install token", new GpDelegatedManagementDesKeySet(element1));
                    }
                }
            }

            // make selectable
            _makeSelectable = Util.Dom.getAttributeValue(element,
                    Xml.SelectableAttributeName, "true").
                    equalsIgnoreCase("true");

            // Three attributes switch on the BER length codec: a PropertySet of
            // Gp22AmendmentCProperties, a GpVersion equal to the text of GpVersion.V22, or
            // BerLengthCodec equal to "true" in any letter case. Each of them stores true, and
            // none of them removes a value set by another.
            final String AMENDMENT_C = "Gp22AmendmentCProperties";
            // backward compatibility - property set Gp22AmendmentCProperties
            String propertySet = Util.Dom.getAttributeValue(element, "PropertySet", null);
            if (propertySet != null) {
                if (propertySet.equals(AMENDMENT_C)) {
                    parameters.put("BER Length Codec",new Boolean(true));
                }
            }
            // backward compatibility - GpVersion 2.2
            String gpv = Util.Dom.getAttributeValue(element, "GpVersion", null);
            if (gpv != null) {
                if (gpv.equals(GpVersion.V22.toString())) {
                    parameters.put("BER Length Codec",new Boolean(true));
                }
            }

            // BER length codec
            if (Util.Dom.getAttributeValue(
                    element, Xml.BerLengthCodecAttributeName, "false").
                    equalsIgnoreCase("true")) {
                parameters.put("BER Length Codec",new Boolean(true));
            }

            // The new map replaces the old one only after every element has been parsed.
            _parameters = parameters;
        } catch (XmlLoadException e) {
            // An XmlLoadException already raised inside, such as one from a nested parameter type,
            // is passed on as it is.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a bad AID encoding, is wrapped with this task as context.
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * Gives the new instance the logical name already registered for its class, so both show under
     * the same name. Nothing happens when the two AIDs are equal or the class name is empty. Any
     * exception, for example from a null class AID, is swallowed, so naming problems never stop an
     * install that has already reached the card.
     */
    protected void registerAidName(Aid appletClassAid, Aid appletInstanceAid)
    {
        try {
            if (!appletClassAid.equals(appletInstanceAid)) {
                String appletName = AidNameRegistry.getInstance().getName(appletClassAid);
                if (appletName.length() > 0) {
                    AidNameRegistry.getInstance().register(
                        appletInstanceAid, appletName);
                }
            }
        } catch (Exception ignore) {}
    }

    @Override
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
        throws XmlSaveException
    {
        // Writes the parameters in a fixed order: the required AIDs and privileges first, then
        // each optional field only when present. The element is appended to the parent as the last
        // step.
        try {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);

            // The name attribute is left out when the name is empty. loadXml then reads an empty
            // name, because DOM getAttribute returns an empty string for a missing attribute.
            if (_name.length() > 0) {
                element.setAttribute(Xml.NameAttributeName, _name);
            }

            // The flag is always written, so a reload never falls back to the default of true.
            element.setAttribute(Xml.SelectableAttributeName, _makeSelectable ? "true" : "false");

            // BER length codec 
            Boolean berLengthCodec = (Boolean)_parameters.get("BER Length Codec");
            if (berLengthCodec != null) {
                // Written as "true" whenever the key holds any value; loadXml only ever stores
                // true under this key.
                element.setAttribute(Xml.BerLengthCodecAttributeName, "true");
            }

            // package aid
            Aid packageAid = (Aid)_parameters.get("Package AID");
            if (packageAid != null) {
                new Bytes(packageAid).saveXml(element, namespaceUri, prefix, Xml.PackageAidElementName);
            }

            // applet class aid
            Bytes appletClassAid = new Bytes((Aid)_parameters.get("Applet Class AID"));
            // The class, instance and alias AIDs and the privileges are written without null
            // checks, matching the map constructor and loadXml, which both require them.
            appletClassAid.saveXml(element, namespaceUri, prefix, Xml.AppletClassAidElementName);

            // applet instance aid
            Bytes appletInstanceAid = new Bytes((Aid)_parameters.get("Applet Instance AID"));
            appletInstanceAid.saveXml(element, namespaceUri, prefix, Xml.AppletInstanceAidElementName);

            // applet alias aid
            Bytes AppletAliasAid = new Bytes((Aid) _parameters.get("Alias AIDs"));
            AppletAliasAid.saveXml(element, namespaceUri, prefix, Xml.AppletAliasAidElementName);

            // application privileges
            GpPrivileges privileges =
                    (GpPrivileges)_parameters.get("Application Privileges");
            // The privileges are written with a null local name. loadXml finds them again by the
            // local name of GpPrivileges.Xml.ElementName.
            privileges.saveXml(element, namespaceUri, prefix, null);


            // Parameter Aid Field
            Aid aliasParametersAid = (Aid)_parameters.get("Alias parameters field");
            if (aliasParametersAid != null) {
                // The alias parameters field is written as the bytes of the stored Aid, the same
                // form loadXml parses back into an Aid.
                new Bytes(aliasParametersAid).saveXml(element, namespaceUri, prefix, Xml.AliasParameterName);
            }


            // C7: Transient space
            Bytes c7 = (Bytes)_parameters.get("Volatile data space limit (C7)");
            if (c7 != null) {
                c7.saveXml(element, namespaceUri, prefix, Xml.TransientSpaceElementName);
            }

            // C8: Non volatile space
            Bytes c8 = (Bytes)_parameters.get("Non volatile data space limit (C8)");
            if (c8 != null) {
                c8.saveXml(element, namespaceUri, prefix, Xml.NonVolatileSpaceElementName);
            }

            // C9: application specific install parameter
            Bytes c9 = (Bytes)_parameters.get("Application specific install parameter (C9)");
            if (c9 != null) {
                c9.saveXml(element, namespaceUri, prefix, Xml.InstallParameterElementName);
            }

            // CA: GSM specific parameters
            Object value = _parameters.get("GSM specific install parameters (CA)");
            if (value instanceof GsmSpecificInstallParameters) {
                GsmSpecificInstallParameters ca = (GsmSpecificInstallParameters)value;
                // A structured CA value is written twice, as its own element and as raw bytes in
                // the legacy element, so readers of either format find it. A value that is only
                // Bytes goes to the legacy element alone.
                ca.saveXml(element, namespaceUri, prefix, null);
                // save in backward compatibility format as well
                ca.toBytes().saveXml(element, namespaceUri, prefix, Xml.GsmSpecificParametersElementName);
            }
            else if (value instanceof Bytes) {
                // here: backward compatibility
                ((Bytes)value).saveXml(element, namespaceUri, prefix, Xml.GsmSpecificParametersElementName);
            }

            // EA: UICC system specific parameters
            value = _parameters.get("UICC system specific install parameters (EA)");
            if (value instanceof UiccSystemSpecificInstallParameters) {
                UiccSystemSpecificInstallParameters ea = (UiccSystemSpecificInstallParameters)value;
                // The DAP key set loaded beside EA is put back into the structured value before
                // writing. A key set replaced in the map under its own key is therefore what gets
                // saved.
                EtsiDesDapKeySet etsiDesDapKeySet = (EtsiDesDapKeySet) _parameters.get("ETSI DES DAP Key");
                if (etsiDesDapKeySet != null) {
                    ea.setToolkitParametersDapKeySet(etsiDesDapKeySet);
                }
                // EA follows the same double write as CA: the structured element, plus its bytes
                // in the legacy UiccSystemSpecificParameters element.
                ea.saveXml(element, namespaceUri, prefix, null);
                // save in backward compatibility format as well
                ea.toBytes().saveXml(element, namespaceUri, prefix, Xml.UiccSystemSpecificParametersElementName);
            }
            else if (value instanceof Bytes) {
                // here: backward compatibility
                ((Bytes)value).saveXml(element, namespaceUri, prefix, Xml.UiccSystemSpecificParametersElementName);
            }

            // A0: contactless protocol parameters
            value = _parameters.get("Contactless Protocol Parameters (A0)");
            if (value != null) {
                ContactlessProtocolParameters cpp = (ContactlessProtocolParameters)value;
                // A0 and A1 are cast without an instanceof check, so any non-null value here must
                // have the type loadXml and the map constructor give it.
                cpp.toBytes().saveXml(element, namespaceUri, prefix, Xml.ContactlessProtocolParametersElementName);
            }

            // A1: user interface parameters
            value = _parameters.get("User Interface Parameters (A1)");
            if (value != null) {
                UserInteractionParameters uip = (UserInteractionParameters)value;
                uip.toBytes().saveXml(element, namespaceUri, prefix, Xml.UserInteractionParametersElementName);
            }

            // B0: additional contactless parameters
            value = _parameters.get("OTA security context (B0)");
            // Only the AdditionalContactlessParameters form of B0 is written here. The raw Bytes
            // form goes to the OtaSecurityContext element below, matching the two elements loadXml
            // reads.
            if (value instanceof AdditionalContactlessParameters) {
                AdditionalContactlessParameters acp = (AdditionalContactlessParameters)value;
                acp.toBytes().saveXml(element, namespaceUri, prefix, Xml.AdditionalContactlessParametersElementName);
            }

            // FE: NFC specific parameters
            IBytesSerializable fe = (IBytesSerializable)_parameters.get("NFC specific install parameters (FE)");
            // FE may be raw Bytes or structured NFC parameters, so it is read through
            // IBytesSerializable and always written as plain bytes under ProprietaryInformation.
            if (fe != null) {
                new Bytes(fe.toBytes()).saveXml(element, namespaceUri, prefix, Xml.ProprietaryInformationElementName);
            }

            //OTA Security context
            if (_parameters.get("OTA security context (B0)") instanceof Bytes) {
                Bytes b0 = (Bytes)_parameters.get("OTA security context (B0)");
                if (b0 != null) {
                    b0.saveXml(element, namespaceUri, prefix, Xml.OtaSecurityContextElementName);
                }
            }

            // B1: Register with BIP controller
            if (_parameters.containsKey("Register with BIP controller (B1)")) {
                // B1 is written as an empty element whenever the key exists, whatever value it
                // holds, because loadXml only tests for the element's presence.
                new Bytes(0).saveXml(element, namespaceUri, prefix, Xml.RegisterWithBipControllerElementName);
            }


            // 82: Cumulative Granted Volatile Memory
            if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)")) {
                // Tags 82 and 83 are cast to Bytes once the key is found. A key present with a
                // null value would fail here and be wrapped as an XmlSaveException.
                Bytes tag82Bytes = (Bytes) _parameters.get("Cumulative Granted Volatile Memory (82)");
                tag82Bytes.saveXml(element, namespaceUri, prefix,
                        Xml.CumulativeGrantedVolatileMemoryElementName);
            }
            // 83: Cumulative Granted Non Volatile Memory 
            if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)")) {
                Bytes tag83Bytes = (Bytes) _parameters.get("Cumulative Granted Non Volatile Memory (83)");
                tag83Bytes.saveXml(element, namespaceUri, prefix,
                        Xml.CumulativeGrantedNonVolatileMemoryElementName);
            }
            
            // install parameters field
            Bytes parametersField = (Bytes)_parameters.get("Install parameters field");
            if (parametersField != null) {
                new Bytes(parametersField).saveXml(element, namespaceUri, prefix, Xml.InstallParametersFieldElementName);
            }

            // install token
            IGpTokenParameter token = (IGpTokenParameter)_parameters.get("Install token");
            if (token != null) {
                // The token writes its own element, which loadXml recognises by the element names
                // of GpToken and the two delegated management key set types.
                token.saveXml(element, namespaceUri, prefix, null);
            }

            // Appending happens only after every child has been written, so a failure above never
            // attaches a half-built element.
            parent.appendChild(element);
            return element;
        } catch (XmlSaveException e) {
            // A save error from a nested value is rethrown as is, while anything else is wrapped
            // with this task as context.
            throw e;
        } catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    /**
     * Emits Java source that builds the parameter map and calls installAliasAID on the context's
     * applet, or install when the map has no "Alias AIDs", as internalExecute does.
     * If the security domain state check fails, nothing is generated.
     */
    @Override
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        // check state
        if (!context.checkState(ICardComponent.Type.SecurityDomain,this)) {
            return;
        }

        // generate code
        String mapClassName = context.addImport(Map.class);
        String hashMapClassName = context.addImport(HashMap.class);
        String iParamClassName = context.addImport(IAppletInstallParameters.class);
        // Variable names carry the task number, so variables from different tasks get different
        // names. For example, task 3 gets "parameters3", "privileges3", "gsmSpecificParam3" and so
        // on.
        String paramVariable = "parameters" + context.getTaskNumber();
        StringBuffer sb = new StringBuffer();
        sb.append(mapClassName).append(" ").append(paramVariable).append(" = new ");
        sb.append(hashMapClassName).append("();\r\n");

        Aid packageAid = (Aid)_parameters.get("Package AID");
        if (packageAid != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".packageAid, ");
            sb.append(packageAid.toSourceCode(context)).append(");\r\n");
        }

        Aid appletClassAid = (Aid)_parameters.get("Applet Class AID");
        if (appletClassAid != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".appletClassAid, ");
            sb.append(appletClassAid.toSourceCode(context)).append(");\r\n");
        }

        Aid appletAid = (Aid)_parameters.get("Applet Instance AID");
        if (appletAid != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".appletInstanceAid, ");
            sb.append(appletAid.toSourceCode(context)).append(");\r\n");
        }

        Aid aliasAid = (Aid)_parameters.get("Alias AIDs");
        if (aliasAid != null) {
            // There is no IAppletInstallParameters constant for the alias, so the generated put
            // uses the literal key "Alias AIDs". This is the same key internalExecute tests.
            sb.append(paramVariable).append(".put(\"Alias AIDs\", ");
            sb.append(aliasAid.toSourceCode(context)).append(");\r\n");
        }

        GpPrivileges privileges = (GpPrivileges)
                _parameters.get("Application Privileges");
        if (privileges != null) {
            // The privileges generate their own code through privileges.toSourceCode, after the
            // variable name is set with setVariable. The put line then refers to that variable by
            // name. CA, EA and the install token follow the same pattern.
            String privilegesVariable = "privileges" + context.getTaskNumber();
            context.setVariable(privilegesVariable);
            privileges.toSourceCode(context);
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".applicationPrivileges, ");
            sb.append(privilegesVariable).append(");\r\n");
        }

        Bytes c7 = (Bytes)_parameters.get("Volatile data space limit (C7)");
        if (c7 != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".c7, ");
            sb.append(c7.toSourceCode(context)).append(");\r\n");
        }

        Bytes c8 = (Bytes)_parameters.get("Non volatile data space limit (C8)");
        if (c8 != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".c8, ");
            sb.append(c8.toSourceCode(context)).append(");\r\n");
        }

        Bytes c9 = (Bytes)_parameters.get("Application specific install parameter (C9)");
        if (c9 != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".c9, ");
            sb.append(c9.toSourceCode(context)).append(");\r\n");
        }

        Object value = _parameters.get("GSM specific install parameters (CA)");
        // A structured CA value is built through its own generated variable, while raw Bytes
        // become a byte literal in the put call.
        if (value instanceof GsmSpecificInstallParameters) {
            GsmSpecificInstallParameters ca = (GsmSpecificInstallParameters)value;
            String gsmInstallVariable = "gsmSpecificParam" + context.getTaskNumber();
            context.setVariable(gsmInstallVariable);
            ca.toSourceCode(context);
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".ca, ");
            sb.append(gsmInstallVariable).append(");\r\n");
        }
        else if (value instanceof Bytes) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".ca, ");
            sb.append(((Bytes)value).toSourceCode(context)).append(");\r\n");
        }

        // A0, A1 and the additional contactless B0 are emitted as byte literals through toBytes,
        // not as calls that build their structured types.
        value = _parameters.get("Contactless Protocol Parameters (A0)");
        if (value != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".a0, ");
            sb.append(((ContactlessProtocolParameters)value).toBytes().
                    toSourceCode(context)).append(");\r\n");
        }

        value = _parameters.get("User Interface Parameters (A1)");
        if (value != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".a1, ");
            sb.append(((UserInteractionParameters)value).toBytes().
                    toSourceCode(context)).append(");\r\n");
        }

        value = _parameters.get("OTA security context (B0)");
        if (value instanceof AdditionalContactlessParameters) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".b0, ");
            sb.append(((AdditionalContactlessParameters)value).toBytes().
                    toSourceCode(context)).append(");\r\n");
        }

        value = _parameters.get("UICC system specific install parameters (EA)");
        if (value instanceof UiccSystemSpecificInstallParameters) {
            UiccSystemSpecificInstallParameters ea = (UiccSystemSpecificInstallParameters)value;
            String uiccInstallVariable = "uiccSystemSpecificParam" + context.getTaskNumber();
            context.setVariable(uiccInstallVariable);
            ea.toSourceCode(context);
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".ea, ");
            sb.append(uiccInstallVariable).append(");\r\n");
        }
        else if (value instanceof Bytes) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".ea, ");
            sb.append(((Bytes)value).toSourceCode(context)).append(");\r\n");
        }

        // FE is emitted as bytes whichever of its two accepted types is stored.
        IBytesSerializable fe = (IBytesSerializable)_parameters.get("NFC specific install parameters (FE)");
        if (fe != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".fe, ");
            sb.append(fe.toBytes().toSourceCode(context)).append(");\r\n");
        }

        value = _parameters.get("OTA security context (B0)");
        // The raw Bytes form of B0 also goes to the .b0 constant. Because the two checks use
        // different types, a stored B0 value produces exactly one put.
        if (value instanceof Bytes) {            
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".b0, ");
            sb.append(((Bytes)value).toSourceCode(context)).
                    append(");\r\n");
        }
        if (_parameters.containsKey("Register with BIP controller (B1)")) {
            // As in saveXml, B1 depends only on the key's presence and is always emitted as an
            // empty byte string.
            Bytes b1 = new Bytes(0);
            sb.append(paramVariable).append(".put(").
                    append(iParamClassName).append(".b1, ");
            sb.append(b1.toSourceCode(context)).append(");\r\n");
        }
        
        
        // Tags 82 and 83 are matched with containsKey, mirroring saveXml, and use the tag82 and
        // tag83 constants.
        if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)")) {
            Bytes tag82 = (Bytes) _parameters.get("Cumulative Granted Volatile Memory (82)");
            sb.append(paramVariable).append(".put(").
                    append(iParamClassName).append(".tag82, ");
            sb.append(tag82.toSourceCode(context)).append(");\r\n");
        }

        if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)")) {
            Bytes tag83 = (Bytes) _parameters.get("Cumulative Granted Non Volatile Memory (83)");
            sb.append(paramVariable).append(".put(").
                    append(iParamClassName).append(".tag83, ");
            sb.append(tag83.toSourceCode(context)).append(");\r\n");
        }
        
        
        Bytes parametersField = (Bytes)_parameters.get("Install parameters field");
        if (parametersField != null) {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".installParametersField, ");
            sb.append(parametersField.toSourceCode(context)).append(");\r\n");
        }

        IGpTokenParameter tokenParameter = (IGpTokenParameter)
                _parameters.get("Install token");
        if (tokenParameter != null) {
            // The token, like the privileges, builds its own variable, and the put line refers to
            // it by name.
            String tokenVariable = "tokenParam" + context.getTaskNumber();
            context.setVariable(tokenVariable);
            tokenParameter.toSourceCode(context);
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".installToken, ");
            sb.append(tokenVariable).append(");\r\n");
        }

        // The final call mirrors the branch in internalExecute: installAliasAID when the map holds
        // "Alias AIDs", otherwise install. The selectable flag is written as a literal, and each
        // generated line ends with CRLF.
        sb.append(context.getApplet()).append(_parameters.containsKey("Alias AIDs") ? ".installAliasAID(" : ".install(");
        sb.append(paramVariable).append(", ");
        sb.append(_makeSelectable ? "true" : "false").append(");");

        context.addTaskCode(sb.toString());
    }

    @Override
    public String toString(boolean result)
    {
        // With result true there is nothing to report, so an empty string is returned.
        if (result) {
            return "";
        }
        // For class A and instance B the text is "Install for Install, Applet class: A; Applet
        // instance: B". The semicolon appears only when both AIDs exist.
        StringBuffer sb = new StringBuffer("Install for Install,");
        Aid classAid = (Aid)_parameters.get("Applet Class AID");
        Aid instanceAid = (Aid)_parameters.get("Applet Instance AID");
        if (classAid != null) {
            sb.append(" Applet class: ").append(classAid.toString());
            if (instanceAid != null) {
                sb.append(";");
            }
        }
        if (instanceAid != null) {
            sb.append(" Applet instance: ").append(instanceAid.toString());
        }
        return sb.toString();
    }

    //
    // XML serialization helpers
    //

    public interface Xml
    {
        /**
         * Qualified name of the task's root element, which saveXml creates through
         * Util.Dom.createElementNs.
         */
        XmlElementName ElementName = new XmlElementName(
            "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "InstallForAliasTask");
        /**
         * Attribute and child element local names shared by loadXml and saveXml. Changing one of
         * them stops files written with the old name from loading that field.
         */
        String NameAttributeName = "Name";
        String SelectableAttributeName = "Selectable";
        String BerLengthCodecAttributeName = "BerLengthCodec";
        String AppletClassAidElementName = "AppletClassAid";
        String AppletInstanceAidElementName = "AppletInstanceAid";
        String AppletAliasAidElementName = "AppletAliasAid";
        /**
         * Element for the alias parameters field, which is stored in the map as an Aid.
         */
        String AliasParameterName ="aliasParametersField";
        String PackageAidElementName = "PackageAid";
        String InstallParameterElementName = "InstallParameter";
        String TransientSpaceElementName = "TransientSpace";
        String NonVolatileSpaceElementName = "NonVolatileSpace";
        /**
         * The legacy raw-byte element names for CA and EA. loadXml still reads them when the
         * structured elements are absent, and saveXml still writes them next to the structured
         * ones.
         */
        String GsmSpecificParametersElementName = "GsmSpecificParameters";
        String ContactlessProtocolParametersElementName = "ContactlessProtocolParameters";
        String UserInteractionParametersElementName = "UserInteractionParameters";
        String AdditionalContactlessParametersElementName = "AdditionalContactlessParameters";
        String CumulativeGrantedVolatileMemoryElementName = "CumulativeGrantedVolatileMemory";
        String CumulativeGrantedNonVolatileMemoryElementName = "CumulativeGrantedNonVolatileMemory";
        String UiccSystemSpecificParametersElementName = "UiccSystemSpecificParameters";
        String ProprietaryInformationElementName = "ProprietaryInformation";

        /**
         * Raw Bytes form of B0; its structured form uses the AdditionalContactlessParameters
         * element instead.
         */
        String OtaSecurityContextElementName = "OtaSecurityContext";
        String RegisterWithBipControllerElementName = "RegisterWithBipController";
        String InstallParametersFieldElementName = "InstallParametersField";
    }

    /**
     * Defaults to true, the same value loadXml uses when the Selectable attribute is missing.
     */
    private boolean _makeSelectable = true;
    /**
     * Set by both constructors, so it is non-null once a task exists. loadXml replaces it as a
     * whole rather than editing it.
     */
    private Map _parameters;
}
