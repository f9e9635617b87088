/*
 * A single shared instance accepts only a receipt of exactly one zero byte, whatever the
 * additional data.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

public final class EmptyReceiptVerifier implements ReceiptVerifier {

  public static final EmptyReceiptVerifier EMPTY_RECEIPT_VERIFIER = new EmptyReceiptVerifier();

  private EmptyReceiptVerifier() {
  }

  @Override
  public boolean verifyReceipt(byte[] receipt, byte[] additionalData) {
    return receipt.length == 1 && receipt[0] == 0;
  }

}
