/*
 * Provides the modal editor that the dot clean-up list table opens for one row. The row's
 * Hashtable of string options is shown in a dialog whose checkboxes, min dot size fields, unit
 * combo box and distance fields are bound through an options adapter. editValue returns the edited
 * table, or null after cancel. A change listener keeps dependent values consistent: a unit change
 * converts the stored sizes, toggling the range option creates or removes the transitional keys,
 * and distance edits refresh limits and the ruling text. A simple panel and a range panel share
 * one overlay container, with only the one matching the range option visible, and custom formats
 * clamp typed values against unit limits and, in range mode, against the paired field.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.DotCleanUp;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingDotSizeConverter;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_THyperlinkButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class HS_DotCleanUpEditor implements TGC_TListTable.Editor 
{
	/**
	 * Outer options model; it is only read for the Resolution option in getResolution, never for
	 * the row values being edited.
	 */
	private TGF_IOptions iModel;
	/**
	 * Smart-name model handed to every template-aware field and checkbox so they can accept
	 * template expressions.
	 */
	private SN_TModel iSNModel;
	
	/**
	 * Prefix for the localization keys of labels, captions and the help link text.
	 */
	private static String sBase = "ie.postrip.";
	/**
	 * Unit names in the order percent, micron, pixels; the formats compare the stored unit with
	 * indices 0, 1 and 2, so reordering this array changes which limits and rounding apply.
	 */
	private static String[] sMinimumDotSizeUnits = new String[] {DotCleanUp.DCUunit.PROCENT.toUiString(), DotCleanUp.DCUunit.MICRON.toUiString(), DotCleanUp.DCUunit.PIXELS.toUiString()};
	

	/**
	 * Table whose model apply-to-all walks and rewrites row by row.
	 */
	HS_DotCleanUpTable iParentTable;
	
	/**
	 * Only stores the collaborators; a new dialog is built on every call of editValue.
	 */
	public HS_DotCleanUpEditor(HS_DotCleanUpTable thetable, TGF_IOptions theModel, SN_TModel theSNModel) 
	{
		iModel       = theModel;
		iSNModel     = theSNModel;
		iParentTable = thetable;
	}
	
	/**
	 * Picks the dialog constructor by owner type, and any window that is not a JDialog is cast to
	 * JFrame. Because the dialog is modal, setVisible blocks until it closes, so the returned
	 * table is the final state: the edited Hashtable after apply, or null after cancel.
	 */
	public Hashtable<String, Object> editValue(Window window, Hashtable<String, Object> value) 
	{
		DCUEditorDialog dialog;
		if (window instanceof JDialog) {
			dialog = new DCUEditorDialog((JDialog)window, value);
		} 
		else {
			dialog = new DCUEditorDialog((JFrame)window, value);
		}
		
		dialog.setModal(true);
		dialog.setVisible(true);
		
		return dialog.getValues();
	}

	@SuppressWarnings("serial")
	private class DCUEditorDialog extends BG_TOptionDialog 
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Working row options; getValues hands out this same reference, so helpers that put into
		 * it and then call setValues edit it in place.
		 */
		private Hashtable<String, Object> iValue;
		/**
		 * Values remembered when the range option is switched off, so that switching it on again
		 * restores them; zero means nothing was remembered.
		 */
		private double iPreviousMinDotSize = 0;
		private double iPreviousDistance   = 0;
		/**
		 * Adapter the controls bind to; its change events drive DotCleanUpListener.
		 */
		private TGF_TOptionsAdapter iModelAdapter;

		/**
		 * Read in initialize before any panel is built, since DistanceFormat's constructor and the
		 * ruling text use them.
		 */
		private int iPreferredPrecision;
		private String iPreferredDistanceUnit;
		private String iPreferredRulingUnit;

		/**
		 * Built once in initialize; update and the listener assume all three exist.
		 */
		SelectorPanel iSelectorPanel;
		SimpleParameterPanel iParameterPanel;
		RangeParameterPanel iRangeParameterPanel;
		
		/**
		 * Apply proceeds only when the range check passes; otherwise the warning is shown and
		 * super.yes is not called, so the values stay as edited.
		 */
		@Override
		public void yes()
		{
			// check if the ranged values are not equal
			if (rangeValueChecked())
			{
				// Rulings are derived before the base handling so the returned table already holds
				// DotCleanUpRulingMain and, in range mode, DotCleanUpRulingTrans.
				convertDistancesToRulings();
				super.yes();
			}
		}
		
		/**
		 * Applies the same clean-up settings to every selected row of the parent table, after the
		 * same range check and ruling conversion as apply.
		 */
		@Override
		public void yesToAll() 
		{
			// check if the ranged values are not equal
			if (rangeValueChecked())
			{ 
				convertDistancesToRulings();  
				// Taken after the conversion so the rulings copied below are current.
				Hashtable<String, Object> NewValues = getValues(); 
				             
				for (int i=0; i<HS_DotCleanUpEditor.this.iParentTable.getModel().getRowCount(); i++) 
				{ 
					Hashtable<String, Object> rowValues = (Hashtable<String, Object>)HS_DotCleanUpEditor.this.iParentTable.getModel().getValueAt(i, 0);
			    	
					// A row counts as selected unless DotCleanUpSelected is a plain string that
					// parses to false; Boolean values, a missing key and template strings all
					// leave it selected.
					Boolean selected = true;
			    	Object oSelected = rowValues.get("DotCleanUpSelected");
			    	if (oSelected instanceof String)
			    	{
						if (!SmartName.ContainsTemplates((String)oSelected))
						{
							selected = Boolean.valueOf((String)oSelected);
						}
					} 
			    	if (selected)
			    	{ 
			    		// The row table is cloned and the clone is written back through
			    		// setValueAt, so the model receives a new object.
			    		Hashtable<String, Object> clonedValues = (Hashtable<String, Object>)rowValues.clone(); 
			    	    
			    		// Only the clean-up keys are overwritten; every other key of the row, for
			    		// example Ink, keeps the row's own value.
			    		clonedValues.put("DotCleanUpMinDotSizeUnit" , NewValues.get("DotCleanUpMinDotSizeUnit"));
			    		clonedValues.put("DotCleanUpMinDotSizeMain" , NewValues.get("DotCleanUpMinDotSizeMain"));
			    		clonedValues.put("DotCleanUpDistanceMain" , NewValues.get("DotCleanUpDistanceMain")); 
			    		clonedValues.put("DotCleanUpRulingMain" , NewValues.get("DotCleanUpRulingMain"));
			    		clonedValues.put("DotCleanUpRange" , NewValues.get("DotCleanUpRange"));
			    		
			    		// Transitional keys are copied only in range mode; otherwise the row keeps
			    		// whatever transitional values it had, while DotCleanUpRange itself is
			    		// overwritten above.
			    		if (isOptionSet("DotCleanUpRange"))
			    		{
			    			clonedValues.put("DotCleanUpMinDotSizeTrans" , NewValues.get("DotCleanUpMinDotSizeTrans")); 
				    		clonedValues.put("DotCleanUpDistanceTrans" , NewValues.get("DotCleanUpDistanceTrans")); 
				    		clonedValues.put("DotCleanUpRulingTrans" , NewValues.get("DotCleanUpRulingTrans"));
			    		}
			    	                         
			    		HS_DotCleanUpEditor.this.iParentTable.getModel().setValueAt(clonedValues, i, 0); 
		    		}

				}
				super.yesToAll();
			}
		}
		
		/**
		 * Turns each distance in mil into a ruling with round(1000 / distance), e.g. a distance of
		 * 8 gives 125 and 6 gives 167. Template distances are copied unchanged since they can't be
		 * evaluated here. A distance that is neither a template nor a number makes Double.valueOf
		 * throw out of this method.
		 */
		private void convertDistancesToRulings()
		{
			Hashtable<String, Object> values = getValues();

			String currentDistance = (String)values.get("DotCleanUpDistanceMain");
			if (SmartName.ContainsTemplates(currentDistance))
			{
				values.put("DotCleanUpRulingMain", currentDistance);
			}
			else
			{
				values.put("DotCleanUpRulingMain", String.valueOf(Math.round(1000/Double.valueOf(currentDistance))));
			}
			// The transitional ruling is produced only in range mode, matching the keys
			// apply-to-all copies.
			if (isOptionSet("DotCleanUpRange")) 
			{
				currentDistance = (String)values.get("DotCleanUpDistanceTrans");
				if (SmartName.ContainsTemplates(currentDistance))
				{
					values.put("DotCleanUpRulingTrans", currentDistance);
				}
				else
				{
					values.put("DotCleanUpRulingTrans", String.valueOf(Math.round(1000/Double.valueOf(currentDistance))));
				}
			}
			setValues(values);
		}
		
		/**
		 * Clearing the value table makes editValue return null after cancel.
		 */
		@Override
		public void cancel() 
		{
			// remove new added values
			setValues(null);
			
			super.cancel();
		}
		
		private Hashtable<String, Object> getValues()
		{
			return iValue;
		}
		
		private void setValues(Hashtable<String, Object> value)
		{
			iValue = value;
		}
		
		/**
		 * Both constructors differ only in owner type; initialize does all the setup.
		 */
		public DCUEditorDialog(JDialog owner, Hashtable<String, Object> value) 
		{ 
			super(owner); 
			initialize(value);
		}
		
		public DCUEditorDialog(JFrame owner, Hashtable<String, Object> value) 
		{ 
			super(owner); 
			initialize(value);
		}

		/**
		 * Returns false only in range mode when both min dot sizes parse as numbers and differ by
		 * less than 0.1: 2.05 and 2.0 (difference 0.05) are rejected, 2.1 and 2.0 pass. If either
		 * value is a template or not a number, the check is skipped and true is returned.
		 */
		private Boolean rangeValueChecked()
		{
			if (isOptionSet("DotCleanUpRange")) 
			{
				// User should be prevented from filling the exact same minimum dot sizes in the first text box
				// and in the third (texts beside the range between dot values (when the range option is checked))
				// The same condition should be triggered if the user wants to apply the change to all color separations as well
				// in this case it has no sense to use same values there.
				// If exactly the same values are filled, it is equivalent to when the "range" selection is not done at all.
				// ==> show warning + return false
				
				Hashtable<String, Object> values = getValues();
				try
				{
					if (Math.abs(Double.parseDouble((String)values.get("DotCleanUpMinDotSizeMain")) - 
						         Double.parseDouble((String)values.get("DotCleanUpMinDotSizeTrans"))
						         ) < 0.1)
					{
						//// Warning!
						Msg.warn(this, Loc.translate("ie.postrip.warning.equalvalues"), null);
						return false;
					}
				}
				catch (NumberFormatException e){}
			}
			return true;
		}
		
		// This is the other way if the user toggles the range box ON
		private void SetTransitionalMindot()
		{
			// When range is switched on, the main distance becomes the transitional distance and
			// the main distance is taken from the value saved at the last switch-off or else
			// doubled: with a main distance of 5 and nothing saved, trans becomes 5 and main 10.
			// The transitional size is the saved one or a copy of the main size. A parse failure
			// stops the remaining puts, so a template main distance stays unchanged while the
			// trans keys are already set.
			Hashtable<String, Object> values = getValues();
			
			try
			{
				// the current distance becomes the transitional distance
				values.put("DotCleanUpDistanceTrans", values.get("DotCleanUpDistanceMain"));

				if (iPreviousMinDotSize > 0)
					values.put("DotCleanUpMinDotSizeTrans", String.valueOf(iPreviousMinDotSize));
				else
					values.put("DotCleanUpMinDotSizeTrans", values.get("DotCleanUpMinDotSizeMain"));
				
				if (iPreviousDistance > 0)
					values.put("DotCleanUpDistanceMain", String.valueOf(iPreviousDistance));
				else
					values.put("DotCleanUpDistanceMain", String.valueOf(Double.parseDouble((String)values.get("DotCleanUpDistanceMain")) * 2));
			}
			catch (Exception ex){}
			setValues(values);
		}

		// This is the other way if the user toggles the range box OFF
		private void RemoveTransitionalMindot()
		{
			// Saves the transitional size and the main distance for SetTransitionalMindot, using 0
			// for either one that can't be parsed, then makes the transitional distance the main
			// one and drops the transitional keys. The main min dot size is kept as it is, and
			// DotCleanUpRange is written as false explicitly.
			Hashtable<String, Object> values = getValues();
			
			try
			{
				iPreviousMinDotSize     = Double.parseDouble((String)values.get("DotCleanUpMinDotSizeTrans"));
			}
			catch (Exception ex) { iPreviousMinDotSize = 0; }
			try
			{
				iPreviousDistance       = Double.parseDouble((String)values.get("DotCleanUpDistanceMain"));
			}
			catch (Exception ex) { iPreviousDistance = 0; }
			// the transitional distance becomes the main distance again
			values.put("DotCleanUpDistanceMain", values.get("DotCleanUpDistanceTrans"));
			
			values.remove("DotCleanUpMinDotSizeTrans");

			values.remove("DotCleanUpDistanceTrans");
			values.put("DotCleanUpRange", false);
			
			setValues(values);
		}
		
		private void initialize(Hashtable<String, Object> value) 
		{	
			// Must run before the panels are created, since DistanceFormat and the ruling text
			// read these preferences.
			PL_TPreferenceModel model = PL_TPreferenceModel.getInstance();
			if (model != null) 
			{
				iPreferredDistanceUnit = (String)model.GetPreference("DIST_UNIT");
				iPreferredPrecision    = (Integer)model.GetPreference("DIST_PREC");
				iPreferredRulingUnit   = (String)model.GetPreference("RULING_UNIT");
			} 
			else 
			{
				// Fall-back.
				iPreferredDistanceUnit = "mm";
				iPreferredRulingUnit   = "lpi";
				iPreferredPrecision    = 1;
			}

			setModal(true);

			String title = Loc.translate(sBase + "editDialog.caption");
			String ink   = (String) value.get("Ink"); 
			if (!StringUtils.isEmpty(ink)) {title += (" - " + ink); }
			setTitle(title);
			
			// Stored before the adapter and panels exist because update below and the formats read
			// this table through getValues and isOptionSet.
			setValues(value);

			iModelAdapter = new TGF_TOptionsAdapter(value);
			iModelAdapter.addOptionChangeListener(new DotCleanUpListener());

			// The same group is passed to every container the three panels build.
			TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);
			iSelectorPanel       = new SelectorPanel(parameterGroup);
			iParameterPanel      = new SimpleParameterPanel(parameterGroup);
			iRangeParameterPanel = new RangeParameterPanel(parameterGroup);
					
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(iSelectorPanel);
			panel.add(TGC_TParameterSeparator.createGradientSeparator());

			//// prepare the "Distance" and "Min dot size" parameter panels, one of them should be shown
			BG_TInsetablePanel optionalPanelsContainer = new BG_TInsetablePanel();
			// The overlay layout stacks both parameter panels in the same space; update and the
			// listener keep exactly one of them visible.
			optionalPanelsContainer.setLayout(new BG_TOverlayLayout());
			optionalPanelsContainer.add(iParameterPanel);
			optionalPanelsContainer.add(iRangeParameterPanel);
			panel.add(optionalPanelsContainer);
			
			panel.add(TGC_TParameterSeparator.createGradientSeparator());
			
			setContent(panel);

			// Runs after all panels exist so the formats get their limits and the right panel is
			// shown before the first pack.
			update();

			getYesButton().setVisible(true);
			getYesButton().setText(Loc.translate("applications.caption.APPLY"));
			getYesToAllButton().setVisible(true);
			getYesToAllButton().setText(Loc.translate(sBase + "label.DotCleanUpSeparations"));
			getCancelButton().setVisible(true);

			// The packed size becomes the minimum, so the dialog can't be shrunk below its initial
			// layout.
			pack();
			setMinimumSize(getSize());

			setLocationRelativeTo(null);
		}
		
		/**
		 * Range mode panel: each row pairs a transitional field on the left with the main field on
		 * the right, and the formats keep the pair ordered.
		 */
		private class RangeParameterPanel extends ParameterPanel
		{
			private static final long serialVersionUID = 1L;
			private TGC_TFormattedTemplateTextField iTransMinDotSize;
			private TGC_TFormattedTemplateTextField iTransDistance;
			protected DistanceFormat iDistanceFormatTo;
			private MinimumDotSizeFormat iMinDotFormatTo;

			public RangeParameterPanel(TGC_TParameterGroup parameterGroup)
			{
				super();
				// The main distance field, which uses iDistanceFormat, is kept at or above the
				// transitional distance, while the transitional field uses iDistanceFormatTo and
				// is kept at or below the main one; with main 10, typing 12 into the transitional
				// field yields 10.
				iDistanceFormat = new DistanceFormat("DotCleanUpDistanceTrans", false);
				iDistanceFormatTo = new DistanceFormat("DotCleanUpDistanceMain", true);
				// Formats are assigned before super.initializeComponents because that method hands
				// iMinDotFormat and iDistanceFormat to the main fields it creates.
				iMinDotFormat = new MinimumDotSizeFormat(false, true) ; 
				super.initializeComponents(parameterGroup);
				// This panel's own initializeComponents runs second because it places the main
				// fields the superclass has just created.
				initializeComponents(parameterGroup);
				buildPanel();
			}

			private void initializeComponents(TGC_TParameterGroup parameterGroup)
			{
				iTransMinDotSize = new TGC_TFormattedTemplateTextField(iModelAdapter, "DotCleanUpMinDotSizeTrans", iSNModel);
				// Uses (true, false), so the transitional size can't exceed the main size; its
				// limits are refreshed separately in update.
				iMinDotFormatTo = new MinimumDotSizeFormat(true, false);
				iTransMinDotSize.setColumns(sTextFieldColumns);	
				iTransMinDotSize.setFormat(iMinDotFormatTo);
				iTransMinDotSize.setAllowEmpty(false);

				// Min dot size panel
				JPanel minDotSizePanel = new JPanel();
				minDotSizePanel.setOpaque(false);
				minDotSizePanel.setLayout(new GridBagLayout());
				// One constraints object is reused for every cell of both rows; only gridx
				// changes, so all cells share row 0, the insets and horizontal fill.
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 1;
				gbc.gridy = 0;
				gbc.insets = new Insets(3, 3, 3, 3);
				gbc.weightx = 1.0;
				gbc.insets.bottom = 5;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.anchor = GridBagConstraints.WEST;
				// add Range separator
				JLabel separator = new JLabel(" - ");
				
				gbc.gridx = 1;
				minDotSizePanel.add(iTransMinDotSize, gbc);
				gbc.gridx = 2;
				minDotSizePanel.add(separator, gbc);
				
				gbc.gridx = 3;
				minDotSizePanel.add(iMinDotSize, gbc);
				gbc.gridx = 4;
				minDotSizePanel.add(iMinDotSizeUnit, gbc);

				String minDotSizeLabel = Loc.translate(sBase + "label.MinDotSize") + ":";
				iMinDotSizeContainer = new TGC_TParameterContainer(parameterGroup, minDotSizePanel, minDotSizeLabel, false);
				
				iTransDistance = new TGC_TFormattedTemplateTextField(iModelAdapter, "DotCleanUpDistanceTrans", iSNModel);
				iTransDistance.setColumns(sTextFieldColumns);
				iTransDistance.setFormat(iDistanceFormatTo);
				iTransDistance.setAllowEmpty(false);
				// Marks the field's type as a distance in mil, the same base unit passed to
				// DistanceFormat.
				iTransDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MIL, true));
				
				// Distance panel
				JPanel distancePanel = new JPanel();
				distancePanel.setOpaque(false);
				distancePanel.setLayout(new GridBagLayout());
				separator = new JLabel(" - ");
				gbc.gridx = 1;
				distancePanel.add(iTransDistance, gbc);
				gbc.gridx = 2;
				distancePanel.add(separator, gbc);
				gbc.gridx = 3;
				distancePanel.add(iDistance, gbc);
				gbc.gridx = 4;				
				distancePanel.add(iHelpLink, gbc);

				String intDistancesLabel = Loc.translate(sBase + "label.Distance") + ":";
				iDistanceContainer = new TGC_TParameterContainer(parameterGroup, distancePanel, intDistancesLabel, false);
			}
			
			@Override
			protected void showHelpDialog() 
			{
				try
				{
					// the parent frame is looked up dynamically
					JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, iParent);
					// getAncestorOfClass returns null when no JFrame encloses the panel, and that
					// result is passed on as it is. Any Throwable is only printed, so the editor
					// stays open and usable.
					HelpDialog helpDialog = new HelpDialog(frame, true); // with range
					helpDialog.setModal(true);
					helpDialog.setVisible(true);
				}
				catch (Throwable t)
				{
					//in case of trouble, we won't be showing the help dialog and show a stack trace
					t.printStackTrace();
				}
			}

			/**
			 * Rows stack vertically: min dot size range, distance range, then the ruling text.
			 */
			private void buildPanel()
			{
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setOpaque(false);
				
				add(iMinDotSizeContainer);
				add(iDistanceContainer);
				add(iHelpContainer);
				add(Box.createVerticalStrut(5));
			}
			
			/**
			 * Besides the shared controls, enables the transitional fields with the clean-up
			 * option and refreshes the transitional format's limits before the fields reformat, so
			 * clamping uses the current distances.
			 */
			public void update()
			{
				super.update();
	
				boolean dotCleanUpEnabled = isOptionSet("DotCleanUpSelected");
				
				iTransMinDotSize.setEnabled(dotCleanUpEnabled);
				iTransDistance.setEnabled(dotCleanUpEnabled);

				iMinDotFormatTo.update(); 
				iTransMinDotSize.update();
				iTransDistance.update();
			}
			
			/**
			 * Converts both the main and the transitional stored sizes to the new unit, then
			 * refreshes both fields so they show the converted values.
			 */
			public void recalculateMinDotSize(String theOldUnit, String theNewUnit, boolean theCompareThis)
			{
				recalculateMinDotSizeoption(theOldUnit, theNewUnit, "DotCleanUpMinDotSizeMain", theCompareThis);
				recalculateMinDotSizeoption(theOldUnit, theNewUnit, "DotCleanUpMinDotSizeTrans", theCompareThis);
							
				iTransMinDotSize.update();
				iMinDotSize.update();
			}
			
		}
		
		/**
		 * Single-value panel shown when the range option is off.
		 */
		private class SimpleParameterPanel extends ParameterPanel
		{
			private static final long serialVersionUID = 1L;

			public SimpleParameterPanel(TGC_TParameterGroup parameterGroup)
			{
				super();
				// No reference option, so neither distance nor min dot size is clamped against
				// another field; the min dot reference is cleared after construction because that
				// constructor always sets one.
				iDistanceFormat = new DistanceFormat(null, true);
				iMinDotFormat = new MinimumDotSizeFormat(false, false);
				iMinDotFormat.iReferenceOptionName = null;
				super.initializeComponents(parameterGroup);
				initializeComponents(parameterGroup);
				buildPanel();
			}
			
			private void initializeComponents(TGC_TParameterGroup parameterGroup)
			{
				//// Min dot size
				JPanel minDotSizePanel = new JPanel();
				minDotSizePanel.setOpaque(false);
				minDotSizePanel.setLayout(new GridBagLayout());
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 1;
				gbc.gridy = 0;
				gbc.insets = new Insets(3, 3, 3, 3);
				gbc.weightx = 1.0;
				gbc.insets.bottom = 5;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.anchor = GridBagConstraints.WEST;
				
				gbc.gridx = 1;
				minDotSizePanel.add(iMinDotSize, gbc);
				gbc.gridx = 2;
				minDotSizePanel.add(iMinDotSizeUnit, gbc);

				String minDotSizeLabel = Loc.translate(sBase + "label.MinDotSize") + ":";
				iMinDotSizeContainer = new TGC_TParameterContainer(parameterGroup, minDotSizePanel, minDotSizeLabel, false);

				//// Distances
				JPanel distancePanel = new JPanel();
				distancePanel.setOpaque(false);
				distancePanel.setLayout(new GridBagLayout());	
				gbc.gridx = 1;
				distancePanel.add(iDistance, gbc);
				gbc.gridx = 2;
				distancePanel.add(iHelpLink, gbc);

				String distanceLabel = Loc.translate(sBase + "label.Distance") + ":";
				iDistanceContainer = new TGC_TParameterContainer(parameterGroup, distancePanel, distanceLabel, false);				
			}

			@Override
			protected void showHelpDialog() 
			{
				try
				{
					// the parent frame is looked up dynamically
					JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, iParent);
					// Without range, the help shows the single-value picture and only the first
					// text line.
					HelpDialog helpDialog = new HelpDialog(frame, false); // without range
					helpDialog.setModal(true);
					helpDialog.setVisible(true);
				}
				catch (Throwable t)
				{
					//in case of trouble, we won't be showing the help dialog and show a stack trace
					t.printStackTrace();
				}
			}
			
			private void buildPanel()
			{
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setOpaque(false);
				
				add(iMinDotSizeContainer);
				add(iDistanceContainer);
				add(iHelpContainer);
				add(Box.createVerticalStrut(5));
			}
			
			@Override
			public void update()
			{
				super.update();
			}
			
			/**
			 * Also tries the transitional key; when it is absent, the empty check in
			 * recalculateMinDotSizeoption skips it.
			 */
			public void recalculateMinDotSize(String theOldUnit, String theNewUnit, boolean theCompareThis)
			{
				recalculateMinDotSizeoption(theOldUnit, theNewUnit, "DotCleanUpMinDotSizeMain", theCompareThis); 
				recalculateMinDotSizeoption(theOldUnit, theNewUnit, "DotCleanUpMinDotSizeTrans", theCompareThis); 
							
				iMinDotSize.update();
			}
		}
		
		/**
		 * Base for both parameter panels: owns the main min dot size field, the unit combo box,
		 * the main distance field, the help link and the ruling text, which subclasses place in
		 * their own layouts. Subclasses must set iMinDotFormat and iDistanceFormat before calling
		 * initializeComponents.
		 */
		private class ParameterPanel extends JPanel
		{
			private static final long serialVersionUID = 1L;
			/**
			 * Width in columns of every numeric text field.
			 */
			protected static final int sTextFieldColumns = 15;
			protected static final String sHelpUrl = "http://help.vendor.example/{0}/automationengine/{1}/userguide/home.html?contextid=HalftoneSeparations";
			protected JLabel iHelp;
			protected BG_THyperlinkButton iHelpLink;
			protected TGC_TParameterContainer iHelpContainer;
			protected DistanceFormat iDistanceFormat;
			protected MinimumDotSizeFormat iMinDotFormat;
			protected TGC_TFormattedTemplateTextField iMinDotSize;
			protected TGC_TParameterContainer iMinDotSizeContainer;
			protected TGC_TComboBox iMinDotSizeUnit;
			protected TGC_TFormattedTemplateTextField iDistance;
			protected TGC_TParameterContainer iDistanceContainer;
			/**
			 * Set to the panel itself and used as the starting point when the help dialog looks
			 * for an enclosing frame.
			 */
			protected JPanel iParent;
			
			
			/**
			 * Routes a help link click to showHelpDialog, which each subclass overrides.
			 */
			private class THelpAction extends AbstractAction
			{
				public THelpAction(String theName)
				{
					super(theName);
				}
				
				@Override
				public void actionPerformed(ActionEvent e)
				{
					showHelpDialog();
				}
			};
			
			public ParameterPanel()
			{
				super();
			}
			
			private void initializeComponents(TGC_TParameterGroup parameterGroup)
			{
				//// Highlighted label
				iHelp = new JLabel();			
				iHelp.setForeground(Color.GRAY);
				iHelpContainer = new TGC_TParameterContainer(parameterGroup, iHelp, "", false);
				
				//// help link
				iParent = this;
				iHelpLink = new BG_THyperlinkButton(new THelpAction(Loc.translate(sBase + "help")));

				//// Min dot size
				iMinDotSize = new TGC_TFormattedTemplateTextField(iModelAdapter, "DotCleanUpMinDotSizeMain", iSNModel);
				iMinDotSize.setColumns(sTextFieldColumns);	
				iMinDotSize.setFormat(iMinDotFormat);
				iMinDotSize.setAllowEmpty(false);

				//// Distances
				iDistance = new TGC_TFormattedTemplateTextField(iModelAdapter, "DotCleanUpDistanceMain", iSNModel);
				iDistance.setColumns(sTextFieldColumns);
				iDistance.setFormat(iDistanceFormat);
				iDistance.setAllowEmpty(false);
				iDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MIL, true));

				//// Min dot units
				Vector<String> units = new Vector<String>(Arrays.asList(sMinimumDotSizeUnits));
				// Built from sMinimumDotSizeUnits, the same array the formats index by unit.
				iMinDotSizeUnit = new TGC_TComboBox(iModelAdapter, "DotCleanUpMinDotSizeUnit", units, sMinimumDotSizeUnits);
			}
			
			/**
			 * No help in the base class; both subclasses supply their own dialog.
			 */
			protected void showHelpDialog() 
			{
			}
			
			/**
			 * Shows the distance and its ruling in the preferred units, using the transitional
			 * distance in range mode. The ruling is 1000 divided by the distance in mil, so 5 mil
			 * gives 200 lpi before conversion to the preferred ruling unit. An empty or
			 * non-numeric distance, such as a template, clears the text.
			 */
			protected void updateHelpText()
			{
				String distance = (String)getValues().get(isOptionSet("DotCleanUpRange") ? "DotCleanUpDistanceTrans" : "DotCleanUpDistanceMain");
				try
				{
					if (!StringUtils.isEmpty(distance))
					{
						// the ruling is derived from the distance (in mil)
						Double dDist    = Double.valueOf(distance);
						Double dRuling  = 1000d/dDist;
						
						// Conversion from mil to mm and back done here 
						SN_TUnitFormat DistMilnm = new SN_TUnitFormat("mil", iPreferredDistanceUnit, Loc.translate("tgc.units." + iPreferredDistanceUnit));
						DistMilnm.setMaximumFractionDigits(iPreferredPrecision);
						// Conversion from lpi to lpmm and back done here
						SN_TUnitFormat RulingLpiLpmm = new SN_TUnitFormat("lpi", iPreferredRulingUnit, Loc.translate("tgc.units." + iPreferredRulingUnit));
						RulingLpiLpmm.setMaximumFractionDigits(iPreferredPrecision);
						
						//generate string to change distance to ruling
						String convDist    = DistMilnm.format(String.valueOf(dDist));// converted distance
						String convRuling  = RulingLpiLpmm.format(String.valueOf(dRuling));// converted ruling

						String helpDescription = Loc.translate(sBase + "label.HelpDistance") + " " + convDist + " " + Loc.translate(sBase + "label.Equals") + " " + convRuling;						
						iHelp.setText(helpDescription);				
					}
					else
					{
						iHelp.setText("");			
					}
				}
				catch (NumberFormatException e)
				{
					iHelp.setText("");			
				}
			}
			
			/**
			 * Enables the main controls with the clean-up option, then recomputes the format's
			 * limits before the fields reformat and the ruling text is rebuilt.
			 */
			public void update()
			{
				boolean dotCleanUpEnabled = isOptionSet("DotCleanUpSelected");
				
				iMinDotSize.setEnabled(dotCleanUpEnabled);
				iMinDotSizeUnit.setEnabled(dotCleanUpEnabled);
				iDistance.setEnabled(dotCleanUpEnabled);
				
				iMinDotFormat.update(); 
				
				iMinDotSize.update();
				iMinDotSizeUnit.update();
				iDistance.update();
				
				updateHelpText();		
			}
			
			/**
			 * Converts one stored min dot size from the old unit to the new one. Nothing happens
			 * when either unit is null or both are the same string, when the new unit is a
			 * template, or when the stored value is empty or a template. A template old unit is
			 * resolved by parsing through the format; otherwise a DotCleanUp built from the value,
			 * the ruling and the old unit converts it at the current resolution. theCompareThis
			 * switches the reference clamp for these parses, and the clamp is set back on
			 * afterwards.
			 */
			public void recalculateMinDotSizeoption(String theOldUnit, String theNewUnit, String theOption, boolean theCompareThis)
			{
  
				// Only convert the value if the user changed the unit
				if (theOldUnit != null && theNewUnit != null && theOldUnit != theNewUnit)
				{
					//if the unit value not changed to percent thru smartname
					if(!SmartName.ContainsTemplates(theNewUnit))
					{
						// Get the old min dot size
						Hashtable<String, Object> values = getValues();
						// Use the selected option's value
	
						String minDotSizeString  = (String)values.get(theOption);
					
						//if the minimum dot size is empty return
						if (!StringUtils.isEmpty(minDotSizeString))
						{    
							//if the minimum dot size is in smart naming return
							if(!SmartName.ContainsTemplates(minDotSizeString))
							{
								// Empty minDotSize value
								String minDotSize = null;

								//convert from expression to percentage at first
								if(SmartName.ContainsTemplates(theOldUnit) )  // is the unit is in  smartnaming
								{
									try
									{
										iMinDotFormat.setEnableCheckLimits(theCompareThis);										
										Object convertedMinDot = iMinDotFormat.parseObject(minDotSizeString);
										iMinDotFormat.setEnableCheckLimits(true);									
										
										if (convertedMinDot instanceof String)
										{
											minDotSize =(String)convertedMinDot;	
										}
									}
									catch (ParseException e){ minDotSize = null; }
								}
								// if the unit is not in smartnaming
								else
								{
									try
									{
										// Need to calculate the min dot size from the old ruling
										// Get distance first to know the ruling
										Double dRuling = 1000d / Double.valueOf((String)values.get(isOptionSet("DotCleanUpRange") ? "DotCleanUpDistanceTrans" : "DotCleanUpDistanceMain"));	
										
										Double dBefore = Double.valueOf(minDotSizeString);
										
										//create dotcleanup instance with old unit
										DotCleanUp dCU = new DotCleanUp(dBefore, dRuling, DotCleanUp.DCUunit.fromUiString(theOldUnit));
										
										// Any exception here, for example from a template or empty
										// distance, leaves minDotSize null so the stored value is
										// kept.
										minDotSize = String.valueOf(dCU.convertMinDotValue(DotCleanUp.DCUunit.fromUiString(theNewUnit), getResolution()));
									}
									catch (Exception e) { minDotSize = null; }
								}																		
								
								if (minDotSize != null)
								{
									try
									{
										// apply the limits of the format to the converted value
										iMinDotFormat.setEnableCheckLimits(theCompareThis);
										// The converted value goes through the format's unit
										// limits, so a conversion that lands outside the allowed
										// range is pulled back in.
										minDotSize = (String)iMinDotFormat.parseObject(minDotSize);
										iMinDotFormat.setEnableCheckLimits(true);
									}
									catch (ParseException e){}
									
									// The table is only rewritten when the text actually changed.
									if (!minDotSize.equalsIgnoreCase(minDotSizeString))
									{
										values.put(theOption, minDotSize);
										setValues(values);
									}
								}
							}
						}
					}	
				}
			}

		}
	
		/**
		 * Refreshes all three panels first, then shows whichever parameter panel matches the range
		 * option.
		 */
		private void update()
		{
			iSelectorPanel.update();
			iParameterPanel.update();
			iRangeParameterPanel.update();
			
			if (isOptionSet("DotCleanUpRange")) 
			{
				// Show range panel
				iParameterPanel.setVisible(false);		
				iRangeParameterPanel.setVisible(true);
			}
			else
			{
				// Show simple panel
				iParameterPanel.setVisible(true);		
				iRangeParameterPanel.setVisible(false);
			}
		}
		
		/**
		 * Any value that is not a Boolean or a plain string counts as set, including a missing key
		 * or a template; a plain string is true only when it equals true ignoring case, so yes or
		 * 1 read as false.
		 */
		private boolean isOptionSet(String option)
		{
			Object oSelectedValue = iValue.get(option);

			boolean optionSet = true;
			if (oSelectedValue instanceof Boolean)
			{
				optionSet = ((Boolean)oSelectedValue).booleanValue();
			}
			else if (oSelectedValue instanceof String)
			{
				if (!SmartName.ContainsTemplates((String)oSelectedValue))
				{
					optionSet = Boolean.valueOf((String)oSelectedValue);
				}
			}
			return optionSet;
		}

		/**
		 * Holds the clean-up checkbox, which accepts templates, and the plain range checkbox.
		 */
		private class SelectorPanel extends JPanel
		{
			private static final long serialVersionUID = 1L;
			private TGC_TTemplateCheckBox iDotCleanUpCheckBox;
			private TGC_TCheckBox iDotCleanUpRangeCheckBox;
			private TGC_TParameterContainer iDotCleanUpContainer;
			private TGC_TParameterContainer iDotCleanUpRangeContainer;
			
			public SelectorPanel(TGC_TParameterGroup parameterGroup)
			{
				initializeComponents(parameterGroup);
				buildPanel();
			}

			private void initializeComponents(TGC_TParameterGroup parameterGroup)
			{
				//// Dot cleanup
				iDotCleanUpCheckBox = new TGC_TTemplateCheckBox(iModelAdapter, "DotCleanUpSelected", Loc.translate(sBase + "label.DotCleanUp"), iSNModel);
				iDotCleanUpContainer = new TGC_TParameterContainer(parameterGroup, iDotCleanUpCheckBox, "", true);

				//// Dot cleanup range
				iDotCleanUpRangeCheckBox = new TGC_TCheckBox(iModelAdapter, Loc.translate(sBase + "label.DotCleanUpRange"), "DotCleanUpRange");
				iDotCleanUpRangeContainer = new TGC_TParameterContainer(parameterGroup, iDotCleanUpRangeCheckBox, "", true);
			}

			private void buildPanel()
			{
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setOpaque(false);
				
				add(iDotCleanUpContainer);
				add(iDotCleanUpRangeContainer);
			}

			public void update()
			{
				boolean dotCleanUpSelected = isOptionSet("DotCleanUpSelected");
				
				// A template in DotCleanUpSelected counts as on here, so the range checkbox stays
				// enabled in that case.
				iDotCleanUpRangeCheckBox.setEnabled(dotCleanUpSelected);

				iDotCleanUpCheckBox.update();
				iDotCleanUpRangeCheckBox.update();
			}
		}

		/**
		 * Formats and parses min dot sizes in the unit currently stored under
		 * DotCleanUpMinDotSizeUnit, clamping parsed values first against a paired field and then
		 * against unit limits.
		 */
		private class MinimumDotSizeFormat extends Format
		{
			private static final long serialVersionUID = 1L;

			//// Default min/max values
			private int sMinPixels = 2;
			/**
			 * The fixed limits are 2 pixels minimum and 20 percent maximum; the others stay -1
			 * until update derives them, and parsing ignores a derived limit that is not positive,
			 * while the pixel minimum and percent maximum always apply.
			 */
			private int iMaxPixels  = -1;
			private double iMinPercent   = -1;
			private double sMaxPercent   = 20;
			private double iMinMicron   = -1;
			private double iMaxMicron    = -1;
			
			//// Fields for limiting dialog
			private String iOptionName;
			/**
			 * Key of the paired min dot size used for the clamp; null disables it.
			 */
			private String iReferenceOptionName = null;
			private boolean iReferenceOptionLimitMin;
			/**
			 * recalculateMinDotSizeoption turns this off when asked to and sets it back to true
			 * afterwards.
			 */
			private boolean iCheckLimits=true; 
			
			/**
			 * In range mode the main field uses (false, true), so the main min dot is raised to at
			 * least the trans value. The trans field uses (true, false), so the trans min dot is
			 * lowered to at most the main value. The simple panel uses (false, false) and then
			 * clears the reference, so no clamp applies.
			 */
			public MinimumDotSizeFormat(Boolean bTransitionFormat, boolean theReferenceOptionLimitMin)
			{
				super();
				
				if (bTransitionFormat)
				{
					iOptionName = "DotCleanUpDistanceTrans";
					iReferenceOptionName = "DotCleanUpMinDotSizeMain";
				}
				else
				{
					iOptionName = "DotCleanUpDistanceMain";
					iReferenceOptionName = "DotCleanUpMinDotSizeTrans";
				}
				
				iReferenceOptionLimitMin = theReferenceOptionLimitMin;
				
			}
			
			/**
			 * Recomputes the derived limits from the active distance (the transitional one in
			 * range mode) and the resolution; iOptionName only decides whether a distance is
			 * present at all. A missing or non-numeric distance keeps the previous limits.
			 */
			public void update()
			{
				Hashtable<String, Object> properties = getValues();
				Object oSelectedValue = properties.get(iOptionName);
				
				//// No distance, no limits to compute
				if (oSelectedValue == null) 
				{ 
					return ; 
				}
				
				try
				{					
					Double dRuling = 1000d/Double.valueOf(isOptionSet("DotCleanUpRange") ? (String)properties.get("DotCleanUpDistanceTrans") : (String)properties.get("DotCleanUpDistanceMain"));										
					Double dResolution = getResolution();
					
					// The pixel and micron maximums come from the 20 percent cap, and the percent
					// and micron minimums from the 2 pixel floor, so the limits in every unit
					// derive from the same two bounds.
					iMaxPixels = ImagingDotSizeConverter.ConvertPercentToPixels(sMaxPercent, dResolution, dRuling);

					iMinPercent = ImagingDotSizeConverter.ConvertPixelsToPercent(sMinPixels, dResolution, dRuling);
					iMinMicron  = ImagingDotSizeConverter.ConvertPixelsToMicron(sMinPixels, dResolution);
					iMaxMicron  = ImagingDotSizeConverter.ConvertPercentToMicron(sMaxPercent, dResolution, dRuling);				
				}
				catch (NumberFormatException e) {}
			}
			
			public void setEnableCheckLimits(boolean theCheckLimits)
			{
				iCheckLimits=theCheckLimits; 
			}
			   
			/**
			 * Templates are shown verbatim, an empty value shows the localized placeholder, pixel
			 * values are rounded to whole numbers, and other units to the preferred precision,
			 * e.g. 2.46 with precision 1 shows 2.5. Decimals use the default locale's
			 * DecimalFormat, which is why parsing accepts a comma separator. Errors append
			 * nothing.
			 */
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) 
			{
				if (SmartName.ContainsTemplates((String)obj)) 
				{
					if (obj != null && obj instanceof String) 
					{
						toAppendTo.append(obj);
					}
					return toAppendTo;
				}
				
				
				if (obj != null)
				{
					String minDotSizeString = (String)obj;				
					if (StringUtils.isEmpty(minDotSizeString))
					{
						toAppendTo.append(Loc.translate("ie.printingcondition.value"));
					}
					else
					{
						try
						{							
							Double minDotDValue = Double.valueOf(minDotSizeString);	
						
							Hashtable<String, Object> properties = getValues();
							if (((String)properties.get("DotCleanUpMinDotSizeUnit")).equals(sMinimumDotSizeUnits[2]))
							{
								toAppendTo.append((int)Math.round(minDotDValue));
							} 
							else	// display decimal values based on the precision preference
							{
								double dPrecisionValue = Math.pow(10, iPreferredPrecision);
								double dRoundValue = ((double)Math.round(minDotDValue * dPrecisionValue)) / dPrecisionValue;
								toAppendTo.append(DecimalFormat.getInstance().format(dRoundValue));  
							}
						}
						catch (Exception e) {}
					}
				}				
				
				return toAppendTo;
			}

			/**
			 * Templates are accepted whole. Numbers are clamped against the paired field, then
			 * against the current unit's limits, e.g. 1 in pixels becomes 2.0, and the result
			 * comes back as a string. A non-number returns null with the position unmoved, which
			 * makes the single-argument parseObject throw ParseException.
			 */
			public Object parseObject(String source, ParsePosition pos) 
			{
				try
				{
					if (SmartName.ContainsTemplates(source)) 
					{
						pos.setIndex(source.length());						
						return source;
					}
					Hashtable<String, Object> properties = getValues();
					
					String referenceValue = null;
					
					if (iReferenceOptionName != null)
					{
						referenceValue = (String)properties.get(iReferenceOptionName);
					}
					
					String unit        = (String)properties.get("DotCleanUpMinDotSizeUnit");
					// Commas become dots so values shown with a locale decimal comma parse back.
					double dValue      = Double.parseDouble(source.replace(',', '.'));				
					dValue = checkReferenceValue(dValue, referenceValue);
					
					if (unit.equals(sMinimumDotSizeUnits[0])) 
					{
						if (iMinPercent > 0 && dValue < iMinPercent) 
						{
							dValue = iMinPercent;
						} 
						else if (dValue > sMaxPercent) 
						{
							dValue = sMaxPercent;
						}
					} 
					else if (unit.equals(sMinimumDotSizeUnits[1])) 
					{
						if (iMinMicron > 0 && dValue < iMinMicron) 
						{
							dValue = iMinMicron;
						} 
						else if (iMaxMicron > 0 && dValue > iMaxMicron) 
						{
							dValue = iMaxMicron;
						}
					} 
					else if (unit.equals(sMinimumDotSizeUnits[2])) 
					{
						if (dValue < sMinPixels) 
						{
							dValue = sMinPixels;
						} 
						else if (iMaxPixels > 0 && dValue > iMaxPixels) 
						{
							dValue = iMaxPixels;
						}
					}
					
					
					pos.setIndex(source.length());
					return String.valueOf(dValue);
				}
				catch (NumberFormatException e) {}
				return null;
			}
			
			/**
			 * Applies only with a reference key, limit checking on and a reference present; a
			 * template or unparsable reference leaves the value unchanged. With limitMin the value
			 * is raised to the reference, otherwise lowered to it: for the main field with a
			 * transitional size of 3, typing 2 gives 3.
			 */
			private double checkReferenceValue(double dValue, String referenceValue)
			{
				if ( iReferenceOptionName!=null && iCheckLimits == true &&  referenceValue!=null)
				{
					Double dReference=0.0,dTest;
					
					if(SmartName.ContainsTemplates(referenceValue))
					{ 
						return dValue;
					}
					else
					{
						try
						{
							dReference  = Double.parseDouble(referenceValue);
						}
						catch (Exception e) { return dValue; }
					}
					
					dTest=dValue;
					
					if (iReferenceOptionLimitMin)
					{
						if (dValue < dReference)
						{
							dTest = dReference;
						}				
					}
					else
					{
						if (dValue > dReference)
						{
							dTest = dReference;
						}
					}
					return dTest;
				}
				return dValue;
			}
		}
		
		/**
		 * Distance format built on SN_TUnitFormat with mil as base unit and the preferred distance
		 * unit, adding a clamp against a paired distance.
		 */
		private class DistanceFormat extends SN_TUnitFormat
		{
			private static final long serialVersionUID = 1L;
			private String iReferenceOptionName;
			private boolean iReferenceOptionLimitMin;
			
			public DistanceFormat(String theReferenceOptionName, boolean theReferenceOptionLimitMin)
			{
				super("mil", iPreferredDistanceUnit, Loc.translate("tgc.units." + iPreferredDistanceUnit));
				this.setMaximumFractionDigits(iPreferredPrecision);
				
				iReferenceOptionName = theReferenceOptionName;
				iReferenceOptionLimitMin = theReferenceOptionLimitMin;
			}
			
			/**
			 * An empty value shows the localized placeholder instead of going through the unit
			 * format.
			 */
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) 
			{
				String strValue = (String)obj;
				if (StringUtils.isEmpty(strValue))
				{
					toAppendTo.append(Loc.translate("ie.printingcondition.value"));
				}
				else
				{
					return super.format(obj, toAppendTo, pos);
				}
				return toAppendTo;
			}
			
			/**
			 * Templates pass through whole. With limitMin the parsed distance is capped at the
			 * reference, otherwise raised to it. An empty, template or unparsable reference skips
			 * straight to the base parse; with no reference key at all the base result is still
			 * normalized through Double. A failure in the clamped path resets the position and
			 * falls back to the base parse.
			 */
			public Object parseObject(String source, ParsePosition pos) 
			{
				if (SmartName.ContainsTemplates(source)) 
				{
					pos.setIndex(source.length());						
					return source;
				}
								
				double dReferenceDistance = 0d;
				boolean bReferenceValid = true;
				if (iReferenceOptionName != null)
				{
					Hashtable<String, Object> properties = getValues();
					String strValue = (String)properties.get(iReferenceOptionName);
					if (StringUtils.isEmpty(strValue) || SmartName.ContainsTemplates(strValue))
					{
						bReferenceValid = false;
					}
					else
					{
						try
						{
							dReferenceDistance = Double.parseDouble(strValue);
						}
						catch (Exception e) { bReferenceValid = false; }
						
					}
				}
				
				if (bReferenceValid)
				{
					double dDistance = 0d;
					try
					{
						String str = (String)super.parseObject(source, pos);
						if (!StringUtils.isEmpty(str))
						{
							dDistance = Double.parseDouble(str);
							if (bReferenceValid && iReferenceOptionName != null) 
							{
								if (iReferenceOptionLimitMin)
								{
									if (dDistance > dReferenceDistance) 
									{
										dDistance = dReferenceDistance;
									}				
								}
								else
								{
									if (dDistance < dReferenceDistance) 
									{
										dDistance = dReferenceDistance;
									}
								}
							}
							
							pos.setIndex(source.length());
							return String.valueOf(dDistance);
						}
					}
					catch (Exception e) { pos.setIndex(0); }
				}					
				
				return super.parseObject(source, pos);
			}
		}
		
		/**
		 * Modal picture-and-text help; the range variant uses another image, two extra lines of
		 * text and a taller fixed height.
		 */
		private class HelpDialog extends BG_TOptionDialog
		{
			public HelpDialog(JFrame newiParent, boolean theRange)
			{
		    	super(newiParent);
		    	
		    	initialize(theRange);
			}
		    	
	    	private void initialize(boolean theRange)
	    	{
	    		setModal(true);
				setTitle(Loc.translate("ie.postrip.label.helpDialog.Caption"));
				
				JPanel content = new JPanel();
				content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
				
				JLabel title = new JLabel(Loc.translate("ie.postrip.label.helpDialog.Title"));
				content.add(title);
				Font font = title.getFont();
				title.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
				
				content.add(Box.createVerticalStrut(10));
				
				BG_TImageIcon icon;
				if (theRange)
					icon = new BG_TImageIcon("Cleanup_highlights_range_1.png");
				else
					icon = new BG_TImageIcon("Cleanup_highlights_range_0.png");
				JLabel image = new JLabel(icon);
				content.add(image, "");				
				
				//// Explanation
				JPanel description = new JPanel();
				description.setLayout(new BoxLayout(description, BoxLayout.Y_AXIS));
				JLabel label = new JLabel("<html>" + Loc.translate("ie.postrip.label.helpDialog.line1") + "</html>");
				description.add(label);
				label = null;
				description.add(Box.createVerticalStrut(10));
				if (theRange)
				{					
					label = new JLabel("<html>" + Loc.translate("ie.postrip.label.helpDialog.line2") + "</html>");
					description.add(label);
					label = null;
					description.add(Box.createVerticalStrut(10));
					label = new JLabel("<html>" + Loc.translate("ie.postrip.label.helpDialog.line3") + "</html>");
					description.add(label);
					label = null;
					description.add(Box.createVerticalStrut(10));
				}
				content.add(description);				

				
				//// create content to the dialog
				JPanel contentPanel = new JPanel();
				contentPanel.setLayout(new BorderLayout());
				contentPanel.add(content, BorderLayout.NORTH);
				setContent(contentPanel);
				
				getYesButton().setVisible(true);
				getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
				// Height is fixed per variant while the width follows the image plus a margin; the
				// dialog is then made non-resizable.
				int offsetHeight = 390;
				if (theRange)
					offsetHeight = 555;
				setPreferredSize(new Dimension(icon.getIconWidth() + 43, offsetHeight));
				setMinimumSize(getSize());
				pack();
				
				setLocationRelativeTo(null);
				setResizable(false);
				
				
				content = null;
			}
		}

		 /**
		  * Reacts to changes made through the adapter: the option name decides what is refreshed,
		  * either the unit, the range option, a distance or the clean-up flag; other options are
		  * ignored.
		  */
		 private class DotCleanUpListener implements TGF_IOptionChangeListener 
		 {
				public void optionChange(TGF_TOptionChangeEvent event) 
				{
					String option = event.getOptionName();
					if (option.equals("DotCleanUpMinDotSizeUnit")) 
					{
						String oldUnit = (String)event.getOldValue();
						String newUnit = (String)event.getNewValue();
						if (isOptionSet("DotCleanUpRange")) 
						{
							// Clamping against the paired field is off during unit conversion so
							// each size is converted on its own.
							iRangeParameterPanel.recalculateMinDotSize(oldUnit, newUnit, false);
						}
						else 
						{
							iParameterPanel.recalculateMinDotSize(oldUnit, newUnit, false);
						}
					} 
					else if (option.equals("DotCleanUpRange")) 
					{
						// different operations for the range checkbox handling
						
						if (isOptionSet("DotCleanUpRange")) 
						{
							iParameterPanel.setVisible(false);
							iRangeParameterPanel.setVisible(true);
							// Values are rewritten before the panel's update so its formats derive
							// limits from the new distances; the switch-off branch below keeps the
							// same order.
							SetTransitionalMindot();							
							iRangeParameterPanel.update();							
						}
						else 
						{
							iParameterPanel.setVisible(true);
							iRangeParameterPanel.setVisible(false);	
							RemoveTransitionalMindot();							
							iParameterPanel.update();
						}						
					} 
					else if (option.equals("DotCleanUpDistanceMain") || option.equals("DotCleanUpDistanceTrans")) 
					{
						// Both panels are refreshed since either distance can change the limits
						// and the ruling text.
						iParameterPanel.update();
						iRangeParameterPanel.update();
					}
					else if (option.equals("DotCleanUpSelected")) 
					{
						iParameterPanel.update();
						iRangeParameterPanel.update();
						iSelectorPanel.update();
					}
				}
		   };
		   
		   /**
		    * Reads Resolution from the outer model; anything that is not a plain numeric string,
		    * including a template or a missing value, falls back to 4000.
		    */
		   private Double getResolution()
		   {
			    //// Default resolution
				double dDefaultResolution = 4000;	   

				// Resolution
				Object oSelectedValue = iModel.getOption("Resolution");
				
				//// Resolution generally cannot be smart names
				double resolution    = dDefaultResolution;
				if (oSelectedValue instanceof String)
				{
					try
					{
						if (!SmartName.ContainsTemplates((String)oSelectedValue)) 
						{
							resolution = Double.valueOf((String)oSelectedValue);							
						}
					}
					catch (NumberFormatException e){}
				}
				return Double.valueOf(resolution);
		   }
	}
}
