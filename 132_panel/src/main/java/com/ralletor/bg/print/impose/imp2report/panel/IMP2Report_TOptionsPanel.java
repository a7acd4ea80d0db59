/*
 * Builds an options panel with a units selector offering "mm" and "in" and a numeric decimals
 * field, both bound to one default options model under the keys Imp2RepUnits and
 * Imp2ReportUnitsDecimals. The static block registers the imp2report localization database, so the
 * constructor's translate calls can find their labels. The constructor creates the controls,
 * places them in a grid subpanel and then calls layoutOnPanel. That method pins the subpanel to
 * the top-left with heavily weighted filler panels. The panel listens to the model but ignores its
 * events.
 */
package com.ralletor.bg.print.impose.imp2report.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

public class IMP2Report_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener {
    // Install report database for localization
    static {
        Loc.addDatabase("imp2report");
    }
    private TGC_TComboBox iUnitsList;
    private TGC_TNumericField iUnitsDecimalsField;
    private TGC_TLabel iUnitsListLabel;
    private TGC_TLabel iUnitsDecimalsFieldLabel;
    private BG_TGridPanel panel_imp2rep;

    public IMP2Report_TOptionsPanel(){
        super(new TGF_TDefaultOptionsModel());
System.out.println("IMP2Report_TOptionsPanel::IMP2Report_TOptionsPanel");
        // This is the model handed to the superclass just above, read back through getModel; every
        // control below binds to this one instance.
        TGF_TDefaultOptionsModel model = (TGF_TDefaultOptionsModel)getModel();
        model.addPropertyChangeListener(this);
        // Units panel
        Vector vec = new Vector(2); vec.addElement("mm"); vec.addElement("in");
        // Display strings pair with vec by index (0 is "mm", 1 is "in"), so both arrays must keep
        // the same order and length.
        String localizedvec[] = new String[2];
        
        localizedvec[0] = Loc.translate("imp2report.task.panel.units.option.mm");
        localizedvec[1] = Loc.translate("imp2report.task.panel.units.option.in");
        
        iUnitsList = new TGC_TComboBox(model, 
                                        "Imp2RepUnits", vec, localizedvec);
        iUnitsDecimalsField = new TGC_TNumericField(model,
                                                    "Imp2ReportUnitsDecimals", 2, Integer.class);

        iUnitsListLabel = new TGC_TLabel(Loc.translate("imp2report.task.panel.units.label"));
        iUnitsDecimalsFieldLabel = new TGC_TLabel(Loc.translate("imp2report.task.panel.unitsdecimals.label"));

        panel_imp2rep = new BG_TGridPanel(17,2,false);

        // Row 0 holds the units label and combo, and row 1 the decimals label and field, with
        // labels in column 0 and controls in column 1.
        panel_imp2rep.add(0,0, iUnitsListLabel,GridBagConstraints.NORTHWEST,1);
        panel_imp2rep.add(0,1, iUnitsList,GridBagConstraints.NORTHWEST,1);
        panel_imp2rep.add(1,0, iUnitsDecimalsFieldLabel,GridBagConstraints.NORTHWEST,1);
        panel_imp2rep.add(1,1, iUnitsDecimalsField,GridBagConstraints.NORTHWEST,1);
        // Fixes the preferred size at what the four children just added produce, so this must
        // follow the add calls.
        panel_imp2rep.setPreferredSize(new Dimension(panel_imp2rep.getPreferredSize().width,panel_imp2rep.getPreferredSize().height));

        // Must come after panel_imp2rep is built, because layoutOnPanel adds it.
        layoutOnPanel();
    }

    public void layoutOnPanel()
    {
        // Layout
        // We'll use the GridBagLayout class to arrange the various components nicely.
        GridBagLayout gbag = new GridBagLayout();
        setLayout(gbag);
        GridBagConstraints gbc = new GridBagConstraints();

        {
            // Add (layout) the report panels
            // Layout report settings panels

            // Sub Panel :"report settings"
            gbc.fill = GridBagConstraints.NONE;
            // One constraints object is reused, so fill NONE set above and anchor WEST set below
            // carry over to both fillers.
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbag.setConstraints(panel_imp2rep, gbc);
            add(panel_imp2rep);

            // Sub Panel :"filler" row 2
            JPanel filler_v = new JPanel(gbag);
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.weightx = 1;
            // Against the subpanel's weighty of 1, this takes nearly all spare height: 1001 extra
            // pixels split 1000 to the filler and 1 to the subpanel's row, keeping the settings at
            // the top.
            gbc.weighty = 1000;
            gbag.setConstraints(filler_v, gbc);
            add(filler_v);

           // Sub Panel :"filler" col 3
            JPanel filler_h = new JPanel(gbag);
            gbc.gridx = 3;
            gbc.gridy = 0;
            // Same split sideways, so spare width goes to column 3 and the subpanel stays at the
            // left.
            gbc.weightx = 1000;
            gbc.weighty = 1;
            gbag.setConstraints(filler_h, gbc);
            add(filler_h);

        }
    }

    public void update() {
        System.out.println("IMP2Report_TOptionsPanel::update");
        // Only these two controls are bound to the model, so update forwards to both.
        iUnitsList.update();
        iUnitsDecimalsField.update();
    }

    /**
     * Registered on the model in the constructor, but no property change triggers any action here.
     */
    public void propertyChange(PropertyChangeEvent e) {
    }
}
