/*
 * Tree node for a configuration editor that handles devices of one config-server class. The root
 * node lists existing instances and creates new ones, while each child node stands for one
 * instance named by its full name. The default settings tree and the config panel are built on
 * first request and cached in fields. Creating a child inserts the node, registers the device
 * name, then writes the default tree to the config server under Devices/Instances.
 */
package com.ralletor.bg.core.expose.fripbi.cfsedtplugin;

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

public class CFS_TBI extends CFS_TFrip
{
    /**
     * Used both to query existing instances in UpdateChildren and to name new ones in CreateChild.
     */
    private final String sBIClass="BIModel1";              // confserver name!!!
    private final String sBIPlugIn="BIFlexRipPlugIn";
    private CFS_TFripPanel sPanel;
    private BG_TTree sDefTree;
    

    public CFS_TBI()
    {
        super(Loc.translate("cfsfrip.caption.BIs"),true);
        CFS_TDBG.TypeC(2,this,"Constructor () called");
        // Only a root node may create children; see CreateChild.
        iIsRoot=true;
        iTree=null;
        iQinCF=null;
        sPanel=null;
        sDefTree=null;
        Recall();
    }


    CFS_TBI(String aFullName)
    {
        super(aFullName,false);
        CFS_TDBG.TypeC(2,this,"Constructor ("+aFullName+") called");
        iIsRoot=false;
        iTree=null;
        iQinCF=null;
        sPanel=null;
        sDefTree=null;
        Recall();
    }


    public void BGFree()
    {
        super.BGFree();
        if (sPanel!=null) 
            sPanel.BGFree();
    }


    public String GetDeviceClass()
    {
        return this.sBIClass;
    }


    public String GetConfigPlugIn()
    {
        return this.sBIPlugIn;
    }


    public BG_TTree GetDefTree()
    {
        // Built once and cached, so later calls return the same tree and the local overrides are
        // applied only once.
        return sDefTree==null
            ? sDefTree=BuildDefTree()
                : sDefTree;
    }


    public CFS_TFripPanel GetDefPanel()
    {
        return sPanel==null
            ? sPanel=new CFS_TFripPanel(CFS_TFripPanel.CreatePanelWithCenteredImage("megasetter"),
                                                                    iModel)
                : sPanel;
    }

    
    public BG_TTree BuildDefTree()
    {
        // Starts from the model's generic defaults for this class and plug-in, then overrides
        // three merge parameters below.
        BG_TTree lTR=iModel.BuildDefTree(GetDeviceClass(),GetConfigPlugIn());
        
        //Add BI local defaults
        BG_TTree lChild=lTR.GetChild("MergeParameters/Algorithm",47);
        lChild.SetData("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
        lChild=lTR.GetChild("MergeParameters/Margin",47);
        // Margin and Gap both default to zero as unsigned 32-bit values.
        lChild.SetData(new BG_TUInt32(0L)); 
        lChild=lTR.GetChild("MergeParameters/Gap",47);
        lChild.SetData(new BG_TUInt32(0L));
        return lTR;
    }


    public JPanel GetConfigPanel()
    {
        // When no panel exists yet, GetDefPanel creates and caches one.
        return this.sPanel==null
            ? GetDefPanel()
                : this.sPanel;
    }


    public CFS_IPlugIn CreateChild() throws Exception
    {
        CFS_TDBG.TypeC(2,this,"CreateChild");
        // Non-root nodes return null instead of creating an instance.
        if (!iIsRoot) return null;

        CFS_TProxy lProxy=Finder.getConfigServer();
        // The count is taken before the insert, so the new node goes after all existing children.
        int lIndx=getChildCount();
        String lName=iModel.CalcNameForNew(lProxy,sBIClass,null);
        CFS_TBI lFrip=new CFS_TBI(lName);
        insert(lFrip,lIndx);
 
        String lDiskName=(String)lFrip.getUserObject();
        String lPath="Devices/Instances/"+lDiskName;
        iModel.SetDeviceName(lDiskName,GetConfigPlugIn(),GetDefTree());
        // The branch is created before SetAt writes the default tree at that path.
        lProxy.BranchAt(lPath);
        lProxy.SetAt(lPath,GetDefTree());
        return lFrip;
    }
    
    
    
     public void UpdateChildren()
    {
        CFS_TDBG.TypeC(2,this,"UpdateChildren");
        // Children are rebuilt from the config server on each call, not merged with the old ones.
        removeAllChildren();
        CFS_TProxy lProxy=Finder.getConfigServer();
        String[] lStr=CFS_TUtl.Query1(lProxy,"Devices/Instances/","Class",sBIClass);
        // The TreeSet drops duplicate names and sorts them, so a query result of B, A, B yields
        // children A then B.
        TreeSet<String> lSet=new TreeSet<String>();
        for(int i=0;i<lStr.length;i++) lSet.add(lStr[i]);

        Iterator<String> lI=lSet.iterator();
        int i=0;
        while (lI.hasNext())
        {
            insert(new CFS_TBI(lI.next().toString()),i);
            i++;
        }
    }
}
