/*
 * Authenticates an applet automatically. It takes the initial key set version from the applet's
 * key set cache, or a default that depends on the SCP protocol, and runs initialize update. It
 * then tries the cached derived key set, or else the repository key sets for the version the card
 * returned. If a listener is set, each failure is wrapped in an event and the listener supplies a
 * replacement action. This repeats with a rising attempt number until an action succeeds or the
 * listener returns null, which cancels the task. Without a listener, exceptions propagate
 * unchanged.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.tasks.TaskCanceledException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.InvalidDataException;

public class AutomaticAuthenticationStrategy extends AuthenticationStrategy {
  public void authenticate(IGpApplet applet) throws TerminalException {
    // Read from the card type's issuer domain properties; it is "02" when the property is absent.
    String version =
        GpEnvironment.getCardType().getIsdProperties().getProperty("Scp.Protocol", "02");
    try {
      int initKsv = applet.getKeySetCache().getKeySetVersion();
      // Since && binds tighter than ||, this reads initKsv < 0 || (initKsv > 0x7f && isDefault()).
      // A cached version of -1 is replaced: 0x30 for protocol "03", otherwise 0. A version of 0x85
      // from a non-default cache is kept.
      if (initKsv < 0 || initKsv > 0x7f && applet.getKeySetCache().isDefault()) {
		if (version.equalsIgnoreCase("03"))
        	initKsv = 0x30;
		else
			initKsv = 00;
      }
      // Recorded so that getInitialKeySetVersion and getInitialKeyIndex report what was sent to
      // the card.
      _initialKeySetVersion = initKsv;
      _initialKeyIndex = 0;
      int usedKsv = applet.initializeUpdate(initKsv, 0);

      if (!authenticateWithCachedKeySet(applet)) {
        authenticateWithRepository(applet, usedKsv);
      }
    }
    catch (RuntimeException e) {
      if (_listener == null) throw e;
      // The failed first pass is reported as attempt number 2.
      handleException(applet, e, 2);
    }
    catch (TerminalException e) {
      if (_listener == null) throw e;
      handleException(applet, e, 2);
    }
    
    
  }

  private boolean authenticateWithCachedKeySet(IGpApplet applet) 
      throws TerminalException {
    IGpSecureChannelKeySet derivedKeySet = applet.getKeySetCache().getDerivedKeySet();
    if (derivedKeySet == null) return false;

    try {
      applet.initializeAuthentication(derivedKeySet);
    }
    catch (InvalidDataException e) {
      return false;
    }

    IGpSecureChannelInfo scInfo = applet.getKeySetCache().getSecureChannelInfo();
    // Reuses the security level recorded in the cache when it has secure channel info, and
    // otherwise the configured level.
    GpSecureChannel.SecurityLevel level = scInfo != null 
      ? scInfo.getSecurityLevel()
      : _securityLevel;
    applet.externalAuthenticate(level);
    return true;
  }

  private void authenticateWithRepository(IGpApplet applet, int usedKeySetVersion) 
      throws TerminalException {
    applet.initializeAuthentication((IGpSecureChannelKeySet[]) _repository.getKeySets(IGpSecureChannelKeySet.class, 
                                                           applet.getAid(), usedKeySetVersion));
    applet.externalAuthenticate(_securityLevel);
  }    

  protected void handleException(IGpApplet applet, Exception e, int retryNumber)
      throws TerminalException {
    StringBuffer sb = new StringBuffer();
    // Gives, for example, "3. authentication attempt of Applet " followed by the AID text.
    sb.append(retryNumber).append(". authentication attempt of ").append(getAppletName(applet));
    IAuthenticationEvent event = new AuthenticationFailedEvent(applet.getAid(), sb.toString(), e);
    handleEvent(applet, event, retryNumber);
  }

  protected void handleEvent(IGpApplet applet, IAuthenticationEvent event, int retryNumber)
      throws TerminalException {
    // Assumes _listener is not null; both callers check this before calling.
    IAuthenticationAction action = _listener.authenticationEvent(event);
    // A null action from the listener ends authentication as a canceled task instead of retrying.
    if (action == null) throw new TaskCanceledException("automatic authentication canceled");

    try {
      action.authenticate(applet);
    }
    catch (RuntimeException e) {
      if (_listener == null) throw e;
      // Each further failure recurses with the next attempt number.
      handleException(applet, e, retryNumber + 1);
    }
    catch (TerminalException e) {
      if (_listener == null) throw e;
      handleException(applet, e, retryNumber + 1);
    }
  }
}

// Local Variables: //
// mode: Java //
// End: //
