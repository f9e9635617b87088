package com.melnerio.offcard.gp.open;

/**
 * The security protocol type.
 */
public class SecurityProtocol
{
    //--------------------------------------------------------------------------
    // Static public fields
    //--------------------------------------------------------------------------

    /**
     * Get an existing security Protocol by name.
     *
     * @param name
     *  The value of the Type.
     *
     * @return
     *  The specified Security protocol.
     */
    public static SecurityProtocol from(String name)
    {
        // Names match exactly and are case-sensitive: "GP SCP" or "OTA". A null name matches
        // neither and ends in the exception.
        if (GpScp.toString().equals(name))
            return GpScp;
        else
        if (Ota.toString().equals(name))
            return Ota;

        throw new IllegalArgumentException("illegal security protocol name");
    }

    /** The security protocol using GP secure channel protocol */
    public static final SecurityProtocol GpScp = new SecurityProtocol("GP SCP");

    /** The security protocol using OTA secure channel protocol */
    public static final SecurityProtocol Ota = new SecurityProtocol("OTA");

    //--------------------------------------------------------------------------
    // Data members
    //--------------------------------------------------------------------------

    private String _name;

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    /**
     * Constructs a security protocol (private)
     */
    private SecurityProtocol(String name)
    {
        // The constructor is private, so GpScp and Ota are the only instances and can be compared
        // by identity.
        _name = name;
    }

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    /**
     * Converts the type to string.
     */
    @Override
    public String toString()
    {
        return _name;
    }
}
