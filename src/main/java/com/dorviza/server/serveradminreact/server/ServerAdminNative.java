package com.dorviza.server.serveradminreact.server;

class ServerAdminNative
{
	/**
	 * The native library. Load this only once in a static member.
	 */
	private static NativeLib sNativeLib = null;

	// use finalizer of additional object to delete native lib before the
	// classloader gets unloaded. Garbage collection of this class is also a
	// valid event to dispose the native lib.
	private static final Object finalizer = new Object()
	{
		@Override
		protected void finalize()
		{
			dispose();
		}
	};

	public synchronized static void dispose()
	{
		if (sNativeLib != null)
		{
			sNativeLib.dispose();
			// Clearing the reference lets a later load() extract and load the library again.
			sNativeLib = null;
		}

	}

	/**
	 * Loads libserveradminnative. Load until the client disposes it. The
	 * library will be loaded from the java.library.path or is extracted from
	 * the Jar. After the dispose() method is called the library is no longer
	 * usable (except for a new load()).
	 * 
	 * It is always valid to call this function multiple times.
	 */
	public static synchronized void load()
	{

		if (sNativeLib == null)
		{
			try
			{
				sNativeLib = new NativeLib("serveradminnative");
			}
			catch (final UnsatisfiedLinkError e)
			{
				// The failure is only printed and sNativeLib stays null, so the next load() call
				// retries.
				e.printStackTrace();
			}
		}

	}
}
