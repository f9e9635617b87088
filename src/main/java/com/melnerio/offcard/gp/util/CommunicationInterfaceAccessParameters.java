package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * Implements Contact-less Protocol Parameters structure containing the Communication Interface Access Parameters
 */
public class CommunicationInterfaceAccessParameters implements IBytesSerializable {

    /**
     * Communication Interface Types
     */
    public interface CommunicationInterface {
        Bytes CONTACT_BASED = new Bytes("80");
        Bytes PROXIMITY_BASED = new Bytes("40");
    }

    /**
     * All three tags carry a one-byte length field.
     */
    private static final ITag RestrictionTag = new ByteTag(0x80).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag DefaultTag = new ByteTag(0x81).setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag PerInstanceTag = new ByteTag(0x82).setLengthCodec(ByteLengthCodec.getInstance());

    //tag 80, 81, 82
    private static final ITag[] Tags = new ITag[]{
            RestrictionTag,
            DefaultTag,
            PerInstanceTag
    };

    /**
     * Only assign() sets this to true, when tag 80 or 81 is present. It decides whether toBytes()
     * writes tags 80 and 81 at all.
     */
    private boolean requestedBySD = false;

    /**
     * Communication Interface Access Restriction
     */
    private Bytes restrictionValue;

    /**
     * Communication Interface Access Default
     */
    private Bytes defaultValue;

    /**
     * Communication Interface Access per Instance
     */
    private Bytes instanceValue;

    /**
     * Constructor
     */
    public CommunicationInterfaceAccessParameters() {
    }

    /**
     * Constructor
     */
    public CommunicationInterfaceAccessParameters(Bytes data) {
        assign(data);
    }

    /**
     * Gets whether the Security Domain is the target
     *
     * @return true if the Security Domain is the target
     */
    public boolean isRequestedBySD() {
        return requestedBySD;
    }

    /**
     * Gets Communication Interface Access Restriction Value
     */
    public Bytes getRestrictionValue() {
        return restrictionValue;
    }

    /**
     * Gets Communication Interface Access Default Value
     */
    public Bytes getDefaultValue() {
        return defaultValue;
    }

    /**
     * Gets Communication Interface Access per Instance Value
     */
    public Bytes getInstanceValue() {
        return instanceValue;
    }

    /**
     * Sets whether the Security Domain is the target
     *
     * @param requestedBySD requested by Security Domain
     */
    public void setRequestedBySD(boolean requestedBySD) {
        this.requestedBySD = requestedBySD;
    }

    /**
     * Sets Communication Interface Access Restriction
     *
     * @param restrictionValue One byte Value
     */
    public void setRestrictionValue(Bytes restrictionValue) {
        // Null or empty unsets the value. Any other length than one byte throws. For example,
        // "8040" is rejected.
        if (restrictionValue == null || restrictionValue.isEmpty()) {
            this.restrictionValue = null;
        } else if (restrictionValue.getLength() != 1) {
            throw new IllegalArgumentException("illegal restriction value length.");
        } else {
            this.restrictionValue = new Bytes(restrictionValue);
        }
    }

    /**
     * Sets the Communication Interface Access Default
     *
     * @param defaultValue One byte Value
     */
    public void setDefaultValue(Bytes defaultValue) {
        if (defaultValue == null || defaultValue.isEmpty()) {
            this.defaultValue = null;
        } else if (defaultValue.getLength() != 1) {
            throw new IllegalArgumentException("illegal default value length.");
        } else {
            this.defaultValue = new Bytes(defaultValue);
        }
    }

    /**
     * Sets the Communication Interface Access per Instance
     *
     * @param instanceValue One byte Value
     */
    public void setInstanceValue(Bytes instanceValue) {
        if (instanceValue == null || instanceValue.isEmpty()) {
            this.instanceValue = null;
        } else if (instanceValue.getLength() != 1) {
            throw new IllegalArgumentException("illegal instance value length.");
        } else {
            this.instanceValue = new Bytes(instanceValue);
        }
    }

    /**
     * Assigns data to the CommunicationInterfaceAccessParameters
     *
     * @param data Data to assign
     */
    public void assign(Bytes data) {
        // Values from an earlier assign are dropped first, so tags missing from data leave their
        // field null. Null or empty data leaves everything unset.
        clear();
        if (data != null && !data.isEmpty()) {
            IGenericTlvParser parser = null;
            try {
                parser = new PrototypeGenericTlvParser(Tags);
                GenericTlv[] tlvs = parser.createTlvs(data);
                for (int i = 0; i < tlvs.length; i++) {
                    GenericTlv tlv = tlvs[i];
                    ITag tag = tlv.getTag();
                    // Values are stored as parsed, so the one-byte length rule applies only
                    // through the setters. A repeated tag overwrites the earlier value.
                    if (RestrictionTag.equals(tag)) {
                        restrictionValue = tlv.getValue();
                        // Tags 80 and 81 mark the Security Domain as target. Tag 82 on its own
                        // leaves the flag false, as cleared above.
                        requestedBySD = true;
                    } else if (DefaultTag.equals(tag)) {
                        defaultValue = tlv.getValue();
                        requestedBySD = true;
                    } else if (PerInstanceTag.equals(tag)) {
                        instanceValue = tlv.getValue();
                    } else {
                        throw new IllegalArgumentException("illegal communication interface access parameters field");
                    }
                }
            } catch (IllegalArgumentException e) {
                // The exception keeps its own message, instead of being replaced by the generic
                // one below.
                throw e;
            } catch (Exception e) {
                // Any other parser failure is reported as IllegalArgumentException, so callers
                // handle a single exception type.
                throw new IllegalArgumentException("illegal communication interface access parameters field");
            }
        }
    }

    /**
     * Clears This
     */
    public void clear() {
        requestedBySD = false;
        restrictionValue = null;
        defaultValue = null;
        instanceValue = null;
    }

    /**
     * Gets whether This is empty
     *
     * @return true if this is empty
     */
    public boolean isEmpty() {
        // The requestedBySD flag is not considered. An instance holding only tag 80 or 81 counts
        // as non-empty even when toBytes() would write nothing.
        return restrictionValue == null && defaultValue == null && instanceValue == null;
    }

    /**
     * Converts this into a TLV coded data block.
     *
     * @return Bytes representing This.
     */
    @Override
    public Bytes toBytes() {
        // Output order is always 80, 81, 82, whatever the order of the parsed input.
        Bytes bytes = new Bytes();
        if (requestedBySD) {
            if (restrictionValue != null) {
                bytes.append(new GenericTlv(RestrictionTag, restrictionValue).toBytes());
            }
            if (defaultValue != null) {
                bytes.append(new GenericTlv(DefaultTag, defaultValue).toBytes());
            }
            if (instanceValue != null) {
                bytes.append(new GenericTlv(PerInstanceTag, instanceValue).toBytes());
            }
        } else {
            // Without the SD flag only tag 82 is written. Restriction and default values that are
            // set are left out.
            if (instanceValue != null) {
                bytes.append(new GenericTlv(PerInstanceTag, instanceValue).toBytes());
            }
        }
        return bytes;
    }

    /**
     * Gets formatted string representation
     *
     * @return String representation
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (!isEmpty()) {
            if (requestedBySD) {
                // The target line is printed only when at least one value is set.
                sb.append("Target SD: ").append("\r\n");
            } else {
                sb.append("Target non SD Application: ").append("\r\n");
            }
            if (restrictionValue != null) {
                sb.append("Communication Interface Access Restriction (80): ").append(restrictionValue.toString()).append("\r\n");
            }
            if (defaultValue != null) {
                sb.append("Communication Interface Access Default (81): ").append(defaultValue.toString()).append("\r\n");
            }
            if (instanceValue != null) {
                sb.append("Communication Interface Access per Instance (82): ").append(instanceValue.toString()).append("\r\n");
            }
        }
        return sb.toString();
    }
}
