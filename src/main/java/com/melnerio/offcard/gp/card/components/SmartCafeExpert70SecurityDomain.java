/*
 * Builds a fixed command profile for one card model and installs it on the APDU builder when the
 * object is constructed. The constructor starts from a clone of the GP 2.2 properties, overrides
 * the command and key-set options, wraps the result in a GpVersion and hands it to the builder. It
 * then sets the inherited _isConfigured flag, so the superclass's select, getData and
 * setProperties never replace this profile. The static getSsdInstallData supplies SSD install data
 * whose default C9 values begin with a fixed pair of configuration bytes.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

public class SmartCafeExpert70SecurityDomain extends SmartCafeExpertTeSecurityDomain
{
    /** Returns the SSD install data adapted to an SCE 7.0 card.
     */
    public static ISsdInstallData getSsdInstallData()
    {
        // These two bytes become the first two bytes of every default C9 value that
        // setDefaultC9Data builds; the install-data constructor rejects any other length.
        return new SmartCafeExpertTeSsdInstallData(new Bytes("C0 24"));
    }

    public SmartCafeExpert70SecurityDomain(
            IChannel channel,
            Aid      selectAid)
    {
        super(channel, selectAid);

        // The overrides below are applied to the result of clone(), so the V22 properties object
        // is never passed to the setters.
        IProperties props = (IProperties) GpVersion.V22.getProperties().clone();
        // Compared with the V211 branch of the superclass's getConfiguredGpVersion, this profile
        // turns key deletion and confidential loading on, turns C4Length82 off and enables the
        // ConfLoad.Des key set.
        props.setBooleanProperty("Cmd.Delete.Key",                              true);
        props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid",                  false);
        props.setBooleanProperty("Cmd.Install.P1Personalization",               false);
        props.setBooleanProperty("Cmd.Install.Install.Ca",                      false);
        props.setBooleanProperty("Cmd.Install.Install.Ea",                      false);
        props.setBooleanProperty("Cmd.Load.C4Length82",                         false);
        props.setBooleanProperty("Cmd.Load.Confidential.Des",                   true);
        props.setBooleanProperty("Cmd.Load.Confidential.Aes",                   true);
        // The DAP key versions 0x72, 0x73 and 0x74 equal the values
        // getDefaultDapVerificationKeySetVersion returns for DesRetail, Rsa and DesEde, and the
        // last byte setDefaultC9Data writes for each of them.
        props.setHexIntProperty("Cmd.PutKey.KeySet.Ki",                         0x01);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Kv",            0x74);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Full.Ki",            0x01);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Kv",          0x72);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Des.Retail.Ki",          0x01);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Kv",                 0x73);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Dap.Rsa.Ki",                 0x01);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa",                    false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp",              true);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des",              false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des",               false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Ota",                       false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des",              true);
        props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des",              true);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des",                   false);
        props.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized",              false);

        // STORE DATA is set up exactly as in the superclass's V211 branch: DGI is on, BER goes
        // through DGI, and the DGI tag list is the same.
        props.setBooleanProperty("Cmd.StoreData.Ber",                           false);
        props.setBooleanProperty("Cmd.StoreData.Dgi",                           true);
        props.setBooleanProperty("Cmd.StoreData.BerViaDgi",                     true);
        props.setStringProperty("Cmd.StoreData.Dgi.Set",                        "CF:9F66:9F67:9F70:9F7F");
        props.setBooleanProperty("Cmd.StoreData.Ber.Default",                   true);

        // 3AES secure channel keys are enabled only in this profile; neither branch of
        // getConfiguredGpVersion sets these two flags.
        props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Aes",                   true);
        props.setBooleanProperty("Scp.KeySet.3Aes",                             true);

        GpVersion version = new GpVersion(props);

        // This profile is final: marked as configured, so the inherited select() requests no tag CB
        // and neither a tag CB answer nor setProperties replaces it.
        getApduBuilder().setVersion(version);
        _isConfigured = true;
    }
}
