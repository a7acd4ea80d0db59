/*
 * A configuration-editor tree node for devices of class "MegaSetter". The public constructor makes
 * the root node, which lists and creates instances, and the caption constructor makes one node per
 * instance. UpdateChildren rebuilds the children from the config server's Devices/Instances
 * entries of that class. CreateChild names a new instance, adds its node, registers the device and
 * writes the default tree to the server. The default tree and panel are built on first use and
 * cached per node, and BGFree releases the panel.
 */
package com.ralletor.bg.core.expose.fripb.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;

import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;

public class CFS_TMegaSetter  extends CFS_TFrip
{

    private final String sMegaSetterClass = "MegaSetter";
    private final String sMegaSetterPlugIn = "FastRipPlugIn";
    private CFS_TFripPanel sPanel;
    private BG_TTree sDefTree;

    public String GetLicense()
    {
        return "flriphandler";
    }

    public CFS_TMegaSetter()
    {
        super(Loc.translate("cfsfrip.caption.MegaSetters"), true);
        CFS_TDBG.TypeC(2, this, "Constructor () called");
        iIsRoot = true;
        iTree = null;
        iQinCF = null;
        sPanel = null;
        sDefTree = null;
        Recall();
    }

    /**
     * Builds a non-root node named by the caption; UpdateChildren and CreateChild use it for
     * instance nodes.
     */
    CFS_TMegaSetter(String aCaption)
    {
        super(aCaption, false);
        CFS_TDBG.TypeC(2, this, "Constructor ("+aCaption+") called");
        iIsRoot = false;
        iTree = null;
        iQinCF = null;
        sPanel = null;
        sDefTree = null;
        Recall();
    }

    @Override
    public void BGFree()
    {
        super.BGFree();
        if (sPanel != null)
            sPanel.BGFree();
    }

    public String GetDeviceClass()
    {
        return sMegaSetterClass;
    }

    public String GetConfigPlugIn()
    {
        return sMegaSetterPlugIn;
    }

     public BG_TTree GetDefTree()
     {
        // The first call builds and caches the tree, so later calls, including both uses in
        // CreateChild, get the same object.
        if (sDefTree == null)
            sDefTree = BuildDefTree();
        return sDefTree;
     }

     /**
      * Builds a new tree each call, without touching the cache.
      */
     public BG_TTree BuildDefTree()
     {
        BG_TTree l_Tree;
        l_Tree = iModel.BuildDefTree(GetDeviceClass(), GetConfigPlugIn());
        // The class defaults from the model are overridden with a fixed merge algorithm, and
        // Margin and Gap are set to zero.
        l_Tree.GetChild("MergeParameters/Algorithm", 47).SetData("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
        l_Tree.GetChild("MergeParameters/Margin", 47).SetData(new BG_TUInt32(0L));
       l_Tree.GetChild("MergeParameters/Gap", 47).SetData(new BG_TUInt32(0L));
        return l_Tree;
    }

    public CFS_TFripPanel GetDefPanel()
     {
        if (sPanel == null)
            sPanel = new CFS_TFripPanel(
                    CFS_TFripPanel.CreatePanelWithCenteredImage("megasetter"),
                    iModel);
        return sPanel;
     }

    /**
     * Both branches return the same cached panel; GetDefPanel creates it on the first call.
     */
    public JPanel GetConfigPanel()
    {
        if (sPanel == null)
            return GetDefPanel();
        return sPanel;
    }

    public CFS_IPlugIn CreateChild()
    throws Exception
    {
        CFS_TDBG.TypeC(
                2,
                this, "CreateChild");
        CFS_TMegaSetter l_MegaSetter;
        CFS_TProxy l_ConfigServer;
        int l_Index;
        String l_Cursor;
        String l_Name;
        String l_Path;
        // Only the root can create instances; instance nodes return null.
        if (!iIsRoot)
            return null;
        l_ConfigServer = Finder.getConfigServer();
        // The new node is appended after the existing children, so it may stay out of name order
        // until UpdateChildren runs again.
        l_Index = getChildCount();
        l_Name = iModel.CalcNameForNew(l_ConfigServer, sMegaSetterClass, null);
        l_MegaSetter = new CFS_TMegaSetter(l_Name);
        insert(l_MegaSetter, l_Index);
        l_Cursor = (String) l_MegaSetter.getUserObject();
        l_Path = "Devices/Instances/" + l_Cursor;
        iModel.SetDeviceName(l_Cursor, GetConfigPlugIn(), GetDefTree());
        // The branch is created at the instance path before the default tree is written there.
        l_ConfigServer.BranchAt(l_Path);
        l_ConfigServer.SetAt(l_Path, GetDefTree());
        return l_MegaSetter;
    }

    public void UpdateChildren()
    {
        CFS_TDBG.TypeC(
                2,
                this, "UpdateChildren");
        CFS_TProxy l_ConfigServer;
        String[] l_Children;
        TreeSet<String> l_Sorted;
        Iterator<String> l_Iter;
        // Clearing first keeps repeated calls from adding the same instances twice.
        removeAllChildren();
        l_ConfigServer = Finder.getConfigServer();
        l_Children = CFS_TUtl.Query1(l_ConfigServer, "Devices/Instances/", "Class", sMegaSetterClass);
        // sorted so the children are inserted in name order
        l_Sorted = new TreeSet<String>();
        // The set also drops any duplicate names from the query.
        for (int l_I = 0; l_I < l_Children.length; l_I++)
            l_Sorted.add(l_Children[l_I]);
        l_Iter = l_Sorted.iterator();
        for (int l_Index = 0; l_Iter.hasNext();)
            insert(new CFS_TMegaSetter(l_Iter.next().toString()), l_Index++);
    }
}
