package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.InsertToken;

import java.util.Iterator;

/**
 * reads and writes the values of install parameter tokens in an {@link InstallParameters} object;
 * every token type (e.g. {@link InstallParameterToken}) supplies one through its getInserter() method
 */
public interface InstallParameterInserter {
    /**
     * sets the numerical value of a token that occurs once
     *
     * @param object install parameters to change
     * @param t token
     * @param value value
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void set(InstallParameters object, T t, long value);

    /**
     * sets the value of a token that occurs once
     *
     * @param object install parameters to change
     * @param t token
     * @param value value
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void set(InstallParameters object, T t, byte[] value);

    /**
     * returns the numerical value of a token that occurs once
     *
     * @param object install parameters to read
     * @param t token
     * @return value
     * @throws java.util.NoSuchElementException if the token is not present
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> long getAsLong(InstallParameters object, T t);

    /**
     * returns the value of a token that occurs once
     *
     * @param object install parameters to read
     * @param t token
     * @return value
     * @throws java.util.NoSuchElementException if the token is not present
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> byte[] get(InstallParameters object, T t);

    /**
     * tells whether a token is present
     *
     * @param object install parameters to read
     * @param t token
     * @return true if present
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> boolean contains(InstallParameters object, T t);

    /**
     * adds a numerical value of a token that may occur many times
     *
     * @param object install parameters to change
     * @param t token
     * @param value value
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void add(InstallParameters object, T t, long value);

    /**
     * adds a value of a token that may occur many times
     *
     * @param object install parameters to change
     * @param t token
     * @param value value
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void add(InstallParameters object, T t, byte[] value);

    /**
     * returns all numerical values of a token that may occur many times
     *
     * @param object install parameters to read
     * @param t token
     * @return values
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<Long> getAllAsLong(InstallParameters object, T t);

    /**
     * returns all values of a token that may occur many times
     *
     * @param object install parameters to read
     * @param t token
     * @return values
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<byte[]> getAll(InstallParameters object, T t);

    /**
     * removes all values of a token
     *
     * @param object install parameters to change
     * @param t token
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void remove(InstallParameters object, T t);
}
