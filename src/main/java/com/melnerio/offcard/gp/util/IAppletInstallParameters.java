package com.melnerio.offcard.gp.util;

/**
 * This interface declares the parameter keys (Strings) that can be used to install applets.
 */
public abstract class IAppletInstallParameters {
    /** The AID of the applet package.*/
    public static final String packageAid = "Package AID"; // Aid
    /**The AID of the applet class.*/
    public static final String appletClassAid = "Applet Class AID"; // Aid
    /**The AID of the applet instance.*/
    public static final String appletInstanceAid = "Applet Instance AID"; // Aid
    /**The applet's application privileges.*/
    public static final String applicationPrivileges = "Application Privileges"; // GpPrivileges
    /**The applet instances data limit in the volatile memory RAM.*/
    public static final String c7 = "Volatile data space limit (C7)";  // int
    /**The applet instances data limit in the non volatile EEPROM.*/
    public static final String c8 = "Non volatile data space limit (C8)"; // int
    /**The application specific install parameters to be passed to the applet instance.*/
    public static final String c9 = "Application specific install parameter (C9)"; // SimpleTlv array
    /**The access domain data to be placed in the normal proprietary template.*/
    public static final String ca = "GSM specific install parameters (CA)"; // GsmSpecificInstallParameters
    /**Object that will be appended to the TLV list sent with the install(for) command.*/
    public static final String ea = "UICC system specific install parameters (EA)"; // SimpleTlv[]
    /**The AID of the security domain that shall be the delegated managnment security domain for the to be installed application.*/
    public static final String delegatedManagementSecurityDomainAid = "Delegated Management Security Domain AID"; // Aid
    /**Install token for DAP verification of the install(for) command.*/
    public static final String installToken = "Install token"; // Bytes
    

}
