package com.melnerio.offcard.trex.smartcard.etsi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.xtrex.util.StringUtil;

import org.junit.jupiter.api.Test;

class HCIMessageCodingTest
{
	private static byte[] hex(String text)
	{
		return StringUtil.parseByteArray("0x:" + text);
	}

	@Test
	void headerTypeBitsSelectTheMessageClassAndEncodeBack()
	{
		String[] messages = { "01 02 03", "52 0A", "83 00", "C5" };
		Class<?>[] classes = { HCICommand.class, HCIEvent.class, HCIResponse.class, HCIProprietary.class };
		for (int i = 0; i < messages.length; i++)
		{
			HCIMessage<?> message = HCIMessage.createMessage(hex(messages[i]));
			assertTrue(classes[i].isInstance(message), messages[i]);
			assertEquals(hex(messages[i])[0] & 0x3F, message.getInstruction());
			assertArrayEquals(hex(messages[i]), message.toByteArray());
		}
		assertArrayEquals(hex("0A 12 34"), HCIMessage.createMessage(hex("92 0A 12 34")).getData());
	}

	@Test
	void instructionBeyondSixBitsAndEmptyMessagesAreRejected()
	{
		assertThrows(IllegalArgumentException.class, () -> new HCICommand(0x40));
		assertThrows(IllegalArgumentException.class, () -> HCIMessage.createMessage(new byte[0]));
	}
}
