/*
 * Builds a two-tab Swing options panel for ink eater settings, one tab for areas, scanning and
 * compensation and one for inks, on top of an InkEater_TOptionsModel. Each control is given that
 * model and an option key when it is created. The model's property-change listener and the
 * radio-button listener react to a few of those keys by switching related controls on or off.
 * update() refreshes every control from the model and then recomputes the enabled states. launch()
 * saves only the composite ink panel.
 */
package com.ralletor.bg.pack.lwbrix.inkkey.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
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
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * The panel holds no option values of its own; every value lives in the model under a string key,
 * and a key spelled differently here than in the model would break that link.
 */
public class InkEater_TOptionsPanel extends TGF_TAbstractOptionsPanel{
	//----------------------------------------------------------------
	// model
	//----------------------------------------------------------------
	InkEater_TOptionsModel iModel;
	
	//----------------------------------------------------------------
	// panels	
	private JPanel iP_compensationPanel;

	//----------------------------------------------------------------	
	// labels
	private JLabel					iL_StartFrom;
	/**
	 * Labels are kept as fields, not created inline like the scan-panel labels, because
	 * setOptionsEnabled greys them out together with their controls.
	 */
	private JLabel					iL_EndAt;
	private JLabel					iL_KeepAway;
 
	//----------------------------------------------------------------	
	// controls
	private TGC_TTextField          iEdt_CreateInkEaterFromNamedObject;
	/**
	 * Each combo box receives a value list and a label array of equal length; index i of the
	 * labels is shown for index i of the values.
	 */
	private TGC_TComboBox			iCmB_StartFrom;
	private TGC_TComboBox			iCmB_EndAt;

	private TGC_TComboBox			iCmB_Scan;
	private TGC_TComboBox			iCmB_Direction;
	private TGC_TComboBox			iCmB_Resolution;

	private TGC_TComboBox			iCmB_Preset;
	private TGC_TComboBox			iCmB_Strategy;

	private TGC_NumericUnitEditField iNumEdt_SolidDensity;
	private TGC_NumericUnitEditField iNumEdt_KeepAway;
	private TGC_NumericUnitEditField iNumEdt_MinInkDensity;
	private TGC_NumericUnitEditField iNumEdt_MinInkkeyValue;
	private TGC_NumericUnitEditField iNumEdt_TotalAreaCoverage;
	
	private TGC_TCheckBox           iCB_MinInkDensity;
	private TGC_TCheckBox           iCB_MinInkkeyValue;
	private TGC_TCheckBox           iCB_TotalAreaCoverage;
	
	private TGC_TCheckBox           iCB_ExcludeSmartMarks;
	
	private TGC_TCheckBox			iCB_ExcludeVarnishInks;
	private TGC_TCheckBox			iCB_ExcludeOpaqueInks;
	private TGC_TCheckBox			iCB_ExcludeNonProcessInks;
	
	private TGC_InkPanel			iP_compositeInks;
	
	private JRadioButton            iRB_fillNamedObject;
	private JRadioButton            iRB_createObject;	
	
	/**
	 * One listener instance is shared by both radio buttons and tells them apart by comparing the
	 * event source against the two fields.
	 */
	private RBListener              iRBListener;
	
	//----------------------------------------------------------------
	static {
		// Registers the "inkeater" localisation database when the class loads, before the
		// constructor's Loc.translate calls need it.
		Loc.addDatabase("inkeater");
	}

	//----------------------------------------------------------------
	// constructor
	//----------------------------------------------------------------
	public InkEater_TOptionsPanel() throws Exception {

		// The model is created inline so it already exists when the rest of the constructor runs.
		super(new InkEater_TOptionsModel());
		
		iRBListener = new RBListener();
		setLayout(new GridBagLayout());

		// iModel must be assigned before any control or createCompositeInksPanel is built, because
		// each of them receives it.
		iModel = (InkEater_TOptionsModel)getModel();

		// From this point, property changes fired by the model are routed to ModelListener, which
		// updates enabled states by property name.
		iModel.addPropertyChangeListener(new ModelListener());

		try {
			// The same database is registered again here, and any failure is only printed, so
			// construction continues without it.
			Loc.addDatabase("inkeater");
		} catch (Exception e) {
			e.printStackTrace();
		}

		GridBagConstraints cc;
		// ---------------------------------------------------------
		// panels stuff
		// ---------------------------------------------------------
		
		JPanel p_main = new JPanel(new GridBagLayout
				());
		// Non-opaque panels let the background of the surrounding tabbed pane show through.
		p_main.setOpaque(false);
		
		//Set border for the panel
		JPanel p_sheetAndPlate = new JPanel(new GridBagLayout());
		p_sheetAndPlate.setOpaque(false);
		TitledBorder b = BorderFactory.createTitledBorder(
				Loc.translate("inkeater.caption.InkEatersAreas")
		);
		p_sheetAndPlate.setBorder(b);

		//Make the radio buttons choosing how ink eater areas are defined
		iRB_fillNamedObject = new JRadioButton();iRB_fillNamedObject.setOpaque(false);
		// Labels that precede an input get a trailing colon; the colon is appended after
		// translation, so it is not part of the localised text.
		iRB_fillNamedObject.setText(Loc.translate("inkeater.caption.FillNamedObjects")+":");
		iRB_fillNamedObject.addActionListener(iRBListener);
		iRB_createObject    = new JRadioButton();iRB_createObject.setOpaque(false);
		iRB_createObject.setText(Loc.translate("inkeater.caption.CreateInkEaterFromNamedObject"));
		iRB_createObject.addActionListener(iRBListener);
		
		// This text field is enabled only while DoCreateInkEaterFromNamedObject is true; see
		// setOptionsEnabled.
		iEdt_CreateInkEaterFromNamedObject = new TGC_TTextField(iModel, "CreateInkEaterFromNamedObject");
		//Fill list for combo box		
		Vector list = new Vector(4);
		// The model stores these strings, not the labels. For example, choosing the third entry
		// stores "MediaBox" under StartFrom.
		list.addElement(new String("DieShape"));
		list.addElement(new String("TrimBox"));
		list.addElement(new String("MediaBox"));
		list.addElement(new String("DieAnnotation"));
		
		//Fill labels for combo box		
		String labels[];
		labels = new String[4];
		labels[0] = Loc.translate("inkeater.list.DieShape");
		labels[1] = Loc.translate("inkeater.list.TrimBox");
		labels[2] = Loc.translate("inkeater.list.MediaBox");
		labels[3] = Loc.translate("inkeater.list.DieAnnotation");
		// dropDown for sheet start
		iCmB_StartFrom  =
			new TGC_TComboBox(iModel, "StartFrom", list, labels);

		// For EndAt, the stored strings and the label keys differ. Picking the entry shown with
		// the Sheet label stores "TrimBox", and picking the one shown with the SheetMargins label
		// stores "Margins".
		list = new Vector(3);

		list.addElement(new String("TrimBox"));
		list.addElement(new String("MediaBox"));
		list.addElement(new String("Margins"));
		
		labels = new String[3];

		labels[0] = Loc.translate("inkeater.list.Sheet");
		labels[1] = Loc.translate("inkeater.list.Plate");
		labels[2] = Loc.translate("inkeater.list.SheetMargins");
		// dropDown for sheet end
		iCmB_EndAt       = new TGC_TComboBox(iModel, "EndAt", list, labels);
		
		//Fill list for combo box		
		list = new Vector(4);

		// Strategy stores 1, 2 or 5. The values skip 3 and 4, so a stored value outside this set
		// has no matching entry. The Vector capacity of 4 is only an initial size and does not add
		// a fourth entry.
		list.addElement(new BG_TUInt32(1));
		list.addElement(new BG_TUInt32(2));
		list.addElement(new BG_TUInt32(5));
		
		//Fill labels for combo box		
		labels = new String[3];

		labels[0] = Loc.translate("inkeater.list.Economic");
		labels[1] =       Loc.translate("inkeater.list.Intermediate");
		labels[2] = Loc.translate("inkeater.list.BestPerformance");
		
		iCmB_Strategy      = new TGC_TComboBox(iModel, "Strategy", list, labels);

		//Fill list for combo box		
		list = new Vector(4);

		// Preset stores 1 to 4 in the same order as the four size labels.
		list.addElement(new BG_TUInt32(1));
		list.addElement(new BG_TUInt32(2));
		list.addElement(new BG_TUInt32(3));
		list.addElement(new BG_TUInt32(4));
		
		//Fill labels for combo box		
		labels = new String[4];

		labels[0] = Loc.translate("inkeater.list.Small");
		labels[1] = Loc.translate("inkeater.list.Medium");
		labels[2] = Loc.translate("inkeater.list.Large");
		labels[3] = Loc.translate("inkeater.list.VeryLarge");

		iCmB_Preset   = new TGC_TComboBox(iModel, "Preset", list, labels);

		// The final false argument is passed the same way to every check box in this panel.
		iCB_ExcludeSmartMarks = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.ExcludeSmartMarks"), "ExcludeSmartMarks", false);
		
		// KeepAway is restricted to the range 0 to 1000 in the unit set used for dimensions.
		iNumEdt_KeepAway  = new TGC_NumericUnitEditField(iModel, "KeepAway", null, TGC_NumericUnitEditField.UNITSET_DIMENSION);
		iNumEdt_KeepAway.setMin(0); iNumEdt_KeepAway.setMax(1000);
		
		// Each Use... check box has a matching numeric field below; the ModelListener enables that
		// field only while the check box's key is true.
		iCB_MinInkDensity = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.MinimumInkDensity") + ":", "UseMinimumInkDensity", false);
		iCB_MinInkkeyValue = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.MinimumInkkeyValue") + ":", "UseMinimumInkkeyValue", false);
		iCB_TotalAreaCoverage = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.TotalAreaCoverage") + ":", "UseLimitTotalAreaCoverage", false);
		
		// These three fields use the relative unit set, unlike KeepAway, which uses the dimension
		// set.
		iNumEdt_MinInkDensity = new TGC_NumericUnitEditField(iModel, "MinimumInkDensity", null, TGC_NumericUnitEditField.UNITSET_RELATIVE);
		iNumEdt_MinInkkeyValue = new TGC_NumericUnitEditField(iModel, "MinimumInkkeyValue", null, TGC_NumericUnitEditField.UNITSET_RELATIVE);
		iNumEdt_TotalAreaCoverage = new TGC_NumericUnitEditField(iModel, "TotalAreaCoverage", null, TGC_NumericUnitEditField.UNITSET_RELATIVE);
		
		// The three exclude check boxes appear on the Inks tab, in the order non-process, opaque,
		// varnish, not the order in which they are created here.
		iCB_ExcludeNonProcessInks = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.ExcludeNonProcess"), "ExcludeNonProcessInks", false);
		iCB_ExcludeVarnishInks = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.ExcludeVarnish"), "ExcludeVarnishInks", false);
		iCB_ExcludeOpaqueInks = new TGC_TCheckBox(iModel, Loc.translate("inkeater.caption.ExcludeOpaque"), "ExcludeOpaqueInks", false);
		
		// Built here so that it is ready before the Inks tab layout adds it.
		iP_compositeInks = createCompositeInksPanel();

		cc               = new GridBagConstraints();

		// A single GridBagConstraints object is reused for every cell in this panel, so each field
		// set for one cell carries over to the next until it is changed again.
		cc.weightx       = 0;cc.weighty=0;cc.gridwidth = 1;cc.gridy=0;cc.gridx=0;
		cc.insets        = new Insets(2,5,2,2);
		cc.anchor        = GridBagConstraints.NORTHWEST;
		cc.fill          = GridBagConstraints.NONE;

		p_sheetAndPlate.add(iRB_fillNamedObject,          cc);
		cc.gridx         = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		p_sheetAndPlate.add(iEdt_CreateInkEaterFromNamedObject,          cc);		
		
		cc.gridy         += 1;cc.gridx=0;
		cc.fill          = GridBagConstraints.NONE;
		p_sheetAndPlate.add(iRB_createObject,          cc);
		cc.gridwidth     = 2;cc.gridy   += 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		p_sheetAndPlate.add(new JSeparator(SwingConstants.HORIZONTAL), cc);
		cc.gridwidth     = 1;cc.gridx=0;cc.gridy+=1;
		cc.fill          = GridBagConstraints.NONE;
		// The left inset of 26 indents the StartFrom, EndAt and KeepAway rows beneath the radio
		// buttons, against the default inset of 5.
		cc.insets        = new Insets(2,26,2,2);
		iL_StartFrom   = new JLabel(Loc.translate("inkeater.caption.StartFrom")+ ":");

		p_sheetAndPlate.add(iL_StartFrom,          cc);
		cc.gridx = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		cc.insets = new Insets(2,5,2,2);
		p_sheetAndPlate.add(iCmB_StartFrom, cc);

		cc.gridx = 0;
		cc.gridy += 1;
		iL_EndAt         =  new JLabel(Loc.translate("inkeater.caption.EndAt") + ":");
		cc.insets        = new Insets(2,26,2,2);
		p_sheetAndPlate.add(iL_EndAt, cc);
		cc.gridx = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		cc.insets = new Insets(2,5,2,2);
		p_sheetAndPlate.add(iCmB_EndAt, cc);

		cc.gridx = 0;
		cc.gridy += 1;
		cc.fill          = GridBagConstraints.NONE;
		iL_KeepAway         =  new JLabel(Loc.translate("inkeater.caption.KeepAway") + ":");
		cc.insets        = new Insets(2,26,2,2);
		p_sheetAndPlate.add(iL_KeepAway, cc);
		cc.gridx = 1;
		cc.insets = new Insets(2,5,2,2);
		p_sheetAndPlate.add(iNumEdt_KeepAway, cc);

		// The smart-marks check box spans both columns. Its inset of 22, not 26, lines the check
		// box itself up with the indented labels.
		cc.gridwidth = 2; cc.gridx = 0; cc.gridy += 1;
		cc.fill          = GridBagConstraints.NONE;
		cc.insets = new Insets(2,22,2,2);
		p_sheetAndPlate.add(iCB_ExcludeSmartMarks, cc);

		cc.gridx = 0;
		cc.gridy += 1;
		// These empty labels act as fillers. The one with weighty 1 takes the leftover height and
		// the one at column 2 with weightx 1 takes the leftover width, so the real controls stay
		// packed at the top left.
		cc.weighty = 1.0;
		JLabel l = new JLabel();
		p_sheetAndPlate.add(l, cc);
		cc.gridx = 2;cc.weightx = 1;
		JLabel l1 = new JLabel();
		p_sheetAndPlate.add(l1, cc);
		
		// The scan panel
		JPanel p_scan = new JPanel(new GridBagLayout());
		p_scan.setOpaque(false);
		// setting the compensation panel with a border
		iP_compensationPanel = new JPanel(new GridBagLayout());
		iP_compensationPanel.setOpaque(false);
		//Set border for the panel
		b = BorderFactory.createTitledBorder(
				Loc.translate("inkeater.caption.ScanInkCoverage")
		);
		
		p_scan.setBorder(b);
		TitledBorder b1 = BorderFactory.createTitledBorder(
				Loc.translate("inkeater.caption.Compensation")
		);
		
		iP_compensationPanel.setBorder(b1);

		//Fill list for combo box		
		list = new Vector(2);
		// InkKeyScan stores 0 for the sheet label and 1 for the plate label.
		list.addElement(new BG_TUInt32(0));
		list.addElement(new BG_TUInt32(1));
		
		//Fill labels for combo box		
		labels = new String[2];
		labels[0] = Loc.translate("inkeater.list.AllInsideSheet");
		labels[1] = Loc.translate("inkeater.list.AllInsidePlate");
		// drop down for scanning
		iCmB_Scan          = new TGC_TComboBox(iModel, "InkKeyScan", list, labels);

		//Fill list for combo box		
		list = new Vector(2);
		// The direction combo stores 0 for horizontal and 1 for vertical under the key "Position",
		// not "Direction".
		list.addElement(new BG_TUInt32(0));
		list.addElement(new BG_TUInt32(1));
		
		//Fill labels for combo box		
		labels = new String[2];
		labels[0] = Loc.translate("inkeater.list.Horizontal");
		labels[1] = Loc.translate("inkeater.list.Vertical");
		// drop down for scanning direction
		iCmB_Direction         = new TGC_TComboBox(iModel, "Position", list, labels);
		
		//Fill list for combo box		
		list = new Vector(7);
		// Resolution values are stored in ascending order. Only the first value, 1, shown as
		// Solid, enables the solid-density field; for example, choosing Low stores 15 and disables
		// it.
		list.addElement(new BG_TUInt32(1));
		list.addElement(new BG_TUInt32(5));
		list.addElement(new BG_TUInt32(15));
		list.addElement(new BG_TUInt32(30));
		list.addElement(new BG_TUInt32(45));
		list.addElement(new BG_TUInt32(60));
		list.addElement(new BG_TUInt32(120));
		
		//Fill labels for combo box		
		labels = new String[7];
		labels[0] = Loc.translate("inkeater.list.Solid");
		labels[1] = Loc.translate("inkeater.list.VeryLow");
		labels[2] = Loc.translate("inkeater.list.Low");
		labels[3] = Loc.translate("inkeater.list.Medium");
		labels[4] = Loc.translate("inkeater.list.High");
		labels[5] = Loc.translate("inkeater.list.VeryHigh");
		labels[6] = Loc.translate("inkeater.list.Huge");
		//drop down for resolution
		iCmB_Resolution    = new TGC_TComboBox(iModel, "Resolution", list, labels);
		// solid density field
		iNumEdt_SolidDensity      = new TGC_NumericUnitEditField(iModel, "SolidDensity", null, TGC_NumericUnitEditField.UNITSET_RELATIVE);

		cc               = new GridBagConstraints();

		cc.weightx       = 0;cc.weighty=0;cc.gridwidth = 1;cc.gridy=0;cc.gridx=0;
		cc.insets        = new Insets(2,5,2,2);
		cc.anchor        = GridBagConstraints.NORTHWEST;
		cc.fill          = GridBagConstraints.NONE;

		p_scan.add(new JLabel(Loc.translate("inkeater.caption.Scan") + ":"),          cc);
		cc.gridx         = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		p_scan.add(iCmB_Scan, cc);

		cc.gridx=0;
		cc.gridy += 1;
		cc.fill          = GridBagConstraints.NONE;
		p_scan.add(new JLabel(Loc.translate("inkeater.caption.Direction") + ":"), cc);
		cc.gridx = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		p_scan.add(iCmB_Direction, cc);

		cc.gridx=0;
		cc.gridy += 1;
		cc.fill          = GridBagConstraints.NONE;
		p_scan.add(new JLabel(Loc.translate("inkeater.caption.Resolution") + ":"), cc);
		cc.gridx = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		p_scan.add(iCmB_Resolution, cc);
		
		cc.gridx=0;
		cc.gridy += 1;
		cc.fill          = GridBagConstraints.NONE;
		p_scan.add(new JLabel(Loc.translate("inkeater.caption.InkDensity") + ":"), cc);
		cc.gridx = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		p_scan.add(iNumEdt_SolidDensity, cc);

		// The same filler pattern as the sheet panel: one absorbs the vertical space and one at
		// column 2 absorbs the horizontal space.
		cc.gridx = 0;
		cc.gridy += 1;
		cc.weighty = 1.0;
		l = new JLabel();
		p_scan.add(l, cc);
		cc.gridx = 2;cc.weightx = 1;
		l1 = new JLabel();
		p_scan.add(l1, cc);

		// The compensation panel
		cc               = new GridBagConstraints();
		
		cc.weightx       = 0;cc.weighty=0;cc.gridwidth = 1;cc.gridy=0;cc.gridx=0;
		cc.insets        = new Insets(2,5,2,2);
		cc.anchor        = GridBagConstraints.NORTHWEST;
		cc.fill          = GridBagConstraints.NONE;
		
		iP_compensationPanel.add(new JLabel(Loc.translate("inkeater.caption.Strategy") + ":"),          cc);
		cc.gridx         = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		iP_compensationPanel.add(iCmB_Strategy, cc);

		cc.weightx       = 0;cc.weighty=0;cc.gridwidth = 1;cc.gridy+=1;cc.gridx=0;
		cc.insets        = new Insets(2,5,2,2);
		cc.anchor        = GridBagConstraints.NORTHWEST;
		cc.fill          = GridBagConstraints.NONE;

		iP_compensationPanel.add(new JLabel(Loc.translate("inkeater.caption.Preset") + ":"),          cc);
		cc.gridx         = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		iP_compensationPanel.add(iCmB_Preset, cc);
		
		// The check box spans columns 0 and 1, covering the width of the label and combo above, so
		// its numeric field lands in column 2 to the right of the combo boxes.
		cc.gridx = 0;cc.gridy+=1;cc.gridwidth = 2;
		cc.fill          = GridBagConstraints.NONE;
		cc.insets = new Insets(2,1,2,2);
		iP_compensationPanel.add(iCB_MinInkDensity, cc);
		cc.gridx = 2;cc.gridwidth = 1;
		cc.insets = new Insets(2,5,2,2);
		iP_compensationPanel.add(iNumEdt_MinInkDensity, cc);
		
		cc.gridx = 0;cc.gridy+=1;cc.gridwidth = 2;
		cc.fill          = GridBagConstraints.NONE;
		cc.insets = new Insets(2,1,2,2);
		iP_compensationPanel.add(iCB_MinInkkeyValue, cc);
		cc.gridx = 2;cc.gridwidth = 1;
		cc.insets = new Insets(2,5,2,2);
		iP_compensationPanel.add(iNumEdt_MinInkkeyValue, cc);
		
		cc.gridx = 0;cc.gridy+=1;cc.gridwidth = 2;
		cc.fill          = GridBagConstraints.NONE;
		cc.insets = new Insets(2,1,2,2);
		iP_compensationPanel.add(iCB_TotalAreaCoverage, cc);
		cc.gridx = 2;cc.gridwidth = 1;
		cc.insets = new Insets(2,5,2,2);
		iP_compensationPanel.add(iNumEdt_TotalAreaCoverage, cc);
		
		// The inks panel
		JPanel p_Inks = new JPanel(new GridBagLayout());
		p_Inks.setOpaque(false);		
		JPanel excludePanel = new JPanel(new GridBagLayout());
		excludePanel.setOpaque(false);
		
		
		cc               = new GridBagConstraints();
		
		cc.weightx       = 0;cc.weighty=0;cc.gridwidth = 1;cc.gridy=0;cc.gridx=0;
		cc.insets        = new Insets(2,5,2,2);
		cc.anchor        = GridBagConstraints.NORTHWEST;
		
		excludePanel.add(new JLabel(Loc.translate("inkeater.caption.Exclude") + ":"),          cc);
		cc.gridx=1;
		excludePanel.add(iCB_ExcludeNonProcessInks, cc);
		
		cc.gridy += 1;
		excludePanel.add(iCB_ExcludeOpaqueInks, cc);
		
		cc.gridy += 1;
		excludePanel.add(iCB_ExcludeVarnishInks, cc);
		
		// Only a horizontal filler is added here. The exclude panel does not stretch vertically,
		// because the composite ink panel below takes the extra height.
		cc.gridx = 2;cc.weightx = 1;
		l1 = new JLabel();
		excludePanel.add(l1, cc);
		
		GridBagConstraints cc2            = new GridBagConstraints();
		// weightx 1 with HORIZONTAL fill makes each row of the Inks tab stretch to the full tab
		// width.
		cc2.weightx       = 1;cc2.weighty=0;cc2.gridwidth = 1;cc2.gridy=0;cc2.gridx=0;
		cc2.insets        = new Insets(2,5,2,2);
		cc2.anchor        = GridBagConstraints.NORTHWEST;
		cc2.fill          = GridBagConstraints.HORIZONTAL;
		p_Inks.add(excludePanel, cc2);	
	
		cc2.gridy += 1;
		cc2.fill          = GridBagConstraints.HORIZONTAL;
		p_Inks.add(new JSeparator(SwingConstants.HORIZONTAL), cc2);

		cc2.gridy += 1;
		// weighty is set only for this last row, so the composite ink panel receives all spare
		// height and the exclude panel stays compact at the top.
		cc2.weighty = 1;
		p_Inks.add(iP_compositeInks, cc2);

		// ---------------------------------------------------------
		// main panel
		// ---------------------------------------------------------
		cc               = new GridBagConstraints();

		cc.weightx       = 0;cc.weighty=0;cc.gridwidth = 1;
		// The areas panel spans rows 0 and 1, beside the scan panel in row 0 and the compensation
		// panel in row 1 of column 1.
		cc.gridheight = 2; // two rows
		cc.gridy         =  0;cc.gridx=0;
		cc.insets        = new Insets(2,5,2,2);
		cc.anchor        = GridBagConstraints.NORTHWEST;
		cc.fill          = GridBagConstraints.BOTH;
		// add the sheet panel 
		p_main.add(p_sheetAndPlate, cc);

		// gridheight is reset to 1 so the scan and compensation panels each occupy a single row.
		cc.gridheight = 1;		
		cc.gridx = 1;
		cc.gridy = 0;
		// add the scan panel 
		cc.fill          = GridBagConstraints.HORIZONTAL;
		p_main.add(p_scan, cc);
		cc.gridy = 1;
		cc.fill          = GridBagConstraints.HORIZONTAL;
		p_main.add(iP_compensationPanel, cc);
		
		cc.gridwidth = 1;
		cc.gridx = 0;
		cc.gridy = 2;
		cc.weighty = 1.0;
		JLabel l2 = new JLabel();
		p_main.add(l2, cc);
		// The horizontal filler sits at column 3, past both content columns, so extra width
		// collects to the right of the panels.
		cc.gridx = 3;cc.weightx = 1;
		JLabel l3 = new JLabel();
		p_main.add(l3, cc);
		
		// ---------------------------------------------------------
		// finalizing pane
		// ---------------------------------------------------------
		
		BG_TTabbedPane iTb_p = new BG_TTabbedPane();
		// Tab order follows the addTab calls: the ink eater settings first, then the inks.
		iTb_p.addTab(Loc.translate("inkeater.caption.InkEaters"), p_main);
		iTb_p.addTab(Loc.translate("inkeater.caption.Inks"), p_Inks);

		// This replaces the GridBagLayout set at the start of the constructor; "Center" is the
		// BorderLayout constraint that lets the tabbed pane fill the whole panel.
		setLayout(new BorderLayout());
		add("Center", iTb_p);
		
	}
	//----------------------------------------------------------------
	protected TGC_InkPanel createCompositeInksPanel() {
		// It is given the model and the key "InkSelection". This method is called from the
		// constructor, so an override runs before the constructor finishes.
		TGC_InkPanel p = new TGC_InkPanel(iModel, "InkSelection", true, true, false, false);
		// Both plug-ins come from the model through getModel(), which returns the same model this
		// panel holds in iModel.
		p.addPlugin(getModel().GetGrxPlugIn());
		p.addPlugin(getModel().GetIMPPlugIn());

		// The ink, screening and ink-type editors are all turned off, and inks are taken from the
		// inputs (setInksFromInputs(true)).
		p.setOptionsVisible(false, false, true, false);
		p.setInksFromInputs(true);
		p.setInkEditable(false);
		p.setScreeningEditable(false);
		p.setInkTypeEditable(false);

		return p;
	}
	
	//--------------------------------------------------------------------------
	// listener for model events
	//--------------------------------------------------------------------------
	public class ModelListener implements PropertyChangeListener {
		/**
		 * Dispatches on the property name alone; the new value is read back from the model by each
		 * update method, not from the event.
		 */
		public void propertyChange(PropertyChangeEvent newProp) {
			String newPropVal = newProp.getPropertyName();

			// when the minimum ink density check box is changed
			if (newPropVal.equals("UseMinimumInkDensity")) {
				// Any property name not tested below is ignored, so changes to other options do
				// not affect enabled states here.
				updateMinimumInkDensityControl();
			}
			// when the minimum inkkey value check box is changed
			else if (newPropVal.equals("UseMinimumInkkeyValue")) {
				updateMinimumInkkeyValueControl();
			}
			// when the total area coverage check box is changed
			else if (newPropVal.equals("UseLimitTotalAreaCoverage")) {
				updateTotalAreaCoverageControl();
			}
			else if(newPropVal.equals("DoCreateInkEaterFromNamedObject")) {
				// The flag changes when either radio button is selected. setOptionsEnabled then
				// resets both radio selections from the model, which keeps exactly one of them
				// selected.
				setOptionsEnabled();
			}
			// when the resolution drop down is changed
			else if (newPropVal.equals("Resolution")) {
				// Re-checks whether the newly chosen resolution is the Solid value.
				updateSolidDensityControl();
			}
		}
	}
	/**
	 * Sends radio clicks to the model instead of changing controls directly; the model's change
	 * event then drives setOptionsEnabled.
	 */
	private class RBListener implements ActionListener{
		
		public void actionPerformed(ActionEvent e) {
			// Guards clicks that arrive before iModel has been assigned.
			if (iModel == null) return;
			JRadioButton rb = (JRadioButton)e.getSource();
			if (rb.isSelected()) {

				// a particular radiobutton was selected
				int indexSelected = (rb == iRB_fillNamedObject) ? 0 : 1;
				// Prints the chosen index on standard output each time a button becomes selected.
				System.out.println("Radio selected: "+indexSelected);
				// Index 0, the fill-named-object button, stores true. For example, clicking the
				// create-object button stores false, which disables the named-object text field.
				iModel.setOption("DoCreateInkEaterFromNamedObject", Boolean.valueOf(indexSelected == 0));
				
			}else{
				// A click that leaves the button unselected does not write the model. It only sets
				// the text field: enabled for the fill button, disabled for the create button.
				if(rb == iRB_fillNamedObject)
					iEdt_CreateInkEaterFromNamedObject.setEnabled(true);
				else{
					if(rb == iRB_createObject)
						iEdt_CreateInkEaterFromNamedObject.setEnabled(false);
				}
			}
			
		}
		
	}
	//----------------------------------------------------------------
	public void update() {
		// Enable-state methods run after all value refreshes, so they read the option values that
		// were just loaded. Exceptions from any step are caught and dropped, which leaves the
		// remaining steps undone.
		try {
			// refresh all UI controls from the model
			iEdt_CreateInkEaterFromNamedObject.update();

			iCmB_StartFrom.update();

			iCmB_EndAt.update();

			iCB_ExcludeSmartMarks.update();
			iNumEdt_KeepAway.update();
			
			iCmB_Scan.update();
			
			iCmB_Direction.update();
			
			iCmB_Resolution.update();
			iNumEdt_SolidDensity.update();
			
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

			// Also restores the selection of both radio buttons from the model each time the panel
			// is refreshed.
			setOptionsEnabled();

			updateSolidDensityControl();
			updateMinimumInkDensityControl();
			updateMinimumInkkeyValueControl();
			updateTotalAreaCoverageControl();
		} catch (Exception ex) {
		}
	}
	private void setOptionsEnabled() {
		// The option must hold a non-null Boolean, because unboxing a null in the calls below
		// throws NullPointerException.
		Boolean createInkeatersFromNamedObject = (Boolean) iModel.getOption("DoCreateInkEaterFromNamedObject");

		// When the flag is true, the text field is enabled and the fill button selected. When it
		// is false, the text field is disabled and the create button selected.
		iEdt_CreateInkEaterFromNamedObject.setEnabled(createInkeatersFromNamedObject);
		iRB_fillNamedObject.setSelected(createInkeatersFromNamedObject);
		iRB_createObject.setSelected(!createInkeatersFromNamedObject);

		// The area controls and their labels take the opposite state to the flag, so they can be
		// edited only while named-object filling is off.
		iCmB_StartFrom.setEnabled(!createInkeatersFromNamedObject);

		iCmB_EndAt.setEnabled(!createInkeatersFromNamedObject);

		iNumEdt_KeepAway.setEnabled(!createInkeatersFromNamedObject);

		iCB_ExcludeSmartMarks.setEnabled(!createInkeatersFromNamedObject);

		iL_StartFrom.setEnabled(!createInkeatersFromNamedObject);
		iL_EndAt.setEnabled(!createInkeatersFromNamedObject);
		iL_KeepAway.setEnabled(!createInkeatersFromNamedObject);

	}
	// when the controls are changed the panel are updated to reflect that
	private void updateMinimumInkDensityControl() {
		// As with the other Use... keys, the value must be a non-null Boolean; it directly sets
		// whether the matching numeric field is enabled.
		Boolean minimumInkDensityCheck = (Boolean)iModel.getOption("UseMinimumInkDensity");

		iNumEdt_MinInkDensity
		.setEnabled(minimumInkDensityCheck);
	}
	private void updateMinimumInkkeyValueControl() {
		Boolean minimumInkkeyValueCheck = (Boolean)iModel.getOption("UseMinimumInkkeyValue");

		iNumEdt_MinInkkeyValue
		.setEnabled(minimumInkkeyValueCheck);
	}
	private void updateTotalAreaCoverageControl() {
		Boolean totalAreaCoverageLimitCheck = (Boolean)iModel.getOption("UseLimitTotalAreaCoverage");

		iNumEdt_TotalAreaCoverage
		.setEnabled(totalAreaCoverageLimitCheck);
	}

	// solid density is only editable for the "Solid" resolution (value 1)
	private void updateSolidDensityControl(){
		// The Resolution option must hold a BG_TUInt32, not null. A value of 1 enables solid
		// density, and any other stored value, such as 5 or 120, disables it.
		BG_TUInt32 resolution = (BG_TUInt32)iModel.getOption("Resolution");
		iNumEdt_SolidDensity.setEnabled(resolution.intValue() == 1);

	}
	//----------------------------------------------------------------
	public void launch() {
		// Only the composite ink panel is saved here; none of the other controls is saved in this
		// method.
		iP_compositeInks.save();
	}
}
