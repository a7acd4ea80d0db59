/*
 * Shows one color channel of a PS_TChannelModel: its screen information, its lightest and darkest
 * printable dot values and, when the screen has an FM step, its transition point. The user can
 * edit the lightest dot and the desired transition point. The constructor creates all widgets,
 * fills them from the model and then lays them out in collapsible sections, and the layout methods
 * expect the widgets to exist already. Edits go into the model through its setters; the display is
 * refreshed when the model calls modelOptionChanged, which reruns update for every option except
 * the zoom-graph one.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Dimension;
import java.awt.Font;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * <p>The {@link PS_TMeasuredCurvePropertiesPanel} class displays the properties status of a specific
 * process color. Editing is sometimes possible to display the correction process.</p>
 */
public class PS_TMeasuredCurvePropertiesPanel
	extends JPanel
	implements ActionListener,
	           PS_IModelChangedListener
{

	/**
	 * Prefix for every localization key; getLocalizedString appends the short key to it.
	 */
	private static String   sLocalizationBase             = "dgceditor.prsync.setup.processcolors.curveProperties.";

	/**
	 * Shared by all instances; the transition point icon label switches between this icon and the
	 * no-point icon below.
	 */
	private static BG_TImageIcon kAMFMTransitionIcon        = new BG_TImageIcon("Adjust_transition_point_xs.png");
	private static BG_TImageIcon kAMFMTransitionIcon_NoPoint= new BG_TImageIcon("Adjust_transition_nopoint_xs.png");
	private static Icon          kWarningIcon               = new BG_TImageIcon("Rule-warning");

	private JLabel iColorName;

	private PS_TScreenInfoComponent  iScreenInfoComponent;


	private JLabel                   iTPToneValueLbl;
	/**
	 * Read-only display of the transition point's tone value; its format is swapped by
	 * updatePrintUnits.
	 */
	private JLabelWithFormattedDouble iTPToneValue;

	private JLabel                   iTPToneLblDesired;
	private JLabelWithFormattedDouble iTPToneMeasurement;
	private JLabelWithFormattedDouble iTPToneAfterAdjustment;
	/**
	 * The only editable transition point field; it is enabled only when the model is writable and
	 * the optimal radio button is not selected.
	 */
	private TransitionPointEditField  iTPToneDesired;

	/**
	 * The checkbox state is set by updateTransitionPoint from the model, and a user click is
	 * handled in actionPerformed.
	 */
	private JCheckBox                iAdjustFMRange;
	private ButtonGroup              iAdjustTP;
	private JRadioButton			 iAdjustTP_Optimal;
	private JRadioButton			 iAdjustTP_UserDefined;

	/**
	 * Created in initializeComponents but filled with its rows in createTransitionPointPanel; it
	 * is shown only when the channel has two modulation points and the transition point is
	 * adjustable.
	 */
	private JPanel                   mFMRangeOptions;

	private JLabel                   iLPDToneLbl;
	private LightestPrintableDotEditField  iLPDToneEdit;

	private JLabel                   iLPDToneValueLbl;
	private LightestPrintableDotEditField  iLPDToneValueEdit;

	private JLabel                   iDPDToneLbl;
	private JLabelWithFormattedDouble iDPDToneFound;

	private JLabel                   iDPDDensityLbl;
	private JLabelWithFormattedDouble iDPDDensityMeasured;

	private JLabel                   iDPDDensity100pLbl;
	private JLabelWithFormattedDouble iDPDDensity100pMeasured;

	private JButton                  iToneReversalInfoBtn; /* for visibility of warning on the process colors */
	private JButton                  iTPNotAdjustableInfoBtn;

	/**
	 * Shows the icon with points or without points, chosen by updateTransitionPoint.
	 */
	private JLabel                   mFMAMTransitionIconLbl;

	/**
	 * The single source of every displayed value and the target of every edit; it is also the
	 * event source this panel registers with.
	 */
	private PS_TChannelModel            iChannelModel;

	/**
	 * Left inset in pixels between a label column and its value column in each section grid.
	 */
	private static int               sSizeBetweenLabelAndValue = 4;

	/**
	 * Tells the shared edit field classes which model setter their updatePoint must call;
	 * EDITFIELD_GRAYLEVEL has no case in either switch, so such a field would do nothing.
	 */
	private enum EEditFieldTypes
	{
		EDITFIELD_GRAYLEVEL,
		EDITFIELD_TONE,
		EDITFIELD_TONEVALUE
	}

	/**
	 * Fixed width for the first-column labels, so that the lightest and darkest sections line up.
	 */
	private Dimension mDimLabels;
	private JLabel     mPlaceHolderLabel;
	/** scaled FM+AM dithering point display icon, which shows where are the two transition points */
	private ImageIcon  mScaledAMFMTransitionIcon;
	/**
	 * Assigned the unscaled static icons in initializeComponents.
	 */
	private ImageIcon  mScaledAMFMTransitionIcon_NoPoint;

	/**
	 * Registers as a listener before building, so model changes made while widgets are created
	 * would call update on fields that may still be null.
	 */
	public PS_TMeasuredCurvePropertiesPanel(PS_TChannelModel pChannelModel)
	{
		iChannelModel = pChannelModel;
		iChannelModel.addModelOptionChangeListener(this);

		// Builds the widgets and fills them once; update then fills them again with the print unit
		// formats applied.
		initializeComponents();
		update();

		// Layout comes last because it places the widgets created above and reads the model's
		// screen info to decide which sections exist.
		buildOnPanel();

		setPreferredSize(PS_MeasurementFrame.kPrefSize_OptionsPanels);
	}

	/**
	 * Creates every widget and fills it from the model in groups: transition point, lightest dot,
	 * darkest dot. Read-only models get all editable controls disabled at the end.
	 */
	private void initializeComponents()
	{
		/* Assign the AM+FM dithering point display icons to the scaled dithering point display icons */
		mScaledAMFMTransitionIcon = kAMFMTransitionIcon;
		mScaledAMFMTransitionIcon_NoPoint = kAMFMTransitionIcon_NoPoint;

		// The label is measured with 18 X characters to get a fixed width, and the text is then
		// cleared; only the measured size is reused, through mDimLabels.
		mPlaceHolderLabel = new JLabel( "XXXXXXXXXXXXXXXXXX");
		mDimLabels = mPlaceHolderLabel.getPreferredSize();
		mPlaceHolderLabel.setMinimumSize(mDimLabels);
		mPlaceHolderLabel.setMaximumSize(mDimLabels);
		mPlaceHolderLabel.setPreferredSize( mDimLabels);
		mPlaceHolderLabel.setText(""); // no need to show it


		// Starts with the icon that has points; updateTransitionPoint, called further down,
		// replaces it as needed.
		mFMAMTransitionIconLbl = new JLabel( mScaledAMFMTransitionIcon);
		mFMAMTransitionIconLbl.setIconTextGap(0);

		iColorName = new JLabel(iChannelModel.getChannelNameUI());
		Font font = iColorName.getFont();
		Font bold = new Font(font.getFontName(), Font.BOLD, font.getSize());
		iColorName.setFont(bold);

		/* Display a graphical warning, if tone reversal was detected */
		iToneReversalInfoBtn = new JButton( kWarningIcon);
		iToneReversalInfoBtn.setPreferredSize( new Dimension(24,24));
		// The tone reversal warning is fixed text; the button's visibility is managed by
		// checkIfToneReversal.
		iToneReversalInfoBtn.addActionListener(new ActionListener() {
			@Override
			public	void actionPerformed(ActionEvent e)  {
				String TitleText = getLocalizedString("WARNING_TONEREVERSALSOLIDS_TITLE");
				String MessageText_Line1 = getLocalizedString("WARNING_TONEREVERSALSOLIDS_LINE1");
				Msg.warn(iToneReversalInfoBtn, TitleText, MessageText_Line1);
			}
		});


		iTPNotAdjustableInfoBtn = new JButton( kWarningIcon);
		iTPNotAdjustableInfoBtn.setPreferredSize( new Dimension(24, 24));
		// Reads the model on each click, so the two formatted numbers in the message are current
		// rather than values from build time.
		iTPNotAdjustableInfoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent pArg0) {
				double ToneValueLP          = 0.0;
				double ToneValueTransitionPt= 0.0;
				String TitleText = getLocalizedString("WARNING_FMNOTADJUSTABLE_TITLE");
				String MessageText_Line1;

				ToneValueLP             = iChannelModel.getToneValueLightestPoint_Abs();
				ToneValueTransitionPt   = iChannelModel.getCalculationData().getToneValueTransitionPoint_Abs();

				MessageText_Line1 = getLocalizedString("WARNING_FMNOTADJUSTABLE_LINE1");
				// Each number is formatted with the model's tone value format and wrapped in
				// parentheses, and a newline separates the two sentences.
				MessageText_Line1 += " ("+iChannelModel.getToneValueFormat().format(ToneValueLP) + ")\n";
				MessageText_Line1 += getLocalizedString("WARNING_FMNOTADJUSTABLE_LINE2");
				MessageText_Line1 += " ("+iChannelModel.getToneValueFormat().format(ToneValueTransitionPt) + ")";
				Msg.warn(iTPNotAdjustableInfoBtn, TitleText, MessageText_Line1);
			}
		});

		// The same screen info object later decides whether the screen section is added at all,
		// based on an empty screen name.
		iScreenInfoComponent = new PS_TScreenInfoComponent(iChannelModel.getScreenInfo());

		BG_TDecimalRangeFormat AbsPrintValueFormat = iChannelModel.getAbsPrintUnitFormat();
		String AbsPrintValueName = iChannelModel.getAbsPrintUnitName();

		mFMRangeOptions = new JPanel();
		mFMRangeOptions.setOpaque(false);
		mFMRangeOptions.setLayout(new GridBagLayout());
		{
			String TPToneValueLblStr;

			// With an absolute metric the label shows the lightest density text; otherwise it
			// shows the transition point tone value text.
			String MetricStr = iChannelModel.getMetric().isAbsolute()?
							getLocalizedString("LightestDensity") : getLocalizedString("TPToneValue");
			TPToneValueLblStr = MetricStr + ":";
			iTPToneValueLbl = new JLabel(TPToneValueLblStr);

			iTPToneValue = new JLabelWithFormattedDouble( iChannelModel.getToneValueFormat());

			iAdjustFMRange = new JCheckBox( getLocalizedString("AdjustTPLabel"));
			iAdjustFMRange.setOpaque(false);

			iTPToneLblDesired = new    JLabel(getLocalizedString("TransitionPointDesired")+":");
			iTPToneMeasurement = new JLabelWithFormattedDouble( iChannelModel.getToneFormat());
			// Uses 5 digits for sizing instead of the default 7.
			iTPToneAfterAdjustment = new JLabelWithFormattedDouble( 5, iChannelModel.getToneFormat());
			iTPToneDesired = new TransitionPointEditField( iChannelModel.getToneFormat(), EEditFieldTypes.EDITFIELD_TONE);

			iAdjustTP_Optimal		= new JRadioButton(getLocalizedString("AdjustTP_Optimal"), false);
			iAdjustTP_Optimal.setOpaque(false);
			iAdjustTP_UserDefined	= new JRadioButton(getLocalizedString("AdjustTP_UserDefined"), false);
			iAdjustTP_UserDefined.setOpaque(false);
			// Grouping makes the two choices mutually exclusive; both start unselected until
			// updateTransitionPoint selects one.
			iAdjustTP = new ButtonGroup();
			iAdjustTP.add(iAdjustTP_Optimal);
			iAdjustTP.add(iAdjustTP_UserDefined);

			// All three controls share this panel's actionPerformed, which tells them apart by
			// event source.
			iAdjustFMRange.addActionListener(this);
			iAdjustTP_Optimal.addActionListener(this);
			iAdjustTP_UserDefined.addActionListener(this);

			// Passing true may make the model search for the optimal transition point tone while
			// the panel is being built; the later call from update passes false.
			updateTransitionPoint(true);
		}

		{
			String LightestPrintableDotLblStr;

			iLPDToneLbl = new JLabel( getLocalizedString("LightestTone") + ":");

			/* Label depends on whether the metric is absolute (density) or a tone value */
			String LightestPointMetricStr = iChannelModel.getMetric().isAbsolute()?
											getLocalizedString("LightestDensity") : getLocalizedString("LightestToneValue");
			LightestPrintableDotLblStr = LightestPointMetricStr + ":";
			iLPDToneValueLbl = new JLabel(LightestPrintableDotLblStr);

			iLPDToneEdit = new LightestPrintableDotEditField( iChannelModel.getToneFormat(), EEditFieldTypes.EDITFIELD_TONE);
			// The same field class serves both rows; the enum value selects which model setter
			// updatePoint calls.
			iLPDToneValueEdit = new LightestPrintableDotEditField( iChannelModel.getToneValueFormat(), EEditFieldTypes.EDITFIELD_TONEVALUE);

			// Needs both edit fields created above, because it sets both values.
			updateLightestPoint();
		}

		{
			iDPDToneLbl = new JLabel( getLocalizedString("DarkestTone") + ":");

			iDPDDensityLbl = new JLabel( getLocalizedString("DarkestToneDensity") + " " + AbsPrintValueName);

			iDPDDensity100pLbl = new JLabel( AbsPrintValueName + " " + getLocalizedString("100pToneDensity"));

			iDPDToneFound = new JLabelWithFormattedDouble( iChannelModel.getToneFormat());
			iDPDDensityMeasured = new JLabelWithFormattedDouble( AbsPrintValueFormat);

			iDPDDensity100pMeasured = new JLabelWithFormattedDouble( AbsPrintValueFormat);

			updateDarkestPoint();
		}

		// Only the editable controls are disabled here; updateTransitionPoint re-applies the
		// read-only state to the checkbox and radios whenever the transition point is adjustable.
		if ( iChannelModel.isReadOnly())
		{
			iTPToneDesired.setEnabled( false);

			iAdjustFMRange.setEnabled( false);
			iAdjustTP_Optimal.setEnabled( false);
			iAdjustTP_UserDefined.setEnabled( false);

			iLPDToneEdit.setEnabled( false);
			iLPDToneValueEdit.setEnabled( false);
		}
	}

	/**
	 * Builds the lightest dot grid: an optional tone row, a tone value row, and a filler row whose
	 * weights push the rows to the top left. The local variable's name says darkest, but it holds
	 * the lightest section.
	 */
	private JPanel createLightestPrintableDotPanel()
	{
		JPanel DarkestPrintableDotPanel = new JPanel();
		DarkestPrintableDotPanel.setLayout(new GridBagLayout());
		DarkestPrintableDotPanel.setOpaque(false);
		{
			GridBagConstraints range = new GridBagConstraints();
			range.gridy = 0;
			range.anchor = GridBagConstraints.WEST;
			range.insets = new Insets(4,0,0,0);

			// For a composed ink the tone row is left out, so only the tone value row is shown,
			// and it sits in grid row 1.
			if ( !iChannelModel.isComposedInk())
			{
				range.gridx = 0;
				DarkestPrintableDotPanel.add(iLPDToneLbl, range);
				iLPDToneLbl.setPreferredSize( mDimLabels); // set size so that all labels line up properly
				range.gridx = 1;
				range.insets = new Insets(4, sSizeBetweenLabelAndValue, 0, 0);
				DarkestPrintableDotPanel.add(iLPDToneEdit, range);
			}

			// Incremented whether or not the tone row was added; GridBagLayout gives an empty row
			// zero height.
			range.gridy++;
			range.gridx = 0;
			range.insets = new Insets(4, 0, 4, 0);
			DarkestPrintableDotPanel.add(iLPDToneValueLbl, range);
			range.gridx = 1;
			range.insets = new Insets(4, sSizeBetweenLabelAndValue, 4, 0);
			DarkestPrintableDotPanel.add(iLPDToneValueEdit, range);

			{
				// Spans the remaining columns with weight 1, so it takes up all spare space
				// instead of the value rows.
				range.gridx = 0;
				range.gridy++;
				range.insets = new Insets(0, 0, 0, 0);
				range.gridwidth = GridBagConstraints.REMAINDER;
				range.weightx = 1.0;
				range.weighty = 1.0;
				DarkestPrintableDotPanel.add(new JLabel(""), range);
			}
		}
		return DarkestPrintableDotPanel;
	}

	/**
	 * Builds the darkest dot grid of three label/value rows (tone, density and 100% density)
	 * followed by a filler row.
	 */
	private JPanel createDarkestPrintableDotPanel()
	{
		JPanel darkestPrintableDotPanel = new JPanel();
		darkestPrintableDotPanel.setLayout(new GridBagLayout());
		darkestPrintableDotPanel.setOpaque(false);
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			// Rows start at 1 because gridy is incremented before the first add; the empty row 0
			// takes no space.
			c.gridy++;
			c.gridwidth = 1;
			c.insets = new Insets(0, 0, 0, 0);
			iDPDToneLbl.setPreferredSize( mDimLabels); // set size so that all labels line up properly
			darkestPrintableDotPanel.add(iDPDToneLbl, c);
			c.gridx = 1;
			c.insets = new Insets(0, sSizeBetweenLabelAndValue, 0, 0);
			darkestPrintableDotPanel.add(iDPDToneFound, c);

			c.gridy++;
			c.gridx = 0;
			c.insets = new Insets(0, 0, 0, 0);
			darkestPrintableDotPanel.add(iDPDDensityLbl, c);
			c.gridx = 1;
			c.insets = new Insets(0, sSizeBetweenLabelAndValue, 0, 0);
			darkestPrintableDotPanel.add(iDPDDensityMeasured, c);

			c.gridy++;
			c.gridwidth = 1;
			c.gridx = 0;
			c.insets = new Insets(0, 0, 0, 0);
			darkestPrintableDotPanel.add(iDPDDensity100pLbl, c);
			c.gridx = 1;
			c.insets = new Insets(0, sSizeBetweenLabelAndValue, 0, 0);
			darkestPrintableDotPanel.add(iDPDDensity100pMeasured, c);

			// A filler label with weight 1 in both directions keeps the three rows packed at the
			// top left.
			c.gridx = 0;
			c.gridy++;
			c.insets = new Insets(0, 0, 0, 0);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.weighty = 1.0;
			darkestPrintableDotPanel.add(new JLabel(""), c);
		}
		return darkestPrintableDotPanel;
	}

	/**
	 * Fills the shared mFMRangeOptions panel and builds the transition point section around it.
	 * Calling this more than once would add the same widgets to mFMRangeOptions again.
	 */
	private JPanel createTransitionPointPanel()
	{
		JPanel TransitionPointPanel = new JPanel();
		TransitionPointPanel.setLayout(new GridBagLayout());
		TransitionPointPanel.setOpaque(false);

		/************************************************************/
		/* Range panel */
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;

			c.weightx = 0.0;
			c.weighty = 0.0;
			c.gridheight = 1;
			// The heading label spans the whole row; the two radio buttons below it are indented
			// by a larger left inset.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2,5,0,0);
			mFMRangeOptions.add(iTPToneLblDesired, c);

			c.gridy = 1;
			c.insets = new Insets(5,10,0,0);
			mFMRangeOptions.add(iAdjustTP_Optimal, c);


			c.insets = new Insets(0,10,0,0);
			// The user-defined radio button and the desired tone field share row 2, so the field
			// sits directly beside its option.
			c.gridy = 2;
			c.gridwidth = 1;
			mFMRangeOptions.add(iAdjustTP_UserDefined, c);

			c.gridx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(0, 16, 0, 0);
			mFMRangeOptions.add(iTPToneDesired, c);
		}

		/************************************************************/
		/* Transition point panel */
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;

			// The icon sits in column 2, spanning 4 rows at the top right, so the label/value rows
			// to its left do not push it down.
			c.gridx = 2;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridheight = 4;
			c.insets = new Insets(0, 0, 0, 0);
			c.anchor = GridBagConstraints.NORTHEAST;
			TransitionPointPanel.add( mFMAMTransitionIconLbl, c);

			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 0.0;

			c.insets = new Insets(0, 0, 0, 0);
			TransitionPointPanel.add( iTPToneValueLbl, c);
			c.gridx = 1;
			c.insets = new Insets(0, sSizeBetweenLabelAndValue, 0, 0);
			TransitionPointPanel.add( iTPToneValue, c);

			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 1;
			c.weightx = 0.0;
			c.insets = new Insets(4, 0, 0, 0);
			TransitionPointPanel.add( iAdjustFMRange, c);

			c.insets = new Insets(0, 0, 0, 0);
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridy++;
			c.gridx = 0;
			c.gridheight = 1;
			// The range options panel spans the full width below the checkbox; hiding it in
			// updateTransitionPoint collapses this row.
			TransitionPointPanel.add( mFMRangeOptions, c);

			/* Add an empty space at bottom of the panel */
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.weighty = 1.0;
			TransitionPointPanel.add( new JLabel(""), c);
		}
		return TransitionPointPanel;
	}

	/**
	 * Stacks the sections vertically in column 0: screen info (optional), lightest dot, darkest
	 * dot and transition point (optional). It then places the warning buttons in column 1 of the
	 * row of the section they belong to, and finally adds a filler row.
	 */
	private void buildOnPanel()
	{
		setOpaque(false);

		// 20 pixels of top margin; the empty border draws nothing.
		setBorder(BorderFactory.createEmptyBorder(20, 0, 5, 5));
		setLayout(new GridBagLayout());

		JPanel myPanel;
		// Final so the anonymous collapse listeners below can read its collapsed state.
		final ExpandingPanel LightestPrintableDotEPanel;

		GridBagConstraints myConstraints = new GridBagConstraints();
		myConstraints.anchor = GridBagConstraints.WEST;
		myConstraints.fill = GridBagConstraints.HORIZONTAL;

		{
			myConstraints.gridx = 0;
			myConstraints.gridy = 0;
			myConstraints.gridheight = 1;
			myConstraints.gridwidth = 1;
			// These constraints are mutated step by step for each section, so every block resets
			// the fields it changed, for example after each warning button.
			myConstraints.insets = new Insets(10, 0, 0, 0);

			// One border instance is shared by all section contents.
			CompoundBorder myBorder = new CompoundBorder(new MatteBorder(1,1,1,1,PS_MeasurementFrame.kPanelBorderColor), new EmptyBorder(5,5,5,5));


			/******************************************************************************************************************************/
			/* There are screen parameters on this panel. */
			if (!iChannelModel.getScreenInfo().getScreenName().isEmpty())
			{
				// The screen section takes row 0 only when the screen has a name; without it, row
				// 0 stays empty and has no height.
				iScreenInfoComponent.setBorder( myBorder);
				String TitleText = "<html>" + getLocalizedString("ScreenInfo") + "</html>";
				final ExpandingPanel PrintableDotScreenEPanel = new ExpandingPanel(TitleText, iScreenInfoComponent, true, false, false);

				myConstraints.gridwidth = GridBagConstraints.REMAINDER;
				add(PrintableDotScreenEPanel, myConstraints);
			}

			/******************************************************************************************************************************/
			/* Lightest printable dot */
			{
				// The collapse button listener fires the zoom-graph option only on clicks after
				// which the panel reports itself collapsed; modelOptionChanged ignores that
				// option, so this panel does not refresh itself in response.
				myPanel = createLightestPrintableDotPanel();
				myPanel.setBorder(myBorder);

				String TitleText = "<html>" + getLocalizedString("LightestPrintableDot") + "</html>";
				LightestPrintableDotEPanel = new ExpandingPanel(TitleText, myPanel, true, false, false);

				LightestPrintableDotEPanel.getCollapseButton().addActionListener
				(
					new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent pArg0)
						{
							if ( LightestPrintableDotEPanel.isCollapsed())
							{
								iChannelModel.modelOptionChanged( "PropType_ZoomGraphChanged", new Boolean(true));
							}
						}
					}
				);

				myConstraints.gridx = 0;
				// Incremented unconditionally, so the lightest section is in row 1 whether or not
				// the screen section exists.
				myConstraints.gridy++;
				myConstraints.gridwidth = GridBagConstraints.REMAINDER;
				add(LightestPrintableDotEPanel, myConstraints);
			}

			/******************************************************************************************************************************/
			{
				myPanel = createDarkestPrintableDotPanel();
				myPanel.setBorder(myBorder);

				String TitleText = "<html>" + getLocalizedString("DarkestPrintableDot") + "</html>";
				final ExpandingPanel DarkestPrintableDotEPanel = new ExpandingPanel(TitleText, myPanel, true, false, false);

				myConstraints.gridx = 0;
				myConstraints.gridy++;
				myConstraints.gridwidth = GridBagConstraints.REMAINDER;
				add(DarkestPrintableDotEPanel, myConstraints);
			}

			/********************************************************************************/
			/* Tone reversal info button                                                    */
			{
				// The button takes column 1 of the row just used by the darkest section, anchored
				// top right with no fill, so it is drawn at that section's top-right corner
				// instead of in its own row.
				myConstraints.gridx = 1;
				myConstraints.anchor = GridBagConstraints.NORTHEAST;
				myConstraints.gridwidth = 1;
				myConstraints.gridheight = 1;
				myConstraints.insets = new Insets(5, 0, 0, 0);
				myConstraints.fill = GridBagConstraints.NONE;
				add(iToneReversalInfoBtn, myConstraints);
			}

			// Restores the section defaults changed for the button, so the next section fills
			// horizontally again.
			myConstraints.insets = new Insets(10, 0, 0, 0);
			myConstraints.anchor = GridBagConstraints.WEST;
			myConstraints.fill = GridBagConstraints.HORIZONTAL;

			/******************************************************************************************************************************/
			if (iChannelModel.getScreenInfo().getFMScreenStep() > 0.0)
			{
				// Built only when the screen reports an FM step above 0; otherwise the transition
				// point widgets are created but never added.
				myPanel = createTransitionPointPanel();
				myPanel.setBorder(myBorder);

				String TitleText = "<html>" + getLocalizedString("TransitionPoint") + "</html>";
				ExpandingPanel TransitionPointEPanel = new ExpandingPanel(TitleText, myPanel, true, false, false);
				// This listener checks the collapsed state of the lightest printable dot panel,
				// not of the transition point panel it is attached to.
				TransitionPointEPanel.getCollapseButton().addActionListener
				(
					new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent pArg0)
						{
							if ( LightestPrintableDotEPanel.isCollapsed())
							{
								iChannelModel.modelOptionChanged( "PropType_ZoomGraphChanged", new Boolean(true));
							}
						}
					}
				);

				myConstraints.gridx = 0;
				myConstraints.gridy++;
				myConstraints.gridwidth = GridBagConstraints.REMAINDER;
				add(TransitionPointEPanel, myConstraints);

				// Same corner placement as the tone reversal button, here in the transition point
				// section's row.
				myConstraints.gridx = 1;
				myConstraints.anchor = GridBagConstraints.NORTHEAST;
				myConstraints.gridx = 1;
				myConstraints.gridwidth = 1;
				myConstraints.gridheight = 1;
				myConstraints.fill = GridBagConstraints.NONE;
				myConstraints.insets = new Insets(5, 0, 0, 0);
				add(iTPNotAdjustableInfoBtn, myConstraints);

				// Resets the shared constraints again after the button, matching the block after
				// the tone reversal button.
				myConstraints.insets = new Insets(10, 0, 0, 0);
				myConstraints.anchor = GridBagConstraints.WEST;
				myConstraints.fill = GridBagConstraints.HORIZONTAL;
			}


			/* Add an empty space at bottom of the panel */
			myConstraints.gridy++;
			// The final filler row takes all spare height, so the sections stay at the top.
			myConstraints.gridx = 0;
			myConstraints.gridwidth = GridBagConstraints.REMAINDER;
			myConstraints.weightx = 1.0;
			myConstraints.weighty = 1.0;
			myConstraints.insets = new Insets(0, 0, 0, 0);
			myConstraints.anchor = GridBagConstraints.NORTHWEST;
			add(new JLabel(""), myConstraints);
		}
	}

	/**
	 * <p>Check if there is a tone reversal and show or hide the warning button accordingly.</p>
	 *
	 * @return                                  <code>true</code> if there is a tone reversal; <code>false</code> otherwise
	 */
	public boolean	checkIfToneReversal()
	{
		// The model decides whether there is a reversal; this method only mirrors the result in
		// the warning button's visibility, and its callers may use the return value.
		boolean bHasToneReversal = iChannelModel.getCalculationData().hasToneReversal();

		iToneReversalInfoBtn.setVisible( bHasToneReversal);
		return bHasToneReversal;
	}

	/**
	 * <p>Update the whole panel. The properties are shown on panel.</p>
	 * <ul>
	 *   <li>Show or hide the tone reversal warning.</li>
	 *   <li>Update the print unit formats.</li>
	 *   <li>Update the transitionpoint properties.</li>
	 *   <li>Update the lightest printable dot properties.</li>
	 *   <li>Update the darkest printable dot properties.</li>
	 * </ul>
	 */
	private void update()
	{
		/* If there are tone reversals, highlight the 'tone reversal detected' indicator */
		checkIfToneReversal();

		// Print units
		updatePrintUnits();

		// Transition point
		updateTransitionPoint( false);

		// Lightest printable dot
		updateLightestPoint();

		// Darkest printable dot
		updateDarkestPoint();
	}

	/**
	  *  <p>Apply the current print unit formats of the channel model to the displayed values.</p>
	  */
	public void updatePrintUnits()
	{
		// Two formats are involved: the print unit format for the tone values and the absolute
		// format for the densities.
		BG_TDecimalRangeFormat PV_DecimalFormat = iChannelModel.getPrintUnitFormat();
		BG_TDecimalRangeFormat Density_DecimalFormat = iChannelModel.getAbsPrintUnitFormat();

		// changeFormat reformats the value already stored in the label, so no model read is
		// needed.
		iTPToneValue.changeFormat( PV_DecimalFormat);

		// Only the text is rewritten; if the field has no value yet (null), its text is left
		// unchanged.
		Object DensityValue = iLPDToneValueEdit.getValue();
		if ( DensityValue != null)
		{
			iLPDToneValueEdit.setText( PV_DecimalFormat.format( DensityValue));
		}

		// Both darkest dot density labels take the absolute format, the same one they were created
		// with in initializeComponents.
		iDPDDensityMeasured.changeFormat( Density_DecimalFormat);

		iDPDDensity100pMeasured.changeFormat( Density_DecimalFormat);

	}

	//--------------------------------
	private class CurvePropertiesListener implements PS_TMeasuredCurveListener {
		/**
		 * Compares the option name ignoring case, and reformats only for the print value metric
		 * option; every other option is ignored.
		 */
		@Override
		public void optionChange( String pOption, Object pValue) {
			if ( pOption.equalsIgnoreCase( PS_TModifyDesiredCurveFrameModel.sPrintValueMetric)) {
				updatePrintUnits();
			}
		}
	}


	/**
	 * Update the transitionpoint properties.
	 *
	 * <ul>
	 *   <li>If the transition point is not adjustable, show the warning and disable the adjustment.</li>
	 *   <li>Otherwise enable the adjustment options unless the model is read only.</li>
	 *   <li>If there are two modulation points, show the range options, optionally search the optimal
	 *       transition point tone and select the optimal or user defined option.</li>
	 *   <li>Set the measured, adjusted and tone values of the transition point.</li>
	 * </ul>
	 *
	 * @param searchOptimal                     <code>true</code> to search the optimal transition point tone
	 */
	// ---------------------------------
	public void updateTransitionPoint(boolean searchOptimal)
	{
		// Check if the transition point is adjustable
		if (!iChannelModel.isTPAdjustable())
		{
			// When the model reports no adjustable transition point, the warning is shown and the
			// range controls are hidden. The method then returns early after filling the values,
			// so the radio buttons and the desired field keep their previous state.
			iTPNotAdjustableInfoBtn.setVisible(true);
			mFMAMTransitionIconLbl.setIcon(mScaledAMFMTransitionIcon_NoPoint);

			// Unchecking with setSelected does not fire an ActionEvent, so actionPerformed does
			// not call setNoTransitionPointAdjustment here.
			iAdjustFMRange.setSelected(false);
			iAdjustFMRange.setEnabled(false);
			mFMRangeOptions.setVisible(false);

			PS_TChannelModel.CCalculationData pModelCalculationData = iChannelModel.getCalculationData();
			iTPToneMeasurement.setDoubleValue(pModelCalculationData.getToneTransitionPoint());
			// Example: an adjusted tone of 0.003 is shown as 0, while 0.004 or above is shown
			// unchanged.
			if (pModelCalculationData.getAdjustedToneTransitionPoint() < 0.004) {
				iTPToneAfterAdjustment.setDoubleValue(0);
			} else {
				iTPToneAfterAdjustment.setDoubleValue(pModelCalculationData.getAdjustedToneTransitionPoint());
			}

			// The early return below skips the shared value block at the end, so the values are
			// set here as well.
			iTPToneValue.setDoubleValue(pModelCalculationData.getToneValueTransitionPoint_Abs());
			return;
		}
		// Hidden again whenever the transition point becomes adjustable, so the warning follows
		// the model on each update.
		iTPNotAdjustableInfoBtn.setVisible(false);

		// Adjustment is possible
		iAdjustFMRange.setEnabled(!iChannelModel.isReadOnly());

		// Check FM+AM
		iAdjustTP_Optimal.setEnabled(!iChannelModel.isReadOnly());
		iAdjustTP_UserDefined.setEnabled(!iChannelModel.isReadOnly());
		// Two modulation points mean there is a range to adjust: the range options are shown, and
		// one radio button is selected to match the model's optimal flag.
		if (iChannelModel.hasTwoModPoints())
		{
			// Display the AM+FM icon with the transition points
			mFMAMTransitionIconLbl.setIcon(mScaledAMFMTransitionIcon);

			iAdjustFMRange.setSelected(true);
			mFMRangeOptions.setVisible(true);
			iTPToneDesired.setVisible(true);

			// Runs the model's search before reading isOptimalTransitionPointTone, so the radio
			// selection reflects the result of the search.
			if (searchOptimal)
			{
				iChannelModel.getCalculationData().searchOptimalTransitionPointTone();
			}

			if (iChannelModel.isOptimalTransitionPointTone())
			{
				iAdjustTP_Optimal.setSelected(true);
			}
			else
			{
				iAdjustTP_UserDefined.setSelected(true);
			}

			// Takes the desired tone from the model after the optional search, so the field shows
			// its result.
			iTPToneDesired.setValue(iChannelModel.getDesiredToneTransitionPoint());
		}
		else
		{
			// Display the icon without the transition points
			mFMAMTransitionIconLbl.setIcon(mScaledAMFMTransitionIcon_NoPoint);

			// The radio group selection is left unchanged, so the optimal radio button may stay
			// selected while hidden; that still affects the enable check below.
			iAdjustFMRange.setSelected(false);
			mFMRangeOptions.setVisible(false);
			iTPToneDesired.setVisible(false);

		}


		// The desired point is not editable
		// if readonly or in optimum mode
		if (!iChannelModel.isReadOnly() && !iAdjustTP_Optimal.isSelected())
		{
			iTPToneDesired.setEnabled(true);
		}
		else
		{
			// Read-only mode and the optimal option each lock the field; with neither radio button
			// selected it is enabled when the model is writable.
			iTPToneDesired.setEnabled(false);
		}

		// Read again after the optional search, so the values shown are the ones that search
		// produced.
		PS_TChannelModel.CCalculationData pModelCalculationData = iChannelModel.getCalculationData();

		// The measured point
		iTPToneMeasurement.setDoubleValue(pModelCalculationData.getToneTransitionPoint());

		// Adjusted values below 0.004 are shown as 0
		if (pModelCalculationData.getAdjustedToneTransitionPoint() < 0.004) {
			iTPToneAfterAdjustment.setDoubleValue(0);
		} else {
			iTPToneAfterAdjustment.setDoubleValue(pModelCalculationData.getAdjustedToneTransitionPoint());
		}

		// Formatted with whichever format is current: the tone value format at build time, or the
		// print unit format after updatePrintUnits.
		iTPToneValue.setDoubleValue(pModelCalculationData.getToneValueTransitionPoint_Abs());
	}

	//------------------------------------------------------------------------------------
	/**
	 * <p>The {@link JLabelWithFormattedDouble} class displays a result of the calculated data as a formatted decimal.</p>
	 *
	 */
	private class JLabelWithFormattedDouble	extends JLabel
	{
		/**
		 * Replaced by changeFormat; every text update formats mValue with it.
		 */
		BG_TDecimalRangeFormat mFormat;

		/**
		 * Kept so that a format change can re-render the last value without asking the model
		 * again.
		 */
		double mValue=0.0;

		/**
		 * Sizes itself like a 7-digit field.
		 */
		public JLabelWithFormattedDouble(BG_TDecimalRangeFormat pFormat) {
			this(7, pFormat);
		}

		/**
		 * <p>This is the Contructor of the {@link JLabelWithFormattedDouble} class. A value is initialized and
		 * a {@link BG_TFormattedTextField} is built for the alignment.</p>
		 *
		 * @param pMaximumDigitCount                  maximum digit count
		 * @param pFormat                             object of the format class {@link BG_TDecimalRangeFormat}
		 */
		public JLabelWithFormattedDouble(int pMaximumDigitCount, BG_TDecimalRangeFormat pFormat)
		{
			mFormat = pFormat;
			// The text field is built only to read its sizes, so the label takes the same space as
			// an edit field with the same digit count and format; the field itself is never added.
			BG_TFormattedTextField tf = new BG_TFormattedTextField( pMaximumDigitCount, pFormat);
			setMinimumSize(tf.getMinimumSize());
			setPreferredSize(tf.getPreferredSize());
			setMaximumSize(tf.getMaximumSize());
		}

		// ---------------------------------
		public void changeFormat(BG_TDecimalRangeFormat pFormat)
		{
			// Example: a value of 1.5 is re-rendered with the new format immediately, so callers
			// do not have to set the value again.
			mFormat = pFormat;
			setText(mFormat.format(mValue));
		}

		/**
		 * <p>The {@link JLabelWithFormattedDouble#setDoubleValue} method writes a value on the JLabelWithFormattedDouble.</p>
		 *
		 */
		public void setDoubleValue(double pValue)
		{
	      // Stores the value before formatting, so a later changeFormat shows this value.
	      mValue = pValue;
	      setText(mFormat.format(mValue));
	   }
	}

	//------------------------------------------------------------------------------------
	private class TransitionPointEditField extends BasicPointEditField
	{
		/**
		 * Fixed at construction; only EDITFIELD_TONE has an effect in updatePoint.
		 */
		private EEditFieldTypes iEditFieldType;

		public TransitionPointEditField(BG_TDecimalRangeFormat pFormat, EEditFieldTypes pEditFieldType)
		{
			super(pFormat);
			iEditFieldType = pEditFieldType;
		}

		//------------------------------------------------------------------------------------
		@Override
		protected void updatePoint()
		{
			// Called after each commit or action of the field; it forwards a numeric value to the
			// model and ignores everything else.
			Object DesiredToneValueObj;
			switch (iEditFieldType)
			{
				case EDITFIELD_TONE:
					// Without two modulation points there is no desired transition point to
					// change, so the edit is dropped.
					if (!iChannelModel.hasTwoModPoints())
					{
						return;
					}
					// Reads the outer iTPToneDesired field, which is this instance in the only
					// place it is created.
					DesiredToneValueObj = iTPToneDesired.getValue();
					// A null or non-numeric value fails the instanceof test, so the model is not
					// touched.
					if (DesiredToneValueObj instanceof Number)
					{
						double DesiredToneValue = ((Number) DesiredToneValueObj).doubleValue();
						iChannelModel.changeDesiredToneTP(DesiredToneValue);
					}
					break;
				// The other enum values are ignored by this field.
				default:
					break;
			}
		}
	}


	@Override
    public void actionPerformed(ActionEvent pActionEvent)
	{
		// Each control is identified by identity comparison with the event source; an unknown
		// source does nothing.
		if (pActionEvent.getSource() == iAdjustFMRange)
		{
			// Unchecking turns transition point adjustment off in the model; the range options are
			// hidden only when updateTransitionPoint runs again.
			if (!iAdjustFMRange.isSelected())
			{
				iChannelModel.setNoTransitionPointAdjustment();
			} else {
				// Checking always starts in optimal mode: the model switches first, then the radio
				// button and the field lock are set to match, with no ActionEvent fired for the
				// radio button.
				iChannelModel.changeToOptimalTransitionPointTone();

				iTPToneDesired.setEnabled(false);
				iAdjustTP_Optimal.setSelected(true);
			}
		}
		else if (pActionEvent.getSource() == iAdjustTP_Optimal)
		{
			// Locks the desired field immediately, because the optimal tone comes from the model
			// and not from the user.
			iChannelModel.changeToOptimalTransitionPointTone();

			iTPToneDesired.setEnabled(false);
		}
		else if (pActionEvent.getSource() == iAdjustTP_UserDefined)
		{
			// The desired field is not enabled here; it becomes editable again only when
			// updateTransitionPoint runs.
			iChannelModel.resetOptimalTransitionPointTone();
		}
	}

	public void updateLightestPoint()
	{
		// The tone value comes directly from the model, while the tone comes from its calculation
		// data.
		iLPDToneValueEdit.setValue(iChannelModel.getToneValueLightestPoint_Abs());
		iLPDToneEdit.setValue( iChannelModel.getCalculationData().getToneLightestPoint());
	}

	//------------------------------------------------------------------------------------
	private class LightestPrintableDotEditField extends BasicPointEditField
	{
		/**
		 * Selects which of the two lightest dot setters updatePoint calls.
		 */
		private EEditFieldTypes iEditFieldType;

	public LightestPrintableDotEditField(BG_TDecimalRangeFormat pFormat, EEditFieldTypes pEditFieldType)
		{
			super(pFormat);
			iEditFieldType = pEditFieldType;
		}

		@Override
		protected void updatePoint()
		{
			Object LightestToneValueObj;
			switch (iEditFieldType)
			{
				case EDITFIELD_TONE:
					{
						// Reads the outer tone field, so this case is meant for the iLPDToneEdit
						// instance.
						LightestToneValueObj = iLPDToneEdit.getValue();
						// Null or non-numeric values are skipped, leaving the model unchanged.
						if (LightestToneValueObj instanceof Number)
						{
							double tone_value = ((Number) LightestToneValueObj).doubleValue();
							iChannelModel.setLightestPatch_Tone( tone_value);
						}
						
					}
					break;

				case EDITFIELD_TONEVALUE:
					{
						LightestToneValueObj = iLPDToneValueEdit.getValue();
						if (LightestToneValueObj instanceof Number)
						{
							double tone_value = ((Number) LightestToneValueObj).doubleValue();
							// Passes the optimal radio button's current state, so the model
							// receives the selected transition point mode along with the new
							// value.
							iChannelModel.setLightestPatch_PrintValueAbsolute( tone_value, iAdjustTP_Optimal.isSelected());
						}
					}
					break;

				default:
					break;
			}
		}
	}

	// ---------------------------------
	public void updateDarkestPoint()
	{
		// The 100% density comes from the model itself, while the darkest dot's tone and density
		// come from its calculation data.
		iDPDDensity100pMeasured.setDoubleValue( iChannelModel.getPaperRelativeSolid());
		PS_TChannelModel.CCalculationData	pModelCalculationData = iChannelModel.getCalculationData();
		iDPDToneFound.setDoubleValue( pModelCalculationData.getMeasuredToneDarkestPoint());
		iDPDDensityMeasured.setDoubleValue( pModelCalculationData.getDensityDarkestPoint());
	}

	/**
	 * Example: the key TransitionPoint becomes
	 * dgceditor.prsync.setup.processcolors.curveProperties.TransitionPoint before translation.
	 */
	private String getLocalizedString(String pKey) {
		return Loc.translate(sLocalizationBase + pKey);
	}

	//------------------------------------------------------------------------------------
	private class BasicPointEditField	extends BG_TFormattedTextField
	{
		/**
		 * Base for the editable point fields: a 7-digit formatted field that calls updatePoint
		 * both on its action event and after every commitEdit, so subclasses only supply
		 * updatePoint.
		 */
		public BasicPointEditField(BG_TDecimalRangeFormat pFormat)
		{
			super( 7, pFormat);
			// The action event makes a confirmed entry reach the model through updatePoint.
			addActionListener(new ActionListener()
 			{
 				@Override
				public void actionPerformed(ActionEvent pActionEvent)
				{
					updatePoint();
		   		}
			});
		}

		@Override
		public void commitEdit()
		{
			// The superclass commits first, so updatePoint reads the newly committed value rather
			// than the previous one.
			super.commitEdit();
			updatePoint();
		}

		/**
		 * Does nothing here; subclasses override it to push the field's value into the model.
		 */
		protected void updatePoint()
		{
		}
	}

    @Override
	public void modelOptionChanged(String pOption, Object pValue)
    {
		// The zoom-graph option, which this panel's own collapse listeners send, is skipped; any
		// other option refreshes the whole panel from the model.
		if (!pOption.equals( "PropType_ZoomGraphChanged"))
		{
			update();
		}
    }
}
