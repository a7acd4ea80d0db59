/*
 * Modal dialog around a PL_TJobPanel for creating one job, optionally prefilled with a template
 * job, copy flags and a target URL. On confirmation the panel is asked to stop; only when that
 * succeeds is the new job id recorded, and then, if the template was marked for deletion, the user
 * is asked before the job server deletes it. The Apply button opens PL_TApplySetupDlg so a
 * template can still be chosen after the dialog opens. Callers read GetNewJobID once the modal
 * dialog returns; after cancel it is null.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.WindowConstants;

public class PL_TNewJobDialog extends BG_TOptionDialog
{
    private String iNewJobId;
    private PL_TJobPanel iJobPanel;
    private PL_TJobElement iTemplateJob;
    /**
     * Flags passed to the panel's SetToCopy, choosing which parts of the template are copied.
     */
    private boolean[] iToCopy;
    /**
     * When true and a template exists, yes() offers to delete the template once the new job is
     * created.
     */
    private boolean iDeleteOriginal;
    private BG_TURL iUrl;
    private final PL_TProxyProvider iProxyProvider; 


    public PL_TNewJobDialog(final Frame owner, final PL_TProxyProvider aProxyProvider, final BG_TURL url)
    {
        // Plain creation with no template, no copy flags and no deletion.
        this(owner, aProxyProvider, null, null, false, url);
    }

    public PL_TNewJobDialog(final Frame owner, final PL_TProxyProvider aProxyProvider, final PL_TJobElement templateJob, final boolean[] toCopy, final boolean deleteOriginal, final BG_TURL url)
    {
        super(owner);
        setTitle(Loc.translate("pilot2.title.newjob"));
        setModal(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        iTemplateJob = templateJob;
        iUrl = url;
        iToCopy = toCopy;
        iDeleteOriginal = deleteOriginal;
        iProxyProvider = aProxyProvider;

        try
        {
            iJobPanel = new PL_TJobPanel(iProxyProvider);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            // A panel that cannot be built is reported to the user and rethrown, so no half-built
            // dialog is returned.
            Msg.error(this, Loc.translate("pilot2.error.couldnotshowpanel", e.getMessage()), e);
            throw new IllegalStateException(e);
        }
        
        final JButton applyButton = new BG_TButton(Loc.translate("p.m.JAPPLYTEMPL"));
        // ApplyHandler checks for this command string.
        applyButton.setActionCommand("APPLY");
        applyButton.addActionListener(new ApplyHandler());


        setContent(iJobPanel);
        addActionButton(applyButton);
        
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        iJobPanel.Init(null);

        if (iTemplateJob != null)
        {
            // Copy flags are set before the template job, the same order ApplyHandler uses.
            iJobPanel.SetToCopy(iToCopy);
            iJobPanel.SetTemplateJob(iTemplateJob);
        }

        if (iUrl != null)
        {
            iJobPanel.SetURL(iUrl);
        }

        pack();

        setLocationRelativeTo(null);
    }


    public String GetNewJobID()
    {
        return iNewJobId;
    }

    @Override
    public void yes()
    {
        // When Stop returns false, no id is recorded and the dialog stays open.
        if (iJobPanel.Stop())
        {
            iNewJobId = iJobPanel.GetJob().GetWrapper().getJID();

            if (iTemplateJob != null && iDeleteOriginal)
            {
                final int res = Msg.yesno(this, Loc.translate("p.info.DELJOB?", iTemplateJob.getName()), new Object[0]);
                // Deletion goes ahead only when Msg.yesno returns 0.
                if (res == 0)
                {
                    final J_TProxy jsrv = Finder.getJobServer();
                    try
                    {
                        // Both deletion flags are passed as true to DeleteJob.
                        final boolean[] delParams = new boolean[2];
                        delParams[0] = true;
                        delParams[1] = true;
                        final String jid = iTemplateJob.GetWrapper().getJID();
                        jsrv.DeleteJob(jid, delParams);
                    }
                    catch (Exception e)
                    {
                        // A failed deletion is reported, but the new job is still accepted and the
                        // dialog closes through super.yes().
                        e.printStackTrace();
                        Msg.error(this, Loc.translate("p.err.DELJOB"), e);
                    }
                }
            }
            super.yes();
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
            // Releases the content pane's components first; failures are printed so that
            // super.dispose() still runs.
            BG_TFree.BGFree(getContentPane());
            iJobPanel = null;
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        super.dispose();
    }



    private class ApplyHandler implements ActionListener
    {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            final String cmd = e.getActionCommand();
            if (cmd.equals("APPLY"))
            {
                final PL_TApplySetupDlg dlg = new PL_TApplySetupDlg(PL_TNewJobDialog.this);
                // The nested dialog is modal, so the template and flags are read only after the
                // user closes it.
                dlg.setVisible(true);
                iTemplateJob = dlg.getTemplateJob();
                iToCopy = dlg.getToCopy();
                // Both fields are overwritten even when the result is null, and a null template
                // also stops yes() from deleting an original.
                if (iTemplateJob != null)
                {
                    iJobPanel.SetToCopy(iToCopy);
                    iJobPanel.SetTemplateJob(iTemplateJob);
                }
            }
        }
    }
}
