/*
 * Holds the RSA modulus for its subclasses, deep-copies it when cloned and adds it to the parent's
 * text description. Subclasses assign the protected field directly, and may override the getter to
 * derive it.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;

// -----------------------------------------------------------------------------
public abstract class RsaKey extends Key implements IRsaKey
{
	/**
	 * May stay null, since the getter here returns it as is; a subclass that can compute it
	 * overrides getModulus.
	 */
	protected Bytes _modulus;

	//	-------------------------------------------------------------------------
	/**
	 * Clones this object.
	 * 
	 * @return A deep copy of this object.
	 */
	@Override
	public Object clone()
	{
		RsaKey key = (RsaKey)super.clone();
		
		// Gives the clone its own copy of the modulus so the two keys do not share it; a null
		// modulus stays null.
		if (_modulus != null) key._modulus = (Bytes)_modulus.clone();

		return key;
	}

	//	-------------------------------------------------------------------------
	/**
	 * @see com.melnerio.offcard.crypto.IRsaKey#getModulus()
	 */
	@Override
	public Bytes getModulus()
	{
		return _modulus;
	}

	//	-------------------------------------------------------------------------
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		BasicBytesFormatter formatter = new BasicBytesFormatter();
		formatter.setBytesPerLine(16);
		formatter.setLineSeparator("\r\n");

		StringBuffer sb = new StringBuffer(super.toString());

		// A modulus that is still null is skipped, leaving only the parent's text.
		if (_modulus != null)
		{
			sb.append("Modulus:\r\n");
			sb.append(_modulus.toString(formatter)).append("\r\n");
		}

		return sb.toString();
	}
}
