package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.gp.card.apdu.GpApduBuilder;
import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptor;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.util.ChannelDecorator;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ResponseApdu;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/*******************************************************************************
 * Abstract implementation of a secure secure channel to a GP compliant card
 * taking care of secure channel establishment in dependence of the secure
 * channel protocol used.
 *
 ******************************************************************************/
public abstract class GpSecureChannel extends ChannelDecorator implements
		IGpDataEncryptor {

	/**
	 * The secure channel protocols supported.
	 */
	public abstract static class Protocol {
		/**
		 * These values are returned by getProtocolIdentifier and compared with the SCP identifier
		 * in the security domain management data.
		 */
		public static final int Scp01 = 1;
		public static final int Scp02 = 2;
		public static final int Scp03 = 3;
	}

	/**
	 * The supported security levels for the secure channel, i.e. for commands
	 * and/or responses sent over this channel. This is a <i>controlled
	 * vocabulary</i> style enumeration class.
	 */
	public static class SecurityLevel {
		/**
		 * Encodings are bit sets: 0x01 C-MAC, 0x02 C-ENC, 0x10 R-MAC, 0x20 R-ENC. For example, 19
		 * = 0x13 = C-MAC + C-ENC + R-MAC, and 51 = 0x33 sets all four. The constructor is private,
		 * so these seven constants are the only instances, and code compares them with ==.
		 */
		public static final SecurityLevel Authenticated = new SecurityLevel("Authenticated", 0);
		public static final SecurityLevel CEncCMac = new SecurityLevel("CEncCMac", 3);
		public static final SecurityLevel CEncMac = new SecurityLevel("CEncMac", 19);
		public static final SecurityLevel EncMac = new SecurityLevel("EncMac", 51);
		public static final SecurityLevel CMac = new SecurityLevel("CMac", 1);
		public static final SecurityLevel Mac = new SecurityLevel("Mac", 17);
		/**
		 * None is encoded as -1, which has all bits set, so every usesX check returns true for
		 * None.
		 */
		public static final SecurityLevel None = new SecurityLevel("None", -1);

		/**
		 * Constructs a security level instance from a security level bit-encoding.
		 * @param encoding The security level bit-encoding.
		 * @return A security level instance.
		 */
		public static SecurityLevel from(int encoding) {
			// Only the seven listed encodings are accepted. Any other value, for example 2 (C-ENC
			// without C-MAC), throws.
			if (None.getEncoded() == encoding) {
				return None;
			} else if (Authenticated.getEncoded() == encoding) {
				return Authenticated;
			} else if (CMac.getEncoded() == encoding) {
				return CMac;
			} else if (CEncCMac.getEncoded() == encoding) {
				return CEncCMac;
			} else if (Mac.getEncoded() == encoding) {
				return Mac;
			} else if (CEncMac.getEncoded() == encoding) {
				return CEncMac;
			} else if (EncMac.getEncoded() == encoding) {
				return EncMac;
			}
			throw new IllegalArgumentException("illegal security level encoding");		
		}
		
		/**
		 * Constructs a security level instance from a security level name.
		 * @param name The security level name.
		 * @return A security level instance.
		 */
		public static SecurityLevel from(String name) {
			// Matching is exact and case-sensitive against toString. A null name matches nothing
			// and throws IllegalArgumentException.
			if (SecurityLevel.None.toString().equals(name)) {
				return None;
			} else if (SecurityLevel.Authenticated.toString().equals(name)) {
				return Authenticated;
			} else if (SecurityLevel.CMac.toString().equals(name)) {
				return CMac;
			} else if (SecurityLevel.CEncCMac.toString().equals(name)) {
				return CEncCMac;
			} else if (SecurityLevel.Mac.toString().equals(name)) {
				return Mac;
			} else if (SecurityLevel.CEncMac.toString().equals(name)) {
				return CEncMac;
			} else if (SecurityLevel.EncMac.toString().equals(name)) {
				return EncMac;
			} 
			throw new IllegalArgumentException("illegal security level name");
		}

		private int _encoding;
		private String _name;

		/**
		 * Private constructor.
		 * @param name The name of the enum to construct.
		 */
		private SecurityLevel(String name, int encoding) {
			_name = name;
			_encoding = encoding;
		}

		/**
		 * Returns the security level bit-encoding.
		 * @return the encoded security level according to GPC Binding.
		 */
		public int getEncoded() {
			return _encoding;
		}

		/**
		 * Returns the controlled vocabulary name of this security level.
		 * @return The name of this security level.
		 */
		public String toString() {
			return _name;
		}
		
		/**
		 * Returns <code>true</code> if command data is encrypted, i.e. the
		 * C-ENCRYPTION bit is set.
		 * @return flag if CEnc is set.
		 */
		public boolean usesCEnc() {
			return usesPattern(0x02);
		}

		/**
		 * Returns <code>true</code> if a command MAC is calculated, i.e. the
		 * C-MAC bit is set.
		 * @return flag if CMac is set.
		 */
		public boolean usesCMac() {
			return usesPattern(0x01);
		}

		/**
		 * Returns <code>true</code> GET DATA response data is encrypted, i.e. the
		 * R-ENCRYPTION bit is set.
		 * @return flag if REnc is set.
		 */
		public boolean usesREnc() {
			return usesPattern(0x20);
		}

		/**
		 * Returns <code>true</code> if a GET DATA response MAC is calculated based,
		 * i.e. the R-MAC bit is set.
		 * @return flag if RMac is set.
		 */
		public boolean usesRMac() {
			return usesPattern(0x10);
		}

		/**
		 * Selects specified bits of the encoded value and compares to the pattern.
		 * @param pattern The pattern to compare to.
		 * @return Result of (encoding &amp; pattern) == pattern.
		 */
		private boolean usesPattern(int pattern) {
			return (_encoding & pattern) == pattern;
		}
	}

	/**
	 * Builder method for a secure channel of correct type.
	 * 
	 * @param channel
	 *            The raw channel on which the secure channel shall be created.
	 * @param secureChannelData
	 *            The initialize update secure channel data.
	 * @param apduBuilder
	 *            An APDU builder.
	 * @return The secure channel instance.
	 * @throws IllegalArgumentException
	 *             If secure channel data is missing or is invalid.
	 */
	public static GpSecureChannel create(IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder) {
		// if provided, use GP related information
		if (apduBuilder != null) {
			// With a builder, configuration wins. First comes an explicit Scp.Protocol. Otherwise,
			// Lcs.Version below 2010000 forces SCP01. A missing version defaults to 2010100, which
			// falls through to the card data.
			IProperties cfg = apduBuilder.getGpVersion().getProperties();
			// if explicit secure channel is set
			if (cfg.containsKey("Scp.Protocol")) {
				String protocol = cfg.getStringProperty("Scp.Protocol", "02");			
				// The protocol string is appended to this class's name, so "02" selects
				// ...securechannel.GpSecureChannel02.
				String className = GpSecureChannel.class.getName() + protocol;

				return create(className, channel, secureChannelData, apduBuilder);
			} 
			// otherwise take GlobalPlatform version
			else {
				int gpVersion = cfg.getIntProperty("Lcs.Version", GpVersionProperty.GP_V211);
				if (gpVersion < GpVersionProperty.GP_V21) {
					return new GpSecureChannel01(channel, secureChannelData, apduBuilder);
				}
			}
		}

		// on default take the secure channel data indication 
		if (secureChannelData.getLength() < 37) {
			throw new IllegalArgumentException("secure channel data incomplete");
		}
		
		// the protocol identifier is taken from the secure channel data
		String protocol = secureChannelData.getMid(11, 1).toString();
		String className = GpSecureChannel.class.getName() + protocol;

		return create(className, channel, secureChannelData, apduBuilder);
	}

	/**
	 * Builder method for a secure channel of correct type.
	 * 
	 * @param className
	 *            The class name of the implementation.
	 * @param channel
	 *            The channel on which the secure channel shall be created.
	 * @param secureChannelData
	 *            The initialize update secure channel data.
	 * @return The secure channel instance.
	 * @throws IllegalArgumentException
	 *             If secure channel data is missing or is invalid or the class
	 *             cannot be instantiated.
	 */
	private static GpSecureChannel create(String className, IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder) {
		// The target class must have a public constructor taking (IChannel, Bytes,
		// IGpApduBuilder).
		try {
			Class<?> clazz = Class.forName(className);
			Class<?>[] pt = new Class[] { IChannel.class, Bytes.class,
					IGpApduBuilder.class };
			Constructor<?> ctor = clazz.getConstructor(pt);
			Object[] parameters = new Object[] { channel, secureChannelData,
					apduBuilder };

			return (GpSecureChannel) ctor.newInstance(parameters);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			// Runtime exceptions from the constructor, such as its null-data check, reach the
			// caller unchanged. Checked ones are turned into IllegalArgumentException.
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				// at this point nothing can be done
				throw new IllegalArgumentException("invocation exception: "
						+ t.getMessage());
			}
		} catch (Exception e) {
			// Covers an unknown class, a missing constructor and a class that is not a
			// GpSecureChannel.
			throw new IllegalArgumentException(
					"unsupported secure channel protocol data", e);
		}
	}

	protected IGpApduBuilder _apduBuilder;
	protected Bytes _icv;
	/**
	 * This default stays in effect unless assignImplementationOption accepts a value from the
	 * security domain data.
	 */
	protected int _implementationOption = 0x15;
	protected SecurityLevel _level = SecurityLevel.None;
	protected Bytes _secureChannelData;
	protected GpSecureChannelSessionKeys _sessionKeys;

	/**
	 * Internal constructor used by builder methods.
	 * 
	 * @param channel
	 *            The channel on which the secure channel is created.
	 * @param apduBuilder
	 *            An APDU builder.
	 */
	protected GpSecureChannel(IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder) {
		super(channel);

		// A null builder is allowed and replaced by a default GpApduBuilder, but null channel data
		// is not.
		if (secureChannelData == null) {
			throw new IllegalArgumentException("secure channel data is null");
		}
		_secureChannelData = secureChannelData;
		_apduBuilder = (apduBuilder != null) ? apduBuilder : new GpApduBuilder();
	}

	protected abstract void assertSecurityLevel(
			SecurityLevel securityLevel);

	protected void assignImplementationOption(int defaultImplementationOption) {
		_implementationOption = defaultImplementationOption;
		
		// try to get it from the APDU builder
		GpSecurityDomainManagementData scpData = getApduBuilder()
				.getSecurityDomainManagementData();

		// The card-reported option is used only if it belongs to this channel's protocol. A
		// negative option is ignored.
		if ((scpData != null)
				&& (scpData.getSecureChannelProtocolIdentifier() == getProtocolIdentifier())) {
			int opt = scpData.getSecureChannelProtocolImplementationOption();
			
			// only accept options whose bits 1 to 3 equal 0x04
			if ((opt > -1) && ((opt & 0x0E) == 0x04)) {
				this._implementationOption = opt;	
			}
		}
	}
	
	/**
	 * Closes a secure channel.
	 */
	public void close() {
		// The session keys and ICV are not cleared here.
		setSecurityLevel(SecurityLevel.None);
	}

	/**
	 * Cryptographic data transformation based on the secure channel keys using
	 * internal default algorithm.
	 * 
	 * @see {@link #getDefaultDataEncryptionAlgorithm()}.
	 * @param plain
	 *            The data to be encrypted.
	 * @return The encrypted data. enc = encrypt(data).
	 * @throws IllegalArgumentException
	 *             If the algorithm is not supported.
	 */
	public Bytes encryptData(Bytes plain) {
		// This requires established session keys. Before initializeAuthentication, _sessionKeys is
		// null.
		return _sessionKeys.encryptData(plain);
	}

	/**
	 * Cryptographic data decrypting based on the secure channel keys using
	 * internal default algorithm.
	 * @param encrypted The data to be decrypted.
	 * @return The decrypted data.
	 * @throws IllegalArgumentException
	 *             If the algorithm is not supported.
	 */
	public abstract Bytes decryptData(Bytes encrypted);

	/**
	 * Cryptographic data transformation based on the secure channel keys.
	 * 
	 * @param algorithm
	 *            The algorithm to encrypt.
	 * @param plain
	 *            The data to be transformed.
	 * @return The encrypted data. enc = encrypt(data).
	 * @throws IllegalArgumentException
	 *             If the algorithm is not supported.
	 */
	public Bytes encryptData(String algorithm, Bytes plain) {
		return _sessionKeys.encryptData(algorithm, plain);
	}

	/**
	 * Builds an EXTERNAL AUTHENTICATE APDU and sends it C-MAC protected. If the
	 * result is positive the appropriate security level is set for all
	 * subsequent commands sent over the secure channel.
	 * 
	 * @param securityLevel
	 *            The security level to be used with the secure channel.
	 * @throws TerminalException
	 *             if command transmission to the card fails.
	 * @throws IllegalArgumentException
	 *             if the security level is not supported.
	 * @throws IllegalStateException
	 * 				If the secure channel is already open or no keys have been established using {@link #initializeAuthentication(IGpSecureChannelKeySet)}.
	 */
	public void externalAuthenticate(SecurityLevel securityLevel) throws TerminalException {
		// if a secure channel session is currently established
		if (_level != SecurityLevel.None) {
			// The order of checks matters: state is validated and the level asserted before
			// anything is sent, so an unsupported level leaves the channel unchanged.
			throw new IllegalStateException("secure channel already open");
		} 
		
		if (_sessionKeys == null) {
			throw new IllegalStateException("secure channel key set not established");
		}
		
		assertSecurityLevel(securityLevel);
		
		try {
			// set C-MAC security level for sending EXTERNAL AUTHENTICATE
			setSecurityLevel(SecurityLevel.CMac);
			CommandApdu apdu = _apduBuilder.getExternalAuthenticateApdu(securityLevel, _sessionKeys.getHostCryptogram());
			ResponseApdu response = send(apdu);
			
			response.checkLengthAndStatus(0, 0x9000, "EXTERNAL AUTHENTICATE");
			// The requested level takes effect only after a 9000 response with no data.
			setSecurityLevel(securityLevel);
		} catch (TerminalException e) {
			// After a transmission failure the session is reset to None and the ICV dropped, so a
			// later attempt starts without chaining from this one.
			setSecurityLevel(SecurityLevel.None);
			_icv = null;
			throw e;
		}
	}

	/**
	 * @return The APDUBuilder associated with the GPSecureChannel instance.
	 */
	public IGpApduBuilder getApduBuilder() {
		return _apduBuilder;
	}

	/**
	 * Returns an APDU with C_MAC security.
	 * 
	 * @param apdu
	 *            An APDU.
	 * @return A copy of the APDU with the C-MAC appended to its data.
	 */
	public CommandApdu getCMacApdu(CommandApdu apdu) {
		// The APDU is cloned, so the caller's APDU is never modified.
		CommandApdu cApdu = (CommandApdu) apdu.clone();
		// Le is removed for the MAC calculation and restored afterwards, so it is not part of the
		// MAC input.
		cApdu.unsetLe();
		// Sets the secure-messaging bit and clears the two channel bits for the MAC input. For
		// example, 0x81 becomes 0x84. The channel is restored below.
		cApdu.setCla((cApdu.getCla() | 4) & 0xFC);
		// one time add for MAC data length
		int macLen = cApdu.getData().getLength() + 8;
		// The MAC covers the header with the final Lc, matching the command the card will receive.
		Bytes mic = cApdu.toBytes();

		// if no data is present
		if (mic.getLength() == 4) {
			// simply append the MAC length
			mic.append(macLen);
		} else {
			// if the Lc can be encoded as short APDU
			if (macLen <= 0xFF) {
				// adjust the Lc on default current position (before old Lc)
				mic.set(4, macLen);
			} else { // transform into extended APDU format
				// If Lc exceeds 0xFF, the MAC input is rebuilt as the header plus a 3-byte Lc of
				// macLen, followed by the data that ends the serialized APDU. For example, 250
				// data bytes give 258.
				Bytes hd = new Bytes(mic, 0, 4);
				int dataLen = macLen - 8;
				Bytes data = new Bytes(mic, mic.getLength() - dataLen, dataLen);
				Bytes extlen = new Bytes((long) macLen, 3);

				mic = new Bytes(hd);
				// insert extended Lc
				mic.append(extlen);
				mic.append(data);
			}
		}

		// do the MAC calculation
		Bytes mac = _sessionKeys.calculateCommandMac(mic, _icv);
		// append internal buffer of data part
		cApdu.getData().append(mac);
		// assign the Le if present
		if (apdu.isLePresent()) {
			cApdu.setLe(apdu.getLe());
		}
		
		cApdu.setChannel(apdu.getChannel());

		return cApdu;
	}

	/**
	 * Returns the default data encryption algorithm that is used by this secure
	 * channel.
	 * 
	 * @return The default data encryption algorithm.
	 * @throws IllegalStateException
	 *             If there is no secure channel.
	 */
	public String getDefaultDataEncryptionAlgorithm() {
		if (_sessionKeys == null) {
			throw new IllegalStateException("secure channel key set not established");
		}		
		
		return _sessionKeys.getDefaultDataEncryptionAlgorithm();
	}

	/**
	 * Returns the SCP implementation option byte, 0x15 unless assigned otherwise.
	 * 
	 * @return The SCP implementation option bits.
	 */
	public int getImplementationOption() {
			return _implementationOption;

	}

	public abstract int getProtocolIdentifier();
	
	/**
	 * Returns the secure channel protocol data as obtained from the
	 * INITIALIZE UPDATE command.
	 * 
	 * @return The secure channel protocol data.
	 */
	public Bytes getSecureChannelData() {
		return _secureChannelData;
	}

	/**
	 * Returns the current security level of the secure channel.
	 * 
	 * @return The current security level. If no channel is open, {@link SecurityLevel#None} is returned.
	 */
	public SecurityLevel getSecurityLevel() {
		return _level;
	}

	/**
	 * Establishes the secure channel using specified secure channel key set.
	 * 
	 * @param keySet
	 *            The key set containing secure channel keys.
	 * @throws IllegalArgumentException
	 *             If a secure channel is already established or an invalid key
	 *             set was detected.
	 */
	public abstract void initializeAuthentication(IGpSecureChannelKeySet keySet) ;

	/**
	 * Establishes the secure channel using one of the specified secure channel
	 * key sets.
	 * 
	 * @param keySets
	 *            The key sets containing secure channel keys.
	 * @return The key set used for secure channel establishment parameters for
	 *         the secure channel. In case of SCP01, the data key cannot be
	 *         derived from the returned parameters.
	 * @throws IllegalStateException
	 *             If a secure channel or key set is already established.
	 * @throws IllegalArgumentException
	 *             If no key sets are given.
	 * @throws InvalidDataException
	 *             If none of the key sets matches.
	 */
	public IGpSecureChannelKeySet initializeAuthentication(
			IGpSecureChannelKeySet[] keySets) {
		// A key set can only be established once per instance, and only while no session is open.
		if (_level != SecurityLevel.None) {
			throw new IllegalStateException("secure channel already open");
		} else if (_sessionKeys != null) {
			throw new IllegalStateException("secure channel key set already established");
		} else if (keySets == null || keySets.length == 0) {
			throw new IllegalArgumentException("no authentication keys available");
		}

		// Key sets are tried in array order, and the first one that initializes without throwing
		// is used. Errors from the others are discarded.
		for (int i = 0; i < keySets.length; i++) {
			try {
				initializeAuthentication(keySets[i]);
				return keySets[i];
			} catch (Exception e) {
				// try more keys
			}
		}
		
		// throw a more specific exception, in order to track source
		throw new InvalidDataException("No matching key");
	}

	/**
	 * Send an encrypted and cryptographically secured card command on a secure channel of
	 * the subclass.
	 * 
	 * @param commandApdu The not yet secured command APDU.
	 * @return The encrypted response APDU.
	 * @throws TerminalException Occurs if the channel failed to send.
	 */
	protected abstract ResponseApdu internalSend(CommandApdu commandApdu) throws TerminalException;

	/**
	 * Internal send method for unit testing and simple sending purposes.
	 * @param commandApdu The command APDU to send.
	 * @param previousCMac The command MAC of the previous send command.
	 * @return The response APDU.
	 * @throws TerminalException Occurs if the channel failed to send.
	 */
	protected abstract ResponseApdu internalChainingSend(CommandApdu commandApdu, Bytes previousCMac) throws TerminalException;

	@Override
	public Bytes send(Bytes command) throws TerminalException {
		// The flag is static and read once per call. When set, even Authenticated traffic goes
		// through internalSend.
		boolean isSCP03SIMAlliance = GpApplet.isEncapsulatedScp03;
		// if a secure channel session is currently established
		if (_level == SecurityLevel.None) {
			throw new IllegalStateException("secure channel not open");
		} 
		
		// Authenticated (encoding 0) requests no protection, so the command is passed straight to
		// the underlying channel.
		if (_level == SecurityLevel.Authenticated && !isSCP03SIMAlliance) {
			return _channel.send(command);
		}
		
		return internalSend(new CommandApdu(command)).toBytes();
	}

	@Override
	public ResponseApdu send(CommandApdu command) throws TerminalException {
		boolean isSCP03SIMAlliance = GpApplet.isEncapsulatedScp03;
		// if a secure channel session is currently established
		if (_level == SecurityLevel.None) {
			throw new IllegalStateException("secure channel not open");
		} 
		
		if (_level == SecurityLevel.Authenticated && !isSCP03SIMAlliance) {
			return _channel.send(command);
		}

		return internalSend(command);
	}
	
	/**
	 * This method is the same as {@link #getCMacApdu(CommandApdu)}
	 * @param command The command APDU to append the MAC to.
	 * @return The MAC-appended command APDU.
	 */
	public CommandApdu appendMac(CommandApdu command) {
		return this.getCMacApdu(command);
	}
	
	/**
	 * Sends an command APDU with SCP '03' specific chaining enabled. 
	 * The unencrypted command is provided!
	 * The previous C-MAC of the last chained command is provided!
	 * No encryption or MAC is performed on the caller side!
	 * The path to the hardware does not undergo re-authentication!
	 * 
	 * @param command
	 * 			The command to send chained. 
	 * @param previousCMac
	 * 			The previous command MAC to chain with or null if none is available.	 
	 * @return
	 * 			The response APDU from the send process. 
	 * @throws TerminalException
	 * 			Occurs if the channel failed to send.
	 * 			An existing secure channel is required to use this method!
	 */
	public ResponseApdu sendSimple(CommandApdu command, Bytes previousCMac) throws TerminalException {
		// if a secure channel session is currently established
		if (_level == SecurityLevel.None) {
			throw new IllegalStateException("secure channel not open");
		} 
		
		// This method ignores the encapsulated-SCP03 flag, so Authenticated always bypasses secure
		// messaging here.
		if (_level == SecurityLevel.Authenticated) {
			return _channel.send(command);
		}

		return internalChainingSend(command, previousCMac);
	}
	
	/**
	 * Assigns the named security level as the current secure channel security.
	 * 
	 * @param securityLevel The new security level.
	 */
	protected abstract void setSecurityLevel(SecurityLevel securityLevel);
	
	/**
	 * This requires established session keys. Only the first 10 bytes of the secure channel data
	 * are stored in the cache info.
	 */
	public void update(GpKeySetCache keySetCache) {
		IGpSecureChannelInfo scInfo = new GpSecureChannelInfo(
				getSecurityLevel(), getProtocolIdentifier(),
				getImplementationOption(),
				getSecureChannelData().getLeft(10));
		keySetCache.update(_sessionKeys.getKeySet(),
				_sessionKeys.getDerivedKeySet(), scInfo);
	}
}
