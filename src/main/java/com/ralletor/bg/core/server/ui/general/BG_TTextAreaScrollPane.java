/*
 * Wraps a text component in a non-opaque scroll pane that never scrolls horizontally and gives it
 * a text-field style border. On macOS an inner border class paints the view's background and a
 * delegate border inset by 3 pixels. A listener on the view repaints only that 3-pixel band when
 * focus changes or the enabled property changes. Other systems use the look and feel's text field
 * border and add no listener.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Wrapper for a scroll pane that is the parent component of a text field or
 * formatted text field. By default this will have a very thick black border on
 * Macs, when a text field gets focus. This will give a proper border to this
 * field which be thin and uses the correct system colors.
 */
public class BG_TTextAreaScrollPane extends JScrollPane implements BG_IInsetable {

	public BG_TTextAreaScrollPane(Component view) {
		super(view);
		setOpaque(false);
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		if (BG_TSystem.MAC_OS_X) {
			setBorder(new AquaBorder());
			// The listener goes on the view because focus and enabled changes happen there, while
			// the repaint it triggers is done on this pane.
			RepaintHandler handler = new RepaintHandler();
			view.addFocusListener(handler);
			view.addPropertyChangeListener(handler);
		} else {
			setBorder(UIManager.getBorder("TextField.border"));
		}
	}

	@Override
	public Insets getInsetableMarginInsets() {
		// The 3-pixel margin equals the offset at which AquaBorder starts painting, so it reports
		// the empty band outside the drawn frame; any other border gives null.
		if (BG_TSystem.MAC_OS_X && getBorder() instanceof AquaBorder) {
			return new Insets(3, 3, 3, 3);
		}
		return null;
	}

	private class AquaBorder implements Border {

		private Border mDelegate;

		public AquaBorder() {
			// Under the VAQUA theme the delegate paints nothing and only the background fills are
			// drawn; otherwise the look and feel's text field border is drawn inside.
			if (BG_TTheme.VAQUA) {
				mDelegate = new EmptyBorder(0, 0, 0, 0);
			} else {
				mDelegate = UIManager.getBorder("TextField.border");
			}
		}

		@Override
		public Insets getBorderInsets(Component component) {
			// The listed macOS releases get insets of 6 top and bottom and 7 left and right; any
			// other system gets 5 top and bottom, 7 left and 4 right.
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
					|| BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS
					|| BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA
					|| BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
				return new Insets(6, 7, 6, 7);
			} else {
				return new Insets(5, 7, 5, 4);
			}
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		@Override
		public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
			// Colours and the delegate target come from the viewport's view when one is present,
			// so the border matches the wrapped field rather than the scroll pane.
			Component paintComponent = component;
			if (BG_TTextAreaScrollPane.this.getViewport().getView() != null) {
				paintComponent = BG_TTextAreaScrollPane.this.getViewport().getView();
			}

			// Combo box editors are shifted up one pixel on the three oldest listed releases and
			// one more under JRE8 on the six oldest. So on Snow Leopard under JRE8 the frame
			// starts 2 pixels higher.
			if (paintComponent instanceof ComboBoxEditor) {
				//noinspection ConstantConditions
				if (BG_TSystem.TIGER ||
						BG_TSystem.LEOPARD ||
						BG_TSystem.SNOW_LEOPARD) {
					y--;
				}

				if (BG_TSystem.JRE8 && (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD
						|| BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)) {
					y--;
				}

				// On a 2x display the fill starts a pixel deeper and the delegate is translated by
				// half a pixel, then translated back so later painting is not offset.
				if (BG_TSwingUtilities.getScaleFactor(graphics) == 2.0) {
					graphics.setColor(paintComponent.getBackground());
					graphics.fillRect(x + 4, y + 4, width - 8, height - 9);

					// Shift the delegate border by half a pixel on a 2x scaled display.
					((Graphics2D) graphics).translate(-0.5, -0.5);
					mDelegate.paintBorder(paintComponent, graphics, x + 3, y + 3, width - 6, height - 6);
					((Graphics2D) graphics).translate(0.5, 0.5);
				} else {
					graphics.setColor(paintComponent.getBackground());
					graphics.fillRect(x + 3, y + 3, width - 7, height - 6);
					// At 1x the delegate here is one pixel narrower than in the other branches;
					// for width 100 it paints 93 pixels starting at x+3.
					mDelegate.paintBorder(paintComponent, graphics, x + 3, y + 3, width - 6 - 1, height - 6);
				}
				graphics.setColor(paintComponent.getBackground());
				// A last fill repaints the background inside the delegate frame; for a 100x30
				// border it covers 89x18 pixels from x+5, y+5.
				graphics.fillRect(x + 5, y + 5, width - 12 + 1, height - 12);
			} else {
				if (BG_TSwingUtilities.getScaleFactor(graphics) == 2.0) {
					// The fill is a float rectangle offset by 4.5, which is 9 device pixels at 2x
					// and so lands on a whole device pixel.
					graphics.setColor(paintComponent.getBackground());
					((Graphics2D) graphics).fill(new Rectangle2D.Float(x + 4.5f, y + 4.5f, width - 9, height - 9));
					mDelegate.paintBorder(paintComponent, graphics, x + 3, y + 3, width - 6, height - 6);
				} else {
					graphics.setColor(paintComponent.getBackground());
					graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
					mDelegate.paintBorder(paintComponent, graphics, x + 3, y + 3, width - 6, height - 6);
				}
			}
		}
	}

	private class RepaintHandler implements FocusListener, PropertyChangeListener {

		public RepaintHandler() {
		}

		@Override
		public void focusGained(FocusEvent event) {
			try {
				// Exceptions are printed and swallowed so they do not propagate into focus event
				// dispatch.
				update();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void focusLost(FocusEvent event) {
			try {
				update();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// The view fires other property changes too; only enabled changes the border's look,
			// so only it triggers a repaint.
			if ("enabled".equals(event.getPropertyName())) {
				update();
			}
		}

		private void update() {
			// The top, bottom, left and right 3-pixel strips are repainted instead of the whole
			// pane, since only the border band changes.
			BG_TTextAreaScrollPane.this.repaint(0, 0, BG_TTextAreaScrollPane.this.getWidth(), 3);
			BG_TTextAreaScrollPane.this.repaint(0, BG_TTextAreaScrollPane.this.getHeight() - 3, BG_TTextAreaScrollPane.this.getWidth(), BG_TTextAreaScrollPane.this.getHeight());
			BG_TTextAreaScrollPane.this.repaint(0, 3, 3, BG_TTextAreaScrollPane.this.getHeight() - 3);
			BG_TTextAreaScrollPane.this.repaint(BG_TTextAreaScrollPane.this.getWidth() - 3, 3, BG_TTextAreaScrollPane.this.getWidth(), BG_TTextAreaScrollPane.this.getHeight() - 3);
		}
	}
}
