/*
 * Edits an agent-folder point: an agent picked from a combo box and a directory on that agent
 * picked through a URL browser field. The constructor builds the widgets and loads the agent list
 * from the DEV proxy. setPoint then fills them from an existing point, with the agent in opt3 and
 * the folder in host, or picks the first agent. Choosing an agent gives the folder field a
 * resource manager for that agent, so browsing goes to its file system, and fires an "agent"
 * property change. getPoint writes both values back into the held point, creating one with
 * protocol "AGTFOL" on first use.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

@SuppressWarnings({"serial"})
class UPLC_TAgentFolderPointSettingsPanel extends UPLC_TAbstractPointSettingsPanel {

    // Point being edited; null until setPoint supplies one or getPoint creates one.
    private BUC_TPoint iPoint;
    // Backing list of the combo box model, kept as one instance: updateAgents refills it in place
    // and ensureAgent inserts unknown agents at its front.
    private final Vector<String> iAgents = new Vector<>();

    private BG_TComboBox<String> iAgentSelector;
    private JLabel iAgentLabel;
    private BG_TBG_TURL iFolder;


    /**
     * Create and build a new point settings panel, using the given ParameterGroup.
     *
     * @param group - the ParameterGroup to use.
     */
    public UPLC_TAgentFolderPointSettingsPanel(PL_TProxyProvider pProxyProvider, BG_TParameterGroup group) {
        super(pProxyProvider);

        // build also calls updateAgents, so the combo box already holds the server's agents before
        // setPoint runs.
        this.build(group);
    }


    /**
     * Fills the panel with the settings of the given point.
     *
     * @param point the point to show.<br/> If null, the first available agent is selected.
     */
    @Override
    public void setPoint(BUC_TPoint point) {
        this.iPoint = point;
        if (point != null) {
            String selectedAgent = point.getOpt3();
            // An agent the server does not list is added first so it can still be shown as
            // selected; a null agent makes indexOf return -1, which clears the selection.
            ensureAgent(selectedAgent);
            this.iAgentSelector.setSelectedIndex(this.iAgents.indexOf(selectedAgent));
            if (point.getHost() != null && !point.getHost().isEmpty()) {
                try {
                    BG_TURL url = null;
                    String pURL = null;
                    // A host containing smart-name templates is kept as plain text, otherwise it
                    // is parsed into a URL; exactly one of url and pURL ends up non-null.
                    if (SmartName.ContainsTemplates(point.getHost()))
                        pURL = point.getHost();
                    else
                        url = BG_TURL.FromString2(point.getHost());
                    this.iFolder.SetBrowseStartPoint(url, pURL);
                    this.iFolder.update(url, pURL);
                } catch (Exception ex) {
                    // Parse failures are printed and the folder field keeps its previous contents.
                    ex.printStackTrace();
                }
            }
        } else {
            if (!this.iAgents.isEmpty()) {
                this.iAgentSelector.setSelectedIndex(0);
            } else {
                // With no agents at all, the folder browser gets a manager with a null agent.
                this.iFolder.SetResourceMgr(new UPLC_TAgentResourceMgr(null, this.iProxyProvider));
            }
        }
    }


    /**
     * Returns the point, created if needed, with the agent and folder entered in the panel.
     *
     * @return The point, with settings depending on data that is editable in the dialog.
     */
    @Override
    public BUC_TPoint getPoint() {
        // Only points created here get the protocol, creation time and active flag; an existing
        // point keeps its own.
        if (this.iPoint == null) {
            this.iPoint = new BUC_TPoint();
            this.iPoint.setProtocol("AGTFOL");
            this.iPoint.setCreationDate(new java.util.Date());
            this.iPoint.setActive("Y");
        }

        this.iPoint.setOpt3(getSelectedAgent());
        // This needs a folder URL; getFolderURL returns null when the field cannot produce one,
        // which isValidPoint reports to the user.
        this.iPoint.setHost(getFolderURL().toString2());

        return this.iPoint;
    }


    /**
     * Test whether the inputfields have correct data entered.
     *
     * @return true if the data that is entered is valid.
     */
    @Override
    public boolean isValidPoint() {

        String pAgent = this.getSelectedAgent();
        if (pAgent == null || pAgent.trim().isEmpty()) {
            Msg.warning(this, "upl.point.agentfolder.agent.notfilledin.message");
            this.iAgentSelector.requestFocusInWindow();
            return false;
        }

        BG_TURL pURL = this.getFolderURL();
        if (pURL == null) {
            Msg.warning(this, "upl.point.folder.folder.notfilledin.message");
            this.iFolder.requestOutputDirFocusInWindow();
            return false;
        }

        // Starts true so a failing proxy call does not block saving; only a reply other than "OK"
        // rejects the folder. For example, an exception leaves exists true, so the point is valid.
        boolean exists = true;
        try {
            exists = "OK".equals(this.getDEVProxy().getAgentFileExists(pAgent, pURL));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!exists) {
            Msg.warning(this, "upl.point.folder.folder.notexists.message");
            this.iFolder.requestOutputDirFocusInWindow();
            return false;
        }

        return true;
    }


    private void build(BG_TParameterGroup group) {

        this.iAgentSelector = new BG_TComboBox<>();
        // Registered before updateAgents fills the box, so selection changes made while filling
        // already reach the handler.
        this.iAgentSelector.addActionListener(new AgentSelectedHandler());

        this.iFolder = new BG_TBG_TURL(false, false, false, false);
        // Restricts the browser to directories, since the point names a folder.
        this.iFolder.SetDirOnly(true);
        BG_TInfoTextArea lInfo1 = new BG_TInfoTextArea(Loc.translate("upl.point.folder.folder.info"));

        this.iAgentLabel = new JLabel(Loc.translate("upl.point.agentfolder.agent"));
        // The gap leaves room for the warning icon that ensureAgent may set.
        this.iAgentLabel.setIconTextGap(6);

        this.updateAgents();

        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        this.add(new BG_TParameterContainer(group, this.iAgentSelector, this.iAgentLabel));
        this.add(new BG_TParameterContainer(group, this.iFolder, new JLabel(Loc.translate("upl.point.folder.folder")), 1));
        this.add(new BG_TParameterContainer(group, lInfo1, null, 1));
    }


    private BG_TURL getFolderURL() {
        BG_TURL url;
        try {
            // Any failure yields null, which callers treat as "no folder entered".
            url = this.iFolder.GetBG_TURL();
        } catch (Exception ex) {
            ex.printStackTrace();
            url = null;
        }
        return url;
    }


    private String getSelectedAgent() {
        return (String) this.iAgentSelector.getSelectedItem();
    }


    private DEV_TProxy getDEVProxy() throws Exception {
        return this.iProxyProvider.getResource(DEV_TProxy.class);
    }


    private Vector<String> getAgents() {
        Vector<String> agents;
        try {
            // Any proxy failure yields an empty list, so the panel still opens, just without
            // agents.
            agents = this.getDEVProxy().listAgents();
        } catch (Exception ex) {
            agents = new Vector<>();
        }
        return agents;
    }


    private void ensureAgent(String pAgent) {
        if (pAgent == null)
            return;
        // For a missing agent, e.g. "x" with list [a, b], the list becomes [x, a, b]. The model is
        // rebuilt and the label gets a warning icon and a tooltip naming the agent; a known agent
        // clears both.
        if (this.iAgents.indexOf(pAgent) < 0) {
            this.iAgents.add(0, pAgent);
            this.iAgentSelector.setModel(new DefaultComboBoxModel<String>(this.iAgents));
            this.iAgentLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
            this.iAgentLabel.setToolTipText(Loc.translate("upl.point.agentfolder.tooltip.agentunavailable", pAgent));
        } else {
            this.iAgentLabel.setIcon(null);
            this.iAgentLabel.setToolTipText(null);
        }
    }


    private void updateAgents() {
        // Remembered so the selection survives the reload; at construction it is null and
        // ensureAgent ignores it.
        String pSelectedAgent = (String) this.iAgentSelector.getSelectedItem();

        Vector<String> agents = this.getAgents();
        this.iAgents.clear();
        this.iAgents.addAll(agents); // copy data to keep Vector reference
        // Case-insensitive order, e.g. "beta", "Alpha" becomes "Alpha", "beta".
        Collections.sort(this.iAgents, String.CASE_INSENSITIVE_ORDER);

        this.iAgentSelector.setModel(new DefaultComboBoxModel<String>(this.iAgents));
        // Re-adds the previous agent at the front if the server no longer lists it, so
        // setSelectedItem can find it.
        this.ensureAgent(pSelectedAgent);
        this.iAgentSelector.setSelectedItem(pSelectedAgent);
    }


    // Remembers the last agent it saw and reacts only to real changes. Going from null to "a"
    // installs a resource manager for "a" and fires "agent" with old value null.
    private class AgentSelectedHandler implements ActionListener {

        private String iAgent = null;

        @Override
        public void actionPerformed(ActionEvent e) {
            String pOldAgent = this.iAgent;
            this.iAgent = getSelectedAgent();
            // Objects.equals treats two nulls as equal, so clearing an already empty selection
            // does nothing.
            if (!Objects.equals(this.iAgent, pOldAgent)) {
                iFolder.SetResourceMgr(new UPLC_TAgentResourceMgr(this.iAgent, iProxyProvider));
                firePropertyChange("agent", pOldAgent, this.iAgent);
            }
        }
    }

}
