package com.melnerio.offcard.trex.smartcard.iso7816;

import java.io.IOException;

/**
 * Interface for automatic handling of PPS negotiations by contacted and
 * ISO 7816-3-compliant responders.<br>
 * <br>
 * Instances of this interface should be
 * {@link com.melnerio.offcard.trex.core.internal.ClassUtil#isImmutable(Class)
 * immutable}.
 *
 * @param <S> The associated session type.
 *
 */
public interface AutoPPSHandler<S extends APDUSession> extends Cloneable
{
    /**
     * Handles a PPS exchange and returns the PPS to be regarded as result.
     *
     * @param session The session in which this handler is applied.
     *
     * @param pindecl The PPS request.
     *
     * @param pps The PPS response.
     *
     * @return The PPS to be used as result of the exchange.
     *
     * @throws IOException If an error occurred or was detected within this
     * method.
     */
    public PPS handlePPS(S session, PPS pindecl, PPS pps) throws IOException;


    /**
     * Called in case an {@link IOException} or an unchecked exception occurred
     * during the PPS exchange. This method is responsible for providing a
     * substitute result if required or for propagating the exception.
     *
     * @param session The session in which this handler is applied.
     *
     * @param pps The PPS request.
     *
     * @param iox The exception that has caused the error or <code>null</code>
     * if the exception thrown is an unchecked one.
     *
     * @param rx The unchecked exception that has been thrown or
     * <code>null</code> if this was an I/O exception.
     *
     * @return A substitute PPS to be used.
     *
     * @throws IOException If an I/O exception should be propagated as result
     * of the PPS exchange.
     *
     * @throws RuntimeException if a runtime exception should be propagated as
     * result of the PPS exchange.
     */
    public PPS handleException(S session, PPS pps, IOException iox, RuntimeException rx) throws IOException;


    /**
     * Returns a clone of the handler.
     *
     * @return A clone of the handler, never <code>null</code>.
     */
    public AutoPPSHandler<S> clone();


    /**
     * The handler must implement a meaningful {@link Object#equals(Object)}
     * implementation.
     *
     * @param other Another instance with the same type.
     *
     * @return Whether <code>this</code> and <code>other</code> are equal.
     */
    @Override
    public boolean equals(Object other);
}
