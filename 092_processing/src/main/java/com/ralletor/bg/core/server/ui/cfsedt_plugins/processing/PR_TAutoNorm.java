package com.ralletor.bg.core.server.ui.cfsedt_plugins.processing;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketCombo;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Config node that edits the normalization ticket stored under sResource on the config server.
 */
class PR_TAutoNorm extends CFS_TDefaultDummyPlugIn
{

    // getter for license data.
    public String GetLicense()
    {
        return null;
    }

    // constructor, sets the localized title of this node.
    PR_TAutoNorm()
    {
        super(Loc.translate("pr.tit.autonorm"));
    }

    // config server key of the normalization ticket.
    private final static String sResource = "Resources/Brix/NormOnTheFly";

    private final static String sTaskNorm = "batchbrix.psin";        // task name for the ticket combo

    // communication with extension controls.
    private TGF_TSimpleOptionsModel iIOptions = new TGF_TSimpleOptionsModel();
    /**
     * Set by the ticket combo's action listener. Cleared after a reload or a successful save.
     * Consolidate writes only while it is set.
     */
    private boolean iChanged;

    /**
     * keeps a reference to our config panel
     */
    private JPanel iPanel;

    /**
     * Releases the ticket combo and the config panel
     */
    public void BGFree()
    {
        // is initialized?
        if (iTicNorm != null)
        {
            // iTicNorm exists only after CreateConfigPanel, so it is null until the panel is first
            // requested.
            iTicNorm.BGFree();
        }
        if (iPanel != null)
        {
            BG_TFree.BGFree(iPanel);
        }
        // Dropped so the next GetConfigPanel builds a new panel and ticket combo.
        iPanel = null;
    }

    protected void FlagChanged()
    {
        iChanged = true;
    }

    protected void ClearChanged()
    {
        iChanged = false;
    }

    protected boolean IsChanged()
    {
        return iChanged;
    }

    public JPanel GetConfigPanel()
    {
        if (iPanel == null)
        {
            iPanel = CreateConfigPanel();
        }
        // The task name is applied on every request, not only when the panel is first built.
        Recall(); // update controls
        return iPanel; // return
    }

    private TGC_TTicketCombo iTicNorm;

    /**
     * Recreates the panel
     */
    private JPanel CreateConfigPanel()
    {

        JLabel lab = new JLabel(Loc.translate("pr.cap.normtic"), SwingConstants.RIGHT);
        // instantiate state container
        iTicNorm = new TGC_TTicketCombo(iIOptions, "norm");  // dictionary entry
        iTicNorm.addActionListener(new FlagChangedListener());

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new GridBagLayout());

        c.gridy = 0;        /* start at gridy 0  */

        c.anchor = GridBagConstraints.EAST;
        c.insets.right = 5;

        c.gridx = 0;        /* first column */
        panel.add(lab, c);

        // The right gap belongs only to the label, so it is reset before the combo is added.
        c.insets.right = 0;

        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0f;
        c.gridx = 1;        /* second column */
        panel.add(iTicNorm, c);

        JPanel panel_return = new JPanel();
        panel_return.setLayout(new GridBagLayout());
        GridBagConstraints cc = new GridBagConstraints();

        cc.gridx = 0;
        cc.fill = GridBagConstraints.HORIZONTAL;
        cc.weightx = 1.0f;
        cc.gridy = 0;
        panel_return.add(new GroupedPanel(Loc.translate("pr.cap.norm"), panel), cc);
        cc.weighty = 1.0f;
        cc.fill = GridBagConstraints.BOTH;
        cc.gridy = 1;
        // This empty filler takes all spare height (weighty 1), keeping the group at the top.
        panel_return.add(new JPanel(), cc);
        return panel_return;
    }

    /**
     * Recalls the panel
     *
     * @param panel The config panel of this extension
     */
    public void RecallConfigPanel(JPanel panel)
    {
        try
        {
            String tStrg = null;

            tStrg = (String) Finder.getConfigServer().Get(sResource);
            // A leading slash is stripped before the combo sees the value, e.g. "/x" becomes "x".
            if (tStrg != null && tStrg.startsWith("/"))
            {
                tStrg = tStrg.substring(1);
            }
            iIOptions.setOption("norm", tStrg);

            // Needs iTicNorm, which exists only after GetConfigPanel has built the panel.
            iTicNorm.update();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Cleared even when loading failed, so a reload never leaves a pending save.
        ClearChanged();
    }

    /**
     * Recalls the panel
     */
    private void Recall()
    {
        iTicNorm.setTaskName(sTaskNorm);
    }

    /**
     * Consolidate stores the entries from the panel's dictionary entry into
     * the config server
     *
     * @return always null
     */
    public String Consolidate() throws Exception
    {
        String tStrg = null;

        // Saves only if something changed and the confirmation dialog does not return 1.
        if (IsChanged() && (Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save")) != 1))
        {
            try
            {
                // launch runs before the option is read back from iIOptions.
                iTicNorm.launch();

                String option = (String) iIOptions.getOption("norm");    // read directive
                CFS_TProxy srv = Finder.getConfigServer();          // cfs connection

                // A null option leaves the server entry untouched, but the change flag is still
                // cleared.
                if (option != null)
                {
                    srv.SetAt(sResource, option);               // send directive
                }
                ClearChanged();
            }
            catch (Throwable e)
            {
                // On failure the change flag stays set, so the next Consolidate asks again.
                e.printStackTrace();
            }
        }

        // Always null.
        return tStrg;
    }

    /**
     * Flags this plug-in as changed whenever the ticket combo fires an action.
     */
    private class FlagChangedListener implements ActionListener
    {
        public void actionPerformed(ActionEvent arg0)
        {
            FlagChanged(); // ok, has been modified
        }
    }

    /**
     * Shows the title above the content, with a 10 px vertical gap and a 50 px left indent.
     */
    private static class GroupedPanel extends JPanel
    {
        public GroupedPanel(String title, Component comp)
        {
            setOpaque(false);
            setLayout(new BorderLayout(0, 10));
            add(new JLabel(title), BorderLayout.NORTH);
            add(Box.createHorizontalStrut(50), BorderLayout.WEST); //to add in indentation into the panel
            add(comp, BorderLayout.CENTER);
        }
    }

}
