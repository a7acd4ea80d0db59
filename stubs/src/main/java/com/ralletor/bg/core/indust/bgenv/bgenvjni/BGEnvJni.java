// Stand-in for the JNI class of the native "bgenv" library (not in the tree), which sets up the
// native environment of the curve editor's engines (ccurve, CMS, PressSync) before their first
// use. Here no native engine reads that environment, so the setup has nothing to do.
package com.ralletor.bg.core.indust.bgenv.bgenvjni;

public class BGEnvJni
{
	private BGEnvJni ()
	{
	}

	/**
	 * Sets up the native environment; aVerbose asks for a report of what was set.
	 */
	public static void BG_EnvironmentSetupEx (boolean aVerbose)
	{
		if (aVerbose)
			System.out.println ("BGEnvJni: no native environment to set up");
	}
}
