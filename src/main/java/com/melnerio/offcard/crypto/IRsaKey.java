package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;

/**
 * An RSA key.
 */
public interface IRsaKey extends IKey
{
	public Bytes getModulus();

	public Object clone();

	public String toSourceCode(ICodeGenerationContext context);
}
