package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * We do two extensions to the normal Look and Feel for labels:
 * <ul>
 * <li>On OS X disabled text is painted with the antialiasing settings
 * found by using <code>java.awt.Toolkit#getDesktopProperty(String)</code>
 * and a half transparent foreground color.
 * <li>For labels that carry an attributed text, if the displayed text has
 * been ellipsized we substitute the original attributed text and truncate it.
 * </ul>
 */
public class BG_TAttributedLabelUI extends BasicLabelUI {

	/**
	 * One handler per UI instance, so the same object can be removed in uninstallListeners.
	 */
	private SizeVariantHandler mSizeVariantHandler = new SizeVariantHandler();

	@Override
	protected void installListeners(JLabel aLabel) {
		super.installListeners(aLabel);
		aLabel.addPropertyChangeListener("JComponent.sizeVariant", mSizeVariantHandler);
	}

	@Override
	protected void uninstallListeners(JLabel aLabel) {
		aLabel.removePropertyChangeListener("JComponent.sizeVariant", mSizeVariantHandler);
		super.uninstallListeners(aLabel);
	}

	@Override
	protected void paintEnabledText(JLabel aLabel, Graphics aGraphics, String aText, int aTextX, int aTextY) {
		// Nothing is painted for null or empty text.
		if ((aText == null) || aText.isEmpty()) return;

		@SuppressWarnings("unchecked")
		Map<Object,Object> theHints = (Map<Object, Object>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if (theHints != null) {
			((Graphics2D)aGraphics).addRenderingHints(theHints);
		}

		// Use the attributed text if there is one, adapted to the displayed text.
		AttributedString text = (AttributedString)aLabel.getClientProperty("attributedText");
		if (text != null) {
			String labelText = aLabel.getText();
			// aText is the text laid out for display and may be ellipsized. transform maps the
			// stored attributes onto it.
			text = BG_TAttributedStringUtilities.transform(text, labelText, aText);
			// Sets the label font over the whole string, replacing any FONT attribute already in
			// it.
			text.addAttribute(TextAttribute.FONT, aLabel.getFont());
		}

		aGraphics.setFont(aLabel.getFont());
		aGraphics.setColor(aLabel.getForeground());

		if (text != null) {
			aGraphics.drawString(text.getIterator(), aTextX, aTextY);
		} else {
			aGraphics.drawString(aText, aTextX, aTextY);
		}
	}

	@Override
	protected void paintDisabledText(JLabel aLabel, Graphics aGraphics, String aText, int aTextX, int aTextY) {
		if (BG_TSystem.MAC_OS_X) {
			@SuppressWarnings("unchecked")
			Map<Object,Object> theHints = (Map<Object, Object>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			if (theHints != null) {
				((Graphics2D)aGraphics).addRenderingHints(theHints);
			}
			Color theBase = aLabel.getForeground();
			// Half of the foreground alpha, e.g. an opaque 255 becomes 127.
			aGraphics.setColor(new Color(theBase.getRed(), theBase.getGreen(), theBase.getBlue(), theBase.getAlpha() / 2));
			// Keeps the mnemonic underline that the default disabled painting would draw.
			BasicGraphicsUtils.drawStringUnderlineCharAt(aGraphics, aText, aLabel.getDisplayedMnemonicIndex(), aTextX, aTextY);
		} else super.paintDisabledText(aLabel, aGraphics, aText, aTextX, aTextY);
	}

	// Updates the label font when the size variant changes
	private class SizeVariantHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent aEvent) {
			if ("JComponent.sizeVariant".equals(aEvent.getPropertyName())) {
				((JLabel)aEvent.getSource()).setFont(getFont((String)aEvent.getNewValue()));
			}
		}

		private Font getFont(String aSizeVariant) {
			// A fresh JLabel with the variant set lets the look and feel pick the font size.
			JLabel label = new JLabel();
			label.putClientProperty("JComponent.sizeVariant", aSizeVariant);
			return label.getFont();
		}

	}
}
