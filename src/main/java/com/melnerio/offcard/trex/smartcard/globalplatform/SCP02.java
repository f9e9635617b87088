/*
 * Runs the host side of the SCP 02 handshake with 3DES. init stores the command set and the three
 * static keys, and establishSecureChannel must be called after it. That method splits the
 * INITIALIZE UPDATE response, derives session keys from the sequence counter, wraps them in an
 * SCP02Context inside a new secure channel session, checks the card cryptogram and sends EXTERNAL
 * AUTHENTICATE. The private helpers share one cipher passed in by the caller and re-initialise it
 * on every call, so no result depends on earlier use.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the Secure Channel Protocol&nbsp;2 (SCP&nbsp;02).
 */

public final class SCP02 implements SecureChannelProtocol
{

    /**
     * This stays null until init runs, and establishSecureChannel treats that null as not
     * initialised.
     */
    private GlobalPlatformCommandSet gpCmdSet;
    private Key staticENCkey;
    private Key staticMACkey;
    private Key staticDEKkey;

    // @see com.melnerio.offcard.trex.smartcard.globalplatform.SecureChannelProtocol#init(GlobalPlatformCommandSet, byte, byte[], byte[], byte[])
    @Override
    public synchronized void init(final GlobalPlatformCommandSet gpcmdset,
            final byte id,
            final byte[] staticENCkey,
            final byte[] staticMACkey,
            final byte[] staticDEKkey)
    {
        // The ID is checked first, and nothing is stored unless every check passes.
        if(id != 2)
            throw new IllegalArgumentException("Secure Channel Protocol ID must be 0x02 (is 0x"+StringUtil.toHexString(id, 2)+')');
        else if(gpcmdset == null)
            throw new NullPointerException();
        else if(staticENCkey == null)
            throw new NullPointerException();
        else if(staticMACkey == null)
            throw new NullPointerException();
        else if(staticDEKkey == null)
            throw new NullPointerException();
        this.gpCmdSet = gpcmdset;
        this.staticENCkey = new GPSecretKey(staticENCkey, "DESede");
        this.staticMACkey = new GPSecretKey(staticMACkey, "DESede");
        this.staticDEKkey = new GPSecretKey(staticDEKkey, "DESede");
    }

    // @see com.melnerio.offcard.trex.smartcard.globalplatform.SecureChannelProtocol#getID()
    @Override
    public byte getID()
    {
        return 0x02;
    }

    // @see com.melnerio.offcard.trex.smartcard.globalplatform.SecureChannelProtocol#establishSecureChannel(APDUSession, byte[], APDUResponse, SecurityLevel)
    @Override
    public synchronized SecureChannelAPDUSession establishSecureChannel(final APDUSession apduSession,
            final byte[] hostChallenge,
            final APDUResponse initializeUpdateResponse,
            final SecurityLevel securityLevel) throws IOException
    {
        if(gpCmdSet == null)
            throw new IllegalStateException("not initialized (call init() first)");
        // The data must be exactly 28 bytes, and byte 11 (the protocol byte of the key
        // information) must be 2; the fixed offsets below rely on this layout.
        initializeUpdateResponse.checkOK().checkDataByte(11, 2).checkDataFieldLength(28);
        final byte[] keyDiversificationData = initializeUpdateResponse.getDataRange(0, 10);
        final byte[] keyInformation = initializeUpdateResponse.getDataRange(10, 2);
        final byte[] sequenceCounter = initializeUpdateResponse.getDataRange(12, 2);
        // The range 12..19 overlaps the sequence counter, so the challenge starts with the counter
        // bytes; for example, counter 00 2A gives a challenge beginning 00 2A.
        final byte[] cardChallenge = initializeUpdateResponse.getDataRange(12, 8);
        final byte[] cardCryptogram = initializeUpdateResponse.getDataRange(20, 8);

        try
        {
            final Cipher desCipher = Cipher.getInstance("DESede/CBC/NoPadding");

            // Each static key yields a 16-byte session key. The two-byte constants keep the ENC,
            // C-MAC and DEK keys apart even though all three use the same counter.
            final byte[] sessionENCkey = createSessionKey(desCipher, staticENCkey, new byte[] {0x01, (byte)0x82}, sequenceCounter);
            final byte[] sessionCMACkey = createSessionKey(desCipher, staticMACkey, new byte[] {0x01, 0x01}, sequenceCounter);
            final byte[] sessionDEKkey = createSessionKey(desCipher, staticDEKkey, new byte[] {0x01, (byte)0x81}, sequenceCounter);

            // The session ENC key is also the key for both cryptograms.
            final Key cryptogramKey = new GPSecretKey(sessionENCkey, "DESede");
            final SCP02Context context = new SCP02Context(new SCP02MACTransformer(sessionCMACkey), new SCP02EncryptTransformer(sessionENCkey), sessionDEKkey);
            final SecureChannelAPDUSession result = TRex.getCurrentTestRun().getContext().createSession(SecureChannelAPDUSession.class, apduSession, context);

            context.setSessionInformation(SCSessionInfoType.INITIALIZE_UPDATE_RESPONSE_DATA, initializeUpdateResponse.getDataRange(0, 28));
            context.setSessionInformation(SCSessionInfoType.KEY_DIVERSIFICATION_DATA, keyDiversificationData);
            context.setSessionInformation(SCSessionInfoType.KEY_INFORMATION, keyInformation);
            context.setSessionInformation(SCSessionInfoType.KEY_VERSION_NUMBER, keyInformation[0]);
            context.setSessionInformation(SCSessionInfoType.SECURE_CHANNEL_PROTOCOL_IDENTIFIER, keyInformation[1]);
            context.setSessionInformation(SCSessionInfoType.IMPLEMENTATION_OPTIONS, (byte)0x15);
            // The 8-byte challenge is stored split in two: bytes 2..7 as the card challenge and
            // bytes 0..1 as the sequence counter.
            context.setSessionInformation(SCSessionInfoType.CARD_CHALLENGE, new Bytes(cardChallenge).getRange(2, 6).toByteArray());
            context.setSessionInformation(SCSessionInfoType.CARD_CRYPTOGRAM, cardCryptogram);
            context.setSessionInformation(SCSessionInfoType.SEQUENCE_COUNTER, new Bytes(cardChallenge).getRange(0, 2).toByteArray());
            switch(securityLevel)
            {
            // NO_SECURITY is not listed here, so it reaches the default branch and is rejected.
            case AUTHENTICATED:
            case SIGNED:
            case ENCRYPTED:
                // Both cryptograms use the same key and differ only in the order of the
                // challenges: host then card for the card's value, and card then host for the
                // host's.
                final byte[] verifyCryptogram = calculateCryptogram(desCipher, cryptogramKey, hostChallenge, cardChallenge);
                final byte[] hostCryptogram = calculateCryptogram(desCipher, cryptogramKey, cardChallenge, hostChallenge);
                if(!Arrays.equals(verifyCryptogram, cardCryptogram))
                    throw new IOException("failed to verify card cryptogram (actual card cryptogram is "+StringUtil.toHexString(cardCryptogram, 2)+" but should be "+StringUtil.toHexString(verifyCryptogram, 2)+')');
                else
                {
                    result.setSecurityLevel(SecurityLevel.SIGNED); // change from NO_SECURITY to SIGNED to transform EXTERNAL AUTHENTICATE command
                    // The requested level is applied only after this command's response passes
                    // checkOK.
                    gpCmdSet.externalAuthenticate(result, securityLevel.getBits(), 0, hostCryptogram, 0).checkOK();
                    result.setSecurityLevel(securityLevel);
                }
                break;
            default:
                throw new IllegalStateException("failed to establish secure channel (unknown security level: "+securityLevel+')');
            }
            return result;
        }
        catch(GeneralSecurityException gsx)
        {
            // Failures in cipher lookup or setup are rethrown unchecked, while a cryptogram
            // mismatch stays an IOException.
            throw new IllegalStateException(gsx);
        }
    }

    // @see java.lang.Object#toString()
    @Override
    public String toString()
    {
        return ClassUtil.getSimpleClassName(getClass());
    }

    private static byte[] createSessionKey(
            final Cipher cipher,
            final Key key,
            final byte[] constant,
            final byte[] sequenceCounter)
            throws GeneralSecurityException
    {
        // copyOf zero-fills to 16 bytes, giving the constant, the counter, then 12 zero bytes. For
        // counter 00 2A the ENC input is 01 82 00 2A followed by zeros, and CBC with a zero IV
        // over these two blocks yields the 16-byte key.
        final byte[] derivationData = Arrays.copyOf(constant, 16);
        System.arraycopy(sequenceCounter, 0, derivationData, 2, 2);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(derivationData);
    }

    private static byte[] calculateCryptogram(
            final Cipher cipher,
            final Key key,
            final byte[] challenge1,
            final byte[] challenge2)
            throws GeneralSecurityException
    {
        // With 8-byte challenges the input is 24 bytes. The output of update is dropped, and
        // doFinal returns only the last ciphertext block: an 8-byte CBC MAC over both challenges
        // and the 0x80 padding block.
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        cipher.update(challenge1);
        cipher.update(challenge2);
        return cipher.doFinal(new byte[] {(byte)0x80, 0, 0, 0, 0, 0, 0, 0});
    }
}
