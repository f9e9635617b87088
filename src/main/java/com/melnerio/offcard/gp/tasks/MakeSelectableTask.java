/*
 * Macro task that makes an installed applet instance selectable through the selected security
 * domain, then mirrors the result in the engine's card model. Its state is one parameter map keyed
 * by the strings "Applet Instance AID", "Application Privileges" and "Install token". The map is
 * filled either by the Map constructor, which checks value types, or by loadXml from a
 * MakeSelectableTask element. saveXml writes the map back to XML, toSourceCode emits equivalent
 * Java calls, and internalExecute runs it against a card.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.IAppletInstallParameters;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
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
 * Macro Task MakeSelectableTask <br>
 *
 * @see IGpSecurityDomain#makeSelectable(Map)
 */
public class MakeSelectableTask
        extends Task {

    /**
     * XML element interface
     */
    public interface Xml {

        /**
         * instance AID sub-element
         */
        String AppletInstanceAidElementName = "AppletInstanceAid";

        /**
         * default-selected privileges sub-element
         */
        String DefaultSelectedPrivilegeElementName = "DefaultSelectedPrivileg";

        /**
         * XML element name for {@link MakeSelectableTask} element
         */
        XmlElementName ElementName = new XmlElementName(MacroFile.NamespaceUri, MacroFile.Prefix, "MakeSelectableTask");

        /**
         * name attribute
         */
        String NameAttributeName = "Name";
    }

    /**
     * make selectable parameters
     */
    private Map _parameters;

    /**
     * construct task from DOM element
     *
     * @param element {@link MakeSelectableTask} element
     * @throws XmlLoadException
     */
    public MakeSelectableTask(Element element)
            throws XmlLoadException {
        // Parsing fills _name and _parameters; any problem surfaces as an XmlLoadException.
        loadXml(element);
    }

    /**
     * construct task
     *
     * @param parameters make selectable parameters <br>
     *                   {@link Aid} - Applet Instance AID,  <br> -- REQUIRED; <br>
     *                   {@link GpPrivileges} - Application Privileges, <br> -- REQUIRED;<br>
     *                   {@link IGpTokenParameter} - Install token, <br> -- optional
     * @throws IllegalArgumentException mandatory parameter missing or illegal parameter
     * @see IGpSecurityDomain#makeSelectable(Map)
     */
    @SuppressWarnings("unused")
    public MakeSelectableTask(Map parameters)
            throws IllegalArgumentException {
        // Each cast is the type check: a value of the wrong class throws ClassCastException, which
        // the generic catch turns into IllegalArgumentException. The AID and privileges must be
        // present; the install token may be absent, but if present it must implement
        // IGpTokenParameter.
        try {
            Object parameter;
            parameter = (Aid) parameters.get("Applet Instance AID");
            if (parameter == null)
                throw new IllegalArgumentException("Applet instance AID not specified");
            parameter = (GpPrivileges) parameters.get("Application Privileges");
            if (parameter == null)
                throw new IllegalArgumentException("privileges not specified");
            parameter = (IGpTokenParameter) parameters.get("Install token");
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalArgumentException("illegal parameter", ex);
        }
        // The caller's map itself is stored, so later changes to it change what the task executes,
        // saves and generates.
        _parameters = parameters;
    }

    /**
     * Returns the same map that execution, saving and code generation read.
     */
    public Map getParameters() {
        return _parameters;
    }

    protected void internalExecute(ITaskEngine engine, GpChannelState state)
            throws TerminalException {
        // The security domain sends the card command first and the engine's model is updated only
        // afterwards, so a TerminalException from makeSelectable leaves the model untouched.
        IGpSecurityDomain sd = engine.getSelectedSecurityDomain();
        sd.makeSelectable(_parameters);
        Aid aid = (Aid) _parameters.get("Applet Instance AID");
        GpPrivileges privs = (GpPrivileges) _parameters.get("Application Privileges");
        // Only when the privileges include DefaultSelected is the engine told that this instance
        // is now the default-selected applet.
        if (privs.hasPrivilege(GpPrivileges.ApplicationPrivilege.DefaultSelected))
            engine.updateDefaultSelected(aid);
        // The life cycle state is built from the encoding of the applet Selectable status, read as
        // an applet state for the security domain's GP version, and recorded against the AID.
        IGpLifeCycleState lcs = GpLifeCycleState.from(SetStatusTask.AppletLcs.Selectable.getEncoded(),
                ICardComponent.Type.Applet, sd.getGpVersion());
        engine.updateLifeCycleState(aid, lcs);
    }

    public void loadXml(Element element)
            throws XmlLoadException {
        try {
            // DOM getAttribute returns an empty string for a missing attribute, so _name is not
            // null after loading and the length check in saveXml works.
            _name = element.getAttribute(Xml.NameAttributeName);
            Map map = new HashMap();
            Element child;
            // The AID element is mandatory, and the asserted lookup fails the load when it is
            // absent.
            child = Util.Dom.getElementByTagNameNsAsserted(element, Xml.AppletInstanceAidElementName);
            map.put("Applet Instance AID", new Aid(child));
            // The XML records only the DefaultSelected flag. If the element is present, the
            // privileges hold exactly that one privilege; if it is absent, the privileges are an
            // empty GpPrivileges.
            child = Util.Dom.getElementByTagNameNs(element, Xml.DefaultSelectedPrivilegeElementName);
            GpPrivileges privileges;
            if (child != null)
                privileges = new GpPrivileges(new GpPrivileges.ApplicationPrivilege[]{GpPrivileges.ApplicationPrivilege.DefaultSelected});
            else
                privileges = new GpPrivileges();
            map.put("Application Privileges", privileges);
            // Install token candidates are tried in a fixed order: GpToken, then the
            // delegated-management key set, then its DES variant. The first element found wins,
            // and if none is found the map has no token entry.
            child = Util.Dom.getElementByTagNameNs(element, GpToken.Xml.ElementName.getLocalName());
            if (child != null) {
                map.put("Install token", new GpToken(child));
            } else {
                child = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
                if (child != null) {
                    map.put("Install token", new GpDelegatedManagementKeySet(child));
                } else {
                    child = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());

                    if (child != null) {
                        map.put("Install token", new GpDelegatedManagementDesKeySet(child));
                    }
                }
            }
            // The map is assigned only after every element has been parsed, so a failed load
            // leaves the previous parameters in place.
            _parameters = map;
        } catch (XmlLoadException ex) {
            // Load errors keep their type; any other exception becomes an XmlLoadException naming
            // this task.
            throw ex;
        } catch (Exception ex) {
            throw new XmlLoadException(this, ex);
        }
    }

    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
            throws XmlSaveException {
        try {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            Bytes bytes;
            // The Name attribute is written only when non-empty, which matches loadXml, where a
            // missing attribute reads as empty.
            if (_name.length() > 0)
                element.setAttribute(Xml.NameAttributeName, _name);
            // The AID is written as a byte element named AppletInstanceAid, which loadXml reads
            // back through the Aid element constructor.
            bytes = new Bytes((Aid) _parameters.get("Applet Instance AID"));
            bytes.saveXml(element, namespaceUri, prefix, Xml.AppletInstanceAidElementName);
            GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");
            // Only DefaultSelected is persisted, as an empty marker element. Other privileges in
            // the map are not written, so a reload yields either that one privilege or none.
            if (privileges.hasPrivilege(GpPrivileges.ApplicationPrivilege.DefaultSelected))
                element.appendChild(Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.DefaultSelectedPrivilegeElementName));
            IGpTokenParameter token = (IGpTokenParameter) _parameters.get("Install token");
            // The token is optional and is written only when the map holds one.
            if (token != null)
                token.saveXml(element, namespaceUri, prefix, null);
            parent.appendChild(element);
            return element;
        } catch (XmlSaveException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlSaveException(this, ex);
        }
    }

    public void toSourceCode(ITaskCodeGenerationContext ctx) {
        // No code is generated unless the context's state check for a security domain passes.
        if (!ctx.checkState(ICardComponent.Type.SecurityDomain, this)) return;
        String _Map = ctx.addImport(Map.class);
        String _HashMap = ctx.addImport(HashMap.class);
        String _IAppletParameters = ctx.addImport(IAppletInstallParameters.class);

        // Generated names carry the task number so that names from different tasks do not clash;
        // for task 3 this gives parameters3, privileges3 and installTokenParam3.
        String parameters = "parameters" + ctx.getTaskNumber();
        StringBuffer buffer = new StringBuffer();
        buffer.append(_Map).append(" ").append(parameters).append(" = ").append("new ").append(_HashMap).append("();\r\n");
        Aid aid = (Aid) _parameters.get("Applet Instance AID");
        if (aid != null) {
            // The generated code keys the map with IAppletInstallParameters constants rather than
            // the strings this class uses internally.
            buffer.append(parameters).append(".put(").append(_IAppletParameters).append(".appletInstanceAid, ").append(aid.toSourceCode(ctx)).append(");\r\n");
        }
        GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");
        if (privileges != null) {
            String var_privileges = "privileges" + ctx.getTaskNumber();
            // The variable name is registered on the context before the privileges generate their
            // own code, and the put line below refers to that same name; the install token below
            // follows the same pattern.
            ctx.setVariable(var_privileges);
            privileges.toSourceCode(ctx);
            buffer.append(parameters).append(".put(");
            buffer.append(_IAppletParameters).append(".applicationPrivileges, ");
            buffer.append(var_privileges).append(");\r\n");
        }
        IGpTokenParameter installToken = (IGpTokenParameter) _parameters.get("Install token");
        if (installToken != null) {
            String gpInstallTokenParam = "installTokenParam" + ctx.getTaskNumber();
            ctx.setVariable(gpInstallTokenParam);
            installToken.toSourceCode(ctx);
            buffer.append(parameters).append(".put(");
            buffer.append(_IAppletParameters).append(".installToken, ");
            buffer.append(gpInstallTokenParam).append(");\r\n");
        }
        // The final line calls makeSelectable on the context's applet expression with the map
        // built above, and the whole block is handed to the context as this task's code.
        buffer.append(ctx.getApplet()).append(".makeSelectable(").append(parameters).append(");");
        ctx.addTaskCode(buffer.toString());
    }

    public String toString(boolean forFilenameOnly) {
        // Returns an empty string when building file names, so this task adds nothing to a
        // generated name; otherwise it returns a label that includes the AID when one is present.
        if (forFilenameOnly) return "";
        StringBuffer buffer = new StringBuffer("Make Selectable");
        Aid Aid = (Aid) _parameters.get("Applet Instance AID");
        if (Aid != null)
            buffer.append(", Applet instance: ").append(Aid.toString());
        return buffer.toString();
    }
}
