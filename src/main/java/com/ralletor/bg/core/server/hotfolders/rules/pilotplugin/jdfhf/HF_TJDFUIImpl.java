/*
 * Provides the JDF form of the hot-folder user interface: a details panel that shows a hot
 * folder's output directory, and a modal dialog that creates or changes a hot folder with an input
 * directory and an output directory. Both open and create go through ShowDlg, which builds the
 * dialog, fills it with SetHotFolder, blocks while it is shown and then collects the result with
 * GetHotFolder. The output directory is stored in the wrapper's config Hashtable under the
 * "outdir" key. That table is read through an HF_TProxy, which both inner classes look up in the
 * shared proxy provider, or create and register there on first use. SetProxyProvider has to run
 * before getDetailsPanel, open or create, because every proxy lookup dereferences the provider.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.jdfhf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.HF_IController;
import com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.HF_IUIImpl;
import com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.HF_THFWrapper;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Pilot Hot folder User interface implementation for JDF
 */
public class HF_TJDFUIImpl implements HF_IUIImpl {

  /**
   * Type tag and executer class name written into every hot folder that GetHotFolder hands back.
   */
  private static final String sType = "JDF";
  private static final String sExecuter = "com.dorviza.jdf.srv.JDF_THFForwarder";
  /**
   * Config key under which the output directory BG_TURL is stored and read.
   */
  private static final String sOutDir = "outdir";

  /**
   * Built on first use by getDetailsPanel and reused for every later wrapper.
   */
  private TPanel iPanel;
  private PL_TProxyProvider iProxyProvider;

  public void SetProxyProvider(PL_TProxyProvider aProvider) {
    iProxyProvider = aProvider;
  }

  public void setController(HF_IController aController) {
    // Left blank
  }

  /**
   * Each call passes the current provider to the panel again and refills its label from aWrapper,
   * so a provider changed after the first call is still used.
   */
  public JPanel getDetailsPanel(HF_THFWrapper aWrapper) {
    if (iPanel == null)
      iPanel = new TPanel();
    iPanel.SetProxyProvider(iProxyProvider);
    iPanel.Recall(aWrapper);
    return iPanel;
  }

  public HF_THFWrapper open(Window aParent, J_TJobWrapper aJob, HF_THFWrapper aRec) {
    return ShowDlg(aParent, aJob, aRec, null);
  }

  public HF_THFWrapper create(Window aParent, J_TJobWrapper aJob, BG_TURL aInitialRef) {
    return ShowDlg(aParent, aJob, null, aInitialRef);
  }

  private HF_THFWrapper ShowDlg(Window aParent, J_TJobWrapper aJob, HF_THFWrapper aRec, BG_TURL aInitialRef) {
    // The "new" title key is used when no record is passed, and the "modify" key with the record's
    // name otherwise.
    String lTitle = Loc.translate("hotfolders.title."+ ((aRec == null)?"new":"modify"), aRec != null? aRec.GetName() : "");
    TDialog lDlg;
    
    // Any parent that is not a Frame is cast to Dialog.
    if (aParent instanceof Frame) 
      lDlg = new TDialog((Frame) aParent, lTitle, aJob, aRec, aInitialRef);
    else
      lDlg = new TDialog((Dialog) aParent, lTitle, aJob, aRec, aInitialRef);
    // The provider must be set before SetHotFolder, because seeding an existing hot folder reads
    // its config through getHFProxy.
    lDlg.SetProxyProvider(iProxyProvider);
    lDlg.SetHotFolder(aRec, aInitialRef);
    // The dialog is modal, so this call blocks until OK or Cancel hides it, and GetHotFolder then
    // sees the final field values.
    lDlg.setVisible(true);
    return lDlg.GetHotFolder();
  }

  /**
   * Details panel for JDF
   */
  private static class TPanel extends JPanel {

    private JLabel iLab1;
    private PL_TProxyProvider iProxyProvider;

    /**
     * One grid row holds a caption label and a value label. The value cell takes all the spare
     * width and height, which keeps both labels at the top left.
     */
    TPanel() {
      super(new GridBagLayout());

      JLabel lLabOut = new JLabel(Loc.translate("hf.lab.outdir"));
      GridBagConstraints lLabs = new GridBagConstraints();
      lLabs.anchor = GridBagConstraints.NORTHWEST;
      lLabs.insets.top = 8;
      lLabs.insets.left = 10;
      this.add(lLabOut, lLabs);
      
      iLab1 = new JLabel();
      lLabs.gridx = 1;
      lLabs.weighty = 1.0;
      lLabs.weightx = 1.0;
      lLabs.fill = GridBagConstraints.HORIZONTAL;
      this.add(iLab1, lLabs);

      if (BG_TSystem.MAC_OS_X) {
        lLabOut.setFont(lLabOut.getFont().deriveFont(Font.BOLD));
        lLabOut.setForeground(new Color(0x808080));
      }
      
      setOpaque(true);
      setBackground(UIManager.getColor("Table.background"));
    }

    void SetProxyProvider(PL_TProxyProvider aProvider) {
      iProxyProvider = aProvider;
    }
    
    /**
     * Expects GetConfig to return a table that holds a BG_TURL under "outdir". toString2 of that
     * URL becomes the label text.
     */
    private void Recall(HF_THFWrapper aWrapper) {
      BG_TURL lOutDirURL = (BG_TURL) aWrapper.GetConfig(getHFProxy()).get(sOutDir);
      iLab1.setText(lOutDirURL.toString2());
    }

    /**
     * Looks up the proxy by its class-name key. If none is registered, it creates one for the
     * provider's host and registers it, so later lookups, including those from TDialog, share it.
     * If creating it throws, the error is printed and null is returned.
     */
    private HF_TProxy getHFProxy() {
      HF_TProxy lHFProxy = (HF_TProxy) iProxyProvider.GetResource("com.ralletor.bg.core.server.hotfolders.server.HF_TProxy");
      if (lHFProxy == null) {
        try {
          lHFProxy = new HF_TProxy(iProxyProvider.GetHost());
          iProxyProvider.RegisterResource("com.ralletor.bg.core.server.hotfolders.server.HF_TProxy", lHFProxy);
        }
        catch (Throwable e) {
          e.printStackTrace();
        }
      }
      return lHFProxy; 
    }
  }

  /**
   * Dialog to create or modify a JDF hot folder
   */
  private static class TDialog extends JDialog {
    /**
     * Result handed back by GetHotFolder. Cancel and a failed write-back both set it to null.
     */
    private HF_THFWrapper iHotFolder;
    private J_TJobWrapper iJob;
    /**
     * Directory choosers for the watched input folder (iHFInp) and the output directory (iHFOut).
     */
    private BG_TBG_TURL iHFInp;
    private BG_TBG_TURL iHFOut;
    private JButton iBOk;
    private PL_TProxyProvider iProxyProvider;

    private TDialog(Dialog aParent, String aTitle, J_TJobWrapper aJob, HF_THFWrapper aHotFolder, BG_TURL aRef) {
      super(aParent, aTitle);
      Create(aParent, aJob);
    }

    private TDialog(Frame aParent, String aTitle, J_TJobWrapper aJob, HF_THFWrapper aHotFolder, BG_TURL aRef) {
      super(aParent, aTitle);
      Create(aParent, aJob);
    }

    void SetProxyProvider(PL_TProxyProvider aProvider) {
      iProxyProvider = aProvider;
    }
    
    /**
     * Same lookup as in TPanel, under the same key, so both classes share one registered proxy.
     */
    private HF_TProxy getHFProxy() {
      HF_TProxy lHFProxy = (HF_TProxy) iProxyProvider.GetResource("com.ralletor.bg.core.server.hotfolders.server.HF_TProxy");
      if (lHFProxy == null) {
        try {
          lHFProxy = new HF_TProxy(iProxyProvider.GetHost());
          iProxyProvider.RegisterResource("com.ralletor.bg.core.server.hotfolders.server.HF_TProxy", lHFProxy);
        }
        catch (Throwable e) {
          e.printStackTrace();
        }
      }
      return lHFProxy; 
    }

    /**
     * Centring comes after Build, because the dialog only has its size once pack has run.
     */
    private void Create(Window aParent, J_TJobWrapper aJob) {
      iJob = aJob;
      this.setModal(true);
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      Build();
      BGUtilities.setLocationCentered(aParent, this);
    }

    /**
     * An existing hot folder gets both choosers locked, so only new hot folders can pick their
     * directories.
     */
    void SetHotFolder(HF_THFWrapper aHotFolder, BG_TURL aInitialUrl) {
      if (aHotFolder != null) {
        iHFInp.setEnabled(false);
        iHFOut.setEnabled(false);
        iHFInp.setEditable(false);
        iHFOut.setEditable(false);
      }
      iHotFolder = aHotFolder;
      // New hot folder: browsing starts at the job's URL when there is a job. With no initial URL,
      // the browse button is clicked at once so the user picks a folder before the dialog appears.
      // iHotFolder is still null while the input is set, so the change listener checks the chosen
      // folder against existing hot folders before the fresh wrapper is assigned.
      if (iHotFolder == null) {
        if (iJob != null)
          iHFInp.SetBrowseStartPoint(iJob.getUrl(), null);
        else
          iHFInp.SetBrowseStartPoint(null, null);
        if (aInitialUrl == null) {
          iHFInp.GetBrowseButton().doClick();
        }
        else {
          iHFInp.update(aInitialUrl, null); 
        }
        iHotFolder = new HF_THFWrapper();
      }
      else {
        // Existing hot folder: the output field shows the stored "outdir" if the config has one,
        // and browsing starts from it.
        iHFInp.update(iHotFolder.GetURL(), null); 
        BG_TURL lOutDirURL = null;
        Hashtable lParams = iHotFolder.GetConfig(getHFProxy());
        if (lParams != null)
          lOutDirURL = (BG_TURL) lParams.get(sOutDir);
        iHFOut.update(lOutDirURL, null); 
        if (lOutDirURL != null)
          iHFOut.SetBrowseStartPoint(lOutDirURL, null);
      }
    }
    
    /**
     * Writes the chooser values, type and executer into the wrapper, creating a config table first
     * if the wrapper has none. Any exception drops the result to null.
     */
    HF_THFWrapper GetHotFolder() {
      if (iHotFolder != null) {
        try {
          Hashtable lParams = iHotFolder.GetConfig(getHFProxy());
          if (lParams == null) {
            lParams = new Hashtable(5);
            iHotFolder.SetConfig(lParams);
          }
          lParams.put(sOutDir, iHFOut.GetBG_TURL());
          iHotFolder.SetURL(iHFInp.GetBG_TURL());
          iHotFolder.SetType(sType);
          iHotFolder.SetExecuter(sExecuter);
        }
        catch (Exception e) {
          iHotFolder = null;
          e.printStackTrace();
        }
      }
      return iHotFolder;
    }

    /**
     * Runs from the constructor while iHotFolder is still null, so both start points begin as
     * null; SetHotFolder sets the real ones later.
     */
    private void Build() {
      iHFInp = new BG_TBG_TURL(false, false, false, false);
      iHFInp.SetDirOnly(true);
      iHFInp.SetBrowseStartPoint(iHotFolder == null ? null : iHotFolder.GetURL(), null);
      iHFInp.AddOutputSpecChangeListener(new OutputChangeListener());

      iHFOut = new BG_TBG_TURL(false, false, false, false);
      iHFOut.SetDirOnly(true);
      iHFOut.SetBrowseStartPoint(iHotFolder == null ? null : iHotFolder.GetURL(), null);
      iHFOut.AddOutputSpecChangeListener(new OutputChangeListener());

      JLabel lLab1 = new JLabel(Loc.translate("hotfolders.label.hotfolder"),
          BG_TImageIcon.LoadImageFor("hotfolder_closed-folder"), SwingConstants.RIGHT);
      JLabel lLabHelp = new JLabel(Loc.translate("hotfolders.label.hfhelp"));
      lLabHelp.setForeground(Color.gray);
      JLabel lLab2 = new JLabel(Loc.translate("hf.lab.outdir"), UIManager.getIcon("Tree.closedIcon"), SwingConstants.RIGHT );

      ButtonListener lLis = new ButtonListener();
      iBOk = new JButton(Loc.translate("hotfolders.button.ok"));
      iBOk.addActionListener(lLis);
      iBOk.setActionCommand("ok");
      JButton lBCancel = new JButton(Loc.translate("hotfolders.button.cancel"));
      lBCancel.addActionListener(lLis);
      lBCancel.setActionCommand("cancel");

      // A one-row GridLayout gives OK and Cancel equal widths with a 5-pixel gap.
      JPanel lButtonPane = new JPanel(new GridLayout(1, 2, 5, 5));
      lButtonPane.add(iBOk);
      lButtonPane.add(lBCancel);

      JPanel lPanel = new JPanel(new GridBagLayout());
      GridBagConstraints lCts = new GridBagConstraints();
      lCts.gridy = 0;
      lCts.insets = new Insets(0, 0, 0, 5);
      lCts.weightx = 0.0;
      lCts.weighty = 0.0;
      lCts.fill = GridBagConstraints.NONE;
      lCts.anchor = GridBagConstraints.WEST;
      lCts.gridx = 0;
      lPanel.add(lLab1, lCts);
      lCts.insets = new Insets(0, 0, 0, 0);
      lCts.weightx = 1.0;
      lCts.fill = GridBagConstraints.HORIZONTAL;
      lCts.gridx = 1;
      lPanel.add(iHFInp, lCts);

      lCts.insets = new Insets(2, 0, 5, 5);
      lCts.gridy = 1;
      lPanel.add(lLabHelp, lCts);

      lCts.gridy = 2;
      lCts.insets = new Insets(15, 0, 0, 5);
      lCts.weightx = 0.0;
      lCts.weighty = 0.0;
      lCts.fill = GridBagConstraints.NONE;
      lCts.anchor = GridBagConstraints.WEST;
      lCts.gridx = 0;
      lPanel.add(lLab2, lCts);
      lCts.insets = new Insets(15, 0, 0, 0);
      lCts.weightx = 1.0;
      lCts.fill = GridBagConstraints.HORIZONTAL;
      lCts.gridx = 1;
      lPanel.add(iHFOut, lCts);

      JPanel lMainPane = new JPanel(new GridBagLayout());
      GridBagConstraints lGBC = new GridBagConstraints();
      lGBC.gridx = 0;
      lGBC.weightx = 1.0;
      lGBC.fill = GridBagConstraints.HORIZONTAL;
      lGBC.anchor = GridBagConstraints.WEST;
      lGBC.gridy = 0;
      lMainPane.add(lPanel, lGBC);

      lGBC.insets = new Insets(5, 0, 5, 0);
      lGBC.gridy = 1;
      lMainPane.add(new JSeparator(), lGBC);

      lGBC.weightx = 0.0;
      lGBC.fill = GridBagConstraints.NONE;
      // The 380-pixel left inset pushes the buttons right and sets a minimum width for the dialog.
      lGBC.insets = new Insets(5, 380, 0, 0);
      lGBC.anchor = GridBagConstraints.EAST;
      lGBC.gridy = 2;
      lMainPane.add(lButtonPane, lGBC);

      lMainPane.setBorder(new EmptyBorder(11, 11, 11, 11)); 
      this.getContentPane().setLayout(new BorderLayout());
      this.getContentPane().add(lMainPane, BorderLayout.CENTER);
      this.pack();
    }

    private class ButtonListener implements ActionListener {
      /**
       * OK checks the input folder first, then the output folder. An exception from GetBG_TURL
       * counts as no selection. The dialog closes only when both are set, and otherwise stays open
       * with an error message. Cancel nulls iHotFolder so the caller gets null.
       */
      public void actionPerformed(ActionEvent aE) {
        String lCmd = aE.getActionCommand();
        if (lCmd.equals("ok")) {
          BG_TURL lURL = null;
          try {
            lURL = iHFInp.GetBG_TURL();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          if (lURL == null) {
            Msg.error(TDialog.this, Loc.translate("hotfolders.error.selectahotfolder"));
          }
          else {
            try {
              lURL = iHFOut.GetBG_TURL();
            }
            catch (Exception e) {
              e.printStackTrace();
            }
            if (lURL == null) {
              Msg.error(TDialog.this, Loc.translate("hf.err.jdfoutdir"));
            }
            else
              TDialog.this.setVisible(false);
          }
        }
        else if (lCmd.equals("cancel")) {
          iHotFolder = null;
          TDialog.this.setVisible(false);
        }

      }
    }

    private class OutputChangeListener implements BG_IBG_TURLChangeListener {
      /**
       * Ignores a null URL and a URL equal to the current hot folder's own URL, so showing an
       * existing hot folder raises no error. Any other URL that the proxy reports as already a hot
       * folder brings up an error and clears the input chooser. Exceptions from the check,
       * including a null proxy, are only printed.
       */
      public void OutputSpecChanged(BG_TURL aNewOne, String aNewMime) {
        if (aNewOne == null)
          return;
        
        if (iHotFolder == null || !aNewOne.equals(iHotFolder.GetURL())) {
          HF_TProxy lProxy = getHFProxy();
          try {
            if (lProxy.IsHotFolder(aNewOne)) {
              Msg.error(TDialog.this, Loc.translate("hf.err.ALREADY_HF"));
              iHFInp.update(null, null);
            }
          }
          catch (Throwable e) {
            e.printStackTrace(); 
          }
        }
      }
    }

  }
}
