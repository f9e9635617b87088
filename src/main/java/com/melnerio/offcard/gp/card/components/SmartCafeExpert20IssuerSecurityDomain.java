/*
 * Adjusts the version profile of the Gp201IssuerSecurityDomain base for this card. After the base
 * constructor runs, the base properties are cloned, overridden and installed on the APDU builder
 * as a new GpVersion. The overrides follow SmartCafe20IssuerSecurityDomain closely, but free space
 * queries and DAP on LOAD keep their base values, and the free space tag list is set rather than
 * cleared.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * SmartCafe Expert 2.0 issuer security domain implementation.
 */
public class SmartCafeExpert20IssuerSecurityDomain extends Gp201IssuerSecurityDomain
{
    /**
     * Constructor.
     *
     * @param channel the channel where the card is placed in.
     * @param aid the AID of the security domain.
     */
    public SmartCafeExpert20IssuerSecurityDomain(IChannel channel, Aid aid)
    {
        super(channel, aid);

        IProperties properties = (IProperties)getGpVersion().getProperties().clone();
        properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        properties.setBooleanProperty("Cmd.Delete.Multiple", false);
        // Colon separated list kept as a string; the Cmd.GetData.FreeSpace flag itself is not
        // overridden here.
        properties.setStringProperty("Cmd.GetData.FreeSpace.Set", "C6:C7");
        properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        properties.setBooleanProperty("Cmd.Install.Token", false);
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ca", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ea", false);
        // Uses the same LOAD length flag and PUT KEY encoding values as
        // SmartCafe20IssuerSecurityDomain.
        properties.setBooleanProperty("Cmd.Load.C4Length82", true);
        properties.setHexIntProperty("Cmd.PutKey.DesId", 0x81);
        properties.setBooleanProperty("Cmd.PutKey.RsaVisa201", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);
        // Every DAP, DM, ETSI, receipt, OTA, confidential load and DEK key set from here down is
        // set false.
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
        // Built after all overrides; setVersion then gives the builder this version in place of
        // the base one.
        GpVersion version = new GpVersion(properties);
        getApduBuilder().setVersion(version);
    }
}
