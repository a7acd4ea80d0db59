package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

/**
 * This class defines the contents of the GridTable (that is: the table control that resides inside the
 * Step2000 options panel)
 */
class QuickStep_TGridTableModel extends AbstractTableModel {
	// Column names
	final String columnNames[] = { 	" ",
									"FileSpec",
									"Mask",
									"Bleed",
									"LeftBleed",
									"RightBleed",
									"VOffset",
									"HOffset",
									"VStep",
									"HStep",
									"VCount",
									"HCount",
									"Angle",
									" "};

	//column ids
	public static final int sIndexColumn 			= 0;
	public static final int sFileNameColumn 		= 1;
	public static final int sMaskColumn 			= 2;
	public static final int sBleedColumn 			= 3;  
	public static final int sLeftBleedColumn 		= 4;
	public static final int sRightBleedColumn 		= 5;
	public static final int sVoffsetColumn			= 6;
	public static final int sHoffsetColumn 			= 7;
	public static final int sVStepColumn 			= 8;
	public static final int sHStepColumn 			= 9;
	public static final int sVCountColumn 			= 10;
	public static final int sHCountColumn 			= 11;
	public static final int sAngleColumn 			= 12;
	public static final int sInfoColumn 			= 13;
	
	//Column icon names
	private String 	iColumnIconNames[] = {  "",					//	0
											"",					// 	1
											"step_mask",		// 	2
											"step_mask_bleed",	// 	3
											"step_leftbleed",	// 	4
											"step_rightbleed",	// 	5
											"step_top",			// 	6
											"step_left",		// 	7
											"step_vstep",		// 	8
											"step_hstep",		// 	9
											"step_vcount",		// 	10
											"step_hcount",		// 	11
											"step_angle",		// 	12
											""};				// 	13
	
	//column names and widths
	private String iColumnNames[] = {"#","File Name","","","","","","","","","","","",""};	  
	/**
	 * Indexed by column id, so it must stay 14 entries long, like columnNames and
	 * iColumnIconNames.
	 */
	private int	   iColumnWidths[]= { 2 , 200 		, 75, 20, 20, 20 ,40, 40, 60, 60, 30, 30, 30,30  };	
	
	//Array of static values of WA_Grid_MaskEditor
	private String iMaskValues[]		= {"UNDEFINED","BORDERS"};
	
	//Localized values of the above, straight from the Localization file
	//These values need to be different from those above.
	private String iLocalisedMaskValues[]	= { Loc.translate("quickstep.mask.none"),
	                                            Loc.translate("quickstep.mask.borders")};
	
	// Icons for head turn and stagger settings
	private String iHeadTurnIcons[] = { "turn_head_no_xs", 	"turn_head_row_xs",  "turn_head_column_xs", "turn_head_row_column_xs"   };
	private String iStaggerIcons[]  = { "stagger_no_xs", 	"stagger_rows_xs",    "stagger_columns_xs"  };
	
	// List of all grid lines in general
	private Vector<Hashtable<String, Object>> iGrids;
	
	// The Step model which contains all the options
	private QuickStep_TOptionsModel iModel;
	
	// Formula controller
	private QuickStep_TFormulaController iFormulaController;
	
	// Constructor
	QuickStep_TGridTableModel(QuickStep_TOptionsModel aModel) {
		super();
		// Store model
		iModel = aModel;
		
		// iGrids stays null until update() runs. getRowCount copes with that, but adding, reading
		// or removing rows needs update() first.
		iFormulaController = iModel.getFormulaController();
	}

	/**
	 * Add a new gridline
	 */
	public void addNewGridLine()
	{
		// Insert grid at index iGrids.size()
		insertGridLineAt(iGrids.size());
	}
	
	
	/**
	 * Inserts a grid line at user supplied index
	 * 
	 * @param aIndex the index of the new QuickStep_TGridLineModel
	 * 
	 */
	public void insertGridLineAt(int aIndex)
	{
		// Adjust index
		if(aIndex < 0 || aIndex > iGrids.size()){
			// Any out-of-range index is pushed past the end, so the test below appends the line
			// instead of inserting.
			aIndex = iGrids.size()+1;
		}
		
		// New line has size of current grids+1
		int lineSize = iGrids.size()+1;
		
		// Create a new option set
		Hashtable<String, Object> options = new Hashtable<String, Object>(10);

		// Wrap it inside a grid line model
		QuickStep_TGridLineModel gridLine = new QuickStep_TGridLineModel(options);
		
		// Set default values
		if ((Boolean) iModel.getOption("LeftAndRightBleed")) {
			// The cast needs the options model updated first, since registerOptions supplies the
			// Boolean default for "LeftAndRightBleed".
			gridLine.setOption("LeftBleed",  "");
			gridLine.setOption("RightBleed", "");
		} else
			gridLine.setOption("Bleed",      "");

		gridLine.setOption("VCount",	 "1");
		gridLine.setOption("HCount",	 "1");
		gridLine.setOption("Angle",	 "0");
		gridLine.setOption("VOffset", "0");
		gridLine.setOption("HOffset", "0");

		// Insert at end or at intermediate location
		if (aIndex>iGrids.size())
			iGrids.add(options);
		 else 
			iGrids.insertElementAt(options,aIndex);
		
		// Inform the JTable library
		fireTableRowsInserted(aIndex, aIndex);
		
		// Update formula popups
		updatePopups();

		// Update default formulas
		gridLine.setOption("FileSpec", 	"< file/>");
		// These formulas name the new line number and are set only after updatePopups() has
		// received the new row count.
		gridLine.setOption("VStep",		"<VSIZE"+lineSize+"/>");
		gridLine.setOption("HStep",		"<HSIZE"+lineSize+"/>");		
	}

	/**
	 * Will remove a gridline
	 * 
	 * @param aIndex the gridline to be removed
	 */
	public void removeGridLineAt(int aIndex) {
		iGrids.removeElementAt( aIndex );
		
		// Removing the last row adds a default one at once, so the table never stays empty. That
		// insert is reported before the delete.
		if ( iGrids.size() == 0 ) addNewGridLine();

		updatePopups();

		fireTableRowsDeleted( aIndex, aIndex );
	}
	
	/**
	 * Called from controller, will retrieve the grid line on the user supplied position
	 * 
	 * @param aIndex the location of the grid line
	 * @return the grid line options at aIndex location
	 */
	public Hashtable<String, Object> getGridLineAt(int aIndex)
	{
		return iGrids.elementAt(aIndex);
	}
	
	// Called from controller, store a modified gridline
	public void setGridLineAt(int aIndex, Hashtable<String, Object>aGridLineModel)
	{
		// No table event is fired here, so the caller must trigger any repaint.
		iGrids.setElementAt( aGridLineModel, aIndex );
	}
	
	/**
	 * Private method to update all formula popups
	 */
	private void updatePopups() {
		iFormulaController.updateFormulas(iGrids.size());
	}
	
	/**
	 * Public method to update the grid lines from the model and all formula popups
	 */

	public void update()
	{
		// Update local vector with option vector in model, each time a new table model is constructed
		iGrids = (Vector)iModel.getOption("Grids");
		
		// Get number of inputs
		BG_TFileInfo[] inputs = iModel.getInputs();
		
		// Get flag for multiple file processing
		boolean multipleInput = true;
		
		// Get ticket
		Hashtable ticketInfo = iModel.getTicketInfo();

		// An absent flag counts as multiple input allowed. Rows are added to match the inputs only
		// when the model had no "Grids" vector yet: three input files and no grids give three
		// rows.
		if (ticketInfo.containsKey("CanHandleMultipleInput")) {
			multipleInput = (Boolean)ticketInfo.get("CanHandleMultipleInput");				
		}
		
		// Flag if we should add grids manually
		boolean addGrids = true;
		
		// Check and add gridlines if needed
		if (iGrids == null) {
				// Allocate the option vector
				iGrids = new Vector<Hashtable<String, Object>>();
				
				// Allocate a new option vector in the model
				iModel.setOption("Grids", iGrids);
				
			
		} else {
			// Check for unintialized model elements, which means all grids are treated as new objects
			for (int i=0; i<iGrids.size(); i++){
				// The wrapper is built only for what its constructor does to the existing option
				// table; the instance itself is discarded.
				new QuickStep_TGridLineModel(iGrids.elementAt(i));
			}
			
			// No dynamic gridlines because model has exisiting gridlines
			addGrids = false;
		}
		
		// Dynamically create gridlines to match number of Input files
		if (multipleInput && addGrids) {
						
			// Add individually if necessary
			while (iGrids.size() < inputs.length)
				addNewGridLine();
		}
		
		// iGrids is the same vector held under "Grids" in the options model, so every add, insert
		// or remove here changes the ticket options directly. At least one row is kept even when
		// there are no inputs.
		if (iGrids.size() == 0) addNewGridLine();
		
		updatePopups();
	}
	
	/**
	 * Get column count
	 * @return number of columns
	 */
	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Get number of rows
	 * @return number of rows
	 */
	public int getRowCount() {
		if (iGrids==null) return 0;
		return iGrids.size();
	}

	/**
	 * Get column name
	 * @param aIndex the column index
	 * @return get the name of a column
	 */
	public String getColumnName(int aIndex) {
		// Header text comes from iColumnNames, while columnNames holds the option keys used to
		// read and write each row.
		return iColumnNames[aIndex];
	}
	
	/**
	 * Get column icon name
	 * @param aIndex the column index
	 * @return get the name of the icon for this column
	 */
	public final String getColumnIconName(int aIndex){
		// Offset column icons depend on the origin corner
		if ( aIndex == sVoffsetColumn || aIndex == sHoffsetColumn ) 
		{
			String origin = (String)iModel.getOption("Origin");
			if ( origin != null ) // just to be sure !
			{
				// Origin is read as two letters: the first is T or B, the second L or R. A string
				// shorter than two characters throws here.
				if      ( aIndex == sVoffsetColumn && origin.substring(0,1).equals("B") ) return "step_bottom";
				else if ( aIndex == sHoffsetColumn && origin.substring(1,2).equals("R") ) return "step_right";
			}
		} else if ( aIndex == sMaskColumn || aIndex == sBleedColumn )
		{
			if ( (Boolean)iModel.getOption("LeftAndRightBleed") )
			{
				// Only indexes 2 and 3 reach this array. With separate left and right bleed, the
				// mask and bleed columns switch to the die and bleed icons.
				String cIconNames[] = {"","","step_die","step_bleed"};
				return cIconNames[aIndex];
			}

		}
		return iColumnIconNames[aIndex];
	}		
	
	
	/**
	 * Get the column width for a specific column
	 * @param aIndex The index of the column
	 * @return get the column width for a specific column
	 */
	public int getColumnWidth(int aIndex){
		return iColumnWidths[aIndex];
	}

	/**
	 * Get value at a specific row and column, return empty string if cell is
	 * not exisiting (prevents problems when an iGrids.size()>0 and rowcount==0)
	 */
	public Object getValueAt(int aRowIndex, int aColumnIndex) {
		
		if (aRowIndex>=iGrids.size()){
			return "";
		}
		
		// Display line index instead of sIndexColumn value
		if(aColumnIndex == sIndexColumn)
			return Integer.valueOf(aRowIndex+1).toString();
		
		// Fix for value mapping, map masktype value to Loclized string if needed
		if (aColumnIndex == sMaskColumn)
		{
			// The mask is stored as "UNDEFINED" or "BORDERS" and shown localized. Any other stored
			// value is shown unchanged.
			Object obj = iGrids.elementAt(aRowIndex).get(columnNames[aColumnIndex]);
			for(int i=0;i<iMaskValues.length;i++)
				if (((String)obj).equals(iMaskValues[i]))
					obj = iLocalisedMaskValues[i];
			return obj;
		}
			
		// Only if we ask for a BG_Image already here, will this repaint when needed
		if (aColumnIndex == sInfoColumn) {
			// A new icon object is created on every call.
			return new BG_TImageIcon("step_vstep");
		}
		
		// Nothing to display for Bleed columns when doing masks
	    if( (aColumnIndex == sBleedColumn || aColumnIndex == sLeftBleedColumn || 
	    	 aColumnIndex == sRightBleedColumn) &&
	    	((String)iGrids.elementAt(aRowIndex).get(columnNames[sMaskColumn])).equals(iMaskValues[0]))
	    	
	    	return "";
		
		// else return value from model
		return iGrids.elementAt(aRowIndex).get(columnNames[aColumnIndex]);
	}

	/**
	 * headTurn is halved to pick the icon: 0 or 1 gives index 0 and no icon, 4 or 5 gives
	 * "turn_head_column_xs". Only 0 to 7 map into the array.
	 */
	public Icon getHeadTurnIcon(int aRowIndex) {
		Integer headTurn = (Integer )iGrids.elementAt(aRowIndex).get("headTurn");
		if (headTurn == null) return null;
		int index = headTurn.intValue() / 2;
		if (index == 0) return null;
		return new BG_TImageIcon(iHeadTurnIcons[index]);
	}
	
	public Icon getStaggerIcon(int aRowIndex) {
		  // null and "no" show no icon, "col" shows the column icon, and any other string shows
		  // the row icon.
		  String stagger = (String)iGrids.elementAt(aRowIndex).get("StaggerDirection");
		  if (stagger == null || stagger.equals("no")) return null;
		  int index = 1;
		  if (stagger.equals("col")) index = 2;
		  return new BG_TImageIcon(iStaggerIcons[index]);
	  }

	/**
	 * Get class of a column
	 */
	public Class<?> getColumnClass(int aColumn) {
		// The class comes from row 0 only; on an empty table getValueAt returns "", so every
		// column reports String.
		return getValueAt(0, aColumn).getClass();
	}

	/**
	 * Control which cells are editable
	 * @return true for all except sIndexColumn, sInfoColumn and the bleed columns of undefined masks
	 */
	public boolean isCellEditable(int aRowIndex, int aColumnIndex) {
			// Matches getValueAt, which blanks the same bleed cells for an "UNDEFINED" mask.
			if((aColumnIndex == sIndexColumn) || (aColumnIndex == sInfoColumn))
				return false;
			else if( (aColumnIndex == sBleedColumn || aColumnIndex == sLeftBleedColumn || aColumnIndex == sRightBleedColumn) &&
					((String)iGrids.elementAt(aRowIndex).get(columnNames[sMaskColumn])).equals(iMaskValues[0]) )
								return false;
			return true;
	}
	

	/**
	 * Set an value at cell or model
	 * @param     aValue       value to assign to cell
	 * @param     aRowIndex    row of cell
	 * @param     aColumnIndex column of cell
	 */
	public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex) {
		// Check size
		if (aRowIndex>=iGrids.size()) return;
		
		// Fix for value mapping, map Localized string to masktype value if needed
		if (aColumnIndex == sMaskColumn)
		{
			Hashtable<String, Object> options = iGrids.elementAt(aRowIndex);
					
		
			// A value matching no localized label is stored as given.
			for(int i=0;i<iMaskValues.length;i++)
				if (((String)aValue).equals(iLocalisedMaskValues[i]))
				{
					aValue = iMaskValues[i];
					break;
				
				}
			// Bleed cells are blanked and locked while the mask is "UNDEFINED", so a mask change
			// must repaint all three bleed columns.
			options.put(columnNames[aColumnIndex],aValue);
			
			// Repaint bleed cells
			fireTableCellUpdated(aRowIndex,sBleedColumn);
			fireTableCellUpdated(aRowIndex,sLeftBleedColumn);
			fireTableCellUpdated(aRowIndex,sRightBleedColumn);
		} 
		else
			iGrids.elementAt(aRowIndex).put(columnNames[aColumnIndex],aValue);
	}

}
