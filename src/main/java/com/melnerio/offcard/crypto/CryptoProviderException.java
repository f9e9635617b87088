/*
 * Unchecked exception for cryptography failures whose message can carry the cause's text.
 */
package com.melnerio.offcard.crypto;

public class CryptoProviderException extends RuntimeException
{
    private static final long serialVersionUID = -1952257947611981130L;


    public CryptoProviderException()
    {
        super();

    }

    public CryptoProviderException(String message)
    {
        super(message);
    }

    /**
     * Appends the cause's message when there is one: ("load failed", cause "bad") gives "load
     * failed: bad".
     */
    public CryptoProviderException(String message, Throwable cause)
    {
        super(message + (cause == null ? "" : (cause.getMessage() == null ? "" : (": " + cause.getMessage()))), cause);
    }

    public CryptoProviderException(Exception cause)
    {
        super((cause == null ? "" : cause.toString()), cause);
    }
}
