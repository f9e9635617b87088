/*
 * Configures an issuer security domain for this card by taking the version profile built by the
 * Gp211IssuerSecurityDomain base and replacing it. The constructor runs the base constructor and
 * clones the base version's properties. It then overrides command, lifecycle, OTA, privilege and
 * secure channel settings, wraps the result in a new GpVersion and hands that to the APDU builder.
 * Keys not named here keep whatever value the cloned base properties hold.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * See {@link ProxsimLibraSecurityDomain}.
 */
public class ProxsimLibraIssuerSecurityDomain extends Gp211IssuerSecurityDomain
{
    /**
     * Constructor.
     *
     * @param channel the channel where the card is placed in.
     * @param aid the AID of the security domain.
     */
    public ProxsimLibraIssuerSecurityDomain(IChannel channel, Aid aid)
    {
        // The base constructor must run first: the version read on the next line comes from it,
        // and so does the APDU builder that is reconfigured at the end.
        super(channel, aid);

        // Edits go to the value returned by clone() rather than to the object returned by
        // getProperties(); the cast is needed because clone() is typed to return Object.
        IProperties properties = (IProperties)getGpVersion().getProperties().clone();
        properties.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        properties.setBooleanProperty("Cmd.GetFreeSpace", true);
        properties.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        properties.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        properties.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
        properties.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        properties.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        properties.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
        // Install tokens are switched off for both the basic and RSA variants, while registry
        // update and the install forms below are switched on.
        properties.setBooleanProperty("Cmd.Install.Token", false);
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
        properties.setBooleanProperty("Cmd.Install.Install.B1", true);
        properties.setBooleanProperty("Cmd.Install.Install.Fe", true);
        properties.setBooleanProperty("Cmd.Install.RegistryUpdate.Fe", true);
        properties.setBooleanProperty("Cmd.Load.Confidential.Des", true);
        // All four DAP key set forms are set false in this profile, whereas the OTA and
        // confidential load key sets further down are enabled.
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        // setHexIntProperty takes a plain int, so the key identifier 1 here and the key version
        // 0x75 below are passed as numbers.
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 0x75);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 1);
        properties.setBooleanProperty("Cmd.StoreData", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
        // Both STORE DATA formats stay enabled by the lines above; these two flags only mark DGI
        // as the default and BER as not the default.
        properties.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        properties.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        // Colon separated list stored verbatim as one string; this class does not parse it.
        properties.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
        properties.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
        properties.setBooleanProperty("Ota.GetResponse", true);
        properties.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        properties.setBooleanProperty("Ota.Ram", true);
        properties.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        properties.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
        // Privilege encoding and the security domain hierarchy at the end both use GP_V22, even
        // though the base class is the Gp211 one; these are the only two keys given that constant.
        properties.setIntProperty("Privileges.Version", GpVersionProperty.GP_V22);
        properties.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        properties.setStringProperty("Privileges.Appl.Set", "1E 44 40");
        // Colon separated list of three byte values, kept as a single string.
        properties.setStringProperty("Privileges.Sd.Set","800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");
        properties.setStringProperty("Scp.Option", "55");
        properties.setStringProperty("Scp.KeySet.DesMaster.Set","CMK/xMK:ISK:KMC");
        properties.setBooleanProperty("Scp.KeySet.3Aes", false);
        properties.setIntProperty("Sd.Hierarchy.Version", GpVersionProperty.GP_V22);
        // Built only after every override, since the new GpVersion is constructed from the
        // finished properties object.
        GpVersion version = new GpVersion(properties);
        getApduBuilder().setVersion(version);
    }
}
