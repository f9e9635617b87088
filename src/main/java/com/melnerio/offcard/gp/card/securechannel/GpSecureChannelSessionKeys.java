package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

/**
 * Holds the SCP keys of an SCP session.
 */
abstract class GpSecureChannelSessionKeys
{
    protected Bytes _keyDivData;

    protected int _keySetVersion;

    protected Bytes _cardChallenge;

    protected Bytes _cardCryptogram;

    protected Bytes _hostChallenge;

    protected Bytes _hostCryptogram;

    protected Bytes _sessionCMacKeyValue;

    protected Bytes _sessionCEncKeyValue;

    protected IGpSecureChannelKeySet _keySet;

    protected IGpSecureChannelKeySet _derivedKeySet;

    protected int _keySetVersionCmd;

    public Bytes get_sessionCEncKeyValue()
    {
        return _sessionCEncKeyValue;
    }

    public void set_sessionCEncKeyValue(Bytes encKeyValue)
    {
        this._sessionCEncKeyValue = encKeyValue;
    }

    /**
     * Creates a SessionKeys instance for the given key set.
     * 
     * @param keySet the static key set
     */
    protected GpSecureChannelSessionKeys(IGpSecureChannelKeySet keySet)
    {
        this._keySet = keySet;
    }

    /**
     * Creates a SessionKeys instance parsing the data returned from the card on successfully Initialize Update.
     * 
     * @param keySet the static key set
     * @param secureChannelData data returned by the card on successful Initialize Update
     */
    public GpSecureChannelSessionKeys(IGpSecureChannelKeySet keySet, Bytes secureChannelData)
    {
        _keySet = keySet;
        // Initialize Update response layout: 0-9 key diversification data, 10 key set version,
        // 12-19 card challenge, 20-27 card cryptogram, 28-35 host challenge, 36 key set version of
        // the command. Byte 11 is not read. The data must hold at least 37 bytes.
        _keyDivData = secureChannelData.getMid(0, 10);
        _keySetVersion = secureChannelData.get(10);
        _cardChallenge = secureChannelData.getMid(12, 8);
        _cardCryptogram = secureChannelData.getMid(20, 8);
        _hostChallenge = secureChannelData.getMid(28, 8);

        _keySetVersionCmd = secureChannelData.get(36);

        Bytes offCardCryptogram;

        // The first attempt uses the card's diversification data. The static diversification data
        // is tried only if that attempt fails and the key set has some. Each attempt re-derives
        // keys and regenerates session keys, so the fields keep the state of the last attempt.
        offCardCryptogram = calculateCardAuthenticationCryptogram(_keyDivData);

        if (!offCardCryptogram.equals(_cardCryptogram))
        {
            if (_keySet.getStaticKeyDivData() != null)
            {
                offCardCryptogram = calculateCardAuthenticationCryptogram(_keySet.getStaticKeyDivData());

                if (!offCardCryptogram.equals(_cardCryptogram))
                {
                    throw new InvalidDataException("Failed to verify card cryptogram");
                }
            }
            else
            {
                throw new InvalidDataException("Failed to verify card cryptogram");
            }
        }

        // This must come after verification, since it uses the session ENC key from the attempt
        // that matched.
        _hostCryptogram = calculateHostAuthenticationCryptogram(_sessionCEncKeyValue, _cardChallenge, _hostChallenge);
    }

    /**
     * This is called right before the cryptogram is computed from _sessionCEncKeyValue, so
     * implementations have to set that field.
     */
    protected abstract void generateSessionKeys();

    /**
     * Calculate MAC for a command.
     * 
     * @param commandData the command data
     * @param icv the initial chaining vector
     * 
     * @return MAC
     */
    public abstract Bytes calculateCommandMac(Bytes commandData, Bytes icv);

    /**
     * Encrypt command data for a command.
     * 
     * @param commandData the command data
     * 
     * @return encrypted data
     */
    public abstract Bytes encryptCommandData(Bytes commandData);

    /**
     * Encrypt command data for a command.
     * 
     * @param commandData the command data
     * @param icv the initial chaining vector
     * 
     * @return encrypted data
     */
    public Bytes encryptCommandData(Bytes commandData, Bytes icv)
    {
        // The default ignores the ICV.
        return encryptCommandData(commandData);
    }

    /**
     * The default algorithm is different per SCP. Sub-classes must implement this!
     * 
     * @return Algorithm for data encryption
     */
    protected abstract String getDefaultDataEncryptionAlgorithm();

    /**
     * Encrypt data.
     * 
     * @param data the data to encrypt
     * 
     * @return encrypted data
     */
    public abstract Bytes encryptData(Bytes data);

    /**
     * Sub-classes must document if the Sub-class support encrypting the input parameter.
     * 
     * @param algorithm the encryption algorithm
     * @param data the data to encrypt
     * 
     * @return encrypted data
     */
    public abstract Bytes encryptData(String algorithm, Bytes data);

    /**
     * Sub-classes must document if the Sub-class support encryption of the ICV.
     * 
     * @param icv the initial chaining vector
     * 
     * @return encrypted ICV
     */
    public abstract Bytes encryptIcv(Bytes icv);

    /**
     * Sub-classes must document if the Sub-class support decryption of response data.
     * 
     * @param responseData the encrypted response data
     * @param icv the initial chaining vector
     * 
     * @return decrypted response data
     */
    public Bytes decryptResponseData(Bytes responseData, Bytes icv)
    {
        return null;
    }

    /**
     * Sub-classes must document if the Sub-class support verification of the Secure channel MAC.
     * 
     * @param input the response to verify
     * @param icv the initial chaining vector
     * 
     * @return response MAC
     * 
     * @throws TerminalException
     */
    public Bytes verifyResponseMac(Bytes input, Bytes icv) throws TerminalException
    {
        return null;
    }

    private Bytes calculateAuthenticationCryptogram(Bytes encKeyValue, Bytes challenge1, Bytes challenge2)
    {
        // Both challenges must be exactly 8 bytes, so the MAC input is always 16 bytes.
        if ((challenge1 == null) || (challenge2 == null) || (challenge1.getLength() != 8) || (challenge2.getLength() != 8))
        {
            throw new IllegalArgumentException("Bad challenge");
        }
        Bytes challenge = new Bytes(0, 16);
        challenge.append(challenge1);
        challenge.append(challenge2);
        // Triple DES CBC MAC with ISO 9797-1 method 2 padding and a null ICV.
        return Cryptography.getInstance().mac("DESede/CBC/ISO9797-1M2Padding", encKeyValue, null, challenge);
    }

    protected Bytes calculateCardAuthenticationCryptogram(Bytes keyDivData)
    {
        // derive() acts on the static key set, and the result is read back through
        // getDerivedKeySet().
        _keySet.derive(keyDivData);

        _derivedKeySet = _keySet.getDerivedKeySet();
        _derivedKeySet.setKeySetVersion(_keySetVersion);
        // A command key set version of 0 marks the derived key set as default.
        _derivedKeySet.setDefault(_keySetVersionCmd == 0);

        generateSessionKeys();

        return calculateCardAuthenticationCryptogram(_sessionCEncKeyValue, _cardChallenge, _hostChallenge);
    }

    protected Bytes calculateCardAuthenticationCryptogram(Bytes encKeyValue, Bytes cardChallenge, Bytes hostChallenge)
    {
        // The card cryptogram covers host challenge then card challenge. The host cryptogram
        // reverses the order, and only that order tells the two apart.
        return calculateAuthenticationCryptogram(encKeyValue, hostChallenge, cardChallenge);
    }

    protected Bytes calculateHostAuthenticationCryptogram(Bytes encKeyValue, Bytes cardChallenge, Bytes hostChallenge)
    {
        return calculateAuthenticationCryptogram(encKeyValue, cardChallenge, hostChallenge);
    }

    public IGpSecureChannelKeySet getDerivedKeySet()
    {
        return _derivedKeySet;
    }

    public Bytes getHostCryptogram()
    {
        return _hostCryptogram;
    }

    public IGpSecureChannelKeySet getKeySet()
    {
        return _keySet;
    }

    public int getKeySetVersion()
    {
        return _keySetVersion;
    }
}
