/*
 * Swing panel that edits one device's rip dispatcher, queue and merge settings held in a BG_TTree,
 * and can synchronize them with the running dispatcher through the config server. Build lays out
 * General, Queue, Merge and an optional JDF tab as one card of a CardLayout, whose other card is a
 * title panel or a panel the caller passes in. Tree2GUI copies tree values into the fields, and
 * GUI2Tree compares the fields with the tree, writes them back and may broadcast a queue-settings
 * event; margin and gap are shown in mm, mil or inch while the tree keeps mm times 10000. The
 * synchronize button reads the model name and kernel version from the config server, checks them
 * against the device class and records the outcome in iVersionMisMatch, which GUI2Tree consults.
 * getCurrentNode must have stored the device node before synchronizing or before saving a changed
 * merge algorithm.
 */
package com.ralletor.bg.core.expose.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Subclasses reach the protected editors, index constants, Build and the kernel-version methods,
 * and can override update, which the synchronize action calls after its class check passes.
 */
public class CFS_TFripPanel extends JPanel implements BG_IFreeable
{
  
  // handling for CardLayout
  final String sRootPanel = "R";
  /**
   * Card names for the CardLayout installed in Build: the root panel is added under the first name
   * and the tabbed content under this one, so CardLayout.show with either name switches between
   * them.
   */
  final String sInstPanel = "I";
  
  /**
   * Client-property key under which RecallMergeAlgos stores the key-to-label Hashtable on the
   * algorithm combo; the MAR renderer reads it back with the same key.
   */
  private final String sRendererInfo = "_RI_";
  /**
   * Algorithm keys compared with the selected combo item: this one shows gap, min fill and
   * roll-fed controls and defaults margin and gap to 5 mm, the next one hides them and zeroes
   * margin and gap (see MergeAlgoListener).
   */
  private final String sMerge = "com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme";
  private final String sNoMerge = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
  /**
   * Lowest kernel version accepted by the synchronize check, compared with String.compareTo, so
   * the order is lexicographic: "v065" sorts below and fails, "v100" sorts above and passes. Also
   * the starting value of iKernelVersion.
   */
  private final String sAllowedKernelVersion = "v070";
  
  /**
   * Prefix for caption keys passed to Loc.translate, e.g. sLocPrefix1 + "Type" gives
   * "cfsfrip.caption.Type".
   */
  protected static final String sLocPrefix1 = "cfsfrip.caption.";
  
  /**
   * Tree factor for margin and gap: the tree holds millimetres times 10000, so 5 mm is stored as
   * 50000 and shown again as 5.0 by T2GBG_TUInt32.
   */
  private final int sScale1 = 10000;
  private final String sScale1Unit = "mm";
  private final String sScale3Unit ="mil"; 
  private final String sScale4Unit ="inch" ;
  /**
   * Tree factor for the cache timeout: T2GInteger divides by it for display (30000 shows as 30,
   * and 30500 also as 30 because of integer division) and G2TInteger multiplies back.
   */
  private final int sScale2 = 1000;
  private final String sScale2Unit = "sec";
      
  // indices into iGUIFields
  private final byte sRipDispatcherRipNodeName = 0;
  /**
   * Build configures editors by index ranges, so the order of these slots is part of the contract:
   * 4..9 get a maximum size, 0..5 a minimum size, 5..7 are integer-only and 5..9 are cast to
   * BG_TNumericTextField. Moving a constant changes which editor receives which setting.
   */
  private final byte sQueueName = 1;
  private final byte sMergeParametersAlgorithm = 2;
  protected final byte sType = 3;
  private final byte sQueueJobLimit = 4;
  private final byte sRipDispatcherDigiPort = 5;
  private final byte sRipDispatcherCacheTimeOut = 6;  
  private final byte sMergeParametersMinFill = 7;
  private final byte sMergeParametersMargin = 8;
  private final byte sMergeParametersGap = 9;
  protected final byte sPerimeter = 10;
  protected final byte sPixelClock = 11;
  protected final byte sUnits = 12;  
  /**
   * Length of iGUIFields; it has to stay one above the highest index (12).
   */
  private final int sNbrGUIFields = 13;
  
  /**
   * Editors indexed by the constants above, recreated by each Build and read by the load, compare
   * and save methods through casts that must match the types Build stores.
   */
  protected JComponent[] iGUIFields;
  
  // Optimization
  protected JCheckBox    iOptimize;
  
  // misc
  protected JCheckBox iRollFed;
  /**
   * Tree node of the device being edited; its user object is the instance name used in
   * config-server paths. The synchronize action and an algorithm change in GUI2Tree dereference
   * it, and BGFree clears it.
   */
  protected CFS_TFrip iCurrentNode;
  /**
   * Created at declaration, so it already exists when a constructor calls Build, which adds the
   * tabs to it.
   */
  protected JTabbedPane iTabPane = new JTabbedPane();
  
  private  JLabel iMarLab;
  private  JLabel iGapLab;
  private  JLabel iMinFillLab;
  private  JLabel iGapUnit;
  private  JLabel iMinFillUnit;
  private  JLabel iRollFedLab;
  private  JButton iSynchronizeButton;
  /**
   * Created by Build only when iShowJDFPanel is true; each other use is guarded by the same flag.
   */
  private  CFS_TFripJDFPanel iJDFPanel;
  
  /**
   * Unit in which the margin and gap editors currently hold their numbers. Tree values are always
   * mm times sScale1, so every load, compare and save converts through this field, and
   * UnitsListener uses it as the unit to convert from.
   */
  private String curunit;
  /**
   * When false the Optimize checkbox is hidden and Rip/Optimize is neither loaded, compared nor
   * saved.
   */
  private boolean iShowOptimize;
  
  /**
   * Build reads it once to add the JDF tab; load, compare and save delegate to iJDFPanel only
   * while it is true.
   */
  private boolean iShowJDFPanel;
  
  /**
   * Shows the roll-fed checkbox and label; only the constructors with a roll-fed argument assign
   * it, the others leave it false. Visibility also depends on the selected algorithm.
   */
  private boolean iShowRollFed;
  
  // Multikernel 
  protected boolean iClassCheck = true;
  /**
   * Last kernel version read by setKernelVersion; null when the dispatcher was not checked or the
   * read failed.
   */
  protected String iKernelVersion;
  /**
   * Three states: null until Tree2GUI or a synchronize run decides it, then true for a kernel
   * version mismatch and false otherwise. GUI2Tree consults it only when the fields equal the
   * tree.
   */
  private Boolean iVersionMisMatch;


  /**
   * Assigned after Build by each constructor and replaceable through setModel.
   */
  protected CFS_TFripModel iModel;
  
  /**
   * Wraps the title in a small panel that becomes the root card. The flags are assigned before
   * Build because Build reads them once for visibility and the JDF tab; changing them afterwards
   * needs showOptimize or showRollFed.
   */
  public CFS_TFripPanel(String inTitle)
  {
    super();
    JPanel p = new JPanel();
    p.add(new JLabel(inTitle));
    
    // Optimize
    iShowOptimize = true;
    iShowJDFPanel = false;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(p);
    iModel = new CFS_TFripModel();
  }

  public CFS_TFripPanel(String inTitle, CFS_TFripModel inModel)
  {
    super();
    JPanel p = new JPanel();
    p.add(new JLabel(inTitle));
    
    // Optimize
    iShowOptimize = true;
    iShowJDFPanel = false;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(p);
    iModel = inModel;
  }

  // Optimize
  public CFS_TFripPanel(String inTitle, boolean inShowOptimize)
  {
    super();
    JPanel p = new JPanel();
    p.add(new JLabel(inTitle));
    
    // Optimize
    iShowOptimize = inShowOptimize;
    iShowJDFPanel = false;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(p);
    iModel = new CFS_TFripModel();
  }

  // Optimize
  public CFS_TFripPanel(String inTitle, boolean inShowOptimize, CFS_TFripModel inModel)
  {
    super();
    JPanel p = new JPanel();
    p.add(new JLabel(inTitle));
    
    // Optimize
    iShowOptimize = inShowOptimize;
    iShowJDFPanel = false;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(p);
    iModel = inModel;
  }

  public CFS_TFripPanel(String inTitle, boolean inShowOptimize, boolean inShowJDFPanel)
  {
    super();
    JPanel p = new JPanel();
    p.add(new JLabel(inTitle));
    
    // Optimize
    iShowOptimize = inShowOptimize;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(p);
    iModel = new CFS_TFripModel();
  }

  public CFS_TFripPanel(String inTitle, boolean inShowOptimize, boolean inShowJDFPanel, CFS_TFripModel inModel)
  {
    super();
    JPanel p = new JPanel();
    p.add(new JLabel(inTitle));
    
    iShowOptimize = inShowOptimize;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(p);
    iModel = inModel;
  }

  public CFS_TFripPanel(String inTitle, boolean inShowOptimize, boolean inShowJDFPanel, boolean inShowRollFed)
  {
    super();
    JPanel p = new JPanel();
    p.add(new JLabel(inTitle));
    
    iShowOptimize = inShowOptimize;
    iShowRollFed = inShowRollFed;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(p);
    iModel = new CFS_TFripModel();
  }

  public CFS_TFripPanel(String inTitle, boolean inShowOptimize, boolean inShowJDFPanel, boolean inShowRollFed, CFS_TFripModel inModel)
  {
    super();
    JPanel p = new JPanel();
    p.add(new JLabel(inTitle));
    
    iShowOptimize = inShowOptimize;
    iShowRollFed= inShowRollFed;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(p);
    iModel = inModel;
  }

  /**
   * Replaces the model only; the editors and tabs built earlier stay as they are.
   */
  public void setModel(CFS_TFripModel inModel)
  {
    iModel = inModel;
  }

  /**
   * Removes every ActionListener from the algorithm combo, the units combo and the synchronize
   * button and drops the node reference, so unit changes and the synchronize button no longer
   * reach this panel.
   */
  public void BGFree()
  {
    iCurrentNode = null;
    
    ActionListener[] alA = null;
    alA = ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).getActionListeners();
    for (int i = 0; i < alA.length; i++)
      ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).removeActionListener(alA[i]);

    ActionListener[] alB = null;
    alB = ((JComboBox)iGUIFields[sUnits]).getActionListeners();
    for (int i = 0; i < alB.length; i++)
      ((JComboBox)iGUIFields[sUnits]).removeActionListener(alB[i]);

    ActionListener[] alC = null;
    alC = iSynchronizeButton.getActionListeners();
    for (int i = 0; i < alC.length; i++)
      iSynchronizeButton.removeActionListener(alC[i]);    
  }
  
  /**
   * Variant where the caller supplies the root card itself instead of a title; otherwise it
   * behaves like the title constructors.
   */
  public CFS_TFripPanel(JPanel inPanel, CFS_TFripModel inModel)
  {
    super();
    
    // Optimize
    iShowOptimize = true;
    iShowJDFPanel = false;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(inPanel);
    iModel = inModel;
  }

  // Optimize
  public CFS_TFripPanel(JPanel inPanel, boolean inShowOptimize, CFS_TFripModel inModel)
  {
    super();
    
    // Optimize
    iShowOptimize = inShowOptimize;
    iShowJDFPanel = false;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(inPanel);
    iModel = inModel;
  }

  // Optimize
  public CFS_TFripPanel(JPanel inPanel, boolean inShowOptimize, boolean inShowJDFPanel, CFS_TFripModel inModel)
  {
    super();
    
    // Optimize
    iShowOptimize = inShowOptimize;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(inPanel);
    iModel = inModel;
  }
  
  public CFS_TFripPanel(JPanel inPanel, boolean inShowOptimze, boolean inShowJDFPanel, boolean inInsertRollFed, CFS_TFripModel inModel)
  {
    super();
    
    // Optimize
    iShowOptimize = inShowOptimze;
    iShowRollFed = inInsertRollFed;
    iKernelVersion = sAllowedKernelVersion;
    iVersionMisMatch = null;
    Build(inPanel);
    iModel = inModel;
  }
  
  /**
   * Rebuilds the whole component tree: creates and limits the editors, attaches their listeners,
   * lays out the tabs and installs the two cards, inRoot first. The tabs go into the existing
   * iTabPane.
   */
  protected void Build(JPanel inRoot)
  {
    // Clears the cards left by an earlier Build before they are added again.
    removeAll();
      
    GridBagLayout gridBagLayout;
    GridBagConstraints c;

    // Number of decimal digits of sScale1: round(log10(10000)) = 4.
    int scaleSize = (int) Math.round(Math.log(sScale1) / Math.log(10));

    // Fill components info
    iGUIFields = new JComponent[sNbrGUIFields];
    
    DecimalFormat df = new DecimalFormat();
    df.applyPattern("########0"); // whole numbers only
    
        // General
    iGUIFields[sRipDispatcherRipNodeName] = new JTextField(30);
    iGUIFields[sQueueName] = new JTextField(20);
    // The item listener is attached before RecallMergeAlgos fills the combo, so the first added
    // item, which Swing selects automatically, already triggers MergeAlgoListener.
    iGUIFields[sMergeParametersAlgorithm] = new JComboBox();
    ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).addItemListener(new MergeAlgoListener());
    iGUIFields[sType] = new JTextField(30);
    iGUIFields[sQueueJobLimit] = new JComboBox();
    // All numeric editors share one DecimalFormat without decimals.
    iGUIFields[sRipDispatcherDigiPort] = new BG_TNumericTextField(df);
    iGUIFields[sRipDispatcherCacheTimeOut] = new BG_TNumericTextField(df);
    
        // Merge
    iGUIFields[sMergeParametersMinFill] = new BG_TNumericTextField(df);
        iGUIFields[sMergeParametersMargin]     = new BG_TNumericTextField(df);
    iGUIFields[sMergeParametersGap]        = new BG_TNumericTextField(df);

    // Units on performed Tabs
    iGUIFields[sUnits] = new JComboBox();
    ((JComboBox)iGUIFields[sUnits]).addItem(sScale1Unit);      // mm by default
    ((JComboBox)iGUIFields[sUnits]).addItem(sScale3Unit);      // mil
    ((JComboBox)iGUIFields[sUnits]).addItem(sScale4Unit);      // inch
    ((JComboBox)iGUIFields[sUnits]).addActionListener(new UnitsListener());

    
    // JDF
    if(iShowJDFPanel)
      iJDFPanel = new CFS_TFripJDFPanel();
    
    // Editors start in mm. In the loops that follow, the index ranges rely on the constant order:
    // maximum size for 4..9, minimum size for 0..5, integer-only for 5..7 and an unlimited maximum
    // for 5..9, after which min fill is capped at 100 because it is a percentage.
    curunit = sScale1Unit;

    // Set max size for the job limit and the numeric fields
    for (int i = sQueueJobLimit;i <= sMergeParametersGap;i++)
      iGUIFields[i].setMaximumSize(iGUIFields[i].getPreferredSize());

    // set min sizes for fields in General tab (so that they wont rise to fill grid)
    for (int i = sRipDispatcherRipNodeName; i <= sRipDispatcherDigiPort; i++)
      iGUIFields[i].setMinimumSize(iGUIFields[i].getPreferredSize());

    // Integer-only fields
    for (int i = sRipDispatcherDigiPort; i <= sMergeParametersMinFill; i++)
      ( ( BG_TNumericTextField) iGUIFields[i]).setFloat(false);
    
    // Adjust the Max Value for all entry fields
    for (int i = sRipDispatcherDigiPort; i <= sMergeParametersGap; i++)
      ((BG_TNumericTextField)iGUIFields[i]).setMax(Double.MAX_VALUE);
    ((BG_TNumericTextField)iGUIFields[sMergeParametersMinFill]).setMax(100);

    // Disable editing of Type
    ((JTextField)iGUIFields[sType]).setEditable(false);

    ((JComboBox)iGUIFields[sMergeParametersAlgorithm]).setRenderer(new MAR());

    // Only 1 and 2 are offered, as BG_TUInt32 items; loading selects the stored object and saving
    // passes the selected item back.
    JComboBox ql = (JComboBox)iGUIFields[sQueueJobLimit];
    ql.removeAllItems();
    ql.addItem(new BG_TUInt32(1L));
    ql.addItem(new BG_TUInt32(2L));

    // General panel

    BG_TGridPanel generalPane = new BG_TGridPanel(3);
    // Row 0 holds the captions and row 1 the editors in the same columns, with the synchronize
    // button in a fourth column.
    generalPane.setBorder(new EmptyBorder(5, 5, 5, 5));

    // First line
    generalPane.add(0, 0, new JLabel(Loc.translate(sLocPrefix1 + "Type")), GridBagConstraints.EAST, 0);
    generalPane.add(1, 0, new JLabel(Loc.translate(sLocPrefix1 + "RipNode")), GridBagConstraints.EAST, 0);
    generalPane.add(2, 0, new JLabel(Loc.translate(sLocPrefix1 + "DigiPort")), GridBagConstraints.EAST, 0);
    
    // second line with Type, RipNode, Digi and button Synchrone
    generalPane.add(0, 1, iGUIFields[sType], GridBagConstraints.WEST, 0);
    generalPane.add(1, 1, iGUIFields[sRipDispatcherRipNodeName], GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    generalPane.add(2, 1, iGUIFields[sRipDispatcherDigiPort], GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    // Pressing it runs onActionPerformed through NodeButtonListener.
    iSynchronizeButton = new JButton(Loc.translate(sLocPrefix1 + "SynchronizewithRIP"));
    iSynchronizeButton.addActionListener(new NodeButtonListener());
    generalPane.add(3, 1, iSynchronizeButton, GridBagConstraints.WEST, 0);

    // Queue panel

    JPanel queuePane = new JPanel();    
    // One GridBagConstraints object is reused for every cell, so each cell inherits whatever the
    // previous one set; insets and weights carry over into later cells unless reset.
    gridBagLayout = new GridBagLayout();
    queuePane.setLayout(gridBagLayout);
    c = new GridBagConstraints();
    queuePane.setBorder(new EmptyBorder(5, 5, 5, 5));
    
    JLabel queueLabel = new JLabel(Loc.translate(sLocPrefix1 + "Queue"));
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    gridBagLayout.setConstraints(queueLabel, c);
    queuePane.add(queueLabel);

    c.gridy = 1;
    JLabel queueJobLimitLabel = new JLabel(Loc.translate(sLocPrefix1 + "QueueJobLimit"));
    gridBagLayout.setConstraints(queueJobLimitLabel, c);
    queuePane.add(queueJobLimitLabel);

    // Add Optimize Expose Sequence Option
    iOptimize = new JCheckBox("Optimize Expose Sequence");

    // Column 1 holds the editors; the weight of 10 lets the queue name widen with the panel.
    c.gridx = 1;
    c.gridy = 0;
    c.insets = new Insets(5, 5, 0, 5);
    c.weightx = 10.0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    gridBagLayout.setConstraints(iGUIFields[sQueueName], c);
    queuePane.add(iGUIFields[sQueueName]);
    c.gridx = 1;
    c.gridy = 1;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    gridBagLayout.setConstraints(iGUIFields[sQueueJobLimit], c);
    queuePane.add(iGUIFields[sQueueJobLimit]);

    // Add Optimize Expose Sequence Option
    c.gridx = 1;
    c.gridy = 2;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 5, 0, 5);
    c.weightx = 0.0;
    gridBagLayout.setConstraints(iOptimize, c);
    queuePane.add(iOptimize);
    // Hidden rather than left out, so the grid keeps its shape and showOptimize can reveal it
    // later.
    iOptimize.setVisible(iShowOptimize);

    // Add a filler to absorb extra space
    JLabel filler = new JLabel();
    // Placed below and right of the editors with the largest weights, so it absorbs spare space
    // and keeps the controls at the top left.
    c.gridx = 2;
    c.gridy = 3;
    c.weightx = 20.0;
    c.weighty = 10.0;
    c.fill = GridBagConstraints.BOTH;
    gridBagLayout.setConstraints(filler, c);
    queuePane.add(filler);

    // Merge panel

    BG_TGridPanel mergePane = new BG_TGridPanel(4);

    // Its visibility is decided here and later by MergeAlgoListener and showRollFed.
    iRollFed = new JCheckBox();

    mergePane.setBorder(new EmptyBorder(5, 5, 5, 5));

    // 1st line
    mergePane.add(0, 0, new JLabel(Loc.translate(sLocPrefix1 + "Merge")), GridBagConstraints.EAST, 0);
    mergePane.add(1, 0, new JLabel(Loc.translate(sLocPrefix1 + "Units")), GridBagConstraints.EAST, 0);
    mergePane.add(2, 0, new JLabel(Loc.translate(sLocPrefix1 + "Margin")), GridBagConstraints.EAST, 0);
    iGapLab =new JLabel(Loc.translate(sLocPrefix1 + "Gap"));
    mergePane.add(3, 0, iGapLab, GridBagConstraints.EAST, 0);
    iMinFillLab= new JLabel(Loc.translate(sLocPrefix1 + "MinFill"));
    mergePane.add(4, 0, iMinFillLab, GridBagConstraints.EAST, 0);

    //Roll Fed
    iRollFedLab = new JLabel(Loc.translate(sLocPrefix1 + "RollFed"));
    mergePane.add(5, 0, iRollFedLab, GridBagConstraints.EAST, 0);
    iRollFedLab.setVisible(iShowRollFed);
    
    // 2nd line
    mergePane.add(0, 1, iGUIFields[sMergeParametersAlgorithm], GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
    mergePane.add(1, 1, iGUIFields[sUnits], GridBagConstraints.EAST, 0);
    mergePane.add(2, 1, iGUIFields[sMergeParametersMargin], GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
    mergePane.add(3, 1, iGUIFields[sMergeParametersGap], GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
    mergePane.add(4, 1, iGUIFields[sMergeParametersMinFill], GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL); 
    mergePane.add(5, 1, iRollFed, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
    iRollFed.setVisible(iShowRollFed);
 
    // Third line
    iMarLab=new JLabel("mm");
    mergePane.add(2, 2, iMarLab, GridBagConstraints.EAST, 0);
    iGapUnit =new JLabel("mm");
    mergePane.add(3,2, iGapUnit, GridBagConstraints.EAST, 0);

    // Min fill is always a percentage and does not follow the units combo.
    iMinFillUnit =new JLabel("%");
    mergePane.add(4,2, iMinFillUnit, GridBagConstraints.EAST, 0);


    // Tab pane
    iTabPane.add(Loc.translate(sLocPrefix1 + "General"), generalPane);
    iTabPane.add(Loc.translate(sLocPrefix1 + "Queue"), queuePane);
    iTabPane.add(Loc.translate(sLocPrefix1 + "Merge"), mergePane);
    if(iShowJDFPanel)
      iTabPane.add(Loc.translate(sLocPrefix1 + "JDF"), iJDFPanel);
    JPanel contentPane = new JPanel();
    contentPane.setLayout(new BorderLayout());
    contentPane.add("Center", iTabPane);

    // Panel

    setLayout(new CardLayout());
    // CardLayout shows the first card added, so the root panel stays visible until a caller
    // switches to the instance card.
    add(sRootPanel, inRoot);
    add(sInstPanel, contentPane);
  }
  
  /**
   * Stores the device node; call it before the synchronize button is used or before GUI2Tree saves
   * an algorithm change, since both dereference iCurrentNode.
   */
  void getCurrentNode(CFS_TFrip inCurrentNode)
  {
    iCurrentNode = inCurrentNode;
  }

  /**
   * Fills the algorithm combo with the keys of inHT in Hashtable enumeration order, which is
   * unsorted, and keeps inHT so the MAR renderer can show each key's value as its label.
   */
  void RecallMergeAlgos(Hashtable inHT)
  {
    JComboBox ml = (JComboBox)iGUIFields[sMergeParametersAlgorithm];
    // Stored before the items are added so the renderer finds the labels as soon as the first item
    // appears.
    ml.putClientProperty(sRendererInfo, inHT);
    // Re-adding auto-selects the first key and fires MergeAlgoListener, which resets margin and
    // gap when that key is one of the two known algorithms; stored values therefore have to be
    // loaded afterwards through Tree2GUI.
    ml.removeAllItems();
    for (Enumeration e = inHT.keys() ; e.hasMoreElements() ;)
    {
      ml.addItem(e.nextElement());
    }
  }
  
  /**
   * Loads every tab from inTree, then derives iVersionMisMatch from the Type text: a Type equal to
   * the localized wrong-version text, as the synchronize action writes it, marks a mismatch.
   */
  public void Tree2GUI(BG_TTree inTree)
  {
    Tree2GUIGeneral(inTree);
    Tree2GUIQueue(inTree);
    Tree2GuiMRG(inTree);
    if(iShowJDFPanel)
      iJDFPanel.Tree2GUIJDF(inTree);

    // Multikernel 
    if(((JTextField)iGUIFields[sType]).getText().equals(Loc.translate("cfsedt.message.wrongversion"))){
        iVersionMisMatch = (new Boolean(true));
    }else{
        iVersionMisMatch = (new Boolean(false));
    }

  }    
  
  /**
   * Node name and type are read as strings, digi port and cache timeout as Integer; a value of
   * another type makes its cast throw out of this method.
   */
  public  void Tree2GUIGeneral(BG_TTree inTree)
  {
    BG_TTree tt = inTree.GetChild("Rip/Dispatcher/RipNodeName",47);
    ((JTextField)iGUIFields[sRipDispatcherRipNodeName]).setText((String)tt.GetData());
    
    tt = inTree.GetChild("Rip/Dispatcher/Type",47);
    ((JTextField)iGUIFields[sType]).setText((String)tt.GetData());

    tt = inTree.GetChild("Rip/Dispatcher/DigiPortNumber",47);
    T2GInteger((BG_TNumericTextField)iGUIFields[sRipDispatcherDigiPort], tt, 1);
    
    tt = inTree.GetChild("Rip/Dispatcher/CacheTimeOut",47);
    // Shown divided by sScale2, e.g. 30000 becomes 30.
    T2GInteger((BG_TNumericTextField)iGUIFields[sRipDispatcherCacheTimeOut], tt, sScale2);
  }
  
  /**
   * Copies the queue name, selects the stored job limit and, when the checkbox is in use, loads
   * the Optimize flag.
   */
  public  void Tree2GUIQueue(BG_TTree inTree)
  {
    BG_TTree tt = inTree.GetChild("Queue",47);
    ((JTextField)iGUIFields[sQueueName]).setText((String)tt.GetData());

    tt = inTree.GetChild("QueueJobLimit",47);
    ((JComboBox)iGUIFields[sQueueJobLimit]).setSelectedItem((BG_TUInt32)tt.GetData());

    //Optimize
    if(iShowOptimize){
      try{
        // Any failure here, including a missing child or a non-Boolean value, falls into the catch
        // below.
        tt = inTree.GetChild("Rip/Optimize",47); 
        if( ( (Boolean) tt.GetData()).booleanValue())
          iOptimize.setSelected(true);
        else
          iOptimize.setSelected(false);
      }
      catch(Exception e) { // never saved !!
        // Creates Rip/Optimize as true and ticks the box, so merely loading a tree without the
        // entry adds it to that tree.
        tt = inTree.GetChild("Rip"); 
        tt.Add ("Optimize", new BG_TTree(new Boolean(true)));
        iOptimize.setSelected(true);
      }
    }
  }

  /**
   * Loads the merge tab. The algorithm is set first because, when the selection changes, it fires
   * MergeAlgoListener, which overwrites margin and gap with defaults; the stored values loaded
   * next replace them.
   */
  public void Tree2GuiMRG(BG_TTree inTree)
  {
    BG_TTree tt = inTree.GetChild("MergeParameters/Algorithm",47);
    JComboBox ml = (JComboBox)iGUIFields[sMergeParametersAlgorithm];
    String s = tt.GetData().toString();
    // The combo model accepts the string even when it is not among the items; MAR then shows the
    // raw string.
    ml.getModel().setSelectedItem(s);

    tt = inTree.GetChild("MergeParameters/Margin",47);
    // Tree units are shown in mm, e.g. 25000 gives 2.5; min fill uses scale 1 and shows the
    // integer as stored.
    T2GBG_TUInt32((BG_TNumericTextField)iGUIFields[sMergeParametersMargin], tt, sScale1);
    
    tt = inTree.GetChild("MergeParameters/Gap",47);
    T2GBG_TUInt32((BG_TNumericTextField)iGUIFields[sMergeParametersGap], tt, sScale1);
    
    tt = inTree.GetChild("MergeParameters/MinFill",47);
    T2GBG_TUInt32((BG_TNumericTextField)iGUIFields[sMergeParametersMinFill], tt, 1);
    
    // Affect unit to field
    curunit = sScale1Unit;
    // curunit is set to mm before the combo is reselected, so the ActionEvent that
    // setSelectedIndex fires finds no change in UnitsListener and the freshly loaded mm values are
    // not converted again.
    int sunit=0;  // 0 mm , 1 mil, 2 inch
    ((JComboBox)iGUIFields[sUnits]).setSelectedIndex(sunit);
    iGapUnit.setText(sScale1Unit);
    iMarLab.setText(sScale1Unit);
    
    
    // Roll fed
    tt = inTree.GetChild("MergeParameters/RollFed",47);
  
    // A missing or unreadable RollFed entry counts as "0"; any string other than "0" ticks the
    // box.
    String s_roll = "0";
    try
      {
        s_roll=tt.GetData().toString();
      }
    catch (Exception e)
      {
        // no roll fed value stored yet
        s_roll="0";
      }
     
    if (s_roll.equals("0"))
      {
	iRollFed.setSelected(false);
      }
    else
      {
	iRollFed.setSelected(true);
      }
  }
  
  // returns true when the GUI matches the tree on every tab
  private boolean isdataChanged(BG_TTree iconfig)
  {
    // Each check is written as call && same, so every tab is still checked after an earlier one
    // reports a difference.
    boolean same = isGeneralDataSame(iconfig);
    same = isQueueDataSame(iconfig) && same;
    same = isMrgDataSame(iconfig) && same;
    if(iShowJDFPanel)
      same = iJDFPanel.isJDFDataSame(iconfig) && same;
    
    return same;
    
  }
  /**
   * Type and rip node name are compared ignoring case, since GUI2TreeGeneral lowercases the node
   * name when storing it; the digi port is compared as an int.
   */
  private boolean isGeneralDataSame(BG_TTree iconfig)
  {
    JTextField iUI = ((JTextField)iGUIFields[sType]);
    BG_TTree iConfigTree = iconfig.GetChild("Rip/Dispatcher/Type",47);
    String stringcheckdata=iUI.getText();
    
    if(!iConfigTree.GetData().toString().toLowerCase().toString().equals(stringcheckdata.toLowerCase()))
      return false;
    
    iUI = ((JTextField)iGUIFields[sRipDispatcherRipNodeName]);
    iConfigTree = iconfig.GetChild("Rip/Dispatcher/RipNodeName",47);
     stringcheckdata=iUI.getText();
    
    if(!iConfigTree.GetData().toString().toLowerCase().toString().equals(stringcheckdata.toLowerCase()))
      return false;
    
    BG_TNumericTextField itextfield= ((BG_TNumericTextField) iGUIFields[ sRipDispatcherDigiPort]);
    
 
    iConfigTree = iconfig.GetChild("Rip/Dispatcher/DigiPortNumber",47);
   
    // The editor may hold any Number, while the tree value has to be an Integer, as G2TInteger
    // stores it.
    if(((Number) itextfield.getValue()).intValue() != ((Integer) iConfigTree.GetData()).intValue())
      return false;
    
    return true;
  }
  
  /**
   * Returns false at the first difference in queue name (ignoring case), job limit or Optimize
   * flag.
   */
  private boolean isQueueDataSame(BG_TTree iconfig)
  {
    JTextField iUI = ((JTextField)iGUIFields[sQueueName]);
    BG_TTree iConfigTree = iconfig.GetChild("Queue",47);
    String stringcheckdata=iUI.getText();
    
    if(!iConfigTree.GetData().toString().toLowerCase().toString().equals(stringcheckdata.toLowerCase()))
      return false;
    
    JComboBox icombo= ((JComboBox) iGUIFields[sQueueJobLimit]);
    
    iConfigTree = iconfig.GetChild("QueueJobLimit",47);
    BG_TUInt32 value1 = (BG_TUInt32)icombo.getSelectedItem();
    BG_TUInt32 value2 = (BG_TUInt32)iConfigTree.GetData();
    
    if(value1.intValue() != value2.intValue())
      return false;
    // A tree without Rip/Optimize counts as different, which lets GUI2Tree go on and save the
    // entry.
    if(iShowOptimize){
      try{
        iConfigTree = iconfig.GetChild("Rip/Optimize",47); 
        if(iOptimize.isSelected() != ((Boolean) iConfigTree.GetData()).booleanValue()) 
          return false;
        else
          return true;
      }
      catch(Exception e) { // no optimize entry in the tree yet
        return false;
      }
    }
    else{
      return true;
    }
  }
  
  /**
   * Compares algorithm key, margin and gap in tree units, min fill and roll-fed state, returning
   * false at the first difference.
   */
  private boolean isMrgDataSame(BG_TTree iconfig)
  {
    JComboBox icombo= ((JComboBox) iGUIFields[sMergeParametersAlgorithm]);
    BG_TTree iConfigTree = iconfig.GetChild("MergeParameters/Algorithm",47);
    icombo.getSelectedItem();
    String algoName = icombo.getSelectedItem().toString();
    
    // Exact, case-sensitive comparison of the selected key, whereas GUI2Tree decides on its
    // broadcast ignoring case.
    if(!algoName.equals(iConfigTree.GetData().toString()))
      return false;
    
    BG_TNumericTextField itextfield= ((BG_TNumericTextField) iGUIFields[sMergeParametersMargin]);
    iConfigTree = iconfig.GetChild("MergeParameters/Margin",47);
    
    int value1, value2, mmValue;
  
    // value converted to tree scale, rounded the same way GUI2TreeMrg stores it
    if(curunit.equals(sScale3Unit))
      {
	// Example: 20 mil gives 20 / 1000 * 25.4 * 10000 = 5080.
	mmValue = (int) Math.round(((Number) itextfield.getValue()).doubleValue()/1000*25.4*10000); //mil to mm
      }
    else if(curunit.equals(sScale4Unit))
      {
	// Example: 0.5 inch gives 0.5 * 25.4 * 10000 = 127000.
	mmValue = (int) Math.round(((Number) itextfield.getValue()).doubleValue() * 25.4 * 10000); //inch to mm
      }
    else
      mmValue = (int) Math.round(((Number) itextfield.getValue()).doubleValue() * 10000);
    
    
    // The displayed number is converted from the shown unit to tree units. Example: a shown 5 mm
    // gives 50000.
    value1 = mmValue;
    
    value2 = ((BG_TUInt32)iConfigTree.GetData()).intValue();
      
      
    if(value1 != value2)
     return false;


    itextfield= ((BG_TNumericTextField) iGUIFields[sMergeParametersGap]);
    iConfigTree = iconfig.GetChild("MergeParameters/Gap",47);
    if(curunit.equals(sScale3Unit))
      {
	mmValue = (int) Math.round(((Number) itextfield.getValue()).doubleValue()/1000*25.4*10000); //mil to mm
      }
    else if(curunit.equals(sScale4Unit))
      {
	mmValue = (int) Math.round(((Number) itextfield.getValue()).doubleValue() * 25.4 * 10000); //inch to mm
      }
    else
      mmValue = (int) Math.round(((Number) itextfield.getValue()).doubleValue() * 10000);

    value1 = mmValue;
 
    value2 = ((BG_TUInt32)iConfigTree.GetData()).intValue();

      
    if(value1 != value2)
      return false;

    itextfield= ((BG_TNumericTextField) iGUIFields[sMergeParametersMinFill]);
    iConfigTree = iconfig.GetChild("MergeParameters/MinFill",47);
    // Min fill is a plain percentage, compared without unit conversion.
    value1 = (int) (((Number) itextfield.getValue()).intValue());
    value2 = ((BG_TUInt32)iConfigTree.GetData()).intValue();
      
    if(value1!= value2)
      return false;


    // Roll fed
    try
      {
	// Checked must match "1" and unchecked "0"; a tree without the entry, or any failure reading
	// it, counts as equal.
	iConfigTree = iconfig.GetChild("MergeParameters/RollFed",47);
      	
	if(iRollFed.isSelected())
	  {
	    if(!iConfigTree.GetData().toString().equals("1"))
	      return false; 
	    else
	      return true;
	  }
	else
	  {
	    if(iConfigTree.GetData().toString().equals("0"))
	      return true;
	    else 
	      return false; 
	  }
      }
    catch (Exception e)
      {
	// trees without a roll fed value
	return true;
      }
  }
  
  /**
   * Writes all tabs into inTree and returns a message for the caller, or null. When the fields
   * equal the tree and iVersionMisMatch has been set, nothing is written and a version-mismatch or
   * tree-is-same text is returned. Otherwise each tab is saved, a queue-settings event is
   * broadcast when the algorithm changed, and the General tab's missing-info message is returned,
   * else the JDF result.
   */
  public String GUI2Tree(BG_TTree inTree)
  {
    String unitstate=null;
    String result = null;

    // for tab Dispatcher need to find Config is changed or not
    BG_TTree iConfig = inTree;
    // isdataChanged returns true when nothing differs, so this branch covers the unchanged case.
    if(isdataChanged(iConfig))
      {

	// With iVersionMisMatch still null the unchanged values are written back anyway.
	if(iVersionMisMatch != null){
	  if(iVersionMisMatch.booleanValue()){
	    return new String(Loc.translate("cfsedt.message.VERSIONMISMATCH"));
	  }
	  else{
	    return new String(Loc.translate("tree.is.same"));
	  }
	}
	
      }

    // find merge algortihm is changed or not
    String memeber=null;
    String newalgoname=null;
    // The stored algorithm is read before the save below overwrites it, so old and new can be
    // compared afterwards.
    BG_TTree iConfigTree = inTree.GetChild("MergeParameters/Algorithm",47);
    memeber = (String)iConfigTree.GetData();

    JComboBox icombo= ((JComboBox) iGUIFields[sMergeParametersAlgorithm]);
    Object newMergeUIvalue=icombo.getSelectedItem();
    newalgoname=(String)newMergeUIvalue;
 
    result = GUI2TreeGeneral(inTree);
    GUI2TreeQueue(inTree);
    GUI2TreeMrg(inTree);
    if(iShowJDFPanel)
      unitstate = iJDFPanel.GUI2TreeJDF(inTree);
    
   
    // The comparison ignores case. Node name and port for the message come from the config server,
    // not from the values just saved into inTree.
    if(!memeber.equalsIgnoreCase(newalgoname))
      {
	// Notify the dispatcher of the queue settings change
	CFS_TProxy cs = Finder.getConfigServer();
	String nodename = (String) iCurrentNode.getUserObject();
	String ripnodenamePath = "Devices/Instances/" + nodename + "/Rip/Dispatcher/RipNodeName";
	String digiPortNumberPath = "Devices/Instances/" + nodename + "/Rip/Dispatcher/DigiPortNumber";
	String ripnodename = "";
	Integer digiportnumber = new Integer(0);
	
	try
	  {
	    ripnodename = (String) cs.Get(ripnodenamePath);
	    digiportnumber = (Integer) cs.Get(digiPortNumberPath);
	    
	    Hashtable msg = new Hashtable(5);
	    msg.put("Type", "Dispatcher");
	    msg.put("Action", "QueueSettingsChange");
	    msg.put("DigiPortNumber", digiportnumber);
	    msg.put("RipNodeName", ripnodename);
	    msg.put("DeviceName", nodename);
	    
	    // The event broker host comes from the bg.server system property, defaulting to localhost;
	    // any failure in this block is printed and the save result is still returned.
	    String ebServer = System.getProperty("bg.server", "localhost");
	    EB_TSender ebSender = new EB_TSender(ebServer);
	    ebSender.Broadcast(msg);
	  }
        catch(Exception e)
	  {
            e.printStackTrace();
	  }
        
      }
    
    // A missing rip node message takes precedence over the JDF tab's message.
    if( result == null)
      return unitstate;
    return result;
  }

  /**
   * Returns the localized missing-info message when the rip node name is empty, though the empty
   * name is still written.
   */
  public String GUI2TreeGeneral(BG_TTree inTree)
  {
    String result = null;
    JTextField iUI = ((JTextField)iGUIFields[sRipDispatcherRipNodeName]);
    BG_TTree iConfigTree = inTree.GetChild("Rip/Dispatcher/RipNodeName",47);
    // Stored lowercased, which is why the comparison ignores case.
    String v = iUI.getText().toLowerCase();
    iConfigTree.SetData(v);
    if(v.length() <=0)
        result = Loc.translate("cfsedt.message.MISSINGINFO", Loc.translate(sLocPrefix1 + "RipNode"));

    iUI = ((JTextField)iGUIFields[sType]);
    iConfigTree = inTree.GetChild("Rip/Dispatcher/Type",47);
    v = iUI.getText();
    iConfigTree.SetData(v);

    iConfigTree = inTree.GetChild("Rip/Dispatcher/DigiPortNumber",47);
    G2TInteger((BG_TNumericTextField)iGUIFields[sRipDispatcherDigiPort], iConfigTree, 1);

    // The field value is multiplied by sScale2: 30 becomes 30000.
    iConfigTree = inTree.GetChild("Rip/Dispatcher/CacheTimeOut",47);
    G2TInteger((BG_TNumericTextField)iGUIFields[sRipDispatcherCacheTimeOut], iConfigTree, sScale2);
    return result;
  }
  
  /**
   * Saves the queue name unless empty, the job limit, and the Optimize flag when shown.
   */
  public void GUI2TreeQueue(BG_TTree inTree)
  {
    JTextField iUI = ((JTextField)iGUIFields[sQueueName]);
    BG_TTree iConfigTree = inTree.GetChild("Queue",47);
    
    if (((iUI.getText()).equals("")))
    {
      // An empty name is refused with a dialog and the field is put back to the stored name,
      // leaving the tree entry unchanged.
      Msg.error(this, Loc.translate("cfsfrip.message.EmptyQueueNameNotAllowed"));
      iUI.setText((String)iConfigTree.GetData());         // restore the previous value
    }
    else
      iConfigTree.SetData(iUI.getText());

    JComboBox icombo = ((JComboBox)iGUIFields[sQueueJobLimit]);
    iConfigTree = inTree.GetChild("QueueJobLimit",47);
  
    // The selected BG_TUInt32 item is passed to SetData as it is.
    iConfigTree.SetData(icombo.getSelectedItem());    

    //Optimize
    if(iShowOptimize){
      try{
        // When Rip/Optimize cannot be read or set, the catch adds it under Rip instead.
        iConfigTree = inTree.GetChild("Rip/Optimize",47); 
        Boolean bool = null;
        if(iOptimize.isSelected())
	        bool = new Boolean(true);
        else
	        bool = new Boolean(false);
        iConfigTree.SetData(bool);
      }
      catch(Exception e) { // never saved !!
        iConfigTree = inTree.GetChild("Rip"); 
        Boolean bool = null;
        if(iOptimize.isSelected())
	        bool = new Boolean(true);
        else
	        bool = new Boolean(false);
        iConfigTree.Add ("Optimize", new BG_TTree(bool));
      }
    }

  }

  // margin and gap are converted from the current unit to mm before storing
  public void GUI2TreeMrg(BG_TTree inTree)
  {
    // Saves the merge tab. After storing, the editors are switched back to the unit the user had
    // chosen, so the display looks unchanged.
    JComboBox icombo= ((JComboBox) iGUIFields[sMergeParametersAlgorithm]);
    BG_TTree iConfigTree = inTree.GetChild("MergeParameters/Algorithm",47);
    iConfigTree.SetData(icombo.getSelectedItem());    

    
    BG_TNumericTextField tf = (BG_TNumericTextField) iGUIFields[sMergeParametersMargin];
    iConfigTree =inTree.GetChild("MergeParameters/Margin",47);
  
    // Example: 20 mil becomes 20 / 1000 * 25.4 = 0.508 mm in the editor itself and is stored as
    // round(0.508 * 10000) = 5080.
    if(curunit.equals(sScale3Unit)) // mil
      {
	( (BG_TNumericTextField) tf).setValue(((Number) tf.getValue()).doubleValue()/1000*25.4);
      }
    else if (curunit.equals(sScale4Unit))
      {
	( (BG_TNumericTextField) tf).setValue(((Number) tf.getValue()).doubleValue()*25.4); 
      }

    G2TBG_TUInt32(tf, iConfigTree, sScale1);
    
    tf = (BG_TNumericTextField) iGUIFields[sMergeParametersGap];
    iConfigTree = inTree.GetChild("MergeParameters/Gap",47);
    
    if(curunit.equals(sScale3Unit)) // mil
      {
	( (BG_TNumericTextField) tf).setValue(((Number) tf.getValue()).doubleValue()/1000*25.4);
      }
    else if (curunit.equals(sScale4Unit))
      {
	( (BG_TNumericTextField) tf).setValue(((Number) tf.getValue()).doubleValue()*25.4); 
      }

    G2TBG_TUInt32(tf, iConfigTree, sScale1);
    
    // Min fill is stored unscaled, e.g. 80 stays 80.
    G2TBG_TUInt32((BG_TNumericTextField)iGUIFields[sMergeParametersMinFill], inTree.GetChild("MergeParameters/MinFill",47), 1);

    // Roll fed
    try
      {
        // Written as the strings "1" and "0"; when the entry cannot be reached nothing is stored.
        iConfigTree = inTree.GetChild("MergeParameters/RollFed",47);
        
        if(iRollFed.isSelected())
	  {
            iConfigTree.SetData("1");
	  }
        else
	  {
	    iConfigTree.SetData("0");
	  }
      }
    catch (Exception e)
      {
	// trees without a roll fed value
      }

    //return to default unit in the Tree
    String oldunit =curunit;
    // The editors now hold mm, so curunit says mm; reselecting the previous index fires an
    // ActionEvent even when the index is unchanged, and UnitsListener converts the mm values back,
    // e.g. 0.508 mm to 20 mil.
    curunit = sScale1Unit; // to make change from current unit to mm
    if (oldunit.equals(sScale1Unit))
      ((JComboBox)iGUIFields[sUnits]).setSelectedIndex(0);
    else if (oldunit.equals(sScale3Unit))
      ((JComboBox)iGUIFields[sUnits]).setSelectedIndex(1);
    else if (oldunit.equals(sScale4Unit))
      ((JComboBox)iGUIFields[sUnits]).setSelectedIndex(2);                      

    // For mm the listener changes nothing, so these lines alone keep the labels correct.
    iGapUnit.setText(oldunit);
    iMarLab.setText(oldunit);

  }


  /**
   * Only toggles visibility; Build is not run again.
   */
  public void showOptimize(boolean pShowOptimize){
    iShowOptimize = pShowOptimize;
    iOptimize.setVisible(iShowOptimize);
  }

  /**
   * Stores the flag but changes visibility only while sMerge is selected; for any other selection
   * the new flag takes effect when MergeAlgoListener next runs for sMerge.
   */
  public void showRollFed(boolean pShowRollFed){
    iShowRollFed = pShowRollFed;

    String strMrg = (String)((JComboBox)iGUIFields[sMergeParametersAlgorithm]).getSelectedItem();
    if(strMrg == null)
      return;
    if (strMrg.equals(sMerge))
      {
	iRollFed.setVisible(iShowRollFed);
	iRollFedLab.setVisible(iShowRollFed);
      }
  }
  
  
  
  /**
   * Shows a BG_TUInt32 tree value: as an int when scale is 1 or less, otherwise as a double
   * quotient, e.g. 50000 / 10000 = 5.0.
   */
  public static final void T2GBG_TUInt32(BG_TNumericTextField g, BG_TTree t, int scale)
  {
    if (scale <= 1)
		g.setValue(((BG_TUInt32)t.GetData()).intValue());
    else
		g.setValue(((BG_TUInt32)t.GetData()).doubleValue()/scale);
  }
  
  /**
   * Same for Integer values, but the scaled case uses integer division, so 30500 / 1000 shows as
   * 30.
   */
  private static final void T2GInteger(BG_TNumericTextField g, BG_TTree t, int scale)
  {
    if (scale <= 1)
      g.setValue(((Integer)t.GetData()).intValue());
    else
      g.setValue(new Integer(((Integer)t.GetData()).intValue()/scale));
  }
  
  /**
   * Overload with a double scale; the calls in this class pass int values and resolve to the int
   * overload. Both write into the BG_TUInt32 already in the tree rather than replacing it, and
   * print any exception instead of rethrowing.
   */
  public static final void G2TBG_TUInt32(BG_TNumericTextField g, BG_TTree t, double scale)
  {
    try
	  {
		( (BG_TUInt32)t.GetData()).setValue((int)Math.round((((Number) g.getValue()).doubleValue()*scale)));
	  } catch (Exception e)
	    {
		e.printStackTrace();
	    }    
  }


  /**
   * Stores round(field value * scale), e.g. 2.5 mm * 10000 = 25000.
   */
  public static final void G2TBG_TUInt32(BG_TNumericTextField g, BG_TTree t, int scale)
  {
    try
      {
	( (BG_TUInt32)t.GetData()).setValue((int)Math.round(((Number) g.getValue()).doubleValue()*scale));
      } 
    catch (Exception e)
      {
 	e.printStackTrace();
      }    
  }

  
  /**
   * Replaces the tree value with a new Integer: the field's int value, times scale when scale
   * exceeds 1 (30 gives 30000). Any fraction is dropped before scaling.
   */
  private static final void G2TInteger(BG_TNumericTextField g, BG_TTree t, int scale)
  {
    try
      {
	if (scale <= 1)
	  t.SetData(new Integer(((Number) g.getValue()).intValue()));
	else
	  t.SetData(new Integer(((Number) g.getValue()).intValue()*scale));
      } 
    catch (Exception e)
      {
	e.printStackTrace();
      }
  }
  
  /**
   * The label sits in a GridBagLayout with default constraints, which centres it in the panel.
   */
  public static JPanel CreatePanelWithCenteredImage(String inFileName)
  {
    GridBagLayout gridBagLayout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    JPanel p = new JPanel(gridBagLayout);
    BG_TImageIcon icon = new BG_TImageIcon(inFileName);
    
    JLabel label = new JLabel();
    gridBagLayout.setConstraints(label, c);
    p.add(label);
    label.setIcon(icon);
    return p;
  }

  /**
   * Empty hook that the synchronize action calls with the node name after the class check passes.
   */
  public void update(String inDeviceClassName){

  }

  /**
   * Returns the rip's identification string, a localized unknown-type text, or the wrong-version
   * text when the dispatcher reports a bad kernel version. It polls before reading and blocks the
   * calling thread for up to about ten seconds.
   */
  private String GetModelName(String nodename, CFS_TProxy cs)
  {
    String ripnodenamePath = "Devices/Instances/" + nodename + "/Rip/Config/FastRip/Identification";

    String modelinformation = Loc.translate("cfsfrip.message.unknownplsyn");
    int index = 0;


    // wait up to about ten seconds until the dispatcher has been checked

    try
      {
	// Up to ten rounds: each reads IsDispatcherChecked and, while it is not "true", spins for just
	// over one second before asking again.
	do
	  { 
	    
	    if( cs.Get("Devices/Instances/" + nodename + "/Rip/Config/FlexRipControl/IsDispatcherChecked").toString().toLowerCase().equals("true")){
	      break; // wait for out side
	    }
	    else{
	      // Busy wait measured with Date, keeping the thread occupied for the whole second.
	      Date start = new Date();
	      boolean findForSec = true;
	      while(findForSec){
		Date end = new Date();
		long findSec=end.getTime() - start.getTime();
		if(findSec > 1000 )
		  findForSec = false; // break for async
 	      }

	    }
	    index++;
	  }
	while (index < 10);
	
	// After the wait the flag is read again; only a checked and running dispatcher yields the
	// identification, otherwise an error dialog is shown and the unknown text returned.
	if(cs.Get("Devices/Instances/" + nodename + "/Rip/Config/FlexRipControl/IsDispatcherChecked").toString().toLowerCase().equals("true")){
	  if(cs.Get("Devices/Instances/" + nodename + "/Rip/Config/FlexRipControl/IsDispatcherRunning").toString().toLowerCase().equals("true")){
            modelinformation = cs.Get(ripnodenamePath).toString();
	  }
	  else{
	    Msg.error(this,"cfsedt.message.DISPATCHER_ERROR");
	  }
	}
	else{
	  Msg.error(this,"cfsedt.message.DISPATCHER_ERROR");

	}
      }


    catch (BG_EException e)
      {
        e.printStackTrace();

        // Dispatcher exceptions are told apart by subclass name; their data Hashtable carries node
        // name and port.
        if (e.GetSubClassName().equals("CFS_EDispatcherNotRunning")){
          Hashtable data = (Hashtable)(e.GetData());
          String rname = (String)data.get("RipNodeName");
          String digi = (String)data.get("InfoPortNumber");
	  Msg.error(this, "cfsedt.message.DISPATCHER_ERROR");
	}     
        else if(e.GetSubClassName().equals("CFS_EDispatcherErrorConfig")){
          Hashtable data = (Hashtable)(e.GetData());
          String rname = (String)data.get("RipNodeName");
          String digi = (String)data.get("InfoPortNumber");
          // Only this error code changes the result, to the wrong-version text that
          // onActionPerformed and Tree2GUI recognise.
          if(data.get("ErrorCode").toString().equals("flexripplugin.badkernelversion")){
            Msg.error(this,"cfsedt.message.VERSIONMISMATCH");
            modelinformation = new String(Loc.translate("cfsedt.message.wrongversion"));
          }
          else if( data.get("ErrorCode").toString().equals("flexproofplugin.nodatatreefound")){ 
            Msg.error(this,"cfsedt.message.FLEXPROOF_CONFIGURATION_ERROR",data.get("ErrorParams"));
          }
        }
	else
	  {
            // construction the modelname
            String ModelName = "Devices/Instances/" + nodename
              + "/Rip/Config/Recorder/ModelName";
            // For any other subclass the recorder model name is tried as the result instead.
            try
	      {
	        modelinformation = (String) cs.Get(ModelName);
	      }
            catch (Exception ex2)
	      {
		ex2.printStackTrace();
	      }    
	  }
      }
    catch (Exception e)
      {
	e.printStackTrace();
      }
    
    return modelinformation;
  }


  
  // Delete all Flex Rip caches
  private void FlushCaches(String nodename, CFS_TProxy cs)
  {
    // Reads the FlushCaches path; the returned value is not used and failures are only printed.
    String flushCaches = "Devices/Instances/" + nodename + "/Rip/Config/FlexRipControl/FlushCaches";

    try
      {
	cs.Get(flushCaches);
      } 
    catch (Exception e)
      {
	e.printStackTrace();
      }    
  }


  
  /**
   * Synchronize action: validates node name and port, flushes caches, reads the model name, checks
   * it against the device class's RipType list and the kernel version, and sets Type and
   * iVersionMisMatch. Each return restores the default cursor. It runs from the button listener,
   * so the event thread is blocked during the config-server waits.
   */
  protected void onActionPerformed()
  {
    
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    CFS_TProxy cs = Finder.getConfigServer();
    
    JTextField field = ((JTextField)iGUIFields[sRipDispatcherRipNodeName]);
    JTextField Digiportfield= ((JTextField)iGUIFields[sRipDispatcherDigiPort]);
    
    // Compares raw texts: an empty node name or a port typed as "0" ends the action with a
    // warning.
    if (field.getText().equals("") || Digiportfield.getText().equals("0"))
      {
	Msg.warning(this,"cfsedt.message.SYNCHRONIZE_ERROR");
	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    else
      {
	String nodename = (String) iCurrentNode.getUserObject();
	// Caches are flushed and the node consolidated before the model name is read.
	FlushCaches(nodename,cs);

	try{
	  iCurrentNode.Consolidate();
          }
	catch(RuntimeException ex) {
	  ex.printStackTrace();
	}
	catch(Exception ex) {
	  ex.printStackTrace();
	}

	
	String modelinformation = "" ;

	modelinformation = GetModelName(nodename, cs);
	JTextField Typefield= ((JTextField)iGUIFields[sType]);
      

	// Unknown and wrong-version results are shown in Type and end the action without the class
	// check; iVersionMisMatch keeps its value.
	if (modelinformation.equals(Loc.translate("cfsfrip.message.unknownplsyn")))
	  {
	    ((JTextField)iGUIFields[sType]).setText(Loc.translate("cfsfrip.message.unknownplsyn"));
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    return;
	  }

	// Multikernel ----------
	if (modelinformation.equals(Loc.translate("cfsedt.message.wrongversion"))){
	  ((JTextField)iGUIFields[sType]).setText(Loc.translate("cfsedt.message.wrongversion"));
	  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	  return;
	  }                                                                           
	// End Multikernel--------

	Typefield.setText(modelinformation);
	try{
	  // Consolidated again once Type holds the model name.
	  iCurrentNode.Consolidate();
          }
	catch(RuntimeException ex) {
	  ex.printStackTrace();
	}
	catch(Exception ex) {
	  ex.printStackTrace();
	}


	// The device class name selects Devices/Classes/<class>/RipType on the config server.
	String className = iCurrentNode.GetDeviceClass();

	// Match the model against the RipType entries of the device class.
	// "NOT x" entries exclude models containing x; entries with several
	// words need all words in the model; single words must prefix it.
	boolean classMatches = false;
	boolean notExcluded = true;
	String model = modelinformation.toLowerCase();
	try
	  {
	    // A failure reading the list ends the action with the cursor restored and Type already
	    // showing the model name.
	    Enumeration types = ((BG_TList) cs.Get("Devices/Classes/" + className + "/RipType")).elements();
	    while (types.hasMoreElements())
	      {
		String ripType = (String) types.nextElement();
		// Exclusion checks stop after the first hit; substring(4) drops "NOT " including the
		// space, so "NOT lite" looks for "lite".
		if (ripType.startsWith("NOT") && notExcluded)
		  {
		    if (model.indexOf(ripType.substring(4)) != -1)
		      notExcluded = false;
		    continue;
		  }
		// The model is lowercased but the entries are not, so only lowercase entries can match.
		String word = ripType;
		int space = ripType.indexOf(" ");
		if (space == -1)
		  {
		    if (model.startsWith(ripType))
		      classMatches = true;
		    // One hard-coded pair undoes the match for a model that begins with the longer prefix,
		    // which the shorter entry would otherwise match.
		    if (model.startsWith("flexripbi") && ripType.equalsIgnoreCase("flexripb"))
		      classMatches = false;
		    continue;
		  }
		// Splits on spaces and counts words found anywhere in the model. Example: entry "abc pro"
		// against model "abc 5 pro" finds both words, wordCount 2 equals foundCount 2, so the
		// class matches.
		int wordCount = 0;
		int foundCount = 0;
		while (space != -1)
		  {
		    space = ripType.indexOf(" ");
		    wordCount++;
		    if (space != -1)
		      word = ripType.substring(0, space);
		    if (space != -1)
		      ripType = ripType.substring(space + 1);
		    if (model.indexOf(word) != -1)
		      foundCount++;
		    word = ripType;
		  }
		if (wordCount == foundCount)
		  classMatches = true;
	      }
	  }
	catch (Exception e)
	  {
	    e.printStackTrace();
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    return;
	  }

	// A failed match or an exclusion writes the unknown text as Type on the config server and
	// warns; iVersionMisMatch is not changed.
	if (!classMatches || !notExcluded)
	  {
	    ((JTextField)iGUIFields[sType]).setText(Loc.translate("cfsfrip.message.unknownplsyn"));
            
	    try
	      {
		cs.SetAt("Devices/Instances/" +nodename + "/Rip/Dispatcher/Type",
			 Loc.translate("cfsfrip.message.unknownplsyn")
			 );
	      } 
	    catch (Exception e)
	      {
		e.printStackTrace();
	      }    
	    Msg.warning(this,"cfsedt.message.CLASSCHECK_ERROR");
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    return;
	  }

	update(nodename);
        
	        
	// check version support
	setKernelVersion();
	try{
	  // A null iKernelVersion, left by setKernelVersion when the dispatcher was not checked, makes
	  // compareTo throw and lands in the catch below, which also counts as a mismatch.
	  if(iKernelVersion.compareTo(sAllowedKernelVersion)< 0){
	    // wrong version
	    ((JTextField)iGUIFields[sType]).setText(Loc.translate("cfsedt.message.wrongversion"));
	    // store the wrong version as type and reload the device
	    try{
	      String instname = "Devices/Instances/" +nodename + "/Rip/Dispatcher/Type";
	      String wrongversionstring = Loc.translate("cfsedt.message.wrongversion");
	      cs.SetAt(instname,wrongversionstring);
	      // The wrong-version Type is written first so the reloaded tree carries it.
	      iCurrentNode.FetchTree(nodename, cs); // reload device
	      }
	    catch (Exception e)
	      {
		e.printStackTrace();
	      }    
	    Msg.error(this,"cfsedt.message.VERSIONMISMATCH");
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            iVersionMisMatch=new Boolean(true);
	    return;
	                    
	  }
	}
	catch (Exception e)
          {
	    // no correct value
	    Msg.warning(this,"cfsedt.message.DISPATCHER_ERROR");
	    // Any failure in the version check is reported as a dispatcher error and treated as a
	    // mismatch.
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    iVersionMisMatch=new Boolean(true);
	    return;
	                    
	  }
	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	 // Only a fully passing run clears the mismatch flag, which lets GUI2Tree report an unchanged
	 // tree.
	 iVersionMisMatch=new Boolean(false);
      }
    
  }

  // reads the kernel version of the current node from the config server
  protected void setKernelVersion(){
    // Same ten-round wait as GetModelName, then: checked and running gives the server's
    // KernelVersion, checked but not running gives sAllowedKernelVersion, not checked or any
    // exception gives null.
    try{
      CFS_TProxy cs = Finder.getConfigServer();
      
      int index = 0;
      do
	{ 
	  
	  if( cs.Get("Devices/Instances/" + iCurrentNode.getUserObject().toString() + "/Rip/Config/FlexRipControl/IsDispatcherChecked").toString().toLowerCase().equals("true")){
	    break; // wait for out side
            }
	  else{
             Date start = new Date();
             boolean findForSec = true;
             while(findForSec){
	      Date end = new Date();
	      long findSec=end.getTime() - start.getTime();
	      if(findSec > 1000 )
	        findForSec = false; // break for async
               }
            }
          index++;
        }
        while (index < 10);
        if(cs.Get("Devices/Instances/" + iCurrentNode.getUserObject().toString() + "/Rip/Config/FlexRipControl/IsDispatcherChecked").toString().toLowerCase().equals("true")){
	  if(cs.Get("Devices/Instances/" + iCurrentNode.getUserObject().toString() + "/Rip/Config/FlexRipControl/IsDispatcherRunning").toString().toLowerCase().equals("true")){
            iKernelVersion = cs.Get("Devices/Instances/" + iCurrentNode.getUserObject().toString() + "/Rip/Config/FastRip/KernelVersion").toString();
  	  }
	  else{
	    iKernelVersion = sAllowedKernelVersion;
	  }
        }
        else{
          iKernelVersion = null;
        }
      }
    catch(Exception e){
      iKernelVersion = null;
      }
  }

  // get kernel version information
  
  protected String getKernelVersion(){
    // Refreshes from the server, with the same wait, before returning.
    setKernelVersion();
    return iKernelVersion;
  }
  

  protected JTabbedPane getTabPane(){
    return iTabPane;
  }
  
  /**
   * Converts the margin and gap numbers from curunit to the newly picked unit, then makes curunit
   * and the labels follow. Picking the unit already in curunit changes nothing, which Tree2GuiMRG
   * relies on, while GUI2TreeMrg and MergeAlgoListener set curunit to mm first to force a
   * conversion.
   */
  private class UnitsListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      String value = new String(((JComboBox)iGUIFields[sUnits]).getSelectedItem().toString());
      BG_TNumericTextField t = (BG_TNumericTextField) iGUIFields[sMergeParametersMargin];
      BG_TNumericTextField q = (BG_TNumericTextField) iGUIFields[sMergeParametersGap];
      
    
      if(value.equals(sScale1Unit) &&  curunit.equals(value) == false)
	{
	  if(curunit.equals(sScale3Unit)) // mil
	    {
	      // mil to mm: 20 / 1000 * 25.4 = 0.508.
	      t.setValue(((Number) t.getValue()).floatValue()/1000*25.4);
	      q.setValue(((Number) q.getValue()).floatValue()/1000*25.4);	      
	    }
	  else if (curunit.equals(sScale4Unit))
	    {
	      t.setValue(((Number) t.getValue()).floatValue()*25.4); 
	      q.setValue(((Number) q.getValue()).floatValue()*25.4);
	    }
	  curunit = sScale1Unit;
	  iGapUnit.setText(sScale1Unit);
	  iMarLab.setText(sScale1Unit);

	}
      else if(value.equals(sScale3Unit) && curunit.equals(value) == false) //mil
	{
	  if(curunit.equals(sScale1Unit)) // mm
	    {
	      // mm to mil: 1 * 1000 / 25.4 is about 39.37.
	      t.setValue(((Number) t.getValue()).floatValue()*1000/25.4);
	      q.setValue(((Number) q.getValue()).floatValue()*1000/25.4);	      
	    }
	  else if (curunit.equals(sScale4Unit))
	    { 
	      // inch to mil is a factor of 1000: 0.5 inch gives 500 mil.
	      t.setValue(((Number) t.getValue()).floatValue()*1000); 
	      q.setValue(((Number) q.getValue()).floatValue()*1000);

	    }
	  curunit = sScale3Unit;
	  iGapUnit.setText(sScale3Unit);
	  iMarLab.setText(sScale3Unit);
	  
	}
      else if (value.equals(sScale4Unit) && curunit.equals(value) == false) //inch
	{
	  if(curunit.equals(sScale1Unit)) // mm
	    {
	      // mm to inch: 25.4 mm gives 1 inch.
	      t.setValue(((Number) t.getValue()).floatValue()/25.4);
	      q.setValue(((Number) q.getValue()).floatValue()/25.4);
	    }
	  else if(curunit.equals(sScale3Unit))
	    { 
	      t.setValue(((Number) t.getValue()).floatValue()/1000); 
	      q.setValue(((Number) q.getValue()).floatValue()/1000); 

	    }
	  curunit = sScale4Unit;
	  iGapUnit.setText(sScale4Unit);
	  iMarLab.setText(sScale4Unit);
	}  
    }
  }
  
  /**
   * Forwards the synchronize button to the outer panel.
   */
  private class NodeButtonListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
        CFS_TFripPanel.this.onActionPerformed();
    }
  }

  /**
   * Renderer for the algorithm combo: shows the label RecallMergeAlgos stored for each key, in the
   * combo colours from UIManager, or the key itself when no label exists; a null item shows empty
   * text.
   */
  private class MAR extends JLabel implements ListCellRenderer
  {
    public Component getListCellRendererComponent(JList list, Object value, 
						  int index, boolean isSelected, boolean cellHasFocus)
    {
      setOpaque(true);
      if (value == null)
        setText("");
      else
      {
        if (isSelected)
        {
          setBackground(UIManager.getColor("ComboBox.selectionBackground"));
          setForeground(UIManager.getColor("ComboBox.selectionForeground"));
        }
        else
        {
          setBackground(UIManager.getColor("ComboBox.background"));
          setForeground(UIManager.getColor("ComboBox.foreground"));
        }
        String s = null;
        // Read through the client property on every paint, so a later RecallMergeAlgos call
        // changes the labels without replacing the renderer.
        Hashtable hl = (Hashtable)(CFS_TFripPanel.this.iGUIFields[CFS_TFripPanel.this.sMergeParametersAlgorithm].getClientProperty(CFS_TFripPanel.this.sRendererInfo)); 
        if (hl != null)
          s = (String)hl.get((String)value);
        setText(s != null ? s : (String)value);
      }
      return this;
    }

  }

  /**
   * Runs on each item event of the algorithm combo, so one change of selection runs it twice
   * (deselect and select); the body reads the current selection and gives the same result both
   * times.
   */
  private class MergeAlgoListener implements ItemListener {
    public void itemStateChanged(ItemEvent e)
    {
      String strMrg = (String)((JComboBox)iGUIFields[sMergeParametersAlgorithm]).getSelectedItem();
      if(strMrg == null)
        return;
      // Margin and gap are set to 5 as mm values; the unit reselect at the end converts them into
      // the shown unit, e.g. 5 mm to about 0.197 inch.
      if (strMrg.equals(sMerge))
	{
	  ((BG_TNumericTextField)iGUIFields[sMergeParametersMargin]).setValue(5);
	  ((BG_TNumericTextField)iGUIFields[sMergeParametersGap]).setValue(5);
	  iGapLab.setVisible(true);
	  iGUIFields[sMergeParametersGap].setVisible(true);
	  iGapUnit.setVisible(true);
	  iMinFillLab.setVisible(true);
	  iGUIFields[sMergeParametersMinFill].setVisible(true);
	  iMinFillUnit.setVisible(true);
          iRollFed.setVisible(iShowRollFed);
	  iRollFedLab.setVisible(iShowRollFed);
	}
      // The non-merging algorithm hides gap, min fill and roll-fed controls and zeroes margin and
      // gap.
      if (strMrg.equals(sNoMerge))
	{
	  ((BG_TNumericTextField)iGUIFields[sMergeParametersMargin]).setValue(0);
	  ((BG_TNumericTextField)iGUIFields[sMergeParametersGap]).setValue(0);
	  iGapLab.setVisible(false);
	  iGUIFields[sMergeParametersGap].setVisible(false);
	  iGapUnit.setVisible(false);
	  iMinFillLab.setVisible(false);
	  iGUIFields[sMergeParametersMinFill].setVisible(false);
	  iMinFillUnit.setVisible(false);
          iRollFed.setVisible(false);
	  iRollFedLab.setVisible(false);
	}
      // Same reselect as in GUI2TreeMrg: the numbers now in the editors are treated as mm and
      // converted into the unit the combo still shows.
      String oldunit =curunit;
      curunit = sScale1Unit; // to make change from current unit to mm
      if (oldunit.equals(sScale1Unit))
	((JComboBox)iGUIFields[sUnits]).setSelectedIndex(0);
      else if (oldunit.equals(sScale3Unit))
	((JComboBox)iGUIFields[sUnits]).setSelectedIndex(1);
      else if (oldunit.equals(sScale4Unit))
	((JComboBox)iGUIFields[sUnits]).setSelectedIndex(2);                      

      iGapUnit.setText(oldunit);
      iMarLab.setText(oldunit);
    }
  }
  
  
}
