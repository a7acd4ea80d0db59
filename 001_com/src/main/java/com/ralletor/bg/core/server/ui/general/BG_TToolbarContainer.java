/*
 * Wraps a toolbar component in a panel that draws a background and bottom border chosen for the
 * current platform. A static initializer chooses the focused and unfocused paints and borders
 * once, from BG_TSystem flags. The constructor adjusts the toolbar's opacity and border. On Mac OS
 * X, for JFrames other than Tiger, it also attaches a window dragger and a focus listener. That
 * listener swaps the active paint and border through setPaintStyle, and paintComponent fills the
 * panel with whatever paint is current.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Wraps a toolbar such it can be placed in the title bar of a window.
 */
public class BG_TToolbarContainer extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * These stay null when no branch assigns them; the useWindows7LookAndFeel branch sets only
	 * BORDER_UNFOCUSED.
	 */
	private static Paint PAINT_FOCUSED = null;
	private static Paint PAINT_UNFOCUSED = null;
	private static Border BORDER_FOCUSED = null;
	private static Border BORDER_UNFOCUSED = null;
	
	static {
		if (BG_TSystem.MAC_OS_X) {
			if (BG_TSystem.TIGER) {
				// Tiger shares one flat color and one border across both states, so focus changes
				// never alter its look.
				PAINT_FOCUSED = new Color(247, 247, 247);
				PAINT_UNFOCUSED = PAINT_FOCUSED;
				BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(159, 159, 159));
				BORDER_UNFOCUSED = BORDER_FOCUSED;
			} else if (BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD) {
				if (BG_TSystem.QUARTZ_RENDERING) {
					// Each gradient runs vertically from y=0 to y=55; because GradientPaint is
					// acyclic, rows below 55 keep the end color.
					PAINT_FOCUSED = new GradientPaint(0,0, new Color(188, 188, 188), 0,55, new Color(150, 150, 150));
					PAINT_UNFOCUSED = new GradientPaint(0,0, new Color(228, 228, 228), 0,55, new Color(207, 207, 207));
					BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(64, 64, 64));
					BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(135, 135, 135));
				} else {
					PAINT_FOCUSED = new GradientPaint(0,0, new Color(200, 200, 200), 0,55, new Color(167, 167, 167));
					PAINT_UNFOCUSED = new GradientPaint(0,0, new Color(233, 233, 233), 0,55, new Color(216, 216, 216));
					BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(81, 81, 81));
					BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(153, 153, 153));
				}
			} else if (BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				if (BG_TSystem.QUARTZ_RENDERING) {
					PAINT_FOCUSED = new GradientPaint(0,0, new Color(214, 214, 214), 0,55, new Color(160, 160, 160));
					PAINT_UNFOCUSED = new GradientPaint(0,0, new Color(240, 240, 240), 0,55, new Color(216, 216, 216));
					BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(87, 87, 87));
					BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(150, 150, 150));
				} else {
					PAINT_FOCUSED = new GradientPaint(0,0, new Color(221, 221, 221), 0,55, new Color(170, 170, 170));
					PAINT_UNFOCUSED = new GradientPaint(0,0, new Color(242, 242, 242), 0,55, new Color(222, 222, 222));
					BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(107, 107, 107));
					BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(167, 167, 167));
				}
			} else {
				if (BG_TSystem.QUARTZ_RENDERING) {
					// Start and end colors match, so this gradient paints a flat fill.
					PAINT_FOCUSED = new GradientPaint(0,0, new Color(201, 201, 201), 0,55, new Color(201, 201, 201));
					PAINT_UNFOCUSED = new GradientPaint(0,0, new Color(244, 244, 244), 0,55, new Color(244, 244, 244));
					BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(160, 160, 160));
					BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(199, 199, 199));
				} else {
					PAINT_FOCUSED = new GradientPaint(0,0, new Color(212, 212, 212), 0,55, new Color(170, 170, 170));
					PAINT_UNFOCUSED = new GradientPaint(0,0, new Color(246, 246, 246), 0,55, new Color(222, 222, 222));
					BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(176, 176, 176));
					BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(209, 209, 209));
				}
			}
		} else if (BG_TSystem.useWindows7LookAndFeel()) {
			BORDER_UNFOCUSED = BG_TTheme.createToolbarBorder();
		}
	}
	
	interface PaintStyle {
		int FOCUSED = 0;
		int UNFOCUSED = 1;
	}

	private JComponent mToolBar;
	/**
	 * Starts unfocused and changes only when the focus listener fires.
	 */
	private Paint paint = PAINT_UNFOCUSED;

	/**
	 * Creates a new toolbar container for the given tool bar. This component,
	 * when added to the title bar of a window, automatically provides a
	 * platform specific look. On Mac OS X the look is based on the BrushMetal
	 * theme.
	 * 
	 * @param pWindow
	 *            The window for which to create the toolbar.
	 * @param pToolBar
	 *            The toolbar component.
	 */
	public BG_TToolbarContainer(Window pWindow, JComponent pToolBar) {
		mToolBar = pToolBar;
		// Vertical stacking places the toolbar above the separator added in the fallback branch.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(pToolBar);
		if (BG_TSystem.MAC_OS_X) {
			if (BG_TSystem.TIGER) {
				pToolBar.setOpaque(false);
				pToolBar.setBorder(new EmptyBorder(0, 0, 0, 0));
				setBorder(BORDER_UNFOCUSED);
			} else {
				// A non-JFrame window on non-Tiger Mac gets the toolbar added with no styling,
				// dragging or focus tracking.
				if (pWindow instanceof JFrame) {
					((JFrame)pWindow).getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
					pToolBar.setOpaque(false);
					pToolBar.setBorder(new EmptyBorder(0, 0, 0, 0));
					setBorder(BORDER_UNFOCUSED);
					
					// The dragger registers its listeners on the toolbar in its own constructor,
					// so no reference needs keeping.
					new BG_TWindowDragger(pWindow, pToolBar);
					
					// Without this listener, the focused paint and border would never be applied.
					pWindow.addWindowFocusListener(createWindowFocusListener());
					
					if(!BG_TSystem.QUARTZ_RENDERING) {
						// Making the panel non-opaque lets Swing paint whatever lies behind it,
						// since super.paintComponent draws no background here.
						setOpaque(false);
					}
				}
			}
		} else if (BG_TSystem.useWindows7LookAndFeel()) {
			pToolBar.setOpaque(false);
			pToolBar.setBorder(new EmptyBorder(0, 5, 0, 5));
			setBorder(BORDER_UNFOCUSED);
		} else {
			add(new BG_TSeparator());
		}
	}

	@Override
	protected void paintComponent(Graphics pGraphics) {
		if (BG_TSystem.MAC_OS_X) {
			if (BG_TSystem.QUARTZ_RENDERING) {
				Graphics2D g2 = (Graphics2D) pGraphics;
				g2.setPaint(paint);
				g2.fillRect(0, 0, getWidth(), getHeight() + 1);
			} else {
				super.paintComponent(pGraphics);
			}
		} else if (BG_TSystem.useWindows7LookAndFeel()) {
			int w = getWidth();
			int h = getHeight();
			// The split uses the toolbar's height, not the panel's. For example, barHeight 40
			// gives the top gradient rows 0 to 19, and the bottom gradient starts at row 20.
			int barHeight = mToolBar.getHeight();
			
			Paint topPaint = BG_TTheme.createToolbarTopGradient(barHeight);
			Graphics2D g2 = (Graphics2D) pGraphics;
			g2.setPaint(topPaint);
			g2.fillRect(0, 0, w, barHeight / 2);
			
			g2.setPaint(BG_TTheme.createToolbarBottomGradient(barHeight));
			// A height of h, starting at barHeight / 2, reaches past the panel's bottom edge; the
			// graphics clip discards the excess.
			g2.fillRect(0, barHeight / 2, w, h);
		} else {
			super.paintComponent(pGraphics);
		}
	}

	/**
	 * A value other than the two PaintStyle constants leaves border and paint unchanged but still
	 * repaints.
	 */
	private void setPaintStyle(int pStyle) {
		switch (pStyle) {
		case PaintStyle.FOCUSED:
			setBorder(BORDER_FOCUSED);
			paint = PAINT_FOCUSED;
		break;
		case PaintStyle.UNFOCUSED:
			setBorder(BORDER_UNFOCUSED);
			paint = PAINT_UNFOCUSED;
		break;
		}
		// Repaint shows the new paint, and validate lays out again because a different border can
		// change the insets.
		repaint();
		validate();
	}

	private WindowFocusListener createWindowFocusListener() {
		// Both callbacks run on every focus change and mutate the shared paint field read by
		// paintComponent.
		return new WindowFocusListener() {
			public void windowLostFocus(WindowEvent pE) {
				setPaintStyle(PaintStyle.UNFOCUSED);
			}

			public void windowGainedFocus(WindowEvent pE) {
				setPaintStyle(PaintStyle.FOCUSED);
			}
		};
	}
}
