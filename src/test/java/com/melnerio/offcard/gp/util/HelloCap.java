package com.melnerio.offcard.gp.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: builds a small CAP file (CAP format 2.2) of package "hello" (AID F0 00 00 01 00 01,
 * version 1.0) with one applet class (AID F0 00 00 01 00 01 01) extending
 * javacard.framework.Applet, whose static install method only returns. Every standard component
 * but Export is present and structurally valid, so CapFile, CapFileParser and JCPackage read it.
 * main(file) writes it: src/test/resources/runmacro/hello.cap, the CAP file of the
 * SmartCardManager, RunMacro and TRex card examples.
 */
public final class HelloCap
{
	public static final String PackageAid = "F0 00 00 01 00 01";
	public static final String AppletAid = "F0 00 00 01 00 01 01";

	private HelloCap()
	{
	}

	/** @return the component bytes: tag, two-byte size, then the info bytes */
	static byte[] component(int tag, int... info)
	{
		byte[] c = new byte[3 + info.length];
		c[0] = (byte) tag;
		c[1] = (byte) (info.length >> 8);
		c[2] = (byte) info.length;
		for (int i = 0; i < info.length; i++)
			c[3 + i] = (byte) info[i];
		return c;
	}

	public static byte[][] components()
	{
		byte[] header = component(1, 0xDE, 0xCA, 0xFF, 0xED, 0x02, 0x02, 0x04, // magic, CAP 2.2, ACC_APPLET
			0x00, 0x01, 6, 0xF0, 0x00, 0x00, 0x01, 0x00, 0x01, // package 1.0 and its AID
			5, 'h', 'e', 'l', 'l', 'o');
		byte[] applet = component(3, 1, 7, 0xF0, 0x00, 0x00, 0x01, 0x00, 0x01, 0x01, 0x00, 0x01);
		byte[] imports = component(4, 1, 0x03, 0x01, 7, 0xA0, 0x00, 0x00, 0x00, 0x62, 0x01, 0x01); // javacard.framework 1.3
		byte[] constantPool = component(5, 0x00, 0x00);
		// class: empty signature pool; no flags/interfaces, superclass external token 0/3 (Applet), no
		// fields or virtual methods
		byte[] clazz = component(6, 0x00, 0x00, 0x00, 0x80, 0x03, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00);
		// no handlers; install at offset 1: max_stack 0, nargs 3, max_locals 0, bytecode return
		byte[] method = component(7, 0x00, 0x00, 0x30, 0x7A);
		byte[] staticField = component(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		byte[] refLocation = component(9, 0, 0, 0, 0);
		// one public class (internal ref 2) with the public static install method: offset 1,
		// type offset 0, 1 bytecode; types: no constant pool entries, (byte[], short, byte)void
		byte[] descriptor = component(11, 1, 0x00, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x01,
			0xFF, 0x09, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x04, 0xB4, 0x31);
		byte[] debug = component(12, 0, 1, 0, 5, 'h', 'e', 'l', 'l', 'o', 0, 0, 0, 0); // the name, no classes
		int[] sizes = { header.length - 3, 0, applet.length - 3, imports.length - 3, constantPool.length - 3,
			clazz.length - 3, method.length - 3, staticField.length - 3, refLocation.length - 3, 0,
			descriptor.length - 3, debug.length - 3 };
		int[] dir = new int[sizes.length * 2 + 9];
		for (int i = 0; i < sizes.length; i++)
		{
			dir[2 * i] = sizes[i] >> 8;
			dir[2 * i + 1] = sizes[i] & 0xFF;
		}
		// static field image size, array init count and size 0; 1 import, 1 applet, no custom components
		int[] tail = { 0, 0, 0, 0, 0, 0, 1, 1, 0 };
		System.arraycopy(tail, 0, dir, sizes.length * 2, tail.length);
		dir[3] = sizes.length * 2 + 9; // the Directory's own size
		byte[] directory = component(2, dir);
		return new byte[][] { header, directory, applet, imports, constantPool, clazz, method, staticField,
			refLocation, descriptor, debug };
	}

	static final String[] Names = { "Header.cap", "Directory.cap", "Applet.cap", "Import.cap",
		"ConstantPool.cap", "Class.cap", "Method.cap", "StaticField.cap", "RefLocation.cap", "Descriptor.cap", "Debug.cap" };

	/** @return the CAP file (zip) bytes, without the components whose names are left out */
	public static byte[] build(String... leftOut) throws IOException
	{
		byte[][] components = components();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			outer: for (int i = 0; i < Names.length; i++)
			{
				for (String name : leftOut)
					if (name.equals(Names[i]))
						continue outer;
				zip.putNextEntry(new ZipEntry("hello/javacard/" + Names[i]));
				zip.write(components[i]);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(args[0]))
		{
			out.write(build());
		}
	}
}
