package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A token generator that creates AES MACs.
 */
public class AESTokenGenerator extends AbstractTokenGenerator {

  private byte[] aesKey;

  /**
   * Creates a new token generator using AES MACs.
   * 
   * @param anAesKey A 16, 24 or 32 byte AES key.
   */
  public AESTokenGenerator(byte[] anAesKey) {
    // Keys must be 16, 24 or 32 bytes. The check only runs with assertions enabled.
    assert (anAesKey.length == 16 || anAesKey.length == 24 || anAesKey.length == 32) : "Invalid key size";
    // The key is copied, so the caller's array can change without affecting tokens.
    aesKey = Arrays.copyOf(anAesKey, anAesKey.length);
  }

  public AESTokenGenerator(SecretKey anAesKey) {
    this(anAesKey.getEncoded());
  }

  @Override
  public byte[] generateToken(byte[] payload) throws Exception {
    // The token is the AES MAC of the whole payload, including any header built by the base class.
    return CryptoUtils.aesMAC(payload, aesKey);
  }

  @Override
  public String toString() {
    return String.format("AESTokenGenerator {\n\tLength: %d\n\tKey: %s\n}", aesKey.length * 8,
        StringUtil.toHexString(aesKey, 2));
  }

}
