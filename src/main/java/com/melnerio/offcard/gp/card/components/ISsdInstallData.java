package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet.DapAlgorithm;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

/**
 * Card-type specific data for installing a supplementary security domain: the install parameters
 * (C9 data) that choose its DAP algorithm and DAP verification key set, and the package and class
 * AIDs of the security domain to install.
 */
public interface ISsdInstallData
{
	public DapAlgorithm getDapAlgorithm();

	public int getDapVerificationKeySetVersion();

	public int getDefaultDapVerificationKeySetVersion(DapAlgorithm dapAlgorithm);

	public Bytes getC9Data();

	public Aid getClassAid(DapAlgorithm dapAlgorithm);

	public Aid getPackageAid(DapAlgorithm dapAlgorithm);

	public void setDefaultC9Data(DapAlgorithm dapAlgorithm);

	/**
	 * Whether the card requires a new authentication after the security domain is installed.
	 */
	public boolean reauthenticate();

	public void setC9Data(Bytes c9Data);
}
