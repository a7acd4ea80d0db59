package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPluginHandler;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 *
 * Plugin specific dialog to edit settings
 *
 */
public class PL_TUsersEditViewsDialog extends BG_TOptionDialog {

	/** Views to exclude from the settings selection */
	private final static String[] EXCLUDED_VIEWS = new String[] { "AA_PlateOverview", "XX_MilestonesOverview" };

	static
	{
		// Runs once when the class loads, before any instance translates its "accounts." keys.
		Loc.addDatabase("accounts");
	}

	// dependencies
	private PL_IPluginHandler mViewsHandler;

	private BG_TPageBox mRowsContainer;
	private List<PluginRow> mRows;

	/**
	 * Loads and filters the plugin list off the event thread; done() then builds the rows on the
	 * event thread. Nothing else sets mRows, so it stays null until done() succeeds.
	 */
	private class RetrievePluginsWorker extends SwingWorker<List<Plugin>, Void>
	{

		@Override
		protected List<Plugin> doInBackground() throws Exception
		{
			// The logged-in user, who may be an admin editing another account; mUser is the
			// account being edited. Each check below depends on which of the two it tests.
			A_TUser currentUser = UserInfo.getCurrentUser();

			// retrieve configuration data
			Map<String, Map<String, Object>> globalsMap = null;
			// A failure here leaves globalsMap null, so the worker returns an empty list and the
			// dialog shows no rows.
			try
			{
				globalsMap = mViewsHandler.getConfigServerData(true);

				for (String excludedView : EXCLUDED_VIEWS)
				{
					globalsMap.remove(excludedView);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			List<Plugin> plugins = new ArrayList<Plugin>();

			if (globalsMap != null)
			{
				// get the user id the plugin prefs belong to
				BG_TUserInfo userInfo = BG_TUserInfo.FromString(mUser.getName());
				// Settings are loaded for the edited user's id before the loop, which then queries
				// them per plugin with that same id.
				mViewsHandler.retrieveGlobalPluginSettings(userInfo.GetUserId());

				// now read all plugins
				for (Map<String, Object> pluginInfoMap : globalsMap.values())
				{
					String className = (String) pluginInfoMap.get("class");
					String sortAsName = (String) pluginInfoMap.get("sortAsName");
					String name = Loc.translate((String) pluginInfoMap.get("loc"));
					String type = (String) pluginInfoMap.get("type");
					BG_TImageIcon icon = BG_TImageIcon.LoadImageFor((String) pluginInfoMap.get("icon"));
					String category = (String) pluginInfoMap.get("category");

					if (type.indexOf('1') < 0)
					{
						// only plugins whose type contains '1' are listed
						continue;
					}
					// Tests the edited account: admin-only plugins are left out when editing a
					// non-admin account, whoever is editing.
					if (!mUser.isAdmin() && mViewsHandler.isAdministratorPlugin(className))
					{
						// In the edit dialog of a normal user, ignore all plugins marked as administrator plugin.
						// Admins can always edit settings of all plugins.
						continue;
					}
					// Tests the editor: a non-admin sees only plugins allowed in at least one of
					// roles 0 to 2; the loop stops at the first allowed role.
					if (!currentUser.isAdmin())
					{
						// In the edit dialog of a normal user, ignore all plugins that are not allowed by admins
						boolean pluginAllowed = false;
						for (int role = 0; role < 3 && !pluginAllowed; role++)
						{
							pluginAllowed |= mViewsHandler.isPluginAllowedByAdmins(userInfo.GetUserId(), className, role);
						}

						if (!pluginAllowed)
							continue;
					}

					// this should be the effective visibility state: if any view is visible, the plugin is visible
					boolean effectiveVisibilityState = false;
					// The checkbox starts from the level yes() writes back: the admin allowance
					// for an admin editor, otherwise the user's own visibility. Either is true if
					// any of roles 0 to 2 has it.
					if (currentUser.isAdmin())
					{
						for (int role = 0; role < 3 && !effectiveVisibilityState; role++)
						{
							effectiveVisibilityState |= mViewsHandler.isPluginAllowedByAdmins(userInfo.GetUserId(), className, role);
						}
					}
					else
					{
						for (int role = 0; role < 3 && !effectiveVisibilityState; role++)
						{
							effectiveVisibilityState |= mViewsHandler.isPluginVisible(userInfo.GetUserId(), className, role);
						}
					}

					// add item to list
					plugins.add(new Plugin(className, category, sortAsName, name, icon, effectiveVisibilityState));
				}

				// Sort list
				Collections.sort(plugins, new PluginComparator());
			}

			return plugins;
		}

		@Override
		protected void done()
		{
			// enable
			getYesButton().setEnabled(true);
			// stop throbber
			getThrobber().setVisible(false);

			try
			{
				// get() rethrows any exception from doInBackground, wrapped, and it is reported
				// below instead of filling rows.
				List<Plugin> plugins = get();
				setPlugins(plugins);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				Msg.exerr(
						PL_TUsersEditViewsDialog.this,
						Loc.translate("accounts.message.failedtogetviewsettings"),
						e.getLocalizedMessage(),
						e);
			}
		}
	}

	/**
	 * Opens the dialog only for one's own account or when the logged-in user is admin. The dialog
	 * is modal, so setVisible blocks until it closes.
	 */
	public static void editViews(Window parent, PL_IPluginHandler handler, A_TUser user)
	{
		A_TUser currentUser = UserInfo.getCurrentUser();

		if (user.equals(currentUser) || currentUser.isAdmin())
		{
			PL_TUsersEditViewsDialog dialog = new PL_TUsersEditViewsDialog(parent, handler, user);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		}
		else
		{
			Msg.err(parent, Loc.translate("accounts.message.actionnotallowed"), Loc.translate("accounts.info.adminmustchangeviewsofuser"));
		}
	}

	// A_TUser we edit views for
	private A_TUser mUser;

	/**
	 * Constructor.
	 *
	 * @param owner window to which this dialog is related (can be <code>null</code>)
	 * @param viewsHandler to control the plugin views
	 * @param user we want to edit views for
	 */
	private PL_TUsersEditViewsDialog(Window owner, PL_IPluginHandler viewsHandler, A_TUser user)
	{
		super(owner);

		setModal(true);
		setTitle(Loc.translate("accounts.title.editviews"));

		mViewsHandler = viewsHandler;
		mUser = user;

		// create panel to contain the rows of plugins
		mRowsContainer = new BG_TPageBox();
		mRowsContainer.setCacheSizeRequirements(true);
		mRowsContainer.setBorder(new EmptyBorder(6, 10, 10, 10));
		mRowsContainer.setOpaque(true);
		mRowsContainer.setBackground(UIManager.getColor("Table.background"));

		// create scrollable panel on top of the rows container
		BG_TScrollablePanel scrollPanel = new BG_TScrollablePanel();
		scrollPanel.setFillsViewportHeight(true);
		scrollPanel.setPreferredScrollableViewportHeight(470);
		scrollPanel.setLayout(new BorderLayout());
		scrollPanel.add(mRowsContainer, BorderLayout.CENTER);

		// create scroll pane together with scrollable panel
		BG_TScrollPane createScrollPane = new BG_TScrollPane(scrollPanel);
		createScrollPane.setPreferredWidth(400);

		// we want a title for the scroll pane
		BG_TTitledContainer pluginsContainer = new BG_TTitledContainer(Loc.translate("accounts.title.selectviews"), createScrollPane);

		// add to main content container
		JPanel mainContainer = new BG_TPageBox();
		mainContainer.add(pluginsContainer);
		this.setContent(mainContainer);

		// Yes stays disabled until done() runs, because yes() iterates mRows, which is built
		// there.
		getYesButton().setEnabled(false);

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

		// Let the dialog have some initial size
        pack();
        // However, don't let the dialog get smaller than it's preferred size
        // (which would mostly need to be extended by the rows to show anyway).
        setMinimumSize(getPreferredSize());

        // NOTE: we may want to center "this" or the parent (if one exists)
        setLocationRelativeTo(null);

        // start throbber
        getThrobber().setVisible(true);

        // now retrieve the plugins
        RetrievePluginsWorker worker = new RetrievePluginsWorker();
        // Started last so the buttons, throbber and rows container that done() touches already
        // exist.
        worker.execute();
	}

	@Override
	public void yes()
	{
		try
		{
			BG_TUserInfo userInfo = BG_TUserInfo.FromString(mUser.getName());

			// all configuration must be set to the same value
			String level = UserInfo.getCurrentUser().isAdmin() ? "admins" : "user";

			// The level written follows the editor, not the edited account: "admins" for an admin
			// editor, otherwise "user". Each checkbox value goes to all three configurations 0 to
			// 2, the same range the worker reads.
			for (PluginRow row : mRows)
			{
				String className = row.getPlugin().getClassName();
				boolean visible = row.getCheckBox().isSelected();
				for (int configuration = 0; configuration < 3; configuration++)
				{
					mViewsHandler.setPluginVisible(userInfo.GetUserId(), className, configuration, visible, level);
				}
			}

			// Stored once after every row is set, then listeners are notified.
			mViewsHandler.storeGlobalPluginSettings(userInfo.GetUserId());
			mViewsHandler.firePluginSettingsChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			Msg.err(PL_TUsersEditViewsDialog.this, Loc.translate("accounts.message.failedtoeditviewsettings"), e.getLocalizedMessage());
		}

		// Runs even after a failure, once the error message has been shown.
		super.yes();
	}

	private void setPlugins(List<Plugin> plugins)
	{
		// Adds rows in list order and starts a category header whenever the category changes, so
		// the list must be sorted by category or a header repeats.
		mRows = new ArrayList<PluginRow>();

		// iterate plugins
		String prevCategory = null;
		for (Plugin plugin : plugins)
		{
			String category = plugin.getCategory();
			// Objects.equals handles null: if the first plugins have a null category, no header is
			// added for them.
			if (!Objects.equals(prevCategory, category))
			{
				// new category
				if (prevCategory != null)
				{
					// if not the first add some space to the view
					mRowsContainer.add(Box.createVerticalStrut(10));
				}

				// A null category gives the key "pilot2.category.null".
				String categoryEntry = "pilot2.category." + category;
				// we have a new category
				mRowsContainer.add(new BG_TSoftLabel(Loc.translate(categoryEntry)), "Horizontal");

				// set as prev category
				prevCategory = category;
			}

			// create row with plugin
			PluginRow row = new PluginRow(plugin);

			// add to the rows container
			mRowsContainer.add(row, "Horizontal");

			// also add to internal list
			mRows.add(row);
		}

		// Trigger a relayout and a repaint
		mRowsContainer.revalidate();
		mRowsContainer.repaint();
	}

	/**
	 * Holds one listed plugin; active is the checkbox's initial state.
	 */
	private static class Plugin
	{
		private String mClassName;
		private String mCategory;
		private String mSortAsName;
		private String mName;
		private Icon mIcon;
		private boolean mActive;

		public Plugin(String className, String category, String sortAsName, String name, Icon icon, boolean active)
		{
			mClassName = className;
			mCategory = category;
			mSortAsName = sortAsName;
			mName = name;
			mIcon = icon;
			mActive = active;
		}

		public String getClassName()
		{
			return mClassName;
		}

		public String getCategory()
		{
			return mCategory;
		}

		public String getSortAsName()
		{
			return mSortAsName;
		}

		public String getName()
		{
			return mName;
		}

		public Icon getIcon()
		{
			return mIcon;
		}

		public boolean isActive()
		{
			return mActive;
		}
	}

	private static class PluginComparator implements Comparator<Plugin>
	{
		private List<String> mCategoriesOrder;

		public PluginComparator()
		{
			mCategoriesOrder = new ArrayList<>();
			mCategoriesOrder.add("view");
			mCategoriesOrder.add("cp");
			mCategoriesOrder.add("sad");
			mCategoriesOrder.add("cdi");
			mCategoriesOrder.add("tab");
			mCategoriesOrder.add("cloud");
			mCategoriesOrder.add("smartview");
			mCategoriesOrder.add("tool");
			mCategoriesOrder.add("accounts");
		}

		@Override
		public int compare(Plugin p1, Plugin p2)
		{
			// indexOf returns -1 for a category not in the list. Such plugins sort before all
			// listed categories and, sharing -1, only by sortAsName: unlisted "x"/"B" and "y"/"A"
			// come out "A" then "B".
			int cmp = Integer.compare(mCategoriesOrder.indexOf(p1.getCategory()), mCategoriesOrder.indexOf(p2.getCategory()));
			if (cmp != 0)
			{
				return cmp;
			}

			// Plain String.compareTo, so case matters: "Zeta" sorts before "alpha".
			return p1.getSortAsName().compareTo(p2.getSortAsName());
		}

	}

	/**
	 * One line per plugin: a 13-pixel indent, a checkbox without text, then the label with its
	 * icon.
	 */
	private static class PluginRow extends BG_TLineBox
	{
		private Plugin mPlugin;
		private BG_TCheckBox mCheckBox;

		public PluginRow(Plugin plugin)
		{
			mPlugin = plugin;
			mCheckBox = new BG_TCheckBox("");
			mCheckBox.setOpaque(false);
			mCheckBox.setSelected(plugin.isActive());

			JLabel label = new JLabel(plugin.getName());
			label.setIcon(plugin.getIcon());

			add(Box.createHorizontalStrut(13));
			add(mCheckBox);
			add(label);
		}

		public Plugin getPlugin()
		{
			return mPlugin;
		}

		public BG_TCheckBox getCheckBox()
		{
			return mCheckBox;
		}

	}

}
