/*
 * Builds a localized Swing task menu from the actions in the caller's table, adding an item only
 * when its key is present and grouping items with separators. A counter records how many entries
 * the current group added. After each group, a separator is added only if that count is nonzero,
 * and then the count is reset. Each plain item wraps its Action and has its icon cleared. The log
 * submenu also takes an open-with menu built from the given file selector.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;

import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 *  Tasks sub menu.
 *
 */

public class PL_TTasksMenu extends JMenu
{

	/**
	 * Keys are fixed strings checked one by one, and any key missing from the table simply leaves
	 * its entry out.
	 */
	public PL_TTasksMenu( Hashtable<String, Action> actions, BG_TOpenWithMenu.BG_IFileSelector selector)
	{
		super(Loc.translate("p.m.TASK"));
		int nb = 0;
		if( actions.containsKey( "launch" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("launch") );
			// Setting the icon to null drops any icon the Action supplies, so the menu shows text
			// only.
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if( actions.containsKey( "relaunch" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("relaunch") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if( actions.containsKey( "openoutputs" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("openoutputs") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		// The goto submenu is always created but is attached only if at least one of its three
		// actions exists; it then counts as a single entry of the first group.
		JMenu gotoMenu = new JMenu(Loc.translate("p.m.GOTO"));
		int nbGoto = 0;

		if( actions.containsKey( "gotooutput" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("gotooutput") );
			mi.setIcon( null );
			gotoMenu.add( mi );
			nbGoto++;
		}

		if( actions.containsKey( "gotoinput" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("gotoinput") );
			mi.setIcon( null );
			gotoMenu.add( mi );
			nbGoto++;
		}

		if( actions.containsKey( "gotonxmgr" ) )
		{
			JMenuItem mi = new JMenuItem(actions.get("gotonxmgr"));
			mi.setIcon( null );
			gotoMenu.add(mi);
			nbGoto++;
		}

		if (nbGoto > 0)
		{
			add(gotoMenu);
			nb++;
		}

		// With only "relaunch" present, nb is 1 and a separator follows; with none of the first
		// group present, nb is 0, so the menu does not open with a separator.
		if (nb != 0 )
		{
			addSeparator(); nb = 0;
		}

		if( actions.containsKey( "hold" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("hold") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if( actions.containsKey( "holduntil" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("holduntil") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if( actions.containsKey( "release" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("release") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if( actions.containsKey( "cancel" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("cancel") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if( actions.containsKey( "priority" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("priority") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if (nb != 0 )
		{
			addSeparator(); nb = 0;
		}

		if( actions.containsKey( "move2his" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("move2his") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if (nb != 0 )
		{
			addSeparator(); nb = 0;
		}

		if( actions.containsKey( "annotation" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("annotation") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		// Entries added through add(Action) here do not pass through setIcon(null), unlike the
		// plain items.
		if( actions.containsKey( "openlogfile" ) )
		{
			JMenu logfile = new JMenu(Loc.translate("p.m.LOG"));
			logfile.add( actions.get("openlogfile") );
			logfile.add( BG_TOpenWithMenu.GetOpenWithMenu(selector) );
			logfile.addSeparator();
			logfile.add( actions.get( "maillogfile" ) );
			add( logfile );
			nb++;
		}

		if (nb != 0 )
		{
			addSeparator(); nb = 0;
		}

		if( actions.containsKey( "tfilters" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("tfilters") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if (nb != 0 )
		{
			addSeparator(); nb = 0;
		}

		if( actions.containsKey( "gwf" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("gwf") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if (nb != 0 )
		{
			addSeparator(); nb = 0;
		}

		if( actions.containsKey( "wftasks" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("wftasks") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if( actions.containsKey( "alltasks" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("alltasks") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		if (nb != 0 )
		{
			addSeparator(); nb = 0;
		}

		if( actions.containsKey( "showselection" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("showselection") );
			mi.setIcon( null );
			add( mi );
			nb++;
		}

		// This final group is followed by no separator check, so nothing is appended after it.
		if( actions.containsKey( "details" ) )
		{
			JMenuItem mi = new JMenuItem( actions.get("details") );
			mi.setIcon( null );
			add( mi );
			nb++;
		} // details

	}// constructor
}
