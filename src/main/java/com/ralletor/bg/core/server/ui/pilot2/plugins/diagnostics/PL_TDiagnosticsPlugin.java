/*
 * Hosts the diagnostics panel as a pilot plugin. init points the panel at the frame context's
 * proxy host, builds and starts the tests at once, then wraps the panel with an option pane
 * holding help, check again and speed test buttons. destroy disposes the panel, and the File tool
 * menu offers check again.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.diagnostics;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class PL_TDiagnosticsPlugin extends PL_IPlugin
{
	static
	{
		Loc.addDatabase("diagnostics");
	}

	private PL_TDiagnosticsPanel	iDiagnosticsPanel;
	private JPanel					iPanel;

	// -----------------------------------------------------------------------
	// public
	// -----------------------------------------------------------------------

	@Override
	public void init( PL_IFrameContext inFrameContext)
	{
		iDiagnosticsPanel = new PL_TDiagnosticsPanel();
		// The host must be set before initializeTests, which passes it to the test suite.
		iDiagnosticsPanel.setHost(inFrameContext.GetProxyProvider().GetHost());
		iDiagnosticsPanel.initializeTests();
		// Tests start running as soon as the plugin is initialized, not on show.
		iDiagnosticsPanel.executeTests();

		BG_TPageBox in = new BG_TPageBox();
		in.setBorder(new BG_TEmptyBorder(BG_TOptionDialog.getDefaultContentInsets()));
		in.add(iDiagnosticsPanel, "Vertical");

		BG_TOptionPane optionPane = new BG_TOptionPane();
		optionPane.setBorder(new BG_TEmptyBorder(BG_TOptionDialog.getDefaultOptionPaneInsets()));
		optionPane.getHelpButton().addActionListener(iDiagnosticsPanel.getHelpAction());
		optionPane.getHelpButton().setVisible(true);
		// The yes button is reused as the check again button, taking its label and handler from
		// the action.
		optionPane.getYesButton().setAction(iDiagnosticsPanel.getCheckAgainAction());
		optionPane.getYesButton().setVisible(true);
		optionPane.addActionButton(new BG_TButton(iDiagnosticsPanel.getSpeedTestAction()));

		iPanel = new JPanel();
		iPanel.setLayout(new BorderLayout());
		iPanel.add(in, "Center");
		iPanel.add(optionPane, "Last");
	}

	@Override
	public void show()
	{
		// nothing to do
	}

	@Override
	public void hide()
	{
		// nothing to do
	}

	@Override
	public void destroy()
	{
		// Stops the status column's throbber; assumes init has run.
		iDiagnosticsPanel.dispose();
	}

	@Override
	public Action GetActionForMenuItem(String inMenuItemID)
	{
		return super.GetActionForMenuItem(inMenuItemID);
	}

	@Override
	public JPanel getPanel()
	{
		return iPanel;
	}

	@Override
	public Object GetUserPreferences()
	{
		// A new empty table each time; nothing is stored per user.
		return new Hashtable<>();
	}

	@Override
	public void SetUserPreferences(Object inUserPreferences)
	{
		// nothing to do
	}

	@Override
	public JMenu[] getToolMenus()
	{
		// The menu title is translated from a key built by concatenation; the menu holds the same
		// check again action as the button.
		JMenu pf = new JMenu(Loc.translate("p." + "m." + "FILE"));
		pf.add(iDiagnosticsPanel.getCheckAgainAction());

		ArrayList<JMenu> menuList = new ArrayList<JMenu>();
		menuList.add(pf);

		JMenu[] menus = new JMenu[menuList.size()];
		menuList.toArray(menus);
		return menus;
	}

}
