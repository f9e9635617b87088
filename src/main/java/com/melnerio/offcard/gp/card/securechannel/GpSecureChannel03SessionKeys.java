package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.io.ByteArrayOutputStream;

/**
 * SCP03 session keys, with the R-MAC key exposed so the channel can save and restore it.
 */
public class GpSecureChannel03SessionKeys extends GpSecureChannelSessionKeys
{
	protected Bytes _sessionRMacKeyValue;

	public void set_sessionRMacKeyValue( final Bytes _sessionRMacKeyValue) {
		this._sessionRMacKeyValue = _sessionRMacKeyValue;
	}

	public Bytes get_sessionRMacKeyValue() {
		return _sessionRMacKeyValue;
	}

	/**
	 * This method obtains card random data from the secure channel
	 * data, then computes and verifies the card cryptogram and finally computes
	 * the host cryptogram.
	 *
	 * @param secureChannelData
	 * @throws InvalidDataException if the card cryptogram cannot be verified
	 */
	public GpSecureChannel03SessionKeys(final IGpSecureChannelKeySet keySet, final Bytes secureChannelData)
	{
		super(keySet);
		// Obtain the card random data from the secure channel data
		_keyDivData = secureChannelData.getMid(0, 10);
		_keySetVersion = secureChannelData.get(10);
        final boolean pseudoRandomCardChallenge = ((0x10 == (secureChannelData.get(12) & 0x10) && secureChannelData.getLength() >= 39));
		_cardChallenge = secureChannelData.getMid(13, 8);
		_cardCryptogram = secureChannelData.getMid(21, 8);

		// If option bit 0x10 is set and the data is at least 39 bytes, 3 extra bytes follow the
		// cryptogram. The host challenge then starts at 32 instead of 29.
		final int offset = 29 + (pseudoRandomCardChallenge ? 3 : 0);
		// Obtain the host challenge and the key set version of the command
		_hostChallenge = secureChannelData.getMid(offset, 8);
		_keySetVersionCmd = secureChannelData.get(offset+8);
		// Compute and verify the card cryptogram. If it doesn't match, the
		// static key diversification data is tried, otherwise an error is signalled.
		Bytes offCardCryptogram = calculateCardAuthenticationCryptogram(_keyDivData);
		if (!offCardCryptogram.equals(_cardCryptogram)) {
			// Retries with the static diversification data. If there is none, or it also fails to
			// match, InvalidDataException is thrown.
			if (_keySet.getStaticKeyDivData() == null) {
				throw new InvalidDataException("Failed to verify card cryptogram");
			}		
			offCardCryptogram = calculateCardAuthenticationCryptogram(_keySet.getStaticKeyDivData());
			if (!offCardCryptogram.equals(_cardCryptogram)) {
				throw new InvalidDataException("Failed to verify card cryptogram");
			}
		}
		// Calculate host cryptogram	
		_hostCryptogram = calculateHostAuthenticationCryptogram(_sessionCMacKeyValue, _cardChallenge, _hostChallenge);
		
	}

	public GpSecureChannel03SessionKeys(final IGpSecureChannelKeySet keySet, final Bytes secureChannelData, final boolean pSeChannelOTA) {
		super(keySet);
		_keySetVersion = secureChannelData.get(10);
		// The data is the bare INITIALIZE UPDATE response; the command was sent with the key set's
		// version.
		_keySetVersionCmd = keySet.getKeySetVersion();
		_keySet.derive(secureChannelData);
		_derivedKeySet = _keySet.getDerivedKeySet();
		_derivedKeySet.setKeySetVersion(_keySetVersion);
		// The key set is marked default only when the command key version is 0.
		_derivedKeySet.setDefault(_keySetVersionCmd == 0);
	}

	// **************************************************************************************************
	// Protected
	// **************************************************************************************************
	/**
	 * This method calculates the card authentication cryptogram for SCP03 protocol
	 *
	 * @param encKeyValue The ENC key
	 * @param cardChallenge The random data from the card
	 * @param hostChallenge The random data from the host
	 * @return The cryptogram derived from the C-MAC session key
	 */
	@Override
	protected Bytes calculateCardAuthenticationCryptogram(final Bytes encKeyValue, final Bytes cardChallenge, final Bytes hostChallenge)
	{
		// Ignores its parameters and uses the session C-MAC key with constant 0 (card) for 8
		// bytes. The host cryptogram uses constant 1.
		Bytes lCardCryptogram = kdfInCounterMode(this._sessionCMacKeyValue,0,8);
		return lCardCryptogram;
	}

	/**
	 * This method calculates the command MAC, according to SCP03.
	 *
	 * @param input The data to be signed.
	 * @param macChainingValue The MAC chaining value, updated with the new MAC.
	 * @return The resulting MAC.
	 */
	@Override
	public Bytes calculateCommandMac(final Bytes input, final Bytes macChainingValue)
	{
		// The chaining value is updated in place with the full 16-byte CMAC; only the left 8 bytes
		// are returned.
		final Bytes data = new Bytes(macChainingValue).append(input);
		macChainingValue.assign(Cryptography.getInstance().mac("AESCMAC", _sessionCMacKeyValue, null, data));
		return macChainingValue.getLeft(8);
	}
	
	/**
	 * This method calculates the host authentication cryptogram for SCP03 protocol
	 *
	 * @param encKeyValue The ENC key
	 * @param cardChallenge The random data from the card
	 * @param hostChallenge The random data from the host
	 * @return The cryptogram derived from the C-MAC session key
	 */
	@Override
	protected Bytes calculateHostAuthenticationCryptogram(final Bytes encKeyValue, final Bytes cardChallenge, final Bytes hostChallenge)
	{
		Bytes lHostCryptogram = kdfInCounterMode(this._sessionCMacKeyValue,1,8);
		return lHostCryptogram;
	}

	/**
	 * This method decrypts response data, according to SCP03.
	 *
	 * @param responseData The response data to be decrypted
	 * @param counter 16 bytes counter provided by the host application.
	 * @return The decrypted response data.
	 */
	@Override
	public Bytes decryptResponseData(final Bytes responseData, final Bytes counter)
	{
		if (responseData.getLength() == 0) {
			return responseData;
		}
		// The IV is the AES-ECB encryption of the 16-byte counter under the S-ENC key. Command and
		// response use the same scheme with different counters.
		final Bytes icv = Cryptography.getInstance().encipher("AES/ECB/NoPadding", this._sessionCEncKeyValue, null, counter);
		return Cryptography.getInstance().decipher("AES/CBC/ISO9797-1M2Padding", this._sessionCEncKeyValue, icv, responseData);
	}

	/**
	 * This method encrypts data, according to SCP03, without a counter.
	 *
	 * @param commandData The data to be encrypted.
	 * @return The encrypted data.
	 */
	@Override
	public Bytes encryptCommandData(final Bytes commandData)
	{
		return encryptCommandData(commandData, null);
	}

	/**
	 * This method encrypts command data, according to SCP03.
	 *
	 * @param commandData The data to be encrypted.
	 * @param counter A 16-byte counter value provided by the host, or null for a zero ICV.
	 * @return The encrypted data.
	 */
	@Override
	public Bytes encryptCommandData(final Bytes commandData, final Bytes counter)
	{
		// Empty data is returned as is and never encrypted.
		if (commandData.getLength() == 0) {
			return commandData;
		}
		final Bytes icv = counter == null ? null : Cryptography.getInstance().encipher("AES/ECB/NoPadding", this._sessionCEncKeyValue, null, counter);
		return Cryptography.getInstance().encipher("AES/CBC/ISO9797-1M2Padding", this._sessionCEncKeyValue, icv, commandData);
	}

	/**
	 * This method encrypts data with the default data encryption algorithm.
	 *
	 * @param data The data to be encrypted.
	 */
	@Override
	public Bytes encryptData(final Bytes data)
	{
		return encryptData(getDefaultDataEncryptionAlgorithm(), data);
	}

	/**
	 * This method encrypts data with the data encryption key.
	 *
	 * @param algorithm The algorithm for encryption to be used.
	 * @param data The input data to be encrypted.
	 * @return The output data.
	 */
	@Override
	public Bytes encryptData(final String algorithm, final Bytes data)
	{
		// Needs the data encryption key of the derived key set.
		if (this._derivedKeySet.getDataEncKeyValue() == null) {
			throw new InvalidDataException("secure channel data encryption key not available");
		}
		return Cryptography.getInstance().encipher(algorithm, this._derivedKeySet.getDataEncKeyValue(), null, data);
	}

	/**
	 * This method is not needed.
	 *
	 * @param data The input data.
	 * @return This method always returns null.
	 */
	@Override
	public Bytes encryptIcv(final Bytes data) {
		return null;
	}

	/**
	 * This method generates the session keys according to SCP03. Each session
	 * key uses its own derivation constant (S-ENC 4, S-CMAC 6, S-R-MAC 7); the
	 * derived length equals the length of the static key.
	 */
	@Override
	protected void generateSessionKeys()
	{
		// The key length in bytes becomes the bit length inside the KDF; 16-byte keys give 00 80.
		this._sessionCEncKeyValue = kdfInCounterMode(this._derivedKeySet.getScEncKeyValue(), 4, this._derivedKeySet.getScEncKeyValue().getLength());
		this._sessionCMacKeyValue = kdfInCounterMode(this._derivedKeySet.getScMacKeyValue(), 6,
				this._derivedKeySet.getScMacKeyValue().getLength());
		this._sessionRMacKeyValue = kdfInCounterMode(this._derivedKeySet.getScMacKeyValue(), 7,
				this._derivedKeySet.getScMacKeyValue().getLength());
	}

	/**
	 * Generate session keys for different security levels based on the defined context
	 *
	 * @param pSecondContext - The second calculation context.
	 */
	protected void generateSessionKeys( final Bytes pSecondContext )
	{
		// Generate the C-ENC (Command Data Encryption) Key
		this._sessionCEncKeyValue = kdfInCounterMode(this._derivedKeySet.getScEncKeyValue(), 4, 0x80, pSecondContext);
		// Generate the C-MAC (Command Data Signing) Key
		this._sessionCMacKeyValue = kdfInCounterMode(this._derivedKeySet.getScMacKeyValue(), 6, 0x80, pSecondContext);
		// Generate the R-MAC (Response Data Signing) Key
		this._sessionRMacKeyValue = kdfInCounterMode(this._derivedKeySet.getScMacKeyValue(), 7, 0x80, pSecondContext);
		
		// Set the session keys in the gpSecureChannelSessionKeys
		set_sessionRMacKeyValue(_sessionRMacKeyValue);
		set_sessionCEncKeyValue(_sessionCEncKeyValue);
		
	}

	/**
	 * This method returns the default data encryption algorithm.
	 *
	 * @return The AES encryption algorithm.
	 */
	@Override
	protected String getDefaultDataEncryptionAlgorithm()
	{
		return "AES/CBC/ISO9797-1M1Padding";
	}

	/**
	 * This method implements key derivation in counter mode, according to SCP03.
	 * AES-CMAC is used.
	 *
	 * @param key Key used for key derivation
	 * @param derivationConstant The derivation constant
	 * @param derivedDataLength Length of the derived data
	 * @return The derived data
	 */
	protected Bytes kdfInCounterMode(final Bytes key, final int derivationConstant, final int derivedDataLength)
	{
		// Fixed input: 11 zero label bytes, the constant at 11, a zero separator at 12, the bit
		// length at 13-14, the counter at 15, then host challenge and card challenge.
		byte[] lDerivationData = new byte[13];
		int lDerivationConstant = derivationConstant;
		lDerivationData[11] = (byte)lDerivationConstant;
		Bytes lBitLengthBytes = new Bytes((long) (derivedDataLength << 3),2);
		try {
		lDerivationData = Bytes.combineByteArrays(lDerivationData, lBitLengthBytes.toByteArray());
		lDerivationData = Bytes.combineByteArrays(lDerivationData, new byte[]{0x00});
		lDerivationData = Bytes.combineByteArrays(lDerivationData, this._hostChallenge.toByteArray());
		lDerivationData = Bytes.combineByteArrays(lDerivationData, this._cardChallenge.toByteArray());
		}
		catch (java.io.IOException e) {
			// a ByteArrayOutputStream does not fail
			throw new IllegalStateException(e);
		}
		Bytes lDerivationDataBytes = new Bytes(lDerivationData);
        Bytes lDerivedData = new Bytes(0, derivedDataLength);
        // One CMAC per 16 bytes: 24 bytes needs 2 iterations, giving 32 bytes that are trimmed to
        // 24.
        int iterations = (derivedDataLength + 15) / 16;
        for(int i = 1 ; i <= iterations ; i++ )
	    {
        	// The block counter at byte 15 must change before every CMAC, or the blocks would
        	// repeat.
        	lDerivationDataBytes.set(15, i);
		    Bytes lCmac = Cryptography.getInstance().mac("AESCMAC", key, null, lDerivationDataBytes);
		    lDerivedData.append(lCmac);
	    }
        lDerivedData.setLength(derivedDataLength);
        // Return the derived data
		return lDerivedData;
	}
	
	/**
	 *  Derives data with AES-CMAC over the SCP03 fixed input data
	 *  (label, derivation constant, separation indicator, length, counter, context).
	 *  
	 *  @param pKeyDerivationKey
	 *  @param pDerivationConstant
	 *  @param pKeyDataLen length of the derived data in bits
	 *  @param pContext
	 *  @return Bytes as mac
	 */
	public Bytes kdfInCounterMode(Bytes pKeyDerivationKey, int pDerivationConstant, int pKeyDataLen, Bytes pContext )
	{
		// Takes its length in bits and writes it into the input. The result is always a single
		// 16-byte CMAC with counter 01, so callers wanting 8 bytes take the left 8.
		final byte SEPARATION_INDICATOR = 00;
		final byte[] LABEL_PREFIX = new byte[11];
		byte[] fixedData = null;
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(LABEL_PREFIX);
			os.write((byte)pDerivationConstant);
			os.write(SEPARATION_INDICATOR);
			os.write((pKeyDataLen & 0xFF00) >> 8);
			os.write(pKeyDataLen & 0x00FF);
			os.write(0x01); 
			os.write(pContext.toByteArray());
			fixedData = os.toByteArray();
		}
		catch (Exception e)
		{
			// On failure an IllegalStateException is thrown.
			throw new IllegalStateException("Error occured while combining the fixed data", e);
		}
		// Calculate the session key
		Bytes lMac = null;
		try
		{
			lMac = Cryptography.getInstance().mac("AESCMAC", new Bytes(pKeyDerivationKey), null, new Bytes (fixedData));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Error occured while calculateCMACUsingTempKey", e);
		}
        // Return the cMAC
        return lMac;
	}

	/**
	 * This method verifies a response MAC, according to SCP03.
	 *
	 * @param input The response including the 8-byte R-MAC and the 2-byte status word.
	 * @param macChainingValue The MAC chaining value.
	 * @return The response data without R-MAC and status word.
	 * @throws TerminalException
	 */
	// The trailing 10 bytes hold the 8-byte R-MAC and the 2-byte status word
	@Override
	public Bytes verifyResponseMac( final Bytes input, final Bytes macChainingValue) throws TerminalException
	{
		Bytes mac = null;
		Bytes responseData = null;
		Bytes sw = null;
		try {
			// Fewer than 10 bytes cannot hold the MAC and status word, and raises
			// GpSecureChannelException. For 12 bytes, 2 are data.
			final int macOffset = (input.getLength()-10);
			responseData = input.getLeft(macOffset);
			mac = input.getMid(macOffset, 8);
			sw = input.getRight(2);
		} catch (final Exception e) {
			throw new GpSecureChannelException("no or incomplete response MAC", e);
		}

		// The MAC covers chaining value | data | status word. The chaining value is not updated
		// here.
		final Bytes data = new Bytes(macChainingValue).append(responseData).append(sw);
		final Bytes rmac = Cryptography.getInstance().mac("AESCMAC", this._sessionRMacKeyValue, null, data);
		if (!mac.equals(rmac.getLeft(8))) {
			throw new GpSecureChannelException("response MAC verification failed");
		}
		return responseData;
	}
}
