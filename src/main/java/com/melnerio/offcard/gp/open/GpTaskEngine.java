/*
 * Runs card tasks against one GpEnvironment and keeps the environment's card component cache in
 * step with what the card reports. Each task runs under the environment lock: listeners are told
 * before and after it runs, and it is recorded only if it succeeds. Once a ChannelStateException
 * or ChannelClosedException escapes a task, the engine stays closed and accepts only
 * DisconnectCardTask. Selection, OTA and HTTP session methods change the selected proxy in the
 * cache. They also rewrite the channel state (selected AID, security level, TAR, class byte), and
 * openOtaSession reads that state back to decide whether to reset or select first. The update
 * methods merge properties into proxies, add, remove or recreate them, and fire
 * CardComponentEvents.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.tasks.DisconnectCardTask;
import com.melnerio.offcard.gp.tasks.ITask;
import com.melnerio.offcard.gp.tasks.ITaskEngine;
import com.melnerio.offcard.gp.tasks.ITaskListener;
import com.melnerio.offcard.gp.tasks.ITaskRecorder;
import com.melnerio.offcard.gp.tasks.TaskEngineException;
import com.melnerio.offcard.gp.tasks.TaskEvent;
import com.melnerio.offcard.gp.tasks.TaskRecorder;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only listeners, recorder, properties and deserialization settings itself; the channel,
 * lock, key repository and component cache all come from the GpEnvironment passed in.
 */
public class GpTaskEngine implements ITaskEngine {

    /**
     * AID of the applet that OTA sessions go through: openOtaSession selects it when needed, and
     * closeOtaSession records it as selected again.
     */
    private static final Aid GsmAppletAid = new Aid("D2 76 00 00 05 AA 3F 01");

    /**
     * A HashSet, so a listener added twice is notified once, and the order in which listeners are
     * notified is not fixed.
     */
    private Set _taskListeners = new HashSet();
    private GpEnvironment _open;
    private CapContentDeserialization _capContentDeserialization = CapContentDeserialization.Cache;
    private OtaScriptDeserialization _otaScriptDeserialization = OtaScriptDeserialization.Cache;
    /**
     * Class byte openOtaSession expects when the channel state has no TAR; an OTA request with any
     * other value forces a reset first.
     */
    private int _defaultOtaClassByte = 0x80;
    private TaskRecorder _recorder;
    /**
     * Set only by execute and never cleared here, so after a channel failure every later task
     * except DisconnectCardTask is skipped.
     */
    private boolean _closed;
    private Map _properties = new HashMap();

    public GpTaskEngine(GpEnvironment open) {
        _open = open;
        _recorder = new TaskRecorder();
    }

    public void addTaskListener(ITaskListener listener) {
        _taskListeners.add(listener);
    }

    /**
     * A null AID, or the ISD's own AID, maps to null, so a component associated with the ISD
     * carries no association; any other SD AID is returned unchanged.
     */
    private Aid assignSecurityDomainAid(Aid securityDomainAid) {
        if (securityDomainAid == null) {
            return null;
        }
        if (_open.getIssuerSecurityDomain().getAid().equals(securityDomainAid)) {
            return null;
        }
        return securityDomainAid;
    }

    /**
     * The properties' own associated SD takes priority over the caller's AID, and the choice then
     * goes through the ISD check above; for example, properties naming the ISD give null even if
     * the caller passed another SD.
     */
    private Aid assignSecurityDomainAid(Aid securityDomainAid, ICardComponentProperties properties) {
        Aid asdAid = properties.getAssociatedSdAid();
        return assignSecurityDomainAid(asdAid != null ? asdAid : securityDomainAid);
    }

    /**
     * Goes through getSelectedCardApplet, so with nothing selected it acts on a fresh unselected
     * GpApplet and closes nothing unless its HTTP channel is open.
     */
    public void closeHttpSession() {
        IGpApplet applet = getSelectedCardApplet();
        if (applet.getHttpChannel().isOpen()) {
            applet.closeHttpSession();
        }
    }

    /**
     * Does nothing unless the OTA channel is open; after closing it, the channel state shows
     * GsmAppletAid with no security, null TAR and class byte -1, and the cache's selected applet
     * becomes whatever the cache holds for that AID.
     */
    public void closeOtaSession() {
        IGpApplet applet = getSelectedCardApplet();
        if (applet.getOtaChannel().isOpen()) {
            applet.closeOtaSession();
            setChannelState(GsmAppletAid, GpSecureChannel.SecurityLevel.None, null, -1);
            _open.getCardComponentCache().setSelectedCardApplet(_open.getCardComponentCache().getCardApplet(GsmAppletAid, false));
        }
    }

    /**
     * Only an ICardChannel can be closed; any other channel type ends in TerminalException before
     * the cache is touched, while a successful close empties the whole component cache.
     */
    public void disconnect(String disposition) throws TerminalException {
        try {
            ((ICardChannel) getChannel()).close(disposition);
        } catch (ClassCastException ignore) {
            throw new TerminalException("Channel does not support disconnect operation");
        }

        _open.getCardComponentCache().clear();
    }

    /**
     * On a closed engine, every task other than DisconnectCardTask returns at once with no event
     * and no recording.
     */
    public void execute(ITask task) throws TerminalException {
        if (_closed && !(task instanceof DisconnectCardTask)) {
            return;
        }

        // The lock spans the listener callbacks as well as the task, and the finally releases it
        // on every exit path.
        _open.lock();
        try {
            fireTaskEvent(task, false, null);

            try {
                task.execute(this);
                // Recording comes before the executed event and is skipped whenever the task
                // throws.
                _recorder.record(task);
                fireTaskEvent(task, true, null);
            } catch (RuntimeException e) {
                fireTaskEvent(task, true, e);
                throw e;
            } catch (ChannelStateException e) {
                _closed = true;
                fireTaskEvent(task, true, e);
                throw e;
            } catch (ChannelClosedException e) {
                _closed = true;
                fireTaskEvent(task, true, e);
                throw e;
            } catch (TerminalException e) {
                fireTaskEvent(task, true, e);
                throw e;
            }
        } finally {
            _open.unlock();
        }
    }

    /**
     * The event is built only when there are listeners, and it carries the selected applet proxy
     * at the moment of firing. A non-null exception always means taskFailed; otherwise executed
     * picks taskExecuted over taskExecuting.
     */
    private void fireTaskEvent(ITask task, boolean executed, Exception e) {
        if (_taskListeners.isEmpty() == false) {
            TaskEvent event = new TaskEvent(task, _open.getCardComponentCache().getSelectedCardApplet(), e);
            // Works on an array copy, so a listener can add or remove listeners during its
            // callback without disturbing this loop.
            ITaskListener[] listeners = (ITaskListener[]) _taskListeners.toArray(new ITaskListener[_taskListeners.size()]);

            for (int i = 0; i < listeners.length; i++) {
                if (e != null) {
                    listeners[i].taskFailed(event);
                } else if (executed) {
                    listeners[i].taskExecuted(event);
                } else {
                    listeners[i].taskExecuting(event);
                }
            }
        }
    }

    /**
     * Same as the two-argument form with a null comment.
     */
    public String generateReport(String format) throws TerminalException {
        return generateReport(format, null);
    }

    /**
     * The recorder is paused only if it was recording, and the finally resumes it only in that
     * case, so a recorder that was already paused stays paused. XmlSaveException is wrapped in
     * TerminalException.
     */
    public String generateReport(String format, String comment) throws TerminalException {
        boolean pauseRecording = _recorder.isRecording();
        if (pauseRecording) {
            _recorder.pause();
        }

        try {
            return _open.internalGenerateReport(format, comment);
        } catch (XmlSaveException e) {
            throw new TerminalException(e);
        } finally {
            if (pauseRecording) {
                _recorder.resume();
            }
        }
    }

    public CapContentDeserialization getCapDeserialization() {
        return _capContentDeserialization;
    }

    /**
     * Reads the card type through a static GpEnvironment method rather than through this engine's
     * environment.
     */
    public GpCardType getCardType() {
        return GpEnvironment.getCardType();
    }

    public IChannel getChannel() {
        return _open.getChannel();
    }

    /**
     * Falls back to a new GpChannelState when the channel holds none or holds another type. The
     * new object is not stored on the channel until setChannelState writes it back.
     */
    private GpChannelState getChannelState() {
        GpChannelState state = null;
        try {
            state = (GpChannelState) getChannel().getChannelState();
        } catch (ClassCastException ignore) {
            // ignore
        }

        if (state == null) {
            state = new GpChannelState();
        }

        return state;
    }

    public GpKeyRepository getKeyRepository() {
        return _open.getKeyRepository();
    }

    public OtaScriptDeserialization getOtaScriptDeserialization() {
        return _otaScriptDeserialization;
    }

    public Object getProperty(String key) {
        return _properties.get(key);
    }

    public ITaskRecorder getRecorder() {
        return _recorder;
    }

    /**
     * With nothing selected, it wraps a new GpApplet on the current channel in a proxy that is not
     * added to the cache. Any failure other than TaskEngineException becomes a TaskEngineException
     * with a generic message, and the original cause is not attached.
     */
    public IGpApplet getSelectedCardApplet() {
        try {
            CardAppletProxy appletProxy = _open.getCardComponentCache().getSelectedCardApplet();

            if (appletProxy == null) {
                IGpApplet applet = new GpApplet(_open.getChannel(), null);
                appletProxy = new CardAppletProxy(_open, applet);
            }

            return appletProxy.getCardAppletImplementation();
        } catch (TaskEngineException e) {
            throw e;
        } catch (Exception e) {
            throw new TaskEngineException("Illegal applet selection state");
        }
    }

    /**
     * Needs the currently selected applet to implement IGpIssuerSecurityDomain; a plain security
     * domain or applet throws TaskEngineException.
     */
    public IGpIssuerSecurityDomain getSelectedIssuerSecurityDomain() {
        IGpApplet applet = getSelectedCardApplet();

        if (applet instanceof IGpIssuerSecurityDomain == false) {
            throw new TaskEngineException("Illegal state: issuer security domain not selected");
        }

        return (IGpIssuerSecurityDomain) applet;
    }

    /**
     * Accepts any selected IGpSecurityDomain, the issuer security domain included.
     */
    public IGpSecurityDomain getSelectedSecurityDomain() {
        IGpApplet applet = getSelectedCardApplet();

        if (applet instanceof IGpSecurityDomain == false) {
            throw new TaskEngineException("Illegal state: no security domain selected");
        }

        return (IGpSecurityDomain) applet;
    }

    /**
     * Unlike the getSelected variants, this ignores the current selection and reads the cache's
     * ISD proxy, throwing TaskEngineException when the cache has none.
     */
    public IGpSecurityDomain getIssuerSecurityDomain() {
        IssuerSecurityDomainProxy isdProxy = _open.getCardComponentCache().getIssuerSecurityDomain();

        if (isdProxy == null) {
            throw new TaskEngineException("issuer security not available");
        }

        return isdProxy.getIssuerSecurityDomainImplementation();
    }

    /**
     * True only for a non-null domain whose privileges are known and include GlobalRegistry; a
     * domain that isn't cached therefore counts as not privileged.
     */
    private boolean hasGlobalRegistryPrivilege(SecurityDomainProxy sd) {
        if (sd != null) {
            GpPrivileges privileges = sd.getProperties().getPrivileges();
            if (privileges != null && privileges.hasPrivilege(GpPrivileges.ApplicationPrivilege.GlobalRegistry)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Merges one component's properties into the cache. singleEvent chooses PROP_CHANGE or
     * SUBSET_PROP_CHANGE and is passed on to cache add and remove calls. A cached component in the
     * subset is updated in place, a missing one is created and added, and one that left the subset
     * is replaced, except an ISD proxy.
     */
    private void internalUpdateCardComponent(ICardComponentProperties properties, ICardComponent.IStatusSubset subset, Aid securityDomainAid, boolean singleEvent) {
        CardComponentCache ccc = _open.getCardComponentCache();
        int eventType = singleEvent ? CardComponentEvent.PROP_CHANGE : CardComponentEvent.SUBSET_PROP_CHANGE;
        CardComponentSubset ccSubset = CardComponentSubset.from(subset);

        // For the ISD subset, the properties go straight into the environment's ISD proxy, with no
        // association or ISD-AID handling.
        if (ccSubset == CardComponentSubset.IssuerSecurityDomain) {
            IssuerSecurityDomainProxy isd = _open.getIssuerSecurityDomain();
            isd.addProperties(properties);
            ccc.fireCardComponentEvent(new CardComponentEvent(eventType, isd));
            return;
        }

        Aid associatedSdAid = assignSecurityDomainAid(securityDomainAid, properties);
        CardComponentProxy cc = _open.getCardComponentCache().getCardComponent(properties.getComponentAid());

        if (cc != null) {
            if (ccSubset.isInSubset(cc)) {
                cc.addProperties(properties);
                ccc.fireCardComponentEvent(new CardComponentEvent(eventType, cc));

                // Runs only while the ISD AID has no bytes, after the merge and event. It writes
                // through the Aid object from getAid() rather than through
                // setIssuerSecurityDomainAid.
                if (_open.getIssuerSecurityDomain().getAid().toBytes().getLength() <= 0) {
                    if (cc instanceof SecurityDomainProxy && associatedSdAid != null && !associatedSdAid.equals(properties.getComponentAid())) {
                        // ISD AID still unknown: take it from the associated security domain
                        _open.getIssuerSecurityDomain().getAid().set(0, associatedSdAid.toBytes());
                    }
                }

                // Set on every in-subset update, so an association that resolved to null (none
                // given, or the ISD) is passed through as null.
                cc.setAssociatedSecurityDomainAid(associatedSdAid);
            } else if (cc instanceof IssuerSecurityDomainProxy == false) {
                _open.getCardComponentCache().removeCardComponent(cc.getAid(), singleEvent);
                cc = _open.createCardComponent(properties, ccSubset, associatedSdAid);
                _open.getCardComponentCache().addCardComponent(cc, singleEvent);
            }
        } else {
            cc = _open.createCardComponent(properties, ccSubset, associatedSdAid);
            _open.getCardComponentCache().addCardComponent(cc, singleEvent);
        }
    }

    /**
     * Changes only components that are already cached: a null AID or an unknown AID is a no-op.
     * The stored association changes only when the properties carry one, and no ISD mapping is
     * applied.
     */
    private void internalUpdateCardComponentProperties(ICardComponentProperties properties, ICardComponent.IStatusSubset subset, Aid securityDomainAid, boolean singleEvent) {
        if (properties.getComponentAid() != null) {
            CardComponentCache ccc = _open.getCardComponentCache();
            CardComponentProxy ccp = ccc.getCardComponent(properties.getComponentAid());

            if (ccp != null) {
                ccp.addProperties(properties);

                int eventType = singleEvent ? CardComponentEvent.PROP_CHANGE : CardComponentEvent.SUBSET_PROP_CHANGE;
                ccc.fireCardComponentEvent(new CardComponentEvent(eventType, ccp));

                if (properties.getAssociatedSdAid() != null) {
                    ccp.setAssociatedSecurityDomainAid(properties.getAssociatedSdAid());
                }
            }
        }
    }

    /**
     * With nothing selected this returns false without creating a proxy, unlike
     * getSelectedCardApplet.
     */
    public boolean isHttpSessionOpen() {
        CardAppletProxy cap = _open.getCardComponentCache().getSelectedCardApplet();
        if (cap != null) {
            IGpApplet applet = cap.getCardAppletImplementation();
            return applet.isHttpSessionOpen();
        } else {
            return false;
        }
    }

    public boolean isOtaSessionOpen() {
        CardAppletProxy cap = _open.getCardComponentCache().getSelectedCardApplet();
        if (cap != null) {
            IGpApplet applet = cap.getCardAppletImplementation();
            return applet.isOtaSessionOpen();
        } else {
            return false;
        }
    }

    /**
     * Finds the target applet by the key set's AID in the cache, and otherwise by the key set's
     * type. The ISD type reuses the environment's ISD, and any other type needs a non-empty AID to
     * build a new proxy. The channel is always reset before the session opens. The proxy is then
     * cached if it is missing, made the selected applet, and recorded in the channel state.
     */
    public boolean openHttpSession(IHttpParameters parameters) throws TerminalException {
        IGpApplet applet = null;
        OtaKeySet otaKeySet = parameters.getOtaKeySet();
        CardAppletProxy cap = _open.getCardComponentCache().getCardApplet(otaKeySet.getAid(), false);

        if (cap != null) {
            applet = cap.getCardAppletImplementation();
        } else {

            if (otaKeySet.getType() == null) {
                throw new TerminalException("applet type not specified");
            }

            if (otaKeySet.getType() == ICardComponent.Type.IssuerSecurityDomain) {
                applet = _open.getIssuerSecurityDomain().getIssuerSecurityDomainImplementation();
                Aid currentAid = applet.getAid();

                // A null or empty key set AID keeps the current ISD AID, and so does one equal to
                // it.
                if (otaKeySet.getAid() != null && otaKeySet.getAid().isEmpty() == false && !currentAid.equals(otaKeySet.getAid())) {
                    _open.setIssuerSecurityDomainAid(otaKeySet.getAid());
                }

                cap = _open.getIssuerSecurityDomain();
            } else {
                if (otaKeySet.getAid() == null || otaKeySet.getAid().isEmpty()) {
                    String msg = "unable to access card component of type '" + otaKeySet.getType().toString() + "' without AID";
                    throw new TerminalException(msg);
                }

                cap = (CardAppletProxy) _open.createCardComponent(otaKeySet.getType(), otaKeySet.getAid());
                applet = cap.getCardAppletImplementation();
            }
        }

        // Resets every time, unlike openOtaSession, which resets only when the class byte does not
        // match.
        getChannel().reset("Reset");

        boolean initialSession = applet.openHttpSession(parameters);

        if (_open.getCardComponentCache().getCardApplet(cap.getAid(), false) == null) {
            _open.getCardComponentCache().addCardComponent(cap);
        }

        _open.getCardComponentCache().setSelectedCardApplet(cap);
        // Records the applet's own AID with TAR bytes 00 00 00 and class byte -1.
        setChannelState(applet.getAid(), GpSecureChannel.SecurityLevel.None, new Bytes("00 00 00"), -1);

        return initialSession;
    }

    /**
     * Resolves the applet like openHttpSession, except that for the ISD the AID is replaced
     * whenever it differs from the key set's AID. A non-ISD type also builds its proxy without
     * checking the AID. The initial true is always overwritten by the applet's answer.
     */
    public boolean openOtaSession(OtaKeySet keySet, OtaParameters parameters) throws TerminalException {
        boolean initialSession = true;
        CardAppletProxy cap = _open.getCardComponentCache().getCardApplet(keySet.getAid(), false);
        IGpApplet applet = null;

        if (cap != null) {
            applet = cap.getCardAppletImplementation();
        } else {
            if (keySet.getType() == null) {
                throw new TerminalException("applet type not specified");
            }

            if (keySet.getType() == ICardComponent.Type.IssuerSecurityDomain) {
                applet = _open.getIssuerSecurityDomain().getIssuerSecurityDomainImplementation();
                Aid currentAid = applet.getAid();
                if (!currentAid.equals(keySet.getAid())) {
                    _open.setIssuerSecurityDomainAid(keySet.getAid());
                }

                cap = _open.getIssuerSecurityDomain();
            } else {
                cap = (CardAppletProxy) _open.createCardComponent(keySet.getType(), keySet.getAid());
                applet = cap.getCardAppletImplementation();
            }
        }

        // With a stored TAR, it resets only if the stored class byte differs from the requested
        // one. Without a TAR, a non-default class byte resets, and the default one selects
        // GsmAppletAid if it isn't already recorded as selected. Example with default 0x80 and no
        // TAR: a request with 0x80 while another applet is recorded selects GsmAppletAid, while a
        // request with 0xA0 resets.
        GpChannelState state = getChannelState();

        if (state.hasTar()) {
            if (state.getClassByte() != parameters.getClassByte()) {
                getChannel().reset("Reset");
            }
        } else if (parameters.getClassByte() != _defaultOtaClassByte) {
            getChannel().reset("Reset");
        } else if (state.isSelected(GsmAppletAid) == false) {
            select(GsmAppletAid, ICardComponent.Type.GpApplet);
            setChannelState(GsmAppletAid, GpSecureChannel.SecurityLevel.None, null, -1);
        }

        initialSession = applet.openOtaSession(keySet, parameters);

        if (_open.getCardComponentCache().getCardApplet(cap.getAid(), false) == null) {
            _open.getCardComponentCache().addCardComponent(cap);
        }

        _open.getCardComponentCache().setSelectedCardApplet(cap);
        // Stores the key set's AID, TAR and class byte, so the next openOtaSession with the same
        // class byte can skip the reset.
        setChannelState(keySet.getAid(), GpSecureChannel.SecurityLevel.None, keySet.getTar(), parameters.getClassByte());

        return initialSession;
    }

    public void reconnect(IChannel channel) {
        _open.internalReconnect(channel);
    }

    public void removeAllTaskListeners() {
        _taskListeners.clear();
    }

    public void removeTaskListener(ITaskListener listener) {
        _taskListeners.remove(listener);
    }

    /**
     * After the channel reset, the cache's ISD proxy becomes the selected applet, or null if the
     * cache has none, and the reset info is read from the channel after the reset.
     */
    public IResetInfo reset(String initialization) throws TerminalException {
        getChannel().reset(initialization);
        IssuerSecurityDomainProxy issuerSecurityDomainProxy = _open.getCardComponentCache().getIssuerSecurityDomain();
        _open.getCardComponentCache().setSelectedCardApplet(issuerSecurityDomainProxy);
        return getChannel().getResetInfo();
    }

    /**
     * The ISD type is handled by selectIsd. For other types, a cached proxy is used when there is
     * one; otherwise a new proxy is built and only added to the cache after the card has answered.
     */
    public Bytes select(Aid aid, ICardComponent.Type appletType) throws TerminalException {
        if (appletType == ICardComponent.Type.IssuerSecurityDomain) {
            return selectIsd(aid);
        } else {
            CardAppletProxy ca = _open.getCardComponentCache().getCardApplet(aid, false);

            if (ca == null) {
                ca = (CardAppletProxy) _open.createCardComponent(appletType, aid);
            }

            IGpApplet impl = (IGpApplet) ca.getImplementation();
            Bytes response = impl.select();

            CardAppletProxy selectedApplet = null;
            try {
                // Looks up by the implementation's AID as it stands after select(), which can
                // differ from the requested AID. A failed lookup is treated the same as one that
                // finds nothing.
                selectedApplet = _open.getCardComponentCache().getCardApplet(impl.getAid(), false);
            } catch (Exception e) {

            }

            if (selectedApplet == null) {
                selectedApplet = ca;
                _open.getCardComponentCache().addCardComponent(ca);
            } else {
                // When a different cached proxy matches, that one becomes selected in place of the
                // proxy select() ran on, and its secure channel is closed first.
                if (selectedApplet != ca) {
                    selectedApplet.getCardAppletImplementation().closeSecureChannel();
                }
            }

            _open.getCardComponentCache().setSelectedCardApplet(selectedApplet);

            if (selectedApplet.getAid().equals(aid) == false) {
                // Clones are passed so that the event's old and new values don't change if either
                // Aid object is changed later.
                Aid oldAid = (Aid) aid.clone();
                Aid newAid = (Aid) selectedApplet.getAid().clone();

                _open.getCardComponentCache().fireCardComponentEvent(
                        new CardComponentEvent(CardComponentEvent.PROP_CHANGE_AID, selectedApplet, oldAid, newAid));
            }

            return response;
        }
    }

    /**
     * Applies the requested AID to the ISD implementation before selecting. On success the ISD
     * becomes selected, and a changed AID is passed to the environment. On TerminalException or
     * RuntimeException the previous AID is put back. Example: old A, requested B; a failed select
     * leaves A, and a successful one stores B in the environment.
     */
    private Bytes selectIsd(Aid aid) throws TerminalException {
        IGpIssuerSecurityDomain isd = _open.getIssuerSecurityDomain().getIssuerSecurityDomainImplementation();
        Aid oldAid = (Aid) isd.getAid().clone();

        if (oldAid.equals(aid) == false) {
            isd.setAid(aid);
        }

        try {
            Bytes response = isd.select();
            _open.getCardComponentCache().setSelectedCardApplet(_open.getIssuerSecurityDomain());

            Aid currentAid = isd.getAid();

            if (oldAid.equals(currentAid) == false) {
                _open.setIssuerSecurityDomainAid(currentAid);
            }

            return response;
        } catch (TerminalException e) {
            isd.setAid(oldAid);
            throw e;
        } catch (RuntimeException e) {
            isd.setAid(oldAid);
            throw e;
        }
    }

    public void setCapDeserialization(CapContentDeserialization strategy) {
        _capContentDeserialization = strategy;
    }

    public void setCardType(GpCardType cardType) {
        _open.internalSetCardType(cardType);
    }

    /**
     * Overwrites all four fields of the current or new state and writes it back; callers pass a
     * null TAR and class byte -1 when no OTA addressing applies.
     */
    private void setChannelState(Aid aid, GpSecureChannel.SecurityLevel level, Bytes tar, int classByte) {
        GpChannelState state = getChannelState();
        state.setSelected(aid);
        state.setSecured(level);
        state.setTar(tar);
        state.setClassByte(classByte);
        getChannel().setChannelState(state);
    }

    /**
     * Affects only later openOtaSession calls; state already stored on the channel is not changed.
     */
    public void setDefaultOtaClassByte(int classByte) {
        _defaultOtaClassByte = classByte;
    }

    public void setOtaScriptDeserialization(OtaScriptDeserialization strategy) {
        _otaScriptDeserialization = strategy;
    }

    /**
     * Storing null removes the key, so getProperty returns null for both an unset key and a
     * cleared one.
     */
    public void setProperty(String key, Object value) {
        if (value == null) {
            _properties.remove(key);
        } else {
            _properties.put(key, value);
        }
    }

    /**
     * Stores the AID exactly as given, without the ISD-to-null mapping used by the update methods;
     * an AID that isn't cached is ignored.
     */
    public void updateAssociatedSecurityDomain(Aid cardComponentAid, Aid securityDomainAid) {
        CardComponentProxy cc = _open.getCardComponentCache().getCardComponent(cardComponentAid);

        if (cc != null) {
            cc.setAssociatedSecurityDomainAid(securityDomainAid);
        }
    }

    /**
     * The security domain comes from the cached package's association. Without a package AID, or
     * without a cached package, sdAid stays null and only the properties' own associated SD can
     * set one.
     */
    public void updateCardApplet(ICardComponentProperties properties, ICardComponent.IStatusSubset subset) {
        Aid sdAid = null;
        Aid packageAid = properties.getPackageAid();

        if (packageAid != null) {
            CardPackageProxy cp = _open.getCardComponentCache().getCardPackage(packageAid);
            if (cp != null) {
                sdAid = cp.getAssociatedSecurityDomainAid();
            }
        }

        updateCardComponent(properties, subset, sdAid);
    }

    /**
     * Fires the single-component event type (PROP_CHANGE).
     */
    public void updateCardComponent(ICardComponentProperties properties, ICardComponent.IStatusSubset subset, Aid securityDomainAid) {
        internalUpdateCardComponent(properties, subset, securityDomainAid, true);
    }

    public void updateCardComponentProperties(ICardComponentProperties properties, ICardComponent.IStatusSubset subset, Aid securityDomainAid) {
        internalUpdateCardComponentProperties(properties, subset, securityDomainAid, true);
    }

    /**
     * Each element fires SUBSET_PROP_CHANGE instead of PROP_CHANGE, and its add and remove calls
     * get false.
     */
    public void updateCardComponentProperties(ICardComponentProperties[] properties, ICardComponent.IStatusSubset subset, Aid securityDomainAid) {
        for (int i = 0; i < properties.length; i++) {
            internalUpdateCardComponentProperties(properties[i], subset, securityDomainAid, false);
        }
    }

    /**
     * Refreshes a whole subset from a card listing: cached candidates missing from the list are
     * removed, then each listed entry is merged or created. The ISD subset merges only the first
     * element. A single SUBSET event, whose domain may be null, ends the refresh.
     */
    public void updateCardComponents(ICardComponentProperties[] properties, ICardComponent.IStatusSubset subset, Aid securityDomainAid) {
        CardComponentCache ccc = _open.getCardComponentCache();
        CardComponentSubset ccSubset = CardComponentSubset.from(subset);

        if (ccSubset == CardComponentSubset.IssuerSecurityDomain) {
            IssuerSecurityDomainProxy isd = _open.getIssuerSecurityDomain();
            isd.addProperties(properties[0]);
            ccc.fireCardComponentEvent(new CardComponentEvent(CardComponentEvent.SUBSET_PROP_CHANGE, isd));
            return;
        }

        Aid sdAid = assignSecurityDomainAid(securityDomainAid);
        Set currentAids = new HashSet();

        for (int i = 0; i < properties.length; i++) {
            currentAids.add(properties[i].getComponentAid());
        }

        SecurityDomainProxy sd = ccc.getSecurityDomain(sdAid, false);

        CardComponentProxy[] ccs = null;

        // Only a non-ISD domain without GlobalRegistry limits the candidates to its associated
        // components; an uncached domain counts as such. Example: domain X lists [A, B] while the
        // cache links A and C to X, so C is removed, A is updated and B is created. With sdAid
        // null, every component in the subset is a candidate.
        if ((sdAid != null) && sd instanceof IssuerSecurityDomainProxy == false && hasGlobalRegistryPrivilege(sd) == false) {
            ccs = ccc.getAllAssociatedCardComponents(ccSubset, sdAid);
        } else {
            ccs = ccc.getCardComponents(ccSubset);
        }

        for (int i = 0; i < ccs.length; i++) {
            if (currentAids.contains(ccs[i].getAid()) == false) {
                ccc.removeCardComponent(ccs[i].getAid(), false);
            }
        }

        for (int i = 0; i < properties.length; i++) {
            internalUpdateCardComponent(properties[i], subset, sdAid, false);
        }

        ccc.fireCardComponentEvent(new CardComponentEvent(CardComponentEvent.SUBSET, sd, subset));
    }

    /**
     * Adds DefaultSelected to the component's application privileges when it is missing, keeping
     * the order and the security-domain privileges; for example [X, Y] becomes [X, Y,
     * DefaultSelected]. Nothing happens for an uncached component, unknown privileges or an
     * existing DefaultSelected.
     */
    public void updateDefaultSelected(Aid cardComponentAid) {
        CardComponentCache ccc = _open.getCardComponentCache();
        CardComponentProxy cc = ccc.getCardComponent(cardComponentAid);

        if (cc != null) {
            ICardComponentProperties properties = cc.getProperties();
            GpPrivileges oldPrivileges = properties.getPrivileges();

            if (oldPrivileges != null) {
                if (oldPrivileges.hasPrivilege(GpPrivileges.ApplicationPrivilege.DefaultSelected) == false) {
                    GpPrivileges.ApplicationPrivilege[] oldAps = oldPrivileges.getApplicationPrivileges();
                    GpPrivileges.ApplicationPrivilege[] newAps = new GpPrivileges.ApplicationPrivilege[oldAps.length + 1];

                    for (int i = 0; i < oldAps.length; i++) {
                        newAps[i] = oldAps[i];
                    }

                    newAps[oldAps.length] = GpPrivileges.ApplicationPrivilege.DefaultSelected;
                    GpPrivileges newPrivileges = new GpPrivileges(newAps, oldPrivileges.getSecurityDomainPrivileges());
                    properties.setPrivileges(newPrivileges);

                    ccc.fireCardComponentEvent(new CardComponentEvent(CardComponentEvent.PROP_CHANGE_PRIV, cc, oldPrivileges, newPrivileges));
                }
            }
        }
    }

    /**
     * Each AID is removed on its own, and any exception is ignored, so one bad entry doesn't stop
     * the rest.
     */
    public void updateDeletedComponents(Bytes[] cardComponentAids) {
        for (int i = 0; i < cardComponentAids.length; i++) {
            try {
                _open.getCardComponentCache().removeCardComponent(new Aid(cardComponentAids[i]));
            } catch (Exception ignore) {
                // ignore any exceptions
            }
        }
    }

    /**
     * An applet life-cycle state reported for a component whose privileges mark it as a security
     * domain is decoded again from its encoded value as a SecurityDomain state for its GP version.
     * This needs both privileges and version; otherwise the state is stored as given. Unknown AIDs
     * are ignored.
     */
    public void updateLifeCycleState(Aid cardComponentAid, IGpLifeCycleState gpLifeCycleState) {
        CardComponentCache ccc = _open.getCardComponentCache();
        CardComponentProxy cc = ccc.getCardComponent(cardComponentAid);

        if (cc != null) {
            IGpLifeCycleState lcs = gpLifeCycleState;
            ICardComponentProperties properties = cc.getProperties();
            GpPrivileges privileges = properties.getPrivileges();
            GpVersion gpVersion = properties.getGpVersion();

            if (privileges != null && gpVersion != null) {
                if (gpLifeCycleState instanceof IGpLifeCycleState.IAppletLifeCycleState) {
                    if (privileges.isSecurityDomain()) {
                        lcs = GpLifeCycleState.from(lcs.getEncoded(),
                                ICardComponent.Type.SecurityDomain,
                                gpVersion);
                    }
                }
            }

            properties.setLifeCycleState(lcs);
            ccc.fireCardComponentEvent(new CardComponentEvent(CardComponentEvent.PROP_CHANGE_LCS, cc));
        }
    }
}
