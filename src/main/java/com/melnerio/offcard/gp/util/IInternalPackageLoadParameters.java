package com.melnerio.offcard.gp.util;

/**
 * This interface declares the parameter keys (Strings) that can internally be used to load applet packages.
 */
public abstract class IInternalPackageLoadParameters {
    /** Indicates that a buffer holding cap file data should be used instead of loading from a file.*/
    public static final String loadFileData = "loadFileData"; // Bytes
    
}
