/*
 * Unchecked exception for malformed component content, optionally with a cause; package-private
 * constructors limit creation to this package.
 */
package com.melnerio.offcard.trex.smartcard.javacard.cap;

public final class ComponentCorruptException
    extends RuntimeException
{
    static final long serialVersionUID = 7143033817620813996L;

    ComponentCorruptException(String message)
    {
        super(message);
    }

    ComponentCorruptException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
