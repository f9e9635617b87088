package com.melnerio.offcard.terminal.pcsc.lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.smartcardio.lite.SmartcardioCardChannelFactory;
import com.melnerio.offcard.util.CommandApdu;

import stubs.card.GpCardStub;

/**
 * PC/SC through ChannelRegistry's defaults (PcscJni on libpcsclite -> pcscd), and smartcardio
 * registered by the caller, with the card stand-in as the card of vsmartcard's reader
 * "Virtual PCD 00 00". Needs pcscd with vsmartcard-vpcd running (.ci/run starts it).
 */
class PcscChannelTest
{
	private static final String READER = "Virtual PCD 00 00";
	private static final CommandApdu SELECT_ISD = new CommandApdu("00A4040008A000000003000000");

	private GpCardStub card;

	@AfterEach
	void stop() throws Exception
	{
		ChannelRegistry.getInstance().removeAll();
		if (card != null) card.close();
	}

	private static ChannelConfig find(ChannelConfig[] list)
	{
		for (ChannelConfig config : list)
		{
			if (READER.equals(config.getName())) return config;
		}
		return null;
	}

	@Test
	void defaultRegistryOverPcscAndMonitor() throws Exception
	{
		ChannelRegistry registry = ChannelRegistry.getInstance();
		registry.removeAll();
		ChannelConfig reader = find(registry.getChannelList());
		assertNotNull(reader, "no PC/SC reader \"" + READER + "\": is pcscd running with vsmartcard-vpcd? (pcscd -f -a)");
		assertEquals(PcscCardChannelFactory.class.getName(), reader.getCreator());

		// the monitor sees the card stand-in arrive on vpcd and leave again
		IChannelMonitor monitor = registry.openMonitor(reader);
		assertTrue(monitor.waitForCardAbsent(5000), "a card is already in " + READER);
		card = GpCardStub.start("-vpcd", "127.0.0.1:35963");
		assertTrue(monitor.waitForCardPresent(10000), "the card stand-in did not come into " + READER);
		assertTrue(monitor.isCardPresent());

		// the channel: SELECT, reset with ATR, close with each disposition
		for (String disposition : new String[] { "Leave", "Reset", "Unpower", "Eject" })
		{
			ICardChannel channel = registry.openChannel(reader);
			assertTrue(channel.getResetInfo().toBytes().getLength() > 1, "ATR");
			assertEquals(0x9000, channel.send(SELECT_ISD).getStatusWord());
			channel.reset("Reset");
			assertTrue(channel.getResetInfo().toBytes().getLength() > 1, "ATR after reset");
			channel.close(disposition);
			assertFalse(channel.isAlive());
		}

		card.close();
		card = null;
		assertTrue(monitor.waitForCardAbsent(10000), "the card stand-in did not leave " + READER);
		assertFalse(monitor.isCardPresent());
		monitor.close();
	}

	@Test
	void smartcardioRegisteredByCaller() throws Exception
	{
		card = GpCardStub.start("-vpcd", "127.0.0.1:35963");
		ChannelRegistry registry = ChannelRegistry.getInstance();
		registry.removeAll();
		registry.add(new SmartcardioCardChannelFactory(), null);
		IChannelConfig reader = find(registry.getChannelList());
		assertNotNull(reader, "no smartcardio reader \"" + READER + "\": is pcscd running with vsmartcard-vpcd?");
		IChannelMonitor monitor = registry.openMonitor(reader);
		assertTrue(monitor.waitForCardPresent(10000), "the card stand-in did not come into " + READER);
		ICardChannel channel = registry.openChannel(reader);
		assertEquals(0x9000, channel.send(SELECT_ISD).getStatusWord());
		channel.close("Unpower");
		monitor.close();
	}
}
