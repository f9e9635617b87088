package com.melnerio.offcard.xtrex.smartcard.jc3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JC3ModuleTest
{
	@Test
	void unparsableAppletXmlLeavesTheJarClosed(@TempDir Path dir) throws Exception
	{
		Path jar = dir.resolve("bad.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile())))
		{
			out.putNextEntry(new ZipEntry("APPLET-INF/applet.xml"));
			out.write("<applet-app>".getBytes("UTF-8"));
		}
		assertThrows(IllegalStateException.class, () -> JC3Module.createJC3Module(null, jar.toString(), "bad"));
		assumeTrue(new File("/proc/self/fd").isDirectory(), "open files are listed in /proc");
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertFalse(fd.getCanonicalPath().equals(jar.toRealPath().toString()), fd.toString());
		}
	}
}
