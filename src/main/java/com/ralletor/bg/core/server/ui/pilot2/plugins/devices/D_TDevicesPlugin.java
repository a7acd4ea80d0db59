/*
 * Hosts several device views inside one plugin. A category selector and a view selector in a
 * navigation bar choose which lazily loaded sub-plugin fills the panel below the bar. init
 * registers the views as proxies, each with a class name, a label and a category, and wires both
 * selectors to handlers that end in restorePlugin. restorePlugin hides and detaches the previous
 * sub-plugin, loads the chosen one, rebuilds the panel and shows it; mPluginProxy then holds the
 * selection that the lifecycle, menu, toolbar, status and preference calls are forwarded to.
 * Preferences keep the selected view's class name and a per-class map of each sub-plugin's own
 * settings, which is also handed to a sub-plugin when it is first loaded.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TScopeButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.borders.BG_TGradientBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history.D_TCDIHistoryPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.timeline.D_TCDITimelinePlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.history.D_TKongsbergHistoryPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.timeline.D_TKongsbergTimelinePlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.overview.D_TDevicesOverviewPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.PL_TMQPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.plates.PL_TJobPlatesPlugIn;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class D_TDevicesPlugin extends PL_IPlugin {

	private JPanel mPanel;
	private BG_TParameterBox mNavigationBar;
	private D_TDeviceCategorySelector mDeviceCategorySelector;
	private D_TDevicePluginSelector mDevicePluginSelector;
	/**
	 * Registered views in display order; index 0, Overview, is the fallback SetUserPreferences
	 * uses for a non-map argument.
	 */
	private ArrayList<PluginProxy> mPluginProxies;
	private PL_TFrameContext mContext;
	/**
	 * Last map given to SetUserPreferences. Its PluginSettings entry seeds each sub-plugin when it
	 * loads, and GetUserPreferences starts from a copy of it.
	 */
	private Hashtable<String, Object> mPreferences;
	/**
	 * Currently displayed view, or null. When it is non-null its plugin has loaded, because
	 * restorePlugin drops a proxy whose plugin failed to load.
	 */
	private PluginProxy mPluginProxy;

	/**
	 * One shared forwarder, so the same instance can be removed from the old sub-plugin and added
	 * to the new one.
	 */
	private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();

	public void init(PL_IFrameContext iFrameContext) {
		try {
			mContext = (PL_TFrameContext) iFrameContext;
			mPluginProxies = new ArrayList<PluginProxy>();
			// Each proxy pairs a plugin class name with a label and a category key; only Overview
			// uses ALL.
			mPluginProxies.add(new PluginProxy(D_TDevicesOverviewPlugin.class.getCanonicalName(), "Overview", "ALL"));
			mPluginProxies.add(new PluginProxy(PL_TMQPlugin.class.getCanonicalName(), "Merge Queue", "CDI"));
			mPluginProxies.add(new PluginProxy(D_TCDITimelinePlugin.class.getCanonicalName(), "Expose Queue", "CDI"));
			mPluginProxies.add(new PluginProxy(PL_TJobPlatesPlugIn.class.getCanonicalName(), "Plates", "CDI"));
			mPluginProxies.add(new PluginProxy(D_TCDIHistoryPlugin.class.getCanonicalName(), "History", "CDI"));
			mPluginProxies.add(new PluginProxy(D_TKongsbergTimelinePlugin.class.getCanonicalName(), "Queue", "TAB"));
			mPluginProxies.add(new PluginProxy(D_TKongsbergHistoryPlugin.class.getCanonicalName(), "History", "TAB"));

			// Categories come out in first-seen order, so this list is ALL, CDI, TAB. Each key is
			// also the suffix of its translation key, for example devices.category.CDI.
			ArrayList<String> categoryClassNames = getCategories(mPluginProxies);
			String[] categoryClassNamesArray = new String[categoryClassNames.size()];
			categoryClassNames.toArray(categoryClassNamesArray);
			String[] categoryDisplayNamesArray = new String[categoryClassNames.size()];
			for (int i = 0; i < categoryClassNames.size(); i++) {
				categoryDisplayNamesArray[i] = Loc.translate("devices.category." + categoryClassNames.get(i));
			}
			mDeviceCategorySelector = new D_TDeviceCategorySelector(categoryClassNamesArray, categoryDisplayNamesArray);
			mDeviceCategorySelector.setCategory("ALL");
			// The view selector starts with the views of the ALL category, which here is only
			// Overview.
			ArrayList pluginProxies = getPluginProxies(mPluginProxies, "ALL");
			String[] pluginClassNames = new String[pluginProxies.size()];
			String[] pluginDisplayNames = new String[pluginProxies.size()];
			for (int i = 0; i < pluginProxies.size(); i++) {
				PluginProxy pluginProxy = (PluginProxy) pluginProxies.get(i);
				pluginClassNames[i] = pluginProxy.getClassName();
				pluginDisplayNames[i] = pluginProxy.getDisplayName();
			}
			mDevicePluginSelector = new D_TDevicePluginSelector(pluginClassNames, pluginDisplayNames);

			mNavigationBar = new BG_TParameterBox(11);
			// On Mac OS X the bar gets a one-pixel bottom line over a gradient, with padding 4
			// top, 8 left, 4 bottom and 6 right. The line is a darker grey on the listed releases,
			// and its shade also depends on QUARTZ_RENDERING. Other systems use the theme's title
			// border.
			if (BG_TSystem.MAC_OS_X) {
				Border topLine;
				if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
						|| BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
					topLine = new MatteBorder(0, 0, 1, 0, BG_TSystem.QUARTZ_RENDERING ? new Color(139, 139, 139)
							: new Color(157, 157, 157));
				}
				else {
					topLine = new MatteBorder(0, 0, 1, 0, BG_TSystem.QUARTZ_RENDERING ? new Color(185, 185, 185)
							: new Color(197, 197, 197));
				}
				Border border = new CompoundBorder(topLine, new BG_TGradientBorder());
				border = new CompoundBorder(border, new EmptyBorder(4, 8, 4, 6));
				mNavigationBar.setBorder(border);
			}
			else {
				Border border = new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(1, 2, 3, 2));
				mNavigationBar.setBorder(border);
			}

			// The children go in this order: category selector, 23-pixel strut, glue, view
			// selector, glue. The filler loop below reads indices 0 to 2 and relies on this order.
			mNavigationBar.add(mDeviceCategorySelector);
			mNavigationBar.add(Box.createHorizontalStrut(23));
			mNavigationBar.add(Box.createGlue());
			mNavigationBar.add(mDevicePluginSelector);
			mNavigationBar.add(Box.createGlue());

			// calculate initial size of the filler
			int size = 0;
			// Adds the preferred widths of the first three children, then 10 and 23. With a
			// 120-pixel category selector and zero-width glue this gives 120 + 23 + 0 + 10 + 23 =
			// 176.
			for (int i = 0; i < 3; i++) {
				Component component = mNavigationBar.getComponent(i);
				Dimension preferredSize = component.getPreferredSize();
				size += preferredSize.width;
			}
			size += 10; // for glue comp
			size += 23; // for the strut
			// The strut's width is this fixed amount plus the bar's horizontal offset in its
			// window, and it is recomputed on each layout.
			mNavigationBar.add(new TrackingHorizontalStrut(mNavigationBar, size));
			
			
			// One group makes the quick filter toggles mutually exclusive, and all of them start
			// unselected.
			ButtonGroup buttonGroup = new ButtonGroup();
			JPanel filterButtonsPanel = new BG_TParameterBox(4);			
			if (BG_TSystem.MAC_OS_X) {
				Border topLine = new MatteBorder(0, 0, 1, 0, new Color(139, 139, 139));
				Border border = new CompoundBorder(topLine, new BG_TGradientBorder());
				border = new CompoundBorder(border, new EmptyBorder(4, 8, 4, 6));
				filterButtonsPanel.setBorder(border);
			}
			else {
				Border border = new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(1, 2, 3, 2));
				filterButtonsPanel.setBorder(border);
			}
			JLabel filterButtonsLabel = new JLabel("Quick Filters:");
			filterButtonsLabel.putClientProperty("JComponent.sizeVariant", "small");
			filterButtonsLabel.setForeground(new Color(92, 92, 92));
			filterButtonsPanel.add(filterButtonsLabel);
			filterButtonsPanel.add(createScopeButton("Jobs Exposed Today", buttonGroup, false));
			filterButtonsPanel.add(createScopeButton("Failed Jobs", buttonGroup, false));
			filterButtonsPanel.add(createScopeButton("Failed HD Jobs", buttonGroup, false));
			
			JPanel content = new JPanel();
			content.setLayout(new BorderLayout());
			content.add(mNavigationBar, BorderLayout.NORTH);
			content.add(filterButtonsPanel, BorderLayout.CENTER);
			
			// Listeners are attached last, so the setCategory call above runs before any handler
			// exists and selects no plugin.
			mDeviceCategorySelector.addPropertyChangeListener("category",
					new CategoryChangeHandler());
			mDevicePluginSelector.addPropertyChangeListener("pluginClassName",
					new PluginChangeHandler());
		}
		catch (Exception ex) {
			// Any exception is printed and swallowed, and fields not yet assigned stay null.
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing without a selected sub-plugin. mPluginProxy is only set by restorePlugin,
	 * through SetUserPreferences or a selector change, and is null when loading it failed.
	 */
	@Override
	public void show() {
		if (mPluginProxy == null) {
			return;
		}
		// clear any filter left on the selected sub plugin's search handler
		PL_ISearchHandler pluginSearchHandler = mPluginProxy.getPlugin().getSearchHandler();
		if (pluginSearchHandler != null) {
			pluginSearchHandler.applyFilter(null, null);
		}
		mPluginProxy.getPlugin().show();
	}

	@Override
	public void hide() {
		if (mPluginProxy != null) {
			mPluginProxy.getPlugin().hide();
		}
	}

	@Override
	public void destroy() {
		// Only proxies whose plugin has loaded are destroyed; the isLoaded check keeps getPlugin
		// from loading a plugin just to destroy it.
		for (PluginProxy pluginProxy : mPluginProxies) {
			if (pluginProxy.isLoaded()) {
				pluginProxy.getPlugin().destroy();
			}
		}
	}

	@Override
	public JPanel getPanel() {
		// The same panel instance is reused and emptied on each call, so the host keeps one
		// component while restorePlugin swaps the center to the current sub-plugin's panel.
		if (mPanel == null) {
			mPanel = new JPanel();
		}
		mPanel.removeAll();

		mPanel.setLayout(new BorderLayout());
		mPanel.add(mNavigationBar, BorderLayout.NORTH);
		if (mPluginProxy != null) {
			JPanel panel = mPluginProxy.getPlugin().getPanel();
			mPanel.add(panel, BorderLayout.CENTER);
		}
		return mPanel;
	}

	@Override
	public String getStatus() {
		// This status call and the menu, toolbar, extra-menu and monitor calls below all delegate
		// to the selected sub-plugin. With no selection they fall back to the base class, an empty
		// array or false.
		if (mPluginProxy == null) {
			return super.getStatus();
		}
		return mPluginProxy.getPlugin().getStatus();
	}

	@Override
	public Action GetActionForMenuItem(String iStr) {
		if (mPluginProxy == null) {
			return super.GetActionForMenuItem(iStr);
		}
		return mPluginProxy.getPlugin().GetActionForMenuItem(iStr);
	}

	@Override
	public Object[] getToolbarItems() {
		if (mPluginProxy == null) {
			return new Object[0];
		}
		return mPluginProxy.getPlugin().getToolbarItems();
	}

	@Override
	public Hashtable<String, ArrayList<Object[]>> GetExtraMenuItems() {
		if (mPluginProxy == null) {
			return super.GetExtraMenuItems();
		}
		return mPluginProxy.getPlugin().GetExtraMenuItems();
	}

	@Override
	public Object GetUserPreferences() {
		Hashtable t = null;
		// Starts from a shallow copy of the last restored map, so keys this class does not manage
		// are kept.
		if (mPreferences == null) {
			t = new Hashtable();
		}
		else {
			t = new Hashtable(mPreferences);
		}
		// With no selection, any SelectedView from the restored map is kept as it is.
		if (mPluginProxy != null) {
			t.put("SelectedView", mPluginProxy.getClassName());
		}
		// PluginSettings is replaced by a fresh map seeded with the saved entries, and then each
		// loaded sub-plugin overwrites its own entry. For example, saved {A: a, B: b} with only A
		// loaded and returning c gives {A: c, B: b}.
		Hashtable pluginPreferences = (Hashtable) t.get("PluginSettings");
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		t.put("PluginSettings", p);
		if (pluginPreferences != null) {
			p.putAll(pluginPreferences);
		}
		for (PluginProxy pluginProxy : mPluginProxies) {
			if (pluginProxy.isLoaded()) {
				Object preferences = pluginProxy.getPlugin().GetUserPreferences();
				// A null result leaves the saved entry in place rather than removing it.
				if (preferences != null) {
					p.put(pluginProxy.getClassName(), preferences);
				}
			}
		}
		return t;
	}

	@Override
	public void SetUserPreferences(Object o) {
		if (o instanceof Hashtable) {
			// The map is kept so sub-plugins loaded later receive their saved settings.
			mPreferences = (Hashtable<String, Object>) o;

			String selectedView = (String) mPreferences.get("SelectedView");
			if (selectedView == null || getPluginProxy(selectedView) == null) {
				// A map without "SelectedView", or naming no registered view, also opens Overview.
				selectedView = D_TDevicesOverviewPlugin.class.getCanonicalName();
			}
			// restorePlugin leaves mPluginProxy null if the plugin fails to load; the selectors
			// are then left as they were.
			restorePlugin(selectedView);
			if (mPluginProxy != null) {
				// The category is set before the view list is rebuilt and the view is selected, so
				// the view selector lists the views of the restored view's category.
				mDeviceCategorySelector.setCategory(mPluginProxy.getCategory());
				updateDevicePluginSelector(mPluginProxy.getCategory());
			}
			if (mPluginProxy != null) {
				mDevicePluginSelector.setPluginClassName(mPluginProxy.getClassName());
			}

			// The selected sub-plugin gets its entry from PluginSettings, or null when there is
			// none; getPlugin already handed it the same entry when it first loaded.
			if (mPluginProxy != null && mPluginProxy.isLoaded()) {
				Hashtable pluginPreferences = (Hashtable) mPreferences.get("PluginSettings");
				Object pluginName2Preferences = null;
				if (pluginPreferences != null) {
					pluginName2Preferences = pluginPreferences.get(mPluginProxy.getClassName());
				}
				mPluginProxy.getPlugin().SetUserPreferences(pluginName2Preferences);
			}
		}
		else {
			// Any non-map value, null included, falls back to the first registered view, Overview,
			// and passes it null settings.
			restorePlugin(mPluginProxies.get(0).getClassName());
			if (mPluginProxy != null) {
				mDeviceCategorySelector.setCategory(mPluginProxy.getCategory());
				updateDevicePluginSelector(mPluginProxy.getCategory());
			}
			if (mPluginProxy != null) {
				mDevicePluginSelector.setPluginClassName(mPluginProxy.getClassName());
			}

			if (mPluginProxy != null && mPluginProxy.isLoaded()) {
				mPluginProxy.getPlugin().SetUserPreferences(null);
			}
		}
	}

	@Override
	public boolean ShowMonitor() {
		if (mPluginProxy == null) {
			return false;
		}
		else {
			return mPluginProxy.getPlugin().ShowMonitor();
		}
	}

	/**
	 * Builds a small toggle styled by BG_TScopeButtonUI and adds it to the group, so selecting one
	 * toggle clears the others.
	 */
	private JToggleButton createScopeButton(String text, ButtonGroup buttonGroup, boolean selected) {
		JToggleButton button = new JToggleButton(text);
		button.setUI(new BG_TScopeButtonUI());
	
		button.putClientProperty("JComponent.sizeVariant", "small");
		button.setSelected(selected);
		buttonGroup.add(button);
		return button;
	}
	static {
		// Registers the devices translation database once, when the class loads, before init
		// translates the devices.category keys.
		Loc.addDatabase("devices");
	}
	/**
	 * Linear lookup by exact class name. A null or unregistered name gives null, which
	 * SetUserPreferences uses to fall back to Overview.
	 */
	private PluginProxy getPluginProxy(String name) {
		if (name == null) {
			return null;
		}
		for (PluginProxy pluginProxy : mPluginProxies) {
			if (name.equals(pluginProxy.getClassName())) {
				return pluginProxy;
			}
		}
		return null;
	}

	/**
	 * Distinct categories in first-seen order; contains skips duplicates.
	 */
	private static ArrayList<String> getCategories(ArrayList<PluginProxy> pluginProxies) {
		ArrayList<String> result = new ArrayList<String>();
		for (PluginProxy pluginProxy : pluginProxies) {
			String category = pluginProxy.getCategory();
			if (!result.contains(category)) {
				result.add(category);
			}
		}
		return result;
	}

	/**
	 * Keeps registration order. Matching is exact, so an unknown or null category gives an empty
	 * list.
	 */
	private static ArrayList<PluginProxy> getPluginProxies(ArrayList<PluginProxy> pluginProxies, String category) {
		ArrayList<PluginProxy> result = new ArrayList<PluginProxy>();
		for (PluginProxy pluginProxy : pluginProxies) {
			if (pluginProxy.getCategory().equals(category)) {
				result.add(pluginProxy);
			}
		}
		return result;
	}

	/**
	 * Leaves mPluginProxy null when pluginClassName matches no registered proxy or its plugin
	 * fails to load. The old plugin is hidden and detached first, so only the current plugin's
	 * events are forwarded.
	 */
	private void restorePlugin(String pluginClassName) {
		// The previous plugin is hidden and detached; an exception there is printed so the switch
		// still goes ahead.
		if (mPluginProxy != null && mPluginProxy.isLoaded()) {
			try {
				mPluginProxy.getPlugin().hide();
				mPluginProxy.getPlugin().removePropertyChangeListener(mPropertyChangeHandler);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		mPluginProxy = getPluginProxy(pluginClassName);
		// getPlugin loads on first use, and a null result means loading failed. The proxy is then
		// dropped so callers never see an unloaded selection.
		if (mPluginProxy != null && mPluginProxy.getPlugin() == null) {
			mPluginProxy = null;
		}
		PL_ISearchHandler pluginSearchHandler = (mPluginProxy != null) ? mPluginProxy.getPlugin().getSearchHandler() : null;
		if (pluginSearchHandler != null) {
			// after any changes, the filter field displays an empty field.
			pluginSearchHandler.applyFilter(null,null);
		}
		// getPanel rebuilds the panel with the new plugin's panel in the center; revalidate and
		// repaint make the swap visible.
		JPanel panel = getPanel();
		panel.revalidate();
		panel.repaint();
		if (mPluginProxy != null) {
			// The forwarder is attached before show, so property changes fired while the plugin
			// shows reach this plugin's listeners.
			mPluginProxy.getPlugin().addPropertyChangeListener(mPropertyChangeHandler);
			mPluginProxy.getPlugin().show();
		}
	}

	/**
	 * Both selector handlers end here. The fixed FALSE and TRUE values carry no data; the event
	 * only signals that the selection changed.
	 */
	private void pluginSelected(String pluginClassName) {
		restorePlugin(pluginClassName);
		// notify listeners that the selected plugin has changed
		firePropertyChange("plugin", Boolean.FALSE, Boolean.TRUE);
	}

	/**
	 * Builds the same parallel arrays of class names and labels, in registration order, as init
	 * and CategoryChangeHandler do.
	 */
	private void updateDevicePluginSelector(String category) {
		ArrayList pluginProxies = getPluginProxies(mPluginProxies, category);
		String[] pluginClassNames = new String[pluginProxies.size()];
		String[] pluginDisplayNames = new String[pluginProxies.size()];
		for (int i = 0; i < pluginProxies.size(); i++) {
			PluginProxy pluginProxy = (PluginProxy) pluginProxies.get(i);
			pluginClassNames[i] = pluginProxy.getClassName();
			pluginDisplayNames[i] = pluginProxy.getDisplayName();
		}
		mDevicePluginSelector.setDevicePlugins(pluginClassNames, pluginDisplayNames);
	}

	private class PropertyChangeHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent e) {
			// Re-fires each sub-plugin event from this plugin with its name and values unchanged.
			firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
		}
	};

	private class CategoryChangeHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent e) {
			// A category change refills the view selector and then selects the first view. The
			// selector's category keys come from the proxies, so each key it offers has at least
			// one view.
			String category = (String) e.getNewValue();
			ArrayList pluginProxies = getPluginProxies(mPluginProxies, category);
			String[] pluginClassNames = new String[pluginProxies.size()];
			String[] pluginDisplayNames = new String[pluginProxies.size()];
			for (int i = 0; i < pluginProxies.size(); i++) {
				PluginProxy pluginProxy = (PluginProxy) pluginProxies.get(i);
				pluginClassNames[i] = pluginProxy.getClassName();
				pluginDisplayNames[i] = pluginProxy.getDisplayName();
			}
			mDevicePluginSelector.setDevicePlugins(pluginClassNames, pluginDisplayNames);
			mNavigationBar.revalidate();
			mNavigationBar.repaint();
			mDevicePluginSelector.setPluginClassName(pluginClassNames[0]);
			pluginSelected(pluginClassNames[0]);
		}
	};

	private class PluginChangeHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent e) {
			// The new value is the chosen class name and is passed on unchanged, so a name that
			// matches no proxy clears the selection.
			String pluginClassName = (String) e.getNewValue();
			pluginSelected(pluginClassName);
		}
	};

	/**
	 * Holds a view's registration data and loads its plugin on first request.
	 */
	private class PluginProxy {

		private String mClassName;
		private String mCategory;
		private String mName;
		private PL_IPlugin mPlugin;

		public PluginProxy(String className, String name, String category) {
			mClassName = className;
			mName = name;
			mCategory = category;
		}

		public String getClassName() {
			return mClassName;
		}

		public String getDisplayName() {
			return mName;
		}

		public String getCategory() {
			return mCategory;
		}

		/**
		 * Loads the class by name through PL_TClassLoader with one PL_IFrameContext constructor
		 * argument, then calls init and hands over the saved settings for that class. On any
		 * failure, including an object that is not a plugin, an error is shown and mPlugin stays
		 * null, so the next call tries to load again.
		 */
		public PL_IPlugin getPlugin() {
			if (mPlugin == null) {
				PL_IPlugin plugin = null;
				try {
					Class[] paramClass = new Class[] { PL_IFrameContext.class };
					Object[] arguments = new Object[] { mContext };
					Object obj = PL_TClassLoader.LoadObject4Class(mClassName, paramClass, arguments);
					if (obj instanceof PL_IPlugin) {
						plugin = (PL_IPlugin) obj;
						plugin.init(mContext);
						Hashtable pluginSettings = (mPreferences != null) ? (Hashtable) mPreferences.get("PluginSettings") : null;
						plugin.SetUserPreferences((pluginSettings != null) ? pluginSettings.get(mClassName) : null);
					}
					else {
						Msg.error(null, Loc.translate("p.err.EXC_PLUGIN_UNEXPCLS", mClassName), new Object[0]);
					}
				}
				catch (Throwable e) {
					e.printStackTrace();
					Msg.error(null, Loc.translate("p.err.LOAD_PLUGIN", mClassName, e.toString()), e);
				}
				mPlugin = plugin;
			}
			return mPlugin;
		}

		/**
		 * True only after a load has succeeded; unlike getPlugin it never triggers loading.
		 */
		public boolean isLoaded() {
			return mPlugin != null;
		}
	};

	/**
	 * Zero-height filler whose width follows the tracked component's position in its window.
	 */
	private class TrackingHorizontalStrut extends JComponent {

		private Component mComponent;
		private int mAdditionalWidth;

		public TrackingHorizontalStrut(Component mComponent, int additionalWidth) {
			this.mComponent = mComponent;
			this.mAdditionalWidth = additionalWidth;
		}
		
		/**
		 * The width is the tracked component's x offset in its window plus the fixed extra width.
		 * For example, a bar 40 pixels from the window's left edge with 176 extra gives 216.
		 */
		public Dimension getPreferredSize() {
			
			Window windowAncestor = SwingUtilities.getWindowAncestor(mComponent);
			Point point = new Point(0,0);
			point = SwingUtilities.convertPoint(mComponent, point, windowAncestor);
			int width;
			width = point.x + mAdditionalWidth;
			return new Dimension(width, 0);
		}

		/**
		 * Maximum equals preferred, so a box layout cannot stretch the strut beyond it.
		 */
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
	};
}
