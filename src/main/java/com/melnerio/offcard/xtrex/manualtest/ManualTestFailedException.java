package com.melnerio.offcard.xtrex.manualtest;

/**
 * An exception which is thrown in case of users decides
 * that a manual test activity or assessment did fail.
 * Its message contains the comment provided by the user.
 *
 */
public class ManualTestFailedException extends Exception {

    /**
     * Constructs an instance of {@code ManualTestFailedException} with a
     * <code>null</code> detail message.
     */
    public ManualTestFailedException() {
        // getMessage returns null for this form. ManualTest always uses the message form.
        super();
    }

    /**
     * Constructs an instance of {@code ManualTestFailedException} with the
     * specified detail message.
     * @param msg the detail message.
     */
    public ManualTestFailedException(String msg) {
        // The message, built by ManualTest, includes the user's comment when one was given.
        super(msg);
    }
}
