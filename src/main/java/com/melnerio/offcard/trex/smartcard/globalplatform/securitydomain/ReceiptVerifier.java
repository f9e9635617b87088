package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * checks a receipt a card returns for a delegated management command
 */
public interface ReceiptVerifier {

    /**
     * Verifies a receipt.
     * 
     * @param receipt the receipt the card returned
     * @param additionalData the data the receipt was computed over besides the confirmation counter and card data
     * @return true if the receipt is correct
     */
    public abstract boolean verifyReceipt(byte[] receipt, byte[] additionalData);
}
