/*
 * Swing panel that edits a DFE connection (server, user name, password) and the chosen press,
 * stored under the "DFE" and "Press" nodes of a BG_TTree. tree2gui fills the fields from the tree
 * and then connects, while gui2tree writes the fields back, together with the connected DFE's
 * type, PDF version and plugin jar path. Connecting loads a plugin jar through DFE_TPluginLoader
 * from a file URL built from the server name. From it the panel gets a handler factory and two
 * info panel providers, then lists the presses and shows the DFE and press info panels. The
 * connection, the press handler and the plugin loader are shared fields, all released by clean,
 * which both callers of connect run first and which BGFree also runs.
 */
package com.ralletor.bg.core.dpc.bstask.cfsedtplugin;

import com.ralletor.bg.core.dpc.bstask.api.DFE_IDfeInfoPanel;
import com.ralletor.bg.core.dpc.bstask.api.DFE_IPressInfoPanel;
import com.ralletor.bg.core.dpc.bstask.gen.DFE_TPluginLoader;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.utl.crypto.secdc;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Panel for DFE connection info
 */
class CFS_TDfePanel extends JPanel implements BG_IFreeable {

    /**
     * Captions are translated once, when the class is initialized, because they are static final.
     */
    private static final String sDFEServer = Loc.translate("cfsdfe.caption.DFEServer");
    private static final String sUserName = Loc.translate("cfsdfe.caption.UserName");
    private static final String sPassword = Loc.translate("cfsdfe.caption.Password");
    private static final String sConnect = Loc.translate("cfsdfe.caption.Connect");
    private static final String sDfeDetails = Loc.translate("cfsdfe.caption.DFEDetails");
    private static final String sPressDetails = Loc.translate("cfsdfe.caption.PressDetails");
    private static final String sPress = Loc.translate("cfsdfe.caption.Press");

    private static final String sPluginJarProtocol = "file://";
    private static final String sPluginJarShare = "CWFSinterface";
    private static final String sPluginJarName = "bsplugin.jar";


    /**
     * Node keys (Tree)
     */
    private static final String sDFEKey = "DFE";
    /**
     * Child keys below the DFE and Press nodes. sDFETypeKey and sPressTypeKey are both "Type" but
     * sit under different parents, so they never collide.
     */
    private static final String sDFEServerKey = "Server";
    private static final String sDFEUserNameKey = "UserName";
    private static final String sDFEPasswordKey = "Password";
    private static final String sDFETypeKey = "Type";
    private static final String sPDFVersionKey = "PDFVersion";
    private static final String sDFEPluginJarKey = "PluginJar";
    private static final String sPressKey = "Press";
    private static final String sPressIDKey = "ID";
    private static final String sPressNameKey = "Name";
    private static final String sPressTypeKey = "Type";
    private static final String sInternalPressTypeKey = "InternalType";

    /**
     * Node paths (Tree) => convenience */
    private static final String sDFEServerPath = sDFEKey + "/" + sDFEServerKey;
    /**
     * Slash-separated paths let tree2gui reach a nested value with one GetChild call, e.g.
     * "DFE/UserName". gui2tree instead fetches the parent node and then the child key, so it can
     * create missing nodes.
     */
    private static final String sDFEUserNamePath = sDFEKey + "/" + sDFEUserNameKey;
    private static final String sDFEPasswordPath = sDFEKey + "/" + sDFEPasswordKey;
    private static final String sPressIDPath = sPressKey + "/" + sPressIDKey;
    private static final String sPressNamePath = sPressKey + "/" + sPressNameKey;
    private static final String sInternalPressTypePath = sPressKey + "/" + sInternalPressTypeKey;
    private static final String sPressTypePath = sPressKey + "/" + sPressTypeKey;


    /**
     * States for DFE connection
     */
    private enum DFEConnectionState {
        /**
         * Each state pairs a translated status text with an icon file name, and updateConnectInfo
         * shows both on the status label.
         */
        PlsConnect(Loc.translate("cfsdfe.info.plsConnectToDfe"), "null"),
        Connecting(Loc.translate("cfsdfe.info.dfeConnecting"), "circle_gray.png"),
        ConnectionOK(Loc.translate("cfsdfe.info.dfeConnectionOK"), "circle_green.png"),
        ConnectionNotOK(Loc.translate("cfsdfe.info.dfeConnectionNotOK"), "circle_red.png");
        private final String iDisplayName;
        private final String iIconName;

        DFEConnectionState(String aDisplayName, String aIconName) {
            iDisplayName = aDisplayName;
            iIconName = aIconName;
        }

        String getDisplayName() {
            return iDisplayName;
        }

        /**
         * The icon is loaded through BG_TImageIcon.LoadImageFor on every call; nothing is cached
         * here.
         */
        BG_TImageIcon getIcon() {
            return BG_TImageIcon.LoadImageFor(iIconName);
        }
    }

    /**
     * A press belonging to a DFE
     */
    private static class TPress {
        /**
         * The internal type comes from the factory's "presstype" entry and the press type from
         * "presstypedescription"; gui2tree saves both.
         */
        private String iPressID;
        private String iPressName;
        private String iInternalPressType;
        private String iPressType;

        private TPress(String pressID, String pressName, String internalPressType, String pressType) {
            iPressID = pressID;
            iPressName = pressName;
            iInternalPressType = internalPressType;
            iPressType = pressType;
        }

        /**
         * The combo box holds TPress objects, so the press name returned here is the text a
         * default list renderer shows.
         */
        @Override
        public String toString() {
            return iPressName;
        }

        private String getPressID() {
            return iPressID;
        }

        private String getPressName() {
            return iPressName;
        }

        private String getInternalPressType() {
            return iInternalPressType;
        }

        private String getPressType() {
            return iPressType;
        }
    }

    /**
     * A connection to a DFE (+ some handier objects)
     */
    private static class DFEConnection {
        /**
         * Factory and panel providers all come from the same plugin loader in doConnect. An
         * instance exists only after the factory connected and reported at least one press.
         */
        private final DFE_IHandlerFactory iDFEFactory;
        private final DFE_IDfeInfoPanel iDFEInfoProvider;
        private final DFE_IPressInfoPanel iPressInfoProvider;

        private DFEConnection(DFE_IHandlerFactory aDFEFactory, DFE_IDfeInfoPanel aDFEInfoProvider, DFE_IPressInfoPanel aPressInfoProvider) {
            iDFEFactory = aDFEFactory;
            iDFEInfoProvider = aDFEInfoProvider;
            iPressInfoProvider = aPressInfoProvider;
        }

        private DFE_IHandlerFactory getDFEFactory() {
            return iDFEFactory;
        }

        private DFE_IDfeInfoPanel getDFEInfoProvider() {
            return iDFEInfoProvider;
        }

        private DFE_IPressInfoPanel getPressInfoProvider() {
            return iPressInfoProvider;
        }
    }

    private JTextField iDFEServerTextField;
    private JTextField iUserNameField;
    private JPasswordField iPasswordField;
    private JLabel iConnectInfoLabel;
    private JPanel iDFEInfoPanel;
    private JLabel iPressLabel;
    private BG_TComboBox<TPress> iPressComboBox;
    private JPanel iPressInfoPanel;

    /**
     * iDFEConnection is non-null only between a successful doConnect and the next clean; gui2tree
     * and onPressSelected test it to know whether a DFE is connected. iPluginClassLoader is
     * assigned by doConnect even when connecting then fails.
     */
    private DFEConnection iDFEConnection;
    private DFE_IPressHandler iDFEPressHandler;
    private DFE_TPluginLoader iPluginClassLoader;

    /**
     * build must run here, because tree2gui, gui2tree and clean all use the components it creates.
     */
    CFS_TDfePanel() {
        setOpaque(false);
        build();
    }

    /**
     * Freeing the panel disconnects the DFE, frees the press handler and releases the plugin
     * loader.
     */
    @Override
    public void BGFree() {
        clean();
    }

    /**
     * Copy tree data into internal fields
     *
     * @param aTree the tree to read from
     */
    void tree2gui(BG_TTree aTree) {
        // Releases the previous connection, handler and loader and empties the info panels before
        // the tree's values are applied and a new connection is tried.
        clean();
        // ... DFE ...
        final BG_TTree lDfeTreeNode = aTree.GetChild(sDFEServerPath, 47);
        // A missing server node gives "", and connect then only shows the PlsConnect state without
        // trying a connection.
        final String lDFEServer = lDfeTreeNode == null ? "" : String.valueOf(lDfeTreeNode.GetData()).trim().toLowerCase();
        iDFEServerTextField.setText(lDFEServer);

        // "admin" is the default only when a server is configured; with no server the default is
        // "".
        final String lDefaultUserName = lDFEServer.isEmpty() ? "" : "admin";
        final BG_TTree lUserNameTreeNode = aTree.GetChild(sDFEUserNamePath, 47);
        // A present node overrides the default even when its value is empty; the user name is
        // trimmed but, unlike the server, not lowercased.
        final String lUserName = lUserNameTreeNode == null ? lDefaultUserName : String.valueOf(lUserNameTreeNode.GetData()).trim();
        iUserNameField.setText(lUserName);

        final BG_TTree lPasswordTreeNode = aTree.GetChild(sDFEPasswordPath, 47);
        final String lEncPassword = lPasswordTreeNode == null ? null : String.valueOf(lPasswordTreeNode.GetData());
        // A stored password is decrypted with secdc.str_decrypt and the key from
        // secdc.str_ecdckey(), the inverse of what gui2tree stores. Without a password node the
        // field receives lDefaultUserName.
        final String lPassword = lEncPassword == null ? lDefaultUserName : secdc.str_decrypt(lEncPassword, secdc.str_ecdckey());
        iPasswordField.setText(lPassword);

        // ... Press ...
        final BG_TTree lPressIDTreeNode = aTree.GetChild(sPressIDPath, 47);
        final String lPressID = lPressIDTreeNode == null ? "" : String.valueOf(lPressIDTreeNode.GetData());
        final BG_TTree lPressNameTreeNode = aTree.GetChild(sPressNamePath, 47);
        final String lPressName = lPressNameTreeNode == null ? "" : (String) lPressNameTreeNode.GetData();
        final BG_TTree lInternalPressTypeTreeNode = aTree.GetChild(sInternalPressTypePath, 47);
        final String lInternalPressType = lInternalPressTypeTreeNode == null ? "" : String.valueOf(lInternalPressTypeTreeNode.GetData());
        final BG_TTree lPressTypeTreeNode = aTree.GetChild(sPressTypePath, 47);
        final String lPressType = lPressTypeTreeNode == null ? "" : String.valueOf(lPressTypeTreeNode.GetData());
        // The stored press becomes the only combo entry, so gui2tree writes it back unchanged even
        // if connecting fails. The combo stays hidden because clean hid it, and connect replaces
        // the model on success.
        final TPress lSelectedPress = new TPress(lPressID, lPressName, lInternalPressType, lPressType);
        final TPress[] lDefaultPressArray = new TPress[]{lSelectedPress};
        iPressComboBox.setModel(new DefaultComboBoxModel<>(lDefaultPressArray));
        // Any action event the combo box fires here reaches onPressSelected, which does nothing
        // because clean left iDFEConnection null. The values read above then drive connect, with
        // the stored press as the one to reselect.
        iPressComboBox.setSelectedItem(lSelectedPress);

        // ... connect ...
        connect(lDFEServer, lUserName, lPassword, lSelectedPress);
    }

    /**
     * Copy internal fields into tree data
     *
     * @param aTree the tree to store into
     */
    void gui2tree(BG_TTree aTree) {
        // ... DFE ...
        BG_TTree lDFETree = aTree.GetChild(sDFEKey, 47);
        // Each node is looked up first and created only if absent, so saving twice updates the
        // same nodes instead of adding duplicates.
        if (lDFETree == null) {
            aTree.Add(sDFEKey, lDFETree = new BG_TTree());
        }
        final String lDFEServer = iDFEServerTextField.getText().trim().toLowerCase();
        final String lUserName = iUserNameField.getText().trim();
        // getPassword returns a char array; it becomes a String only for encryption below.
        final char[] lPassword = iPasswordField.getPassword();

        // These stay "" when no DFE is connected, so a save without a live connection overwrites
        // earlier values with empty strings.
        String lDFEType = "";
        String lPDFVersion = "";
        String lDFEPlugin = "";

        // The DFE type and PDF version come from the factory's getDfeInfo map. The plugin path is
        // rebuilt from the server text currently in the field, in the same form doConnect used.
        if(iDFEConnection != null) {
            final DFE_IHandlerFactory lDFEFactory = iDFEConnection.getDFEFactory();
            final Map lDfeInfo = lDFEFactory.getDfeInfo();
            lDFEType = (String) lDfeInfo.get("dfeType");
            lPDFVersion = (String) lDfeInfo.get("pdfVersion");
            lDFEPlugin = sPluginJarProtocol + lDFEServer + "/" + sPluginJarShare + "/" + sPluginJarName;
        }

        BG_TTree lChildTree = lDFETree.GetChild(sDFEServerKey, 47);
        if (lChildTree == null) {
            lDFETree.Add(sDFEServerKey, lChildTree = new BG_TTree());
        }
        lChildTree.SetData(lDFEServer);

        lChildTree = lDFETree.GetChild(sDFEUserNameKey, 47);
        if (lChildTree == null) {
            lDFETree.Add(sDFEUserNameKey, lChildTree = new BG_TTree());
        }
        lChildTree.SetData(lUserName);

        lChildTree = lDFETree.GetChild(sDFEPasswordKey, 47);
        if (lChildTree == null) {
            lDFETree.Add(sDFEPasswordKey, lChildTree = new BG_TTree());
        }
        // Only the encrypted form is stored; tree2gui decrypts it with the same key.
        lChildTree.SetData(secdc.str_encrypt(new String(lPassword), secdc.str_ecdckey()));

        lChildTree = lDFETree.GetChild(sDFETypeKey, 47);
        if (lChildTree == null) {
            lDFETree.Add(sDFETypeKey, lChildTree = new BG_TTree());
        }
        lChildTree.SetData(lDFEType);

        lChildTree = lDFETree.GetChild(sPDFVersionKey, 47);
        if (lChildTree == null) {
            lDFETree.Add(sPDFVersionKey, lChildTree = new BG_TTree());
        }
        lChildTree.SetData(lPDFVersion);

        lChildTree = lDFETree.GetChild(sDFEPluginJarKey, 47);
        if (lChildTree == null) {
            lDFETree.Add(sDFEPluginJarKey, lChildTree = new BG_TTree());
        }
        lChildTree.SetData(lDFEPlugin);

        // ... Press ...
        BG_TTree lPressTree = aTree.GetChild(sPressKey, 47);
        if (lPressTree == null) {
            aTree.Add(sPressKey, lPressTree = new BG_TTree());
        }
        // The selection is null only when the combo box has none, for instance before tree2gui
        // ran; then every press value is stored as "".
        final TPress lSelectedPress = (TPress) iPressComboBox.getSelectedItem();

        lChildTree = lPressTree.GetChild(sPressNameKey, 47);
        if (lChildTree == null) {
            lPressTree.Add(sPressNameKey, lChildTree = new BG_TTree());
        }
        lChildTree.SetData(lSelectedPress != null ? lSelectedPress.getPressName() : "");

        lChildTree = lPressTree.GetChild(sPressIDKey, 47);
        if (lChildTree == null) {
            lPressTree.Add(sPressIDKey, lChildTree = new BG_TTree());
        }
        lChildTree.SetData(lSelectedPress != null ? lSelectedPress.getPressID() : "");

        lChildTree = lPressTree.GetChild(sInternalPressTypeKey, 47);
        if (lChildTree == null) {
            lPressTree.Add(sInternalPressTypeKey, lChildTree = new BG_TTree());
        }
        lChildTree.SetData(lSelectedPress != null ? lSelectedPress.getInternalPressType() : "");

        lChildTree = lPressTree.GetChild(sPressTypeKey, 47);
        if (lChildTree == null) {
            lPressTree.Add(sPressTypeKey, lChildTree = new BG_TTree());
        }
        lChildTree.SetData(lSelectedPress != null ? lSelectedPress.getPressType() : "");
    }

    /**
     * Remove any info.
     */
    private void clean() {
        // info on DFE
        iDFEInfoPanel.removeAll();
        // The DFE info panel, press chooser and press info panel are hidden here, and connect
        // shows them again only for a working connection.
        iDFEInfoPanel.setVisible(false);

        // press (select)
        iPressLabel.setVisible(false);
        iPressComboBox.setVisible(false);

        // info on press
        iPressInfoPanel.removeAll();
        iPressInfoPanel.setVisible(false);

        // Freeing the handler and disconnecting the factory each have their own try, so a failing
        // free still lets disconnect run. Errors are printed, not rethrown, so clean always
        // completes.
        if (iDFEConnection != null) {
            try {
                if (iDFEPressHandler != null) {
                    iDFEPressHandler.free();
                    iDFEPressHandler = null;
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                final DFE_IHandlerFactory lDFEFactory = iDFEConnection.getDFEFactory();
                if (lDFEFactory != null) {
                    lDFEFactory.disconnect();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // The loader is freed even when iDFEConnection is null, because doConnect creates it
        // before steps that may fail.
        if (iPluginClassLoader != null) {
            iPluginClassLoader.BGFree();
            iPluginClassLoader = null;
        }
        // Cleared last, so the handler and factory steps above still reach the connection.
        iDFEConnection = null;
    }

    /**
     * Connect to a DFE
     *
     * @param aServer        the DFE server
     * @param aUserName      the user name
     * @param aPassword      the password
     * @param aSelectedPress the press to select, if available
     */
    private void connect(String aServer, String aUserName, String aPassword, TPress aSelectedPress) {
        // With no server nothing is attempted; the panels stay as clean left them.
        if (aServer == null || aServer.length() == 0) {
            updateConnectInfo(DFEConnectionState.PlsConnect);
            return;
        }

        // The busy state is switched off in finally, so it also ends when doConnect throws. A
        // failure shows an error naming the server, sets ConnectionNotOK and leaves lDFEConnection
        // null, which skips everything below.
        updateConnectInfo(DFEConnectionState.Connecting);
        DFEConnection lDFEConnection = null;
        try {
            BGUtilities.setGlobalBusyOn(this);
            lDFEConnection = doConnect(aServer, aUserName, aPassword);
            // The field is set only after doConnect returned, so a failed attempt never leaves a
            // half-built connection in it.
            iDFEConnection = lDFEConnection;
            updateConnectInfo(DFEConnectionState.ConnectionOK);
        } catch (final Exception e) {
            Msg.error(this, Loc.translate("cfsdfe.error.FailedToConnect", aServer), e);
            updateConnectInfo(DFEConnectionState.ConnectionNotOK);
        } finally {
            BGUtilities.setGlobalBusyOff(this);
        }

        if (lDFEConnection != null) {
            // ... DFE info ...
            final JPanel lDfeInfoPanel = lDFEConnection.getDFEInfoProvider().getPanel();
            iDFEInfoPanel.add(lDfeInfoPanel);
            iDFEInfoPanel.setVisible(true);

            // ... list presses of the DFE ...
            final DFE_IHandlerFactory lDFEFactory = lDFEConnection.getDFEFactory();
            // doConnect already rejected an empty list, so this branch only runs if a second
            // listPresses call returns none; the press chooser and press info then stay hidden.
            final String[] lAvailablePressIDs = lDFEFactory.listPresses();
            if (lAvailablePressIDs == null || lAvailablePressIDs.length == 0) {
                System.out.println("No presses configured on DFE " + aServer);
                return;
            }

            // ... fill in press list ...
            final TPress[] lPresses = new TPress[lAvailablePressIDs.length];
            int i = 0;
            for (final String lPressID : lAvailablePressIDs) {
                final Map lPressesInfo = lDFEFactory.getPressInfo(lPressID);
                final String lPressName = (String) lPressesInfo.get("pressname");
                final String lInternalPressType = (String) lPressesInfo.get("presstype");
                final String lPressType = (String) lPressesInfo.get("presstypedescription");
                final TPress lPress = new TPress(lPressID, lPressName, lInternalPressType, lPressType);
                lPresses[i++] = lPress;
            }
            // ... select the press requested by the user. If the current entry is not available, select first active press.
            final TPress lDesiredPress = aSelectedPress == null ? lPresses[0] : aSelectedPress;
            //   ... check ....
            TPress lSelectedPress = null;
            for (TPress lPress : lPresses) {
                if (lDesiredPress.getPressID().equals(lPress.getPressID())) {
                    lSelectedPress = lPress;
                    break;
                }
            }
            // If the ID is not found, the first press is used. A warning follows only when the
            // desired ID was non-empty. If the names agree, it names the press with the old and
            // new IDs; otherwise it gives the old and new press names. An empty stored ID, as in a
            // new configuration, falls back silently.
            if (lSelectedPress == null) {
                lSelectedPress = lPresses[0];
                if (lDesiredPress.getPressID() != null && lDesiredPress.getPressID().length() != 0) {
                    if (lDesiredPress.getPressName().equals(lSelectedPress.getPressName())) {
                        Msg.warning(this, "cfsdfe.warning.PressIDDoesNotExist", new Object[]{lDesiredPress.getPressName(), lDesiredPress.getPressID(), lSelectedPress.getPressID()});
                    } else {
                        Msg.warning(this, "cfsdfe.warning.PressDoesNotExist", new Object[]{lDesiredPress.getPressName(), lSelectedPress.getPressName()});
                    }
                }
            }

            // Replacing the model drops the single placeholder press that tree2gui put in.
            iPressComboBox.setModel(new DefaultComboBoxModel<>(lPresses));
            iPressComboBox.setSelectedItem(lSelectedPress);
            // With a single press there is nothing to choose, so the label and combo box stay
            // hidden.
            if (lPresses.length > 1) {
                // only make available if user has choice
                iPressComboBox.setVisible(true);
                iPressLabel.setVisible(true);
            }

            // ... Info panel ...
            if (iDFEPressHandler != null) {
                iDFEPressHandler.free();
            }
            // The handler for the selected press is given to the plugin's press info provider
            // before its panel is fetched, so the panel describes that press.
            iDFEPressHandler = lDFEFactory.createPressHandler(lSelectedPress.getPressID());
            final DFE_IPressInfoPanel lPressInfoProvider = lDFEConnection.getPressInfoProvider();
            lPressInfoProvider.setPressHandler(iDFEPressHandler);
            final JPanel lPressInfoPanel = lPressInfoProvider.getPanel();

            iPressInfoPanel.add(lPressInfoPanel);
            iPressInfoPanel.setVisible(true);
        }
    }

    private void build() {
        // Setting each field's minimum size to its preferred size keeps GridBagLayout from
        // shrinking it to its minimum when space is short.
        iDFEServerTextField = new JTextField(20);
        iDFEServerTextField.setMinimumSize(iDFEServerTextField.getPreferredSize());
        iUserNameField = new JTextField(20);
        iUserNameField.setMinimumSize(iUserNameField.getPreferredSize());
        iPasswordField = new JPasswordField(20);
        iPasswordField.setMinimumSize(iPasswordField.getPreferredSize());
        final BG_TButton lConnectButton = new BG_TButton(sConnect);
        lConnectButton.addActionListener(this::onConnect);

        iConnectInfoLabel = new JLabel();

        iPressLabel = new JLabel(sPress);
        iPressComboBox = new BG_TComboBox<>();
        // The listener runs on every action event of the combo box, which for a JComboBox includes
        // programmatic selection. onPressSelected must therefore cope with calls made while no
        // connection exists.
        iPressComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPressSelected((TPress) iPressComboBox.getSelectedItem());
            }
        });

        // These bordered containers receive the panels supplied by the plugin in connect and
        // onPressSelected.
        iDFEInfoPanel = new JPanel(new BorderLayout());
        iDFEInfoPanel.setOpaque(false);
        iDFEInfoPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(" " + sDfeDetails + " "), BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        iPressInfoPanel = new JPanel(new BorderLayout());
        iPressInfoPanel.setOpaque(false);
        iPressInfoPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(" " + sPressDetails + " "), BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        // a panel with all the fields
        final JPanel lDfeConnectPanel = new JPanel(new GridBagLayout());
        lDfeConnectPanel.setOpaque(false);

        // One constraints object is reused for every add; GridBagLayout copies the constraints
        // when a component is added, so later changes don't affect components already placed.
        final GridBagConstraints lConstraints = new GridBagConstraints();
        final Insets lVTextInsets = new Insets(2, 2, 2, 2);
        // Same as the text insets but with 2 extra pixels on the left, used for the press chooser
        // row.
        final Insets lVHeaderInsets = new Insets(lVTextInsets.top, lVTextInsets.left + 2, lVTextInsets.bottom, lVTextInsets.right);

        lConstraints.insets = lVTextInsets;
        lConstraints.fill = GridBagConstraints.NONE;
        lConstraints.anchor = GridBagConstraints.WEST;
        lConstraints.gridx = 0;
        lConstraints.gridy = 0;
        lDfeConnectPanel.add(new JLabel(sDFEServer), lConstraints);

        lConstraints.gridx++;
        lDfeConnectPanel.add(iDFEServerTextField, lConstraints);

        lConstraints.gridx++;
        lDfeConnectPanel.add(lConnectButton);

        lConstraints.gridx++;
        lConstraints.weightx = 1.0;
        add(new JLabel(), lConstraints);

        lConstraints.gridx = 0;
        lConstraints.gridy++;
        lDfeConnectPanel.add(new JLabel(sUserName), lConstraints);

        lConstraints.gridx++;
        lDfeConnectPanel.add(iUserNameField, lConstraints);

        lConstraints.gridx++;
        lConstraints.weightx = 1.0;
        add(new JLabel(), lConstraints);

        lConstraints.gridx = 0;
        lConstraints.gridy++;
        lDfeConnectPanel.add(new JLabel(sPassword), lConstraints);

        lConstraints.gridx++;
        lDfeConnectPanel.add(iPasswordField, lConstraints);

        lConstraints.gridx++;
        lConstraints.weightx = 1.0;
        add(new JLabel(), lConstraints);

        // The status label starts in column 1 and spans three columns, so it sits under the input
        // fields rather than under their captions.
        lConstraints.gridx = 1;
        lConstraints.gridy++;
        lConstraints.weightx = 0.0;
        lConstraints.gridwidth = 3;
        lDfeConnectPanel.add(iConnectInfoLabel, lConstraints);

        // The label is placed at the west edge and the combo box fills the remaining width.
        final JPanel lPressPanel = new JPanel(new BorderLayout(2, 2));
        lPressPanel.setOpaque(false);
        lPressPanel.add(iPressLabel, BorderLayout.WEST);
        lPressPanel.add(iPressComboBox, BorderLayout.CENTER);

        //
        // add stuff to self
        //
        setLayout(new GridBagLayout());

        // The outer grid stacks the connect fields, DFE info, press chooser and press info in one
        // column. Resetting gridwidth undoes the span of 3 left over from the status label.
        lConstraints.gridx = 0;
        lConstraints.gridy = 0;
        lConstraints.gridwidth = 1;
        lConstraints.anchor = GridBagConstraints.WEST;
        add(lDfeConnectPanel, lConstraints);

        lConstraints.gridy++;
        lConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(iDFEInfoPanel, lConstraints);

        lConstraints.gridy++;
        lConstraints.insets = lVHeaderInsets;
        lConstraints.fill = GridBagConstraints.NONE;
        add(lPressPanel, lConstraints);

        lConstraints.gridy++;
        lConstraints.insets = lVTextInsets;
        lConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(iPressInfoPanel, lConstraints);

        // An empty label with weight 1 in both directions takes all spare space, which keeps the
        // rows above packed at the top left.
        lConstraints.gridy++;
        lConstraints.gridwidth = 2;
        lConstraints.fill = GridBagConstraints.BOTH;
        lConstraints.weightx = 1.0;
        lConstraints.weighty = 1.0;
        add(new JLabel(), lConstraints);
    }

    /**
     * Shows visually if the connection is OK (or not)
     *
     * @param aState the connection state to show
     */
    private void updateConnectInfo(DFEConnectionState aState) {
        // Text and icon both come from the state, so any state can be shown by this one call.
        iConnectInfoLabel.setIcon(aState.getIcon());
        iConnectInfoLabel.setText(aState.getDisplayName());
    }

    /**
     * Connect (callback)
     *
     * @param e the action event
     */
    private void onConnect(ActionEvent e) {
        // clean runs first so the old connection and loader are released. The server is trimmed
        // and lowercased as in tree2gui, and the current press becomes the one to keep if its ID
        // still exists on the DFE.
        clean();
        connect(iDFEServerTextField.getText().trim().toLowerCase(), iUserNameField.getText(), new String(iPasswordField.getPassword()), (TPress) iPressComboBox.getSelectedItem());
    }

    /**
     * User selected another press.
     *
     * @param aPress the selected press
     */
    private void onPressSelected(TPress aPress) {
        // Ignored without a connection, for example while tree2gui fills the combo box or after a
        // failed connect.
        if(iDFEConnection != null) {
            final DFE_IHandlerFactory lDFEFactory = iDFEConnection.getDFEFactory();
            if (iDFEPressHandler != null) {
                iDFEPressHandler.free();
            }
            iDFEPressHandler = lDFEFactory.createPressHandler(aPress.getPressID());
            final DFE_IPressInfoPanel lPressInfoProvider = iDFEConnection.getPressInfoProvider();
            lPressInfoProvider.setPressHandler(iDFEPressHandler);
            final JPanel lPressInfoPanel = lPressInfoProvider.getPanel();
            // removeAll before add keeps a single press panel in the container.
            iPressInfoPanel.removeAll();
            iPressInfoPanel.add(lPressInfoPanel);
            iPressInfoPanel.setVisible(true);
        }
    }

    /**
     * Connect to a DFE.
     *
     * @param aServer   the DFE server
     * @param aUserName the user name
     * @param aPassword the password
     */
    private DFEConnection doConnect(String aServer, String aUserName, String aPassword) throws Exception {
        URL jarAddress = null;
        Object obj = null;
        // new URI throws when the server text is not a valid URI authority; connect then reports
        // it as a failed connection.
        jarAddress = new URI(sPluginJarProtocol + aServer + "/" + sPluginJarShare + "/" + sPluginJarName).toURL();
        DFE_IHandlerFactory lDFEFactory = null;
        try {
            // The loader is stored in the field before anything else can fail, so clean can free
            // it even when this method throws.
            iPluginClassLoader = new DFE_TPluginLoader(jarAddress, aUserName, aPassword);
            lDFEFactory = iPluginClassLoader.getDFEHandlerFactory();
            // The order matters: the server is set before connect, and presses are listed only on
            // a connected factory.
            lDFEFactory.setServer(aServer);
            lDFEFactory.connect();

            // check if there is any active press
            final String[] lAvailablePressIDs = lDFEFactory.listPresses();
            // A DFE without presses counts as a failed connection; the catch below disconnects the
            // factory before rethrowing.
            if (lAvailablePressIDs == null || lAvailablePressIDs.length == 0) {
                throw new Exception("No active presses found on " + aServer);
            }

            // also connect info
            final DFE_IDfeInfoPanel lDfeInfoPanel = iPluginClassLoader.getDfeInfoPanel();
            // The DFE info panel is bound to the factory now; the press info panel gets its press
            // handler later, in connect.
            lDfeInfoPanel.setDfe(lDFEFactory);

            final DFE_IPressInfoPanel lPressInfoPanel = iPluginClassLoader.getPressInfoPanel();

            final DFEConnection lConnection = new DFEConnection(lDFEFactory, lDfeInfoPanel, lPressInfoPanel);
            return lConnection;
        } catch (Exception e) {
            // Any failure after the factory exists disconnects it. Errors from that disconnect are
            // only printed, so the original exception is the one rethrown.
            if (lDFEFactory != null) {
                try {
                    lDFEFactory.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            throw e;
        }
    }


}
