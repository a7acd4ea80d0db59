package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TStatus;
import com.dorviza.wf.editor2.model.WFE_TTodo;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator {

	// --------------------------------------------------------------------------------------------
	// Member variables
	// --------------------------------------------------------------------------------------------
	
	private TGFS_TMain iMain;

	private TGFS_TSWFTTaskMonitor iTaskMonitor;

	/**
	 * Every operation in this map also has an entry in iOperationToFeedback. Both entries are
	 * added together and removed together.
	 */
	private Hashtable<String, TGFS_TSWFTOperation> iIDToOperation = new Hashtable<String, TGFS_TSWFTOperation>();
	private Hashtable<TGFS_TSWFTOperation, WFE_TFeedback> iOperationToFeedback = 
		new Hashtable<TGFS_TSWFTOperation, WFE_TFeedback>();


	
	// --------------------------------------------------------------------------------------------
	// Class definitions
	// --------------------------------------------------------------------------------------------
	
	public class TGFS_TSWFTOperation extends WFE_TOperation {
		
		private String mID;
		
		public TGFS_TSWFTOperation(String pID) {
			mID = pID;
		}
		
		public String getID() {
			return mID;
		}
		
	}
	
	
	public class TGFS_TSWFTTodo extends WFE_TTodo {
		
		private String mTaskID;
		private TD_TTodoWrapper mTodoWrapper;
		
		public TGFS_TSWFTTodo(String pTaskID, TD_TTodoWrapper pTodo) {
			mTaskID = pTaskID;
			mTodoWrapper = pTodo;
		}
		
		public String getTaskID() {
			return mTaskID;
		}
		
		public TD_TTodoWrapper getTodoWrapper() {
			return mTodoWrapper;
		}
		
	}
	
		
	// --------------------------------------------------------------------------------------------
	// Action definitions
	// --------------------------------------------------------------------------------------------
	
	private class SaveTicketAsAction extends AbstractAction {
		public SaveTicketAsAction() {
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.saveAs")); //$NON-NLS-1$
		}
		public void actionPerformed(ActionEvent e) {
			Set objs = getSelectedObjects();
			// The action applies only when exactly one object is selected and it is a BS task
			// node.
			if (objs.size() == 1 && isBSTaskNode(objs.iterator().next())) {
				TGFS_TBSTaskNode node = (TGFS_TBSTaskNode)objs.iterator().next();
				AT_TTicket ticket = node.getTicket();
				TGFS_TNewTicketModel model = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxNT, true, iMain.GetProxyProvider());
				model.set(iMain.GetCurrJobFolder(), ticket, node.getName(), null);
				// The save itself is delegated to the model's "SA" action. The event keeps the
				// original source and id but carries that action's own command key.
				Action saveAction = model.GetAction("SA"); //$NON-NLS-1$
				saveAction.actionPerformed(new ActionEvent(e.getSource(), e.getID(), 
						             (String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
			}
		}
	}

	
	private class EditWFNodeParametersAction extends AbstractAction {
		public EditWFNodeParametersAction() {
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.edittic")); //$NON-NLS-1$
		}
		public void actionPerformed(ActionEvent e) {
			Collection nodes = getSelectedWFNodes();
			if (nodes.size() == 1) {
				handleEditNode((WFE_INode)nodes.iterator().next());
			}
		}
	}
	
	
	private class ShowTicketInspectorAction extends AbstractAction {
		public ShowTicketInspectorAction() {
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.showticinspector")); //$NON-NLS-1$
		}
		public void actionPerformed(ActionEvent e) {
			// The inspector needs an owning window, so nothing opens while the view is missing or
			// not yet inside a window.
			if (getView() != null) {
				Window w = SwingUtilities.getWindowAncestor(getView());
				if (w != null) {
					TGFS_TSWFTTicketInspector.showSWFTTicketInspector(w, TGFS_TSWFTHandler.this);
				}
			}
		}
	}


	private class HideTicketInspectorAction extends AbstractAction {
		public HideTicketInspectorAction() {
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.hideticinspector")); //$NON-NLS-1$
		}
		public void actionPerformed(ActionEvent e) {
			closeTicketInspector();
		}
	}

	
	private class ChangeBackgroundAction extends AbstractAction {
		
		public ChangeBackgroundAction() {
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.changebackground")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			JFileChooser jfc = new JFileChooser();
			jfc.setFileFilter(new Filter());
			if (jfc.showOpenDialog(getView()) == JFileChooser.APPROVE_OPTION) {
				File file = jfc.getSelectedFile();
				try {
					BufferedImage img = ImageIO.read(file);
					// ImageIO.read returns null when no installed reader can decode the file; the
					// background is then left unchanged.
					if (img != null) {
						getPreferences().setBackgroundImage(img);
					}
				} catch (IOException ioe) {
					// A read failure is only printed; the current background stays.
					ioe.printStackTrace();
				}
			}
		}
		
		private class Filter extends FileFilter {

			public String getDescription() {
				return "image file"; //$NON-NLS-1$
			}
			
			@Override
			public boolean accept(File f) {
				// Directories must be accepted so the chooser can navigate into them.
				if (f.isDirectory()) {
					return true;
				}
				String ext = getExtension(f);
				if (ext == null)
					return false;
				if (!ext.equals("png") && !ext.equals("png") && !ext.equals("jpg")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return false;
				return true;
			}
			
			private String getExtension(File f) {
				String name = f.getName();
				int index = name.lastIndexOf('.');
				// A dot at position 0 or at the end gives no extension. For example, ".png" and
				// "photo." give null, and "photo.JPG" gives "jpg".
				if (index > 0 && index < name.length() - 1) {
					return name.substring(index + 1).toLowerCase();
				}
				return null;
			}
		}
		
	}
	
	
	private class ClearBackgroundAction extends AbstractAction {
		
		public ClearBackgroundAction() {
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.ctx.clearbackground")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			// Null removes the background image.
			getPreferences().setBackgroundImage(null);
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// Comparator definitions
	// --------------------------------------------------------------------------------------------
	
	
	private class OutCtxDefComparator implements Comparator<WFE_TWFNode> {
		public int compare(WFE_TWFNode node1, WFE_TWFNode node2) {
			// Orders nodes from top to bottom by preferred y location.
			return node1.getPreferredLocation().y - node2.getPreferredLocation().y;
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// Listener definitions
	// --------------------------------------------------------------------------------------------

	private class TokenProducedHandler implements TGFS_TSWFTTaskMonitor.TokenProducedListener {
		public void tokenProduced(TGFS_TSWFTTaskMonitor.TokenProducedEvent event) {
			addTokens(event.getFeedbackReport());
		}
	}
	
	private class TokenStrandedHandler implements TGFS_TSWFTTaskMonitor.TokenStrandedListener {
		public void tokenStranded(TGFS_TSWFTTaskMonitor.TokenStrandedEvent event) {
			// Events for token ids that are not on the canvas are ignored.
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				token.setStranded(true);
			}
		}
	}
	
	private class TokenHiddenHandler implements TGFS_TSWFTTaskMonitor.TokenHiddenListener {
		public void tokenHidden(TGFS_TSWFTTaskMonitor.TokenHiddenEvent event) {
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				removeToken(token);
			}
		}
	}
	
	private class TokenExecutedHandler implements TGFS_TSWFTTaskMonitor.TokenExecutedListener {
		public void tokenExecuted(TGFS_TSWFTTaskMonitor.TokenExecutedEvent event) {
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				// Each task id is recorded once, however many times it is reported.
				for (String id : event.getTaskIDs()) {
					if (!token.getTriggeredTaskIDs().contains(id)) {
						token.getTriggeredTaskIDs().add(id);
					}
				}
				// Status and outputs are set only for tasks the monitor currently knows; unknown
				// ids are skipped.
				for (String id : event.getTaskIDs()) {
					TGFS_TTaskStatus status = iTaskMonitor.getTaskStatus(id);
					if (status != null) {
						token.setTaskStatus(id, status);
						token.setTaskOutputs(id, event.getURLs(id), event.getRejectedURLs());
					}
				}
			}
		}
	}
	

	private class TokenOutputsHandler implements TGFS_TSWFTTaskMonitor.TokenOutputsListener {
		public void outputsChanged(TGFS_TSWFTTaskMonitor.TokenOutputsEvent event) {
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				Set acc = event.getAcceptedURLs();
				Set rej = event.getRejectedURLs();
				for (WFE_TOutput out : (ArrayList<WFE_TOutput>)(ArrayList)token.getOutputs()) {
					TGFS_TSWFTOutput swftOut = (TGFS_TSWFTOutput)out;
					// Rejection wins when a URL is in both sets. An output in neither set keeps
					// its current flag.
					if (rej.contains(swftOut.getURL())) {
						swftOut.setRejected(true);
					} else if (acc.contains(swftOut.getURL())) {
						swftOut.setRejected(false);
					}
				}
			}
		}
	}
	
	
	private class TaskStatusChangedHandler implements TGFS_TSWFTTaskMonitor.TaskStatusChangedListener {
		public void statusChanged(TGFS_TSWFTTaskMonitor.TaskStatusChangedEvent event) {
			// A status change for a task with no token is dropped.
			TGFS_TSWFTToken token = getTokenFromTaskID(event.getTaskID());
			if (token != null) {
				token.setTaskStatus(event.getTaskID(), event.getStatus());
			}
		}
	}
	
	
	private class OperationExecutedHandler implements TGFS_TSWFTTaskMonitor.OperationExecutedListener {
		public void operationExecuted(TGFS_TSWFTTaskMonitor.OperationExecutedEvent event) {
			TGFS_TSWFTToken token = (TGFS_TSWFTToken)getToken(event.getTokenID());
			if (token != null) {
				WFE_IPin pin = getTokenPin(token);
				if (pin != null) {
					WFE_TFeedback feedback = getPinFeedback(pin);
					if (feedback != null) {
						String id = event.getOperationID();
						TGFS_TSWFTOperationStatus stat = getOperationStatus(id);
						if (stat != null) {
							String state = stat.getState();
							// An operation is created and registered once per id on "R"; later "R"
							// events for the same id reuse it and only refresh its outputs.
							if ("R".equals(state)) { //$NON-NLS-1$
								TGFS_TSWFTOperation op = iIDToOperation.get(id);
								if (op == null) {
									op = new TGFS_TSWFTOperation(id);
									op.setStatus(new WFE_TStatus());
									feedback.addOperation(op);
									iIDToOperation.put(id, op);
									iOperationToFeedback.put(op, feedback);
								}
								
								// The operation shows its own outputs followed by those of the
								// first previous token. When that token has a clone id, the
								// outputs come from the clone; if the clone is not found, none are
								// added.
								if (token.getPreviousIDs().length > 0) {
									ArrayList<WFE_TOutput> outs = new ArrayList<WFE_TOutput>(op.getOutputs());
									TGFS_TSWFTToken prevToken = (TGFS_TSWFTToken)getToken(token.getPreviousIDs()[0]);
									if (prevToken != null) {
										if (prevToken.getCloneID() != null) {
											prevToken = (TGFS_TSWFTToken)getToken(prevToken.getCloneID());
										}
										if (prevToken != null) {
											outs.addAll(prevToken.getOutputs()); 
										}
									}
									op.setOutputs(outs);
								}
							} else if ("C".equals(state)) { //$NON-NLS-1$
								TGFS_TSWFTOperation op = iIDToOperation.get(id);
								if (op != null) {
									WFE_TFeedback fb = iOperationToFeedback.get(op);
									if (fb != null) {
										fb.removeOperation(op);
										iOperationToFeedback.remove(op);
									}
									iIDToOperation.remove(op.getID());
								}
							}
						}
					} 
				}
			} 
		}
	}
	
	
	private class OperationStatusChangedHandler implements TGFS_TSWFTTaskMonitor.OperationStatusChangedListener {
		public void statusChanged(TGFS_TSWFTTaskMonitor.OperationStatusChangedEvent event) {
			// Only completion ("C") matters here; operations are created in
			// OperationExecutedHandler, so an id seen here first is ignored.
			TGFS_TSWFTOperation op = iIDToOperation.get(event.getOperationID());
			if (op != null && "C".equals(event.getStatus().getState())) { //$NON-NLS-1$
				WFE_TFeedback fb = iOperationToFeedback.get(op);
				if (fb != null) {
					fb.removeOperation(op);
					iOperationToFeedback.remove(op);
				}
				iIDToOperation.remove(op.getID());
			}
		}
	}
	
	
	private class TodoHandler implements TGFS_TSWFTTaskMonitor.TodoListener {
		
		public void todoAdded(TGFS_TSWFTTaskMonitor.TodoEvent event) {
			String tid = event.getTaskID();
			TGFS_TSWFTToken token = getTokenFromTaskID(tid);
			if (token != null) {
				token.addTodo(tid, event.getTodo());
			} else {
				TGFS_TTaskStatus stat = iTaskMonitor.getTaskStatus(tid);
				if (stat != null) {
					Hashtable tinfo = stat.getTaskInfo();
					if (tinfo != null) {
						String pid = (String)tinfo.get("CanvasId"); //$NON-NLS-1$
						// Without a token the item cannot be shown on a token, so it is attached
						// to the feedback of the workflow node derived from the canvas ids
						// instead.
						String cbid = (String)iTaskMonitor.getTaskStatus(
								(String)iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId"); //$NON-NLS-1$
						// The first task listed by the monitor gives the base canvas id; a task
						// whose canvas id extends it belongs to a nested node, named by the
						// segment up to the next slash. For example, base "root/" and task
						// "root/n12/x" give beg 5, end 8 and node id "n12".
						if (pid.length() > cbid.length() && pid.startsWith(cbid)) {
							int beg = cbid.length();
							int end = pid.indexOf("/", beg); //$NON-NLS-1$
							String id = pid.substring(beg, end); 
							WFE_TWFNode node = getWFNode(id);
							if (node != null) {
								node.getFeedback().addTodo(new TGFS_TSWFTTodo(event.getTaskID(), event.getTodo()));
							}
						}
					}
				}
			}
		}
		
		public void todoRemoved(TGFS_TSWFTTaskMonitor.TodoEvent event) {
			String tid = event.getTaskID();
			TGFS_TSWFTToken token = getTokenFromTaskID(tid);
			if (token != null) {
				token.removeTodo(tid, event.getTodo());
			} else {
				TGFS_TTaskStatus stat = iTaskMonitor.getTaskStatus(tid);
				if (stat != null) {
					Hashtable tinfo = stat.getTaskInfo();
					if (tinfo != null) {
						String pid = (String)tinfo.get("CanvasId"); //$NON-NLS-1$
						String cbid = (String)iTaskMonitor.getTaskStatus(
								(String)iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId"); //$NON-NLS-1$
						if (pid.length() > cbid.length() && pid.startsWith(cbid)) {
							int beg = cbid.length();
							int end = pid.indexOf("/", beg); //$NON-NLS-1$
							String id = pid.substring(beg, end); 
							WFE_TWFNode node = getWFNode(id);
							if (node != null) {
								WFE_TTodo todo = getTodoFromTaskID(event.getTaskID(), node.getFeedback().getTodos());
								if (todo != null) {
									node.getFeedback().removeTodo(todo);
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Updates are ignored; only additions and removals change what is shown.
		 */
		public void todoUpdated(TGFS_TSWFTTaskMonitor.TodoEvent event) {
		}
		
	}
	
	
	private class AttentionHandler implements TGFS_TSWFTTaskMonitor.AttentionListener {
		
		public void attentionAdded(TGFS_TSWFTTaskMonitor.AttentionEvent event) {
			String tid = event.getTaskID();
			TGFS_TSWFTToken token = getTokenFromTaskID(tid);
			if (token != null) {
				token.addTodo(tid, null);
			} else {
				TGFS_TTaskStatus stat = iTaskMonitor.getTaskStatus(tid);
				if (stat != null) {
					Hashtable tinfo = stat.getTaskInfo();
					if (tinfo != null) {
						String pid = (String)tinfo.get("CanvasId"); //$NON-NLS-1$
						String cbid = (String)iTaskMonitor.getTaskStatus(
								(String)iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId"); //$NON-NLS-1$
						if (pid.length() > cbid.length() && pid.startsWith(cbid)) {
							int beg = cbid.length();
							int end = pid.indexOf("/", beg); //$NON-NLS-1$
							String id = pid.substring(beg, end); 
							WFE_TWFNode node = getWFNode(id);
							if (node != null) {
								node.getFeedback().addTodo(new TGFS_TSWFTTodo(event.getTaskID(), null));
							}
						}
					}
				}
			}
		}
		
		public void attentionRemoved(TGFS_TSWFTTaskMonitor.AttentionEvent event) {
			String tid = event.getTaskID();
			TGFS_TSWFTToken token = getTokenFromTaskID(tid);
			if (token != null) {
				token.removeTodo(tid, null);
			} else {
				TGFS_TTaskStatus stat = iTaskMonitor.getTaskStatus(tid);
				if (stat != null) {
					Hashtable tinfo = stat.getTaskInfo();
					if (tinfo != null) {
						String pid = (String)tinfo.get("CanvasId"); //$NON-NLS-1$
						String cbid = (String)iTaskMonitor.getTaskStatus(
								(String)iTaskMonitor.getTaskIDs().get(0)).getTaskInfo().get("CanvasId"); //$NON-NLS-1$
						if (pid.length() > cbid.length() && pid.startsWith(cbid)) {
							int beg = cbid.length();
							int end = pid.indexOf("/", beg); //$NON-NLS-1$
							String id = pid.substring(beg, end); 
							WFE_TWFNode node = getWFNode(id);
							if (node != null) {
								WFE_TTodo todo = getTodoFromTaskID(event.getTaskID(), node.getFeedback().getTodos());
								if (todo != null) {
									node.getFeedback().removeTodo(todo);
								}
							}
						}
					}
				}
			}
		}
		
	}
	
}
