package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_IPopupListener;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Listens to popup menu creation and creates the menu items for the current selection.
 * <p/>
 * TFSPopupListener is also capable of adding list of recently used tickets to the
 * "New task" and "Launch with..." menu items.
 */
class TGFS_TFSPopupListener implements FS_IPopupListener
{
	private TGFS_TFavorites iFavorites;

	private static final String TICKET_LOADING = "LOADING";
	private static final String TICKET_NO_RECENTLY_USED_TICKETS = "NOP";
	private static final String PROPERTY_OPERATION = "bgop";
	private static final TGFS_TTicketTaskNameFormatter iTicketTaskNameFormatter;

	static {
		iTicketTaskNameFormatter = new TGFS_TTicketTaskNameFormatter();
	}


	TGFS_TFSPopupListener(TGFS_TFavorites aFavorites)
	{
		iFavorites = aFavorites;
	}

	/**
	 * Called when the selection is changed.
	 * Returns array of JMenuItems that are to be added to the menu.
	 */
	public JMenuItem[] popupSelectionChanged(BG_TFileInfo[] aItemInfo)
	{
		// - return null if there's no array of items or if in array there is only one but null item
		if (aItemInfo == null) {
			return null;
		}

		// Only a single null element is rejected; longer arrays are not inspected.
		if (aItemInfo.length == 1 && aItemInfo[0] == null) {
			return null;
		}

		// - just create the menu, the rest will be taken care of
		return this.createMenuStructure();
	}

	/**
	 * Creates the menu action for the given ticket proxy.
	 */
	private LaunchTicketAction createActionForMenuItem(boolean aBoldTicketName, TGFS_ITicketProxy aProxy)
	{
		// This formatted text becomes iTaskName, which createMenuItems compares to build the
		// nested menus.
		String text = iTicketTaskNameFormatter.getString(aProxy);
		return new LaunchTicketAction(text, aProxy.getID(), aProxy.getTask().getName(), null, aProxy.getName(), aBoldTicketName);
	}

	/**
	 * Creates a menu structure for selected job or folder.
	 */
	private JMenuItem[] createMenuStructure()
	{
		// Shuttle mode gets one "Submit" menu, otherwise "New task" and "Launch with..."; the
		// array length must match the number of menus created below.
		boolean shuttleMode = TGFS_TUtl.isShuttleMode();
		JMenuItem[] menuItems = new JMenuItem[shuttleMode ? 1 : 2];
		int itemIndex = 0;

		// - . . . for Favorites and Shuttle differently
		if (shuttleMode)
			menuItems[itemIndex++] = this.createMenu(Loc.translate("tgf.cap.submit"), TGFS_TFavorites.Operation.Submit);
		else {
			menuItems[itemIndex++] = this.createMenu(Loc.translate("tgf.cap.newtask"), TGFS_TFavorites.Operation.Open);
			menuItems[itemIndex++] = this.createMenu(Loc.translate("tgf.cap.launchwith"), TGFS_TFavorites.Operation.Launch);
		}

		// - asynchronously retrieve a list of recently used tickets
		// - and add it to that "New task" menu
		J_TProxy proxy = iFavorites.GetMain().GetProxyProvider().GetJobProxy();
		String user = iFavorites.GetUser();
		// The menus are returned at once, each holding only the disabled loading item. The worker
		// fetches tickets off the event thread, and its done() runs on the event thread, where the
		// menus are changed.
		new RetrieveRecentlyUsedTicketsWorker(proxy, user, menuItems).execute();

		// - return the menu structure
		return menuItems;
	}

	/**
	 * Creates and returns a JMenu with a disabled "loading" item, a separator and
	 * the "New task" item.
	 */
	private JMenu createMenu(String aText, TGFS_TFavorites.Operation aOperation)
	{
		// - create LoadingTicketAction that is to be used on the menu item of the "New task" menu
		String loading = Loc.translate("tgc.men.loading");
		// This action is disabled, so its TICKET_LOADING command never reaches actionPerformed.
		LaunchTicketAction action = new LaunchTicketAction(loading, TICKET_LOADING, loading, null, null, false);
		action.setEnabled(false);

		// - construct corresponding MenuAction for the "New task"/"Submit" menu item
		AbstractAction menuAction = iFavorites.CreateNewTaskAction(aOperation, Loc.translate("tgf.men.mt"));
		menuAction.putValue(Action.SMALL_ICON, null);

		// - construct a MenuItem with that action (compare to #createMenuItems)
		JMenuItem menuItem = new TicketMenuItem(menuAction);
		menuItem.putClientProperty(PROPERTY_OPERATION, aOperation);

		// - construct the menu with text <aText> and with one JMenuItem initially constructed
		// - which will display that wait for tickets to load is in progress
		JMenu menu = new JMenu(aText);
		menu.putClientProperty(PROPERTY_OPERATION, aOperation);

		// - add LoadingTicketAction mentioned above
		menu.add(action);

		// - add "New task" action
		menu.addSeparator();
		menu.add(menuItem);

		return menu;
	}

	private List<JMenuItem> createMenuItems(TGFS_TFavorites.Operation aOperation, LaunchTicketAction[] aActions)
	{
		List<JMenuItem> menuItems = new ArrayList<JMenuItem>();

		// Only consecutive actions with equal iTaskName are grouped, so the order from sortTickets
		// decides nesting. For task names A, A, A, B the result is one JMenu "A" with three items,
		// then B at top level.
		for (int j = 0; j < aActions.length; j += 1) {
			if (aActions[j] != null) {
				String firstTitle = aActions[j].iTaskName;
				String secondTitle = j < aActions.length - 1 && aActions[j + 1] != null ? aActions[j + 1].iTaskName : "Q@#";

				// - create either top-level menu item without nesting:
				JMenuItem menuItem = new TicketMenuItem(aActions[j]);
				menuItem.putClientProperty(PROPERTY_OPERATION, aOperation);

				// - or nested inside JMenu
				if (firstTitle.equals(secondTitle)) {
					// - create menu with first two items that
					// - form a hierarchy and thus begin jMenu that
					// - leads to that hierarchy
					JMenu jMenu = new JMenu(firstTitle);
					menuItems.add(jMenu);
					jMenu.add(menuItem);
					// Consumes the second member of the group. The inner loop advances j once per
					// further member, so the outer loop resumes after the whole run.
					j += 1;
					menuItem = new TicketMenuItem(aActions[j]);
					menuItem.putClientProperty(PROPERTY_OPERATION, aOperation);
					jMenu.add(menuItem);

					// - add all elements that belong to that JMenu (if any)
					for (int k = j + 1; k < aActions.length && aActions[k] != null && firstTitle.equals(aActions[k].iTaskName); k += 1) {
						j += 1;
						menuItem = new TicketMenuItem(aActions[k]);
						menuItem.putClientProperty(PROPERTY_OPERATION, aOperation);
						jMenu.add(menuItem);
					}
				}
				else
					menuItems.add(menuItem);
			}
		}

		return menuItems;
	}

	/**
	 * Construcs LaunchTicketAction for each ticket given in aTickets depending on the
	 * boolean preference value of UseBoldTicketNames and tries to sort them.
	 */
	private void setRecentlyUsedTickets(JMenuItem[] aMenuItems, String[] aTickets)
	{
		// - create an array of LaunchTicketActions and set it initially to null
		LaunchTicketAction[] actions = null;
		int counter = 0;

		// - begin to try fill out the array of actions
		try {
			if (aTickets.length > 0) {
				// - retrieve a filter and current action set from main
				aTickets = TGFS_TFSPopupListener.sortTickets(aTickets);
				TGFS_TTicketFilterModel filterModel = iFavorites.GetMain().getTicketFilterModel();
				TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(iFavorites.GetMain().GetProxyProvider());
				Vector actionSet = iFavorites.GetMain().getActions().getCurrentAvailableActions();
				BG_TJFRef jobRef = iFavorites.GetMain().GetCurrJobFolder();
				String jobID = jobRef == null ? null : jobRef.GetJID();
				boolean boldTicketNames = useBoldTicketNames();

				// - construct TGFS_TTicketList and send it retrieved data
				TGFS_TTicketList ticketList = new TGFS_TTicketList(ticketMonitor, filterModel.getActiveTicketFilter(), actionSet, jobID);
				ticketList.setIncludeDefaultTickets(iFavorites.IsIncludeDefaultTickets());
				List filteredTics = ticketList.filterTickets(Arrays.asList(aTickets));

				// The list is released once filtering is done, because only the filtered result is
				// used afterwards.
				ticketList.BGFree();
				ticketList = null;

				// - fill in the array of actions with filtered tickets
				actions = new LaunchTicketAction[filteredTics.size()];
				for (Iterator it = filteredTics.iterator(); it.hasNext(); ) {
					TGFS_ITicketProxy iProxy = (TGFS_ITicketProxy) it.next();
					actions[counter++] = this.createActionForMenuItem(boldTicketNames, iProxy);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		//- if there are absolutely no filtered tickets then actions array has not been created yet
		//- and there is still counter of zero at that point
		//- and there is still no menu items set - so create a disabled menu item as a reply to this situation
		if (counter <= 0) {
			String text = Loc.translate("tgf.men.nrt");
			LaunchTicketAction action = new LaunchTicketAction(text, TICKET_NO_RECENTLY_USED_TICKETS, text, null, null, false);
			action.setEnabled(false);
			actions = new LaunchTicketAction[1];
			actions[0] = action;
		}

		// - add these menu items to that JMenu
		for (JMenuItem jMenuItem1 : aMenuItems) {
			// The operation stored on the menu in createMenu is copied onto each new item, because
			// actionPerformed reads it from the event source.
			TGFS_TFavorites.Operation operation = (TGFS_TFavorites.Operation) jMenuItem1.getClientProperty(PROPERTY_OPERATION);
			List<JMenuItem> jMenuItems = this.createMenuItems(operation, actions);
			JMenu jMenu = (JMenu) jMenuItem1;
			// Index 0 is the disabled loading item that createMenu added first. The new items are
			// inserted before the separator and the "New task" item. Every element of aMenuItems
			// must be a JMenu built by createMenu.
			jMenu.remove(0);
			int index = 0;
			for (JMenuItem jMenuItem : jMenuItems) {
				jMenu.insert(jMenuItem, index++);
			}

			// - repack the window of a displayed popup so that it fits the new items
			try {
				JPopupMenu popup = jMenu.getPopupMenu();
				// Repacking happens only while the popup is displayable, so an open menu grows to
				// fit the new items.
				if (popup.isDisplayable()) {
					Window wnd = SwingUtilities.getWindowAncestor(popup);
					if (wnd != null)
						wnd.pack();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns:
	 * True if bold ticket names should be used for the MenuItems.
	 */
	private static boolean useBoldTicketNames()
	{
		PL_TPreferenceModel preferenceModel = PL_TPreferenceModel.getInstance();

		Boolean boldTicketNames = (Boolean) preferenceModel.GetPreference(UserInfo.Who(), "UseBoldTicNames");

		// A missing preference means bold names.
		return boldTicketNames != null ? boldTicketNames.booleanValue() : true;
	}

	private static String[] sortTickets(String[] tickets)
	{
		String[] result = tickets;

		try {
			//  group the set of tickets, according to the part to the first '/' occurance
			Vector names = new Vector(tickets.length);

			for (int i = 0; i < tickets.length; i++) {
				// The search starts at 1, so a leading '/' does not end the group. "/a/b" gives
				// the group "/a/", and "grp/t1" gives "grp/". A ticket without a further '/' is
				// appended ungrouped.
				int index = tickets[i].indexOf('/', 1);

				if (index >= 0) {
					String groupName = tickets[i].substring(0, index + 1);
					boolean inserted = false;

					// find group name
					for (int pos = 0; pos < names.size(); pos++) {
						if (!((String) names.get(pos)).startsWith(groupName)) {
							continue;
						}
						pos++;

						while (pos < names.size() && ((String) names.get(pos)).startsWith(groupName)) {
							pos++;
						}

						if (pos >= names.size()) {
							names.addElement(tickets[i]);
						} else {
							names.insertElementAt(tickets[i], pos);
						}

						inserted = true;
						break;
					}

					// if group name doesn't exists 
					if (!inserted) {
						names.addElement(tickets[i]);
					}
				} else {
					names.addElement(tickets[i]);
				}
			}

			// Create and fill result
			result = new String[names.size()];
			names.toArray(result);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Action of a ticket menu item; launches the ticket with the operation of the selected menu item.
	 */
	private class LaunchTicketAction extends AbstractAction
	{
		private String iTaskName;
		private String iTicketName;
		private boolean iBoldTicketName;

		public LaunchTicketAction(String aLongTextAndTaskName, String aCommand, String aShortText, BG_TImageIcon aIcon, String aTicketName, boolean aBoldTicketName)
		{
			iTaskName = aLongTextAndTaskName;
			iTicketName = aTicketName;
			iBoldTicketName = aBoldTicketName;

			// - Command will contain a reference to that ticket so that the menu item can be recognized
			putValue(ACTION_COMMAND_KEY, aCommand);

			// - long description
			putValue(LONG_DESCRIPTION, aShortText);

			// - tooltip text
			putValue(SHORT_DESCRIPTION, aShortText);

			// - icon
			putValue(SMALL_ICON, aIcon);

			// - the text shown on the menu item
			putValue(NAME, this.getMenuItemText());
		}

		public String getMenuItemText()
		{
			String text = iTaskName;

			if (iTicketName != null) {
				text += " - " + iTicketName;
			}

			return text;
		}

		public String getMenuItemText(Color color)
		{
			if (iBoldTicketName) {
				// The mask drops the alpha byte, so only the RGB part goes into the HTML font
				// color.
				String rgb = Integer.toHexString(0xFFFFFF & color.getRGB());
				String text = "<html><font color=#" + rgb + '>' + iTaskName;

				if (iTicketName != null)
					text += " - <b>" + iTicketName + "</b>";

				return text + "</font></html>";
			}

			return this.getMenuItemText();
		}

		/**
		 * "Launch" is selected from the menu item or in other words its actionPerformed is
		 * called.
		 */
		public void actionPerformed(ActionEvent aE)
		{
			String command = aE.getActionCommand();

			if (!TICKET_NO_RECENTLY_USED_TICKETS.equals(command)) {
				//- retrieve menu item's operation and launch - apropriate ticket
				JMenuItem source = (JMenuItem) aE.getSource();
				TGFS_TFavorites.Operation operation = (TGFS_TFavorites.Operation) source.getClientProperty(PROPERTY_OPERATION);
				iFavorites.GoForIt(operation, command);
			}
		}
	}

	/**
	 * Representation of the following menu item:
	 * - <new task>/ Launch with...
	 * TicketMenuItem updates its text with the foreground color of the current selection state,
	 * so that the ticket name can be shown in bold if the preference so suggests.
	 */
	private class TicketMenuItem extends JMenuItem
	{
		public TicketMenuItem(Action aAction)
		{
			super(aAction);

			// The HTML font color overrides the look and feel's color, so the text is rebuilt with
			// the selection foreground while highlighted and the normal foreground otherwise.
			this.updateText(BG_TTheme.getMenuItemForeground(this));
		}

		public void menuSelectionChanged(boolean aIsIncluded)
		{
			super.menuSelectionChanged(aIsIncluded);

			this.updateText(aIsIncluded ? BG_TTheme.getMenuItemSelectionForeground(this) : BG_TTheme.getMenuItemForeground(this));
		}

		private void updateText(Color color)
		{
			final Action action = this.getAction();

			if (action instanceof LaunchTicketAction) {
				final LaunchTicketAction taskAction = (LaunchTicketAction) action;
				this.setText(taskAction.getMenuItemText(color));
			}
		}
	}

	private class RetrieveRecentlyUsedTicketsWorker extends SwingWorker<String[], Void>
	{
		private J_TProxy iJobProxy;
		private String iUser;
		private JMenuItem[] iMenuItems;

		public RetrieveRecentlyUsedTicketsWorker(J_TProxy aJobProxy, String aUser, JMenuItem[] aMenuItems)
		{
			//- assign given parameters
			super();

			// A null proxy, user or menu array throws here in createMenuStructure, before any
			// background work starts.
			iJobProxy = Objects.requireNonNull(aJobProxy);
			iUser = Objects.requireNonNull(aUser);
			iMenuItems = Objects.requireNonNull(aMenuItems);
		}

		protected String[] doInBackground() throws Exception
		{
			//- retrieve recently used tickets
			return iJobProxy.GetTicRecentlyUsed(iUser, 10);
		}

		protected void done()
		{
			String[] recentlyUsedTickets;

			try {
				// get() rethrows a failure of doInBackground. The fallback passes an empty array
				// so the loading item is still replaced, by the "no recently used tickets" item.
				recentlyUsedTickets = get();
				setRecentlyUsedTickets(iMenuItems, recentlyUsedTickets);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				//- if there was an error then make sure that the wait line about loading will be deleted
				//- anyway
				setRecentlyUsedTickets(iMenuItems, new String[0]);
			}
		}
	}
}
