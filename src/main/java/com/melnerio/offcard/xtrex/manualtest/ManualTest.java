package com.melnerio.offcard.xtrex.manualtest;

/**
 *
 * <b>General</b>
 * <br>
 * This class supports two types of <em>manual</em> test methods in order to evaluate test statements through an oracle.
 * While the basic test processing is automatically performed by XTrex, the manual methods allow for execution or
 * evaluation of dedicated test statements through a test operator.
 * <br>
 * <em>Assessment</em> corresponds to a manual test method where an operator evaluates the test result, e.g. if the
 * evaluation is not feasible via automated method calls (for instance, in a HW-related context).
 * <br>
 * In contrast, <em>activity</em> should be used in JUnit tests if test method execution requires the intervention of a
 * test operator. For instance, a card needs to be inserted or a card reader shall be opened. The following sample code
 * shows the inclusion of both methods in a longer sequence of a JUnit test from another domain:
 * <pre>
 * {@code
 * //
 * // Ask the user to assess the display of a test card
 * //
 * String test_log = ManualTest.verify("Is the card displayed in accordance with the format specification?");
 * if (test_log != null) log.info(test_log);
 * //
 * // Ask the user to perform a manual test activity
 * //
 * test_log = ManualTest.activity("Please enter the card menu and move to the interface definition for user input command.");
 * if (test_log != null) log.info(test_log);
}
 * </pre>
 * Since the <em>activity</em> and <em>assessment</em> methods ask the user for interaction, a comment must be provided
 * in case of a <em>failed</em> result. In this sample code, the reported comment is simply logged. The inner behavior of
 * the <em>activity</em> and <em>assessment</em> methods is independent of the <em>manual</em> type: as far as the user
 * selects the 'Done' button then no exception is thrown. In case of clicking on
 * the 'Abort' button then a {@code ManualTestFailedException} is thrown. Optionally, the user
 * may specify a comment text using the 'Comment' button.
 * <br>
 * The line wrap behavior of the dialogs can be configured with {@link #setDialogLineWrap(boolean)};
 * by default, lines are wrapped.
 */
public class ManualTest {

    // ****************************************************************************
    // Member variables
    // ****************************************************************************
    private static boolean m_lineWrap = true;


    // ****************************************************************************
    // Manual test methods
    // ****************************************************************************

    /**
     * Prompt the user to manually perform the activity and assess the result in a dialog.
     * <br><br>
     * <b>Behavior</b>:
     * <br>
     * - Appropriate dialog displayed to the user with test description text and result graphical
     * elements
     * <br>
     * - Test fails in the case when the user selects 'Abort' button, otherwise it continues.
     * <br>
     * - Upon failure, the user is required to give a comment, which is reported
     * as exception's result string
     * <br>
     * @param description the description of the manual test activity.
     * @return           result comment
     * @throws ManualTestFailedException execution stops if the manual test has failed
     */
    public static String activity( final String description ) throws ManualTestFailedException {
        // -1 means no number appears in the dialog title or in the failure message.
        return activity( description, -1);
    }


    /**
     * Prompt the user to manually perform the <b>n</b>th activity and assess the result in a dialog.
     * <br><br>
     * <b>Behavior</b>:
     * <br>
     * - Appropriate dialog displayed to the user with test description text and result graphical
     * elements
     * <br>
     * - Test fails in the event when the user selects 'Abort' button, otherwise it continues
     * <br>
     * - Upon failure, the user is required to give a comment, which is reported
     * <br>
     * @param description the description of the manual test activity
     * @param count n in my activity, -1 = not set
     * @return           result comment
     * @throws ManualTestFailedException execution stops if the manual test has failed
     */
    public static String activity( final String description, final int count ) throws ManualTestFailedException {
        // A null or empty description is rejected before any dialog is created.
        if ( (description == null) || description.isEmpty()) {
            throw new IllegalArgumentException("'description'");
        }
        // Each call creates a new dialog, so no result or comment carries over from an earlier
        // prompt.
        ManualTestDialog dlg_window = new ManualTestDialog( ManualTestDialog.Type.ACTIVITY);
        // The constructor must set the title before this call, because setCount appends to it.
        dlg_window.setCount( count);
        // setDescription also resets the result to FAILED, so only a later click on Done counts as
        // success.
        dlg_window.setDescription( description, m_lineWrap);

        // The dialog is modal, so this call blocks until the dialog is hidden by Done or by an
        // Abort that has a comment.
        dlg_window.setVisible( true);
        // Closing the window goes through the Abort path too, so only Done yields SUCCEEDED.
        if( ManualTestDialog.Result.SUCCEEDED != dlg_window.getResult()) {
            String exc_text = "Manual test activity ";
            // Only positive counts appear. Count 3 gives "Manual test activity 3 failed: ..."; 0
            // or -1 gives "Manual test activity failed".
            if ( 0 < count) {
                exc_text += count;
                exc_text += " ";
            }
            exc_text += "failed";

            // getComment turns an empty comment into null, so an empty entry ends the text with
            // "." instead of ": ".
            if ( null != dlg_window.getComment()) {
                exc_text += ": ";
                exc_text += dlg_window.getComment();
            } else {
                exc_text += ".";
            }
            throw new ManualTestFailedException( exc_text );
        }
        // On success the optional comment is returned, or null when none or an empty one was
        // entered.
        return dlg_window.getComment();
    }


    /**
     * Prompt the operator to assess the test result (e.g. through visual inspection)
     * in a dialog.
     * <br><br>
     * <b>Behavior</b>:
     * <br>
     * - Appropriate dialog displayed to the user with appropriate test description text and result graphical
     * elements
     * <br>
     * - Test fails in the event when the user selects 'Failed' button, otherwise it continues
     * <br>
     * - Upon failure, the user is required to give a comment, which is reported
     * <br>
     * @param description the description of the assessment
     * @return           result comment
     * @throws ManualTestFailedException execution stops if the manual test has failed
     */
    public static String verify( final String description ) throws ManualTestFailedException {
        // -1 means no number appears in the dialog title or in the failure message.
        return verify( description, -1);
    }


    /**
     * Prompt the operator to assess the <b>n</b>th test result (e.g. through visual inspection)
     * in a dialog.
     * <br><br>
     * <b>Behavior</b>:
     * <br>
     * - Appropriate dialog displayed to the user with appropriate test description text and result graphical
     * elements
     * <br>
     * - Test fails in the event when the user selects 'Failed' button, otherwise it continues
     * <br>
     * - Upon failure, the user is required to give a comment, which is reported
     * <br>
     * @param description the description of the assessment
     * @param count n in my assessment, -1 = not set
     * @return           result comment
     * @throws ManualTestFailedException execution stops if the manual test has failed
     */
    public static String verify( final String description, final int count ) throws ManualTestFailedException {
        // A null or empty description is rejected before any dialog is created.
        if ( (description == null) || description == null || description.isEmpty()) {
            throw new IllegalArgumentException("'description'");
        } else {
            ManualTestDialog dlg_window = new ManualTestDialog( ManualTestDialog.Type.ASSESSMENT);
            dlg_window.setCount( count);
            dlg_window.setDescription( description, m_lineWrap);

            dlg_window.setVisible( true);
            if( ManualTestDialog.Result.SUCCEEDED != dlg_window.getResult()) {
                // Same message format as activity, with "verification" instead of "activity".
                String exc_text = "Manual test verification ";
                if ( 0 < count) {
                    exc_text += count;
                    exc_text += " ";
                }
                exc_text += "failed";
                if(null != dlg_window.getComment()) {
                    exc_text += ": ";
                    exc_text += dlg_window.getComment();
                } else {
                    exc_text += ".";
                }
                throw new ManualTestFailedException( exc_text );
            }
            return dlg_window.getComment();
        }
    }


    /**
     * Specify the line wrap behavior of the next activity or assessment of
     * the manual test facility.
     * @param lineWrap if {@code true}, then lines
     * exceeding the available width are wrapped to the next line.
     */
    public static void setDialogLineWrap( final boolean lineWrap ) {
        // The setting is static, so it applies to every later activity or verify call until it is
        // changed again.
        m_lineWrap = lineWrap;
    }
}
