package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This task changes the PIN of an issuer security domain. The issuer security domain must be selected.
 * 
 */
public class ChangePinTask extends Task
{
    /**
     * Constants used in loading and saving to XML.
     */
    public interface Xml
    {
        /**
         * The name of the XML element that represents the task. Consists of namespace URI, name and default prefix.
         */
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt",
                "ChangePinTask");
        /**
         * Name of the &quot;Name&quot; XML attribute that holds the name of the task.
         */
        String NameAttributeName = "Name";
        /**
         * Name of the &quot;NewPin&quot; XML attribute that holds the new PIN value.
         */
        String NewPinAttributeName = "NewPin";
        /**
         * Name of the &quot;RetryLimit&quot; XML attribute that holds the retry limit.
         */
        String RetryLimitAttributeName = "RetryLimit";
    }

    private String _newPin;
    private int _retryLimit;

    /**
     * Loads the task from XML.
     * 
     * @param element
     *            the XML element storing the task
     * @throws XmlLoadException
     */
    public ChangePinTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Initializes a new instance.
     * 
     * @param newPin
     *            the new PIN value, digits only, length of 4 to 12 digits
     * @param retryLimit
     *            the retry limit, must be in the range {@code [3,...,15]}
     */
    public ChangePinTask(String newPin, int retryLimit)
    {
        assignParameters(newPin, retryLimit);
    }

    private void assignParameters(String newPin, int retryLimit)
    {
        // Length is checked first. A missing XML attribute arrives as an empty string and fails
        // here.
        if (newPin.length() < 4 || newPin.length() > 12)
            throw new IllegalArgumentException("illegal PIN length");

        long number;
        try
        {
            // Parsing rejects letters and other non-numeric text. The original string is stored,
            // so leading zeros such as in "0042" are kept.
            number = Long.parseLong(newPin);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("illegal PIN");
        }
        // This rejects a leading sign, e.g. "-1234" or "+1234", and any character other than 0 to 9.
        if (number < 0 || !newPin.matches("[0-9]+"))
            throw new IllegalArgumentException("illegal PIN");

        // The accepted range is 3 to 15, both inclusive.
        if (retryLimit < 3 || retryLimit > 15)
            throw new IllegalArgumentException("retry limit out of range");

        // Fields are set only after every check passes, so a rejected call leaves the previous
        // values in place.
        _newPin = newPin;
        _retryLimit = retryLimit;
    }

    /**
     * Returns the new PIN.
     * 
     * @return new PIN
     */
    public String getNewPin()
    {
        return _newPin;
    }

    /**
     * Returns the retry limit.
     * 
     * @return retry limit
     */
    public int getRetryLimit()
    {
        return _retryLimit;
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
        engine.getSelectedIssuerSecurityDomain().changePin(_newPin, _retryLimit);
    }

    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);
            String newPin = element.getAttribute(Xml.NewPinAttributeName);
            // The retry limit is read as decimal with a default of 3, matching the
            // Integer.toString form written by saveXml.
            int retryLimit = Util.Dom.getAttributeValue(element, Xml.RetryLimitAttributeName, 10, 3);
            assignParameters(newPin, retryLimit);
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
            element.setAttribute(Xml.NewPinAttributeName, _newPin);
            element.setAttribute(Xml.RetryLimitAttributeName, Integer.toString(_retryLimit));
            node.appendChild(element);
            return element;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        if (!context.checkState(ICardComponent.Type.IssuerSecurityDomain, this))
        {
            return;
        }

        StringBuffer result = new StringBuffer();
        result.append(context.getApplet()).append(".changePin(");
        result.append("\"").append(_newPin).append("\", ").append(_retryLimit).append(");");

        context.addTaskCode(result.toString());
    }

    @Override
    public String toString(boolean detailed)
    {
        if (detailed)
            return "";
        return "Change PIN";
    }
}
