/*
 * Swing panel that edits a date filter held in an FV_TDAModel. A checkbox turns filtering on or
 * off, and one of five radio buttons picks either a from/to date range or a count of months, days,
 * hours or minutes. Build creates and lays out the widgets, Refresh copies the model's type code
 * and data into them, and Save writes the chosen option back through the model's setters. The
 * focus and mouse listeners select the radio button that belongs to the field or label the user
 * touches. Every other method uses widgets created in Build, so Build must have run before any of
 * them is called.
 */
package com.ralletor.bg.core.server.ui.filter.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class FV_TDA extends FE_IFilterPanel {
	
	/**
	 * Localization key fragments; Build passes each one through the inherited iLocFormat and then
	 * Loc.translate to get the label text. sLOnlyTasks supplies the text of iLOnlyDates.
	 */
	public static final String sCBAll = "checkbox.alldates";
	public static final String sLOnlyTasks = "label.onlytasks";
	public static final String sRBBetween = "radiobutton.between";
	public static final String sRBMonths = "radiobutton.months";
	public static final String sRBDays = "radiobutton.days";
	public static final String sRBHours = "radiobutton.hours";
	public static final String sRBMinutes = "radiobutton.minutes";
	public static final String sTMonths = "text.months";
	public static final String sTDays = "text.days";
	public static final String sTHours = "text.hours";
	public static final String sTMinutes = "text.minutes";
	public static final String sTAnd = "text.and";
	
	/**
	 * Explicit "= null" initializers run after the superclass constructor returns. If Build runs
	 * from there, these two fields are reset to null, but the listener objects Build attached stay
	 * registered on the components.
	 */
	private ML iML = null;
	private FL iFL = null;
	private JLabel iLBetween;
	private JLabel iLBeforeM;
	private JLabel iLBeforeD;
	private JLabel iLBeforeH;
	private JLabel iLBeforeMin;
	private JLabel iLAnd;
	private JLabel iLMonths;
	private JLabel iLDays;
	private JLabel iLHours;
	private JLabel iLMinutes;
	private JLabel iLOnlyDates;
	private JRadioButton iRBDateBetween;
	private JRadioButton iRBDateBeforeMonths;
	private JRadioButton iRBDateBeforeDays;
	private JRadioButton iRBDateBeforeHours;
	private JRadioButton iRBDateBeforeMinutes;
	private DateSelectorPanel iFrom;
	private DateSelectorPanel iTo;
	private BG_TNumericTextField iTFMonths;
	private BG_TNumericTextField iTFDays;
	private BG_TNumericTextField iTFHours;
	private BG_TNumericTextField iTFMinutes;
	
	/** Wether we can filter or not */
	private JCheckBox iCBFilter;
	
	/**
	 * Uses "filter" as the panel name.
	 */
	public FV_TDA(FE_TFilterModel aModel) {
		this(aModel, "filter");
	}
	
	/**
	 * ShowMinutes(false) reads widgets created in Build, so the minutes option starts hidden until
	 * a caller passes true.
	 */
	public FV_TDA(FE_TFilterModel aModel, String aName) {
		super(aModel, aName);
		ShowMinutes(false);
	}
	
	/**
	 * Hides the "between" option and selects the hours option instead.
	 */
	public void RemoveBetween() {
		// Switches the selection to hours so that no hidden option stays selected. Save would
		// otherwise still take the between branch.
		iRBDateBetween.setVisible(false);
		iLBetween.setVisible(false);
		iLAnd.setVisible(false);
		iFrom.setVisible(false);
		iTo.setVisible(false);
		iRBDateBeforeHours.setSelected(true);
	}
	
	/**
	 * Changes visibility only, not selection. A minutes option that is already selected stays
	 * selected while hidden, and Save still reads iTFMinutes.
	 */
	public void ShowMinutes(boolean aShow) {
		iLMinutes.setVisible(aShow);
		iTFMinutes.setVisible(aShow);
		iRBDateBeforeMinutes.setVisible(aShow);
		iLBeforeMin.setVisible(aShow);
	}
	
	/**
	 * Hides the months, days and hours options, leaving only "between".
	 */
	public void OnlyBetween() {
		// Leaves the minutes widgets as ShowMinutes last set them, and forces the between option
		// so Save takes the SaveBetween path.
		iRBDateBeforeMonths.setVisible(false);;
		iRBDateBeforeDays.setVisible(false);;
		iRBDateBeforeHours.setVisible(false);;
		iLBeforeM.setVisible(false);;
		iLBeforeD.setVisible(false);;
		iLBeforeH.setVisible(false);;
		iLAnd.setVisible(false);;
		iLMonths.setVisible(false);;
		iLDays.setVisible(false);;
		iLHours.setVisible(false);;
		iTFMonths.setVisible(false);;
		iTFDays.setVisible(false);;
		iTFHours.setVisible(false);;
		iRBDateBetween.setSelected(true);;
	}
	
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel#Build()
	 */
	@Override
	public void Build() {
		// Builds everything in order: listeners first, so the widgets can register them, then the
		// widgets, the per-option row panels, the indented options panel, and finally the checkbox
		// header.
		setOpaque(false);
		iFL = new FL();
		iML = new ML();
		// The checkbox listener only enables or disables the option widgets. The model is not
		// touched until Save.
		iCBFilter = new JCheckBox(Loc.translate(iLocFormat.format(new String[]{sCBAll })));
		iCBFilter.setOpaque(false);
		iCBFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aEvent) {
				SetFiltering(iCBFilter.isSelected());
			}
		});
		iLBetween = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sRBBetween })));
		iLBeforeM = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sRBMonths})));
		iLBeforeD = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sRBDays})));
		iLBeforeH = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sRBHours})));
		iLBeforeMin = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sRBMinutes })));
		iLAnd = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sTAnd})));
		iLMonths = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sTMonths})));
		iLDays = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sTDays})));
		iLHours = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sTHours})));
		iLMinutes = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sTMinutes})));
		iLOnlyDates = new JLabel(Loc.translate(
				iLocFormat.format(new String[]{sLOnlyTasks})));
		
		// The radio buttons have no text. Their captions are separate JLabels, which is why ML
		// maps clicks on labels back to the buttons.
		iRBDateBetween = new JRadioButton("");
		iRBDateBetween.setOpaque(false);
		iRBDateBeforeMonths = new JRadioButton("");
		iRBDateBeforeMonths.setOpaque(false);
		iRBDateBeforeDays = new JRadioButton("");
		iRBDateBeforeDays.setOpaque(false);
		iRBDateBeforeHours = new JRadioButton("");
		iRBDateBeforeHours.setOpaque(false);
		iRBDateBeforeMinutes = new JRadioButton("");
		iRBDateBeforeMinutes.setOpaque(false);
		
		iFrom = new DateSelectorPanel();
		iFrom.setOpaque(false);
		iTo = new DateSelectorPanel();
		iTo.setOpaque(false);
		// Focusing either date selector selects the between option through FL.
		iFrom.addFocusListener(iFL);
		iTo.addFocusListener(iFL);
		
		iTFMonths = new BG_TNumericTextField(3);		
		iTFDays = new BG_TNumericTextField(3);
		iTFHours = new BG_TNumericTextField(3);
		iTFMinutes = new BG_TNumericTextField(3);

		// All four count fields get the same settings and the same focus listener, so typing into
		// any of them selects its option.
		iTFDays.setMin(1);
		iTFDays.setFloat(false);
		iTFDays.addFocusListener(iFL);
		
		iTFMonths.setMin(1);
		iTFMonths.setFloat(false);
		iTFMonths.addFocusListener(iFL);

		iTFHours.setMin(1);
		iTFHours.setFloat(false);
		iTFHours.addFocusListener(iFL);
		
		iTFMinutes.setMin(1);
		iTFMinutes.setFloat(false);
		iTFMinutes.addFocusListener(iFL);

		// The group keeps at most one of the five options selected. Selecting one deselects the
		// previous one, which Save relies on when it tests them in turn.
		ButtonGroup lBG = new ButtonGroup();

		lBG.add(iRBDateBetween);
		lBG.add(iRBDateBeforeMonths);
		lBG.add(iRBDateBeforeDays);
		lBG.add(iRBDateBeforeHours);
		lBG.add(iRBDateBeforeMinutes);		

		// Between is the default choice, so Save has a selected option even if the user never
		// picks one.
		iRBDateBetween.setSelected(true);

		// Every caption label is clickable. ML turns a click on, for example, iLDays or iLBeforeD
		// into a click on the days radio button.
		iLBetween.addMouseListener(iML);
		iLMonths.addMouseListener(iML);
		iLAnd.addMouseListener(iML);
		iLDays.addMouseListener(iML);
		iLHours.addMouseListener(iML);
		iLMinutes.addMouseListener(iML);
		iLBeforeD.addMouseListener(iML);
		iLBeforeM.addMouseListener(iML);
		iLBeforeH.addMouseListener(iML);
		iLBeforeMin.addMouseListener(iML);
		
		// Build between date panel
		JPanel lPBetween = new JPanel( new GridBagLayout() );
		lPBetween.setOpaque(false);
		GridBagConstraints lGCBetween = new GridBagConstraints();
		
		// Between row layout: row 0 holds the radio button, the caption and iFrom. Row 1 holds
		// "and" under the caption and iTo under iFrom. weightx 1 gives the spare width to the date
		// column.
		lGCBetween.insets = new Insets(2,2,2,2);
		lGCBetween.gridx = 0;
		lGCBetween.gridy = 0;
		lGCBetween.anchor = GridBagConstraints.WEST;
		lGCBetween.fill = GridBagConstraints.NONE;
		lPBetween.add(iRBDateBetween, lGCBetween);
		lGCBetween.gridx++;
		lPBetween.add(iLBetween, lGCBetween);
		lGCBetween.gridx++;
		lGCBetween.weightx = 1;
		lPBetween.add(iFrom, lGCBetween);
		lGCBetween.weightx = 0;
		lGCBetween.gridy++;
		lGCBetween.gridx = 1;
		lPBetween.add(iLAnd, lGCBetween);
		lGCBetween.gridx++;
		lGCBetween.weightx = 1;
		lPBetween.add(iTo, lGCBetween);

		// Build months panel		
		JPanel lPMonth = new JPanel( new GridBagLayout() );
		lPMonth.setOpaque(false);
		GridBagConstraints lGCMonth = new GridBagConstraints();

		lGCMonth.insets = new Insets(2,2,2,2);
		lGCMonth.gridx = 0;
		lGCMonth.gridy = 0;
		lGCMonth.anchor = GridBagConstraints.WEST;
		lPMonth.add(iRBDateBeforeMonths, lGCMonth);
		lGCMonth.gridx++;		
		lPMonth.add(iLBeforeM,lGCMonth);
		lGCMonth.gridx++;		
		lPMonth.add(iTFMonths, lGCMonth);
		lGCMonth.gridx++;
		// The unit label takes the spare width but does not stretch (fill NONE). With anchor WEST
		// this keeps the button, caption, field and unit packed to the left.
		lGCMonth.weightx = 1;
		lGCMonth.fill = GridBagConstraints.NONE;
		lPMonth.add(iLMonths, lGCMonth);
		
		// Build days panel
		JPanel lPDay = new JPanel( new GridBagLayout() );
		lPDay.setOpaque(false);
		GridBagConstraints lGCDay = new GridBagConstraints();
	

		lGCDay.insets = new Insets(2,2,2,2);
		lGCDay.gridx = 0;
		lGCDay.gridy = 0;
		lGCDay.anchor = GridBagConstraints.WEST;
		lPDay.add(iRBDateBeforeDays, lGCDay);
		lGCDay.gridx++;		
		lPDay.add(iLBeforeD,lGCDay);
		lGCDay.gridx++;		
		lPDay.add(iTFDays, lGCDay);
		lGCDay.gridx++;	
		lGCDay.weightx = 1;
		lGCDay.fill = GridBagConstraints.NONE;
		lPDay.add(iLDays, lGCDay);
		
		// Build hours panel
		JPanel lPHour = new JPanel( new GridBagLayout() );
		lPHour.setOpaque(false);
		GridBagConstraints lGCHour = new GridBagConstraints();
		
		lGCHour.insets = new Insets(2,2,2,2);
		lGCHour.gridx = 0;
		lGCHour.gridy = 0;
		lGCHour.anchor = GridBagConstraints.WEST;
		lPHour.add(iRBDateBeforeHours, lGCHour);
		lGCHour.gridx++;		
		lPHour.add(iLBeforeH,lGCHour);
		lGCHour.gridx++;		
		lPHour.add(iTFHours, lGCHour);
		lGCHour.gridx++;
		lGCHour.weightx = 1;
		lGCHour.fill = GridBagConstraints.NONE;
		lPHour.add(iLHours, lGCHour);		
		
		// Build minutes panel
				JPanel lPMinutes = new JPanel( new GridBagLayout() );
				lPMinutes.setOpaque(false);
				GridBagConstraints lGCMinutes = new GridBagConstraints();
				
				lGCMinutes.insets = new Insets( 2, 2, 2, 2 );
				lGCMinutes.gridx = 0;
				lGCMinutes.gridy = 0;
				lGCMinutes.anchor = GridBagConstraints.WEST;
				lPMinutes.add( iRBDateBeforeMinutes,  lGCMinutes );
				lGCMinutes.gridx++;		
				lPMinutes.add( iLBeforeMin,  lGCMinutes );
				lGCMinutes.gridx++;		
				lPMinutes.add( iTFMinutes, lGCMinutes );
				lGCMinutes.gridx++;
				lGCMinutes.weightx = 1;
				lGCMinutes.fill = GridBagConstraints.NONE;
				lPMinutes.add( iLMinutes, lGCMinutes );		
		
		// Build the dates panel
		JPanel lP = new JPanel();
		lP.setOpaque(false);
		lP.setLayout(new GridBagLayout());
		GridBagConstraints lGC = new GridBagConstraints();

		// Row 0 spans two columns for iLOnlyDates. The option rows then start at gridx 1 and keep
		// gridwidth 2, so column 0 stays empty. Rows from top to bottom are between, minutes,
		// hours, days, months.
		lGC.anchor = GridBagConstraints.NORTHWEST;
		lGC.insets = new Insets(2,2,2,2);
		lGC.gridx = 0; 
		lGC.gridy = 0;
		lGC.gridwidth = 2;
		lGC.weightx = 1;
		lGC.fill = GridBagConstraints.HORIZONTAL;
		lP.add(iLOnlyDates, lGC);
		
		lGC.gridy++;
		lGC.gridx = 1;
		lGC.weightx = 1;
		lGC.anchor = GridBagConstraints.WEST;
		lGC.fill = GridBagConstraints.HORIZONTAL;
		lP.add(lPBetween, lGC);
		
		lGC.gridy++;
		lP.add(lPMinutes, lGC);
		
		lGC.gridy++;
		lP.add(lPHour, lGC);
		
		lGC.gridy++;
		lP.add(lPDay, lGC);
		
		lGC.gridy++;
		lP.add(lPMonth, lGC);
		
		// Glue
		lGC.gridwidth = 2;
		lGC.weighty = 1;
		lGC.gridy++;
		lGC.gridx = 0;
		lGC.fill = GridBagConstraints.BOTH;
		lP.add(Box.createGlue(), lGC);

		// Header holding the enabling checkbox above a separator.
		JPanel lAll = new JPanel(new BorderLayout());
		lAll.setOpaque(false);
		
		lAll.add(iCBFilter, BorderLayout.NORTH);
		lAll.add(new JSeparator(), BorderLayout.CENTER);
		
		
		// The 20-pixel left inset indents the options under the checkbox.
		lP.setBorder(new EmptyBorder(0, 20, 0, 0));
		JPanel lPPP = new JPanel(new BorderLayout());
		lPPP.setOpaque(false);
		// A Swing component has only one parent, so this add removes iLOnlyDates from row 0 of lP.
		// The label ends up above the indented options instead.
		lPPP.add(iLOnlyDates, BorderLayout.NORTH);
		lPPP.add(lP, BorderLayout.CENTER);
		
		
		add(lAll, BorderLayout.NORTH);
		add(lPPP, BorderLayout.CENTER);

		// Init
		SetFiltering(false);

	}

	@Override
	public void Rebuild() {
		// Nothing to do
	}

	@Override
	public void Refresh() {
		try {

			// Type codes handled here: 0 means no filter, 1 between, 3 months, 4 days, 5 hours, 6
			// minutes. A model that is not an FV_TDAModel throws ClassCastException, which the
			// catch below handles.
			byte lFilterType = ((FV_TDAModel) iModel).GetType();

			// 0: no filter
			if (lFilterType == 0) {
				this.iCBFilter.setSelected(false);
				SetFiltering(false);
			} else {
				Date lDF, lDT;
				Integer lI;
				// Each case casts GetData1 (and GetData2 for between) to the type that option
				// expects. A null Integer, for example, fails on toString and goes to the catch.
				switch (lFilterType) {
					case 1: // between
						lDF = (Date) ((FV_TDAModel) iModel).GetData1();
						lDT = (Date) ((FV_TDAModel) iModel).GetData2();
						iFrom.setDate(lDF);
						iTo.setDate(lDT);
						iRBDateBetween.setSelected(true);
						break;
					case 4: // days
						lI = (Integer) ((FV_TDAModel) iModel).GetData1();
						iTFDays.setText(lI.toString());
						iRBDateBeforeDays.setSelected(true);
						break;
					case 5: // hours
						lI = (Integer) ((FV_TDAModel) iModel).GetData1();
						iTFHours.setText(lI.toString());
						iRBDateBeforeHours.setSelected(true);
						break;
					case 3: // months
						lI = (Integer) ((FV_TDAModel) iModel).GetData1();
						iTFMonths.setText(lI.toString());
						iRBDateBeforeMonths.setSelected(true);
						break;
				    case 6: // minutes
						lI = (Integer) ((FV_TDAModel) iModel).GetData1();
						iTFMinutes.setText(lI.toString());
						iRBDateBeforeMinutes.setSelected(true);
						break;
					// Any other non-zero code, for example 2, changes no field or selection, yet
					// the lines after the switch still turn filtering on.
					default:
						break;
				}
				// Checking the box through setSelected does not fire its ActionListener, so
				// SetFiltering must be called explicitly.
				this.iCBFilter.setSelected(true);
				SetFiltering(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Msg.error(this, Loc.translate("filter.error.wrongtype", GetName()));
			this.iCBFilter.setSelected(false);
			SetFiltering(false);
		}
	}

	@Override
	public void Save() throws FE_ECouldNotSave {
		// An unchecked box clears the model filter whatever the options hold.
		if (!iCBFilter.isSelected()) {
			((FV_TDAModel) iModel).SetNoFilter();
		} else {
			// Between is tested first. The remaining options are tested in the order days, months,
			// hours, minutes, and only the first selected one is written.
			if (iRBDateBetween.isSelected()) {
				SaveBetween();
			} else {
				try {
				// new Integer throws NumberFormatException on empty or non-numeric text. That
				// exception is caught below and reported as FE_ECouldNotSave.
				if (iRBDateBeforeDays.isSelected()) {
					((FV_TDAModel) iModel).SetSinceDays(new Integer(
							iTFDays.getText()));
				} else {
					if (iRBDateBeforeMonths.isSelected()) {
						((FV_TDAModel) iModel).SetSinceMonths(new Integer(
								iTFMonths.getText()));
					} else {
						if (iRBDateBeforeHours.isSelected()) {
							((FV_TDAModel) iModel).SetSinceHours(new Integer(
									iTFHours.getText()));
						} else {
							// If no option passes these tests, the model is left unchanged.
							if ( iRBDateBeforeMinutes.isSelected() ) {
								 ((FV_TDAModel) iModel).SetSinceMinutes( new Integer( iTFMinutes.getText() ) );
							}
						}
					}
				}
				} catch (NumberFormatException e) {
					// The parse error message is wrapped together with the panel title, so the
					// caller can report which filter could not be saved.
					throw new FE_ECouldNotSave(e.getMessage(), super.GetTitle());
				}
			}
		}
	}
	
	/**
	 * Enables or disables every option widget, but not the checkbox itself, so the user can still
	 * turn filtering back on.
	 */
	private void SetFiltering(boolean aBool) {
		iLBetween.setEnabled(aBool);
		iLBeforeM.setEnabled(aBool);
		iLBeforeD.setEnabled(aBool);
		iLBeforeH.setEnabled(aBool);
		iLBeforeMin.setEnabled(aBool);
		iLAnd.setEnabled(aBool);
		iLMonths.setEnabled(aBool);
		iLDays.setEnabled(aBool);
		iLHours.setEnabled(aBool);
		iLMinutes.setEnabled(aBool);
		iLOnlyDates.setEnabled(aBool);
		iRBDateBetween.setEnabled(aBool);
		iRBDateBeforeMonths.setEnabled(aBool);
		iRBDateBeforeDays.setEnabled(aBool);
		iRBDateBeforeHours.setEnabled(aBool);
		iRBDateBeforeMinutes.setEnabled(aBool);
		iFrom.setEnabled(aBool);
		iTo.setEnabled(aBool);
		iTFMonths.setEnabled(aBool);
		iTFDays.setEnabled(aBool);
		iTFHours.setEnabled(aBool);
		iTFMinutes.setEnabled(aBool);
	}

	@Override
	public void SetEditable(boolean aBool) {
		// SetEditable(true) with the box unchecked enables only the checkbox. SetEditable(false)
		// disables the checkbox and all options.
		this.iCBFilter.setEnabled(aBool);
		// The options follow the checkbox while the panel is editable.
		SetFiltering(aBool && iCBFilter.isSelected());
	}

	/**
	 * Reads both dates and stores them with SetBetween only when both are present.
	 */
	private void SaveBetween() throws FE_ECouldNotSave {
		Date lDF = null;
		Date lDT = null;
		// Any exception from getDate is logged and rethrown as FE_ECouldNotSave with the panel
		// title.
		try {
			lDF = iFrom.getDate();
			lDT = iTo.getDate();
		} catch (Exception e) {
			e.printStackTrace();
			throw new FE_ECouldNotSave(e.getMessage(), super.GetTitle());
		}

		// "From" is checked before "to", so when both are empty only the "from" message is
		// reported.
		if (lDF == null) {
			throw new FE_ECouldNotSave(Loc
					.translate("filters.err.selectdatefrom"), super.GetTitle());
		}
		if (lDT == null) {
			throw new FE_ECouldNotSave(Loc
					.translate("filters.err.selectdateto"), super.GetTitle());
		}
		((FV_TDAModel) iModel).SetBetween(lDF, lDT);
	}

	/**
	 * Focus listener which selects the radio button belonging to the
	 * focused field.
	 */
	private class FL implements FocusListener {

		/**
		 * Losing focus never changes the selection.
		 */
		public void focusLost(FocusEvent aEvent) {
			// Ignore
		}

		/**
		 * The date selectors are tested through isFocusOwner, and the count fields by comparing
		 * the event source. The first match selects its radio button directly with setSelected,
		 * and any other source is ignored.
		 */
		public void focusGained(FocusEvent aEvent) {
			Object lObj = aEvent.getSource();
			// Returning here skips the field comparisons once a date selector owns focus.
			if (iFrom.isFocusOwner() || iTo.isFocusOwner()) {
				iRBDateBetween.setSelected(true);
				return;
			}
			if (lObj == iTFDays) {
				iRBDateBeforeDays.setSelected(true);
			} else {
				if (lObj == iTFHours) {
					iRBDateBeforeHours.setSelected(true);
				} else {
					if (lObj == iTFMonths) {
						iRBDateBeforeMonths.setSelected(true);
					} else {
						if (lObj == iTFMinutes) {
							iRBDateBeforeMinutes.setSelected(true);
						}
					}
				}

			}

		}

	}

	/**
	 * Mouse listener which selects the radio button belonging to the
	 * clicked component.
	 */
	private class ML implements MouseListener {

		/**
		 * Maps the clicked component to its radio button and calls doClick only when that button
		 * is not already selected. Repeated clicks on the same row therefore press the button
		 * once. Sources that match none of the tests are ignored.
		 */
		public void mouseClicked(MouseEvent aEvent) {
			// Select the correct radio button
			Object lObj = aEvent.getSource();
			// The between caption and the "and" label both lead to the between option.
			if (lObj == iLBetween) {
				if (!iRBDateBetween.isSelected())
					iRBDateBetween.doClick();
				return;
			}
			if (lObj == iLAnd) {
				if (!iRBDateBetween.isSelected())
					iRBDateBetween.doClick();
				return;
			}
			if (lObj == iLMonths) {
				if (!iRBDateBeforeMonths.isSelected())
					iRBDateBeforeMonths.doClick();
				return;
			}
			if (lObj == iLDays) {
				if (!iRBDateBeforeDays.isSelected())
					iRBDateBeforeDays.doClick();
				return;
			}
			if (lObj == iLHours) {
				if (!iRBDateBeforeHours.isSelected())
					iRBDateBeforeHours.doClick();
				return;
			}
			if (lObj == iLMinutes) {
				if (!iRBDateBeforeMinutes.isSelected())
					iRBDateBeforeMinutes.doClick();
				return;
			}
			// The "before" captions lead to the same buttons as the unit labels next to their
			// fields.
			if (lObj == iLBeforeD) {
				if (!iRBDateBeforeDays.isSelected())
					iRBDateBeforeDays.doClick();
				return;
			}
			if (lObj == iLBeforeM) {
				if (!iRBDateBeforeMonths.isSelected())
					iRBDateBeforeMonths.doClick();
				return;
			}
			if (lObj == iLBeforeH) {
				if (!iRBDateBeforeHours.isSelected())
					iRBDateBeforeHours.doClick();
				return;
			}
			
			if (lObj == iLBeforeMin) {
				if (!iRBDateBeforeMinutes.isSelected())
					iRBDateBeforeMinutes.doClick();
				return;
			}
			// The remaining tests cover the date selectors and the count fields. They have effect
			// only on components that register this listener.
			if (lObj == iFrom) {
				if (!iRBDateBetween.isSelected())
					iRBDateBetween.doClick();
				return;
			}
			if (lObj == iTo) {
				if (!iRBDateBetween.isSelected())
					iRBDateBetween.doClick();
				return;
			}
			if (lObj == iTFDays) {
				if (!iRBDateBeforeDays.isSelected())
					iRBDateBeforeDays.doClick();
				return;
			}
			if (lObj == iTFHours) {
				if (!iRBDateBeforeHours.isSelected())
					iRBDateBeforeHours.doClick();
				return;
			}
			if (lObj == iTFMinutes) {
				if (!iRBDateBeforeMinutes.isSelected())
					iRBDateBeforeMinutes.doClick();
				return;
			}
			if (lObj == iTFMonths) {
				if (!iRBDateBeforeMonths.isSelected())
					iRBDateBeforeMonths.doClick();
				return;
			}
			
		}

		/**
		 * Only clicks are handled. The other mouse events are no-ops required by MouseListener.
		 */
		public void mouseEntered(MouseEvent aEvent) {
		}

		public void mouseExited(MouseEvent aEvent) {
		}

		public void mousePressed(MouseEvent aEvent) {
		}

		public void mouseReleased(MouseEvent aEvent) {
		}

	}
	
	
	
	
}
