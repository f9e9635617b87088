/*
 * Provides one shared SHA-512 hasher for executable load files behind the LoadFileHashGenerator
 * interface, delegating the digest to CryptoUtils.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;

public final class SHA512LoadFileHashGenerator implements LoadFileHashGenerator {

    public static final SHA512LoadFileHashGenerator SHA512_HASH_GENERATOR = new SHA512LoadFileHashGenerator();

    /**
     * The private constructor keeps SHA512_HASH_GENERATOR the only instance.
     */
    private SHA512LoadFileHashGenerator() {}

    @Override
    public byte[] generateHash(byte[] executableLoadFile) {
        return CryptoUtils.sha512(executableLoadFile);
    }

}
