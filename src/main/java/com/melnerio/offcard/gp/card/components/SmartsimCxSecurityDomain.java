/*
 * Builds the configuration for a security domain whose base is the GlobalPlatform 2.1.1 security
 * domain, but which takes several settings that other variants use with 2.2. The constructor
 * clones the properties of the version the superclass set up and edits individual keys. It then
 * wraps the copy in a new GpVersion and installs it on the APDU builder, which is the only point
 * where the edits take effect. Both Privileges.Version and Sd.Hierarchy.Version are forced to
 * GP_V22, so anything that reads those keys sees the 2.2 value despite the 2.1.1 base.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxSecurityDomain extends Gp211SecurityDomain {

   public SmartsimCxSecurityDomain(IChannel channel, Aid aid) {
      // The superclass constructor has to finish first because the clone below is taken from the
      // version it installed.
      super(channel, aid);

      // Setup specific properties
      IProperties props = (IProperties) getGpVersion().getProperties().clone();

      // Modify version to SmartsimCx version
      props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);

      props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
      // P2RegistryData is enabled alongside the packages, applet and classes subset, so GET STATUS
      // can ask for registry data as well.
      props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);

      props.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
      props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
      props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
      props.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
      props.setBooleanProperty("Cmd.Install.P1Extradition", true);
      props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
      // The B1 and Fe install options and the Fe registry-update option are switched on together
      // with the extradition and registry-update P1 forms above.
      props.setBooleanProperty("Cmd.Install.Install.B1", true);
      props.setBooleanProperty("Cmd.Install.Install.Fe", true);
      props.setBooleanProperty("Cmd.Install.RegistryUpdate.Fe", true);
      props.setBooleanProperty("Cmd.Load.Confidential.Des", true);
      props.setBooleanProperty("Cmd.PutKey.StaticDek", true);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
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

      props.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
      // Privilege handling is moved to the GP_V22 constant here, while the class still derives
      // from the 2.1.1 domain.
      props.setIntProperty("Privileges.Version", GpVersionProperty.GP_V22);
      props.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
      props.setStringProperty("Privileges.Appl.Set", "1E 44 F0");

      // Nine colon-separated entries of six hex digits each, stored exactly as written.
      props.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");

      props.setBooleanProperty("Ota.GetResponse", true);
      props.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");

      props.setBooleanProperty("Ota.Ram", true);
      props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
      props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

      props.setStringProperty("Scp.Option", "55");
      props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");

      props.setBooleanProperty("Scp.KeySet.3Aes", false);

      // The domain hierarchy version is raised to GP_V22 in the same way as the privileges version
      // above.
      props.setIntProperty("Sd.Hierarchy.Version", GpVersionProperty.GP_V22);

      props.setBooleanProperty("Http.Ram", true);

      // Only after this setVersion call does the APDU builder use the edited properties.
      GpVersion libraVersion = new GpVersion(props);
      getApduBuilder().setVersion(libraVersion);
   }

} // class SmartsimCxSecurityDomain
