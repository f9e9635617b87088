package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.tasks.TaskCanceledException;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * This class implements the semi-automatic authentication strategy. If there
 * is no current key set, this strategy performs interactive initial
 * authentication with user specified key parameters. If there is already a
 * current key set in use, that key sets is used automatically to authenticate.
 */
public class SemiAutomaticAuthenticationStrategy extends AutomaticAuthenticationStrategy
{
    //--------------------------------------------------------------------------
    // Data members
    //--------------------------------------------------------------------------

    private boolean _initialEvent;

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    /**
     * Constructs a semi-automatic authentication strategy.
     *
     * @param initialEvent
     *  Indicates if authentication with user specified key parameters is allowed.
     */
    public SemiAutomaticAuthenticationStrategy(
        boolean initialEvent)
    {
        _initialEvent  = initialEvent;
    }

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    @Override
    public void authenticate(IGpApplet applet) throws TerminalException
    {
        // A negative key set version means no current key set, so initial authentication is
        // required.
        if (applet.getKeySetCache().getKeySetVersion() < 0)
        {
            // The setting is checked before the listener, so a disallowed initial authentication
            // is reported even when a listener exists.
            if (! _initialEvent)
                throw new TaskCanceledException(
                    "automatic authentication canceled due to manual authentication settings");

            // Without a listener there is no one to supply key parameters, so the task is
            // canceled.
            if (_listener == null)
                throw new TaskCanceledException("semi automatic authentication canceled");

            handleEvent(applet, new InitialAuthenticationEvent(
                            applet.getAid(),
                            "Initial authentication of " + getAppletName(applet)),
                        1);
        }
        else
            super.authenticate(applet);
    }
}
