package com.melnerio.offcard.trex.smartcard.javacard;

/**
 * A major.minor version: the format version of a CAP file (e.g. {@link #JAVA_CARD_2_1}) or the
 * version of a package.
 */
public final class Version {

    /** CAP file format 2.1 (Java Card 2.1) */
    public static final Version JAVA_CARD_2_1 = new Version(2, 1);

    /** CAP file format 2.2 (Java Card 2.2) */
    public static final Version JAVA_CARD_2_2 = new Version(2, 2);

    private final int major;
    private final int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * A version is compatible with another one of the same major version and an equal or lower
     * minor version; 2.3 is compatible with 2.2, 2.1 is not.
     */
    public boolean isCompatibleWith(Version other) {
        return major == other.major && minor >= other.minor;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && ((Version)obj).major == major && ((Version)obj).minor == minor;
    }

    @Override
    public int hashCode() {
        return major * 256 + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
