package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

public interface TokenGenerator {

    /**
     * Generates a token for data provided using implemented algorithms
     * 
     * @param data
     *            the data to be processed
     * @return the formatted token
     * @throws Exception
     *             in case of cryptographic problems
     */
    public abstract byte[] generateToken(byte[] data) throws Exception;

    /**
     * Generates a token for data provided using the referenced MAC key
     * 
     * @param kmsMacKeyVersion
     *            the version of the MAC key
     * @param kmsMacKeyId
     *            the identifier of the MAC key
     * @param dataToGenerateTokenFor
     *            the data to be processed
     * @return the token
     */
    public abstract byte[] generateToken(int kmsMacKeyVersion, int kmsMacKeyId, byte[] dataToGenerateTokenFor);
}
