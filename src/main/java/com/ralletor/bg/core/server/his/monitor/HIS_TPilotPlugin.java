package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * HIS_TPilotPlugin is the Pilot plugin that shows the task history to the end-user.
 */
public class HIS_TPilotPlugin
	extends PL_IPlugin
{
	/**
	 * Registered once at class load, so the translations exist before the panel or toolbar call
	 * Loc.translate.
	 */
	static
	{
		Loc.addDatabase("his");
		Loc.addDatabase("tasks");
		Loc.addDatabase("tasksplugin");
	}
	
	private JPanel iPanel;
	private HIS_TController iController;
	private Object[] iToolbarItems;
	
	/**
	 * Create the plugin. All code is handled in init().
	 */
	public HIS_TPilotPlugin()
	{
	}

	/**
	 * Initialize the plugin and start the controller.
	 * @param pContext The pilot frame context.
	 */
	public void init(
		PL_IFrameContext pContext)
	{
		// The controller must exist before createPanel(), which reads its panel. start() runs only
		// after the panel is wired.
		iController = new HIS_TController(pContext.GetProxyProvider());
		iPanel = createPanel();
		iController.start();
	}
	
	/**
	 * Show the plugin after construction and every time it is shown.
	 */
	public void show()
	{
	}

	/**
	 * Hide the plugin. Can be shown again later. 
	 */
	public void hide()
	{
	}
	
	/**
	 * Release all plugin resources. Called by framework when 
	 * unloading the plugin. 
	 */
	public void destroy()
	{
		if(iPanel != null)
		{
			// Frees from the enclosing frame's root pane when there is one, otherwise from the
			// panel's parent.
			JFrame f = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, iPanel);
			if(f != null)
				BG_TFree.BGFree(f.getRootPane());
			else
				BG_TFree.BGFree(iPanel.getParent());
		}
		if(iController != null)
		{
			iController.BGFree();
		}
		// After destroy(), getPanel() would create a new panel from a null controller.
		iPanel = null;
		iController = null;
		iToolbarItems = null;
	}

	/**
	 * Shows the history view.
	 * @return Panel where the history is shown.
	 */
	public JPanel getPanel()
	{
		// Recreating the panel registers the status and busy listeners again and calls
		// iController.init() again.
		if(iPanel == null)
		{
			iPanel = createPanel();
		}
		return iPanel;
	}
	
	/**
	 * Return the handler that routes the keyboard events.
	 */
	public PL_ISearchHandler getSearchHandler()
	{
		return iController.getSearchHandler();
	}

	public boolean usePanelBorder()
	{
		return false;
	}

	public boolean useNativeToolbar()
	{
		return true;
	}
	
	public boolean useStatusBar()
	{
		return true;
	}
	
	public JMenu[] getToolMenus()
	{
		return iController.getMenus();
	}

	public Object[] getToolbarItems()
	{
		// Built once and cached. Index 1 of the controller actions becomes the report button, and
		// the glue pushes the search field to the right edge.
		if(iToolbarItems == null)
		{
			Action[] actions = iController.getActions(); 
			List<Object> toolbarItemList = new ArrayList<Object>();
			toolbarItemList.add(new BG_TActionAdapter(actions[1], 
													  Loc.translate("his.toolbar.report"), 
													  BG_TImageIcon.LoadImageFor("xml_report_menu")));
			
			toolbarItemList.add(Box.createHorizontalGlue());
			toolbarItemList.add(iController.getSearchField());
			
			iToolbarItems = new Object[toolbarItemList.size()];
			toolbarItemList.toArray(iToolbarItems);
		}
		
		return iToolbarItems;
	}

	/**
	 * Get the action for a Pilot menu command.
	 * @param pCommandID Command name of the action
	 * @return the retrieved action.
	 */
	public Action GetActionForMenuItem(String pCommandID)
	{
		if("find".equals(pCommandID))
		{
			return iController.getScopeBar().getFindAction();
		}
		else if("search".equals(pCommandID))
		{
			return iController.getScopeBar().getSearchAction();
		}
		else if("viewsearchcriteria".equals(pCommandID))
		{
			return iController.getScopeBar().getToggleSearchCriteriaAction();
		}
		else if("delete".equals(pCommandID))
		{
			// Delete is mapped to the controller action at index 11.
			return iController.getAction(11);
		}
		else
		{
			return super.GetActionForMenuItem(pCommandID);
		}
	}
	
	/**
	 * Create the panel.
	 * @return a panel with the table.
	 */
	private JPanel createPanel()
	{
		final JPanel lPanel = new JPanel();
		lPanel.setLayout(new BorderLayout());
		lPanel.add(iController.getPanel(), BorderLayout.CENTER);

		// The panel's status and busy events are forwarded to the plugin. They are registered
		// before init() so events fired during init are not lost.
		iController.getPanel().addPropertyChangeListener("status", new StatusChangedHandler());
		iController.getPanel().addPropertyChangeListener("busy", new BusyChangedHandler());

		iController.init();
		
		return lPanel;
	}
	
	private class StatusChangedHandler
		implements PropertyChangeListener
	{
		public void propertyChange(
			PropertyChangeEvent pEvent)
		{
			setStatus((String)pEvent.getNewValue());
		}
	}

	private class BusyChangedHandler
		implements PropertyChangeListener
	{
		public void propertyChange(
			PropertyChangeEvent pEvent)
		{
			// The event value must be a Boolean, as HIS_TPanel.setBusy fires.
			setBusy(((Boolean)pEvent.getNewValue()).booleanValue());
		}
	}

	
}
