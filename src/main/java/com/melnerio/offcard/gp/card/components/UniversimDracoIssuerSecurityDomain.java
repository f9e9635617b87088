/*
 * Adapts the defaults of Gp211IssuerSecurityDomain for one card profile. It raises the privilege
 * and security-domain hierarchy settings to GpVersionProperty.GP_V22. The constructor clones the
 * inherited properties and turns on key-info chaining, free space, extra GET STATUS data, STORE
 * DATA and OTA. It turns off install tokens and the DAP key sets and sets explicit privilege
 * lists. It then installs a GpVersion built from the clone on the APDU builder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/** Universim Draco Card Manager. */
public class UniversimDracoIssuerSecurityDomain extends Gp211IssuerSecurityDomain
{
   ////Constructor////////////////////////////////////////////////////////////////////////////////


   /**
    * Creates a Universim Draco Issuer Security Domain.
    * 
    * @param theCardChannel CardChannel.
    * @param theAid AID of Security Domain. 
    */
   public UniversimDracoIssuerSecurityDomain(IChannel  theCardChannel, 
                                          Aid theAid)
   {
      // This runs first, and the GpVersion it prepares is the source of the cloned defaults.
      super(theCardChannel, theAid);
      
      // overwrite GP card properties
      IProperties props = (IProperties) getGpVersion().getProperties().clone();
      
      // Edits go to the clone only, and any key not set here keeps the Gp211IssuerSecurityDomain
      // value.
      props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
      props.setBooleanProperty("Cmd.GetFreeSpace", true);
      props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
      props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true); 
      props.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
      props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
      props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
      
     //////////////////////////////////////////////////////////
     // Install
     //////////////////////////////////////////////////////////
      props.setBooleanProperty("Cmd.Install.Install.B1", true);
      
      // Both the plain and the RSA install token options are turned off.
      props.setBooleanProperty("Cmd.Install.Token", false);
      props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
      
      //////////////////////////////////////////////////////
      // put key
      //////////////////////////////////////////////////////
      
      
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
      // The DES DAP options, full and retail, and the RSA DAP key set are turned off. Unlike the
      // Cassiopeia class, this one leaves the DM RSA and receipt key sets at their base values.
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false); 
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false); 
     
         
     ////////////////////////////////////////////////////
     // Store data commands
     ////////////////////////////////////////////////////
     
      props.setBooleanProperty("Cmd.StoreData", true);
      // Both BER and DGI are allowed, and DGI is the default. The BER set holds four
      // colon-separated hex values.
      props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
      props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber", true);
      props.setBooleanProperty("Cmd.StoreData.Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
      props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
      props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
      
     ////////////////////////////////////////////////////
     // Over The air (OTA)
     ////////////////////////////////////////////////////
      
      props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true); 
      props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1); 
      // The confidential-load key set is off, so no Kv or Ki is given for it.
      props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
      props.setBooleanProperty("Ota.GetResponse", true);
      // This is the same sixteen-value list used by the other issuer and v3.4 classes, beginning
      // with 40.
      props.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
      
      // These three OTA RAM flags have the same values in every class of this package.
      props.setBooleanProperty("Ota.Ram",true);
      props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310",false);
      props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp",true);
        
      
     /////////////////////////////////////////////////////////
     //  Privileges
     /////////////////////////////////////////////////////////
     
        props.setIntProperty("Privileges.Version", GpVersionProperty.GP_V22);
        // Privileges.Version is set to GP_V22 just above, although the base class is
        // Gp211IssuerSecurityDomain. The implicit ISD privileges then use the same three-byte
        // string as the v3.4 classes.
        props.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        // This is three space-separated hex bytes.
        props.setStringProperty("Privileges.Appl.Set", "1E 44 00");
        // This is nine colon-separated entries of six hex digits each.
        props.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");
        
      props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
      props.setBooleanProperty("Scp.KeySet.3Aes", false);
      // The hierarchy version is raised to GP_V22 as well, matching the privilege version.
      props.setIntProperty("Sd.Hierarchy.Version", GpVersionProperty.GP_V22);
      
      // The GpVersion is built after all edits and replaces the builder's version, so later
      // commands use this profile.
      GpVersion dracoVersion = new GpVersion(props);
      getApduBuilder().setVersion(dracoVersion);
   }

}
