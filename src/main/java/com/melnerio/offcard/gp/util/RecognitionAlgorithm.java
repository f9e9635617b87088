/*
 * Holds a recognition algorithm as an identifier, 0x01 or 0x02 as in AlgorithmIdentifier, plus a
 * parameter. It reads and writes a flat layout of one identifier byte followed by the parameter
 * bytes: assign parses that layout, toBytes rebuilds it, and toString labels the parameter
 * according to the identifier.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;

public class RecognitionAlgorithm implements IBytesSerializable {

    /**
     * Zero means unset; assign and setAlgorithmIdentifier store only 0x01 or 0x02.
     */
    private int algorithmIdentifier = 0;
    /**
     * Null after construction and after clear, so getAlgorithmParameter may return null.
     */
    private Bytes algorithmParameter;

    public interface AlgorithmIdentifier {
        public static final int STRING_RECOGNITION = 0x01;
        public static final int BITMAP_RECOGNITION = 0x02;
    }

    public RecognitionAlgorithm(){
    }

    public RecognitionAlgorithm(Bytes data) {
        this();
        assign(data);
    }

    public int getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    public Bytes getAlgorithmParameter() {
        return algorithmParameter;
    }

    public void setAlgorithmIdentifier(int algorithmIdentifier) {
        if (algorithmIdentifier != 0x01 && algorithmIdentifier != 0x02) {
            throw new IllegalArgumentException(
                    "Illegal parameter - must 0x01 or 0x02");
        }
        this.algorithmIdentifier = algorithmIdentifier;
    }

    public void setAlgorithmParameter(Bytes algorithmParameter) {
        this.algorithmParameter = new Bytes(algorithmParameter);
    }

    public void assign(Bytes data) {
        clear();
        if (data != null && !(data.isEmpty())) {
            // first byte is the identifier, the rest is the parameter
            if ((data.getLength() == 1)
                    || (data.get(0) != 0x01 && data.get(0) != 0x02)) {
                throw new IllegalArgumentException("Illegal parameter");
            }

            algorithmIdentifier = data.get(0);
            algorithmParameter = data.getRight(data.getLength() - 1);
        }
    }

    public void clear() {
        algorithmIdentifier = 0;
        algorithmParameter = null;
    }

    public boolean isEmpty() {
        if (algorithmIdentifier == 0
                && (algorithmParameter == null || algorithmParameter.isEmpty())) {
            return true;
        }
        return false;
    }

    @Override
    public Bytes toBytes() {
        Bytes value = new Bytes();
        // Both parts are required: an identifier with a null or empty parameter does not count as
        // empty for isEmpty, yet it yields an empty Bytes here.
        if (!isEmpty() && algorithmIdentifier != 0
                && algorithmParameter != null && !algorithmParameter.isEmpty()) {
            value.append(algorithmIdentifier);
            value.append(algorithmParameter);
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Identifier 0 produces an empty string.
        if (getAlgorithmIdentifier() == 0x01) {
            sb.append("Recognition Algorithm value: \r\n");
            sb.append("String 0x01 \r\n");
            sb.append("Pattern: \r\n" + getAlgorithmParameter());
        } else if (getAlgorithmIdentifier() == 0x02) {
            sb.append("Recognition Algorithm value: \r\n");
            sb.append("Bitmap 0x02 \r\n");
            sb.append("Mask: \r\n" + getAlgorithmParameter());
        }
        return sb.toString();
    }
}
