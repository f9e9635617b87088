/*
 * Drives a GlobalPlatform card application from the host side by sending APDUs through whichever
 * transport layer is active. That layer is an encapsulated SCP03 channel, an authenticated secure
 * channel, an HTTP session or an OTA session. The constructor builds the OTA and HTTP decorators
 * around the base channel. getActiveChannel then picks one layer per command, in a fixed order of
 * precedence. A secure channel is opened by initializeUpdate, then initializeAuthentication, then
 * externalAuthenticate, and ensureSecured runs those three in that order. Opening one session or
 * selecting the applet closes the others. The key-set cache is updated after sessions open and
 * after authentication, and isSecurable and the DEK fallback read it back.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.ota.IOta;
import com.melnerio.offcard.gp.card.ota.IOtaChannel;
import com.melnerio.offcard.gp.card.ota.MockOtaChannelDecorator;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.ota.SimTlkParameters;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel.SecurityLevel;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel03Encapsulated;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.gp.util.IGpLifeCycleState.IAppletLifeCycleState;
import com.melnerio.offcard.httpota.IHttpChannel;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.httpota.MockHttpChannelDecorator;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

import java.lang.reflect.Constructor;

/**
 * Card application with GlobalPlatform session handling. Command building is delegated to the
 * inherited APDU builder. Which commands are allowed depends on boolean properties of the card's
 * GP version.
 */
public class GpApplet extends CardApplet implements IGpApplet {
    /**
     * HTTP decorator around the base channel. It is only chosen for sending while its session is
     * open.
     */
    protected IHttpChannel _httpChannel;
    /**
     * OTA decorator around the base channel. getActiveChannel falls back to it when no other layer
     * is available.
     */
    protected IOtaChannel _otaChannel;
    /**
     * Channel set up by initializeUpdate and dropped by closeSecureChannel. While it is non-null
     * it takes precedence over HTTP and OTA, but not over the encapsulated channel.
     */
    protected GpSecureChannel _secureChannel;
    /**
     * Channel handed in through initSecureChannel. While it is non-null it is chosen before every
     * other layer.
     */
    protected GpSecureChannel _encapsulatedSecureChannel;

    /**
     * Shared key and session record: updated when sessions open and after authentication, and read
     * by isSecurable and assignDataEncryptionKeySet.
     */
    protected GpKeySetCache _keySetCache;

    /**
     * Read-only view of the current secure channel. When no channel is open it answers -1, null or
     * SecurityLevel.None instead of throwing.
     */
    private class GpSecureChannelInfo implements IGpSecureChannelInfo {
        public int getImplementationOption() {
            if (_secureChannel == null) { return (-1); }
            return (_secureChannel.getImplementationOption());
        }

        public Bytes getKeyDivData() {
            if (_secureChannel == null) { return (null); }
            // The channel data starts with the INITIALIZE UPDATE response, so these are the first
            // 10 response bytes (the key diversification data in GP's response layout).
            return (_secureChannel.getSecureChannelData().getLeft(10));
        }

        public int getProtocolIdentifier() {
            if (_secureChannel == null) { return (-1); }
            return (_secureChannel.getProtocolIdentifier());
        }

        public SecurityLevel getSecurityLevel() {
            if (_secureChannel == null) { return (SecurityLevel.None); }
            return (_secureChannel.getSecurityLevel());
        }
    }

    protected IGpSecureChannelInfo _secureChannelInfo = new GpSecureChannelInfo();

    /**
     * Static, so it is shared by every instance. It is set to true by getActiveChannel each time
     * the encapsulated channel is chosen.
     */
    public static boolean isEncapsulatedScp03 = false;

    /**
     * With a null channel neither decorator is created, and both session fields stay null.
     * isHttpSessionOpen and isOtaSessionOpen tolerate that case.
     */
    public GpApplet(IChannel channel, Aid aid) {
        super(channel, aid);

        _keySetCache = new GpKeySetCache();
        if (_channel != null) {
            try {
                // Loading the decorator by reflection picks up the real implementation when it is
                // on the classpath. Any failure falls back to the mock decorator around the same
                // channel, whether the class is missing, has no IChannel constructor or its
                // constructor throws.
                Class clazz = Class.forName("com.melnerio.offcard.telco.otass.OtassChannelDecorator");
                Constructor constructor = clazz.getConstructor(new Class[] {IChannel.class});
                _otaChannel = (IOtaChannel) constructor.newInstance(new Object[] {_channel});
            } catch (Exception e) {
                _otaChannel = new MockOtaChannelDecorator(_channel);
            }

            try {
                Class clazz = Class.forName("com.melnerio.offcard.httpota.HttpChannelDecorator");
                Constructor constructor = clazz.getConstructor(new Class[] {IChannel.class});
                _httpChannel = (IHttpChannel) constructor.newInstance(new Object[] {_channel});
            } catch (Exception e) {
                _httpChannel = new MockHttpChannelDecorator(_channel);
            }
        }
    }

    /**
     * Gives both data encoders the current secure channel, which may be null. Only the PUT KEY
     * encoder also receives a DEK.
     */
    protected void assignDataEncryptionKeySet(IGpDataEncryptionKeySet dek) {
        _apduBuilder.getPutKeyDataEncoder().setSecureChannel(_secureChannel);
        _apduBuilder.getStoreDataEncoder().setSecureChannel(_secureChannel);

        IGpDataEncryptionKeySet theDek = dek;

        // The cached OTA DEK is used only when all four conditions hold: there is no secure
        // channel, no explicit DEK, the cache reports a recent OTA session and that key set has a
        // DEK value. In every other case the argument is passed on unchanged, even when it is
        // null.
        if ((_secureChannel == null) &&
            (dek == null) &&
            (_keySetCache.isRecentOta()) &&
            (_keySetCache.getOtaKeySet().getDataEncKeyValue() != null)) {

            theDek = new GpDataEncryptionKeySet(_keySetCache.getOtaKeySet().getDataEncKeyValue());
        }

        _apduBuilder.getPutKeyDataEncoder().setDataEncryptionKeySet(theDek);
    }

    public void closeHttpSession() {
        if (_httpChannel.isOpen()) {
            _httpChannel.closeSession();
        }
    }

    /**
     * Also drops the encapsulated SCP03 channel, even when no OTA session was open.
     */
    public void closeOtaSession() {
        if (_otaChannel.isOpen()) {
            _otaChannel.closeSession();
        }

        closeEncapsulatedSCP03Channel();
    }

    public void closeEncapsulatedSCP03Channel(){
        if (_encapsulatedSecureChannel != null) {
            _encapsulatedSecureChannel.close();
            _encapsulatedSecureChannel = null;
        }
    }

    public void closeSecureChannel() {
        if (_secureChannel != null) {
            _secureChannel.close();
            _secureChannel = null;
        }
    }

    /**
     * Re-authenticates only if the selected state's level differs from the requested one. For
     * example, a current level of C-MAC with a request for C-MAC plus C-DEC runs the full
     * handshake again. A request for None is rejected, because this method can only raise
     * security.
     */
    public GpChannelState ensureSecured(int keySetVersion,
                                        GpKeyRepository keyRepository,
                                        SecurityLevel securityLevel) throws TerminalException {

        if (securityLevel == SecurityLevel.None) {
            throw new IllegalArgumentException("illegal security level");
        }

        GpChannelState state = ensureSelected();
        if (state.getSecurityLevel() != securityLevel) {
            // Key index 0 is passed. The returned version is the one the card reports, so the
            // repository lookup uses the card's version, not necessarily the requested
            // keySetVersion.
            int usedKeySetVersion = initializeUpdate(keySetVersion, 0);
            initializeAuthentication(((IGpSecureChannelKeySet[]) keyRepository.getKeySets(IGpSecureChannelKeySet.class, getAid(), usedKeySetVersion)));
            externalAuthenticate(securityLevel);
            // The new state is recorded on the channel, so the next call with the same level skips
            // the handshake.
            state = new GpChannelState(getAid(), securityLevel);
            _channel.setChannelState(state);
        }
        return state;
    }

    /**
     * If authentication fails, the secure channel is closed so that no later command goes out
     * through a half-initialised channel.
     */
    public void externalAuthenticate(SecurityLevel securityLevel) throws TerminalException {
        try {
            getSecureChannel().externalAuthenticate(securityLevel);
        } catch (TerminalException e) {
            closeSecureChannel();
            throw e;
        }

        try {
            // Failures while updating the cache are ignored, so a successful authentication is
            // never reported as an error.
            getSecureChannel().update(_keySetCache);
        } catch (Exception ignore) {}
    }

    /**
     * Precedence runs encapsulated SCP03, then the secure channel, then HTTP if its session is
     * open, and otherwise OTA. Calling this marks the static flag whenever the encapsulated
     * channel wins.
     */
    protected IChannel getActiveChannel() {
        if (_encapsulatedSecureChannel != null) {
            isEncapsulatedScp03 = true;
            return _encapsulatedSecureChannel;
        }
        if (_secureChannel != null) {
            return _secureChannel;
        } else if (_httpChannel.isOpen()) {
            return _httpChannel;
        } else {
            return _otaChannel;
        }
    }

    /**
     * Expects the response data to be a single TLV whose tag equals the requested one, and returns
     * only its value. A non-9000 status is handled by checkStatus, unparsable data raises
     * CardException, and a different tag raises CardException.
     */
    public Bytes getData(Tag tag) throws TerminalException {

        CommandApdu getDataApdu = _apduBuilder.getGetDataApdu(tag);
        ResponseApdu rApdu = send(getDataApdu);

        rApdu.setResponseMessages(GpResponseMessages.GET_DATA);
        rApdu.checkStatus(0x9000, "GET DATA");

        Tlv rTlv = null;
        try {
            rTlv = Tlv.create(rApdu.getData());
        } catch (Exception e) {
            throw new CardException("GET DATA returned invalid TLV structure");
        }

        if (!tag.equals(rTlv.getTag())) { throw new CardException("GET DATA returned unexpected tag"); }

        return (rTlv.getValue());
    }

    public Bytes getData(Tag tag, int expectedDataLength) throws TerminalException {
        Bytes responseData = getData(tag);

        // For example, an expected length of 8 with a 10-byte value throws with "10 instead of 8
        // data bytes".
        if (responseData.getLength() != expectedDataLength) {
            throw new CardException("GET DATA expected data length check failed: " + responseData.getLength() + " instead of " + expectedDataLength + " data bytes");
        }

        return (responseData);
    }

    public GpVersion getGpVersion() { return (getApduBuilder().getGpVersion()); }

    public IHttpChannel getHttpChannel() { return (_httpChannel); }

    public GpKeySetCache getKeySetCache() { return (_keySetCache); }

    public IOtaChannel getOtaChannel() { return (_otaChannel); }

    /**
     * Throws if called before initializeUpdate has created a channel or after it was closed. The
     * authentication methods therefore need initializeUpdate first.
     */
    protected GpSecureChannel getSecureChannel() {
        if (_secureChannel == null) { throw new IllegalStateException("secure channel not initialized"); }
        return (_secureChannel);
    }

    public IGpSecureChannelInfo getSecureChannelInfo() { return (_secureChannelInfo); }

    public SecurityLevel getSecurityLevel() {
        if (_secureChannel == null) {
            return SecurityLevel.None;
        } else {
            return _secureChannel.getSecurityLevel();
        }
    }

    public void initializeAuthentication(IGpSecureChannelKeySet keySet) {
        getSecureChannel().initializeAuthentication(keySet);
    }

    public IGpSecureChannelKeySet initializeAuthentication(IGpSecureChannelKeySet[] keySets) {
        return (getSecureChannel().initializeAuthentication(keySets));
    }

    /**
     * A non-zero key index is sent only if the version property Cmd.InitializeUpdate.P2Kid is
     * true; otherwise it is forced to 0.
     */
    public int initializeUpdate(int keySetVersion, int keyIndex) throws TerminalException {
        if ((keyIndex != 0) && !getGpVersion().getProperties().getBooleanProperty("Cmd.InitializeUpdate.P2Kid", false)) {
            keyIndex = 0;
        }

        // Any previous secure channel is closed before the new handshake, so that it no longer
        // holds the active slot.
        closeSecureChannel();

        // An 8-byte random host challenge is sent with the command and is also kept for building
        // the channel data.
        Bytes hostChallenge = Cryptography.getInstance().getRandom(8);

        CommandApdu initializeUpdate = _apduBuilder.getInitializeUpdateApdu(keySetVersion, keyIndex, hostChallenge);
        ResponseApdu response = send(initializeUpdate);

        response.setResponseMessages(GpResponseMessages.INITIALIZE_UPDATE);
        response.checkStatus(0x9000, "INITIALIZE UPDATE");
        // At least 28 response bytes are required; that minimum also guarantees that offset 10,
        // read on return, exists.
        response.checkMinLength(28, "INITIALIZE UPDATE");

        // The channel data is the response data, then the host challenge, then the requested key
        // set version. For example, a 28-byte response gives 28 + 8 bytes followed by the version.
        Bytes secureChannelData = new Bytes(0, response.getData().getLength() + hostChallenge.getLength());
        secureChannelData.append(response.getData());
        secureChannelData.append(hostChallenge);
        secureChannelData.append(keySetVersion);

        try {
            // The new secure channel wraps the HTTP decorator when an HTTP session is open, else
            // the OTA decorator. Any creation failure surfaces as InvalidDataException.
            IChannel baseChannel = isHttpSessionOpen() ? (IChannel) _httpChannel : (IChannel) getOtaChannel();
            _secureChannel = GpSecureChannel.create(baseChannel, secureChannelData, getApduBuilder());
        } catch (Exception e) {
            throw new InvalidDataException(e);
        }

        // Offset 10 lies inside the card's response, right after the 10 diversification bytes. It
        // is the key version the card actually used, which need not match the requested one
        // appended at the end.
        return (secureChannelData.get(10));
    }

    public boolean isHttpSessionOpen() {
        if (_httpChannel != null) {
            return _httpChannel.isOpen();
        } else {
            return false;
        }
    }

    public boolean isOtaSessionOpen() {
        if (_otaChannel != null) {
            return _otaChannel.isOpen();
        } else {
            return false;
        }
    }

    public boolean isEncapsulatedSCP03SessionOpen() {
        if (_encapsulatedSecureChannel != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If the version property Scp is false, no keys are needed and the answer is always true.
     * Otherwise any cached GP SCP keys, a recent OTA session or a recent HTTP session is enough.
     */
    public boolean isSecurable() {
        if (getGpVersion().getProperties().getBooleanProperty("Scp", true) == false) { return (true); }

        GpKeySetCache cache = getKeySetCache();
        return (cache.hasGpScp() || cache.isRecentOta() || cache.isRecentHttp());
    }

    /**
     * Returns true only when the cache held no HTTP data before this call.
     */
    public boolean openHttpSession(IHttpParameters parameters) throws TerminalException {
        boolean initialSession = true;
        if (getKeySetCache().hasHttp()) {
            initialSession = false;
        }

        try {
            // If the open fails, the exception is wrapped and the other sessions are left
            // untouched. The secure channel, the OTA session (and with it the encapsulated
            // channel) and the cache are only changed after a successful open.
            _httpChannel.openSession(parameters);
        } catch (Exception e) {
            throw new TerminalException(e);
        }

        closeSecureChannel();
        closeOtaSession();
        getKeySetCache().update(parameters);
        return initialSession;
    }

    public boolean openOtaSession(OtaKeySet keySet, OtaParameters parameters) throws TerminalException {
        return openOtaSession(keySet, parameters,null);
    }

    /**
     * Returns true only when the cache held no OTA data before this call. The optional third
     * argument may be null, as in the two-argument overload.
     */
    public boolean openOtaSession(OtaKeySet keySet, OtaParameters parameters,SimTlkParameters meparameters) throws TerminalException {
        boolean initialSession = true;
        if (getKeySetCache().hasOta()) {
            initialSession = false;
        }

        // Case-4 mode follows the version property Ota.GetResponse and must be set before the
        // session is opened.
        _otaChannel.setCase4Mode(getGpVersion().getProperties().getBooleanProperty("Ota.GetResponse", false));

        // An exception here propagates before anything is closed or cached, so the earlier session
        // state stays as it was.
        _otaChannel.openSession(keySet, parameters, meparameters);
        closeSecureChannel();
        getKeySetCache().update(keySet, parameters);
        closeHttpSession();

        return initialSession;
    }

    /**
     * Allowed only if the version property Cmd.PutData is true. Unlike GET DATA, no response
     * message table is attached before the status check.
     */
    public void putData(Tlv data) throws TerminalException {
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.PutData", false)) {
            throw new UnsupportedOperationException("PUT DATA not supported");
        }

        CommandApdu putDataApdu = _apduBuilder.getPutDataApdu(data);
        ResponseApdu rApdu = send(putDataApdu);

        rApdu.checkStatus(0x9000, "PUT DATA");
    }

    /**
     * All session layers are closed before the inherited SELECT runs. closeOtaSession also drops
     * the encapsulated channel.
     */
    public Bytes select() throws TerminalException {
        closeOtaSession();
        closeHttpSession();
        closeSecureChannel();
        return (super.select());
    }
    // an IOta channel sends the whole batch at once, other channels get one command after another
    public Bytes send(Bytes[] commands) throws TerminalException {
        // Only the last response is returned. With an empty array on a non-OTA channel, no command
        // is sent and the result is null.
        Bytes response = null;
        if (getActiveChannel() instanceof IOta) {
            IOta otaSender = (IOta) getActiveChannel();
            response = (otaSender.send(commands));
        } else {
            for (int i = 0; i < commands.length; i++) {
                response = (send(commands[i]));
            }
        }
        return (response);
    }

    /**
     * Over OTA, each command is serialised and the batch is sent in one call, and the single
     * combined reply becomes the result. Otherwise the commands go one by one, only the last
     * response is returned, and an empty array gives null.
     */
    public ResponseApdu send(CommandApdu[] commands) throws TerminalException {
        ResponseApdu response = null;
        if (getActiveChannel() instanceof IOta) {
            IOta otaSender = (IOta) getActiveChannel();

            int size = commands.length;
            Bytes[] messages = new Bytes[size];

            for (int index = 0; index < size; index++) {
                messages[index] = commands[index].toBytes();
            }
            response = (new ResponseApdu(otaSender.send(messages)));
        } else {
            for (int i = 0; i < commands.length; i++) {
                response = (send(commands[i]));
            }
        }
        return (response);
    }

    /**
     * Only applet life-cycle states are accepted; any other IGpLifeCycleState is rejected before
     * anything is sent.
     */
    public void setStatus(IGpLifeCycleState status) throws TerminalException {
        if (!(status instanceof IAppletLifeCycleState)) { throw new IllegalArgumentException("illegal life cycle status"); }

        CommandApdu setStatusApdu = _apduBuilder.getSetStatusApdu(status, getAid());
        ResponseApdu rApdu = send(setStatusApdu);

        rApdu.setResponseMessages(GpResponseMessages.SET_STATUS);
        rApdu.checkStatus(0x9000, "SET STATUS");
    }

    /**
     * Allowed only if Cmd.StoreData is true. The encoders receive the current secure channel and
     * DEK before the APDUs are built.
     */
    public void storeData(Bytes data) throws TerminalException {

        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false))
            { throw new UnsupportedOperationException("STORE DATA not supported"); }

        assignDataEncryptionKeySet(null);

        CommandApdu[] storeDataApdus = _apduBuilder.getStoreDataApdus(data);

        // Stops at the first non-9000 status. Blocks sent before that point have already reached
        // the card.
        for (int i = 0; i < storeDataApdus.length; i++) {
            ResponseApdu rApdu = send(storeDataApdus[i]);

            rApdu.setResponseMessages(GpResponseMessages.STORE_DATA);
            rApdu.checkStatus(0x9000, "STORE DATA");
        }
    }

    /**
     * The structure and le values are passed straight to the builder. The property check and
     * encoder setup are the same as in the other STORE DATA overloads.
     */
    public void storeData(int structure, Bytes data, int le) throws TerminalException {
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            throw new UnsupportedOperationException("STORE DATA not supported");
        }

        assignDataEncryptionKeySet(null);

        CommandApdu[] commands = _apduBuilder.getStoreDataApdus(structure, data, le);

        // Over OTA the commands are sent as one batch and only the combined status is checked;
        // otherwise each command's status is checked before the next is sent.
        if (getActiveChannel() instanceof IOta) {
            ResponseApdu rApdu = send(commands);
            rApdu.setResponseMessages(GpResponseMessages.STORE_DATA);
            rApdu.checkStatus(0x9000, "STORE DATA");
        } else {
            for (int i = 0; i < commands.length; i++) {
                ResponseApdu rApdu = send(commands[i]);
                rApdu.setResponseMessages(GpResponseMessages.STORE_DATA);
                rApdu.checkStatus(0x9000, "STORE DATA");
            }
        }
    }

    /**
     * lastBlock is passed to the builder, which decides how the groupings are split into commands.
     * Each command's status is checked in order.
     */
    public void storeData(DataGrouping[] dataGroupings, boolean lastBlock) throws TerminalException {
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            throw new UnsupportedOperationException("STORE DATA not supported");
        }

        assignDataEncryptionKeySet(null);

        CommandApdu[] storeDataApdus = _apduBuilder.getStoreDataApdus(dataGroupings, lastBlock);

        for (int i = 0; i < storeDataApdus.length; i++) {
            ResponseApdu rApdu = send(storeDataApdus[i]);

            rApdu.setResponseMessages(GpResponseMessages.STORE_DATA);
            rApdu.checkStatus(0x9000, "STORE DATA");
        }
    }

    /**
     * Same flow as the Bytes overload, but the builder encodes a single TLV.
     */
    public void storeData(Tlv data) throws TerminalException {

        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false))
            { throw new UnsupportedOperationException("STORE DATA not supported"); }

        assignDataEncryptionKeySet(null);

        CommandApdu[] storeDataApdus = _apduBuilder.getStoreDataApdus(data);

        for (int i = 0; i < storeDataApdus.length; i++) {
            ResponseApdu rApdu = send(storeDataApdus[i]);

            rApdu.setResponseMessages(GpResponseMessages.STORE_DATA);
            rApdu.checkStatus(0x9000, "STORE DATA");
        }
    }

    /**
     * Same flow, but the builder encodes several TLVs. A failing status stops the remaining
     * commands.
     */
    public void storeData(Tlv[] data) throws TerminalException {

        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false))
            { throw new UnsupportedOperationException("STORE DATA not supported"); }

        assignDataEncryptionKeySet(null);

        CommandApdu[] storeDataApdus = _apduBuilder.getStoreDataApdus(data);

        for (int i = 0; i < storeDataApdus.length; i++) {
            ResponseApdu rApdu = send(storeDataApdus[i]);

            rApdu.setResponseMessages(GpResponseMessages.STORE_DATA);
            rApdu.checkStatus(0x9000, "STORE DATA");
        }
    }

    /**
     * STORE DATA wins when both properties are true. PUT DATA is used only when STORE DATA is
     * disabled.
     */
    public void updateData(Tlv data) throws TerminalException {

        // card may support STORE DATA (preferred way)

        if (getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            storeData(data); return;
        }

        // card may support PUT DATA

        if (getGpVersion().getProperties().getBooleanProperty("Cmd.PutData", false)) {
            putData(data); return;
        }

        // PUT or STORE DATA not supported

        throw new UnsupportedOperationException("PUT or STORE DATA not supported");
    }

    public void updateData(Tlv[] data) throws TerminalException {

        // card may support STORE DATA (preferred way)

        if (getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData", false)) {
            storeData(data); return;
        }

        // card may support PUT DATA

        if (getGpVersion().getProperties().getBooleanProperty("Cmd.PutData", false)) {
            // Sends one PUT DATA per TLV. A failing status stops the loop, so earlier TLVs stay
            // written.
            for (int i = 0; i < data.length; i++) { putData(data[i]); }
            return;
        }

        // PUT or STORE DATA not supported

        throw new UnsupportedOperationException("PUT or STORE DATA not supported");
    }


    /**
     * The field is assigned before case-4 mode is set. If setCase4Mode throws, the channel stays
     * installed and the error is rethrown as InvalidDataException. A null argument also ends up
     * wrapped, with the field left null.
     */
    public void initSecureChannel(GpSecureChannel03Encapsulated gpEncapsulatedSecureChannel03) throws TerminalException {
        try {
            _encapsulatedSecureChannel = gpEncapsulatedSecureChannel03;
            gpEncapsulatedSecureChannel03.setCase4Mode(getGpVersion().getProperties().getBooleanProperty("Ota.GetResponse", false));
        } catch (Exception e) {
            throw new InvalidDataException(e);
        }
    }

    /**
     * Unlike closeEncapsulatedSCP03Channel, this only clears the reference and does not call close
     * on the channel.
     */
    public void closeEncapsulatedSecureChannel() {
        _encapsulatedSecureChannel = null;
    }

}
