/*
 * Lets the user choose how to create a curve set: from a standard template, as a copy of an
 * existing set, or as an empty set. Three radio buttons in one group each come with a combo box
 * where needed. Picking a radio button enables only the combo it needs. Both combos are filled
 * from the curve set's lists of templates and of existing sets. The owning dialog calls
 * okButtonActionPerformed to get a code for the choice, then reads the matching combo through
 * getCurveSetStandard or getCurveSetExisting. The panel only reads from the curve set and changes
 * nothing in it.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A GUI for PS curveset manager.
 *
 */
class PS_CreateNewCurveSet extends JPanel {

	/** The PS Curve set object, contains all information */
	private PSC_TCurveSet mCurveSet;
	/**
	 * Creates new form PS_CreateNewCurveSet
	 */
	public PS_CreateNewCurveSet(PSC_TCurveSet curveSet) 
	{
		// Must be assigned before initComponents, which reads the template and existing-set lists
		// from it.
		mCurveSet = curveSet;
		initComponents();
	}

    /**
     * Callback
     */
private void optionStandardCurvesetSelected(ActionEvent evt) {
    // Choosing a standard template needs only the template combo, so the existing-set combo is
    // turned off.
    comboExistingCurvesets.setEnabled(false);
    comboStandardCurvesets.setEnabled(true);
}

/**
 * Callback
 */
private void optionExistingCurvesetSelected(ActionEvent evt) {
    // Mirrors the standard case: only the list of existing sets is usable.
    comboStandardCurvesets.setEnabled(false);
    comboExistingCurvesets.setEnabled(true);
}

/**
 * Callback
 */
private void jRadioButton3ActionPerformed(ActionEvent evt) {
    // An empty curve set needs no name, so both combos are disabled.
    comboStandardCurvesets.setEnabled(false);
    comboExistingCurvesets.setEnabled(false);
}

    /**
     * Return a code which curve set to add.
     * @return  1 = Standard, 2 = Existing, 3 = Empty. 
     **/
int okButtonActionPerformed() 
{
    // The button group allows only one selection, and the checks run in order: if neither the
    // standard nor the existing option is selected, the result is 3 (empty).
    int curveSetOption = 0;
    if ( optionStandardCurveset.isSelected() ) {
        curveSetOption = 1;
    } else 
    if ( optionExistingCurveset.isSelected() ) {
        curveSetOption = 2;
    } else {
        curveSetOption = 3;
    }
	return curveSetOption;
}

/**
 *  Return the selected name for standard logic.
 */
String getCurveSetStandard() 
{
    // Reads the template combo whatever its enabled state, so the caller should only use it when
    // the code is 1.
    return comboStandardCurvesets.getSelectedItem().toString();
}

/**
 *  Return the selected name for existing logic.
 */
String getCurveSetExisting() 
{
    // Reads the existing-set combo; the caller uses it when the code is 2.
    return comboExistingCurvesets.getSelectedItem().toString();
}

/**
 *  Callback - when cancel button is pressed.
 */
void cancelButtonActionPerformed() 
{
}


    /**
     * The three radio buttons and two combos are created in initComponents and read by the methods
     * above.
     */
    private JRadioButton optionStandardCurveset;
    private JComboBox<String> comboStandardCurvesets;
    private JRadioButton optionExistingCurveset;
    private JComboBox<String> comboExistingCurvesets;
    private JRadioButton optionEmptyCurveset;

    private void initComponents() {

        optionStandardCurveset = new JRadioButton();
        comboStandardCurvesets = new JComboBox<String>();
        optionExistingCurveset = new JRadioButton();
        comboExistingCurvesets = new JComboBox<String>();
        optionEmptyCurveset = new JRadioButton();
    
        // set state for some buttons
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(optionStandardCurveset);
        buttonGroup.add(optionExistingCurveset);
        buttonGroup.add(optionEmptyCurveset);
    
        // Disabled at the start to match the standard option, which is preselected below.
        comboExistingCurvesets.setEnabled(false);

        // A programmatic setSelected does not fire action events, and the listeners are added
        // afterwards anyway, so the combos' starting enabled state is set by hand above.
        optionStandardCurveset.setSelected(true);
        optionStandardCurveset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                optionStandardCurvesetSelected(evt);
            }
        });
    
        optionExistingCurveset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                optionExistingCurvesetSelected(evt);
            }
        });

        optionEmptyCurveset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The empty option reuses the handler that turns off both combos.
                jRadioButton3ActionPerformed(evt);
            }
        });

        // Localisation
        JLabel jLabel2 = new JLabel();
        jLabel2.setText(Loc.translate("dgceditor.prsync.newCurveDiag.chooseLbl"));
    
        optionStandardCurveset.setText(Loc.translate("dgceditor.prsync.newCurveDiag.stndSet"));
        optionExistingCurveset.setText(Loc.translate("dgceditor.prsync.newCurveDiag.existSet"));
        optionEmptyCurveset.setText(Loc.translate("dgceditor.prsync.newCurveDiag.emptySet"));
    
        // set data for existing curve sets:
        String [] curveSets = mCurveSet.getListOfPSCurveSets();
        String [] tmplCurveSets = mCurveSet.getListOfPSCurveSetTemplates();
        comboStandardCurvesets.setModel(new DefaultComboBoxModel<String>(tmplCurveSets));
        comboExistingCurvesets.setModel(new DefaultComboBoxModel<String>(curveSets));
        // With no existing sets, the "existing" option cannot be chosen, so getCurveSetExisting is
        // never called on an empty combo through that path.
        optionExistingCurveset.setEnabled(curveSets.length > 0);

        // Layout: row 1 holds the label across both columns, and rows 2 to 4 hold a radio button
        // in column 0 with its combo in column 1. A 20-pixel inset sits on the left of column 0
        // and on the right of column 1.
        setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The label gets the same 20-pixel left inset as the radio buttons, so it lines up with
        // them.
        gridBagConstraints.insets = new Insets(0, 20, 0, 0);
        add(jLabel2, gridBagConstraints);
    
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The radio column has no horizontal weight, so extra width goes to the combos, which have
        // weightx 1.0.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 20, 0, 0);
        add(optionStandardCurveset, gridBagConstraints);
    
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        add(comboStandardCurvesets, gridBagConstraints);
    
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 20, 0, 0);
        add(optionExistingCurveset, gridBagConstraints);
    
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        add(comboExistingCurvesets, gridBagConstraints);
    
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 20, 0, 0);
        // The empty option has no combo, so column 1 of row 4 stays empty.
        add(optionEmptyCurveset, gridBagConstraints);

    }

}
