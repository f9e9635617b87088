package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

/**
 * An AID (Application Identifier) is a string of byte octets used to
 * identify applications in Smart Cards.
 *
 * An AID consists of a RID (Registered Application Provider Identifier, cf.
 * ISO 7816-5 Amendment 1), which is always 5 octets in length, and an
 * optional PIX (Proprietary Application Identifier eXtension). Additionally,
 * ISO 7816-5 defines a number of predefined RIDs for special purposes. They
 * are listed in the specification.
 *
 * The presence of PIX bytes is optional. In total, an AID has to be at least 5
 * bytes, at most 16.
 */
public class AID implements ByteSequence {

    /**
     * The internal AID in byte octet notation.
     */
    private final byte[] aid;

    /**
     * Create a new AID from a byte array.
     *
     * The byte array must constitute a valid AID, i.e. its length has to
     * be between 5 and 16 bytes inclusive. This constructor is mainly used
     * to convert the AID from a byte array representation as can be found in
     * APDU responses to the AID object.
     *
     * @param aid the AID bytes.
     */
    @NotLogged
    public AID(byte[] aid) {

        final int len = aid.length;
        if (len < 5) {
            throw new IllegalArgumentException(StringUtil.toHexString(aid, 2) +
                    " is too short (must have at least 5 bytes)");
        } else if (len > 16) {
            throw new IllegalArgumentException(StringUtil.toHexString(aid, 2) +
                    " is too large (may have at most 16 bytes)");
        }

        // The copy keeps later changes to the caller's array from reaching this AID.
        this.aid = Arrays.copyOf(aid, len);
    }

    /**
     * Create a new AID from an RID constant and an additionl PIX.
     *
     * The PIX may be omitted by passing a null value.
     *
     * @param rid The RID to be prepended.
     * @param pix The PIX to be appended, or null for an empty PIX.
     */
    @NotLogged
    public AID(byte[] rid, byte[] pix) {

        boolean gotPIX = pix != null;
        // A null PIX and an empty PIX both give a 5-byte, RID-only AID.
        if (rid.length != 5) {
            throw new IllegalArgumentException("RID " + StringUtil.toHexString(rid, 2) +
                    " has wrong length (must have exactly 5 bytes)");
        }
        if (gotPIX && pix.length > 11) {
            throw new IllegalArgumentException("PIX " + StringUtil.toHexString(pix, 2) +
                    " is too large (may have at most 11 bytes)");
        }

        // copyOf zero-pads up to the full length, and the PIX then overwrites that tail. A 5-byte
        // RID plus a 3-byte PIX gives 8 bytes, and at most 5 + 11 = 16.
        this.aid = Arrays.copyOf(rid, rid.length + (gotPIX ? pix.length : 0));
        if (gotPIX) {
            System.arraycopy(pix, 0, aid, rid.length, pix.length);
        }
    }

    /**
     * Create a copy of an AID that shares the internal bytes of the original.
     *
     * @param other The AID to be copied.
     */
    @NotLogged
    public AID(AID other) {
        // Sharing the array works because no method in this class writes to it after construction,
        // and every accessor returns a copy.
        this.aid = other.aid;
    }

    /**
     * Create an AID from a byte sequence.
     *
     * @param other The byte sequence to be converted to an AID.
     */
    @NotLogged
    public AID(ByteSequence other) {
        this(other.toByteArray());
    }

    /**
     * Creates an AID with a fix length from an extract of a byte array.
     *
     * @param aid    The source array containing the AID.
     * @param offset The offset in the source of the first byte of the AID.
     * @param len    The (fixed) length of the AID.
     */
    @NotLogged
    public AID(byte[] aid, int offset, int len) {
        // Copying comes before the range check so the error message can show the bytes. A bad
        // offset or len fails here with an array exception instead of IllegalArgumentException.
        this.aid = new byte[len];
        System.arraycopy(aid, offset, this.aid, 0, len);

        if (len < 5) {
            throw new IllegalArgumentException(StringUtil.toHexString(this.aid, 2) +
                    " is too short (must have at least 5 bytes)");
        } else if (len > 16) {
            throw new IllegalArgumentException(StringUtil.toHexString(this.aid, 2) +
                    " is too large (may have at most 16 bytes)");
        }
    }

    /**
     * Creates an AID with a variable length from an extract of a byte array.
     *
     * @param aid    The source array containing the AID.
     * @param offset The offset in the source of the first byte of the AID. Its
     *               length is stored at the given position.
     */
    @NotLogged
    public AID(byte[] aid, int offset) {
        // The length is read from the byte at offset, and the AID starts right after it; with
        // offset 2 and aid[2] = 7, bytes 3 to 9 are taken. A length byte of 0x80 or above is
        // negative as a Java byte, so it fails on the array allocation before the range check.
        this(aid, offset + 1, aid[offset]);
    }

    /**
     * Create an AID from its hex string notation.
     *
     * @param hexaid The AID as a string of hex bytes.
     */
    @NotLogged
    public AID(String hexaid) {
        this(StringUtil.parseByteArray(hexaid));
    }

    /**
     * Get the RID part of this AID.
     *
     * @return The RID part.
     */
    @NotLogged
    public byte[] getRID() {
        return Arrays.copyOfRange(aid, 0, 5);
    }

    /**
     * Get the PIX part of this AID.
     *
     * @return The PIX part, or an empty byte array if no PIX is present.
     */
    @NotLogged
    public byte[] getPIX() {
        // A 5-byte AID gives an empty array here, since the range 5..5 is empty.
        return Arrays.copyOfRange(aid, 5, aid.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Final
    @NotLogged
    public byte[] toByteArray() {
        return Arrays.copyOf(aid, aid.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Final
    @NotLogged
    public int getLength() {
        return aid.length;
    }

    /**
     * Determine wether two AIDs are equal.
     *
     * AIDs are compared based on their internal byte representation.
     *
     * @param obj The object to be compared to.
     * @return True if the contained AIDs are equal, false otherwise.
     */
    @NotLogged
    @Override
    public boolean equals(Object obj) {
        // A null argument is false here, and a subclass instance with the same bytes is equal.
        if (!(obj instanceof AID)) {
            return false;
        }
        return Arrays.equals(aid, ((AID)obj).aid);
    }

    /**
     * Get a hash code for this AID, based on its internal byte representation.
     *
     * @return A hash code describing this AID.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(aid);
    }

    /**
     * Get the AID as a string of hex bytes.
     *
     * @return The AID as hex bytes.
     */
    @Override
    public String toString() {
        return ClassUtil.getSimpleClassName(this.getClass()) +
                StringUtil.toHexString(aid, 2);
    }
}
