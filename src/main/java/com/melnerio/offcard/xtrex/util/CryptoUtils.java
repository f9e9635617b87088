package com.melnerio.offcard.xtrex.util;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.smartcard.globalplatform.GPSecretKey;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilities for cryptographic operations
 *
 */
public final class CryptoUtils {

    /** Algorithm string for SHA-1 hashes */
    private static final String SHA_1 = "SHA-1";
    /** Algorithm string for SHA-256 hashes */
    private static final String SHA_256 = "SHA-256";
    /** Algorithm string for SHA-384 hashes */
    private static final String SHA_384 = "SHA-384";
    /** Algorithm string for SHA-512 hashes */
    private static final String SHA_512 = "SHA-512";

    /** Algorithm string for AES in CBC mode WITHOUT padding */
    private static final String AES_CBC_NOPAD = "AES/CBC/NoPadding";

    /** Private constructor */
    private CryptoUtils() {
        // Nothing to do here
    }

    /**
     * RSA signature calculation using SHA-1 with RSA.
     *
     * @param data
     *            Data to calculate the MAC over
     * @param privateKey
     *            The RSA key to use for MAC calculation
     * @return The resulting MAC as byte array
     * @throws GeneralSecurityException
     *                Thrown on crypto error
     */
    public static byte[] rsaMAC(final byte[] data, final RSAPrivateKey privateKey)
            throws GeneralSecurityException {
        Signature rsa = Signature.getInstance("SHA1WithRSA");
        rsa.initSign(privateKey);
        rsa.update(data);
        return rsa.sign();
    }

    /**
     * RSA signature verification using SHA-1 with RSA.
     *
     * @param data
     *            The signed data (without padding or anything)
     * @param signature
     *            The calculated signature
     * @param publicKey
     *            The public key to use for verification
     * @return True if the signature is correct
     * @throws GeneralSecurityException
     *                Thrown on crypto error
     */
    public static boolean verifyRsaMAC(final byte[] data, final byte[] signature,
            final RSAPublicKey publicKey) throws GeneralSecurityException {
        Signature rsa = Signature.getInstance("SHA1WithRSA");
        rsa.initVerify(publicKey);
        rsa.update(data);
        return rsa.verify(signature);
    }

    /**
     * Calculate an RSA signature using ISO 9796-2 Appendix A.2.
     *
     * @param data
     *            Data to calculate the signature over
     * @param privateKey
     *            Private key to use for signature calculation
     * @return The signature calculated over the data
     * @throws GeneralSecurityException
     *                Thrown on crypto error
     */
    public static byte[] rsaVariant2MAC(final byte[] data, final RSAPrivateKey privateKey)
            throws GeneralSecurityException {
        // Cheap hack to get a salt of exactly hash-length size
        byte[] hash = sha256(data);
        int hlen = hash.length;
        int slen = hash.length;
        int modLen = privateKey.getModulus().bitLength() / 8;

        // 1. M' = CRC (M) ; CRC is SHA-256 here
        byte[] Mstr = new byte[8 + hlen + slen]; // Buffer for M' + later F2 input
        System.arraycopy(hash, 0, Mstr, 8, hlen);
        // 2. Fill M_3 (the salt) with random bytes
        SecureRandom random = new SecureRandom();
        byte[] M3 = new byte[slen];
        random.nextBytes(M3);
        // 3. M_2 = M_1 || M_3
        System.arraycopy(M3, 0, Mstr, 8 + hlen, slen);
        // 4. hLen: output of F1
        hash = sha256(Mstr);
        // 5. Create Pad (2)
        byte[] M2str = new byte[modLen - hlen - 1]; // Buffer for M'' + later padded F1 input
        // ** Insert pad byte 0x01 to have padstr padded as PS!
        M2str[modLen - hlen - slen - 2] = 0x01;
        // ** Pad(00..) +salt
        System.arraycopy(M3, 0, M2str, modLen - hlen - slen - 1, slen);

        // 6. padstr ^ (MGF1SHA256(F1Output, 256bit))
        // 6.1. Output from F1 XOR Pad(00.,..)
        byte[] B = mgf1WithSHA256(hash, modLen - hlen - 1);
        for (int i = 0; i < B.length; i++) {
            M2str[i] ^= B[i];
        }
        // 6.2. Set first bit to 0 (prepend a 0 bit to B)
        M2str[0] &= 0x7F;

        // 7. Append output of F1 (Padded Message; M''+)
        M2str = Arrays.copyOf(M2str, M2str.length + hlen + 1);
        System.arraycopy(hash, 0, M2str, M2str.length - hlen - 1, hash.length);
        // 8. Set the last byte to 0xBC
        M2str[M2str.length - 1] = (byte) 0xBC;

        // Enciphered Message stuff
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/NoPadding");
        rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] mac = rsaCipher.doFinal(M2str);

        return mac;
    }

    /**
     * ECDSA signature calculation as specified in X9.62, returned as r || s
     *
     * @param data
     *            Data to sign
     * @param privateKey
     *            The EC private to use
     * @return The resulting MAC as a byte array
     * @throws GeneralSecurityException
     *                Thrown on crypto error
     */
    public static byte[] ecDSAMAC(final byte[] data, final ECPrivateKey privateKey)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance(getECDSAAlgoForKey(privateKey));
        signature.initSign(privateKey);
        signature.update(data);
        byte[] signatureBytes = signature.sign();
        final TLV signatureTLV = new TLV(signatureBytes);
        // ASN.1 INTEGER tag
        TLV r = signatureTLV.findNext(2, null);
        TLV s = signatureTLV.findNext(2, r);
        BigInteger rBi = new BigInteger(r.getValue());
        BigInteger sBi = new BigInteger(s.getValue());
        byte[] rBytes = ByteArrayUtils.encodeBigIntegerUnsigned(rBi);
        byte[] sBytes = ByteArrayUtils.encodeBigIntegerUnsigned(sBi);
        // r and s may differ in length, pad the shorter one
        rBytes =
                rBytes.length < sBytes.length ? ByteArrayUtils.resizeAndPadLeft(rBytes, sBytes.length) : rBytes;
        sBytes =
                sBytes.length < rBytes.length ? ByteArrayUtils.resizeAndPadLeft(sBytes, rBytes.length) : sBytes;
        return new Bytes(rBytes).append(sBytes).toByteArray();
    }

    /**
     * ECDSA Signature verification
     *
     * @param data
     *            The signed data (without padding or anything)
     * @param signature
     *            The calculated signature
     * @param publicKey
     *            The public key to use for verification
     * @return The verification result
     * @throws GeneralSecurityException
     *                Thrown on crypto error
     */
    public static boolean verifyEcDSAMAC(final byte[] data, final byte[] signature,
            final ECPublicKey publicKey) throws GeneralSecurityException {
        Bytes signatureBytes = new Bytes(signature);
        BigInteger r = new BigInteger(1, signatureBytes.extractRange(0, signature.length / 2).toByteArray());
        BigInteger s = new BigInteger(1, signatureBytes.toByteArray());
        // ASN.1 SEQUENCE (0x30) of two INTEGERs (0x02)
        byte[] asn1Encoded =
                new TLV(48, new ByteSequence[] {new TLV(2, r.toByteArray()),
                        new TLV(2, s.toByteArray())}).toByteArray();
        Signature ecdsa = Signature.getInstance(getECDSAAlgoForKey(publicKey));
        ecdsa.initVerify(publicKey);
        ecdsa.update(data);
        return ecdsa.verify(asn1Encoded);
    }

    /**
     * Verify an RSA signature as specified in ISO 9796-2 Appendix A.2.
     *
     * @param data
     *            Data signed by the signature to verify
     * @param signature
     *            Signature to verify
     * @param publicKey
     *            The RSA key to use for verification
     * @return True if the signature is correct
     * @throws GeneralSecurityException
     *                Thrown on crypto error
     */
    public static boolean verifyRsaVariant2MAC(final byte[] data, final byte[] signature,
            final RSAPublicKey publicKey) throws GeneralSecurityException {
        if (publicKey.getModulus().bitLength() / 8 != signature.length) {
            return false;
        }
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/NoPadding");
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] result;
        try {
            result = rsaCipher.doFinal(signature); // This should now be EMbar
        } catch (Exception e) {
            return false;
        }

        byte[] hash = sha256(data);

        // Now for the reverse of rsaVariant2MAC
        int hlen = hash.length;
        int slen = hash.length;

        // 1. Check the trailer byte and the top bit
        if (result[result.length - 1] != (byte) 0xBC || (result[0] & 0x80) != 0x00) {
            return false;
        }
        // 2. Determine H from the reversed output
        byte[] H = Arrays.copyOfRange(result, result.length - hlen - 1, result.length - 1);
        byte[] B = mgf1WithSHA256(H, result.length - hlen - 1);
        for (int i = 0; i < B.length; i++) {
            result[i] ^= B[i];
        }
        // 3. Set first bit of recovered (PS||Ms||salt) to 0
        result[0] &= 0x7F;
        // 4. Verify whether the prefix bytes are PS (all 0x00 bytes except the one that is 0x01)
        for (int i = 0; i < result.length - hlen - slen - 2; i++) {
            if (result[i] != (byte) 0x00) {
                return false;
            }
        }
        if (result[result.length - hlen - slen - 2] != (byte) 0x01) {
            return false;
        }
        // 5. Build the correct value for M' i.e. Mstr (8 0x00 zero bytes + hash + salt)
        Bytes mstr = new Bytes(new byte[8]);
        mstr.append(hash);
        byte[] M3 = Arrays.copyOfRange(result, result.length - 1 - slen - hlen, result.length - hlen - 1);
        // 6. Insert salt
        mstr.append(M3);
        // 7. Compare H_dec from result to hash over Mstr
        return Arrays.equals(sha256(mstr.toByteArray()), H);
    }

    /**
     * MGF1 with SHA-256 as hash function
     *
     * @param maskSeed
     *            The seed to derive the mask from
     * @param maskLength
     *            The length of the mask in bytes
     * @return The generated mask
     */
    public static byte[] mgf1WithSHA256(final byte[] maskSeed, final int maskLength) {
        // SHA256 output length (in octets) is 32
        Bytes T = new Bytes();
        Bytes C = new Bytes();
        for (int i = 0; i < (maskLength / 32 + 1); i++) {
            C.append(maskSeed);
            C.appendInt(i);
            T.append(sha256(C.toByteArray()));
            C.clear();
        }
        return T.getRange(0, maskLength).toByteArray();
    }

    /**
     * Triple DES MAC calculation with ISO 9797-1 padding method 2.
     *
     * @param data
     *            Data to calculate the MAC over
     * @param key
     *            The DES MAC key to use for MAC calculation
     * @return The resulting MAC as byte array
     * @throws GeneralSecurityException
     */
    public static byte[] desMAC(final byte[] data, final byte[] key) throws GeneralSecurityException {
        return desMAC(data, key, new byte[8]);
    }

    public static byte[] desMAC(final byte[] data, final byte[] key, final byte[] icv)
            throws GeneralSecurityException {
        Key singleDesKey1 = new GPSecretKey(key, 0, 8, "DES");
        Key singleDesKey2 = new GPSecretKey(key, 8, 8, "DES");
        // third subkey is standard subkey 1 (depends on length if it exists at all)
        Key singleDesKey3 = key.length > 16 ? new GPSecretKey(key, 16, 8, "DES") : singleDesKey1;

        // Pad to 8 byte boundary
        byte[] padded = iso9797m2Pad(data, 8);

        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, singleDesKey1, new IvParameterSpec(icv));

        int i;
        for (i = 0; i < padded.length - 8; i += 8) {
            cipher.update(padded, i, 8);
        }
        byte[] tmpIcv = cipher.doFinal(padded, i, 8);
        cipher.init(Cipher.DECRYPT_MODE, singleDesKey2, new IvParameterSpec(icv));
        byte[] decrypted = cipher.doFinal(tmpIcv);
        cipher.init(Cipher.ENCRYPT_MODE, singleDesKey3, new IvParameterSpec(icv));
        byte[] mac = cipher.doFinal(decrypted);
        return mac;
    }

    /**
     * DES MAC calculation as specified in ISO 9797-1 'MAC Algorithm 3' (a.k.a. 'Retail MAC') with padding
     * method 1.
     *
     * @param data
     *            Data to calculate the MAC over
     * @param key
     *            The DES MAC key to use for MAC calculation
     * @return The resulting MAC as byte array
     * @throws GeneralSecurityException
     *                Thrown on crypto error
     */
    public static byte[] desRetailMAC(final byte[] data, final byte[] key)
            throws GeneralSecurityException {
        return desRetailMAC(data, key, new byte[8]);
    }

    public static byte[] desRetailMAC(final byte[] data, final byte[] key, final byte[] icv)
            throws GeneralSecurityException {
        Key singleDesKey1 = new GPSecretKey(key, 0, 8, "DES");
        Key singleDesKey2 = new GPSecretKey(key, 8, 8, "DES");
        // third subkey is standard subkey 1 (depends on length if it exists at all)
        Key singleDesKey3 = key.length > 16 ? new GPSecretKey(key, 16, 8, "DES") : singleDesKey1;

        // Pad to 8 byte boundary
        byte[] padded = iso9797m1Pad(data, 8);

        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, singleDesKey1, new IvParameterSpec(icv));

        int i;
        for (i = 0; i < padded.length - 8; i += 8) {
            cipher.update(padded, i, 8);
        }
        byte[] tmpIcv = cipher.doFinal(padded, i, 8);
        cipher.init(Cipher.DECRYPT_MODE, singleDesKey2, new IvParameterSpec(icv));
        byte[] decrypted = cipher.doFinal(tmpIcv);
        cipher.init(Cipher.ENCRYPT_MODE, singleDesKey3, new IvParameterSpec(icv));
        byte[] mac = cipher.doFinal(decrypted);
        return mac;
    }

    /**
     * Triple DES (DESede) CBC MAC calculation with zero padding.
     *
     * @param data
     *            Data to calculate the MAC over
     * @param key
     *            The DES MAC key to use for MAC calculation
     * @return The resulting MAC as byte array
     * @throws GeneralSecurityException
     */
    public static byte[] desEDEMAC(final byte[] data, final byte[] key)
            throws GeneralSecurityException {
        return desEDEMAC(data, key, new byte[8]);
    }

    public static byte[] desEDEMAC(final byte[] data, final byte[] key, final byte[] icv)
            throws GeneralSecurityException {
        int dataLen = data.length;
        // Add zero characters up to the next 8 byte boundary
        int dataRemainder = dataLen % 8;
        // A remainder of 0 needs no padding
        int addLength = (8 - dataRemainder) % 8;
        byte[] desEdeParam = Arrays.copyOf(data, dataLen + addLength);

        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new GPSecretKey(key, "DESede"), new IvParameterSpec(icv));
        byte[] mac = cipher.doFinal(desEdeParam);
        return Arrays.copyOfRange(mac, mac.length - 8, mac.length);
    }

    /**
     * AES CMAC calculation as specified in NIST SP.800-38B.
     *
     * @param data
     *            Data to calculate the CMAC over
     * @param key
     *            The AES key to use for MAC calculation
     * @return The resulting MAC as byte array
     * @throws GeneralSecurityException
     */
    public static byte[] aesMAC(final byte[] data, final byte[] key) throws GeneralSecurityException {
        byte[] Rb128 = {(byte) 0x87};
        byte[] zeroArray16 = new byte[16];
        Cipher aesCipher = Cipher.getInstance(AES_CBC_NOPAD);
        Key secretAESKey = new SecretKeySpec(key, "AES");
        aesCipher.init(Cipher.ENCRYPT_MODE, secretAESKey, new IvParameterSpec(zeroArray16));
        // 1. L = CIPHK(0^128)
        final byte[] L = aesCipher.doFinal(zeroArray16);
        // 2. If MSB1(L) == 0, then K1 = L <<(1); else K1 = (L <<(1)) ⊕(0^120||1000 0111)
        byte[] K1 = ByteArrayUtils.shiftLeft(L);
        if ((L[0] & 0x80) != 0) {
            K1 = ByteArrayUtils.xor(K1, Rb128);
        }
        // 3. If MSB1(K1) == 0, then K2 = K1 <<(1); else K2 = (K1 <<(1)) ⊕(0^120||1000 0111)
        byte[] K2 = ByteArrayUtils.shiftLeft(K1);
        if ((K1[0] & 0x80) != 0) {
            K2 = ByteArrayUtils.xor(K2, Rb128);
        }
        // 4. If Mlen =/= 0 AND Mlen mod 128 = 0 then M* = M1 || M2 || ... || (Mn ⊕ K1)
        // 5. Else M* = M1 || M2 || ... || (Mn* || 1 || 0^x),where x is the min nr to fill the block ⊕ K2
        return aesMAC(data, aesCipher, secretAESKey, K1, K2);

    }

    public static byte[] aesMAC(final byte[] data, final Cipher aesCipher,
            final Key secretAESKey, final byte[] K1, final byte[] K2) throws GeneralSecurityException {
        byte[] cmac = new byte[16];
        byte[] message;
        // Another step in CMAC is discarding all but the left-most Mlen bits of the CMAC to make it output
        // less than 128bits. We will make sure to only exchange 128bits blocks, not gonna need that.
        if (data.length > 0 && (data.length % 16) == 0) {
            message = ByteArrayUtils.xor(data, K1);
        } else {
            message = iso9797m2Pad(data, 16); // set block lenght for AES
            message = ByteArrayUtils.xor(message, K2);
        }
        // Initialize CIPH and the resulting cmac input
        aesCipher.init(Cipher.ENCRYPT_MODE, secretAESKey, new IvParameterSpec(cmac));

        int i;
        for (i = 0; i < message.length - 16; i += 16) {
            aesCipher.update(message, i, 16, cmac);
        }
        aesCipher.doFinal(message, i, 16, cmac);
        return cmac;
    }

    /**
     * Apply the SHA-1 hash algorithm to a given input.
     *
     * @param data
     *            The data to hash
     * @return The SHA-1 hash of the data
     */
    public static byte[] sha1(final byte[] data) {
        try {
            return MessageDigest.getInstance(SHA_1).digest(data);
        } catch (GeneralSecurityException gse) {
            throw new RuntimeException(gse);
        }
    }

    /**
     * Apply the SHA-256 hash algorithm to a given input.
     *
     * @param data
     *            The data to hash
     * @return The SHA-256 hash of the data
     */
    public static byte[] sha256(final byte[] data) {
        try {
            return MessageDigest.getInstance(SHA_256).digest(data);
        } catch (GeneralSecurityException gse) {
            throw new RuntimeException(gse);
        }
    }

    /**
     * Apply the SHA-384 hash algorithm to a given input.
     *
     * @param data
     *            The data to hash
     * @return The SHA-384 hash of the data
     */
    public static byte[] sha384(final byte[] data) {
        try {
            return MessageDigest.getInstance(SHA_384).digest(data);
        } catch (GeneralSecurityException gse) {
            throw new RuntimeException(gse);
        }
    }

    /**
     * Apply the SHA-512 hash algorithm to a given input.
     *
     * @param data
     *            The data to hash
     * @return The SHA-512 hash of the data
     */
    public static byte[] sha512(final byte[] data) {
        try {
            return MessageDigest.getInstance(SHA_512).digest(data);
        } catch (GeneralSecurityException gse) {
            throw new RuntimeException(gse);
        }
    }

    /**
     * Calculate an MDC from the given data as specified in ISO 10118 2 using 2DES.
     *
     * @param data
     *            The data to calculate the MDC for
     * @return The MAC value
     * @throws GeneralSecurityException
     *                Thrown on crypto error
     */
    public static byte[] mdc2des(final byte[] data) throws GeneralSecurityException {
        // 0. Initialize
        Cipher ciph = Cipher.getInstance("DES/ECB/NoPadding");
        // 0a. Set Key1 = SK1 comprising 52 52 52 52 52 52 52 52
        byte[] key1 = {0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52};
        // 0b. Set Key2 = SK2 comprising 25 25 25 25 25 25 25 25
        byte[] key2 = {0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25};
        // 1. Pad the input Se = (S1,S2,...,Sn) with Method 1
        byte[] padded = iso9797m1Pad(data, 8);
        byte[] vi;
        byte[] wi;
        // 2. Calculate hashcode
        for (int i = 0; i < padded.length; i += 8) {
            key1[0] = (byte) ((key1[0] & (byte) 0x9F) | (byte) 0x40);
            key2[0] = (byte) ((key2[0] & (byte) 0x9F) | (byte) 0x20);
            // 2a. Encrypt Si with key1
            ciph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key1, "DES"));
            vi = ByteArrayUtils.xor(Arrays.copyOfRange(padded, i, i + 8), ciph.doFinal(padded, i, 8));
            // 2b. Encrypt Si with key2
            ciph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key2, "DES"));
            wi = ByteArrayUtils.xor(Arrays.copyOfRange(padded, i, i + 8), ciph.doFinal(padded, i, 8));
            // 2c. Set key1 = Ki = (v[1:4] || w[5:8])
            System.arraycopy(vi, 0, key1, 0, 4);
            System.arraycopy(wi, 4, key1, 4, 4);
            // 2d. Set key2 = K*i = (w[1:4] || v[5:8])
            System.arraycopy(wi, 0, key2, 0, 4);
            System.arraycopy(vi, 4, key2, 4, 4);
        }
        // 3. output HS = (Ki || K*i)
        byte[] result = Arrays.copyOf(key1, 16);
        System.arraycopy(key2, 0, result, 8, 8);
        return result;
    }

    /**
     * Calculate an MDC from the given data as specified in ISO 10118 2 using AES-128. <br>
     * Assumptions: * We use padding method 1 according to ISO 9797-1 <br>
     * * Initial values SK1 and SK2 are arrays of 16 bytes each, with values 0x52 and 0x25 respectively
     *
     * @param data
     *            The data to calculate the MDC for
     * @return The MAC value
     * @throws GeneralSecurityException
     *                Thrown on crypto error
     */
    public static byte[] mdc2aes(final byte[] data) throws GeneralSecurityException {
        // 0. Initialize
        Cipher ciph = Cipher.getInstance("AES/ECB/NoPadding");
        // 0a. Set Key1 = SK1 comprising 16 bytes of 0x52
        byte[] key1 = {0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52,
                0x52, 0x52};
        // 0b. Set Key2 = SK2 comprising 16 bytes of 0x25
        byte[] key2 = {0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25,
                0x25, 0x25};
        byte[] vi;
        byte[] wi;
        // 1. Pad the input Se = (S1,S2,...,Sn) with Method 1 (zero padding) for 128bits blocks
        byte[] padded = iso9797m1Pad(data, 16);
        // 2. Calculate hashcode
        for (int i = 0; i < padded.length; i += 16) {
            // Clear the high bit of key1, set the high bit of key2
            key1[0] &= 0x7F;
            key2[0] |= 0x80;
            // 2a. Encrypt Si with key1
            ciph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key1, "AES"));
            vi = ByteArrayUtils.xor(Arrays.copyOfRange(padded, i, i + 16), ciph.doFinal(padded, i, 16));
            // 2b. Encrypt Si with key2
            ciph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key2, "AES"));
            wi = ByteArrayUtils.xor(Arrays.copyOfRange(padded, i, i + 16), ciph.doFinal(padded, i, 16));
            // 2c. Set key1 = Ki = (v[1:8] || w[9:16])
            System.arraycopy(vi, 0, key1, 0, 8);
            System.arraycopy(wi, 8, key1, 8, 8);
            // 2d. Set key2 = K*i = (w[1:8] || v[9:16])
            System.arraycopy(wi, 0, key2, 0, 8);
            System.arraycopy(vi, 8, key2, 8, 8);
        }
        // 3. output HS = (Ki || K*i)
        byte[] result = Arrays.copyOf(key1, 32);
        System.arraycopy(key2, 0, result, 16, 16);
        return result;
    }

    /**
     * Pad data with zero bytes up to the next multiple of a given block size.
     *
     * @param data
     *            The data to pad
     * @param blockSize
     *            The block size to pad to
     * @return The padded array (original data plus the required padding bytes)
     */
    public static byte[] iso9797m1Pad(final byte[] data, final int blockSize) {
        int dataLen = data.length;
        dataLen = ((dataLen + blockSize - 1) / blockSize) * blockSize;
        return Arrays.copyOf(data, dataLen);
    }

    /**
     * Pad data according to ISO 9797-1 Padding Method 2, i.e., a 0x80 followed by as many zero bytes as
     * neede to fill up the last block.
     *
     * @param data
     *            Data to pad
     * @param blockSize
     *            The blocksize to pad to
     * @return The padded data
     */
    public static byte[] iso9797m2Pad(final byte[] data, final int blockSize) {
        int dataLen = data.length;
        // Add 0x80 byte before the zero padding
        // If rounding the dataLength + the required pad byte, the difference is the required length
        int padding = (blockSize - ((dataLen + 1) % blockSize)) % blockSize;
        byte[] padded = Arrays.copyOf(data, dataLen + padding + 1);
        padded[dataLen] = (byte) 0x80;
        return padded;
    }


    /**
     * Determine the ECDSA algorithm for a given key.
     *
     * @param key
     *            The ECC key to get the algorithm for
     * @return The algorithm to use (SHAxWithECDSA)
     */
    private static String getECDSAAlgoForKey(ECKey key) {
        int fieldSize = key.getParams().getCurve().getField().getFieldSize();
        if (fieldSize <= 383) {
            return "SHA256WithECDSA";
        } else if (fieldSize <= 511) {
            return "SHA384WithECDSA";
        } else {
            return "SHA512WithECDSA";
        }
    }

}
