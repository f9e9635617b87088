package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestScenario;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;

/**
 * This FlexTest test scenario class provides a base class for USB test scenarios.<br>
 * It creates the USBSession, the command set and the USBDataManager in init.
 * The preprocessing establishes an USB connection to the testdevice and stores its device descriptor
 * in the USBDataManager.
 * <br>Finally it provides a postprocessing method, which disconnects the USB session.
 */
public class USBTestScenario extends TestScenario
{
	// ---------------------------------------------------------------------------
	// Variables
	// ---------------------------------------------------------------------------
	/**
	 * Current session to the USB device to be tested.
	 */
	protected USBSession session = null;
	
	/**
	 * Current command set for use with the current USB session.
	 */
	protected USBCommandSet cmdSet = null;

	/**
	 * Current reference to the USBDataManger instance for this Testscenario.
	 */
	protected USBDataManager dataMgr = null;

	// ---------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------
	/**
	 * Initialisation method. Gets called before preprocessing.
	 * 
	 * @param context TestContext from FlexTest testing environment
	 * @throws Exception possible exception during initialisation
	 */
	@Override
    public void init(TestContext context) throws Exception
    {
		// The base scenario is initialised before the USB objects are built on top of it.
		super.init(context);
		
        // The terminal is looked up by the alias "USBTerminal". Order matters: the command set is
        // bound to the session, and the data manager is created from the command set.
        USBTerminal<?,?,?,?> terminal = USBTerminal.getInstanceByAlias("USBTerminal");
        session = terminal.createSession(context);
        cmdSet = context.createCommandSet(USBCommandSet.class, session);
        dataMgr = cmdSet.createUSBDataManager(session);
    }

    /**
     * The preprocessing connects the USB session and stores the device descriptor. 
     *
     * @return Result for indicating errors or OK to test execution framework
     * @throws Exception all possible Exceptions indicating errors while performing preprocessing
     */
    @Override
    public Result preprocessing() throws Exception
    {
        super.preprocessing();

        // Set up and acquire USB connection
        logInfo(" ===> USB Session Connect");
        // connect returns the device descriptor. It is stored in dataMgr so test cases can read it
        // through their own dataMgr reference.
        DeviceDescriptor devDesc = session.connect();
        dataMgr.setDeviceDescriptor(devDesc);
        logDebug(devDesc.getPrintable());
        
        return Result.OK;
    }
    
    /**
     * The postprocessing disconnects the USB session.
     * 
     * @return Result for indicating errors or OK to test execution framework
     * @throws Exception all possible Exceptions indicating errors while performing postprocessing
     */
    @Override
    public Result postprocessing() throws Exception
    {
        // Base postprocessing runs before the disconnect and its result is returned. A failing
        // disconnect is only reported by its exception.
        Result res = super.postprocessing();

        // Release USB connection
        logInfo(" ===> USB Session Disconnect");
        session.disconnect();

        return res;
    }    
}
