/*
 * Builds a bottom bar that holds a caller-supplied button panel and gives it a background and top
 * border that depend on the platform. The static block picks focused and unfocused paint and
 * border pairs once per class load, using BG_TSystem flags and, in the last MAC_OS_X branch, the
 * "pilot.tint" system property. On MAC_OS_X the constructor registers a window focus listener that
 * swaps between the pairs through setPaintStyle, and paintComponent fills with whichever paint is
 * current. Under the Windows 7 look the fill is a BG_TTheme gradient rebuilt only when the width
 * changes; elsewhere a separator sits above the buttons and default painting applies.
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
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class BG_TBottomBarContainer extends JPanel {

    /**
     * These four values are shared by every instance and never reassigned after the static block;
     * setPaintStyle only copies one pair into the instance's border and mPaint.
     */
    private static Paint PAINT_FOCUSED;
    private static Paint PAINT_UNFOCUSED;
    private static Border BORDER_FOCUSED;
    private static Border BORDER_UNFOCUSED;

    static {
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.SNOW_LEOPARD || BG_TSystem.LEOPARD || BG_TSystem.TIGER) {
                if (BG_TSystem.QUARTZ_RENDERING) {
                    // Each gradient runs vertically from y=0 to y=35 and is acyclic, so on a bar
                    // taller than 35px every row below y=35 gets the end color.
                    PAINT_FOCUSED = new GradientPaint(0, 0, new Color(189, 189, 189), 0, 35, new Color(150, 150, 150));
                    PAINT_UNFOCUSED = new GradientPaint(0, 0, new Color(228, 228, 228), 0, 35, new Color(207, 207, 207));

                    // The outside matte is drawn first, so the top edge is 2px tall: a dark line
                    // (64) with a light line (216) just beneath it.
                    BORDER_FOCUSED = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(64, 64, 64)),
                                                        new MatteBorder(1, 0, 0, 0, new Color(216, 216, 216)));
                    BORDER_UNFOCUSED = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(135, 135, 135)),
                                                          new MatteBorder(1, 0, 0, 0, new Color(238, 238, 238)));
                } else {
                    PAINT_FOCUSED = new GradientPaint(0, 0, new Color(200, 200, 200), 0, 35, new Color(167, 167, 167));
                    PAINT_UNFOCUSED = new GradientPaint(0, 0, new Color(233, 233, 233), 0, 35, new Color(216, 216, 216));

                    BORDER_FOCUSED = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(81, 81, 81)),
                                                        new MatteBorder(1, 0, 0, 0, new Color(208, 208, 208)));
                    BORDER_UNFOCUSED = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(153, 153, 153)),
                                                          new MatteBorder(1, 0, 0, 0, new Color(235, 235, 235)));
                }

            } else if (BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                if (BG_TSystem.QUARTZ_RENDERING) {
                    PAINT_FOCUSED = new GradientPaint(0, 0, new Color(189, 189, 189), 0, 35, new Color(150, 150, 150));
                    PAINT_UNFOCUSED = new GradientPaint(0, 0, new Color(228, 228, 228), 0, 35, new Color(207, 207, 207));

                    BORDER_FOCUSED = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(102, 102, 102)),
                                                        new MatteBorder(1, 0, 0, 0, new Color(197, 197, 197)));
                    BORDER_UNFOCUSED = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(159, 159, 159)),
                                                          new MatteBorder(1, 0, 0, 0, new Color(232, 232, 232)));
                } else {
                    PAINT_FOCUSED = new GradientPaint(0, 0, new Color(213, 213, 213), 0, 35, new Color(174, 174, 174));
                    PAINT_UNFOCUSED = new GradientPaint(0, 0, new Color(237, 237, 237), 0, 35, new Color(222, 222, 222));

                    BORDER_FOCUSED = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(130, 130, 130)),
                                                        new MatteBorder(1, 0, 0, 0, new Color(225, 225, 225)));
                    BORDER_UNFOCUSED = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(178, 178, 178)),
                                                          new MatteBorder(1, 0, 0, 0, new Color(242, 242, 242)));
                }
            } else if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA
                    || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
                if (BG_TSystem.QUARTZ_RENDERING) {
                    PAINT_FOCUSED = new GradientPaint(0, 0, new Color(221, 221, 221), 0, 35, new Color(200, 200, 200));
                    // The start and end colors are equal, so the unfocused bar is a flat fill even
                    // though a gradient type is used.
                    PAINT_UNFOCUSED = new GradientPaint(0, 0, new Color(244, 244, 244), 0, 35, new Color(244, 244, 244));

                    // From this group on, the top edge is a single 1px line, not a two-line
                    // compound.
                    BORDER_FOCUSED = new MatteBorder(1, 0, 0, 0, new Color(180, 180, 180));
                    BORDER_UNFOCUSED = new MatteBorder(1, 0, 0, 0, new Color(195, 195, 195));
                } else {
                    PAINT_FOCUSED = new GradientPaint(0, 0, new Color(221, 221, 221), 0, 35, new Color(200, 200, 200));
                    PAINT_UNFOCUSED = new GradientPaint(0, 0, new Color(246, 246, 246), 0, 35, new Color(246, 246, 246));

                    BORDER_FOCUSED = new MatteBorder(1, 0, 0, 0, new Color(193, 193, 193));
                    BORDER_UNFOCUSED = new MatteBorder(1, 0, 0, 0, new Color(206, 206, 206));
                }
            } else {
                // Only the exact values "dark" and "light" select their branches; a missing
                // property or any other value falls through to the final pair of flat fills.
                if (System.getProperty("pilot.tint") != null && "dark".equals(System.getProperty("pilot.tint"))) {
                    PAINT_FOCUSED = new GradientPaint(0, 0, new Color(243, 243, 243), 0, 55, new Color(243, 243, 243));
                    PAINT_UNFOCUSED = new GradientPaint(0, 0, new Color(230, 230, 230), 0, 55, new Color(230, 230, 230));
                } else if (System.getProperty("pilot.tint") != null && "light".equals(System.getProperty("pilot.tint"))) {
                    PAINT_FOCUSED = new GradientPaint(0, 0, new Color(253, 253, 253), 0, 55, new Color(253, 253, 253));
                    PAINT_UNFOCUSED = new GradientPaint(0, 0, new Color(240, 240, 240), 0, 55, new Color(240, 240, 240));
                } else {
                    PAINT_FOCUSED = new GradientPaint(0, 0, new Color(248, 248, 248), 0, 55, new Color(248, 248, 248));
                    PAINT_UNFOCUSED = new GradientPaint(0, 0, new Color(240, 240, 240), 0, 55, new Color(240, 240, 240));
                }

                BORDER_FOCUSED = new MatteBorder(1, 0, 0, 0, new Color(227, 227, 227));
                BORDER_UNFOCUSED = new MatteBorder(1, 0, 0, 0, new Color(214, 214, 214));
            }
        } else {
            // Off MAC_OS_X only the unfocused border gets a value, so mPaint starts out null; the
            // Windows 7 branch of paintComponent replaces it on the first paint.
            PAINT_FOCUSED = null;
            PAINT_UNFOCUSED = null;
            BORDER_FOCUSED = null;
            BORDER_UNFOCUSED = BG_TTheme.createBottomBarBorder();
        }
    }

    /**
     * The current fill: it starts unfocused, is toggled by focus on MAC_OS_X, and is replaced by a
     * width-based gradient under the Windows 7 look.
     */
    private Paint mPaint = PAINT_UNFOCUSED;
    /**
     * Starting at -1 means the first paint never matches a real width, which forces the first
     * gradient to be built.
     */
    private int mPreviousWidth = -1;

    public BG_TBottomBarContainer(Window window, JComponent buttonGroupPanel) {
        // PAGE_AXIS stacks children top to bottom, so the separator added in the last branch ends
        // up above the button panel, which is added last.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        if (BG_TSystem.MAC_OS_X) {
            // A non-opaque button panel lets this container's gradient show through behind the
            // buttons.
            buttonGroupPanel.setOpaque(false);
            buttonGroupPanel.setBorder(new EmptyBorder(3, 0, 4, 0));
            this.setBorder(BORDER_UNFOCUSED);

            new BG_TWindowDragger(window, buttonGroupPanel);

            window.addWindowFocusListener(
                createWindowFocusListener());

            // The listener only reports later focus changes, so a window that already has focus is
            // switched here; otherwise the bar stays unfocused until the first focus event.
            if (window.isFocused()) {
                setPaintStyle(PaintStyle.FOCUSED);
            }
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            buttonGroupPanel.setOpaque(false); // allow setting the gradient
            buttonGroupPanel.setBorder(new EmptyBorder(3, 5, 4, 5));
            this.setBorder(BORDER_UNFOCUSED);
        } else {
            // on other platforms put a 1px separator above the panel
            add(new BG_TSeparator());
        }

        add(buttonGroupPanel);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (BG_TSystem.MAC_OS_X) {
            // When opaque, mPaint covers the whole area and super.paintComponent is skipped. When
            // not opaque, default painting runs first, then a white highlight is drawn on top,
            // fading from alpha 128 at y=0 to transparent at y=28.
            if (isOpaque()) {
                Graphics2D g2d = (Graphics2D) g;
                g2d.setPaint(mPaint);
                g2d.fillRect(0, 0, getWidth(), getHeight() + 1);
            } else {
                super.paintComponent(g);

                Paint paint = new GradientPaint(0, 0, new Color(255, 255, 255, 128), 0, 28,
                                                new Color(255, 255, 255, 0));
                Graphics2D g2d = (Graphics2D) g;
                g2d.setPaint(paint);
                g2d.fillRect(0, 0, getWidth(), getHeight() + 1);
            }
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            final int width = getWidth();
            // The gradient is rebuilt only when the width changes. For example, a resize from 400
            // to 500 builds one new gradient, and later repaints at 500 reuse it.
            if (width != mPreviousWidth) {
                mPaint = BG_TTheme.createBottomBarGradient(width);
            }

            Graphics2D g2d = (Graphics2D) g;
            g2d.setPaint(mPaint);
            g2d.fillRect(0, 0, width, getHeight());

            // The width is recorded after painting so that the next call can compare against it.
            mPreviousWidth = width;
        } else {
            super.paintComponent(g);
        }
    }

    /**
     * Sets the border and the paint together. A new border can change the insets, so validate lays
     * out again and repaint shows the new fill. The default case is unreachable with the two enum
     * constants.
     */
    private void setPaintStyle(PaintStyle paintStyle) {
        switch (paintStyle) {
        case FOCUSED:
            setBorder(BORDER_FOCUSED);
            mPaint = PAINT_FOCUSED;

            break;
        case UNFOCUSED:
            setBorder(BORDER_UNFOCUSED);
            mPaint = PAINT_UNFOCUSED;

            break;
        default:
            break;
        }

        repaint();
        validate();
    }

    /**
     * The constructor calls this only on MAC_OS_X; the listener's callbacks update this instance's
     * style.
     */
    private WindowFocusListener createWindowFocusListener() {
        return new WindowFocusListener() {

            @Override
            public void windowLostFocus(WindowEvent windowevent) {
                setPaintStyle(PaintStyle.UNFOCUSED);
            }

            @Override
            public void windowGainedFocus(WindowEvent windowevent) {
                setPaintStyle(PaintStyle.FOCUSED);
            }
        };
    }

    /**
     * The two styles setPaintStyle switches between, matching the focused and unfocused static
     * pairs.
     */
    enum PaintStyle {
        FOCUSED, UNFOCUSED
    }
}
