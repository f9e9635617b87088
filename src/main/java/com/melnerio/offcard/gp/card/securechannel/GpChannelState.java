package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.util.Bytes;

/*******************************************************************************
 * Information about the current channel state.
 * 
 * In particular, this includes information about what AID has been selected
 * on a logical/physical channel and whether a secure channel is open for
 * command execution on this channel.
 *
 ******************************************************************************/
public class GpChannelState {
	/**
	 * All fields start out as "nothing selected": security level None, and _classByte -1 until set
	 * by a constructor or setClassByte.
	 */
	protected Bytes _aid = new Bytes(0, 16);
	protected GpSecureChannel.SecurityLevel _securityLevel = GpSecureChannel.SecurityLevel.None;
	protected Bytes _tar = new Bytes(0, 3);
	protected int _classByte = -1;
	
	public GpChannelState() {
	}

	public GpChannelState(Bytes aid) {
		_aid.assign(aid);
	}

	public GpChannelState(Bytes aid, GpSecureChannel.SecurityLevel securityLevel) {
		_aid.assign(aid);
		// A null security level keeps None here, unlike setSecured, which stores null.
		if (securityLevel != null) { 
			_securityLevel = securityLevel;
		}
	}

	public GpChannelState(Bytes aid, GpSecureChannel.SecurityLevel securityLevel, Bytes tar, int classByte ) {
		_aid.assign(aid);
		if (securityLevel != null) { 
			_securityLevel = securityLevel;
		}
		_tar.assign(tar);
		_classByte = classByte;
	}
	
	public int getClassByte() {
		return _classByte;
	}

	/**
	 * Returns the current security level of the secure channel. If no channel is
	 * open, {@link GpSecureChannel.SecurityLevel#None} is returned.
	 * 
	 * @return The current security level.
	 */
	public GpSecureChannel.SecurityLevel getSecurityLevel() {
		return _securityLevel;
	}

	/**
	 * Returns the AID of the selected Security Domain.
	 * 
	 * @return The AID of the selected Security Domain.
	 */
	public Bytes getSelected() {
		// This returns the internal Bytes object itself, so a caller who changes it changes this
		// state.
		return _aid;
	}

	public Bytes getTar() {
		return _tar;
	}
	
	/**
	 * Returns whether a TAR is set.
	 * 
	 * @return <code>true</code> if a TAR is set.
	 */
	public boolean hasTar() {
		// Only a TAR of exactly 3 bytes counts. A TAR of any other length is stored but reported
		// as absent.
		return _tar.getLength() == 3;
	}
	
	/**
	 * Checks whether the specified AID is the currently selected AID.
	 * 
	 * @param aid
	 *            The AID to check.
	 * @return <code>true</code> if the specified AID equals the currently
	 *         selected one.
	 */
	public boolean isSelected(Bytes aid) {
		return _aid.equals(aid);
	}

	public boolean isTar(Bytes tar) {
		return _tar.equals(tar);
	}
	
	public void setClassByte(int classByte) {
		_classByte = classByte;
	}
	
	/**
	 * Assigns a secure channel state. If the state is <code>null</code>,
	 * subsequent {@link #getSecurityLevel()} queries will return
	 * <code>null</code> until a valid new state has been assigned.
	 * 
	 * @param securityLevel
	 *            The new secure channel state, or <code>null</code>.
	 */
	public void setSecured(GpSecureChannel.SecurityLevel securityLevel) {
		_securityLevel = securityLevel;
	}

	/**
	 * Assigns a new AID as the currently selected AID for the secure channel and
	 * associated GP security domain.
	 * 
	 * @param aid
	 *            The new AID to assign.
	 */
	public void setSelected(Bytes aid) {
		_aid.assign(aid);
	}
	
	public void setTar(Bytes tar) {
		_tar.assign(tar);
	}
}
