/*
 * Builds and holds the tree of configuration-editor plugins whose root's user object is the model
 * itself. The plugin list is read from the config server, and each entry's class is loaded and
 * instantiated. The plugins are then filtered by freeability, administrator-managed list, license,
 * access level and classic mode, and inserted sorted by display name. The constructor publishes
 * the instance through a static accessor, and BGFree frees the plugin nodes and clears that
 * accessor. Renames typed into the tree are forwarded to the plugin node, and a save-menu state
 * change is broadcast to property listeners as "MA_S".
 */
package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.awt.Component;
import java.awt.Toolkit;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CFS_TTreeModel extends DefaultTreeModel implements BG_IFreeable {
    //----------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------
    private static final String PLUGINS_CFS_PATH = "Tools/CFSEDTPlugIns";
    /**
     * This CFS variable lists the plugins that are managed by the system administrator.
     * These plugins are not shown to users with ADMIN access level.
     */
    private static final String MANAGED_PLUGINS_CFS_PATH = "Tools/CFSEDTPlugInsManaged";

    //----------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------
    private boolean iActive;
    /**
     * Carries only the "MA_S" save-menu event fired by setMenuActionSave to listeners added
     * through addPropertyChangeListener.
     */
    private PropertyChangeSupport iPropertyChangeSupport;
    private boolean iReusable;
    private Object iProxyProvider;

    /**
     * Holds the most recently constructed model; BGFree resets it to null, so GetCFS_TTreeModel
     * returns null after freeing.
     */
    private static void SetCFS_TTreeModel(CFS_TTreeModel aCFS_TTreeModel) {
        theCFS_TTreeModel = aCFS_TTreeModel;
    }

    public static CFS_TTreeModel GetCFS_TTreeModel() {
        return theCFS_TTreeModel;
    }

    void setProxyProvider(Object aProxyProvider) {
        iProxyProvider = aProxyProvider;
    }

    /**
     * Returns the proxy provider, or null if none was set.
     * @return proxy provider
     */
    public Object getProxyProvider() {
        return iProxyProvider;
    }

    //-static attributes
    private static CFS_TTreeModel theCFS_TTreeModel;

    //-Construction/initialization
    CFS_TTreeModel(boolean aReusable) {
        // With asksAllowsChildren true, a node counts as a leaf only when it does not allow
        // children, not merely when it has none.
        super(new DefaultMutableTreeNode(), true);
        SetCFS_TTreeModel(this);
        iActive = true;
        iReusable = aReusable;
        iPropertyChangeSupport = new PropertyChangeSupport(this);
        // Without a config server isActive reports false, telling callers that buildTree cannot
        // read the plugin list.
        if (Finder.getConfigServer() == null) {
            iActive = false;
        }
        ((DefaultMutableTreeNode) getRoot()).setUserObject(this);
    }

    //-Testing
    boolean isActive() {
        return iActive;
    }

    //-Functions
    void refresh() throws Exception {
        // The previous root is replaced, not freed; its plugin nodes are released only through
        // BGFree.
        DefaultMutableTreeNode Root = new DefaultMutableTreeNode();
        Root.setUserObject(this);
        setRoot(Root);
        try {
            buildTree();
        } finally {
            // Runs even when buildTree throws; plugins are inserted only at the end of buildTree,
            // so a failed build leaves views showing an empty root.
            nodeStructureChanged((TreeNode) getRoot());
        }
    }

    @Override
    public void valueForPathChanged(TreePath aPath, Object newValue) {

        CFS_TDBG.TypeC(2, this, "valueForPathChanged");


        Toolkit lToolkit;
        lToolkit = Toolkit.getDefaultToolkit();
        if (aPath != null) {
            Object lOldValue = null;
            try {
                // A last path component that is not a plugin raises ClassCastException, which the
                // RuntimeException branch below only prints.
                CFS_IPlugIn lNode = (CFS_IPlugIn) aPath.getLastPathComponent();
                CFS_TDBG.TypeC(2, this, "valueForPathChanged " + lNode + " val:" + newValue);

                // Unchanged text is ignored without a beep; the plugin may refuse a new name, and
                // a refusal only beeps.
                if (lNode.toString().compareTo((String) newValue) != 0) {
                    boolean lValueChanged = lNode.Rename((String) newValue);
                    if (lValueChanged) //-rename may be refused
                    {
                        nodeChanged(lNode);
                    } else {
                        lToolkit.beep();
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                // Only checked exceptions reach the user as an error dialog; runtime failures are
                // printed and otherwise ignored.
                Msg.error((Component) null, "cfsedt.message.EXC_RENAMEFAILED", new Object[]{e.getMessage()});
            }
        } else {
            lToolkit.beep();
        }

    }

    void setMenuActionSave(boolean aValue) {
        // Old and new values always differ, so the event always fires; for example, true is sent
        // as FALSE to TRUE.
        iPropertyChangeSupport.firePropertyChange("MA_S", aValue ? Boolean.FALSE : Boolean.TRUE, aValue ? Boolean.TRUE : Boolean.FALSE);
    }

    public void addPropertyChangeListener(PropertyChangeListener aPropertyChangeListener) {
        iPropertyChangeSupport.addPropertyChangeListener(aPropertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener aPropertyChangeListener) {
        iPropertyChangeSupport.removePropertyChangeListener(aPropertyChangeListener);
    }

    //-interface BG_IFreeable
    @Override
    public void BGFree() {
        DefaultMutableTreeNode Root = (DefaultMutableTreeNode) getRoot();
        if (Root != null) {
            // Each top-level plugin node is freed separately, and a failure is printed so the
            // remaining nodes are still freed.
            for (int i = 0; i < Root.getChildCount(); i++) {
                try {
                    DefaultMutableTreeNode lNode = (DefaultMutableTreeNode) Root.getChildAt(i);
                    if (lNode instanceof BG_IFreeable) {
                        ((BG_IFreeable) lNode).BGFree();
                    }
                } catch (Exception EExc) {
                    EExc.printStackTrace();
                }
            }
            if (Root instanceof BG_IFreeable) {
                ((BG_IFreeable) Root).BGFree();
            }
            Root.setUserObject(null);
            // The model gets a fresh empty root that still points back to it.
            Root = new DefaultMutableTreeNode();
            Root.setUserObject(this);
            setRoot(Root);
        }
        SetCFS_TTreeModel((CFS_TTreeModel) null);
    }

    //-private services
    private void buildTree() throws Exception {
        MutableTreeNode lRoot = (MutableTreeNode) getRoot();

        CFS_TProxy lProxy = Finder.getConfigServer();
        Object lValue = lProxy.Get(PLUGINS_CFS_PATH);
        // The whole build aborts with a translated message when the plugin key is missing or is
        // not a tree.
        if (!(lValue instanceof BG_TTree)) {
            throw new Exception(Loc.translate("cfsedt.message.EXC_PLUGINKEY", PLUGINS_CFS_PATH, (lValue == null ? "null" : lValue)));
        }

        BG_TTree lESKOPlugIn = (BG_TTree) lValue;
        // Adds one more entry to the fetched tree before listing, so that entry goes through the
        // same loading and filtering.
        lESKOPlugIn.Add("MailAccounts", new BG_TTree("com.dorviza.server.buc.cfsedt.CFS_TMailAccounts"));
        // Sorting fixes the load order; lPlugIns and lPlugInNodes share indexes, which the filter
        // loop below relies on.
        String[] lPlugIns = sortedCopyOf(lESKOPlugIn.GetChildrenList());

        CFS_IPlugIn.AccessLevel userAccessLevel = getUserAccessLevel();
        Set<String> unusablePlugins = Collections.emptySet();
        // The managed list is read only for ADMIN users; a missing key is tolerated, and a value
        // that is not a tree leaves the set empty.
        if (CFS_IPlugIn.AccessLevel.ADMIN.equals(userAccessLevel)) {
            try {
                Object managedPlugins = lProxy.Get(MANAGED_PLUGINS_CFS_PATH);
                if (managedPlugins instanceof BG_TTree) {
                    String[] unusablePluginsArray = ((BG_TTree) managedPlugins).GetChildrenList();
                    unusablePlugins = new HashSet<String>(Arrays.asList(unusablePluginsArray));
                }
            } catch (CFS_TProxy.CFS_EValueNotSet e) {
                // we just accept when this key does not exist
            }
        }

        // load the plugins
        CFS_IPlugIn[] lPlugInNodes = new CFS_IPlugIn[lPlugIns.length];
        for (int i = 0; i < lPlugIns.length; i++) {
            String lPlugInName = lPlugIns[i];

            lValue = lESKOPlugIn.GetDataOfChild(lPlugInName, 47);
            // Each entry must hold a class name string, otherwise the build aborts naming the
            // plugin and the value found.
            if (!(lValue instanceof String)) {
                throw new Exception(Loc.translate("cfsedt.message.EXC_PLUGIN_UNEXPVAL", lPlugInName, (lValue == null ? "null" : lValue)));
            }

            String lPlugInClassName = (String) lValue;
            Class lPlugInClass = null;
            try {
                // One plugin class that cannot be loaded aborts the whole build; the cause is
                // printed and the plugin name goes into the message.
                lPlugInClass = CFS_TClassLoader.loadClass(lPlugInClassName);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception(Loc.translate("cfsedt.msg.ERR_LOADPLUGIN", lPlugInName));
            }

            CFS_IPlugIn lPlugInNode;
            // Needs an accessible no-argument constructor; instantiation errors propagate out of
            // refresh.
            lPlugInNode = (CFS_IPlugIn) lPlugInClass.newInstance();
            lPlugInNodes[i] = lPlugInNode;
        }
        // Two fixed defaults plus every comma-separated entry from every plugin, without
        // duplicates, are registered in one call before any license check. For example, "a,b" and
        // "b,c" add a, b and c once. Parts are not trimmed, so " b" and "b" count as different
        // entries.
        Vector lLicenses = new Vector();
        lLicenses.add("aesaas"); // default license
        lLicenses.add("aeps2"); // default license
        // read from plugins with license info the plugin license
        for (int i = 0; i < lPlugInNodes.length; i++) {
            String lLic = lPlugInNodes[i].GetLicense();
            if (lLic == null) continue;
            String[] lLs = lLic.split(",");
            if (lLs == null) continue;
            for (String ls : lLs) {
                if (ls == null) continue;
                if (!lLicenses.contains(ls)) {
                    lLicenses.add(ls);
                }
            }
        }
        // register all collected licenses
        BG_TPerm.FlexInfos(lLicenses);

        // filter the plugins and sort them by name
        List<CFS_IPlugIn> plugins = new ArrayList<CFS_IPlugIn>(lPlugInNodes.length);
        for (int i = 0; i < lPlugInNodes.length; i++) {
            String lPlugInName = lPlugIns[i];
            CFS_IPlugIn lPlugInNode = lPlugInNodes[i];

            // Checks run in this order and the first failing one decides; each skipped plugin is
            // only reported on standard output.
            if (iReusable && !(lPlugInNode instanceof BG_IFreeable))
            {
                System.out.println("Plugin " + lPlugInName + " not added: does not implement BG_IFreeable");
            } else if (unusablePlugins.contains(lPlugInName)) {
                System.out.println("Plugin " + lPlugInName + " not added: is managed by the system administrator");
            } else {
                // check if the plugin has a license
                String lLic = lPlugInNode.GetLicense();
                // A plugin with no license always passes; "x,y" passes as soon as either x or y is
                // granted.
                if (lLic != null) {
                    String[] lLs = lLic.split(",");
                    if (lLs != null) {
                        boolean lLInfo = false;
                        for (String s : lLs) {
                            if (s != null && BG_TPerm.FlexInfo(s)) {
                                lLInfo = true;
                                break;
                            }
                        }
                        if (!lLInfo) {
                            System.out.println("No license for " + lPlugInName);
                            continue;
                        }
                    }
                }

                CFS_IPlugIn.AccessLevel plugInAccessLevel = lPlugInNode.GetAccessLevel();
                // A null plugin level means no restriction; otherwise the user's level must
                // include it.
                if (plugInAccessLevel != null && !userAccessLevel.includes(plugInAccessLevel)) {
                    System.out.println("Not authorized for " + lPlugInName);
                } else if (!BG_TPerm.AllowClassic() && lPlugInNode.IsClassic()) {
                    System.out.println("Skipped in non-classic mode " + lPlugInName);
                } else {
                    plugins.add(lPlugInNode);
                }
            }
        }
        if (!plugins.isEmpty()) {
            // Final tree order is by display text, which can differ from the configuration key
            // order used for loading.
            Collections.sort(plugins, new PluginComparator());
            for (int i = 0; i < plugins.size(); i++) {
                lRoot.insert((MutableTreeNode) plugins.get(i), i);
            }
        }
    }

    /**
     * Either default license combined with system property bgm.usetunnel equal to "1" yields
     * ADMIN; every other case yields SYSTEM_ADMIN, which also skips the managed-plugin filter.
     */
    private static CFS_IPlugIn.AccessLevel getUserAccessLevel() {
        CFS_IPlugIn.AccessLevel result;
        if (BG_TPerm.FlexInfo("aesaas") || BG_TPerm.FlexInfo("aeps2")) {
            if ("1".equals(System.getProperty("bgm.usetunnel"))) {
                result = CFS_IPlugIn.AccessLevel.ADMIN;
            } else {
                result = CFS_IPlugIn.AccessLevel.SYSTEM_ADMIN;
            }
        } else {
            result = CFS_IPlugIn.AccessLevel.SYSTEM_ADMIN;
        }

        return result;
    }

    private static String[] sortedCopyOf(String[] original) {
        String[] result = Arrays.copyOf(original, original.length);
        Arrays.sort(result);
        return result;
    }


    //----------------------------------------------------------------------
    // Inner classes
    //----------------------------------------------------------------------

    private static class PluginComparator implements Comparator<CFS_IPlugIn> {

        @Override
        public int compare(CFS_IPlugIn o1, CFS_IPlugIn o2) {
            // Plain case-sensitive String comparison, so "Zeta" sorts before "alpha".
            return toString(o1).compareTo(toString(o2));
        }

        private String toString(CFS_IPlugIn aPlugIn) {
            String result;
            if (aPlugIn instanceof DefaultMutableTreeNode) {
                // Tree-node plugins are compared by their user object's text rather than by the
                // node's own toString.
                result = ((DefaultMutableTreeNode) aPlugIn).getUserObject().toString();
            } else {
                result = aPlugIn.toString();
            }

            return result;
        }
    }
}
