/*
 * Shows a 3 by 3 registration picker bound to two model options, "VReg" and "HReg" unless renamed,
 * each stored as a sheet position name, the character '2' and a plate position name, such as
 * "TOP2VCENTER". Parsing splits each value into a sheet index and a plate index for its axis.
 * paintComponent draws these as a plate line and a selection rectangle, mouse presses and drags
 * recompute them through measureStatus, and a release writes them back to the model. measureStatus
 * reuses the unit sizes that measureComponent stores while painting, so the panel must be painted
 * before it reacts to the mouse.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.MouseInputAdapter;

public class QuickStep_TSheetPositionPanel extends JPanel
{
	private TGF_TAbstractOptionsModel mModel;
	private String iRegOptV, iRegOptH;
	private int iBaseV, iBaseH;
	private int iPlateV, iPlateH;
	/**
	 * Sheet index per axis, 0 to 2: it places the plate line at the top or left edge, the middle,
	 * or the bottom or right edge of the selection rectangle.
	 */
	private int iSheetV, iSheetH;
	/**
	 * 1 ties each sheet index to its plate index and hides the outer frame; 0 lets them differ and
	 * adds a two-unit margin.
	 */
	private int iRestricted;
	
	/**
	 * Positions 0 to 2 are the index values: indexOf turns a parsed name into an index, and
	 * elementAt turns it back into a name on commit.
	 */
	private Vector<String> iTableV, iTableH;
	private Dimension   iSize = new Dimension(13, 13);
	private int         iBaseline = -1;
	
	public QuickStep_TSheetPositionPanel(TGF_TAbstractOptionsModel model)
	{
		iRegOptV = "VReg";
		iRegOptH = "HReg";
		
		iRestricted = 1;

		iTableV = new Vector<String>(3);
		iTableV.setSize(3);
		iTableV.setElementAt("TOP",     0);
		iTableV.setElementAt("VCENTER", 1);
		iTableV.setElementAt("BOTTOM",  2);
		
		iTableH = new Vector<String>(3);
		iTableH.setSize(3);
		iTableH.setElementAt("LEFT",    0);
		iTableH.setElementAt("HCENTER", 1);
		iTableH.setElementAt("RIGHT",   2);
		
		iPlateV = 1;
		iPlateH = 1;
		
		iSheetV = 1;
		iSheetH = 1;
		
		mModel = model;
		String strV = (String)mModel.getOption(iRegOptV);
		String strH = (String)mModel.getOption(iRegOptH);
		
		String strOption;

		if(strV == null)
			strV = "VCENTER2VCENTER";

		if(strH == null)
			strH = "HCENTER2HCENTER";

		// Text before '2' names the sheet position and text after it the plate position, so
		// "TOP2BOTTOM" gives sheet 0 and plate 2; a name missing from the table gives -1, and a
		// value with no '2' makes substring throw.
		strOption = strV.substring(0, strV.indexOf('2'));
		strV      = strV.substring(strV.indexOf('2') + 1, strV.length());
		iPlateV = iTableV.indexOf(strV);
		iSheetV = iTableV.indexOf(strOption);
			
		strOption = strH.substring(0, strH.indexOf('2'));
		strH      = strH.substring(strH.indexOf('2') + 1, strH.length());
		iPlateH = iTableH.indexOf(strH);
		iSheetH = iTableH.indexOf(strOption);
		
		setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, new Color(132, 132, 132)), new MatteBorder(1, 1, 1, 1, new Color(128, 128, 128, 128))));

		MouseHandler ml = new MouseHandler();
		addMouseListener(ml);
		addMouseMotionListener(ml);
	}
	
	public void setEnabled(boolean p_bEnabled)
	{
		if (p_bEnabled)
		{
			setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, new Color(132, 132, 132)), new MatteBorder(1, 1, 1, 1, new Color(128, 128, 128, 128))));
		}
		else
		{
			setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, new Color(132, 132, 132, 128)), new MatteBorder(1, 1, 1, 1, new Color(128, 128, 128, 64))));
		}
		
		super.setEnabled(p_bEnabled);
	}

	/**
	 * Does not repaint; the new layout appears on the next paint.
	 */
	public void setRestricted(int p_iNewRestricted)
	{
		iRestricted = p_iNewRestricted;
		
		if (iRestricted == 1)
		{
			iSheetV = iPlateV;
			iSheetH = iPlateH;
		}
	}
	
	/**
	 * Only renames the keys; call update() to load the values stored under the new names.
	 */
	public void setOptionNames(String p_strRegV, String p_strRegH)
	{
		iRegOptV = p_strRegV;
		iRegOptH = p_strRegH;
	}
	
	public void update()
	{
		String strV = (String)mModel.getOption(iRegOptV);
		String strH = (String)mModel.getOption(iRegOptH);

		String strOption;
		
		if(strV == null)
			strV = "VCENTER2VCENTER";
		if(strH == null)
			strH = "HCENTER2HCENTER";

		strOption = strV.substring(0, strV.indexOf('2'));
		strV      = strV.substring(strV.indexOf('2') + 1, strV.length());
		iPlateV = iTableV.indexOf(strV);
		iSheetV = iTableV.indexOf(strOption);
		
		strOption = strH.substring(0, strH.indexOf('2'));
		strH      = strH.substring(strH.indexOf('2') + 1, strH.length());
		iPlateH = iTableH.indexOf(strH);
		iSheetH = iTableH.indexOf(strOption);
		
		repaint();
	}
	
	/* Event Processing */
	private class MouseHandler extends MouseInputAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			//update
			update(e);
		}
		
		public void mouseDragged(MouseEvent e)
		{
			//update
			update(e);
		}
		
		public void mouseReleased(MouseEvent e)
		{
			//commit
			commit(e);
		}
		
		private void update(MouseEvent p_evMouseEvent)
		{
			if (!isEnabled())
			{
				return;
			}
			
			//get position
			measureStatus(p_evMouseEvent.getX(), p_evMouseEvent.getY());
			repaint();
		}
		
		private void commit(MouseEvent p_evMouseEvent)
		{
			if (!isEnabled())
			{
				return;
			}
			
			//update
			update(p_evMouseEvent);
			
			//commit
			String strV = iTableV.elementAt(iSheetV) + "2" + iTableV.elementAt(iPlateV);
			String strH = iTableH.elementAt(iSheetH) + "2" + iTableH.elementAt(iPlateH);
			
			// Writes the same sheet-2-plate form that is parsed, for example sheet 0 and plate 1
			// give "TOP2VCENTER".
			mModel.setOption(iRegOptV, strV);
			mModel.setOption(iRegOptH, strH);
		}
	}
	
	/* Basics */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
	
	public Dimension getPreferredSize()
	{
		Insets ins = getInsets();
		// Six 13-pixel units per axis plus insets, which is 82 by 82 with the default border of
		// 2-pixel insets; minimum and maximum return the same size.
		int top    = ins.left + ins.right + 3 * iSize.width * 2;
		int sboard = ins.top + ins.bottom + 3 * iSize.height * 2;
		
		return new Dimension(top, sboard);
	}
	
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}
	
	/* Painting */
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		//recalculate basics values
		measureComponent();

		int iPnlWidth	= getWidth();
		int iPnlHeight	= getHeight();

		Insets ins = getInsets();
		
		//draw background
		g.setColor(Color.white);
		g.fillRect(0, 0, iPnlWidth, iPnlHeight);
		
		//draw grid
		if (isEnabled())
		{
			g.setColor(new Color(128, 128, 128));
		}
		else
		{
			g.setColor(new Color(128, 128, 128, 128));
		}
		
		//draw from upper left, for simplicity, then remove the margin
		int x = ins.left + 2 * iBaseH; 
		int y = ins.top + 2 * iBaseV;
		int w = 3 * iBaseH * 2; 
		int h = 3 * iBaseV * 2;

		int extraMargin = 0;

		if(iRestricted == 0)
		{
			extraMargin = 2;
			g.drawRect(x, y, w, h);
		}
		
		//draw plate position
		g.setColor(new Color(128, 128, 128, 64));
		//horizontal line
		y = ins.top + iBaseV * (extraMargin + iPlateV * 3);
		// Plate lines are 3 units apart after the margin, at unit 0, 3 or 6, and cross the full
		// inner area.
		g.drawLine(ins.left, y, iPnlWidth - ins.right - 1, y);

		//vertical line
		x = ins.left + iBaseH * (extraMargin + iPlateH * 3);
		g.drawLine(x, ins.top, x, iPnlHeight - ins.bottom - 1);
		
		//draw selection
		if (isEnabled())
		{
			g.setColor(UIManager.getColor("Table.selectionBackground"));
		}
		else
		{
			g.setColor(new Color(128, 128, 128, 128));
		}
		
		// Two units on each axis, starting iSheet units before the plate line: plate 1 with sheet
		// 1 covers units 2 to 4 around the line at 3, and plate 2 with sheet 2 covers units 4 to
		// 6.
		x = ins.left + iBaseH * (extraMargin + iPlateH * 3 - iSheetH);
		y = ins.top + iBaseV * (extraMargin + iPlateV * 3 - iSheetV);
		w = 2 * iBaseH; 
		h = 2 * iBaseV;

		if (iRestricted == 1)
		{
			// When restricted, an edge that lands within 3 pixels of the width or height plus the
			// inset is moved to end at the width or height minus the inset.
			if (Math.abs(x + w - iPnlWidth - ins.right) < 3)
			{
				x = iPnlWidth - w - ins.right;
			}
			
			if (Math.abs(y + h - iPnlHeight - ins.bottom) < 3) 
			{
				y = iPnlHeight - h - ins.bottom;
			}
		}
		
		g.drawRect(x,      y,      w,     h);
		g.drawRect(x + 1,  y + 1,  w - 2, h - 2);
	}
	
	/* Baseline */
	public int getBaseline(int p_iWidth, int p_iHeight)
	{
	    /* Finds the correct baseline for text instances. The baseline is
	       measured from the top of the graphics context. This method is
	       overriden because the preferred size is manufactured and is not 
	       necessarily related to the size of the actual text.*/

		int iBaselineOffset = 0;
		
		// Add in the inset.
		Border border = getBorder();
		if (border != null)
		{
			iBaselineOffset += border.getBorderInsets(this).top;
		}

		// Computed once from a one-space JLabel and cached, so it follows the label font and not
		// the given size; the border's top inset is added on each call.
		if (iBaseline == -1)
		{
			JLabel jlb = new JLabel(" ");
			
			iBaseline = jlb.getBaseline(jlb.getPreferredSize().width, jlb.getPreferredSize().height);
		}

		iBaselineOffset += iBaseline;
		
		return iBaselineOffset;
	}
	
	public BaselineResizeBehavior getBaselineResizeBehavior()
	{
		return Component.BaselineResizeBehavior.CONSTANT_ASCENT;
	}
	
	/* Measures & Status */
	private void measureComponent()
	{
		Insets ins = getInsets();

		int iPnlWidth	= getWidth();
		int iPnlHeight	= getHeight();
		
		// Six units, plus two margin units when unrestricted; integer division leaves the
		// remainder unused, so 76 inner pixels in restricted mode give a 12-pixel unit.
		int n = 3 * 2;

		if(iRestricted == 0)
			n += 2;

		iBaseH = (int)Math.ceil((iPnlWidth  - ins.left - ins.right) / n);
		iBaseV = (int)Math.ceil((iPnlHeight - ins.top  - ins.bottom) / n);
		
		if(iBaseV < 0)
			iBaseV = 0;

		if(iBaseH < 0)
			iBaseH = 0;
	}
	
	private void measureStatus(int p_iX, int p_iY)
	{
		Insets ins = getInsets();
		
		//calculate plate position
		int extraMargin = 0;
		
		if(iRestricted == 0)
			extraMargin += 2;

		// The offset past the margin divided by two units gives the plate, which is then clamped
		// to 0..2: with a 13-pixel unit and a top inset of 2, y 50 becomes 48 / 26 = 1. A zero
		// unit makes this division throw.
		iPlateV = (p_iY - ins.top  - extraMargin * iBaseV) / (2 * iBaseV);
		iPlateH = (p_iX - ins.left - extraMargin * iBaseH) / (2 * iBaseH);
		
		if (iPlateV > 2)
		{
			iPlateV = 2;
		}
		
		if (iPlateH > 2)
		{
			iPlateH = 2;
		}
		
		if (iPlateV < 0)
		{
			iPlateV = 0;
		}
		
		if (iPlateH < 0)
		{
			iPlateH = 0;
		}
		
		//calculate sheet position
		int remainderV = (p_iY - ins.top  - extraMargin * iBaseV) - iPlateV * iBaseV * 3;
		int remainderH = (p_iX - ins.left - extraMargin * iBaseH) - iPlateH * iBaseH * 3;

		// The remainder is the offset from the plate line at 3 units per plate, and the sheet is
		// round((unit - remainder) / unit): with unit 13 and plate 1, offset 48 gives remainder 9
		// and sheet 0, while offset 30 gives remainder -9 and round(22/13) = 2.
		iSheetV = Math.round((float)(iBaseV - remainderV) / iBaseV);
		iSheetH = Math.round((float)(iBaseH - remainderH) / iBaseH);
		
		if (iSheetV > 2)
		{
			iSheetV = 2;
		}
		
		if (iSheetH > 2)
		{
			iSheetH = 2;
		}
		
		if (iSheetV < 0)
		{
			iSheetV = 0;
		}
		
		if (iSheetH < 0)
		{
			iSheetH = 0;
		}
		
		// Outer plates force the sheet to the same side: plate 0 gives sheet 0, and plate 2 gives
		// sheet 2.
		if (iPlateV == 0)
		{
			iSheetV = 0;
		}
		
		if (iPlateV == 2)
		{
			iSheetV = 2;
		}
		
		if (iPlateH == 0)
		{
			iSheetH = 0;
		}
		
		if (iPlateH == 2)
		{
			iSheetH = 2;
		}
		
		// Restricted mode overrides all of the above.
		if (iRestricted == 1)
		{
			iSheetV = iPlateV;
			iSheetH = iPlateH;
		}
	}
}
