/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * A USB smart card device with one ICCD (CCID bulk) interface, full speed. Activation attaches the
 * device; its "ATR" is the device descriptor. Control transfers (sendTerminalData: an 8-byte setup
 * packet) answer the standard requests from fixed descriptors; bulk transfers (send) take the ICCD
 * messages PC_to_RDR_IccPowerOn (0x62), IccPowerOff (0x63) and XfrBlock (0x6F) and pass power
 * commands and APDUs on to the card. A request the device does not know is
 * stalled: no data, getLastUSBError() 0x302.
 */
public class UsbCard extends Card
{
	private static final int ERROR_NONE = 0;
	private static final int ERROR_PORT_NO_CONNECT = 0x202;
	private static final int ERROR_DEVICE_STALL = 0x302;

	private static final byte[] DEVICE_DESCRIPTOR = {
		0x12, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x40, 0x59, 0x10, 0x01, 0x00, 0x00, 0x01, 0x01, 0x02, 0x00, 0x01 };

	private static final byte[] CONFIGURATION_DESCRIPTOR = {
		// configuration: 86 bytes in all, one interface, value 1, bus powered, 100 mA
		0x09, 0x02, 0x56, 0x00, 0x01, 0x01, 0x00, (byte) 0x80, 0x32,
		// interface 0: two endpoints, class 0x0B (smart card), subclass 0, protocol 0 (bulk)
		0x09, 0x04, 0x00, 0x00, 0x02, 0x0B, 0x00, 0x00, 0x00,
		// smart card class descriptor (54 bytes) of an ICCD: CCID 1.10, one slot, 5V, T=1, clock
		// 3.58 MHz, 9600 bps, IFSD 254, features 0x00040840 (ICCD, extended APDU level), message 271
		0x36, 0x21, 0x10, 0x01, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00,
		(byte) 0xFC, 0x0D, 0x00, 0x00, (byte) 0xFC, 0x0D, 0x00, 0x00, 0x00,
		(byte) 0x80, 0x25, 0x00, 0x00, (byte) 0x80, 0x25, 0x00, 0x00, 0x00,
		(byte) 0xFE, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x40, 0x08, 0x04, 0x00, 0x0F, 0x01, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x01,
		// bulk OUT endpoint 1 and bulk IN endpoint 2, 64 bytes
		0x07, 0x05, 0x01, 0x02, 0x40, 0x00, 0x00,
		0x07, 0x05, (byte) 0x82, 0x02, 0x40, 0x00, 0x00 };

	private static final String[] STRINGS = { null, "IFDSIM stand-in", "ICCD smart card" };

	public final LowLevelTests llTests = new LowLevelTests();
	public final UsbSettings settings = new UsbSettings();

	private boolean attached;
	private boolean iccPowered;
	private int configuration;
	private int lastError = ERROR_NONE;

	UsbCard(int index, int protocol, int terminalIndex)
	{
		super(index, protocol, terminalIndex);
	}

	/** Attaches the device to the port. */
	@Override
	public void activate()
	{
		attached = true;
		configuration = 0;
		lastError = ERROR_NONE;
		IfdsimJournal.record("usb " + index + " ATTACH");
	}

	/** Detaches the device (the card loses power). */
	@Override
	public void deactivate()
	{
		iccOff();
		attached = false;
		IfdsimJournal.record("usb " + index + " DETACH");
	}

	/** USB bus reset: the device is unconfigured and the card loses power. */
	@Override
	public void reset()
	{
		iccOff();
		configuration = 0;
		IfdsimJournal.record("usb " + index + " RESET");
	}

	@Override
	public boolean isActivated()
	{
		return attached;
	}

	/** @return the device descriptor */
	@Override
	public SCData getATR()
	{
		return new SCData(DEVICE_DESCRIPTOR);
	}

	/** @return 0, or 0x302 for a configuration value the device does not have */
	public int setConfiguration(int value)
	{
		if (value != 0 && value != 1)
		{
			return ERROR_DEVICE_STALL;
		}
		configuration = value;
		return ERROR_NONE;
	}

	/** @return the error code of the last transfer, 0 when it went through */
	public int getLastUSBError()
	{
		return lastError;
	}

	/** A control transfer: the setup packet, answered by the data stage (cut to wLength). */
	public SCData sendTerminalData(SCData setup)
	{
		IfdsimJournal.record("usb " + index + " SETUP: " + setup);
		SCData answer = control(setup);
		IfdsimJournal.record("usb " + index + " DATA: " + answer + " (error " + lastError + ")");
		return answer;
	}

	/** A bulk transfer of one ICCD message, answered by the device's ICCD message. */
	@Override
	public SCData send(SCData message)
	{
		IfdsimJournal.record("usb " + index + " BULK OUT: " + message);
		SCData answer = bulk(message);
		IfdsimJournal.record("usb " + index + " BULK IN: " + answer + " (error " + lastError + ")");
		return answer;
	}

	private SCData control(SCData setup)
	{
		lastError = ERROR_NONE;
		if (!attached)
		{
			lastError = ERROR_PORT_NO_CONNECT;
			return new SCData();
		}
		if (setup.size() < 8)
		{
			return stall();
		}
		int requestType = setup.getByte(0);
		int request = setup.getByte(1);
		int value = setup.getByte(2) | (setup.getByte(3) << 8);
		int length = setup.getByte(6) | (setup.getByte(7) << 8);
		SCData answer;
		if ((requestType & 0x60) != 0)
		{
			// class and vendor requests: none
			return stall();
		}
		switch (request)
		{
			case 0x00: // GET_STATUS
				answer = new SCData(new byte[] { 0, 0 });
				break;
			case 0x01: // CLEAR_FEATURE
			case 0x03: // SET_FEATURE
			case 0x05: // SET_ADDRESS
			case 0x0B: // SET_INTERFACE
				answer = new SCData();
				break;
			case 0x06: // GET_DESCRIPTOR
				answer = descriptor(value >> 8, value & 0xFF);
				if (answer == null)
				{
					return stall();
				}
				break;
			case 0x08: // GET_CONFIGURATION
				answer = new SCData(new byte[] { (byte) configuration });
				break;
			case 0x09: // SET_CONFIGURATION
				if (setConfiguration(value) != ERROR_NONE)
				{
					return stall();
				}
				answer = new SCData();
				break;
			case 0x0A: // GET_INTERFACE
				answer = new SCData(new byte[] { 0 });
				break;
			default:
				return stall();
		}
		return answer.size() > length ? answer.left(length) : answer;
	}

	private static SCData descriptor(int type, int number)
	{
		switch (type)
		{
			case 1:
				return new SCData(DEVICE_DESCRIPTOR);
			case 2:
				return number == 0 ? new SCData(CONFIGURATION_DESCRIPTOR) : null;
			case 3:
				if (number == 0)
				{
					return new SCData(new byte[] { 4, 3, 0x09, 0x04 });
				}
				if (number < STRINGS.length)
				{
					String text = STRINGS[number];
					SCData string = new SCData(new byte[] { (byte) (2 + 2 * text.length()), 3 });
					for (char c : text.toCharArray())
					{
						string.append(new SCData(new byte[] { (byte) c, (byte) (c >> 8) }));
					}
					return string;
				}
				return null;
			default:
				// a full-speed-only device has no device qualifier or other speed configuration
				return null;
		}
	}

	private SCData bulk(SCData message)
	{
		lastError = ERROR_NONE;
		if (!attached)
		{
			lastError = ERROR_PORT_NO_CONNECT;
			return new SCData();
		}
		if (configuration == 0 || message.size() < 10)
		{
			return stall();
		}
		int type = message.getByte(0);
		int slot = message.getByte(5);
		int sequence = message.getByte(6);
		switch (type)
		{
			case 0x62: // PC_to_RDR_IccPowerOn
				SCData atr = power(0x43);
				iccPowered = true;
				return answer(0x80, slot, sequence, 0x00, 0x00, atr);
			case 0x63: // PC_to_RDR_IccPowerOff
				iccOff();
				return answer(0x81, slot, sequence, 0x01, 0x00, new SCData());
			case 0x6F: // PC_to_RDR_XfrBlock
				if (!iccPowered)
				{
					// command failed, card present but inactive; ICC_MUTE
					return answer(0x80, slot, sequence, 0x41, 0xFE, new SCData());
				}
				int length = Math.min(message.getInt(1), message.size() - 10);
				SCData response = new SCData(exchange(message.mid(10, length).toByteArray()));
				return answer(0x80, slot, sequence, 0x00, 0x00, response);
			default:
				// command failed, CMD_NOT_SUPPORTED
				return answer(0x81, slot, sequence, 0x40 | (iccPowered ? 0x00 : 0x01), 0x00, new SCData());
		}
	}

	private static SCData answer(int type, int slot, int sequence, int status, int error, SCData data)
	{
		int length = data.size();
		SCData answer = new SCData(new byte[] { (byte) type, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24),
			(byte) slot, (byte) sequence, (byte) status, (byte) error, 0 });
		answer.append(data);
		return answer;
	}

	private SCData stall()
	{
		lastError = ERROR_DEVICE_STALL;
		return new SCData();
	}

	private void iccOff()
	{
		if (iccPowered)
		{
			iccPowered = false;
			power(0x41);
		}
	}

	/** Checks of the device's lower layers. */
	public static class LowLevelTests
	{
		LowLevelTests()
		{
		}

		/** @return the speed of the port: 0 low, 1 full, 2 high */
		public int portSpeed()
		{
			return 1;
		}
	}

	/** Transfer settings. */
	public static class UsbSettings
	{
		UsbSettings()
		{
		}

		/** Selects the bulk OUT endpoint; the device has one, so any value reaches it. */
		public void setEndpointSend(int endpoint)
		{
		}

		/** Selects the bulk IN endpoint; the device has one, so any value reaches it. */
		public void setEndpointReceive(int endpoint)
		{
		}
	}
}
