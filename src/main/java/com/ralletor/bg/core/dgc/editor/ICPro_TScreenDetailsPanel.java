/*
 * Shows screen details for the current dot name and keeps an ICPro_TSambaFlexExpert in step with
 * two editable fields. update(context) decides from the dot name whether an expert is built.
 * refreshUI then copies the expert's dot name, actual ruling and minimum-dot size into the labels,
 * or shows dashes and disables the panel when there is no expert. Edits to resolution or minimum
 * dot pixels pass through listeners into the expert's setters, refresh the labels and fire
 * property changes with old and new values, as does toggling the FM range checkbox. saveToTextFile
 * writes the shown values as text.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ICPro_TScreenDetailsPanel extends BG_TGroup {
	public static final Color sHighlightColor = new Color(232, 239, 255);

	/**
	 * Pushes the typed resolution into the expert, which recomputes ruling, angle, dot size and
	 * transition points, then reports old and new values as "resolution". A parse failure, or no
	 * expert yet, ends in the catch before anything on screen changes.
	 */
	class ResolutionListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			double prevResolution;
			try {
				prevResolution = iSambaFlexExpert.setResolution(iNumberFormat.parse(iResolutionEdit.getText()).doubleValue());
				refreshUI();
				firePropertyChange("resolution", prevResolution, iSambaFlexExpert.getResolution());
			} catch (Exception e1) {
				System.out.println("Could not retrieve the resolution value from the edit field");
			}
		}
	};
	/**
	 * Same flow as the resolution listener for the minimum dot size; intValue drops any fraction,
	 * so a parsed 25.7 becomes 25.
	 */
	class MinDotListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			int prevMinDotSizeInPixels;
			try {
				prevMinDotSizeInPixels = iSambaFlexExpert.setMinDotSizeInPixels(iNumberFormat.parse(iMinDotPixelsEdit.getText()).intValue());
				refreshUI();
				firePropertyChange("minDotInPixels", prevMinDotSizeInPixels, iSambaFlexExpert.getMinDotSizeInPixels());
			} catch (Exception e1) {
				System.out.println("Could not retrieve the minimum dot value in pixels from the edit field");
			}
		}
	}
	class FMRangeListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The action fires after the box has toggled, so the previous state is taken as the
			// opposite of the current one.
			boolean prevFMHighlightingEnabled = !iShowFMRange.isSelected();
			iHighlightColorPatch.setEnabled(iShowFMRange.isSelected());
			firePropertyChange("FMHighlighting", prevFMHighlightingEnabled, iShowFMRange.isSelected());
		}
	}

	/**
	 * Swatch beside the FM range checkbox; when disabled, fill and border both take the system
	 * control colour so it blends into the background.
	 */
	class MyColorPatch extends JLabel {
		private Color iActiveColor = sHighlightColor;
		private Color iActiveBorderColor = Color.gray;
		private Color iPassiveColor = SystemColor.control;
		private Color iPassiveBorderColor = SystemColor.control;

		MyColorPatch() {
			setOpaque(true);
			setPreferredSize(new Dimension(18, 12));
			setMinimumSize(new Dimension(18, 12));
			setBackground(iActiveColor);
			setBorder(new LineBorder(iActiveBorderColor));
		}

		public void setEnabled(boolean b) {
			super.setEnabled(b);
			if (b){
				setBackground(iActiveColor);
				setBorder(new LineBorder(iActiveBorderColor));
			} else {
				setBackground(iPassiveColor);
				setBorder(new LineBorder(iPassiveBorderColor));
			}
		}
	}
	/**
	 * True for names starting with CS, SCR or HD, ignoring case. update then builds an expert for
	 * the screen.
	 */
	private boolean iCustomizedScreenMode = false;
	/**
	 * Shared by parsing of both edit fields and by formatting of ruling and micrometre values,
	 * with at most one decimal.
	 */
	private NumberFormat iNumberFormat;
	private DecimalFormat iResolutionFormat;
	private ICPro_TSambaFlexExpert iSambaFlexExpert; // Not instantiated until a screen is known
	private JLabel iResolutionLab;
	private JLabel iDotShapeLab;
	private JLabel iActualRulingLab;
	private JLabel iMinDotSizeLab;
	private BG_TNumericTextField iResolutionEdit;
	private JLabel iDotshapeName;
	private JLabel iActualRulingValue;
	private JPanel iMinDotFeedBackPanel;
	private BG_TNumericTextField iMinDotPixelsEdit;
	private JLabel iMinDotFeedBackLab;
	private JPanel iFMRangePanel;
	private JCheckBox iShowFMRange;
	private MyColorPatch iHighlightColorPatch;

	public ICPro_TScreenDetailsPanel(ICPro_TApplWindow icProApplWindow) {
		super(" " + Loc.translate("dgceditor.label.SAMBAFLEX_DETAILS") + " ");
		setLayout(new GridBagLayout());

		// formatting
		iNumberFormat = NumberFormat.getInstance();
		iNumberFormat.setMaximumFractionDigits(1);
		iResolutionFormat = new DecimalFormat();
		iResolutionFormat.setGroupingUsed(false);
		iResolutionFormat.setMaximumFractionDigits(1);

		// init the expert
		iSambaFlexExpert = null;

		// initialize
		iResolutionLab = new JLabel(Loc.translate("dgceditor.label.RESOLUTION"));
		iDotShapeLab = new JLabel(Loc.translate("dgceditor.label.DOTSHAPE"));
		iActualRulingLab = new JLabel(Loc.translate("dgceditor.label.ACTUAL_RULING"));
		iMinDotSizeLab = new JLabel(Loc.translate("dgceditor.label.MIN_DOT_SIZE"));

		// Resolution is bounded to 10–10000, shown without grouping separators, and starts at
		// 2400.
		iResolutionEdit = new BG_TNumericTextField((DecimalFormat) NumberFormat.getInstance());
		iResolutionEdit.setColumns(6);
		iResolutionEdit.setMinimumSize(iResolutionEdit.getPreferredSize());
		iResolutionEdit.setMargin(new Insets(0, 2, 0, 0));
		iResolutionEdit.setMin(10.);
		iResolutionEdit.setMax(10000.);
		iResolutionEdit.setFormat(iResolutionFormat);
		iResolutionEdit.setValue(2400);
		iResolutionEdit.addChangeListener(new ResolutionListener());

		iDotshapeName = new JLabel("-");
		iActualRulingValue = new JLabel("-");

		iShowFMRange = new JCheckBox(Loc.translate("dgceditor.label.SHOW_FM_RANGE"), true);
		iShowFMRange.setBorder(null);
		iShowFMRange.addActionListener(new FMRangeListener());
		iHighlightColorPatch = new MyColorPatch();

		iMinDotPixelsEdit = new BG_TNumericTextField((DecimalFormat) NumberFormat.getInstance());
		// Starts at the expert's default of 25 pixels, matching what a two-letter CS name yields.
		iMinDotPixelsEdit.setValue(ICPro_TSambaFlexExpert.sDefDotSizeInPixels);
		iMinDotPixelsEdit.setColumns(3);
		iMinDotPixelsEdit.addChangeListener(new MinDotListener());

		// The placeholder text sets the label's width, with the edit field's height, so the row
		// keeps its size when refreshUI swaps in real values.
		iMinDotFeedBackLab = new JLabel("xxx " + Loc.translate("dgceditor.unit.PPI") + " - xxx.x " + Loc.translate("dgceditor.unit.micrometer"));
		Dimension dim = new Dimension(iMinDotFeedBackLab.getPreferredSize().width, iMinDotPixelsEdit.getPreferredSize().height);
		iMinDotFeedBackLab.setPreferredSize(dim);
		iMinDotFeedBackLab.setMinimumSize(dim);

		LayoutOnPanel();

	}

	/**
	 * Labels use c2, the resolution field uses cTemp1, and c3 ends each row and takes the spare
	 * width, giving a two-column form.
	 */
	private void LayoutOnPanel() {
		iFMRangePanel = new JPanel(new GridBagLayout());
		GridBagConstraints c1 = new GridBagConstraints();
		c1.anchor = GridBagConstraints.WEST;
		iFMRangePanel.add(iShowFMRange, c1);
		c1.insets = new Insets(1, 2, 0, 0);
		c1.gridwidth = GridBagConstraints.REMAINDER;
		c1.weightx = 1.;
		iFMRangePanel.add(iHighlightColorPatch, c1);

		iMinDotFeedBackPanel = new JPanel(new GridBagLayout());
		iMinDotFeedBackPanel.setBorder(null);
		GridBagConstraints c4 = new GridBagConstraints();
		c4.anchor = GridBagConstraints.WEST;
		GridBagConstraints c5 = new GridBagConstraints();
		c5.anchor = GridBagConstraints.WEST;
		c5.gridwidth = GridBagConstraints.REMAINDER;
		c5.weightx = 1;
		c5.fill = GridBagConstraints.HORIZONTAL;
		iMinDotFeedBackPanel.add(iMinDotPixelsEdit,  c4);
		iMinDotFeedBackPanel.add(iMinDotFeedBackLab, c5);

		GridBagConstraints c2 = new GridBagConstraints();
		c2.anchor = GridBagConstraints.WEST;
		c2.insets = new Insets(5, 8, 0, 5);
		GridBagConstraints cTemp1 = (GridBagConstraints) c2.clone();
		cTemp1.insets = new Insets(5,0,0,2);
		GridBagConstraints c3 = new GridBagConstraints();
		c3.anchor = GridBagConstraints.WEST;
		c3.gridwidth = GridBagConstraints.REMAINDER;
		c3.insets = new Insets(5, 0, 0, 0);
		c3.weightx = 1;
		c3.fill = GridBagConstraints.HORIZONTAL;
		add(iResolutionLab, c2);
		add(iResolutionEdit, cTemp1);
		add(new JLabel(Loc.translate("dgceditor.unit.PPI")), c3);
		add(iDotShapeLab, c2);
		add(iDotshapeName, c3);
		add(iActualRulingLab, c2);
		add(iActualRulingValue, c3);
		add(iMinDotSizeLab, c2);
		add(iMinDotFeedBackPanel, c3);
		// The FM range row is indented to line up with the labels instead of the value column.
		c3.insets = new Insets(5, 8, 0, 0);
		add(iFMRangePanel, c3);
		c3.weighty = 1.;
		// An empty filler with vertical weight takes the leftover height, keeping the rows at the
		// top.
		add(new JPanel(), c3);
	}

	public void update(ICPro_TContext context) {

		String shortDot = context.getShortDot();
		// Prefixes are matched ignoring case, for example "scr" or "Hd"; each length check comes
		// first so a one-letter name fails the test instead of throwing from substring.
		if (   (shortDot.length() >= 2 && shortDot.substring(0,2).equalsIgnoreCase("CS"))
			|| (shortDot.length() >= 3 && shortDot.substring(0,3).equalsIgnoreCase("SCR"))
			|| (shortDot.length() >= 2 && shortDot.substring(0,2).equalsIgnoreCase("HD"))) iCustomizedScreenMode = true;
		else iCustomizedScreenMode = false;
		if (iCustomizedScreenMode){
			try {
				// For CS names the expert replaces dotSizeInPixels with a size taken from the name
				// (25 for a bare "CS", otherwise the digits after CS, minus a trailing H). Any
				// parse or construction failure leaves no expert.
				double resolution = iNumberFormat.parse(iResolutionEdit.getText()).doubleValue();
				int dotSizeInPixels = iNumberFormat.parse(iMinDotPixelsEdit.getText()).intValue();
				iSambaFlexExpert = new ICPro_TSambaFlexExpert(context.getShortDot(), resolution, dotSizeInPixels, context.getLpi(), context.getAngle());
			} catch (Exception e){
				System.out.println("Could not retrieve the resolution or minimum dot value from the edit fields");
				iDotshapeName.setText(context.getShortDot());
				iSambaFlexExpert = null;
			}
		} else {
			iDotshapeName.setText(context.getShortDot());
			iSambaFlexExpert = null;
		}

		refreshUI();
	}

	private void refreshUI() {
		if (iSambaFlexExpert == null) {
			iDotshapeName.setText("-");
			iActualRulingValue.setText("-");
			iMinDotPixelsEdit.setVisible(false);
			iMinDotFeedBackLab.setText("-");
			setEnabled(false);
		} else {
			iDotshapeName.setText(iSambaFlexExpert.getShortDot());
			// For CS names the ruling is snapped to the 4000 ppi table: requesting 150 at 2400 ppi
			// gives 150/2400*4000 = 250, nearer 256 than 240, so 256/4000*2400 = 153.6 is shown.
			iActualRulingValue.setText(iNumberFormat.format(iSambaFlexExpert.getActualLpi()) + " " + Loc.translate("dgceditor.unit.LPI"));
			iMinDotPixelsEdit.setValue(iSambaFlexExpert.getMinDotSizeInPixels());
			// The expert clears this flag for CS names, so the pixel field is editable only for
			// SCR and HD names; for CS names the fixed pixel count is written into the label.
			if (iSambaFlexExpert.isCustomizedScreen()){
				iMinDotPixelsEdit.setVisible(true);
				iMinDotFeedBackLab.setText(" " + Loc.translate("dgceditor.unit.PIXELS") + " - "
						   + iNumberFormat.format(iSambaFlexExpert.getMinDotSizeInMicroMeter()) + " " + Loc.translate("dgceditor.unit.MICROMETER"));
			} else {
				// Micrometres are sqrt(pixels)*25400/resolution: 25 pixels at 2400 ppi gives
				// 5*25400/2400 ≈ 52.9.
				iMinDotFeedBackLab.setText(iNumberFormat.format(iSambaFlexExpert.getMinDotSizeInPixels()) + " " + Loc.translate("dgceditor.unit.PIXELS") + " - "
					+ iNumberFormat.format(iSambaFlexExpert.getMinDotSizeInMicroMeter()) + " " + Loc.translate("dgceditor.unit.MICROMETER"));
				iMinDotPixelsEdit.setVisible(false);
			}
			setEnabled(true);
		}
	}
	public void setEnabled(final boolean enable) {
		super.setEnabled(enable);
		setTitleEnabled(enable);
		// The pixel field and its label sit inside a nested panel, so their state is set
		// separately from the direct children.
		Component[] comps = iMinDotFeedBackPanel.getComponents();
		for (int i=0; i<comps.length; i+=1) comps[i].setEnabled(enable);
		comps = getComponents();
		for (int i=0; i<comps.length; i+=1) comps[i].setEnabled(enable);
		// The swatch is lit only when the panel is enabled and the FM range box is ticked.
		iShowFMRange.setEnabled(enable);
		if (enable && iShowFMRange.isSelected()) iHighlightColorPatch.setEnabled(true);
		else iHighlightColorPatch.setEnabled(false);
	}


	public final ICPro_TSambaFlexExpert getSambaFlexExpert(){
		return iSambaFlexExpert;
	}

	public void saveToTextFile (PrintWriter pw){
		// refreshUI disables the panel whenever there is no expert, so nothing is written for
		// non-matching dot names.
		if (!isEnabled()) return;
		String tempString = Loc.translate("dgceditor.label.SAMBAFLEX_DETAILS").replace(' ','_');
		pw.println (tempString + ":"); pw.println("");

		// Spaces in each label become underscores, so each line reads as one key, a space, then
		// the value.
		pw.println("\t" + iResolutionLab.getText().replace(' ','_') + " " + iResolutionEdit.getValue() + " ppi");
		pw.println("\t" + iDotShapeLab.getText().replace(' ', '_') + " " + iDotshapeName.getText());
		pw.println("\t" + iActualRulingLab.getText().replace(' ', '_') + " " + iActualRulingValue.getText());
		pw.print("\t" + iMinDotSizeLab.getText().replace(' ', '_') + " ");
		// Only the editable case prints the pixel value here; otherwise the feedback label already
		// starts with it.
		if (iSambaFlexExpert != null && iSambaFlexExpert.isCustomizedScreen()) pw.print(iMinDotPixelsEdit.getValue());
		pw.println(iMinDotFeedBackLab.getText());
		pw.println("");
	}
}
