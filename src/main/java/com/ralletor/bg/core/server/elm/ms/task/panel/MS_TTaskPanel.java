/*
 * Options panel that binds a milestone name combo box and two check boxes to an MS_TTaskModel. The
 * constructor builds the layout and controls. The "Confirm" and "Create" boxes are tied to the
 * model, and the combo starts empty. update() loads the milestone definitions from the model's
 * milestone proxy on its first call, refreshes both boxes and selects the name stored under
 * "MSName". Choosing an entry in the combo writes that name back to "MSName", the option that
 * OKToLaunch checks.
 */
package com.ralletor.bg.core.server.elm.ms.task.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.statusdef.SD_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class MS_TTaskPanel extends TGF_TAbstractOptionsPanel
{
    private MS_TTaskModel iModel;

    private MS_TNameWrapper[] iMilestoneDefinitions;

    private SD_TComboBox iMilestone;

    private TGC_TCheckBox iAutoConfirmMilestone;

    private TGC_TCheckBox iAutoCreateMilestone;

    /**
     * Registration failures are printed only, so the panel can still be built.
     */
    static
    {
        try
        {
            Loc.addDatabase("msnames");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public MS_TTaskPanel()
    {
        super(new MS_TTaskModel());

        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        // The cast relies on getModel returning the MS_TTaskModel passed to super.
        iModel = (MS_TTaskModel)super.getModel();

        // The combo starts with no definitions; update fills it from the proxy.
        iMilestone = new SD_TComboBox(new MS_TNameWrapper[0]);
        // Each box is created with the model and an option key, then set checked explicitly, so
        // both start checked.
        iAutoConfirmMilestone = new TGC_TCheckBox(iModel,
                                                  Loc.translate("mstask.check.confirmauto"),
                                                  "Confirm",
                                                  false);
        iAutoConfirmMilestone.setSelected(true);
        iAutoCreateMilestone = new TGC_TCheckBox(iModel,
                                                 Loc.translate("mstask.check.create"),
                                                 "Create",
                                                 false);
        iAutoCreateMilestone.setSelected(true);

        // One group is shared by all three containers.
        TGC_TParameterGroup group = new TGC_TParameterGroup(true);

        setLayout(new BG_TPageBoxLayout());
        add(new JLabel(Loc.translate("mstask.lab.name")), "Horizontal");
        add(new TGC_TParameterContainer(group, iMilestone, "     "));

        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(group, iAutoCreateMilestone));
        add(new TGC_TParameterContainer(group, iAutoConfirmMilestone));

        // The listener is attached last, so building the panel does not write "MSName".
        iMilestone.addActionListener(new MilestoneActionHandler());
    }

    public void update()
    {
        // The helper never returns null, so the fetch runs once per panel; an empty result is kept
        // too and not fetched again.
        if (iMilestoneDefinitions == null)
        {
            iMilestoneDefinitions = getMilestoneDefinitions(iModel.GetProxyProvider()
                                                                  .getMilestoneProxy());
            iMilestone.setDefinitions(iMilestoneDefinitions);
        }

        iAutoConfirmMilestone.update();
        iAutoCreateMilestone.update();

        Object msname = iModel.getOption("MSName");
        // With no stored name the first entry, if any, is selected. A stored value that is not a String
        // leaves the selection unchanged.
        if (msname == null)
        {
            if (iMilestone.getModel().getSize() > 0)
                iMilestone.setSelectedIndex(0);
        }
        else if (msname instanceof String)
        {
            iMilestone.setSelectedName((String)msname);
        }
    }

    private class MilestoneActionHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent action)
        {
            if (iModel == null) {
                return ;
            }

            String msname = iMilestone.getSelectedName();
            // When nothing is selected, the first entry is chosen and shown, so "MSName" receives
            // that entry's name instead of null.
            if (msname == null) {
                msname = iMilestone.getModel().getElementAt(0)
                            .getName();
                iMilestone.setSelectedName(msname);
            }

            iModel.setOption("MSName", msname);
        }
    }

    /**
     * Asks the proxy for definitions with the argument 1. Any exception is printed and leaves the
     * empty array. The finally block replaces a null result with an empty array, so callers always
     * get a non-null array.
     */
    private static MS_TNameWrapper[] getMilestoneDefinitions(MS_TProxy proxy)
    {
        MS_TNameWrapper[] milestones = new MS_TNameWrapper[0];
        try
        {
            milestones = proxy.GetMilestoneDefinitions((short)1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (milestones == null) {
                milestones = new MS_TNameWrapper[0];
            }
        }

        return milestones;
    }
}
