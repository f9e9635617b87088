package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.interfaces.ECPrivateKey;

/**
 * A token generator that creates ECDSA signatures.
 */
public class ECDSATokenGenerator extends AbstractTokenGenerator {

  private ECPrivateKey ecPrivateKey;

  /**
   * Creates a new generator using the provided private EC key.
   * 
   * @param anECPrivateKey  The private EC key.
   */
  public ECDSATokenGenerator(ECPrivateKey anECPrivateKey) {
    // The key is stored as given; the curve comes from the key's parameters.
    this.ecPrivateKey = anECPrivateKey;
  }

  @Override
  public byte[] generateToken(byte[] payload) throws Exception {
    // The token is an ECDSA signature over the whole payload, including any header built by the
    // base class.
    return CryptoUtils.ecDSAMAC(payload, ecPrivateKey);    
  }

  @Override
  public String toString() {
    byte[] rawS = ByteArrayUtils.encodeBigIntegerUnsigned(ecPrivateKey.getS());
    // Length is the bit length of the curve order, not of S.
    return String.format("ECDSATokenGenerator {\n\tLength: %d\n\tS: %s\n}", ecPrivateKey.getParams().getOrder().bitLength(), StringUtil.toHexString(rawS, 2));
  }

}
