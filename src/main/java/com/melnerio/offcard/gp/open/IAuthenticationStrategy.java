package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.terminal.TerminalException;

import java.util.EventListener;

/**
 * Interface for the GpOpen Authentication Strategy (Strategy Pattern)
 * <p>
 * The AuthenticationStrategy specifies to the GpOpen environment
 * how to proceed when authenticating secure channels.
 * <p>
 * There are multiple concrete implementations of this strategy
 * (i.e. a fully automatic, fully manual or semi-automatic one).
 * Each may either use the KeyRepository associated with the environment
 * or establish the proper handling with the user
 * via the AuthenticationListener interface.
 */
public interface IAuthenticationStrategy {

  /**
   * This interface is implemented by event classes used by the strategy to notify
   * the application that user action is required during authentication.
   */
  public static interface IAuthenticationEvent {

    /**
     * Detailed description of the authentication event that might be used by GUI implementations.
     *
     * @return Textual description of the authentication event.
     */
    public String getDescription();
  }

  /**
   * This interface is implemented by action classes fired from authentication strategy
   * when an authentication event occurs.
   */
  public static interface IAuthenticationAction {

    /**
     * Authenticate a specific secure channel with custom authentication.
     *
     * @param secureChannel Secure channel to authenticate.
     * @throws TerminalException Thrown whenever some smartcard related problem occured during
     *                           authentication.
     */
    public void authenticate(IGpApplet secureChannel) throws TerminalException;
  }

  /**
   * This interface is implemented by classes that want to receive authentication events.
   */
  public static interface IAuthenticationListener extends EventListener {

    /**
     * Method is called by strategy if user action is required while authenticating a secure channel.
     *
     * @param event Event containing information about the cause of the authentication.
     * @return The action to take for authentication.
     */
    public IAuthenticationAction authenticationEvent(IAuthenticationEvent event);
  }

  /**
   * Authenticate a specific secure channel.
   * Fires authentication events on the registered listeners when user interaction is required.
   *
   * @param secureChannel Secure channel to authenticate.
   * @throws TerminalException Thrown whenever some smartcard related problem occured during authentication.
   */
  public void authenticate(IGpApplet secureChannel) throws TerminalException;

  /**
   * Sets the required security level for a session post authentication.
   *
   * @param securityLevel Security level required for session.
   */
  public void setSecurityLevel(GpSecureChannel.SecurityLevel securityLevel);

  /**
   * Set a key repository for automatic authentication.
   *
   * @param keyRepository KeyRepository to be used as key bag for the SemiAutomaticAuthenticationStrategy.
   */
  public void setKeyRepository(GpKeyRepository keyRepository);

  /**
   * Register a listener to get informed about authentication events.
   *
   * @param listener Listener to register.
   */
  public void setAuthenticationListener(IAuthenticationListener listener);
}
