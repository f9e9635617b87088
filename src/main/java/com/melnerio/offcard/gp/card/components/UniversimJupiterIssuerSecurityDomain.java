/*
 * Tailors the inherited issuer-security-domain command encoding to a narrower card profile. After
 * the superclass binds the channel and AID, the constructor copies the property set of the current
 * GpVersion. On that copy it switches off related DELETE, every listed DAP variant for LOAD and
 * PUT KEY, install tokens and personalization. It switches on GET FREE SPACE, BER and DGI STORE
 * DATA and OTA key sets. It then installs a GpVersion built from the copy into the APDU builder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Jupiter Issuer Security Domain Implementation.
 */
public class UniversimJupiterIssuerSecurityDomain extends Gp211IssuerSecurityDomain {
    /**
     * Constructor of the <code>UniversimJupiterIssuerSecurityDomain</code> class.
     * The <code>channel</code> argument must be open.
     */
    public UniversimJupiterIssuerSecurityDomain(IChannel channel, Aid aid) {
        // Must come first; getGpVersion() and getApduBuilder() below come from the superclass.
        super(channel, aid);

        // Unlike UniversimJupiterSecurityDomain, which starts from GpVersion.V211, this starts
        // from whatever version the superclass reports, so keys not set below keep the values that
        // version carries.
        IProperties properties = (IProperties) getGpVersion().getProperties().clone();

        // DELETE
        properties.setBooleanProperty("Cmd.Delete.Related", false);

        // GET DATA
        properties.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);

        // GET FREE SPACE
        properties.setBooleanProperty("Cmd.GetFreeSpace", true);

        // GET STATUS
        properties.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);

        // LOAD
        // One Dap block
        properties.setBooleanProperty("Cmd.Load.Dap", false);
        // One DES Dap block
        properties.setBooleanProperty("Cmd.Load.Dap.Des", false);
        // Full DES Dap block
        properties.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        // Retail DES Dap block
        properties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        // RSA Dap block
        properties.setBooleanProperty("Cmd.Load.Dap.Rsa", false);

        // Install [for install]
        properties.setBooleanProperty("Cmd.Install.Token", false);
        // Both token flags are off, so no token variant stays enabled for INSTALL with this
        // profile.
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.P1Personalization", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ea", false);

        // PUT KEY
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        // Each DAP key-set type is disabled, matching the LOAD DAP flags above; of the key-set
        // flags, only the OTA key set is switched on, with a hex-int companion value.
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);

        // STORE DATA
        properties.setBooleanProperty("Cmd.StoreData", true);
        // Unlike the Draco domain, no P1Ber or P1Dgi flags are set here, so those keys keep the
        // values of the cloned set.
        properties.setBooleanProperty("Cmd.StoreData.Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
        // DGI is the default format while BER stays available; the BER set value is the same colon
        // list the Draco domain uses.
        properties.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        properties.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        properties.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");

        // OTA
        properties.setBooleanProperty("Ota.GetResponse", false);
        // GET RESPONSE is off and the Sw6310 flag is on here, the reverse of the Draco domain's
        // choice.
        properties.setStringProperty("Ota.Kv.Set", "40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F");
        properties.setBooleanProperty("Ota.Ram", true);
        properties.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", true);
        properties.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

        // Secure channel key sets
        properties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        // The DES master key-set list matches the Draco domain, and 3AES is disabled as there.
        properties.setBooleanProperty("Scp.KeySet.3Aes", false);

        // Update new GlobalPlatform version
        GpVersion gpVersion = new GpVersion(properties);
        // Installed last so the builder gets the complete set of overrides; with no Privileges or
        // Sd.Hierarchy keys set, those keep the cloned values.
        getApduBuilder().setVersion(gpVersion);
    }
}
