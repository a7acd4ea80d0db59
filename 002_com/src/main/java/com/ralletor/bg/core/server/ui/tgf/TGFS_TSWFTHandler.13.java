package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.dialogs.DetailsDialog;
import com.ralletor.bg.core.server.monitor.application.dialogs.LogDialog;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.todo.utl.TD_TTodoViewer;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSDialog;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IOutput;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wfs.bs.pilot.WFS_TNexusAttentionDlg;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler
	implements BG_IFreeable, TGFS_IWorkflowParameterCreator	{
  private TGFS_TMain iMain;
  private final PL_TProxyProvider iProxyProvider;
  private TGFS_TSWFTTaskMonitor iTaskMonitor;

  /**
   * Reports the ID of the task created by a relaunch. The source is the workflow handler.
   */
  public static class TaskRelaunchedEvent extends EventObject {
	  private String mTaskID;
    public TaskRelaunchedEvent(Object source, String pTaskID) {
      super(source);
      mTaskID = pTaskID;
    }
    public String getTaskID() {
      return mTaskID;
    }
  }
  
  public class TGFS_TSWFTOperation extends WFE_TOperation {

    private String mID;
    public TGFS_TSWFTOperation(String pID) {
      mID = pID;
    }
    
    public String getID() {
      return mID;
    }
  }

  
  private class ViewFileAction extends AbstractAction {

    public ViewFileAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.viewfile"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Acts only on a single selected output. Every output is assumed to be a TGFS_TSWFTOutput.
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      if (outputs.size() != 1) {
        return;
      }
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTOutput cOutput = (TGFS_TSWFTOutput) output;
        String url = cOutput.getURL();

        try {
          BG_TURL cURL = BG_TURL.FromString2(url);
          BG_TFileInfo cFileInfo = getFileInfoFromURL(cURL);

          if (cFileInfo != null) {
            BG_TFileInfo[] cFiles = new BG_TFileInfo[] { cFileInfo };
            // Files the viewer cannot display are skipped silently.
            if (!getViewerHandler().IsViewable(cFileInfo)) {
              continue;
            }

            getViewerHandler().View(null, cFiles);
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
    
    /**
     * Returns null for a null URL and for any failed query, so the caller only views a file when
     * the lookup succeeded.
     */
    private BG_TFileInfo getFileInfoFromURL(BG_TURL pURL) {
      BG_TFileInfo cFI = null;
      
      if (pURL == null) {
        return null;
      }
      
      try {
        // Retrieve the BG_TFileInfo for the output file
        Hashtable<String, Object> cQPars = new Hashtable<String, Object>(2);
        // Asks the file server for the "Info" entry. The null placeholder marks the key as
        // requested.
        cQPars.put("Info", BG_TAnyNull.sInstance);

        Object cRPars = iMain.GetProxyProvider().GetFileServerProxy().Query(pURL, cQPars);
        // The query result is expected to be a Hashtable holding a BG_TFileInfo under "Info".
        cFI = (BG_TFileInfo) ((Hashtable<String, Object>) cRPars).get("Info");
      } catch (Throwable t) {
        t.printStackTrace();
      }

      return cFI;
    }
  }
  
  private class RelaunchAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;

    public RelaunchAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.relaunch"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (iTaskMonitor.getTaskIDs().size() != 1) {
        return;
      }
      
      // This ID is read before launch() runs. The audit replayed below is always fetched for it,
      // whatever launch() does in between.
      String cTaskID = (String) iTaskMonitor.getTaskIDs().get(0); 
      
      launch();

      AT_TTicket cTicket = iMain.getOptionsModel().getTicketCopy();

      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      Set<String> cTokensSet = new HashSet<String>();
      
      for (WFE_IOutput output : outputs) {
        WFE_TToken cToken = getOutputToken(output); 
        
        // Each selected output adds its token ID once. The set removes duplicates when outputs
        // share a token.
        String[] cTokens = new String[] { cToken.getID() };
        
        cTokensSet.addAll(Arrays.asList(cTokens));
      }

      // When no output is selected, no new task is created, although launch() has already been
      // called.
      if (cTokensSet.isEmpty()) {
        return;
      }

      
      try {
        byte[] cZippedAudit = iTaskMonitor.getAuditZipped(cTaskID);
  
        byte[] cUnZippedAudit = unzip(cZippedAudit);
        
        // Decodes the audit bytes with the platform default charset.
        String cUnZippedAuditS = new String(cUnZippedAudit);
        
        // Joins the token IDs with commas and no trailing separator, e.g. {"t1","t2"} gives
        // "t1,t2". The order follows HashSet iteration, not the order of selection.
        String cTokens = "";
        
        Iterator<String> iter = cTokensSet.iterator();
        while (iter.hasNext()) {
          String cToken = iter.next();
          cTokens += cToken;
          if (iter.hasNext()) {
            cTokens += ",";
          }
        }
        
        cTicket.Parameters().put("RelaunchReport", cUnZippedAuditS);
        cTicket.Parameters().put("RelaunchTokens", cTokens);
        
        // The previous audit travels only as the RelaunchReport parameter. Its Audit and Audit-URI
        // result entries are dropped from the ticket before it is submitted.
        cTicket.Results().remove("Audit");
        cTicket.Results().remove("Audit-URI");
        
        // The event below carries the ID of this newly created task, not the relaunched one.
        String cNewTaskID = getTMProxy().CreateTask(cTicket);      

        // Send the callback
        fireTaskRelaunchedEvent(new TaskRelaunchedEvent(TGFS_TSWFTHandler.this, cNewTaskID));
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }  
  
  private class ShowInFilesViewAction extends AbstractAction {

    public ShowInFilesViewAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.showinfilesview"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (getTMEventConsumer() == null) {
        return;
      }
      
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      // Navigation needs both a TM event consumer and exactly one selected output.
      if (outputs.size() != 1) {
        return;
      }
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTOutput cOutput = (TGFS_TSWFTOutput) output;
        String url = cOutput.getURL();

        try {
          BG_TURL cURL = BG_TURL.FromString2(url);
          
          getTMEventConsumer().GoToFile(cURL);
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }    
    }
  }
  
  private class ShowInTasksViewAction extends AbstractAction {

    public ShowInTasksViewAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.showintasksview"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (getTMEventConsumer() == null) {
        return;
      }
      
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      // Keep track of the taskIDs
      Set<String> cTaskIDs = new HashSet<String>();
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTToken cToken = (TGFS_TSWFTToken) getOutputToken(output);
        
        String taskID = cToken.getTaskID();
        
        if (taskID != null) {
          cTaskIDs.add(taskID);
        }
      }

      // Navigates only when the selected outputs with a task all belong to exactly one task.
      if (cTaskIDs.size() != 1) {
        return;
      }
    
      String cTaskID = cTaskIDs.iterator().next();
      
      if (cTaskID != null) {
        getTMEventConsumer().GoToTask(cTaskID);
      }
    }
  }
  private class ShowInTasksViewAction2 extends AbstractAction {

    public ShowInTasksViewAction2() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.showintasksview"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (getTMEventConsumer() == null) {
        return;
      }
      
      Set<Object> cObjects = getSelectedObjects();      
      
      if (cObjects.size() != 1) {
        return;
      }

      Object cSelObject = cObjects.iterator().next();
      
      // Only a single selected operation with a known task status is shown. Its operation ID
      // serves as the task ID.
      if (!getOperations().contains(cSelObject)) {
        return;
      }
      
      TGFS_TSWFTOperation cOperation = (TGFS_TSWFTOperation) cSelObject;
      
      TGFS_TTaskStatus cStatus = getTaskStatus(cOperation.getID());
      
      if (cStatus == null) {
        return;
      }
      
      String taskID = cOperation.getID();
      
      if (taskID != null) {
        getTMEventConsumer().GoToTask(taskID);
      }
    }
  }
  
  private class OpenDetailsAction extends AbstractAction {

    public OpenDetailsAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.opendetails"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      // Keep track of the tokens that belong to a task
      HashSet<TGFS_TSWFTToken> cTokensSet = new HashSet<TGFS_TSWFTToken>();
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTToken cToken = (TGFS_TSWFTToken) getOutputToken(output);
        
        if (cToken.getTaskID() != null) {
          cTokensSet.add(cToken);
        }
      }
  
      Frame cParent = (Frame) SwingUtilities.getWindowAncestor(getView());

      for (TGFS_TSWFTToken cToken : cTokensSet) {
        try {
          String cTaskID = cToken.getTaskID();
          
          Hashtable<String, Object> cTI = getTMProxy().GetTaskInfo(cTaskID);
          
          // A missing or empty task info means the task is gone. An alert is shown and the
          // remaining tokens are still processed.
          if (cTI == null || cTI.isEmpty()) {
            BG_TAlertDialog cAlert = new BG_TAlertDialog(cParent);
            cAlert.setMessage(Loc.translate("tgf.message.COULD_NOT_OPEN_DETAILS"));
            cAlert.setInfo(Loc.translate("tgf.info.TASK_NO_LONGER_EXISTS"));
            cAlert.getYesButton().setVisible(true);
            cAlert.pack();
            cAlert.setLocationRelativeTo(null);
            cAlert.setVisible(true);
            continue;
          }
          
          
          // Reuses an existing details dialog for this task info rather than opening a second one.
          DetailsDialog cExist = DetailsDialog.getDialog(cParent, cTI);
          
          if (cExist == null) {
            DetailsDialog.ShowDialog(cParent, cTI);
          } else {
            cExist.setVisible(true);
            cExist.toFront();
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }
  
  private class OpenLogAction extends AbstractAction {

    public OpenLogAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.openlog"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      // Keep track of the tokens that belong to a task
      HashSet<TGFS_TSWFTToken> cTokensSet = new HashSet<TGFS_TSWFTToken>();
      
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTToken cToken = (TGFS_TSWFTToken) getOutputToken(output);
        
        if (cToken.getTaskID() != null) {
          cTokensSet.add(cToken);
        }
      }
  
      Frame cParent = (Frame) SwingUtilities.getWindowAncestor(getView());

      for (TGFS_TSWFTToken cToken : cTokensSet) {
        try {
          WFE_INode cNode = null;
          
          // Find the INode of the selected task
          WFE_IPin cTokenPin = getTokenPin(cToken);
          // Tokens whose pin or node cannot be found are skipped without a message.
          if (cTokenPin != null) {
            cNode = getPinNode(cTokenPin);
          }
          
          if (cNode == null) {
            continue;
          }
          
          String cTaskID = cToken.getTaskID();
          
          // An open log dialog is reused before the server is queried, so it is shown even if the
          // task no longer exists.
          LogDialog cExist = LogDialog.getDialog(cParent, cTaskID);
          
          if (cExist == null) {
            Hashtable<String, Object> cTI = iProxyProvider.GetTMProxy().GetTaskInfo(cTaskID);
          
            if (cTI == null || cTI.isEmpty()) {
              BG_TAlertDialog cAlert = new BG_TAlertDialog(cParent);
              cAlert.setMessage(Loc.translate("tgf.message.COULD_NOT_OPEN_LOG"));
              cAlert.setInfo(Loc.translate("tgf.info.TASK_NO_LONGER_EXISTS"));
              cAlert.getYesButton().setVisible(true);
              cAlert.pack();
              cAlert.setLocationRelativeTo(null);
              cAlert.setVisible(true);
              continue;
            }
            
            LogDialog.ShowLogFile(cParent, cTaskID, (String) cTI.get("TaskName"), (String) cTI.get("TaskNameLoc"), 
                    (String) cTI.get("TicketName"));
          } else {
            cExist.setVisible(true);
            cExist.toFront();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }
  private class OpenLogAction2 extends AbstractAction {

    public OpenLogAction2() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.openlog"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<Object> cObjects = getSelectedObjects();
      
      Collection<WFE_TOperation> cOperations = getOperations();
      
      ArrayList<String> cTaskIDs = new ArrayList<String>();
      
      for (Object cObject : cObjects) {
        if (!cOperations.contains(cObject)) {
          continue;
        }
        
        TGFS_TSWFTOperation cOperation = (TGFS_TSWFTOperation) cObject;
        
        TGFS_TTaskStatus cStatus = getTaskStatus(cOperation.getID());
        
        if (cStatus == null) {
          continue;
        }
        
        // Collects only selected objects that are operations with a known task status. All others
        // are skipped.
        cTaskIDs.add(cOperation.getID());;
      }
    
      Frame cParent = (Frame) SwingUtilities.getWindowAncestor(getView());

      for (String taskID : cTaskIDs) {
        try {
          LogDialog cExist = LogDialog.getDialog(cParent, taskID);
          
          if (cExist == null) {
            // The dialog gets the TM proxy and loads the log itself, so no task info is fetched
            // here.
            LogDialog.ShowDialog(cParent, taskID, iProxyProvider.GetTMProxy());
          } else {
            cExist.setVisible(true);
            cExist.toFront();
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }
  
  private class OpenTaskAction extends AbstractAction {

    public OpenTaskAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.opentask"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (getTMEventConsumer() == null) {
        return;
      }
      
      Set<WFE_IOutput> outputs = getSelectedOutputs();
      
      TGFS_TSWFTToken cToken = null;
      
      // Picks the first output whose token belongs to a task. Any further selected outputs are
      // ignored.
      for (WFE_IOutput output : outputs) {
        TGFS_TSWFTToken cCurToken = (TGFS_TSWFTToken) getOutputToken(output);
        
        if (cCurToken.getTaskID() != null) {
          cToken = cCurToken;
          break;
        }
      }

      if (cToken == null) {
        return;
      }
    
      String cTaskID = cToken.getTaskID();
      
      if (cTaskID != null) {
        WFE_IPin cIPin = getTokenPin(cToken);
        WFE_INode cINode = getPinNode(cIPin);
        
        handleEditNode(cINode, cTaskID);
      }
    }
  }  
  private class OpenTodoAction extends AbstractAction {

    public OpenTodoAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.action.opentodo"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The raw cast is not checked here. A selected object that is not a TGFS_TSWFTOperation
      // throws ClassCastException in the loop below.
      Set<TGFS_TSWFTOperation> cOperations = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
      
      for (TGFS_TSWFTOperation cOperation : cOperations) {
        TD_TTodoWrapper cTodo = getTodos().get(cOperation.getID());
        
        if (cTodo != null) {
          TD_TTodoViewer.ViewToDo(SwingUtilities.getWindowAncestor(getView()), cTodo, iMain.GetProxyProvider(), getViewerHandler());
        }
      }
      
    }
  }  
  
  private class OpenMilestoneAction extends AbstractAction {

    public OpenMilestoneAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.action.OPEN_MILESTONE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<TGFS_TSWFTOperation> cOperations = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
      
      for (TGFS_TSWFTOperation cOperation : cOperations) {
        TGFS_TTaskStatus cStatus = getTaskStatus(cOperation.getID());
        
        // The task info's "Source" entry is passed on as the milestone ID.
        String cMSID = (String) cStatus.getTaskInfo().get("Source");
        
        PL_TMSDialog.ShowDialog((Frame) SwingUtilities.getWindowAncestor(getView()), cMSID, 
            iProxyProvider);
      }
    }
  }
  
  private class OpenAttentionAction extends AbstractAction {

    public OpenAttentionAction() {
      putValue(NAME, Loc.translate("tgf.bswfedit.action.OPEN_ATTENTION"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<TGFS_TSWFTOperation> cOperations = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
      
      for (TGFS_TSWFTOperation cOperation : cOperations) {
        // Each selected operation's task info is wrapped in a TM_TTask for the attention dialog.
        TGFS_TTaskStatus cStatus = getTaskStatus(cOperation.getID());
        
        WFS_TNexusAttentionDlg.ShowDialog((Frame) SwingUtilities.getWindowAncestor(getView()), 
            new TM_TTask(cStatus.getTaskInfo()), iProxyProvider);
      }
    }
  }

  private class OpenDetailsAction2 extends AbstractAction {

    public OpenDetailsAction2() {
      putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.opendetails"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Set<Object> cObjects = getSelectedObjects();
      
      Collection<WFE_TOperation> cOperations = getOperations();
      
      ArrayList<String> cTaskIDs = new ArrayList<String>();
      
      for (Object cObject : cObjects) {
        if (!cOperations.contains(cObject)) {
          continue;
        }
        
        TGFS_TSWFTOperation cOperation = (TGFS_TSWFTOperation) cObject;
        
        TGFS_TTaskStatus cStatus = getTaskStatus(cOperation.getID());
        
        if (cStatus == null) {
          continue;
        }
        
        cTaskIDs.add(cOperation.getID());
      }
    
      Frame cParent = (Frame) SwingUtilities.getWindowAncestor(getView());

      for (String taskID : cTaskIDs) {
        try {
          // Unlike OpenDetailsAction, an empty task info is not checked for here and is passed on
          // as is.
          Hashtable<String, Object> cTI = getTMProxy().GetTaskInfo(taskID);
          
          DetailsDialog cExist = DetailsDialog.getDialog(cParent, cTI);
          
          if (cExist == null) {
            DetailsDialog.ShowDialog(cParent, cTI);
          } else {
            cExist.setVisible(true);
            cExist.toFront();
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }
}
