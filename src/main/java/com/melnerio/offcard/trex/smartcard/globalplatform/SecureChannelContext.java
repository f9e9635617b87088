package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

/**
 * the state of one established secure channel, bound to the {@link SecureChannelAPDUSession} using it
 */
public interface SecureChannelContext extends Cloneable {
    /**
     * binds the context to the session using it
     *
     * @param session secure channel session
     */
    void setSession(SecureChannelAPDUSession session);

    /**
     * returns the secure channel protocol identifier
     *
     * @return protocol identifier
     */
    byte getID();

    /**
     * returns the current security level
     *
     * @return security level
     */
    SecurityLevel getSecurityLevel();

    /**
     * changes the security level of the bound session
     *
     * @param level new security level
     */
    void setSecurityLevel(SecurityLevel level);

    /**
     * encrypts sensitive data (e.g. key values) with the data encryption key
     *
     * @param data data buffer
     * @param offset offset of the data to encrypt
     * @param length length of the data to encrypt
     * @return encrypted data
     */
    byte[] encryptSensitiveData(byte[] data, int offset, int length);

    /**
     * returns an independent copy of this context
     *
     * @return copy
     * @throws CloneNotSupportedException if the context cannot be copied
     */
    SecureChannelContext clone() throws CloneNotSupportedException;

    /**
     * returns information on the secure channel session
     *
     * @param type kind of information
     * @return information, null if not known
     */
    ByteSequence getSessionInformation(SCSessionInfoType type);
}
