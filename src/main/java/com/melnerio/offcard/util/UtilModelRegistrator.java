package com.melnerio.offcard.util;

/**
 * Registers the XML models of this package with the ModelRegistry (loaded by name by it).
 */
public class UtilModelRegistrator implements ModelRegistry.IModelRegistrator
{
	public void register(ModelRegistry modelRegistry)
	{
		modelRegistry.register(Bytes.Xml.ElementName, Bytes.class);
		modelRegistry.register(Aid.Xml.ElementName, Aid.class);
		modelRegistry.register(CommandApdu.Xml.ElementName, CommandApdu.class);
		modelRegistry.register(PrimitiveTlv.Xml.ElementName, PrimitiveTlv.class);
		modelRegistry.register(ConstructedTlv.Xml.ElementName, ConstructedTlv.class);
		modelRegistry.register(StringProperties.Xml.ElementName, StringProperties.class);
	}
}
