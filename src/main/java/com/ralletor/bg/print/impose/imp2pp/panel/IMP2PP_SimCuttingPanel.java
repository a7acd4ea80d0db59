package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the panel which allows input of cutting parameters.
 */
public class IMP2PP_SimCuttingPanel extends JPanel {

	private static final long serialVersionUID = 3827736266022434306L;

	private TGF_IOptions iModel;

	private IMP2PP_TSheetLaySelector iSheetLaySel;

	/**
	 * Panel containing Radio Buttons which control how the cut blocks are
	 * assigned.
	 */
	private TGC_TRadioGroup iCutBlocksPanel = null;

	/**
	 * Panel containing Radio Buttons which control whether the back is printed
	 * first.
	 */
	private TGC_TRadioGroup iPrintPanel = null;

	/**
	 * Layout manager
	 */
	private GridBagLayout iLay = null;
	/**
	 * Constraints
	 */
	private GridBagConstraints iConstr = null;

	/**
	 * Localization keys, option values and captions of the panel's elements.
	 */
	private static final String sAllSheetsLoc = "tgc.imp.allsheets";
	private static final String sSheetsLoc = "tgc.sheets.caption.sheets";

	private static final String sCutBlocksCapLoc = "imp2pp.cutting.caption.CutBlocks";
	/**
	 * Values and captions pair by index, so both arrays must keep the same length and order.
	 */
	private static final String[] sCutBlocksVals = {
			"FinishedPag", "UnfinishedSig" };
	private static final String[] sCutBlocksCaps = { "imp2pp.cutting.caption.CutBlocks.FinishedPag",
			"imp2pp.binding.caption.CutBlocks.UnfinishedSig" };

	private static final String sPrintCapLoc = "imp2pp.cutting.caption.Print";
	/**
	 * false selects front first and true selects back first, stored under the option
	 * "PrintBackFirst".
	 */
	private static final Boolean[] sPrintVals = { new Boolean(false),
			new Boolean(true) };
	private static final String[] sPrintCaps = { "imp2pp.cutting.caption.Print.FrontFirst",
			"imp2pp.binding.caption.Print.Backfirst" };

	/**
	 * Constructor which sets up all things to allow usage of the panel.
	 * 
	 * @param aModel
	 *            Model by which "the other stuff" gets controlled
	 */
	public IMP2PP_SimCuttingPanel(TGF_IOptions aModel) {

		// Only the model is stored here. buildPanel must run before launch or update, or
		// iSheetLaySel is null.
		iModel = aModel;
	}

	/**
	 * Once we're done with construction and initial options setting this method
	 * has to be called.
	 */
	public void buildPanel() {

		// One lazily created constraints object is shared by all components. Each add method
		// overwrites only the fields it sets, so any field left unset carries over from the
		// previous component.
		GridBagLayout lLay = getILay();
		GridBagConstraints lConstr = getIConstr();

		setLayout(lLay);

		String lAllSheets = Loc
				.translate(sAllSheetsLoc);

		final JLabel lAllSheetsLbl = new JLabel(lAllSheets);

		final BG_TGroup lSheetGroup = new BG_TGroup(Loc.translate(sSheetsLoc));

		lSheetGroup.add(lAllSheetsLbl);

		/*
		 * Layout sSheet use
		 */
		lConstr.gridx = 0;
		lConstr.gridy = 0;
		// The sheet group spans rows 0 to 2, beside the three components in column 1.
		lConstr.gridheight = 3;
		lConstr.weightx = 1.0;
		lConstr.weighty = 1.0;
		lConstr.fill = GridBagConstraints.BOTH;

		// GridBagLayout.setConstraints stores a copy, so the shared object can be changed for the
		// next component.
		lLay.setConstraints(lSheetGroup, lConstr);
		add(lSheetGroup);

		// Positions come from explicit gridx and gridy values, but anchor and fill carry over
		// between these calls.
		addTSheetLaySelector();

		addCutBlocksFrame();
		addPrintFrame();
	}

	public void launch() {

		iSheetLaySel.launch();
	}

	/**
	 * This method is used to update the display value from our model.
	 */
	public void update() {

		try {

			iSheetLaySel.update();

			// A failure in one update skips the remaining updates, because all three share one
			// catch.
			iCutBlocksPanel.update();

			iPrintPanel.update();

		} catch (Throwable e) {

			e.printStackTrace();
		}
	}

	/*
	 * =========================================================================
	 * 
	 * ------------- Private/Protected stuff
	 * --------------------------------------------------
	 * 
	 * =========================================================================
	 */

	protected TGF_IOptions getIModel() {

		return (iModel);
	}

	protected void addTSheetLaySelector() {

		final GridBagConstraints lConstr = getIConstr();

		iSheetLaySel = new IMP2PP_TSheetLaySelector(iModel);

		/*
		 * Layout for iSheetLaySel
		 */
		lConstr.gridx = 1;
		lConstr.gridy = 0;
		lConstr.gridheight = 1;
		lConstr.weightx = 0.1;
		lConstr.weighty = 0.0;

		lConstr.fill = GridBagConstraints.HORIZONTAL;
		lConstr.anchor = GridBagConstraints.NORTH;

		getILay().setConstraints(iSheetLaySel, lConstr);
		add(iSheetLaySel);
	}

	/**
	 * In order to perform all necessary construction regarding cutting/binding
	 * blocks this method has to be run
	 **/
	protected void addCutBlocksFrame() {

		iCutBlocksPanel = new TGC_TRadioGroup(iModel, "CutBlocksAssignment",
				sCutBlocksVals, sCutBlocksCaps, Loc
						.translate(sCutBlocksCapLoc));

		/*
		 * Layout for iCutBlocksPanel
		 */
		getIConstr().gridx = 1;
		getIConstr().gridy = 1;
		getIConstr().gridheight = 1;
		getIConstr().weightx = 0.0;
		getIConstr().weighty = 0.0;

		getIConstr().fill = GridBagConstraints.HORIZONTAL;
		getIConstr().anchor = GridBagConstraints.NORTH;

		getILay().setConstraints(iCutBlocksPanel, getIConstr());
		add(iCutBlocksPanel);
	}

	/**
	 * In order to perform all necessary construction regarding
	 * "what is printed first in any block" this method has to be run
	 **/
	protected void addPrintFrame() {

		iPrintPanel = new TGC_TRadioGroup(iModel, "PrintBackFirst", sPrintVals,
				sPrintCaps, Loc.translate(sPrintCapLoc));

		/*
		 * Layout for iPrintPanel
		 */
		getIConstr().gridx = 1;
		getIConstr().gridy = 2;
		getIConstr().gridheight = 1;
		getIConstr().weightx = 0.0;
		// Only this last row takes extra vertical space, and the NORTH anchor keeps the radio
		// group at its top.
		getIConstr().weighty = 1.0;

		getIConstr().fill = GridBagConstraints.HORIZONTAL;
		getIConstr().anchor = GridBagConstraints.NORTH;

		getILay().setConstraints(iPrintPanel, getIConstr());
		add(iPrintPanel);
	}

	protected GridBagLayout getILay() {

		if (iLay == null) {

			iLay = new GridBagLayout();
		}

		return (iLay);
	}

	protected GridBagConstraints getIConstr() {

		if (iConstr == null) {

			iConstr = new GridBagConstraints();
		}

		return (iConstr);
	}
}
