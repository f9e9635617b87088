/*
 * Macro task that opens an OTA session through the task engine, using a key set and OTA
 * parameters. When the task's update-counter flag is set, a counter shared by all instances can be
 * pushed into the key set before the session opens. The engine's answer on whether this is the
 * initial session is kept for callers. The task round-trips through XML, which clone also relies
 * on, and toSourceCode can emit equivalent Java calls.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Macro task OpenOtaSessionTask <br>
 *
 * @see ITaskEngine#openOtaSession(OtaKeySet,OtaParameters)
 */
public class OpenOtaSessionTask
        extends Task
        implements Serializable, Cloneable {

    /**
     * XML element interface
     */
    public interface Xml {

        /**
         * XML element name for {@link OpenOtaSessionTask} element
         */
        XmlElementName ElementName = new XmlElementName(MacroFile.NamespaceUri, MacroFile.Prefix, "OpenOtaSessionTask");

        /**
         * name attribute
         */
        String NameAttributeName = "Name";

        /**
         * update counter attribute name
         */
        String UpdateCounterAttributeName = "UpdateCounter";
    }

    private static final long serialVersionUID = 6499962937015854778L;

    /**
     * current counter, 5 bytes
     */
    private static transient Bytes _currentCounter = new Bytes(5);

    /**
     * Null resets the shared counter to a new 5-byte value. Any other value must be exactly 5
     * bytes long, and that Bytes object itself becomes the counter shared by all tasks.
     */
    public static void setCurrentCounter(Bytes currentCounter) {
        if (currentCounter == null)
            _currentCounter = new Bytes(5);
        else if (currentCounter.getLength() != 5)
            throw new IllegalArgumentException("wrong counter length");
        else
            _currentCounter = currentCounter;
    }

    /**
     * is initial session? -- cannot be serialized
     */
    private transient boolean _initialSession = true;

    /**
     * OTA KeySet
     */
    private OtaKeySet _keySet;

    /**
     * OTA parameters
     */
    private OtaParameters _parameters;

    /**
     * set key set counter to current counter if that is not lower
     */
    private boolean _updateCounter = false;

    /**
     * construct task from DOM element
     *
     * @param element {@link OpenOtaSessionTask} XML element
     * @throws XmlLoadException
     */
    public OpenOtaSessionTask(Element element)
            throws XmlLoadException {
        loadXml(element);
    }

    /**
     * construct task from arguments
     *
     * @param keySet     OTA key set
     * @param parameters OTA parameters
     */
    public OpenOtaSessionTask(OtaKeySet keySet, OtaParameters parameters) {
        // Both arguments are checked before assignment, so a task built this way starts with a key
        // set and parameters.
        Util.assertParameter(keySet);
        Util.assertParameter(parameters);
        _keySet = keySet;
        _parameters = parameters;
    }

    /*
     * clones via XML round trip
     */
    public Object clone() {
        // Cloning writes the task into a scratch Parent element and parses the written child back,
        // so the copy gets newly constructed key set and parameter objects. The transient
        // initial-session flag is not written, so the copy starts as true.
        try {
            Document document = Util.Dom.createDocument();
            Element element0 = document.createElementNS(null, "Parent");
            saveXml(element0, null, null, null);
            Element element1 = Util.Dom.getElementByTagNameNs(element0, Xml.ElementName.getLocalName());
            OpenOtaSessionTask task = new OpenOtaSessionTask(element1);
            return task;
        } catch (Exception ex) {
            // Any failure in that round trip is reported as a RuntimeException.
            throw new RuntimeException("internal error while cloning OpenOtaSessionTask");
        }
    }

    public void execute(ITaskEngine engine)
            throws TerminalException {
        if (isUpdateCounter()) {
            // Counters are compared as longs. With the shared counter at 16 and the key set at 12,
            // the key set takes the shared value; with the key set at 20 it stays unchanged, and
            // equal values also update.
            final long counter = _currentCounter.toLong();
            long keySetCounter = getKeySet().getCounter().toLong();
            if (counter >= keySetCounter)
                getKeySet().setCounter(_currentCounter);
        }
        // Set only by execution. Before that it is true for constructed tasks, but after
        // deserialization it is false, because field initializers do not run then.
        _initialSession = engine.openOtaSession(_keySet, _parameters);
    }

    public OtaKeySet getKeySet() {
        return _keySet;
    }

    public OtaParameters getParameters() {
        return _parameters;
    }

    public boolean isInitialSession() {
        return _initialSession;
    }

    public boolean isUpdateCounter() {
        return _updateCounter;
    }

    public void loadXml(Element element)
            throws XmlLoadException {
        try {
            _name = element.getAttribute(Xml.NameAttributeName);
            String flag = element.getAttribute(Xml.UpdateCounterAttributeName);
            // Only a case-insensitive "true" enables counter updating; a missing attribute reads
            // as an empty string and leaves the flag false.
            _updateCounter = (flag != null) && flag.toLowerCase().equals("true");
            // The key set and OTA parameters elements are both mandatory, and the asserted lookups
            // fail the load when either is absent.
            _keySet = new OtaKeySet(Util.Dom.getElementByTagNameNsAsserted(element, OtaKeySet.Xml.ElementName.getLocalName()));
            _parameters = new OtaParameters(Util.Dom.getElementByTagNameNsAsserted(element, OtaParameters.Xml.ElementName.getLocalName()));
        } catch (XmlLoadException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlLoadException(this, ex);
        }
    }

    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
            throws XmlSaveException {
        try {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            if (_name.length() > 0)
                element.setAttribute(Xml.NameAttributeName, _name);
            // The flag is always written explicitly, so loadXml restores it on reload and in
            // clone.
            element.setAttribute(Xml.UpdateCounterAttributeName, isUpdateCounter() ? "true" : "false");
            _keySet.saveXml(element, namespaceUri, prefix, null);
            _parameters.saveXml(element, namespaceUri, prefix, null);
            parent.appendChild(element);
            return element;
        } catch (XmlSaveException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlSaveException(this, ex);
        }
    }

    public void setKeySet(OtaKeySet otaKeySet) {
        _keySet = otaKeySet;
    }

    public void setParameters(OtaParameters otaParameters) {
        _parameters = otaParameters;
    }

    public void setUpdateCounter(boolean updateCounter) {
        _updateCounter = updateCounter;
    }

    public void toSourceCode(ITaskCodeGenerationContext ctx) {
        // A null component type is passed to the state check. If that check fails, or the context
        // does not accept opening the session, no code is generated.
        if (!ctx.checkState(null, this)) return;
        if (!ctx.openOtaSession(_keySet, _parameters)) return;
        // Variable names carry the task number, for example keySet4 and parameters4 for task 4.
        // Each name is registered before its object emits its own code, and the final call refers
        // to both.
        String var_keySet = "keySet" + ctx.getTaskNumber();
        ctx.setVariable(var_keySet);
        _keySet.toSourceCode(ctx);
        String var_parameters = "parameters" + ctx.getTaskNumber();
        ctx.setVariable(var_parameters);
        _parameters.toSourceCode(ctx);
        StringBuffer buffer = new StringBuffer();
        buffer.append(ctx.getApplet()).append(".openOtaSession(");
        buffer.append(var_keySet).append(", ").append(var_parameters).append(");");
        ctx.addTaskCode(buffer.toString());
    }

    /**
     * Contributes nothing to generated file names; otherwise returns a fixed label.
     */
    public String toString(boolean forFilenameOnly) {
        if (forFilenameOnly)
            return "";
        return "Open OTA Session";
    }
}
