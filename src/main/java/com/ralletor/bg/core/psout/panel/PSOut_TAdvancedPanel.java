package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TFontsPanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TOptionsModel;
import com.ralletor.bg.core.apdlout.panel.APDL_TSplitComplexPathsPanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TWorkAroundPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Advanced tab: the fonts panel (omitted for PS output), the split complex paths panel and the
 * workarounds panel, all sharing one model.
 */
public class PSOut_TAdvancedPanel extends JPanel {
	private APDL_TOptionsModel		iModel;						/** the APDLOutput object*/
	private APDL_TFontsPanel		iP_FontsPanel = null;		/** Fonts and Extensions Group panel. */
	private APDL_TSplitComplexPathsPanel 	iP_SplitComplexPathsPanel;	/** Split Complex Paths Group panel. */
	private APDL_TWorkAroundPanel 	iP_WorkAroundPanel;			/** WorkArounds Group panel.*/
	
	/**
	 * Create the Advanced panel.  This panel will contain the Split Complex Paths Group Panel,
	 * the WorkArounds Group Panel, and if needed the Fonts and Extensions Group Panel.
	 * All of these panels have a reference to the APDLOutput object and will update 
	 * or initialize the object at the appropriate points in time. 
	 * @param model the APDLOutput object
	 */
	public PSOut_TAdvancedPanel(APDL_TOptionsModel model) throws Exception {
		iModel = model;

		initialize();
	}
	
	/**
	 * Creates the layout primitive for this panel, and adds the Split Complex Paths
	 * and WorkArounds panels to this panel.  If the Fonts and Extensions panel is not 
	 * required the Split Complex Paths panel takes the first row of the first column.
	 * 
	 */
	private void initialize() {
		
		setLayout(new GridBagLayout());
	
		GridBagConstraints SplitCPLayoutConstraints = new GridBagConstraints();
		GridBagConstraints WorkAroundsLayoutConstraints = new GridBagConstraints();
		
		// Non-PS layout puts fonts at (0,0) and split paths at (0,1), each with half the height;
		// workarounds in column 1 span both rows.
		if (!iModel.isAPDLOutputType("PS")) {
			//PS output has no Fonts And Extensions panel 
			iP_FontsPanel = new APDL_TFontsPanel(iModel);
			
			GridBagConstraints LayoutConstraints = new GridBagConstraints();
			LayoutConstraints.insets = new Insets(0, 5, 3, 3);
			LayoutConstraints.gridx = 0;
			LayoutConstraints.gridy = 0;
			LayoutConstraints.weighty = 0.5;
			LayoutConstraints.fill = GridBagConstraints.BOTH;
			add(iP_FontsPanel, LayoutConstraints);			
			
			SplitCPLayoutConstraints.gridy = 1;
			SplitCPLayoutConstraints.weighty = .5;
			
			WorkAroundsLayoutConstraints.gridheight = 2;
		} else {
			// Without the fonts panel, split paths takes row 0 alone with full vertical weight,
			// and workarounds needs only one row.
			SplitCPLayoutConstraints.gridy = 0;
			SplitCPLayoutConstraints.weighty = 1.0;
			
			WorkAroundsLayoutConstraints.gridheight = 1;
		}
		
		iP_SplitComplexPathsPanel = new APDL_TSplitComplexPathsPanel(iModel);
		
		SplitCPLayoutConstraints.insets = new Insets(0, 5, 3, 3);		
		SplitCPLayoutConstraints.gridx = 0;
		SplitCPLayoutConstraints.fill = GridBagConstraints.BOTH;
		add(iP_SplitComplexPathsPanel, SplitCPLayoutConstraints);
		

		iP_WorkAroundPanel = APDL_TWorkAroundPanel.createPanel(iModel);
		
		WorkAroundsLayoutConstraints.insets = new Insets(0, 5, 3, 3);		
		WorkAroundsLayoutConstraints.gridx = 1;
		WorkAroundsLayoutConstraints.gridy = 0;								

		// Only column 1 has horizontal weight, so extra width goes to the workarounds panel.
		WorkAroundsLayoutConstraints.weightx = 1.0;
		WorkAroundsLayoutConstraints.weighty = 1.0;
		WorkAroundsLayoutConstraints.fill = GridBagConstraints.BOTH;
		add(iP_WorkAroundPanel, WorkAroundsLayoutConstraints);
	}
	
	
	/**
	 * Returns a reference to the Split Complex Paths panel.  This method is used 
	 * for enabling and disabling controls on the panel.
	 * @return the Split Complex Paths panel reference
	 */
	public APDL_TSplitComplexPathsPanel getSplitComplexPathsPanel() {
		return iP_SplitComplexPathsPanel;
	}
	
	/**
	 * Cause the panel to refresh its contents based on the APDLOutput model object.
	 */
	public void update() {
		// The fonts panel is null for PS output, so it has to be checked before every use.
		if (iP_FontsPanel != null)
			iP_FontsPanel.update();
		
		iP_SplitComplexPathsPanel.update();
		
		iP_WorkAroundPanel.update();
	}
	
	/**
	 * Cause the each panel to refresh its contents based on the APDLOutput model object.
	 */
	public void launch() {
		if (iP_FontsPanel != null)
			iP_FontsPanel.launch();

		iP_WorkAroundPanel.launch();
	}
}
