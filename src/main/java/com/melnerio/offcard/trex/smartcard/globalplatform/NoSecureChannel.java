/*
 * Acts as a secure channel protocol that adds no protection. Establishing a channel wraps the
 * plain APDU session in a SecureChannelAPDUSession bound to one shared, stateless context. That
 * context reports no security, ignores level and session changes and hands sensitive data back
 * unencrypted.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

import java.util.Arrays;

/**
 * The pseudo secure channel implementation which does not use any secure channel.
 * You should not use this class directly but let the {@link GlobalPlatformCommandSet} handle the secure channel functionality.
 */
public final class NoSecureChannel implements SecureChannelProtocol {
	public static final class NoSecureChannelContext implements SecureChannelContext {
		/**
		 * One shared instance serves every session; clone returns it as-is because it holds no
		 * state.
		 */
		public static final SecureChannelContext THE_INSTANCE = new NoSecureChannelContext();

		private NoSecureChannelContext() {
			// Singleton
		}

		@Override
		public void setSession(SecureChannelAPDUSession session) {
			// Nothing to do
		}

		@Override
		public byte getID() {
			return 0;
		}

		@Override
		public SecurityLevel getSecurityLevel() {
			return SecurityLevel.NO_SECURITY;
		}

		@Override
		public void setSecurityLevel(SecurityLevel level) {
			// Nothing to do
		}

		@Override
		public byte[] encryptSensitiveData(byte[] data, int offset, int length) {
			// Returns the requested range as a new array without encrypting it, so
			// KeyDataField.toByteArray sees the same length as the plain data.
			return Arrays.copyOfRange(data, offset, offset + length);
		}

		@Override
		public NoSecureChannelContext clone() {
			return this;
		}

		@Override
		public ByteSequence getSessionInformation(SCSessionInfoType type) {
			// Only the protocol identifier query is answered, with a one-element sequence built
			// from 0; every other type gives null.
			return type == SCSessionInfoType.SECURE_CHANNEL_PROTOCOL_IDENTIFIER ? new Bytes(new Object[] { 0 }) : null;
		}

		@Override
		public String toString() {
			return "NoSecureChannelContext";
		}
	}

	private byte secureChannelProtocolID;

	@Override
	public void init(GlobalPlatformCommandSet gpcmdset, byte id, byte[] senckey, byte[] smackey, byte[] sdekkey) {
		// Only the ID is kept; the command set and keys are ignored, and getID returns 0 until
		// init has run.
		this.secureChannelProtocolID = id;
	}

	@Override
	public byte getID() {
		return secureChannelProtocolID;
	}

	@Override
	public SecureChannelAPDUSession establishSecureChannel(APDUSession session, byte[] hostChallenge, APDUResponse response, SecurityLevel level) {
		// The challenge, response and level are unused, and no command is sent to the card.
		return TRex.getCurrentTestRun().getContext().createSession(SecureChannelAPDUSession.class, session, NoSecureChannelContext.THE_INSTANCE);
	}

	@Override
	public String toString() {
		return ClassUtil.getSimpleClassName(getClass());
	}
}
