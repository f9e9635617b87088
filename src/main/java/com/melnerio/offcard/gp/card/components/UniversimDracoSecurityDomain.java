/*
 * Adapts the inherited security-domain behaviour to one card profile by rewriting its
 * GlobalPlatform capability properties. The constructor lets the superclass bind the channel and
 * AID, then takes a copy of the property set of the version the superclass exposes. It overrides
 * command, OTA, privilege and key-set flags on that copy. Last, it hands a new GpVersion built
 * from the copy to the APDU builder, so later commands are encoded according to these flags.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Draco Security Domain Implementation.
 */
public class UniversimDracoSecurityDomain extends Gp211SecurityDomain
{
    /**
     * Constructor of the <code>UniversimDracoSecurityDomain</code> class.
     * The <code>channel</code> argument must be open.
     */
    public UniversimDracoSecurityDomain(IChannel channel, Aid aid)
    {
        // Java requires this call first, and the version and APDU builder used below come from the
        // superclass.
        super(channel, aid);

        // The overrides below are applied to the object clone() returns, not directly to the set
        // returned by getProperties().
        IProperties properties = (IProperties) getGpVersion().getProperties().clone();

        // GET DATA
        properties.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);

        // GET STATUS
        properties.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        properties.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        properties.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
        properties.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        properties.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);

        // INSTALL
        properties.setBooleanProperty("Cmd.Install.Install.B1", true);
        properties.setBooleanProperty("Cmd.Install.P1Extradition", false);

        // PUT KEY
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        // Stored with setHexIntProperty, unlike the plain int properties set further down.
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);

        // STORE DATA
        properties.setBooleanProperty("Cmd.StoreData", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        properties.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        // Colon-separated list value, unlike the space-separated byte strings used for the OTA and
        // privilege entries.
        properties.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");

        // OTA
        properties.setBooleanProperty("Ota.GetResponse", true);
        // Space-separated byte list; the Jupiter issuer domain stores a different list under the
        // same key.
        properties.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        properties.setBooleanProperty("Ota.Ram", true);
        // This domain turns the Sw6310 handling off and keeps GET RESPONSE on, the reverse of the
        // Jupiter issuer domain's choice.
        properties.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        properties.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

        // Privileges
        properties.setIntProperty("Privileges.Version", GpVersionProperty.GP_V22);
        // The privilege strings here are used with the GP_V22 privilege version set just above.
        properties.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        properties.setStringProperty("Privileges.Appl.Set", "1E 44 00");
        // Holds nine colon-separated three-byte entries, unlike the single entries on the two
        // lines above.
        properties.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");

        // Secure channel key sets
        properties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        // 3AES key sets are turned off here, as in both Jupiter domains.
        properties.setBooleanProperty("Scp.KeySet.3Aes", false);

        // Security Domain Hierarchy List
        properties.setIntProperty("Sd.Hierarchy.Version", GpVersionProperty.GP_V22);

        // Update new GlobalPlatform version
        GpVersion gpVersion = new GpVersion(properties);
        // Last step, after every override is in place, so the builder encodes commands with this
        // profile's flags instead of the inherited ones.
        getApduBuilder().setVersion(gpVersion);
    }
}
