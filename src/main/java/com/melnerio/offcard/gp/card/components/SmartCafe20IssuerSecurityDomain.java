/*
 * Adapts the Gp201IssuerSecurityDomain base to this card by cloning the base version properties,
 * mostly switching features off, and installing the result as a new GpVersion on the APDU builder.
 * Key deletion across versions, multiple delete, free space queries, the P2 key identifier in
 * INITIALIZE UPDATE, DAP on LOAD, install tokens and each PUT KEY key set named here are disabled.
 * A few encoding values for LOAD and PUT KEY are also set. All of this happens after super, so the
 * base version and builder already exist.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * See {@link SmartCafe20SecurityDomain}.
 */
public class SmartCafe20IssuerSecurityDomain extends Gp201IssuerSecurityDomain
{
    /**
     * Constructor.
     *
     * @param channel the channel where the card is placed in.
     * @param aid the AID of the security domain.
     */
    public SmartCafe20IssuerSecurityDomain(IChannel channel, Aid aid)
    {
        super(channel, aid);

        // The cast is needed because clone() returns Object; all edits below go to this clone.
        IProperties properties = (IProperties)getGpVersion().getProperties().clone();
        properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        properties.setBooleanProperty("Cmd.Delete.Multiple", false);
        // Free space is disabled, and its set string is also overwritten with an empty string
        // instead of being left at the base value.
        properties.setBooleanProperty("Cmd.GetData.FreeSpace", false);
        properties.setStringProperty("Cmd.GetData.FreeSpace.Set", "");
        properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        // This is the only LOAD flag set true; every DAP form that follows is set false.
        properties.setBooleanProperty("Cmd.Load.C4Length82", true);
        properties.setBooleanProperty("Cmd.Load.Dap", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Des", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.Token", false);
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ca", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ea", false);
        // The DES key type identifier 0x81, the RsaVisa201 flag and key identifier 1 are the PUT
        // KEY encoding values this profile sets.
        properties.setHexIntProperty("Cmd.PutKey.DesId", 0x81);
        properties.setBooleanProperty("Cmd.PutKey.RsaVisa201", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        // OTA, confidential load and DEK key sets are disabled here, whereas the ProxsimLibra
        // profiles enable OTA and confidential load.
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
        GpVersion version = new GpVersion(properties);
        getApduBuilder().setVersion(version);
    }
}
