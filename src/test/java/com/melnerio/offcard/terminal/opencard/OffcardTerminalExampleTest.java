package com.melnerio.offcard.terminal.opencard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.melnerio.offcard.terminal.lite.ChannelRegistry;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import stubs.card.GpCardStub;

/**
 * The README's OpenCard example: the host's part around the OffcardTerminalFactory plug-in (in the
 * OpenCard stand-in), with the card stand-in on the VOP socket.
 */
class OffcardTerminalExampleTest
{
	@Test
	void hostRegistersOpensAndSends() throws Exception
	{
		GpCardStub card = GpCardStub.start("-port", "0");
		try
		{
			// the host hands the plug-in its terminal entries: "name;host;port" are VOP terminals
			CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
			new OffcardTerminalFactory().createCardTerminals(registry, new String[] { "Simulation;127.0.0.1;" + card.getPort() });
			CardTerminal terminal = null;
			for (CardTerminal t : registry.getCardTerminals())
			{
				if (t.getName().equals("Simulation")) terminal = t;
			}
			assertNotNull(terminal, Arrays.toString(registry.getCardTerminals()));
			assertEquals("VCT/Simulation", terminal.getType());

			terminal.open();
			registry.poll();
			assertTrue(terminal.isCardPresent(0));
			assertTrue(terminal.getCardID(0).getATR().length > 1);
			ResponseAPDU response = terminal.sendAPDU(0, new CommandAPDU(new byte[] { 0x00, (byte)0xA4, 0x04, 0x00, 0x08,
					(byte)0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00 }), 3000);
			byte[] answer = response.getBytes();
			assertArrayEquals(new byte[] { (byte)0x90, 0x00 }, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
			terminal.close();
		}
		finally
		{
			ChannelRegistry.getInstance().removeAll();
			card.close();
		}
	}
}
