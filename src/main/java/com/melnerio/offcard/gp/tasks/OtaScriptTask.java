/*
 * Turns an OTA script (a Macro of tasks, resolved through the URI cache) into command byte
 * strings, sends them over the selected applet's OTA channel and checks the reply.
 * getOtaScriptCommands rejects scripts with forbidden task types and reads a sequence counter from
 * the real applet. It then builds a second applet of the same class bound to a new
 * GpSecurityDomainChannel, runs every script task through an OtaScriptTaskEngine and returns that
 * channel's getCommands result. execute wraps this with channel-state handling and the optional
 * expected-response check, and the remaining methods handle XML round trips, generated Java source
 * and display text.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecurityDomainChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.VisaSecureChannelKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.lang.reflect.Constructor;

import org.w3c.dom.Element;

/**
 * Holds the script URI, an optional preloaded Macro and an optional expected response; _response
 * is written only by execute.
 */
public class OtaScriptTask extends Task
{
    /**
     * Element and attribute names shared by loadXml and saveXml, so both must use the same
     * constants for a saved task to load again.
     */
    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt",
            "OtaScriptTask");
        
        String OtaScriptElementName = "OtaScript";
        String UriAttributeName = "Uri";
        String ExpectedResponseElementName = "ExpectedResponse";
        String NameAttributeName = "Name";
        
    }
    
    /**
     * Scans only the top-level tasks and throws on the first one of a rejected type; an empty
     * script passes. Because instanceof is used, subclasses of a rejected type are rejected as
     * well.
     */
    public static void assertOtaScript(Macro otaScript) throws InvalidDataException
    {
        ITask[] tasks = otaScript.getTasks();
        
        for (int i = 0; i < tasks.length; i++)
        {
            // Authenticate tasks with a VisaSecureChannelKeySet are not allowed
            if (tasks[i] instanceof AuthenticateTask)
            {
                IGpSecureChannelKeySet keySet = ((AuthenticateTask) tasks[i]).getKeySet();
                
                if (keySet instanceof VisaSecureChannelKeySet)
                {
                    throw new InvalidDataException("VisaSecureChannelKeySet not supported in OTA script");
                }
            }
            
            // Tasks that are not allowed in an OTA script
            if (tasks[i] instanceof CloseOtaSessionTask)
            {
                throw new InvalidDataException("CloseOtaSessionTask not supported in OTA script");
            }
            
            if (tasks[i] instanceof ConnectCardTask)
            {
                throw new InvalidDataException("ConnectCardTask not supported in OTA script");
            }
            
            if (tasks[i] instanceof DisconnectCardTask)
            {
                throw new InvalidDataException("DisconnectCardTask not supported in OTA script");
            }
            
            // Rejecting nested Macros keeps the script flat, which is why the helper scans below
            // only look at the top-level task array.
            if (tasks[i] instanceof Macro)
            {
                throw new InvalidDataException("Macro not supported in OTA script");
            }
            
            if (tasks[i] instanceof OpenOtaSessionTask)
            {
                throw new InvalidDataException("OpenOtaSessionTask not supported in OTA script");
            }
            
            if (tasks[i] instanceof OtaScriptTask)
            {
                throw new InvalidDataException("OtaScriptTask not supported in OTA script");
            }
            
            if (tasks[i] instanceof ResetCardTask)
            {
                throw new InvalidDataException("ResetCardTask not supported in OTA script");
            }
            
            if (tasks[i] instanceof SelectAppletTask)
            {
                throw new InvalidDataException("SelectAppletTask not supported in OTA script");
            }
            
            if (tasks[i] instanceof SetCardTypeTask)
            {
                throw new InvalidDataException("SetCardTypeTask not supported in OTA script");
            }
        }
    }
    
    /**
     * Returns true as soon as one AuthenticateTask is found, so its result matches whether
     * getGpSecureChannelKeySet returns a task's key set.
     */
    private static boolean containsAuthenticateTask(Macro otaScript)
    {
        ITask[] tasks = otaScript.getTasks();
        
        for (int i = 0; i < tasks.length; i++)
        {
            if (tasks[i] instanceof AuthenticateTask)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Needs the applet's class to declare a public (IChannel, Aid) constructor, because
     * getConstructor finds only public ones. Any reflection or configure failure is reported as
     * InvalidDataException.
     */
    private static IGpApplet createOtaScriptApplet(Macro otaScript, IGpApplet applet)
        throws InvalidDataException
    {
        Aid aid = applet.getAid();
        
        Bytes sequenceCounter = getSequenceCounter(otaScript, applet);
        
        IGpSecureChannelKeySet keySet = getGpSecureChannelKeySet(otaScript);
        
        // The new channel starts from the sequence counter read from the card, so commands it
        // builds continue from the card's current counter.
        GpSecurityDomainChannel sdChannel = new GpSecurityDomainChannel(aid, sequenceCounter,
            new GpCardProductionLifeCycleData());
        
        // With no AuthenticateTask in the script the key set is null, and setKeySet is skipped.
        if( keySet != null )
            sdChannel.setKeySet(keySet);
        
        IGpApplet otaScriptApplet = null;
        
        try
        {
            Constructor constructor = applet.getClass().getConstructor(new Class[] {IChannel.class, Aid.class});
            
            otaScriptApplet = (IGpApplet) constructor.newInstance(new Object[] {sdChannel, aid});
            
            // Copies the GP version properties of the real applet so the new applet is configured
            // for the same card behaviour.
            otaScriptApplet.configure(applet.getGpVersion().getProperties());
            
            return otaScriptApplet;
        }
        catch (Exception e)
        {
            throw new InvalidDataException("failed to create OTA script applet");
        }
    }
    
    /**
     * Returns the key set of the first AuthenticateTask in script order, or null when there is
     * none; later AuthenticateTasks are ignored here.
     */
    private static IGpSecureChannelKeySet getGpSecureChannelKeySet(Macro otaScript)
    {
        IGpSecureChannelKeySet keySet = null;
        
        ITask[] tasks = otaScript.getTasks();
        
        for (int i = 0; i < tasks.length; i++)
        {
            if (tasks[i] instanceof AuthenticateTask)
            {
                return ((AuthenticateTask) tasks[i]).getKeySet();
            }
        }
        
        return keySet;
    }
    
    /**
     * Starts at 00 00 and asks the card only when the script authenticates. It first sends
     * INITIALIZE UPDATE to the real applet; if any step fails (status not 9000, short data, null
     * key set), it tries the C1 data object instead. If that also fails, it keeps 00 00.
     */
    private static Bytes getSequenceCounter(Macro otaScript, IGpApplet applet)
    {
        Bytes sequenceCounter = new Bytes("00 00");
        
        if( containsAuthenticateTask(otaScript) )
        {
            try
            {
                IGpSecureChannelKeySet keySet = getGpSecureChannelKeySet(otaScript);
            
                int keyVersion = keySet.getKeySetVersion();
                int keyIdentifier = keySet.getKeyIndex();
                
                // P2 carries the key index only when the Cmd.InitializeUpdate.P2Kid property is
                // true. For example, key index 1 with the property absent (default false) sends P2
                // = 0.
                if( keyIdentifier != 0 && 
                    !applet.getGpVersion().getProperties().getBooleanProperty("Cmd.InitializeUpdate.P2Kid", false) )
                {
                    keyIdentifier = 0;
                }
                
                // An 8-byte random host challenge goes in the command data, and Le 0x00 asks for
                // the full response.
                Bytes hostChallenge = Cryptography.getInstance().getRandom(8);
                
                CommandApdu initializeUpdate = new CommandApdu(IGpApduBuilder.Cla.Gp, IGpApduBuilder.Ins.InitializeUpdate, keyVersion, keyIdentifier,
                    hostChallenge, 0x00);
                
                ResponseApdu response = applet.send(initializeUpdate);
                response.setResponseMessages(GpResponseMessages.INITIALIZE_UPDATE);
                // checkStatus throws on any status other than 9000, which sends control to the C1
                // fallback below.
                response.checkStatus(0x9000, "INITIALIZE UPDATE");
                
                // Two bytes at offset 12 of the response data are taken; in the SCP02 layout,
                // offsets 0–9 are key diversification data, 10–11 key information, and 12–13 the
                // sequence counter.
                sequenceCounter = response.getData().getMid(12, 2);
            }
            catch (Exception e)
            {
                // fall back to the data object with tag C1 (if available)
                try
                {
                    sequenceCounter = applet.getData(new Tag("C1"));
                }
                catch (Exception e1)
                {
                    // ignore
                }
            }
        }
        
        return sequenceCounter;
    }
    
    
    /**
     * The URI is passed to UriCache.updateMacro together with _otaScript, and it is the only
     * script reference written to XML.
     */
    private String _uri;
    /**
     * Set only by the three-argument constructor; it is null after XML loading.
     */
    private Macro _otaScript;
    private Bytes _expectedResponse;
    /**
     * Marked transient, so Java serialization skips it. It stays null until execute sends at least
     * one command.
     */
    private transient Bytes _response;
    
    
    /**
     * Only the URI, name and expected response come from XML; _otaScript stays null.
     */
    public OtaScriptTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }
    
    public OtaScriptTask(String uri)
    {
        _uri = Util.assign(uri);
    }
    
    public OtaScriptTask(String uri, Bytes expectedResponse)
    {
        _uri = Util.assign(uri);
        _expectedResponse = expectedResponse;
    }
    
    public OtaScriptTask(String uri, Macro otaScript, Bytes expectedResponse)
    {
        _uri = Util.assign(uri);
        _otaScript = otaScript;
        _expectedResponse = expectedResponse;
    }
    
    /**
     * Captures the engine channel's state before building the commands and sets it back after
     * sending, because building contacts the real applet (INITIALIZE UPDATE or GET DATA).
     */
    public void execute(ITaskEngine engine) throws TerminalException
    {
        GpChannelState state = getChannelState(engine);
        
        IGpApplet applet = engine.getSelectedCardApplet();
        
        Bytes[] otaCommands = getOtaScriptCommands(_uri, _otaScript, applet, engine.getKeyRepository(), 
            engine.getCapDeserialization());
        
        // An empty command list sends nothing and leaves _response as it was before this call.
        if( otaCommands.length > 0 )
        {
            _response = applet.getOtaChannel().send(otaCommands);
        }
        
        engine.getChannel().setChannelState(state);
        
        // The comparison runs after the channel state has been set back, so a mismatch throws
        // CardException without skipping that step.
        if( _expectedResponse != null && !_expectedResponse.equals(_response) )
            throw new CardException("Unexpected response bytes");
    }
    
    public Bytes getExpectedResponse()
    {
        return _expectedResponse;
    }
    
    /**
     * Public and static so generated source (see toSourceCode) can build the commands without a
     * task object. The order matters: resolve the macro, validate it, build the applet (which may
     * talk to the card), run the tasks in script order, then collect the commands.
     */
    public static Bytes[] getOtaScriptCommands(String uri, Macro otaScript, IGpApplet applet,
        GpKeyRepository keyRepository, ITaskEngine.CapContentDeserialization capDeserializationStrategy)
        throws TerminalException
    {
        Macro os = ITaskEngine.OtaScriptDeserialization.UriCache.updateMacro(otaScript, uri);
        
        assertOtaScript(os);
        
        IGpApplet otaScriptApplet = createOtaScriptApplet(os, applet);
        
        OtaScriptTaskEngine otaScriptEngine = new OtaScriptTaskEngine(otaScriptApplet, keyRepository);
        otaScriptEngine.setCapDeserialization(capDeserializationStrategy);
        
        ITask[] tasks = os.getTasks();
        
        for (int i = 0; i < tasks.length; i++)
        {
            // A failing task propagates its exception and stops the loop, so no partial command
            // list is returned.
            otaScriptEngine.execute(tasks[i]);
        }
        
        // The cast relies on the applet returning the channel passed to its constructor in
        // createOtaScriptApplet.
        return ((GpSecurityDomainChannel) otaScriptApplet.getChannel()).getCommands();
    }
    
    public String getOtaScriptUri()
    {
        return _uri;
    }
    
    public Bytes getResponse()
    {
        return _response;
    }
    
    /**
     * The OtaScript element is required, and a missing one surfaces as XmlLoadException. A missing
     * ExpectedResponse clears any previous expected response. Load exceptions pass through
     * unchanged; any other exception is wrapped.
     */
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);
            
            Element otaScriptElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.OtaScriptElementName);
            _uri = otaScriptElement.getAttribute(Xml.UriAttributeName);
            
            Element expectedResponse = Util.Dom.getElementByTagNameNs(element, Xml.ExpectedResponseElementName);
            
            if (expectedResponse != null)
            {
                _expectedResponse = new Bytes(expectedResponse);
            }
            else
            {
                _expectedResponse = null;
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
    
    /**
     * The Name attribute is written only when non-empty, and _name must not be null for that
     * check. _otaScript itself is not saved, only its URI.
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
            
            Element otaScriptElement = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.OtaScriptElementName);
            otaScriptElement.setAttribute(Xml.UriAttributeName, _uri);
            element.appendChild(otaScriptElement);
            
            if (_expectedResponse != null)
            {
                _expectedResponse.saveXml(element, namespaceUri, prefix, Xml.ExpectedResponseElementName);
            }
            
            parent.appendChild(element);
            
            return element;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }
    
    /**
     * Emits Java that repeats execute. With task number 3, it declares otaCommands3 and response3,
     * calls getOtaScriptCommands with a null macro so the script is resolved from the URI, and
     * uses a variable named keyRepository that the surrounding generated code must provide.
     */
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        if (!context.checkState(ICardComponent.Type.GpApplet, this))
        {
            return;
        }
        
        String taskClassName = context.addImport(OtaScriptTask.class);
        String strategyClassName = context.addImport(ITaskEngine.CapContentDeserialization.class);
        String bytesClassName = context.addImport(Bytes.class);

        String cmdVariable = "otaCommands" + context.getTaskNumber();
        String rspVariable = "response" + context.getTaskNumber();
        
        StringBuffer sb = new StringBuffer();

        sb.append(bytesClassName).append("[] ").append(cmdVariable).append(" = ");
        // Backslashes become forward slashes, so a path such as C:\scripts\a.xml does not turn
        // into escape sequences inside the generated string literal.
        sb.append(taskClassName).append(".getOtaScriptCommands(\"").append(_uri.replace('\\', '/')).append("\", null, ");
        sb.append(context.getApplet()).append(", keyRepository, ");
        sb.append(strategyClassName).append(".UriCache);\r\n");

        sb.append(bytesClassName).append(" ").append(rspVariable).append(" = null;\r\n");
        sb.append("if (").append(cmdVariable).append(".length > 0) ");
        sb.append(rspVariable).append(" = ").append(context.getApplet());
        sb.append(".getOtaChannel().send(").append(cmdVariable).append(");\r\n");

        // The expected-response check is emitted only when one is set, and it throws the same
        // CardException message as execute.
        if( _expectedResponse != null )
        {
            String exceptionClassName = context.addException(CardException.class);
            sb.append("if (!").append(_expectedResponse.toSourceCode(context));
            sb.append(".equals(").append(rspVariable).append(")) throw new ");
            sb.append(exceptionClassName).append("(\"Unexpected response bytes\");\r\n");
        }
        
        context.addTaskCode(sb.toString());
    }
    
    /**
     * With result true it shows the last response, or an empty string before any send; with result
     * false it shows the task label and URI.
     */
    public String toString(boolean result)
    {
        StringBuffer sb = new StringBuffer();
        
        if (result)
        {
            if (_response != null)
            {
                sb.append("Response: ").append(_response.toString());
            }
        }
        else
        {
            sb.append("OTA Script, ").append(_uri);
        }
        
        return sb.toString();
    }
}
