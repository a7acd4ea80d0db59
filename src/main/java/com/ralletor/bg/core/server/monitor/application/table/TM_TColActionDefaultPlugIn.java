package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseEvent;

/**
 * Default Plug-ins (dedicated to a specific table column to be used 
 * by the TM_TTaskTableModel)
 */
public class TM_TColActionDefaultPlugIn 
	implements TM_IColActionPlugIn {
	
	/**
	 * Cursor saved when the hand is shown and put back when the hand is removed.
	 */
	private Cursor iOldCursor;


	/**
	 * Mouse Clicked.<br>
	 */
	public boolean Clicked(TM_TTask task, MouseEvent e) {
		// No menu.
		return false;
	}

	/**
	 * Double Mouse Clicked.<br>
	 */
	public boolean DoubleClicked(TM_TTask task, MouseEvent e) {
		// No menu.
		return false;
	}

	/**
	 * Mouse Entered.<br>
	 */
	public boolean Entered(TM_TTask task, MouseEvent e) {
		// No menu.
		return false;
	}

	/**
	 * Mouse Exited.<br>
	 */
	public boolean Exited(TM_TTask task, MouseEvent e) {
		// No menu.
		return false;
	}
	
	/**
	 * Set Hand Cursor for Defaut column.
	 * @param	hand	<B>True</B> if hand cursor should be set.
	 * @param	e		Mouse event.
	 */
	public void SetHandCursor(Boolean hand, MouseEvent e) {
		Window w;
		
		// A null Boolean throws NullPointerException here on unboxing.
		if (hand) {
			// Remember the current cursor and show the hand cursor.
			w = (Window)BGUtilities.WOAForComponent(e.getComponent());
			if (w != null) {
				iOldCursor = w.getCursor();
				w.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}
		else {
			w = (Window)BGUtilities.WOAForComponent(e.getComponent());
			// Nothing is restored until a hand was shown once. The saved cursor is never cleared,
			// so later calls reuse the last one saved.
			if (iOldCursor != null && w != null) {
				w.setCursor(iOldCursor);				
			}
		}
	}
	
}
