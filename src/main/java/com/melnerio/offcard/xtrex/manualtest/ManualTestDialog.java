/*
 * A modal Swing dialog that shows a read-only description and records whether the operator
 * accepted it, plus an optional free-text comment. The constructor builds the components,
 * positions the window and, for an assessment, relabels the title, prompt and buttons. Callers
 * then set the count and description and call setVisible(true), which blocks because the dialog is
 * modal until a handler hides it; only then are getResult and getComment read. The result stays
 * FAILED unless the succeeded button is used, and the failed path closes the window only once a
 * comment string exists.
 */
package com.melnerio.offcard.xtrex.manualtest;

import java.awt.Point;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

/**
 * A modal dialog that contains {@code ok} and {@code abort} buttons,
 * a scrollable text area for the description and a button for
 * entering a comment.
 *
 */
class ManualTestDialog extends javax.swing.JDialog {

    // ****************************************************************************
    // internal types
    // ****************************************************************************
    /**
     * This depicts the type of manual testing possibilities.
     */
    protected enum Type {
        /**
         * A manual test activity.
         */
        ACTIVITY,
        /**
         * A manual test assessment.
         */
        ASSESSMENT;
    }

    /**
     * This reflects the result of the manual test.
     */
    protected enum Result {
        /**
         * The status of the manual test execution remained unknown
         * or it failed.
         */
        FAILED,
        /**
         * The manual test execution succeeded.
         */
        SUCCEEDED;
    }


    // ****************************************************************************
    // Member variables
    // ****************************************************************************
    private Result m_dlgResult = Result.FAILED;
    /**
     * Null means no comment was entered; an empty string the user typed is stored here, which is
     * enough to let the failed path close, but getComment later reports it as null.
     */
    private String m_comment = null;

    /** Creates new form ManualTestDialog */
    protected ManualTestDialog( final Type dlgType ) {
        initComponents();
        // Runs after initComponents because the centering uses the packed width and height; before
        // pack the dialog size is zero.
        placeDialogOnScreen();
        // adapt the dialog title and descriptive text message
        switch ( dlgType) {
            // Only ASSESSMENT changes the texts; ACTIVITY keeps the title, prompt and
            // "Done"/"Abort" labels set in initComponents.
            case ASSESSMENT:
                this.setTitle( "Manual Test Assessment");
                descriptiveLabel.setText( "Please assess the test result:");
                failedButton.setText( "Failed");
                succeededButton.setText( "Passed");
                break;
            case ACTIVITY:
            default:
                // default behavior
                break;
        }
    }


    /** This method is called from within the constructor to
     * initialize the form.
    */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        failedButton = new javax.swing.JButton();
        succeededButton = new javax.swing.JButton();
        descriptiveLabel = new javax.swing.JLabel();
        jActivityScroll = new javax.swing.JScrollPane();
        descriptionTextArea = new javax.swing.JTextArea();
        commentButton = new javax.swing.JButton();

        // The close box does nothing by itself; formWindowClosing routes it through the failed
        // path, so closing also requires a comment.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Manual Test Activity");
        setAlwaysOnTop(true);
        setIconImage(null);
        setIconImages(null);
        setLocationByPlatform(true);
        // Modality is what makes the caller's setVisible(true) wait until one of the handlers
        // calls setVisible(false).
        setModal(true);
        setName("ManualActivityDialog"); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        failedButton.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        failedButton.setText("Abort");
        failedButton.setMaximumSize(new java.awt.Dimension(65, 25));
        failedButton.setMinimumSize(new java.awt.Dimension(65, 25));
        // Buttons react to mouseClicked and to an Enter key listener rather than to action events,
        // so each handler is wired twice.
        failedButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                failedButtonMouseClicked(evt);
            }
        });
        failedButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                failedButtonKeyPressed(evt);
            }
        });

        succeededButton.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        succeededButton.setText("Done");
        succeededButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                succeededButtonMouseClicked(evt);
            }
        });
        succeededButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                succeededButtonKeyPressed(evt);
            }
        });

        descriptiveLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        descriptiveLabel.setText("Please perform the following manual test activity:");

        jActivityScroll.setFocusable(false);

        descriptionTextArea.setColumns(20);
        descriptionTextArea.setEditable(false);
        descriptionTextArea.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        descriptionTextArea.setRows(5);
        // Placeholder shown only until setDescription supplies the real text.
        descriptionTextArea.setText("???");
        // Word-boundary wrapping only takes effect when setDescription turns line wrap on.
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setDragEnabled(true);
        jActivityScroll.setViewportView(descriptionTextArea);

        commentButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
        commentButton.setText("Comment");
        commentButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                commentButtonMouseClicked(evt);
            }
        });
        commentButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                commentButtonKeyPressed(evt);
            }
        });

        // The scroll pane and comment button stretch with the width, the two result buttons share
        // one row, and extra height goes to the scroll pane.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jActivityScroll, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(succeededButton, GroupLayout.DEFAULT_SIZE, 211, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(failedButton, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE))
                    .addComponent(commentButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                    .addComponent(descriptiveLabel, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 344, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(descriptiveLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jActivityScroll, GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(commentButton, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(succeededButton)
                    .addComponent(failedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(11, 11, 11))
        );

        // Sizes the dialog to its preferred layout, which placeDialogOnScreen then relies on.
        pack();
    }

    /**
     * Without a stored comment, the user is prompted first; cancelling that prompt leaves
     * m_comment null and the dialog open, so an abort needs at least an empty comment. The result
     * stays FAILED.
     */
    private void failedButtonMouseClicked( final java.awt.event.MouseEvent evt) {                                           
        if ( null == m_comment) {
            // open the comment dialog before closing window
            launchCommentRequest();
        }
        // exit the dialog if the comment was provided
        if ( null != m_comment ) {
            setVisible( false);
            setTitle( "");
        }
}                                          

    /**
     * The result is set before hiding so the caller, resuming after setVisible returns, reads
     * SUCCEEDED.
     */
    private void succeededButtonMouseClicked( final java.awt.event.MouseEvent evt) {                                              
        m_dlgResult = Result.SUCCEEDED;
        // exit the dialog
        setVisible( false);
        setTitle( "");
}                                             

    /**
     * The event is passed as null; none of the handlers read their event argument.
     */
    private void formWindowClosing( final java.awt.event.WindowEvent evt) {                                    
        // Act like 'Failed'
        failedButtonMouseClicked( null);
}                                   

    private void commentButtonMouseClicked( final java.awt.event.MouseEvent evt) {                                            
        launchCommentRequest();
}                                           

    /**
     * Enter on the focused button behaves exactly like a click on it.
     */
    private void failedButtonKeyPressed( final java.awt.event.KeyEvent evt) {                                         
        if ( java.awt.event.KeyEvent.VK_ENTER == evt.getKeyCode() ) {
            failedButtonMouseClicked( null);
        }
    }

    private void commentButtonKeyPressed( final java.awt.event.KeyEvent evt) {                                            
        if ( java.awt.event.KeyEvent.VK_ENTER == evt.getKeyCode() ) {
            commentButtonMouseClicked( null);
        }
}
    private void succeededButtonKeyPressed( final java.awt.event.KeyEvent evt) {                                              
        if ( java.awt.event.KeyEvent.VK_ENTER == evt.getKeyCode() ) {
            succeededButtonMouseClicked( null);
        }
}

    /**
     * Centers the dialog: on a 1920x1080 screen a 500x400 dialog goes to (960-250, 540-200) =
     * (710, 340). Negative coordinates, from a dialog larger than the screen, are clamped to 0.
     */
    private void placeDialogOnScreen() {
        // place the dialog at the center of the screen
        Point dlgLocation = new Point( ( int) this.getToolkit().getScreenSize().getWidth() / 2,
                                            ( int) this.getToolkit().getScreenSize().getHeight() / 2 );
        dlgLocation.x -= ( this.getWidth() / 2 );
        if ( 0 > dlgLocation.x ) {
            dlgLocation.x = 0;
        }
        dlgLocation.y -= ( this.getHeight() / 2 );
        if ( 0 > dlgLocation.y ) {
            dlgLocation.y = 0;
        }
        this.setLocation( dlgLocation);
    }

    /**
     * Display an input dialog for getting a free text
     * as comment to a failed activity or assessment.
     * If the user cancels the input dialog, then any previous
     * comment is kept.
     *
     * <ul>
     * <li> The input dialog title is identical to the activity
     * or assessment dialog.
     * <li> If user entered the empty string, then it is kept,
     * i.e. accepted as 'no comment'.
     * </ul>
     */
    private void launchCommentRequest() {
        // enter a comment report for the error
        final String inStr = ( String) JOptionPane.showInputDialog(
                this,
                "Please give a comment:",
                this.getTitle(),
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                m_comment);
        // showInputDialog returns null when the prompt is cancelled or closed, so the previous
        // comment, which was also offered as the initial text, is kept.
        if ( null != inStr) {
            // update reference to an empty '' or non-empty
            // comment
            m_comment = inStr;
        }
    }

    protected void setDescription( final String description ) {
        setDescription( description, true);
    }

    /**
     * A null description leaves the text and the result unchanged; otherwise the result is reset
     * to FAILED. The wrap setting applies in both cases. The title assert means this must be
     * called before the dialog is closed, because closing clears the title.
     */
    protected void setDescription( final String description, final boolean lineWrap ) {
        assert !this.getTitle().isEmpty();
        if ( null != description) {
            // replace the current text in area
            descriptionTextArea.setText( description);
            // reset the result to 'failed' for the new description
            m_dlgResult = Result.FAILED;
        }
        descriptionTextArea.setLineWrap( lineWrap);
    }


    /**
     * FAILED unless the succeeded button was used after the last non-null setDescription.
     */
    protected Result getResult() {
        return m_dlgResult;
    }

    /**
     * For count 3 an assessment gets the title "Manual Test Assessment [3]"; 0 and negative counts
     * such as -1 leave the title unchanged. Call it once, since each call appends again.
     */
    protected void setCount( final int count ) {
        assert !this.getTitle().isEmpty();
        if ( 0 < count) {
            this.setTitle( this.getTitle()+" ["+count+"]");
        }
    }

    /**
     * An empty comment is turned into null in the field itself, so later calls also return null;
     * for example, an empty comment on abort makes ManualTest end its message with "." instead of
     * ": ".
     */
    protected String getComment() {
        if ( ( null != m_comment) && ( m_comment.isEmpty())) {
            m_comment = null; // empty means 'no comment processed'
        }
        return m_comment;
    }


    // Variables declaration
    private javax.swing.JButton commentButton;
    /**
     * Filled by setDescription and never editable, so the user can only read or drag its text.
     */
    private javax.swing.JTextArea descriptionTextArea;
    private javax.swing.JLabel descriptiveLabel;
    private javax.swing.JButton failedButton;
    private javax.swing.JScrollPane jActivityScroll;
    private javax.swing.JButton succeededButton;

}
