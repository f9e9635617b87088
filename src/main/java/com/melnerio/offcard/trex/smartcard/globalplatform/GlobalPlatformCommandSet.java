package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPDESKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPKeyComponent;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPRSAPublicKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.DAPGenerator;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileCipher;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileCipherWithICV;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.LoadFileHashGenerator;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.ReceiptVerifier;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.TokenGenerator;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.AbstractCommandPartTransmitter;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816CommandSet;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.trex.smartcard.javacard.JCApplicationManager;
import com.melnerio.offcard.xtrex.ats.ATS;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A class representing the commands "defined" by the GlobalPlatform card specification.<br>
 * This class provides access to the methods to delete objects and applications, to get status information,
 * to install and load files, and to open secure channels as well as the default implementation of secure
 * channels for the types SCP01, SCP02 and SCP03.
 */
public class GlobalPlatformCommandSet extends ISO7816CommandSet implements Configurable {

    /**
     * enumeration of the different ways of generating the host challenge.
     * The configuration file property "HostChallengeType" takes the one of the identifiers (CaSe-sensitive) as value.
     */
    public enum HostChallengeType {
        /** A random value for the host challenge, i.e. the bytes of value are each set to a random value. */
        RANDOM,
        /** the host challenge property defines (a fixed set of bytes as) the host challenge. */
        FIXED,
        /** The host challenge is defined by the host challenge property, which is updated by adding 1 to the last
         * byte of its previous value. Thus it starts with the given value, and goes upwards. */
        INCREMENTAL
    }

    public static final String DEFAULT_STATIC_ENC_KEY = "FA FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF";
    public static final String DEFAULT_STATIC_MAC_KEY = "FF FB FF FF FF FF FF FF FF FF FF FF FF FF FF FF";
    public static final String DEFAULT_STATIC_DEK_KEY = "FF FF FC FF FF FF FF FF FF FF FF FF FF FF FF FF";
    public static final String DEFAULT_ISD_AID = "A0 00 00 01 51 00 00 00";
    public static final byte[] DEFAULT_HOST_CHALLENGE = new byte[8];

    protected byte[] staticENCkey;
    protected byte[] staticMACkey;
    protected byte[] staticDEKKey;
    protected AID issuerSecurityDomainAID;
    /**
     * Maps a protocol id byte to its wrapped, initialised protocol.
     */
    protected Map<Byte,SecureChannelProtocol> scpCache = new HashMap<Byte,SecureChannelProtocol>();
    protected ConfigSection secureChannelProtocols;
    protected SecurityLevel defaultSecurityLevel;
    protected HostChallengeType hostChallengeType;
    protected byte[] hostChallengeValue;

    protected ConfigSection commandSetConfiguration;
    public final String configSectionName;

    @NotLogged
    public GlobalPlatformCommandSet() {
        // The section name becomes "CommandSet/GlobalPlatformCommandSet".
        this.configSectionName = CommandSet.class.getSimpleName() + '/' + GlobalPlatformCommandSet.class.getSimpleName();
    }
    @NotLogged
    public GlobalPlatformCommandSet(String configSectionName) {
        // The given name is appended to the section name. For example, "Test" yields
        // "CommandSet/GlobalPlatformCommandSet/Test".
        this.configSectionName = CommandSet.class.getSimpleName() + '/' + GlobalPlatformCommandSet.class.getSimpleName() + '/' + configSectionName;
    }
    @NotLogged
    public byte[] getStaticENCkey() {
        // Returns a copy, so the caller cannot change the key in use. This throws before configure
        // or a setter has assigned a key.
        return Arrays.copyOf(staticENCkey, staticENCkey.length);
    }
    public void setStaticENCkey(@LogFormat(format=Form.HEX_2_DIGIT) byte[] key) {
        // Null restores the value from the ATS parameter SecureChannelEncryptionKey, or from the
        // hex default when that parameter is not set. The command set section is not consulted
        // here, unlike in configure.
        this.staticENCkey = (key != null) ? Arrays.copyOf(key, key.length) :
                new Bytes("0x:"+ATS.getParameterWithDefault("SecureChannelEncryptionKey", DEFAULT_STATIC_ENC_KEY)).toByteArray();
        // Cached protocols hold copies of the old keys and are dropped so the next lookup
        // initialises one with this key.
        scpCache.clear();
    }
    @NotLogged
    public byte[] getStaticMACkey() {
        return Arrays.copyOf(staticMACkey, staticMACkey.length);
    }
    public void setStaticMACkey(@LogFormat(format=Form.HEX_2_DIGIT) byte[] key) {
        // Null restores the value from the ATS parameter SecureChannelMACKey, or the hex default.
        this.staticMACkey = (key != null) ? Arrays.copyOf(key, key.length) :
                new Bytes("0x:"+ATS.getParameterWithDefault("SecureChannelMACKey", DEFAULT_STATIC_MAC_KEY)).toByteArray();
        scpCache.clear();
    }
    @NotLogged
    public byte[] getStaticDEKkey() {
        return Arrays.copyOf(staticDEKKey, staticDEKKey.length);
    }
    public void setStaticDEKkey(@LogFormat(format=Form.HEX_2_DIGIT) byte[] key) {
        // Null restores the value from the ATS parameter DataEncryptionKey, or the hex default.
        this.staticDEKKey = (key != null) ? Arrays.copyOf(key, key.length) :
                new Bytes("0x:"+ATS.getParameterWithDefault("DataEncryptionKey", DEFAULT_STATIC_DEK_KEY)).toByteArray();
        scpCache.clear();
    }
    @NotLogged
    public AID getIssuerSecurityDomainAID() {
        return this.issuerSecurityDomainAID;
    }
    public void setIssuerSecurityDomainAID(@LogFormat(format=Form.HEX_2_DIGIT) byte[] aid) {
        try {
            this.issuerSecurityDomainAID = new AID((aid != null) ? aid :
                    new Bytes("0x:"+ATS.getParameterWithDefault("AIDIssuerSecurityDomain", DEFAULT_ISD_AID)).toByteArray());
        } catch (IllegalArgumentException iax) {
            // A rejected AID that the caller gave is rethrown. Only a rejected fallback value from
            // ATS is replaced by DEFAULT_ISD_AID.
            if (aid != null) {
                throw iax;
            }
            this.issuerSecurityDomainAID = new AID(DEFAULT_ISD_AID); // default value does not throw any exception
        }
    }
    public void setIssuerSecurityDomainAID(@LogFormat(format = Form.HEX_2_DIGIT) ByteSequence aid) {
        try {
            this.issuerSecurityDomainAID = new AID((aid != null) ? aid.toByteArray() :
                    new Bytes("0x:"+ATS.getParameterWithDefault("AIDIssuerSecurityDomain", DEFAULT_ISD_AID)).toByteArray());
        } catch (IllegalArgumentException iax) {
            // Same rule as the byte[] variant: a rejected caller AID is rethrown, and a rejected
            // ATS value falls back to the default.
            if (aid != null) {
                throw iax;
            }
            this.issuerSecurityDomainAID = new AID(DEFAULT_ISD_AID); // default value does not throw any exception
        }
    }
    public void setIssuerSecurityDomainAID(@LogFormat(format=Form.HEX_2_DIGIT) AID aid) {
        try {
            // Unlike the other two variants, null reads IssuerSecurityDomainAID from the command
            // set section, not from ATS. That section exists only after configure. A rejected
            // value falls back to the default.
            this.issuerSecurityDomainAID = (aid != null) ? aid :
                new AID(commandSetConfiguration.getValue("IssuerSecurityDomainAID", DEFAULT_ISD_AID));
        } catch (IllegalArgumentException iax) {
            this.issuerSecurityDomainAID = new AID(DEFAULT_ISD_AID); // default value does not throw any exception
        }
    }
    /**
     * Returns the protocol for the given id, creating and caching it on first use. The class is
     * looked up in the secureChannelProtocols section under the id as two hex digits, e.g. id 3
     * under "03".
     */
    public SecureChannelProtocol getSecureChannelProtocol(@LogFormat(prefix="id=", format=Form.HEX_2_DIGIT) byte id) {
        // The cache holds wrappers that were initialised with copies of the static keys taken at
        // creation. Each key setter clears it so that later lookups pick up the new key.
        SecureChannelProtocol result = scpCache.get(id);
        if (result == null) {
            Class<? extends SecureChannelProtocol> scp;
            switch (id) {
                case 1: scp = this.secureChannelProtocols.getValue(StringUtil.toHexString(id, 2), SCP01.class, SecureChannelProtocol.class); break;
                case 2: scp = this.secureChannelProtocols.getValue(StringUtil.toHexString(id, 2), SCP02.class, SecureChannelProtocol.class); break;
                case 3: scp = this.secureChannelProtocols.getValue(StringUtil.toHexString(id, 2), SCP03.class, SecureChannelProtocol.class); break;
                case 0: scp = this.secureChannelProtocols.getValue(StringUtil.toHexString(id, 2), NoSecureChannel.class, SecureChannelProtocol.class); break;
                // Any other id has no default class and must be configured, otherwise the null
                // check below rejects it.
                default: scp = this.secureChannelProtocols.getValue(StringUtil.toHexString(id, 2), (Class<? extends SecureChannelProtocol>)null, SecureChannelProtocol.class); break;
            }
            if (scp == null) {
                throw new IllegalArgumentException("unknown secure channel protocol: "+StringUtil.toHexString(id, 2));
            } else if (!Modifier.isPublic(scp.getModifiers())) {
                throw new IllegalArgumentException("secure channel protocol class "+scp.getName()+" is not public");
            }
            try {
                // The wrapper constructor configures and initialises the new instance. Only a
                // fully created wrapper is cached, so a failure here is not cached and is retried
                // on the next call.
                scpCache.put(id, result = new SecureChannelProtocolWrapper(scp.getConstructor().newInstance(), id));
            } catch (NoSuchMethodException nsmx) {
                throw new IllegalArgumentException("secure channel protocol class "+scp.getName()+" has no public default constructor "+scp.getSimpleName()+"() (in "+secureChannelProtocols+')', nsmx);
            } catch (InstantiationException ix) {
                throw new IllegalArgumentException("secure channel protocol class "+scp.getName()+" is abstract (in "+secureChannelProtocols+')', ix);
            } catch (IllegalAccessException iax) {
                throw new IllegalArgumentException("secure channel protocol class "+scp.getName()+" has no public default constructor "+scp.getSimpleName()+"() (in "+secureChannelProtocols+')', iax);
            } catch (InvocationTargetException itx) {
                // The exception thrown inside the protocol's constructor is passed on as the
                // cause, instead of the reflective wrapper.
                throw new IllegalArgumentException("failed to create secure channel protocol "+scp.getName()+" (in "+secureChannelProtocols+')', itx.getCause());
            }
        }
        return result;
    }
    /**
     * A protocol set here is wrapped and initialised at once with the current static keys. It is
     * dropped again by any later key setter, after which the configured class is used. Passing
     * null removes the entry so the next lookup creates one from the configuration.
     */
    public void setSecureChannelProtocol(@LogFormat(prefix="id=", format=Form.HEX_2_DIGIT) byte id, SecureChannelProtocol scp) {
        if (scp != null) {
            scpCache.put(id, new SecureChannelProtocolWrapper(scp, id));
        } else {
            scpCache.remove(id);
        }
    }
    @NotLogged
    public SecurityLevel getDefaultSecurityLevel() {
        return this.defaultSecurityLevel;
    }
    public void setDefaultSecurityLevel(SecurityLevel level) {
        // Null reads DefaultSecurityLevel from the command set section, AUTHENTICATED if absent.
        // This requires configure to have run.
        this.defaultSecurityLevel = (level != null) ? level :
                commandSetConfiguration.getValue("DefaultSecurityLevel", SecurityLevel.AUTHENTICATED);
    }
    @NotLogged
    public HostChallengeType getHostChallengeType() {
        return this.hostChallengeType;
    }
    public void setHostChallengeType(HostChallengeType type) {
        // Null reads HostChallengeType from the command set section, INCREMENTAL if absent. This
        // requires configure to have run.
        this.hostChallengeType = (type != null) ? type :
                commandSetConfiguration.getValue("HostChallengeType", HostChallengeType.INCREMENTAL);
    }
    @NotLogged
    public byte[] getHostChallengeValue() {
        // Returns a copy. In INCREMENTAL mode the stored value changes with every opened secure
        // channel.
        return Arrays.copyOf(hostChallengeValue, hostChallengeValue.length);
    }
    public void setHostChallengeValue(@LogFormat(format=Form.HEX_2_DIGIT) byte[] value) {
        // A given value is copied, so the caller's array is not incremented. Null reads
        // HostChallengeValue from the command set section, 8 bytes if absent. This requires
        // configure to have run.
        this.hostChallengeValue = (value != null) ? Arrays.copyOf(value, value.length) :
                commandSetConfiguration.getValue("HostChallengeValue", new byte[8], new char[0]);
    }


    //////////////////////////////////////////////////////////////////
    // composites
    //////////////////////////////////////////////////////////////////

    /**
     * Creates an application manager instance for the default security domain.
     */
    public JCApplicationManager createApplicationManager() {
        return createApplicationManager((AID)null);
    }
    /**
     * Creates an application manager instance for the given security domain.
     */
    public JCApplicationManager createApplicationManager(@LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain) {
        return createApplicationManager(null, null, null, null, securityDomain);
    }
    /**
     * Creates an application manager, that needs a token generator and a load file hash generator for its operations.
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, LoadFileHashGenerator hashGenerator) {
        return createApplicationManager(tokenGenerator, hashGenerator, (DAPGenerator)null);
    }
    /**
     * Creates an application manager, that needs a token generator, a receipt verifier and a load file hash
     * generator for its operations.
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, ReceiptVerifier receiptVerifier, LoadFileHashGenerator hashGenerator) {
        return createApplicationManager(tokenGenerator, receiptVerifier, hashGenerator, (DAPGenerator)null, (LoadFileCipher)null);
    }
    /**
     * Creates an application manager, that needs a load file hash generator and a DAP generator for its operations.
     */
    public JCApplicationManager createApplicationManager(LoadFileHashGenerator hashGenerator, DAPGenerator mandatoryDAPGenerator) {
        return createApplicationManager(null, hashGenerator, mandatoryDAPGenerator);
    }
    /**
     * Creates an application manager, that needs a token generator, a load file hash generator and DAP generator for its operations.
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, LoadFileHashGenerator hashGenerator, DAPGenerator mandatoryDAPGenerator) {
        return createApplicationManager(tokenGenerator, hashGenerator, mandatoryDAPGenerator, (LoadFileCipher)null);
    }
    /**
     * Creates an application manager, that needs a token generator, a load file hash generator, a cipher generator
     * and a DAP generator for its operations.
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, LoadFileHashGenerator hashGenerator, DAPGenerator mandatoryDAPGenerator, final LoadFileCipher loadCipher) {
        return createApplicationManager(tokenGenerator, hashGenerator, mandatoryDAPGenerator, loadCipher, (AID)null);
    }
    /**
     * Creates an application manager, that needs a token generator, a receipt verifier, a load file hash generator,
     * a cipher generator and a DAP generator for its operations.
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, ReceiptVerifier receiptVerifier, LoadFileHashGenerator hashGenerator, DAPGenerator mandatoryDAPGenerator, final LoadFileCipher loadCipher) {
        return createApplicationManager(tokenGenerator, receiptVerifier, hashGenerator, mandatoryDAPGenerator, loadCipher, (AID)null);
    }
    /**
     * Creates an application manager, that needs a token generator, a load file hash generator, a cipher generator
     * and a DAP generator for its operations for the given security domain.
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, LoadFileHashGenerator hashGenerator, DAPGenerator mandatoryDAPGenerator, final LoadFileCipher loadCipher, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain) {
        return createApplicationManager(tokenGenerator, null, hashGenerator, mandatoryDAPGenerator, loadCipher, securityDomain);
    }
    /**
     * Creates an application manager, that needs a token generator, a receipt verifier, a load file hash generator,
     * a cipher generator and a DAP generator for its operations for the given security domain.
     */
    public JCApplicationManager createApplicationManager(TokenGenerator tokenGenerator, ReceiptVerifier receiptVerifier, LoadFileHashGenerator hashGenerator, DAPGenerator mandatoryDAPGenerator, final LoadFileCipher loadCipher, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain) {
        // All overloads end here. Nulls are passed on for the generators, cipher and security
        // domain that were not given.
        return createDataManager(JCApplicationManager.class, tokenGenerator, receiptVerifier, hashGenerator, mandatoryDAPGenerator, loadCipher, securityDomain);
    }


    //////////////////////////////////////////////////////////////////
    // Configurable
    //////////////////////////////////////////////////////////////////

    /**
     * Configures this command set from its own configuration section and the ATS parameters.
     * Values of the command set section that differ from the ATS parameters take precedence and are warned about.
     */
    @NotLogged
    @Override
    public void configure(ConfigSection mySection, Configuration allConfig) {
        // The parent is configured first with the given section. After that the section named by
        // configSectionName replaces it, so the section passed in is not used for anything below.
        super.configure(mySection, allConfig);
        mySection = allConfig.getSection(this.configSectionName);
        commandSetConfiguration = mySection;

        // Keys start from the ATS parameters, each with its hex default, and are then compared
        // with the command set section.
        this.staticENCkey = new Bytes("0x:"+ATS.getParameterWithDefault("SecureChannelEncryptionKey", DEFAULT_STATIC_ENC_KEY)).toByteArray();
        this.staticMACkey = new Bytes("0x:"+ATS.getParameterWithDefault("SecureChannelMACKey", DEFAULT_STATIC_MAC_KEY)).toByteArray();
        this.staticDEKKey = new Bytes("0x:"+ATS.getParameterWithDefault("DataEncryptionKey", DEFAULT_STATIC_DEK_KEY)).toByteArray();
        boolean conflict = false;
        // A key missing from the section defaults to the ATS value and so counts as equal. Any
        // difference in any of the three keys sets the conflict flag.
        conflict |= !Arrays.equals(this.staticENCkey, mySection.getValue("SecureChannelEncryptionKey", this.staticENCkey, new char[0]));
        conflict |= !Arrays.equals(this.staticMACkey, mySection.getValue("SecureChannelMACKey", this.staticMACkey, new char[0]));
        conflict |= !Arrays.equals(this.staticDEKKey, mySection.getValue("DataEncryptionKey", this.staticDEKKey, new char[0]));
        if (conflict) {
            // On a conflict all three keys are taken from the section. Keys the section does not
            // name keep their ATS values. One warning covers all three and does not say which key
            // differed.
            this.staticENCkey = mySection.getValue("SecureChannelEncryptionKey", this.staticENCkey, new char[0]);
            this.staticMACkey = mySection.getValue("SecureChannelMACKey", this.staticMACkey, new char[0]);
            this.staticDEKKey = mySection.getValue("DataEncryptionKey", this.staticDEKKey, new char[0]);
            logWarning("Conflicting values for SCP keys: ATS vs. " + mySection.getName());
        }
        // The issuer security domain AID follows the same rule: the section wins over ATS and a
        // difference is warned about.
        byte[] isdAid = new Bytes("0x:"+ATS.getParameterWithDefault("AIDIssuerSecurityDomain", DEFAULT_ISD_AID)).toByteArray();
        if (!Arrays.equals(isdAid, mySection.getValue("IssuerSecurityDomainAID", isdAid, new char[0]))) {
            isdAid = mySection.getValue("IssuerSecurityDomainAID", isdAid, new char[0]);
            logWarning("Conflicting values for AID of ISD: ATS vs. " + mySection.getName());
        }
        try {
            // An AID value that the AID constructor rejects, from either source, falls back to
            // DEFAULT_ISD_AID without a warning.
            this.issuerSecurityDomainAID = new AID(isdAid);
        } catch (IllegalArgumentException iax) {
            this.issuerSecurityDomainAID = new AID(DEFAULT_ISD_AID); // default value does not throw any exception
        }

        // The protocol section name can be set in the command set section. Otherwise it is this
        // section's name plus "/SecureChannelProtocols".
        this.secureChannelProtocols = allConfig.getSection(mySection.getValue("SecureChannelProtocols", mySection.getName()+"/SecureChannelProtocols"));
        this.defaultSecurityLevel = mySection.getValue("DefaultSecurityLevel", SecurityLevel.AUTHENTICATED);
        this.hostChallengeType = mySection.getValue("HostChallengeType", HostChallengeType.INCREMENTAL);
        // A copy of DEFAULT_HOST_CHALLENGE (8 bytes) is used when the section gives no
        // HostChallengeValue.
        this.hostChallengeValue = mySection.getValue("HostChallengeValue", Arrays.copyOf(DEFAULT_HOST_CHALLENGE, DEFAULT_HOST_CHALLENGE.length), new char[0]);

        // Without a MaximumBlockSize setting the block size is the current one capped at 0xEF
        // (239) bytes. A configured value is used as given.
        setMaximumBlockSize(mySection.getValue("MaximumBlockSize", Math.min(getMaximumBlockSize(), 0xef)));
    }

    //////////////////////////////////////////////////////////////////
    // atomic card commands
    //////////////////////////////////////////////////////////////////

    /**
     * DELETE
     * @param P1 0x80 = More commands to follow<br>
     *      0x00 = Last or only command in sequence<br>
     *      All other values are RFU
     * @param P2 Specifies the type of object(s) to be deleted<br>
     *      0x00: object<br>
     *      0x80: object and related object(s)<br>
     *      0x40: root Security Domain and all associated Applications<br>
     *      All other values are RFU
     * @param data DGI '4F' (AID) and optionally DGI '9E' (DAP token), in EMV tag format
     */
    public APDUResponse delete(APDUSession session,
                               @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                               @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                               @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                               @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        StringBuilder name = new StringBuilder("DELETE [");
        // Bit 8 of P1 is "more commands to follow"; the other P1 bits do not affect the name.
        if ((P1 & 0x80) == 0x80) {
            name.append("more commands");
        } else {
            name.append("last command");
        }
        // Only the three P2 values shown add a description. Any other P2 is still sent, just
        // without one.
        switch ((byte)P2) {
            case (byte)0x00:
                name.append(", object");
                break;
            case (byte)0x80:
                name.append(", object and related object");
                break;
            case (byte)0x40:
                name.append(", root Security Domain and all associated Applications");
                break;
        }
        name.append("]");
        // With tempEnforceLeByte 2 or higher, Le 0 is replaced by 0x100 (256). Otherwise, or for a
        // non-zero Le, the given Le is sent. The same rule is used by GET DATA, GET STATUS,
        // INITIALIZE UPDATE, INSTALL, LOAD and PUT KEY.
        return session.transmit(new APDUCommand(name.toString(), 0x80, 0xe4, P1, P2, (session.tempEnforceLeByte < 2) || (LE != 0) ? LE : 0x100, data));
    }
    /**
     * DELETE
     * @param P1 0x80 = More commands to follow<br>
     *      0x00 = Last or only command in sequence<br>
     *      All other values are RFU
     * @param P2 Specifies the type of object(s) to be deleted<br>
     *      0x00: object<br>
     *      0x80: object and related object(s)<br>
     *      0x40: root Security Domain and all associated Applications<br>
     *      All other values are RFU
     * @param data DGI '4F' (AID) and optionally DGI '9E' (DAP token), in EMV tag format
     */
    public APDUResponse deleteChained(APDUSession session,
                                      @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) final int P1,
                                      @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) final int P2,
                                      @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                      @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) final int LE) throws IOException {
        return transmitChained(session, data, new AbstractCommandPartTransmitter(0xe4, P1, P2, LE) {
            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] data, boolean lastPart) throws IOException {
                // Every part but the last gets P1 bit 8 ("more commands") and Le 0x100. The last
                // part keeps the caller's P1, and gets the caller's Le only while
                // tempEnforceLeByte is 1 or less.
                return delete(session, lastPart ? P1 : (P1 | 0x80), P2, data, lastPart && (session.tempEnforceLeByte <= 1) ? this.LE : 0x100);
            }
        });
    }

    /**
     * EXTERNAL AUTHENTICATE
     * @param P1 Security level indicator<br>
     *      0x00: Security level is AUTHENTICATED<br>
     *      0x01: Security level is SIGNED (MAC)<br>
     *      0x03: Security level is ENCRYPTED<br>
     *      All other values are RFU
     * @param P2 Reference control parameter<br>
     *      0x00: no information given (Global PIN reference, Key Reference)<br>
     * @param data external authentication data (cryptogram)<br>
     */
    public APDUResponse externalAuthenticate(APDUSession session,
                                        @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                                        @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                                        @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                        @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        StringBuilder name = new StringBuilder("EXTERNAL AUTHENTICATE [");
        if (session instanceof SecureChannelAPDUSession) {
            // On a secure channel session the name carries the protocol id, e.g. "SCP02, ".
            name.append("SCP").append(StringUtil.toHexString(((SecureChannelAPDUSession)session).getContext().getID(), 2)).append(", ");
        }
        switch ((byte)P1) {
            case (byte)0x00: name.append("AUTHENTICATED"); break;
            case (byte)0x01: name.append("SIGNED (MAC)"); break;
            case (byte)0x03: name.append("ENCRYPTED"); break;
            // Any P1 other than 0x00, 0x01 and 0x03 is shown as its two-digit hex value.
            default: name.append("P1=").append(StringUtil.toHexString(P1, 2));
        }
        name.append(']');
        // Le is sent exactly as given.
        return session.transmit(new APDUCommand(name.toString(), 0x80, 0x82, P1, P2, LE, data));
    }
    /**
     * GET DATA
     * @param P1 High order tag value
     * @param P2 Low order tag value
     */
    @Override
    public APDUResponse getData(APDUSession session,
                                @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                                @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                                @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        return session.transmit(new APDUCommand("GET DATA", 0x80, 0xca, P1, P2, (session.tempEnforceLeByte < 2) || (LE != 0) ? LE : 0x100));
    }
    /**
     * GET STATUS
     * @param P1 Qualifies the card content(s) for which status information subsets are requested:<br>
     *  0x80: Issuer Security Domain<br>
     *  0x40: Applications and Security Domains<br>
     *  0x20: Executable Load Files<br>
     *  0x10: Executable Load Files and their Executable Modules
     * @param P2 bit 1 = 0: first or all occurrence(s); bit 1 = 1: next occurrence(s)
     */
    public APDUResponse getStatus(APDUSession session,
                                  @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                                  @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                                  @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                  @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        // The P1 bits add up, so a P1 of 0x60 names both applications and executable load files.
        // P2 bit 1 chooses between "first/all" and "next".
        String name =
                "GET STATUS [" + (((P2 & 0x01) == 0) ? "first/all" : "next") + (((P1 & 0x80) != 0) ? ", issuer security domain" : "") +
                ((P1 & 0x40) != 0 ? ", applications/security domains" : "") +
                ((P1 & 0x20) != 0 ? ", executable load files" : "") +
                ((P1 & 0x10) != 0 ? ", executable load files/modules" : "") +
                ']';
        return session.transmit(new APDUCommand(name, 0x80, 0xf2, P1, P2, (session.tempEnforceLeByte < 2) || (LE != 0) ? LE : 0x100, data));
    }
    /**
     * INITIALIZE UPDATE
     * @param P1 Key version number<br>
     *  0x00: select the first/only available key version<br>
     *  valid versions are: 0x01..0x7f<br>
     *  The range 0x80 to 0xff is reserved.
     * @param P2 Key identifier<br>
     *  0x00: select the first/only available key identifier<br>
     *  valid identifiers are: 0x01..0x7f<br>
     *  The range 0x80 to 0xff is reserved.
     * @param data Host Challenge (length depends on protocol/type)
     * @param LE supported length of the returned data field
     * @return 0x9000 with the received host challenge (plus additional data according to secure channel protocol)
     *      in case the card supports the received host challenge<br>
     *      0x61nn with the number of bytes still to be fetched with a GET RESPONSE<br>
     *      0x6A88 in case key data does not exist on this card (P1 and/or P2 incorrect)<br>
     *      0x6984 in case the card does not allow the selected security level
     */
    public APDUResponse initializeUpdate(APDUSession session,
                                         @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                                         @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                                         @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                         @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        return session.transmit(new APDUCommand("INITIALIZE UPDATE", 0x80, 0x50, P1, P2, (session.tempEnforceLeByte < 2) || (LE != 0) ? LE : 0x100, data));
    }
    /**
     * INSTALL
     * @param P1 Install structure and related processing
     * @param P2 Reference control parameter
     */
    public APDUResponse install(APDUSession session,
                                @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                                @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                                @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        StringBuilder name = new StringBuilder("INSTALL [");
        // Bit 8 is masked off first, so the role names stay the same with and without the "more
        // commands" bit. Combined roles have their own cases: 0x0C is 0x04 | 0x08, and 0x0E adds
        // 0x02. Other combinations get no role text.
        switch (P1 & 0x7f) {
            case 0x02: name.append("for load, "); break;
            case 0x04: name.append("for install, "); break;
            case 0x08: name.append("for make selectable, "); break;
            case 0x0c: name.append("for install & make selectable, "); break;
            case 0x0e: name.append("for load, install & make selectable, "); break;
            case 0x10: name.append("for extradition, "); break;
            case 0x20: name.append("for personalization, "); break;
            case 0x40: name.append("for registry update, "); break;
        }
        if ((P1 & 0x80) == 0x80) {
            name.append("more commands");
        } else {
            name.append("last command");
        }
        name.append("]");
        return session.transmit(new APDUCommand(name.toString(), 0x80, 0xe6, P1, P2, (session.tempEnforceLeByte < 2) || (LE != 0) ? LE : 0x100, data));
    }
    /**
     * INSTALL
     * @param P1 Install structure and related processing
     * @param P2 Reference control parameter
     */
    public APDUResponse installChained(APDUSession session,
                                       @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) final int P1,
                                       @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) final int P2,
                                       @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                       @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) final int LE) throws IOException {
        return transmitChained(session, data, new AbstractCommandPartTransmitter(0xe6, P1, P2, LE) {
            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] data, boolean lastPart) throws IOException {
                // Same chaining rule as deleteChained: bit 8 of P1 on every part but the last, and
                // the caller's Le only on the last part.
                return install(session, lastPart ? P1 : (P1 | 0x80), P2, data, lastPart && (session.tempEnforceLeByte <= 1) ? this.LE : 0x100);
            }
        });
    }
    /**
     * LOAD
     * @param P1 Bit b8 = 0 more blocks follow<br>
     *      Bit b8 = 1 last block (empty block if necessary)<br>
     *      Bits b7-b1 = RFU<br>
     * @param P2 Block Number (binary value)
     */
    public APDUResponse load(APDUSession session,
                             @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                             @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                             @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                             @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        // The block number is shown unsigned, so P2 0xFF reads as 255.
        String name = "LOAD [block number " + (P2&0xff) + ", " + (((P1 & 0x80) == 0) ? "more blocks" : "last block") + ']';
        return session.transmit(new APDUCommand(name, 0x80, 0xe8, P1, P2, (session.tempEnforceLeByte < 2) || (LE != 0) ? LE : 0x100, data));
    }
    /**
     * LOAD, chained variant; the block number is counted up starting with 0
     * @param P1 P1 of the LOAD commands; bit b8 is set for the last block
     */
    public APDUResponse loadChained(APDUSession session,
                                    @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) final int P1,
                                    @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                    @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) final int LE) throws IOException {
        return transmitChained(session, data, new AbstractCommandPartTransmitter(0xe8, P1, 0 /*initially*/, LE) {
            private int blockNum = 0;
            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] data, boolean lastPart) throws IOException {
                // For LOAD, bit 8 of P1 set means "last block", the reverse of DELETE, INSTALL and
                // PUT KEY. So it is set only on the last part here. P2 is the running block number
                // from 0, cast to a byte, so only its low 8 bits are sent.
                return load(session, lastPart ? P1 | 0x80 : P1, (byte)blockNum++, data, lastPart && (session.tempEnforceLeByte <= 1) ? this.LE : 0x100);
            }
        });
    }
    /**
     * PUT KEY
     * @param P1 Key version number (01..7F) of the new key.<br>
     * Key version number 00 (indicating that a new key set will be created) is valid when P2 has value 80.
     * @param P2 (Possible) identifier for this key within the key set<br>
     * MSB of P2 indicates whether more than one key is included in the key set.
     */
    public APDUResponse putKey(APDUSession session,
                               @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                               @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                               @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                               @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        // P1 bit 8 selects "more commands". A version of 0 in the low 7 bits names the command
        // "add", anything else "replace". P2 bit 8 chooses between a single key and multiple keys.
        String name = "PUT KEY [" + (((P1 & 0x80) == 0) ? "last command" : "more commands") + ", " + (((P1 & 0x7f) == 0) ? "add " : "replace ") + (((P2 & 0x80) == 0) ? "single key" : "multiple keys") + ']';
        return session.transmit(new APDUCommand(name, 0x80, 0xd8, P1, P2, (session.tempEnforceLeByte < 2) || (LE != 0) ? LE : 0x100, data));
    }
    /**
     * PUT KEY
     * @param oldKeyVersion Key version number (00..7F) of the key to be replaced.
     *  The new key must have the same format (DES or RSA) and must have the same or a greater amount of key components.
     * @param keyId A number in the range 0..127/0x00..0x7f is valid for identifying a key in a key set
     * @param newKeyVersion Key version number (01..7F) of the new key.
     *  Key version number 00 (indicating that a new key set will be created) is not supported using this method.
     * @param keyData the key components wrapped in key data fields
     */
    public APDUResponse putKey(APDUSession session,
                               @LogFormat(prefix="old_key_version=", format=Form.HEX_2_DIGIT) int oldKeyVersion,
                               @LogFormat(prefix="new_key_version=", format=Form.HEX_2_DIGIT) int newKeyVersion,
                               @LogFormat(prefix="key_id=", format=Form.HEX_2_DIGIT) int keyId,
                               KeyDataField... keyData) throws IOException {
        // The key id may be 0x00 to 0x7F. The old version may be 0x00 to 0x7F. The new version
        // must be 0x01 to 0x7F, because version 0 is not accepted by this method.
        if ((keyId < 0) || (keyId > 127)) {
            throw new IllegalArgumentException("value "+keyId+"/0x"+Integer.toHexString(keyId).toUpperCase()+" is not a valid key id [0x00..0x7f]");
        } else if ((oldKeyVersion < 0) || (oldKeyVersion > 127)) {
            throw new IllegalArgumentException("value "+oldKeyVersion+"/0x"+Integer.toHexString(oldKeyVersion).toUpperCase()+" is not a valid (old) key version number [0x00..0x7f]");
        } else if ((newKeyVersion < 1) || (newKeyVersion > 127)) { // 00 is not supported in single key calls
            throw new IllegalArgumentException("value "+newKeyVersion+"/0x"+Integer.toHexString(newKeyVersion).toUpperCase()+" is not a valid (new) key version number [0x01..0x7f]");
        } else if ((keyData == null) || (keyData.length == 0)) {
            throw new IllegalArgumentException("missing required key data");
        }
        int p1 = oldKeyVersion;
        // P2 bit 8 is set only when more than one key data field follows.
        int p2 = keyId | (keyData.length > 1 ? 0x80 : 0);
        // The data starts with the new key version byte, followed by each key field in the order
        // given.
        Bytes data = new Bytes(new byte[] {(byte)newKeyVersion});
        for (KeyDataField key : keyData) {
            // A key field gets the session only when it is a secure channel session, otherwise
            // null.
            data.append(key.toByteArray((session instanceof SecureChannelAPDUSession) ? (SecureChannelAPDUSession)session : null));
        }
        // This method always sends chained, with Le 0x100 requested on the last part.
        return putKeyChained(session, p1, p2, data.toByteArray(), 0x100);
    }
    /**
     * PUT KEY, chained variant
     * @param P1 Key version number (00..7F) of the new key.<br>
     * Key version number 00 (indicating that a new key set will be created) is valid when P2 has value 80.<br>
     * In case of RSA public key, old key version equal to the new key version, or may be 00 in case of a new key set.<br>
     * In case of RSA private key, old key version may be different to the new key version or may be 00 in case of a new key set.<br>
     * In case of RSA private key, old key version equal to 00 is authorized with the command PUT KEY only through a Secure Channel.<br>
     * In case of DES keys, new key version number is cryptographically linked to all old keys in the specific Key Set and used to encipher
     *  the transmitted keys unless the old key version(s) is (are) 00.<br>
     * If the old key version(s) is (are) 00 then the new key version number is used.<br>
     * A new DES key or a new DES key set can be transmitted only through a Secure Channel.<br>
     * @param P2 (Possible) identifier for this key within the key set<br>
     * MSB of P2 indicates whether more than one key is included in the key set.
     */
    public APDUResponse putKeyChained(APDUSession session,
                                      @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) final int P1,
                                      @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) final int P2,
                                      @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                      @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) final int LE) throws IOException {
        return transmitChained(session, data, new AbstractCommandPartTransmitter(0xd8, P1, P2, LE) {
            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] data, boolean lastPart) throws IOException {
                // Same chaining rule as deleteChained: bit 8 of P1 on every part but the last, and
                // the caller's Le only on the last part.
                return putKey(session, lastPart ? P1 : (P1 | 0x80), P2, data, lastPart && (session.tempEnforceLeByte <= 1) ? this.LE : 0x100);
            }
        });
    }
    /**
     * SET STATUS
     * @param P1 indicates the new life cycle state information of the referenced object(s):<br>
     *  Issuer card<br>
     *  Application or Executable Load File or Executable Module or Security Domain<br>
     * @param P2 RFU
     */
    public APDUResponse setStatus(APDUSession session,
                                  @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                                  @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                                  @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                  @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        StringBuilder name = new StringBuilder("SET STATUS");
        // Only bits 8 and 7 of P1 pick the name: 0x40 application, 0x80 issuer security domain.
        // Other values leave the name plain.
        switch (P1 & 0xc0) {
            case 0x40: name.append(" [application]"); break;
            case 0x80: name.append(" [issuer security domain]"); break;
        }
        // Le is sent exactly as given. The tempEnforceLeByte rule is not applied here.
        return session.transmit(new APDUCommand(name.toString(), 0x80, 0xf0, P1, P2, LE, data));
    }
    /**
     * STORE DATA
     * @param P1 b8 = 0 more blocks follow<br>
     *      b8 = 1 last block (empty block if necessary)<br>
     *      b7-b6: 00 plain data, 01 application-encrypted data, 11 encrypted data<br>
     *      b5-b4: format of the data: 00 any format, 01 DGI format, 10 BER-TLV format (see ISO/IEC 7816-4)
     * @param P2 Block Number (binary value)
     */
    public APDUResponse storeData(APDUSession session,
                                  @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) int P1,
                                  @LogFormat(prefix="P2=", format=Form.HEX_2_DIGIT) int P2,
                                  @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                  @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) int LE) throws IOException {
        StringBuilder name = new StringBuilder("STORE DATA [block number ").append(P2&0xff).append(", ").append(((P1 & 0x80) == 0) ? "more blocks" : "last block");
        // P1 0x40 in bits 7-6 has no text, since only 00, 01 and 11 are listed for these bits.
        switch (P1 & 0x60) {
            case 0x00: name.append(", non-encrypted data"); break;
            case 0x20: name.append(", application-encrypted data"); break;
            case 0x60: name.append(", encrypted data"); break;
        }
        switch (P1 & 0x18) {
            case 0x00: name.append(", any format"); break;
            case 0x08: name.append(", DGI format"); break;
            case 0x10: name.append(", BER-TLV format"); break;
        }
        name.append(']');
        // Le is sent exactly as given, as for SET STATUS.
        return session.transmit(new APDUCommand(name.toString(), 0x80, 0xe2, P1, P2, LE, data));
    }
    /**
     * STORE DATA, chained variant; the block number is counted up starting with 0
     * @param description b8 = 0 more blocks follow<br>
     *      b8 = 1 last block (set automatically for the last block)<br>
     *      b7-b6: 00 plain data, 01 application-encrypted data, 11 encrypted data<br>
     *      b5-b4: format of the data: 00 any format, 01 DGI format, 10 BER-TLV format (see ISO/IEC 7816-4)
     */
    public APDUResponse storeDataChained(APDUSession session,
                                         @LogFormat(prefix="P1=", format=Form.HEX_2_DIGIT) final int description,
                                         @LogFormat(prefix="CDATA=", format=Form.HEX_2_DIGIT) byte[] data,
                                         @LogFormat(prefix="LE=", format=Form.HEX_2_DIGIT) final int LE) throws IOException {
        return transmitChained(session, data, new AbstractCommandPartTransmitter(0xe2, description, 0 /*initially*/, LE) {
            private int blockNum = 0;
            @Override
            public APDUResponse transmitPartial(APDUSession session, byte[] data, boolean lastPart) throws IOException {
                // Bit 8 marks only the last part, and block numbers count from 0. Unlike the other
                // chained commands, earlier parts get Le 0 and the last part always gets the
                // caller's Le, whatever tempEnforceLeByte is.
                return storeData(session, lastPart ? P1 | 0x80 : P1, (byte)blockNum++, data, lastPart ? this.LE : 0);
            }
        });
    }


    //////////////////////////////////////////////////////////////////
    // composite commands
    //////////////////////////////////////////////////////////////////

    /**
     * Delete an application or security domain.<br>
     * This is virtually the same as delete(session, DeleteOptions.DELETE_OBJECT, aid, null), yet
     * provided for simplification.
     * @param aid the AID of the object to be deleted
     * @return the response if successful; 6E00 if the application/domain does not exist or no object or related object
     *      was deleted; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse delete(APDUSession session, @LogFormat(prefix="aid=", format=Form.HEX_2_DIGIT) AID aid) throws IOException {
        return delete(session, aid, (TokenGenerator)null);
    }
    /**
     * Delete an application, security domain or load file including related objects.<br>
     * This is virtually the same as delete(session, deleteOptions, aid, null), yet provided for simplification.
     * @param deleteOptions DELETE_OBJECT, DELETE_OBJECT_AND_RELATED_OBJECTS or DELETE_ROOT_SECURITY_DOMAIN_AND_ALL_ASSOCIATED_CONTENT
     * @param aid the AID of the object to be deleted
     * @return the response if successful; 6E00 if the application/domain does not exist or no object or related object
     *      was deleted; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse delete(APDUSession session, DeleteOptions deleteOptions, @LogFormat(prefix="aid=", format=Form.HEX_2_DIGIT) AID aid) throws IOException {
        return delete(session, deleteOptions, aid, (TokenGenerator)null);
    }
    /**
     * Delete an application or security domain.<br>
     * This is virtually the same as delete(session, DeleteOptions.DELETE_OBJECT, aid, tokenGen, additionalData), yet
     * provided for simplification.
     * @param aid the AID of the object to be deleted
     * @param tokenGen the token generator, or null
     * @return the response if successful; 6E00 if the application/domain does not exist or no object or related object
     *      was deleted; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse delete(APDUSession session, @LogFormat(prefix="aid=", format=Form.HEX_2_DIGIT) AID aid, TokenGenerator tokenGen, TLV... additionalData) throws IOException {
        return delete(session, DeleteOptions.DELETE_OBJECT, aid, tokenGen, additionalData);
    }
    /**
     * Delete an application, security domain or load file including related objects.<br>
     * @param deleteOptions DELETE_OBJECT, DELETE_OBJECT_AND_RELATED_OBJECTS or DELETE_ROOT_SECURITY_DOMAIN_AND_ALL_ASSOCIATED_CONTENT
     * @param aid the AID of the object to be deleted
     * @param tokenGen the token generator, or null
     * @return the response if successful; 6E00 if the application/domain does not exist or no object or related object
     *      was deleted; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse delete(APDUSession session, DeleteOptions deleteOptions, @LogFormat(prefix="aid=", format=Form.HEX_2_DIGIT) AID aid, TokenGenerator tokenGen, TLV... additionalData) throws IOException {
        // The 0x20 container only gathers the fields. Just its value, starting with tag 4F and the
        // AID, is sent.
        TLV container = new TLV(0x20, new TLV(0x4f, aid, TLV.Type.BER_TLV));
        for (TLV additionalValue : additionalData) {
            container = container.add(additionalValue);
        }
        if (tokenGen != null) {
            // The token is computed over the AID and any additional fields, with P1 0x00 and P2
            // set to the delete option bits. It is appended last as tag 9E.
            container = container.add(new TLV(0x9e, tokenGen.generateToken(0x00, deleteOptions.getBits(), container.getValue()), TLV.Type.BER_TLV));
        }
        // The delete option bits become P2 of every DELETE part.
        return deleteChained(session, 0x00, deleteOptions.getBits(), container.getValue(), 0x100);
    }
    /**
     * Deletes a single key set by version ID.
     * If several key sets with that same version ID exist, only one of them is deleted (not specified which one).
     * @param key_version The version ID of the key set
     * @return the response if successful; 6E00 if the key does not exist; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse deleteKeySet(APDUSession session, int key_version) throws IOException {
        // The data is one TLV, tag D2 with a one-byte value: the key version cast to a byte. Le is
        // 0x00 when tempEnforceLeByte is below 0, otherwise 0x100.
        return deleteChained(session, 0x00, 0x00, new byte[] {(byte)0xd2, 0x01, (byte)key_version}, session.tempEnforceLeByte < 0 ? 0x00 : 0x100);
    }
    /**
     * Deletes a single key by its version ID and its (optional) key ID.
     * @param key_version The version ID of the key set
     * @param key_id A number of a key identifier
     * @return the response if successful; 6E00 if the key does not exist; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse deleteKey(APDUSession session, int key_version, int key_id) throws IOException {
        // The key version TLV (tag D2) is followed by a key id TLV (tag D0), each with a one-byte
        // value. Only the low 8 bits of each int are sent.
        return deleteChained(session, 0x00, 0x00, new byte[] {(byte)0xd2, 0x01, (byte)key_version, (byte)0xd0, 0x01, (byte)key_id}, session.tempEnforceLeByte < 0 ? 0x00 : 0x100);
    }
    /**
     * Get information on loaded and/or installed packages and/or modules on the card and their current state:<br>
     * packages and applications, security domains, executable modules of such packages (even those not being applications).
     * @param p1 selects which of the four types of applications with lifecycle states are to be retrieved
     * @param p2 selection of first or all objects, or of subsequent objects
     * @param aid the AID to start matching objects with (is optional and is just a prefix of all returned items); null if not applicable
     * @param responseTags the response data to be returned - is optional, may be an empty array indicating that any data is to be returned; 4F tag is added automatically
     * @return the response if successful; 6A88 if no objects exist matching the parameters, or are available that match the search criteria; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse getStatus(APDUSession session, int p1, int p2, AID aid, int... responseTags) throws IOException {
        Bytes data = new Bytes();
        // Without an AID the search field is tag 4F with length 0, i.e. the two bytes 4F 00.
        if (aid != null) {
            data.append(new TLV(0x4f, aid.toByteArray()));
        } else {
            data.append((byte)0x4f, (byte)0x00);
        }
        Bytes tagList = new Bytes();
        for (int tag : responseTags) {
            // An empty-valued TLV is encoded and its last byte, the zero length, is dropped so
            // only the tag bytes remain. For example, tag 0x9F70 goes from 9F 70 00 to 9F 70.
            tagList.append(new TLV(tag, new byte[0]).toByteArray());
            tagList.remove(tagList.getLength()-1);
        }
        // The 5C tag list is sent only when at least one response tag was given.
        if (tagList.getLength() > 0) {
            data.append(new TLV(0x5c, tagList.toByteArray()));
        }
        return getStatus(session, p1, p2, data.toByteArray(), 0x100);
    }
    /**
     * Get information on loaded and/or installed packages and/or modules on the card and their current state:<br>
     * security domain (the card manager itself),
     * @param responseTags the response data to be returned - is optional, may be an empty array indicating that any data is to be returned; 4F tag is added automatically
     * @return the response if successful; 6A88 if no objects exist matching the parameters, or are available that match the search criteria; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse getStatusOfOPEN(APDUSession session, int... responseTags) throws IOException {
        // P1 0x80 selects the issuer security domain. P2 0x02 keeps bit 1 clear, so first or all
        // occurrences are asked for. The same P2 is used by the other getStatusOf methods.
        return getStatus(session, 0x80, 0x02, null, responseTags);
    }
    /**
     * Get information on loaded and/or installed packages and/or modules on the card and their current state:<br>
     * security domains, applications
     * @param aid the AID to start matching objects with (is optional and is just a prefix of all returned items); null if not applicable
     * @param responseTags the response data to be returned - is optional, may be an empty array indicating that any data is to be returned; 4F tag is added automatically
     * @return the response if successful; 6A88 if no objects exist matching the parameters, or are available that match the search criteria; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse getStatusOfApplication(APDUSession session, AID aid, int... responseTags) throws IOException {
        return getStatus(session, 0x40, 0x02, aid, responseTags);
    }
    /**
     * Get information on loaded and/or installed packages and/or modules on the card and their current state:<br>
     * packages
     * @param aid the AID to start matching objects with (is optional and is just a prefix of all returned items); null if not applicable
     * @param responseTags the response data to be returned - is optional, may be an empty array indicating that any data is to be returned; 4F tag is added automatically
     * @return the response if successful; 6A88 if no objects exist matching the parameters, or are available that match the search criteria; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse getStatusOfExecutableLoadFile(APDUSession session, AID aid, int... responseTags) throws IOException {
        return getStatus(session, 0x20, 0x02, aid, responseTags);
    }
    /**
     * Get information on loaded and/or installed packages and/or modules on the card and their current state:<br>
     * packages and modules
     * @param aid the AID to start matching objects with (is optional and is just a prefix of all returned items); null if not applicable
     * @param responseTags the response data to be returned - is optional, may be an empty array indicating that any data is to be returned; 4F tag is added automatically
     * @return the response if successful; 6A88 if no objects exist matching the parameters, or are available that match the search criteria; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse getStatusOfExecutableLoadFileAndExecutableModules(APDUSession session, AID aid, int... responseTags) throws IOException {
        return getStatus(session, 0x10, 0x02, aid, responseTags);
    }
    /**
     * Installs and makes selectable an application of an already loaded package.
     * The class and instance AID is the same for the application.
     * This is virtually the same as installForInstallSelectable(session, pkgAID, classAID, classAID, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID) throws IOException {
        return installForInstallSelectable(session, pkgAID, classAID, classAID, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES);
    }
    /**
     * Installs and makes selectable an application of an already loaded package.
     * This is virtually the same as installForInstallSelectable(session, pkgAID, classAID, instanceAID, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @param instanceAID the AID referencing the application instance for the given application
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID) throws IOException {
        return installForInstallSelectable(session, pkgAID, classAID, instanceAID, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES);
    }
    /**
     * Installs and makes selectable an application of an already loaded package.
     * This is virtually the same as installForInstallSelectable(session, pkgAID, classAID, instanceAID, pars, ApplicationPrivilege.NO_PRIVILEGES), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @param instanceAID the AID referencing the application instance for the given application
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID, InstallParameters pars) throws IOException {
        return installForInstallSelectable(session, pkgAID, classAID, instanceAID, pars, ApplicationPrivilege.NO_PRIVILEGES);
    }
    /**
     * Installs and makes selectable an application of an already loaded package.
     * This is virtually the same as installForInstallSelectable(session, pkgAID, classAID, instanceAID, null, privileges), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @param instanceAID the AID referencing the application instance for the given application
     * @param privileges the privilege(s) to be granted to the application, if any
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForInstallSelectable(session, pkgAID, classAID, instanceAID, null, privileges);
    }
    /**
     * Installs and makes selectable an application of an already loaded package.
     * This is virtually the same as installForInstallSelectable(session, pkgAID, classAID, instanceAID, pars, null, privileges), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @param instanceAID the AID referencing the application instance for the given application
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @param privileges the privilege(s) to be granted to the application, if any
     * @throws IOException
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID, InstallParameters pars, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForInstallSelectable(session, pkgAID, classAID, instanceAID, pars, null, privileges);
    }
    /**
     * Installs and makes selectable an application of an already loaded package.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @param instanceAID the AID referencing the application instance for the given application
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @param tokenGen the token generator, or null
     * @param privileges the privilege(s) to be granted to the application, if any
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstallSelectable(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID, InstallParameters pars, TokenGenerator tokenGen, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        byte[] pkgAIDlv = TLV.lvEncode(pkgAID);
        byte[] clsAIDlv = TLV.lvEncode(classAID);
        byte[] appAIDlv = TLV.lvEncode(instanceAID);
        byte[] privlv = TLV.lvEncode(ApplicationPrivilege.encode(privileges));
        // Without parameters, the parameters field carries the install and make-selectable roles.
        byte[] instPara = TLV.lvEncode((pars != null) ? pars : new InstallParameters(InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE));
        // The data is the concatenation of LV fields: package AID, class AID, instance AID,
        // privileges, install parameters, then the token. Arrays.copyOf puts the package AID first
        // and sizes the array for the rest.
        byte[] instData = Arrays.copyOf(pkgAIDlv, pkgAIDlv.length + clsAIDlv.length + appAIDlv.length + privlv.length + instPara.length);
        int off = pkgAIDlv.length;
        System.arraycopy(clsAIDlv, 0, instData, off, clsAIDlv.length);
        off += clsAIDlv.length;
        System.arraycopy(appAIDlv, 0, instData, off, appAIDlv.length);
        off += appAIDlv.length;
        System.arraycopy(privlv, 0, instData, off, privlv.length);
        off += privlv.length;
        System.arraycopy(instPara, 0, instData, off, instPara.length);
        off += instPara.length;
        // The token is generated over all fields except the token itself, with P1 0x0C and P2 0x00
        // as sent. It has to be computed before the token field is added. A null generator still
        // yields a token field.
        byte[] tokenlv = lvEncodeWith80Exception((tokenGen != null) ? tokenGen.generateToken(0x0c, 0x00, instData) : null);
        instData = Arrays.copyOf(instData, instData.length + tokenlv.length);
        // After the loop, off equals the length before this copy, so the token field lands at the
        // very end.
        System.arraycopy(tokenlv, 0, instData, off, tokenlv.length);
        return installChained(session, 0x0c, 0x00, instData, 0x100);
    }
    /**
     * Loads a package to the default security domain.
     * This is virtually the same as installForLoad(session, pkgAID, null, null, null), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (the AID does not contain the version)
     * @return the response if successful; 6A86 if parameters/package AID incorrect; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID) throws IOException {
        return installForLoad(session, pkgAID, null, null);
    }
    /**
     * Loads a package to the default security domain.
     * This is virtually the same as installForLoad(session, pkgAID, null, pars, null), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (the AID does not contain the version)
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @return the response if successful; 6A86 if parameters/package AID incorrect; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, InstallParameters pars) throws IOException {
        return installForLoad(session, pkgAID, null, pars);
    }
    /**
     * Loads a package to another security domain by using a default security domain.
     * This is virtually the same as installForLoad(session, pkgAID, sdAID, pars, null), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (the AID does not contain the version)
     * @param sdAID the AID of the security domain to use (it is a security domain previously loaded to the card security domain)
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @return the response if successful; 6A86 if parameters/package AID incorrect; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID sdAID, InstallParameters pars) throws IOException {
        return installForLoad(session, pkgAID, sdAID, pars, null);
    }
    /**
     * Loads a package to a security domain other than the default by using a default security domain.
     * This is virtually the same as installForLoad(session, pkgAID, sdAID, pars, hash, null), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (the AID does not contain the version)
     * @param sdAID the AID of the security domain to use (it is a security domain previously loaded to the card security domain)
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @param hash a pre-calculated hash key, or null
     * @return the response if successful; 6A86 if parameters/package AID incorrect; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID sdAID, InstallParameters pars, byte[] hash) throws IOException {
        return installForLoad(session, pkgAID, sdAID, pars, hash, null);
    }
    /**
     * Loads a package to a security domain other than the default by using a default security domain.
     * @param pkgAID the AID of the package to load to (the AID does not contain the version)
     * @param sdAID the AID of the security domain to use (it is a security domain previously loaded to the card security domain)
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @param hash a pre-calculated hash key, or null
     * @param tokenGen the token generator, or null
     * @return the response if successful; 6A86 if parameters/package AID incorrect; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForLoad(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID sdAID, InstallParameters pars, byte[] hash, TokenGenerator tokenGen) throws IOException {
        byte[] pkgAIDlv = TLV.lvEncode(pkgAID);
        byte[] sdAIDlv = TLV.lvEncode(sdAID);
        byte[] hashlv = TLV.lvEncode(hash);
        byte[] instPara = TLV.lvEncode((pars != null) ? pars : new InstallParameters(InstallRole.LOAD));
        // The data is the concatenation of LV fields: package AID, security domain AID, hash,
        // install parameters, then the token. Null sdAID and hash are handed to TLV.lvEncode as
        // they are.
        byte[] loadData = Arrays.copyOf(pkgAIDlv, pkgAIDlv.length + sdAIDlv.length + hashlv.length + instPara.length);
        int off = pkgAIDlv.length;
        System.arraycopy(sdAIDlv, 0, loadData, off, sdAIDlv.length);
        off += sdAIDlv.length;
        System.arraycopy(hashlv, 0, loadData, off, hashlv.length);
        off += hashlv.length;
        System.arraycopy(instPara, 0, loadData, off, instPara.length);
        off += instPara.length;
        // The token covers the four fields before it and uses P1 0x02, P2 0x00, matching the
        // INSTALL below.
        byte[] tokenlv = lvEncodeWith80Exception((tokenGen != null) ? tokenGen.generateToken(0x02, 0x00, loadData) : null);
        loadData = Arrays.copyOf(loadData, loadData.length + tokenlv.length);
        System.arraycopy(tokenlv, 0, loadData, off, tokenlv.length);
        return installChained(session, 0x02, 0x00, loadData, 0x100);
    }
    /**
     * Moves an already installed application or package from a security domain to another.
     * This is virtually the same as installForExtradition(session, securityDomain, appOrPkgAID, (InstallParameters)null, null), yet
     * provided for simplification.
     * @param securityDomain the AID of the security domain to move the object to
     * @param appOrPkgAID the AID of the single application or the AID of the package to be moved
     * @return the response if successful; 6A88 if security domain not found; 6A80 if no object was affected; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForExtradition(APDUSession session, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain, @LogFormat(prefix="package_or_instance_aid=", format=Form.HEX_2_DIGIT) AID appOrPkgAID) throws IOException {
        return installForExtradition(session, securityDomain, appOrPkgAID, (InstallParameters)null);
    }
    /**
     * Moves an already installed application or package from a security domain to another.
     * This is virtually the same as installForExtradition(session, securityDomain, appOrPkgAID, pars, null), yet
     * provided for simplification.
     * @param securityDomain the AID of the security domain to move the object to
     * @param appOrPkgAID the AID of the single application or the AID of the package to be moved
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @return the response if successful; 6A88 if security domain not found; 6A80 if no object was affected; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForExtradition(APDUSession session, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain, @LogFormat(prefix="package_or_instance_aid=", format=Form.HEX_2_DIGIT) AID appOrPkgAID, InstallParameters pars) throws IOException {
        return installForExtradition(session, securityDomain, appOrPkgAID, pars, null);
    }
    /**
     * Moves an already installed application or package from a security domain to another.
     * @param securityDomain the AID of the security domain to move the object to
     * @param appOrPkgAID the AID of the single application or the AID of the package to be moved
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @param tokenGen the token generator, or null
     * @return the response if successful; 6A88 if security domain not found; 6A80 if no object was affected; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForExtradition(APDUSession session, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain, @LogFormat(prefix="package_or_instance_aid=", format=Form.HEX_2_DIGIT) AID appOrPkgAID, InstallParameters pars, TokenGenerator tokenGen) throws IOException {
        byte[] sdAIDlv = TLV.lvEncode(securityDomain);
        byte[] aopAIDlv = TLV.lvEncode(appOrPkgAID);
        byte[] instPara = TLV.lvEncode((pars != null) ? pars : new InstallParameters(InstallRole.EXTRADITION));
        // Each "+ 1" leaves one byte of the zero-filled array unset. That yields a 0x00 byte after
        // the security domain AID field and another after the object AID field. For example, with
        // an 8-byte and a 9-byte AID, the layout is 9 + 1 + 10 + 1 bytes before the parameters.
        byte[] instData = Arrays.copyOf(sdAIDlv, sdAIDlv.length + 1 + aopAIDlv.length + 1 + instPara.length);
        // off skips the 0x00 byte that follows the security domain field.
        int off = sdAIDlv.length + 1;
        System.arraycopy(aopAIDlv, 0, instData, off, aopAIDlv.length);
        // Skips the second 0x00 byte before the parameters are copied.
        off += aopAIDlv.length + 1;
        System.arraycopy(instPara, 0, instData, off, instPara.length);
        off += instPara.length;
        // The token covers the data including both 0x00 bytes and uses P1 0x10, P2 0x00.
        byte[] tokenlv = lvEncodeWith80Exception((tokenGen != null) ? tokenGen.generateToken(0x10, 0x00, instData) : null);
        instData = Arrays.copyOf(instData, instData.length + tokenlv.length);
        System.arraycopy(tokenlv, 0, instData, off, tokenlv.length);
        return installChained(session, 0x10, 0x00, instData, 0x100);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     * This is virtually the same as installForRegistryUpdate(session, null, null, pars, (ApplicationPrivilege[])null), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, InstallParameters pars) throws IOException {
        return installForRegistryUpdate(session, null, null, pars, (ApplicationPrivilege[])null);
    }
    /**
     * Updates the registry with the given privileges.
     * This is virtually the same as installForRegistryUpdate(session, null, null, (InstallParameters)null, privileges), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForRegistryUpdate(session, null, null, null, privileges);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     * This is virtually the same as installForRegistryUpdate(session, null, null, pars, privileges), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, InstallParameters pars, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForRegistryUpdate(session, null, null, pars, privileges);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     * This is virtually the same as installForRegistryUpdate(session, null, application, pars, (ApplicationPrivilege[])null), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, InstallParameters pars) throws IOException {
        return installForRegistryUpdate(session, null, application, pars, (ApplicationPrivilege[])null);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     * This is virtually the same as installForRegistryUpdate(session, null, application, (InstallParameters)null, privileges), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForRegistryUpdate(session, null, application, null, privileges);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     * This is virtually the same as installForRegistryUpdate(session, null, application, pars, privileges), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, InstallParameters pars, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForRegistryUpdate(session, null, application, pars, privileges);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     * This is virtually the same as installForRegistryUpdate(session, securityDomain, application, (InstallParameters)null, (ApplicationPrivilege[])null), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application) throws IOException {
        return installForRegistryUpdate(session, securityDomain, application, (InstallParameters)null, (ApplicationPrivilege[])null);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     * This is virtually the same as installForRegistryUpdate(session, securityDomain, application, pars, (ApplicationPrivilege[])null), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, InstallParameters pars) throws IOException {
        return installForRegistryUpdate(session, securityDomain, application, pars, (ApplicationPrivilege[])null);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     * This is virtually the same as installForRegistryUpdate(session, securityDomain, application, (InstallParameters)null, privileges), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForRegistryUpdate(session, securityDomain, application, null, privileges);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     * This is virtually the same as installForRegistryUpdate(session, securityDomain, application, pars, null, privileges), yet
     * provided for simplification.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, InstallParameters pars, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForRegistryUpdate(session, securityDomain, application, pars, null, privileges);
    }
    /**
     * Makes security domains active.
     * This may either create a security domain, which becomes active, or make an inactive security domain active. Beware: Not all cards (SDK) support this.
     */
    public APDUResponse installForRegistryUpdate(APDUSession session, @LogFormat(prefix="security_domain_aid=", format=Form.HEX_2_DIGIT) AID securityDomain, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, InstallParameters pars, TokenGenerator tokenGen, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        byte[] sdAIDlv = TLV.lvEncode(securityDomain);
        byte[] appAIDlv = TLV.lvEncode(application);
        // No privileges gives the single byte 0x00 instead of an encoded privilege field.
        byte[] privlv = ((privileges == null) || (privileges.length == 0)) ? new byte[] {0x00} : TLV.lvEncode(ApplicationPrivilege.encode(privileges));
        byte[] instPara = TLV.lvEncode((pars != null) ? pars : new InstallParameters(InstallRole.REGISTRY_UPDATE));
        // The "+ 1" leaves a 0x00 byte after the security domain AID field, before the application
        // AID field.
        byte[] instData = Arrays.copyOf(sdAIDlv, sdAIDlv.length + 1 + appAIDlv.length + privlv.length + instPara.length);
        int off = sdAIDlv.length + 1;
        System.arraycopy(appAIDlv, 0, instData, off, appAIDlv.length);
        off += appAIDlv.length;
        System.arraycopy(privlv, 0, instData, off, privlv.length);
        off += privlv.length;
        System.arraycopy(instPara, 0, instData, off, instPara.length);
        off += instPara.length;
        // The token covers everything before it and uses P1 0x40, P2 0x00, matching the INSTALL
        // below.
        byte[] tokenlv = lvEncodeWith80Exception((tokenGen != null) ? tokenGen.generateToken(0x40, 0x00, instData) : null);
        instData = Arrays.copyOf(instData, instData.length + tokenlv.length);
        System.arraycopy(tokenlv, 0, instData, off, tokenlv.length);
        return installChained(session, 0x40, 0x00, instData, 0x100);
    }
    /**
     * Invokes the selected application to perform actions during Card Personalization.
     * This is virtually the same as install(session, 0x20, 0x00, instData, LE), yet
     * provided for simplification.
     * @param app the application to perform actions during card personalization
     * @return the response if the application was installed; 6A86 if parameters not valid or application not selected for personalization; 6A80 if the application was not found or has an incorrect length; 6A84 if the data is too long; 6300 if the application was not accepted; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForPersonalization(APDUSession session, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID app) throws IOException {
        byte[] appAIDlv = TLV.lvEncode(app);
        // The data is two 0x00 bytes, the application AID as LV, and three trailing 0x00 bytes,
        // all from the zero-filled array. An 8-byte AID gives 2 + 9 + 3 = 14 bytes.
        byte[] instData = new byte[2 + appAIDlv.length + 3];
        System.arraycopy(appAIDlv, 0, instData, 2, appAIDlv.length);
        // This is a single INSTALL, not the chained form. Le is 1 when tempEnforceLeByte is below
        // 0, otherwise 0x100.
        return install(session, 0x20, 0x00, instData, (session.tempEnforceLeByte < 0) ? 1 : 0x100);
    }
    /**
     * Installs (but not makes selectable) an application to an already loaded package.
     * This is virtually the same as installForInstall(session, pkgAID, classAID, classAID, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID) throws IOException {
        return installForInstall(session, pkgAID, classAID, classAID, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES);
    }
    /**
     * Installs (but not makes selectable) an application to an already loaded package.
     * This is virtually the same as installForInstall(session, pkgAID, classAID, instanceAID, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @param instanceAID the AID referencing the application instance for the given application
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID) throws IOException {
        return installForInstall(session, pkgAID, classAID, instanceAID, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES);
    }
    /**
     * Installs (but not makes selectable) an application to an already loaded package.
     * This is virtually the same as installForInstall(session, pkgAID, classAID, instanceAID, pars, ApplicationPrivilege.NO_PRIVILEGES), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @param instanceAID the AID referencing the application instance for the given application
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID, InstallParameters pars) throws IOException {
        return installForInstall(session, pkgAID, classAID, instanceAID, pars, ApplicationPrivilege.NO_PRIVILEGES);
    }
    /**
     * Installs (but not makes selectable) an application to an already loaded package.
     * This is virtually the same as installForInstall(session, pkgAID, classAID, instanceAID, (InstallParameters)null, privileges), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @param instanceAID the AID referencing the application instance for the given application
     * @param privileges the privilege(s) to be granted to the application, if any
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForInstall(session, pkgAID, classAID, instanceAID, null, privileges);
    }
    /**
     * Installs (but not makes selectable) an application to an already loaded package.
     * This is virtually the same as installForInstall(session, pkgAID, classAID, instanceAID, pars, null, privileges), yet
     * provided for simplification.
     * @param pkgAID the AID of the package to load to (previously is loaded to the card security domain being loaded)
     * @param classAID the AID referencing the executable class contained in the package (module)
     * @param instanceAID the AID referencing the application instance for the given application
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @param privileges the privilege(s) to be granted to the application, if any
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID, InstallParameters pars, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForInstall(session, pkgAID, classAID, instanceAID, pars, null, privileges);
    }
    /**
     * Installs (but not makes selectable) an application to an already loaded package.
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @param tokenGen the token generator, or null
     */
    public APDUResponse installForInstall(APDUSession session, @LogFormat(prefix="package_aid=", format=Form.HEX_2_DIGIT) AID pkgAID, @LogFormat(prefix="class_aid=", format=Form.HEX_2_DIGIT) AID classAID, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT) AID instanceAID, InstallParameters pars, TokenGenerator tokenGen, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        byte[] pkgAIDlv = TLV.lvEncode(pkgAID);
        byte[] clsAIDlv = TLV.lvEncode(classAID);
        byte[] appAIDlv = TLV.lvEncode(instanceAID);
        byte[] privlv = TLV.lvEncode(ApplicationPrivilege.encode(privileges));
        byte[] instPara = TLV.lvEncode((pars != null) ? pars : new InstallParameters(InstallRole.INSTALL));
        byte[] instData = Arrays.copyOf(pkgAIDlv, pkgAIDlv.length + clsAIDlv.length + appAIDlv.length + privlv.length + instPara.length);
        int off = pkgAIDlv.length;
        System.arraycopy(clsAIDlv, 0, instData, off, clsAIDlv.length);
        off += clsAIDlv.length;
        System.arraycopy(appAIDlv, 0, instData, off, appAIDlv.length);
        off += appAIDlv.length;
        System.arraycopy(privlv, 0, instData, off, privlv.length);
        off += privlv.length;
        System.arraycopy(instPara, 0, instData, off, instPara.length);
        off += instPara.length;
        // The token is generated with P1 0x04 and P2 0x00, matching the INSTALL sent below.
        byte[] tokenlv = lvEncodeWith80Exception((tokenGen != null) ? tokenGen.generateToken(0x04, 0x00, instData) : null);
        instData = Arrays.copyOf(instData, instData.length + tokenlv.length);
        System.arraycopy(tokenlv, 0, instData, off, tokenlv.length);
        return installChained(session, 0x04, 0x00, instData, 0x100);
    }
    /**
     * Makes an installed applet selectable.<br>
     * This is virtually the same as installForMakeSelectable(session, application, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES), yet
     * provided for simplification.
     * @param application the AID referencing the application to make selectable
     * @return the response if successful; 6A86 if parameters not valid; 6985 if instance AID already exists or class AID not loaded or application not allowed to be installed in security domain; 6A84 if no space left; a different status word if another error occurs
     * @throws IOException
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application) throws IOException {
        return installForMakeSelectable(session, application, (InstallParameters)null, ApplicationPrivilege.NO_PRIVILEGES);
    }
    /**
     * Makes an installed applet selectable.<br>
     * This is virtually the same as installForMakeSelectable(session, application, pars, ApplicationPrivilege.NO_PRIVILEGES), yet
     * provided for simplification.
     * @param pars optional parameters to be added to the commands data; null if not applicable
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, InstallParameters pars) throws IOException {
        return installForMakeSelectable(session, application, pars, ApplicationPrivilege.NO_PRIVILEGES);
    }
    /**
     * Makes an installed applet selectable.<br>
     * This is virtually the same as installForMakeSelectable(session, application, null, privileges), yet
     * provided for simplification.<br>
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForMakeSelectable(session, application, null, privileges);
    }
    /**
     * Makes an installed applet selectable.<br>
     * This is virtually the same as installForMakeSelectable(session, application, pars, null, privileges), yet
     * provided for simplification.<br>
     * @param pars optional parameters to be added to the commands data; null if not applicable
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, InstallParameters pars, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return installForMakeSelectable(session, application, pars, null, privileges);
    }
    /**
     * Makes an installed applet selectable.<br>
     * @param pars optional parameters to be added to the commands data; null if not applicable
     * @param tokenGen the token generator, or null
     */
    public APDUResponse installForMakeSelectable(APDUSession session, @LogFormat(prefix="application_aid=", format=Form.HEX_2_DIGIT) AID application, InstallParameters pars, TokenGenerator tokenGen, @LogFormat(format=Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        byte[] appAIDlv = TLV.lvEncode(application);
        byte[] privlv = TLV.lvEncode(ApplicationPrivilege.encode(privileges));
        byte[] instPara = TLV.lvEncode((pars != null) ? pars : new InstallParameters(InstallRole.MAKE_SELECTABLE));
        // The data starts with two 0x00 bytes from the zero-filled array, followed by the
        // application AID, privileges and parameters as LV fields.
        byte[] instData = new byte[2 + appAIDlv.length + privlv.length + instPara.length];
        int off = 2;
        System.arraycopy(appAIDlv, 0, instData, off, appAIDlv.length);
        off += appAIDlv.length;
        System.arraycopy(privlv, 0, instData, off, privlv.length);
        off += privlv.length;
        System.arraycopy(instPara, 0, instData, off, instPara.length);
        off += instPara.length;
        // The token covers the two leading 0x00 bytes and the three fields, with P1 0x08 and P2
        // 0x00.
        byte[] tokenlv = lvEncodeWith80Exception((tokenGen != null) ? tokenGen.generateToken(0x08, 0x00, instData) : null);
        instData = Arrays.copyOf(instData, instData.length + tokenlv.length);
        System.arraycopy(tokenlv, 0, instData, off, tokenlv.length);
        return installChained(session, 0x08, 0x00, instData, 0x100);
    }
    /**
     * Loads a package to the card.
     * This is virtually the same as load(session, loadFile, (LoadFileCipher)null, null), yet
     * provided for simplification.
     * @param session the session administrating all command calls
     * @param loadFile the package to load to
     * @throws IOException if the session is messed up
     */
    public APDUResponse load(APDUSession session, byte[] loadFile) throws IOException {
        return load(session, loadFile, (LoadFileCipher)null);
    }
    /**
     * Loads a package to the card.
     * This is virtually the same as load(session, loadFile, loadCipher, null), yet
     * provided for simplification.
     * @param session the session administrating all command calls
     * @param loadFile the package to load to
     * @param loadCipher the cipher to encrypt the load file (as required by some cards); null if no encryption
     * @throws IOException if the session is messed up
     */
    public APDUResponse load(APDUSession session, byte[] loadFile, LoadFileCipher loadCipher) throws IOException {
        return load(session, loadFile, loadCipher, null);
    }
    /**
     * Loads a package to the card.<br>
     * Includes DAP (data authentication pattern) blocks calculated from the given load file hash.
     * @param session the session administrating all command calls
     * @param loadFile the package to load to
     * @param loadFileHash the hash of the load file the DAP blocks are calculated from; may be null if no DAP generator is given
     * @param dapGenerators the generators for the required data authentication patterns (DAP blocks) to be calculated and sent in along
     *      with the load file; only one may be null indicating that no DAP blocks are required
     * @throws IOException if the session is messed up
     */
    public APDUResponse load(APDUSession session, byte[] loadFile, byte[] loadFileHash, DAPGenerator... dapGenerators) throws IOException {
        return load(session, loadFile, null, loadFileHash, dapGenerators);
    }
    /**
     * Loads a package to the card.<br>
     * Includes DAP (data authentication pattern) blocks calculated from the given load file hash.
     * @param session the session administrating all command calls
     * @param loadFile the package to load to
     * @param loadCipher the cipher to encrypt the load file (as required by some cards); null if no encryption
     * @param loadFileHash the hash of the load file the DAP blocks are calculated from; may be null if no DAP generator is given
     * @param dapGenerators the generators for the required data authentication patterns (DAP blocks) to be calculated and sent in along
     *      with the load file; only one may be null indicating that no DAP blocks are required
     * @throws IOException if the session is messed up
     */
    public APDUResponse load(APDUSession session, byte[] loadFile, LoadFileCipher loadCipher, byte[] loadFileHash, DAPGenerator... dapGenerators) throws IOException {
        // A null array, or one whose first element is null, means no DAP blocks. Only the first
        // element is tested for null.
        if ((dapGenerators == null) || ((dapGenerators.length > 0) && (dapGenerators[0] == null))) {
            dapGenerators = new DAPGenerator[0];
        }
        // Any DAP generator needs the load file hash. This is checked only when assertions are
        // enabled.
        assert (dapGenerators.length == 0) || (loadFileHash != null) : "DAP Generators require the loadFileHash to be non-null";
        Bytes loadPayload = new Bytes();
        // DAP blocks come first in the payload, in the order of the generators, ahead of the load
        // file itself.
        for (DAPGenerator dapGen : dapGenerators) {
            loadPayload.append(dapGen.generateDAP(loadFileHash));
        }
        byte[] wrappedLoadFile;
        if (loadCipher != null) {
            // The ciphered file goes in tag D4, a plain file in tag C4. The payload always ends
            // with this field.
            wrappedLoadFile = new TLV(0xd4, loadCipher.cipherLoadFile(loadFile), TLV.Type.BER_TLV).toByteArray();
            if (loadCipher instanceof LoadFileCipherWithICV) {
                // The ICV is read only after cipherLoadFile has run. When present it goes in tag
                // D3, between the DAP blocks and the ciphered file.
                byte[] icv = ((LoadFileCipherWithICV)loadCipher).getICV();
                if (icv != null) {
                    loadPayload.append(new TLV(0xd3, icv, TLV.Type.BER_TLV));
                }
            }
        } else {
            wrappedLoadFile = new TLV(0xc4, loadFile, TLV.Type.BER_TLV).toByteArray();
        }
        loadPayload.append(wrappedLoadFile);
        // P1 0x00 leaves every block marked "more blocks". loadChained sets bit 8 only on the last
        // one.
        return loadChained(session, 0x00, loadPayload.toByteArray(), 0x100);
    }
    /**
     * Selects the first or only application matching the given AID.
     * @param aid the AID to select the application for
     */
    public APDUResponse selectFirstOrOnly(APDUSession session, @LogFormat(prefix="aid=", format=Form.HEX_2_DIGIT) AID aid) throws IOException {
        // P1 0x04 selects by name and P2 0x00 asks for the first or only match. Le is 0 when
        // tempEnforceLeByte is below 0, otherwise 0x100. A null aid fails on toByteArray.
        return select(session, 0x04, 0x00, aid.toByteArray(), session.tempEnforceLeByte < 0 ? 0 : 0x100);
    }
    /**
     * Selects an application providing a new logical channel.
     * @param channelNumber the logical channel number to open the channel for
     */
    public APDUSession selectFirstOrOnlyOnLogicalChannel(APDUSession session, @LogFormat(prefix="aid=", format=Form.HEX_2_DIGIT) AID aid, int channelNumber) throws IOException {
        APDUSession newSession = newLogicalChannelSession(session, channelNumber);
        // The new channel session is returned only after its SELECT response has passed checkOK.
        selectFirstOrOnly(newSession, aid).checkOK();
        return newSession;
    }
    /**
     * Selects the next application in sequence matching the given AID.
     * @param aid the AID to select the application(s) for
     */
    public APDUResponse selectNext(APDUSession session, @LogFormat(prefix="aid=", format=Form.HEX_2_DIGIT) AID aid) throws IOException {
        // P2 0x02 asks for the next match after the previous SELECT with the same AID.
        return select(session, 0x04, 0x02, aid.toByteArray(), session.tempEnforceLeByte < 0 ? 0 : 0x100);
    }
    /**
     * Selects the Issuer Security Domain as active application.
     */
    public APDUResponse selectIssuerSecurityDomain(APDUSession session) throws IOException {
        // Uses the AID set by configure or setIssuerSecurityDomainAID.
        return selectFirstOrOnly(session, issuerSecurityDomainAID);
    }
    /**
     * Sets the given life cycle state to the given application.
     * This is virtually the same as setStatus(session, 0x40, newState.getBits(), aid.toByteArray(), 0x00), yet
     * provided for simplification.
     * @param aid the application to change the life cycle state for
     * @param newState the new life cycle state for the application
     */
    public APDUResponse setStatus(APDUSession session, @LogFormat(prefix="aid=", format=Form.HEX_2_DIGIT) AID aid, @LogFormat(prefix="newState=") ApplicationLifeCycleState newState) throws IOException {
        // P1 0x40 addresses an application, and the state bits go in P2.
        return setStatus(session, 0x40, newState.getBits(), aid.toByteArray(), 0x00);
    }
    /**
     * Sets the given life cycle state to the card in general.
     * This is virtually the same as setStatus(session, 0x80, newState.getBits(), null, 0x00), yet
     * provided for simplification.
     * @param newState the new life cycle state for the card
     */
    public APDUResponse setStatus(APDUSession session, @LogFormat(prefix="newState=") CardLifeCycleState newState) throws IOException {
        // P1 0x80 addresses the issuer security domain and no data is sent.
        return setStatus(session, 0x80, newState.getBits(), null, 0x00);
    }
    /**
     * Sets the life cycle state of the card.
     * This is virtually the same as storeData(session, new TLV(0x9f70, newState.toByteArray(), TLV.Type.DGI)), yet
     * provided for simplification.
     * @param newState the new card life cycle state
     */
    public APDUResponse storeData(APDUSession session, @LogFormat(prefix="newState=") CardLifeCycleState newState) throws IOException {
        // The card life cycle state is sent as DGI 9F70.
        return storeData(session, new TLV(0x9f70, newState.toByteArray(), TLV.Type.DGI));
    }
    /**
     * Stores a set of three symmetric keys (ENC, MAC, DEK) together with their key check values.
     * The key values are encrypted if the session is a secure channel session.
     * This is virtually the same as storeData(session, new TLV(0x8f01, keyData, TLV.Type.DGI), new TLV(0x7f01, keyInfo, TLV.Type.DGI)), yet
     * provided for simplification.
     * @param encKey the key for encryption
     * @param macKey the key for MAC calculation
     * @param dekKey the key for DEK operations
     */
    public APDUResponse storeData(APDUSession session, int oldKvn, int newKvn, GPDESKey encKey, GPDESKey macKey, GPDESKey dekKey) throws IOException {
        Bytes keyData = new Bytes();
        // The three keys are always handled in this order: ENC, MAC, DEK. The key data and the
        // check values below must follow the same order.
        final GPKey[] keys = {encKey, macKey, dekKey};
        for (GPKey gpKey : keys) {
            // Only the first component of each key is sent.
            byte[] key = gpKey.getGPComponents()[0].getPlainComponentData();
            if (session instanceof SecureChannelAPDUSession) {
                // On a secure channel session each key is encrypted by the session before sending.
                // Otherwise it goes in plain.
                keyData.append(((SecureChannelAPDUSession)session).encryptSensitiveData(key));
            } else {
                keyData.append(key);
            }
        }
        // The key info begins with the old and new key version bytes and 0x80, followed by one
        // check value per key.
        Bytes keyInfo = new Bytes(new byte[] {(byte)oldKvn, (byte)newKvn, (byte)0x80});
        for (GPKey gpKey : keys) {
            try {
                keyInfo.append(gpKey.getKeyCheckValue());
            } catch (Exception e) {
                // Any failure to compute a check value is rethrown unchecked as
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        // Key values go in DGI 8F01 and key info in DGI 7F01. Both are sent in one chained STORE
        // DATA, in DGI format.
        return storeData(session, new TLV(0x8f01, keyData.toByteArray(), TLV.Type.DGI), new TLV(0x7f01, keyInfo.toByteArray(), TLV.Type.DGI));
    }
    /**
     * Calls store data to submit the DAP public key to the card.<br>
     * @param dapKey the RSA public key to send to the card
     */
    public APDUResponse storeData(APDUSession session, GPRSAPublicKey dapKey) throws IOException {
        GPKeyComponent[] rsaComponents = dapKey.getGPComponents();
        Bytes keyData = new Bytes();
        // The key data is component 0 followed by component 1.
        keyData.append(rsaComponents[0].getPlainComponentData());
        keyData.append(rsaComponents[1].getPlainComponentData());
        // The key info starts with 00 73, then gives each component's identifier followed by its
        // length as a single byte, in the same order as the key data.
        Bytes keyInfo = new Bytes(new byte[] {0x00, (byte)0x73});
        keyInfo.append(rsaComponents[0].getComponentIdentifier(), (byte)rsaComponents[0].getPlainComponentData().length);
        keyInfo.append(rsaComponents[1].getComponentIdentifier(), (byte)rsaComponents[1].getPlainComponentData().length);
        // Key values go in DGI 9102 and key info in DGI 0102.
        return storeData(session, new TLV(0x9102, keyData.toByteArray(), TLV.Type.DGI), new TLV(0x0102, keyInfo.toByteArray(), TLV.Type.DGI));
    }
    /**
     * Stores the given TLVs on the card using chained STORE DATA commands.
     * This is virtually the same as storeDataChained(session, description, data, LE), yet
     * provided for simplification.
     * @param data the TLVs to include (DGI format indicated if all are DGI, BER-TLV format if all are BER-TLV, any format otherwise)
     */
    public APDUResponse storeData(APDUSession session, TLV... data) throws IOException {
        if ((data == null) || (data.length < 1)) {
            // No TLVs still sends STORE DATA, with empty data and format 0x00.
            return storeDataChained(session, 0x00, new byte[0], 0x00);
        }
        // The format starts as DGI or BER-TLV according to the first TLV. A single TLV of another
        // type changes it to ANY_VALID.
        TLV.Type type = TLV.Type.DGI;
        if (!data[0].is(TLV.Type.DGI)) {
            type = TLV.Type.BER_TLV;
        }
        Bytes byteData = new Bytes();
        for (TLV tlv : data) {
            byteData.append(tlv.toByteArray());
            if (!tlv.is(type)) {
                type = TLV.Type.ANY_VALID;
            }
        }
        int format;
        switch (type) {
            // DGI format is P1 bit 4 (0x08), BER-TLV is bit 5 (0x10), and any format is 0x00.
            // These match the b5-b4 codes 01, 10 and 00.
            case DGI: format = 0x01 << 3; break;
            case BER_TLV: format = 0x01 << 4; break;
            default: format = 0x00; break;
        }
        // Le is 0x00 here, so storeDataChained gives Le 0 to every part.
        return storeDataChained(session, format, byteData.toByteArray(), 0x00);
    }


    //////////////////////////////////////////////////////////////////
    // connect composite commands
    //////////////////////////////////////////////////////////////////

    /**
     * INITIALIZE UPDATE plus EXTERNAL AUTHENTICATE.<br>
     * This is virtually the same as openSecureChannel(session, 0x00, 0x00, getDefaultSecurityLevel()), yet
     * provided for simplification.
     */
    public SecureChannelAPDUSession openSecureChannel(APDUSession session) throws IOException {
        return openSecureChannel(session, 0x00, 0x00, this.defaultSecurityLevel);
    }
    /**
     * INITIALIZE UPDATE plus EXTERNAL AUTHENTICATE.<br>
     * This is virtually the same as openSecureChannel(session, 0x00, 0x00, securityLevel), yet
     * provided for simplification.
     */
    public SecureChannelAPDUSession openSecureChannel(APDUSession session, SecurityLevel securityLevel) throws IOException {
        return openSecureChannel(session, 0x00, 0x00, securityLevel);
    }
    /**
     * INITIALIZE UPDATE plus EXTERNAL AUTHENTICATE
     */
    public SecureChannelAPDUSession openSecureChannel(APDUSession session, @LogFormat(prefix="key_version=", format=Form.HEX_2_DIGIT) int keyVersion, @LogFormat(prefix="key_id=", format=Form.HEX_2_DIGIT) int keyId, SecurityLevel securityLevel) throws IOException {
        // RANDOM fills exactly these 8 bytes. FIXED and INCREMENTAL replace the array with a copy
        // of hostChallengeValue of whatever length that has. Under NO_SECURITY the array is passed
        // on untouched.
        byte[] hostChallenge = new byte[8];
        APDUResponse response = null;
        try {
            SecureChannelProtocol scp;
            // NO_SECURITY sends no INITIALIZE UPDATE and always uses the protocol registered under
            // id 00. In that case response stays null, so that protocol's establishSecureChannel
            // must accept a null response.
            if (securityLevel == SecurityLevel.NO_SECURITY) {
                scp = getSecureChannelProtocol((byte)0x00);
            } else {
                // The host challenge is only built when a real channel is opened. An INCREMENTAL
                // value therefore advances once per INITIALIZE UPDATE, and not per call of this
                // method.
                switch (hostChallengeType) {
                    case RANDOM:
                        ATS.randomSeeded.nextBytes(hostChallenge);
                        break;
                    case FIXED:
                        hostChallenge = Arrays.copyOf(hostChallengeValue, hostChallengeValue.length);
                        break;
                    case INCREMENTAL:
                        int idx = hostChallengeValue.length;
                        // The copy is taken before the increment below, so this attempt sends the
                        // stored value and only later attempts see the incremented one. The
                        // challenge length follows the configured value, not the 8 bytes allocated
                        // above.
                        hostChallenge = Arrays.copyOf(hostChallengeValue, hostChallengeValue.length);
                        // increment the stored host challenge value so that the next try uses a different host challenge
                        boolean overflow = true;
                        // Adds 1 to the stored value as one big-endian number, carrying from the
                        // last byte towards the first. For example, 00 01 FF becomes 00 02 00, and
                        // a value made only of FF bytes wraps to all 00. The loop stops at the
                        // first byte that does not wrap to 0.
                        while (overflow && (--idx >= 0)) {
                            overflow = ++hostChallengeValue[idx] == 0;
                        }
                        break;
                    default:
                        throw new IllegalStateException("unknown host challenge type: "+hostChallengeType);
                }
                // INITIALIZE UPDATE must go out unwrapped even when the given session is already a
                // secured channel. The security level is lowered on a clone, not on the session
                // object the caller passed in. A session already at NO_SECURITY is used as it is.
                if ((session instanceof SecureChannelAPDUSession) && (((SecureChannelAPDUSession)session).getSecurityLevel() != SecurityLevel.NO_SECURITY)) {
                    try {
                        // to get under a session not secured
                        session = session.clone();
                        ((SecureChannelAPDUSession)session).setSecurityLevel(SecurityLevel.NO_SECURITY);
                    } catch (CloneNotSupportedException cnsx) {
                        throw new IllegalStateException(cnsx);
                    }
                }
                // Le is 0 when the session has tempEnforceLeByte below 0, otherwise 0x100 (256).
                response = initializeUpdate(session, keyVersion, keyId, hostChallenge, session.tempEnforceLeByte < 0 ? 0 : 0x100);
                // SW1 0x61 means more response bytes are waiting. A single GET RESPONSE with Le =
                // SW2 fetches them, and its response replaces the first one for all later checks.
                if (response.getSW1() == 0x61) {
                    // fetch the remaining response data with a single GET RESPONSE
                    response = getResponse(session, 0x00, 0x00, response.getSW2()&0xff);
                }
                // The response must be OK and carry at least 12 data bytes. The byte at index 11
                // (the 12th) picks the protocol, so 0x02 there looks up entry "02" of the protocol
                // section, SCP02 by default.
                scp = getSecureChannelProtocol(response.checkOK().checkDataFieldMinLength(12).getDataByte(11));
            }
            // The protocol gets the host challenge actually sent and the final response, after any
            // GET RESPONSE. These are needed to match the card's data.
            SecureChannelAPDUSession result = scp.establishSecureChannel(session, hostChallenge, response, securityLevel);
            return result;
        } catch (RuntimeException rx) {
            // Every RuntimeException is wrapped into an IllegalStateException, including the
            // IllegalArgumentException for an unknown protocol id or an unloadable protocol class.
            // IOExceptions from the transmissions pass through unwrapped.
            throw new IllegalStateException(rx);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // static helpers
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * LV-encodes the given data like TLV.lvEncode, except that data of exactly 128 bytes
     * gets the single length byte 0x80.
     */
    static byte[] lvEncodeWith80Exception(byte[] data) {
        // Only a non-null array of exactly 128 bytes takes this branch. For example, a 128-byte
        // token becomes 129 bytes: 0x80 followed by the token. Null, shorter and longer data all
        // go to TLV.lvEncode.
        if ((data != null) && (data.length == 128)) {
            byte[] newData = new byte[data.length + 1];
            newData[0] = (byte)0x80; // length
            System.arraycopy(data, 0, newData, 1, data.length);
            data = newData;
        } else {
            data = TLV.lvEncode(data);
        }
        return data;
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // helper types and classes
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * delete options, that are used with the GP delete method (at least can be used)
     */
    public enum DeleteOptions {
        /** delete a single object */
        DELETE_OBJECT(0x00),
        /** delete an object plus related objects */
        DELETE_OBJECT_AND_RELATED_OBJECTS(0x80),
        /** delete a root security domain including all other objects and related objects dependent on this root */
        DELETE_ROOT_SECURITY_DOMAIN_AND_ALL_ASSOCIATED_CONTENT(0x40)
        ;
        /**
         * The stored bits are used as P2 of DELETE and when generating the delete token.
         */
        protected int options;
        DeleteOptions(int bits) {
            options = bits;
        }
        public int getBits() {
            return options;
        }
    }

    /**
     * class used internally to properly configure and initialize a secure channel protocol before it is handed out.
     */
    class SecureChannelProtocolWrapper implements SecureChannelProtocol{

        SecureChannelProtocol scp;

        SecureChannelProtocolWrapper(SecureChannelProtocol scp, byte id) {
            this.scp = scp;
            try {
                // A configuration failure is logged and not thrown. The protocol is still
                // initialised with the keys and handed out, unconfigured.
                if (scp instanceof Configurable) {
                    Configuration configuration = getConfiguration();
                    ((Configurable)scp).configure(configuration.getSection("GlobalPlatform/"+ClassUtil.getSimpleClassName(scp.getClass())), configuration);
                }
            } catch (Exception x) {
                LogUtil.logError("failed to configure secure channel protocol "+scp.getClass().getName(), x);
            }
            // init the scp with copies of the static keys
            scp.init(GlobalPlatformCommandSet.this,
                    id,
                    Arrays.copyOf(GlobalPlatformCommandSet.this.staticENCkey, GlobalPlatformCommandSet.this.staticENCkey.length),
                    Arrays.copyOf(GlobalPlatformCommandSet.this.staticMACkey, GlobalPlatformCommandSet.this.staticMACkey.length),
                    Arrays.copyOf(GlobalPlatformCommandSet.this.staticDEKKey, GlobalPlatformCommandSet.this.staticDEKKey.length));
        }

        @Override
        public void init(GlobalPlatformCommandSet gpcmdset, byte id, byte[] senckey, byte[] smackey, byte[] dekkey) {
            // already init'ed by constructor
            throw new UnsupportedOperationException("secure channel protocol already initialized");
        }

        @Override
        public byte getID() {
            return scp.getID();
        }

        @Override
        public SecureChannelAPDUSession establishSecureChannel(APDUSession session, byte[] hostChallenge, APDUResponse hostChallengeResponse, SecurityLevel securityLevel) throws IOException {
            return scp.establishSecureChannel(session, hostChallenge, hostChallengeResponse, securityLevel);
        }

        @Override
        public String toString() {
            return scp.toString();
        }

    }

}
