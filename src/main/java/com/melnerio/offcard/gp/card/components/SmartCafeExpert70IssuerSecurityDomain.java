/*
 * Gives an issuer security domain built on the Gp211IssuerSecurityDomain parent a fixed command
 * profile based on GlobalPlatform 2.2. The constructor clones the V22 property set and overrides
 * the delete, install, load, put-key, store-data and secure-channel settings. It then installs the
 * resulting GpVersion on the APDU builder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartCafeExpert70IssuerSecurityDomain extends Gp211IssuerSecurityDomain {

    public SmartCafeExpert70IssuerSecurityDomain(
            IChannel channel,
            Aid aid) {
        super(channel, aid);

        // The base is the V22 property set, not getGpVersion() as in the 64k domain, so the
        // parent's own version contributes nothing to this profile.
        IProperties props = (IProperties) GpVersion.V22.getProperties().clone();

        props.setBooleanProperty("Cmd.Delete.Key", true);
        props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        props.setBooleanProperty("Cmd.Install.Token", false);
        props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        props.setBooleanProperty("Cmd.Install.P1Personalization", false);
        props.setBooleanProperty("Cmd.Install.Install.Ca", false);
        props.setBooleanProperty("Cmd.Install.Install.Ea", false);
        props.setBooleanProperty("Cmd.Load.C4Length82", false);
        props.setBooleanProperty("Cmd.Load.Confidential.Des", true);
        props.setBooleanProperty("Cmd.Load.Confidential.Aes", true);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 0x01);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Aes", true);

        // All DAP key set kinds are switched off, while the DM RSA and receipt key sets get fixed
        // versions 0x70 and 0x71, both with index 0x01.
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Kv", 0x70);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Ki", 0x01);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp", true);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Kv", 0x71);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Ki", 0x01);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
        props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);

        // Store data goes out as DGI, with BER data carried through DGI, and the DGI tag set is
        // given as a colon-separated list.
        props.setBooleanProperty("Cmd.StoreData.Ber", false);
        props.setBooleanProperty("Cmd.StoreData.Dgi", true);
        props.setBooleanProperty("Cmd.StoreData.BerViaDgi", true);
        props.setStringProperty("Cmd.StoreData.Dgi.Set", "CF:9F66:9F67:9F70:9F7F");
        props.setBooleanProperty("Cmd.StoreData.Ber.Default", true);

        // Secure-channel option and DES master key set names are passed as plain strings for
        // GpVersion to use.
        props.setStringProperty("Scp.Option", "55");
        props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        GpVersion sceVersion = new GpVersion(props);

        // Set after super() has run, so this profile replaces whatever version the parent
        // constructor put on the APDU builder.
        getApduBuilder().setVersion(sceVersion);

    }
}
