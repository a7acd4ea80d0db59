package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Class GRSImport_TCellRenderer extends JLabel implements ListCellRenderer.
 * This class draws on the given labels (nodes) values like icon and text
 * indentations and directory lines.
 */
class GRSImport_TCellRenderer extends JLabel implements ListCellRenderer {
	// instance variables
	Icon diropn, dircls, jobcont;
	JLabel labicon1, labicon2;
	int xcomponent, offset, level;
	/**
	 * Each entry of select.iDisplayNodes is a Vector read by position: 0 level (Integer), 2 open
	 * flag (Boolean), 3 type (String), 4 path (BG_TURL). Rendering writes 5 (indent) and 6 (right
	 * edge).
	 */
	GRSImport_TDirSelector select;
	
	Dimension iDim = new Dimension(360,0);

	JList iList;
	int iIndex;
	boolean iSelected;
	boolean iFocus;
	
	//Constructor//
	/**
	 * Constructor for GRSImport_TCellRenderer.
	 * @param aSelect the GRSImport_TDirSelector
	 */
	public GRSImport_TCellRenderer(GRSImport_TDirSelector aSelect) {
		// Icons are fetched once from the UIManager here, so a later look-and-feel change does not
		// update them.
		select = aSelect;
		//get open and closed icon from UI-Manager
		diropn = UIManager.getIcon("Tree.openIcon");
		dircls = UIManager.getIcon("Tree.closedIcon");	
		jobcont = UIManager.getIcon("FileView.hardDriveIcon");
		labicon1 = new JLabel();
		labicon2 = new JLabel();
	} // end Constructor GRSImport_TCellRenderer

	/**
	 * Method Geticon.Get the appropriate icon.
	 * @param aVector the Vector where icon is contained
	 * @return Icon
	 */
	private Icon GetIcon(Object aVector) {
		// temporary variable
		String type, fn;
		// Get whether the icon is for an open or closed directory
		boolean opencld = (Boolean) ((Vector) aVector).elementAt(2);
		// Get the level
		int l = (Integer) ((Vector) aVector).elementAt(0);
		// Path
		String s = ((BG_TURL) ((Vector) aVector).elementAt(4)).toString2();
		// Get Filename
		fn = s.substring(s.lastIndexOf("/") + 1, s.length());
		System.out.println(fn);
		System.out.print("open or closed: ");
		System.out.println(opencld);
		// Get type of directory(data, templates,..)
		type = new String();
		type = (String) ((Vector) aVector).elementAt(3);
		System.out.println(type);
		try {
			// Check for type of the directory and change the icon
			if (type.equals("jobcontainer") || l == 0) {
				return jobcont;
			} else {
				if (opencld == true) {
					// "Folder" and "hidden" use the look-and-feel folder icons. Any other type
					// loads an image named after the type, e.g. "data" gives "data_open-folder".
					if (type.equals("Folder") || type.equals("hidden"))
						return diropn;
					else
						return (new BG_TImageIcon(type + "_open-folder"));
				} else if (opencld == true) {
					return null;						
				} else {
					if (type.equals("Folder") || type.equals("hidden"))
						return dircls;
					else
						return (new BG_TImageIcon(type + "_closed-folder"));
				} // end else
			}// end else
		} // end try
		catch (Exception e) {
			// Any failure while choosing the icon yields a null icon instead of propagating.
			e.printStackTrace();
			return null;
		}
	} // end Icon Geticon(Object)

	// to get the max x of actual component
	
	/**
     * Method getx(int)
     * @param i the i position
     * @return - the int value of the given position
     */
	
	public int getx(int i) {
		// Returns the right edge written into element 6 by the latest render of row i. E.g. a 16
		// px icon at offset 38 stores 16 + 38 + 15 = 69.
		return (Integer) ((Vector) select.iDisplayNodes.elementAt(i))
				.elementAt(6);
	} // end getx(int)
	
	/**
     * Method getCrossInerval of line
     * @param x
     * @return - a Vector with values for x 
     */
	public Vector getCrossInterval(int x) {
		int length;
		length=8;
		int xt;
		Vector b = new Vector();
		// The interval spans the 8 px expander box drawn in paint: x = 12 gives [12, 20].
		xt=x+(length);
		b.addElement(x);
		b.addElement(xt);
		return b;
	} // end getCrossInterval()

	/**
	 * Method getListCellRendererComponent
	 * 
	 * @param list
	 * @param value
	 * @param index
	 * @param isSelected
	 * @param cellHasFocus
	 * @return
	 */
	public Component getListCellRendererComponent(JList list, Object value,int index, boolean isSelected, boolean cellHasFocus) {
		//temporary variables
		int l, calcoffset;
		//set global variables
		iList = list;
		// One renderer instance paints every row, so paint reads the iIndex, offset and level left
		// by the latest call here. They must be set before painting.
		iSelected = isSelected;
		iFocus = cellHasFocus;
		iIndex = index;
		l = (Integer) ((Vector) select.iDisplayNodes.elementAt(iIndex)).elementAt(0);
		level = l;
		// Indent grows 18 px per level: level 0 gives 2, and level 2 gives 22 + 16 = 38, which is
		// stored in element 5.
		calcoffset = l * 10 + 2; 
		if(l == 0) ((Vector) select.iDisplayNodes.elementAt(iIndex)).setElementAt(calcoffset, 5);
		else ((Vector) select.iDisplayNodes.elementAt(iIndex)).setElementAt((calcoffset + (l*8)), 5);
		// Starts at level*10 + 2 and gets level*8 added below, matching element 5. The left border
		// of 15 + offset keeps the text clear of the box (offset to offset + 8) and its stub (to
		// offset + 14).
		offset = calcoffset;
		// Index must be set new for tooltip!
		try {
			getGraphics();
			// Get the filename and then cut out the type
			String s = ((BG_TURL) ((Vector) select.iDisplayNodes.elementAt(index)).elementAt(4)).toString2();
			String fn = s.substring(s.lastIndexOf("/") + 1, s.length());
			// set the icon of the component
			setIcon(GetIcon(select.iDisplayNodes.elementAt(index)));
			// set the label
			setText(fn);
			// set the border indent from left site
			if ((Integer) ((Vector) select.iDisplayNodes.elementAt(index))
					.elementAt(0) > 0)
				offset = offset + (l*8);
			// set the maximum x coordinate of a component
			// x of cross + length + 5 + offset
			xcomponent = (this.getIcon().getIconWidth() + offset + 15);
			// write new value into the vector
			((Vector) select.iDisplayNodes.elementAt(index)).setElementAt(xcomponent, 6);
			// set the border length
			setBorder(new EmptyBorder(1, 15 + (offset), 1, 0));
			// highlight all of the components that are selected
			if (!isSelected) {
				setOpaque(false);
				setBackground(UIManager.getColor("ComboBox.background"));
				setForeground(UIManager.getColor("ComboBox.foreground"));
				list.setBackground(Color.white);
			} else {
				list.setBackground(Color.white);
				setOpaque(true);
				setBackground(UIManager.getColor("ComboBox.selectionBackground"));
				setForeground(UIManager
						.getColor("ComboBox.selectionForeground"));
			} // end else
			System.out.println(iDim);
			// set tooltip if is focused
			if (cellHasFocus) {
				setToolTipText(fn);
			}
			// Both branches end opaque, so unselected rows also paint the ComboBox background.
			setOpaque(true);
			return this;
		} // end try
		catch (Exception e) {
			// On any exception the label keeps the text and icon from the previous row.
			return this;
		}
	} // end getListCellRendererComponent(JList, Object, int, boolean, boolean)
		
	/**
	 * Method getDim
	 * @return Dimension
	 */
	public Dimension getDim(){
		return iDim;
	}

	/**
	 * Method reset the prefered list dimension
	 */
	public void resetDim(){
		iDim = new Dimension(360,0);
	}

	     
	     
	/**
	 * Method paint draws on direcories graphic indentations 
	 * and changes image icon open or closed.
	 */
	public void paint(Graphics g) {
		// call super
		super.paint(g);
		int middle;
		// temp variable
		int endcross;
		// get y coordinate in the middle of interval
		middle = this.getHeight() / 2;

		g.setColor(Color.black);
		g.drawRect(offset, middle - 4, 8, 8);
		g.drawLine(offset + 2, middle, offset + 6, middle);
		// Closed rows get the vertical stroke, turning the minus into a plus; open rows keep the
		// minus.
		if ((Boolean) ((Vector) select.iDisplayNodes.elementAt(iIndex)).elementAt(2) == false)
			g.drawLine(offset + 4, middle - 2, offset + 4, middle + 2);
		else {
			// gray
			g.setColor(Color.gray);
		} // end else
		// gray the horizontal line if there is no dir
		g.setColor(Color.gray);
		g.drawLine(offset + 10, middle, offset + 14, middle);
		// draws the line from the actual cross to 0
		g.drawLine(offset + 4, 0, offset + 4, middle - 4);
		// is the last object on this level?
		try {
			// If the next row has the same level, the vertical line continues down. On the last
			// row the lookup throws and the catch draws nothing.
			if (((Integer) ((Vector) select.iDisplayNodes.elementAt(iIndex)).elementAt(0)).intValue() == ((Integer) ((Vector) select.iDisplayNodes
					.elementAt(iIndex + 1)).elementAt(0)).intValue())
				// draws down to below component
				g.drawLine(offset + 4, middle + 4, offset + 4, this.getHeight());
			// if there is not an object after this then:
			else {
				int b, t;
				int l;
				b = 0;
				int i = iIndex;
				// level of actual object
				t = (Integer) ((Vector) select.iDisplayNodes.elementAt(iIndex)).elementAt(0);
				l = t;
				while ((t - l) <= 0 && i + 1 < select.iDisplayNodes.size()
						&& b == 0) {
					i++;
					l = (Integer) ((Vector) select.iDisplayNodes.elementAt(i)).elementAt(0);
					if ((t - l) == 0){
						b = 1;
					}
				}
				if (b != 0) {
					// draws down to below component
					g.drawLine(offset + 4, middle + 4, offset + 4, this.getHeight());
				}
			} // end else
		} // end
		catch (Exception e) {
		}
		// Draw Graphic Structure on the left side
		
		// actual entry level
		int p = (Integer) ((Vector) select.iDisplayNodes.elementAt(iIndex)).elementAt(0);
		int g1 = p - 1;
		int k1 = iIndex;
		// remaining levels to draw
		int levelsLeft = p;
			while (levelsLeft > 0) {
				boolean s = false;
				int ind = iIndex;
				while (s == false && ind < select.iDisplayNodes.size()) {
					// Reading past the last row throws. The catch lets ind reach the list size and
					// end the search.
					try {
						// if the level are same
						int lv = (Integer) ((Vector) select.iDisplayNodes
								.elementAt(ind + 1)).elementAt(0);
						if (lv == g1) {
							s = true;
						}// end if
						else if (lv < g1) {
							break;
						}
					} // end try
					catch (Exception e) {
					} // end catch(Exception)
					ind++;
				} // end true

				if (s == true) {
					endcross = (6 * (p - g1) + 4);
					// Draws one vertical line per ancestor level that still has a row below. With
					// a 16 px icon, a level 2 row at offset 38 puts the level 1 line at 38 - 24 +
					// 10 = 24 and the level 0 line at 38 - 48 + 16 = 6. These are the centres of
					// those levels' boxes.
					g.drawLine(offset - (p - g1) * ((this.getIcon().getIconWidth() + 8)) + endcross, 0, offset - (p - g1) * ((this.getIcon().getIconWidth() + 8)) + endcross,
							this.getHeight());
				}
				g1--;
				levelsLeft--;
			} // end levels
	} // end void Paint(Graphics)
} // end class GRSImport_TCellRenderer extends JLabel implements ListCellRenderer
