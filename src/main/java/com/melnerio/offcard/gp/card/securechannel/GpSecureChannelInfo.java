package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.util.Bytes;

/**
 * Collection of features describing a Secure Channel within a GlobalPlatform communication.
 */
public class GpSecureChannelInfo implements IGpSecureChannelInfo
{

    /**
     * All four values are set only in the constructor; the class has no setters.
     */
    private GpSecureChannel.SecurityLevel _securityLevel;

    private int _protocolIdentifier;

    private int _implementationOption;

    private Bytes _keyDivData;

    /**
     * Constructs the GpSecureChannelInfo with all the requested features settings.
     * 
     * @param securityLevel the security level
     * @param protocolIdentifier the secure channel protocol identifier
     * @param implementationOption the secure channel implementation option
     * @param keyDivData the key diversification data
     */
    public GpSecureChannelInfo(GpSecureChannel.SecurityLevel securityLevel, int protocolIdentifier, int implementationOption, Bytes keyDivData)
    {
        _securityLevel = securityLevel;
        _protocolIdentifier = protocolIdentifier;
        _implementationOption = implementationOption;
        // The reference is stored as given, so later changes to that Bytes object show through
        // getKeyDivData().
        _keyDivData = keyDivData;
    }

    /**
     * {@inheritDoc}
     */
    public int getImplementationOption()
    {
        return _implementationOption;
    }

    /**
     * {@inheritDoc}
     */
    public Bytes getKeyDivData()
    {
        return _keyDivData;
    }

    /**
     * {@inheritDoc}
     */
    public int getProtocolIdentifier()
    {
        return _protocolIdentifier;
    }

    /**
     * {@inheritDoc}
     */
    public GpSecureChannel.SecurityLevel getSecurityLevel()
    {
        return _securityLevel;
    }

}
