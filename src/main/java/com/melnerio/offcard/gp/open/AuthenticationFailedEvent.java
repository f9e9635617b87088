/*
 * Carries the AID of the applet that failed to authenticate, a description and the exception
 * behind the failure, and is handed to an authentication listener so it can decide what to do
 * next.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Util;

public class AuthenticationFailedEvent implements IAuthenticationStrategy.IAuthenticationEvent {
  private Aid _aid;

  private Exception _cause;

  private String _description;

  public AuthenticationFailedEvent(Aid aid, String description, Exception cause) {
    _aid = aid;
    // Without a cause there is no fallback message, so the description can end up null.
    String defaultDescription = cause != null ? cause.getMessage() : null;
    _description = Util.assign(description, defaultDescription);
    _cause = cause;
  }

  public Aid getAid() {
    return _aid;
  }

  public String getDescription() {
    return _description;
  }

  public Exception getCause() {
    return _cause;
  }
}

// Local Variables: //
/// mode: Java //
/// End: //
