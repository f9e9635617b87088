package com.melnerio.offcard.gp.util;

/**
 * This interface declares the parameter keys (Strings) that can be used to load applet packages.
 */
public abstract class IPackageLoadParameters {
    /**The Delegated Application Provider (DAP) of the to be loaded package.*/
    public static final String dap = "DAP"; // Dap
    /**
     * The CAP file representation of the to be loaded package.
     */
    public static final String capFile = "CapFile"; //<xml> ICapFile
    /**
     * The AID of the security domain that shall be the load file's security domain.
     * The load file's security domain is the security domain for a applet defined in this load file that does not explicitly specify its security domain.
     */
    public static final String securityDomainAid = "Security Domain AID"; // Aid
    /**The AID of the security domain that shall be the delegated managnment security domain for the to be loaded load file.*/
    public static final String delegatedManagementSecurityDomainAid = "Delegated Management Security Domain AID"; // Aid
    /** package code limit in the non volatile memory.*/
    public static final String c6 = "Non volatile code space limit (C6)";  // int
    /** package data limit in the volatile memory.*/
    public static final String c7 = "Volatile data space limit (C7)";  // int
    /**package data limit in the non volatile EEPROM.*/
    public static final String c8 = "Non volatile data space limit (C8)";  // int
    /**Load token for DAP verification of the load command.*/
    public static final String loadToken = "Load token"; // Bytes
    /**The key set for confidential loading of the package.*/
    public static final String confidentialLoadingKeySet = "Confidential loading key set"; // IGpConfidentialLoadingKeySet
    /**The complete load parameters field, used instead of the single parameters.*/
    public static final String loadParametersField = "Load parameters field"; // Bytes
}
