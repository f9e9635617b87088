/*
 * Derives the SCP02 session keys from the static keys and the first two card challenge bytes.
 * These are C-ENC, C-MAC, R-MAC and, when a static data-encryption key exists, a data-encryption
 * key. They are used for the command MAC, command encryption, ICV encryption and data encryption.
 * The fields those methods read are set in generateSessionKeys.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

class GpSecureChannel02SessionKeys extends GpSecureChannelSessionKeys {

    protected Bytes _sessionRMacKeyValue;
    /**
     * Stays null when the key set has no static data-encryption key, and then encryptData throws.
     */
    protected Bytes _sessionDataEncKeyValue;

    /**
     * Constructor.
     * @param keySet The static key set used as master key for session key generation.
     * @param securedChannelData The secure channel data the key derivation is based on.
     */
    public GpSecureChannel02SessionKeys(IGpSecureChannelKeySet keySet, Bytes securedChannelData) {
        super(keySet, securedChannelData);
    }

    /** @see GpSecureChannelSessionKeys#calculateCommandMac */
    @Override
    public Bytes calculateCommandMac(Bytes data, Bytes icv){
        // Uses the provider's RetailDES MAC with ISO 9797-1 method 2 padding, chained from the
        // given ICV, instead of the full triple-DES MAC used for SCP01.
        return Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding", _sessionCMacKeyValue, icv, data);
    }

    /** @see GpSecureChannelSessionKeys#encryptCommandData */
    @Override
    public Bytes encryptCommandData(Bytes commandData) {        
        // Unlike SCP01 there is no length prefix. Method 2 padding always adds at least one byte,
        // so both 8 and 10 plain bytes become 16.
        return Cryptography.getInstance().encipher("DESede/CBC/ISO9797-1M2Padding", _sessionCEncKeyValue, null, commandData);
    }

    /** @see GpSecureChannelSessionKeys#encryptData */
    @Override
    public Bytes encryptData(Bytes data) {
        return encryptData(getDefaultDataEncryptionAlgorithm(), data);
    }

    /** @see GpSecureChannelSessionKeys#encryptData */
    @Override
    public Bytes encryptData(String algorithm, Bytes data) {
        // The key is present only if generateSessionKeys found a static data-encryption key.
        if(_sessionDataEncKeyValue == null){
            throw new InvalidDataException("secure channel data encryption key not available");
        }

        Bytes encryptedData = Cryptography.getInstance().encipher(algorithm, _sessionDataEncKeyValue, null, data);

        return encryptedData;
    }

    /** @see GpSecureChannelSessionKeys#encryptIcv */
    @Override
    public Bytes encryptIcv(Bytes data) {
        // Single DES with the left 8 bytes of the C-MAC session key. Without padding, the input
        // must be whole 8-byte blocks.
        return Cryptography.getInstance().encipher("DES/CBC/NoPadding", _sessionCMacKeyValue.getLeft(8), null, data);
    }

    /** @see GpSecureChannelSessionKeys#generateSessionKeys */
    @Override
    protected void generateSessionKeys() {
        
        //Generate C-ENC
        Bytes derivationData = new Bytes(16);
        // Bytes 0, 2 and 3 stay the same for every key: 0x01, then card challenge bytes 0 and 1.
        // Byte 1 holds the per-key constant and is rewritten before each encipher because the
        // block is reused.
        derivationData.set(0, 0x01);
        derivationData.set(2, _cardChallenge.get(0));
        derivationData.set(3, _cardChallenge.get(1));
        derivationData.set(1, 0x82);

        _sessionCEncKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _derivedKeySet.getScEncKeyValue(), null, derivationData);

        //Generate C-MAC
        derivationData.set(1, 0x01);
        _sessionCMacKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _derivedKeySet.getScMacKeyValue(), null, derivationData);

        //Generate R-MAC
        derivationData.set(1, 0x02);
        // R-MAC comes from the static MAC key, like C-MAC, and differs from it only by byte 1.
        _sessionRMacKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _derivedKeySet.getScMacKeyValue(), null, derivationData);

        //Generate data encryption key, if a static one is available
        if (null != _derivedKeySet.getDataEncKeyValue()) {
                derivationData.set(1, 0x81);
                _sessionDataEncKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _derivedKeySet.getDataEncKeyValue(), null, derivationData);
        }
    }

    /** @see GpSecureChannelSessionKeys#getDefaultDataEncryptionAlgorithm */
    @Override
    protected String getDefaultDataEncryptionAlgorithm() {
        return "DESede/ECB/ISO9797-1M1Padding";
    }
}
