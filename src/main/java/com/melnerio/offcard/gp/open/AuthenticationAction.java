/*
 * Keeps one fixed key set and security level, and authenticates an applet by running the shared
 * secure channel handshake in AuthenticationStrategy with exactly those values.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.TerminalException;

public class AuthenticationAction implements IAuthenticationStrategy.IAuthenticationAction {
  private IGpSecureChannelKeySet _keySet;

  private GpSecureChannel.SecurityLevel _securityLevel;

  public AuthenticationAction(IGpSecureChannelKeySet keySet, GpSecureChannel.SecurityLevel securityLevel) {
    _keySet = keySet;
    _securityLevel = securityLevel;
  }

  /**
   * The initialize update uses the key set's own version and index, so the keys are chosen here
   * rather than by a repository lookup.
   */
  public void authenticate(IGpApplet applet) throws TerminalException {
    AuthenticationStrategy.authenticate(applet, _keySet, _securityLevel);
  }
}

// Local Variables: //
// mode: Java //
// End: //
