/*
 * Builds the grey-balance tab of a setup dialog. It is a scrollable column holding a grey-target
 * selector and three collapsible panels of desired values: test chart, control strip and solid
 * process inks. The selector raises target-change events, and each of the three value panels
 * registers as a listener, so picking a new grey target makes them reload from the shared gray
 * setup object. The solid-process panel keeps one formatted field per ink for each of L, a and b,
 * and writes user edits back into the gray setup. A hold flag keeps values that the code itself
 * sets from being written back as if the user had typed them.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayTarget;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLabRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

class PS_SetupDialog_GreyBalancePanel extends JPanel
{
	/**
	 * Shared widths, in pixels, passed to every child panel so the label column and the patch
	 * columns line up across all sections.
	 */
	private static final int			   WIDTH_1STCOLUMN					= 120;
	private static final int			   WIDTH_PATCH						= 60;
	/**
	 * When true, combo boxes and text fields are created disabled or non-editable.
	 */
	private boolean						   mReadOnly	   = false; 
	private PSC_IGraySetup				   mGraySetup						= null;
	private PSC_ISetup					   mSetup							= null;
	private PS_TCMSProxy				   mCmsProxy						= null;
	private PS_GrayTargetSelection         mGrayTargetSelectionPanel        = null;
	 
	public PS_SetupDialog_GreyBalancePanel(PS_TCMSProxy pCms, PSC_ISetup pSetup, PSC_IGraySetup pGraySetup, boolean readOnly)
	{
		setOpaque(false);

		// These fields must be assigned before the child panels below are built, because the
		// inner-class constructors read them through PS_SetupDialog_GreyBalancePanel.this.
		mReadOnly  = readOnly;
		mGraySetup = pGraySetup;
		mSetup = pSetup;
		mCmsProxy  = pCms;

		// Desired test patches
		PS_DesiredValuesTestChartPanel pDesiredTestPatches = new PS_DesiredValuesTestChartPanel(WIDTH_1STCOLUMN, WIDTH_PATCH);
		
		// Desired control strip patches
		PS_DesiredValuesControlStripPanel pDesiredControlStripPatches = new PS_DesiredValuesControlStripPanel(WIDTH_1STCOLUMN, WIDTH_PATCH);

		// Desired solid process patches
		PS_DesiredValuesSolidProcess pDesiredSolidProcPatches = new PS_DesiredValuesSolidProcess(WIDTH_1STCOLUMN, WIDTH_PATCH);

		// Grey target selection
		mGrayTargetSelectionPanel = new PS_GrayTargetSelection(mReadOnly,mSetup, WIDTH_1STCOLUMN);
		
		//Desired test patch panel
		ExpandingPanel pTestPatchesExpanding = new ExpandingPanel(
			Loc.translate("dgceditor.prsync.setup.greybalance.desiredvaluestestchart"), pDesiredTestPatches, true, true,
			true);
		//Desired control strip patch panel
		ExpandingPanel pControlStripExpanding = new ExpandingPanel(
				Loc.translate("dgceditor.prsync.setup.greybalance.desiredvaluescontrolstrip"), pDesiredControlStripPatches, true, true,
				true);

		//Desired solid process patch panel
		ExpandingPanel pSolidProcExpanding = new ExpandingPanel(
				Loc.translate("dgceditor.prsync.setup.greybalance.desiredvaluessolidprocess"), pDesiredSolidProcPatches, true, false,
				true);

		// Rows 0 to 3 stack the selector and the three expanding sections, filled horizontally
		// with 10 px below each.
		JPanel pContentPanel = new JPanel(new GridBagLayout());
		pContentPanel.setOpaque(false);
		pContentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets.left = 0;
		gbc.insets.bottom = 10;
		pContentPanel.add(mGrayTargetSelectionPanel, gbc);
		gbc.gridy = 1;
		pContentPanel.add(pTestPatchesExpanding, gbc);
		gbc.gridy = 2;
		pContentPanel.add(pControlStripExpanding, gbc);
		gbc.gridy = 3;
		pContentPanel.add(pSolidProcExpanding, gbc);
		gbc.gridy = 4;
		// Only the glue row gets weight, so it absorbs any spare height and the real rows stay
		// packed at the top-left.
		gbc.weightx = 1;
		gbc.weighty = 1;
		pContentPanel.add(Box.createVerticalGlue(), gbc);
		// The scroll pane and its viewport are made transparent and borderless so the dialog's
		// background shows through the content.
		JScrollPane pScrollPane = new JScrollPane();
		pScrollPane.setOpaque(false);
		pScrollPane.setViewportView(pContentPanel);
		pScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		pScrollPane.getViewport().setOpaque(false);
		// A GridLayout with its default single cell makes the scroll pane fill the whole tab.
		setLayout(new GridLayout());
		add(pScrollPane);

		// Registered once all panels exist; each of the three desired-value panels is then told
		// about every grey target change.
		mGrayTargetSelectionPanel.addTargetChangedListener(pDesiredTestPatches);
		mGrayTargetSelectionPanel.addTargetChangedListener(pDesiredControlStripPatches);
		mGrayTargetSelectionPanel.addTargetChangedListener(pDesiredSolidProcPatches);
	}
    /**
     * @return gray  target selection panel
     */
	public PS_GrayTargetSelection getGrayTargetSelection()
	{
		return mGrayTargetSelectionPanel;
	}
	
	// --- [ Desired Test Chart Patches ] ---
	class PS_DesiredValuesTestChartPanel extends PS_DesiredGrayValues
	{
		/**
		 * Only adds the inherited contents panel under the TEST_CHART measurement type; its values
		 * come from the base class.
		 */
		public PS_DesiredValuesTestChartPanel(int iWidth1stColumn, int iWidthPatch)
		{
			super(PS_SetupDialog_GreyBalancePanel.this.mReadOnly, PS_SetupDialog_GreyBalancePanel.this.mGraySetup,
					PSC_IMeasurement.Type.TEST_CHART, iWidth1stColumn,  iWidthPatch, PS_SetupDialog_GreyBalancePanel.this.mCmsProxy);

			// Layout
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			// In a Y-axis BoxLayout, children with different X alignments are offset from each
			// other, so every child here is set to left alignment.
			mContentsPanel.setAlignmentX(LEFT_ALIGNMENT);
			add(mContentsPanel);
		}
	}

	// --- [ Desired Control Strip Patches ] ---
	class PS_DesiredValuesControlStripPanel extends PS_DesiredGrayValues
	{
		/**
		 * Offers patch counts 1 to 5; the shown string equals the selected index plus one.
		 */
		JComboBox<String>	mNumPatchesSelection;

		public PS_DesiredValuesControlStripPanel(int iWidth1stColumn, int iWidthPatch)
		{
			super(PS_SetupDialog_GreyBalancePanel.this.mReadOnly, PS_SetupDialog_GreyBalancePanel.this.mGraySetup,
					PSC_IMeasurement.Type.CONTROL_STRIP, iWidth1stColumn,  iWidthPatch, PS_SetupDialog_GreyBalancePanel.this.mCmsProxy);
			// Add patch-count panel
			PS_Label1stColumn lbl1st = new PS_Label1stColumn(WIDTH_1STCOLUMN);
			lbl1st.setText(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensitiescontrolstrip.patches"));
			int iNumPatches = PS_SetupDialog_GreyBalancePanel.this.mGraySetup.getNumberOfGrayPatches(PSC_IMeasurement.Type.CONTROL_STRIP);
			mNumPatchesSelection = new JComboBox<String>();
			mNumPatchesSelection.setModel(new DefaultComboBoxModel<String>(new String[] { "1", "2", "3", "4", "5" }));

			// The stored count maps to an index by subtracting one, e.g. 3 patches selects index
			// 2, which shows "3". A count of 0 gives -1, which leaves nothing selected, and a
			// count above 5 makes setSelectedIndex throw IllegalArgumentException.
			mNumPatchesSelection.setSelectedIndex(iNumPatches - 1);
			mNumPatchesSelection.setEnabled(!PS_SetupDialog_GreyBalancePanel.this.mReadOnly);
			mNumPatchesSelection.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// After the inherited handler runs, revalidate makes Swing lay out the changed
					// contents again.
					numGrayPatchesChanged(e);
					revalidate();
				}
			});

			// One row: the label column, a 10 px gap, then the combo box.
			JPanel pPatchCount = new JPanel();
			pPatchCount.setOpaque(false);
			pPatchCount.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			pPatchCount.add(lbl1st);
			pPatchCount.add(Box.createHorizontalStrut(10));
			pPatchCount.add(mNumPatchesSelection);
			pPatchCount.add(Box.createHorizontalGlue());

			// Layout
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			pPatchCount.setAlignmentX(LEFT_ALIGNMENT);
			add(pPatchCount);
			add(Box.createVerticalStrut(10));
			mContentsPanel.setAlignmentX(LEFT_ALIGNMENT);
			add(mContentsPanel);
		}
	}
	
	// --- [ Desired Solid Process Patches ] ---
	class PS_DesiredValuesSolidProcess extends JPanel implements GreyTargetListener
	{
		/**
		 * The three-entry arrays and outer list are indexed 0 = L, 1 = a, 2 = b.
		 */
		private PS_Label1stColumn[]						mLABLabels;
		private ArrayList<PS_PatchLabel>				mInkLabels;
		/**
		 * Outer index is the Lab component and inner index is the ink position, e.g. get(2).get(1)
		 * is the b value of the second grey ink.
		 */
		private ArrayList<ArrayList<PS_GBSolidPatchTextField>>	mSolidsLABValues;
		private eGrayPatchType[]						mPatchTypes;
		private int										mWidth1stColumn;
		private int										mWidthPatch;
		private PSC_TGrayTarget							mGrayTarget;
		private PSC_TInk[]								mInksInGray;
		private JPanel									mContentsPanel;
		/**
		 * True only while setValue is running inside a field, so value-change events raised during
		 * that call are not pushed back into the setup.
		 */
		private boolean									mUpdateToSetupHold;

		// --- initValuesFromSetup ---
		private void initValuesFromSetup()
		{
			// Get parameters from setup
			mGrayTarget = mGraySetup.getGrayTarget();
			// The ink count of the current grey target sets the number of columns in every row.
			mInksInGray = mGrayTarget.getGreyInks();
			int iNumInks = mInksInGray.length;

			// Initialize ink labels
			mInkLabels.clear();
			for (int i = 0; i < iNumInks; i++)
			{
				PS_PatchLabel pInkLabel = new PS_PatchLabel(mWidthPatch);
				// The label is the ink name's first letter in upper case, e.g. "cyan" gives "C".
				// An empty name makes substring throw.
				String sInkLabel = mInksInGray[i].getName().substring(0, 1).toUpperCase();
				Cms_TInk pCMSInk = mCmsProxy.getCMSInk(mInksInGray[i]);
					
				pInkLabel.setIcon(new ICPro_TInkIcon(pCMSInk, 12, 12));
					
				pInkLabel.setText(sInkLabel);
				mInkLabels.add(pInkLabel);
			}

			// Initialize lab values
			for (int j = 0; j < 3; j++)
			{
				// Clear by removing all children for that l,a,b value
				mSolidsLABValues.get(j).clear();

				// Re-add desired value for each ink
				for (int i = 0; i < iNumInks; i++)
				{
					PS_GBSolidPatchTextField pTextField = new PS_GBSolidPatchTextField(mPatchTypes[j]);
					pTextField.setEditable(!mReadOnly);
					pTextField.addPropertyChangeListener(new SolidInkLabChangedHandler());
					mSolidsLABValues.get(j).add(pTextField);
				}
			}

			// Update desired values of controls
			updateDesiredValues();

			// Update layout of panel
			updateLayout();
		}
		
		// --- updateDesiredValues ---
		private void updateDesiredValues()
		{
			// Copies the stored solid Lab values into the fields by ink position, so aLabs needs
			// at least one entry per grey ink. If nothing is stored yet, the current field values
			// are written to the setup instead. In both cases, edit access then follows whether
			// the grey target says it can be changed.
			int iNumInks = mInksInGray.length;
			PSC_TLab[] aLabs = mGraySetup.getLabSolids();
			if ((aLabs != null)&&(aLabs.length > 0))
			{
				for (int i = 0; i < iNumInks; i++)
				{
					// Set desired LAB values
					mSolidsLABValues.get(0).get(i).setValue(Double.valueOf(aLabs[i].getL()));
					mSolidsLABValues.get(1).get(i).setValue(Double.valueOf(aLabs[i].getA()));
					mSolidsLABValues.get(2).get(i).setValue(Double.valueOf(aLabs[i].getB()));
				}
			}
			else 
				updateSetupWithSolidValues();

			// Get the changeable info (grey targer changeable)
			boolean bChangeable = mGrayTarget.infoIsChangeable();

			// Update enabled state
			for (int i = 0; i < iNumInks; i++)
			{
				for (int j = 0; j < 3; j++)
					mSolidsLABValues.get(j).get(i).setEnabled(bChangeable);
			}
		}
		// --- updateLayout ---
		private void updateLayout()
		{
			// Rebuilds the whole contents panel. The ink-label row and each value row use the same
			// GridLayout (one row, iNumInks columns, 14 px gap) and the same label width, so
			// letters sit above their value columns.
			int iNumInks = mInksInGray.length;

			// --- Solid values ---
			// First column
			PS_Label1stColumn lbl1stSolids = new PS_Label1stColumn(WIDTH_1STCOLUMN);
			lbl1stSolids.setText(Loc.translate("dgceditor.prsync.setup.greybalance.desiredvaluessolidprocess.solid"));

			// Add ink names
			JPanel pInkLabels = new JPanel();
			pInkLabels.setOpaque(false);
			pInkLabels.setLayout(new GridLayout(1, iNumInks, 14, 0));
			for (int i = 0; i < iNumInks; i++)
				pInkLabels.add(mInkLabels.get(i));

			JPanel pSolidsTitle = new JPanel();
			pSolidsTitle.setOpaque(false);
			pSolidsTitle.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			pSolidsTitle.add(lbl1stSolids);
			pSolidsTitle.add(Box.createHorizontalStrut(10));
			pSolidsTitle.add(pInkLabels);

			// Lab values
			JPanel pSolidsValues = new JPanel();
			pSolidsValues.setOpaque(false);
			// Three rows, one each for L, a and b, with 7 px between them.
			pSolidsValues.setLayout(new GridLayout(3, 1, 0, 7));

			// Layout is: [ L: 20 20 20 20 ]

			for (int i = 0; i < 3; i++)
			{
				// Add values
				JPanel pValues = new JPanel();
				pValues.setOpaque(false);
				pValues.setLayout(new GridLayout(1, iNumInks, 14, 0));
				for (int j = 0; j < iNumInks; j++)
					pValues.add(mSolidsLABValues.get(i).get(j));

				// Add L,a,b and values on flow-layout
				JPanel pLAB = new JPanel();
				pLAB.setOpaque(false);
				pLAB.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
				pLAB.add(mLABLabels[i]);
				pLAB.add(Box.createHorizontalStrut(10));
				pLAB.add(pValues);

				pSolidsValues.add(pLAB);
			}
			// removeAll keeps a repeated target change from stacking a second copy of the rows
			// under the old ones.
			if (mContentsPanel == null) mContentsPanel = new JPanel();
			else						mContentsPanel.removeAll();
			mContentsPanel.setLayout(new BoxLayout(mContentsPanel, BoxLayout.Y_AXIS));
			mContentsPanel.add(pSolidsTitle);
			mContentsPanel.add(Box.createVerticalStrut(5));
			mContentsPanel.add(pSolidsValues);
		}
		// --- Grey Target Listener
		@Override
		public void greyTargetChanged(PSC_TGrayTarget pGrayTarget)
		{
			// No solid Lab values stored yet: store the current ones and
			// reload the gray target from the setup
			PSC_TLab[] aLabs = mGraySetup.getLabSolids();
			// If the setup holds no solid values yet, updateDesiredValues takes its else branch
			// and stores the current fields. The target and its inks are then re-read from the
			// setup, not taken from the event argument.
			if ((aLabs == null)||(aLabs.length <= 0))
			{
				updateDesiredValues();
				mGrayTarget = mGraySetup.getGrayTarget();
				mInksInGray = mGrayTarget.getGreyInks();
			}
			
			// New grey target selected, update panel
			initValuesFromSetup();
			// The rebuilt rows were added to an already shown panel, so revalidate is needed for
			// them to appear.
			mContentsPanel.revalidate();
		}

		/**
		 * Reads every field in ink order into a new Lab array and hands it to the setup in one
		 * call. Each field's value must be a Number for the cast to work. A rejection from the
		 * setup is shown as an error or a warning, depending on the exception.
		 */
		public void updateSetupWithSolidValues()
		{
			int iNumInks = mInksInGray.length;
			PSC_TLab[] aLabs = new PSC_TLab[iNumInks];

			for (int i = 0; i < iNumInks; i++)
			{
				double l = ((Number)mSolidsLABValues.get(0).get(i).getValue()).doubleValue();
				double a = ((Number)mSolidsLABValues.get(1).get(i).getValue()).doubleValue();
				double b = ((Number)mSolidsLABValues.get(2).get(i).getValue()).doubleValue();
				aLabs[i] = new PSC_TLab(l, a, b);
			}
			try
			{
				mGraySetup.setLabSolids(aLabs);
			}
			catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
			{
				if (e.isError()) Msg.error(this, e.getLocalizedMessage());
				else Msg.warning(this, e.getLocalizedMessage());
			}
		}

		// --- Solid Ink Lab Changed Handler ---
		private class SolidInkLabChangedHandler implements PropertyChangeListener
		{
			public SolidInkLabChangedHandler()
			{
			}

			public void propertyChange(PropertyChangeEvent pEvent)
			{
				// Only the formatted field's "value" property, which changes when a value is
				// committed, leads to a setup update.
				if (pEvent.getPropertyName().equals("value"))
				{
					// Ignore if mUpdateToSetupHold is true
					if (mUpdateToSetupHold == true) return;

					// Update setup
					updateSetupWithSolidValues();
					// Update desired values property
					updateDesiredValues();
				}
			}
		}

		// --- Constructor ---
		public PS_DesiredValuesSolidProcess(int iWidth1stColumn, int iWidthPatch)
		{
			// The lists, patch types and labels must exist before initValuesFromSetup, which fills
			// and lays them out.
			super();
			setOpaque(false);

			mWidth1stColumn = iWidth1stColumn;
			mWidthPatch = iWidthPatch;

			// Create controls
			mUpdateToSetupHold = false;
			mInkLabels = new ArrayList<PS_PatchLabel>();
			mSolidsLABValues = new ArrayList<ArrayList<PS_GBSolidPatchTextField>>(3);
			mSolidsLABValues.add(new ArrayList<PS_GBSolidPatchTextField>());
			mSolidsLABValues.add(new ArrayList<PS_GBSolidPatchTextField>());
			mSolidsLABValues.add(new ArrayList<PS_GBSolidPatchTextField>());

			// Patch type per component index; the type picks the range used for each field's input
			// format.
			mPatchTypes = new eGrayPatchType[3];
			mPatchTypes[0] = eGrayPatchType.PATCHTYPE_L;
			mPatchTypes[1] = eGrayPatchType.PATCHTYPE_A;
			mPatchTypes[2] = eGrayPatchType.PATCHTYPE_B;

			// Create lab titles
			mLABLabels = new PS_Label1stColumn[3];
			mLABLabels[0] = new PS_Label1stColumn(mWidth1stColumn);
			mLABLabels[0].setText("L:");
			mLABLabels[1] = new PS_Label1stColumn(mWidth1stColumn);
			mLABLabels[1].setText("a:");
			mLABLabels[2] = new PS_Label1stColumn(mWidth1stColumn);
			mLABLabels[2].setText("b:");

			// Setup layout
			mContentsPanel = new JPanel();
			mContentsPanel.setOpaque(false);
			mContentsPanel.setLayout(new BoxLayout(mContentsPanel, BoxLayout.Y_AXIS));

			// Setup layout
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			mContentsPanel.setAlignmentX(this.LEFT_ALIGNMENT);
			add(mContentsPanel);

			// Update layout of panel
			initValuesFromSetup();
		}

		class PS_GBSolidPatchTextField extends BG_TFormattedTextField {
			/**
			 * Declared but never read or written by the code shown.
			 */
			protected EventListenerList      iChangeListeners 			 = new EventListenerList();
			
			public PS_GBSolidPatchTextField(eGrayPatchType patchType)
			{
				super();
				initFormat(patchType);
				setHorizontalAlignment(SwingConstants.RIGHT);
				// Minimum, preferred and maximum sizes are all the patch width, so each field
				// keeps its column width whatever the layout.
				Dimension dim = new Dimension(mWidthPatch, getPreferredSize().height);
				setMinimumSize(dim);
				setPreferredSize(dim);
				setMaximumSize(dim);
				// An empty entry is not accepted, so each field keeps a value for
				// updateSetupWithSolidValues to read.
				setAllowEmpty(false);
			}
			
			/**
			 * The hold flag is raised around the superclass call, so the "value" change that call
			 * fires is ignored by SolidInkLabChangedHandler.
			 */
			public void setValue(Object obj)
			{
				mUpdateToSetupHold = true;
				super.setValue(obj);
				mUpdateToSetupHold = false;
			}
			
			public void initFormat(eGrayPatchType patchType)
			{
				// Bounds for L, a and b come from the setup's Lab range, each using the matching
				// component of the minimum and maximum; the fraction digits come from the setup
				// too.
				PSC_TLabRange labRange = mGraySetup.getRange();
				int iFractionDigits = mGraySetup.getMaximumFractionDigits();
				
				BG_TDecimalRangeFormat format = new BG_TDecimalRangeFormat();
				switch (patchType)
				{
					// Any other patch type keeps a plain range format with no bounds set.
					default:
						break;
					case PATCHTYPE_TONEVALUE:
						// Tone values use a percent dot-area format over 0 to 1.0 and replace the
						// plain format.
						format = PS_TMetricFormat.getFormat(PSC_TMetric.PERCENT_DOT_AREA, new PSC_TNumericRange(0, 1.0), 0, false);
						break;
					case PATCHTYPE_L:
						format.setMinimumValue(labRange.getMinimum().getL());
						format.setMaximumValue(labRange.getMaximum().getL());
						format.setMaximumFractionDigits(iFractionDigits);
						break;
					case PATCHTYPE_A:
						format.setMinimumValue(labRange.getMinimum().getA());
						format.setMaximumValue(labRange.getMaximum().getA());
						format.setMaximumFractionDigits(iFractionDigits);
						break;
					case PATCHTYPE_B:
						format.setMinimumValue(labRange.getMinimum().getB());
						format.setMaximumValue(labRange.getMaximum().getB());
						format.setMaximumFractionDigits(iFractionDigits);
						break;
				}
				setFormat(format);
			}
		}
	}
}
