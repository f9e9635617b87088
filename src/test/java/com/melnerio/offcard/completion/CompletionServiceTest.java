package com.melnerio.offcard.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnerio.offcard.completion.cards.CardType;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.lite.ApduEvent;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.IApduListener;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannel;

import stubs.card.GpCardStub;

/**
 * CompletionService on the card stand-in's blank-chip mode, over the VOP socket: the command
 * sequence of complete and decomplete and what lands in the chip's memory; a wrong chip password
 * fails the completion.
 */
class CompletionServiceTest
{
	@TempDir
	Path dir;

	Path parameters;
	Path data;

	@BeforeEach
	void files() throws Exception
	{
		// chip password 0102030405060708, the stand-in's default
		parameters = Files.write(dir.resolve("chip.idf"), String.join("\n",
				"[AV]", "len=8", "0102030405060708", "[MAC]", "len=8", "A1A2A3A4A5A6A7A8", "").getBytes("ISO-8859-1"));
		// the second record holds only zero bytes: it is not written
		data = Files.write(dir.resolve("chip.s19"), String.join("\n",
				"S00600004844521B", "S107100001020304DE", "S107100400000000E4", "S9030000FC", "").getBytes("ISO-8859-1"));
	}

	static ICardChannel open(GpCardStub card) throws Exception
	{
		ChannelConfig config = new ChannelConfig("Blank");
		config.setParameter("Host", "127.0.0.1");
		config.setParameter("Port", Integer.toString(card.getPort()));
		return VopCardChannel.open(config);
	}

	@Test
	void completeAndDecompleteOnBlankChip() throws Exception
	{
		GpCardStub card = GpCardStub.start("-port", "0", "-blank");
		ICardChannel channel = null;
		try
		{
			channel = open(card);
			final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
			channel.addApduListener(new IApduListener()
			{
				public void apduSent(ApduEvent event)
				{
					sent.add(event.getApdu().toString());
				}

				public void apduReceived(ApduEvent event)
				{
				}
			});

			CompletionService service = new CompletionService(channel);
			service.complete(parameters.toString(), data.toString(), true);
			// verify chip password, delete EEPROM, initialize each record, end, verify MAC, finalize
			// (the stand-in's ATR offers T=1: the commands without data carry no Le)
			assertEquals(List.of(
					"90 20 00 01 08 01 02 03 04 05 06 07 08",
					"90 04 00 00",
					"90 02 02 01 06 10 00 01 02 03 04",
					"90 02 00 02",
					"90 B6 00 00 08 A1 A2 A3 A4 A5 A6 A7 A8",
					"90 14 00 00"), sent);
			Map<String, String> memory = card.eeprom();
			assertEquals(1, memory.size(), memory.toString());
			assertTrue(memory.values().iterator().next().replace(" ", "").equals("01020304"), memory.toString());

			sent.clear();
			service.decomplete(CardType.SmartCafe);
			assertEquals(List.of("A0 BC 35 99 00"), sent);
			assertTrue(card.eeprom().isEmpty());
		}
		finally
		{
			if (channel != null) channel.close("Unpower");
			card.close();
		}
	}

	@Test
	void wrongChipPasswordFailsCompletion() throws Exception
	{
		// the chip has another password than the parameter file: VERIFY CHIP PASSWORD is refused
		// and the completion stops before anything is written
		GpCardStub card = GpCardStub.start("-port", "0", "-blank", "1122334455667788");
		ICardChannel channel = open(card);
		try
		{
			CardException e = assertThrows(CardException.class,
					() -> new CompletionService(channel).complete(parameters.toString(), data.toString(), true));
			assertTrue(e.getMessage().contains("VERIFY CHIPPWD"), e.getMessage());
			assertTrue(card.eeprom().isEmpty());
		}
		finally
		{
			channel.close("Unpower");
			card.close();
		}
	}
}
