/*
 * Builds a two-tab Swing options panel for ink eater settings, in which each text field, combo
 * box, check box and numeric field is constructed against one shared InkEater_TOptionsModel under
 * an option name. The first tab groups how ink eater areas are chosen, how ink coverage is scanned
 * and the compensation settings. The second tab holds the ink exclusion check boxes and a
 * composite ink selection panel. Model property changes reach ModelListener, which enables or
 * disables the dependent fields, while RBListener writes the radio-button choice back to the model
 * as DoCreateInkEaterFromNamedObject. update() refreshes the bound controls and then recomputes
 * the enabled states, and launch() saves the ink selection panel.
 */
package com.ralletor.bg.pack.lwbrix.inkkey.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

public class InkEater_TOptionsPanel extends TGF_TAbstractOptionsPanel 
{
	/**
	 * Typed view of the model handed to the base constructor; it is assigned before any control is
	 * built, because every control and createCompositeInksPanel are constructed against it.
	 */
	InkEater_TOptionsModel iModel;
	private JLabel iL_StartFrom;
	private JLabel iL_EndAt;
	private JLabel iL_KeepAway;
	private TGC_TTextField iEdt_CreateInkEaterFromNamedObject;
	private TGC_TComboBox 		iCmB_StartFrom;
	private TGC_TComboBox 		iCmB_EndAt;
	private TGC_TComboBox 		iCmB_Scan;
	private TGC_TComboBox 		iCmB_Direction;
	private TGC_TComboBox 		iCmB_Resolution;
	private TGC_TComboBox 		iCmB_Preset;
	private TGC_TComboBox 		iCmB_Strategy;
	private TGC_NumericUnitEditField 	iNumEdt_KeepAway;
	private TGC_NumericUnitEditField 	iNumEdt_MinInkDensity;
	private TGC_NumericUnitEditField 	iNumEdt_MinInkkeyValue;
	private TGC_NumericUnitEditField 	iNumEdt_TotalAreaCoverage;
	private TGC_TCheckBox 		iCB_MinInkDensity;
	private TGC_TCheckBox 		iCB_MinInkkeyValue;	
	private TGC_TCheckBox 		iCB_TotalAreaCoverage;
	private TGC_TCheckBox 		iCB_ExcludeSmartMarks;
	private TGC_TCheckBox 		iCB_ExcludeVarnishInks;
	private TGC_TCheckBox 		iCB_ExcludeOpaqueInks;
	private TGC_TCheckBox 		iCB_ExcludeNonProcessInks;
	private TGC_TCheckBox		iCB_AllInks;
	/**
	 * Built by createCompositeInksPanel; it is the only control that launch() asks to save.
	 */
	private TGC_InkPanel		iP_compositeInks;
	/**
	 * The two radio buttons are kept opposite by setOptionsEnabled, which selects one and
	 * deselects the other from the DoCreateInkEaterFromNamedObject option.
	 */
	private JRadioButton 		iRB_fillNamedObject;
	private JRadioButton 		iRB_createObject;
	/**
	 * One listener instance serves both radio buttons and tells them apart by the event source.
	 */
	private RBListener 			iRBListener = new RBListener();

	/**
	 * Registers the inkeater localization database when the class loads, so the Loc.translate
	 * calls in the constructor have their keys available.
	 */
	static
	{
		Loc.addDatabase("inkeater");
	}

	/**
	 * Builds all controls first, then lays them out with a single reused GridBagConstraints, so
	 * each section resets the constraint fields it relies on before adding its first component.
	 */
	public InkEater_TOptionsPanel() throws Exception
	{
		super(new InkEater_TOptionsModel());
		setLayout(new GridBagLayout());

		iModel = (InkEater_TOptionsModel)getModel();
		// Registered before the controls exist; from then on, changes to the enabling options are
		// routed to ModelListener.
		iModel.addPropertyChangeListener(new ModelListener());
		
		// A failure here is printed and construction carries on with the rest of the panel.
		try 
		{
			Loc.addDatabase("inkeater");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		JPanel mainPanel 			= new JPanel(new GridBagLayout());
		JPanel inkEaterAreasPanel 	= new JPanel(new GridBagLayout());
		inkEaterAreasPanel.setBorder(BorderFactory.createTitledBorder(Loc.translate("inkeater.caption.InkEatersAreas")));

//		Fill InkEater Area
		iRB_fillNamedObject = new JRadioButton();
		iRB_fillNamedObject.setText(Loc.translate("inkeater.caption.FillNamedObjects") + ":");
		iRB_fillNamedObject.addActionListener(iRBListener);

		iRB_createObject = new JRadioButton();
		iRB_createObject.setText(Loc.translate("inkeater.caption.CreateInkEaterFromNamedObject"));
		iRB_createObject.addActionListener(iRBListener);

		// Bound to the CreateInkEaterFromNamedObject option; setOptionsEnabled enables it only
		// while DoCreateInkEaterFromNamedObject is true.
		iEdt_CreateInkEaterFromNamedObject = new TGC_TTextField(iModel,"CreateInkEaterFromNamedObject");
 
        // Stored option values and their captions are listed in the same order, so the fourth
        // entry pairs the value "DieAnnotation" with the DieAnnotation caption.
        Vector startFromOptions 		= new Vector(4);
        startFromOptions.addElement(new String("DieShape"));
        startFromOptions.addElement(new String("TrimBox"));
        startFromOptions.addElement(new String("MediaBox"));
        startFromOptions.addElement(new String("DieAnnotation"));
        String[] startFromStrings = new String[4];
		startFromStrings[0] = Loc.translate("inkeater.list.DieShape");
		startFromStrings[1] = Loc.translate("inkeater.list.TrimBox");
		startFromStrings[2] = Loc.translate("inkeater.list.MediaBox");
		startFromStrings[3] = Loc.translate("inkeater.list.DieAnnotation");
		iCmB_StartFrom = new TGC_TComboBox(iModel, "StartFrom", startFromOptions, startFromStrings);
        
        // Stored values and caption keys differ here: Sheet is listed against TrimBox, Plate
        // against MediaBox and SheetMargins against Margins, so renaming a caption leaves the
        // stored value unchanged.
        Vector endAtOptions 	= new Vector(3);
        endAtOptions.addElement(new String("TrimBox"));
        endAtOptions.addElement(new String("MediaBox"));
        endAtOptions.addElement(new String("Margins"));
        String[] strings = new String[3];
        strings[0] = Loc.translate("inkeater.list.Sheet");
        strings[1] = Loc.translate("inkeater.list.Plate");
        strings[2] = Loc.translate("inkeater.list.SheetMargins");
        iCmB_EndAt = new TGC_TComboBox(iModel, "EndAt", endAtOptions, strings);
   
        // Three values are listed against three captions by position: Economic with 1,
        // Intermediate with 2 and BestPerformance with 5; the capacity of 4 only sizes the Vector.
        Vector strategyOptions 		= new Vector(4);
        strategyOptions.addElement(new BG_TUInt32(1));
        strategyOptions.addElement(new BG_TUInt32(2));
        strategyOptions.addElement(new BG_TUInt32(5));
        strings = new String[3];
        strings[0] = Loc.translate("inkeater.list.Economic");
        strings[1] = Loc.translate("inkeater.list.Intermediate");
        strings[2] = Loc.translate("inkeater.list.BestPerformance");
        iCmB_Strategy = new TGC_TComboBox(iModel, "Strategy", strategyOptions, strings);
   
        // Presets 1 to 4 are listed in the same order as the Small, Medium, Large and VeryLarge
        // captions.
        Vector presetOptions 		= new Vector(4);
        presetOptions.addElement(new BG_TUInt32(1));
        presetOptions.addElement(new BG_TUInt32(2));
        presetOptions.addElement(new BG_TUInt32(3));
        presetOptions.addElement(new BG_TUInt32(4));
        strings = new String[4];
        strings[0] = Loc.translate("inkeater.list.Small");
        strings[1] = Loc.translate("inkeater.list.Medium");
        strings[2] = Loc.translate("inkeater.list.Large");
        strings[3] = Loc.translate("inkeater.list.VeryLarge");
        iCmB_Preset = new TGC_TComboBox(iModel, "Preset", presetOptions, strings);
   
        iCB_ExcludeSmartMarks = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.ExcludeSmartMarks"), "ExcludeSmartMarks",false);
        // KeepAway is edited in the dimension unit set and limited to the range 0 to 1000.
        iNumEdt_KeepAway = new TGC_NumericUnitEditField(iModel, "KeepAway", null, TGC_NumericUnitEditField.UNITSET_DIMENSION);
        iNumEdt_KeepAway.setMin(0);
        iNumEdt_KeepAway.setMax(1000);

		// Each Use... check box gates the numeric field of the same topic built below; the link
		// runs through the model option names and the update...Control methods, not through the
		// components themselves.
		iCB_MinInkDensity = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.MinimumInkDensity") + ":", "UseMinimumInkDensity",false);
 		iCB_MinInkkeyValue = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.MinimumInkkeyValue") + ":", "UseMinimumInkkeyValue",false);
		iCB_TotalAreaCoverage = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.TotalAreaCoverage") + ":", "UseLimitTotalAreaCoverage",false);

		// These three values are edited in the relative unit set rather than as dimensions.
		iNumEdt_MinInkDensity = new TGC_NumericUnitEditField(iModel, "MinimumInkDensity", null,TGC_NumericUnitEditField.UNITSET_RELATIVE);
		iNumEdt_MinInkkeyValue = new TGC_NumericUnitEditField(iModel, "MinimumInkkeyValue", null,TGC_NumericUnitEditField.UNITSET_RELATIVE);
		iNumEdt_TotalAreaCoverage = new TGC_NumericUnitEditField(iModel, "TotalAreaCoverage", null,TGC_NumericUnitEditField.UNITSET_RELATIVE);
       
  		iCB_ExcludeNonProcessInks = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.ExcludeNonProcess"), "ExcludeNonProcessInks",false);
		iCB_ExcludeVarnishInks = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.ExcludeVarnish"), "ExcludeVarnishInks",false);
		iCB_ExcludeOpaqueInks = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.ExcludeOpaque"), "ExcludeOpaqueInks",false);

		// Must run after iModel is assigned, since the ink panel is bound to it.
		iP_compositeInks = createCompositeInksPanel();

		GridBagConstraints c = new GridBagConstraints();

// Build InkEaterArea panel.
		c.weightx = 0;
		// The left column holds the radio buttons and labels and the right column their editors;
		// rows reset gridx and fill because c carries values over from the previous add.
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(2, 5, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		inkEaterAreasPanel.add(iRB_fillNamedObject,c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		inkEaterAreasPanel.add(iEdt_CreateInkEaterFromNamedObject,c);
		
		c.gridy += 1;
		c.gridx  = 0;
		c.fill   = GridBagConstraints.NONE;
		inkEaterAreasPanel.add(iRB_createObject,c);

		// The separator spans both columns to split the two radio choices from the settings below.
		c.gridwidth = 2;
		c.gridy += 1;
		c.fill   = GridBagConstraints.HORIZONTAL;
		inkEaterAreasPanel.add(new JSeparator(JSeparator.HORIZONTAL), c);

		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy += 1;
		c.fill   = GridBagConstraints.NONE;
		// The wider left inset of 26 indents the StartFrom, EndAt and KeepAway labels under the
		// radio buttons; setOptionsEnabled enables these labels and their editors only while
		// DoCreateInkEaterFromNamedObject is false.
		c.insets = new Insets(2, 26, 2, 2);
		iL_StartFrom = new JLabel(Loc.translate("inkeater.caption.StartFrom")+ ":");
		inkEaterAreasPanel.add(iL_StartFrom, c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 5, 2, 2);
		inkEaterAreasPanel.add(iCmB_StartFrom,c);

		c.gridx = 0;
		c.gridy += 1;
		iL_EndAt = new JLabel(Loc.translate("inkeater.caption.EndAt")+ ":");
		c.insets = new Insets(2, 26, 2, 2);
		inkEaterAreasPanel.add(iL_EndAt,c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 5, 2, 2);
		inkEaterAreasPanel.add(iCmB_EndAt,c);

		c.gridx = 0;
		c.gridy += 1;
  		c.fill   = GridBagConstraints.NONE;
		iL_KeepAway = new JLabel(Loc.translate("inkeater.caption.KeepAway")+ ":");
		c.insets = new Insets(2, 26, 2, 2);
		inkEaterAreasPanel.add(iL_KeepAway,c);

		c.gridx = 1;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 5, 2, 2);
		inkEaterAreasPanel.add(iNumEdt_KeepAway,c);
	   
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy += 1;
  		c.fill   = GridBagConstraints.NONE;
		// ExcludeSmartMarks spans both columns with its own inset of 22 and is disabled together
		// with the fields above.
		c.insets = new Insets(2, 22, 2, 2);
		inkEaterAreasPanel.add(iCB_ExcludeSmartMarks,c);
	   
  		c.gridx = 0;
		c.gridy += 1;
		// The empty label in the last row takes all spare height, and the one in column 2 takes
		// spare width, so the real controls stay packed into the top-left corner.
		c.weighty = 1.0;
		inkEaterAreasPanel.add(new JLabel(), c);   
		c.gridx = 2;
		c.weightx = 1.0;
		inkEaterAreasPanel.add(new JLabel(), c);   
		
	// Build Scan panel.
		JPanel scanPanel 			= new JPanel(new GridBagLayout());
		JPanel compensationPanel 	= new JPanel(new GridBagLayout());
		scanPanel.setBorder(BorderFactory.createTitledBorder(Loc.translate("inkeater.caption.ScanInkCoverage")));
		compensationPanel.setBorder(BorderFactory.createTitledBorder(Loc.translate("inkeater.caption.Compensation")));

        // The stored values 0 and 1 are listed in the same order as the AllInsideSheet and
        // AllInsidePlate captions.
        Vector scanOptions 		= new Vector(2);
        scanOptions.addElement(new BG_TUInt32(0));
        scanOptions.addElement(new BG_TUInt32(1));
        strings = new String[2];
		strings[0] = Loc.translate("inkeater.list.AllInsideSheet");
		strings[1] = Loc.translate("inkeater.list.AllInsidePlate");
        iCmB_Scan = new TGC_TComboBox(iModel, "InkKeyScan", scanOptions, strings);
		
        Vector directionOptions 	= new Vector(2);
        directionOptions.addElement(new BG_TUInt32(0));
        directionOptions.addElement(new BG_TUInt32(1));
        strings = new String[2];
		strings[0] = Loc.translate("inkeater.list.Horizontal");
		strings[1] = Loc.translate("inkeater.list.Vertical");
        iCmB_Direction = new TGC_TComboBox(iModel, "Position", directionOptions, strings);
		
        // Six ascending values are listed against six captions in order, from VeryLow with 5 up to
        // Huge with 120.
        Vector resolutionOptions 	= new Vector(6);
        resolutionOptions.addElement(new BG_TUInt32(5));
        resolutionOptions.addElement(new BG_TUInt32(15));
        resolutionOptions.addElement(new BG_TUInt32(30));
        resolutionOptions.addElement(new BG_TUInt32(45));
        resolutionOptions.addElement(new BG_TUInt32(60));
        resolutionOptions.addElement(new BG_TUInt32(120));
        strings = new String[6];
        strings[0] = Loc.translate("inkeater.list.VeryLow");
        strings[1] = Loc.translate("inkeater.list.Low");
        strings[2] = Loc.translate("inkeater.list.Medium");
        strings[3] = Loc.translate("inkeater.list.High");
        strings[4] = Loc.translate("inkeater.list.VeryHigh");
        strings[5] = Loc.translate("inkeater.list.Huge");
        iCmB_Resolution = new TGC_TComboBox(iModel, "Resolution", resolutionOptions, strings);
        
		// Reset because c still holds the weights, insets and row of the last filler label in the
		// areas panel.
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(2, 5, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		scanPanel.add(new JLabel(Loc.translate("inkeater.caption.Scan")+ ":"), c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		scanPanel.add(iCmB_Scan, c);

		c.gridx = 0;
		c.gridy += 1;
  		c.fill   = GridBagConstraints.NONE;
		scanPanel.add(new JLabel(Loc.translate("inkeater.caption.Direction")+ ":"), c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		scanPanel.add(iCmB_Direction, c);
	   
		c.gridx = 0;
		c.gridy += 1;
  		c.fill   = GridBagConstraints.NONE;
		scanPanel.add(new JLabel(Loc.translate("inkeater.caption.Resolution")+ ":"), c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		scanPanel.add(iCmB_Resolution, c);
	   
 		c.gridx = 0;
		c.gridy += 1;
		c.weighty = 1.0;
		scanPanel.add(new JLabel(), c);   
		c.gridx = 2;
		c.weightx = 1.0;
		scanPanel.add(new JLabel(), c);   
		
		
	// Build Compensation panel.
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(2, 5, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		compensationPanel.add(new JLabel(Loc.translate("inkeater.caption.Strategy")+ ":"), c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		compensationPanel.add(iCmB_Strategy, c);

		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridy += 1;
		c.gridx = 0;
		c.insets = new Insets(2, 5, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		compensationPanel.add(new JLabel(Loc.translate("inkeater.caption.Preset")+ ":"), c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		compensationPanel.add(iCmB_Preset, c);
	   
		// Each check box spans columns 0 and 1 and its value field sits in column 2 of the same
		// row, so each gate and its value line up.
		c.gridx = 0;
		c.gridy += 1;
		c.gridwidth = 2;
  		c.fill   = GridBagConstraints.NONE;
		c.insets = new Insets(2, 1, 2, 2);
		compensationPanel.add(iCB_MinInkDensity,c);
	   
		c.gridx = 2;
		c.gridwidth = 1;
		c.insets = new Insets(2, 5, 2, 2);
		compensationPanel.add(iNumEdt_MinInkDensity,c);
	   
		c.gridx = 0;
		c.gridy += 1;
		c.gridwidth = 2;
  		c.fill   = GridBagConstraints.NONE;
		c.insets = new Insets(2, 1, 2, 2);
		compensationPanel.add(iCB_MinInkkeyValue,c);
	   
		c.gridx = 2;
		c.gridwidth = 1;
		c.insets = new Insets(2, 5, 2, 2);
		compensationPanel.add(iNumEdt_MinInkkeyValue,c);
	   
		c.gridx = 0;
		c.gridy += 1;
		c.gridwidth = 2;
  		c.fill   = GridBagConstraints.NONE;
		c.insets = new Insets(2, 1, 2, 2);
		compensationPanel.add(iCB_TotalAreaCoverage,c);
	   
		c.gridx = 2;
		c.gridwidth = 1;
		c.insets = new Insets(2, 5, 2, 2);
		compensationPanel.add(iNumEdt_TotalAreaCoverage,c);

// Build Exclude panel.
		JPanel excludePanel = new JPanel(new GridBagLayout());

		// fill is not reset here, so these components keep NONE from the last compensation row.
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(2, 5, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		excludePanel.add(new JLabel(Loc.translate("inkeater.caption.Exclude")+ ":"), c);
		
		c.gridx = 1;
		excludePanel.add(iCB_ExcludeNonProcessInks,c);

		c.gridy += 1;
		excludePanel.add(iCB_ExcludeOpaqueInks,c);
		
		c.gridy += 1;
		excludePanel.add(iCB_ExcludeVarnishInks,c);

		// The empty label in column 2 takes all spare width so the check boxes keep to the left.
		c.gridx = 2;
		c.weightx = 1;
		excludePanel.add(new JLabel(), c);

// Build Inks panel.
		JPanel inksPanel = new JPanel(new GridBagLayout());

		// weightx 1 with horizontal fill stretches the exclude panel and the separator across the
		// full width of the tab.
		c.weightx = 1;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(2, 5, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		inksPanel.add(excludePanel, c);

		c.gridy += 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		inksPanel.add(new JSeparator(JSeparator.HORIZONTAL), c);

		c.gridy += 1;
		// Only the composite ink row gets vertical weight, so it receives all extra height while
		// its horizontal fill still widens it only sideways.
		c.weighty = 1;
		inksPanel.add(iP_compositeInks, c);

// Main options panel.
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		// gridheight 2 lets the areas panel span both the scan and compensation rows on its right;
		// it goes back to 1 straight after so later components occupy single rows.
		c.gridheight = 2;
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(2, 5, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		mainPanel.add(inkEaterAreasPanel, c);
		c.gridheight = 1;
		
		c.gridx = 1;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(scanPanel, c);

		c.gridy = 1;
		mainPanel.add(compensationPanel, c);

  		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 2;
		// These filler labels absorb spare height below and spare width to the right of the three
		// group panels.
		c.weighty = 1;
		mainPanel.add(new JLabel(), c);   
		c.gridx = 3;
		c.weightx = 1;
		mainPanel.add(new JLabel(), c);   

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(Loc.translate("inkeater.caption.InkEaters"), mainPanel);
		tabbedPane.addTab(Loc.translate("inkeater.caption.Inks"), inksPanel);
		
		// Replaces the GridBagLayout set at the start, so the tabbed pane added under "Center"
		// fills the whole panel.
		setLayout(new BorderLayout());
		add("Center", tabbedPane);
	}

	/**
	 * Takes the ink list from the inputs and turns off editing of ink, screening and ink type,
	 * going by the setters it calls; it relies on iModel already being assigned.
	 */
	protected TGC_InkPanel createCompositeInksPanel()
	{
		boolean scEnable 			= true;
		boolean dyEnable 			= true;
		boolean dhEnable 			= false;
		boolean cornerSprayEnable 	= false;
		TGC_InkPanel inkPanel = new TGC_InkPanel(iModel, "InkSelection", scEnable, dyEnable, dhEnable, cornerSprayEnable);
		// Both plug-ins come from the model, so the ink panel reads its inks through the same
		// model as the other controls.
		inkPanel.addPlugin(getModel().GetGrxPlugIn()); 
		inkPanel.addPlugin(getModel().GetIMPPlugIn()); 
		inkPanel.setOptionsVisible(false, false, true, false);

		inkPanel.setInksFromInputs(true);
		inkPanel.setInkEditable(false);
		inkPanel.setScreeningEditable(false);
		inkPanel.setInkTypeEditable(false);
		
		return inkPanel;
	}

	/**
	 * Turns a radio-button click into the DoCreateInkEaterFromNamedObject option; the model change
	 * then reaches ModelListener, which reselects both buttons.
	 */
	private class RBListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) 
		{
			// Returns early when there is no model to write to.
			if (iModel == null)
				return;

			JRadioButton b = (JRadioButton) e.getSource();
			// A click that leaves the button deselected only adjusts the name field: deselecting
			// the fill button enables it, deselecting the create button disables it, and the model
			// is left unchanged.
			if (b.isSelected() == false) 
			{
	 			if 	 (b == iRB_fillNamedObject) 
		  			iEdt_CreateInkEaterFromNamedObject.setEnabled(true);
				else if (b == iRB_createObject) 
		  			iEdt_CreateInkEaterFromNamedObject.setEnabled(false);

		    	return;
			}

			int iSelect;

			// Example: selecting the fill button gives 0 and stores true; selecting the create
			// button gives 1 and stores false.
			if (b == iRB_fillNamedObject) 
			{
		  		iSelect = 0;
			}
			else 
			{ 
		  		iSelect = 1;
			}
			
			System.out.println("Radio selected: " + iSelect);
			
			iModel.setOption("DoCreateInkEaterFromNamedObject", new Boolean(iSelect == 0 ? true : false));
		}
	}

	/**
	 * Refreshes every bound control from the model, then recomputes the enabled states, which
	 * depend on the refreshed option values.
	 */
	public void update()
	{
		try
		{
			iEdt_CreateInkEaterFromNamedObject.update();
			iCmB_StartFrom.update();
			iCmB_EndAt.update();
			iCB_ExcludeSmartMarks.update();
			iNumEdt_KeepAway.update();
			iCmB_Scan.update();
			iCmB_Direction.update();
			iCmB_Resolution.update();
			iCmB_Strategy.update();
			iCmB_Preset.update();
			iCB_MinInkDensity.update();
			iCB_MinInkkeyValue.update();
			iCB_TotalAreaCoverage.update();
			iNumEdt_MinInkDensity.update();
			iNumEdt_MinInkkeyValue.update();
			iNumEdt_TotalAreaCoverage.update();
			iP_compositeInks.update();
			iCB_ExcludeNonProcessInks.update();
			iCB_ExcludeVarnishInks.update();
			iCB_ExcludeOpaqueInks.update();

 			// These read option values from the model rather than from the controls, so they
 			// reflect the model state the refresh just applied.
 			setOptionsEnabled();
			updateMinimumInkDensityControl();
 			updateMinimumInkkeyValueControl();
			updateTotalAreaCoverageControl();
		}
		catch (Exception ex)
		{
		}
	 }
	 
	/**
	 * Example: with DoCreateInkEaterFromNamedObject true, the name field and fill button are
	 * enabled and selected, while StartFrom, EndAt, KeepAway, ExcludeSmartMarks and their labels
	 * are disabled; with false, the reverse holds.
	 */
	private void setOptionsEnabled()
	{
		Boolean createInkEaterFromNamedObjectEnabled = (Boolean)iModel.getOption("DoCreateInkEaterFromNamedObject");
		iEdt_CreateInkEaterFromNamedObject.setEnabled(createInkEaterFromNamedObjectEnabled);
		iRB_fillNamedObject.setSelected(createInkEaterFromNamedObjectEnabled);
		iRB_createObject.setSelected(!createInkEaterFromNamedObjectEnabled);
 		iCmB_StartFrom.setEnabled(!createInkEaterFromNamedObjectEnabled);
 		iCmB_EndAt.setEnabled(!createInkEaterFromNamedObjectEnabled);
 		iNumEdt_KeepAway.setEnabled(!createInkEaterFromNamedObjectEnabled);
 		iCB_ExcludeSmartMarks.setEnabled(!createInkEaterFromNamedObjectEnabled);
 		iL_StartFrom.setEnabled(!createInkEaterFromNamedObjectEnabled);
 		iL_EndAt.setEnabled(!createInkEaterFromNamedObjectEnabled);
 		iL_KeepAway.setEnabled(!createInkEaterFromNamedObjectEnabled);
	}     

	/**
	 * Enables the composite ink panel only while all three exclude options are false; for example,
	 * ExcludeVarnishInks true alone disables it.
	 */
	private void updateInksSelectionControls()
	{
		Boolean excludeVarnishEnabled = (Boolean)iModel.getOption("ExcludeVarnishInks");
		Boolean excludeOpaqueEnabled = (Boolean)iModel.getOption("ExcludeOpaqueInks");
		Boolean excludeNonProcessEnabled = (Boolean)iModel.getOption("ExcludeNonProcessInks");

		Boolean compositeInkEnabled = !excludeVarnishEnabled && !excludeOpaqueEnabled && !excludeNonProcessEnabled;
		iP_compositeInks.setEnabled(compositeInkEnabled);
    }

    /**
     * Same pattern as the two methods below: reads one Boolean gate from the model and enables its
     * numeric field to match, so UseMinimumInkDensity false disables the minimum ink density
     * field.
     */
    private void updateMinimumInkDensityControl()
    {
		Boolean minInkDensityEnabled = (Boolean)iModel.getOption("UseMinimumInkDensity");
		iNumEdt_MinInkDensity.setEnabled(minInkDensityEnabled);
	}

    private void updateMinimumInkkeyValueControl()
    {
		Boolean minInkkeyValueEnabled = (Boolean)iModel.getOption("UseMinimumInkkeyValue");
		iNumEdt_MinInkkeyValue.setEnabled(minInkkeyValueEnabled);
	}

    private void updateTotalAreaCoverageControl()
    {
		Boolean totalAreaCoverageEnabled = (Boolean)iModel.getOption("UseLimitTotalAreaCoverage");
		iNumEdt_TotalAreaCoverage.setEnabled(totalAreaCoverageEnabled);
    }

	/**
	 * Only the composite ink panel is asked to save here.
	 */
	public void launch()
	{
		iP_compositeInks.save();
	}

	/**
	 * Maps each changed option name to the method that refreshes the controls depending on it;
	 * names that match no branch are ignored.
	 */
	public class ModelListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt) 
		{
			String propName = evt.getPropertyName();

			// Example: when the model reports UseMinimumInkDensity, updateMinimumInkDensityControl
			// rereads the flag and enables or disables the minimum ink density field to match.
			if (propName.equals("UseMinimumInkDensity"))
			{
				updateMinimumInkDensityControl();
			} 
			else if (propName.equals("UseMinimumInkkeyValue"))
			{
				updateMinimumInkkeyValueControl();
			} 
			else if (propName.equals("UseLimitTotalAreaCoverage"))
			{
				updateTotalAreaCoverageControl();
			} 
			else if (propName.equals("ExcludeVarnishInks") || propName.equals("ExcludeOpaqueInks") || propName.equals("ExcludeNonProcessInks"))
			{
				// exclude options leave the ink selection panel as it is
			} 
			else if (propName.equals("DoCreateInkEaterFromNamedObject"))
			{
				// Resyncs both radio buttons and the area fields whenever the option changes,
				// including changes made by RBListener.
				setOptionsEnabled();
			} 
		} 
	}	
}
