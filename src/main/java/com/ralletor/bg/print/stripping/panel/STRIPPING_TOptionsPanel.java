/*
 * The top-level stripping options panel: it creates one options model and shares it with a general
 * panel at the top and three tabbed sub-panels for sheets, assembly and other settings. When the
 * model reports a new stripping node number, check() reports an error if there are no nodes. It
 * enables the sheets and assembly tabs only when nodes exist and the matching list is non-empty.
 * update() runs check() and then refreshes each sub-panel in a fixed order, and launch() forwards
 * to each sub-panel.
 */
package com.ralletor.bg.print.stripping.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TJDFIcon;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class STRIPPING_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener
{
    /**
     * Field initializers run after the super constructor returns, so this cast reads getModel()
     * once the superclass holds the new options model.
     */
    private STRIPPING_TOptionsModel iModel = (STRIPPING_TOptionsModel) getModel();

    protected JTabbedPane iTabGroup;
    protected STRIPPING_TGeneralPanel iGeneralPanel;
    protected STRIPPING_TSheetsPanel iSheetsPanel;
    protected STRIPPING_TAssemblyPanel iAssemblyPanel;
    protected STRIPPING_TOtherPanel iOtherPanel;

    public STRIPPING_TOptionsPanel()
    {
        super(new STRIPPING_TOptionsModel());
        iModel.addPropertyChangeListener(this);
        // The localization databases are added before any sub-panel is built, because the
        // sub-panel constructors already translate keys.
        Loc.addDatabase("imptgc");
        Loc.addDatabase("stripping");

        iTabGroup = new JTabbedPane();

        iGeneralPanel = new STRIPPING_TGeneralPanel(iModel);
        iSheetsPanel = new STRIPPING_TSheetsPanel(iModel);
        iAssemblyPanel = new STRIPPING_TAssemblyPanel(iModel);
        iOtherPanel = new STRIPPING_TOtherPanel(iModel);
        layoutOnPanel();
    }

    private void layoutOnPanel()
    {
        JPanel lPanel;
        lPanel = new JPanel(new BorderLayout());
        lPanel.setBorder(new EmptyBorder(5,5,5,5));
        lPanel.add("Center",iSheetsPanel);
        // The tab indices are 0 for sheets, 1 for assembly and 2 for other, and check() depends on
        // this order.
        iTabGroup.addTab(Loc.translate("stripping.tab.sheets"),lPanel);

        lPanel = new JPanel(new BorderLayout());
        lPanel.setBorder(new EmptyBorder(5,5,5,5));
        lPanel.add("Center",iAssemblyPanel);
        iTabGroup.addTab(Loc.translate("stripping.tab.assembly"),lPanel);

        lPanel = new JPanel(new BorderLayout());
        lPanel.setBorder(new EmptyBorder(5,5,5,5));
        lPanel.add("Center",iOtherPanel);
        iTabGroup.addTab(Loc.translate("stripping.tab.other"),lPanel);

        setLayout(new BorderLayout(6, 6));


        add("North",iGeneralPanel);
        add("Center",iTabGroup);

        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());

        JLabel jdflogo = new JLabel(BG_TJDFIcon.getIcon());
        jdflogo.setBorder(new EmptyBorder(5,5,5,5));

        p.add("West",jdflogo);

        add("South",p);
    }

    /*********************************************************************************
     * For updating the panels in case certain model-slots get updated
     ********************************************************************************/
    public void propertyChange(PropertyChangeEvent evt)
    {
        String lType = evt.getPropertyName();
        try
        {
            if (lType.equals("StrippingNodeNumber"))
            {
                check();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void check()
    {
        // Do checks
        Vector lNodes =  iModel.getStrippingNodes();
        // The error is shown, but the checks go on, so both data tabs then end up disabled.
        if (lNodes.size() <= 0)
        {
             Msg.error(this,"stripping.error.NoStrippingNodesFound");
        }
        Vector lSheets = iModel.getSheets();
        boolean lEnableSheets = (lNodes.size() > 0) && (lSheets != null) && !lSheets.isEmpty();
        iTabGroup.setEnabledAt(0,lEnableSheets);
        Vector lAssemblies =  iModel.getAssemblies();
        boolean lEnableAssemblies = (lNodes.size() > 0) && (lAssemblies != null) && !lAssemblies.isEmpty();
        iTabGroup.setEnabledAt(1,lEnableAssemblies);
        // If no tab is selected, tab 0 is tested instead. When the tested tab has just been
        // disabled, selection jumps to the other tab, which check() never disables. For example,
        // an empty sheets list while the sheets tab is selected switches to the other tab.
        int lSelected = iTabGroup.getSelectedIndex();
        if (lSelected < 0) lSelected = 0;
        if (!iTabGroup.isEnabledAt(lSelected))
        {
            iTabGroup.setSelectedIndex(2);
        }
    }

    public void update()
    {
        try
        {
            // check() runs first so the tab states are set before the sub-panels refresh. A
            // Throwable from any step is printed and skips the remaining sub-panel updates.
            check();
            iGeneralPanel.update();
            iSheetsPanel.update();
            iAssemblyPanel.update();
            iOtherPanel.update();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    public void launch()
    {
        try
        {
            iGeneralPanel.launch();
            iSheetsPanel.launch();
            iAssemblyPanel.launch();
            iOtherPanel.launch();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
