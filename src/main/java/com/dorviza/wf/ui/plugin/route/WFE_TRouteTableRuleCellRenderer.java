package com.dorviza.wf.ui.plugin.route;

import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteRule;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * One object acts as both renderer and editor for rule cells; the editor value handed back is the
 * rule object itself, edited in place.
 */
@SuppressWarnings("serial")

public class WFE_TRouteTableRuleCellRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

	private WFR_TRouteAttribute	mAttribute;
	private WFE_TRouteLayoutFactory mLayoutFactory;
	private WFR_TRouteRule mRule;

	public static void decorateForRendering(JComponent comp, JTable table, boolean selected, boolean focused) {

		comp.setOpaque(true);
		comp.setBorder(DEFAULT_BORDER);

		if (selected) {
			comp.setBackground(table.getSelectionBackground());
			comp.setForeground(table.getSelectionForeground());
		} else {
			comp.setBackground(table.getBackground());
			comp.setForeground(table.getForeground());
		}
	}

	/**
	 * Adds 3 pixels of padding on the left and right. Being static, it is set when the class
	 * loads, before decorateForRendering can first run.
	 */
	private static Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(0, 3, 0, 3);

	public WFE_TRouteTableRuleCellRenderer(WFR_TRouteAttribute attr, WFE_TRouteLayoutFactory layoutFactory) {
		this.mAttribute = attr;
		this.mLayoutFactory = layoutFactory;
	}

	/**
	 * Renders the rule through the layout supplied by the layout factory.
	 * When the cell is both selected and focused, editing of that cell is
	 * started later on the event dispatch thread.
	 */
	@Override
	public Component	getTableCellRendererComponent(final JTable table, Object value, boolean selected, boolean cursored, final int row,
					final int column)
	{

		// Only rules are rendered; any other value is logged and no component is returned.
		if (!(value instanceof WFR_TRouteRule)) {
			System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
			return null;
		}

		// When a cell is both selected and focused it switches straight into editing. The switch
		// is deferred so it does not start while the table is still painting.
		if (cursored && selected) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					table.editCellAt(row, column);
				}
			});
		}

		WFR_TRouteRule rule = (WFR_TRouteRule) value;
		WFE_IRouteRuleLayout wrapper = mLayoutFactory.getRuleLayout(rule, mAttribute);

		return wrapper.renderTableCell(table, rule, selected, cursored);
	}

	/**
	 * Returns the editing component of the rule's layout. If that component is
	 * a cell wrapper, it is asked to take the initial focus later on the event
	 * dispatch thread.
	 */
	@Override
	public Component	getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {

		if (!(value instanceof WFR_TRouteRule)) {
			System.out.println("WFE_TRouteTableCellRenderer: We expect rules as values!");
			return null;
		}

		// Kept so getCellEditorValue returns the same rule that the editor is changing.
		mRule = (WFR_TRouteRule) value;
		WFE_IRouteRuleLayout wrapper = mLayoutFactory.getRuleLayout(mRule, mAttribute);
		Component comp = wrapper.editTableCell(table, mRule, selected);

		// Focus is requested later because the editor component is only placed in the table after
		// this method returns.
		if (comp instanceof WFE_IRouteCellWrapper) {
			final WFE_IRouteCellWrapper editor = (WFE_IRouteCellWrapper) comp;
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					editor.requestInitialFocus();
				}
			});
		}
		return comp;
	}

	@Override
	public Object	getCellEditorValue() {
		return mRule;
	}
}
