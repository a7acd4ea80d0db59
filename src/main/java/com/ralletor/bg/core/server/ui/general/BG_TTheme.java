/*
 * Centralizes the application's custom Swing styling. At class load it detects whether Windows 7
 * styling, classic Windows or a specific Mac look and feel is in effect, fills a name-to-color
 * table, and then hands out borders, paints, icons, colors and component UIs that branch on those
 * flags. The static constants are set first, then the static block fills sColorDB, and the factory
 * methods read that table; the table holds either fixed Windows 7 values or colors blended toward
 * the current Panel.background by getThemeAwareColor. Several private painters copy native looks
 * by painting off-screen toolbar buttons or table headers, or by stacking rounded rectangles.
 * OutlookBarUI, its row background renderers and HoverHandler together draw a tree whose selected
 * and hovered rows get full-width backgrounds.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.accessibility.Accessible;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreePath;

public class BG_TTheme {

    /**
     * These flags are computed once, during class initialization, from BG_TSystem and from the
     * look and feel installed at that moment, so a later look-and-feel change does not alter them.
     * WINDOWS_7 requires !isClassic() and WINDOWS_CLASSIC requires isClassic(), so the two are
     * never both true. WINDOWS_10 skips the classic check. Because static initializers run in
     * textual order, these fields are set before the static block below reads WINDOWS_7.
     */
    public static final boolean WINDOWS_7 = BG_TSystem.WINDOWS_7 && !isClassic();
    public static final boolean WINDOWS_8 = BG_TSystem.WINDOWS_8 && !isClassic();
    public static final boolean WINDOWS_10 = BG_TSystem.WINDOWS_10;
    public static final boolean WINDOWS_CLASSIC = BG_TSystem.WINDOWS && isClassic();
    public static final boolean VAQUA = BG_TSystem.MAC_OS_X && isVaqua();

    /**
     * Both base colors are assigned only in the non-Windows-7 branch of the static block, and they
     * are the two fixed inputs of getThemeAwareColor.
     */
    private static Color sColorPickedBaseColor;
    private static Color sThemeBaseColor;
    /**
     * Keys are shared by name between the static block and the factory methods. A key that the
     * active branch did not fill returns null. For example, BottomBarBorder.* exists only in the
     * Windows 7 branch, and it is read only under WINDOWS_7 in createBottomBarBorder.
     */
    private static HashMap<String, Color> sColorDB = new HashMap<String, Color>();

    static {
        if (WINDOWS_7) {
            sColorDB.put("BarBorder.outer", new Color(160, 175, 195));
            sColorDB.put("BarBorder.center", new Color(205, 218, 234));
            sColorDB.put("BarBorder.inner", new Color(228, 239, 251));
            sColorDB.put("BottomBarGradient.color1", new Color(241, 245, 251));
            sColorDB.put("BottomBarGradient.color2", Color.WHITE);
            sColorDB.put("BottomBarBorder.outer", new Color(204, 217, 234));
            sColorDB.put("BottomBarBorder.center", new Color(217, 227, 240));
            sColorDB.put("BottomBarBorder.inner", new Color(232, 238, 247));
            sColorDB.put("ToolbarTopGradient.color1", new Color(242, 247, 253));
            sColorDB.put("ToolbarTopGradient.color2", new Color(233, 242, 252));
            sColorDB.put("ToolbarBottomGradient.color1", new Color(227, 238, 251));
            sColorDB.put("ToolbarBottomGradient.color2", new Color(227, 238, 251));
            sColorDB.put("OutlookBar.background", new Color(252, 252, 252));
            sColorDB.put("TitleBorder.underline", new Color(214, 229, 245));
            sColorDB.put("ZeroWidthDividerBorder", new Color(214, 229, 245));
        } else {
            // Both base colors must be assigned before the getThemeAwareColor calls below, because
            // that method reads them on every call. The theme base comes from the current look and
            // feel's panel background.
            sThemeBaseColor = UIManager.getColor("Panel.background");
            sColorPickedBaseColor = new Color(232, 232, 232);

            sColorDB.put("BarBorder.outer", getThemeAwareColor(new Color(206, 206, 206)));
            sColorDB.put("BarBorder.center", getThemeAwareColor(new Color(216, 216, 216)));
            sColorDB.put("BarBorder.inner", getThemeAwareColor(new Color(237, 237, 237)));
            sColorDB.put("BottomBarGradient.color1", getThemeAwareColor(new Color(232, 232, 232)));
            sColorDB.put("BottomBarGradient.color2", getThemeAwareColor(new Color(254, 254, 254)));
            sColorDB.put("ToolbarTopGradient.color1", getThemeAwareColor(new Color(254, 254, 254)));
            sColorDB.put("ToolbarTopGradient.color2", getThemeAwareColor(new Color(239, 239, 239)));
            sColorDB.put("ToolbarBottomGradient.color1", getThemeAwareColor(new Color(229, 229, 229)));
            sColorDB.put("ToolbarBottomGradient.color2", getThemeAwareColor(new Color(232, 232, 232)));
            sColorDB.put("OutlookBar.background", getThemeAwareColor(new Color(243, 243, 243)));
            sColorDB.put("TitleBorder.underline", getThemeAwareColor(new Color(206, 206, 206)));
            // The divider reuses the very Color object stored for BarBorder.outer, so the divider
            // and the outer bar line always match.
            sColorDB.put("ZeroWidthDividerBorder", sColorDB.get("BarBorder.outer"));
        }
    }

    //=========================================================
    // Static fields and methods
    //=========================================================

    private static Color getThemeAwareColor(Color colorPicked) {
        // Maps a color chosen against a light grey reference (sColorPickedBaseColor) onto the
        // active theme, one channel at a time. A picked channel equal to the reference lands
        // exactly on the theme base. Lighter values blend from white toward the theme base, and
        // darker values blend from black toward it. With reference 232 and a theme base of 238,
        // picked 237 gives about 241, picked 206 gives about 211, and picked 232 gives 238.
        final boolean alphaBlending = true;

        int imgR, imgG, imgB;

        if (alphaBlending) {
            /*
             * alphaFactor is a float indicating how much of set1theme and
             * set2theme to mix. If 0 then only use set1theme, if 1 then only
             * set2theme.
             *
             * st is for "set 1/2 *theme*"
             * bl is for "*blackbased*" sets
             * wh is for "*whitebased*" sets
             * _ is for "alphaFactor"
             *
             * white is 255; black is 0. if above 100% then use black-based
             * blending
             */
            int st1r = 0, st2r = 0;
            int st1g = 0, st2g = 0;
            int st1b = 0, st2b = 0;

            float alpha_r = 0, alpha_g = 0, alpha_b = 0;

            // color factor of 0 <= x <= 1

            //red

            Color blackBased = Color.BLACK, whiteBased = Color.WHITE; //TODO: keep as field to improve performance
            // First try white-based blending. The factor is the channel's distance from white
            // divided by the reference's distance from white. For picked 237 and reference 232
            // this is (237-255)/(232-255) = -18/-23 ≈ 0.78. For picked 206 it is -49/-23 ≈ 2.13.
            alpha_r = (float) (colorPicked.getRed() - whiteBased.getRed()) / (sColorPickedBaseColor.getRed() - whiteBased.getRed());
            // A factor above 1 means the picked channel is darker than the reference, so the blend
            // switches to black as its other endpoint. For picked 206 this gives (206-0)/(232-0) ≈
            // 0.89.
            if (alpha_r > 1) {
                whiteBased = blackBased;
                alpha_r = (float) (colorPicked.getRed() - whiteBased.getRed()) / (sColorPickedBaseColor.getRed() - whiteBased.getRed());
            }
            // Keeps the factor in 0..1, so the blend below always stays between its two endpoint
            // channels.
            alpha_r = Math.min(Math.max(alpha_r, 0), 1);
            st1r = whiteBased.getRed();
            st2r = sThemeBaseColor.getRed();
            // Linear blend from the white or black endpoint toward the theme channel. With theme
            // 238: picked 237 gives 0.22*255 + 0.78*238 ≈ 241, and picked 206 gives 0.11*0 +
            // 0.89*238 ≈ 211. The int cast truncates rather than rounds.
            imgR = (int) ((1 - alpha_r) * st1r + alpha_r * st2r);

            //green
            blackBased = Color.BLACK;
            whiteBased = Color.WHITE;
            // Green repeats the red steps exactly. The endpoints are reset first because the red
            // pass may have replaced whiteBased with black.
            alpha_g = (float) (colorPicked.getGreen() - whiteBased.getGreen()) / (sColorPickedBaseColor.getGreen() - whiteBased.getGreen());
            if (alpha_g > 1) {
                whiteBased = blackBased;
                alpha_g = (float) (colorPicked.getGreen() - whiteBased.getGreen()) / (sColorPickedBaseColor.getGreen() - whiteBased.getGreen());
            }
            alpha_g = Math.min(Math.max(alpha_g, 0), 1);
            st1g = whiteBased.getGreen();
            st2g = sThemeBaseColor.getGreen();
            imgG = (int) ((1 - alpha_g) * st1g + alpha_g * st2g);

            //blue
            blackBased = Color.BLACK;
            whiteBased = Color.WHITE;
            // Blue repeats the same steps, again starting from a white endpoint.
            alpha_b = (float) (colorPicked.getBlue() - whiteBased.getBlue()) / (sColorPickedBaseColor.getBlue() - whiteBased.getBlue());
            if (alpha_b > 1) {
                whiteBased = blackBased;
                alpha_b = (float) (colorPicked.getBlue() - whiteBased.getBlue()) / (sColorPickedBaseColor.getBlue() - whiteBased.getBlue());
            }
            alpha_b = Math.min(Math.max(alpha_b, 0), 1);
            st1b = whiteBased.getBlue();
            st2b = sThemeBaseColor.getBlue();
            imgB = (int) ((1 - alpha_b) * st1b + alpha_b * st2b);
        } else {
            imgR = sThemeBaseColor.getRed() - (sColorPickedBaseColor.getRed() - colorPicked.getRed());
            imgG = sThemeBaseColor.getGreen() - (sColorPickedBaseColor.getGreen() - colorPicked.getGreen());
            imgB = sThemeBaseColor.getBlue() - (sColorPickedBaseColor.getBlue() - colorPicked.getBlue());
        }
        // The Color(int, int, int) constructor throws IllegalArgumentException for components
        // outside 0..255, so every channel is clamped into that range before construction.
        imgR = Math.max(0, imgR);
        imgG = Math.max(0, imgG);
        imgB = Math.max(0, imgB);
        imgR = Math.min(255, imgR);
        imgG = Math.min(255, imgG);
        imgB = Math.min(255, imgB);

        return new Color(imgR, imgG, imgB);
    }

    /**
     * Builds a border for the top edge only. The left, right and bottom insets stay zero.
     */
    public static Border createBottomBarBorder() {
        AbstractBorder border;
        if (WINDOWS_7) {
            // Three 1-pixel top lines in nested compound borders. The outer color is the topmost
            // row, then center, then inner, which gives a total top inset of 3 pixels.
            border = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, sColorDB.get("BottomBarBorder.outer")), BorderFactory.createMatteBorder(1, 0, 0, 0, sColorDB.get("BottomBarBorder.center"))), BorderFactory.createMatteBorder(1, 0, 0, 0, sColorDB.get("BottomBarBorder.inner")));
        } else if (WINDOWS_CLASSIC) {
            // On classic Windows a grey line sits above a white line, giving a 2-pixel etched
            // edge.
            border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, sColorDB.get("BarBorder.outer")), BorderFactory.createMatteBorder(1, 0, 0, 0, Color.WHITE));
        } else {
            border = BorderFactory.createMatteBorder(1, 0, 0, 0, sColorDB.get("BarBorder.outer"));
        }
        return border;
    }

    public static Paint createBottomBarGradient(int barWidth) {
        // A cyclic horizontal gradient. For barWidth 400, color1 is at x 0, color2 at x 200, and
        // color1 again at x 400, so the bar is lightest or darkest in its middle depending on the
        // two colors.
        return new GradientPaint(0, 0, sColorDB.get("BottomBarGradient.color1"), barWidth / 2, 0, sColorDB.get("BottomBarGradient.color2"), true);
    }

    public static Border createToolbarBorder() {
        CompoundBorder border;
        if (WINDOWS_7) {
            // Windows 7 stacks three 1-pixel bottom lines, outer at the very bottom, then center
            // and inner above it. It adds 2 pixels of empty space at the top, so the insets are
            // top 2 and bottom 3.
            border = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("BarBorder.outer")), BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("BarBorder.center"))), BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("BarBorder.inner"))), BorderFactory.createEmptyBorder(2, 0, 0, 0));
        } else {
            // Elsewhere: one bottom line plus 2 pixels of padding above and below, so the insets
            // are top 2 and bottom 3.
            border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("BarBorder.outer")), BorderFactory.createEmptyBorder(2, 0, 2, 0));
        }
        return border;
    }

    public static Paint createToolbarTopGradient(int height) {
        Paint paint;
        if (WINDOWS_7) {
            // A vertical gradient that runs from y 0 to the given height.
            paint = new GradientPaint(0, 0, sColorDB.get("ToolbarTopGradient.color1"), 0, height, sColorDB.get("ToolbarTopGradient.color2"));
        } else {
            // Color implements Paint, so other platforms get the look and feel's flat toolbar
            // color with no gradient.
            paint = UIManager.getColor("ToolBar.background");
        }
        return paint;
    }

    public static Paint createToolbarBottomGradient(int height) {
        Paint paint;
        if (WINDOWS_7) {
            // The gradient begins at half the height. GradientPaint extends its end colors past
            // the end points, so everything above height/2 is painted solid color1.
            paint = new GradientPaint(0, height / 2, sColorDB.get("ToolbarBottomGradient.color1"), 0, height, sColorDB.get("ToolbarBottomGradient.color2"));
        } else {
            paint = UIManager.getColor("ToolBar.background");
        }
        return paint;
    }

    public static Border createTitleBorder() {
        Border border;
        if (WINDOWS_7) {
            border = new Win7TitleBorder();
        } else {
            // Non-Windows-7 title border: a 1-pixel underline at the bottom and 4 pixels of
            // padding at the top.
            border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("TitleBorder.underline")), BorderFactory.createEmptyBorder(4, 0, 0, 0));
        }

        return border;
    }

    public static Border createMenuBarBorder() {
        return BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("BarBorder.outer"));
    }

    public static Border createTitleUnderlineBorder() {
        return BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("TitleBorder.underline"));
    }

    // align: 1 = top, 2 = left, 3 = bottom, 4 = right
    public static Border createZeroWidthDividerBorder(int align) {
        // align picks the one side that gets the 1-pixel line: 1 top, 2 left, 3 bottom, 4 right.
        // For example, 3 gives a matte border with insets (0, 0, 1, 0).
        Border border;

        switch (align) {
            case 1:
                border = BorderFactory.createMatteBorder(1, 0, 0, 0, sColorDB.get("ZeroWidthDividerBorder"));
                break;
            case 2:
                border = BorderFactory.createMatteBorder(0, 1, 0, 0, sColorDB.get("ZeroWidthDividerBorder"));
                break;
            case 3:
                border = BorderFactory.createMatteBorder(0, 0, 1, 0, sColorDB.get("ZeroWidthDividerBorder"));
                break;
            case 4:
                border = BorderFactory.createMatteBorder(0, 0, 0, 1, sColorDB.get("ZeroWidthDividerBorder"));
                break;
            default:
                // Any other align value is rejected instead of returning a border with no line.
                throw new IllegalArgumentException();
        }

        return border;
    }

    public static Border createSelectionBackgroundPainter() {
        // Returns a new painter on each call because SelectionBackgroundPainter caches its
        // off-screen components per instance.
        return new SelectionBackgroundPainter();
    }

    public static Border createRolloverBackgroundPainter() {
        return new RolloverBackgroundPainter();
    }

    public static Border createPathBarButtonRolloverPainter() {
        return new PathBarButtonRolloverPainter();
    }

    public static Border createPathBarButtonArmedPainter() {
        return new PathBarButtonArmedPainter();
    }

    public static TreeUI createOutlookBarUI() {
        return new OutlookBarUI();
    }

    public static ButtonUI createGradientButtonUI() {
        ButtonUI ui;
        if (WINDOWS_7) {
            ui = new GradientButtonUI();
        } else {
            // Outside Windows 7 the look and feel's own JButton UI is wrapped, so buttons keep the
            // native look but get the tighter insets of SmallButtonUI.
            ui = new SmallButtonUI((ButtonUI) UIManager.getUI(new JButton()));
        }
        return ui;
    }

    public static Icon createRoundRectComboBoxArrowIcon() {
        // Only Windows 7 gets an icon. Every other platform receives null, so callers must handle
        // a null icon.
        Icon icon = null;
        if (WINDOWS_7) {
            icon = new Win7RoundRectComboBoxArrowIcon();
        }
        return icon;
    }

    public static Color getDetailsPaneBackground() {
        Color color;
        if (WINDOWS_7) {
            // Windows 7 uses a fixed near-white color. Other platforms take the table background
            // from the look and feel.
            color = new Color(252, 252, 252);
        } else {
            color = UIManager.getColor("Table.background");
        }
        return color;
    }

    public static Color getOutlookBarBackground() {
        return sColorDB.get("OutlookBar.background");
    }

    public static Color getMenuItemForeground(JMenuItem menuItem) {
        Color foreground;
        if (WINDOWS_7) {
            // Under Windows 7 both foreground getters return the item's own foreground, so
            // selected and unselected text share one color. Elsewhere the two come from separate
            // UIManager keys.
            foreground = menuItem.getForeground();
        } else {
            foreground = UIManager.getColor("MenuItem.foreground");
        }
        return foreground;
    }

    public static Color getMenuItemSelectionForeground(JMenuItem menuItem) {
        Color color;
        if (WINDOWS_7) {
            color = menuItem.getForeground();
        } else {
            color = UIManager.getColor("MenuItem.selectionForeground");
        }
        return color;
    }

    private static boolean isClassic() {
        // Counts as classic if any one of three tests holds: the installed look and feel's class
        // name ends with the classic Windows name, the swing.noxp system property is set, or the
        // desktop property win.xpstyle.themeActive is not exactly Boolean.TRUE. A missing property
        // also counts as classic.
        return (UIManager.getLookAndFeel().getClass().getName().endsWith("WindowsClassicLookAndFeel")) ||
                (System.getProperty("swing.noxp") != null) ||
                (!Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive")));
    }

    private static boolean isVaqua() {
        // Compares the installed look and feel's class name for an exact match, so subclasses of
        // that look and feel do not count.
        return UIManager.getLookAndFeel().getClass().getName()
                .equals("org.violetlib.aqua.AquaLookAndFeel");
    }

    //=========================================================
    // Static nested classes
    //=========================================================

    private static class SelectionBackgroundPainter implements Border {
        /**
         * Used as a Border only to paint a selection background. Its zero insets leave layout
         * unchanged, and isBorderOpaque returns false. On non-Windows-7 platforms the toolbar and
         * button fields are built lazily on the first paint and reused afterward.
         */
        private JToolBar iToolBar;
        private JToggleButton iButton;

        public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h) {
            // Works on a copy of the Graphics so that the antialiasing hint, paint and translation
            // do not leak to the caller. The copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (WINDOWS_7) {
                // Components that BG_TFocusColor reports as inactive get the grey selection.
                // Active JComponents, and any component that is not a JComponent, get the blue
                // one.
                if (component instanceof JComponent && !BG_TFocusColor.isActive((JComponent) component)) {
                    g2.setPaint(new Color(217, 217, 217));
                    // Three nested rounded rectangles, each inset by one pixel with a smaller
                    // corner arc. For w=100 and h=20, they cover 100x20 at (x, y), 98x18 at (x+1,
                    // y+1) and 96x16 at (x+2, y+2), leaving a 1-pixel solid rim around two
                    // gradient layers.
                    g2.fillRoundRect(x, y, w, h, 5, 5);
                    x++;
                    y++;
                    w -= 2;
                    h -= 2;
                    g2.setPaint(new GradientPaint(x, y, new Color(250, 250, 251), x, y + h, new Color(240, 240, 240)));
                    g2.fillRoundRect(x, y, w, h, 4, 4);
                    x++;
                    y++;
                    w -= 2;
                    h -= 2;
                    g2.setPaint(new GradientPaint(x, y, new Color(248, 248, 248), x, y + h, new Color(229, 229, 229)));
                    g2.fillRoundRect(x, y, w, h, 3, 3);
                } else {
                    g2.setPaint(new Color(132, 172, 221));
                    g2.fillRoundRect(x, y, w, h, 5, 5);
                    x++;
                    y++;
                    w -= 2;
                    h -= 2;
                    g2.setPaint(new GradientPaint(x, y, new Color(241, 247, 254), x, y + h, new Color(222, 237, 254)));
                    g2.fillRoundRect(x, y, w, h, 4, 4);
                    x++;
                    y++;
                    w -= 2;
                    h -= 2;
                    g2.setPaint(new GradientPaint(x, y, new Color(235, 244, 254), x, y + h, new Color(207, 228, 254)));
                    g2.fillRoundRect(x, y, w, h, 3, 3);
                }
            } else {
                // Builds an off-screen toolbar holding a toggle button only once. The look and
                // feel then paints the button as a selected, rolled-over toolbar button, which
                // serves as the native selection look.
                if (iToolBar == null) {
                    iToolBar = new JToolBar();
                    iToolBar.setFloatable(false);
                    iToolBar.setBorderPainted(false);
                    iToolBar.setBorder(BorderFactory.createEmptyBorder());
                    iToolBar.setLayout(new BorderLayout());
                    iToolBar.setRollover(true);
                    iToolBar.setOpaque(false);

                    iButton = new JToggleButton();
                    // These model states are set once and never cleared, so each later paint shows
                    // the same selected, hovered look.
                    iButton.getModel().setSelected(true);
                    iButton.getModel().setRollover(true);

                    iToolBar.add(iButton);
                }
                // Bounds are refreshed on every paint because the painted area can change between
                // calls.
                iToolBar.setBounds(component.getBounds());
                iButton.setBounds(x, y, w, h);

                // The button paints relative to the Graphics origin, so translating by (x, y)
                // places it at the border's position. Translating back restores the origin before
                // dispose.
                g2.translate(x, y);
                iButton.paint(g2);
                g2.translate(-x, -y);
            }
            g2.dispose();
        }

        public Insets getBorderInsets(Component c) {
            return new Insets(0, 0, 0, 0);
        }

        public boolean isBorderOpaque() {
            return false;
        }
    }

    private static class RolloverBackgroundPainter implements Border {
        public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h) {
            // Only Windows 7 draws a rollover background. On other platforms this painter draws
            // nothing, so hovered rows there get no highlight from it.
            if (WINDOWS_7) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setPaint(new Color(184, 214, 251));
                g2.fillRoundRect(x, y, w, h, 5, 5);
                x++;
                y++;
                w -= 2;
                h -= 2;
                g2.setPaint(new GradientPaint(x, y, new Color(252, 253, 254), x, y + h, new Color(242, 247, 254)));
                g2.fillRoundRect(x, y, w, h, 4, 4);
                x++;
                y++;
                w -= 2;
                h -= 2;
                g2.setPaint(new GradientPaint(x, y, new Color(250, 251, 253), x, y + h, new Color(235, 243, 253)));
                g2.fillRoundRect(x, y, w, h, 3, 3);
                g2.dispose();
            }
            //Else not implemented
        }

        public Insets getBorderInsets(Component c) {
            return new Insets(0, 0, 0, 0);
        }

        public boolean isBorderOpaque() {
            return false;
        }
    }

    /**
     * Paints a plain JButton inside an off-screen, rollover-enabled toolbar, so the look and feel
     * draws it as a toolbar button. Subclasses change the button model state to get rollover or
     * pressed looks.
     */
    private static class DefaultPathBarButtonPainter implements Border {
        protected JToolBar mToolBar;
        protected JButton mButton;

        public DefaultPathBarButtonPainter() {
            mToolBar = new JToolBar();
            mToolBar.setFloatable(false);
            mToolBar.setBorderPainted(false);
            mToolBar.setBorder(BorderFactory.createEmptyBorder());
            // With a null layout the toolbar never repositions the button, so the bounds set in
            // paintBorder are the ones used for painting.
            mToolBar.setLayout(null);
            mToolBar.setRollover(true);
            mToolBar.setOpaque(false);
            mButton = new JButton();
            mToolBar.add(mButton);
        }

        public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            // The toolbar is sized to the requested area and the button fills it at (0, 0). The
            // translate then moves that drawing to (x, y).
            mToolBar.setBounds(x, y, w, h);
            mButton.setBounds(0, 0, w, h);
            g2.translate(x, y);
            mToolBar.paint(g2);
            g2.dispose();
        }

        public Insets getBorderInsets(Component c) {
            return new Insets(0, 0, 0, 0);
        }

        public boolean isBorderOpaque() {
            return false;
        }
    }

    private static class PathBarButtonRolloverPainter extends DefaultPathBarButtonPainter {
        public PathBarButtonRolloverPainter() {
            // The rollover state is set once here and shows on every later paint of this painter's
            // shared button.
            mButton.getModel().setRollover(true);
        }

        public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h) {
            if (WINDOWS_7) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                // Under Windows 7 a new one-column table header is built on each paint, and that
                // header's UI supplies the rollover look instead of the toolbar button.
                DefaultTableColumnModel model = new DefaultTableColumnModel();
                // The column and header are one pixel wider and three pixels taller than the given
                // area. Their right and bottom edges therefore fall outside the box that was asked
                // for.
                w++;
                model.addColumn(new TableColumn(0, w));
                JTableHeader header = new JTableHeader(model);
                header.setBounds(x, y, w, h + 3);
                // A synthetic MOUSE_ENTERED at (0, 0), over column 0, lets the header UI's mouse
                // handling mark that column as rolled over before it is painted.
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 0, 0, 0, false, MouseEvent.NOBUTTON));
                g2.translate(x, y);
                header.paint(g2);
                g2.dispose();
            } else {
                super.paintBorder(component, graphics, x, y, w, h);
            }
        }
    }

    private static class PathBarButtonArmedPainter extends DefaultPathBarButtonPainter {
        public PathBarButtonArmedPainter() {
            mButton.getModel().setRollover(true);
            mButton.getModel().setArmed(true);
            mButton.getModel().setPressed(true);
        }

        public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h) {
            if (WINDOWS_7) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                DefaultTableColumnModel model = new DefaultTableColumnModel();
                w++;
                model.addColumn(new TableColumn(0, w));
                JTableHeader header = new JTableHeader(model);
                // The header is placed in a panel and then given the panel's bounds, which are the
                // area widened by one pixel and heightened by three.
                JPanel panel = new JPanel();
                panel.add(header);
                panel.setBounds(x, y, w, h + 3);

                header.setBounds(panel.getBounds());
                // A synthetic MOUSE_PRESSED with BUTTON1 at (0, 0) puts column 0 into its pressed
                // state, which the header UI then paints.
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 0, 0, 0, false, MouseEvent.BUTTON1));
                g2.translate(x, y);
                header.paint(g2);
                g2.dispose();
            } else {
                super.paintBorder(component, graphics, x, y, w, h);
            }
        }
    }

    /**
     * A tree UI with no connecting lines, its own background fill, and selection and hover
     * backgrounds that span the tree's full visible width. Node bounds are widened to the right
     * edge except while a size is being computed.
     */
    private static class OutlookBarUI extends BasicTreeUI {
        /**
         * Nesting depth of the size queries below. While it is above zero,
         * FullWidthNodeDimensionsHandler reports natural node widths. A counter rather than a flag
         * lets nested size queries leave the state correct.
         */
        private int mCalculatingSize = 0;

        /**
         * The row under the mouse pointer, or -1 when there is none. HoverHandler updates it
         * through setHoveredRow.
         */
        private int iHoveredRow = -1;//TODO: move next to tree?
        private HoverHandler iHoverHandler = new HoverHandler();
        private RowBackgroundRenderer iRowBackgroundRenderer;

        public OutlookBarUI() {
            if (WINDOWS_7) {
                // The renderer is chosen once, when the UI is created, from the WINDOWS_7 flag
                // that was fixed at class load.
                iRowBackgroundRenderer = new Win7RowBackgroundRenderer();
            } else {
                iRowBackgroundRenderer = new DefaultRowBackgroundRenderer();
            }
        }

        //=========================================================
        // Overridden methods
        //=========================================================

        @Override
        protected void completeUIInstall() {
            super.completeUIInstall();
            // The tree is made non-opaque because paint fills the background itself with the
            // outlook bar color.
            tree.setOpaque(false);
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            tree.setLargeModel(true);
        }

        @Override
        protected void installListeners() {
            super.installListeners();
            // Under Windows 7, the selection background depends on BG_TFocusColor.isActive and
            // only refreshes when the tree repaints, so the tree is registered for repaints on
            // window focus changes.
            BG_TRepainter.repaintComponentOnWindowFocusChanges(tree);
            tree.addMouseMotionListener(iHoverHandler);
            tree.addMouseListener(iHoverHandler);
        }

        @Override
        protected void uninstallListeners() {
            super.uninstallListeners();
            // Removes the same HoverHandler instance that installListeners added, so the tree
            // keeps no hover listener after the UI is uninstalled.
            tree.removeMouseMotionListener(iHoverHandler);
            tree.removeMouseListener(iHoverHandler);
        }

        @Override
        protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
            // Supplies node sizes that reach the right edge, so rows, hit tests and renderers
            // cover the full width.
            return new FullWidthNodeDimensionsHandler();
        }

        @Override
        public Rectangle getPathBounds(JTree tree, TreePath path) {
            // Stretches each path's bounds across the whole tree width. Because
            // JTree.getRowForLocation checks these bounds, a mouse over empty space to the right
            // of a label still counts as being on that row. getRowBounds also returns full-width
            // rectangles for repainting.
            Rectangle bounds = super.getPathBounds(tree, path);
            if (bounds != null) {
                bounds.x = 0;
                bounds.width = tree.getWidth();
            }
            return bounds;
        }

        @Override
        public void paint(Graphics gr, JComponent c) {
            Graphics2D g2 = (Graphics2D) gr.create();
            // The whole component is filled first, because completeUIInstall made the tree
            // non-opaque.
            g2.setPaint(BG_TTheme.getOutlookBarBackground());
            g2.fillRect(0, 0, c.getWidth(), c.getHeight());
            g2.dispose();

            // Inside a scroll pane the viewport width is used, so backgrounds reach the visible
            // right edge even when the tree itself is narrower.
            int width = (tree.getParent() instanceof JViewport)
                    ? tree.getParent().getWidth()
                    : tree.getWidth();

            // Paint row selection
            int leadSelectionRow = getSelectionModel().getLeadSelectionRow();
            // A selected row counts only if it exists and its path is visible, that is, none of
            // its ancestors are collapsed.
            boolean isLeadSelectionRowVisible = (leadSelectionRow >= 0) &&
                    tree.isVisible(tree.getPathForRow(leadSelectionRow));
            boolean isHoveredRowVisible = false;
            // Category rows of a BG_TSourceList never get a hover background. The variable briefly
            // holds "is a category row" and is then overwritten with the real visibility test.
            if (tree instanceof BG_TSourceList) {
                isHoveredRowVisible = ((BG_TSourceList) tree).isCategoryRow(iHoveredRow);
            }
            isHoveredRowVisible = (iHoveredRow >= 0) &&
                    !isHoveredRowVisible &&
                    tree.isVisible(tree.getPathForRow(iHoveredRow));
            //Visible=false means collapses or other elements hide that path/row (e.g. parent collapsed)

            Insets insets = new Insets(0, 3, 0, 3);//TODO: margin = cellrenderer.?

            // When the selected row is also the hovered row, it is painted once with both flags,
            // so the two backgrounds never stack.
            if (isLeadSelectionRowVisible && isHoveredRowVisible && leadSelectionRow == iHoveredRow) {
                Rectangle rect = tree.getRowBounds(leadSelectionRow);
                Component rendererComponent = iRowBackgroundRenderer.getRowBackgroundRendererComponent(true, true);
                Graphics2D g2Clone = (Graphics2D) gr.create();
                g2Clone.translate(0, rect.y);
                // Each row background is inset 3 pixels from both sides. For a width of 200 the
                // background runs from x 3 with width 194, at the row's y and height.
                rendererPane.paintComponent(g2Clone, rendererComponent, tree, insets.left, 0, width - insets.left - insets.right,
                        rect.height, true);
                g2Clone.dispose();
            } else {
                if (isLeadSelectionRowVisible) {
                    Rectangle rect = tree.getRowBounds(leadSelectionRow);
                    Component rendererComponent = iRowBackgroundRenderer.getRowBackgroundRendererComponent(true, false);
                    Graphics2D g2Clone = (Graphics2D) gr.create();
                    g2Clone.translate(0, rect.y);
                    rendererPane.paintComponent(g2Clone, rendererComponent, tree, insets.left, 0, width - insets.left - insets.right,
                            rect.height, true);
                    g2Clone.dispose();
                }
                if (isHoveredRowVisible) {
                    Rectangle rect = tree.getRowBounds(iHoveredRow);
                    Component rendererComponent = iRowBackgroundRenderer.getRowBackgroundRendererComponent(false, true);
                    Graphics2D g2Clone = (Graphics2D) gr.create();
                    g2Clone.translate(0, rect.y);
                    rendererPane.paintComponent(g2Clone, rendererComponent, tree, insets.left, 0, width - insets.left - insets.right,
                            rect.height, true);
                    g2Clone.dispose();
                }
            }

            // The base paint runs last, so node labels and handles draw on top of the row
            // backgrounds.
            super.paint(gr, c);
        }

        /**
         * Both line-painting hooks are left empty, so the tree draws no connecting lines between
         * nodes.
         */
        @Override
        protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
            //Not implemented
        }

        @Override
        protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
            //Not implemented
        }

        //=========================================================
        // Overridden methods to set indent (private fields in UI)
        //=========================================================

        @Override
        protected void installDefaults() {
            // Indents are derived from the expand icon's width. For a 9-pixel icon, 9/2 = 4, so
            // the left indent is 7 and the right indent is 9. With no expanded icon they are 3 and
            // 5.
            super.installDefaults();
            int iconPlusMinusLeftWidth = 0;
            int iconPlusMinusRightWidth = 0;
            if (expandedIcon != null) {
                iconPlusMinusLeftWidth = expandedIcon.getIconWidth() / 2;
                iconPlusMinusRightWidth = expandedIcon.getIconWidth() / 2;
            }

            setLeftChildIndent(iconPlusMinusLeftWidth + 3);
            setRightChildIndent(iconPlusMinusRightWidth + 5);
        }

        @Override
        public Dimension getMinimumSize(JComponent c) {
            // Each size query raises the counter around the base call so that node widths stay
            // natural. Otherwise the stretched widths would make the reported size depend on the
            // tree's current width.
            mCalculatingSize++;
            Dimension dim = super.getMinimumSize(c);
            mCalculatingSize--;
            return dim;
        }

        @Override
        public Dimension getPreferredSize(JComponent c, boolean checkConsistency) {
            mCalculatingSize++;
            Dimension dim = super.getPreferredSize(c, checkConsistency);
            // Adds 20 pixels of extra width to the preferred size computed from the natural node
            // widths.
            dim.width += 20;
            mCalculatingSize--;
            return dim;
        }

        @Override
        public Dimension getMaximumSize(JComponent c) {
            mCalculatingSize++;
            Dimension dim = super.getMaximumSize(c);
            mCalculatingSize--;
            return dim;
        }

        //=========================================================
        // New public methods
        //=========================================================

        public int getHoveredRow() {
            return iHoveredRow;
        }

        public void setHoveredRow(int rowToHover) {
            // Repaints only the union of the old and new hovered rows. Moving from a row at y
            // 40–60 to one at y 60–80 repaints y 40–80, and -1 on either side contributes nothing.
            if (iHoveredRow != rowToHover) {
                Rectangle rectToRepaint = null;
                if (iHoveredRow >= 0) {
                    rectToRepaint = tree.getRowBounds(iHoveredRow);
                }
                if (rowToHover >= 0) {
                    if (rectToRepaint == null) {
                        rectToRepaint = tree.getRowBounds(rowToHover);
                    } else {
                        rectToRepaint.add(tree.getRowBounds(rowToHover));
                    }
                }
                iHoveredRow = rowToHover;
                if (rectToRepaint != null) {
                    tree.repaint(rectToRepaint);
                }
            }
        }

        //=========================================================
        // Nested classes
        //=========================================================

        private interface RowBackgroundRenderer {
            /**
             * Returns the component to paint behind a row for the given state. The implementations
             * return one shared component and just reconfigure it, so each result must be painted
             * before the next call, as paint does.
             */
            Component getRowBackgroundRendererComponent(boolean selected, boolean rollover);
        }

        private class Win7RowBackgroundRenderer implements RowBackgroundRenderer {
            /**
             * A layout-free, non-opaque panel whose border is swapped per call, so only the chosen
             * painter draws anything.
             */
            private JPanel iPanel = new JPanel(null);
            private SelectionBackgroundPainter iSelectionBackgroundPainter = new SelectionBackgroundPainter();
            private RolloverBackgroundPainter iRolloverBackgroundPainter = new RolloverBackgroundPainter();

            public Win7RowBackgroundRenderer() {
                iPanel.setOpaque(false);
            }

            public Component getRowBackgroundRendererComponent(boolean selected, boolean rollover) {
                // When a row is both selected and hovered, the selection painter is used alone.
                if (selected && rollover) {
                    iPanel.setBorder(iSelectionBackgroundPainter);
                    //TODO: or paint both on top of each other (like XP)
                } else if (selected) {
                    iPanel.setBorder(iSelectionBackgroundPainter);
                } else if (rollover) {
                    iPanel.setBorder(iRolloverBackgroundPainter);
                } else {
                    // With neither state the empty border draws nothing.
                    iPanel.setBorder(BorderFactory.createEmptyBorder());
                }
                return iPanel;
            }
        }

        private class DefaultRowBackgroundRenderer implements RowBackgroundRenderer {
            private JToolBar toolBar;
            private JToggleButton toggleButton;

            public DefaultRowBackgroundRenderer() {
                toolBar = new JToolBar();
                toolBar.setFloatable(false);
                toolBar.setBorderPainted(false);
                toolBar.setBorder(BorderFactory.createEmptyBorder());
                toolBar.setLayout(new BorderLayout());
                toolBar.setRollover(true);
                toolBar.setOpaque(false);
                toggleButton = new JToggleButton();
                toolBar.add(toggleButton, BorderLayout.CENTER);
            }

            public Component getRowBackgroundRendererComponent(boolean selected, boolean rollover) {
                // Both model flags are overwritten on every call, so no state carries over from
                // the previous row.
                toggleButton.getModel().setSelected(selected);
                toggleButton.getModel().setRollover(rollover);
                return toolBar;
            }
        }

        //Sets the width for a row to fill available space
        private class FullWidthNodeDimensionsHandler extends NodeDimensionsHandler {
            /**
             * Stretches a node's width so it ends at the visible right edge. For a viewport 200
             * wide and a row starting at x 24, the width becomes 176. During size queries
             * (mCalculatingSize > 0) the base width is kept.
             */
            @Override
            public Rectangle getNodeDimensions(Object value, int row,
                                               int depth, boolean expanded, Rectangle size) {
                Rectangle dim = super.getNodeDimensions(value, row, depth, expanded, size);
                if (mCalculatingSize == 0) {
                    dim.width = ((tree.getParent() instanceof JViewport)
                            ? tree.getParent().getWidth()
                            : tree.getWidth())
                            - getRowX(row, depth);
                }
                return dim;
            }
        }
    }

    /**
     * Holds no state of its own. It looks up the tree's current UI on each event and acts only
     * when that UI is an OutlookBarUI.
     */
    private static class HoverHandler implements MouseMotionListener, MouseListener {
        public void mouseDragged(MouseEvent e) {
            //not implemented
        }

        public void mouseMoved(MouseEvent e) {
            Object source = e.getSource();
            if (source instanceof JTree) {
                JTree tree = (JTree) source;
                TreeUI treeUI = tree.getUI();
                if (treeUI instanceof OutlookBarUI) {
                    // getRowForLocation returns -1 when the pointer is over no row, which clears
                    // the hover.
                    int row = tree.getRowForLocation(e.getX(), e.getY());
                    ((OutlookBarUI) treeUI).setHoveredRow(row);
                }
            }
        }

        public void mouseClicked(MouseEvent e) {
            //not implemented
        }

        public void mouseEntered(MouseEvent e) {
            //not implemented
        }

        public void mouseExited(MouseEvent e) {
            Object source = e.getSource();
            if (source instanceof JTree) {
                JTree tree = (JTree) source;
                TreeUI treeUI = tree.getUI();
                if (treeUI instanceof OutlookBarUI) {
                    ((OutlookBarUI) treeUI).setHoveredRow(-1);
                }
            }
        }

        public void mousePressed(MouseEvent e) {
            //not implemented
        }

        public void mouseReleased(MouseEvent e) {
            //not implemented
        }
    }

    private static class Win7TitleBorder implements Border {
        public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            // A vertical gradient that reaches its end color two pixels above the bottom. The fill
            // covers the whole given area, which is why isBorderOpaque returns true.
            g2.setPaint(new GradientPaint(x, y, new Color(248, 250, 253), x, y + h - 2, new Color(252, 252, 252)));
            g2.fillRect(x, y, w, h);
            g2.setPaint(sColorDB.get("TitleBorder.underline"));
            // A 1-pixel underline on the last row, matching the bottom inset of 1.
            g2.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            g2.dispose();
        }

        public Insets getBorderInsets(Component component) {
            // Four pixels of top padding and one pixel for the underline, the same insets as the
            // non-Windows-7 title border.
            return new Insets(4, 0, 1, 0);
        }

        public boolean isBorderOpaque() {
            return true;
        }
    }

    private static class Win7RoundRectComboBoxArrowIcon implements Icon {

        /**
         * Icon's width is 7
         */
        public int getIconWidth() {
            return 7;
        }

        /**
         * Icon's height is 4
         */
        public int getIconHeight() {
            return 4;
        }

        /**
         * Paints icon using the foreground color of its <code>JComponent</code>
         *
         * @param c Component to use for drawing
         * @param g Graphics
         * @param x,y Icon's position
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Draws a downward triangle from rows 7, 5, 3 and 1 pixels wide, each centered. It
            // then restores the color and the translation because the Graphics belongs to the
            // caller.
            Color oldColor = g.getColor();
            g.setColor(c.getForeground());

            g.translate(x, y);
            g.drawLine(0, 0, 6, 0);
            g.drawLine(1, 1, 5, 1);
            g.drawLine(2, 2, 4, 2);
            g.drawLine(3, 3, 3, 3);
            g.translate(-x, -y);

            g.setColor(oldColor);
        }

    }

    /**
     * A Windows 7 button look: a 1-pixel outline in BORDER_COLOR around a rounded vertical
     * gradient. The look and feel's text and icon are painted on top.
     */
    private static class GradientButtonUI extends BasicButtonUI {

        private static final Color BORDER_COLOR = new Color(175, 189, 211);

        private static final Color GRADIENT_COLOR_FROM = new Color(252, 253, 254);

        private static final Color GRADIENT_COLOR_TO = new Color(222, 232, 242);

        @Override
        protected void installDefaults(AbstractButton b) {
            super.installDefaults(b);
            // Reserves 4 pixels on the left and right for content padding. paint takes those 4
            // pixels back, so the background still spans the full width.
            b.setBorder(new EmptyBorder(0, 4, 0, 4));
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            Insets i = c.getInsets();
            // With the installed EmptyBorder the insets become (0, 0, 0, 0). For a 60x22 button
            // the outline covers 60x22, and the gradient covers 58x20 at (1, 1), leaving a 1-pixel
            // outline.
            i.left -= 4;
            i.right -= 4;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(BORDER_COLOR);
            g2.fillRoundRect(i.left, i.top, c.getWidth() - (i.left + i.right), c.getHeight() - (i.top + i.bottom), 4, 4);
            g2.setPaint(new GradientPaint(0, 0, GRADIENT_COLOR_FROM, 0, c.getHeight(), GRADIENT_COLOR_TO));
            g2.fillRoundRect(i.left + 1, i.top + 1, c.getWidth() - 2 - (i.left + i.right), c.getHeight() - 2 - (i.top + i.bottom),
                    4, 4);
            g2.dispose();

            // The base paint runs after the background, so the label and icon draw over the
            // gradient.
            super.paint(g, c);
        }

    }

    /**
     * Wraps the look and feel's ButtonUI and forwards every call to it unchanged. The one
     * exception is installUI, which replaces the installed border with a SmallBorder.
     */
    private static class SmallButtonUI extends ButtonUI { //TODO: write this UI as a wrapper utility class

        private ButtonUI mDelegate;

        public SmallButtonUI(ButtonUI delegate) {
            mDelegate = delegate;
        }

        public void update(Graphics gr, JComponent c) {
            mDelegate.update(gr, c);
        }

        public void installUI(JComponent c) {
            mDelegate.installUI(c);
            if (c.getBorder() != null) {
                // The delegate must install first, so that its border exists to be wrapped. If the
                // delegate installed no border, none is added.
                c.setBorder(new SmallBorder(c.getBorder()));
            }
        }

        public int hashCode() {
            return mDelegate.hashCode();
        }

        public void uninstallUI(JComponent c) {
            mDelegate.uninstallUI(c);
        }

        public boolean equals(Object obj) {
            // equals, hashCode and toString are forwarded as well, so the wrapper compares and
            // prints like its delegate.
            return mDelegate.equals(obj);
        }

        public void paint(Graphics g, JComponent c) {
            mDelegate.paint(g, c);
        }

        public Dimension getPreferredSize(JComponent c) {
            return mDelegate.getPreferredSize(c);
        }

        public Dimension getMinimumSize(JComponent c) {
            return mDelegate.getMinimumSize(c);
        }

        public Dimension getMaximumSize(JComponent c) {
            return mDelegate.getMaximumSize(c);
        }

        public boolean contains(JComponent c, int x, int y) {
            return mDelegate.contains(c, x, y);
        }

        public String toString() {
            return mDelegate.toString();
        }

        public int getBaseline(JComponent c, int width, int height) {
            return mDelegate.getBaseline(c, width, height);
        }

        public Component.BaselineResizeBehavior getBaselineResizeBehavior(JComponent c) {
            return mDelegate.getBaselineResizeBehavior(c);
        }

        public int getAccessibleChildrenCount(JComponent c) {
            return mDelegate.getAccessibleChildrenCount(c);
        }

        public Accessible getAccessibleChild(JComponent c, int i) {
            return mDelegate.getAccessibleChild(c, i);
        }

        /**
         * Paints with the wrapped border but reports its own fixed insets, which keeps the native
         * look with tighter padding.
         */
        private static class SmallBorder implements Border {
            private Border mDelegate;

            public SmallBorder(Border delegate) {
                mDelegate = delegate;
            }

            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                mDelegate.paintBorder(c, g, x, y, width, height);
            }

            public Insets getBorderInsets(Component c) {
                // The insets are fixed at 2 pixels top and bottom and 6 pixels left and right,
                // whatever the wrapped border reports.
                return new Insets(2, 6, 2, 6);
            }

            public boolean isBorderOpaque() {
                return mDelegate.isBorderOpaque();
            }

        }
    }

    //=========================================================
    // TEST
    //=========================================================

    public static void main(String args[]) {
        // A small window that shows the selection painter on a 200x20 panel against a white
        // background, for checking how it renders.
        JFrame frame = new JFrame("BG_TTheme Test App");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(new Dimension(400, 300));
        JPanel panel = new JPanel();
        panel.setOpaque(true);
        panel.setBackground(Color.WHITE);
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        JPanel selectionPanel = new JPanel(null);
        selectionPanel.setOpaque(false);
        selectionPanel.setMinimumSize(new Dimension(200, 20));
        selectionPanel.setPreferredSize(new Dimension(200, 20));
        selectionPanel.setMaximumSize(new Dimension(200, 20));
        selectionPanel.setBorder(BG_TTheme.createSelectionBackgroundPainter());
        panel.add(selectionPanel);

        frame.setContentPane(panel);
        frame.setVisible(true);
    }
}
