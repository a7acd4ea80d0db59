/*
 * Provides the Swing menu bar of a plugin frame and rebuilds its contents each time the active
 * plugin changes. The constructor reads lists of hidden menus and hidden items from the
 * configuration server and creates the standard menus; the first plugin change adds them to the
 * bar. Each later change resets those menus, lets the plugin swap actions, hide items and add
 * extra items, then applies the configured hidden lists so they win over the plugin. A non-default
 * bar also places the plugin's dedicated menu and the task monitor menu before Tools, and a key
 * binding toggles a developer menu before Help. Most methods print a warning when called off the
 * event dispatch thread.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPluginListener;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class PL_TMenuBar extends JMenuBar implements PL_IPluginListener, BG_IFreeable
{
    /**
     * Appended to the frame's configuration path, so a path "P" gives the key "P/HiddenMenus" for
     * the list of top-level menu labels to hide.
     */
    private static final String sMenusCFSKey = "HiddenMenus"; //$NON-NLS-1$
    /**
     * Gives the key "P/HiddenItems" under the same path, naming individual menu items to hide in
     * every standard menu.
     */
    private static final String sItemsCFSKey = "HiddenItems"; //$NON-NLS-1$

    private PL_TFrameContext iContext;

    private PL_TFileMenu iFileMenu;
    private PL_TEditMenu iEditMenu;
    private PL_TGoMenu iGoMenu;
    private PL_TViewMenu iViewMenu;
    private PL_TJobMenu iJobMenu;
    private PL_TToolsMenu iToolsMenu;
    private PL_TAdvancedMenu iAdvMenu;
    private PL_TWindowMenu iWindowMenu;
    private PL_TDeveloperMenu iDeveloperMenu;
    private PL_THelpMenu iHelpMenu;

    /**
     * Stays null when the lookup failed or has not run, which makes pluginChanged skip the global
     * item hiding; an empty list hides nothing.
     */
    private ArrayList<String> iGlobalUnwantedItems = null;
    /**
     * Null here means pluginChanged never touches top-level menu visibility; a list, even an empty
     * one, sets the visibility of every standard menu.
     */
    private ArrayList<String> iGlobalUnwantedMenus = null;

    /**
     * When true, no dedicated or task monitor menu is added, the developer toggle does nothing,
     * and the flag is passed to each standard menu's constructor.
     */
    private boolean iDefaultMenuBar;

    /**
     * Remembered so buildMenus can take the previous plugin's menu off the bar before adding the
     * next one; holds null when none was shown.
     */
    private JMenu iTaskMonitorMenu;
    private JMenu iDedicatedMenu;

    /***************************************************************************
     * Constructor
     **************************************************************************/
    public PL_TMenuBar(PL_TFrameContext aContext)
    {
        // Delegates with aDefault false, so a bar made this way shows plugin-specific menus.
        this(aContext, false);
    }

    /***************************************************************************
     * Constructor
     **************************************************************************/
    public PL_TMenuBar(PL_TFrameContext aContext, boolean aDefault)
    {
        iContext = aContext;
        iDefaultMenuBar = aDefault;

        // get the hidden menuitems from configserver and remember them
        getGlobalUnwantedMenus();
        // Both lists are loaded before any plugin is applied, because pluginChanged reads these
        // fields to reapply the global hiding.
        getGlobalUnwantedItems();

        // The menus are only created here; buildMenus adds them to the bar on its first run. The
        // window menu takes no context and is left out of reset, hiding, action replacement and
        // extra items.
        iAdvMenu = new PL_TAdvancedMenu(iContext, iDefaultMenuBar);
        iFileMenu = new PL_TFileMenu(iContext, iDefaultMenuBar);
        iEditMenu = new PL_TEditMenu(iContext, iDefaultMenuBar);
        iViewMenu = new PL_TViewMenu(iContext, iDefaultMenuBar);
        iGoMenu = new PL_TGoMenu(iContext, iDefaultMenuBar);
        iJobMenu = new PL_TJobMenu(iContext, iDefaultMenuBar);
        iToolsMenu = new PL_TToolsMenu(iContext, iDefaultMenuBar);
        iWindowMenu = new PL_TWindowMenu();
        iHelpMenu = new PL_THelpMenu(iContext, iDefaultMenuBar);

        // allow Developer menu to be togglable
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_DOWN_MASK
                | InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "developerMenu"); //$NON-NLS-1$
        // The key stroke bound above in the window-focused input map is Alt, Shift, the platform
        // menu shortcut key and P, under the name "developerMenu"; this maps that same name to the
        // toggle action, so both strings must match.
        getActionMap().put("developerMenu", new ToggleDeveloperMenuAction()); //$NON-NLS-1$
    }

    /***************************************************************************
     * GetAdvancedMenu
     **************************************************************************/
    public PL_TAdvancedMenu GetAdvancedMenu()
    {
        return iAdvMenu;
    }

    /***************************************************************************
     * GetEditMenu
     **************************************************************************/
    public PL_TEditMenu GetEditMenu()
    {
        return iEditMenu;
    }

    /***************************************************************************
     * GetViewMenu
     **************************************************************************/
    public PL_TViewMenu GetViewMenu()
    {
        return iViewMenu;
    }

    /***************************************************************************
     * GetGoMenu
     **************************************************************************/
    public PL_TGoMenu GetGoMenu()
    {
        return iGoMenu;
    }

    /***************************************************************************
     * GetJobMenu
     **************************************************************************/
    public PL_TJobMenu GetJobMenu()
    {
        return iJobMenu;
    }

    /***************************************************************************
     * GetFileMenu
     **************************************************************************/
    public PL_TFileMenu GetFileMenu()
    {
        return iFileMenu;
    }

    /***************************************************************************
     * GetToolsMenu
     **************************************************************************/
    public PL_TToolsMenu GetToolsMenu()
    {
        return iToolsMenu;
    }

    /***************************************************************************
     * GetWindowMenu
     **************************************************************************/
    public BG_TWindowMenu GetWindowMenu()
    {
        // Returned even on systems other than Mac OS X, where buildMenus never adds this menu to
        // the bar.
        return iWindowMenu;
    }

    /***************************************************************************
     * GetHelpMenu
     **************************************************************************/
    public PL_THelpMenu GetHelpMenu()
    {
        return iHelpMenu;
    }

    /***************************************************************************
     * getContext
     **************************************************************************/
    public PL_TFrameContext getContext()
    {
        return iContext;
    }

    /***************************************************************************
     * isDefaultMenuBar
     **************************************************************************/
    public boolean isDefaultMenuBar()
    {
        return iDefaultMenuBar;
    }

    /***************************************************************************
     * setPlugin
     **************************************************************************/
    public void setPlugin(PL_IPlugin aPlugin)
    {
        // Passes a null type; pluginChanged does not read aType.
        pluginChanged(null, aPlugin);
    }

    /***************************************************************************
     * pluginChanged
     **************************************************************************/
    @Override
    public void pluginChanged(String aType, PL_IPlugin aPlugin)
    {
        // The order matters: reset clears what the previous plugin changed, the plugin's hides and
        // extra items follow, and the global lists come last so configured hiding overrides the
        // plugin. aPlugin must not be null, since it is dereferenced below.
        requireEventDispatchThread();
        reset();

        buildMenus(aPlugin);
        replaceActions(aPlugin);
        hideUnwantedItems(aPlugin.GetHiddenMenuItems());
        insertExtraItems(aPlugin.GetExtraMenuItems());

        // apply the global unwanted settings too (if any) to make sure these still take place
        // even if a plugin requests specific menuitem be (or be not) visible
        if (iGlobalUnwantedMenus != null)
        {
            // Sets visibility on each standard menu, so a menu hidden for one plugin becomes
            // visible again when the list does not name it.
            hideUnwantedMenus(iGlobalUnwantedMenus);
        }
        if (iGlobalUnwantedItems != null)
        {
            hideUnwantedItems(iGlobalUnwantedItems);
        }

        iFileMenu.SetOpenWithFileSelector(aPlugin.GetOpenWithFileSelector());

        // The favorites item is disabled whenever the plugin supplies no action for it.
        if (aPlugin.GetActionForMenuItem("viewfavorites") == null) //$NON-NLS-1$
        {
            iViewMenu.SetEnabled("viewfavorites", false); //$NON-NLS-1$
        }

        // Components may have been added, removed or hidden above, so the bar is laid out and
        // painted again.
        revalidate();
        repaint();
    }

    /***************************************************************************
     * BGFree
     **************************************************************************/
    @Override
    public void BGFree()
    {
        // Delegates the release of this bar to the shared BG_TFree helper.
        BG_TFree.BGFree(this);
    }

    /***************************************************************************
     * getGlobalUnwantedMenus gets the globaly unwanted menus from configserver
     * if the call hasnt been made yet
     **************************************************************************/
    private void getGlobalUnwantedMenus()
    {
        // Only queries the server when no list is held; because a failure leaves the field null,
        // another call would query again.
        if (iGlobalUnwantedMenus == null)
        {
            StringBuffer path = new StringBuffer(iContext.GetConfigurationPath());
            path.append("/"); //$NON-NLS-1$
            path.append(PL_TMenuBar.sMenusCFSKey);

            CFS_TProxy proxy = iContext.GetProxyProvider().GetConfigServerProxy();
            try
            {
                // The response is cast to a raw Vector and copied without checking element types.
                // Any Throwable, such as a ClassCastException for a non-Vector result or a
                // NullPointerException when copying a null response, leaves the list null.
                Vector response = (Vector) proxy.Get(path.toString());
                iGlobalUnwantedMenus = new ArrayList<String>(response);
            }
            catch(Throwable t)
            {
                iGlobalUnwantedMenus = null;
            }
        }
    }

    /***************************************************************************
     * getGlobalUnwantedItems gets the globaly unwanted menu items from
     * configserver if the call hasnt been made yet
     **************************************************************************/
    private void getGlobalUnwantedItems()
    {
        // Works like getGlobalUnwantedMenus, using the HiddenItems key and the same
        // null-on-failure rule.
        if (iGlobalUnwantedItems == null)
        {
            StringBuffer path = new StringBuffer(iContext.GetConfigurationPath());
            path.append("/"); //$NON-NLS-1$
            path.append(PL_TMenuBar.sItemsCFSKey);

            CFS_TProxy proxy = iContext.GetProxyProvider().GetConfigServerProxy();
            try
            {
                // A null or non-Vector response throws, and the catch below leaves the item list
                // null.
                Vector response = (Vector) proxy.Get(path.toString());
                iGlobalUnwantedItems = new ArrayList<String>(response);
            }
            catch(Throwable t)
            {
                iGlobalUnwantedItems = null;
            }
        }
    }

    /***************************************************************************
     * reset
     **************************************************************************/
    private void reset()
    {
        // Returns each standard menu except the window menu to its default state; the dedicated,
        // task monitor and developer menus are not reset.
        requireEventDispatchThread();
        // reset all menus to their default state
        iAdvMenu.Reset();
        iFileMenu.Reset();
        iEditMenu.Reset();
        iViewMenu.Reset();
        iGoMenu.Reset();
        iJobMenu.Reset();
        iToolsMenu.Reset();
        iHelpMenu.Reset();
    }

    /***************************************************************************
     * buildMenus appends Menus that should be visible
     **************************************************************************/
    private void buildMenus(PL_IPlugin aPlugin)
    {
        requireEventDispatchThread();
        // The standard menus are added only while the bar is empty, which is the first call; later
        // calls keep them and their order. Whether the Job menu is present is decided by
        // IsJobEnabled at that first build.
        if (getComponentCount() == 0)
        {
            // Insert menus in order
            add(iFileMenu);
            add(iEditMenu);
            add(iViewMenu);
            add(iGoMenu);

            if (iContext.IsJobEnabled())
            {
                add(iJobMenu);
            }

            add(iToolsMenu);
            add(iAdvMenu);

            if (BG_TSystem.MAC_OS_X)
            {
                add(iWindowMenu);
            }

            add(iHelpMenu);
        }

        // The previous plugin's menus are removed before the Tools index is read, so the index
        // reflects only the standard layout.
        if (iTaskMonitorMenu != null)
        {
            remove(iTaskMonitorMenu);
        }
        if (iDedicatedMenu != null)
        {
            remove(iDedicatedMenu);
        }

        // With File, Edit, View, Go and Job on the bar, Tools is at index 5 (4 without Job).
        // Adding the dedicated menu at 5 puts it just before Tools at 6, and then adding the task
        // monitor menu at 5 gives the order task monitor, dedicated, Tools.
        int toolsMenuIndex = getComponentIndex(iToolsMenu);

        if (!isDefaultMenuBar())
        {
            JMenu dedicatedMenu = aPlugin.GetDedicatedMenu();

            if (dedicatedMenu != null)
            {
                add(dedicatedMenu, toolsMenuIndex);
            }
            // Stored even when null, so the next call removes nothing that is not on the bar.
            iDedicatedMenu = dedicatedMenu;

            JMenu taskMonitorMenu = null;

            // show the task monitor menu only if the plugin asks for it
            if (aPlugin.ShowMonitor())
            {
                // The plugin only requests the menu; the menu object comes from the frame context
                // and may still be null.
                taskMonitorMenu = iContext.GetTaskMonitorMenu();
            }

            if (taskMonitorMenu != null)
            {
                add(taskMonitorMenu, toolsMenuIndex);
            }
            iTaskMonitorMenu = taskMonitorMenu;
        }
    }

    /***************************************************************************
     * hideUnwantedMenus hides the menus that are assigned to be not visible
     **************************************************************************/
    private void hideUnwantedMenus(ArrayList<String> aMenuLabels)
    {
        requireEventDispatchThread();
        // Labels are matched with equals, so case must match exactly. Window, dedicated, task
        // monitor and developer menus are never affected, and Job visibility is set even when that
        // menu was never added.
        iFileMenu.setVisible(!aMenuLabels.contains("File")); //$NON-NLS-1$
        iEditMenu.setVisible(!aMenuLabels.contains("Edit")); //$NON-NLS-1$
        iViewMenu.setVisible(!aMenuLabels.contains("View")); //$NON-NLS-1$
        iGoMenu.setVisible(!aMenuLabels.contains("Go")); //$NON-NLS-1$
        iJobMenu.setVisible(!aMenuLabels.contains("Job")); //$NON-NLS-1$
        iAdvMenu.setVisible(!aMenuLabels.contains("Advanced")); //$NON-NLS-1$
        iHelpMenu.setVisible(!aMenuLabels.contains("Help")); //$NON-NLS-1$
        iToolsMenu.setVisible(!aMenuLabels.contains("Tools")); //$NON-NLS-1$
    }

    /***************************************************************************
     * hideUnwantedItems hides the menu items that are assigned to be not visible
     **************************************************************************/
    private void hideUnwantedItems(ArrayList<String> aMenuItems)
    {
        requireEventDispatchThread();
        // if arraylist is null or empty we dont have to check anything
        if (aMenuItems != null && !aMenuItems.isEmpty())
        {
            iFileMenu.HideUnwantedMenuItems(aMenuItems);
            iEditMenu.HideUnwantedMenuItems(aMenuItems);
            iViewMenu.HideUnwantedMenuItems(aMenuItems);
            iGoMenu.HideUnwantedMenuItems(aMenuItems);
            iJobMenu.HideUnwantedMenuItems(aMenuItems);
            iAdvMenu.HideUnwantedMenuItems(aMenuItems);
            iHelpMenu.HideUnwantedMenuItems(aMenuItems);
            iToolsMenu.HideUnwantedMenuItems(aMenuItems);
        }
    }

    /***************************************************************************
     * replaceActions replaces the menu items' actions with the ones provided
     * by the plugin
     **************************************************************************/
    private void replaceActions(PL_IPlugin aPlugin)
    {
        requireEventDispatchThread();
        // Each standard menu except the window menu asks the plugin for replacement actions for
        // its own items.
        iFileMenu.ReplaceActions(aPlugin);
        iEditMenu.ReplaceActions(aPlugin);
        iViewMenu.ReplaceActions(aPlugin);
        iGoMenu.ReplaceActions(aPlugin);
        iJobMenu.ReplaceActions(aPlugin);
        iToolsMenu.ReplaceActions(aPlugin);
        iAdvMenu.ReplaceActions(aPlugin);
        iHelpMenu.ReplaceActions(aPlugin);
    }

    /***************************************************************************
     * insertExtraItems inserts the extra menu items to the corresponding
     * menus
     **************************************************************************/
    private void insertExtraItems(Hashtable<String, ArrayList<Object[]>> aMenuItems)
    {
        requireEventDispatchThread();
        // Only these eight fixed keys are read; any other key in the table is ignored, and the
        // Object[] lists are handed to the menus unchanged.
        if (aMenuItems != null && !aMenuItems.isEmpty())
        {
            if (aMenuItems.containsKey("FileMenu")) //$NON-NLS-1$
            {
                iFileMenu.InsertExtraItems(aMenuItems.get("FileMenu")); //$NON-NLS-1$
            }

            if (aMenuItems.containsKey("EditMenu")) //$NON-NLS-1$
            {
                iEditMenu.InsertExtraItems(aMenuItems.get("EditMenu")); //$NON-NLS-1$
            }

            if (aMenuItems.containsKey("ViewMenu")) //$NON-NLS-1$
            {
                iViewMenu.InsertExtraItems(aMenuItems.get("ViewMenu")); //$NON-NLS-1$
            }

            if (aMenuItems.containsKey("GoMenu")) //$NON-NLS-1$
            {
                iGoMenu.InsertExtraItems(aMenuItems.get("GoMenu")); //$NON-NLS-1$
            }

            if (aMenuItems.containsKey("JobMenu")) //$NON-NLS-1$
            {
                iJobMenu.InsertExtraItems(aMenuItems.get("JobMenu")); //$NON-NLS-1$
            }

            if (aMenuItems.containsKey("AdvMenu")) //$NON-NLS-1$
            {
                iAdvMenu.InsertExtraItems(aMenuItems.get("AdvMenu")); //$NON-NLS-1$
            }

            if (aMenuItems.containsKey("HelpMenu")) //$NON-NLS-1$
            {
                iHelpMenu.InsertExtraItems(aMenuItems.get("HelpMenu")); //$NON-NLS-1$
            }

            if (aMenuItems.containsKey("ToolsMenu")) //$NON-NLS-1$
            {
                iToolsMenu.InsertExtraItems(aMenuItems.get("ToolsMenu")); //$NON-NLS-1$
            }
        }
    }

    /***************************************************************************
     * requireEventDispatchThread - prints a warning and a stack trace if the
     * call is not made from the event dispatcher thread. Used for diagnostic
     * purpose only.
     **************************************************************************/
    private void requireEventDispatchThread()
    {
        // Only warns and prints a stack trace; the calling method still continues on the current
        // thread.
        if (!SwingUtilities.isEventDispatchThread())
        {
            System.err.println("NOT THREAD-SAFE - call shoud be made from the event dispatcher thread");
            Thread.dumpStack();
        }
    }

    /***************************************************************************
     * ToggleDeveloperMenuAction toggles whether or not the Developer menu is
     * visible.
     **************************************************************************/
    private class ToggleDeveloperMenuAction extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            // A default menu bar never shows the developer menu, so the key stroke has no effect
            // there.
            if (isDefaultMenuBar())
            {
                return;
            }

            // A null field means the menu is not shown. Hiding it drops the instance, so each
            // showing builds a new one.
            if (iDeveloperMenu == null)
            {
                // Menu isn't yet visible, so add it.

                iDeveloperMenu = new PL_TDeveloperMenu(iContext, iDefaultMenuBar);

                // Adding at Help's index places the developer menu immediately before Help, which
                // on Mac OS X is after the Window menu.
                int helpMenuIndex = getComponentIndex(iHelpMenu);
                add(iDeveloperMenu, helpMenuIndex);
            }
            else
            {
                // Menu is already visible, so remove it.

                remove(iDeveloperMenu);
                iDeveloperMenu = null;
            }

            // The bar's component list changed, so layout and painting are redone.
            revalidate();
            repaint();
        }
    }
}
