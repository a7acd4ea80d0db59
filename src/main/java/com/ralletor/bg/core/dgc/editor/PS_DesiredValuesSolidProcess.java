/*
 * Shows and edits the desired solid Lab value of each ink in a setup's gray balance, plus a
 * paper/solid density panel and a delta-E tolerances panel. initValuesFromSetup reads the setup's
 * desired-solid map and builds, for each ink, a patch label and three formatted L/a/b fields, kept
 * as CSolidLabItem entries in mAllSolidLABValues. updateLayout then lays these out in shared
 * column order between the two sub-panels. updateSetup writes the field values back into the gray
 * setup and then stores the tolerance panel's values. Grey-target changes rebuild everything,
 * while metric changes are only forwarded to the density panel.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayTarget;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInkSolidPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLabRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class PS_DesiredValuesSolidProcess extends JPanel implements GreyTargetListener, PS_TSPCMetricChangeListener {
	/**
	 * Shared by all instances and shown beside the printing-condition heading on every rebuild.
	 */
	private static Icon															kInfoIconSmall							= new BG_TImageIcon(
																																"info_icon_small");
	private PSC_ISetup															mSetup;
	private PS_TCMSProxy														mCmsProxy;

	/**
	 * One entry per ink, in the iteration order of the setup's desired-solid map; that order fixes
	 * the column of each ink in every row laid out by updateLayout.
	 */
	private Vector<CSolidLabItem>	mAllSolidLABValues;
	/**
	 * Row captions reused across rebuilds; index 0, 1, 2 matches the position of the L, a and b
	 * field in each item's list.
	 */
	private PS_TLabel1stColumn[]												mLABLabels;
	private CDeltaESolidTolerancesPanel											mDeltaETolerancesPanel;
	private int																	mWidth1stColumn;
	private int																	mWidthPatch;
	private int																	mWidthSmallPatch;
	private boolean																mReadOnly;
	private PSC_TTolerances														mTolerances;
	private PS_DesiredPaperAndSolidDensityPanelProc								mDesiredPaperSolidDensityPanel;
	private JPanel																mContentsPanel;

	/**
	 * Supported patch types
	 */
	enum eLabPatchType {

		// ////////////////////
		// enumeration values
		// ////////////////////

		PATCHTYPE_L, PATCHTYPE_A, PATCHTYPE_B
	}

	/**
	 * Fields are assigned first because the sub-panels and initValuesFromSetup read the widths,
	 * read-only flag, tolerances and proxy.
	 */
	public PS_DesiredValuesSolidProcess(PSC_ISetup pSetup,Vector<PSC_IToneSetupChannel>pMeasuredToneChannels,
			PSC_TTolerances pTolerances, PS_TCMSProxy pCmsProxy, boolean pReadOnly, int pWidth1stColumn, int pWidthSmallPatch,
			int pWidthPatch) {
		mSetup = pSetup;
		mTolerances = pTolerances;
		mCmsProxy = pCmsProxy;
		mReadOnly = pReadOnly;
		mWidth1stColumn = pWidth1stColumn;
		mWidthSmallPatch = pWidthSmallPatch;
		mWidthPatch = pWidthPatch;
		mAllSolidLABValues = new Vector<CSolidLabItem>();
		mLABLabels = new PS_TLabel1stColumn[3];

		mLABLabels[0] = new PS_TLabel1stColumn(mWidth1stColumn);
		mLABLabels[0].setText("L:");

		mLABLabels[1] = new PS_TLabel1stColumn(mWidth1stColumn);
		mLABLabels[1].setText("a:");

		mLABLabels[2] = new PS_TLabel1stColumn(mWidth1stColumn);
		mLABLabels[2].setText("b:");

		mContentsPanel = new JPanel();
		mContentsPanel.setOpaque(false);
		mContentsPanel.setLayout(new BoxLayout(mContentsPanel, BoxLayout.PAGE_AXIS));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		mContentsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(mContentsPanel);

		// Both sub-panels must exist before initValuesFromSetup, since updateLayout adds them to
		// mContentsPanel and the tolerance panel is refreshed first thing there.
		mDeltaETolerancesPanel = new CDeltaESolidTolerancesPanel(mTolerances, mReadOnly, mWidth1stColumn, mWidthSmallPatch,
				mCmsProxy);

		mDesiredPaperSolidDensityPanel = new PS_DesiredPaperAndSolidDensityPanelProc(pMeasuredToneChannels, mTolerances,
				mCmsProxy, mWidth1stColumn, mWidthPatch, pReadOnly);

		initValuesFromSetup();

	}

	public PS_DesiredPaperAndSolidDensityPanelProc getDesiredPaperAndSolidDensityPanel() {
		return mDesiredPaperSolidDensityPanel;
	}

	/**
	 * Rebuilds all patch labels and Lab fields from the setup, then relayouts; it does not
	 * revalidate, so callers that change a visible panel must do so.
	 */
	private void initValuesFromSetup() {
		mDeltaETolerancesPanel.getValuesFromToleranceData();

		// Every Lab field is created disabled; setEditable below still follows mReadOnly.
		boolean enabled = false;
		// LinkedHashMap keeps insertion order, so the columns follow the order in which the setup
		// returns the inks.
		LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> allInksDesiredSolid = mSetup.getInksDesiredSolid(false, false, true);
		// Cleared before refilling; otherwise each rebuild would append a second set of columns.
		mAllSolidLABValues.clear();

		// create all solid lab value controls

		for (Map.Entry<PSC_TInk, PSC_TInkSolidPatch> cinkPatchEntry : allInksDesiredSolid.entrySet()) {
			PSC_TInk cInk = cinkPatchEntry.getKey();
			PS_TPatchLabel solidPatchLabel = new PS_TPatchLabel(mWidthSmallPatch);
			// The substrate gets a light gray icon and the localized paper caption instead of an
			// ink-derived label.
			if (cInk.equals(PSC_TInk.SubstrateInk)) {
				// substrate patch
				ICPro_TInkIcon icon = new ICPro_TInkIcon(12, 12, Color.LIGHT_GRAY);
				String label = Loc.translate("dgceditor.results.PAPER");
				solidPatchLabel.setIcon(icon);
				solidPatchLabel.setText(label);
			} else if (cInk.isComposedInk()) {
				// composed inks: red, green, blue and CMY
				if (cInk.equals(PSC_TInk.RedComposedInk)) {
					ICPro_TInkIcon icon = new ICPro_TInkIcon(12, 12, Color.RED);
					String label = "R";
					solidPatchLabel.setIcon(icon);
					solidPatchLabel.setText(label);
				} else if (cInk.equals(PSC_TInk.GreenComposedInk)) {
					ICPro_TInkIcon icon = new ICPro_TInkIcon(12, 12, Color.GREEN);
					String label = "G";
					solidPatchLabel.setIcon(icon);
					solidPatchLabel.setText(label);
				} else if (cInk.equals(PSC_TInk.BlueComposedInk)) {
					ICPro_TInkIcon icon = new ICPro_TInkIcon(12, 12, Color.BLUE);
					String label = "B";
					solidPatchLabel.setIcon(icon);
					solidPatchLabel.setText(label);
				} else if (cInk.equals(PSC_TInk.CMYSolidComposedInk)) {
					ICPro_TInkIcon icon = new ICPro_TInkIcon(12, 12, Color.DARK_GRAY);
					String label = "CMY";
					solidPatchLabel.setIcon(icon);
					solidPatchLabel.setText(label);
				}
			} else {
				// normal inks and primaries
				Cms_TInk cInk2 = mCmsProxy.getCMSInk(cInk);
				ICPro_TInkIcon icon = new ICPro_TInkIcon(cInk2, 12, 12);
				// First letter of the ink name in upper case, e.g. a name starting with "m" gives
				// "M"; an empty name would make substring throw.
				String label = cInk.getName().substring(0, 1).toUpperCase();
				// Black is forced to "K" rather than taken from its name.
				if (cInk.equals(PSC_TInk.BlackInk)) {
					label = "K";
				}
				solidPatchLabel.setIcon(icon);
				solidPatchLabel.setText(label);
			}

			// create the L, a and b fields for that ink
			ArrayList<CSolidLABTextField> allLs = new ArrayList<CSolidLABTextField>(3);

			PSC_TInkSolidPatch pInkSolidPatch = cinkPatchEntry.getValue();
			// Position matters: index 0 is L, 1 is a, 2 is b, and setLabValue, getLabValue and
			// updateLayout read the list by these positions.
			for (int i = 0; i < 3; i++) {

				CSolidLABTextField curSolidLabTF = null;

				switch (i) {
				case 0:
					// Ls
					curSolidLabTF = new CSolidLABTextField(eLabPatchType.PATCHTYPE_L);
					curSolidLabTF.setValue(pInkSolidPatch.getLab().getL());
					break;
				case 1:
					// As
					curSolidLabTF = new CSolidLABTextField(eLabPatchType.PATCHTYPE_A);
					curSolidLabTF.setValue(pInkSolidPatch.getLab().getA());
					break;
				case 2:
					// Bs
					curSolidLabTF = new CSolidLABTextField(eLabPatchType.PATCHTYPE_B);
					curSolidLabTF.setValue(pInkSolidPatch.getLab().getB());
					break;
				}
				curSolidLabTF.setEditable(!mReadOnly);
				curSolidLabTF.setEnabled(enabled);
				allLs.add(curSolidLabTF);
			}

			mAllSolidLABValues.add(new CSolidLabItem(cInk, solidPatchLabel, allLs));
		}
		updateLayout();
	}

	/**
	 * Public entry point for reloading the desired solids after the setup changed.
	 */
	public void updateDesiredValues() {
		initValuesFromSetup();
	}

	private void updateLayout() {
		setOpaque(false);
		// Drives the number of columns in the caption row and in each of the three value rows.
		int numberOfSolidPatches = mAllSolidLABValues.size();

		//
		// Solid Desired CMYK Values (Lab)
		//
		PS_TLabel1stColumn lbl_DesCMYK_Solids = new PS_TLabel1stColumn(mWidth1stColumn);
		lbl_DesCMYK_Solids.setText(Loc.translate("dgceditor.prsync.setup.greybalance.desiredvaluessolidprocess.solid"));

		JPanel valueLabelsPanel = new JPanel();
		valueLabelsPanel.setOpaque(false);
		// One row with a column per patch and 14 px gaps, e.g. five inks give five equal cells;
		// the value rows use the same grid so fields line up under their labels.
		valueLabelsPanel.setLayout(new GridLayout(1, numberOfSolidPatches, 14, 0));
		for (int i = 0; i < numberOfSolidPatches; i++) {
			valueLabelsPanel.add(mAllSolidLABValues.get(i).mPatchLabel);
		}
		JPanel valueLabelsWrapperPanel = new JPanel();
		valueLabelsWrapperPanel.setOpaque(false);
		valueLabelsWrapperPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		valueLabelsWrapperPanel.add(lbl_DesCMYK_Solids);
		valueLabelsWrapperPanel.add(Box.createHorizontalStrut(10));
		valueLabelsWrapperPanel.add(valueLabelsPanel);

		JPanel allCMYKvalues = new JPanel();
		allCMYKvalues.setOpaque(false);
		// Three stacked rows for L, a and b, 7 px apart.
		allCMYKvalues.setLayout(new GridLayout(3, 1, 0, 7));

		for (int i = 0; i < 3; i++) {
			JPanel valuesOfThisRowPanel = new JPanel();
			valuesOfThisRowPanel.setOpaque(false);
			valuesOfThisRowPanel.setLayout(new GridLayout(1, numberOfSolidPatches, 14, 0));
			for (int j = 0; j < numberOfSolidPatches; j++) {
				// Row i takes field i of item j, so column j of every row belongs to the same ink
				// as patch label j.
				valuesOfThisRowPanel.add(mAllSolidLABValues.get(j).mSolidLABValue.get(i));
			}
			JPanel labelAndValuesPanel = new JPanel();
			labelAndValuesPanel.setOpaque(false);
			labelAndValuesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			labelAndValuesPanel.add(mLABLabels[i]);
			labelAndValuesPanel.add(Box.createHorizontalStrut(10));
			labelAndValuesPanel.add(valuesOfThisRowPanel);
			allCMYKvalues.add(labelAndValuesPanel);
		}

		// mContentsPanel is created in the constructor, so a rebuild normally takes the else
		// branch; removeAll drops the previous children before the same sub-panels and new rows
		// are added again.
		if (mContentsPanel == null) {
			mContentsPanel = new JPanel();
		} else {
			mContentsPanel.removeAll();
		}

		// separator line:
		JPanel separationLinePanel = new JPanel();
		separationLinePanel.setLayout(new BoxLayout(separationLinePanel, BoxLayout.X_AXIS));
		separationLinePanel.setOpaque(false);
		PS_TEntrySeparator rightSeparator = new PS_TEntrySeparator();
		rightSeparator.setPreferredSize(new Dimension(1, 1));
		// Indents the separator by 20 px from the left edge.
		separationLinePanel.add(Box.createHorizontalStrut(20));
		separationLinePanel.add(rightSeparator);

		JPanel printingConditionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		printingConditionPanel.setOpaque(false);
		// Empty first-column label used as a spacer so the heading starts at the value columns.
		printingConditionPanel.add(new PS_TLabel1stColumn(mWidth1stColumn));
		printingConditionPanel.add(Box.createHorizontalStrut(10));
		printingConditionPanel.add(new JLabel(Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.PrintingCondition"),
				kInfoIconSmall, SwingConstants.LEFT));
		mContentsPanel.setLayout(new BoxLayout(mContentsPanel, BoxLayout.PAGE_AXIS));

		// Fixed vertical order: density panel, separator, printing-condition heading, patch
		// labels, L/a/b rows, tolerances.
		mContentsPanel.add(Box.createVerticalStrut(8));
		mContentsPanel.add(mDesiredPaperSolidDensityPanel);
		mContentsPanel.add(Box.createVerticalStrut(8));
		mContentsPanel.add(separationLinePanel);
		mContentsPanel.add(Box.createVerticalStrut(12));
		mContentsPanel.add(printingConditionPanel);
		mContentsPanel.add(Box.createVerticalStrut(5));
		mContentsPanel.add(valueLabelsWrapperPanel);
		mContentsPanel.add(Box.createVerticalStrut(5));
		mContentsPanel.add(allCMYKvalues);
		mContentsPanel.add(Box.createVerticalStrut(10));
		mContentsPanel.add(mDeltaETolerancesPanel);

	}

	/**
	 * This class is intended to associate a label with a value.
	 */
	class CSolidLabItem {
		private PSC_TInk								mInk;
		private PS_TPatchLabel				mPatchLabel;
		/**
		 * Exactly three fields in L, a, b order, as built by initValuesFromSetup.
		 */
		private ArrayList<CSolidLABTextField>	mSolidLABValue;

		/**
		 * Initializes an instance of this class.
		 */
		public CSolidLabItem(PSC_TInk pInk, PS_TPatchLabel pLabel, ArrayList<CSolidLABTextField> pSolidLABValue) {
			mInk = pInk;
			mPatchLabel = pLabel;
			mSolidLABValue = pSolidLABValue;
		}

		/**
		 * Sets the lab value by using the provided PSC_TLab.
		 * 
		 * @param pLab
		 */
		public void setLabValue(PSC_TLab pLab) {

			// Depends on the L, a, b order of mSolidLABValue.
			mSolidLABValue.get(0).setValue(pLab.getL());
			mSolidLABValue.get(1).setValue(pLab.getA());
			mSolidLABValue.get(2).setValue(pLab.getB());
		}

		/**
		 * Returns the lab value that was input in the text fields.
		 */
		public PSC_TLab getLabValue() {

			// Casts each field value to Number, so every field must hold a numeric value; fields
			// are built with setAllowEmpty(false).
			return new PSC_TLab(((Number) mSolidLABValue.get(0).getValue()).doubleValue(), ((Number) mSolidLABValue.get(1).getValue())
					.doubleValue(), ((Number) mSolidLABValue.get(2).getValue()).doubleValue());
		}
	}

	/**
	 * This class is intended to be used for the gray balance editor within the Solids area.
	 */
	private class CSolidLABTextField extends BG_TFormattedTextField {

		/**
		 * Initializes an instance of this class.
		 */
		public CSolidLABTextField(eLabPatchType pPatchType) {
			initFormat(pPatchType);
			setHorizontalAlignment(SwingConstants.RIGHT); // 'right' and not 'center' !

			// Width fixed to the small patch width and height to the field's own preferred height;
			// equal minimum, preferred and maximum sizes keep layouts from stretching it.
			Dimension size = new Dimension(mWidthSmallPatch, getPreferredSize().height);
			setMinimumSize(size);
			setPreferredSize(size);
			setMaximumSize(size);

			setAllowEmpty(false);

		}

		/**
		 * This method is used to initialize the format
		 */
		public void initFormat(eLabPatchType pPatchType) {
			// Limits and fraction digits come from the current gray setup each time a field is
			// built, so rebuilt fields follow a changed setup.
			PSC_TLabRange range = mSetup.getGraySetup().getRange();
			int digits = mSetup.getGraySetup().getMaximumFractionDigits();

			BG_TDecimalRangeFormat format = new BG_TDecimalRangeFormat();
			switch (pPatchType) {
			case PATCHTYPE_L:
				format.setMinimumValue(range.getMinimum().getL());
				format.setMaximumValue(range.getMaximum().getL());
				format.setMaximumFractionDigits(digits);
				break;

			case PATCHTYPE_A:
				format.setMinimumValue(range.getMinimum().getA());
				format.setMaximumValue(range.getMaximum().getA());
				format.setMaximumFractionDigits(digits);
				break;

			case PATCHTYPE_B:
				format.setMinimumValue(range.getMinimum().getB());
				format.setMaximumValue(range.getMaximum().getB());
				format.setMaximumFractionDigits(digits);
				break;

			}
			setFormat(format);
		}
	}

	/**
	 * Rebuilds from the setup and revalidates so Swing recomputes the new column layout.
	 */
	@Override
	public void greyTargetChanged(PSC_TGrayTarget pNewGreyTarget) {

		// update values from setup
		initValuesFromSetup();
		mContentsPanel.revalidate();
	}

	/**
	 * Writes solids first, then tolerances; a failure in the solids is only reported, so
	 * tolerances are still stored.
	 */
	public void updateSetup() {
		updateSetupWithSolidValues();

		// update the tolerances with the values that are input:
		mDeltaETolerancesPanel.setValuesToToleranceData();
	}

	/**
	 * Updates the provided setup with the setup values that were input:
	 * 
	 */
	private void updateSetupWithSolidValues() {
		// Slot i gets the Lab value of the item whose ink equals the i-th ink in gray; e.g. with
		// gray inks C, M, Y and items for paper, C, M, Y, slots 0 to 2 receive C, M, Y and the
		// paper item is ignored. Slots without a matching item stay null.
		PSC_TLab[] newLabValues = new PSC_TLab[3];
		PSC_TInk[] allInksInGray = mSetup.getGraySetup().getInksInGray();
		for (CSolidLabItem pSolidItem : mAllSolidLABValues) {

			int i = 0;
			for (PSC_TInk pInk : allInksInGray) {
				if (pSolidItem.mInk.equals(pInk)) {
					newLabValues[i] = pSolidItem.getLabValue();
				}
				i++;
			}
		}

		try {
			// The setup's exception is shown as an error or as a warning depending on isError, and
			// is not rethrown.
			mSetup.getGraySetup().setLabSolids(newLabValues);
		} catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
			if (e.isError()) {
				Msg.error(this, e.getLocalizedMessage());
			} else {
				Msg.warning(this, e.getLocalizedMessage());
			}
		}

	}

	/**
	 * Only the density panel reacts to a metric change; the Lab fields and tolerances are left as
	 * they are.
	 */
	@Override
	public void metricChanged(PSC_IToneSetupChannel pMeasuredPrimaryChannel, boolean pForceUpdate) {
		mDesiredPaperSolidDensityPanel.updateValuesFromSetup(pMeasuredPrimaryChannel);

	}

}
