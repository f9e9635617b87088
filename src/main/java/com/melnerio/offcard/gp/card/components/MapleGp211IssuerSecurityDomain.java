/*
 * A variant issuer security domain whose constructor narrows the feature set. It clones the
 * version properties, switches a fixed list of command features to false, wraps the result in a
 * new GpVersion and installs that on the APDU builder. Commands that the builder produces
 * afterwards are built against this reduced set of features.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class MapleGp211IssuerSecurityDomain extends GpIssuerSecurityDomain
{
  public MapleGp211IssuerSecurityDomain(IChannel channel, Aid aid)
  {
    super(channel, aid);

    // Works on the clone so the properties object returned by getGpVersion() is not written to.
    // The cast is needed because clone returns Object.
    IProperties props = (IProperties)getGpVersion().getProperties().clone();

    // Features switched off include key identifiers in INITIALIZE UPDATE, several INSTALL options,
    // key deletion, DAP on LOAD and a range of PUT KEY key-set formats.
    props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
    props.setBooleanProperty("Cmd.Install.Install.Ea", false);
    props.setBooleanProperty("Cmd.Install.P1Extradition", false);
    props.setBooleanProperty("Cmd.Delete.Key", false);
    props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
    props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
    props.setBooleanProperty("Cmd.Install.Token", false);
    props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
    props.setBooleanProperty("Cmd.Install.P1MakeSelectable", false);
    props.setBooleanProperty("Cmd.Install.P1Extradition", false);
    props.setBooleanProperty("Cmd.Install.P1Personalization", false);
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
    props.setBooleanProperty("Cmd.PutKey.KeySet.Generic", false);
    props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
    props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
    props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);

    GpVersion libraVersion = new GpVersion(props);

    // Runs after super() has returned, so the inherited builder is already available; only the
    // builder's version is replaced.
    getApduBuilder().setVersion(libraVersion);
  }
}
