package com.melnerio.offcard.trex.smartcard.iso7816;

import java.io.IOException;

/**
 * Exception indicating that the card is mute, e.g. when a terminal does not
 * successfully receive or interpret an ATR sent by the card.
 */
public class CardMuteException extends IOException
{
    /**
     * The serial version UID.
     */
    static final long serialVersionUID = -8328323434630546555L;


    /**
     * Default constructor.
     */
    public CardMuteException()
    {
        // As an IOException, a mute card is reported through the same checked path as other
        // transmission failures.
        super();
    }


    /**
     * Constructor.
     *
     * @param cause the throwable causing this {@link IOException}.
     */
    public CardMuteException(Throwable cause)
    {
        // With only a cause, Throwable uses the cause's toString as message, or null for a null
        // cause.
        super(cause);
    }


    /**
     * Constructor.
     *
     * @param message a free-text description of the error.
     */
    public CardMuteException(String message)
    {
        super(message);
    }


    /**
     * Constructor.
     *
     * @param message a free-text description of the error.
     * 
     * @param cause the throwable causing this {@link IOException}.
     */
    public CardMuteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
