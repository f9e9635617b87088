package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

/**
 * Security domain support for SmartCafe Expert 3.1 cards.
 */
public class SmartCafeExpert31SecurityDomain extends SmartCafeExpertTeSecurityDomain {

    /**
     * Returns the default SSD installation data for SmartCafe Expert 3.1 cards.
     */
    public static ISsdInstallData getSsdInstallData() {
        // Each call returns a new install data object built from the two bytes C0 24.
        return new SmartCafeExpertTeSsdInstallData(new Bytes("C0 24"));
    }

    /**
     * Creates support for security domains on SmartCafe Expert 3.1 cards.
     */
    public SmartCafeExpert31SecurityDomain(IChannel channel,
                                           Aid ssdAid) {
        super(channel, ssdAid);

        // The version placed on the APDU builder comes from getConfiguredGpVersion with the
        // two-byte argument 00 00.
        GpVersion expertGpVersion = getConfiguredGpVersion(new Bytes("00 00"));
        IProperties properties = (IProperties) expertGpVersion.getProperties().clone();
        properties.setBooleanProperty("Cmd.Load.C4Length82", false);
        expertGpVersion = new GpVersion(properties);
        getApduBuilder().setVersion(expertGpVersion);
    }
}
