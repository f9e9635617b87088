package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.interfaces.ECPrivateKey;

/**
 * A DAP generator that provides ECDSA DAPs.
 */
public class ECDSADAPGenerator extends AbstractDAPGenerator {

  private ECPrivateKey ecPrivateKey;

  /**
   * Creates a new generator using the provided private EC key.
   * 
   * @param securityDomain  The security domain on the card.
   * @param anECPrivateKey  The private EC key
   */
  public ECDSADAPGenerator(AID securityDomain, ECPrivateKey anECPrivateKey) {
    super(securityDomain);
    // The key is stored as given with no size check; the curve comes from the key's parameters.
    this.ecPrivateKey = anECPrivateKey;
  }

  @Override
  public byte[] generateSignature(byte[] loadFileHash) throws Exception {
    // The DAP signature is made over the load file hash with the EC private key.
    return CryptoUtils.ecDSAMAC(loadFileHash, ecPrivateKey);
  }

  @Override
  public String toString() {
    byte[] rawS = ByteArrayUtils.encodeBigIntegerUnsigned(ecPrivateKey.getS());
    // Length is the bit length of the curve order, not the byte length of S. For example, a curve
    // with a 256-bit order shows 256.
    return String.format("ECDSADAPGenerator {\n\tLength: %d\n\tS: %s\n}", ecPrivateKey.getParams().getOrder().bitLength(), StringUtil.toHexString(rawS, 2));
  }

}
