package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A task that replaces keys in a card.
 *
 */
public class PutKeyTask extends Task
{
    /**
     * The name of the XML element for a {@link com.melnerio.offcard.gp.tasks.PutKeyTask}.
     */
    public interface Xml
    {
        /** The name of the XML element for a {@link PutKeyTask}. */
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "PutKeyTask");

        /** The name of the Name attribute. */
        String NameAttributeName = "Name";
        /** The name of the OldVersion attribute. */
        String OldVersionAttributeName = "OldVersion";
    }

    /**
     * _keySet is never null once either constructor has run. _dek may be null, which means no data
     * encryption key set is sent, saved or generated.
     */
    private IGpKeySet  _keySet;
    private int        _oldKeySetVersion;
    private IGpDataEncryptionKeySet _dek;

    /**
     * Creates a new task instance with data loaded from an XML element.
     * @param	element			the XmlElement to load the task data from
     * @throws  XmlLoadException
     */
    public PutKeyTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Creates a new task instance to replace the given old key set version by the new key set.
     * @param oldKeySetVersion the old card key set version
     * @param keySet the new key set
     */
    public PutKeyTask(int oldKeySetVersion, IGpKeySet keySet)
    {
        // The old version must pass the same byte check that loadXml applies, because saveXml
        // writes it back as a single hex byte.
        Bytes.assertByte(oldKeySetVersion);
        Util.assertParameter(keySet);

        _oldKeySetVersion = oldKeySetVersion;
        _keySet           = keySet;
    }

    /**
     * Creates a new task instance to replace the given old key set version by the new key set.
     * @param oldKeySetVersion the old card key set version
     * @param keySet the new key set
     * @param dek the new data encryption key set
     */
    public PutKeyTask(int oldKeySetVersion, IGpKeySet keySet, IGpDataEncryptionKeySet dek)
    {
        Bytes.assertByte(oldKeySetVersion);
        Util.assertParameter(keySet);

        _oldKeySetVersion = oldKeySetVersion;
        _keySet           = keySet;
        // A null dek is accepted here and behaves like the two-argument constructor.
        _dek = dek;
    }

    /** Returns the data encryption key set to load. */
    public IGpDataEncryptionKeySet getDataEncKeySet()
    {
        return _dek;
    }

    /** Returns the data encryption key set to load. */
    public GpDataEncryptionKeySet getDek()
    {
        // Returns null both when there is no DEK and when the DEK is some other
        // IGpDataEncryptionKeySet implementation. Use getDataEncKeySet for the stored value.
        return (_dek instanceof GpDataEncryptionKeySet) ? ((GpDataEncryptionKeySet)_dek) : null;
    }

    /** Returns the new key set to load. */
    public IGpKeySet getKeySet()
    {
        return _keySet;
    }

    /** Returns the old key set version of the keys to replace. */
    public int getOldKeySetVersion()
    {
        return _oldKeySetVersion;
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(com.melnerio.offcard.gp.tasks.ITaskEngine, com.melnerio.offcard.gp.card.securechannel.GpChannelState)
     */
    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState currentState) throws TerminalException
    {
        // Keys go to whichever security domain the engine has selected. _dek is passed through
        // even when it is null.
        engine.getSelectedSecurityDomain().putKey(_oldKeySetVersion, _keySet, _dek);
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#loadXml(org.w3c.dom.Element)
     */
    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        Element[] children;

        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);
            // OldVersion is read as hex to match what saveXml writes, with 0 as the fallback.
            // toString shows a version of 0 as a key set creation.
            _oldKeySetVersion = Bytes.assertByte(Util.Dom.getAttributeValue(element, Xml.OldVersionAttributeName, 16, 0));

            children = Util.Dom.getChildElements(element);
            // The first child element must be the key set. With no children, the index failure is
            // wrapped as an XmlLoadException by the catch below.
            _keySet = (IGpKeySet)ModelTransformer.createModelFromXmlNode(children[0]);

            // A second child is taken as the DEK. Any further children are ignored.
            if (children.length > 1)
                _dek = (IGpDataEncryptionKeySet)ModelTransformer.createModelFromXmlNode(children[1]);
            else
                _dek = null;
        }
        catch (XmlLoadException e)
        {
            // Rethrown as is, so a load error is not wrapped a second time.
            throw e;
        }
        catch(Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public Element saveXml(Element parentElement, String namespaceUri, String prefix, String localName) throws XmlSaveException
    {
        Element element;

        try
        {
            element = Util.Dom.createElementNs(parentElement, namespaceUri, prefix, localName, Xml.ElementName);

            // An empty name is omitted, and DOM getAttribute returns "" for a missing attribute,
            // so it loads back unchanged.
            if (_name.length() > 0)
                element.setAttribute(Xml.NameAttributeName, _name);

            element.setAttribute(Xml.OldVersionAttributeName, Util.byteToHexString(_oldKeySetVersion));

            // Child order must stay key set first, DEK second, because loadXml reads them by
            // position.
            _keySet.saveXml(element, namespaceUri, prefix, null);

            if (_dek != null)
                _dek.saveXml(element, namespaceUri, prefix, null);

            parentElement.appendChild(element);
        }
        catch (XmlSaveException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new XmlSaveException(this, e);
        }

        return element;
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#toSourceCode(com.melnerio.offcard.gp.tasks.ITaskCodeGenerationContext)
     */
    @Override
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        String  keyVarName, dekVarName;
        StringBuffer sb;

        if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
            return;

        // Names carry the task number so that several put-key tasks in one generated program do
        // not clash. For example, task 3 yields keySet3 and dek3.
        keyVarName = "keySet" + context.getTaskNumber();
        context.setVariable(keyVarName);
        _keySet.toSourceCode(context);

        dekVarName = null;
        if (_dek != null)
        {
            dekVarName = "dek" + context.getTaskNumber();
            context.setVariable(dekVarName);
            _dek.toSourceCode(context);
        }

        sb = new StringBuffer();
        // With a DEK this yields "<applet>.putKey(0x<old version>, keySet3, dek3);".
        sb.append(context.getApplet()).append(".putKey(0x").append(Util.byteToHexString(_oldKeySetVersion));
        sb.append(", ").append(keyVarName);
        if (_dek != null)
            sb.append(", ").append(dekVarName);
        sb.append(");");
        context.addTaskCode(sb.toString());
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#toString(boolean)
     */
    @Override
    public String toString(boolean resultOnly)
    {
        int newKeySetVersion;

        if (resultOnly) return "";

        StringBuffer sb = new StringBuffer();
        sb.append("Put Key, ");

        newKeySetVersion = _keySet.getKeySetVersion();
        // An old version of 0 means create. An unchanged version means the keys are modified in
        // place. Anything else is a replacement of one version by another.
        if (_oldKeySetVersion == 0)
            sb.append("Create version: ").append(Util.byteToHexString(newKeySetVersion));
        else if (newKeySetVersion == _oldKeySetVersion)
            sb.append("Modify version: ").append(Util.byteToHexString(_oldKeySetVersion));
        else
            sb.append("Replace version: ").append(Util.byteToHexString(_oldKeySetVersion)).append(" by ").append(Util.byteToHexString(newKeySetVersion));

        sb.append("; Type: ").append(Legacy.getClassGetSimpleName(_keySet));
        return sb.toString();
    }
}
