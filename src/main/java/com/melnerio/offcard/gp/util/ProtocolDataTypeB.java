/*
 * Holds the Type B protocol parameters as ten byte fields, five values and five matching masks,
 * and converts them to and from a nested TLV encoding. assign parses a top-level A0 template into
 * the value fields and an A1 template into the mask fields. Each child goes through the matching
 * public setter, so parsed data meets the same length checks as direct calls. toBytes reverses
 * this: it writes A0 from the non-empty values and, only when requestedByOpen is false, A1 from
 * the non-empty masks. The requestedByOpen flag is shared state: assign derives it from whether A1
 * is present, and isEmpty, toBytes and toString all consult it.
 */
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
 * The class {@link ProtocolDataTypeB} represents the Protocol Data for Type B.
 **/
public class ProtocolDataTypeB implements IBytesSerializable {

    /**
     * Tags of the five child elements 80 to 84, each given the shared ByteLengthCodec instance;
     * the same five objects identify children inside both the value template and the mask
     * template.
     */
    private static final ITag PupiTag = new ByteTag(0x80)
            .setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag AfiTag = new ByteTag(0x81)
            .setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag AtqbTag = new ByteTag(0x82)
            .setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag ApplDataTag = new ByteTag(0x83)
            .setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag MaxRateTag = new ByteTag(0x84)
            .setLengthCodec(ByteLengthCodec.getInstance());
    /**
     * Template tags A0 and A1, created with the extra true argument; A0 carries the value elements
     * and A1 the mask elements. assign reads the children of A0 with getChildren but parses the
     * raw value of A1 again with a separate parser.
     */
    private static final ITag A0Tag = new ByteTag(0xA0, true)
            .setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag A1Tag = new ByteTag(0xA1, true)
            .setLengthCodec(ByteLengthCodec.getInstance());
    /**
     * Used only by the parser that assign builds for the content of an A1 template.
     */
    private static final ITag innerTags[] = new ITag[]{PupiTag, AfiTag,
            AtqbTag, ApplDataTag, MaxRateTag};
    /**
     * Top-level tags given to the parser in assign; any other top-level tag found in the data is
     * rejected by the loop there.
     */
    private static final ITag Tags[] = new ITag[]{A0Tag, A1Tag};
    /**
     * Decides whether the mask fields take part in serialization, emptiness and the readable form.
     * clear does not touch it, so after the default constructor it holds the Java default false,
     * and assign sets it only when the data is non-empty.
     */
    private boolean requestedByOpen;
    /**
     * Value fields for the A0 template; an empty Bytes means the element is absent, and toBytes
     * leaves it out.
     */
    private Bytes pseudoUniquePiccIdentifier;
    private Bytes applicationFamilyIdentifier;
    private Bytes answerToRequest;
    private Bytes higherLayerResponse;
    private Bytes maxDataRate;
    /**
     * Mask fields for the A1 template, parallel to the five value fields above and checked against
     * the same lengths.
     */
    private Bytes pseudoUniquePiccIdentifierMask;
    private Bytes applicationFamilyIdentifierMask;
    private Bytes answerToRequestMask;
    private Bytes higherLayerResponseMask;
    private Bytes maxDataRateMask;

    /**
     * Constructs a {@link ProtocolDataTypeB}.
     **/
    public ProtocolDataTypeB() {
        // Fills every byte field with an empty Bytes so the getters and isEmpty never meet null.
        clear();
    }

    /**
     * Constructs a {@link ProtocolDataTypeB} from the given data representation
     * {@link Bytes}.
     *
     * @param data The data representation as {@link Bytes}.
     **/
    public ProtocolDataTypeB(Bytes data) {
        // assign begins with clear, so the fields are initialized here as well, and a null or
        // empty argument leaves an empty object.
        assign(data);
    }

    /**
     * Returns <code>true</code> if the data is requested by open - <code>false</code> otherwise.
     *
     * @return <code>true</code> if the data is requested by open - <code>false</code> otherwise.
     **/
    public boolean isRequestedByOpen() {
        return requestedByOpen;
    }

    /**
     * Returns pseudo unique PICC identifier.
     *
     * @return pseudo unique PICC identifier.
     **/
    public Bytes getPseudoUniquePiccIdentifier() {
        return pseudoUniquePiccIdentifier;
    }

    /**
     * Returns application family identifier.
     *
     * @return application family identifier.
     **/
    public Bytes getApplicationFamilyIdentifier() {
        return applicationFamilyIdentifier;
    }

    /**
     * Returns answer to request.
     *
     * @return answer to request.
     **/
    public Bytes getAnswerToRequest() {
        return answerToRequest;
    }

    /**
     * Returns higher layer response.
     *
     * @return higher layer response.
     **/
    public Bytes getHigherLayerResponse() {
        return higherLayerResponse;
    }

    /**
     * Returns maximum data rate.
     *
     * @return maximum data rate.
     **/
    public Bytes getMaxDataRate() {
        return maxDataRate;
    }

    /**
     * Returns pseudo unique PICC identifier mask.
     *
     * @return pseudo unique PICC identifier mask.
     **/
    public Bytes getPseudoUniquePiccIdentifierMask() {
        return pseudoUniquePiccIdentifierMask;
    }

    /**
     * Returns application family identifier mask.
     *
     * @return application family identifier mask.
     **/
    public Bytes getApplicationFamilyIdentifierMask() {
        return applicationFamilyIdentifierMask;
    }

    /**
     * Returns answer to request mask.
     *
     * @return answer to request mask.
     **/
    public Bytes getAnswerToRequestMask() {
        return answerToRequestMask;
    }

    /**
     * Returns higher layer response mask.
     *
     * @return higher layer response mask.
     **/
    public Bytes getHigherLayerResponseMask() {
        return higherLayerResponseMask;
    }

    /**
     * Returns maximum data rate mask.
     *
     * @return maximum data rate mask.
     **/
    public Bytes getMaxDataRateMask() {
        return maxDataRateMask;
    }

    /**
     * Sets whether the data is requested by open or not.
     *
     * @param requestedByOpen <code>true</code> - if the data is requested by open.<br>
     **/
    public void setRequestedByOpen(boolean requestedByOpen) {
        this.requestedByOpen = requestedByOpen;
    }

    /**
     * Sets the pseudo unique PICC identifier.
     *
     * @param pseudoUniquePiccIdentifier pseudo unique PICC identifier.
     **/
    public void setPseudoUniquePiccIdentifier(Bytes pseudoUniquePiccIdentifier) {
        // Null or empty clears the field, and only lengths 1 and 5 are kept; for example, a 2-byte
        // value throws with the message Illegal PUPI length.
        if (pseudoUniquePiccIdentifier == null
                || pseudoUniquePiccIdentifier.isEmpty()) {
            this.pseudoUniquePiccIdentifier = new Bytes();
        } else if (pseudoUniquePiccIdentifier.getLength() == 1
                || pseudoUniquePiccIdentifier.getLength() == 5) {
            this.pseudoUniquePiccIdentifier = new Bytes(
                    pseudoUniquePiccIdentifier);
        } else {
            throw new IllegalArgumentException("Illegal PUPI length.");
        }
    }

    /**
     * Sets the application family identifier.
     *
     * @param applicationFamilyIdentifier application family identifier.
     **/
    public void setApplicationFamilyIdentifier(Bytes applicationFamilyIdentifier) {
        // Exactly one byte is accepted; null or empty stores an empty Bytes, and any longer input
        // throws.
        if (applicationFamilyIdentifier == null
                || applicationFamilyIdentifier.isEmpty()) {
            this.applicationFamilyIdentifier = new Bytes();
        } else if (applicationFamilyIdentifier.getLength() == 1) {
            this.applicationFamilyIdentifier = new Bytes(
                    applicationFamilyIdentifier);
        } else {
            throw new IllegalArgumentException("Illegal AFI length.");
        }
    }

    /**
     * Sets the answer to request.
     *
     * @param answerToRequest answer to request.
     **/
    public void setAnswerToRequest(Bytes answerToRequest) {
        // Length must be 4 bytes, or the argument must be null or empty to clear the field.
        if (answerToRequest == null || answerToRequest.isEmpty()) {
            this.answerToRequest = new Bytes();
        } else if (answerToRequest.getLength() == 4) {
            this.answerToRequest = new Bytes(answerToRequest);
        } else {
            throw new IllegalArgumentException("Illegal ATQB length.");
        }
    }

    /**
     * Sets the higher layer response.
     *
     * @param higherLayerResponse higher layer response.
     **/
    public void setHigherLayerResponse(Bytes higherLayerResponse) {
        // Has no length rule, so any length reaches the field, including a child 83 element passed
        // in by assign.
        this.higherLayerResponse = new Bytes(higherLayerResponse);
    }

    /**
     * Sets the maximum data rate.
     *
     * @param maxDataRate maximum data rate.
     **/
    public void setMaxDataRate(Bytes maxDataRate) {
        // Length must be 3 bytes; null or empty clears the field.
        if (maxDataRate == null || maxDataRate.isEmpty()) {
            this.maxDataRate = new Bytes();
        } else if (maxDataRate.getLength() == 3) {
            this.maxDataRate = new Bytes(maxDataRate);
        } else {
            throw new IllegalArgumentException("Illegal MaxDataRate length.");
        }
    }

    /**
     * Sets the pseudo unique PICC identifier mask.
     *
     * @param pseudoUniquePiccIdentifierMask pseudo unique PICC identifier mask.
     **/
    public void setPseudoUniquePiccIdentifierMask(
            Bytes pseudoUniquePiccIdentifierMask) {
        // Same rule as the value it masks: 1 or 5 bytes, or null or empty to clear the field.
        if (pseudoUniquePiccIdentifierMask == null
                || pseudoUniquePiccIdentifierMask.isEmpty()) {
            this.pseudoUniquePiccIdentifierMask = new Bytes();
        } else if (pseudoUniquePiccIdentifierMask.getLength() == 1
                || pseudoUniquePiccIdentifierMask.getLength() == 5) {
            this.pseudoUniquePiccIdentifierMask = new Bytes(
                    pseudoUniquePiccIdentifierMask);
        } else {
            throw new IllegalArgumentException("Illegal PUPI Mask length.");
        }
    }

    /**
     * Sets the application family identifier mask.
     *
     * @param applicationFamilyIdentifierMask application family identifier mask.
     **/
    public void setApplicationFamilyIdentifierMask(
            Bytes applicationFamilyIdentifierMask) {
        // One byte, or null or empty to clear the field, matching the rule for the AFI value.
        if (applicationFamilyIdentifierMask == null
                || applicationFamilyIdentifierMask.isEmpty()) {
            this.applicationFamilyIdentifierMask = new Bytes();
        } else if (applicationFamilyIdentifierMask.getLength() == 1) {
            this.applicationFamilyIdentifierMask = new Bytes(
                    applicationFamilyIdentifierMask);
        } else {
            throw new IllegalArgumentException("Illegal AFI Mask length.");
        }
    }

    /**
     * Sets the answer to request mask.
     *
     * @param answerToRequestMask answer to request mask.
     **/
    public void setAnswerToRequestMask(Bytes answerToRequestMask) {
        // Four bytes, matching the length of the ATQB value.
        if (answerToRequestMask == null || answerToRequestMask.isEmpty()) {
            this.answerToRequestMask = new Bytes();
        } else if (answerToRequestMask.getLength() == 4) {
            this.answerToRequestMask = new Bytes(answerToRequestMask);
        } else {
            throw new IllegalArgumentException("Illegal ATQB Mask length.");
        }
    }

    /**
     * Sets the higher layer response mask.
     *
     * @param higherLayerResponseMask higher layer response mask.
     **/
    public void setHigherLayerResponseMask(Bytes higherLayerResponseMask) {
        // Any non-empty length is kept, and null or empty stores an empty Bytes.
        if (higherLayerResponseMask == null
                || higherLayerResponseMask.isEmpty()) {
            this.higherLayerResponseMask = new Bytes();
        } else {
            this.higherLayerResponseMask = new Bytes(higherLayerResponseMask);
        }
    }

    /**
     * Sets the maximum data rate mask.
     *
     * @param maxDataRateMask maximum data rate mask.
     **/
    public void setMaxDataRateMask(Bytes maxDataRateMask) {
        // Three bytes, matching the length of the max data rate value.
        if (maxDataRateMask == null || maxDataRateMask.isEmpty()) {
            this.maxDataRateMask = new Bytes();
        } else if (maxDataRateMask.getLength() == 3) {
            this.maxDataRateMask = new Bytes(maxDataRateMask);
        } else {
            throw new IllegalArgumentException("Illegal MaxDataRate Mask length.");
        }
    }

    /**
     * See {@link IBytesSerializable#assign(Bytes)}.
     **/
    public void assign(Bytes data) {
        // Resets all ten fields first, so values from an earlier assign cannot survive into the
        // new content. If parsing throws part-way, the fields filled before the failure keep their
        // new values.
        clear();
        if (data != null && !data.isEmpty()) {
            try {
                // The parser gets the two template tags plus a ByteTag with no fixed value and the
                // same length codec; the loop below checks the tags of the elements it returns.
                IGenericTlvParser parser = new PrototypeGenericTlvParser(Tags,
                        new ByteTag().setLengthCodec(ByteLengthCodec
                                .getInstance()));
                GenericTlv tlvs[] = null;
                GenericTlv innerTlvs[] = null;
                GenericTlv tlv;
                ITag tag;
                // Starts as true and is set to false by the first pass, which scans every
                // top-level element before any field is set. Input holding only A0 therefore
                // yields true, and input holding A1 yields false wherever A1 appears.
                requestedByOpen = true;
                tlvs = parser.createTlvs(data);
                // an A1 template (masks) means the data was not requested by open
                for (int ii = 0; ii < tlvs.length; ii++) {
                    tlv = tlvs[ii];
                    tag = tlv.getTag();
                    if (A1Tag.equals(tag)) {
                        requestedByOpen = false;
                    }
                }
                // The second pass routes each element by its tag, and anything other than A0 or A1
                // ends parsing with an exception. If A0 appears twice, the later children
                // overwrite the earlier ones through the same setters.
                for (int ii = 0; ii < tlvs.length; ii++) {
                    tlv = tlvs[ii];
                    tag = tlv.getTag();
                    if (A0Tag.equals(tag)) {
                        // A0 children come from the tree the parser already built, whereas A1
                        // below is decoded again from its raw value with innerTags.
                        innerTlvs = tlv.getChildren();
                        for (int i = 0; i < innerTlvs.length; i++) {
                            GenericTlv innerTlv = innerTlvs[i];
                            ITag innerTag = innerTlv.getTag();
                            if (PupiTag.equals(innerTag)) {
                                // Children go through the public setters, so a child 80 of 3 bytes
                                // fails with that setter's message rather than with the generic
                                // one below.
                                setPseudoUniquePiccIdentifier(innerTlv
                                        .getValue());
                            } else if (AfiTag.equals(innerTag)) {
                                setApplicationFamilyIdentifier(innerTlv
                                        .getValue());
                            } else if (AtqbTag.equals(innerTag)) {
                                setAnswerToRequest(innerTlv.getValue());
                            } else if (ApplDataTag.equals(innerTag)) {
                                setHigherLayerResponse(innerTlv.getValue());
                            } else if (MaxRateTag.equals(innerTag)) {
                                setMaxDataRate(innerTlv.getValue());
                            } else {
                                // Any child tag outside 80 to 84 rejects the whole input.
                                throw new IllegalArgumentException(
                                        "Illegal ProtocolDataTypeB A0 parameters field");
                            }
                        }

                    } else if (A1Tag.equals(tag)) {
                        IGenericTlvParser innerParser = new PrototypeGenericTlvParser(
                                innerTags);
                        // The inner parser is built from innerTags alone, without the extra
                        // ByteTag given to the top-level parser.
                        innerTlvs = innerParser.createTlvs(tlv.getValue());
                        for (int i = 0; i < innerTlvs.length; i++) {
                            GenericTlv innerTlv = innerTlvs[i];
                            ITag innerTag = innerTlv.getTag();
                            if (PupiTag.equals(innerTag)) {
                                setPseudoUniquePiccIdentifierMask(innerTlv
                                        .getValue());
                            } else if (AfiTag.equals(innerTag)) {
                                setApplicationFamilyIdentifierMask(innerTlv
                                        .getValue());
                            } else if (AtqbTag.equals(innerTag)) {
                                setAnswerToRequestMask(innerTlv.getValue());
                            } else if (ApplDataTag.equals(innerTag)) {
                                setHigherLayerResponseMask(innerTlv.getValue());
                            } else if (MaxRateTag.equals(innerTag)) {
                                setMaxDataRateMask(innerTlv.getValue());
                            } else {
                                throw new IllegalArgumentException(
                                        "Illegal ProtocolDataTypeB A1 parameters field");
                            }
                        }

                    } else {
                        throw new IllegalArgumentException(
                                "Illegal ProtocolDataTypeB parameters field");
                    }
                }
            } catch (IllegalArgumentException e) {
                // Rethrown unchanged so the specific messages from the setters and the tag checks
                // reach the caller.
                throw e;
            } catch (Exception e) {
                // Any other failure, such as one inside the TLV parser, is reported as a single
                // IllegalArgumentException with a generic message, and the original exception is
                // not attached.
                throw new IllegalArgumentException(
                        "Illegal ProtocolDataTypeB parameter field");
            }
        }
    }

    /**
     * See {@link IBytesSerializable#clear()}.
     **/
    public void clear() {
        // Resets only the ten byte fields; requestedByOpen keeps its value, so a caller that uses
        // clear alone still sees the previous mode.
        pseudoUniquePiccIdentifier = new Bytes();
        applicationFamilyIdentifier = new Bytes();
        answerToRequest = new Bytes();
        higherLayerResponse = new Bytes();
        maxDataRate = new Bytes();
        pseudoUniquePiccIdentifierMask = new Bytes();
        applicationFamilyIdentifierMask = new Bytes();
        answerToRequestMask = new Bytes();
        higherLayerResponseMask = new Bytes();
        maxDataRateMask = new Bytes();
    }

    /**
     * See {@link IBytesSerializable#isEmpty()}.
     **/
    public boolean isEmpty() {
        // When requestedByOpen is true, only the five values decide emptiness; otherwise the five
        // masks must be empty too. For example, with only a mask set, the result is true if
        // requestedByOpen is true and false if it is false.
        boolean a0IsEmpty = false;
        if (pseudoUniquePiccIdentifier.isEmpty()
                && applicationFamilyIdentifier.isEmpty()
                && answerToRequest.isEmpty() && higherLayerResponse.isEmpty()
                && maxDataRate.isEmpty()) {
            a0IsEmpty = true;
        }
        if (isRequestedByOpen()) {
            return a0IsEmpty;
        }
        if (a0IsEmpty && pseudoUniquePiccIdentifierMask.isEmpty()
                && applicationFamilyIdentifierMask.isEmpty()
                && answerToRequestMask.isEmpty()
                && higherLayerResponseMask.isEmpty()
                && maxDataRateMask.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * See {@link IBytesSerializable#toBytes()}.
     **/
    @Override
    public Bytes toBytes() {
        Bytes bytes = new Bytes();
        // Children are appended in the fixed tag order 80 to 84, whatever order assign saw them
        // in, and empty fields are skipped.
        GenericTlv a0Tlv = new GenericTlv(A0Tag);
        GenericTlv a1Tlv;
        if (!pseudoUniquePiccIdentifier.isEmpty()) {
            a0Tlv.appendChild(new GenericTlv(PupiTag,
                    pseudoUniquePiccIdentifier));
        }
        if (!applicationFamilyIdentifier.isEmpty()) {
            a0Tlv
                    .appendChild(new GenericTlv(AfiTag,
                            applicationFamilyIdentifier));
        }
        if (!answerToRequest.isEmpty()) {
            a0Tlv.appendChild(new GenericTlv(AtqbTag, answerToRequest));
        }
        if (!higherLayerResponse.isEmpty()) {
            a0Tlv.appendChild(new GenericTlv(ApplDataTag, higherLayerResponse));
        }
        if (!maxDataRate.isEmpty()) {
            a0Tlv.appendChild(new GenericTlv(MaxRateTag, maxDataRate));
        }
        if (!a0Tlv.isEmpty()) {
            bytes.append(a0Tlv.toBytes());
        }
        // Masks are written only when requestedByOpen is false, so an object built from A0-only
        // input writes no A1 even if mask setters were called afterwards. Example: a one-byte AFI,
        // a four-byte ATQB mask and requestedByOpen false give an A0 holding one 81 element,
        // followed by an A1 holding one 82 element.
        if (!requestedByOpen) {
            a1Tlv = new GenericTlv(A1Tag);
            if (!pseudoUniquePiccIdentifierMask.isEmpty()) {
                a1Tlv.appendChild(new GenericTlv(PupiTag,
                        pseudoUniquePiccIdentifierMask));
            }
            if (!applicationFamilyIdentifierMask.isEmpty()) {
                a1Tlv.appendChild(new GenericTlv(AfiTag,
                        applicationFamilyIdentifierMask));
            }
            if (!answerToRequestMask.isEmpty()) {
                a1Tlv.appendChild(new GenericTlv(AtqbTag, answerToRequestMask));
            }
            if (!higherLayerResponseMask.isEmpty()) {
                a1Tlv.appendChild(new GenericTlv(ApplDataTag,
                        higherLayerResponseMask));
            }
            if (!maxDataRateMask.isEmpty()) {
                a1Tlv.appendChild(new GenericTlv(MaxRateTag, maxDataRateMask));
            }
            if (!a1Tlv.isEmpty()) {
                bytes.append(a1Tlv.toBytes());
            }
        }
        return bytes;
    }

    /**
     * Returns a readable representation of the protocol data.
     **/
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Value lines appear only for non-empty fields, each labelled with its child tag.
        if (!pseudoUniquePiccIdentifier.isEmpty()) {
            sb.append("Pseudo Unique Identifier (80): ").append(
                    pseudoUniquePiccIdentifier.toString());
            sb.append("\r\n");
        }
        if (!applicationFamilyIdentifier.isEmpty()) {
            sb.append("Application Family Identifier (81): ").append(
                    applicationFamilyIdentifier.toString());
            sb.append("\r\n");
        }
        if (!answerToRequest.isEmpty()) {
            sb.append("ATQB (82): ").append(answerToRequest.toString());
            sb.append("\r\n");
        }
        if (!higherLayerResponse.isEmpty()) {
            sb.append("ATS Historical Bytes (83): ").append(
                    higherLayerResponse.toString());
            sb.append("\r\n");
        }
        if (!maxDataRate.isEmpty()) {
            sb.append("Maximum Data Rate (84): ").append(
                    maxDataRate.toString(true));
            sb.append("\r\n");
        }

        // When requestedByOpen is false, all five mask lines are printed even for an empty mask,
        // unlike the value lines above.
        if (!requestedByOpen) {
            sb.append("Pseudo Unique Identifier Mask(80): ");
            sb.append(pseudoUniquePiccIdentifierMask.toString());
            sb.append("\r\n");

            sb.append("Application family Identifier (AFI) Mask (81): ");
            sb.append(applicationFamilyIdentifierMask.toString());
            sb.append("\r\n");

            sb.append("ATQB Mask(82): ");
            sb.append(answerToRequestMask.toString());
            sb.append("\r\n");

            sb.append("ATS Historical Bytes Mask(83): ");
            sb.append(higherLayerResponseMask.toString());
            sb.append("\r\n");

            sb.append("Maximum Data Rate Mask (84): ");
            sb.append(maxDataRateMask.toString(true));
            sb.append("\r\n");
        }
        return sb.toString();
    }

}
