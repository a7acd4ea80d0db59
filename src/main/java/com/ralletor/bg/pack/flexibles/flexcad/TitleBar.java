/*
 * Paints a fixed 17-pixel header strip: a grey fill, a dark top line, two bottom lines, an open or
 * closed arrow, and a bold title. A mouse press toggles the collapsed state of the parent. Both
 * the press handler and the painting cast the parent to ExpandablePanel, so this bar must be
 * placed directly inside one.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

class TitleBar extends JComponent { 

	public TitleBar(String aTitle) {
		iTitle = aTitle;
		
		final TitleBar thisBar = this;
		addMouseListener(new MouseInputAdapter() { 
			@Override
			public void mousePressed(MouseEvent e) {
				e.getX();
				e.getY();
				
				ExpandablePanel holderPanel = (ExpandablePanel)thisBar.getParent();
				// The arrow drawn in paintComponent follows this collapsed flag.
				holderPanel.setCollapsed(!holderPanel.isCollapsed());
			}
			
		});
	}

	@Override
	public Dimension getPreferredSize() {
		// A width of 0 leaves the width to the layout, while the height is always iHeight.
		return new Dimension(0, iHeight);
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(0, iHeight);
	}

	@Override
	protected void paintComponent(Graphics g) {

		final Color clrFrameBackground = new Color(0xc1, 0xc1, 0xc1);
		Color clrFrameTopBorder = new Color(0x84, 0x84, 0x8C);
		Color clrFrameBottomBorderLight = new Color(0xb4, 0xb4, 0xb4);
		Color clrFrameBottomBorderDark = new Color(0xa4, 0xa4, 0xa4);
		
		Color oldColor = g.getColor();
		
		// The opaque fill covers the whole component first, which matters if it is taller than
		// iHeight.
		if(isOpaque()) { // gaurenntee baqckgorund is filled correctly
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		
		Dimension size = getSize(null);
		
		g.setColor(clrFrameBackground);
		g.fillRect(0, 0, size.width, iHeight);
		g.setColor(clrFrameTopBorder);
		g.fillRect(0, 0, size.width, 1);
		g.setColor(clrFrameBottomBorderLight);
		// With iHeight 17, the light line is drawn at y=15 and the dark line at y=16.
		g.fillRect(0, iHeight-2, size.width, 1);
		g.setColor(clrFrameBottomBorderDark);
		g.fillRect(0, iHeight-1, size.width, 1);
		
		ImageIcon icon = ((ExpandablePanel)getParent()).isCollapsed()? Icons.getIcon("arrow_closed.png") : Icons.getIcon("arrow_opened.png"); //$NON-NLS-1$ //$NON-NLS-2$
		// The arrow is centred vertically. For example, a 9-pixel icon gives y = (17-9)/2 = 4.
		g.drawImage(icon.getImage(), 3, (iHeight-icon.getIconHeight())/2, null);
		
		g.setColor(Color.BLACK);
		
		Font oldFont = g.getFont();

		g.setFont(new Font(oldFont.getFamily(), Font.BOLD, oldFont.getSize()));
		// The text starts 6 pixels after the icon, and its baseline sits at 17-5 = 12.
		g.drawString(iTitle, 3 + icon.getIconWidth() + 6, iHeight-iBaseline);

		// The color and font are restored because the Graphics object is shared with the rest of
		// the paint pass.
		g.setColor(oldColor);
		
		g.setFont(oldFont);
	}
	
	String iTitle;
	final int iHeight = 17;
	final int iBaseline = 5;
}
