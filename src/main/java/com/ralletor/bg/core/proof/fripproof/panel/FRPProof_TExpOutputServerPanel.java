/*
 * Builds a Swing panel of proof output options: a "prepare for remote proofing" check box, a "keep
 * temporary files" check box and a white coloring row made of a three-way choice combo and four
 * CMYK numeric fields. Every widget is bound to an options model by a string key. Which widgets
 * are shown and enabled depends on the config server and on iEFIProxy, a session opened on demand
 * for the model's proof node and queried for workflow ID, type, attributes and white coloring
 * support. Model property changes reach ModelListener, which calls update() or
 * setOptionsEnabled(); these rewrite model options and rebuild the layout. launch() and BGFree()
 * end the session, so the next query opens a fresh one.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.frip.utils.flexproofer.eficonnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * display a check box allowing to keep or not the xfjob used for the computings.
 */
public class FRPProof_TExpOutputServerPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /** items model */
    protected FRPProof_IUIitems iOptionsModel;
    /** the EFIPrinters proxy for getting information's over printers */
    protected EFIConnect_TProxy iEFIProxy = null;
    /**
     * Node name the current iEFIProxy session was initialized for; updateEFIProxy compares it with
     * the model's proof node name to decide whether to end the session and reopen it.
     */
    protected String iEFIProxyHost = "";

    // 'prepare for remote proofing'
    protected TGC_TCheckBox iChB_prepareForRemoteProofing;
    // 'Keep temporary files' to choose if we delete temporary files from the
    // server, or not
    protected TGC_TCheckBox iChB_keepTempFiles;
    // specific to Epson : white coloring
    private JPanel iPanel_WhiteColoring;
    /**
     * Holds BG_TUInt32 values 0, 1 and 2, stored in the model under sWhiteColoringChoice. update()
     * zeroes the channel fields for 0 and fills them from CMS for 2. Only 1 leaves the fields as
     * stored, and only 1 lets setWhiteColorOptionsEnabled make them editable.
     */
    private TGC_TComboBox iCB_WhiteColoring;
    private JLabel iLabel_WhiteColoring;
    private JLabel iLabel_Cyan;
    /**
     * Each channel field holds a Double with exactly two fraction digits and a maximum of 100,
     * kept in the model under its own key below.
     */
    private TGC_TNumericField iNumField_Cyan;
    private JLabel iLabel_Magenta;
    private TGC_TNumericField iNumField_Magenta;
    private JLabel iLabel_Yellow;
    private TGC_TNumericField iNumField_Yellow;
    private JLabel iLabel_Black;
    private TGC_TNumericField iNumField_Black;

    // keys
    private final String sWhiteColoringChoice = "whiteColoring_choice";
    /**
     * The widgets and the model are read and written through these same key strings, so a key must
     * match in both places or a widget stops mirroring its option.
     */
    private final String sWhiteColoringCyan = "whiteColoring_cyan";
    private final String sWhiteColoringMagenta = "whiteColoring_magenta";
    private final String sWhiteColoringYellow = "whiteColoring_yellow";
    private final String sWhiteColoringBlack = "whiteColoring_black";

    /**
     * It returns the proof server mode (NOPROOFSERVER, PROOFSERVER_VERIFICATION, VERIFICATION)
     * @return The ProofServer Mode
     */
    private String getProofMode() {
        // Returned unchanged when the model has no "proofserver_mode" entry or throws, so callers
        // treat an unreadable mode as having no proof server.
        String proofMode = "NOPROOFSERVER";
        Hashtable dispatcherQueueSettings = new Hashtable();
        try {
            // A null settings table makes containsKey throw; the generic catch swallows that
            // without a trace and the default mode is kept.
            dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
            if (dispatcherQueueSettings.containsKey("proofserver_mode")) {
                proofMode = (String) dispatcherQueueSettings.get("proofserver_mode");
            }
        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();

        } catch (Exception e) {
        }
        return proofMode;
    }

    /**
     * Keeps iEFIProxy matched to the model's proof node. In NOPROOFSERVER and VERIFICATION modes
     * it returns at once and leaves the proxy as it is, possibly null, which isXFWorkflow and
     * deviceHasColoredWhiteConfigurations read as no usable workflow.
     */
    private void updateEFIProxy() {
        String proofMode = getProofMode();
        if (proofMode.equals("NOPROOFSERVER") || proofMode.equals("VERIFICATION")) {
            return;
        }

        // When the node differs from the one the session was opened for, the old session is ended
        // and dropped. Errors are ignored, including the one raised when iEFIProxy is already
        // null, so the block below always reopens.
        if (getDeviceHost() != iEFIProxyHost) {
            try {
                iEFIProxy.XF_End(iEFIProxyHost);
            } catch (Exception e) {
            }
            iEFIProxy = null;
        }
        if (iEFIProxy == null) {
            iEFIProxyHost = getDeviceHost();
            try {
                // The proxy connects to Finder.getHost() but initializes its session for the proof
                // node. An init result of 0, or any exception, leaves iEFIProxy null, and every
                // caller then reports no usable workflow.
                iEFIProxy = new EFIConnect_TProxy(Finder.getHost());
                if (iEFIProxy.XF_Init(iEFIProxyHost).intValue() == 0) {
                    iEFIProxy = null;
                }
            } catch (Exception e) {
                iEFIProxy = null;
            }
        }
    }

    /**
     * Gives "None" when there is no model and an empty string when getProofNodeName throws, so
     * both cases still compare as a node name.
     */
    private String getDeviceHost() {
        if (iOptionsModel == null) {
            return "None";
        }

        String deviceHost = "";
        try {
            deviceHost = iOptionsModel.getProofNodeName();
        } catch (Exception e) {
        }

        return deviceHost;
    }

    /**
     * Default constructor. Create the <code>FRPProof_TExpOutputServerPanel</code> object and build the gui.
     *
     * @param	iOptionsModel	Setup model.
     */
    public FRPProof_TExpOutputServerPanel(FRPProof_IUIitems iOptionsModel) {
        // Both check boxes are bound to the model keys "PrepareRemoteProofing" and "KeepXFJob" and
        // start unchecked.
        super();
        this.iOptionsModel = iOptionsModel;

        // prepare for remote proofing
        iChB_prepareForRemoteProofing = new TGC_TCheckBox(
                this.iOptionsModel, Loc
                        .translate("frpproof.output.caption.PrepareRemoteProofing"),
                "PrepareRemoteProofing", false);
        // keep temporary files
        iChB_keepTempFiles = new TGC_TCheckBox(this.iOptionsModel, Loc
                .translate("frpproof.output.caption.KeepTempFiles"),
                "KeepXFJob", false);

        iLabel_WhiteColoring = new JLabel(Loc
                .translate("frpproof.output.whiteColoring") + ":");

        // CB White coloring
        Vector vTemp = new Vector();
        // Values 0..2 pair by position with the three translated labels below: none, custom, from
        // CMS.
        for (int i = 0; i <= 2; i++) {
            vTemp.addElement(new BG_TUInt32(i));
        }
        String tabsTemp[] = {
                Loc.translate("frpproof.output.whiteColoring_no"),
                Loc.translate("frpproof.output.whiteColoring_custom"),
                Loc.translate("frpproof.output.whiteColoring_cms")};
        iCB_WhiteColoring = new TGC_TComboBox(this.iOptionsModel,
                sWhiteColoringChoice, vTemp, tabsTemp);

        // NF cyan
        iNumField_Cyan = new TGC_TNumericField(iOptionsModel,
                sWhiteColoringCyan, 4, Double.class);
        iLabel_Cyan = new JLabel(Loc.translate("frpproof.output.cyan"));
        // Two fraction digits both ways, so 12.5 shows as 12.50; the upper bound is 100.
        iNumField_Cyan.SetMinimumFractionDigits(2);
        iNumField_Cyan.SetMaximumFractionDigits(2);
        iNumField_Cyan.setMax(100);
        // NF Magenta
        iNumField_Magenta = new TGC_TNumericField(iOptionsModel,
                sWhiteColoringMagenta, 4, Double.class);
        iLabel_Magenta = new JLabel(Loc.translate("frpproof.output.magenta"));
        iNumField_Magenta.SetMinimumFractionDigits(2);
        iNumField_Magenta.SetMaximumFractionDigits(2);
        iNumField_Magenta.setMax(100);
        // NF Yellow
        iNumField_Yellow = new TGC_TNumericField(iOptionsModel,
                sWhiteColoringYellow, 4, Double.class);
        iLabel_Yellow = new JLabel(Loc.translate("frpproof.output.yellow"));
        iNumField_Yellow.SetMinimumFractionDigits(2);
        iNumField_Yellow.SetMaximumFractionDigits(2);
        iNumField_Yellow.setMax(100);
        // NF Black
        iNumField_Black = new TGC_TNumericField(iOptionsModel,
                sWhiteColoringBlack, 4, Double.class);
        iLabel_Black = new JLabel(Loc.translate("frpproof.output.black"));
        iNumField_Black.SetMinimumFractionDigits(2);
        iNumField_Black.SetMaximumFractionDigits(2);
        iNumField_Black.setMax(100);

        // The first layout already queries the config server and the proxy, because the rows shown
        // depend on their answers.
        layoutOnPanel();

        // Asks the model to fire change events for these two keys. ModelListener reacts to them by
        // recomputing enabling, or by running a full update for the white coloring choice.
        this.iOptionsModel.setFireEvent("PrepareRemoteProofing", true);
        this.iOptionsModel.setFireEvent(sWhiteColoringChoice, true);

        this.iOptionsModel.addPropertyChangeListener(new ModelListener());
    }

    /**
     * Clears the previous sub-panel so its widgets can be placed on a new one; layoutOnPanel calls
     * this on every rebuild.
     */
    private void BuildWhiteColoringPanel() {
        if (iPanel_WhiteColoring != null) {
            iPanel_WhiteColoring.removeAll();
        }

        iPanel_WhiteColoring = new JPanel();
        iPanel_WhiteColoring.setOpaque(false);

        // Layout
        GridBagLayout layout = new GridBagLayout();
        iPanel_WhiteColoring.setLayout(layout);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0;
        gbc.gridy = 0;
        // Labels get a 2-pixel top inset and editors none, so label text lines up with the editors
        // in the single row; the items fill columns 0 through 9 left to right.
        gbc.insets = new Insets(2, 5, 0, 5);
        layout.setConstraints(iLabel_WhiteColoring, gbc);
        iPanel_WhiteColoring.add(iLabel_WhiteColoring);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 5);
        layout.setConstraints(iCB_WhiteColoring, gbc);
        iPanel_WhiteColoring.add(iCB_WhiteColoring);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 5, 0, 5);
        layout.setConstraints(iLabel_Cyan, gbc);
        iPanel_WhiteColoring.add(iLabel_Cyan);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 5);
        layout.setConstraints(iNumField_Cyan, gbc);
        iPanel_WhiteColoring.add(iNumField_Cyan);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 5, 0, 5);
        layout.setConstraints(iLabel_Magenta, gbc);
        iPanel_WhiteColoring.add(iLabel_Magenta);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 5);
        layout.setConstraints(iNumField_Magenta, gbc);
        iPanel_WhiteColoring.add(iNumField_Magenta);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 5, 0, 5);
        layout.setConstraints(iLabel_Yellow, gbc);
        iPanel_WhiteColoring.add(iLabel_Yellow);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 5);
        layout.setConstraints(iNumField_Yellow, gbc);
        iPanel_WhiteColoring.add(iNumField_Yellow);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 5, 0, 5);
        layout.setConstraints(iLabel_Black, gbc);
        iPanel_WhiteColoring.add(iLabel_Black);

        gbc.gridx++;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 5);
        layout.setConstraints(iNumField_Black, gbc);
        iPanel_WhiteColoring.add(iNumField_Black);
    }

    /**
     * Reads the config server flag for this task instance. Only the exact string "yes" gives true;
     * null, any other value or any exception gives false.
     */
    private boolean AllowRemoteProof() {
        boolean retVal = false;
        CFS_TProxy configServer = Finder.getConfigServer();
        String allowRProof = "";
        try {
            String path = "Tasks/Instances/fripproof.Proofer_Output.grx/AllowRemoteProof";
            allowRProof = (String) configServer.Get(path);
            if (allowRProof.equals("yes")) {
                retVal = true;
            }
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Lay out all widgets on the panel.
     */
    protected void layoutOnPanel() {
        // Rebuilds the whole panel on each call: from the constructor, from update() and when the
        // "Conf" option changes.
        BuildWhiteColoringPanel();

        removeAll();

        this.setOpaque(false);

        // Layout
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 5, 0, 5);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.gridx = 0;
        gbc.gridy = 0;

        /* It should not be possible to send a job to a remote node on a Proof Server
           which does not allow to work on a remote node. Meaning it must work on the 
           current node. */
           

        if (AllowRemoteProof()) {

            // When the config server does not allow remote proofing the check box is not added,
            // but its model option stays and setOptionsEnabled still manages it. Row 0 is then
            // left empty.
            gbc.insets = new Insets(0, 5, 0, 5);
            layout.setConstraints(iChB_prepareForRemoteProofing, gbc);
            add(iChB_prepareForRemoteProofing);
        }

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets = new Insets(0, 5, 0, 5);
        // The keep-temporary-files box always goes to row 1, whether or not row 0 holds the remote
        // proofing box.
        layout.setConstraints(iChB_keepTempFiles, gbc);
        add(iChB_keepTempFiles);

        // deals with epson white
        if (deviceHasColoredWhiteConfigurations()) {
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.insets = new Insets(0, 5, 0, 5);
            layout.setConstraints(iPanel_WhiteColoring, gbc);
            // The white coloring row appears only when at least one workflow on the node supports
            // white coloring. This means every relayout goes back to the proxy.
            add(iPanel_WhiteColoring);
        }

        // empty panel to push the others to the north
        gbc.gridx = 0;
        // Row 20 is below every real row, and its weighty of 1000 against 1 takes nearly all spare
        // height, so the widgets stay at the top.
        gbc.gridy = 20;
        gbc.weightx = 1.;
        gbc.weighty = 1000.;
        JPanel emptyPanel = new JPanel();
        emptyPanel.setOpaque(false);
        layout.setConstraints(emptyPanel, gbc);
        this.add(emptyPanel);
        // one more empty panel to force the others to the west
        gbc.gridx = 20;
        // Column 20 with weightx 1000 takes nearly all spare width the same way, so the widgets
        // stay at the left.
        gbc.gridy = 0;
        gbc.weightx = 1000.;
        gbc.weighty = 1.;
        emptyPanel = new JPanel();
        emptyPanel.setOpaque(false);
        layout.setConstraints(emptyPanel, gbc);
        this.add(emptyPanel);
    }

    /**
     * Fixes the white coloring combo to 220 pixels wide and to the height a plain JComboBox
     * prefers. Setting all four sizes stops GridBagLayout from stretching or shrinking it.
     */
    private void setSizesObjs() {
        Dimension dim = new Dimension();
        JComboBox cb = new JComboBox();
        dim.height = cb.getPreferredSize().height;
        dim.width = 220;
        iCB_WhiteColoring.setSize(dim);
        iCB_WhiteColoring.setPreferredSize(dim);
        iCB_WhiteColoring.setMaximumSize(dim);
        iCB_WhiteColoring.setMinimumSize(dim);
    }

    /**
     * Writes 0.0 to each channel field and to its model option, so the display and the model
     * agree.
     */
    private void updateWhiteColorOptionsValues2No() {
        // default values are zero
        iNumField_Cyan.setValue(0.0);
        iOptionsModel.setOption(sWhiteColoringCyan, 0.0);
        iNumField_Magenta.setValue(0.0);
        iOptionsModel.setOption(sWhiteColoringMagenta, 0.0);
        iNumField_Yellow.setValue(0.0);
        iOptionsModel.setOption(sWhiteColoringYellow, 0.0);
        iNumField_Black.setValue(0.0);
        iOptionsModel.setOption(sWhiteColoringBlack, 0.0);
    }

    /**
     * Fills the channel values from the color strategy's white values. This happens only when
     * "UseCMS" is "true" and "ColorManagement" is "Strategy".
     */
    private void updateWhiteColorOptionsValuesFromCMS() {
        // fill values from CMS
        Vector t_angleCover = null;
        String colorStrategy = "";

        if (iOptionsModel.getOption("UseCMS").toString().equals("true") &&
            iOptionsModel.getOption("ColorManagement").toString().equals("Strategy")) {

            colorStrategy = iOptionsModel.getOption("ColorStrategy").toString();
            CMS_TProxy iCMSServer = Finder.getCMSServer();

            try {
                t_angleCover = iCMSServer.GetColoredWhiteForStrategy(colorStrategy);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Exactly four entries are required, read in order as cyan, magenta, yellow and black. A
        // null result, an exception or any other size, such as three entries, falls back to all
        // zeros.
        if (t_angleCover != null && t_angleCover.size() == 4) {
            iNumField_Cyan.setValue(t_angleCover.elementAt(0));
            iOptionsModel.setOption(sWhiteColoringCyan, t_angleCover
                    .elementAt(0));
            iNumField_Magenta.setValue(t_angleCover.elementAt(1));
            iOptionsModel.setOption(sWhiteColoringMagenta, t_angleCover
                    .elementAt(1));
            iNumField_Yellow.setValue(t_angleCover.elementAt(2));
            iOptionsModel.setOption(sWhiteColoringYellow, t_angleCover
                    .elementAt(2));
            iNumField_Black.setValue(t_angleCover.elementAt(3));
            iOptionsModel.setOption(sWhiteColoringBlack, t_angleCover
                    .elementAt(3));
        } else {
            updateWhiteColorOptionsValues2No();
        }

    }

    /** update from the model the value of the check boxes. */
    public void update() throws TGC_EFripInfoException {
        iChB_prepareForRemoteProofing.update();
        iChB_keepTempFiles.update();

        if (iOptionsModel.getOption(sWhiteColoringChoice) == null) {
            // With no stored choice the combo shows its first entry, which is no white coloring.
            iCB_WhiteColoring.setSelectedIndex(0);
        }
        iCB_WhiteColoring.update();
        if (iOptionsModel.getOption("KeepXFJob") == null) {
            iOptionsModel.setOption("KeepXFJob", false);
        }
        if (iOptionsModel.getOption(sWhiteColoringCyan) == null) {
            // Missing channel options become 0, so the Double cast in the next statement reads a
            // value.
            iOptionsModel.setOption(sWhiteColoringCyan, new Double(0));
        }
        iNumField_Cyan.setValue((Double) iOptionsModel
                .getOption(sWhiteColoringCyan));
        if (iOptionsModel.getOption(sWhiteColoringMagenta) == null) {
            iOptionsModel.setOption(sWhiteColoringMagenta, new Double(0));
        }
        iNumField_Magenta.setValue((Double) iOptionsModel
                .getOption(sWhiteColoringMagenta));
        if (iOptionsModel.getOption(sWhiteColoringYellow) == null) {
            iOptionsModel.setOption(sWhiteColoringYellow, new Double(0));
        }
        iNumField_Yellow.setValue((Double) iOptionsModel
                .getOption(sWhiteColoringYellow));
        if (iOptionsModel.getOption(sWhiteColoringBlack) == null) {
            iOptionsModel.setOption(sWhiteColoringBlack, new Double(0));
        }
        iNumField_Black.setValue((Double) iOptionsModel
                .getOption(sWhiteColoringBlack));

        // Choice 0 forces zeros and choice 2 reloads from CMS. Choice 1 (custom) keeps the values
        // already in the model.
        int iComboChiceValue = ((BG_TUInt32) iOptionsModel
                .getOption(sWhiteColoringChoice)).intValue();
        if (iComboChiceValue == 0) {
            updateWhiteColorOptionsValues2No();
        } else if (iComboChiceValue == 2) {
            updateWhiteColorOptionsValuesFromCMS();
        }

        // May force check boxes off and reset the white coloring choice to its first entry before
        // the relayout below.
        setOptionsEnabled();
        // update the panel, ie to propagate the changed modes
        layoutOnPanel();
        // in case of ands bad size because of number type
        this.validate();
        // Runs after validate so the combo keeps its fixed size after the rebuild.
        setSizesObjs();
    }

    /**
     * Turns the four channel labels and fields on or off together.
     */
    private void setWhiteColorOptionsValuesEnabled(boolean enabled) {
        iLabel_Cyan.setEnabled(enabled);
        iNumField_Cyan.setEnabled(enabled);
        iLabel_Magenta.setEnabled(enabled);
        iNumField_Magenta.setEnabled(enabled);
        iLabel_Yellow.setEnabled(enabled);
        iNumField_Yellow.setEnabled(enabled);
        iLabel_Black.setEnabled(enabled);
        iNumField_Black.setEnabled(enabled);
    }

    /**
     * The combo and its label follow the enabled flag. The channel fields are editable only when
     * enabled is true and the stored choice is 1. For example, choice 2 with enabled true gives an
     * enabled combo and disabled fields showing CMS values. A missing choice counts as 0.
     */
    private void setWhiteColorOptionsEnabled(boolean enabled) {
        iLabel_WhiteColoring.setEnabled(enabled);
        iCB_WhiteColoring.setEnabled(enabled);

        BG_TUInt32 bgTmp = ((BG_TUInt32) iOptionsModel
                .getOption(sWhiteColoringChoice));
        int iTmp = 0;
        try {
            iTmp = bgTmp.intValue();
        } catch (NullPointerException exc) {
            iTmp = 0;
        }

        if (iTmp == 1) {
            setWhiteColorOptionsValuesEnabled(enabled);
        } else {
            setWhiteColorOptionsValuesEnabled(false);
        }
    }

    /**
     * @return true if we have a valid EFI printer
     */
    private boolean isXFWorkflow() {
        // Returns true only when a session exists and the "Conf" workflow either looks like inline
        // markup or has an ID of at least 1 and type 0.
        int workflowType = 1;
        String currentWorkflow = "";

        // EFIConnect update
        updateEFIProxy();
        if (null == iEFIProxy)
            return false;
        // For example "a<b/>" has "<" at 1 and "/>" at 3, so it returns true at once without
        // asking the RIP. With "<" at 0 and no "/>", the second index is -1 and the RIP check
        // runs.
        currentWorkflow = iOptionsModel.getOption("Conf").toString();

        // if we find "<" before "/>" it means this is maninored workflow
        // it might be part of a comma sep string, but anyway we
        // are not interested to deal this this type of workflow
        if (-1 < currentWorkflow.indexOf("<")
            && currentWorkflow.indexOf("<") < currentWorkflow.indexOf("/>"))
            return true; // WARNING: workflow type won't be right (must be 0)

        try {
            // GetID will throw an exception if the workflow disappeared
            // ie depends on RIP
            int workID = iEFIProxy.getXFWorkflowID(iEFIProxyHost, currentWorkflow)
                .intValue();
            // An ID below 1 means the RIP does not know this workflow name.
            if (workID < 1)
                return false;

            workflowType = iEFIProxy.getXFWorkflowType(iEFIProxyHost, currentWorkflow)
                .intValue(); // must be 0 for XF
            // Only workflow type 0 counts; any other type disables the options.
            if (workflowType != 0)
                return false;

        } catch (Exception exc) {
            // Any proxy failure, including a workflow that has vanished from the RIP, reads as not
            // usable.
            return false;
        }
        return true;
    }

    /**
     * @return true if the device got at least one workflow with white availability configuration.
     */
    private boolean deviceHasColoredWhiteConfigurations() {
        // if the current setup device has no RIP, no workflow or not graphical workflow
        // we exit

        // EFIConnect update
        updateEFIProxy();
        // Without a session there is no workflow to ask, so the white coloring row is hidden.
        if (null == iEFIProxy)
            return false;
        try {
            // Scans every workflow name on the node and stops at the first one that reports
            // availability 1. An empty list or any exception gives false.
            Vector allConf = iEFIProxy.getXFWorkflowNames(iEFIProxyHost);

            for (int i = 0; i < allConf.size(); i++) {
                String configu = allConf.elementAt(i).toString();
                int whiteAvailable = iEFIProxy.getWhiteColoringAvailable(iEFIProxyHost, configu)
                    .intValue();
                if (whiteAvailable == 1)
                    return true;
            }
        } catch (Exception exc) {
            return false;
        }
        return false;
    }

    /** grant-access the checkboxes. */
    public void setOptionsEnabled() {
        // Recomputes which options are enabled and forces the values of disabled ones. It runs
        // from update(), from the listener, and at the end of its own not-usable branch.
        String currentWorkflow = iOptionsModel.getOption("Conf").toString();
        // if the current setup device has no RIP, no workflow or not graphical workflow
        // we exit

        if (!isXFWorkflow()) {
            // exit

            iOptionsModel.setOption("PrepareRemoteProofing", false);
            // The options are forced to false before each box refreshes, so the boxes show the
            // forced value and not the stale one.
            iChB_prepareForRemoteProofing.update();
            iChB_prepareForRemoteProofing.setEnabled(false);
            iOptionsModel.setOption("KeepXFJob", false);
            iChB_keepTempFiles.update();
            iChB_keepTempFiles.setEnabled(false);

            // The white coloring choice is not reset here; the whole row is only disabled.
            setWhiteColorOptionsEnabled(false);

            return;
        }

        // remote proofing is only allowed when the proof server device has no proofer device
        int proofserverstat = 0;
        // Remote proofing is allowed only in PROOFSERVER_VERIFICATION or VERIFICATION mode, and
        // only when the config server's ProoferDevice for the model's proof device is exactly
        // "None". Read errors keep it disallowed.
        String proofMode = getProofMode();
        if (proofMode.equals("PROOFSERVER_VERIFICATION") || (proofMode.equals("VERIFICATION"))) {
            try {
                String proppath = "Devices/Instances/" + iOptionsModel.getProofDeviceName()
                                  + "/ProoferDevice";

                CFS_TProxy configServer = Finder.getConfigServer();
                String proofgdev = (String) (configServer.Get(proppath));
                if (proofgdev.equals("None")) {
                    proofserverstat = 1;
                }
            } catch (Exception e) {

            }
        }
        boolean allowedPrepareForRemoteProof = proofserverstat == 1;

        String prinType = "";
        try {
            // A failed attribute read leaves the type empty, which matches none of the listed
            // printer models below.
            prinType = iEFIProxy.getXFWorkflowAttributes(
                iEFIProxyHost, currentWorkflow).get("ProoferType")
                .toString();
        } catch (Exception exc) {

        }

        // Remote proofing stays enabled only when all three hold: the proofer type contains one of
        // three listed model strings, the proof server has no proofer device, and the "aepreprp"
        // permission check passes. For example, a listed model with ProoferDevice "X" gives
        // proofserverstat 0, so the option is forced false.
        if (!(prinType.contains("Epson Stylus Pro 4900/4910")
              || prinType.contains("Epson Stylus Pro 7900/7910")
              || prinType.contains("Epson Stylus Pro 9900/9910"))
            || !allowedPrepareForRemoteProof 
            || !BG_TPerm.FlexInfo("aepreprp")) {
                
                iOptionsModel.setOption("PrepareRemoteProofing", false);
                iChB_prepareForRemoteProofing.setEnabled(false);
                iChB_prepareForRemoteProofing.update();
                
            } else {
                iChB_prepareForRemoteProofing.setEnabled(true);
            }

        // Remote proofing and keeping temporary files exclude each other. A true remote proofing
        // option forces "KeepXFJob" false and locks its box.
        if (null != iOptionsModel.getOption("PrepareRemoteProofing")
            && (iOptionsModel.getOption("PrepareRemoteProofing").toString())
            .equals("true")) {
            iOptionsModel.setOption("KeepXFJob", false);
            iChB_keepTempFiles.update();
            iChB_keepTempFiles.setEnabled(false);
        } else {
            iChB_keepTempFiles.setEnabled(true);
        }

        // White coloring support is checked for the current workflow only, and any error counts as
        // unsupported.
        int whiteAvailable = 0;
        try {
            whiteAvailable = iEFIProxy.getWhiteColoringAvailable(
                iEFIProxyHost, currentWorkflow).intValue();
        } catch (Exception exc) {
            //			 silently ignore
        }
        if (whiteAvailable == 1) {
            setWhiteColorOptionsEnabled(true);
        } else {
            // we should not send custom options without white marker
            iCB_WhiteColoring.setSelectedIndex(0);
            iCB_WhiteColoring.update();
            setWhiteColorOptionsEnabled(false);
        }
    }

    /**
     * When a new job is launched, we close the proxy and will re-open it dynamically when we try to access it.
     */
    public void launch() {
        // Ends the session before a job runs. The next query then reinitializes for whichever node
        // the model names, and end errors are ignored.
        if (null != iEFIProxy) {
            try {
                iEFIProxy.XF_End(iEFIProxyHost);
            } catch (Exception exc) {
                // nothing
            }
            iEFIProxy = null;
        }
    }

    /**
     * Free method, closes the EFI proxy.
     */
    public void BGFree() {
        // Releases the session when the panel is discarded. Calling it again does nothing, because
        // the proxy is cleared.
        if (null != iEFIProxy) {
            try {
                iEFIProxy.XF_End(iEFIProxyHost);
            } catch (Exception exc) {
            }
            iEFIProxy = null;
        }
    }

    /**
     * class listening to the model events in order to update the checkboxes aspects and status.
     */
    public class ModelListener implements PropertyChangeListener {
        /**
         * "Conf" recomputes enabling and rebuilds the layout. Color management keys and the white
         * coloring choice run a full update(), so the CMS values are reloaded.
         * "PrepareRemoteProofing" only recomputes enabling, to lock or free keep-temporary-files.
         * Exceptions are printed and not passed on.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String propName = evt.getPropertyName();
            try {
                if (propName.equals("Conf")) {
                    setOptionsEnabled();
                    // update the panel, ie to propagate the changed modes
                    layoutOnPanel();
                } else if (propName.equals("UseCMS")) {
                    update();
                } else if (propName.equals("UseColorStrategy")) {
                    update();
                } else if (propName.equals("ColorStrategy")) {
                    update();
                } else if (propName.equals(sWhiteColoringChoice)) {
                    update();
                } else if (propName.equals("PrepareRemoteProofing")) {
                    setOptionsEnabled();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

}
