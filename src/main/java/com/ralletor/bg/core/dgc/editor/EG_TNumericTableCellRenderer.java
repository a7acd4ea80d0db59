/*
 * Right-aligns cell values, showing Doubles with at most two fraction digits. Values with no or
 * one fraction digit get extra right padding equal to the width of the missing characters, so
 * digits line up down a column. Other values show as text, and null shows as empty.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;
import java.awt.FontMetrics;
import java.text.FieldPosition;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class EG_TNumericTableCellRenderer extends DefaultTableCellRenderer {

	private NumberFormat iNf = NumberFormat.getInstance();
	private int iRightMargin = 3;
	/**
	 * Widths are measured with the renderer's font as it was at construction.
	 */
	private FontMetrics iFm = getFontMetrics(getFont());

	public EG_TNumericTableCellRenderer() {
		iNf.setMaximumFractionDigits(2);
	}

	public Component getTableCellRendererComponent(JTable table, 
			Object obj, 
			boolean isSelected, 
			boolean hasFocus, 
			int row, 
			int column)
	{
		int ePatch = 0;
		String s;

		if (obj instanceof Double) {
			// The value is formatted twice to get the end positions of the integer and fraction
			// fields; the second result is what is shown.
			FieldPosition ip = new FieldPosition(NumberFormat.INTEGER_FIELD);
			FieldPosition fp = new FieldPosition(NumberFormat.FRACTION_FIELD);

			StringBuffer isb = new StringBuffer();
			iNf.format(obj, isb, ip);
			int iEnd = ip.getEndIndex();

			StringBuffer fsb = new StringBuffer();
			iNf.format(obj, fsb , fp);
			int fEnd = fp.getEndIndex();

			// E.g. 12 gives iEnd = fEnd = 2 and pads by ".99"; 12.5 gives iEnd 2 and fEnd 4 and
			// pads by "9"; 12.25 gets no padding.
			if (iEnd == fEnd) { // no fraction
				ePatch = iFm.stringWidth(".99");
			}
			else if (fEnd - iEnd == 2) { // fraction, but only 1 digit
				ePatch = iFm.stringWidth("9");
			}
			s = fsb.toString();


		}
		else {
			s = obj == null ? "" : obj.toString();
		}

		super.getTableCellRendererComponent(table, 
				s, 
				isSelected, 
				hasFocus, 
				row, 
				column);

		// The border is rebuilt on each call because its padding depends on the value being drawn.
		setBorder(new EmptyBorder(0,0,0,iRightMargin+ePatch));
		setHorizontalAlignment(JLabel.TRAILING);
		return this;
	}

}
