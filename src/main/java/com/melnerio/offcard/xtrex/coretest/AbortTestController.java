/*
 * Lets a test run be stopped from outside: once a file named TrexAbort.txt exists in the JVM
 * temporary directory, each later execution check answers false.
 */
package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.monitor.AbstractTestController;

import java.io.File;

public class AbortTestController extends AbstractTestController
{
	private boolean allow = true;
	private String property = "java.io.tmpdir";
	private String tempDir = "";
	private File abortFile = null;

	public AbortTestController()
	{
		tempDir = System.getProperty(property);
		abortFile = new File(tempDir + "/TrexAbort.txt");
	}

	public boolean allowExecution(TestElementAnchor element) {

		//schon mal abgebrochen?
		if (allow)
		{
			//dann Abfrage auf Abbruch
			if (abortFile.exists())
			{
				System.out.println(" =====> Abort following test cases due to user request!");
				allow = false;
			}
		}
		return allow;
    }



}
