package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

/**
 * ImplicitSelectionParameter representing the global application management / implicit selection mode flags.
 */
public class ImplicitSelectionParameter implements ByteSequence {
    /** The actual parameter byte containing all options. */
    byte parameter;
    public static final int RF_PROTOCOL_INFORMATION_BASED = 0x1F;

    /**
     * Instantiates a new implicit selection parameter.
     *
     * @param contactless selectOnContactless.
     * @param contacted selectOnContacted.
     * @param logicalChannel the logical channel number defined or that {@value #RF_PROTOCOL_INFORMATION_BASED}
     *        for RF protocol information based selection.
     */
    public ImplicitSelectionParameter(boolean contactless, boolean contacted, int logicalChannel) {
        // The value 0x1F (RF protocol based) is accepted only with contactless set and contacted
        // clear. Any other channel must be in 0..19.
        if(logicalChannel == RF_PROTOCOL_INFORMATION_BASED && (!contactless || contacted)) {
            throw new IllegalArgumentException(
                "RF protocol information based selection only allowed for contactless");
        }
        else if(logicalChannel != RF_PROTOCOL_INFORMATION_BASED && (logicalChannel < 0 || logicalChannel > 19)) {
            throw new IllegalArgumentException("logicalChannel=" + logicalChannel + " not in [0..19]");
        }
        // Layout: bit 0x80 is contactless, 0x40 is contacted, and the low 5 bits are the channel.
        // For example, (true, false, 3) gives 0x83, and (true, false, 0x1F) gives 0x9F.
        this.parameter = (byte)((contactless ? 0x80 : 0)
            | (contacted ? 0x40 : 0)
            | (logicalChannel & 0x1F));
    }

    /**
     * Gets the selectOnContactless flag.
     *
     * @return the selectOnContactless flag.
     */
    public boolean getSelectOnContactless() {
        return (this.parameter & 0x80) != 0;
    }

    /**
     * Sets the selectOnContactless flag.
     *
     * @param contactless Indicates whether to select when a contactless connection is active
     */
    public void setSelectOnContactless(boolean contactless) {
        // Clearing contactless also resets an RF-based channel to 0, so 0x1F never remains without
        // contactless.
        this.parameter &= ~0x80;
        if(contactless) {
            this.parameter |= 0x80;
        }
        else if((this.parameter & 0x1F) == RF_PROTOCOL_INFORMATION_BASED) {
            // The byte mask ~0x1F keeps only the two flag bits and the unused bit 0x20.
            this.parameter &= ~((byte)0x1F);
        }
    }

    /**
     * Gets the selectOnContacted flag.
     *
     * @return the selectOnContacted flag.
     */
    public boolean getSelectOnContacted() {
        return (this.parameter & 0x40) != 0;
    }

    /**
     * Sets the selectOnContacted flag.
     *
     *@param contacted Indicates whether to select when a contacted connection is active
     */
    public void setSelectOnContacted(boolean contacted) {
        this.parameter &= ~0x40;
        if(contacted) {
            this.parameter |= 0x40;
            // Setting contacted also drops an RF-based channel to 0, because 0x1F is only allowed
            // with contactless alone.
            if((this.parameter & 0x1F) == RF_PROTOCOL_INFORMATION_BASED) {
                this.parameter &= ~((byte)0x1F);
            }
        }
    }

    /**
     * Gets the logical channel.
     *
     * @return the actual authorized logical channel number.
     */
    public int getLogicalChannel() {
        // The mask removes the sign extension of the byte, so the result is 0..31.
        return this.parameter & 0x1F;
    }

    /**
     * Sets the logical channel.
     *
     * @param logicalChannel the new actual authorized logical channel number
     */
    public void setLogicalChannel(int logicalChannel) {
        // The test on 0xC0 requires contactless set and contacted clear before 0x1F is allowed.
        if(logicalChannel == RF_PROTOCOL_INFORMATION_BASED
            && (this.parameter & 0xC0) != 0x80) {
            throw new IllegalArgumentException(
                "RF protocol information based selection only allowed for contactless");
        }
        else if(logicalChannel != RF_PROTOCOL_INFORMATION_BASED && (logicalChannel < 0 || logicalChannel > 19)) {
            throw new IllegalArgumentException("logicalChannel=" + logicalChannel + " not in [0..19]");
        }
        // Keeps the upper three bits and replaces only the channel bits.
        this.parameter = (byte)((this.parameter & (byte)~0x1F) | (logicalChannel & 0x1F));
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.data.ByteSequence#toByteArray()
     */
    @Override
    public byte[] toByteArray() {
        return new byte[] {this.parameter};
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.data.ByteSequence#getLength()
     */
    @Override
    public int getLength() {
        return 1;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("ImplicitSelectionParameter[");
        int lc = this.getLogicalChannel();
        if(this.getSelectOnContactless()) {
            result.append("Contactless I/O, ");
        }
        if(this.getSelectOnContacted()) {
            result.append("Contacted I/O, ");
        }
        // Channel 0x1F is shown as text, and any other channel as its number.
        result.append(lc == RF_PROTOCOL_INFORMATION_BASED ? "RF protocol information based" : lc);
        result.append(']');
        return result.toString();
    }
}
