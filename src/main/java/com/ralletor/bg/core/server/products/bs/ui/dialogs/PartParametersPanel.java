/*
 * Keeps an in-memory list of part parameters and lets the user browse, filter, add, edit and
 * remove them in a one-column table with add, remove and edit buttons. The list in iParameters is
 * the shared state: the table model reads it by index, the button handlers change it in place, and
 * each change ends with refresh, which fires a data-change event while the selection and
 * double-click listeners are detached. The scope editor is bound to the search field, and its
 * "predicate" property installs a filter that evaluates each parameter's name or value through the
 * dictionary. Selection changes enable Edit for exactly one row and Remove for one or more; a
 * double-click and the Delete key act through those buttons.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class PartParametersPanel extends BG_TPageBox implements BG_IFreeable
{
	/**
	 * Backing list for the table model; setParameters replaces it with a copy, and the handlers
	 * add and remove entries in place before calling refresh.
	 */
	private List<PartParameter> iParameters = new ArrayList<PartParameter>(); 
	private BG_TSearchField iSearchField;
	private BG_TScopeEditor iScopeEditor;
	private ParametersListTableModel iParametersListTableModel;
	private PartParametersListTable iParametersListTable;
	private BG_TAddRemovePane iAddRemovePane;
	/**
	 * Evaluates filter predicates against parameters, resolving paths through
	 * PartParameterDictionary.
	 */
	private BG_TPredicateEvaluator<PartParameter> iPredicateEvaluator;
	private ListSelectionHandler iListSelectionHandler = new ListSelectionHandler();
	private ListDoubleClickHandler iListDoubleClickHandler = new ListDoubleClickHandler();
	
	public PartParametersPanel()
	{
		iPredicateEvaluator = new BG_TPredicateEvaluator<PartParameter>();
		iPredicateEvaluator.setDictionary(new PartParameterDictionary());

		iSearchField = new BG_TSearchField();
		// Both arrays list the two paths the dictionary answers; for any other path the dictionary
		// returns null.
		iScopeEditor = new BG_TScopeEditor(new String[] {"name", "value" }, new String[] {"name", "value" });
		iScopeEditor.setSearchField(iSearchField);

		iParametersListTableModel = new ParametersListTableModel();
		iParametersListTable = new PartParametersListTable(iParametersListTableModel);
		// The Delete key goes through RemoveParametersAction, which clicks Remove only when it is
		// visible and enabled, so the key does nothing without a selection.
		iParametersListTable.getActionMap().put("removeParameters", new RemoveParametersAction());
		iParametersListTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeParameters");

		BG_TScrollPane scrollPane = new BG_TScrollPane(iParametersListTable);
		if (BG_TSystem.MAC_OS_X)
		{
			scrollPane.setLowerRightCornerPolicy(1);
			scrollPane.setCorner("LOWER_RIGHT_CORNER", new BG_TResizeGripper());
		}
		iAddRemovePane = new BG_TAddRemovePane(scrollPane);
		iAddRemovePane.getAddButton().setVisible(true);
		iAddRemovePane.getAddButton().setEnabled(true);
		iAddRemovePane.getRemoveButton().setVisible(true);
		// Remove and Edit start disabled because nothing is selected yet; updateEnabledState turns
		// them on as rows get selected.
		iAddRemovePane.getRemoveButton().setEnabled(false);
		iAddRemovePane.getEditButton().setVisible(true);
		iAddRemovePane.getEditButton().setEnabled(false);
		
		BG_TLineBox top = new BG_TLineBox();
		top.add(Box.createGlue());
		top.add(iSearchField);

		iAddRemovePane.getAddButton().addActionListener(new AddParameterHandler());
		iAddRemovePane.getRemoveButton().addActionListener(new RemoveParametersHandler());
		iAddRemovePane.getEditButton().addActionListener(new EditParameterHandler());

		iScopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());

		setGap(10);
		setBorder(BG_TBorderFactory.createDefaultTabBorder());
		add(top, "Horizontal");
		add(iAddRemovePane, "Vertical");

		// The first refresh attaches the listeners; removing listeners that were never added has
		// no effect in Swing.
		refresh();
	}

	/*
	 * Getters and setters.
	 */
	public void setParameters(Collection<PartParameter> parameters)
	{
		// Copies the argument, so later edits in the panel leave the caller's collection
		// untouched; a null argument throws NullPointerException in the ArrayList constructor.
		iParameters = new ArrayList<PartParameter>(parameters);

		refresh();
	}

	/*
	 * Getters and setters.
	 */
	public Collection<PartParameter> getParameters()
	{
		// Read-only view over the live list, so it reflects edits made after the call.
		return Collections.unmodifiableCollection(iParameters);
	}

	/**
	 * Detaches the listeners while the data-change event fires, so selection changes raised during
	 * it do not reach updateEnabledState; callers update the buttons afterwards, either by
	 * selecting a row, which the reattached listener sees, or by calling updateEnabledState
	 * directly.
	 */
	public void refresh()
	{
		iParametersListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
		iParametersListTable.removeMouseListener(iListDoubleClickHandler);
		iParametersListTableModel.fireTableDataChanged();
		iParametersListTable.addMouseListener(iListDoubleClickHandler);
		iParametersListTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
	}
	
	/*
	 * Implementation of BG_IFreeable.
	 */
	public void BGFree()
	{
		// After this the model reports zero rows and getParameters returns an empty view.
		iParametersListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
		iParametersListTable.removeMouseListener(iListDoubleClickHandler);
		iParameters.clear();
	}
	
	/*
	 * Helpers.
	 */
	private void updateEnabledState()
	{
		// Edit needs exactly one row because the edit dialog works on a single parameter; Remove
		// accepts any positive count.
		boolean oneSelected = (iParametersListTable.getSelectedRowCount() == 1);
		boolean selected = (iParametersListTable.getSelectedRowCount() > 0);
		iAddRemovePane.getEditButton().setEnabled(oneSelected);
		iAddRemovePane.getRemoveButton().setEnabled(selected);
	}

	private void setSelectedParameter(PartParameter aProductParameter)
	{
		int modelRow = iParametersListTableModel.getRowIndexOf(aProductParameter);
		int viewRow = iParametersListTable.convertToView(modelRow);
		// Only a non-negative view row is selected; otherwise the selection stays as it is.
		if (viewRow >= 0)
		{
			iParametersListTable.getSelectionModel().setSelectionInterval(viewRow, viewRow);
		}
	}
	
	private PartParameter getSelectedParameter()
	{
		PartParameter selectedParameter = null;
		int selectedRow = iParametersListTable.getSelectedRow();
		if (selectedRow >= 0)
		{
			// View and model rows can differ while a filter or sort is active, so the view row is
			// converted before reading the model.
			int modelRow = iParametersListTable.convertToModel(selectedRow);
			selectedParameter = (PartParameter) iParametersListTableModel.getValueAt(modelRow, 0);
		}
		return selectedParameter;
	}

	private PartParameter getPartParameterByName(String aName)
	{
		PartParameter parameter = null;
		// Exact, case-sensitive name match; the first match wins, and null is returned when none
		// matches.
		for (PartParameter tmp : iParameters)
		{
			if (tmp.getName().equals(aName))
			{
				parameter = tmp;
				break;
			}
		}
		return parameter;
	}
	
	/*
	 * Nested classes.
	 */
	private static class PartParameterDictionary implements BG_IDictionary<PartParameter>
	{
		/**
		 * Only "name" and "value" are answered; any other path yields null.
		 */
		public Object get(PartParameter anObject, String aPath)
		{
			Object result = null;
			if ("name".equals(aPath))
			{
				result = anObject.getName();
			}
			else if ("value".equals(aPath))
			{
				result = anObject.getValue();
			}
			return result;
		}
	}
	
	private class PartParameterFilter implements BG_IFilter<PartParameter>
	{
		private BG_IPredicate iPredicate;
		
		public PartParameterFilter(BG_IPredicate aPredicate)
		{
			iPredicate = aPredicate;
		}
		
		public boolean include(PartParameter object)
		{
			// Uses the panel's shared evaluator, which is why this class is an inner rather than a
			// static class.
			return iPredicateEvaluator.evaluate(object, iPredicate);
		}
	}

	private class ParametersListTableModel extends AbstractTableModel
	{
		/*
		 * Implementation of TableModel.
		 */
		public int getRowCount()
		{
			return iParameters.size();
		}

		public int getColumnCount()
		{
			// Each cell holds the whole PartParameter, which getSelectedParameter and the remove
			// handler cast back; columnIndex is ignored.
			return 1;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return iParameters.get(rowIndex);
		}
		
		/*
		 * Getters and setters.
		 */
		public int getRowIndexOf(Object aProductParameter)
		{
			// Uses equals of the parameter; returns -1 when it is absent.
			return iParameters.indexOf(aProductParameter);
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			updateEnabledState();
		}
	}
	
	private class ListDoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			// Only a left-button double-click while Edit is enabled, meaning exactly one row is
			// selected, runs the same EditParameterHandler through doClick.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && iAddRemovePane.getEditButton().isEnabled())
			{
				iAddRemovePane.getEditButton().doClick();
			}
		}
	}
	
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			BG_IPredicate predicate = (BG_IPredicate) evt.getNewValue();
			// A null predicate clears the filter so that every parameter is shown.
			if (predicate == null)
			{
				iParametersListTable.setFilter(null);
			}
			else
			{
				iParametersListTable.setFilter(new PartParameterFilter(predicate));
			}
		}
	}
	
	private class AddParameterHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			PartParameter parameter = PartParameterEditDialog.editParameter(SwingUtilities.getWindowAncestor(PartParametersPanel.this), iParameters, null);
			// A null result is treated as nothing to add.
			if (parameter != null)
			{
				// A name clash replaces the old entry and copies its id. Example: "color" with id
				// 7 exists; adding "color" removes it, and the new entry gets id 7 and goes to the
				// end of the list.
				PartParameter oldParameter = getPartParameterByName(parameter.getName());
				if (oldParameter != null)
				{
					iParameters.remove(oldParameter);
					parameter.setId(oldParameter.getId());
					
				}
				iParameters.add(parameter);
				refresh();
				setSelectedParameter(parameter);
			}
		}
	}
	
	private class EditParameterHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Also guards calls that do not come from the enabled Edit button.
			if (iParametersListTable.getSelectedRows().length != 1)
			{
				return;
			}

			PartParameter selectedParameter = getSelectedParameter();
			PartParameter parameter = PartParameterEditDialog.editParameter(SwingUtilities.getWindowAncestor(PartParametersPanel.this), iParameters, selectedParameter);
			if (parameter != null)
			{
				if (selectedParameter != null)
				{
					// The id is kept; remove followed by add moves the edited parameter to the end
					// of the list.
					parameter.setId(selectedParameter.getId());
				}

				iParameters.remove(selectedParameter);
				iParameters.add(parameter);
				refresh();
				setSelectedParameter(parameter);
			}
		}
	}
	
	private class RemoveParametersHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			int[] selectedRows = iParametersListTable.getSelectedRows();
			if (selectedRows.length == 0)
			{
				return;
			}
			
			// The objects are collected before any removal, because removing by model index would
			// shift the rows that follow.
			ArrayList<PartParameter> selectedParameters = new ArrayList<PartParameter>();
			for (int selectedRow : selectedRows)
			{
				int modelRow = iParametersListTable.convertToModel(selectedRow);
				PartParameter parameter = (PartParameter) iParametersListTableModel.getValueAt(modelRow, 0);
				selectedParameters.add(parameter);
			}
			for (PartParameter parameter : selectedParameters)
			{
				iParameters.remove(parameter);
			}
			refresh();
			// Needed because refresh kept the selection listener detached during the data change.
			updateEnabledState();
		}
	}

	private class RemoveParametersAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			if (iAddRemovePane.getRemoveButton().isVisible() && iAddRemovePane.getRemoveButton().isEnabled())
			{
				iAddRemovePane.getRemoveButton().doClick();
			}
		}
	}
}
