/*
 * Wraps another TextUI and forwards each overridden call to it, changing only update. After the
 * wrapped UI has painted, update draws a grey hint string from the "JTextComponent.placeholder"
 * client property when the component is unfocused and has no text. To install it, pass the
 * component's current UI to the constructor and set the wrapper as the component's new UI, as main
 * does in a small demo frame.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.accessibility.Accessible;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

public class BG_TTextUI extends TextUI {

	/**
	 * The wrapped UI that does all the real work. It must not be null, since every method calls it
	 * without a check.
	 */
	private TextUI mDelegate;

	/**
	 * Created on the first placeholder paint and reused by every later one.
	 */
	private Color mPlaceholderColor;

	public static void main(String[] args) {
		JFrame frame = new JFrame();
		JTextField tf = new JTextField(30);
		// The field's own look-and-feel UI becomes the delegate, so it behaves like the plain
		// field above it apart from the hint.
		tf.setUI(new BG_TTextUI(tf.getUI()));
		tf.putClientProperty("JTextComponent.placeholder", "Name");
		Container panel = frame.getContentPane();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		JTextField normalTF = new JTextField(30);
		panel.add(normalTF);
		panel.add(tf);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public BG_TTextUI(TextUI delegate) {
		mDelegate = delegate;
	}

	@Override
	public String getToolTipText(JTextComponent component, Point point) {
		return mDelegate.getToolTipText(component, point);
	}

	@Override
	public void installUI(JComponent component) {
		mDelegate.installUI(component);
	}

	@Override
	public void uninstallUI(JComponent component) {
		mDelegate.uninstallUI(component);
	}

	@Override
	public void paint(Graphics graphics, JComponent component) {
		mDelegate.paint(graphics, component);
	}

	@Override
	public void update(Graphics g, JComponent c) {
		// The delegate paints the background and text first, so the placeholder is drawn on top of
		// that result.
		mDelegate.update(g, c);

		// The cast assumes the UI is only installed on text components; any other JComponent makes
		// update throw ClassCastException.
		JTextComponent tc = (JTextComponent) c;

		// draw the place holder string if the component does not have content
		if (!c.hasFocus() && (tc.getText() == null || tc.getText().length() == 0)) {
			// A missing property yields null and nothing is drawn. A non-String value makes the
			// cast fail.
			String placeholderText = (String) (c.getClientProperty("JTextComponent.placeholder"));
			if (placeholderText != null) {
				if (placeholderText.length() > 0) {
					// The hint starts at the left inset with no further offset, and it is not
					// clipped or shortened to fit the width.
					int initialX = c.getInsets().left;
					// The delegate computes the baseline. A negative result means it defines none,
					// so a fixed pixel offset from the top is used instead: 13 on macOS and 11
					// elsewhere.
					int y = getBaseline(c, c.getWidth(), c.getHeight());
					if (y < 0) {
						if (BG_TSystem.MAC_OS_X) {
							y = 13;
						} else {
							y = 11;
						}
					}
					if (mPlaceholderColor == null) {
						// An opaque grey with the same value, 0x6D, in each RGB channel.
						mPlaceholderColor = new Color(0x6D, 0x6D, 0x6D);
					}
					g.setColor(mPlaceholderColor);
					// drawString treats y as the text baseline, not the top edge of the text.
					g.drawString(placeholderText, initialX, y);
				}
			}
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		return mDelegate.getPreferredSize(c);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		return mDelegate.getMinimumSize(c);
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		return mDelegate.getMaximumSize(c);
	}

	@Override
	public boolean contains(JComponent c, int x, int y) {
		return mDelegate.contains(c, x, y);
	}

	@Override
	public int getBaseline(JComponent c, int width, int height) {
		return mDelegate.getBaseline(c, width, height);
	}

	@Override
	public Component.BaselineResizeBehavior getBaselineResizeBehavior(JComponent c) {
		return mDelegate.getBaselineResizeBehavior(c);
	}

	// Accessibility

	@Override
	public int getAccessibleChildrenCount(JComponent c) {
		return mDelegate.getAccessibleChildrenCount(c);
	}

	@Override
	public Accessible getAccessibleChild(JComponent c, int i) {
		return mDelegate.getAccessibleChild(c, i);
	}

	// Text
	@Override
	public Rectangle modelToView(JTextComponent t, int pos) throws BadLocationException {
		return mDelegate.modelToView(t, pos);
	}

	@Override
	public Rectangle modelToView(JTextComponent t, int pos, Position.Bias bias) throws BadLocationException {
		return mDelegate.modelToView(t, pos, bias);
	}

	@Override
	public int viewToModel(JTextComponent t, Point pt) {
		return mDelegate.viewToModel(t, pt);
	}

	@Override
	public int viewToModel(JTextComponent t, Point pt, Position.Bias[] biasReturn) {
		return mDelegate.viewToModel(t, pt, biasReturn);
	}

	@Override
	public int getNextVisualPositionFrom(JTextComponent t, int pos, Position.Bias bias, int direction,
			Position.Bias[] biasRet) throws BadLocationException {
		return mDelegate.getNextVisualPositionFrom(t, pos, bias, direction, biasRet);
	}

	@Override
	public void damageRange(JTextComponent t, int p0, int p1) {
		mDelegate.damageRange(t, p0, p1);
	}

	@Override
	public void damageRange(JTextComponent t, int p0, int p1, Position.Bias firstBias, Position.Bias secondBias) {
		mDelegate.damageRange(t, p0, p1, firstBias, secondBias);
	}

	@Override
	public EditorKit getEditorKit(JTextComponent t) {
		return mDelegate.getEditorKit(t);
	}

	@Override
	public View getRootView(JTextComponent t) {
		return mDelegate.getRootView(t);
	}

}
