package com.melnerio.offcard.gp.util;

/**
 * This interface declares the parameter keys (Strings) that can be used to update the registry
 * (INSTALL [for registry update]).
 */
public abstract class IRegistryUpdateParameters {
    /**The AID of the security domain the application is to be associated with.*/
    public static final String securityDomainAid = "Security Domain AID"; // Aid
    /**The AID of the applet instance.*/
    public static final String appletInstanceAid = "Applet Instance AID"; // Aid
    /**The applet's application privileges.*/
    public static final String applicationPrivileges = "Application Privileges"; // GpPrivileges
    /**The contactless protocol parameters (A0).*/
    public static final String a0 = "Contactless Protocol Parameters (A0)"; // IBytesSerializable
    /**The user interface parameters (A1).*/
    public static final String a1 = "User Interface Parameters (A1)"; // IBytesSerializable
    /**The NFC specific install parameters (FE).*/
    public static final String fe = "NFC specific install parameters (FE)"; // IBytesSerializable
    /**The cumulative granted volatile memory (82).*/
    public static final String tag82 = "Cumulative Granted Volatile Memory (82)"; // Bytes
    /**The cumulative granted non volatile memory (83).*/
    public static final String tag83 = "Cumulative Granted Non Volatile Memory (83)"; // Bytes
    /**The complete registry update parameters field, used instead of the single parameters.*/
    public static final String registryUpdateParametersField = "Registry update parameters field"; // Bytes
    /**Registry update token for DAP verification of the install(for registry update) command.*/
    public static final String registryUpdateToken = "Registry update token"; // IGpTokenParameter
}
