package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Preference page pane shown in the preference dialog for job overview
 * specific things (i.e., the sensitive fields)
 *
 */
class PL_TJobOverviewPreferences extends JPanel
{
    private PL_TPreferenceModel iPrefModel;
    private JCheckBox[] iCBs;
    /**
     * Filled by Model2GUI. Save reads it, so Model2GUI must run before Save.
     */
    private Vector iPrevVal;

    /**
     * Creates this preference pane for the job overview.
     *
     * @param pPrefModel the preference model to which the changes must
     *			be reported back (via Save)
     */
    PL_TJobOverviewPreferences(PL_TPreferenceModel pPrefModel)
    {
        super(new GridBagLayout());
        this.setOpaque(false);

        iPrefModel = pPrefModel;
        JLabel Label = new JLabel(Loc.translate("p.jo.sensfield"));
        iCBs = new JCheckBox[4];
        iCBs[0] = new JCheckBox(Loc.translate("p.jo.orderid"));
        iCBs[1] = new JCheckBox(Loc.translate("p.jo.name"));
        iCBs[2] = new JCheckBox(Loc.translate("p.jo.projectid"));
        iCBs[3] = new JCheckBox(Loc.translate("p.jo.custref"));
        // The action commands hold the job column keys from J_IIF.sJobCols that are stored under
        // JO_FILTER.
        iCBs[0].setActionCommand(J_IIF.sJobCols[1]);
        iCBs[1].setActionCommand(J_IIF.sJobCols[3]);
        iCBs[2].setActionCommand(J_IIF.sJobCols[20]);
        iCBs[3].setActionCommand(J_IIF.sJobCols[13]);
        iCBs[0].setOpaque(false);
        iCBs[1].setOpaque(false);
        iCBs[2].setOpaque(false);
        iCBs[3].setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        // The label gets 10 px of extra top and bottom inset. The extra is removed afterwards so
        // the checkboxes stack closely, while the 10 px left inset stays for all rows.
        c.insets.left += 10;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top += 10;
        c.insets.bottom += 10;
        c.gridy = 0;
        add(Label, c);
        c.insets.top -= 10;
        c.insets.bottom -= 10;
        for (int defCBItr = 0; defCBItr < iCBs.length; defCBItr++)
        {
            c.gridy = defCBItr + 1;
            add(iCBs[defCBItr], c);
            iCBs[defCBItr].setSelected(false);
        }

        //add filler
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        // The weighted filler takes row 5 and absorbs the spare space, which keeps the rows at the
        // top left.
        c.gridy++;
        add(new JPanel(), c);
    }

    /**
     * Stores the changes in the preference model.
     *
     * @throws Exception if some problem occurs
     */
    void Save() throws Exception
    {
        Vector storeVec = new Vector(4);
        for (int saveItr = 0; saveItr < iCBs.length; saveItr++)
            if (iCBs[saveItr].isSelected())
            {
                storeVec.addElement(iCBs[saveItr].getActionCommand());
            }

        // An empty selection is stored as the first checkbox's column.
        if (storeVec.size() <= 0) //at least one has to be selected
            storeVec.addElement(iCBs[0].getActionCommand());

        /* Check if it is different then the initial value. If there is no difference then no actual save action is performed */
        boolean changed = false;

        // The comparison ignores order: the selection counts as unchanged when it has the same
        // size and contains every previous value.
        if (storeVec.size() != iPrevVal.size())
            changed = true;
        else
        {
            Object element;
            for (Iterator it = iPrevVal.iterator(); !changed && it.hasNext();)
            {
                element = it.next();
                if (!storeVec.contains(element))
                {
                    changed = true;
                    break;
                }
            }
        }

        if (changed)
            iPrefModel.SavePreference("JO_FILTER", storeVec);
    }

    /**
     * Displays the preferences
     *
     */
    void Model2GUI() throws Exception
    {
        iPrevVal = (Vector) iPrefModel.GetPreference("JO_FILTER");

        // Stored values with no matching checkbox are ignored. This only checks boxes and never
        // unchecks them, so a repeated call keeps the earlier selections.
        for (Iterator it = iPrevVal.iterator(); it.hasNext();)
        {
            String curModelVal = (String) it.next();
            for (int checkItr = 0; checkItr < iCBs.length; checkItr++)
                if (curModelVal.equals(iCBs[checkItr].getActionCommand()))
                {
                    iCBs[checkItr].setSelected(true);
                    break;
                }
        }
    }
}
