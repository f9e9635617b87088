package com.melnerio.offcard.gp.card.securechannel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.card.apdu.GpApduBuilder;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel.SecurityLevel;
import com.melnerio.offcard.gp.keysets.GpSecureChannelKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.InvalidDataException;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * SCP02 and SCP03 session key derivation and cryptograms against values computed independently
 * (GP 2.2 card spec / Amendment D rules) for static keys 40..4F, key diversification data 00..09,
 * host challenge 01..08 and the INITIALIZE UPDATE responses below.
 */
class SessionKeysTest
{
	static final Bytes Key = new Bytes("40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F");
	static final String HostChallenge = "01 02 03 04 05 06 07 08";

	/** INITIALIZE UPDATE response, host challenge and the command's key version, as GpApplet joins them. */
	static Bytes secureChannelData(String initializeUpdateResponse)
	{
		return new Bytes(initializeUpdateResponse).append(new Bytes(HostChallenge)).append(0);
	}

	@Test
	void scp02()
	{
		// sequence counter 002A, card challenge 112233445566, card cryptogram 4C20A1882F8F77DE
		GpSecureChannel02SessionKeys keys = new GpSecureChannel02SessionKeys(new GpSecureChannelKeySet(Key, Key, Key),
			secureChannelData("00010203040506070809 2002 002A112233445566 4C20A1882F8F77DE"));
		assertEquals(new Bytes("7AA8DE1A36F4F51AFBC7E1579F778B44"), keys.get_sessionCEncKeyValue());
		assertEquals(new Bytes("96BBF3DAD2AADBEB"), keys.getHostCryptogram());
		assertEquals(0x20, keys.getKeySetVersion());
		// C-MAC of EXTERNAL AUTHENTICATE (retail MAC with S-MAC 2983BA77..., ICV zero)
		assertEquals(new Bytes("49E8BEE3A3B3BC17"),
			keys.calculateCommandMac(new Bytes("84 82 01 00 10 96BBF3DAD2AADBEB"), new Bytes(8)));
	}

	@Test
	void scp03()
	{
		// i=00, card challenge 1122334455667788, card cryptogram C9FEDCE39B144A90
		GpSecureChannel03SessionKeys keys = new GpSecureChannel03SessionKeys(new GpSecureChannel03KeySet(Key, Key, Key),
			secureChannelData("00010203040506070809 300300 1122334455667788 C9FEDCE39B144A90"));
		assertEquals(new Bytes("C72081FA050D03F8952FB161C0A0837E"), keys.get_sessionCEncKeyValue());
		assertEquals(new Bytes("DE473C9D1F1A1BD8"), keys.getHostCryptogram());
		// without a counter the command data is enciphered with a zero ICV
		assertEquals(new Bytes("74ECAFAB99E18A8241099905391D8577"), keys.encryptCommandData(new Bytes("01 02 03")));
	}

	@Test
	void wrongCardCryptogramIsRejected()
	{
		InvalidDataException e = assertThrows(InvalidDataException.class,
			() -> new GpSecureChannel02SessionKeys(new GpSecureChannelKeySet(Key, Key, Key),
				secureChannelData("00010203040506070809 2002 002A112233445566 4C20A1882F8F77DF")));
		assertEquals("Failed to verify card cryptogram", e.getMessage());
	}

	@Test
	void scp03OverTheAirKeepsTheKeyVersion()
	{
		// the encapsulated SCP03 task passes the bare INITIALIZE UPDATE response with its status word
		GpSecureChannel03KeySet keySet = new GpSecureChannel03KeySet(Key, Key, Key);
		keySet.setKeySetVersion(0x30);
		GpSecureChannel03SessionKeys keys = new GpSecureChannel03SessionKeys(keySet,
			new Bytes("00010203040506070809 300300 1122334455667788 C9FEDCE39B144A90 9000"), true);
		assertEquals(0x30, keys.getKeySetVersion());
		assertEquals(0x30, keys.getDerivedKeySet().getKeySetVersion());
		assertFalse(keys.getDerivedKeySet().isDefault());
	}

	@Test
	void scp02CommandMac()
	{
		IChannel card = (IChannel) Proxy.newProxyInstance(IChannel.class.getClassLoader(), new Class[] { IChannel.class },
			(proxy, method, args) -> null);
		GpSecureChannel02 channel = new GpSecureChannel02(card,
			secureChannelData("00010203040506070809 2002 002A112233445566 4C20A1882F8F77DE"), new GpApduBuilder());
		channel.initializeAuthentication(new GpSecureChannelKeySet(Key, Key, Key));

		// 250 data bytes: data and MAC need an extended Lc (00 01 02) ahead of all of the data
		Bytes data = new Bytes(250);
		for (int i = 0; i < 250; i++)
			data.set(i, i);
		CommandApdu macced = channel.getCMacApdu(new CommandApdu(0x80, 0xE8, 0x00, 0x00, data));
		assertEquals(channel._sessionKeys.calculateCommandMac(new Bytes("84 E8 00 00 00 01 02").append(data), null),
			macced.getData().getRight(8));

		// level Mac (C-MAC and R-MAC) sends commands with a C-MAC
		channel.setSecurityLevel(SecurityLevel.Mac);
		CommandApdu command = new CommandApdu(0x80, 0xF2, 0x40, 0x00, new Bytes("4F 00"));
		assertEquals(channel.getCMacApdu(command).toBytes(), channel.appendMac(command).toBytes());
	}

	@Test
	void scp02ChainedBlockWithoutMacIsEncrypted() throws Exception
	{
		CommandApdu[] sent = new CommandApdu[1];
		IChannel card = (IChannel) Proxy.newProxyInstance(IChannel.class.getClassLoader(), new Class[] { IChannel.class },
			(proxy, method, args) -> { sent[0] = (CommandApdu) args[0]; return null; });
		GpSecureChannel02 channel = new GpSecureChannel02(card,
			secureChannelData("00010203040506070809 2002 002A112233445566 4C20A1882F8F77DE"), new GpApduBuilder());
		channel.initializeAuthentication(new GpSecureChannelKeySet(Key, Key, Key));
		channel.setSecurityLevel(SecurityLevel.CEncCMac);

		Bytes data = new Bytes("01 02 03");
		channel.sendSimple(new CommandApdu(0x80, 0xD8, 0x01, 0x81, data), null);
		assertEquals(channel._sessionKeys.encryptCommandData(data), sent[0].getData());
	}
}
