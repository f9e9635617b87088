package com.melnerio.offcard.gp.open;

/**
 * Provides the key set version and key index that a first authentication uses.
 */
public interface IInitialKeyInfoProvider
{
	public int getInitialKeySetVersion();

	public int getInitialKeyIndex();
}
