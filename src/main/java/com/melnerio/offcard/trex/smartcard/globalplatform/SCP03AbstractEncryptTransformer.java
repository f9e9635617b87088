package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;
import com.melnerio.offcard.xtrex.util.mutable.MutableLong;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * Abstract base class for transformers encrypting/decrypting data in Secure
 * Channel Protocol 03.
 *
 */
public abstract class SCP03AbstractEncryptTransformer<D extends DataUnit> extends AbstractTransformer<D> {

    /**
     * The actual encryption cipher to use (initialized in the constructor,
     * never {@code null}).
     */
    protected Cipher encCipher;

    /**
     * The encryption cipher used to generate the ICV (initialized in the
     * constructor, never {@code null}).
     */
    protected Cipher icvCipher;

    /**
     * The encryption key used by this transformer (set in the constructor,
     * never {@code null}).
     */
    protected Key key;

    /**
     * The counter used for encryption (initialized to value {@code 0}).
     */
    protected MutableLong counter;

    /**
     * Constructor.
     *
     * @param encKey The encryption key in bytes.
     */
    public SCP03AbstractEncryptTransformer(byte[] encKey) {
        // The data cipher uses CBC. The ICV cipher uses ECB, since only a single block is
        // encrypted for it. NoPadding means all input to both must already be a multiple of 16
        // bytes.
        try {
            this.encCipher = Cipher.getInstance("AES/CBC/NoPadding");
            this.icvCipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (GeneralSecurityException gsx) {
            throw new IllegalStateException(gsx);
        }
        this.setKey(encKey);
        // The counter starts at 0. setCounter writes into the installed MutableLong rather than
        // replacing it, so anyone else holding that object sees the change.
        this.setCounterStorage(new MutableLong(0L));
    }

    /**
     * Get/report the encryption/decryption key.
     *
     * @return The encoded encryption/decryption key (never {@code null}).
     */
    public synchronized byte[] getKey() {
        return key.getEncoded();
    }

    /**
     * Set the encryption/decryption key.
     *
     * @param encKey The new key.
     */
    public synchronized void setKey(byte[] encKey) {
        //noinspection ConstantConditions
        if (encKey == null) {
            throw new NullPointerException();
        }
        // The key length is not checked here. An unsuitable length surfaces only when a cipher is
        // initialised with it.
        this.key = new GPSecretKey(encKey, "AES");
    }

    /**
     * Read the current command counter.
     *
     * @return The current command counter.
     */
    public synchronized long getCounter() {
        return this.counter.longValue();
    }

    /**
     * Set the command counter.
     *
     * @param counter The counter to set.
     */
    public synchronized void setCounter(long counter) {
        this.counter.setValue(counter);
    }


    /**
     * Set the {@link MutableLong mutable long integer storage} for the
     * encryption counter.
     *
     * @param counterStorage The mutable long integer storage.
     */
    protected synchronized void setCounterStorage(MutableLong counterStorage) {
        this.counter = counterStorage;
    }

    /**
     * Create a new deep copy of this object.
     *
     * @return A new deep copy of this object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized SCP03AbstractEncryptTransformer<D> clone() {
        try {
            SCP03AbstractEncryptTransformer<D> trafo = (SCP03AbstractEncryptTransformer<D>) super.clone();
            // Cipher objects keep their init/CBC state, so a copy gets its own instances. Sharing
            // them would let the original and the copy interfere.
            trafo.encCipher = Cipher.getInstance("AES/CBC/NoPadding");
            trafo.icvCipher = Cipher.getInstance("AES/ECB/NoPadding");
            trafo.key = ClassUtil.clone(this.key);
            trafo.counter = new MutableLong(this.counter.longValue());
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
        return super.toString() + "[key=" + StringUtil.toHexString(getKey(), 2) + ",counter=" + this.counter.toLong() + ']';
    }

}
