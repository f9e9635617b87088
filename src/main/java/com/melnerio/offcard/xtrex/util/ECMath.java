package com.melnerio.offcard.xtrex.util;

import com.melnerio.offcard.trex.core.data.Bytes;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Class encapsulating some math operations on ECC point where Java does not have built-in support.
 *
 */
public final class ECMath {

    /** Private constructor **/
    private ECMath() {
        // Nothing to do
    }

    /**
     * Calculate the result of adding a point on the curve p to itself.
     *
     * @param p
     *            The point to add to itself
     * @param curve
     *            The curve which defines the operation and the prime field
     * @return The result of performing the operation (2*p)
     */
    public static ECPoint doublePoint(ECPoint p, ECParameterSpec curve) {
        BigInteger fieldCharacteristic = ((ECFieldFp) curve.getCurve().getField()).getP();
        BigInteger a = curve.getCurve().getA();
        BigInteger px = p.getAffineX();
        BigInteger py = p.getAffineY();
        // Point at infinity cannot be represented so in Java, it is marked by having all coordinates be null!
        if (px == null || py == null) {
            return p;
        }
        if (py.equals(BigInteger.ZERO)) {
            return ECPoint.POINT_INFINITY;
        }
        BigInteger slope =
                (px.pow(2).multiply(BigInteger.valueOf(3)).add(a)).multiply((py.shiftLeft(1))
                        .modInverse(fieldCharacteristic));
        BigInteger rX = slope.pow(2).subtract(px.shiftLeft(1)).mod(fieldCharacteristic);
        BigInteger rY = slope.multiply(px.subtract(rX)).subtract(py).mod(fieldCharacteristic);
        return new ECPoint(rX, rY);
    }

    /**
     * Calculate the sum of two points p and q on a given curve.
     *
     * @param p
     *            The first point to add
     * @param q
     *            The second point to add
     * @param curve
     *            The elliptic curve domain parameters defining the operation
     * @return The result of performing the operation (p+q)
     */
    public static ECPoint addPoints(ECPoint p, ECPoint q, ECParameterSpec curve) {
        // Adding a point to itself needs the doubling formula
        if (p.equals(q)) {
            return doublePoint(p, curve);
        }
        BigInteger fieldCharacteristic = ((ECFieldFp) curve.getCurve().getField()).getP();
        BigInteger pX = p.getAffineX();
        BigInteger pY = p.getAffineY();
        BigInteger qX = q.getAffineX();
        BigInteger qY = q.getAffineY();
        // Point at infinity cannot be represented so in Java, it is marked by having all coordinates be null!
        if (qX == null || qY == null) {
            return p;
        }
        if (pX == null || pY == null) {
            return q;
        }
        // If the points are inverse of one another, the result will be P_inf
        if (pX.equals(qX)) {
            return ECPoint.POINT_INFINITY;
        }
        BigInteger slope = (qY.subtract(pY)).multiply((qX.subtract(pX)).modInverse(fieldCharacteristic));
        BigInteger rX = slope.pow(2).subtract(pX).subtract(qX).mod(fieldCharacteristic);
        BigInteger rY = slope.multiply(pX.subtract(rX)).subtract(pY).mod(fieldCharacteristic);
        return new ECPoint(rX, rY);
    }

    /**
     * Calculate the multiplication of a base point on the curve and a number k using double-and-add.
     *
     * @param p
     *            The point
     * @param k
     *            The number to multiply with
     * @param curve
     *            The curve on which the operation should be performed
     * @return The result of the operation (k * p)
     */
    public static ECPoint multiplyPoint(ECPoint p, BigInteger k, ECParameterSpec curve) {
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = doublePoint(result, curve);
            if (k.testBit(i)) {
                result = addPoints(result, p, curve);
            }
        }
        return result;
    }

    /**
     * Encode a point in affine coordinates on an elliptic curve according to ANSI X9.62 Section 4.3.6 (i.e. a
     * byte array of the form {0x04 || x || y } where the k-byte fields x and y are the octet strings of the
     * x and y coordinates of the field element that represent the point P and k = [(ceil(log2(n)) + 7) / 8]
     * where n is the degree of the field.
     *
     * @param p
     *            The point to encode
     * @param curve
     *            The curve on which the point is specified
     * @return The uncompressed point data as per X9.62
     */
    public static byte[] ecPoint2ANSIx962Uncompressed(ECPoint p, ECParameterSpec curve) {
        // Byte length of one coordinate, derived from the field size in bits
        final int coordinateLength = (curve.getCurve().getField().getFieldSize() + 7) / 8;
        Bytes encodedPoint = new Bytes();
        encodedPoint.append(new byte[] {(byte) 0x04});
        // Zero pad to the same length as that of the field
        encodedPoint.append(ByteArrayUtils.resizeAndPadLeft(
                ByteArrayUtils.encodeBigIntegerUnsigned(p.getAffineX()), coordinateLength));
        encodedPoint.append(ByteArrayUtils.resizeAndPadLeft(
                ByteArrayUtils.encodeBigIntegerUnsigned(p.getAffineY()), coordinateLength));
        return encodedPoint.toByteArray();
    }

    /**
     * Decode an elliptic curve point encoded as specified in ANSI X9.62 Section 4.3.6. Point compressed
     * and hybrid encoding are currently not supported.
     *
     * @param p
     *            The point to decode
     * @return The decoded point
     */
    public static ECPoint ansiX962encodedToECPoint(byte[] p) {
        switch (p[0]) {
            case 0x00:
                // Point at infinity
                return ECPoint.POINT_INFINITY;
            case 0x02:
            case 0x03:
                // Point compressed format - unsupported by Java
                throw new UnsupportedOperationException("Point compression is not supported");
            case 0x04:
                // Uncompressed point
                Bytes coordinates = new Bytes(p, 1, p.length - 1);
                BigInteger bx = new BigInteger(1, coordinates.extractRange(0, coordinates.getLength() / 2)
                        .toByteArray());
                BigInteger by =
                        new BigInteger(1, coordinates.extractRange(0, coordinates.getLength()).toByteArray());
                return new ECPoint(bx, by);
            default:
                // Invalid marker byte values
                throw new IllegalArgumentException("Invalid point encoding");
        }
    }
}
