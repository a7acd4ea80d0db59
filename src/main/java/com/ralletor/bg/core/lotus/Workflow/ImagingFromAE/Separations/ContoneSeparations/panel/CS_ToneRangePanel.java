/*
 * Builds a Swing panel that edits the tone range correction options of a CS_OptionsModel: a
 * correction mode, minimum and maximum dot percentages, and for each side a tone limit plus a
 * behavior choice. The constructor creates the controls, each bound to a named model option, and
 * lays them out. Template names are only loaded, and the change listener only registered, once
 * update() is called, and update() first fills any missing options with defaults. A
 * TGC_TParameterManager holds lockers built from option values and is refreshed after each
 * relevant change. The inner listener resets the side a newly chosen mode does not cover, and
 * returns a behavior to its first action when its dot or tone is back at the default.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SingleSNUnitFormat;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Overrides setEnabled, so disabling the panel also clears any non-default range values and forces
 * the mode to None; callers must run update() after construction before the template setup and the
 * listener are in place.
 */
public class CS_ToneRangePanel extends JPanel 
{
	private static final long serialVersionUID = 1L;
	
	//Model Params
	private CS_OptionsModel iModel;
	/**
	 * Parameter group passed on to every TGC_TParameterContainer created here; the panel does not
	 * read it otherwise.
	 */
	private TGC_TParameterGroup iLayout;
	/**
	 * Starts as an empty T_TName so the fields and combos can be built before the model's template
	 * names are known; update() replaces it once.
	 */
	private T_TName iSNTemplate;
	private SN_TModel iSNModel;
	/**
	 * Holds every component-to-locker pairing registered in initializeComponents; its update() is
	 * called after each option change a locker reads, which is why update() and each listener
	 * branch end with it.
	 */
	private TGC_TParameterManager iParameterManager;
	/**
	 * Guards the one-time template setup in update().
	 */
	private Boolean initialized = false;
	/**
	 * Null until the first update(); the null check there keeps the listener from being added
	 * twice.
	 */
	private RangeCorrectionsPanelListener iRangeListener;
	
    /**
     * Prefix for localized option labels, e.g. "Minimum" becomes the key
     * "ie.corrections.option.Minimum".
     */
    private static String sCorrectionsOptionBase = "ie.corrections.option.";
    
	//Range Correction
	private TGC_TSmartCombo iRangeCorrectionCombo;
	private TGC_TParameterContainer iRangeCorrectionContainer;
	/**
	 * Raw mode values stored in the model, by index: 0 None, 1 Minimum, 2 Maximum, 3
	 * MinimumAndMaximum. The lockers and the listener only test indexes 0 to 2, so
	 * MinimumAndMaximum matches neither compound locker and resets nothing.
	 */
	private static String[] sRangeCorrections ={ "None", "Minimum", "Maximum", "MinimumAndMaximum" };
	
	//Minimum Settings
	private TGC_TFormattedTemplateTextField iMinimumDot;
	private TGC_TParameterContainer iMinimumDotContainer;
	private TGC_TFormattedTemplateTextField iMinimumTone;
	private TGC_TSmartCombo iMinimumBehavior;
	/**
	 * Index 0, "Drop", is the default written by setDefaultValues and the value the minimum
	 * behavior resets to.
	 */
	private static String[] sMinimumActions ={ "Drop", "HoldMinDot" };
	private TGC_TParameterContainer iMinimumTonesContainer; //Minimum Tones & Behavior
	
	//Maximum Settings
	private TGC_TFormattedTemplateTextField iMaximumDot;
	private TGC_TParameterContainer iMaximumDotContainer;
	private TGC_TFormattedTemplateTextField iMaximumTone;
	private TGC_TSmartCombo iMaximumBehavior;
	/**
	 * Index 0, "Raise", is the default and the reset value for the maximum behavior.
	 */
	private static String[] sMaximumActions ={ "Raise", "HoldMaxDot" };
	private TGC_TParameterContainer iMaximumTonesContainer; //Maximum Tones & Behavior
	
	//Default Values (set in initializeComponents)
	private String iNoMinDot;
	private String iNoMinTone;
	private String iNoMaxDot;
	private String iNoMaxTone;
	
	
	//Special flag for interacting value change listeners.
	private boolean iValuesAreResetting = false;

	
	//Constructor
	public CS_ToneRangePanel(CS_OptionsModel model, TGC_TParameterGroup layout)
	{
		iModel = model;
		iLayout = layout;
		// initializeComponents must run first, because buildOnPanel adds the containers it
		// creates.
		initializeComponents();
		buildOnPanel();
	}
	
	
	//================================================================
	//  Exported Methods
	//================================================================

	@Override
	public void setEnabled(boolean enabled)
	{
		// Only disabling does any work; enabling just re-enables the mode container.
		if (!enabled)
		{
			// Values are checked before any reset so the warning appears only when a user-set
			// range is about to be discarded.
			if (!toneRangeUsingDefaults())
			{
				Msg.warning(this, Loc.translate("ie.separations.warning.RangeCorrectionNotAllowed"));
				resetMinimumValues();
				resetMaximumValues();
			}
			// The mode is forced to None even when the values were already defaults, then update()
			// refreshes every control and the lockers.
			iModel.setOption("RangeCorrection", sRangeCorrections[0]);
			update();
		}
		// Only the mode combo's container is switched here; the dot, tone and behavior controls
		// are left to the parameter manager.
		iRangeCorrectionContainer.setEnabled(enabled);
	}
	
	
	//================================================================
	//  Initialization, Layout, and Update methods
	//================================================================
	
	private void initializeComponents()
	{
		// Placeholder template and smart-name model so the controls can be constructed now;
		// update() swaps in the model's template names later.
		iSNTemplate = new T_TName();
		iSNModel = new SN_TModel(iSNTemplate);
		iParameterManager = new TGC_TParameterManager();
		
    	//Range Correction
		{
	        // values holds the raw option strings written to the model and strings the translated
	        // labels shown, index for index.
	        Vector values = new Vector();
	        String[] strings = new String[sRangeCorrections.length];
	        {
	            for( int i = 0; i < sRangeCorrections.length; ++i )
	            {
	            	String value = sRangeCorrections[i];
	                values.add( value );
	                strings[i] = Loc.translate(sCorrectionsOptionBase + value);
	            }
	        }
	        iRangeCorrectionCombo = new TGC_TSmartCombo( iModel, "RangeCorrection", values, strings, iSNTemplate );
	        iRangeCorrectionContainer = new TGC_TParameterContainer(iLayout, iRangeCorrectionCombo, Loc.translate("ie.corrections.label.rangeCorrection") + ":", false);
	        // Associates the label with the combo in the standard Swing way, for mnemonics and
	        // accessibility.
	        iRangeCorrectionContainer.getLabel().setLabelFor( iRangeCorrectionCombo );
		}
		
		//Setup common values
	    int distPrec = ((Integer) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_PREC" )).intValue(); //short hand preference value 
	    // Width grows with precision, e.g. a precision of 2 gives 12 columns.
	    int columns = distPrec + 10;
	    IE_SingleSNUnitFormat minDotFormat;
	    IE_SingleSNUnitFormat minToneFormat;
	    IE_SingleSNUnitFormat maxDotFormat;
	    IE_SingleSNUnitFormat maxToneFormat;
        // One percent unit type instance is shared by all four fields.
        AT_TUnitType type = new AT_TUnitType( AT_TUnitType.Unit.Percent, true );
		
    	//Minimum Dot
		{
			minDotFormat = new IE_SingleSNUnitFormat( "percent", "percent" );
			// Minimum dot accepts 0 to 30 percent, with 0 meaning no minimum correction.
			minDotFormat.setMinimumValue( 0 );
			minDotFormat.setMaximumValue( 30 );
			minDotFormat.setMaximumFractionDigits( distPrec );
			iMinimumDot = new TGC_TFormattedTemplateTextField( iModel, "MinimumDot", iSNModel);
			iMinimumDot.setFormat( minDotFormat );
			// Only the two dot fields refuse an empty value; the tone fields leave this unset.
			iMinimumDot.setAllowEmpty( false );
            iMinimumDot.setColumns( columns ); 
            iMinimumDot.setTypeInfo( type );
			iMinimumDotContainer = new TGC_TParameterContainer(iLayout, iMinimumDot, Loc.translate("ie.corrections.label.minimumDot") + ":", false);
			iMinimumDotContainer.getLabel().setLabelFor( iMinimumDot );			
		}
		
    	//Minimum Tones
		{
			minToneFormat = new IE_SingleSNUnitFormat( "percent", "percent" );
			minToneFormat.setMinimumValue( 0 );
			// Minimum tone accepts 0 to 10 percent.
			minToneFormat.setMaximumValue( 10 );
			minToneFormat.setMaximumFractionDigits( distPrec );
			iMinimumTone = new TGC_TFormattedTemplateTextField( iModel, "MinimumTone", iSNModel);
			iMinimumTone.setFormat( minToneFormat );
            iMinimumTone.setColumns( columns ); 
            iMinimumTone.setTypeInfo( type );
		}

    	//Minimum Behavior
        {
	        Vector values = new Vector();
	        String[] strings = new String[sMinimumActions.length];
	        {
	            for( int i = 0; i < sMinimumActions.length; ++i )
	            {
	            	String value = sMinimumActions[i];
	                values.add( value );
	                strings[i] = Loc.translate(sCorrectionsOptionBase + value);
	            }
	        }
	        iMinimumBehavior = new TGC_TSmartCombo( iModel, "MinimumAction", values, strings, iSNTemplate );
        }
        
    	//Maximum Dot
		{
			maxDotFormat = new IE_SingleSNUnitFormat( "percent", "percent" );
			// Maximum dot accepts 70 to 100 percent, with 100 meaning no maximum correction.
			maxDotFormat.setMinimumValue( 70 );
			maxDotFormat.setMaximumValue( 100 );
			maxDotFormat.setMaximumFractionDigits( distPrec );
			iMaximumDot = new TGC_TFormattedTemplateTextField( iModel, "MaximumDot", iSNModel);
			iMaximumDot.setFormat( maxDotFormat );
			iMaximumDot.setAllowEmpty( false );
            iMaximumDot.setColumns( columns ); 
            iMaximumDot.setTypeInfo( type );
			iMaximumDotContainer = new TGC_TParameterContainer(iLayout, iMaximumDot, Loc.translate("ie.corrections.label.maximumDot") + ":", false);
			iMaximumDotContainer.getLabel().setLabelFor( iMaximumDot );			
		}
		
    	//Maximum Tones
		{
			maxToneFormat = new IE_SingleSNUnitFormat( "percent", "percent" );
			// Maximum tone accepts 90 to 100 percent.
			maxToneFormat.setMinimumValue( 90 );
			maxToneFormat.setMaximumValue( 100 );
			maxToneFormat.setMaximumFractionDigits( distPrec );
			iMaximumTone = new TGC_TFormattedTemplateTextField( iModel, "MaximumTone", iSNModel);
			iMaximumTone.setFormat( maxToneFormat );
            iMaximumTone.setColumns( columns ); 
            iMaximumTone.setTypeInfo( type );
		}
		
    	//Maximum Behavior
        {
	        Vector values = new Vector();
	        String[] strings = new String[sMaximumActions.length];
	        {
	            for( int i = 0; i < sMaximumActions.length; ++i )
	            {
	            	String value = sMaximumActions[i];
	                values.add( value );
	                strings[i] = Loc.translate(sCorrectionsOptionBase + value);
	            }
	        }
	        iMaximumBehavior = new TGC_TSmartCombo( iModel, "MaximumAction", values, strings, iSNTemplate );
        }
		
		
		//Associate and set formatting for the minimum & maximum lines.
		JobTonesPanelFactory factory = new JobTonesPanelFactory(iMinimumTone, iMinimumBehavior, iMaximumTone, iMaximumBehavior);
			
    	//Minimum Tones & Behavior
		{
	        // The container wraps the whole minimum line panel rather than one field, so its label
	        // stands for the dash-separated range plus behavior.
	        iMinimumTonesContainer = new TGC_TParameterContainer(iLayout, factory.getMinimumLine(), Loc.translate("ie.corrections.label.minimumTones") + ":", false);
		}
		
    	//Maximum Tones & Behavior
		{
	        iMaximumTonesContainer = new TGC_TParameterContainer(iLayout, factory.getMaximumLine(), Loc.translate("ie.corrections.label.maximumTones") + ":", false);
		}
		
		//Initialize default values
		try{
			iNoMinDot = (String) minDotFormat.parseObject( "0" );
			iNoMinTone = (String) minToneFormat.parseObject( "0" );
			iNoMaxDot = (String) maxDotFormat.parseObject( "100" );
			iNoMaxTone = (String) maxToneFormat.parseObject( "100" );
		} catch (Exception e){
			iNoMinDot = "0";
			iNoMinTone = "0";
			iNoMaxDot = "100";
			iNoMaxTone = "100";
		}
		
		//Build the lockers to handle the active state of the specified ui controls.
		TGC_TParameterLocker isNone = new TGC_TParameterLocker(iModel, "RangeCorrection", sRangeCorrections[0]);
		TGC_TParameterLocker isMaximum = new TGC_TParameterLocker(iModel, "RangeCorrection", sRangeCorrections[2]);
		TGC_TCompoundLocker noneOrMaximum = new TGC_TCompoundLocker(isNone, isMaximum, TGC_TCompoundLocker.Operator.OR);
		TGC_TParameterLocker isMinimum = new TGC_TParameterLocker(iModel, "RangeCorrection", sRangeCorrections[1]);
		TGC_TCompoundLocker noneOrMinimum = new TGC_TCompoundLocker(isNone, isMinimum, TGC_TCompoundLocker.Operator.OR);
		
		//Minimum Behavior Locking
		{
			TGC_TParameterLocker minimumDotNoDefault = new TGC_TParameterLocker(iModel, "MinimumDot", iNoMinDot); 
			TGC_TParameterLocker minimumToneNoDefault = new TGC_TParameterLocker(iModel, "MinimumTone", iNoMinTone); 
			// The behavior arrow and combo get an extra condition: the OR also matches while
			// MinimumDot or MinimumTone still equals its default, the same test
			// minimumBehaviorNeedsResetting uses to return the behavior to Drop.
			TGC_TCompoundLocker minimumBehaviorLocker = new TGC_TCompoundLocker(TGC_TCompoundLocker.Operator.OR, new TGC_ILocker[] {noneOrMaximum, minimumDotNoDefault, minimumToneNoDefault});
			// The dot container, the line's label and the first three line components (the 0%
			// field, dash and tone field) follow the mode alone.
			iParameterManager.addLocker(iMinimumDotContainer, noneOrMaximum);
			iParameterManager.addLocker(iMinimumTonesContainer.getLabel(), noneOrMaximum);
			for (JComponent jc : factory.getMinimumToneComponents()){
				iParameterManager.addLocker(jc, noneOrMaximum);	
			}
			for (JComponent jc : factory.getMinimumBehaviorComponents()){
				iParameterManager.addLocker(jc, minimumBehaviorLocker);	
			}
		}
		
		//Maximum Behavior Locking
		{
			TGC_TParameterLocker maximumDotNoDefault = new TGC_TParameterLocker(iModel, "MaximumDot", iNoMaxDot); 
			TGC_TParameterLocker maximumToneNoDefault = new TGC_TParameterLocker(iModel, "MaximumTone", iNoMaxTone); 
			// Mirror of the minimum side: the maximum behavior also matches while MaximumDot or
			// MaximumTone is still at its formatted 100.
			TGC_TCompoundLocker maximumBehaviorLocker = new TGC_TCompoundLocker(TGC_TCompoundLocker.Operator.OR, new TGC_ILocker[] {noneOrMinimum, maximumDotNoDefault, maximumToneNoDefault});
			iParameterManager.addLocker(iMaximumDotContainer, noneOrMinimum);
			iParameterManager.addLocker(iMaximumTonesContainer.getLabel(), noneOrMinimum);
			for (JComponent jc : factory.getMaximumToneComponents()){
				iParameterManager.addLocker(jc, noneOrMinimum);	
			}
			for (JComponent jc : factory.getMaximumBehaviorComponents()){
				iParameterManager.addLocker(jc, maximumBehaviorLocker);	
			}
		}
	}
	
	
	private void buildOnPanel()
	{
		//Layout Settings		
		setOpaque(false);
		// Stacks the containers top to bottom: mode, separator, minimum dot and tones, separator,
		// maximum dot and tones.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		//Add the range correction panel parameters to the panel.
		add( iRangeCorrectionContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());

		add( iMinimumDotContainer);
		add( iMinimumTonesContainer);
		
		add(TGC_TParameterSeparator.createGradientSeparator());

		add( iMaximumDotContainer);
		add( iMaximumTonesContainer);
	}
	
	
	public void update()
	{
		// Fills missing options first so each control's update below reads a value rather than
		// null.
		setDefaultValues(); //Before SN changes.
		// Template setup happens on the first call only; later calls just refresh the controls
		// from the model.
		if(!initialized)
		{
			//Initialize template values
			iSNTemplate = iModel.getTemplateNames();
			iSNModel.SetTName(iSNTemplate);
	        //Update the smartcombo objects
	        iRangeCorrectionCombo.setSNTemplate(iSNTemplate);
	        iRangeCorrectionCombo.setEditable(false);
	        iMinimumBehavior.setSNTemplate(iSNTemplate);
	        iMinimumBehavior.setEditable(false);
	        iMaximumBehavior.setSNTemplate(iSNTemplate);
	        iMaximumBehavior.setEditable(false);
			initialized = true;
		}
				
        //Update components
		iRangeCorrectionCombo.update();
		iMinimumDot.update();
		iMaximumDot.update();
		iMinimumTone.update();
		iMinimumBehavior.update();
		iMaximumTone.update();
		iMaximumBehavior.update();
		// The manager is refreshed after the controls, reading the same model values.
		iParameterManager.update();
		
        // Registered lazily on the first update and only once; before that, mode changes do not
        // reset any values.
        if( iRangeListener == null ) iModel.addOptionChangeListener( iRangeListener = new RangeCorrectionsPanelListener() );

	}
	
	private void setDefaultValues()
	{
		// Each option is filled only when absent, so values already in the model, including
		// template strings, are kept; relies on the iNo fields set by initializeComponents.
		if (iModel.getOption("RangeCorrection") == null) 
		{
			iModel.setOption("RangeCorrection", sRangeCorrections[0]);
		}
		
		if (iModel.getOption("MinimumDot") == null) 
		{
			iModel.setOption("MinimumDot", iNoMinDot);
		}

		if (iModel.getOption("MaximumDot") == null) 
		{
			iModel.setOption("MaximumDot", iNoMaxDot);
		}

		if (iModel.getOption("MinimumTone") == null) 
		{
			iModel.setOption("MinimumTone", iNoMinTone);
		}

		if (iModel.getOption("MinimumAction") == null) 
		{
			iModel.setOption("MinimumAction", sMinimumActions[0]);
		}

		if (iModel.getOption("MaximumTone") == null) 
		{
			iModel.setOption("MaximumTone", iNoMaxTone);
		}

		if (iModel.getOption("MaximumAction") == null) 
		{
			iModel.setOption("MaximumAction", sMaximumActions[0]);
		}
	}
	
	private boolean toneRangeUsingDefaults()
	{
		// Starts true and is cleared by any value moved off its no-correction bound, a minimum
		// above 0 or a maximum below 100; e.g. MinimumDot "2.5" gives false, while "0.00" still
		// counts as default because the test is numeric.
		boolean usingDefaults = true;
		try
		{
			double d;
			d = Double.parseDouble((String) iModel.getOption("MinimumDot"));
			if(d > 0) usingDefaults = false;
			
			d = Double.parseDouble((String) iModel.getOption("MinimumTone"));
			if(d > 0) usingDefaults = false;
			
			d = Double.parseDouble((String) iModel.getOption("MaximumDot"));
			if(d < 100) usingDefaults = false;
			
			d = Double.parseDouble((String) iModel.getOption("MaximumTone"));	
			if(d < 100) usingDefaults = false;
		}
		catch( Exception e )
		{}
		return usingDefaults;
	}
	
	
	/**
	 * Writes the defaults to the model, refreshes both fields so they show them, then returns the
	 * behavior to Drop.
	 */
	private void resetMinimumValues()
	{
		iModel.setOption("MinimumDot", iNoMinDot);
		iModel.setOption("MinimumTone", iNoMinTone);
		iMinimumDot.update();
		iMinimumTone.update();
		resetMinimumBehavior();
	}
	
	
	/**
	 * Same as the minimum reset, with 100 for both values and Raise for the behavior.
	 */
	private void resetMaximumValues()
	{
		iModel.setOption("MaximumDot", iNoMaxDot);
		iModel.setOption("MaximumTone", iNoMaxTone);
		iMaximumDot.update();
		iMaximumTone.update();
		resetMaximumBehavior();
	}
	

	/**
	 * True when either minimum value equals its default string, ignoring case; e.g. MinimumDot at
	 * default with MinimumTone "5" still returns true. The test is textual, so a value equal in
	 * number but formatted differently does not match.
	 */
	private boolean minimumBehaviorNeedsResetting()
	{
		String minimumDot = (String) iModel.getOption( "MinimumDot" );
		String minimumTone = (String) iModel.getOption( "MinimumTone" );
		return (minimumDot.equalsIgnoreCase( iNoMinDot ) || minimumTone.equalsIgnoreCase( iNoMinTone ) ) ? true : false;
	}
	
	
	/**
	 * Writes Drop to the model and refreshes the combo so it shows it.
	 */
	private void resetMinimumBehavior()
	{
		iModel.setOption( "MinimumAction", sMinimumActions[0] );
		iMinimumBehavior.update();
	}

	
	/**
	 * Mirror of the minimum test, against the maximum defaults.
	 */
	private boolean maximumBehaviorNeedsResetting()
	{
		String maximumDot = (String) iModel.getOption( "MaximumDot" );
		String maximumTone = (String) iModel.getOption( "MaximumTone" );
		return (maximumDot.equalsIgnoreCase( iNoMaxDot ) || maximumTone.equalsIgnoreCase( iNoMaxTone ) ) ? true : false;
	}

	
	private void resetMaximumBehavior()
	{
		iModel.setOption( "MaximumAction", sMaximumActions[0] );
		iMaximumBehavior.update();
	}
	
	
	/**
	 * Builds the two tone-range lines from the shared tone fields and behavior combos; array
	 * positions set both the grid column and the slices the getters return, so reordering changes
	 * which components get which locker.
	 */
	private class JobTonesPanelFactory{
		
		//Minimum and maximum components, panels, and factory
		private JComponent[] iMinimumComponents;
		private JComponent[] iMaximumComponents;
		
		/**
		 * Each line has five parts: start, dash, end, arrow, behavior.
		 */
		private final static int sNumberOfComponents = 5;
		
		private JPanel iMinimumPanel;
		private JPanel iMaximumPanel;

		
		public JobTonesPanelFactory(TGC_TFormattedTemplateTextField minimumTone,
									TGC_TSmartCombo minimumBehavior, 
									TGC_TFormattedTemplateTextField maximumTone, 
									TGC_TSmartCombo maximumBehavior)
		{
			initializeComponents(minimumTone, minimumBehavior, maximumTone, maximumBehavior);
			alignBothLines();
		}
		
		
		private void initializeComponents(TGC_TFormattedTemplateTextField minimumTone,
										  TGC_TSmartCombo minimumBehavior, 
										  TGC_TFormattedTemplateTextField maximumTone, 
										  TGC_TSmartCombo maximumBehavior)
		{
			//Set up the arrays of components, order defines layout.
			iMinimumComponents = new JComponent[sNumberOfComponents];
	        // The minimum line reads as 0% - MinimumTone, then arrow and behavior.
	        iMinimumComponents[0] = new NonEditableLimit(0, minimumTone); //Tone range initial text field
	        iMinimumComponents[1] = new DashLabel(); //Dash that indicates a range.
	        iMinimumComponents[2] = minimumTone; //Tone range final text field
	        iMinimumComponents[3] = new ArrowLabel(); //Arrow that points to behavior.
	        iMinimumComponents[4] = minimumBehavior; //Behavior combo
	        
			iMaximumComponents = new JComponent[sNumberOfComponents];
	        // The maximum line reads as MaximumTone - 100%, so its editable field sits at the
	        // start instead of the end.
	        iMaximumComponents[0] = maximumTone; //Tone range initial text field
	        iMaximumComponents[1] =  new DashLabel(); //Dash that indicates a range.
	        iMaximumComponents[2] = new NonEditableLimit(100, maximumTone); //Tone range final text field
	        iMaximumComponents[3] =  new ArrowLabel(); //Arrow that points to behavior.
	        iMaximumComponents[4] = maximumBehavior; //Behavior combo
			
			//Initialize the panels
	        iMinimumPanel = new JPanel();
	        iMaximumPanel = new JPanel();
			iMinimumPanel.setOpaque(false);
			iMaximumPanel.setOpaque(false);
		}
		
		
		private void alignBothLines()
		{
			//A single GridBagLayout is shared by both panels so the lines line up.
			GridBagLayout gbLayout = new GridBagLayout();
	        iMinimumPanel.setLayout( gbLayout );
	        iMaximumPanel.setLayout( gbLayout );
	        
	        //Preset layout
	        GridBagConstraints labelConstraints = new GridBagConstraints();
	        labelConstraints.gridx = 1;labelConstraints.gridy = 0;
	        labelConstraints.insets.right = 5; labelConstraints.insets.left = 5;
            labelConstraints.insets.bottom = 5;
	        labelConstraints.anchor = GridBagConstraints.WEST;
	        GridBagConstraints securityConstraints = new GridBagConstraints();
	        securityConstraints.gridx = 3;securityConstraints.gridy = 0;
	        securityConstraints.insets.right = 10; securityConstraints.insets.left = 10;
            securityConstraints.insets.bottom = 5;
	        securityConstraints.anchor = GridBagConstraints.CENTER; //Keeps the arrow label in the middle of its cell.
	        GridBagConstraints firstConstraints = new GridBagConstraints();
	        firstConstraints.gridx = 0;firstConstraints.gridy = 0;
	        firstConstraints.weightx = 1;
            firstConstraints.insets.bottom = 5;
            firstConstraints.fill = GridBagConstraints.HORIZONTAL ;
	        
	        //Place each component on its line
	        iMinimumPanel.add(iMinimumComponents[0], firstConstraints);
	        firstConstraints.gridy = 1; iMaximumPanel.add(iMaximumComponents[0], firstConstraints);
	        firstConstraints.gridy = 0; iMinimumPanel.add(iMinimumComponents[1], labelConstraints);
	        labelConstraints.gridy = 1; iMaximumPanel.add(iMaximumComponents[1], labelConstraints);
	        firstConstraints.gridx = 2; iMinimumPanel.add(iMinimumComponents[2], firstConstraints);
	        firstConstraints.gridy = 1; iMaximumPanel.add(iMaximumComponents[2], firstConstraints);
	        firstConstraints.gridy = 0; iMinimumPanel.add(iMinimumComponents[3], securityConstraints);
	        securityConstraints.gridy = 1; iMaximumPanel.add(iMaximumComponents[3], securityConstraints);
	        firstConstraints.gridx = 4; iMinimumPanel.add(iMinimumComponents[4], firstConstraints);
	        firstConstraints.gridy = 1; iMaximumPanel.add(iMaximumComponents[4], firstConstraints);
	        
			//Sizes must be respected to ensure proper organization.
	        iMinimumPanel.setMinimumSize(iMinimumPanel.getPreferredSize());
	        iMaximumPanel.setMinimumSize(iMaximumPanel.getPreferredSize());
		}
		
		
		//========================================
		//GETTERS
		//========================================
		public JComponent[] getMinimumToneComponents()
		{
			// Indexes 0 to 2: the limit field, dash and tone field, whichever order they have on
			// the line.
			return java.util.Arrays.copyOfRange(iMinimumComponents, 0, 3);
		}
		
		public JComponent[] getMinimumBehaviorComponents()
		{
			// Indexes 3 and 4: the arrow and the behavior combo.
			return java.util.Arrays.copyOfRange(iMinimumComponents, 3, 5);
		}
		
		public JComponent[] getMaximumToneComponents()
		{
			return java.util.Arrays.copyOfRange(iMaximumComponents, 0, 3);
		}
		
		public JComponent[] getMaximumBehaviorComponents()
		{
			return java.util.Arrays.copyOfRange(iMaximumComponents, 3, 5);
		}

		public JPanel getMinimumLine()
		{
			return iMinimumPanel;
		}

		public JPanel getMaximumLine()
		{
			return iMaximumPanel;
		}
		
		
		//========================================
		//Inner Classes
		//========================================
		
		
		//Text fields that display 0 or 100%.
		private class NonEditableLimit extends BG_TTextField{

			/**
			 * Shows a fixed limit such as "0%" or "100%" that cannot be edited or take focus, so
			 * tabbing skips it; it copies the tone field's preferred size at construction so both
			 * ends of the range match in width.
			 */
			public NonEditableLimit(int defaultValue, TGC_TFormattedTemplateTextField tone) {
				super(String.valueOf(defaultValue) + "%");
				setEditable(false);
				setFocusable(false);
				setPreferredSize(tone.getPreferredSize());
			}
		}
		
		
		//Label that indicates a range ' - '
		private class DashLabel extends JLabel{
			
			public DashLabel() {
		        super("-");
		        setOpaque(false);
		      }
		}
		
		
		//Convenience label for an arrow
		private class ArrowLabel extends JLabel
		{
			public ArrowLabel()
			{
				setOpaque( false );
				// Icon looked up by the key "arrow2right"; the label has no text.
				setIcon( new BG_TImageIcon( "arrow2right" ) );
			}
		}
	}
	
	
	/**
	 * Registered on the model by update(); reacts to mode, dot and tone changes by resetting
	 * dependent values and refreshing the lockers.
	 */
	private class RangeCorrectionsPanelListener 
	implements TGF_IOptionChangeListener
	{
		public void optionChange(TGF_TOptionChangeEvent event) 
		{
			String optionName = event.getOptionName();
			// On a mode change not holding smart-name templates, the values of each side the mode
			// does not cover are reset: None resets both, Minimum the maximum side, Maximum the
			// minimum side, MinimumAndMaximum neither.
			if(optionName.equals( "RangeCorrection" ))
			{
				String option = (String)iModel.getOption( "RangeCorrection" );
	            if( !SmartName.ContainsTemplates( option ) )
	            {
	            	// If the writes made by these resets come back here as dot or tone events, the
	            	// flag makes those branches skip.
	            	iValuesAreResetting = true;
					if(option.equalsIgnoreCase( sRangeCorrections[0]) )
		            {
						resetMinimumValues();
						resetMaximumValues();
		            }
		            else if( option.equalsIgnoreCase( sRangeCorrections[1] ) ) 
		            {
		               resetMaximumValues();
		            }
		            else if( option.equalsIgnoreCase( sRangeCorrections[2] ) )
		            {
		            	resetMinimumValues();
		            }
					iValuesAreResetting = false;
	            }

				// Runs even for template values, so the lockers read the new mode.
				iParameterManager.update();
			}
			else if (optionName.equals( "MinimumDot") ||
					 optionName.equals( "MinimumTone"))
			{
				// For a user edit of a minimum value: if either value is back at its default, the
				// behavior returns to Drop, then the lockers are refreshed because the behavior
				// locker reads these values.
				if (!iValuesAreResetting)
				{
					if(minimumBehaviorNeedsResetting())
					{
						resetMinimumBehavior();
					}
					iParameterManager.update();
				}
			}
			else if (optionName.equals( "MaximumDot") ||
					 optionName.equals( "MaximumTone"))
			{
				// Mirror for the maximum side, returning the behavior to Raise.
				if (!iValuesAreResetting)
				{
					if(maximumBehaviorNeedsResetting())
					{
						resetMaximumBehavior();
					}
					iParameterManager.update();
				}
			}
		}
	}
}
