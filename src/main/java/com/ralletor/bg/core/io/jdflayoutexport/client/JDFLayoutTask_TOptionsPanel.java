/*
 * Builds the options panel for a layout export task as two tabs. The "Run List" tab's controls
 * read and write the task's options model directly. The "Grid" tab's controls go through
 * GridOptionsModel, which keeps every grid value in a nested "Grid" hashtable inside that same
 * model's options table, so both tabs share one store. The constructor creates the model, builds
 * every control in initComponents, then calls update(). update() refreshes each control from its
 * model and enables the Grid tab according to a flag that the model computes from its inputs.
 */
package com.ralletor.bg.core.io.jdflayoutexport.client;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

//--------------------------------------
// JDFLayoutTask_TOptionsPanel
//--------------------------------------

public class JDFLayoutTask_TOptionsPanel extends com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel {

  /**
   * The tab container and its two pages; update() addresses the Grid page by index 1 in
   * iTabbedPane.
   */
  private javax.swing.JTabbedPane iTabbedPane;
  private javax.swing.JPanel iRunListTab;
  private javax.swing.JPanel iGridTab;

  /**
   * Instance initializers run after the superclass constructor returns, so getModel() already
   * holds the JDFLayoutTask_TOptionsModel passed to super here; the grid adapter wraps that model
   * rather than a separate one.
   */
  private GridOptionsModel iGridModel = new GridOptionsModel(getModel());

  /**
   * Bound to the main model under "Side"; every grid-tab control below is bound to iGridModel
   * instead, so its key lives inside the "Grid" sub-table.
   */
  private com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup iSide;
  private JDFLayoutTask_TRunList lstRunList;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iSheetSizeX;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iSheetSizeY;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iTrimSizeX;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iTrimSizeY;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iTrimOffsetX;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iTrimOffsetY;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iGridSizeX;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iGridSizeY;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iGridOffsetX;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iGridOffsetY;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iGapSizeX;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iGapSizeY;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iCellSizeX;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iCellSizeY;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iCellBleed;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup iHeadTurns;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup iRotation;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup iStagger;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iStaggerOffset;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField iStaggerRepeat;
  private com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox iStaggerPartial;

  /**
   * The model must be handed to super before any field initializer or control creation uses
   * getModel().
   */
  public JDFLayoutTask_TOptionsPanel() {
    super(new JDFLayoutTask_TOptionsModel());
    // Registers the "jdflayoutexporttask" localization database before any control is created.
    com.ralletor.bg.core.server.Localization.Loc.addDatabase("jdflayoutexporttask");
    // initComponents must run before update(), because update() calls methods on every control
    // field and those fields are null until the tabs are built.
    initComponents();
    update();
  }

  /**
   * Stacks the Side radio group above the run list in a single column and returns the unwrapped
   * panel that initComponents places in the first tab.
   */
  private javax.swing.JPanel buildRunListTab() {
    javax.swing.JPanel runList = new javax.swing.JPanel(new java.awt.GridBagLayout());

    // Values and labels pair by index, so picking "Back w/o rewind" stores 2 under "Side"; both
    // arrays must stay the same length and order.
    Integer[] vmin = {0, 1, 2};
    String[] lmin = {"Front", "Back with rewind", "Back w/o rewind"};
    iSide = new com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup(getModel(), "Side", vmin, lmin, "Side", false);
    iSide.setBorder(new javax.swing.border.TitledBorder("Side"));
    java.awt.GridBagConstraints gbcSide = new java.awt.GridBagConstraints();
    gbcSide.gridx = 0;
    gbcSide.gridy = 0;
    gbcSide.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gbcSide.weightx = 0.5;
    // Zero vertical weight keeps the Side group at its natural height, so all extra height goes to
    // the run list below, which has weighty 1.0.
    gbcSide.weighty = 0.0;
    gbcSide.insets = new java.awt.Insets(2, 2, 0, 2);
    runList.add(iSide, gbcSide);

    // The run list is bound to the main model under "RunLists", not to the grid adapter.
    lstRunList = new JDFLayoutTask_TRunList(getModel(), "RunLists", null);
    java.awt.GridBagConstraints gbcRunList = new java.awt.GridBagConstraints();
    gbcRunList.gridx = 0;
    gbcRunList.gridy = 1;
    gbcRunList.fill = java.awt.GridBagConstraints.BOTH;
    gbcRunList.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gbcRunList.weightx = 1.0;
    gbcRunList.weighty = 1.0;
    gbcRunList.insets = new java.awt.Insets(2, 2, 0, 2);
    runList.add(lstRunList, gbcRunList);
    return runList;
  }

  /**
   * Lays out the grid page in GridBagLayout cells. Column 0 holds sheet size, trim size and trim
   * offset in rows 0 to 2. Column 1 holds grid offset, grid size and gap size. Columns 2 to 5 hold
   * cell size, head turns, rotation and stagger. Column 6 and row 3 hold empty fillers that push
   * everything to the top-left.
   */
  private javax.swing.JPanel buildGridTab() {
    javax.swing.JPanel grid = new javax.swing.JPanel(new java.awt.GridBagLayout());
    java.awt.GridBagConstraints gbc;

    // Sheet size group
    javax.swing.JPanel sheetSize = new javax.swing.JPanel(new java.awt.GridBagLayout());
    sheetSize.setBorder(new javax.swing.border.TitledBorder("Sheet Size (mm)"));
    // Every numeric field on this tab is bound to iGridModel, so "SheetSizeX" is read from and
    // written to options["Grid"]["SheetSizeX"] rather than to a top-level key.
    iSheetSizeX = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "SheetSizeX", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 0;
    // Inside each group, the field column has weightx 1.0 and the label column 0.5, so surplus
    // width is split two to one; for example, 30 extra pixels give 20 to the fields and 10 to the
    // labels.
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    sheetSize.add(iSheetSizeX, gbc);
    // The label variables are reused further down for other groups; each reassignment creates a
    // fresh label, so earlier labels stay attached to their own fields.
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel lbldw = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Width");
    lbldw.setLabelFor(iSheetSizeX);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 0;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    sheetSize.add(lbldw, gbc);
    iSheetSizeY = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "SheetSizeY", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 1;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    sheetSize.add(iSheetSizeY, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel lblh = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Height");
    lblh.setLabelFor(iSheetSizeY);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 1;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    sheetSize.add(lblh, gbc);

    gbc = new java.awt.GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    // Horizontal fill with no weightx makes groups in the same column share that column's widest
    // width, while surplus panel width still goes to the right filler.
    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets = new java.awt.Insets(2, 2, 0, 2);
    grid.add(sheetSize, gbc);

    // Trim size group
    javax.swing.JPanel trimSize = new javax.swing.JPanel(new java.awt.GridBagLayout());
    trimSize.setBorder(new javax.swing.border.TitledBorder("Trim Size (mm)"));
    iTrimSizeX = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "TrimSizeX", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 0;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    trimSize.add(iTrimSizeX, gbc);
    lbldw = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Width");
    lbldw.setLabelFor(iTrimSizeX);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 0;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    trimSize.add(lbldw, gbc);
    iTrimSizeY = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "TrimSizeY", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 1;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    trimSize.add(iTrimSizeY, gbc);
    lblh = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Height");
    lblh.setLabelFor(iTrimSizeY);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 1;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    trimSize.add(lblh, gbc);

    gbc = new java.awt.GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets = new java.awt.Insets(2, 2, 0, 2);
    grid.add(trimSize, gbc);

    // Trim offset group
    javax.swing.JPanel trimOffset = new javax.swing.JPanel(new java.awt.GridBagLayout());
    trimOffset.setBorder(new javax.swing.border.TitledBorder("Trim Offset (mm)"));
    iTrimOffsetX = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "TrimOffsetX", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 0;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    trimOffset.add(iTrimOffsetX, gbc);
    // The offset groups label their axes Horizontal and Vertical rather than Width and Height, but
    // X still maps to the first row and Y to the second.
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel lblox = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Horizontal");
    lblox.setLabelFor(iTrimOffsetX);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 0;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    trimOffset.add(lblox, gbc);
    iTrimOffsetY = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "TrimOffsetY", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 1;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    trimOffset.add(iTrimOffsetY, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel loblm = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Vertical");
    loblm.setLabelFor(iTrimOffsetY);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 1;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    trimOffset.add(loblm, gbc);

    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 2;
    gbc.fill         = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 0, 2);
    grid.add(trimOffset, gbc);

    // Grid offset group
    javax.swing.JPanel gridOffset = new javax.swing.JPanel(new java.awt.GridBagLayout());
    gridOffset.setBorder(new javax.swing.border.TitledBorder("Grid Offset (mm)"));
    iGridOffsetX = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "GridOffsetX", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 0;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gridOffset.add(iGridOffsetX, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel loggx = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Horizontal");
    loggx.setLabelFor(iGridOffsetX);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 0;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gridOffset.add(loggx, gbc);
    iGridOffsetY = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "GridOffsetY", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 1;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gridOffset.add(iGridOffsetY, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel loggy = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Vertical");
    loggy.setLabelFor(iGridOffsetY);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 1;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gridOffset.add(loggy, gbc);

    // Grid offset starts column 1 in row 0; the right-hand column of groups is grid offset, then
    // grid size, then gap size.
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 0;
    gbc.fill         = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 0, 2);
    grid.add(gridOffset, gbc);

    // Grid size group
    javax.swing.JPanel gridSize = new javax.swing.JPanel(new java.awt.GridBagLayout());
    // Grid size is the only group typed as BG_TUInt32 rather than Double, and its title carries no
    // "(mm)" unit.
    gridSize.setBorder(new javax.swing.border.TitledBorder("Grid Size"));
    // These two fields use BG_TUInt32, so their values are stored under "GridSizeX" and
    // "GridSizeY" as that type, not as Double.
    iGridSizeX = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "GridSizeX", 4, BG_TUInt32.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 0;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gridSize.add(iGridSizeX, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel lblall = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Width");
    lblall.setLabelFor(iGridSizeX);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 0;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gridSize.add(lblall, gbc);
    iGridSizeY = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "GridSizeY", 4, BG_TUInt32.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 1;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gridSize.add(iGridSizeY, gbc);
    lblh = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Height");
    lblh.setLabelFor(iGridSizeY);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 1;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gridSize.add(lblh, gbc);

    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 1;
    gbc.fill         = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 0, 2);
    grid.add(gridSize, gbc);

    // Gap size group
    javax.swing.JPanel gapSize = new javax.swing.JPanel(new java.awt.GridBagLayout());
    gapSize.setBorder(new javax.swing.border.TitledBorder("Gap Size (mm)"));
    iGapSizeX = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "GapSizeX", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 0;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gapSize.add(iGapSizeX, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel loggax = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Horizontal");
    loggax.setLabelFor(iGapSizeX);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 0;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gapSize.add(loggax, gbc);
    iGapSizeY = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "GapSizeY", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 1;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gapSize.add(iGapSizeY, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel loggay = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Vertical");
    loggay.setLabelFor(iGapSizeY);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 1;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    gapSize.add(loggay, gbc);

    // Gap size sits at column 1, row 2, under grid size; the first three rows in columns 0 and 1
    // line up group by group.
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 2;
    gbc.fill         = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 0, 2);
    grid.add(gapSize, gbc);

    // Cell size group
    javax.swing.JPanel cellSize = new javax.swing.JPanel(new java.awt.GridBagLayout());
    cellSize.setBorder(new javax.swing.border.TitledBorder("Cell Size (mm)"));
    iCellSizeX = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "CellSizeX", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 0;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    cellSize.add(iCellSizeX, gbc);
    lbldw = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Width");
    lbldw.setLabelFor(iCellSizeX);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 0;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    cellSize.add(lbldw, gbc);
    iCellSizeY = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "CellSizeY", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 1;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    cellSize.add(iCellSizeY, gbc);
    lblh = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Height");
    lblh.setLabelFor(iCellSizeY);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 1;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    cellSize.add(lblh, gbc);
    // The bleed value is stored under the plain key "Bleed" in the Grid table, not under a
    // CellSize-prefixed key.
    iCellBleed = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "Bleed", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 2;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    cellSize.add(iCellBleed, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel lblbleed = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Bleed");
    lblbleed.setLabelFor(iCellBleed);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 2;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    cellSize.add(lblbleed, gbc);

    gbc = new java.awt.GridBagConstraints();
    gbc.gridx = 2;
    gbc.gridy = 0;
    // Spanning two rows lets the three-row cell-size group sit beside the first two rows of
    // columns 0 and 1 without stretching them.
    gbc.gridheight = 2;
    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets = new java.awt.Insets(2, 2, 0, 2);
    grid.add(cellSize, gbc);

    // rotation and head turns radio groups
    Integer[] vad = { 0, 1, 2, 3 };
    String[] lad = { "None", "90 Deg CW", "180 Deg CW", "270 Deg CW" };
    iRotation = new com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup(iGridModel, "Rotation", vad, lad, "Rotation", true);
    iRotation.setBorder(new javax.swing.border.TitledBorder("Rotation"));
    gbc = new java.awt.GridBagConstraints();
    // Rotation sits at column 4 even though it is added before head turns at column 3;
    // GridBagLayout places components by gridx and gridy, not by the order they are added.
    gbc.gridx = 4;
    gbc.gridy = 0;
    gbc.gridheight = 2;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets = new java.awt.Insets(2, 2, 0, 2);
    grid.add(iRotation, gbc);
    Integer[] vht = { 0, 1, 2, 3 };
    // Head-turn choices map by index too, so "Row&Column" stores 3 under "HeadTurns".
    String[] lht = { "None", "Row", "Column", "Row&Column" };
    iHeadTurns = new com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup(iGridModel, "HeadTurns", vht, lht, "Head Turns", true);
    iHeadTurns.setBorder(new javax.swing.border.TitledBorder("Head Turns"));
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx = 3;
    gbc.gridy = 0;
    gbc.gridheight = 2;
    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets = new java.awt.Insets(2, 2, 0, 2);
    grid.add(iHeadTurns, gbc);

    // stagger group
    javax.swing.JPanel staggerGroup = new javax.swing.JPanel(new java.awt.GridBagLayout());
    staggerGroup.setBorder(new javax.swing.border.TitledBorder("Stagger"));
    Integer[] vstagmode = {0, 1, 2};
    String[] lstagmode = {"None", "Rows", "Columns"};
    // GridOptionsModel stores keys as plain strings, so "Stagger.Mode" is a single flat entry in
    // the Grid table, not a nested "Stagger" table; the same holds for "Stagger.Offset",
    // "Stagger.Repeat" and "Stagger.Partial".
    iStagger = new com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup(iGridModel, "Stagger.Mode", vstagmode, lstagmode, "Mode", true);
    iStagger.setBorder(new javax.swing.border.TitledBorder("Mode"));
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 0;
    // The mode selector spans both inner columns so that it sits above the offset and repeat
    // label/field pairs.
    gbc.gridwidth    = 2;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    staggerGroup.add(iStagger, gbc);
    iStaggerOffset = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "Stagger.Offset", 4, Double.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 1;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    staggerGroup.add(iStaggerOffset, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel staggerOffsetLbl = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Offset (mm)");
    staggerOffsetLbl.setLabelFor(iStaggerOffset);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 1;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    staggerGroup.add(staggerOffsetLbl, gbc);
    // The repeat count uses BG_TUInt32, unlike the Double offset field above it.
    iStaggerRepeat = new com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField(iGridModel, "Stagger.Repeat", 4, BG_TUInt32.class);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 1;
    gbc.gridy        = 2;
    gbc.weightx      = 1.0;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHEAST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    staggerGroup.add(iStaggerRepeat, gbc);
    com.ralletor.bg.core.server.ui.tgc.TGC_TLabel staggerRepeatLbl = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabel("Repeat");
    staggerRepeatLbl.setLabelFor(iStaggerRepeat);
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 2;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    staggerGroup.add(staggerRepeatLbl, gbc);
    // The checkbox takes its visible text first and its model key second, the reverse of the
    // numeric fields' argument order.
    iStaggerPartial = new com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox(iGridModel, "Partial labels", "Stagger.Partial");
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx        = 0;
    gbc.gridy        = 3;
    gbc.gridwidth    = 2;
    gbc.weightx      = 0.5;
    gbc.anchor       = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets       = new java.awt.Insets(2, 2, 2, 2);
    staggerGroup.add(iStaggerPartial, gbc);

    gbc = new java.awt.GridBagConstraints();
    gbc.gridx = 5;
    gbc.gridy = 0;
    // Stagger is three rows tall, matching the height of columns 0 and 1, and sits in column 5
    // just before the filler.
    gbc.gridheight = 3;
    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gbc.insets = new java.awt.Insets(2, 2, 0, 2);
    grid.add(staggerGroup, gbc);

    // right filler group
    javax.swing.JPanel rightFiller = new javax.swing.JPanel(new java.awt.GridBagLayout());
    gbc = new java.awt.GridBagConstraints();
    // The right filler is the only top-level component here with weightx, so it takes all surplus
    // width and keeps the option groups packed to the left at their preferred widths.
    gbc.gridx = 6;
    gbc.gridy = 0;
    gbc.gridheight = 3;
    gbc.weightx = 1.0;
    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    grid.add(rightFiller, gbc);

    // bottom filler group
    javax.swing.JPanel bottomFiller = new javax.swing.JPanel(new java.awt.GridBagLayout());
    gbc = new java.awt.GridBagConstraints();
    gbc.gridx     = 0;
    gbc.gridy     = 3;
    // The bottom filler spans all seven columns (0 to 6) in row 3, and its weighty of 1.0 takes
    // all surplus height, keeping the groups at the top.
    gbc.gridwidth = 7;
    gbc.weighty   = 1.0;
    gbc.fill      = java.awt.GridBagConstraints.VERTICAL;
    gbc.anchor    = java.awt.GridBagConstraints.NORTHWEST;
    grid.add(bottomFiller, gbc);

    return grid;
  }

  /**
   * Wraps each tab body in a BorderLayout page; the Run List tab is added first, so the Grid tab
   * ends up at index 1, which update() depends on.
   */
  private void initComponents() {
    setLayout(new java.awt.BorderLayout(5, 5));
    iTabbedPane = new javax.swing.JTabbedPane();
    iRunListTab = new javax.swing.JPanel(new java.awt.BorderLayout(5, 5));
    iRunListTab.add(buildRunListTab(), java.awt.BorderLayout.CENTER);
    iGridTab = new javax.swing.JPanel(new java.awt.BorderLayout(5, 5));
    iGridTab.add(buildGridTab(), java.awt.BorderLayout.CENTER);
    iTabbedPane.addTab("Run List", iRunListTab);
    iTabbedPane.addTab("Grid", iGridTab);
    // Opens on the Run List tab; the Grid tab may be disabled later by update().
    iTabbedPane.setSelectedIndex(0);
    add(iTabbedPane, java.awt.BorderLayout.CENTER);
  }

  /**
   * Refreshes every control from its bound model and re-applies the Grid tab's enabled state; each
   * newly added control needs its own update call here, or it will show stale values.
   */
  public void update() {
    iSide.update(); 
    lstRunList.update(); 
    // Index 1 is the Grid tab because of the order in initComponents. The cast holds because the
    // constructor always passes a JDFLayoutTask_TOptionsModel to super.
    iTabbedPane.setEnabledAt(1, ((JDFLayoutTask_TOptionsModel)getModel()).getEnableGrid());
    iSheetSizeX.update();
    iSheetSizeY.update();
    iTrimSizeX.update();
    iTrimSizeY.update();
    iTrimOffsetX.update();
    iTrimOffsetY.update();
    iGridSizeX.update();
    iGridSizeY.update();
    iGridOffsetX.update();
    iGridOffsetY.update();
    iGapSizeX.update();
    iGapSizeY.update();
    iCellSizeX.update();
    iCellSizeY.update();
    iCellBleed.update();
    iHeadTurns.update();
    iRotation.update();
    iStagger.update();
    iStaggerOffset.update();
    iStaggerRepeat.update();
    iStaggerPartial.update();
  }

  /**
   * Delegates to the run list; neither tab's other controls are involved.
   */
  public void launch() {
    lstRunList.launch();
  }

  /**
   * The options model for this panel. It adds a flag that decides whether the Grid tab is usable,
   * and it reports no option values while its options table is absent.
   */
  private static class JDFLayoutTask_TOptionsModel extends com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel {
    /**
     * Stays false until update() runs; the panel reads it only through getEnableGrid().
     */
    protected boolean iEnableGrid = false;

    public JDFLayoutTask_TOptionsModel() {
      super();
    }

    public boolean getEnableGrid() { return iEnableGrid; }

    @Override
    public void update() {
      // Lets the base model refresh its state first, so getInputs() below sees the current inputs.
      super.update();
      // check input node type : with a single input, the grid settings tab is only enabled for folder or jobfolder nodes
      BG_TFileInfo[] inputs = getInputs();
      // Null, zero or several inputs all enable the grid tab; only a single input has its node
      // type checked.
      if(inputs == null || inputs.length != 1) {
        iEnableGrid = true;
      } else {
        try {
          // Compared without regard to case, so "JobFolder" or "FOLDER" enables the tab, while any
          // other type, such as a plain file, disables it.
          String nodetype = com.ralletor.bg.core.server.gen.Finder.Finder.getFileServer().TrueType(inputs[0]);
          iEnableGrid = nodetype.equalsIgnoreCase("Folder") || nodetype.equalsIgnoreCase("jobfolder");
        } catch(Exception err) {
          // don't disable
          iEnableGrid = true;
        }
      }
    }

    /**
     * Returns null when the options table is absent, instead of delegating the lookup to the base
     * class.
     */
    @Override
    public Object getOption(String name) {
      if ( super.getOptions() != null) return super.getOption(name);
      else {
        return null;
      }
    }

    /**
     * Both overrides return a fixed false for this task.
     */
    public boolean IsOutputSectionDisabled() { return false; }
    public boolean getAllowPublicParameters() { return false; }
  }

  /**
   * Adapter that redirects option reads and writes into the "Grid" sub-hashtable of another
   * model's options. Grid values therefore travel inside the main model's options table rather
   * than in this object's own storage.
   */
  private static class GridOptionsModel extends com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel {
    /**
     * The model whose options table holds the "Grid" entry; set once in the constructor.
     */
    com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel iModel;
    public GridOptionsModel(com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel model) {
      iModel = model;
    }

    @Override
    public Object setOption(String name, Object value) {
      // Returns the value previously stored under the name, or null when there was none or the
      // parent model has no options table. For example, setting "GapSizeX" to 3.0 on an empty
      // table returns null; setting it to 4.0 afterwards returns 3.0.
      Object old = null;
      java.util.Hashtable<String, Object> iOptions = iModel.getOptions();
      if (iOptions != null) {
        @SuppressWarnings("unchecked") java.util.Hashtable<String, Object> Grid = (java.util.Hashtable<String, Object>)iOptions.get("Grid");
        // Creates the Grid table on the first write. Hashtable rejects null keys and values with
        // NullPointerException, so name and value must both be non-null.
        if (Grid == null) {
          Grid = new java.util.Hashtable<String, Object>();
          iOptions.put("Grid", Grid);
        }
        if (Grid != null) {
          // Mutates the shared table in place, so the change is visible at once through getOption
          // and through the parent model.
          old = Grid.put(name, value);
          iOptions.put("Grid", Grid);
        }
        else {
          return null;
        }
      }
      else {
        return null;
      }

      return old;
    }

    /**
     * Read-only counterpart of setOption. It never creates the Grid table, so reading before any
     * write leaves the parent options unchanged.
     */
    @Override
    public Object getOption(String name) {
      Object value = null;
      java.util.Hashtable<String, Object> directory = iModel.getOptions();

      if(directory != null) {
        @SuppressWarnings("unchecked") java.util.Hashtable<String, Object> hash = (java.util.Hashtable<String, Object>)directory.get("Grid");
        if (hash != null) {
          // Yields null when the name has never been set; callers cannot tell this apart from a
          // missing Grid table or missing options.
          value = hash.get(name);
        }
        else {
          return null;
        }
      }
      else {
        return null;
      }

      return value;
    }
  }
}
