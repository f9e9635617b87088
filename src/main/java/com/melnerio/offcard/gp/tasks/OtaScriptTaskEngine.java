/*
 * Implements ITaskEngine for the commands of an OTA script, with every call directed at one
 * applet. Its only state is that applet, a key repository and a CAP deserialization strategy.
 * Tasks are executed through the applet's channel, except that GET RESPONSE commands (INS C0) go
 * straight to the channel. Session, listener, reset, select and card-tracking calls do nothing or
 * return fixed values: the open calls report success, the is-open checks report false, and most
 * getters return null or empty reports.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

// task engine used by OtaScriptTask to build the commands for the OTA channel
public class OtaScriptTaskEngine implements ITaskEngine
{
    /**
     * Every task reaches the card through this applet and its channel; in OtaScriptTask this is
     * the applet built on the GpSecurityDomainChannel.
     */
    private IGpApplet _applet;
    private GpKeyRepository _keyRepository;
    /**
     * Defaults to Cache; OtaScriptTask replaces it with the caller's strategy before running any
     * task.
     */
    private CapContentDeserialization _capContentDeserialization = CapContentDeserialization.Cache;
    
    public OtaScriptTaskEngine(IGpApplet applet, GpKeyRepository keyRepository)
    {
        _applet = applet;
        _keyRepository = keyRepository;
    }
    
    public void addTaskListener(ITaskListener listener)
    {
        // not supported
    }
    
    public void closeHttpSession()
    {
        // not supported
    }
    
    public void closeOtaSession()
    {
        // not supported
    }
    
    public void disconnect(String disposition) throws TerminalException
    {
        // not supported
    }
    
    /**
     * SendApduTask and SendBytesTask commands with INS C0 are sent directly on the applet's
     * channel instead of through the task's own execute; every other task runs with this engine as
     * its engine. RuntimeExceptions and TerminalExceptions propagate unchanged; any other
     * exception becomes a TaskEngineException carrying only its toString text.
     */
    public void execute(ITask task) throws TerminalException
    {
        try
        {
            // commands with INS C0 are sent directly over the channel
            if( task instanceof SendApduTask )
            {
                SendApduTask sendApduTask = (SendApduTask) task;
                if( sendApduTask.getCommandApdu().getIns() == 0xC0 )
                {
                    // The cast requires the selected applet to be a GpApplet, and a
                    // ClassCastException would propagate as a RuntimeException.
                    GpApplet ca = (GpApplet) getSelectedCardApplet();
                    ca.getChannel().send(sendApduTask.getCommandApdu()); 
                    return;
                }
            }
            else
            if( task instanceof SendBytesTask )
            {
                SendBytesTask sendByteTask = (SendBytesTask) task;
                // For raw bytes, index 1 is the INS after the CLA byte; for example, 00 C0 00 00
                // 10 matches. The command needs at least two bytes.
                if( sendByteTask.getCommand().get(1) == 0xC0 )
                {
                    GpApplet ca = (GpApplet) getSelectedCardApplet();
                    ca.getChannel().send(sendByteTask.getCommand()); 
                    return;
                }
            }
        
            task.execute(this);
        }
        catch( RuntimeException ex ){ throw ex; }
        catch( Exception ex )
        {
            if( ex instanceof TerminalException )
            {
                throw (TerminalException) ex;
            }
            throw new TaskEngineException(ex.toString());
        }
    }
    
    /**
     * Both report methods return an empty string whatever the format or comment.
     */
    public String generateReport(String format) throws TerminalException
    {
        return "";
    }
    
    public String generateReport(String format, String comment) throws TerminalException
    {
        return "";
    }
    
    public CapContentDeserialization getCapDeserialization()
    {
        return _capContentDeserialization;
    }
    
    public GpCardType getCardType()
    {
        return null;
    }
    
    /**
     * Returns the applet's channel, so a task that asks the engine for a channel reaches the same
     * channel the applet uses.
     */
    public IChannel getChannel()
    {
        return _applet.getChannel();
    }
    
    public GpKeyRepository getKeyRepository()
    {
        return _keyRepository;
    }
    
    public OtaScriptDeserialization getOtaScriptDeserialization()
    {
        return null;
    }
    
    public Object getProperty(String key)
    {
        return null;
    }
    
    public ITaskRecorder getRecorder()
    {
        return null;
    }
    
    public IGpApplet getSelectedCardApplet()
    {
        return _applet;
    }
    
    /**
     * Succeeds only when the single applet also implements IGpIssuerSecurityDomain;
     * TaskEngineException is unchecked, since these methods declare no checked exception.
     */
    public IGpIssuerSecurityDomain getSelectedIssuerSecurityDomain()
    {
        IGpApplet applet = getSelectedCardApplet();
        
        if( applet instanceof IGpIssuerSecurityDomain )
        {
            return (IGpIssuerSecurityDomain) applet;
        }
        else
        {
            throw new TaskEngineException("Illegal state: issuer security domain not selected");
        }
    }
    
    public IGpSecurityDomain getSelectedSecurityDomain()
    {
        IGpApplet applet = getSelectedCardApplet();
        
        if( applet instanceof IGpSecurityDomain )
        {
            return (IGpSecurityDomain) applet;
        }
        else
        {
            throw new TaskEngineException("Illegal state: no security domain selected");
        }
    }
    
    /**
     * Always throws, even when the applet is a security domain; use getSelectedSecurityDomain for
     * that.
     */
    public IGpSecurityDomain getIssuerSecurityDomain()
    {
        throw new TaskEngineException("issuer security not available");
    }
    
    public boolean isHttpSessionOpen()
    {
        return false;
    }
    
    public boolean isOtaSessionOpen()
    {
        return false;
    }
    
    /**
     * Reports success without opening anything, so tasks that open a session can go on;
     * isHttpSessionOpen still reports false.
     */
    public boolean openHttpSession(IHttpParameters parameters) throws TerminalException
    {
        return true;
    }
    
    /**
     * Reports success without opening anything, while isOtaSessionOpen still reports false.
     */
    public boolean openOtaSession(OtaKeySet keySet, OtaParameters parameters) throws TerminalException
    {
        return true;
    }
    
    public void reconnect(IChannel channel)
    {
        // not supported
    }
    
    public void removeAllTaskListeners()
    {
        // not supported
    }
    
    public void removeTaskListener(ITaskListener listener)
    {
        // not supported
    }
    
    /**
     * Returns null, so a task that reads reset information from this engine gets null.
     */
    public IResetInfo reset(String initialization) throws TerminalException
    {
        // not supported
        
        return null;
    }
    
    /**
     * Returns null instead of select response bytes.
     */
    public Bytes select(Aid aid, ICardComponent.Type appletType) throws TerminalException
    {
        // not supported
        
        return null;
    }
    
    public void setCapDeserialization(CapContentDeserialization strategy)
    {
        _capContentDeserialization = strategy;
    }
    
    public void setCardType(GpCardType cardType)
    {
        // not supported
    }
    
    public void setDefaultOtaClassByte(int classByte)
    {
        // not supported
    }
    
    public void setOtaScriptDeserialization(OtaScriptDeserialization strategy)
    {
        // not supported
    }
    
    public void setProperty(String key, Object value)
    {
        // not supported
    }
    
    public void updateAssociatedSecurityDomain(Aid cardComponentAid, Aid securityDomainAid)
    {
        // not supported
    }
    
    public void updateCardApplet(ICardComponentProperties properties, ICardComponent.IStatusSubset subset)
    {
        // not supported
    }
    
    public void updateCardComponent(ICardComponentProperties properties, ICardComponent.IStatusSubset subset,
        Aid securityDomainAid)
    {
        // not supported
    }
    
    public void updateCardComponentProperties(ICardComponentProperties properties, ICardComponent.IStatusSubset subset,
        Aid securityDomainAid)
    {
        // not supported
    }
    
    public void updateCardComponentProperties(ICardComponentProperties[] properties,
        ICardComponent.IStatusSubset subset, Aid securityDomainAid)
    {
        // not supported
    }
    
    public void updateCardComponents(ICardComponentProperties[] properties, ICardComponent.IStatusSubset subset,
        Aid securityDomainAid)
    {
        // not supported
    }
    
    public void updateDefaultSelected(Aid cardComponentAid)
    {
        // not supported
    }
    
    public void updateDeletedComponents(Bytes[] cardComponentAids)
    {
        // not supported
    }
    
    public void updateLifeCycleState(Aid cardComponentAid, IGpLifeCycleState lifeCycleState)
    {
        // not supported
    }
}
