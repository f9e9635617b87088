package com.melnerio.offcard.gp.util;

import java.io.File;
import java.io.IOException;

/**
 * Provides a utility function to build a full valid CAP file path according to the root path
 * and a provided target path.
 * The CAP file validation requires the full CAP file path to an existing file stored in a local
 * file system.
 */
public class CapFilePathBuilder
{
    /**
     * A current path is saved in this variable in order to allow relative target paths instead
     * of absolute target path.
     */
    private static String rootPath = null;

    /**
     * Returns the current root path.
     * @return currentRootPath, a {@code String} representing the current saved root path.
     */
    public static String getRootPath()
    {
        return rootPath;
    }

    /**
     * Assigns the string passed by parameter to the rootPath variable.
     * @param rootPath, {@code String} representing the new root path.
     */
    public static void setRootPath(String rootPath)
    {
        // Global setting that affects every later CapFile read by file name, in all threads.
        CapFilePathBuilder.rootPath = rootPath;
    }

    /**
     * Returns a full CapFilePath made from the current rootPath and a relative path passed by
     * parameter.
     * In the case if the full path is absolute path passed by parameter, with an empty rootPath
     * variable, the full path will be the absolute path provided by the parameter.
     * In the case if both rootPath has some string content and an
     * absolute path is provided, the result of this function will be a target path with two
     * times the same information. This is an accepted behaviour.
     * @param relativePart, {@code String} representing the relative path which the method
     * will try to concatenate with the rootPath in order to provide a full path.
     * @return completeFilePath, a {@code String} representing the completed path.
     */
    public static String createFullPath(String relativePart)
    {
        String path = relativePart;
        // For a null or empty root the argument is returned unchanged, with no existence or
        // readability check.
        if ((rootPath != null) && (rootPath.length() > 0))
        {
            File capFile = null;
            try
            {
                File rootFile = new File(rootPath);

                if (!rootFile.isDirectory())
                {
                    throw new IllegalStateException("Rootpath does not exist: " + rootPath);
                }

                capFile = new File(rootFile, relativePart);
                // Canonicalisation resolves "." and ".." and may throw IOException.
                path = capFile.getCanonicalPath();

                // Readability is checked only when a root path is set.
                if (!capFile.canRead())
                {
                    throw new IllegalStateException("CAP file not readable: " + path);
                }
            }
            catch (IOException e)
            {
                String msg = "rootPath=" + rootPath + "  filename=" + relativePart;
                // IOException is wrapped, so callers only ever see IllegalStateException.
                throw new IllegalStateException(msg, e);
            }
        }
        return path;
    }
}
