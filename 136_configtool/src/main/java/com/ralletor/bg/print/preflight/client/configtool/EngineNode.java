/*
 * Tree-editor plug-in for one engine entry under the engine-types path, whose node data is a
 * Hashtable of properties. RecallConfigPanel fills an EngineNodeCustomizer from the node's tree
 * and keeps it. Consolidate then lets that customizer update the same table and stores the table
 * on the config server. Afterwards it rescans every engine and adds or clears PDF in the preflight
 * task's input formats, so engine state and task inputs stay in step.
 */
package com.ralletor.bg.print.preflight.client.configtool;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.Hashtable;

import javax.swing.JPanel;

public class EngineNode
    extends CFS_TDefaultDummyPlugIn
    implements BG_IFreeable
{
    /**
     * Registers the localization database used for this package's translated text when the class
     * loads.
     */
    static
    {
        Loc.addDatabase("cfsedt_preflight");
    }

    /**
     * name is the child key under the engine-types path and is kept in m_name for the write path;
     * the display name starts as the key.
     */
    public EngineNode(String name, BG_TTree tree)
    {
        super(name);
        localizedName = name;
        m_name = name;
        data = tree; // assume tree Data = Hashtable !!!
        // A null table keeps the key as the display name; a LocalizedName string in the table
        // replaces it.
        Hashtable table = (Hashtable) data.GetData();
        if (table != null)
        {
            String lname = (String) table.get(ConfigConstants.PROP_LOCALIZED_NAME);
            if (lname != null)
                localizedName = lname;
        }
    }

    public final JPanel GetConfigPanel()
    {
        System.out.println("getconfig panel called..");
        return EngineNodeCustomizer.createPanel();
    }

    public String toString()
    {
        return localizedName;
    }

    public void RecallConfigPanel(JPanel jpanel)
    {
        System.out.println("recall...." + jpanel.getName());
        super.RecallConfigPanel(jpanel);

        // Only an EngineNodeCustomizer is kept; Consolidate writes nothing to the server until one
        // has been recalled.
        if (jpanel instanceof EngineNodeCustomizer)
        {
            panel = (EngineNodeCustomizer) jpanel;

            System.out.println("recalled=" + data.GetData());

            panel.recalled(data);

        }
    }

    public String Consolidate() throws Exception
    {
        Object obj;
        obj = null;
        System.out.println("consolidate..");

        String s = super.Consolidate();
        if (panel != null)
        {
            // The customizer's returned string replaces the superclass result, and this same table
            // object is written to the server, e.g. key Engine1 goes to
            // Resources/Tasks/Preflight/EngineTypes/Engine1.
            Hashtable table = (Hashtable) data.GetData();

            System.out.println("table before="+table);
            s = panel.consolidated(table);
            System.out.println("table after="+table);
            System.out.println("consolidated..");
            System.out.println("data=" + data.GetData());
            try
            {
                CFS_TProxy cfs = Finder.getConfigServer();
                String path = ConfigConstants.RESOURCE_ENGINE_TYPES + "/" + m_name;
                System.out.println("path="+path);
                cfs.SetAt(path,table);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A failed write returns this error text and skips the task check below.
                return "Error:" + e.getMessage();
            }
        }

        checkIfTaskEnabled();

        return s;
    }


    /**
     * Rereads the whole engine-types tree from the server, so the table just written is counted,
     * and stops at the first child whose Enabled is Boolean true; a missing table or Enabled value
     * counts as disabled.
     */
    private void checkIfTaskEnabled() throws Exception
    {
        System.out.println("CHECKIF TASK START ----------------------------------------");
        CFS_TProxy cfs = Finder.getConfigServer();
        BG_TTree tree = (BG_TTree) cfs.Get(ConfigConstants.RESOURCE_ENGINE_TYPES);

        boolean anyth = false;

        if (!tree.IsLeaf())
        {
            String[] children = tree.GetChildrenList();
            if (children != null)
            {
                for (int i=0;i<children.length;i++)
                {


                    BG_TTree child = tree.GetChild(children[i]);
                    Hashtable table = (Hashtable) child.GetData();
                    Boolean b = (table != null) ? (Boolean) table.get(ConfigConstants.PROP_ENABLED) : null;
                    if (b != null && b.booleanValue())
                    {
                        System.out.println("found one..");
                        anyth = true;
                        break;
                    }


                }
            }
        }

        BG_TTree task = (BG_TTree) cfs.Get(ConfigConstants.RESOURCE_TASK_DEFINITION);
        // If any engine is enabled, PDF is added only when absent, so it is never duplicated;
        // otherwise the whole list is cleared, not just PDF, and the task is written back in both
        // cases.
        BG_TList list = (BG_TList) task.GetDataOfChild(ConfigConstants.TASK_PROP_INPUT_FORMAT, 1);
        if (anyth)
        {
            if (list.indexOf2("PDF")==-1)
            {
                list.addElement("PDF");
                System.out.println("addign element..");
            }
        }
        else
        {
            list.removeAllElements();
            System.out.println("removing element..");
        }
        cfs.SetAt(ConfigConstants.RESOURCE_TASK_DEFINITION, task);
        System.out.println("CHECKIF TASK END ----------------------------------------");
    }


    /**
     * Clears every reference held by the node; methods that use data or m_name must not run after
     * this.
     */
    public void BGFree()
    {
        System.out.println("EngineNode - BGFree");
        data = null;
        panel = null;
        m_name = null;
        localizedName = null;
    }


    private BG_TTree data;



    private String m_name;
    private String localizedName;
    private EngineNodeCustomizer panel;
}
