package com.melnerio.offcard.trex.smartcard.ifdsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.trex.smartcard.globalplatform.TRexRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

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
		String text = new String(Files.readAllBytes(Path.of(getClass().getResource(configuration).toURI())), StandardCharsets.UTF_8);
		TRexRunner run = TRexRunner.run(work, text.replace("Port=2000", "Port=" + card.getPort()),
			Arrays.asList("-Difdsim.vop.port=" + card.getPort(), "-Djava.io.tmpdir=" + work));
		assertEquals(0, run.exitCode, run.output);
		return run.output;
	}

	@Test
	void ifdsimTerminalsAndIccdOverIfdsimUsbExchangeApdusWithTheCard() throws Exception
	{
		String log = runTRex("trex-ifdsim.cfg");
		assertTrue(log.contains("PASSED_OK com.melnerio.offcard.trex.smartcard.ifdsim.IfdsimIso7816Apdus"), log);
		assertTrue(log.contains("PASSED_OK com.melnerio.offcard.trex.smartcard.ifdsim.IfdsimContactless"), log);
		assertTrue(log.contains("PASSED_OK com.melnerio.offcard.trex.smartcard.ifdsim.IfdsimIsoOverSwpApdus"), log);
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
