package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.ModelRegistry;

/**
 * Registers the key models of this package with the ModelRegistry (loaded by name by it).
 */
public class CryptoModelRegistrator implements ModelRegistry.IModelRegistrator
{
	public void register(ModelRegistry modelRegistry)
	{
		modelRegistry.register(AesKey.Xml.ElementName, AesKey.class);
		modelRegistry.register(DesKey.Xml.ElementName, DesKey.class);
		modelRegistry.register(DesEdeKey.Xml.ElementName, DesEdeKey.class);
		modelRegistry.register(RsaKeyPair.Xml.ElementName, RsaKeyPair.class);
		modelRegistry.register(RsaPublicKey.Xml.ElementName, RsaPublicKey.class);
		modelRegistry.register(RsaPrivateKey.Xml.ElementName, RsaPrivateKey.class);
		modelRegistry.register(RsaCrtKey.Xml.ElementName, RsaCrtKey.class);
		modelRegistry.register(GenericKey.Xml.ElementName, GenericKey.class);
	}
}
