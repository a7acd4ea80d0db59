package com.ralletor.bg.core.server.containerserver.wizard;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/** Pilot v2 plugin. */
public class CW_TPilotPlugin extends PL_IPlugin
{
	/** The panel. */
	private CW_TContainerPanel iContainerPanel;
	
	/** Toolbar items. */
	private Object[] iToolbarItems;

	/** Called to initialize the plug-in. */
	public void init(PL_IFrameContext context)
	{
		iContainerPanel = new CW_TContainerPanel();
		// The listeners are attached before the current values are copied, so no change made after
		// this point is missed.
		iContainerPanel.addPropertyChangeListener("status", new StatusChangedHandler());
		iContainerPanel.addPropertyChangeListener("busy", new BusyChangedHandler());
		setStatus(iContainerPanel.getStatus());
		setBusy(iContainerPanel.isBusy());
	}

	/** Return the tool menu items. */
	public JMenu[] getToolMenus()
	{
		CW_TContainerPanel comp = (CW_TContainerPanel)getPanel();
		JMenu fileMenu = new JMenu(Loc.translate("cw.m.file"));
		// Icons are removed from the menu items only; the toolbar uses the same actions.
		fileMenu.add(comp.GetAction("new")).setIcon(null);
		fileMenu.add(comp.GetAction("delete")).setIcon(null);		
		fileMenu.addSeparator();
		fileMenu.add(comp.GetAction("properties")).setIcon(null);
		
		// A null keystroke means there is no alternate delete key. WHEN_IN_FOCUSED_WINDOW makes
		// the key work without the menu being open.
		KeyStroke ks = BG_TSwingUtilities.getAlternateDeleteKeyStroke();
		if (ks != null)
		{
			InputMap accelerator = fileMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			accelerator.put(ks, "delete");
			fileMenu.getActionMap().put("delete", comp.GetAction("delete"));
		}
		
		JMenu editMenu = new JMenu(Loc.translate("cw.m.edit"));
		editMenu.add(comp.GetAction("Relocate"));
		editMenu.add(comp.GetAction("refresh"));
		ks = BG_TSwingUtilities.getAlternateRefreshKeyStroke();
		if (ks != null)
		{
			InputMap accelerator = editMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			accelerator.put(ks, "refresh");
			editMenu.getActionMap().put("refresh", comp.GetAction("refresh"));
		}

		return new JMenu[]{fileMenu, editMenu};
	}

	/** Return the toolbar items. */
	public Object[] getToolbarItems()
	{
		// The items are built once and cached, so later calls return the same array and actions.
		if (iToolbarItems == null)
		{
			CW_TContainerPanel comp = (CW_TContainerPanel)getPanel();
			List<Object> items = new ArrayList<Object>();
			items.add(new BG_TActionAdapter(comp.GetAction("new"), Loc.translate("containerserver.tbi.NEW_CONTAINER")));
			items.add(null);
			items.add(comp.GetAction("delete"));
			items.add(comp.GetAction("properties"));
			// The glue pushes the search field to the trailing edge.
			items.add(Box.createHorizontalGlue());
			items.add(comp.getSearchField());
			
			iToolbarItems = new Object[items.size()];
			items.toArray(iToolbarItems);
		}
		return iToolbarItems;
	}

	/** Retrun the user preferences object. */
	public Object GetUserPreferences()
	{
		Map<String, Object> prefs = new Hashtable<String, Object>();
		// SetUserPreferences reads back the same "table" key.
		prefs.put("table", iContainerPanel.getTable().getPreferences());
		return prefs;
	}
	/** Set user preferences. */
	@SuppressWarnings("unchecked") 
	public void SetUserPreferences(Object prefs)
	{
		// Any preferences object that is not a Map is ignored.
		if (prefs instanceof Map<?, ?>)
		{
			Map<String, Object> map = (Map<String, Object>)prefs;
			iContainerPanel.getTable().setPreferences(map.get("table"));
		}
	}

	/** Return the action for a menu item. */
	public Action GetActionForMenuItem(String name)
	{
		CW_TContainerPanel comp = (CW_TContainerPanel)getPanel();
		return comp.GetAction(name);
	}
	
	/** Will be called to show or hide the panel. */
	public void show()		
	{
	}
	/** Will be called to show or hide the panel. */
	public void hide()	
	{
	}

	/** Will be called to destroy the viewer should be closed. Good cleanup point. */
	public void destroy()
	{
		// The null check lets destroy run more than once. Afterwards getPanel returns null.
		if (iContainerPanel != null)
		{
			iContainerPanel.dispose();
			iContainerPanel = null;
		}
	}

	/** Return the panel that will be the main GUI of the plugin. */
	public JPanel getPanel()
	{
		return iContainerPanel;
	}
	
	/** Return a search handler or null if no search handler is supported. */
	public PL_ISearchHandler getSearchHandler()
	{
		// Valid only between init and destroy, while iContainerPanel is set.
		return iContainerPanel.getSearchHandler();
	}

	/** Should return true if the UI should be surrounded with the standard panel border. */
	public boolean usePanelBorder()
	{
		return false;
	}

	/** Should return true if the pilot window wants to use a native toolbar (Mac). */
	public boolean useNativeToolbar()
	{
		return true;
	}
	
	/** Return true if the viewer supports the status bar. */
	public boolean useStatusBar()
	{
		return true;
	}	
	
	/** Return the menu icon. */
	public String getMenuIcon()
	{
		return "menu_container";
	}

	
	/** Called when the status of the panel is changed. */
	private class StatusChangedHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			CW_TPilotPlugin.this.setStatus((String)event.getNewValue());
		}
	}
	
	/** Called when the busy flag is changed. */
	private class BusyChangedHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			// The "busy" property must carry a Boolean; a null value would fail on unboxing.
			CW_TPilotPlugin.this.setBusy(((Boolean)event.getNewValue()).booleanValue()); 
		}
	}	
}
