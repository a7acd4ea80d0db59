/*
 * Shows a file's font list as a sortable, read-only Swing table and lets the user check whether
 * each listed font file exists on the device. SetData stores the FI_IData source, and Fill builds
 * a FontsDataModel from the Vector stored under "Fonts" in its info Hashtable. The model maps each
 * row's Hashtable into five visible columns plus a hidden file column. The Check and Select All
 * buttons share one listener. A check asks iDataProvider to query the font file and writes a yes
 * or no "Available" entry back into that row's Hashtable. getInfoAsElement first checks every row
 * and then exports all rows as a "fonts" XML element.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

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
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class FI_TFonts extends FI_ITab
{
	/**
	 * Column indexes shared by the model, the renderer and the check code; sColCount is the number
	 * of visible columns, so index 6 lies outside the JTable but is still answered by
	 * getRealValueAt.
	 */
	private static final short sColName = 0;
	private static final short sColType = 1;
	private static final short sColProtected = 2;
	private static final short sColLocation = 3;
	private static final short sColAvailable = 4;
	private static final short sColCount = 5;
	/**
	 * Holds the font's file path, which Check reads to build the location to query.
	 */
	private static final short sColFile = 6; // NOT IN THE JTABLE

    /**
     * Raw location values, matched case-insensitively against a row's "Location"; entry i pairs
     * with the Loc key at the same index in IOB_ITV_FONT_LOCATIONS_STR, so both arrays must keep
     * the same order and length.
     */
    public static String[] IOB_ITV_FONT_LOCATIONS = {
       "Central", "Local", "Parent", "Unknown", "Not Found"
    };
    public static String[] IOB_ITV_FONT_LOCATIONS_STR = {
       "fi.fonts.location.central", "fi.fonts.location.local", "fi.fonts.location.parent",  "fi.unknown",  "fi.fonts.location.not.found",
    };

	/**
	 * Icons for the renderer's name column, picked by font type and loaded once when the class is
	 * loaded.
	 */
	public static BG_TImageIcon sTTFont = BG_TImageIcon.LoadImageFor("font_true_type");
	public static BG_TImageIcon sT1Font = BG_TImageIcon.LoadImageFor("font_t");
    public static BG_TImageIcon sBFont = BG_TImageIcon.LoadImageFor("font_b");

	/**
	 * Replaced on each successful Fill and null until then, so Check, CheckAll and
	 * getInfoAsElement need a successful SetData first.
	 */
	FontsDataModel iModel;

	JTable iTable;
	BG_TButton iBCheck;
	BG_TButton iBSelectAll;
	/**
	 * Built in Build from AL; both buttons share it and dispatch on their action command.
	 */
	ActionListener iAL = null;

	BG_TSortTableHeaderRenderer iHeaderRenderer;
	FI_IData iData;

	JPanel iPanel;

//---------------------------------------------------------------------------//

	public FI_TFonts()
	{
	   Build();
	}

//---------------------------------------------------------------------------//

	public boolean SetData(FI_IData aData)
	{
		iData = aData;

		// Returns false when the info holds no font Vector, and the table then keeps whatever
		// model it had.
		return Fill();
	}

//---------------------------------------------------------------------------//

	public String getName()
	{
		return Loc.translate("fi.name.FONTS");
	}

//---------------------------------------------------------------------------//

	public JPanel getPanel()
	{
		return iPanel;
	}
//---------------------------------------------------------------------------//
	public void SetUnit(int iUnit)
	{
	}

//---------------------------------------------------------------------------//

	private void Build()
	{
		iPanel = new JPanel();
		iTable = new JTable();

		iTable.setShowVerticalLines(false);
		iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		iTable.setColumnSelectionAllowed(false);

// Sortable table header
		iTable.getTableHeader().setReorderingAllowed(false);
		// Handed to the model's sort listener in Fill, so clicks on the header sort the rows.
		iHeaderRenderer = new BG_TSortTableHeaderRenderer();
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

// Enable check button according to selection
		iTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
                  public void valueChanged(ListSelectionEvent e) {
                    int rows[] = iTable.getSelectedRows();
                    boolean enable = false;
                    for(int i=0; i<rows.length; i++) {
                       String source = (String)iTable.getModel().getValueAt(rows[i], FI_TFonts.sColLocation);
                       if(!source.equalsIgnoreCase("embedded")) {
                          enable = true;
                          break;
                       }
                    }
                    iBCheck.setEnabled(enable);
                  }
               });

		// AL is wrapped through CursorController together with the table, and the returned
		// listener is what both buttons receive.
		iAL = CursorController.createGlobalBusyActionListener(iTable, new AL());

		iBCheck = new BG_TButton( Loc.translate("fi.but.CHECK") );
		iBCheck.addActionListener( iAL );
		iBCheck.setActionCommand("Check");
		// Disabled until the selection listener finds a row that can be checked.
		iBCheck.setEnabled(false);

		iBSelectAll = new BG_TButton( Loc.translate("fi.but.SELECTALL") );
		iBSelectAll.setActionCommand("SelectAll");
		iBSelectAll.addActionListener( iAL );

		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(iBSelectAll);
		buttons.add(iBCheck);

		JScrollPane scroll_pane = new JScrollPane(iTable);
		// Paints the empty area below the last row in the table's own background.
		scroll_pane.getViewport().setBackground(iTable.getBackground());

// Build the panel

		iPanel.setLayout(new GridBagLayout());
		GridBagConstraints cs = new GridBagConstraints();

		cs.anchor = GridBagConstraints.NORTHWEST;
		cs.insets = new Insets(0, 0, 0, 0);
		cs.gridx = 0;
		cs.gridy = 0;
		cs.weightx = 1.0;
		cs.weighty = 1.0;
		cs.fill = GridBagConstraints.BOTH;
		iPanel.add(scroll_pane, cs);

		// Reuses the same constraints object, so only the fields changed here differ for the
		// button row, which keeps its natural size at the right edge.
		cs.insets.top = 5;
		cs.anchor = GridBagConstraints.EAST;
		cs.gridy = 1;
		cs.weighty = 0.0;
		cs.fill = GridBagConstraints.NONE;
		iPanel.add(buttons, cs);
	}

//---------------------------------------------------------------------------//

	private boolean Fill()
	{
		boolean res = false;

		// getInfo is cast to a Hashtable; a missing "Fonts" entry, or one that is not a Vector,
		// makes Fill return false.
		Object fonts = ((Hashtable)iData.getInfo()).get("Fonts");

		if (fonts != null && fonts instanceof Vector) {

			iModel = new FontsDataModel((Vector) fonts);
		   iTable.setModel(iModel);
		   // Connects header clicks to the model's sort listener, which is given the table and the
		   // header renderer.
		   iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
			// getColumnClass always returns String.class, so this one renderer draws every column.
			iTable.setDefaultRenderer(iTable.getColumnClass(0),
												new FontsTableCellRenderer());

			// Widths come from getColumnWidth: 150 for the name and 80 for each other column.
			for (int i = 0; i < iTable.getColumnCount(); i++)
		   {
		      TableColumn column = iTable.getColumn(iTable.getColumnName(i));
		      column.setPreferredWidth(iModel.getColumnWidth(i));
		   }

		   // set the last column non-resizable
			{
				// The last visible column is Available, at index 4, and it is given a fixed width.
				int count = iTable.getColumnCount();

			   iTable.getColumn(iTable.getColumnName(count-1)).setResizable(false);
			}
			res = true;
		}
		else
			res = false;

		return res;
	}

//---------------------------------------------------------------------------//

	public void BGFree()
	{
	}

//---------------------------------------------------------------------------//
// This method check if the file given as a string exists on device
//---------------------------------------------------------------------------//
   private boolean fileExists(String iFile)
   {
      boolean result = false;
      try {
         // Any exception while building the BG_TURL from the path yields false instead of
         // propagating.
         result = fileExists(new BG_TURL(iFile));
      }
      catch (Exception e) {
         result = false;
      }
      return result;
   }
//---------------------------------------------------------------------------//
// This method check if the file given as an url exists on device
//---------------------------------------------------------------------------//
   private boolean fileExists(BG_TURL iFile)
   {
      // Existence is inferred from whether queryFile completes: the request Hashtable asks only
      // for "Info", a normal return means true, and any exception means false.
      boolean result = false;
      try {
         Hashtable info = null;
         info = new Hashtable();
         info.put("Info", BG_TAnyNull.sInstance);
         iDataProvider.queryFile(iFile.ToURI(), info);

         result = true;
      }
      catch (Exception e) {
         result = false;
      }
      return result;
   }

   
//---------------------------------------------------------------------------//
// Check if all fonts exist in the device
//---------------------------------------------------------------------------//
 	private void CheckAll()
 	{
 		// Covers every row so that getInfoAsElement can export availability for all non-embedded
 		// fonts; Check skips rows that already hold a result, so repeated calls query only the
 		// rows still unchecked.
 		for (int i = 0; i < iTable.getRowCount(); i++)
 			Check(i);
 		// Refreshes the table so that newly stored Available values are drawn.
 		iTable.updateUI();
 	}   
//---------------------------------------------------------------------------//
// Check if this font exists on device
//---------------------------------------------------------------------------//
 	private void Check(int aRow)
 	{
 		// Embedded fonts are not checked.
 		if (!((String)iModel.getValueAt(aRow, FI_TFonts.sColLocation)).equalsIgnoreCase("embedded"))
 		{
	   	String avail = (String)iModel.getValueAt(aRow, FI_TFonts.sColAvailable);
			// A null Available value means the row has no result yet, either from an earlier check
			// or from the data itself, so each row is queried at most once.
			if(avail == null)				// do the check only if it is not already done
			{
	   		String file = (String)iModel.getValueAt(aRow, FI_TFonts.sColFile);		// the hidden column with filename (not visible in table)
				// Stores the translated yes or no text, and the renderer draws the no text in red.
				iModel.setAvailable(aRow, fileExists(file));
			}
		}
 	}


//---------------------------------------------------------------------------//

	class AL implements ActionListener
	{
		public void actionPerformed(ActionEvent aE)
		{
			// The command strings are set on each button in Build.
			String action = aE.getActionCommand();

			if ("Check".equals(action))
			{
				if (iTable.getSelectedRows().length>=0)
				{
			 		// Checks only the selected rows; embedded rows and rows already checked are
			 		// skipped inside Check.
			 		int rows[] = iTable.getSelectedRows();
					for (int i = 0; i < rows.length; i++)
						Check(rows[i]);

					iTable.updateUI();
				}
			}
			else if ("SelectAll".equals(action))
				iTable.selectAll();
		}
	}

//---------------------------------------------------------------------------//

	public class FontsTableCellRenderer extends DefaultTableCellRenderer
	{
		/**
		 * defaultColor keeps the foreground the renderer had at construction and is restored on
		 * every cell that is not an alert.
		 */
		Color defaultColor;
		Color alertColor;

		public FontsTableCellRenderer()
		{
			super();
			alertColor = new Color(255, 0, 0);
			defaultColor = getForeground();
		}

//---------------------------------------------------------------------------//
		public Component getTableCellRendererComponent(JTable   aTable,
													Object   aValue,
													boolean  aIsSelected,
													boolean  aHasFocus,
													int      aRow,
													int      aColumn)
		{
			// The superclass sets the text, colors and border; only the foreground and the icon
			// are overridden below.
			super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);

			if (aIsSelected)
			{
				super.setForeground(aTable.getSelectionForeground());
			}
			else
			{
				// Red marks a cell whose text equals the translated unknown label in the Location
				// or Available column, or the translated no label in the Available column;
				// selected cells always take the selection foreground instead.
				if( aValue != null
						&& (   ( aValue.equals(Loc.translate("fi.unknown"))	&& (aColumn==sColLocation || aColumn==sColAvailable) )
							|| ( aValue.equals(Loc.translate("fi.lab.no"))	&& (aColumn==sColAvailable) )
						)
				  )
				{
					setForeground(alertColor);
				}
				else
					setForeground(defaultColor);

			}

			// Only the name column carries an icon, chosen from the row's Type text; two of the
			// type strings share sBFont, and any other type gets no icon.
			if (aColumn == sColName)
			{
				String type = (String)iModel.getValueAt(aRow, sColType);
				
				if( "Type 1".equals(type) )
					setIcon(sT1Font);
				else if( "True Type".equals(type) )
					setIcon(sTTFont);
				else if( "Barco".equals(type) )
					setIcon(sBFont);
				else if( "BG".equals(type) )
					setIcon(sBFont);
				else
					setIcon(null);
			}
			else
				setIcon(null);

			return this;
		}
	}

//---------------------------------------------------------------------------//
// The data model for this sortable table.
//---------------------------------------------------------------------------//

	public class FontsDataModel extends BG_ISortTableModel<Hashtable<String, Object>, Object>
	{
//---------------------------------------------------------------------------//
//Constructor
//---------------------------------------------------------------------------//
		public FontsDataModel( Vector aData )
		{
			super();
			super.setTableData( aData, true );
		}

		public void setAvailable (int aRow, boolean aAvailable)
   {
   	// Looks the row up through iIndexes[aRow] before writing into its Hashtable, and the stored
   	// text is later read back as the Available column.
   	iTableData.elementAt(iIndexes[aRow]).put("Available", aAvailable ? Loc.translate("fi.lab.yes") : Loc.translate("fi.lab.no"));
   }
   
		public int getRowCount()
		{
			// A model with no data reports zero rows.
			if( iTableData==null )
			{
				return 0;
			}
			return iTableData.size();
		}

//---------------------------------------------------------------------------//
		public int getColumnCount()
		{
			// Five visible columns, with the hidden file column left out.
			return FI_TFonts.sColCount;
		}

//---------------------------------------------------------------------------//
		public String getColumnName(int aColumn)
		{
			String result;

			switch( aColumn )
			{
				case FI_TFonts.sColName:
					result = Loc.translate("fi.fonts.name");
					break;

				case FI_TFonts.sColType:
					result = Loc.translate("fi.fonts.type");
					break;

				case FI_TFonts.sColProtected:
					result = Loc.translate("fi.fonts.protected");
					break;

				case FI_TFonts.sColLocation:
					result = Loc.translate("fi.fonts.location");
					break;

				case FI_TFonts.sColAvailable:
					result = Loc.translate("fi.fonts.available");
					break;

				// Any index outside the visible columns, sColFile included, has no header name.
				default:
					result = null;
			}
			return result;
		}

//---------------------------------------------------------------------------//
		public int getColumnWidth(int aColumn)
		{
			int result;

			switch( aColumn )
			{
				case FI_TFonts.sColName:
					result = 150;
					break;

				case FI_TFonts.sColType:
					result = 80;
					break;

				case FI_TFonts.sColProtected:
					result = 80;
					break;

				case FI_TFonts.sColLocation:
					result = 80;
					break;

				case FI_TFonts.sColAvailable:
					result = 80;
					break;

				default:
					result = 0;
			}
			return result;
		}

		public Object getRealValueAt(int aRow, int aColumn)
		{
			if( iTableData==null )
			{
				return null;
			}

			Object value = null;

			// Reads iTableData by aRow directly, without the iIndexes lookup that setAvailable
			// uses.
			Hashtable info = (Hashtable)(iTableData.elementAt(aRow));

			switch( aColumn )
			{
				case FI_TFonts.sColName:
					value = (String)info.get("Name");
					break;

				case FI_TFonts.sColType:
					value = (String)info.get("Type");
					break;

				case FI_TFonts.sColProtected:
					// Protection is a Boolean shown as the translated yes or no; when it is absent
					// the value is null, and getInfoAsElement then leaves the element out.
					if (info.containsKey("Protection")) {
						if ( ((Boolean)info.get("Protection")).booleanValue() )
							value = Loc.translate("fi.lab.yes");
						else
							value = Loc.translate("fi.lab.no");
					}
					else
						value = null;
					break;

				case FI_TFonts.sColLocation:
					// A known location is translated by its paired key, and if Loc returns that
					// key unchanged the raw text is shown instead. For example, "local" matches
					// "Local" at index 1 and yields the translation of fi.fonts.location.local,
					// while "Embedded" matches nothing and is returned as it is.
					if (info.containsKey("Location")) {
						String loc = (String)info.get("Location");
						value = null;
						for( int i=0; i<IOB_ITV_FONT_LOCATIONS.length; i++ ) {
							if( IOB_ITV_FONT_LOCATIONS[i].equalsIgnoreCase(loc) )
							{
								value = Loc.translate(IOB_ITV_FONT_LOCATIONS_STR[i]);
								value = ((String)value).equals(IOB_ITV_FONT_LOCATIONS_STR[i]) ? loc : value;
								break;
							}
						}
						value = (value!=null) ? value : loc;
					}
					else
						value = Loc.translate("fi.unknown");
					break;

				case FI_TFonts.sColAvailable:
					// Present only after a check, or when the data supplied it; null otherwise.
					if (info.containsKey("Available"))
						value = info.get("Available");
					else
						value = null;
					break;

				case FI_TFonts.sColFile:
					value = (String)info.get("File");
					break;

				default:
					value = null;
			}
			return value;
		}

		public Class getColumnClass(int aColumn)
		{	return String.class; }

		public boolean isCellEditable(int aRow, int aColumn)
		{	return false; }

		/**
		 * The selection hooks of the base model do nothing here, and saveSelected returns null.
		 */
		public Vector saveSelected(int[] selected)
		{	return null; }

   	public void setSelected(Vector iTVs, JTable iTable)
		{ }

		/**
		 * Every column can be sorted.
		 */
		public boolean sortingAllowed(int aColumn)
		{	return true; }

	}
//---------------------------------------------------------------------------//
// build xml
//---------------------------------------------------------------------------//
   public Element getInfoAsElement(Document aDocument)
   {
   	// Checking first puts an available element on every non-embedded row, which can mean one
   	// device query for each unchecked row.
   	CheckAll();
      Element fontsElement = aDocument.createElement("fonts");
      // Rows are exported in iTableData order because getRealValueAt indexes the data directly,
      // and String.valueOf writes a missing name or type as the text "null".
      int rows = iModel.getRowCount();
      for (int i=0; i<rows; i++) {
	      Element font = aDocument.createElement("font");
	      appendTextElement(aDocument, font, "name", String.valueOf(iModel.getRealValueAt(i, FI_TFonts.sColName)));
	      appendTextElement(aDocument, font, "type", String.valueOf(iModel.getRealValueAt(i, FI_TFonts.sColType)));
	      Object pro = iModel.getRealValueAt(i, FI_TFonts.sColProtected);
	      // The protected and available elements are written only when a value exists, while
	      // location is always written and falls back to the unknown label.
	      if(pro != null)
	      	appendTextElement(aDocument, font, "protected", String.valueOf(pro));
	      appendTextElement(aDocument, font, "location", String.valueOf(iModel.getRealValueAt(i, FI_TFonts.sColLocation)));
	      Object ava = iModel.getRealValueAt(i, FI_TFonts.sColAvailable);
	      if(ava != null)
	      	appendTextElement(aDocument, font, "available", String.valueOf(ava));
	      fontsElement.appendChild(font);
      }

   	return fontsElement;
   }
   private void appendTextElement(Document aDocument, Element parent, String aElementName, String aTextVal)
   {
      // Creates one child element holding a single text node and appends it to parent.
      Element firmTypeElement = aDocument.createElement(aElementName);
      Text text = aDocument.createTextNode(aTextVal);
      firmTypeElement.appendChild(text);
      parent.appendChild(firmTypeElement);
   }

//---------------------------------------------------------------------------//
// Other methods.

   public static int max2(int a, int b) { return (a>b)? a:b; }
   public static int min2(int a, int b) { return (a<b)? a:b; }

//---------------------------------------------------------------------------//

}
