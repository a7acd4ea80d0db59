/*
 * Shows the assemblies of the currently selected stripping node as a two-column table: a localized
 * order label and an assembly template chooser that can be edited per row. The table model reads
 * straight from the shared STRIPPING_TOptionsModel, taking rows from its assemblies vector and
 * templates from its parallel assembly templates vector by row index. When the options model
 * reports a stripping node change, the panel passes the job scope mode to both choosers and makes
 * the table re-query the model.
 */
package com.ralletor.bg.print.stripping.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.print.impose.tgc.IMP_TAssemblyTemplateChooser;
import com.ralletor.bg.print.impose.tgc.IMP_TSpecialResource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Listens to the options model so that switching the stripping node rebuilds the rows and chooser
 * mode.
 */
public class STRIPPING_TAssemblyPanel extends JPanel implements PropertyChangeListener {

	protected STRIPPING_TOptionsModel iModel;

	/**
	 * Localization keys, translated once into the column headers when the table model is built.
	 */
	private static final String sColOrder = "stripping.column.AssemblyOrder";
	private static final String sColAssembly = "stripping.column.AssemblyTemplate";
	private JTable iTable;
	private AssemblyRenderer iAssemblyRenderer;
	/**
	 * The editor holds its own AssemblyRenderer, separate from iAssemblyRenderer, so both must
	 * receive every mode change.
	 */
	private AssemblyEditor iAssemblyEditor;


	public STRIPPING_TAssemblyPanel(STRIPPING_TOptionsModel aModel) {
		iModel = aModel;
		iModel.addPropertyChangeListener(this);
		layoutOnPanel();
	}

	void layoutOnPanel() {

		// The inner model reads data through getModel(), so iModel has to be assigned before this
		// runs, as the constructor does.
		iTable = new JTable(new STRIPPING_TAssembliesModel());
		AssemblyOrderRenderer tcr;

		TableColumn col1 = iTable.getColumnModel().getColumn(0);
		tcr = new AssemblyOrderRenderer();
		tcr.validate();
		col1.setCellRenderer(tcr);

		TableColumn col2 = iTable.getColumnModel().getColumn(1);
		iAssemblyRenderer = new AssemblyRenderer();
		col2.setCellRenderer(iAssemblyRenderer);
		iAssemblyEditor = new AssemblyEditor();
		col2.setCellEditor(iAssemblyEditor);
		// Column width and row height both come from the editor's chooser size, so a full chooser
		// fits in each row.
		col2.setPreferredWidth((int)iAssemblyEditor.getComponent().getPreferredSize().getWidth());
		iTable.setRowHeight((int)iAssemblyEditor.getComponent().getPreferredSize().getHeight());
		JScrollPane scrollPane = new JScrollPane(iTable);

		setLayout(new BorderLayout(6,6));
		add("Center", scrollPane);
	}

	/**
	 * Firing a data change makes the JTable ask again for the row count and every value, which now
	 * come from the newly selected node.
	 */
	private void updateTable() {
		((STRIPPING_TAssembliesModel)iTable.getModel()).recall();
	}

	/**
	 * Exceptions are printed and swallowed, so a failure leaves the table showing stale data.
	 */
	public void update() {
		try {
			iAssemblyRenderer.setMode(iModel.GetJobScopeMode());
			iAssemblyEditor.setMode(iModel.GetJobScopeMode());
			updateTable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void launch() {
	}

	STRIPPING_TOptionsModel getModel() {
		return iModel;
	}

	/**
	 * Only the stripping node number triggers a refresh, which setCurrentStrippingNodeIndex fires
	 * only when the index changes; all other properties are ignored.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String key = e.getPropertyName();
		try {
			if (key.equals("StrippingNodeNumber"))
				update();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// inner class to display an assembly template chooser in the table
	class AssemblyRenderer extends JPanel implements TableCellRenderer {

		/**
		 * Built with one special resource, the auto resource, as its extra choice.
		 */
		private IMP_TAssemblyTemplateChooser iChooser;

		public AssemblyRenderer() {
			super();
			initializeBorder();
			setLayout(new BorderLayout());
			build();
		}

		void setMode(String mode) {
			iChooser.setMode(mode);
		}

		String getMode() {
			return iChooser.getMode();
		}

		/**
		 * Adds 2 pixels of padding inside whatever border the panel already has.
		 */
		protected void initializeBorder() {
			setBorder(BorderFactory.createCompoundBorder(
					getBorder(),
					BorderFactory.createEmptyBorder(2,2,2,2)));
		}

		private void build() {
			IMP_TSpecialResource srcs[] = new IMP_TSpecialResource[1];
			srcs[0] = IMP_TSpecialResource.getAutoResource();

			iChooser= new IMP_TAssemblyTemplateChooser(srcs);
			iChooser.update(); // initialize value

			add(BorderLayout.NORTH,iChooser);
		}

		//AssemblyRenderer Specifics
		/*
		 * This method sets the AssemblyRenderer to display correct value (either Template or Auto)
		 */
		public void setValue(Object value) {
			System.out.println("AssemblyRenderer:setValue="+value);
			// Null clears the chooser; a String becomes a special resource with that name, for
			// example "Auto"; any other value is cast to BG_TURL and throws ClassCastException if
			// it is not one.
			if (value == null) {
				iChooser.setTemplate((IResource)null);
			} else if (value instanceof String) {
				IMP_TSpecialResource src = new IMP_TSpecialResource((String)value);
				iChooser.setTemplate(src);
			} else {
				iChooser.setTemplate(new FileResource((BG_TURL)value));
			}
		}

		/*
		 * This method returns whatever AssemblyRenderer is displaying so it then can be sent to the model/gui
		 */
		public Object getValue() {
			// Reverses setValue, giving a name for special resources and a URL for file resources,
			// so values round-trip through the templates vector; any other IResource type fails
			// the cast.
			IResource res = iChooser.getTemplate();
			if (res == null) {
				return null;
			} else if (res instanceof IMP_TSpecialResource) {
				return res.getName();
			} else {
				return ((FileResource)res).getURL();
			}
		}

		public IMP_TAssemblyTemplateChooser getChooser() {
			return iChooser;
		}

		/**
		 * One component paints every cell, so setValue must reset it for each cell before it is
		 * returned.
		 */
		public java.awt.Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
			setValue(value);
			return this;
		}

	}

	/**
	 * class AssemblyEditor.
	 * Needed by the underlying table to edit the cell.
	 */
	@SuppressWarnings("serial")
	class AssemblyEditor extends DefaultCellEditor {

		private AssemblyRenderer iAssemblyRenderer;

		public AssemblyEditor() {
			// The check box only satisfies the superclass constructor; editorComponent is replaced
			// next, and both editor methods below use it instead.
			super(new JCheckBox());
			iAssemblyRenderer = new AssemblyRenderer();
			editorComponent = iAssemblyRenderer;
			setClickCountToStart(1);
			// Any choice in the chooser ends editing at once, which makes the JTable call
			// getCellEditorValue and then setValueAt with the new template.
			iAssemblyRenderer.getChooser().addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e){
							fireEditingStopped();
						}
					}
			);
		}

		void setMode(String mode) {
			iAssemblyRenderer.setMode(mode);
		}

		String getMode() {
			return iAssemblyRenderer.getMode();
		}

		public Object getCellEditorValue(){
			return ((AssemblyRenderer)editorComponent).getValue();
		}

		public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			((AssemblyRenderer)editorComponent).setValue(value);
			return editorComponent;
		}
	}

	// inner class to display an assembly order in the table
	class AssemblyOrderRenderer extends JPanel implements TableCellRenderer {

		private JLabel iLabel;

		public AssemblyOrderRenderer() {
			super();
			setLayout(new BorderLayout());
			build();
		}

		private void build() {
			// Placeholder text, replaced on the first setValue.
			iLabel = new JLabel("testtesttest");
			add(BorderLayout.CENTER,iLabel);
		}

		/*
		 * This method sets the AssemblyOrderRenderer to display correct value
		 */
		public void setValue(Object value) {
			// The value is the assembly's order entry and must be a String; for example "2" is
			// shown as the translation of "stripping.assembly.order.2".
			if (value == null) {
				iLabel.setText("");
			} else{
				String text = (String)value;
				StringBuffer strB = new StringBuffer(80);
				strB.append("stripping.assembly.order.");
				strB.append(text);
				iLabel.setText(Loc.translate(strB.toString()));
			}
		}

		public java.awt.Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
			// Takes the table's font and colors, because a plain panel does not inherit them the
			// way the default renderer does.
			setFont(table.getFont());
			setForeground(table.getForeground());
			setBackground(table.getBackground());
			setValue(value);
			return this;
		}

	}

	// inner class to manage the JDF data as the model for the table
	@SuppressWarnings("serial")
	class STRIPPING_TAssembliesModel extends AbstractTableModel {

		// localized column names
		private String[] iTableColumns;

		STRIPPING_TAssembliesModel() {
			String[] columnNames = {
					Loc.translate(sColOrder),
					Loc.translate(sColAssembly),
			};

			iTableColumns = new String[columnNames.length];
			for (int i = 0; i < columnNames.length; i++) {
				iTableColumns[i] = columnNames[i];
			}
			reset(true);
		}

		public STRIPPING_TOptionsModel getOptionsModel() {
			return getModel();
		}

		public Vector getData() {
			return getOptionsModel().getAssemblies();
		}

		public Vector getAssemblyTemplates() {
			return getOptionsModel().getAssemblyTemplates();
		}

		void reset(boolean flag) {
			if (flag)
				fireTableDataChanged();
		}

		public int getColumnCount() {
			return iTableColumns.length;
		}

		public String getColumnName(int column) {
			return iTableColumns[column];
		}

		/**
		 * Only the template column can be edited; order labels are read-only.
		 */
		public boolean isCellEditable(int row, int column) {
			return (column == 1);
		}

		public Class getColumnClass(int column) {
			if (column == 0)
				return String.class;
			if(column == 1)
				return Object.class;

			return String.class;
		}

		/**
		 * Rows follow the current node's assemblies; when no data is cached the options model
		 * returns an empty vector, which gives 0 rows.
		 */
		public int getRowCount() {
			Vector data;
			if((data = getData()) == null)
				return 0;

			return data.size();
		}

		public Object getValueAt(int row, int column) {
			System.out.println("getValueAt "+row+" "+column);
			// Templates are matched to rows only by index, so a row past the end of the templates
			// vector shows as null.
			if (column == 1) { // for the assembly template - use the second vector inside the model!!!!
				Vector allAddInfo = getAssemblyTemplates();
				if(row < allAddInfo.size()) {
					return allAddInfo.elementAt(row);
				} else
					return null;
			}
			// for everything else - get the map of the row and return the value for some key
			Vector data;
			if((data = getData()) == null)
				return null;

			if(row >= data.size())
				return null;

			Hashtable altItem = (Hashtable)getData().elementAt(row);

			// The Order entry of the row's assembly hashtable fills column 0.
			if(column == 0)
				return altItem.get(STRIPPING_TOptionsModel.sAssemblyOrderKey);
			else
				return altItem;

		}

		public void setValueAt(Object value, int row, int column) {
			// for the assembly template - use the second vector inside the model!!!!
			if(column > 0) {
				Vector allAddInfo = getAssemblyTemplates();
				// validateTicket sizes this vector to the assembly count, but another stripping node
				// may show more rows; the vector grows to fit the row.
				if (row >= allAddInfo.size())
					allAddInfo.setSize(row + 1);
				allAddInfo.setElementAt(value,row);
			}
			else {
				getData().setElementAt(value,row);
			}
		}

		/**
		 * Called by updateTable after a node switch; the columns stay the same, and only the rows
		 * are re-read.
		 */
		void recall() {
			fireTableDataChanged();
		}
	}

}
