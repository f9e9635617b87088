package com.melnerio.offcard.trex.smartcard.globalplatform;

/**
 * a {@link SecureChannelContext} that tells how sensitive key data is to be formatted
 */
public interface SecureChannelContextX extends SecureChannelContext {
    /**
     * tells whether encrypted key data must be preceded by the plain key length
     *
     * @return true if the plain key length must be given explicitly
     */
    boolean requiresExplicitKeyPlainLength();
}
