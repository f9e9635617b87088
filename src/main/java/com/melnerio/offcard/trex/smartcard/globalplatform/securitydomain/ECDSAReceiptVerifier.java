/*
 * Checks a card's receipt by verifying its signature as ECDSA with a held public key. The signed
 * data is the confirmation data plus the additional data, joined by AbstractReceiptVerifier.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.ECMath;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.interfaces.ECPublicKey;

/**
 * A receipt verifier that uses ECDSAs.
 */
public class ECDSAReceiptVerifier extends AbstractReceiptVerifier {

  private ECPublicKey ecPublicKey;

  /**
   * Creates a new receipt verifier.
   * 
   * @param anECPublicKey  The public EC key
   */
  public ECDSAReceiptVerifier(ECPublicKey anECPublicKey) {
    this.ecPublicKey = anECPublicKey;
  }

  @Override
  protected boolean verifyReceiptSignature(byte[] receiptSignature, byte[] calculatedReceipt) throws Exception {
    // The arguments run the other way from the MAC verifiers: data first, then the signature.
    return CryptoUtils.verifyEcDSAMAC(calculatedReceipt, receiptSignature, ecPublicKey);
  }

  @Override
  public String toString() {
    // Length reports the bit length of the curve order, not the size of the encoded point.
    byte[] rawW = ECMath.ecPoint2ANSIx962Uncompressed(ecPublicKey.getW(), ecPublicKey.getParams());
    return String.format("ECDSAReceiptVerifier {\n\tLength: %d\n\tW: %s\n}", ecPublicKey.getParams().getOrder().bitLength(), StringUtil.toHexString(rawW, 2));
  }
}
