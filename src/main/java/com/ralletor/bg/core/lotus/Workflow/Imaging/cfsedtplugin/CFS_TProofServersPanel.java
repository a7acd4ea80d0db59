/*
 * Shows a table of proof servers held in a CFS_TProofServersModel and lets the user add, edit,
 * remove and re-check them. The add, edit and remove buttons, their keyboard shortcuts and a left
 * double-click all change rows through the same shared model, which the cell renderers and the
 * edit dialog's duplicate check also read. The table has two columns, or three with an agent
 * column, depending on two permission flags. Add and edit open a modal dialog. Its result is
 * trimmed, rejected if it still holds a space, and then passed to the model. A status check runs
 * over every row behind a small undecorated waiting dialog.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringBrowser;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang.StringUtils;

/**
 * Panel that owns the proof server model and wires the table, the add/remove pane and all user
 * actions to it.
 */
public class CFS_TProofServersPanel extends JPanel {

    /**
     * Single source of rows, shared by the renderers, the action handlers and the dialog's
     * duplicate check.
     */
    private CFS_TProofServersModel iModel;
    private ProofServersTable iTable;
    private BG_TAddRemovePane iAddRemovePane;

    /**
     * The model is created before build() because build() hands it to the table.
     */
    public CFS_TProofServersPanel() {
        super();
        iModel = new CFS_TProofServersModel();
        build();
    }

    private void build() {

        setOpaque(false);

        // The column layout is chosen once, in the table's constructor, from the permission flags,
        // so it does not change while the panel lives.
        iTable = new ProofServersTable(iModel);
        // The key bindings go into the table's WHEN_FOCUSED input map, so Delete, Insert and F5
        // only act while the table has keyboard focus.
        iTable.getActionMap().put("remove", new RemoveProofServerAction());
        iTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");
        iTable.getActionMap().put("add", new AddProofServerAction());
        iTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "add");
        iTable.getActionMap().put("refresh", new RefreshProofServerAction());
        iTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");

        BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);
        // The viewport is painted white so the empty area below the last row matches the rows.
        scrollPane.getViewport().setBackground(Color.WHITE);

        iAddRemovePane = new BG_TAddRemovePane(scrollPane);
        iAddRemovePane.getAddButton().setVisible(true);
        iAddRemovePane.getRemoveButton().setVisible(true);
        // Remove starts disabled. SelectionChanged turns it on once at least one row is selected.
        iAddRemovePane.getRemoveButton().setEnabled(false);

        setLayout(new BorderLayout());

        add(iAddRemovePane, BorderLayout.CENTER);

        iTable.getSelectionModel().addListSelectionListener(new SelectionChanged());
        iAddRemovePane.getAddButton().addActionListener(new AddButtonClicked());
        iAddRemovePane.getRemoveButton().addActionListener(new RemoveButtonClicked());
        iAddRemovePane.getEditButton().addActionListener(new EditButtonClicked());
        // A left double-click on a row forwards to the edit button, so both paths run
        // EditButtonClicked.
        iTable.addMouseListener(new DoubleClicked());
    }

    /**
     * Update the status of all proof servers indicating if they are available or not. 
     */
    public void updateStatus() {

        // Show user a waiting dialog while the status is retrieved.
        Component parent = getParent();
        // Climbs the container chain until it reaches a JFrame, so this must only be called while
        // the panel sits inside a JFrame.
        while (!(parent instanceof JFrame)) {
            parent = parent.getParent();
        }

        final CFS_TWaitingPanel waitingDialog = new CFS_TWaitingPanel((JFrame) parent, Loc.translate("cfsimaging.info.proofserverCheck"));
        waitingDialog.setVisible(true);
        waitingDialog.toFront();

        // The check is deferred onto the event queue so that the current event can finish and the
        // waiting dialog can show before the loop blocks the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    int rowCount = iModel.getRowCount();
                    for (int i = 0; i < rowCount; i++) {
                        // Checks each row in turn, in model order, on the event thread.
                        iModel.updateStatus(i);
                    }
                } finally {
                    // Always close the waiting dialog
                    waitingDialog.setVisible(false);
                }
            }
        });
    }

    /**
     * Returns a boolean indicating if the agent configuration should be shown or not. 
     */
    private static boolean isIncludeAgentConfig() {
        // True when either of the two feature flags reported by BG_TPerm.FlexInfo is set. This
        // decides both the table layout and whether the dialog offers the agent field.
        return BG_TPerm.FlexInfo("aesaas") || BG_TPerm.FlexInfo("aeps2");
    }

    /**
     * Table whose renderers ignore the cell value and read the host, agent and status straight
     * from the model by row index.
     */
    private class ProofServersTable extends BG_TListTable<Object> {

        public ProofServersTable(CFS_TProofServersModel model) {
            super(model);

            if(isIncludeAgentConfig()){
                buildIncludingAgent();
            } else {
                build();
            }

            // Row selection lets the remove handler collect several whole rows at once.
            setRowSelectionAllowed(true);
        }

        /**
         * Two-column layout of host and status. The wide status column takes most of the width.
         */
        private void build(){
            setColumnCount(2);

            getColumnModel().getColumn(0).setPreferredWidth(100);
            getColumnModel().getColumn(0).setMinWidth(50);

            getColumnModel().getColumn(1).setPreferredWidth(800);
            getColumnModel().getColumn(1).setMinWidth(80);

            getColumnModel().getColumn(0).setCellRenderer(new HostCellRenderer());

            getColumnModel().getColumn(1).setCellRenderer(new StatusCellRenderer());

            setColumnName(0, Loc.translate("cfsimaging.label.proofserver.host"));
            setColumnName(1, Loc.translate("cfsimaging.label.proofserver.status"));

            // Sorting is switched off on every column here and in the three-column layout.
            setSortable(0, false);
            setSortable(1, false);
        }

        /**
         * Three-column layout of host, agent and status, used when isIncludeAgentConfig() is true.
         */
        private void buildIncludingAgent(){

            setColumnCount(3);

            getColumnModel().getColumn(0).setPreferredWidth(150);
            getColumnModel().getColumn(0).setMinWidth(50);

            getColumnModel().getColumn(1).setPreferredWidth(150);
            getColumnModel().getColumn(1).setMinWidth(50);

            getColumnModel().getColumn(2).setPreferredWidth(700);
            getColumnModel().getColumn(2).setMinWidth(80);

            getColumnModel().getColumn(0).setCellRenderer(new HostCellRenderer());

            getColumnModel().getColumn(1).setCellRenderer(new AgentCellRenderer());

            getColumnModel().getColumn(2).setCellRenderer(new StatusCellRenderer());

            setColumnName(0, Loc.translate("cfsimaging.label.proofserver.host"));
            setColumnName(1, Loc.translate("cfsimaging.label.proofserver.agent"));
            setColumnName(2, Loc.translate("cfsimaging.label.proofserver.status"));

            setSortable(0, false);
            setSortable(1, false);
            setSortable(2, false);
        }

        class HostCellRenderer extends DefaultTableCellRenderer {

            public HostCellRenderer() {
                super();
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The super call sets the selection colours and focus border, and setText then
                // replaces whatever text it derived from the value.
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                String host = iModel.getHost(row);
                setText(host);
                return this;
            }
        }

        class StatusCellRenderer extends DefaultTableCellRenderer {

            public StatusCellRenderer() {
                super();
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                // The status text comes from the model, which updateStatus(int) refreshes row by
                // row.
                String status = iModel.getStatus(row);
                setText(status);

                return this;
            }
        }

        class AgentCellRenderer extends DefaultTableCellRenderer {

            public AgentCellRenderer() {
                super();
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Reads the agent for this row from the model, whatever value the table passed in.
                String agent = iModel.getAgent(row);
                setText(agent);
                return this;
            }
        }

    }

    /**
     * When selection in the table changes, the state of the remove button is adapted
     */
    private class SelectionChanged implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent lse) {

            boolean enabled = false;
            // The remove button is enabled for any non-empty selection. For example, three
            // selected rows still give one enabled button.
            int[] indices = iTable.getSelectedRows();
            if (indices.length > 0) {
                enabled = true;
            }
            iAddRemovePane.getRemoveButton().setEnabled(enabled);
        }
    }

    /**
     * Perform actions when add button has been clicked.
     */
    private class AddButtonClicked implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {

            boolean includeAgentConfig = isIncludeAgentConfig();

            // No host and no agent are passed, so the dialog starts in add mode: its initial value
            // stays null and its yes button is relabelled ADD.
            EditProofServerDialog dialog = new EditProofServerDialog(SwingUtilities.getWindowAncestor(CFS_TProofServersPanel.this), null, includeAgentConfig, null);
            dialog.setTitle(Loc.translate("cfsimaging.label.proofserver.new"));

            // The dialog is modal, so this call blocks until it closes. Its option and text fields
            // are read only after that.
            dialog.setVisible(true);

            if (dialog.getOption() == BG_TOptionPane.Option.YES) {
                String host = dialog.getProofServer().trim();
                String agent = null;
                // The agent field is read only when it was offered. Otherwise a null agent goes to
                // the model.
                if(includeAgentConfig){
                    agent = dialog.getAgent().trim();
                }
                // Trimming removes outer spaces, so only inner ones are rejected. For example, "
                // ps1 " becomes "ps1" and is accepted, while "ps 1" shows the space message.
                if (host.contains(" ")) {
                    JOptionPane.showMessageDialog(null, Loc.translate("cfsimaging.message.proofserverSpaceNotAllowed"));
                } else if(iModel.addProofServer(host, agent)) {
                    updateStatus();
                } else {
                    JOptionPane.showMessageDialog(null, Loc.translate("cfsimaging.message.proofserverExists"));
                }
            }
        }
    }

    /**
     * Perform add action when add accelerator key is hit
     */
    private class AddProofServerAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {

            // The Insert key only works while the add button is both visible and enabled.
            if (iAddRemovePane.getAddButton().isVisible() && iAddRemovePane.getAddButton().isEnabled()) {
                iAddRemovePane.getAddButton().doClick();
            }
        }
    }

    /**
     * Perform actions when edit button has been clicked.
     */
    private class EditButtonClicked implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {

            // Edits the row returned by getSelectedRow(), the first selected one when several rows
            // are selected.
            int index = iTable.getSelectedRow();
            String host = iModel.getHost(index);

            boolean includeAgentConfig = isIncludeAgentConfig();

            // Passing the current host and agent puts the dialog in edit mode, with its initial
            // value set to that identity.
            EditProofServerDialog dialog = new EditProofServerDialog(SwingUtilities.getWindowAncestor(CFS_TProofServersPanel.this), host, includeAgentConfig, iModel.getAgent(index));
            dialog.setTitle(Loc.translate("cfsimaging.label.proofserver.edit"));

            dialog.setVisible(true);

            if (dialog.getOption() == BG_TOptionPane.Option.YES) {
                String newHost = dialog.getProofServer().trim();
                String newAgent = null;
                if(includeAgentConfig){
                    newAgent = dialog.getAgent().trim();
                }
                if (newHost.contains(" ")) {
                    JOptionPane.showMessageDialog(null, Loc.translate("cfsimaging.message.proofserverSpaceNotAllowed"));
                } else if(!iModel.setHost(index, newHost, newAgent)){
                    JOptionPane.showMessageDialog(null, Loc.translate("cfsimaging.message.proofserverExists"));
                }
            }
        }
    }

    /**
     * Perform actions when remove button has been clicked.
     */
    private class RemoveButtonClicked implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {

            // Find out which rows are selected
            int[] rows = iTable.getSelectedRows();
            // All selected row indices are handed to the model in a single call rather than
            // deleted one at a time.
            iModel.deleteValueAt(rows);
        }
    }

    /**
     * Perform remove action when remove key is hit
     */
    private class RemoveProofServerAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {

            // Goes through the button so that the Delete key obeys the same visible and enabled
            // state as a mouse click. With no selection it does nothing.
            if (iAddRemovePane.getRemoveButton().isVisible() && iAddRemovePane.getRemoveButton().isEnabled()) {
                iAddRemovePane.getRemoveButton().doClick();
            }
        }
    }

    /**
     * Perform refresh action
     */
    private class RefreshProofServerAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent ae) {
            // F5 runs the same full status check as a successful add.
            updateStatus();
        }
    }

    /**
     * Dialog for editing the host name of a proof server and the name of its associated agent (if required)
     */
    private class EditProofServerDialog extends BG_TOptionDialog {

        /**
         * Holds the host name, which is trimmed before use in update() and by the callers.
         */
        private JTextField          iProofServerTF;
        /**
         * Always created and read by update(), but only placed on screen when agent config is
         * included. When hidden it stays empty, so the identity is the bare host.
         */
        private BG_TTextField       iAgentTF;

        private BG_TInfoTextArea iMessageTA;
        /**
         * Identity of the entry being edited, and null when adding. It is the host alone, or an
         * agent URI built from agent and host when both are given. update() compares against it
         * case-insensitively.
         */
        private String iInitValue = null;

        public EditProofServerDialog(Window owner, String host, boolean includeAgentConfig, String agent) {
            super(owner);
            initialize(host,includeAgentConfig, agent);
        }

        public String getProofServer() {
            return iProofServerTF.getText();
        }

        public String getAgent() {
            return iAgentTF.getText();
        }

        private void initialize(String host, boolean includeAgentConfig, String agent) {

            setModal(true);
            setResizable(false);

            iProofServerTF = new JTextField(25);

            if (host != null) {
                iInitValue = host;
                iProofServerTF.setText(host);
            }

            iAgentTF = new BG_TTextField(5);

            if (agent != null) {
                if(host != null){
                    // The agent URI is built only when a host is also known, so the initial
                    // identity matches the form update() computes for the same fields.
                    iInitValue = DEV_TAgentUtils.buildAgentUriString(agent, host);
                }
                iAgentTF.setText(agent);
            }

            iMessageTA = new BG_TInfoTextArea("");

            // The button shown within the agent text field (opens new dialog).
            JButton selectAgentButton = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
            selectAgentButton.setBorderPainted(false);
            selectAgentButton.setBorder(BorderFactory.createEmptyBorder());
            selectAgentButton.setContentAreaFilled(false);
            selectAgentButton.setFocusable(false);
            selectAgentButton.addActionListener(new SelectAgentActionHandler());

            BG_TTextFieldPane agentFieldPane = new BG_TTextFieldPane(iAgentTF);
            agentFieldPane.addButton(selectAgentButton);


            // Build content panel

            final JPanel hostPanel = new JPanel(new BorderLayout());
            hostPanel.add(new JLabel(Loc.translate("cfsimaging.label.proofserver.host")), BorderLayout.BEFORE_LINE_BEGINS);

            final JPanel agentPanel = new JPanel(new BorderLayout());
            agentPanel.add(new JLabel(Loc.translate("cfsimaging.label.proofserver.agent")), BorderLayout.BEFORE_LINE_BEGINS);

            final JPanel contentPanel = new JPanel();
            contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));

            contentPanel.add(hostPanel);
            contentPanel.add(iProofServerTF);
            // The agent label and its field with the browse button are added only when agent
            // config applies.
            if (includeAgentConfig) {
                contentPanel.add(agentPanel);
                contentPanel.add(agentFieldPane);
            }
            contentPanel.add(iMessageTA);
            contentPanel.add(Box.createVerticalGlue());

            setContent(contentPanel);

            // A null initial value means add mode. In edit mode the yes button keeps its default
            // text.
            if (iInitValue == null) {
                getYesButton().setText(Loc.translate("applications.caption.ADD"));
            }
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            pack();

            // Uses the packed size as the minimum, so the window cannot shrink below its laid-out
            // contents.
            setMinimumSize(getSize());

            // A null argument centres the dialog on the screen rather than on its owner.
            setLocationRelativeTo(null);

            // Sets the initial message and yes-button state before the listeners are attached.
            // From then on, every keystroke in either field runs update() again.
            update();

            iProofServerTF.getDocument().addDocumentListener(new ProofServersChanged());
            iAgentTF.getDocument().addDocumentListener(new ProofServersChanged());
        }

        /**
         * Recomputes the identity from the current fields and decides the yes button and message.
         * Yes is disabled for a duplicate, for an unchanged identity, or for an empty host.
         */
        private void update() {
            String ps = iProofServerTF.getText().trim();
            String agent = iAgentTF.getText().trim();

            String psUri;
            // A blank agent gives the plain host as the identity. Otherwise the agent URI form is
            // used, as when the initial value was built.
            if (isEmpty(agent)) {
                psUri = ps;
            } else {
                psUri = DEV_TAgentUtils.buildAgentUriString(agent, ps);
            }

            boolean exist = false;
            // The model is only asked about duplicates when the identity differs from the
            // original. In edit mode the entry's own row never counts as a clash.
            if (!StringUtils.equalsIgnoreCase(psUri, iInitValue)) {
                exist = iModel.hasProofServer(psUri);
            }

            if (exist) {
                iMessageTA.setText(Loc.translate("cfsimaging.message.proofserverExists"));
                getYesButton().setEnabled(false);
            } else {
                iMessageTA.setText("");
                // Example: editing host "ps1" and then typing "PS1" compares equal ignoring case,
                // so yes stays disabled. Changing it to "ps2" enables yes if the model has no
                // "ps2" and the host is not empty.
                if (StringUtils.equalsIgnoreCase(psUri, iInitValue)) {
                    getYesButton().setEnabled(false);
                } else {
                    getYesButton().setEnabled(ps.length() > 0);
                }
            }
        }

        /**
         * Every kind of document change, including insert, remove and attribute change,
         * revalidates the same way.
         */
        private class ProofServersChanged implements DocumentListener {

            @Override
            public void insertUpdate(DocumentEvent de) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent de) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent de) {
                update();
            }
        }

        private DEV_TProxy getDevicesProxy() throws Exception {
            // Looks up the devices proxy from the shared resource container. Any failure reaches
            // the caller as an exception.
            return BG_TResourceContainer.getInstance().getResource(DEV_TProxy.class);
        }

        /**
         * Fetches the agent list from the devices proxy and lets the user pick one agent into the
         * agent field.
         */
        private class SelectAgentActionHandler implements ActionListener {
            public SelectAgentActionHandler() {
            }

            public void actionPerformed(ActionEvent ae) {

                Component source = (Component) ae.getSource();

                Window owner = SwingUtilities.getWindowAncestor(source);

                java.util.List<String> lAgents = null;
                try {
                    // The busy indicator is turned off in the finally block, so it is cleared even
                    // when the lookup throws.
                    BGUtilities.setGlobalBusyOn(source);
                    lAgents = getDevicesProxy().listAgents();
                    if (lAgents != null) {
                        // Collator.getInstance() sorts by the default locale's rules instead of
                        // plain character codes.
                        Collections.sort(lAgents, Collator.getInstance());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    BGUtilities.setGlobalBusyOff(source);
                }

                // A failed or empty lookup still opens the browser, just with no entries.
                if (lAgents == null) {
                    lAgents = Collections.emptyList();
                }
                BG_TStringBrowser lBrowser = new BG_TStringBrowser(owner, Loc.translate("devices.title.SELECT_AGENT"), Loc.translate("devices.header.AGENT"), lAgents.toArray(new String[lAgents.size()]));
                lBrowser.setTitle(Loc.translate("applications.caption.SELECT"));
                // Single selection means at most one agent can come back from the browser.
                lBrowser.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                lBrowser.setVisible(true);
                String[] selection = lBrowser.getStrings();
                // The field is only changed when exactly one string is returned. A null result,
                // such as after closing the browser without choosing, leaves the current agent as
                // it was.
                if (selection != null && selection.length == 1) {
                    // Setting the text fires the document listener, so update() revalidates the
                    // identity with the new agent.
                    iAgentTF.setText(selection[0]);
                }
            }
        }

    }

    private static boolean isEmpty(String s) {
        // Treats null, empty and whitespace-only strings as empty. For example, "  " counts as
        // empty, so no agent URI is built.
        return s == null || s.isEmpty() || s.trim().isEmpty();
    }

    private class DoubleClicked extends MouseAdapter {

        public void mouseClicked(MouseEvent me) {

            if (me.getButton() == MouseEvent.BUTTON1) {
                // Only a left-button double-click opens the editor. Single clicks just change the
                // selection.
                if (me.getClickCount() == 2) {
                    iAddRemovePane.getEditButton().doClick();
                }
            }
        }
    }
}
