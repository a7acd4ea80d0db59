/*
 * A Swing panel where the user chooses whether a proof's copy count comes from the printer driver
 * or from a custom value. Its radio group and text field are bound to the "FromDriver" and
 * "NrCopies" options of the options model. update() normalises those options and sets the buttons'
 * selection and enablement, depending on whether the config's output type is the Windows printer.
 * updateFromXFServer() opens a session through an EFI proxy and, for qualifying workflows, copies
 * the server's copy count into "NrCopies". A "Conf" property change runs update() and then
 * updateFromXFServer(). The proxy session persists across calls until BGFree() or launch() ends
 * it.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Holds at most one proxy session at a time, tied to the host stored in iEFIProxyHost.
 */
class FRPProof_TNumCopiesPanel extends JPanel implements BG_IFreeable {

    private static final long serialVersionUID = 1L;
    /**
     * Null when no session is open, when the proof mode needs no server, or when XF_Init returned
     * 0.
     */
    protected EFIConnect32_TProxy iEFIProxy;
    /**
     * Host the current proxy session was initialised for; it starts empty, so the first
     * updateEFIProxy() call opens a session.
     */
    protected String iEFIProxyHost = "";

    protected FRPProof_IOptionsModel iOptionsModel;
    protected TGC_TLabelFieldCardLayout iNumCopies;
    private JLabel iCaption;
    private JRadioButton iFromDriver;
    private JRadioButton iUserDefined;
    private JLabel iCopFromDriver;
    private TGC_TTemplateText iCopUser;
    protected TGC_TRadioGroup2 iButtonGroup;
    /**
     * Last value passed to setEnabled(). update() and RadioListener read it, so the copies field
     * is enabled only while the panel itself is enabled.
     */
    private boolean iEnabled;
    /**
     * Field initialisers run before the constructor body, so the constructor takes the localised
     * caption branch.
     */
    private boolean useLoc = true;

    //------------------------------------------
    public static String sNrCopies = "NrCopies";
    public static String sFromDriver = "FromDriver";
    public static String sOutputType = "OutputType";
    /**
     * Value of the "OutputType" entry that marks a Windows printer driver; only that driver can
     * supply the copy count.
     */
    public static String sWindowsPrinter = "Windows Printer";
    public static String sDriverNrCopies = "Driver Nr Copies";
    //===============================================

    private String getProofMode() {
        // Returns "NOPROOFSERVER" when the settings lack "proofserver_mode" or reading them fails.
        // TGC exceptions are printed and any other exception is swallowed.
        String lProofMode = "NOPROOFSERVER";
        Hashtable lSettings = new Hashtable();

        try {
            lSettings = iOptionsModel.getDispatcherQueueSettings();

            if (lSettings.containsKey("proofserver_mode")) {
                lProofMode = (String) lSettings.get("proofserver_mode");
            }

        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

        return lProofMode;

    }

    private void updateEFIProxy() {

        String lProofMode = this.getProofMode();

        // These two modes need no server connection, so any existing proxy is left as it is.
        if (lProofMode.equals("NOPROOFSERVER") || lProofMode.equals("VERIFICATION")) {
            return;
        }

        // If the current host string is not the same reference as the stored one, the old session
        // is ended (errors ignored) and dropped, so a new one is opened below.
        if (getDeviceHost() != iEFIProxyHost) {
            try {
                if (iEFIProxy != null) {
                    iEFIProxy.XF_End(iEFIProxyHost);
                }
            } catch (Exception e) {

            }
            iEFIProxy = null;
        }

        // The proxy object connects to Finder's host, while the session is initialised for the
        // proof node host. A result of 0 or any exception leaves iEFIProxy null, and callers treat
        // that as "no server".
        if (iEFIProxy == null) {
            iEFIProxyHost = getDeviceHost();
            try {
                iEFIProxy = new EFIConnect32_TProxy(Finder.getHost());
                Integer lRes = iEFIProxy.XF_Init(iEFIProxyHost);
                if (lRes.intValue() == 0) {
                    iEFIProxy = null;
                }
            } catch (Exception e) {
                iEFIProxy = null;
            }
            ;
        }

    }

    /**
     * Returns "None" when there is no model, and "" when getProofNodeName() throws.
     */
    private String getDeviceHost() {
        String lHost = "";

        if (iOptionsModel == null) {
            return "None";

        }

        try {
            lHost = iOptionsModel.getProofNodeName();

        } catch (Exception e) {

        }

        return lHost;
    }

    /**
     * Constructor for objects of class FRPProof_TNumCopiesPanel
     */
    public FRPProof_TNumCopiesPanel(FRPProof_IOptionsModel model) {
        // initialise instance variables
        iOptionsModel = model;
        iEFIProxy = null;

        // Radio values are paired by index with the labels: index 0 (TRUE, set by driver) and
        // index 1 (FALSE, custom). The group writes the chosen value to the "FromDriver" option of
        // the merge model.
        Object lObjs[] = new Object[2];
        lObjs[0] = Boolean.TRUE;
        lObjs[1] = Boolean.FALSE;
        String lNames[] = new String[2];
        lNames[0] = Loc.translate("frpproof.output.caption.SetByTheProoferDriver");
        lNames[1] = Loc.translate("frpproof.output.caption.Custom");
        if (useLoc) {
            iCaption = new JLabel(Loc.translate("frpproof.output.caption.NumberOfCopies"));
        } else {
            iCaption = new JLabel("Number of Copies:");
        }
        iButtonGroup = new TGC_TRadioGroup2(iOptionsModel.getMergeModel(), sFromDriver, lObjs, lNames);
        JRadioButton lRButtons[] = iButtonGroup.GetRadioButtons();
        iFromDriver = lRButtons[0];
        iFromDriver.setOpaque(false);
        iUserDefined = lRButtons[1];
        iUserDefined.setOpaque(false);
        iButtonGroup.setDisplayName(Loc.translate("frpproof.output.displayName.NumberOfCopiesRadioButton"));
        // One listener on both buttons, because selecting either one changes the field's
        // enablement.
        RadioListener lListener = new RadioListener();
        iFromDriver.addItemListener(lListener);
        iUserDefined.addItemListener(lListener);

        // Text is filled in by update() with the driver's copy count.
        iCopFromDriver = new JLabel("");

        iCopUser = new TGC_TTemplateText(iOptionsModel.getMergeModel(), sNrCopies);
        iCopUser.setColumns(20);
        // iNumCopies wraps the text field and is the component that gets laid out, sized and
        // enabled.
        iNumCopies = new TGC_TLabelFieldCardLayout(iCopUser);
        iCopUser.setDisplayName(Loc.translate("frpproof.output.displayName.NumberOfCopiesNumericField"));

        // Reacting to config changes keeps both the radio state and the server copy count in step
        // with the selected configuration.
        iOptionsModel.addPropertyChangeListener("Conf", new ConfListener());
        iEnabled = true;

        buildpanel();
        setSizesObjs();
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public void BGFree() {

        // Ends the session and ignores errors, then nulls the proxy so that a later
        // updateEFIProxy() opens a fresh one.
        if (iEFIProxy != null) {
            try {
                iEFIProxy.XF_End(iEFIProxyHost);
            } catch (Exception e) {
                //Disconnect exception
            }
            iEFIProxy = null;
        }

    }

    //------------------------------------------------------------------------

    private void buildpanel() {
        GridBagLayout lGBL = new GridBagLayout();
        this.setLayout(lGBL);

        this.setOpaque(false);

        GridBagConstraints lGBC = new GridBagConstraints();
        lGBC.anchor = GridBagConstraints.NORTHWEST;
        lGBC.fill = GridBagConstraints.HORIZONTAL;

        // Grid: row 0 holds the caption across two columns, row 1 the driver button indented by
        // 15, and row 2 the custom button in column 0 with the copies field in column 1.
        lGBC.insets = new Insets(0, 5, 5, 5);

        lGBC.gridx = 0;
        lGBC.gridy = 0;
        lGBC.gridwidth = 2;
        lGBL.setConstraints(iCaption, lGBC);
        this.add(iCaption);

        lGBC.gridx = 0;
        lGBC.gridy = 1;
        lGBC.gridwidth = 2;
        lGBC.insets = new Insets(0, 15, 5, 5);
        lGBL.setConstraints(iFromDriver, lGBC);
        this.add(iFromDriver);

        lGBC.gridx = 0;
        lGBC.gridy = 2;
        lGBC.gridwidth = 1;
        lGBC.insets = new Insets(0, 15, 0, 5);
        lGBL.setConstraints(iUserDefined, lGBC);
        this.add(iUserDefined);

        lGBC.gridx = 1;
        lGBC.gridy = 2;
        lGBC.gridwidth = 2;
        lGBC.insets = new Insets(0, 0, 0, 5);
        lGBL.setConstraints(iNumCopies, lGBC);
        this.add(iNumCopies);

        // right 'filler' to push everything to the left (so the other panel can take the available space)
        JPanel lPan = new JPanel();
        lPan.setOpaque(false);
        // lGBC is reused, so gridwidth 2 and the insets carry over. Column 10 lies past the used
        // columns, and its weightx of 100 absorbs all spare width.
        lGBC.gridx = 10;
        lGBC.gridy = 0;
        lGBC.weightx = 100;
        lGBC.weighty = 1;
        lGBC.fill = GridBagConstraints.BOTH;
        lGBL.setConstraints(lPan, lGBC);
        this.add(lPan);

        // bottom 'filler' to push everything to the top
        lPan = new JPanel();
        lPan.setOpaque(false);
        // Row 10 with weighty 100 takes the spare height, keeping the rows at the top; weightx is
        // reset to 1 here.
        lGBC.gridx = 0;
        lGBC.gridy = 10;
        lGBC.weightx = 1;
        lGBC.weighty = 100;
        lGBC.fill = GridBagConstraints.BOTH;
        lGBL.setConstraints(lPan, lGBC);
        this.add(lPan);

    }

    //------------------------------------------------------------------------

    private void setSizesObjs() {
        Dimension lDim = new Dimension();
        // Height comes from a fresh numeric field's preferred height and width is fixed at 50. All
        // four size properties are set so the layout keeps that size.
        lDim.height = new BG_TNumericTextField().getPreferredSize().height;
        lDim.width = 50;
        iNumCopies.setSize(lDim);
        iNumCopies.setPreferredSize(lDim);
        iNumCopies.setMaximumSize(lDim);
        iNumCopies.setMinimumSize(lDim);
    }

    //------------------------------------------------------------------------

    public void updateFromXFServer() {

        updateEFIProxy();

        Vector lVect = null;

        try {
            // Read before the proxy check, so a missing "Conf" option throws NullPointerException,
            // which the outer catch prints before returning.
            String lConf = iOptionsModel.getOption("Conf").toString();

            if (iEFIProxy == null) {
                return;
            }

            int lExtId = -1;

            try {
                lExtId = iEFIProxy.getXFWorkflowID(iEFIProxyHost, lConf);
            } catch (Exception e) {

            }

            // Each guard returns silently. The workflow ID must be at least 1, the workflow type
            // must be 0, and the options vector must be non-null.
            if (lExtId < 1) {
                return;
            }

            int lType = -1;
            try {
                lType = iEFIProxy.getXFWorkflowType(iEFIProxyHost, lConf);
            } catch (Exception e) {

            }
            if (lType != 0) {
                return;
            }

            lVect = null;
            try {
                lVect = iEFIProxy.getXFOptions(iEFIProxyHost, lConf);
            } catch (Exception e) {

            }
            if (lVect == null) {
                return;
            }

            //GET Options DATA
            if (Integer.valueOf((String) lVect.elementAt(0)) == 0) {
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Hashtable lSettings;
        try {
            iOptionsModel.getJobParameters();

            lSettings = iOptionsModel.getDispatcherQueueSettings();

        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // An explicit "copies" queue setting or enabled merging takes precedence, so the server
        // value is not applied.
        if (lSettings.containsKey("copies") || iOptionsModel.mergingEnabled()) {
            return;
        }

        Boolean lFromDriver = false;
        Hashtable<String, Object> lTable = null;
        try {
            // Check that we are using a driver and get the information of the driver

            lFromDriver = (Boolean) iOptionsModel.getOption(sFromDriver);
            if (lFromDriver == null) {
                lFromDriver = false;
            }

            lTable = iOptionsModel.getInfoForConfig();

        } catch (Exception e) {

        }

        // Applies only when the user chose a custom count, the config is known and is not the
        // Windows printer, and the vector has a second element.
        if (lFromDriver || lTable == null || lTable.get(sOutputType).toString().equals(sWindowsPrinter) || lVect.size() <= 1) {
            return;
        }

        // Not from a Windows driver: take the number of copies from the server options

        String lDriverNrCopies = (String) lVect.elementAt(1);

        // Stored as a string, then iCopUser.update() reloads the field from the option.
        iOptionsModel.setOption(sNrCopies, lDriverNrCopies);
        iCopUser.update();
    }

    //------------------------------------------------------------------------

    public void update(TGC_TOptionSource pSource, String pOptionName) {
        // Forwards option-change notifications to the wrapped field.
        iNumCopies.update(pSource, pOptionName);
    }

    //------------------------------------------------------------------------

    public void update() {

        // Fill with the templates
        iCopUser.setTemplate(((TGF_TAbstractOptionsModel) iOptionsModel).getTemplateNames());

        Boolean lFromDriver = false;
        try {
            lFromDriver = (Boolean) iOptionsModel.getOption(sFromDriver);

        } catch (Exception e) {
        }

        // A missing "FromDriver" option is treated as custom and written back, so later reads find
        // a value.
        if (lFromDriver == null) {
            lFromDriver = false;
            iOptionsModel.setOption(sFromDriver, false);
        }

        // Defaults the copy count to "1". A BG_TUInt32 value is replaced by its string form, so
        // the text field always sees a string.
        if (iOptionsModel.getOption(sNrCopies) == null) {
            iOptionsModel.setOption(sNrCopies, "1");
        } else if (iOptionsModel.getOption(sNrCopies) instanceof BG_TUInt32) {
            BG_TUInt32 lUInt32 = (BG_TUInt32) iOptionsModel.getOption(sNrCopies);
            iOptionsModel.setOption(sNrCopies, lUInt32.toString());
        }

        iCopUser.update();
        if (lFromDriver) {
            iFromDriver.setSelected(true);
            iNumCopies.setEnabled(false);
        } else {
            iUserDefined.setSelected(true);
            iNumCopies.setEnabled(iEnabled);
        }

        Hashtable<String, Object> lTable;
        try {
            lTable = iOptionsModel.getInfoForConfig();

        } catch (Exception e) {
            lTable = null;
        }

        // Without a Windows printer config the driver choice is invalid. If it was selected, the
        // panel switches to custom, stores false and warns the user; the driver button is disabled
        // in either case.
        if (lTable == null || !lTable.get(sOutputType).toString().equals(sWindowsPrinter)) {
            // We don't have a Windows print driver

            if (lFromDriver) {
                iUserDefined.setSelected(true);
                iNumCopies.setEnabled(iEnabled);
                iCopUser.update();
                iOptionsModel.setOption(sFromDriver, false);
                // Post Warning
                Msg.warning(this, Loc.translate("frpproof.output.caption.notwindowsconf"));
            }
            iFromDriver.setEnabled(false);
        } else {
            // We have a windows printer driver

            Integer lNrCopies;
            try {
                // A missing key (NullPointerException from toString) or a non-numeric value such
                // as "abc" falls back to 1.
                lNrCopies = Integer.valueOf(lTable.get(sDriverNrCopies).toString());

            } catch (Exception e) {
                lNrCopies = 1;
            }

            iCopFromDriver.setText(lNrCopies.toString());
            iFromDriver.setEnabled(iEnabled);
        }

        setSizesObjs();
    }

    //------------------------------------------------------------------------

    public void setEnabled(boolean pOn) {
        // update() runs afterwards, so the driver button and field follow the option rules rather
        // than the raw flag alone.
        iEnabled = pOn;
        iCaption.setEnabled(iEnabled);
        iNumCopies.setEnabled(iEnabled);
        iUserDefined.setEnabled(iEnabled);
        iFromDriver.setEnabled(iEnabled);
        iCopFromDriver.setEnabled(iEnabled);
        update();
    }

    //------------------------------------------------------------------------

    public void launch() {
        // Ends the server session in the same way as BGFree().
        if (iEFIProxy != null) {
            try {
                iEFIProxy.XF_End(iEFIProxyHost);
            } catch (Exception e) {
                //Disconnect exception
            }
            iEFIProxy = null;
        }

    }

    //==========================================================================

    private class ConfListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pEvent) {
            // update() runs first to normalise the options and buttons; updateFromXFServer() may
            // then overwrite "NrCopies".
            update();
            updateFromXFServer();
        }
    }

    //==========================================================================

    private class RadioListener implements ItemListener {
        public void itemStateChanged(ItemEvent pEvent) {
            // Fires on both deselect and select. It reads the current selection rather than the
            // event, so the result is the same whichever button fired.
            if (iFromDriver.isSelected()) {
                iNumCopies.setEnabled(false);
            } else {
                iNumCopies.setEnabled(iEnabled);
            }
        }
    }
}
