/*
 * Holds process-wide settings behind one lazily created instance: a fixed version record and the
 * directory where resource files live. The resource directory is either set explicitly to an
 * existing directory or, while unset, derived on every call from the location of the config file;
 * passing null to setResourcePath goes back to the derived lookup.
 */
package com.melnerio.offcard;

import com.melnerio.offcard.util.Legacy;

import java.io.File;

public class OffcardConfig
{
    /**
     * Only getInstance assigns this, on its first call; every later call returns the same object.
     */
    private static OffcardConfig _instance;


    public interface Xml
    {
        String CommonTypesNamespaceUri = "http://www.gi-de.com/offcard/commontypes/1.0";
        String CommonTypesPrefix = "oct";

        String CommonTypesSchemaFilename = "CommonTypes.xsd";
    }


    public static class Version
    {
        private final int _build;
        private final boolean _isReleased;
        private final int _major;
        private final int _minor;
        private final int _revision;


        public Version(int major, int minor, int build, int revision, boolean isReleased)
        {
            super();

            _major = major;
            _minor = minor;
            _build = build;
            _revision = revision;
            _isReleased = isReleased;
        }


        public int getBuild()
        {
            return _build;
        }


        public int getMajor()
        {
            return _major;
        }


        public int getMinor()
        {
            return _minor;
        }


        public int getRevision()
        {
            return _revision;
        }


        public boolean isReleased()
        {
            return _isReleased;
        }


        public String toString()
        {
            return _major +"."+ _minor +"."+ _build +"."+ _revision + (_isReleased ? "" : " beta");
        }
    }


    public static OffcardConfig getInstance()
    {
        if (_instance == null)
            _instance = new OffcardConfig();
        return _instance;
    }


    private final static String ResourceFilename = "offcardConfig.xml";
    /**
     * Explicit override set by setResourcePath; while it is null, getResourcePath recomputes the
     * path from the config file each time.
     */
    private File _resourceDir = null;

    public final static String MavenVersionQualifier = "RELEASE";
    /**
     * The released flag compares the qualifier constant with "RELEASE"; as written they match, so
     * toString shows no beta suffix.
     */
    private final Version _version = new Version(1,4,3,0, MavenVersionQualifier.equals("RELEASE"));


    public String getResourcePath()
    {
        if (_resourceDir != null)
            return _resourceDir.getAbsolutePath();

        // Any exception here, including a null file or a file without a parent, gives a null
        // result instead of propagating.
        try {
            File configFile = Legacy.getArchive(getClass(), ResourceFilename);
            return configFile.getParentFile().getAbsolutePath();
        } catch (Exception ex) {
            return null;
        }
    }


    public Version getVersion()
    {
        return _version;
    }


    public void setResourcePath(String path)
    {
        if (path == null)
            _resourceDir = null;
        else {
            File resourceDir = new File(path);
            // A path that is not an existing directory throws and leaves the previous setting
            // unchanged.
            if (!resourceDir.isDirectory())
                throw new IllegalArgumentException("invalid path");
            _resourceDir = resourceDir;
        }
    }
}
