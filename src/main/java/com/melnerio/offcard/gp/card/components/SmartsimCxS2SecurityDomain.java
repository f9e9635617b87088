/*
 * Builds the configuration for a supplementary security domain from the GlobalPlatform 2.2
 * security domain settings of the superclass. After super returns, the constructor clones the
 * properties that getGpVersion() returns and overwrites the keys below. It then wraps the copy in
 * a new GpVersion and hands that to the APDU builder. Any key left untouched keeps its cloned
 * value. The S4 subclass repeats the same clone, edit and install steps after this constructor has
 * run.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxS2SecurityDomain extends Gp22SecurityDomain {

   public SmartsimCxS2SecurityDomain(IChannel channel, Aid aid) {
      // The superclass constructor must complete first, since the clone below is taken from the
      // version it leaves behind.
      super(channel, aid);

      // Setup specific properties
      IProperties props = (IProperties) getGpVersion().getProperties().clone();

      // Modify version to SmartsimCx version
      props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);

      props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
      props.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
      props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
      props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
      props.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
      props.setBooleanProperty("Cmd.Install.P1Extradition", true);
      props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
      props.setBooleanProperty("Cmd.Load.Confidential.Des", true);
      // PUT KEY here allows a static DEK and OTA key sets, while the RSA and DES DM and DES
      // receipt key sets are disabled. The hex ints for Ota.Ki and the ConfLoad key set are
      // written as given.
      props.setBooleanProperty("Cmd.PutKey.StaticDek", true);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
      props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
      props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
      props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 0x75);
      props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 0x01);
      props.setBooleanProperty("Cmd.StoreData", true);
      props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
      props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber", true);
      props.setBooleanProperty("Cmd.StoreData.Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
      props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
      props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");

      // The life-cycle string and the implicit privilege bytes are stored verbatim and are not
      // checked here.
      props.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
      props.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");

      props.setBooleanProperty("Ota.GetResponse", true);
      props.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");

      props.setBooleanProperty("Ota.Ram", true);
      props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
      props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

      props.setStringProperty("Scp.Option", "55");
      props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");

      // False at this level; the S4 subclass sets it to true afterwards, and its later setVersion
      // call replaces the version installed below.
      props.setBooleanProperty("Scp.KeySet.3Aes", false);

      props.setBooleanProperty("Http.Ram", true);

      // Until this setVersion call the edited copy has no link to the APDU builder.
      GpVersion libraVersion = new GpVersion(props);
      getApduBuilder().setVersion(libraVersion);
   }

} // class SmartsimCxS2SecurityDomain
