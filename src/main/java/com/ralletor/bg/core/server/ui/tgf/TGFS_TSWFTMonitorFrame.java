/*
 * Shows a monitoring window for one running workflow task, with Hold and Release toolbar buttons
 * above a workflow panel. The window shares its model with the panel: the panel is built from
 * mModel.iMain, so menus, actions and options all act on the same main object. Set loads a task
 * and ticket, reads whether the workflow is paused, and subscribes to workflow-manager events.
 * HandleEvent then keeps the two buttons in step with pause and unpause notifications. Closing the
 * window goes through dispose, which calls BGFree; this frees the model and unsubscribes from
 * events.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.privileges.WFE_TMonitorPrivileges;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class TGFS_TSWFTMonitorFrame extends JFrame implements BG_IFreeable, EB_IHandler {
    private static final long serialVersionUID = 1L;

    private TGFS_TNewTaskModel mModel;
    private TGFS_TSWFTPanel mWorkflowPanel;

    /**
     * The task currently shown, or null before Set; HandleEvent and both actions use it to target
     * the workflow.
     */
    private TM_TTask mTask = null;
    private BG_TEBListener mEBListener = null;
    /**
     * Event filter holding the single entry Type=WFMgr; the same instance is added to and removed
     * from each listener.
     */
    private Hashtable<String, String> mEBFilter = new Hashtable<String, String>(1);
    private Action mHoldWFAction = new HoldWFAction();
    private Action mReleaseWFAction = new ReleaseWFAction();

    public TGFS_TSWFTMonitorFrame(PL_TProxyProvider provider) {
    	this(null, true, provider);
    }
    
    /**
     * A null provider is rejected at once, before any window state is built.
     */
    TGFS_TSWFTMonitorFrame(Frame parent, boolean modal, PL_TProxyProvider provider) {
    	if (provider == null) {
    		throw new UnsupportedOperationException("Missing ProxyProvider");
    	}
    	
        // Registers the tgf and tgc localization databases ahead of the translate calls below that
        // use their keys.
        Loc.addDatabase("tgf");
        Loc.addDatabase("tgc");

        if (BG_TSystem.WINDOWS) {
            setIconImage(BG_TImageIcon.LoadImageFor("task_new_16x16").getImage());
        }

        setTitle(Loc.translate("tgf.cap.monitor"));
        // Because dispose is overridden to call BGFree, closing the window also frees the model
        // and stops event listening.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        mModel = new TGFS_TNewTaskModel(modal, provider);
        setJMenuBar(mModel.CreateMenuStructure());

        mWorkflowPanel = new TGFS_TSWFTPanel(mModel.iMain);
        mWorkflowPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        mWorkflowPanel.setPreferredSize(new Dimension(600, 300));

        BG_TToolbarIconButton HoldButton = new BG_TToolbarIconButton(mHoldWFAction);
        BG_TToolbarIconButton ReleaseButton = new BG_TToolbarIconButton(mReleaseWFAction);

        HoldButton.setIcon(BG_TImageIcon.LoadImageFor("circle_red"));
        ReleaseButton.setIcon(BG_TImageIcon.LoadImageFor("circle_green"));

        JToolBar m_toolbar = new JToolBar();
        m_toolbar.setLayout(new BoxLayout(m_toolbar, BoxLayout.LINE_AXIS));
        m_toolbar.setFloatable(false);
        m_toolbar.setFocusable(false);
        m_toolbar.setRollover(true);

        m_toolbar.add(HoldButton);
        m_toolbar.add(Box.createHorizontalStrut(5));
        m_toolbar.add(ReleaseButton);
        m_toolbar.add(Box.createHorizontalGlue());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.add(m_toolbar);
        panel.add(new BG_TSeparator());

        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(panel, BorderLayout.NORTH);
        cp.add(mWorkflowPanel, BorderLayout.CENTER);
        getRootPane().setBorder(null);
        setMinimumSize(new Dimension(640, 420));

        pack();
        BGUtilities.centerWindow(this);

        // A ticket change on the shared options model reaches TicketChangedListener, which updates
        // the models and the public parameters action.
        mModel.iMain.getOptionsModel().addTicketChangeListener(new TicketChangedListener());
    }

    /**
     * Frees the content pane components and the model, then unsubscribes from events. The model is
     * set to null, so Set, SetTaskLauncher and SetAvailableActionsFilter must not be called
     * afterwards.
     */
    public void BGFree() {
        System.out.println("SWFTMonitor->BGFree");

        try {
            BG_TFree.BGFree(getContentPane());

            if (mModel != null)
                mModel.BGFree();

            mModel = null;

            stopListening();

            // Calls super.dispose because this class's dispose calls BGFree; calling it here would
            // recurse.
            super.dispose();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void dispose() {
        BGFree();
    }

    /**
     * Task must not be null on either branch, since its unique ID is read after the ticket check.
     * The busy indicator is turned off in finally, even if a step throws.
     */
    public void Set(TM_TTask task, AT_TTicket ticket) {
        BGUtilities.setGlobalBusyOn(getContentPane());
        try { 
        	if (ticket != null) {
        		mModel.Set(ticket.TaskID(), ticket);
        		try { 
        			// A failure while monitoring the task or setting privileges is only printed,
        			// so the pause-state check below still runs.
        			mWorkflowPanel.getHandler().monitorTask(task.GetUniqueID().toString());        			
        			mWorkflowPanel.getHandler().setPrivileges(new WFE_TMonitorPrivileges());
        		} catch(Throwable tx) {
        			tx.printStackTrace();
        		}
        	} else {
        		// A null ticket resets the model to an empty reference, with no files.
        		mModel.Set(new BG_TJFRef(), new BG_TFileInfo[0], null, null);
        	}
        	try { 
        		// Exactly one of Hold and Release is enabled: a paused workflow can only be
        		// released, and a running one can only be held.
        		boolean holdFlag = mWorkflowPanel.getHandler().getWMProxy().isWFPaused(task.GetUniqueID().toString());
        		mHoldWFAction.setEnabled(!holdFlag);
        		mReleaseWFAction.setEnabled(holdFlag);    			
        	} catch (Throwable tx) {
        		tx.printStackTrace();
        	}
        	mTask = task;
        	// Stops before starting so that the old listener drops this frame's filter and handler
        	// before the handler's current listener is subscribed.
        	stopListening();
        	startListening();
        
        } finally {
        	BGUtilities.setGlobalBusyOff(getContentPane()); 
        }
    }

    public void SetTaskLauncher(TGFS_ITaskLauncher launcher) {
        mModel.iMain.SetTaskLauncher(launcher);
    }
    
    /**
     * Ignores events that are not of type WFMgr or whose swft value does not equal the current
     * task's unique ID. Only PauseTriggered and UnPaused change the buttons, mirroring the check
     * in Set.
     */
    public void HandleEvent(Hashtable pEvent) {
        if ("WFMgr".equals(pEvent.get("Type"))) {
            if (mTask != null && mTask.GetUniqueID().equals(pEvent.get("swft"))) {
                System.out.println(pEvent);
                
                if ("PauseTriggered".equals(pEvent.get("Op"))) {
                    mHoldWFAction.setEnabled(false);
                    mReleaseWFAction.setEnabled(true);
                } else if ("UnPaused".equals(pEvent.get("Op"))) {
                    mHoldWFAction.setEnabled(true);
                    mReleaseWFAction.setEnabled(false);
                } 
            }
        } 
    }

    void SetAvailableActionsFilter(TGFS_IAvailableActionsFilter filter) {
        mModel.iMain.getActions().SetAvailableActionsFilter(filter);
    }    

    private void startListening() {
        try {
            // The filter entry is put only once, however many times Set restarts listening.
            if(!mEBFilter.containsKey("Type")) {
                mEBFilter.put("Type", "WFMgr");
            }  
            
            mEBListener = mWorkflowPanel.getHandler().getEBListener();
    
            mEBListener.AddFilter(mEBFilter);
            mEBListener.SetHandler(this);
            
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After an unsubscribe mEBListener becomes null, so a second call does nothing.
     */
    private void stopListening() {
        try {
            if (mEBListener != null) {
                mEBListener.RemFilter(mEBFilter);
                mEBListener.RemoveEBListener(this);            
                mEBListener = null;
            }
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }    
    
    private class TicketChangedListener implements TGFS_ITicketChangeListener {
        /**
         * A null ticket clears the notification model. A ticket whose task name is swft links the
         * workflow panel's options model to the ticket and makes it current. Any other task name
         * only updates the debug model and the public parameters action.
         */
        public void TicketChanged(AT_TTicket ticket, TGF_TApplication app, String text) {
            if (ticket == null)
                mModel.iMain.getNotificationModel().SetCurrentTicket(ticket);
            else if (ticket.TaskName().equals("swft")) {
                
                TGF_TAbstractOptionsModel optionsModel = mWorkflowPanel.getModel();		
                TGFS_TMainForFlowStep.LinkModel(ticket, optionsModel, mModel.iMain.getDataInput());
                mModel.iMain.getOptionsModel().setCurrentOptionsModel(optionsModel);
                mModel.iMain.getNotificationModel().SetCurrentTicket(ticket);
                mModel.iMain.getTicketStepModel().SetCurrentTaskName(ticket.TaskName()); 		  
            }

            mModel.iMain.getDebugModel().SetCurrentTicket(ticket);

            TGFS_TPublicParametersModel publicParametersModel =
            	mModel.iMain.getOptionsModel().getPublicParametersModel();

            // Enabled only when a public parameters model exists and has at least one registered
            // publishable.
            mModel.iMain.GetPublicParametersAction().setEnabled(
            	(publicParametersModel != null && !publicParametersModel.getRegisteredPublishables().isEmpty())
            );
        }
    }

    private class HoldWFAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public HoldWFAction() {
            putValue("Name", Loc.translate("bswfedit.action.hold"));
        }
        
        /**
         * Asks the workflow manager to pause the current task, and does nothing when no task is
         * set. The buttons are not toggled here; they change when the PauseTriggered event arrives
         * in HandleEvent.
         */
        public void actionPerformed(ActionEvent evt) {
            try {
                if (mTask != null) {
                    mWorkflowPanel.getHandler().getWMProxy().PauseWF(mTask.GetUniqueID().toString(), true);
                }
            } catch(Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private class ReleaseWFAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public ReleaseWFAction() {
            putValue("Name", Loc.translate("bswfedit.action.release"));
        }
        
        /**
         * Sends PauseWF with false to resume the current task. As with Hold, the buttons change
         * only when the UnPaused event comes back.
         */
        public void actionPerformed(ActionEvent evt) {
            try {
                if (mTask != null)
                {
                    mWorkflowPanel.getHandler().getWMProxy().PauseWF(mTask.GetUniqueID().toString(), false);
                }

            } catch(Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
}
