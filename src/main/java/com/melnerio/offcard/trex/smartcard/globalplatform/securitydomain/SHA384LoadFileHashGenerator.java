/*
 * Provides one shared SHA-384 hasher for executable load files behind the LoadFileHashGenerator
 * interface, delegating the digest to CryptoUtils.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;

public final class SHA384LoadFileHashGenerator implements LoadFileHashGenerator {

    public static final SHA384LoadFileHashGenerator SHA384_HASH_GENERATOR = new SHA384LoadFileHashGenerator();

    /**
     * The private constructor keeps SHA384_HASH_GENERATOR the only instance.
     */
    private SHA384LoadFileHashGenerator() {}

    @Override
    public byte[] generateHash(byte[] executableLoadFile) {
        return CryptoUtils.sha384(executableLoadFile);
    }

}
