package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Panel for one or multiple channel compensation values. Data is present in a
 * table form, the first column holding the job percentage and the remaining
 * columns the compensation values.
 */
public class DGC_TCompensationValuesPanel extends JPanel {

	/**
	 * Headers are translated once, at class load, and shared by every panel that is given this
	 * vector.
	 */
	public static Vector<String> sDGCColumnNames = new Vector<String>(2);
	public static Vector<String> sCombinerNames;
	static {
		sDGCColumnNames.add(Loc.translate("dgceditor.header.JOB"));
		sDGCColumnNames.add(Loc.translate("dgceditor.header.FILM"));

		// Headers for the combiner table. More than two headers makes the constructor use the
		// multi-column refresh with icon headers.
		sCombinerNames = new Vector<String>(5); // maximum size is 5
		sCombinerNames.add(Loc.translate("dgceditor.header.JOB") + "(1)");
		sCombinerNames.add("(2)");
		sCombinerNames.add("(3)");
		sCombinerNames.add(Loc.translate("dgceditor.header.DIG_FILM") + "(4)");
		sCombinerNames.add(Loc.translate("dgceditor.header.PROC_PLATE") + "(5)");
	}

	/** reference to parent panel */
	private ICPro_TApplWindow iApplParent;
	/** displayed information is in table format */
	private EG_TNumericTable iTable;
	/** table is embedded inside a scroll panel to allow many values */
	private JScrollPane iTableScrollPane;
	private Vector<String> iColumnNames;
	private boolean iHighlightFMRange = true;
	private int iHighlightIndex;
	private int iShadowsIndex;

	/**
	 * Construct the basic table with empty compensation table.
	 * 
	 * Use refreshValues() to display compensation table values.
	 * 
	 * @param parentWindow
	 *            reference to parent panel
	 * @param columnHeaders
	 *            vector with column headers
	 */
	public DGC_TCompensationValuesPanel(ICPro_TApplWindow parentWindow,
			Vector<String> columnHeaders) {
		iApplParent = parentWindow;
		iColumnNames = columnHeaders;
		iTable = new EG_TNumericTable();
		iTableScrollPane = new JScrollPane(iTable);
		iHighlightIndex = -1;

		// Setting the shadows index to the shown row count means no shadows region: no shadows
		// marker is written on save.
		iShadowsIndex = ((Integer) iApplParent.GetPreferencesManager()
				.getPreference(ICPro_TPreferencesManager.sNoOfShownCompVals)).intValue();
		if (columnHeaders.size() > 2)
			refreshMultiValues(null);
		else
			refreshValues(null);

		layoutOnPanel();
	}

	/** positions the scroll panel on the panel */
	private void layoutOnPanel() {
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		gc.weighty = 100.0f;
		gc.weightx = 100.0f;
		gc.fill = GridBagConstraints.BOTH;
		add(iTableScrollPane, gc);
	}

	/**
	 * Updates the table dimensions.
	 * 
	 * The width of the table is calculated implicitly (based on the number of
	 * columns and column width).
	 */
	private void updateTableDim() {
		// Every column gets the widest header width as its minimum. The scroll pane's minimum
		// width is that width times the column count, plus the scroll bar, plus 1 px per column.
		// For example, 5 columns of 60 px with a 17 px bar gives 300+17+5=322.
		iTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		int nCols = iTable.getColumnCount();
		TableCellRenderer defaultHeadRend = iTable.getTableHeader()
				.getDefaultRenderer();
		TableColumnModel cModel = iTable.getColumnModel();
		TableColumn column;
		TableCellRenderer tcr;
		Component comp;
		int width = 0;

		for (int i = 0; i < nCols; i++) {
			column = cModel.getColumn(i);
			if ((tcr = column.getHeaderRenderer()) == null)
				tcr = defaultHeadRend;
			comp = tcr.getTableCellRendererComponent(iTable, column
					.getHeaderValue(), false, false, 0, i);
			width = Math.max(width, comp.getPreferredSize().width);
		}

		for (int i = 0; i < nCols; i++) {
			column = cModel.getColumn(i);
			column.setMinWidth(width);
		}

		// sum the width of the columns and the width of the scroll bar together
		int scrollBarWidth = ((Integer) UIManager.get("ScrollBar.width")).intValue();
		width = width * iTable.getColumnCount() + scrollBarWidth + iTable.getColumnCount();
		Dimension d = iTableScrollPane.getPreferredSize();
		d.width = width;
		iTableScrollPane.setMinimumSize(d);
	}

	/**
	 * Creates a table model, which will be used to display the values. The
	 * first column holds the job percentage, the remaining columns the
	 * compensation values.
	 * 
	 * After the model is set, the function will update the table dimensions
	 * correctly.
	 * 
	 * The number of displayed values is set in the preferences menu.
	 * 
	 * @param values
	 *            two dimensional array of compensation values
	 */
	@SuppressWarnings("unchecked")
	private Vector<Vector<Object>> makeModel(double values[][]) {
		// The row count comes from the preferences, not from values. A non-null values must have
		// at least n rows and nCol-1 entries per row.
		int n = ((Integer) iApplParent.GetPreferencesManager().getPreference(
				ICPro_TPreferencesManager.sNoOfShownCompVals)).intValue();
		// Job % for row i is i/step = i*100/(n-1). With n=21, step is 0.2 and row 5 is 25%.
		double step = (double) (n - 1) / 100.0;
		int nCol = iColumnNames.size();
		Vector<Vector<Object>> data = new Vector<Vector<Object>>(n);
		Object rowdata = null;

		for (int i = 0; i < n; i++) {
			rowdata = new Vector<Object>(nCol);
			((Vector<Object>) rowdata).add(0, new Double(((double) i) / step));
			if (values == null) {
				for (int j = 1; j < nCol; j++)
					((Vector<Object>) rowdata).add(j, new String(Loc
							.translate("dgceditor.label.EMPTY")));
			} else {
				for (int j = 1; j < nCol; j++)
					((Vector<Object>) rowdata).add(j, new Double(values[i][j - 1]));
			}
			data.add(i, (Vector<Object>) rowdata);
		}

		TableModel model = new DefaultTableModel(data, iColumnNames);
		iTable.setModel(model);
		updateTableDim();
		return data;
	}

	/**
	 * Updates the table with new values (if values is null all entries are set
	 * to empty).
	 * 
	 * @param values
	 *            one dimensional array of compensation values
	 */
	public void refreshValues(double values[]) {
		// Wraps the 1-D values as an n x 1 table, so makeModel fills a single value column.
		double data[][] = null;
		if (values != null) {
			data = new double[values.length][1];
			for (int i = 0; i < values.length; i++)
				data[i][0] = values[i];
		}

		iTable.setRenderer(new EG_TNumericTableCellRenderer());
		makeModel(data);
	}

	/**
	 * Updates the table with new values - in case of multicolumn table.
	 * 
	 * @param values
	 *            multi dimension array of compensation values
	 */
	public void refreshMultiValues(double values[][]) {
		iTable.setRenderer(new EG_TNumericTableCellRenderer());
		iTable.setHeaderRenderer(new IconTableHeaderRenderer());
		makeModel(values);
	}

	/**
	 * Sets the table to highlight the region between stochastic and traditional. The region can be
	 * disabled in the table, but it is enabled by default.
	 * 
	 * @param table
	 *            multi dimension array of compensation values
	 * 
	 * @param lowerThreshold
	 *            digital film value above which we highlight
	 * 
	 * @param upperThreshold
	 *            digital film above which we highlight
	 */
	public void refreshMultiValuesWithTransitionZones(double table[][], double lowerThreshold,
			double upperThreshold) {
		// The table must have at least one row. The digital-film value is taken from the
		// second-to-last value column.
		int rows = table.length;
		int cols = table[0].length;

		iHighlightIndex = -1;
		iShadowsIndex = rows;
		int i = 0;
		// find the index value to highlight first row of fm range
		for (i = 0; i < rows; i++) {
			if (table[i][cols - 2] > lowerThreshold) {
				iHighlightIndex = i - 1; // the last of stochastic
				break;
			}
		}
		// find the index value of shadows, begin of white
		for (; i < rows; i++) {
			if (table[i][cols - 2] > upperThreshold) {
				iShadowsIndex = i;
				break;
			}
		}

		iTable.setRenderer(new FMRegionHighlighter(iShadowsIndex));
		iTable.setHeaderRenderer(new IconTableHeaderRenderer());
		makeModel(table);
	}

	/**
	 * Saves the values in this panel to the text file.
	 * 
	 * @param out
	 *            file writer.
	 */
	public void saveToTextFile(PrintWriter out) {
		// Every cell is cast to Double, so the values must have been loaded. A table filled from
		// null holds strings and makes the cast throw.
		out.println("Compensation_Values:");
		out.println();
		String namei;
		String str;

		// printing title entries
		int colWidth = 18;
		for (int i = 0; i < iColumnNames.size(); i++) {
			namei = iColumnNames.elementAt(i);
			str = namei.replace(" ", "_");
			out.print(str);
			// Pads to 18 characters using the length before spaces are replaced, which is the same
			// length.
			if (namei.length() < colWidth) {
				for (int j = 0; j < colWidth - namei.length(); j++)
					out.print(' ');
			}
		}
		out.println();
		out.println("-------------------------------------------------------------------------------------------");

		// printing values
		DecimalFormat df;
		// The default-locale format gives at most two decimals and the locale's decimal separator.
		df = (DecimalFormat) NumberFormat.getInstance();
		df.applyPattern("##0.##");

		TableModel model = iTable.getModel();
		for (int i = 0; i < model.getRowCount(); i++) {
			for (int j = 0; j < model.getColumnCount(); j++) {
				str = df.format(((Double) model.getValueAt(i, j)).doubleValue());
				out.print(str);
				if (str.length() < colWidth) {
					for (int k = 0; k < colWidth - str.length(); k++)
						out.print(' ');
				}
			}
			out.println();
			// The marker goes after the last stochastic row. No marker is written when the index
			// is -1.
			if (i == iHighlightIndex && iHighlightFMRange) {
				out.println("-------------------------------------------------------------------------------------------");
				out.println("                   Highlight_Transition: stochastic -> traditional");
				out.println("-------------------------------------------------------------------------------------------");
			}
			// The shadows marker goes before the first shadows row and is omitted when the index
			// equals the row count.
			if (i == iShadowsIndex - 1 && iShadowsIndex != model.getRowCount() && iHighlightFMRange) {
				out
						.println("-------------------------------------------------------------------------------------------");
				out.println("                   Shadows_Transition: traditional -> stochastic");
				out
						.println("-------------------------------------------------------------------------------------------");
			}
		}
	}

	public void setFMHighlightRange(boolean enabled) {
		iHighlightFMRange = enabled;
		repaint();
	}

	private class IconTableHeaderRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (table != null) {
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());
				}
			}
			setBorder(new CompoundBorder(UIManager.getBorder("TableHeader.cellBorder"),
					new EmptyBorder(2, 2, 2, 2)));

			setText("");
			setHorizontalAlignment(SwingConstants.CENTER);
			// Header text is replaced by an icon numbered by view column, counting from 1.
			setIcon(new BG_TImageIcon(Integer.toString(column + 1)));
			return this;
		}

	}

	/**
	 * Highlights rows up to iHighlightIndex and from iShadowIndex on. The shadow index is fixed at
	 * construction, while iHighlightIndex and iHighlightFMRange are read live from the outer
	 * panel.
	 */
	private class FMRegionHighlighter extends EG_TNumericTableCellRenderer {
		int iShadowIndex = 0;
		Color iHighlightColor = ICPro_TScreenDetailsPanel.sHighlightColor;

		FMRegionHighlighter(int shadowIndex) {
			iShadowIndex = shadowIndex;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);

			Font f = c.getFont();
			if (((row <= iHighlightIndex) || (row >= iShadowIndex)) && iHighlightFMRange) {
				c.setBackground(iHighlightColor);
				// A gray line goes under the last stochastic row and above the first shadows row.
				if (row == iHighlightIndex)
					((JLabel) c).setBorder(new CompoundBorder(new MatteBorder(new Insets(0, 0, 1, 0),
							Color.gray), ((JLabel) c).getBorder()));
				if (row == iShadowIndex)
					((JLabel) c).setBorder(new CompoundBorder(new MatteBorder(new Insets(1, 0, 0, 0),
							Color.gray), ((JLabel) c).getBorder()));
			} else {
				// The renderer component is reused between cells, so the background must be reset
				// for unhighlighted rows.
				c.setBackground(iTable.getBackground());
				c.setFont(f);
			}
			return c;
		}
	}
}
