/*
 * Draws one image, scaled to a fixed size when one is set, with an alpha clamped to 0..1. The
 * client area and the drawing use the same width() and height().
 */
package com.dorviza.wf.editor2.widget.general;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Draws an image, scaled to a given size when one is set, with an alpha (1 opaque, 0 invisible).
 */
public class WFE_TScalableImageWidget extends Widget
{
	private Image iImage;
	/**
	 * A value of -1 means the image's own width or height is used.
	 */
	private int iWidth = -1;
	private int iHeight = -1;
	private float iAlpha = 1.0f;

	public WFE_TScalableImageWidget(Scene aScene)
	{
		super(aScene);
	}

	public WFE_TScalableImageWidget(Scene aScene, Image aImage)
	{
		super(aScene);
		iImage = aImage;
	}

	public Image getImage()
	{
		return iImage;
	}

	public void setImage(Image aImage)
	{
		iImage = aImage;
		revalidate();
		repaint();
	}

	/**
	 * Draws the image at the given size; -1 keeps the image's own size.
	 */
	public void setImageSize(int aWidth, int aHeight)
	{
		iWidth = aWidth;
		iHeight = aHeight;
		revalidate();
	}

	public float getAlpha()
	{
		return iAlpha;
	}

	public void setAlpha(float aAlpha)
	{
		// Clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
		iAlpha = Math.max(0f, Math.min(1f, aAlpha));
		repaint();
	}

	private int width()
	{
		if (iWidth >= 0)
			return iWidth;
		// An unknown image size (-1) counts as 0.
		return iImage == null ? 0 : Math.max(0, iImage.getWidth(null));
	}

	private int height()
	{
		if (iHeight >= 0)
			return iHeight;
		return iImage == null ? 0 : Math.max(0, iImage.getHeight(null));
	}

	@Override
	protected Rectangle calculateClientArea()
	{
		return new Rectangle(0, 0, width(), height());
	}

	@Override
	protected void paintWidget()
	{
		if (iImage == null || iAlpha <= 0f)
			return;
		Graphics2D g = getGraphics();
		Composite old = g.getComposite();
		// A composite is set only for partial transparency, and the old one is restored afterwards
		// so later painting is not faded.
		if (iAlpha < 1f)
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, iAlpha));
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(iImage, 0, 0, width(), height(), null);
		g.setComposite(old);
	}
}
