package com.melnerio.offcard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.melnerio.offcard.OffcardConfig;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.util.tlv.BerTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;
import com.melnerio.offcard.xtrex.util.StringUtil;

class UtilTest
{
	@Test
	void bytesEditsAndRestrictions()
	{
		Bytes b = new Bytes("01 02 03");
		b.append(new Bytes("0405")).insert(0, new Bytes("00")).remove(1, 2);
		assertEquals(new Bytes("00030405"), b);
		assertEquals(new Bytes("0304"), b.getMid(1, 2));

		// the length restriction holds the total after all operations of an edit
		Bytes limited = new Bytes("0102").setRestriction(new BytesLengthRestriction(1, 3, false));
		limited.append(new Bytes("03"));
		assertThrows(RestrictionException.class, () -> limited.append(new Bytes("04")));
		limited.remove(0, 2);
		assertThrows(RestrictionException.class, () -> limited.remove(0, 1));
		assertEquals(new Bytes("03"), limited);

		// read-only: no edit passes, also the ones checked as delete + insert (xor)
		Bytes fixed = new Bytes("0F0F").ensureFinalReadOnlyRestriction();
		assertThrows(RestrictionException.class, () -> fixed.xor(new Bytes("FFFF")));
		assertThrows(RestrictionException.class, () -> fixed.append(new Bytes("00")));
		assertThrows(RestrictionException.class, () -> fixed.setRestriction(null));
		assertThrows(RestrictionException.class, () -> fixed.assign(new Bytes()));
		assertEquals(new Bytes("0F0F"), fixed);
		assertEquals(new Bytes("F0F0"), ((Bytes)fixed.clone()).xor(new Bytes("FFFF")));
	}

	@Test
	void hexIntPropertyRoundTrip()
	{
		StringProperties properties = new StringProperties();
		properties.setHexIntProperty("Max", 0xFF);
		properties.setHexIntProperty("Minus", -2);
		assertEquals(0xFF, properties.getHexIntProperty("Max", 0));
		assertEquals(-2, properties.getHexIntProperty("Minus", 0));
	}

	@Test
	void berTlvEncodeAndParse()
	{
		// FCI of a selected security domain: 6F { 84 AID, A5 { 9F65 01 FF } }
		Bytes fci = new Bytes("6F108408A000000003000000A5049F6501FF");
		Tlv tlv = Tlv.create(fci);
		assertTrue(tlv instanceof ConstructedTlv);
		assertEquals(new Bytes("A000000003000000"), tlv.findChild("84", true).getValue());
		assertEquals(new Bytes("FF"), tlv.findChild("9F65", true).getValue());
		assertEquals(fci, tlv.toBytes());

		ConstructedTlv built = new ConstructedTlv(new Tag("E3"));
		built.appendChild(new PrimitiveTlv("4F", new Bytes("A0000000620001")));
		built.appendChild(new PrimitiveTlv("C1", new Bytes(200)));
		// 200 bytes need the two-byte length form 81 C8; the outer TLV 82 00 D4
		Bytes encoded = built.toBytes();
		assertEquals(new Bytes("E381D4"), encoded.getLeft(3));
		assertEquals(new Bytes("C181C8"), encoded.getMid(12, 3));
		assertEquals(built, Tlv.create(encoded));
		assertThrows(RuntimeException.class, () -> Tlv.create(new Bytes("6F058401A0")));

		// the generic TLV family with a BER prototype tag
		PrototypeGenericTlvParser parser = new PrototypeGenericTlvParser(new BerTag());
		GenericTlv generic = parser.create(fci);
		assertEquals(2, generic.getNumberOfChildren(false));
		assertEquals(new Bytes("FF"), generic.findChild(new BerTag("9F65"), true).getValue());
		assertEquals(fci, generic.toBytes());
		GenericTlv[] list = parser.createTlvs(new Bytes("8401A18500"));
		assertEquals(2, list.length);
		assertEquals(0, list[1].getValueSize());
		GenericTlv made = new GenericTlv(new BerTag("70"), new GenericTlv[] {
			new GenericTlv(new BerTag("5A"), new Bytes("1234")) });
		assertEquals(new Bytes("70045A021234"), made.toBytes());
		// the message names the unknown tag at the failing position, not the first byte
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () ->
			new PrototypeGenericTlvParser(new BerTag[] { new BerTag("84") }).createTlvs(new Bytes("8401A18500")));
		assertTrue(e.getMessage().contains("85"), e.getMessage());
	}

	@Test
	void paddedSignedNumbers()
	{
		assertEquals("-002147483648", StringUtil.toString(Integer.MIN_VALUE, 12));
		assertEquals("-09223372036854775808", StringUtil.toString(Long.MIN_VALUE, 20));
	}

	@Test
	void xmlModelRoundTripWithSchema(@TempDir Path dir) throws Exception
	{
		// models saved as parameters and loaded back through the registry
		Map params = new LinkedHashMap();
		params.put("Aid", new Aid("A000000003000000", "ISD"));
		params.put("DesEdeKey", new DesEdeKey(new Bytes("404142434445464748494A4B4C4D4E4F"), "Mac"));
		params.put("Data", new Bytes("CAFE"));
		params.put("Tlv", new PrimitiveTlv("4F", new Bytes("A0000000620001")));
		Document document = Util.Dom.createDocument();
		Element root = document.createElement("Parameters");
		document.appendChild(root);
		ModelTransformer.saveParameters(params, root);
		String xml = Util.Dom.saveDocument(document);
		Map loaded = ModelTransformer.loadParameters(Util.Dom.createDocument(xml).getDocumentElement());
		assertEquals(params.keySet(), loaded.keySet());
		Aid aid = (Aid)loaded.get("Aid");
		assertEquals("ISD", aid.getName());
		assertEquals(new Bytes("A000000003000000"), aid);
		assertEquals(new Bytes("404142434445464748494A4B4C4D4E4F"), ((DesEdeKey)loaded.get("DesEdeKey")).getValue());
		assertEquals(new Bytes("CAFE"), loaded.get("Data"));
		assertEquals(params.get("Tlv"), loaded.get("Tlv"));
		assertEquals(Bytes.class, ModelRegistry.getInstance().getModelClass(null, "Bytes", "Data"));

		// the AID name file: saved, then loaded with validation against CommonTypes + AidNames
		OffcardConfig.getInstance().setResourcePath(dir.toString());
		AidNameRegistry registry = AidNameRegistry.getInstance();
		try
		{
			assertEquals("javacard.framework", new Aid("A0000000620101").toString());
			registry.register("A00000015100", "GP ISD");
			registry.save();
			registry.clear();
			registry.load();
			assertEquals("GP ISD", new Aid("A00000015100").toString());
			assertTrue(registry.equals());
			// an alias name not yet in use is registered as given
			registry.registerAliasAid(new Bytes("A0000001510001"), "MyAlias1");
			assertEquals("MyAlias1", new Aid("A0000001510001").toString());

			File file = dir.resolve(AidNameRegistry.InstanceFilename).toFile();
			String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			Files.write(file.toPath(), text.replace("A0 00 00 01 51 00", "XYZ").getBytes("UTF-8"));
			XmlLoadException e = assertThrows(XmlLoadException.class, () -> registry.load());
			assertTrue(e.getMessage().contains(file.getName()), e.getMessage());
		}
		finally
		{
			OffcardConfig.getInstance().setResourcePath(null);
			registry.reset();
		}
	}
}
