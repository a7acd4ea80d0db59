/*
 * Builds a preferences page of ticket-display check boxes, each set from a user preference read
 * through the preference model singleton, with a fixed default when the stored value is null.
 * Every check box sends its action command to one inner handler, which sets a bit in a shared
 * dirty mask. Save then writes back only the preferences whose bits are set and clears the mask. A
 * permission check decides which rows are added: without it, only the bold-names box and the
 * launch-dialog box appear. Toggling the simple-tickets box swaps which of two info rows is
 * visible.
 */
package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * private class to show ticket preferences
 */
class PL_TTicPreferences extends BG_TPageBox
{
	//	//	//	//	//	//	//	//	//	
	// CONSTANTS
	//	//	//	//	//	//	//	//	//
	
	private final static int SHOW_DEFAULT_TICKETS = 1;
	/**
	 * Each constant is a distinct single bit, so flags combine by OR without overlap; for example,
	 * marking bold names and simple tickets gives 0x10 | 0x40 = 0x50.
	 */
	private final static int USE_BOLD_TICKET_NAMES = 0x10;
	private final static int USE_SIMPLE_TICKETS = 0x40;
	private final static int ALWAYS_SHOW_LAUNCH_DIALOG = 0x80;
	
	//	//	//	//	//	//	//	//	//	
	// MEMBER VARIABLES
	//	//	//	//	//	//	//	//	//
	
	private BG_TUserInfo iUser;
	private BG_TCheckBox iShowDefaultTickets;
	private BG_TCheckBox iUseBoldTicketNames;
	/**
	 * Bound to the UseSimpleTickets preference and the SIMPLE_TICKETS command; its selected state
	 * also drives updateParameters.
	 */
	private BG_TCheckBox iShowPublicParameters;
	/**
	 * Shows the inverse of the AlwaysShowTaskLaunchDialog preference: selected means the stored
	 * value is false.
	 */
	private BG_TCheckBox iDoNotOpenEmptyPublicParameterDialog;
	
	/**
	 * Of these two info rows, updateParameters keeps exactly one visible, chosen by the
	 * simple-tickets box.
	 */
	private BG_TParameterContainer iOpenPublicParameterDialogContainer;
	private BG_TParameterContainer iOpenTaskLaunchDialogContainer;
	
	/**
	 * Bitmask of settings changed since construction or the last Save, built from the constants
	 * above.
	 */
	private int iDirtyFlags = 0;
	
	//	//	//	//	//	//	//	//	//	
	// CONSTRUCTORS
	//	//	//	//	//	//	//	//	//
	
	PL_TTicPreferences (
		BG_TUserInfo user)
	{
		super ();
		
		setOpaque (false);
		setBorder (BG_TBorderFactory.createDefaultTabBorder ());
		
		iUser = user;
		
		// One handler instance serves all four check boxes and tells them apart by action command.
		ActionHandler handler = new ActionHandler ();
		
		//
		// see whether we must show the default tickets
		//
		Object ifacObj = PL_TPreferenceModel.getInstance ().GetPreference (user,
			"SHOW_DEFTIC");
		boolean showDefaultTickets;
		
		// A null result means the preference is absent and the default applies; a non-null value
		// is cast to Boolean, so any other stored type throws ClassCastException.
		if (ifacObj != null)
			showDefaultTickets = ((Boolean) ifacObj).booleanValue ();
		else
			showDefaultTickets = true;
		
		iShowDefaultTickets = new BG_TCheckBox (Loc.translate ("p.SHOW_DEF"));
		iShowDefaultTickets.setOpaque (false);
		iShowDefaultTickets.setActionCommand ("SHOW_DEF");
		iShowDefaultTickets.addActionListener (handler);
		iShowDefaultTickets.setSelected (showDefaultTickets);
		
		//
		// see whether we must use bold or plain ticket names
		//
		ifacObj = PL_TPreferenceModel.getInstance ().GetPreference (user, "UseBoldTicNames");
		boolean useBoldTicketNames;
		
		if (ifacObj != null)
			useBoldTicketNames = ((Boolean) ifacObj).booleanValue ();
		else
			useBoldTicketNames = true;
		
		iUseBoldTicketNames = new BG_TCheckBox (Loc.translate ("p.UseBoldTicNames"));
		iUseBoldTicketNames.setOpaque (false);
		iUseBoldTicketNames.setActionCommand ("UseBoldTicNames");
		iUseBoldTicketNames.addActionListener (handler);
		iUseBoldTicketNames.setSelected (useBoldTicketNames);
		
		//
		// see whether we must use simple tickets
		//
		ifacObj = PL_TPreferenceModel.getInstance ().GetPreference (user, "UseSimpleTickets");
		boolean useSimpleTickets;
		
		// Unlike the other three settings, simple tickets defaults to off.
		if (ifacObj != null)
			useSimpleTickets = ((Boolean) ifacObj).booleanValue ();
		else
			useSimpleTickets = false;
		
		iShowPublicParameters = new BG_TCheckBox (Loc.translate ("p.SIMPLE_TICKETS"));
		iShowPublicParameters.setOpaque (false);
		iShowPublicParameters.setActionCommand ("SIMPLE_TICKETS");
		iShowPublicParameters.addActionListener (handler);
		iShowPublicParameters.setSelected (useSimpleTickets);
		
		//
		// see whether we must show the public parameter dialog
		//
		ifacObj = PL_TPreferenceModel.getInstance ().GetPreference (user, "AlwaysShowTaskLaunchDialog");
		boolean alwaysShowParameterDialog;
		
		if (ifacObj != null)
			alwaysShowParameterDialog = ((Boolean) ifacObj).booleanValue ();
		else
			alwaysShowParameterDialog = true;
		
		iDoNotOpenEmptyPublicParameterDialog = new BG_TCheckBox (Loc.translate ("p.checkbox.donotopenemptypublicparameterdialog"));
		iDoNotOpenEmptyPublicParameterDialog.setOpaque (false);
		iDoNotOpenEmptyPublicParameterDialog.setActionCommand ("ALWAYS_SHOW_LAUNCH_DIALOG");
		iDoNotOpenEmptyPublicParameterDialog.addActionListener (handler);
		// The stored value is inverted for display; for example, a stored true leaves the box
		// unselected.
		iDoNotOpenEmptyPublicParameterDialog.setSelected (!alwaysShowParameterDialog);
		
		// Both strings are modifier names inserted into the shortcut labels; the menu shortcut
		// mask depends on the platform, such as Ctrl on Windows or Command on macOS.
		String altKey = KeyEvent.getKeyModifiersText (InputEvent.ALT_MASK);
		String shortcutKey =
			KeyEvent.getKeyModifiersText (Toolkit.getDefaultToolkit ()
				.getMenuShortcutKeyMask ());
		
		// These two containers are created even without the permission, because updateParameters
		// reads them whether or not they were added to the page.
		BG_TParameterGroup group = new BG_TParameterGroup ();
		
		iOpenPublicParameterDialogContainer =
			new BG_TParameterContainer (group,
				createInfoLabel (Loc.translate ("p.openspublicparameterdialog")),
				createInfoLabel (Loc.translate ("p.label.shortcutclick", shortcutKey)));
		
		iOpenTaskLaunchDialogContainer =
			new BG_TParameterContainer (group,
				createInfoLabel (Loc.translate ("p.openstasklaunchdialog")),
				createInfoLabel (Loc.translate ("p.label.shortcutclick", shortcutKey)));
		
		BG_TParameterGroup checkBoxGroup = new BG_TParameterGroup (false);
		
		// The permission result decides both whether the default-tickets box appears and whether
		// the simple-tickets box and launch info panel are shown.
		boolean advancedTicketPreferences = BG_TPerm.UAR ("tgf.usecomplexpanels");
		
		if (advancedTicketPreferences)
			add (new BG_TParameterContainer (checkBoxGroup, iShowDefaultTickets));
		add (new BG_TParameterContainer (checkBoxGroup, iUseBoldTicketNames));
		
		if (advancedTicketPreferences)
		{
			add (BG_TParameterSeparator.createGradientSeparator ());
			add (new BG_TParameterContainer (checkBoxGroup, iShowPublicParameters));
			add (new BG_TParameterContainer (checkBoxGroup, iDoNotOpenEmptyPublicParameterDialog));
			
			BG_TPageBox panel = new BG_TPageBox ();
			BG_TParameterContainer container =
				new BG_TParameterContainer (group,
					createInfoLabel (Loc.translate ("p.launchestask")),
					createInfoLabel (Loc.translate ("p.label.shortcutclick", altKey)));
			panel.add (container);
			panel.add (iOpenPublicParameterDialogContainer);
			panel.add (iOpenTaskLaunchDialogContainer);
			
			// The struts add vertical spacing around the heading label that introduces the launch
			// info panel.
			add (Box.createVerticalStrut (18));
			add (new BG_TParameterContainer (checkBoxGroup, createInfoLabel (Loc.translate ("p.whenlaunchingfavoriteticket"))));
			add (Box.createVerticalStrut (7));
			add (panel);
		}
		else
		{
			add (BG_TParameterSeparator.createGradientSeparator ());
			add (new BG_TParameterContainer (checkBoxGroup, iDoNotOpenEmptyPublicParameterDialog));
		}
		
		// Runs after all check boxes have their initial state, so the info rows match the loaded
		// simple-tickets setting before the page is shown.
		updateParameters ();
	}
	
	//	//	//	//	//	//	//	//	//	
	// PACKAGE METHODS
	//	//	//	//	//	//	//	//	//
	
	//--------------------------------------------------------------------------
	/**
	 * Save the modified values
	 */
	void Save () throws Exception
	{
		//
		// see whether we must show the default tickets or not
		//
		if (isDirty (SHOW_DEFAULT_TICKETS))
		{
			// A bit is set on any action event, even if the box is toggled back, so a dirty
			// preference is saved with whatever state the box has at save time.
			boolean showDefaultTickets = iShowDefaultTickets.isSelected ();
			PL_TPreferenceModel.getInstance ().SavePreference (iUser, "SHOW_DEFTIC", Boolean.valueOf (showDefaultTickets));
		}
		
		//
		// see whether we must use bold or plain ticket names
		//
		if (isDirty (USE_BOLD_TICKET_NAMES))
		{
			boolean useBoldTicketNames = iUseBoldTicketNames.isSelected ();
			PL_TPreferenceModel.getInstance ().SavePreference (iUser, "UseBoldTicNames", Boolean.valueOf (useBoldTicketNames));
		}
		
		//
		// see whether we must use simple tickets
		//
		if (isDirty (USE_SIMPLE_TICKETS))
		{
			boolean useSimpleTickets = iShowPublicParameters.isSelected ();
			PL_TPreferenceModel.getInstance ().SavePreference (iUser, "UseSimpleTickets", Boolean.valueOf (useSimpleTickets));
		}
		
		//
		// see whether we must always show the launch dialog
		//
		if (isDirty (ALWAYS_SHOW_LAUNCH_DIALOG))
		{
			// Inverts the box state again, so the stored meaning stays "always show".
			boolean alwaysShowParameterDialog = !iDoNotOpenEmptyPublicParameterDialog.isSelected ();
			PL_TPreferenceModel.getInstance ().SavePreference (iUser, "AlwaysShowTaskLaunchDialog", Boolean.valueOf (alwaysShowParameterDialog));
		}
		
		// Clearing happens only after every write; if SavePreference throws, the mask is kept and
		// a later Save writes the same preferences again.
		clearDirtyFlags ();
	}
	
	//	//	//	//	//	//	//	//	//	
	// PRIVATE METHODS
	//	//	//	//	//	//	//	//	//
	
	//--------------------------------------------------------------------------
	private boolean isDirty (
		int flag)
	{
		// Tests a single bit; for example, a mask of 0x50 is dirty for 0x40 but not for 0x80.
		return ((iDirtyFlags & flag) != 0);
	}
	
	//--------------------------------------------------------------------------
	private void clearDirtyFlags ()
	{
		iDirtyFlags = 0;
	}
	
	//--------------------------------------------------------------------------
	private JLabel createInfoLabel (
		String text)
	{
		BG_TLabel label = new BG_TLabel (text);
		// A Swing client property that asks look and feels which read it to draw this label in the
		// small size variant.
		label.putClientProperty ("JComponent.sizeVariant", "small");
		return label;
	}
	
	//--------------------------------------------------------------------------
	private void updateParameters ()
	{
		boolean showPublicParameter = iShowPublicParameters.isSelected ();
		
		// With simple tickets on, the task-launch row shows and the public-parameter row hides;
		// with it off, the reverse.
		iOpenPublicParameterDialogContainer.setVisible (!showPublicParameter);
		iOpenTaskLaunchDialogContainer.setVisible (showPublicParameter);
	}
	
	//	//	//	//	//	//	//	//	//	
	// PRIVATE CLASSES
	//	//	//	//	//	//	//	//	//
	
	private class ActionHandler implements ActionListener
	{
		ActionHandler ()
		{}
		
		public void actionPerformed (
			ActionEvent e)
		{
			String command = e.getActionCommand ();
			
			// The strings match the action commands set in the constructor; any other command
			// leaves the mask unchanged.
			if (command.equals ("SHOW_DEF"))
				iDirtyFlags |= SHOW_DEFAULT_TICKETS;
			else if (command.equals ("UseBoldTicNames"))
				iDirtyFlags |= USE_BOLD_TICKET_NAMES;
			else if (command.equals ("SIMPLE_TICKETS"))
			{
				iDirtyFlags |= USE_SIMPLE_TICKETS;
				// Only this setting changes the layout, so only this branch refreshes the info
				// rows.
				updateParameters ();
			}
			else if (command.equals ("ALWAYS_SHOW_LAUNCH_DIALOG"))
				iDirtyFlags |= ALWAYS_SHOW_LAUNCH_DIALOG;
		}
	}
}
