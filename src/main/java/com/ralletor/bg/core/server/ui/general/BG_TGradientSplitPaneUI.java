/*
 * Supplies split pane dividers in one of two styles fixed by the constructor used. One style
 * stretches an image across the divider with an optional centered bullet; the other delegates
 * painting to a Border, with an optional rollover Border. The static block picks the gradient and
 * border colors once from BG_TSystem flags, and createGradientImage bakes them into the default
 * divider image. createDefaultDivider picks the divider class by whether mPainter is set, and each
 * divider sets the pane's divider size in its constructor, either from the image or from
 * mDividerSize.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane UI painting either a gradient divider with a bullet or a divider
 * drawn by a border.
 * 
 */
public class BG_TGradientSplitPaneUI extends BG_TDefaultSplitPaneUI {

	/**
	 * Assigned in the static block below, which runs before any constructor can call
	 * createGradientImage.
	 */
	private static Color GRADIENT_COLOR1;
	private static Color GRADIENT_COLOR2;
	private static Color BORDER_COLOR;

	static {
		// Two palettes chosen by OS flag group, each split by QUARTZ_RENDERING; the values are
		// read only by createGradientImage.
		if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
				|| BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
				|| BG_TSystem.MAVERICKS) {
			if (BG_TSystem.QUARTZ_RENDERING) {
				GRADIENT_COLOR1 = new Color(249, 249, 249);
				GRADIENT_COLOR2 = new Color(226, 226, 226);
				BORDER_COLOR = new Color(162, 162, 162);
			} else {
				GRADIENT_COLOR1 = new Color(250, 250, 250);
				GRADIENT_COLOR2 = new Color(232, 232, 232);
				BORDER_COLOR = new Color(177, 177, 177);
			}

		} else {
			if (BG_TSystem.QUARTZ_RENDERING) {
				GRADIENT_COLOR1 = new Color(255, 255, 255);
				GRADIENT_COLOR2 = new Color(250, 250, 250);
				BORDER_COLOR = new Color(208, 208, 208);
			} else {
				GRADIENT_COLOR1 = new Color(255, 255, 255);
				GRADIENT_COLOR2 = new Color(251, 251, 251);
				BORDER_COLOR = new Color(217, 217, 217);
			}

		}
	}

	private ImageIcon mGradient;
	private ImageIcon mBullet;
	/**
	 * Non-null selects the border-based divider; the image constructors leave it null.
	 */
	private Border mPainter = null;
	private Border mRolloverPainter = null;
	/**
	 * Read only by the border-based divider; it stays 0 when an image constructor was used.
	 */
	private int mDividerSize;

	public BG_TGradientSplitPaneUI() {
		this(createGradientImage(), BG_TImageIcon
				.LoadImageFor("divider_white_bullet"));
	}

	public BG_TGradientSplitPaneUI(ImageIcon gradient, ImageIcon bullet) {
		mGradient = gradient;
		mBullet = bullet;
	}
	
	public BG_TGradientSplitPaneUI(Border painter, int dividerSize) {
	    this(painter, null, dividerSize);
	}

	/**
	 * @param painter				The default one
	 * @param rolloverPainter 		If null will use the default one
	 */
	public BG_TGradientSplitPaneUI(Border painter, Border rolloverPainter, int dividerSize) {
		mPainter = painter;
		mRolloverPainter = rolloverPainter;
		mDividerSize = dividerSize;
	}

	/**
	 * Chooses the style by whether a border painter was given: with mPainter null the image
	 * divider is used.
	 */
	@Override
	public BasicSplitPaneDivider createDefaultDivider() {
		if (mPainter == null) {
			return new SplitPaneDivider(this);
		} else {
			return new BorderBasedSplitPaneDivider(this);
		}
	}

	/**
	 * Creates an image which is used for the divider, a 1x10 pixel gradient
	 * with a border line at the top and at the bottom
	 * 
	 * @return the gradient image
	 */
	private static ImageIcon createGradientImage() {

		// Row 0 and row 9 become border pixels. The gradient first fills rows 1 through 9, then
		// row 9 is overwritten with the border color.
		int GRADIENT_HEIGHT = 10;

		// A cyclic gradient from y 1 to y 8, spanning the rows left between the two border lines.
		GradientPaint paint = new GradientPaint(0, 1, GRADIENT_COLOR1, 0,
				GRADIENT_HEIGHT - 2, GRADIENT_COLOR2, true);

		BufferedImage image = new BufferedImage(1, GRADIENT_HEIGHT,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.setPaint(paint);

		g2.fillRect(0, 1, 1, GRADIENT_HEIGHT - 1);
		g2.setColor(BORDER_COLOR);
		g2.fillRect(0, 0, 1, 1);
		g2.fillRect(0, GRADIENT_HEIGHT - 1, 1, 1);

		g2.dispose();
		return new ImageIcon(image);
	}

	private class SplitPaneDivider extends BasicSplitPaneDivider {

		private static final long serialVersionUID = 1L;

		public SplitPaneDivider(BasicSplitPaneUI paneUI) {
			super(paneUI);
			// In a vertical split the divider's thickness is its height, so the image height is
			// used; for the default image that is 10, while a horizontal split takes the image
			// width of 1.
			if (paneUI.getSplitPane().getOrientation() == JSplitPane.VERTICAL_SPLIT) {
				paneUI.getSplitPane().setDividerSize(mGradient.getIconHeight());
			} else {
				paneUI.getSplitPane().setDividerSize(mGradient.getIconWidth());
			}
		}

		/**
		 * draw gradient and centered bullet
		 */
		public void paint(Graphics g) {
			// The image is stretched to the divider's full size, so the 1-pixel-wide default
			// gradient spans its whole length.
			g.drawImage(mGradient.getImage(), 0, 0, getWidth(), getHeight(),
					null);
			if (mBullet != null) {
				// Centers the bullet; e.g. divider width 300 and bullet width 7 give x = (300 - 7)
				// / 2 = 146.
				g.drawImage(mBullet.getImage(),
						(getWidth() - mBullet.getIconWidth()) / 2,
						(getHeight() - mBullet.getIconHeight()) / 2, null);
			}
		}

	}

	private class BorderBasedSplitPaneDivider extends BasicSplitPaneDivider {

		private static final long serialVersionUID = 1L;
		
		/**
		 * True between prepareForDragging and finishDraggingTo, so the rollover look stays while
		 * dragging even after the pointer leaves the divider.
		 */
		private boolean mDragging = false;

		public BorderBasedSplitPaneDivider(BasicSplitPaneUI paneUI) {
			super(paneUI);
			paneUI.getSplitPane().setDividerSize(mDividerSize);
		}

		@Override
		public void paint(Graphics g) {
			// Without a rollover painter the default painter is used in every state.
			if (mRolloverPainter != null && (isMouseOver() || mDragging)) {
				mRolloverPainter.paintBorder(this, g, 0, 0, getWidth(), getHeight());
			} else {
				mPainter.paintBorder(this, g, 0, 0, getWidth(), getHeight());
			}
		}

		@Override
		protected void setMouseOver(boolean mouseOver) {
			super.setMouseOver(mouseOver);
			// Repaints so a hover change switches painters at once.
			repaint();
		}

		@Override
		   protected void prepareForDragging() {
		       super.prepareForDragging();
		       // Set after the base preparation so the next repaint shows the rollover painter.
		       mDragging = true;
		       repaint();
		   }

		@Override
		   protected void finishDraggingTo(int location) {
		       super.finishDraggingTo(location);
		       // Cleared after the drop so the divider returns to the default painter unless the
		       // mouse is still over it.
		       mDragging = false;
		       repaint();
		   }


	}

}
