package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TUnitFormats;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * Class handling the job size display
 * Also has some getters for options
 * 
 */
public class TGC_TJobSizeGroup extends JPanel {

	private static final long serialVersionUID = 1L;
	private TGF_TAbstractOptionsModel iOptionsModel;

	private static DecimalFormat iSizeFormat;
	private double iVSizeInMM;
	private double iHSizeInMM;
	/**
	 * Display unit from the DIST_UNIT preference, read once in the constructor and also written
	 * out as the TransformedJobSizeUnit option.
	 */
	protected String iUnitValue;
	/**
	 * These hold millimetres after reloadSize or onUnitsModified and the display unit after
	 * displaySize, while the mm fields above keep the source values.
	 */
	private double iVSize;
	private double iHSize;
	private JLabel iVSizeL;
	private JLabel iHSizeL;
	private JLabel iVUnitLab;
	private JLabel iHUnitLab;

	protected boolean iMultiJobSelected = false;

	public TGC_TJobSizeGroup(TGF_TAbstractOptionsModel aOptionsModel, String aJobSizeDisplayTitle) {
		setOpaque(false);
		setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate(aJobSizeDisplayTitle)));

		iOptionsModel = aOptionsModel;

		// get the preferred units

		iUnitValue = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		iVSizeL = new JLabel();
		iVSizeL.setHorizontalAlignment(JLabel.RIGHT);
		iHSizeL = new JLabel();
		iHSizeL.setHorizontalAlignment(JLabel.RIGHT);
		iVUnitLab = new JLabel("", JLabel.LEFT);
		iHUnitLab = new JLabel("", JLabel.LEFT);

		layoutOnPanel();
	}

	private void layoutOnPanel() {
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);

		GridBagConstraints constraints = new GridBagConstraints();

		JLabel sizeL = new JLabel(Loc.translate("tgc.caption.SIZE"));
		JLabel jobSizeL = new JLabel(Loc.translate("tgc.caption.SIZE"));

		JLabel vertSizeL = new JLabel(Loc.translate("applications.caption.V") + ":");
		JLabel horizSizeL = new JLabel(Loc.translate("applications.caption.H") + ":");

		// placing all the labels first

		constraints.gridy = 0;

		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(0, 15, 0, 0);
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		// The same constraints object is reused, so each setting carries over to every later
		// component until it is changed again.
		layout.setConstraints(sizeL, constraints);
		add(sizeL);
		constraints.gridy = 2;
		layout.setConstraints(jobSizeL, constraints);
		add(jobSizeL);

		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.insets = new Insets(0, 0, 0, 0);

		layout.setConstraints(vertSizeL, constraints);
		add(vertSizeL);
		constraints.gridy = 2;
		layout.setConstraints(horizSizeL, constraints);
		add(horizSizeL);

		// second compartment followed by the label

		constraints.gridx = 2;
		constraints.insets = new Insets(0, 8, 0, 2);
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.EAST;
		layout.setConstraints(iVSizeL, constraints);
		add(iVSizeL);
		constraints.gridy = 2;
		constraints.ipadx = 25;
		layout.setConstraints(iHSizeL, constraints);
		add(iHSizeL);

		constraints.gridx = 3;
		constraints.gridy = 1;
		// Only the unit column has a weight, so it takes all extra width and the other columns
		// stay at their preferred size.
		constraints.weightx = 10;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(0, 0, 0, 0);

		layout.setConstraints(iVUnitLab, constraints);
		add(iVUnitLab);
		constraints.gridy = 2;
		constraints.ipadx = 0;
		layout.setConstraints(iHUnitLab, constraints);
		add(iHUnitLab);

	}

	//
	// update() must be called whenever size is changed.
	// Note that when this method is called the size is retrieved in mm
	// then transformed to current unit.
	//
	public void update() {
		// firstly always update size
		reloadSize();

		// the size is only displayed when a single job is selected
		if (isEnabled())
			displaySize();

	}

	protected void reloadSize() {

		double[] JobSize = { 0D, 0D };

		BG_TFileInfo[] pInput = iOptionsModel.getChainInputs();

		// Zero inputs also count as a multi-job selection; the previous mm sizes are kept but the
		// value labels are hidden.
		if (pInput.length != 1) {
			// Disabling the group makes update skip displaySize.
			setEnabled(false);
			enableAllcomponents(false);
			iMultiJobSelected = true;
		}

		else {
			setEnabled(true);
			enableAllcomponents(true);

			// If the plug-in throws, the size stays {0, 0} and is shown as 0 in the current unit.
			try {
				JobSize = getJobSizeForInfo(pInput[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}

			iVSizeInMM = JobSize[0];
			iHSizeInMM = JobSize[1];
			iVSize = iVSizeInMM;
			iHSize = iHSizeInMM;
			iMultiJobSelected = false;
		}

	}

	protected void displaySize() {
		// Converts the fields in place, so they must hold millimetres on entry; a second call
		// without a reset would convert twice.
		iVSize = UTL_TUnits.convertUnitValue(iVSize, "mm", iUnitValue);
		iHSize = UTL_TUnits.convertUnitValue(iHSize, "mm", iUnitValue);
		iSizeFormat = UTL_TUnitFormats.formatForUnit(iUnitValue);

		iVSizeL.setText(iSizeFormat.format(iVSize));
		iHSizeL.setText(iSizeFormat.format(iHSize));

		iVUnitLab.setText(iUnitValue);
		iHUnitLab.setText(iUnitValue);
	}

	/*
	 * Retrieves the job size from the plug-in
	 */
	private double[] getJobSizeForInfo(BG_TFileInfo aInfo) throws Exception {
		return iOptionsModel.GetGrxPlugIn().getJobSize(aInfo.GetURL());
	}

	/*
	 * Updates the sizes to be called when the units are edited
	 */
	protected void onUnitsModified() {
		// Restart from the stored millimetres so the new unit is applied only once.
		iVSize = iVSizeInMM;
		iHSize = iHSizeInMM;
		displaySize();
	}

	/*
	 * Getter for inMM
	 */
	protected double getVSizeInMM() {
		return iVSizeInMM;
	}

	/*
	 * Getter for inMM
	 */
	protected double getHSizeInMM() {
		return iHSizeInMM;
	}

	/*
	 * Set the value for VSize
	 */
	protected double setVSize(double VSize) {
		// Returns the previous value; if displaySize runs next, the new value must be in
		// millimetres since that call converts from mm.
		double oldVSize = iVSize;
		iVSize = VSize;
		return oldVSize;
	}

	/*
	 * Set the value for HSize
	 */
	protected double setHSize(double HSize) {
		double oldHSize = iHSize;
		iHSize = HSize;
		return oldHSize;
	}

	/*
	 * Call the getter for rotate
	 */
	protected String getRotate() {
		return (String) iOptionsModel.getOption("Rotate");

	}

	/*
	 * Call the getter for HScale
	 */
	protected double getHScale() {
		return (Double) iOptionsModel.getOption("HScale");

	}

	/*
	 * Call the getter for VScale
	 */
	protected double getVScale() {
		return (Double) iOptionsModel.getOption("VScale");

	}

	protected double getHDistortion() {
		// The value "*" means the distortion is taken from the job itself; any other value must be
		// a Double.
		Object opt = iOptionsModel.getOption("HDistortion");
		if (opt.toString().equals("*")) {
			return loadDistortion("H");

		} else
			return (Double) opt;

	}

	protected double getVDistortion() {
		Object opt = iOptionsModel.getOption("VDistortion");
		if (opt.toString().equals("*")) {
			return loadDistortion("V");

		} else
			return (Double) opt;

	}

	/*
	 * Returns the right Vertical or Horizontal distortion value given the rotate
	 * angle. (a distortion must be float not *) First get the Vert/Hor distortion from imp and then retrieve the right one
	 * depending on the rotate angle. Note that a distortion set to 0 from imp is set to 1 in dialogs.
	 */
	protected double loadDistortion(String aWhich) {

		// With no input or a plug-in failure both entries stay 0 and become 1.0 below, so the
		// result is 1.0.
		Double pDistortions[] = { new Double(0), new Double(0) };

		BG_TFileInfo[] pInput = iOptionsModel.getChainInputs();

		try {
			pDistortions = getDistortions(pInput[0]);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A distortion of 0 from the job is treated as 1.0, the neutral factor.
		if (pDistortions[0].doubleValue() == 0)
			pDistortions[0] = new Double(1.0);
		if (pDistortions[1].doubleValue() == 0)
			pDistortions[1] = new Double(1.0);

		String rotate = (String) iOptionsModel.getOption("Rotate");

		// A quarter turn swaps the axes: V takes entry 1 and H entry 0; for any other angle V
		// takes entry 0 and H entry 1.
		if (rotate.equals("90") || rotate.equals("270")) {

			if (aWhich.equals("V"))
				return pDistortions[1].doubleValue();
			else if (aWhich.equals("H"))
				return pDistortions[0].doubleValue();
		} else {

			if (aWhich.equals("V"))
				return pDistortions[0].doubleValue();
			else if (aWhich.equals("H"))
				return pDistortions[1].doubleValue();
		}

		// Only reached when aWhich is neither "V" nor "H".
		return 1.0;

	}

	/*
	 * Retrieves the distortions from the plug-in
	 */
	private Double[] getDistortions(BG_TFileInfo aInfo) throws Exception {
		return iOptionsModel.GetGrxPlugIn().getDistortions(aInfo.GetURL());
	}

	/*
	 * Call the getter for TransformedJobSizeUnit
	 */
	protected String getTransformedJobSizeUnit() {
		return (String) iOptionsModel.getOption("TransformedJobSizeUnit");

	}

	/*
	 * Call the setter for TransformedJobSizeUnit
	 */
	protected void setTransformedJobSizeUnit() {
		iOptionsModel.setOption("TransformedJobSizeUnit", iUnitValue);

	}

	/**
	 * Disable/enable all the components of the group and show/hide the size labels.
	 * @param enable
	 */
	private void enableAllcomponents(boolean enable) {

		Component[] grouparray = getComponents();

		// The value labels are hidden, not just disabled, so the sizes of a previously selected
		// job are not shown.
		iVSizeL.setVisible(enable);
		iHSizeL.setVisible(enable);

		for (int i = 0; i < grouparray.length; i++)
			grouparray[i].setEnabled(enable);

		return;

	}

}
