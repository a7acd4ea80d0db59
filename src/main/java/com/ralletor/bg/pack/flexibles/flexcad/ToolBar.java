/*
 * Builds the tool palette: a vertical column of tool buttons created from a data table, followed
 * by a pair of 2D/3D radio buttons. The palette registers with ToolDispatcher, and
 * currentToolChanged() then highlights the button whose ID matches the current tool. A
 * document-window listener calls set3DView() when a window is selected. That method swaps every
 * tool button's icon and the radio selection to match that window's view.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Icons;
import com.ralletor.bg.pack.flexibles.JNI.Tool;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class ToolBar extends UtilityWindow implements ToolListener {
	public ToolBar() {
		super("Tools"); //$NON-NLS-1$
		setLocationOnScreen(20, 60);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		 
		// Each row holds the tool name, the 2D icon, the 3D icon, the tooltip and a KeyStroke
		// accelerator string. The tool name also serves as the button ID that currentToolChanged()
		// matches. A null row becomes a separator image.
		Object[][] toolData = {
				{"FC_EulerCameraTool", Icons.getIcon("button_pan.png"), Icons.getIcon("button_camera.png"), Localization.translate("flexcad.tool.PanRotateTool"), "typed x"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				{"FC_ZoomTool", Icons.getIcon("button_zoom2D.png"), Icons.getIcon("button_zoom3D.png"), Localization.translate("flexcad.tool.ZoomTool"), "typed z"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				null, // separator
				{"FC_FoldLineTool", Icons.getIcon("button_makefold.png"), Icons.getIcon("button_makefold.png"), Localization.translate("flexcad.tool.FoldLineTool"), "typed l"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				{"FC_WrinkleTool", Icons.getIcon("button_wrinkle.png"),  Icons.getIcon("button_wrinkle.png"), Localization.translate("flexcad.tool.MeshTool"), "typed m"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				{"FC_ConstraintTool", Icons.getIcon("button_lockpoints.png"),  Icons.getIcon("button_lockpoints.png"), Localization.translate("flexcad.tool.PullTool"), "typed p"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				{"FC_FixTool", Icons.getIcon("button_freeze.png"),  Icons.getIcon("button_freeze.png"), Localization.translate("flexcad.tool.FreezeTool"), "typed f"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				null,
				{"FC_AlignCADTool", Icons.getIcon("button_aligngraphics.png"),  Icons.getIcon("button_aligngraphics.png"), Localization.translate("flexcad.tool.GraphicsTool"), "typed g"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		};
		Box toolsBox = Box.createVerticalBox();
		toolsBox.setBorder(null);
		
		// The first pass counts the non-null rows so the array holds only buttons. The nine rows,
		// two of them null, give seven buttons.
		int i, j, 
			nToolButtons = 0;
		for(i = 0; i < toolData.length; i++) {
			if(toolData[i] != null)
				nToolButtons++;
		}
		iToolButtons = new ToolButton[nToolButtons];
		// j advances only for real buttons, so iToolButtons has no gaps where the separators sit.
		for(i = 0, j = 0; i < toolData.length; i++) {
			if(toolData[i] == null) {
				JLabel st = new JLabel(Icons.getIcon("toolbox_separator.png")); //$NON-NLS-1$
				st.setBorder(new EmptyBorder(3,0,2,0));
				toolsBox.add(st);
			} else {
				iToolButtons[j] = new ToolButton((String)toolData[i][0], (ImageIcon)toolData[i][1],  (ImageIcon)toolData[i][2], (String)toolData[i][3], (String)toolData[i][4]);
				toolsBox.add(iToolButtons[j++]);
			}
		}

		// The listener is registered before the initial tool is set, so this bar hears that change
		// and highlights pan/rotate. If the dispatcher already holds that tool, setCurrentTool
		// returns without notifying anyone.
		ToolDispatcher.addToolListener(this);
		ToolDispatcher.setCurrentTool(Tool.getTool("FC_EulerCameraTool")); //$NON-NLS-1$
		
		Box spm = Box.createVerticalBox();

		// create the 2d and 3d buttons

		

		ImageIcon on2DButtonImage = Icons.getIcon("button_2d_selected.png"); //$NON-NLS-1$
		ImageIcon off2DButtonImage = Icons.getIcon("button_2d_deselected.png"); //$NON-NLS-1$
		ImageIcon on3DButtonImage = Icons.getIcon("button_3d_selected.png");  //$NON-NLS-1$
		ImageIcon off3DButtonImage = Icons.getIcon("button_3d_deselected.png");  //$NON-NLS-1$
		

		
		
		// 3D starts selected, which matches the tool buttons' default 3D icons.
		i2DButton = new JRadioButton();
		i2DButton.setSelected(false);
		i2DButton.setIcon(off2DButtonImage);
		i2DButton.setSelectedIcon(on2DButtonImage);
		i2DButton.setDisabledIcon(off2DButtonImage);
		i2DButton.setBorder(new EmptyBorder(0,0,0,0));
		i2DButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				CADApplication.go2DView();  
				
			}			
		});
		spm.add(i2DButton);
		
				
		i3DButton = new JRadioButton();
		i3DButton.setSelected(true);
		i3DButton.setIcon(off3DButtonImage);
		i3DButton.setSelectedIcon(on3DButtonImage);
		i3DButton.setDisabledIcon(off3DButtonImage);
		i3DButton.setBorder(new EmptyBorder(0,0,0,0));
		i3DButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {

				CADApplication.go3DView();  
				
			}		
		});
		spm.add(i3DButton);

		// The ButtonGroup keeps exactly one of the 2D and 3D buttons selected at a time.
		ButtonGroup group = new ButtonGroup();
		group.add(i2DButton);
		group.add(i3DButton);
			
		
		// Centre alignment lines both boxes up in the Y_AXIS BoxLayout, and a 6-pixel rigid gap
		// separates them.
		toolsBox.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		spm.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		add(toolsBox);
		add(Box.createRigidArea(new Dimension(0,6)));
		add(spm);

		// keep the 2D/3D state in sync with the selected document window
		DocumentWindow.addDocumentWindowListener(new DocumentWindowListenerAdapter() {

				@Override
				public void documentWindowSelected(DocumentWindow theSelectedWindow) {
					// Selecting a window resyncs the palette to that window's view mode.
					boolean aI3D = theSelectedWindow.is3DView();
					set3DView(aI3D);
				}
			
			
		});
	}

	/**
	 * JRadioButton.setSelected fires no ActionEvent, so syncing here does not call go2DView() or
	 * go3DView() again.
	 */
	public void set3DView(boolean a3D) {
		for(int i = 0; i < iToolButtons.length; i++)
			iToolButtons[i].set3DView(a3D);
		i2DButton.setSelected(a3D? false : true);
		i3DButton.setSelected(a3D? true : false);

	}
	public void currentToolChanged(Tool aTool) {
		// A null tool clears every highlight.
		if(null == aTool) {
			for(int i = 0; i < iToolButtons.length; i++)
				iToolButtons[i].setSelected(false);
		} else {
			// Each button is selected only if its ID equals the tool name exactly. If no button
			// matches, none stays highlighted.
			String toolName = aTool.getName();
			for(int i = 0; i < iToolButtons.length; i++)
				iToolButtons[i].setSelected(0 == iToolButtons[i].getID().compareTo(toolName));
		}
	}

	
	private ToolButton iToolButtons[];
	private JRadioButton i2DButton, i3DButton;

	
}
