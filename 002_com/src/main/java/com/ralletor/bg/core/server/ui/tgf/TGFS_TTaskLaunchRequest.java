/*
 * Holds one queued request to launch tasks, either a set of input files paired with a single
 * ticket or an array of tickets. The request kind is passed to the superclass as the task
 * description, and GetType reads it back. Both constructors copy launch options from a hashtable
 * into fields, filling in defaults for missing entries. A request counts as pending while its task
 * ID is null, and SetTaskID reports each change to any registered listeners.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.Hashtable;

final class TGFS_TTaskLaunchRequest extends SimpleQueueEntry
{
        /**
         * Used for the annotation key and text when the options omit them.
         */
        private static final String sBlanks				= "";

	// Types of requests
	static final Byte sIterateInputs	= new Byte((byte)1);
	/**
	 * These values are passed to the superclass as the task description and cast back by GetType.
	 */
	static final Byte sIterateTickets	= new Byte((byte)2);

	public static final String PROPNAME_TASK_ID			= "taskid";

	private PropertyChangeSupport iPropertyChangeSupport;

	BG_TFileInfo[]		iInputs;
	AT_TTicket[]		iTickets;

	int			iPriority;
	boolean			iHold;
	Date			iHoldUntil;
	boolean			iNotify;
	boolean			iTicketModified;
	String			iAnnotationKey;
	String			iAnnotationText;
	Hashtable		iForcedJobTable;
	TGFS_ITaskLauncher	iTaskLauncher;
	private String		iTaskID;


	/**
	 * The single ticket is wrapped in a one-element array so that both request kinds share
	 * iTickets.
	 */
	TGFS_TTaskLaunchRequest(TGFS_ITaskLauncher aTaskLauncher, BG_TFileInfo[] aInputs, AT_TTicket aTicket, Hashtable aOptions)
	{
		super(sIterateInputs);

		iTaskLauncher	= aTaskLauncher;
		iInputs		= aInputs;

		iTickets = new AT_TTicket[1];
		iTickets[0] = aTicket;

		CopyLaunchOptions(aOptions);
	}


	/**
	 * In this form iInputs stays null, so callers must check GetType before reading it.
	 */
	TGFS_TTaskLaunchRequest(TGFS_ITaskLauncher aTaskLauncher, AT_TTicket[] aTickets, Hashtable aOptions)
	{
		super(sIterateTickets);

		iTaskLauncher	= aTaskLauncher;
		iInputs		= null; // Jic
		iTickets	= aTickets;

		CopyLaunchOptions(aOptions);
	}


	/**
	 * Reads back the Byte that the constructor passed to the superclass.
	 */
	Byte GetType()
	{
		return ((Byte) GetTaskDescription());
	}



	public synchronized boolean isPending()
	{
		return (iTaskID == null);
	}



	// PropertyChangeListener support
	public synchronized String GetTaskID()
	{
		return (iTaskID);
	}

	public synchronized void SetTaskID(String aTaskID)
	{
		String oldTaskID		= iTaskID;

		iTaskID						= aTaskID;

		fireIndexedPropertyChange(PROPNAME_TASK_ID,	oldTaskID,		iTaskID);
	}


	// PropertyChangeListener support
	public synchronized void addPropertyChangeListener(String aPropertyName, PropertyChangeListener aListener)
	{
		// The support object is created on first registration, and until then
		// fireIndexedPropertyChange does nothing.
		if (iPropertyChangeSupport == null) {
			iPropertyChangeSupport = new PropertyChangeSupport(this);
		}
		iPropertyChangeSupport.addPropertyChangeListener(aPropertyName, aListener);
	}



	private void fireIndexedPropertyChange(String aPropertyName, Object aOldValue, Object aNewValue)
	{
		if (iPropertyChangeSupport == null) {
			return;
		}
		iPropertyChangeSupport.firePropertyChange(aPropertyName, aOldValue, aNewValue);
	}



	/**
	 * aOptions must not be null. A missing priority becomes normal priority, missing flags become
	 * false and missing strings become sBlanks, while holdU and forcedjobtable stay null. A value
	 * of the wrong type throws ClassCastException.
	 */
	private void CopyLaunchOptions(Hashtable aOptions)
	{
		Integer	intObj;
		Boolean	boolObj;

		intObj	= (Integer) aOptions.get("priority");
		if (intObj == null) {
			intObj = TGFS_ITaskLaunchOptionsModel.sNormalPriority;
		}
		iPriority = intObj.intValue();

		boolObj	= (Boolean) aOptions.get("hold");
		iHold = (boolObj != null)?(boolObj.booleanValue()):(false);

		iHoldUntil = (Date) aOptions.get("holdU");

		boolObj	= (Boolean) aOptions.get("ntf");
		iNotify = (boolObj != null)?(boolObj.booleanValue()):(false);

		String	strObj;

		strObj			= (String) aOptions.get("key");
		iAnnotationKey = (strObj != null)?(strObj):(sBlanks);

		strObj			= (String) aOptions.get("annotation");
		iAnnotationText = (strObj != null)?(strObj):(sBlanks);

		boolObj				= (Boolean) aOptions.get("tmdf");
		iTicketModified		= (boolObj != null)?(boolObj.booleanValue()):(false);
		iForcedJobTable		= (Hashtable) aOptions.get("forcedjobtable");
	}
}
