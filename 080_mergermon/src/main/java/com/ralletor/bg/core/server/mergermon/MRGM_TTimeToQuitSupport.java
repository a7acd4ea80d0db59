/*
 * Handles shutdown for the monitor through one lazily created shared instance that holds a list of
 * quit listeners. fireTimeToQuit notifies a snapshot of those listeners, then exits the JVM if
 * quit was confirmed. When the active window count drops to zero, it stops the monitor kernel and
 * exits without calling fireTimeToQuit. UnRegisterInstance clears the instance, so the next
 * GetInstance builds a new one with an empty listener list.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.merger.MRG_TDBG;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_ITimeToQuitListener;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;
import com.ralletor.bg.core.server.ui.mail.M_TMailSendMgr;

import java.util.Enumeration;
import java.util.Vector;

	class MRGM_TTimeToQuitSupport implements MRGM_IActiveWindowsListener 
{
	/* ------------------------- singleton ------------------------- */
	
	static MRGM_TTimeToQuitSupport GetInstance() 
	{	
		// The outer check skips locking once the instance exists; the inner check stops two racing
		// callers from each creating one.
		if(sInstance == null)
		{
			synchronized(MRGM_TTimeToQuitSupport.class)
			{							
				if(sInstance == null)
				{
					sInstance = new MRGM_TTimeToQuitSupport();
				}
			}
		}
		return(sInstance);	
	}
	
	static void UnRegisterInstance()
	{
		sInstance = null;
	}
	
	private static MRGM_TTimeToQuitSupport sInstance;
	
	private MRGM_TTimeToQuitSupport() { }
	/* ------------------------------------------------------------- */
	

	void addTimeToQuitListener(MRGM_ITimeToQuitListener aListener)
	{
		MRG_TDBG.TypeC(1, this, "addTimeToQuitListener:" + aListener.getClass().getName());
		iTimeToQuitListeners.addElement(aListener);
	}
	
	void removeTimeToQuitListener(MRGM_ITimeToQuitListener aListener)
	{
		iTimeToQuitListeners.removeElement(aListener);
	}
	
	void fireTimeToQuit(boolean aConfirmQuit)
	{
		// Read before copying and used only as the snapshot's initial capacity.
		int noOfListeners = iTimeToQuitListeners.size();
		MRGM_ITimeToQuitListener listener;
		MRG_TDBG.TypeC(1, this, "fireTimeToQuit started");
		try
		{
			//create a copy in case a listener adds/removes itself.
			Vector<MRGM_ITimeToQuitListener> tempVector = new Vector<MRGM_ITimeToQuitListener>(noOfListeners);
			Enumeration<MRGM_ITimeToQuitListener> enum1 = iTimeToQuitListeners.elements();
			while(enum1.hasMoreElements()){
				tempVector.addElement(enum1.nextElement());
			}
			for (enum1 = tempVector.elements(); enum1
					.hasMoreElements();) {
				listener = (MRGM_ITimeToQuitListener) enum1.nextElement();
				MRG_TDBG.TypeC(1, this, "triggering listener:" + listener.getClass().getName());
				// The try encloses the whole loop, so a throwing listener skips every later
				// listener, but quitting still follows when confirmed.
				listener.TimeToQuit(aConfirmQuit);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		MRG_TDBG.TypeC(1, this, "fireTimeToQuit Done");
		
		if(aConfirmQuit)
		{	
			ActuallyQuit();
			
		}
	}
	
	private void ActuallyQuit()
	{
		System.out.println("MergerMon:quit");
		
		// Runs before System.exit, which does not return.
		M_TMailSendMgr.StopIt();
		
		System.exit(0);
	}
		

	private Vector iTimeToQuitListeners = new Vector(3);

	public void ActiveWindowsChanged(int aActiveWindows)
	{
		MRG_TDBG.TypeC(2, this, "ActiveWindowsChanged " + aActiveWindows);
		
		if(aActiveWindows <= 0)
		{
			MRGM_TMonitorKernel.GetInstance().StopOnUsrRequest();
			ActuallyQuit();
		}
	}
}
