/*
 * A modal dialog that shows a device's name, editable description, agent and URL. It saves the
 * description through the proxy when the user confirms. A PropertiesLoader fetches the device
 * status in the background. Once a non-null result arrives, the throbber is hidden and the
 * "advanced options" button is enabled. That button renders the properties as a sorted HTML table
 * in a second modal dialog. The static edit method returns the updated device, or null if the user
 * cancels.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.genidp;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBorderScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceSettingsPanel;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class D_TGENIDPInfoDialog
  extends BG_TOptionDialog
{
  private DEV_TDevice mDevice;
  private DEV_TProxy mDeviceProxy;
  private BG_TTextArea mDescription;
  private BG_TLabel mAgentLabel;
  private JLabel mAgent;
  private JLabel mDeviceURL;
  private Hashtable<String, String> mProperties;
  private AdvancedOptionsAction mAdvancedOptionsAction;
  private PropertiesLoader mPropertiesLoader;
  
  /**
   * Because the dialog is modal, setVisible blocks until it closes. The return value is the device
   * after yes, or null after cancel.
   */
  public static DEV_TDevice edit(Window parent, DEV_TDevice deviceInfo, Icon icon, DEV_TProxy deviceProxy)
  {
    D_TGENIDPInfoDialog dlg = new D_TGENIDPInfoDialog(parent, deviceInfo, icon, deviceProxy);
    dlg.pack();
    dlg.setLocationRelativeTo(null);
    dlg.setVisible(true);
    return dlg.getDevice();
  }
  
  public Dimension getPreferredSize()
  {
    Dimension size = super.getPreferredSize();
    // Adds 60 pixels of width to whatever size the layout computes.
    size.width += 60;
    return size;
  }
  
  public void yes()
  {
    String deviceDescription = this.mDescription.getText();
    // The description is set on the device object before the update call. If updateDevice fails,
    // the object keeps the new text while the dialog stays open.
    this.mDevice.setDescription(deviceDescription);
    try
    {
      this.mPropertiesLoader.cancelAll(true);
      this.mDeviceProxy.updateDevice(this.mDevice);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Msg.exerr(this, 
        Loc.translate("device.message.UPDATING_DEVICE_INFO_FAILED"), 
        e.getLocalizedMessage(), 
        e);
      
      // Returning before super.yes keeps the dialog open after a failed update, so the user can
      // retry or cancel.
      return;
    }
    super.yes();
  }
  
  public void cancel()
  {
    // Clearing the device makes edit() return null after a cancel.
    this.mDevice = null;
    super.cancel();
  }
  
  public void dispose()
  {
    try
    {
      this.mPropertiesLoader.cancelAll(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    super.dispose();
  }
  
  private D_TGENIDPInfoDialog(Window parent, DEV_TDevice deviceInfo, Icon icon, DEV_TProxy deviceProxy)
  {
    super(parent);
    setModal(true);
    setTitle(Loc.translate("device.title.DEVICE_INFO", deviceInfo.getName()));
    
    this.mDevice = deviceInfo;
    this.mDeviceProxy = deviceProxy;
    
    JLabel deviceName = BG_TLabel.createValueLabel();
    deviceName.setText("");
    deviceName.setFont(deviceName.getFont().deriveFont(Font.BOLD));
    
    this.mDescription = new BG_TTextArea(4, 25);
    this.mDescription.setLineWrap(true);
    this.mDescription.setWrapStyleWord(true);
    
    this.mAgentLabel = new BG_TLabel(Loc.translate("devices.label.AGENT"));
    this.mAgentLabel.setWarningToolTipText(Loc.translate("devices.message.AGENT_NOT_ACCESSIBLE"));
    this.mAgent = BG_TLabel.createValueLabel();
    this.mDeviceURL = BG_TLabel.createValueLabel();
    
    this.mAdvancedOptionsAction = new AdvancedOptionsAction();
    this.mAdvancedOptionsAction.setEnabled(false);
    
    BG_TParameterGroup pgrp = new BG_TParameterGroup(true);
    
    BG_TPageBox vbox = new BG_TPageBox();
    vbox.add(new BG_TParameterContainer(pgrp, deviceName, new JLabel(Loc.translate("devices.label.DEVICE_NAME"))));
    
    vbox.add(new BG_TParameterContainer(pgrp, new BG_TTextAreaScrollPane(this.mDescription), new JLabel(
      Loc.translate("devices.label.DEVICE_DESCRIPTION")), 1));
    
    vbox.add(Box.createVerticalStrut(13));
    
    // The agent row is only added when agent support is on. mAgent is still filled in below either
    // way.
    if (D_TDeviceSettingsPanel.isAgentFunctionalitySupported()) {
      vbox.add(new BG_TParameterContainer(pgrp, this.mAgent, this.mAgentLabel));
    }
    vbox.add(new BG_TParameterContainer(pgrp, this.mDeviceURL, new JLabel(Loc.translate("devices.label.DEVICE_URL"))));
    
    BG_TScrollablePanel content = new BG_TScrollablePanel();
    content.setLayout(new BorderLayout());
    content.add(vbox, "Center");
    
    deviceName.setText(this.mDevice.getName());
    
    DEV_TAgentUtils.getAgentNameFromUri(this.mDevice.getId2());
    if (DEV_TAgentUtils.isForAgent(this.mDevice.getId2())) {
      this.mAgent.setText(DEV_TAgentUtils.getAgentNameFromUri(this.mDevice.getId2()));
    } else {
      this.mAgent.setText("");
    }
    Map properties = deviceInfo.getProperties();
    // When the device has a property map, the URL comes only from its "JMFURL" entry, and a
    // missing entry shows as empty text. Without a map, getId2() is shown instead.
    String deviceUrlValue = properties == null ? this.mDevice.getId2() : (String)properties.get("JMFURL");
    this.mDeviceURL.setText(deviceUrlValue == null ? "" : deviceUrlValue);
    this.mDescription.setText(deviceInfo.getDescription());
    
    // Runs after mAgent's text is set, because the warning depends on that text. It calls
    // listAgents on this thread.
    updateAgentStatusIcon();
    
    content.setOpaque(false);
    // getContentInsets is read here before the next step zeroes them. The dialog's margins
    // therefore move into the scrolled content's border, and the scroll pane reaches the dialog's
    // edges.
    content.setBorder(new EmptyBorder(getContentInsets()));
    
    BG_TBottomBorderScrollPane scrollPane = new BG_TBottomBorderScrollPane(content);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    
    setContentInsets(new Insets(0, 0, 0, 0));
    setContent(scrollPane);
    
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    // Stays visible until setProperties hides it.
    getThrobber().setVisible(true);
    
    addActionButton(new BG_TButton(this.mAdvancedOptionsAction));
    
    this.mPropertiesLoader = new PropertiesLoader();
    this.mPropertiesLoader.execute();
    // Wait briefly so a fast answer is shown right away; otherwise the loader finishes later.
    try
    {
      // Waits up to 100 ms. On a timeout the properties are applied later by done(). If both paths
      // succeed, the guard in setProperties makes the second call a no-op.
      Hashtable<String, String> props = (Hashtable)this.mPropertiesLoader.get(100L, TimeUnit.MILLISECONDS);
      setProperties(props);
    }
    catch (InterruptedException|TimeoutException ignored) {}catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private void updateAgentStatusIcon()
  {
    if (this.mAgent == null) {
      return;
    }
    String agent = this.mAgent.getText().trim();
    // trim() has already removed whitespace, so a blank agent name counts as empty and hides the
    // warning.
    if ((agent == null) || (agent.isEmpty())) {
      this.mAgentLabel.setWarningVisible(false);
    } else {
      this.mAgentLabel.setWarningVisible(!isAgentAccessible(agent));
    }
  }
  
  /**
   * Any exception from listAgents, or a null list, counts as not accessible, which shows the
   * warning.
   */
  private boolean isAgentAccessible(String agent)
  {
    Vector agents = null;
    try
    {
      agents = this.mDeviceProxy.listAgents();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    if (agents != null) {
      return agents.contains(agent);
    }
    return false;
  }
  
  private DEV_TDevice getDevice()
  {
    return this.mDevice;
  }
  
  private void setProperties(Hashtable<String, String> properties)
  {
    // The first non-null set wins, and later calls are ignored. A null call leaves mProperties
    // null, so a later call can still set it.
    if (this.mProperties != null) {
      return;
    }
    this.mProperties = properties;
    
    getThrobber().setVisible(false);
    
    // The advanced options action is only enabled when properties exist, so actionPerformed never
    // builds a page from null.
    this.mAdvancedOptionsAction.setEnabled(properties != null);
  }
  
  private static Document createAdvacedOptionsDocument(Hashtable<String, String> properties)
    throws ParserConfigurationException
  {
    // The table uses the Look and Feel's list font, in points, so it matches the rest of the UI.
    Font font = UIManager.getFont("List.font");
    
    DocumentBuilder builder = DocumentBuilderFactory.newInstance()
      .newDocumentBuilder();
    Document doc = builder.newDocument();
    
    Element html = doc.createElement("html");
    doc.appendChild(html);
    
    Element body = doc.createElement("body");
    html.appendChild(body);
    
    Element table = doc.createElement("table");
    table.setAttribute("style", "font-size: " + font.getSize() + "pt; font-family:" + font.getName());
    body.appendChild(table);
    

    ArrayList<String> keys = new ArrayList(properties.keySet());
    // Keys are sorted alphabetically, so {b=2, a=1} renders as row a, then row b. Each row has a
    // bold, right-aligned key cell and a plain value cell.
    Collections.sort(keys);
    for (String key : keys)
    {
      String value = properties.get(key);
      Element row = doc.createElement("tr");
      table.appendChild(row);
      
      Element column = doc.createElement("td");
      row.appendChild(column);
      column.setAttribute("style", "text-align: right; font-weight: bold");
      column.appendChild(doc.createTextNode(key));
      
      column = doc.createElement("td");
      row.appendChild(column);
      // A text node, so markup characters in values are escaped when serialized instead of being
      // read as HTML.
      column.appendChild(doc.createTextNode(value));
    }
    return doc;
  }
  
  private static String createAdvancedOptionsHtmlPage(Hashtable<String, String> properties)
    throws ParserConfigurationException, TransformerException
  {
    Document doc = createAdvacedOptionsDocument(properties);
    
    // A Transformer with no stylesheet copies the DOM unchanged into the output stream.
    Transformer transformer = TransformerFactory.newInstance()
      .newTransformer();
    DOMSource source = new DOMSource(doc);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StreamResult result = new StreamResult(out);
    transformer.transform(source, result);
    // Converts the bytes with the platform's default charset.
    return out.toString();
  }
  
  private class AdvancedOptionsAction
    extends AbstractAction
  {
    public AdvancedOptionsAction()
    {
      putValue("Name", Loc.translate("devices.button.ADVANCED_OPTIONS"));
    }
    
    public void actionPerformed(ActionEvent e)
    {
      String page = null;
      try
      {
        // If building the page throws, page stays null and the editor is still shown.
        page = D_TGENIDPInfoDialog.createAdvancedOptionsHtmlPage(D_TGENIDPInfoDialog.this.mProperties);
      }
      catch (ParserConfigurationException e1)
      {
        e1.printStackTrace();
      }
      catch (TransformerException e1)
      {
        e1.printStackTrace();
      }
      JEditorPane information = new JEditorPane();
      information.setEditable(false);
      information.setContentType("text/html");
      information.setText(page);
      
      JScrollPane scrollPane = new BG_TScrollPane(information);
      scrollPane.setPreferredSize(new Dimension(600, 600));
      
      BG_TOptionDialog msgBox = new BG_TOptionDialog(D_TGENIDPInfoDialog.this);
      msgBox.setModal(true);
      msgBox.setTitle(Loc.translate("devices.title.ADVANCED_OPTIONS"));
      msgBox.setContent(scrollPane);
      msgBox.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
      msgBox.getYesButton().setVisible(true);
      // The Close button is also the default cancel button, so the cancel key closes the dialog
      // too.
      msgBox.setDefaultCancelButton(msgBox.getYesButton());
      
      msgBox.pack();
      msgBox.setLocationRelativeTo(null);
      msgBox.setVisible(true);
    }
  }
  
  private class PropertiesLoader
    extends SwingWorker<Hashtable<String, String>, Hashtable<String, String>>
  {
    private PropertiesLoader() {}
    
    protected Hashtable<String, String> doInBackground()
      throws Exception
    {
      // A synchronous proxy call, made on the worker thread.
      Map properties = D_TGENIDPInfoDialog.this.mDeviceProxy.getJDFDeviceStatus(D_TGENIDPInfoDialog.this.mDevice);
      // A null value in the map throws NullPointerException. done() then catches it and calls
      // setProperties(null), which hides the throbber and leaves the button disabled.
      return new Hashtable(properties);
    }
    
    public void cancelAll(boolean mayInterruptIfRunning) {}
    
    protected void done()
    {
      // A cancelled loader applies nothing and does not repack.
      if (isCancelled()) {
        return;
      }
      try
      {
        Hashtable<String, String> properties = (Hashtable)get();
        D_TGENIDPInfoDialog.this.setProperties(properties);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        D_TGENIDPInfoDialog.this.setProperties(null);
      }
      // Repacks because hiding the throbber and enabling the button can change the dialog's size.
      D_TGENIDPInfoDialog.this.pack();
    }
  }
}
