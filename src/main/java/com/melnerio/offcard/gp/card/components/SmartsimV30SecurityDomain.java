/*
 * Narrows the commands inherited from Gp211SecurityDomain for a card profile whose security domain
 * is used without a secure channel. The constructor lets the base class build its default
 * GpVersion and clones that version's properties. It switches most command options off, keeps OTA
 * key loading and personalization installs, and strips the SCP settings. It then hands a new
 * GpVersion built from the result to the APDU builder. ensureSecured is overridden, so a request
 * for security only selects the domain and returns a state object.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/** Gemalto Smartsim v3.0.x SecurityDomain. */
public class SmartsimV30SecurityDomain extends Gp211SecurityDomain
{
   
   ////Constructor////////////////////////////////////////////////////////////////////////////////


   /**
    * Creates a Smartsim SecurityDomain.
    * 
    * @param theCardChannel CardChannel.
    * @param theAid AID of Security Domain. 
    */
   public SmartsimV30SecurityDomain(IChannel theCardChannel, Aid theAid)
   {
      // This must run first, as Java requires, and it supplies the defaults that getGpVersion()
      // returns below.
      super(theCardChannel, theAid);
      
      // overwrite GP card properties
      IProperties props = (IProperties) getGpVersion().getProperties().clone();
      
      // Each call overrides one key in the clone, and keys not named keep the base class value.
      // Nearly every command option is turned off here. The options left true are the
      // personalization and B1 install options, the OTA key set, OTA GET RESPONSE and the OTA RAM
      // flags.
      props.setBooleanProperty("Cmd.Delete", false);
      props.setBooleanProperty("Cmd.Delete.Key", false);
      props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
      props.setBooleanProperty("Cmd.Delete.Multiple", false);
      props.setBooleanProperty("Cmd.Delete.Related", false);
      props.setBooleanProperty("Cmd.GetData.FreeSpace", false);
      props.setStringProperty ("Cmd.GetData.FreeSpace.Set", "");
      props.setBooleanProperty("Cmd.GetStatus", false);
      props.setBooleanProperty("Cmd.GetStatus.P1Isd", false);
      props.setBooleanProperty("Cmd.GetStatus.P1Applets", false);
      props.setBooleanProperty("Cmd.GetStatus.P1Packages", false);
      props.setBooleanProperty("Cmd.GetStatus.P2Data", false);
      props.setBooleanProperty("Cmd.InitializeUpdate", false);
      props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);      
      props.setBooleanProperty("Cmd.Install", false);
      props.setBooleanProperty("Cmd.Install.Token", false);
      props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
      props.setBooleanProperty("Cmd.Install.P1Load", false);
      props.setBooleanProperty("Cmd.Install.P1Install", false);
      props.setBooleanProperty("Cmd.Install.P1MakeSelectable", false);
      props.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", false);
      props.setBooleanProperty("Cmd.Install.P1Extradition", false);
      props.setBooleanProperty("Cmd.Install.P1Personalization", true);
      props.setBooleanProperty("Cmd.Install.Install.B1", true); 
      props.setBooleanProperty("Cmd.Install.Install.Ca", false);
      props.setBooleanProperty("Cmd.Install.Install.Ea", false);
      props.setBooleanProperty("Cmd.Load.Dap", false);
      props.setBooleanProperty("Cmd.Load.Dap.Des", false);
      props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
      props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
      props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
      // The value 1 is stored with setHexIntProperty; every other class in this package sets the
      // same OTA Ki.
      props.setHexIntProperty ("Cmd.PutKey.KeySet.Ota.Ki", 1);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);
      props.setBooleanProperty("Cmd.PutKey.P1Chaining", false);
      props.setBooleanProperty("Cmd.Delete.P1Chaining", false);      
      props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
      props.setBooleanProperty("Cmd.StoreData", false);
      props.setBooleanProperty("Cmd.StoreData.Ber", false);
      props.setBooleanProperty("Cmd.StoreData.Dgi", false);
      props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
      props.setBooleanProperty("Ota.GetResponse", true);
      // This is sixteen space-separated hex values from 00 to 0F. The issuer and security domain
      // classes in this package use the same list but begin it with 40 instead of 00.
      props.setStringProperty ("Ota.Kv.Set", "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
      
      props.setBooleanProperty("Ota.Ram",true);
      props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310",false);
      props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp",true);
      
      // Scp is false and its version and key-set keys are removed rather than overwritten, so the
      // properties passed to GpVersion carry no value for them. InitializeUpdate was switched off
      // above as well.
      props.setBooleanProperty("Scp",false);
      props.remove("Scp.Version");
      props.remove("Scp.KeySet.3Des");
      props.remove("Scp.KeySet.DesMaster");
      props.remove("Scp.KeySet.DesMaster.Set");
            
      // The GpVersion is built only after every edit has been made, and setting it on the APDU
      // builder makes later commands follow this profile instead of the base defaults.
      GpVersion libraVersion = new GpVersion(props);
      getApduBuilder().setVersion(libraVersion);
   }
   
   
   
   // No secure channel is opened; the domain is only selected.
   public GpChannelState ensureSecured(int theKeySetVersion, 
       GpKeyRepository theKeyRepository, GpSecureChannel.SecurityLevel theSecurityLevel) 
   throws TerminalException
   {
      // Selecting the domain is the only card step here, and a TerminalException raised by it
      // passes straight to the caller.
      ensureSelected();
      // The state reports this domain's AID and the level the caller asked for, even though no
      // secure channel was set up.
      return new GpChannelState(getAid(), theSecurityLevel);
   }
}
