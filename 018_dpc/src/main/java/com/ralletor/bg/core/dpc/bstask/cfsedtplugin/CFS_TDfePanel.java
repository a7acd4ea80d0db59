/*
 * Swing panel that edits the DFE server and press part of a settings tree, and connects to a DFE
 * through a plugin jar loaded from the server's share. tree2gui reads the cached server and press
 * from the tree, shows that press as the only combo entry, then tries to connect. gui2tree writes
 * back the server field, any info queried from the live connection and the selected press, under
 * the DFE and Press nodes. Connecting builds a plugin class loader, a handler factory and two
 * info-panel providers, then lists the presses and creates a press handler for the chosen one.
 * clean releases the handler, disconnects, frees the loader and hides the dynamic parts; it runs
 * on each tree2gui, each Connect click and BGFree.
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
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * All connection state lives in the three fields iDFEConnection, iDFEPressHandler and
 * iPluginClassLoader, and clean is where they are released.
 */
class CFS_TDfePanel extends JPanel implements BG_IFreeable {
   private static final String sDFEServer            	        = Loc.translate("cfsdfe.caption.DFEServer");
   private static final String sConnect                 	        = Loc.translate("cfsdfe.caption.Connect");
   private static final String sDfeDetails                	        = Loc.translate("cfsdfe.caption.DFEDetails");
   private static final String sPressDetails            	        = Loc.translate("cfsdfe.caption.PressDetails");
   private static final String sPress                   	        = Loc.translate("cfsdfe.caption.Press");
   private static final String sPluginJarProtocol       	        = "file://";
   private static final String sPluginJarShare          	        = "CWFSinterface";
   private static final String sPluginJarName           	        = "bsplugin.jar";
   private static final String sDFEKey                    	        = "DFE";
   private static final String sDFEServerKey            	        = "Server";
   private static final String sDFETypeKey              	        = "Type";
   private static final String sPDFVersionKey           	        = "PDFVersion";
   private static final String sDFEPluginJarKey         	        = "PluginJar";
   private static final String sPressKey                	        = "Press";
   private static final String sPressIDKey              	        = "ID";
   private static final String sPressNameKey            	        = "Name";
   private static final String sPressTypeKey            	        = "Type";
   private static final String sInternalPressTypeKey               	= "InternalType";
   /**
    * tree2gui passes these slash-joined paths, such as "DFE/Server" and "Press/ID", straight to
    * GetChild. gui2tree walks the single keys one level at a time so it can create each missing
    * node.
    */
   private static final String sDFEServerPath           	        = sDFEKey+"/"+sDFEServerKey;
   private static final String sPressIDPath             	        = sPressKey+"/"+sPressIDKey;
   private static final String sPressNamePath           	        = sPressKey+"/"+sPressNameKey;
   private static final String sInternalPressTypePath              = sPressKey+"/"+sInternalPressTypeKey;
   private static final String sPressTypePath           	        = sPressKey+"/"+sPressTypeKey;

   private JLabel                iDFEServerLabel;
   private JTextField            iDFEServerTextField;
   private JLabel                iConnectInfoLabel;
   private JButton               iConnectButton;
   private JPanel                iDFEInfoPanel;
   private JLabel                iPressLabel;
   private JComboBox             iPressComboBox;
   private JPanel                iPressInfoPanel;

   /**
    * Set only after doConnect succeeds; gui2tree and onPressSelected test it to decide whether
    * live DFE data and press handlers are available.
    */
   private DFEConnection         iDFEConnection    = null;
   /**
    * Handler for the press currently shown; it is freed before a replacement is created and in
    * clean.
    */
   private DFE_IPressHandler     iDFEPressHandler  = null;
   /**
    * Assigned inside doConnect before the connection is tried, so it can be non-null even when
    * connecting failed and iDFEConnection stayed null.
    */
   private DFE_TPluginLoader     iPluginClassLoader = null;

   /**
    * Connection status shown by updateConnectInfo as a translated text plus an icon file name; the
    * icon is loaded anew on each getIcon call.
    */
   private enum DFEConnectionState {
     PlsConnect(Loc.translate("cfsdfe.info.plsConnectToDfe") , "null")
   , Connecting(Loc.translate("cfsdfe.info.dfeConnecting")   , "circle_gray.png")
   , ConnectionOK(Loc.translate("cfsdfe.info.dfeConnectionOK"), "circle_green.png")
   , ConnectionNotOK(Loc.translate("cfsdfe.info.dfeConnectionNotOK"), "circle_red.png");

     private final String iDisplayName;
     private final String iIconName;

     private DFEConnectionState(String displayName, String iconName) {
       iDisplayName = displayName;
       iIconName = iconName;
     }

     String getDisplayName() { return iDisplayName; }

     BG_TImageIcon getIcon() { return BG_TImageIcon.LoadImageFor(iIconName); }
   }

   /**
    * Bundles the handler factory and the two info-panel providers obtained from one plugin loader,
    * so they are stored and dropped as a unit.
    */
   private static class DFEConnection {
     private final DFE_IHandlerFactory iDFEFactory;
     private final DFE_IDfeInfoPanel   iDFEInfoProvider;
     private final DFE_IPressInfoPanel iPressInfoProvider;

     private DFEConnection(DFE_IHandlerFactory dfeFactory, DFE_IDfeInfoPanel dfeInfoProvider, DFE_IPressInfoPanel pressInfoProvider) {
       iDFEFactory = dfeFactory;
       iDFEInfoProvider = dfeInfoProvider;
       iPressInfoProvider = pressInfoProvider;
     }

     private DFE_IHandlerFactory getDFEFactory() { return iDFEFactory; }

     private DFE_IDfeInfoPanel getDFEInfoProvider() { return iDFEInfoProvider; }

     private DFE_IPressInfoPanel getPressInfoProvider() { return iPressInfoProvider; }
   }

   /**
    * This class is used as combobox elements. toString gives the text shown in the combo box.
    * When user selects combo item, that object is returned.
    */
   private static class TPress {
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
      * Only the name is shown, so two presses with equal names look alike in the combo box;
      * matching in connect goes by press ID.
      */
     public String toString() {  return iPressName; }

     private String getPressID() { return iPressID; }

     private String getPressName() { return iPressName; }

     private String getInternalPressType() { return iInternalPressType; }

     private String getPressType() { return iPressType; }
   }

   CFS_TDfePanel() {
     build();
   }
   
   /**
    * Releases the press handler, the DFE connection and the plugin loader through clean.
    */
   public void BGFree()
   {
      clean();
   }

   void tree2gui(BG_TTree cfsDfePluginTree) {
     // Drops any existing connection first, so the loaded state never mixes with a previous DFE.
     clean();

     // Show cached DFE info:
     BG_TTree dfeServerTree = cfsDfePluginTree.GetChild(sDFEServerPath, 47);
     // A missing node yields an empty string. The server is trimmed and lower-cased the same way
     // onConnect and gui2tree do, so the stored value stays stable across load and save.
     String dfeServer = (dfeServerTree == null) ? "" : String.valueOf(dfeServerTree.GetData()).trim().toLowerCase();
     iDFEServerTextField.setText(dfeServer);

     BG_TTree pressIDTree = cfsDfePluginTree.GetChild(sPressIDPath, 47);
     String pressID = (pressIDTree == null) ? "" : String.valueOf(pressIDTree.GetData());
     BG_TTree pressNameTree = cfsDfePluginTree.GetChild(sPressNamePath, 47);
     String pressName = (pressNameTree == null) ? "" : (String) pressNameTree.GetData();
     BG_TTree internalTreeTree = cfsDfePluginTree.GetChild(sInternalPressTypePath, 47);
     String internalPressType = (internalTreeTree == null) ? "" : String.valueOf(internalTreeTree.GetData());
     BG_TTree pressTreeTree = cfsDfePluginTree.GetChild(sPressTypePath, 47);
     String pressType = (pressTreeTree == null) ? "" : String.valueOf(pressTreeTree.GetData());
     // The cached press is rebuilt from the tree even when all four values are empty; connect
     // later looks it up by ID among the live presses.
     TPress press = new TPress(pressID, pressName, internalPressType, pressType);

     TPress[] cachedPresses = new TPress[] {press};
     // The cached press becomes the only combo entry, so gui2tree writes it back unchanged if no
     // connection succeeds. clean has hidden the combo box, and because iDFEConnection is null
     // here, any selection event reaches onPressSelected without effect.
     iPressComboBox.setModel(new DefaultComboBoxModel<TPress>(cachedPresses));
     iPressComboBox.setSelectedItem(press);

     // Try to connect if there was a previous connection:
     connect(dfeServer, press);
   }

   /**
    * Writes DFE/Server, Type, PDFVersion, PluginJar and Press/Name, ID, InternalType, Type. Any
    * missing node is created, and other children of the tree are left as they are.
    */
   void gui2tree(BG_TTree cfsDfePluginTree) {
     // Don't destroy complete tree - just update the DFE and the Press part.

     BG_TTree dfeTree = cfsDfePluginTree.GetChild(sDFEKey, 47);
     if (dfeTree==null)
     {
         dfeTree = new BG_TTree();
         cfsDfePluginTree.Add(sDFEKey, dfeTree);
     }
     String server = iDFEServerTextField.getText().trim().toLowerCase();
     // Info of DFE can be present. Try to get them.
     String dfeType = "", pdfVersion = "", dfePluginJar = "";
     // Without a live connection, the type, PDF version and jar values are written as empty
     // strings. With one, type and version come from the factory's info map under "dfeType" and
     // "pdfVersion".
     if (iDFEConnection != null) {
       Map dfeInfo = iDFEConnection.getDFEFactory().getDfeInfo();
       dfeType = (String) dfeInfo.get("dfeType");
       pdfVersion = (String) dfeInfo.get("pdfVersion");
       dfePluginJar = sPluginJarProtocol + server + "/" + sPluginJarShare + "/" + sPluginJarName;
     }
     BG_TTree serverTree = dfeTree.GetChild(sDFEServerKey, 47);
     if (serverTree==null)
     {
       serverTree = new BG_TTree();
       dfeTree.Add(sDFEServerKey, serverTree);
     }
     serverTree.SetData(server);
     BG_TTree dfeTypeTree = dfeTree.GetChild(sDFETypeKey, 47);
     if (dfeTypeTree==null)
     {
       dfeTypeTree = new BG_TTree();
       dfeTree.Add(sDFETypeKey, dfeTypeTree);
     }
     dfeTypeTree.SetData(dfeType);
     BG_TTree pdfVersionTree = dfeTree.GetChild(sPDFVersionKey, 47);
     if (pdfVersionTree==null)
     {
       pdfVersionTree = new BG_TTree();
       dfeTree.Add(sPDFVersionKey, pdfVersionTree);
     }
     pdfVersionTree.SetData(pdfVersion);
     BG_TTree dfeJarTree = dfeTree.GetChild(sDFEPluginJarKey, 47);
     if (dfeJarTree==null)
     {
       dfeJarTree = new BG_TTree();
       dfeTree.Add(sDFEPluginJarKey, dfeJarTree);
     }
     dfeJarTree.SetData(dfePluginJar);
     
     BG_TTree pressTree = cfsDfePluginTree.GetChild(sPressKey, 47);
     if (pressTree==null)
     {
        pressTree = new BG_TTree();
        cfsDfePluginTree.Add(sPressKey, pressTree);
     }     
     // The selection may be the cached press from tree2gui or one listed by the DFE; a null
     // selection writes empty strings for all four press values.
     TPress press = (TPress) iPressComboBox.getSelectedItem();
     BG_TTree pressNameTree = pressTree.GetChild(sPressNameKey, 47);
     if (pressNameTree==null)
     {
       pressNameTree = new BG_TTree();
       pressTree.Add(sPressNameKey, pressNameTree);
     }
     pressNameTree.SetData(press != null ? press.getPressName()  : "");

     BG_TTree pressIDTree = pressTree.GetChild(sPressIDKey, 47);
     if (pressIDTree==null)
     {
        pressIDTree = new BG_TTree();
        pressTree.Add(sPressIDKey, pressIDTree);
     }
     pressIDTree.SetData(press != null ? press.getPressID()  : "");

     BG_TTree internalPressTypeTree = pressTree.GetChild(sInternalPressTypeKey, 47);
     if (internalPressTypeTree==null) 
     {
        internalPressTypeTree = new BG_TTree();
        pressTree.Add(sInternalPressTypeKey, internalPressTypeTree);
     }
     internalPressTypeTree.SetData(press != null ? press.getInternalPressType()  : "");

     BG_TTree pressTypeTree = pressTree.GetChild(sPressTypeKey, 47);
     if (pressTypeTree==null)
     {
        pressTypeTree = new BG_TTree();
        pressTree.Add(sPressTypeKey, pressTypeTree);
     }
     pressTypeTree.SetData(press != null ? press.getPressType(): "");
    }

   /**
    * Hides and empties the dynamic panels, then releases resources in this order: press handler,
    * factory disconnect, plugin loader. The handler free and the disconnect each catch Throwable
    * and only print it, so a failing plugin call does not prevent the loader from being freed.
    */
   private void clean() {
     iDFEInfoPanel.removeAll();
     iDFEInfoPanel.setVisible(false);

     iPressLabel.setVisible(false);
     iPressComboBox.setVisible(false);

     iPressInfoPanel.removeAll();
     iPressInfoPanel.setVisible(false);

     if (iDFEConnection != null) {
       try {
         if (iDFEPressHandler != null) {
           iDFEPressHandler.free();
           iDFEPressHandler = null;
         }
       } catch (Throwable ex) { 
         ex.printStackTrace();
       }
       
       
       try {
         DFE_IHandlerFactory dfeFactory = iDFEConnection.getDFEFactory();
         if (dfeFactory != null) {
           dfeFactory.disconnect();
         }
       } catch (Throwable ex) {
         ex.printStackTrace();
       }
       if (iPluginClassLoader != null)
       {
          iPluginClassLoader.BGFree();
          iPluginClassLoader = null;
       }
     }
     // Also frees a loader left behind by a failed doConnect, where iDFEConnection was never set.
     if (iPluginClassLoader != null)
     {
        iPluginClassLoader.BGFree();
        iPluginClassLoader = null;
     }
     iDFEConnection = null;
   }

   /**
    * Reports progress through the status label and connects with the global busy indicator on. On
    * success it fills the DFE details, the press list and the press details.
    */
   private void connect(String dfeServer, TPress press) {
     // Now check connectivity
     if ( (dfeServer == null) || (dfeServer.length() == 0)) {
       updateConnectInfo(DFEConnectionState.PlsConnect);
       return;
     }

     updateConnectInfo(DFEConnectionState.Connecting);

     DFEConnection conn = null;
     try {
       // Busy mode is switched off in the finally block, also when doConnect throws.
       BGUtilities.setGlobalBusyOn(this);
       conn = doConnect(dfeServer);
 
       iDFEConnection = conn;   // Allow gui2tree to query the connection, to get real-live information
       updateConnectInfo(DFEConnectionState.ConnectionOK);
     } catch (Throwable ex) {
       // Any Throwable ends here, including the no-presses exception from doConnect. The error is
       // shown, and the panel stays without DFE or press details.
       Msg.error(this, Loc.translate("cfsdfe.error.FailedToConnect", dfeServer), ex);
       updateConnectInfo(DFEConnectionState.ConnectionNotOK);
     } finally {
       BGUtilities.setGlobalBusyOff(this);
     }

     // conn stays null on failure, so everything below runs only after a successful connect.
     if (conn != null) {
       JPanel conninfo = conn.getDFEInfoProvider().getPanel();
       iDFEInfoPanel.add(conninfo);
       iDFEInfoPanel.setVisible(true);

       // Now Query the presses
       DFE_IHandlerFactory dfeFactory = conn.getDFEFactory();
       // The presses are listed again after doConnect's own check, and each ID is turned into a
       // TPress from the factory's per-press info map.
       String[] presses = dfeFactory.listPresses();
       if ( (presses == null) || (presses.length == 0)) {
         System.out.println("No presses configured on DFE " + dfeServer);
       } else
       {
         TPress pressList[] = new TPress[presses.length];
         int i = 0;
         for (String pressID : presses) {
           Map info = dfeFactory.getPressInfo(pressID);
           String pressName = (String) info.get("pressname");
           String pressType = (String) info.get("presstype");
           String pressTypeDescription = (String) info.get("presstypedescription");
           // The map's "presstype" value fills the internal press type and "presstypedescription"
           // fills the press type; these are the slots gui2tree saves as InternalType and Type.
           TPress tPress = new TPress(pressID, pressName, pressType, pressTypeDescription);
           pressList[i++] = tPress;
         }

         // With no cached press, the first listed one is used, so the loop below then matches it
         // by ID.
         if (press == null) press = pressList[0];
         // select cached press or first from list (if none is cached):
         TPress pressToSelect = null;
         // Matching is by ID only. For example, cached ID "P2" among [P1, P2, P3] selects the live
         // P2 object, picking up its current name and types.
         for(TPress tPress : pressList) {
           if (press.getPressID().equals(tPress.getPressID())) {
             pressToSelect = tPress;
             break;
           }
         }

         // A cached ID that the DFE no longer lists falls back to the first press. The warning
         // appears only when the cached ID was non-empty, so a setup with an empty ID switches
         // silently.
         if (pressToSelect == null) {
           // Cached press is not available anymore, so select first available
           pressToSelect = pressList[0];
           if ((press.getPressID() != null) && (press.getPressID().length() != 0))// only show warning if a press was cached
           {
             Msg.warning(this, "cfsdfe.warning.PressDoesNotExist", press.getPressName(), pressToSelect.getPressName());
           } 
         }
         iPressComboBox.setModel(new DefaultComboBoxModel<TPress>(pressList));
         //iPressComboBox automatically selects first press, so set it explicitly: 
         iPressComboBox.setSelectedItem(pressToSelect);            
         // With a single press the selector stays hidden, as clean left it.
         if (pressList.length > 1) {
           iPressComboBox.setVisible(true);
           iPressLabel.setVisible(true);
         }

         // And display the info of selected press
         if (iDFEPressHandler != null) {
           iDFEPressHandler.free();
         }
         iDFEPressHandler = dfeFactory.createPressHandler(pressToSelect.getPressID());
         DFE_IPressInfoPanel pressInfo = conn.getPressInfoProvider();
         pressInfo.setPressHandler(iDFEPressHandler);
         JPanel pressInfoPanel = pressInfo.getPanel();
         iPressInfoPanel.add(pressInfoPanel);
         iPressInfoPanel.setVisible(true);
       }
     }
   }

   /**
    * Lays out a server row (label, field, Connect button) with the status label beneath the field.
    * Below follow the DFE details panel, the indented press selector, the press details panel and
    * a filler.
    */
   private void build() {
     iDFEServerLabel = new JLabel(sDFEServer);
     iDFEServerTextField = new JTextField(20);
     // Keep the text field from shrinking below its preferred size
     iDFEServerTextField.setMinimumSize(iDFEServerTextField.getPreferredSize());
     iConnectButton = new JButton(sConnect);
     // The Connect button reconnects from scratch via onConnect; choosing a press swaps the press
     // handler via onPressSelected.
     iConnectButton.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
         onConnect();
       }
     });
     iConnectInfoLabel = new JLabel();

     iPressLabel = new JLabel(sPress);
     iPressComboBox = new JComboBox();
     iPressComboBox.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
         onPressSelected((TPress) iPressComboBox.getSelectedItem());
       }
     });

     iDFEInfoPanel = new JPanel(new BorderLayout());
     iDFEInfoPanel.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createTitledBorder(" "+sDfeDetails+" "),
         BorderFactory.createEmptyBorder(2, 2, 2, 2)));
     iPressInfoPanel = new JPanel(new BorderLayout());
     iPressInfoPanel.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createTitledBorder(" "+sPressDetails+" "),
          BorderFactory.createEmptyBorder(2, 2, 2, 2)));

     JPanel gridPanel = new JPanel(new GridBagLayout());

     GridBagConstraints gbcs = new GridBagConstraints();
     Insets insets = new Insets(2, 2, 2, 2);
     // The press row gets a left inset of 4 instead of 2, which indents the press selector
     // slightly.
     Insets indenteInsets = new Insets(insets.top, insets.left + 2, insets.bottom, insets.right);

     gbcs.insets = insets;
     gbcs.fill = GridBagConstraints.NONE;
     gbcs.anchor = GridBagConstraints.WEST;
     gbcs.gridx = 0;
     gbcs.gridy = 0;
     gridPanel.add(iDFEServerLabel, gbcs);
     gbcs.gridx++;
     gridPanel.add(iDFEServerTextField, gbcs);
     gbcs.gridx++;
     gridPanel.add(iConnectButton);
     gbcs.gridx++;
     gbcs.weightx = 1.0;
     // a dummy filler component:
     add(new JLabel(), gbcs);
     gbcs.gridx = 1;
     gbcs.gridy = 1;
     gbcs.weightx = 0.0;
     gbcs.gridwidth = 3;
     // The status label starts in column 1, under the text field, and spans three columns.
     gridPanel.add(iConnectInfoLabel, gbcs);

     JPanel pressLabelPanel = new JPanel(new BorderLayout(2, 2));
     pressLabelPanel.add(iPressLabel, BorderLayout.WEST);
     pressLabelPanel.add(iPressComboBox, BorderLayout.CENTER);


     setLayout(new GridBagLayout());
     gbcs.gridx = 0;
     gbcs.gridy = 0;
     gbcs.gridwidth = 1;
     gbcs.anchor = GridBagConstraints.WEST;
     add(gridPanel, gbcs);
     gbcs.gridy++;
     // The detail panels stretch horizontally, while the press selector keeps its preferred width.
     gbcs.fill = GridBagConstraints.HORIZONTAL;
     add(iDFEInfoPanel, gbcs);
     gbcs.gridy++;
     gbcs.insets = indenteInsets;
     gbcs.fill = GridBagConstraints.NONE;
     add(pressLabelPanel, gbcs);
     gbcs.gridy++;
     gbcs.insets = insets;
     gbcs.fill = GridBagConstraints.HORIZONTAL;
     add(iPressInfoPanel, gbcs);
     gbcs.gridy++;
     // The final filler takes all extra weight in both directions, keeping the real rows at the
     // top left.
     gbcs.gridwidth = 2;
     gbcs.fill = GridBagConstraints.BOTH;
     gbcs.weightx = 1.0;
     gbcs.weighty = 1.0;
     // Add a dummy component to force taking all available space:
     add(new JLabel(), gbcs);
   }

   /**
    * Sets icon and text together, so the label always shows a single state.
    */
   private void updateConnectInfo(DFEConnectionState info) {
     iConnectInfoLabel.setIcon(info.getIcon());
     iConnectInfoLabel.setText(info.getDisplayName());
   }

   /**
    * Releases any previous connection before reading the field. The current combo selection,
    * possibly the cached press, is passed on so the same press ID is reselected after
    * reconnecting.
    */
   private void onConnect() {
     clean();
     String dfe = iDFEServerTextField.getText().trim().toLowerCase();
 
     connect(dfe, (TPress) iPressComboBox.getSelectedItem());
   }

   /**
    * Does nothing while no connection is held. Otherwise it frees the old handler, creates one for
    * the press ID and hands it to the press info provider, then empties the details panel before
    * adding the provider's panel so only the current view remains.
    */
   private void onPressSelected(TPress press) {
     if (iDFEConnection != null) {
       DFE_IHandlerFactory dfeFactory = iDFEConnection.getDFEFactory();
       // Reset the press handler and press info
       if (iDFEPressHandler != null) {
         iDFEPressHandler.free();
       }
       iDFEPressHandler = dfeFactory.createPressHandler(press.getPressID());
       DFE_IPressInfoPanel pressInfo = iDFEConnection.getPressInfoProvider();
       pressInfo.setPressHandler(iDFEPressHandler);

       JPanel pressInfoPanel = pressInfo.getPanel();
       iPressInfoPanel.removeAll();
       iPressInfoPanel.add(pressInfoPanel);
       iPressInfoPanel.setVisible(true);
     }
   }

   /**
    * Loads the plugin jar from the server's share, takes the handler factory from it, sets the
    * server and connects; a DFE without presses counts as a failure.
    */
   private DFEConnection doConnect(String dfe) throws Exception {
     // First we need to load the correct DFE plugin jar from the DFE share

     URL u = new URL(sPluginJarProtocol + dfe + "/" + sPluginJarShare + "/" + sPluginJarName);
     DFE_IHandlerFactory handlerFactory = null;
     try
     {
       // Stored in the field right away, so clean can free the loader whether or not the remaining
       // steps succeed.
       iPluginClassLoader = new DFE_TPluginLoader(u);
       handlerFactory = iPluginClassLoader.getDFEHandlerFactory();
       handlerFactory.setServer(dfe);
       handlerFactory.connect();

       String[] presses = handlerFactory.listPresses();
       if ( (presses == null) || (presses.length == 0)) {
         throw new Exception("No active presses found on " + dfe);
       }

       DFE_IDfeInfoPanel dfeInfoProvider = iPluginClassLoader.getDfeInfoPanel();
       // Only the DFE info provider is bound to the factory here; the press info provider gets its
       // press handler later, in connect or onPressSelected.
       dfeInfoProvider.setDfe(handlerFactory);
       DFE_IPressInfoPanel pressInfoProvider = iPluginClassLoader.getPressInfoPanel();

       return new DFEConnection(handlerFactory, dfeInfoProvider, pressInfoProvider);
     }
     catch(Exception e)
     {
        // disconnect from factory if error occurred up to now:
        if (handlerFactory != null)
        {
           try
           {
              // Errors while disconnecting are ignored, so the original exception is the one
              // rethrown to connect.
              handlerFactory.disconnect();
           }
           catch (Throwable t)
           {
           }
        }
        throw e;
     }
   }
 }
