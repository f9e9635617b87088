package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import java.util.Arrays;

/**
 * Represents a component of a key part that can be sent to tokens by key
 * injection.
 */
public class GPKeyComponent {

    /**
     * Identifier of the component according to Global-Platform's PUT KEY command.
     */
    private byte componentIdentifier;

    /**
     * Plain data associated with the component.
     */
    private byte[] plainComponentData;

    /**
     * If true, this component's data will be encrypted when calling the PUT KEY
     * command.
     */
    private boolean encryptionRequired;

    /**
     * Instantiates a GP key component with the specified parameters.
     * 
     * @param componentId        the key identifier of the component as defined by
     *                           Global-Platform.
     * @param plainData          the plaintext data associated with this component.
     * @param requiresEncryption true if the data will need to be encrypted when a
     *                           PUT KEY command is issued.
     */
    public GPKeyComponent(byte componentId, byte[] plainData, boolean requiresEncryption) {
        // A null plainData throws NullPointerException when its length is read.
        this.componentIdentifier = componentId;
        // The data is copied on the way in and on the way out. Callers cannot change a component's
        // bytes except through setPlainComponentData.
        this.plainComponentData = Arrays.copyOf(plainData, plainData.length);
        this.encryptionRequired = requiresEncryption;
    }

    /**
     * @return the component identifier as defined by Global-Platform.
     */
    public byte getComponentIdentifier() {
        return componentIdentifier;
    }

    /**
     * Sets the component identifier.
     * 
     * @param componentId the new component identifier, as defined by
     *                    Global-Platform.
     */
    public void setComponentIdentifier(byte componentId) {
        this.componentIdentifier = componentId;
    }

    /**
     * @return the plaintext data stored in this component.
     */
    public byte[] getPlainComponentData() {
        // Each call returns a new copy, so changes to the returned array are not seen by the
        // component.
        return Arrays.copyOf(plainComponentData, plainComponentData.length);
    }

    /**
     * Sets the plaintext data.
     * 
     * @param plainData the new plaintext data.
     */
    public void setPlainComponentData(byte[] plainData) {
        // As in the constructor, the array is copied and a null argument throws
        // NullPointerException.
        this.plainComponentData = Arrays.copyOf(plainData, plainData.length);
    }

    /**
     * @return true if the data needs to be encrypted when a PUT KEY command is
     *         issued, false if it is sent as plaintext.
     */
    public boolean isEncryptionRequired() {
        // A true value means the component (for example, a secret key value) is encrypted in PUT
        // KEY. A false value means it is sent as plaintext, like curve parameters or public
        // points.
        return this.encryptionRequired;
    }

    /**
     * Sets if the data needs to be encrypted when sending the command.
     * 
     * @param requiresEncryption true if the data will need to be encrypted when a
     *                           PUT KEY command is issued.
     */
    public void setEncryptionRequired(boolean requiresEncryption) {
        this.encryptionRequired = requiresEncryption;
    }

}
