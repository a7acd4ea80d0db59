/*
 * Shows, in a single filtered table, the workflow parameters of a main workflow, with values taken
 * from what is selected in a second handler. Setting that handler moves the undoable-edit and
 * token-selection listeners onto it, and both listeners call refresh. refresh builds a fresh
 * parameter set and merges it into iParametersModel, firing row events on the table model. Both
 * the table model and ParametersFilter read iParametersModel. Both handlers must be set before
 * refresh runs.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class TGFS_TSWFTParameterValuesPanel extends JPanel
{
	/**
	 * Source of the full parameter set; refresh asks it for the parameters of iMainWorkflowPath
	 * and iMainWorkflowName.
	 */
	private TGFS_TSWFTHandler iMainSWFTHandler;
	private String iMainWorkflowPath;
	private String iMainWorkflowName;
	/**
	 * Handler whose selected outputs supply values; iWorkflowPath also decides which nested
	 * parameters are skipped or filtered out.
	 */
	private TGFS_TSWFTHandler iSWFTHandler;
	private String iWorkflowPath;
	private String iWorkflowName;

	/**
	 * Rows shown by the table; refresh changes it in place so that row indexes stay in step with
	 * the fired events.
	 */
	private TGFS_TSWFTParametersModel iParametersModel = new TGFS_TSWFTParametersModel();
	private TGFS_TSWFTParametersListTable iParametersListTable;
	private TGFS_TSWFTParametersListTableModel iParametersListTableModel;

	private UndoableEditHandler iUndoableEditHandler;
	private TokenSelectionChangeHandler iTokenSelectionChangeHandler;

	public TGFS_TSWFTParameterValuesPanel()
	{
		build();
	}

	public void setMainSWFTHandler(TGFS_TSWFTHandler pMainHandler, String pMainWorkflowPath, String pMainWorkflowName)
	{
		iMainSWFTHandler = pMainHandler;
		iMainWorkflowPath = pMainWorkflowPath;
		iMainWorkflowName = pMainWorkflowName;
	}

	public void setSWFTHandler(TGFS_TSWFTHandler pHandler, String pWorkflowPath, String pWorkflowName)
	{
		if (iSWFTHandler != null)
		{
			// Detaching from the old handler first stops it from triggering refresh on this panel.
			iSWFTHandler.removeUndoableEditListener(iUndoableEditHandler);
			iSWFTHandler.removePropertyChangeListener(iTokenSelectionChangeHandler);
		}

		iSWFTHandler = pHandler;
		iWorkflowPath = pWorkflowPath;
		iWorkflowName = pWorkflowName;
		
		// A failure here is only printed, so the listeners below are still attached to the new
		// handler.
		try
		{
			iParametersListTable.setSmartNameModel(pHandler.getSmartNameModel());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		pHandler.addUndoableEditListener(iUndoableEditHandler);
		pHandler.addPropertyChangeListener(iTokenSelectionChangeHandler);
	}

	public TGFS_TSWFTHandler getSWFTHandler()
	{
		return iSWFTHandler;
	}

	public void refresh()
	{
		TGFS_TSWFTParametersModel parametersModel = iMainSWFTHandler.getWorkflowParameters(iMainWorkflowPath, iMainWorkflowName);
		Set selection = iSWFTHandler.getSelectedOutputs();

		// replace parameters by ones derived from the workflow parameter values of the selection
		Map workflowParameters = iSWFTHandler.getWorkflowParameters(selection);

		for (Iterator i = workflowParameters.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) i.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();

			for (TGFS_TSWFTParameter parameter: parametersModel.getParametersByName(name))
			{
				// Skips parameters of nested workflows, whose path extends iWorkflowPath. With
				// iWorkflowPath "/m/s", "/m/s/x" is skipped, while "/m/s" and "/m" get the
				// selection's value.
				if (!parameter.getWorkflowPath().equals(iWorkflowPath) && parameter.getWorkflowPath().startsWith(iWorkflowPath))
					continue;

				parametersModel.replaceParameter(parameter, parameter.deriveParameter(value));
			}	
		}		

		// Token parameters are applied after plain values, so for a name present in both maps the
		// token-derived parameter is the one kept.
		Map tokenParameters = iSWFTHandler.getTokenParameters(selection);

		for (Iterator i = tokenParameters.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) i.next();
			String name = (String) entry.getKey();
			TGFS_TSWFTHandler.TGFS_TSWFTTokenParameter tokenParameter = (TGFS_TSWFTHandler.TGFS_TSWFTTokenParameter) entry.getValue();

			for (TGFS_TSWFTParameter parameter: parametersModel.getParametersByName(name))
			{
				if (!parameter.getWorkflowPath().equals(iWorkflowPath) && parameter.getWorkflowPath().startsWith(iWorkflowPath))
					continue;

				parametersModel.replaceParameter(parameter, parameter.deriveParameter(tokenParameter));
			}
		}
		
		// update model and table
		ArrayList addedParameters = new ArrayList(parametersModel.getParameters());
		int s = 0;
		int a = 0;
		int u = 0;

		// i is only advanced when a row is kept. After a removal the next parameter moves into
		// index i. Example: [A,B,C] against new [A,C] keeps A, deletes row 1 (B), then finds C at
		// index 1.
		iteratemodel: for (int i = 0; i < iParametersModel.getParameters().size(); )
		{
			TGFS_TSWFTParameter parameter1 = iParametersModel.getParameter(i);

			if (parametersModel.getParameters().contains(parameter1))
			{
				// Whatever is left in addedParameters afterwards is new to the table.
				addedParameters.remove(parameter1);
				i++;
				continue iteratemodel;
			}
			else
			{
				iParametersModel.removeParameter(parameter1);
				s++;
				iParametersListTableModel.fireTableRowsDeleted(i, i);
			}
		}

		for (int i = 0; i < iParametersModel.getParameters().size(); i++)
		{
			TGFS_TSWFTParameter parameter1 = iParametersModel.getParameter(i);
			// Kept rows are given the new workflow name, value and token parameter through
			// deriveParameter, so each row's identity stays as it was.
			TGFS_TSWFTParameter updatedParameter = parametersModel.getCorrespondingParameter(parameter1);

			if (updatedParameter != null)
			{
				iParametersModel.replaceParameter(parameter1, parameter1.deriveParameter(updatedParameter.getWorkflowName(), updatedParameter.getValue(), updatedParameter.getTokenParameter()));
				u++;
				iParametersListTableModel.fireTableRowsUpdated(i, i);
			}
		}

		if (!addedParameters.isEmpty())
		{
			// New rows go at the end. With 2 rows left and 3 added, rows 2 to 4 are reported as
			// inserted.
			int firstRow = iParametersModel.getParameters().size();
			int lastRow = firstRow + addedParameters.size() - 1;
			iParametersModel.addParameters(addedParameters);
			a += addedParameters.size();
			iParametersListTableModel.fireTableRowsInserted(firstRow, lastRow);
		}

		System.out.println(s + " parameter(s) removed, " + a + " parameter(s) added, " + u + " parameter(s) updated.");
	}

	public void addNotify()
	{
		// Listeners are attached again when the panel is shown, after removeNotify has taken them
		// off.
		if (iSWFTHandler != null)
		{
			iSWFTHandler.addUndoableEditListener(iUndoableEditHandler);
			iSWFTHandler.addPropertyChangeListener(iTokenSelectionChangeHandler);
		}

		super.addNotify();
	}

	public void removeNotify()
	{
		if (iSWFTHandler != null)
		{
			iSWFTHandler.removeUndoableEditListener(iUndoableEditHandler);
			iSWFTHandler.removePropertyChangeListener(iTokenSelectionChangeHandler);
		}

		super.removeNotify();
	}

	private void build()
	{
		iUndoableEditHandler = new UndoableEditHandler();
		iTokenSelectionChangeHandler = new TokenSelectionChangeHandler();

		iParametersListTableModel = new TGFS_TSWFTParametersListTableModel(iParametersModel);
		iParametersListTable = new TGFS_TSWFTParametersListTable(iParametersListTableModel);
		iParametersListTable.setFilter(new ParametersFilter());
		// Column 2 is taken out of the view only; its data stays in the table model.
		iParametersListTable.removeColumn(iParametersListTable.getColumnModel().getColumn(2));
		iParametersListTable.getColumnModel().getColumn(1).setPreferredWidth(240);

		BG_TScrollPane scrollPane = new BG_TScrollPane(iParametersListTable);
		scrollPane.setBorder(new EmptyBorder(new Insets(0,0,0,0)));

		if (BG_TSystem.MAC_OS_X)
		{
			scrollPane.setLowerRightCornerPolicy(1);
			scrollPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
		}

		JPanel content = new JPanel();
		content.setOpaque(false);
		content.setLayout(new BorderLayout(0, 5));
		content.add(scrollPane, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		// The scroll pane goes straight into this panel.
		add(scrollPane, BorderLayout.CENTER);
	}

	private class TokenSelectionChangeHandler implements PropertyChangeListener
	{
		/**
		 * This method gets called when the token selection changes.
		 * 
		 * @param evt - A <code>PropertyChangeEvent</code> object describing the event source and the property that has changed.
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			if ("WFHandler/TokenSelection".equals(evt.getPropertyName()))
				refresh();
		}
	}	

	private class UndoableEditHandler implements UndoableEditListener
	{
	    public void undoableEditHappened(UndoableEditEvent e)
	    {
	    	String presentationName = e.getEdit().getPresentationName();
	    	System.out.println("Undoable edit happened: " + presentationName);
    	
			// Edits named with the localized move action are ignored; every other edit rebuilds
			// the table.
			if (!presentationName.equals(WFE_TLoc.translate("wfedit.action.move")))
			{
				refresh();
			}
	    }  
	}

	private class ParametersFilter implements BG_IFilter<TGFS_TSWFTParameter>
	{
		public boolean include(TGFS_TSWFTParameter pParameter)
		{
			// Hides parameters of nested workflows, using the same path test as refresh.
			if (!pParameter.getWorkflowPath().equals(iWorkflowPath) && pParameter.getWorkflowPath().startsWith(iWorkflowPath))
				return false;

			ArrayList parameters = iParametersModel.getParametersByName(pParameter.getName());
			// Expects at least one parameter with this name in iParametersModel.
			TGFS_TSWFTParameter modelParameter = (TGFS_TSWFTParameter) parameters.get(0);
			
			for (Iterator iter = parameters.iterator(); iter.hasNext();)
			{
				TGFS_TSWFTParameter parameter = (TGFS_TSWFTParameter) iter.next();
				
				// Moves modelParameter down the path chain to a non-nested parameter whose path
				// extends it. With "/m" and "/m/s" and iWorkflowPath "/m/s", "/m/s" wins.
				if ((parameter.getWorkflowPath().equals(iWorkflowPath) || !parameter.getWorkflowPath().startsWith(iWorkflowPath)) && parameter.getWorkflowPath().startsWith(modelParameter.getWorkflowPath()))
				{
					modelParameter = parameter;
				}
			}

			// Only the chosen parameter passes, so each name shows at most one row.
			if (!pParameter.equals(modelParameter))
				return false;

			return true;
		}
	}
}
