package com.melnerio.offcard.trex.smartcard.javacard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.gp.util.HelloCap;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CAP file reading: package AID, name and applets from Header and Applet components; the load file
 * (components in load order, Descriptor and Debug left out unless asked for, Directory sizes adjusted).
 */
class JCPackageTest
{
    @Test
    void loadFileFromCapFile(@TempDir Path dir) throws Exception
    {
        Path cap = dir.resolve("hello.cap");
        Files.write(cap, HelloCap.build());
        JCPackage pkg = JCPackage.createFromCAPFile(cap.toString());
        assertEquals(new AID("0x:" + HelloCap.PackageAid), pkg.getAID());
        assertEquals("hello", pkg.getName());
        assertEquals(1, pkg.getAppletClasses().length);
        assertEquals(new AID("0x:" + HelloCap.AppletAid), pkg.getAppletClasses()[0]);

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
        byte[][] c = HelloCap.components();
        assertEquals(loadFile.length + c[9].length + c[10].length, pkg.toByteArray().length);
    }

    @Test
    void readsCapFileUnderTurkishLocale(@TempDir Path dir) throws Exception
    {
        Path cap = dir.resolve("hello.cap");
        Files.write(cap, HelloCap.build());
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try
        {
            // "Import.cap" must still be found as the import component
            assertEquals(new AID("0x:" + HelloCap.PackageAid), JCPackage.createFromCAPFile(cap.toFile()).getAID());
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }

    @Test
    void rejectsCapFileWithoutMandatoryComponents(@TempDir Path dir) throws Exception
    {
        Path notACap = dir.resolve("empty.cap");
        Files.write(notACap, new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        assertThrows(IOException.class, () -> JCPackage.createFromCAPFile(notACap.toFile()));
    }
}
