package com.melnerio.offcard.trex.smartcard.javacard;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes a small CAP file (format 2.2) - a ZIP of Header, Directory, Import, Applet,
 * ConstantPool, Class, Method, StaticField, RefLocation, Descriptor and Debug components under
 * &lt;package path&gt;/javacard/. The byte code is filler: enough for CAP parsers and load tests,
 * not for a Java Card VM.
 */
public final class CapFileMaker
{
    private CapFileMaker()
    {
    }

    /**
     * @param file path of the CAP file to write
     * @param packageName slash-separated package name, e.g. "com/example/hello"
     * @param packageAID package AID
     * @param appletAIDs applet class AIDs
     */
    public static void write(String file, String packageName, byte[] packageAID, byte[]... appletAIDs) throws IOException
    {
        byte[] name = packageName.getBytes(StandardCharsets.UTF_8);
        byte[] header = component(1, bytes(0xDE, 0xCA, 0xFF, 0xED, 2, 2, appletAIDs.length > 0 ? 0x04 : 0, 0, 1, packageAID.length), packageAID, bytes(name.length), name);
        ByteArrayOutputStream applet = new ByteArrayOutputStream();
        applet.write(appletAIDs.length);
        for (byte[] aid : appletAIDs)
        {
            applet.write(aid.length);
            applet.write(aid);
            applet.write(bytes(0, 1));
        }
        byte[] appletC = appletAIDs.length > 0 ? component(3, applet.toByteArray()) : null;
        byte[] importC = component(4, bytes(1, 3, 1, 7, 0xA0, 0, 0, 0, 0x62, 1, 1));
        byte[] constantPool = component(5, bytes(0, 1, 1, 0, 0, 0));
        byte[] classC = component(6, bytes(0, 0, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0));
        byte[] method = component(7, bytes(0, 0x01, 0x10, 0x18, 0x8C, 0, 0, 0x7A, 0x05, 0x30, 0x7A));
        byte[] staticField = component(8, bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        byte[] refLocation = component(9, bytes(0, 0, 0, 0));
        byte[] descriptor = component(11, bytes(0, 0, 0, 0, 0, 0, 0, 0));
        byte[] debug = component(12, bytes(0, 1, 0, name.length), name, bytes(0, 0, 0, 0));
        byte[][] all = { header, null, appletC, importC, constantPool, classC, method, staticField, refLocation, null, descriptor, debug };
        ByteArrayOutputStream dir = new ByteArrayOutputStream();
        // sizes of Header, Directory, Applet, Import, ConstantPool, Class, Method, StaticField, RefLocation, Export, Descriptor, Debug
        for (int i = 0; i < 12; i++)
        {
            int size = i == 1 ? 33 : all[i] == null ? 0 : all[i].length - 3;
            dir.write(bytes(size >> 8, size));
        }
        dir.write(bytes(0, 0, 0, 0, 0, 0, 1, appletAIDs.length, 0));
        byte[] directory = component(2, dir.toByteArray());

        String path = packageName + "/javacard/";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            String[] names = { "Header", "Directory", "Applet", "Import", "ConstantPool", "Class", "Method", "StaticField", "RefLocation", "Export", "Descriptor", "Debug" };
            all[1] = directory;
            for (int i = 0; i < 12; i++)
            {
                if (all[i] != null)
                {
                    zip.putNextEntry(new ZipEntry(path + names[i] + ".cap"));
                    zip.write(all[i]);
                    zip.closeEntry();
                }
            }
        }
    }

    private static byte[] component(int tag, byte[]... parts) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] p : parts)
        {
            data.write(p);
        }
        byte[] d = data.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.write(d.length >> 8);
        out.write(d.length);
        out.write(d);
        return out.toByteArray();
    }

    private static byte[] bytes(int... values)
    {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = (byte)values[i];
        }
        return result;
    }
}
