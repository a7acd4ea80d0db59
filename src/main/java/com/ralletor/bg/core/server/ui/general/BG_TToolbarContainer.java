/*
 * Stacks a toolbar vertically with an optional title bar above it and an optional tab bar below
 * it, and paints their shared background. A static block picks a focused and an unfocused
 * background paint and one-pixel bottom border by Mac release flag, rendering mode and tint; on
 * other platforms these stay null, except the Windows 7 look's unfocused border. On a Mac frame
 * newer than Tiger, the constructor sets root pane client properties, adds drag and zoom helpers,
 * and registers a focus listener. The listener switches between the two styles through
 * setPaintStyle, which updates the border and the paint used by paintComponent.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * A container for the title bar and the tool bar to paint the background,
 * separator and allows the window to be moved using the mouse.
 *
 */
public class BG_TToolbarContainer extends JPanel {
    // ===========================================================
    // Constants
    // ===========================================================
    enum PaintStyle {FOCUSED, UNFOCUSED}

    // ===========================================================
    // Class Variables
    // ===========================================================
    private static Paint PAINT_FOCUSED;
    /**
     * Chosen once when the class loads and shared by every instance; every branch of the static
     * block assigns all four fields, and they may be null off Mac.
     */
    private static Paint PAINT_UNFOCUSED;
    private static Border BORDER_FOCUSED;
    private static Border BORDER_UNFOCUSED;

    static {
        if (BG_TSystem.MAC_OS_X) {
            // Tiger gets one flat color and one border for both states, so gaining or losing focus
            // changes nothing visible.
            if (BG_TSystem.TIGER) {
                PAINT_FOCUSED = new Color(247, 247, 247);
                PAINT_UNFOCUSED = PAINT_FOCUSED;
                BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0x9F, 0x9F, 0x9F));
                BORDER_UNFOCUSED = BORDER_FOCUSED;
            } else if (BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD) {
                if (BG_TSystem.QUARTZ_RENDERING) {
                    // Vertical gradients from y = 0 to y = 55; an acyclic GradientPaint keeps the
                    // end color for every row below 55.
                    PAINT_FOCUSED = new GradientPaint(0f, 0f, new Color(0xbc, 0xbc, 0xbc), 0, 55f, new Color(0x96, 0x96, 0x96));
                    PAINT_UNFOCUSED = new GradientPaint(0f, 0f, new Color(0xe4, 0xe4, 0xe4), 0, 55f, new Color(0xcf, 0xcf, 0xcf));

                    // MatteBorder(0, 0, 1, 0, c) draws only a one-pixel line along the bottom
                    // edge.
                    BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0x40, 0x40, 0x40));
                    BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0x87, 0x87, 0x87));
                } else {
                    PAINT_FOCUSED = new GradientPaint(0f, 0f, new Color(0xc8, 0xc8, 0xc8), 0, 55f, new Color(0xa7, 0xa7, 0xa7));
                    PAINT_UNFOCUSED = new GradientPaint(0f, 0f, new Color(0xe9, 0xe9, 0xe9), 0, 55f, new Color(0xd8, 0xd8, 0xd8));

                    BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0x51, 0x51, 0x51));
                    BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0x99, 0x99, 0x99));
                }
            } else if (BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                if (BG_TSystem.QUARTZ_RENDERING) {
                    PAINT_FOCUSED = new GradientPaint(0f, 0f, new Color(0xd6, 0xd6, 0xd6), 0, 55f, new Color(0xa0, 0xa0, 0xa0));
                    PAINT_UNFOCUSED = new GradientPaint(0f, 0f, new Color(0xf0, 0xf0, 0xf0), 0, 55f, new Color(0xd8, 0xd8, 0xd8));
                    BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0x57, 0x57, 0x57));
                    BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0x96, 0x96, 0x96));
                } else {
                    PAINT_FOCUSED = new GradientPaint(0f, 0f, new Color(0xdd, 0xdd, 0xdd), 0, 55f, new Color(0xaa, 0xaa, 0xaa));
                    PAINT_UNFOCUSED = new GradientPaint(0f, 0f, new Color(0xf2, 0xf2, 0xf2), 0, 55f, new Color(0xde, 0xde, 0xde));
                    BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0x6b, 0x6b, 0x6b));
                    BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0xa7, 0xa7, 0xa7));
                }
            } else if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
                PAINT_FOCUSED = new GradientPaint(0f, 0f, new Color(0xc9, 0xc9, 0xc9), 0, 55f, new Color(0xaa, 0xaa, 0xaa));
                PAINT_UNFOCUSED = new GradientPaint(0f, 0f, new Color(0xf6, 0xf6, 0xf6), 0, 55f, new Color(0xf6, 0xf6, 0xf6));

                BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0xb0, 0xb0, 0xb0));
                BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0xd1, 0xd1, 0xd1));
            } else {
                // Catches any Mac release not named above; the "pilot.tint" system property picks
                // "dark", "light" or, for any other value or none, a default set. Start and end
                // colors are equal, so each fill is flat.
                if ("dark".equals(System.getProperty("pilot.tint"))) {
                    PAINT_FOCUSED = new GradientPaint(0f, 0f, new Color(0xf3, 0xf3, 0xf3), 0, 55f, new Color(0xf3, 0xf3, 0xf3));
                    PAINT_UNFOCUSED = new GradientPaint(0f, 0f, new Color(0xe6, 0xe6, 0xe6), 0, 55f, new Color(0xe6, 0xe6, 0xe6));
                } else if ("light".equals(System.getProperty("pilot.tint"))) {
                    PAINT_FOCUSED = new GradientPaint(0f, 0f, new Color(0xfd, 0xfd, 0xfd), 0, 55f, new Color(0xfd, 0xfd, 0xfd));
                    PAINT_UNFOCUSED = new GradientPaint(0f, 0f, new Color(0xf0, 0xf0, 0xf0), 0, 55f, new Color(0xf0, 0xf0, 0xf0));
                } else {
                    PAINT_FOCUSED = new GradientPaint(0f, 0f, new Color(0xf8, 0xf8, 0xf8), 0, 55f, new Color(0xf8, 0xf8, 0xf8));
                    PAINT_UNFOCUSED = new GradientPaint(0f, 0f, new Color(0xf0, 0xf0, 0xf0), 0, 55f, new Color(0xf0, 0xf0, 0xf0));
                }

                BORDER_FOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0xd6, 0xd6, 0xd6));
                BORDER_UNFOCUSED = new MatteBorder(0, 0, 1, 0, new Color(0xda, 0xda, 0xda));
            }
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            // Only the unfocused border is set here, and it is the only one used, because the
            // focus listener is installed only on Mac.
            PAINT_FOCUSED = null;
            PAINT_UNFOCUSED = null;
            BORDER_FOCUSED = null;
            BORDER_UNFOCUSED = BG_TTheme.createToolbarBorder();
        } else {
            PAINT_FOCUSED = null;
            PAINT_UNFOCUSED = null;
            BORDER_FOCUSED = null;
            BORDER_UNFOCUSED = null;
        }
    }

    // ===========================================================
    // Instance Variables
    // ===========================================================
    private JComponent mTitleBar;
    /**
     * Always set by the constructor; the title bar and tab bar are optional and may stay null.
     */
    private JComponent mToolBar;
    private JComponent mTabBar;
    /**
     * Current background used by paintComponent; setPaintStyle swaps it.
     */
    private Paint paint;

    // ===========================================================
    // Constructor(s)
    // ===========================================================
    public BG_TToolbarContainer(Window n_pWindow, JComponent n_pToolBar) {
        // Starts unfocused until the focus listener reports that the window gained focus.
        this.paint = PAINT_UNFOCUSED;

        mToolBar = n_pToolBar;
        // PAGE_AXIS stacks children top to bottom in index order: the toolbar comes first,
        // setTitleBar inserts at 0, and setTabBar inserts right below the toolbar.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(n_pToolBar);

        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER) {
                n_pToolBar.setOpaque(false);
                n_pToolBar.setBorder(new EmptyBorder(0, 0, 0, 0));
                // The Tiger path adds no dragger, zoomer or focus listener, so the unfocused
                // border stays for good.
                setBorder(BORDER_UNFOCUSED);
            } else if (n_pWindow instanceof JFrame) {
                JFrame lFrame = (JFrame) n_pWindow;
                // Systems newer than Catalina get a full window content with a transparent title bar
                boolean lUseMetal = false;
                // True only when none of the listed release flags is set; it selects the
                // full-window-content properties, the 3-pixel insets and the title bar spacer.
                if (!BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION && !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS &&
                    !BG_TSystem.YOSEMITE && !BG_TSystem.EL_CAPITAN && !BG_TSystem.SIERRA && !BG_TSystem.HIGH_SIERRA && !BG_TSystem.MOJAVE && !BG_TSystem.CATALINA) {
                    lUseMetal = true;
                }

                if (lUseMetal) {
                    (lFrame).getRootPane().putClientProperty("apple.awt.fullWindowContent", Boolean.TRUE);
                    (lFrame).getRootPane().putClientProperty("apple.awt.transparentTitleBar", Boolean.TRUE);
                } else {
                    (lFrame).getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
                }

                // Mac Border
                Insets lnsNewPanelInsets = new Insets(0, 0, 0, 0);
                // Insets stay zero unless lUseMetal; then the toolbar gets 0 on top and 3 on the
                // left, right and bottom.
                if (lUseMetal) {
                    boolean lUseTitleBar = true;
                    // Only a BG_TFrame can leave out the title bar spacer; any other JFrame always
                    // gets it.
                    if (n_pWindow instanceof BG_TFrame) {
                        lUseTitleBar = ((BG_TFrame) n_pWindow).isTitleVisible();
                    }

                    lnsNewPanelInsets.top = 0;
                    lnsNewPanelInsets.left = 3;
                    lnsNewPanelInsets.right = 3;
                    lnsNewPanelInsets.bottom = 3;
                    if (lUseTitleBar) {
                        // A 26-pixel strut at index 0 reserves room for the title bar above the
                        // toolbar.
                        setTitleBar((JComponent) Box.createVerticalStrut(26));
                    }
                }

                // Not opaque, so this container's gradient shows through the toolbar.
                n_pToolBar.setOpaque(false);
                n_pToolBar.setBorder(new EmptyBorder(lnsNewPanelInsets));
                setBorder(BORDER_UNFOCUSED);

                // drag window
                new BG_TWindowDragger(n_pWindow, n_pToolBar);

                // zoom window
                if (n_pWindow instanceof JFrame) {
                    // One zoomer is attached to the toolbar and a second to this container, so
                    // clicks on either can zoom the frame.
                    new BG_TWindowZoomer((JFrame) n_pWindow, n_pToolBar);
                    // Also zoom when the toolbar container itself is clicked
                    new BG_TWindowZoomer((JFrame) n_pWindow, this);
                }

                // This listener is the only thing that calls setPaintStyle, so only Mac frames
                // newer than Tiger switch styles.
                n_pWindow.addWindowFocusListener(createWindowFocusListener());
            }
        } else {
            if (BG_TSystem.useWindows7LookAndFeel()) {
                n_pToolBar.setOpaque(false);
                n_pToolBar.setBorder(new EmptyBorder(0, 5, 0, 5));
                setBorder(BORDER_UNFOCUSED);
            } else {
                // Other platforms get no border, just a separator added after the toolbar.
                add(new BG_TSeparator());
            }
        }
    }

    // ===========================================================
    // Instance Methods
    // ===========================================================
    public void setTitleBar(JComponent n_pTitleBar) {
        // The old title bar is removed first, so the panel holds at most one; passing null just
        // removes it.
        if (mTitleBar != null) {
            remove(mTitleBar);
        }

        mTitleBar = n_pTitleBar;

        if (mTitleBar != null) {
            add(mTitleBar, 0);
        }
    }

    public void setTabBar(JComponent n_pTabBar) {
        if (mTabBar != null) {
            remove(mTabBar);
        }

        mTabBar = n_pTabBar;

        if (mTabBar != null) {
            // Keeps the tab bar right under the toolbar: index 1 with no title bar, 2 with one. A
            // title bar added later at 0 shifts both down together. On the separator path the tab
            // bar goes before the separator.
            int lIndex = mTitleBar != null ? 2 : 1;
            add(mTabBar, lIndex);
        }
    }

    /**
     * Sums the heights of the visible title bar and toolbar, ignores the tab bar, and never
     * returns less than 28. Example: a 26-pixel title bar with a hidden toolbar gives 26, raised
     * to 28; with a 40-pixel toolbar it gives 66.
     */
    public int getToolbarHeight() {
        int lHeight = 0;
        if (mTitleBar != null && mTitleBar.isVisible()) {
            lHeight = mTitleBar.getHeight();
        }
        if (mToolBar != null && mToolBar.isVisible()) {
            lHeight += mToolBar.getHeight();
        }
        if (lHeight < 28) {
            lHeight = 28;
        }
        return lHeight;
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        if (BG_TSystem.MAC_OS_X) {
            if (isOpaque()) {
                Graphics2D lGraphics2D = (Graphics2D) pGraphics;
                lGraphics2D.setPaint(paint);
                // Fills the whole panel, plus one extra row, with the current focused or unfocused
                // paint.
                lGraphics2D.fillRect(0, 0, getWidth(), getHeight() + 1);
            } else {
                super.paintComponent(pGraphics);
            }
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            // Splits at half of the toolbar's height, not the panel's. For a toolbar 30 high, the
            // top gradient fills rows 0 to 14 and the bottom gradient fills from row 15 down.
            int lWidth = getWidth();
            int lHeight = getHeight();
            int lToolbarHeight = mToolBar.getHeight();
            Paint lGradient = BG_TTheme.createToolbarTopGradient(lToolbarHeight);
            Graphics2D lGraphics2D = (Graphics2D) pGraphics;
            //Top painted gradient
            lGraphics2D.setPaint(lGradient);
            lGraphics2D.fillRect(0, 0, lWidth, lToolbarHeight / 2);

            //Bottom painted gradient
            lGradient = BG_TTheme.createToolbarBottomGradient(lToolbarHeight);
            lGraphics2D.setPaint(lGradient);
            lGraphics2D.fillRect(0, lToolbarHeight / 2, lWidth, lHeight);
        } else {
            super.paintComponent(pGraphics);
        }
    }

    private void setPaintStyle(PaintStyle n_pStyle) {
        // Covers both enum constants, so the border and paint always change together.
        switch (n_pStyle) {
            case FOCUSED:
                setBorder(BORDER_FOCUSED);
                paint = PAINT_FOCUSED;
                break;
            case UNFOCUSED:
                setBorder(BORDER_UNFOCUSED);
                paint = PAINT_UNFOCUSED;
                break;
        }
        repaint();
        // The border swap can change insets, so the container is laid out again after the repaint
        // request.
        validate();
    }

    private WindowFocusListener createWindowFocusListener() {
        // The anonymous listener calls back into this container, so the window keeps it reachable
        // for as long as the listener stays registered.
        return new WindowFocusListener() {
            @Override
            public void windowLostFocus(WindowEvent n_pEvent) {
                setPaintStyle(PaintStyle.UNFOCUSED);
            }

            @Override
            public void windowGainedFocus(WindowEvent n_pEvent) {
                setPaintStyle(PaintStyle.FOCUSED);
            }
        };
    }
}
