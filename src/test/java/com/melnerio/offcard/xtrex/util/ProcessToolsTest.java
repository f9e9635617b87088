package com.melnerio.offcard.xtrex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ProcessToolsTest
{
	@Test
	void interruptedExecuteEndsItsReaderThreads() throws Exception
	{
		Executors.newSingleThreadScheduledExecutor().schedule(Thread.currentThread()::interrupt, 500, TimeUnit.MILLISECONDS);
		assertEquals("default", Executor.execute("sleep 5", "default"));
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().startsWith("sleep "))
			{
				t.join(3000);
				assertFalse(t.isAlive(), t.getName());
			}
		}
	}

	@Test
	void killFromTheEventThreadEndsTheProcess() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "ProcessWindow needs a display (Xvfb)");
		Process p = new ProcessBuilder("sleep", "30").start();
		ProcessWindow window = new ProcessWindow(p, "sleep", -1);
		SwingUtilities.invokeAndWait(window::kill);
		assertTrue(p.waitFor(5, TimeUnit.SECONDS));
	}
}
