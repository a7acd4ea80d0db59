/*
 * Wraps a platform border and adds configurable content padding around it. On macOS it draws the
 * title text itself and paints the Aqua inset border from UIManager below that text, over bounds
 * widened 8 px on each side horizontally and 5 px vertically; elsewhere a Swing TitledBorder
 * paints the frame and title. getBorderInsets repeats the same title-height arithmetic so layout
 * agrees with painting, then subtracts any margin reported by a BG_IInsetable component.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class BG_TTitledBorder implements Border {
	private Border mDelegate;
	private String mTitle;

	private Insets mContentInsets;

	/**
	 * Needs a "Label.font" entry in UIManager when an instance is created.
	 */
	private Font mFont = UIManager.getFont("Label.font").deriveFont(11.0f);
	private Color mColor = new Color(35, 35, 35);
	/**
	 * Added to the title height in both paintBorder and getBorderInsets, so the two stay in step.
	 */
	private int mTitleBorderGap = 0;
	private int mTitleIndent = 8;

	public BG_TTitledBorder() {
		this(null);
	}

	public BG_TTitledBorder(String title) {
		if (BG_TSystem.MAC_OS_X) {
			mContentInsets = new Insets(13, 16, 16, 16);
		} else {
			mContentInsets = new Insets(10, 10, 10, 10);
		}

		mTitle = title;

		if (BG_TSystem.MAC_OS_X) {
			mDelegate = UIManager.getBorder("InsetBorder.aquaVariant");
		} else {

			mDelegate = new TitledBorder(title);
		}
	}

	public void setContentInsets(Insets insets) {
		// Stores a copy, so later edits to the caller's Insets have no effect; a null argument
		// throws.
		mContentInsets = (Insets) insets.clone();
	}

	public Insets getContentInsets() {
		return (Insets) mContentInsets.clone();
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		if (BG_TSystem.MAC_OS_X) {
			/*
			 * Paint border.
			 */
			Graphics2D g2d = (Graphics2D) g.create();

			// The delegate is painted outside the given bounds: for example x=0 and width=200
			// become x=-8 and width=216.
			int delegateX = x - 8;
			int delegateY = y - 5;
			int delegateWidth = width + 2 * 8;
			int delegateHeight = height + 2 * 5;

			/*
			 * Paint title.
			 */

			if (mTitle != null && !mTitle.equals("")) {
				g2d.setFont(mFont);

				// Applies the desktop's text antialiasing hints when the toolkit supplies them.
				Map hints = (Map) (Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints"));
				if (hints != null) {
					g2d.addRenderingHints(hints);
				}

				// Takes metrics from the component, so a titled border on macOS needs c to be a
				// JComponent.
				FontMetrics fm = ((JComponent) c).getFontMetrics(mFont);
				int fontDescent = fm.getDescent();
				int fontAscent = fm.getAscent();

				int titleHeight = fontDescent + fontAscent;
				int titleGap = titleHeight + mTitleBorderGap;

				// With ascent 11, descent 3 and gap 0, the frame moves down 14 px and loses 14 px
				// of height, so it starts below the text.
				delegateY += titleGap;
				delegateHeight -= titleGap;

				int labelX = x + mTitleIndent;
				// A baseline at y + ascent puts the tops of the glyphs at y.
				int labelY = y + fontAscent;

				g2d.setColor(mColor);
				g2d.drawString(mTitle, labelX, labelY);
				g2d.dispose();
			}

			// Painted with the original g, so the title's font, color and hints do not affect the
			// frame.
			mDelegate.paintBorder(c, g, delegateX, delegateY, delegateWidth, delegateHeight);
		} else {
			mDelegate.paintBorder(c, g, x, y, width, height);
		}
	}

	public Insets getBorderInsets(Component c) {
		if (BG_TSystem.MAC_OS_X) {
			// Uses a 3 px base on each side plus the content insets; the top later grows by the
			// same title height that paintBorder uses.
			Insets insets = new Insets(3, 3, 3, 3);
			insets.top += mContentInsets.top;
			insets.bottom += mContentInsets.bottom;
			insets.left += mContentInsets.left;
			insets.right += mContentInsets.right;

			if (mTitle != null && !mTitle.equals("")) {
				int titleDescent = 0;
				// The ascent of 16 is only a fallback for when the component returns no font
				// metrics.
				int titleAscent = 16;

				FontMetrics fm = c.getFontMetrics(mFont);
				if (fm != null) {
					titleDescent = fm.getDescent();
					titleAscent = fm.getAscent();
				}

				int titleHeight = titleDescent + titleAscent;
				int titleGap = titleHeight + mTitleBorderGap;
				insets.top += titleGap;
			}

			// With a 3 px base, a top content inset of 13 and a 14 px title, the top inset is 30;
			// a component margin of 5 reduces it to 25. Nothing clamps the result, so a large
			// margin can make it negative.
			if (c instanceof BG_IInsetable) {
				/*
				 * Subtract the component's own margin insets.
				 */
				Insets inset = ((BG_IInsetable) c).getInsetableMarginInsets();
				if (inset != null) {
					insets.top -= inset.top;
					insets.bottom -= inset.bottom;
					insets.left -= inset.left;
					insets.right -= inset.right;
				}
			}
			return insets;
		} else {
			// Starts from the delegate's insets, which change with its own title, and adds the
			// content padding and margin adjustment the same way as the macOS branch.
			Insets insets = mDelegate.getBorderInsets(c);
			insets.top += mContentInsets.top;
			insets.bottom += mContentInsets.bottom;
			insets.left += mContentInsets.left;
			insets.right += mContentInsets.right;

			if (c instanceof BG_IInsetable) {
				/*
				 * Subtract the component's own margin insets.
				 */
				Insets inset = ((BG_IInsetable) c).getInsetableMarginInsets();
				if (inset != null) {
					insets.top -= inset.top;
					insets.bottom -= inset.bottom;
					insets.left -= inset.left;
					insets.right -= inset.right;
				}
			}

			return insets;
		}
	}

	public boolean isBorderOpaque() {
		if (BG_TSystem.MAC_OS_X) {
			// Reporting the border as non-opaque on macOS makes Swing paint what lies beneath any
			// pixels the border leaves untouched.
			return false;
		} else {
			return mDelegate.isBorderOpaque();
		}
	}
}
