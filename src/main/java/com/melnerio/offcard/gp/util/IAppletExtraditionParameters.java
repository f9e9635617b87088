package com.melnerio.offcard.gp.util;

/**
 * This interface declares the parameter keys (Strings) that can be used to extradite applets
 * (INSTALL [for extradition]).
 */
public abstract class IAppletExtraditionParameters {
    /**The AID of the applet instance (or load file) to extradite.*/
    public static final String appletInstanceAid = "Applet Instance AID"; // Aid
    /**The AID of the security domain the applet is extradited to.*/
    public static final String securityDomainAid = "Security Domain AID"; // Aid
    /**Extradition token for DAP verification of the install(for extradition) command.*/
    public static final String extraditionToken = "Extradition token"; // IGpTokenParameter
}
