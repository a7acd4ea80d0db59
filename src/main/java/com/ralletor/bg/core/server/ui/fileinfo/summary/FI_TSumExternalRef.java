package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

public class FI_TSumExternalRef extends FI_ITab 
{
	/**
	 * The translation databases must be registered before Build's Loc.translate calls in the
	 * constructor.
	 */
	static 
	{
		Loc.addDatabase("summary");
		Loc.addDatabase("fileinfo");
	}
	
	protected static String numberFormat = "###,###,###,##0.00";

	int iRes = FI_TSumData.IOB_cMM;
	int iDistanceFractionDigits = -1;

	JTable iTable;
	ExternalRefModel iModel;
	FI_IData iData;
	JPanel iPanel;
	MyHeaderRenderer iHeaderRenderer;
	
	BG_TButton iBSelectAll, iBCheck, iBProperties;
	ActionListener iAL;
	
	//booleans
	boolean containsPDFPlus; //tab name changes when PDFs are present
		
	/**
	 * These indexes must match the cases in getColumnName, getColumnWidth, getRealValueAt and
	 * getColumnClass. sColCount is the number of columns, not a column.
	 */
	private static final short sColFileName		= 0,
		 sColURL 			= 1,
		 sColFileType		= 2,
		 sColAvailable 		= 3, 
		 sColHResolution 	= 4,
		 sColVResolution 	= 5, 
		 sColCount 		= 6;
	
	public FI_TSumExternalRef()
	{
		Build();
	}
	
	public boolean SetData(FI_IData data)
	{
		iData=data;
		containsPDFPlus = false;
		return Fill();
	}
	
	public String getName()
	{
		return Loc.translate(containsPDFPlus ? "fi.name.PDFPLUSDEPENDENCIES": "fi.name.DEPENDENCIES");
	}
	public JPanel getPanel()	{	return iPanel;		}
	public void  SetUnit(int cUnit)	{					}
	
	/**
	 * The stored values stay in inch. Firing a data change only makes ResolutionRenderer redraw
	 * them in the new unit.
	 */
	public void SetResolution(int cRes)
	{
		iRes = cRes;
		iModel.fireTableDataChanged();
	}
	
	public void setDistanceFractionDigits(int digits)
	{
		iDistanceFractionDigits = digits;
		iModel.fireTableDataChanged();
	}
	
	private void Build()
	{
		//actions
		iBCheck = new BG_TButton(Loc.translate("fi.but.CHECK"));
		// Check and Properties start disabled and are switched by the selection listener. Their
		// action commands are the strings dispatched in AL.
		iBCheck.setActionCommand("Check");
		iBCheck.setEnabled(false);
		iBProperties = new BG_TButton(Loc.translate("fi.but.PROP"));
		iBProperties.setActionCommand("Properties");
		iBProperties.setEnabled(false);
		iBSelectAll = new BG_TButton(Loc.translate("fi.but.SELECTALL"));
		iBSelectAll.setActionCommand("SelectAll");
		
		//buttons
		JPanel buttons;
		buttons = new JPanel(new GridLayout(1,3,5, 5));
		buttons.add(iBSelectAll);
		buttons.add(iBCheck);
		buttons.add(iBProperties);
		
		//table
		iTable  = new JTable();
		iTable.setShowVerticalLines(false);
		iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		iTable.setColumnSelectionAllowed(false);
		iTable.getTableHeader().setReorderingAllowed(false);
		iTable.setDefaultRenderer(String.class,new StringRenderer());
		// getColumnClass returns Double for both resolution columns, so this renderer handles
		// them. Every other column uses StringRenderer.
		iTable.setDefaultRenderer(Double.class, new ResolutionRenderer());
		iHeaderRenderer = new MyHeaderRenderer();
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
		
		iTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						int [] rows = iTable.getSelectedRows();
						if (rows.length > 1)
						{
							iBCheck.setEnabled(true);
							iBProperties.setEnabled(true);							
						}
						else if (rows.length == 1)
						{
							iBCheck.setEnabled(true);
							// setAvailable stores the localized yes/no text, so availability is
							// tested against the translated string. With several rows selected,
							// Properties is enabled without this check.
							if (Loc.translate("fi.lab.yes").equals(iModel.getValueAt(rows[0], sColAvailable)))
							{
								iBProperties.setEnabled(true);
							}
							else
								iBProperties.setEnabled(false);
						}
						else
						{
							iBCheck.setEnabled(false);
							iBProperties.setEnabled(false);							
						}
					}
				}	
			);
		
		//table scroll pane
		JScrollPane jp = new JScrollPane(iTable);
		jp.getViewport().setBackground(iTable.getBackground());
		
		//main panel
		iPanel = new JPanel();
		iPanel.setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor 	= GridBagConstraints.NORTHWEST;
		gbc.insets 	= new Insets(0, 0, 0, 0);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill 	= GridBagConstraints.BOTH;
		
		iPanel.add(jp, gbc);
		
		gbc.insets.top = 5;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridy = 1;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets.bottom = 0;
		iPanel.add(buttons, gbc);
		
		//actionlistener & busy cursor
		iAL = CursorController.createGlobalBusyActionListener(iTable, new AL());
		iBCheck.addActionListener(iAL);
		iBProperties.addActionListener(iAL);
		iBSelectAll.addActionListener(iAL);
	}
	
	private boolean Fill()
	{
		// When the info is not a Vector, nothing changes: the old model, column widths and button
		// states stay.
		if (!(iData.getInfo() instanceof Vector))
			return false;
		
		Vector infos = (Vector)iData.getInfo();
		
		// build table data (one entry per link)
		Vector tableData = new Vector(infos.size());
		for (Enumeration e = infos.elements(); e.hasMoreElements(); )
		{
			Hashtable info = (Hashtable)e.nextElement();
			// A file with a non-empty dependency list gives one row per dependency. Otherwise it
			// gives one row without a URL, which the model shows as "-" and -1.
			Object obj = info.get("DependenciesEx");
			
			//check if the files contain PDFs
			if(!containsPDFPlus && "PDF".equals((String)info.get("Type")))
			{
				containsPDFPlus = true;
			}
			
			if (obj instanceof BG_TList && ((BG_TList)obj).size() > 0)
			{
				for (Enumeration d = ((BG_TList)obj).elements(); d.hasMoreElements(); )
				{
					Hashtable external = (Hashtable)d.nextElement();
					Hashtable row = new Hashtable();
					row.put("FileName", ((BG_TURL)info.get("URL")).FileName());
					row.put("URL", (BG_TURL)external.get("URL"));
					tableData.add(row);
				}
			}
			else
			{
				Hashtable row = new Hashtable();
				row.put("FileName", ((BG_TURL)info.get("URL")).FileName());
				tableData.add(row);
			}
		}
		
		//create model & give table to it
		iModel = new ExternalRefModel(tableData);
		iTable.setModel(iModel);
		
		// set header renderers
		iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
		
		//set column size
		int intWidth;
		// Widths come from the model; a column it does not know gets 0.
		for (int i=0; i<iModel.getColumnCount();i++)
		{
			intWidth=iModel.getColumnWidth(i);
			iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(intWidth);
		}
		//making last column non resizable
		iTable.getColumn(iTable.getColumnName(iTable.getColumnCount()-1)).setResizable(false);
		
		// Select All is only useful when there is at least one row.
		if (!tableData.isEmpty())
			iBSelectAll.setEnabled(true);
		else
			iBSelectAll.setEnabled(false);
		
		return true;
	}

	public void BGFree()
	{

	}

	/**
	 * check if file exists on server
	 * @param url url to file
	 * @return true if file exists, false if not
	 */
	private boolean fileExists(BG_TURL url)
	{
		// get info of file
		try
		{
			// Any exception from the query counts as "file does not exist".
			Hashtable data = new Hashtable();
			data.put("Info",BG_TAnyNull.sInstance);
			iDataProvider.queryFile(url.ToURI(),data);
		}
		catch(Exception exc) //no -> error
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * get vertical resolution of file
	 * @param url url to file
	 * @return vresolution of file or null if no vreso could be retrieved
	 */
	private Double vresolution(BG_TURL url)
	{
		try
		{
			Double res = -1.0;
			Hashtable data = new Hashtable(2);
			data.put("IOB.VResolution",BG_TAnyNull.sInstance);
			data.put("IOB.$MeasurementUnits",BG_TAnyNull.sInstance);
			Hashtable response = iDataProvider.queryFile(url.ToURI(),data);
			// getDouble returns the default -1.0 when the key is absent, so -1.0 here means the
			// file reports no vertical resolution.
			if ((res = FI_IData.getDouble(response,"IOB.VResolution",-1.0)) == -1.0)
			{
				return null;
			}
			String mu = (String)response.get("IOB.$MeasurementUnits");
			System.out.println("Res: " + res);
			System.out.println("Measurement unit: " + mu);
			// Values are converted to inch so every row is stored in one unit. A unit not found in
			// IOB_TMUnits leaves the value unconverted.
			if (!mu.equals(FI_IData.IOB_TMUnits[FI_IData.IOB_cInch]))
			{
				int mu_idx = -1;
				// translate resolution to inch 
				for (int i = 0; i < FI_IData.NrOfUnits; i++)
				{
					if (mu.equals(FI_IData.IOB_TMUnits[i]))
					{
						System.out.println("UNIT FOUND: " + i);
						mu_idx = i;
						break;
					}
				}
				if (mu_idx != -1)
				{
					res = FI_IData.IOB_Res2Res(res,mu_idx,FI_IData.IOB_cInch);
				}
			}
			return res;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * get horizontal resolution of file
	 * @param url url to file
	 * @return hresolution of file or null if no hreso could be retrieved
	 */
	private Double hresolution(BG_TURL url)
	{
		try
		{
			Double res = -1.0;
			Hashtable data = new Hashtable(2);
			data.put("IOB.HResolution",BG_TAnyNull.sInstance);
			data.put("IOB.$MeasurementUnits",BG_TAnyNull.sInstance);
			Hashtable response = iDataProvider.queryFile(url.ToURI(),data);
			// -1.0 is the getDouble default and means the file reports no horizontal resolution.
			if ((res = FI_IData.getDouble(response,"IOB.HResolution",-1.0)) == -1.0)
			{
				return null;
			}
			String mu = (String)response.get("IOB.$MeasurementUnits");
			
			// Same conversion to inch as vresolution. An unknown unit leaves the value as
			// reported.
			if (!mu.equals(FI_IData.IOB_TMUnits[FI_IData.IOB_cInch]))
			{
				int mu_idx = -1;
				// translate resolution to inch 
				for (int i = 0; i < FI_IData.NrOfUnits; i++)
				{
					if (mu.equals(FI_IData.IOB_TMUnits[i]))
					{
						mu_idx = i;
						break;
					}
				}
				if (mu_idx != -1)
				{
					res = FI_IData.IOB_Res2Res(res,mu_idx,FI_IData.IOB_cInch);
				}
			}
			return res;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
    /** actionlistener class */
	class AL implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
		    String cmd = e.getActionCommand();
		    
			if ("Check".equals(cmd))// check
			{
				// Check stores availability and type for every selected row that has a URL.
				// Resolutions are fetched only for files that exist.
				if (iTable.getSelectedRows().length >= 0)
				{
					int [] rows = iTable.getSelectedRows();
					for (int i = 0; i < rows.length; i++)
					{
						int row = rows[i];
						//get url of current file
						BG_TURL url = iModel.getURLAt(row);
						if (url != null)
						{
							// does file exist?
							boolean ok = FI_IData.fileExists(url, iData.getDataProvider());
							iModel.setAvailable(row, ok);
							iModel.setType(row, FI_IData.fileType(url, iData.getDataProvider()));
							// if yes, get resolutions
							if (ok)
							{
								iModel.setVResolution(row, vresolution(url));
								iModel.setHResolution(row, hresolution(url));
							}
						}
					}
					// update UI
					iTable.updateUI();
    			}
			}
			else if ("Properties".equals(cmd))// properties
			{
				if (iTable.getSelectedRows().length >= 0)
    			{
    				int [] rows = iTable.getSelectedRows();
					for (int i = 0; i < rows.length; i++)
					{
						int row = rows[i];
						//get url of current file
						BG_TURL url = iModel.getURLAt(row);
						if (url != null)
						{
							// exists?
							boolean ok = FI_IData.fileExists(url, iData.getDataProvider());
							// Unlike Check, the type and resolutions are updated only for existing
							// files. A missing file reports an error for that row instead.
							iModel.setAvailable(row, ok);
							// if yes, get resolutions and type
							if (ok)
							{
								iModel.setType(row, FI_IData.fileType(url, iData.getDataProvider()));
								iModel.setVResolution(row, vresolution(url));
								iModel.setHResolution(row, hresolution(url));
								// display properties of external reference
								try
								{
									FI_TData data = new FI_TData(url, iData.getDataProvider());
									// One dialog is opened per selected existing row. Its parent
									// is the Frame that contains the buttons.
									FI_TDialog.ShowInfo((Frame)SwingUtilities.getAncestorOfClass(Frame.class, iBCheck),true,data,iDelegate,false);
								}
								catch (Throwable ex) 
								{
									ex.printStackTrace();
									iDelegate.error(iTable,Loc.translate("fs.err.FILEINFO",ex.getMessage()));
								}
							}
							else // file does not exist
							{
								iDelegate.error(iTable,
					    				Loc.translate("fi.err.PROP_NOTFOUND",url.toString2()));
							}
						}
					}
    				// update UI
    				iTable.updateUI();
    			}
			}
			else if ("SelectAll".equals(cmd))// select all
			{
				iTable.selectAll();
			}
		}
	}
	
	class StringRenderer extends DefaultTableCellRenderer
	{
		Color defaultColor;
		Color alertColor = new Color(0xff0000);
		
		public StringRenderer()
		{
			defaultColor = getForeground();
		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int row, int column)
		{
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			// The empty border adds 3 pixels of horizontal padding inside the default cell border.
			setBorder(new CompoundBorder(super.getBorder(),new EmptyBorder(0,3,0,3)));
			if (isSelected) super.setForeground(table.getSelectionForeground());
			else
				if (value != null && value.equals(Loc.translate("fi.lab.no")))
					setForeground(alertColor);
				else 
					setForeground(defaultColor);
			
			// Numeric resolution columns are right-aligned, to match MyHeaderRenderer.
			if (column == sColHResolution || column == sColVResolution)
			{
				setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
			}
			else
			{
				setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
			}
			// Only the URL column has a tooltip, showing the full URL instead of just the file
			// name.
			setToolTipText(iModel.getToolTipText(row,column));
			return this;
		}
	}
	
	/**
	 * resolution renderer
	 *
	 */
	class ResolutionRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int row, int column)
		{
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			if (value != null)
			{
				// Stored values are always in inch units (see vresolution/hresolution). They are
				// converted to the unit chosen with SetResolution only for display.
				double val = ((Double)value).doubleValue();
				if (val == -1)
				{
					setText("-");
				}
				else 
				{
					val = FI_IData.IOB_Res2Res(val, FI_TSumData.IOB_cInch, iRes);
					NumberFormat nf = DecimalFormat.getInstance();
					// A negative iDistanceFractionDigits, the initial -1, keeps the locale default
					// number of fraction digits.
					if (iDistanceFractionDigits >= 0)
						nf.setMaximumFractionDigits(iDistanceFractionDigits);
					setText(nf.format(val)+" "+Loc.translate(FI_IData.IOB_TLocMUnitsPerPix[iRes]));
				}
				setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
			}
			else
				setText("");
			return this;
		}
	}
	
	class MyHeaderRenderer extends BG_TSortTableHeaderRenderer
	{
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int row, int column)
		{
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			// Header alignment mirrors the cell alignment in StringRenderer and
			// ResolutionRenderer.
			if (column == sColHResolution || column == sColVResolution)
			{
				setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
			}
			else
			{
				setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
			}
			return this;
		}
	}
    
    /////////////////////////////////////////////////////////////////////////
	///////////////////////////TABLE MODEL CLASS/////////////////////////////
    ////////////////////////////////////////////////////////////////////////
	/**
	 * table model
	 */
	public class ExternalRefModel extends BG_ISortTableModel<Hashtable<String, Object>, Object>
	{
		/**
	     * constructor
	     * @param vec vector of table elements
	     */
		public ExternalRefModel(Vector vec)
	    {
	    	setTableData(vec, true);
	    }
		
		/**
		 * set vresolution for row
		 * @param row row in table
		 * @param val vresolution of file
		 */
		public void setVResolution(int row, Double val)
		{
			// A null resolution means the query failed or the file has no value. It is skipped, so
			// whatever was stored for the row before stays.
			if (val != null)
				iTableData.elementAt(getIndexes()[row]).put("VResolution",val);
		}
		
		/**
		 * set hresolution for row
		 * @param row row in table
		 * @param val hresolution of file
		 */
		public void setHResolution(int row, Double val)
		{
			if (val != null)
				iTableData.elementAt(getIndexes()[row]).put("HResolution",val);
		}
		
		/**
		 * set availability for row
		 * @param row row in table
		 * @param val true or false
		 */
		public void setAvailable(int row, boolean val)
		{
			// The localized text is stored, not the boolean. The selection listener and
			// StringRenderer compare against these same translations.
			iTableData.elementAt(getIndexes()[row]).put("Available",val ? Loc.translate("fi.lab.yes") : Loc.translate("fi.lab.no")); 
		}
		
		/**
		 * set type for row
		 * @param row row in table
		 * @param type file type
		 */
		public void setType(int row, String type)
		{
			Hashtable h = iTableData.elementAt(getIndexes()[row]);
			// A null type, for example when the type query gives nothing, keeps the previous type.
			if (h != null && type != null)
				h.put("Type", type); 
		}

		/**
		 * get number of rows of table 
		 * @return number of rows
		 */
	    public int getRowCount()
	    {
	    	if (iTableData == null) return 0;
	        return iTableData.size();
	    }
	    
	    /**
	     * get number of columns of table  
	     * @return number of columns
	     */
	    public int getColumnCount()
	    {
	        return sColCount;
	    }
	    
	    /**
	     * get column name (localized) of column (0,1,2 ...)
	     * @param col column
	     * @return column name  
	     */
	    public String getColumnName(int col)
	    {
	        switch (col)
	        {
	        case sColFileName:
	        	return Loc.translate("sum.col.filename");
	        case sColURL:
	        	return Loc.translate("sum.external.col.url");
	        case sColFileType:
	        	return Loc.translate("sum.external.col.type");
	        case sColAvailable :
	        	return Loc.translate("fi.external.col.available");
	        case sColHResolution :
	        	return Loc.translate("fi.external.col.hresolution");
	        case sColVResolution :
	        	return Loc.translate("fi.external.col.vresolution");
	        }
	        return null;
	    }
	    
	    /**
	     * get width of column in pixels
	     * @param col column
	     * @return width of column in pixels
	     */
	    public int getColumnWidth(int col)
	    {
	    	switch (col)
	        {
	    	case sColFileName:
	    		return 100;
	    	case sColURL :
	    		return 100;
	        case sColFileType :
	        	return 80;
	        case sColAvailable :
	        	return 50;
	        case sColHResolution :
	        	return 100;
	        case sColVResolution :
	        	return 100;
	        }
	        return 0;
		}
	    
	    /**
	     * get tool tip text for cell (row, col)
	     * @param row row in table
	     * @param col column
	     * @return null if no tool tip text, tool tip text else 
	     */
	    public String getToolTipText(int row,int col)
	    {
	    	// Tooltips exist only for the URL column. Rows without a URL give null, meaning no
	    	// tooltip.
	    	if (col != sColURL) return null;
	    	Hashtable entry = iTableData.elementAt(getIndexes()[row]);
    		BG_TURL url = entry.containsKey("URL") ? (BG_TURL)entry.get("URL") : null;
    		if (url != null)
    			return url.toString2();
    		else 
    			return null;
	    }
	    
	    /**
	     * get real value at (row, col)  
	     * @param row  row in table
	     * @param col  column
	     * @return real value at (row, col), null if no value could be found
	     */
	    public Object getRealValueAt(int row, int col)
	    {
	    	if (iTableData == null) return null;
	    	//get row
	    	Hashtable element = (Hashtable)iTableData.elementAt(row);
	    	
	    	BG_TURL url = element.containsKey("URL") ? (BG_TURL)element.get("URL") : null;
	    	// get column
	    	switch (col)
	    	{
	    	case sColFileName :
	    		return element.get("FileName");
	    	case sColURL : 
	    		// Rows built for files without dependencies carry no URL, so their dependency
	    		// columns show "-".
	    		return url == null ? "-" : url.FileName();
	    	case sColFileType :
	    		if (url == null)
	    		{
	    			return "-";
	    		}
	    		else if (element.containsKey("Type"))
	    		{
	    			return element.get("Type");
	    		}
	    		else 
	    		{
	    			// An empty string means the row has a URL but has not been checked yet.
	    			return "";
	    		}
	    	case sColAvailable :
	    		if (url == null)
	    		{
	    			return "-";
	    		}
	    		else if (element.containsKey("Available"))
	    		{
	    			return element.get("Available");
	    		}
	    		else 
	    		{
	    			return "";
	    		}
	    	// The resolution columns have three states. -1 means the row has no URL and is drawn
	    	// as "-". null means the row has not been checked yet and is drawn empty. Any other
	    	// value is in pixels per inch.
	    	case sColHResolution :
	    		if (url == null)
	    		{
	    			// -1 marks "no dependency" and is drawn as "-" by ResolutionRenderer.
	    			return new Double(-1);
	    		}
	    		else if (element.containsKey("HResolution"))
	    		{
	    			return ((Double)element.get("HResolution")).doubleValue();
	    		}
	    		else 
	    		{
	    			return null;
	    		}
	    	case sColVResolution :
	    		if (url == null)
	    		{
	    			return new Double(-1);
	    		}
	    		else if (element.containsKey("VResolution"))
	    		{
	    			return ((Double)element.get("VResolution")).doubleValue();
	    		}
	    		else 
	    		{
	    			return null;
	    		}
	    	}
	    	return null;
	    }
	    
	    /**
	     * get URL at row
	     * @param row row in table
	     * @return URL at row, null if no URL could be found
	     */
	    public BG_TURL getURLAt(int row)
	    {
	    	if (iTableData == null) return null;
	    	//get row
	    	Hashtable element = (Hashtable)iTableData.elementAt(getIndexes()[row]);
	    	// get column
    		return element.containsKey("URL") ? (BG_TURL)element.get("URL") : null;
	    }
	    
	    /**
	     * get column class at column col
	     * @param col column
	     * @return column class, Double if col is resolution column, String else
	     */
	    public Class getColumnClass(int col)
	    {
	    	switch(col)
	    	{
	    	case sColHResolution :
	    		return Double.class; 
	    	case sColVResolution : 
	    		return Double.class; 
	    	default:
	    		return String.class;
	    	}
	    }
	    
	    /**
	     * @return all cells in table are not editable
	     */
	    public boolean isCellEditable(int row, int col)
	    {
	        return false;
	    }

		/**
		 * save selected elements, not used for this table
		 */
		public Vector saveSelected(int[] sortedSelection)
		{
			return null;
		}

		/**
		 * set selected elements, not used for this table
		 */
		public void setSelected(Vector savedTableData, JTable iTable2)
		{
		}

		/**
		 * allow sorting
		 */
		public boolean sortingAllowed(int column)
		{
			return true;
		}
	}
}
