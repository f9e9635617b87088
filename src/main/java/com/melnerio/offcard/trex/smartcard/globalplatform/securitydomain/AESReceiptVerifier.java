/*
 * Checks a card's receipt with an AES MAC. The MAC is recomputed with the held key over the data
 * that AbstractReceiptVerifier.verifyReceipt builds, then compared with the receipt signature. The
 * key is copied at construction, so later changes to the caller's array have no effect.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A receipt verifier that uses AES MACs.
 */
public class AESReceiptVerifier extends AbstractReceiptVerifier {

  private byte[] aesKey;

  /**
   * Creates a new receipt verifier.
   * 
   * @param anAesKey A 16, 24 or 32 byte AES key.
   */
  public AESReceiptVerifier(byte[] anAesKey) {
    // This check runs only when assertions are enabled; otherwise a key of any length is stored.
    assert (anAesKey.length == 16 || anAesKey.length == 24 || anAesKey.length == 32) : "Invalid key size";
    aesKey = Arrays.copyOf(anAesKey, anAesKey.length);
  }

  public AESReceiptVerifier(SecretKey anAesKey) {
    this(anAesKey.getEncoded());
  }

  @Override
  protected boolean verifyReceiptSignature(byte[] receiptSignature, byte[] calculatedReceipt) throws Exception {
    // Arrays.equals needs equal length and equal bytes, so a signature of another length gives
    // false.
    return Arrays.equals(receiptSignature, CryptoUtils.aesMAC(calculatedReceipt, aesKey));
  }

  @Override
  public String toString() {
    return String.format("AESReceiptVerifier {\n\tLength: %d\n\tKey: %s\n}", aesKey.length * 8,
        StringUtil.toHexString(aesKey, 2));
  }

}
