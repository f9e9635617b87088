package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;

/**
 * An APDU data encoder that may encrypt parts of its output, either with the session keys of the
 * secure channel or with a data encryption key set.
 */
public interface IGpApduSecureDataCodec
{
	/**
	 * Sets the APDU builder and re-reads the settings of its GP version.
	 */
	public void setApduBuilder(IGpApduBuilder apduBuilder);

	/**
	 * Re-reads the settings of the GP version.
	 */
	public void updateProperties();

	public void setSecureChannel(GpSecureChannel secureChannel);

	public void setDataEncryptionKeySet(IGpDataEncryptionKeySet dek);
}
