package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TShowHideMenuItem;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrame;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * A menu class for the Pilot menubar that adds some functionality to the buttons' implementation.
 * It enables you to rename items, replace their actions, and remove or add items, and to undo these changes.
 *
 */
public class PL_TMenu extends JMenu implements BG_IFreeable
{
	private Hashtable<String, String> iRenamed = null; // the menu items that have been renamed
	private ArrayList<Component> iRemoved = null; // the menu items that have been removed
	private ArrayList<Component> iInserted = null; // the menu items that have been added
	/**
	 * The value is the Action the item had before. "" means it had none, and UndoReplacedAcs tells
	 * the two apart with instanceof.
	 */
	private Hashtable<String, Object> iReplacedAcs = null; // the menu items that have had their action replaced
	/**
	 * Only items made by the Create methods are registered here. InsertItem components cannot be
	 * found by unique name.
	 */
	protected Hashtable<String, JMenuItem> iItems = null; // the menuitems whose actions can be redefined

	protected PL_TFrameContext iContext = null; // the context of the menu(bar)
	private boolean iDefaultMenuBar;

	/**
	 * Create a new Menu for the Pilot menubar.
	 * @param context the frame context this menu(bar) belongs to.
	 * @param menuTitle the menu's title
	 * @param useDefaultActions if the Menu should be constructed with the default actions
	 */
	public PL_TMenu(PL_TFrameContext context, String menuTitle, boolean useDefaultActions)
	{
		super(menuTitle);
		iContext = context;
		iItems = new Hashtable<String, JMenuItem>(5);
		iDefaultMenuBar = useDefaultActions;
	}

	/**
	 * Creates a submenu of the existing menu.
	 * @param subMenu the submenu to create
	 * @param uniqueName the unique name of the new submenu
	 * @return true if the creation succeeded. Fails when the submenu is not allowed.
	 */
	public boolean CreateSubMenu(JMenu subMenu, String uniqueName)
	{
		// A refused name is never registered, so later calls for it throw PL_EMenuItemNotFound.
		if (iContext.IsMenuItemAllowed(uniqueName))
		{
			iItems.put(uniqueName,subMenu);
			add(subMenu);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Creates an item for the existing menu. These can be modified later.
	 * @param action the action of the menuitem
	 * @param uniqueName the unique name of the new menuitem
	 * @return true if the creation succeeded. Fails when the menuitem is not allowed.
	 */
	public boolean CreateItem(Action action, String uniqueName)
	{
		return CreateItem(action, uniqueName, null);
	}

	/**
	 * Creates an item for the existing menu. These can be modified later.
	 * @param action the action of the menuitem
	 * @param uniqueName the unique name of the new menuitem
	 * @param icon the Icon of the menuitem, which can be <code>null</code> (no Icon) if
	 * 			no Icon is wanted
	 * @return true if the creation succeeded. Fails when the menuitem is not allowed.
	 */
	public boolean CreateItem(Action action, String uniqueName, Icon icon)
	{
		if (iContext.IsMenuItemAllowed(uniqueName))
		{
			// For the default menu bar, the item holds the context's action for this name, not the
			// given action.
			Action finalaction = isDefaultMenuBar() ? iContext.createDefaultMenuAction(action, uniqueName) : action;
			JMenuItem item = new JMenuItem(finalaction);
			item.setIcon(icon);
			// A duplicate name replaces the map entry, but the earlier item stays in the menu.
			iItems.put(uniqueName,item);
			add(item);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Creates a checkboxitem for the existing menu. These can be modified later.
	 * @param action the action of the menuitem
	 * @param uniqueName the unique name of the new menuitem
	 * @return true if the creation succeeded. Fails when the menuitem is not allowed.
	 */
	public boolean CreateCheckBoxItem(Action action, String uniqueName)
	{
		if (iContext.IsMenuItemAllowed(uniqueName))
		{
			Action finalaction = isDefaultMenuBar() ? iContext.createDefaultMenuAction(action, uniqueName) : action;
			JMenuItem item;
			if(BG_TSystem.MAC_OS_X)
			{
			    item = new BG_TShowHideMenuItem(finalaction);
			}
			else
			{
			    item = new JCheckBoxMenuItem(finalaction);
			}
			item.setIcon(null);
			iItems.put(uniqueName,item);
			add(item);
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Creates a selected checkboxitem for the existing menu. These can be modified later.
	 * @param str the text of the menuitem
	 * @param uniqueName the unique name of the new menuitem
	 * @return true if the creation succeeded. Fails when the menuitem is not allowed.
	 */
	public boolean CreateCheckBoxItem(String str, String uniqueName)
	{
		if (iContext.IsMenuItemAllowed(uniqueName))
		{
			JMenuItem item;
			if(BG_TSystem.MAC_OS_X)
			{
			    item = new BG_TShowHideMenuItem(str);
			}
			else
			{
			    item = new JCheckBoxMenuItem(str);
			}
			item.setIcon(null);
			// Unlike the Action variant, this item starts selected.
			item.setSelected(true);
			iItems.put(uniqueName,item);
			add(item);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Resets the menu to it's original settings.
	 */
	public void Reset()
	{
		// Each undo clears its record, so a second Reset changes nothing until new edits are made.
		// Removed items are shown again before inserted ones are taken out. That puts items
		// replaced through replaceItem back.
		UndoRenames();
		UndoReplacedAcs();
		UndoRemoved();
		UndoAdded();
	}

	/**
	 * Will hide the given item to the user, thus removing it.
	 * @param uniqueName The unique name of the item to remove
	 * @throws PL_EMenuItemNotFound Thrown when there is no such menuitem in the menu.
	 */
	public void RemoveItem(String uniqueName) throws PL_EMenuItemNotFound
	{
		if (!iItems.containsKey(uniqueName))
		{
			throw new PL_EMenuItemNotFound(uniqueName);
		}
		else
		{
			JMenuItem arg =  (iItems.get(uniqueName));
			// The item is only hidden. It stays in the menu and in iItems, so it still takes
			// renames and action changes.
			arg.setVisible(false);
			if (iRemoved == null)
			{
				iRemoved = new ArrayList<Component>();
			}
			iRemoved.add(arg);
		}
	}

	/**
	 * Will hide the given separator to the user, thus removing it.
	 * @param menuSeparator the separator to be removed.
	 */
	public void RemoveSeparator(JSeparator menuSeparator)
	{
		menuSeparator.setVisible(false);
		if (iRemoved == null)
		{
			iRemoved = new ArrayList<Component>();
		}
		iRemoved.add(menuSeparator);
	}

	/**
	 * Inserts a new MenuComponent at the given position in the menu.
	 * @param newItem the new item to add to the menu.
	 * @param pos the position where the new item shall be added (0-based).
	 * 		If an illegal value of pos is given, the item is put at the end.
	 */
	public void InsertItem(Component newItem, int pos)
	{
		try
		{
			// An index outside 0..count makes Container.add throw, and -1 appends. With 5
			// components, pos 9 adds at the end.
			add(newItem, pos);
		}
		catch (IllegalArgumentException iae)
		{
			add(newItem, -1);
		}
		// Store the added item
		if (iInserted == null)
		{
			iInserted = new ArrayList<Component>();
		}
		// Recorded so UndoAdded can take the item out again.
		iInserted.add(newItem);
	}

	/**
	 * Renames a menuitem on-the-fly. This change will appear immediately.
	 * @param uniqueName the uniquename of the menuitem the name of which needs to be changed
	 * @param newName the name to change into
	 * @throws PL_EMenuItemNotFound is thrown when there is no such menuitem in the current menu.
	 */
	public void RenameItem(String uniqueName, String newName) throws PL_EMenuItemNotFound
	{
		if (!iItems.containsKey(uniqueName))
		{
			throw new PL_EMenuItemNotFound(uniqueName);
		}
		else
		{
			JMenuItem item = (iItems.get(uniqueName));
			String oldName = item.getText();

			item.setText(newName);

			if (iRenamed == null)
			{
				iRenamed = new Hashtable<String, String>(getItemCount());
			}
			iRenamed.put(uniqueName, oldName);
		}
	}

	/**
	 * Allows for changing the action of an existing menuitem. When no new name is provided, the
	 * previous name of the item will be given to the new action.
	 * @param uniqueName The uniquename of the menuitem we wish to change the action for.
	 * @param newAction The new Action for the menuitem.
	 * @throws PL_EMenuItemNotFound is thrown when there is no such menuitem in the current menu.
	 */
	public void ReplaceAction(String uniqueName, Action newAction) throws PL_EMenuItemNotFound
	{
		if (!iItems.containsKey(uniqueName))
		{
			throw new PL_EMenuItemNotFound(uniqueName);
		}
		else
		{
			KeyStroke extraAction = null;
			JMenuItem item = (iItems.get(uniqueName));
			Action oldAction = item.getAction();
			String oldName = null;

			if (iReplacedAcs == null)
			{
				iReplacedAcs = new Hashtable<String, Object>(getItemCount());
			}

			if (oldAction != null)
			{
				// Keeps the old accelerator when the new action has none. The name is kept the
				// same way below.
				if (newAction.getValue(Action.ACCELERATOR_KEY) == null &&
						oldAction.getValue(Action.ACCELERATOR_KEY) != null)
				{
					extraAction = (KeyStroke)oldAction.getValue(Action.ACCELERATOR_KEY);
				}
				if (newAction.getValue(Action.NAME) == null &&
						oldAction.getValue(Action.NAME) != null)
				{
					oldName = (String)oldAction.getValue(Action.NAME);
				}
				iReplacedAcs.put(uniqueName,oldAction);
			}
			else
			{
				if (newAction.getValue(Action.NAME) == null )
				{
					oldName = item.getText();
				}

				// The "" marker tells UndoReplacedAcs to clear the action but keep the item's
				// text.
				iReplacedAcs.put(uniqueName,"");
			}
			Action finalaction = isDefaultMenuBar() ? iContext.createDefaultMenuAction(newAction, uniqueName) : newAction;
			item.setAction(finalaction);
			// The item follows the enabled state of the new action.
			item.setEnabled(item.getAction().isEnabled());

			if (extraAction != null)
			{
				item.setAccelerator(extraAction);
			}
			if (oldName != null)
			{
				item.setText(oldName);
			}
			item.setIcon(null);
		}
	}

	public void ReplaceActions(final PL_IPlugin plugin)
	{
		JMenuItem menuItem = null;

		for (String uniqueName : iItems.keySet())
		{
			// For the Monitor, delete and refresh keep their own actions whatever the plugin
			// offers.
			if (plugin.ShowMonitor() && (uniqueName.equals("delete") || uniqueName.equals("refresh")))
			{
				continue; // plugin shall not be able to modify actions of delete/refresh menuitems for Monitor
			}

			// A plugin action takes precedence over a plugin menu item. For the Monitor, "columns"
			// falls back to the task monitor action when the plugin offers neither.
			Action action = plugin.GetActionForMenuItem(uniqueName);
			if (action == null)
			{
				menuItem = plugin.getMenuItem(uniqueName);
			}

			if (uniqueName.equals("columns") && plugin.ShowMonitor() && action == null && menuItem == null)
			{
				action = iContext.GetTaskMonitorAction("columns");
			}

			try
			{
				if (action != null)
				{
					ReplaceAction(uniqueName, action);
				}
				else if (menuItem != null)
				{
					replaceItem(uniqueName, menuItem);
				}
			}
			catch (PL_EMenuItemNotFound mifnf) {}
		}
	}


	/**
	 * Enables or disables the menu item.
	 * @param uniqueName the uniquename of the menuitem of interest
	 * @param bool true = enabled, false = disabled
	 */
	public void SetEnabled(String uniqueName, boolean bool)
	{
		if (iItems.containsKey(uniqueName))
		{
			iItems.get(uniqueName).setEnabled(bool);
		}
	}

	/**
	 * Removes a list of unwanted menu items from the menu
	 * and removes the unwanted separators too so we do not get separators next to each other.
	 *
	 * @param hideMenuItems list of the unique names of menu items that we want to hide
	 */
	public void HideUnwantedMenuItems(ArrayList<String> hideMenuItems)
	{
	        // Remove all menuitems that we want to hide
		for (String uniqueName : hideMenuItems)
		{
			try
			{
				RemoveItem(uniqueName);
			}
			catch (PL_EMenuItemNotFound mifnf) {}
		}

		// Remove all double separators
		boolean foundSep = false;
		// Hidden components are skipped, so separators left adjacent by hidden items are detected.
		// In A, sep, hidden B, sep, C the second separator is hidden. Leading and trailing
		// separators are left as they are.
		for (int i = 0; i < getMenuComponentCount(); i++)
		{
			Component comp = getMenuComponent(i);
			if (comp.isVisible())
			{
				if (comp instanceof JSeparator)
				{
					if (foundSep)
					{
						RemoveSeparator((JSeparator)comp);
					}
					foundSep = true;
					continue;
				}
				foundSep = false;
			}
		}
	}

	/**
	 * Add all the extra menu items that are passed to us, in the order as
	 * they are received
	 *
	 * @param list entries holding the insert position (Integer) and the component to insert
	 */
	public void InsertExtraItems(ArrayList<Object[]> list)
	{
		for (Object[] item : list)
		{
			// item[0] must be an Integer and item[1] a Component. Later positions count the items
			// inserted before them.
			int order = ((Integer)item[0]).intValue();
			Component c = (Component)item[1];
			InsertItem(c,order);
		}
	}

	/**
	 * Undoes all the renames that have been done previously.
	 */
	protected void UndoRenames()
	{
		if  (iRenamed != null && !iRenamed.isEmpty())
		{
			for (String uniqueName : iRenamed.keySet())
			{
				JMenuItem item = (iItems.get(uniqueName));
				String oldName = iRenamed.get(uniqueName);
				item.setText(oldName);
			}

		}
		iRenamed = null;
	}

	/**
	 * Undoes all the replaced actions that have been done previously.
	 */
	protected void UndoReplacedAcs()
	{
		if (iReplacedAcs != null && !iReplacedAcs.isEmpty())
		{
			for (String uniqueName : iReplacedAcs.keySet())
			{
				JMenuItem item = iItems.get(uniqueName);
				Object oldAction = iReplacedAcs.get(uniqueName);
				if (oldAction instanceof Action)
				{
					// setAction copies text, accelerator and enabled state back from the restored
					// action.
					item.setAction((Action)oldAction);
				}
				else
				{
					// setAction(null) clears the text taken from the action, so the text is saved
					// and put back.
					String oldName = item.getText();
					item.setAction(null);
					item.setText(oldName);
				}
				item.setIcon(null);
			}
		}
		iReplacedAcs = null;
	}

	/**
	 * Undoes all removals that have been done previously.
	 */
	protected void UndoRemoved()
	{
		if (iRemoved != null && !iRemoved.isEmpty())
		{
			for (Component comp : iRemoved)
			{
				comp.setVisible(true);
			}
		}
		iRemoved = null;
	}

	/**
	 * Undoes all additons that have been done previously.
	 */
	protected void UndoAdded()
	{
		if (iInserted != null && !iInserted.isEmpty())
		{
			Iterator<Component> iter = iInserted.iterator();
			while (iter.hasNext())
			{
				Component currentInsert = iter.next();
				remove(currentInsert);
			}
		}
		iInserted = null;
	}

	/**
	 * Determines the last window in use.
	 */
	protected PL_TFrame getLastWindow()
	{
		// Returns the first displayable PL_TFrame in Frame.getFrames() order, or null if there is
		// none.
		PL_TFrame frame = null;
		// find the first PL_TFrame that's still displayable
		Frame[] frames = JFrame.getFrames();

		for(Frame i : frames)
		{
			if(i instanceof PL_TFrame && i.isDisplayable())
			{
				frame = (PL_TFrame)i;
				break;
			}
		}
		return frame;
	}

	public boolean isDefaultMenuBar()
	{
		return iDefaultMenuBar;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
	 */
	public void BGFree()
	{
		iInserted = null;
		iRenamed = null;
		iRemoved = null;
		super.removeAll();
	}

	public void replaceItem(String uniqueN, Action newAction) throws PL_EMenuItemNotFound
	{
		ReplaceAction(uniqueN, newAction);

	}
	public void replaceItem(String uniqueN, JMenuItem newMenuItem) throws PL_EMenuItemNotFound
	{
		if (!iItems.containsKey(uniqueN)) {
			throw new PL_EMenuItemNotFound(uniqueN);
		}
		JMenuItem menuItemToReplace = iItems.get(uniqueN);
		JMenuItem mi = null;
		int pos = -1;
		// Counts every component, and getItem gives null for non-items such as separators, so pos
		// is a component index valid for add.
		for (pos = 0; pos < getItemCount(); pos++) {
			mi = getItem(pos);
			if (mi != null && menuItemToReplace == mi) {
				break; // pos contains index of item to replace
			}
		}
		// If the item is not in this menu, nothing changes and no exception is thrown.
		if (pos < getItemCount()) { // item is found
			// The original stays hidden just after the new item and keeps its unique name. Reset
			// removes the new item and shows the original again.
			RemoveItem(uniqueN);
			InsertItem(newMenuItem, pos);
		}
	}

}
