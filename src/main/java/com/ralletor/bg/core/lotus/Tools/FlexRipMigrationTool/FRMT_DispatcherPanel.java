/*
 * Lists dispatchers in a sortable, read-only, single-selection table filled from the shared tool
 * model. Each property change named by the model's dispatchers property carries one dispatcher,
 * which is appended as a row with a grey icon. Selecting a row maps the view index back to the
 * model index and asks the model to show that dispatcher's details; an empty selection passes -1.
 */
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
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class FRMT_DispatcherPanel extends JPanel{

		private static final long serialVersionUID = 1L;
		
		private FlexRipMigrationToolModel iModel;

		private DispatcherTableModel iTableModel;
		private JTable iTable;
	
		public FRMT_DispatcherPanel(FlexRipMigrationToolModel model) {
			super(new BorderLayout());
			iModel = model;
			initialize();
			iModel.addPropertyChangeListener(new DispatcherListener());
		}	
		
		public void updateDetailsPanel() {
			int row = iTable.getSelectedRow();
			if(row>-1) {
				// The sorter can reorder rows, so the view index is converted before it goes to
				// the model; after a descending sort, view row 0 may be model row 2.
				row = iTable.convertRowIndexToModel(row);
				iModel.showDispatcherDetails(row);
			} else {
				iModel.showDispatcherDetails(-1);
			}
		}
		
		/**
		 * Sorts descending on column 0, headed Status, which holds the icon labels; the cast
		 * relies on the auto-created row sorter, which is a DefaultRowSorter.
		 */
		public void sortData() {
			 // sort on the status column, descending
			 DefaultRowSorter sorter = ((DefaultRowSorter)iTable.getRowSorter());
			 ArrayList list = new ArrayList();
			 
			 list.add( new RowSorter.SortKey(0, SortOrder.DESCENDING) );
			 
			 sorter.setSortKeys(list);
			 sorter.sort();
		}
		private void initialize() {
			setOpaque(false);		 

			 iTableModel = new DispatcherTableModel();
			 iTable = new JTable( iTableModel );
			 iTable.setRowSelectionAllowed(true);
			 iTable.setFocusable(false);
			 iTable.setColumnSelectionAllowed(false);
			 // Needed by sortData, which casts the table's row sorter.
			 iTable.setAutoCreateRowSorter(true);
			 iTable.getTableHeader().setReorderingAllowed(false);
			 

			 // Column 0 holds JLabel objects, so it needs the renderer that returns them as
			 // components; the two width limits fix it at 45 pixels.
			 iTable.getColumnModel().getColumn(0).setCellRenderer(new DispatcherTableRenderer());
			 iTable.getColumnModel().getColumn(0).setMaxWidth(45);
			 iTable.getColumnModel().getColumn(0).setMinWidth(45);
			 iTable.getColumnModel().getColumn(1).setMinWidth(50); 
			 iTable.getColumnModel().getColumn(2).setMinWidth(50); 
			 iTable.getColumnModel().getColumn(3).setMinWidth(70); 
			 iTable.getColumnModel().getColumn(4).setMinWidth(70); 
			 iTable.getColumnModel().getColumn(5).setMinWidth(100); 
			
			 ListSelectionModel selectionModel = iTable.getSelectionModel();
		     selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		     // Every selection change, including clearing it, refreshes the details through the
		     // model.
		     selectionModel.addListSelectionListener(new ListSelectionListener() {
		           
		        @Override
		        public void valueChanged(ListSelectionEvent e) {
		        	updateDetailsPanel();
  	        }
		     });
			 
		     JScrollPane pane = new JScrollPane(iTable);
			 pane.setOpaque(false);
			 this.add(pane,BorderLayout.CENTER);
		}
		
		class DispatcherTableModel extends DefaultTableModel 
		{
			private static final long serialVersionUID = 1L;
			private final String[] sHeaders = {"Status", "Host", "Flavor", "Name", "Dispatcher", "Status Details"};
			private String iIconGrey;
			
			public DispatcherTableModel() {
				super();
				for(String header : sHeaders) {
					addColumn(header); 
				}
				
				// The icon file is looked up in the process's working directory, so the icon shows
				// only when circle_gray.png is there.
				String path = System.getProperty("user.dir");
				iIconGrey = path+"/circle_gray.png";
			}
			
			public void appendDispatcher(FRMT_Dispatcher dispatcher) { 
				
		    	ImageIcon iconGrey = new ImageIcon(iIconGrey);
		    	
		    	// Cells are filled in the order host, type, device name, flavor, status, each text
		    	// starting with a space.
		    	Object[] rowData = new Object[6];
		    	rowData[0] = new JLabel(iconGrey);
		    	rowData[1] = " "+dispatcher.getHostName();
		    	rowData[2] = " "+dispatcher.getType();
		    	rowData[3] = " "+dispatcher.getDeviceName();
		    	rowData[4] = " "+dispatcher.getFlavor();
		    	rowData[5] = " "+dispatcher.getGUIStatus();
		    	
		    	addRow(rowData); 	
		    }

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		}

		class DispatcherTableRenderer extends DefaultTableCellRenderer 
		{
			private static final long serialVersionUID = 1L;

		    @Override
		    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		            boolean hasFocus, int row, int column) {
		    	// The row's own label is returned as is, so it draws its icon without the default
		    	// renderer's selection styling.
		    	if( value instanceof JLabel) {
		    		return (JLabel)value;
		    	}
		    	return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		    }
		}
		
		class DispatcherListener implements PropertyChangeListener {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				
				// Other property names are ignored; for this name the new value must be an
				// FRMT_Dispatcher, or the cast fails.
				if(evt.getPropertyName().equals(FlexRipMigrationToolModel.sDispatchers)) {
					FRMT_Dispatcher dispatcher = (FRMT_Dispatcher)evt.getNewValue();
					iTableModel.appendDispatcher(dispatcher);
				}
			}
		}	
	}
