package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Panel to show overall FRMT result
 */
public class FRMT_SummaryPanel extends JPanel {

	/**
	 * Unique serialization ID.
	 */
	private static final long serialVersionUID = 1L;
	
	private FlexRipMigrationToolModel iModel;

	private TaskTableModel iTableModel;
	private JTable iTable;
	
	/**
	 * Constructor
	 * @param pModel
	 */
	public FRMT_SummaryPanel(FlexRipMigrationToolModel pModel){
		// BorderLayout lets the scroll pane added in CENTER fill the whole panel.
		super(new BorderLayout());
		this.iModel = pModel;
		// The table model must exist before the listener is registered, because events go straight
		// to iTableModel.
		this.initialize();
		
		// add listener to the model
		this.iModel.addPropertyChangeListener(new TasksListener());
	}
	
	/**
	 * Sorts on column 0, whose cells hold JLabels. getRowSorter() is non-null only because auto
	 * row sorting is switched on during initialize.
	 */
	public void sortData(){
		// sort the rows of the table by status, descending
		DefaultRowSorter sorter = ((DefaultRowSorter)iTable.getRowSorter());
		ArrayList list = new ArrayList();
		list.add( new RowSorter.SortKey(0, SortOrder.DESCENDING) );
		sorter.setSortKeys(list);
		sorter.sort();
	}
	
	/**
	 * Initialise the panel
	 */
	private void initialize(){
		
		// Non-opaque so the parent's background shows through, together with the scroll pane
		// below.
		this.setOpaque(false);
		
		// Create the table model (initialise header)
		this.iTableModel = new TaskTableModel();
		
		// Create the table
		this.iTable = new JTable(iTableModel);
		this.iTable.setRowSelectionAllowed(false);
		this.iTable.setFocusable(false);
		this.iTable.setColumnSelectionAllowed(false);
		// Required by sortData, which casts the sorter and would fail with a null sorter without
		// this.
		this.iTable.setAutoCreateRowSorter(true);
		this.iTable.getTableHeader().setReorderingAllowed(false);
		// Column 0 stores JLabels. This renderer hands them back as they are, so it must stay
		// bound to that column.
		this.iTable.getColumnModel().getColumn(0).setCellRenderer(new TaskTableRenderer());
		this.iTable.getColumnModel().getColumn(0).setMaxWidth(45);
		this.iTable.getColumnModel().getColumn(0).setMinWidth(45);
		this.iTable.getColumnModel().getColumn(1).setMinWidth(50);
		this.iTable.getColumnModel().getColumn(2).setMinWidth(70);
		this.iTable.getColumnModel().getColumn(3).setMinWidth(80);
		this.iTable.getColumnModel().getColumn(3).setPreferredWidth(300);
		
		// Create Scroll Pane for the table
		JScrollPane scrollPane = new JScrollPane(this.iTable);
		scrollPane.setOpaque(false);
		
		// Add components to the panel.
		this.add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Get the icon image to be shown in front a task status
	 * @param pTask Task for which the status is looked for
	 * @return Image icon to be shown
	 */
	private ImageIcon getIcon(FRMT_Task pTask ){

		// TODO at the moment, we're getting the icon every time, but this should be cached
		// the following code depends on the working directory
		String pathName = System.getProperty("user.dir");
		
		ImageIcon icon;
		// Must not be null. Tasks start as unknown, so only a null passed to setStatus breaks
		// this. Any unmatched status falls through to the gray icon.
		String pStatus = pTask.getStatus();
		
		// pick correct icon, depending on the status
		if( pStatus.equals(FRMT_Feature.supportStatus.supported.toString())){
			icon = new ImageIcon(pathName+"/circle_green.png");
		} else if( pStatus.equals(FRMT_Feature.supportStatus.needsAction.toString())){
			icon = new ImageIcon(pathName+"/circle_orange.png");
		} else if( pStatus.equals(FRMT_Feature.supportStatus.unsupported.toString())){
			icon = new ImageIcon(pathName+"/circle_red.png");
		} else {
			icon = new ImageIcon(pathName+"/circle_gray.png");
		}

		return icon;
	}

	/**
	 * JTable Model with predefined Columns and Rows
	 */
	class TaskTableModel extends DefaultTableModel {

		
		/**
		 * Unique serialisation ID.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * Definiion of the column headings.
		 */
		private final String[] sHeaders = { "Status", "Host", "Task", "Status Details" };

		/**
		 * Constructor - adds name to each column of the table.
		 */
		public TaskTableModel() 	{

			for (String header : sHeaders) {
				this.addColumn(header);
			}
		}

		/**
		 * Add a row for the given task.
		 * @param pTask Task to add
		 */
		public void appendTask(FRMT_Task pTask){

			// The icon file is resolved against the working directory for every row added.
			ImageIcon icon = getIcon(pTask);
			
			// Place data in a table
			Object[] rowData = new Object[] {new JLabel(icon),
											" "+pTask.getHostName().toLowerCase(),
											" "+pTask.getTaskType(),
											" "+pTask.getGUIStatus()
											};

			this.addRow(rowData);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// The table is read-only. Rows change only through model events.
			return false;
		}

	}


	////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Class to display icon in table cell
	 */
	class TaskTableRenderer extends DefaultTableCellRenderer {
		
		private static final long serialVersionUID = 1L;


		public TaskTableRenderer() {
			
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// the value is passed on as a JLabel and as such returned.
			if (value instanceof JLabel) 	{
				// The stored label is returned as is, so no selection or focus highlighting
				// applies. Selection is disabled anyway.
				return (JLabel) value;
			}
			// a String value will be handled by the DefaultTableCellRenderer.
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}

	}

	////////////////////////////////////////////////////////////////////////////////////
	/**
	 *	Listener to tasks changes
	 */
	class TasksListener implements PropertyChangeListener {

		/**
		 * When a task get updated
		 */
		@Override
		public void propertyChange(PropertyChangeEvent pEvent) {
			
			// Only add and update events are handled. Other property names are ignored.
			if( pEvent.getPropertyName().equals(FlexRipMigrationToolModel.sAddTask)){
				FRMT_Task newTask = (FRMT_Task) pEvent.getNewValue();
				iTableModel.appendTask(newTask);
			} else if( pEvent.getPropertyName().equals(FlexRipMigrationToolModel.sUpdateTask)){
				// when a task status is updated, find the correct row, and update the icon with the 
				// corresponding color. Then update the status.
				FRMT_Task task = (FRMT_Task) pEvent.getNewValue();
				// For updates, the old value carries the model row index, not a previous task. The
				// row is used directly on the model, so view sorting does not shift it.
				int row = (Integer)pEvent.getOldValue();
				
				// get the new GUI status for the task
				String statusDetails = task.getGUIStatus();

				// get the new Icon
				ImageIcon icon = getIcon(task);				

				// set the new values
				iTableModel.setValueAt(new JLabel(icon), row, 0);
				iTableModel.setValueAt(" "+statusDetails, row, 3);
			}
		}
	}
}
