package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.wf.editor2.WFE_ITransitionListener;
import com.dorviza.wf.editor2.WFE_TTransitionEvent;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TStatus;
import com.dorviza.wf.editor2.model.WFE_TTodo;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TTransition;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator
{
	private WFE_IContextAction			iHoldTaskAction = new HoldTaskAction();
	private WFE_IContextAction			iReleaseTaskAction = new ReleaseTaskAction();
	private WFE_IContextAction			iCancelTaskAction = new CancelTaskAction();

	private HashSet<ReferencedWorkflowSavedHandler> iReferencedWorkflowSavedHandlers = new HashSet<ReferencedWorkflowSavedHandler>();
	private HashSet<ReferencedWorkflowWindowHandler> iReferencedWorkflowWindowHandlers = new HashSet<ReferencedWorkflowWindowHandler>();

	private class ReferencedWorkflowSavedHandler implements PropertyChangeListener
	{
		private TGFS_TSWFTTicketFrame mTicketFrame;
		private TGFS_TSWFTTaskFrame mTaskFrame;
		private TGFS_TBSTaskNode mNode;

		public ReferencedWorkflowSavedHandler(TGFS_TSWFTTicketFrame aTicketFrame, TGFS_TBSTaskNode aNode)
		{
			mTicketFrame = aTicketFrame;
			mNode = aNode;
		}

		public ReferencedWorkflowSavedHandler(TGFS_TSWFTTaskFrame aTaskFrame, TGFS_TBSTaskNode aNode)
		{
			mTaskFrame = aTaskFrame;
			mNode = aNode;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Either property name triggers the refresh, so both sources of the save event are
			// handled the same way.
			if ("SavePerformed".equals(evt.getPropertyName())
					|| "SAVED".equals(evt.getPropertyName()))
			{
				AT_TTicket ticket = null;

				// Each constructor sets only one of the two frames. If neither yields a ticket,
				// the event is ignored.
				if (mTicketFrame != null)
				{
					ticket = mTicketFrame.getTicket();
				}
				else if (mTaskFrame != null)
				{
					ticket = mTaskFrame.getTicket();
				}

				if (ticket != null)
				{
					// Captured before setTicket, because setTicket may replace the node's output
					// channels.
					Collection<WFE_TOutputChannel> oldOutputChannels = mNode
							.getOutputChannels();

					// Remember the output channels that have transitions.
					HashSet<WFE_TOutputChannel> set = new HashSet<WFE_TOutputChannel>(
							oldOutputChannels.size());
					for (WFE_TOutputChannel oldChannel : oldOutputChannels)
					{
						if (findPinEdges(oldChannel, true, false).size() > 0)
							set.add(oldChannel);
					}

					// Update node.
					mNode.setTicket(ticket, false,
							getPrivileges().areWorkflowStructureChangesAllowed());

					// Channels that had transitions before the update and no longer exist after
					// it. Those transitions cannot be restored, so the edit fired below refuses
					// both undo and redo.
					set.removeAll(mNode.getOutputChannels());
					if (set.size() > 0)
					{
						AbstractUndoableEdit edit = new AbstractUndoableEdit()
						{

							public boolean canUndo()
							{
								return false;
							}

							public boolean canRedo()
							{
								return false;
							}
						};

						UndoableEditEvent undoableEditEvent = new UndoableEditEvent(mNode, edit);
						fireUndoableEditEvent(undoableEditEvent);
					}

					notifyWFNodeUpdated(mNode); // Update view.
				}
			}

		}

	}

	private class ReferencedWorkflowWindowHandler extends WindowAdapter
	{
		private Window mWorkflowWindow;
		private ReferencedWorkflowSavedHandler mReferencedWorkflowSavedHandler;

		public ReferencedWorkflowWindowHandler(Window aWorkflowWindow, ReferencedWorkflowSavedHandler aReferencedWorkflowSavedHandler)
		{
			mWorkflowWindow = aWorkflowWindow;
			mReferencedWorkflowSavedHandler = aReferencedWorkflowSavedHandler;
		}

		@Override
		public void windowClosed(WindowEvent e)
		{
			// Closing the referenced workflow window drops both handlers from the sets, so the
			// sets stop holding them.
			iReferencedWorkflowSavedHandlers.remove(mReferencedWorkflowSavedHandler);
			iReferencedWorkflowWindowHandlers.remove(this);
		}

	}

	private class BSTaskNodeTicketSavedHandler implements PropertyChangeListener
	{
		private TGFS_TSWFTTicketDialog iTicketDialog;
		private TGFS_TBSTaskNode iBSTaskNode;

		public BSTaskNodeTicketSavedHandler(TGFS_TSWFTTicketDialog aTicketDialog, TGFS_TBSTaskNode aBSTaskNode)
		{
			iBSTaskNode = aBSTaskNode;
			iTicketDialog = aTicketDialog;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if ("SavePerformed".equals(evt.getPropertyName()))
			{
				// Read before anything below can reset it to 0, so ChangeTicketEdit can restore
				// the original context on undo.
				final int oldTicketSpecContext = iBSTaskNode.getTicketSpecContext();
				final AT_TTicket newTicket = iTicketDialog.GetResult();
				try
				{
					if (TGFS_TSWFTTicketDialog.Mode.EDIT_REFERENCED_TICKET.equals(iTicketDialog.getMode()))
					{
						if (iTicketDialog.isSaveAsCopy())
						{
							// A copy no longer points at the referenced spec, so the context is
							// reset to 0. Otherwise the edited referenced ticket is saved under
							// its own name.
							iBSTaskNode.setTicketSpecContext(0);
						}
						else
						{
							TGFS_TTicket.SaveTicket(newTicket, newTicket.Name());
						}
						if (iBSTaskNode.getPublicParams() != null)
						{
							iBSTaskNode.getPublicParams().clear();
						}

						if (iBSTaskNode.getWorkflowParameters() != null)
						{
							iBSTaskNode.clearWorkflowParameters();
						}
					}

					if (!getPrivileges().areWorkflowStructureChangesAllowed())
					{
					}

					final AT_TTicket oldT = iBSTaskNode.getTicket();
					final AT_TTicket newT = newTicket;

					// Built while the old ticket is still set, so every edge leaving a current
					// channel is captured. ChangeTicketEdit later keeps only the edges whose
					// source channel vanished.
					List<DeleteTransitionEdit> transitions = new ArrayList<DeleteTransitionEdit>();

					for (WFE_IPin bsTaskNodeOutputChannel : iBSTaskNode.getOutputChannels())
					{
						for (WFE_IEdge edge : findPinEdges(bsTaskNodeOutputChannel, true, false))
						{
							WFE_IPin sourcePin = getEdgeSource(edge);
							WFE_IPin targetPin = getEdgeTarget(edge);

							DeleteTransitionEdit deleteTransitionEdit = new DeleteTransitionEdit(
									TGFS_TSWFTHandler.this, edge, sourcePin, targetPin);
							transitions.add(deleteTransitionEdit);
						}
					}

					iBSTaskNode.setTicket(newTicket, false, getPrivileges().areWorkflowStructureChangesAllowed());

					iBSTaskNode.putClientProperty("ticketEdited", Boolean.TRUE);

					// An undo step is recorded only when the comparator sees a real change.
					// Otherwise the node still gets the new ticket and the "ticketEdited" flag,
					// but the view is not notified.
					if (!TGFS_TTicketComparator.equals(oldT, newT))
					{
						final int newTSpecContext = iBSTaskNode.getTicketSpecContext();

						ChangeTicketEdit edit = new ChangeTicketEdit(iBSTaskNode, oldT, newT, oldTicketSpecContext, newTSpecContext, transitions);
						UndoableEditEvent uee = new UndoableEditEvent(iBSTaskNode, edit);
						fireUndoableEditEvent(uee);
						notifyWFNodeUpdated(iBSTaskNode);
					}

				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	private class TransitionHandler implements WFE_ITransitionListener
	{
		@Override
		public void transitionAdded(WFE_TTransitionEvent aEvent)
		{
		}

		@Override
		public void transitionSourceChanged(WFE_TTransitionEvent aEvent)
		{
			update(aEvent.getTransition());
		}

		@Override
		public void transitionTargetChanged(WFE_TTransitionEvent aEvent)
		{
			update(aEvent.getTransition());
		}

		@Override
		public void transitionRemoved(WFE_TTransitionEvent aEvent)
		{
		}

		private void update(WFE_TTransition aTransition)
		{
			// A transition is enabled only when both of its ends are enabled. A missing pin counts
			// as enabled.
			if (!isEnabled(getEdgeSource(aTransition)))
			{
				aTransition.setEnabled(false);
				return;
			}
			if (!isEnabled(getEdgeTarget(aTransition)))
			{
				aTransition.setEnabled(false);
				return;
			}

			aTransition.setEnabled(true);
		}

		private boolean isEnabled(WFE_IPin aPin)
		{
			if (aPin == null)
				return true;

			WFE_INode node = getPinNode(aPin);
			if (isBSTaskNode(node))
			{
				TGFS_TBSTaskNode taskNode = (TGFS_TBSTaskNode)node;
				TGF_TApplication app = TGFS_TActions.GetApplication(taskNode.getTicket().TaskName());
				if ( app == null )
				{
					System.out.println("Unknown task:" + taskNode.getTicket().TaskName());
				}
				// A task whose application is unknown disables its transitions, the same as an
				// outdated application.
				return app == null ? false : !app.IsOutdated();
			}

			return true;
		}
	}

	private class ChangeTicketEdit extends AbstractUndoableEdit
	{
		private TGFS_TBSTaskNode mNode;
		private AT_TTicket mOldTicket;
		private AT_TTicket mNewTicket;
		private int mOldTicketSpecContext;
		private int mNewTicketSpecContext;
		private List<DeleteTransitionEdit> mTransitions;

		public ChangeTicketEdit(TGFS_TBSTaskNode aNode, AT_TTicket aOldTicket, AT_TTicket aNewTicket, int aOldTicketSpecContext, int aNewTicketSpecContext,
				List<DeleteTransitionEdit> aTransitions)
		{
			super();

			mNode = aNode;
			mOldTicket = aOldTicket;
			mNewTicket = aNewTicket;
			mOldTicketSpecContext = aOldTicketSpecContext;
			mNewTicketSpecContext = aNewTicketSpecContext;

			mTransitions = new ArrayList<DeleteTransitionEdit>();

			for (DeleteTransitionEdit dte : aTransitions)
			{
				// Keep only the edits whose source pin is no longer an output channel of the node.
				if (!aNode.getOutputChannels().contains(dte.getSourcePin()))
				{
					mTransitions.add(dte);
				}
			}
		}

		@Override
		public boolean canUndo()
		{
			// Undo and redo are blocked while the node uses a referenced ticket spec.
			if (mNode.hasReferencedTicketSpec())
				return false;
			return super.canUndo();
		}

		@Override
		public boolean canRedo()
		{
			if (mNode.hasReferencedTicketSpec())
				return false;
			return super.canRedo();
		}

		@Override
		public String getPresentationName()
		{
			return Loc.translate("tgf.bswfedit.action.changeParameters");
		}

		@Override
		public void undo() throws CannotUndoException
		{
			// super.undo() throws before any node state changes if the edit cannot be undone.
			super.undo();

			mNode.setTicketSpecContext(mOldTicketSpecContext);
			mNode.setTicket(mOldTicket, false, getPrivileges().areWorkflowStructureChangesAllowed());
			mNode.editUndone();

			// Deleted transitions are restored only after the old ticket is back, so their source
			// channels exist again.
			for (DeleteTransitionEdit deleteEdit : mTransitions)
			{
				deleteEdit.undo();
			}

			validate();
			notifyWFNodeUpdated(mNode);
		}

		@Override
		public void redo() throws CannotRedoException
		{
			super.redo();

			// Runs in the reverse order of undo: transitions are deleted while their source
			// channels still exist, then the new ticket removes those channels.
			for (DeleteTransitionEdit deleteEdit : mTransitions)
			{
				deleteEdit.redo();
			}

			mNode.setTicketSpecContext(mNewTicketSpecContext);
			mNode.setTicket(mNewTicket, false, getPrivileges().areWorkflowStructureChangesAllowed());
			mNode.editRedone();

			validate();
			notifyWFNodeUpdated(mNode);
		}
	}

	public class TGFS_TSWFTToken extends WFE_TToken
	{
		public static final String PROPNAME_STATUS = "status";

		private String mTaskID;
		private String mWorkflowTaskID;
		private List<String> mTriggeredTaskIDs;
		private HashMap<String, TD_TTodoWrapper> mTodos;
		private Object mData;

		public TGFS_TSWFTToken(String aID, String[] aPreviousIDs,
				String aCloneID)
		{
			super(aID, aPreviousIDs, aCloneID);
			mTriggeredTaskIDs = new ArrayList<String>();
			mTodos = new HashMap<String, TD_TTodoWrapper>();

			// Clone tokens (non-null clone ID) are hidden. Only original tokens are shown.
			setVisible(aCloneID == null);
		}

		public void setTaskID(String aTaskID)
		{
			mTaskID = aTaskID;
		}

		public void setWorkflowTaskID(String aTaskID)
		{
			mWorkflowTaskID = aTaskID;
		}

		public void setTriggeredTaskIDs(List<String> aTaskIDs)
		{
			mTriggeredTaskIDs = aTaskIDs;
		}

		public void setTaskStatus(String aTaskID, TGFS_TTaskStatus aTaskStatus)
		{
			WFE_TStatus _status = new WFE_TStatus();
			// State codes: "3" and "4" run, "0" is on hold, "1" is on hold until, "6" removes the operation.
			String _state = (String)aTaskStatus.getTaskInfo()
					.get("State");
			// For any state not listed, the status keeps the default state of a new WFE_TStatus.
			// Progress and stage are read only while running.
			if (_state.equals("3") || _state.equals("4"))
			{
				_status.setState(WFE_TStatus.State.RUNNING);
				BG_TUInt8 _progress = (BG_TUInt8)aTaskStatus.getTaskInfo()
						.get("Progress");
				if (_progress != null)
				{
					_status.setProgress(_progress.intValue());
				}
				String _stage = (String)aTaskStatus.getTaskInfo()
						.get("Stage");
				if (_stage != null)
				{
					_status.setPhase(Loc.translate(_stage));
				}
			}
			else if (_state.equals("0"))
			{
				_status.setState(WFE_TStatus.State.ON_HOLD);
			}
			else if (_state.equals("1"))
			{
				_status.setState(WFE_TStatus.State.ON_HOLD_UNTIL);
			}

			// An operation is created on its first status report, with the hold, release and
			// cancel actions attached. State "6" never creates an operation; it only removes an
			// existing one.
			WFE_TOperation _operation = getOperationFromTaskID(aTaskID);
			if (_operation == null)
			{
				if (!_state.equals("6"))
				{
					_operation = new TGFS_TSWFTOperation(aTaskID);
					_operation.addContextAction(iHoldTaskAction);
					_operation.addContextAction(iReleaseTaskAction);
					_operation.addContextAction(iCancelTaskAction);
					_operation.setStatus(_status);
					addOperation(_operation);
				}
			}
			else
			{
				if (!_state.equals("6"))
				{
					_operation.setStatus(_status);
				}
				else
				{
					removeOperation(_operation);
				}
			}
		}

		public boolean setTaskOutputs(String aTaskID,
				Collection<String> aOutputs, Set<String> aTaskParameterIds)
		{
			WFE_TOperation _operation = getOperationFromTaskID(aTaskID);
			if (_operation == null)
			{
				// An unknown task is not treated as a failure.
				return true;
			}
			if (aOutputs != null && !aOutputs.isEmpty())
			{
				ArrayList<WFE_TOutput> _opOutputs = new ArrayList<WFE_TOutput>();
				for (String _output : aOutputs)
				{
					TGFS_TSWFTOutput _result = new TGFS_TSWFTOutput();
					_result.setURL(_output);
					_opOutputs.add(_result);
				}
				_operation.setOutputs(_opOutputs);
				return true;
			}
			else
			{
				// With no outputs of its own, the operation inherits the outputs of the first
				// previous token. If that token is a clone, its clone ID is followed one level
				// back. URLs that are task parameter IDs are left out.
				String[] _previousIDs = getPreviousIDs();
				if (_previousIDs.length == 0)
				{
					return true;
				}
				String _id = _previousIDs[0];
				TGFS_TSWFTToken _sourceToken = (TGFS_TSWFTToken)getToken(_id);
				if (_sourceToken != null && _sourceToken.getCloneID() != null)
				{
					_sourceToken = (TGFS_TSWFTToken)getToken(_sourceToken.getCloneID());
				}
				if (_sourceToken != null)
				{
					ArrayList<WFE_TOutput> _opOutputs = new ArrayList<WFE_TOutput>();
					if (aTaskParameterIds != null && !aTaskParameterIds.isEmpty())
					{
						for (WFE_TOutput _output : _sourceToken.getOutputs())
						{
							if (!aTaskParameterIds.contains(((TGFS_TSWFTOutput)_output).getURL()))
							{
								_opOutputs.add(_output);
							}
						}
					}
					else
					{
						_opOutputs.addAll(_sourceToken.getOutputs());
					}
					_operation.setOutputs(_opOutputs);
					return true;
				}
			}
			// False only when the source token cannot be found.
			return false;
		}

		public void setData(Object aData)
		{
			mData = aData;
		}

		public void addTodo(String aTaskID, TD_TTodoWrapper aTodo)
		{
			mTodos.put(aTaskID, aTodo);
			if (mTodos.size() == 1)
			{
				setRequiresAttention(true);
			}
		}

		public void removeTodo(String aTaskID, TD_TTodoWrapper aTodo)
		{
			// Only the task ID is used to remove the entry; aTodo is ignored.
			mTodos.remove(aTaskID);
			if (mTodos.isEmpty())
			{
				setRequiresAttention(false);
			}
		}

		public String getTaskID()
		{
			return mTaskID;
		}

		public String getWorkflowTaskID()
		{
			return mWorkflowTaskID;
		}

		public List<String> getTriggeredTaskIDs()
		{
			return mTriggeredTaskIDs;
		}

		public WFE_TOperation getOperationFromTaskID(String aTaskID)
		{
			// Every operation on this token must be a TGFS_TSWFTOperation, or the cast throws.
			for (WFE_TOperation _o : getOperations())
			{
				TGFS_TSWFTOperation _operation = (TGFS_TSWFTOperation)_o;
				if (_operation.getID().equals(aTaskID))
				{
					return _operation;
				}
			}
			return null;
		}

		public Object getData()
		{
			return mData;
		}
	}

	public class TGFS_TSWFTOperation extends WFE_TOperation
	{
		private String mID;

		public TGFS_TSWFTOperation(String aID)
		{
			mID = aID;
		}

		public String getID()
		{
			return mID;
		}
	}

	public class TGFS_TSWFTTodo extends WFE_TTodo
	{
		private String mTaskID;
		private TD_TTodoWrapper mTodoWrapper;

		public TGFS_TSWFTTodo(String aTaskID, TD_TTodoWrapper aTodoWrapper)
		{
			mTaskID = aTaskID;
			mTodoWrapper = aTodoWrapper;
		}

		public String getTaskID()
		{
			return mTaskID;
		}

		public TD_TTodoWrapper getTodoWrapper()
		{
			return mTodoWrapper;
		}
	}

	public class TGFS_TSWFTOutput extends WFE_TOutput
	{
		private String mName;
		private int mCount;
		private String mURL, mBaseURL, mRelativeURL;

		public TGFS_TSWFTOutput()
		{
			super();
			mName = "";
			mCount = 0;
		}

		/**
		 * setURL clears mName, so the name is derived here on first call and cached. Example:
		 * "jobs/out/a.pdf" gives "a.pdf". With the slash at index 0, as in "/a.pdf", the whole
		 * string is kept.
		 */
		public String getName()
		{
			String _result = mName;
			if (mName != null)
			{
				return mName;
			}
			else if (mURL != null)
			{
				int _idx = mURL.lastIndexOf("/");
				if (_idx > 0)
					mName = mURL.substring(_idx + 1);
				else
					mName = mURL;
				return mName;
			}
			else if (mBaseURL != null && mRelativeURL != null)
			{
				int _idx = mRelativeURL.lastIndexOf("/");
				if (_idx > 0)
					mName = mRelativeURL.substring(_idx + 1);
				else
					mName = mRelativeURL;
				return mName;
			}
			return _result;
		}

		public int getCount()
		{
			return mCount;
		}

		public void setURL(String aURL)
		{
			mURL = aURL;
			mCount = 1;
			mName = null;
		}

		public void setURL(String aBaseURL, String aRelativeURL)
		{
			mBaseURL = aBaseURL;
			mRelativeURL = aRelativeURL;
			mCount = 1;
			mName = null;
		}

		public void setPattern(String aPattern, int aCount)
		{
			// Picks the singular or plural message; mCount follows aCount either way.
			if (aCount == 1)
			{
				mName = Loc.translate("tgf.output.filematching", aCount,
						aPattern);
			}
			else
			{
				mName = Loc.translate("tgf.output.filesmatching", aCount,
						aPattern);
			}
			mCount = aCount;
		}

		public void setEmpty()
		{
			mName = Loc.translate("tgf.output.nofiles");
			mCount = 0;
		}

		public String getURL()
		{
			if (mURL != null)
			{
				return mURL;
			}
			else if (mBaseURL != null && mRelativeURL != null)
			{
				// Example: base "jobs/run1" and relative "out/a.pdf" give "jobs/run1/out/a.pdf". A
				// full URL set by setURL(String) takes precedence.
				return mBaseURL + "/" + mRelativeURL;
			}
			return mURL;
		}
	}
}
