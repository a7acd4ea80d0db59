/*
 * Wraps a native press sync strategy that is held only as a long handle. A static initializer
 * loads a fixed sequence of native libraries before the class can be used. Callers list the
 * strategy's inks, fetch or replace each ink's curve as a PSC_TPressSyncCurve wrapper, and check
 * validity across all inks. A clone gets its own native copy, and finalize hands release of the
 * handle to the Swing event thread.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

import javax.swing.SwingUtilities;

public class PSC_TPressSyncStrategy implements java.lang.Cloneable
{
	/**
	 * Runs once, when the class is first initialized. Each load has its own try, so a failure is
	 * only printed and the remaining libraries are still attempted. A library that failed to load
	 * shows up later as an UnsatisfiedLinkError when a native method that needs it is first
	 * called.
	 */
	static
	{
		try
		{
			System.loadLibrary("UTF8FS");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("CDL");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("boost_nowide");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("RDB");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("REUSE");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("boost_filesystem");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("ExtraBoostFileSystem");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("XercesC");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("CCurve");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// zlib may be present under one of several names; try each until one loads
		boolean zlibloaded = false;

		try
		{
			System.loadLibrary("zlibd1");
			zlibloaded = true;
		}
		catch (Throwable e)
		{
		}

		if (!zlibloaded)
		{
			try
			{
				System.loadLibrary("zlib1");
				zlibloaded = true;
			}
			catch (Throwable e)
			{
			}
		}

		// Only this last zlib fallback prints its failure, so a stack trace appears only when none
		// of the three names loaded.
		if (!zlibloaded)
		{

			try
			{
				System.loadLibrary("zlib");
				zlibloaded = true;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

		}

		try
		{
			System.loadLibrary("boost_thread");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("KernelCMS");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("AESLib");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("CMSSupport");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("ICC");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("DGCCMS");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("Logging");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("icudt75");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("icuuc");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("icuin");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("WebSocketServerFramework");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("CMSCloudSupport");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("CMSInkLimit");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("CMS");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("PressSyncCalcLib");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("i1iO364");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("i1Pro364");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("i1iO64");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("i1Pro64");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("Speclib64");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			System.loadLibrary("CMSMeasure");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("ErrorLog");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			System.loadLibrary("presssynccalc_jni");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Native bridge keyed by the strategy handle. Returned long values are native handles, and
	 * getPressSyncCurve treats 0 as "no curve".
	 */
	private static class StrategyJNI
	{

		public static native long getCurveSetStrategyFromResourceID(long aIdStartDB, long aCurveMaterialRef);

		public static native long clone(long aJniPtr2Strategy);

		public static native PSC_TInk[] getInks(long aJniPtr2Strategy);

		public static native long getPressSyncCurve(long aJniPtr2Strategy, PSC_TInk tInkObject);

		/**
		 * The int result is discarded by the public setPressSyncCurve wrapper.
		 */
		public static native int setPressSyncCurve(long aJniPtr2Strategy, PSC_TInk tInkObject, long aJniPtr2Curve);

		public static native void dispose(long aJniPtr2Strategy);
	}

	/**
	 * Interface to return ink name per ink.
	 * 
	 */
	public interface PSC_TUIInkNameConverter
	{
		public String getUIInkName(PSC_TInk tink);
	}

	/**
	 * Becomes 0 once finalize has run. Both constructors store whatever value they are given.
	 */
	private long mStrategyHandle;

	public PSC_TPressSyncStrategy(long aStrategyHandle)
	{
		mStrategyHandle = aStrategyHandle;
	}

	/**
	 * Stores the handle returned by the resource lookup as is. A zero result is not rejected here.
	 */
	public PSC_TPressSyncStrategy(long aIdStartDB, long aCurveMaterialRef) throws Exception
	{
		mStrategyHandle = StrategyJNI.getCurveSetStrategyFromResourceID(aIdStartDB, aCurveMaterialRef);
	}

	public PSC_TInk[] getInks()
	{
		return StrategyJNI.getInks(mStrategyHandle);
	}

	/**
	 * Each call makes a new wrapper around the returned handle. That wrapper's own finalize
	 * disposes the handle it holds, so two calls for the same ink give independent objects.
	 */
	public PSC_TPressSyncCurve getPressSyncCurve(PSC_TInk aInk)
	{
		long pressSyncHandle = StrategyJNI.getPressSyncCurve(mStrategyHandle, aInk);
		if (pressSyncHandle != 0)
		{
			return new PSC_TPressSyncCurve(pressSyncHandle);
		}
		return null;
	}

	public void setPressSyncCurve(PSC_TInk aInk, PSC_TPressSyncCurve aCurve)
	{
		// aCurve must be non-null, since its handle is read directly. Only the handle crosses to
		// native code.
		StrategyJNI.setPressSyncCurve(mStrategyHandle, aInk, aCurve.getHandle());
	}

	/**
	 * Keeps looping after the first failure, and a missing curve counts as invalid. An empty ink
	 * array yields true, while a null array from getInks throws in the for-each.
	 */
	public boolean isAllCurvesValid()
	{
		PSC_TInk[] inks = this.getInks();
		boolean anAllValid = true;
		for (PSC_TInk nextInk : inks)
		{
			// if any ink is not valid we return false
			PSC_TPressSyncCurve aCurve = this.getPressSyncCurve(nextInk);
			if (aCurve == null || !aCurve.isValid())
			{
				anAllValid = false;
			}
		}

		return anAllValid;
	}
	
	/**
	 * 
	 * @param anInkNameConverter optional converter for ink name
	 * @return null if collection is valid or string showing errors
	 */
	public String getInValidMessage(PSC_TUIInkNameConverter anInkNameConverter)
	{
		// Example: ink A has no curve and ink B is invalid, giving "A: No Curve\n" followed by "B:
		// " and B's error state. This method adds no newline after the error state. Returns null
		// when every ink is valid, including when there are no inks.
		PSC_TInk[] inks = this.getInks();
		boolean anAllValid = true;
		String aMsg = "";
		for (PSC_TInk nextInk : inks)
		{
			String anInkName = nextInk.getName();
			// A converter, when given, replaces the native ink name in the message.
			if( anInkNameConverter != null )
			{
				anInkName = anInkNameConverter.getUIInkName(nextInk);
			}
			PSC_TPressSyncCurve aCurve = this.getPressSyncCurve(nextInk);
			// collect a message for every missing or invalid curve
			if (aCurve == null )
			{
				anAllValid = false;
				// add missing
				aMsg += anInkName + ": No Curve\n";
			}
			else
				if (!aCurve.isValid())
				{
					anAllValid = false;
					// add error message
					aMsg += anInkName + ": " + aCurve.getErrorState();
				}

		}

		if( anAllValid )
		{
			// no error message
			return null;
		}

		return aMsg;
	}

	/**
	 * Copies the strategy natively and wraps the new handle, so the clone owns and later disposes
	 * its own handle. Object.clone is not called.
	 */
	public Object clone()
	{
		long nextHandle = StrategyJNI.clone(mStrategyHandle);
		return new PSC_TPressSyncStrategy(nextHandle);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// The field is cleared before disposal is queued, so a second run of finalize queues
		// nothing. The native release happens later on the Swing event thread, not on the
		// finalizer thread.
		if (mStrategyHandle != 0)
		{
			final long handle = mStrategyHandle;
			mStrategyHandle = 0;
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					StrategyJNI.dispose(handle);
				}
			});
		}

		super.finalize();
	}

	public long getHandle()
	{
		return mStrategyHandle;
	}

}
