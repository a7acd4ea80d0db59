/*
 * Builds a Swing options panel with delivery, publish and approval tabs, all three sub-panels
 * sharing one options model. The constructor subscribes to that model and adds the pyr and pub
 * localization databases before layout, because tab titles come from Loc.translate. update()
 * builds template names once, refreshes each sub-panel and then reapplies tab and field visibility
 * through checkOptions. That same check reruns whenever the model fires an Engine property change.
 * launch() forwards to the sub-panels in delivery, publish, approval order.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class PUB_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener {

    private JTabbedPane iTabGroup;

    private PUB_TOptionsModel iModel;

    // sub panel(s)
    private PUB_TDeliveryPanel iDeliveryPanel;
    private PUB_TPublishPanel iPublishPanel;
    private PUB_TApprovalPanel iApprovalPanel;

    private T_TName iTName = null;

    public PUB_TOptionsPanel() {
        super(new PUB_TOptionsModel());

        // Reads back the model handed to super, typed, so the sub-panels and the option checks
        // work on the same instance.
        iModel = (PUB_TOptionsModel) getModel();

        iModel.addPropertyChangeListener(this);

        Loc.addDatabase("pyr");
        Loc.addDatabase("pub");

        // TABS
        iTabGroup = new JTabbedPane();

        iDeliveryPanel = new PUB_TDeliveryPanel(iModel);
        iPublishPanel = new PUB_TPublishPanel(iModel);
        iApprovalPanel = new PUB_TApprovalPanel(iModel);

        layoutOnPanel();
    }

    private void layoutOnPanel() {
        // DELIVERY

        JPanel delPanel = new JPanel(new BorderLayout());
        // A 5-pixel empty border pads each tab's content; the publish and approval tabs repeat
        // this pattern.
        delPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        delPanel.add("Center", iDeliveryPanel);
        iTabGroup.addTab(Loc.translate("pub.tab.delivery"), delPanel);

        // PUBLISH
        JPanel pubPanel = new JPanel(new BorderLayout());
        pubPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        pubPanel.add("Center", iPublishPanel);
        iTabGroup.addTab(Loc.translate("pub.tab.publish"), pubPanel);

        // APPROVAL
        JPanel apprPanel = new JPanel(new BorderLayout());
        apprPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        apprPanel.add("Center", iApprovalPanel);
        iTabGroup.addTab(Loc.translate("pub.tab.approval"), apprPanel);

        setLayout(new BorderLayout());
        add("Center", iTabGroup);

    }

    /**
     * Fills a T_TName in three passes: server-level values for the lower-cased server tree name,
     * then the parameters of the current job id, then the TaskTemplateNames entry for
     * aTemplateName. Any exception is printed and the partly filled name is still returned.
     */
    private T_TName constructTName(String aTemplateName) {
        T_TName teefTName = new T_TName();
        try {
            CFS_TProxy mCFSProxy = iModel.GetProxyProvider().GetConfigServerProxy();

            String mServerName = mCFSProxy.GetServerTreeName().toLowerCase();
            T_TCFS.FillTempl(teefTName, mCFSProxy, mServerName, (String) null, (String) null, (String) null);
            J_TProxy.JP2TName(iModel.GetProxyProvider().GetJobProxy().GetJobParameters(iModel.GetJID()), teefTName);
            T_TCFS.FillTempl(teefTName, mCFSProxy, mServerName, "TaskTemplateNames", aTemplateName, (String) null);
        }
        catch (Exception mE) {
            mE.printStackTrace();
        }
        return teefTName;
    }

    public void update() {
        // set templates
        if (iTName == null) {
            // Runs only on the first update, because the result is cached in iTName. A later
            // change to the PublishPagelist option does not pick a different template.
            iTName = constructTName(isPageList() ? "PublishPagelist" : "publish");
            iDeliveryPanel.setTemplates(iTName);
        }

        // update
        iDeliveryPanel.update();
        iPublishPanel.update();
        iApprovalPanel.update();

        // Visibility is applied after the sub-panels update, so it overrides whatever state they
        // set.
        checkOptions();
    }

    public void launch() {
        iDeliveryPanel.launch();
        iPublishPanel.launch();
        iApprovalPanel.launch();
    }

    private void setEnabledPublish(boolean aEnabled) {
        // Tabs are found by their translated title, which must match the title used in
        // layoutOnPanel. Once removePublish has run, the lookup returns -1 and nothing is changed.
        int index = iTabGroup.indexOfTab(Loc.translate("pub.tab.publish"));

        if (index >= 0) {
            iTabGroup.setEnabledAt(index, aEnabled);
        }
    }

    private void removePublish() {
        int index = iTabGroup.indexOfTab(Loc.translate("pub.tab.publish"));

        if (index >= 0) {
            iTabGroup.removeTabAt(index);
        }
    }

    private void setVisibleApproval(boolean aVisible) {
        int index = iTabGroup.indexOfTab(Loc.translate("pub.tab.approval"));

        iTabGroup.setEnabledAt(index, aVisible);
    }

    @Override
    public void propertyChange(PropertyChangeEvent aEvt) {
        String property = aEvt.getPropertyName();
        try {
            // Only the Engine property triggers a recheck. Exceptions are printed rather than
            // passed back to the model that fired the event.
            if (property.equals("Engine")) {
                checkOptions();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isPageList() { // list driven delivery
        // A missing option counts as false, so list-driven delivery is off unless it is set
        // explicitly.
        Boolean templateNames = (Boolean) iModel.getOption("PublishPagelist");
        if (templateNames == null) {
            return (Boolean.FALSE);
        }
        else {
            return (templateNames);
        }
    }

    private void checkOptions() {
        iDeliveryPanel.setVisibleWorkSpace(iModel.hasWorkSpace());
        iDeliveryPanel.setVisibleProject(iModel.hasProject());
        iDeliveryPanel.setVisibleFolder(iModel.hasFolder());
        iDeliveryPanel.setVisibleDocName(iModel.hasDocName());
        iDeliveryPanel.setVisibleDocDescription(iModel.hasDocDescription());
        iDeliveryPanel.setVisibleProjectTemplate(iModel.hasProjectTemplate());
        iDeliveryPanel.setVisibleStore(iModel.hasStore());
        iDeliveryPanel.setVisibleLocator(iModel.hasLocator());
        iDeliveryPanel.setVisibleSiteLogon(iModel.hasAuthentication());
        // The publish tab stays selectable only when the model supports prepare-for-viewing.
        setEnabledPublish(iModel.hasPrepareForViewing());
        iPublishPanel.setIsRemoteDeployment(iModel.isRemoteEngine());

        boolean lHasApproval = iModel.hasApproval();
        setVisibleApproval(lHasApproval);
        if (lHasApproval) {
            iApprovalPanel.setVisibleApprovalStatus(iModel.hasStatusFeedBack());
            iApprovalPanel.setVisibleDueDate(iModel.hasApprovalDueDate());
            iApprovalPanel.setVisibleReviewersPanel(iModel.hasInviteReviewers());
            // The output type choice is shown only when the model has no SWFT model.
            iApprovalPanel.setVisibleOutputTypePanel(iModel.getSWFTModel() == null);
        } // endif
        // Page-list mode runs last and overrides the settings above. The publish tab is removed
        // for good, and approval status and output type are hidden even when approval is
        // available.
        if (isPageList()) {
            removePublish();
            iApprovalPanel.setVisibleApprovalStatus(false);
            iApprovalPanel.setVisibleOutputTypePanel(false);
        } // endif

    }
}
