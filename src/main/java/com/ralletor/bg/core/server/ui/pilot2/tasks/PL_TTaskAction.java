/*
 * Opens a task frame for the jobs currently selected in a job selection, and picks the frame type
 * from the task name held in the ticket spec. actionPerformed finds the owner window from the
 * event source. For selections of up to 15 jobs it reads the selected file infos and launches the
 * frame directly under a busy cursor. Larger selections go through a time-consuming-action dialog
 * whose PerformAction honours cancellation and then schedules the launch back on the Swing event
 * thread through TDelayedDo. iOwner is shared between actionPerformed and the delayed launch,
 * which clears it afterwards.
 */
package com.ralletor.bg.core.server.ui.pilot2.tasks;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TTimeConsumingAcDialog;
import com.ralletor.bg.core.server.ui.pilot2.PL_IJobSelection;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TNewTaskFrame;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTTaskFrame;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class PL_TTaskAction extends AbstractAction {
    private String iTickSpec;
    private BG_TJFRef iCurrJob;
    private PL_IJobSelection iInput;
    private Window iOwner;
    private PL_TProxyProvider iProxyProvider;

    /**
     * Lets the caller supply the label, the icon and an existing job reference; the public
     * constructor instead uses the ticket spec as label, no icon and a fresh BG_TJFRef.
     */
    PL_TTaskAction(String s, BG_TImageIcon img, String tickSpec, BG_TJFRef jref, PL_IJobSelection input, PL_TProxyProvider pprov) {
        super(s, img);
        iCurrJob = jref;
        iInput = input;

        iTickSpec = tickSpec;
        iProxyProvider = pprov;
    }

    /**
     * Create a new task action based on a job selection object.
     *
     * @param ticketSpec  specification of the ticket type for newly created tasks.
     * @param selectedJob an input object giving an array of job selection.
     * @param proxyProvider A proxy provider object.
     */
    public PL_TTaskAction(String ticketSpec, PL_IJobSelection selectedJob, PL_TProxyProvider proxyProvider) {
        super(ticketSpec, null);
        iCurrJob = new BG_TJFRef();
        iInput = selectedJob;
        iTickSpec = ticketSpec;
        iProxyProvider = proxyProvider;
    }

    /**
     * Create a new task based on a job selection object.
     *
     */
    public void actionPerformed(ActionEvent event) {
        Object creator = event.getSource();
        // The owner stays null when the source is not a Component; SpinOffTimeConsDlg then takes
        // the Dialog branch with a null parent.
        if (creator instanceof Component) iOwner = BGUtilities.WindowForComponent((Component) creator);
        // Up to and including 15 selected jobs are handled on the calling thread; for example, 16
        // jobs take the dialog path.
        if (iInput.getSelectedCount() <= 15) {
            Cursor saveCursor = BGUtilities.setGlobalBusyOn(iOwner);
            DoItOnAWT(iOwner);
            // Restores the cursor saved by setGlobalBusyOn; DoItOnAWT catches its own exceptions,
            // so this line is also reached after a failed launch.
            BGUtilities.setGlobalBusyOff(iOwner, saveCursor);
        } else SpinOffTimeConsDlg(iOwner);
    }

    private void DoItOnAWT(Window owner) {
        try {
            // Reading the selection can throw; the failure is logged and shown as a localized task
            // error rather than propagating out of actionPerformed.
            BG_TFileInfo[] inputs = iInput.getSelectedFInfos();
            LaunchFrame(inputs, owner);
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(owner, Loc.translate("pl.err.TASK", e.getMessage()), e);
        }
    }

    //  Launch the frame
    private Frame LaunchFrame(BG_TFileInfo[] inputs, Window owner) {
        Frame result = null;
        try {
            // see if frame needs to be special
            String taskName = TGFS_TTicket.TaskNameFromTicketName(iTickSpec);
            // Only the task name "swft" gets the SWFT-specific frame; every other name uses the
            // generic new-task frame, and both receive the same job, inputs and ticket spec.
            if (taskName.equals("swft")) {
                TGFS_TSWFTTaskFrame swftFrame = new TGFS_TSWFTTaskFrame(iProxyProvider);
                result = swftFrame;
                swftFrame.Set(iCurrJob, inputs, iTickSpec);
            } else {
                TGFS_TNewTaskFrame prtframe = new TGFS_TNewTaskFrame(iProxyProvider);
                result = prtframe;
                prtframe.Set(iCurrJob, inputs, iTickSpec);
            }

            result.setVisible(true);
            result.toFront();
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(owner, Loc.translate("pl.err.TASK", e.getMessage()), e);
        }
        // Null when building or filling the frame threw; the error has already been reported to
        // the user.
        return result;
    }

    //  Spin off a time consuming action dialog
    private void SpinOffTimeConsDlg(Window owner) {
        try {
            // open the dialog
            String title = Loc.translate("p.tit.mjac");
            TAcDlg dlg;
            // A Frame owner parents the dialog to that frame; any other owner, null included, is
            // cast to Dialog, and a failing cast is reported by the catch below.
            if (owner != null && owner instanceof Frame) dlg = new TAcDlg((Frame) owner, title);
            else {
                dlg = new TAcDlg((Dialog) owner, title);
            }
            dlg.SetDescription(Loc.translate("p.lab.mjac"));
            dlg.SetIndeterminate();

            // put this action in the dialog
            // so that PerformAction will be called
            List l = new ArrayList(2);
            // This action must be the first element, because TAcDlg.PerformAction reads index 0
            // and casts it back.
            l.add(this);
            dlg.SetObjects(l);

            // start the action
            dlg.StartAction();
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(owner, Loc.translate("pl.err.TASK", e.getMessage()), e);
        }
    }


    // -------------------------- Inner classes --------------------------

    private static class TAcDlg extends BG_TTimeConsumingAcDialog implements BG_IFreeable {
        /**
         * Set by Cancel, possibly before PerformAction runs; PerformAction checks it so that an
         * early cancel still stops the launch.
         */
        private boolean iCanceled;
        private PL_TTaskAction iAc;

        TAcDlg(Frame parent, String title) {
            super(parent, title);
            iCanceled = false;
        }

        TAcDlg(Dialog parent, String title) {
            super(parent, title);
            iCanceled = false;
        }

        public void PerformAction(List argList) {
            // first argument is the action
            iAc = (PL_TTaskAction) argList.get(0);

            // pass an earlier cancel on to the selection
            if (iCanceled) iAc.iInput.setCanceled(true);
            // The selection is still read after a cancel, but the canceled flag has already been
            // passed to it.
            BG_TFileInfo[] inputs = iAc.iInput.getSelectedFInfos();

            // spin off the action
            if (!iCanceled) {
                // sleepOnly true makes this first run only wait and repost; the frame is opened by
                // the second run.
                TDelayedDo do0 = new TDelayedDo(iAc, inputs, true);
                SwingUtilities.invokeLater(do0);
            } else System.out.println("Action on multiple jobs canceled.");
        }

        public void BGFree() {
            System.out.println("PL_TTaskAction$TAcDlg.BGFree");
            iAc = null;
        }

        /**
         * Records the flag for a later PerformAction and, once PerformAction has stored the
         * action, also cancels the selection directly.
         */
        public void Cancel() {
            iCanceled = true;
            if (iAc != null) iAc.iInput.setCanceled(true);
        }
    }

    /**
     * Two-stage Runnable for the event thread: the instance with iSleepOnly true waits 400 ms and
     * reposts a copy with iSleepOnly false, and that copy launches the frame under the action's
     * owner.
     */
    private static class TDelayedDo implements Runnable, BG_IFreeable {
        private boolean iSleepOnly;
        private PL_TTaskAction iAc;
        private BG_TFileInfo[] iInputs;

        TDelayedDo(PL_TTaskAction ac, BG_TFileInfo[] inputs, boolean sleepOnly) {
            iAc = ac;
            iInputs = inputs;
            iSleepOnly = sleepOnly;
        }

        public void BGFree() {
            iAc = null;
            iInputs = null;
        }

        public void run() {
            if (iSleepOnly) {
                // sleep just a bit so that the caller can trash the TAcDlg before this invocation
                try {
                    Thread.sleep(400);
                } catch (Throwable anyT) {
                }
                // The copy is built before BGFree clears this instance's fields, so it still holds
                // the action and the inputs.
                SwingUtilities.invokeLater(new TDelayedDo(iAc, iInputs, false));
            } else {
                if (iAc != null) {
                    iAc.LaunchFrame(iInputs, iAc.iOwner);
                    // Clears the shared owner after use, so the action no longer refers to the
                    // window.
                    iAc.iOwner = null;
                }
            }

            // Runs after either branch and drops this instance's references once its work is done.
            BGFree();
        }
    }

}
