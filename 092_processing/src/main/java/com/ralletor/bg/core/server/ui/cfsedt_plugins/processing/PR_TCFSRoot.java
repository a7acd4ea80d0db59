/*
 * Builds the root tree node of the processing configuration section, whose children are the
 * max-size and auto-norm plug-ins. The static block registers the localization database when the
 * class loads, so the titles translated in the constructor can resolve. The node stores no setting
 * of its own: it shows a shared image panel and declines creating children, renaming, removing and
 * pasting.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.processing;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class PR_TCFSRoot extends DefaultMutableTreeNode implements CFS_IPlugIn, BG_IFreeable
{

    public PR_TCFSRoot()
    {
        super(Loc.translate("pr.tit.processing"));

        try
        {
            PR_TMaxSizeInternalImages maxSizeInternalImages = new PR_TMaxSizeInternalImages();
            insert(maxSizeInternalImages, 0);

            // config server auto norm control
            PR_TAutoNorm tAutoNorm = new PR_TAutoNorm();
            // Both children go in at index 0, so this auto-norm node ends up first and the
            // max-size node second.
            insert(tAutoNorm, 0);
        }
        catch (Throwable e)
        {
            // A failure in either child constructor is only printed, and a max-size node that was
            // already inserted stays in the tree.
            e.printStackTrace();
        }
    }

    // getter for license data.
    public String GetLicense()
    {
        return null;
    }

    // keeps the panel until BGFree is called.
    private JPanel iPanel;

    public void BGFree()
    {
        iPanel = null;
    }

    public String Consolidate() throws Exception
    {
        return null;
    }

    public CFS_IPlugIn CreateChild() throws Exception
    {
        return null;
    }

    public boolean RemoveFromParent() throws Exception
    {
        return false;
    }

    public boolean Rename(String str) throws Exception
    {
        return false;
    }

    public JPanel GetConfigPanel()
    {
        if (iPanel == null)
        {
            // Built once and reused until BGFree drops the reference.
            iPanel = CFS_TUtl.CreatePanelWithCenteredImage("processing");
        }
        return iPanel;
    }

    public void RecallConfigPanel(JPanel panel)
    {
    }

    public Object CopyTo() throws Exception
    {
        return this;
    }

    public boolean PasteFrom(Object obj) throws Exception
    {
        return false;
    }

    /**
     * Registers the "processing" localization database.
     */
    static
    {
        try
        {
            Loc.addDatabase("processing");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    } // static
}
