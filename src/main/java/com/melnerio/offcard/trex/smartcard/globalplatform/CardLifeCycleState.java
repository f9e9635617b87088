package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

/**
 * The CardLifeCycleState describes the possible Life Cycle States of a card.
 * */

public enum CardLifeCycleState implements ByteSequence {

    /** State bits of {@code OP_READY} */
    OP_READY(0x01),
    /** State bits of {@code INITIALIZED} */
    INITIALIZED(0x07),
    /** State bits of {@code SECURED} */
    SECURED(0x0F),
    /** State bits of {@code CARD_LOCKED} */
    CARD_LOCKED(0x7F),
    /** State bits of {@code TERMINATED} */
    TERMINATED(0xFF);

    private final int stateBits;

    /**
     * @param stateBits the bitmask of the state.
     */
    private CardLifeCycleState(int stateBits) {
        // Kept within 0..255, so getBits is never negative and toByteArray gives the same byte
        // back.
        this.stateBits = stateBits & 0x000000FF;
    }

    /** @return bitmask according to state. */
    public final int getBits() {
        return this.stateBits;
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.data.ByteSequence#toByteArray()
     */
    public final byte[] toByteArray() {
        return new byte[] {(byte)this.stateBits};
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.data.ByteSequence#getLength()
     */
    public final int getLength() {
        return 1;
    }

    /**
     * Resolve the {@link CardLifeCycleState} matching the given bits.
     *
     * @param stateBits a bit mask of the State.
     *
     * @return the {@link CardLifeCycleState} matching the given bit mask.
    */
    public static CardLifeCycleState getClosestMatchingState(int stateBits) {
        // Each state's bits contain all lower states' bits. The checks therefore run from lowest
        // to highest, and the last match wins. For example, 0x0F gives SECURED, 0x03 gives
        // OP_READY and 0x7F gives CARD_LOCKED. Any value with bit 0x01 clear gives null. Only the
        // low 8 bits count.
        CardLifeCycleState result = null;
        if((stateBits & 0x01) == 0x01) {
            result = OP_READY;
        }
        if((stateBits & 0x07) == 0x07) {
            result = INITIALIZED;
        }
        if((stateBits & 0x0F) == 0x0F) {
            result = SECURED;
        }
        if((stateBits & 0x7F) == 0x7F) {
            result = CARD_LOCKED;
        }
        if((stateBits & 0xFF) == 0xFF) {
            result = TERMINATED;
        }
        return result;
    }
}
