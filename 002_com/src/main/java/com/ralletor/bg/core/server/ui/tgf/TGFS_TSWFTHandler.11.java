package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_IPin;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable,
                                                                      TGFS_IWorkflowParameterCreator
{
	private              TGFS_TMain iMain;
	private final        PL_TProxyProvider iProxyProvider;
	private              TGF_TAbstractOptionsModel  iSWFTModel;

	private class ChangeTicketPanel extends WFE_TAbstractParamPanel
	{
		private SN_TLabel               iTicketName;
		private TGFS_TTicketTableModel iTicketTableModel;
		private BG_TListTable<TGFS_ITicketProxy>             iTicketTable;
		private BG_TCheckBox                           iTicketByRef;
		private BG_TSearchField                  iFilterSearchField;
		private JButton iSmartTicNameBtn;
		private JLabel                                 iSmartTicNameLbl;

		private TGFS_TBSTaskNode iTaskNode;
		private TGFS_TBSTaskNode iDummyNode;

		// Ticket spec context last used before switching to a smart ticket spec (context 2)
		private int iLatestNonSmartTicSpecCtx = 0;

		public boolean notifyOK()
		{
			// Collect the outgoing edges, so that the ones lost by the
			// ticket change can be restored on undo.
			int         oldContext   = iTaskNode.getTicketSpecContext();
			String      oldTicketSpec = iTaskNode.getTicketSpec();
			AT_TTicket  oldTicket     = iTaskNode.getTicket();
			String      oldName      = iTaskNode.getName();
			boolean     oldBroken    = iTaskNode.isBroken();
			String oldBrokenRef = iTaskNode.getBrokenReferenceSpec();
			ArrayList<DeleteTransitionEdit> deleteEdits = new ArrayList<DeleteTransitionEdit>();
			// Edges must be collected before the ticket changes, since afterwards the pins they
			// start from may be gone and the edges can no longer be found.
			for (WFE_IPin sourcePin : (List<WFE_IPin>) (List) iTaskNode.getOutputChannels())
			{
				for (WFE_IEdge edge : (Collection<WFE_IEdge>) (Collection) TGFS_TSWFTHandler.this.findPinEdges(sourcePin, true, false))
				{
					WFE_IPin source = TGFS_TSWFTHandler.this.getEdgeSource(edge);
					WFE_IPin target = TGFS_TSWFTHandler.this.getEdgeTarget(edge);
					deleteEdits.add(new DeleteTransitionEdit(TGFS_TSWFTHandler.this, edge, source, target));
				}
			}
			// Change ticket ref
			iTaskNode.setBrokenReferenceSpec(null);
			iTaskNode.setBroken(false);
			// The dummy node carries the context chosen in the dialog through the check box and
			// the table selection.
			iTaskNode.setTicketSpecContext(iDummyNode.getTicketSpecContext());
			// A smart spec is taken over as a spec string and needs no table selection.
			if (iDummyNode.hasSmartTicketSpec())
			{
				iTaskNode.setTicketSpec(iDummyNode.getTicketSpec());
			}
			else
			{
				int selRow = iTicketTable.getSelectedRow();
				// With no selected row the ticket is left unchanged, but the context and broken
				// state set above still apply.
				if (selRow >= 0)
				{
					TGFS_ITicketProxy ticketProxy = (TGFS_ITicketProxy) iTicketTable
							.getModel()
							.getValueAt(selRow, 1);
					try
					{
						AT_TTicket ticket  = TGFS_TBSTaskNode.loadTicket(ticketProxy.getID(),
														    TGFS_TSWFTHandler.this.iMain.GetCurrJobFolderJID());
						if ( ! getPrivileges().areWorkflowStructureChangesAllowed() )
						{
						}
						iTaskNode.setTicket(ticket,
								      true,
								      getPrivileges().areWorkflowStructureChangesAllowed());
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
			// The new state is read back from the node rather than from the dialog, so the edit
			// records whatever the node ended up with, including when the load below failed and
			// only the context and broken flag changed.
			int        newContext   = iTaskNode.getTicketSpecContext();
			String     newTicketSpec = iTaskNode.getTicketSpec();
			AT_TTicket newTicket    = iTaskNode.getTicket();
			String     newName      = iTaskNode.getName();
			boolean    newBroken    = iTaskNode.isBroken();
			String newBrokenRef = iTaskNode.getBrokenReferenceSpec();
			ChangeTicketEdit changeTicketEdit = new ChangeTicketEdit(iTaskNode,
													     oldContext, newContext,
											   oldTicketSpec, newTicketSpec,
											   oldTicket, newTicket,
											   oldName, newName,
									       oldBroken, newBroken,
											   oldBrokenRef, newBrokenRef,
													     deleteEdits);
			UndoableEditEvent editEvent = new UndoableEditEvent(iTaskNode, changeTicketEdit);
			TGFS_TSWFTHandler.this.fireUndoableEditEvent(editEvent);

			TGFS_TSWFTHandler.this.notifyWFNodeUpdated(iTaskNode);

			return true;
		}

		public void setWFNode(WFE_TWFNode node)
		{
			iTaskNode  = (TGFS_TBSTaskNode) node;
			// The dummy node is a scratch copy. The dialog edits only its context, so the real
			// node is not touched until OK. The listener is added before the setters, so the check
			// box already follows the initial context.
			iDummyNode = new TGFS_TBSTaskNode();
			iDummyNode.addPropertyChangeListener(new TicketSpecContextChangeHandler());
			iDummyNode.setTicket(iTaskNode.getTicket());
			iDummyNode.setTicketSpec(iTaskNode.getTicketSpec());
			iDummyNode.setTicketSpecContext(iTaskNode.getTicketSpecContext());
			Vector<String> taskNames = new Vector<String>(1);
			// The table lists only tickets of the current ticket's task, so the node must already
			// have a ticket.
			taskNames.add(iTaskNode.getTicket().TaskName());
			iTicketTableModel.setTasks(taskNames, TGFS_TSWFTHandler.this.iSWFTModel.GetJobFolder());
			if( iTaskNode.hasReferencedTicketSpec() )
			{
				String ticketID = iTaskNode.getTicket().Name();
				// Returns false when no row has this ID, and the selection is then left as it was.
				if (! selectTicketRow(ticketID))
				{
					// Retry with a leading '/'
					selectTicketRow("/" + ticketID);
				}
			}
			else if( iTaskNode.hasSmartTicketSpec() )
			{
				try
				{
					String ticketName = TGFS_TTicket.ShortTicketName(iTaskNode.getTicketSpec());
					iTicketName.setModel(TGFS_TSWFTHandler.this.getSmartNameModel());
					iTicketName.setText(ticketName);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			// OK stays disabled until a row is picked, unless the node already has a smart spec.
			if( iTicketTable.getSelectedRowCount() == 0 
					       && ! iTaskNode.hasSmartTicketSpec() )
			{
				getOKAction()
						.setEnabled(false);
			}
		}

		/**
		 * Linear search over the model rows by the ID of the proxy in column 1. Returns true only
		 * when a row was found and selected.
		 */
		private boolean selectTicketRow(String aTicketID)
		{
			boolean selected = false;
			int idx = 0;
			while (idx < iTicketTable.getModel().getRowCount())
			{
				String ticketID = ((TGFS_ITicketProxy) iTicketTable
						.getModel()
						.getValueAt(idx, 1))
						.getID();
				if (aTicketID.equals(ticketID)) break;
				idx++;
			}
			if (idx < iTicketTable.getModel().getRowCount())
			{
				iTicketTable.getSelectionModel().setSelectionInterval(idx, idx);
				iTicketTable.ensureRowIsVisible(idx);
				selected = true;
			}
			return selected;
		}

		private void init()
		{
			ListSelectionModel selModel;
			iFilterSearchField = new BG_TSearchField();
			iTicketTableModel = new TGFS_TTicketTableModel(TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider));
			iTicketTable = new BG_TListTable<TGFS_ITicketProxy>(iTicketTableModel);
			iTicketTable.setColumnCount(2);
			iTicketTable.selectColumnHeader(0);
			iTicketTable.setBorder(new EmptyBorder(0, 0, 0, 0));
			iTicketTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			iTicketTable.setColumnName(0, Loc.translate("tgf.column.tasktype")); /*$NON-NLS-1$*/
			iTicketTable.setColumnName(1, Loc.translate("tgf.column.TicketGallery"));  /*$NON-NLS-1$*/
			iTicketTable.getColumnModel()
			               .getColumn(0)
			               .setCellRenderer(new BG_TTextTableRenderer(
					               new TGFS_TTicketTaskNameFormatter(),
					               new TGFS_TTicketSmallTaskIconImager()));
			iTicketTable.getColumnModel()
			               .getColumn(1)
			               .setCellRenderer(new BG_TTextTableRenderer(
					               new TGFS_TTicketNameFormatter(),
					               new TGFS_TTicketIconImager()));
			iTicketTable.setMatcher(1, new BG_TMatcher(new TGFS_TTicketNameFormatter()));
			iTicketTable.setRowHeight(iTicketTable.getPreferredRowHeight());
			// The view is 600 pixels wide and 12 rows high, e.g. 192 pixels at a 16-pixel row
			// height.
			iTicketTable.setPreferredScrollableViewportSize(new Dimension(600, 12 * iTicketTable.getRowHeight()));
			iTicketTable.setComparator(0, new BG_TTextComparator(new TGFS_TTicketTaskNameFormatter()));
			iTicketTable.setComparator(1, new BG_TTextComparator(new TGFS_TTicketNameFormatter()));
			iTicketTable.selectColumnHeader(1);
			BG_TScrollPane sp = new BG_TScrollPane(iTicketTable);
			iTicketByRef = new BG_TCheckBox(Loc.translate("bswfedit.loadbyref")); /*$NON-NLS-1$*/
			iSmartTicNameBtn = new JButton(new SmartTicetNameAction());
			iSmartTicNameBtn.setIcon(BG_TImageIcon.LoadImageFor("smartname_button"));
			iSmartTicNameLbl = new JLabel(Loc.translate("bswfedit.ct.lbl.smartticname")); /*$NON-NLS-1$*/
			iTicketName      = new SN_TLabel();
			iTicketName.setAutoCreateDefaultToolTipText(true);
			iTicketName.setTextSelectable(true);
			iTicketName.setMinimumWidth(0);
			iTicketName.setText("-");
			BG_TLineBox topPanel = new BG_TLineBox(4);
			topPanel.add(new JLabel(Loc.translate("bswfedit.ct.lbl.ticname")));
			topPanel.add(iTicketName);
			topPanel.add(Box.createHorizontalGlue());
			topPanel.add(iFilterSearchField);
			BG_TLineBox midPanel = new BG_TLineBox();
			midPanel.add(iTicketByRef);
			midPanel.add(Box.createHorizontalGlue());
			setLayout(new BG_TPageBoxLayout(4));
			add(topPanel);
			add(sp, "Vertical");
			add(midPanel);
			iTicketByRef.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// In smart mode the box is forced on and disabled, so its changes must not
					// overwrite context 2. Otherwise selected means 1 and deselected means 0.
					if( iDummyNode.hasSmartTicketSpec() )
					{
						return;
					}
					int selState = (e.getStateChange() 
										== ItemEvent.SELECTED)
					                 ? 1
					                 : 0;
					iDummyNode.setTicketSpecContext(selState);
				}
			});
			iFilterSearchField.getDocument().addDocumentListener(new DocumentListener()
			{
				public void changedUpdate(DocumentEvent e)
				{
					updateFilter();
				}

				public void insertUpdate(DocumentEvent e)
				{
					updateFilter();
				}

				public void removeUpdate(DocumentEvent e)
				{
					updateFilter();
				}
			});
			selModel = iTicketTable.getSelectionModel();
			selModel.addListSelectionListener(new ListSelectionListener()
			{
				private TGFS_TTicketIconImager mTicketIconProvider = new TGFS_TTicketIconImager();
				public void valueChanged(ListSelectionEvent e)
				{
					// OK is allowed only while a row is selected.
					getOKAction().setEnabled(iTicketTable.getSelectedRowCount() > 0);
					int row = iTicketTable.getSelectedRow();
					if (row < 0)
					{
						iTicketName.setText("-");
						iTicketName.setIcon(null);
					}
					else
					{
						TGFS_ITicketProxy ticket = (TGFS_ITicketProxy) iTicketTable
								.getModel()
								.getValueAt(row, 1);
						iTicketName.setText(ticket.getName());
						iTicketName.setIcon(mTicketIconProvider.getIcon(ticket));
					}
					// Picking a row leaves smart mode. The last non-smart context is restored, so
					// the by-reference choice from before comes back.
					if( iDummyNode.hasSmartTicketSpec() )
					{
						iDummyNode.setTicketSpecContext(iLatestNonSmartTicSpecCtx);
					}
				}
			});
			iTicketTable.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// A double click with the left button on a row acts as OK. A double click on
					// empty space below the rows is ignored.
					if (e.getButton() == MouseEvent.BUTTON1
					    && e.getClickCount() == 2
					    && iTicketTable.rowAtPoint(e.getPoint()) != -1)
					{
						getOKAction().actionPerformed(new ActionEvent(iTicketTable, ActionEvent.ACTION_PERFORMED, ""));
					}
				}
			});
			AbstractAction doOK = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					getOKAction().actionPerformed(e);
				}
			};
			// Enter in the table runs the dialog's OK action instead of the table's default Enter
			// behaviour.
			iTicketTable.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "doOK");
			iTicketTable.getActionMap().put("doOK", doOK);
		}

		/**
		 * The filter is rebuilt from the current text on every insert, remove or change in the
		 * search field.
		 */
		private void updateFilter()
		{
			String ticketFilter = iFilterSearchField.getText();
			iTicketTable.setFilter(new TGFS_TTicketFilter(ticketFilter, null));
		}
		/**
		 * Keeps the check box in line with the dummy node's context. Context 2 forces it on and
		 * disabled, 1 sets it on, and any other value sets it off. Both values must be non-null
		 * Integers.
		 */
		private class TicketSpecContextChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				String propName = e.getPropertyName();
				if ("ticketSpecContext".equals(propName))
				{
					int newCtx = (Integer) e.getNewValue();
					int oldCtx = (Integer) e.getOldValue();
					if (oldCtx == newCtx) return;
					// Context 2 is a smart ticket spec, which is always loaded by reference
					if (newCtx == 2)
					{
						iTicketByRef.setSelected(true);
						iTicketByRef.setEnabled(false);
					}
					else if (newCtx == 1)
					{
						iTicketByRef.setSelected(true);
						iTicketByRef.setEnabled(true);
					}
					else
					{
						iTicketByRef.setSelected(false);
						iTicketByRef.setEnabled(true);
					}
					// Only non-smart contexts are remembered, so leaving smart mode can return to
					// 0 or 1.
					if( newCtx != 2 )
					{
						iLatestNonSmartTicSpecCtx = newCtx;
					}
				}
			}
		}

		private class FocusGainedHandler implements AncestorListener
		{
			/**
			 * Puts focus on the table when the panel becomes part of a showing hierarchy, so Enter
			 * and the arrow keys work at once.
			 */
			public void ancestorAdded(AncestorEvent event)
			{
				iTicketTable.requestFocusInWindow();
			}

			public void ancestorRemoved(AncestorEvent event)
			{
			}

			public void ancestorMoved(AncestorEvent event)
			{
			}
		}

		/**
		 * Records one ticket change on a node as a single undo step, together with the edges the
		 * change removed.
		 */
		private class ChangeTicketEdit extends AbstractUndoableEdit
		{
			private TGFS_TBSTaskNode	mNode;
			private int mOldTicketSpecContext;
			private int mNewTicketSpecContext;
			private String mOldTicketSpec;
			private String mNewTicketSpec;
			private AT_TTicket mOldTicket;
			private AT_TTicket mNewTicket;
			private String mOldName;
			private String mNewName;
			private boolean mOldBroken;
			private boolean mNewBroken;
			private String mOldBrokenRefSpec;
			private String mNewBrokenRefSpec;
			private ArrayList<DeleteTransitionEdit> mTransitions;

			ChangeTicketEdit (TGFS_TBSTaskNode aNode,
			                  int oldCtx,
			                  int newCtx,
							  String oldTicketSpec,
							  String newTicketSpec,
			                  AT_TTicket oldTicket,
			                  AT_TTicket newTicket,
			                  String oldName,
			                  String newName,
							  boolean oldBroken,
							  boolean newBroken,
							  String oldBrokenRefSpec,
							  String newBrokenRefSpec,
			                  ArrayList<DeleteTransitionEdit> deleteEdits)
			{
				mNode               = aNode;
				mOldTicketSpecContext = oldCtx;
				mNewTicketSpecContext = newCtx;
				mOldTicketSpec        = oldTicketSpec;
				mNewTicketSpec        = newTicketSpec;
				mOldTicket      = oldTicket;
				mNewTicket      = newTicket;
				mOldName        = oldName;
				mNewName        = newName;
				mOldBroken      = oldBroken;
				mNewBroken      = newBroken;
				mOldBrokenRefSpec = oldBrokenRefSpec;
				mNewBrokenRefSpec = newBrokenRefSpec;
				mTransitions    = new ArrayList<DeleteTransitionEdit>();
				// Runs after the ticket change, so the output channels are the new ones. Only
				// edges whose source pin no longer exists are kept; edges on pins that survived
				// are not touched by undo or redo.
				for (DeleteTransitionEdit delEdit : deleteEdits)
				{
					if (! aNode.getOutputChannels().contains(delEdit.getSourcePin()))
					{
						mTransitions.add(delEdit);
					}
				}
			}

			public String getPresentationName()
			{
				return Loc.translate("tgf.bswfedit.action.changeParameters"); /*$NON-NLS-1$*/
			}

			public void undo() throws CannotUndoException
			{
				// The base class throws CannotUndoException when the edit cannot be undone, so
				// nothing below runs in that case.
				super.undo();
				mNode.setTicketSpecContext(mOldTicketSpecContext);
				// For a smart spec only the spec string is restored. Otherwise the ticket object
				// is set again.
				if (mOldTicketSpecContext == 2)
				{
					mNode.setTicketSpec(mOldTicketSpec);
				}
				else
				{
					mNode.setTicket(mOldTicket, false,
							      getPrivileges().areWorkflowStructureChangesAllowed());
				}
				// The name and broken state are set after the ticket, so they override anything
				// setting the ticket may have changed.
				mNode.setName(mOldName);
				mNode.setBrokenReferenceSpec(mOldBrokenRefSpec);
				mNode.setBroken(mOldBroken);
				// Edges are restored only after the old ticket is back, because their source pins
				// exist only once the old ticket's channels are recreated.
				for (DeleteTransitionEdit delEdit : mTransitions)
				{
					delEdit.undo();
				}
				TGFS_TSWFTHandler.this.notifyWFNodeUpdated(mNode);
			}

			public void redo() throws CannotRedoException
			{
				super.redo();
				// Redo reverses that order and deletes the lost edges while their pins still
				// exist, before the new ticket removes them.
				for (DeleteTransitionEdit delEdit : mTransitions)
				{
					delEdit.redo();
				}
				mNode.setTicketSpecContext(mNewTicketSpecContext);
				if (mNewTicketSpecContext == 2)
				{
					mNode.setTicketSpec(mNewTicketSpec);
				}
				else
				{
					mNode.setTicket(mNewTicket, false,
							      getPrivileges().areWorkflowStructureChangesAllowed());
				}
				mNode.setName(mNewName);
				mNode.setBrokenReferenceSpec(mNewBrokenRefSpec);
				mNode.setBroken(mNewBroken);
				TGFS_TSWFTHandler.this.notifyWFNodeUpdated(mNode);
			}
		}
	}
}
