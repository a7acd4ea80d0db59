/*
 * Provides an admin configuration panel for editing a fixed-size table that pairs ink short names
 * with full names, stored under "Resources/Modules/DCSWRAP/Default" on the configuration server.
 * GetConfigPanel builds the panel once and caches it. CreateConfigPanel also sets the table field
 * that RecallConfigPanel and Consolidate read, so the panel must exist before either is called.
 * RecallConfigPanel copies the stored dictionary into the table rows and blanks the rest.
 * Consolidate reads the rows back, keeps those where both cells are filled, and writes them as one
 * Hashtable after calling BranchAt on each parent path.
 */
package com.ralletor.bg.core.io.dcswrap.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class CFS_TDcsWrap extends CFS_TDefaultDummyPlugIn {

	/**
	 * Row count of the ink table. AllocInkTable, the blank-filling loop in RecallConfigPanel and
	 * the save loop in Consolidate all run up to this value.
	 */
	private int iNumberOfInksMax = 20;
	private JPanel iPanel;
	private BG_TTable iTableInksDefinition;

	//
	// Localization
	//
	static {

		// Registers the localization database when the class loads, before the constructor and
		// table model call Loc.translate with cfsdcswrap keys.
		Loc.addDatabase("cfs_dcswrap");
	}

	//
	// Misc.
	//
	protected Object[][] AllocInkTable() {
		// Builds iNumberOfInksMax rows of two empty strings, which fixes the model's row count.
		// Each row is its own array, so no cells are shared between rows.
		Object[][] lResult;
		Object[] lVal;

		lResult = new Object[iNumberOfInksMax][];
		for (int i = 0; i < iNumberOfInksMax; i++) {

			lVal = new Object[2];
			lVal[0] = "";
			lVal[1] = "";
			lResult[i] = lVal;
		}
		return lResult;
	}

	//
	// Inner classes
	//
	public class InksTableCellRenderer extends BG_TDefaultTableCellRenderer {

		public java.awt.Component getTableCellRendererComponent(JTable table,
		                                                        Object value,
		                                                        boolean isSelected,
		                                                        boolean hasFocus,
		                                                        int row,
		                                                        int column) {
			java.awt.Component lResult;

			lResult = super
			.getTableCellRendererComponent(table,
			                               value,
			                               isSelected,
			                               hasFocus,
			                               row,
			                               column);

			// Column 0 (short name) is centered and column 1 (full name) is left-aligned. The cast
			// relies on the superclass returning a JLabel.
			if (column == 0)
				((JLabel)lResult).setHorizontalAlignment(SwingConstants.CENTER);
			else
				((JLabel)lResult).setHorizontalAlignment(SwingConstants.LEFT);

			return (lResult);
		}
	}

	//
	// Life cycle
	//
	public CFS_TDcsWrap() {
		super(Loc.translate("cfsdcswrap.caption.DcsWrap"));
	}

	//
	// IPlugIn
	//
	public String GetLicense() {
		return ("flcreatedcs");
	}

	public boolean IsClassic() {
		return (true);
	}

	//
	// CFS's plugin methods
	//
	public CFS_IPlugIn.AccessLevel GetAccessLevel() {
		return (CFS_IPlugIn.AccessLevel.ADMIN);
	}

	public JPanel GetConfigPanel() {
		// Creates the panel on the first call and returns that same instance afterwards.
		if (iPanel == null) {
			iPanel = CreateConfigPanel();
		}
		return (iPanel);
	}

	public JPanel CreateConfigPanel() {
		JPanel lResult;
		BG_TTitledContainer lTitledContainer;
		BG_TScrollPane lScrollPane;
		TableColumn lColumn;
		TableColumn lColumn2;

		// Inks
		iTableInksDefinition = new BG_TTable();
		iTableInksDefinition.setColumnModel(iTableInksDefinition.getColumnModel());
		iTableInksDefinition.setModel(new InksTableModel());
		for (int i = 0; i < iTableInksDefinition.getModel().getColumnCount(); i++) {

			iTableInksDefinition.setSortable(i, false);
		}
		lScrollPane = new BG_TScrollPane(iTableInksDefinition);
		lTitledContainer = new BG_TTitledContainer(Loc.translate("cfsdcswrap.caption.Inks"), lScrollPane);
		// Looks up both columns by their header names. The short-name column is capped at 80
		// pixels, and the full-name column takes the remaining width.
		lColumn = iTableInksDefinition.getColumn(iTableInksDefinition.getColumnName(0));
		lColumn2 = iTableInksDefinition.getColumn(iTableInksDefinition.getColumnName(1));
		lColumn.setMinWidth(0);
		lColumn.setMaxWidth(80);
		lColumn.setPreferredWidth(80);
		lColumn.setCellRenderer(new InksTableCellRenderer());
		lColumn2.setCellRenderer(new InksTableCellRenderer());

		lResult = new JPanel();
		lResult.setOpaque(false);
		lResult.setLayout(new BorderLayout());
		lResult.add(lTitledContainer, BorderLayout.CENTER);

		return (lResult);
	}

	public void RecallConfigPanel(JPanel iPanel) {
		Dictionary lDicDefInks;
		Enumeration lEnuMasterInks, lEnuDefInks;

		try {
			// Reads the dictionary that Consolidate saved as the Default child of the DCSWRAP
			// branch.
			lDicDefInks = (Dictionary) ((BG_TTree)Finder.getConfigServer().Get("Resources/Modules/DCSWRAP")).GetDataOfChild("Default", 47);
			int i = 0;

			// Keys and values of the same dictionary are walked in step, so each row pairs a key
			// with its own value.
			lEnuMasterInks = lDicDefInks.keys();
			lEnuDefInks = lDicDefInks.elements();
			while (lEnuDefInks.hasMoreElements() && lEnuMasterInks.hasMoreElements()) {
				iTableInksDefinition.setValueAt(lEnuMasterInks.nextElement().toString(), i, 0);
				iTableInksDefinition.setValueAt(lEnuDefInks.nextElement().toString(), i, 1);
				i++;
			}
			// Clears the rows after the last loaded entry so values from an earlier recall do not
			// remain. For example, 3 stored inks fill rows 0–2, and rows 3–19 are blanked.
			for (; i < iNumberOfInksMax; i++) {
				iTableInksDefinition.setValueAt("", i, 0);
				iTableInksDefinition.setValueAt("", i, 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null on success. Failures are printed and rethrown to the caller.
	 */
	public String Consolidate() throws Exception {
		String lResult;

		lResult = null;
		try {
			CFS_TProxy lCFSProxy;
			Hashtable lHashtable;

			lCFSProxy = Finder.getConfigServer();
			lHashtable = new Hashtable();

			// Commits an in-progress cell edit so the value still being typed is included in the
			// save.
			if (iTableInksDefinition.isEditing()) {
				iTableInksDefinition.getCellEditor().stopCellEditing();
			}

			for (int i = 0; i < iNumberOfInksMax; i++) {
				// A row is kept only when both cells are non-null and non-blank after trimming.
				// Half-filled rows are dropped.
				if (iTableInksDefinition.getValueAt(i, 0) != null &&
				    iTableInksDefinition.getValueAt(i, 1) != null &&
				    !iTableInksDefinition.getValueAt(i, 0).toString().trim().isEmpty() &&
				    !iTableInksDefinition.getValueAt(i, 1).toString().trim().isEmpty()) {
					// Short names are trimmed and lower-cased to form the key, so rows ("Cy
					// ","Cyan") and ("cy","C2") both map to key "cy", and the later row's "C2"
					// wins.
					lHashtable.put(iTableInksDefinition.getValueAt(i, 0).toString().toLowerCase().trim(), iTableInksDefinition.getValueAt(i, 1).toString().trim());
				}
			}
			lCFSProxy.BranchAt("Resources");
			lCFSProxy.BranchAt("Resources/Modules");
			lCFSProxy.BranchAt("Resources/Modules/DCSWRAP");
			// Writes the whole Hashtable as the Default value, so rows cleared in the table are
			// absent from what is stored.
			lCFSProxy.SetAt("Resources/Modules/DCSWRAP/Default", lHashtable);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		return (lResult);
	}

	//
	// Inner classes 'table models'
	//
	private class InksTableModel extends DefaultTableModel {

		/**
		 * Both columns hold strings. getColumnClass indexes this array directly, so only column
		 * indexes 0 and 1 are valid.
		 */
		private Class<?>[] types = new Class[]
		{
		String.class, String.class
		};

		//
		// Life cycle
		//
		InksTableModel() {
			// Seeds the model with the blank rows from the outer class's AllocInkTable and two
			// translated column headers.
			super(AllocInkTable(),
			      new String[]{Loc.translate("cfsdcswrap.caption.InksTable.ShortName"),
				      Loc.translate("cfsdcswrap.caption.InksTable.FullName")});
		}

		//
		// DefaultTableModel
		//
		public Class<?> getColumnClass(int columnIndex) {
			return (types[columnIndex]);
		}

		/**
		 * Every cell is editable, including the short-name column that becomes the stored keys.
		 */
		public boolean isCellEditable(int row, int col) { return (true); }
	}
}
