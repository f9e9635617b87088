package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpAesConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpAesDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpDesDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpGenericKeySet;
import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.gp.keysets.GpPskTlsKeySet;
import com.melnerio.offcard.gp.keysets.GpReceiptKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaPrivateCrtKeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.util.Bytes;

/**
 * Encodes each supported key set type into PUT KEY data. Each method returns an EncodedKeyData
 * that the APDU builder turns into one or more PUT KEY commands.
 */
public interface IPutKeyDataEncoder extends IGpApduSecureDataCodec
{
	/**
	 * EncodedKeyData
	 * 
	 * Encoded key data for PUT KEY
	 */
	public static class EncodedKeyData
	{
		/**
		 * When true, the blocks are meant to be sent as a chain of PUT KEY commands rather than as
		 * independent commands.
		 */
		private boolean _chaining;
		private boolean _encodesMultipleKeys;
		/**
		 * One entry per PUT KEY command. The order of entries is the order the blocks must be sent
		 * in.
		 */
		private Bytes[] _putKeyData;
		
		/**
		 * EncodedKeyData
		 * 
		 * Creates the object and initializes it
		 * 
		 * @param putKeyData The encoded PUT KEY data strings list
		 */
		public EncodedKeyData(boolean useChaining, boolean encodesMultipleKeys, Bytes[] putKeyData)
		{
			// The array is stored as given, not copied. Later changes to it by the caller are
			// visible through getPutKeyData.
			_chaining = useChaining;
			_encodesMultipleKeys = encodesMultipleKeys;
			_putKeyData = putKeyData;
		}
		
		/**
		 * EncodedKeyData
		 * 
		 * Creates the object and initializes it
		 * 
		 * @param putKeyData The encoded PUT KEY data
		 */
		public EncodedKeyData(boolean encodesMultipleKeys, Bytes putKeyData)
		{
			// This form always disables chaining and wraps the single block in a one-element
			// array. A null block gives an array holding one null entry, not an empty array.
			_chaining = false;
			_encodesMultipleKeys = encodesMultipleKeys;
			_putKeyData = new Bytes[]{putKeyData};
		}
		
		/**
		 * Same as the two-argument form, but the caller chooses chaining for the single block.
		 */
		public EncodedKeyData(boolean useChaining, boolean encodesMultipleKeys, Bytes putKeyData)
		{
			_chaining = useChaining;
			_encodesMultipleKeys = encodesMultipleKeys;
			_putKeyData = new Bytes[]{putKeyData};
		}
		
		/**
		 * Flag indicating whether the data encodes multiple keys.
		 * 
		 * @return 
		 */
		public boolean encodesMultipleKeys(){return _encodesMultipleKeys;}
		
		/**
		 * getPutKeyData
		 * 
		 * Returns the encoded PUT KEY data
		 * 
		 * @return The encoded PUT KEY data as an array of {@code Bytes} objects each of which constitutes a block of 
		 * data to be encoded in a PUT KEY command. 
		 */
		public Bytes[] getPutKeyData()
		{
			// Returns the internal array itself, so changes made by a caller alter this object.
			return _putKeyData;
		}
		
		public boolean useChaining(){
			return _chaining;
		}
	}
	
	/**
	 * encodeGenericKeySet
	 * 
	 * Encodes GP generic key set data
	 *
	 * @param keySet The generic key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeGenericKeySet(GpGenericKeySet keySet);
	
	/**
	 * encodeGenericKeySetNoChaining
	 * @param keySet
	 * @return 
	 */
	abstract EncodedKeyData encodeGenericKeySetNoChaining(GpGenericKeySet keySet);
	
	/**
	 * encodeSecureChannel03KeySet
	 * 
	 * Encodes GP SCP03 key set data
	 *
	 * @param keySet The secure channel key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeSecureChannel03KeySet(GpSecureChannel03KeySet keySet);
	
	/**
	 * encodeSecureChannelKeySet
	 * 
	 * Encodes GP secure channel key set data
	 *
	 * @param keySet The secure channel key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeSecureChannelKeySet(IGpSecureChannelKeySet keySet);
	
	/**
	 * encodeSecureChannelKeySet
	 * 
	 * Encodes GP secure channel key set data
	 *
	 * @param keyType The key type of the secure channel keys
	 * @param keySet The secure channel key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeSecureChannelKeySet(GpKeyInformation.KeyType keyType, IGpSecureChannelKeySet keySet);
	
	/**
	 * encodeDesDapVerificationKeySet
	 * 
	 * Encodes GP DES DAP key set data
	 *
	 * @param keySet The DAP verification key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeDesDapVerificationKeySet(GpDesDapVerificationKeySet keySet);
	
	/**
	 * encodeRsaDapVerificationKeySet
	 * 
	 * Encodes GP RSA DAP key set data
	 *
	 * @param keySet The DAP verification key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeRsaDapVerificationKeySet(GpRsaDapVerificationKeySet keySet);
	
	
	/**
	 * encodeRsaPrivateCrtKeySet
	 * 
	 * Encodes GP RSA Private Key set data
	 *
	 * @param keySet The RSA private key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeRsaPrivateCrtKeySet(GpRsaPrivateCrtKeySet keySet);
	
	/**
	 * encodePskTlsKeySet
	 * 
	 * Encodes GP PSK TLS key set data
	 *
	 * @param keySet The PSK TLS key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodePskTlsKeySet(GpPskTlsKeySet keySet);
	
	/**
	 * encodeDataEncryptionKeySet
	 * 
	 * Encodes GP data encryption key set data
	 * 
	 * @param keySet The data encryption key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeDataEncryptionKeySet(GpDataEncryptionKeySet keySet);

	/**
	 * encodeAesDataEncryptionKeySet
	 * 
	 * Encodes GP AES data encryption key set data
	 * 
	 * @param keySet The data encryption key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeAesDataEncryptionKeySet(GpAesDataEncryptionKeySet keySet);
	
	/**
	 * encodeConfidentialLoadingKeySet
	 * 
	 * Encodes GP Confidential Loading key set data
	 * 
	 * @param keySet The confidential loading key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeConfidentialLoadingKeySet(GpConfidentialLoadingKeySet keySet);
	
	/**
	 * encodeAesConfidentialLoadingKeySet
	 * 
	 * Encodes GP AES Confidential Loading key set data
	 * 
	 * @param keySet The confidential loading key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeAesConfidentialLoadingKeySet(GpAesConfidentialLoadingKeySet keySet);

	/**
	 * encodeReceiptKeySet
	 *
	 * Encodes GP Receipt Generation Secret Key Format data
	 * 
	 * @param keySet The receipt key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeReceiptKeySet(GpReceiptKeySet keySet);
	
	/**
	 * encodeDelegatedManagementKeySet
	 * 
	 * Encodes Delegated Management Key Format data
	 * 
	 * @param keySet The key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeDelegatedManagementKeySet(GpDelegatedManagementKeySet keySet);
	
	/**
	 * encodeDelegatedManagementDesKeySet
	 * 
	 * Encodes DES Delegated Management Key Format data
	 * 
	 * @param keySet The key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeDelegatedManagementDesKeySet(GpDelegatedManagementDesKeySet keySet);
	
	/**
	 * encodeEtsiDesDapKeySet
	 * 
	 * Encodes ETSI DES DAP Key Format data
	 * 
	 * @param keySet The key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeEtsiDesDapKeySet(EtsiDesDapKeySet keySet);
	
	/**
	 * encodeOtaKeySet
	 * 
	 * Encodes OTA Key Format data
	 * 
	 * @param keySet The OTA key set
	 * @return The encoded data
	 */
	abstract EncodedKeyData encodeOtaKeySet(OtaKeySet keySet);
}
