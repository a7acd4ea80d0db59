/*
 * Shows a sortable table of artwork sizes and margins, one row per file in the data's file list.
 * SetData stores the data, and Fill copies each file's Hashtable into a row Hashtable holding the
 * file name, vertical and horizontal size and four margins, then installs a new ArtworkTableModel
 * on the table that Build created. When a file's "IOB?GRX.Flags" entry is Boolean.TRUE, Fill asks
 * iDataProvider for the file's real flags and halves the horizontal size if the F_RSP bits are
 * set. Missing numbers are kept as -1, which NumberRenderer shows as a blank cell; other values
 * are converted from millimetres to the unit chosen by SetUnit.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class FI_TSumArtwork extends FI_ITab
	{
	//the table columns
	public static final short sColFileName = 0;
	public static final short sColVSize = 1;
	public static final short sColHSize = 2;
	public static final short sColTMargin = 3;
	public static final short sColBMargin = 4;
	public static final short sColLMargin = 5;
	public static final short sColRMargin = 6;
	/**
	 * sColCount is the number of columns, not a column index, and getColumnCount returns it.
	 */
	public static final short sColCount = 7;
	
	static {
		// Both localization databases are registered once, when the class loads, before any
		// instance calls Loc.translate.
		Loc.addDatabase("summary");//$NON-NLS-1$
		Loc.addDatabase("fileinfo");//$NON-NLS-1$
		}
	
	JTable iTable;
	ArtworkTableModel iModel;
	/**
	 * Index into FI_IData.IOB_TLocMUnits and the target unit for IOB_Size2Size; the stored row
	 * values themselves stay in millimetres.
	 */
	int iUnit = FI_TSumData.IOB_cMM;
	/**
	 * A negative value leaves the formatter's default fraction digits unchanged.
	 */
	int iDistanceFractionDigits = -1;
	
	FI_IData iData;
	
	JPanel iPanel;
	
	MyHeaderRenderer iHeaderRenderer;

	public FI_TSumArtwork()
		{
		Build();
		}

	/**
	 * Returns Fill's result, which is false when getInfo() is not a Vector; in that case the table
	 * keeps its previous model.
	 */
	public boolean SetData(FI_IData aData)
		{
		iData = aData;
		return Fill();
		}

	public String getName()
	{
		return Loc.translate("fi.name.ARTWORK");//$NON-NLS-1$
	}
		
		
		public JPanel getPanel()
		{
		return iPanel;
		}

	/**
	 * Only the display changes: firing a data change makes NumberRenderer run again with the new
	 * unit. iModel exists only after a successful Fill, so this must be called after SetData.
	 */
	public void SetUnit(int aUnit)
		{
		iUnit = aUnit;
		iModel.fireTableDataChanged();
		}
	
	public void setDistanceFractionDigits(int aDigits)
		{
		iDistanceFractionDigits = aDigits;
		iModel.fireTableDataChanged();
		}
		
	private void Build()
		{
		iTable = new JTable();
		iTable.setShowVerticalLines(false);
		iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		iTable.setColumnSelectionAllowed(false);
		iTable.getTableHeader().setReorderingAllowed(false);

		//custom renderers
		iTable.setDefaultRenderer(String.class,new StringRenderer());
		// getColumnClass reports Double for every column except the file name, so those columns
		// use NumberRenderer.
		iTable.setDefaultRenderer(Double.class,new NumberRenderer());
		
		iHeaderRenderer = new MyHeaderRenderer();
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
		
		//build gui
		JScrollPane scroll = new JScrollPane(iTable);
		// Gives the empty area below the last row the same background as the table.
		scroll.getViewport().setBackground(iTable.getBackground());
		
		iPanel = new JPanel();
		iPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		iPanel.add(scroll,gbc);
		}
		
	private boolean Fill()
		{
		if (!(iData.getInfo() instanceof Vector )) return false;
		Vector data = (Vector)iData.getInfo();
		Vector tabledata = new Vector(data.size());
		
		Hashtable temp;
		for (Enumeration e = data.elements() ; e.hasMoreElements() ;) 
			{
			// Each element must be a Hashtable with a BG_TURL under "URL"; any other element fails
			// the cast.
			Hashtable info = (Hashtable)e.nextElement(); 
			temp = new Hashtable();
			temp.put("FileName",((BG_TURL)info.get("URL")).FileName());
			// getDouble gives -1 when the key is missing or not a Double, and -1 is the marker for
			// a blank cell.
			temp.put("VSize",getDouble(info,"VSize",-1));
			Double hsize = getDouble(info,"HSize",-1);
			boolean isRSP = false;
			// The server is queried only when this entry is a Boolean equal to TRUE; for any other
			// value isRSP stays false and the size is kept.
			if (info.get("IOB?GRX.Flags") instanceof Boolean )// $NON-NLS-1$
				{
				isRSP = ((Boolean)info.get("IOB?GRX.Flags")) == Boolean.TRUE;// $NON-NLS-1$
				if (isRSP)
					{
					//ask the server for the actual flags of the file
					Hashtable ppconfig = new Hashtable();
					// The query config names the single key "IOB:GRX.Flags", so only that value is
					// requested.
					ppconfig.put("IOB:GRX.Flags",BG_TAnyNull.sInstance);
					BG_TURL m1 = (BG_TURL)info.get("URL");// $NON-NLS-1$
					try
						{
						Hashtable h = iDataProvider.queryFile(m1.ToURI(),ppconfig);
						// RSP holds only if every bit of F_RSP is set; missing flags default to 0,
						// which gives false.
						isRSP = (getInt(h,"IOB:GRX.Flags",0) & FI_TSumData.F_RSP) == FI_TSumData.F_RSP;// $NON-NLS-1$
						}
					catch (Exception exep)
						{
						exep.printStackTrace(); 
						isRSP = false;
						}
					}
				}

			// Example: an RSP file with HSize 420.0 shows 210.0; the -1 marker is left alone so
			// the cell stays blank instead of showing -0.5.
			if (isRSP && hsize!=-1)
				hsize = hsize/2;
			temp.put("HSize",hsize);
			temp.put("LMargin",getDouble(info,"LeftMargin",-1));
			temp.put("RMargin",getDouble(info,"RightMargin",-1));
			temp.put("TMargin",getDouble(info,"TopMargin",-1));
			temp.put("BMargin",getDouble(info,"BottomMargin",-1));
			tabledata.add(temp);
			}
			
		iModel = new ArtworkTableModel(tabledata);
		iTable.setModel(iModel);
		// Clicks on the header are passed to the new model's sort listener, together with the
		// header renderer.
		iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable,iHeaderRenderer));
		iModel.fireTableDataChanged();
		
		return true;
		}

	public void BGFree()
		{
		}





/**************************************************************************************************
	* set a special renderer for the header columns
	* this renderer aligns 1st column to the left, the others to the right
	***************************************************************************************************/
class MyHeaderRenderer extends BG_TSortTableHeaderRenderer 
	{
	public Component getTableCellRendererComponent(JTable table, Object value,
	                                               boolean isSelected, boolean hasFocus, int row, int column) 
		{
		super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);

		// Column 0 holds the file name and is left-aligned; every other column holds a distance
		// and is right-aligned, matching the cell renderers.
		if (column == 0)
			setHorizontalAlignment(LEFT);
		else
			setHorizontalAlignment(RIGHT);

		return this;
		}
	}

	/**************************************************************************************************
	* shows the cell content, padded left and right
	***************************************************************************************************/
class StringRenderer extends DefaultTableCellRenderer 
	{
	public Component getTableCellRendererComponent(JTable table, Object value,
	                                               boolean isSelected, boolean hasFocus, int row, int column) 
		{
		super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		
		// Only the file name column has class String, so the value is either that name or null.
		setText((String)value);
		setBorder(new CompoundBorder(super.getBorder(),new EmptyBorder(0,3,0,3)));
		
		return this;
		}
	}

	/**************************************************************************************************
	* shows a distance value formatted in the current unit, padded left and right
	***************************************************************************************************/
class NumberRenderer extends DefaultTableCellRenderer 
	{
	public Component getTableCellRendererComponent(JTable table, Object value,
	                                               boolean isSelected, boolean hasFocus, int row, int column) 
		{
		super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		
		double d = ((Double)value).doubleValue();
		
		// -1 is the missing-value marker written by Fill, shown as an empty cell rather than a
		// converted number.
		if (d == -1)
			{
			setText("");
			}
		else
			{
			// The unit label is looked up for each cell from iUnit, so a SetUnit call changes
			// labels and values together.
			String unit = Loc.translate(FI_IData.IOB_TLocMUnits[iUnit]);
			// A new formatter is made for each cell, so the fraction-digit limit never carries
			// over from an earlier setting.
			NumberFormat formatter = DecimalFormat.getInstance();
			if (iDistanceFractionDigits >=0)
				formatter.setMaximumFractionDigits(iDistanceFractionDigits);
				
			// Converts from millimetres to iUnit. Example: with iUnit set to millimetres and two
			// fraction digits, 12.345 is shown as 12.34 or 12.35 depending on the formatter's
			// rounding, followed by the unit label.
			d = FI_TSumData.IOB_Size2Size(d,FI_TSumData.IOB_cMM,iUnit);
			setText(formatter.format(d) + " "+ unit);
			}
		
			
			
		setHorizontalAlignment(SwingConstants.RIGHT);
		setBorder(new CompoundBorder(super.getBorder(),new EmptyBorder(0,3,0,3)));
		
		return this;
		}
	}




/**************************************************************************************************
	* this is the tablemodel that manages the artwork
	***************************************************************************************************/
		class ArtworkTableModel extends BG_ISortTableModel
			{
			ArtworkTableModel(Vector aArtworks)
				{
				super.setTableData(aArtworks,true);
				}
			
			/**
			 * Maps a column index to its key in the row Hashtable; an index outside the seven
			 * columns returns null.
			 */
			public Object getRealValueAt(int rowIndex, int columnIndex)
				{
				Object o = null;
				Hashtable info = (Hashtable)iTableData.get(rowIndex);
				switch (columnIndex)
					{
					case sColFileName:
						o = (String)info.get("FileName");
						break;
					case sColVSize:
						o = (Double)info.get("VSize");
						break;
					case sColHSize:
						o = (Double)info.get("HSize");
						break;
					case sColTMargin:
						o = (Double)info.get("TMargin");
						break;
					case sColBMargin:
						o = (Double)info.get("BMargin");
						break;
					case sColLMargin:
						o = (Double)info.get("LMargin");
						break;
					case sColRMargin:
						o = (Double)info.get("RMargin");
						break;
					}
				return o;
				}
			
			public int getColumnCount()
				{
				return sColCount;
				}
			
			public String getColumnName(int columnIndex)
				{
				String out = "";
				switch (columnIndex)
					{
					case sColFileName:
						out = Loc.translate("sum.col.filename");
						break;
					case sColVSize:
						out = Loc.translate("sum.col.vsize");
						break;
					case sColHSize:
						out = Loc.translate("sum.col.hsize");
						break;
					case sColTMargin:
						out = Loc.translate("sum.col.tmargin");
						break;
					case sColBMargin:
						out = Loc.translate("sum.col.bmargin");
						break;
					case sColLMargin:
						out = Loc.translate("sum.col.lmargin");
						break;
					case sColRMargin:
						out = Loc.translate("sum.col.rmargin");
						break;
					}
				return out;
				}
				
			public Vector saveSelected(int[] aSelectedRows)
				{
				return null;
				}
			
			/**
			 * The class returned here chooses the renderer: column 0 gets StringRenderer, all
			 * others NumberRenderer.
			 */
			public Class getColumnClass(int columnIndex)
				{
				if (columnIndex == 0)
					return String.class;
				else
					return Double.class;
				}
			
			public boolean sortingAllowed(int aColumn)
				{
				return true;
				}
		
			public void setSelected(Vector v,JTable table)
				{
				}
			}
			
		/**
 			* returns the Double stored under the specified key
 			* @param h baseobject
 			* @param key
 			* @param defaultvalue default value if there isn't a Double found
 			* @return Double
 			*/
		private static Double getDouble(Hashtable h,String key,double defaultvalue)
		{
		// Only a real Double counts; for example an Integer 5 under the key still gives the
		// default -1.0, boxed.
		Object o = h.get(key);
		if (!(o instanceof Double))
			return defaultvalue;
		return (Double)o;
		}

		/**
 			* returns the number stored under the specified key as int
 			* @param h baseobject
 			* @param key
 			* @param defaultvalue default value if there isn't a value found
 			   * @return int the value found in Hastable. If not, it will return the default value
 			*/
		private static int getInt(Hashtable h,String key,int defaultvalue)
		{
		// The checks run from most to least specific; the final Number case covers any other
		// numeric type through intValue, and a missing key or a non-number returns defaultvalue.
		int i=defaultvalue;
		Object o = h.get(key);
		if(o instanceof BG_TUInt32)
		{
		  i=((BG_TUInt32)o).intValue();
		}
		else if (o instanceof BG_TUInt16)
		{
			i=((BG_TUInt16)o).intValue();
		}
		else if(o instanceof Integer)
		{
		  i=((Integer)o).intValue();
		}
		else if(o instanceof Number)
		{
		  i=((Number)o).intValue();
		}
		return i;
		}

	}
