package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;
import com.melnerio.offcard.trex.usb.USBRequestFactory;
import com.melnerio.offcard.trex.usb.USBTestCase;
import com.melnerio.offcard.trex.usb.USBTestScenario;
import com.melnerio.offcard.trex.usb.descriptor.specific.SmartCardDescriptor;

import com.melnerio.ifdsim.api.SCData;

/**
 * A TRex test scenario on the USB terminal of alias "USBTerminal": checks the device descriptor
 * and the configuration descriptor with its CCID class descriptor.
 */
@TestID("USB-DESC-001")
@Description("Reads and checks the descriptors of a USB smart card")
public class UsbDescriptors extends USBTestScenario
{
	/** Checks the device descriptor and the configuration descriptor. */
	@TestID("USB-DESC-001-A")
	@Description("Device and CCID configuration descriptor")
	public static class A_DeviceAndConfiguration extends USBTestCase
	{
		@Override
		public Result focus() throws Exception
		{
			DeviceDescriptor device = dataMgr.getDeviceDescriptor();
			assert device.isContentValid() : device.getErrorMessages();
			logInfo(device.getPrintable());

			// the 9-byte header first, for the total length
			SCData header = session.transmit(USBRequestFactory.getInstance().getConfigurationDescriptorRequest(0)).getScData();
			int total = header.getByte(2) | (header.getByte(3) << 8);
			SCData all = session.transmit(USBRequestFactory.getInstance().getConfigurationDescriptorRequest(0, total & 0xFF, total >> 8)).getScData();
			ConfigurationDescriptor configuration = new ConfigurationDescriptor(all, device.getUSB(), (short) 1, 2);
			assert configuration.isContentValid() : configuration.getErrorMessages();
			logInfo(configuration.getPrintable());
			boolean ccid = false;
			for (BaseDescriptor descriptor : configuration.getDescriptors())
			{
				ccid |= descriptor instanceof SmartCardDescriptor;
			}
			assert ccid : "no CCID class descriptor";
			return Result.OK;
		}
	}
}
