package com.melnerio.offcard.terminal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * The T=0 rules of T0SenderDecorator against a scripted card: 61xx fetches with GET RESPONSE,
 * 6Cxx resends with Le = SW2, extended APDUs go as ENVELOPE chain; the same rules as a send
 * handler in a send pipeline, and detached from it.
 */
class T0SenderDecoratorTest
{
	/** Answers each command with the next scripted reply and records what it was sent. */
	static class ScriptedCard implements ISender
	{
		final List<Bytes> sent = new ArrayList<Bytes>();
		final Deque<String> replies;

		ScriptedCard(String... replies)
		{
			this.replies = new ArrayDeque<String>(Arrays.asList(replies));
		}

		public Bytes send(Bytes command)
		{
			sent.add((Bytes)command.clone());
			return new Bytes(replies.remove());
		}

		public ResponseApdu send(CommandApdu command)
		{
			return new ResponseApdu(send(command.toBytes()));
		}

		List<Bytes> expect(String... commands)
		{
			List<Bytes> list = new ArrayList<Bytes>();
			for (String c : commands) list.add(new Bytes(c));
			return list;
		}
	}

	@Test
	void getResponseChainAndWrongLe() throws Exception
	{
		// 61xx: GET RESPONSE with Le = SW2 until the status is no longer 61xx; the class keeps only
		// the logical channel bits (81 -> 01), the data of all parts is joined
		ScriptedCard card = new ScriptedCard("6103", "010203 6102", "0405 9000");
		ResponseApdu response = new T0SenderDecorator(card).send(new CommandApdu("81CA9F7F00"));
		assertEquals(new Bytes("0102030405"), response.getData());
		assertEquals(0x9000, response.getStatusWord());
		assertEquals(card.expect("81CA9F7F00", "01C0000003", "01C0000002"), card.sent);

		// 6Cxx on the raw byte path: the command is sent again with Le = SW2
		card = new ScriptedCard("6C10", "00112233445566778899AABBCCDDEEFF 9000");
		Bytes raw = new T0SenderDecorator(card).send(new Bytes("00B0000000"));
		assertEquals(new Bytes("00112233445566778899AABBCCDDEEFF9000"), raw);
		assertEquals(card.expect("00B0000000", "00B0000010"), card.sent);
	}

	@Test
	void extendedApduAsEnvelopeChain() throws Exception
	{
		// 300 data bytes, extended case 3: the encoded APDU (7 + 300 bytes) goes in ENVELOPEs of at
		// most 255 bytes, then an empty ENVELOPE closes the chain
		Bytes data = new Bytes();
		for (int i = 0; i < 300; i++) data.append(i & 0xFF);
		CommandApdu extended = new CommandApdu(0x80, 0xE8, 0x00, 0x00, data);
		Bytes encoded = extended.toBytes();
		ScriptedCard card = new ScriptedCard("9000", "9000", "9000");
		T0SenderDecorator t0 = new T0SenderDecorator(card);
		t0.enableEnvelopeChaining(true);
		ResponseApdu response = t0.send(extended);
		assertEquals(0x9000, response.getStatusWord());
		assertEquals(3, card.sent.size());
		assertEquals(new Bytes("00C20000FF").append(encoded.getLeft(255)), card.sent.get(0));
		assertEquals(new Bytes("00C20000").append(encoded.getLength() - 255).append(encoded.getMid(255, -1)), card.sent.get(1));
		assertEquals(new Bytes("00C2000000"), card.sent.get(2));
	}

	@Test
	void sendHandlerPipeline() throws Exception
	{
		// the head of the pipeline sends to the card; a T0SendHandler accepted by it handles the
		// head's sends and sends through the head again, until it is disabled
		final ScriptedCard card = new ScriptedCard("6102", "0102 9000", "6102", "9000");
		SendHandler head = new SendHandler()
		{
			protected Bytes handleSend(Bytes command) throws TerminalException
			{
				return card.send(command);
			}

			protected ResponseApdu handleSend(CommandApdu command) throws TerminalException
			{
				return card.send(command);
			}
		};
		T0SendHandler t0 = new T0SendHandler();
		head.acceptSendHandler(t0);
		assertEquals(head, t0.getSendProvider());
		assertEquals(new Bytes("0102 9000"), head.send(new Bytes("80CA006600")));
		t0.disable();
		assertEquals(new Bytes("6102"), head.send(new Bytes("80CA006600")));
		assertEquals(card.expect("80CA006600", "00C0000002", "80CA006600"), card.sent);

		// null detaches the T0SendHandler; the head then sends to the card itself
		head.acceptSendHandler(null);
		assertNull(t0.getSendProvider());
		assertEquals(new Bytes("9000"), head.send(new Bytes("80CA006600")));
	}
}
