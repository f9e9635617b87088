/*
 * Builds the configuration for an issuer security domain on top of the GlobalPlatform 2.2 issuer
 * domain settings that the superclass sets up. The constructor runs super, takes a clone of the
 * properties that getGpVersion() returns, overwrites the keys below, wraps the result in a new
 * GpVersion and installs it on the APDU builder. Keys not written here keep the values found in
 * the cloned properties. Setting a key twice is harmless because the last write wins.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxS2IssuerSecurityDomain extends Gp22IssuerSecurityDomain {

   public SmartsimCxS2IssuerSecurityDomain(IChannel channel, Aid aid) {
      // The base constructor finishes before any line below runs, so the clone taken next starts
      // from the properties it left in place.
      super(channel, aid);

      // Setup specific properties
      IProperties props = (IProperties) getGpVersion().getProperties().clone();

      // Modify version to SmartsimCx version
      props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
      props.setBooleanProperty("Cmd.GetFreeSpace", true);

      props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
      props.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
      props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
      props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
      props.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
      // Install tokens are switched off in both plain and RSA form, and the DAP key-set flags
      // further down are cleared too, whatever the cloned properties held for them.
      props.setBooleanProperty("Cmd.Install.Token", false);
      props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
      props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
      props.setBooleanProperty("Cmd.Load.Confidential.Des", true);

      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
      props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
      props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
      props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 0x75);
      props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 0x01);

      // Both the BER and DGI store-data forms are enabled. DGI is marked as the default and BER is
      // not, and the BER set string is stored exactly as written.
      props.setBooleanProperty("Cmd.StoreData", true);
      props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
      props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber", true);
      props.setBooleanProperty("Cmd.StoreData.Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
      props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
      props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");

      props.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
      props.setBooleanProperty("Ota.GetResponse", true);

      props.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");

      props.setBooleanProperty("Ota.Ram", true);
      props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
      props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

      props.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");

      props.setStringProperty("Scp.Option", "55");
      props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");

      // Written as false here even if the cloned properties enabled it; the S4 issuer subclass
      // turns it back on after this constructor returns.
      props.setBooleanProperty("Scp.KeySet.3Aes", false);

      props.setBooleanProperty("Http.Ram", true);

      // The edits reach the APDU builder only through this wrapping and the setVersion call.
      GpVersion libraVersion = new GpVersion(props);
      getApduBuilder().setVersion(libraVersion);
   }

} // class SmartsimCxS2IssuerSecurityDomain
