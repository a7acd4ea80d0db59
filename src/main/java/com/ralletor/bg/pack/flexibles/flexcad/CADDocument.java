/*
 * Extends the native-backed Document with two sets of change listeners: one per document and one
 * static set shared by every CADDocument. Callers poll checkDocumentChanged. It asks the base
 * class whether this document's Delegate is dirty, notifies the per-document listeners and then
 * the shared ones, and finally passes the same Delegate to validate.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.BagTypeNotLicensedException;
import com.ralletor.bg.pack.flexibles.JNI.Delegate;
import com.ralletor.bg.pack.flexibles.JNI.Design;
import com.ralletor.bg.pack.flexibles.JNI.Document;
import com.ralletor.bg.pack.flexibles.JNI.FileNotFoundException;
import com.ralletor.bg.pack.flexibles.JNI.IncompatibleBagVersionException;
import com.ralletor.bg.pack.flexibles.JNI.MalformedBagFileException;

import java.util.ArrayList;

/******************************************************************************
 * CADDocument derives from the JNI Document and adds support for
 *	document change listeners
 ******************************************************************************/

public class CADDocument extends Document
{
	/**
	 * Builds the document from a file name and an existing Design, and always creates the
	 * per-document listener list and change delegate.
	 */
	public CADDocument(String fullFileName, Design design)
	{
		super(fullFileName, design);
		iDocumentListeners = new ArrayList<CADDocumentListener>(3);
		iDocumentChanged = new Delegate();
	}
	
	public CADDocument(String fullFileName) 
	        throws FileNotFoundException, BagTypeNotLicensedException, IncompatibleBagVersionException, MalformedBagFileException
	{
		super(fullFileName);
		// When the base constructor leaves a zero native pointer, construction stops here, and the
		// per-document listener list and change delegate are not created.
		if (this.getPointer()==0)
			return;
		iDocumentListeners = new ArrayList<CADDocumentListener>(3);
		iDocumentChanged = new Delegate();
	
	}
	public void addDocumentListener(CADDocumentListener documentListener)
	{
		iDocumentListeners.add(documentListener);
	}
	public void removeDocumentListener(CADDocumentListener documentListener)
	{
		iDocumentListeners.remove(documentListener);
	}
	static public void addStaticDocumentListener(CADDocumentListener sDocumentLlistener)
	{
		sDocumentListeners.add(sDocumentLlistener);
	}
	static public void removeStaticDocumentListener(CADDocumentListener sDocumentLlistener)
	{
		sDocumentListeners.remove(sDocumentLlistener);
	}
	
	/**
	 * Does nothing unless isDirty reports the delegate dirty. Per-document listeners run before
	 * the shared ones. validate is reached only after every listener returns, so an exception
	 * thrown by a listener skips it.
	 */
	public void checkDocumentChanged()
	{
		if (!isDirty(iDocumentChanged))
			return;
		// size() is re-read on each pass, so a listener added during notification is also called
		// in this round.
		for (int i=0; i<iDocumentListeners.size(); i++)
		{
			iDocumentListeners.get(i).documentChanged(this);
		}
		for (int i = 0; i < sDocumentListeners.size(); i++)
		{
			sDocumentListeners.get(i).documentChanged(this);
		}
		validate(iDocumentChanged);
	}
		
	/**
	 * Shared by all CADDocument instances and notified after each document's own listeners.
	 */
	private static ArrayList<CADDocumentListener> sDocumentListeners = new ArrayList<CADDocumentListener>(3);
	private ArrayList<CADDocumentListener> iDocumentListeners;
	private Delegate iDocumentChanged;
	
}
