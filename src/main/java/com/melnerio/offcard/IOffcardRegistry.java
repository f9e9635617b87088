package com.melnerio.offcard;

import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

/**
 * A registry kept in a file: cleared, loaded, reset to its defaults and saved.
 */
public interface IOffcardRegistry
{
	public void clear();

	public void load() throws XmlLoadException;

	public void reset();

	public void save() throws XmlSaveException;
}
