/*
 * Builds a Swing form for a TIFF output device, either to add a new one (editable name field) or
 * to edit an existing one (bold read-only name plus a description area). The constructor formats
 * width and height from the user's distance preferences, fills the compression list with
 * translated labels, lays out the rows, then calls update to load the stored properties of an
 * existing device. createDevice reads the fields back into a property Hashtable, checks the output
 * folder through the agent or the file server, and may offer to create it. The browse handler
 * points the folder chooser at an agent-backed or a plain file resource manager, depending on the
 * agent field.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.tiff;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceFormat;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TAgentFileResourceMgr;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceSettingsPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkUtilities;
import com.dorviza.server.dev.clt.DEV_IIF;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;

public class D_TTIFFDeviceSettingsPanel extends D_TDeviceSettingsPanel {
    /**
     * Created only when adding a new device and null when editing; isDeviceValid and createDevice
     * use that null to tell the two modes apart.
     */
    private BG_TTextField mName;
    private BG_TFormattedTextField mImageWidth;
    private BG_TFormattedTextField mImageHeight;
    private BG_TComboBox<String> mCompression;
    private BG_TCheckBox mNegative;
    private BG_TCheckBox mMirror;
    /**
     * Created only when mShowPrintingMethod is true, and every use is guarded by that same flag.
     */
    private BG_TTextField mPrintingMethod;
    private BG_TCheckBox mMonitorOutputAsPlateQueue;
    private boolean mAddingNewDevice;
    /**
     * Created only in edit mode, so it stays null while adding a device.
     */
    private BG_TTextArea mDescription;
    private OutputFolderSelector mOutputFolder;
    /**
     * Read once from the configuration server in the constructor; it decides whether the printing
     * method row exists at all.
     */
    private boolean mShowPrintingMethod;
    private CFS_TProxy mCFSProxy;
    private FS_TProxy mFSProxy;

    public D_TTIFFDeviceSettingsPanel(DEV_TDevice device, DEV_TProxy deviceProxy, CFS_TProxy cfsProxy, FS_TProxy fsProxy, JButton okButtonToEnable, boolean addingNewDevice) {
        super("TIFF", device, deviceProxy, okButtonToEnable);
        mAddingNewDevice = false;
        mShowPrintingMethod = false;
        mAddingNewDevice = addingNewDevice;
        mCFSProxy = cfsProxy;
        mFSProxy = fsProxy;
        // Must run after mCFSProxy is assigned, because the lookup goes through that proxy.
        mShowPrintingMethod = fetchShowPrintingMethodFlag();
        setOpaque(false);

        // Width and height are held in millimetres and shown in the user's distance unit, with no
        // negative values and at most DIST_PREC fraction digits.
        String unit = (String) PL_TPreferenceModel.getInstance()
                .GetPreference(UserInfo.Who(), "DIST_UNIT");
        int precision = ((Integer) PL_TPreferenceModel.getInstance()
                .GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
        BG_TMeasureFormatAdapter distFormat = new BG_TMeasureFormatAdapter(
                "mm", unit);
        distFormat.setMinimumValue(0.0D);
        distFormat.setMinimumFractionDigits(0);
        distFormat.setMaximumFractionDigits(precision);

        // Index i of translatedCompressions matches index i of the key array, which createDevice
        // relies on when it maps the selected index back to a key.
        String[] intCompressions = getCompressions();
        String[] translatedCompressions = new String[intCompressions.length];
        for (int i = 0; i < intCompressions.length; i++) {
            translatedCompressions[i] = Loc.translate("devices.tiff.compression."
                    + intCompressions[i]);
        }
        if (mAddingNewDevice) {
            mName = new BG_TTextField(25);
        }
        mImageWidth = new BG_TFormattedTextField(10, distFormat);
        mImageHeight = new BG_TFormattedTextField(10, distFormat);
        mCompression = new BG_TComboBox<String>(translatedCompressions);
        mNegative = new BG_TCheckBox(Loc.translate("devices.checkbox.NEGATIVE"));
        mMirror = new BG_TCheckBox(Loc.translate("devices.checkbox.MIRROR"));
        if (mShowPrintingMethod) {
            mPrintingMethod = new BG_TTextField(10);
        }
        // Browse, filter and text field are all left enabled, and the chooser accepts only
        // directories.
        mOutputFolder = new OutputFolderSelector(false, false, false, false);
        mOutputFolder.SetDirOnly(true);
        mOutputFolder.setMinimumSize(mOutputFolder.getPreferredSize());
        // Before browsing, this handler chooses which resource manager the chooser lists folders
        // from.
        mOutputFolder.GetBrowseButton().addActionListener(new BrowseOutputFolderHandler());
        mMonitorOutputAsPlateQueue = new BG_TCheckBox(Loc.translate("devices.checkbox.MonitorOutputAsPlateQueue"));
        // Defaults for a new device; update overwrites them when an existing device is loaded.
        mImageWidth.setValue(Integer.valueOf(0));
        mImageWidth.setAllowEmpty(false);
        mImageHeight.setValue(Integer.valueOf(0));
        mImageHeight.setAllowEmpty(false);
        mCompression.setSelectedItem(
                Loc.translate("devices.tiff.compression.LZW"));
        BG_TParameterGroup pg = new BG_TParameterGroup(true);
        setLayout(new BG_TPageBoxLayout());
        if (mAddingNewDevice) {
            add(new BG_TParameterContainer(pg, mName, new JLabel(Loc
                    .translate("devices.label.NAME")), 1));
            mName.getDocument().addDocumentListener(new D_TDeviceSettingsPanel.DocumentHandler());
        } else {
            JLabel deviceNameLabel = BG_TLabel.createValueLabel();
            deviceNameLabel.setText("");
            deviceNameLabel.setFont(deviceNameLabel.getFont().deriveFont(Font.BOLD));
            deviceNameLabel.setText(getDevice().getName());
            add(new BG_TParameterContainer(pg, deviceNameLabel, new JLabel(
                    Loc.translate("devices.label.DEVICE_NAME"))));
            mDescription = new BG_TTextArea(4, 30);
            mDescription.setLineWrap(true);
            mDescription.setWrapStyleWord(true);
            add(new BG_TParameterContainer(pg, new BG_TTextAreaScrollPane(
                    mDescription), new JLabel(Loc
                    .translate("devices.label.DEVICE_DESCRIPTION")), 1));
            add(Box.createVerticalStrut(13));
        }
        add(new BG_TParameterContainer(pg, mImageWidth, new JLabel(Loc
                .translate("devices.label.IMAGE_WIDTH"))));
        add(new BG_TParameterContainer(pg, mImageHeight, new JLabel(Loc
                .translate("devices.label.IMAGE_HEIGHT"))));
        add(new BG_TParameterContainer(pg, mCompression, new JLabel(Loc
                .translate("devices.label.COMPRESSION"))));

        add(new BG_TParameterContainer(pg, mNegative));
        add(new BG_TParameterContainer(pg, mMirror));

        if (mShowPrintingMethod) {
            add(new BG_TParameterContainer(pg, mPrintingMethod, new JLabel(Loc
                    .translate("devices.label.PRINTING_METHOD")), 1));
        }
        add(BG_TParameterSeparator.createGradientSeparator());
        // The agent row appears only when the base class reports agent support.
        if (isAgentFunctionalitySupported()) {
            add(new BG_TParameterContainer(pg, getAgentPane(), getAgentLabel(), 1));
        }
        add(new BG_TParameterContainer(pg, mOutputFolder, new JLabel(Loc
                .translate("devices.label.OUTPUT_FOLDER")), 1));

        // A new device starts unchecked, whereas update checks this box for an existing device
        // that has no stored Boolean.
        mMonitorOutputAsPlateQueue.setSelected(false);
        add(new BG_TParameterContainer(pg, mMonitorOutputAsPlateQueue));
        updateAgentStatusIcon();
        // Must run last, once every field exists; it returns early when there is no device, so the
        // defaults above stay in place.
        update();
    }

    /**
     * Edit mode has no name field and is always valid; when adding, a name that is blank after
     * trimming, such as "  ", fails.
     */
    public boolean isDeviceValid() {
        if (this.mName == null) {
            return true;
        }
        return !this.mName.getText().trim().isEmpty();
    }

    public DEV_TDevice createDevice() {
        DEV_TDevice device = super.createDevice();
        if (mDescription != null) {
            device.setDescription(mDescription.getText());
        }
        String name = "";
        if (mName != null) {
            name = mName.getText().trim();
        } else {
            name = device.getName();
        }
        // With agent "A" and name "N", Id2 becomes the agent URI built from both; with a blank
        // agent field, Id2 is just "N".
        String agentName = getAgent().getText().trim();
        if (!agentName.isEmpty()) {
            device.setId2(DEV_TAgentUtils.buildAgentUriString(agentName, name));
        } else {
            device.setId2(name);
        }
        device.setName(name);
        // The selected index is looked up in the untranslated key array, so the stored value is
        // the internal key rather than the label on screen.
        String[] intCompressions = getCompressions();
        Hashtable hash = new Hashtable();
        hash.put("ImageWidth", mImageWidth.getValue());
        hash.put("ImageHeight", mImageHeight.getValue());
        hash.put("Compression",
                intCompressions[mCompression.getSelectedIndex()]);
        hash.put("Negative", Boolean.valueOf(mNegative.isSelected()));
        hash.put("Mirror", Boolean.valueOf(mMirror.isSelected()));
        hash.put("MonitorOutputAsPlateQueue", Boolean.valueOf(mMonitorOutputAsPlateQueue.isSelected()));
        // Existing Integer estimates are carried over; otherwise the defaults are 1800 and 180.
        if ((device.getProperties() != null)
                && ((device.getProperties().get("DefaultEstimatedCompletionTime") instanceof Integer))) {
            hash.put("DefaultEstimatedCompletionTime", device.getProperties().get("DefaultEstimatedCompletionTime"));
        } else {
            hash.put("DefaultEstimatedCompletionTime", Integer.valueOf(1800));
        }
        if ((device.getProperties() != null)
                && ((device.getProperties().get("DefaultEstimatedGapTime") instanceof Integer))) {
            hash.put("DefaultEstimatedGapTime", device.getProperties().get("DefaultEstimatedGapTime"));
        } else {
            hash.put("DefaultEstimatedGapTime", Integer.valueOf(180));
        }
        // Stays empty when the printing method row is hidden; if parsing throws, the trimmed
        // display text is kept.
        String printingMethod = "";
        if (mShowPrintingMethod) {
            printingMethod = mPrintingMethod.getText().trim();
            try {
                // The field shows the localized name; the internal name is stored.
                printingMethod = (String) new BG_TChoiceFormat(TGC_TInkUtilities.getPrintingMethods(),
                        TGC_TInkUtilities.getLocalizedPrintingMethods()).parseObject(printingMethod, new ParsePosition(0));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        hash.put("PrintingMethod", printingMethod);
        // Any exception in this block is only printed, and the device is still saved with whatever
        // dirURL was obtained.
        BG_TURL dirURL = null;
        try {
            dirURL = mOutputFolder.GetBG_TURL();
            boolean dirExists = false;
            // Cleared when the agent is unreachable or puts the folder outside its containers, and
            // no creation is offered in either case.
            boolean createFolderNotInAgentContainer = true;
            if (!agentName.isEmpty()) {
                if (isAgentAccessible(agentName)) {
                    String result = getDeviceProxy().getAgentFileExists(
                            agentName, dirURL);
                    // The agent's answer is compared case-insensitively; an answer other than OK
                    // or NOT_IN_CONTAINER leaves the folder treated as missing, so creation is
                    // offered.
                    if ("OK".equalsIgnoreCase(result)) {
                        dirExists = true;
                    } else {
                        if ("NOT_IN_CONTAINER".equalsIgnoreCase(result)) {
                            Msg.warning(this, Loc
                                    .translate(
                                            "devices.message.OUTPUT_FOLDER_NOT_IN_CONTAINER",
                                            dirURL.toString2()), new Object[0]);
                            createFolderNotInAgentContainer = false;
                        }
                    }
                } else {
                    createFolderNotInAgentContainer = false;
                }
            } else {
                // Without an agent, the folder is checked on the file server.
                dirExists = mFSProxy.DirectoryExists(dirURL);
            }
            if (!dirExists) {
                // A yesno result of 0 is taken as confirmation to create the folder.
                if ((dirURL != null) && (createFolderNotInAgentContainer) && (Msg.yesno(
                        this, Loc.translate(
                                "devices.message.OUTPUT_FOLDER_NOT_EXIST_CREATE",
                                dirURL.toString2()), new Object[0]) == 0)) {
                    if (agentName.isEmpty()) {
                        // Creates every missing level of the path, not only the last one.
                        createOutputFolderLocally();
                    } else {
                        try {
                            String result = getDeviceProxy()
                                    .getAgentCreateFolder(agentName, dirURL);
                            if (!"OK".equalsIgnoreCase(result)) {
                                Msg.error(this, Loc
                                        .translate("devices.message.FAILED_CREATE_FOLDER"),
                                        null, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Msg.exerr(this, Loc
                                            .translate("devices.message.FAILED_CREATE_FOLDER"), null,
                                    e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // OutputFolder is left out when the chooser gave no URL; the device is returned whether or
        // not folder creation worked.
        if (dirURL != null) {
            hash.put("OutputFolder", dirURL);
        }
        // The table holds only the keys put above, so of the earlier properties only the two
        // estimate times are carried over.
        device.setProperties(hash);
        return device;
    }

    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        dim.width += 30;
        return dim;
    }

    /**
     * Once the agent is cleared, the chooser falls back to a plain file resource manager.
     */
    protected void onAgentCleared() {
        try {
            mOutputFolder.SetResourceMgr(new FileResourceMgr());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early for a new device that has none yet. The agent name comes from Id2, and a
     * warning is shown when that agent is not accessible.
     */
    private void update() {
        DEV_TDevice device = getDevice();
        if (device == null) {
            return;
        }
        String agentName = DEV_TAgentUtils.getAgentNameFromUri(device.getId2());
        if (agentName == null) {
            getAgent().setText("");
        } else {
            getAgent().setText(agentName);
            showAgentWarning(!isAgentAccessible(agentName));
        }
        mDescription.setText(device.getDescription());
        mImageWidth
                .setValue(device.getProperties().get("ImageWidth"));
        mImageHeight
                .setValue(device.getProperties().get("ImageHeight"));
        // The compression is chosen by translating the stored key, so the item matches only if
        // that key's label is one of the combo entries.
        mCompression.setSelectedItem(Loc.translate(
                "devices.tiff.compression."
                        + device.getProperties().get("Compression")));
        mNegative.setSelected(((Boolean) device.getProperties().get("Negative"))
                .booleanValue());
        mMirror.setSelected(((Boolean) device.getProperties().get("Mirror"))
                .booleanValue());
        if (mShowPrintingMethod) {
            String printingMethod = "";
            try {
                printingMethod = getLocalizedPrintingMethod((String) device
                        .getProperties().get("PrintingMethod"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mPrintingMethod.setText(printingMethod);
        }
        // The chooser keeps its current value when no folder is stored.
        BG_TURL outputFolder = (BG_TURL) device.getProperties().get("OutputFolder");
        if (outputFolder != null) {
            mOutputFolder.update(outputFolder, "");
        }
        // A missing or non-Boolean value checks the box.
        Object object = device.getProperties().get("MonitorOutputAsPlateQueue");
        if ((object instanceof Boolean)) {
            mMonitorOutputAsPlateQueue.setSelected(((Boolean) object).booleanValue());
        } else {
            mMonitorOutputAsPlateQueue.setSelected(true);
        }
    }

    /**
     * Reads the ShowTiffDevicePrintingMethod child of the MergeQueueSetup tree; a missing tree, a
     * missing node or any exception gives false.
     */
    private boolean fetchShowPrintingMethodFlag() {
        boolean showPrintingMethod = false;
        try {
            BG_TTree xset = (BG_TTree) mCFSProxy
                    .Get("Resources/PilotPlus/MergeQueueSetup");
            if (xset != null) {
                Boolean nodeValue = (Boolean) xset
                        .GetDataOfChild("ShowTiffDevicePrintingMethod");
                if (nodeValue != null) {
                    showPrintingMethod = nodeValue.booleanValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showPrintingMethod;
    }

    /**
     * Keeps the order of DEV_IIF.sTIFFCompressions and leaves out only the DEFAULT entry.
     */
    private String[] getCompressions() {
        List<String> compressionList = new ArrayList(DEV_IIF.sTIFFCompressions.length);
        for (String compression : DEV_IIF.sTIFFCompressions) {
            if (!"DEFAULT".equals(compression)) {
                compressionList.add(compression);
            }
        }
        return compressionList.toArray(new String[compressionList.size()]);
    }

    /**
     * Walks up with Parent until it throws, collecting names leaf first, then rebuilds from the
     * top down and creates each missing level. For X/a/b, where X has no parent, vDirs is [b, a]
     * and dirURL is X; it then handles X/a, then X/a/b. Each later step continues from the URL
     * that CreateFolderX returns, and any failure shows the FAILED_CREATE_FOLDER message.
     */
    private void createOutputFolderLocally() {
        try {
            Vector vDirs = new Vector();
            BG_TURL dirURL = mOutputFolder.GetBG_TURL();
            boolean errorOccured = false;
            while (!errorOccured) {
                String dirName = dirURL.FileName();
                try {
                    dirURL = dirURL.Parent();
                    vDirs.add(dirName);
                } catch (Exception e) {
                    errorOccured = true;
                }
            }
            for (int i = vDirs.size() - 1; i >= 0; i--) {
                BG_TURL tempDirURL = BG_TURL
                        .FromString2(dirURL.toString2() + "/" + (String) vDirs.get(i));
                if (!mFSProxy.DirectoryExists(tempDirURL)) {
                    dirURL = mFSProxy.CreateFolderX(dirURL, (String) vDirs.get(i));
                } else {
                    dirURL = tempDirURL;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Msg.exerr(this,
                    Loc.translate("devices.message.FAILED_CREATE_FOLDER"), null, e);
        }
    }

    /**
     * The two arrays are parallel by index; a null or unknown method is returned unchanged.
     */
    private String getLocalizedPrintingMethod(String aPrintingMethod) throws Exception {
        String[] printingMethods = TGC_TInkUtilities.getPrintingMethods();
        String[] localizedPrintingMethods = TGC_TInkUtilities.getLocalizedPrintingMethods();
        for (int i = 0; i < printingMethods.length; i++) {
            if (printingMethods[i].equals(aPrintingMethod)) {
                return localizedPrintingMethods[i];
            }
        }
        return aPrintingMethod;
    }

    /**
     * Folder chooser whose browse dialog can be switched on and off by the browse handler.
     */
    private class OutputFolderSelector extends BG_TBG_TURL {
        private boolean mEnableBrowse = true;

        public OutputFolderSelector(boolean noBrowse, boolean autoFilter, boolean noFilter, boolean noTextfield) {
            super(noBrowse, autoFilter, noFilter, noTextfield, false);
        }

        public void setEnableBrowseDialog(boolean enable) {
            mEnableBrowse = enable;
        }

        protected boolean enableBrowseDialog() {
            return mEnableBrowse;
        }
    }

    private class BrowseOutputFolderHandler implements ActionListener {
        private BrowseOutputFolderHandler() {
        }

        /**
         * With an agent set, browsing is allowed only if the agent is accessible and its
         * containers load; otherwise a warning is shown and browsing is disabled. A warning also
         * appears when the agent has no container roots. With no agent, browsing is re-enabled
         * over the local file resource manager.
         */
        public void actionPerformed(ActionEvent e) {
            String agentName = getAgent().getText().trim();
            if (!agentName.isEmpty()) {
                mOutputFolder.setEnableBrowseDialog(true);
                if (!isAgentAccessible(agentName)) {
                    mOutputFolder.setEnableBrowseDialog(false);
                    Msg.warning((Component) e.getSource(), Loc
                            .translate(
                                    "devices.message.CANNOT_GET_OFFLINE_AGENT_CONTAINERS",
                                    agentName), new Object[0]);
                } else {
                    try {
                        D_TAgentFileResourceMgr agentResourceMgr = new D_TAgentFileResourceMgr(
                                agentName);
                        mOutputFolder.SetResourceMgr(agentResourceMgr);
                        if (agentResourceMgr.getRoots().length == 0) {
                            Msg.warning((Component) e.getSource(), Loc
                                    .translate(
                                            "devices.message.NO_AGENT_CONTAINERS_DEFINED",
                                            agentName), new Object[0]);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Msg.warning((Component) e.getSource(), Loc
                                .translate(
                                        "devices.message.CANNOT_GET_AGENT_CONTAINERS",
                                        agentName), new Object[0]);
                        mOutputFolder.setEnableBrowseDialog(false);
                    }
                }
            } else {
                try {
                    mOutputFolder.setEnableBrowseDialog(true);
                    mOutputFolder.SetResourceMgr(new FileResourceMgr());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
