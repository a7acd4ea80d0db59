/*
 * Builds a settings panel with a captioned combo box bound to the options model under the key
 * "Action", offering two translated choices stored as the integers 1 and 3. The constructor loads
 * the translations, builds the choices, then lays out the controls; update re-syncs the combo box
 * after outside changes to the options.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;

public class JPChecker_TOptionsPanel
        extends TGF_TAbstractOptionsPanel
{
    /**
     * Field initializers run after the super constructor returns, so this already sees the model
     * passed to super and is set before the combo box is built.
     */
    private TGF_TDefaultOptionsModel iModel = (TGF_TDefaultOptionsModel)getModel();
    private TGC_TComboBox iCoB_Action;

    public JPChecker_TOptionsPanel()
            throws Exception
    {
        super(new TGF_TDefaultOptionsModel());

        // Add localization DB
        Loc.addDatabase("jpchecker");

        // The label and value lists are parallel: index 0 pairs the autocorrect label with 1, and
        // index 1 pairs the error label with 3.
        String[] strs = new String[2];
        Vector vec = new Vector(2);
        strs[0] = Loc.translate("jpchecker.action.autocorrect");
        vec.addElement(new Integer(1));
        strs[1] = Loc.translate("jpchecker.action.error");
        vec.addElement(new Integer(3));

        JLabel plJLbl = new JLabel(Loc.translate("jpchecker.caption.Action"));
        iCoB_Action = new TGC_TComboBox(iModel, "Action", vec, strs);

        setLayout(new GridBagLayout());
        GridBagConstraints grit = new GridBagConstraints();

        grit.gridx = 0;
        grit.gridy = 0;
        grit.anchor = GridBagConstraints.WEST;
        grit.fill = GridBagConstraints.NONE;
        grit.insets = new Insets(4, 4, 4, 4);
        add(plJLbl, grit);

        grit.gridx = 1;
        grit.weightx = 0.5;
        add(iCoB_Action, grit);

        // An empty filler in the next row and column takes all the extra space, keeping the label
        // and combo box in the top-left corner.
        grit.gridx = 2;
        grit.gridy = 1;
        grit.weighty = 1.0;
        grit.fill = GridBagConstraints.BOTH;
        add(new JLabel(), grit);
    }

    // wenn options extern veraendert werden, muessen die detail-felder aktualisiert werden!
    public void update()
    {
        // The combo box is the panel's only bound field, so it is the only one refreshed.
        iCoB_Action.update();
    }
}
