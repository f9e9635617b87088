package com.melnerio.offcard.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnerio.offcard.completion.cards.CardType;
import com.melnerio.offcard.completion.parameter.CompletionParameterFileFactory;
import com.melnerio.offcard.completion.parameter.CompletionParameters;
import com.melnerio.offcard.completion.record.CompletionDataFileFactory;
import com.melnerio.offcard.completion.record.EepromRecord;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

/**
 * Completion's data files (S-records, Intel hex) and parameter files (*.par, *.idf, *.xml).
 */
class CompletionFilesTest
{
	@TempDir
	Path dir;

	private String write(String name, String... lines) throws Exception
	{
		Path file = dir.resolve(name);
		Files.write(file, String.join("\n", lines).concat("\n").getBytes("ISO-8859-1"));
		return file.toString();
	}

	@Test
	void sRecordsAndIntelHex() throws Exception
	{
		// S0 header and S9 end are dropped; S1 has a 2-byte, S3 a 4-byte address
		EepromRecord[] s = CompletionDataFileFactory.create(write("data.s19",
				"S00600004844521B", "S107100001020304DE", "S30900012000AABBCCDDC7", "S9030000FC"), false, false).read();
		assertEquals(2, s.length);
		assertEquals(new Bytes("1000"), s[0].getAddress());
		assertEquals(new Bytes("01020304"), s[0].getData());
		assertEquals(new Bytes("00012000"), s[1].getAddress());
		assertEquals(4, s[1].getAddressLength());
		assertEquals(new Bytes("AABBCCDD"), s[1].getData());
		// with encrypted addresses the checksum is still the record's last byte
		assertEquals(1, CompletionDataFileFactory.create(write("enc.s19", "S107100001020304DE"), true, true).read().length);

		// Intel: a type 04 record makes the following data addresses 4 bytes (upper + offset);
		// nothing after the end record is read
		EepromRecord[] i = CompletionDataFileFactory.create(write("data.hex",
				":0410000001020304E2", ":020000040001F9", ":02200000AABB79", ":00000001FF", "garbage"), true, false).read();
		assertEquals(2, i.length);
		assertEquals(new Bytes("1000"), i[0].getAddress());
		assertEquals(new Bytes("00012000"), i[1].getAddress());
		assertEquals(new Bytes("AABB"), i[1].getData());
		assertTrue(i[1].isEncrypted());

		// a wrong checksum fails the whole file, so does an unknown format
		assertThrows(InvalidDataException.class, () -> CompletionDataFileFactory.create(write("bad.s19", "S107100001020304DF"), false, false).read());
		assertThrows(InvalidDataException.class, () -> CompletionDataFileFactory.create(write("bad.hex", ":0410000001020304E3"), false, false).read());
		assertThrows(InvalidDataException.class, () -> CompletionDataFileFactory.create(write("bad.txt", "x"), false, false));
	}

	@Test
	void parameterFiles() throws Exception
	{
		CompletionParameters par = CompletionParameterFileFactory.create(write("card.par",
				"Type=SmartCafe_ENC", "Key=0102030405060708", "Pre=3B00", "Post=3B01")).read();
		assertSame(CardType.SmartCafe, par.getCardType());
		assertTrue(par.isEncrypted());
		assertEquals(new Bytes("0102030405060708"), par.getKeys());
		assertEquals(new Bytes("3B01"), par.getPost());

		// idf: the value is the second line after its section header; the card type is always
		// SmartCafe, "-ENC" in the file name marks encrypted data
		CompletionParameters idf = CompletionParameterFileFactory.create(write("card-ENC.idf",
				"[AV]", "len=8", "1122334455667788", "[MAC]", "len=8", "A1A2A3A4A5A6A7A8")).read();
		assertSame(CardType.SmartCafe, idf.getCardType());
		assertTrue(idf.isEncrypted());
		assertEquals(new Bytes("1122334455667788"), idf.getKeys());
		assertEquals(new Bytes("A1A2A3A4A5A6A7A8"), idf.getMac());

		CompletionParameters xml = CompletionParameterFileFactory.create(write("card.xml",
				"<CompletionParameters>", "<Type>sc2000</Type>", "<Key>0102030405060708</Key>",
				"<Mac>A1A2A3A4A5A6A7A8</Mac>", "</CompletionParameters>")).read();
		assertSame(CardType.Universim, xml.getCardType());
		assertFalse(xml.isEncrypted());
		assertEquals(new Bytes("A1A2A3A4A5A6A7A8"), xml.getMac());
		assertEquals(0, xml.getPre().getLength());
	}
}
