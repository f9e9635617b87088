package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

/**
 * This class limit the capabilities of SmartCafe Lite to perform Personalization with Issuer Security Domain.
 *
 */
public class SmartCafeLiteIssuerSecurityDomain extends Gp201IssuerSecurityDomain
{
	/**
	 * Constructor.
	 *
	 * @param channel
	 *            is the channel.
	 * @param aid
	 *            is the AID of the ISD.
	 */
	public SmartCafeLiteIssuerSecurityDomain(IChannel channel, Aid aid)
	{
		// Construct issuer security domain.
		super(channel, aid);

		// Reconfigure GpVersion properties of client (switch off unsupported features).
		IProperties props = (IProperties) getGpVersion().getProperties().clone();

		// Limit GET DATA.
		props.setBooleanProperty("Cmd.GetData.FreeSpace", false);
		// The free-space set is emptied together with the disabled flag, so neither one still
		// advertises the feature.
		props.setStringProperty("Cmd.GetData.FreeSpace.Set", "");

		// Limit Load.
		props.setBooleanProperty("Cmd.Load.Dap", false);
		// Every DAP variant is switched off, not just the parent flag.
		props.setBooleanProperty("Cmd.Load.Dap.Des", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);

		// Limit Install.
		props.setBooleanProperty("Cmd.Install.Token", false);
		props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
		props.setBooleanProperty("Cmd.Install.Install.Ca", false);
		props.setBooleanProperty("Cmd.Install.Install.Ea", false);

		// Limit PUT KEY.
		props.setHexIntProperty("Cmd.PutKey.DesId", 0x81); // DES key tag.
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);

		//
		// Reinitialize version of the secured channel.
		//
		GpVersion sceVersion = new GpVersion(props);
		// The edited properties take effect only through this call. Until then the APDU builder
		// keeps the base version.
		this.getApduBuilder().setVersion(sceVersion);
	}


	/**
	 * {@inheritDoc}
	 *
	 * A leading zero byte in the SmartCafe Lite response is skipped before parsing the TLV.
	 *
	 * @throws CardException
	 *             if the created TLV structure of the response does not match the requested tag.
	 * @throws TerminalException
	 *             on error.
	 */
	@Override
	public Bytes getData(Tag tag) throws TerminalException
	{
		CommandApdu getDataApdu = _apduBuilder.getGetDataApdu(tag);
		ResponseApdu rApdu = send(getDataApdu);
		rApdu.setResponseMessages(GpResponseMessages.GET_DATA);
		// The status is checked first, so a response with any status other than 9000 never reaches
		// TLV parsing.
		rApdu.checkStatus(0x9000, "GET DATA");

		// Check if ResponseApdu contains expected data.
		Tlv rTlv = null;
		// Any exception thrown while reading or parsing the response data is rethrown as a
		// CardException, so callers only see one failure type here.
		try
		{
			Bytes tlvData = rApdu.getData();
			// The parse starts at offset 1 when the first data byte is zero, otherwise at 0. A
			// response starting with a real zero-valued first byte is therefore always skipped.
			int offset = (tlvData.get(0) == 0) ? 1 : 0;
			rTlv = Tlv.create(tlvData, new int[] { offset });
		}
		catch (Exception e)
		{
			throw new CardException("GET DATA returned invalid TLV structure");
		}

		// A well-formed TLV is still rejected when its tag differs from the requested one.
		if (!tag.equals(rTlv.getTag()))
		{
			throw new CardException("GET DATA returned unexpected tag");
		}

		return rTlv.getValue();
	}
}
