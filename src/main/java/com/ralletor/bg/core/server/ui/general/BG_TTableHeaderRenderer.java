package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Renderer voor de headers. De class zorgt ervoor dat headers met een header icoon een label krijgen
 * dat gecentreerd is en geen text. Normale headers worden links uitgelijnd.
 */
public class BG_TTableHeaderRenderer
	extends DefaultTableCellRenderer
{

	/** De header kolommen index nummers van de headers met icoon. */
	private Vector iIconHeaderIndexes = new Vector();

	/** De header iconen. */
	private Vector iIconHeaders = new Vector();


	/**
	 * Creeer een header renderer.
	 */
	public BG_TTableHeaderRenderer()
	{

		// Plaats tekst links van het icoon
		setIconTextGap(5);
		// The icon sits at the label's right and any text at its left, 5 pixels apart. The header
		// text is cleared whenever an icon is shown, so in practice only one of the two appears.
		setHorizontalTextPosition(JLabel.LEFT);

		// Border met vulling aanmaken
		setBorder(
			new CompoundBorder(
				UIManager.getBorder("TableHeader.cellBorder"),
				new EmptyBorder(0, 4, 0, 4)
			)
		);

	}


	/**
	 * Haal de headercomponent op voor de aangegevens header.
	 * @param pTable De tabel die gerenderd wordt.
	 * @param pValue De kolom waarde voor de header.
	 * @param pIsSelected <code>true</code>: De kolom is geselecteerd; anders <code>false</code>.
	 * @param pHasFocus <code>true</code>: De kolom heeft focus; anders <code>false</code>.
	 * @param pRow De rij index.
	 * @param pColumn De kolom index.
	 * @return De componen voor de header.
	 */
	public Component getTableCellRendererComponent(
		final JTable pTable,
		final Object pValue,
		final boolean pIsSelected,
		final boolean pHasFocus,
		final int pRow,
		final int pColumn)
	{

		// Bepaal of deze header een icoon heeft en zo ja, haal dan het icoon op
		final Short pcolumn = new Short((short)pTable.convertColumnIndexToModel(pColumn));
		// The lookup uses the model index, so an icon stays with its column after the user drags
		// columns around. The value is boxed as a Short to match the keys stored by setIconHeader.
		if (iIconHeaderIndexes.contains(pcolumn)) {
			// The two vectors are parallel: the position of a column index in iIconHeaderIndexes
			// is the position of its icon in iIconHeaders.
			setIcon((BG_TImageIcon)iIconHeaders.elementAt(iIconHeaderIndexes.indexOf(pcolumn)));
			setText(null);
			setHorizontalAlignment(JLabel.CENTER);
		} else {
			setIcon(null);
			// A null header value shows as empty text rather than "null".
			setText((pValue == null) ? "" : pValue.toString());
			setHorizontalAlignment(JLabel.LEFT);
		}

		// Headers layout overnemen van de tabel header
		final JTableHeader theOldHeader = pTable.getTableHeader();
		if (theOldHeader != null) {
			setForeground(theOldHeader.getForeground());
			setBackground(theOldHeader.getBackground());
			setFont(theOldHeader.getFont());
		}

		// This one instance is returned for every header cell, so each branch above must set the
		// icon, text and alignment itself.
		return this;

	}


	/**
	 * Stel het headericoon in voor de opgegeven kolom.
	 * @param pColumnIndex De kolom index van de header.
	 * @param pIcon Het headericoon.
	 */
	public void setIconHeader(
		short pColumnIndex,
		BG_TImageIcon pIcon)
	{

		// Both vectors grow together to stay parallel. Registering the same column twice keeps the
		// first icon, because indexOf finds the earliest entry.
		iIconHeaderIndexes.addElement(new Short(pColumnIndex));
		iIconHeaders.addElement(pIcon);

	}

}
