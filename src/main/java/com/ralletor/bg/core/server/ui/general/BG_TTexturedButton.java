/*
 * A non-focusable JButton that can open a popup menu on mouse press and can show a down arrow next
 * to its content. If an icon is set and the text is not vertically centred, the arrow is merged
 * into the icon image. Otherwise paint draws the arrow to the right of the text, in extra right
 * margin reserved by getMargin. While the popup is visible, the button paints a snapshot taken as
 * the popup opened. On macOS it requests a segmented textured button style through client
 * properties.
 */
package com.ralletor.bg.core.server.ui.general;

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
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class BG_TTexturedButton extends JButton {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setPopupMenu is called. A mouse press shows the menu only when it is set.
	 */
	private JPopupMenu mPopupMenu;

	private boolean mArrowPainted;
	/**
	 * True only when updateIcon has merged the arrow into the icon. In that case paint and
	 * getMargin skip the separately drawn arrow.
	 */
	private boolean mArrowEmbeddedInIcon;
	/**
	 * Non-null only for a moment inside getMargin, while the border insets are measured.
	 */
	private Insets mCustomInsets;
	/**
	 * Non-null only while the popup is showing. paint then draws it in place of the live button.
	 */
	private Image mPressedImage;
	/**
	 * The caller's plain icon. The superclass holds either this icon or a copy with the arrow
	 * merged in.
	 */
	private Icon mIcon;

	public BG_TTexturedButton() {
		this(null, null);
	}

	public BG_TTexturedButton(JPopupMenu popupMenu) {
		this();
		setPopupMenu(popupMenu);
	}

	public BG_TTexturedButton(Action a) {
		this();
		setAction(a);
	}

	public BG_TTexturedButton(Icon icon) {
		this(null, icon);
	}

	public BG_TTexturedButton(String text) {
		this(text, null);
	}

	public BG_TTexturedButton(String text, Icon icon) {
		super(text, icon);

		mArrowPainted = false;
		mArrowEmbeddedInIcon = false;

		setFocusable(false);
		setFocusPainted(false);
		if (BG_TSystem.MAC_OS_X) {
			putClientProperty("hideActionText", false);
			putClientProperty("JButton.buttonType", "segmentedTextured");
			putClientProperty("JButton.segmentPosition", "only");
		} else if (BG_TSystem.useWindows7LookAndFeel()) {
			setOpaque(false);
		}
		addMouseListener(new MouseHandler());
		addPropertyChangeListener(new PropertyChangeHandler());
	}

	public void setArrowPainted(boolean arrowPainted) {
		mArrowPainted = arrowPainted;
		updateIcon();
	}

	/**
	 * popupMenu must not be null. Each call adds a new listener to the menu it is given.
	 */
	public void setPopupMenu(JPopupMenu popupMenu) {
		mPopupMenu = popupMenu;
		mPopupMenu.addPopupMenuListener(new PopupMenuHandler());
	}

	@Override
	public void setIcon(Icon icon) {
		// The plain icon is kept so updateIcon can rebuild the merged version whenever the arrow
		// setting or text position changes.
		mIcon = icon;
		updateIcon();
	}

	@Override
	public void paint(Graphics g) {
		if (mPressedImage != null) {
			g.drawImage(mPressedImage, 0, 0, null);
		} else {
			super.paint(g);
		}

		if (mArrowPainted && !mArrowEmbeddedInIcon) {
			int w = getWidth();

			int titleTextRighEdge;
			if (getBorder() != null) {
				// The arrow starts 5 pixels past the right inset edge, inside the space that
				// getMargin reserves. For example, width 80 and a right inset of 20 put it at x
				// 65.
				titleTextRighEdge = w - getBorder().getBorderInsets(this).right;
			} else {
				titleTextRighEdge = w - getMargin().right;
			}

			int arrowIconX = titleTextRighEdge + getArrowTextGap();
			// The arrow is centred vertically and clamped at 0 if it is taller than the button.
			// For example, height 24 and a 5-pixel arrow give y 9.
			int arrowIconY = Math.max(0, getHeight() - getArrowIcon().getIconHeight()) / 2;

			g.drawImage(getArrowIcon().getImage(), arrowIconX, arrowIconY, null);
		}
	}

	@Override
	public Insets getMargin() {

		if (mCustomInsets != null) {
			// While getMargin is measuring the border, a nested call from the border receives the
			// probe insets.
			return mCustomInsets;
		}

		Insets margin = super.getMargin();

		if (mArrowPainted && !mArrowEmbeddedInIcon) {
			Border border = getBorder();

			if (border != null) {
				// Turning the arrow off around this call makes a nested getMargin take the plain
				// path, so i0 is the border insets without the arrow. i1 is then measured with i0
				// as the margin. For a border whose insets are the margin plus a fixed part k, i0
				// = m + k and i1 = i0 + k, so the result i0 + (i0 - i1) equals the plain margin m.
				// A border that ignores the margin gives i1 = i0, and the result is i0.
				mArrowPainted = false;
				Insets i0 = border.getBorderInsets(this);
				mArrowPainted = true;
				mCustomInsets = new Insets(i0.top, i0.left, i0.bottom, i0.right);
				Insets i1 = border.getBorderInsets(this);
				mCustomInsets = null;

				margin = new Insets(i0.top, i0.left, i0.bottom, i0.right);
				margin.top += i0.top - i1.top;
				margin.left += i0.left - i1.left;
				margin.bottom += i0.bottom - i1.bottom;
				margin.right += i0.right - i1.right;
			} else if (margin == null) {
				margin = new Insets(0, 0, 0, 0);
			}

			// The right margin grows by the 5-pixel gap, the arrow width and 2 more pixels, which
			// leaves room for paint to draw the arrow.
			margin.right += getArrowTextGap() + getArrowIcon().getIconWidth() + 2;
		}

		return margin;
	}

	private int getArrowTextGap() {
		return 5;
	}

	private ImageIcon getArrowIcon() {
		// The image is looked up by key on every call.
		return BG_TImageIcon.LoadImageFor("arrow_down_w5");
	}

	private void updateIcon() {
		// The arrow is merged only when there is an icon, the arrow is wanted and the text sits
		// above or below the icon.
		if (mIcon != null && mArrowPainted && getVerticalTextPosition() != SwingConstants.CENTER) {
			// embed the arrow into the bottom right corner of the icon
			BufferedImage img = new BufferedImage(mIcon.getIconWidth() + 2 + getArrowIcon().getIconWidth(), mIcon.getIconHeight(),
					BufferedImage.TYPE_INT_ARGB);
			// The composite is the icon width plus 2 plus the arrow width, at the icon's height.
			// For example, a 16x16 icon with a 5-pixel-wide arrow gives 23x16. The arrow sits in
			// the bottom-right corner, 2 pixels above the bottom edge.
			Graphics2D g = (Graphics2D) img.getGraphics();
			mIcon.paintIcon(this, g, 0, 0);
			getArrowIcon().paintIcon(this, g, img.getWidth() - getArrowIcon().getIconWidth(),
					img.getHeight() - 2 - getArrowIcon().getIconHeight());
			g.dispose();
			mArrowEmbeddedInIcon = true;
			super.setIcon(new ImageIcon(img));
		} else {
			mArrowEmbeddedInIcon = false;
			super.setIcon(mIcon);
		}
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (mPopupMenu != null) {
				// The menu opens directly below the button, aligned with its left edge.
				mPopupMenu.show(BG_TTexturedButton.this, 0, getHeight());
			}
		}
	}

	private class PopupMenuHandler implements PopupMenuListener {
		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			mPressedImage = null;
			repaint();
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			BufferedImage img = new BufferedImage(BG_TTexturedButton.this.getWidth(), BG_TTexturedButton.this.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			// mPressedImage is still null at this point, so the snapshot captures the button's
			// live appearance as the popup opens.
			BG_TTexturedButton.this.paint(img.getGraphics());
			mPressedImage = img;
		}
	}

	private class PropertyChangeHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			String propertyName = event.getPropertyName();
			// The vertical text position decides whether the arrow is merged into the icon, so the
			// icon is rebuilt when it changes.
			if (propertyName.equals("verticalTextPosition")) {
				updateIcon();
			}
		}
	}
}
