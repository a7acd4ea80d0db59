package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Label look for text on the grey surfaces of window bars and source lists (Mac OS X style): the
 * text is drawn once in the emphasis colour one pixel lower, which gives it an engraved look, and
 * over that in the font colour. The font colour depends on whether the label's window is focused;
 * disabled labels use DEFAULT_DISABLED_FONT_COLOR. The label repaints when its window gains or
 * loses focus.
 */
public class BG_TEmphasizedLabelUI extends BG_TAttributedLabelUI {

	public static final Color DEFAULT_FOCUSED_FONT_COLOR = new Color(0x000000);
	public static final Color DEFAULT_UNFOCUSED_FONT_COLOR = new Color(0x3f3f3f);
	public static final Color DEFAULT_DISABLED_FONT_COLOR = new Color(0x808080);
	public static final Color DEFAULT_EMPHASIS_COLOR = new Color(255, 255, 255, 110);

	private static final String sRepainterInstalled = "BG_TEmphasizedLabelUI.repainterInstalled";

	private Color mFocusedColor;
	private Color mUnfocusedColor;
	private Color mEmphasisColor;

	public BG_TEmphasizedLabelUI() {
		this(DEFAULT_FOCUSED_FONT_COLOR, DEFAULT_UNFOCUSED_FONT_COLOR, DEFAULT_EMPHASIS_COLOR);
	}

	/**
	 * @param aFocusedColor the text colour while the window is focused
	 * @param aUnfocusedColor the text colour while it is not
	 * @param aEmphasisColor the colour of the copy of the text one pixel lower; a transparent
	 *        colour draws no emphasis
	 */
	public BG_TEmphasizedLabelUI(Color aFocusedColor, Color aUnfocusedColor, Color aEmphasisColor) {
		mFocusedColor = aFocusedColor;
		mUnfocusedColor = aUnfocusedColor;
		mEmphasisColor = aEmphasisColor;
	}

	public Color getFocusedColor() {
		return mFocusedColor;
	}

	public Color getUnfocusedColor() {
		return mUnfocusedColor;
	}

	public Color getEmphasisColor() {
		return mEmphasisColor;
	}

	@Override
	public void installUI(JComponent aComponent) {
		super.installUI(aComponent);
		// a label keeps its repainter when it gets another instance of this UI
		if (aComponent.getClientProperty(sRepainterInstalled) == null) {
			aComponent.putClientProperty(sRepainterInstalled, Boolean.TRUE);
			BG_TRepainter.repaintComponentOnWindowFocusChanges(aComponent);
		}
	}

	@Override
	protected void paintEnabledText(JLabel aLabel, Graphics aGraphics, String aText, int aTextX, int aTextY) {
		paintText(aLabel, aGraphics, aText, aTextX, aTextY,
			isParentWindowFocused(aLabel) ? mFocusedColor : mUnfocusedColor);
	}

	@Override
	protected void paintDisabledText(JLabel aLabel, Graphics aGraphics, String aText, int aTextX, int aTextY) {
		paintText(aLabel, aGraphics, aText, aTextX, aTextY, DEFAULT_DISABLED_FONT_COLOR);
	}

	private void paintText(JLabel aLabel, Graphics aGraphics, String aText, int aTextX, int aTextY, Color aColor) {
		if ((aText == null) || aText.isEmpty()) return;

		Graphics2D g2 = (Graphics2D) aGraphics.create();
		try {
			@SuppressWarnings("unchecked")
			Map<Object, Object> theHints = (Map<Object, Object>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			if (theHints != null) {
				g2.addRenderingHints(theHints);
			}
			g2.setFont(aLabel.getFont());
			int mnemonic = aLabel.getDisplayedMnemonicIndex();
			if (mEmphasisColor != null && mEmphasisColor.getAlpha() > 0) {
				g2.setColor(mEmphasisColor);
				BasicGraphicsUtils.drawStringUnderlineCharAt(g2, aText, mnemonic, aTextX, aTextY + 1);
			}
			g2.setColor(aColor != null ? aColor : aLabel.getForeground());
			BasicGraphicsUtils.drawStringUnderlineCharAt(g2, aText, mnemonic, aTextX, aTextY);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * A label that is in no window yet counts as focused.
	 */
	private static boolean isParentWindowFocused(JComponent aComponent) {
		Window window = SwingUtilities.getWindowAncestor(aComponent);
		return (window == null) || window.isFocused();
	}
}
