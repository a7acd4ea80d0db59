/*
 * Wizard-style panel for adding a device that is reached through a server, and optionally through
 * an agent. It has two card-layout pages. The first page collects the server address, the agent
 * and, for GENIDP, the generic DFE type. next() asks the proxy which devices are known at that
 * address and switches to a one-column table of those devices. createDevice() then builds the
 * device from the single selected row, the typed address and the chosen type, while list-selection
 * and double-click handlers tie the dialog's Yes button to that selection.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class D_TIDPSettingsPanel extends D_TDeviceSettingsPanel
{
    /**
     * Owning dialog; used to show info text, re-pack and resize on the page switch, and to trigger
     * yes() on double-click.
     */
    private D_TDeviceEditDialog mDialog;

    private BG_TTextField mServer;

    /**
     * Each row holds the whole attribute map of one known device; the single column renders and
     * sorts by that map's "Name" entry.
     */
    private BG_TListTable<Map<String, String>> mDevicesTable;

    private DevicesTableModel mDevicesTableModel;

    /**
     * Stays null unless the category is GENIDP, so later null checks double as "is this the
     * generic variant".
     */
    private BG_TLocalizedComboBox<String> mType;

    private CardLayout mCardLayout;

    private JPanel mServerContainer;
    private Component mDevicesContainer;

    /**
     * Builds both cards; "Server" is added first, so the layout shows it initially and the devices
     * card stays hidden until next().
     */
    public D_TIDPSettingsPanel(String pCategory, DEV_TDevice pDevice, DEV_TProxy pProxy, JButton pButton,
            D_TDeviceEditDialog pDialog)
    {
        super(pCategory, pDevice, pProxy, pButton);
        setOpaque(false);
        mDialog = pDialog;
        mServer = new BG_TTextField(5);

        mDevicesTableModel = new DevicesTableModel();
        mDevicesTable = new BG_TListTable<>(mDevicesTableModel);
        mDevicesTable.setVisibleRowCount(5);
        mDevicesTable.setColumnCount(1);
        TableColumn lColumn = mDevicesTable.getColumnModel().getColumn(0);

        lColumn.setCellRenderer(new BG_TTextTableRenderer<Map<String, String>>(new AttributeFormatter("Name")));
        lColumn.setHeaderValue(Loc.translate("devices.header.DEVICE"));
        mDevicesTable.setComparator(0, new BG_TTextComparator(new AttributeFormatter("Name")));

        // For GENIDP the combo is filled from the proxy's generic DFE types, passing each string
        // as both arguments of the localized value; if that lookup throws, the trace is printed
        // and the combo keeps no values.
        if ("GENIDP".equals(pCategory)) {
            mType = new BG_TLocalizedComboBox<String>();
            mType.setEmptyListText(Loc.translate("devices.menuitem.NO_GEN_DFE_TYPES"));
            mType.setPlaceholderText(Loc.translate("devices.menuitem.NO_DFE_TYPE_SELECTED"));

            try {
                List<String> lTypes = pProxy.getGenericDFETypes();
                List<BG_TLocalizedValue<String>> lFiltered = new ArrayList<BG_TLocalizedValue<String>>();
                for (String lType : lTypes)
                    lFiltered.add(new BG_TLocalizedValue<String>(lType, lType));
                mType.setLocalizedValues(lFiltered);
            } catch (Exception pEx) {
                pEx.printStackTrace();
            }
            // Changing the type re-runs the inherited updateEnabledState(), since isDeviceValid()
            // depends on a type being chosen.
            mType.addActionListener(new TypeHandler());
        }

        BG_TParameterGroup lMiddle = new BG_TParameterGroup(true);

        mServerContainer = new BG_TPageBox();

        // Server card rows, top to bottom: DFE type (GENIDP only), agent (only if supported), then
        // the address field labelled URL for GENIDP or SERVER otherwise.
        if (mType != null) {
            mServerContainer.add(new BG_TParameterContainer(lMiddle, mType, new JLabel(Loc.translate("devices.label.DFE_TYPE"))));
        }

        if (isAgentFunctionalitySupported()) {
            mServerContainer.add(new BG_TParameterContainer(lMiddle, getAgentPane(), getAgentLabel(), 1));
        }
        if ("GENIDP".equals(pCategory)) {
            mServerContainer
                    .add(new BG_TParameterContainer(lMiddle, mServer, new JLabel(Loc.translate("devices.label.URL")), 1));
        } else {
            mServerContainer.add(new BG_TParameterContainer(lMiddle, mServer, new JLabel(Loc.translate("devices.label.SERVER")),
                    1));
        }

        mDevicesContainer = new BG_TScrollPane(mDevicesTable);

        mCardLayout = new CardLayout();
        setLayout(mCardLayout);
        add(mServerContainer, "Server");
        add(mDevicesContainer, "Devices");

        mDevicesTable.addMouseListener(new DoubleClickHandler());

        mDevicesTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        mServer.getDocument().addDocumentListener(new DocumentHandler());
    }

    /**
     * With CardLayout only the shown card is visible, so this is true on the server page and false
     * once next() has switched to the device list.
     */
    public boolean hasNext()
    {
        return !mDevicesContainer.isVisible();
    }

    /**
     * Resolves the device list for the address on the first page. When the agent field is
     * non-blank, the server address is wrapped with the agent URI before querying. On success the
     * devices card is shown, Yes is disabled until exactly one row is selected, and the dialog is
     * re-packed. If the query throws, an error message is shown and the panel stays on the server
     * card.
     */
    public void next()
    {
        String lServerUri = mServer.getText().trim();
        String lAgentUri = getAgent().getText().trim();
        if (!lAgentUri.isEmpty()) {
            lServerUri = DEV_TAgentUtils.buildAgentUriString(lAgentUri, lServerUri);
        }
        try {
            Collection<Map<String, String>> lDevices = getDeviceProxy().getKnownDevices(lServerUri, getCategory());
            mDevicesTableModel.setDevices(lDevices); // implicitly calls fireTableStructureChanged()

            mDialog.setInfo(Loc.translate("devices.info.SELECT_IDP_DEVICE"));

            mCardLayout.show(this, "Devices");
            getYesButton().setEnabled(false);

            // Clearing the minimum size lets pack() size the dialog to the table's preferred size
            // rather than a size fixed for the first page.
            setMinimumSize(null);
            mDialog.setResizable(true); // firstly, make resizable ...
            mDialog.pack(); // ... then calculate preferred size ...
        } catch (Exception pEx) {
            pEx.printStackTrace();

            Msg.err(this, Loc.translate("devices.message.FAILED_TO_CONNECT_TO_IDP_DEVICE"), pEx.getLocalizedMessage());
        }
    }

    /**
     * Returns null unless exactly one row is selected. The row's attribute map is copied into a
     * Hashtable, so a null key or value in it would make putAll throw NullPointerException. The
     * "Name" attribute becomes both the name and the description, id2 is the address
     * (agent-wrapped as in next()), and for GENIDP the chosen type is added under "GenDFEType".
     */
    public DEV_TDevice createDevice()
    {
        DEV_TDevice lDevice = super.createDevice();
        String lAgentId = getAgent().getText().trim();
        String id = mServer.getText().trim();

        int[] lRows = mDevicesTable.getSelectedRows();
        if (lRows.length != 1) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> lDevice2 = (Map<String, String>) mDevicesTable.getModel().getValueAt(lRows[0], 0);
        Hashtable<String, Object> lProperties = new Hashtable<String, Object>();
        lProperties.putAll(lDevice2);
        lDevice.setName(lDevice2.get("Name"));
        lDevice.setDescription(lDevice2.get("Name"));
        if (!lAgentId.isEmpty()) {
            lDevice.setId2(DEV_TAgentUtils.buildAgentUriString(lAgentId, id));
        } else {
            lDevice.setId2(id);
        }
        if (mType != null) {
            String lSelectedValue = mType.getSelectedValue();
            lProperties.put("GenDFEType", lSelectedValue);
        }
        lDevice.setProperties(lProperties);
        return lDevice;
    }

    /**
     * Valid when the address is non-blank and, for GENIDP, a DFE type is selected; the agent field
     * is not checked here.
     */
    public boolean isDeviceValid()
    {
        if (mServer.getText().trim().isEmpty()) {
            return false;
        }

        if (mType != null && mType.getSelectedValue() == null) {
            return false;
        }

        return true;
    }

    private class TypeHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent pEvent)
        {
            updateEnabledState();
        }
    }

    /**
     * Keeps Yes enabled only while exactly one row is selected, which matches the single-row
     * requirement of createDevice().
     */
    private class ListSelectionHandler implements ListSelectionListener
    {

        public void valueChanged(ListSelectionEvent e)
        {
            int[] lRows = mDevicesTable.getSelectedRows();
            getYesButton().setEnabled(lRows.length == 1);
        }
    }

    /**
     * Left-button double-click confirms the dialog, but only while Yes is enabled, so it cannot
     * bypass the selection rule.
     */
    private class DoubleClickHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            if (e.getClickCount() == 2 && getYesButton().isEnabled()) {
                mDialog.yes();
            }
        }
    }

    /**
     * Holds its own list copied from the collection passed in, so later changes to that collection
     * do not reach the table.
     */
    private class DevicesTableModel extends AbstractTableModel
    {
        private List<Map<String, String>> mDevices;

        public DevicesTableModel()
        {
            mDevices = new ArrayList<Map<String, String>>();
        }

        public void setDevices(Collection<Map<String, String>> pDevices)
        {
            mDevices.clear();
            mDevices.addAll(pDevices);
            fireTableStructureChanged();
        }

        public int getRowCount()
        {
            return mDevices.size();
        }

        public int getColumnCount()
        {
            return 1;
        }

        /**
         * The column index is ignored; the whole map is returned so the renderer and comparator
         * can pick their attribute.
         */
        public Object getValueAt(int pRowIndex, int pColumnIndex)
        {
            return mDevices.get(pRowIndex);
        }
    }

    private class AttributeFormatter implements BG_IFormatter<Map<String, String>>
    {
        private String mAttribute;

        public AttributeFormatter(String pAttribute)
        {
            mAttribute = pAttribute;
        }

        /**
         * Yields null when the map has no entry for the attribute.
         */
        public String getString(Map<String, String> pObject)
        {
            return pObject.get(mAttribute);
        }
    }
}
