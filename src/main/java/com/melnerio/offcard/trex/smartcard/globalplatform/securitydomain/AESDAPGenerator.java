package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A DAP generator that generates AES MACs over the load file hash to create a
 * DAP.
 */
public class AESDAPGenerator extends AbstractDAPGenerator {

  private byte[] aesKey;

  /**
   * Creates a new generator.
   * 
   * @param securityDomain A security domain on the card.
   * @param anAesKey       A 16, 24 or 32 byte AES key.
   */
  public AESDAPGenerator(AID securityDomain, byte[] anAesKey) {
    super(securityDomain);
    // Keys must be 16, 24 or 32 bytes. The assert only runs when assertions are enabled.
    assert (anAesKey.length == 16 || anAesKey.length == 24 || anAesKey.length == 32) : "Invalid key size";
    // The key is copied, so later changes to the caller's array do not alter the key used for the
    // MAC.
    aesKey = Arrays.copyOf(anAesKey, anAesKey.length);
  }

  public AESDAPGenerator(AID securityDomain, SecretKey anAesKey) {
    // The encoded key bytes must meet the same length rule as the byte-array constructor.
    this(securityDomain, anAesKey.getEncoded());
  }

  @Override
  public byte[] generateSignature(byte[] loadFileHash) throws Exception {
    return CryptoUtils.aesMAC(loadFileHash, aesKey);
  }

  @Override
  public String toString() {
    return String.format("AESDAPGenerator {\n\tLength: %d\n\tKey: %s\n}", aesKey.length * 8,
        StringUtil.toHexString(aesKey, 2));
  }

}
