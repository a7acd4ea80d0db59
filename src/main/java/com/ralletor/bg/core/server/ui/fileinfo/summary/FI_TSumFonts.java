/*
 * Shows one sortable, read-only table listing the fonts reported for a set of files, and lets the
 * user check whether the selected font files can still be reached. The constructor builds the
 * widgets once. SetData stores the FI_IData and calls Fill, which flattens each file's font list
 * into rows and installs a new FontsDataModel. The Check button runs the inner AL, which asks the
 * data provider about each selected row's font file and writes a yes or no into that row's map
 * through the model. StringRenderer reads the same model to colour alert values and to pick an
 * icon by font type.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

public class FI_TSumFonts extends FI_ITab
{
	/**
	 * Model column indexes. The renderer and the model both switch on these, so the order here is
	 * the on-screen column order, and sColCount must equal the number of indexes above it.
	 */
	private static final short sColFileName = 0;
	private static final short sColName = 1;
	private static final short sColType = 2;
	private static final short sColProtected = 3;
	private static final short sColLocation = 4;
	private static final short sColAvailable = 5;
	private static final short sColCount = 6;
	
	/**
	 * Raw location values and their localization keys are matched by position. getRealValueAt
	 * finds a case-insensitive match in the first array and translates the key at the same index,
	 * so both arrays must keep the same length and order. The last two locations share one key.
	 */
	public static String[]	IOB_ITV_FONT_LOCATIONS =           { "Central", "Local", "Parent", "Unknown", "Not Found" };
	public static String[]	IOB_ITV_FONT_LOCATIONS_STR =       { "fi.fonts.location.central", "fi.fonts.location.local", "fi.fonts.location.parent", "fi.unknown", "fi.unknown" };
	public static BG_TImageIcon	sTTFont;
	public static BG_TImageIcon	sT1Font;
	public static BG_TImageIcon	sBFont;
	
	/**
	 * Runs once at class load, before any instance is built, so the translation databases and the
	 * three type icons are ready for Build and for the renderer.
	 */
	static
	{
		Loc.addDatabase("summary");
		Loc.addDatabase("fileinfo");
		sTTFont = BG_TImageIcon.LoadImageFor("font_true_type");
		sT1Font = BG_TImageIcon.LoadImageFor("font_t");
		sBFont = BG_TImageIcon.LoadImageFor("font_b");
	}
	
	JTable					iTable;
	FontsDataModel			iModel;
	FI_IData				iData;
	JPanel					iPanel;
	BG_TSortTableHeaderRenderer iHeaderRenderer;
	
	BG_TButton				iBSelectAll;
	BG_TButton				iBCheck;
	
	ActionListener			iAL;
	
	public FI_TSumFonts()
	{
		Build();
	}

	/**
	 * Replaces the data and rebuilds the table. Returns false, leaving any earlier model in place,
	 * when the info is not a Vector.
	 */
	public boolean SetData(FI_IData d)
	{
		iData = d;
		return Fill();
	}
	
	public String getName() 
	{
		return Loc.translate("fi.name.FONTS");
	}

	public JPanel getPanel() 
	{
		return iPanel;
	}

	/**
	 * Builds the widgets once. Check starts disabled, and the selection listener below enables it
	 * only while at least one row is selected.
	 */
	private void Build()
	{		
        iBCheck = new BG_TButton(Loc.translate("fi.but.CHECK"));
        iBCheck.setActionCommand("Check");
        iBCheck.setEnabled(false);
        
        iBSelectAll = new BG_TButton(Loc.translate("fi.but.SELECTALL"));
        iBSelectAll.setActionCommand("SelectAll");
        
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		
		buttonPanel.add(iBSelectAll);
		buttonPanel.add(iBCheck);
		
		// Create table
		iTable = new JTable();
		// Hide table lines
		iTable.setShowVerticalLines(false);
		// Resize table columns to fit into the table
		iTable.sizeColumnsToFit(2);
		// Disable column selection
		iTable.setColumnSelectionAllowed(false);
		iTable.getTableHeader().setReorderingAllowed(false);
		
		// Every model column reports String.class, so this renderer draws every cell.
		iTable.setDefaultRenderer(String.class, new StringRenderer());
		
		iHeaderRenderer = new BG_TSortTableHeaderRenderer();
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
		
		iTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lsie) 
			{
				if (iTable.getSelectedRows().length > 0)
					iBCheck.setEnabled(true);
				else
					iBCheck.setEnabled(false);
			}
			
		});
		
		// Create scroll viewport for table
		JScrollPane scrollPane = new JScrollPane(iTable);
		// Get the table's background color
		Color c = iTable.getBackground();
		// Set table scroll background to same color of the table
		scrollPane.getViewport().setBackground(c);		
		
		// Initialize summary tab's panel
		iPanel = new JPanel();
		// The panel has two GridBag rows: the scroll pane in row 0 takes all extra space, and the
		// button panel in row 1 sits below it.
		iPanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(0, 0, 0, 0);
        // Define Size options
        gc.weightx = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
		iPanel.add(scrollPane, gc);
		// The same constraints object is reused for the button row, so each setting that differs
		// from the table row is overwritten here: 5-pixel top and bottom gaps, right anchor, no
		// vertical weight and no fill.
		gc.insets.top = 5;
        gc.anchor = GridBagConstraints.EAST;
        gc.gridy = 1;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.insets.bottom = 5;
        iPanel.add(buttonPanel, gc);
        
        // Both buttons share one listener, AL wrapped by FI_ITab.CursorController together with
        // the table. AL tells the two buttons apart by their action command.
        iAL = FI_ITab.CursorController.createGlobalBusyActionListener(iTable ,new AL());
        iBCheck.addActionListener(iAL);
        iBSelectAll.addActionListener(iAL);
	}
	
	/**
	 * Each entry of the info Vector is a Hashtable holding a BG_TURL under URL and, optionally, a
	 * Vector of per-font Hashtables under Fonts. Each font map gets a FileName key added in place
	 * and becomes one row. A file without a font Vector yields a single row holding only its file
	 * name. For example, one file with 3 fonts plus one file with none gives 4 rows.
	 */
	private boolean Fill()
	{
		// Construction of a table data structure based
		// on IOB_ITV file data
		if (!(iData.getInfo() instanceof Vector))
			return false;
		
		Vector data = (Vector)iData.getInfo();
		
		Vector tableData = new Vector(data.size());
			
		for (Iterator i = data.iterator(); i.hasNext();)
		{
			// Get BG_TURL object from data set
			Hashtable ht = (Hashtable)i.next();
			BG_TURL url = (BG_TURL)ht.get("URL");
			Object fontsData = ht.get("Fonts");
			
			if (fontsData != null && fontsData instanceof Vector)
			{
				Vector fontsVector = (Vector)fontsData;
				for (Iterator it = fontsVector.iterator(); it.hasNext();)
				{
					Hashtable row = (Hashtable)it.next();
					row.put("FileName",url.FileName());
					tableData.add(row);
				}				
			}
			else
			{
				// No data from this file. Add to table
				// at least file name
				Hashtable row = new Hashtable();
				row.put("FileName", url.FileName());
				tableData.add(row);
			}
		}
		
		// A new model is built on each call, and the header gets a sort listener from that model
		// so header clicks sort it.
		iModel = new FontsDataModel(tableData);
		iTable.setModel(iModel);		
		iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
		
		// Adjust column widths
		for (int i = 0; i < iModel.getColumnCount(); i++)
			iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));
		
		iTable.getColumn(iTable.getColumnName(iTable.getColumnCount()-1)).setResizable(false);
		
		// Select All is enabled only when at least one row exists.
		if(!tableData.isEmpty())
			iBSelectAll.setEnabled(true);
		else
			iBSelectAll.setEnabled(false);
		
		return true;
	}
	
	// Fixes cell appearance
	public class StringRenderer extends DefaultTableCellRenderer
	{
		// Default text color
		Color defaultColor;
		// Color used to draw warning strings
		Color		alertColor;
		
		// Constructor
		public StringRenderer()
		{
			super();
			// Create the alert color
			alertColor = new Color(255,0,0);
			// default Text color
			defaultColor = getForeground();
		}

		/**
		 * The returned component is reused for every cell, so foreground and icon are assigned on
		 * every path to clear whatever an earlier cell set.
		 */
		public Component getTableCellRendererComponent(JTable table,
              Object value,
              boolean isSelected,
              boolean hasFocus,
              int row,
              int column)
        {
		
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
	
			// The superclass call has just set the border, so the 3-pixel left and right padding
			// is wrapped around it again on each call.
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
			// Selection colour wins. Otherwise red is used for the translated no in the Available
			// column or the translated unknown in the Location column, and any other value gets
			// the colour captured at construction.
			if(isSelected)
			{
				// The cell is currently been highlighted			
				// Put the text on seleted color
				super.setForeground(table.getSelectionForeground());
			}
			else if ((value != null) &&
					 ((value.equals((Object)Loc.translate("fi.lab.no")) && column == sColAvailable) || (value.equals((Object)Loc.translate("fi.unknown")) && column == sColLocation))
					)
			{
				// An unavailable font or an unknown location
				// is drawn in a special color
				setForeground(alertColor);
			}
			else
			{
				// Restore the default color				
				setForeground(defaultColor);
			}
			// Only the name column gets an icon, chosen from the row's Type value. Three type
			// names map to the loaded icons, and any other or missing type clears the icon.
			if (column == sColName)
			{
				String type = (String)iModel.getValueAt(row,FI_TSumFonts.sColType);
				if ("Type 1".equals(type))
					this.setIcon(sT1Font);
				else if ("True Type".equals(type))
					this.setIcon(sTTFont);
				else if ("Barco".equals(type))
					this.setIcon(sBFont);
				else
					this.setIcon(null);
			}
			else
			{
				this.setIcon(null);
			}
			return this;
		}
	}
	class AL implements ActionListener
	{
		/**
		 * Check reads the font path stored under File for each selected row, probes it and records
		 * yes or no with setAvailable, then refreshes the table so the new values show. Select All
		 * selects every row, which also enables Check through the selection listener.
		 */
		public void actionPerformed(ActionEvent ae)
		{
			String cmd = ae.getActionCommand();
			if ("Check".equals(cmd))
			{
				if (iTable.getSelectedRows().length >= 0)
				{
					int[] rows = iTable.getSelectedRows();
					for (int i = 0; i < rows.length; i++)
					{
						int row = rows[i];
						String fontFile = iModel.getFontFileAt(row);
						iModel.setAvailable(row, fileExists(fontFile));
					}
					iTable.updateUI();
				}
			}
			else if ("SelectAll".equals(cmd))
			{
				iTable.selectAll();
			}
		}
	}
	
	/**
	 * Any exception while turning the path into a BG_TURL is reported as not found.
	 */
	private boolean fileExists(String name)
	{
		try
		{
			BG_TURL url = new BG_TURL(name);
			return fileExists(url);
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * A file counts as present when queryFile on the inherited data provider, asked only for Info,
	 * returns without throwing. The returned value is not used, and any exception means not found.
	 */
	private boolean fileExists(BG_TURL url)
	{
		try
		{
			Hashtable params = new Hashtable();
			params.put("Info", BG_TAnyNull.sInstance);
			iDataProvider.queryFile(url.ToURI(), params);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	public void SetUnit(int unit)
	{
		// No units used with this tab
	}
	
	// Free method
	public void BGFree()
	{
		
	}
	
	/**
	 * Model over the flattened row maps. getRealValueAt turns each map into display strings, while
	 * setAvailable and getFontFileAt take a table row and look up its map through getIndexes().
	 */
	public class FontsDataModel extends BG_ISortTableModel
	{
		public FontsDataModel(Vector tableData)
		{
			super();
			super.setTableData(tableData, true);
		}
		
		/**
		 * Writes the translated yes or no under Available. A row without a Location gets the
		 * translated unknown, which the renderer then draws in red. Because Location is now set, a
		 * row that held only a file name counts as having info from then on.
		 */
		public void setAvailable(int row, boolean available)
		{
			Hashtable ht = (Hashtable)iTableData.get(getIndexes()[row]);
			ht.put("Available", (available ? Loc.translate("fi.lab.yes") : Loc.translate("fi.lab.no"))
			);
			if (!ht.containsKey("Location"))
				ht.put("Location", Loc.translate("fi.unknown"));
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Table is not writable
			return false;
		}
		
		// Returns the number of columns
		public int getColumnCount()
		{
			return sColCount;
		}

		// Returns the number of rows
		public int getRowCount()
		{
			if(iTableData == null)
				return 0;
			
			return iTableData.size();
		}
		
		// Sets the column header names
		public String getColumnName(int column)
		{
			switch(column)
			{
				case sColFileName: return Loc.translate("sum.col.filename");
				case sColName: return Loc.translate("fi.fonts.name");
				case sColType: return Loc.translate("fi.fonts.type");
				case sColProtected: return Loc.translate("fi.fonts.protected");
				case sColLocation: return Loc.translate("fi.fonts.location");
				case sColAvailable: return Loc.translate("fi.fonts.available");
			}
			return null;
		}

		public int getColumnWidth(int column)
		{
			switch(column)
			{
				case sColFileName: return 100;
				case sColName: return 100;
				case sColType: return 80;
				case sColProtected: return 80;
				case sColLocation: return 80;
				case sColAvailable: return 80;
			}
			return 0;
		}

		public String getFontFileAt(int row)
		{
			// Returns the path stored under File, or null when the font map has none.
			Hashtable ht = (Hashtable)iTableData.get(getIndexes()[row]);
			if (ht.containsKey("File"))
				return (String)ht.get("File");
			else
				return null;
		}
		
		/**
		 * Indexes iTableData directly by row. A row with no Name, Type or Location is treated as
		 * having no font info: its name shows a dash, and every other column except FileName shows
		 * empty text.
		 */
		public Object getRealValueAt(int row, int col)			
		{
			// null pointer exception prevention check
			if(iTableData == null)			
				return null;
			
			// Typecast the hashtable entry from
			// row Vector
			Hashtable ht = (Hashtable)iTableData.get(row);		
			// Check data availability
			boolean hasInfo = true;
			
			String name = (String)ht.get("Name");
			String type = (String)ht.get("Type");
			String location = (String)ht.get("Location");
			if (name == null && type == null && location == null)
			{
				hasInfo = false;
			}
							
			switch(col)			
			{
				case sColFileName:					
					return ht.get("FileName");
					
				case sColName:
					return (hasInfo ? name : "-");
					
				case sColType:
					return (hasInfo ? type : "");
				
				case sColProtected:
					if (hasInfo)
					{
						// Protection must hold a Boolean, which is shown as the translated yes or
						// no.
						if (ht.containsKey("Protection"))
						{
							Object prot = ht.get("Protection");
							Boolean b = (Boolean)prot;
							return (b.booleanValue() ? Loc.translate("fi.lab.yes") : Loc.translate("fi.lab.no"));
						}
						else
						{
							return "";
						}
					}
					else
					{
						return "";
					}
				case sColLocation:
					if (!hasInfo)
					{
						return "";
					}
					else if (location != null)
					{
						// For example, a stored value of local matches Local at index 1, so the
						// key fi.fonts.location.local is translated. When translate returns the
						// key itself, no translation exists and the raw value is shown. Values
						// that match no entry fall through and are shown unchanged.
						for (int i = 0; i < IOB_ITV_FONT_LOCATIONS.length; i++)
						{
							if (location.equalsIgnoreCase(IOB_ITV_FONT_LOCATIONS[i]))
							{
								String loc = Loc.translate(IOB_ITV_FONT_LOCATIONS_STR[i]);
								if (loc.equals(IOB_ITV_FONT_LOCATIONS_STR[i]))
								{
									// Translation not found
									return location;
								}
								else
								{
									return loc;
								}
							}
						}
					}
					return location;
				case sColAvailable:
					if (!hasInfo)
					{
						return "";
					}
					else
					{
						if (ht.containsKey("Available"))
							return ht.get("Available");
						else
							return "";
					}
			}
			return null; 
		}
		
		public Class getColumnClass(int col)
		{
			// All columns hold strings
			return String.class;
		}
		
		public Vector saveSelected(int[] selIndexes) {
			return null;
		}

		public void setSelected(Vector iSubsetIndexes, JTable table) {
		}
		
		/**
		 * Every column can be sorted from the header.
		 */
		public boolean sortingAllowed(int column) {
			return true;
		}

	}

	/**
	 * Returns the largest of the two numbers
	 * @return larger integer
	 */
	public static int max2(int a, int b)
	{
		return (a > b ? a : b);
	}

	/**
	 * Returns the smallest of the two numbers
	 * @return smaller integer
	 */
	public static int min2(int a, int b)
	{
		return (a < b ? a : b);
	}
}
