package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

/**
 * Security domain support for SmartCafe Expert 6.0 cards.
 */
public class SmartCafeExpert60SecurityDomain extends SmartCafeExpertTeSecurityDomain {

    /**
     * Returns the default SSD installation data for SmartCafe Expert 6.0 cards.
     */
    public static ISsdInstallData getSsdInstallData() {
        return new SmartCafeExpertTeSsdInstallData(new Bytes("C0 24"));
    }

    /**
     * Creates support for security domains on SmartCafe Expert 6.0 cards.
     */
    public SmartCafeExpert60SecurityDomain(IChannel channel,
                                           Aid ssdAid) {
        super(channel, ssdAid);

        // The properties are cloned from the configured version, not from getGpVersion. So the AES
        // settings below sit on top of the configured profile.
        GpVersion expertGpVersion = getConfiguredGpVersion(new Bytes("00 00"));
        IProperties properties = (IProperties) expertGpVersion.getProperties().clone();

        // AES-3 keys in key sets and in the secure channel
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Aes",true);

        properties.setBooleanProperty("Scp.KeySet.3Aes",true);

        // The configured version object itself is not installed. Only the rebuilt GpVersion, which
        // carries the AES flags, goes to the APDU builder.
        expertGpVersion = new GpVersion(properties);
        getApduBuilder().setVersion(expertGpVersion);
    }
}
