package com.dorviza.wf.ui.plugin.model;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;
import com.dorviza.wf.route.WFR_TRouteUnmatchedRule;
import com.dorviza.wf.ui.plugin.route.WFE_TRouteLayoutFactory;
import com.dorviza.wf.ui.plugin.route.WFE_TRouteTableOutputCellRenderer;
import com.dorviza.wf.ui.plugin.route.WFE_TRouteTableRuleCellRenderer;

import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Table over the rules of one route attribute: column 0 shows the rule and column 1 its output.
 */
public class WFE_TBSRouteTableModel extends AbstractTableModel implements WFR_TRouteRule.WFR_TRouteRuleChanged {

	private static final long serialVersionUID = 1L;

	WFR_TRouteAttribute mAttribute = null;
	WFE_TRouteLayoutFactory mFactory = null;
	WFE_TRouteTableRuleCellRenderer mRuleRenderer = null;
	WFE_TRouteTableOutputCellRenderer mOutputRenderer = null;

	public WFE_TBSRouteTableModel(	WFR_TRouteAttribute inAttribute,
									WFE_TRouteLayoutFactory inFactory) {
		mAttribute = inAttribute;
		mFactory = inFactory;
		mRuleRenderer = new WFE_TRouteTableRuleCellRenderer(mAttribute, mFactory);
		mOutputRenderer = new WFE_TRouteTableOutputCellRenderer(mAttribute, this);
	}

	/**
	 * Only two columns in this table
	 */
	public int getColumnCount() {
		return 2;
	}

	public int getRowCount() {
		return mAttribute.getRulesCount();
	}

	public Object getValueAt(int row, int column) {
		// The column is ignored, so both columns receive the whole rule object.
		return mAttribute.getRule(row);
	}

	@Override
	public void setValueAt(Object inValue, int row, int column) {
		// Delegates to AbstractTableModel, whose setValueAt does nothing.
		super.setValueAt(inValue, row, column);
	}
	
	
	/**
	 * Return column name
	 */
	public String getColumnName(int column) {
		if(column==0)
			return mAttribute.getName();

		else if(column==1)
			return Loc.translate("wfui.route.panel.output");
		
		return super.getColumnName(column);
	}

	public boolean isCellEditable(int row, int column) {

		if(column == 0) {
			WFR_TRouteRule rule = mAttribute.getRule(row);
			// Rule cells are editable unless the factory's layout marks the rule read-only; output
			// cells are always editable.
			return !mFactory.getRuleLayout(rule, mAttribute).isReadOnly(rule);
		}
		return true;
	}

	/**
	 * Delete the selected rows
	 */
	public void deleteValueAt(int[] rows) {

		// Refuses a deletion that would leave fewer than two rules, e.g. with 5 rules at most 3
		// rows may be selected. Selected unmatched rules count here even though they are skipped
		// below.
		if(rows.length>mAttribute.getRulesCount()-2) {
			JOptionPane.showMessageDialog(null, "At least two outputs must remain!");
			return;
		}
		
		// Sorts the caller's array in place. Removing from the highest index down keeps the
		// remaining indices valid.
		Arrays.sort(rows);
		
		for(int i=rows.length-1; i>=0; i--) {
			WFR_TRouteRule rule = mAttribute.getRule(rows[i]);
			// The unmatched rule is never removed.
			if(rule instanceof WFR_TRouteUnmatchedRule)
				continue;

			mAttribute.removeRule(rows[i]);
			fireTableRowsDeleted(rows[i],rows[i]);
		}
	}

	/**
	 * Add a row
	 * 
	 * @return Row number for new default row
	 */
	public int addValueAt(int row) {
		mAttribute.addRule(row);
		// A negative or too-large row is reported as the one before the last, e.g. with 4 rules
		// after adding, the reported row becomes 2.
		if(row >= mAttribute.getRulesCount()-1 || row<0)
			row = mAttribute.getRulesCount()-2;
		fireTableRowsInserted(row,row);
		return row;
	}

	/**
	 * Move a row up
	 * @param row number of the row to move
	 * @return is it succeeded
	 */
	public boolean moveRowUp(int row) {
		if(mAttribute.moveRuleUp(row)) {
			// Repaints both the moved row and the row it swapped with.
			fireTableRowsUpdated(row-1, row);
			return true;
		}
		return false;
	}

	/**
	 * Move a row down
	 * @param row number of the row to move
	 * @return is it succeeded
	 */
	public boolean moveRowDown(int row) {
		if(mAttribute.moveRuleDown(row)) {
			fireTableRowsUpdated(row, row+1);
			return true;
		}
		return false;
	}

	/**
	 * @return Editor for the first column (TRouteRule nodes)
	 */
	public TableCellEditor getRuleCellEditor() {
		return mRuleRenderer;
	}

	/**
	 * @return Renderer for the first column (TRouteRule nodes)
	 */
	public TableCellRenderer getRuleCellRenderer() {
		return mRuleRenderer;
	}

	/**
	 * @return Editor for the second column (the output channels)
	 */
	public TableCellEditor getOutputCellEditor() {
		return mOutputRenderer;
	}

	/**
	 * @return Renderer for the second column (the output channels)
	 */
	public TableCellRenderer getOutputCellRenderer() {
		return mOutputRenderer;
	}
	
	/**
	 * A rule has changed, refresh the appropriate row.
	 */
	public void ruleChanged(WFR_TRouteRule inRule) {
		for(int i=0; i<mAttribute.getRulesCount(); i++) {
			if(mAttribute.getRule(i)==inRule) {
				// Only the output column is refreshed, for every row holding this same rule
				// instance.
				fireTableCellUpdated(i, 1);
			}
		}
	}	
}
