package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_IInsetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Empty border which can take in account empty space defined in some views by setMargin(Insets). Note that this empty space is not drawn in component borders by default.
 */
public class BG_TEmptyBorder implements Border
{
    private int mTop;
    private int mLeft;
    private int mBottom;
    private int mRight;


    /**
     * Empty border constructor.
     *
     * @param pTop the top insets
     * @param pLeft the left insets
     * @param pBottom the bottom insets
     * @param pRight the right insets
     */
    public BG_TEmptyBorder(int pTop, int pLeft, int pBottom, int pRight)
    {
        mTop = pTop;
        mLeft = pLeft;
        mBottom = pBottom;
        mRight = pRight;
    }


    /**
     * Empty border constructor.
     *
     * @param pInsets the insets
     */
    public BG_TEmptyBorder(Insets pInsets)
    {
        // The values are copied, so later changes to pInsets have no effect. A null pInsets throws
        // NullPointerException.
        mTop = pInsets.top;
        mLeft = pInsets.left;
        mBottom = pInsets.bottom;
        mRight = pInsets.right;
    }


    @Override
    public void paintBorder(Component pComponent, Graphics pGraph, int pX, int pY, int pWidth, int pHeight)
    {
    }


    @Override
    public Insets getBorderInsets(Component pComponent)
    {
        // A fresh Insets is built on every call, so subtracting the margin never changes the
        // stored values and repeated calls give the same result.
        Insets insets = new Insets(mTop, mLeft, mBottom, mRight);

        // Subtract the component's margin insets from the border insets
        if ((pComponent instanceof BG_IInsetable))
        {
            Insets delta = ((BG_IInsetable) pComponent).getInsetableMarginInsets();

            // A null margin leaves the configured insets as they are. Otherwise the result can be
            // negative, e.g. top 4 with a margin of 6 gives -2.
            if (delta != null)
            {
                insets.top -= delta.top;
                insets.bottom -= delta.bottom;
                insets.left -= delta.left;
                insets.right -= delta.right;
            }
        }

        return insets;
    }


    @Override
    public boolean isBorderOpaque()
    {
        // Paints nothing, so it is never opaque.
        return false;
    }
}
