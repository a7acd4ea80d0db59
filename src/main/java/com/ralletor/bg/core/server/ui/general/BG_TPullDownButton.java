/*
 * A button that opens its popup menu just below itself on mouse press, or on action if the menu is
 * not yet showing. Outside macOS it paints its own down arrow in space reserved on the right
 * margin. A listener on the attached menu sets a flag while the menu is visible, and paint reads
 * it to draw the button pressed during that time. setPullDownMenu moves that listener from the old
 * menu to the new one.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A pull down button that shows a JPopupMenu when clicked on.
 */
public class BG_TPullDownButton extends BG_TButton {

	private ImageIcon mArrowIcon;
	private ImageIcon mArrowIconDisabled;
	private int mArrowTextGap;
	private boolean mPaintArrow;
	private JPopupMenu mPullDownMenu;
	private PopupMenuHandler mPopupMenuHandler;
	/**
	 * True from the moment the menu is about to show until it is about to hide.
	 */
	private boolean mPaintPressed = false;
	
	public BG_TPullDownButton() {
		initialize();
	}

	public BG_TPullDownButton(Action action) {
		super(action);
		initialize();
	}

	public BG_TPullDownButton(Icon icon) {
		super(icon);
		initialize();
	}

	public BG_TPullDownButton(String text, Icon icon) {
		super(text, icon);
		initialize();
	}

	public BG_TPullDownButton(String text) {
		super(text);
		initialize();
	}
	
	public void setPullDownMenu(JPopupMenu pullDownMenu) {
		if (mPullDownMenu != null) {
			mPullDownMenu.removePopupMenuListener(mPopupMenuHandler);
		}
		
		mPullDownMenu = pullDownMenu;
		
		if (mPullDownMenu != null) {
			mPullDownMenu.addPopupMenuListener(mPopupMenuHandler);
		}
	}

	@Override
	public void paint(Graphics g) {
		// Forces pressed and armed on the model only for this paint call and then restores the
		// saved values, so the look changes but the state seen by other code does not.
		if (mPaintPressed) {
			boolean pressed = getModel().isPressed();
			boolean armed = getModel().isArmed();
			getModel().setPressed(true);
			getModel().setArmed(true);
			
			super.paint(g);
			
			getModel().setArmed(armed);
			getModel().setPressed(pressed);
		} else {
			super.paint(g);
		}
		
		if (mPaintArrow) {
			ImageIcon arrowIcon;
			if (this.isEnabled()) {
				arrowIcon = getColorizedIcon(this, getArrowIcon(), getForeground());
			} else {
				arrowIcon = getColorizedIcon(this, getArrowIconDisabled(), getForeground());
			}
			
			int width = this.getWidth();
			int arrowX;
			if (this.getBorder() != null) {
				// Width minus the right inset is where the content ends, and the gap places the
				// arrow inside the space initialize added to the right margin. For example, width
				// 100 with right inset 20 puts the arrow at x 85.
				arrowX = width - this.getBorder().getBorderInsets(this).right;
			} else {
				arrowX = width - this.getMargin().right;
			}
			arrowX += mArrowTextGap;
			// Centres the icon vertically, and the max with 0 pins it to the top if it is taller
			// than the button. For example, height 24 with an 8-pixel icon gives y 8.
			int arrowY = Math.max(0, (this.getHeight() - arrowIcon.getIconHeight())) / 2;
			g.drawImage(arrowIcon.getImage(), arrowX, arrowY, null);
		}
	}
	
	private void initialize() {
		this.putClientProperty("JButton.buttonType", "comboboxInternal");
		
		mPaintArrow = !BG_TSystem.MAC_OS_X;
		mArrowTextGap = 5;
		
		// Adjust insets to prepare space for the arrow icon
		Insets newMargin = super.getMargin();
		if (newMargin == null) {
			// Cloning keeps the following edits from changing the Insets object that the
			// superclass returned.
			newMargin = new Insets(0, 0, 0, 0);
		} else {
			newMargin = (Insets)newMargin.clone();
		}
		
		if (mPaintArrow) {
			// Reserves the gap plus the icon width, so a 5-pixel gap and an 8-pixel-wide icon add
			// 13 to the right margin.
			newMargin.right += mArrowTextGap + getArrowIcon().getIconWidth();
		} else if (BG_TSystem.MAC_OS_X) {
			// On macOS no arrow is painted; fixed extra padding of 18 on the left and 32 on the
			// right is added instead.
			newMargin.left += 18;
			newMargin.right += 32;
		}
		if (BG_TSystem.MAC_OS_X && !BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD &&
				!BG_TSystem.LION && !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS && !BG_TSystem.YOSEMITE &&
				!BG_TSystem.EL_CAPITAN && !BG_TSystem.SIERRA && !BG_TSystem.HIGH_SIERRA && !BG_TSystem.MOJAVE && !BG_TSystem.CATALINA) {
			// Reached only on macOS when none of the listed version flags is set.
			newMargin.top -= 3;
		}
		setMargin(newMargin);
		
		this.addMouseListener(new MouseHandler());
		this.addActionListener(new ActionHandler());
		
		mPopupMenuHandler = new PopupMenuHandler();
	}
	
	/**
	 * Loaded on first use and cached; the image name depends on the platform.
	 */
	private ImageIcon getArrowIcon() {
		if (mArrowIcon == null) {
			if (BG_TSystem.MAC_OS_X) {		
				mArrowIcon = BG_TImageIcon.LoadImageFor("arrow_down_template");
			} else {
				mArrowIcon = BG_TImageIcon.LoadImageFor("arrow_down_w5");
			}
		}
		return mArrowIcon;
	}

	/**
	 * A gray-filtered copy of the arrow, built once and cached.
	 */
	private ImageIcon getArrowIconDisabled() {
		if (mArrowIconDisabled == null) {
			Image disabledImage = GrayFilter.createDisabledImage(getArrowIcon().getImage());
			mArrowIconDisabled = new ImageIcon(disabledImage);
		}
		return mArrowIconDisabled;
	}
	
	/**
	 * Returns an icon of the same size in one colour. The area is filled with the colour, then
	 * DST_IN keeps each filled pixel only as far as the icon's alpha covers it, so the icon's
	 * shape stays and its own colours are dropped.
	 */
	private ImageIcon getColorizedIcon(Component component, Icon icon, Color color) {
		BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setColor(color);
		g2.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1));
		icon.paintIcon(component, g2, 0, 0);
		g2.dispose();
		return new ImageIcon(img);
	}
	
	/**
	 * Puts the menu at the left inset and just under the bottom inset, 2 pixels lower on macOS and
	 * 1 elsewhere.
	 */
	private Point getPullDownMenuLocation() {
		Insets insets = getInsetableMarginInsets();
		int offset = (BG_TSystem.MAC_OS_X) ? 2 : 1;
		return new Point(insets.left, getHeight() - insets.bottom + offset);
	}
	
	private class MouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			// A disabled button never opens the menu.
			if (!BG_TPullDownButton.this.isEnabled()) {
				return;
			}
			
			if (mPullDownMenu != null) {
				Point location = getPullDownMenuLocation();
				mPullDownMenu.show(BG_TPullDownButton.this, location.x, location.y);
			}
		}

	}
	
	private class ActionHandler implements ActionListener {
		
		public void actionPerformed(ActionEvent event) {
			if (!BG_TPullDownButton.this.isEnabled()) {
				return;
			}
			
			// The menu is usually already shown on mouse press; only show it if it isn't visible yet.
			if (mPullDownMenu != null && !mPullDownMenu.isVisible()) {
				Insets insets = getInsetableMarginInsets();
				int offset = (BG_TSystem.MAC_OS_X) ? 2 : 1;
				mPullDownMenu.show(BG_TPullDownButton.this, insets.left, BG_TPullDownButton.this.getHeight() - insets.bottom + offset);
			}
		}

	}
	
	private class PopupMenuHandler implements PopupMenuListener {
		
		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			// Nothing to do
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			// Cleared before the menu hides, so the next paint draws the normal look.
			mPaintPressed = false;
			
			// Repaint to drop the pressed look
			repaint();
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			mPaintPressed = true;
		}
		
	}

}
