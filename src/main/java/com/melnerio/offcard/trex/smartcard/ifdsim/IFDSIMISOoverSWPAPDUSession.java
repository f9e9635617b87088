package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * A APDU session for a virtual ICC via the {@link com.melnerio.offcard.trex.smartcard.ifdsim.IFDSIMFullHCITerminal}.

 * 
 */
public class IFDSIMISOoverSWPAPDUSession extends APDUSession {
	
	/** the physical IFDSIM-level session**/
	protected final IFDSIMFullHCISession parentsession;
	
	/**
	 * Constructs the object.
	 * @param session the IFDSIM terminal/session level that created this session
	 * @param lc specifies the logical channel number to use
	 */
	protected IFDSIMISOoverSWPAPDUSession(IFDSIMFullHCISession session, int lc) {
		// Defaults to RESET_ONLY with WARM_RESET because transmitRaw(PPS) never sends a PPS.
		super(lc);
		setResetMode(APDUSession.ResetMode.RESET_ONLY);
		setResetType(APDUSession.ResetType.WARM_RESET);
		this.parentsession = session;
	}

	@Override
	public void setPacketTimeout(int timeout) {
		super.setPacketTimeout(timeout);
		// The timeout is always kept locally and forwarded only when a parent session is set.
		if(parentsession != null)
		{
			parentsession.setPacketTimeout(timeout);
		}
	}

	@Override
	protected ATR connectRaw() throws IOException {
		return parentsession.connectToISOoverSWP();
	}

	
	@Override
	protected ATR resetRaw() throws IOException {
		return parentsession.fullReset();
		
	}
	
	@Override
	protected APDUResponse transmitRaw(APDUCommand command) throws IOException {
	    // The APDU is sent wrapped in an event with instruction 0x10; the reply is read from later
	    // events.
	    HCIEvent outevent = new HCIEvent(0x10,command.toByteArray());
	    HCIEvent inevent;
	    APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
	    byte[] responsebytes;
	    APDUResponse response;
	    timing.start();
	    parentsession.transmit(outevent, false);
	    // Events with instruction 0x11 are skipped and the wait goes on. A null or any other event
	    // ends the loop, so the timing includes those waits.
	    do{
	    	inevent = null;
		    try
		    {
		    	// a late timeout in the parent session may surface as a NullPointerException here
		    	inevent = parentsession.transmit(0);
		    } 
		    catch (NullPointerException ex)
		    {
		    	// treated like a missing response
		    }
	    }
	    while (inevent != null && inevent.getInstruction() == 0x11);
	    timing.stop();
	    if(inevent != null && inevent.getInstruction() == 0x10)
		{
		    // Copies bytes 1 up to getLength(), leaving out the first byte, e.g. length 5 yields 4
		    // response bytes.
		    responsebytes = Arrays.copyOfRange(inevent.toByteArray(), 1, inevent.getLength());
		}else 
		{
			// no response event: return the single byte 0x33 as response data
			responsebytes = new byte[]{0x33};
		}
	    
	    response = new APDUResponse(timing, responsebytes);
		// Only these exact command names with status 9000 change the contactless state kept by the
		// parent session. Other names or status words leave it unchanged.
		if (command.getName() != null &&
				command.getName().equals("SET STATUS [disable proximity-based interface]") &&
				response.getSW() == (short) 0x9000)
		{
			parentsession.fakeDisabledContactless(true);
		}
		if (command.getName() != null &&
				command.getName().equals("SET STATUS [enable proximity-based interface]") &&
				response.getSW() == (short) 0x9000)
		{
			parentsession.fakeDisabledContactless(false);
		}
				
	    LogUtil.logSequenceNumber(physicalInterfaceID, "receive");

	    return response;
	}

/**
 * PPS transmits are not supported with ISOoverSWP, so we simply detect and 
 * deal with it according to the unsupportedResetBehavior setting.
 */
	@Override
	protected PPS transmitRaw(PPS request) throws IOException {
		// The request is returned unchanged as the answer. ERROR only logs and never throws.
		switch (unsupportedResetBehavior) {
			case IGNORE: // no action needed
				break;
			case WARNING:
				LogUtil.logWarning("sending PPS not supported.");
				break;
			case ERROR:
				LogUtil.logError("sending PPS not supported.");
				break;
			default:
				throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
		}
		
		return request;
	}	
	
	@Override
    protected void disconnectRaw() throws IOException 
    {
    	parentsession.disconnectFromISOoverSWP();
    }

	@Override
	public boolean isConnected() throws IOException 
	{
		return parentsession.isConnectedToISOoverSWP();
	}
	
	/**
	 * returns the SwpCard currently connected to reader.
	 * @return currently connected Card
	 * @throws IOException
	 */
	@NotLogged
	public SwpCard getCard() throws IOException
	{
		return parentsession.getCard();
	}
}
