package com.melnerio.offcard.trex.smartcard.ifdsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.card.GpCardStub;

/**
 * Runs TRex as the README does (its own JVM, as TRex ends with System.exit) on the configurations
 * of this package, against the card stand-in started here on a free port.
 */
class IfdsimTRexRunTest
{
	private static GpCardStub card;

	@TempDir
	Path work;

	@BeforeAll
	static void startCard() throws Exception
	{
		card = GpCardStub.start("-port", "0");
	}

	@AfterAll
	static void stopCard() throws Exception
	{
		card.close();
	}

	private String runTRex(String configuration) throws Exception
	{
		Path config = work.resolve(configuration);
		String text = new String(Files.readAllBytes(Path.of(getClass().getResource(configuration).toURI())), StandardCharsets.UTF_8);
		Files.write(config, text.replace("Port=2000", "Port=" + card.getPort()).getBytes(StandardCharsets.UTF_8));
		Path output = work.resolve(configuration + ".log");
		Process trex = new ProcessBuilder(
			System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-ea", "--add-opens", "java.logging/java.util.logging=ALL-UNNAMED",
			"-Difdsim.vop.port=" + card.getPort(),
			"-Djava.io.tmpdir=" + work,
			"-cp", System.getProperty("java.class.path"),
			"com.melnerio.offcard.trex.core.TRex", config.toString())
			.directory(work.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		assertTrue(trex.waitFor(3, TimeUnit.MINUTES), "TRex did not end");
		String log = new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
		assertEquals(0, trex.exitValue(), log);
		return log;
	}

	@Test
	void ifdsimTerminalsAndIccdOverIfdsimUsbExchangeApdusWithTheCard() throws Exception
	{
		String log = runTRex("trex-ifdsim.cfg");
		assertTrue(log.contains("PASSED_OK com.melnerio.offcard.trex.smartcard.ifdsim.IfdsimIso7816Apdus"), log);
		assertTrue(log.contains("PASSED_OK com.melnerio.offcard.trex.smartcard.ifdsim.IfdsimContactless"), log);
		assertTrue(log.contains("PASSED_OK com.melnerio.offcard.trex.usb.descriptor.UsbDescriptors.A_DeviceAndConfiguration"), log);
		assertTrue(log.contains("PASSED_OK com.melnerio.offcard.trex.usb.iccd.bulk.IccdApdus"), log);
	}

	@Test
	void iccdOverTheVopSocketUsbTerminalExchangesApdusWithTheCard() throws Exception
	{
		String log = runTRex("trex-usb-vopsocket.cfg");
		assertTrue(log.contains("PASSED_OK com.melnerio.offcard.trex.usb.iccd.bulk.IccdApdus"), log);
	}
}
