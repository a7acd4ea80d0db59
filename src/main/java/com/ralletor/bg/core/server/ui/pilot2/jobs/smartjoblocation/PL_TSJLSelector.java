/*
 * A Swing panel that chooses a job folder location in one of two ways: the user browses to a
 * directory in the URL editor, or ticks a checkbox to have the location computed by an
 * SN_TLocationResolver from the job supplied by the data provider. Turning the checkbox on saves,
 * clears and disables the editor, and enables a button whose dialog shows the location string, its
 * resolved URL and a table of the smart names it contains with their values. Turning it off
 * restores the saved URL. GetLocation reads whichever source is active, and both the resolver path
 * and the dialog call iProvider, so SetDataProvider must be called before either is used.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.smartjoblocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TButtonClicker;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartjoblocator.SJL_TLocationSelector;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.dorviza.server.utl.SN_TLocationResolver;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class PL_TSJLSelector extends JPanel {
  /**
   * Set by SetFixedURL and never cleared here; while true, SetNewJobFolderName leaves the location
   * alone.
   */
  private boolean       iURLFixed   = false;
  private JCheckBox     iUseCFS;
  private BG_TBG_TURL   iLocation;
  private JButton       iBShowLocation;
  /**
   * Holds the editor's URL while the checkbox is on; it stays null if reading that URL failed.
   */
  private BG_TURL       iHiddenURL  = null;
  
  private PL_ISJLDataProvider iProvider        = null;
  /**
   * Created on the first GetResolver call and reused after that.
   */
  private SN_TLocationResolver iLocationResolver = null;
  
  public PL_TSJLSelector() {
    setOpaque(false);
    iLocation = new BG_TBG_TURL(false, false, false, false);
    iLocation.SetDirOnly(true);

    iUseCFS   = new JCheckBox();
    iUseCFS.setOpaque(false);
    EG_TMultiLineLabel uscb = new EG_TMultiLineLabel(Loc.translate("p.cb.usecfs"));
    uscb.setHighlighter(null);
    iUseCFS.addActionListener(new UseCfsActionHandler());
    BG_TButtonClicker.installClicker(iUseCFS, uscb);
    iBShowLocation = new BG_TButton(Loc.translate("p.but.showloc"));
    // Enabled only while the checkbox is selected, because the dialog only describes the
    // resolver-derived location.
    iBShowLocation.setEnabled(false);
    iBShowLocation.addActionListener(new ShowLocationHandler());
    
    setLayout(new GridBagLayout());
    // Row 0 holds the checkbox, its caption (which takes the spare width) and the button; row 1
    // holds the editor across all three columns. One constraints object is changed between adds,
    // so each add inherits whatever the earlier steps left set.
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(0, 0, 0, 0);
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.NORTHWEST;
    add(iUseCFS,       c);
    c.insets.top  = 2;
    c.insets.left = 5;
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(uscb,          c);
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0;
    c.gridx = 2;
    c.insets.top = 0;
    add(iBShowLocation, c);
    c.insets.top  = 5;
    c.insets.left = 0;
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth  = 3;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx  = 1;
    add(iLocation,     c);
  }
  
  /** Lazily creates the location resolver used to resolve the CFS location */
  public SN_TLocationResolver GetResolver() {
    if (iLocationResolver == null) {
      iLocationResolver = new SN_TLocationResolver();
      iLocationResolver.SetSrvProvider(new ServerProvider());
    }
    return iLocationResolver;
  }
  
  public void SetDataProvider(PL_ISJLDataProvider provider) {
    this.iProvider = provider;
  }
  
  /**
   * Add a change listener for the output spec of the 'editor' part of the control (the BG URL).
   */
  public void AddOutputSpecChangeListener(BG_IBG_TURLChangeListener aListener) {
    iLocation.AddOutputSpecChangeListener(aListener);
  }

  /** Specify the start point for the browsing 
   * 
   * @param aStartPoint 
   * @param aCaption
   */
  public void SetBrowseStartPoint(BG_TURL aStartPoint, String aCaption) {
    iLocation.SetBrowseStartPoint(aStartPoint, aCaption);
  }

  /** 
   * Get reference to the browse button, e.g. to be able to change its look
   * @return the browse button
   */
  public JButton GetBrowseButton() {
    return iLocation.GetBrowseButton();
  }
  
  /**
   * Show the given location and switch off the CFS option
   */
  public void update(BG_TURL aURL, String aEscape2) {
    // Unchecks the box directly without firing UseCfsActionHandler, so the editor and button
    // states are set here by hand.
    iUseCFS.setSelected(false);
    iLocation.setEnabled(true);
    iBShowLocation.setEnabled(false);
    iLocation.update(aURL, aEscape2);
  }
  
  /**
   * Use this to manually install a fixed URL
   */
  public void SetFixedURL(BG_TURL aURL) {
    // Only the editor changes here; the checkbox state is left as it is.
    iURLFixed = true;
    iLocation.update(aURL, null);
  }

  /**
   * Updates the default new folder name and, as long as the location is not fixed and still
   * ends with the old name, moves the location to the new name as well.
   * Note: this routine also expects that the location and name are in sync!!
   * 
   * @param aOldName  old 'default' name
   * @param aName     new 'default' name
   * @return the new TURL or null if none was set
   */
  public BG_TURL SetNewJobFolderName(String aOldName, String aName) {
    BG_TURL url = null;
    try {
      // The resource manager's default folder name is updated even when the location is fixed or
      // does not match.
      IResourceMgr mgr = iLocation.GetResourceMgr();
      if (mgr != null) {
        mgr.setDefaultNewFolder(aName);
      }
      BG_TURL lastUrl = iLocation.GetBG_TURL();
      if (lastUrl != null) {
        // The new name is applied only when the current last segment equals the trimmed old name.
        // For example, with old "Job1", new "Job2" and location .../proj/Job1, the location
        // becomes .../proj/Job2; with .../proj/Other it is left unchanged and null is returned.
        if (!iURLFixed && lastUrl.FileName().equals(aOldName.trim())) {
          url = lastUrl.Parent().Child(aName);
          iLocation.update(url, null);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return url;
  }
  
  /** 
   * Set the location and switch off the CFS option
   * @see #GetLocation
   */
  public void SetLocation(BG_TURL aLocation) {
    iLocation.update(aLocation, null);
    iUseCFS.setSelected(false);
    iLocation.setEnabled(true);
    iBShowLocation.setEnabled(false);
  }
  
  /** 
   * @see #SetLocation
   * @return the location
   */
  public BG_TURL GetLocation() {
    BG_TURL url = null;
    // In resolver mode the result takes two steps: get the location string for the job, then
    // resolve it to a URL. A null string or any exception gives null.
    if (iUseCFS.isSelected()) {
      try {
        
        String loc = getCfsLocationString();
        if (loc != null) {
          url = resolveCfsLocationString(loc);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      try {
        url = iLocation.GetBG_TURL();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return url;
  }

  private String getCfsLocationString() throws Exception {
    // Uses iProvider without a null check, so it throws if SetDataProvider was never called.
    return GetResolver().GetLocation(iProvider.GetJobWrapper());
  }

  private BG_TURL resolveCfsLocationString(String loc) throws Exception {
    return GetResolver().ResolveLocation(loc, iProvider.GetJobWrapper());
  }

  /** Provide the server proxies to the location resolver */
  private class ServerProvider extends SN_TLocationResolver.SN_ILocationResolverSrvProvider {
    public CFS_TProxy GetCFSProxy() {
      return Finder.getConfigServer();
    }
    public T_TName GetTName() {
      return SJL_TLocationSelector.GetTName(false);
    }
    public J_TProxy GetJobProxy() {
      return Finder.getJobServer();
    }
    public CW_TProxy GetContainerProxy() {
      return Finder.getContainerServer();
    }
  }

  // ---------------------------------------------------------------------------------------------
  private class UseCfsActionHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (iUseCFS.isSelected()) {
        try {
          // Saved before the editor is cleared so that unchecking can bring it back.
          iHiddenURL = iLocation.GetBG_TURL();
        } catch (Exception exc) {
          exc.printStackTrace();
        }
        iLocation.setEnabled(false);
        // Clears the editor so it does not show a stale path while the resolver decides the
        // location.
        iLocation.update(null, null);
        iBShowLocation.setEnabled(true);
      } else {
        iLocation.setEnabled(true);
        // The saved URL is cleared after it is restored, so a later toggle cannot restore an old
        // value.
        if (iHiddenURL != null) {
          iLocation.update(iHiddenURL, null);
          iHiddenURL = null;
        }
        iBShowLocation.setEnabled(false);
      }
    }
  }
  
  private class ShowLocationHandler implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // Parents the dialog on the window that holds the button; windowForComponent returns null if
      // there is none.
      Window w = SwingUtilities.windowForComponent(iBShowLocation);
      new ShowLocationDialog(w).setVisible(true);
    }
  }

  private class ShowLocationDialog extends BG_TOptionDialog {
    public ShowLocationDialog(Window aParent) {
      super(aParent, Loc.translate("p.dlg.showloc"));
      build();
      // Passing null centres the dialog on the screen instead of over its parent.
      setLocationRelativeTo(null);
    }

    /**
     * @see javax.swing.JDialog#getPreferredSize()
     */
    public Dimension getPreferredSize() {
      return new Dimension(550, 250);
    }

    private void build() {
      String loc = "";
      try {
        // If this throws, loc keeps its initial empty value and the resolve step below still runs
        // with it.
        loc = getCfsLocationString();
      } catch (Throwable t) {
        t.printStackTrace();
        // Errors are shown to the user but the build continues, so the dialog still opens with
        // fallback texts.
        Msg.error(getOwner(), null, t);
      }
      
      BG_TURL url = null;
      if (loc != null) {
        try {
          url = resolveCfsLocationString(loc);
        } catch (Throwable t) {
          t.printStackTrace();
          Msg.error(getOwner(), null, t);
        }
      }

      SN_TModel smartName = new SN_TModel();
      smartName.SetTName(SJL_TLocationSelector.GetTName(false));
      SN_TLabel locStr = new SN_TLabel(smartName);
      // A null location string means no resolver location is available, so a prompt is shown in
      // its place.
      if (loc != null) {
        locStr.setText(loc);
      } else {
        locStr.setText(Loc.translate("p.lab.setcfs"));
      }
      SN_TLabel rslv = new SN_TLabel(null);
      if (url != null) {
        rslv.setText(url.toString2());
      } else {
        rslv.setText(Loc.translate("p.lab.locnotresolved"));
      }
      JLabel cfs  = new JLabel(Loc.translate("p.lab.locstr"));
      JLabel real = new JLabel(Loc.translate("p.lab.url"));
      // SmartNameTable turns a null array into an empty table, so a null loc still yields a valid
      // table.
      SmartNameTable smartNameTable =
        new SmartNameTable(SmartName.GetSmartNames(loc), iProvider.GetJobWrapper());
      BG_TScrollPane tableScPane = new BG_TScrollPane(smartNameTable);
      
      JPanel p = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(0, 0, 0, 0);
      c.gridx = 0;
      c.gridy = 0;
      // Captions sit in column 0 (trailing) and values in column 1 (leading), aligned on a shared
      // baseline.
      c.anchor = GridBagConstraints.BASELINE_TRAILING;
      p.add(cfs, c);
      c.gridy = 1;
      c.insets.top = 5;
      p.add(real, c);
      c.insets.top = 0;
      c.insets.left = 5;
      c.gridy = 0;
      c.gridx = 1;
      c.weightx = 1;
      c.anchor = GridBagConstraints.BASELINE_LEADING;
      p.add(locStr, c);
      c.insets.top = 5;
      c.gridy = 1;
      p.add(rslv,   c);
      
      c.insets.left   = 0;
      c.gridwidth  = 2;
      c.weighty    = 1;
      c.gridx   = 0;
      // Moves from row 1 to row 2, so the table sits under both label rows, spans both columns and
      // takes all extra height.
      c.gridy ++;
      c.fill    = GridBagConstraints.BOTH;
      c.insets.top  = 13;
      p.add(tableScPane,     c);
      
      setContent(p);
      getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
      getYesButton().setVisible(true);
      pack();
      // Locks the minimum to the packed size so the dialog cannot be shrunk below its initial
      // layout.
      setMinimumSize(getSize());
    }
  }

  /**
   * Lists each smart name with its value resolved against a template filled from the job; values
   * are resolved only when a cell is first asked for, then cached.
   */
  private class SmartNameTable extends BG_TTable {
    private T_TName iTName;
    private String[]  iSmartNames;
    private String[]  iResolved;
    
    public SmartNameTable(String[] aSmartNames, J_TJobWrapper aWrapper) {
      if (aSmartNames == null) {
        iSmartNames = new String[0];
      } else {
        iSmartNames = aSmartNames;
      }
      // Parallel to iSmartNames; a null entry means that row has not been resolved yet.
      iResolved  = new String[iSmartNames.length];
      setModel(new SmartNameTableModel());
      iTName = SJL_TLocationSelector.GetTName(false);
      // FillTemplate is called on the same iTName instance that getValueAt later resolves against,
      // so it must run before any cell is shown.
      aWrapper.FillTemplate(iTName);
      getColumnModel().getColumn(0).setCellRenderer(
          new SN_TTableCellRenderer(new SN_TModel(iTName)));
      getColumnModel().getColumn(1).setCellRenderer(new BG_TDefaultTableCellRenderer());
    }
      
    
    /** Table model for the smart names and their resolved values */
    private class SmartNameTableModel extends AbstractTableModel {
      public int getRowCount() {
        return iSmartNames.length;
      }

      public Object getValueAt(int aRow, int aCol) {
        Object value = null;
        switch (aCol) {
        case 0: // smart name
          value = iSmartNames[aRow];
          break;
        case 1: // resolved
          // Resolves once per row and caches the result; a row whose value resolves to null is
          // resolved again on every call.
          if (iResolved[aRow] == null) {
            iResolved[aRow] = iTName.Resolve(iSmartNames[aRow]);
          }
          value = iResolved[aRow];
          break;
        // Columns other than 0 and 1 yield null.
        default:
          ;
        }
        return value;
      }

      public String getColumnName(int aCol) {
        String name = null;
        switch (aCol) {
        case 0: // smart name
          name = Loc.translate("p.col.sn");
          break;
        case 1: // resolved
          name = Loc.translate("p.col.val");
          break;
        default:
          ;
        }
        return name;
      }

      public int getColumnCount() {
        // Must match the two cases handled in getValueAt and getColumnName.
        return 2;
      }
    }
  }
}
