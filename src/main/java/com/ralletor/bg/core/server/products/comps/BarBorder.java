package com.ralletor.bg.core.server.products.comps;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Border with a bar of color at top of component.
 */
public class BarBorder implements Border
{

	private int iBarHeight;
	private Color iBarColor;
	private Color iColor;
	private Color iTextColor = Color.BLACK;
	private ImageIcon iLeftIcon;
	private ImageIcon iRightIcon;
	private String iLeftText;
	private String iRightText;

	/**
	 * Uses Color.lightGray as {@link #iBarColor}.
	 * 
	 * @see #BarBorder(int, Color, Color)
	 */
	public BarBorder(int aBarHeight)
	{
		this(aBarHeight, Color.lightGray);
	}

	/**
	 * Uses a translucent black as {@link #iColor}.
	 * 
	 * @see #BarBorder(int, Color, Color)
	 */
	public BarBorder(int aBarHeight, Color aBarColor)
	{
		this(aBarHeight, aBarColor, new Color(0, 0, 0, 64));
	}

	/**
	 * Constructs border without {@link #iLeftIcon} and {@link #iRightIcon}.
	 */
	public BarBorder(int aBarHeight, Color aBarColor, Color aColor)
	{
		this(aBarHeight, aBarColor, aColor, null, null);
	}

	/**
	 * Constructs border with a {@link #iColor} set to theBarColor.
	 */
	public BarBorder(int aBarHeight, Color aBarColor, ImageIcon aLeftIcon)
	{
		this(aBarHeight, aBarColor, aBarColor, aLeftIcon, null);
	}

	/**
	 * Constructs border with a {@link #iRightIcon} set to null.
	 */
	public BarBorder(
			int aBarHeight, Color aBarColor, Color aColor, ImageIcon aLeftIcon)
	{
		this(aBarHeight, aBarColor, aColor, aLeftIcon, null);
	}

	/**
	 * Constructs border.
	 * 
	 * @param aBarHeight
	 *          Height of the top bar.
	 * @param aBarColor
	 *          Color of the top bar.
	 * @param aColor
	 *          Color to use for full border, null means no frame is painted.
	 * @param aLeftIcon
	 *          Optional {@link #iLeftIcon} to paint, null means not used.
	 * @param aRightIcon
	 *          Optional {@link #iRightIcon} to paint, null means not used.
	 */
	public BarBorder(
			int aBarHeight, Color aBarColor, Color aColor, ImageIcon aLeftIcon,
			ImageIcon aRightIcon)
	{
		super();
		iBarHeight = aBarHeight;
		iBarColor = aBarColor;
		iColor = aColor;
		iLeftIcon = aLeftIcon;
		iRightIcon = aRightIcon;
	}

	public void setBarColor(Color aBarColor)
	{
		iBarColor = aBarColor;
	}

	public void setColor(Color aColor)
	{
		iColor = aColor;
	}

	/**
	 * Sets a {@link #iLeftText} to paint.
	 * 
	 * @param aText
	 *          Optional text (shortened with "..." if too wide), null means not
	 *          used.
	 */
	public void setText(String aText)
	{
		iLeftText = aText;
	}

	/**
	 * Sets a {@link #iRightText} to paint.
	 * 
	 * @param aText
	 *          Optional text (shortened with "..." if too wide), null means not
	 *          used.
	 */
	public void setRightText(String aText)
	{
		iRightText = aText;
	}

	/**
	 * {@link #setText(String)} and {@link #setRightText(String)}.
	 */
	public void setText(String aLeftText, String aRightText)
	{
		iLeftText = aLeftText;
		iRightText = aRightText;
	}

	public void setIcon(ImageIcon aIcon)
	{
		iLeftIcon = aIcon;
	}

	public void setRightIcon(ImageIcon aRightIcon)
	{
		iRightIcon = aRightIcon;
	}

	public void setIcon(ImageIcon aLeftIcon, ImageIcon aRightIcon)
	{
		iLeftIcon = aLeftIcon;
		iRightIcon = aRightIcon;
	}

	public void setTextColor(Color aTextColor)
	{
		iTextColor = aTextColor;
	}

	@Override
	public Insets getBorderInsets(Component aComponent)
	{
		// The top inset is the whole bar height. Left, bottom and right get a 1 px frame only when
		// iColor is set.
		int os = iColor != null ? 1 : 0;
		return new Insets(iBarHeight, os, os, os);
	}

	@Override
	public boolean isBorderOpaque()
	{
		return true;
	}

	@Override
	public void paintBorder(
			Component aComponent, Graphics aGraphics, int aX, int aY, int aWidth,
			int aHeight)
	{
		// The caller's color is saved and restored at the end, because every paint step changes
		// it.
		Color color = aGraphics.getColor();
		// Paint order matters: the frame first, then the bar over its top part, then the bar frame
		// over the bar, then icons and text on top.
		paintFrame(aGraphics, aX, aY, aWidth, aHeight);
		paintBar(aGraphics, aX, aY, aWidth, aHeight);
		paintBarFrame(aGraphics, aX, aY, aWidth, aHeight);
		paintIcon(aGraphics, aX, aY, aWidth, aHeight, iLeftIcon, SwingConstants.LEFT);
		paintIcon(aGraphics, aX, aY, aWidth, aHeight, iRightIcon, SwingConstants.RIGHT);
		// The text area is inset 5 px on each side and narrowed by the icons. For width 200 and
		// two 16 px icons, x = aX + 21 and w = 158.
		int os = 5;
		int x = aX + os;
		int w = aWidth - os * 2;
		if (iLeftIcon != null)
		{
			int iw = iLeftIcon.getIconWidth();
			x += iw;
			w -= iw;
		}
		if (iRightIcon != null)
		{
			w -= iRightIcon.getIconWidth();
		}
		paintText(aGraphics, x, aY, w, aHeight, iLeftText, SwingConstants.LEFT);
		// Both texts share the same area, and each is shortened against the full width only, so
		// long left and right texts can overlap.
		paintText(aGraphics, x, aY, w, aHeight, iRightText, SwingConstants.RIGHT);
		aGraphics.setColor(color);
	}

	private void paintFrame(
			Graphics aGraphics, int aX, int aY, int aWidth, int aHeight)
	{
		if (iColor == null)
			return;
		aGraphics.setColor(iColor);
		paintInnerStroke(aGraphics, aX, aY, aWidth, aHeight, 1);
	}

	private void paintBarFrame(
			Graphics aGraphics, int aX, int aY, int aWidth, int aHeight)
	{
		if (iColor == null)
			return;
		int h = Math.min(aHeight, iBarHeight); 
		// The bar frame always uses a fixed translucent black. iColor only decides whether it is
		// painted.
		aGraphics.setColor(new Color(0, 0, 0, 64));
		paintInnerStroke(aGraphics, aX, aY, aWidth, h, 1);
	}

	private void paintBar(
			Graphics aGraphics, int aX, int aY, int aWidth, int aHeight)
	{
		// The bar is cut to the component height when the component is shorter than iBarHeight.
		int h = Math.min(aHeight, iBarHeight); 
		aGraphics.setColor(iBarColor);
		aGraphics.fillRect(aX, aY, aWidth, h);
	}

	private void paintIcon(
			Graphics aGraphics, int aX, int aY, int aWidth, int aHeight,
			ImageIcon aIcon, int aPosition)
	{
		if (aIcon == null)
			return;
		// The left icon sits 1 px inside the left edge. The right icon ends 2 px before aWidth.
		int x = aPosition == SwingConstants.RIGHT ? aWidth - aIcon.getIconWidth() - 2
				: aX + 1;
		// Centers the icon inside the bar minus its 1 px top and bottom frame. For bar 20 and icon
		// 16, y = aY + 2.
		int y = aY + (iBarHeight - 2 - (aIcon.getIconHeight())) / 2 + 1;
		aGraphics.drawImage(aIcon.getImage(), x, y, aIcon.getImageObserver());
	}

	private void paintText(
			Graphics aGraphics, int aX, int aY, int aWidth, int aHeight,
			String aText, int aPosition)
	{
		if (aText == null)
			return;
		FontMetrics fm = aGraphics.getFontMetrics();
		int fh = fm.getHeight();
		int h = Math.min(aHeight, iBarHeight);
		// The baseline starts at the bar bottom, rises by half the spare height when the font
		// fits, then 3 px more. For h = 20 and fh = 14, baseline = aY + 14.
		int baseline = aY + h;
		if (fh < h)
		{
			baseline -= (h - fh) / 2;
		}
		baseline -= 3;
		String text = aText;
		int sw = fm.stringWidth(text);
		if (sw > aWidth)
		{
			String more = "...";
			int msw = fm.stringWidth(more);
			// Drops one character per pass, from the end for left text and from the start for
			// right text, until the text plus "..." fits. If nothing fits, only "..." is drawn.
			while (sw + msw > aWidth && !text.isEmpty())
			{
				int offset = 0;
				int len = text.length();
				if (aPosition == SwingConstants.RIGHT)
				{
					offset++;
				} else
				{
					len--;
				}
				text = text.substring(offset, len);
				sw = fm.stringWidth(text);
			}
			if (aPosition == SwingConstants.RIGHT)
			{
				text = more + text;
			} else
			{
				text = text + more;
			}
			// sw must include the ellipsis so the right-aligned x below (aWidth - sw) puts the
			// text flush right.
			sw += msw;
		}
		aGraphics.setColor(iTextColor);
		aGraphics.drawString(text, aX + (aPosition == SwingConstants.RIGHT ? aWidth - sw : 0), baseline);
	}

	private static void paintInnerStroke(
			Graphics aGraphics, int aX, int aY, int aWidth, int aHeight,
			int aStroke)
	{
		// The four strips never overlap and cover each corner once, so translucent colors do not
		// blend twice at the corners.
		aGraphics.fillRect(aX, aY, aWidth - aStroke, aStroke);
		aGraphics.fillRect(aX, aY + aStroke, aStroke, aHeight - aStroke);
		aGraphics.fillRect(
				aX + aStroke, aY + aHeight - aStroke, aWidth - aStroke, aStroke);
		aGraphics.fillRect(aX + aWidth - aStroke, aY, aStroke, aHeight - aStroke);
	}
}
