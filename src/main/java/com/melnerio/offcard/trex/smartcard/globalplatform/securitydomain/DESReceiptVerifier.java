/*
 * Checks a card's receipt with a DES MAC. CryptoUtils.desMAC is run with the held 16 or 24 byte
 * key over the confirmation data plus the additional data joined by the superclass, and the result
 * is compared with the receipt signature.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A receipt verifier that uses DES MACs.
 */
public class DESReceiptVerifier extends AbstractReceiptVerifier {

  private byte[] desKey;

  /**
   * Creates a new receipt verifier.
   * 
   * @param aDesKey A 16 or 24 byte DES key.
   */
  public DESReceiptVerifier(byte[] aDesKey) {
    // This check applies only with assertions enabled.
    assert (aDesKey.length == 16 || aDesKey.length == 24) : "Invalid key size";
    desKey = Arrays.copyOf(aDesKey, aDesKey.length);
  }

  public DESReceiptVerifier(SecretKey aDesKey) {
    this(aDesKey.getEncoded());
  }

  @Override
  protected boolean verifyReceiptSignature(byte[] receiptSignature, byte[] calculatedReceipt)
      throws GeneralSecurityException {
    // verifyReceipt wraps a GeneralSecurityException from the MAC as IllegalStateException. A
    // signature of a different length just yields false.
    return Arrays.equals(receiptSignature, CryptoUtils.desMAC(calculatedReceipt, desKey));
  }

  @Override
  public String toString() {
    return String.format("DESReceiptVerifier {\n\tLength: %d\n\tKey: %s\n}", desKey.length * 8,
        StringUtil.toHexString(desKey, 2));
  }

}
