/*
 * Shows a panel where the user picks a workflow ticket and, if the logon server's
 * FlexInfo("bsproducts") check returns true, a product part file as context for smart names. Each
 * choice is published as a bound property change: "workflowContext" carries ticket IDs and
 * "productPartContext" carries BG_TURL values. Ticking or unticking a checkbox fires the stored
 * value as the new or old value. Ticking one with no value unticks it again and opens its browse
 * dialog. The proxy provider and optional job context are set from outside and are only read when
 * a browse handler runs.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TURLPickDialog2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class PL_TSNContextPanel extends BG_TPageBox
{
  /**
   * Decides whether the product part row is built at all; when false, mFileTextField,
   * mProductPartSelectorCheckBox and mFileBrowseButton stay null and no product part handlers are
   * registered.
   */
  private boolean mHasProductsLicense;
  private PL_TProxyProvider mProxyProvider;
  private PL_TJobElement mJobContext;
  
  private BG_TCheckBox mWorkflowSelectorCheckBox;
  private BG_TTextField mWorkflowTextField;
  
  private JButton mWorkflowBrowseButton;
  /**
   * ID of the last picked ticket; the workflow text field shows the ticket proxy's name, so this
   * field, not the text, is the value sent in workflowContext events.
   */
  private String mTicketID;
  
  private BG_TCheckBox mProductPartSelectorCheckBox;
  private BG_TTextField mFileTextField;
  private JButton mFileBrowseButton;
  
  public PL_TSNContextPanel()
  {
    setBorder(new EmptyBorder(7, 10, 7, 10));
    
    // Starts false so a failed license lookup in the catch below leaves the product part controls
    // out.
    mHasProductsLicense = false;
    try {
      mHasProductsLicense = Finder.getLogonServer().FlexInfo("bsproducts");
    } catch(Exception e) {
      e.printStackTrace();
    }
    
    mWorkflowTextField = new BG_TTextField(4);
    // Read-only; its text changes only through the browse handler.
    mWorkflowTextField.setEditable(false);
    
    mWorkflowSelectorCheckBox = new BG_TCheckBox(Loc.translate("smartnames.checkbox.WORKFLOW"));
    mWorkflowSelectorCheckBox.setOpaque(false);
    mWorkflowSelectorCheckBox.putClientProperty("JComponent.sizeVariant", "small");
    mWorkflowSelectorCheckBox.addActionListener(new EnableWorkflowContext());
    
    mWorkflowBrowseButton = new JButton(Loc.translate("smartnames.button.BROWSE"));
    mWorkflowBrowseButton.setUI(new BG_TTextFieldButtonUI());
    mWorkflowBrowseButton.addActionListener(new SelectWorkflowHandler());
  
    BG_TTextFieldPane workflowFieldPane = new BG_TTextFieldPane(mWorkflowTextField);
    workflowFieldPane.addButton(mWorkflowBrowseButton);
    
    BG_TTextFieldPane productPartFieldPane = null;
    
    if(mHasProductsLicense)
    {
      mFileTextField = new BG_TTextField(4);
      mFileTextField.setEditable(false);
      
      mProductPartSelectorCheckBox = new BG_TCheckBox(Loc.translate("smartnames.checkbox.PRODUCT_PART_PARAMETER"));
      mProductPartSelectorCheckBox.setOpaque(false);
      mProductPartSelectorCheckBox.putClientProperty("JComponent.sizeVariant", "small");
      mProductPartSelectorCheckBox.addActionListener(new EnabledProductPartContext());
 
      mFileBrowseButton = new JButton(Loc.translate("smartnames.button.BROWSE"));
      mFileBrowseButton.setUI(new BG_TTextFieldButtonUI());
      mFileBrowseButton.addActionListener(new SelectProductPartHandler());
      
      productPartFieldPane = new BG_TTextFieldPane(mFileTextField);
      productPartFieldPane.addButton(mFileBrowseButton);
    }
    
    BG_TLineBox workflowSelector = new BG_TLineBox();
    workflowSelector.add(mWorkflowSelectorCheckBox, "None");
    
    add(createTitle(Loc.translate("smartnames.label.INCLUDE_FROM")), "Horizontal");
    add(Box.createVerticalStrut(5));
    add(workflowSelector, "Horizontal");
    add(workflowFieldPane, "Horizontal");
    
    if(mHasProductsLicense)
    {
      BG_TLineBox productPartSelector = new BG_TLineBox();
      productPartSelector.add(mProductPartSelectorCheckBox, "None");
      
      add(productPartSelector, "Horizontal");
      add(productPartFieldPane, "Horizontal");
    }
  }
  
  public void setProxyProvider(PL_TProxyProvider proxyProvider) {
    mProxyProvider = proxyProvider;
  }
  
  public void setJobContext(PL_TJobElement jobElement) {
    mJobContext = jobElement;
  }
  
  /**
   * Upper-cases the text only on the listed OS X releases; on any OS X it also applies a grey
   * emphasized label UI with a small bold font, and elsewhere it returns a plain label.
   */
  private static JLabel createTitle(String text)
  {
    if(BG_TSystem.MAC_OS_X &&
      (BG_TSystem.TIGER || BG_TSystem.LEOPARD ||
       BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION ||
       BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS))
    {
      text = text.toUpperCase();
    }
    JLabel label = new JLabel(text);
    if(BG_TSystem.MAC_OS_X)
    {
      label.setUI(new BG_TEmphasizedLabelUI(
          new Color(92, 92, 92),
          new Color(92, 92, 92),
          new Color(255,255,255,255)
          ));
      label.putClientProperty("JComponent.sizeVariant", "small");
      label.setFont(label.getFont().deriveFont(Font.BOLD));
    }
    return label;
  }
  
  private class SelectProductPartHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      Window parentWindow = SwingUtilities.getWindowAncestor(PL_TSNContextPanel.this);
      
      BG_TJFRef initialPath;
      // With a job context the file dialog starts at the job folder, passing the wrapper as fifth
      // element; otherwise it starts from an empty reference.
      if(mJobContext != null) {
        initialPath = new BG_TJFRef(new Object[] { mJobContext.GetWrapper().getName(), mJobContext.GetJobFolder(), BG_TJFRef.sTypeJF, mJobContext.GetWrapper().getJID(), mJobContext.GetWrapper() });
      }
      else {
        initialPath = new BG_TJFRef();
      }
      
      TGFS_TURLPickDialog2 dlg = new TGFS_TURLPickDialog2(mProxyProvider, (Frame) parentWindow, (byte) 1);
      dlg.SetJobFolder(initialPath, null);
      BG_TFileInfo[] file = dlg.Show();
      // Only the first picked file is used; a null or empty result leaves the text field and
      // checkbox untouched and fires nothing.
      if(file != null && file.length > 0)
      {
        BG_TURL oldURL = null;
        // If the current text does not parse, oldURL stays null, so the event reports no previous
        // value.
        try {
          oldURL = BG_TURL.FromString2(mFileTextField.getText());
        } catch(BG_EHRSyntaxError e2) {}
        BG_TURL newURL = file[0].GetURL();
        
        mFileTextField.setText(newURL.toString2());
        // setSelected does not fire ActionEvents, so EnabledProductPartContext is not re-run; the
        // property change below is the only notification.
        mProductPartSelectorCheckBox.setSelected(true);
        firePropertyChange("productPartContext", oldURL, newURL);
      }
    }
  }
  
  private class EnabledProductPartContext implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      BG_TURL url = null;
      try {
        url = BG_TURL.FromString2(mFileTextField.getText());
      } catch(BG_EHRSyntaxError e2) {}
      
      // No parseable URL yet: untick, then doClick runs SelectProductPartHandler at once, and a
      // successful pick ticks the box again and fires the event there.
      if(url == null)
      {
        mProductPartSelectorCheckBox.setSelected(false);
        mFileBrowseButton.doClick();
      }
      else
      {
        // The checkbox has already flipped when this runs, so selected means it was just enabled:
        // fire null to url; unticking fires url to null.
        if(mProductPartSelectorCheckBox.isSelected()) {
          firePropertyChange("productPartContext", null, url);
        }
        else {
          firePropertyChange("productPartContext", url, null);
        }
      }
    }
  }
  
  private class SelectWorkflowHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      Vector v = new Vector();
      v.add("swft");
      
      Object[] initialPathParts = null;
      // Unlike the product part handler, this uses the wrapper URL and leaves the fifth slot null;
      // without a job context the reference is built from a null array.
      if(mJobContext != null) {
        initialPathParts = new Object[5];
        initialPathParts[0] = mJobContext.GetWrapper().getName();
        initialPathParts[1] = mJobContext.GetWrapper().getUrl();
        initialPathParts[2] = BG_TJFRef.sTypeJF;
        initialPathParts[3] = mJobContext.GetWrapper().getJID();
      }
      BG_TJFRef initialPath = new BG_TJFRef(initialPathParts);
      
      String newTicketID = TGFS_TTicketPickDialog.PickTicket(SwingUtilities.getWindowAncestor(PL_TSNContextPanel.this), 
                                                            Loc.translate("tgf.tit.seltic"), 
                                                            initialPath, 
                                                            null, 
                                                            v, 
                                                             true, true, true, false);
      // A null ID means nothing was picked, so state and text stay as they were.
      if(newTicketID != null)
      {
        String oldTicketID = mTicketID;
        
        // The display name comes from the ticket monitor registered for the proxy provider; if it
        // has no proxy for the ID, the text keeps the previous name while the ID and event still
        // update.
        TGFS_ITicketProxy proxy = TGFS_TTicketMonitor.getRegisteredInstance(mProxyProvider).getTicketProxy(newTicketID);
        if(proxy != null ) {
          mWorkflowTextField.setText(proxy.getName());
        }
        mWorkflowSelectorCheckBox.setSelected(true);
        mTicketID = newTicketID;
        
        firePropertyChange("workflowContext", oldTicketID, newTicketID);
      }
    }
  }
  
  private class EnableWorkflowContext implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      String ticketID = mTicketID;
      
      // An empty ID counts as no ticket, like null.
      if(ticketID != null && !ticketID.isEmpty()){
        if(mWorkflowSelectorCheckBox.isSelected()) {
          firePropertyChange("workflowContext", null, ticketID);
        }
        else {
          firePropertyChange("workflowContext", ticketID, null);
        }
      }
      else {
        // No ticket yet: untick, then doClick opens the ticket picker at once; a successful pick
        // ticks the box and fires the event.
        mWorkflowSelectorCheckBox.setSelected(false);
        mWorkflowBrowseButton.doClick();
      }
    }
  }
}
