/*
 * Shows the inks or separations of a file in a sortable Swing table and exports the same rows as
 * XML. SetData stores the data provider, decides whether PDF Plus mode applies, then Fill reads
 * the "Inks" vector from the info hashtable, drops repeated separations in PDF Plus mode, wraps
 * the list in InksDataModel and installs it in the table. The model, the cell renderers and the
 * header renderer all map a visible column index to a column constant through translateColumn,
 * which picks one of two layouts from isPDFPlus. For this reason the mode must be set before the
 * model is built. getInfoAsElement reads through the model, so it needs a successful Fill first.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceFormat;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FI_TInks extends FI_ITab {

/**
 * Inks data table model. Used to provide the table with data and for sorting.
 */
public class InksDataModel extends BG_ISortTableModel {
	
	/**
	 * Before handing the list to the sorting base class, stores each ink's translated book name
	 * under "Type_Translated" so the type column can show it. A failed translation is printed, and
	 * that ink keeps only its raw "Type". A null vector skips the loop.
	 */
	public InksDataModel(Vector theInks) {
		for (int i=0; theInks != null && i < theInks.size(); i++) {
			// The hashtables are changed in place, so the added key also appears in the vector
			// taken from the file info.
			Hashtable ink = (Hashtable) theInks.elementAt(i);		
			String type = (String) ink.get("Type");
			try {
				type = iDataProvider.translateInkBookName(type);
				ink.put("Type_Translated", type);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		super.setTableData(theInks, true);
	}

	/**
	 * Takes a visible column index and converts it to a column constant. getRealValueAt2 takes a
	 * constant directly, which lets the XML export ignore the current layout.
	 */
	public Object getRealValueAt(int theRow, int theColumn) {
		short column = translateColumn(theColumn);
		return getRealValueAt2(theRow, column);
	}

	public Object getRealValueAt2(int theRow, int theColumn) {
	 
		Object value = null;
		// With no data set, every cell reads as null.
		if (iTableData == null)
			return value;
		
		Hashtable ink = (Hashtable) iTableData.elementAt(theRow);				
		
		switch (theColumn) {
			case sColColor:
						
				String type = (String) ink.get("Type");		
				String inkName = (String) ink.get("Color");		
	    		// The colour name is translated together with its book type, so the same name may
	    		// read differently in another book.
	    		value = iData.translateInkName(type, inkName);
				break;
			case sColLineature:
				// A missing LPI becomes -1, which DoubleRenderer shows as an empty cell because it
				// formats only values of zero or more.
				value = new Double(FI_IData.getDouble(ink, "LPI", -1));
				break;
			case sColAngle:
				value = new Double(FI_IData.getDouble(ink, "Angle", -1));
				break;			
			case sColDotShape:				
				value = (String) ink.get("Dotshape");
				break;			
			case sColType:
				if (ink.containsKey("Type_Translated"))
					value = (String) ink.get("Type_Translated");
				else
					value = (String) ink.get("Type");				
				break;
			case sColAttribute:				
                            String attr = (String) ink.get("Attribute");
                            // In PDF Plus mode, Knife and Background inks are labelled by opacity.
                            // An opacity of 0.96 gives "Opaque", while 0.95 or a missing opacity
                            // (default 0) gives "Normal". Other attributes pass through unchanged.
                            if (isPDFPlus && ("Knife".equals(attr) || "Background".equals(attr))) { 
                                if (FI_IData.getDouble(ink, "Opacity", 0) > 0.95)
                                    attr = "Opaque";
                                else
                                    attr = "Normal";
                            } 
                            value = Loc.translate("fi.ink.attr." + attr);
				break;
			case sColPrintingMethod:
				String method = (String) ink.get("PrintingMethod");
				if (method == null)
					value = "";
				else {
					// Maps the stored method key to its localized label through the table built in
					// the static block. If the format yields null, the raw key is shown.
					String format = sPrintingMethodFormat.format(method);
					if (format == null) format = method;
					value = format;
					
				}
				break;	
			case sColPrintingUnit:
				int unit = -1;
				if (ink.containsKey("PrintingUnit")) {
                    // Units are stored zero-based and shown one-based, so 0 is displayed as "1". A
                    // negative or absent unit gives an empty cell.
                    unit = ((Integer) ink.get("PrintingUnit")).intValue() ;
                    if (unit >= 0)
                        value = String.valueOf(unit + 1);
                    else
                        value = "";
                } else
                    value = "";
				break;	
			case sColIcon:
				float r = (float) FI_IData.getDouble(ink, "R", -1);
				float g = (float) FI_IData.getDouble(ink, "G", -1);
				float b = (float) FI_IData.getDouble(ink, "B", -1);
				// All three components must be present, otherwise the cell gets a blank 20x20
				// icon. Knife and Background inks get the round variant of RGBIcon.
				if (r!= -1 && g!= -1 && b!= -1) {
					String attribute = (String) ink.get("Attribute");
					System.out.println(attribute);
					if ("Knife".equals(attribute) || "Background".equals(attribute))
						value = new RGBIcon(r, g, b, true);
					else
						value = new RGBIcon(r, g, b);
				} else {
					value = new BG_TImageIcon.EmptyIcon(20, 20);
				}
				break;
		}
		return value;
	}
	
	public Vector saveSelected(int[] theRows) {
		return null; 		
	}

	public void  setSelected(Vector theSaveVector, JTable theTable) {}
	
	/**
	 * The icon column sits at index 0 in both layouts, and sColIcon is 0. The check therefore
	 * holds whether it receives a visible index or a constant.
	 */
	public boolean sortingAllowed(int theColumn) {		
		if (theColumn == sColIcon)
			return false;
		return true;
	}

	/**
	 * Eight columns in the regular layout, six in PDF Plus.
	 */
	public int getColumnCount() {
		if (isPDFPlus)
			return pdfPlusColumns.length;
		else
			return regularColumns.length;
	}

	public String getColumnName(int theColumn) {		
		short column = translateColumn(theColumn);
		switch (column){
		case sColColor:			
			// In PDF Plus mode the name column is headed as a separation rather than an ink.
			if (isPDFPlus)
				return Loc.translate("fi.separation.name");
			else
				return Loc.translate("fi.ink.name");
		case sColType:			
			return Loc.translate("fi.ink.type");			
		case sColLineature:
			return Loc.translate("fi.ink.lineature");			
		case sColAngle:
			return Loc.translate("fi.ink.angle");			
		case sColDotShape:
			return Loc.translate("fi.ink.dotshape");			
		case sColIcon:
			return " ";		
		case sColAttribute:
			return Loc.translate("fi.ink.attr");
		case sColPrintingMethod:
			return Loc.translate("fi.ink.printingmethod");	
		case sColPrintingUnit:
			return Loc.translate("fi.ink.printingunit");	
		}	
		return null;
	}
		
	/**
	 * Preferred pixel widths, applied to each column in Fill after the model is installed.
	 */
	public int getColumnWidth(int theColumn) {		
		short column = translateColumn(theColumn);
		switch (column){
		case sColColor:							
			return 120;
		case sColType:						
			return 90;
		case sColIcon:
			return 22;
		case sColLineature:
			return  70;
		case sColAngle:
			return  50;
		case sColDotShape:
			return 75;
		case sColAttribute:
			return 75;
		case sColPrintingMethod:
			return 100;
		case sColPrintingUnit:
			return 90;
		}	
		return 0;
	}
	
	/** returns the class of a column needed by the table renderer */
	 public Class getColumnClass(int theColumn) {
		// The returned class selects the default renderer registered in Build. Icon goes to
		// IconRenderer, Double to DoubleRenderer, and everything else to StringRenderer.
		short column = translateColumn(theColumn);
		if (column == sColIcon)
			return Icon.class;
		else if ( column == sColLineature || column == sColAngle)
			return Double.class;
		return String.class;
	 }
}

public class IconRenderer extends DefaultTableCellRenderer
{	
	 public Component getTableCellRendererComponent(
			JTable table, Object value,
			boolean isSelected,
			boolean hasFocus,
			int row, int column)
	 {
		 super.getTableCellRendererComponent(
				 table, value, isSelected, hasFocus, 
				 row, column);
		 setBorder(new CompoundBorder(super.getBorder(),
		 		new EmptyBorder(0, 3, 0, 3)));
		 // The value is expected to be an Icon, as getRealValueAt2 returns for the icon column.
		 // The text is cleared so only the picture shows.
		 setIcon((Icon) value);
		 setText(null);
		 return this;
	} 
}

public class StringRenderer	extends DefaultTableCellRenderer 
{	
	 public Component getTableCellRendererComponent(
							JTable table, Object value,
							boolean isSelected,
							boolean hasFocus,
							int row, int column)
	 {
		 super.getTableCellRendererComponent(
				 table, value, isSelected, hasFocus, 
				 row, column);
		 setBorder(new CompoundBorder(super.getBorder(),
		 		new EmptyBorder(0, 3, 0, 3)));
		 setText((String) value);
		 // JTable passes the visible column, which is translated directly. This is valid because
		 // Build disables header reordering, so visible and model indexes match.
		 short col = translateColumn(column);
		 if (col == sColPrintingUnit) {
		 	setHorizontalAlignment(JLabel.CENTER);
		 	setToolTipText(Loc.translate("fi.ink.tooltip.printingunit"));
		 } else {
		 	
		 	// The renderer instance is reused for every cell, so alignment and tooltip must be
		 	// reset here. Otherwise the printing-unit settings would leak into other columns.
		 	setHorizontalAlignment(JLabel.LEFT);
		 	setToolTipText(null);
		 }
		 return this;
	} 
}

public class DoubleRenderer	extends DefaultTableCellRenderer 
{	
	 public Component getTableCellRendererComponent(
							JTable table, Object value,
							boolean isSelected,
							boolean hasFocus,
							int row, int column)
	 {
		 super.getTableCellRendererComponent(
				 table, value, isSelected, hasFocus, 
				 row, column);
		 setBorder(new CompoundBorder(super.getBorder(),
		 		new EmptyBorder(0, 3, 0, 3)));
		 String text = null;
		 // Negative numbers, such as the -1 used for missing LPI or angle, leave the text null and
		 // so print nothing.
		 if (value instanceof Double) {
		 
		 	double numbers = ((Double) value).doubleValue();	
			if (numbers >= 0) {			
				// With numberFormat, 150.0 prints as "150.00" and 1234.5 as "1,234.50" in an
				// English locale.
				DecimalFormat df = new DecimalFormat(numberFormat);
				text = df.format(numbers);
			} 
		} else if (value instanceof String) {
			text =  (String) value;
		} 
		 setText(text);	 
		 setHorizontalAlignment(JLabel.RIGHT);
		 return this;
	} 
}
  
/**
 * Two fixed decimals with digit grouping, used for lineature and angle cells.
 */
protected static String numberFormat = "###,###,###,##0.00";

/**
 * Built once in the static block; it maps printing-method keys to localized labels.
 */
private static BG_TChoiceFormat sPrintingMethodFormat;

/**
 * Column constants name a kind of data. Their position in regularColumns or pdfPlusColumns gives
 * the visible index.
 */
static private final short sColIcon = 0;
static private final short sColColor = 1;
static private final short sColType = 2;
static private final short sColLineature = 3;
static private final short sColAngle = 4;
static private final short sColDotShape = 5;
static private final short sColAttribute = 6;
static private final short sColPrintingMethod = 7;
static private final short sColPrintingUnit = 8;

/**
 * The regular layout shows screening data (lineature, angle, dot shape) and has no printing unit.
 * The PDF Plus layout drops the screening data and adds the printing unit.
 */
private final static short[] regularColumns = new short[] {sColIcon, sColColor, sColType, sColLineature, sColAngle, sColDotShape, sColAttribute, sColPrintingMethod};
private final static short[] pdfPlusColumns = new short[] {sColIcon, sColColor, sColType, sColAttribute, sColPrintingMethod, sColPrintingUnit};

static {
    try {
        // The "tgc" database must be loaded before the method labels below are translated. A
        // failure is printed, and translation is still attempted.
        Loc.addDatabase("tgc");
    } catch (Throwable t) {
        t.printStackTrace();
    }
    
    // Each key is translated as "tgc.printingmethod." plus the key, and the two arrays pair up by
    // index.
    final String[] methods = new String[] {"offset", "gravure", "flexo", "letterpress", "screen", "inkjet", "toner", "thermaltransfer", "other", "unknown"};
    final String[] methodsTranslated = new String[methods.length];
    for (int i=0; i<methods.length; i++) {
        methodsTranslated[i] = Loc.translate("tgc.printingmethod." + methods[i]);            
    }        
    sPrintingMethodFormat = new BG_TChoiceFormat(methods, methodsTranslated);
}

InksDataModel  iModel;
JTable iTable;
Vector iInks;
FI_IData iData;
JPanel iPanel;
BG_TSortTableHeaderRenderer iHeaderRenderer;
/**
 * Controls the column layout, the tab name, duplicate hiding and which fields getInfoAsElement
 * writes.
 */
boolean isPDFPlus = false; // is this file processed in PDF Plus mode?


/**
 * Creates a new instance of FI_TInks
 */
public FI_TInks() {
	
	// Only the empty table and panel exist until SetData supplies a file.
	Build();
}

private void verifyPDFPlus() {	
	// Reset first so a previous file's mode does not carry over when the provider is null or the
	// file is not a PDF.
	isPDFPlus = false;
	if (iData == null) return;
	Hashtable info = (Hashtable) iData.getInfo();
	if (info != null  && "PDF".equals((String) info.get("Type"))) { // pdf file?
		// extended screen?
		if (info.containsKey("ScreenSetsEx") && info.get("ScreenSetsEx") instanceof BG_TList && !((BG_TList) info.get("ScreenSetsEx")).isEmpty())
			isPDFPlus = true;
		else {
			// all inks have no lpi and no angle?
			Object o = info.get("Inks");
			// A non-empty inks vector counts as PDF Plus only if no ink has a positive LPI or
			// angle. If one ink has LPI 150, the loop resets the flag to false and stops. Inks
			// whose LPI and angle are all -1 or 0 leave it true.
			if (o != null && o instanceof Vector && ((Vector)o).size() > 0) {
				Vector inks = (Vector) o;
				for (int i=0; i< inks.size(); i++) {
					Hashtable ink = (Hashtable) inks.elementAt(i);
					if (FI_IData.getDouble(ink, "LPI", -1) > 0 || FI_IData.getDouble(ink, "Angle", -1) > 0) {
						isPDFPlus = false;
						break;
					} else
						isPDFPlus = true;
				}
			}
		}
	}		
}

/**
 * Order matters here. The mode must be known before Fill builds the model and sets the column
 * layout. Returns false when there are no inks to show.
 */
public boolean SetData(FI_IData theData) {
	iData = theData;
	verifyPDFPlus();

	return Fill();
}

/**
 * The title depends on the mode, so it is only meaningful after SetData.
 */
public String getName() {
	return Loc.translate(isPDFPlus ? "fi.name.SEPARATIONS" : "fi.name.INKS");
}

public JPanel getPanel() {
	return iPanel;
}

public void SetUnit(int theUnit) {
}


/** ************************************************************************
* Builds the panel. Works on iPanel.
*/
private void Build() {
	
	iPanel = new JPanel();  
	iTable = new JTable();
	iTable.setShowVerticalLines(false);
	iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
	iTable.setColumnSelectionAllowed(false);
	// Fixed column order keeps visible and model indexes equal, which StringRenderer relies on.
	iTable.getTableHeader().setReorderingAllowed(false);	
	
	iTable.setDefaultRenderer(String.class, new StringRenderer());
	iTable.setDefaultRenderer(Icon.class, new IconRenderer());
	iTable.setDefaultRenderer(Double.class, new DoubleRenderer());
	
	iHeaderRenderer = new AlignedSortTableHRenderer();
	iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
	
	JScrollPane sp = new JScrollPane(iTable);
	// Matches the empty area below the rows to the table background.
	sp.getViewport().setBackground(iTable.getBackground());
	
	iPanel.setLayout(new GridBagLayout());	
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.NORTHWEST;
	gbc.weightx = 1;
	gbc.weighty = 1;
	gbc.fill = GridBagConstraints.BOTH;
	iPanel.add(sp, gbc);
}



/** ************************************************************************
* Fills the table model with data from theData
*/
private boolean Fill() {
	boolean valid = true;
	// Assumes SetData has stored a provider whose info hashtable is not null.
	Hashtable rootHead = (Hashtable) iData.getInfo();
	
	// no inks for DF files
	boolean isDF = rootHead.containsKey("DFVersion") && rootHead.get("DFVersion") instanceof BG_TUInt32;
	if (isDF)
		return false;
	
	Object o = rootHead.get("Inks");		
	// A missing, non-vector or empty inks entry also returns false, and the table keeps whatever
	// model it had.
	if (o == null || !(o instanceof Vector) || ((Vector)o).size() <= 0)
		return false;

	// hide duplicates in PDFPlus mode
	if (isPDFPlus) {
		// An ink is hidden when an earlier ink in the full list has the same Type and Color. The
		// exception is when both carry PrintingUnit values that differ. For the inputs Cyan unit
		// 0, Cyan unit 0 and Cyan unit 1, the first and third are kept. Type and Color are
		// expected to be non-null strings.
		Vector allInks = (Vector) o;
		iInks = new Vector();
		for (int i=0; i<allInks.size(); i++) {
			Hashtable ink1 = (Hashtable) allInks.elementAt(i);
			boolean isDubl = false;
			for (int j=0; j<i; j++) {
				Hashtable ink2 = (Hashtable) allInks.elementAt(j);
				if (((String) ink1.get("Type")).equals((String) ink2.get("Type"))) {
					if (((String) ink1.get("Color")).equals((String) ink2.get("Color"))) {
						isDubl = true;
						// don't hide when printing units are different
						if (ink1.containsKey("PrintingUnit") && ink2.containsKey("PrintingUnit"))
							if (((Integer) ink1.get("PrintingUnit")).intValue() != ((Integer) ink2.get("PrintingUnit")).intValue())
								isDubl = false;
						if (isDubl)
							break;
					}
				} 			
			} 
			if (!isDubl)
				iInks.add(ink1);
		}
	} else {
		iInks = (Vector) o;
	}	
	// Creating the model adds "Type_Translated" to each shown ink.
	iModel = new InksDataModel(iInks);
	iTable.setModel(iModel);	
	// Clicks on the header drive the model's sorting and update the header renderer's indicator.
	iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));	
	for (int i=0; i<iTable.getColumnCount(); i++) {
		// Columns are looked up by header text, so this relies on every header name being unique
		// within a layout.
		iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));
	}
	// The last column keeps a fixed width.
	iTable.getColumn(iTable.getColumnName(iTable.getColumnCount()-1)).setResizable(false);		
    return valid;	
}

public void BGFree() {	
}


/** Translate given column to a column constant. */
private short translateColumn(int column) {
    if (isPDFPlus)
        return pdfPlusColumns[column];
    else
        return regularColumns[column]; 
    
}

private class AlignedSortTableHRenderer extends BG_TSortTableHeaderRenderer {
protected  AlignedSortTableHRenderer() {
}

public Component getTableCellRendererComponent(
	JTable table, Object value,
	boolean isSelected,
	boolean hasFocus,
	int row, int column)
{
	super.getTableCellRendererComponent(
		table, 
		value, 
		isSelected, 
		hasFocus, 
		row, column);
		
	// The header's visible index is converted to the model index before translation.
	int theColumn = table.convertColumnIndexToModel(column);
	short col = translateColumn(theColumn);
	// The headers of numeric columns are right-aligned to match DoubleRenderer. The printing-unit
	// header is centered and gets the same tooltip as its cells. Other headers keep whatever the
	// superclass set.
	if (col == sColLineature || col == sColAngle || col == sColPrintingUnit) {
		if (col == sColPrintingUnit) {
			setToolTipText(Loc.translate("fi.ink.tooltip.printingunit"));
			setHorizontalAlignment(JLabel.CENTER);
		}
		else setHorizontalAlignment(JLabel.RIGHT);
	}
	return this;
}
}

/** An icon which shows the color of an ink in rgb */
public static class RGBIcon implements Icon {

int iHeight = 13;
int iWidth = 13;

float iR;
float iG;
float iB;
/**
 * When true, the ink is drawn as a circle instead of a square. The table uses this for Knife and
 * Background inks.
 */
boolean isProcStep;

/** standard constructor 
 * 
 * @param theR
 * @param theG
 * @param theB
 */
public RGBIcon(float theR, float theG, float theB) {
	iR = theR;
	iB = theB;
	iG = theG;
	isProcStep = false;
}

public RGBIcon(float theR, float theG, float theB, boolean isProc) {
	iR = theR;
	iB = theB;
	iG = theG;
	isProcStep = isProc;
}

public int getIconHeight() {	return iHeight; }
public int getIconWidth() { return iWidth; }

/** paints the icon */
public void paintIcon(Component theComponent, Graphics theGraphics, int theX, int theY) {
	try {		
		// The float Color constructor accepts only 0.0 to 1.0. A component outside that range
		// throws IllegalArgumentException, which is printed, and nothing is drawn.
		theGraphics.setColor(new Color(iR, iG, iB));
		if (isProcStep) {
			theGraphics.fillOval(theX, theY, iWidth, iHeight);
		}
		else {
			theGraphics.fillRect(theX, theY, iWidth, iHeight);
		}
	}
	catch (IllegalArgumentException e) {
		e.printStackTrace();
	}
}		

}

/**
 * Writes an "inks" element with one "ink" child per model row. Values are read through
 * getRealValueAt2 with constants, so the output follows the data rather than the visible layout.
 */
public Element getInfoAsElement(Document theDocument) {
	Element inksConfType = theDocument.createElement("inks");
	// Requires a model, so Fill must have succeeded earlier.
	int nrInks = iModel.getRowCount();
	for (int i=0; i<nrInks; i++) {
		Element inkType = theDocument.createElement("ink");

		Hashtable ink = (Hashtable) iModel.getTableData().elementAt(i);
		// add ink data		
		float r = (float) FI_IData.getDouble(ink, "R", -1);
		float g = (float) FI_IData.getDouble(ink, "G", -1);
		float b = (float) FI_IData.getDouble(ink, "B", -1);
		if (r != -1 && g !=-1 && b != -1) {			
			StringBuffer rgb = new StringBuffer(40);
			// Components are scaled to 0–255 as floats. For example, r=1, g=0.5, b=0 gives
			// "rgb(255.0,127.5,0.0)".
			rgb.append("rgb(").append(r*255.0f).append(",").append(g*255.0f).append(",").append(b*255.0f).append(")");
			appendTextElement(theDocument, inkType, "rgb", rgb.toString());
		}		
		appendTextElement(theDocument, inkType, "name", String.valueOf(iModel.getRealValueAt2(i, sColColor)));
		appendTextElement(theDocument, inkType, "book", String.valueOf(iModel.getRealValueAt2(i, sColType)));
		// Mirrors the column layouts: screening fields only in regular mode, printing unit only in
		// PDF Plus mode. A missing ruling is exported as "-1.0".
		if (!isPDFPlus) {
			appendTextElement(theDocument, inkType, "ruling", String.valueOf(iModel.getRealValueAt2(i, sColLineature)));
			appendTextElement(theDocument, inkType, "angle", String.valueOf(iModel.getRealValueAt2(i, sColAngle)));
			appendTextElement(theDocument, inkType, "dotshape", String.valueOf(iModel.getRealValueAt2(i, sColDotShape)));
		}
		appendTextElement(theDocument, inkType, "type", String.valueOf(iModel.getRealValueAt2(i, sColAttribute)));
		appendTextElement(theDocument, inkType, "printingmethod", String.valueOf(iModel.getRealValueAt2(i, sColPrintingMethod)));
		if (isPDFPlus)
			appendTextElement(theDocument, inkType, "printingunit", String.valueOf(iModel.getRealValueAt2(i, sColPrintingUnit)));
		inksConfType.appendChild(inkType);		
	}
	return inksConfType;
}

/**
 * Adds a child element named theName containing only theText as a text node.
 */
private void appendTextElement(Document theDocument, Element theElement, String theName, String theText) {
	Element e = theDocument.createElement(theName);
	e.appendChild(theDocument.createTextNode(theText));
	theElement.appendChild(e);
}

}
