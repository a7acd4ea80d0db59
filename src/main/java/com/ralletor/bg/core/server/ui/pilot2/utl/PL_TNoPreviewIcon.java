package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A GUI for showing that the current selected item has no preview.<br>
 * The font is bold and gray on mac os x and normal on all other
 * platforms
 */
public class PL_TNoPreviewIcon extends JPanel
{
	/**
	 * The size in pixel of the component. The width is also the height.
	 */
	public final static int sSize =120;
	/**
	 * The preferred size is fixed at sSize by sSize whatever the text is, so the preview pane can
	 * take its own size from this component alone.
	 */
	private int iHeight = sSize;
	private int iWidth  = sSize;
			
	public PL_TNoPreviewIcon(String aText)
	{
		super();
		
		JLabel label = new JLabel();
		label.setText(aText);
		if (BG_TSystem.MAC_OS_X)
		{
			// On Mac the text is light gray and bold. Other platforms keep the label defaults.
			label.setForeground(new Color(200,200,200));
			label.setFont( label.getFont().deriveFont(Font.BOLD));
		}
				
		setBackground(Color.WHITE);
			
		setLayout(new GridBagLayout());
		GridBagConstraints constraints= new GridBagConstraints();
		constraints.insets = new Insets(5,5,5,5);
		constraints.gridy  = 0;
		constraints.gridx  = 0;		
		add(label,constraints);
	}

	/**
	 * Get the preferred size.
	 */
	@Override
    public Dimension getPreferredSize()
	{
		return new Dimension(iWidth,iHeight);		
	}
	

}
