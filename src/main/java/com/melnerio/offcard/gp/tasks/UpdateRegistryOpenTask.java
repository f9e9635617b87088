/*
 * A task that applies registry update parameters through the engine's selected security domain,
 * held in a map under three fixed string keys: contactless protocol parameters, a registry update
 * parameters field and a token. Each key is optional, and the constructor check, XML load and
 * save, and code generation all work with these same three keys and ignore any others. XML loading
 * takes at most one token, trying a GpToken element first, then a delegated management key set,
 * then a DES delegated management key set. Code generation emits a HashMap filled under
 * IRegistryUpdateParameters constants, followed by an updateRegistry call on the applet variable.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.ContactlessProtocolParameters;
import com.melnerio.offcard.gp.util.IRegistryUpdateParameters;
import com.melnerio.offcard.terminal.TerminalException;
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
 * Updates registry data associated with the OPEN of a card.
 * 
 * @see IRegistryUpdateParameters
 * 
 */
public class UpdateRegistryOpenTask extends Task
{
    /**
     * XML content definitions.
     */
    public interface Xml
    {
        /**
         * Update Registry Open element.
         */
        static final XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "UpdateRegistryOpenTask");

        /**
         * The optional task name.
         */
        static final String NameAttributeName = "Name";

        /**
         * Contactless Protocol Parameters element.
         */
        static final String ContactlessProtocolParametersElementName = "ContactlessProtocolParameters";

        /**
         * Registry Update Parameters Field element.
         */
        static final String RegistryUpdateParametersFieldElementName = "RegistryUpdateParametersField";
    }
    
    /**
     * Values are expected to be Bytes for the parameters field, IGpTokenParameter for the token
     * and ContactlessProtocolParameters for the contactless entry.
     */
    private Map _parameters;
    
    /**
     * Creates a task object for an XML DOM element.
     * 
     * @param element
     *            the XML DOM node for the task element.
     * @throws XmlLoadException if the XML element value cannot be parsed.
     */
    public UpdateRegistryOpenTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Creates a update registry OPEN task object.
     * 
     * @param parameters
     *            the parameters to be updated.
     * @throws IllegalArgumentException
     *             if the parameter map is null or one of the parameters is illegal.
     * @see IRegistryUpdateParameters
     */
    public UpdateRegistryOpenTask(Map parameters)
    {
        // A null map makes get throw, and a value of the wrong type makes its cast throw; both
        // become IllegalArgumentException. A missing key yields null, which casts without error,
        // so an empty map is accepted.
        try
        {
            // the casts validate the parameter types
            Bytes rupField = (Bytes)parameters.get("Registry update parameters field");
            IGpTokenParameter token = (IGpTokenParameter)parameters.get("Registry update token");
            ContactlessProtocolParameters a0 = (ContactlessProtocolParameters)parameters.get("Contactless Protocol Parameters (A0)");
        }
        catch (IllegalArgumentException e)
        {
            // This is rethrown as it is, because the broader Exception clause below would
            // otherwise wrap it a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("illegal parameter", e);
        }

        // The caller's map is stored as it is, and getParameters returns that same object, so
        // changes made by the caller later are seen at execution.
        _parameters = parameters;
    }

    /**
     * Gets the registry update parameters to be updated by OPEN.
     */
    public Map getParameters()
    {
        return _parameters;
    }

    /**
     * {@inheritDoc}
     */
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
        // This is the selected security domain of any kind, not specifically the issuer security
        // domain used by other tasks.
        IGpSecurityDomain sd = engine.getSelectedSecurityDomain();
        sd.updateRegistry(_parameters);
    }

    /**
     * {@inheritDoc}
     */
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _name = element.getAttribute("Name");
            // A fresh map is filled and assigned only at the end, so a load that fails partway
            // leaves the previous parameters in place.
            Map parameters = new HashMap();
            Element a0 = Util.Dom.getElementByTagNameNs(element, "ContactlessProtocolParameters");
            // An absent child element just leaves its key out of the map.
            if (a0 != null)
            {
                parameters.put("Contactless Protocol Parameters (A0)", new ContactlessProtocolParameters(new Bytes(a0)));
            }

            Element parametersField = Util.Dom.getElementByTagNameNs(element, "RegistryUpdateParametersField");
            if (parametersField != null)
            {
                parameters.put("Registry update parameters field", new Bytes(parametersField));
            }

            // Only the first token kind found is read. If a GpToken element is present, any key
            // set elements are ignored.
            Element tokenParameter = Util.Dom.getElementByTagNameNs(element, GpToken.Xml.ElementName.getLocalName());
            if (tokenParameter != null)
            {
                parameters.put("Registry update token", new GpToken(tokenParameter));
            }
            else
            {
                tokenParameter = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
                if (tokenParameter != null)
                {
                    parameters.put("Registry update token", new GpDelegatedManagementKeySet(tokenParameter));
                }
                else
                {
                    tokenParameter = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
                    if (tokenParameter != null)
                    {
                        parameters.put("Registry update token", new GpDelegatedManagementDesKeySet(tokenParameter));
                    }
                }
            }

            _parameters = parameters;
        }
        catch (XmlLoadException e)
        {
            // Load errors raised by the nested parameter constructors pass through unchanged, and
            // any other failure is wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            if (_name.length() > 0) element.setAttribute("Name", _name);

            // Each entry is saved only when present, in the order contactless parameters,
            // parameters field, token.
            ContactlessProtocolParameters a0 = (ContactlessProtocolParameters)_parameters.get("Contactless Protocol Parameters (A0)");
            if (a0 != null)
            {
                a0.toBytes().saveXml(element, namespaceUri, prefix, "ContactlessProtocolParameters");
            }

            Bytes parametersField = (Bytes)_parameters.get("Registry update parameters field");
            if (parametersField != null)
            {
                new Bytes(parametersField).saveXml(element, namespaceUri, prefix, "RegistryUpdateParametersField");
            }

            IGpTokenParameter token = (IGpTokenParameter)_parameters.get("Registry update token");
            if (token != null)
            {
                // loadXml recognizes a token only under the local element names of GpToken,
                // GpDelegatedManagementKeySet or GpDelegatedManagementDesKeySet.
                token.saveXml(element, namespaceUri, prefix, null);
            }
            // The element is appended to the parent only after all of its children have been
            // written.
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
     * {@inheritDoc}
     */
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        // If the state check for a security domain fails, no code is generated.
        if (!context.checkState(ICardComponent.Type.SecurityDomain, this)) return;

        String mapClassName = context.addImport(Map.class);
        String hashMapClassName = context.addImport(HashMap.class);
        String iParamClassName = context.addImport(IRegistryUpdateParameters.class);

        // The task number is added to the name, so task 3 declares "parameters3" and tasks with
        // different numbers do not clash.
        String paramVariable = "parameters" + context.getTaskNumber();

        StringBuffer sb = new StringBuffer();
        sb.append(mapClassName).append(" ").append(paramVariable).append(" = new ");
        sb.append(hashMapClassName).append("();\r\n");

        // Only the byte form of the contactless parameters is needed for the generated put, so the
        // value is read through IBytesSerializable.
        IBytesSerializable a0 = (IBytesSerializable)_parameters.get("Contactless Protocol Parameters (A0)");
        if (a0 != null)
        {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".a0, ");
            sb.append(a0.toBytes().toSourceCode(context)).append(");\r\n");
        }
        Bytes parametersField = (Bytes)_parameters.get("Registry update parameters field");
        if (parametersField != null)
        {
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".registryUpdateParametersField, ");
            sb.append(parametersField.toSourceCode(context)).append(");\r\n");
        }

        IGpTokenParameter tokenParameter = (IGpTokenParameter)_parameters.get("Registry update token");
        if (tokenParameter != null)
        {
            // The token variable name is given to the context before the token writes its own
            // code, and the put line below refers to that same name.
            String tokenVariable = "tokenParam" + context.getTaskNumber();
            context.setVariable(tokenVariable);
            tokenParameter.toSourceCode(context);
            sb.append(paramVariable).append(".put(").append(iParamClassName).append(".registryUpdateToken, ");
            sb.append(tokenVariable).append(");\r\n");
        }
        // With an applet variable "sd" and task number 3, this ends with
        // "sd.updateRegistry(parameters3);".
        sb.append(context.getApplet()).append(".updateRegistry(").append(paramVariable).append(");");

        context.addTaskCode(sb.toString());
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString(boolean result)
    {
        // The result form is empty, and the description is fixed text that shows none of the
        // parameters.
        if (result) return "";

        StringBuffer sb = new StringBuffer("Update Registry OPEN");
        return sb.toString();
    }
}
