package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import java.util.Arrays;

/**
 * Rebuilds the data the card signed from the receipt, then delegates the signature check to a
 * subclass.
 */
public abstract class AbstractReceiptVerifier implements ReceiptVerifier {

  @Override
  public boolean verifyReceipt(byte[] receipt, byte[] additionalData) {
    Receipt parsedReceipt = Receipt.parseReceipt(receipt);
    // A receipt that does not parse counts as not verified, not as an error.
    if (parsedReceipt == Receipt.NO_RECEIPT)
      return false;

    byte[] calculatedReceipt = parsedReceipt.getConfirmationData().getRawConfirmationData();
    int confirmationDataLength = calculatedReceipt.length;
    // The signed data is the raw confirmation data followed by additionalData. For example, 10
    // bytes plus 6 bytes give a 16-byte input with additionalData at offset 10.
    calculatedReceipt = Arrays.copyOf(calculatedReceipt, calculatedReceipt.length + additionalData.length);
    System.arraycopy(additionalData, 0, calculatedReceipt, confirmationDataLength, additionalData.length);

    try {
      return verifyReceiptSignature(parsedReceipt.getReceiptSignature(), calculatedReceipt);
    } catch (Exception e) {
      // Verification failures become unchecked because verifyReceipt declares no exceptions.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Verifies the signature over the calculated receipt.
   * 
   * @param receiptSignature The signature as returned by the card.
   * @param calculatedReceipt The data for which the signature was calculated.
   * @return {@code true} if the receipt is verified.
   * @throws Exception Thrown if an error occurs.
   */
  protected abstract boolean verifyReceiptSignature(byte[] receiptSignature, byte[] calculatedReceipt)
      throws Exception;

}
