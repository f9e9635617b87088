package com.melnerio.offcard.trex.core;

/**
 * This class is to start <em>TRex</em> from a GUI.
 */
public class TRexFromGui extends TRex {
	/**
	 * Switches TRex to GUI mode and runs the main program flow.
	 * @param args the command line arguments
	 */
	public static void main(String...args){
		// GUI mode is set before main so that it is in effect for the whole run.
		TRex.setGuiMode(true);
		TRex.main(args);
	}
	
}
