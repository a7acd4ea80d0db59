/*
 * Swing panel for exposure transformation options: vertical and horizontal scale, rotation, an
 * optional fit-on-paper row, positive/negative and mirror toggles, a distortion panel, job size
 * views, a marks selector and an Intellicurve group, all bound to one options model. A
 * configuration-server flag, read once in the constructor, picks either the plain distortion panel
 * with a single horizontal factor or the extended one with top and bottom factors. That flag also
 * fixes which model keys are listened to. update() pulls current values from the model, tags each
 * with where it came from (dispatcher, job parameter or ticket), refreshes or resets distortion
 * and decides whether auto-rotation may be on. An inner listener handles model property changes
 * between updates, keeping the horizontal distortion keys consistent and refreshing only the
 * affected controls.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IDistortionPlugIn;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDistortionExtPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDistortionPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TJobSizeGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRotatePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TToggleGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTransformedJobSizeGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Only one of the two distortion panels exists per instance, chosen by enabledTrapDistortion;
 * every method that touches distortion branches on that flag the same way, and any new distortion
 * call must do likewise.
 */
public
class FRPGen_TExpGeneralPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Last merge options table seen by update(); it is compared by reference, so only a different
	 * table object triggers the full refresh.
	 */
	private Hashtable<?, ?> iExposeMergeOptions;

	protected FRPGen_TExpOptionsModel iOptionsModel;

	protected TGC_TParameterGroup iOutputGroupLayout;
	protected JPanel iOutputGroup;

	/**
	 * Source marker chosen from the ticket name in update(); it is shown beside scale, reading and
	 * reverse values that come from dispatcher settings.
	 */
	protected TGC_TOptionSource iDispatcherIcon;
	protected TGC_NumericUnitEditField iVScale;
	protected TGC_TLabelFieldCardLayout iVScalePanel;
	protected String iVScaleLabel;
	protected TGC_NumericUnitEditField iHScale;
	protected TGC_TLabelFieldCardLayout iHScalePanel;
    protected String iHScaleLabel;
	protected TGC_TRotatePanel iRotatePanel;
	protected String iRotateLabel;
	protected TGC_TParameterContainer iRotateContainer;
	protected TGC_TCheckBox iFitOnPaper;
	protected TGC_TLabelFieldCardLayout iFitOnPaperPanel;
	protected String iFitOnPaperLabel;
	
	/**
	 * The toggle groups write Boolean values to the merge-model keys "Reverse" and "Left"; their
	 * button panels are kept separately so they can be hidden on their own and stacked by
	 * buttonsGroup().
	 */
	protected TGC_TToggleGroup iReverseGroup;
	protected JPanel           iReverseBtnsPanel;
	protected TGC_TToggleGroup iReadingGroup;
	protected JPanel           iReadingBtnsPanel;
	
	/**
	 * Made visible by update() only while the distortion panel is hidden.
	 */
	protected JLabel iDummyLabel;

	protected TGC_TParameterSeparator iSeparator;
	protected TGC_TDistortionPanel iDistortionPanel;
	protected TGC_TDistortionExtPanel iDistortionExtPanel; 

	protected TGC_TParameterGroup iRightSideLayout;

	private TGC_TJobSizeGroup iJobSizeGroup;
	private TGC_TTransformedJobSizeGroup iTransformedJobSizeGroup;

	private JPanel iMarksGroup;
	private TGC_TLabelFieldCardLayout iMarksPanel;
	private String iMarksLabel;
	private TGC_TMarksComboBox iMarksCombo;

	protected FRPGen_TIntellicurveGroup iIntellicurveGroup;
	
	/**
	 * Read only by outputGroup(); the fit row appears only if this is true when the output group
	 * is built.
	 */
	protected boolean iShowFit;

	/**
	 * Lower and upper bounds set on both scale fields.
	 */
	private static double minScale = 0.1;
	private static double maxScale = 10.0;

	protected GridBagLayout iLayout;
	/**
	 * Both are recreated by every layoutOnPanel() call.
	 */
	protected GridBagConstraints iConstraints;

	/**
	 * Option key of the fit-on-paper checkbox; update() stores false under it when the model has
	 * no value.
	 */
	private static String sFit = "Fit";
	// Configuration Server Key for ENABLE_TRAP_DISTORTION
	private final static String sCFSKeyETD = "/Resources/Tasks/RipComponent/EnableTrapDistortion";
	// Enable/Disable trap-distortion features
	protected Boolean enabledTrapDistortion;
	
	/**
	 * Builds the controls bound to the options model, then the groups, then the layout.
	 * outputGroup() needs the rotate panel, scale fields, separator and distortion panel to exist
	 * first, and layoutOnPanel() needs every group.
	 */
	public
	FRPGen_TExpGeneralPanel (FRPGen_TExpOptionsModel aOptionsModel)
	{
		iOptionsModel = aOptionsModel;
		iOutputGroupLayout = new TGC_TParameterGroup (true);
		iRightSideLayout = new TGC_TParameterGroup (true);
		// Check "Trap and Distortion" is enable or not in configure key
		enabledTrapDistortion = false;
		// If the lookup throws or the value is not a Boolean, the stack trace is printed and the
		// plain distortion mode stays in use.
		try { 
			enabledTrapDistortion = ((Boolean) Finder.getConfigServer().Get(sCFSKeyETD)).booleanValue();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// One listener serves all keys; only the horizontal distortion keys of the active mode are
		// registered, so changes to the other mode's keys are not heard.
		ExpGenPropertyChangeListener changedListener = new ExpGenPropertyChangeListener();
  		iOptionsModel.addPropertyChangeListener ("Rotate", changedListener);
  		iOptionsModel.addPropertyChangeListener ("VScale", changedListener);
  		iOptionsModel.addPropertyChangeListener ("HScale", changedListener);
  		iOptionsModel.addPropertyChangeListener ("VDistortion", changedListener);
  		if (!enabledTrapDistortion) {
    		iOptionsModel.addPropertyChangeListener ("HDistortion", changedListener);
  		}
  		if (enabledTrapDistortion) {
  			iOptionsModel.addPropertyChangeListener ("HTopDistortion", changedListener);
  			iOptionsModel.addPropertyChangeListener ("HDownDistortion", changedListener);
  		}
  		iOptionsModel.addPropertyChangeListener ("Conf", changedListener);
		
		iShowFit = false;

		String [] myPercentUnits = {"percent_one", "percent"};
		// Both scale fields edit the merge model directly and offer percent units.
		iVScale = new TGC_NumericUnitEditField (iOptionsModel.getMergeModel(), "VScale", null, myPercentUnits);
		iVScale.setMin(minScale);
		iVScale.setMax(maxScale);
		iVScale.setPreferredUnitWidth(50);
		iVScaleLabel = Loc.translate("tgc.caption.Scale") + " "+ Loc.translate("applications.caption.V")+":";
		iHScale = new TGC_NumericUnitEditField (iOptionsModel.getMergeModel(), "HScale", null, myPercentUnits);
		iHScale.setMin(minScale);
		iHScale.setMax(maxScale);
		iHScale.setPreferredUnitWidth(50);
		iHScaleLabel = Loc.translate("tgc.caption.Scale") + " "+ Loc.translate("applications.caption.H")+":";
		iVScalePanel = new TGC_TLabelFieldCardLayout (iVScale);
		iHScalePanel = new TGC_TLabelFieldCardLayout (iHScale);
		
		//use the same dimensions as the EditField to calculate the new size of the RotatePanel...
		Dimension myDimension = iVScale.getPreferredSize();
		double myWidth =iVScale.getPreferredSize().getWidth();
		if (myWidth > 190)
			myWidth = 190;
		if (myWidth < 120)
			myWidth = 120;
		myDimension.setSize(myWidth - 55,iVScale.getPreferredSize().getHeight());			

		iRotatePanel = new TGC_TRotatePanel (iOptionsModel.getMergeModel(),
											 true /*aShowOptions*/, 
											 true /*aShowCaption*/, 
											 true /*aShowIcon*/,
											 myDimension /*aComboboxDimension*/);
		iRotateLabel = TGC_TRotatePanel.CaptionForLabel() + ":";
		

	// Display reverse in this group

		Object[] myReverseValues = { Boolean.FALSE, Boolean.TRUE };
		// Button 0 stores FALSE with the positive icon and button 1 stores TRUE with the negative
		// one; the value, icon and tooltip arrays must keep the same order.
		Icon[] myReverseIcons = {new BG_TImageIcon("film_p"), new BG_TImageIcon("film_n")};
		String[] myReverseTooltips = {Loc.translate("frpgen.general.PublicCaption.positive"),
					      Loc.translate("frpgen.general.PublicCaption.negative")};

		iReverseGroup = new TGC_TToggleGroup (iOptionsModel.getMergeModel(), "Reverse",
						      myReverseValues, myReverseIcons, myReverseTooltips);
		
		JToggleButton[] myReverse = iReverseGroup.getToggleButtons();
		iReverseBtnsPanel =  new JPanel(new GridLayout(1, 2, 0, 0));
		// Fixed indices keep button 0 on the left of the one-row grid.
		iReverseBtnsPanel.add(myReverse[0], 0);
		iReverseBtnsPanel.add(myReverse[1], 1);
		iReverseBtnsPanel.setOpaque(false);
				
		iReverseGroup.setDisplayName(Loc.translate("frpgen.general.displayname.reverse"));

	// Display reading in this group

		Object[] myReadingValues = { Boolean.FALSE, Boolean.TRUE };
		// Same pairing for the "Left" key: FALSE is no mirror and TRUE is mirror.
		Icon[] myReadingIcons = {new BG_TImageIcon("film_r"), new BG_TImageIcon("film_l")};
		String[] myReadingTooltips = {Loc.translate("frpgen.general.PublicCaption.nomirror"),
					      Loc.translate("frpgen.general.PublicCaption.mirror")};

		iReadingGroup = new TGC_TToggleGroup (iOptionsModel.getMergeModel(), "Left",
						      myReadingValues, myReadingIcons, myReadingTooltips);
		
		JToggleButton[] myReading = iReadingGroup.getToggleButtons();
		iReadingBtnsPanel =  new JPanel(new GridLayout(1, 2, 0, 0));
		iReadingBtnsPanel.add(myReading[0], 0);
		iReadingBtnsPanel.add(myReading[1], 1);
		iReadingBtnsPanel.setOpaque(false);
				
		iReadingGroup.setDisplayName(Loc.translate("frpgen.general.displayname.reading"));
		
		// Exactly one distortion panel is created; it receives iOutputGroupLayout, the same
		// parameter group the scale and rotate rows use.
		if (!enabledTrapDistortion) {
			iDistortionPanel = new TGC_TDistortionPanel(iOptionsModel, iOutputGroupLayout);
		} else {
			iDistortionExtPanel = new TGC_TDistortionExtPanel(iOptionsModel, iOutputGroupLayout);
		}
		iDummyLabel = new JLabel();
		iSeparator = new TGC_TParameterSeparator();
		
		// Built here with iShowFit still false; the three-argument constructor rebuilds it once
		// the fit checkbox exists.
		iOutputGroup = outputGroup();

		iJobSizeGroup = new TGC_TJobSizeGroup (iOptionsModel, Loc.translate("frpgen.general.caption.JOBSIZE"));
		iTransformedJobSizeGroup = new TGC_TTransformedJobSizeGroup (iOptionsModel, Loc.translate("frpgen.general.caption.SCALEDANDROTATEDJOBSIZE"));

		iMarksGroup = marksGroup ();
		// Receives iRightSideLayout, the same parameter group the marks row was given just above.
		iIntellicurveGroup = new FRPGen_TIntellicurveGroup (iOptionsModel, iRightSideLayout);

		layoutOnPanel ();

		TGFS_TDBG.Type (2, " FRPGen_TExpGeneralPanel: Construction done.");
	}

	public
	FRPGen_TExpGeneralPanel (FRPGen_TExpOptionsModel aOptionsModel, boolean isForProofer)
	{
		this (aOptionsModel);
		TGFS_TDBG.Type (2, " FRPGen_TExpGeneralPanel for Proofer: Construction done.");
	}
	
	public
	FRPGen_TExpGeneralPanel (FRPGen_TExpOptionsModel aOptionsModel, boolean isForProofer, boolean aShowfit)
	{
		// The base constructor has already laid out the panel without a fit row; setting iShowFit
		// and then rebuilding the output group and layout adds it.
		this (aOptionsModel, isForProofer);
		iShowFit = aShowfit;

		iFitOnPaperLabel = Loc.translate("frpgen.general.caption.FIT");
		iFitOnPaper = new TGC_TCheckBox(iOptionsModel.getMergeModel(), Loc.translate("frpgen.general.caption.FIT"), sFit, false);
		iFitOnPaperPanel = new TGC_TLabelFieldCardLayout (iFitOnPaper);

		// Calling buttonsGroup() again moves the reverse and reading button panels into the new
		// group, since Swing removes a component from its old parent when it is added to another.
		iOutputGroup = outputGroup();
		layoutOnPanel ();
	}
	
	/**
	 * Centres the two button rows in a 3x3 grid bag: empty panels fill the four side cells with
	 * fill BOTH, while the middle cell uses fill NONE so the stack keeps its preferred size.
	 */
	protected
	JPanel buttonsGroup ()
	{
		// Reverse row above reading row, 10 pixels apart; pinning minimum and maximum size to the
		// preferred size stops the stack from stretching.
		JPanel myRotateBtnsPanel = new JPanel (new GridLayout (2, 1, 0, 10));
		myRotateBtnsPanel.setOpaque(false);
		myRotateBtnsPanel.add(iReverseBtnsPanel, 0);
		myRotateBtnsPanel.add(iReadingBtnsPanel, 1);
		myRotateBtnsPanel.setMinimumSize(myRotateBtnsPanel.getPreferredSize());
		myRotateBtnsPanel.setMaximumSize(myRotateBtnsPanel.getPreferredSize());

		JPanel myButtonsGroup = new JPanel ();
		myButtonsGroup.setOpaque(false);
		GridBagLayout myGBLayout = new GridBagLayout ();
		myButtonsGroup.setLayout (myGBLayout);
		GridBagConstraints myGBCon = new GridBagConstraints ();
		myGBCon.fill = GridBagConstraints.BOTH;
		myGBCon.insets = new Insets (0, 0, 0, 0);

		myGBCon.gridx = 1;
		myGBCon.gridy = 0;
		JPanel myTopPanel = new JPanel();
		myTopPanel.setOpaque(false);
		myGBLayout.setConstraints(myTopPanel, myGBCon);
		myButtonsGroup.add (myTopPanel);

		myGBCon.gridx = 1;
		myGBCon.gridy = 2;
		JPanel myBottomPanel = new JPanel();
		myBottomPanel.setOpaque(false);
		myGBLayout.setConstraints(myBottomPanel, myGBCon);
		myButtonsGroup.add (myBottomPanel);

		myGBCon.gridx = 0;
		myGBCon.gridy = 1;
		JPanel myLeftPanel = new JPanel();
		myLeftPanel.setOpaque(false);
		myGBLayout.setConstraints(myLeftPanel, myGBCon);
		myButtonsGroup.add (myLeftPanel);

		myGBCon.gridx = 2;
		myGBCon.gridy = 1;
		JPanel myRightPanel = new JPanel();
		myRightPanel.setOpaque(false);
		myGBLayout.setConstraints(myRightPanel, myGBCon);
		myButtonsGroup.add (myRightPanel);

		myGBCon.gridx = 1;
		myGBCon.gridy = 1;
		myGBCon.fill = GridBagConstraints.NONE; 
		myGBLayout.setConstraints(myRotateBtnsPanel, myGBCon);
		myButtonsGroup.add (myRotateBtnsPanel);

		return myButtonsGroup;
	}

    /**
     * Builds the titled transformations box. Scale, rotate, the optional fit row, distortion and
     * then the buttons are stacked vertically, and the box is sized from the rotate combo and the
     * distortion panel.
     */
    protected
    JPanel outputGroup ()
    {
		JPanel myButtonsGroup = buttonsGroup();
		// The scale fields and the distortion panel take the rotate combo's preferred width plus
		// 15, so these rows share one field width.
		Dimension size = iRotatePanel.getComboBox().getPreferredSize();
		size.setSize(size.getWidth() + 15, size.getHeight());
		iVScale.setMaximumSize(size);
		iVScale.setPreferredSize(size);
		iHScale.setMaximumSize(size);
		iHScale.setPreferredSize(size);

		if (!enabledTrapDistortion) {
			iDistortionPanel.setLayout(size);
		} else {
			iDistortionExtPanel.setLayoutExt(size);
		}
		
		JPanel myOutputGroup = new JPanel();
		myOutputGroup.setOpaque(false);
		myOutputGroup.setBorder (BG_TBorderFactory.createTitledBorder(Loc.translate("frpgen.general.caption.transformations")));
		
  		myOutputGroup.setLayout (new BoxLayout (myOutputGroup, BoxLayout.PAGE_AXIS));

		// Each row registers with iOutputGroupLayout, and setLabelFor links its caption to the
		// edited component for accessibility and mnemonic focus.
		TGC_TParameterContainer myVScale = new TGC_TParameterContainer (iOutputGroupLayout, iVScalePanel, " "+iVScaleLabel);
		
		myVScale.getLabel().setLabelFor(iVScale);
		TGC_TParameterContainer myHScale = new TGC_TParameterContainer (iOutputGroupLayout, iHScalePanel, iHScaleLabel);
        myHScale.getLabel().setLabelFor(iHScale);
		iRotateContainer = new TGC_TParameterContainer (iOutputGroupLayout, iRotatePanel, iRotateLabel);
        iRotateContainer.getLabel().setLabelFor(iRotatePanel.getComboBox());


		myOutputGroup.add (myVScale);
		myOutputGroup.add (myHScale);
		myOutputGroup.add (iRotateContainer);
		if (iShowFit)
		{
			TGC_TParameterContainer myFitContainer = new TGC_TParameterContainer (iOutputGroupLayout, iFitOnPaperPanel);
			myOutputGroup.add (myFitContainer);
		}
		
		myOutputGroup.add(iSeparator);
		
		if (!enabledTrapDistortion) {
			myOutputGroup.add(iDistortionPanel);
		} else {
			myOutputGroup.add(iDistortionExtPanel);
		}
		myOutputGroup.add(new TGC_TParameterSeparator());
		
		myOutputGroup.add(myButtonsGroup);

		// allow distortion panel to influence the size.
		double myMarginWidth = 80;
		Integer myDefaultHeight = 340;
		// On macOS the width margin grows from 80 to 120 and the height from 340 to 420.
		if (BG_TUtils.RunningOnMacX())
		{
			myMarginWidth  = 120;
			myDefaultHeight = 420;
		}
		
		//minimum width
		double myExpectedWidth = size.getWidth() + myMarginWidth;
		double myDistortionWidth = 0;
		if (!enabledTrapDistortion) {
			myDistortionWidth = iDistortionPanel.getWidthOfPanel();
		} else {
			myDistortionWidth = iDistortionExtPanel.getWidthOfPanel();
		}

		// Width is the larger of field width plus margin and the distortion panel's own width. For
		// example, a combo 120 wide gives a size of 135, plus 80 is 215; a distortion panel 250
		// wide wins, so minimum and preferred become 250 x 340 and maximum 300 x 350.
		Double myFinalWidth = myExpectedWidth;
		if (myDistortionWidth > myExpectedWidth)
			myFinalWidth = myDistortionWidth;
		
		// Minimum and preferred are equal; the maximum allows 50 more pixels of width and 10 of
		// height.
		Dimension myMinimum = new Dimension (myFinalWidth.intValue(), myDefaultHeight.intValue());
		Dimension myMaximum = new Dimension (myFinalWidth.intValue()+50, myDefaultHeight.intValue()+10);

		myOutputGroup.setMinimumSize(myMinimum);
		myOutputGroup.setPreferredSize(myMinimum);
		myOutputGroup.setMaximumSize(myMaximum);

		return myOutputGroup;
    }

    /**
     * Builds the titled marks box with one combo keyed "GMF" on the marks model; its container is
     * given iRightSideLayout, which the Intellicurve group also receives.
     */
    private
    JPanel marksGroup ()
    {
		JPanel myMarksGroup = new JPanel ();
		myMarksGroup.setOpaque(false);
		myMarksGroup.setBorder (BG_TBorderFactory.createTitledBorder(Loc.translate("frpgen.general.caption.MARKS")));
  		myMarksGroup.setLayout (new BoxLayout(myMarksGroup, BoxLayout.PAGE_AXIS));
		
		iMarksCombo = new TGC_TMarksComboBox ("GMF", iOptionsModel.getMarksModel());
		iMarksCombo.setOpaque(false);
		iMarksPanel = new TGC_TLabelFieldCardLayout (iMarksCombo);
		iMarksLabel = Loc.translate("frpgen.general.caption.MARKSLAB")+":";

		TGC_TParameterContainer myParContainer = new TGC_TParameterContainer (iRightSideLayout, iMarksPanel, iMarksLabel, true);
        myParContainer.getLabel().setLabelFor(iMarksCombo);
		myMarksGroup.add (myParContainer);

		return myMarksGroup;
    }
	
	/**
	 * Clears and re-adds every group, so it can run on each update(). Column 0 holds the output
	 * group over four rows with no horizontal weight. The two job size groups sit side by side in
	 * row 0, and marks and Intellicurve span columns 1 to 2 in rows 1 and 3.
	 */
	protected
	void layoutOnPanel ()
	{
		JPanel myRootPanel = this;
		myRootPanel.removeAll();
		this.setOpaque(false);

		iLayout = new GridBagLayout();
		myRootPanel.setLayout (iLayout);
		myRootPanel.setOpaque(false);
		
		iConstraints = new GridBagConstraints();

		iConstraints.gridy = 0;
		iConstraints.gridx = 0;
		iConstraints.gridheight = 4;
		iConstraints.gridwidth = 1;
		iConstraints.weightx = 0.0;
		iConstraints.weighty = 1.0;
		iConstraints.insets = new Insets (0, 0, 0, 5);
		iConstraints.fill = GridBagConstraints.BOTH;
		iConstraints.anchor = GridBagConstraints.NORTHWEST;
		iLayout.setConstraints (iOutputGroup, iConstraints);
		myRootPanel.add	(iOutputGroup);

		iConstraints.gridx = 1;
		iConstraints.gridheight = 1;
		iConstraints.weightx = 1.0;
		iLayout.setConstraints (iJobSizeGroup, iConstraints);
		myRootPanel.add (iJobSizeGroup);

		iConstraints.gridx = 2;
		iConstraints.insets = new Insets (0, 0, 0, 0);
		iLayout.setConstraints (iTransformedJobSizeGroup, iConstraints);
		myRootPanel.add (iTransformedJobSizeGroup);

		iConstraints.gridy = 1;
		iConstraints.gridx = 1;
		iConstraints.gridwidth = 2;
		iLayout.setConstraints (iMarksGroup, iConstraints);
		myRootPanel.add (iMarksGroup);
		
		// gridx 1 and gridwidth 2 carry over from the marks row.
		iConstraints.gridy = 3;
		iLayout.setConstraints (iIntellicurveGroup, iConstraints);
		myRootPanel.add (iIntellicurveGroup);

		// A transparent filler in row 5 with weighty 100 takes nearly all spare height, keeping
		// the groups above packed to the top.
		iConstraints.gridx = 0;
	    iConstraints.gridy = 5;
		iConstraints.weightx = 1.0;
	    iConstraints.gridheight = GridBagConstraints.REMAINDER;
		iConstraints.gridwidth = 3;
		iConstraints.weighty = 100.0;
		JPanel myFlexSpacePanel = new JPanel();
		myFlexSpacePanel.setOpaque(false);
		iLayout.setConstraints (myFlexSpacePanel, iConstraints);
		myRootPanel.add (myFlexSpacePanel);
	}

	/**
	 * Reads element 0 of the model's scale array; any exception, such as from a null or empty
	 * array, falls back to 1.0.
	 */
	public 
	void updateVScale ()
	{
		double vScale;
		try
		{
			vScale = iOptionsModel.getScales()[0];
		}
		catch (Exception E)
		{
			vScale = 1.0;
		}
		iVScale.setValue(vScale);
	}
	
	/**
	 * Same as updateVScale but with element 1 of the scale array.
	 */
	public 
	void updateHScale ()
	{
		double hScale;
		try
		{
			hScale = iOptionsModel.getScales()[1];
		}
		catch (Exception E)
		{
			hScale = 1.0;
		}
		iHScale.setValue(hScale);
	}

	/**
	 * Refreshes the panel from the model. The job size groups update on every call, while controls
	 * and their source markers update only when getMergeOptions() returns a different object.
	 * Distortion is then refreshed or reset, auto-rotate is recomputed, a fit default is stored
	 * and the layout is rebuilt.
	 */
	public
	void update () throws TGC_EFripInfoException
	{
		TGFS_TDBG.Type (2, " FRPGen_TExpGeneralPanel: Update started.");

		Hashtable aExposeMergeOptions = iOptionsModel.getMergeOptions();
		boolean aMergeOptionsChanged = false;
		// Reference comparison: changing entries of the same table in place does not count as a
		// change.
		if (aExposeMergeOptions != iExposeMergeOptions)
		{
			aMergeOptionsChanged = true;
			iExposeMergeOptions = aExposeMergeOptions;
		}
		
		iJobSizeGroup.update();
		iTransformedJobSizeGroup.update();

		if (aMergeOptionsChanged)
		{

			updateHScale();
			updateVScale();
			iRotatePanel.update();
			iReadingGroup.update();
			iReverseGroup.update();

			iIntellicurveGroup.update();

			iMarksCombo.update();

			//main update
			DecimalFormat	myFormat = new DecimalFormat();
			// Scales are shown as percents: the factor times 100 with one to five decimals, so 1.0
			// shows "100.0" and 0.5 shows "50.0".
			myFormat.applyPattern("###0.0####");

			Hashtable queueSettings = iOptionsModel.getJobParameters();
			Hashtable dispatcherSettings = iOptionsModel.getDispatcherQueueSettings();
			Hashtable ticketInfo = iOptionsModel.getTicketInfo();
			String ticketName = (String) ticketInfo.get("Name");
			// Marker attached to values taken from dispatcher settings.
			iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon(ticketName);

			//take from queue...
			if (queueSettings.containsKey("Rotate"))
			{
				String myRotate = (String) queueSettings.get("Rotate");
				iRotatePanel.update(TGC_TOptionSource.JOBPARAMETER, myRotate);
			}

			//take from Dispatcher...
			if (dispatcherSettings.containsKey("VScale"))
			{
				// Precedence is dispatcher, then job parameters, then ticket; dispatcher values
				// arrive as strings and are parsed, while queue values are cast directly to
				// Double.
				Double myScale = Double.valueOf((String) dispatcherSettings.get("VScale"));
				String myInfo = myFormat.format(myScale.doubleValue()*100);
				iVScalePanel.update(iDispatcherIcon, myInfo);
			}
			else if (queueSettings.containsKey("VScale"))
			{
				Double myScale = (Double) queueSettings.get("VScale");
				String myInfo = myFormat.format(myScale.doubleValue()*100);
				iVScalePanel.update(TGC_TOptionSource.JOBPARAMETER, myInfo);
			}
			else
				iVScalePanel.update(TGC_TOptionSource.TICKET, ""); //unknown

			if (dispatcherSettings.containsKey("HScale"))
			{
				Double myScale = Double.valueOf((String) dispatcherSettings.get("HScale"));
				String myInfo = myFormat.format(myScale.doubleValue()*100);
				iHScalePanel.update(iDispatcherIcon, myInfo);
			}
			else if (queueSettings.containsKey("HScale"))
			{
				Double myScale = (Double) queueSettings.get("HScale");
				String myInfo = myFormat.format(myScale.doubleValue()*100);
				iHScalePanel.update(TGC_TOptionSource.JOBPARAMETER, myInfo);
			}
			else
				iHScalePanel.update(TGC_TOptionSource.TICKET, ""); //unknown

			//take from queue...
			if (queueSettings.containsKey("GMF"))
			{
				String myGMF = (String) queueSettings.get("GMF");
				// "[None]" is looked up as the empty string. If the combo lacks that marks entry,
				// launching is blocked under "marks" and an error is shown, but the value is still
				// displayed, with empty shown as "<None>".
				if (myGMF.compareTo("[None]") == 0)
					myGMF = "";
				if (!iMarksCombo.containsObject(myGMF)) //refuse to connect
				{
					iOptionsModel.notOKToLaunch("marks");
					Msg.error (this,  Loc.translate("frpgen.general.caption.markerror"));
				}
				if (myGMF.compareTo("") == 0)
					myGMF = "<None>";
				iMarksPanel.update(TGC_TOptionSource.JOBPARAMETER, myGMF);
			}
			else
				iMarksPanel.update(TGC_TOptionSource.TICKET, "");
			
			// Reading and reverse only receive a source marker here; the update() that follows
			// each one shows it.
			if (dispatcherSettings.containsKey("Left"))
				iReadingGroup.setSource (iDispatcherIcon);
			else if (queueSettings.containsKey("Left"))
				iReadingGroup.setSource (TGC_TOptionSource.JOBPARAMETER);
			else
				iReadingGroup.setSource (TGC_TOptionSource.TICKET); //unknown (default translate...)
			iReadingGroup.update();

			if (dispatcherSettings.containsKey("Reverse"))
				iReverseGroup.setSource (iDispatcherIcon);
			else if (queueSettings.containsKey("Reverse"))
				iReverseGroup.setSource (TGC_TOptionSource.JOBPARAMETER);
			else
				iReverseGroup.setSource (TGC_TOptionSource.TICKET); //unknown (default translate...)
			iReverseGroup.update();
		}

		// The visibility set through setDistortionVisible() decides between refreshing the active
		// distortion panel and resetting every distortion factor to 1.0 with reading from file
		// turned off.
		Boolean distortionIsVisible;
		if (!enabledTrapDistortion) {
			distortionIsVisible = iDistortionPanel.isVisible();
		} else {
			distortionIsVisible = iDistortionExtPanel.isVisible();
		}
		if (distortionIsVisible)
		{
			if (!enabledTrapDistortion) {
				iDistortionPanel.update();
				iDistortionPanel.checkRotation();
			} else {
				iDistortionExtPanel.updateExt();
				iDistortionExtPanel.checkRotationExt();
			}
			iDummyLabel.setVisible(false);
		}
		else //not used job > set distortion to defaults
		{
			iOptionsModel.setOption("DistFromFile", false);
			if (!enabledTrapDistortion) {
				iOptionsModel.setOption("HDistortion", 1.0);
			} else {
				iOptionsModel.setOption("HTopDistortion", 1.0);
				iOptionsModel.setOption("HDownDistortion", 1.0);
			}
			iOptionsModel.setOption("VDistortion", 1.0);
			iDummyLabel.setVisible(true);
		}
		
		// Auto-rotate is offered only with merging enabled, and only when the vertical factor
		// equals the horizontal one, or the top one in trap mode; V 1.0 with H 1.0 turns it on,
		// and V 1.0 with H 0.98 turns it off.
		if (iOptionsModel.mergingEnabled()) {
			Double HDistortion = 0.0, HTopDistortion = 0.0;
			
			// With distortion from file, factors come from the plug-in only for exactly one chain
			// input; zero or several inputs turn auto-rotate off.
			if (((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue()) {
				BG_TFileInfo[] inputDocs = iOptionsModel.getChainInputs();
				
				if ((inputDocs.length > 1) || (inputDocs.length == 0)){
					iRotatePanel.setAuto(false);
				} else if (inputDocs.length == 1) {
					
					// Index 0 is vertical and index 1 horizontal; a failed read sets both to 0.0.
					Double[] aDistortions = {0.0,0.0};
					try {
						aDistortions = getDistortions(inputDocs[0]);
					}catch (Exception e) {
						e.printStackTrace();
						aDistortions[0] = 0.0;
						aDistortions[1] = 0.0;
					}

					Double VDistortion = aDistortions[0];
					if (!enabledTrapDistortion) {
						HDistortion = aDistortions[1];
					}
					if (enabledTrapDistortion) {
						HTopDistortion = aDistortions[1];
						Double HDownDistortion = aDistortions[1];
					}
					
					if ((VDistortion.equals(HDistortion)) || (VDistortion.equals(HTopDistortion))) {
						iRotatePanel.setAuto(true);
					} else {
						iRotatePanel.setAuto(false);
					}
				}
			} else {
				Double VDistortion = (Double)iOptionsModel.getOption("VDistortion");
				if (!enabledTrapDistortion) {
					HDistortion = (Double)iOptionsModel.getOption("HDistortion");
				}
				if (enabledTrapDistortion) {
					HTopDistortion = (Double)iOptionsModel.getOption("HTopDistortion");
					Double HDownDistortion = (Double)iOptionsModel.getOption("HDownDistortion");
				}

				if ((VDistortion.equals(HDistortion)) || (VDistortion.equals(HTopDistortion))) {
					iRotatePanel.setAuto(true);
				} else {
					iRotatePanel.setAuto(false);
				}
			}
		} else {
			iRotatePanel.setAuto(false);
		}
	
		// Stores false for the fit option when it is unset, so later reads of it get a Boolean.
		if (iOptionsModel.getOption(sFit) == null)
			iOptionsModel.setOption(sFit , false);
		
		// Runs on every call, not only when the merge options changed.
		layoutOnPanel();
		TGFS_TDBG.Type (2, " FRPGen_TExpGeneralPanel: Update done.");
	}	

	public 
	void launch ()
	{
	}
	
	/**
	 * Hides the separator together with the active distortion panel; while hidden, the next
	 * update() resets distortion to defaults.
	 */
	public 
	void setDistortionVisible(boolean isVisible)
	{
		if (!enabledTrapDistortion) {
			iDistortionPanel.setVisible(isVisible);
		} else {
			iDistortionExtPanel.setVisible(isVisible);
		}
		iSeparator.setVisible(isVisible);
	}
	
	/**
	 * Hides only the reverse buttons; the toggle group and its model key are untouched.
	 */
	public
	void setReversePanelVisible(boolean aVisible) 
	{
		iReverseBtnsPanel.setVisible(aVisible);
	}
	
	public
	void updateReversePanel()	
	{
		iReverseGroup.update();
	}
	
	/**
	 * Hides only the reading buttons; the toggle group and its model key are untouched.
	 */
	public
	void setReadingPanelVisible(boolean aVisible)	
	{
		iReadingBtnsPanel.setVisible(aVisible);
	}
	
	public
	void updateReadingPanel()
	{
		iReadingGroup.update();
	}

	/**
	 * Forwards to whichever distortion panel is active.
	 */
	public 
	void enableDistFromFile (boolean isEnabled)
	{
		if (!enabledTrapDistortion) {
			iDistortionPanel.enableDistFromFile(isEnabled);
		} else {
			iDistortionExtPanel.enableDistFromFile(isEnabled);
		}
	}

	public
	void setAutoRotate(boolean aAutoRotate)
	{
		iRotatePanel.setAuto(aAutoRotate);
	}
	
	public 
	void setRotateEnabled(boolean isEnabled)
	{
		iRotatePanel.setEnabled(isEnabled);
	}
	
	public
	void setRotateVisible(boolean aVisible)
	{
		iRotatePanel.setVisible(aVisible);
	}
	
	public 
	void setScaleEnabled(boolean isEnabled)
	{
		iVScale.setEnabled(isEnabled);
		iHScale.setEnabled(isEnabled);
	}
	/**
	 * Casts the model's GetGrxPlugIn() result to the distortion plug-in interface and asks it for
	 * the file's factors; a wrong plug-in type throws ClassCastException, which callers catch as a
	 * plain Exception.
	 */
	private Double[] getDistortions(BG_TFileInfo file) throws Exception 
	{
		return ((TGC_IDistortionPlugIn)iOptionsModel.GetGrxPlugIn()).getDistortions(file.GetURL());		
	}
	/**
	 * Handles model changes in two steps: it first reconciles the horizontal distortion keys, then
	 * runs one handler chosen by property name, or all three handlers when the name is null.
	 */
	private class ExpGenPropertyChangeListener implements PropertyChangeListener
	{
		public
		ExpGenPropertyChangeListener ()
		{
		}

		public 
		void propertyChange (PropertyChangeEvent anEvent)
		{
        	TGFS_TDBG.Type (2, " FRPGen_TExpGeneralPanel: PropertyChange.");
			String aProp = anEvent.getPropertyName();
			boolean myDone = false;
			
			// Events for the three horizontal keys are turned off with setFireEvent while they are
			// reconciled, and turned back on before any handler runs.
			iOptionsModel.setFireEvent("HDistortion", false);
			iOptionsModel.setFireEvent("HTopDistortion", false);
			iOptionsModel.setFireEvent("HDownDistortion", false);
			//fill the undefined parameter, when it was undefined
			if (enabledTrapDistortion) {
				Object HOrigValue = iOptionsModel.getOption("HDistortion");
				Object HTopOrigValue = iOptionsModel.getOption("HTopDistortion");
				Object HDownOrigValue = iOptionsModel.getOption("HDownDistortion");
				// With trap distortion, HDistortion takes the larger of top and bottom; for
				// example, top 1.02 and bottom 0.98 give 1.02. If only HDistortion is known, it is
				// copied to both. If none is a Double, all three are set to 1.0.
				if ((HTopOrigValue != null) && HTopOrigValue instanceof Double
						&& (HDownOrigValue != null) && HDownOrigValue instanceof Double) {
					Double maxValue = (Double)HTopOrigValue;
					Double minValue = (Double)HDownOrigValue;
					if (maxValue >= minValue) {
						iOptionsModel.setOption("HDistortion", maxValue);
					} else {
						iOptionsModel.setOption("HDistortion", minValue);
					}
				}else if ((HOrigValue != null) && HOrigValue instanceof Double) {
					iOptionsModel.setOption("HTopDistortion", ((Double)HOrigValue));
					iOptionsModel.setOption("HDownDistortion", ((Double)HOrigValue));
				} else {
					Double defaultValued = 1.0;
					iOptionsModel.setOption("HDistortion", defaultValued);
					iOptionsModel.setOption("HTopDistortion", defaultValued);
					iOptionsModel.setOption("HDownDistortion", defaultValued);
				}
			} else {
				// In plain mode a defined HDistortion is copied to top and bottom, and the value
				// "*" is left alone.
				if (!(iOptionsModel.getOption("HDistortion").toString().equalsIgnoreCase("*"))) {
					Double tempo = ((Double)iOptionsModel.getOption("HDistortion"));
					iOptionsModel.setOption("HTopDistortion", tempo);
					iOptionsModel.setOption("HDownDistortion", tempo);
				}
			}
			iOptionsModel.setFireEvent("HDistortion", true);
			iOptionsModel.setFireEvent("HTopDistortion", true);
			iOptionsModel.setFireEvent("HDownDistortion", true);
			try
			{
				// myDone lets at most one handler run for a named property; a null name runs all
				// three.
				if ((aProp == null) || (!myDone && aProp.equals("Rotate") ))
				{
					TGFS_TDBG.Type (2, "Rotation has changed.");
					// A rotation change refreshes the rotate panel, rechecks distortion against it
					// and recomputes the transformed job size.
					iRotatePanel.update();
					if (!enabledTrapDistortion) {
						iDistortionPanel.checkRotation();
					} else {
						iDistortionExtPanel.checkRotationExt();
					}
					iTransformedJobSizeGroup.update();
					myDone = true;
				}
					
				if ((aProp == null) || (!myDone && (aProp.equals("VScale") || aProp.equals("HScale") || aProp.equals("VDistortion") 
								|| aProp.equals("HDistortion") || aProp.equals("HTopDistortion") || aProp.equals("HDownDistortion") || aProp.equals("DistFromFile"))))
				{
        			TGFS_TDBG.Type (2, "Scale or distortion factor has changed.");

					// Scales are re-read from the model only for directions that the device's
					// queue settings do not fix.
					Hashtable myQueueSetting = TGFS_TFripInfo.getInstance (iOptionsModel.getDevice()).getQueueSettings();
					
					if (!myQueueSetting.containsKey ("HScale"))
						updateHScale();

					if (!myQueueSetting.containsKey ("VScale"))
						updateVScale();

					if (!enabledTrapDistortion) {
						iDistortionPanel.checkRotation();
					} else {
						iDistortionExtPanel.checkRotationExt();
					}
					boolean isMergingEnabled = false;
					// A failing mergingEnabled() counts as disabled.
					try {
						isMergingEnabled = iOptionsModel.mergingEnabled();
					} catch (Exception e) { }
					if (isMergingEnabled) {
						Double HDistortion = 0.0, HTopDistortion = 0.0, HDownDistortion;
						Object VOrigValue = new Object();
						Object HOrigValue = new Object();
						Object HTopOrigValue = new Object();
						Object HDownOrigValue = new Object();
						
						VOrigValue = iOptionsModel.getOption("VDistortion");
						if (!enabledTrapDistortion) {
							HOrigValue = iOptionsModel.getOption("HDistortion");
						}
						if (enabledTrapDistortion) {
							HTopOrigValue = iOptionsModel.getOption("HTopDistortion");
							HDownOrigValue = iOptionsModel.getOption("HDownDistortion");
						}
						
						if (((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue()) {
							BG_TFileInfo[] inputDocs = iOptionsModel.getChainInputs();
							
							if ((inputDocs.length > 1) || (inputDocs.length == 0)) {
								iRotatePanel.setAuto(false);
							} else if (inputDocs.length == 1) {
								
								Double[] aDistortions = {0.0,0.0};
								try {
									aDistortions = getDistortions(inputDocs[0]);
								}catch (Exception e) {
									e.printStackTrace();
									aDistortions[0] = 0.0;
									aDistortions[1] = 0.0;
								}

								Double VDistortion = aDistortions[0];
								if (!enabledTrapDistortion) {
									HDistortion = aDistortions[1];
								}
								if (enabledTrapDistortion) {
									HTopDistortion = aDistortions[1];
									HDownDistortion = aDistortions[1];
								}
								if ((VDistortion.equals(HDistortion)) || (VDistortion.equals(HTopDistortion))) {
									iRotatePanel.setAuto(true);
								} else {
									iRotatePanel.setAuto(false);
								}
							}
						} else {
							Double VDistortion = 0.0;
							// If the vertical or horizontal value reads "*", all four factors are
							// reset to 1.0; V then equals H, so auto-rotate turns on.
							if ((!(VOrigValue.toString().equals("*"))) && (!(HOrigValue.toString().equals("*")))) {
								VDistortion = (Double)iOptionsModel.getOption("VDistortion");
								if (!enabledTrapDistortion) {
									HDistortion = (Double)iOptionsModel.getOption("HDistortion");
								}
								if (enabledTrapDistortion) {
									HTopOrigValue = HTopDistortion = (Double)iOptionsModel.getOption("HTopDistortion");
									HDownOrigValue = (Double)iOptionsModel.getOption("HDownDistortion");
								}
							} else {
								iOptionsModel.setOption("VDistortion", 1.0);
								iOptionsModel.setOption("HDistortion", 1.0);
								iOptionsModel.setOption("HTopDistortion", 1.0);
								iOptionsModel.setOption("HDownDistortion", 1.0);
								VDistortion = 1.0;
								HDistortion = (Double)1.0; HTopOrigValue = 1.0; HDownOrigValue = 1.0;
							}

							if ((VDistortion.equals(HDistortion)) || (VDistortion.equals(HTopDistortion))) {
								iRotatePanel.setAuto(true);
								
							} else {
								iRotatePanel.setAuto(false);
							}
						}
					} else {
						iRotatePanel.setAuto(false);
					}
					// The transformed job size is recomputed after any scale or distortion change.
					iTransformedJobSizeGroup.update();
					myDone = true;
				}
				
				// A configuration change only refreshes the Intellicurve group.
				if ((aProp == null) || (!myDone && aProp.equals("Conf") ))
				{
					TGFS_TDBG.Type (2, "Configuration has changed.");
					iIntellicurveGroup.update();
					myDone = true;
				}
			}
			catch (Exception E)
			{
				// An exception in one handler is printed and skips the handlers after it.
				E.printStackTrace();
			}
		}
		/**
		 * Same plug-in lookup as the outer getDistortions().
		 */
		private Double[] getDistortions(BG_TFileInfo file) throws Exception 
		{
			return ((TGC_IDistortionPlugIn)iOptionsModel.GetGrxPlugIn()).getDistortions(file.GetURL());		
		}
	}
}
