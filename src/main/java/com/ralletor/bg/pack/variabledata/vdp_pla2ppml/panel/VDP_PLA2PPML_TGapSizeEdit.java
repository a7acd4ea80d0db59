/*
 * A compound editor for a gap size: a numeric field bound to one model option and a unit combo box
 * bound to another. It chooses among Rows, Frames, Meters and Feet. It turns on change events for
 * the unit option and listens for them, so picking a unit changes the numeric field's fraction
 * digits: none for Rows and Frames, up to three for Meters and Feet. update reads both options
 * with defaults, then refreshes the combo box and the field. setSizeDefault only changes the
 * default used by later update calls.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

public class VDP_PLA2PPML_TGapSizeEdit extends JPanel implements PropertyChangeListener {

    /**
     * The three static tables run in parallel by index: sUnitsModel holds the values stored in the
     * option, sUnits the matching localised labels, and sFractDigits the maximum decimals for each
     * unit. Reordering one table without the others breaks the lookup in updateEdit.
     */
    protected static Vector sUnitsModel = new Vector(4);
    protected static String[] sUnits;
    protected static int[] sFractDigits;

    static {
        sUnitsModel.addElement("Rows");
        sUnitsModel.addElement("Frames");
        sUnitsModel.addElement("Meters");
        sUnitsModel.addElement("Feet");
        sUnits = new String[4];
        sUnits[0] = Loc.translate("vdp_pla2ppml.units.Rows");
        sUnits[1] = Loc.translate("vdp_pla2ppml.units.Frames");
        sUnits[2] = Loc.translate("vdp_pla2ppml.units.Meters");
        sUnits[3] = Loc.translate("vdp_pla2ppml.units.Feet");
        sFractDigits = new int[4];
        sFractDigits[0] = 0;
        sFractDigits[1] = 0;
        sFractDigits[2] = 3;
        sFractDigits[3] = 3;
    }

    protected VDP_PLA2PPML_IOptionsEx iModel;
    protected String                iSizeOptionName;
    protected String                iUnitsOptionName;
    protected double                iSizeDefault;
    protected TGC_TNumericField        iEdit;
    protected TGC_TComboBox            iUnits;

    public VDP_PLA2PPML_TGapSizeEdit(VDP_PLA2PPML_IOptionsEx iModel_i, String sizeOptionName_i, String unitsOptionName_i) {
        iModel           = iModel_i;
        iSizeOptionName  = sizeOptionName_i;
        iUnitsOptionName = unitsOptionName_i;
        // A size of 1 is the default until setSizeDefault changes it.
        iSizeDefault     = 1.;
        BuildControls();
        LayoutControls();
    }

    protected void BuildControls() {
        iEdit = new TGC_TNumericField(iModel, iSizeOptionName, 4, Double.class);
        // Sizes are limited to the range 0 to one million, in whichever unit is selected.
        iEdit.setMin(0.);
        iEdit.setMax(1e6);
        iUnits = new TGC_TComboBox(iModel, iUnitsOptionName, sUnitsModel, sUnits);
        // Without enabling events for the unit option, the listener registered next would not be
        // told of unit changes, and the digit count would not follow the combo box.
        iModel.setFireEvent(iUnitsOptionName, true);
        iModel.addPropertyChangeListener(iUnitsOptionName, this);
    }

    protected void LayoutControls() {
        removeAll();
        Dimension s = iUnits.getPreferredSize();
        // The combo box is kept at least 90 pixels wide so its labels are not squeezed when the
        // panel is narrow.
        s.width = 90;
        iUnits.setMinimumSize(s);
        setLayout(new GridBagLayout());
        GridBagConstraints constr = new GridBagConstraints();
        constr.gridy    = 0;
        constr.gridx    = 0;
        constr.insets   = new Insets(0, 0, 0, 0);
        constr.anchor   = GridBagConstraints.NORTHWEST;
        constr.fill     = GridBagConstraints.BOTH;
        constr.weightx  = 1.;
        add(iEdit, constr);
        constr.gridx++;
        constr.insets   = new Insets(0, 4, 0, 0);
        add(iUnits, constr);
    }

    public void update() {
        // The results are discarded; the calls pass iSizeDefault and the first unit, Rows, as
        // defaults.
        iModel.getOptionDefault(iSizeOptionName, new Double(iSizeDefault));
        iModel.getOptionDefault(iUnitsOptionName, sUnitsModel.elementAt(0));
        iUnits.update();
        updateEdit();
    }

    protected void updateEdit() {
        String units = (String)iModel.getOptionDefault(iUnitsOptionName, sUnitsModel.elementAt(0));
        // Example: "Meters" is at index 2, so up to three decimals with at least one; "Rows" is at
        // index 0, giving none. An unlisted unit gives -1, and the field keeps its previous digit
        // settings.
        int idx = sUnitsModel.indexOf(units);
        if (idx >= 0) {
            iEdit.SetMaximumFractionDigits(sFractDigits[idx]);
            iEdit.SetMinimumFractionDigits(sFractDigits[idx] > 0 ? 1 : 0);
        }
        // The field is refreshed after the digit limits change, so the value is shown with the new
        // precision.
        iEdit.update();
    }

    public void setEnabled(boolean enabled) {
        iEdit.setEnabled(enabled);
        iUnits.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setSizeDefault(double sizeDefault_i) {
        iSizeDefault = sizeDefault_i;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only events for this editor's own unit option adjust the numeric field.
        if (evt.getPropertyName().equals(iUnitsOptionName)) {
            updateEdit();
        }
    }
}
