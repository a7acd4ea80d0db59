package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JRadioButton;

// ---------------------------------------------------------------------------------------------
//
// GalleryImage
//
// A radio button that uses the image of its ImageIcon as the button
//
// ---------------------------------------------------------------------------------------------
 class GalleryImage extends JRadioButton
	{
	/**
	 * Leaves iIcon null. setImage must supply an icon before the first paint,
	 * since paintComponent draws iIcon unchecked.
	 */
	public GalleryImage(int iIconWidth, int iIconHeight, String iCaption, int iData)
		{
		iIcon= null;
		this.iIconWidth= iIconWidth;
		this.iIconHeight= iIconHeight;
		this.iCaption= iCaption;
		updateCaptionWrapping();
		iUserData= iData;

		setOpaque(false);
		}

	public GalleryImage(ImageIcon iIcon, String iCaption, int iData)
		{
		this.iIcon= iIcon;
		iIconWidth= this.iIcon.getIconWidth();
		iIconHeight= this.iIcon.getIconHeight();
		this.iCaption= iCaption;
		updateCaptionWrapping();
		iUserData= iData;

		setOpaque(false);
		}

	public void setImage(ImageIcon iIcon)
		{
		this.iIcon= iIcon;
		repaint();
		}

	/**
	 * The caption is kept in iCaption and wrapped here, not in the button's own text.
	 */
	public void setText(String iCaption)
		{
		this.iCaption= iCaption;
		updateCaptionWrapping();
		repaint();
		}

	public void setShowDisabledWithSign(boolean iShowDisabledWithForbiddenSign)
		{
		this.iShowDisabledWithForbiddenSign= iShowDisabledWithForbiddenSign;
		repaint();
		}

	public void setWebStyle(Color iMouseOverColor)
		{
		// The hover listener is added only once. Later calls only change the colour.
		if (!iWebStyle)
			{
			addMouseListener(new MouseAdapter()
				{
				public void mouseEntered(MouseEvent e)
					{
					iMouseIsOver= true;
					repaint();
					}
				public void mouseExited(MouseEvent e)
					{
					iMouseIsOver= false;
					repaint();
					}
				});
			}

		iWebStyle= true;
		this.iMouseOverColor= iMouseOverColor;
		repaint();
		}

	public int getUserData()
		{
		return iUserData;
		}

	/**
	 * Splits the caption into at most 11 lines that are as wide as the icon where spaces allow.
	 * Line i runs from iLineOffset[i] to iLineOffset[i+1], so the offsets need one more slot than
	 * the widths. An empty caption gives no lines.
	 */
	public void updateCaptionWrapping()
		{
		// Prepare text wrapping
		iNrOfLines= 0;
		iLineOffset= new int[12];
		iLineWidth= new int[11];
		iLineOffset[iNrOfLines]= 0;

		FontMetrics iMetrics= getFontMetrics(getFont());

		// Text past the eleventh line is not shown.
		while (iNrOfLines <= 10 && iLineOffset[iNrOfLines] < iCaption.length())
			{
			// Take care of wrapping, grow line until it is too big
			int iStringLength= 0;
			int iSpaces= 0; // Keep track of number of spaces so we know when to enforce length
			for ( ; ; )
				{
				// Take a part of the text, we'll try to wrap where there are spaces
				iStringLength++;

				// Is the last character a space
				boolean iCutAtSpace= (iCaption.charAt(iLineOffset[iNrOfLines]+iStringLength-1) == ' ');

				int iWidth= iMetrics.stringWidth(iCaption.substring(iLineOffset[iNrOfLines],
					iLineOffset[iNrOfLines]+iStringLength));
				int iSmallerWidth= iWidth; // width of substring without the space at the end
				if (iCutAtSpace)
					iSmallerWidth= iMetrics.stringWidth(iCaption.substring(iLineOffset[iNrOfLines],
						iLineOffset[iNrOfLines]+iStringLength-1));

				// Width is enforced only once a space was seen, so a single long word stays whole
				// and may be wider than the icon. The line ends at the last recorded cut.
				if (iSpaces > 0 && iWidth > iIconWidth)
					{
					// That's it, finish the line at the last recorded cut
					iNrOfLines++;
					break;
					}

				boolean iReachedEnd= (iLineOffset[iNrOfLines]+iStringLength == iCaption.length());

				// Don't enforce length until there is more than one word
				boolean iLastSpace= (iSpaces > 0) && (iLineOffset[iNrOfLines]+iStringLength == iCaption.length());

				// Cuts are recorded while the first word grows, at each space and at the end.
				if (iSpaces == 0 || iCutAtSpace || iLastSpace)
					{
					// Record a possible cut here (when at the end we simply finish)
					if (iCutAtSpace)
						iSpaces++;

					// The cut falls after the space, so the next line starts with the next word.
					iLineOffset[iNrOfLines+1]= iLineOffset[iNrOfLines]+iStringLength;

					// Subtract a little extra of spacing
					// Some fonts return a too large width a modest amount
					iLineWidth[iNrOfLines]= (int)(0.95*iSmallerWidth);
					}

				if (iReachedEnd)
					{
					// Right at the end
					iNrOfLines++;
					break;
					}
				}
			}
		}

	/**
	 * At least the icon plus margins wide. A 100x80 icon with margin 10 and two 15 px lines gives
	 * 120x130.
	 */
	public Dimension getPreferredSize()
		{
		int iWidth= iIconWidth+2*iMargin;
		for (int i= 0; i < iNrOfLines; i++)
			if (iLineWidth[i] > iWidth)
				iWidth= iLineWidth[i];

		return new Dimension
			(
			iWidth,
			iIconHeight+ iLineHeight*iNrOfLines+2*iMargin
			);
		}

	/**
	 * Never smaller than preferred, so the caption is not clipped.
	 */
	public Dimension getMinimumSize()
		{
		return getPreferredSize();
		}

	public void paintComponent(Graphics g)
		{
		// Save the old colour
		Color iOldColour= g.getColor();

		if (isOpaque())
			{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			}

		// Draw button surface
		// Make sure that the selected image (frame) is centered
		int iXOffset= (getSize().width-iIconWidth)/2;
		if (!iWebStyle)
			g.drawImage(Icons.getIcon("preview_frame.png").getImage(), iXOffset, iMargin, null);
		g.drawImage(iIcon.getImage(), iXOffset, iMargin, null);

		boolean iShowsDisabledSign= !isEnabled() && iShowDisabledWithForbiddenSign;

		if (iShowsDisabledSign)
			{
			ImageIcon iSign= Icons.getIcon("forbidden.png");
			// Centred on the icon, 3 px lower.
			g.drawImage(iSign.getImage(), (getSize().width-iSign.getIconWidth())/2, iMargin+(iIconHeight-iSign.getIconHeight())/2+3, null);
			}

		// No hover colour or underline while the forbidden sign shows.
		if (iMouseIsOver && !iShowsDisabledSign)
			g.setColor(iMouseOverColor);
		else
			g.setColor(new Color(0x37, 0x42, 0x46));

		// Draw text
		for (int i= 0; i < iNrOfLines; i++)
			{
			String iLine= iCaption.substring(iLineOffset[i], iLineOffset[i+1]);
			int iTextX= (getSize().width-iLineWidth[i])/2;
			// Baselines sit one line height apart below the icon, 5 px higher in web style.
			int iTextY= iMargin+iIconHeight+(i+1)*iLineHeight;
			if (iWebStyle)
				iTextY-= 5;
			g.drawString(iLine, iTextX, iTextY);
			if (iMouseIsOver && !iShowsDisabledSign)
				{
				g.drawLine(iTextX, iTextY+1, iTextX+iLineWidth[i], iTextY+1);
				}
			}

		// Draw selection indicator if relevant
		if (isSelected() && !iWebStyle)
			{
			g.setColor(sSelectionColor);
			// Three nested rectangles make a 3 px frame inside the icon bounds.
			g.drawRect(iXOffset, iMargin, iIconWidth-1, iIconHeight-1);
			g.drawRect(iXOffset+1, iMargin+1, iIconWidth-3, iIconHeight-3);
			g.drawRect(iXOffset+2, iMargin+2, iIconWidth-5, iIconHeight-5);
			}

		// Restore the old colour
		g.setColor(iOldColour);
		}

	int iIconWidth;
	int iIconHeight;
	int iMargin= 10;
	ImageIcon iIcon;
	String iCaption;
	boolean iShowDisabledWithForbiddenSign= false;
	boolean iWebStyle= false; // Rather buttonless
	int[] iLineOffset;
	int[] iLineWidth;
	/**
	 * Taken from the font set at construction.
	 */
	int iLineHeight= getFontMetrics(getFont()).getHeight();
	int iLineAscent= getFontMetrics(getFont()).getAscent();
	int iNrOfLines; // the number of lines of text
	int iUserData;
	Color iMouseOverColor= null;
	boolean iMouseIsOver= false;

	static Color sSelectionColor= new Color(81, 158, 234);
	}
