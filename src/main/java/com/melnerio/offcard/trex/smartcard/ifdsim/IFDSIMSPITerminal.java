/*
 * Terminal for IFDSIM virtual SPI cards. configure reads an optional Frequency value from the
 * subtype's own configuration section. createSession passes that value to each new
 * IFDSIMSPIAPDUSession, together with a physical interface ID that is assigned on first use and
 * shared by all sessions. configure has to run before createSession for the frequency to be set;
 * otherwise sessions receive 0.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * A terminal for IFDSIM virtual SPI cards, addressed as:
 *
 * <pre>
 *     IFDSIMSPITerminal/&lt;device-subtype&gt;
 * </pre>
 *
 * Not yet implemented.
 */
@Reusable
public class IFDSIMSPITerminal extends IFDSIMAPDUTerminal {

    /**
     * SPI frequency, configured by 'Frequency' (-1 if not set).
     */
    private int frequency;


    public IFDSIMSPITerminal(@LogFormat(prefix = "subtype=") String subtype) {
        // The base terminal receives null where the PC/SC terminal passes Card.class.
        super(null, subtype);
    }

    @Override
    public IFDSIMSPIAPDUSession createSession(TestContext context, @LogFormat(prefix = "logical_channel=") int lc) {
        if (isClosed())
            throw new IllegalStateException(toString() + " is closed");

        final IFDSIMSPIAPDUSession result = context.createSession(IFDSIMSPIAPDUSession.class, this, lc);

        // Zero means no ID yet, so the first session fixes the ID and later sessions reuse it.
        if (interfaceID == 0)
            interfaceID = Session.createUniquePhysicalInterfaceID();
        result.setPhysicalInterfaceID(interfaceID);
        result.setSPIFrequency(frequency);
        return result;
    }

    @Override
    @NotLogged
    public void configure(ConfigSection mySection, Configuration allConfig) {
        super.configure(mySection, allConfig);

        // The subtype section is named "<own section name>/<subtype>", so each device subtype can
        // carry its own Frequency; a missing key yields -1.
        ConfigSection subTypeSection = allConfig.getSection(mySection.getName() + '/' + getSubType());

        frequency = subTypeSection.getValue("Frequency", -1);

    }

}
