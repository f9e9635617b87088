package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.apdu.GpApduBuilder;
import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.PrimitiveTlv;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An applet reached through one channel. SELECT fills the AID, FCI, PLC data and builder limits
 * from the card's answer, and the builder's GP version shapes the commands it builds.
 */
public class CardApplet
	extends CardComponent
	implements ICardApplet {

	/**
	 * Parses SELECT response data. Null, empty or unparsable data leaves every field null, and max
	 * data length at -1. Parse errors are swallowed here and never reach the caller.
	 */
	static class FileControlInfoData {
		private Aid _aid = null;
		private Bytes _fci = null;
		private GpSecurityDomainManagementData _managementData = null;
		private int _maxDataLength = -1;
		private Bytes _plcData = null;

		public FileControlInfoData(Bytes fciData) {
			if (fciData == null) {
				return;
			}
			if (fciData.isEmpty()) {
				return;
			}

			// The raw bytes are kept even if parsing below fails, so getFci still returns what the
			// card sent.
			_fci = fciData;

			try {
				Tlv fciTlv = Tlv.create(fciData);
				if (fciTlv.getTag().equals(new Tag("6F"))) {
					// AID
					Tlv aid = fciTlv.findChild("84", false);
					if (aid != null) {
						// An empty 84 value leaves the AID null rather than creating an empty Aid.
						if (!aid.getValue().isEmpty()) {
							_aid = new Aid(aid.getValue());
						}
					}
					// GP Data
					Tlv proprietaryData = fciTlv.findChild("A5", false);
					if (proprietaryData != null) {
						// GPSD Management Data (for ISD)
						Tlv managementData = proprietaryData.findChild("73", false);
						if (managementData != null) {
							// A malformed management template is ignored so that PLC data and max
							// length can still be read from the same FCI.
							try {
								_managementData = new GpSecurityDomainManagementData(managementData);
							}
							catch (Exception e) {
							}
						}
						// PLC Data
						Tlv plcData = proprietaryData.findChild("9F 6E", false);
						if (plcData != null) {
							_plcData = plcData.getValue();
						}
						// Max Data Length
						Tlv maxDataLength = proprietaryData.findChild("9F 65", false);
						if (maxDataLength != null) {
							// Stays -1 when 9F 65 is absent; assignFileControlInfo checks the
							// range.
							_maxDataLength = maxDataLength.getValue().toInt();
						}
					}
				}
			}
			catch (Exception e) {
				// Some cards return invalid TLV that cannot be parsed correctly
				// but we are also happy with just an AID.
				try {
					// Fallback when the full parse fails: read only the outer tag, then scan its
					// value as a flat list of children, looking just for 84.
					Tlv fciTlv = new PrimitiveTlv(fciData, false);
					if (fciTlv.getTag().equals(new Tag("6F"))) {
						Bytes tlvValue = fciTlv.getValue();
						List childTlvs = new ArrayList();
						try {
							// The offset is an array so each PrimitiveTlv call can move it
							// forward. The first unreadable child ends the scan, but children read
							// before it are still searched.
							int[] offset = new int[] {0};
							while (offset[0] < tlvValue.getLength()) {
								childTlvs.add(new PrimitiveTlv(tlvValue, offset, false));
							}
						}
						catch (Exception ee) {
						}
						Iterator iter = childTlvs.iterator();
						while (iter.hasNext()) {
							Tlv child = (Tlv)iter.next();
							// If several 84 tags occur, the last non-empty one wins.
							if (child.getTag().equals(new Tag("84"))) {
								if (!child.getValue().isEmpty()) {
									_aid = new Aid(child.getValue());
								}
							}
						}
					}
				}
				catch (Exception ee) {
				}
			}
		}

		public Aid getAid() {
			return _aid;
		}
		public Bytes getFci() {
			return _fci;
		}
		public int getMaxDataLength() {
			return _maxDataLength;
		}
		public Bytes getProductionLifeCycleData() {
			return _plcData;
		}
		public GpSecurityDomainManagementData getSecurityDomainManagementData() {
			return _managementData;
		}
	}

	/**
	   The SW that is accepted on select as success.
	   On success the card my return relevant information for that application in an FCI.
	   A card my also return 6283 to indicate that an applet was selected that has passed
	   by its life cycle state into a state that does not allow for further select even
	   though the applet is still functional.
	*/
	static final int[] SelectResponseSw = new int[] {0x62 << 8 | 0x83, 0x90 << 8};

	protected IGpApduBuilder _apduBuilder = new GpApduBuilder();
	protected IChannel _channel;
	protected Bytes _fci;
	
	/**
	 * Set on every accepted SELECT from its status word.
	 */
	protected boolean _isInvalidated = false;

	protected Bytes _plcData;

	/**
	   @param channel
	   Channel to the card that the applet resides on.
	   @param aid
	   The AID associated with the applet.
	*/
	public CardApplet(IChannel channel, Aid aid) {
		super(aid);
		_channel = channel;
	}

	/**
	   Assigned data from the file control information returned in a SELECT command.
	   @param fciData
	   The file control information data returned in a SELECT command from the card.
	*/
	protected void assignFileControlInfo(FileControlInfoData fciData) {
		// AID
		if (_aid.isEmpty()) {
			// A known AID is never overwritten; only an empty one is filled from the FCI.
			_aid.assign(fciData.getAid());
		}
		// Management Data
		GpSecurityDomainManagementData managementData = fciData.getSecurityDomainManagementData();
		if (managementData != null) {
			// Items missing from the FCI leave the builder's and applet's earlier values in place.
			getApduBuilder().setSecurityDomainManagementData(managementData);
		}
		// PLC Data
		Bytes productionLifeCycleData = fciData.getProductionLifeCycleData();
		if (productionLifeCycleData != null) {
			_plcData = productionLifeCycleData;
		}
		// Max Data Length
		int maxDataLength = fciData.getMaxDataLength();
		// Values outside 32..255, including -1 for a missing tag, are ignored and the builder
		// keeps its current limit.
		if ((maxDataLength >= 32) && (maxDataLength <= 255)) {
			getApduBuilder().setMaxDataLength(maxDataLength);
		}
		// FCI
		_fci = fciData.getFci();
	}
	
	/**
	   Configures the card component. The given properties are merged into the properties
	   of the current GP version and the APDU builder is set to the resulting version.
	   @param   properties
	   Card component properties.
	*/
	@Override
	public void configure(IProperties properties) {
		// Check for version related changes
		IProperties newProps = (IProperties)_apduBuilder.getGpVersion().getProperties().clone();
		// Given keys override the current version's values one by one, and other keys keep the
		// version's value. Values are set as strings, with "" for a missing value.
		String[] keys = properties.getKeys();
		for (int i = 0; i < keys.length; i++) {
			newProps.setStringProperty(keys[i] , properties.getProperty(keys[i], ""));
		}
		GpVersion newVersion = new GpVersion(newProps);
		// Apply possibly changed version
		_apduBuilder.setVersion(newVersion);
	}

	/**
	   Ensures that this applet is the currently selected applet. If necessary it selects
	   this applet.
	   @throws       TerminalException
	*/
	@Override
	public GpChannelState ensureSelected()
		throws TerminalException {
		// A state that cannot be read, or is not a GpChannelState, counts as none and forces a new
		// SELECT.
		GpChannelState state = null;
		try {
			state = (GpChannelState)_channel.getChannelState();
		}
		catch (Exception e) {
		}
		if ((state == null) || !state.isSelected(getAid())) {
			select();
			// The new state replaces whatever the channel held and records this AID as selected.
			state = new GpChannelState(getAid());
			_channel.setChannelState(state);
		}
		return state;
	}

	/**
	   Returns the APDU builder used by this applet to construct APDUs.
	   @return the APDU builder of this applet.
	*/
	public IGpApduBuilder getApduBuilder() {
		return _apduBuilder;
	}
	
	/**
	   Returns an active channel.
	   @return       channel.
	*/
	protected IChannel getActiveChannel() {
		return _channel;
	}

	/**
	   Returns the channel to the card.
	   @return       channel.
	*/
	@Override
	public IChannel getChannel() {
		return _channel;
	}

	/**
	   Returns the file control information as it was returned from the card in
	   the response to the SELECT command.
	*/
	@Override
	public Bytes getFci() {
		return _fci;
	}

	/**
	   Returns whether this applet was invalidated after executing SELECT, i.e. if the SELECT command
	   returned SW 6283 for this applet.
	   @return whether this applet was invalidated after executing SELECT.
	*/
	@Override
	public boolean isInvalidated() {
		return _isInvalidated;
	}

	/**
	   Selects this beast. Throws an exception if a card communication error happens or no applet
	   with this AID is found.
	   @return    the response data from the select response (could contain a FCI).
	   @throws    TerminalException
	*/
	@Override
	public Bytes select()
		throws TerminalException {
		// The first command is a plain SELECT and each later one passes true, the SELECT NEXT of
		// the message below. At most 256 are sent.
		for (int i = 0; i < 256; i++) {
			CommandApdu select = _apduBuilder.getSelectApdu(_aid, i != 0);
			ResponseApdu response = send(select);
			response.setResponseMessages(GpResponseMessages.SELECT);
			// Only 6283 and 9000 are given as accepted status words.
			response.checkStatus(SelectResponseSw, "SELECT");
			FileControlInfoData fciData = new FileControlInfoData(response.getData());
			// A response is taken when this applet's AID is empty, when the FCI carries no AID, or
			// when the two AIDs match. Otherwise the next one is tried.
			if (_aid.isEmpty()
				|| (fciData.getAid() == null)
				|| _aid.equals(fciData.getAid())) {
				assignFileControlInfo(fciData);
				// 6283 marks the applet selected but invalidated; 9000 clears the flag.
				_isInvalidated = response.getStatusWord() == 0x6283;
				return _fci;
			}
		}
		throw new CardException("SELECT NEXT stopped after 256 commands");
	}

	/**
	   Sends raw data to this applet.
	   @param      command the data to send.
	   @return     Received response.
	   @throws       TerminalException
	*/
	@Override
	public Bytes send(Bytes command)
		throws TerminalException {
		return getActiveChannel().send(command);
	}

	/**
	   Sends <code>CommandApdu</code> and returns received <code>ResponseApdu</code>.
	   @return Returns the <code>ResponseApdu</code> of sent <code>CommandApdu</code>.
	   @throws       TerminalException
	*/
	@Override
	public ResponseApdu send(CommandApdu command)
		throws TerminalException {
		return getActiveChannel().send(command);
	}
	
	/**
	   Appends MAC to <code>CommandApdu</code>.
	   @param  command Command APDU.
	   @return Returns command APDU with appended MAC.
	   @throws       TerminalException
	*/
	public CommandApdu appendMac(CommandApdu command)
		throws TerminalException {
		return getActiveChannel().appendMac(command);
	}

	/**
	   Sends <code>CommandApdu</code> with MAC and returns received <code>ResponseApdu</code>.
	   @param  command Command APDU to send.
	   @param  mac MAC to append to command APDU.
	   @return Returns the response of the card.
	   @throws       TerminalException
	*/
	public ResponseApdu sendSimple(CommandApdu command, Bytes mac)
		throws TerminalException {
		return getActiveChannel().sendSimple(command, mac);
	}

	/**
	   Stores properties in this card component.
	   @param   properties properties of the card component.
	*/
	@Override
	public void setProperties(ICardComponentProperties properties) {
		// The properties are stored even when null. The builder's version changes only if a
		// non-null GP version is given.
		_properties = properties;
		if (properties != null) {
			if (properties.getGpVersion() != null) {
				getApduBuilder().setVersion(properties.getGpVersion());
			}
		}
	}
}
