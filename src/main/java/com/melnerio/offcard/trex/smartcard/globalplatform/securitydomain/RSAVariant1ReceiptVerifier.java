package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class RSAVariant1ReceiptVerifier extends AbstractReceiptVerifier {

    private RSAPublicKey rsaPublicKey;

    /**
     * Creates a receipt verifier for RSA receipt verification with Variant 1 format for digest.
     * 
     * @param aRSAPublicKey
     *            the receipt verification key
     */
    public RSAVariant1ReceiptVerifier(final RSAPublicKey aRSAPublicKey) {
        this.rsaPublicKey = aRSAPublicKey;
    }

    /**
     * Creates a receipt verifier for RSA receipt verification with Variant 1 format for digest.
     * 
     * @param modulus
     *            the modulus for the RSA key
     * @param publicExponent
     *            the public exponent for the RSA key
     * @throws GeneralSecurityException
     *             in case of computational errors
     */
    public RSAVariant1ReceiptVerifier(final byte[] modulus, final byte[] publicExponent) throws GeneralSecurityException {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, publicExponent));
        this.rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    @Override
    protected boolean verifyReceiptSignature(byte[] receiptSignature, byte[] calculatedReceipt) throws Exception {
        return CryptoUtils.verifyRsaMAC(calculatedReceipt, receiptSignature, this.rsaPublicKey);
    }

    @Override
    public String toString() {
        byte[] rawModulus = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPublicKey.getModulus());
        byte[] rawExp = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPublicKey.getPublicExponent());
        return String.format("RSAVariant1ReceiptVerifier {\n\tLength: %d\n\tModulus: %s\n\tPublicExponent: %s\n}", Integer.valueOf(rawModulus.length * 8),
                StringUtil.toHexString(rawModulus, 2), StringUtil.toHexString(rawExp, 2));
    }

}
