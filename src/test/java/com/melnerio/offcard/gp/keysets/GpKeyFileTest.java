package com.melnerio.offcard.gp.keysets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlLoadException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GpKeyFile.load() on the key file formats: current XML (validated by GpKeyFile.xsd), deprecated
 * XML, JLoad properties; files of none of them keep the XML error.
 */
class GpKeyFileTest
{
	static final Bytes Enc = new Bytes("404142434445464748494A4B4C4D4E4F");
	static final Bytes Mac = new Bytes("505152535455565758595A5B5C5D5E5F");

	@TempDir
	Path dir;

	GpKeyRepository load(String content) throws Exception
	{
		Path file = dir.resolve("gdoffcard.key");
		Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
		GpKeyFile keyFile = new GpKeyFile(file.toString());
		keyFile.load();
		return keyFile.getRepository();
	}

	@Test
	void currentXmlFormatSavesAndLoads() throws Exception
	{
		GpKeyFile keyFile = new GpKeyFile(dir.resolve("saved.key").toString());
		GpSecureChannelKeySet scp02 = new GpSecureChannelKeySet(Enc, Mac, Enc);
		scp02.setKeySetVersion(0x20);
		scp02.setAid(new Aid("A0 00 00 00 03 00 00 00"));
		keyFile.getRepository().add(scp02);
		GpSecureChannel03KeySet scp03 = new GpSecureChannel03KeySet(Enc, Mac, Enc);
		scp03.setKeySetVersion(0x30);
		keyFile.getRepository().add(scp03);
		keyFile.save();
		assertTrue(new String(Files.readAllBytes(dir.resolve("saved.key")), StandardCharsets.UTF_8)
			.contains("<KeySets xmlns=\"http://www.gi-de.com/offcard/gpkeyfile/1.0\""));

		GpKeyFile loaded = new GpKeyFile(dir.resolve("saved.key").toString());
		loaded.load();
		IGpKeySet[] keySets = loaded.getRepository().getKeySets();
		assertEquals(2, keySets.length);
		GpSecureChannelKeySet first = (GpSecureChannelKeySet) keySets[0];
		assertEquals(Mac, first.getScMacKeyValue());
		assertEquals(0x20, first.getKeySetVersion());
		assertEquals(new Aid("A0 00 00 00 03 00 00 00"), first.getAid());
		assertEquals(Enc, ((GpSecureChannel03KeySet) keySets[1]).getScEncKeyValue());
	}

	@Test
	void deprecatedXmlFormatLoads() throws Exception
	{
		GpKeyRepository repository = load("<KeySets><KeySet SpecificName=\"GpSecureChannelKeySet\" Version=\"21\" Name=\"old\">"
			+ "<Key SpecificName=\"DESede\" Name=\"SecureChannelEncKey\"><KeyComponent>" + Enc + "</KeyComponent></Key>"
			+ "<Key SpecificName=\"DESede\" Name=\"SecureChannelMacKey\"><KeyComponent>" + Mac + "</KeyComponent></Key>"
			+ "</KeySet></KeySets>");
		GpSecureChannelKeySet keySet = (GpSecureChannelKeySet) repository.getKeySets()[0];
		assertEquals(0x21, keySet.getKeySetVersion());
		assertEquals("old", keySet.getName());
		assertEquals(Mac, keySet.getScMacKeyValue());
		assertEquals(null, keySet.getDataEncKeyValue());
	}

	@Test
	void jloadPropertiesFormatLoads() throws Exception
	{
		// keys are case-insensitive; kmc adds a Visa key set next to the GP one
		GpKeyRepository repository = load("KeySet=22\nKDCENC=" + Enc.toString(false).replace(" ", "")
			+ "\nkdcmac=" + Mac.toString(false).replace(" ", "") + "\nkdckek=" + Enc.toString(false).replace(" ", "")
			+ "\nmaster=" + Mac.toString(false).replace(" ", "") + "\nmktype=KMC\n");
		IGpKeySet[] keySets = repository.getKeySets();
		assertEquals(2, keySets.length);
		assertEquals(Mac, ((GpSecureChannelKeySet) keySets[0]).getScMacKeyValue());
		assertEquals(0x22, keySets[0].getKeySetVersion());
		assertEquals(VisaSecureChannelKeySet.Type.Kmc, ((VisaSecureChannelKeySet) keySets[1]).getKeyType());
	}

	@Test
	void otherContentKeepsTheXmlError() throws Exception
	{
		// not valid against GpKeyFile.xsd, not the deprecated layout, no JLoad key
		assertThrows(XmlLoadException.class, () -> load("<KeySets xmlns=\"http://www.gi-de.com/offcard/gpkeyfile/1.0\"><Unknown/></KeySets>"));
		// encrypted JLoad V1.1 is not supported
		assertThrows(XmlLoadException.class, () -> load("\u0000\u00FF0123456789"));
	}

	@Test
	void visaKeySetWithAesKeepsItsSettings() throws Exception
	{
		VisaSecureChannelKeySet keySet = new VisaSecureChannelKeySet(Enc, VisaSecureChannelKeySet.Type.Kmc,
			new Bytes("00 01 02 03 04 05 06 07 08 09"), VisaSecureChannelKeySet.Transformation.AesEcbNoPadding);
		keySet.setDerivationKeyType(GpKeyInformation.KeyType.Aes);
		// the derived copy used after authentication
		assertEquals(GpKeyInformation.KeyType.Aes,
			((VisaSecureChannelKeySet) keySet.getDerivedKeySet()).getDerivationKeyType());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(keySet);
		}
		VisaSecureChannelKeySet read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			read = (VisaSecureChannelKeySet) in.readObject();
		}
		assertEquals(VisaSecureChannelKeySet.Transformation.AesEcbNoPadding, read.getTransformation());
		assertEquals(keySet.getScMacKeyValue(), read.getScMacKeyValue());
	}
}
