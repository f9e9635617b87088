package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptor;

/**
 * Base for encoders that may encrypt parts of their output. It holds the secure channel and an
 * optional data encryption key set, and getDataEncryptor picks between them.
 */
public abstract class GpApduSecureDataCodec extends GpApduDataCodec
{
	// currently active secure channel
	protected GpSecureChannel _secureChannel = null;
	
	// currently active data encryption key set
	protected IGpDataEncryptionKeySet _dek = null;
	
	/**
	 * setSecureChannel
	 *
	 * Sets the secure channel used for secure messaging
	 * 
	 * @param secureChannel The secure channel
	 */
	public void setSecureChannel(GpSecureChannel secureChannel)
	{
		_secureChannel = secureChannel;
	}
	
	/**
	 * setDataEncryptionKeySet
	 *
	 * Sets the data encryption key set used for encryption
	 * 
	 * @param dek The data encryption key set
	 */
	public void setDataEncryptionKeySet(IGpDataEncryptionKeySet dek)
	{
		_dek = dek;
	}
	
	/**
	 * getDataEncryptor
	 * 
	 * Returns the currently active data encryptor
	 * 
	 * @return The encryptor, either a data encryption key set or the secure channel
	 */
	protected IGpDataEncryptor getDataEncryptor()
	{
		// A set data encryption key set takes precedence over the secure channel. If neither is
		// set the result is null, so callers must check before encrypting.
		if (_dek != null)
			return _dek;
		else
			return _secureChannel;// default: use secure channel as encryptor
	}
}
