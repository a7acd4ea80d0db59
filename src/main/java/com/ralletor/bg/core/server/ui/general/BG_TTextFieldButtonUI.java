/*
 * Paints a flat or gradient plate of fixed height, centred vertically in the button, and draws the
 * button text on it by hand; paintIcon and paintText are empty, so the base painting adds no
 * second copy of icon or text. All colours and the plate height are picked once in the constructor
 * from the platform flags. installDefaults stores the button in mButton, and installListeners and
 * uninstallListeners then use it, so they rely on BasicButtonUI calling installDefaults before
 * installListeners. On the listed older Mac OS X versions the text is shown in upper case, and the
 * original text is put back on uninstall.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * The BG_TTextFieldButtonUI provides UI rendering for BG_TTextFieldButtons.
 */
public class BG_TTextFieldButtonUI extends BasicButtonUI 
{
	/** Color used as mask for disabled button text. */
	private final static Color DISABLED_BUTTON_MASK_COLOR = new Color(255, 255, 255, 128);
		
	/**
	 * Highlight line along the top edge of the plate; null on newer Mac OS X, where no line is
	 * drawn.
	 */
	private Color mLine;
	/**
	 * Gradient start and end colours; when either is null the plate is filled flat with mColor
	 * instead.
	 */
	private Color mFrom;
	private Color mTo;
	private Color mColor;
	private Color mTextColor;
	private Color mDisabledTextColor;
	/**
	 * Height in pixels of the painted plate, whatever the button's own height is.
	 */
	private int mVisibleHeight;
	
	/**
	 * Set in installDefaults; the text handler and the listener methods change the text through
	 * this field.
	 */
	private AbstractButton mButton;
	
	/** The text of the button owning this shared UI before its text changed. */
	private String mOriginalButtonText;
	
	/** True while changing the text of the button owning this shared UI. */ 
	private boolean mChangingButtonText = false;
	
	/** Property change handler which upper-cases new button texts. */
	private UppercaseTextHandler mUppercaseTextHandler = new UppercaseTextHandler();
	
	
	public BG_TTextFieldButtonUI() 
	{
		if (BG_TSystem.MAC_OS_X) {
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION ||
					BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) 
			{
				mLine = new Color(149, 149, 149);
				mFrom = new Color(139, 139, 139);
				mTo = new Color(117, 117, 117);
				mColor = new Color(101, 101, 101);
				mTextColor = Color.WHITE;
				mDisabledTextColor = new Color(255, 255, 255, 128);
				mVisibleHeight = 14;			
			} else {
				mLine = null;
				mFrom = null;
				mTo = null;
				mColor = new Color(140, 140, 140);
				mTextColor = Color.WHITE;
				mDisabledTextColor = new Color(255, 255, 255, 128);
				mVisibleHeight = 14;			
			}
		} else {
			// Off Mac OS X all colours are derived from the look and feel, so the button follows
			// the current theme.
			mLine = UIManager.getColor("Panel.background").brighter().brighter();
			mFrom = UIManager.getColor("Panel.background").brighter();
			mTo = UIManager.getColor("Panel.background");
			mColor =  UIManager.getColor("Panel.background").darker();
			mTextColor =  UIManager.getColor("Button.foreground");
			mDisabledTextColor = UIManager.getColor("TextField.inactiveForeground");
			mVisibleHeight = 14;
		}
	}
	
	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton button = (AbstractButton)c;
		ButtonModel model = button.getModel();
		
		// Works on a copy so that the hints, translation, paint and composite set below do not
		// leak into the caller's graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        		RenderingHints.VALUE_ANTIALIAS_ON);
			Map fontHints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			if (fontHints != null) {
				g2.addRenderingHints(fontHints);
			}
			if (BG_TSystem.QUARTZ_RENDERING) {
				// Shapes are drawn half a pixel up and left; the shift is undone before the text
				// is drawn.
				g2.translate(-0.5, -0.5);
			}
			
			// Centres the plate: a 22 pixel tall button with height 14 gives (22 - 14) / 2 = 4, so
			// the plate covers y 4 to 18.
			int middleY = (int)((c.getHeight() - mVisibleHeight) / 2f);
			float visibleY = mVisibleHeight;
			if (mFrom != null && mTo != null) {
				g2.setColor(mColor);
				// The outer rounded plate in mColor shows as a one pixel frame around the gradient
				// filled inside it below.
				g2.fillRoundRect(0, middleY, c.getWidth(), mVisibleHeight, 4, 4);
			}
			if (mFrom != null && mTo != null) {
				g2.setPaint(new GradientPaint(0, middleY, mFrom, 0, visibleY, mTo));
				g2.fillRect(1, middleY + 1, c.getWidth() - 2, mVisibleHeight - 2);
			} else {
				g2.setColor(mColor);
				g2.fillRoundRect(0, middleY, c.getWidth(), mVisibleHeight, 4, 4);
			}
			if (mLine  != null) {
				g2.setColor(mLine);
				g2.fillRect(2, middleY + 1, c.getWidth() - 4, 1);
			}
			
			Color maskColor = null;
			
			if (!model.isEnabled()) {
				maskColor = DISABLED_BUTTON_MASK_COLOR;
			} else if (model.isArmed()) {
				// An armed (pressed) button is darkened with translucent black; a disabled one is
				// lightened with translucent white.
				maskColor = new Color(0, 0, 0, 81);
			}
			if (maskColor != null) {
				Composite oldComposite = g2.getComposite();
				// SrcAtop tints only pixels already painted, so the transparent corners outside
				// the rounded plate stay clear.
				g2.setComposite(AlphaComposite.SrcAtop);
				g2.setColor(maskColor);
				g2.fillRoundRect(0, middleY, c.getWidth(), mVisibleHeight, 4, 4);
				g2.setComposite(oldComposite);
			}
			
			if (BG_TSystem.QUARTZ_RENDERING) {
				g2.translate(0.5, 0.5);
			}
			FontMetrics fm = button.getFontMetrics(button.getFont());
			String text = button.getText();
			
			if (BG_TSystem.MAC_OS_X && (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD ||
					BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)) {
				// On the listed older Mac versions a grey copy of the text is drawn one pixel
				// higher first, giving the text a shadow edge.
				g2.setColor(model.isEnabled() ? new Color(90, 90, 90) : new Color(90, 90, 90, 128));
				// An underline index of -1 draws no mnemonic underline; x = 4 matches the left
				// inset of the empty border set in installDefaults.
				BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, -1, 4,
					middleY - 1 + fm.	getAscent());
			}
			
			g2.setColor(model.isEnabled() ? mTextColor : mDisabledTextColor);
			if (BG_TSystem.MAC_OS_X) {
				BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, -1, 4, 
					middleY + fm.getAscent());
			} else {
				BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, -1, 4, 
					middleY + fm.getAscent() + 1);	// Windows text seems to start 1 pixel higher???
			}
			
		} finally {
			g2.dispose();
		}
		
		// Runs on the original graphics after the copy is disposed; with the icon and text hooks
		// empty it adds neither.
		super.paint(g, c);
	}

	@Override
	protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect) {
		// NOP 
	}
	@Override
	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
		// NOP 
	}
	
	@Override
	protected void installListeners(AbstractButton button) {
		super.installListeners(button); 
		
		// On older Mac OS X versions, display the button text in uppercase.
		if (BG_TSystem.MAC_OS_X && (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD ||
				BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)) {
			// Upper-case any text set on the button.
			mOriginalButtonText = mButton.getText();
			// Keeps the mixed-case text in mOriginalButtonText first, so uninstallListeners can
			// restore it.
			mButton.setText(mButton.getText().toUpperCase());
			// Added after the text is upper-cased, so that first change is not seen by the
			// handler.
			button.addPropertyChangeListener(mUppercaseTextHandler);
		}
	}
	
	@Override
	protected void uninstallListeners(AbstractButton button) {
		if (BG_TSystem.MAC_OS_X && (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD ||
			BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)) {
			button.removePropertyChangeListener(mUppercaseTextHandler);
			mButton.setText(mOriginalButtonText);
		}
		super.uninstallListeners(button);
	}
	
	@Override
	protected void installDefaults(AbstractButton button) {
		super.installDefaults(button);
		this.mButton = button;
		button.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		button.setOpaque(false);
		// Not focusable, so clicking it leaves the focus where it was, such as in the text field.
		button.setFocusable(false);
		if (BG_TSystem.MAC_OS_X) {
			// set a small font on mac os x
			button.setFont(UIManager.getFont("Button.font").deriveFont(11f));
		} else {
			button.setFont(UIManager.getFont("Button.font").deriveFont(10f));
		}
	}
	
	@Override
	protected void uninstallDefaults(AbstractButton button) {
		button.setFont(null);
		button.setBorder(null);
		super.uninstallDefaults(button);
	}
	
	/**
	 * Property handler which makes any new text of a property set to a button
	 * appear in upper-case. (Used on Mac OS X Tiger up to Mavericks).
	 */
	private class UppercaseTextHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent ev) {
			// Setting the upper-case text here fires another text event; mChangingButtonText keeps
			// that nested event from replacing the stored original, and once the text is already
			// upper case an equal value fires no further event.
			if (ev.getPropertyName().equals("text")) {
				if (!mChangingButtonText) {
					// remember the meant original text
					mOriginalButtonText = (String)ev.getNewValue();
				}
				mChangingButtonText = true;
				try {
					// display upper-case text instead
					mButton.setText(((String)ev.getNewValue()).toUpperCase());
				} finally {
					mChangingButtonText = false;
				}
			}
		}
	}
}
