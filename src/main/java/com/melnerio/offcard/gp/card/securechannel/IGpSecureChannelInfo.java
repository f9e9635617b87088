package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.util.Bytes;

/**
 * The features of a secure channel session: security level and the key diversification data of
 * the INITIALIZE UPDATE response.
 */
public interface IGpSecureChannelInfo
{
	/**
	 * @return the key diversification data
	 */
	public Bytes getKeyDivData();

	/**
	 * @return the security level
	 */
	public GpSecureChannel.SecurityLevel getSecurityLevel();
}
