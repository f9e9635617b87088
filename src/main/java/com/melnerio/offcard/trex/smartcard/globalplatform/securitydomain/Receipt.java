package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.core.data.Bytes;

import java.util.Arrays;

public class Receipt {

    public static final Receipt NO_RECEIPT = new Receipt();

    private byte[] receiptSignature;
    private ConfirmationData confirmationData;

    /**
     * Parse a receipt from card. The confirmationData is interpreted in its {@link ConfirmationData} form.
     * 
     * @param commandResponse
     *            is the response from card
     * @return the corresponding {@link Receipt} object
     */
    public static Receipt parseReceipt(byte[] commandResponse) {
        if ((commandResponse != null) && (commandResponse.length > 1) && (commandResponse[0] != (byte) 0x00)) {
            int pos = 0;
            int length = commandResponse[pos++] & 0xFF;
            if (length > 0x80) {
                pos += (length & 0x7F);
            }
            commandResponse = Arrays.copyOfRange(commandResponse, pos, commandResponse.length);
            pos = 0;
            length = commandResponse[pos++] & 0xFF;
            if (length > 0x80) {
                int nrOfOctetsEncodingLength = length & 0x7F;
                length = 0;
                for (int i = 1; i < pos + nrOfOctetsEncodingLength; i++) {
                    length = (length << 8) | (commandResponse[i] & 0xFF);
                }
                pos += nrOfOctetsEncodingLength;
            }
            byte[] receiptSignature = Arrays.copyOfRange(commandResponse, pos, pos + length);
            byte[] confirmationData = Arrays.copyOfRange(commandResponse, pos + length, commandResponse.length);
            return new Receipt(receiptSignature, confirmationData);
        }
        return NO_RECEIPT;
    }

    private Receipt() {
    }

    /**
     * Create a receipt from an unparsed receiptSignature and confirmationData fields
     * 
     * @param aReceiptSignature
     *            the receipt signature
     * @param theConfirmationData
     *            the unparsed confirmationData
     */
    public Receipt(byte[] aReceiptSignature, byte[] theConfirmationData) {
        this.receiptSignature = aReceiptSignature;
        this.confirmationData = new ConfirmationData(theConfirmationData);
    }

    /**
     * @return the raw receiptSignature data (before internal parsing)
     */
    public byte[] getReceiptSignature() {
        return this.receiptSignature;
    }

    /**
     * @return the parsed object representing the confirmationData
     */
    public ConfirmationData getConfirmationData() {
        return this.confirmationData;
    }

    /**
     * A representation of the binary encoding of the confirmationData as returned by the card
     */
    public final class ConfirmationData {

        private byte[] rawConfirmationData;
        private boolean wellFormed;

        private long confirmationCounter;
        private byte[] sdUniqueData;
        private byte[] tokenIdentifier;
        private byte[] tokenDataDigest;

        private ConfirmationData(byte[] byteConfirmationData) {
            this.rawConfirmationData = byteConfirmationData;
            Bytes dataToParse = new Bytes(byteConfirmationData);
            this.wellFormed = true;
            try {
                int length = dataToParse.extractByteUnsigned(0);
                switch (length) {
                case 2:
                    this.confirmationCounter = dataToParse.extractShortUnsigned(0);
                    length = dataToParse.extractByteUnsigned(0);
                    this.sdUniqueData = dataToParse.extractRange(0, length).toByteArray();
                    if (dataToParse.getLength() == 0) {
                        // we have no more data, we are finished
                        break;
                    }
                    length = dataToParse.extractByteUnsigned(0);
                    this.tokenIdentifier = dataToParse.extractRange(0, length).toByteArray();
                    if (dataToParse.getLength() == 0) {
                        // we have no more data, we are finished
                        break;
                    }
                    length = dataToParse.extractByteUnsigned(0);
                    this.tokenDataDigest = dataToParse.extractRange(0, length).toByteArray();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported confirmation counter encoding");
                }
            } catch (Throwable t) {
                this.wellFormed = false;
            }
        }

        /**
         * @return the raw confirmationData data (before internal parsing)
         */
        public byte[] getRawConfirmationData() {
            return this.rawConfirmationData;
        }

        /**
         * @return <code>false</code> if the confirmationData could not be parsed completely. Only the first data fields could be parsed then.
         */
        public boolean isWellFormed() {
            return this.wellFormed;
        }

        /**
         * @return the confirmation counter
         */
        public long getConfirmationCounter() {
            return this.confirmationCounter;
        }

        public byte[] getSdUniqueData() {
            return this.sdUniqueData;
        }

        /**
         * @return value of the Token Identifier field
         */
        public byte[] getTokenIdentifier() {
            return this.tokenIdentifier;
        }

        /**
         * @return value of the Token Data Digest field
         */
        public byte[] getTokenDataDigest() {
            return this.tokenDataDigest;
        }
    }
}
