/*
 * A fixed 34x35 JLabel that acts as a tool selector. It paints a pressed background while
 * selected, then either its 2D or its 3D icon. A mouse press or the accelerator key both hand the
 * tool named by its ID to ToolDispatcher. From there the palette's listener updates which button
 * shows as selected.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Icons;
import com.ralletor.bg.pack.flexibles.JNI.Tool;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

class ToolButton extends JLabel  { 
	
	
	public ToolButton (String aToolName, ImageIcon aIcon2D, ImageIcon aIcon3D, String aToolTip, String aAccelerator) {
		iID = aToolName;
		iIcon2D = aIcon2D;
		iIcon3D = aIcon3D;
		setToolTipText(aToolTip);
		// WHEN_IN_FOCUSED_WINDOW makes the key work anywhere in the window. The tool name doubles
		// as the action-map key.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(aAccelerator), aToolName);
		getActionMap().put(aToolName, new AbstractAction(aToolName) { 
			public void actionPerformed(ActionEvent e) {
				ToolDispatcher.setCurrentTool(Tool.getTool(((ToolButton)e.getSource()).getID()));
			}
			
		});
		addMouseListener(new MouseAdapter() { 
			@Override
			public void mousePressed(MouseEvent e) {
				// The button highlights itself at once. If the tool was already current, the
				// dispatcher sends no notification, so this line keeps the highlight anyway.
				setSelected(true);
				ToolDispatcher.setCurrentTool(Tool.getTool(((ToolButton)e.getSource()).getID()));
			}
			
		});
		setBorder(new EmptyBorder(1,1,1,1));

		setSize(34, 35);
		setEnabled(true);

	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(34, 35);
	}
	
	public Dimension getMInimumSize() {
		return new Dimension(34, 35);
	}
	@Override
	public Dimension getMaximumSize() {
		return new Dimension(34, 35);
	}
	
	public boolean isSelected() {
		return iSelected;
	}
	
	public void setSelected(boolean aSelected) {
		// An unchanged state returns early to skip the repaint.
		if(iSelected == aSelected)
			return;
		iSelected = aSelected;
		repaint();
	}
	
	public void set3DView(boolean a3D) {
		if(i3D == a3D)
			return;
		i3D = a3D;
		repaint();
	}
	
	public String getID() {
		return iID;
	}
	

	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g); // background

		if(isSelected()) {
			// The pressed image is drawn at offset 2 and the tool icon at offset 4, both inside
			// the 34x35 cell.
			Icons.getIcon("toolbutton_pressed.png").paintIcon(this, g, 2, 2); //$NON-NLS-1$
				
		}
		ImageIcon icon = i3D? iIcon3D : iIcon2D;
		
		icon.paintIcon(this, g, 4, 4 );
		
	}
	
	private String iID;
	/**
	 * The default of true matches the palette's initial 3D selection.
	 */
	private boolean i3D = true;
	private boolean iSelected = false;
	private ImageIcon iIcon2D;
	private ImageIcon iIcon3D;
}
