/*
 * Derives the SCP01 session keys from the static keys and both challenges. It also performs the
 * triple-DES work the SCP01 channel needs: command MAC, command data encryption, ICV encryption
 * and data encryption. The C-ENC and C-MAC session keys read by these methods are set only in
 * generateSessionKeys, so it has to run before them.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

/**
 * Represents and calculates session keys for a secure channel according SCP01.
 */
class GpSecureChannel01SessionKeys extends GpSecureChannelSessionKeys {

    /**
     * Constructor.
     * @param keySet The static key set used to derive the session keys from.
     * @param secureChannelData The secure channel data the key derivation is based on.
     */
    public GpSecureChannel01SessionKeys(IGpSecureChannelKeySet keySet, Bytes secureChannelData) {
        super(keySet, secureChannelData);
    }

    /** @see GpSecureChannelSessionKeys#calculateCommandMac */
    @Override
    public Bytes calculateCommandMac(Bytes input, Bytes icv){
        // Full triple-DES CBC MAC with ISO 9797-1 method 2 padding, chained from the given ICV.
        return Cryptography.getInstance().mac("DESede/CBC/ISO9797-1M2Padding", _sessionCMacKeyValue, icv, input);
    }

    /** @see GpSecureChannelSessionKeys#encryptCommandData */
    @Override
    public Bytes encryptCommandData(Bytes commandData) {
        // The data length is prefixed before encryption; the capacity leaves room for the data
        // plus that prefix.
        Bytes data = new Bytes(0, commandData.getLength() + 1);
        data.append(commandData.getLength());
        data.append(commandData);

        // Padding is added only when the prefixed block is not already a multiple of 8. For
        // example, 7 data bytes plus the prefix make 8 and are enciphered as they are, while 10
        // bytes make 11 and are padded to 16.
        if ((data.getLength() & 0x07) == 0) {
            return Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _sessionCEncKeyValue, null, data);
        } else {
            return Cryptography.getInstance().encipher("DESede/CBC/ISO9797-1M2Padding", _sessionCEncKeyValue, null, data);
        }
    }

    /** @see GpSecureChannelSessionKeys#encryptData */
    @Override
    public Bytes encryptData(Bytes data) {
        return encryptData(getDefaultDataEncryptionAlgorithm(), data);
    }

    /** @see GpSecureChannelSessionKeys#encryptData */
    @Override
    public Bytes encryptData(String algorithm, Bytes data) {
        // No data-encryption session key is derived in this class, so the static data-encryption
        // key of the derived key set is used directly. The call fails when that key is absent.
        if (_derivedKeySet.getDataEncKeyValue() == null) {
            throw new InvalidDataException("secure channel data encryption key not available");
        }

        return Cryptography.getInstance().encipher(algorithm, _derivedKeySet.getDataEncKeyValue(), null, data);
    }

    /** @see GpSecureChannelSessionKeys#encryptIcv */
    @Override
    public Bytes encryptIcv(Bytes data) {
        // Without padding the input must be whole 8-byte blocks; the 8-byte MAC from the channel
        // is exactly one block.
        return Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _sessionCMacKeyValue, null, data);
    }

    /** @see GpSecureChannelSessionKeys#generateSessionKeys */
    @Override
    protected void generateSessionKeys() {
        // The 16-byte derivation block is card challenge bytes 4–7, host bytes 0–3, card bytes 0–3
        // and host bytes 4–7, so both challenges need at least 8 bytes.
        Bytes derivationData = new Bytes(0, 16);
        derivationData.append(_cardChallenge, 4, 4);
        derivationData.append(_hostChallenge, 0, 4);
        derivationData.append(_cardChallenge, 0, 4);
        derivationData.append(_hostChallenge, 4, 4);

        // Each session key is the derivation block enciphered in ECB mode under the matching
        // static key, C-ENC from the static encryption key and C-MAC from the static MAC key.
        _sessionCEncKeyValue = Cryptography.getInstance().encipher("DESede/ECB/NoPadding", _derivedKeySet.getScEncKeyValue(), null, derivationData);
        _sessionCMacKeyValue = Cryptography.getInstance().encipher("DESede/ECB/NoPadding", _derivedKeySet.getScMacKeyValue(), null, derivationData);
    }

    /** @see GpSecureChannelSessionKeys#getDefaultDataEncryptionAlgorithm */
    @Override
    protected String getDefaultDataEncryptionAlgorithm() {
        return "DESede/ECB/ISO9797-1M1Padding";
    }

}
