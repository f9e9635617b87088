package com.melnerio.offcard.trex.smartcard.javacard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CAP file reading: package AID, name and applets from Header and Applet components; the load file
 * (components in load order, Descriptor and Debug left out unless asked for, Directory sizes adjusted).
 */
class JCPackageTest
{
    static final byte[] PKG = { (byte)0xA0, 0, 0, 0, 0x62, 0x03, 0x01, 0x0C, 0x01 };
    static final byte[] APPLET = { (byte)0xA0, 0, 0, 0, 0x62, 0x03, 0x01, 0x0C, 0x01, 0x01 };

    @Test
    void loadFileFromCapFile(@TempDir Path dir) throws Exception
    {
        String cap = dir.resolve("hello.cap").toString();
        CapFileMaker.write(cap, "com/example/hello", PKG, APPLET);
        JCPackage pkg = JCPackage.createFromCAPFile(cap);
        assertArrayEquals(PKG, pkg.getAID().toByteArray());
        assertEquals("com/example/hello", pkg.getName());
        assertEquals(1, pkg.getAppletClasses().length);
        assertArrayEquals(APPLET, pkg.getAppletClasses()[0].toByteArray());

        byte[] loadFile = pkg.toByteArray();
        // Header first, then Directory (tag 2) whose Descriptor and Debug sizes (offsets 20-23 of its data) are cleared
        assertEquals(1, loadFile[0]);
        int dirOffset = 3 + (((loadFile[1] & 255) << 8) | (loadFile[2] & 255));
        assertEquals(2, loadFile[dirOffset]);
        assertArrayEquals(new byte[4], Arrays.copyOfRange(loadFile, dirOffset + 23, dirOffset + 27));
        // no Descriptor (11) or Debug (12) component in the load file
        for (int i = 0; i < loadFile.length; i += 3 + (((loadFile[i + 1] & 255) << 8) | (loadFile[i + 2] & 255)))
        {
            assertTrue(loadFile[i] >= 1 && loadFile[i] <= 10, "component tag " + loadFile[i]);
        }

        pkg.setIncludeDescriptor(true);
        pkg.setIncludeDebug(true);
        assertEquals(loadFile.length + (11 - 3 + 3) + (3 + 2 + 2 + 17 + 4), pkg.toByteArray().length);
    }

    @Test
    void rejectsCapFileWithoutMandatoryComponents(@TempDir Path dir) throws Exception
    {
        Path notACap = dir.resolve("empty.cap");
        Files.write(notACap, new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        assertThrows(IOException.class, () -> JCPackage.createFromCAPFile(notACap.toFile()));
    }
}
