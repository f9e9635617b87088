/*
 * Provides one shared SHA-256 hasher for executable load files behind the LoadFileHashGenerator
 * interface, delegating the digest to CryptoUtils.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;

public final class SHA256LoadFileHashGenerator implements LoadFileHashGenerator {

    public static final SHA256LoadFileHashGenerator SHA256_HASH_GENERATOR = new SHA256LoadFileHashGenerator();

    /**
     * The private constructor keeps SHA256_HASH_GENERATOR the only instance.
     */
    private SHA256LoadFileHashGenerator() {}

    @Override
    public byte[] generateHash(byte[] executableLoadFile) {
        return CryptoUtils.sha256(executableLoadFile);
    }

}
