package com.melnerio.offcard.gp.open;

/**
 * A proxy of a card component (card, security domain, applet, package, applet class) in a
 * GpEnvironment, with a type id and named miscellaneous data.
 */
public interface ICardComponentProxy
{
	public String getTypeId();

	public Object getMiscData(String key);

	public void setMiscData(String key, Object data);
}
