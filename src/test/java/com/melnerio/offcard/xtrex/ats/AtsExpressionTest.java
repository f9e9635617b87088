package com.melnerio.offcard.xtrex.ats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnerio.offcard.trex.core.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ATS requirement expressions of {@code @Requires}: '+' AND (binds tighter), ',' OR, brackets,
 * '#' not allowed, '~' not allowed or not required.
 */
class AtsExpressionTest
{
	@BeforeEach
	void requirements()
	{
		ATS.required = new HashSet<>(Arrays.asList("a", "b"));
		ATS.notAllowed = new HashSet<>(Arrays.asList("n"));
		ATS.notRequired = new HashSet<>(Arrays.asList("o"));
	}

	@AfterEach
	void reset()
	{
		ATS.required = ATS.notAllowed = ATS.notRequired = null;
		ATS.reducedRequirementSet = null;
	}

	private static boolean eval(String expr)
	{
		return ATS.requiresInternal(expr, true);
	}

	@Test
	void operators()
	{
		assertEquals(true, eval("a"));
		assertEquals(false, eval("n"));
		assertEquals(false, eval("o"));
		assertEquals(true, eval("a+b"));
		assertEquals(false, eval("a+n"));
		assertEquals(true, eval("n,a"));
		// AND before OR: n+a,b = (n+a),b
		assertEquals(true, eval("n+a,b"));
		assertEquals(false, eval("n+(a,b)"));
		assertEquals(true, eval(" ( a + b ) , n "));
		assertEquals(true, eval("#n"));
		assertEquals(false, eval("#o"));
		assertEquals(false, eval("#a"));
		assertEquals(true, eval("~n+~o"));
		assertEquals(false, eval("~a"));
	}

	@Test
	void errors()
	{
		assertThrows(IllegalArgumentException.class, () -> eval("unknown"));
		assertThrows(IllegalArgumentException.class, () -> eval("(a+b"));
		assertThrows(IllegalArgumentException.class, () -> eval("a+"));
		assertThrows(IllegalArgumentException.class, () -> eval(",a"));
		assertThrows(IllegalArgumentException.class, () -> eval("a++b"));
		// '#' needs a defined requirement as well
		assertThrows(IllegalArgumentException.class, () -> eval("#unknown"));
	}

	@Test
	void classicReducedSetIgnoredWithoutClassicATS(@TempDir Path dir) throws Exception
	{
		File cfg = Files.write(dir.resolve("ats.cfg"), Arrays.asList("[TestAcceptor/RequiresAcceptor]", "SupportClassicATS=false", "[reduced requirement set]", "a")).toFile();
		Configuration all = new Configuration(cfg, null);
		ATS.required = null;
		ATS.init(all.getSection("TestAcceptor/RequiresAcceptor"), all);
		// no reduced set is read, so none is configured
		assertNull(ATS.reducedRequirementSet);
	}
}
