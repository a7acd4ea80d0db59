package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_ITaskBrowser;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.WFE_TApplicationHandler;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;

/**
 * Workflow handler that opens ticket and referenced-workflow editors for task nodes. It also
 * handles dragging tickets and chains onto the scene.
 */
public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator
{
	private TGFS_TMain iMain;
	private final PL_TProxyProvider iProxyProvider;
	private TGF_TAbstractOptionsModel iSWFTModel;
	private TGFS_TSWFTTaskMonitor iTaskMonitor;

	private EventListenerList mListeners = new EventListenerList();
	private Boolean iDraggingChain;
	private boolean iChainConversionDropRegionVisible = false;
	private JPanel iChainConversionDropRegion;
	private boolean iChainConverted = false;
	
	private HashSet<ReferencedWorkflowSavedHandler> iReferencedWorkflowSavedHandlers = new HashSet<ReferencedWorkflowSavedHandler>();
	private HashSet<ReferencedWorkflowWindowHandler> iReferencedWorkflowWindowHandlers = new HashSet<ReferencedWorkflowWindowHandler>();
	
	public static class EditWFNodeEvent extends EventObject
	{
		private static final long serialVersionUID = 1L;
		private WFE_TWFNode mNode;
		private boolean mConsumed = false;
		
		public EditWFNodeEvent(Object source, WFE_TWFNode node)
		{
			super(source);
			mNode = node;
		}
		
		public WFE_TWFNode getWFNode()
		{
			return mNode;
		}
		
		public boolean isConsumed()
		{
			return mConsumed;
		}
		
		public void consume()
		{
			mConsumed = true;
		}
	}
	
	public static class TaskRelaunchedEvent extends EventObject
	{
		private String mTaskID;
		
		public TaskRelaunchedEvent(Object source, String taskID)
		{
			super(source);
			mTaskID = taskID;
		}
		
		public String getTaskID()
		{
			return mTaskID;
		}
	}
	
	/**
	 * Drops both the saved handler and itself from the handler sets once the referenced-workflow
	 * window closes.
	 */
	private class ReferencedWorkflowWindowHandler extends WindowAdapter
	{
		private Window mWorkflowWindow;
		private ReferencedWorkflowSavedHandler mReferencedWorkflowSavedHandler;
		
		public ReferencedWorkflowWindowHandler(Window workflowWindow, ReferencedWorkflowSavedHandler referencedWorkflowSavedHandler)
		{
			mWorkflowWindow = workflowWindow;
			mReferencedWorkflowSavedHandler = referencedWorkflowSavedHandler;
		}
		
		@Override
		public void windowClosed(WindowEvent e)
		{
			iReferencedWorkflowSavedHandlers.remove(mReferencedWorkflowSavedHandler);
			iReferencedWorkflowWindowHandlers.remove(this);
		}
	}
	
	interface TaskRelaunchedListener extends EventListener
	{
		void taskRelaunched(TaskRelaunchedEvent evt);
	}
	
	/*
	 * Listener for when a workflow node is asking to be edited, but an external listener was registered for it
	 * and can take over the editing of this node. 
	 */
	interface EditWFNodeListener extends EventListener
	{
		void editWFNode(EditWFNodeEvent evt);
	}
	
	@Override
	protected void handleEditNode(WFE_INode node)
	{
		handleEditNode(node, null);
	}
	
	private void handleEditNode(WFE_INode node, String taskId)
	{
		EditWFNodeEvent evt = new EditWFNodeEvent(this, (WFE_TWFNode)node);
		fireEditWFNodeEvent(evt);
		// A listener that consumed the event takes over the editing, so no default editor window
		// is opened.
		if (evt.isConsumed()) return;
		 
		if (isBSTaskNode(node) && !((TGFS_TBSTaskNode)node).hasSmartTicketSpec())
		{
			// Busy mode is switched off in the finally block, so every early return below also
			// clears it.
			BGUtilities.setGlobalBusyOn(getView());
			try
			{
				TGFS_TBSTaskNode bsTaskNode = ((TGFS_TBSTaskNode)node);
				Window win = getVisibleParamWindow(bsTaskNode);
				// Only one parameter window per node. An open one is raised instead of opening a
				// second.
				if (win != null && win.isVisible())
				{
					win.toFront();
					return;
				}
				
				AT_TTicket theTicket = null;
				String launchedTaskID = null;
				if ((bsTaskNode).hasReferencedTicketSpec()) {
					try {
						
						// In monitoring mode the ticket comes from a launched task: the given task
						// ID, else the task IDs triggered by the node's tokens. Outside monitoring
						// the saved referenced ticket is loaded.
						if (isMonitoring()) {
							if (taskId != null) {
								launchedTaskID = taskId;
								theTicket = getTMProxy().GetTaskTicket(taskId);
							}
							else {
								WFE_TToken[] tokens = ((TGFS_TBSTaskNode)node).getFeedback().getTokens();
								ArrayList<String> taskIDs = new ArrayList<String>(tokens.length);
								for (WFE_TToken token : tokens) {
									taskIDs.addAll(((TGFS_TSWFTToken)token).getTriggeredTaskIDs());
								}
								
								if (taskIDs.isEmpty()) {
									// Any answer other than 0 cancels the edit. Otherwise the
									// saved referenced ticket from the current job folder is
									// edited.
									if (Msg.yesc(getView(), Loc.translate("tgf.bswfedit.message.nolaunchedreferencedticket"), Loc.translate("tgf.bswfedit.info.nolaunchedreferencedticket")) != 0) return;
									theTicket = TGFS_TBSTaskNode.loadTicket(bsTaskNode.getTicket().Name(), iMain.GetCurrJobFolderJID());
								}
								else if (taskIDs.size() == 1) {
									launchedTaskID = taskIDs.get(0);
									theTicket = getTMProxy().GetTaskTicket(launchedTaskID);
								}
								else {
									//More then one selectable taskID's ; launch browser with filter that is shows only current workflow id , with the current node name and with the given taskId's
									String wfID = iTaskMonitor.getWorkflowID();
									String nodeID = bsTaskNode.getFixedTaskName();
									StringBuffer strb = new StringBuffer(); 
									for (String taskID : taskIDs) {
										// Each ID is quoted and followed by ";". For IDs a and b
										// this gives "a";"b"; as one IS value.
										strb.append("\"").append(taskID).append("\"").append(";");
									}
									BG_IPredicate filter = new BG_TCompoundPredicate(  BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] {
										new BG_TComparisonPredicate(TM_TProxy.ColumnName((short) 28) , new BG_TStringRule(BG_TStringRule.Operator.IS, wfID)),
										new BG_TComparisonPredicate(TM_TProxy.ColumnName((short) 3) , new BG_TStringRule(BG_TStringRule.Operator.IS, nodeID)),
										new BG_TComparisonPredicate(TM_TProxy.ColumnName((short) 0) , new BG_TStringRule(BG_TStringRule.Operator.IS, strb.toString()))
									});
										
									TM_ITaskBrowser browser = (TM_ITaskBrowser)iProxyProvider.getResource(TM_ITaskBrowser.class);
									TM_TTask task = browser.pick(SwingUtilities.getWindowAncestor(getView()), filter);
									// Closing the task browser without a pick cancels the edit.
									if (task == null) {
										return;
									}
									else {
										launchedTaskID = (String)task.GetUniqueID();
										theTicket = getTMProxy().GetTaskTicket(launchedTaskID);										
									}
								}
							}
						
							// A task whose ticket cannot be fetched falls back to the saved
							// referenced ticket.
							if (theTicket == null) {
								theTicket = TGFS_TBSTaskNode.loadTicket(bsTaskNode.getTicket().Name(), iMain.GetCurrJobFolderJID());
							}
						}
						else {
							theTicket = TGFS_TBSTaskNode.loadTicket(bsTaskNode.getTicket().Name(), iMain.GetCurrJobFolderJID());
						}
						
						if (theTicket != null) {
							Map<String, String> publicParams = bsTaskNode.getPublicParams();
							if ((publicParams != null) && !publicParams.isEmpty()) {
								try {
									// Update the public parameter values
									getPublicParamHandler().applyParameterValues(theTicket, publicParams);
								}
								catch (Throwable th) {
									th.printStackTrace();
									Msg.error(getView(), "tgf.error.FailedToApplyPublicParamsForNode", bsTaskNode.getName(), th);
								}
							}
						}
					}
					catch (Throwable th) {
						th.printStackTrace();
					}
				}
				
				// This runs for nodes without a referenced spec and for every failed or empty
				// lookup above.
				if (theTicket == null) theTicket = ((TGFS_TBSTaskNode)node).getTicket();
									
				Window editWindow = null;
				// A swft ticket opens a window only when the node references its ticket. Otherwise
				// editWindow stays null and the method returns at the null check below.
				if ("swft".equals(theTicket.TaskName())) 
				{ //Handle SWFT differently
					if ((bsTaskNode).hasReferencedTicketSpec()) {
						//Only allow when it's also referencing a different workflow
						ReferencedWorkflowSavedHandler handler = null;
						// Inside a task frame the referenced workflow opens as a task frame with
						// the current input data. Elsewhere it opens as a ticket frame.
						if (SwingUtilities.getWindowAncestor(getView()) instanceof TGFS_TSWFTTaskFrame)
						{
							boolean isShuttleEdition =	iMain.isShuttleMode();
							TGFS_TSWFTTaskFrame newWindow = new TGFS_TSWFTTaskFrame(null, true, iProxyProvider, isShuttleEdition);
							newWindow.Set(iMain.GetCurrJobFolder(), (BG_TFileInfo[])iMain.getDataInput().getInputDataCopy(), theTicket.Name(), theTicket);
							handler = new ReferencedWorkflowSavedHandler(newWindow, bsTaskNode);
							newWindow.AddPropertyChangeListener(handler);
							
							ArrayList<String> markTags = new ArrayList<String>();
							markTags.addAll(getAncestorMarkTags());
							markTags.addAll(getMarkTags());
							newWindow.getSWFTPanel().getHandler().setAncestorMarkTags(markTags);
							newWindow.getSWFTPanel().getModel().setSWFTModel(iSWFTModel);
							
							//When a launched task is known, also monitor it
							if (launchedTaskID != null) newWindow.monitorTask(launchedTaskID);
							editWindow = newWindow;
						}
						else
						{
							TGFS_TSWFTTicketFrame newWindow = new TGFS_TSWFTTicketFrame(iProxyProvider);
							newWindow.Set(iMain.GetCurrJobFolder(), theTicket.Name());
							handler = new ReferencedWorkflowSavedHandler(newWindow, bsTaskNode);
							newWindow.AddPropertyChangeListener(handler);
							
							ArrayList<String> markTags = new ArrayList<String>();
							markTags.addAll(getAncestorMarkTags());
							markTags.addAll(getMarkTags());
							newWindow.getSWFTPanel().getHandler().setAncestorMarkTags(markTags);
							newWindow.getSWFTPanel().getModel().setSWFTModel(iSWFTModel);
							editWindow = newWindow;
						}
						
						// The saved handler stays referenced from this set until the window
						// closes. The window handler below then removes both entries.
						iReferencedWorkflowSavedHandlers.add(handler);
						
						ReferencedWorkflowWindowHandler windowHandler = new ReferencedWorkflowWindowHandler(editWindow, handler);
						editWindow.addWindowListener(windowHandler);
						
						iReferencedWorkflowWindowHandlers.add(windowHandler);
					}
				}
				else {
					TGFS_TViewOptionsModel viewOptionsModel = new TGFS_TViewOptionsModel();
					viewOptionsModel.setOutputContextChangesAllowed(getPrivileges().areWorkflowStructureChangesAllowed());
					viewOptionsModel.setPersistedTicket(isPersistedTicket(bsTaskNode));
					viewOptionsModel.setReferencedTicket(((TGFS_TBSTaskNode)node).hasReferencedTicketSpec());
	
					boolean isShuttleEdition =	iMain.isShuttleMode();
					Window ancestorWindow = SwingUtilities.getWindowAncestor(getView());
					TGFS_TSWFTTicketDialog newWindow = new TGFS_TSWFTTicketDialog(ancestorWindow, iProxyProvider, iSWFTModel, viewOptionsModel, isShuttleEdition);
					
					newWindow.setWorkflowParameterCreator(this);
					newWindow.setJobParamsSupported(true);
					// For a referenced ticket the dialog confirms with a Save caption in
					// EDIT_REFERENCED_TICKET mode.
					if ((bsTaskNode).hasReferencedTicketSpec()) {
						newWindow.getYesButton().setText(Loc.translate("tgf.caption.SAVE"));
						newWindow.setMode(TGFS_TSWFTTicketDialog.Mode.EDIT_REFERENCED_TICKET);
					}
					
					BG_TJFRef currentBrowseFolder = iSWFTModel.GetJobFolder();
					BG_TFileInfo[] inputFiles = null;
					try { 
						BG_TFileInfo[] dataInputList = getTaskNodeInputs((TGFS_TBSTaskNode)node);
						if (dataInputList != null)
							inputFiles = dataInputList;
					}
					catch (Throwable th) {
						th.printStackTrace();
					}
					
					newWindow.Set(currentBrowseFolder, theTicket, bsTaskNode.getName(), inputFiles);
					newWindow.pack();
					
					String[] fileTypes = new String[1];
					fileTypes[0] = "*";
					newWindow.SetFileTypes(fileTypes);
					
					newWindow.AddPropertyChangeListner(new BSTaskNodeTicketSavedHandler(newWindow, ((TGFS_TBSTaskNode)node)));
					editWindow = newWindow;
				}
				
				if (editWindow == null) {
					return;
				}
				
				// Only non-swft windows are placed relative to the view.
				if (!"swft".equals(theTicket.TaskName())) {
					BG_TSwingUtilities.setWindowLocationRelativeTo(editWindow, getView());
				}
				
				// Add node name into title
				String ticketWindowTitle = Loc.translate("tgf.bswfedit.editticof") + " " + bsTaskNode.getName();
				if ((bsTaskNode).hasReferencedTicketSpec()) {
					ticketWindowTitle = ticketWindowTitle + " (" + Loc.translate("tgf.bswfedit.refto") + " " + bsTaskNode.getTicket().ShortName() + ")";
				}
				
				// The title is applied only to JDialog and JFrame windows.
				if (editWindow instanceof JDialog) ((JDialog)editWindow).setTitle(ticketWindowTitle);
				else if (editWindow instanceof JFrame) ((JFrame)editWindow).setTitle(ticketWindowTitle);
				
				editWindow.setVisible(true);
				putVisibleParamWindow(bsTaskNode, editWindow);
				
				// Clears the one-window-per-node entry when the window closes, so the next edit
				// opens a fresh window.
				editWindow.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						removeVisibleParamWindow(bsTaskNode);
						
					}
				});
				return;
			}
			finally
			{
				BGUtilities.setGlobalBusyOff(getView());
			}
		}
		else if (isWFNode(node) && "wfconstruct-markedtokenselector".equals(((WFE_TWFNode)node).getType())) {
			//For Marked Tags, pass the ancestor's mark tags in COnfiguration View properties
			node.putClientProperty("workflowAncestorMarkTags", getAncestorMarkTags());
		}
		
		super.handleEditNode(node);
	}
	
	@Override
	protected void fireUndoableEditEvent(UndoableEditEvent evt) {
		super.fireUndoableEditEvent(evt);
	}
	
	protected void fireEditWFNodeEvent(EditWFNodeEvent evt)
	{
		Object[] listeners = mListeners.getListenerList();

		// EventListenerList stores (class, listener) pairs in one flat array. Stepping back by 2
		// from the end notifies listeners in reverse registration order. Consuming the event does
		// not stop the loop, so later listeners are still called.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == EditWFNodeListener.class) {
				((EditWFNodeListener) listeners[i + 1]).editWFNode(evt);
			}
		}
	} 
	
	
	protected void fireTaskRelaunchedEvent(TaskRelaunchedEvent evt)
	{
		Object[] listeners = mListeners.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TaskRelaunchedListener.class) {
				((TaskRelaunchedListener) listeners[i + 1]).taskRelaunched(evt);
			}
		}
	}
	
	protected boolean isDragAcceptable(Transferable transferable, Point dropLocation)
	{
		DataFlavor ticketFlavor = new DataFlavor(AT_TTicket.class,null);
		DataFlavor ticketProxyFlavor = new DataFlavor(TGFS_ITicketProxy.class, null);
		// Both the ticket flavor and the ticket-proxy flavor are required. A transfer offering
		// only one of them is refused.
		if ( !transferable.isDataFlavorSupported(ticketFlavor) || !transferable.isDataFlavorSupported(ticketProxyFlavor))
		{
			return false;
		}
		try 
		{
			TGFS_ITicketProxy[] ticketProxies = (TGFS_ITicketProxy[])transferable.getTransferData(ticketProxyFlavor);
			
			for (TGFS_ITicketProxy ticketProxy : ticketProxies)
			{
				// For a ticket that is not an application and is excluded from SWFT, only a single
				// chain is accepted, and only at the top of the scene.
				if (WFE_TApplicationHandler.getApplication(ticketProxy.getID()) == null && TGFS_TActions.isSWFTExcluded(ticketProxy.getTask().getID()))
				{
					// Dropping of a chain must be on the top of the scene, so that it's not confused with dropping on a node.
					// Only a single chain is accepted in the drop transfer
					if (ticketProxies.length > 1)
					{
						return false;
					}
					else if (!ticketProxy.isChain())
					{
						return false;
					}
					
					Rectangle viewRect = getView().getVisibleRect();
					Point convertLocation = convertSceneToView(dropLocation);
					// The top band is the first 100 pixels of the visible area. For a visible y of
					// 200, only drops with a view y below 300 are accepted.
					boolean isDroppingAtTopOfScene = convertLocation.y < viewRect.y+100;
					if (!isDroppingAtTopOfScene)
					{
						// The chain is still announced as an accepted drag, so the top drop region
						// appears and shows where it may be dropped.
						notifyAcceptDrag(transferable, 0, dropLocation);
						return false;
					}
				}
				BG_TJFRef currentBrowseFolder = iSWFTModel.GetJobFolder();
				String ticketJobFolderJID = TGFS_TTicket.JobFolderFromTicketName(ticketProxy.getID());

				//Drag & drop isn't allowed between different job-folders
				// -> the shuttle can browse multiple job-folders, but the dropping/piping should be done into the same jobfolder
				if ( (currentBrowseFolder != null) && (ticketJobFolderJID != null) && !currentBrowseFolder.GetJID().equals(ticketJobFolderJID))
				{
					return false;
				}
			}
		}
		catch (Throwable t)
		{
			//do not accept the given data
			t.printStackTrace();
			return false;
		}
		return true;
	}

	protected void notifyAcceptDrag(Transferable transferable, int x, Point point)
	{
		//Bring parent window to front
		Window parent = SwingUtilities.getWindowAncestor(getView());
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Window focusedWindow = kfm.getFocusedWindow();
		boolean ownedByActiveWindow = false;
		if (focusedWindow != null){
			Window owner = focusedWindow.getOwner();
			// Walks the owner chain of the focused window. If the parent owns it, for example
			// through an open dialog, the parent is not raised above it. A focused parent itself
			// is still raised.
			while(owner != null && !ownedByActiveWindow) {
				if (owner == parent) {
					ownedByActiveWindow = true;
				}
				owner = owner.getOwner();
			}
		}
		if (!ownedByActiveWindow) parent.toFront();
		
		DataFlavor ticketProxyFlavor = new DataFlavor(TGFS_ITicketProxy.class, null);
		// Whether a chain is being dragged is worked out once per drag and cached. notifyDragExit
		// resets it to null for the next drag.
		if (iDraggingChain == null)
		{
			iDraggingChain = false; 
			if (transferable.isDataFlavorSupported(ticketProxyFlavor))
			{
				try {
					TGFS_ITicketProxy[] ticketProxies = (TGFS_ITicketProxy[])transferable.getTransferData(ticketProxyFlavor);
					// Only a single proxy that is not an application can count as a chain.
					// Anything else, or a failed read, leaves it false.
					if ( (ticketProxies.length == 1) && (WFE_TApplicationHandler.getApplication(ticketProxies[0].getID()) == null) )
					{
						iDraggingChain = ticketProxies[0].isChain();
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		
		//Show drop region on top for chain creation to be graphically visible
		if (iDraggingChain && !iChainConversionDropRegionVisible)
		{
			getView().add(iChainConversionDropRegion);
			getView().revalidate();
			
			Rectangle viewRect = getView().getVisibleRect();
			// The region covers the same 100-pixel top band that isDragAcceptable accepts chains
			// in.
			iChainConversionDropRegion.setBounds(new Rectangle(viewRect.x, viewRect.y, viewRect.width, 100));
			repaint();
			
			iChainConversionDropRegionVisible = true;
		}
	}
	
	protected void notifyAcceptDrop(Transferable transferable, int x, Point point)
	{
	}

	protected void notifyDragExit()
	{
		iDraggingChain = null;
		
		//hide drop region on top of scene for chain creation
		if (iChainConversionDropRegionVisible)
		{
			getView().remove(iChainConversionDropRegion);
			getView().revalidate();
			repaint();
			iChainConversionDropRegionVisible = false;
		}
	}

	protected void notifyDropAccepted(WFE_TWFNode[] nodes)
	{
		//A converted chain was dropped: give the dropped nodes unique names based on the name of the first node
		if ( iChainConverted && nodes.length > 0 )
		{
			String originalName = nodes[0].getName(); 
			// Every dropped node is renamed to ":" first, so that none of them still holds a name
			// that the unique-name lookup in the next loop has to avoid. All names derive from the
			// first node's original name.
			for (WFE_TWFNode node : nodes) node.setName(":"); 
			for (WFE_TWFNode node : nodes) node.setName(getUniqueWFNodeName(originalName)); 
		}
		// Reset after every drop, so later drops keep their names.
		iChainConverted = false;
		
		// Hides the drop region and clears the cached drag state once the drop is done.
		notifyDragExit();
	}
	
}
