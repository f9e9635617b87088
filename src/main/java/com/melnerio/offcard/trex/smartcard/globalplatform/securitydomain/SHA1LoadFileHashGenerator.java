/*
 * Provides one shared SHA-1 hasher for executable load files behind the LoadFileHashGenerator
 * interface, delegating the digest to CryptoUtils.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;

public final class SHA1LoadFileHashGenerator implements LoadFileHashGenerator {

    public static final SHA1LoadFileHashGenerator SHA1_HASH_GENERATOR = new SHA1LoadFileHashGenerator();

    /**
     * The private constructor keeps SHA1_HASH_GENERATOR the only instance.
     */
    private SHA1LoadFileHashGenerator() {}

    @Override
    public byte[] generateHash(byte[] executableLoadFile) {
        return CryptoUtils.sha1(executableLoadFile);
    }

}
