package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Two squares side by side, sharing one dividing line. The left one has no right border, so the
 * right square's left border serves as the divider.
 */
class PS_TInkComparePatch extends JPanel
{

	/**
	 * Constructs a compare patch for the various compare panels
	 *
	 * @param left_color
	 *            Color of the left side (patch color)
	 * @param right_color
	 *            Color of the right side (drawn in compare color)
	 * @param height
	 *            The height of the panel
	 * @param width
	 *            The width of the panel
	 */
	public PS_TInkComparePatch(Color left_color, Color right_color, int height, int width)
	{
	    // Construct left part
		JPanel left_panel = new JPanel();
		// 6 is subtracted to fit inside the 3+3 vertical insets set at the end. The left square is
		// one pixel narrower to make up for its missing right border. Example: height 20 gives a
		// left square of 13x14 and a right square of 14x14. A height of 6 or less leaves no
		// visible patch.
		Dimension left_dim = new Dimension(height-6-1,height-6);

		// Set a black line on all sides except for the right
		left_panel.setBorder(new MatteBorder(1,1,1,0,Color.BLACK));

		// Fill the panel with the given color
		left_panel.setOpaque(true);
		left_panel.setBackground(left_color);

		left_panel.setMinimumSize(left_dim);
		left_panel.setPreferredSize(left_dim);
		left_panel.setMaximumSize(left_dim);

		// Construct right part
		JPanel right_panel = new JPanel();
		Dimension right_dim = new Dimension(height-6,height-6);

		// Set a black line on all sides
		right_panel.setBorder(new MatteBorder(1,1,1,1,Color.BLACK));

		// Fill the panel with the given color
		right_panel.setOpaque(true);
		right_panel.setBackground(right_color);

		right_panel.setMinimumSize(right_dim);
		right_panel.setPreferredSize(right_dim);
		right_panel.setMaximumSize(right_dim);

		// Construct the panel
		setOpaque(true);
		setBackground(Color.WHITE);

		// Put the two parts in it
		setLayout(new FlowLayout(FlowLayout.LEFT,0,0));

		// Construct and add the patch. No space on top, between, and at the bottom
		add(left_panel);
		add(right_panel);

		// Transform the height and width to a Dimension object
		Dimension dimension = new Dimension(width,height);

		setMinimumSize(dimension);
		setMaximumSize(dimension);
		setPreferredSize(dimension);

		// The top and bottom insets of 3 are the 6 taken off the patch height.
		setBorder(new EmptyBorder(3,4,3,4));
	}

}
