package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

public class RSAVariant2TokenGenerator extends AbstractTokenGenerator {

    private RSAPrivateKey rsaPrivateKey;

    /**
     * Creates a token generator for RSA token generation with Variant 2 format for digest.
     * 
     * @param aRSAPrivateKey
     *            the token generation key
     */
    public RSAVariant2TokenGenerator(final RSAPrivateKey aRSAPrivateKey) {
        this.rsaPrivateKey = aRSAPrivateKey;
    }

    /**
     * Creates a token generator for RSA token generation with Variant 2 format for digest.
     * 
     * @param modulus
     *            the modulus for the RSA key
     * @param privateExponent
     *            the private exponent for the RSA key
     * @throws Exception
     *             in case of computational errors
     */
    public RSAVariant2TokenGenerator(final Bytes modulus, final Bytes privateExponent) throws Exception {
        RSAPrivateKeySpec spec = new RSAPrivateKeySpec(
                new BigInteger(1, modulus.toByteArray()),
                new BigInteger(1, privateExponent.toByteArray()));
        this.rsaPrivateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    /**
     * Generates an RSA based token for the provided data.
     * 
     * @param data
     *            the data to be calculated
     * @return the token for this data
     * @throws Exception
     *             if the calculation fails (issues in cryptographic methods)
     */
    @Override
    public byte[] generateToken(byte[] data) throws Exception {
        return CryptoUtils.rsaVariant2MAC(data, this.rsaPrivateKey);
    }

    @Override
    public String toString() {
        byte[] rawModulus = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getModulus());
        byte[] rawExp = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getPrivateExponent());
        return String.format("RSAVariant2TokenGenerator {\n\tLength: %d\n\tModulus: %s\n\tPrivateExponent: %s\n}", Integer.valueOf(rawModulus.length * 8),
                StringUtil.toHexString(rawModulus, 2), StringUtil.toHexString(rawExp, 2));
    }

}
