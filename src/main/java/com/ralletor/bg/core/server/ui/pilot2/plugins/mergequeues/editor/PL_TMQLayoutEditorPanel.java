/*
 * Builds the merge-queue layout editor: a card layout that shows a message panel while no layout
 * proposal is set, and otherwise a split pane with the layout canvas on the left and, on the
 * right, either an info panel or a searchable list of press plates. Proposals, plates, preview
 * images and cut data are passed to both the canvas and the list, and canvas image and selection
 * events keep the list's rotation hints and the info fields in step. Edits typed into the info
 * panel move images or resize the merged plate on the canvas and post undoable edits through it.
 * The list lets one plate be dragged onto the canvas, and background workers load more plates and
 * then their cut data and previews.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.editor;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TMQImageCutDataWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues.PL_TMQImagesFilter;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Owns the canvas and every side panel. The constructor must create the canvas before the size
 * panel, because that panel reads canvas actions and registers canvas listeners in its own
 * constructor. It must also create the images list before the browser panel, which wraps that list
 * in its scroll pane.
 */
public class PL_TMQLayoutEditorPanel extends JPanel {
  /**
   * Drag flavor for press plates. Its representation class is the entry wrapper, but the
   * transferable below hands over a Hashtable holding the keys Id and Rotation, so any drop target
   * has to read the data in that form.
   */
  public static final DataFlavor PRESS_PLATE_DATA_FLAVOR;
  static {
    // A null human-readable name is passed, so the flavor takes its default name from the class.
    PRESS_PLATE_DATA_FLAVOR = new DataFlavor(MQ_TQEntryWrapper.class, null);
  }

  private PL_TMQLayoutEditorCanvas mCanvas;

  private RevealOnCanvasAction mRevealOnCanvasAction;
  private ImagesList mImagesList;

  private BG_TSplitPane mSplitPane;
  private NoLayoutProposalPanel mLayoutUnavailablePanel;
  private SizePanel mSizePanel;
  private JScrollPane mSizePanelContainer;
  private BrowserPanel mBrowserPanel;

  /**
   * Both proxies come from the shared resource container. If the lookup throws, the exception is
   * printed and construction goes on with the proxies left null, and the canvas still receives
   * iPLProxy.
   */
  private PL_TProxy iPLProxy;
  private CFS_TProxy iCFSProxy;

  public PL_TMQLayoutEditorPanel(SN_TModel inModel, PL_TFrameContext inContext) {
    setOpaque(true);
    try {
      iPLProxy = BG_TResourceContainer.getInstance().getResource(PL_TProxy.class);
      iCFSProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Created first, because later steps and the nested panels read its action map and add
    // listeners to it.
    mCanvas = new PL_TMQLayoutEditorCanvas(iPLProxy, inContext);
    mCanvas.setBorder(new EmptyBorder(22, 22, 50, 22));

    mRevealOnCanvasAction = new RevealOnCanvasAction();

    mImagesList = new ImagesList();
    mImagesList.setLayoutOrientation(JList.VERTICAL);

    // Alt plus the platform menu-shortcut modifier plus Down selects, on the canvas, the images
    // that match the plates selected in the list.
    mImagesList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "revealOnMergedPlate");
    mImagesList.getActionMap().put("revealOnMergedPlate", mRevealOnCanvasAction);

    // The size panel's constructor uses mCanvas, so this call has to come after the canvas is
    // assigned.
    mSizePanel = new SizePanel(inModel);
    // The browser panel's constructor wraps mImagesList, so the list has to exist before this
    // call.
    mBrowserPanel = new BrowserPanel();
    mBrowserPanel.setVisible(false);

    // Info starts selected. That matches the Info card, which is added first to the right-hand
    // card layout and is therefore the one shown at first.
    JToggleButton infoButton = new BG_TToggleButton(Loc.translate("mergequeues.button.INFO"));
    infoButton.putClientProperty("JButton.buttonType", "segmented");
    infoButton.putClientProperty("JButton.segmentPosition", "first");
    infoButton.putClientProperty("JComponent.sizeVariant", "small");
    infoButton.setSelected(true);
    JToggleButton pressPlatesButton = new BG_TToggleButton(Loc.translate("mergequeues.button.PRESS_PLATES"));
    pressPlatesButton.putClientProperty("JButton.buttonType", "segmented");
    pressPlatesButton.putClientProperty("JButton.segmentPosition", "last");
    pressPlatesButton.putClientProperty("JComponent.sizeVariant", "small");
    // The button group makes the two segmented buttons mutually exclusive, so exactly one view
    // mode stays selected.
    ButtonGroup viewModeButtonGroup = new ButtonGroup();
    viewModeButtonGroup.add(infoButton);
    viewModeButtonGroup.add(pressPlatesButton);
    BG_TParameterBox buttonBox = new BG_TParameterBox();
    if(!BG_TSystem.MAC_OS_X)
      buttonBox.setBorder(new EmptyBorder(4, 4, 4, 4));
    buttonBox.add(Box.createHorizontalGlue());
    buttonBox.add(infoButton);
    buttonBox.add(pressPlatesButton);
    buttonBox.add(Box.createHorizontalGlue());

    mSizePanelContainer = new JScrollPane(mSizePanel);
    mSizePanelContainer.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    mSizePanelContainer.setBorder(new EmptyBorder(0, 0, 0, 0));

    // The card names Info and PressPlates must match the strings given to the SelectViewModeAction
    // instances below, or a button click shows nothing new.
    JPanel rightPanel = new JPanel();
    CardLayout rightPanelLayout = new CardLayout();
    rightPanel.setLayout(rightPanelLayout);
    rightPanel.add(mSizePanelContainer, "Info");
    rightPanel.add(mBrowserPanel, "PressPlates");

    JPanel backPane = new JPanel();
    // Matching the size panel's background keeps the area around the button box the same colour as
    // the info card.
    backPane.setBackground(mSizePanel.getBackground());
    if(!BG_TSystem.MAC_OS_X)
      backPane.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
    backPane.setLayout(new BorderLayout());
    backPane.add(buttonBox, BorderLayout.NORTH);
    backPane.add(rightPanel, BorderLayout.CENTER);

    mLayoutUnavailablePanel = new NoLayoutProposalPanel();
    mLayoutUnavailablePanel.setBackground(UIManager.getColor("Table.background"));

    mSplitPane = new BG_TSplitPane();
    mSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
    // A resize weight of 1 gives all extra width to the canvas when the window grows, so the side
    // panel keeps its width.
    mSplitPane.setResizeWeight(1);
    mSplitPane.setLeftComponent(mCanvas);
    mSplitPane.setRightComponent(backPane);
    mSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    JScrollPane layoutUnavailableContainer = new JScrollPane(mLayoutUnavailablePanel);
    layoutUnavailableContainer.setBorder(new EmptyBorder(0, 0, 0, 0));

    // The unavailable card is added first, so it stays visible until setLayoutProposal receives a
    // non-null proposal.
    CardLayout editorPanelLayout = new CardLayout();
    this.setLayout(editorPanelLayout);
    add(layoutUnavailableContainer, "LayoutUnavailablePanel");
    add(mSplitPane, "SplitPane");

    // Copies the canvas's undo and redo actions into this panel's action map, so components that
    // look up actions on this panel reach the canvas's undo handling.
    getActionMap().put("undo", mCanvas.getActionMap().get("undo"));
    getActionMap().put("redo", mCanvas.getActionMap().get("redo"));

    infoButton.addActionListener(new SelectViewModeAction("Info"));
    pressPlatesButton.addActionListener(new SelectViewModeAction("PressPlates"));


    // Keeps the images list repainted and its rotation hints current whenever images on the canvas
    // change.
    mCanvas.addImageWidgetsChangeListener(new ImageWidgetHandler());
    mImagesList.addMouseListener(new ImageDoubleClickHandler());
  }

  /**
   * Only the size panel shows lengths, so the format is forwarded there alone. The size panel
   * refreshes itself when a proposal is set.
   */
  public void setLengthFormat(BG_TMeasureFormat inLengthFormat) {
    mSizePanel.setLengthFormat(inLengthFormat);
  }

  public void setResolutionFormat(Format inResolutionFormat) {
    mSizePanel.setResolutionFormat(inResolutionFormat);
  }

  /**
   * The dimension format is used by both the size panel and the list cells, so both receive it.
   */
  public void setDimensionFormat(BG_TDimensionFormat inDimensionFormat) {
    mSizePanel.setDimensionFormat(inDimensionFormat);
    mImagesList.setDimensionFormat(inDimensionFormat);
  }

  public PL_TMQLayoutEditorCanvas getCanvas() {
    return mCanvas;
  }

  /**
   * A null reason leaves the info line empty. Otherwise the reason is upper-cased and appended to
   * the localization key prefix, so for example "locked" looks up
   * "mergequeues.removalreason.LOCKED". The proposal is then cleared, which switches to the
   * message card.
   */
  public void clearLayoutProposal(String inRemovalReason) {
    String rl = null;
    if (inRemovalReason != null)
      rl = Loc.translate("mergequeues.removalreason." + inRemovalReason.toUpperCase());
    mLayoutUnavailablePanel.setMessage(Loc.translate("mergequeues.message.LAYOUT_UNAVAILABLE"));
    mLayoutUnavailablePanel.setInfo(rl);
    setLayoutProposal(null);
  }

  /**
   * Shows the message card for null and the split pane otherwise, then passes the proposal to the
   * canvas. updateRotation has to run after the canvas update because it reads the canvas's image
   * widgets.
   */
  public void setLayoutProposal(Hashtable<String, Object> inLayoutProposal) {
    CardLayout cl = (CardLayout) getLayout();
    cl.show(this, inLayoutProposal == null ? "LayoutUnavailablePanel" : "SplitPane");
    mCanvas.setLayoutProposal(inLayoutProposal);
    updateRotation();
  }

  public Hashtable<String, Object> getLayoutProposal() {
    return mCanvas.getLayoutProposal();
  }

  public String getLayoutProposalId() {
    return mCanvas.getLayoutProposalId();
  }

  /**
   * The canvas and the list each get the same vector, so both show the same set of plates.
   */
  public void setPressPlates(Vector<MQ_TQEntryWrapper> inPlates) {
    mCanvas.setPressPlates(inPlates);
    setAllPlates(inPlates);
  }

  public Vector<MQ_TQEntryWrapper> getPressPlates() {
    return mCanvas.getPressPlates();
  }

  public void setLoadMorePressPlatesEnabled(boolean inEnabled) {
    mBrowserPanel.setLoadMoreEnabled(inEnabled);
  }

  /**
   * Passing previews to the list also clears its cache of scaled thumbnails, so every cell is
   * rebuilt from the new images.
   */
  public void setPreviewImages(Hashtable<String, Image> inPreviewImages) {
    mCanvas.setPreviewImages(inPreviewImages);
    setAllPreviewImages(inPreviewImages);
  }

  public void setCutDatas(Hashtable<String, PL_TMQImageCutDataWrapper> inCutDatas) {
    mCanvas.setCutDatas(inCutDatas);
    setAllCutDatas(inCutDatas);
  }

  /**
   * Redirects the popup to the canvas. This panel itself never holds a popup menu.
   */
  @Override
  public void setComponentPopupMenu(JPopupMenu inPopupMenu) {
    mCanvas.setComponentPopupMenu(inPopupMenu);
  }

  /**
   * Each of these accessors returns whatever the canvas action map holds under the given key, or
   * null when the canvas has registered nothing under it.
   */
  public Action getSwapAction() {
    return mCanvas.getActionMap().get("swapSelection");
  }

  public Action getRotateAction() {
    return mCanvas.getActionMap().get("rotateSelection");
  }

  public Action getRemoveAction() {
    return mCanvas.getActionMap().get("delete");
  }

  public Action getViewPressPlateAction() {
    return mCanvas.getActionMap().get("viewPressPlate");
  }

  public Action getGoToFileAction() {
    return mCanvas.getActionMap().get("goToFile");
  }

  public Action getFileInfoAction() {
    return mCanvas.getActionMap().get("fileInfo");
  }

  private void setAllPlates(Vector<MQ_TQEntryWrapper> inPlates) {
    mImagesList.setPressPlates(inPlates);
  }

  /**
   * Rebuilds the list's rotation hints from the images placed on the canvas, as a map from plate
   * id to rotation. The list's previous hints are replaced, not merged, so plates that are no
   * longer placed lose their hint and their thumbnails fall back to rotation 0.
   */
  private void updateRotation() {
    Hashtable<String, Integer> rotations = new Hashtable<String, Integer>();
    List<PL_TMQImageWidget> images = mCanvas.getImages();
    if (images != null) {
      for (PL_TMQImageWidget i : images)
        rotations.put(i.getId(), i.getRotate());
    }
    mImagesList.setRotation(rotations);
  }

  private void setAllPreviewImages(Hashtable<String, Image> inPreviewImages) {
    mImagesList.setImagePreviews(inPreviewImages);
  }

  private void setAllCutDatas(Hashtable<String, PL_TMQImageCutDataWrapper> inCutDatas) {
    mImagesList.setCutDatas(inCutDatas);
  }

  /**
   * Matches each selected list entry to canvas widgets by id through a nested scan, then replaces
   * the canvas selection with the result. Entries with no widget are ignored, so when nothing
   * matches the canvas selection becomes empty.
   */
  private void selectPressPlatesOnCanvas() {
    List<MQ_TQEntryWrapper> selectedPlates = mImagesList.getSelectedValuesList();
    List<PL_TMQImageWidget> images = mCanvas.getImages();
    Set<PL_TMQImageWidget> selectedImages = new HashSet<PL_TMQImageWidget>();
    for (MQ_TQEntryWrapper entryWrapper : selectedPlates) {
      String id = entryWrapper.getId();
      for (PL_TMQImageWidget image : images) {
        if (id.equals(image.getId()))
          selectedImages.add(image);
      }
    }
    mCanvas.setSelectedImages(selectedImages);
  }

  /**
   * Renders a thumbnail at the given scale and rotation, with optional cut lines drawn on top. Any
   * angle other than 0 swaps the output width and height, while only 90 applies a rotation
   * transform. For example, a 200x100 preview at scale 0.5 and angle 90 gives a 50x100 image. The
   * plate sizes are swapped the other way round, so at angle 0 the plate height is paired with the
   * image width.
   */
  private static Image getScaledAndRotatedImage(Image inImage, double inScale,
      int inAngle, PL_TMQImageCutDataWrapper inCutData, double inPressPlateWidth,
      double inPressPlateHeight) {
    int width = (inAngle == 0) ? inImage.getWidth(null) : inImage.getHeight(null);
    int height = (inAngle == 0) ? inImage.getHeight(null) : inImage.getWidth(null);
    double pressPlateWidth = (inAngle == 0) ? inPressPlateHeight : inPressPlateWidth;
    double pressPlateHeight = (inAngle == 0) ? inPressPlateWidth : inPressPlateHeight;
    // Clamped to at least one pixel, because BufferedImage rejects a zero width or height. A tiny
    // scale such as 0.001 on a 200-pixel image would otherwise give 0.
    width = Math.max((int) (width * inScale), 1);
    height = Math.max((int) (height * inScale), 1);
    BufferedImage returnedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = returnedImage.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    // Translating by the output width and then rotating a quarter turn maps the source's top-left
    // corner to the output's top-right corner, so the rotated image fills the buffer.
    if(inAngle == 90) {
      g.translate(width, 0);
      g.rotate(Math.PI / 2);
    }
    g.scale(inScale, inScale);
    g.drawImage(inImage, 0, 0, null);

    // Cut lines are drawn only with cut data and positive plate sizes, because the scale below
    // divides by both plate sizes.
    if(inCutData != null && pressPlateWidth > 0 && pressPlateHeight > 0) {
      // Undoes the quarter turn so the cut-line coordinates line up with the output axes. The
      // offset is divided by inScale because the scale set above is still in effect.
      if(inAngle == 90) {
        g.rotate(-Math.PI / 2);
        g.translate(-width / inScale, 0);
      }
      // Flips the y axis so the origin sits at the bottom-left and y grows upward, then scales so
      // that the plate's size spans the whole output. For example, a 100-pixel-wide output at
      // scale 0.5 is 200 units wide, and a 400 plate width gives a factor of 0.5, so 400 plate
      // units map to 100 pixels.
      g.translate(0, height / inScale);
      g.scale(1, -1);
      g.scale(width / inScale / pressPlateWidth, height / inScale / pressPlateHeight);
      // The cut data gets the rotation flag and the plate height as passed in, not the swapped
      // value used for scaling.
      inCutData.drawStaggeredCutLines(g, inAngle == 90, inPressPlateHeight);
    }
    g.dispose();

    ImageIcon imgIC = new ImageIcon(returnedImage);
    return returnedImage;
  }

  /**
   * Switches the right-hand card layout. It finds that card panel as the parent of the size
   * panel's scroll pane, so mPanelName must be one of the card names added in the constructor.
   */
  private class SelectViewModeAction extends AbstractAction {
    private String mPanelName;

    public SelectViewModeAction(String inPanelName) {
      mPanelName = inPanelName;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Container pane = mSizePanelContainer.getParent();
      CardLayout cl = (CardLayout) pane.getLayout();
      cl.show(pane, mPanelName);
    }
  }

  /**
   * Stacks a bold 20-point message above a plain 16-point info line. There is one vertical glue
   * above the text and two below it, so the free space splits one third above and two thirds
   * below, which places the text above the middle.
   */
  private class NoLayoutProposalPanel extends JPanel {
    private JLabel mMessage;
    private JLabel mInfo;

    public NoLayoutProposalPanel() {
      mMessage = new BG_TSoftLabel("");
      mMessage.setFont(mMessage.getFont().deriveFont(Font.BOLD, 20));
      mInfo = new BG_TSoftLabel("");
      // The info font is derived from the message label's font, which is already bold at this
      // point, and is set back to plain at 16 points.
      mInfo.setFont(mMessage.getFont().deriveFont(Font.PLAIN, 16));

      setLayout(new BG_TPageBoxLayout());
      add(Box.createVerticalGlue());
      add(mMessage);
      add(Box.createVerticalStrut(30));
      add(mInfo);
      add(Box.createVerticalGlue());
      add(Box.createVerticalGlue());
    }

    public void setMessage(String inMessage) {
      mMessage.setText(inMessage);
    }

    public void setInfo(String inInfo) {
      mInfo.setText(inInfo);
    }
  }

  /**
   * Plate browser that holds the shared images list, a search field and a load-more button. The
   * scope editor turns the search input into a predicate, which is applied to the list as a
   * filter.
   */
  private class BrowserPanel extends BG_TDetailsPane {
    private Vector<MQ_TQEntryWrapper> mPressPlates;

    private BG_TSearchField mSearchField;
    private BG_TScopeEditor mScopeEditor;
    private BG_TPredicateEvaluator<MQ_TQEntryWrapper> mPredicateEvaluator;

    private JButton mLoadMoreButton;

    public BrowserPanel() {
      setLayout(new BG_TPageBoxLayout());
      setBorder(new EmptyBorder(5, 12, 5, 12));

      BG_TScrollPane scrollPane = new BG_TScrollPane(mImagesList);

      // This evaluator decides, for each list entry, whether it satisfies the predicate coming
      // from the scope editor.
      mPredicateEvaluator = PL_TMQImagesFilter.getPredicateEvaluator();

      mSearchField = new BG_TSearchField();

      // Column names looked up by index from the proxy. The same array is given to the scope
      // editor for both of its arguments.
      String[] searchableColumnNames = new String[]{
          PL_TProxy.MQImgsColumnName((short) 0),
          PL_TProxy.MQImgsColumnName((short) 1),
          PL_TProxy.MQImgsColumnName((short) 2),
          PL_TProxy.MQImgsColumnName((short) 5),
          PL_TProxy.MQImgsColumnName((short) 6),
          PL_TProxy.MQImgsColumnName((short) 7),
          PL_TProxy.MQImgsColumnName((short) 8),
          PL_TProxy.MQImgsColumnName((short) 10),
          PL_TProxy.MQImgsColumnName((short) 11),
          PL_TProxy.MQImgsColumnName((short) 12),
          PL_TProxy.MQImgsColumnName((short) 14),
          PL_TProxy.MQImgsColumnName((short) 33),
          PL_TProxy.MQImgsColumnName((short) 25),
          PL_TProxy.MQImgsColumnName((short) 15),
          PL_TProxy.MQImgsColumnName((short) 16),
          PL_TProxy.MQImgsColumnName((short) 17),
          PL_TProxy.MQImgsColumnName((short) 18),
          PL_TProxy.MQImgsColumnName((short) 19),
      };

      mScopeEditor = new BG_TScopeEditor(searchableColumnNames, searchableColumnNames);
      mScopeEditor.setSearchField(mSearchField);

      mLoadMoreButton = new JButton(Loc.translate("mergequeues.button.LOAD_MORE"));

      JPanel bottomPanel = new JPanel(new BG_TLineBoxLayout(5));
      bottomPanel.setOpaque(false);
      bottomPanel.add(mSearchField);
      bottomPanel.add(mLoadMoreButton);

      add(scrollPane);
      add(Box.createVerticalStrut(5));
      add(bottomPanel);

      // Each new predicate from the scope editor replaces the list's filter.
      mScopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());
      mLoadMoreButton.addActionListener(new LoadMoreActionHandler());
    }

    public void setLoadMoreEnabled(boolean inEnabled) {
      mLoadMoreButton.setEnabled(inEnabled);
    }

    /**
     * Disables the button before starting the fetch, so a second click cannot start another one.
     * This handler does not re-enable it; only setLoadMorePressPlatesEnabled does. A null proposal
     * makes the PlatesFetcher constructor throw here, on the event thread.
     */
    private class LoadMoreActionHandler implements ActionListener {
      @Override
      public void actionPerformed(ActionEvent e) {
        mLoadMoreButton.setEnabled(false);

        Hashtable<String, Object> proposal = getLayoutProposal();
        new PlatesFetcher(proposal).execute();
      }
    }

    private class PredicateChangeHandler implements PropertyChangeListener {
      @Override
      public void propertyChange(PropertyChangeEvent inEvent) {
        BG_IPredicate predicate = (BG_IPredicate) inEvent.getNewValue();
        mImagesList.setFilter(new ImagesFilter(predicate));
      }
    }

    /**
     * A null predicate lets every entry through. Otherwise the shared evaluator tests the entry
     * against the predicate.
     */
    private class ImagesFilter implements BG_IFilter<MQ_TQEntryWrapper> {
      private BG_IPredicate mPredicate;

      public ImagesFilter(BG_IPredicate inPredicate) {
        mPredicate = inPredicate;
      }

      @Override
      public boolean include(MQ_TQEntryWrapper inElement) {
        if (mPredicate == null)
          return true;
        return mPredicateEvaluator.evaluate(inElement, mPredicate);
      }
    }
  }

  /**
   * Info panel for the merged plate and the selected image. Its text fields commit through actions
   * that change canvas positions or plate size and post undoable edits, and update() refreshes
   * every field whenever the canvas selection or its images change.
   */
  private class SizePanel extends BG_TDetailsPane {
    /**
     * The default length unit is the millimetre. Arithmetic input is switched on in the
     * constructor, and a different format can replace this one through setLengthFormat.
     */
    private BG_TMeasureFormat mLengthFormat = BG_TMeasureFormat.getInstance(Unit.getMillimeterUnit());
    private DateFormat mDateFormat;
    private Format mResolutionFormat;
    private BG_TDimensionFormat mDimensionFormat;
    private Format mAngleFormat;
    private DecimalFormat mBeamsFormat;
    private DecimalFormat mWasteFormat;

    private BG_TPageBox mSizePanel;
    private BG_TPageBox mPressPlateInfoPanel;
    private BG_TPageBox mMergedPlateInfoPanel;

    private BG_TFormattedTextField mX;
    private BG_TFormattedTextField mY;
    private BG_TFormattedTextField mMergedPlateWidth;
    private BG_TFormattedTextField mMergedPlateHeight;

    private JLabel mDevice;
    private JLabel mPlateType;
    private JLabel mDrum;
    private JLabel mResolution;
    private JLabel mPlateBounds;
    private JLabel mPlateDueDate;
    private JLabel mCuttingFlow;
    private JLabel mWaste;
    private JLabel mAverageBeamCount;
    private JLabel mGrouping;
    private JLabel mTestStrip;

    private JLabel mFileName;
    private JLabel mFilePath;
    private JLabel mLabel;
    private JLabel mLabelPosition;
    private JLabel mSize;
    private JLabel mInk;
    private JLabel mCustomer;
    private JLabel mSubmitDate;
    private JLabel mDueDate;
    private JLabel mRotated;
    private JLabel mBeams;

    private BG_TCheckBox mTestForm;

    public SizePanel(SN_TModel inModel) {
      mLengthFormat.setArithmeticAllowed(true);
      mDateFormat = BG_TDateFormats.getPanelInstance();
      mResolutionFormat = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), Unit.getPixelsPerInchUnit());
      mDimensionFormat = new BG_TDimensionFormat(1, " mm");
      mAngleFormat = new BG_TMeasureFormatAdapter(Unit.getDegreeUnit(), Unit.getDegreeUnit());
      mBeamsFormat = new DecimalFormat();
      // Beam counts are shown with at most two decimals and waste with at most one. For example,
      // 12.345 is shown as 12.35 and 3.26 as 3.3.
      mBeamsFormat.setMaximumFractionDigits(2);
      mWasteFormat = new DecimalFormat();
      mWasteFormat.setMaximumFractionDigits(1);

      // One action instance serves both fields of each pair. The actions tell the fields apart by
      // comparing the event source with mX or mMergedPlateWidth.
      UpdatePositionAction xyAction = new UpdatePositionAction();
      UpdateMergedPlatedBoundsAction boundsAction = new UpdateMergedPlatedBoundsAction();

      // The crop buttons set the plate width or height to the canvas's cropped size, limited by
      // the drum size. See CropMergedPlateAction.
      JButton cropWidthButton = new JButton(new CropMergedPlateAction(true));
      cropWidthButton.setIcon(BG_TImageIcon.LoadImageFor("cropwidth_textfield_button"));
      cropWidthButton.setUI(new BG_TIconButtonUI());
      JButton cropHeightButton = new JButton(new CropMergedPlateAction(false));
      cropHeightButton.setIcon(BG_TImageIcon.LoadImageFor("cropheight_textfield_button"));
      cropHeightButton.setUI(new BG_TIconButtonUI());
      mMergedPlateWidth = new CommittableTextfield(12, boundsAction);
      mMergedPlateHeight = new CommittableTextfield(12, boundsAction);
      BG_TTextFieldPane mergedPlateWidthPane = new BG_TTextFieldPane(mMergedPlateWidth);
      mergedPlateWidthPane.addButton(cropWidthButton);
      BG_TTextFieldPane mergedPlateHeightPane = new BG_TTextFieldPane(mMergedPlateHeight);
      mergedPlateHeightPane.addButton(cropHeightButton);

      // These buttons reuse the canvas's centering actions. Their text is cleared so that only the
      // icon shows.
      JButton centerImageLengthwiseButton = new JButton(mCanvas.getActionMap().get("centerSelectionHorizontal"));
      centerImageLengthwiseButton.setIcon(BG_TImageIcon.LoadImageFor("center_horizontal_textfield_button"));
      centerImageLengthwiseButton.setText(null);
      centerImageLengthwiseButton.setUI(new BG_TIconButtonUI());
      JButton centerImageCrosswiseButton = new JButton(mCanvas.getActionMap().get("centerSelectionVertical"));
      centerImageCrosswiseButton.setIcon(BG_TImageIcon.LoadImageFor("center_vertical_textfield_button"));
      centerImageCrosswiseButton.setText(null);
      centerImageCrosswiseButton.setUI(new BG_TIconButtonUI());

      mX = new CommittableTextfield(12, xyAction);
      mY = new CommittableTextfield(12, xyAction);

      BG_TTextFieldPane xPane = new BG_TTextFieldPane(mX);
      xPane.addButton(centerImageLengthwiseButton);
      BG_TTextFieldPane yPane = new BG_TTextFieldPane(mY);
      yPane.addButton(centerImageCrosswiseButton);

      mDevice = createValueComponent(""); //$NON-NLS-1$
      mPlateType = createValueComponent(""); //$NON-NLS-1$
      mDrum = createValueComponent(""); //$NON-NLS-1$
      mResolution = createValueComponent(""); //$NON-NLS-1$
      mPlateBounds = createValueComponent(""); //$NON-NLS-1$
      mPlateDueDate = createValueComponent(""); //$NON-NLS-1$
      mCuttingFlow = createValueComponent(""); //$NON-NLS-1$
      mWaste = createValueComponent(""); //$NON-NLS-1$
      mAverageBeamCount = createValueComponent(""); //$NON-NLS-1$
      mGrouping = createValueComponent(""); //$NON-NLS-1$
      mTestStrip = createValueComponent(""); //$NON-NLS-1$

      mFileName = createValueComponent(""); //$NON-NLS-1$
      mFilePath = createValueComponent(""); //$NON-NLS-1$
      // The label field is built as a template value component bound to the model, unlike the
      // other plain value labels.
      mLabel = BG_TDetailsPane.createTemplateValueComponent(inModel, ""); //$NON-NLS-1$
      mLabelPosition = createValueComponent(""); //$NON-NLS-1$
      mSize = createValueComponent(""); //$NON-NLS-1$
      mInk = createValueComponent(""); //$NON-NLS-1$
      mCustomer = createValueComponent(""); //$NON-NLS-1$
      mSubmitDate = createValueComponent(""); //$NON-NLS-1$
      mDueDate = createValueComponent(""); //$NON-NLS-1$
      mRotated = createValueComponent(""); //$NON-NLS-1$
      mBeams = createValueComponent(""); //$NON-NLS-1$
      mTestForm = new BG_TCheckBox(new ToggleTestFormAction());
      mTestForm.setOpaque(false);
      mTestForm.putClientProperty("JComponent.sizeVariant", "small");

      // pressPlateGroup is shared by the info rows of both the merged-plate panel and the image
      // panel. group is shared by the four W, H, X and Y rows.
      BG_TParameterGroup pressPlateGroup = new BG_TParameterGroup(true);
      BG_TParameterGroup group = new BG_TParameterGroup(true);

      BG_TPageBox mergedPlateSizePanel = new BG_TPageBox();
      mergedPlateSizePanel.setBorder(new EmptyBorder(5, 25, 1, 25));
      mergedPlateSizePanel.add(BG_TDetailsPane.createSeparator());
      mergedPlateSizePanel.add(new BG_TParameterContainer(group, mergedPlateWidthPane, createLabel("W:"), 1));
      mergedPlateSizePanel.add(new BG_TParameterContainer(group, mergedPlateHeightPane, createLabel("H:"), 1));

      mMergedPlateInfoPanel = new BG_TPageBox();
      mMergedPlateInfoPanel.setBorder(new EmptyBorder(1, 5, 1, 5));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mDevice, createLabel(Loc.translate("mergequeues.label.DEVICE"))));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mPlateType, createLabel(Loc.translate("mergequeues.label.PLATE_TYPE"))));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mDrum, createLabel(Loc.translate("mergequeues.label.DRUM_NAME"))));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mResolution, createLabel(Loc.translate("mergequeues.label.RESOLUTION"))));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mPlateBounds, createLabel(Loc.translate("mergequeues.label.SIZE"))));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mPlateDueDate, createLabel(Loc.translate("mergequeues.label.DUE_DATE"))));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mCuttingFlow, createLabel(Loc.translate("mergequeues.label.CUTTING_FLOW"))));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mWaste, createLabel(Loc.translate("mergequeues.label.WASTE"))));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mAverageBeamCount, createLabel(Loc.translate("mergequeues.label.BEAMS"))));
      mMergedPlateInfoPanel.add(Box.createVerticalStrut(10));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mGrouping, createLabel(Loc.translate("mergequeues.label.GROUPING"))));
      mMergedPlateInfoPanel.add(Box.createVerticalStrut(10));
      mMergedPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mTestStrip, createLabel(Loc.translate("mergequeues.label.TEST_STRIP"))));

      mSizePanel = new BG_TPageBox();
      mSizePanel.setBorder(new EmptyBorder(5, 25, 1, 25));
      mSizePanel.add(BG_TDetailsPane.createSeparator());
      mSizePanel.add(new BG_TParameterContainer(group, xPane, createLabel("X:"), 1));
      mSizePanel.add(new BG_TParameterContainer(group, yPane, createLabel("Y:"), 1));

      BG_TPageBox separatorPanel = new BG_TPageBox();
      separatorPanel.setBorder(new EmptyBorder(1, 5, 1, 5));
      separatorPanel.add(BG_TDetailsPane.createSeparator());

      mPressPlateInfoPanel = new BG_TPageBox();
      mPressPlateInfoPanel.setBorder(new EmptyBorder(5, 5, 1, 5));
      mPressPlateInfoPanel.add(BG_TDetailsPane.createSeparator());
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mFileName, createLabel(Loc.translate("mergequeues.label.FILE_NAME"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mFilePath, createLabel(Loc.translate("mergequeues.label.FILE_PATH"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mLabel, createLabel(Loc.translate("mergequeues.label.LABEL"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mLabelPosition, createLabel(Loc.translate("mergequeues.label.POSITION"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mSize, createLabel(Loc.translate("mergequeues.label.SIZE"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mInk, createLabel(Loc.translate("mergequeues.label.INK"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mCustomer, createLabel(Loc.translate("mergequeues.label.CUSTOMER_NAME"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mSubmitDate, createLabel(Loc.translate("mergequeues.label.SUBMIT_DATE"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mDueDate, createLabel(Loc.translate("mergequeues.label.DUE_DATE"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mRotated, createLabel(Loc.translate("mergequeues.label.ROTATED"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mBeams, createLabel(Loc.translate("mergequeues.label.BEAMS"))));
      mPressPlateInfoPanel.add(new BG_TParameterContainer(pressPlateGroup, mTestForm));

      // Stacks the sections from top to bottom: merged plate info, plate W/H fields, image info,
      // image X/Y fields.
      BG_TPageBox sizePanel = new BG_TPageBox();
      sizePanel.add(mMergedPlateInfoPanel);
      sizePanel.add(mergedPlateSizePanel);
      sizePanel.add(mPressPlateInfoPanel);
      sizePanel.add(mSizePanel);

      setLayout(new BG_TPageBoxLayout());
      add(sizePanel);

      // Both listeners call update(), so the fields follow both selection changes and image edits
      // on the canvas.
      mCanvas.addSelectionChangeListener(new SelectionChangeHandler());
      mCanvas.addImageWidgetsChangeListener(new ImageWidetChangeHandler());

    }

    /**
     * A refresh happens only while a proposal is loaded, because update() reads proposal data. The
     * same guard holds for the two setters below.
     */
    public void setLengthFormat(BG_TMeasureFormat inLengthFormat) {
      mLengthFormat = inLengthFormat;
      if (getLayoutProposal() != null)
        update();
    }

    public void setResolutionFormat(Format inResolutionFormat) {
      mResolutionFormat = inResolutionFormat;
      if (getLayoutProposal() != null)
        update();
    }

    public void setDimensionFormat(BG_TDimensionFormat inDimensionFormat) {
      mDimensionFormat = inDimensionFormat;
      if (getLayoutProposal() != null)
        update();
    }

    /**
     * With exactly one selected image, fills X and Y from that image's margins and fills the image
     * info from its plate. Otherwise shows "-" in X and Y and hides the image info. The
     * merged-plate fields are refreshed in every case.
     */
    private void update() {
      Set<PL_TMQImageWidget> images = mCanvas.getSelectedImages();
      if (images.size() == 1) {

        PL_TMQImageWidget image = images.iterator().next();
        // Margins are taken as millimetres and then formatted with the current length format,
        // which may show another unit.
        mX.setValue(mLengthFormat.format(new Measure(image.getMarginX(), Unit.getMillimeterUnit())));
        mY.setValue(mLengthFormat.format(new Measure(image.getMarginY(), Unit.getMillimeterUnit())));

        // If the canvas has no plate for this id, the image info labels keep their previous text.
        MQ_TQEntryWrapper plate = mCanvas.getPlate(image.getId());
        if (plate != null) {
          String rotation = "--"; //$NON-NLS-1$
          // A rotation of -1 is shown as "--". Any other angle is formatted in degrees.
          int angle = image.getRotate();
          if (angle != -1)
            rotation = mAngleFormat.format(Integer.valueOf(angle));
          // A plate rotation of null or "mq" defers to the queue: if the canvas disallows rotation
          // the forced angle becomes 0, otherwise there is no constraint. Any other value is
          // parsed as an integer angle and appended as a localized forced-angle note, and a
          // non-numeric value makes Integer.valueOf throw.
          String constraint = plate.getRotation();
          if (constraint == null || constraint.equals("mq")) { //$NON-NLS-1$
            if (!mCanvas.isRotationAllowed())
              constraint = "0"; //$NON-NLS-1$
            else
              constraint = null;
          }
          if (constraint != null)
            rotation += " (" + Loc.translate("mergequeues.sentence.FORCE_ANGLE", mAngleFormat.format(Integer.valueOf(constraint))) + ")"; //$NON-NLS-1$

          // Any rotation other than 0 swaps the sides, so the size is shown as placed. For
          // example, a 300x200 image rotated 90 degrees is shown as 200x300.
          double w = (image.getRotate() == 0) ? image.getImageWidth() : image.getImageHeight();
          double h = (image.getRotate() == 0) ? image.getImageHeight() : image.getImageWidth();

          String labelPosition = "--"; //$NON-NLS-1$
          String tmpLblPos = plate.getLblPosition();
          // A test strip always shows the longest-side position. Otherwise "l" maps to left and
          // "t" to top, and any other value shows "--".
          if (plate.isTestStrip()) {
            labelPosition = Loc.translate("mergequeues.position.LONGEST_SIDE");
          } else if ("l".equals(tmpLblPos)) {
            labelPosition = Loc.translate("mergequeues.position.LEFT");
          } else if ("t".equals(tmpLblPos)) {
            labelPosition = Loc.translate("mergequeues.position.TOP");
          }

          mFileName.setText(plate.getFileName());
          mFilePath.setText((plate.getFolder() != null) ? plate.getFolder().toString2() : "--"); //$NON-NLS-1$
          mLabel.setText((image.getLabel() != null && !image.getLabel().isEmpty()) ?
              image.getLabel() : "--"); //$NON-NLS-1$
          mLabelPosition.setText(labelPosition);
          mSize.setText(mDimensionFormat.format(w, h));
          mInk.setText(plate.getInk());
          mCustomer.setText((plate.getCustomerName() != null &&
              !plate.getCustomerName().trim().isEmpty()) ?
              plate.getCustomerName() :
              "--"); //$NON-NLS-1$
          mSubmitDate.setText((plate.getSubmitDate() != null) ? mDateFormat.format(plate.getSubmitDate()) : "--"); //$NON-NLS-1$
          mDueDate.setText((plate.getDueDate() != null) ? mDateFormat.format(plate.getDueDate()) : "--"); //$NON-NLS-1$
          mRotated.setText(rotation);
        }
        // A test-form image shows the canvas's maximum beams; any other image shows its own beams.
        // The list is written in reverse order, so beams [3, 5, 7] are shown as "7, 5, 3".
        Vector<? extends Number> beams = null;
        if (image.isTestForm())
          beams = mCanvas.getMaximumBeams();
        else
          beams = mCanvas.getBeams(image.getId());
        if (beams != null) {
          StringBuilder beamsString = new StringBuilder();
          for (int i = beams.size() - 1; i >= 0; i--) {
            beamsString.append(String.valueOf(beams.get(i)));
            if (i != 0)
              beamsString.append(", "); //$NON-NLS-1$
          }
          mBeams.setText(beamsString.toString());
        } else {
          mBeams.setText("--"); //$NON-NLS-1$
        }
        mTestForm.setSelected(image.isTestForm());

        mSizePanel.setVisible(true);
        mPressPlateInfoPanel.setVisible(true);
      } else {
        mX.setValue("-"); //$NON-NLS-1$
        mY.setValue("-"); //$NON-NLS-1$
        // With several images selected, the X/Y rows stay visible so a relative move can be typed.
        // With none selected, they are hidden.
        mSizePanel.setVisible(images.size() != 0);
        mPressPlateInfoPanel.setVisible(false);
      }

      // The plate sizes are refreshed even without a proposal. The canvas values are taken as
      // millimetres.
      mMergedPlateWidth.setValue(mLengthFormat.format(new Measure(mCanvas.getPlateWidth(), Unit.getMillimeterUnit())));
      mMergedPlateHeight.setValue(mLengthFormat.format(new Measure(mCanvas.getPlateHeight(), Unit.getMillimeterUnit())));

      Hashtable<String, Object> imageLayout = getLayoutProposal();
      if (imageLayout != null) {
        // The proposal map is expected to hold a "Proposal" map and a "Constraints" map. Both are
        // cast without checks, so a missing entry leads to a NullPointerException below.
        Hashtable<String, Object> proposal = (Hashtable<String, Object>) imageLayout.get("Proposal"); //$NON-NLS-1$
        Hashtable<String, String> mergedPlateConstraints = (Hashtable<String, String>) imageLayout.get("Constraints"); //$NON-NLS-1$
        String device = (String) proposal.get("Device"); //$NON-NLS-1$
        String plateType = mergedPlateConstraints.get("PlateType"); //$NON-NLS-1$
        String drum = (String) proposal.get("Drum"); //$NON-NLS-1$
        Date dueDate = (Date) proposal.get("Due"); //$NON-NLS-1$
        String cuttingFlow = mergedPlateConstraints.get("CutWF"); //$NON-NLS-1$
        if (cuttingFlow == null || cuttingFlow.isEmpty())
          cuttingFlow = "--"; //$NON-NLS-1$
        double width = mCanvas.getPlateWidth();
        double height = mCanvas.getPlateHeight();

        // Collects, separated by commas, the file names of the placed images whose plates are test
        // strips.
        StringBuilder testStripFileNames = new StringBuilder();
        for (PL_TMQImageWidget inImageProposal : mCanvas.getImages()) {
          String id = inImageProposal.getId();
          MQ_TQEntryWrapper entryWrapper = mCanvas.getPlate(id);
          if (entryWrapper != null && (Boolean)entryWrapper.isTestStrip()) {
            if (testStripFileNames.length() > 0)
              testStripFileNames.append(", "); //$NON-NLS-1$
            testStripFileNames.append(entryWrapper.getFileName());
          }
        }

        StringBuilder groupingBuilder = new StringBuilder();
        // Joins every non-blank constraint value, PlateType and CutWF included, in the hashtable's
        // iteration order, which is not fixed. For example, constraints {PlateType=A, CutWF=""}
        // give "A". If every value is blank the text is "--".
        for (String v : mergedPlateConstraints.values()) {
          if (v.trim().isEmpty())
            continue;
          if (groupingBuilder.length() > 0)
            groupingBuilder.append(", "); //$NON-NLS-1$
          groupingBuilder.append(v);
        }
        String grouping = groupingBuilder.toString();
        if (grouping.isEmpty())
          grouping = "--"; //$NON-NLS-1$

        String mergedPlateResolution = "--"; //$NON-NLS-1$
        // The resolution is formatted only when it is stored as a String. That string must parse
        // as a double, or Double.valueOf throws.
        Object o = mergedPlateConstraints.get("Resolution"); //$NON-NLS-1$
        if (o instanceof String) {
          Double resolution = Double.valueOf((String) o);
          mergedPlateResolution = mResolutionFormat.format(resolution);
        }

        String testStrip = testStripFileNames.toString();
        if (testStrip.isEmpty())
          testStrip = "--"; //$NON-NLS-1$

        String averageBeams = "--"; //$NON-NLS-1$
        // A negative average beam count is shown as "--". Zero is still formatted.
        if (mCanvas.getAverageBeamCount() >= 0)
          averageBeams = mBeamsFormat.format(mCanvas.getAverageBeamCount());

        mDevice.setText(device);
        mPlateType.setText(plateType);
        mDrum.setText(drum);
        mResolution.setText(mergedPlateResolution);
        mPlateBounds.setText(mDimensionFormat.format(width, height));
        mPlateDueDate.setText((dueDate != null) ? mDateFormat.format(dueDate) : "--"); //$NON-NLS-1$
        mCuttingFlow.setText(cuttingFlow);
        // Waste is formatted with one decimal and a percent sign, so 12.34 is shown as "12.3%".
        mWaste.setText(mWasteFormat.format(mCanvas.getWaste()) + "%"); //$NON-NLS-1$
        mAverageBeamCount.setText(averageBeams);
        mGrouping.setText(grouping);
        mTestStrip.setText(testStrip);
      }
    }

    /**
     * Undoable change of one plate side, with mWidth choosing which side. undo and redo each set
     * the stored size on the canvas and then fire operation 4 for all images so listeners refresh.
     * The super calls come first so that an edit in the wrong state throws before anything
     * changes.
     */
    private class ResizePlateEdit extends AbstractUndoableEdit {
      private double mOriginalSize;
      private double mNewSize;
      private boolean mWidth;

      public ResizePlateEdit(double inOriginalSize, double inNewSize, boolean inWidth) {
        mOriginalSize = inOriginalSize;
        mNewSize = inNewSize;
        mWidth = inWidth;
      }

      @Override
      public String getPresentationName() {
        return Loc.translate("mergequeues.action.resize");
      }

      @Override
      public void undo() throws CannotUndoException {
        super.undo();
        if (mWidth)
          mCanvas.setPlateWidth(mOriginalSize);
        else
          mCanvas.setPlateHeight(mOriginalSize);
        PL_TMQImageWidget[] images = new PL_TMQImageWidget[mCanvas.getImages().size()];
        mCanvas.getImages().toArray(images);
        PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 4, images);
        mCanvas.fireImageWidgetEvent(imageEvent);
      }

      @Override
      public void redo() throws CannotRedoException {
        super.redo();
        if (mWidth)
          mCanvas.setPlateWidth(mNewSize);
        else
          mCanvas.setPlateHeight(mNewSize);
        PL_TMQImageWidget[] images = new PL_TMQImageWidget[mCanvas.getImages().size()];
        mCanvas.getImages().toArray(images);
        PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 4, images);
        mCanvas.fireImageWidgetEvent(imageEvent);
      }
    }

    /**
     * Undoable test-form flag on one image. undo restores the stored original and redo sets its
     * negation, so the stored value must be the state from before the change.
     */
    private class ToggleTestformEdit extends AbstractUndoableEdit {
      private PL_TMQImageWidget mImage;
      private boolean mOriginalTestForm;

      public ToggleTestformEdit(PL_TMQImageWidget inImage, boolean inOriginalTestForm) {
        mImage = inImage;
        mOriginalTestForm = inOriginalTestForm;
      }

      @Override
      public String getPresentationName() {
        return Loc.translate("mergequeues.action.testform");
      }

      @Override
      public void undo() throws CannotUndoException {
        super.undo();
        mImage.setTestForm(mOriginalTestForm);
        PL_TMQImageWidget[] images = {mImage};
        PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 4, images);
        mCanvas.fireImageWidgetEvent(imageEvent);
      }

      @Override
      public void redo() throws CannotRedoException {
        super.redo();
        mImage.setTestForm(!mOriginalTestForm);
        PL_TMQImageWidget[] images = {mImage};
        PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 4, images);
        mCanvas.fireImageWidgetEvent(imageEvent);
      }
    }

    /**
     * Undoable move that stores absolute x/y positions for each image before and after. Both
     * directions write those positions back, make the moved images the canvas selection, and fire
     * operation 2 for them.
     */
    private class MoveImagesEdit extends AbstractUndoableEdit {
      private Map<PL_TMQImageWidget, Point2D.Double> mOriginalPositions;
      private Map<PL_TMQImageWidget, Point2D.Double> mNewPositions;

      public MoveImagesEdit(Map<PL_TMQImageWidget, Point2D.Double> inOriginalPositions, Map<PL_TMQImageWidget, Point2D.Double> inNewPositions) {
        mOriginalPositions = inOriginalPositions;
        mNewPositions = inNewPositions;
      }

      @Override
      public String getPresentationName() {
        return Loc.translate("mergequeues.action.move");
      }

      @Override
      public void undo() throws CannotUndoException {
        super.undo();
        Set<PL_TMQImageWidget> newSelection = new HashSet<PL_TMQImageWidget>(mOriginalPositions.size());
        for (PL_TMQImageWidget image : mOriginalPositions.keySet()) {
          Point2D.Double p = mOriginalPositions.get(image);
          image.setX(p.getX());
          image.setY(p.getY());
          newSelection.add(image);
        }
        mCanvas.setSelectedImages(newSelection);
        PL_TMQImageWidget[] images = new PL_TMQImageWidget[newSelection.size()];
        newSelection.toArray(images);
        PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 2, images);
        mCanvas.fireImageWidgetEvent(imageEvent);
      }

      @Override
      public void redo() throws CannotRedoException {
        super.redo();
        Set<PL_TMQImageWidget> newSelection = new HashSet<PL_TMQImageWidget>(mNewPositions.size());
        for (PL_TMQImageWidget image : mNewPositions.keySet()) {
          Point2D.Double p = mNewPositions.get(image);
          image.setX(p.getX());
          image.setY(p.getY());
          newSelection.add(image);
        }
        mCanvas.setSelectedImages(newSelection);
        PL_TMQImageWidget[] images = new PL_TMQImageWidget[newSelection.size()];
        newSelection.toArray(images);
        PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 2, images);
        mCanvas.fireImageWidgetEvent(imageEvent);
      }
    }

    /**
     * True only when the constraint ImgTechn equals one of four fixed technology names. Without a
     * proposal the result is false.
     */
    private boolean isXpsImagingTechnology() {
      Hashtable<String, Object> proposal = getLayoutProposal();
      if (proposal != null) {
        Hashtable<String, Object> merge = (Hashtable<String, Object>) proposal.get("Constraints"); //$NON-NLS-1$
        String technology = (String) merge.get("ImgTechn"); //$NON-NLS-1$

        if ("XPS Crystal UV".equals(technology) || "Speed XPS".equals(technology) //$NON-NLS-1$
            || "Standard XPS".equals(technology) || "Quartz Pixel+ with XPS".equals(technology))
          return true;
      }
      return false;
    }

    /**
     * True only when the proposal's XpsUvForAllPlates entry is Boolean.TRUE. A missing entry or
     * any other value gives false.
     */
    private boolean isXpsUvForAllPlates() {
      Hashtable<String, Object> proposal = getLayoutProposal();
      if (proposal != null) {
        Hashtable<String, Object> merge = (Hashtable<String, Object>) proposal.get("Proposal"); //$NON-NLS-1$
        return Boolean.TRUE.equals(merge.get("XpsUvForAllPlates")); //$NON-NLS-1$
      }
      return false;
    }

    /**
     * Crops one side of the merged plate to the canvas's cropped size. With one of the listed
     * imaging technologies and without the flag for all plates, an error is shown and nothing
     * changes.
     */
    private class CropMergedPlateAction extends AbstractAction {
      private boolean mCropWidth;

      public CropMergedPlateAction(boolean inCropWidth) {
        mCropWidth = inCropWidth;
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        if (isXpsImagingTechnology() && !isXpsUvForAllPlates()) {
          Msg.err((Component) e.getSource(), Loc.translate("mergequeues.message.PARTIAL_PLATE_NOT_SUPPORTED_XPS"), //$NON-NLS-1$
              Loc.translate("mergequeues.info.PARTIAL_PLATE_NOT_SUPPORTED_XPS")); //$NON-NLS-1$
          return;
        }

        // The target starts at the drum size and takes the cropped size only when that is positive
        // and smaller. For example, with a drum of 1000 a cropped size of 800 gives 800, while 0
        // or 1200 gives 1000.
        double cropLPitch = mCropWidth ? mCanvas.getCroppedWidth() :  mCanvas.getCroppedHeight();
        try {
          double result = mCropWidth ? mCanvas.getDrumLength() :  mCanvas.getDrumHeight();
          if(cropLPitch > 0 && (cropLPitch < result))
            result = cropLPitch;
          double originalPressPlateSize = mCropWidth ? mCanvas.getPlateWidth() : mCanvas.getPlateHeight();
          // If the size is unchanged, the panel only refreshes, so no empty undo entry is posted.
          if(originalPressPlateSize == result) {
            update();
            return;
          }
          if (mCropWidth) {
            mCanvas.setPlateWidth(result);
          } else {
            mCanvas.setPlateHeight(result);
          }
          // The canvas is changed first and then the undo edit is posted with the old and new
          // sizes. Operation 4 then refreshes every listener, including this panel.
          ResizePlateEdit edit = new ResizePlateEdit(originalPressPlateSize, result, mCropWidth);
          UndoableEditEvent editEvent = new UndoableEditEvent(mCanvas, edit);
          mCanvas.fireUndoableEditEvent(editEvent);
          PL_TMQImageWidget[] images = new PL_TMQImageWidget[mCanvas.getImages().size()];
          mCanvas.getImages().toArray(images);
          PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 4, images);
          mCanvas.fireImageWidgetEvent(imageEvent);
        } catch (Exception e2) {}

        // Runs even after an exception, which is silently dropped, so the fields always show the
        // canvas's current size.
        update();
      }
    }

    /**
     * Applies a typed plate width or height in the unit of the current length format, converted to
     * millimetres. Empty text, and any value that is not positive or not below the drum size,
     * resets the side to the full drum size. For example, with a drum of 1000, "700" gives 700,
     * while "1200" or "-5" gives 1000.
     */
    private class UpdateMergedPlatedBoundsAction extends AbstractAction {
      @Override
      public void actionPerformed(ActionEvent e) {
        CommittableTextfield source = (CommittableTextfield) e.getSource();
        String val = source.getText();
        try {
          double result = (source == mMergedPlateWidth ? mCanvas.getDrumLength() : mCanvas.getDrumHeight());
          if (!val.isEmpty()) {
            Measure m = (Measure) mLengthFormat.parseObject(val);
            m = m.convert(Unit.getMillimeterUnit());
            double tmp = m.getValue();
            if (tmp > 0 && tmp < result)
              result = tmp;
          }

          // The technology check applies only to a partial plate, meaning a result below the drum
          // size. Growing back to the full drum is always allowed.
          if (result < (source == mMergedPlateWidth ? mCanvas.getDrumLength() : mCanvas.getDrumHeight()) &&
              isXpsImagingTechnology() && !(isXpsUvForAllPlates())) {
            Msg.err(source, Loc.translate("mergequeues.message.PARTIAL_PLATE_NOT_SUPPORTED_XPS"), //$NON-NLS-1$
                Loc.translate("mergequeues.info.PARTIAL_PLATE_NOT_SUPPORTED_XPS")); //$NON-NLS-1$
            if (source == mMergedPlateWidth) {
              mMergedPlateWidth.setValue(mCanvas.getPlateWidth());
            } else {
              mMergedPlateHeight.setValue(mCanvas.getPlateHeight());
            }
            update();
            return;
          }

          // The comparison uses the canvas's current size, so typing the size the plate already
          // has posts no edit.
          double originalSize = source == mMergedPlateWidth ? mCanvas.getPlateWidth() : mCanvas.getPlateHeight();
          if(originalSize == result) {
            update();
            return;
          }
          if (source == mMergedPlateWidth) {
            mCanvas.setPlateWidth(result);
          } else {
            mCanvas.setPlateHeight(result);
          }
          ResizePlateEdit edit = new ResizePlateEdit(originalSize, result, source == mMergedPlateWidth);
          UndoableEditEvent editEvent = new UndoableEditEvent(mCanvas, edit);
          mCanvas.fireUndoableEditEvent(editEvent);
          PL_TMQImageWidget[] images = new PL_TMQImageWidget[mCanvas.getImages().size()];
          mCanvas.getImages().toArray(images);
          PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 4, images);
          mCanvas.fireImageWidgetEvent(imageEvent);
        } catch (Exception e2) {}

        update();
      }
    }

    /**
     * Works only with exactly one selected image. Checking the box first asks for confirmation and
     * unticks it again when the dialog is cancelled. Unchecking asks nothing.
     */
    private class ToggleTestFormAction extends AbstractAction {
      public ToggleTestFormAction() {
        putValue(Action.NAME, Loc.translate("mergequeues.checkbox.TESTFORM"));
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        Set<PL_TMQImageWidget> images = mCanvas.getSelectedImages();
        if (images.size() == 1) {
          PL_TMQImageWidget image = images.iterator().next();
          boolean selected = mTestForm.isSelected();
          if (selected) {
            MQ_TQEntryWrapper item = mCanvas.getPlate(image.getId());
            int result = Msg.yesc(PL_TMQLayoutEditorPanel.this, Loc.translate("mergequeues.message.ALLOW_ALL_BEAMS", item.getFileName()),
                Loc.translate("mergequeues.info.ALLOW_ALL_BEAMS"), Loc.translate("mergequeues.button.ALLOW_ALL_BEAMS"));
            // 2 means the dialog was cancelled
            if (result == 2) {
              mTestForm.setSelected(false);
              return;
            }
          }
          image.setTestForm(selected);
          // The edit stores the state from before the toggle, which is the negation of the new
          // checkbox state.
          ToggleTestformEdit edit = new ToggleTestformEdit(image, !selected);
          UndoableEditEvent editEvent = new UndoableEditEvent(mCanvas, edit);
          mCanvas.fireUndoableEditEvent(editEvent);
          PL_TMQImageWidget[] imagesArray = {image};
          PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 4, imagesArray);
          mCanvas.fireImageWidgetEvent(imageEvent);
        }
      }
    }

    /**
     * Moves the selected images from a typed X or Y value. With any count other than one, the
     * value sets absolute canvas coordinates, or shifts them when it starts with a sign. With
     * exactly one image, the value sets that image's margin instead.
     */
    private class UpdatePositionAction extends AbstractAction {
      @Override
      public void actionPerformed(ActionEvent e) {
        CommittableTextfield source = (CommittableTextfield) e.getSource();
        String val = source.getText();

        Set<PL_TMQImageWidget> images = mCanvas.getSelectedImages();
        if (images.size() != 1) {
          try {
            val = val.trim();
            // A leading "+" is stripped, while a leading "-" stays so that the value parses as
            // negative. For example, "+5" adds 5 mm, "-5" subtracts 5 mm and "20" sets 20 mm on
            // every selected image. A relative zero returns at once, without refreshing.
            boolean relative = val.startsWith("+") || val.startsWith("-"); //$NON-NLS-1$
            if (val.startsWith("+")) //$NON-NLS-1$
              val = val.substring(1);
            Measure m = (Measure) mLengthFormat.parseObject(val);
            m = m.convert(Unit.getMillimeterUnit());
            double result = m.getValue();
            if (relative && result == 0)
              return;

            Hashtable<PL_TMQImageWidget, Point2D.Double> originalPositions = new Hashtable<PL_TMQImageWidget, Point2D.Double>(images.size());
            Hashtable<PL_TMQImageWidget, Point2D.Double> newPositions = new Hashtable<PL_TMQImageWidget, Point2D.Double>(images.size());
            for (PL_TMQImageWidget image : images) {
              double value = result;
              if (relative)
                value += (source == mX ? image.getX() : image.getY());
              // Images already at the target are skipped, so they are left out of the undo edit.
              if ((source == mX ? image.getX() : image.getY()) == value)
                continue;
              originalPositions.put(image, new Point2D.Double(image.getX(), image.getY()));
              if (source == mX) {
                image.setX(value);
              } else {
                image.setY(value);
              }
              newPositions.put(image, new Point2D.Double(image.getX(), image.getY()));
            }
            // An undo edit is posted only if at least one image moved. The image event is fired
            // for the whole selection either way.
            if (!originalPositions.isEmpty()) {
              MoveImagesEdit edit = new MoveImagesEdit(originalPositions, newPositions);
              UndoableEditEvent editEvent = new UndoableEditEvent(mCanvas, edit);
              mCanvas.fireUndoableEditEvent(editEvent);
            }
            PL_TMQImageWidget[] imagesArray = new PL_TMQImageWidget[images.size()];
            images.toArray(imagesArray);
            PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 2, imagesArray);
            mCanvas.fireImageWidgetEvent(imageEvent);
          } catch (Exception e2) {}

          update();
          return;
        }

        // The single-image path sets a margin, but records absolute x/y before and after, because
        // MoveImagesEdit replays positions and not margins.
        try {
          Measure m = (Measure) mLengthFormat.parseObject(val);
          m = m.convert(Unit.getMillimeterUnit());
          double result = m.getValue();

          Hashtable<PL_TMQImageWidget, Point2D.Double> originalPositions = new Hashtable<PL_TMQImageWidget, Point2D.Double>(images.size());
          Hashtable<PL_TMQImageWidget, Point2D.Double> newPositions = new Hashtable<PL_TMQImageWidget, Point2D.Double>(images.size());
          for (PL_TMQImageWidget image : images) {
            if ((source == mX ? image.getMarginX() : image.getMarginY()) == result)
              continue;
            originalPositions.put(image, new Point2D.Double(image.getX(), image.getY()));
            if (source == mX) {
              image.setMarginX(result);
            } else {
              image.setMarginY(result);
            }
            newPositions.put(image, new Point2D.Double(image.getX(), image.getY()));
          }
          if (!originalPositions.isEmpty()) {
            MoveImagesEdit edit = new MoveImagesEdit(originalPositions, newPositions);
            UndoableEditEvent editEvent = new UndoableEditEvent(mCanvas, edit);
            mCanvas.fireUndoableEditEvent(editEvent);
          }
          PL_TMQImageWidget[] imagesArray = new PL_TMQImageWidget[images.size()];
          images.toArray(imagesArray);
          PL_TMQImageWidgetEvent imageEvent = new PL_TMQImageWidgetEvent(mCanvas, 2, imagesArray);
          mCanvas.fireImageWidgetEvent(imageEvent);
        } catch (Exception e2) {}

        update();
      }
    }

    /**
     * Text field whose commit runs an action with the field itself as the event source. The action
     * runs only when the field reported itself dirty before committing, so values set through
     * setValue do not trigger it.
     */
    private class CommittableTextfield extends BG_TFormattedTextField {
      private Action mCommitAction;

      public CommittableTextfield(int inColumns, Action inCommitAction) {
        super(inColumns);
        Format format = new DefaultFormat();
        setFormat(format);
        mCommitAction = inCommitAction;
      }

      @Override
      public void commitEdit() {
        boolean editing = isDirty();
        super.commitEdit();
        if (editing)
          mCommitAction.actionPerformed(new ActionEvent(this, 0, null));
      }

      /**
       * Identity format: formatting writes toString(), and parsing returns the whole input string
       * and marks all of it as consumed. Unit parsing is therefore left to the commit actions.
       */
      private class DefaultFormat extends Format {
        @Override
        public StringBuffer format(Object inObject, StringBuffer inToAppendTo, FieldPosition inPos) {
          inToAppendTo.append(inObject.toString());
          return inToAppendTo;
        }

        @Override
        public Object parseObject(String inSource, ParsePosition inPos) {
          inPos.setIndex(inSource.length());
          return inSource;
        }
      }
    }

    private class ImageWidetChangeHandler implements PL_IMQImageWidgetListener {
      @Override
      public void imagesChanged(PL_TMQImageWidgetEvent inEvent) {
        update();
      }
    }

    private class SelectionChangeHandler implements ChangeListener {
      @Override
      public void stateChanged(ChangeEvent e) {
        update();
      }
    }

    private class MultipleImagesMeasureFormat extends Format {
      public MultipleImagesMeasureFormat() {
      }

      @Override
      public StringBuffer format(Object inObject, StringBuffer inToAppendTo, FieldPosition inPos) {
        return null;
      }

      @Override
      public Object parseObject(String inSource, ParsePosition inPos) {
        return null;
      }
    }
  }

  /**
   * Carries a plate id and its rotation hint under the single press-plate flavor. Any other flavor
   * throws UnsupportedFlavorException.
   */
  private class PressPlateTransferable implements Transferable {
    private String mPressPlateId;
    private int mRotation;
    private ArrayList<DataFlavor> mFlavors;

    public PressPlateTransferable(String inPressPlateId, int inRotation) {
      mFlavors = new ArrayList<DataFlavor>();
      mPressPlateId = inPressPlateId;
      mRotation = inRotation;
      mFlavors.add(PRESS_PLATE_DATA_FLAVOR);
    }

    @Override
    public Object getTransferData(DataFlavor inFlavor) throws UnsupportedFlavorException, IOException {
      if (inFlavor.equals(PRESS_PLATE_DATA_FLAVOR)) {
        Hashtable<String, Object> ht = new Hashtable<String, Object>();
        ht.put("Id", mPressPlateId); //$NON-NLS-1$
        ht.put("Rotation", mRotation); //$NON-NLS-1$
        return ht;
      }
      throw new UnsupportedFlavorException(inFlavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      DataFlavor[] result = new DataFlavor[mFlavors.size()];
      return mFlavors.toArray(result);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor inFlavor) {
      return mFlavors.contains(inFlavor);
    }
  }

  /**
   * One shared panel paints every list cell. It keeps scaled thumbnails cached by plate id. The
   * whole cache is dropped when previews or cut data are replaced, and only the affected ids are
   * dropped when rotations change.
   */
  private class ImageRenderer extends JPanel implements ListCellRenderer<MQ_TQEntryWrapper> {
    private Hashtable<String, Image> mImages;
    private Hashtable<String, Image> mScaledImages;
    private Hashtable<String, Integer> mRotation;
    private Hashtable<String, PL_TMQImageCutDataWrapper> mCutDatas;

    private InfoPanel mInfoPanel;
    private PreviewPanel mPreviewPanel;

    private JLabel mLabel;

    public ImageRenderer() {
      setBackground(new Color(251, 251, 251));
      Border outsideBorder = new MatteBorder(0, 0, 1, 0, new Color(217, 217, 217));
      Border insideBorder = new EmptyBorder(6, 6, 6, 6);
      setBorder(new CompoundBorder(outsideBorder, insideBorder));

      mImages = new Hashtable<String, Image>();
      mScaledImages = new Hashtable<String, Image>();
      mRotation = new Hashtable<String, Integer>();
      mCutDatas = new Hashtable<String, PL_TMQImageCutDataWrapper>();

      mPreviewPanel = new PreviewPanel();
      mInfoPanel = new InfoPanel();
      mLabel = new JLabel();
      setLayout(new BorderLayout(10, 0));
      add(mPreviewPanel, BorderLayout.WEST);
      add(mInfoPanel, BorderLayout.CENTER);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends MQ_TQEntryWrapper> inList, MQ_TQEntryWrapper inValue, int inIndex, boolean inIsSelected,
        boolean inCellHasFocus) {
      // A null value returns the panel with whatever content the previous cell left in it.
      if (inValue == null)
        return this;

      Color foreground;
      Color background;
      if (inIsSelected) {
        // When the list sets paintInactiveSelectionBackground and is not focused, a selected cell
        // uses the inactive selection colours. Otherwise it uses the text field selection colours.
        Boolean b = (Boolean) inList.getClientProperty("paintInactiveSelectionBackground");
        if (b != null && b && !BG_TFocusColor.isActive(inList)) {
          foreground = BG_TFocusColor.getInactiveSelectionForeground();
          background = BG_TFocusColor.getInactiveSelectionBackground();
        } else {
          foreground = UIManager.getColor("TextField.selectionForeground");
          background = UIManager.getColor("TextField.selectionBackground");
        }
      } else {
        foreground = Color.BLACK;
        background = new Color(251, 251, 251);
      }

      setBackground(background);
      mInfoPanel.setForegroundColor(foreground);
      mPreviewPanel.setPressPlate(inValue);
      mInfoPanel.setPressPlate(inValue);

      return this;
    }

    public void setDimensionFormat(BG_TDimensionFormat inDimensionFormat) {
      mInfoPanel.setDimensionFormat(inDimensionFormat);
    }

    /**
     * The maps are copied into the renderer's own tables, so later changes to the caller's tables
     * are not seen here.
     */
    public void setImagePreviews(Hashtable<String, Image> inImagePreviews) {
      mImages.clear();
      mImages.putAll(inImagePreviews);
      mScaledImages.clear();
      repaint();
    }

    public void setCutDatas(Hashtable<String, PL_TMQImageCutDataWrapper> inPressPlateCutDatas) {
      mCutDatas.clear();
      mCutDatas.putAll(inPressPlateCutDatas);
      mScaledImages.clear();
      repaint();
    }

    /**
     * Drops cached thumbnails only for ids present in the new rotation map, which is the list's
     * full hint map, so every rotated id is re-rendered. No repaint is triggered here; the calling
     * list repaints.
     */
    public void setRotation(Hashtable<String, Integer> inRotation) {
      mRotation.clear();
      mRotation.putAll(inRotation);
      mScaledImages.keySet().removeAll(inRotation.keySet());
    }

    /**
     * Hit test for tooltips. It loads the value into the shared subpanels as a side effect. It
     * returns false when the plate is not on hold, or when it is placed, since then the placed
     * icon is painted instead. The rectangle matches where paintComponent draws the icon: at the
     * bottom-left of the preview area, which is assumed to sit at the border insets at its
     * preferred height.
     */
    public boolean isInsideOnHoldIcon(Point inPoint, MQ_TQEntryWrapper inValue) {
      if (!inValue.isOnHold())
        return false;
      mPreviewPanel.setPressPlate(inValue);
      mInfoPanel.setPressPlate(inValue);
      if (mPreviewPanel.isPlaced())
        return false;
      Insets insets = this.getBorder().getBorderInsets(this);
      int x = insets.left - 1;
      BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("status_paused");
      int y = insets.top + mPreviewPanel.getPreferredSize().height - icon.getIconHeight();
      Rectangle onHoldIconRect = new Rectangle(x, y, icon.getIconWidth(), icon.getIconHeight());
      return onHoldIconRect.contains(inPoint);
    }

    private class PreviewPanel extends JPanel {
      private int mImageCellWidth;
      private int mImageCellHeight;
      private String mPressPlateId;
      private Image mImage;
      private boolean mOnHold;

      public PreviewPanel() {
        setOpaque(false);

        // The thumbnail box is 100x80 pixels, and the preferred size adds 2 pixels for the
        // one-pixel frame on each side.
        mImageCellWidth = 100;
        mImageCellHeight = 80;
      }

      @Override
      public Dimension getMinimumSize() {
        return getPreferredSize();
      }

      @Override
      public Dimension getPreferredSize() {
        return new Dimension(mImageCellWidth + 2, mImageCellHeight + 2);
      }

      /**
       * Uses the cached thumbnail when there is one. Otherwise it scales the preview to fit the
       * box while keeping its aspect ratio. For example, a 400x200 preview at rotation 0 gives
       * min(0.25, 0.4) = 0.25, so 100x50; at rotation 90 the sides swap and min(0.5, 0.2) = 0.2
       * gives 40x80. Without a preview, nothing is cached and the next call tries again.
       */
      public void setPressPlate(MQ_TQEntryWrapper inPressPlate) {
        String pressPlateId = inPressPlate.getId();
        Image image = mScaledImages.get(pressPlateId);
        if (image == null) {
          Image originalImage = mImages.get(pressPlateId);
          if (originalImage != null) {
            Integer rotationHint = mRotation.get(pressPlateId);
            if (rotationHint == null)
              rotationHint = 0;
            int width = (rotationHint == 0) ? originalImage.getWidth(null) : originalImage.getHeight(null);
            int height = (rotationHint == 0) ? originalImage.getHeight(null) : originalImage.getWidth(null);
            double scale = Math.min(mImageCellWidth / (double) width, mImageCellHeight / (double) height);
            image = PL_TMQLayoutEditorPanel.getScaledAndRotatedImage(originalImage, scale,
                rotationHint, mCutDatas.get(pressPlateId), inPressPlate.getSizeH(), inPressPlate.getSizeV());
            mScaledImages.put(pressPlateId, image);
          }
        }
        mImage = image;
        mPressPlateId = pressPlateId;
        mOnHold = inPressPlate.isOnHold();
      }

      /**
       * Centres the thumbnail over a grey rectangle two pixels larger, which leaves a one-pixel
       * frame. The placed icon takes precedence over the on-hold icon in the bottom-left corner.
       */
      @Override
      protected void paintComponent(Graphics inGraphics) {
        super.paintComponent(inGraphics);
        if(mImage != null) {
          int y = (getHeight() - mImage.getHeight(null)) / 2;
          int x = (getWidth() - mImage.getWidth(null)) / 2;
          inGraphics.setColor(new Color(179, 179, 179));
          inGraphics.fillRect(x - 1, y - 1, mImage.getWidth(null) + 2, mImage.getHeight(null) + 2);
          inGraphics.drawImage(mImage, x, y, null);
        }

        int x = -1;
        if (isPlaced()) {
          BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("view_CDI_History");
          icon.paintIcon(this, inGraphics, x, getHeight() - icon.getIconHeight());
        } else if (mOnHold) {
          BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("status_paused");
          icon.paintIcon(this, inGraphics, x, getHeight() - icon.getIconHeight());
        }
      }

      /**
       * Searches the canvas images linearly for this plate's id. The result controls which status
       * icon is shown and whether the on-hold tooltip applies.
       */
      private boolean isPlaced() {
        if (mPressPlateId == null)
          return false;
        for (PL_TMQImageWidget image : mCanvas.getImages()) {
          if (mPressPlateId.equals(image.getId()))
            return true;
        }
        return false;
      }
    }

    /**
     * Four unlabeled rows: the file name in bold, then size, due date and customer.
     */
    private class InfoPanel extends JPanel {
      private BG_TDimensionFormat mDimensionFormat;

      private JLabel mFileName;
      private JLabel mSize;
      private JLabel mDueDate;
      private JLabel mCustomer;

      private BG_TParameterGroup mGroup;

      public InfoPanel() {
        setOpaque(false);

        mDimensionFormat = new BG_TDimensionFormat(1, " mm");
        mFileName = BG_TDetailsPane.createValueComponent(" ");
        mFileName.setFont(mFileName.getFont().deriveFont(Font.BOLD));
        mSize = BG_TDetailsPane.createValueComponent(" ");
        mDueDate = BG_TDetailsPane.createValueComponent(" ");
        mCustomer = BG_TDetailsPane.createValueComponent(" ");

        mGroup = new BG_TParameterGroup(true);

        setLayout(new BG_TPageBoxLayout());
        add(new BG_TParameterContainer(mGroup, mFileName, null));
        add(new BG_TParameterContainer(mGroup, mSize, null));
        add(new BG_TParameterContainer(mGroup, mDueDate, null));
        add(new BG_TParameterContainer(mGroup, mCustomer, null));
      }

      public void setDimensionFormat(BG_TDimensionFormat inDimensionFormat) {
        mDimensionFormat = inDimensionFormat;
      }

      public void setForegroundColor(Color inForeground) {
        super.setForeground(inForeground);
        mFileName.setForeground(inForeground);
        mSize.setForeground(inForeground);
        mDueDate.setForeground(inForeground);
        mCustomer.setForeground(inForeground);
      }

      public void setPressPlate(MQ_TQEntryWrapper inPressPlate) {
        mFileName.setText(inPressPlate.getFileName());
        mSize.setText(mDimensionFormat.format(inPressPlate.getSizeH(), inPressPlate.getSizeV()));
        // Uses the default short date format, not the panel date format used by the size panel.
        if (inPressPlate.getDueDate() != null)
          mDueDate.setText(DateFormat.getInstance().format(inPressPlate.getDueDate()));
        else
          mDueDate.setText("--");
        String customerName = inPressPlate.getCustomerName();
        if (customerName == null || customerName.isEmpty())
          customerName = "--";
        mCustomer.setText(customerName);
        // Invalidates the shared parameter group after the texts change, so its rows are laid out
        // again for the new values.
        mGroup.invalidate();
      }
    }
  }

  /**
   * Operations 0 and 1 only repaint the list. Operation 3 collects the rotations of the event's
   * images and merges them into the list's hints.
   */
  private class ImageWidgetHandler implements PL_IMQImageWidgetListener {
    @Override
    public void imagesChanged(PL_TMQImageWidgetEvent inEvent) {
      switch (inEvent.getOperation()) {
        case 0:
        case 1:
          mImagesList.repaint();
          break;
        case 3: {
          PL_TMQImageWidget[] images = inEvent.getImages();
          Hashtable<String, Integer> rotation = new Hashtable<String, Integer>();
          for(PL_TMQImageWidget image : images)
            rotation.put(image.getId(), image.getRotate());
          // For a group rotation, the first rotation seen per rotation-group id among the event
          // images is copied to every other plate in that group that is not in the event. For
          // example, if image A in group g turns to 90, an unplaced plate B in group g also gets
          // 90.
          if (inEvent.isGroupRotate()) {
            Hashtable<String, Integer> groupedRotations = new Hashtable<String, Integer>();
            for (PL_TMQImageWidget image : images) {
              MQ_TQEntryWrapper plate = mCanvas.getPlate(image.getId());
              String groupedId = (plate == null) ? null : plate.getRotId();
              if (groupedId != null && !groupedRotations.containsKey(groupedId))
                groupedRotations.put(groupedId, image.getRotate());
            }
            for (MQ_TQEntryWrapper pressPlate : getPressPlates()) {
              if (rotation.containsKey(pressPlate.getId()))
                continue;
              String groupedId = pressPlate.getRotId();
              if (groupedId != null) {
                Integer groupRotation = groupedRotations.get(groupedId);
                if (groupRotation != null)
                  rotation.put(pressPlate.getId(), groupRotation);
              }
            }
          }
          // Merges into the existing hints rather than replacing them, so plates not mentioned
          // keep their earlier hint.
          mImagesList.updateRotation(rotation);
          break;
        }
        default:
          break;
      }
    }
  }

  private class RevealOnCanvasAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      selectPressPlatesOnCanvas();
    }
  }

  /**
   * Only a left-button double click selects the matching images on the canvas. A single click just
   * changes the list selection.
   */
  private class ImageDoubleClickHandler extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent inEvent) {
      if (inEvent.getButton() == MouseEvent.BUTTON1 && inEvent.getClickCount() == 2)
        selectPressPlatesOnCanvas();
    }
  }

  /**
   * List of candidate plates with cached thumbnails, drag-out support and an on-hold tooltip. Its
   * rotation hints decide both how thumbnails are drawn and which rotation a drag carries.
   */
  private class ImagesList extends BG_TSeparatedList<MQ_TQEntryWrapper> {
    private ImageIcon mVisualRepresentation;
    private Point mVisualLocation;

    private ImagesListModel mListModel;
    private ImageRenderer mRenderer;

    private Set<String> mPlacedPressPlates;

    /**
     * Map from plate id to rotation hint. A plate with no entry is treated as rotation 0 both when
     * rendering and when dragging.
     */
    private Hashtable<String, Integer> mRotation;

    public ImagesList() {
      mListModel = new ImagesListModel();
      mRenderer = new ImageRenderer();

      mPlacedPressPlates = new HashSet<String>();

      mRotation = new Hashtable<String, Integer>();

      setModel(mListModel);
      setCellRenderer(mRenderer);
      setFixedCellWidth(20);
      setTransferHandler(new DragSourceHandler());
      addMouseMotionListener(new DragStartHandler());
      addMouseMotionListener(new CellToolTipHandler());
    }

    public void setDimensionFormat(BG_TDimensionFormat inDimensionFormat) {
      mRenderer.setDimensionFormat(inDimensionFormat);
      repaint();
    }

    public void setPressPlates(Vector<MQ_TQEntryWrapper> inPressPlates) {
      mListModel.setPressPlates(inPressPlates);
      repaint();
    }

    public void setImagePreviews(Hashtable<String, Image> inImagePreviews) {
      mRenderer.setImagePreviews(inImagePreviews);
      repaint();
    }

    public void setCutDatas(Hashtable<String, PL_TMQImageCutDataWrapper> inPressPlateCutDatas) {
      mRenderer.setCutDatas(inPressPlateCutDatas);
      repaint();
    }

    /**
     * Merges the given hints into the existing ones and then passes the full map to the renderer,
     * so cached thumbnails of all hinted ids are rebuilt. setRotation below clears the map first
     * and so replaces it.
     */
    public void updateRotation(Hashtable<String, Integer> inRotation) {
      mRotation.putAll(inRotation);
      mRenderer.setRotation(mRotation);
      repaint();
    }

    public void setRotation(Hashtable<String, Integer> inRotation) {
      mRotation.clear();
      updateRotation(inRotation);
    }

    /**
     * Copy-only transfer handler. createTransferable builds a transferable only for a single
     * selected plate and returns null otherwise, so no transfer starts.
     */
    private class DragSourceHandler extends BG_TTransferHandler {
      @Override
      public int getSourceActions(JComponent inComponent) {
        return TransferHandler.COPY;
      }

      public Point getVisualLocation() {
        return new Point(mVisualLocation);
      }

      @Override
      public Icon getVisualRepresentation(Transferable inTransferable) {
        return mVisualRepresentation;
      }

      @Override
      protected Transferable createTransferable(JComponent inComponent) {
        List<MQ_TQEntryWrapper> selectedPressPlates = mImagesList.getSelectedValuesList();
        if(selectedPressPlates.size() == 1) {
          MQ_TQEntryWrapper pressPlate = selectedPressPlates.get(0);
          Integer rotation = mRotation.get(pressPlate.getId());
          return new PressPlateTransferable(pressPlate.getId(),  (rotation == null) ? 0 : rotation);
        }
        return null;
      }
    }

    /**
     * Runs on every drag motion with exactly one plate selected. It builds the drag image at the
     * canvas scale, so the dragged thumbnail matches how large the plate will appear when placed.
     */
    private class DragStartHandler extends MouseMotionAdapter {
      @Override
      public void mouseDragged(MouseEvent inEvent) {
        List<MQ_TQEntryWrapper> selectedPressPlates = getSelectedValuesList();
        if(selectedPressPlates.size() != 1)
          return;
        TransferHandler transferHandler = getTransferHandler();
        MQ_TQEntryWrapper p = selectedPressPlates.get(0);
        Image image = (mCanvas.getPreviewImages() == null) ? null : mCanvas.getPreviewImages().get(p.getId());
        Integer rotation = mRotation.get(p.getId());
        int r = (rotation == null) ? 0 : rotation;

        // Without a preview the drag starts with no drag image.
        if (image == null) {
          mVisualRepresentation = null;
          mVisualLocation = new Point(0, 0);
          transferHandler.exportAsDrag(ImagesList.this, inEvent, TransferHandler.COPY);
          return;
        }

        // The target size is the plate's vertical size times the canvas scale, divided by the
        // preview width. For example, a vertical size of 500 at canvas scale 0.2 gives 100 pixels,
        // and a 400-pixel-wide preview gives a scale of 0.25. This pairing matches the swapped
        // plate sizes at angle 0 in getScaledAndRotatedImage.
        double size = p.getSizeV() * mCanvas.getScale();
        double scale = size / image.getWidth(null);
        PL_TMQImageCutDataWrapper cutData = null;
        if (mCanvas.getCutDatas() != null)
          cutData = mCanvas.getCutDatas().get(p.getId());
        image = PL_TMQLayoutEditorPanel.getScaledAndRotatedImage(image, scale, r, cutData, p.getSizeH(), p.getSizeV());

        mVisualRepresentation = new ImageIcon(image);
        mVisualLocation = new Point(-mVisualRepresentation.getIconWidth() / 2, -mVisualRepresentation.getIconHeight() / 2);

        // The offset actually used is minus half the icon size on macOS and plus half the icon
        // size elsewhere. Either way it replaces the value assigned just before.
        if(BG_TSystem.MAC_OS_X)
          mVisualLocation = new Point(-mVisualRepresentation.getIconWidth() / 2, -mVisualRepresentation.getIconHeight() / 2);
        else
          mVisualLocation = new Point(mVisualRepresentation.getIconWidth() / 2, mVisualRepresentation.getIconHeight() / 2);

        transferHandler.exportAsDrag(ImagesList.this, inEvent, TransferHandler.COPY);
      }
    }

    /**
     * Turns the mouse position into coordinates relative to the cell and asks the renderer whether
     * it is over the on-hold icon. Positions that map to no valid index leave the tooltip
     * unchanged.
     */
    private class CellToolTipHandler extends MouseMotionAdapter {
      @Override
      public void mouseMoved(MouseEvent inEvent) {
        int index = locationToIndex(inEvent.getPoint());
        if (index > -1 && index < mListModel.getSize()) {
          MQ_TQEntryWrapper value = mListModel.getElementAt(index);
          Rectangle cellRect = getCellBounds(index, index);
          Point point = new Point(inEvent.getPoint().x - cellRect.x, inEvent.getPoint().y - cellRect.y);
          if (mRenderer.isInsideOnHoldIcon(point, value))
            setToolTipText(Loc.translate("mergequeues.state.PAUSED"));
          else
            setToolTipText(null);
        }
      }
    }

    /**
     * Copies plates into its own vector. A replace fires a removal for the whole old range and
     * then an addition for the whole new range, with each event skipped when its range is empty,
     * so a null input leaves the list empty.
     */
    private class ImagesListModel extends AbstractListModel<MQ_TQEntryWrapper> {
      private Vector<MQ_TQEntryWrapper> mImages;

      public ImagesListModel() {
        mImages = new Vector<MQ_TQEntryWrapper>();
      }

      public void setPressPlates(Vector<MQ_TQEntryWrapper> inImages) {
        int currentSize = getSize();
        if (currentSize > 0) {
          mImages.clear();
          fireIntervalRemoved(this, 0, currentSize - 1);
        }
        if (inImages != null)
          mImages.addAll(inImages);
        currentSize = getSize();
        if (currentSize > 0)
          fireIntervalAdded(this, 0, currentSize - 1);
      }

      @Override
      public int getSize() {
        return mImages.size();
      }

      @Override
      public MQ_TQEntryWrapper getElementAt(int inIndex) {
        return mImages.get(inIndex);
      }
    }
  }

  /**
   * Loads more candidate plates for the current proposal off the event thread. It then merges them
   * with the plates already shown and, back on the event thread, starts fetching their cut data
   * and previews.
   */
  private class PlatesFetcher extends SwingWorker<Vector<MQ_TQEntryWrapper>, Vector<MQ_TQEntryWrapper>> {
    private Hashtable<String, Object> mMergedPlate;

    public PlatesFetcher(Hashtable<String, Object> inPlateWrapper) {
      if (inPlateWrapper == null)
        throw new NullPointerException("inPlateWrapper cannot be null");
      mMergedPlate = inPlateWrapper;
    }

    @Override
    protected Vector<MQ_TQEntryWrapper> doInBackground() throws Exception {
      // Waits 200 ms before querying.
      Thread.sleep(200);
      Hashtable<String, Object> ht = (Hashtable<String, Object>) mMergedPlate.get("Proposal");
      Vector<Hashtable<String, Object>> positionedImages = (Vector<Hashtable<String, Object>>) ht.get("PositionedImages");


      // Ids of the proposal's positioned images flagged as test strips. These are added back into
      // the query below.
      List<String> testStripIds = new ArrayList<String>();
      for (int i = 0; i < positionedImages.size(); i++) {
        Hashtable<String, Object> positionedImage = positionedImages.get(i);
        if (Boolean.TRUE.equals(positionedImage.get("TestStrip")))
            testStripIds.add((String)positionedImage.get("ID"));
      }

      BG_TTree prefs = (BG_TTree) iCFSProxy.Get("Resources/PilotPlus/MergeQueueSetup");
      boolean groupOnCustomField1 = groupOnCustomField("1", prefs);
      boolean groupOnCustomField2 = groupOnCustomField("2", prefs);
      boolean groupOnCustomField3 = groupOnCustomField("3", prefs);
      boolean groupOnCustomField4 = groupOnCustomField("4", prefs);
      boolean groupOnCustomField5 = groupOnCustomField("5", prefs);
      // Grouping on customer is enabled only when the preference entry is Boolean.TRUE.
      boolean groupOnCustomer = Boolean.TRUE.equals(prefs.GetDataOfChild("GroupOnCustomer", 47));

      Hashtable<String, Object> constraints = ((Hashtable<String, Object>) mMergedPlate.get("Constraints"));
      // Filters on a copy of the constraints without PlateType, plus the queue name taken from the
      // proposal's mq-id entry.
      Hashtable<String, Object> filters = new Hashtable<String, Object>(constraints);
      filters.remove("PlateType");
      filters.put("MQName", mMergedPlate.get("mq-id"));

      DB_TFilterSet filter = new DB_TFilterSet();
      for (Map.Entry<String, Object> e : filters.entrySet()) {
        String field = e.getKey();
        Object value = e.getValue();

        // A grouping key is kept only when grouping on its custom field is enabled, and CustomerId
        // only when grouping on customer is enabled.
        if ("GroupingKey1".equals(field) && !groupOnCustomField1
            || "GroupingKey2".equals(field) && !groupOnCustomField2
            || "GroupingKey3".equals(field) && !groupOnCustomField3
            || "GroupingKey4".equals(field) && !groupOnCustomField4
            || "GroupingKey5".equals(field) && !groupOnCustomField5
            || "CustomerId".equals(field) && !groupOnCustomer)
          continue;
        // Empty values are dropped, except for CustomerId, which is kept so that an empty customer
        // still restricts the match.
        if ("".equals(value) && !"CustomerId".equals(field))
          continue;

        // Conditions are combined in postfix form: AddAnd follows each condition after the first.
        // For example, a, b, c become a b AND c AND.
        filter.Add(new DB_TFilter(field, " = ", value)); //$NON-NLS-1$
        if (filter.Size() > 1)
          filter.AddAnd();
      }

      String cdi = (String)ht.get("CDI");

      // Builds a sub-condition on the column at index 35, matching when that column is null or
      // equals the proposal's CDI, and ANDs it with the conditions above.
      DB_TFilterSet subfilters = new DB_TFilterSet();
      subfilters.Add(new DB_TFilter(PL_IIF.sMQImgsCols[35], " IS NULL ", null));
      subfilters.Add(new DB_TFilter(PL_IIF.sMQImgsCols[35], " = ", cdi));
      subfilters.AddOr();

      filter.Add(subfilters);
      filter.AddAnd();

      // The proposal's test strips are ORed in by id, so they are returned even when the other
      // conditions exclude them.
      if (!testStripIds.isEmpty()) {
        filter.Add(new DB_TFilter(PL_IIF.sMQImgsCols[0], " in ", testStripIds.toArray(new String[testStripIds.size()])));
        filter.AddOr();
      }

      MQ_TQEntryWrapper[] result = iPLProxy.QueryMQImgsAll(filter, new short[] {20});

      // Merges the query result with the plates already shown. Duplicates are removed only as far
      // as the wrapper's equals and hashCode allow.
      Set<MQ_TQEntryWrapper> finalList = new HashSet<MQ_TQEntryWrapper>(Arrays.asList(result));
      finalList.addAll(getPressPlates());

      Vector<MQ_TQEntryWrapper> finalVector = new Vector<MQ_TQEntryWrapper>(finalList);

      // Sorts by file name with a collator for the default locale, so the order follows locale
      // rules rather than raw character codes.
      Collections.sort(finalVector, (o1, o2) -> Collator.getInstance().compare(o1.getFileName(), o2.getFileName()));

      return finalVector;
    }

    @Override
    protected void done() {
      if (isCancelled())
        return;
      try {
        Vector<MQ_TQEntryWrapper> images = get();

        Vector<String> ids = new Vector<String>(images.size());
        for(MQ_TQEntryWrapper image : images)
          ids.add(image.getId());

        new CutDatasFetcher(ids).execute();
        new PreviewsFetcher(ids).execute();

        setPressPlates(images);

        List<PL_TMQImageWidget> imagesOnCanvas = mCanvas.getImages();
        if (imagesOnCanvas != null) {
          // Collects one rotation per rotation group from the placed images. When members of a
          // group disagree, the group is marked with Integer.MIN_VALUE and then skipped. For
          // example, placed A and B in group g at 90 give g 90, while C at 0 and D at 90 in group
          // h leave unplaced members of h without a hint.
          Hashtable<String, Integer> groupRotations = new Hashtable<String, Integer>();
          Set<String> placedIds = new HashSet<String>();
          for(PL_TMQImageWidget image : imagesOnCanvas) {
            String id = image.getId();
            placedIds.add(id);
            String groupedId = mCanvas.getPlate(id).getRotId();
            if (groupedId == null)
              continue;
            Integer rotation = groupRotations.get(groupedId);
            Integer rotation2 = image.getRotate();
            if (rotation == null)
              groupRotations.put(groupedId, rotation2);
            else if (!rotation.equals(rotation2))
              groupRotations.put(groupedId, Integer.MIN_VALUE);
          }
          Hashtable<String, Integer> rotation = new Hashtable<String, Integer>();
          for (MQ_TQEntryWrapper pressPlate : images) {
            if (placedIds.contains(pressPlate.getId()))
              continue;
            String groupedId = pressPlate.getRotId();
            if (groupedId == null)
              continue;
            Integer groupRotation = groupRotations.get(groupedId);
            if (groupRotation != null && groupRotation != Integer.MIN_VALUE)
              rotation.put(pressPlate.getId(), groupRotation);
          }
          // Only unplaced plates get hints here, merged into the existing ones.
          mImagesList.updateRotation(rotation);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (ExecutionException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * True only when GroupOnCustomField<n> is Boolean.TRUE and CustomField<n> holds a non-empty
   * name. For example, the flag set but an empty name gives false.
   */
  private static boolean groupOnCustomField(String inField, BG_TTree inPref) {
    boolean result = Boolean.TRUE.equals(inPref.GetDataOfChild("GroupOnCustomField" + inField, 47));
    if (result) {
      String name = (String)inPref.GetDataOfChild("CustomField" + inField, 47);
      if (name == null || name.isEmpty())
        result = false;
    }
    return result;
  }

  /**
   * Fetches preview bytes for the given ids and decodes them with the default toolkit.
   */
  private class PreviewsFetcher extends SwingWorker<Hashtable<String, Image>, Hashtable<String, Image>> {
    private Vector<String> mPlateIds;

    public PreviewsFetcher(Vector<String> inPlateIds) {
      if (inPlateIds == null)
        throw new NullPointerException("inPlateIds cannot be null");
      mPlateIds = inPlateIds;
    }

    @Override
    protected Hashtable<String, Image> doInBackground() throws Exception {
      Hashtable<String, byte[]> previews = iPLProxy.FetchMQImgPreviews(mPlateIds);
      MediaTracker mt = new MediaTracker(PL_TMQLayoutEditorPanel.this);
      Hashtable<String, Image> result = new Hashtable<String, Image>(previews.size());
      for (Map.Entry<String, byte[]> e : previews.entrySet()) {
        Image image = Toolkit.getDefaultToolkit().createImage(e.getValue());
        mt.addImage(image, 0);
        result.put(e.getKey(), image);
      }
      // Waits until all images are fully loaded, because Image.getWidth(null) returns -1 before
      // that and the thumbnail scaling would break.
      mt.waitForAll();
      return result;
    }

    @Override
    protected void done() {
      if (isCancelled())
        return;
      try {
        Hashtable<String, Image> previews = get();
        // Replaces the canvas and list previews with this batch. Previews from earlier batches are
        // dropped from the list's renderer.
        setPreviewImages(previews);
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (ExecutionException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Fetches cut data for the given ids in the background and, on the event thread, replaces the
   * canvas and list cut data with the result. A cancelled worker applies nothing, and failures are
   * only printed.
   */
  private class CutDatasFetcher extends SwingWorker<Hashtable<String, PL_TMQImageCutDataWrapper>, Void> {
    private Vector<String> mPlateIds;

    public CutDatasFetcher(Vector<String> inPlateIds) {
      if (inPlateIds == null)
        throw new NullPointerException("inPlateIds cannot be null");
      mPlateIds = inPlateIds;
    }

    @Override
    protected Hashtable<String, PL_TMQImageCutDataWrapper> doInBackground() throws Exception {
      return iPLProxy.FetchMQImgCutDatas(mPlateIds);
    }

    @Override
    protected void done() {
      if (isCancelled())
        return;

      try {
        Hashtable<String, PL_TMQImageCutDataWrapper> cutDatas = get();
        setCutDatas(cutDatas);
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (ExecutionException e) {
        e.printStackTrace();
      }
    }
  }
}
