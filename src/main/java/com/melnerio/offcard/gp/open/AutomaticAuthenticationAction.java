/*
 * Keeps a requested key set version and index, a key repository and a security level. When asked
 * to authenticate, it uses the repository-based helper in AuthenticationStrategy, so the key sets
 * are looked up by the version the card reports back rather than fixed in advance.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.terminal.TerminalException;

public class AutomaticAuthenticationAction implements IAuthenticationStrategy.IAuthenticationAction {
  private int _keySetVersion;

  private int _keyIndex;
  
  private GpKeyRepository _repository;

  private GpSecureChannel.SecurityLevel _securityLevel;

  public AutomaticAuthenticationAction(GpKeyRepository repository, int keySetVersion, int keyIndex, 
                             GpSecureChannel.SecurityLevel securityLevel) {
    _repository = repository;
    _keySetVersion = keySetVersion;
    _keyIndex = keyIndex;
    _securityLevel = securityLevel;
  }

  /**
   * A listener can return this action to retry a failed authentication with a different version,
   * index or level.
   */
  public void authenticate(IGpApplet applet) throws TerminalException {
    AuthenticationStrategy.authenticate(applet, _keySetVersion, _keyIndex, _repository, 
                                        _securityLevel);
  }
}

// Local Variables: //
// mode: Java //
// End: //
