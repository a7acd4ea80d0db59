/*
 * Renders each list row as one reused panel: a title label on the left and an info label pushed to
 * the right edge, both filled from two formatters applied to the row's value. The static block
 * picks a divider color and a default border with a bottom line for the platform. The constructor
 * builds two per-instance borders, and setDividerInsets rebuilds them. For every row,
 * getListCellRendererComponent rewrites both labels, swaps in one of those borders by row index
 * and the header flag, and returns the same panel, so each call fully resets the row's look.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBoxLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class BG_TDetailedSectionHeaderListCellRenderer<E> extends JPanel implements ListCellRenderer<E> {
    /**
     * Shared by every instance and built once below: a one-pixel bottom line in BORDER_COLOR, with
     * 6 px padding on all sides on macOS, or 6 vertical and 4 horizontal elsewhere.
     */
    public static Border DEFAULT_BORDER;
    public static Color BORDER_COLOR;

    static {
        if (BG_TSystem.MAC_OS_X) {
            // Only the macOS releases named here get the 193 gray; any other macOS version gets
            // the 214 gray, and non-macOS platforms use the color below.
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                BORDER_COLOR = new Color(193, 193, 193);
                DEFAULT_BORDER = new CompoundBorder(
                        new MatteBorder(0, 0, 1, 0, BORDER_COLOR),
                        new EmptyBorder(6, 6, 6, 6));
            } else {
                BORDER_COLOR = new Color(214, 214, 214);
                DEFAULT_BORDER = new CompoundBorder(
                        new MatteBorder(0, 0, 1, 0, BORDER_COLOR),
                        new EmptyBorder(6, 6, 6, 6));
            }
        } else {
            BORDER_COLOR = new Color(218, 222, 227);
            DEFAULT_BORDER = new CompoundBorder(
                    new MatteBorder(0, 0, 1, 0, BORDER_COLOR),
                    new EmptyBorder(6, 4, 6, 4));
        }
    }

    /**
     * Both formatters are called for every row with no null check, so a renderer built with a null
     * formatter fails on the first row it renders.
     */
    private BG_IFormatter<? super E> mTitleFormatter;
    private BG_IFormatter<? super E> mInfoFormatter;
    private JLabel mTitle;
    private JLabel mInfo;
    /**
     * Defaults to true, so row 0 gets the bottom-line border and every later row gets the border
     * with a line on top.
     */
    private boolean mDividerAsHeader = true;
    private Border mSectionBorder;
    private Border mTopSectionBorder;

    public BG_TDetailedSectionHeaderListCellRenderer(BG_IFormatter<? super E> titleFormatter, BG_IFormatter<? super E> infoFormatter) {
        mTitleFormatter = titleFormatter;
        mInfoFormatter = infoFormatter;

        // Reports the preferred height but a minimum width of 0, so a layout that honors minimum
        // sizes may narrow the title below its text width when the row is tight.
        mTitle = new JLabel() {
            @Override
            public Dimension getMinimumSize() {
                Dimension size = super.getPreferredSize();
                size.width = 0;

                return size;
            }
        };
        mInfo = new JLabel();

        // Not opaque, so the list's own background shows behind the row.
        setOpaque(false);

        if (BG_TSystem.MAC_OS_X) {
            // The Aqua "small" size variant shrinks the label font on macOS; other platforms only
            // get the color change.
            mTitle.putClientProperty("JComponent.sizeVariant","small");
            mTitle.setForeground(new Color(97, 109, 129));
            mInfo.putClientProperty("JComponent.sizeVariant","small");
            mInfo.setForeground(new Color(97, 109, 129));
        } else {
            mTitle.setForeground(new Color(30, 50, 135));
            mInfo.setForeground(new Color(30, 50, 135));
        }

        // Zero insets make both borders come back without an extra padding wrapper.
        mSectionBorder = createDefaultSectionBorder(0, 0);
        mTopSectionBorder = createDefaultTopSectionBorder(0, 0);

        // Child order matters: title, a 5 px strut, then glue that takes the spare width, so the
        // info label sits flush at the right edge.
        setLayout(new BG_TLineBoxLayout());
        add(mTitle);
        add(Box.createHorizontalStrut(5));
        add(Box.createHorizontalGlue());
        add(mInfo);
    }

    /**
     * Only cells painted after this call use the new borders. Example: (10, 0) wraps each border
     * in a 10 px left EmptyBorder, so the divider line and the padding start 10 px in from the
     * row's left edge.
     */
    public void setDividerInsets(int left, int right) {
        mSectionBorder = createDefaultSectionBorder(left, right);
        mTopSectionBorder = createDefaultTopSectionBorder(left, right);
    }

    public void setDividerAsHeader(boolean dividerAsHeader) {
        mDividerAsHeader = dividerAsHeader;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends E> list,
                                                  E value,
                                                  int index,
                                                  boolean selected,
                                                  boolean focused) {
        String title = mTitleFormatter.getString(value);
        String info = mInfoFormatter.getString(value);

        mTitle.setText(title);
        mInfo.setText(info);

        // When the flag is off, every row, including row 0, uses the bottom-line border.
        if (mDividerAsHeader) {
            if (index == 0) {
                setBorder(mTopSectionBorder);
            } else {
                setBorder(mSectionBorder);
            }
        } else {
            setBorder(mTopSectionBorder);
        }

        return this;
    }
    /**
     * With both insets 0, this returns the shared static DEFAULT_BORDER object itself; otherwise
     * it returns a new CompoundBorder with an outer EmptyBorder.
     */
    protected Border createDefaultTopSectionBorder(int left, int right) {
        Border border = DEFAULT_BORDER;

        if (left != 0 || right != 0) {
            border = new CompoundBorder(new EmptyBorder(0, left, 0, right), border);
        }

        return border;
    }

    /**
     * Uses the same platform color and padding choice as the static block, but the matte line is
     * on top (1, 0, 0, 0), so this divider sits above the row rather than below it.
     */
    protected Border createDefaultSectionBorder(int left, int right) {
        CompoundBorder border;
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                border = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(193, 193, 193)), new EmptyBorder(6, 6, 6, 6));
            } else {
                border = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(214, 214, 214)), new EmptyBorder(6, 6, 6, 6));
            }
        } else {
            border = new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(218, 222, 227)), new EmptyBorder(6, 4, 6, 4));
        }

        if (left != 0 || right != 0) {
            border = new CompoundBorder(new EmptyBorder(0, left, 0, right), border);
        }

        return border;
    }
}
