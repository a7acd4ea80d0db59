package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Document;

/**
 * Text field with optional placeholder text and platform specific tweaks.
 */
public class BG_TTextField extends JTextField implements BG_IInsetable 
{
	private String mPlaceholderText;
	private boolean mPreviouslyFocused = false;
	
	public BG_TTextField() {
		super();
		initialize();
	}

	public BG_TTextField(Document document, String text, int columns) {
		super(document, text, columns);
		initialize();
	}

	public BG_TTextField(String text, int columns) {
		super(text, columns);
		initialize();
	}

	public BG_TTextField(String text) {
		super(text);
		initialize();
	}

	public BG_TTextField(int columns) {
		super(columns);
		initialize();
	}
	
	/**
	 * Sets the text that is displayed as placeholder when no text has been
	 * entered into the text field yet.
	 * Passing null or an empty string disables the placeholder text again.
	 * @param	placeholderText	When set, this text is displayed (in grey) as 
	 * 		long as there is no text in the text field; as soon as the user 
	 * 		inputs text, the placeholder text disappears again. Usually used to
	 * 		inform the user about the the purpose or expected format of the field.
	 */
	public void setPlaceholderText(String placeholderText) {
		mPlaceholderText = placeholderText;
		repaint();
	}
	
	/**
	 * @return	Returns the placeholder text currently set, or null when not set
	 */
	public String getPlaceholderText() {
		return mPlaceholderText;
	}

	@Override
	public Insets getInsetableMarginInsets() {
		if (BG_TTheme.VAQUA) {
			return null;
		} else if (BG_TSystem.MAC_OS_X) {
			return new Insets(0, 3, 0, 3);
		} else {
			return null;
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Border border = getBorder();
		// A BorderAdapter is only installed together with setOpaque(false), so the background must
		// be painted here. The fill covers the area inside the outer border, widened by 2 pixels
		// on each side. Example: outside insets of 3 and width 100 give x 1 and width 98.
		if (border instanceof BorderAdapter) {
			Insets borderInsets = ((BorderAdapter)border).getOutsideBorder().getBorderInsets(this);
			int x = borderInsets.left - 2;
			int y = borderInsets.top - 2;
			int width = getWidth() - borderInsets.left - borderInsets.right + 2 + 2;
			int height = getHeight() - borderInsets.top - borderInsets.bottom + 2 + 2;
			
			if (BG_TSystem.MAC_OS_X) {
				// fill region with background color
				// (we need to do it manually, because transparent background is used on Mac OS X)
				if (BG_TSwingUtilities.getScaleFactor(g) == 2.0) {
					// At scale factor 2.0 the fill is inset by 1.5 on each side in float
					// coordinates. Example: x 1 becomes 2.5, and width 98 becomes 95.
					g.setColor(getBackground());
					((Graphics2D)g).fill(new Rectangle2D.Float(
							x + 1.5f, y + 1.5f, width - 1.5f - 1.5f, height - 1.5f - 1.5f));
				} else {
					g.setColor(getBackground());
					g.fillRect(x, y, width, height);
				}
			} else {
				// fill region with background color
				g.setColor(getBackground());
				g.fillRect(x, y, width, height);
			}
		}
		super.paintComponent(g);
		// The placeholder is drawn after the regular painting so it sits on top of the background.
		paintPlaceholderText(g);
	}
	
	private void initialize() {
		if (!BG_TTheme.VAQUA) {
			if (BG_TSystem.MAC_OS_X) {
				// remove opaque flag from the text field and 
				// wrap the border with an additional inner padding
				if (!BG_TSystem.JRE6 && !BG_TSystem.JRE7) {
					// This must follow the super constructor, because the adapter wraps the border
					// the look and feel has already installed. EmptyBorder(1, 2, 1, 0) adds inner
					// padding.
					setOpaque(false);
					BorderAdapter borderAdapter = new BorderAdapter(getBorder(),
							new EmptyBorder(1, 2, 1, 0));
					setBorder(borderAdapter);
				}
				
				// disable autoscroll on Mac OS X and watch for inconsistent drag states
				setAutoscrolls(false);
				// The handler is registered for both button and motion events, because it compares
				// presses and releases against drags and moves.
				DebugMouseHandler mouseHandler = new DebugMouseHandler();
				addMouseListener(mouseHandler);
				addMouseMotionListener(mouseHandler);
				
			} else {
				// select the text field content when the text field is given
				// focus explicitly, e.g. by keyboard traversal
				FocusHandler focusHandler = new FocusHandler();
				addFocusListener(focusHandler);
			}
		}
	}
	
	private void paintPlaceholderText(Graphics g) {
		if (mPlaceholderText == null || mPlaceholderText.isEmpty()) {
			return;	// no placeholder text set
		}
		String content = getText();
		if (content != null && !content.isEmpty()) {
			return;	// text field is not empty
		}
		
		// we know we're supposed to paint the placeholder text: let's do it!
		Graphics2D g2 = (Graphics2D)g.create();
		Map fontHints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if (fontHints != null) {
			g2.addRenderingHints(fontHints);
		}
		
		g2.setFont(getFont());
		g2.setColor(Color.GRAY);
		
		// get top/left inset of text field
		int topLeftInsetX = 0;
		int topLeftInsetY = 0;
		Border border = getBorder();
		if (border != null) {
			Insets borderInsets = border.getBorderInsets(this);
			if (borderInsets != null) {
				topLeftInsetX += borderInsets.left;
				topLeftInsetY += borderInsets.top;
				// restrict clipping to the actual text field size, excluding insets
				int clipWidth = getWidth() - borderInsets.left - borderInsets.right;
				int clipHeight = getHeight() - borderInsets.top - borderInsets.bottom;
				// The clip keeps a long placeholder from being drawn over the border.
				g2.clipRect(borderInsets.left, borderInsets.top, clipWidth, clipHeight);
			}
		}
		int topLeftX = topLeftInsetX;
		int topLeftY = topLeftInsetY;
		
		// if the text field has an extended height, the text is drawn centered
		Dimension size = getSize();
		Dimension preferredSize = getPreferredSize();
		if (size.height > preferredSize.height) {
			// Extra height beyond the preferred height is split evenly above and below. Example:
			// height 30 and preferred height 22 shift the text down 4 pixels.
			topLeftY += (size.height - preferredSize.height) / 2;
		}
		
		// determine vertical baseline (ascent) of text
		int textAscent = g2.getFontMetrics(getFont()).getAscent();
		// draw text
		g2.drawString(mPlaceholderText, topLeftX, topLeftY + textAscent);
		
		g2.dispose();
	}
	
	/**
	 * Compound border installed by this text field on Mac OS X.
	 */
	private class BorderAdapter extends CompoundBorder {
		public BorderAdapter(Border outsideBorder, Border insideBorder) {
			super(outsideBorder, insideBorder);
		}
	}
	
	private class DebugMouseHandler extends MouseAdapter {
		private boolean mDragging = false;
		
		@Override
		public void mousePressed(MouseEvent ev) {
			mDragging = true;
		}
		
		@Override
		public void mouseReleased(MouseEvent ev) {
			mDragging = false;
		}
		
		@Override
		public void mouseDragged(MouseEvent ev) {
			if (!mDragging) {
				// A drag without a recorded press is logged and treated as the start of a drag.
				System.out.println("mouseDragged: illegal drag state: " + mDragging);
				mDragging = true;
			}
		}
		
		@Override
		public void mouseMoved(MouseEvent ev) {
			if (mDragging) {
				System.out.println("mouseMoved: illegal drag state: " + mDragging);
				System.out.println("generating synthetic mouse released event");
				// submit synthetic mouse up event
				mDragging = false;
				ev = new MouseEvent((Component)ev.getSource(), MouseEvent.MOUSE_RELEASED, 
						ev.getWhen(), ev.getModifiers(), ev.getX(), ev.getY(), 
						ev.getClickCount(), false);
				MouseListener[] listeners = getMouseListeners();
				for (int i = 0; i < listeners.length; ++i) {
					listeners[i].mouseReleased(ev);
				}
			}
		}
		
	}
	
	/**
	 * Focus handler which automatically selects all content of a text field
	 * when it was focused explicitly.
	 */
	private class FocusHandler extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent ev) {
			boolean previouslyFocused = mPreviouslyFocused;
			// The flag is set on the first focus gain, so activation selects all only the first
			// time.
			mPreviouslyFocused = true;
			
			try {
				// determine focus event cause using reflection
				Method causeMethod = ev.getClass().getMethod("getCause", (Class[])null);
				Object cause = causeMethod.invoke(ev, (Object[])null);
				
				// select all contents on focus traversal, or on the first
				// activation of the text field
				if ("TRAVERSAL_FORWARD".equals(cause.toString()) ||
					"TRAVERSAL_BACKWARD".equals(cause.toString()) ||
					(!previouslyFocused && "ACTIVATION".equals(
							cause.toString()))) 
				{
					selectAll();
				}
			} catch (Exception ex) {
				// focus cause not available: keep the selection as it is
			}

		}
	}
	
}
