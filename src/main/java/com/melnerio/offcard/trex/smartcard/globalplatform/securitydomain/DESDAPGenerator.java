package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A DAP generator that generates DES MACs over the load file hash to create a
 * DAP.
 */
public class DESDAPGenerator extends AbstractDAPGenerator {

  private byte[] desKey;

  /**
   * Creates a new generator.
   * 
   * @param securityDomain A security domain on the card.
   * @param aDesKey        A 16 or 24 byte DES key.
   */
  public DESDAPGenerator(AID securityDomain, byte[] aDesKey) {
    super(securityDomain);
    // Keys must be 16 or 24 bytes. The check only runs with assertions enabled.
    assert (aDesKey.length == 16 || aDesKey.length == 24) : "Invalid key size";
    // The key is copied, so the caller's array can change without affecting the MAC.
    desKey = Arrays.copyOf(aDesKey, aDesKey.length);
  }

  public DESDAPGenerator(AID securityDomain, SecretKey aDesKey) {
    this(securityDomain, aDesKey.getEncoded());
  }

  @Override
  public byte[] generateSignature(byte[] loadFileHash) throws Exception {
    // The signature is the DES MAC of the hash; the base class wraps it in the E2 TLV.
    return CryptoUtils.desMAC(loadFileHash, desKey);
  }

  @Override
  public String toString() {
    // Length is in bits, so a 16-byte key shows as 128.
    return String.format("DESDAPGenerator {\n\tLength: %d\n\tKey: %s\n}", desKey.length * 8,
        StringUtil.toHexString(desKey, 2));
  }

}
