/*
 * First step of job creation: a modal dialog where the user decides, with a checkbox above a
 * PL_TCopyFromPanel, whether to start from a template job. On confirmation it hides itself, opens
 * PL_TNewJobDialog with or without the template, and copies that dialog's new job id. Static
 * fields remember the last template job and copy flags across instances; a later dialog opened
 * without a template prefills them, provided the job server still returns that job. Callers read
 * GetNewJobID after the modal dialog closes.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class PL_TNewJobStartDialog extends BG_TOptionDialog
{
    /**
     * Static and shared by every instance; written in yes() whenever the template path is
     * confirmed.
     */
    private static PL_TJobElement sPrevTemplJob;
    private static boolean[] sPrevToCopy;

    private JCheckBox iApplyJobSetup;
    private PL_TCopyFromPanel iCopyFromPanel;
    private PL_TJobElement iTemplateJob;
    private BG_TURL iUrl;
    private String iNewJobId;
    private final PL_TProxyProvider iProxyProvider;


    /**
     * Opens without a target URL.
     */
    public PL_TNewJobStartDialog(final Frame owner, final PL_TProxyProvider aProxyProvider, final PL_TJobElement templateJob)
    {
        this(owner, aProxyProvider, templateJob, null);
    }

    public PL_TNewJobStartDialog(final Frame owner, final PL_TProxyProvider aProxyProvider, final PL_TJobElement templateJob, final BG_TURL url)
    {
        super(owner, Loc.translate("pilot2.title.newjob"));
        setModal(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        iProxyProvider = aProxyProvider;
        iTemplateJob = templateJob;
        iUrl = url;
        iApplyJobSetup = new JCheckBox(Loc.translate("p.lab.startfromtempl"));
        iCopyFromPanel = new PL_TCopyFromPanel();

        // An explicit template preselects the checkbox and fills the panel.
        if (templateJob != null)
        {
            iApplyJobSetup.setSelected(true);
            iCopyFromPanel.setEnabled(true);
            iCopyFromPanel.SetJob(templateJob);
        }
        else
        {
            iApplyJobSetup.setSelected(false);
            iCopyFromPanel.setEnabled(false);

            // check if we previously already selected a job/to copy configuration
            if (sPrevTemplJob != null && sPrevToCopy != null && iProxyProvider != null)
            {
                final String id = (String) sPrevTemplJob.GetUniqueID();
                try
                {
                    // Looks the job up by its unique id; if it is gone, the memory is cleared so
                    // later dialogs stop trying. If the lookup throws, the memory is kept and
                    // nothing is prefilled.
                    if (iProxyProvider.GetJobProxy().GetJob(id) != null)
                    {
                        iCopyFromPanel.SetJob(sPrevTemplJob);
                        // The checkbox stays unchecked here, so the user must tick it before this
                        // prefilled template is used.
                        iTemplateJob = sPrevTemplJob;
                        iCopyFromPanel.SetToCopy(sPrevToCopy);
                    }
                    else
                    {
                        sPrevTemplJob = null;
                        sPrevToCopy = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        iApplyJobSetup.addItemListener(new ApplyJobSetupHandler());
        iCopyFromPanel.AddJobSelectionListener(new CopyFromPanelHandler());


        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iApplyJobSetup, constraints);

        constraints.gridy++;
        constraints.weighty = 1;
        // Left inset = checkbox inset + icon width + gap, which aligns the panel with the checkbox
        // text; for example, 2 + 13 + 4 gives 19 pixels.
        constraints.insets.left = iApplyJobSetup.getInsets().left + UIManager.getIcon("CheckBox.icon").getIconWidth() + iApplyJobSetup.getIconTextGap();
        constraints.insets.top = 20;
        panel.add(iCopyFromPanel, constraints);

        setContent(panel);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        pack();
        setLocationRelativeTo(null);
    }

    @Override
    public void yes()
    {
        // With the box unchecked, any template, including a prefilled one, is ignored and the
        // plain dialog opens.
        if (!iApplyJobSetup.isSelected())
        {
            setVisible(false);
            final PL_TNewJobDialog d = new PL_TNewJobDialog((Frame) getOwner(), iProxyProvider, iUrl);
            d.setVisible(true);
            iNewJobId = d.GetNewJobID();
        }
        else
        {
            if (iTemplateJob == null)
            {
                // Checked but no job chosen: an error is shown and this dialog stays open.
                Msg.error(this, Loc.translate("pilotplus.jobs.error.selectafromjob"), new Object[0]);
            }
            else
            {
                final boolean[] toCopy = iCopyFromPanel.GetToCopy();
                final boolean deleteOriginal = iCopyFromPanel.GetDeleteOriginal();
                sPrevTemplJob = iTemplateJob;
                // Cloned so that later changes to the array passed on do not alter the remembered
                // flags.
                sPrevToCopy = toCopy.clone();

                setVisible(false);
                final PL_TNewJobDialog d = new PL_TNewJobDialog((Frame) getOwner(), iProxyProvider, iTemplateJob, toCopy, deleteOriginal, iUrl);
                d.setVisible(true);
                iNewJobId = d.GetNewJobID();
            }
        }
    }

    @Override
    public void cancel()
    {
        // Clears any id so GetNewJobID reports null after cancellation.
        iNewJobId = null;
        super.cancel();
    }

    @Override
    public void dispose()
    {
        try
        {
            BG_TFree.BGFree(getContentPane());
            iCopyFromPanel = null;
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        super.dispose();
    }

    public String GetNewJobID()
    {
        return iNewJobId;
    }



    private class ApplyJobSetupHandler implements ItemListener
    {
        @Override
        public void itemStateChanged(final ItemEvent event)
        {
            final JCheckBox cb = (JCheckBox) event.getSource();
            // The panel is enabled exactly while the checkbox is ticked.
            iCopyFromPanel.setEnabled(cb.isSelected());
        }
    }

    private class CopyFromPanelHandler implements PL_TCopyFromPanel.IJobSelectionListener
    {
        @Override
        public void JobSelected(PL_TJobElement job)
        {
            // A selection in the panel replaces any explicit or remembered template, and yes()
            // uses this value.
            iTemplateJob = job;
        }
    }
}
