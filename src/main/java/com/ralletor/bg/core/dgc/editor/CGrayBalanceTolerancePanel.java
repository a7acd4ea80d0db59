/*
 * A panel for editing six gray-balance tolerances: the average and maximum weighted lightness
 * deltas for K, and the average and maximum weighted lightness and chroma deltas for CMY. Each
 * value has its own labelled field. updateFromSetup copies the stored tolerances into the fields,
 * and updateToSetup writes all six field values back in one setter call. The constructor fills the
 * fields before laying them out, so a new panel already shows the current setup.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances.CGrayScaleTolerances;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

class CGrayBalanceTolerancePanel extends JPanel {

	/**
	 * Holds the tolerances object that both update methods read from and write to, so the panel
	 * stays bound to it.
	 */
	private PSC_TTolerances mTolerances;
	
	/** grey balance tolerances */
	private CGrayBalanceToleranceTextField mAvgWeightedDeltaL_K;
	private CGrayBalanceToleranceTextField mMaxWeightedDeltaL_K;
	private CGrayBalanceToleranceTextField mAvgWeightedDeltaL_CMY;
	private CGrayBalanceToleranceTextField mMaxWeightedDeltaL_CMY;
	private CGrayBalanceToleranceTextField mAvgWeightedDeltaCh_CMY;
	private CGrayBalanceToleranceTextField mMaxWeightedDeltaCh_CMY;
	
	public CGrayBalanceTolerancePanel(PSC_TTolerances aTolerances, boolean aReadOnly, int aLabelWidth, int aTextFieldWidth,
			PS_TCMSProxy aModel)
	{
		mTolerances = aTolerances;
		
		// A false flag gives the two K fields a single black icon, and true gives the four CMY
		// fields cyan, magenta and yellow icons from aModel.
		mAvgWeightedDeltaL_K = new CGrayBalanceToleranceTextField(
				Loc.translate("dgceditor.prsync.GrayBalanceTolerance.AvgWeightedDeltaL_K_LBL"),
				false, aLabelWidth, aTextFieldWidth, aReadOnly, aModel);
		mMaxWeightedDeltaL_K = new CGrayBalanceToleranceTextField(
				Loc.translate("dgceditor.prsync.GrayBalanceTolerance.MaxWeightedDeltaL_K_LBL"),
				false, aLabelWidth, aTextFieldWidth, aReadOnly, aModel);
		mAvgWeightedDeltaL_CMY = new CGrayBalanceToleranceTextField(
				Loc.translate("dgceditor.prsync.GrayBalanceTolerance.AvgWeightedDeltaL_CMY_LBL"),
				true, aLabelWidth, aTextFieldWidth, aReadOnly, aModel);
		mMaxWeightedDeltaL_CMY = new CGrayBalanceToleranceTextField(
				Loc.translate("dgceditor.prsync.GrayBalanceTolerance.MaxWeightedDeltaL_CMY_LBL"),
				true, aLabelWidth, aTextFieldWidth, aReadOnly, aModel);
		mAvgWeightedDeltaCh_CMY = new CGrayBalanceToleranceTextField(
				Loc.translate("dgceditor.prsync.GrayBalanceTolerance.AvgWeightedDeltaCh_CMY_LBL"),
				true, aLabelWidth, aTextFieldWidth, aReadOnly, aModel);
		mMaxWeightedDeltaCh_CMY = new CGrayBalanceToleranceTextField(
				Loc.translate("dgceditor.prsync.GrayBalanceTolerance.MaxWeightedDeltaCh_CMY_LBL"),
				true, aLabelWidth, aTextFieldWidth, aReadOnly, aModel);
		
		// This must come after all six fields are built, because updateFromSetup calls setValue on
		// each of them.
		updateFromSetup();
		
		layoutPanel();
	}
	
	/**
	 * init components 
	 */
	private void layoutPanel()
	{
		// Stacks the six rows in one grid column, with rows 0 to 5 in constructor order and 7
		// pixels above each row. LINE_START keeps the rows left-aligned when a label or icon set
		// makes one row wider than another.
		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.insets.top = 7;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets.left = 0;
		gbc.gridwidth = 2;
		topPanel.add(mAvgWeightedDeltaL_K,gbc);
		gbc.gridy++;
		topPanel.add(mMaxWeightedDeltaL_K,gbc);
		gbc.gridy++;
		topPanel.add(mAvgWeightedDeltaL_CMY,gbc);
		gbc.gridy++;
		topPanel.add(mMaxWeightedDeltaL_CMY,gbc);
		gbc.gridy++;
		topPanel.add(mAvgWeightedDeltaCh_CMY,gbc);
		gbc.gridy++;
		topPanel.add(mMaxWeightedDeltaCh_CMY,gbc);

		setOpaque(false);
		// The FlowLayout has zero gaps, so the inner grid panel keeps its preferred size at the
		// top-left corner and is not stretched. With opaque set to false on both panels, the
		// parent's background shows through.
		setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		add(topPanel);
	}
	
	/**
	 * Reads from whatever object getGrayScaleTolerances returns each time it is called, so calling
	 * this again picks up changes made to mTolerances since the panel was built.
	 */
	public void updateFromSetup() {
		
		CGrayScaleTolerances grayToleraces = mTolerances.getGrayScaleTolerances();
		
		mAvgWeightedDeltaL_K.setValue(grayToleraces.getGrayBalanceToleranceAvgWeightedDeltaL_K());
		mMaxWeightedDeltaL_K.setValue(grayToleraces.getGrayBalanceToleranceMaxWeightedDeltaL_K());
		mAvgWeightedDeltaL_CMY.setValue(grayToleraces.getGrayBalanceToleranceAvgWeightedDeltaL_CMY());
		mMaxWeightedDeltaL_CMY.setValue(grayToleraces.getGrayBalanceToleranceMaxWeightedDeltaL_CMY());
		mAvgWeightedDeltaCh_CMY.setValue(grayToleraces.getGrayBalanceToleranceAvgWeightedDeltaCh_CMY());
		mMaxWeightedDeltaCh_CMY.setValue(grayToleraces.getGrayBalanceToleranceMaxWeightedDeltaCh_CMY());
		
	}

	public void updateToSetup() {
		CGrayScaleTolerances grayToleraces = mTolerances.getGrayScaleTolerances();
		
		// The setter takes its arguments by position, in the order avg L_K, max L_K, avg L_CMY,
		// max L_CMY, avg Ch_CMY, max Ch_CMY. Reordering these arguments would store values under
		// the wrong tolerance.
		grayToleraces.setGrayScaleTolerances(
				mAvgWeightedDeltaL_K.getValue(),
				mMaxWeightedDeltaL_K.getValue(),
				mAvgWeightedDeltaL_CMY.getValue(),
				mMaxWeightedDeltaL_CMY.getValue(),
				mAvgWeightedDeltaCh_CMY.getValue(),
				mMaxWeightedDeltaCh_CMY.getValue());
	}
	
}
