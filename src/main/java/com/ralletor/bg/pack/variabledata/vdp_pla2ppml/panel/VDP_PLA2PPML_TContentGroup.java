/*
 * A titled panel with two mutually exclusive radio buttons that edits the model's
 * VDP_VARIABLE_GRID option: the "static" button writes 0 and the "variable" button writes 1. A
 * click reaches actionPerformed, which writes the option. update reads the value back, with 1 as
 * the default, and selects the matching button. The buttons are enabled only while the model's
 * grid index is zero or more, and a "GridIdx" property change re-runs update.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class VDP_PLA2PPML_TContentGroup extends JPanel implements VDP_PLA2PPML_IOptionNames, ActionListener, PropertyChangeListener {

    protected VDP_PLA2PPML_IOptionsEx iModel;
    protected JRadioButton          iButton1;
    protected JRadioButton          iButton2;
    protected ButtonGroup           iButtonGroup;

    public VDP_PLA2PPML_TContentGroup(VDP_PLA2PPML_IOptionsEx iModel_i) {
        iModel = iModel_i;
        BuildControls();
        LayoutControls();
    }

    protected void BuildControls() {
        iButton1 = new JRadioButton(Loc.translate("vdp_pla2ppml.StaticGrid"));
        // actionPerformed maps the command "variable" to 1 and any other command to 0, so these
        // strings must stay in step with that test.
        iButton1.setActionCommand("static");
        iButton1.addActionListener(this);
        iButton2 = new JRadioButton(Loc.translate("vdp_pla2ppml.VariableGrid"));
        iButton2.setActionCommand("variable");
        iButton2.addActionListener(this);
        // The group makes selecting one button deselect the other.
        iButtonGroup = new ButtonGroup();
        iButtonGroup.add(iButton1);
        iButtonGroup.add(iButton2);
    }

    protected void LayoutControls() {
        JPanel        p = new JPanel();
        GridBagConstraints constr;

        p.setLayout(new GridBagLayout());
        constr = new GridBagConstraints();
        constr.gridy      = 0;
        constr.gridx      = 0;
        // Only a 4-pixel left inset, so the buttons sit slightly indented inside the titled
        // border.
        constr.insets     = new Insets(0, 4, 0, 0);
        constr.anchor     = GridBagConstraints.NORTHWEST;
        constr.fill       = GridBagConstraints.NONE;
        constr.weightx    = 0;
        p.add(iButton1, constr);
        constr.gridy++;
        p.add(iButton2, constr);
        // The filler goes in column 1 of the second row with weightx 1, so it takes all spare
        // width and keeps both buttons pinned to the left.
        constr.gridx++;
        constr.weightx    = 1;
        p.add(new JPanel(), constr);
        
        // Clearing first means a repeated layout call does not add the inner panel twice.
        removeAll();
        setLayout(new BorderLayout());
        // The title is wrapped around whatever border the panel already has, not in place of it.
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Loc.translate("vdp_pla2ppml.GridContent")),
                    getBorder()));
        add(p);
    }

    public void update() {
        if (iModel.getGridIdx() >= 0) {
            // Any nonzero value selects the variable button: 0 selects iButton1, while 1 or 5
            // selects iButton2.
            int value = ((BG_TUInt32)iModel.getOptionDefault("VDP_VARIABLE_GRID", new BG_TUInt32(1L))).intValue();
            iButton1.setEnabled(true);
            iButton1.setSelected(value == 0);
            iButton2.setEnabled(true);
            iButton2.setSelected(value != 0);
        }
        else {
            iButton1.setEnabled(false);
            iButton1.setSelected(false);
            iButton2.setEnabled(false);
            iButton2.setSelected(false);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        // Only this panel's own two buttons may write the option.
        if ((evt.getSource() == iButton1) || (evt.getSource() == iButton2)) {
            iModel.setOption("VDP_VARIABLE_GRID", new BG_TUInt32(
                    evt.getActionCommand().equals("variable") ? 1L : 0L));
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("GridIdx")) {
            update();
        }
    }
}
