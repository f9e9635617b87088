/*
 * Holds an ASN.1 object identifier as an array of non-negative int arcs, convertible to and from
 * DER content bytes, a TLV with tag 06, and a space-separated decimal string. The array and string
 * constructors require at least two arcs. Decoding bytes is two passes: getLength counts the
 * sub-identifiers to size the array, then assign decodes the base-128 groups and splits the first
 * sub-identifier into two arcs. toBytes reverses this. equals, hashCode and startsWith all compare
 * the arc arrays.
 */
package com.melnerio.offcard.util;

public class Oid {

    /**
     * Universal ASN.1 tag for OBJECT IDENTIFIER.
     */
    private static final Tag OidTag = new Tag("06");

    /**
     * Returns null instead of throwing, both for a null TLV and for any failure such as a wrong
     * tag or bad encoding.
     */
    public static Oid create(Tlv oid) {
        if (oid == null) {
            return null;
        }
        try {
            return new Oid(oid);
        } catch (Exception ignore) {
        }
        return null;
    }

    private int[] _values;

    public Oid(Bytes oid) {
        assign(oid);
    }

    /**
     * Keeps the given array itself after checking its length and signs.
     */
    public Oid(int[] values) {
        if (values.length < 2) {
            throw new IllegalArgumentException("less than 2 numeric values");
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                throw new IllegalArgumentException("illegal negative numeric value");
            }
        }
        _values = values;
    }

    /**
     * Expects arcs separated by spaces, e.g. "1 2 840 113549". Parsing as long lets values just
     * above the int range be reported as out of range rather than as a parse error.
     */
    public Oid(String oid) {
        String[] values = Legacy.split(oid, " ");
        if (values.length < 2) {
            throw new IllegalArgumentException("less than 2 numeric values");
        }
        _values = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            long value = Long.parseLong(values[i]);
            if (value < 0) {
                throw new IllegalArgumentException("illegal negative numeric value");
            } else if (value > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("numeric value out of range");
            }
            _values[i] = (int)value;
        }
    }

    public Oid(Tlv oid) {
        if (!OidTag.equals(oid.getTag())) {
            throw new IllegalArgumentException("illegal tag");
        }
        assign(oid.getValue());
    }

    /**
     * Example: bytes 2A 86 48. 2A has no high bit, so it ends sub-identifier 42. 86 starts another
     * with value 6, and 48 ends it as (6<<7)|0x48 = 840. The sub-identifiers are 42 and 840, which
     * gives arcs 1 2 840.
     */
    private void assign(Bytes oid) {
        int subIdIndex = 0;
        long subId = 0;
        long[] subIds = new long[getLength(oid) - 1];
        for (int binaryIndex = 0; binaryIndex < oid.getLength(); ) {
            // Before each 7-bit shift the value must fit in 56 bits, so the shifted result stays
            // within the positive range of a long.
            if (subId > (1L << 56) - 1) {
                throw new IllegalArgumentException("numeric value out of range");
            }
            int current = oid.get(binaryIndex++);
            subId = (subId << 7) | (current & 0x7F);
            if ((current & 0x80) == 0) {
                subIds[subIdIndex++] = subId;
                subId = 0;
            }
        }
        // The OID's first two fields are combined in the first sub-identifier.
        _values = new int[subIds.length + 1];

        // The first sub-identifier X encodes two arcs: below 40 it is 0.X, below 80 it is
        // 1.(X-40), and otherwise 2.(X-80).
        if (subIds[0] < 40) {
            _values[0] = 0;
            _values[1] = (int)subIds[0];
        } else if (subIds[0] < 80) {
            _values[0] = 1;
            _values[1] = (int)subIds[0] - 40;
        } else {
            // 2147483727 is Integer.MAX_VALUE plus 80, the largest X whose second arc X-80 still
            // fits in an int.
            if (subIds[0] > 2147483727L) {
                throw new IllegalArgumentException("numeric value out of range");
            }
            _values[0] = 2;
            _values[1] = (int)(subIds[0] - 80);
        }

        for (int i = 1; i < subIds.length; i++) {
            if (subIds[i] > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("numeric value out of range");
            }
            _values[i + 1] = (int)subIds[i];
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Oid)) {
            return false;
        }
        Oid oid = (Oid)obj;
        if (_values.length != oid._values.length) {
            return false;
        }
        for (int i = 0; i < _values.length; i++) {
            if (_values[i] != oid._values[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the number of completed sub-identifiers plus one, because the first one holds two
     * arcs. Empty input is rejected.
     */
    private int getLength(Bytes oid) {
        if (oid.isEmpty()) {
            throw new IllegalArgumentException("OID must not be empty");
        }
        int subIdIndex = 0;
        long subId = 0;
        for (int binaryIndex = 0; binaryIndex < oid.getLength(); ) {
            if (subId > (1L << 57) - 1) {
                throw new IllegalArgumentException("numeric value out of range");
            }
            int current = oid.get(binaryIndex++);
            subId = (subId << 7) | (current & 0x7F);

            if ((current & 0x80) == 0) {
                subIdIndex++;
                subId = 0;
            }
        }
        return subIdIndex + 1;
    }

    /**
     * Returns the array held by this object itself.
     */
    public int[] getValues() {
        return _values;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        for (int i = 0; i < _values.length; i++) {
            // Combines the arcs in order, so equal OIDs hash alike, consistent with equals.
            hash = 37 * hash + _values[i];
        }
        return hash;
    }

    /**
     * True when the given OID's arcs are a leading part of this one's; an equal OID counts as a
     * prefix. For example, 1 2 840 113549 starts with 1 2 840.
     */
    public boolean startsWith(Oid oid) {
        if (_values.length < oid._values.length) {
            return false;
        }
        for (int i = 0; i < oid._values.length; i++) {
            if (_values[i] != oid._values[i]) {
                return false;
            }
        }
        return true;
    }

    public Bytes toBytes() {
        // Converts this object to an array of long integers
        // where the first two sub-identifiers are combined.
        long[] subIds = new long[_values.length - 1];

        // Reverses the split done in assign, e.g. arcs 1 and 2 become 1*40+2 = 42.
        subIds[0] = (long)_values[0] * 40 + _values[1];
        for (int i = 2; i < _values.length; i++) {
            subIds[i - 1] = _values[i];
        }

        // Convert the array of sub-identifier values into ASN.1.
        // Since the max. value of one sub-identifier is below 2^31,
        // the maximum length will be 5 bytes (2^31 = 2_147_483_648).
        Bytes oid = new Bytes(0, subIds.length * 5);
        for (int i = 0; i < subIds.length; i++) {
            long subId = subIds[i];
            // Zero is encoded as the single byte 00.
            if (subId == 0) {
                oid.append(0x00);
            } else {
                // The low 7 bits are appended last without the high bit, and each higher group is
                // inserted in front of them with 0x80 set, so groups end up most significant
                // first. For example, 840 gives 48, then 86 inserted before it, for 86 48.
                int offset = oid.getLength();
                oid.append((int)(subId & 0x7F));
                subId >>>= 7;
                while (subId != 0) {
                    oid.insert(offset, (int)(subId & 0x7F) | 0x80);
                    subId >>>= 7;
                }
            }
        }
        return oid;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _values.length; i++) {
            sb.append(_values[i]);
            if (i < _values.length - 1) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Wraps the encoded bytes in a primitive TLV with tag 06, which the Tlv constructor and create
     * accept back.
     */
    public Tlv toTlv() {
        return new PrimitiveTlv(new Tag("06"), toBytes());
    }
}
