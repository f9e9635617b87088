package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

/**
 * DAP calculator for RSA DAP calculation with Variant 2 format for digest.
 */
public class RSAVariant2DAPGenerator extends AbstractDAPGenerator {

    private RSAPrivateKey rsaPrivateKey;

    /**
     * Creates a DAP calculator for RSA DAP calculation with Variant 2 format for digest.
     * 
     * @param securityDomain
     *            the security domain the DAP is meant for
     * @param aRSAPrivateKey
     *            the DAP generation key
     */
    public RSAVariant2DAPGenerator(final AID securityDomain, final RSAPrivateKey aRSAPrivateKey) {
        super(securityDomain);
        this.rsaPrivateKey = aRSAPrivateKey;
    }

    /**
     * Creates a DAP calculator for RSA DAP calculation with Variant 2 format for digest.
     * 
     * @param securityDomain
     *            the security domain the DAP is meant for
     * @param modulus
     *            the modulus for the RSA key
     * @param privateExponent
     *            the private exponent for the RSA key
     * @throws GeneralSecurityException
     *             in case of computational errors
     */
    public RSAVariant2DAPGenerator(final AID securityDomain, final byte[] modulus, final byte[] privateExponent) throws GeneralSecurityException {
        super(securityDomain);
        RSAPrivateKeySpec spec = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
        this.rsaPrivateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    @Override
    public byte[] generateSignature(byte[] loadFileHash) throws Exception {
        return CryptoUtils.rsaVariant2MAC(loadFileHash, this.rsaPrivateKey);
    }

    @Override
    public String toString() {
        byte[] rawModulus = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getModulus());
        byte[] rawExp = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getPrivateExponent());
        return String.format("RSAVariant2DAPGenerator {\n\tLength: %d\n\tModulus: %s\n\tPrivateExponent: %s\n}", Integer.valueOf(rawModulus.length * 8),
                StringUtil.toHexString(rawModulus, 2), StringUtil.toHexString(rawExp, 2));
    }
}
