/*
 * Shows one sortable, read-only table with the file name, size, modification time and owner of
 * each file in a set. The constructor builds the table, registers a renderer for each column class
 * and lays out the panel. SetData stores the FI_IData and calls fill, which turns each entry into
 * a row map and installs a new GeneralTableModel. The model's getColumnClass decides which
 * renderer draws a column: Double for size, Date for the modified time and String for the rest, so
 * the stored values must be of those types.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TSizeFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/*
 * Displays general file information in a table
 */
public class FI_TSumGeneral extends FI_ITab
{
	// Enumeration of our table columns
	public static final short sColFileName = 0;
	/**
	 * Column indexes shared by the model, the header renderer and getColumnClass. sColCount is the
	 * number of columns and must stay one past the last index.
	 */
	public static final short sColSize = 1;
	public static final short sColModified = 2;
	public static final short sColOwner = 3;
	public static final short sColCount = 4;
	
	// Localize
	static
	{
		// Loaded once at class load so the column-header keys translate.
		Loc.addDatabase("summary");
		Loc.addDatabase("fileinfo");
	}
	
	private JTable			iTable;
	private GeneralTableModel 	iModel;
	private FI_IData		iData; 	
	private JPanel			iPanel;
	private SizeHeaderRenderer iHeaderRenderer;
	
	public FI_TSumGeneral()
	{
		iTable = new JTable();
		// Hide table lines
		iTable.setShowVerticalLines(false);
		// Resize table columns to fit into the table
		iTable.sizeColumnsToFit(2);
		// Disable column selection
		iTable.setColumnSelectionAllowed(false);
		// SizeRenderer is the default Double renderer
		iTable.setDefaultRenderer(Double.class, new SizeRenderer());
		// DateRenderer is the default Date renderer
		iTable.setDefaultRenderer(Date.class, new DateRenderer());
		// Renderers are picked by the model's column class: Double for size, Date for modified,
		// and String for file name and owner.
		iTable.setDefaultRenderer(String.class, new StringRenderer());
		
		iTable.getTableHeader().setReorderingAllowed(false);		
		
		// The header renderer right-aligns only the size header, so it lines up with the
		// right-aligned size cells.
		iHeaderRenderer = new SizeHeaderRenderer();
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
		
		// Create scroll viewport for table
		JScrollPane scrollPane = new JScrollPane(iTable);
		// Get the table's background color
		Color c = iTable.getBackground();
		// Set table scroll background to same color of the table
		scrollPane.getViewport().setBackground(c);		
		
		// Initialize summary tab's panel
		iPanel = new JPanel();		
		// The scroll pane is the only child and takes all space in both directions.
		iPanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;
        // Define Size options
        gc.weightx = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
		iPanel.add(scrollPane, gc);
	}
		
	/**
	 * Returns false when the info is not a Vector, leaving any earlier model in place.
	 */
	public boolean SetData(FI_IData data)
	{
		iData = data;		
		// Fill right away
		return fill();
	}
	
	public String getName()
	{
		return Loc.translate("fi.name.GENERAL");
	}

	public JPanel getPanel()
	{
		return iPanel;
	}
	
	public void SetUnit(int unit)
	{
		// No units with this tab
	}
	
	public void BGFree()
	{
		
	}
		
	// --------------------------------------------------------------------------
	//                             P R I V A T E    M E T H O D S
	// --------------------------------------------------------------------------
	
	// Populates table
	private boolean fill()
	{
		// At this point Info should be a Vector
		if (!(iData.getInfo() instanceof Vector))
			return false;

		// Convert data to table data
		Vector data = (Vector)iData.getInfo();
		// Each entry is a Hashtable with a BG_TURL under URL and the file details under Info,
		// either a BG_TFileInfo or a Hashtable keyed Size, ModificationTime and OwnerId. Both
		// forms are copied into one row map under the keys Size, Modified and Owner. Any other
		// Info leaves only FileName, and the other cells then render empty.
		Vector tableData = new Vector(data.size());
		
		for(Iterator i = data.iterator(); i.hasNext();)
		{
			// Get summary data from Hashtable entry
			Hashtable ht = (Hashtable)i.next();
			BG_TURL url = (BG_TURL)ht.get("URL");
			
			// Add table columns
			Hashtable row = new Hashtable();
			// FileName is set for every row, whatever Info holds.
			row.put("FileName", url.FileName());
			// Object from hasthable
			Object infoObject = ht.get("Info");
			if (infoObject instanceof BG_TFileInfo)
			{
				// Object is a BG_TFileInfo object
				BG_TFileInfo info = (BG_TFileInfo) infoObject;			
				row.put("Size",info.GetSize());
				row.put("Modified", info.GetModificationTime());
				row.put("Owner", info.GetOwner());
			}
			else if (infoObject instanceof Hashtable)
			{
				// Object is a Hashtable of file info keys
				Hashtable fileInfo = (Hashtable)infoObject;
				row.put("Size", fileInfo.get("Size"));
				row.put("Modified", fileInfo.get("ModificationTime"));
				row.put("Owner", fileInfo.get("OwnerId"));
			}			
			// Add record to table data vector
			tableData.add(row);
		}
		
		// A new model is built per call. Its sort listener is attached to the header before the
		// model is set on the table.
		iModel = new GeneralTableModel(tableData);
		iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
		
		// Assign JTable's data model to our model
		iTable.setModel(iModel);
		
		// Adjust column widths
		for (int i = 0; i < iModel.getColumnCount(); i++)
			iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));

		// Last column is not resizable
		iTable.getColumn(iTable.getColumnName(iTable.getColumnCount() -1)).setResizable(false);
		
		return true;
	}

	// -----------------------------------------------------------------------
	//								R E N D E R E R S
	// -----------------------------------------------------------------------
	
	// Fixes size display
	private class SizeRenderer extends DefaultTableCellRenderer
	{
		// Disk size formatter
		private BG_TSizeFormatter 	iSizeFormatter;
		
		// Constructor
		public SizeRenderer()
		{
			iSizeFormatter = new BG_TSizeFormatter();
		}
		
		/**
		 * Size cells must hold a Double, as getColumnClass declares. The value is formatted by
		 * BG_TSizeFormatter and right-aligned. A null value keeps the empty text the superclass
		 * call sets, and the 3-pixel padding is rebuilt on each call around the border that call
		 * has just set.
		 */
		public Component getTableCellRendererComponent(JTable table,
              Object value,
              boolean isSelected,
              boolean hasFocus,
              int row,
              int column) 
        {
		
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
	
			// Decode size
			if (value != null)
			{
				double size = ((Double)value).doubleValue();
				// Set component text
				setText(iSizeFormatter.getString(Double.valueOf(size)));
			}
			// Set component horizontal alignment to the right
			setHorizontalAlignment(SwingConstants.RIGHT);
			// Setup padding
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
					
			return this;
		}
	}

	private class DateRenderer extends DefaultTableCellRenderer
	{				
		public Component getTableCellRendererComponent(JTable table,
              Object value,
              boolean isSelected,
              boolean hasFocus,
              int row,
              int column) 
        {
		
			// Formats the Date in the default locale's date-time style. A null value keeps the
			// empty text from the superclass call.
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			
			Date dt = (Date)(value);
			if (dt != null)
				setText(DateFormat.getDateTimeInstance().format(dt));
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
			
			return this;
		}
	}

	private class StringRenderer extends DefaultTableCellRenderer
	{				
		public Component getTableCellRendererComponent(JTable table,
              Object value,
              boolean isSelected,
              boolean hasFocus,
              int row,
              int column) 
        {
		
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		
			// Casts the value to String, so every String-class column, including Owner, must hold
			// a String or null here.
			setText((String)value);
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
			
			return this;
		}
	}
	
	private class SizeHeaderRenderer extends BG_TSortTableHeaderRenderer
	{		
		public Component getTableCellRendererComponent(JTable table,
	              Object value,
	              boolean isSelected,
	              boolean hasFocus,
	              int row,
	              int column) 
	    {			
			// The header component is reused for every column, so alignment is set on both paths;
			// only the size header is right-aligned.
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			// Set component horizontal alignment
			if (column == sColSize)
				setHorizontalAlignment(SwingConstants.RIGHT);
			else
				setHorizontalAlignment(SwingConstants.LEFT);
							
			return this;
		}		
	}
	  	
	// --------------------------------------------------------------------------------
	//
    private class GeneralTableModel extends BG_ISortTableModel<Hashtable<String, Object>, Hashtable<String, Object>>
    {        
        public GeneralTableModel(Vector<Hashtable<String,Object>> data)
        {
            super();
            setTableData(data, true); 
        }
       
        /**
         * Maps a column to its row-map key. The owner column unwraps a BG_TUserInfo to its user id
         * and passes any other value through. An index outside the four columns returns null.
         */
        public Object getRealValueAt(int rowIndex, int columnIndex)
        {
        	// Default return object
        	Object value = null;
        	// Get row
        	Hashtable row = iTableData.get(rowIndex);
        	switch(columnIndex)
        	{
        		case sColFileName:
        			value = row.get("FileName");
        			break;
        		case sColSize:
        			value = row.get("Size");
        			break;
        		case sColModified:
        			value = row.get("Modified");
        			break;
        		case sColOwner:
        			Object obj = row.get("Owner"); 
        			if(obj instanceof BG_TUserInfo)
        			{
        				BG_TUserInfo ownerInfo = (BG_TUserInfo) obj;
        				value = ownerInfo.GetUserId();
        			}
        			else
        				value = obj;
        			break;
        	}
        	return value;
        }
                
        public int getRowCount()
        {
            return iTableData.size();
        }
        
        public int getColumnCount()
        {
            return sColCount;
        }
        
        public String getColumnName(int column)
        {
        	// An unknown column index gives an empty name rather than null.
        	StringBuffer sb = new StringBuffer();
        	switch(column)
        	{
        		case sColFileName:
        			sb.append(Loc.translate("sum.col.filename"));
        			break;
        		case sColSize:
        			sb.append(Loc.translate("sum.col.size"));
        			break;
        		case sColModified:
        			sb.append(Loc.translate("sum.col.modified"));
        			break;
        		case sColOwner:
        			sb.append(Loc.translate("sum.col.owner"));
        			break;        			
        	}
        	return sb.toString();
        }
        
       public int getColumnWidth(int column)
       {
        	// Preferred widths in pixels: 200 for file name, 50 for size, and 100 each for
        	// modified and owner. Any other index also gets 50.
        	int columnSize = 50;
        	
        	switch(column)
        	{
        		case sColFileName:
        			columnSize = 200;
        			break;
        		case sColSize:
        			columnSize = 50;
        			break;
        		case sColModified:
        			columnSize = 100;
        			break;
        		case sColOwner:
        			columnSize = 100;
        			break;
        	}
        	
        	return columnSize;        	
        }
       
        public Class<?> getColumnClass(int column)
        {
        	// Drives which renderer draws each column: Double for size, Date for modified, and
        	// String otherwise.
        	Class<?> sortClass = String.class;
        	if(column == sColSize)
        		sortClass = Double.class;
        	else if(column == sColModified)
        		sortClass = Date.class;
            return sortClass;
        }
        
        public Vector<Hashtable<String,Object>> saveSelected(int[] selIndexes)
        {
        	return null;
        }
        
        public void setSelected(Vector<Hashtable<String,Object>> iSubsetIndexes, JTable table)
        {        	
        }
        
        /**
         * Every column can be sorted from the header.
         */
        public boolean sortingAllowed(int column)
        {
        	return true;
        }
        
    }
}
