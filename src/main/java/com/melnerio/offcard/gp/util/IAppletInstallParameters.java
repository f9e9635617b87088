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
    /**The contactless protocol parameters (A0).*/
    public static final String a0 = "Contactless Protocol Parameters (A0)"; // IBytesSerializable
    /**The user interface parameters (A1).*/
    public static final String a1 = "User Interface Parameters (A1)"; // IBytesSerializable
    /**The OTA security context (B0).*/
    public static final String b0 = "OTA security context (B0)"; // Bytes
    /**Register with BIP controller (B1).*/
    public static final String b1 = "Register with BIP controller (B1)"; // Bytes
    /**The NFC specific install parameters (FE).*/
    public static final String fe = "NFC specific install parameters (FE)"; // IBytesSerializable
    /**The cumulative granted volatile memory (82).*/
    public static final String tag82 = "Cumulative Granted Volatile Memory (82)"; // Bytes
    /**The cumulative granted non volatile memory (83).*/
    public static final String tag83 = "Cumulative Granted Non Volatile Memory (83)"; // Bytes
    /**The complete install parameters field, used instead of the single parameters.*/
    public static final String installParametersField = "Install parameters field"; // Bytes
    

}
