package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Panel with all adjustments options for the black curve.
 *
 */
public class PS_TAdjustmentCurvePropertiesPanel extends JPanel implements ActionListener,
		PS_IModelChangedListener {
	private static String						sLocalizationBase				= "dgceditor.prsync.setup.processcolors.curveProperties.Adjust.";	
	private static BG_TImageIcon				kAMFMTransitionIcon 			= new BG_TImageIcon("Adjust_transition_point_xs.png");		
	private static BG_TImageIcon				kAMFMTransitionIcon_NoPoint		= new BG_TImageIcon("Adjust_transition_nopoint_xs.png");		
	private static BG_TImageIcon				kLightestPrintableIcon			= new BG_TImageIcon("Adjust_minimum.png");		
	private static BG_TImageIcon				kKeep0ProcentIcon				= new BG_TImageIcon("Adjust_keep0.png");		
	private static BG_TImageIcon				kDarkestPrintableIcon			= new BG_TImageIcon("Adjust_maximum.png");		
	private static Icon							kWarningIcon 					= new BG_TImageIcon("Rule-warning");

	private JLabel								iTransitionPointLbl;
	private JLabel								iRangeCorrectionsLbl;
	
	// FM/AM Transition point
	private JLabel								iTPToneActualLbl;
	private JLabelWithFormattedDouble			iTPToneAfterAdjustment;
	private JLabel								iTPToneDesiredLbl;
	private TransitionPointEditField			iTPToneDesired;
	private JLabel								iAdjustPriorityLbl;
	private ButtonGroup							iAdjustPriority;
	private JRadioButton						iAdjust_TP;
	private JRadioButton						iAdjust_ToneScale;

	// Lightest printable point
	private JLabel								iMinimumLbl;
	private MinimumEditField							iMinimum;
	private JLabel								iKeep0Lbl;
	private Keep0EditField							iKeep0;
	
	// darkest printable point
	private JLabel								iMaximumLbl;
	private MaximumEditField							iMaximum;
	
	private JButton								iToneReversalInfoBtn;
	private JButton								iTPNotAdjustableInfoBtn ;
	
	private JLabel								iTPBelowMinimumLBL;
	private JLabel								mFMAMTransitionIconLbl;
	
	
	private PS_TCurveModel				mCurveModel;
	
	private static int 							sSizeBetweenLabelAndValue = 4;


	private Dimension							mDimLabels;
	/**
	 * Label only used to compute the preferred size of the option labels.
	 */
	private JLabel mPlaceHolderLabel;
	
	private ImageIcon	mScaledAMFMTransitionIcon;
	private ImageIcon	mScaledAMFMTransitionIcon_NoPoint;

	
	/**
	 * Label that shows a double value with the given format and takes the size
	 * of a formatted text field with the given number of columns.
	 */
	private class JLabelWithFormattedDouble extends JLabel {
		BG_TDecimalRangeFormat mFormat;
		double	mValue = 0.0;
		
		
		public JLabelWithFormattedDouble(int columns, BG_TDecimalRangeFormat format) {
			super();
			
			mFormat = format;

			// This field is created only to copy its sizes. The read-only value then lines up with
			// the editable formatted fields that use the same column count.
			BG_TFormattedTextField	label = new BG_TFormattedTextField(columns, format);
			setMinimumSize(label.getMinimumSize());
			setPreferredSize(label.getPreferredSize());
			setMaximumSize(label.getMaximumSize());
		}

		/**
		 * The text is always produced from mFormat, so the display matches the format of the edit
		 * fields.
		 */
		public void setDoubleValue(double value) {
			mValue = value;
			setText(mFormat.format(mValue));
		}
	}


	/**
	 * Edit Field classes
	 */

	private class BasicPointEditField extends BG_TFormattedTextField {
		public BasicPointEditField(BG_TDecimalRangeFormat format) {
			// All edit fields use 7 columns, so the value column has one width.
			super(7, format);
			
			addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updatePoint();
				}
			});
		}
		
		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField#commitEdit()
		 */
		@Override
		public void commitEdit() {
			// Both this commit path and the Enter action listener route to updatePoint. The
			// model's change methods can therefore receive the same value more than once for a
			// single edit.
			super.commitEdit();
			updatePoint();
		}
		
		protected void updatePoint() {
		}
	}
		
	private class TransitionPointEditField extends BasicPointEditField {
		public TransitionPointEditField(BG_TDecimalRangeFormat format) {
			super(format);
		}
		
		protected void updatePoint() {
			// Nothing happens when the TP has been set to zero and is therefore disabled.
			if ( mCurveModel.getDesiredToneTransitionPoint() <= 0.0 )
				return;
			
			// Only a Number is pushed to the model. A null or non-numeric field value leaves the
			// model unchanged.
			Object	tp = iTPToneDesired.getValue();
			if ( tp instanceof Number) {
				mCurveModel.changeDesiredToneTP(((Number)tp).doubleValue());
			}
		}
	}

	private class MinimumEditField extends BasicPointEditField {
		public MinimumEditField(BG_TDecimalRangeFormat format) {
			super(format);
		}
		
		protected void updatePoint() {
			Object minimum = iMinimum.getValue();
			if ( minimum instanceof Number) {
				mCurveModel.changeMinimumGrayLevel(((Number)minimum).doubleValue());
			}
		}
	}

	private class Keep0EditField extends BasicPointEditField {
			public Keep0EditField(BG_TDecimalRangeFormat format) {
				super(format);
			}
			
			protected void updatePoint() {
				Object keep0 = iKeep0.getValue();
				if ( keep0 instanceof Number) {
					mCurveModel.changeKeep0(((Number)keep0).doubleValue());
				}
			}
	}

	
	private class MaximumEditField extends BasicPointEditField {
		public MaximumEditField(BG_TDecimalRangeFormat format) {
			super(format);
		}
		
		protected void updatePoint() {
			Object maximum = iMaximum.getValue();
			if ( maximum instanceof Number) {
				mCurveModel.changeMaximumGrayLevel(((Number)maximum).doubleValue());
			}
		}
	}
	
	


	
	/**
	 * Build the black curve adjustment panel
	 * 
	 * @param aCurveModel	the curve model shown and edited by this panel
	 */
	public PS_TAdjustmentCurvePropertiesPanel(PS_TCurveModel aCurveModel) {
		mCurveModel = aCurveModel;
		// The listener is registered before any component exists, so a model event fired during
		// construction would reach update() while the fields are still null. initializeComponents
		// must run before update(), and update() before buildOnPanel.
		mCurveModel.addModelOptionChangeListener(this);

		initializeComponents();
		
		// Update the GUI
		update();

		buildOnPanel();
		
		setPreferredSize(PS_MeasurementFrame.kPrefSize_OptionsPanels);
	}

	
	/**
	 * Initialize all components that go into this panel
	 * 
	 */
	private void initializeComponents() {
		// These are the unscaled icons; no scaling is applied here.
		mScaledAMFMTransitionIcon = kAMFMTransitionIcon;

		mScaledAMFMTransitionIcon_NoPoint = kAMFMTransitionIcon_NoPoint;

		
		// The twelve X characters only fix a common label width, and the text is cleared
		// afterwards. Applying mDimLabels to the minimum and desired-TP labels keeps the value
		// columns of both sections aligned.
		mPlaceHolderLabel = new JLabel("XXXXXXXXXXXX");
		mDimLabels = mPlaceHolderLabel.getPreferredSize();
		mPlaceHolderLabel.setMinimumSize(mDimLabels);
		mPlaceHolderLabel.setMaximumSize(mDimLabels);
		mPlaceHolderLabel.setPreferredSize(mDimLabels);
		mPlaceHolderLabel.setText("");


		
		// FM/AM Icon
		mFMAMTransitionIconLbl = createIconLabel(mScaledAMFMTransitionIcon);
		

		// Tone reversal warning button
		iToneReversalInfoBtn = new JButton(kWarningIcon);
		iToneReversalInfoBtn.setPreferredSize(new Dimension(24, 24));
		iToneReversalInfoBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				double suggestedMaximum = mCurveModel.getSuggestedMaximum();
				
				String title = getLocalizedString("WARNING_TONEREVERSALSOLIDS_TITLE");
				String message = getLocalizedString("WARNING_TONEREVERSALSOLIDS_LINE1") + "\n" +
						getLocalizedString("WARNING_TONEREVERSALSOLIDS_LINE2") + " " +
						mCurveModel.getToneFormat().format(suggestedMaximum);
						
				
				Msg.warn(iToneReversalInfoBtn, title, message);
			}
		});
		
		// TP not adjustable warning button
		iTPNotAdjustableInfoBtn  = new JButton(kWarningIcon);
		iTPNotAdjustableInfoBtn.setPreferredSize(new Dimension(24, 24));
		iTPNotAdjustableInfoBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				double lightestPointTone = mCurveModel.getToneValueLightestPoint_Abs();
				double tpTone= mCurveModel.getToneValueTransitionPoint();

				String title = PS_TAdjustmentCurvePropertiesPanel.this.getLocalizedString("WARNING_FMNOTADJUSTABLE_TITLE");
				String message = PS_TAdjustmentCurvePropertiesPanel.this.getLocalizedString("WARNING_FMNOTADJUSTABLE_LINE1") + 
						" (" +  PS_TAdjustmentCurvePropertiesPanel.this.mCurveModel.getToneValueFormat().format(lightestPointTone)+ ")" + "\n" +
						PS_TAdjustmentCurvePropertiesPanel.this.getLocalizedString("WARNING_FMNOTADJUSTABLE_LINE2") +
						" (" +  PS_TAdjustmentCurvePropertiesPanel.this.mCurveModel.getToneValueFormat().format(tpTone)+ ")" + "\n" +
						PS_TAdjustmentCurvePropertiesPanel.this.getLocalizedString("WARNING_VERIFYMEASUREVIEW");
				
				
				Msg.warn(iTPNotAdjustableInfoBtn , title, message);
			}
		});
		
		
		// Below minimum label
		iTPBelowMinimumLBL = new JLabel(getLocalizedString("INFO_TPBELOWMINIMUM")+ " (" + 
				mCurveModel.getGrayValueTransitionPoint() + ")" +
				PS_TAdjustmentCurvePropertiesPanel.this.getLocalizedString("Minimum"));
		iTPBelowMinimumLBL.setVisible(false);
		

		// Label "Range corrections:"
		iRangeCorrectionsLbl = new JLabel("<html><u>" + getLocalizedString("RangeCorrections") + "</u></html>");
		iRangeCorrectionsLbl.setForeground(Color.blue);

		// Label FM/AM
		iTransitionPointLbl = new JLabel("<html><u>" + getLocalizedString("AdjustPriorFMRange") + "</u></html>");
		iTransitionPointLbl.setForeground(Color.blue);
		
		// Label Adjustment priority:
		iAdjustPriorityLbl = new JLabel(getLocalizedString("AdjustPriority") + ":");

		// Adjust prior for FM range
		iAdjust_TP = new JRadioButton(getLocalizedString("AdjustPriorFMRange"), false);
		iAdjust_TP.setOpaque(false);
		iAdjust_TP.setEnabled(!mCurveModel.isReadOnly());
		
		// Adjust prior for Tone scale (abort adjusting FM)
		iAdjust_ToneScale = new JRadioButton(getLocalizedString("AdjustPriorToneScale"), false);
		iAdjust_ToneScale.setOpaque(false);
		iAdjust_ToneScale.setEnabled(!mCurveModel.isReadOnly());
		
		// group the radio buttons.
		iAdjustPriority = new ButtonGroup();
		iAdjustPriority.add(iAdjust_TP);
		iAdjustPriority.add(iAdjust_ToneScale);
		
		// This panel handles the action events of the radio buttons
		iAdjust_TP.addActionListener(this);
		iAdjust_ToneScale.addActionListener(this);
		
		
		// Labels and text field for the transition point
		iTPToneActualLbl = new JLabel(getLocalizedString("TPActual") + ":");
		// Five columns give this label the width of a 5-column formatted field.
		iTPToneAfterAdjustment = new JLabelWithFormattedDouble(5, mCurveModel.getToneFormat());
		iTPToneDesiredLbl = new JLabel(getLocalizedString("TPDesired") + ":");
		iTPToneDesired = new TransitionPointEditField(mCurveModel.getToneFormat());
		iTPToneDesired.setEnabled(!mCurveModel.isReadOnly());
		// This runs before iMinimum, iKeep0 and iMaximum are created. It only touches the
		// transition-point controls, the warning button, the icon label and the below-minimum
		// label, so those must all be built above this line.
		updateTransitionPoint(true);
				
		// Label and text field for Lightest printable point
		iMinimumLbl = new JLabel(getLocalizedString("Minimum") + ":");
		iMinimum = new MinimumEditField(mCurveModel.getGrayLevelFormat());
		iMinimum.setEnabled(!mCurveModel.isReadOnly());
		updateLightestPoint();

		// Label and text field "keep 0%"
		iKeep0Lbl = new JLabel(getLocalizedString("keep0") + ":");
		iKeep0 = new Keep0EditField(mCurveModel.getToneFormat());
		iKeep0.setEnabled(!mCurveModel.isReadOnly());
		updateKeep0();

		// Label and text field Darkest printable point
		iMaximumLbl = new JLabel(getLocalizedString("Maximum") + ":");
		iMaximum = new MaximumEditField(mCurveModel.getGrayLevelFormat());
		iMaximum.setEnabled(!mCurveModel.isReadOnly());
		updateDarkestPoint();
		
		
		// The setEnabled calls above already use isReadOnly. This block disables the same controls
		// again; iKeep0 and iTPToneDesired were each disabled at creation.
		if (mCurveModel.isReadOnly()) {
			iTPToneDesired.setEnabled(false);
			iAdjust_TP.setEnabled(false);
			iAdjust_ToneScale.setEnabled(false);
				
			iMinimum.setEnabled(false);
			iMaximum.setEnabled(false);
		}
	}
	
	
	/**
	 * Simply an helper function to condense an long sequence of source code
	 * 
	 * @param aPanel	the panel to add the separator to
	 * @param aGBConst	the constraints, moved to the next row
	 */
	private void addSeparator(JPanel aPanel, GridBagConstraints aGBConst) {
		// --- Horizontal separator ---
		aGBConst.gridx = 0;
		aGBConst.gridy++;
		aGBConst.gridwidth = GridBagConstraints.REMAINDER;
		aGBConst.weightx = 1;
		aGBConst.fill = GridBagConstraints.HORIZONTAL;

		JSeparator lSeparator = new JSeparator();
		lSeparator.setForeground(PS_MeasurementFrame.kPanelBorderColor);
		aPanel.add(lSeparator, aGBConst);
		// fill, weightx and gridwidth are restored, but the caller's insets and gridx = 0 are kept
		// for the following row.
		aGBConst.fill = GridBagConstraints.NONE;
		aGBConst.weightx = 0;
		aGBConst.gridwidth = 1;
	}
	
	
	/**
	 * Creates a label of fixed width 40 showing the given icon.
	 * 
	 * @param aIcon	the icon to show
	 * @return the icon label
	 */
	private JLabel createIconLabel(Icon aIcon) {
		// The width is fixed at 40 regardless of the icon, so the icon column has a constant
		// width; the height follows the icon.
		Dimension iconDim = new Dimension(40, aIcon.getIconHeight());
		JLabel anIconLbl = new JLabel(aIcon);
		anIconLbl.setIconTextGap(0);
		anIconLbl.setAlignmentX((float) 2.0);
		anIconLbl.setPreferredSize(iconDim);
		return anIconLbl;
	}
	

	/**
	 * Builds and returns a panel with the option buttons for single color adjustment
	 * 
	 * @return JPanel with options buttons
	 */
	private JPanel createAdjustmentOptionsPanel() {
		JPanel opPanel = new JPanel();		
		opPanel.setLayout(new GridBagLayout());

		opPanel.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();

		// First row: Lightest printable
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;

			
		gbc.gridwidth = 1;
		gbc.insets = new Insets(4, 0, 0, 0);
		iMinimumLbl.setPreferredSize(mDimLabels);
		opPanel.add(iMinimumLbl, gbc);
		// The left inset puts a gap of sSizeBetweenLabelAndValue pixels between each label and its
		// value.
		gbc.insets = new Insets(4, sSizeBetweenLabelAndValue, 0, 0);
		gbc.gridx++;
		opPanel.add(iMinimum, gbc);
		gbc.gridx++;
		gbc.insets = new Insets(4, 0, 0, 0);
		gbc.anchor = GridBagConstraints.EAST;
		opPanel.add(createIconLabel(kLightestPrintableIcon), gbc);
		gbc.anchor = GridBagConstraints.WEST;


		// Second row: keep 0%
		gbc.insets = new Insets(4, 0, 0, 0);
		gbc.gridy++;
		gbc.gridx = 0;
		opPanel.add(iKeep0Lbl, gbc);
		gbc.insets = new Insets(4, sSizeBetweenLabelAndValue, 0, 0);
		gbc.gridx++;
		opPanel.add(iKeep0, gbc);
		gbc.gridx++;
		gbc.insets = new Insets(4, 0, 0, 0);
		gbc.anchor = GridBagConstraints.EAST;
		opPanel.add(createIconLabel(kKeep0ProcentIcon), gbc);
		gbc.anchor = GridBagConstraints.WEST;


		// Horizontal separator
		gbc.insets = new Insets(8, 0, 4, 0);
		addSeparator(opPanel, gbc);


		// Third row: Darkest printable color
		gbc.gridy++;
		gbc.gridx = 0;
		opPanel.add(iMaximumLbl, gbc);
		gbc.insets = new Insets(0, sSizeBetweenLabelAndValue, 0, 0);
		gbc.gridx++;
		opPanel.add(iMaximum, gbc);
		gbc.gridx++;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.anchor = GridBagConstraints.EAST;
		opPanel.add(createIconLabel(kDarkestPrintableIcon), gbc);
		gbc.anchor = GridBagConstraints.WEST;
		
		
		// 'filler'
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0d;
		gbc.weighty = 1.0d;
		opPanel.add(new JLabel(""), gbc);

		return opPanel;
	}
	
	/**
	 * Builds and returns a panel with the option buttons to adjust the transition point
	 * from FM to AM printing
	 * 
	 * @return JPanel with options buttons
	 */
	private JPanel createTransitionPointPanel() {
		JPanel opPanel = new JPanel();		
		opPanel.setLayout(new GridBagLayout());

		opPanel.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();

		// Row: Icon FM  / Transition Point
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;

		// Icon
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridx = 2;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		// The icon spans four rows starting at column 2, so the rows below use only columns 0 and
		// 1.
		gbc.gridheight = 4;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		opPanel.add(mFMAMTransitionIconLbl, gbc);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		

		// Below minimum
		gbc.insets = new Insets(4, 0, 0, 0);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		opPanel.add(iTPBelowMinimumLBL, gbc);
		
		
		// Transition point
		gbc.insets = new Insets(4, 0, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		// The gridy is not advanced, so the desired-TP row shares row 1 with the below-minimum
		// label. This works because setControllsTPBelowMinimum never shows both at the same time.
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		iTPToneDesiredLbl.setPreferredSize(mDimLabels);
		opPanel.add(iTPToneDesiredLbl, gbc);
		gbc.insets = new Insets(4, sSizeBetweenLabelAndValue, 0, 0);
		gbc.gridx++;
		opPanel.add(iTPToneDesired, gbc);
		
		
		// Adjust priority / button Adjust FM
		gbc.insets = new Insets(8, 0, 0, 0);
		gbc.gridy++;

		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0d;
		opPanel.add(iAdjustPriorityLbl, gbc);
		gbc.insets = new Insets(8, sSizeBetweenLabelAndValue, 0, 0);
		gbc.gridx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		opPanel.add(iAdjust_TP, gbc);

		// Button  Adjust Tone scale
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;

		gbc.gridx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, sSizeBetweenLabelAndValue, 0, 0);
		opPanel.add(iAdjust_ToneScale, gbc);

		// Actual TP (after adjustment)
		gbc.gridy++;
		
		gbc.gridx = 0;
		gbc.insets = new Insets(8, 0, 0, 0);
		opPanel.add(iTPToneActualLbl, gbc);
		gbc.insets = new Insets(8, sSizeBetweenLabelAndValue, 0, 0);
		gbc.gridx++;
		opPanel.add(iTPToneAfterAdjustment, gbc);
		
		// 'filler'
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0d;
		gbc.weighty = 1.0d;
		opPanel.add(new JLabel(""), gbc);
		
		return opPanel;
	}
	
	/**
	 * Build the panel
	 * 
	 */
	private void buildOnPanel() {
		// Setup the layout manager for this panel
		setOpaque(false);
		// The top inset of 20 pixels leaves room above the first section.
		setBorder(BorderFactory.createEmptyBorder(20, 0, 5, 5));

		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill  = GridBagConstraints.HORIZONTAL;
		
		// First line (Screen Info)
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(10, 0, 0, 0);
		
		
		javax.swing.JComponent card;
		ExpandingPanel			expandingPanel;
		MatteBorder 			matteBorder;
		EmptyBorder	 			emptyBorder;
		CompoundBorder 			wrappedBorder;
		
		matteBorder = new MatteBorder(1,1,1,1,PS_MeasurementFrame.kPanelBorderColor); 
		emptyBorder = new EmptyBorder(5,5,5,5);
		wrappedBorder = new CompoundBorder(matteBorder, emptyBorder);

		// Row: screen info 
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		
		// The screen info section appears only for a non-empty screen name. getScreenName() must
		// not return null here.
		if ( !mCurveModel.getScreenInfo().getScreenName().isEmpty() ) {
			card = new PS_TScreenInfoComponent(mCurveModel.getScreenInfo());
			card.setBorder(wrappedBorder);
			String title = "<html>" + Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.ScreenInfo") + "</html>";
			expandingPanel = new ExpandingPanel(title, card, true, false, false);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			add(expandingPanel, gbc);
			gbc.gridy++;
		}

		// Row: Range corrections
		card = createAdjustmentOptionsPanel();
		card.setBorder(wrappedBorder);
		String rangeColTitle = "<html>" + getLocalizedString("RangeCorrections") + "</html>";
		final ExpandingPanel adjustmentOptionsPaneltEPanel = new ExpandingPanel(rangeColTitle, card, true, false, false);
		
		
		adjustmentOptionsPaneltEPanel.getCollapseButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The zoom event is sent only when the click leaves the section collapsed;
				// expanding sends nothing.
				if (adjustmentOptionsPaneltEPanel.isCollapsed()) {
					mCurveModel.modelOptionChanged("PropType_ZoomGraphChanged",
						new Boolean(true)); 
				}
			}
		});
				
		add(adjustmentOptionsPaneltEPanel, gbc);

		// Tone reversal warning button
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 0, 0, 0);
		gbc.fill  = GridBagConstraints.NONE;
		add(iToneReversalInfoBtn, gbc);
		
		// Transition point
		gbc.insets = new Insets(10, 0, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill  = GridBagConstraints.HORIZONTAL;
		// The transition-point section is only laid out when the FM screen step is positive. Its
		// components are still created and updated by update() in every case.
		if ( mCurveModel.getScreenInfo().getFMScreenStep() > 0.0 ) {
			card = createTransitionPointPanel();
			card.setBorder(wrappedBorder);
			String aTitle = "<html>" + getLocalizedString("AdjustPriorFMRange") + "</html>";
			final ExpandingPanel transitionPointPanelEPanel = new ExpandingPanel(aTitle, card, true, false, false);

			transitionPointPanelEPanel.getCollapseButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (transitionPointPanelEPanel.isCollapsed()){
						mCurveModel.modelOptionChanged("PropType_ZoomGraphChanged",
								new Boolean(true)); 
					}
				}
			});


			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			add(transitionPointPanelEPanel, gbc);
			
			// TP not adjustable warning button
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.NORTHEAST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 0, 0, 0);
			gbc.fill  = GridBagConstraints.NONE;
			add(iTPNotAdjustableInfoBtn, gbc);
			
			gbc.insets = new Insets(10, 0, 0, 0);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill  = GridBagConstraints.HORIZONTAL;
		}
		
		// --- Stretcher ---
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0d;
		gbc.weighty = 1.0d;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.anchor = GridBagConstraints.NORTHWEST;

		add(new JLabel(""), gbc);
	}
	
	
	/**
	 * Update all the GUI components that are effected by any change
	 * to the measure or the options
	 */
	private void update() {
		// This order does not matter to the shown code, because each step reads only the model and
		// writes its own controls.
		checkIfToneReversal();
		updateTransitionPoint(false);
		updateLightestPoint();
		updateKeep0();
		updateDarkestPoint();
	}
	
	private void setControllsTPBelowMinimum(boolean enabled) {
		if (enabled) {
			// The tone scale priority is forced so that the hidden radio buttons still reflect a
			// consistent choice.
			iAdjust_ToneScale.setSelected(true);
			mFMAMTransitionIconLbl.setIcon(mScaledAMFMTransitionIcon_NoPoint);
			// The two format arguments are the transition point gray value and the current minimum
			// gray level, both formatted with the gray level format.
			iTPBelowMinimumLBL.setText(Loc.translate(sLocalizationBase + "INFO_TPBELOWMINIMUM", 
					mCurveModel.getGrayLevelFormat().format(mCurveModel.getGrayValueTransitionPoint()),
					mCurveModel.getGrayLevelFormat().format(mCurveModel.getMinimumGrayLevel())
				));
			iTPBelowMinimumLBL.setVisible(true);
			iAdjustPriorityLbl.setVisible(false);
			iAdjust_ToneScale.setVisible(false);
			iAdjust_TP.setVisible(false);
			iTPToneDesiredLbl.setVisible(false);
			iTPToneDesired.setVisible(false);
			iTPToneActualLbl.setVisible(false);
			iTPToneAfterAdjustment.setVisible(false);
		}
		else {
			iTPBelowMinimumLBL.setVisible(false);
			iAdjustPriorityLbl.setVisible(true);
			iAdjust_ToneScale.setVisible(true);
			iAdjust_TP.setVisible(true);
			iTPToneDesiredLbl.setVisible(true);
			iTPToneDesired.setVisible(true);
			iTPToneActualLbl.setVisible(true);
			iTPToneAfterAdjustment.setVisible(true);
		}
	}
	
	/**
	 * Update Transition point editbox
	 * 
	 * @param onInit	this methods is executed during initialization part of this class
	 */
	public void updateTransitionPoint(boolean onInit) { 
		// Values should be displayed for tone scale, not screen scale
		if (!mCurveModel.isTPAdjustable()) {
			iTPNotAdjustableInfoBtn.setVisible(true); 
			mFMAMTransitionIconLbl.setIcon(mScaledAMFMTransitionIcon_NoPoint);
			// A programmatic setSelected on a radio button does not fire an ActionEvent. The model
			// is therefore not changed through actionPerformed, and only user clicks reach
			// changeExtendedHLRange.
			iAdjust_ToneScale.setSelected(true);
			iAdjust_TP.setEnabled(false);
			iTPToneDesired.setEnabled(false);
			// Even when not adjustable, both fields show the adjusted transition point, so the
			// desired and actual values match.
			iTPToneDesired.setValue(mCurveModel.getAdjustedToneTransitionPoint());
			iTPToneAfterAdjustment.setDoubleValue(mCurveModel.getAdjustedToneTransitionPoint());					
			return;
		}
		else {
			iTPNotAdjustableInfoBtn.setVisible(false); 
		}
			
		
		boolean isTPBelowMinimum = mCurveModel.isTPBelowMinimum();
		setControllsTPBelowMinimum(isTPBelowMinimum);
		// No further work
		if(isTPBelowMinimum) {
			return;
		}
		
		if (mCurveModel.getSingleChannelModel().hasTwoModPoints() ) {
			mFMAMTransitionIconLbl.setIcon(mScaledAMFMTransitionIcon);
			// The selected radio button follows the model's extended range state, so a refresh
			// never leaves a stale choice.
			if ( mCurveModel.hasExtendedShapeRange(true)) {
				iAdjust_TP.setSelected(true);
			} else {
				iAdjust_ToneScale.setSelected(true);
			}
			iTPToneDesired.setVisible(true);
			// For an editable model, the desired-TP field is re-enabled here after an earlier
			// call may have disabled it in the not-adjustable or single-point branch.
			iAdjust_TP.setEnabled(!mCurveModel.isReadOnly());
			iTPToneDesired.setEnabled(!mCurveModel.isReadOnly());
			iTPToneDesired.setValue(mCurveModel.getDesiredToneTransitionPoint());
		} 
		else {
			mFMAMTransitionIconLbl.setIcon(mScaledAMFMTransitionIcon_NoPoint);
			iAdjust_ToneScale.setSelected(true);
			iAdjust_TP.setEnabled(false);
			iTPToneDesired.setEnabled(false);
			iTPToneDesired.setVisible(false);
		}
		
		// The actual TP display is refreshed on every path that gets this far, whether or not a
		// second modulation point exists.
		double ToneTP = mCurveModel.getAdjustedToneTransitionPoint();
		iTPToneAfterAdjustment.setDoubleValue(ToneTP);					
	}



	
	/**
	 * The panel is registered only on the two radio buttons, so other sources are ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if ( e.getSource() == iAdjust_TP ) {
			mCurveModel.changeExtendedHLRange(true);
		} 
		else if ( e.getSource() == iAdjust_ToneScale ) {
			mCurveModel.changeExtendedHLRange(false);
		}
	}
	
	/**
	 * Update lightest point editbox
	 */
	public void updateLightestPoint() { 
		iMinimum.setValue(mCurveModel.getMinimumGrayLevel());
	}
	
	public void updateKeep0() {
		iKeep0.setValue(mCurveModel.getKeep0());
	}

	public void updateDarkestPoint() {
		iMaximum.setValue(mCurveModel.getMaximumGrayLevelFromUser());
	}

	private static double kAllowedMaxError = 0.005;
	
	/**
	 * Check if there is a tone reversal, and if, make the related warning button visible
	 * 
	 * @return true	if a tone reversal exist
	 */
	public boolean checkIfToneReversal() {

		// Check for tone reversal
		if ( mCurveModel.hasToneReversal() ) {
			// Check if the warning button should get marked as active - check the GUI when the
			// current maximum gray level compared to the suggested value
			double diff = Math.abs(mCurveModel.getSuggestedMaximum() - 
										mCurveModel.getMaximumGrayLevelFromUser());
			// This is a tolerance, so small rounding differences do not raise the warning. For
			// example, suggested 0.950 and user 0.953 gives a diff of 0.003 and the button stays
			// hidden; suggested 0.950 and user 0.960 gives a diff of 0.010 and the button is
			// shown.
			if (diff > kAllowedMaxError) {
					iToneReversalInfoBtn.setVisible(true);					
					return true;
			}
		}
		iToneReversalInfoBtn.setVisible(false);
		return false;
	}
	


	/**
	 * Helper function which only calls <code>Loc.translate()</code>, but adds the prefix
	 * of this panel's keys.
	 * 
	 * @param aTxt	the text without prefix to localize
	 * @return the translated text
	 * @see com.ralletor.bg.core.server.Localization.Loc#translate(java.lang.String)
	 */
	private String getLocalizedString(String aTxt) {
		// Every key of this panel shares sLocalizationBase as its prefix.
		return Loc.translate(sLocalizationBase + aTxt);
	}


	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.dgc.editor.PS_IModelChangedListener#modelOptionChanged(java.lang.String, java.lang.Object)
	 */
	@Override
	public void modelOptionChanged(String aPropType, Object aValue) {
		// The zoom event is skipped because this panel fires it itself when a section is
		// collapsed, and that must not trigger a full refresh. aPropType must not be null.
		if (!aPropType.equals("PropType_ZoomGraphChanged"))
			update();
	}
}
