/*
 * Provides a Swing editor for one ICPro_TContext: CT/LW radio buttons, an ink selector, a
 * dot-shape combo, and numeric ruling and angle fields. Each widget listener snapshots the context
 * with clone, writes the widget's new value into the live context, and fires a "context" property
 * change from the old snapshot to the same live object. update pushes the context's values back
 * into the widgets. saveToTextFile writes the current widget values as text lines.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ICPro_TContextPanel extends JPanel {
	
	// Static attributes
	private static NumberFormat sNumberFormat;
	
	// Instance attributes
	
	private ICPro_TApplWindow iApplParent;
	
	/**
	 * This one live instance is handed out by getContext and used as the new value of every
	 * "context" event, so listeners see later edits through it.
	 */
	private ICPro_TContext iContext;
	
	private JLabel iDotshapeLabel;
	private JLabel iRulingLabel;
	private JLabel iLpiLabel;
	private JLabel iAngleLabel;
	private JLabel iDegreesSymbolLabel;
	
	private ICPro_TDotshapeCombo iDotshapeCombo;
	private BG_TNumericTextField iLpiEdit;
	private BG_TNumericTextField iAngleEdit;

	private JRadioButton iCTButton;
	private JRadioButton iLWButton;
	
	private ICPro_TInksPanel iInksPanel;
	
	// Construction

	public ICPro_TContextPanel(ICPro_TApplWindow theApplParent)
	{
		super(new GridBagLayout());
		
		iApplParent = theApplParent;
		// The format follows the default locale and is reassigned by every panel constructor;
		// update uses it to turn numbers into field text.
		sNumberFormat = NumberFormat.getInstance();
		
		iContext = new ICPro_TContext();
		
		iDotshapeLabel = new JLabel(Loc.translate("dgceditor.label.previewCurves.DotShape") + ":");
		iRulingLabel = new JLabel(Loc.translate("dgceditor.label.previewCurves.Ruling") + ":");
		iLpiLabel = new JLabel("lpi");
		iAngleLabel = new JLabel(Loc.translate("dgceditor.label.previewCurves.Angle") + ":");
		iDegreesSymbolLabel = new JLabel("\u00b0");
		iCTButton = new JRadioButton(Loc.translate("dgceditor.label.previewCurves.Images"));
		iCTButton.setSelected(true);
		iCTButton.setBorder(null);
		iLWButton = new JRadioButton(Loc.translate("dgceditor.label.previewCurves.Linework"));
		iLWButton.setSelected(false);
		iLWButton.setBorder(null);
		
		CT_LWListener ctListener = new CT_LWListener();
		// A button ChangeListener is told of every ButtonModel change, such as rollover or press,
		// not only selection changes, and each of those notifications fires a context event.
		iCTButton.addChangeListener(ctListener);
		iLWButton.addChangeListener(ctListener);
		ButtonGroup ctGroup = new ButtonGroup();
		ctGroup.add(iCTButton);
		ctGroup.add(iLWButton);
		
		iInksPanel = new ICPro_TInksPanel(iApplParent.GetInkInfoInterface(), true);
		iInksPanel.setSelectedInk(null);
		iInksPanel.addPropertyChangeListener("ink", new InkListener());
		
		iDotshapeCombo = new ICPro_TDotshapeCombo();
		// The initial widget values ("R", 120 lpi, 7.5 degrees, CT selected) match the defaults of
		// the new ICPro_TContext, so the widgets and the context agree before any update.
		iDotshapeCombo.setSelectedItem("R");
		iDotshapeCombo.addItemListener(new DotshapeListener());

		// The cast assumes the default-locale NumberFormat is a DecimalFormat; any other class
		// would throw ClassCastException here.
		iLpiEdit = new BG_TNumericTextField((DecimalFormat)NumberFormat.getInstance());
		iLpiEdit.setColumns(6);
		iLpiEdit.setMargin(new Insets(0, 2, 0, 0));
		iLpiEdit.setMinimumSize(iLpiEdit.getPreferredSize());
		iLpiEdit.setMin(10.0);
		iLpiEdit.setValue(120);
		iLpiEdit.addChangeListener(new LpiListener());
		
		iAngleEdit = new BG_TNumericTextField((DecimalFormat)NumberFormat.getInstance());
		iAngleEdit.setColumns(6);
		iAngleEdit.setMargin(new Insets(0, 2, 0, 0));
		iAngleEdit.setMinimumSize(iAngleEdit.getPreferredSize());
		iAngleEdit.setMin(0.0);
		// The angle is limited to 0..180 and the ruling has only a lower bound of 10.
		iAngleEdit.setMax(180.0);
		iAngleEdit.setValue(7.5);
		iAngleEdit.addChangeListener(new AngleListener());
		
		LayoutOnPanel();
	}

	// Layout

	private void LayoutOnPanel()
	{
		JPanel ctPanel = new JPanel(new GridBagLayout());
		GridBagConstraints ctConstraints = new GridBagConstraints();
		ctConstraints.gridwidth = GridBagConstraints.REMAINDER;
		ctConstraints.anchor = GridBagConstraints.WEST;
		ctConstraints.fill = GridBagConstraints.HORIZONTAL;
		ctConstraints.insets = new Insets(0, 0, 5, 0);
		JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
		separator.setMinimumSize(separator.getPreferredSize());
		// With REMAINDER gridwidth, each button and the separator takes a row of its own.
		ctPanel.add(iCTButton, ctConstraints);
		ctPanel.add(iLWButton, ctConstraints);
		ctPanel.add(separator, ctConstraints);

		JPanel angnrdPanel = new JPanel(new GridBagLayout());
		GridBagConstraints angnrdConstr1 = new GridBagConstraints();
		angnrdConstr1.anchor = GridBagConstraints.WEST;
		angnrdConstr1.insets = new Insets(0, 0, 5, 1);
		GridBagConstraints angnrdConstr2 = (GridBagConstraints)angnrdConstr1.clone();
		angnrdConstr2.insets = new Insets(0, 0, 5, 0);
		GridBagConstraints angnrdConstr3 = (GridBagConstraints)angnrdConstr1.clone();
		// On each row the dot-shape combo takes this constraint: it ends the row, takes the spare
		// width and fills it, while the numeric fields use constr2 and are followed by their unit
		// label.
		angnrdConstr3.gridwidth = GridBagConstraints.REMAINDER;
		angnrdConstr3.insets = new Insets(0, 0, 5, 0);
		angnrdConstr3.weightx = 1.0;
		angnrdConstr3.fill = GridBagConstraints.HORIZONTAL;
		GridBagConstraints angnrdConstr4 = new GridBagConstraints();
		angnrdConstr4.anchor = GridBagConstraints.WEST;
		// The unit labels ("lpi" and the degree sign) end their rows with a 2-pixel gap to the
		// left.
		angnrdConstr4.gridwidth = GridBagConstraints.REMAINDER;
		angnrdConstr4.insets = new Insets(0, 2, 5, 0);
		angnrdPanel.add(iDotshapeLabel, angnrdConstr1);
		angnrdPanel.add(iDotshapeCombo, angnrdConstr3);
		angnrdPanel.add(iRulingLabel, angnrdConstr1);
		angnrdPanel.add(iLpiEdit, angnrdConstr2);
		angnrdPanel.add(iLpiLabel, angnrdConstr4);
		angnrdPanel.add(iAngleLabel, angnrdConstr1);
		angnrdPanel.add(iAngleEdit, angnrdConstr2);
		angnrdPanel.add(iDegreesSymbolLabel, angnrdConstr4);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(5, 0, 0, 0);
		constraints.weightx = 1.0;
		add(ctPanel, constraints);
		// Fill is switched on only after ctPanel has been added, so the radio-button block keeps
		// its preferred width while the inks and settings panels stretch.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(iInksPanel, constraints);
		add(angnrdPanel, constraints);
	}

	// Update

	public void update() {
		iLpiEdit.setText(sNumberFormat.format(iContext.getLpi()));
    	iAngleEdit.setText(sNumberFormat.format(iContext.getAngle()));
    	iDotshapeCombo.setSelectedItem(iContext.getShortDot());
    	// Any value other than sCT selects the LW button.
    	if (iContext.getCT_LW() == ICPro_TContext.sCT) {
			iCTButton.setSelected(true);
			iLWButton.setSelected(false);
    	} else {
			iCTButton.setSelected(false);
			iLWButton.setSelected(true);
    	}
		// The ink is rebuilt from the context's stored book and name, so the inks panel shows the
		// context's ink rather than a previous selection.
		Cms_TInk ink = new Cms_TInk(true, iContext.getInkBook(), iContext.getInkName(), "calibrator");
		iInksPanel.setSelectedInk(ink);
	}

	// Attributes
	
	public ICPro_TContext getContext() {
		return iContext;
	}
	
	// Saving
	
	public void saveToTextFile(PrintWriter pw) {
		
		if(iCTButton.isSelected())
			pw.println("\t"+iCTButton.getText());
		else
			pw.println("\t"+iLWButton.getText());
		
		iInksPanel.saveToTextFile(pw);
		
		// Spaces in the label are replaced by underscores so the label reads as one token. For
		// example, a label "Dot shape:" with dot R writes "Dot_shape: R".
		pw.println("\t"+iDotshapeLabel.getText().replace(" ", "_") + " " + iDotshapeCombo.getSelectedItem());
		
		pw.println("\t"+iRulingLabel.getText().replace(" ", "_") + " " + iLpiEdit.getValue() + " " + iLpiLabel.getText());
		
		// No space separates the angle value from the degree sign, while the ruling line above
		// puts a space before "lpi".
		pw.println("\t"+iAngleLabel.getText().replace(" ", "_") + " " + iAngleEdit.getValue() + iDegreesSymbolLabel.getText());
		
	}
	
	// Contained classes for listening to widgets on this panel
	
	class CT_LWListener implements ChangeListener 
	{
		public void stateChanged(ChangeEvent e) {
			// The clone must be taken before the setter runs, so that the event's old value holds
			// the previous settings. Because ICPro_TContext does not override equals, the clone
			// and the live object never compare equal, and the event is always delivered.
			ICPro_TContext oldContext = (ICPro_TContext)iContext.clone();
			if (iCTButton.isSelected()) {
				iContext.setCT_LW(ICPro_TContext.sCT);
			} else {
				iContext.setCT_LW(ICPro_TContext.sLW);
			}
			firePropertyChange("context", oldContext, iContext);
		}
	}

	class DotshapeListener implements ItemListener 
	{
		public void itemStateChanged(ItemEvent e) {
			ICPro_TContext oldContext = (ICPro_TContext)iContext.clone();
			iContext.setShortDot((String)iDotshapeCombo.getSelectedItem());
			firePropertyChange("context", oldContext, iContext);
		}
	}

	class LpiListener implements ChangeListener 
	{
		public void stateChanged(ChangeEvent e) {
			ICPro_TContext oldContext = (ICPro_TContext)iContext.clone();
			// The field's value is cast to Number and stored as a double.
			Number number = (Number)iLpiEdit.getValue();
			iContext.setLpi(number.doubleValue());
			firePropertyChange("context", oldContext, iContext);
		}
	}

	class AngleListener implements ChangeListener 
	{
		public void stateChanged(ChangeEvent e) {
			ICPro_TContext oldContext = (ICPro_TContext)iContext.clone();
			Number number = (Number)iAngleEdit.getValue();
			iContext.setAngle(number.doubleValue());
			firePropertyChange("context", oldContext, iContext);
		}
	}

	class InkListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e) {
			ICPro_TContext oldContext = (ICPro_TContext)iContext.clone();
			Cms_TInk ink = iInksPanel.getSelectedInk();
			// Book and name are both copied from the ink the inks panel currently reports as
			// selected.
			iContext.setInkBook(ink.getBGInkBookName());
			iContext.setInkName(ink.getBGInkName());
			firePropertyChange("context", oldContext, iContext);
		}
	}
	
}
