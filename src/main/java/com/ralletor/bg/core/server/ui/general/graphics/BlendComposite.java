package com.ralletor.bg.core.server.ui.general.graphics;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Composite that blends what is painted with what is there channel by channel, like inks on
 * paper, rather than painting over it.
 * <ul>
 * <li>Subtract: each colour channel of the destination loses what the painted colour lacks of
 * white: result = destination + source - 255, not below 0. Painting white changes nothing,
 * painting a light tint darkens a little, so overlaid tints of cyan, magenta and yellow give a
 * grey.
 * </ul>
 * The alpha of the painted colour, times the composite's alpha, weighs the blended colour
 * against the destination.
 */
public final class BlendComposite implements Composite
{
    public static final BlendComposite Subtract = new BlendComposite(Mode.SUBTRACT, 1.0f);

    private enum Mode
    {
        SUBTRACT
    }

    private final Mode mMode;
    private final float mAlpha;

    private BlendComposite(Mode aMode, float aAlpha)
    {
        mMode = aMode;
        mAlpha = Math.max(0f, Math.min(1f, aAlpha));
    }

    /**
     * @return this blend with the given alpha (0 leaves the destination as it is)
     */
    public BlendComposite derive(float aAlpha)
    {
        return new BlendComposite(mMode, aAlpha);
    }

    public float getAlpha()
    {
        return mAlpha;
    }

    @Override
    public CompositeContext createContext(ColorModel aSrcColorModel, ColorModel aDstColorModel, RenderingHints aHints)
    {
        return new Context(aSrcColorModel, aDstColorModel);
    }

    private int blend(int aSrc, int aDst)
    {
        switch (mMode)
        {
            case SUBTRACT:
            default:
                return Math.max(0, aDst + aSrc - 255);
        }
    }

    private final class Context implements CompositeContext
    {
        private final ColorModel mSrcModel;
        private final ColorModel mDstModel;

        Context(ColorModel aSrcModel, ColorModel aDstModel)
        {
            mSrcModel = aSrcModel;
            mDstModel = aDstModel;
        }

        @Override
        public void compose(Raster aSrc, Raster aDstIn, WritableRaster aDstOut)
        {
            int width = Math.min(aSrc.getWidth(), aDstIn.getWidth());
            int height = Math.min(aSrc.getHeight(), aDstIn.getHeight());
            Object srcPixel = null;
            Object dstPixel = null;
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    srcPixel = aSrc.getDataElements(aSrc.getMinX() + x, aSrc.getMinY() + y, srcPixel);
                    dstPixel = aDstIn.getDataElements(aDstIn.getMinX() + x, aDstIn.getMinY() + y, dstPixel);
                    int src = mSrcModel.getRGB(srcPixel);
                    int dst = mDstModel.getRGB(dstPixel);

                    float srcA = ((src >>> 24) / 255f) * mAlpha;
                    int dstA = dst >>> 24;
                    int r = mix((dst >> 16) & 0xFF, blend((src >> 16) & 0xFF, (dst >> 16) & 0xFF), srcA);
                    int g = mix((dst >> 8) & 0xFF, blend((src >> 8) & 0xFF, (dst >> 8) & 0xFF), srcA);
                    int b = mix(dst & 0xFF, blend(src & 0xFF, dst & 0xFF), srcA);
                    int a = Math.min(255, Math.round(srcA * 255 + dstA * (1 - srcA)));

                    int result = (a << 24) | (r << 16) | (g << 8) | b;
                    Object out = mDstModel.getDataElements(result, null);
                    aDstOut.setDataElements(aDstOut.getMinX() + x, aDstOut.getMinY() + y, out);
                }
            }
        }

        private int mix(int aDst, int aBlended, float aWeight)
        {
            return Math.max(0, Math.min(255, Math.round(aDst + (aBlended - aDst) * aWeight)));
        }

        @Override
        public void dispose()
        {
        }
    }
}
