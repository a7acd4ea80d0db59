/*
 * A configuration plug-in that edits two string-to-string maps held by the config server under
 * "Site Preferences": InkNames and Surfaces. GetConfigPanel builds the UI once, with a tab per map
 * and each table backed by its own model. RecallConfigPanel loads both maps into the models, and
 * Consolidate first commits any cell still being edited and then writes each map back whole. Both
 * methods use the tables, so the panel must be created before either is called. A model whose last
 * recall threw skips its write, so a failed load never replaces the stored map with a partial or
 * empty one.
 */
package com.ralletor.bg.core.server.siteprefs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

// Site Preferences
//  |-- InkNames
//  |   |-- Key 1 -> Value 1
//  |-- Surfaces
//      |-- Key 1 -> Value 1
// 
public class CFS_TSitePrefs extends CFS_TDefaultDummyPlugIn
{

	static {
		// Runs once at class load, before any constructor calls Loc.translate; a failure is
		// printed and loading continues.
		try { Loc.addDatabase("cfssiteprefs"); }
		catch (Exception exc) {exc.printStackTrace();}
	}

	private JPanel		iPanel;
	private JTable		iInkNamesTable;
	private JTable		iSurfacesTable;
	private JButton		iAddButton;
	private JButton		iRemoveButton;

	public CFS_TSitePrefs() {

		super(Loc.translate("cfssiteprefs.caption.SitePreferences"));

		// Any Throwable here is printed and construction continues; Recall later reads the same
		// branch through Get.
		try	{ Finder.getConfigServer().BranchAt("Site Preferences"); }
		catch (Throwable exc) {exc.printStackTrace();}

	}

	/**
	 * Built lazily and cached, so every call returns the same panel and the table fields stay set.
	 */
	public JPanel GetConfigPanel() {
		if (iPanel == null) iPanel = CreateConfigPanel();
		return iPanel;
	}

	JPanel CreateConfigPanel() {

		iInkNamesTable = new JTable(new CFS_TInkNamesModel());
		iInkNamesTable.setRowSelectionAllowed(false);
		iInkNamesTable.setColumnSelectionAllowed(false);
		iInkNamesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				// Reacts only once a selection change has settled, not on each intermediate event
				// during a drag.
				if (evt.getValueIsAdjusting()) return;
				ListSelectionModel model = (ListSelectionModel)evt.getSource();
				iRemoveButton.setEnabled(!model.isSelectionEmpty());
			}
		});
		iInkNamesTable.getColumnModel().getColumn(1).setCellRenderer(new CR1());
		JScrollPane scrollPane = new JScrollPane(iInkNamesTable);

		JPanel p = new JPanel();
		p.setLayout(new GridLayout(1,2));
		iAddButton = new JButton(Loc.translate("cfssiteprefs.caption.Add"));
		iAddButton.addActionListener(new AddListener());
		p.add(iAddButton);
		iRemoveButton = new JButton(Loc.translate("cfssiteprefs.caption.Remove"));
		iRemoveButton.addActionListener(new RemoveListener());
		// A new table has an empty selection, so Remove starts disabled until a row is selected.
		iRemoveButton.setEnabled(!iInkNamesTable.getSelectionModel().isSelectionEmpty());
		p.add(iRemoveButton);
		
		JPanel p0 = new JPanel();
		p0.setBorder(new EmptyBorder(10,10,10,10));
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		p0.setLayout(gridbag);
		// The table's scroll pane in row 0 takes all extra space; the button row in row 1 keeps
		// its preferred size. setConstraints copies the constraints, so the later changes and the
		// 2-pixel top inset affect only the buttons.
		c.gridx		= 0;
		c.gridy		= 0;
		c.weightx	= 1;
		c.weighty	= 1;
		c.fill		= GridBagConstraints.BOTH;
		gridbag.setConstraints(scrollPane, c);
		p0.add(scrollPane);
		c.gridx		= 0;
		c.gridy		= 1;
		c.weightx	= 0;
		c.weighty	= 0;
		c.fill		= GridBagConstraints.NONE;
		c.insets	= new Insets(2,0,0,0);
		gridbag.setConstraints(p, c);
		p0.add(p);

		iSurfacesTable = new JTable(new CFS_TSurfacesModel());
		iSurfacesTable.setRowSelectionAllowed(true);
		iSurfacesTable.setColumnSelectionAllowed(false);
		iSurfacesTable.getColumnModel().getColumn(1).setCellRenderer(new CR2());
		JScrollPane scrollPane1 = new JScrollPane(iSurfacesTable);
		JPanel p1 = new JPanel();
		p1.setLayout(new BorderLayout());
		p1.add("Center", scrollPane1);
		p1.setBorder(new EmptyBorder(10,10,10,10));

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(Loc.translate("cfssiteprefs.tab.inknames"), null, p0);
		tabbedPane.addTab(Loc.translate("cfssiteprefs.tab.surfaces"), null, p1);

		JPanel p2 = new JPanel(new BorderLayout());
		p2.add("Center", tabbedPane);

		return p2;
	}

	/**
	 * Reloads both models from the config server, discarding any unsaved edits in the tables.
	 */
	public void RecallConfigPanel(JPanel pane) {
		((CFS_TInkNamesModel)iInkNamesTable.getModel()).Recall();
		((CFS_TSurfacesModel)iSurfacesTable.getModel()).Recall();
	}

	/**
	 * Stopping an active editor first pushes its pending text into the model; otherwise a value
	 * typed but not yet confirmed would be left out of the save. Always returns null.
	 */
	public String Consolidate() throws Exception {
		if (iInkNamesTable.isEditing() && iInkNamesTable.getCellEditor() != null)
			iInkNamesTable.getCellEditor().stopCellEditing();
		if (iSurfacesTable.isEditing() && iSurfacesTable.getCellEditor() != null)
			iSurfacesTable.getCellEditor().stopCellEditing();
		((CFS_TInkNamesModel)iInkNamesTable.getModel()).Consolidate();
		((CFS_TSurfacesModel)iSurfacesTable.getModel()).Consolidate();

		return null;
	}

	/**
	 * Appends a placeholder row, then opens the editor on its key cell; getRowCount() - 1 is the
	 * row just added.
	 */
	class AddListener implements ActionListener {
		public void actionPerformed(ActionEvent evt)
		{
			((CFS_TInkNamesModel)iInkNamesTable.getModel()).addInkName();
			// start editing the key of the row just added
			iInkNamesTable.editCellAt(iInkNamesTable.getRowCount() - 1, 0);
		}
	}

	/**
	 * getSelectedRow returns -1 when nothing is selected, and removeInkName ignores negative rows.
	 */
	class RemoveListener implements ActionListener {
		public void actionPerformed(ActionEvent evt)
		{ ((CFS_TInkNamesModel)iInkNamesTable.getModel()).removeInkName(iInkNamesTable.getSelectedRow()); }
	}

	/**
	 * Same rendering as the default, plus a localized tooltip; installed on column 1 only.
	 */
	class CR1 extends DefaultTableCellRenderer
	{
		public CR1() 
		{ super(); setToolTipText(Loc.translate("cfssiteprefs.tip.inknames")); }
	}

	class CR2 extends DefaultTableCellRenderer
	{
		public CR2() 
		{ super(); setToolTipText(Loc.translate("cfssiteprefs.tip.surface")); }
	}

	/**
	 * Rows are String[2] pairs {key, value} in a Vector, and both columns are editable, so keys
	 * can be renamed as well as rows added and removed.
	 */
	class CFS_TInkNamesModel extends AbstractTableModel
	{
		private String [] iTableColumns;
		private Vector    iData;
		private boolean   iRecallFailed;

		CFS_TInkNamesModel() {
			super();
			// Header texts are localized from these suffixes and prefixed with a space.
			String columns[] = { "Name", "CustomizedName" };
			int i;
			iTableColumns = new String[columns.length];
			for (i = 0; i < columns.length; i++)
				iTableColumns[i] = " " + Loc.translate("cfssiteprefs.col."+columns[i]);
			Reset(true);
		}

		void Reset(boolean doFire) {
			iData = new Vector();
			if (doFire) fireTableDataChanged();
		}

		public int getColumnCount() { return iTableColumns.length; }
		public String getColumnName(int column) { return iTableColumns[column]; }
		public boolean isCellEditable(int r, int c) { return true; }
		public Class getColumnClass(int c) { return String.class; }
		public int getRowCount() { return iData.size(); }

		public Object getValueAt(int row, int col) { return ((String[])iData.elementAt(row))[col]; }
		public void setValueAt(Object value, int row, int col) { ((String[])iData.elementAt(row))[col] = (String)value; }

		void addInkName() {
			System.out.println("addInkName");
			// Placeholder texts the user is expected to overwrite.
			String [] empty = { "key", "value"  };
			iData.addElement(empty);
			fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
		}

		void removeInkName(int row) {
			System.out.println("removeInkName "+row);
			if (row < 0) return;
			iData.removeElementAt(row);
			fireTableRowsDeleted(row, row);
		}

		/**
		 * Rows are put in order, so a duplicate key keeps the later row: rows ("A","x") then
		 * ("A","y") store only A -> y. The map replaces the stored InkNames entirely.
		 */
		void Consolidate() throws Exception {
			if (iData == null || iRecallFailed) return;
			Hashtable h = new Hashtable();
			Enumeration elements = iData.elements();
			while (elements.hasMoreElements()) {
				String s[] = (String[])elements.nextElement();
				h.put(s[0], s[1]);
			}
			Finder.getConfigServer().SetAt("Site Preferences/InkNames", h);
		}

		void Recall() {
			try {
				// A missing InkNames entry is treated as an empty map. Row order follows Hashtable
				// key enumeration, not the order in which entries were saved.
				Hashtable h = (Hashtable)((BG_TTree)Finder.getConfigServer().Get("Site Preferences")).GetDataOfChild("InkNames", 47);
				if (h == null) h = new Hashtable();
				iData = new Vector(h.size());
				Enumeration e = h.keys();
				while (e.hasMoreElements()) {
					String[] s = new String[2];
					s[0] = (String)e.nextElement();
					s[1] = (String)h.get(s[0]);
					iData.addElement(s);
				}
				// The flag is cleared only after a full successful load; on failure it stays set
				// and Consolidate will not write.
				iRecallFailed = false;
			}
			catch (Throwable exc) { exc.printStackTrace(); iRecallFailed = true; }
			finally {
				// Keeps iData non-null, so getRowCount and the table still work after a failure.
				if (iData == null) iData = new Vector();
			}
			// Fired on both success and failure, so the table always redraws from whatever iData
			// now holds.
			fireTableDataChanged();
		}
		
	}

	/**
	 * Rows come only from the stored or default map and live in a fixed-size array; there is no
	 * add or remove.
	 */
	class CFS_TSurfacesModel extends AbstractTableModel
	{
		private String [] iTableColumns;
		private String [][]iData;
		private boolean   iRecallFailed;

		CFS_TSurfacesModel() {
			super();
			String columns[] = { "Name", "CustomizedName" };
			int i;
			iTableColumns = new String[columns.length];
			for (i = 0; i < columns.length; i++)
				iTableColumns[i] = " " + Loc.translate("cfssiteprefs.col."+columns[i]);
			Reset(true);
		}

		void Reset(boolean doFire) {
			iData = new String [0] [0];
			if (doFire) fireTableDataChanged();
		}

		public int getColumnCount() { return iTableColumns.length; }
		public String getColumnName(int column) { return iTableColumns[column]; }
		/**
		 * Only the customized name is editable, so keys stay as loaded.
		 */
		public boolean isCellEditable(int r, int c) { return c == 1; }
		public Class getColumnClass(int c) { return String.class; }
		public int getRowCount() { return iData.length; }

		public Object getValueAt(int row, int col) { return iData[row][col]; }
		public void setValueAt(Object value, int row, int col) { iData[row][col] = (String)value; }

		/**
		 * Writes every row as key -> customized name, replacing the stored Surfaces map.
		 */
		void Consolidate() throws Exception {
			if (iData == null || iRecallFailed) return;
			Hashtable h = new Hashtable();
			for (int i = 0; i < iData.length; i++)
				h.put(iData[i][0], iData[i][1]);
			Finder.getConfigServer().SetAt("Site Preferences/Surfaces", h);
		}

		void Recall() {
			try {
				Hashtable h = (Hashtable)((BG_TTree)Finder.getConfigServer().Get("Site Preferences")).GetDataOfChild("Surfaces", 47);
				// With nothing stored, six identity mappings are shown; they are saved by the next
				// Consolidate.
				if (h == null) {
					h = new Hashtable();
					h.put("Front", "Front");
					h.put("F", "F");
					h.put("Back", "Back");
					h.put("B", "B");
					h.put("Front/Back", "Front/Back");
					h.put("F/B", "F/B");
				}
				// Sized to the map, so i ends at h.size() and every row is filled, in key
				// enumeration order.
				iData = new String[h.size()][2];
				int i = 0;
				Enumeration e = h.keys();
				while (e.hasMoreElements()) {
					iData[i][0] = (String)e.nextElement();
					iData[i][1] = (String)h.get(iData[i][0]);
					i++;
				}
				iRecallFailed = false;
			}
			catch (Throwable exc) { exc.printStackTrace(); iRecallFailed = true; }
			finally {
				if (iData == null) iData = new String[0][0];
			}
			fireTableDataChanged();
		}
		
	}

}
