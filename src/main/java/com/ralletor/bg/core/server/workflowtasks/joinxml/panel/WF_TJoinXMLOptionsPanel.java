/*
 * Options panel for the task whose model reports the name "joinxml", holding two template-aware
 * text fields bound to the model keys "xpath" and "root". Field initializers run after super(new
 * OptionsModel()), so iModel casts that same model and iTemplateModel is built from its template
 * names before initialize creates the fields. update refreshes both fields and hands the model's
 * chain inputs to the XPath field, and the model allows public parameters and builds its launch
 * tickets through GroupedLaunching.
 */
package com.ralletor.bg.core.server.workflowtasks.joinxml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import javax.swing.Box;

public class WF_TJoinXMLOptionsPanel extends TGF_TAbstractOptionsPanel {
    /**
     * Safe to cast because the only constructor passes an OptionsModel to the superclass before
     * field initializers run.
     */
    private OptionsModel iModel = (OptionsModel) this.getModel();
    private SN_TModel iTemplateModel = new SN_TModel(this.getModel().getTemplateNames());
    private TGC_TTemplateTextField iRootName;
    private TGC_TTemplateTextField iXPath;
    static{
        // Runs once when the class loads, so the database is registered before any constructor
        // calls Loc.translate.
        Loc.addDatabase("workflowtasks");
    }

    public WF_TJoinXMLOptionsPanel() {
        super(new OptionsModel());
        this.initialize();
    }

    @Override
    public void update() {
        // An exception in any step is printed and swallowed, and the steps after it are skipped.
        try {
            iRootName.update();
            iXPath.update();
            iXPath.setInputs(iModel.getChainInputs());
        } catch(final Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void initialize() {
        iXPath = new TGC_TTemplateTextField(iModel, "xpath", iTemplateModel, false);
        iXPath.setColumns(20);
        // Five rows give the XPath field room for multi-line expressions.
        iXPath.setRows(5);
        iXPath.setPlaceholderText(Loc.translate("jx.txt.xp"));
        iXPath.installXPathEditor();
        iXPath.setDisplayName(Loc.translate("jx.publishable.xp"));
        iRootName = new TGC_TTemplateTextField(iModel, "root", iTemplateModel);
        iRootName.setColumns(20);
        iRootName.setDisplayName(Loc.translate("jx.publishable.root"));
        // Wraps the root field's scroll pane together with a translated description text.
        BG_TInfoPane rootNameDescription = new BG_TInfoPane(iRootName.getScrollPane(), Loc.translate("jx.lab.root.info"));
        TGC_TParameterGroup group = new TGC_TParameterGroup(true);
        this.setOpaque(false);
        this.setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
        this.setLayout(new BG_TPageBoxLayout());
        this.add(new BG_TTitledContainer(Loc.translate("jx.lab.jxpath"), new TGC_TTemplateTextFieldContainer(iXPath)));
        // Fixed 23 pixel gap between the XPath section and the root name section.
        this.add(Box.createVerticalStrut(23));
        this.add(new TGC_TParameterContainer(group, rootNameDescription, Loc.translate("jx.lab.root"), true));
    }

    private static class OptionsModel extends TGF_TDefaultOptionsModel {

        public OptionsModel() {
            this.setAllowPublicParameters(true);
        }

        @Override
        protected String TaskName() {
            return "joinxml";
        }

        @Override
        public AT_TTicket[] TicketsToLaunch(final BG_TFileInfo[] files, final AT_TTicket ticket, final TGFS_ITaskLaunchOptionsModel taskLaunchOptions) {
            return GroupedLaunching(files, ticket, taskLaunchOptions);
        }
    }
}
