/*
 * Plugs an auto-move settings page into the configuration tree. It builds an AutoMovePanel on
 * first request, fills it from the task manager server, and on Consolidate either writes the
 * panel's rules back or reloads them from the server. A listener on the shared tree model copies
 * the MA_S property into a synchronized save flag. When that flag is true, Consolidate saves
 * without asking; otherwise it asks only when the panel is dirty. GetConfigPanel must have created
 * the panel before Consolidate runs, because Consolidate dereferences it directly.
 */
package com.ralletor.bg.core.server.monitor.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TTreeModel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class AutoMove extends CFS_TDefaultDummyPlugIn
{
    private AutoMovePanel iPanel;
    /**
     * Written by the MA_S listener and read by Consolidate, only through the synchronized
     * accessors below.
     */
    private boolean iSave = false;

    //--------------------------------------------------------------
    static
    {
        // A failure loading either localization database is printed and swallowed, so the class
        // still loads and untranslated keys may show.
        try
        {
            Loc.addDatabase("cfsautomove");
            Loc.addDatabase("filter");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------
    public AutoMove()
    {
        super(Loc.translate("cfsautomove.cap.automove"));
        // The listener is registered on the model returned by GetCFS_TTreeModel, so every AutoMove
        // instance gets MA_S updates from it.
        CFS_TTreeModel.GetCFS_TTreeModel().addPropertyChangeListener(new PropertyChangeHandler());
    }

    //--------------------------------------------------------------
    public JPanel GetConfigPanel()
    {
        try
        {
            // The panel is built once and reused. If building throws, iPanel stays null, null is
            // returned and the next call tries again.
            if (iPanel == null)
            {
                PL_TProxyProvider proxyProvider = getProxyProvider();
                iPanel = new AutoMovePanel(proxyProvider);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return iPanel;
    }

    //--------------------------------------------------------------
    public void RecallConfigPanel(JPanel aConfigPanel)
    {
        try
        {
            Vector data = Finder.getTaskMgrServer().GetAutoMoveSettings();
            // The cast requires the panel built by GetConfigPanel; any other JPanel throws here,
            // and that is caught and printed below.
            AutoMovePanel panel = (AutoMovePanel) aConfigPanel;
            panel.setAutoMoveSettings(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------
    public String Consolidate() throws Exception
    {
        String error = null;

        // 0 = discard changes and reload, otherwise save
        int save;
        // Example: the flag is false, the panel is dirty and the user answers NO, so save is 0 and
        // the rules are reloaded from the server. Answering anything other than NO saves.
        if (getSave() == false)
        {
            if (iPanel.isDirty())
            {
                if (Msg.yesno(iPanel, Loc.translate("automove.yesno.savechanges")) == Msg.NO)
                {
                    save = 0;
                }
                else
                {
                    save = 1;
                }
            }
            else
            {
                save = 0;
            }
        }
        else
        {
            save = 1;
        }

        if (save == 0)
        {
            RecallConfigPanel(iPanel);
        }
        else
        {
            // Busy is turned off after the try/catch, so a failed save still clears it. The
            // failure message is returned, and the tree shows it.
            BGUtilities.setGlobalBusyOn(iPanel);

            Object result = null;
            try
            {
                Finder.getTaskMgrServer().SetAutoMoveSettings(iPanel.getAutoMoveSettings());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                error = Loc.translate("automove.error.savefailed");
            }
            BGUtilities.setGlobalBusyOff(iPanel);
        }
        // Dirty is cleared on every path except a failed save.
        if (error == null)
        {
            // A reload that failed inside RecallConfigPanel is only printed, so it still clears
            // dirty here.
            this.iPanel.setDirty(false);
        }
        return error;
    }

    //--------------------------------------------------------------
    private PL_TProxyProvider getProxyProvider()
    {
        // Requires that the parent tree node's user object is the CFS_TTreeModel and that its
        // proxy provider is a PL_TProxyProvider; otherwise the casts throw.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getParent();
        CFS_TTreeModel root = (CFS_TTreeModel) node.getUserObject();
        return (PL_TProxyProvider) root.getProxyProvider();
    }

    //--------------------------------------------------------------
    private synchronized void setSave(boolean b)
    {
        // Synchronized together with getSave, so the listener's write and Consolidate's read use
        // the same lock.
        iSave = b;
    }

    //--------------------------------------------------------------
    private synchronized boolean getSave()
    {
        return iSave;
    }

    //--------------------------------------------------------------
    // Listen to changes in the MA_S property; its value becomes the
    // save flag, which makes Consolidate save without asking.
    //
    private class PropertyChangeHandler implements PropertyChangeListener
    {
        //----------------------------------------------------------
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            String property = aEvent.getPropertyName();
            // The property name is compared without regard to case.
            if (property.equalsIgnoreCase("MA_S"))
            {
                // The unboxing cast throws if the new value is null, or ClassCastException if it
                // is not a Boolean.
                boolean value = (Boolean) aEvent.getNewValue();
                setSave(value);
            }
        }
    }
}
