/*
 * Adapts the inherited Gp201 issuer security domain for SmartCafe Expert 2.1 cards. The superclass
 * constructor supplies a GpVersion and an APDU builder. This constructor clones that version's
 * properties and overrides a fixed set of delete, install, load, put-key and select options on the
 * copy. It then wraps the copy in a new GpVersion and sets it on the builder, so every override
 * has to be in place before that final call.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Issuer security domain support for SmartCafe Expert 2.1 cards.
 */
public class SmartCafeExpert21IssuerSecurityDomain extends Gp201IssuerSecurityDomain {

    /**
     * Creates support for issuer security domains on SmartCafe Expert 2.1 cards.
     */
    public SmartCafeExpert21IssuerSecurityDomain(IChannel channel,
                                                 Aid ssdAid) {
        super(channel, ssdAid);

        // The edits go to the object returned by clone(), not through getGpVersion(). They reach
        // the builder only through the GpVersion created at the end.
        IProperties properties = (IProperties) getGpVersion().getProperties().clone();

        properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        properties.setBooleanProperty("Cmd.Delete.Multiple", false);
        properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        properties.setBooleanProperty("Cmd.Install.Token", false);
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ca", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ea", false);
        // This class turns C4Length82 on, like the 3.0 and 6.0 issuer classes. Unlike the 3.x
        // classes, it also sets DesId, RsaVisa201 and Select.Isd, which those classes leave as
        // inherited.
        properties.setBooleanProperty("Cmd.Load.C4Length82", true);
        properties.setHexIntProperty("Cmd.PutKey.DesId", 0x81);
        properties.setBooleanProperty("Cmd.PutKey.RsaVisa201", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 0x01);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Kv", 0x70);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Ki", 0x01);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Kv", 0x71);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Ki", 0x01);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
        properties.setBooleanProperty("Cmd.Select.Isd", true);

        GpVersion expertGpVersion = new GpVersion(properties);
        // Without this call the edited copy is never handed to the builder, and none of the
        // settings above take effect.
        getApduBuilder().setVersion(expertGpVersion);
    }
}
