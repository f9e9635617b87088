package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.documentation.DescriptionType;
import com.melnerio.offcard.trex.core.documentation.TestDescription;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This FlexTest test case class provides an abstract base class optimized for USB test cases.<br>
 * It allows logging and test case description.
 */
public abstract class USBTestCase extends TestCase
{
    // ---------------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------------
    /**
     * Current session to the USB device to be tested
     */
    protected USBSession session;

    /**
     * Reference to instance of command set
     */
    protected USBCommandSet cmdSet;

    /**
     * Reference to instance of USBDataManager for access to USB device descriptors and other 
     * card specific data.
     */
    protected USBDataManager dataMgr;

    /**
     * TestDescription object for access to documentation entries.
     */
    protected TestDescription testDesc = null;

    /** 
     * String object used for logging purposes which carries the test case description. 
     * It is restored from the test description in init().
     * @see #init(com.melnerio.offcard.trex.core.TestContext)
     */
    public String testCaseDescription = "";

    /** 
     * String object used for logging purposes which carries a description for a single test step. 
     * Therefore it has to set explicitly by the deriving test cases.
     * @see #logStep(String)
     */
    public String testStepDescription = "";

    /** 
     * Integer counter used for logging purposes. Continuously increased and used to print and attach a step number 
     * to each enclosing log message. 
     * @see #logStep(String)
     */
    public int stepCtr = 1;

    /** 
     * Attribute for storing the test cases ID. 
     */
    public int testCaseID = 0;

    /**
     * A string of 80 stars for writing horizontal lines in the log.
     */
    public static final String StarLine = "********************************************************************************";

    /**
     * A string of 80 hyphens for writing horizontal lines in the log.
     */
    public static final String ErrorLine =   "--------------------------------------------------------------------------------";

    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------
    /**
     * Performs initialization <br>
     *  
     * @param context TestContext object for TestScenario processing
     * @throws Exception all possible Exceptions indicating errors while performing test scenario
     */
    @Override
    @SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "for use by subclasses")
    public void init(TestContext context) throws Exception
    {
        // Requires a parent USBTestScenario whose init has already run; the session, command set
        // and data manager copied here are the ones that scenario's init creates.
        session = getParentScenario(USBTestScenario.class).session;
        cmdSet = getParentScenario(USBTestScenario.class).cmdSet;
        dataMgr = getParentScenario(USBTestScenario.class).dataMgr;

        // The description has to be loaded first, because the test case description and the ID
        // below are both read from it.
        testDesc = new TestDescription(this);

        //restore and set test case description (Comment)
        setTestCaseDescription(testDesc.getDescription(DescriptionType.TEST_CASE));

        // If the ID entry is not a decimal integer (null included), parseInt throws
        // NumberFormatException, which is ignored; testCaseID then keeps its previous value, 0 by
        // default.
        int id = 0;
        try
        {
            id = Integer.parseInt(testDesc.getDescription(DescriptionType.ID));
            setTestCaseID(id);
        }
        catch (NumberFormatException nfe)
        {
            // do nothing
        }
    }

    /**
     * Returns the testCaseDescription.
     * @return testCaseDescription as String
     */
    public String getTestCaseDescription() {
        return testCaseDescription;
    }

    /**
     * Sets the testCaseDescription in a TestCase.
     *  
     * @param testCaseDescription String object for test case description
     */
    public void setTestCaseDescription(String testCaseDescription)
    {
        // A null description is ignored, so testCaseDescription keeps its previous value ("" by
        // default) and logDesc never logs null.
        if (testCaseDescription == null)
        {
            return;
        }
        this.testCaseDescription = testCaseDescription;
    }

    /**
     * Returns a test cases ID. 
     * <br>The ID is a number which has to be provided by the test suite develper. 
     * 
     * @return testCaseID as int
     */
    public int getTestCaseID()
    {
        return testCaseID;
    }

    /**
     * Sets a ID for a Test Case.
     * @param testCaseID id as int number
     */
    public void setTestCaseID(int testCaseID)
    {
        this.testCaseID = testCaseID;
    }

    /**
     * Logs a test case description message to the log.<br>
     * The log message is delimited by a separator line (string of stars)
     */
    public void logDesc()
    {
        logInfo(StarLine);
        logInfo(testCaseDescription);
    }

    /**
     * Logs a message to the log which describes a single test step specific part of a test case.   <br>
     * The log message is counted by a step counter, which is automatically increased with each message.<br>
     * The log message is delimited by a separator line (string of stars)
     */
    public void logStep() 
    {
        logInfo(StarLine);
        // The step number is zero padded to three digits, e.g. stepCtr 7 gives "[Step 007]  ==>
        // ...". The counter is raised after logging, so the first step is 001.
        logInfo(String.format("[Step %03d] ", stepCtr) + " ==> " + testStepDescription);
        stepCtr++;
    }

    /**
     * Logs a message to the log which that can be passed by a parameter.
     * The log message is delimited by a separator line (string of stars)
     * @param message a String containing a message to logged
     */
    public void logStep(String message)
    {
        logInfo(StarLine);
        // Shares stepCtr with logStep(), so both overloads continue one numbering sequence.
        logInfo(String.format("[Step %03d] ", stepCtr) + " ==> " + message);
        stepCtr++;
    }
}
