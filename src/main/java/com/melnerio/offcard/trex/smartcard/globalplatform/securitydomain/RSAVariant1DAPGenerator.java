package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

/**
 * A DAP generator that provides RSA signature-based DAPs.
 */
public class RSAVariant1DAPGenerator extends AbstractDAPGenerator {

  private RSAPrivateKey rsaPrivateKey;
  
  /**
   * Creates a new generator.
   * 
   * @param securityDomain     A security domain on the card.
   * @param aRSAPrivateKey     A RSA private key.
   */
  public RSAVariant1DAPGenerator(AID securityDomain, RSAPrivateKey aRSAPrivateKey) {
    super(securityDomain);
    // The key is stored as given, with no modulus size check.
    rsaPrivateKey = aRSAPrivateKey;
  }
  
  /**
   * Creates a new generator.
   * 
   * @param securityDomain     A security domain on the card.
   * @param modulus            The modulus of a RSA key.
   * @param privateExponent    The private exponent of a RSA key.
   * @throws GeneralSecurityException  Thrown if a RSAPrivateKey could not be generated.
   */
  public RSAVariant1DAPGenerator(AID securityDomain, byte[] modulus, byte[] privateExponent) throws GeneralSecurityException {
    super(securityDomain);
    // Signum 1 reads both arrays as unsigned, so a leading byte of 0x80 or above cannot produce a
    // negative modulus or exponent.
    RSAPrivateKeySpec spec = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
    // If the RSA KeyFactory cannot build the key, the constructor throws GeneralSecurityException.
    rsaPrivateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
  }

  @Override
  public byte[] generateSignature(byte[] loadFileHash) throws Exception {
    // The DAP signature is made over the load file hash with the RSA private key.
    return CryptoUtils.rsaMAC(loadFileHash, rsaPrivateKey);
  }

  @Override
  public String toString() {
    byte[] rawModulus = ByteArrayUtils.encodeBigIntegerUnsigned(rsaPrivateKey.getModulus());
    byte[] rawExp = ByteArrayUtils.encodeBigIntegerUnsigned(rsaPrivateKey.getPrivateExponent());
    // Length is the encoded modulus byte count times 8. For example, a 256-byte modulus shows
    // 2048.
    return String.format("RSAVariant1DAPGenerator {\n\tLength: %d\n\tModulus: %s\n\tPrivateExponent: %s\n}", rawModulus.length * 8, StringUtil.toHexString(rawModulus, 2), StringUtil.toHexString(rawExp, 2));
  }

}
