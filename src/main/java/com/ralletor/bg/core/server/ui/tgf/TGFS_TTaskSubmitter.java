package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  This class is the submitter part of the framework. It holds the launch action and the
 *  launch options. The options set on the submitter influence how tasks are launched.
 */
final class TGFS_TTaskSubmitter
    implements
        TGFS_ITaskLaunchOptionsModel,
        ListSelectionListener,
        BG_IFreeable {
    // private attributes ==========================
    private static final byte sLaunch = 0;
    /**
     * Launch options are held in a string-keyed table; listeners are told of each change through
     * fireTaskLaunchOptionsChanged.
     */
    private TGFS_TMain iMain;
    private TGFS_TAction iLaunchAction;
    private Vector<TGFS_ITaskLaunchListener> iTaskLaunchListeners;
    private Vector<TGFS_ITaskLaunchOptionsListener> iTaskLaunchOptionsListeners;
    private Hashtable<String, Object> iLaunchOptions;
    private boolean iIgnoreListSelectionEvents;
    
    /** ジョブ. */
    private J_TJobWrapper iJob = null;

    // package-wide methods ========================
    TGFS_TTaskSubmitter(TGFS_TMain theMain) {
        iMain = theMain;
        iTaskLaunchListeners = new Vector<TGFS_ITaskLaunchListener>(10);
        iTaskLaunchOptionsListeners =
            new Vector<TGFS_ITaskLaunchOptionsListener>(10);
        iLaunchOptions = new Hashtable<String, Object>(5);
        // Fills in defaults before any listener is registered, so this first change event reaches
        // no one.
        ResetLaunchOptions();
        iLaunchAction =
                new TGFS_TAction(TGFS_TTaskSubmitter.sLaunch, Loc
                        .translate("tgf.caption.LAUNCH"));
        iLaunchAction.putValue(Action.SHORT_DESCRIPTION, Loc
                .translate("tgf.tooltip.LaunchTask"));
    }

    /**
     * リストの選択イベントを無視するか否かを設定します.
     * <p>リストの選択イベントを無視する場合は trueを指定します。
     * 引数にfalseを設定すると、リストの選択イベントを無視しなくなります.
     * </p>
     * @param isIgnoreListSelectionEvents リストの選択イベントを無視する場合は trueを指定します
    */
   void IgnoreListSelectionEvents(boolean isIgnoreListSelectionEvents){
       this.iIgnoreListSelectionEvents = isIgnoreListSelectionEvents;
   }

   /**
    * ジョブを設定します.
    * @param job ジョブ
    */
   public void setJob(final J_TJobWrapper job){
       this.iJob = job;
   }

    // public methods ==============================
    /**
     * Returns a specific launch option.
     */
    public Object GetLaunchOption(String key) {
        return iLaunchOptions.get(key);
    }

    /**
     * Sets a specific launch option.
     */
    public void SetLaunchOption(String key, Object value) {
        // A null value removes the key, so GetLaunchOption later returns null for it.
        if (value == null) {
            iLaunchOptions.remove(key);
        } else {
            iLaunchOptions.put(key, value);
        }
        fireTaskLaunchOptionsChanged(key);
    }

    /**
     * Adds a user defined file->jobid connection.
     */
    void AddFil2JobLink(BG_TURL theFil, J_TJobWrapper theJob) {
        if (theFil == null)
            return;
        // The file-to-job table is created on first use and stored as the "forcedjobtable" option;
        // a null job removes that file's entry.
        Hashtable<BG_TURL, J_TJobWrapper> lTable =
            (Hashtable<BG_TURL, J_TJobWrapper>)iLaunchOptions
                .get("forcedjobtable");
        if (lTable == null) {
            lTable = new Hashtable<BG_TURL, J_TJobWrapper>(10);
            iLaunchOptions.put("forcedjobtable",
                lTable);
        }

        if (theJob != null) {
            lTable.put(theFil, theJob);
        } else {
            lTable.remove(theFil);
        }
    }

    /**
     * Resets the launch options to default values.
     */
    void ResetLaunchOptions() {
        // "holdU", "forcedjobtable" and "forceGroupedLaunching" are removed rather than given
        // defaults, so after a reset they read as null.
        iLaunchOptions.put(
            "priority",
            TGFS_ITaskLaunchOptionsModel.sDefaultPriority);
        iLaunchOptions.put(
            "hold",
            Boolean.FALSE);
        iLaunchOptions.put(
            "ntf",
            Boolean.FALSE);
        iLaunchOptions.put(
            "key", "");
        iLaunchOptions.put(
            "annotation", "");
        iLaunchOptions.put(
            "tmdf",
            Boolean.FALSE);
        iLaunchOptions.put("launchOneTaskPerFile",
            Boolean.FALSE);
        iLaunchOptions
            .remove("holdU");
        iLaunchOptions
            .remove("forcedjobtable");
        iLaunchOptions
        	.remove("forceGroupedLaunching");

        // A null property name tells listeners that every option may have changed.
        fireTaskLaunchOptionsChanged(null);
    }

    public void TakeOverLaunchOptions(TGFS_TTaskSubmitter theSource) {
        // Copies entries only: a nested table such as "forcedjobtable" becomes shared by both
        // submitters. Listeners are not notified.
        this.iLaunchOptions.clear();
        this.iLaunchOptions.putAll(theSource.iLaunchOptions);
    }

    // package-wide methods ========================
    /**
     * Returns the task launch action. This action contains all functionality
     * which a submit button needs. It is package internal because it should be
     * used by the submitter component only.
     *
     * @return the AbstractAction which the submitter uses to launch tasks.
     */
    AbstractAction GetLaunchAction() {
        return iLaunchAction;
    }

    // public methods ==============================
    /**
     * Adds a listener to the task launcher. This listener will be notified when
     * a task has been started.
     *
     * @param theListener -
     *            a TaskLaunch listener.
     */
    public void addTaskLaunchListener(TGFS_ITaskLaunchListener theListener) {
        iTaskLaunchListeners.addElement(theListener);
    }

    /**
     * Removes a listener from the task launcher.
     *
     * @param theListener -
     *            a TaskLaunch listener.
     */
    public void removeTaskLaunchListener(TGFS_ITaskLaunchListener theListener) {
        iTaskLaunchListeners.removeElement(theListener);
    }

    // private methods =============================
    /**
     * Informs all TaskLaunch listeners that a task launch has taken place.
     * The listeners are notified in the calling thread, so this method
     * returns when all listeners are ready.
     */
    private void fireTaskLaunch(TGFS_TTaskLaunchRequest aLaunch) {
        try {
            TGFS_ITaskLaunchListener[] lListeners =
                new TGFS_ITaskLaunchListener[0];
            // The snapshot is taken under the vector's lock so a listener may remove itself while
            // being notified.
            synchronized (iTaskLaunchListeners) {
                lListeners =
                    new TGFS_ITaskLaunchListener[iTaskLaunchListeners.size()];
                iTaskLaunchListeners.copyInto(lListeners);
            }
            // One listener throwing stops the rest from being notified, because the catch is
            // outside the loop.
            for (int i = 0; i < lListeners.length; i++) {
                lListeners[i].TaskLaunched(aLaunch);
            }
        } catch (Exception e7) {
            e7.printStackTrace();
        }
    }

    /**
     * Adds a listener to the task launch options. This listener will be
     * notified when an option changes.
     *
     * @param theListener -
     *            a TaskLaunchOptions listener.
     */
    void addTaskLaunchOptionsListener(
        TGFS_ITaskLaunchOptionsListener theListener) {
        iTaskLaunchOptionsListeners.addElement(theListener);
    }

    /**
     * Removes a TaskLaunchOptions Listener so that it is not notified anymore.
     *
     * @param theListener -
     *            a TaskLaunchOptions listener.
     */
    public void removeTaskLaunchOptionsListener(
        TGFS_ITaskLaunchOptionsListener theListener) {
        iTaskLaunchOptionsListeners.removeElement(theListener);
    }

    /**
     * Informs all TaskLaunchOptions listeners that an option has changed.
     */
    private void fireTaskLaunchOptionsChanged(String thePropertyName) {
        try {
            // copy listeners - notifying v could trigger the removal of the
            // same listener. This removal would also be done on v.
            TGFS_ITaskLaunchOptionsListener[] v =
                new TGFS_ITaskLaunchOptionsListener[0];
            synchronized (iTaskLaunchOptionsListeners) {
                v =
                    new TGFS_ITaskLaunchOptionsListener[iTaskLaunchOptionsListeners
                        .size()];
                iTaskLaunchOptionsListeners.copyInto(v);
            }
            for (int i = 0; i < v.length; i++) {
                v[i].TaskLaunchOptionsChanged(this, thePropertyName);
            }
        } catch (Exception e7) {
            e7.printStackTrace();
        }
    }

    /**
     * Returns false only for a TGFS_ELaunchException from the launch check; the action then resets
     * the submit button. All other paths return true.
     */
    private boolean LaunchTask(Component theParent) {
        AT_TTicket[] lTickets = null;
        AT_TTicket lTicket = null;
        TGFS_TTaskLaunchRequest lLaunch = null;
        boolean lSuccess = true;

        try {
            TGFS_TFlowOptionsModel flowOptions = iMain.getOptionsModel().getCurrentFlowOptionsModel();
            flowOptions.$getLaunchOptions(false);

            // immediate launching: interactive priority and no hold
            if (flowOptions.NeedImmediateLaunching()) {
            	// Done before the tickets are built so the launch request sees the interactive
            	// priority; each call notifies the option listeners.
            	SetLaunchOption("priority",
                    TGFS_ITaskLaunchOptionsModel.sInteractivePriority);
                SetLaunchOption("hold",
                    Boolean.FALSE);
            }

            flowOptions.SaveOutputInTicket();

            // save debugging data
            iMain.getDebugModel().SaveDebugInfo();

            // copy input file info arrays for launching:
            BG_TFileInfo[] lFilesToLaunch = (BG_TFileInfo[]) iMain.getDataInput().getInputDataCopy();
            lTicket = iMain.getOptionsModel().getTicketCopy();

            try {
                // check if we can now launch (this request may come again
                // because
                // the last check was too early)
                if (!flowOptions.OKToLaunch()) {
                    // Not ready yet: the owning window is brought to front. Returning here skips
                    // the option reset and the listener notification at the end.
                    if (theParent != null) {
                        Window lWindow = (Window) SwingUtilities.getAncestorOfClass(Window.class, theParent);
                        if (lWindow != null) {
                            lWindow.toFront();
                            return true;
                        }
                    }
                    return true;
                }

            } catch (TGFS_ELaunchException es) {
                es.printStackTrace();
                String mes = es.getMessage();
                if (mes != null) {
                    Msg.error(theParent,
                        "tgf.message.TASK_LAUNCH_FAILED",
                        new Object[] {
                        TGFS_TTicket.translateTaskName(
                            iMain.getOptionsModel().getCurrentTask().getTaskName()),
                                mes });
                }
                // Returning false makes the action fire "DSBV" to reset the submit button; the
                // options are not reset.
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                String mes = ex.getMessage();
                if (mes != null) {
                    Msg.error(theParent,"tgf.message.TASK_LAUNCH_FAILED",
                        new Object[] {
                        TGFS_TTicket.translateTaskName(
                            iMain.getOptionsModel().getCurrentTask().getTaskName()),mes });
                }
                // Other failures of the check are reported but return true, so the button is not
                // reset.
                return true;
            }

            // tickets built by the flow, or null
            lTickets =
                flowOptions.TicketsToLaunch(
                    lFilesToLaunch,
                    lTicket,
                    this);

            // Replaces any file-to-job table built with AddFil2JobLink; every input file is mapped
            // to the same job.
            if (iJob != null) { // a job has been set... use it for all files
                Hashtable<BG_TURL, J_TJobWrapper> hFilesToJobs =
                    new Hashtable<BG_TURL, J_TJobWrapper>();
                for (int i = 0; i < lFilesToLaunch.length; i++) {
                    hFilesToJobs.put(lFilesToLaunch[i].GetURL(), iJob);
                }
                SetLaunchOption(
                    "forcedjobtable",
                    hFilesToJobs);
            }

            if (lTickets == null) {
                Boolean bForceGrouped = (Boolean)iLaunchOptions.get("forceGroupedLaunching");
                
                // Grouping needs the flag set to TRUE, at least 2 files and a ticket that accepts
                // multiple inputs; otherwise each file is launched with its own ticket copy.
                if (Boolean.TRUE.equals(bForceGrouped) && lFilesToLaunch.length > 1
                        && lTicket.CanHandleMultipleInput()) {

                	// one ticket holding all input files
                	AT_TTicket[] lTicketsOfDiffType = new AT_TTicket[1];
                	// The array has one element, so this loop runs once: a copy of the ticket
                	// whose inputs are replaced by all non-null file URLs.
                	for (int i = 0; i < lTicketsOfDiffType.length; i++) {
                		lTicketsOfDiffType[i] = (AT_TTicket) UTL_TObjectCopier.Copy(lTicket);
                        Vector lInputsOfTicket = lTicketsOfDiffType[i].Inputs();
                        lInputsOfTicket.removeAllElements();
                        lInputsOfTicket.ensureCapacity(lFilesToLaunch.length
                            + 1);
                        
                        for (int j = 0; j < lFilesToLaunch.length; j++) {
                        	if (lFilesToLaunch[j] != null) {
                        		lInputsOfTicket.addElement(lFilesToLaunch[j]
      		                   .GetURL());
                        	}
                        }
                    } 
                    
                	lLaunch =
                        new TGFS_TTaskLaunchRequest(
                            iMain.getTaskLauncher(),
                            lTicketsOfDiffType,
                            iLaunchOptions);
                    
                } else {
                    lLaunch =
                        new TGFS_TTaskLaunchRequest(
                            iMain.getTaskLauncher(),
                            lFilesToLaunch,
                            lTicket,
                            iLaunchOptions);

                    // lower immediate priority to high when more than 2 files are selected
                    if (lFilesToLaunch != null && lFilesToLaunch.length > 2) {
                        if (lLaunch.iPriority == TGFS_ITaskLaunchOptionsModel.sInteractivePriority.intValue()) {
                            System.out.println("lowered priority from immediate to high because of multiselection.");
                            lLaunch.iPriority = TGFS_ITaskLaunchOptionsModel.sHighPriority;
                        }
                    }

                }
            } else {
                lLaunch =
                    new TGFS_TTaskLaunchRequest(
                        iMain.getTaskLauncher(),
                        lTickets,
                        iLaunchOptions);
            }
            TGFS_TTaskLauncher.GetInstance().Launch(lLaunch);

        } catch (Exception e8) {
            e8.printStackTrace();
            Msg.error(
                theParent,
                "tgf.message.TASK_LAUNCH_FAILED",
                new Object[] {
                    TGFS_TTicket.translateTaskName(
                        iMain.getOptionsModel().getCurrentTask().getTaskName()),
                    e8.toString()});
        }

        // reset the options for the next launch
        this.ResetLaunchOptions();

        this.fireTaskLaunch(lLaunch);

        return lSuccess;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (iIgnoreListSelectionEvents)
            return;

        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        // Waits until the selection settles so the action is enabled only once per change.
        if (lsm.getValueIsAdjusting()) {
            return;
        }
        // リストに選択があれば起動アクションを有効にする
        iLaunchAction.setEnabled(!lsm.isSelectionEmpty());
    }

    /**
     * Drops references so the submitter can be collected; it must not be used afterwards.
     */
    public void BGFree() {
        try {
            iMain = null;
            iLaunchAction = null;
            iTaskLaunchListeners = null;
            iLaunchOptions = null;
        } catch (Exception e9) {
            e9.printStackTrace();
        }
    }

    // private classes =============================
    class TGFS_TAction extends AbstractAction {

        /**
         * Selects what actionPerformed does; only sLaunch has behaviour.
         */
        private byte iMI;

        TGFS_TAction(byte theMI, String theCaption) {
            super(theCaption);
            iMI = theMI;
        }

        public void actionPerformed(ActionEvent e) {
            switch (iMI) {
                case sLaunch :
                    {
                        JComponent lSource = null;
                        // A source that is not a JComponent gives a null parent, so error dialogs
                        // and window raising have no owner.
                        Object lTmp = (e == null)? null:e.getSource();
                        if (lTmp instanceof JComponent) {
                            lSource = (JComponent) lTmp;
                        }
                        if (!LaunchTask(lSource)) {
                            // reset the submitter button
                            firePropertyChange(
                                "DSBV",
                                Boolean.FALSE,
                                Boolean.TRUE);
                        }
                    }

                    break;
                default :
                    break;
            }
        }
    }

}
