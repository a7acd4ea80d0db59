/*
 * Site-preferences plug-in that shows two tabbed tables: ink-name pairs the user can add, remove
 * and fully edit, and surface names with fixed rows where only the second column can be edited.
 * The panel is built lazily once and then reused. RecallConfigPanel loads both models from the
 * config server's "Site Preferences" tree. Consolidate commits any open cell edit and writes each
 * model back as a Hashtable under its own path. Each model keeps a recall-failed flag so that a
 * failed load never leads to a write-back.
 */
package com.ralletor.bg.core.server.siteprefs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Base-class plug-in whose GetConfigPanel, RecallConfigPanel and Consolidate drive load, edit and
 * save; the last two read the table fields, so they rely on GetConfigPanel having run once, as
 * those fields stay null until then.
 */
public class CFS_TSitePrefs extends CFS_TDefaultDummyPlugIn
{
	// Private Fields
	private JPanel iPanel = null;

	/**
	 * Its model is always an InkNamesModel; the handlers, Recall and Consolidate cast it back to
	 * reach the load, save and row actions.
	 */
	private BG_TTable iInkNamesTable;
	/**
	 * Kept as a field so the selection listener and the initial state set in CreateConfigPanel can
	 * toggle its remove button.
	 */
	private BG_TAddRemovePane iInkNamesAddRemovePane;
	private BG_TTable iSurfacesTable;


	// Constructor
	public CFS_TSitePrefs()
	{
		// The caption key resolves through the "cfssiteprefs" database, which the static
		// initializer registers when the class loads.
		super(Loc.translate("cfssiteprefs.caption.SitePreferences"));
	}

	// Configuration handling
	public JPanel GetConfigPanel()
	{
		// Build on first call only; later calls return the same panel, so the tables and models
		// keep their state between calls.
		if (iPanel == null)
			iPanel = CreateConfigPanel();
		return iPanel;
	}

	JPanel CreateConfigPanel()
	{
		// Inknames panel
		iInkNamesTable = new BG_TTable(new InkNamesModel());

		// Default coloring for cells
		iInkNamesTable.setDefaultRenderer(Object.class, new BG_TDefaultTableCellRenderer());
		BG_TScrollPane inknamesScrollPane = new BG_TScrollPane(iInkNamesTable);

		iInkNamesAddRemovePane = new BG_TAddRemovePane(inknamesScrollPane);
		iInkNamesAddRemovePane.getAddButton().setVisible(true);
		iInkNamesAddRemovePane.getRemoveButton().setVisible(true);

		// Remove button follows the selection
		iInkNamesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Skips the interim events fired while a selection is still being dragged, so the
				// button is updated once per finished selection.
				if (e.getValueIsAdjusting()) return;
				// The listener is registered on the table's selection model, so the event source
				// is that model.
				ListSelectionModel tableSelectionModel = (ListSelectionModel) e.getSource();
				iInkNamesAddRemovePane.getRemoveButton().setEnabled(!tableSelectionModel.isSelectionEmpty());
			}
		});

		// Sorting disabled
		for (int c = 0; c < iInkNamesTable.getModel().getColumnCount(); c++)
			iInkNamesTable.setSortable(c, false);

		// Table rendering
		iInkNamesTable.getColumnModel().getColumn(1).setCellRenderer(new InkNamesTableCellRenderer());


		// add/remove button listeners
		iInkNamesAddRemovePane.getAddButton().addActionListener(new AddInkNameHandler());
		iInkNamesAddRemovePane.getRemoveButton().addActionListener(new RemoveInkNamesHandler());

		// enable/disable remove button
		iInkNamesAddRemovePane.getRemoveButton().setEnabled(!iInkNamesTable.getSelectionModel().isSelectionEmpty());

		JPanel inkNamesPanel = new BG_TPageBox();
		inkNamesPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());

		inkNamesPanel.add(iInkNamesAddRemovePane, "Vertical");


		// Surfaces panel
		iSurfacesTable = new BG_TTable(new SurfacesModel());

		// Default coloring for cells
		iSurfacesTable.setDefaultRenderer(Object.class, new BG_TDefaultTableCellRenderer());

		// Sorting disabled
		for (int c = 0; c < iSurfacesTable.getModel().getColumnCount(); c++)
			iSurfacesTable.setSortable(c, false);

		// Table rendering
		iSurfacesTable.getColumnModel().getColumn(1).setCellRenderer(new SurfaceTableCellRenderer());
		// Surfaces get no add/remove pane, because their rows come only from Recall and cannot be
		// added or removed.
		BG_TScrollPane specialSurfacesScrollPane = new BG_TScrollPane(iSurfacesTable);

		JPanel specialSurfacesPanel = new JPanel();
		specialSurfacesPanel.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		// Not opaque, so the panel does not paint its own background behind the scroll pane.
		specialSurfacesPanel.setOpaque(false);
		specialSurfacesPanel.setLayout(new BorderLayout());
		specialSurfacesPanel.add(specialSurfacesScrollPane, BorderLayout.CENTER);

		// Tabs
		BG_TTabbedPane tabbedPane = new BG_TTabbedPane();
		// Ink names are the first tab and surfaces the second.
		tabbedPane.addTab(Loc.translate("cfssiteprefs.tab.inknames"), null, inkNamesPanel);
		tabbedPane.addTab(Loc.translate("cfssiteprefs.tab.surfaces"), null, specialSurfacesPanel);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(BorderLayout.CENTER, tabbedPane);

		return contentPanel;
	}

	/**
	 * The passed panel is ignored; both models reload from the config server and each fires a full
	 * data-changed event.
	 */
	public void RecallConfigPanel(JPanel aPanel)
	{
		((InkNamesModel) iInkNamesTable.getModel()).Recall();
		((SurfacesModel) iSurfacesTable.getModel()).Recall();
	}

	/**
	 * An open cell editor holds typed text that reaches the model only through stopCellEditing, so
	 * both edits are committed before the models are written; otherwise the last typed value would
	 * be lost.
	 */
	public String Consolidate() throws Exception
	{
		if (iInkNamesTable.isEditing() && iInkNamesTable.getCellEditor() != null)
			iInkNamesTable.getCellEditor().stopCellEditing();
		if (iSurfacesTable.isEditing() && iSurfacesTable.getCellEditor() != null)
			iSurfacesTable.getCellEditor().stopCellEditing();
		((InkNamesModel) iInkNamesTable.getModel()).Consolidate();
		((SurfacesModel) iSurfacesTable.getModel()).Consolidate();
		// Returns null on every path that does not throw; exceptions from the config server
		// propagate to the caller.
		return null;
	}

	/**
	 * Appends a placeholder row, then opens its first cell for editing so the user can type the
	 * name at once.
	 */
	private class AddInkNameHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			((InkNamesModel) iInkNamesTable.getModel()).addInkName();
			// Read after the insert, so the index is the new row; with three rows before,
			// getRowCount is 4 and row 3 is edited.
			iInkNamesTable.editCellAt(iInkNamesTable.getRowCount() - 1, 0);
		}
	}

	private class RemoveInkNamesHandler implements ActionListener
	{
		/**
		 * The selected view row indices are passed on unchanged as model rows.
		 */
		public void actionPerformed(ActionEvent e)
		{
			((InkNamesModel) iInkNamesTable.getModel()).removeInkNames(iInkNamesTable.getSelectedRows());
		}
	}

	/**
	 * Adds the ink-names tooltip to the cells of the second column.
	 */
	private static class InkNamesTableCellRenderer extends BG_TDefaultTableCellRenderer
	{
		public InkNamesTableCellRenderer()
		{
			super();
			setToolTipText(Loc.translate("cfssiteprefs.tip.inknames"));
		}
	}

	/**
	 * Adds the surface tooltip to the cells of the second column.
	 */
	private static class SurfaceTableCellRenderer extends BG_TDefaultTableCellRenderer
	{
		public SurfaceTableCellRenderer()
		{
			super();
			setToolTipText(Loc.translate("cfssiteprefs.tip.surface"));
		}
	}

	/**
	 * Holds rows as a Vector of two-element String arrays, {name, customized name}, and every cell
	 * is editable.
	 */
	private class InkNamesModel extends AbstractTableModel
	{
		private String iTableColumns[];
		private Vector iData;
		/**
		 * Set when the last Recall threw; Consolidate then skips writing.
		 */
		private boolean iRecallFailed;

		// ======================================================================================
		// ==                                   Initialisation                                 ==
		// ======================================================================================

		InkNamesModel()
		{
			// Column keys are translated, and each header gets a leading space.
			String s[] = { "Name", "CustomizedName" };
			iTableColumns = new String[s.length];
			for (int c = 0; c < s.length; c++)
				iTableColumns[c] = " " + Loc.translate("cfssiteprefs.col." + s[c]);

			Reset(true);
		}

		// ======================================================================================
		// ==                                  reset/init                                      ==
		// ======================================================================================

		void Reset(boolean aFireEvent)
		{
			iData = new Vector();
			if (aFireEvent)
				fireTableDataChanged();
		}

		// ======================================================================================
		// ==                                    All properties                                ==
		// ======================================================================================

		// column properties

		public int getColumnCount()
		{
			return iTableColumns.length;
		}

		public String getColumnName(int column)
		{
			return iTableColumns[column];
		}

		public boolean isCellEditable(int row, int column)
		{
			return true;
		}

		public Class<?> getColumnClass(int column)
		{
			return String.class;
		}

		// row properties

		public int getRowCount()
		{
			return iData.size();
		}

		public Object getValueAt(int row, int column)
		{
			String[] list = (String[]) iData.elementAt(row);
			return list[column];
		}

		public void setValueAt(Object value, int row, int column)
		{
			// Writes into the row's array in place, with no change event fired.
			String[] list = (String[]) iData.elementAt(row);
			String temp = (String) value;
			list[column] = temp;
		}

		// ======================================================================================
		// ==                                    All Add/remove actions                        ==
		// ======================================================================================

		void addInkName()
		{
			System.out.println("addInkName");

			// Placeholder values; adding two rows without renaming gives two "key" rows, which
			// Consolidate then stores as a single Hashtable entry.
			String[] list = new String[2];
			list[0] = "key";
			list[1] = "value";

			iData.addElement(list);
			int row = iData.size() - 1;
			fireTableRowsInserted(row, row);
		}

		void removeInkNames(int[] aRows)
		{
			// Commits the open edit into its current row before row indices shift.
			if (iInkNamesTable.isEditing() && iInkNamesTable.getCellEditor() != null)
			{
				iInkNamesTable.getCellEditor().stopCellEditing();
			}

			// remove from the highest index down so the remaining indices stay valid
			int rows[] = Arrays.copyOf(aRows, aRows.length);
			Arrays.sort(rows);
			// For a selection of {1, 3}, row 3 is removed first, then row 1; in ascending order,
			// removing row 1 would shift the old row 3 to index 2.
			for (int i = rows.length - 1; i >= 0; i--)
			{
				int row = rows[i];
				iData.removeElementAt(row);
				// One event per row, with that row's index at the time it is removed.
				fireTableRowsDeleted(row, row);
			}
		}

		// ======================================================================================
		// ==                                    All ToDisk actions                            ==
		// ======================================================================================

		void Consolidate() throws Exception
		{
			// After a failed Recall the table may not reflect stored data, so nothing is written.
			if (iData == null || iRecallFailed)
				return;

			// Later rows with the same name overwrite earlier ones, so a duplicate name keeps only
			// its last value; Hashtable also rejects null keys and values.
			Hashtable aTable = new Hashtable();
			for (Enumeration i = iData.elements(); i.hasMoreElements();)
			{
				String list[] = (String[]) i.nextElement();
				aTable.put(list[0], list[1]);
			}

			// Replaces the whole InkNames node with the table built from the current rows.
			Finder.getConfigServer().SetAt("Site Preferences/InkNames", aTable);
		}

		void Recall()
		{
			try
			{
				BG_TTree aSitePrefs = (BG_TTree) Finder.getConfigServer().Get("Site Preferences");
				// If the InkNames child returns null, the table starts empty.
				Hashtable aTable = (Hashtable) aSitePrefs.GetDataOfChild("InkNames", 47);
				if (aTable == null)
					aTable = new Hashtable();

				// Rows follow the Hashtable's key enumeration, so their order is neither insertion
				// order nor sorted.
				iData = new Vector(aTable.size());
				Enumeration keyEnum = aTable.keys();

				while (keyEnum.hasMoreElements())
				{
					String list[] = new String[2];
					list[0] = (String) keyEnum.nextElement();
					list[1] = (String) aTable.get(list[0]);
					iData.addElement(list);
				}
				iRecallFailed = false;
			}

			catch (Exception e)
			{
				e.printStackTrace();
				iRecallFailed = true;
			}

			finally
			{
				// If the exception came before iData was replaced, the previous rows stay; this
				// only guards against a null vector.
				if (iData == null)
					iData = new Vector();
			}

			// Fired on both success and failure, so the view always matches the current rows.
			fireTableDataChanged();
		}
	}

	/**
	 * Holds a fixed String array of {name, customized name} rows that only Recall replaces; it has
	 * no add or remove.
	 */
	private class SurfacesModel extends AbstractTableModel
	{
		private String iTableColumns[];
		private String[][] iData;
		private boolean iRecallFailed;

		// ======================================================================================
		// ==                                   Initialisation                                 ==
		// ======================================================================================

		SurfacesModel()
		{
			String s[] = { "Name", "CustomizedName" };
			iTableColumns = new String[s.length];
			for (int c = 0; c < s.length; c++)
				iTableColumns[c] = " " + Loc.translate("cfssiteprefs.col." + s[c]);

			Reset(true);
		}

		// ======================================================================================
		// ==                                  reset/init                                      ==
		// ======================================================================================

		void Reset(boolean aFireEvent)
		{
			iData = new String[0][0];
			if (aFireEvent)
				fireTableDataChanged();
		}

		// ======================================================================================
		// ==                                    All properties                                ==
		// ======================================================================================

		// column properties

		public int getColumnCount()
		{
			return iTableColumns.length;
		}

		public String getColumnName(int column)
		{
			return iTableColumns[column];
		}

		public boolean isCellEditable(int row, int column)
		{
			// The name column is read-only, so each row keeps the distinct key that Consolidate
			// writes it under.
			return column == 1 ? true : false;
		}

		public Class<?> getColumnClass(int column)
		{
			return String.class;
		}

		// row properties

		public int getRowCount()
		{
			return iData.length;
		}

		public Object getValueAt(int row, int column)
		{
			return iData[row][column];
		}

		public void setValueAt(Object value, int row, int column)
		{
			String temp = (String) value;
			// Writes in place, with no change event fired.
			iData[row][column] = temp;
		}

		// ======================================================================================
		// ==                                    All ToDisk actions                            ==
		// ======================================================================================

		void Consolidate() throws Exception
		{
			// Same rule as the ink names: after a failed Recall nothing is written.
			if (iData == null || iRecallFailed)
				return;

			Hashtable aTable = new Hashtable();
			for (int row = 0; row < iData.length; row++)
				aTable.put(iData[row][0], iData[row][1]);

			// Replaces the whole Surfaces node.
			Finder.getConfigServer().SetAt("Site Preferences/Surfaces", aTable);
		}

		void Recall()
		{
			try
			{
				BG_TTree aSitePrefs = (BG_TTree) Finder.getConfigServer().Get("Site Preferences");
				Hashtable aTable = (Hashtable) aSitePrefs.GetDataOfChild("Surfaces", 47);
				if (aTable == null)
				{
					aTable = new Hashtable();
					// Defaults used when no Surfaces node is returned; each of the six names maps
					// to itself.
					aTable.put("Front", "Front");
					aTable.put("F", "F");
					aTable.put("Back", "Back");
					aTable.put("B", "B");
					aTable.put("Front/Back", "Front/Back");
					aTable.put("F/B", "F/B");
				}

				// One row per table entry; with the defaults this is six rows of two columns.
				iData = new String[aTable.size()][2];

				int row = 0;
				Enumeration keyEnum = aTable.keys();
				while (keyEnum.hasMoreElements())
				{
					iData[row][0] = (String) keyEnum.nextElement();
					// Reads the value with the key just stored in column 0 of the same row.
					iData[row][1] = (String) aTable.get(iData[row][0]);
					row++;
				}
				iRecallFailed = false;
			}

			catch (Exception e)
			{
				e.printStackTrace();
				iRecallFailed = true;
			}

			finally
			{
				// On failure the previous array stays; this only guards against null.
				if (iData == null)
					iData = new String[0][0];
			}

			fireTableDataChanged();
		}
	}

	/**
	 * Registers the localization database once at class load; a failure is only printed, and
	 * loading continues.
	 */
	static
	{
		try
		{
			Loc.addDatabase("cfssiteprefs");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
