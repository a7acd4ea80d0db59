/*
 * Configuration plug-in that edits the product import settings in four tabs and moves them to and
 * from the JDF server under one topic. RecallConfigPanel fetches stored XML text, parses it into a
 * ProductJDFConfig kept as the baseline, and fills each tab from a copy. Consolidate lets each tab
 * write its part into a fresh ProductJDFConfig and, if it differs from the baseline and the user
 * confirms, sends it as a serialized Java object. The tab fields are assigned only when
 * GetConfigPanel builds the panel, so that call has to come first.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.jdfsetup;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.session.ProductJDFConfig;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JDFSetupCFSEdit extends CFS_TDefaultDummyPlugIn {
  static {
    // Registers the localization database once at class load, before the constructor translates
    // the plug-in title.
    Loc.addDatabase("products_cfsedt");
  }
  
  private JPanel              iCfsPanel         = null;
  private DocumentBuilder     iDocumentBuilder = null;
  private ProductJDFConfig    iSettings        = null;
  private DataZonePanel       iDataZonePanel;
  private ProductSetupPanel   iProductSetupPanel;
  private PartSetupPanel      iPartSetupPanel;
  private UpdatingPanel       iUpdatingPanel;
  
  /**
   * The same topic key is used for reading and for writing the settings.
   */
  private static String iTopic = "HandlerSettings/com.dorviza.jdf.mod.BSProductsImporter";
  
  public JDFSetupCFSEdit() {
    super(Loc.translate("BSProducts.CFSEdit.JDFSetup"));
  }
  
  public JPanel GetConfigPanel() {
    // Built once and reused, so the tab panels keep their state between calls.
    if (iCfsPanel == null) {
      iCfsPanel = createCfsPanel();
    }
    
    return iCfsPanel;
  }
  
  private JPanel createCfsPanel()  {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);
    
    JTabbedPane pane = new JTabbedPane();
    pane.add(Loc.translate("BSProducts.CFSEdit.JDFSetup.DataZone"), iDataZonePanel = new DataZonePanel());
    pane.add(Loc.translate("BSProducts.CFSEdit.JDFSetup.ProductSetup"), iProductSetupPanel = new ProductSetupPanel());
    pane.add(Loc.translate("BSProducts.CFSEdit.JDFSetup.PartSetup"), iPartSetupPanel = new PartSetupPanel());
    pane.add(Loc.translate("BSProducts.CFSEdit.JDFSetup.Updating"), iUpdatingPanel = new UpdatingPanel());
    
    panel.add(pane);
    
    return panel;
  }
  
  /**
   * Collects the settings from all panels and, if they changed and the user
   * agrees, stores them on the JDF server.
   *
   * @return always null
   */
  public String Consolidate() throws Exception {
    ProductJDFConfig settings = new ProductJDFConfig();
    String result = null;
    
    iDataZonePanel.consolidate(settings);
    iProductSetupPanel.consolidate(settings);
    iPartSetupPanel.consolidate(settings);
    iUpdatingPanel.consolidate(settings);
    
    // Ask whether changed settings are to be saved
    boolean saveSettings = false;
    if (!settings.equals(iSettings)) {
      // A declined prompt leaves iSettings unchanged, so the same edits are offered again on the
      // next call.
      if (Msg.yesno(iCfsPanel, "BSProducts.CFSEdit.JDFSetup.SaveSettings") == Msg.YES) {
        saveSettings = true;
      }
    }
    
    if (saveSettings) {
      // The baseline is replaced before sending, so the next comparison is made against what was
      // just sent.
      iSettings = new ProductJDFConfig(settings);
      JDF_TProxy jdf = Finder.getJDFServer();
      
      try {
        // The settings are serialized into memory, then wrapped in a data block for the server
        // call.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        final ObjectOutputStream out = new ObjectOutputStream (baos);
        out.writeObject (iSettings);
        
        BG_TDataBlock dataBlock = new BG_TDataBlock(baos.toByteArray());
        jdf.SetUsrConfig(iTopic, dataBlock);
      } catch (Throwable t) {
        // Failures are printed and shown to the user, not rethrown, so Consolidate still returns
        // normally.
        t.printStackTrace();
        Msg.error(iCfsPanel, Loc.translate("BSProducts.CFSEdit.JDFSetup.CouldNotSaveSettings"), t);
      }
    }
    
    return result;
  }
  
  
  /**
   * Loads the settings from the JDF server and shows them in all panels.
   */
  public void RecallConfigPanel(JPanel jpConfigPanel) {
    JDF_TProxy jdf = Finder.getJDFServer(); 
    
    try {
      // Only a String reply is parsed; any other reply, or a parse failure, leaves documentElement
      // null and the settings are built from null.
      Object obj = jdf.GetUsrConfig(iTopic);
      Element documentElement = null;
      if (obj != null && obj instanceof String) {
        if (iDocumentBuilder == null) {
          final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          // Document type declarations are refused, so no external entities get resolved
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          iDocumentBuilder = factory.newDocumentBuilder();
        }
        final String data = (String) obj;
        // The text is turned back into UTF-8 bytes for the parser.
        final ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes("UTF-8"));
        
        try {
          final Document document = iDocumentBuilder.parse(in);
          documentElement = document.getDocumentElement();
        } catch (Throwable t) {
          t.printStackTrace();
          Msg.error(iCfsPanel, "Failed to retrieve settings from server", t);
        }
      }
      
      // iSettings is the baseline Consolidate compares against; the panels get a separate instance
      // made by the copy constructor.
      iSettings = new ProductJDFConfig(documentElement);
      ProductJDFConfig settings = new ProductJDFConfig(iSettings);
      iDataZonePanel.update(settings);
      iProductSetupPanel.update(settings);
      iPartSetupPanel.update(settings);
      iUpdatingPanel.update(settings);
    } catch (Throwable t) {
      t.printStackTrace();
      Msg.error(iCfsPanel, "Failed to retrieve settings from server", t);
    }
  }

  /**
   * @return license required by this plug-in
   */
  public String GetLicense() {
     return "bsproducts";
  }
}
