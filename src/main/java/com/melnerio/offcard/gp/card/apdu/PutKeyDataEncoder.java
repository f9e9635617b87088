/*
 * Builds PUT KEY command data fields from key set objects. Each encode method writes a key set
 * version byte and one or more key data blocks, then wraps them in an EncodedKeyData together with
 * the chaining flag and a multiple-keys flag. Key values are encrypted through the data encryptor
 * from the base codec, and most blocks end with a three-byte key check value. With chaining on,
 * output is streamed through addDataToDataList, which cuts it into entries of at most the APDU
 * data limit. Without chaining, whole fields are packed and a new entry starting with the version
 * byte is opened when one would overflow. updateProperties reloads the behavior fields.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.crypto.CipherTransformation;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.IRsaCrtKey;
import com.melnerio.offcard.crypto.IRsaPublicKey;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpAesConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpAesDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpDesDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpGenericKey;
import com.melnerio.offcard.gp.keysets.GpGenericKeyComponent;
import com.melnerio.offcard.gp.keysets.GpGenericKeySet;
import com.melnerio.offcard.gp.keysets.GpKeyInformation.KeyType;
import com.melnerio.offcard.gp.keysets.GpPskTlsKeySet;
import com.melnerio.offcard.gp.keysets.GpReceiptKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaPrivateCrtKeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptor;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.keysets.VisaSecureChannelKeySet;
import com.melnerio.offcard.gp.open.GpEnvironment;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.tlv.BerLengthCodec;

import java.util.ArrayList;
import java.util.List;

public class PutKeyDataEncoder extends GpApduSecureDataCodec implements IPutKeyDataEncoder {

	/**
	 * Fill value for the 16-byte AES plaintext block that getKeyCheckValue enciphers; the default
	 * 0x01 holds until updateProperties reads Cmd.PutKey.AesKcvPattern.
	 */
	int _aesKcvPattern = 0x01;
	/**
	 * Selects the chaining branches of the RSA, CRT, generic and secure channel encoders, and is
	 * passed unchanged into every EncodedKeyData this class returns.
	 */
	boolean _chaining = false;
	/**
	 * Written as the first byte of each block built by the untyped getEncryptedKeyDataField
	 * overload, in place of a key type encoding.
	 */
	int _desAlgortihmIdentifier = 0x80;
	/**
	 * When set, the single-key encoders add append(4, 0) after their key block and report the
	 * result to EncodedKeyData as multiple keys.
	 */
	boolean _emptyKeyTransfer = false;
	/**
	 * Lower bound checked by assertKeySetVersion; the upper bound 0x7F is fixed in code.
	 */
	int _minNewKeySetVersion = 0x01;
	/**
	 * When set, getRsaKeyDataField leaves out the 0xA0 byte, so the exponent length follows the
	 * modulus directly.
	 */
	boolean _rsaVisa201 = false;
	/**
	 * Chooses the single-block delegated management layout with an optional receipt key instead of
	 * the separate exponent and modulus blocks.
	 */
	boolean _rsaDmNotGp = false;

	/**
	 * Every encoder calls this before writing the version as one byte. With the default minimum of
	 * 1, version 0 or 0x80 throws IllegalArgumentException, while 1 through 0x7F pass and are
	 * returned.
	 */
	protected int assertKeySetVersion(IGpKeySet keyset) {
		int version = keyset.getKeySetVersion();
		if (version < _minNewKeySetVersion || version > 0x7f)
			throw new IllegalArgumentException("illegal new key set version");
		return version;
	}

	/**
	 * Fails early with InvalidDataException so the CRT encoder never reads components from a
	 * missing key.
	 */
	private IRsaCrtKey assertRsaCrtKey(GpRsaPrivateCrtKeySet keyset) {
		IRsaCrtKey pkey = keyset.getCrtKey();
		if (pkey == null)
			throw new InvalidDataException("RSA private CRT key set does not include a CRT key");
		return pkey;
	}

	/**
	 * A key that is not an IRsaPublicKey makes the cast throw ClassCastException, which is turned
	 * into InvalidDataException with a clearer message.
	 */
	private IRsaPublicKey assertDelegateMgmtKeySet(GpDelegatedManagementKeySet keyset) {
		try {
			return (IRsaPublicKey) keyset.getDelegatedManagementKey();
		} catch (ClassCastException e) {
			throw new InvalidDataException("RSA delegated management key set does not include a public key");
		}
	}

	/**
	 * Same cast-and-convert check as the delegated management helper, applied to the DAP key.
	 */
	private IRsaPublicKey assertDapVerificationKeySet(GpRsaDapVerificationKeySet keyset) {
		try {
			return (IRsaPublicKey) keyset.getDapKey();
		} catch (ClassCastException e) {
			throw new InvalidDataException("RSA DAP verification key set does not include a public key");
		}
	}

	/**
	 * Writes the version and one block typed KeyType.Aes, so the key check value uses the AES
	 * type's check algorithm rather than the fixed DESede transformation.
	 */
	@Override
	public EncodedKeyData encodeAesDataEncryptionKeySet(GpAesDataEncryptionKeySet keyset) {
		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));
		data.append(getEncryptedKeyDataField(KeyType.Aes, keyset.getKeyValue()));
		if (_emptyKeyTransfer)
			data.append(4, 0);
		return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
	}

	/**
	 * Uses the untyped block, which starts with _desAlgortihmIdentifier and has its check value
	 * computed with DESede ECB.
	 */
	@Override
	public EncodedKeyData encodeConfidentialLoadingKeySet(GpConfidentialLoadingKeySet keyset) {
		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));
		data.append(getEncryptedKeyDataField(keyset.getKeyValue()));
		if (_emptyKeyTransfer)
			data.append(4, 0);
		return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
	}

	/**
	 * Same layout as the AES data encryption encoder: version, an AES-typed block and the optional
	 * empty-key trailer.
	 */
	@Override
	public EncodedKeyData encodeAesConfidentialLoadingKeySet(GpAesConfidentialLoadingKeySet keyset) {
		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));
		data.append(getEncryptedKeyDataField(KeyType.Aes, keyset.getKeyValue()));
		if (_emptyKeyTransfer)
			data.append(4, 0);
		return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
	}

	/**
	 * Same untyped single-block layout as the confidential loading encoder.
	 */
	@Override
	public EncodedKeyData encodeDataEncryptionKeySet(GpDataEncryptionKeySet keyset) {
		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));
		data.append(getEncryptedKeyDataField(keyset.getKeyValue()));
		if (_emptyKeyTransfer)
			data.append(4, 0);
		return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
	}

	/**
	 * The key is checked to be an RSA public key before the layout is chosen, so both branches
	 * read modulus and exponent from the same object.
	 */
	@Override
	public EncodedKeyData encodeDelegatedManagementKeySet(GpDelegatedManagementKeySet keyset) {
		IRsaPublicKey pkey = assertDelegateMgmtKeySet(keyset);

		// This single data block holds the version, the combined modulus and exponent field, and
		// an optional encrypted receipt key.
		if (_rsaDmNotGp) {
			Bytes data = new Bytes();
			data.append(assertKeySetVersion(keyset));
			data.append(getRsaKeyDataField(pkey.getModulus(), pkey.getPublicExponent()));
			boolean multiple = false;
			// A receipt key adds a second block, and only then is the result flagged as holding
			// multiple keys.
			if (keyset.getReceiptKeyValue() != null) {
				multiple = true;
				data.append(getEncryptedKeyDataField(keyset.getReceiptKeyValue()));
			}
			return new EncodedKeyData(_chaining, multiple, data);
		} else {
			// The other layout either hands off to the chained component encoder or builds two
			// separate entries.
			int keysetVersion = assertKeySetVersion(keyset);
			if (_chaining)
				return encodeKeyComponentWithChaining(pkey, keysetVersion);

			// Each of the two entries starts with the version byte. For a 128-byte modulus the
			// second entry is version, 0xA1, the two-byte BER length 0x81 0x80, the 128 bytes and
			// a closing zero: 133 bytes.
			Bytes[] data = new Bytes[2];
			data[0] = new Bytes();
			data[0].append(keysetVersion);
			data[0].append(getRsaKeyExponentDataField(pkey.getPublicExponent()));
			// A zero byte closes each field here, as createKeyDataListNoChaining does where no
			// check value follows.
			data[0].append(0);
			data[1] = new Bytes();
			data[1].append(assertKeySetVersion(keyset));
			data[1].append(getRsaKeyModulusDataField(pkey.getModulus()));
			data[1].append(0);
			boolean multiple = false;
			return new EncodedKeyData(_chaining, multiple, data);
		}
	}

	/**
	 * The DES delegated management key goes through the untyped block; a receipt key, if present,
	 * adds a second block and sets the multiple flag.
	 */
	@Override
	public EncodedKeyData encodeDelegatedManagementDesKeySet(GpDelegatedManagementDesKeySet keyset) {
		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));
		data.append(getEncryptedKeyDataField(keyset.getDelegatedManagementKey()));
		boolean multiple = false;
		if (keyset.getReceiptKeyValue() != null) {
			multiple = true;
			data.append(getEncryptedKeyDataField(keyset.getReceiptKeyValue()));
		}
		return new EncodedKeyData(_chaining, multiple, data);
	}

	/**
	 * Single untyped block with the optional empty-key trailer, the same shape as the receipt and
	 * ETSI encoders.
	 */
	@Override
	public EncodedKeyData encodeDesDapVerificationKeySet(GpDesDapVerificationKeySet keyset) {
		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));
		data.append(getEncryptedKeyDataField(keyset.getKeyValue()));
		if (_emptyKeyTransfer)
			data.append(4, 0);
		return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
	}

	/**
	 * Same untyped single-block layout as the DES DAP verification encoder.
	 */
	@Override
	public EncodedKeyData encodeEtsiDesDapKeySet(EtsiDesDapKeySet keyset) {
		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));
		data.append(getEncryptedKeyDataField(keyset.getKeyValue()));
		if (_emptyKeyTransfer)
			data.append(4, 0);
		return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
	}

	/**
	 * An empty key set is rejected before dispatch, so both generic encoders can rely on at least
	 * one key.
	 */
	@Override
	public EncodedKeyData encodeGenericKeySet(GpGenericKeySet keyset) {
		if (keyset.getKeys().length == 0)
			throw new IllegalArgumentException("empty key set");
		if (_chaining)
			return encodeGenericKeySetWithChaining(keyset);
		else
			return encodeGenericKeySetNoChaining(keyset);
	}

	/**
	 * Each component is padded, then preceded by a header of its type encoding and the padded
	 * plain length, then streamed into the entries. The streaming may cut a header or value across
	 * entry boundaries. The result is flagged multiple only for more than one key.
	 */
	private EncodedKeyData encodeGenericKeySetWithChaining(GpGenericKeySet keyset) {
		// Create an empty array list
		List<Bytes> lList = new ArrayList<Bytes>();
		// Entries are filled up to the plain maximum APDU data length reported by the builder.
		int lMaxDataLength = _apduBuilder.getPlainMaxDataLength();

		// Add key Set Version to the list
		Bytes lKeySetVersionBytes = new Bytes().append(assertKeySetVersion(keyset));
		addDataToDataList(lList, lKeySetVersionBytes, lMaxDataLength);

		// Loop over all keys
		for (int i = 0; i < keyset.getKeys().length; i++) {
			// Loop over all key components
			GpGenericKeyComponent[] lComponents = keyset.getKeys()[i].getComponents();
			for (int j = 0; j < lComponents.length; j++) {
				// Convert Coding to key Type
				KeyType lKeyType = KeyType.from(lComponents[j].getTypeCoding());

				// Get the key component value
				Bytes lKeyComponentValue = lComponents[j].getValue();

				// Pad the key component value
				Bytes[] lPaddedValue = new Bytes[] { lKeyComponentValue };
				// padKeyComponents works on arrays, so the single value is wrapped, padded and
				// unwrapped; on cards that match neither padding rule it comes back unchanged.
				padKeyComponents(lPaddedValue);
				lKeyComponentValue = lPaddedValue[0];

				// Add key type and key component value length to the list
				addKeyEncodingAndKeyComponentLength(lList, lKeyType.getEncoded(), lKeyComponentValue.getLength(),
						lMaxDataLength);

				// Encrypt the key component value if required
				Bytes lEncryptedKeyComponentValue = null;
				// A value is encrypted only if its type has an encryption algorithm and either the
				// encryptor is AES or the type encoding is 0xB1; otherwise the padded clear value
				// is sent.
				if (lKeyType.getEncrytionAlgorithm() != null && (isAesEncryptor() || lKeyType.getEncoded() == 0xB1)) {
					// The encryptor is needed only on the encrypting path, so clear-only key sets
					// work without a secure channel.
					if (getDataEncryptor() == null)
						throw new IllegalStateException("secure channel not available for put key encoder");

					lEncryptedKeyComponentValue = getDataEncryptor().encryptData(lKeyType.getEncrytionAlgorithm(),
							(Bytes) lKeyComponentValue.clone());
				}

				// Add key component value to the list
				if (lEncryptedKeyComponentValue != null)
					addDataToDataList(lList, lEncryptedKeyComponentValue, lMaxDataLength);
				else {
					addDataToDataList(lList, lKeyComponentValue, lMaxDataLength);
				}
			}
		}
		// Create output data
		return new EncodedKeyData(_chaining, keyset.getKeys().length > 1,
				lList.toArray(new Bytes[lList.size()]));
	}

	/**
	 * Packs whole component fields from getGenericKeyComponentDataField. For example, with a limit
	 * of 255, an entry of 200 bytes and a 60-byte field, 260 exceeds 255, so a new entry holding
	 * the version byte and that field (61 bytes) is opened.
	 */
	@Override
	public EncodedKeyData encodeGenericKeySetNoChaining(GpGenericKeySet keyset) {
		int keysetVersion = assertKeySetVersion(keyset);
		int maxDataLength = _apduBuilder.getPlainMaxDataLength();
		List<Bytes> dataList = new ArrayList<Bytes>();

		Bytes data = new Bytes().append(keysetVersion);
		dataList.add(data);

		for (int i = 0; i < keyset.getKeys().length; i++) {
			GpGenericKey key = keyset.getKeys()[i];
			for (int l = 0; l < key.getComponents().length; l++) {
				Bytes componentData = getGenericKeyComponentDataField(key.getComponents()[l]);
				data = dataList.get(dataList.size() - 1);
				// A field is never split; when it does not fit, it always starts a new entry
				// headed by the version byte.
				if (data.getLength() + componentData.getLength() <= maxDataLength)
					data.append(componentData);
				else {
					data = new Bytes();
					data.append(keysetVersion);
					data.append(componentData);
					dataList.add(data);
				}
			}
		}
		return new EncodedKeyData(_chaining, keyset.getKeys().length > 1,
				dataList.toArray(new Bytes[dataList.size()]));
	}

	/**
	 * Writes two blocks, cipher and check, plus an optional data encryption block, all typed with
	 * the key set's own key type. The result is always flagged as multiple keys.
	 */
	@Override
	public EncodedKeyData encodeOtaKeySet(OtaKeySet keyset) {
		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));
		data.append(getEncryptedKeyDataField(keyset.getKeyType(), keyset.getCipherKeyValue()));
		data.append(getEncryptedKeyDataField(keyset.getKeyType(), keyset.getCheckKeyValue()));
		if (keyset.getDataEncKeyValue() != null)
			data.append(getEncryptedKeyDataField(keyset.getKeyType(), keyset.getDataEncKeyValue()));
		return new EncodedKeyData(_chaining, true, data);
	}

	/**
	 * The encryptor must exist even if the key is sent in clear. A key set algorithm, when given,
	 * must equal the encryptor's default algorithm, or IllegalStateException is thrown.
	 */
	@Override
	public EncodedKeyData encodePskTlsKeySet(GpPskTlsKeySet keyset) {
		if (getDataEncryptor() == null)
			throw new IllegalStateException("secure channel not available for put key encoder");
		IGpDataEncryptor encryptor = getDataEncryptor();
		if (keyset.getDataEncryptionAlgorithm() != null
				&& !keyset.getDataEncryptionAlgorithm().equals(encryptor.getDefaultDataEncryptionAlgorithm()))
			throw new IllegalStateException("wrong data encrpytion algorithm");

		Bytes key = keyset.getKey().getValue();
		Bytes encKey = key;
		// Without an algorithm the clear key is written in place of the encrypted one.
		if (keyset.getDataEncryptionAlgorithm() != null)
			encKey = getDataEncryptor().encryptData(keyset.getDataEncryptionAlgorithm(), (Bytes) key.clone());

		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));

		// For a 32-byte key that encrypts to 32 bytes, the block is 0x85, 0x21, 0x20, the 32
		// bytes, 0x03 and a 3-byte check value.
		data.append(0x85);
		// The +1 counts the clear-length byte written just before the encrypted key.
		data.append(encKey.getLength() + 1);

		data.append(key.getLength());
		data.append(encKey);
		data.append(3);
		// The check value here is the first three bytes of a hash made with the key set's check
		// algorithm, not a cipher-based value from getKeyCheckValue.
		data.append(Cryptography.getInstance().hash(keyset.getKeyChackValueAlgorithm(), (Bytes) key.clone())
				.getLeft(3));

		return new EncodedKeyData(_chaining, false, data);
	}

	/**
	 * Same untyped single-block layout with the optional empty-key trailer.
	 */
	@Override
	public EncodedKeyData encodeReceiptKeySet(GpReceiptKeySet keyset) {
		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));
		data.append(getEncryptedKeyDataField(keyset.getKeyValue()));
		if (_emptyKeyTransfer)
			data.append(4, 0);
		return new EncodedKeyData(_chaining, _emptyKeyTransfer, data);
	}

	/**
	 * With chaining, exponent and modulus go out as separate components; otherwise a single field
	 * carries the modulus and exponent after the version. The result is never flagged multiple.
	 */
	@Override
	public EncodedKeyData encodeRsaDapVerificationKeySet(GpRsaDapVerificationKeySet keyset) {
		IRsaPublicKey pkey = assertDapVerificationKeySet(keyset);
		int keysetVersion = assertKeySetVersion(keyset);
		if (_chaining)
			return encodeKeyComponentWithChaining(pkey, keysetVersion);

		Bytes publicKeyDataField = getRsaKeyDataField(pkey.getModulus(), pkey.getPublicExponent());
		Bytes data = new Bytes();
		data.append(keysetVersion);
		data.append(publicKeyDataField);
		return new EncodedKeyData(_chaining, false, data);
	}

	/**
	 * Sends the five CRT parts in the fixed order P, Q, inverse Q, dP, dQ. Each is encrypted with
	 * its own type's algorithm, so an encryptor is required up front.
	 */
	@Override
	public EncodedKeyData encodeRsaPrivateCrtKeySet(GpRsaPrivateCrtKeySet keyset) {
		if (getDataEncryptor() == null)
			throw new IllegalStateException("secure channel not available for put key encoder");
		IRsaCrtKey crt = assertRsaCrtKey(keyset);

		Bytes[] keyComponents = new Bytes[] { crt.getPrimeP(), crt.getPrimeQ(), crt.getInverseQ(),
				crt.getPrimeExponentP(), crt.getPrimeExponentQ() };
		// Padding happens before encryption, so the encrypted lengths are taken from the padded
		// values.
		padKeyComponents(keyComponents);
		KeyType[] keyTypes = new KeyType[] { KeyType.RsaPrivatePrimeP, KeyType.RsaPrivatePrimeQ,
				KeyType.RsaPrivateInverseQ, KeyType.RsaPrivatePrimeExponentDP, KeyType.RsaPrivatePrimeExponentDQ };
		List<Bytes> dataList = null;
		int lMaxDataLength = _apduBuilder.getPlainMaxDataLength();

		int keysetVersion = assertKeySetVersion(keyset);
		if (_chaining) {
			dataList = createKeyDataListWithChaining(keysetVersion, keyComponents, keyTypes, lMaxDataLength);
		} else {
			dataList = createKeyDataListNoChaining(keysetVersion, keyComponents, keyTypes, lMaxDataLength);
		}
		return new EncodedKeyData(_chaining, false, dataList.toArray(new Bytes[dataList.size()]));
	}

	/**
	 * Works like the typed secure channel encoder with all three keys fixed to KeyType.Aes, and
	 * without the derivation step.
	 */
	@Override
	public EncodedKeyData encodeSecureChannel03KeySet(GpSecureChannel03KeySet keyset) {
		// check that ENC key is specified
		if (keyset.getDataEncKeyValue() == null)
			throw new IllegalArgumentException("Secure channel data encryption key not specified");

		EncodedKeyData outEntry = null;
		int keysetVersion = assertKeySetVersion(keyset);
		// Entries are limited to the plain maximum data length.
		int lMaxDataLength = _apduBuilder.getPlainMaxDataLength();
		if (_chaining) {
			outEntry = encodeSecureChannelKeySetWithChaining(keyset, keysetVersion, lMaxDataLength);
		} else {
			Bytes data = new Bytes();
			data.append(keysetVersion);
			data.append(getEncryptedKeyDataField(KeyType.Aes, keyset.getScEncKeyValue()));
			data.append(getEncryptedKeyDataField(KeyType.Aes, keyset.getScMacKeyValue()));
			data.append(getEncryptedKeyDataField(KeyType.Aes, keyset.getDataEncKeyValue()));

			outEntry = new EncodedKeyData(_chaining, true, data);
		}
		return outEntry;
	}

	/**
	 * Each key is first built into a complete encrypted block with its check value, then padded,
	 * then streamed into the entries in ENC, MAC, DEK order.
	 */
	private EncodedKeyData encodeSecureChannelKeySetWithChaining(IGpSecureChannelKeySet keyset, int keysetVersion,
			int maxDataLength) {
		Bytes[] keyComponents = new Bytes[] { getEncryptedKeyDataField(KeyType.Aes, keyset.getScEncKeyValue()),
				getEncryptedKeyDataField(KeyType.Aes, keyset.getScMacKeyValue()),
				getEncryptedKeyDataField(KeyType.Aes, keyset.getDataEncKeyValue()) };
		padKeyComponents(keyComponents);
		KeyType[] keyTypes = new KeyType[] { KeyType.Aes, KeyType.Aes, KeyType.Aes };
		List<Bytes> dataList = null;

		// This helper only copies the prepared blocks into the entries; it does not encrypt them
		// again.
		dataList = createKeyDataListASEChaining(keysetVersion, keyComponents, keyTypes, maxDataLength);
		return new EncodedKeyData(_chaining, true, dataList.toArray(new Bytes[dataList.size()]));
	}

	/**
	 * The caller chooses the key type used for each block's type byte and check algorithm.
	 */
	@Override
	public EncodedKeyData encodeSecureChannelKeySet(KeyType keyType, IGpSecureChannelKeySet keyset) {
		// Derivation runs before any key value is read. Static diversification data is used when
		// present; otherwise the live secure channel data is used, which needs an open channel.
		if (keyset instanceof VisaSecureChannelKeySet) {
			if (keyset.getStaticKeyDivData() != null)
				keyset.derive(keyset.getStaticKeyDivData());
			else {
				if (_secureChannel == null)
					throw new IllegalStateException("secure channel not available for put key encoder");
				keyset.derive(_secureChannel.getSecureChannelData());
			}
		}

		// check that ENC key is specified
		if (keyset.getDataEncKeyValue() == null)
			throw new IllegalArgumentException("Secure channel data encryption key not specified");

		EncodedKeyData outEntry = null;
		int keysetVersion = assertKeySetVersion(keyset);
		// Unlike the SC03 encoder, this one sizes chained entries with getMaxDataLength rather
		// than the plain limit.
		int lMaxDataLength = _apduBuilder.getMaxDataLength();
		if (_chaining)
			outEntry = encodeSecureChannelKeySetWithChaining(keyset, keysetVersion, lMaxDataLength);
		else {
			Bytes data = new Bytes();
			data.append(keysetVersion);

			data.append(getEncryptedKeyDataField(keyType, keyset.getScEncKeyValue()));
			data.append(getEncryptedKeyDataField(keyType, keyset.getScMacKeyValue()));
			data.append(getEncryptedKeyDataField(keyType, keyset.getDataEncKeyValue()));

			outEntry = new EncodedKeyData(_chaining, true, data);
		}

		return outEntry;
	}

	/**
	 * Has no chaining branch: it always returns one entry, with three untyped blocks flagged as
	 * multiple keys.
	 */
	@Override
	public EncodedKeyData encodeSecureChannelKeySet(IGpSecureChannelKeySet keyset) {
		// for VISA keys derivation calculation
		if (keyset instanceof VisaSecureChannelKeySet) {
			if (keyset.getStaticKeyDivData() != null)
				keyset.derive(keyset.getStaticKeyDivData());
			else {
				if (_secureChannel == null)
					throw new IllegalStateException("secure channel not available for put key encoder");
				keyset.derive(_secureChannel.getSecureChannelData());
			}
		}

		// check that ENC key is specified
		if (keyset.getDataEncKeyValue() == null)
			throw new IllegalArgumentException("Secure channel data encryption key not specified");

		Bytes data = new Bytes();
		data.append(assertKeySetVersion(keyset));

		data.append(getEncryptedKeyDataField(keyset.getScEncKeyValue()));
		data.append(getEncryptedKeyDataField(keyset.getScMacKeyValue()));
		data.append(getEncryptedKeyDataField(keyset.getDataEncKeyValue()));

		EncodedKeyData outEntry = new EncodedKeyData(_chaining, true, data);
		return outEntry;
	}

	/**
	 * Block layout: identifier, a total length byte only under an AES encryptor, the clear key
	 * length, the encrypted key, 0x03, then the check value. A 16-byte key that encrypts to 16
	 * bytes under a non-AES encryptor gives 0x80 0x10, the 16 bytes, 0x03 and 3 bytes, 22 bytes in
	 * all.
	 */
	protected Bytes getEncryptedKeyDataField(Bytes keyValue) {
		if (getDataEncryptor() == null)
			throw new IllegalStateException("secure channel not available for put key encoder");

		Bytes keyComponentDataField = new Bytes();
		keyComponentDataField.append(keyValue.getLength());
		// Encryption uses the encryptor's default algorithm, while the length byte before it
		// records the clear key length.
		keyComponentDataField.append(getDataEncryptor().encryptData((Bytes) keyValue.clone()));

		Bytes keyDataField = new Bytes();
		keyDataField.append(_desAlgortihmIdentifier);
		if (isAesEncryptor())
			keyDataField.append(keyComponentDataField.getLength());

		keyDataField.append(keyComponentDataField);
		keyDataField.append(3);
		// getKeyCheckValue downgrades this transformation to single DES for keys shorter than 16
		// bytes.
		keyDataField.append(getKeyCheckValue("DESede/ECB/ISO9797-1M1Padding", keyValue));

		return keyDataField;
	}

	/**
	 * Same layout as the untyped overload, but the first byte is the key type encoding and the
	 * check value uses the type's check algorithm.
	 */
	protected Bytes getEncryptedKeyDataField(KeyType keyType, Bytes keyValue) {
		if (getDataEncryptor() == null)
			throw new IllegalStateException("secure channel not available for put key encoder");

		Bytes keyComponentDataField = new Bytes();
		keyComponentDataField.append(keyValue.getLength());
		keyComponentDataField.append(getDataEncryptor().encryptData((Bytes) keyValue.clone()));

		Bytes keyDataField = new Bytes();
		keyDataField.append(keyType.getEncoded());
		if (isAesEncryptor()) {
			keyDataField.append(keyComponentDataField.getLength());
		}
		keyDataField.append(keyComponentDataField);
		keyDataField.append(3);
		keyDataField.append(getKeyCheckValue(keyType.getCheckAlgorithm(), keyValue));

		return keyDataField;
	}

	/**
	 * Output starts with the raw type coding. Typed components that need encryption give one of
	 * two shapes: the nested shape is used with an AES encryptor or type encoding 0xB1, the flat
	 * shape otherwise. Other components give the type coding, a length and the clear value.
	 */
	protected Bytes getGenericKeyComponentDataField(GpGenericKeyComponent component) {
		KeyType keyType = KeyType.from(component.getTypeCoding());

		Bytes clearValue = component.getValue();

		Bytes componentValuesField = new Bytes();
		componentValuesField.append(component.getTypeCoding());
		if (keyType.getEncrytionAlgorithm() != null) {
			if (getDataEncryptor() == null)
				throw new IllegalStateException("secure channel not available for put key encoder");

			Bytes encryptedValue = getDataEncryptor().encryptData(keyType.getEncrytionAlgorithm(),
					(Bytes) clearValue.clone());
			// Nested shape: outer length, then inner length of the clear value and the encrypted
			// bytes. A 16-byte key encrypted to 16 bytes gives outer length 0x11, inner 0x10.
			if (isAesEncryptor()) {
				Bytes valueField = new Bytes();
				valueField.append(getLengthField(clearValue.getLength()));
				valueField.append(encryptedValue);

				componentValuesField.append(getLengthField(valueField.getLength()));
				componentValuesField.append(valueField);
			} else if (keyType.getEncoded() == 0xB1) {
				Bytes valueField = new Bytes();
				valueField.append(getLengthField(clearValue.getLength()));
				valueField.append(encryptedValue);

				componentValuesField.append(getLengthField(valueField.getLength()));
				componentValuesField.append(valueField);
			} else {
				// Flat shape: the encrypted value's own length, then the encrypted bytes.
				componentValuesField.append(getLengthField(encryptedValue.getLength()));
				componentValuesField.append(encryptedValue);
			}

			// A missing check algorithm is marked with a single zero length byte, so the field
			// layout stays parseable.
			if (keyType.getCheckAlgorithm() != null) {
				Bytes kcv = getKeyCheckValue(keyType.getCheckAlgorithm(), (Bytes) clearValue.clone());

				componentValuesField.append(getLengthField(kcv.getLength()));
				componentValuesField.append(kcv);
			} else {
				componentValuesField.append(0);
			}
		} else {
			componentValuesField.append(getLengthField(clearValue.getLength()));
			componentValuesField.append(clearValue);
		}

		return componentValuesField;
	}

	/**
	 * The algorithm is matched to the key length. A 24-byte key given "DES" is enciphered as
	 * DESede, and an 8-byte key given "DESede" as DES. AES uses a 16-byte block assigned from
	 * _aesKcvPattern instead of the 8-byte block.
	 */
	protected Bytes getKeyCheckValue(String algorithm, Bytes keyValue) {
		CipherTransformation trafo = new CipherTransformation(algorithm);
		if (trafo.isAlgorithm("DES") && keyValue.getLength() > 8)
			trafo.setAlgorithm("DESede");
		if (trafo.isAlgorithm("DESede") && keyValue.getLength() < 16)
			trafo.setAlgorithm("DES");

		Bytes data = new Bytes(8);
		if (trafo.isAlgorithm("AES"))
			data.assign(16, _aesKcvPattern);

		// No key parameters beyond the key itself are passed, and only the first three bytes of
		// the ciphertext are returned as the check value.
		Bytes crypto = Cryptography.getInstance().encipher(trafo.toString(), keyValue, null, data);
		return crypto.getLeft(3);
	}

	protected Bytes getLengthField(int length) {
		// Lengths below 0x80 take one byte; longer ones use the multi-byte form from
		// Tlv.lengthToBytes.
		if (length < 0x80)
			return new Bytes(1).set(0, length);
		else
			return Tlv.lengthToBytes(length);
	}

	/**
	 * Lengths are written as single bytes, so each part must be under 256 bytes and the exponent
	 * must be non-empty. A 128-byte modulus and 3-byte exponent give 0xA1 0x80, the modulus, 0xA0
	 * 0x03 and the exponent: 135 bytes, or 134 in the 201 layout.
	 */
	protected Bytes getRsaKeyDataField(Bytes modulus, Bytes publicExponent) {
		if (modulus.getLength() >= 256 || publicExponent.getLength() >= 256 || publicExponent.isEmpty())
			throw new IllegalArgumentException("key length out of range");

		Bytes keyDataField = new Bytes();
		keyDataField.append(0xa1);
		keyDataField.append(modulus.getLength());
		keyDataField.append(modulus);
		if (!_rsaVisa201)
			keyDataField.append(0xa0);
		keyDataField.append(publicExponent.getLength());
		keyDataField.append(publicExponent);

		return keyDataField;
	}

	/**
	 * Uses a BER length, so a full 256-byte modulus is allowed and is encoded with the length
	 * bytes 0x82 0x01 0x00.
	 */
	protected Bytes getRsaKeyModulusDataField(Bytes modulus) {
		if (modulus.getLength() > 256)
			throw new IllegalArgumentException("key length out of range");

		Bytes keyDataField = new Bytes();
		keyDataField.append(0xa1);
		keyDataField.append(BerLengthCodec.getInstance().lengthToBytes(modulus.getLength()));
		keyDataField.append(modulus);

		return keyDataField;
	}

	/**
	 * The exponent length stays a single byte, so the same range rule as the combined field
	 * applies.
	 */
	protected Bytes getRsaKeyExponentDataField(Bytes publicExponent) {
		if (publicExponent.getLength() >= 256 || publicExponent.isEmpty())
			throw new IllegalArgumentException("key length out of range");

		Bytes keyDataField = new Bytes();
		keyDataField.append(0xa0);
		keyDataField.append(publicExponent.getLength());
		keyDataField.append(publicExponent);

		return keyDataField;
	}

	/**
	 * Returns false without an encryptor. The result decides the extra length bytes in key blocks
	 * and the nested shape in generic components.
	 */
	private boolean isAesEncryptor() {
		if (getDataEncryptor() == null)
			return false;

		CipherTransformation trafo = new CipherTransformation(getDataEncryptor().getDefaultDataEncryptionAlgorithm());
		return trafo.isAlgorithm("AES");
	}

	/**
	 * The defaults here match the field initializers, so an absent property leaves the initial
	 * behavior unchanged.
	 */
	@Override
	public void updateProperties() {
		_aesKcvPattern = getGpVersion().getProperties().getHexIntProperty("Cmd.PutKey.AesKcvPattern", 0x01);
		_chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.PutKey.P1Chaining", false);
		_desAlgortihmIdentifier = getGpVersion().getProperties().getHexIntProperty("Cmd.PutKey.DesId", 0x80);
		_emptyKeyTransfer = getGpVersion().getProperties().getBooleanProperty("Cmd.PutKey.P2MultipleDes", false);
		_minNewKeySetVersion = getGpVersion().getProperties().getHexIntProperty("Cmd.PutKey.KeySet.Kv.Min", 0x01);
		_rsaVisa201 = getGpVersion().getProperties().getBooleanProperty("Cmd.PutKey.RsaVisa201", false);
		_rsaDmNotGp = getGpVersion().getProperties().getBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp", false);
	}

	/**
	 * The card-type check comes first. The default version string is not "GP 2.3", so without that
	 * property and a matching card type the values stay unchanged.
	 */
	private void padKeyComponents(Bytes[] inputBytes) {
		// Pads the key components to a multiple of 8 bytes: on the left for
		// ConvegoJoin cards, on the right for GP 2.3.
		String lVersion = getGpVersion().getProperties().getStringProperty("Version.Info", "GP/OP 2.0.1");
		if ((GpEnvironment.getCardType().getId().indexOf("ConvegoJoin")) >= 0) {
			for (int i = 0; i < inputBytes.length; i++) {
				inputBytes[i] = addPadding(inputBytes[i], "Left");
			}
		} else if (lVersion.equalsIgnoreCase("GP 2.3")) {
			for (int i = 0; i < inputBytes.length; i++) {
				inputBytes[i] = addPadding(inputBytes[i], "Right");
			}
		}
	}

	/**
	 * Pads to a multiple of 8. A 13-byte value has remainder 5, so count runs 5, 6, 7 and adds
	 * three zero bytes for 16. Lengths already a multiple of 8, including empty values, come back
	 * with the same content.
	 */
	private Bytes addPadding(Bytes inputBytes, String pRightOrLeft) {
		int diffP = 0;
		int count = 0;
		Bytes paddedBytes = new Bytes();

		if ("Right".equalsIgnoreCase(pRightOrLeft)) {
			paddedBytes.append(inputBytes);
		}

		diffP = inputBytes.getLength() % 8;
		if (diffP > 0) {
			// Append zero bytes if length not multiple of 8
			for (count = diffP; count < 8; count++) {
				paddedBytes.append(new Bytes("00"));
			}
		}

		if ("Left".equalsIgnoreCase(pRightOrLeft)) {
			paddedBytes.append(inputBytes);
		}

		return paddedBytes;
	}

	/**
	 * Creates the put key data without chaining to be sent to the card.
	 * 
	 * @return List of encoded and encrypted key component data bytes
	 */
	private List<Bytes> createKeyDataListNoChaining(int pKeySetVersion, Bytes[] pKeyComponents, KeyType[] pKeyTypes,
			int pMaxDataLength) {
		// Each field is the type encoding, the encrypted length, the encrypted component and a
		// zero byte marking no check value. Fields are packed whole, opening a new version-headed
		// entry when the limit would be passed.
		List<Bytes> dataList = new ArrayList<Bytes>();
		Bytes data = new Bytes().append(pKeySetVersion);
		dataList.add(data);
		Bytes lEncryptedKeyComponent = null;

		for (int i = 0; i < pKeyComponents.length; i++) {
			// Encrypt the key component
			lEncryptedKeyComponent = getDataEncryptor().encryptData(pKeyTypes[i].getEncrytionAlgorithm(),
					(Bytes) pKeyComponents[i].clone());
			Bytes componentData = new Bytes();
			componentData.append(pKeyTypes[i].getEncoded());
			componentData.append(getLengthField(lEncryptedKeyComponent.getLength()));
			componentData.append(lEncryptedKeyComponent);
			// No key check value
			componentData.append(0);
			data = dataList.get(dataList.size() - 1);
			if (data.getLength() + componentData.getLength() <= pMaxDataLength)
				data.append(componentData);
			else {
				data = new Bytes();
				data.append(pKeySetVersion);
				data.append(componentData);
				dataList.add(data);
			}
		}
		return dataList;
	}

	/**
	 * The header's length is the encrypted length, so it matches the bytes streamed after it. The
	 * version byte is streamed only once, at the very start.
	 */
	private List<Bytes> createKeyDataListWithChaining(int pKeySetVersion, Bytes[] pKeyComponents, KeyType[] pKeyTypes,
			int pMaxDataLength) {
		// Create an empty array list
		List<Bytes> lList = new ArrayList<Bytes>();
		Bytes lKeySetVersionBytes = new Bytes().append(pKeySetVersion);
		addDataToDataList(lList, lKeySetVersionBytes, pMaxDataLength);
		Bytes lEncryptedKeyComponent = null;

		for (int i = 0; i < pKeyComponents.length; i++) {
			// Encrypt the key component
			lEncryptedKeyComponent = getDataEncryptor().encryptData(pKeyTypes[i].getEncrytionAlgorithm(),
					(Bytes) pKeyComponents[i].clone());

			// Add key type and key component length to the list
			addKeyEncodingAndKeyComponentLength(lList, pKeyTypes[i].getEncoded(), lEncryptedKeyComponent.getLength(),
					pMaxDataLength);

			// Add encrypted key component value to the list
			addDataToDataList(lList, lEncryptedKeyComponent, pMaxDataLength);
		}
		return lList;
	}

	/**
	 * The blocks given here already carry their own headers and check values, so each is cloned
	 * and streamed as is.
	 */
	private List<Bytes> createKeyDataListASEChaining(int pKeySetVersion, Bytes[] pKeyComponents, KeyType[] pKeyTypes,
			int pMaxDataLength) {
		// Create an empty array list
		List<Bytes> lList = new ArrayList<Bytes>();
		Bytes lKeySetVersionBytes = new Bytes().append(pKeySetVersion);
		addDataToDataList(lList, lKeySetVersionBytes, pMaxDataLength);
		Bytes lDummyByteData = null;

		for (int i = 0; i < pKeyComponents.length; i++) {
			lDummyByteData = (Bytes) pKeyComponents[i].clone();
			// Add key component value to the list
			addDataToDataList(lList, lDummyByteData, pMaxDataLength);
		}
		return lList;
	}

	/**
	 * Adds key type and key component length to the list.
	 */
	private void addKeyEncodingAndKeyComponentLength(List<Bytes> pList, int pKeyEncoding, int pKeyComponentLength,
			int pMaxDataLength) {
		// The type byte and length are streamed like any data, so they may be split across two
		// entries.
		Bytes lKeyEncodingAndKeyCompDataBytes = new Bytes();
		Bytes lKeyComponentLength = getLengthField(pKeyComponentLength);
		lKeyEncodingAndKeyCompDataBytes.append(pKeyEncoding);
		lKeyEncodingAndKeyCompDataBytes.append(lKeyComponentLength);
		addDataToDataList(pList, lKeyEncodingAndKeyCompDataBytes, pMaxDataLength);
	}

	/**
	 * Adds the data provided to the data list provided, splitting it over
	 * entries of at most pMaxDataLength bytes.
	 */
	private void addDataToDataList(List<Bytes> pDataList, Bytes pDataBytes, int pMaxDataLength) {
		// Create an empty array list if null is provided
		List<Bytes> lDataList = pDataList;
		if (lDataList == null) {
			lDataList = new ArrayList<Bytes>();
		}

		// If list is empty, create a Bytes object first
		if (lDataList.isEmpty()) {
			lDataList.add(new Bytes());
		}

		// For example, with a limit of 10, a last entry of 7 bytes and 8 new bytes, 3 bytes fill
		// the current entry and the remaining 5 start a new one.
		Bytes lCurrentData = lDataList.get(lDataList.size() - 1);
		int lAvailableSpaceInCurrData = pMaxDataLength - lCurrentData.getLength();
		Bytes lRemainingDataBytes = pDataBytes;
		int lRemainingDataBytesLength = lRemainingDataBytes.getLength();

		// Empty input leaves the entries as they are, apart from the empty first entry that may
		// have been added.
		while (lRemainingDataBytesLength > 0) {
			// A full entry is left as is and a fresh one is started with the whole limit free.
			if (lAvailableSpaceInCurrData <= 0) {
				// create new bytes object
				lDataList.add(new Bytes());
				lCurrentData = lDataList.get(lDataList.size() - 1);
				lAvailableSpaceInCurrData = pMaxDataLength;
			}
			if (lRemainingDataBytesLength <= lAvailableSpaceInCurrData) {
				lCurrentData.append(new Bytes(lRemainingDataBytes, 0, lRemainingDataBytesLength));
				lRemainingDataBytes = new Bytes();
			} else {
				lCurrentData.append(new Bytes(lRemainingDataBytes, 0, lAvailableSpaceInCurrData));
				lRemainingDataBytes = new Bytes(lRemainingDataBytes, lAvailableSpaceInCurrData,
						lRemainingDataBytesLength - lAvailableSpaceInCurrData);
			}
			lAvailableSpaceInCurrData = pMaxDataLength - lCurrentData.getLength();
			lRemainingDataBytesLength = lRemainingDataBytes.getLength();
		}
	}

	/**
	 * Streams the exponent then the modulus, each padded and sent in clear behind a type and
	 * length header, after a single version byte. The result is never flagged multiple.
	 */
	private EncodedKeyData encodeKeyComponentWithChaining(IRsaPublicKey pKey, int pKeySetVersion) {
		boolean encodesMultipleKeys = false;
		List<Bytes> lList = new ArrayList<Bytes>();
		int lMaxDataLength = _apduBuilder.getPlainMaxDataLength();

		// Add key Set Version to the list
		Bytes lKeySetVersionBytes = new Bytes().append(pKeySetVersion);
		addDataToDataList(lList, lKeySetVersionBytes, lMaxDataLength);

		// The order of the two arrays must match: the exponent pairs with RsaPublicExponent and
		// the modulus with RsaPublicModulus.
		KeyType[] lKeyTypes = new KeyType[] { KeyType.RsaPublicExponent, KeyType.RsaPublicModulus };
		Bytes[] lKeyComponents = new Bytes[] { pKey.getPublicExponent(), pKey.getModulus() };

		padKeyComponents(lKeyComponents);
		// Add in key encoding, key component length, key component value
		for (int i = 0; i < lKeyComponents.length; i++) {
			addKeyEncodingAndKeyComponentLength(lList, lKeyTypes[i].getEncoded(), lKeyComponents[i].getLength(),
					lMaxDataLength);
			addDataToDataList(lList, lKeyComponents[i], lMaxDataLength);

		}
		// Create output data
		return new EncodedKeyData(_chaining, encodesMultipleKeys,
				lList.toArray(new Bytes[lList.size()]));
	}
}
