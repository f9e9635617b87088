/*
 * Base for strategies that open a secure channel with an applet. The static helpers run three
 * applet calls in a fixed order: initialize update, then initialize authentication with key sets,
 * then external authenticate at a security level. Subclasses get a listener, a key repository, a
 * security level and an initial key set version and index through the setters. The protected
 * authenticate joins the caller's version and index with the stored repository and level.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.TerminalException;

public abstract class AuthenticationStrategy 
    implements IAuthenticationStrategy, IInitialKeyInfoProvider {
  protected int _initialKeySetVersion;
  protected int _initialKeyIndex;

  public static void authenticate(IGpApplet applet, IGpSecureChannelKeySet keySet, 
                                  GpSecureChannel.SecurityLevel securityLevel)
      throws TerminalException {
    // The three calls must stay in this order, since each step continues the exchange the step
    // before began on the same applet.
    applet.initializeUpdate(keySet.getKeySetVersion(), keySet.getKeyIndex());
    applet.initializeAuthentication(keySet);
    applet.externalAuthenticate(securityLevel);
  }

  public static void authenticate(IGpApplet applet, int keySetVersion, int keyIndex, 
           GpKeyRepository repository, GpSecureChannel.SecurityLevel securityLevel)
      throws TerminalException {
    // The card may answer with a key set version other than the one requested. The returned
    // version, not the requested one, picks the repository key sets for this applet's AID.
    int usedKeySetVersion = applet.initializeUpdate(keySetVersion, keyIndex);
    applet.initializeAuthentication((IGpSecureChannelKeySet[]) repository.getKeySets(IGpSecureChannelKeySet.class, 
                                                         applet.getAid(), usedKeySetVersion));
    applet.externalAuthenticate(securityLevel);
  }

  /**
   * Builds, for example, "Security Domain " followed by the AID text. The issuer domain test runs
   * first, so an applet that matches both interfaces gets the more specific name.
   */
  public static String getAppletName(IGpApplet applet) {
    StringBuffer sb = new StringBuffer();
    sb.append(applet instanceof IGpIssuerSecurityDomain
              ? "Issuer Security Domain"
              : applet instanceof IGpSecurityDomain
              ? "Security Domain"
              : "Applet");
    sb.append(" ").append(applet.getAid().toString(true));
    return sb.toString();
  }

  protected IAuthenticationListener _listener = null;

  protected GpKeyRepository _repository = null;

  /**
   * Stays CMac until setSecurityLevel changes it.
   */
  protected GpSecureChannel.SecurityLevel _securityLevel = GpSecureChannel.SecurityLevel.CMac;

  /**
   * Relies on _repository, which stays null unless setKeyRepository was called.
   */
  protected void authenticate(IGpApplet applet, int keySetVersion, int keyIndex)
      throws TerminalException {
    authenticate(applet, keySetVersion, keyIndex, _repository, _securityLevel);
  }    

  public int getInitialKeyIndex() { return _initialKeyIndex; }
  public int getInitialKeySetVersion() { return _initialKeySetVersion; }
  public SecurityProtocol getSecurityProtocol() { return SecurityProtocol.GpScp; }

  public void setAuthenticationListener(IAuthenticationListener listener) {
    _listener = listener;
  }

  public void setInitialKeyIndex(int keyIndex) { _initialKeyIndex = keyIndex; }
  public void setInitialKeySetVersion(int keySetVersion) { _initialKeySetVersion = keySetVersion; }
  public void setKeyRepository(GpKeyRepository repository) { _repository = repository;  }
  public void setSecurityLevel(GpSecureChannel.SecurityLevel securityLevel) { 
    _securityLevel = securityLevel;
  }
}

// Local Variables: //
// mode: Java //
// End: //
