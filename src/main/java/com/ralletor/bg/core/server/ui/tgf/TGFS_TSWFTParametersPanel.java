package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

public class TGFS_TSWFTParametersPanel extends BG_TPageBox
{
//  ----------------------------------------------------------
//  - Private members --------------------------------------
//  --------------------------------------------------------

	// Parent window
	private Window iParent;

	// Main SWFT handler
	private TGFS_TSWFTHandler iMainSWFTHandler;
	private String iMainWorkflowPath;
	private String iMainWorkflowName;

	// The SWFT handler
	private TGFS_TSWFTHandler iSWFTHandler;
	private String iWorkflowPath;
	private String iWorkflowName;

	// The SWFT context
	private TGFS_ISWFTContext iSWFTContext;

	// The parameters model
	private TGFS_TSWFTParametersModel iParametersModel = new TGFS_TSWFTParametersModel();

	// The parameters XML file selector
	private ParametersXMLFileSelector iParametersXMLFileSelector;

	// The parameters list
	private TGFS_TSWFTParametersListTable iParametersListTable;
	private TGFS_TSWFTParametersListTableModel iParametersListTableModel;

	// The add/remove pane
	private BG_TAddRemovePane iAddRemoveParameters;

	// The list selection handler
	private ListSelectionHandler iListSelectionHandler;
	// The list double-click handler
	private ListDoubleClickHandler iListDoubleClickHandler;

	// The undoable edit handler
	private UndoableEditHandler iUndoableEditHandler;
	
	// The latest folder from which a parameters XML file was loaded
	private File iLoadParametersFolder;

//  ----------------------------------------------------------
//  - Public methods ---------------------------------------
//  --------------------------------------------------------

	// ----------------------------------------------------------
	// - Constructors -----------------------------------------
	// --------------------------------------------------------
	public TGFS_TSWFTParametersPanel(Window aParent)
	{
		iParent = aParent;

		// build() creates the table and its handlers. The SWFT handlers and context must still be
		// set before refresh or any action is used.
		build();
	}

	// ----------------------------------------------------------
	// - Accessor methods -------------------------------------
	// --------------------------------------------------------
	public void setMainSWFTHandler(TGFS_TSWFTHandler aSWFTHandler, String aWorkflowPath, String aWorkflowName)
	{
		iMainSWFTHandler = aSWFTHandler;
		iMainWorkflowPath = aWorkflowPath;
		iMainWorkflowName = aWorkflowName;
	}

	public void setSWFTHandler(TGFS_TSWFTHandler aSWFTHandler, String aWorkflowPath, String aWorkflowName)
	{
		// The listener is taken off the old handler first, so edits on a handler that is no longer
		// shown do not refresh this panel.
		if (iSWFTHandler != null)
		{
			// Remove listener from previous SWFT handler
			iSWFTHandler.removeUndoableEditListener(iUndoableEditHandler);
		}

		iSWFTHandler = aSWFTHandler;
		iWorkflowPath = aWorkflowPath;
		iWorkflowName = aWorkflowName;

		// Update the parameters XML file selector
		iParametersXMLFileSelector.setModel(aSWFTHandler.getSWFTModel());
		iParametersXMLFileSelector.update();

		iSWFTHandler.addUndoableEditListener(iUndoableEditHandler);
	}

	public TGFS_TSWFTHandler getSWFTHandler()
	{
		return iSWFTHandler;
	}

	public void setSWFTContext(TGFS_ISWFTContext aSWFTContext)
	{
		iSWFTContext = aSWFTContext;
	}

	public void refresh()
	{
		// Disable notification
		iParametersListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
		iParametersListTable.removeMouseListener(iListDoubleClickHandler);

		int lNumberOfRemovedParameters = 0;
		int lNumberOfAddedParameters = 0;
		int lNumberOfUpdatedParameters = 0;

		// Get the parameters for the workflow
		TGFS_TSWFTParametersModel lWorkflowParameters = iMainSWFTHandler.getWorkflowParameters(iMainWorkflowPath, iMainWorkflowName);

		// The to be added parameters
		ArrayList lParametersToAdd = new ArrayList(lWorkflowParameters.getParameters());

		// Remove and adjust
		for (int ii = 0; ii < iParametersModel.getParameters().size(); )
		{
			TGFS_TSWFTParameter lParameterToVerify = iParametersModel.getParameter(ii);

			if (lWorkflowParameters.getParameters().contains(lParameterToVerify))
			{
				// Remove from the to be added parameters
				lParametersToAdd.remove(lParameterToVerify);
				// Next parameter
				ii++;
			}
			else
			{
				// Not present anymore in the new set, remove
				iParametersModel.removeParameter(lParameterToVerify);
				lNumberOfRemovedParameters++;
				iParametersListTableModel.fireTableRowsDeleted(ii, ii);
			}
		}

		// Update the parameters that have a corresponding workflow parameter
		for (int ii = 0; ii < iParametersModel.getParameters().size(); ii++)
		{
			TGFS_TSWFTParameter lParameterToVerify = iParametersModel.getParameter(ii);
			TGFS_TSWFTParameter lCorrespondingParameter = lWorkflowParameters.getCorrespondingParameter(lParameterToVerify);
			if (lCorrespondingParameter != null)
			{
				// Create a derived clone with new private settings
				TGFS_TSWFTParameter lClone = lParameterToVerify.deriveParameter(lCorrespondingParameter.getWorkflowName(), lCorrespondingParameter.getValue(), lCorrespondingParameter.getTokenParameter());
				iParametersModel.replaceParameter(lParameterToVerify, lClone);
				lNumberOfUpdatedParameters++;
				iParametersListTableModel.fireTableRowsUpdated(ii, ii);
			}
		}

		// Add missing parameters
		if (lParametersToAdd.isEmpty() == false)
		{
			// New rows always go after the existing rows. For example, 3 existing rows and 2 new
			// parameters fire an insert for rows 3 to 4.
			int lFirstIndex = iParametersModel.getParameters().size();
			int lLastIndex = lFirstIndex + lParametersToAdd.size() - 1;

			iParametersModel.addParameters(lParametersToAdd);
			lNumberOfAddedParameters += lParametersToAdd.size();
			iParametersListTableModel.fireTableRowsInserted(lFirstIndex, lLastIndex);
		}

		System.out.println(
			lNumberOfRemovedParameters + " parameter(s) removed, " +
			lNumberOfAddedParameters + " parameter(s) added, " +
			lNumberOfUpdatedParameters + " parameter(s) updated.");

		// Update the file selector
		iParametersXMLFileSelector.update();

		// Enable notification
		iParametersListTable.addMouseListener(iListDoubleClickHandler);
		iParametersListTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
	}

	/**
	 * @see java.awt.Component#addNotify()
	 */
	@Override
	public void addNotify()
	{
		// Add listener to the current SWFT handler, if any
		if (iSWFTHandler != null)
		{
			// The edit listener is attached only while the panel is in a displayable hierarchy,
			// and removeNotify takes it off again.
			iSWFTHandler.addUndoableEditListener(iUndoableEditHandler);
		}

		super.addNotify();
	}

	/**
	 * @see java.awt.Component#removeNotify()
	 */
	@Override
	public void removeNotify()
	{
		// Remove listener from the current SWFT handler, if any
		if (iSWFTHandler != null)
		{
			iSWFTHandler.removeUndoableEditListener(iUndoableEditHandler);
		}

		super.removeNotify();
	}

	// --> UI (VIEW) <----------------------------------------s
	/**
	 * Build the panel
	 */
	private void build()
	{
		// Create the undoable edit handler
		iUndoableEditHandler = new UndoableEditHandler();

		// Create the file selector
		iParametersXMLFileSelector = new ParametersXMLFileSelector();

		// Create parameters list
		iParametersListTableModel = new TGFS_TSWFTParametersListTableModel(iParametersModel);
		iParametersListTable = new TGFS_TSWFTParametersListTable(iParametersListTableModel);
		// The Delete key is bound through the table's action and input maps, so it works while the
		// table has focus.
		iParametersListTable.getActionMap().put("removeParameters", new RemoveParametersAction());
		iParametersListTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeParameters");

		BG_TScrollPane lScrollPane = new BG_TScrollPane(iParametersListTable);
		// On macOS the scroll pane gets a resize gripper in its lower right corner.
		if (BG_TSystem.MAC_OS_X)
		{
			// Add resize gripper
			lScrollPane.setLowerRightCornerPolicy(BG_TScrollPane.LOWER_RIGHT_CORNER_WHEN_ANY_SCROllBAR_VISIBLE);
			lScrollPane.setCorner("LOWER_RIGHT_CORNER", new BG_TResizeGripper());
		}

		// Create the add/remove pane
		iAddRemoveParameters = new BG_TAddRemovePane(lScrollPane);
		// Add button
		iAddRemoveParameters.getAddButton().setVisible(true);
		iAddRemoveParameters.getAddButton().setEnabled(true);
		// Remove button
		iAddRemoveParameters.getRemoveButton().setVisible(true);
		// Remove and edit start disabled; the selection handler enables them once rows are
		// selected.
		iAddRemoveParameters.getRemoveButton().setEnabled(false);
		// Edit button
		iAddRemoveParameters.getEditButton().setVisible(true);
		iAddRemoveParameters.getEditButton().setEnabled(false);

		// Add the parameter
		iAddRemoveParameters.getAddButton().addActionListener(new AddParameterHandler(iParametersListTable));
		// Remove selected parameters
		iAddRemoveParameters.getRemoveButton().addActionListener(new RemoveParametersHandler(iParametersListTable));
		// Edit selected parameter
		iAddRemoveParameters.getEditButton().addActionListener(new EditParameterHandler(iParametersListTable));

		// Add action menu
		ActionButton lActionButton = new ActionButton();
		if (BG_TSystem.MAC_OS_X)
		{
			lActionButton.putClientProperty("hideActionText", Boolean.TRUE);
			lActionButton.setIcon(BG_TImageIcon.LoadImageFor("mac_action"));
			lActionButton.setFocusable(false);
			lActionButton.setPopupMenu(new ActionMenu());
			// On these macOS releases the segmented button only shows correctly inside a line box
			// with a segmented gradient border.
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
			{
				lActionButton.putClientProperty("JButton.buttonType", "segmentedGradient");
				lActionButton.putClientProperty("JButton.segmentPosition", "only");
				// For the button to show correctly we need a line box with a border
				BG_TLineBox lLineBox = new BG_TLineBox();
				lLineBox.setBorder(BG_TBorderFactory.createSegmentedGradientBorder());
				lLineBox.add(lActionButton, "None");
				iAddRemoveParameters.addActionButton(lLineBox);
			}
			else
			{
				lActionButton.putClientProperty("JButton.buttonType", "segmented");
				lActionButton.putClientProperty("JButton.segmentPosition", "only");
				iAddRemoveParameters.addActionButton(lActionButton);
			}
		}
		else
		{
			// Outside macOS the button runs the load action directly instead of opening a menu.
			lActionButton.setAction(new LoadParametersAction());
			iAddRemoveParameters.addActionButton(lActionButton);
		}

		// Create handler for list selection changes
		iListSelectionHandler = new ListSelectionHandler(iParametersListTable, iAddRemoveParameters);
		// Create handler for double clicks on list table
		iListDoubleClickHandler = new ListDoubleClickHandler(iAddRemoveParameters);

		// Panel setup
		setBorder(new EmptyBorder(8, 10, 10, 10));
		setGap(5);

		// Add the components
		add(iParametersXMLFileSelector, "Horizontal");
		add(iAddRemoveParameters, "Vertical");
	}

// ----------------------------------------------------------
// - Inner classes ----------------------------------------
// --------------------------------------------------------
	/**
	 * List selection handler
	 */
	private static class ListSelectionHandler implements ListSelectionListener
	{
		private TGFS_TSWFTParametersListTable iListTable;
		private BG_TAddRemovePane iAddRemovePane;

		public ListSelectionHandler(TGFS_TSWFTParametersListTable aListTable, BG_TAddRemovePane aAddRemovePane)
		{
			iListTable = aListTable;
			iAddRemovePane = aAddRemovePane;
		}

		/**
		 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
		 */
		public void valueChanged(ListSelectionEvent aEvent)
		{
			// Edit needs exactly one selected row, and remove needs at least one. Both stay
			// disabled when any selected parameter takes its value from XML.
			boolean lEnableEdit = iListTable.getSelectedRowCount() == 1;
			boolean lEnableRemove = iListTable.getSelectedRowCount() > 0;

			boolean lSelectedParameterContainsXMLValues = false;
			boolean lAnyParameterContainsXMLValues = false;

			int lParameterIndex[] = iListTable.getSelectedRows();
			for (int ii = 0; ii < lParameterIndex.length; ii++)
			{
				TGFS_TSWFTParameter lParameter = (TGFS_TSWFTParameter) iListTable.getModel().getValueAt(lParameterIndex[ii], 0);
				if (lParameter.isUsingValueFromXML())
				{
					lSelectedParameterContainsXMLValues = true;
				}
				if (lParameter.isUsingValueFromXML())
				{
					lAnyParameterContainsXMLValues = true;
				}
				// Once a parameter using XML values is found, the flags cannot change, so the scan
				// stops.
				if (lSelectedParameterContainsXMLValues && lAnyParameterContainsXMLValues)
				{
					// -- Optimization --
					break;
				}
			}

			iAddRemovePane.getEditButton().setEnabled(lEnableEdit && !lAnyParameterContainsXMLValues);
			iAddRemovePane.getRemoveButton().setEnabled(lEnableRemove && !lSelectedParameterContainsXMLValues && !lAnyParameterContainsXMLValues);
		}
	}

	/**
	 * List double-click handler
	 */
	private static class ListDoubleClickHandler extends MouseAdapter
	{
		private BG_TAddRemovePane iAddRemovePane;

		public ListDoubleClickHandler(BG_TAddRemovePane aAddRemovePane)
		{
			iAddRemovePane = aAddRemovePane;
		}

		/**
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent aEvent)
		{
			if (aEvent.getButton() == MouseEvent.BUTTON1 && aEvent.getClickCount() == 2)
			{
				// Double-clicked, perform edit
				if (iAddRemovePane.getEditButton().isEnabled())
				{
					iAddRemovePane.getEditButton().doClick();
				}
			}
		}
	}

	/**
	 * Add parameters handler
	 */
	private class AddParameterHandler implements ActionListener
	{
		private TGFS_TSWFTParametersListTable iListTable;

		public AddParameterHandler(TGFS_TSWFTParametersListTable aListTable)
		{
			iListTable = aListTable;
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			// Show the parameter edit dialog
			TGFS_TSWFTParameter lParameter = TGFS_TSWFTParameterEditDialog.editParameter(iParent, iParametersModel, iWorkflowPath, iWorkflowName, null);
			if (lParameter != null)
			{
				// New parameter, update the SWF configuration
				iSWFTHandler.addWorkflowParameter(lParameter);
				// Trigger rebuild of the model
				iSWFTContext.doLaunch();

				// Fine tune the model
				refresh();

				// Select the parameter
				iListTable.setSelectedParameter(lParameter);

				// Fire undoable edit
				AddParameterEdit lEdit = new AddParameterEdit(iListTable, lParameter, true);
				UndoableEditEvent lEv = new UndoableEditEvent(TGFS_TSWFTParametersPanel.this, lEdit);
				iSWFTHandler.fireUndoableEditEvent(lEv);
			}
		}
	}

	/**
	 * Add parameter edit
	 */
	@SuppressWarnings("serial")
	private class AddParameterEdit extends AbstractUndoableEdit
	{
		private TGFS_TSWFTParametersListTable iListTable;
		private TGFS_TSWFTParameter iParameter;
		private boolean iUpdate;

		public AddParameterEdit(TGFS_TSWFTParametersListTable aListTable, TGFS_TSWFTParameter aParameter, boolean aUpdate)
		{
			iListTable = aListTable;
			iParameter = aParameter;
			iUpdate = aUpdate;
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#getPresentationName()
		 */
		public String getPresentationName()
		{
			return Loc.translate("tgf.wfp.wfparam.add");
		}

		/**
		 * Cancel operation
		 * @see javax.swing.undo.AbstractUndoableEdit#undo()
		 */
		public void undo() throws CannotUndoException
		{
			super.undo();

			// Remove parameter
			iSWFTHandler.removeWorkflowParameter(iWorkflowPath, iParameter);

			if (iUpdate)
			{
				// Trigger rebuild of the model
				iSWFTContext.doLaunch();

				// Fine tune the model
				refresh();
			}
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#redo()
		 */
		public void redo() throws CannotRedoException
		{
			super.redo();

			// Add parameter
			iSWFTHandler.addWorkflowParameter(iParameter);

			if (iUpdate)
			{
				// Trigger rebuild of the model
				iSWFTContext.doLaunch();

				// Fine tune the model
				refresh();

				// Select added parameter
				iListTable.setSelectedParameter(iParameter);
			}
		}
	}

	/**
	 * Remove parameters handler
	 */
	private class RemoveParametersHandler implements ActionListener
	{
		private TGFS_TSWFTParametersListTable iListTable;

		public RemoveParametersHandler(TGFS_TSWFTParametersListTable aListTable)
		{
			iListTable = aListTable;
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			// Get the selection indices
			int lParameterIndex[] = iListTable.getSelectedRows();
			if (lParameterIndex.length == 0)
			{
				// No parameters selected
				return;
			}

			// Build list of to be removed parameters before removing
			Collection<TGFS_TSWFTParameter> lRemovedParameters = new ArrayList<TGFS_TSWFTParameter>();
			for (int ii = 0; ii < lParameterIndex.length; ii++)
			{
				TGFS_TSWFTParameter lParameter = (TGFS_TSWFTParameter) iListTable.getModel().getValueAt(lParameterIndex[ii], 0);
				// Remove the parameter
				iSWFTHandler.removeWorkflowParameter(iWorkflowPath, lParameter);
				// Add to list
				lRemovedParameters.add(lParameter);
			}

			// Trigger rebuild of the model
			iSWFTContext.doLaunch();

			// Fine tune the model
			refresh();

			// Fire undoable edit
			RemoveParametersEdit lEdit = new RemoveParametersEdit(lRemovedParameters, true);
			UndoableEditEvent lEv = new UndoableEditEvent(TGFS_TSWFTParametersPanel.this, lEdit);
			iSWFTHandler.fireUndoableEditEvent(lEv);
		}
	}

	/**
	 * Remove parameters edit
	 */
	@SuppressWarnings("serial")
	private class RemoveParametersEdit extends AbstractUndoableEdit
	{
		private Collection<TGFS_TSWFTParameter> iParameters;
		private boolean iUpdate;

		public RemoveParametersEdit(Collection<TGFS_TSWFTParameter> aParameters, boolean aUpdate)
		{
			iParameters = aParameters;
			iUpdate = aUpdate;
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#getPresentationName()
		 */
		public String getPresentationName()
		{
			// The plural text is used only when more than one parameter was removed.
			if (iParameters.size() > 1)
			{
				return Loc.translate("tgf.wfp.wfparam.removemultiple");
			}
			return Loc.translate("tgf.wfp.wfparam.removeone");
		}

		/**
		 * Cancel operation
		 * @see javax.swing.undo.AbstractUndoableEdit#undo()
		 */
		public void undo() throws CannotUndoException
		{
			super.undo();

			// Add the removed parameters
			for (Iterator<TGFS_TSWFTParameter> lParameters = iParameters.iterator(); lParameters.hasNext(); )
			{
				TGFS_TSWFTParameter lParameter = lParameters.next();
				iSWFTHandler.addWorkflowParameter(lParameter);
			}

			if (iUpdate)
			{
				// Trigger rebuild of the model
				iSWFTContext.doLaunch();

				// Fine tune the model
				refresh();
			}
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#redo()
		 */
		public void redo() throws CannotRedoException
		{
			super.redo();

			// Remove the removed parameters
			for (Iterator<TGFS_TSWFTParameter> lParameters = iParameters.iterator(); lParameters.hasNext(); )
			{
				TGFS_TSWFTParameter lParameter = lParameters.next();
				iSWFTHandler.removeWorkflowParameter(iWorkflowPath, lParameter);
			}

			if (iUpdate)
			{
				// Trigger rebuild of the model
				iSWFTContext.doLaunch();

				// Fine tune the model
				refresh();
			}
		}
	}

	/**
	 * Remove parameters action
	 */
	private class RemoveParametersAction extends AbstractAction
	{
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			// The Delete key goes through the remove button, so it is ignored whenever the button
			// is hidden or disabled.
			if (iAddRemoveParameters.getRemoveButton().isVisible() && iAddRemoveParameters.getRemoveButton().isEnabled())
				iAddRemoveParameters.getRemoveButton().doClick();
		}
	}

	/**
	 * Edit parameters handler
	 */
	private class EditParameterHandler implements ActionListener
	{
		private TGFS_TSWFTParametersListTable iListTable;

		public EditParameterHandler(TGFS_TSWFTParametersListTable aListTable)
		{
			iListTable = aListTable;
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			// Get the selection index
			int lParameterIndex[] = iListTable.getSelectedRows();
			if (lParameterIndex.length != 1)
			{
				// No parameter selected, or multiple
				return;
			}

			// Get the selected parameter
			TGFS_TSWFTParameter lSelectedParameter = iListTable.getSelectedParameter();

			// Show the parameter edit dialog
			TGFS_TSWFTParameter lParameter = TGFS_TSWFTParameterEditDialog.editParameter(iParent, iParametersModel, lSelectedParameter.getWorkflowPath(), lSelectedParameter.getWorkflowName(), lSelectedParameter);
			if (lParameter != null)
			{
				// New parameter, update the SWF configuration
				iSWFTHandler.editWorkflowParameter(iWorkflowPath, lParameter);

				// Adjust model
				iParametersModel.replaceParameter(lSelectedParameter, lParameter);

				// Trigger rebuild of the model
				iSWFTContext.doLaunch();

				// Fine tune the model
				refresh();

				// Select the parameter
				iListTable.setSelectedParameter(lParameter);

				// Fire undoable edit
				EditParameterEdit lEdit = new EditParameterEdit(iListTable, lSelectedParameter, lParameter, true);
				UndoableEditEvent lEv = new UndoableEditEvent(TGFS_TSWFTParametersPanel.this, lEdit);
				iSWFTHandler.fireUndoableEditEvent(lEv);
			}
		}
	}

	/**
	 * Edit parameter edit
	 */
	@SuppressWarnings("serial")
	private class EditParameterEdit extends AbstractUndoableEdit
	{
		private TGFS_TSWFTParametersListTable iListTable;
		private TGFS_TSWFTParameter iOldParameter;
		private TGFS_TSWFTParameter iNewParameter;
		private boolean iUpdate;

		public EditParameterEdit(TGFS_TSWFTParametersListTable aListTable, TGFS_TSWFTParameter aOldParameter, TGFS_TSWFTParameter aNewParameter, boolean aUpdate)
		{
			iListTable = aListTable;
			iOldParameter = aOldParameter;
			iNewParameter = aNewParameter;
			iUpdate = aUpdate;
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#getPresentationName()
		 */
		public String getPresentationName()
		{
			return Loc.translate("tgf.wfp.wfparam.edit");
		}

		/**
		 * Cancel operation
		 * @see javax.swing.undo.AbstractUndoableEdit#undo()
		 */
		public void undo() throws CannotUndoException
		{
			super.undo();

			// Restore the old parameter values
			iSWFTHandler.editWorkflowParameter(iWorkflowPath, iOldParameter);

			if (iUpdate)
			{
				// Trigger rebuild of the model
				iSWFTContext.doLaunch();

				// Fine tune the model
				refresh();

				// Select parameter
				iListTable.setSelectedParameter(iOldParameter);
			}
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#redo()
		 */
		public void redo() throws CannotRedoException
		{
			super.redo();

			// Reapply the new parameter values
			iSWFTHandler.editWorkflowParameter(iWorkflowPath, iNewParameter);

			if (iUpdate)
			{
				// Trigger rebuild of the model
				iSWFTContext.doLaunch();

				// Fine tune the model
				refresh();

				// Select parameter
				iListTable.setSelectedParameter(iNewParameter);
			}
		}
	}

	/**
	 * Undoable edit handler
	 */
	private class UndoableEditHandler implements UndoableEditListener
	{
		/**
		 * @see javax.swing.event.UndoableEditListener#undoableEditHappened(javax.swing.event.UndoableEditEvent)
		 */
		public void undoableEditHappened(UndoableEditEvent aEvent)
		{
			String lEditText = aEvent.getEdit().getPresentationName();
			System.out.println("Undoable edit happened: " + lEditText);

			// Only react to edits that do not originate from this panel
			if ((
				(aEvent.getEdit() instanceof AddParameterEdit) ||
				(aEvent.getEdit() instanceof RemoveParametersEdit) ||
				(aEvent.getEdit() instanceof EditParameterEdit) ||
				(aEvent.getEdit() instanceof OptionChangeEdit) ||
				(aEvent.getEdit() instanceof LoadParametersEdit)) == false)
			{
				// Exclude move edits
				if (lEditText.equals(WFE_TLoc.translate("wfedit.action.move")) == false)
				{
					refresh();
				}
			}
		}
	}

	/**
	 * Helper class for the parameters XML file selection/input
	 */
	private class ParametersXMLFileSelector extends BG_TLineBox
	{
		private TGF_TAbstractOptionsModel iModel;
		private BG_TCheckBox iUseValuesFromXML;
		private BG_TBG_TURL iXMLFile;

		public ParametersXMLFileSelector()
		{
			build();
		}

		public void setModel(TGF_TAbstractOptionsModel aModel)
		{
			iModel = aModel;
			// Must be called before update, which reads the model without a null check.
			iXMLFile.allowTemplate(iModel.getTemplateNames());
		}

		public void update()
		{
			boolean lUseValuesFromXML = false;
			String lWorkflowParametersXML = "";
			// A missing option, or one of another type, counts as unchecked with an empty path.
			Object lObject = iModel.getOption("WorkFlowParametersFromXML");
			if (lObject instanceof Boolean)
			{
				lUseValuesFromXML = ((Boolean) lObject).booleanValue();
			}

			lObject = iModel.getOption("WorkFlowParametersXML");
			if (lObject instanceof String)
			{
				lWorkflowParametersXML = (String) lObject;
			}

			iUseValuesFromXML.setSelected(lUseValuesFromXML);
			iXMLFile.getOutputDirectoryField().setText(lWorkflowParametersXML);

			// The XML file field is only editable while the checkbox is checked.
			iXMLFile.setEnabled(iUseValuesFromXML.isSelected());
		}

		public boolean isUseValuesFromXMLSelected()
		{
			return iUseValuesFromXML.isSelected();
		}

		private void build()
		{
			iUseValuesFromXML = new BG_TCheckBox(Loc.translate("tgf.wfp.wfparam.usevaluesfromxml"));
			iUseValuesFromXML.addActionListener(new UseValuesFromXMLHandler());
			// The file field is restricted to XML files and reports changes through
			// XMLFileChangeHandler, which records each change as an undoable option edit.
			iXMLFile = new BG_TBG_TURL(true, false, true, false, true);
			iXMLFile.allowTemplate(new T_TName());
			iXMLFile.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
			iXMLFile.setSelectedFilter(new ResourceFilter_Ext("xml", Loc.translate("tgf.wfp.wfparam.xmlfiles")));
			iXMLFile.AddOutputSpecChangeListener(new XMLFileChangeHandler());

			add(iUseValuesFromXML, "None");
			add(iXMLFile, "Horizontal");
		}

		/**
		 * Use values from XML handler
		 */
		private class UseValuesFromXMLHandler implements ActionListener
		{
			/**
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent aEvent)
			{
				Object lOldValue = iModel.getOption("WorkFlowParametersFromXML");
				Boolean lCheckBoxValue = iUseValuesFromXML.isSelected();
				// Already change the option
				iModel.setOption("WorkFlowParametersFromXML", lCheckBoxValue);

				// Temporary save old value
				Vector lPublicParameters = iSWFTHandler.getSWFTModel().getPublicParametersModel().getTicketPublicParametersModel().getPublicParameters();
				if (lPublicParameters != null)
				{
					lPublicParameters = (Vector) UTL_TObjectCopier.Copy(lPublicParameters);
				}

				if (isUseValuesFromXMLSelected())
				{
					// Warn the user that parameter values might be overridden by the ones saved in the XML
					if (Msg.yesc(iParent, Loc.translate("tgf.wfp.wfparam.usevaluesfromxml.message"), Loc.translate("tgf.wfp.wfparam.usevaluesfromxml.info")) == Msg.CANCEL)
					{
						// Reset and return
						iUseValuesFromXML.setSelected(false);
						// Rewind option setting
						iModel.setOption("WorkFlowParametersFromXML", lOldValue);
						return;
					}

					// Update the public state of the public workflow parameters
					iSWFTHandler.setWorkflowParametersPublic(iSWFTHandler.getPublicWorkflowParameters(), false);
				}

				update();

				// Create the edit
				UseValuesFromXMLEdit lEdit = new UseValuesFromXMLEdit(lOldValue, lCheckBoxValue, lPublicParameters);
				UndoableEditEvent lEv = new UndoableEditEvent(TGFS_TSWFTParametersPanel.this, lEdit);
				iSWFTHandler.fireUndoableEditEvent(lEv);
			}
		}

		/**
		 * XML file change handler
		 */
		private class XMLFileChangeHandler implements BG_IBG_TURLChangeListener
		{
			/**
			 * @see com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener#OutputSpecChanged(BG_TURL, java.lang.String)
			 */
			public void OutputSpecChanged(BG_TURL aBG_TURL, String aSpec) throws Exception
			{
				Object lOldValue = iModel.getOption("WorkFlowParametersXML");
				// The option is written immediately; the edit only records the old and new values
				// for undo and redo.
				String lNewValue = iXMLFile.getOutputDirectoryField().getModelString();
				// Already change the option
				iModel.setOption("WorkFlowParametersXML", lNewValue);

				update();

				// Create the edit
				OptionChangeEdit lEdit = new OptionChangeEdit("WorkFlowParametersXML", lOldValue, lNewValue);
				UndoableEditEvent lEv = new UndoableEditEvent(TGFS_TSWFTParametersPanel.this, lEdit);
				iSWFTHandler.fireUndoableEditEvent(lEv);
			}
		}
	}

	/**
	 * Use values from XML edit
	 */
	@SuppressWarnings("serial")
	private class UseValuesFromXMLEdit extends OptionChangeEdit
	{
		private Vector<?> iPublicParameters;

		public UseValuesFromXMLEdit(Object aOldValue, Object aNewValue, Vector<?> aPublicParameters)
		{
			super("WorkFlowParametersFromXML", aOldValue, aNewValue);

			iPublicParameters = aPublicParameters;
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#undo()
		 */
		public void undo() throws CannotUndoException
		{
			super.undo();

			updatePublicParameters();
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#redo()
		 */
		public void redo() throws CannotRedoException
		{
			super.redo();

			updatePublicParameters();
		}

		/**
		 * Update any affected parameters to the correct public state:
		 * <ul>
		 *   <li>If the use-values-from-xml is checked, update the public state of the public workflow parameters</li>
		 *   <li>If the use-values-from-xml is not checked, restore the old public parameter model</li>
		 * </ul>
		 */
		@SuppressWarnings("unchecked")
		private void updatePublicParameters()
		{
			// This depends on OptionChangeEdit having already restored the option and updated the
			// selector, so super.undo and super.redo must run before this method. When unchecked,
			// the public parameters are replaced by the snapshot; with no snapshot they are left
			// as they are.
			if (iParametersXMLFileSelector.isUseValuesFromXMLSelected())
			{
				// Update the public state of the public workflow parameters
				iSWFTHandler.setWorkflowParametersPublic(iSWFTHandler.getPublicWorkflowParameters(), false);
			}
			else
			{
				// Set back to the old ones
				if (iPublicParameters != null)
				{
					iSWFTHandler.getSWFTModel().getPublicParametersModel().getTicketPublicParametersModel().clearPublicParameters();
					iSWFTHandler.getSWFTModel().getPublicParametersModel().getTicketPublicParametersModel().getPublicParameters().addAll((Collection<? extends AT_TPublicParameterGroup>) iPublicParameters);
				}
			}
		}
	}

	/**
	 * Option change edit
	 */
	@SuppressWarnings("serial")
	private class OptionChangeEdit extends AbstractUndoableEdit
	{
		private String iOptionName;
		private Object iOldValue;
		private Object iNewValue;

		public OptionChangeEdit(String aOptionName, Object aOldValue, Object aNewValue)
		{
			iOptionName = aOptionName;
			iOldValue = aOldValue;
			iNewValue = aNewValue;
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#getPresentationName()
		 */
		public String getPresentationName()
		{
			return Loc.translate("tgf.wfp.wfparam.changeoptions");
		}

		/**
		 * Cancel operation
		 * @see javax.swing.undo.AbstractUndoableEdit#undo()
		 */
		public void undo() throws CannotUndoException
		{
			super.undo();

			// Rewind option setting
			iSWFTHandler.getSWFTModel().setOption(iOptionName, iOldValue);

			// Update
			iParametersXMLFileSelector.update();
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#redo()
		 */
		public void redo() throws CannotRedoException
		{
			super.redo();

			// Reapply option setting
			iSWFTHandler.getSWFTModel().setOption(iOptionName, iNewValue);

			// Update
			iParametersXMLFileSelector.update();
		}
	}

	/**
	 * Load parameters action, loads from an XML file and applies to the current workflow.
	 * If the parameter already exists in the workflow, the user can select whether the
	 * existing should be replaced. The load is fired as an undoable edit.
	 */
	private class LoadParametersAction extends AbstractAction
	{
		public LoadParametersAction()
		{
			putValue(NAME, Loc.translate("tgf.wfp.wfparam.loadfromxml"));
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			JFileChooser lFileChooser = new JFileChooser();
			lFileChooser.setFileFilter(new FileNameExtensionFilter(Loc.translate("tgf.wfp.wfparam.xmlfiles"), "xml"));
			if (iLoadParametersFolder != null)
			{
				lFileChooser.setCurrentDirectory(iLoadParametersFolder);
			}
			if (lFileChooser.showOpenDialog(iParent) == JFileChooser.APPROVE_OPTION)
			{
				File lSelectedFile = lFileChooser.getSelectedFile();

				// Save the file as the latest directory
				iLoadParametersFolder = lSelectedFile.getParentFile();

				LoadParametersPanel lPanel = new LoadParametersPanel();
				BG_TAlertDialog lDialog = new BG_TAlertDialog(iParent);
				lDialog.setTitle(Loc.translate("tgf.wfp.wfparam.loadfromxml.title"));
				lDialog.setTitleVisible(true);
				lDialog.setMessage(Loc.translate("tgf.wfp.wfparam.loadfromxml.message"));
				lDialog.setInfo(Loc.translate("tgf.wfp.wfparam.loadfromxml.info"));
				lDialog.getYesButton().setVisible(true);
				lDialog.getCancelButton().setVisible(true);
				lDialog.setOptionalContent(lPanel);
				lDialog.pack();
				lDialog.setLocationRelativeTo(null);
				lDialog.setVisible(true);

				// Nothing is loaded unless the dialog closes with YES.
				if (lDialog.getOption().equals(BG_TOptionPane.Option.YES))
				{
					// Parameters will be loaded from the selected XML file
					String lElementName = lPanel.getElementName();

					try
					{
						boolean lReplace = true;

						// The element name comes from the dialog's text field as typed, and may be
						// empty.
						Collection lParameters = TGFS_TSWFTHandler.getWorkflowParametersFromXml(lSelectedFile, lElementName, iWorkflowPath, iWorkflowName);

						// Check for existing parameters
						for (Iterator<TGFS_TSWFTParameter> lParametersIt = lParameters.iterator(); lParametersIt.hasNext(); )
						{
							TGFS_TSWFTParameter lParameter = lParametersIt.next();
							if (iParametersModel.getParameters().contains(lParameter))
							{
								// Warn
								if (Msg.yesc(iParent, Loc.translate("tgf.wfp.wfparam.loadfromxml.alreadyexists.message", lParameter.getName()), Loc.translate("tgf.wfp.wfparam.loadfromxml.alreadyexists.info"), Loc.translate("tgf.wfp.wfparam.loadfromxml.alreadyexists.replace")) == Msg.CANCEL)
								{
									// No, not replace
									lReplace = false;
								}
								break;
							}
						}

						ArrayList<TGFS_TSWFTParameter> lRemovedParameters = new ArrayList<TGFS_TSWFTParameter>();
						ArrayList<TGFS_TSWFTParameter> lAddedParameters = new ArrayList<TGFS_TSWFTParameter>();

						// Add parameters, but not if they already exist unless we are allowed to replace
						for (Iterator<TGFS_TSWFTParameter> lParametersIt = lParameters.iterator(); lParametersIt.hasNext(); )
						{
							TGFS_TSWFTParameter lParameter = lParametersIt.next();
							if (iParametersModel.getParameters().contains(lParameter))
							{
								// Replace?
								if (lReplace)
								{
									// Remove the corresponding parameter
									iSWFTHandler.removeWorkflowParameter(iWorkflowPath, iParametersModel.getCorrespondingParameter(lParameter));
									lRemovedParameters.add(iParametersModel.getCorrespondingParameter(lParameter));
									// The second argument is always the opposite of the
									// use-values-from-XML checkbox.
									iSWFTHandler.addWorkflowParameter(lParameter, !iParametersXMLFileSelector.isUseValuesFromXMLSelected());
									lAddedParameters.add(lParameter);
								}
							}
							else
							{
								// Add
								iSWFTHandler.addWorkflowParameter(lParameter, !iParametersXMLFileSelector.isUseValuesFromXMLSelected());
								lAddedParameters.add(lParameter);
							}
						}

						// Trigger rebuild of the model and tune
						iSWFTContext.doLaunch();

						// Fine tune the model
						refresh();

						// Fire undoable edit
						LoadParametersEdit lEdit = new LoadParametersEdit(lRemovedParameters, lAddedParameters);
						UndoableEditEvent lEv = new UndoableEditEvent(TGFS_TSWFTParametersPanel.this, lEdit);
						iSWFTHandler.fireUndoableEditEvent(lEv);
					}
					catch (Exception ex)
					{
						Msg.err(iParent, Loc.translate("tgf.wfp.wfparam.loadfromxml.error"), ex.getLocalizedMessage());
					}
				}
			}
		}
	}

	/**
	 * Load parameters edit
	 */
	@SuppressWarnings("serial")
	private class LoadParametersEdit extends CompoundEdit
	{
		public LoadParametersEdit(Collection<TGFS_TSWFTParameter> aRemovedParameters, Collection<TGFS_TSWFTParameter> aAddedParameters)
		{
			super();

			// The child edits are built with update off, so none of them rebuilds or refreshes on
			// its own. CompoundEdit undoes children in reverse order: the added parameters are
			// removed first, then the replaced ones are added back. Redo runs the children
			// forward, and this edit's undo and redo then rebuild and refresh once.
			addEdit(new RemoveParametersEdit(aRemovedParameters, false));

			for (Iterator<TGFS_TSWFTParameter> lParameters = aAddedParameters.iterator(); lParameters.hasNext(); )
			{
				TGFS_TSWFTParameter lParameter = lParameters.next();
				addEdit(new AddParameterEdit(iParametersListTable, lParameter, false));
			}

			// end() is needed because a CompoundEdit cannot be undone or redone while it is still
			// in progress.
			end();
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#getPresentationName()
		 */
		public String getPresentationName()
		{
			return Loc.translate("tgf.wfp.wfparam.loadfromxml.title");
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#getUndoPresentationName()
		 */
		public String getUndoPresentationName()
		{
			// CompoundEdit would otherwise take its undo and redo texts from its last child edit.
			// Building them from the UIManager texts and this edit's own name shows the load as
			// one step in the undo menu.
			return UIManager.getString("AbstractUndoableEdit.undoText") + " " + getPresentationName();
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#getRedoPresentationName()
		 */
		public String getRedoPresentationName()
		{
			return UIManager.getString("AbstractUndoableEdit.redoText") + " " + getPresentationName();
		}

		/**
		 * Cancel operation
		 * @see javax.swing.undo.AbstractUndoableEdit#undo()
		 */
		public void undo() throws CannotUndoException
		{
			super.undo();

			// Trigger rebuild of the model
			iSWFTContext.doLaunch();

			// Fine tune the model
			refresh();
		}

		/**
		 * @see javax.swing.undo.AbstractUndoableEdit#redo()
		 */
		public void redo() throws CannotRedoException
		{
			super.redo();

			// Trigger rebuild of the model
			iSWFTContext.doLaunch();

			// Fine tune the model
			refresh();
		}
	}

	/**
	 * Panel for the load parameters XML dialog
	 */
	private class LoadParametersPanel extends JPanel
	{
		private JTextField iElementName;

		public LoadParametersPanel()
		{
			super();

			// Build content
			JPanel lContent = new JPanel(new GridBagLayout());
			// Holds the element name used to pick the parameters out of the selected XML file.
			iElementName = new JTextField(20);

			GridBagConstraints lConstraints = new GridBagConstraints();
			lConstraints.anchor = GridBagConstraints.LINE_END;
			lConstraints.insets.top = 5;
			GridBagConstraints lConstraints2 = new GridBagConstraints();
			lConstraints2.anchor = GridBagConstraints.LINE_START;
			lConstraints2.gridwidth = GridBagConstraints.REMAINDER;
			lConstraints2.insets.top = 5;
			lConstraints2.insets.left = 5;
			lConstraints2.weightx = 1;
			lConstraints2.fill = GridBagConstraints.HORIZONTAL;

			lContent.add(new JLabel(Loc.translate("tgf.wfp.wfparam.loadfromxml.element")), lConstraints);
			lContent.add(iElementName, lConstraints2);

			setLayout(new BorderLayout());
			setOpaque(false);

			add("Center", lContent);
		}

		public String getElementName()
		{
			return iElementName.getText();
		}
	}
	
	/**
	 * Action button
	 */
	private class ActionButton extends BG_TButton
	{
		private JPopupMenu iPopupMenu;

		public ActionButton()
		{
			addMouseListener(new MouseHandler());
		}

		public void setPopupMenu(JPopupMenu aPopupMenu)
		{
			iPopupMenu = aPopupMenu;
		}

		/**
		 * Mouse handler
		 */
		private class MouseHandler extends MouseAdapter
		{
			/**
			 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
			 */
			public void mousePressed(MouseEvent aEvent)
			{
				if (iPopupMenu != null)
				{
					int lX = 1;
					// The popup opens just below the button, shifted by the margin insets. For
					// example, with a height of 24, a left inset of 3 and a bottom inset of 4, it
					// opens at (4, 21).
					int lY = getHeight() + 1;
					Insets lInsets = getInsetableMarginInsets();
					if (lInsets != null)
					{
						lX = lX + lInsets.left;
						lY = lY - lInsets.bottom;
					}
					iPopupMenu.show(ActionButton.this, lX, lY);
				}
			}
		}
	}

	/**
	 * Action menu
	 */
	private class ActionMenu extends JPopupMenu
	{
		public ActionMenu()
		{
			addPopupMenuListener(new PopupMenuHandler());
		}

		/**
		 * Popup menu handler
		 */
		private class PopupMenuHandler implements PopupMenuListener
		{
			/**
			 * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
			 */
			public void popupMenuWillBecomeVisible(PopupMenuEvent aEvent)
			{
				// Remove all components
				removeAll();

				// Add actions
				add(new LoadParametersAction());
			}

			/**
			 * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
			 */
			public void popupMenuWillBecomeInvisible(PopupMenuEvent aEvent)
			{
			}

			/**
			 * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
			 */
			public void popupMenuCanceled(PopupMenuEvent aEvent)
			{
			}
		}
	}
}
