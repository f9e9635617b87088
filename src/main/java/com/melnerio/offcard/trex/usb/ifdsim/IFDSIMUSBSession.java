/*
 * Drives a simulated USB card through an IFDSIM terminal as a USB session. Connect and reset take
 * the card's ATR as the response, apply the configured USB configuration and the endpoints, and
 * build a DeviceDescriptor with the card's port speed. A transmit turns the request into an SCData
 * of unsigned values, sends it as a terminal-data (control) or plain (bulk) transfer, then checks
 * the card's last USB error. A static map shared by all sessions gives each send/receive endpoint
 * pair one physical interface ID.
 */
package com.melnerio.offcard.trex.usb.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.UsbCard;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.usb.USBErrorCodes;
import com.melnerio.offcard.trex.usb.USBException;
import com.melnerio.offcard.trex.usb.USBRequest;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class IFDSIMUSBSession extends USBSession 
{
	/**
	 * Keyed by send endpoint in the high 32 bits and receive endpoint in the low 32 bits; being
	 * static, it is shared by every instance, so all access locks the map itself.
	 */
	private static final HashMap<Long, Integer> interfaceIDs = new HashMap<>();

	private IFDSIMUSBTerminal terminal;
	/**
	 * Set only by connectRaw when the terminal's card is a UsbCard; reset, transmit and
	 * setEndpoints all read it, so they need a connect first.
	 */
	private UsbCard usbCard = null;

	public IFDSIMUSBSession(IFDSIMUSBTerminal terminal) 
	{
		this(terminal, 0, 0);
	}
	
	public IFDSIMUSBSession(IFDSIMUSBTerminal terminal, int epSend, int epReceive)
	{
		super(epSend, epReceive);
		this.terminal = terminal;
		
		// For non-negative endpoints, e.g. send 0x02 and receive 0x81, the key is
		// 0x0000000200000081.
		final long key = ((((long)epSend) << 32) | ((long)epReceive & ~0L));
		int id;
		synchronized(interfaceIDs) 
		{
			// A missing entry and a stored 0 both count as no ID, so the first session for a pair
			// creates one and later sessions with the same pair reuse it.
			if((id = interfaceIDs.containsKey(key) ? interfaceIDs.get(key) : 0) == 0)
				interfaceIDs.put(key, id = createUniquePhysicalInterfaceID());
		}
		physicalInterfaceID = id;
	}

	/**
	 * Returns an SCData object created from the bytes of the given ByteSequence
	 * @param bytes
	 * @return SCData object
	 */
	private static SCData toSCData(final ByteSequence bytes) 
	{
		final byte[] src = bytes.toByteArray();
		final int len = src.length;
		final short[] dst = new short[len]; 
		for(int i = 0; i < len; i++)
			dst[i] = (short)(src[i] & (short)0xFF);
		return new SCData(dst);
	}

	@Override
	protected DeviceDescriptor connectRaw() throws IOException 
	{
		final com.melnerio.ifdsim.api.Card card = terminal.connect();
		if((Object)card instanceof UsbCard)
			usbCard = (UsbCard)(Object)card;
		// The ATR response gets a fresh Timing that is never started, since no timed exchange
		// happens here.
		USBResponse resp = new USBResponse(usbCard.getATR(), new Timing());

		// Configure USB
		int error = usbCard.setConfiguration(configuration);
		// The result is always checked; a nonzero code ends the connect with a USBException.
		assert error == 0 : "Cannot set configuration to value " + configuration;
		if (error != 0)
			throw new USBException("Cannot set configuration to value " + configuration, error);
		LogUtil.logInfo(" ===> Configuration set to " + configuration);
		setEndpoints();
		// The port speed reported through the card's llTests object is narrowed to short for the
		// descriptor.
		return new DeviceDescriptor(resp, (short)usbCard.llTests.portSpeed());
	}
	
	@Override
	protected void disconnectRaw() throws IOException 
	{
		terminal.disconnect();
	}
	
	@Override
	public boolean isConnected() throws IOException 
	{
		final com.melnerio.ifdsim.api.Card card = terminal.getCard();
		// Connection state comes from the terminal's current card, not from usbCard, so it turns
		// false as soon as the terminal disconnects.
		return card != null && card.isActivated();
	}

	@Override
	protected DeviceDescriptor resetRaw() throws IOException 
	{
		// The terminal resets the card in place and returns it, so the ATR read here is the one
		// after the reset.
		USBResponse resp = new USBResponse(terminal.reset().getATR(), new Timing());
		
		int error = usbCard.setConfiguration(configuration);
		assert error == 0 : "Cannot set configuration to value " + configuration;
		LogUtil.logInfo(" ===> Configuration set to " + configuration);
		setEndpoints();
		return new DeviceDescriptor(resp, (short)usbCard.llTests.portSpeed());
	}

	@Override
	protected USBResponse transmitRaw(USBRequest command) throws IOException 
	{
		final Timing timing = new Timing();
		SCData scResponse = null;
		int errorCode = 0;
		timing.start();
		// The transfer mode picks the card call; any other mode throws here and is wrapped below
		// like a card failure.
		try {
			// 0: control transfer, 1: bulk transfer
			if(iMTransferMode == TRANSFER_MODE_CONTROL)
				scResponse = usbCard.sendTerminalData(toSCData(command));
			else if(iMTransferMode == TRANSFER_MODE_BULK)
				scResponse = usbCard.send(toSCData(command));
			else
				throw new RuntimeException("Unknown transfer mode!");
		}
		catch (RuntimeException re) {
			// The card's last USB error becomes the USBException code and the original runtime
			// exception its cause.
			errorCode = usbCard.getLastUSBError();
			throw (USBException) new USBException(errorCode).initCause(re);
		}

		// A call that returns normally still fails if the card recorded a USB error.
		errorCode = usbCard.getLastUSBError();
		if (errorCode != USBErrorCodes.ERROR_NONE.getValue())
			throw new USBException("Send error in sendUsbRequest", errorCode);
		
		// The response is built before timing.stop(), while the logged duration is read after it.
		final USBResponse response = new USBResponse(scResponse.toByteArray(), timing);
		timing.stop();
		LogUtil.logInfo("Timing: " + timing.getTotalTimeAs(TimeUnit.MILLISECONDS) + " ms");
		return response;
	}

	@Override
	public void setEndpoints(int epSend, int epReceive) 
	{
		// The endpoints go to the connected card's settings first; then the interface ID is looked
		// up for the new pair exactly as in the constructor.
		usbCard.settings.setEndpointSend(epSend);
		LogUtil.logInfo(String.format(" ===> Send Endpoint set to 0x%02X", epSend));
		usbCard.settings.setEndpointReceive(epReceive);
		LogUtil.logInfo(String.format(" ===> Receive Endpoint set to 0x%02X", epReceive));
		
		final long key = ((((long)epSend) << 32) | ((long)epReceive & ~0L));
		int id;
		synchronized(interfaceIDs) 
		{
			if((id = interfaceIDs.containsKey(key) ? interfaceIDs.get(key) : 0) == 0)
				interfaceIDs.put(key, id = createUniquePhysicalInterfaceID());
		}
		physicalInterfaceID = id;
	}
}
