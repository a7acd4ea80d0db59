/*
 * Builds the small labels, separators, go-to buttons and header borders used in a details panel,
 * picking each look from the platform flags in BG_TSystem. The pane itself is a scrollable panel
 * that chooses its background by the same platform rules and is never preferred narrower than 320
 * pixels. Two nested helpers support the factories: a template label that shows its own text as a
 * tooltip when it is cut short, and a zero-inset border that only fills its area with one color.
 */
package com.ralletor.bg.core.server.ui.general.detailspanel;

import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TURILabel;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class BG_TDetailsPane extends BG_TScrollablePanel {

    /**
     * Returns a small value label that already holds the given text.
     */
    public static JLabel createValueComponent(String value) {
        BG_TLabel label = BG_TLabel.createSmallValueLabel();
        label.setText(value);
        return label;
    }

    public static BG_TURILabel createURIValueComponent() {
        return BG_TURILabel.createSmallURIValueLabel();
    }

    /**
     * The format string becomes the label's text; how it is filled from the SN_TModel is left to
     * SN_TLabel.
     */
    public static SN_TLabel createTemplateValueComponent(SN_TModel snModel, String stringFormat) {
        return new TemplateValueLabel(snModel, stringFormat);
    }

    public static JLabel createLabel(String value) {
        BG_TSoftLabel label = new BG_TSoftLabel(value);
        // Look and feels that honor the sizeVariant client property render this label in their
        // small size.
        label.putClientProperty("JComponent.sizeVariant", "small");
        // Off macOS the label gets a fixed foreground color; on macOS the BG_TSoftLabel's own
        // color is kept.
        if (!BG_TSystem.MAC_OS_X) {
            label.setForeground(new Color(0x6d6d6d));
        }

        return label;
    }

    public static JComponent createSeparator() {
        // On macOS a gradient parameter separator is returned; elsewhere a transparent panel is
        // returned whose border draws the margins and underline.
        if (BG_TSystem.MAC_OS_X) {
            BG_TParameterSeparator separator = new BG_TParameterSeparator();
            separator.putClientProperty("BG_TSeparator.separatorType", "gradient");
            return separator;
        }

        JPanel separator = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(1, 24);
            }

            @Override
            public Dimension getMaximumSize() {
                // Width is unbounded so box layouts can stretch the separator across the pane. The
                // height comes from JPanel's own preferred size, not the fixed 1x24 override
                // above.
                Dimension prefSize = super.getPreferredSize();
                prefSize.width = java.lang.Integer.MAX_VALUE;
                return prefSize;
            }
        };
        separator.setOpaque(false);

        // The outer empty border reserves 14 pixels above and 10 below, and the theme underline is
        // drawn inside that margin.
        final EmptyBorder titleMargins = new EmptyBorder(14, 0, 10, 0);
        Border titleUnderline = BG_TTheme.createTitleUnderlineBorder();
        separator.setBorder(new CompoundBorder(titleMargins, titleUnderline));

        return separator;
    }

    public static BG_TButton createGoToButton(Action action, String toolTip) {
        BG_TButton button = new BG_TButton(action);
        button.setIcon(BG_TImageIcon.LoadImageFor("goto-arrow"));
        button.setToolTipText(toolTip);
        button.setBorder(new EmptyBorder(3, 5, 3, 5));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);

        return button;
    }

    public static Border createHeaderBorder() {
        if (BG_TSystem.MAC_OS_X) {
            // Listed macOS releases get a translucent top and bottom line around a faintly filled
            // band. Any other macOS release gets only a light bottom line. Both variants add 4
            // pixels of padding.
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
                Border b = new MatteBorder(1, 0, 1, 0, new Color(0, 0, 0, 20));
                Border bg = new FilledBorder(new Color(0, 0, 0, 6));
                Border p = new EmptyBorder(4, 4, 4, 4);
                // Swing paints borders after the component's content, so the FilledBorder lays a
                // faint tint over everything inside the matte lines.
                return new CompoundBorder(new CompoundBorder(b, bg), p);
            } else {
                return new CompoundBorder(new MatteBorder(0, 0, 1, 0, new Color(230, 230, 230)), new EmptyBorder(4, 4, 4, 4));
            }
        }

        // The non-macOS header has the same structure, with a slightly stronger fill alpha (10
        // instead of 6).
        Border b = new MatteBorder(1, 0, 1, 0, new Color(0, 0, 0, 20));
        Border bg = new FilledBorder(new Color(0, 0, 0, 10));
        Border p = new EmptyBorder(4, 4, 4, 4);
        return new CompoundBorder(new CompoundBorder(b, bg), p);
    }

    public static Color getDefaultBackground(JComponent component) {
        if (BG_TSystem.MAC_OS_X) {
            // Known macOS releases use the component's own background instead of the table background
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
                Color c = component.getBackground();
                // Color(int) ignores the alpha bits, so this returns an opaque copy of the
                // component's current background.
                return new Color(c.getRGB());
            } else {
                return UIManager.getColor("Table.background");
            }
        }
        return BG_TTheme.getDetailsPaneBackground();
    }

    public BG_TDetailsPane() {
        super();
        // This runs in the constructor, so on the listed macOS releases it copies whatever
        // background the panel has at construction time.
        setBackground(getDefaultBackground(this));
        setFillsViewportHeight(true);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        // For example, a preferred width of 250 becomes 320, while 400 stays 400; the height is
        // untouched.
        prefSize.width = Math.max(320, prefSize.width);
        return prefSize;
    }

    /**
     * Small template label that can shrink to zero width and shows its full text as a tooltip when
     * that text does not fit.
     */
    private static class TemplateValueLabel extends SN_TLabel {
        public TemplateValueLabel(SN_TModel snModel, String stringFormat) {
            super(snModel);
            setText(stringFormat);
            putClientProperty("JComponent.sizeVariant", "small");

            // A non-null tooltip registers the label with Swing's ToolTipManager, so
            // getToolTipText(MouseEvent) below is consulted on hover.
            setToolTipText("");
        }

        @Override
        public Dimension getMinimumSize() {
            // Minimum size starts from the preferred size with the width set to 0, so layouts may
            // squeeze the label horizontally but keep its height.
            Dimension minSize = super.getPreferredSize();
            minSize.width = 0;
            return minSize;
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            // A non-empty explicit tooltip wins. Otherwise the label's text is returned only when
            // it is truncated: a preferred width of 180 in a 120-wide label returns getText(),
            // while a label that fits returns the stored empty tooltip.
            String toolTipText = getToolTipText();
            if (toolTipText != null && !toolTipText.isEmpty()) {
                return super.getToolTipText(e);
            }

            if (getPreferredSize().width > getSize().width) return getText();
            return super.getToolTipText(e);
        }
    }

    /**
     * Border with zero insets that fills its whole rectangle with its color when that color is
     * non-null. It reports itself non-opaque because the colors passed in are translucent.
     */
    private static class FilledBorder implements Border {
        private Color mBackground;

        public FilledBorder(Color background) {
            mBackground = background;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (mBackground != null) {
                g.setColor(mBackground);
                g.fillRect(x, y, width, height);
            }
        }

        public Insets getBorderInsets(Component c) {
            return new Insets(0, 0, 0, 0);
        }

        public boolean isBorderOpaque() {
            return false;
        }
    }
}
