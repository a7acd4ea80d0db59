/*
 * Paints a dashed rounded square outline, an optional fill, an emphasis copy of the outline one
 * pixel lower, and an optional centered icon. All styles are set through setters and read at each
 * paint. The square's side is the width minus the stroke width, so the height only affects where
 * the icon is centered.
 */
package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.border.Border;

public class BG_TDropZoneBorder implements Border
{
    // Style properties
    private Color mStrokeColor;
    private Color mEmphasisColor;
    private Color mFillColor;
    private Icon mIcon;
    private int mStrokeWidth;
    private float mArc;
    private int mDashCount;


    public BG_TDropZoneBorder()
    {
        mStrokeColor = new Color(117, 126, 140);
        mEmphasisColor = Color.WHITE;
        mFillColor = null;
        mIcon = null;
        mStrokeWidth = 4;
        mArc = 30.0f;
        mDashCount = 4;
    }


    public void setStrokeColor(Color pStrokeColor)
    {
        mStrokeColor = pStrokeColor;
    }


    public void setEmphasisColor(Color pEmphasisColor)
    {
        mEmphasisColor = pEmphasisColor;
    }


    public void setFillColor(Color pFillColor)
    {
        mFillColor = pFillColor;
    }


    public void setIcon(Icon pIcon)
    {
        mIcon = pIcon;
    }


    /**
     * Width feeds the stroke, the rectangle offset and all four insets, so values below 1 are
     * rejected.
     */
    public void setStrokeWidth(int pStrokeWidth)
    {
        if (pStrokeWidth < 1)
        {
            throw new IllegalArgumentException("Stroke width must be greater than 0");
        }
        mStrokeWidth = pStrokeWidth;
    }


    public void setArc(float pArc)
    {
        mArc = pArc;
    }


    /**
     * Dash count divides the dash and gap lengths, so values below 1 are rejected.
     */
    public void setDashCount(int pDashCount)
    {
        if (pDashCount < 1)
        {
            throw new IllegalArgumentException("Dash count must be greater than 0");
        }
        mDashCount = pDashCount;
    }


    public void paintBorder(Component c, Graphics gr, int x, int y, int w, int h)
    {
        // Start with antialiased stroked graphics
        Graphics2D g2d = (Graphics2D) gr.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Calculate dash length base
        float size = w - mStrokeWidth;
        // This is one side's share of the outline: the straight part (side minus arc) plus a
        // quarter circle of diameter arc (pi times arc over 4).
        float perimeter = size - mArc + (float) Math.PI * mArc / 4;

        // Dashes and gaps split the length 7:4, dashes are centered in corners
        float dash = (perimeter * 7) / (11 * mDashCount);
        float gap = (perimeter * 4) / (11 * mDashCount);
        float phase = -(gap + dash / 2);
        float corner = (float) Math.PI * mArc / 8;
        // Shifts the pattern so that a dash is centered on each corner's midpoint. With the
        // numbers above, phase plus corner starts near -3.49; one step adds about 22.39, giving a
        // final dash phase of about 18.90.
        while (phase + corner < 0)
        {
            phase += gap + dash;
        }

        // Set dash pattern
        g2d.setStroke(new BasicStroke(mStrokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
            new float[]{dash, gap}, phase + corner));

        // Create rectangle
        RoundRectangle2D.Float rr = new RoundRectangle2D.Float(x + mStrokeWidth / 2f, y + mStrokeWidth / 2f, size, size,
            mArc, mArc);

        // Trick to fix shifted pixels on Mac OS X
        if (BG_TSystem.QUARTZ_RENDERING)
        {
            g2d.translate(-0.5, -0.5);
        }

        // Paint emphasis and fill color
        if (mFillColor != null)
        {
            g2d.setColor(mFillColor);
            g2d.fill(rr);
        }
        // Drawn before the main stroke and one pixel lower, so the main stroke covers it except
        // along its lower edge. The extra bottom inset makes room for that row.
        if (mEmphasisColor != null)
        {
            g2d.setColor(mEmphasisColor);
            g2d.translate(0, 1);
            g2d.draw(rr);
            g2d.translate(0, -1);
        }
        if (mStrokeColor != null)
        {
            g2d.setColor(mStrokeColor);
            g2d.draw(rr);
        }
        g2d.dispose();

        // Paint icon on non-antialiased graphics
        if (mIcon != null)
        {
            int iconX = x + (w - mIcon.getIconWidth()) / 2;
            int iconY = y + (h - mIcon.getIconHeight()) / 2;
            // Painted on the caller's graphics, which carries neither the antialiasing hint nor
            // the half-pixel translation.
            mIcon.paintIcon(c, gr, iconX, iconY);
        }
    }


    public Insets getBorderInsets(Component c)
    {
        return new Insets(mStrokeWidth, mStrokeWidth, mStrokeWidth + 1, mStrokeWidth);
    }


    public boolean isBorderOpaque()
    {
        return false;
    }
}
