/*
 * A single shared facade over one CryptoAdapter. Every cipher, MAC, hash, signature and key-pair
 * method first rejects null required arguments with IllegalArgumentException, then passes the call
 * on unchanged to the adapter. The random-number and provider methods pass straight through
 * without checks.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

import java.security.NoSuchProviderException;

public class Cryptography
{
    private static Cryptography _instance;


    /**
     * Created on the first call; later calls return the same object, and therefore the same
     * adapter.
     */
    public static Cryptography getInstance()
    {
        if (_instance == null)
            _instance = new Cryptography();
        return _instance;
    }


    /**
     * The only delegate; it is created with the facade and never replaced.
     */
    private CryptoAdapter _cryptoImpl = new CryptoAdapter();


    /**
     * Symmetric path: transformation, key and data must be non-null, while iv is passed on
     * unchecked, null included.
     */
    public Bytes decipher(String transformation, Bytes key, Bytes iv, Bytes data)
    {
        if (transformation == null)
            throw new IllegalArgumentException("invalid transformation");

        if (key == null)
            throw new IllegalArgumentException("invalid key");

        if (data == null)
            throw new IllegalArgumentException("invalid data");

        return _cryptoImpl.decipher(transformation, key, iv, data);
    }


    /**
     * Private-key variant of decipher with the same null checks and no iv.
     */
    public Bytes decipher(String transformation, IPrivateKey key, Bytes data)
    {
        if (transformation == null)
            throw new IllegalArgumentException("invalid transformation");

        if (key == null)
            throw new IllegalArgumentException("invalid key");

        if (data == null)
            throw new IllegalArgumentException("invalid data");

        return _cryptoImpl.decipher(transformation, key, data);
    }


    /**
     * Mirrors the symmetric decipher; iv is not checked here either.
     */
    public Bytes encipher(String transformation, Bytes key, Bytes iv, Bytes data)
    {
        if (transformation == null)
            throw new IllegalArgumentException("invalid transformation");

        if (key == null)
            throw new IllegalArgumentException("invalid key");

        if (data == null)
            throw new IllegalArgumentException("invalid data");

        return _cryptoImpl.encipher(transformation, key, iv, data);
    }


    /**
     * Public-key encipher; it takes no iv parameter.
     */
    public Bytes encipher(String transformation, IPublicKey key, Bytes data)
    {
        if (transformation == null)
            throw new IllegalArgumentException("invalid transformation");

        if (key == null)
            throw new IllegalArgumentException("invalid key");

        if (data == null)
            throw new IllegalArgumentException("invalid data");

        return _cryptoImpl.encipher(transformation, key, data);
    }


    /**
     * Only the algorithm is checked; keySize and name reach the adapter as given, so a size of
     * zero is not rejected here.
     */
    public IKeyPair generateKeyPair(String algorithm, int keySize, String name)
    {
        if (algorithm == null)
            throw new IllegalArgumentException("invalid algorithm");

        return _cryptoImpl.generateKeyPair(algorithm, keySize, name);
    }


    public String getCryptoServiceProvider()
    {
        return _cryptoImpl.getCryptoServiceProvider();
    }


    /**
     * Fills the caller's buffer; there are no argument checks here, so a null buffer reaches the
     * adapter.
     */
    public void getRandom(Bytes randomBytes)
    {
        _cryptoImpl.getRandom(randomBytes);
    }


    public Bytes getRandom(int length)
    {
        return _cryptoImpl.getRandom(length);
    }


    /**
     * Both arguments are required; hashing takes no key.
     */
    public Bytes hash(String algorithm, Bytes data)
    {
        if (algorithm == null)
            throw new IllegalArgumentException("invalid algorithm");

        if (data == null)
            throw new IllegalArgumentException("invalid data");

        return _cryptoImpl.hash(algorithm, data);
    }


    /**
     * Same checks as the symmetric ciphers; iv may be null.
     */
    public Bytes mac(String transformation, Bytes key, Bytes iv, Bytes data)
    {
        if (transformation == null)
            throw new IllegalArgumentException("invalid transformation");

        if (key == null)
            throw new IllegalArgumentException("invalid key");

        if (data == null)
            throw new IllegalArgumentException("invalid data");

        return _cryptoImpl.mac(transformation, key, iv, data);
    }


    /**
     * Nothing is checked here; the declared NoSuchProviderException can only come from the
     * adapter.
     */
    public void setCryptoServiceProvider(String provider)
                                  throws NoSuchProviderException
    {
        _cryptoImpl.setCryptoServiceProvider(provider);
    }


    /**
     * Algorithm, key and data are all required before signing.
     */
    public Bytes sign(String algorithm, IPrivateKey signatureKey, Bytes data)
    {
        if (algorithm == null)
            throw new IllegalArgumentException("invalid algorithm");

        if (signatureKey == null)
            throw new IllegalArgumentException("invalid key");

        if (data == null)
            throw new IllegalArgumentException("invalid data");

        return _cryptoImpl.sign(algorithm, signatureKey, data);
    }


    /**
     * All four arguments are checked, so a null signature fails here rather than in the adapter.
     */
    public boolean verify(String algorithm, IPublicKey key, Bytes data, Bytes signature)
    {
        if (algorithm == null)
            throw new IllegalArgumentException("invalid algorithm");

        if (key == null)
            throw new IllegalArgumentException("invalid key");

        if (data == null)
            throw new IllegalArgumentException("invalid data");

        if (signature == null)
            throw new IllegalArgumentException("invalid signature");

        return _cryptoImpl.verify(algorithm, key, data, signature);
    }
}
