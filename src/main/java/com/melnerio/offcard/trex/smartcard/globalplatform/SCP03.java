/*
 * SCP03 turns the static keys and a card's INITIALIZE UPDATE response into a secure-channel
 * session. init must run first; it copies the three static keys and keys two CMAC generators with
 * the static ENC and MAC keys, which later calls to establishSecureChannel reuse.
 * establishSecureChannel parses the response and derives the session ENC, C-MAC and R-MAC keys. It
 * does this through getDerivationData and deriveData, a counter-mode CMAC derivation. It then
 * wraps the session with a context built from those keys, records the response fields as session
 * information, verifies the card cryptogram and sends the host cryptogram.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * GlobalPlatform Secure Channel Protocol 03.
 * <p>
 * Derives the session keys from the static keys, verifies the card cryptogram
 * and authenticates the host via EXTERNAL AUTHENTICATE, wrapping the
 * {@link APDUSession} in a {@link SecureChannelAPDUSession}.
 */
public final class SCP03 implements SecureChannelProtocol {

    /**
     * The GlobalPlatform command set (set by {@link #init}).
     */
    private GlobalPlatformCommandSet gpCmdSet;

    /**
     * The static encryption key.
     */
    private byte[] staticENCkey;

    /**
     * The static message authentication code key.
     */
    private byte[] staticMACkey;

    /**
     * The static data encryption key.
     */
    private byte[] staticDEKkey;

    /**
     * The transformer driving the generation of the session encryption key.
     */
    private SCP03MACTransformer encSessionKeyGenerator;

    /**
     * The transformer driving the generation of the session message
     * authentication code key.
     */
    private SCP03MACTransformer macSessionKeyGenerator;

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void init(GlobalPlatformCommandSet gpcmdset, byte id, byte[] senckey, byte[] smackey, byte[] sdekkey) {
        // Validate parameter
        if (id != (byte) 0x03) {
            // Any other identifier is rejected before any field is assigned, so a failed call
            // leaves an earlier init intact.
            throw new IllegalArgumentException("Secure Channel Protocol ID must be 0x03 (is 0x" + StringUtil.toHexString(id, 2) + ')');
        }

        // Store parameter
        this.gpCmdSet = Objects.requireNonNull(gpcmdset);
        // Arrays.copyOf throws on a null key array, and later changes to the caller's arrays do
        // not reach the stored keys.
        this.staticENCkey = Arrays.copyOf(senckey, senckey.length);
        this.staticMACkey = Arrays.copyOf(smackey, smackey.length);
        this.staticDEKkey = Arrays.copyOf(sdekkey, sdekkey.length);
        // Both generators are keyed from the copies and shared by every later
        // establishSecureChannel call.
        this.encSessionKeyGenerator = new SCP03MACTransformer(staticENCkey);
        this.macSessionKeyGenerator = new SCP03MACTransformer(staticMACkey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getID() {
        return (byte) 0x03;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized SecureChannelAPDUSession establishSecureChannel(APDUSession session, byte[] hostChallenge, APDUResponse response, SecurityLevel level) throws IOException {
        // gpCmdSet is assigned only by init, so null here means init never ran.
        if (this.gpCmdSet == null) {
            throw new IllegalStateException("not initialized (call init() first)");
        }

        // Check response for error/shortness
        response.checkOK().checkDataByte(11, (byte) 3).checkDataFieldLength((response.getDataByte(12) & 0x10) == 0? 29: 32);
        byte[] keyDiversificationData = response.getDataRange(0, 10);
        byte[] keyInformation = response.getDataRange(10, 3);
        byte[] cardChallenge = response.getDataRange(13, 8);
        byte[] cardCryptogram = response.getDataRange(21, 8);
        byte[] sequenceCounter = null;
        // keyInformation[2] is data byte 12, the same byte tested for the length check above.
        if ((keyInformation[2] & 0x10) != 0) {
            // Implementation option 0x10 set: response carries a sequence counter
            sequenceCounter = response.getDataRange(29, 3);
        }
        // The lengths are in bits and go into the derivation data, so a 16-byte key gives 128.
        int encLength = this.staticENCkey.length * 8;
        int macLength = this.staticMACkey.length * 8;

        // Generate session keys
        byte[] hostCardChallenges = Arrays.copyOf(hostChallenge, 16);
        // copyOf zero-pads or truncates the host challenge to 16 bytes, and the card challenge
        // then overwrites bytes 8 to 15. Only the first 8 host bytes survive.
        System.arraycopy(cardChallenge, 0, hostCardChallenges, 8, 8);
        // Constants 0x04, 0x06 and 0x07 select the ENC, C-MAC and R-MAC session keys. The two MAC
        // keys both come from the static MAC key generator.
        byte[] sessionENCkey = deriveData(this.encSessionKeyGenerator, getDerivationData((byte) 0x04, encLength, hostCardChallenges));
        byte[] sessionCMACkey = deriveData(this.macSessionKeyGenerator, getDerivationData((byte) 0x06, macLength, hostCardChallenges));
        byte[] sessionRMACkey = deriveData(this.macSessionKeyGenerator, getDerivationData((byte) 0x07, macLength, hostCardChallenges));

        // Establish secure session/context
        SCP03MACTransformer macTrafo;
        // macTrafo, keyed with the session C-MAC key, is kept for the cryptogram derivations
        // below. The session ENC key serves both command encryption and response decryption.
        SCP03Context context = new SCP03Context(macTrafo = new SCP03MACTransformer(sessionCMACkey), new SCP03EncryptTransformer(sessionENCkey), staticDEKkey, new SCP03MACResponseTransformer(sessionRMACkey), new SCP03EncryptResponseTransformer(sessionENCkey));
        SecureChannelAPDUSession result = TRex.getCurrentTestRun().getContext().createSession(SecureChannelAPDUSession.class, session, context);
        context.setSessionInformation(SCSessionInfoType.INITIALIZE_UPDATE_RESPONSE_DATA, response.getDataRange(0, sequenceCounter == null? 29: 32));
        context.setSessionInformation(SCSessionInfoType.KEY_DIVERSIFICATION_DATA, keyDiversificationData);
        context.setSessionInformation(SCSessionInfoType.KEY_INFORMATION, keyInformation);
        context.setSessionInformation(SCSessionInfoType.KEY_VERSION_NUMBER, keyInformation[0]);
        context.setSessionInformation(SCSessionInfoType.SECURE_CHANNEL_PROTOCOL_IDENTIFIER, keyInformation[1]);
        context.setSessionInformation(SCSessionInfoType.IMPLEMENTATION_OPTIONS, keyInformation[2]);
        context.setSessionInformation(SCSessionInfoType.CARD_CHALLENGE, cardChallenge);
        context.setSessionInformation(SCSessionInfoType.CARD_CRYPTOGRAM, cardCryptogram);
        context.setSessionInformation(SCSessionInfoType.SEQUENCE_COUNTER, sequenceCounter);

        // Verify card cryptogram and authenticate host
        switch (level) {
            case AUTHENTICATED:
            case SIGNED:
            case ENCRYPTED:
            case FULLY_SIGNED:
            case ENCRYPTED_RESPONSE_SIGNED:
            case FULLY_ENCRYPTED:
                // Compare generated card cryptogram
                byte[] verifyCryptogram = deriveData(macTrafo, getDerivationData((byte) 0x00, 64, hostCardChallenges));
                byte[] hostCryptogram = deriveData(macTrafo, getDerivationData((byte) 0x01, 64, hostCardChallenges));
                // The check runs before anything is sent, so a mismatch throws without EXTERNAL
                // AUTHENTICATE.
                if (!Arrays.equals(verifyCryptogram, cardCryptogram)) {
                    throw new IOException("failed to verify card cryptogram (actual card cryptogram is " + StringUtil.toHexString(cardCryptogram, 2) + " but should be " + StringUtil.toHexString(verifyCryptogram, 2) + ')');
                }

                // Send host cryptogram via EXTERNAL AUTHENTICATE
                result.setSecurityLevel(SecurityLevel.SIGNED);
                // The SIGNED level set just before means this command goes with a C-MAC only. The
                // requested level is applied only after the card answers OK.
                gpCmdSet.externalAuthenticate(result, level.getBits(), 0, hostCryptogram, 0).checkOK();
                result.setSecurityLevel(level);
                break;
            // Any level not listed above cannot be established by this protocol.
            default:
                throw new IllegalStateException("failed to establish secure channel (unknown security level: " + level + ')');
        }

        // Done
        return result;
    }

    /**
     * Return a string representation of this object.
     *
     * @return A string representation of this object.
     */
    @Override
    public String toString() {
        return ClassUtil.getSimpleClassName(getClass());
    }

    private static byte[] deriveData(SCP03MACTransformer cmacTrafo, byte[] derivationData) {
        // Bytes 13 and 14 hold the big-endian bit length, which is divided by 8 to give bytes,
        // e.g. 0x0080 gives 16 and 0x0040 gives 8.
        int length = ((derivationData[13] << 8) | ((int) derivationData[14] & 0xff & 0xffff)) / 8;
        // The buffer is rounded up to whole 16-byte CMAC blocks, so 8 becomes 16 and 24 becomes
        // 32.
        byte[] result = new byte[(length + 15) & ~0xf];
        byte counter = 1;
        for (int offset = 0; offset < length; offset += 16) {
            // Byte 15 of the caller's array is overwritten with the counter 1, 2, and so on, one
            // CMAC block per 16 output bytes. A 256-bit key therefore uses the counters 1 and 2.
            derivationData[15] = counter++;
            System.arraycopy(cmacTrafo.cmac(derivationData), 0, result, offset, 16);
        }
        return Arrays.copyOf(result, length);
    }

    /**
     * Bytes 0 to 10 and byte 12 stay zero. Byte 11 takes the constant, bytes 13 to 14 the bit
     * length and byte 15 the counter set later, with the context appended from byte 16.
     */
    private static byte[] getDerivationData(int constant, int length, byte[] context) {
        byte[] result = new byte[16 + context.length];
        // Both signed (-128 to -1) and unsigned (0 to 255) byte values are accepted, since only
        // the low 8 bits are stored.
        if ((constant < -0x80) || (constant > 255)) {
            throw new IllegalArgumentException("value " + constant + "/0x" + Integer.toHexString(constant).toUpperCase() + " too large for constant (has more than 8 significant bits)");
        }
        result[11] = (byte) constant;
        result[13] = (byte) (length >> 8);
        result[14] = (byte) length;
        System.arraycopy(context, 0, result, 16, context.length);
        return result;
    }

}
