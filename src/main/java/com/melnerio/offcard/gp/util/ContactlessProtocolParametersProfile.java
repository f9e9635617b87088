/*
 * Holds one contactless protocol profile as a nested TLV: the outer tag names the protocol type
 * and its value is a single inner TLV whose tag and value identify the profile. assign parses
 * exactly this two-level shape and stores the three parts as Bytes; toBytes rebuilds it only when
 * all three parts are non-empty. clear sets empty Bytes instead of null, which isEmpty, toString
 * and toBytes rely on.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.BytesTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * Represents the Contactless Protocol Parameters Profile
 */
public class ContactlessProtocolParametersProfile implements IBytesSerializable {

    //Tag of contactless protocol type
    private Bytes protocolTag;

    //Protocol Profile Identifier Tag
    private Bytes protocolIdTag;

    //Protocol Profile Identifier Value
    private Bytes protocolIdValue;

    /**
     * Starts with three empty Bytes so isEmpty and toString can be called at once.
     */
    public ContactlessProtocolParametersProfile() {
        clear();
    }

    /**
     * assign runs clear first, so the fields are non-null here too before parsing fills them.
     */
    public ContactlessProtocolParametersProfile(Bytes data) {
        assign(data);
    }

    public Bytes getProtocolTag() {
        return protocolTag;
    }

    public Bytes getProtocolIdTag() {
        return protocolIdTag;
    }

    public Bytes getProtocolIdValue() {
        return protocolIdValue;
    }

    /**
     * Only a one-byte tag is accepted; the value is stored wrapped in a new Bytes rather than as
     * the caller's object.
     */
    public void setProtocolTag(Bytes protocolTag) {
        if (protocolTag != null) {
            if (protocolTag.getLength() != 1) {
                throw new IllegalArgumentException("Illegal parameter");
            }
        }
        this.protocolTag = new Bytes(protocolTag);
    }

    public void setProtocolIdTag(Bytes protocolIdTag) {
        if (protocolIdTag != null) {
            if (protocolIdTag.getLength() != 1) {
                throw new IllegalArgumentException("Illegal parameter");
            }
        }
        this.protocolIdTag = new Bytes(protocolIdTag);
    }

    /**
     * Stored as given, with no length check and without the new Bytes wrapper used by the two tag
     * setters.
     */
    public void setProtocolIdValue(Bytes protocolIdValue) {
        this.protocolIdValue = protocolIdValue;
    }

    public void assign(Bytes data) {
        clear();
        if (data != null && !data.isEmpty()) {
            IGenericTlvParser parser = null;
            try {
                parser = new PrototypeGenericTlvParser(new ByteTag());
                GenericTlv[] tlvs = parser.createTlvs(data);
                // The outer level must contain exactly one TLV; two or none both throw.
                if (tlvs.length != 1) {
                    throw new IllegalArgumentException("Illegal Contactless Protocol Parameters Profile field");
                }
                setProtocolTag(tlvs[0].getTag().toBytes());
                // The outer value is parsed again with the same parser and must again hold exactly
                // one TLV, whose tag and value become the identifier tag and value.
                GenericTlv[] tlvProfilerValue = parser.createTlvs(tlvs[0].getValue());
                if (tlvProfilerValue.length != 1) {
                    throw new IllegalArgumentException("Illegal Contactless Protocol Profile Identifier field");
                }
                setProtocolIdTag(tlvProfilerValue[0].getTag().toBytes());
                setProtocolIdValue(tlvProfilerValue[0].getValue().toBytes());
            } catch (IllegalArgumentException e) {
                // The length checks above propagate with their own messages; other parser failures
                // become the generic message below.
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("Illegal Contactless Protocol Parameters Profile field");
            }
        }
    }

    public void clear() {
        protocolTag = new Bytes();
        protocolIdTag = new Bytes();
        protocolIdValue = new Bytes();
    }

    public boolean isEmpty() {
        return protocolTag.isEmpty()
                && protocolIdTag.isEmpty()
                && protocolIdValue.isEmpty();
    }

    @Override
    public Bytes toBytes() {
        Bytes result = new Bytes();
        try {
            // Returns empty Bytes when any part is empty, so a partly filled profile encodes to
            // nothing instead of a partial TLV.
            if (protocolTag.isEmpty() || protocolIdTag.isEmpty() || protocolIdValue.isEmpty()) {
                return result;
            }
            GenericTlv tlvProfileValue = new GenericTlv(new ByteTag(protocolIdTag), protocolIdValue.toBytes());
            // The outer value is the whole inner encoding, so its length counts the inner tag and
            // length bytes as well as the identifier value; the outer tag uses BytesTag while the
            // inner one uses ByteTag.
            GenericTlv tlvCppp = new GenericTlv(new BytesTag(protocolTag), tlvProfileValue.toBytes());
            result.append(tlvCppp.toBytes());
            return result;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Illegal Contactless Protocol Parameters Profile field");
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // Each part gets a line only when it is non-empty, so a cleared profile prints an empty
        // string.
        if (!protocolTag.isEmpty()) {
            sb.append("Profile Value for Protocol Type Tag: ").append(protocolTag.toString()).append("\r\n");
        }
        if (!protocolIdTag.isEmpty()) {
            sb.append("Protocol Profile Identifier Tag: ").append(protocolIdTag.toString()).append("\r\n");
        }
        if (!protocolIdValue.isEmpty()) {
            sb.append("Protocol Profile Identifier Value: ").append(protocolIdValue.toString()).append("\r\n");
        }

        return sb.toString();
    }
}
