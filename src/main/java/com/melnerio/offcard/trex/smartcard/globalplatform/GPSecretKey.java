package com.melnerio.offcard.trex.smartcard.globalplatform;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * The Class GPSecretKey.
 */
public class GPSecretKey extends SecretKeySpec {

    /** The Constant serialVersionUID. */
    static final long serialVersionUID = 146789836848713567L;

    /**
     * Instantiates a new secret key specification.
     *
     * @param key the key to build the block.
     * @param algorithm the algorithm name
     */
    public GPSecretKey(byte[] key, String algorithm) {
        super(prepare(key, algorithm), algorithm);
    }

    /**
     * Instantiates a new secret key specification.
     *
     * @param key the key to build the block.
     * @param offset the offset from where to start
     * @param len the expected length of the returned array
     * @param algorithm the algorithm name.
     */
    public GPSecretKey(byte[] key, int offset, int len, String algorithm) {
        // Takes len bytes from offset. If offset+len runs past the array, copyOfRange pads the end
        // with zeros.
        this(Arrays.copyOfRange(key, offset, offset + len), algorithm);
    }

    /**
     * gets the key data encoded according the Global Platform Spec
     * and considers TripleDES keys of length 16.
     *
     * @return the key
     */
    public byte[] getGPEncoded() {
        byte[] result = this.getEncoded();
        // This reverses prepare(). A DESede key whose last 8 bytes equal its first 8 is cut back
        // to 16 bytes, including a 24-byte key given with K3 equal to K1.
        if("DESede".equals(this.getAlgorithm())
            && result.length > 16
            && Arrays.equals(Arrays.copyOf(result, 8),
                                Arrays.copyOfRange(result, 16, result.length))) {
            result = Arrays.copyOf(result, 16);
        }
        return result;
    }

    /**
     * Prepares the secret key block.
     *
     * @param key the key to build the block.
     * @param algorithm the algorithm name
     *
     * @return the prepared key block.
     */
    private static byte[] prepare(byte[] key, String algorithm) {
        byte[] result = key;
        if("DESede".equals(algorithm)) {
            // A 16-byte DESede key K1|K2 is extended to K1|K2|K1 (24 bytes) by copying the first 8
            // bytes to the end. Other lengths and other algorithms are passed through unchanged.
            if(key.length == 16) {
                // Amend Triple-Keying-Option 2
                result = Arrays.copyOf(key, 24);
                System.arraycopy(key, 0, result, 16, 8);
            }
        }
        return result;
    }
}
