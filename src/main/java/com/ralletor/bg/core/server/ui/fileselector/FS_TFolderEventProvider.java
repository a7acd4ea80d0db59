/*
 * Broadcasts folder and file changes to registered FS_IFolderEventListener objects. Listeners are
 * kept in a Swing EventListenerList created by the constructor. Each fire method walks that list
 * and calls the matching listener method with its arguments unchanged, so callers decide which
 * folder URL and names are reported.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.EventListener;
import java.util.Vector;

import javax.swing.event.EventListenerList;

public class FS_TFolderEventProvider 
{
	private EventListenerList iEventListeners;
	
	/**
	 * Every listener receives the same Vector instance, so a listener that changes it affects the
	 * listeners called after it.
	 */
	public void fireFilesUpdated(BG_TURL theFolderURL, Vector<String> theFileNames)
	{
		// getListenerList holds class and listener in pairs, so the loop starts at the last pair
		// and steps by two, notifying the most recently added listener first; with listeners A
		// then B added, B is called before A.
		Object[] tListenerList = iEventListeners.getListenerList();
		for (int i = tListenerList.length-2; i>=0; i-=2) {
			if (tListenerList[i] == FS_IFolderEventListener.class)
				((FS_IFolderEventListener) tListenerList[i+1]).filesUpdated(theFolderURL, theFileNames);
		}
	}
	
	public void fireFilesRemoved(BG_TURL theFolderURL, Vector<String> theFileNames)
	{
		Object[] tListenerList = iEventListeners.getListenerList();
		for (int i = tListenerList.length-2; i>=0; i-=2) {
			if (tListenerList[i] == FS_IFolderEventListener.class)
				((FS_IFolderEventListener) tListenerList[i+1]).filesRemoved(theFolderURL, theFileNames);
		}
	}
	
	public void fireFolderAdded(BG_TURL theFolderURL, String theFolderName)
	{
		Object[] tListenerList = iEventListeners.getListenerList();
		for (int i = tListenerList.length-2; i>=0; i-=2) {
			if (tListenerList[i] == FS_IFolderEventListener.class)
				((FS_IFolderEventListener) tListenerList[i+1]).folderAdded(theFolderURL, theFolderName);
		}
	}
	
	public void fireFolderUpdated(BG_TURL theFolderURL, String theFolderName)
	{
		Object[] tListenerList = iEventListeners.getListenerList();
		for (int i = tListenerList.length-2; i>=0; i-=2) {
			if (tListenerList[i] == FS_IFolderEventListener.class)
				((FS_IFolderEventListener) tListenerList[i+1]).folderUpdated(theFolderURL, theFolderName);
		}
	}
	
	public void fireFolderRemoved(BG_TURL theFolderURL)
	{
		Object[] tListenerList = iEventListeners.getListenerList();
		for (int i = tListenerList.length-2; i>=0; i-=2) {
			if (tListenerList[i] == FS_IFolderEventListener.class)
				((FS_IFolderEventListener) tListenerList[i+1]).folderRemoved(theFolderURL);
		}
	}
	
	public void fireViewFilesCreated(BG_TURL theFolderURL, Vector<String> theFileNames)
	{
		Object[] tListenerList = iEventListeners.getListenerList();
		for (int i = tListenerList.length-2; i>=0; i-=2) {
			if (tListenerList[i] == FS_IFolderEventListener.class)
				((FS_IFolderEventListener) tListenerList[i+1]).viewFilesCreated(theFolderURL, theFileNames);
		}
	}
	
	public FS_TFolderEventProvider()
	{
		super();
		iEventListeners = new EventListenerList();
	}
	
	public void addListener(FS_IFolderEventListener theFolderListener)
	{
		// Adding the same listener twice registers it twice, so it receives each event twice.
		iEventListeners.add(FS_IFolderEventListener.class, theFolderListener);
	}
	
	public void removeListener(FS_IFolderEventListener theFolderListener)
	{
		if (iEventListeners != null)
			iEventListeners.remove(FS_IFolderEventListener.class, theFolderListener);
	}
	
	// ****************************************
	// listener interface:
	
	interface FS_IFolderEventListener extends EventListener
	{
		/**
		 * Package-private callbacks, one per fire method; folderRemoved gets only the URL, while
		 * the file callbacks also get the affected names as a Vector.
		 */
		void folderAdded(BG_TURL theFolderURL, String theFolderName);
		void folderUpdated(BG_TURL theFolderURL, String theFolderName);
		void folderRemoved(BG_TURL theFolderURL);
		void filesUpdated(BG_TURL theFolderURL, Vector<String> theFileNames);
		void filesRemoved(BG_TURL theFolderURL, Vector<String> theFileNames);
		void viewFilesCreated(BG_TURL theFolderURL, Vector<String> theFileNames);
	}
}
