package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.ECMath;
import com.melnerio.offcard.xtrex.util.tupel.Pair;
import com.melnerio.offcard.xtrex.util.tupel.Triple;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * This class is responsible for generating keys in a compatible format with
 * Global-Platform's PUT KEY command.
 */
public final class GPKeyGenerator {
	/**
	 * Must not be instantiated.
	 */
	private GPKeyGenerator() {
	}

	/** The SecureRandom. */
	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Generates a random 16-byte DES key.
	 * 
	 * @return the generated secret key.
	 */
	public static GPDESKey generateDESKey() {
		// 16 bytes is more than 8, so GPDESKey treats the result as a DESede key.
		byte[] key = new byte[16];
		secureRandom.nextBytes(key);
		return new GPDESKey(key);
	}

	/**
	 * Generates three DES keys.
	 * 
	 * @return the generated keys as a triplet.
	 */
	public static Triple<GPDESKey, GPDESKey, GPDESKey> generate3DESKeys() {
		// The three keys come from separate random draws, so they are independent of each other.
		return new Triple<GPDESKey, GPDESKey, GPDESKey>(generateDESKey(), generateDESKey(), generateDESKey());
	}

	/**
	 * Generates a key of the specified length with AES.
	 * 
	 * @param keySize - <b>The keysize must be either 128, 192, or 256.</b>
	 * 
	 * @return the generated secret key.
	 */
	public static GPAESKey generateAESKey(int keySize) {
		// This check only runs when assertions are enabled. 128 gives a 16-byte key, 192 gives 24
		// bytes and 256 gives 32 bytes.
		assert keySize == 128 || keySize == 192 || keySize == 256 : "Invalid key size: " + keySize;
		byte[] key = new byte[keySize / 8];
		secureRandom.nextBytes(key);
		return new GPAESKey(key);
	}

	/**
	 * Generates the three AES keys of the specified length with AES.
	 * 
	 * @param keySize - <b>The keysize must be either 128, 192, or 256.</b>
	 * 
	 * @return the generated keys as a triplet.
	 */
	public static Triple<GPAESKey, GPAESKey, GPAESKey> generate3AESKeys(int keySize) {
		return new Triple<GPAESKey, GPAESKey, GPAESKey>(generateAESKey(keySize), generateAESKey(keySize),
				generateAESKey(keySize));
	}

	/**
	 * Generates a compatible RSA key pair with the specified key size.
	 * 
	 * @param keySize the key size (in bits) of the key to be generated.
	 * @return a pair of GPRSAPrivateKey and GPRSAPublicKey.
	 */
	public static Pair<GPRSAPrivateKey, GPRSAPublicKey> generateRSAKeyPair(int keySize) {
		try {
			// Any failure, such as an unsupported key size, is rethrown unchecked as
			// IllegalStateException.
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(keySize);
			KeyPair pair = gen.generateKeyPair();
			return new Pair<GPRSAPrivateKey, GPRSAPublicKey>(new GPRSAPrivateKey((RSAPrivateKey) pair.getPrivate()),
					new GPRSAPublicKey((RSAPublicKey) pair.getPublic()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Generates a compatible RSA with CRT-style private key pair with the specified
	 * key size.
	 * 
	 * @param keySize the key size (in bits) of the private key to be generated.
	 * @return a pair of GPRSAPrivateCRTKey and GPRSAPublicKey.
	 */
	public static Pair<GPRSAPrivateCRTKey, GPRSAPublicKey> generateRSACRTKeyPair(int keySize) {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(keySize);
			KeyPair pair = gen.generateKeyPair();
			// This cast needs a CRT private key from the provider. A ClassCastException is also
			// wrapped by the catch below.
			return new Pair<GPRSAPrivateCRTKey, GPRSAPublicKey>(new GPRSAPrivateCRTKey((RSAPrivateCrtKey) pair.getPrivate()), new GPRSAPublicKey((RSAPublicKey) pair.getPublic()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Generates a compatible ECKeyPair with the specified parameters.
	 * 
	 * @param curveParameters compatible parameters, including those used to
	 *                        initialize the key.
	 * @return a pair of GPECPrivateKey and GPECPublicKey.
	 */
	public static Pair<GPECPrivateKey, GPECPublicKey> generateECKeyPair(GPECParameterSpec curveParameters) {
		assert curveParameters != null : "The curve parameters cannot be null";
		// The candidate starts equal to the order, so the loop below always draws at least once.
		BigInteger candidateSecretKey = curveParameters.getOrder();
		byte[] randomNumber = new byte[curveParameters.getFieldSizeInBytes()];
		// All bits up to the highest set bit of the top byte of the order's unsigned encoding
		// become the mask for the first random byte.
		byte orderMsb = (byte) ((Integer.highestOneBit(
				ByteArrayUtils.encodeBigIntegerUnsigned(curveParameters.getOrder())[0] & 0xFF) << 1) - 1);
		/*
		 * Draw random numbers until one is smaller than the order.
		 */
		while (candidateSecretKey.compareTo(curveParameters.getOrder()) != -1) {
			secureRandom.nextBytes(randomNumber);
			/*
			 * Mask the most significant byte to the bit length of that of the order to
			 * reduce the number of retries.
			 */
			randomNumber[0] &= orderMsb;
			candidateSecretKey = new BigInteger(1, randomNumber);
		}
		GPECPrivateKey privateKey = new GPECPrivateKey(candidateSecretKey, curveParameters);
		// The public point is the generator multiplied by the accepted private value, on the same
		// parameters.
		GPECPublicKey publicKey = new GPECPublicKey(
				ECMath.multiplyPoint(curveParameters.getGenerator(), candidateSecretKey, curveParameters),
				curveParameters);
		return new Pair<GPECPrivateKey, GPECPublicKey>(privateKey, publicKey);
	}

	/**
	 * Generates a key pair with the specified named curve.
	 * 
	 * @param curveName the standard name of the curve as defined in GPNamedCurves.
	 * @return a pair of GPECPrivateKey and GPECPublicKey.
	 */
	public static Pair<GPECPrivateKey, GPECPublicKey> generateECKeyPair(String curveName) {
		// The name is resolved through GPNamedCurves, and the resulting parameters then follow the
		// same generation path.
		return generateECKeyPair(GPNamedCurves.getGPECParameters(curveName));
	}
}
