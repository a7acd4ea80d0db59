/*
 * A JSeparator whose size and look depend on BG_TSystem.MAC_OS_X, BG_TTheme.WINDOWS_CLASSIC and
 * the client property "BG_TSeparator.separatorType". The type "gradient", and "lightLine" on Mac
 * only, draws a two-pixel pair: a dark translucent line over a translucent white one, with the
 * gradient fading both from transparent at the ends to full strength at the center. Any other type
 * gives a single dark line on Mac, or the standard JSeparator painting elsewhere. getPreferredSize
 * and paintComponent make the same choices, so the reported thickness matches what is painted.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.geom.AffineTransform;

import javax.swing.JSeparator;

public class BG_TSeparator extends JSeparator
{
    /**
     * Translucent black used for the plain one-pixel line on Mac.
     */
    private static final Color DEFAULT_COLOR = new Color(0, 0, 0, 100);
    /**
     * Darker upper line of the two-pixel pair.
     */
    private static final Color LIGHT_COLOR = new Color(0, 0, 0, 48);
    /**
     * Translucent white highlight drawn one pixel below the darker line.
     */
    private static final Color EMPHASIS_COLOR = new Color(255, 255, 255, 86);

    /**
     * The type is read again each time size or painting is worked out, so setting it later with
     * putClientProperty has the same effect.
     */
    public static BG_TSeparator createGradientSeparator()
    {
        final BG_TSeparator separator = new BG_TSeparator();
        separator.putClientProperty("BG_TSeparator.separatorType", "gradient");
        return separator;
    }

    public BG_TSeparator()
    {
        this(HORIZONTAL);
    }

    public BG_TSeparator(final int aOrientation)
    {
        super(aOrientation);
    }

    @Override
    public Dimension getMinimumSize()
    {
        // Minimum equals preferred so layouts cannot shrink the separator below its line
        // thickness.
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (BG_TSystem.MAC_OS_X)
        {
            final Object separatorType = getClientProperty("BG_TSeparator.separatorType");
            // Thickness is 1 for the plain line and 2 for the gradient and lightLine pairs; length
            // starts at 0 and is left to the layout. Example: a horizontal gradient separator
            // whose border has 3-pixel top and bottom insets reports 0 by 8.
            int lineSize = 1;
            if ("gradient".equals(separatorType) || "lightLine".equals(separatorType))
            {
                lineSize = 2;
            }
            Dimension dimension;
            if (getOrientation() == HORIZONTAL)
            {
                dimension = new Dimension(0, lineSize);
            }
            else
            {
                dimension = new Dimension(lineSize, 0);
            }
            // Border insets are added because the line is drawn inside them.
            if (getBorder() != null)
            {
                final Insets insets = getBorder().getBorderInsets(this);
                dimension.width += (insets.left + insets.right);
                dimension.height += (insets.top + insets.bottom);
            }
            return dimension;
        }
        else
        {
            Dimension dimension;
            // The classic theme ignores separatorType here and in paintComponent, keeping the
            // standard size and look.
            if (BG_TTheme.WINDOWS_CLASSIC)
            {
                dimension = super.getPreferredSize();
            }
            else
            {
                final Object separatorType = getClientProperty("BG_TSeparator.separatorType");
                if ("gradient".equals(separatorType))
                {
                    final int lineSize = 2;
                    if (getOrientation() == HORIZONTAL)
                    {
                        dimension = new Dimension(0, lineSize);
                    }
                    else
                    {
                        dimension = new Dimension(lineSize, 0);
                    }
                }
                else
                {
                    dimension = super.getPreferredSize();
                }
            }
            if (getBorder() != null)
            {
                final Insets insets = getBorder().getBorderInsets(this);
                dimension.width += (insets.left + insets.right);
                dimension.height += (insets.top + insets.bottom);
            }
            return dimension;
        }
    }

    @Override
    public Dimension getMaximumSize()
    {
        // Starts from JSeparator's own preferred size, not this class's, so the thickness can
        // differ from getPreferredSize; only the length axis is opened to Integer.MAX_VALUE so
        // layouts can stretch it.
        final Dimension dimension = super.getPreferredSize();
        if (getOrientation() == HORIZONTAL)
        {
            dimension.width = Integer.MAX_VALUE;
        }
        else
        {
            dimension.height = Integer.MAX_VALUE;
        }
        return dimension;
    }

    @Override
    protected void paintComponent(final Graphics aGraphics)
    {
        if (BG_TSystem.MAC_OS_X)
        {
            final Insets insets = getInsets();
            final boolean vertical = getOrientation() == VERTICAL;
            // For vertical separators x and y are swapped and the length is taken from the height,
            // because the transform below swaps the axes and the lines are then drawn as if
            // horizontal.
            int x = vertical ? insets.top : insets.left;
            int y = vertical ? insets.left : insets.top;
            int width = vertical ? getHeight() - (insets.top + insets.bottom) : getWidth() - (insets.left + insets.right);
            int height = 1;

            final Graphics2D g2d = (Graphics2D)aGraphics.create();
            if (vertical)
            {
                // The matrix (0, 1, 1, 0) maps (x, y) to (y, x), mirroring across the diagonal, so
                // the horizontal fill calls produce a vertical line.
                g2d.transform(new AffineTransform(0, 1, 1, 0, 0, 0));
            }
            final Object separatorType = getClientProperty("BG_TSeparator.separatorType");
            if ("gradient".equals(separatorType))
            {
                Color start = new Color(0, 0, 0, 0);
                // The gradient spans 0 to width in user space: transparent at both ends,
                // LIGHT_COLOR at the middle; with width 200 the peak is at 100.
                g2d.setPaint(new LinearGradientPaint(0, 0, width, 0, new float[] {
                        0, 0.5f, 1}, new Color[] {start, LIGHT_COLOR, start},
                        MultipleGradientPaint.CycleMethod.NO_CYCLE));
                g2d.fillRect(x, y, width, height);
                // The second row, one pixel lower, gets the white highlight.
                y++;
                start = new Color(255, 255, 255, 0);
                g2d.setPaint(new LinearGradientPaint(0, 0, width, 0, new float[] {
                        0, 0.5f, 1}, new Color[] {start, EMPHASIS_COLOR, start},
                        MultipleGradientPaint.CycleMethod.NO_CYCLE));
                g2d.fillRect(x, y, width, height);
            }
            else if ("lightLine".equals(separatorType))
            {
                g2d.setPaint(LIGHT_COLOR);
                g2d.fillRect(x, y, width, height);
                y++;
                g2d.setPaint(EMPHASIS_COLOR);
                g2d.fillRect(x, y, width, height);
            }
            else
            {
                g2d.setColor(DEFAULT_COLOR);
                g2d.fillRect(x, y, width, height);
            }

            g2d.dispose();
        }
        else
        {
            final Insets insets = getInsets();
            // The standard thickness is used to center the non-gradient line.
            Dimension dimension = super.getPreferredSize();
            boolean useGradient;
            if (BG_TTheme.WINDOWS_CLASSIC)
            {
                useGradient = false;
            }
            else
            {
                final Object separatorType = getClientProperty("BG_TSeparator.separatorType");
                if ("gradient".equals(separatorType))
                {
                    useGradient = true;
                }
                else
                {
                    useGradient = false;
                }
            }
            if (useGradient)
            {
                final boolean vertical = getOrientation() == VERTICAL;
                int x = vertical ? insets.top : insets.left;
                int y = vertical ? insets.left : insets.top;
                int width = vertical ? getHeight() - (insets.top + insets.bottom) : getWidth() - (insets.left + insets.right);
                int height = 1;

                final Graphics2D g2d = (Graphics2D)aGraphics.create();
                if (vertical)
                {
                    g2d.transform(new AffineTransform(0, 1, 1, 0, 0, 0));
                }
                Color start = new Color(0, 0, 0, 0);
                g2d.setPaint(new LinearGradientPaint(0, 0, width, 0, new float[] {0, 0.5f, 1},
                        new Color[] {start, LIGHT_COLOR, start}, MultipleGradientPaint.CycleMethod.NO_CYCLE));
                g2d.fillRect(x, y, width, height);
                y++;
                start = new Color(255, 255, 255, 0);
                g2d.setPaint(new LinearGradientPaint(0, 0, width, 0, new float[] {0, 0.5f, 1},
                        new Color[] {start, EMPHASIS_COLOR, start}, MultipleGradientPaint.CycleMethod.NO_CYCLE));
                g2d.fillRect(x, y, width, height);
                g2d.dispose();
            }
            else
            {
                if (getOrientation() == HORIZONTAL)
                {
                    // The clip keeps the standard painting inside the left and right insets.
                    aGraphics.clipRect(insets.left, 0, getWidth() - insets.left - insets.right,
                            getHeight());
                    // Centers the standard line in the height left by the insets; with height 20,
                    // insets 2 and 2 and line height 2, the offset is 2 + (20 - 2 - 2 - 2) / 2 =
                    // 9.
                    aGraphics.translate(0, insets.top
                                           + ((getHeight() - dimension.height - insets.top - insets.bottom) / 2));
                }
                else
                {
                    aGraphics.clipRect(0, insets.top, getWidth(), getHeight() - insets.top
                                                                  - insets.bottom);
                    aGraphics.translate(insets.left
                                        + ((getWidth() - dimension.width - insets.left - insets.right) / 2), 0);
                }
                super.paintComponent(aGraphics);
            }
        }
    }
}
