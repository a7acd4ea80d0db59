/*
 * Panel that picks which extra curves the graph draws: compensation, dot gain, reference, print
 * simulation, another named curve and press sync. Each checkbox sits beside a sample line in that
 * curve's stroke and colour. Toggling a checkbox enables its sample and asks the document to
 * update. The other-curve checkbox and name combo instead hand the document a passive curve name,
 * or null. The document reads the choices back through the package getters, including a press-sync
 * mode number, and passes fit results in through setPressSyncParams.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DGC_TSecondCurvePanel extends JPanel  {


	private DGC_TDocument iDocParent;
	private ICPro_TApplWindow iApplParent;

	private JCheckBox iShowCompCurve;
	private JCheckBox iShowDotGainCurve;
	private JCheckBox iShowRefCurve;
	private JCheckBox iShowPrintSim;
	private JCheckBox iShowOtherCurve;	
	private JCheckBox iShowPressSyncCurve;
	private JLabel iEqualWeightingMatchLabel;
	private JComboBox<String> iEqualWeightingMatch;
	private JCheckBox iFlexiblePressSyncCurveFit;
	private JLabel iPressSyncParameters;

	private StrokePanel iCompStroke;
	private StrokePanel iDotGainStroke;
	private StrokePanel iRefStroke;
	private StrokePanel iPrintStroke;
	private StrokePanel iOtherCurveStroke;
	private StrokePanel iPressSyncStroke;

	private JComboBox<String> iCurveName;

	DGC_TSecondCurvePanel(DGC_TDocument pDocParent, ICPro_TApplWindow pApplParent) {
		super(new GridBagLayout());
		iDocParent = pDocParent;
		iApplParent = pApplParent;

		// Only the compensation curve starts shown.
		iShowCompCurve    = new JCheckBox(Loc.translate("dgceditor.label.COMP_CURVE"), true);
		iShowDotGainCurve = new JCheckBox(Loc.translate("dgceditor.label.DOT_GAIN_CURVE"), false);
		iShowRefCurve     = new JCheckBox(Loc.translate("dgceditor.label.REF_CURVE"), false);
		iShowPrintSim     = new JCheckBox(Loc.translate("dgceditor.label.PRINT_SIM_CURVE"), false);
		iShowOtherCurve   = new JCheckBox(Loc.translate("dgceditor.label.OTHER_CURVE"), false);
		iShowPressSyncCurve = new JCheckBox(Loc.translate("dgceditor.label.PRESSSYNC_CURVE"), false);
		iEqualWeightingMatchLabel = new JLabel(Loc.translate("dgceditor.label.CURVE_FIT"));
		iEqualWeightingMatch = new JComboBox<String>(new String[]{Loc.translate("dgceditor.advGrayBalanceControl.PSCurveFit.Robust"), Loc.translate("dgceditor.advGrayBalanceControl.PSCurveFit.Standard")});
		// Capping the maximum at the preferred size keeps BoxLayout from stretching the combo
		// across the row.
		iEqualWeightingMatch.setMaximumSize(iEqualWeightingMatch.getPreferredSize());
		iFlexiblePressSyncCurveFit = new JCheckBox(Loc.translate("dgceditor.label.PRESSSYNC_OPTADVFIT"), false);

		MyActionListener l = new MyActionListener();
		iShowCompCurve.addActionListener(l);
		iShowDotGainCurve.addActionListener(l);
		iShowRefCurve.addActionListener(l);        
		iShowPrintSim.addActionListener(l);
		// The other-curve checkbox has its own listener because it must also set or clear the
		// document's passive curve.
		iShowOtherCurve.addActionListener(new ShowOtherCurveListener());
		iShowPressSyncCurve.addActionListener(l);
		iEqualWeightingMatch.addActionListener(l);
		iFlexiblePressSyncCurveFit.addActionListener(l);

		iCompStroke = new StrokePanel(DGC_TBasicGraph.sActiveCurveStroke,
				DGC_TGraph.sColorOfActiveCurve);
		iDotGainStroke = new StrokePanel(DGC_TGraph.sActiveDotGainCurveStroke,
				DGC_TGraph.sColorOfActiveDotGainCurve);
		iRefStroke = new StrokePanel(DGC_TGraph.sRefStroke,
				DGC_TGraph.sColorOfRefCurve);
		iPrintStroke = new StrokePanel(DGC_TGraph.sCombinationStroke,
				DGC_TGraph.sColorOfCombination);
		iOtherCurveStroke = new StrokePanel(DGC_TGraph.sPassiveCurveStroke,
				DGC_TGraph.sColorOfPassiveCurve);
		iPressSyncStroke = new StrokePanel(DGC_TGraph.sPressSyncStroke,
				DGC_TGraph.sColorOfPressSync);
		iPressSyncParameters = new JLabel();
		iPressSyncParameters.setForeground(Color.RED);

		// A combo model built from a Vector works on that Vector itself, so copying keeps the
		// later removeAllItems and addItem calls from altering the application's list.
		Vector listOfDgc = iApplParent.GetListOfDgc();
		Vector copyOfDgc = new Vector(listOfDgc.size());
		for (int i=0; i < listOfDgc.size(); i++)
			copyOfDgc.add(listOfDgc.get(i));
		iCurveName = new JComboBox<String>(copyOfDgc);
		// The prototype fixes the combo's width at 26 characters rather than the longest name, so
		// refilling it does not change the layout.
		iCurveName.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXX");

		iCurveName.setRenderer(new MarginizedListCellRenderer());
		iCurveName.addActionListener(new CurveNameListener());

		LayoutOnPanel();
	}

	private void LayoutOnPanel() {
		GridBagConstraints label  = new GridBagConstraints();
		label.anchor  = GridBagConstraints.WEST;
		GridBagConstraints value  = new GridBagConstraints();
		value.gridwidth = GridBagConstraints.REMAINDER;
		value.fill    = GridBagConstraints.BOTH;
		value.weightx = 100;
		value.anchor = GridBagConstraints.WEST;
		value.insets = new Insets(0, 5, 0, 0);
		// value2 is value indented by the width of an empty checkbox, so the curve-name combo sits
		// under the checkbox label instead of under the box.
		GridBagConstraints value2 = (GridBagConstraints)value.clone();
		int w = (new JCheckBox()).getPreferredSize().width;
		value2.insets= new Insets(0, w, 0, 0);
		GridBagConstraints remainder = new GridBagConstraints();
		remainder.weighty = 100;

		JPanel compPanel = new JPanel(new GridBagLayout());
		compPanel.add(iShowCompCurve, label);
		compPanel.add(iCompStroke, value);
		JPanel dotGainPanel = new JPanel(new GridBagLayout());
		dotGainPanel.add(iShowDotGainCurve, label);
		dotGainPanel.add(iDotGainStroke, value);
		JPanel refCurvePanel = new JPanel(new GridBagLayout());
		refCurvePanel.add(iShowRefCurve, label);
		refCurvePanel.add(iRefStroke, value);
		JPanel printSimPanel = new JPanel(new GridBagLayout());
		printSimPanel.add(iShowPrintSim, label);
		printSimPanel.add(iPrintStroke, value);
		JPanel otherCurvePanel = new JPanel(new GridBagLayout());
		otherCurvePanel.add(iShowOtherCurve, label);
		otherCurvePanel.add(iOtherCurveStroke, value);
		otherCurvePanel.add(iCurveName, value2);
		JPanel pressSyncPanel = new JPanel(new GridBagLayout());
		GridBagConstraints pspc = new GridBagConstraints();
		pspc.anchor = GridBagConstraints.WEST;
		pspc.insets = new Insets(0, 0, 0, 0);
		pspc.gridy  = 0;
		pspc.gridx  = 0;
		pspc.gridwidth = 1;
		// The press-sync checkbox takes column 0, and its parameter label takes column 1 with a
		// 5-pixel gap.
		pressSyncPanel.add(iShowPressSyncCurve, pspc);
		pspc.anchor = GridBagConstraints.WEST;
		pspc.insets = new Insets(0, 5, 0, 0);
		pspc.gridx  = 1;
		pspc.gridwidth = 1;
		pressSyncPanel.add(iPressSyncParameters, pspc);
		pspc.gridx = 2;
		pspc.anchor = GridBagConstraints.WEST;
		pspc.weightx = 100;
		pspc.gridwidth = 2;
		pspc.insets  = new Insets(0, 5, 0, 0);
		// The sample is added with the shared value constraints, so it takes the rest of the row
		// and all extra width.
		pressSyncPanel.add(iPressSyncStroke, value);

		// Add Match Curve Method selection combobox and label
		JPanel curveMatchPanel = new JPanel();
		curveMatchPanel.setLayout(new BoxLayout(curveMatchPanel, BoxLayout.X_AXIS));
		curveMatchPanel.add(iEqualWeightingMatchLabel);
		curveMatchPanel.add(Box.createHorizontalStrut(5));
		curveMatchPanel.add(iEqualWeightingMatch);
		// The flexible-fit checkbox is only added when the flexible mode is positive; otherwise it
		// stays unselected and adds nothing to getShowPressSyncMode.
		if (iApplParent.getFlexiblePressSyncMode() > 0) {
			curveMatchPanel.add(Box.createHorizontalStrut(10));
			curveMatchPanel.add(iFlexiblePressSyncCurveFit);
		}

		pspc.weightx = 100;
		pspc.gridy  = 1;
		pspc.gridx  = 0;
		pspc.gridwidth = GridBagConstraints.REMAINDER;
		pspc.anchor = GridBagConstraints.WEST;

		// Each row panel uses REMAINDER constraints, so the rows stack vertically at full width.
		add(compPanel,  value);
		add(dotGainPanel,  value);
		add(refCurvePanel,  value);
		// The print-simulation row, and the two press-sync rows below, appear only when the
		// feature manager enables those features.
		if(iApplParent.GetFeaturesManager().getFeature("PrintSimulation")){
			add(printSimPanel,  value);
		}
		add(otherCurvePanel,  value);
		if(iApplParent.GetFeaturesManager().getFeature("PressSync")){
			add(pressSyncPanel, value);
			add(curveMatchPanel, value);
		}
	}

	public void Update() {
		// Syncs every sample and dependent control with its checkbox, which is needed after
		// setSelected calls because they fire no action events.
		iCompStroke.setEnabled(iShowCompCurve.isSelected());
		iDotGainStroke.setEnabled(iShowDotGainCurve.isSelected());
		iRefStroke.setEnabled(iShowRefCurve.isSelected());
		iPrintStroke.setEnabled(iShowPrintSim.isSelected());
		iOtherCurveStroke.setEnabled(iShowOtherCurve.isSelected());
		iCurveName.setEnabled(iShowOtherCurve.isSelected());
		// The press-sync fit controls and parameter text are hidden rather than disabled while
		// press sync is off.
		iFlexiblePressSyncCurveFit.setVisible(iShowPressSyncCurve.isSelected());
		iEqualWeightingMatch.setVisible(iShowPressSyncCurve.isSelected());
		iEqualWeightingMatchLabel.setVisible(iShowPressSyncCurve.isSelected());
		iPressSyncStroke.setEnabled(iShowPressSyncCurve.isSelected());
		iPressSyncParameters.setVisible(iShowPressSyncCurve.isSelected());
	}

	public void UpdateDgcCombo() {
		// Refills the combo from the application's current list and reselects the old name; if
		// that name is gone, the first added item stays selected.
		Object oldSelected = iCurveName.getSelectedItem();
		iCurveName.removeAllItems();
		Vector items = iApplParent.GetListOfDgc();
		for (int i=0; i < items.size(); i++) {
			((JComboBox)iCurveName).addItem(items.get(i));
		}
		iCurveName.setSelectedItem(oldSelected);
	}

	public void setBackground(Color bg) {
		// Applies the colour to direct children and their children, skipping ICPro_TColorPatch at
		// the second level so patches keep their own colour.
		super.setBackground(bg);
		Component[] c = getComponents();
		for (int i = 0; i < c.length; i++ ) {
			c[i].setBackground(bg);
			if (c[i] instanceof Container) {
				Component[] cc = ((Container)c[i]).getComponents();
				for (int j = 0; j < cc.length; j++) {
					if (!(cc[j] instanceof ICPro_TColorPatch))
						cc[j].setBackground(bg);
				}
			}
		}
	}

	boolean getShowDotGainCurve() {
		return iShowDotGainCurve.isSelected();
	}

	boolean getShowCompCurve() {
		return iShowCompCurve.isSelected();
	}

	boolean getShowRefCurve() {
		return iShowRefCurve.isSelected();
	}

	boolean getShowPrintSim() {
		return iShowPrintSim.isSelected();
	}

	boolean getShowPressSync() {
		return iShowPressSyncCurve.isSelected();
	}

	/**
	 * Returns 0 when press sync is off; otherwise 1 for the first fit entry plus 2 for flexible
	 * fit, e.g. second entry with flexible gives 2 and first entry with flexible gives 3.
	 */
	int getShowPressSyncMode() {
		if (!iShowPressSyncCurve.isSelected())
			return 0;
		int mode = 0;
		if (iEqualWeightingMatch.getSelectedIndex() == 0)
			mode = 1;
		if (iFlexiblePressSyncCurveFit.isSelected())
			mode += 2;
		return mode;
	}

	void setPressSyncParams(PSC_TPressSyncCurve pResult) {

		if (pResult == null)
			iPressSyncParameters.setText("No Match");
		else {
			// Default DecimalFormat keeps up to three fraction digits, so a std of 0.12345 shows
			// as 0.123 after the result's own text.
			DecimalFormat df = new DecimalFormat();
			String s = pResult.toString();
			s += " std=";
			s += df.format(pResult.getStd());
			iPressSyncParameters.setText(s);
		}
	}

	void setActiveShowRef(boolean pEnabled) {
		// Enabling also selects and disabling also clears, so the reference curve is never left
		// ticked while unavailable.
		iShowRefCurve.setEnabled(pEnabled);
		iShowRefCurve.setSelected(pEnabled);
		// setSelected fires no action event, so Update is called here to sync the reference
		// sample.
		Update();
	}

	private void ShowOtherCurveChanged() {
		if (iShowOtherCurve.isSelected()) {
			iCurveName.setEnabled(true);
			iOtherCurveStroke.setEnabled(true);
			// Showing passes the current name to the document, and hiding passes null.
			iDocParent.setPassiveDgc((String)iCurveName.getSelectedItem());
		}
		else {
			iCurveName.setEnabled(false);
			iOtherCurveStroke.setEnabled(false);
			iDocParent.setPassiveDgc(null);
		}
	}

	private void CurveNameChanged() {
		iDocParent.setPassiveDgc((String)iCurveName.getSelectedItem());
	}

	private class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent pE) {
			Object source = pE.getSource();        
			// Events from the fit combo and flexible checkbox match no branch but still reach
			// iDocParent.Update().
			if      (source == iShowDotGainCurve)
				iDotGainStroke.setEnabled(iShowDotGainCurve.isSelected());
			else if (source == iShowCompCurve)
				iCompStroke.setEnabled(iShowCompCurve.isSelected());
			else if (source == iShowRefCurve)
				iRefStroke.setEnabled(iShowRefCurve.isSelected());
			else if (source == iShowPrintSim)
				iPrintStroke.setEnabled(iShowPrintSim.isSelected());
			else if (source == iShowPressSyncCurve)
				iPressSyncStroke.setEnabled(iShowPressSyncCurve.isSelected());
			iDocParent.Update();
		}
	}

	private class ShowOtherCurveListener implements ActionListener {
		public void actionPerformed(ActionEvent pE) {
			ShowOtherCurveChanged();
		}
	}

	private class CurveNameListener implements ActionListener {
		public void actionPerformed(ActionEvent pE) {
			// Name changes while hidden are ignored; the current name is sent when the checkbox is
			// ticked again.
			if (iShowOtherCurve.isSelected())
				CurveNameChanged();
		}
	}


	private class StrokePanel extends JPanel {
		protected BasicStroke iStroke;
		protected Color iColor;

		public StrokePanel(BasicStroke pS, Color pC) {
			super();
			iStroke = pS;
			iColor = pC;
		}

		/**
		 * Draws a mid-height line from x=5 to the right edge in the curve's stroke and colour,
		 * only while enabled, so a disabled sample is blank.
		 */
		public void paint(Graphics pG) {
			super.paint(pG);
			if (isEnabled()) {
				Graphics2D g = (Graphics2D)pG;
				g.setColor(iColor);
				g.setStroke(iStroke);
				g.drawLine(5, getHeight()/2, getWidth(), getHeight()/2);
			}
		}
	}
}
