package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.util.Bytes;

/**
 * The features of a secure channel session: security level, protocol (SCP01/02/03), the
 * implementation option "i" and the key diversification data of the INITIALIZE UPDATE response.
 */
public interface IGpSecureChannelInfo
{
	/**
	 * @return the secure channel implementation option
	 */
	public int getImplementationOption();

	/**
	 * @return the key diversification data
	 */
	public Bytes getKeyDivData();

	/**
	 * @return the secure channel protocol identifier
	 */
	public int getProtocolIdentifier();

	/**
	 * @return the security level
	 */
	public GpSecureChannel.SecurityLevel getSecurityLevel();
}
