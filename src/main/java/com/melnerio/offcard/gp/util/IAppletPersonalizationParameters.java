package com.melnerio.offcard.gp.util;

/**
 * This interface declares the parameter keys (Strings) that can be used to personalize applets
 * (INSTALL [for personalization]).
 */
public abstract class IAppletPersonalizationParameters {
    /**The AID of the applet instance to personalize.*/
    public static final String appletInstanceAid = "Applet Instance AID"; // Aid
}
