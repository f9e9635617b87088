/*
 * Caches the device descriptor and the language string descriptor of one USB session, fetching
 * each from the device on first request through the command set. The setters let a caller supply
 * or replace either value, and setting null makes the next getter query the device again.
 */
package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.DataManager;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.trex.usb.descriptor.StringDescriptor;

import java.io.IOException;

public class USBDataManager
    extends
    DataManager<USBCommandSet>
    implements
    Configurable
{

    /**
     * Null means not yet fetched, or the last fetch failed.
     */
    private DeviceDescriptor deviceDescriptor = null;

    private StringDescriptor languageDescriptor = null;

    private USBSession session = null;

    public USBDataManager(USBSession session)
    {
        this.session = session;
    }

    public DeviceDescriptor getDeviceDescriptor()
    {
        if(deviceDescriptor == null)
        {
            try
            {
                deviceDescriptor = getCommandSet().sendGetDeviceDescriptorRequest(session);
            }
            catch(IOException e)
            {
                // On a failed transfer the trace is printed and null is returned; the field stays
                // null, so the next call tries the transfer again.
                e.printStackTrace();
            }
        }
        return deviceDescriptor;
    }

    public void setDeviceDescriptor(DeviceDescriptor deviceDescriptor)
    {
        this.deviceDescriptor = deviceDescriptor;
    }

    public StringDescriptor getLanguageDescriptor()
    {	
		if (languageDescriptor == null) {
			try {
				// Uses the session held by this manager, not the command set's own default
				// session.
				languageDescriptor = getCommandSet()
						.sendGetLanguageStringDescriptor(session);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return languageDescriptor;
    }
    
    public void setLanguageDescriptor(StringDescriptor languageDescriptor)
    {
        this.languageDescriptor = languageDescriptor;
    }

    /**
     * USB data manager has no own configuration data,
     * {@link #configure(ConfigSection, Configuration)} ignored
     */
    @Override
    public void configure(ConfigSection mySection, Configuration allConfig)
        throws Exception
    {}
}
