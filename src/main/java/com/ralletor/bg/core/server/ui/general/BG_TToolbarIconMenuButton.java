/*
 * Draws a toolbar button that can show a small down arrow and, when given a popup menu, opens that
 * menu under itself on mouse press. The arrow is either painted beside the content in space
 * reserved by getMargin, or merged into the icon image by updateIcon when the text is not
 * vertically centred. mArrowEmbeddedInIcon records which of the two is in effect, and paint and
 * getMargin both read it. While the popup is visible, mPaintPressed makes the button paint as
 * pressed. On Windows the three size getters all return the same enlarged preferred size.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

// **Automatically handles Windows 7 native appearance adjustments
public class BG_TToolbarIconMenuButton extends JButton
{
	private static final long serialVersionUID = 1L;
	
	private JPopupMenu mPopupMenu;
	/**
	 * Set only through setArrowPainted; getMargin briefly clears it while measuring the border.
	 */
	private boolean mArrowPainted = false;
	/**
	 * True when updateIcon has merged the arrow into the icon, so paint and getMargin must not add
	 * a second arrow.
	 */
	private boolean mArrowEmbeddedInIcon = false;
	private ImageIcon mArrowIcon;
	private ImageIcon mArrowIconDisabled;
	/**
	 * Non-null only inside getMargin's measuring step, where it makes a nested getMargin call
	 * return this value.
	 */
	private Insets mCustomInsets;
	/**
	 * True between popupMenuWillBecomeVisible and popupMenuWillBecomeInvisible.
	 */
	private boolean mPaintPressed = false;
	
	/**
	 * There is no initializer here, so a value stored by setIcon while the JButton constructor
	 * runs is not cleared afterwards.
	 */
	private Icon mIcon;// Icon as set by the caller, without the embedded arrow

	public BG_TToolbarIconMenuButton()
	{
		this(null, null);
	}

	public BG_TToolbarIconMenuButton(JPopupMenu popupMenu)
	{
		this();

		setPopupMenu(popupMenu);
	}

	public BG_TToolbarIconMenuButton(Action a)
	{
		this();

		setAction(a);
	}

	public BG_TToolbarIconMenuButton(Icon icon)
	{
		this(null, icon);
	}

	public BG_TToolbarIconMenuButton(String text)
	{
		this(text, null);
	}

	public BG_TToolbarIconMenuButton(String text, Icon icon)
	{
		super(text, icon);

		// Focus is turned off and no focus ring is drawn, so clicking the button leaves keyboard
		// focus where it was.
		setFocusable(false);
		setFocusPainted(false);

		if (BG_TSystem.MAC_OS_X)
		{
			setUI(new BG_TUnifiedToolbarButtonUI());
			setOpaque(false);
		}
		else if (BG_TSystem.useWindows7LookAndFeel())
		{
			setOpaque(false);
		}

		addMouseListener(new MouseHandler());
		addPropertyChangeListener(new PropertyChangeHandler());
	}

	public void setArrowPainted(boolean arrowPainted)
	{
		mArrowPainted = arrowPainted;
		// The icon is rebuilt because turning the arrow on or off changes whether it is merged
		// into the icon.
		updateIcon();
	}

	public void setPopupMenu(JPopupMenu popupMenu)
	{
		mPopupMenu = popupMenu;
		mPopupMenu.addPopupMenuListener(new PopupMenuHandler());
	}

	@Override public void setIcon(Icon icon)
	{
		// Keeps the caller's icon apart from any arrow-merged copy, so updateIcon can always
		// rebuild from the plain image.
		mIcon = icon;
		updateIcon();
	}
	
	@Override public void paint(Graphics g)
	{
		// Forces the model into pressed and armed state for this one paint and then restores it,
		// so an open popup shows the button as held down without changing its real state.
		if (mPaintPressed)
		{
			boolean oldPressed = getModel().isPressed();
			boolean oldArmed = getModel().isArmed();
			getModel().setPressed(true);
			getModel().setArmed(true);
			super.paint(g);
			getModel().setArmed(oldArmed);
			getModel().setPressed(oldPressed);
		}
		else super.paint(g);
		
		if ((mArrowPainted) && (!mArrowEmbeddedInIcon))
		{
			ImageIcon arrowIcon;
			
			if (isEnabled()) arrowIcon = getArrowIcon();
			else arrowIcon = getArrowIconDisabled();
			
			int x;
			int width = getWidth();
			
			// The arrow starts where the right inset begins, plus the 5-pixel gap. getMargin
			// widened that inset by exactly gap + arrow width + 2, so the arrow lands inside the
			// reserved strip.
			if (getBorder() != null) x = width - getBorder().getBorderInsets(this).right;
			else x = width - getMargin().right;
			
			x += getArrowTextGap();
			
			// Centres the arrow vertically. For example, a 29-pixel-high button and a 5-pixel
			// arrow give (29 - 5) / 2 = 12. If the arrow is taller than the button, y is clamped
			// to 0.
			int y = Math.max(0, getHeight() - arrowIcon.getIconHeight()) / 2;
			
			g.drawImage(arrowIcon.getImage(), x, y, null);
		}
	}
	
	@Override public Insets getMargin()
	{
		// Returns the insets that the measuring step below pre-set, which makes the nested call
		// through the border return without recursing.
		if (mCustomInsets != null) return mCustomInsets;
		
		Insets x = super.getMargin();
		
		if ((mArrowPainted) && (!mArrowEmbeddedInIcon))
		{
			Border border = getBorder();
			
			// For a border that consults getMargin, the border insets are read twice: first with
			// the plain margin, then with a margin equal to those first insets. The difference is
			// added back so that the result covers the border's own padding.
			if (border != null)
			{
				mArrowPainted = false;
				Insets defaultMargin = border.getBorderInsets(this);
				mArrowPainted = true;
				mCustomInsets = new Insets(defaultMargin.top, defaultMargin.left, defaultMargin.bottom, defaultMargin.right);
				Insets customMargin = border.getBorderInsets(this);
				mCustomInsets = null;
				
				x = new Insets(defaultMargin.top, defaultMargin.left, defaultMargin.bottom, defaultMargin.right);
				
				x.top += defaultMargin.top - customMargin.top;
				x.left += defaultMargin.left - customMargin.left;
				x.bottom += defaultMargin.bottom - customMargin.bottom;
				x.right += defaultMargin.right - customMargin.right;
			}
			else if (x == null) x = new Insets(0, 0, 0, 0);

			// Reserves room on the right for the separately painted arrow. For example, an arrow 7
			// pixels wide adds 5 + 7 + 2 = 14 pixels.
			x.right += getArrowTextGap() + getArrowIcon().getIconWidth() + 2;
		}
		
		return x;
	}
	
	@Override public Dimension getMinimumSize()
	{
		if (BG_TSystem.WINDOWS) return getPreferredSize();
		return super.getMinimumSize();
	}
	
	@Override public Dimension getPreferredSize()
	{
		// On Windows each button is 8 pixels wider than Swing computes and at least 29 high, so
		// 40x22 becomes 48x29.
		if (BG_TSystem.WINDOWS)
		{
			Dimension size = super.getPreferredSize();
			size.width += 8;
			size.height = Math.max(29, size.height);
			return size;
		}
		
		return super.getPreferredSize();
	}
	
	@Override public Dimension getMaximumSize()
	{
		if (BG_TSystem.WINDOWS) return getPreferredSize();
		return super.getMaximumSize();
	}

	private int getArrowTextGap()
	{
		return 5;
	}

	private ImageIcon getArrowIcon()
	{
		// Loaded lazily once and then reused for every paint.
		if (mArrowIcon == null) mArrowIcon = BG_TImageIcon.LoadImageFor("arrow_down_w5");
		return mArrowIcon;
	}
	
	private ImageIcon getArrowIconDisabled()
	{
		if (mArrowIconDisabled == null)
		{
			// The grey version is derived from the normal arrow on first use and cached.
			Image disabled = GrayFilter.createDisabledImage(getArrowIcon().getImage());
			mArrowIconDisabled = new ImageIcon(disabled);
		}
		
		return mArrowIconDisabled;
	}
	
	private void updateIcon()
	{
		// The arrow is merged into the icon only when there is an icon, the arrow is on, and the
		// text sits above or below the icon rather than beside it.
		if ((mIcon != null) && (mArrowPainted) && (getVerticalTextPosition() != CENTER))
		{
			// The combined image is as wide as the icon plus 2 plus the arrow, and as high as the
			// icon; the arrow is drawn flush right, 2 pixels above the bottom.
			BufferedImage image = new BufferedImage(mIcon.getIconWidth() + 2 + getArrowIcon().getIconWidth(), mIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) image.getGraphics();
			mIcon.paintIcon(this, g, 0, 0);
			getArrowIcon().paintIcon(this, g, image.getWidth() - getArrowIcon().getIconWidth(), image.getHeight() - 2 - getArrowIcon().getIconHeight());
			g.dispose();
			mArrowEmbeddedInIcon = true;
			super.setIcon(new ImageIcon(image));
		}
		else
		{
			mArrowEmbeddedInIcon = false;
			// The plain icon is restored, leaving paint to draw the arrow separately if it is on.
			super.setIcon(mIcon);
		}
	}

	private class MouseHandler extends MouseAdapter
	{
		@Override public void mousePressed(MouseEvent e)
		{
			// A disabled button never opens its menu.
			if (!isEnabled()) return;

			// The menu opens with its top-left corner at the button's bottom-left corner.
			if (mPopupMenu != null) mPopupMenu.show(BG_TToolbarIconMenuButton.this, 0, getHeight());
		}
	}

	private class PopupMenuHandler implements PopupMenuListener
	{
		@Override public void popupMenuCanceled(PopupMenuEvent e) { }

		@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			mPaintPressed = false;
			// The repaint is needed to clear the forced pressed look once the menu closes.
			repaint();
		}
		@Override public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
			mPaintPressed = true;
		}
	}
	
	private class PropertyChangeHandler implements PropertyChangeListener
	{
		@Override public void propertyChange(PropertyChangeEvent e)
		{
			// A change of text position can switch between the merged and the separate arrow, so
			// the icon is rebuilt.
			if (e.getPropertyName().equals("verticalTextPosition")) updateIcon();
		}
	}
}
