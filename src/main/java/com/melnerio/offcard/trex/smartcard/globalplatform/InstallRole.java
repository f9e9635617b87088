package com.melnerio.offcard.trex.smartcard.globalplatform;

/**
 * the commands an {@link InstallParameters} object or an install parameter token is meant for
 */
public enum InstallRole {
    /** LOAD and INSTALL [for load] */
    LOAD,
    /** INSTALL [for install] and INSTALL [for install and make selectable] */
    INSTALL,
    /** INSTALL [for make selectable] */
    MAKE_SELECTABLE,
    /** INSTALL [for extradition] */
    EXTRADITION,
    /** INSTALL [for registry update] */
    REGISTRY_UPDATE,
    /** every command */
    ANY
}
