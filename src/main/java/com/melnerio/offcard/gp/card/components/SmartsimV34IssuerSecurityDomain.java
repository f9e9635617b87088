/*
 * Extends the defaults of Gp22IssuerSecurityDomain for one card profile. It turns on extra GET
 * STATUS, STORE DATA, confidential-load, OTA and HTTP RAM options and sets profile-specific value
 * lists. The constructor clones the inherited properties, applies the overrides and installs a
 * GpVersion built from them on the APDU builder. Most settings match SmartsimV34SecurityDomain.
 * This class also enables GetFreeSpace, turns off the Install token and turns off the DES DAP
 * key-set flags.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/** Gemalto Smartsim v3.4.x Card Manager. */
public class SmartsimV34IssuerSecurityDomain extends Gp22IssuerSecurityDomain
{
   
   ////Constructor////////////////////////////////////////////////////////////////////////////////


   /**
    * Creates a Smartsim Issuer Security Domain.
    * 
    * @param theCardChannel CardChannel.
    * @param theAid AID of Security Domain. 
    */
   public SmartsimV34IssuerSecurityDomain(IChannel theCardChannel, Aid theAid)
   {
      // The base constructor prepares the GpVersion and the APDU builder that the lines below read
      // and replace.
      super(theCardChannel, theAid);
      
      // overwrite GP card properties
      IProperties props = (IProperties) getGpVersion().getProperties().clone();
      
      // The overrides apply to the clone, and keys not named here keep the
      // Gp22IssuerSecurityDomain defaults.
      props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
      props.setBooleanProperty("Cmd.GetFreeSpace", true);
      props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
      props.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
      props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
      props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);      
      props.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
      props.setBooleanProperty("Cmd.Install.Token", false);
      props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
      props.setBooleanProperty("Cmd.Load.Confidential.Des", true);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false); 
      props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true); 
      props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1); 
      // The confidential-load DES key set is enabled with Kv 0x75 and Ki 1, both stored as hex
      // ints, alongside Cmd.Load.Confidential.Des set above.
      props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
      props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 0x75);
      props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 1);
      props.setBooleanProperty("Cmd.StoreData", true);
      props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
      props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
      // Both BER and DGI STORE DATA are allowed, with DGI as the default. The BER set lists four
      // colon-separated hex values.
      props.setBooleanProperty("Cmd.StoreData.Ber", true);
      props.setBooleanProperty("Cmd.StoreData.Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
      props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
      props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
      // The value is a code and a set of state names joined by '&', separated by '|'.
      props.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
      props.setBooleanProperty("Ota.GetResponse", true);
      props.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
      props.setBooleanProperty("Ota.Ram", true);
      props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
      props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
      props.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
      props.setStringProperty("Scp.Option", "55");
      // This exact key-set string is also set by SmartsimV34SecurityDomain and by both Universim
      // issuer classes.
      props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
      props.setBooleanProperty("Scp.KeySet.3Aes", false);
      props.setBooleanProperty("Http.Ram", true);
      
      // The GpVersion is created after all edits, so the APDU builder receives the finished
      // profile.
      GpVersion libraVersion = new GpVersion(props);
      getApduBuilder().setVersion(libraVersion);
   }

}
