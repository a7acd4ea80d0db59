package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

/*
 * A white panel with a light gray border on its top and left side, used as a resize gripper.
 */
public class BG_TResizeGripper extends JPanel {

	private static final long serialVersionUID = 1L;

	public BG_TResizeGripper() {
		super();
		
		
		this.setBackground(Color.WHITE);
		// The border is 1 pixel on the top and left sides only, in gray (217, 217, 217).
		this.setBorder(new MatteBorder(1,1,0,0,new Color(217,217,217)));
		
	}
	

}
