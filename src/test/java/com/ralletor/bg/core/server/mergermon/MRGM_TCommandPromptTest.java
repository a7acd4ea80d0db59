/*
 * Runs the console prompt on a daemon thread over an empty input and requires the thread to end
 * within five seconds.
 */
package com.ralletor.bg.core.server.mergermon;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The console prompt of the merger monitor (--cui) started without input to read.
 */
public class MRGM_TCommandPromptTest
{
	@Test
	public void endsAtEndOfInput() throws Exception
	{
		InputStream old = System.in;
		MRGM_TCommandPrompt lShell;
		// System.in is restored before the thread starts, so only construction sees the empty
		// stream.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try
		{
			lShell = new MRGM_TCommandPrompt();
		}
		finally
		{
			System.setIn(old);
		}
		Thread lST = new Thread(lShell, MRGM_TCommandPrompt.sCMDPromptThreadName);
		// A daemon thread cannot keep the JVM alive if the prompt never returns.
		lST.setDaemon(true);
		lST.start();
		try
		{
			lST.join(5000);
			assertFalse("the prompt still reads the closed input", lST.isAlive());
		}
		finally
		{
			lShell.TimeToQuit(true);
		}
	}
}
