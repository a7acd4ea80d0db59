/*
 * A check box that can show a third, indeterminate state and reports margin insets adjusted per
 * look-and-feel flag. The indeterminate state is drawn after the normal paint as a dark grey
 * filled rectangle over the check icon. The flag is set by callers and cleared by the first paint
 * that finds the box selected. getIconRectangle rebuilds the icon's position with Swing's
 * compound-label layout so the mark lands on the icon, and getLeftTextMargin adds a fixed 21
 * pixels to the left margin inset.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class BG_TCheckBox extends JCheckBox implements BG_IInsetable
{
    /**
     * Only read in paintComponent, and the mark is only drawn while the box is unselected.
     */
    private boolean mIndeterminate = false;

    public BG_TCheckBox()
    {
        super();
    }

    public BG_TCheckBox(Action a)
    {
        super(a);
    }

    public BG_TCheckBox(Icon icon, boolean selected)
    {
        super(icon, selected);
    }

    public BG_TCheckBox(Icon icon)
    {
        super(icon);
    }

    public BG_TCheckBox(String text, boolean selected)
    {
        super(text, selected);
    }

    public BG_TCheckBox(String text, Icon icon, boolean selected)
    {
        super(text, icon, selected);
    }

    public BG_TCheckBox(String text, Icon icon)
    {
        super(text, icon);
    }

    public BG_TCheckBox(String text)
    {
        super(text);
    }

    /**
     * Always turns the state on; nothing here repaints, so the change shows at the next paint.
     */
    public void setIndeterminate()
    {
        mIndeterminate = true;
    }

    public void setIndeterminate(boolean flag)
    {
        mIndeterminate = flag;
    }

    public boolean isIndeterminate()
    {
        return mIndeterminate;
    }

    /**
     * Three cases: under VAQUA a fixed one-pixel left inset, under MAC_OS_X the component insets
     * shifted two right and trimmed at top and bottom, otherwise the plain component insets.
     */
    public Insets getInsetableMarginInsets()
    {
        if (BG_TTheme.VAQUA)
        {
            return new Insets(0, 1, 0, 0);
        }
        else if (BG_TSystem.MAC_OS_X)
        {
            Insets insets = getInsets();
            insets.left += 2;
            // Top and bottom can go negative, for example a top inset of 2 becomes -1.
            insets.top -= 3;
            insets.bottom -= 2;
            return insets;
        }
        else
            return getInsets();
    }

    public int getLeftTextMargin()
    {
        // Under VAQUA this gives 21 + 1 = 22.
        return 21 + getInsetableMarginInsets().left;
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // The mark is drawn only after super has painted the box, so it sits on top of the icon.
        if (mIndeterminate)
        {
            if (isSelected())
            {
                // Clearing here means a box that was selected and later deselected shows plain
                // unchecked, not indeterminate.
                mIndeterminate = false;
            }
            else
            {
                // Works on a copy so the colour and font set below don't leak into the caller's
                // Graphics; the finally block disposes the copy even if drawing throws.
                g = g.create();
                try
                {
                    if (BG_TSystem.MAC_OS_X)
                    {
                        Rectangle bounds = getIconRectangle(g);

                        // Fixed offsets for the indeterminate mark on the Mac.
                        int x = 5 + bounds.x;
                        // A flat 8 by 2 bar placed 5 pixels right and 9 down from the icon's
                        // corner.
                        int y = 9 + bounds.y;
                        int w = 8;
                        int h = 2;

                        // Alignment nudges the bar: one pixel right for CENTER, two for RIGHT,
                        // none otherwise.
                        if (getHorizontalAlignment() == SwingConstants.CENTER)
                        {
                            x += 1;
                        }
                        else if (getHorizontalAlignment() == SwingConstants.RIGHT)
                        {
                            x += 2;
                        }

                        g.setColor(new Color(64, 64, 64));
                        g.fillRect(x, y, w, h);
                    }
                    else
                    {
                        Rectangle bounds = getIconRectangle(g);

                        // Draw the indeterminate position.
                        int temp = bounds.width * 6 / 13;
                        // temp is rounded up to even so the inset splits equally on both sides;
                        // width 13 gives 78 / 13 = 6, offset 3 and w 7, while width 16 gives 96 /
                        // 13 = 7, bumped to 8, offset 4 and w 8.
                        if (temp % 2 != 0)
                        {
                            temp++;
                        }
                        int x = bounds.x + (temp / 2);
                        int y = bounds.y + (temp / 2);
                        int w = bounds.width - temp;
                        // Height uses the same inset, so a non-square icon gets a non-square mark.
                        int h = bounds.height - temp;

                        g.setColor(new Color(64, 64, 64));
                        g.fillRect(x, y, w, h);
                    }
                }
                finally
                {
                    g.dispose();
                }
            }
        }
    }

    private Rectangle getIconRectangle(Graphics g)
    {
        Dimension size = getSize();
        Insets insets = getInsets();

        Rectangle iconRect = new Rectangle();
        Rectangle viewRect = new Rectangle();
        Rectangle textRect = new Rectangle();

        // The view area is the component minus its insets, the space the label layout places the
        // icon in.
        viewRect.x = insets.left;
        viewRect.y = insets.top;
        viewRect.width = size.width - insets.left - insets.right;
        viewRect.height = size.height - insets.top - insets.bottom;

        Font font = getFont();
        // g here is the disposable copy from paintComponent, so setting the font affects only that
        // copy.
        g.setFont(font);

        Icon icon = getIcon();
        // With no icon set, the look-and-feel default check icon is used, so the computed
        // rectangle matches the icon that is painted.
        if (icon == null) icon = UIManager.getIcon("CheckBox.icon");
        SwingUtilities.layoutCompoundLabel(
            this,
            g.getFontMetrics(font),
            getText(),
            icon,
            getVerticalAlignment(),
            getHorizontalAlignment(),
            getVerticalTextPosition(),
            getHorizontalTextPosition(),
            viewRect,
            iconRect,
            textRect,
            getIconTextGap());

        return iconRect;
    }
}
