package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_IIntegerProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSourceList;
import com.ralletor.bg.core.server.ui.general.BG_TSourceListRenderer;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree that represents Pilot plugins. Supports smart views.
 */
public class PL_TPluginTree extends BG_TSourceList
{
    /**
     * Constructor.
     */
    public PL_TPluginTree()
    {
        // Fixed row height of 28 pixels.
        setRowHeight(28);

        // Text, icon and badge count come from each node's PL_IPluginProxy user object. Other
        // nodes fall back to toString, no icon and no count.
        setCellRenderer(new BG_TSourceListRenderer<DefaultMutableTreeNode>(
            new PluginFormatter(),
            new PluginIconProvider(),
            new PluginBadgeContentProvider()));

        addMouseListener(new MouseHandler());
        addTreeExpansionListener(new TreeExpansionHandler());
    }

    /**
     * Sets the user preferences for tree. This data is made available
     * to the tree.
     *
     * @param userPreferences The preferences.
     */
     public void setPreferences(
        Hashtable<String, Object> userPreferences)
    {
        // Without saved preferences, only "view" starts expanded.
        if (userPreferences == null)
        {
            Vector<String> expandedCategories = new Vector<String>();
            expandedCategories.add("view");

            mPreferences = new Hashtable<String, Object>();
            mPreferences.put("ExpandedCategories", expandedCategories);
        }
        else
        {
            // Hashtable.clone is shallow, so the ExpandedCategories Vector is still shared with
            // the caller's table. TreeExpansionHandler therefore edits a clone of it.
            mPreferences = (Hashtable<String, Object>)
                userPreferences.clone();
        }

        Vector<String> expandedCategories = 
            (Vector<String>)mPreferences.get("ExpandedCategories");
        if (expandedCategories == null)
        {
            // could be an old user preferences file
            expandedCategories = new Vector<String>();
            mPreferences.put("ExpandedCategories", expandedCategories);

            // Migration from the older boolean keys. userPreferences is non-null here, because the
            // null branch above always stores a list.
            if (Boolean.TRUE.equals(userPreferences.get(
                    "ExpandSmartViewsNode")))
            {
                expandedCategories.add("view");
            }

            if (Boolean.TRUE.equals(userPreferences.get("ExpandToolsNode")))
                expandedCategories.add("tool");

            // The old keys are dropped so they no longer appear in getPreferences.
            mPreferences.remove("ExpandSmartViewsNode");
            mPreferences.remove("ExpandToolsNode");
        }

        // This needs the model to be set already, because expandCategoryNode does nothing without
        // one. Iteration survives the expansion events, since the handler replaces this list
        // rather than editing it.
        for (String category: expandedCategories)
            expandCategoryNode(category);
    }

    /**
     * Returns the user preferences for this tree.
     *
     * @return The preferences.
     */
    public Hashtable<String, Object> getPreferences()
    {
        // Returns the live table, not a copy.
        return mPreferences;
    }

    /**
     * Expands a node in the plugin tree.
     *
     * @param category A category, e.g. "tool", or "smartview" referring to
     *        the smart views node.
     */
    public void expandCategoryNode(
        String category)
    {
        PL_TPluginTreeModel model = (PL_TPluginTreeModel)getModel();
        if (model != null)
        {
            // Retrieve the tree node.
            TreeNode node = null;
            // "smartview" is a pseudo-category naming the smart views node.
            if ("smartview".equals(category))
                node = model.getSmartViewsNode();
            else
                node = model.getCategoryNode(category);

            // Expand the path to the tree node.
            if (node != null)
            {
                TreePath path = new TreePath(model.getPathToRoot(node));
                expandPath(path);
            }
        }
    }

    /**
     * Selects the plugin (or smart view) for the given plugin class.
     *
     * <p>Note that it is technically possible to select a specific smart view
     * by name if you know the name (see 
     * {@link #selectPlugin(String, String)}).
     *
     * @param pluginClassName Class name of the plugin.
     */
    public void selectPlugin(String pluginClassName)
    {
        selectPlugin(pluginClassName, null);
    }

    /**
     * Selects the plugin (or smart view) for the given plugin class and
     * (optionally) search name.
     *
     * @param pluginClassName Class name of the plugin.
     * @param searchName Name of the search (smart view) to select.
     */
    public void selectPlugin(
        String pluginClassName, 
        String searchName)
    {
        // Search for the plugin.
        TreePath treePath = getPathForPlugin(pluginClassName, searchName);
        // Fallback: if the named smart view is not found, the plugin's plain node is selected
        // instead. For example, asking for class C with "Recent" selects C's node when no "Recent"
        // view exists.
        if (treePath == null && searchName != null)
            treePath = getPathForPlugin(pluginClassName, null);

        // Select the specified plugin's tree node.
        if (treePath != null)
            setSelectionPath(treePath);
    }

    /**
     * Returns all select actions. Use this to configure menus.
     *
     * @return All select actions. Actions for smart views are not included.
     */
    public Action[] getAllSelectActions()
    {
        PL_TPluginTreeModel model = (PL_TPluginTreeModel)getModel();

        ArrayList<Action> actions = new ArrayList<Action>(20);
        for (String category: model.getCategories())
        {
            // Smart views get no select action.
            if ("smartview".equals(category))
                continue;

            TreeNode node = model.getCategoryNode(category);
            for (int i = 0; i < node.getChildCount(); i++)
            {
                // Every child of a category node must carry a PL_IPluginProxy. Any other user
                // object makes this cast throw.
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)
                    node.getChildAt(i);
                actions.add(getSelectAction(
                    (PL_IPluginProxy)childNode.getUserObject()));
            }
        }

        Action[] allActions = new Action[actions.size()];
        actions.toArray(allActions);

        return allActions;
    }

    /**
     * Sets the popup menu for the tree.
     *
     * @param popupMenu The menu.
     */
    public void setComponentPopupMenu(JPopupMenu popupMenu)
    {
        // This replaces JComponent's method without calling super, so Swing's own popup support is
        // not engaged. MouseHandler shows this menu instead.
        mPopupMenu = popupMenu;
    }

    // ### Overridden methods ###

    /**
     * Requests a new window when a node is clicked with the menu shortcut
     * modifier held down.
     */
    protected void processMouseEvent(MouseEvent e)
    {
        try
        {
            if (e.getID() == MouseEvent.MOUSE_PRESSED && 
                e.getButton() == MouseEvent.BUTTON1)
            {
                // The menu shortcut mask is Ctrl or Cmd, depending on the platform.
                boolean windowModifierPressed = (e.getModifiers() &
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;
                
                // Check for ctrl-click or cmd-click on a node.
                if (windowModifierPressed)
                {
                    // Consumed before super.processMouseEvent runs, so later listeners receive a
                    // consumed press.
                    e.consume();
                    
                    TreePath treePath = getPathForLocation(
                        e.getX(), e.getY());
                    
                    if (treePath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                            treePath.getLastPathComponent();
                        if (node != null && node.getUserObject() instanceof 
                            PL_IPluginProxy)
                        {
                            PL_IPluginProxy proxy =
                                (PL_IPluginProxy)node.getUserObject();
                            // The smart view name is passed only for smart proxies. Regular
                            // plugins get null.
                            requestNewWindow(
                                proxy.getClassName(),
                                proxy instanceof PL_TSmartPluginProxy ?
                                    proxy.getName() : null);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Failures are only printed, so super.processMouseEvent always runs.
            ex.printStackTrace();
        }

        super.processMouseEvent(e);
    }

    // ### NewWindowRequestedListener support ###

    /**
     * Listener for the PL_TPluginTree object's NewWindowRequested event.
     */
    interface NewWindowRequestedListener extends EventListener
    {
        /**
         * Notifies that a new window was requested for the plugin (or smart 
         * view).
         *
         * @param e The event.
         */
        public void newWindowRequested(
            NewWindowRequestedEvent e);
    }

    /**
     * Notifies that a new window was requested for the plugin (or smart view).
     */
    class NewWindowRequestedEvent extends EventObject
    {
        /**
         * Constructor.
         *
         * @param source The source PL_TPluginTree object.
         * @param className Name of the class for which a new window was 
         *        requested.
         * @param searchName Name of the smart view. May be null if the
         *        requested plugin is not a smart view.
         */
        NewWindowRequestedEvent(
            Object source, 
            String className, 
            String searchName)
        {
            super(source);
            mViewClassName = className;
            mSmartViewName = searchName;
        }

        /**
         * Returns the class name of the plugin.
         *
         * @return The class name.
         */
        public String getViewClassName() { return mViewClassName; }

        /**
         * Returns the name of the requested smart view.
         *
         * @return The smart view name. May be null if the requested plugin
         *         is not a smart view.
         */
        public String getSmartViewName() { return mSmartViewName; }

        // ### Instance variables ###

        private String mViewClassName, mSmartViewName;
    }

    /**
     * Adds a NewWindowRequestedListener object.
     *
     * @param listener The listener.
     */
    protected void addNewWindowRequestedListener(
        NewWindowRequestedListener listener)
    {
        // Stored in JComponent's listenerList under this listener class.
        listenerList.add(NewWindowRequestedListener.class, listener);
    }

    /**
     * Removes a NewWindowRequestedListener object.
     *
     * @param listener The listener.
     */
    protected void removeNewWindowRequestedListener(
        NewWindowRequestedListener listener)
    {
        listenerList.remove(NewWindowRequestedListener.class, listener);
    }

    // ### Helper methods ###

    /**
     * Returns the tree path for the plugin (or smart view) for the given
     * plugin class and (optionally) search name.
     *
     * @param pluginClassName Class name of the plugin.
     * @param searchName Name of the search.
     * @return The tree path (may be null if not found).
     */
    private TreePath getPathForPlugin(String pluginClassName, 
        String searchName)
    {
        DefaultMutableTreeNode node = getNodeForPlugin(pluginClassName, 
            searchName);
        if (node == null)
            return null;

        PL_TPluginTreeModel model = (PL_TPluginTreeModel)getModel();
        TreePath treePath = new TreePath(model.getPathToRoot(node));

        return treePath;
    }

    /**
     * Returns the tree node for the plugin (or smart view) for the given
     * plugin class and (optionally) search name.
     *
     * @param pluginClassName Class name of the plugin.
     * @param searchName Name of the search.
     * @return The node (may be null if not found).
     */
    private DefaultMutableTreeNode getNodeForPlugin(String pluginClassName, 
        String searchName)
    {
        PL_TPluginTreeModel model = (PL_TPluginTreeModel)getModel();
        return model.getNodeForPlugin(pluginClassName, searchName);
    }

    /**
     * Requests a new window for the specified plugin and/or smart view.
     *
     * @param viewClassName Name of the class for which a new window was 
     *        requested.
     * @param smartViewName Name of the smart view that was selected. May be 
     *        null if the requested plugin is not a smart view.
     */
    private void requestNewWindow(
        String viewClassName, 
        String smartViewName)
    {
        fireNewWindowRequested(
            new NewWindowRequestedEvent(this, viewClassName, smartViewName));
    }

    /**
     * Fires a NewWindowRequested event.
     *
     * @param e The event.
     */
    private void fireNewWindowRequested(NewWindowRequestedEvent e)
    {
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event.
        // Listeners array elements are in pairs. First element
        // of each pair is the Class of the listener, second
        // element of each pair is the listener object itself.
        for (int i = listeners.length - 2; i >= 0; i = i - 2)
        {
            // The array holds class and listener pairs, which is why the loop steps by 2.
            if (listeners[i] == NewWindowRequestedListener.class)
            {
                ((NewWindowRequestedListener)listeners[i + 1]).
                    newWindowRequested(e);
            }
        }
    }

    /**
     * Returns the select action for the given plugin proxy. A select action is
     * a regular Swing action. By using it you can configure a menu bar item
     * for selecting a plugin.
     *
     * @param proxy Proxy for which the action will be returned.
     * @return The corresponding select action.
     */
    private Action getSelectAction(PL_IPluginProxy proxy)
    {
        // Actions are cached per class name, so repeated menu building reuses the same Action.
        // Proxies sharing a class name share the first proxy's action.
        Action action = mSelectActions.get(proxy.getClassName());
        if (action == null)
        {
            action = new SelectAction(proxy);
            mSelectActions.put(proxy.getClassName(), action);
        }

        return action;
    }

    // ### Inner classes ###

    private class PluginFormatter implements BG_IFormatter<DefaultMutableTreeNode>
    {
        public String getString(DefaultMutableTreeNode node)
        {
            if (node.getUserObject() instanceof PL_IPluginProxy)
            {
                PL_IPluginProxy pluginProxy = (PL_IPluginProxy)node.
                    getUserObject();

                String viewName = pluginProxy.getName();
                String searchName = pluginProxy.getSearchName();
                if (searchName != null && !searchName.isEmpty())
                {
                    // For example, name "Files" with search "Recent" gives Files “Recent”.
                    viewName = new StringBuilder(viewName)
                        .append(" \u201C").append(searchName).append("\u201D")
                        .toString();
                }

                return viewName;
            }

            // Non-plugin nodes, such as categories, show their toString.
            return node.toString();
        }
    }

    private class PluginIconProvider 
                  implements BG_IIconProvider<DefaultMutableTreeNode>
    {
        public ImageIcon getIcon(DefaultMutableTreeNode node)
        {
            if (node.getUserObject() instanceof PL_IPluginProxy)
            {
            PL_IPluginProxy pluginProxy = (PL_IPluginProxy)node.
                getUserObject();
            return pluginProxy.getIcon();
            }

            return null;
        }

        public ImageIcon getPrototypeIcon()
        {
            // Same generic "view_files" image that PL_TPluginProxy uses when an icon is missing.
            return new ImageIcon(BG_TImageIcon.LoadImageFor(
                "view_files").getImage());
        }
    }

    private class PluginBadgeContentProvider 
                  implements BG_IIntegerProvider<DefaultMutableTreeNode>
    {
        public Integer getInteger(DefaultMutableTreeNode node)
        {
            if (node.getUserObject() instanceof PL_IPluginProxy)
            {
                PL_IPluginProxy pluginProxy = (PL_IPluginProxy)node.
                    getUserObject();
                // Null means no badge is shown.
                return pluginProxy.getCount();
            }

            return null;
        }
    }

    /**
     * Handles mouse events.
     */
    private class MouseHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            if (e.getClickCount() == 2 && 
                e.getButton() == MouseEvent.BUTTON1)
            {
                TreePath selectedRow = getSelectionPath();
                if (selectedRow != null)
                {
                    DefaultMutableTreeNode node = 
                        (DefaultMutableTreeNode)selectedRow. 
                        getLastPathComponent();
                    // Only smart views that have a filter provider open the filter editor.
                    // getPlugin may load the plugin at this point.
                    if (node.getUserObject() instanceof PL_TSmartPluginProxy)
                    {
                        PL_TSmartPluginProxy proxy = 
                            (PL_TSmartPluginProxy)node.getUserObject();
                        if (proxy.getFilterProvider() != null)
                        {
                        PL_ISearchHandler searchHandler = proxy.getPlugin().
                            getSearchHandler();
                        if (searchHandler != null)
                            searchHandler.editFilter(proxy.getImplicitFilter());
                        }
                    }
                }
            }
        }

        public void mousePressed(MouseEvent e)
        {
            // The popup trigger comes on press on some platforms and on release on others, so both
            // events are checked.
            showPopupMenu(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            showPopupMenu(e);
        }

        private void showPopupMenu(MouseEvent e)
        {
            if (e.isPopupTrigger()) 
            {
                // Select nearest unselected row if we have found one.
                int closestRow = getClosestRowForLocation(e.getX(), e.getY());
                // getClosestRowForLocation returns a row even for clicks below the last row, and
                // -1 for an empty tree. The bounds check limits reselection to clicks directly on
                // a row.
                if (closestRow >= 0 &&
                    getRowBounds(closestRow).contains(e.getPoint()))
                {
                    setSelectionRow(closestRow);
                }

                // Display the popup menu.
                if (mPopupMenu != null)
                    mPopupMenu.show((Component)e.getSource(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Class that handles expansion/collapsing of the tree.
     */
    private class TreeExpansionHandler implements TreeExpansionListener
    {
        public void treeExpanded(TreeExpansionEvent event)
        {
            update(event, true);
        }

        public void treeCollapsed(TreeExpansionEvent event)
        {
            update(event, false);
        }

        private void update(TreeExpansionEvent event, Boolean isExpanding)
        {
            PL_TPluginTreeModel model = (PL_TPluginTreeModel)getModel();
            TreePath path = event.getPath();
            Object node = path.getLastPathComponent();
            if (node != null)
            {
                Vector<String> expandedCategories =
                    (Vector<String>)mPreferences.get("ExpandedCategories");
                if (expandedCategories == null)
                {
                    expandedCategories = new Vector<String>();
                    mPreferences.put("ExpandedCategories", expandedCategories);
                }
                else
                {
                    // Edit a copy. The original may be shared with the caller's table and may be
                    // under iteration in setPreferences while expandPath triggers this handler.
                    expandedCategories = (Vector<String>)
                        expandedCategories.clone();
                }

                if (node.equals(model.getSmartViewsNode()))
                {
                    // Removing and then adding keeps at most one entry and moves it to the end.
                    // For example, expanding "view" in [view, tool] gives [tool, view].
                    expandedCategories.remove("smartview");
                    if (isExpanding)
                        expandedCategories.add("smartview");
                }
                else
                {
                    for (String category: model.getCategories())
                    {
                        if (node.equals(model.getCategoryNode(category)))
                        {
                            expandedCategories.remove(category);
                            if (isExpanding)
                            {
                                // The loop breaks only when expanding. On collapse the scan
                                // continues through the remaining categories.
                                expandedCategories.add(category);
                                break;
                            }
                        }
                    }
                }

                // Stores the edited copy in place of the previous list.
                mPreferences.put("ExpandedCategories", expandedCategories);
            }
        }
    }

    /**
     * Handles the Action performed event of the select actions.
     */
    private class SelectAction extends AbstractAction
    {
        public SelectAction(PL_IPluginProxy proxy)
        {
            // The label, icon and accelerator are read from the proxy once, at creation.
            super(proxy.getName());
            putValue(Action.SMALL_ICON, proxy.getIcon());
            mPluginProxy = proxy;

            if (proxy.getKeyStroke() != null)
                putValue(Action.ACCELERATOR_KEY, proxy.getKeyStroke());
        }

        public void actionPerformed(ActionEvent e)
        {
            // Selects by class name only, with no search name.
            selectPlugin(mPluginProxy.getClassName());
        }

        private PL_IPluginProxy mPluginProxy;
    }

    // ### Instance variables ###

    private Hashtable<String, Object> mPreferences = 
        new Hashtable<String, Object>();
    private HashMap<String, Action> mSelectActions =
        new HashMap<String, Action>();
    private JPopupMenu mPopupMenu;
}
