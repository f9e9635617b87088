package com.melnerio.offcard.trex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration file rules TRex reads its runs from: sections, entries, instructions and the
 * test set (-ts) and test case (-tc) selection.
 */
class ConfigurationTest
{
	@TempDir
	Path dir;

	private File write(String name, String... lines) throws IOException
	{
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, Arrays.asList(lines), Charset.defaultCharset());
		return file.toFile();
	}

	private static List<String> entries(ConfigSection section)
	{
		List<String> result = new ArrayList<>();
		section.forEach(result::add);
		return result;
	}

	@Test
	void sectionsEntriesAndIncludes() throws IOException
	{
		write("sub/common.cfg",
			"[Shared]",
			"origin=included",
			"[Settings]",
			"color=green");
		File main = write("main.cfg",
			"; a comment",
			"[Settings]",
			"color=red",
			"formula=a=b",
			"plain entry",
			"#include sub/common.cfg",
			"[settings]",
			"size=1",
			"#remove_entry plain entry",
			"[Cleared]",
			"gone=1",
			"#clear_section",
			"[Removed]",
			"key=1",
			"other=2",
			"#remove_key key");
		Configuration cfg = new Configuration(main, new HashSet<String>(), new HashSet<String>(), null);
		ConfigSection settings = cfg.getSection("SETTINGS");
		assertEquals("settings", settings.getName());
		// a later value overrides an earlier one, also from an included file
		assertEquals("green", settings.getValue("color"));
		// the value starts after the first '='
		assertEquals("a=b", settings.getValue("formula"));
		assertEquals("1", settings.getValue("size"));
		assertFalse(settings.containsEntry("plain entry"));
		// the included file's folder is not the base of its sections, its sections just join in
		assertEquals("included", cfg.getSection("Shared").getValue("origin"));
		assertTrue(cfg.getSection("Cleared").isEmpty());
		assertNull(cfg.getSection("Removed").getValue("key", (String)null));
		assertEquals("2", cfg.getSection("Removed").getValue("other"));
		// a section nobody wrote is there, empty and synthetic
		assertTrue(cfg.getSection("Nowhere").isSynthetic());
	}

	@Test
	void testSetsAndTestCasesSelectEntries() throws IOException
	{
		File main = write("tests.cfg",
			"[TestCases]",
			"x.Always",
			"[TestCases/smoke]",
			"x.A",
			"x.B",
			"[TestCases/full]",
			"x.C");
		Configuration all = new Configuration(main, new HashSet<String>(), new HashSet<String>(), null);
		assertEquals(Arrays.asList("x.Always"), entries(all.getSection("TestCases")));
		assertTrue(all.getSection("TestCases/smoke").isSynthetic());

		Configuration smoke = new Configuration(main, new HashSet<>(Arrays.asList("Smoke")), new HashSet<>(Arrays.asList("x.B")), null);
		assertEquals(Arrays.asList("x.B"), entries(smoke.getSection("TestCases/smoke")));
		assertTrue(smoke.getSection("TestCases/full").isSynthetic());
		assertTrue(smoke.getSection("TestCases").isSynthetic());
	}

	@Test
	void badInstructionsAreReportedWithFileAndLine() throws IOException
	{
		File main = write("bad.cfg", "[A]", "#unknown");
		IOException x = assertThrows(IOException.class, () -> new Configuration(main, new HashSet<String>(), new HashSet<String>(), null));
		assertTrue(x.getMessage().contains("bad.cfg:2"), x.getMessage());
		File loop = write("loop.cfg", "#include loop.cfg");
		assertThrows(IOException.class, () -> new Configuration(loop, new HashSet<String>(), new HashSet<String>(), null));
	}
}
