/*
 * Adapts the inherited Gp211 issuer security domain for SmartCafe Expert 3.1 cards. It clones the
 * properties of the version the superclass set up and overrides install, load, put-key and
 * store-data options on the copy. The copy is then wrapped in a new GpVersion and set on the APDU
 * builder. Properties changed after that call are not part of what this constructor installs.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Issuer security domain support for SmartCafe Expert 3.1 cards.
 */
public class SmartCafeExpert31IssuerSecurityDomain extends Gp211IssuerSecurityDomain {

    /**
     * Creates support for issuer security domains on SmartCafe Expert 3.1 cards.
     */
    public SmartCafeExpert31IssuerSecurityDomain(IChannel channel,
                                                 Aid ssdAid) {
        super(channel, ssdAid);

        // The overrides are applied to the object clone() returns and take effect only through the
        // new GpVersion built at the end.
        IProperties properties = (IProperties) getGpVersion().getProperties().clone();

        properties.setBooleanProperty("Cmd.Delete.Key", false);
        properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        properties.setBooleanProperty("Cmd.Install.Token", false);
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.P1Personalization", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ca", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ea", false);
        // This is set false here, while the 3.0 and 6.0 issuer classes set it true. Apart from the
        // 3.0 class's free-space set, it is the only override where this class differs from the
        // 3.0 one.
        properties.setBooleanProperty("Cmd.Load.C4Length82", false);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 0x01);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Kv", 0x70);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Ki", 0x01);
        // NotGp is set true next to the Dm.Rsa values, as in the 3.0 and 6.0 issuer classes. The
        // Gp201-based 2.1 and 64k classes do not set it.
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp", true);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Kv", 0x71);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Ki", 0x01);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
        properties.setBooleanProperty("Cmd.StoreData.Ber", false);
        properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.BerViaDgi", true);
        properties.setStringProperty("Cmd.StoreData.Dgi.Set", "CF:9F66:9F67:9F70:9F7F");
        properties.setBooleanProperty("Cmd.StoreData.Ber.Default", true);

        GpVersion expertGpVersion = new GpVersion( properties );
        // Installs the edited version on the APDU builder; without this call, the settings above
        // are never used.
        getApduBuilder().setVersion(expertGpVersion);
    }
}
