/*
 * Builds a file-info tab that shows each screen set from the file info as a collapsible table of
 * halftone settings, one row per distinct ink. The constructor lays out an empty scrolling panel.
 * SetData stores the data source and calls Fill, which reads "ScreenSetsEx" and "Inks", picks an
 * HT record for each ink, wraps the rows in ScreenSet table models and adds one ScreenPanel per
 * set. The static dot-shape tooltip map is shared by every instance and is requested from the
 * screen server only after the first successful Fill. getInfoAsElement exports the same sets built
 * by Fill, so it needs Fill to have succeeded first.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.scr.screenserver.javaproxy.screenserver_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FI_TScreenSets extends FI_ITab
{
	/**
	 * One model per screen set, in the order of the info list; null until Fill succeeds.
	 */
	ArrayList<ScreenSet> iScreenSets;
	FI_IData iData;
	JPanel iPanel;
	/**
	 * Vertical stack of ScreenPanels, shown inside the scroll pane made in Build.
	 */
	JPanel iContentPanel;
	/**
	 * Keys are upper-cased dot shape names and values are tooltip texts; null until FillDotshapes
	 * first runs.
	 */
	protected static java.util.Hashtable<String, String > sDotshapes=null;
	private static void FillDotshapes() 
	{
		
	//Maps dot shape names to the texts shown as tooltips, as delivered by the screen server
			sDotshapes = new java.util.Hashtable<String, String>();
			try
			{
				screenserver_TProxy proxy = screenserver_TProxy.getScreenServerProxy(Finder.getHost());
				// The two calls differ only in the first flag, and the loop pairs their results by
				// position, taking names from the first vector and tooltip texts from the second.
				java.util.Vector keys = proxy.getDotShapes(true,true);			
				java.util.Vector values = proxy.getDotShapes(false,true);
				for (int i=0;i<keys.size();i++)
				{
					//Store shapes in uppercase so that lookups ignore case
					sDotshapes.put(((String)keys.elementAt(i)).toUpperCase(), (String)values.elementAt(i));
				}
	
			}
			catch (Exception e)
			{
				// The map was assigned before the try, so a failed load is not retried; entries
				// put before the failure stay, and shapes without an entry simply get no tooltip.
				e.printStackTrace();
			}
	}
	
	public FI_TScreenSets()
	{
		super();
		// Building the layout here means getPanel returns a panel even if SetData never finds
		// data.
		Build();
	}

	//Override
	public boolean SetData(FI_IData iData)
	{
		this.iData = iData;
		boolean ok = Fill();
		// Dot shapes are loaded only after a fill that built tables, since only those tables'
		// renderers read the map.
		if (ok && sDotshapes==null) FillDotshapes();
		return ok;
	}

	//Override
	public String getName()
	{
		return Loc.translate("fi.name.SCREENSETS");
	}

	//Override
	public JPanel getPanel()
	{
		return iPanel;
	}

	//Override
	public void SetUnit(int aUnit)
	{
	}

	private void Build()
	{
		iPanel = new JPanel();
		iContentPanel = new JPanel();
		iContentPanel.setLayout(new BoxLayout(iContentPanel, BoxLayout.PAGE_AXIS));
		JScrollPane scroll = new JScrollPane(iContentPanel);
		// Matching the viewport colour keeps the area below the last set from showing a different
		// background.
		scroll.getViewport().setBackground(iContentPanel.getBackground());

		iPanel.setLayout(new GridBagLayout());

		// Row 0 holds the scroll pane and takes all spare space; row 1 holds an empty panel with
		// zero vertical weight, so it only fills the width.
		GridBagConstraints lCon = new GridBagConstraints();
		lCon.anchor = GridBagConstraints.NORTHWEST;
		lCon.insets = new Insets(0, 0, 0, 0);
		lCon.gridx = 0;
		lCon.gridy = 0;
		lCon.weightx = 1.0;
		lCon.weighty = 1.0;
		lCon.fill = GridBagConstraints.BOTH;
		iPanel.add(scroll, lCon);
		lCon.gridy = 1;
		lCon.weighty = 0;
		JPanel lExtra = new JPanel();
		iPanel.add(lExtra, lCon);
	}

	private boolean Fill()
	{

		// The cast assumes getInfo returns a Hashtable.
		Hashtable info = (Hashtable) iData.getInfo();
		System.out.println("fileinfo: "+info);
		// Without a BG_TList under "ScreenSetsEx" nothing is added and false is returned, so
		// SetData skips loading dot shapes.
		if (info.containsKey("ScreenSetsEx") && info.get("ScreenSetsEx") instanceof BG_TList)
		{
			BG_TList screenSets = (BG_TList) info.get("ScreenSetsEx");
			ArrayList result = new ArrayList(screenSets.toVector());
			Vector inks = null;
			Object obj = info.get("Inks");
			// Inks stay null when the entry is missing, not a Vector or empty; each set then still
			// gets a panel, with zero rows.
			if (obj != null && obj instanceof Vector && ((Vector) obj).size() > 0)
			{
				inks = (Vector) obj;
			}
			iScreenSets = new ArrayList();
			Iterator iter = result.iterator();
			while (iter.hasNext())
			{
				Hashtable set = (Hashtable) iter.next();
				String name = (String) set.get("Name");
				// The cast assumes every set carries an "HT" list.
				BG_TList ht = (BG_TList) set.get("HT");
				int i, j;
				Hashtable colorant;
				Vector screens = new Vector();
				// Rows follow ink order, one pass per ink.
				for (i=0; inks != null && i < inks.size(); i++)
				{
					boolean isAlreadyInserted = false;
					Hashtable ink = (Hashtable) inks.elementAt(i);
					// An ink is skipped when an earlier ink has the same OriginalName, so the
					// first one wins; for inks [A, B, A2] where A2 shares A's OriginalName, only A
					// and B get rows.
					for (j=0; j < i; j++)
					{
						Hashtable colorant2 = (Hashtable)inks.elementAt(j);
						if (((String)ink.get("OriginalName")).equals((String)colorant2.get("OriginalName")))
						{
							isAlreadyInserted = true;
							break;
						}
					}
					if (isAlreadyInserted)
						continue;

					Screen s = null;

					// try to find a HT setting based on the original ink name
					for (j=0; j < ht.size(); j++)
					{
						Hashtable screenInfo = (Hashtable)ht.elementAt(j);
						String separationName = (String) screenInfo.get("Colorant");
						if ( (separationName != null)
								&& separationName.equals((String) ink.get("OriginalName")) )
						{
							s = new Screen(screenInfo);
							break;
						}
					}
					// try to find a HT setting based on the colorant name (DEFAULT or specified)
					if (s == null)
					{
						// An exact match on the ink's Color ends the search at once, while a
						// "Default" record is remembered and the loop goes on. For HT [Default,
						// Cyan] and ink Color "Cyan" the Cyan record wins; for [Default1,
						// Default2] with no match, the later Default2 is used.
						for (j=0; j < ht.size(); j++)
						{
							Hashtable screenInfo = (Hashtable)ht.elementAt(j);
							String separationName = (String) screenInfo.get("Colorant");
							if (separationName != null)
							{
								if (separationName.equals((String) ink.get("Color")))
								{
									s = new Screen(screenInfo);
									break;
								}
								else if ("Default".equals(separationName))
								{
									// don't break, maybe another record matches the separation name
									s = new Screen(screenInfo);
								}
							}
						}
					}

					// Inks with no matching record and no Default record get no row at all.
					if (s != null)
					{
						// Missing RGB values default to -1, which GetIcon treats as no colour and
						// shows as an empty icon.
						float r = (float) FI_IData.getDouble(ink, "R", -1);
						float g = (float) FI_IData.getDouble(ink, "G", -1);
						float b = (float) FI_IData.getDouble(ink, "B", -1);
						String type = (String)ink.get("Type");
						String color = (String)ink.get("Color");
						// Only the display name is translated; the raw colorant name is kept for
						// export.
						s.SetTranslatedColorantName(iData.translateInkName(type, color));
						s.SetRGB(r,g,b);
						
						// knife and background inks are marked as process steps
						if ("Knife".equals((String)ink.get("Attribute")) || "Background".equals((String)ink.get("Attribute")))
							s.SetProcStep();
						screens.add(s);
					}
				}

				ScreenSet nextScreenSet = new ScreenSet(name, screens);
				ScreenPanel sp = new ScreenPanel(nextScreenSet);
				sp.setBorder(new EmptyBorder(3, 3, 3, 3));
				sp.setAlignmentX(Component.LEFT_ALIGNMENT);
				iContentPanel.add(sp);

				iScreenSets.add(nextScreenSet);
			}
			// The glue below the last panel keeps the panels packed at the top when they are
			// shorter than the viewport.
			iContentPanel.add(Box.createVerticalGlue());
			return true;
		}
		return false;
	}
	public void BGFree()
	{
	}

	/**
	 * Grouped thousands with exactly two decimals; in an English locale 1234.5 becomes "1,234.50".
	 */
	protected static String numberFormat = "###,###,###,##0.00";

	/**
	 * Column indices shared by the model, the cell renderers and the header renderer; sColCount,
	 * 8, is one past the last index and is returned as the column count.
	 */
	private static final short sColIndex       = 0;
	private static final short sColIcon        = 1;
	private static final short sColName        = 2;
	private static final short sColLineature   = 3;
	private static final short sColAngle       = 4;
	private static final short sColDotShape    = 5;
	private static final short sColDGC         = 6;
	private static final short sColPct         = 7;
	private static final short sColCount       = 8;

	/**
	 * Table model over the screens of one set; getRealValueAt maps each column index to a Screen
	 * value, and the selection hooks do nothing.
	 */
	private class ScreenSet extends BG_ISortTableModel
	{
		String iName;
		Vector<Screen> iScreens;

		ScreenSet(String aName, Vector<Screen> aScreens)
		{
			iName = aName;
			iScreens = aScreens;
			super.setTableData(aScreens,false);
		}
		
		String GetName()
		{
			return iName;
		}

		Screen GetScreen(int i)
		{
			return iScreens.elementAt(i);
		}

		public int getRowCount()
		{
			return iScreens.size();
		}

		int GetScreenCount()
		{
			return iScreens.size();
		}
		
		public Object getRealValueAt(int row, int column)
		{
			if(iScreens==null)
			{
				return null;
			}
			Screen screen = iScreens.elementAt(row);	
			switch (column)
			{
			case sColIndex:
				// The index column is the 1-based row number as text, so row 0 shows "1".
				return String.valueOf(row+1);
			case sColIcon:
				return screen.GetIcon();
			case sColName:
				return screen.GetTranslatedColorantName();
			case sColLineature:
				return screen.GetFrequency();
			case sColAngle:
				return screen.GetAngle();
			case sColDotShape:
				return screen.GetDotName();
			case sColDGC:
				return screen.GetDGC();
			case sColPct:
				int pct = screen.GetPct();
				// -1 means no percentage was parsed from the DGC, shown as a blank cell.
				if(pct == -1){
					return "";
				}
				return ((Integer) pct).toString();
			default:
				return null;
			}
		}
	
		public int getColumnCount()
		{
			return sColCount;
		}
	
		public String getColumnName(int aColumn)
		{
			switch (aColumn)
			{
			case sColIndex:
				return "#";
			case sColIcon:
				return "";
			case sColName:
				return Loc.translate("fi.screenset.separationname");
			case sColLineature:
				return Loc.translate("fi.screenset.lineature");
			case sColAngle:
				return Loc.translate("fi.screenset.angle");
			case sColDotShape:
				return Loc.translate("fi.screenset.dotshape");
			case sColDGC:
				return Loc.translate("fi.screenset.dgc");
			case sColPct:
				return "%";
			default:
				return null;
			}
		}
		
		public int getColumnWidth(int aColumn)
		{
			switch (aColumn)
			{
			case sColIndex:
				return 10;
			case sColIcon:
				return 10;
			case sColName:
				return 120;
			case sColLineature:
				return 70;
			case sColAngle:
				return 70;
			case sColDotShape:
				return 90;
			case sColDGC:
				return 90;
			case sColPct:
				return 10;
			default:
				return 0;
			}
		}
		
		/**
		 * The Icon and Double classes select the icon and number renderers that ScreenPanel
		 * registers; every other column, DGC and percentage included, uses StringRenderer.
		 */
		public Class getColumnClass(int aColumnIndex)
		{
			if (aColumnIndex == sColIcon)
				return javax.swing.Icon.class;
			if (aColumnIndex == sColAngle || aColumnIndex == sColLineature)
				return Double.class;
			return String.class;
		}

		/**
		 * Returns false for every column.
		 */
		public boolean sortingAllowed(int aColumn)
		{
			// Override
			return false;
		}
	
		public Vector saveSelected(int[] selectedRows) {
			// Override
			return null;
		}

		public void setSelected(Vector selectedRows, javax.swing.JTable table) {
			// Override
			return;
		}	

	}



	/**
	 * One HT record paired with the ink it was matched to; the RGB and process-step flag are set
	 * afterwards by Fill.
	 */
	class Screen
	{
		String iSeparationName;//colorant
		String iTranslatedSeparationName;//colorant
		double iRuling;
		double iAngle;
		String iDotName;
		String iDGC;
		float r,g,b;
		/**
		 * Stays -1 unless the DGC value is a PressSync code.
		 */
		int iPct = -1;
		boolean iIsProcStep = false;

		Screen(Hashtable aData)
		{
			iSeparationName = (String)aData.get("Colorant");
			iTranslatedSeparationName = iSeparationName;
			iRuling = FI_IData.getDouble(aData, "Frequency", 0);
			iAngle = FI_IData.getDouble(aData, "Angle", 0);
			iDotName = aData.containsKey("DotName") ? (String)aData.get("DotName") : null;
			iDGC = aData.containsKey("DGC") ? (String)aData.get("DGC") : null;
			//If the iDGC value matches the regex it is probably a PressSync value
			if(iDGC!=null && Pattern.matches("[A-H]{1}[2-7]{1}[0-9]{1}", iDGC))
			{
				// For "C45" the regex matches, iPct becomes 45 and the DGC text becomes "PressSync
				// C"; the two digits keep the percentage in 20 to 79.
				iPct = Integer.valueOf(iDGC.substring(1));
				iDGC="PressSync " + iDGC.charAt(0);
			}
			// Colour stays unknown at -1 until SetRGB, so GetIcon returns an empty icon.
			r=-1;
			g=-1;
			b=-1;
		}

		String GetColorantName()
		{
			return iSeparationName;
		}
		
		void SetTranslatedColorantName(String aTranslatedSeparationName)
		{
			iTranslatedSeparationName = aTranslatedSeparationName;
		}
		
		String GetTranslatedColorantName()
		{
			return iTranslatedSeparationName;
		}
		
		double GetAngle()
		{
			return iAngle;
		}

		double GetFrequency()
		{
			return iRuling;
		}

		String GetDotName()
		{
			// Null becomes an empty string so renderers and the export always get text.
			return (iDotName == null) ? new String("") : iDotName;
		}

		String GetDGC()
		{
			return (iDGC == null) ? new String("") : iDGC;
		}

		int GetPct()
		{
			return iPct;
		}

		void SetProcStep()
		{
			iIsProcStep = true;
		}
		
		void SetRGB(float aR, float aG, float aB)
		{
			r=aR;
			g=aG;
			b=aB;
		}
		Icon GetIcon()
		{
			javax.swing.Icon icon;
			// If any component is -1 a 20 by 20 empty icon is returned; otherwise a filled icon,
			// round for process steps and square for the rest.
			if(r==-1||g==-1||b==-1)
				icon=new BG_TImageIcon.EmptyIcon(20,20);
			else
				icon = new RGBIcon(r,g,b,iIsProcStep);
			return icon;
		}
	}

	public class StringRenderer extends DefaultTableCellRenderer
    {
        /**
         * Pads the cell by 3 pixels on each side; for the dot shape column it upper-cases the text
         * before lookup, so "round" finds the key "ROUND".
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
            setText((String)value);
            if(column == sColDotShape)
            {
	            	//Set a tooltip for known dotshapes
	            	String toolTip = (String)value;
	            	toolTip=toolTip.toUpperCase();
	            	// The tooltip must be cleared when there is no match, because the same
	            	// renderer component is reused for every cell and would keep the previous
	            	// cell's tooltip.
	            	if (sDotshapes.containsKey(toolTip))
	            	{	          
	            		setToolTipText(sDotshapes.get(toolTip));
	            	}
	            	else
	            		setToolTipText(null);
	           
            }
            return this;
        }
    }	

	public class DoubleRenderer extends DefaultTableCellRenderer
    {
        /**
         * Negative numbers render as a blank cell, so 150.0 shows "150.00" while -1 shows nothing;
         * String values are shown unchanged.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
            String string = null;
            if (value instanceof Double)
            {
            	double number = ((Double)value).doubleValue();
            	if (number >= 0)
            	{
		        	DecimalFormat format = new DecimalFormat(numberFormat);
            		string = format.format(number);
            	}
            }
            else if (value instanceof String)
            {
            	string = (String) value;
            }
            setText(string);
            setHorizontalAlignment(RIGHT);
            return this;
        }
    }	

	public class IconRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
            setIcon((Icon)value);
            // The super call sets the value's text, which is cleared so only the icon shows.
            setText(null);
            return this;
        }
    }
	
	/**
	 * A 13 by 13 swatch in the given colour, filled as a circle for process steps and as a square
	 * otherwise.
	 */
	public static class RGBIcon implements Icon
	{
		int iHeight = 13;
		int iWidth = 13;
		float iR,iG,iB;
		boolean isProcStep;
		
		public RGBIcon(float aR,float aG,float aB, boolean aProcStep)
		{
			iR=aR;
			iB=aB;
			iG=aG;
			isProcStep = aProcStep;
		}
		
		public int getIconHeight()
		{
			return iHeight;
		}

		public int getIconWidth()
		{
			return iWidth;
		}
	
		public void paintIcon(Component aC, Graphics aG, int aX, int aY)
		{
			try
			{
				// Float components must lie between 0 and 1; a value such as 1.2 throws, which is
				// caught and printed, so nothing is painted.
				aG.setColor(new java.awt.Color(iR,iG,iB));
				if (isProcStep)
					aG.fillOval(aX, aY, iWidth, iHeight);
				else
					aG.fillRect(aX, aY, iWidth, iHeight);
			}
			catch(IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
		}	
	}

	/**
	 * One titled block per set: a clickable label above a table of the set's screens.
	 */
	private class ScreenPanel extends JPanel
	{
		private JLabel iLabel;
		private JTable iTable;
		private boolean isExpanded;
		private BG_TSortTableHeaderRenderer iHeaderRenderer;
		public ScreenPanel(ScreenSet aScreenSet)
		{
			super();
			setOpaque(false);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			iLabel = new JLabel(aScreenSet.GetName());
			iLabel.setOpaque(false);
			iLabel.setIcon(UIManager.getIcon("Tree.expandedIcon"));
			iLabel.addMouseListener(new MouseListener());
			iTable = new JTable();
			isExpanded = true;
			iTable.setShowVerticalLines(false);
			iTable.sizeColumnsToFit(2);
			iTable.setColumnSelectionAllowed(false);
			iTable.getTableHeader().setReorderingAllowed(false);
			iTable.setDefaultRenderer(String.class, new StringRenderer());
			iTable.setDefaultRenderer(Icon.class, new IconRenderer());
			iTable.setDefaultRenderer(Double.class, new DoubleRenderer());
			iHeaderRenderer= new AlignedSortTableHRenderer();
			iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
			iTable.setBorder(new MatteBorder(0,1,1,1,Color.LIGHT_GRAY));
			iLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			add(iLabel);
			JPanel tablePanel = new JPanel();
			tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.PAGE_AXIS));
			// The header is added by hand because a JTable not placed in a scroll pane does not
			// show its own header.
			tablePanel.add(iTable.getTableHeader());
			tablePanel.add(iTable);
			tablePanel.setBorder(new EmptyBorder(0,11,0,0));
			tablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			add(tablePanel);
			//fill the table using the settings in the screenset
			iTable.setModel(aScreenSet);
			
			iTable.getTableHeader().addMouseListener( aScreenSet.getSortListener(iTable,iHeaderRenderer));
			// The height covers every row plus one more row for the header.
			iTable.setMinimumSize(new Dimension(getWidth(), iTable.getRowHeight() * (aScreenSet.getRowCount()+1)));

			//Set optimal column width
			for(int i = 0; i < iTable.getColumnCount(); i++)
			{
				// Columns are looked up by name, which works only while every column name is
				// distinct ("#", "" and "%" included).
				iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(aScreenSet.getColumnWidth(i));
			}
			
			// The last column, the percentage, is fixed in width.
			iTable.getColumnModel().getColumn(iTable.getColumnCount()-1).setResizable(false);
		}
		private class MouseListener extends MouseAdapter
		{
			/**
			 * Only clicks on the label toggle the set; the table and its header are hidden or
			 * shown together, and the label icon switches to match.
			 */
			public void mouseClicked(MouseEvent aE)
			{
				if (aE.getSource() == iLabel)
				{
					isExpanded = !isExpanded;
					iTable.setVisible(isExpanded);
					iTable.getTableHeader().setVisible(isExpanded);
					iLabel.setIcon(UIManager.getIcon(isExpanded ? "Tree.expandedIcon" : "Tree.collapsedIcon"));
				}
			}
		}
		private class AlignedSortTableHRenderer extends BG_TSortTableHeaderRenderer
		{
	        /**
	         * Right-aligns the headers of the number columns so they line up with the
	         * right-aligned cells.
	         */
	        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	        {
            	super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    		if (column == sColLineature || column == sColAngle || column == sColPct)
	            {
	            	setHorizontalAlignment(RIGHT);
	            }
	    		return this;
            }
		}
	}
	/**
	 * Writes a "screensets" element holding a title and one "screenset" per set, each with its
	 * name and one "screenset_setting" per row. The raw colorant name is exported, angle and
	 * ruling as Double.toString text such as "45.0", and the DGC in its converted form, e.g.
	 * "PressSync C".
	 */
	public Element getInfoAsElement(Document doc)
	{
		Element exportElement  = doc.createElement("screensets");
		appendTextElement(doc, exportElement, "title", this.getName());
		
		int setsize = iScreenSets.size();
		for (int i = 0; i < setsize; i++)
		{
			Element curElement =  doc.createElement("screenset");
			ScreenSet curScreenSet = iScreenSets.get(i);
			appendTextElement(doc, curElement, "screenset_name", curScreenSet.GetName());
				
			for (int j = 0; j < curScreenSet.GetScreenCount(); j++)
			{
				Element curSetting =  doc.createElement("screenset_setting");

				Screen curScreen = curScreenSet.GetScreen(j);
				appendTextElement(doc, curSetting, "separationname", curScreen.GetColorantName());
				appendTextElement(doc, curSetting, "angle", Double.toString(curScreen.GetAngle()));
				appendTextElement(doc, curSetting, "ruling", Double.toString(curScreen.GetFrequency()));
				appendTextElement(doc, curSetting, "dotname", curScreen.GetDotName());
				appendTextElement(doc, curSetting, "dgc", curScreen.GetDGC());

				curElement.appendChild(curSetting);
				
			}
			exportElement.appendChild(curElement);
		}
		
		
		return exportElement;
	}

	/**
	 * Adds a child element with the given tag holding a single text node.
	 */
	private void appendTextElement(Document doc, Element parent, String tagName, String textValue)
	{
		Element subEl = doc.createElement(tagName);
		subEl.appendChild(doc.createTextNode(textValue));
		parent.appendChild(subEl);
	}
}
