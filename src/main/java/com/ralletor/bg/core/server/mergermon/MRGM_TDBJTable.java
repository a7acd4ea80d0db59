/*
 * Builds and tracks the Swing tables that list merge entries from the merge table model, with a
 * custom renderer for each column. Every table made through CreateJTable stays in a shared static
 * Vector until FreeJTable removes it. SetUnits_ walks that list to switch the size unit on every
 * live table at once. The constructor first loads the shared icons and unit labels, then adds its
 * columns in a fixed order. The renderer picks icons, alternate row colours and the current unit's
 * slice of the size string from the model values.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TIconTableHeaderRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

class MRGM_TDBJTable extends JTable
{
	/**
	 * Priority value that maps to the blank icon; any other value shows the high-priority icon.
	 */
	private static final String sNorPrio = "n";

	/**
	 * Each column gets its own renderer fixed to one model index, so the column kind decides
	 * alignment and whether the value becomes text or an icon.
	 */
	private class MRGM_TDBJTableCellRenderer extends JLabel implements TableCellRenderer
	{
		private Border iNoFocusBorder;
		private int iModelIndex;

		MRGM_TDBJTableCellRenderer(int aModelIndex)
		{
			iModelIndex = aModelIndex;
			iNoFocusBorder = new EmptyBorder(1, 2, 1, 2);
			setOpaque(true);
			setBorder(iNoFocusBorder);
			// Page and size numbers are right-aligned; priority and hold cells show only a centred
			// icon.
			if (aModelIndex == MRGM_TDBTableModel.sSiz || aModelIndex == MRGM_TDBTableModel.sPag)
				setHorizontalAlignment(RIGHT);
			else
				if (aModelIndex == MRGM_TDBTableModel.sPrio || aModelIndex == MRGM_TDBTableModel.sHold)
				{
					setText(null);
					setHorizontalAlignment(CENTER);
				}
		}

		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn)
		{
			if (aIsSelected)
			{
				setForeground(aTable.getSelectionForeground());
				setBackground(aTable.getSelectionBackground());
			} else
			{
				// Selected rows keep the table's selection colours; other rows turn light grey
				// when the model marks the row as alternate.
				boolean doAlt = ((MRGM_TDBTableModel) aTable.getModel()).IsAltColor(aRow);

				setForeground(aTable.getForeground());
				setBackground(doAlt ? Color.lightGray : aTable.getBackground());
			}
			if (iModelIndex == MRGM_TDBTableModel.sPrio)
			{
				// Icon slot 1 is the blank icon and slot 2 the high-priority one.
				int idx = sNorPrio.equals(aValue) ? 1 : 2;

				setIcon(sIcons[idx]);
			} else
				if (iModelIndex == MRGM_TDBTableModel.sHold)
				{
					// A held entry (TRUE) shows slot 3, the paused icon; FALSE or any other value
					// shows slot 4, the waiting icon.
					int idx = Boolean.TRUE.equals(aValue) ? 3 : 4;

					setIcon(sIcons[idx]);
				} else
					if (iModelIndex == MRGM_TDBTableModel.sSiz)
					{
						int pos1, pos2;

						setFont(aTable.getFont());
						String sstr = (String) aValue;

						// the size string holds one '@'-terminated entry per unit; pick the current one
						pos1 = 0;
						pos2 = sstr.indexOf('@');
						// Each pass skips one entry, so with sUnits 1 on "120 x 80@4724 x
						// 3150@..." pos1 and pos2 end up around "4724 x 3150"; with sUnits 0 the
						// loop is skipped and the first entry is used.
						for (int cnt = 0; cnt < sUnits; cnt++)
						{
							pos1 = pos2 + 1;
							pos2 = sstr.indexOf('@', pos2 + 1);
						}
						// Too few '@' signs, as in the empty dummy value, leave pos2 negative and
						// the cell blank.
						setText(pos2 < 0 ? "" : sstr.substring(pos1, pos2));
					} else
					{
						setFont(aTable.getFont());
						setText(aValue.toString());
						// Task IDs also get a tooltip holding the full value.
						if (iModelIndex == MRGM_TDBTableModel.sTaskID)
							setToolTipText(aValue.toString());
					}
			return this;
		}
	}

	/**
	 * Loaded once by InitIcons and shared by all tables: slot 0 is the priority header, 1 blank, 2
	 * high priority, 3 paused, and 4 to 6 are status icons.
	 */
	private static Icon sIcons[] = null;

	/**
	 * Unit codes serve as indexes into sUnitsD and into the model's unit divisors, in the same
	 * order as the '@' entries of the size string.
	 */
	static final short sMM = 0;
	static final short sMil = 1;
	static final short sTMicroM = 2;
	/**
	 * Live tables registered by CreateJTable; SetUnits_ walks this list to refresh them.
	 */
	private static Vector sInstances = null;
	private static String sUnitsD[];
	/**
	 * Currently selected unit code, shared by all tables.
	 */
	private static short sUnits = 0;

	/**
	 * Sets the unit for every table; aUnits must lie between 0 and 2, because it indexes sUnitsD
	 * in UpdCol and the constructor.
	 */
	static void SetUnits_(short aUnits)
	{
		int len;

		sUnits = aUnits;
		if (sInstances != null && (len = sInstances.size()) >= 0)
		{
			MRGM_TDBJTable sTabs[] = null;

			synchronized (sInstances)
			{
				if ((len = sInstances.size()) < 0)
					return;
				// Snapshot taken under the Vector's lock; UpdCol then runs on the copy outside the
				// lock, so tables created or freed meanwhile do not change the loop.
				sTabs = new MRGM_TDBJTable[len];
				sInstances.copyInto(sTabs);
			}
			for (int cnt = 0; cnt < sTabs.length; cnt++)
				sTabs[cnt].UpdCol();
		}
	}

	private final static void InitIcons()
	{
		if (sIcons != null)
			return;
		sIcons = new Icon[7];
		sIcons[0] = BG_TImageIcon.LoadImageFor("priority");
		sIcons[2] = BG_TImageIcon.LoadImageFor("priority_high");
		sIcons[3] = BG_TImageIcon.LoadImageFor("status_paused");
		sIcons[4] = BG_TImageIcon.LoadImageFor("status_waiting");
		sIcons[5] = BG_TImageIcon.LoadImageFor("status_waiting");
		sIcons[6] = BG_TImageIcon.LoadImageFor("status_running");
		// The blank icon takes the high-priority icon's size, so both priority states fill the
		// same cell area.
		sIcons[1] = BG_TImageIcon.GetEmptyIcon(sIcons[2].getIconHeight(), sIcons[2].getIconWidth());
		String unitsD[] =
		{ "applications.unit.mm", "applications.unit.mil", "10^-7m" };
		sUnitsD = new String[unitsD.length];
		// Each unit label is translated and wrapped in brackets so it can follow the size header
		// text.
		for (int cnt = 0; cnt < unitsD.length; cnt++)
		{
			StringBuffer sb = new StringBuffer(15);

			sb.append('(');
			sb.append(com.ralletor.bg.core.server.Localization.Loc.translate(unitsD[cnt]));
			sb.append(')');
			sUnitsD[cnt] = sb.toString();
		}

	}

	/**
	 * Tables must come from here, not from the private constructor, so they join sInstances and
	 * receive unit changes; the model must be an MRGM_TDBTableModel, since the renderer and UpdCol
	 * cast to it.
	 */
	static MRGM_TDBJTable CreateJTable(TableModel aMod)
	{
		if (sInstances == null)
			sInstances = new Vector(20);
		MRGM_TDBJTable rval = new MRGM_TDBJTable(aMod);

		sInstances.addElement(rval);
		return rval;
	}

	/**
	 * Removes the table so that later unit changes no longer touch it.
	 */
	static void FreeJTable(MRGM_TDBJTable aTab)
	{
		if (sInstances == null)
			sInstances = new Vector(20);
		sInstances.removeElement(aTab);
	}

	private MRGM_TDBJTable(TableModel aMod)
	{
		super();
		// Must run first, because sUnitsD and sIcons are read below for widths and headers.
		InitIcons();
		// Columns are added by hand, so only eight of the model's nine columns appear; the id
		// column (sIDE) has no view column.
		setAutoCreateColumnsFromModel(false);
		setModel(aMod);
		TableColumn col;
		final String catName = "mergermon.column.";
		FontMetrics fm = getFontMetrics(getFont());
		int mywidth = 5;
		// Preferred widths are measured from sample strings in the table font; header-based widths
		// get 8 pixels of padding.
		int w1 = SwingUtilities.computeStringWidth(fm, "MMMMMM");
		int w2 = SwingUtilities.computeStringWidth(fm, "mmmmmmmmmm.mmm");
		int w3 = SwingUtilities.computeStringWidth(fm, com.ralletor.bg.core.server.Localization.Loc.translate(catName + "PAG")) + 8;
		int w4 = SwingUtilities.computeStringWidth(fm, com.ralletor.bg.core.server.Localization.Loc.translate(catName + "STATE")) + 8;
		int w5 = SwingUtilities.computeStringWidth(fm, com.ralletor.bg.core.server.Localization.Loc.translate(catName + "SIZE") + " " + sUnitsD[0]) + 8;
		int w6 = SwingUtilities.computeStringWidth(fm, com.ralletor.bg.core.server.Localization.Loc.translate(catName + "FILL")) + mywidth;
		int w7 = SwingUtilities.computeStringWidth(fm, " > 55 %") + mywidth;
		// The fill column fits whichever is wider, its header or the sample value " > 55 %".
		if (w7 > w6)
			w6 = w7;
		col = new TableColumn(MRGM_TDBTableModel.sTaskID, w1 / 2, new MRGM_TDBJTableCellRenderer(MRGM_TDBTableModel.sTaskID), null);
		col.setHeaderValue(com.ralletor.bg.core.server.Localization.Loc.translate(catName + "TASK"));
		this.addColumn(col);
		int width = sIcons[0].getIconWidth();
		System.out.println("MRGM_TDBJTable:width priority:" + width);
		// An icon at most 10 pixels wide gets a 15-pixel column instead.
		if (width <= 10)
			width = 15;
		col = new TableColumn(MRGM_TDBTableModel.sPrio, width, new MRGM_TDBJTableCellRenderer(MRGM_TDBTableModel.sPrio), null);
		col.setMinWidth(width);
		col.setMaxWidth(width);
		// Fixed width: minimum and maximum both equal the chosen width.
		col.setResizable(false);
		col.setHeaderRenderer(new BG_TIconTableHeaderRenderer(sIcons[0]));
		this.addColumn(col);
		col = new TableColumn(MRGM_TDBTableModel.sJob, w2, new MRGM_TDBJTableCellRenderer(MRGM_TDBTableModel.sJob), null);
		col.setHeaderValue(com.ralletor.bg.core.server.Localization.Loc.translate(catName + "JOB"));
		this.addColumn(col);
		col = new TableColumn(MRGM_TDBTableModel.sInk, 50, new MRGM_TDBJTableCellRenderer(MRGM_TDBTableModel.sInk), null);
		col.setHeaderValue(com.ralletor.bg.core.server.Localization.Loc.translate(catName + "INK"));
		this.addColumn(col);
		col = new TableColumn(MRGM_TDBTableModel.sPag, w3, new MRGM_TDBJTableCellRenderer(MRGM_TDBTableModel.sPag), null);
		col.setHeaderValue(com.ralletor.bg.core.server.Localization.Loc.translate(catName + "PAG"));
		col.setMaxWidth(w3 * 2);
		this.addColumn(col);
		// Must stay the sixth column added, because UpdCol looks it up at view position 5, which
		// equals sSiz.
		col = new TableColumn(MRGM_TDBTableModel.sSiz, w5, new MRGM_TDBJTableCellRenderer(MRGM_TDBTableModel.sSiz), null);
		col.setHeaderValue(com.ralletor.bg.core.server.Localization.Loc.translate(catName + "SIZE") + " " + sUnitsD[sUnits]);
		col.setMaxWidth(w5 * 2);
		this.addColumn(col);
		col = new TableColumn(MRGM_TDBTableModel.sFill, w6, new MRGM_TDBJTableCellRenderer(MRGM_TDBTableModel.sFill), null);
		col.setHeaderValue(com.ralletor.bg.core.server.Localization.Loc.translate(catName + "FILL"));
		col.setMaxWidth(w6 * 2);
		this.addColumn(col);
		col = new TableColumn(MRGM_TDBTableModel.sHold, w4, new MRGM_TDBJTableCellRenderer(MRGM_TDBTableModel.sHold), null);
		col.setHeaderValue(com.ralletor.bg.core.server.Localization.Loc.translate(catName + "STATE"));
		col.setMaxWidth(w4 * 2);
		this.addColumn(col);
		this.setShowHorizontalLines(false);
		this.setShowVerticalLines(false);
		this.setBackground(Color.white);
		this.setIntercellSpacing(new Dimension(0, 0));
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.getTableHeader().setReorderingAllowed(false);
		Dimension dim = tableHeader.getPreferredSize();

		// Fallback when the header's preferred height is under 10 pixels: the font height plus 4.
		if (dim.height < 10)
		{
			dim.height = fm.getHeight() + 4;
			tableHeader.setPreferredSize(dim);
		}
	}

	/**
	 * Relabels the size header with the current unit, then fires a data change so every size cell
	 * re-renders with the matching slice of its string.
	 */
	private void UpdCol()
	{
		TableColumn col = this.getColumnModel().getColumn(MRGM_TDBTableModel.sSiz);
		col.setHeaderValue(com.ralletor.bg.core.server.Localization.Loc.translate("mergermon.column.SIZE") + " " + sUnitsD[sUnits]);
		this.getTableHeader().repaint();
		((MRGM_TDBTableModel) getModel()).fireTableDataChanged();
	}
}
