package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Tab with one row per barcode. A file without a barcode list still gets one row, whose type and
 * code show "-".
 */
public class FI_TSumBarcodes extends FI_ITab
	{
	
	//the table columns
	private static final short sColFileName = 0;
	private static final short sColType = 1;
	private static final short sColCode = 2;
	/**
	 * Must match the cases handled in getColumnName, getColumnWidth and getRealValueAt.
	 */
	private static final short sColCount = 3;
  
  static {
  	Loc.addDatabase("summary");//$NON-NLS-1$
  	Loc.addDatabase("fileinfo");//$NON-NLS-1$
  	}

	JTable iTable;
	BarcodeDataModel iModel;
	FI_IData iData;
		
	JPanel iPanel;
		
	BG_TSortTableHeaderRenderer iHeaderRenderer;

	
  /**
 * Constructor of FI_TSumBarcodes
 */
  public FI_TSumBarcodes()
  	{
  	Build();
  	}
  
  /**
 * SetData: stores the data and fills the table with it
 * @param aData object as FI_IData
 * @return false if the data holds no file list
 */
  public boolean SetData(FI_IData aData)
  	{
    iData = aData;
    return Fill();
  	}
  
  /**
 * getName:
 *  return the name of this TabID
 * @return object as String
 */
  public String getName()
  	{
    return Loc.translate("sum.name.BARCODES");//$NON-NLS-1$
  	}
  
  /**
 * @return the panel of this tab
 */
  public JPanel getPanel()
  	{
    return iPanel;// get the current panel
  	}
  
  /**
 * SetUnit of this panel
 * @param u the measurement unit
 */
  public void SetUnit(int u)
  	{
    // do nothing / not necessary
  	}

		
	private void Build()
		{
		iTable = new JTable();
		iTable.setShowVerticalLines(false);
		iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		iTable.setColumnSelectionAllowed(false);
		iTable.getTableHeader().setReorderingAllowed(false);

		//custom renderers for the columns of this table
		iTable.setDefaultRenderer(String.class,new StringRenderer());
		
		iHeaderRenderer = new BG_TSortTableHeaderRenderer();
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
		
		//build gui
		JScrollPane scroll = new JScrollPane(iTable);
		scroll.getViewport().setBackground(iTable.getBackground());
		
		iPanel = new JPanel();
		iPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0,0,0,0);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		iPanel.add(scroll,gbc);
		
		gbc.insets.top = 5;
		}
		
	private boolean Fill()
		{
		if (!(iData.getInfo() instanceof Vector )) 
			{
			return false;
			}
		Vector data = (Vector)iData.getInfo();
		Vector tabledata = new Vector(data.size());
		
		//fill table data
		Hashtable hinfo;
		
		//for each file in data
		for (Enumeration e = data.elements() ; e.hasMoreElements() ;) 
			{
			hinfo = (Hashtable)e.nextElement(); 
			
			//for one file; create vector with barcode infos
			BG_TURL url = (BG_TURL)hinfo.get("URL");//$NON-NLS-1$ 
			
			Object oinfo = hinfo.get("BarCodes");//$NON-NLS-1$
			// A missing or non-Vector "BarCodes" entry produces a row that holds only the file
			// name.
			if ((oinfo == null) || !(oinfo instanceof Vector))
				{
				//no barcodes : add entry with empty code-info
				Hashtable root = new Hashtable();
				root.put("FileName",url.FileName());//$NON-NLS-1$
				tabledata.add(root);
				}
			else
				{
				//for each barcodes in the file...
				
				Hashtable temp;
				for (Enumeration en = ((Vector)oinfo).elements() ; en.hasMoreElements() ;) 
					{
					// The file name is written into the barcode Hashtables taken from iData
					// itself, not into copies.
					temp = (Hashtable)en.nextElement();
					temp.put("FileName",url.FileName());//$NON-NLS-1$
					tabledata.add(temp);
					}//for each barcode in this file
				}//file has barcode info
			}
			
		iModel = new BarcodeDataModel(tabledata);
	
		iTable.setModel(iModel);
		iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable,iHeaderRenderer));
		for (int i = 0; i < iModel.getColumnCount(); i++)
	      {
	      // Columns are looked up by header text, so headers must be distinct. getColumn throws
	      // IllegalArgumentException for an unknown name.
	      String columnName = iTable.getColumnName(i);
	      // Preferred widths come from getColumnWidth: 5 for the file name, 3 for type and code.
	      int w = iModel.getColumnWidth(i);
	      iTable.getColumn(columnName).setPreferredWidth(w);
	      }
		//set the final column to non-resizable
		iTable.getColumn(iTable.getColumnName(iTable.getColumnCount() - 1)).setResizable(false);
	
		return true;
		}

	public void BGFree()
		{
		}
		
	/**************************************************************************************************
	* shows the cell content, padded left and right
	***************************************************************************************************/
public class StringRenderer extends DefaultTableCellRenderer 
	{
	public Component getTableCellRendererComponent(JTable table, Object value,
	                                               boolean isSelected, boolean hasFocus, int row, int column) 
		{
		super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		
		setBorder(new CompoundBorder(super.getBorder(),new EmptyBorder(0,3,0,3)));
		
		setText((String)value);
		
		return this;
		}
	}
	
		

	/**************************************************************************************************
 * the tablemodel that manages the barcodes
 ***************************************************************************************************/	
public class BarcodeDataModel extends BG_ISortTableModel
	{
	public BarcodeDataModel(Vector tabledata)
		{
		super.setTableData(tabledata,true);
		}
		
	public int getRowCount()
		{
		// Returns 0 rows when no data has been set.
		if (iTableData == null) return 0;
		return iTableData.size();
		}
		
	/**
 * Count the columns
 * @return int
 */
	public int getColumnCount()
		{
		return sColCount;
		}
	
	public String getColumnName(int col)
		{
		String out = null;
		switch (col)
			{
			case sColFileName:
				out = Loc.translate("sum.col.filename");
				break;
			case sColType:
				out = Loc.translate("sum.col.type");
				break;
			case sColCode:
				out = Loc.translate("sum.col.code");
				break;
			}
			
		return out;
		}
		
	public int getColumnWidth(int col)
		{
		int w = 0;
		
		switch (col)
			{
			case  sColFileName:
				w = 5;
				break;
			case sColType:
				w = 3;
				break;
			case sColCode:
				w = 3;
				break;
			}
			
		return w;
		}
		
		
		public Object getRealValueAt(int rowIndex, int columnIndex)
		{
		if (iTableData == null) return null;
		Object o = null;
		
		Hashtable info = (Hashtable)iTableData.get(rowIndex);

		switch (columnIndex)
			{
			case  sColFileName:
				o = info.get("FileName");//$NON-NLS-1$
				break;
			case sColType:
				// A barcode without a "Type" entry, or the placeholder row of a file without
				// barcodes, shows "-".
				if (info.containsKey("Type"))//$NON-NLS-1$
					o = info.get("Type");//$NON-NLS-1$
				else
					o = "-";	//$NON-NLS-1$
				break;
			case sColCode:
				if (info.containsKey("Code"))//$NON-NLS-1$
					o = info.get("Code");//$NON-NLS-1$
				else
					o = "-";//$NON-NLS-1$
				break;
			}
			
		return o;
		}
		
	public Class getColumnClass(int columnIndex)
		{
		return String.class;
		}
	
	/**
 * boolean isCellEditable(int rowIndex, int columnIndex)
 * @return object as boolean
 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
		{
		return false;
		}
	
	public Vector saveSelected(int[] aSelectedRows)
		{
		return null;
		}
	
	public boolean sortingAllowed(int aColumn)
		{
		return true;
		}
			
	public void setSelected(Vector v,JTable table)
		{
		}	
	
	}
	

	
public static int max2(int a,int b)
	{
	return a>b?a:b;
	}
	
public static int min2(int a,int b)
	{
	return a<b?a:b;
	}
	}
