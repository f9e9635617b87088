/*
 * Adapts a GlobalPlatform 2.1.1 issuer security domain to a card profile with no secure channel.
 * The constructor clones the inherited properties, disables DAP, INITIALIZE UPDATE and several PUT
 * KEY options, and removes the SCP keys before installing the result on the APDU builder.
 * ensureSecured therefore only selects the domain. getStatus watches for a card refusal with
 * status word 0x6D00 while the OTA channel is closed and records it in a flag, and isSecurable
 * reads that flag. Because getStatus sets the flag and isSecurable reads it, the answer from
 * isSecurable can change after a GET STATUS attempt fails.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

public class SmartsimV30IssuerSecurityDomain extends Gp211IssuerSecurityDomain {

   /**
    * Starts false. getStatus sets it to true after a 0x6D00 refusal with the OTA channel closed,
    * and back to false after any other CardException; a successful getStatus leaves it unchanged.
    */
   private boolean _securedLifeCycleState;

   /**
    * SmartsimV30 changes to default configuration:
    * 1) No support of the Secure Channel Protocol.
    */
   public SmartsimV30IssuerSecurityDomain(IChannel channel, Aid aid) {
      // The clone below is taken from the version the Gp211 constructor installed, so it must run
      // first.
      super(channel, aid);

      // Setup specific properties
      // Deactivate and activate single commands
      IProperties props = (IProperties) getGpVersion().getProperties().clone();

      // Cmd.Delete
      props.setBooleanProperty("Cmd.Delete.Key", false);
      props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);

      // Cmd.GetData
      props.setBooleanProperty("Cmd.GetData.FreeSpace", false);
      props.setStringProperty("Cmd.GetData.FreeSpace.Set", "");
      // Cmd.GetStatus
      props.setBooleanProperty("Cmd.GetFreeSpace", true);
      props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
      props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
      props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
      props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
      // Cmd.InitializeUpdate
      props.setBooleanProperty("Cmd.InitializeUpdate", false);  // no ISD secure channel possible
      props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
      // Cmd.Install
      props.setBooleanProperty("Cmd.Install.Token", false);
      props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
      props.setIntProperty("Cmd.Rsa.KeyLength", 0x0400);
      props.setBooleanProperty("Cmd.Install.P1Personalization", true);
      props.setBooleanProperty("Cmd.Install.Install.Native", true);
      props.setBooleanProperty("Cmd.Install.Install.B0", true);
      props.setBooleanProperty("Cmd.Install.Install.B1", true);
      // Cmd.Load
      props.setBooleanProperty("Cmd.Load.Dap", false);
      props.setBooleanProperty("Cmd.Load.Dap.Des", false);
      props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
      props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
      props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
      // Cmd.PutKey
      props.setHexIntProperty("Cmd.PutKey.KeySet.Kv.Min", 0x00);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
      props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
      props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);
      props.setBooleanProperty("Cmd.PutKey.P1Chaining", false);
      props.setBooleanProperty("Cmd.Delete.P1Chaining", false);
      // The confidential-load DES key set is turned off together with the DAP, DM, receipt and SC
      // key sets above.
      props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
      // Cmd.StoreData
      props.setBooleanProperty("Cmd.StoreData", true);
      props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
      props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber", true);
      props.setBooleanProperty("Cmd.StoreData.Dgi", true);
      props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
      props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
      props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:66");

      // Ota
      props.setBooleanProperty("Ota.GetResponse", true);
      props.setStringProperty("Ota.Kv.Set", "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");

      props.setBooleanProperty("Ota.Ram", true);
      props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
      props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

      // Scp
      props.setBooleanProperty("Scp", false);
      props.remove("Scp.Version");
      props.remove("Scp.KeySet.3Des");
      props.remove("Scp.KeySet.DesMaster");
      props.remove("Scp.KeySet.DesMaster.Set");

      // The edits take effect only once this new version reaches the APDU builder.
      GpVersion aviorVersion = new GpVersion(props);
      getApduBuilder().setVersion(aviorVersion);
   }

   // No secure channel is opened; only the selection is ensured and the requested level reported
   @Override
   public GpChannelState ensureSecured(int keySetVersion, GpKeyRepository keyRepository, GpSecureChannel.SecurityLevel securityLevel) throws TerminalException {
      // Selection is the only card interaction here. The keySetVersion and keyRepository arguments
      // are not passed on.
      ensureSelected();
      // The caller's securityLevel is echoed back, so the result always matches the request.
      return new GpChannelState(getAid(), securityLevel);
   }

   // Remembers whether the card refused GET STATUS with '6D 00' outside of an OTA session
   @Override
   protected Bytes getStatus(int subset, int format, Bytes searchPattern) throws TerminalException {
      try {
         // On success the result is returned as is, and the _securedLifeCycleState flag keeps its
         // previous value.
         return super.getStatus(subset, format, searchPattern);
      } catch (CardException e) {
         // Both conditions must hold. For example, a 0x6D00 status while the OTA channel is open,
         // or any other status word, clears the flag instead.
         if (!getOtaChannel().isOpen() && e.getStatusWord() == 0x6D00) {
            _securedLifeCycleState = true;
         } else {
            _securedLifeCycleState = false;
         }
         // The exception is rethrown on both branches, so callers still see the failure; updating
         // the flag is the only added effect.
         throw e;
      }
   }

   /**
    * Decides from the SCP property, the flag set by getStatus and the key-set cache whether this
    * domain can be secured.
    */
   @Override
   public boolean isSecurable() {
      // The "Scp" property is read with a default of true, so it counts as enabled when absent.
      // Under the version this constructor installs it is false, so the first branch is taken only
      // after getStatus has set _securedLifeCycleState.
      if (getGpVersion().getProperties().getBooleanProperty("Scp", true) || _securedLifeCycleState) {
         GpKeySetCache ks = getKeySetCache();
         // For example, after a 0x6D00 refusal with OTA closed, the result is true only if the
         // cache holds GP SCP keys or reports a recent OTA; otherwise false.
         return ks.hasGpScp() || ks.isRecentOta();
      } else {
         // With SCP disabled and no recorded refusal, the domain reports itself securable without
         // consulting the key-set cache.
         return true;
      }
   }
} // class SmartsimV30IssuerSecurityDomain
