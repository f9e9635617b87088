package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * SCP02 capable implementation of the secure channel context
 * interface. It installs the SCP02 MAC and ENC transformers and the
 * SCP02 auto response handler in the secure channel session according to
 * the requested security level, and provides SCP02-specific methods giving
 * low-level access to the secure channel's keys and ICV.
 */
public final class SCP02Context implements SecureChannelContext {
	/** Global instance counter. */
	private static int instanceCounter = 0;

	/** Instance number. */
	private int instanceNumber;

	/** Active secure channel session. */
	private SecureChannelAPDUSession secureChannelSession;

	/** Encapsulated MAC transformer that must be used in secure channels. */
	private SCP02MACTransformer macTransformer;

	/** Encapsulated ENC transformer that must be used in secure channels. */
	private SCP02EncryptTransformer encTransformer;

	/** Data encryption key (DEK), used for encrypting sensitive data. */
	private Key dekKey;

	/** Auto response handler used in secure channels. */
	private AutoResponseHandler<Session<APDUCommand,APDUResponse,ATR>,APDUCommand,APDUResponse,ATR> autoResponseHandler;

	/** Additional information on the active secure channel session. */
	private Map<SCSessionInfoType,byte[]> sessionInfo;

	// --------------------------------------------------------------------------------------------

	/**
	 * Creates a new SCP02 secure channel context instance.
	 *
	 * @param macTrafo MAC transformer instance.
	 * @param encTrafo ENC transformer instance.
	 * @param dekkey DEK session key.
	 */
	public SCP02Context(SCP02MACTransformer macTrafo, SCP02EncryptTransformer encTrafo, byte[] dekkey) {
		// Fails fast here, because every later method dereferences both transformers.
		if (macTrafo == null) throw new NullPointerException();
		if (encTrafo == null) throw new NullPointerException();

		// The class is final, so getClass() is SCP02Context.class. This lock guards the static
		// counter shared with clone().
		synchronized (getClass()) { instanceNumber = ++instanceCounter; }
		this.secureChannelSession = null;
		this.macTransformer = macTrafo;
		this.encTransformer = encTrafo;
		// Throws NullPointerException for a null DEK, so a context never exists without one.
		setSessionDEKKey(dekkey);
		// Each context owns its handler, and the handler removes itself from a session by
		// identity.
		this.autoResponseHandler = new SCP02AutoResponseHandler();
		this.sessionInfo = new EnumMap<SCSessionInfoType,byte[]>(SCSessionInfoType.class);
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Retrieves a copy of the current C-MAC session key.
	 *
	 * <p>The length of the key returned is either 16 or 24 bytes long, depending on whether
	 * the MAC transformer uses 2-key or 3-key mode.</p>
	 *
	 * @return Current C-MAC session key.
	 */
	public synchronized byte[] getSessionMACKey() {
		// Returns a new array built by the MAC transformer, either 16 or 24 bytes long.
		return this.macTransformer.getKey();
	}

	/**
	 * Defines the current C-MAC session key.
	 *
	 * <p>Keys longer than 16 bytes activate three-key mode, using bytes 16 to 23 as
	 * third key; otherwise two-key mode is used.</p>
	 *
	 * @param macKey New C-MAC session key.
	 */
	public synchronized void setSessionMACKey(byte[] macKey) {
		// The key must be at least 16 bytes long. Lengths 17 to 23 fail with
		// IllegalArgumentException in SCP02MACTransformer.setKey.
		this.macTransformer.setKey(macKey);
	}

	/**
	 * Retrieves a copy of the current C-MAC session ICV.
	 *
	 * @return Current C-MAC session ICV.
	 */
	public synchronized byte[] getSessionMACICV() {
		return this.macTransformer.getICV();
	}

	/**
	 * Defines the current C-MAC session ICV (initial chaining vector).
	 *
	 * @param vector New C-MAC session ICV.
	 * @exception IllegalArgumentException The vector passed was not eight bytes long.
	 */
	public synchronized void setSessionMACICV(byte[] vector) {
		this.macTransformer.setICV(vector);
	}

	/**
	 * Retrieves a copy of the current ENC session key.
	 *
	 * @return Current ENC session key.
	 */
	public synchronized byte[] getSessionENCKey() {
		return this.encTransformer.getKey();
	}

	/**
	 * Defines the current ENC session key.
	 *
	 * @param encKey New ENC session key.
	 */
	public synchronized void setSessionENCKey(byte[] encKey) {
		this.encTransformer.setKey(encKey);
	}

	/**
	 * Retrieves a copy of the current DEK session key.
	 *
	 * @return Current DEK session key.
	 */
	public synchronized byte[] getSessionDEKKey() {
		return ((this.dekKey instanceof GPSecretKey)
			? ((GPSecretKey)this.dekKey).getGPEncoded()
			: this.dekKey.getEncoded()
		);
	}

	/**
	 * Defines the current DEK session key.
	 *
	 * @param dekkey New DEK session key.
	 */
	public synchronized void setSessionDEKKey(byte[] dekkey) {
		if (dekkey == null) throw new NullPointerException();

		this.dekKey = new GPSecretKey(dekkey, "DESede");
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public synchronized void setSession(SecureChannelAPDUSession session) {
		// A context binds to one session for life, and a second call throws even for the same
		// session. This check runs before the null check. Use clone() to get an unbound copy.
		if (this.secureChannelSession != null)
			throw new IllegalStateException("context already in use by " + this.secureChannelSession.toString());
		if (session == null) throw new NullPointerException();

		this.secureChannelSession = session;

		// ensure that only our own MAC and ENC transformer instances are used:
		// order of command transformers is important, so we remove them first and then re-add
		// them in the same order after replacing MAC and ENC transformers
		ArrayList<Transformer<APDUCommand>> cmdTrafos = new ArrayList<Transformer<APDUCommand>>();
		Iterator<Transformer<APDUCommand>> itTrafos = session.commandTransformers();
		while (itTrafos.hasNext()) {
			Transformer<APDUCommand> cmdTrafo = itTrafos.next();
			session.removeCommandTransformer(cmdTrafo);

			// Replacement keeps the position, so SCP02 transformers from elsewhere are swapped for
			// this context's own without changing chain order.
			if (cmdTrafo instanceof SCP02MACTransformer)
				cmdTrafos.add(this.macTransformer);
			else if (cmdTrafo instanceof SCP02EncryptTransformer)
				cmdTrafos.add(this.encTransformer);
			else
				cmdTrafos.add(cmdTrafo);
		}

		// Re-adding in collected order restores the original sequence.
		for (Transformer<APDUCommand> cmdTrafo : cmdTrafos) {
			session.addCommandTransformer(cmdTrafo);
		}
	}

	@Override
	public byte getID() {
		return 2;
	}

	@Override
	public synchronized SecurityLevel getSecurityLevel() {
		// setSession must have been called first, because secureChannelSession is null until then.
		final boolean hasMacTrafo = (this.secureChannelSession.getCommandTransformer(SCP02MACTransformer.class) != null);
		final boolean hasEncTrafo = (this.secureChannelSession.getCommandTransformer(SCP02EncryptTransformer.class) != null);
		final boolean hasAutoRespHdlr = (this.secureChannelSession.getAutoResponseHandler(SCP02AutoResponseHandler.class) != null);

		final SecurityLevel result;
		// Only three combinations are valid: handler alone, handler plus MAC, and handler plus MAC
		// plus ENC. ENC without MAC, or any transformer without the handler, counts as corrupt.
		if (hasAutoRespHdlr && hasMacTrafo && hasEncTrafo)
			result = SecurityLevel.ENCRYPTED;
		else if (hasAutoRespHdlr && hasMacTrafo && !hasEncTrafo)
			result = SecurityLevel.SIGNED;
		else if (hasAutoRespHdlr && !hasMacTrafo && !hasEncTrafo)
			result = SecurityLevel.AUTHENTICATED;
		else if (hasAutoRespHdlr || hasMacTrafo || hasEncTrafo)
			throw new IllegalStateException("current security level not detectable, " + this.secureChannelSession.toString() + " seems to be corrupt");
		else
			result = SecurityLevel.NO_SECURITY;

		return result;
	}

	@Override
	public synchronized void setSecurityLevel(SecurityLevel level) {
		// All SCP02 parts are removed by class first. This prevents duplicates when switching
		// levels and evicts instances not owned by this context. An unknown level therefore leaves
		// the session without secure messaging before the exception.
		this.secureChannelSession.removeCommandTransformers(SCP02MACTransformer.class);
		this.secureChannelSession.removeCommandTransformers(SCP02EncryptTransformer.class);
		this.secureChannelSession.removeAutoResponseHandlers(SCP02AutoResponseHandler.class);

		switch (level) {
		case NO_SECURITY:
			// nothing to do
			;break;

		case AUTHENTICATED:
			this.secureChannelSession.addAutoResponseHandler(this.autoResponseHandler);
			;break;

		case SIGNED:
			// A LogicalChannelTransformer is expected in the chain as the insertion anchor.
			this.secureChannelSession.insertCommandTransformerBefore(this.macTransformer, LogicalChannelTransformer.class);
			this.secureChannelSession.addAutoResponseHandler(this.autoResponseHandler);
			;break;

		case ENCRYPTED:
			this.secureChannelSession.insertCommandTransformerBefore(this.macTransformer, LogicalChannelTransformer.class);
			// This must come after the MAC insert, which provides the anchor. ENC runs after MAC
			// because it requires the SM bit and a trailing 8-byte C-MAC.
			this.secureChannelSession.insertCommandTransformerAfter(this.encTransformer, SCP02MACTransformer.class);
			this.secureChannelSession.addAutoResponseHandler(this.autoResponseHandler);
			;break;

		default:
			throw new IllegalStateException("failed to establish secure channel (unknown security level: " + level + ')');
		}
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public synchronized byte[] encryptSensitiveData(byte[] data, int offset, int length) {
		try {
			// A new cipher is created per call, ECB without padding, so the input must be
			// block-aligned.
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, this.dekKey);

			// Rounds up to a multiple of 8: 13 gives 16, 16 gives 16, 0 gives 0.
			final int padLen = (length + 7) & ~0x07;
			// Only the slice is copied, and Arrays.copyOf fills the positions past it with zero bytes.
			byte[] padded = Arrays.copyOf(Arrays.copyOfRange(data, offset, offset + length), padLen);
			return cipher.doFinal(padded);
		} catch (GeneralSecurityException gsx) {
			// Checked crypto failures surface as an unchecked IllegalStateException.
			throw new IllegalStateException(gsx);
		}
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public synchronized SCP02Context clone() throws CloneNotSupportedException {
		SCP02Context result = (SCP02Context)super.clone();

		// The copy gets a new instance number, so toString tells the copy apart.
		synchronized (getClass()) { result.instanceNumber = ++instanceCounter; }
		// The copy is unbound and can be passed to setSession.
		result.secureChannelSession = null;
		// Transformers, key and handler are copied so the copy's ICV and chaining state evolve
		// independently.
		result.macTransformer = this.macTransformer.clone();
		result.encTransformer = this.encTransformer.clone();
		result.dekKey = ClassUtil.clone(this.dekKey);
		result.autoResponseHandler = this.autoResponseHandler.clone();
		// The map is new, but its byte arrays are shared with the original.
		result.sessionInfo = new EnumMap<SCSessionInfoType,byte[]>(this.sessionInfo);

		return result;
	}

	// --------------------------------------------------------------------------------------------
	// SecureChannelContext interface:
	// --------------------------------------------------------------------------------------------

	@Override
	public ByteSequence getSessionInformation(SCSessionInfoType type) {
		byte[] result = this.sessionInfo.get(type);
		// Unset types give null rather than an empty sequence.
		return ((result != null) ? new Bytes(result) : null);
	}

	// --------------------------------------------------------------------------------------------
	// APIs for "package friends":
	// --------------------------------------------------------------------------------------------

	/**
	 * Stores additional information on the active secure channel session.
	 *
	 * @param type Session information type.
	 * @param info Session information.
	 */
	void setSessionInformation(SCSessionInfoType type, byte... info) {
		// A null info removes the entry, while a call with no info stores an empty array. Stored
		// arrays are copies, so later changes by the caller have no effect.
		if (info == null)
			this.sessionInfo.remove(type);
		else
			this.sessionInfo.put(type, Arrays.copyOf(info, info.length));
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Returns a string representation of this secure channel context.
	 *
	 * @return String representation.
	 */
	@Override
	public String toString() {
		return "SCP02Context#" + this.instanceNumber;
	}
}
