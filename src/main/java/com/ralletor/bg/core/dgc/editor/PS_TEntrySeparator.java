package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

/**
 * A one-pixel horizontal rule, drawn as the top border of an otherwise empty panel.
 */
class PS_TEntrySeparator extends JPanel
{
    static final Color kSepColor = new Color(208, 208, 208);



	/**
	 * Construct new separator line with default separator color
	 */
    public PS_TEntrySeparator()
    {
        ConstructSeparator(kSepColor);
    }

    /**
	 * Construct new separator line
	 *
	 * @param line_color
	 *            Color of separator line
	 */
	public PS_TEntrySeparator(Color line_color)
 	{
 		ConstructSeparator(line_color);
 	}

    /**
	 * Construct new separator line
	 *
	 * @param line_color
	 *            Color of separator line
	 */
	private void ConstructSeparator(Color line_color)
	{
	     setBorder(new MatteBorder(1,0,0,0,line_color));

	     setMinimumSize(new Dimension(0, 1));
	     setPreferredSize(new Dimension(0, 1));
	     // The width is unbounded so layouts can stretch the rule across the panel. The height is
	     // fixed at one pixel.
	     setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
	}
}
