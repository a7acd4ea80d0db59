/*
 * Builds a sortable table of screen set details for one or more documents. For each document hash
 * in the data's info vector, Fill expands every entry of a non-empty "ScreenSetsEx" list into one
 * row per distinct ink, pairing the ink with the set's "HT" screen definition whose colorant
 * matches it, or else with a "Default" one. Documents without screen sets get one row holding only
 * the file name. SetData fills the model and, after the first successful fill, loads dot shape
 * labels into a static map shared by every instance. The renderer reads that map for tooltips and
 * reads the model for ink color icons.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.scr.screenserver.javaproxy.screenserver_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class FI_TSumScreenSets extends FI_ITab
{
	/**
	 * With English-style symbols, 1234.5 formats as "1,234.50" and 150 as "150.00"; there are
	 * always two decimals.
	 */
	protected static String numberFormat="###,###,###,##0.00";
	
	public static final short sColFileName = 0;
	public static final short sColSetName = 1;
	/**
	 * Each index is chained from the one before it, so inserting a column shifts all later ones
	 * and sColCount ends at 9. StringRenderer tests the literals 3 and 6, which equal sColSepName
	 * and sColDotShape, so those must follow any renumbering.
	 */
	public static final short sColIndex = sColSetName+1;
	public static final short sColSepName = sColIndex+1;
	public static final short sColLineature = sColSepName+1;
	public static final short sColAngle = sColLineature+1;
	public static final short sColDotShape = sColAngle+1;
	public static final short sColDGC = sColDotShape+1;
	public static final short sColPct = sColDGC+1;
	public static final short sColCount = sColPct+1;

	
	JTable iTable;
	ScreenSetTableModel iModel;
	FI_IData iData;
	JPanel iPanel;
	BG_TSortTableHeaderRenderer iHeaderRenderer;
	
	
	static{
		// Runs once when the class loads, before any Loc.translate call made by this class.
		Loc.addDatabase("summary");
		Loc.addDatabase("fileinfo");
	}

	public FI_TSumScreenSets()
	{
		super();
		// Creating the table and panel here means getPanel returns a panel before any data is set.
		Build();
	}
	
	/**
	 * Maps each upper-cased dot shape name to its display label. It stays null until the first
	 * successful SetData.
	 */
	protected static Hashtable<String, String> sDotshapes;

	private static void FillDotshapes(){
		sDotshapes = new Hashtable<String, String>();
		try{
			// The two getDotShapes calls differ only in their first flag, and their results are
			// paired by position: names[i] is the key for labels[i]. Keys are upper-cased to match
			// the lookup in StringRenderer. On an exception the map stays empty or partly filled,
			// and since it is no longer null it is not loaded again.
			screenserver_TProxy proxy = screenserver_TProxy.getScreenServerProxy(Finder.getHost());
			Vector names = proxy.getDotShapes(true, true);
			Vector labels = proxy.getDotShapes(false, true);
			for(int i = 0; i < names.size(); i++){
				sDotshapes.put(((String)names.elementAt(i)).toUpperCase(), (String)labels.elementAt(i));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean SetData(FI_IData data) {
		iData=data;
		// Fill returns false when the info is not a Vector; dot shapes are loaded only after a
		// fill succeeds.
		boolean result = Fill();
		if(result){
			if(sDotshapes == null)
				FillDotshapes();
		}
		return result;
	}

	@Override
	public String getName() {
		return Loc.translate("fi.name.SCREENSETS");
	}

	@Override
	public JPanel getPanel() {
		return iPanel;
	}
	@Override
	public void SetUnit(int aUnit) {
		// not used
	}
	
	class StringRenderer extends DefaultTableCellRenderer{
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn){
			super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow, aColumn);
			// Column 3 is the separation name. A null or "-" value marks a file-only row, which
			// has no ink and so gets no color icon.
			if(aColumn == 3 && aValue != null && !aValue.equals("-")){					
				setIcon(iModel.getRGBIcon(aRow));
			}else
				setIcon(null);
			setText((String)aValue);
			if(aColumn == 6){
				// Lookup is case-insensitive because both the map keys and the cell value are
				// upper-cased.
				String ds = aValue != null ? ((String)aValue).toUpperCase() : null;
				if(ds != null && sDotshapes.containsKey(ds))
					setToolTipText(sDotshapes.get(ds));
				else
					setToolTipText(null);
			}
			// Adds 3 pixels of left and right padding inside the border that the default renderer
			// just set.
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
			return this;
		}
	}
	
	private void Build(){
		iTable = new JTable();
		iTable.setShowVerticalLines(false);
		iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		iTable.setColumnSelectionAllowed(false);
		iTable.setDefaultRenderer(String.class, new StringRenderer());
		iTable.getTableHeader().setReorderingAllowed(false);
		// The same header renderer instance is later handed to the model's sort listener, so both
		// share the sort indicator state.
		iHeaderRenderer=new BG_TSortTableHeaderRenderer();
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
    	
    	JScrollPane sp =  new JScrollPane(iTable);
    	// Makes the empty area below the last row match the table background.
    	sp.getViewport().setBackground(iTable.getBackground());

    	iPanel = new JPanel();
    	iPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.anchor =GridBagConstraints.NORTHWEST;
		gbc1.weightx = 1.0d;
		gbc1.weighty = 1.0d;
		gbc1.fill=GridBagConstraints.BOTH;
		iPanel.add(sp, gbc1);
	}
	
	private boolean Fill(){
		if(!(iData.getInfo() instanceof Vector))
			return false;
		Vector vDocs = (Vector)iData.getInfo();
		Vector lineData = new Vector();
		for(int i = 0; i < vDocs.size(); i++){
			Hashtable ht = (Hashtable) vDocs.elementAt(i);
			Object screenSetEx = ht.get("ScreenSetsEx");
			// A document without "ScreenSetsEx" still gets a row. Lacking an "Ink" entry, it shows
			// its file name and "-" in every other column.
			if(screenSetEx == null){
				Hashtable line = new Hashtable();
				line.put("FileName", ((BG_TURL)ht.get("URL")).FileName());
				lineData.add(line);
			}else if(screenSetEx instanceof BG_TList && !((BG_TList)screenSetEx).isEmpty()){
				ArrayList screenSetExList = new ArrayList(((BG_TList)screenSetEx).toVector());
				Object inkObj = ht.get("Inks");
				Vector inkVector = null;
				// When "Inks" is missing or empty, inkVector stays null, the ink loop runs zero
				// times and the document adds no rows at all.
				if(inkObj != null && inkObj instanceof Vector && ((Vector)inkObj).size() > 0)
					inkVector = (Vector)inkObj;
				for(Object screenSetExObj : screenSetExList){
					Hashtable scs = (Hashtable)screenSetExObj;
					String name = (String)scs.get("Name");
					
					// The sequence number restarts at 1 for each set and advances only when a row
					// is added, so "#" stays contiguous. For inks Cyan and Magenta where only Cyan
					// finds a definition, Cyan gets "1" and Magenta gets no row.
					int index = 1;
					BG_TList screenDefList = (BG_TList)scs.get("HT");
					
					for(int j = 0; inkVector != null && j < inkVector.size(); j++){
						boolean inkFound = false;
						Hashtable currInk = (Hashtable)inkVector.elementAt(j);
						// Skips an ink whose OriginalName repeats an earlier one. With inks A, B,
						// A only the first two are processed.
						for(int k = 0; k < j; k++){
							Hashtable prevInk = (Hashtable)inkVector.elementAt(k);
							if(((String)currInk.get("OriginalName")).equals((String)prevInk.get("OriginalName"))){
								inkFound = true;
								break;
							}
						}
						if(!inkFound){
							Hashtable screenDef = null;
							// A definition whose colorant equals the ink's OriginalName or Color
							// wins and ends the search. A "Default" one is kept only as a
							// fallback, so a later exact match still replaces it. Cloning keeps
							// the keys added below out of the source definition.
							for(int z = 0; z < screenDefList.size(); z++){
								Hashtable currScreenDef = (Hashtable)screenDefList.elementAt(z);
								String colorant = (String)currScreenDef.get("Colorant");
								if(colorant != null){
									if(colorant.equals((String)currInk.get("OriginalName")) ||
											colorant.equals((String)currInk.get("Color"))){	
										screenDef = (Hashtable)currScreenDef.clone();
											break;										
									}else if("Default".equals(colorant)){
										screenDef = (Hashtable)currScreenDef.clone();
									}
								}
							}
							if(screenDef != null){
								screenDef.put("FileName", ((BG_TURL)ht.get("URL")).FileName());
								screenDef.put("SetName", name);	
								screenDef.put("Ink", currInk);
								screenDef.put("SequenceNr", Integer.toString(index++));
								lineData.add(screenDef);
							}
						}
					}
				}
			}else{
				Hashtable line = new Hashtable();
				line.put("FileName", ((BG_TURL)ht.get("URL")).FileName());
				lineData.add(line);
			}
		}
		
		// A fresh model replaces the old one on each fill.
		iModel = new ScreenSetTableModel(lineData);
		iTable.setModel(iModel);
        iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
    	for (int i=0; i < iModel.getColumnCount(); i++)
    	{
	    	// Columns are found by header name and sized from getColumnWidth.
	    	iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));
    	}
    	// The last column, "%", keeps a fixed width.
    	iTable.getColumn(iTable.getColumnName(iTable.getColumnCount()-1)).setResizable(false);

		return true;
	}
	
	class ScreenSetTableModel extends BG_ISortTableModel<Hashtable<String, Object>, Object>{
		ScreenSetTableModel(Vector aTableData){
			super.setTableData(aTableData, true);
		}
		
		Icon getRGBIcon(int aRow){
			// The view row is mapped through iIndexes to the data row. A missing or non-Double R,
			// G or B falls back to -1, which means no icon; the Color float constructor expects
			// each component from 0 to 1.
			Hashtable ink = (Hashtable)iTableData.get(iIndexes[aRow]).get("Ink");
			float r = (float)getDouble(ink,"R", -1d).doubleValue();
			float g = (float)getDouble(ink,"G", -1d).doubleValue();
			float b = (float)getDouble(ink,"B", -1d).doubleValue();
			if (r < 0 || g < 0 || b < 0)
				return null;
			// Knife and Background inks are drawn as circles, all others as squares.
			boolean round = "Knife".equals((String)ink.get("Attribute")) || "Background".equals((String)ink.get("Attribute")); 			
			return new RGBIcon(r,g,b, round);
		}
		
		public Object getRealValueAt(int aRow, int aColumn){
			Hashtable ht = (Hashtable)iTableData.get(aRow);
			Hashtable ink = (Hashtable)ht.get("Ink");
			// Only rows built from a screen definition carry an "Ink"; file-only rows take the
			// else branch.
			if(ink != null){
				double lineature = getDouble(ht,"Frequency", -1d).doubleValue();
				double angle = getDouble(ht,"Angle", -1d).doubleValue();
				String dotshape = (String)ink.get("Dotshape");
				String type = (String)ink.get("Type");
				String name = (String)ink.get("Color");
				String dgcStr = null;
				int dgc = -1;
				
				dgcStr = (String)ht.get("DGC");
				// The value must be one letter A–H, a digit 2–7 and a digit 0–9. For example,
				// "C45" becomes dgc 45 and "PressSync C", so the % column shows "45". A value that
				// does not match is shown unchanged and leaves % empty.
				if(dgcStr != null && Pattern.matches("[A-H]{1}[2-7]{1}[0-9]{1}", dgcStr)) {
					dgc = Integer.valueOf(dgcStr.substring(1));
					dgcStr = "PressSync " + dgcStr.charAt(0);
				}
				
				switch(aColumn){
					case sColFileName: return (String)ht.get("FileName");
					case sColSetName: return (String)ht.get("SetName");
					case sColIndex: return (String)ht.get("SequenceNr");
					case sColSepName: return iData.translateInkName(type, name);
					// Negative means the key was absent or not a Double, so the cell is left
					// empty. For example, 150.0 shows "150.00".
					case sColLineature: return lineature >= 0 ? new DecimalFormat(numberFormat).format(lineature) : null;
					case sColAngle: return angle >= 0 ? new DecimalFormat(numberFormat).format(angle) : null;
					case sColDotShape: return dotshape;
					case sColDGC: return dgcStr;
					case sColPct: return dgc > 0 ? Integer.toString(dgc) : null;
				}
				return null;
			}else{
				switch(aColumn){
					case sColFileName: return (String)ht.get("FileName");
					// The "-" placeholder is what StringRenderer checks to skip the icon.
					default: return "-";
				}
			}
		}

		public int getRowCount() {
			return iTableData.size();
		}

		public int getColumnCount() {
			return sColCount;
		}
		
		public int getColumnWidth(int aCol){
			switch(aCol){
				case sColFileName: return 200;
				case sColSetName: return 100;
				case sColIndex: return 15;
				case sColSepName: return 100;
				case sColLineature: return 50;
				case sColAngle: return 50;
				case sColDotShape: return 40;
				case sColDGC: return 100;
				case sColPct: return 20;
				default: return 50;
			}
		}

		public String getColumnName(int column)
		{
			switch(column){
				case sColFileName: return Loc.translate("sum.col.filename");
				case sColSetName: return Loc.translate("fi.screenset.setname");
				case sColIndex: return "#";
				case sColSepName: return Loc.translate("fi.screenset.separationname");
				case sColLineature: return Loc.translate("fi.screenset.lineature");
				case sColAngle: return Loc.translate("fi.screenset.angle");
				case sColDotShape: return Loc.translate("fi.screenset.dotshape");
				case sColDGC: return Loc.translate("fi.screenset.dgc");
				case sColPct: return "%";
				default: return "";
			}
		}
		
		public Class getColumnClass(int column){
			return String.class;
		}

		public Vector saveSelected(int[] aIndexes) {
			// nothing to save
			return null;
		}

		public void setSelected(Vector aSavedInfo, JTable aTable) {
			// nothing to restore
		}

		public boolean sortingAllowed(int column) {
			// all columns can be sorted
			return true;
		}
	}
	
	/**
	 * Returns the default when the key is absent or holds a non-Double such as an Integer or
	 * String. The default is boxed into the Double return.
	 */
	private static Double getDouble(Hashtable aHt, String aKey, double aDef){
		Object obj = aHt.get(aKey);
		if(!(obj instanceof Double))
			return aDef;
		else
			return (Double)obj;
	}
	
	/**
	 * Paints a 13 by 13 swatch in the given RGB color, with each component from 0 to 1.
	 */
	public static class RGBIcon implements Icon{
		int iHeight = 13;
		int iWidth = 13;
		float iR;
		float iB;
		float iG;
		/**
		 * True draws a filled circle; false draws a filled square.
		 */
		boolean isProcStep;
		
		public RGBIcon(float aR, float aG, float aB, boolean aIsProcStep){
			iR = aR;
			iB = aB;
			iG = aG;
			isProcStep = aIsProcStep;
		}

		public int getIconHeight() {
			return iHeight;
		}

		public int getIconWidth() {
			return iWidth;
		}

		public void paintIcon(Component aC, Graphics aG, int aX, int aY) {
			aG.setColor(new Color(iR, iG, iB));
			if(isProcStep)
				aG.fillOval(aX, aY, iWidth, iHeight);
			else
				aG.fillRect(aX, aY, iWidth, iHeight);
		}
	}

	/**
	 * The tab holds no resources that need to be released.
	 */
	public void BGFree() {
		// nothing to free
	}

	
}
