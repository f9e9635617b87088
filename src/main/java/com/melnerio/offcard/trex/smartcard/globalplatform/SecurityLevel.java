package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

/**
 * a GlobalPlatform secure channel security level
 */
public enum SecurityLevel implements ByteSequence {
    /**
     * no security flags set
     */
    NO_SECURITY(-1),
    /**
     * authenticated
     */
    AUTHENTICATED(0),
    /**
     * signed
     */
    SIGNED(0x01),
    /**
     * encrypted
     */
    ENCRYPTED(0x03),
    /**
     * command & response signed
     */
    FULLY_SIGNED(0x11),
    /**
     * response signed & command encrypted
     */
    ENCRYPTED_RESPONSE_SIGNED(0x13),
    /**
     * response & command encrypted
     */
    FULLY_ENCRYPTED(0x33);

    /**
     * constructor
     *
     * @param bits security level bitmask
     */
    SecurityLevel(int bits) {
        // Each level is a bitmask. AUTHENTICATED is 0, so every level except NO_SECURITY includes it.
        this.level = bits;
    }

    /**
     * returns the internal bitmask representation of this security level
     *
     * @return security level bitmask
     */
    public final int getBits() {
        return level;
    }

    /**
     * @param securityLevel security level requested
     * @return true if and only if <code>this</code> level contains the features of <code>securityLevel</code>
     */
    public boolean includes(SecurityLevel securityLevel) {
        if (this == NO_SECURITY) {
            return securityLevel == NO_SECURITY;
        }
        int ownBits = this.getBits();
        int levelBits = securityLevel.getBits();
        // For example, FULLY_ENCRYPTED (0x33) includes ENCRYPTED_RESPONSE_SIGNED (0x13) because
        // 0x33 & 0x13 = 0x13. ENCRYPTED (0x03) does not include FULLY_SIGNED (0x11) because 0x03 &
        // 0x11 = 0x01.
        return (ownBits & levelBits) == levelBits;
    }

    /**
     * @see #getLength()
     */
    @Override
    public final byte[] toByteArray() {
        // no security has no byte representation
        return this != NO_SECURITY ? new byte[]{(byte)level} : new byte[0];
    }

    /**
     * returns the length of the security level value (in bytes)
     * <p>
     * returns 1 unless security level is {@link #NO_SECURITY}
     * 
     * @return security level bitmask length
     */
    @Override
    public final int getLength() {
        // This length must match toByteArray(): one byte holding the bitmask, whose values all fit
        // in a byte, and none for NO_SECURITY.
        return this != NO_SECURITY ? 1 : 0;
    }

    /**
     * bitmask storing the security levels
     */
    private final int level;
}
