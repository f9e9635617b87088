package com.melnerio.offcard.gp;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.GpCardTypeRegistry;
import com.melnerio.offcard.gp.card.components.ICardApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentFactory;
import com.melnerio.offcard.gp.card.components.ICardPackage;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpCardRecognitionData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

import java.util.HashMap;
import java.util.Map;

/**
 * General implementation of <i>global</i> GlobalPlatform functionality.
 * Each operation selects or secures the required security domain and restores
 * the previous channel state afterwards.
 */
public class GpService  {
    /** The card type for the card services */
    protected GpCardType _cardType = GpCardType.GlobalPlatform211;

    /** The card channel */
    protected IChannel _channel;

    /** The Issuer Security Domain, cached for reuse */
    protected IGpIssuerSecurityDomain _issuerSecurityDomain;

    /** The key bag */
    protected GpKeyRepository _keyRepository = new GpKeyRepository();

    /** The Security Domain cache */
    protected Map _securityDomainCache = new HashMap();

    /** The security level */
    protected GpSecureChannel.SecurityLevel _securityLevel = GpSecureChannel.SecurityLevel.CMac;

    /**
     * Create a new GlobalPlatform card services object.
     *
     * @param channel the channel to operate with
     */
    public GpService(IChannel channel) {
        if (channel == null) {
            throw new NullPointerException("channel must not be null");
        }
        _channel = channel;
    }

    /**
     * Autodetect the GlobalPlatform card type and the ISD AID, return true on
     * success.
     *
     * @return true if the autodetection was successful, else false
     */
    public boolean autodetect() {
        // Remember the configured ISD AID, to restore it when every attempt fails.
        Aid isdAid = getIssuerSecurityDomainAid();
        // First read the CPLC with the AID already set. No AID is carried over here, because a
        // card type change replaces the ISD instance.
        if (autodetectCardType(false) > 0) {
            // The card type's "Cmd.Select.Isd" property, default true, decides the order: a select
            // with a null AID first, or the card type's default AID first.
            if (getIssuerSecurityDomainInstance().getGpVersion().getProperties().getBooleanProperty("Cmd.Select.Isd", true)) {
                if (autodetectAid(null)) {
                    return true;
                } else if (autodetectAid(getCardType().getDefaultAid())) {
                    return true;
                } else if (autodetectGetAid()) {
                    return true;
                }
            } else {
                if (autodetectAid(getCardType().getDefaultAid())) {
                    return true;
                } else if (autodetectGetAid()) {
                    return true;
                } else if (autodetectAid(null)) {
                    return true;
                }
            }
        } else {
            // Card type unknown: select a candidate ISD, then read the CPLC there. A result of 0
            // (CPLC read but not registered) ends the whole search with false. Only -1 moves on to
            // the next candidate.
            if (autodetectAid(null)) {
                // true re-applies the just-selected AID after a possible card type change, which
                // recreates the ISD instance.
                int result = autodetectCardType(true);
                if (result > 0) {
                    return true;
                }
                if (result == 0) {
                    return false;
                }
            }
            // The default AIDs of all registered card types, tried in registry order.
            Aid[] aids = GpCardTypeRegistry.getInstance().getDefaultAids();
            for (int i = 0; i < aids.length; i++) {
                if (autodetectAid(aids[i])) {
                    int result = autodetectCardType(true);
                    if (result > 0) {
                        return true;
                    }
                    if (result == 0) {
                        return false;
                    }
                }
            }
            // Last candidate: ask the card for its ISD AID.
            if (autodetectGetAid()) {
                int result = autodetectCardType(true);
                if (result > 0) {
                    return true;
                }
                if (result == 0) {
                    return false;
                }
            }
        }
        // Retry after a card reset
        try {
            // A reset clears any selection left by the failed attempts. The card type result
            // counts only if GET DATA then yields an AID.
            getChannel().reset("Reset");
            int result = autodetectCardType(false);
            if (autodetectGetAid()) {
                if (result > 0) {
                    return true;
                }
                if (result == 0) {
                    return false;
                }
            }
        } catch (TerminalException e) {
            // Ignore
        }
        // Finally revert to the previous ISD setting and return failure
        setIssuerSecurityDomainAid(isdAid);
        return false;
    }

    /**
     * Sets the AID on the ISD even when the select fails, so the instance keeps the last tried
     * AID.
     */
    private boolean autodetectAid(Aid aid) {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        isd.setAid(aid);
        try {
            isd.select();
            return true;
        } catch (TerminalException e) {
            return false;
        }
    }

    /**
     * @return 1 if a card type was found, 0 if the CPLC is not known, -1 on error
     */
    private int autodetectCardType(boolean restoreIssuerSecurityDomainAid) {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        // Captured before setCardType, which may replace the ISD instance. The finally block
        // writes it into the current instance.
        Aid isdAid = isd.getAid();
        try {
            GpCardProductionLifeCycleData cplc = isd.getCardProductionLifeCycleData();
            GpCardType cardType = GpCardTypeRegistry.getInstance().getCardType(cplc);
            if (cardType == null) {
                return 0;
            }
            setCardType(cardType);
            return 1;
        } catch (Exception e) {
            // Ignore
        } finally {
            if (restoreIssuerSecurityDomainAid) {
                setIssuerSecurityDomainAid(isdAid);
            }
        }
        return -1;
    }

    private boolean autodetectGetAid() {
        try {
            // Tag 4F holds the AID. An empty answer or any exception counts as no result.
            Bytes aid = getIssuerSecurityDomainInstance().getData(new Tag("4F"));
            if (aid.isEmpty()) {
                return false;
            }
            return autodetectAid(new Aid(aid));
        } catch (Exception e) {
            // Ignore
        }
        return false;
    }

    /**
     * Delete an object (application or an executable load file) from the card
     * over a secured channel to the ISD.
     * @param object the object to delete
     * @param deleteRelated delete related objects, e.g. applications
     * @throws TerminalException
     */
    public void delete(Bytes object, boolean deleteRelated) throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        // Every operation below follows this pattern: get the previous channel state from
        // ensureSecured or ensureSelected, then restore it in finally, even when the command
        // fails.
        GpChannelState oldState = ensureSecured(isd);
        try {
            isd.delete(object, deleteRelated);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Delete a card component from the card over a secured channel to the ISD.
     * @param aid the component to delete
     * @param deleteRelated delete related objects, e.g. applications
     * @throws TerminalException
     */
    public void deleteCardComponent(Bytes aid, boolean deleteRelated) throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = ensureSecured(isd);
        try {
            isd.deleteCardComponent(aid, deleteRelated);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Delete card components from the card over a secured channel to the ISD.
     * @param aids the array of components to delete
     * @param deleteRelated delete related objects, e.g. applications
     * @throws TerminalException
     */
    public void deleteCardComponent(Bytes[] aids, boolean deleteRelated) throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = ensureSecured(isd);
        try {
            isd.deleteCardComponent(aids, deleteRelated);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Delete a key from the card over a secured channel to the ISD.
     * @param keySetVersion the key set version
     * @param keyIndex the key index
     * @throws TerminalException
     */
    public void deleteKey(int keySetVersion, int keyIndex) throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = ensureSecured(isd);
        try {
            isd.deleteKey(keySetVersion, keyIndex);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Secure the channel to the applet with the keys and security level of this instance.
     *
     * @param applet   the applet to secure
     * @return the old channel state
     * @throws TerminalException
     */
    protected GpChannelState ensureSecured(IGpApplet applet) throws TerminalException {
        // Uses this instance's key repository and security level. setSecurityLevel keeps None out.
        return applet.ensureSecured(0, _keyRepository, _securityLevel);
    }

    /**
     * Extradite an application to another Security Domain. The command is sent
     * to the security domain given by the "Delegated Management Security Domain AID"
     * entry, or to the ISD if that entry is missing.
     *
     * @param parameters the map containing the extradition parameters (the command parameters)
     * @throws TerminalException
     */
    public void extradite(Map parameters) throws TerminalException {
        // A missing or empty entry, or one equal to the ISD AID, sends the command to the ISD. A
        // non-Aid value fails with ClassCastException.
        IGpSecurityDomain sd = getSecurityDomainInstance((Aid)parameters.get("Delegated Management Security Domain AID"));
        GpChannelState oldState = ensureSecured(sd);
        try {
            sd.extradite(parameters);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Return the applets read from the ISD over a secured channel.
     */
    public ICardApplet[] getApplets() throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = ensureSecured(isd);
        try {
            return isd.getApplets();
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Read the card production life cycle data (CPLC) from the selected ISD.
     * @return the card production lifecycle data
     * @throws TerminalException
     */
    public GpCardProductionLifeCycleData getCardProductionLifeCycleData() throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        // Reads only need the ISD selected, not a secure channel.
        GpChannelState oldState = isd.ensureSelected();
        try {
            return isd.getCardProductionLifeCycleData();
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Read the card recognition data from the selected ISD.
     * @return the card recognition data
     * @throws TerminalException
     */
    public GpCardRecognitionData getCardRecognitionData() throws TerminalException  {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = isd.ensureSelected();
        try {
            return isd.getCardRecognitionData();
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Return the current GlobalPlatform card type.
     *
     * @return the GlobalPlatform card type
     */
    public GpCardType getCardType() {
        return _cardType;
    }

    /** @return the channel */
    public IChannel getChannel() {
        return _channel;
    }

    /**
     * Perform a get data command.
     *
     * @param tag the tag of the data to get
     * @return the requested data
     * @throws TerminalException
     */
    public Bytes getData(Tag tag) throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = isd.ensureSelected();
        try {
            return isd.getData(tag);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Perform a get data command.
     *
     * @param securityDomainAid the AID of the security domain to get the data from
     * @param tag the tag of the data to get
     * @return the requested data
     * @throws TerminalException
     */
    public Bytes getData(Aid securityDomainAid, Tag tag) throws TerminalException {
        IGpSecurityDomain sd = getSecurityDomainInstance(securityDomainAid);
        GpChannelState oldState = sd.ensureSelected();
        try {
            return sd.getData(tag);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Return the free space for the given memory resource.
     *
     * @param resource the resource to get the free space for
     * @return the amount of free space
     * @throws TerminalException
     */
    public int getFreeSpace(IGpIssuerSecurityDomain.MemoryResource resource) throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = isd.ensureSelected();
        try {
            return isd.getFreeSpace(resource);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Same lazily created instance that the operations use; see getIssuerSecurityDomainInstance.
     */
    public IGpIssuerSecurityDomain getIssuerSecurityDomain() {
        return getIssuerSecurityDomainInstance();
    }

    /**
     * Return the currently configured AID of the Issuer Security Domain.
     *
     * @return the Issuer Security Domain AID
     */
    public Aid getIssuerSecurityDomainAid() {
        return getIssuerSecurityDomainInstance().getAid();
    }

    /**
     * Return the Issuer Security Domain instance, creating it for the current
     * card type on first use.
     *
     * @return the issuer security domain instance
     */
    protected IGpIssuerSecurityDomain getIssuerSecurityDomainInstance() {
        // Created lazily from the current card type's factory with a null AID. setCardType clears
        // it, so an AID set earlier does not carry over to the new instance.
        if (_issuerSecurityDomain == null) {
            ICardComponentFactory factory = _cardType.getCardComponentFactory();
            _issuerSecurityDomain = (IGpIssuerSecurityDomain)factory.create(ICardComponent.Type.IssuerSecurityDomain, getChannel(), null);
            _issuerSecurityDomain.setCardComponentFactory(factory);
        }
        return _issuerSecurityDomain;
    }

    /**
     * Return the key repository.
     *
     * @return  the key repository of this instance
     */
    public GpKeyRepository getKeyRepository() {
        return _keyRepository;
    }

    /**
     * Return the packages read from the ISD over a secured channel.
     */
    public ICardPackage[] getPackages() throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = ensureSecured(isd);
        try {
            return isd.getPackages();
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Return a Security Domain instance, the ISD if no other AID is given.
     *
     * @param securityDomainAid the AID of the security domain to retrieve
     * @return the security domain with the given AID
     */
    protected IGpSecurityDomain getSecurityDomainInstance(Aid securityDomainAid) {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        // The ISD is never put into the cache; its own AID also resolves to it.
        if (securityDomainAid == null || securityDomainAid.isEmpty() || securityDomainAid.equals(isd.getAid())) {
            return isd; // Short cut when no security domain is requested
        }
        // One instance per AID until the card type changes, which clears the cache.
        IGpSecurityDomain sd = (IGpSecurityDomain)_securityDomainCache.get(securityDomainAid);
        if (sd == null) {
            ICardComponentFactory factory = _cardType.getCardComponentFactory();
            sd = (IGpSecurityDomain)factory.create(ICardComponent.Type.SecurityDomain, getChannel(), securityDomainAid);
            sd.setCardComponentFactory(factory);
            _securityDomainCache.put(securityDomainAid, sd);
        }
        return sd;
    }

    /**
     * Return the security domains read from the ISD over a secured channel.
     */
    public IGpSecurityDomain[] getSecurityDomains() throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = ensureSecured(isd);
        try {
            return isd.getSecurityDomains();
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Install with the same routing as load: the delegated management entry, or the ISD when it is
     * missing.
     */
    public void install(Map parameters, boolean makeSelectable) throws TerminalException {
        IGpSecurityDomain sd = getSecurityDomainInstance((Aid)parameters.get("Delegated Management Security Domain AID"));
        GpChannelState oldState = ensureSecured(sd);
        try {
            sd.install(parameters, makeSelectable);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Load a load file (package) to the card. The command is sent to the
     * security domain given by the "Delegated Management Security Domain AID"
     * entry, or to the ISD if that entry is missing.
     *
     * @param parameters the map containing the load parameters (the command parameters)
     * @throws TerminalException
     */
    public void load(Map parameters) throws TerminalException {
        IGpSecurityDomain sd = getSecurityDomainInstance((Aid)parameters.get("Delegated Management Security Domain AID"));
        GpChannelState oldState = ensureSecured(sd);
        try {
            sd.load(parameters);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Make an application selectable. The command is sent to the security
     * domain given by the "Delegated Management Security Domain AID" entry,
     * or to the ISD if that entry is missing.
     *
     * @param parameters the map containing the make selectable parameters (the command parameters)
     * @throws TerminalException
     */
    public void makeSelectable(Map parameters) throws TerminalException {
        IGpSecurityDomain sd = getSecurityDomainInstance((Aid)parameters.get("Delegated Management Security Domain AID"));
        GpChannelState oldState = ensureSecured(sd);
        try {
            sd.makeSelectable(parameters);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Store data to the card.
     *
     * @param data the data to store
     * @throws TerminalException
     */
    public void putData(Tlv data) throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = ensureSecured(isd);
        try {
            isd.putData(data);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Store data to the card.
     *
     * @param securityDomainAid the AID of the security domain to store the data to
     * @param data the data to store
     * @throws TerminalException
     */
    public void putData(Aid securityDomainAid, Tlv data) throws TerminalException {
        IGpSecurityDomain sd = getSecurityDomainInstance(securityDomainAid);
        GpChannelState oldState = ensureSecured(sd);
        try {
            sd.putData(data);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Perform a put key command to the security domain of the key set.
     *
     * @param oldKeySetVersion the version of the old key set
     * @param keySet the new key set to send
     * @throws TerminalException
     */
    public void putKey(int oldKeySetVersion, IGpKeySet keySet) throws TerminalException {
        // The key set's AID picks the target domain. A null or empty AID goes to the ISD.
        IGpSecurityDomain sd = getSecurityDomainInstance(keySet.getAid());
        GpChannelState oldState = ensureSecured(sd);
        try {
            sd.putKey(oldKeySetVersion, keySet);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Set the current GlobalPlatform card type. When the card type changes,
     * the cached security domains and the channel state are reset. The initial
     * card type is GlobalPlatform211.
     *
     * @param cardType the GlobalPlatform card type
     */
    public void setCardType(GpCardType cardType) {
        // The same card type keeps the cached components and the current channel state.
        if (_cardType.equals(cardType)) {
            return;
        }
        _cardType = cardType;
        _securityDomainCache.clear();
        _issuerSecurityDomain = null;
        // Drops the channel state, so no state from the previous card type carries over.
        _channel.setChannelState(null);
    }

    /**
     * Set the AID of the target Issuer Security Domain.
     *
     * @param aid the new Issuer Security Domain AID
     */
    public void setIssuerSecurityDomainAid(Aid aid) {
        // Creates the ISD instance if needed. A later card type change discards this AID along
        // with the instance.
        getIssuerSecurityDomainInstance().setAid(aid);
    }

    /**
     * Set the security level used when securing the channel. The level None
     * is not allowed.
     *
     * @param securityLevel the new security level for the card services instance
     */
    public void setSecurityLevel(GpSecureChannel.SecurityLevel securityLevel) {
        if (securityLevel == null) {
            throw new IllegalArgumentException("No security level specified");
        }
        // Operations always secure the channel, so a level without security is refused.
        if (securityLevel == GpSecureChannel.SecurityLevel.None) {
            throw new IllegalArgumentException("Security level " + securityLevel + " not allowed");
        }
        _securityLevel = securityLevel;
    }

    /**
     * Perform a set status command over a secured channel to the ISD.
     * See {@link IGpLifeCycleState}.
     *
     * @param status the new state
     * @throws TerminalException
     */
    public void setStatus(IGpLifeCycleState status) throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = ensureSecured(isd);
        try {
            isd.setStatus(status);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Perform an update data command.
     *
     * @param data the data to store
     * @throws TerminalException
     */
    public void updateData(Tlv data) throws TerminalException {
        IGpIssuerSecurityDomain isd = getIssuerSecurityDomainInstance();
        GpChannelState oldState = ensureSecured(isd);
        try {
            isd.updateData(data);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Perform an update data command.
     *
     * @param securityDomainAid the AID of the security domain to store the data to
     * @param data the data to store
     * @throws TerminalException
     */
    public void updateData(Aid securityDomainAid, Tlv data) throws TerminalException {
        IGpSecurityDomain sd = getSecurityDomainInstance(securityDomainAid);
        GpChannelState oldState = ensureSecured(sd);
        try {
            sd.updateData(data);
        } finally {
            _channel.setChannelState(oldState);
        }
    }

    /**
     * Update the registry of the card. The command is sent to the security
     * domain given by the "Associated Security Domain AID" entry, or to the
     * ISD if that entry is missing.
     *
     * @param parameters the map containing the commands parameters for this request
     * @throws TerminalException
     */
    public void updateRegistry(Map parameters) throws TerminalException {
        // Unlike install, load, extradite and make selectable, routing uses the "Associated
        // Security Domain AID" entry.
        IGpSecurityDomain sd = getSecurityDomainInstance((Aid)parameters.get("Associated Security Domain AID"));
        GpChannelState oldState = ensureSecured(sd);
        try {
            sd.updateRegistry(parameters);
        } finally {
            _channel.setChannelState(oldState);
        }
    }
}
