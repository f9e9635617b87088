package com.melnerio.offcard.trex.smartcard.globalplatform;

/**
 * kinds of information a {@link SecureChannelContext} holds on its secure channel session
 */
public enum SCSessionInfoType {
    /** the data field of the INITIALIZE UPDATE response */
    INITIALIZE_UPDATE_RESPONSE_DATA,
    /** key diversification data */
    KEY_DIVERSIFICATION_DATA,
    /** key information (key version number and secure channel protocol identifier) */
    KEY_INFORMATION,
    /** key version number */
    KEY_VERSION_NUMBER,
    /** secure channel protocol identifier */
    SECURE_CHANNEL_PROTOCOL_IDENTIFIER,
    /** implementation option "i" */
    IMPLEMENTATION_OPTIONS,
    /** sequence counter */
    SEQUENCE_COUNTER,
    /** card challenge */
    CARD_CHALLENGE,
    /** card cryptogram */
    CARD_CRYPTOGRAM
}
