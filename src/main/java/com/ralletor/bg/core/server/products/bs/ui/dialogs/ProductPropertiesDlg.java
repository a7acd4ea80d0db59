/*
 * Implements a modal dialog for editing one product and its ordered parts. A list on the left
 * shows the product at row 0 and one row for each part. Selecting a row switches a card layout on
 * the right between the product panel (card "Product") and the part panels (cards "Part0",
 * "Part1", ...). Part panel i belongs to iProduct.getParts().get(i), which is list row i + 1.
 * Edits are written back into the Product by saveChanges before each card switch, on Yes and on
 * status changes. The Add, Remove, Up and Down buttons change the parts list and iPartPanel
 * together, then rebuild every card. When several product infos are passed, the list shows only
 * names and icons, and radio buttons choose between the product card and the first part card. In
 * upload mode, a destination area sets iDestinationFile either from a typed URL or from the smart
 * location setting.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.products.bs.comps.BSProductsModel;
import com.ralletor.bg.core.server.products.bs.comps.LocalFileChooser;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientBox;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Callers read the edited Product through getProduct and, in upload mode, the chosen target
 * through getDestinationFile after the dialog returns.
 */
public class ProductPropertiesDlg extends BG_TOptionDialog implements ListSelectionListener
{
  /**
   * Card name of the product panel in iPropertiesPanel.
   */
  private static final String PRODUCT = "Product";
  
  /**
   * Prefix of part card names, followed by the part's position, as in "Part0".
   */
  private static final String PART = "Part";

  /**
   * Slot indices into the arrays built by getProductInfo and held in iProductInfos.
   */
  public static final int ID = 0;

  public static final int NAME = 1;

  public static final int GLOBAL = 2;

  /**
   * Card shown for list row 0, and the target of saveChanges for product-level fields.
   */
  private ProductPropertiesPanel iProductPanel;
  /**
   * One panel per product part, in the same order as iProduct.getParts(). The vector also serves
   * as the lock for every change to that pairing.
   */
  private Vector<PartPropertiesPanel> iPartPanel = new Vector<PartPropertiesPanel>();
  private BG_TList<Object> iList;
  private JPanel iPropertiesPanel;
  private JButton iAddButton, iRemoveButton, iUpButton, iDownButton;
  private BG_TBG_TURL iProductDestination;
  private JCheckBox iCheckDestination;
  private String iDestinationFile;
  private BG_TButton iBShowLocation;
  private LocalFileChooser iLocalFileChooser;
  private Product iProduct;
  /**
   * One info array per product being edited. Size 1 means full single-product editing; a larger
   * size switches the dialog to the reduced multi-product view.
   */
  private Vector<Object[]> iProductInfos;
  private BSProducts iBSProducts;
  /**
   * Reentrancy guard shared by the two status handlers and the add and remove handlers, so that a
   * status change pushed from one side is not echoed back.
   */
  private boolean iStatusChanged = false;
  private boolean iUpload;
  private J_TJobWrapper iJob;
  private SmartDestinationHandler iSmartDestinationListener;
  private DestinationUrlHandler iDestinationUrlListener;
  private ShowLocationHandler iShowLocationListener;
  private AddActionHandler iAddActionListener;
  private RemoveActionHandler iRemoveActionListener;
  private UpActionHandler iUpActionListener;
  private DownActionHandler iDownActionListener;

  /**
   * The GLOBAL slot becomes true when the product has no parent. The list model uses it to pick
   * between the global and local product icons.
   */
  public static Object[] getProductInfo(Product aProduct)
  {
    Object[] vInfo = new Object[4];
    vInfo[ID] = aProduct.getId();
    vInfo[NAME] = aProduct.getName();
    vInfo[GLOBAL] = aProduct.getParent() == null;
    return vInfo;
  }

  /**
   * Single-product entry point. The info list is null, so initValues builds it from aProduct;
   * aUpload turns on the destination controls and the local file chooser.
   */
  public ProductPropertiesDlg(Window aOwner, Product aProduct, BSProducts aBSProducts, J_TJobWrapper aJob, boolean aUpload)
  {
    this(aOwner, null, aProduct, aBSProducts, aJob, aUpload);
  }

  /**
   * Entry point used for one or more products. Upload mode is always off here.
   */
  public ProductPropertiesDlg(Window aOwner, Vector<Object[]> aProductInfos, Product aProduct, BSProducts aBSProducts, J_TJobWrapper aJob)
  {
    this(aOwner, aProductInfos, aProduct, aBSProducts, aJob, false);
  }

  private ProductPropertiesDlg(Window aOwner, Vector<Object[]> aProductInfos, Product aProduct, BSProducts aBSProducts, J_TJobWrapper aJob, boolean aUpload)
  {
    super(aOwner, Loc.translate("BSProducts.Dialog.ProductProperties"));
    setModal(true);

    iBSProducts = aBSProducts;
    iJob = aJob;
    iUpload = aUpload;

    // Product-setting controls (the radio buttons instead of the add/remove toolbar) appear only
    // when more than one info is given. A null or one-element vector gives the full editor.
    initialize(aProductInfos != null && aProductInfos.size() > 1);
    // Must run after initialize, because it fills iProductPanel, iPropertiesPanel and iList, and
    // in upload mode clicks iCheckDestination.
    initValues(aProductInfos, aProduct);
    // Packing after the part cards are added lets the dialog size itself to the largest card.
    pack();
    setLocationRelativeTo(null);
  }

  public Product getProduct()
  {
    return iProduct;
  }

  public String getDestinationFile()
  {
    return iDestinationFile;
  }

  /**
   * Gives barcode i to part panel i. Nothing is saved when the barcode count differs from the
   * panel count, and nothing happens at all while multiselection is active.
   */
  public void saveBarcodes(Vector<String> aBarcodes, boolean aMultiselectionActive)
  {
    synchronized (iPartPanel)
    {
      if (!aMultiselectionActive)
      {
        if (aBarcodes.size() != iPartPanel.size())
          return; // BARCODE ERROR
        for (int i = 0; i < iPartPanel.size(); ++i)
        {
          PartPropertiesPanel vActualPartsPanel = iPartPanel.get(i);
          vActualPartsPanel.save(aBarcodes.elementAt(i));
        }
      }
    }
  }

  @Override
  public void valueChanged(ListSelectionEvent aEvent)
  {
    // Saving first writes the edits of the card being left into iProduct, before another card is
    // shown.
    saveChanges();
    int vIndex = iList.getSelectedIndex();
    CardLayout vLayout = (CardLayout) iPropertiesPanel.getLayout();
    // Row 0, or -1 when nothing is selected, shows the product card; row 3 shows "Part2".
    vLayout.show(iPropertiesPanel, vIndex <= 0 ? PRODUCT : PART + (vIndex - 1));
    setButtonsEnabled();
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#yes()
   */
  @Override
  public void yes()
  {
    // Required values are checked only in single-product mode. In multi-product mode the dialog
    // can be confirmed without this check.
    if(iProductInfos.size()==1)
    {
      if(!checkReqValues()){
        Msg.err(this, Loc.translate("BSProducts.Dialog.Properties.NoReqValues"), Loc.translate("BSProducts.Dialog.Properties.NoReqValues.Msg"));
        return;  
      }
    }
    saveChanges();
    // iSmartDestinationListener exists only in upload mode. Running it with a null event
    // recomputes iDestinationFile from the values just saved, provided the smart checkbox is
    // selected.
    if (iSmartDestinationListener != null)
      iSmartDestinationListener.actionPerformed(null);
    // The dialog is confirmed through super.yes only when the yesSelf hook agrees.
    if (yesSelf())
      super.yes();
  }
  
  /**
   * Hook method for subclasses to intervene on the click on the "Yes" button
   * 
   * @return true if the dialog should be closed (maybe after some processing), false if it should stay open in any case
   */
  protected boolean yesSelf()
  {
    return true;
  }

  /**
   * Builds the right side as a grid whose row 0 is the card panel. That row spans both columns and
   * takes all spare space; the upload rows are stacked below it. The left side is the list panel,
   * and the two are joined in a split pane.
   */
  private void initialize(boolean aHideProductSetting)
  {
    // right part
    JPanel vRight = new JPanel(new GridBagLayout());
    iPropertiesPanel = new JPanel(new CardLayout());
    iProductPanel = createProductPanel();
    iPropertiesPanel.add(iProductPanel, PRODUCT);

    int vRow = 0;
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = vRow;
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    vRight.add(iPropertiesPanel, gbc);

    // Upload rows: a caption, the smart-destination checkbox with the Show Location button, and a
    // URL field spanning both columns.
    if (iUpload)
    {
      vRow++;
      JLabel vStatusLabel = new JLabel();
      vStatusLabel.setText(Loc.translate("BSProducts.Dialog.CreateLocal.Destination"));
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 4, 4, 4);
      gbc.gridx = 0;
      gbc.gridy = vRow;
      gbc.anchor = GridBagConstraints.WEST;
      vRight.add(vStatusLabel, gbc);

      vRow++;
      iCheckDestination = new JCheckBox();
      iCheckDestination.setText(Loc.translate("BSProducts.Dialog.CreateLocal.SmartDestination"));
      iCheckDestination.addActionListener(getSmartDestinationListener());
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 6, 4, 4);
      gbc.gridx = 0;
      gbc.gridy = vRow;
      gbc.anchor = GridBagConstraints.WEST;
      vRight.add(iCheckDestination, gbc);

      iBShowLocation = new BG_TButton(Loc.translate("BSProducts.Dialog.CreateLocal.ShowLocation"));
      // Stays disabled until SmartDestinationHandler sees the checkbox selected.
      iBShowLocation.setEnabled(false);
      iBShowLocation.addActionListener(getShowLocationListener());
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 4, 4, 4);
      gbc.gridx = 1;
      gbc.gridy = vRow;
      gbc.anchor = GridBagConstraints.WEST;
      vRight.add(iBShowLocation, gbc);

      vRow++;
      iProductDestination = new BG_TBG_TURL(false, false, false, false);
      iProductDestination.AddOutputSpecChangeListener(getDestinationUrlListener());
      gbc = new GridBagConstraints();
      gbc.insets = new Insets(4, 8, 4, 4);
      gbc.gridx = 0;
      gbc.gridy = vRow;
      gbc.gridwidth = 2;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      vRight.add(iProductDestination, gbc);

      // fill the same width for BrowseButton and ShowLocationButton
      Dimension vShowlocSize = iBShowLocation.getPreferredSize();
      Dimension vBrowseSize = iProductDestination.GetBrowseButton().getPreferredSize();

      // Both buttons get the wider of the two preferred widths. For example, browse 80 and show 95
      // make both 95 wide, so they line up in the two rows.
      if (vBrowseSize.width > vShowlocSize.width)
        vShowlocSize.width = vBrowseSize.width;
      else
        vBrowseSize.width = vShowlocSize.width;

      iBShowLocation.setPreferredSize(vShowlocSize);
      iProductDestination.GetBrowseButton().setPreferredSize(vBrowseSize);

      vRow++;
    }

    final JPanel vLeft = createListPanel(aHideProductSetting);

    JPanel vContent = new JPanel(new BorderLayout());
    vContent.setOpaque(false);

    BG_TSplitPane vSplitPane = new BG_TSplitPane();
    vSplitPane.setLeftComponent(vLeft);
    vSplitPane.setRightComponent(vRight);
    vSplitPane.setBorder(BorderFactory.createEmptyBorder());
    vSplitPane.setDividerSize(2);
    vSplitPane.setPreserveDividerLocation(true);
    // On macOS the divider is drawn by a zero-width UI and takes no space.
    if( BG_TSystem.MAC_OS_X )
    {
      vSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
      vSplitPane.setDividerSize(0);
    }
    // Initial width of the list side, in pixels.
    vSplitPane.setPreferredDividerLocation(200);
    vContent.add(vSplitPane, BorderLayout.CENTER);

    // Multi-product header. "Product" starts selected, which matches the product card that
    // initValues shows through selectProducts.
    if (aHideProductSetting)
    {
      BG_TRadioButton vProductRB = new BG_TRadioButton(Loc.translate("BSProducts.Dialog.Product.MultiType.Product"));
      vProductRB.setSelected(true);
      BG_TRadioButton vPartRB = new BG_TRadioButton(Loc.translate("BSProducts.Dialog.Product.MultiType.Part"));
      ButtonGroup vTypesBG = new ButtonGroup();
      vTypesBG.add(vProductRB);
      vTypesBG.add(vPartRB);
      BG_TLineBox vBox = new BG_TLineBox(4);
      vBox.add(vProductRB);
      vBox.add(vPartRB);
      BG_TPageBox vPropertyPageLabel = new BG_TPageBox();
      vPropertyPageLabel.add(new BG_TParameterContainer(null, vBox, new JLabel(Loc.translate("BSProducts.Dialog.Product.MultiType"))));
      vPropertyPageLabel.add(Box.createVerticalStrut(23));
      vProductRB.addActionListener(new ProductsActionHandler());
      vPartRB.addActionListener(new PartsActionHandler());
      vContent.add(vPropertyPageLabel, BorderLayout.NORTH);
    }

    this.setContent(vContent);
    this.getYesButton().setVisible(true);
    this.getCancelButton().setVisible(true);
  }

  @SuppressWarnings("unchecked")
  private void initValues(Vector<Object[]> aProductInfos, Product aProduct)
  {
    // A null info list, or an empty one, is replaced by a single entry built from aProduct, which
    // puts the dialog in single-product mode.
    iProductInfos = aProductInfos;
    iProduct = aProduct;
    if (iProductInfos == null)
      iProductInfos = new Vector<Object[]>();
    if (iProductInfos.isEmpty())
      iProductInfos.add(getProductInfo(iProduct));

    // The second argument is true when several products are edited at once; part panels receive
    // the same flag below.
    iProductPanel.setProduct(iProduct, iProductInfos.size() > 1);

    synchronized (iPartPanel)
    {
      iPartPanel.clear();
      // The cast is needed because getParts is treated here as a raw list. Each part gets a new
      // panel whose card name is taken from the current vector size, so the first one becomes
      // "Part0".
      for (ProductPart vPart : (List<ProductPart>) (List) iProduct.getParts())
      {
        final PartPropertiesPanel panel = createPartPanel();
        panel.setPart(vPart.getPart(), iProductInfos.size() > 1);
        iPropertiesPanel.add(panel, PART + iPartPanel.size());
        iPartPanel.add(panel);
      }
    }

    // The list can be clicked only in single-product mode. In multi-product mode it just shows
    // product names, and the radio buttons switch cards.
    iList.setEnabled(iProductInfos.size() == 1);
    if (iProductInfos.size() == 1)
    {
      // Selecting row 0 fires valueChanged, which saves and shows the product card.
      iList.setSelectedIndex(0);
      setTitle(getTitle() + " - " + iProduct.getName());
    }
    else
    {
      // multiple products selected
      selectProducts();
    }

  // iCheckDestination starts unselected, so doClick selects it and fires SmartDestinationHandler.
  // Upload mode therefore opens with the smart destination computed and the URL field disabled.
  if(iUpload) 
    iCheckDestination.doClick();

    // Needed because multi-product mode fires no selection event that would otherwise update the
    // buttons.
    setButtonsEnabled();
  }

  /**
   * Without the toolbar (multi-product mode) the four button fields stay null, and
   * setButtonsEnabled and the other button code check for that.
   */
  private JPanel createListPanel(boolean aHideProductSetting)
  {
    JPanel vList = new JPanel();
    vList.setOpaque(false);
    // The model derives its rows from iProductInfos and iProduct on each call instead of storing
    // elements. Handlers therefore change the product's parts first and then call the model's fire
    // methods.
    iList = new BG_TList<Object>(new SetupListModel());
    iList.setAutoResizeVerticalColumn(true);
    iList.setCellRenderer(new SetupListRenderer());
    iList.getSelectionModel().addListSelectionListener(this);
    if (aHideProductSetting)
      iList.setBackground(null);
    final BG_TScrollPane vListScrollPane = new BG_TScrollPane(iList);
    // Keeps the viewport the same color as the list, including the null background set in
    // multi-product mode.
    vListScrollPane.getViewport().setBackground(iList.getBackground());
    vListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    vListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    if (aHideProductSetting)
    {
      vList.setLayout(new BorderLayout());
      vList.add(vListScrollPane, BorderLayout.CENTER);
    }
    else
    {
      if (BG_TSystem.MAC_OS_X)
      {
        iAddButton = new JButton(BG_TImageIcon.LoadImageFor("mac_plus"));
        iAddButton.setUI(new BG_TSegmentedGradientButtonUI());
        iRemoveButton = new JButton(BG_TImageIcon.LoadImageFor("mac_min"));
        // Remove starts disabled and is later enabled only by setButtonsEnabled.
        iRemoveButton.setEnabled(false); 
        iRemoveButton.setUI(new BG_TSegmentedGradientButtonUI());
        iUpButton = new JButton(new BG_TImageIcon("mac_up"));
        iUpButton.setUI(new BG_TSegmentedGradientButtonUI());
        iDownButton = new JButton(new BG_TImageIcon("mac_down"));
        iDownButton.setUI(new BG_TSegmentedGradientButtonUI());
        BG_TSegmentedGradientBox vButtonBox = new BG_TSegmentedGradientBox();
        vButtonBox.add(iAddButton);
        vButtonBox.add(iRemoveButton);
        vButtonBox.add(iUpButton);
        vButtonBox.add(iDownButton);
        vButtonBox.add(BG_TSegmentedGradientBox.createHorizontalGlue());

        // set border for toolbar panel
        vList.setBorder(vListScrollPane.getBorder());
        vListScrollPane.setBorder(BorderFactory.createEmptyBorder());
        vList.setLayout(new BorderLayout());
        vList.add(vListScrollPane, BorderLayout.CENTER);
        vList.add(vButtonBox, BorderLayout.SOUTH);
      }
      else
      {
        iAddButton = new JButton(BG_TImageIcon.LoadImageFor("mac_plus"));
        iAddButton.setOpaque(false);
        iRemoveButton = new JButton(BG_TImageIcon.LoadImageFor("mac_min"));
        iRemoveButton.setOpaque(false);
        iRemoveButton.setEnabled(false);
        iUpButton = new JButton(new BG_TImageIcon("mac_up"));
        iUpButton.setOpaque(false);
        iDownButton = new JButton(new BG_TImageIcon("mac_down"));
        iDownButton.setOpaque(false);

        Color borderColor = UIManager.getColor("TextField.light");
        
        final JToolBar vToolBar = new JToolBar();
        vToolBar.setBackground(iList.getBackground());
        // Only a top line separates the toolbar from the list above it.
        final MatteBorder vTopLineBorder = new MatteBorder(1, 0, 0, 0, borderColor);
        vToolBar.setBorder(new CompoundBorder(vTopLineBorder, new EmptyBorder(1, 1, 1, 1)));
        vToolBar.setFloatable(false);
        vToolBar.setRollover(true);
        vToolBar.setFocusable(false);
        vToolBar.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.ipadx=9;
        gbc.ipady=1;
        gbc.insets.right=5;
        gbc.gridx = 0;
        gbc.gridy = 0;
        vToolBar.add(iAddButton, gbc);
        gbc.gridx++;
        vToolBar.add(iRemoveButton, gbc);
        gbc.gridx++;
        vToolBar.add(iUpButton, gbc);
        gbc.gridx++;
        vToolBar.add(iDownButton, gbc);
        gbc.gridx ++;
        // Glue in the last cell takes the remaining width, keeping the four buttons packed at the
        // left.
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        vToolBar.add(Box.createHorizontalGlue(), gbc);

        // set border for toolbar panel
        vList.setBorder(vListScrollPane.getBorder());
        vListScrollPane.setBorder(BorderFactory.createEmptyBorder());
        vList.setLayout(new BorderLayout());
        vList.add(vListScrollPane, BorderLayout.CENTER);
        vList.add(vToolBar, BorderLayout.SOUTH);
      }
      // Each getter creates its handler once and returns the same instance afterwards.
      iAddButton.addActionListener(getAddActionListener());
      iRemoveButton.addActionListener(getRemoveActionListener());
      iUpButton.addActionListener(getUpActionListener());
      iDownButton.addActionListener(getDownActionListener());
    }

    JPanel vListPanel = new JPanel(new BorderLayout());
    vListPanel.setOpaque(false);
    if( BG_TSystem.MAC_OS_X)
      vListPanel.setBorder(new EmptyBorder(15, 0, 0, 10));
    else
    vListPanel.setBorder(new EmptyBorder(1, 0, 1, 0));
    
    vListPanel.add(vList, BorderLayout.CENTER);
    
    return vListPanel;
  }

  private ProductPropertiesPanel createProductPanel()
  {
    ProductPropertiesPanel panel = new ProductPropertiesPanel();
    // Status changes on the product panel are pushed down to every part panel by
    // StatusProductHandler.
    panel.addStatusListener(new StatusProductHandler());
    return panel;
  }

  private PartPropertiesPanel createPartPanel()
  {
    // Each part panel gets the upload flag and BSProducts and starts with no part. Its status
    // changes feed back into the product status through StatusPartHandler.
    PartPropertiesPanel panel = new PartPropertiesPanel(iUpload, iBSProducts);
    panel.setPart(null, false);
    panel.addStatusListener(new StatusPartHandler());
    return panel;
  }

  /**
   * Copies the product panel into iProduct, then each part panel i into the Part of product part
   * i. This relies on iPartPanel and getParts having the same length and order.
   */
  private void saveChanges()
  {
    iProductPanel.getProduct(iProduct);
    synchronized (iPartPanel)
    {
      for (int i = 0; i < iPartPanel.size(); ++i)
      {
        PartPropertiesPanel vPartPanel = iPartPanel.get(i);
        ProductPart vProductPart = iProduct.getParts().get(i);
        Part vPart = vProductPart.getPart();
        vPartPanel.getPart(vPart);
      }
    }
  }

  /**
   * Picks the directory a chooser opens in. List row minus one selects the part, and the product
   * row is clamped to the first part, so row 2 uses part 1 and row 0 uses part 0. A part without a
   * folder falls back to the parent of its URL. Without parts, the job URL is used when a job
   * exists; otherwise the result is null.
   */
  private BG_TURL getStartUrl()
  {
    int vSelectedPart = iList.getSelectedIndex();
    List<ProductPart> vParts = iProduct.getParts();
    if (vParts != null && vParts.size() > 0)
    {
      --vSelectedPart;
      if (vSelectedPart < 0)
        vSelectedPart = 0;

      Part vPart = vParts.get(vSelectedPart).getPart();
      BG_TURL vFolder = vPart.getFolder();
      if (vFolder == null)
      {
        vFolder = vPart.getURL(); // this is the file to start with
        if (vFolder != null)
          try
          {
            // If Parent fails, the error is logged and the part's own URL is returned.
            vFolder = vFolder.Parent();
          }
          catch (Exception ex)
          {
            ProductLog.error(ex);
          }
      }
      return vFolder;
    }
    else if (iJob != null)
      return iJob.getUrl();
    return null;
  }

  /**
   * Remove needs a part row and at least two parts, because a size above 2 counts the product row.
   * Up needs a part below the first, and Down needs a part above the last row. Example: with a
   * product and 3 parts (size 4) and row 3 selected, Remove and Up are on and Down is off.
   */
  private void setButtonsEnabled()
  {
    ListModel vModel = iList.getModel();
    int vItem = iList.getSelectedIndex();
    if (iRemoveButton != null)
      iRemoveButton.setEnabled(vItem > 0 && vModel.getSize() > 2);
    if (iUpButton != null)
      iUpButton.setEnabled(vItem > 1);
    if (iDownButton != null)
      iDownButton.setEnabled(vItem > 0 && vItem < vModel.getSize() - 1);
  }

  private void setDestFileCFS()
  {
    // use CFS setting
    try
    {
      // Uses the dialog's job when there is one, so the customer id and reference are written onto
      // that shared object; otherwise a new wrapper is used.
      J_TJobWrapper vJob = iJob == null ? new J_TJobWrapper() : iJob;
      if (iProduct.getCusid() != null)
        vJob.setCustomer(iProduct.getCusid());
      if (iProduct.getCusref() != null)
        vJob.setCustomerRef(iProduct.getCusref());
      iDestinationFile = SmartLocationDlg.getCFSLocationString(vJob, iProduct);
    }
    catch (Exception e)
    {
      // set empty
      iDestinationFile = "";
      ProductLog.error(e);
      Msg.error(getOwner(), null, e);
    }
  }

  private LocalFileChooser getLocalFileChooser()
  {
    // Created on first use and reused by later Add clicks in upload mode.
    if (iLocalFileChooser == null)
      iLocalFileChooser = new LocalFileChooser(
          Loc.translate("BSProducts.Dialog.LocalFileChooser.Source"),
          Loc.translate("applications.caption.SELECT"), 
          Loc.translate("BSProducts.Dialog.LocalFileChooser.Hint"), 
          null);
    return iLocalFileChooser;
  }

  /**
   * Joins a base URL and a path. A path accepted by T_TName.IsFullyResolved is resolved through
   * the BG_TURL constructor. Any other path is appended after a slash, so base "x" with "a/b"
   * gives "x/a/b". An empty or null path gives the base alone, and a null base returns aPath
   * unchanged, which may be null.
   */
  private static String getUrlString(BG_TURL aUrl, String aPath) throws Exception
  {
    String vStr;
    if (aUrl != null)
    {
      BG_TURL vUrl = aUrl;
      if (aPath != null && aPath.length() > 0)
      {
        if (T_TName.IsFullyResolved(aPath))
          vStr = new BG_TURL(vUrl, aPath).toString2();
        else
          vStr = vUrl.toString2() + "/" + aPath;
      }
      else
        vStr = vUrl.toString2();
    }
    else
      vStr = aPath;
    return vStr;
  }

  /**
   * The list model ignores DefaultListModel's own storage and answers from the dialog state.
   */
  private class SetupListModel extends DefaultListModel<Object>
  {
    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.DefaultListModel#getElementAt(int)
     */
    @Override
    public Object getElementAt(int index)
    {
      // Single mode: row 0 is the Product and rows 1..n are its Parts; any higher row gives null.
      if (iProductInfos.size() == 1)
      {
        int vPartIndex = 0;
        if (index == vPartIndex++)
          return iProduct;

        List<ProductPart> vParts = iProduct.getParts();
        if (index < (vPartIndex + vParts.size()))
        {
          // part
          return vParts.get(index - vPartIndex).getPart();
        }

        return null;
      }
      else
      {
        // Multi mode: each info becomes a JLabel carrying the global or local icon and the product
        // name. The renderer copies both onto itself.
        JLabel vRet = new JLabel();
        Object[] vProduct = iProductInfos.elementAt(index);
        vRet.setIcon(((Boolean) vProduct[GLOBAL]) ? BSProductsModel.PRODUCT_GLOBAL : BSProductsModel.PRODUCT_LOCAL);
        vRet.setText((String) vProduct[NAME]);
        return vRet;
      }
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.DefaultListModel#getSize()
     */
    @Override
    public int getSize()
    {
      // A single product with 3 parts gives 4 rows; three infos give 3 rows, and their parts are
      // not listed.
      int vRet = iProductInfos.size();
      if (vRet == 1)
        vRet = vRet + iProduct.getParts().size();
      return vRet;
    }

    /**
     * These wrappers make the protected fire methods of DefaultListModel callable from the
     * dialog's handlers.
     */
    public void fireContentsChanged()
    {
      fireContentsChanged(this, 0, getSize() - 1);
    }

    public void fireIntervalAdded(int aStart, int aEnd)
    {
      fireIntervalAdded(this, aStart, aEnd);
    }

    public void fireIntervalRemoved(int aStart, int aEnd)
    {
      fireIntervalRemoved(this, aStart, aEnd);
    }
  }

  private class SetupListRenderer extends BG_TDefaultListCellRenderer
  {
    private Border mLargeBorder;

    public SetupListRenderer()
    {
      setAutoCreateDefaultToolTipText(false);
      // Adds 5 pixels above and below the default border, giving the rows more height.
      mLargeBorder = new CompoundBorder(new EmptyBorder(5, 0, 5, 0), DEFAULT_BORDER);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Object> aList, Object aValue, int aIndex, boolean aSelected, boolean aFocus)
    {
      // In single mode the product row shows the localized setup caption instead of the product
      // name; part rows show the part name.
      Object vVal = aValue;
      if (vVal instanceof Product)
      {
        vVal = ((Product) vVal).getName();
        if (iProductInfos.size() == 1)
          vVal = Loc.translate("BSProducts.Dialog.Product.ProductSetup");
      }
      else if (vVal instanceof Part)
        vVal = ((Part) vVal).getName();

      super.getListCellRendererComponent(aList, vVal, aIndex, aSelected, aFocus);
      // JLabel values from the multi-product model supply their icon and text. They are forced
      // enabled because the list itself is disabled in that mode.
      if (vVal instanceof JLabel)
      {
        setIcon(((JLabel) vVal).getIcon());
        setText(((JLabel) vVal).getText());
        setEnabled(true);
      }
      setBorder(mLargeBorder);
      // The tooltip is built from the original value, not from the replaced text.
      setToolTipText(createDefaultToolTipText(aList, aValue, aIndex, aSelected, aFocus));
      return this;
    }
  }

  /**
   * Lets the user pick a file: a local chooser in upload mode, otherwise the new panel's
   * GenChooser. The file becomes a new product part, reusing an existing Part for the same URL
   * when the manager has one. The part is appended, all cards are rebuilt, the product status is
   * recomputed, and the new row is selected.
   */
  private class AddActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      final PartPropertiesPanel vPartPropPanel = createPartPanel();
      BG_TURL vUrl = null;
      if (iUpload)
      {
        LocalFileChooser vChooser = getLocalFileChooser();
        BG_TURL vDirUrl = getStartUrl();
        if (vDirUrl != null)
          try
          {
            vChooser.setCurrentDirectory(new File(vDirUrl.ToURI()));
          }
          catch (Exception ex)
          {
            ProductLog.error(ex);
          }
        // If the user does not approve, vUrl stays null and the handler returns before anything is
        // added.
        if (vChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
        {
          File vFile = vChooser.getSelectedFile();
          try
          {
            vUrl = BG_TURL.FromURI(vFile.toURI());
          }
          catch (Exception ex)
          {
            vUrl = null;
            ProductLog.error(ex);
          }
        }
      }
      else
      {
        GenChooser vChooser = vPartPropPanel.getGenChooser();
        BG_TURL vDirUrl = getStartUrl();
        if (vDirUrl != null)
          vChooser.setCurrentDirectory(new FileResource(vDirUrl, false));

        if (vChooser.showDialog(ProductPropertiesDlg.this, Loc.translate("applications.caption.OK")) != JFileChooser.APPROVE_OPTION)
          return;
        FileResource vSelectedArr = (FileResource) vChooser.getSelectedFile();
        vUrl = vSelectedArr.getURL();
      }

      if (vUrl == null)
        return;

      try
      {
        // An existing Part with this URL is reused, and the user is told which one it is.
        Part vPart = iBSProducts.getProductManager().getPartFromURL(vUrl);
        if (vPart != null)
          Msg.info(ProductPropertiesDlg.this, "BSProducts.Operation.Properties.PartExist", new Object[]
          { vUrl.toString2(), vPart.getName() });
        else
        {
          final Object[] vSplit = PartPropertiesPanel.splitUrl(vUrl);
          // A URL that splitUrl cannot divide adds nothing.
          if (vSplit == null)
            return;
          String vFileName = vUrl.FilePart();
          vPart = new Part(vFileName, (BG_TURL) vSplit[0], (String) vSplit[1], new String[]
          { null, null, null });
        }
        List<ProductPart> vParts = iProduct.getParts();
        final ProductPart vProductPart = new ProductPart(iProduct, vPart);
        synchronized (iPartPanel)
        {
          vParts.add(vProductPart);
          iPartPanel.add(vPartPropPanel);
          // Cards are rebuilt from scratch, so every card name "Part" + i again matches position i
          // after the change.
          iPropertiesPanel.removeAll();
          iPropertiesPanel.add(iProductPanel, PRODUCT);
          for (int i = 0; i < iPartPanel.size(); ++i)
            iPropertiesPanel.add(iPartPanel.get(i), PART + i);
          // The guard keeps StatusProductHandler from pushing the recomputed product status back
          // onto every part panel.
          iStatusChanged = true;
          iProductPanel.setStatus(StatusDefinitions.getProductStatus(iProduct));
          iStatusChanged = false;
        }
        vPartPropPanel.setPart(vProductPart.getPart(), iProductInfos.size() > 1);
        SetupListModel vModel = (SetupListModel) iList.getModel();
        // getSize already counts the new part, so the interval announced is the new last row.
        vModel.fireIntervalAdded(vModel.getSize(), vModel.getSize());
        // Selecting the new row fires valueChanged, which saves and shows the new part's card.
        iList.setSelectedIndex(iList.getModel().getSize() - 1);
      }
      catch (Exception ex)
      {
        ProductLog.error(ex);
      }
    }
  }

  /**
   * Runs only for part rows, since the button is disabled otherwise. Row r removes part and panel
   * r - 1, then cards are rebuilt. The same row stays selected unless it was the last: with size 4
   * and row 3 removed, the size becomes 3, so row 2 is selected.
   */
  private class RemoveActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      int vActualIndex = iList.getSelectedIndex();
      List<ProductPart> vParts = iProduct.getParts();
      synchronized (iPartPanel)
      {
        vParts.remove(vActualIndex - 1);
        iPartPanel.remove(vActualIndex - 1);
        iPropertiesPanel.removeAll();
        iPropertiesPanel.add(iProductPanel, PRODUCT);
        for (int i = 0; i < iPartPanel.size(); ++i)
          iPropertiesPanel.add(iPartPanel.get(i), PART + i);
        iStatusChanged = true;
        iProductPanel.setStatus(StatusDefinitions.getProductStatus(iProduct));
        iStatusChanged = false;
      }
      ((SetupListModel) iList.getModel()).fireIntervalRemoved(vActualIndex, vActualIndex);
      // Changing the selection fires valueChanged, whose save now runs on the already realigned
      // lists.
      iList.setSelectedIndex(iList.getModel().getSize() == vActualIndex ? vActualIndex - 1 : vActualIndex);
    }
  }

  /**
   * Row r swaps parts r - 1 and r - 2, and their panels, in both lists. For example, row 3 swaps
   * parts 2 and 1, and the selection follows to row 2.
   */
  private class UpActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      int vIndex = iList.getSelectedIndex();
      List<ProductPart> vParts = iProduct.getParts();
      synchronized (iPartPanel)
      {
        // The inner set stores part r - 1 at r - 2 and returns the part it replaced; the outer set
        // puts that part at r - 1.
        vParts.set(vIndex - 1, vParts.set(vIndex - 2, vParts.get(vIndex - 1)));
        PartPropertiesPanel vPart = iPartPanel.get(vIndex - 1);
        vPart = iPartPanel.set(vIndex - 2, vPart);
        iPartPanel.set(vIndex - 1, vPart);
        iPropertiesPanel.removeAll();
        iPropertiesPanel.add(iProductPanel, PRODUCT);
        for (int i = 0; i < iPartPanel.size(); ++i)
          iPropertiesPanel.add(iPartPanel.get(i), PART + i);
      }
      ((SetupListModel) iList.getModel()).fireContentsChanged();
      iList.setSelectedIndex(vIndex - 1);
    }
  }

  /**
   * Row r swaps parts r - 1 and r, and their panels. For example, row 2 swaps parts 1 and 2, and
   * the selection follows to row 3.
   */
  private class DownActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      int vIndex = iList.getSelectedIndex();
      List<ProductPart> vParts = iProduct.getParts();
      synchronized (iPartPanel)
      {
        vParts.set(vIndex - 1, vParts.set(vIndex, vParts.get(vIndex - 1)));
        PartPropertiesPanel vPart = iPartPanel.get(vIndex - 1);
        vPart = iPartPanel.set(vIndex, vPart);
        iPartPanel.set(vIndex - 1, vPart);
        iPropertiesPanel.removeAll();
        iPropertiesPanel.add(iProductPanel, PRODUCT);
        for (int i = 0; i < iPartPanel.size(); ++i)
          iPropertiesPanel.add(iPartPanel.get(i), PART + i);
      }
      ((SetupListModel) iList.getModel()).fireContentsChanged();
      iList.setSelectedIndex(vIndex + 1);
    }
  }

  /**
   * Radio button handlers of the multi-product header, each switching the card panel.
   */
  private class ProductsActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      selectProducts();
    }
  }

  private class PartsActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      selectParts();
    }
  }

  private void selectProducts()
  {
    CardLayout vLayout = (CardLayout) iPropertiesPanel.getLayout();
    vLayout.show(iPropertiesPanel, PRODUCT);
  }

  /**
   * Shows the card of the first part, which is the only part card reachable in multi-product mode.
   */
  private void selectParts()
  {
    CardLayout vLayout = (CardLayout) iPropertiesPanel.getLayout();
    vLayout.show(iPropertiesPanel, PART + "0");
  }

  /**
   * Copies the product panel's status onto every part panel and then saves. The guard stays set
   * meanwhile, so status events from the part panels do not recompute the product status halfway
   * through.
   */
  private class StatusProductHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      if (iStatusChanged)
        return;
      synchronized (iPartPanel)
      {
        iStatusChanged = true;
        for (int i = 0; i < iPartPanel.size(); ++i)
          iPartPanel.get(i).setStatus(iProductPanel.getStatus(), true);
        saveChanges();
        iStatusChanged = false;
      }
    }
  }

  /**
   * Saves the part edits and then derives the product status from the parts. The guard stops the
   * product panel's resulting event from pushing that status back down to the parts.
   */
  private class StatusPartHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      if (iStatusChanged)
        return;
      iStatusChanged = true;
      saveChanges();
      iProductPanel.setStatus(StatusDefinitions.getProductStatus(iProduct));
      iStatusChanged = false;
    }
  }

  /**
   * A typed or browsed destination replaces the smart one. setSelected fires no action event, so
   * the enabled states of the URL field and the Show Location button stay as they were.
   */
  private class DestinationUrlHandler implements BG_IBG_TURLChangeListener
  {
    @Override
    public void OutputSpecChanged(BG_TURL aUrl, String aName) throws Exception
    {
      if (iCheckDestination != null)
        iCheckDestination.setSelected(false);
      iDestinationFile = getUrlString(aUrl, aName);
    }
  }

  private DestinationUrlHandler getDestinationUrlListener()
  {
    if (iDestinationUrlListener == null)
      iDestinationUrlListener = new DestinationUrlHandler();
    return iDestinationUrlListener;
  }

  /**
   * While the checkbox is selected the URL field is disabled, Show Location is enabled and the
   * destination is computed from the smart location setting. Clearing the checkbox only swaps the
   * enabled states and keeps the last destination.
   */
  private class SmartDestinationHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      boolean vSmart = iCheckDestination.isSelected();
      iProductDestination.setEnabled(!vSmart);
      iBShowLocation.setEnabled(vSmart);
      if (vSmart)
        setDestFileCFS();
    }
  }

  private SmartDestinationHandler getSmartDestinationListener()
  {
    if (iSmartDestinationListener == null)
      iSmartDestinationListener = new SmartDestinationHandler();
    return iSmartDestinationListener;
  }

  private class ShowLocationHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Saving first lets the location dialog work on the current edits.
      saveChanges();
      Window vOwner = SwingUtilities.windowForComponent(iBShowLocation);
      new SmartLocationDlg(vOwner, iJob, iProduct).setVisible(true);
    }
  }

  private ShowLocationHandler getShowLocationListener()
  {
    if (iShowLocationListener == null)
      iShowLocationListener = new ShowLocationHandler();
    return iShowLocationListener;
  }
  
  private AddActionHandler getAddActionListener()
  {
    if (iAddActionListener == null)
      iAddActionListener = new AddActionHandler();
    return iAddActionListener;
  }
  
  private RemoveActionHandler getRemoveActionListener()
  {
    if (iRemoveActionListener == null)
      iRemoveActionListener = new RemoveActionHandler();
    return iRemoveActionListener;
  }
  
  private UpActionHandler getUpActionListener()
  {
    if (iUpActionListener == null)
      iUpActionListener = new UpActionHandler();
    return iUpActionListener;
  }
  
  private DownActionHandler getDownActionListener()
  {
    if (iDownActionListener == null)
      iDownActionListener = new DownActionHandler();
    return iDownActionListener;
  }
  /** checks product panel and all part panels
   * 
   * @return returns true if all required values
   *         of component <code>iProductPanel</code>
   *         and the components of all <code>iPartPanel</code>
   *         are set.
   */
  private boolean checkReqValues()
  {
    // &= always evaluates its right side, so checkReqValues runs on every panel even after one has
    // failed.
    boolean vCheck = true;
    vCheck &= iProductPanel.checkReqValues();
    for(PartPropertiesPanel panel : iPartPanel)
      vCheck &= panel.checkReqValues();
    return vCheck;
  }
}
