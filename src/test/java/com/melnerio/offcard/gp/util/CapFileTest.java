package com.melnerio.offcard.gp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Tlv;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CAP file reading: CapFile (Header and Applet) and CapFileParser (all components) on a CAP zip
 * built by HelloCap.
 */
class CapFileTest
{
	@TempDir
	Path dir;

	String write(byte[] cap) throws Exception
	{
		return write("hello.cap", cap);
	}

	String write(String name, byte[] cap) throws Exception
	{
		File file = dir.resolve(name).toFile();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(cap);
		}
		return file.getPath();
	}

	@Test
	void capFileGivesAidsAndLoadData() throws Exception
	{
		CapFile cap = new CapFile(write(HelloCap.build()));
		assertEquals(new Aid(HelloCap.PackageAid), cap.getPackageAid());
		assertEquals("hello", cap.getPackageAid().getName());
		assertArrayEquals(new Aid[] { new Aid(HelloCap.AppletAid) }, cap.getAppletAids());

		// C4 holds the components in load order: Header, Directory, Import, Applet, Class, Method,
		// StaticField, ConstantPool, RefLocation, then Descriptor unless switched off
		byte[][] c = HelloCap.components();
		Bytes expected = new Bytes();
		for (int i : new int[] { 0, 1, 3, 2, 5, 6, 7, 4, 8 })
			expected.append(new Bytes(c[i]));
		cap.setLoadOption(ICapFile.ComponentId.Descriptor, false);
		Tlv loadData = cap.getLoadData();
		assertEquals("C4", loadData.getTag().toBytes().toString(false).replace(" ", ""));
		assertEquals(expected, loadData.getValue());
		// the CAP file hash is the SHA-1 over the same standard components (Descriptor never)
		assertEquals(Cryptography.getInstance().hash("SHA1", expected), cap.getCapFileHash(null));
	}

	@Test
	void parserReadsEveryComponent() throws Exception
	{
		CapFileParser cap = new CapFileParser(write(HelloCap.build()));
		assertEquals(new Aid(HelloCap.PackageAid), cap.getPackageAid());
		assertEquals(0xDECAFFEDL, cap.getHeaderComponent().getMagic());
		assertEquals(1, cap.getHeaderComponent().getPackageInfo().getMajorVersion());
		assertEquals(new Aid("A0 00 00 00 62 01 01"), cap.getImportComponent().getPackages()[0].getAid());
		assertEquals(1, cap.getAppletComponent().getApplets()[0].getInstallMethodOffset());
		assertEquals(1, cap.getClassComponent().getClassesCount());
		assertEquals(3, cap.getClassComponent().getClasses()[0].getSuperClassRef().getClassToken());
		assertEquals(new Bytes("7A"), cap.getMethodComponent().getMethods()[0].getBytecodes());
		assertEquals(3, cap.getDescriptorComponent().getTypes().getTypeDesc()[0].getTypes().length - 1);
		assertEquals(1, cap.getDirectoryComponent().getAppletCount());
	}

	@Test
	void missingMandatoryComponentIsRejected() throws Exception
	{
		String file = write(HelloCap.build("Method.cap"));
		assertThrows(InvalidDataException.class, () -> new CapFile(file));
		InvalidDataException e = assertThrows(InvalidDataException.class, () -> new CapFileParser(file));
		assertEquals("mandatory component method.cap not found", e.getMessage());
	}

	@Test
	void reloadReadsTheFileUnderTheRootPath() throws Exception
	{
		// names relative to the root path (RunMacro -p); the new content lacks the Debug component
		write(HelloCap.build());
		write("hello.ijc", ijc(-1));
		CapFilePathBuilder.setRootPath(dir.toString());
		try
		{
			CapFile cap = new CapFile("hello.cap");
			CapFileParser parser = new CapFileParser("hello.cap");
			LoadFile loadFile = new LoadFile("hello.ijc");
			assertNotNull(parser.getDebugComponent());
			write(HelloCap.build("Debug.cap"));
			write("hello.ijc", ijc(10));
			assertTrue(cap.isStale(false));
			assertTrue(cap.reload());
			assertTrue(parser.isStale(false));
			assertTrue(parser.reload());
			assertNull(parser.getDebugComponent());
			assertTrue(loadFile.isStale(false));
			assertTrue(loadFile.reload());
		}
		finally
		{
			CapFilePathBuilder.setRootPath(null);
		}
	}

	/** @return the components one after another (a load file), without the one at index leftOut */
	static byte[] ijc(int leftOut)
	{
		Bytes ijc = new Bytes();
		byte[][] c = HelloCap.components();
		for (int i = 0; i < c.length; i++)
			if (i != leftOut)
				ijc.append(new Bytes(c[i]));
		return ijc.toByteArray();
	}
}
