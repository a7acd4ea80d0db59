/*
 * Paints a compact, non-focusable Swing button as a pill-shaped background that depends on its
 * state, then leaves layout and label painting to BasicButtonUI. installDefaults sets the font,
 * padding and transparency once when the UI is installed. paint draws the background on a copy of
 * the Graphics and then calls super.paint, which calls the overridden paintText, so the text lands
 * on top. Each text colour scheme draws the string twice, one pixel apart vertically, for an
 * embossed look.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * 
 * Button UI specifically for the Scope Button.
 * 
 * 
 */
public class BG_TScopeButtonUI extends BasicButtonUI
{

	@Override
	protected void installDefaults(AbstractButton inButton)
	{
		super.installDefaults(inButton);
		// Keeps the current font family but makes it bold at 12 points.
		inButton.setFont(inButton.getFont().deriveFont(Font.BOLD, 12f));
		inButton.setFocusable(false);
		inButton.setRolloverEnabled(true);
		// With the margin at zero, the empty border below is the only padding: 2 pixels above and
		// below, 7 pixels left and right.
		inButton.setMargin(new Insets(0, 0, 0, 0));
		inButton.setBorder(new EmptyBorder(2, 7, 2, 7));
		// Non-opaque so the parent shows through at the rounded corners, since paint fills only
		// rounded shapes.
		inButton.setOpaque(false);
	}

	@Override
	public void paint(Graphics inGraphics, JComponent inComponent)
	{
		AbstractButton button = (AbstractButton) inComponent;
		// Works on a copy so the antialiasing hint does not carry over to super.paint. The copy is
		// disposed before that call.
		Graphics2D g2d = (Graphics2D) inGraphics.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// All-zero insets, so width and height are the full button size.
		Insets insets = new Insets(0,0,0,0);
		int width = button.getWidth() - insets.left - insets.right;
		int height = button.getHeight() - insets.top - insets.bottom;

		// An armed button is checked before selected and rollover, so only one background is
		// drawn.
		if(button.getModel().isArmed())
		{
			g2d.setColor(new Color(230, 230, 230));
			// The later fills cover the earlier ones and leave edges. For height 20, the light
			// shape spans y 1.5 to 20.5 and the last dark shape ends at 18.5, leaving a two-pixel
			// light rim at the bottom. An arc equal to the height rounds the ends fully.
			g2d.fill(new RoundRectangle2D.Float(insets.left + 0.5f, insets.top + 1.5f, width - 1f, height - 1,
					height - 1, height - 1));
			g2d.setColor(new Color(71, 71, 71));
			g2d.fill(new RoundRectangle2D.Float(insets.left + 0.5f, insets.top + 0.5f, width - 1f, height - 3,
					height - 3, height - 3));
			g2d.setColor(new Color(104, 104, 104));
			g2d.fill(new RoundRectangle2D.Float(insets.left + 0.5f, insets.top + 1.5f, width - 1f, height - 3,
					height - 3, height - 3));
			g2d.setColor(new Color(113, 113, 113));
			g2d.fill(new RoundRectangle2D.Float(insets.left + 1.5f, insets.top + 2.5f, width - 3f, height - 4, height - 4,
					height - 4));
		}
		else if(button.isSelected())
		{
			g2d.setColor(new Color(230, 230, 230));
			g2d.fill(new RoundRectangle2D.Float(insets.left + 0.5f, insets.top + 1.5f, width - 1f, height - 1,
					height - 1, height - 1));
			g2d.setColor(new Color(101, 101, 101));
			g2d.fill(new RoundRectangle2D.Float(insets.left + 0.5f, insets.top + 0.5f, width - 1f, height - 3,
					height - 3, height - 3));
			g2d.setColor(new Color(135, 135, 135));
			g2d.fill(new RoundRectangle2D.Float(insets.left + 0.5f, insets.top + 1.5f, width - 1f, height - 3,
					height - 3, height - 3));
			g2d.setColor(new Color(144, 144, 144));
			g2d.fill(new RoundRectangle2D.Float(insets.left + 1.5f, insets.top + 2.5f, width - 3, height - 4, height - 4,
					height - 4));
		}
		else if(button.getModel().isRollover())
		{
			// Rollover uses a single flat fill with no rim.
			g2d.setColor(new Color(165, 165, 165));
			g2d.fill(new RoundRectangle2D.Float(insets.left + 0.5f, insets.top + 0.5f, width - 1, height - 2, height - 2, height - 2));
		}

		g2d.dispose();

		super.paint(inGraphics, inComponent);
	}

	@Override
	protected void paintText(Graphics inG, AbstractButton inB, Rectangle inTextRect, String inText)
	{
		// The ascent turns the top of the text rectangle into the baseline.
		FontMetrics fontMetrics = inG.getFontMetrics(inB.getFont());

		if(inB.getModel().isEnabled())
		{
			// A dark copy is drawn one pixel lower first, then white text over it. Index -1 draws
			// no mnemonic underline.
			if(inB.getModel().isRollover() || inB.getModel().isSelected())
			{
				inG.setColor(new Color(84, 84, 84));
				BasicGraphicsUtils.drawStringUnderlineCharAt(inG, inText, -1, inTextRect.x + getTextShiftOffset(),
						inTextRect.y + fontMetrics.getAscent() + getTextShiftOffset() + 1);

				inG.setColor(Color.WHITE);
				BasicGraphicsUtils.drawStringUnderlineCharAt(inG, inText, -1, inTextRect.x + getTextShiftOffset(),
						inTextRect.y + fontMetrics.getAscent() + getTextShiftOffset());
			}
			else
			{
				// Translucent white under dark gray makes the text look engraved.
				inG.setColor(new Color(255, 255, 255, 110));
				BasicGraphicsUtils.drawStringUnderlineCharAt(inG, inText, -1, inTextRect.x + getTextShiftOffset(),
						inTextRect.y + fontMetrics.getAscent() + getTextShiftOffset() + 1);

				inG.setColor(new Color(47, 47, 47));
				BasicGraphicsUtils.drawStringUnderlineCharAt(inG, inText, -1, inTextRect.x + getTextShiftOffset(),
						inTextRect.y + fontMetrics.getAscent() + getTextShiftOffset());
			}
		}
		else
		{
			inG.setColor(new Color(255, 255, 255, 110));
			BasicGraphicsUtils.drawStringUnderlineCharAt(inG, inText, -1, inTextRect.x + getTextShiftOffset(),
					inTextRect.y + fontMetrics.getAscent() + getTextShiftOffset() + 1);

			inG.setColor(BG_TEmphasizedLabelUI.DEFAULT_DISABLED_FONT_COLOR);
			BasicGraphicsUtils.drawStringUnderlineCharAt(inG, inText, -1, inTextRect.x + getTextShiftOffset(),
					inTextRect.y + fontMetrics.getAscent() + getTextShiftOffset());
		}
	}

}
