/*
 * Provides a modal dialog for building and testing an XPath expression against example XML. The
 * user types an expression, or clicks nodes in a read-only XML pane; clicks are turned into an
 * expression by BG_TXPathGenerator. The expression is then compiled and evaluated against the
 * parsed document, and the matches are highlighted. The fields mXMLDocument, mRootNode,
 * mSelectedNode, mSelectedPredicateNodes and mXPathNodeSet hold the shared state, which flows
 * through updateXPath, setXPath, compileXPath and updateHighlights in that order. Most selection,
 * option and XML changes capture the prior state in an AbstractUndoableEdit and fire it to
 * mUndoManager. The pane switches between an editable mode, left through Apply or Revert, and a
 * read-only mode used for selecting nodes.
 */
package com.ralletor.bg.core.server.ui.general.xml;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TTextFileReader;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComponentFindDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextComponentUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TThickSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ITextFieldListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.dorviza.utl.xml.NamespaceContextSimpleProvider;
import com.dorviza.utl.xml.XMLUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * The dialog is modal. A caller sets the expression with setXPath and may also set a root-node
 * provider and example XML before showing it, then reads the result with getXPath.
 */
public class BG_TXPathGeneratorDialog extends BG_TOptionDialog
{

  /**
   * Runs once when the class is initialized, before any constructor runs, so the "xml" database is
   * added before any xml.* key is translated.
   */
  static
  {
    Loc.addDatabase("xml");
  }

	/**
	 * Evaluates to 300 * 1024 = 307200. getExampleDocument rejects a file whose reported size
	 * exceeds this value, and its error message shows the value divided by 1024, which is 300.
	 */
	public static final int MAXIMUM_FILE_SIZE = 300 * 1024;

  /**
   * Receives every edit fired through mListeners, by way of UndoableEditHandler. UndoAction,
   * RedoAction and RevertXMLAction all work on this single manager.
   */
  private UndoManager mUndoManager;
	/**
	 * The undo and redo actions are kept as fields because each one refreshes the other's enabled
	 * state and name after it runs, and the root pane key bindings need the same instances.
	 */
	private UndoAction mUndoAction = new UndoAction();
	private RedoAction mRedoAction = new RedoAction();
	/**
	 * Cut, paste and clear start disabled and follow the pane's "editable" flag through
	 * EditabilityChangeHandler. Copy is never disabled, so text can be copied from the read-only
	 * pane as well.
	 */
	private Action mCutAction = new CutAction();
	private Action mCopyAction = new CopyAction();
	private Action mPasteAction = new PasteAction();
	private Action mClearAction = new ClearAction();
	private Action mPasteFromFileAction = new PasteFromFileAction();

  /**
   * Null unless the second constructor receives templates. When set, the XPath field is an
   * SN_TTextField, and compileXPath resolves the model string through GetTName().Resolve before
   * compiling it.
   */
  private SN_TModel mTemplates;

  /**
   * Holds either an SN_TTextField or a plain JTextArea, depending on whether templates were given.
   * getXPath checks which type it is before reading the text.
   */
  private JTextComponent mXPathTextField;
  private BG_TInfoTextArea mXPathStatus;
  /**
   * The pane showing the example XML. Clicks on it are mapped to DOM nodes, and all highlights are
   * drawn on it through the custom Highlighter.
   */
  private BG_TXMLPane mXMLPane;
  private BG_TInfoTextArea mXMLStatus;
  private ButtonGroup mEditXPathButtonGroup;
  private JToggleButton mSelectXMLNodeButton;
  private JTextComponent mSelectXMLNodeInfo;
  private JToggleButton mAddConditionButton;
  private JTextComponent mAddConditionInfo;
  private JButton mFormatXMLButton;
  private JTextComponent mFormatXMLInfo;
  private JButton mRevertXMLButton;
  private JToggleButton mEditXMLButton;
  private JButton mApplyXMLButton;
  private JCheckBox mSelectSiblings;
  private JCheckBox mUsePrefixes;
  private JCheckBox mEnforceNamespace;

  /**
   * The parsed example document. It is null when there is no XML or the last parse failed, and
   * compileXPath only evaluates an expression while it is non-null.
   */
  private Document mXMLDocument;
  private RootNodesProvider mRootNodesProvider;
  /**
   * A lazy cache filled by createNamespaceContext. Every place that replaces mXMLDocument resets
   * it to null, so prefixes are always resolved against the current document.
   */
  private NamespaceContext mNamespaceContext;

  /**
   * The context node for evaluation and for generating the expression. It is taken from the first
   * node returned by RootNodesProvider, or set by a menu-shortcut click. When it is null, the
   * whole document is used as the context.
   */
  private Node mRootNode;
  /**
   * The node the generated expression targets. It is null when the expression was typed by hand,
   * or after CompileXPathAction.update clears it.
   */
  private Node mSelectedNode;
  /**
   * Condition nodes toggled by Alt-click or in Add Condition mode. The list is cleared whenever
   * the selected node changes or the text is recompiled by hand.
   */
  private ArrayList<Node> mSelectedPredicateNodes = new ArrayList<Node>();
  /**
   * The nodes matched by the last evaluation, in NodeList order, with text nodes that are only
   * whitespace left out. highlightNextMatch steps through this list by index.
   */
  private ArrayList<Node> mXPathNodeSet = new ArrayList<Node>();
  /**
   * The match that Enter or Shift+Enter last moved to. updateHighlights paints it with the match
   * painter instead of the plain node painter.
   */
  private Node mHighlightedMatch;
  /**
   * A parse error location as [start, end] character offsets, where setXML stores the same offset
   * twice. It is painted red and reset to null by setXML and by EditXMLEdit.undo.
   */
  private int[] mInvalidRange;

  /**
   * Stores UndoableEditListener pairs. The constructor registers UndoableEditHandler here, so
   * every edit fired by fireUndoableEditEvent reaches mUndoManager.
   */
  private EventListenerList mListeners = new EventListenerList();

  public BG_TXPathGeneratorDialog(final Window pParent)
  {
    // Without templates, the XPath input is a plain wrapping JTextArea.
    this(pParent, null);
  }

  /**
   * @param pTemplates The templates to use, or null.
   */
  public BG_TXPathGeneratorDialog(final Window pParent, final SN_TModel pTemplates)
  {
    super(pParent);
    setTitle(Loc.translate("xml.title.editxpathexpression"));
    setModal(true);

    // Created before any listener is attached, so the first fired edit already has a manager to go
    // to.
    mUndoManager = new UndoManager();

    this.mTemplates = pTemplates;

    JScrollPane aXPathScrollPane;
    if (pTemplates != null)
    {
      // A template-aware field bound to pTemplates. The text compileXPath evaluates comes from its
      // model string, not from the displayed text.
      SN_TTextField aXPathTextField = new SN_TTextField(pTemplates, false);
      aXPathTextField.setRows(3);
      // On Mac OS X the minimum size is set on the viewport, elsewhere on the scroll pane. Either
      // way the split pane cannot shrink the three-row field below its preferred size.
      if (BG_TSystem.MAC_OS_X)
        aXPathTextField.getScrollPane().getViewport().setMinimumSize(aXPathTextField.getPreferredSize());
      else
        aXPathTextField.getScrollPane().setMinimumSize(aXPathTextField.getPreferredSize());
      // Enter and Shift+Enter both run "compile". CompileXPathAction reads the Shift modifier, so
      // Enter moves to the next match and Shift+Enter to the previous one, and neither key inserts
      // a line break.
      Action aCompileAction = new CompileXPathAction();
      aXPathTextField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "compile");
      aXPathTextField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "compile");
      aXPathTextField.getActionMap().put("compile", aCompileAction);
      aXPathScrollPane = aXPathTextField.getScrollPane();

      mXPathTextField = aXPathTextField;
    }
    else
    {
      JTextArea aXPathTextArea = new JTextArea();
      aXPathTextArea.setRows(3);
      aXPathTextArea.setLineWrap(true);
      // A JTextArea normally consumes Tab as text. Setting Tab and Shift+Tab as focus traversal
      // keys makes them move focus out of the field instead.
      aXPathTextArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet(Arrays.asList(new KeyStroke[] {	KeyStroke.getKeyStroke("pressed TAB"), })));
      aXPathTextArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new HashSet(Arrays.asList(new KeyStroke[] {	KeyStroke.getKeyStroke("shift pressed TAB"), })));
      JScrollPane aXPathTextAreaScrollPane = new BG_TTextAreaScrollPane(aXPathTextArea);
      if (BG_TSystem.MAC_OS_X)
        aXPathTextAreaScrollPane.getViewport().setMinimumSize(aXPathTextArea.getPreferredSize());
      else
        aXPathTextAreaScrollPane.setMinimumSize(aXPathTextArea.getPreferredSize());
      // Only unmodified Enter is bound here, unlike the template field, which binds Shift+Enter as
      // well.
      Action aCompileAction = new CompileXPathAction();
      aXPathTextArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "compile");
      aXPathTextArea.getActionMap().put("compile", aCompileAction);
      aXPathScrollPane = aXPathTextAreaScrollPane;

      mXPathTextField = aXPathTextArea;
    }

    // Starts with a single space, the same value compileXPath resets it to before each evaluation.
    mXPathStatus = new BG_TInfoTextArea(" ");
    mXPathStatus.setRows(1);
    // Scrolls vertically only and is made transparent, so long error messages wrap inside the
    // panel background instead of widening the dialog.
    JScrollPane aXPathStatusScrollPane = new JScrollPane(mXPathStatus, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    aXPathStatusScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    aXPathStatusScrollPane.setOpaque(false);
    aXPathStatusScrollPane.getViewport().setOpaque(false);

    mXMLPane = new BG_TXMLPane();
    // The pane starts read-only, so clicks select nodes. setXML and EditXMLAction switch it to
    // editable for text changes.
    mXMLPane.setEditable(false);
    mXMLPane.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    // updateHighlights casts getHighlighter() to this inner Highlighter type, so the pane must
    // keep it. Replacing it with another highlighter would cause a ClassCastException.
    mXMLPane.setHighlighter(new Highlighter());
    mXMLPane.setComponentPopupMenu(createXMLPanePopupMenu());

    mXMLStatus = new BG_TInfoTextArea("");

    // Select Node is the default mode. Both toggle buttons belong to mEditXPathButtonGroup, and
    // MouseHandler checks which one is selected when handling a plain left click.
    mSelectXMLNodeButton = createToggleButton();
    mSelectXMLNodeButton.setSelected(true);
    mSelectXMLNodeButton.setText(Loc.translate("xml.button.selectxmlnode"));
    mSelectXMLNodeInfo = new BG_TInfoTextArea(Loc.translate("xml.info.selectxmlnode"));

    mAddConditionButton = createToggleButton();
    mAddConditionButton.setText(Loc.translate("xml.button.addcondition"));
    // The tooltip names the Alt key through KeyEvent.getKeyText, which matches the Alt-click
    // shortcut tested in MouseHandler.mousePressed.
    mAddConditionButton.setToolTipText(Loc.translate("xml.tooltip.addcondition", KeyEvent.getKeyText(KeyEvent.VK_ALT)));
    // Stays disabled until a node is selected. updateHighlights re-enables it only while a node is
    // selected and the pane is read-only.
    mAddConditionButton.setEnabled(false);
    mAddConditionInfo = new BG_TInfoTextArea(Loc.translate("xml.info.addcondition"));
    mAddConditionInfo.setEnabled(false);

    // The Edit XML toggle is driven by EditXMLAction. Its group of one means a click on it while
    // it is selected does not deselect it.
    mEditXMLButton = createToggleButton();
    Action aEditXMLAction = new EditXMLAction();
    mEditXMLButton.setAction(aEditXMLAction);
    (new ButtonGroup()).add(mEditXMLButton);

    mFormatXMLButton = new JButton(new FormatXMLAction());
    // Look-and-feel client properties asking for a standalone segmented button style. Look and
    // feels that do not use these keys leave the button as it is.
    mFormatXMLButton.putClientProperty("JButton.buttonType", "segmentedTextured");
    mFormatXMLButton.putClientProperty("JButton.segmentPosition", "only");
    mFormatXMLInfo = new BG_TInfoTextArea(Loc.translate("xml.info.format"));

    mRevertXMLButton = new JButton(new RevertXMLAction());
    mRevertXMLButton.putClientProperty("JButton.buttonType", "segmentedTextured");
    mRevertXMLButton.putClientProperty("JButton.segmentPosition", "only");
    // Revert and Apply stay hidden until edit mode begins. The SturdyContainer wrappers below keep
    // their space in the layout while they are hidden.
    mRevertXMLButton.setVisible(false);
    mRevertXMLButton.setEnabled(false);

    mApplyXMLButton = new JButton(new ApplyXMLAction());
    mApplyXMLButton.putClientProperty("JButton.buttonType", "segmentedTextured");
    mApplyXMLButton.putClientProperty("JButton.segmentPosition", "only");
    mApplyXMLButton.setVisible(false);

    mSelectSiblings = new JCheckBox(Loc.translate("xml.checkbox.selectsiblings"));
    // The three option checkboxes are enabled by updateHighlights only while a node is selected,
    // because they only affect generated expressions.
    mSelectSiblings.setEnabled(false);

    mUsePrefixes = new JCheckBox(Loc.translate("xml.checkbox.useprefixes"));
    mUsePrefixes.setEnabled(false);

    mEnforceNamespace = new JCheckBox(Loc.translate("xml.checkbox.enforcenamespaces"));
    mEnforceNamespace.setEnabled(false);

    GridLayout aEditLayout = new GridLayout(1, 2);
    // The three-pixel gap is added only outside Mac OS X, where the segmented buttons sit directly
    // against each other.
    if (!BG_TSystem.MAC_OS_X)
      aEditLayout.setHgap(3);

    JPanel aEditXMLButtonsPanel = new JPanel();
    aEditXMLButtonsPanel.setOpaque(false);
    aEditXMLButtonsPanel.setLayout(aEditLayout);
    aEditXMLButtonsPanel.add(new SturdyContainer(mRevertXMLButton));
    aEditXMLButtonsPanel.add(new SturdyContainer(mApplyXMLButton));

    // Makes Select Node and Add Condition mutually exclusive. setXML and EditXMLAction clear the
    // group so that neither mode is active while editing.
    mEditXPathButtonGroup = new ButtonGroup();
    mEditXPathButtonGroup.add(mSelectXMLNodeButton);
    mEditXPathButtonGroup.add(mAddConditionButton);

    JScrollPane aXMLScrollPane = new BG_TTextPaneScrollPane(mXMLPane);
    aXMLScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    // A preferred pane size of 600 by 500, scaled through toPixels. The vertical scroll bar is
    // always shown, so the width does not shift when content grows.
    aXMLScrollPane.setPreferredSize(new Dimension(BG_TSwingUtilities.toPixels(600), BG_TSwingUtilities.toPixels(500)));

    // A row counter that is incremented on each add, so every component in the GridBag column goes
    // into the next row.
    int r = 0;

    JPanel aCondtitionInfoPanel = new JPanel();
    aCondtitionInfoPanel.setOpaque(false);
    aCondtitionInfoPanel.setBorder(BG_TBorderFactory.createDefaultTitledBorder(Loc.translate("xml.title.buildxpathexpression")));
    aCondtitionInfoPanel.setLayout(new GridBagLayout());
    aCondtitionInfoPanel.add(mSelectXMLNodeButton, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    aCondtitionInfoPanel.add(mSelectXMLNodeInfo, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // A fixed 5 * 5 + 2 = 27 pixel gap that separates the mode groups vertically.
    aCondtitionInfoPanel.add(Box.createVerticalStrut(5 * 5 + 2), new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    aCondtitionInfoPanel.add(mAddConditionButton, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    aCondtitionInfoPanel.add(mAddConditionInfo, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    aCondtitionInfoPanel.add(Box.createVerticalStrut(5 * 5 + 2), new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    aCondtitionInfoPanel.add(mSelectSiblings, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    aCondtitionInfoPanel.add(mEnforceNamespace, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    aCondtitionInfoPanel.add(mUsePrefixes, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // The counter is reset, because the second panel has its own GridBag rows starting at zero.
    r = 0;

    BG_TInfoTextArea aEditXMLInfo = new BG_TInfoTextArea(Loc.translate("xml.info.editxml"));

    JPanel aEditXMLInfoPanel = new JPanel();
    aEditXMLInfoPanel.setOpaque(false);
    aEditXMLInfoPanel.setBorder(BG_TBorderFactory.createDefaultTitledBorder(Loc.translate("xml.title.examplexmlcontent")));
    aEditXMLInfoPanel.setLayout(new GridBagLayout());
    aEditXMLInfoPanel.add(mFormatXMLButton, new GridBagConstraints(0, r++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    aEditXMLInfoPanel.add(mFormatXMLInfo, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    aEditXMLInfoPanel.add(Box.createVerticalStrut(5 * 5 + 2), new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    aEditXMLInfoPanel.add(mEditXMLButton, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    aEditXMLInfoPanel.add(aEditXMLInfo, new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // A smaller gap of 5 * 2 = 10 pixels above the Revert and Apply row.
    aEditXMLInfoPanel.add(Box.createVerticalStrut(5 * 2), new GridBagConstraints(0, r++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    aEditXMLInfoPanel.add(new SturdyContainer(aEditXMLButtonsPanel), new GridBagConstraints(0, r++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // A glue row with vertical weight 1 takes up all leftover height, which keeps the buttons
    // above it packed at the top.
    aEditXMLInfoPanel.add(Box.createGlue(), new GridBagConstraints(0, r++, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    JPanel aXPathPanel = new JPanel();
    aXPathPanel.setLayout(new BorderLayout());
    aXPathPanel.add(new JLabel(Loc.translate("xml.title.xpathexpression")), BorderLayout.NORTH);
    aXPathPanel.add(aXPathScrollPane, BorderLayout.CENTER);
    aXPathPanel.add(aXPathStatusScrollPane, BorderLayout.SOUTH);

    JPanel aControlsPanel = new JPanel();
    // A 5-pixel horizontal gap and a 13-pixel vertical gap between the condition panel and the XML
    // panel.
    aControlsPanel.setLayout(new BorderLayout(5, 13));
    aControlsPanel.add(aCondtitionInfoPanel, BorderLayout.NORTH);
    aControlsPanel.add(aEditXMLInfoPanel, BorderLayout.CENTER);
    if (BG_TSystem.MAC_OS_X)
      aControlsPanel.setBorder(new EmptyBorder(5, 7, 3, 0));
    else
      aControlsPanel.setBorder(new EmptyBorder(7, 4, 0, 0));
    JPanel aXMLStatusPanel = new JPanel();
    aXMLStatusPanel.setOpaque(false);
    aXMLStatusPanel.setLayout(new BorderLayout());
    aXMLStatusPanel.add(mXMLStatus, BorderLayout.CENTER);

    JPanel aXMLPanel = new JPanel();
    aXMLPanel.setLayout(new BorderLayout());
    aXMLPanel.add(new JLabel(Loc.translate("xml.title.examplexmlcontent")), BorderLayout.NORTH);
    aXMLPanel.add(aXMLScrollPane, BorderLayout.CENTER);

    JPanel aTestPanel = new JPanel();
    aTestPanel.setOpaque(false);
    aTestPanel.setLayout(new BorderLayout());
    aTestPanel.add(aXMLPanel, BorderLayout.CENTER);
    aTestPanel.add(aXMLStatusPanel, BorderLayout.SOUTH);
    aTestPanel.add(aControlsPanel, BorderLayout.EAST);

    JPanel aBottomPanel = new JPanel();
    aBottomPanel.setLayout(new BorderLayout());
    aBottomPanel.add(aTestPanel, BorderLayout.CENTER);

    // The expression editor goes on top and the XML pane with its controls below. Continuous
    // layout redraws both sides while the divider is dragged.
    JSplitPane aSplitPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, aXPathPanel, aBottomPanel);
    aSplitPanel.setUI(new BG_TThickSplitPaneUI());
    aSplitPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
    aSplitPanel.setContinuousLayout(true);
    setContent(aSplitPanel);

    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    getHelpButton().setVisible(true);

    // A minimum of 500 by 750 pixels, set before pack, so the dialog cannot be packed or resized
    // below it.
    setMinimumSize(new Dimension(500, 750));

    // Wiring order matters little, but UndoableEditHandler must be registered before any edit is
    // fired, or that edit never reaches mUndoManager.
    mXMLPane.addMouseListener(new MouseHandler());
    mSelectSiblings.addActionListener(new SelectSiblingsChangedHandler());
    mUsePrefixes.addActionListener(new UsePrefixesChangeHandler());
    mEnforceNamespace.addActionListener(new EnforceNamespacesChangedHandler());
    addUndoableEditListener(new UndoableEditHandler());
    // Listens only to the "editable" property, whose new value is a Boolean that
    // EditabilityChangeHandler applies to the cut, paste and clear actions.
    mXMLPane.addPropertyChangeListener("editable", new EditabilityChangeHandler());
    // The menu shortcut key plus Z runs undo, and the same chord with Shift runs redo. Both are
    // bound in the focused window, so they work from any component in the dialog.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "undo");
    getRootPane().getActionMap().put("undo", mUndoAction);
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.SHIFT_DOWN_MASK), "redo");
    getRootPane().getActionMap().put("redo", mRedoAction);

    // The menu shortcut key plus F opens the shared find action targeting the XML pane, even while
    // focus is in the XPath field.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
    getRootPane().getActionMap().put("find", BG_TTextComponentFindDialog.getFindAction(mXMLPane));

    // Help opens the context topic "xpathbuilder".
    getHelpButton().addActionListener(new HelpActionHandler());

    pack();
  }

	// ////////////////////////////////////////////////////////////////////////////

  public interface RootNodesProvider
	{
    /**
     * The returned list must not be null, because setXML calls isEmpty on it. Only the first
     * element is used, and an empty list leaves mRootNode unchanged.
     */
    public List<Node> getRootNodes(Document pDocument);
	}

	// ////////////////////////////////////////////////////////////////////////////

  // Optional
  public void setRootNodesProvider(RootNodesProvider pRootNodesProvider)
	{
    mRootNodesProvider = pRootNodesProvider;
	}

	// ////////////////////////////////////////////////////////////////////////////

  // Optional
  public void setSelectSiblingsSelected(boolean pState)
	{
    mSelectSiblings.setSelected(pState);
	}

  // Optional
  public void setXML(String pXML)
	{
    mXMLStatus.setText("");
    mInvalidRange = null;

    mXMLPane.setEditable(true);
    // Called while the pane is editable, so the colorizer's unmodifiable parts are recomputed for
    // the text before it is replaced.
    updateModifiableParts();

    // "SwingSelectedKey" is the value of Action.SELECTED_KEY, so putting it on the action updates
    // the selected state of the toggle button bound to that action.
    mEditXMLButton.getAction().putValue("SwingSelectedKey", Boolean.TRUE);
    mFormatXMLButton.setEnabled(false);
    mFormatXMLInfo.setEnabled(false);

    mEditXPathButtonGroup.clearSelection();
    mSelectXMLNodeButton.setEnabled(false);
    mSelectXMLNodeInfo.setEnabled(false);
    mSelectSiblings.setEnabled(false);
    mAddConditionButton.setEnabled(false);
    mAddConditionInfo.setEnabled(false);

    mRevertXMLButton.setVisible(true);
    mApplyXMLButton.setVisible(true);

    if (pXML != null && !pXML.isEmpty())
		{
      // The visible area is captured before setText replaces the content and restored later, so
      // loading new text does not jump the view back to the top.
      Rectangle aVisibleRectangle = mXMLPane.getVisibleRect();

      mXMLPane.setText(pXML);
      scrollRectToVisibleLater(aVisibleRectangle);

      //Parse to Document.
      DocumentBuilderFactory aDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed because createNamespaceContext reads namespace declarations
      // and prefixed expressions are matched against namespace URIs.
      aDocumentBuilderFactory.setNamespaceAware(true);

      try
			{
        // Do not resolve external entities or DTDs of the example content
        aDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        aDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        aDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        InputSource aInput = new InputSource(new StringReader(pXML));

        DocumentBuilder aDocumentBuilder = aDocumentBuilderFactory.newDocumentBuilder();
        Document aDocument = aDocumentBuilder.parse(aInput);
        // Merges adjacent text nodes under the root element, so each run of text is one node for
        // clicking, highlighting and counting matches.
        aDocument.getDocumentElement().normalize();

        // Reached only after a successful parse: the dialog leaves edit mode and re-enables the
        // selection tools.
        mXMLPane.setEditable(false);

        mEditXMLButton.getAction().putValue("SwingSelectedKey", Boolean.FALSE);
        mFormatXMLButton.setEnabled(true);
        mFormatXMLInfo.setEnabled(true);

        // Revert is enabled and then hidden, so it is ready the next time edit mode shows it.
        mRevertXMLButton.setEnabled(true);
        mRevertXMLButton.setVisible(false);
        mApplyXMLButton.setVisible(false);

        mSelectXMLNodeButton.setSelected(true);
        mSelectXMLNodeButton.setEnabled(true);
        mSelectXMLNodeInfo.setEnabled(true);
        mSelectSiblings.setEnabled(true);
        mAddConditionButton.setEnabled(true);
        mAddConditionInfo.setEnabled(true);

        mXMLDocument = aDocument;
        // Clears the cached namespace context so the next compileXPath rebuilds it from this
        // document.
        mNamespaceContext = null;
        // Hands the parsed document to the pane, whose getXMLNodeForPosition and
        // getRangesForXMLNode are then used to map between clicks, nodes and text offsets.
        mXMLPane.setXMLDocument(aDocument);

				if (mRootNodesProvider != null)
				{
          List<Node> aRootNodes = mRootNodesProvider.getRootNodes(aDocument);

					if (!aRootNodes.isEmpty())
					{
            mRootNode = aRootNodes.iterator().next();
            // The start offset of the root's full text range, so the pane can later scroll to the
            // root element.
            final int offset = getFullRangeOf(mRootNode)[0];
						// Runs after pending layout for the new text, so the offset can be mapped
						// to a position on screen.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
                BG_TTextComponentUtilities.ensureOffsetIsVisible(mXMLPane, offset, true);
							}
						});
					}
				}

        // Runs after mRootNode is chosen, so the greyed, unmodifiable parts surround the new root.
        updateModifiableParts();
        updateHighlights();
			}
      catch (SAXParseException e)
			{
        e.printStackTrace();
        final int invalidOffset = BG_TTextComponentUtilities.getOffset(mXMLPane, e.getLineNumber() - 1, e.getColumnNumber() - 1);
        // Start and end are the same offset, and addInvalidRangeHighlight adds one to the end, so
        // exactly one character is marked red.
        mInvalidRange = new int[] { invalidOffset, invalidOffset, };

        mXMLDocument = null;
        mNamespaceContext = null;
        mXMLStatus.setText(Loc.translate("xml.status.invalidxml", e.getLocalizedMessage()));
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            BG_TTextComponentUtilities.ensureOffsetIsVisible(mXMLPane, invalidOffset, true);
          }
        });
        updateHighlights();
      }
			catch (Exception e)
			{
        e.printStackTrace();

        mXMLDocument = null;
        mNamespaceContext = null;
        mXMLStatus.setText(Loc.translate("xml.status.invalidxml", e.getLocalizedMessage()));
      }
    }
    else
    {
      // With no XML, both the document and its namespace cache are dropped, so compileXPath only
      // checks the expression's syntax.
      mXMLDocument = null;
      mNamespaceContext = null;
      mXMLPane.setText("");
    }
  }

  // Optional
  public String getXML()
	{
    return mXMLPane.getText();
	}

  /**
   * Sets the text and evaluates it right away. Because nothing is fired here, undo and redo code
   * can use it without creating new edits.
   */
  public void setXPath(final String pXPath)
	{
    mXPathTextField.setText(pXPath);
    compileXPath();
  }

  public String getXPath()
	{
    // For the template field, the model string is returned instead of the displayed text, and
    // compileXPath resolves that string before compiling.
    if (mXPathTextField instanceof SN_TTextField)
      return ((SN_TTextField)mXPathTextField).getModelString();

    return mXPathTextField.getText();
	}

	// /////////////////////////////////////////////////////////////////////////////

  // Optional
  public void addUndoableEditListener(UndoableEditListener pListener)
	{
    mListeners.add(UndoableEditListener.class, pListener);
	}

  // Optional
  public void removeUndoableEditListener(UndoableEditListener pListener)
	{
    mListeners.remove(UndoableEditListener.class, pListener);
	}

  /**
   * EventListenerList stores entries as alternating class and listener pairs. The loop starts at
   * length - 2 and steps back by 2, so with two listeners (length 4) it visits index 2, then 0,
   * calling the most recently added listener first.
   */
  protected void fireUndoableEditEvent(UndoableEditEvent pEvent)
	{
    Object aListeners[] = mListeners.getListenerList();
		for (int i = aListeners.length - 2; i >= 0; i -= 2)
		{
			if (aListeners[i] == UndoableEditListener.class)
			{
				((UndoableEditListener)aListeners[i + 1]).undoableEditHappened(pEvent);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////

  private void updateXPath(final String pXPath)
	{
    setXPath(pXPath);
	}

  /**
   * Regenerates the expression from the selected node, the predicate nodes, the root node and the
   * three checkbox states, then shows and evaluates it. mSelectedNode may be null here, for
   * example after a click on empty space.
   */
  private void updateXPath()
	{
    updateXPath(BG_TXPathGenerator.getXPath(mSelectedNode, mSelectSiblings.isSelected(), mSelectedPredicateNodes, mRootNode, mEnforceNamespace.isSelected(), mUsePrefixes.isSelected()));
	}

  /**
   * Rebuilds every highlight from the current state. Predicate nodes other than the selected node
   * get the alternate painter, the selected node gets its own painter, and matches get the plain
   * node painter. The current match gets the match painter instead, even if it is also the
   * selected node. Finally it re-enables the controls that depend on having a selected node.
   */
  private void updateHighlights()
	{
    Highlighter aHighlighter = (Highlighter)mXMLPane.getHighlighter();

    aHighlighter.removeAllHighlights();

    for (Node aNode : mSelectedPredicateNodes)
      if (aNode != mSelectedNode)
        aHighlighter.addAlternateSelectedNodeHighlight(aNode);

    if (mSelectedNode != null)
      aHighlighter.addSelectedNodeHighlight(mSelectedNode);

    for (Node aNode : mXPathNodeSet)
    {
      if (aNode != mSelectedNode && aNode != mHighlightedMatch)
        aHighlighter.addNodeHighlight(aNode);
      if (aNode == mHighlightedMatch)
        aHighlighter.addMatchHighlight(aNode);
    }

    // Painted last, on top of node highlights, so a parse error stays visible.
    if (mInvalidRange != null)
      aHighlighter.addInvalidRangeHighlight(mInvalidRange[0], mInvalidRange[1]);

    mSelectSiblings.setEnabled(mSelectedNode != null);
    mUsePrefixes.setEnabled(mSelectedNode != null);
    mEnforceNamespace.setEnabled(mSelectedNode != null);
    mAddConditionButton.setEnabled(mSelectedNode != null && !mXMLPane.isEditable());
    mAddConditionInfo.setEnabled(mSelectedNode != null && !mXMLPane.isEditable());

    // If Add Condition was active but has just been disabled, Select Node is selected again, so a
    // later plain click is not routed to predicate selection with no node to attach it to.
    if (mAddConditionButton.isSelected() && !mAddConditionButton.isEnabled())
      mSelectXMLNodeButton.setSelected(true);
	}

  /**
   * Replaces the text and the document together, so offsets and nodes stay consistent. The
   * namespace cache is cleared and the scroll position restored as in setXML.
   */
  private void updateXML(String pFormattedXML, Document pDocument)
	{
    mXMLDocument = pDocument;
    mNamespaceContext = null;

    Rectangle aVisibleRectangle = mXMLPane.getVisibleRect();
    mXMLPane.setXML(pFormattedXML, pDocument);
    scrollRectToVisibleLater(aVisibleRectangle);
	}

  /**
   * Without a provider, no text is marked unmodifiable. With one, every character is first set to
   * grey (128, 128, 128), replacing its attributes, and the parts outside the root become
   * unmodifiable. For example, with a length of 1000 and a root range of [200, 700], the parts are
   * [0, 200] and [700, 1000]. With no root, the single part is [0, 1000].
   */
  private void updateModifiableParts()
	{
		if (mRootNodesProvider == null)
		{
      mXMLPane.getXMLColorizer().setUnmodifiable(null);
      mXMLPane.getXMLColorizer().refresh();
		}
		else
		{
      int[] aRange = null;
			if (mRootNode != null)
        aRange = getFullRangeOf(mRootNode);

      mXMLPane.getXMLColorizer().setUnmodifiable(new Unmodifyable(aRange, mXMLPane.getDocument().getLength()));

      SimpleAttributeSet aSimpleAttibuteSet = new SimpleAttributeSet();
      StyleConstants.setForeground(aSimpleAttibuteSet, new Color(128, 128, 128));
      mXMLPane.getStyledDocument().setCharacterAttributes(0, mXMLPane.getDocument().getLength(), aSimpleAttibuteSet, true);

      mXMLPane.getXMLColorizer().refresh();
    }
	}

	/**
	 * Clears old matches, builds an XPath with the document's namespace context, and compiles the
	 * current text. It then evaluates the expression from the root node, or from the document when
	 * no root is set, and writes a status line. It always finishes by refreshing highlights,
	 * including on a compile error.
	 */
	private void compileXPath()
	{
    mXPathNodeSet.clear();
    mXPathStatus.setText(" ");

    NamespaceContext aNamespaceContext = createNamespaceContext();

    XPathFactory aFactory = XPathFactory.newInstance();
    final XPath aXPath = aFactory.newXPath();
    if (aNamespaceContext != null)
      aXPath.setNamespaceContext(aNamespaceContext);

    XPathExpression aExpression;
		try
		{
      String aPath = getXPath();
			// Template names are resolved to plain text before compiling, so the XPath engine only
			// sees the final expression.
			if (this.mTemplates != null)
				aPath = this.mTemplates.GetTName().Resolve(aPath);
      aExpression = aXPath.compile(aPath);
		}
		catch (Exception aException)
		{
      // The compile error's cause carries the useful message. If there is no cause, or its message
      // is blank, the status shows the translated prefix with an empty detail.
      String aExceptionMessage = "";
			if (aException.getCause() != null)
			{
        String aMsg = aException.getCause().getLocalizedMessage();
				if (aMsg != null && !aMsg.trim().isEmpty())
          aExceptionMessage = aMsg;
			}
      String aMsg = Loc.translate("xml.status.invalidxpath", aExceptionMessage);
      mXPathStatus.setText(aMsg);

      updateHighlights();
			return;
		}

		try
		{
			// With no parsed document, only syntax is checked, and a valid expression leaves the
			// status as the single space set above.
			if (mXMLDocument != null)
			{
        Object aResult;
				try
				{
          // An expression such as count(//a) returns a number, which cannot be converted to
          // NODESET, so JAXP throws XPathExpressionException.
          aResult = aExpression.evaluate(mRootNode != null ? mRootNode : mXMLDocument, XPathConstants.NODESET);
				}
				catch (XPathExpressionException e)
				{
          // Falls back to evaluating as a String. For count(//a) on a document with three a
          // elements, this returns "3", which is shown with the result status key.
          aResult = aExpression.evaluate(mRootNode != null ? mRootNode : mXMLDocument);
				}

				if (aResult instanceof NodeList)
				{
          NodeList aNodeList = (NodeList)aResult;

					for (int j = 0; j < aNodeList.getLength(); j++)
					{
            Node aNode = aNodeList.item(j);
						// Skips text nodes that contain only whitespace, such as indentation
						// between elements, so //text() counts only text that carries content.
						if (aNode.getNodeType() == Node.TEXT_NODE)
						{
              Text aTextNode = (Text)aNode;
							if (aTextNode.getTextContent() == null || aTextNode.getTextContent().trim().isEmpty())
							{
								continue;
							}
						}

            mXPathNodeSet.add(aNode);
					}

					// Zero, one and many matches each get their own message. The many case passes
					// the count, for example 4.
					if (mXPathNodeSet.isEmpty())
						mXPathStatus.setText(Loc.translate("xml.status.nomatchesfound"));
					else if (mXPathNodeSet.size() == 1)
						mXPathStatus.setText(Loc.translate("xml.status.onematchfound"));
					else
						mXPathStatus.setText(Loc.translate("xml.status.multiplematchesfound", Integer.valueOf(mXPathNodeSet.size())));
				}
				else if (aResult instanceof String)
				{
          String aString = (String)aResult;
					mXPathStatus.setText(Loc.translate("xml.status.result", aString));
				}
			}
		}
		catch (Exception e)
		{
      e.printStackTrace();
			mXPathStatus.setText(e.getMessage());
		}

    updateHighlights();
	}

	// ////////////////////////////////////////////////////////////////////////////

  private NamespaceContext createNamespaceContext()
	{
    if (mNamespaceContext == null && mXMLDocument != null)
		{
      final NamespaceContextSimpleProvider aNamespaceContext = new NamespaceContextSimpleProvider();
      aNamespaceContext.ExtractNamespaceInfo(mXMLDocument.getDocumentElement(), null, true);
      mNamespaceContext = aNamespaceContext;
		}

    return mNamespaceContext;
	}

	// ////////////////////////////////////////////////////////////////////////////

  private JToggleButton createToggleButton()
	{
    JToggleButton aToggleButton = new JToggleButton();
    aToggleButton.putClientProperty("JButton.buttonType", "segmentedTextured");
    aToggleButton.putClientProperty("JButton.segmentPosition", "only");
    if (BG_TSystem.MAC_OS_X)
      aToggleButton.addChangeListener(new ChangeForegroundColorHandler(aToggleButton.getForeground(), new Color(247, 247, 247)));
    return aToggleButton;
	}

  /**
   * Deferred with invokeLater so it runs after the new text has been laid out, when the rectangle
   * maps to the restored content.
   */
  private void scrollRectToVisibleLater(final Rectangle pRectangle)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
        mXMLPane.scrollRectToVisible(pRectangle);
			}
		});
	}

  /**
   * The pane may return several [start, end] ranges for one node. The start of the first and the
   * end of the last are combined, so [[10, 15], [40, 52]] becomes [10, 52]. It returns null when
   * the node has no ranges, and callers treat the end as inclusive by adding one.
   */
  private int[] getFullRangeOf(Node pNode)
	{
    List<int[]> aRanges = mXMLPane.getRangesForXMLNode(pNode);
		if (aRanges == null || aRanges.isEmpty())
			return null;

    int[] aRange = aRanges.get(0);
    int aStartIndex = aRange[0];
    aRange = aRanges.get(aRanges.size() - 1);
    int lEndIndex = aRange[1];

    return new int[] { aStartIndex, lEndIndex, };
	}

  /**
   * Cut, copy and paste are followed by clear and paste-from-file after a separator. The shared
   * action instances keep these entries enabled or disabled in step with editability.
   */
  private JPopupMenu createXMLPanePopupMenu()
	{
    JPopupMenu aPopupMenu = new JPopupMenu();
    aPopupMenu.add(mCutAction);
    aPopupMenu.add(mCopyAction);
    aPopupMenu.add(mPasteAction);
    aPopupMenu.addSeparator();
    aPopupMenu.add(mClearAction);
    aPopupMenu.add(mPasteFromFileAction);
    return aPopupMenu;
	}

  /**
   * Steps through the matches and wraps around. With three matches, forward from index 2 goes to
   * 0, and backward from 0 goes to 2. When the previous match is no longer in the set, indexOf
   * returns -1, so forward lands on 0 and backward, via -2, on the last match.
   */
  private void highlightNextMatch(boolean pForward)
	{
		if (mXPathNodeSet.isEmpty())
			return;

		if (mHighlightedMatch == null)
		{
			if (pForward)
				mHighlightedMatch = mXPathNodeSet.get(0);
			else
				mHighlightedMatch = mXPathNodeSet.get(mXPathNodeSet.size() - 1);
		}
		else
		{
      int aIndex = mXPathNodeSet.indexOf(mHighlightedMatch);
			if (pForward)
			{
				aIndex++;
				if (aIndex == mXPathNodeSet.size())
				{
					aIndex = 0;
				}
			}
			else
			{
				aIndex--;
				if (aIndex < 0)
				{
					aIndex = mXPathNodeSet.size() - 1;
				}
			}
			mHighlightedMatch = mXPathNodeSet.get(aIndex);
		}

    // Scrolls to the start of the match's first range after layout. The final false flag differs
    // from the true used when scrolling to the root and to parse errors.
    List<int[]> aRanges = mXMLPane.getRangesForXMLNode(mHighlightedMatch);
    int[] aRange = aRanges.get(0);
    final int offset = aRange[0];
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
        BG_TTextComponentUtilities.ensureOffsetIsVisible(mXMLPane, offset, false);
			}
		});

    updateHighlights();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Classes
	// ////////////////////////////////////////////////////////////////////////////

  private class Highlighter extends DefaultHighlighter
	{
    private InvalidRowPainter mInvalidRangeHighlightPainter = new InvalidRowPainter();
    private SelectedNodeHightlightPainter mSelectedNodeHighlightPainter = new SelectedNodeHightlightPainter();
    private AlternateSelectedNodeHightlightPainter mAlternateSelectedNodeHighlightPainter = new AlternateSelectedNodeHightlightPainter();
    private NodeHightlightPainter mNodeHighlightPainter = new NodeHightlightPainter();
    private MatchHightlightPainter mMatchHighlightPainter = new MatchHightlightPainter();

		// ////////////////////////////////////////////////////////////////////////

    public void addNodeHighlight(Node pNode)
		{
      int[] aRange = getFullRangeOf(pNode);
			if (aRange != null)
			{
				try
				{
          addHighlight(aRange[0], aRange[1] + 1, mNodeHighlightPainter);
				}
				catch (BadLocationException e)
				{
					e.printStackTrace();
				}
			}
		}

    /**
     * Used only for mHighlightedMatch.
     */
    public void addMatchHighlight(Node pNode)
		{
      int[] aRange = getFullRangeOf(pNode);
			if (aRange != null)
			{
				try
				{
          addHighlight(aRange[0], aRange[1] + 1, mMatchHighlightPainter);
				}
				catch (BadLocationException e)
				{
					e.printStackTrace();
				}
			}
		}

    /**
     * Used only for mSelectedNode.
     */
    public void addSelectedNodeHighlight(Node pNode)
		{
      int[] aRange = getFullRangeOf(pNode);
			if (aRange != null)
			{
				try
				{
          addHighlight(aRange[0], aRange[1] + 1, mSelectedNodeHighlightPainter);
				}
				catch (BadLocationException e)
				{
					e.printStackTrace();
				}
			}
		}

    /**
     * Used for predicate nodes other than the selected node itself.
     */
    public void addAlternateSelectedNodeHighlight(Node pNode)
		{
      int[] aRange = getFullRangeOf(pNode);
			if (aRange != null)
			{
				try
				{
          addHighlight(aRange[0], aRange[1] + 1, mAlternateSelectedNodeHighlightPainter);
				}
				catch (BadLocationException e)
				{
					e.printStackTrace();
				}
			}
		}

    /**
     * Takes raw offsets instead of a node, because a parse error has no DOM node. For a range of
     * [o, o] it marks the single character [o, o + 1).
     */
    public void addInvalidRangeHighlight(int pStartIndex, int pEndIndex)
		{
			try
			{
        addHighlight(pStartIndex, pEndIndex + 1, mInvalidRangeHighlightPainter);
			}
			catch (BadLocationException e)
			{
				e.printStackTrace();
			}
		}

		// ////////////////////////////////////////////////////////////////////////

    private class BackgroundPainter extends LayeredHighlighter.LayerPainter
		{
      private Color mBackground;

      public BackgroundPainter(Color pBackground)
			{
        mBackground = pBackground;
			}

			@Override
			public Shape paintLayer(Graphics g, int inOffsetStart, int inOffsetEnd, Shape inBounds, JTextComponent inComponent, View inView)
			{
        Rectangle aRectangle = null;

				// When the highlight covers the whole view, the view's bounds are used directly.
				// Otherwise the view is asked for the shape of just the covered sub-range.
				if (inOffsetStart == inView.getStartOffset() && inOffsetEnd == inView.getEndOffset())
				{
					if (inBounds instanceof Rectangle)
						aRectangle = (Rectangle)inBounds;
					else
						aRectangle = inBounds.getBounds();
				}
				else
				{
					try
					{
            Shape aShape = inView.modelToView(inOffsetStart, Position.Bias.Forward, inOffsetEnd, Position.Bias.Backward, inBounds);
						aRectangle = (aShape instanceof Rectangle) ? (Rectangle)aShape : aShape.getBounds();
					}
					catch (BadLocationException e)
					{
						// Returning null paints nothing and reports no damaged area for this
						// fragment.
						return null;
					}
				}

        // Works on a copy of the Graphics, so the translation, colour and rendering hints do not
        // leak into later painting. The copy is disposed at the end.
        Graphics2D g2 = (Graphics2D)g.create();
				// When BG_TSystem.QUARTZ_RENDERING is set, the fill is shifted half a pixel up and
				// to the left.
				if (BG_TSystem.QUARTZ_RENDERING)
					g2.translate(-0.5, -0.5);
        g2.setColor(mBackground);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Arc sizes of zero give a plain rectangle, despite the rounded-rectangle call.
        g2.fillRoundRect(aRectangle.x, aRectangle.y, aRectangle.width, aRectangle.height, 0, 0);
        g2.dispose();

				// The returned rectangle is the area that was painted, which the text component
				// uses to repaint this highlight.
				return aRectangle;
			}

			@Override
			public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c)
			{
				throw new UnsupportedOperationException();
			}
		}

    /**
     * A fully opaque red, used for the parse error character.
     */
    private class InvalidRowPainter extends BackgroundPainter
  	{
      public InvalidRowPainter()
  		{
        super(new Color(255, 0, 0));
  		}
  	}

    private class SelectedNodeHightlightPainter extends BackgroundPainter
		{
      public SelectedNodeHightlightPainter()
			{
        super(new Color(245, 230, 4));
			}
		}

    private class AlternateSelectedNodeHightlightPainter extends BackgroundPainter
		{
      public AlternateSelectedNodeHightlightPainter()
			{
        super(new Color(0, 255, 0));
			}
		}

    private class NodeHightlightPainter extends BackgroundPainter
		{
      public NodeHightlightPainter()
			{
        // An alpha of 120 out of 255 makes ordinary match highlights translucent, so the text and
        // any other highlight underneath stay visible.
        super(new Color(168, 168, 168, 120));
			}
		}

    private class MatchHightlightPainter extends BackgroundPainter
		{
      public MatchHightlightPainter()
			{
        super(new Color(245, 194, 0));
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Actions
	// ////////////////////////////////////////////////////////////////////////////

  private class HelpActionHandler implements ActionListener
	{
		public HelpActionHandler()
		{
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			BG_THelpManager.getInstance().openContextHelp("xpathbuilder");
		}
	}

  /**
   * The listener the constructor registers for the dialog's own edit events. UndoManager.addEdit
   * first offers the new edit to the last stored edit's addEdit, which is how EditXMLEdit absorbs
   * the ApplyXMLEdit that follows it.
   */
  private class UndoableEditHandler implements UndoableEditListener
	{
		@Override
		public void undoableEditHappened(UndoableEditEvent pEvent)
		{
      //Remember the edit and update the undo/redo actions
      mUndoManager.addEdit(pEvent.getEdit());
      mUndoAction.updateUndoState();
      mRedoAction.updateRedoState();
		}
	}

  /**
   * Ignores presses while the pane is editable. A press is mapped to a node, and the document node
   * counts as no node. Alt with the left button toggles a predicate. With a provider, the left
   * button with the menu shortcut key sets the root node. A plain left click follows the selected
   * mode.
   */
  private class MouseHandler extends MouseAdapter
	{
		public MouseHandler()
		{
		}

		@Override
		public void mousePressed(MouseEvent pEvent)
		{
      if (mXMLPane.isEditable())
				return;

      int aOffset = mXMLPane.viewToModel(pEvent.getPoint());
      Node aNode = mXMLPane.getXMLNodeForPosition(aOffset);
			if (aNode == mXMLDocument)
				aNode = null;

			//Check if ALT is down while selecting a predicate node
			if (pEvent.getButton() == MouseEvent.BUTTON1 && (pEvent.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0)
			{
        selectPredicate(aNode);
			}
			//Check if there is a root node provider and the menu shortcut key is used while selecting a root node
      else if (mRootNodesProvider != null && pEvent.getButton() == MouseEvent.BUTTON1
					&& (pEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
			{
        selectRootNode(aNode);
			}
			else if (pEvent.getButton() == MouseEvent.BUTTON1)
			{
        if (mSelectXMLNodeButton.isSelected())
				{
          selectNode(aNode);
				}
        else if (mAddConditionButton.isSelected())
				{
          selectPredicate(aNode);
				}
			}

			super.mousePressed(pEvent);
		}

    /**
     * The edit is built before any state changes, because its constructor captures the previous
     * node, predicates or expression text. Both branches clear the predicates, since conditions
     * belong to the old node.
     */
    private void selectNode(Node pNode)
		{
      final SelectNodeEdit aEdit = new SelectNodeEdit(pNode);

			if (pNode == null)
			{
        mSelectedNode = null;
        mSelectedPredicateNodes.clear();
        updateHighlights();
        updateXPath();
			}
			else
			{
        mSelectedNode = pNode;
        mSelectedPredicateNodes.clear();
        updateHighlights();
        updateXPath();
			}

      final UndoableEditEvent aUndoableEditEvent = new UndoableEditEvent(BG_TXPathGeneratorDialog.this, aEdit);
      fireUndoableEditEvent(aUndoableEditEvent);
		}

    /**
     * Requires a selected node. Only attribute, text, CDATA, comment and processing-instruction
     * nodes can be conditions, and anything else beeps. A node already in the list is removed, so
     * a second click undoes the first, and the edit type recorded matches the direction.
     */
    private void selectPredicate(Node pNode)
		{
			if (pNode == null)
				return;
			if (mSelectedNode == null)
				return;
			if (pNode.getNodeType() != Node.ATTRIBUTE_NODE && pNode.getNodeType() != Node.TEXT_NODE && pNode.getNodeType() != Node.CDATA_SECTION_NODE
					&& pNode.getNodeType() != Node.COMMENT_NODE && pNode.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE)
			{
				Toolkit.getDefaultToolkit().beep();
				return;
			}

      AbstractUndoableEdit aEdit = null;

      int aIndex = mSelectedPredicateNodes.indexOf(pNode);
			if (aIndex == -1)
			{
        aEdit = new SelectPredicateNodeEdit(pNode);
        mSelectedPredicateNodes.add(pNode);
			}
			else
			{
        aEdit = new DeselectPredicateNodeEdit(pNode);
        mSelectedPredicateNodes.remove(aIndex);
			}

      updateXPath();
      updateHighlights();

      final UndoableEditEvent aUndoableEditEvent = new UndoableEditEvent(BG_TXPathGeneratorDialog.this, aEdit);
      fireUndoableEditEvent(aUndoableEditEvent);
		}

    /**
     * Records no undo edit. With a selected node, the expression is regenerated relative to the
     * new root. Otherwise the existing text is re-evaluated with the new context. A null root,
     * from clicking the document itself, makes evaluation fall back to the whole document.
     */
    private void selectRootNode(Node pNode)
		{
      mRootNode = pNode;

			if (mSelectedNode != null)
        updateXPath();
			else
        compileXPath();

      updateModifiableParts();
		}
	}

  /**
   * Empties the pane directly, without recording an undo edit. It is enabled only while the pane
   * is editable.
   */
  private class ClearAction extends AbstractAction
	{
		public ClearAction()
		{
      super(Loc.translate("applications.menuitem.CLEAR"));
      setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mXMLPane.setText("");
		}
	}

  /**
   * Loads a file's text into the pane. If the pane is read-only, it first runs the edit action,
   * which records an EditXMLEdit. It then runs the apply action, which parses the text and fires
   * an ApplyXMLEdit that merges into that EditXMLEdit, so one undo restores the previous XML. If
   * parsing fails, apply reports the error and the pane stays editable.
   */
  private class PasteFromFileAction extends AbstractAction
	{
		public PasteFromFileAction()
		{
      super(Loc.translate("applications.menuitem.PASTE_FROM_FILE"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
      String aXMLContents = getExampleDocument();

			if (aXMLContents != null)
			{
        if (!mXMLPane.isEditable())
				{
          // Runs the action with the button as the event source, so the toggle button's state
          // stays bound to the action.
          mEditXMLButton.getAction().actionPerformed(new ActionEvent(mEditXMLButton, pEvent.getID(), null));
				}

        mXMLPane.setText(aXMLContents);

        mApplyXMLButton.getAction().actionPerformed(new ActionEvent(mApplyXMLButton, pEvent.getID(), null));
			}
		}

    /**
     * Returns null when no file was chosen, when the file is too large, or when reading fails. The
     * last two cases are reported with an error dialog.
     */
    private String getExampleDocument()
		{
      String aXMLContents = null;

      BG_TURL aBG_TURL = getExampleURL();

			if (aBG_TURL != null)
			{
				try
				{
					//Check the size of file
          double aSize = Finder.getFileServer().GetFileInfo(aBG_TURL).GetSize();
          if (aSize > MAXIMUM_FILE_SIZE)
					{
            Msg.err(BG_TXPathGeneratorDialog.this, Loc.translate("xml.message.loadfile", aBG_TURL.FileName()),
                Loc.translate("xml.info.filetoobig", Integer.valueOf(MAXIMUM_FILE_SIZE / 1024)));
					}
					else
					{
            aXMLContents = NTF_TTextFileReader.readTextFile(Finder.getHost(), aBG_TURL);
					}
				}
				catch (Exception e)
				{
          Msg.err(BG_TXPathGeneratorDialog.this, Loc.translate("xml.message.loadfile", aBG_TURL.FileName()), Loc.translate("xml.info.copycontents"));
					e.printStackTrace();
				}
			}

      return aXMLContents;
		}

    /**
     * Creates a BG_TBG_TURL, triggers its browse button with doClick, and returns the URL it holds
     * afterwards. Any exception is swallowed and treated as no choice.
     */
    private BG_TURL getExampleURL()
		{
			try
			{
        final BG_TBG_TURL aTURL = new BG_TBG_TURL(false);
        aTURL.GetBrowseButton().doClick();
        final BG_TURL aBG_TURL = aTURL.GetBG_TURL();
        return aBG_TURL;
			}
			catch (Exception e)
			{
			}

			return null;
		}
	}

  private class PasteAction extends AbstractAction
	{
		public PasteAction()
		{
      super(Loc.translate("applications.menuitem.PASTE"));
      setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mXMLPane.paste();
		}
	}

  /**
   * Copy alone is enabled in both modes, because copying does not change the pane's content.
   */
  private class CopyAction extends AbstractAction
	{
		public CopyAction()
		{
      super(Loc.translate("applications.menuitem.COPY"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mXMLPane.copy();
		}
	}

  private class CutAction extends AbstractAction
	{
		public CutAction()
		{
      super(Loc.translate("applications.menuitem.CUT"));
      setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mXMLPane.cut();
		}
	}

  //This is the undo action itself.
  private class UndoAction extends AbstractAction
	{
		public UndoAction()
		{
      super(UIManager.getString("AbstractUndoableEdit.undoText"));
      setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// If UndoManager.undo throws, the failure is only logged, and both actions are still
			// refreshed afterwards.
			try
			{
        mUndoManager.undo();
			}
      catch (CannotUndoException e)
			{
        System.out.println("Unable to undo: " + e);
        e.printStackTrace();
			}
      updateUndoState();
      mRedoAction.updateRedoState();
		}

		/**
		 * No edit here overrides its presentation name, so getUndoPresentationName returns just
		 * the look and feel's plain undo text. The label looks the same whether or not an edit is
		 * available, and only the enabled state changes.
		 */
		protected void updateUndoState()
		{
      if (mUndoManager.canUndo())
			{
				this.setEnabled(true);
        this.putValue(Action.NAME, mUndoManager.getUndoPresentationName());
			}
			else
			{
				this.setEnabled(false);
        this.putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.undoText"));
			}
		}
	}

  //	This is the redo action itself.
  private class RedoAction extends AbstractAction
	{
		public RedoAction()
		{
      super(UIManager.getString("AbstractUndoableEdit.redoText"));
      setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// If UndoManager.redo throws, the failure is only logged, and both actions are still
			// refreshed afterwards.
			try
			{
        mUndoManager.redo();
			}
      catch (CannotRedoException e)
			{
        System.out.println("Unable to redo: " + e);
        e.printStackTrace();
			}
      updateRedoState();
      mUndoAction.updateUndoState();
		}

		/**
		 * Mirrors updateUndoState for redo. The label stays the plain redo text, because no edit
		 * supplies a presentation name.
		 */
		protected void updateRedoState()
		{
      if (mUndoManager.canRedo())
			{
        setEnabled(true);
        this.putValue(Action.NAME, mUndoManager.getRedoPresentationName());
			}
			else
			{
        setEnabled(false);
        this.putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.redoText"));
			}
		}
	}

  private class EditXMLAction extends AbstractAction
	{
		public EditXMLAction()
		{
      super(Loc.translate("xml.button.editxml"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
      // The edit is constructed first, so it captures the XML text, document, selection and
      // expression as they were before edit mode.
      final EditXMLEdit aEdit = new EditXMLEdit();
      mSelectedNode = null;
      mSelectedPredicateNodes.clear();
      // Matches are cleared, because their node highlights would not follow text changes.
      // mXMLDocument itself is kept until the edited text is applied.
      mXPathNodeSet.clear();
      updateHighlights();

      mFormatXMLButton.setEnabled(false);
      mFormatXMLInfo.setEnabled(false);

      mRevertXMLButton.setVisible(true);
      mApplyXMLButton.setVisible(true);

      mXMLPane.setEditable(true);
      // Removes the unmodifiable parts set by updateModifiableParts while in edit mode.
      mXMLPane.getXMLColorizer().setUnmodifiable(null);
      mXMLPane.getXMLColorizer().refresh();

      mEditXPathButtonGroup.clearSelection();
      mSelectXMLNodeButton.setEnabled(false);
      mSelectXMLNodeInfo.setEnabled(false);
      mSelectSiblings.setEnabled(false);
      mAddConditionButton.setEnabled(false);
      mAddConditionInfo.setEnabled(false);

      final UndoableEditEvent aUndoableEditEvent = new UndoableEditEvent(BG_TXPathGeneratorDialog.this, aEdit);
      fireUndoableEditEvent(aUndoableEditEvent);
		}
	}

  /**
   * Runs undo on mUndoManager, which reverts the last significant edit. When nothing else happened
   * since edit mode began, that is the EditXMLEdit, whose undo restores the previous text and
   * document and returns to read-only mode.
   */
  private class RevertXMLAction extends AbstractAction
	{
		public RevertXMLAction()
		{
      super(Loc.translate("xml.button.revert"));
		}

		@Override
		public void actionPerformed(ActionEvent eEvent)
		{
      mUndoManager.undo();
		}
	}

  /**
   * Re-parses the pane's text through setXML. Success is detected by an empty status, because
   * setXML clears the status first and only writes to it on failure. On success an ApplyXMLEdit is
   * fired. On failure an error dialog is shown and the pane stays editable.
   */
  private class ApplyXMLAction extends AbstractAction
	{
		public ApplyXMLAction()
		{
      super(Loc.translate("xml.button.apply"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
      setXML(mXMLPane.getText());

      if (mXMLStatus.getText() == null || mXMLStatus.getText().trim().isEmpty())
			{
        final ApplyXMLEdit aEdit = new ApplyXMLEdit();
        final UndoableEditEvent aUndoableEditEvent = new UndoableEditEvent(BG_TXPathGeneratorDialog.this, aEdit);
        fireUndoableEditEvent(aUndoableEditEvent);
			}
			else
			{
        Msg.err(BG_TXPathGeneratorDialog.this, Loc.translate("xml.message.invalidxml"), mXMLStatus.getText().trim());
			}
		}
	}

  private class FormatXMLAction extends AbstractAction
	{
		public FormatXMLAction()
		{
      super(Loc.translate("xml.button.formatxml"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			try
			{
        // Pretty-prints the current document. The FormatXMLEdit constructor reads the pane's
        // unformatted text, so it must be created before updateXML replaces that text.
        final String aFormattedXML = XMLUtilities.getPrettyText(mXMLDocument);
        final FormatXMLEdit aEdit = new FormatXMLEdit(aFormattedXML);
        // The same Document object is kept, so the selected nodes, predicates and matches stay
        // valid and can be highlighted in the new layout.
        updateXML(aFormattedXML, mXMLDocument);

        // Format is disabled until something restores the earlier text, such as undo or a new
        // setXML.
        mFormatXMLButton.setEnabled(false);
        mFormatXMLInfo.setEnabled(false);

        updateModifiableParts();
        updateHighlights();

        final UndoableEditEvent aUndoableEditEvent = new UndoableEditEvent(BG_TXPathGeneratorDialog.this, aEdit);
        fireUndoableEditEvent(aUndoableEditEvent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

  /**
   * Compiles the expression on demand and steps through matches. Its Change and focusLost methods
   * share the same update. mPreviousXPath holds the text from the last update, is null before the
   * first one, and becomes the old value recorded in ChangeXPathEdit.
   */
  private class CompileXPathAction extends AbstractAction implements SN_ITextFieldListener, FocusListener
	{
		private String mPreviousXPath;

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
      update();

      final int aModifiers = pEvent.getModifiers();
      // Without Shift the step goes forward. Shift+Enter has SHIFT_MASK set, so it steps backward.
      final boolean aNext = (aModifiers & InputEvent.SHIFT_MASK) == 0;
      highlightNextMatch(aNext);
		}

		@Override
		public void Change()
		{
      update();
		}

		@Override
		public void focusGained(FocusEvent pEvent)
		{
		}

		@Override
		public void focusLost(FocusEvent pEvent)
		{
      update();
		}

		private void update()
		{
      // The edit is created before the selection is cleared, so undo can bring back a generated
      // selection and not just its text. An edit is recorded even when the text did not change.
      final ChangeXPathEdit aEdit = new ChangeXPathEdit(mPreviousXPath, getXPath());

      mSelectedPredicateNodes.clear();
      mSelectedNode = null;
      mPreviousXPath = getXPath();
      compileXPath();

      final UndoableEditEvent aUndoableEditEvent = new UndoableEditEvent(BG_TXPathGeneratorDialog.this, aEdit);
      fireUndoableEditEvent(aUndoableEditEvent);
		}
	}

  private class SelectSiblingsChangedHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
      // Records the checkbox value after the click. Undo then sets the opposite value, which works
      // because a click always flips the state.
      final ChangeSelectSiblingsEdit aEdit = new ChangeSelectSiblingsEdit(mSelectSiblings.isSelected());
      updateXPath();

      final UndoableEditEvent aUndoableEditEvent = new UndoableEditEvent(BG_TXPathGeneratorDialog.this, aEdit);
      fireUndoableEditEvent(aUndoableEditEvent);
		}
	}

  private class UsePrefixesChangeHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
      // Records the new prefix setting and regenerates the expression with it.
      final ChangeUsePrefixesEdit aEdit = new ChangeUsePrefixesEdit(mUsePrefixes.isSelected());
      updateXPath();

      final UndoableEditEvent aUndoableEditEvent = new UndoableEditEvent(BG_TXPathGeneratorDialog.this, aEdit);
      fireUndoableEditEvent(aUndoableEditEvent);
		}
	}

  private class EnforceNamespacesChangedHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
      // Records the new namespace setting and regenerates the expression with it.
      final ChangeEnforceNamespaceEdit aEdit = new ChangeEnforceNamespaceEdit(mEnforceNamespace.isSelected());
      updateXPath();

      final UndoableEditEvent aUndoableEditEvent = new UndoableEditEvent(BG_TXPathGeneratorDialog.this, aEdit);
      fireUndoableEditEvent(aUndoableEditEvent);
		}
	}

  private class EditabilityChangeHandler implements PropertyChangeListener
	{
    @Override
    public void propertyChange(PropertyChangeEvent pEvent)
		{
      // The event's new value is the pane's Boolean editable flag, so cut, paste and clear are
      // enabled exactly while text can be changed.
      mCutAction.setEnabled((Boolean)pEvent.getNewValue());
      mPasteAction.setEnabled((Boolean)pEvent.getNewValue());
      mClearAction.setEnabled((Boolean)pEvent.getNewValue());
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Edits
	// ////////////////////////////////////////////////////////////////////////////

  private class SelectNodeEdit extends AbstractUndoableEdit
	{
    private Node mNewNode;

    private Node mOldNode;
    private ArrayList<Node> mOldPredicateNodes = new ArrayList<Node>();
    private String mOldXPath;

		// ////////////////////////////////////////////////////////////////////////

    public SelectNodeEdit(Node pNode)
		{
      mNewNode = pNode;

      if (mSelectedNode != null)
			{
        mOldNode = mSelectedNode;
        mOldPredicateNodes.addAll(mSelectedPredicateNodes);
			}
			else
			{
        mOldXPath = getXPath();
			}
		}

		@Override
		public void undo() throws CannotUndoException
		{
			if (mOldNode != null)
			{
        mSelectedNode = mOldNode;
        mSelectedPredicateNodes.clear();
        mSelectedPredicateNodes.addAll(mOldPredicateNodes);
        updateXPath();
			}
			else
			{
        mSelectedNode = null;
        mSelectedPredicateNodes.clear();
        updateXPath(mOldXPath);
			}

      updateHighlights();
			// super.undo and super.redo update AbstractUndoableEdit's own state, and they throw if
			// called out of order.
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      mSelectedNode = mNewNode;
      mSelectedPredicateNodes.clear();
      updateXPath();

      updateHighlights();

			super.redo();
		}
	}

  /**
   * Stores only the new value. Because setSelected fires no ActionEvent, undo and redo here do not
   * record further edits. For example, a click that checked the box is undone by unchecking it.
   */
  private class ChangeSelectSiblingsEdit extends AbstractUndoableEdit
	{
    private boolean mNewSelectSiblings;

    public ChangeSelectSiblingsEdit(boolean pNewValue)
		{
      mNewSelectSiblings = pNewValue;
		}

		@Override
		public void undo() throws CannotUndoException
		{
      mSelectSiblings.setSelected(!mNewSelectSiblings);
      updateXPath();
      updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      mSelectSiblings.setSelected(mNewSelectSiblings);
      updateXPath();
      updateHighlights();
			super.redo();
		}
	}

  /**
   * Works the same way as ChangeSelectSiblingsEdit, but for the namespace option.
   */
  private class ChangeEnforceNamespaceEdit extends AbstractUndoableEdit
	{
    private boolean mNewEnforceNamespace;

    public ChangeEnforceNamespaceEdit(boolean pNewValue)
		{
      mNewEnforceNamespace = pNewValue;
		}

		@Override
		public void undo() throws CannotUndoException
		{
      mEnforceNamespace.setSelected(!mNewEnforceNamespace);
      updateXPath();
      updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      mEnforceNamespace.setSelected(mNewEnforceNamespace);
      updateXPath();
      updateHighlights();
			super.redo();
		}
	}

  /**
   * Works the same way as ChangeSelectSiblingsEdit, but for the prefix option.
   */
  private class ChangeUsePrefixesEdit extends AbstractUndoableEdit
	{
    private boolean mNewUsePrefixes;

    public ChangeUsePrefixesEdit(boolean pNewValue)
		{
      mNewUsePrefixes = pNewValue;
		}

		@Override
		public void undo() throws CannotUndoException
		{
      mUsePrefixes.setSelected(!mNewUsePrefixes);
      updateXPath();
      updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      mUsePrefixes.setSelected(mNewUsePrefixes);
      updateXPath();
      updateHighlights();
			super.redo();
		}
	}

  /**
   * Undo removes the first equal entry, and redo appends the node at the end of the list instead
   * of at its earlier index.
   */
  private class SelectPredicateNodeEdit extends AbstractUndoableEdit
	{
    private Node mNewPredicateNode;

		// ////////////////////////////////////////////////////////////////////////

    public SelectPredicateNodeEdit(Node pNode)
		{
      mNewPredicateNode = pNode;
		}

		@Override
		public void undo() throws CannotUndoException
		{
      mSelectedPredicateNodes.remove(mNewPredicateNode);
      updateXPath();
      updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      mSelectedPredicateNodes.add(mNewPredicateNode);
      updateXPath();
      updateHighlights();
			super.redo();
		}
	}

  /**
   * The reverse of SelectPredicateNodeEdit. Undo appends the node back at the end of the list, not
   * at its original position.
   */
  private class DeselectPredicateNodeEdit extends AbstractUndoableEdit
	{
    private Node mNewPredicateNode;

		// ////////////////////////////////////////////////////////////////////////

    public DeselectPredicateNodeEdit(Node pNode)
		{
      mNewPredicateNode = pNode;
		}

		@Override
		public void undo() throws CannotUndoException
		{
      mSelectedPredicateNodes.add(mNewPredicateNode);
      updateXPath();
      updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      mSelectedPredicateNodes.remove(mNewPredicateNode);
      updateXPath();
      updateHighlights();
			super.redo();
		}
	}

  /**
   * Restores the old selection when one existed. Otherwise it restores the previous text passed in
   * from mPreviousXPath. Redo always sets the new text with no selection, as a typed expression
   * has none.
   */
  private class ChangeXPathEdit extends AbstractUndoableEdit
	{
    private String mNewXPath;

    private Node mOldNode;
    private ArrayList<Node> mOldPredicateNodes = new ArrayList<Node>();
    private String mOldXPath;

		// ////////////////////////////////////////////////////////////////////////

    public ChangeXPathEdit(String pOldXPath, String pNewXPath)
		{
      mNewXPath = pNewXPath;

      if (mSelectedNode != null)
			{
        mOldNode = mSelectedNode;
        mOldPredicateNodes.addAll(mSelectedPredicateNodes);
			}
			else
			{
        mOldXPath = pOldXPath;
			}
		}

		@Override
		public void undo() throws CannotUndoException
		{
			if (mOldNode != null)
			{
        mSelectedNode = mOldNode;
        mSelectedPredicateNodes.clear();
        mSelectedPredicateNodes.addAll(mOldPredicateNodes);
        updateXPath();
			}
			else
			{
        mSelectedNode = null;
        mSelectedPredicateNodes.clear();
        updateXPath(mOldXPath);
			}

      updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      mSelectedNode = null;
      mSelectedPredicateNodes.clear();
      updateXPath(mNewXPath);

      updateHighlights();
			super.redo();
		}
	}

  /**
   * Covers a whole edit session, capturing the state before editing. The old expression is read
   * from the field's displayed text, not from getXPath. Undo first captures the current text and
   * document as the new state, so redo can bring back even text that was never applied.
   */
  private class EditXMLEdit extends AbstractUndoableEdit
	{
    private String mOldXML;
    private Document mOldXMLDocument;
    private Node mOldNode;
    private ArrayList<Node> mOldPredicateNodes = new ArrayList<Node>();
    private String mOldXPath;

    private String mNewXML;
    private Document mNewXMLDocument;

		// ////////////////////////////////////////////////////////////////////////

    public EditXMLEdit()
		{
      mOldXML = mXMLPane.getText();
      mOldXMLDocument = mXMLDocument;
      if (mSelectedNode != null)
			{
        mOldNode = mSelectedNode;
        mOldPredicateNodes.addAll(mSelectedPredicateNodes);
			}
			else
			{
        mOldXPath = mXPathTextField.getText();
			}
		}

		@Override
		public boolean addEdit(UndoableEdit pEdit)
		{
			// Returning true absorbs an ApplyXMLEdit into this edit, so UndoManager does not store
			// it separately. Any other edit falls through to super.addEdit, which returns false,
			// so it is stored as a separate step.
			if (pEdit instanceof ApplyXMLEdit)
			{
				mNewXML = ((ApplyXMLEdit)pEdit).getAppliedXML();
        mNewXMLDocument = ((ApplyXMLEdit)pEdit).getAppliedDocument();
				return true;
			}

			return super.addEdit(pEdit);
		}

		@Override
		public void undo() throws CannotUndoException
		{
      mNewXML = mXMLPane.getText();
      mNewXMLDocument = mXMLDocument;
      updateXML(mOldXML, mOldXMLDocument);

      // Undo goes back to read-only selection mode, re-enabling the tools that EditXMLAction
      // turned off and clearing any parse error mark.
      mXMLPane.setEditable(false);
      updateModifiableParts();
      mXMLStatus.setText("");
      mFormatXMLButton.setEnabled(true);
      mFormatXMLInfo.setEnabled(true);
      mApplyXMLButton.setVisible(false);

      mRevertXMLButton.setVisible(false);

      mSelectXMLNodeButton.setSelected(true);
      mSelectXMLNodeButton.setEnabled(true);
      mSelectXMLNodeInfo.setEnabled(true);
      mSelectSiblings.setEnabled(true);
      mAddConditionButton.setEnabled(true);
      mAddConditionInfo.setEnabled(true);
      mInvalidRange = null;
      mEditXMLButton.getAction().putValue("SwingSelectedKey", Boolean.FALSE);

			if (mOldNode != null)
			{
        mSelectedNode = mOldNode;
        mSelectedPredicateNodes.clear();
        mSelectedPredicateNodes.addAll(mOldPredicateNodes);
        updateXPath();
			}
			else
			{
        mSelectedNode = null;
        mSelectedPredicateNodes.clear();
        updateXPath(mOldXPath);
			}

      updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      // Puts back the new text and document, then returns to edit mode with no selection or
      // matches, as EditXMLAction does.
      updateXML(mNewXML, mNewXMLDocument);

      mEditXMLButton.getAction().putValue("SwingSelectedKey", Boolean.TRUE);
      mFormatXMLButton.setEnabled(false);
      mFormatXMLInfo.setEnabled(false);

      mRevertXMLButton.setVisible(true);
      mApplyXMLButton.setVisible(true);

      mXMLPane.setEditable(true);
      mSelectedNode = null;
      mSelectedPredicateNodes.clear();
      mXPathNodeSet.clear();
      updateHighlights();

			super.redo();
		}
	}

  /**
   * Records the text and document right after a successful apply. isSignificant returns false, so
   * UndoManager steps past it when moving to the next significant edit. Its private constructor is
   * only called from ApplyXMLAction.
   */
  private class ApplyXMLEdit extends AbstractUndoableEdit
	{
    private String mXML;
    private Document mDocument;

		// ////////////////////////////////////////////////////////////////////////

		public String getAppliedXML()
		{
      return mXML;
		}

		public Document getAppliedDocument()
		{
      return mDocument;
		}

		// ////////////////////////////////////////////////////////////////////////

    private ApplyXMLEdit()
		{
      mXML = mXMLPane.getText();
      mDocument = mXMLDocument;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      mXMLPane.setText(mXML);

			super.redo();
		}

		@Override
		public boolean isSignificant()
		{
			return false;
		}
	}

  /**
   * Redo reuses mOldDocument, because formatting changes only the text and not the Document
   * object. The format button is enabled again after undo and disabled again after redo.
   */
  private class FormatXMLEdit extends AbstractUndoableEdit
	{
    private String mOldXML;
    private String mNewXML;
    private Document mOldDocument;

		// ////////////////////////////////////////////////////////////////////////

    public FormatXMLEdit(String pFormattedXML)
		{
      mOldXML = mXMLPane.getText();
      mOldDocument = mXMLDocument;
      mNewXML = pFormattedXML;
		}

		@Override
		public void undo() throws CannotUndoException
		{
      updateXML(mOldXML, mOldDocument);

      mFormatXMLButton.setEnabled(true);
      mFormatXMLInfo.setEnabled(true);
      updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
      updateXML(mNewXML, mOldDocument);

      mFormatXMLButton.setEnabled(false);
      mFormatXMLInfo.setEnabled(false);
      updateHighlights();
			super.redo();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Helper classes
	// ////////////////////////////////////////////////////////////////////////////

  private class ChangeForegroundColorHandler implements ChangeListener
	{
		// ////////////////////////////////////////////////////////////////////////

    private Color mForeground;
    private Color mSelectedForeground;

		// ////////////////////////////////////////////////////////////////////////

    public ChangeForegroundColorHandler(Color pForeground, Color pSelectedForeground)
		{
      mForeground = pForeground;
      mSelectedForeground = pSelectedForeground;
		}

		@Override
		public void stateChanged(ChangeEvent pEvent)
		{
      // The listener is only added to toggle buttons in createToggleButton, so the cast to
      // JToggleButton holds.
      JToggleButton aSource = (JToggleButton)pEvent.getSource();
			if (aSource.isSelected())
			{
        aSource.setForeground(mSelectedForeground);
			}
			else
			{
        aSource.setForeground(mForeground);
			}
		}
	}

  // Keeps its place in the layout while the wrapped component is hidden
  private static class SturdyContainer extends JPanel
	{
		// ////////////////////////////////////////////////////////////////////////

    private Component mComponent;

		// ////////////////////////////////////////////////////////////////////////

    public SturdyContainer(Component pComponent)
		{
      setOpaque(false);
      mComponent = pComponent;
		      // CardLayout sizes itself to the largest card, so the wrapped component's space is
		      // kept while the glue card is shown.
		      setLayout(new CardLayout());
		      add(pComponent, "visible");
			add(Box.createGlue(), "invisible");

      // On each "visible" property change of the wrapped component, update shows the card that
      // matches its current visibility.
      pComponent.addPropertyChangeListener("visible", new VisibleChangeHandler());
      update();
		}

    private void update()
		{
      if (mComponent.isVisible())
        ((CardLayout)getLayout()).show(this, "visible");
			else
        ((CardLayout)getLayout()).show(this, "invisible");
		}

    private class VisibleChangeHandler implements PropertyChangeListener
		{
			@Override
			public void propertyChange(PropertyChangeEvent pEvent)
			{
        update();
			}
		}
	}

  /**
   * Gives the colorizer the text ranges that must not be changed. The list it returns is a
   * read-only view, so callers cannot alter the stored ranges.
   */
  private class Unmodifyable implements BG_TTextColorizer.Unmodifiable
	{
		// ////////////////////////////////////////////////////////////////////////

    private ArrayList<int[]> mUnmodifyableParts = new ArrayList<int[]>();

		// ////////////////////////////////////////////////////////////////////////

    public Unmodifyable(int[] pRange, int inLength)
		{
      // With a root range [s, e] the parts are [0, s] and [e, length]. Without one, the whole text
      // [0, length] is protected.
      if (pRange != null)
			{
        mUnmodifyableParts.add(new int[] { 0, pRange[0], });
        mUnmodifyableParts.add(new int[] { pRange[1], inLength, });
			}
			else
			{
        mUnmodifyableParts.add(new int[] { 0, inLength, });
			}
		}

		@Override
		public Collection<int[]> getUnmodifiableParts()
		{
      return Collections.unmodifiableCollection(mUnmodifyableParts);
		}
	}
}
