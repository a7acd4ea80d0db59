/*
 * Shows the scan settings of an options model and keeps the settings and the model in step in both
 * directions. update reads selectionMode, the ignore flags and the per-fill-pair level into the
 * controls, and ActionButtonListener writes each control change back with setOption. Build lays
 * out three groups: object selection with gap distance, per-fill-pair choices with a size field,
 * and the ignore checkboxes with minimum text size; some controls are hidden in desk-pack mode.
 * The numeric fields are bound to model keys by name and refresh themselves in update.
 * ModelListener watches the model and pulls gapDistance back to 0.1 when a larger value arrives.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

public class T2K_TScanPanel extends JPanel {
	private       JRadioButton iCTRL_ObjectSelectionButton1;
	private       JRadioButton iCTRL_ObjectSelectionButton2;
	/**
	 * Bound to the "gapDistance" key; Build limits it to the range 0.0 to 0.1, and ModelListener
	 * enforces the same maximum on values set through the model.
	 */
	private		TGC_NumericUnitEditField iCTRL_GapDistance;
	private       JCheckBox iCTRL_Patterns;
    private JCheckBox iCTRL_Bitmaps;
    private JCheckBox iCTRL_OPBlends;
    private JCheckBox iCTRL_References;
	private JCheckBox iCTRL_TrapLayers;
	private TGC_TNumericField iCTRL_MinTextSize;
	private JCheckBox iCTRL_AllowDifferentPerFillPair;
	private JRadioButton iCTRL_AllowDifferentYes;
	private JRadioButton iCTRL_AllowDifferentNo;
	private JRadioButton iCTRL_AllowDifferentOnlyBig;
	private TGC_NumericUnitEditField iCTRL_AllowDifferentBigSize;


	/**
	 * Read by update, written by ActionButtonListener, and bound by key to the three numeric
	 * fields.
	 */
	private TGF_TAbstractOptionsModel iModel;

	/**
	 * Only the constructor assigns this, and only Build reads it, so it fixes which controls are
	 * shown for the life of the panel.
	 */
	private boolean iDeskPackMode = false;


	/**
	 * Runs once, when the class loads, so the "t2k" database is added before TabCaption or Build
	 * translate any "t2k." key.
	 */
	static
	{
		Loc.addDatabase("t2k");
	}

	public T2K_TScanPanel(TGF_TAbstractOptionsModel aModel) {
		this(aModel, false);
	}

	public T2K_TScanPanel(TGF_TAbstractOptionsModel aModel, boolean aDeskPackMode) {
		iDeskPackMode = aDeskPackMode;
	    iModel = aModel;
	    // The listener is registered before Build runs, and its gapDistance handling refers to
	    // iCTRL_GapDistance, which Build creates.
	    iModel.addPropertyChangeListener(new ModelListener());
	    // Build needs iModel and iDeskPackMode, so both are assigned before this call.
	    Build();
	}

	public static String TabCaption ()
	{
		return Loc.translate("t2k.caption.scantab");
	}

	// METODEN
	public void update() {
		try {
			iCTRL_GapDistance.update();
		    iCTRL_MinTextSize.update();

		    Object selectionMode = iModel.getOption("selectionMode");
		    // A null mode or "auto" selects the first button; any other string, such as "job",
		    // selects the second. setSelected fires the attached listener only when the state
		    // actually changes, so this can write "auto" back into the model when the option was
		    // null and the second button was selected.
		    if (selectionMode == null || ((String)selectionMode).equals("auto")) {
		      iCTRL_ObjectSelectionButton1.setSelected( true );
		      iCTRL_ObjectSelectionButton2.setSelected( false );
		    }
		    else {
		      iCTRL_ObjectSelectionButton1.setSelected( false );
		      iCTRL_ObjectSelectionButton2.setSelected( true );
		    }

			Object maskPatterns = iModel.getOption("ignorePatterns");
			// A missing option counts as checked, so an empty model shows all five ignore boxes
			// ticked; an unchecked box that gets ticked here also writes true back through the
			// listener.
			if (maskPatterns == null || ((Boolean)maskPatterns).booleanValue()) {
			  iCTRL_Patterns.setSelected( true );
			}
			else {
			  iCTRL_Patterns.setSelected( false );
			}

			Object maskBitmaps = iModel.getOption("ignoreBitmaps");
			if (maskBitmaps == null || ((Boolean)maskBitmaps).booleanValue()) {
			  iCTRL_Bitmaps.setSelected( true );
			}
			else {
			  iCTRL_Bitmaps.setSelected( false );
			}

			Object maskOPBlends = iModel.getOption("ignoreOverprintingBlends");
			if (maskOPBlends == null || ((Boolean)maskOPBlends).booleanValue()) {
			  iCTRL_OPBlends.setSelected( true );
			}
			else {
			  iCTRL_OPBlends.setSelected( false );
			}

			Object maskReferences = iModel.getOption("ignoreExternalObjects");
			if (maskReferences == null || ((Boolean)maskReferences).booleanValue()) {
			  iCTRL_References.setSelected( true );
			}
			else {
			  iCTRL_References.setSelected( false );
			}

			Object maskTrapLayers = iModel.getOption("ignoreTrapLayers");
			if (maskTrapLayers == null || ((Boolean)maskTrapLayers).booleanValue()) {
			  iCTRL_TrapLayers.setSelected( true );
			}
			else {
			  iCTRL_TrapLayers.setSelected( false );
			}

			// A valid level wins. Without one, the boolean option decides: for example, a level of
			// -1 with globalizePerFillPair false gives 0, and a null level with a null or true
			// boolean gives 1.
			int globalizeLevel = 1;

			// fall back to the boolean option when no valid level is set
			Object globalizePerFillPairLevel = iModel.getOption("globalizePerFillPairLevel");
			if (globalizePerFillPairLevel == null || ((Integer)globalizePerFillPairLevel).intValue() < 0) {
				Object globalizePerFillPair = iModel.getOption("globalizePerFillPair");
				if (globalizePerFillPair != null && !((Boolean)globalizePerFillPair).booleanValue()) {
					globalizeLevel = 0;
				}
				else {
					globalizeLevel = 1;
				}
			}
			else {
				globalizeLevel = ((Integer)globalizePerFillPairLevel).intValue();
			}

			// Any level other than 0 or 1, such as 2 or 7, selects the only-big button.
			if (globalizeLevel == 0) {
				iCTRL_AllowDifferentYes.setSelected(true);
				iCTRL_AllowDifferentNo.setSelected(false);
                iCTRL_AllowDifferentOnlyBig.setSelected(false);
			}
			else if (globalizeLevel == 1){
				iCTRL_AllowDifferentYes.setSelected(false);
				iCTRL_AllowDifferentNo.setSelected(true);
				iCTRL_AllowDifferentOnlyBig.setSelected(false);
			}
			else {
				iCTRL_AllowDifferentYes.setSelected(false);
				iCTRL_AllowDifferentNo.setSelected(false);
				iCTRL_AllowDifferentOnlyBig.setSelected(true);
			}
			iCTRL_AllowDifferentBigSize.update();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void launch() {
	}

	/**
	 * Creates every control and places three titled groups on the panel, adding the listeners that
	 * write control changes to the model.
	 */
	public void Build() {
		setLayout(new GridBagLayout());
		JPanel objectPanel = new JPanel(new GridBagLayout());
		objectPanel.setBorder(new TitledBorder(Loc.translate("t2k.caption.scantab.objectspanel")));

		ActionButtonListener buttonListener = new ActionButtonListener();

		ButtonGroup objectButtons = new ButtonGroup();
		iCTRL_ObjectSelectionButton1 = new JRadioButton(Loc.translate("t2k.caption.scantab.objects.all"));
		iCTRL_ObjectSelectionButton2 = new JRadioButton(Loc.translate("t2k.caption.scantab.objects.green"));
		objectButtons.add(iCTRL_ObjectSelectionButton1);
		objectButtons.add(iCTRL_ObjectSelectionButton2);
		// The default selection is set before the listeners are attached, so Build itself writes
		// nothing to the model.
		iCTRL_ObjectSelectionButton1.setSelected( true );

		iCTRL_ObjectSelectionButton1.addItemListener(buttonListener);
		iCTRL_ObjectSelectionButton2.addItemListener(buttonListener);

		JSeparator separator = new JSeparator();
		// In desk-pack mode the selection buttons and the separator stay in the layout and the
		// group, but they are hidden.
		if (iDeskPackMode) {
			iCTRL_ObjectSelectionButton1.setVisible(false);
			iCTRL_ObjectSelectionButton2.setVisible(false);
			separator.setVisible(false);
		}
		ButtonGroup perFillPairButtons = new ButtonGroup();
		iCTRL_AllowDifferentYes   = new JRadioButton(Loc.translate("t2k.caption.scantab.allowdifferentsettings.yes"));
		iCTRL_AllowDifferentNo    = new JRadioButton(Loc.translate("t2k.caption.scantab.allowdifferentsettings.no"));
		iCTRL_AllowDifferentOnlyBig = new JRadioButton(Loc.translate("t2k.caption.scantab.allowdifferentsettings.onlybig"));
		perFillPairButtons.add(iCTRL_AllowDifferentYes);
		perFillPairButtons.add(iCTRL_AllowDifferentNo);
		perFillPairButtons.add(iCTRL_AllowDifferentOnlyBig);
		iCTRL_AllowDifferentYes.setSelected( true );

		iCTRL_AllowDifferentYes.addItemListener(buttonListener);
		iCTRL_AllowDifferentNo.addItemListener(buttonListener);
		iCTRL_AllowDifferentOnlyBig.addItemListener(buttonListener);

		// Bound to the "maxSizeForGlobalDecision" key and shown in mm, cm or inch, with mm as the
		// default.
		iCTRL_AllowDifferentBigSize = new TGC_NumericUnitEditField(iModel, "maxSizeForGlobalDecision", null, new String[]{"mm","cm","inch"}, "mm", true, false);
		iCTRL_AllowDifferentBigSize.setAllowPublicParameterSupport(false);

		JPanel perFillPairPanel = new JPanel(new GridBagLayout());
		perFillPairPanel.setBorder(new TitledBorder(Loc.translate("t2k.caption.scantab.allowdifferentsettings")));

		GridBagConstraints constraints = new GridBagConstraints();
		// The first row gets a 10-pixel right inset, and the rows after it get 2.
		constraints.insets = new Insets (2,2,2,10);
		constraints.anchor = GridBagConstraints.NORTHWEST;

		constraints.gridy=0;
		constraints.gridx=0;
		perFillPairPanel.add(iCTRL_AllowDifferentYes, constraints);
		constraints.insets = new Insets (2,2,2,2);
		constraints.gridy++;
		perFillPairPanel.add(iCTRL_AllowDifferentNo, constraints);

		// Puts the only-big radio button and its size field on one row; weightx 1 gives the field
		// the spare width.
		JPanel tmpPanel = new JPanel(new GridBagLayout());
		GridBagConstraints tmpConstraints = new GridBagConstraints();
		tmpConstraints.insets = new Insets (2,0,2,2);
		tmpConstraints.gridy=0;
		tmpConstraints.gridx=0;
		tmpConstraints.anchor = GridBagConstraints.NORTHWEST;
		tmpPanel.add(iCTRL_AllowDifferentOnlyBig, tmpConstraints);
		tmpConstraints.gridx=1;
		tmpConstraints.weightx=1;
		tmpPanel.add(iCTRL_AllowDifferentBigSize, tmpConstraints);

		constraints.gridy++;
		perFillPairPanel.add(tmpPanel, constraints);

		JPanel gapsPanel = new JPanel(new GridBagLayout());

		iCTRL_GapDistance = new TGC_NumericUnitEditField(iModel, "gapDistance", null, new String[]{"mm","cm","inch"}, "mm", true, false);
		iCTRL_GapDistance.setMin(0.0);
		iCTRL_GapDistance.setMax(0.1);

		GridBagConstraints c3 = new GridBagConstraints();
		c3.insets = new Insets (2,2,2,2);
		c3.gridy=0;
		c3.gridx=0;
		c3.anchor = GridBagConstraints.EAST;

		TGC_TLabel label3 = new TGC_TLabel(Loc.translate("t2k.caption.scantab.objects.closegaps"));
		gapsPanel.add(label3, c3);
		c3.gridx=1;
		gapsPanel.add(iCTRL_GapDistance, c3);
		label3.setLabelFor(iCTRL_GapDistance);

		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridy=0;
		c2.gridx=0;
		c2.anchor = GridBagConstraints.WEST;

		objectPanel.add(iCTRL_ObjectSelectionButton1, c2);
		c2.gridy=1;
		objectPanel.add(iCTRL_ObjectSelectionButton2, c2);
		c2.insets = new Insets (2,2,2,2);
		c2.gridy=2;
		c2.fill = GridBagConstraints.HORIZONTAL;
		objectPanel.add(separator, c2);

		iCTRL_AllowDifferentPerFillPair = new JCheckBox(Loc.translate("t2k.caption.scantab.allowdifferentsettings"));
		c2.gridy=3;
		c2.fill = GridBagConstraints.NONE;
		objectPanel.add(gapsPanel, c2);

		JPanel fillPointsPanel = new JPanel(new GridBagLayout());
		fillPointsPanel.setBorder(new TitledBorder(Loc.translate("t2k.caption.scantab.restrictionspanel")));

		iCTRL_Patterns       = new JCheckBox(Loc.translate("t2k.caption.scantab.patterns"));
		iCTRL_Bitmaps        = new JCheckBox(Loc.translate("t2k.caption.scantab.bitmaps"));
		iCTRL_References     = new JCheckBox(Loc.translate("t2k.caption.scantab.externalobjects"));
		iCTRL_TrapLayers     = new JCheckBox(Loc.translate("t2k.caption.scantab.traplayers"));
		iCTRL_OPBlends		 = new JCheckBox(Loc.translate("t2k.caption.scantab.overprintingblends"));

		iCTRL_Patterns.addItemListener(buttonListener);
		iCTRL_Bitmaps.addItemListener(buttonListener);
		iCTRL_OPBlends.addItemListener(buttonListener);
		iCTRL_References.addItemListener(buttonListener);
		iCTRL_TrapLayers.addItemListener(buttonListener);
		iCTRL_AllowDifferentPerFillPair.addItemListener(buttonListener);

		// Hidden here and, below, also left out of the grid in desk-pack mode, so only patterns,
		// bitmaps and overprinting blends appear.
		if (iDeskPackMode) {
			iCTRL_TrapLayers.setVisible(false);
			iCTRL_References.setVisible(false);
		}
		GridBagConstraints c1 = new GridBagConstraints();

		TGC_TLabel text = new TGC_TLabel(Loc.translate("t2k.caption.scantab.ignore"));
		c1.insets = new Insets (2,2,2,10);
		c1.anchor = GridBagConstraints.WEST;

		c1.gridy=0;
		c1.gridx=0;
		fillPointsPanel.add(text,c1);
		c1.insets = new Insets (2,2,2,2);
		c1.gridx=1;
		fillPointsPanel.add(iCTRL_Patterns,c1);
		c1.gridy++;
		fillPointsPanel.add(iCTRL_Bitmaps,c1);

		if (iDeskPackMode) {
			c1.gridy++;
			fillPointsPanel.add(iCTRL_OPBlends, c1);
		}
		else {
			c1.gridy++;
			fillPointsPanel.add(iCTRL_OPBlends,c1);

			c1.gridy++;
			fillPointsPanel.add(iCTRL_References,c1);
			c1.gridy++;
			fillPointsPanel.add(iCTRL_TrapLayers,c1);
		}


		JPanel textPanel = new JPanel(new GridBagLayout());
		TGC_TLabel label1 = new TGC_TLabel(Loc.translate("t2k.caption.scantab.text"));

		GridBagConstraints constraints1 = new GridBagConstraints();
		constraints1.insets = new Insets(2, 2, 2, 2);
		constraints1.gridy = 0;
		constraints1.gridx = 0;
		textPanel.add(label1, constraints1);

		// Bound to the "minTextSize" key, with BG_TUInt32 as its value type.
		iCTRL_MinTextSize = new TGC_TNumericField (iModel, "minTextSize", 3, BG_TUInt32.class);
		constraints1.gridx = 1;
		textPanel.add(iCTRL_MinTextSize, constraints1);

		TGC_TLabel label2 = new TGC_TLabel(Loc.translate("t2k.caption.scantab.text.points"));
		constraints1.gridx = 2;
		textPanel.add(label2, constraints1);

		label1.setLabelFor(iCTRL_MinTextSize);

		c1.gridx = 0;
		// Row 5 lies below the last checkbox row: rows 0 to 4 are used in normal mode and rows 0
		// to 2 in desk-pack mode, where the empty rows take no space. gridwidth 2 spans the label
		// and checkbox columns.
		c1.gridy = 5;
		c1.gridwidth =2;

		fillPointsPanel.add(textPanel, c1);

		constraints = new GridBagConstraints();
		constraints.insets = new Insets (2,2,2,2);
		constraints.gridy=0;
		constraints.gridx=0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;

		// Grid positions: the object group at (0,0), the per-fill-pair group at (1,0), the ignore
		// group at (0,1), and the filler at (2,2).
		add(objectPanel, constraints);
		constraints.gridx++;
		add(perFillPairPanel, constraints);
		constraints.gridx--;
		constraints.gridy++;
		add(fillPointsPanel, constraints);

		// empty filler that takes up the remaining space
		TGC_TLabel fillLabel = new TGC_TLabel();
		constraints.gridx+=2;
		constraints.gridy++;
		constraints.fill=GridBagConstraints.BOTH;
		// With both weights at 1, the filler takes all the extra space, which keeps the three
		// groups pinned to the top left.
		constraints.weighty=1;
		constraints.weightx=1;
		add(fillLabel, constraints);

	}

	/**
	 * Maps the source of each item event to a model key and writes the new state.
	 */
	class ActionButtonListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			ItemSelectable origin = event.getItemSelectable();
			// SELECTED maps to true, and every other state change, which is a deselection for
			// these buttons, maps to false.
			Boolean selected = event.getStateChange() == ItemEvent.SELECTED;

			if (origin == iCTRL_Patterns) {
				iModel.setOption("ignorePatterns", selected);
			}
			else if (origin == iCTRL_Bitmaps) {
				iModel.setOption("ignoreBitmaps", selected);
			}
			else if (origin == iCTRL_OPBlends) {
				iModel.setOption("ignoreOverprintingBlends", selected);
			}
			else if (origin == iCTRL_References) {
				iModel.setOption("ignoreExternalObjects", selected);
			}
			else if (origin == iCTRL_TrapLayers) {
				iModel.setOption("ignoreTrapLayers", selected);
			}
			else if (origin == iCTRL_ObjectSelectionButton1) {
				// Only the selection event writes, so the deselection event that the button group
				// sends to the other button leaves the mode untouched.
				if (selected.booleanValue()) {
					iModel.setOption("selectionMode", "auto");
				}
			}
			else if (origin == iCTRL_ObjectSelectionButton2) {
				if (selected.booleanValue()) {
					iModel.setOption("selectionMode", "job");
				}
			}
			else if (origin == iCTRL_AllowDifferentYes) {
				iModel.setOption("globalizePerFillPair", false);
				iModel.setOption("globalizePerFillPairLevel", 0);
			}
			else if (origin == iCTRL_AllowDifferentNo) {
				iModel.setOption("globalizePerFillPair", true);
				iModel.setOption("globalizePerFillPairLevel", 1);
			}
			else if (origin == iCTRL_AllowDifferentOnlyBig) {
				iModel.setOption("globalizePerFillPair", true);
				iModel.setOption("globalizePerFillPairLevel", 2);
			}
		}
	}

	public class ModelListener implements PropertyChangeListener {
		public void propertyChange (PropertyChangeEvent event) {
			// For example, a new gapDistance of 0.25 sets the option to 0.1 and refreshes the
			// field; values of 0.1 or less pass through unchanged.
			if (event.getPropertyName().equals("gapDistance") && ((Double)event.getNewValue()).doubleValue() > 0.1) {
				Double max = 0.1;
				iModel.setOption("gapDistance",max);
				iCTRL_GapDistance.update();
			}
		}
	}
}
