package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract base class for transformers generating or checking C-MAC, R-MAC and
 * R-ENCMAC in Secure Channel Protocol 03.
 *
 */
public abstract class SCP03AbstractMACTransformer<D extends DataUnit> extends AbstractTransformer<D> {

    /**
     * R128 const (used in the sub key generation, see {@link #k1} and
     * {@link #k2}).
     */
    private static final byte[] R128 = new byte[]{(byte) 0x87};

    /**
     * The actual encryption cipher to use (initialized in the constructor).
     */
    private Cipher cipher;

    /**
     * The encryption key used by this transformer (set in the constructor).
     */
    private Key key;

    /**
     * The subkey K1 derived from the encryption key prior to calculating
     * AES-CMAC. The subkey is modified by the {@link #setKey(byte[]) key
     * setter}.
     */
    private byte[] k1;

    /**
     * The subkey K2 derived from the encryption key prior to calculating
     * AES-CMAC. The subkey is modified by the {@link #setKey(byte[]) key
     * setter}.
     */
    private byte[] k2;

    /**
     * The MAC chaining value (16 bytes).
     */
    protected byte[] macChainingValue;

    /**
     * Constructor.
     *
     * @param macKey The MAC key to set (not {@code null}).
     */
    public SCP03AbstractMACTransformer(byte[] macKey) {
        try {
            // This cipher must exist before setKey runs, because setKey uses it to derive the
            // subkeys.
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (GeneralSecurityException gsx) {
            throw new IllegalStateException(gsx);
        }
        this.setKey(macKey);
        // The chaining value starts as 16 zero bytes.
        this.setMacChainingValueStorageArray(new byte[16]);
    }

    /**
     * Get/report the MAC key.
     *
     * @return The encoded MAC key (never {@code null}).
     */
    public synchronized byte[] getKey() {
        return key.getEncoded();
    }

    /**
     * Set the MAC key.
     *
     * @param macKey The new key.
     */
    public synchronized void setKey(byte[] macKey) {
        //noinspection ConstantConditions
        if (macKey == null) {
            throw new NullPointerException();
        }
        this.key = new SecretKeySpec(macKey, "AES");

        // Derive the CMAC subkeys K1 and K2
        try {
            // L = AES(K, 0^128). CBC with a zero IV over one block equals ECB. K1 is L shifted
            // left one bit, xored with 0x87 if the top bit of L was set. K2 is derived from K1 the
            // same way. Changing the key therefore always refreshes K1 and K2.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(new byte[16]));
            byte[] l = this.cipher.doFinal(new byte[16]);
            this.k1 = ByteArrayUtils.shiftLeft(l);
            if ((l[0] & 0x80) != 0) {
                this.k1 = ByteArrayUtils.xor(this.k1, R128);
            }
            this.k2 = ByteArrayUtils.shiftLeft(this.k1);
            if ((this.k1[0] & 0x80) != 0) {
                this.k2 = ByteArrayUtils.xor(this.k2, R128);
            }
        } catch (GeneralSecurityException gsx) {
            throw new IllegalStateException(gsx);
        }
    }
    
    /**
     * Get/report the MAC chaining value.
     *
     * @return A copy of the MAC chaining value.
     */
    public synchronized byte[] getMACchainingValue() {
        // A copy is returned, so callers cannot change the chaining state through the result.
        return Arrays.copyOf(this.macChainingValue, this.macChainingValue.length);
    }

    /**
     * Set the MAC chaining value.
     *
     * @param value The new MAC chaining value.
     */
    public synchronized void setMACchainingValue(byte[] value) {
        // Copies into the existing array instead of replacing it. Storage installed via
        // setMacChainingValueStorageArray therefore stays in use.
        if (value.length != this.macChainingValue.length) {
            throw new IllegalArgumentException("illegal MAC chaining value length: " + value.length + " (must be" + this.macChainingValue.length + ')');
        }
        System.arraycopy(value, 0, this.macChainingValue, 0, this.macChainingValue.length);
    }

    /**
     * Create a new deep copy of this object.
     *
     * @return A new deep copy of this object.
     * @throws IllegalStateException In case the internal crypto framework is
     *         not properly initialized.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized SCP03AbstractMACTransformer<D> clone() {
        try {
            SCP03AbstractMACTransformer<D> trafo = (SCP03AbstractMACTransformer<D>) super.clone();
            // A fresh cipher is created because the original's cipher is re-initialised on every
            // cmac call and must not be shared.
            trafo.cipher = Cipher.getInstance("AES/CBC/NoPadding");
            trafo.key = ClassUtil.clone(this.key);
            trafo.macChainingValue = this.macChainingValue.clone();
            return trafo;
        } catch (GeneralSecurityException gsx) {
            throw new IllegalStateException(gsx);
        }
    }

    /**
     * Return a string representation of this object.
     *
     * @return A string representation of this object.
     */
    @Override
    public synchronized String toString() {
        return super.toString() + "[key=" + StringUtil.toHexString(this.getKey(), 2) + ",mcv=" + StringUtil.toHexString(this.macChainingValue, 2) + ']';
    }

    /**
     * Set the storage allocated for the MAC chaining value.
     *
     * @param storageArray The storage array for the MAC chaining value.
     */
    protected synchronized void setMacChainingValueStorageArray(byte[] storageArray) {
        // The array is kept, not copied. Later writes to the chaining value show up in the
        // caller's array.
        if (storageArray.length == 16) {
            this.macChainingValue = storageArray;
        } else {
            throw new IllegalArgumentException("illegal MAC chaining value length: " + storageArray.length + " (must be 16)");
        }
    }

    /**
     * Perform an AES-CMAC calculation on the supplied message.
     *
     * @param message The message (may be {@code null}, treated as empty).
     * @return The CMAC (16 bytes).
     */
    protected synchronized byte[] cmac(byte[] message) {
        // Select subkey and pad as required by AES-CMAC
        if (message == null) {
            // An empty message is padded to the single block 0x80 00..00 and uses K2.
            message = new byte[0];
        }
        int mlen = message.length;
        if ((mlen > 0) && ((mlen % 16) == 0)) {
            // Message length is a positive multiple of 16 -> Use K1
            message = ByteArrayUtils.xor(message, this.k1);
        } else {
            // Message is empty or its length not a multiple of 16 -> Use K2 and add padding
            message = Arrays.copyOf(message, Math.max(16, (mlen + 15) & ~0xf));
            message[mlen] = (byte) 0x80;        // Constant padding byte!
            message = ByteArrayUtils.xor(message, this.k2);
        }

        // Perform operation
        int off = 0;
        try {
            // Reinitialised with a zero IV so each call is an independent CMAC. CBC carries state
            // only across the update calls below.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(new byte[16]));
            mlen = message.length;
            // All blocks except the last go through update (output discarded). The last ciphertext
            // block from doFinal is the MAC. For a 32-byte message that is one update, then
            // doFinal at offset 16.
            while (off < mlen - 16) {
                this.cipher.update(message, off, 16);
                off += 16;
            }
            return this.cipher.doFinal(message, off, 16);
        } catch (GeneralSecurityException gsx) {
            throw new IllegalStateException(gsx);
        }
    }

}
