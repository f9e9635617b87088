/*
 * Emulates ICCD bulk transfers for a card reached through a VOP socket terminal, answering each
 * request locally with a 10-byte response header. Connect and reset power the card off and back on
 * with one timed command, keep the resulting ATR and return a fixed device descriptor. In bulk
 * mode, power-on requests get that stored ATR, power-off gets a fixed reply, and transfer-block
 * requests forward their payload to the card and wrap its reply; control transfers and other
 * request types are rejected. Endpoint settings are ignored.
 */
package com.melnerio.offcard.trex.usb.vopsocket;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.usb.USBRequest;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.trex.usb.iccd.bulk.IccdBulkRequest;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
* USB session that emulates ICCD bulk transfers on top of a VOP socket terminal.
*/
@Deprecated
public class VOPSocketUSBSession extends USBSession
{
	/**
	 * Request types are matched against the request's bmRequestType and response types start the
	 * reply header; power-on and transfer-block replies share 0x80. Being final with constant
	 * initializers, these are valid switch case labels.
	 */
	private final byte IccPowerOnRequest  = 0x62;
	private final byte IccPowerOnResponse = (byte) 0x80;
	private final byte IccPowerOffRequest  = 0x63;
	private final byte IccPowerOffResponse = (byte) 0x81;
	private final byte IccXfrBlockRequest  = 0x6F;
	private final byte IccXfrBlockResponse = (byte) 0x80;
	private final byte GetResponse = (byte) 0xC0;
	
	private VOPSocketUSBTerminal terminal;
	/**
	 * Set by each connect or reset; power-on replies echo it, so a power-on request needs a prior
	 * connect or reset.
	 */
	private ATR atr = null;
	private boolean m_UsetInternalGetResponse = false;
	
	@Deprecated
	public VOPSocketUSBSession(VOPSocketUSBTerminal iTerminal) 
	{
		this(iTerminal, 0, 0);
	}
	
	@Deprecated
	public VOPSocketUSBSession(VOPSocketUSBTerminal iTerminal, int epSend, int epReceive)
	{
		super(epSend, epReceive);
		
		terminal = iTerminal;  
	}

	/**
	 * Returns an SCData object created from the bytes of the given ByteSequence 
	 * @param bytes
	 * @return SCData object  
	 */
	private static SCData toSCData(ByteSequence bytes) 
	{
		byte[] src = bytes.toByteArray();
		int len = src.length;
		short[] dst = new short[len]; 
		for(int i = 0; i < len; i++)
			dst[i] = (short)(src[i] & (short)0xFF);
		return new SCData(dst);
	}

	@Override
	protected DeviceDescriptor connectRaw() throws IOException 
	{
		// The socket is opened first because resetInternal refuses to run without a connection.
		terminal.connect();
		return resetInternal();
	}
	
	@Override
	protected void disconnectRaw() throws IOException 
	{
		terminal.disconnect();
	}
	
	@Override
	public boolean isConnected() throws IOException 
	{
		return terminal.isConnected();
	}

	@Override
	protected DeviceDescriptor resetRaw() throws IOException 
	{
		return resetInternal();
	}

	@Override
	protected USBResponse transmitRaw(USBRequest command) throws IOException 
	{
		Timing timing = new Timing();
		byte[] data = command.toByteArray();
		SCData scResponse = null;
		byte[] responseData = null;
		timing.start();
		try {
			// 0: control transfer, 1: bulk transfer
			if(iMTransferMode == TRANSFER_MODE_CONTROL)
				throw new UnsupportedOperationException("Conrtrol Transfer not applicable for VOP");
			
			if(iMTransferMode == TRANSFER_MODE_BULK) {
				// Only an IccdBulkRequest carries the bmRequestType and sequence number the reply
				// headers need; any other request is rejected.
				if(command instanceof IccdBulkRequest)
				{
					IccdBulkRequest request = (IccdBulkRequest) command;
					switch(request.getBmRequestType())
					{
						case IccPowerOnRequest:
							// Byte 1 holds only the low byte of the ATR length and byte 6 echoes
							// the sequence; e.g. a 19-byte ATR with sequence 5 gives 80 13 00 00
							// 00 00 05 00 00 00 followed by the ATR.
							scResponse = new SCData(new byte[] { IccPowerOnResponse, (byte)atr.getLength(), 0, 0, 0, 0, (byte)request.getSequence(), 0, 0, 0 });
							scResponse.append(new SCData(atr.toByteArray()));
							break;
						case IccPowerOffRequest:
							// Power-off is answered locally without sending anything to the card;
							// byte 7 is 1 and byte 6 echoes the sequence.
							scResponse = new SCData(new byte[] { IccPowerOffResponse, 0, 0, 0, 0, 0, (byte)request.getSequence(), 1, 0, 0 });
							break;
						case IccXfrBlockRequest:
							// Drops the 10-byte request header so only the payload reaches the
							// card.
							data = Arrays.copyOfRange(data, 10, data.length);
							
							responseData = terminal.send(VOPSocketUSBTerminal.CommandTarget.SMARTCARD, data);
							// A reply shorter than two bytes is taken as a one-byte VOP error code
							// and thrown as an IOException, which the RuntimeException handler
							// below lets pass; an empty reply fails on the index instead and is
							// wrapped there.
							if(responseData.length < 2)
								VOPSocketUSBTerminal.error(responseData[0]);
							
							// E.g. a reply of 61 1A sends 00 C0 00 00 1A, and the GET RESPONSE
							// reply replaces the 61 1A.
							if (m_UsetInternalGetResponse && responseData.length == 2 && responseData[0] == 0x61)
							{
								final byte[] getResponse = new byte[] { 0, GetResponse, 0, 0, responseData[1] };
								responseData = terminal.send(VOPSocketUSBTerminal.CommandTarget.SMARTCARD, getResponse);
								if(responseData.length < 2)
									VOPSocketUSBTerminal.error(responseData[0]);
							}
							
							
							// The reply length fills the four little-endian header bytes 1 to 4.
							int len = responseData.length;
							// E.g. a 258-byte reply gives length bytes 02 01 00 00.
							scResponse = new SCData(new byte[] { IccXfrBlockResponse, (byte)len, (byte)(len >> 8), (byte)(len >> 16), (byte)(len >> 24), 0, (byte)request.getSequence(), 0, 0, 0 });
							scResponse.append(new SCData(responseData));
							break;
						default:
							throw new UnsupportedOperationException("Unsupported bmRequestType not applicable for VOP");
							
					}
				}
				else
					throw new RuntimeException("USB request is not a ICCD bulk request!");
			}
			else
				throw new RuntimeException("Unknown transfer mode!");
		}
		catch (RuntimeException e) {
			// Every runtime failure, including the rejected modes and request types above,
			// surfaces as UnsupportedOperationException with the original as cause; IOExceptions
			// are not caught.
			throw new UnsupportedOperationException("Error during Send", e);
		} 
		
		USBResponse response = new USBResponse(scResponse.toByteArray(), timing); 
		timing.stop();
		return response;
	}

	private DeviceDescriptor resetInternal() throws IOException
	{
		DeviceDescriptor result = null;
		// Microsecond timing covers only the power-on-and-reset exchange and becomes the ATR's
		// cold-reset timing.
		Timing timing = new Timing(TimeUnit.MICROSECONDS);
		byte[] response;

		if (!isConnected())
			throw new IllegalStateException("terminal is not connected");
		
		// The card is powered off first only if the terminal still marks it powered, so each reset
		// is a full power cycle.
		terminal.powerCardOff();

        byte[] vCommand = VOPSocketUSBTerminal.POWER_ON_AND_RESET;


		timing.start();
		response = terminal.send(VOPSocketUSBTerminal.CommandTarget.SMARTCARD, vCommand);
    	timing.stop();

        // As in transmitRaw, a reply under two bytes is a VOP error code; error always throws, so
        // this branch never returns a null result.
        if(response.length < 2)
			error(response[0]);
		else
		{
			// The leading VOP return code (0x20) is not part of the ATR.
			atr = new ATR(new ATRTiming(timing.getTotalTime(), timing.getTimeUnit(), timing.isPrecise(), APDUSession.ResetType.COLD_RESET), Arrays.copyOfRange(response, 1, response.length));
			// fixed device descriptor for further operation
			result = new DeviceDescriptor(new USBResponse(new byte[]{0x12, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x40,
	                                                                 0x43, 0x10, 0x12, (byte)0x80, 0x00, 0x01, 0x01, 0x02, 0x00, 0x01}), (short)1);
		}
		
		return result;
	}
	
	/**
	 * Always throws an IOException naming the code in two hex digits and its meaning, or unknown
	 * error for codes not listed.
	 */
	static void error(byte iErr) throws IOException 
	{
		StringBuilder lError = new StringBuilder(StringUtil.toHexString(iErr, 2)).append(" - ");  
		switch(iErr) 
		{
		case (byte)0x21:
			lError.append("card present");
			break;
		case (byte)0xe0:
			lError.append("unable to perform management function");
			break;
		case (byte)0xe1:
			lError.append("card is not responding");
			break;
		case (byte)0xe2:
			lError.append("card is absent");
			break;
		case (byte)0xe3:
			lError.append("card has been removed");
			break;
		case (byte)0xe4:
			lError.append("protocol error");
			break;
		case (byte)0xe5:
			lError.append("parity error");
			break;
		default:
			lError.append("unknown error");
		}
		throw new IOException(lError.toString());
	}

	/**
	 * Endpoint values are ignored; transfers go over the socket without them.
	 */
	@Override
	public void setEndpoints(int epSend, int epReceive) 
	{
	}

	@Override	
	public void configure(final ConfigSection mySection, final Configuration allConfig)
	{
		// The base class configuration runs first, then the GET RESPONSE option is read from the
		// same section.
		super.configure(mySection, allConfig);
		// when enabled, a 61xx status word is answered by an automatic GET RESPONSE
		m_UsetInternalGetResponse = mySection.getValue("UseInternalGetResponse", false);
	}
}
