/*
 * Shows one line per ink, with its colour swatch, name, coverage area and coverage percentage, in
 * a sortable Swing table, and can export the same rows as DOM elements. The constructor builds the
 * empty panel and table. SetData stores the data source and runs Fill, which reads the "Inks"
 * vector from the source's info hashtable, wraps each qualifying ink in an InkCoverage and
 * installs an InksDataModel over them. The cell renderers are picked by the class the model
 * reports for each column. getInfoAsElement reads the rows from that same model, so it relies on
 * an earlier Fill that succeeded.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FI_TInkCoverage extends FI_ITab
{

	/**
	 * DecimalFormat pattern with digit grouping and exactly two decimals, so 12345.6 becomes
	 * "12,345.60" with the default locale's separators.
	 */
	protected static String numberFormat = "###,###,###,##0.00";
	
	/**
	 * Model column indexes: icon, name, area, percentage; sColCount is returned by getColumnCount
	 * as the number of columns (4).
	 */
	private static final short sColIcon = 0;
	private static final short sColName = 1;
	private static final short sColMM   = 2;
	private static final short sColPer  = 3;	
	private static final short sColCount  = 4;	
	
	/**
	 * Assigned only by a Fill that found at least one ink with coverage data; until then it stays
	 * null.
	 */
	InksDataModel           iModel;
    JTable                  iTable;
    FI_IData                iData;
    JPanel                  iPanel;
    BG_TSortTableHeaderRenderer iHeaderRenderer;
	
	
	
	/**
	 * Constructor
	 */
	public FI_TInkCoverage()
	{
		// Built up front so getPanel returns a usable panel even before any data arrives.
		Build();
	}
	
	public boolean SetData(FI_IData fiData)
	{
		iData = fiData;
		// The result tells the caller whether the tab has any coverage rows to show.
		return Fill();
	}
	
	public String getName()
	{
		return (Loc.translate("fi.name.INKCOVERAGE"));
	}
	
	public JPanel getPanel()
	{
		return (iPanel);
	}
	
	/**
	 * The unit is accepted but ignored; values are shown as they come from the data.
	 */
	public void SetUnit(int aUnitType)
	{
		// no current just recieve
	}
	
	private void Build()
	{
		iPanel = new JPanel();
        iTable = new JTable();
        iTable.setShowVerticalLines(false);
        iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_LAST_COLUMN);
        iTable.setColumnSelectionAllowed(false);
        iTable.getTableHeader().setReorderingAllowed(false);
  
	    // These renderers match the classes returned by InksDataModel.getColumnClass: String for
	    // the name, Double for the two coverage columns, Icon for the swatch.
	    iTable.setDefaultRenderer( String.class, new StringRenderer());        
	    iTable.setDefaultRenderer( Double.class, new DoubleRenderer());        
	    iTable.setDefaultRenderer( Icon.class, new IconRenderer());        
	    iTable.setDefaultRenderer(Double.class,new DoubleRenderer());
	    
        // The same header renderer is later handed to the model's sort listener in Fill.
        iHeaderRenderer = new BG_TSortTableHeaderRenderer();
        iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

        
        JScrollPane scrollPane = new JScrollPane(iTable);
        // Gives the viewport the table's background, so the empty area below the last row looks
        // like part of the table.
        scrollPane.getViewport().setBackground(iTable.getBackground());

        iPanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        // A single cell with full weight and BOTH fill lets the scroll pane take up the whole
        // panel.
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        iPanel.add(scrollPane, gc);
        
	}
	
	private boolean Fill()
	{
		boolean                 ret = false;
		
		// getInfo must return a Hashtable, or the cast throws ClassCastException.
		Hashtable               aTable = (Hashtable) iData.getInfo();
		Object                  aInks = aTable.get("Inks");
		
		// A missing "Inks" entry, a value that is not a Vector, or an empty Vector all return
		// false and leave the table as it was.
		if ( ( aInks instanceof Vector ) && ( !((Vector)aInks).isEmpty()))
		{
			Vector              aInksVector = (Vector)aInks;
			Vector              aCoverages = new Vector();
			
			for (Enumeration e = aInksVector.elements() ; e.hasMoreElements() ;) 
	        {
				// Each element must itself be a Hashtable. An ink qualifies if either coverage key
				// is present, even when its value is not a Double, in which case it is read as -1.
				Hashtable aInk = (Hashtable) e.nextElement();
				if (
						( aInk.containsKey("CoverageMM2")) ||
						( aInk.containsKey("CoveragePct"))
				   )
				{
					ret = true;
					aCoverages.addElement( new InkCoverage( aInk));
				}
			}
	        
			// With no qualifying ink, the current model and column setup stay unchanged.
			if ( ret)
			{
			    iModel = new InksDataModel( aCoverages);
			    iTable.setModel( iModel);
			    iTable.getTableHeader().addMouseListener( iModel.getSortListener( iTable, iHeaderRenderer));
			    for ( int i=0; i<iTable.getColumnCount(); i++)
			    {
			        // Preferred widths come from getColumnWidth: 22 for the icon, 500 for the
			        // name, 90 for each coverage column.
			        iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth( iModel.getColumnWidth(i) );
			    }
	            // The last column, the percentage, gets a fixed width.
	            iTable.getColumn(iTable.getColumnName(iTable.getColumnCount()-1)).setResizable(false);
			}
		}
		
		
		return ret;
	}
	
	public void BGFree()
	{
		
	}
	
	public class DoubleRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent( JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof Double)
			{
				Double aNumber = (Double) value;
                // Negative values, including the -1 used for a missing coverage, show as blank
                // text; 0.5 shows as "0.50".
                String txt = aNumber.doubleValue() >= 0 ? new DecimalFormat(numberFormat).format(aNumber) : null;
                setText(txt);
			}
			// Wraps the default border with 3-pixel padding on the left and right. A new border is
			// built on every render call.
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
			return this;
		}
	}
	
    public class StringRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent( JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
            // The value comes from getRealValueAt, which gives the ink name for the only String
            // column.
            setText((String)value);
            return this;
        }
    }
	
	public class IconRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent( JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
			// Shows the swatch only; the text is cleared so that no toString output of the icon
			// appears.
			setIcon((Icon)value);
			setText(null);
			return this;
		}
	}
	
	public class InksDataModel extends BG_ISortTableModel
	{

	    /**
	     * Constructor and Initializator
	     *
	     * @param aData the ink coverage rows
	     */
	    public InksDataModel(Vector aData)
	    {
	        super();
	        super.setTableData( aData, true);
	    }

	    public Object getRealValueAt(int row, int col)
        {
	    	Object  ret = null;
 	    	
	    	// Rows are the InkCoverage objects passed to setTableData, looked up by row index.
	    	InkCoverage aInk = (InkCoverage) iTableData.elementAt(row);
	    	float       aR = aInk.GetR(), aG = aInk.GetG(), aB = aInk.GetB();
	    	
	    	switch (col)
	    	{
	    		case sColName:
	    			ret = aInk.GetName();
	    			break;
	    		case sColIcon:
	    			// A swatch is drawn only when all three components are present (not -1);
	    			// otherwise a blank 20x20 icon keeps the cell occupied.
	    			if ( ( aR != -1) && ( aG != -1) && ( aB != -1))
	    				ret = new RGBIcon( aR, aG, aB);
	    			else
	    				ret = new BG_TImageIcon.EmptyIcon( 20, 20);
	    			break;
	    		case sColMM:
	    			ret = aInk.GetMM();
	    			break;
	    		case sColPer:
	    			ret = aInk.GetPer();
	    			break;
	    		
	    	}
	    	
	        return ret;
        }

	    public Vector saveSelected(int[] selection){return null;}
        public void setSelected(Vector rows, JTable jTable){}

        /**
         * Only the icon column cannot be sorted; name, area and percentage can.
         */
        public boolean sortingAllowed(int column)
        {
        	return column != sColIcon;
        }
        
        public int getColumnCount()
        {
            return sColCount;
        }

        public String getColumnName(int column)
        {
            String name = null;
            switch (column)
            {
            	case sColName:
            		name = Loc.translate("fi.inkcov.name");
            		break;
            	case sColIcon:
            		// The swatch column has a blank header.
            		name = " ";
            		break;
            	case sColMM:
            		name = Loc.translate("fi.inkcov.mm");
            		break;
            	case sColPer:
            		name = Loc.translate("fi.inkcov.percentage");
            		break;
            		
            }
            return name;
        }
        
        public int getColumnWidth(int column)
        {
            int width = 0;
            switch (column)
            {
            	case sColName:
            		width = 500;
            		break;
            	case sColIcon:
            		width = 22;
            		break;
            	case sColMM:
            		width = 90;
            		break;
            	case sColPer:
            		width = 90;
            		break;
            }
            return width;
        }
        
        /**
         * Drives which default renderer registered in Build draws each column.
         */
        public Class getColumnClass(int c)
        {
        	Class   ret = String.class;
        	
        	if ( c == sColIcon)
        		ret = Icon.class;
        	else if ( ( c == sColMM) || ( c == sColPer))
        		ret = Double.class;
        	
            return ret;
        }

	}
	
	/**
	 * Holds the values read from one ink hashtable. It is an inner class because its constructor
	 * calls iData.translateInkName on the enclosing tab.
	 */
	class InkCoverage
	{
		 
		float            iR, iG, iB;
		Double           iMM, iPer;
		String           iName;
		
		/**
		 * Constructor
		 */
		InkCoverage( Hashtable aInk)
		{
		    // Colour components are stored as floats, with -1 marking a component that is absent
		    // or not a Double.
		    iR = (float)getDouble(aInk, "R", -1).doubleValue();
		    iG = (float)getDouble(aInk, "G", -1).doubleValue();
		    iB = (float)getDouble(aInk, "B", -1).doubleValue();
		    iMM = getDouble(aInk, "CoverageMM2", -1);
		    iPer = getDouble(aInk, "CoveragePct", -1);
		    String type = (String) aInk.get("Type");
		    String color = (String) aInk.get("Color");
		    // The display name comes from the data source, built from the ink's "Type" and "Color"
		    // strings; either may be null if the key is missing.
		    iName = iData.translateInkName(type, color);
		}
		
        public Double GetMM()
        {
            return iMM;
        }
		public Double GetPer()
        {
            return iPer;
        }
		public String GetName()
	    {
	        return iName;
	    }
		public float GetR()
        {
            return iR;
        }
		public float GetG()
        {
            return iG;
        }
		public float GetB()
        {
            return iB;
        }
	}
    
    /**
     * Returns the stored value only when it is a Double. Anything else, whether absent, an Integer
     * or a String, yields the autoboxed default, so an Integer 5 under a key becomes -1.0.
     */
    private static Double getDouble(Hashtable hash, String key, double defaultValue) {
        Double out;
        Object got = hash.get(key);
        if (!(got instanceof Double)) {
            out = defaultValue;
        }
        else {
            out = (Double) got;
        }
        return out;
    }
	
	public static class RGBIcon implements Icon
	{
			
		/**
		 * Fixed 13x13 swatch, which fits the 22-pixel icon column.
		 */
		int iHeight = 13;
		int iWidth = 13;
		float iR, iB, iG;
		
		public RGBIcon( float r, float g, float b)
		{
			iR = r;
			iB = b;
			iG = g;
		}
		
		/**
		 * Return the height of the icon
		 */
		public int getIconHeight()
		{
			return iHeight;
		}
		
		/**
		 * Return the width of the icon
		 */
		public int getIconWidth()
		{
			return iWidth;
		}
		
		/**
		 * Paints itself
		 */
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			
			// Color's float constructor needs each component in 0.0 to 1.0 and throws
			// IllegalArgumentException otherwise.
			g.setColor( new Color( iR,iG, iB));
			
			g.fillRect( x, y, iWidth, iHeight);
			
		}
	
	}

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.fileinfo.FI_ITab#getInfoAsElement(org.w3c.dom.Document)
     */
    public Element getInfoAsElement(Document document)
    {
        // Output shape: inkcoverage containing a table element, which holds a title, four column
        // definitions and one table_element per ink.
        Element mainPanel = document.createElement("inkcoverage");
        
        Element table = document.createElement("table");
        
        appendTextElement(document, table, "title", getName());

        // The swatch column has a fixed 20pt width, and the other three share the remaining width
        // in a 3:1:1 ratio.
        appendColumnElement( document, table, "",     "20pt");
        appendColumnElement( document, table, Loc.translate("fi.inkcov.name"), "proportional-column-width(3)");
        appendColumnElement( document, table, Loc.translate("fi.inkcov.mm"), "proportional-column-width(1)");
        appendColumnElement( document, table, Loc.translate("fi.inkcov.percentage"), "proportional-column-width(1)");
        
        // Needs iModel, so a Fill that succeeded must come before the export.
        int rowNr = iModel.getRowCount();
        for(int row = 0 ; row< rowNr; ++row) {
            
            Element table_row = document.createElement("table_element");
            
            // Rows are read straight from the model's table data rather than through
            // getRealValueAt.
            InkCoverage inkcov = (InkCoverage)iModel.getTableData().elementAt(row);
            
            StringBuffer rgb = new StringBuffer(40);
            // Components are scaled from 0..1 to 0..255 and kept as floats, so 0.5 is written as
            // 127.5.
            rgb.append("rgb(").append(inkcov.GetR()*255).append(",").
                    append(inkcov.GetG()*255).append(",").
                    append(inkcov.GetB()*255).append(")");
            Element icon = document.createElement("col");
            appendTextElement(document, icon, "rgb", rgb.toString());
            table_row.appendChild(icon);
            appendColElement(document, table_row, inkcov.GetName());
            // The Double is written through String.valueOf, so a missing coverage appears as
            // "-1.0", not as the blank the table shows.
            appendColElement(document, table_row, inkcov.GetMM());
            appendColElement(document, table_row, inkcov.GetPer());
            
            table.appendChild(table_row);
        }
        
        mainPanel.appendChild(table);
        
        return mainPanel;
    }

    private void appendTextElement(Document document, Element element,
                                   String childElementName, String text)
    {
        // Creates a child element that holds a single text node and appends it to the given
        // parent.
        Element title = document.createElement(childElementName);
        title.appendChild(document.createTextNode(text));
        element.appendChild(title);
    }

    private void appendColumnElement(Document document, Element parentElement,
                                   String columnTitle, String width)
    {
        // Each column definition has a "name" child and a "width" child.
        Element column = document.createElement("column");
        appendTextElement(document, column, "name", columnTitle);
        appendTextElement(document, column, "width", width);
        parentElement.appendChild(column);
    }

    private void appendColElement(Document document, Element parentElement,
                                  Object value)
    {
        Element column = document.createElement("col");
        // String.valueOf turns a null value into the text "null" instead of throwing.
        appendTextElement(document, column, "val", String.valueOf(value));
        parentElement.appendChild(column);
    }
}
