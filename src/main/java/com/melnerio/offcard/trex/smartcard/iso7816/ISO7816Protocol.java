package com.melnerio.offcard.trex.smartcard.iso7816;

/**
 * an ISO/IEC 7816-3 transmission protocol a card offers in its ATR (TDi, TA2) and a PPS selects (PPS0)
 */
public enum ISO7816Protocol {
    /**
     * T=0, half duplex transmission of characters
     */
    T0(0),
    /**
     * T=1, half duplex transmission of blocks
     */
    T1(1),
    /**
     * T=14, not standardized by ISO/IEC JTC 1/SC 17
     */
    T14(14);

    private final int number;

    ISO7816Protocol(int number) {
        this.number = number;
    }

    /**
     * returns the protocol number T as coded in the low nibble of TDi, TA2 and PPS0
     *
     * @return protocol number (0, 1 or 14)
     */
    public int getProtocolNumber() {
        return number;
    }
}
