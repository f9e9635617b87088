package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.open.IAuthenticationStrategy;
import com.melnerio.offcard.gp.open.IInitialKeyInfoProvider;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This task implements the GlobalPlatform secure channels with different security levels and key sets.
 * 
 */
public class AuthenticateTask extends Task
{
    /**
     * Constants used in loading and saving the task to XML.
     */
    public interface Xml
    {
        /**
         * The name of the XML element that represents the task. Consists of namespace URI, name and default prefix.
         */
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt",
                "AuthenticateTask");
        /**
         * Name of the &quot;Name&quot; XML attribute that holds the name of the task.
         */
        String NameAttributeName = "Name";
        /**
         * Name of the &quot;Autodetection&quot; XML element that represents auto-detection of the key set.
         */
        String AutodetectionElementName = "Autodetection";
        /**
         * Name of the &quot;Version&quot; XML attribute that holds the key set version when auto-detection of the key
         * set is used.
         */
        String VersionAttributeName = "Version";
        /**
         * Name of the &quot;Identifier&quot; XML attribute that holds the key index when auto-detection of the key set
         * is used.
         */
        String IdentifierAttributeName = "Identifier";
        /**
         * Name of the &quot;SecurityLevel&quot; XML attribute that holds the security level.
         */
        String SecurityLevelAttributeName = "SecurityLevel";
    }

    /**
     * Version and index are used only in auto-detection mode, when no key set is held. loadXml
     * resets both to 0.
     */
    private int _keySetVersion;
    private int _keyIndex;
    private IGpSecureChannelKeySet _keySet;
    private GpSecureChannel.SecurityLevel _securityLevel;
    /**
     * Transient, so a task built from a strategy is saved as an explicit key set or as
     * auto-detection, never with its strategy.
     */
    private transient IAuthenticationStrategy _strategy;
    private transient GpSecureChannel.SecurityLevel _previousSecurityLevel;

    /**
     * Loads the task from XML.
     * 
     * @param element
     *            the XML element from which the data are to be loaded
     * @throws XmlLoadException
     */
    public AuthenticateTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Creates an instance for authentication using a customized authentication strategy. Mainly intended for
     * development of {@link IAuthenticationStrategy authentication strategies}
     * 
     * @param strategy
     *            the authentication strategy to be used
     */
    public AuthenticateTask(IAuthenticationStrategy strategy)
    {
        Util.assertParameter(strategy);
        _strategy = strategy;
    }

    /**
     * Initializes a new instance.
     * 
     * @param keySet
     *            the key set to be used for authentication
     * @param securityLevel
     *            the security level to be used
     */
    public AuthenticateTask(IGpSecureChannelKeySet keySet, GpSecureChannel.SecurityLevel securityLevel)
    {
        Util.assertParameter(keySet);
        Util.assertParameter(securityLevel);
        _keySet = keySet;
        _securityLevel = securityLevel;
    }

    /**
     * Initializes a new instance.
     * 
     * @param keySetVersion
     *            the version of the key set to be used for authentication
     * @param keyIndex
     *            the index of the key to be used for authentication.
     * @param securityLevel
     *            the security level to be used
     */
    public AuthenticateTask(int keySetVersion, int keyIndex, GpSecureChannel.SecurityLevel securityLevel)
    {
        _keySetVersion = keySetVersion;
        _keyIndex = keyIndex;
        _securityLevel = securityLevel;
    }

    /**
     * Returns the key set used for authentication. This method returns {@code null} if the instance of this class has
     * not been used for authentication yet.
     * 
     * @return key set
     */
    public IGpSecureChannelKeySet getKeySet()
    {
        return _keySet;
    }

    /**
     * Returns the key set version used when the key set is auto-detected.
     * 
     * @return key set version
     */
    public int getKeySetVersion()
    {
        return _keySetVersion;
    }

    /**
     * Returns the key index used when the key set is auto-detected.
     * 
     * @return key index
     */
    public int getKeyIndex()
    {
        return _keyIndex;
    }

    /**
     * Returns the security level that was active directly before authentication. This is typically
     * {@link GpSecureChannel.SecurityLevel#None None} but this is not necessarily the case.
     * 
     * @return previous security level
     */
    public GpSecureChannel.SecurityLevel getPreviousSecurityLevel()
    {
        return _previousSecurityLevel;
    }

    /**
     * Returns the security level that has been used for authentication.
     * 
     * @return security level
     */
    public GpSecureChannel.SecurityLevel getSecurityLevel()
    {
        return _securityLevel;
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
        IGpApplet applet = engine.getSelectedCardApplet();

        IGpSecureChannelInfo scInfo = applet.getKeySetCache().getSecureChannelInfo();

        // remember the security level before authentication
        _previousSecurityLevel = scInfo != null ? scInfo.getSecurityLevel() : GpSecureChannel.SecurityLevel.None;

        // The channel is marked unsecured before any command, so if a step below throws, the state
        // does not keep claiming the old level.
        state.setSecured(GpSecureChannel.SecurityLevel.None);

        // There are three modes: an explicit key set, a custom strategy, or auto-detection by
        // version and index from the key repository.
        if (_keySet != null)
        {
            applet.initializeUpdate(_keySet.getKeySetVersion(), _keySet.getKeyIndex());
            applet.initializeAuthentication(_keySet);
            applet.externalAuthenticate(_securityLevel);
        }
        else if (_strategy != null)
        {
            _strategy.authenticate(applet);
            IGpSecureChannelKeySet keySet = applet.getKeySetCache().getKeySet();
            if (keySet != null)
            {
                // The version and index are overwritten on this clone rather than on the object
                // held by the key set cache.
                _keySet = (IGpSecureChannelKeySet)keySet.clone();
                // Strategies that report initial key info record that version and index in place
                // of the ones held by the cached key set.
                if (_strategy instanceof IInitialKeyInfoProvider)
                {
                    IInitialKeyInfoProvider p = (IInitialKeyInfoProvider)_strategy;
                    _keySet.setKeySetVersion(p.getInitialKeySetVersion());
                    _keySet.setKeyIndex(p.getInitialKeyIndex());
                }
            }
            // The strategy constructor sets no level, so the level actually reached is read back
            // from the applet.
            _securityLevel = applet.getSecurityLevel();
        }
        else
        {
            // initializeUpdate returns the key set version in use, which can differ from the
            // requested one. The repository is searched with the returned version.
            int usedKeySetVersion = applet.initializeUpdate(_keySetVersion, _keyIndex);
            IGpSecureChannelKeySet keySet = applet
                    .initializeAuthentication((IGpSecureChannelKeySet[])engine.getKeyRepository().getKeySets(
                            IGpSecureChannelKeySet.class, applet.getAid(), usedKeySetVersion));
            // If no repository key set matched, _keySet stays null and the task is still saved in
            // auto-detection form. externalAuthenticate runs regardless.
            if (keySet != null)
            {
                _keySet = (IGpSecureChannelKeySet)keySet.clone();
                _keySet.setKeySetVersion(usedKeySetVersion);
                _keySet.setKeyIndex(_keyIndex);
            }
            applet.externalAuthenticate(_securityLevel);
        }
        // The new level is recorded only after every step above has returned without throwing.
        state.setSecured(_securityLevel);
    }

    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);

            // The security level is read as hex with a default of 0, matching the hex form written
            // by saveXml.
            int sl = Util.Dom.getAttributeValue(element, Xml.SecurityLevelAttributeName, 16, 0);
            _securityLevel = GpSecureChannel.SecurityLevel.from(sl);
            // Every mode field is cleared so that reloading an existing instance cannot leave a
            // stale strategy or key set behind.
            _strategy = null;
            _keySet = null;
            _keySetVersion = 0;
            _keyIndex = 0;
            Element elem = Util.Dom.getElementByTagNameNs(element, Xml.AutodetectionElementName);

            // An Autodetection child selects auto-detection. Otherwise the first child element is
            // read as a key set model.
            if (elem != null)
            {
                _keySetVersion = Util.Dom.getAttributeValue(elem, Xml.VersionAttributeName, 16, 0);
                _keyIndex = Util.Dom.getAttributeValue(elem, Xml.IdentifierAttributeName, 16, 0);
            }
            else
            {
                _keySet = (IGpSecureChannelKeySet)ModelTransformer.createModelFromXmlNode(Util.Dom
                        .getFirstChildElement(element));
            }
        }
        catch (XmlLoadException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    @Override
    public Element saveXml(Element node, String namespaceUri, String namespacePrefix, String elementName)
            throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(node, namespaceUri, namespacePrefix, elementName,
                    Xml.ElementName);
            if (_name.length() > 0)
                element.setAttribute(Xml.NameAttributeName, _name);

            if (_securityLevel != null)
                element.setAttribute(Xml.SecurityLevelAttributeName, Util.byteToHexString(_securityLevel.getEncoded()));

            // Once an execution has stored a key set, the task is saved with that explicit key set
            // instead of the Autodetection element.
            if (_keySet == null)
            {
                Element autoDetectNode = Util.Dom.createElementNs(element, namespaceUri, namespacePrefix,
                        Xml.AutodetectionElementName);
                autoDetectNode.setAttribute(Xml.VersionAttributeName, Util.byteToHexString(_keySetVersion));
                autoDetectNode.setAttribute(Xml.IdentifierAttributeName, Util.byteToHexString(_keyIndex));
                element.appendChild(autoDetectNode);
            }
            else
                _keySet.saveXml(element, namespaceUri, namespacePrefix, null);

            node.appendChild(element);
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

    @Override
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        if (!context.checkState(ICardComponent.Type.GpApplet, this))
        {
            return;
        }

        // Key information
        String slClass = context.addImport(GpSecureChannel.SecurityLevel.class);
        StringBuffer result = new StringBuffer();
        // The task number is appended so that several authenticate tasks in one generated source
        // get distinct variable names.
        String keySetVarName = "keySet" + context.getTaskNumber();
        context.setVariable(keySetVarName);

        if (_keySet != null)
        {
            _keySet.toSourceCode(context);
            result.append("int keySetVersion").append(context.getTaskNumber()).append(" = ");
            result.append(context.getApplet()).append(".initializeUpdate(");
            result.append(keySetVarName).append(".getKeySetVersion(), ");
            result.append(keySetVarName).append(".getKeyIndex());\r\n");
            result.append(context.getApplet()).append(".initializeAuthentication(").append(keySetVarName)
                    .append(");\r\n");
        }
        else
        {
            String keySetClass = context.addImport(IGpSecureChannelKeySet.class);
            result.append("int keySetVersion").append(context.getTaskNumber()).append(" = ");
            // Version and index are emitted as hex literals, e.g. 0x and then the hex digits of
            // _keySetVersion.
            result.append(context.getApplet()).append(".initializeUpdate(0x");
            result.append(Util.byteToHexString(_keySetVersion)).append(", 0x");
            result.append(Util.byteToHexString(_keyIndex)).append(");\r\n");
            result.append(keySetClass).append(" ").append(keySetVarName).append(" = ");
            result.append(context.getApplet()).append(".initializeAuthentication(");
            result.append("(").append(keySetClass).append("[])");
            result.append(" keyRepository.getKeySets(").append(keySetClass).append(".class");
            // The generated repository lookup uses the version returned by initializeUpdate, as
            // internalExecute does.
            result.append(", ").append(context.getApplet()).append(".getAid(), keySetVersion");
            result.append(context.getTaskNumber()).append("));\r\n");
        }
        // Authentication
        result.append(context.getApplet()).append(".externalAuthenticate(");
        result.append(slClass).append(".").append(Util.getStaticFieldName(_securityLevel)).append(");");
        context.addTaskCode(result.toString());
    }

    @Override
    public String toString(boolean detailed)
    {
        // Only the summary form carries text; the detailed form is always empty.
        if (detailed)
            return "";

        StringBuffer buf = new StringBuffer("Authenticate");
        if (_securityLevel != null)
            buf.append(", Security level: ").append(_securityLevel.toString());

        // Key information
        if (_keySet != null)
        {
            buf.append("; Key set version: ").append(Util.byteToHexString(_keySet.getKeySetVersion()));
        }
        return buf.toString();
    }
}
