/*
 * Adapts the defaults of Gp211IssuerSecurityDomain for one card profile. The constructor clones
 * the inherited properties and enables key-info chaining, free-space queries, extra GET STATUS
 * data, STORE DATA and OTA options. It turns off DAP on load, install tokens, extradition and
 * personalization installs, and several DAP, DM, receipt and confidential-load key sets. The
 * result is wrapped in a new GpVersion that replaces the APDU builder's version.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/** Universim Cassiopeia Card Manager. */
public class UniversimCassiopeiaIssuerSecurityDomain extends Gp211IssuerSecurityDomain
{
   
   ////Constructor////////////////////////////////////////////////////////////////////////////////


   /**
    * Creates a Universim Cassiopeia Issuer Security Domain.
    * 
    * @param theCardChannel CardChannel.
    * @param theAid AID of Security Domain. 
    */
   public UniversimCassiopeiaIssuerSecurityDomain(IChannel theCardChannel, Aid theAid)
   {
      // The base constructor supplies the GpVersion whose properties are cloned below.
      super(theCardChannel, theAid);
      
      // overwrite GP card properties
      IProperties props = (IProperties) getGpVersion().getProperties().clone();
      
      // The overrides touch only the clone, and keys not set here keep the
      // Gp211IssuerSecurityDomain values.
      props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
      props.setBooleanProperty("Cmd.GetFreeSpace", true);
      props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
      props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
      props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
      props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
      
      // Every DAP option on LOAD, DES full, DES retail and RSA, is turned off.
      props.setBooleanProperty("Cmd.Load.Dap", false);
      props.setBooleanProperty("Cmd.Load.Dap.Des", false);
      props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
      props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
      props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
      props.setBooleanProperty("Cmd.Install.Token", false);
      props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
      // Extradition and personalization installs are both off here, while the B1 install option
      // stays on.
      props.setBooleanProperty("Cmd.Install.P1Extradition", false);
      props.setBooleanProperty("Cmd.Install.P1Personalization", false);
      props.setBooleanProperty("Cmd.Install.Install.B1", true);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false); 
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false); 
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false); 
      props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false); 
      props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true); 
      props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1); 
      // The confidential-load key set is off, and no Kv or Ki is set for it, unlike the v3.4
      // classes.
      props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
      props.setBooleanProperty("Cmd.StoreData", true);
      props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
      props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber", true);
      props.setBooleanProperty("Cmd.StoreData.Dgi", true);
      // DGI is the STORE DATA default and BER is not. The BER set lists four colon-separated hex
      // values.
      props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
      props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
      props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
      props.setBooleanProperty("Ota.GetResponse", true);
      // This list starts with 40 and then runs 01 to 0F, the same as the other issuer and v3.4
      // classes.
      props.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
      
      props.setBooleanProperty("Ota.Ram",true);
      props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310",false);
      props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp",true);
      
      // This is the only SCP key set overridden here; Scp.Option and the 3Aes flag keep their base
      // values.
      props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
      
      // The GpVersion is built from the finished clone, so every override above reaches the APDU
      // builder.
      GpVersion casssVersion = new GpVersion(props);
      getApduBuilder().setVersion(casssVersion);
   }

}
