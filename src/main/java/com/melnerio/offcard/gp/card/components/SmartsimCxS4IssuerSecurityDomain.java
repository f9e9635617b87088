/*
 * Extends the S2 issuer domain setup. Once the S2 constructor has installed its version, this
 * constructor clones the properties that getGpVersion() returns at that point, turns the 3AES
 * key-set options on and installs a further GpVersion on the APDU builder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxS4IssuerSecurityDomain extends SmartsimCxS2IssuerSecurityDomain {

   public SmartsimCxS4IssuerSecurityDomain(IChannel channel, Aid aid) {
      super(channel, aid);

      // Setup specific properties
      IProperties props = (IProperties) getGpVersion().getProperties().clone();

      // Both 3AES flags go to true, overriding the false written by the S2 constructor.
      props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Aes", true);
      props.setBooleanProperty("Scp.KeySet.3Aes", true);

      props.setBooleanProperty("Http.Ram", true);

      GpVersion libraVersion = new GpVersion(props);
      getApduBuilder().setVersion(libraVersion);
   }

} // class SmartsimCxS4IssuerSecurityDomain
