/*
 * Builds the advanced menu of the pilot window from AdvAction items, grouped into queue, hotfolder
 * and notification-template sections with a separator after each group that produced at least one
 * item. The hotfolder groups appear only when a license check passes, and that check's result is
 * cached in a static field shared by every instance. Each AdvAction carries an action command, and
 * its actionPerformed dispatches on that string. Only the hotfolder activate and deactivate
 * commands and the template editor are handled there; any other command does nothing in this
 * class.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.notify.rules.templateeditor.TE_TDialog;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * This class represents the advanced menu of the main pilot window.
 * It contains queue, hotfolder and notification template functions.
 *
 */
public class PL_TAdvancedMenu extends PL_TMenu
{
	/**
	 * Flags whether or not the hotfolder license is available.
	 */
	static private Boolean sHFLic = null;
	
	/**
	 * Action that allows to stop the workflow queue
	 */
    private AdvAction iStopQueue;
    
    /**
     * Action that allows to start the workflow queue
     */
    private AdvAction iStartQueue;
    
    /**
     * Action to edit notification templates
     */
    private AdvAction iEditNotifTempls;

	/**
	 * Constructor
	 */
	public PL_TAdvancedMenu(PL_TFrameContext theContext, boolean theInitialFocus)
	{
		super(theContext, Loc.translate("p.m.ADV"), theInitialFocus);

		// Counts the items of the current group for which CreateItem returned true; it is reset to
		// zero after each separator so the next group starts fresh.
		int theSectCount = 0;

		// Queue items start disabled and this class never enables them.
		iStopQueue = new AdvAction(Loc.translate("p.m.STOPQ"), null, "stopqueue");
        iStopQueue.setEnabled(false);
		if (CreateItem(iStopQueue, "stopqueue"))
		{
			theSectCount++;
		}
        
		iStartQueue = new AdvAction(Loc.translate("p.m.STARTQ"), null, "startqueue");
        iStartQueue.setEnabled(false);
		if (CreateItem(iStartQueue, "startqueue"))
		{
			theSectCount++;
		}
		
        // If neither queue item was created, no separator is added, so an empty group leaves no
        // stray divider.
        if (theSectCount != 0)
		{
			addSeparator();
			theSectCount = 0;
		}
		
		// The license is looked up only on the first call; later menus reuse the cached answer.
		if (hasHotFolderLicense())
		{
			// add option to release from hotfolder queue
			AdvAction a2HF = new AdvAction(Loc.translate("p.m.2HF"), null, "2hf");
	        a2HF.setEnabled(false);
			if (CreateItem(a2HF, "2hf"))
			{
				theSectCount++;
			}
			AdvAction aHFReset = new AdvAction(Loc.translate("p.m.RESETHF"), null, "resethotfolder");
	        aHFReset.setEnabled(false);
			if (CreateItem(aHFReset, "resethotfolder"))
			{
				theSectCount++;
			}
			// Separates the release and reset pair from the activate and deactivate pair.
			if (theSectCount != 0)
			{
				addSeparator();
				theSectCount = 0;
			}
			AdvAction aActivateHF = new AdvAction(Loc.translate("p.m.ACTIVATEHF"), null, "activatehf");
	        aActivateHF.setEnabled(false);
			if (CreateItem(aActivateHF, "activatehf"))
			{
				theSectCount++;
			}
			AdvAction aDeActivateHF = new AdvAction(Loc.translate("p.m.DEACTIVATEHF"), null, "deactivatehf");
	        aDeActivateHF.setEnabled(false);
			if (CreateItem(aDeActivateHF, "deactivatehf"))
			{
				theSectCount++;
			}
			if (theSectCount != 0)
			{
				addSeparator();
				theSectCount = 0;
			}
		}
		
		// add option to edit notification templates
		iEditNotifTempls = new AdvAction(Loc.translate("p.m.EDITNOTIFTEMPLS"), null, "editnotiftempls");
		if (CreateItem(iEditNotifTempls, "editnotiftempls"))
		{
			theSectCount++;
		}

	}

	/**
	 * Check whether the hotfolder license is available, so advanced hotfolder
	 * functions may be shown. 
	 * @return True if the "flhotfolders" license is available.
	 */
	static private boolean hasHotFolderLicense()
	{
		// A null Boolean means the license has not been queried yet; after the first query the
		// stored value is returned directly.
		if (sHFLic == null)
		{
			sHFLic = Boolean.valueOf(BG_TPerm.FlexInfo("flhotfolders"));
		}
		return sHFLic.booleanValue();
	}

	/**
	 * As an inner class, each action reaches the enclosing menu's iContext and getLastWindow.
	 */
	private class AdvAction extends AbstractAction
	{
		public AdvAction(String theName, KeyStroke theKey, String theActionCommand)
		{
			super(theName);
			if (theKey != null) 
			{
				putValue(ACCELERATOR_KEY, theKey);
			}
			// Setting ACTION_COMMAND_KEY makes getActionCommand on the resulting event return this
			// string, which actionPerformed compares against.
			putValue(ACTION_COMMAND_KEY, theActionCommand);
		}
		
		public void actionPerformed(ActionEvent theEvent)
		{
			String theCommand = theEvent.getActionCommand();
			// Uses the frame that contains the event source, and falls back to the last window
			// when none is found.
			Frame theFrame = BGUtilities.FrameForComponent((Component)theEvent.getSource());
			if (theFrame == null) theFrame = getLastWindow();

			if ("activatehf".equals(theCommand))
			{
	            // The frame is cast to JFrame to reach its content pane for the busy indicator.
	            BGUtilities.setGlobalBusyOn(((JFrame)theFrame).getContentPane());
				try
				{
					iContext.ActivateHF(theFrame);
				}
				catch (Exception e)
				{
					// Failures are printed and also reported to the user with a translated message
					// that includes the exception text.
					e.printStackTrace();
					Msg.error(theFrame, Loc.translate("p.err.ACTIVATEHF", e.getMessage()), e);
				}
				finally
				{
	                // Clearing the busy state in finally ensures it is switched off even when
	                // activation throws.
	                BGUtilities.setGlobalBusyOff(((JFrame)theFrame).getContentPane());
				}
			}
			else if ("deactivatehf".equals(theCommand))
			{
	            BGUtilities.setGlobalBusyOn(((JFrame)theFrame).getContentPane());
				try
				{
					iContext.DeActivateHF(theFrame);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Msg.error(theFrame, Loc.translate("p.err.DEACTIVATEHF", e.getMessage()), e);
				}
				finally
				{
	                BGUtilities.setGlobalBusyOff(((JFrame)theFrame).getContentPane());
				}
			}
			else if ("editnotiftempls".equals(theCommand))
			{
	            // The busy state is set before the template dialog is built and cleared in
	            // finally, even if construction fails.
	            BGUtilities.setGlobalBusyOn(((JFrame)theFrame).getContentPane());
				try
				{
					TE_TDialog theDlg = new TE_TDialog(theFrame, true);
					theDlg.setVisible(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Msg.error(theFrame, Loc.translate("p.err.EDITNOTIFTEMPLS", e.getMessage()), e);
				}
				finally
				{
	                BGUtilities.setGlobalBusyOff(((JFrame)theFrame).getContentPane());
				}
			}
		}
	}
}
