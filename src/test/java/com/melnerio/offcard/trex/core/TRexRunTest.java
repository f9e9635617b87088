package com.melnerio.offcard.trex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melnerio.offcard.trex.smartcard.globalplatform.TRexRunner;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs TRex.main (and TRexFromGui.main) as its README command does, in a separate JVM because
 * main ends with System.exit, on the example configurations under src/test/resources/trex and the
 * test classes in the demo package.
 */
class TRexRunTest
{
	@TempDir
	Path dir;

	/** The JVM flag a ParameterTestCase needs: it reads the parameter values through Object.clone(). */
	private static final List<String> PARAMETER_TEST_CASE_OPTIONS = Arrays.asList("--add-opens", "java.base/java.lang=ALL-UNNAMED");

	/** Output of the last run (stdout and stderr). */
	private String output;

	private static String config(String name) throws URISyntaxException
	{
		return new File(TRexRunTest.class.getResource("/trex/" + name).toURI()).getPath();
	}

	/**
	 * Runs the main class in a new JVM with the test class path, the README's JVM flags, the given
	 * further JVM options and its own temporary folder.
	 */
	private int run(String mainClass, boolean display, List<String> jvmOptions, String... args) throws IOException, InterruptedException
	{
		List<String> options = new ArrayList<>(jvmOptions);
		options.add("-Djava.io.tmpdir=" + dir);
		TRexRunner run = TRexRunner.run(dir, display, options, mainClass, args);
		output = run.output;
		return run.exitCode;
	}

	private int trex(String... args) throws IOException, InterruptedException
	{
		return run(TRex.class.getName(), false, Arrays.asList(), args);
	}

	private String log(String folder) throws IOException
	{
		return new String(Files.readAllBytes(dir.resolve(folder).resolve("log.txt")), Charset.defaultCharset());
	}

	@Test
	void passingSetExitsWithZeroAndWritesTheLog() throws Exception
	{
		assertEquals(0, trex("-o", "out", config("example.cfg"), "pass"), output);
		String log = log("out");
		assertTrue(log.contains("TRex Log File"));
		assertTrue(log.contains("Test Configuration : " + new File(config("example.cfg")).getCanonicalPath()));
		// the parameterized test runs once per value
		assertTrue(log.contains("value 1") && log.contains("value 2") && log.contains("value 3"), log);
		assertTrue(log.contains("$( Rejected: @Disabled )$"), log);
		assertTrue(log.contains("$( Accepted: @Requires(\"fast\") )$"), log);
		assertTrue(log.contains("$( Rejected: @Requires(\"slow\") )$"), log);
		assertFalse(log.contains("step slow"), log);
		// @Before first, @Depends right after its base, @After last
		String[] order = { "step first", "step base", "step attached", "step fast", "step last" };
		for (int i = 1; i < order.length; i++)
		{
			assertTrue(log.indexOf(order[i - 1]) < log.indexOf(order[i]), order[i - 1] + " before " + order[i]);
		}
		assertTrue(log.contains("0 Error(s)  -  PASSED  (PASSED_OK)"), log);
	}

	@Test
	void failingSetExitsWithOneAndIsRerunFromItsLog() throws Exception
	{
		assertEquals(1, trex("-o", "out", config("example.cfg"), "fail"), output);
		String log = log("out");
		assertTrue(log.contains("$( TestCaseResult: FAILED_TEST_FOCUS )$"), log);
		assertTrue(log.contains("IllegalStateException: expected failure"), log);
		assertTrue(log.contains("$( TestCaseResult: FAILED_TIMEOUT )$"), log);

		// the log file of that run as configuration runs the same tests again
		assertEquals(1, trex("-o", "rerun", dir.resolve("out/log.txt").toString(), "fail"), output);
		String rerun = log("rerun");
		assertTrue(rerun.contains("Test Configuration : " + dir.resolve("out/log.txt").toFile().getCanonicalPath()), rerun);
		assertTrue(rerun.contains("$( TestCaseResult: FAILED_TEST_FOCUS )$"), rerun);
		assertTrue(rerun.contains("$( TestCaseResult: FAILED_TIMEOUT )$"), rerun);
	}

	@Test
	void parameterFilterSelectsCombinations() throws Exception
	{
		assertEquals(0, run(TRex.class.getName(), false, PARAMETER_TEST_CASE_OPTIONS, "-o", "out", config("example.cfg"), "filter"), output);
		// the log file of that run as configuration runs the same combinations again
		assertEquals(0, run(TRex.class.getName(), false, PARAMETER_TEST_CASE_OPTIONS, "-o", "rerun", dir.resolve("out/log.txt").toString(), "filter"), output);
		for (String log : Arrays.asList(log("out"), log("rerun")))
		{
			assertTrue(log.contains("combo A1") && log.contains("combo B2"), log);
			assertFalse(log.contains("combo A2") || log.contains("combo B1"), log);
		}
	}

	@Test
	void loopCountsDownToItsEndAndABadCounterEntryRunsAllSets() throws Exception
	{
		assertEquals(0, run(TRex.class.getName(), false, PARAMETER_TEST_CASE_OPTIONS, "-o", "out", config("example.cfg"), "countdown"), output);
		String log = log("out");
		assertTrue(log.contains("down 3") && log.contains("down 2") && log.contains("down 1"), log);
		assertFalse(log.contains("down 0"), log);
	}

	@Test
	void testCaseOptionKeepsOnlyTheNamedTest() throws Exception
	{
		assertEquals(0, trex("-tc", "com.melnerio.offcard.trex.core.demo.Hello", "-o", "out", config("example.cfg"), "-ts", "pass"), output);
		String log = log("out");
		assertTrue(log.contains("hello"), log);
		assertFalse(log.contains("value 1"), log);
		assertFalse(log.contains("step base"), log);
	}

	@Test
	void usageErrorExitsWithOne() throws Exception
	{
		assertEquals(1, trex());
		assertEquals(1, trex(dir.resolve("missing.cfg").toString()));
	}

	@Test
	void specificationIsWrittenAndAbortFileStopsTheRun() throws Exception
	{
		Files.createDirectories(dir.resolve("spec"));
		assertEquals(0, trex("-o", "out", config("spec.cfg"), "pass"), output);
		String index = new String(Files.readAllBytes(dir.resolve("spec/pass/index.html")), Charset.defaultCharset());
		assertTrue(index.contains("Test Specification of Test Suite pass"), index);
		assertTrue(index.contains("DEMO_HELLO"), index);
		assertTrue(new String(Files.readAllBytes(dir.resolve("spec/pass/1_DEMO_HELLO.html")), Charset.defaultCharset()).contains("Logs a greeting and passes."));
		// the included test preparation gets its own folder, and the set's index stays complete
		assertTrue(new String(Files.readAllBytes(dir.resolve("spec/testpreparations/1_Prep.html")), Charset.defaultCharset()).contains("Prepares nothing."));
		assertFalse(index.contains("Exception"), index);

		Files.createFile(dir.resolve("TrexAbort.txt"));
		assertEquals(1, trex("-o", "aborted", config("spec.cfg"), "pass"), output);
		assertFalse(log("aborted").contains("hello"));
		assertTrue(log("aborted").contains("NOT_EXECUTED_NOT_ALLOWED"));
	}

	@Test
	void specificationGoesOnWithItsSetAfterAChildOfAnotherSet() throws Exception
	{
		Files.createDirectories(dir.resolve("spec"));
		assertEquals(0, trex("-o", "out", config("spec.cfg"), "pass", "more"), output);
		String index = new String(Files.readAllBytes(dir.resolve("spec/pass/index.html")), Charset.defaultCharset());
		assertTrue(index.contains("1. Test Case <A HREF=\"1_DEMO_HELLO.html\">") && index.contains("2. Test Case"), index);
		assertTrue(Files.exists(dir.resolve("spec/pass/1_DEMO_HELLO.html")));
	}

	@Test
	void specificationStopsWithOneWarningWhenItsFolderIsAFile() throws Exception
	{
		Files.createDirectories(dir.resolve("spec"));
		Files.createFile(dir.resolve("spec/pass"));
		assertEquals(0, trex("-o", "out", config("spec.cfg"), "pass"), output);
		assertTrue(log("out").contains(") is a file"), log("out"));
		assertFalse(log("out").contains("failed to create test specification"), log("out"));
	}

	@Test
	void reducedRequirementSetSkipsTestsOutsideIt() throws Exception
	{
		assertEquals(0, trex("-o", "out", config("reduced.cfg"), "reduced"), output);
		String log = log("out");
		assertFalse(log.contains("extra ran"), log);
		assertTrue(log.contains("NOT_EXECUTED_NOT_ALLOWED:\n    com.melnerio.offcard.trex.core.demo.Extra"), log);
		assertTrue(log.contains("hello"), log);
	}

	@Test
	void guiModeRunsWithoutQuickView() throws Exception
	{
		assertEquals(0, run(TRexFromGui.class.getName(), false, Arrays.asList(), "-o", "out", config("quickview.cfg"), "pass"), output);
		assertTrue(log("out").contains("hello"));
	}

	@Test
	void quickViewOpensItsWindow() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "QuickView needs a display (Xvfb)");
		assertEquals(0, run(TRex.class.getName(), true, Arrays.asList(), "-o", "out", config("quickview.cfg"), "pass"), output);
		assertTrue(log("out").contains("hello"));
		// QuickView saves its options when its window closes
		assertTrue(Files.exists(dir.resolve("trex/.QuickView")));
	}
}
