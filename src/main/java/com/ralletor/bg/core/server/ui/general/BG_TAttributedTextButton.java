package com.ralletor.bg.core.server.ui.general;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Button that has an attributed string set instead of a string as label.
 * This is very similar to the "normal" text button but by offering the
 * attributed string some additional effects can be achieved, if wanted.
 * <p>
 * TODO: Adapt it properly to reflect BasicButtonUi or something instead
 * of this crude placeholder.
 */
public class BG_TAttributedTextButton extends JButton {

	public void setAttributedText(AttributedString aText) {
	    putClientProperty("attributedText", aText);
	    setText(BG_TAttributedStringUtilities.getText(aText));
	}

	public AttributedString getAttributedText() {
		return (AttributedString)getClientProperty("attributedText");
	}

	@Override
	public void updateUI() {
		setUI(new BG_TAttributedTextButtonUI());
	}

	/**
	 * A UI that paints an attributed string but also paints text offsets
	 * that would be consistent with the text buttons.
	 */
	private static class BG_TAttributedTextButtonUI extends BasicButtonUI {

		@Override
		protected void installDefaults(AbstractButton aButton){
			super.installDefaults(aButton);
			// Left/top alignment, no gap and no border make the text start at the text rectangle
			// origin, with no extra insets.
			aButton.setHorizontalAlignment(SwingConstants.LEFT);
            aButton.setVerticalAlignment(SwingConstants.TOP);
            aButton.setIconTextGap(0);
            aButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            aButton.setFocusable(false);
            aButton.setRolloverEnabled(true);
            aButton.setFont(UIManager.getFont("Label.font"));
        }

		@Override
		protected void paintIcon(
				Graphics aGraphics, JComponent aComponent, Rectangle aIconRectangle) {
			// Icon painting not supported
		}

		@Override
		protected void paintText(Graphics aGraphics, JComponent aComponent, Rectangle aTextRectangle, String aText) {
			@SuppressWarnings("unchecked")
			Map<Object,Object> theHints = (Map<Object, Object>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			// Works on a copy so the added hints don't leak into the caller's Graphics. The copy
			// is disposed below.
			Graphics2D graphics = (Graphics2D)aGraphics.create();
			if (theHints != null) {
				graphics.addRenderingHints(theHints);
			}

			AbstractButton button = (AbstractButton)aComponent;
			FontMetrics fm = aComponent.getFontMetrics(aComponent.getFont());

			AttributedString text = (AttributedString)button.getClientProperty("attributedText");
			// With no attributed text set, transform builds one from the displayed text, so text
			// is never null here.
			text = BG_TAttributedStringUtilities.transform(text, button.getText(), aText);
			text.addAttribute(TextAttribute.FONT, aComponent.getFont());

			graphics.setColor(button.getForeground());
			graphics.drawString(
					text.getIterator(),
					aTextRectangle.x + getTextShiftOffset(),
					aTextRectangle.y + fm.getAscent() + getTextShiftOffset());

			graphics.dispose();
		}
	}
}
