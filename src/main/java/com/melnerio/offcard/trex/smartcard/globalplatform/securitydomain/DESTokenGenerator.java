package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A token generator that creates DES MACs.
 */
public class DESTokenGenerator extends AbstractTokenGenerator {

  private byte[] desKey;

  /**
   * Creates a new token generator using DES MACs.
   * 
   * @param aDesKey A 16 or 24 byte DES key.
   */
  public DESTokenGenerator(byte[] aDesKey) {
    // Keys must be 16 or 24 bytes. The check only runs with assertions enabled.
    assert (aDesKey.length == 16 || aDesKey.length == 24) : "Invalid key size";
    // The key is copied, so the caller's array can change without affecting tokens.
    desKey = Arrays.copyOf(aDesKey, aDesKey.length);
  }

  public DESTokenGenerator(SecretKey aDesKey) {
    this(aDesKey.getEncoded());
  }

  @Override
  public byte[] generateToken(byte[] payload) throws Exception {
    // The token is the DES MAC of the whole payload, including any header built by the base class.
    return CryptoUtils.desMAC(payload, desKey);
  }

  @Override
  public String toString() {
    return String.format("DESTokenGenerator {\n\tLength: %d\n\tKey: %s\n}", desKey.length * 8,
        StringUtil.toHexString(desKey, 2));
  }

}
