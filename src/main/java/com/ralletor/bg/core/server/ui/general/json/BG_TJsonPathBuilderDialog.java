/*
 * Presents a modal dialog where the user loads an example JSON document and builds a JSONPath
 * expression, either by clicking nodes or by typing it, with the expression's matches highlighted
 * in the document. Once setJson parses the text, the structure is kept in mJsonStructure, and the
 * nodes picked by mouse are kept in mSelectedValue and mSelectedPredicateNodes. A selection change
 * regenerates the expression through updateJsonPath, which sets the text and calls
 * compileJsonPath. That method evaluates the expression against the structure, fills
 * mJsonPathValueSet, and ends in updateHighlights. Selection, expression, format and edit-mode
 * changes each build an UndoableEdit that captures the old state before anything is mutated, then
 * fire it to UndoableEditHandler, which stores it in the UndoManager behind the undo and redo
 * keys. The JSON pane switches between a read-only selection mode and an editable text mode, which
 * the user leaves through Apply or Revert.
 */
package com.ralletor.bg.core.server.ui.general.json;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TTextFileReader;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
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
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.awt.AWTKeyStroke;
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
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParsingException;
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
import javax.swing.ScrollPaneConstants;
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
import javax.swing.text.View;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Shows a dialog that allows you to construct a JSONPath expression. An attempt has been made to use the same nomenclature
 * for the terms of JSONPath as the one used in the JSONPath specification.
 */
public class BG_TJsonPathBuilderDialog extends BG_TOptionDialog
{

	/**
	 * The maximum file size in bytes to be read when the "Paste From File..." action (see below) is performed.
	 */
	public static final int MAXIMUM_FILE_SIZE = 300 * 1024; // 300 KB

	// For keeping track of undo and redo edits.
	private UndoManager mUndoManager;
	/**
	 * Undo and redo are bound to keys in the constructor and are enabled or renamed by their
	 * update methods whenever the undo manager gains or replays an edit.
	 */
	private UndoAction mUndoAction = new UndoAction();
	private RedoAction mRedoAction = new RedoAction();
	/**
	 * Cut, paste and clear start disabled and follow the JSON pane's editable property through
	 * EditabilityChangeHandler; copy and paste-from-file stay enabled in both modes.
	 */
	private Action mCutAction = new CutAction();
	private Action mCopyAction = new CopyAction();
	private Action mPasteAction = new PasteAction();
	private Action mClearAction = new ClearAction();
	private Action mPasteFromFileAction = new PasteFromFileAction();

	/**
	 * Template model, or null; when set, the expression field is an SN_TTextField and its text
	 * goes through the model's Resolve before it is compiled.
	 */
	private SN_TModel mTemplates;
	/**
	 * Either an SN_TTextField or a plain JTextArea, chosen once in the constructor; getJsonPath
	 * reads it differently for each type.
	 */
	private JTextComponent mJsonPathTextField;
	/**
	 * Shows the compile error, match count or scalar result under the expression; compileJsonPath
	 * resets it to a single space, the same text it is created with.
	 */
	private BG_TInfoTextArea mJsonPathStatus;
	private BG_TJsonPane mJsonPane;
	/**
	 * Empty after a successful parse; setJson writes the parse message here, and ApplyJsonAction
	 * treats any non-blank text as a failed apply.
	 */
	private BG_TInfoTextArea mJsonStatus;

	/**
	 * Holds the select-node and add-condition toggles so at most one mode is active; clearing the
	 * group in edit mode leaves neither mode active.
	 */
	private ButtonGroup mEditJsonPathButtonGroup;
	private JToggleButton mSelectJsonValueButton;
	private JTextComponent mSelectJsonValueInfo;
	private JToggleButton mAddConditionButton;
	private JTextComponent mAddConditionInfo;

	private JButton mFormatJsonButton;
	private JTextComponent mFormatJsonInfo;
	private JButton mRevertJsonButton;
	private JToggleButton mEditJsonButton;
	private JButton mApplyJsonButton;

	/**
	 * Passed to the path builder as its siblings flag; updateHighlights enables it only while a
	 * node is selected.
	 */
	private JCheckBox mSelectSiblings;

	/**
	 * Parsed, normalized form of the pane text; null when nothing is loaded or the text failed to
	 * parse, in which case expressions still compile but are not evaluated.
	 */
	private JsonStructure mJsonStructure;
	/**
	 * Node chosen in select mode, or null; updateHighlights compares it to other nodes by
	 * identity, not by equality.
	 */
	private JsonValue mSelectedValue;
	/**
	 * Scalar nodes added as conditions by Alt-click or in add-condition mode; emptied whenever a
	 * new node is selected or an expression is typed.
	 */
	private ArrayList<JsonValue> mSelectedPredicateNodes = new ArrayList<JsonValue>();
	// This array represents the list of JSON nodes that match the JSONPath expression.
	private ArrayList<JsonValue> mJsonPathValueSet = new ArrayList<JsonValue>();
	/**
	 * The match last jumped to with Enter, or null. A new compile may leave it outside
	 * mJsonPathValueSet.
	 */
	private JsonValue mHighlightedMatch;
	/**
	 * Inclusive start and end offsets of a JSON parse error, or null when there is none; setJson
	 * stores the same offset twice, for example {42, 42}.
	 */
	private int[] mInvalidRange;

	/**
	 * Holds UndoableEditListener registrations; the constructor adds the dialog's own
	 * UndoableEditHandler, so fired edits reach the undo manager.
	 */
	private EventListenerList mListeners = new EventListenerList();

	static
	{
		// Registers the json localization database when the class is initialized, before any
		// instance looks up its json.* keys through Loc.translate.
		Loc.addDatabase("json");
	}

	/**
	 * Opens the dialog standalone with no owner and no templates; the pack call here re-sizes it
	 * from getPreferredSize, at least 850 by 787, replacing the 500 by 500 set by the constructor.
	 */
	public static void main(final String[] args)
	{
		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				final BG_TJsonPathBuilderDialog dialog = new BG_TJsonPathBuilderDialog(null);
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * Without templates the expression is entered in a plain JTextArea.
	 */
	public BG_TJsonPathBuilderDialog(final Window inWindow)
	{
		this(inWindow, null);
	}

	/**
	 * Creates a new {@link BG_TJsonPathBuilderDialog} instance.
	 *
	 * @param inWindow
	 *      The owner window of the dialog.
	 * @param inTemplates
	 *      Null if one is not available that defines template arguments. Otherwise, the user will be allowed to use these
	 *      template arguments in the text field where the JSONPath expression is expected to be entered.
	 */
	public BG_TJsonPathBuilderDialog(final Window inWindow, final SN_TModel inTemplates)
	{
		super(inWindow);
		setTitle(Loc.translate("json.title.editjsonpathexpression"));
		// Modal, so a caller that shows the dialog blocks until it closes and can then read
		// getJson and getJsonPath.
		setModal(true);

		mUndoManager = new UndoManager();

		mTemplates = inTemplates;

		final JScrollPane jsonPathScrollPane, jsonPathStatusScrollPane;

		// Create the text field (with the option of allowing templates) or the one with the plain text area depending on
		// whether a model was provided as an argument.
		if (inTemplates != null)
		{
			final SN_TTextField jsonPathTextField = new SN_TTextField(inTemplates, false);
			jsonPathTextField.setRows(3);
			// Pins the minimum size to the three-row preferred size; on macOS it is set on the
			// viewport, elsewhere on the scroll pane.
			if (BG_TSystem.MAC_OS_X)
			{
				jsonPathTextField.GetScrollPane().getViewport()
					.setMinimumSize(jsonPathTextField.getPreferredSize());
			}
			else
			{
				jsonPathTextField.GetScrollPane().setMinimumSize(jsonPathTextField.getPreferredSize());
			}

			final CompileJsonPathAction compileAction = new CompileJsonPathAction();
			// Enter and Shift+Enter are bound to compile in the field's own input map, so they run
			// CompileJsonPathAction instead of inserting a newline; Shift makes it step backward
			// through the matches.
			jsonPathTextField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "compile");
			jsonPathTextField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "compile");
			jsonPathTextField.getActionMap().put("compile", compileAction);

			jsonPathScrollPane = jsonPathTextField.GetScrollPane();
			mJsonPathTextField = jsonPathTextField;
		}
		else
		{
			final JTextArea jsonPathTextArea = new JTextArea();
			jsonPathTextArea.setRows(3);
			// A JTextArea normally takes Tab as text; limiting the traversal keys to Tab and
			// Shift+Tab lets them move focus out of the field.
			jsonPathTextArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
				new HashSet<AWTKeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("pressed TAB"))));
			jsonPathTextArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
				new HashSet<AWTKeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("shift pressed TAB"))));

			final BG_TTextAreaScrollPane scroller = new BG_TTextAreaScrollPane(jsonPathTextArea);
			if (BG_TSystem.MAC_OS_X)
			{
				scroller.getViewport().setMinimumSize(jsonPathTextArea.getPreferredSize());
			}
			else
			{
				scroller.setMinimumSize(jsonPathTextArea.getPreferredSize());
			}

			final CompileJsonPathAction compileAction = new CompileJsonPathAction();
			// Only plain Enter is bound here, unlike the template field, which also binds
			// Shift+Enter for stepping backward.
			jsonPathTextArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "compile");
			jsonPathTextArea.getActionMap().put("compile", compileAction);

			jsonPathScrollPane = scroller;
			mJsonPathTextField = jsonPathTextArea;
		}

		mJsonPathStatus = new BG_TInfoTextArea(" ");
		mJsonPathStatus.setRows(1);
		jsonPathStatusScrollPane = new JScrollPane(mJsonPathStatus,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jsonPathStatusScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		jsonPathStatusScrollPane.setOpaque(false);
		jsonPathStatusScrollPane.getViewport().setOpaque(false);

		mJsonPane = new BG_TJsonPane();
		// Read-only until setJson or the Edit action makes it editable; MouseHandler selects nodes
		// only while it is read-only.
		mJsonPane.setEditable(false);
		mJsonPane.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

		// This custom Highlighter supplies the painters updateHighlights uses, and the cast there
		// depends on it being installed.
		mJsonPane.setHighlighter(new Highlighter());
		mJsonPane.setComponentPopupMenu(createJsonPanePopupMenu());

		mJsonStatus = new BG_TInfoTextArea("");

		// Select mode is on at first, but setJson clears the group until a document parses.
		mSelectJsonValueButton = createToggleButton();
		mSelectJsonValueButton.setSelected(true);
		mSelectJsonValueButton.setText(Loc.translate("json.button.selectjsonnode"));

		mSelectJsonValueInfo = new BG_TInfoTextArea(Loc.translate("json.info.selectjsonnode"));

		mAddConditionButton = createToggleButton();
		mAddConditionButton.setText(Loc.translate("json.button.addcondition"));
		mAddConditionButton.setToolTipText(
			Loc.translate("json.tooltip.addcondition", KeyEvent.getKeyText(KeyEvent.VK_ALT)));
		// Adding a condition needs a selected node, so the button starts disabled and
		// updateHighlights enables it.
		mAddConditionButton.setEnabled(false);

		mAddConditionInfo = new BG_TInfoTextArea(Loc.translate("json.info.addcondition"));
		mAddConditionInfo.setEnabled(false);

		mEditJsonButton = createToggleButton();
		mEditJsonButton.setAction(new EditJsonAction());
		new ButtonGroup().add(mEditJsonButton);

		mFormatJsonButton = new JButton(new FormatJsonAction());
		mFormatJsonButton.putClientProperty("JButton.buttonType", "segmentedTextured");
		mFormatJsonButton.putClientProperty("JButton.segmentPosition", "only");

		mFormatJsonInfo = new BG_TInfoTextArea(Loc.translate("json.info.format"));

		mRevertJsonButton = new JButton(new RevertJsonAction());
		mRevertJsonButton.putClientProperty("JButton.buttonType", "segmentedTextured");
		mRevertJsonButton.putClientProperty("JButton.segmentPosition", "only");
		// Revert and Apply are shown only while the document is being edited; their
		// SturdyContainer wrappers keep the space reserved while they are hidden.
		mRevertJsonButton.setVisible(false);
		mRevertJsonButton.setEnabled(false);

		mApplyJsonButton = new JButton(new ApplyJsonAction());
		mApplyJsonButton.putClientProperty("JButton.buttonType", "segmentedTextured");
		mApplyJsonButton.putClientProperty("JButton.segmentPosition", "only");
		mApplyJsonButton.setVisible(false);

		mSelectSiblings = new JCheckBox(Loc.translate("json.checkbox.selectsiblings"));
		mSelectSiblings.setEnabled(false);

		// Create the panel with the Revert and Apply buttons.
		final GridLayout layout = new GridLayout(1, 2);
		if (!BG_TSystem.MAC_OS_X)
		{
			layout.setHgap(3);
		}
		final JPanel applyRevertPanel = new JPanel();
		applyRevertPanel.setOpaque(false);
		applyRevertPanel.setLayout(layout);
		applyRevertPanel.add(new SturdyContainer(mRevertJsonButton));
		applyRevertPanel.add(new SturdyContainer(mApplyJsonButton));

		mEditJsonPathButtonGroup = new ButtonGroup();
		mEditJsonPathButtonGroup.add(mSelectJsonValueButton);
		mEditJsonPathButtonGroup.add(mAddConditionButton);

		final BG_TTextPaneScrollPane jsonScrollPane = new BG_TTextPaneScrollPane(mJsonPane);
		// An always-visible vertical scroll bar keeps the pane's width constant as the content
		// grows or shrinks.
		jsonScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// Create Build JSONPath Expression panel.
		int row = 0;
		final JPanel buildJsonPathPanel = new JPanel();
		buildJsonPathPanel.setOpaque(false);
		buildJsonPathPanel.setBorder(BG_TBorderFactory.createDefaultTitledBorder(
			Loc.translate("json.title.buildjsonpathexpression")));
		buildJsonPathPanel.setLayout(new GridBagLayout());
		buildJsonPathPanel.add(mSelectJsonValueButton, new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		buildJsonPathPanel.add(mSelectJsonValueInfo, new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		buildJsonPathPanel.add(Box.createVerticalStrut(27), new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		buildJsonPathPanel.add(mAddConditionButton, new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		buildJsonPathPanel.add(mAddConditionInfo, new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		buildJsonPathPanel.add(Box.createVerticalStrut(27), new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		buildJsonPathPanel.add(mSelectSiblings, new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Create JSON panel.
		row = 0;
		final BG_TInfoTextArea editJsonInfo = new BG_TInfoTextArea(Loc.translate("json.info.editjson"));
		final JPanel jsonPanel = new JPanel();
		jsonPanel.setOpaque(false);
		jsonPanel.setBorder(BG_TBorderFactory.createDefaultTitledBorder(
			Loc.translate("json.title.examplejsoncontent")));
		jsonPanel.setLayout(new GridBagLayout());
		jsonPanel.add(mFormatJsonButton, new GridBagConstraints(0, row++, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jsonPanel.add(mFormatJsonInfo, new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jsonPanel.add(Box.createVerticalStrut(27), new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jsonPanel.add(mEditJsonButton, new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jsonPanel.add(editJsonInfo, new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jsonPanel.add(Box.createVerticalStrut(10), new GridBagConstraints(0, row++, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jsonPanel.add(new SturdyContainer(applyRevertPanel), new GridBagConstraints(0, row++, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jsonPanel.add(Box.createGlue(), new GridBagConstraints(0, row++, 1, 1, 0, 1,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		final JPanel examplePathPanel = new JPanel();
		examplePathPanel.setLayout(new BorderLayout());
		examplePathPanel.add(new JLabel(Loc.translate("json.title.jsonpathexpression")), BorderLayout.NORTH);
		examplePathPanel.add(jsonPathScrollPane, BorderLayout.CENTER);
		examplePathPanel.add(jsonPathStatusScrollPane, BorderLayout.SOUTH);

		// Create panel that contains the Build JSONPath Expression and JSON panels.
		final JPanel jsonPathBuilderPanel = new JPanel();
		jsonPathBuilderPanel.setLayout(new BorderLayout(5, 13));
		jsonPathBuilderPanel.add(buildJsonPathPanel, BorderLayout.NORTH);
		jsonPathBuilderPanel.add(jsonPanel, BorderLayout.CENTER);
		if (BG_TSystem.MAC_OS_X)
		{
			jsonPathBuilderPanel.setBorder(new EmptyBorder(5, 7, 3, 0));
		}
		else
		{
			jsonPathBuilderPanel.setBorder(new EmptyBorder(7, 4, 0, 0));
		}

		final JPanel jsonStatusPanel = new JPanel();
		jsonStatusPanel.setOpaque(false);
		jsonStatusPanel.setLayout(new BorderLayout());
		jsonStatusPanel.add(mJsonStatus, BorderLayout.CENTER);

		final JPanel exampleJsonPanel = new JPanel();
		exampleJsonPanel.setLayout(new BorderLayout());
		exampleJsonPanel.add(new JLabel(Loc.translate("json.title.examplejsoncontent")), BorderLayout.NORTH);
		exampleJsonPanel.add(jsonScrollPane, BorderLayout.CENTER);

		// Create bottom panel (with everything but the JSONPath expression text field/area).
		final JPanel bottomPanel = new JPanel();
		bottomPanel.setOpaque(false);
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.add(exampleJsonPanel, BorderLayout.CENTER);
		bottomPanel.add(jsonStatusPanel, BorderLayout.SOUTH);
		bottomPanel.add(jsonPathBuilderPanel, BorderLayout.EAST);

		final JPanel withoutSplitPanel = new JPanel();
		withoutSplitPanel.setLayout(new BorderLayout());
		withoutSplitPanel.add(bottomPanel, BorderLayout.CENTER);

		// The expression editor takes the top of a vertical split, and the document, status and
		// builder controls take the bottom.
		final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, examplePathPanel, withoutSplitPanel);
		splitPane.setUI(new BG_TThickSplitPaneUI());
		splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		splitPane.setContinuousLayout(true);

		setContent(splitPane);

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		getHelpButton().setVisible(true);

		setMinimumSize(new Dimension(500, 750));

		// Node selection is driven only by mouse presses on the JSON pane.
		mJsonPane.addMouseListener(new MouseHandler());

		mSelectSiblings.addActionListener(new SelectSiblingsChangedHandler());

		// Registers the handler that feeds every fired edit into mUndoManager; without it the undo
		// and redo actions would never be enabled.
		addUndoableEditListener(new UndoableEditHandler());
		// Keeps cut, paste and clear in step with whether the pane is editable.
		mJsonPane.addPropertyChangeListener("editable", new EditabilityChangeHandler());

		// Add key bindings for undo and redo actions.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "undo");
		// The menu shortcut plus Z undoes and, with Shift added, redoes; WHEN_IN_FOCUSED_WINDOW
		// bindings on the root pane work whichever component has focus.
		getRootPane().getActionMap().put("undo", mUndoAction);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
				| KeyEvent.SHIFT_DOWN_MASK), "redo");
		getRootPane().getActionMap().put("redo", mRedoAction);

		// Add key binding for the Find action.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
		// Find always searches the JSON pane, whichever component has focus.
		getRootPane().getActionMap().put("find", BG_TTextComponentFindDialog.getFindAction(mJsonPane));

		getHelpButton().addActionListener(new HelpActionHandler());

		// Lays out the components, then replaces the packed size with a fixed 500 by 500.
		pack();
		setSize(500, 500);
	}

	public void setSelectSiblingsSelected(boolean inSelected)
	{
		// Sets the checkbox without firing an action event, so neither the expression nor the undo
		// history changes.
		mSelectSiblings.setSelected(inSelected);
	}

	/**
	 * Sets the JSON contents of the dialog.
	 *
	 * @param inJson
	 *      The JSON contents of the dialog.
	 */
	public void setJson(String inJson)
	{
		// Starts from the editable state with Apply and Revert visible; a successful parse below
		// switches to the read-only selection state, while a failure leaves the user editing the
		// text.
		mJsonStatus.setText("");
		mInvalidRange = null;

		// Each change of editable fires EditabilityChangeHandler, so cut, paste and clear follow
		// both this step and the later switch back.
		mJsonPane.setEditable(true);
		updateModifiableParts();

		// SwingSelectedKey is the Action selected-state key, which drives the Edit toggle button.
		mEditJsonButton.getAction().putValue("SwingSelectedKey", true);

		mFormatJsonButton.setEnabled(false);
		mFormatJsonInfo.setEnabled(false);

		mEditJsonPathButtonGroup.clearSelection();
		mSelectJsonValueButton.setEnabled(false);
		mSelectJsonValueInfo.setEnabled(false);

		mSelectSiblings.setEnabled(false);
		mAddConditionButton.setEnabled(false);
		mAddConditionInfo.setEnabled(false);

		mRevertJsonButton.setVisible(true);
		mApplyJsonButton.setVisible(true);

		// Null or empty text clears the document and stays in edit mode with nothing to select.
		if (inJson == null || inJson.isEmpty())
		{
			mJsonStructure = null;
			mJsonPane.setText("");
		}
		else
		{
			// The visible rectangle is captured before the text is replaced and restored after
			// layout, so reloading keeps the scroll position.
			final Rectangle inRectangle = mJsonPane.getVisibleRect();
			mJsonPane.setText(inJson);
			scrollRectToVisibleLater(inRectangle);

			final JsonReader reader = Json.createReader(new StringReader(inJson));

			try
			{
				// A parse failure jumps to a catch before any state below changes, so the pane
				// stays editable.
				final JsonStructure readValue = BG_TJsonUtilities.normalize(reader.read());
				mJsonPane.setEditable(false);

				mEditJsonButton.getAction().putValue("SwingSelectedKey", false);

				mFormatJsonButton.setEnabled(true);
				mFormatJsonInfo.setEnabled(true);

				mRevertJsonButton.setEnabled(true);
				mRevertJsonButton.setVisible(false);
				mApplyJsonButton.setVisible(false);

				mSelectJsonValueButton.setSelected(true);
				mSelectJsonValueButton.setEnabled(true);
				mSelectJsonValueInfo.setEnabled(true);

				mSelectSiblings.setEnabled(true);
				mAddConditionButton.setEnabled(true);
				mAddConditionInfo.setEnabled(true);

				// The same structure instance goes to both the field and the pane, so nodes
				// returned by evaluating mJsonStructure can be looked up with
				// getRangesForJsonValue.
				mJsonStructure = readValue;
				mJsonPane.setJsonStructure(readValue);

				updateModifiableParts();

				// Repaints the current selection and matches; the expression itself is not
				// recompiled here.
				updateHighlights();
			}
			catch (final JsonParsingException exc)
			{
				exc.printStackTrace();

				// The error's stream offset becomes a one-character invalid range; an error at
				// offset 42 gives {42, 42}, which is highlighted from 42 to 43.
				final int offset = (int)exc.getLocation().getStreamOffset();
				mInvalidRange = new int[]{offset, offset};
				mJsonStructure = null;
				mJsonStatus.setText(Loc.translate("json.status.invalidjson", exc.getLocalizedMessage()));

				// Scrolling waits for a later event-loop turn so the new text is laid out before
				// its position is measured.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						BG_TTextComponentUtilities.ensureRangeIsVisible(mJsonPane, offset, offset, true);
					}
				});

				updateHighlights();
			}
			catch (final Exception exc)
			{
				exc.printStackTrace();

				// Other failures also clear the document and report the message, but add no
				// invalid-range highlight.
				mJsonStructure = null;
				mJsonStatus.setText(Loc.translate("json.status.invalidjson", exc.getLocalizedMessage()));
			}
		}
	}

	/**
	 * Retrieves the JSON contents of the dialog.
	 */
	public String getJson()
	{
		// Returns the pane text as it is, including unapplied edits and text that failed to parse.
		return mJsonPane.getText();
	}

	/**
	 * Sets the JSONPath contents of the dialog, compiles the JSONPath expression, and evaluates the JSONPath expression on
	 * the loaded JSON document. The results are then displayed to the user.
	 *
	 * @param inJsonPath
	 *      The JSONPath contents of the dialog.
	 */
	public void setJsonPath(String inJsonPath)
	{
		// Setting the text and compiling also refreshes the status and highlights; the selected
		// node and conditions are left unchanged.
		mJsonPathTextField.setText(inJsonPath);
		compileJsonPath();
	}

	/**
	 * Retrieves the JSONPath contents of the dialog.
	 */
	public String getJsonPath()
	{
		// The template field gives its model string, which compileJsonPath passes through the
		// template model's Resolve before compiling.
		if (mJsonPathTextField instanceof SN_TTextField)
		{
			return ((SN_TTextField)mJsonPathTextField).getModelString();
		}

		return mJsonPathTextField.getText();
	}

	public void addUndoableEditListener(UndoableEditListener inListener)
	{
		mListeners.add(UndoableEditListener.class, inListener);
	}

	public void removeUndoableEditListener(UndoableEditListener inListener)
	{
		mListeners.remove(UndoableEditListener.class, inListener);
	}

	/**
	 * Provides the preferred size of this {@link Component}, which is at least 850 by 787.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// Raises each dimension to a floor; a 700 by 900 preferred size becomes 850 by 900.
		final Dimension preferredSize = super.getPreferredSize();
		preferredSize.width = Math.max(850, preferredSize.width);
		preferredSize.height = Math.max(787, preferredSize.height);
		return preferredSize;
	}

	protected void fireUndoableEditEvent(UndoableEditEvent inEvent)
	{
		// EventListenerList stores alternating class and listener entries, so the loop steps by
		// two from the end and notifies the most recently added listener first.
		final Object[] listeners = mListeners.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if(listeners[i] == UndoableEditListener.class)
			{
				((UndoableEditListener)listeners[i + 1]).undoableEditHappened(inEvent);
			}
		}
	}

	private void updateJsonPath(String inJsonPath)
	{
		// Goes through setJsonPath, so every regenerated expression is compiled and evaluated at
		// once.
		setJsonPath(inJsonPath);
	}

	private void updateJsonPath()
	{
		// Builds the expression from the document, the selected node, the siblings flag and the
		// condition nodes, then sets and compiles it.
		updateJsonPath(BG_TJsonPathBuilder.getJsonPath(mJsonStructure, mSelectedValue, mSelectSiblings.isSelected(),
			mSelectedPredicateNodes));
	}

	private void updateHighlights()
	{
		// Rebuilds every highlight from scratch on each call; the cast holds because the
		// constructor installed this Highlighter.
		final Highlighter highlighter = (Highlighter)mJsonPane.getHighlighter();
		highlighter.removeAllHighlights();

		// Add "alternate selected node" highlights.
		for (final JsonValue node : mSelectedPredicateNodes)
		{
			// A condition node that is also the selected node gets only the selected-node
			// highlight.
			if (node != mSelectedValue)
			{
				highlighter.addAlternateSelectedNodeHighlight(node);
			}
		}

		// Add "selected node" highlight.
		if (mSelectedValue != null)
		{
			highlighter.addSelectedNodeHighlight(mSelectedValue);
		}

		// Add node highlight.
		for (final JsonValue result : mJsonPathValueSet)
		{
			// The match last reached with Enter gets the match highlight instead of the plain one;
			// the selected node is skipped here because it already has its own highlight.
			if (result != mSelectedValue && result != mHighlightedMatch)
			{
				highlighter.addNodeHighlight(result);
			}

			if (result == mHighlightedMatch)
			{
				highlighter.addMatchHighlight(result);
			}
		}

		// Add invalid range highlight.
		if (mInvalidRange != null)
		{
			highlighter.addInvalidRangeHighlight(mInvalidRange[0], mInvalidRange[1]);
		}

		// Siblings and conditions need a selected node; adding a condition also needs the
		// read-only mode in which clicks select.
		mSelectSiblings.setEnabled(mSelectedValue != null);
		mAddConditionButton.setEnabled(mSelectedValue != null && !mJsonPane.isEditable());
		mAddConditionInfo.setEnabled(mSelectedValue != null && !mJsonPane.isEditable());

		// If add-condition was active and has just been disabled, falls back to select mode so
		// clicks still select nodes.
		if (mAddConditionButton.isSelected() && !mAddConditionButton.isEnabled())
		{
			mSelectJsonValueButton.setSelected(true);
		}
	}

	private void updateJson(String inJsonText, JsonStructure inJsonStructure)
	{
		// The structure is not reparsed from the text, so callers must pass a structure that
		// matches it.
		mJsonStructure = inJsonStructure;

		final Rectangle inRectangle = mJsonPane.getVisibleRect();
		mJsonPane.setJson(inJsonText, inJsonStructure);
		scrollRectToVisibleLater(inRectangle);
	}

	private void updateModifiableParts()
	{
		// Passes null to the colorizer's setUnmodifiable and refreshes it; this is the only value
		// the dialog passes in either mode.
		mJsonPane.getJsonColorizer().setUnmodifiable(null);

		mJsonPane.getJsonColorizer().refresh();
	}

	private void compileJsonPath()
	{
		// Clears the previous matches first, so any failure below leaves the match set empty.
		mJsonPathValueSet.clear();
		mJsonPathStatus.setText(" ");

		JsonPath jsonPath;

		try
		{
			// The field keeps the raw model string; only the compiled copy has its templates
			// resolved.
			final String userDefinedJsonPath = getJsonPath();
			jsonPath = JsonPath.compile(mTemplates == null ? userDefinedJsonPath :
				mTemplates.GetTName().Resolve(userDefinedJsonPath));
		}
		catch (Exception exc)
		{
			// A syntax error goes to the status area, and highlights are refreshed so the cleared
			// matches disappear.
			final String text = Loc.translate("json.status.invalidjsonpath", exc.getLocalizedMessage());
			mJsonPathStatus.setText(text);

			updateHighlights();

			return;
		}

		try
		{
			// Without a parsed document there is nothing to evaluate, so a valid expression leaves
			// the status blank.
			if (mJsonStructure != null)
			{
				final Object results;

				try
				{
					// BG_TJsonPathJsonProvider lets the JSONPath library read the javax.json
					// structure, and ALWAYS_RETURN_LIST makes even a definite path return a list.
					final Configuration.ConfigurationBuilder builder = new Configuration.ConfigurationBuilder();
					builder.jsonProvider(new BG_TJsonPathJsonProvider());
					builder.options(Option.ALWAYS_RETURN_LIST);
					final Configuration configuration = builder.build();

					results = jsonPath.read(mJsonStructure, configuration);
				}
				catch (Exception exc)
				{
					// Evaluation errors are only printed; the method returns before the status or
					// highlights are updated.
					exc.printStackTrace();

					return;
				}

				if (results instanceof List)
				{
					final List<?> resultList = (List<?>)results;

					for (final Object result : resultList)
					{
						// JsonValue results are kept directly, while a Map result adds each of its
						// values, cast to JsonValue.
						if (result instanceof JsonValue)
						{
							mJsonPathValueSet.add((JsonValue)result);
						}
						else if (result instanceof Map)
						{
							final Map<?, ?> resultMap = (Map<?, ?>)result;

							for (final Object resultMapValue : resultMap.values())
							{
								mJsonPathValueSet.add((JsonValue)resultMapValue);
							}
						}
					}

					// For example, 3 matches give the multiple-matches message with the count 3.
					if (mJsonPathValueSet.size() == 0)
					{
						mJsonPathStatus.setText(Loc.translate("json.status.nomatchesfound"));
					}
					else if (mJsonPathValueSet.size() == 1)
					{
						mJsonPathStatus.setText(Loc.translate("json.status.onematchfound"));
					}
					else
					{
						mJsonPathStatus.setText(Loc.translate("json.status.multiplematchesfound", mJsonPathValueSet.size()));
					}
				}
				else if (results instanceof String)
				{
					// A String result is shown as text in the status area and highlights nothing.
					final String resultString = (String)results;
					mJsonPathStatus.setText(Loc.translate("json.status.result", resultString));
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			mJsonPathStatus.setText(exc.getMessage());
		}

		updateHighlights();
	}

	private JToggleButton createToggleButton()
	{
		// The client properties ask the macOS look and feel for a standalone segmented button; on
		// macOS a listener also switches the foreground color while the button is selected.
		final JToggleButton toggleButton = new JToggleButton();
		toggleButton.putClientProperty("JButton.buttonType", "segmentedTextured");
		toggleButton.putClientProperty("JButton.segmentPosition", "only");
		if (BG_TSystem.MAC_OS_X)
		{
			toggleButton.addChangeListener(new ChangeForegroundColorHandler(toggleButton.getForeground(),
				new Color(247, 247, 247)));
		}

		return toggleButton;
	}

	private void scrollRectToVisibleLater(final Rectangle inRectangle)
	{
		// Deferred with invokeLater so the scroll happens after the pane has laid out newly set
		// text.
		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				mJsonPane.scrollRectToVisible(inRectangle);
			}
		});
	}

	/**
	 * Computes the full start-and-end range of the specified JSON value.
	 *
	 * @param inValue
	 *      The {@link JsonValue} for which to compute the full range.
	 *
	 * @return
	 *      The computed range of the JSON node. The first value in the array is always the starting position, and the
	 *      second value is always the ending position. Null is returned if no range is available for the value.
	 */
	private int[] getFullRangeOf(JsonValue inValue)
	{
		// Joins a node's ranges from the first start to the last end; ranges {10, 14} and {20, 25}
		// give {10, 25}, an inclusive end to which the highlighter adds one.
		final List<int[]> ranges = mJsonPane.getRangesForJsonValue(inValue);

		if (ranges != null && !ranges.isEmpty())
		{
			final int start = ranges.get(0)[0];
			final int end = ranges.get(ranges.size() - 1)[1];
			return new int[]{start, end};
		}

		return null;
	}

	private JPopupMenu createJsonPanePopupMenu()
	{
		// Cut, paste and clear in this menu are enabled only while the pane is editable.
		final JPopupMenu jsonPanePopupMenu = new JPopupMenu();
		jsonPanePopupMenu.add(mCutAction);
		jsonPanePopupMenu.add(mCopyAction);
		jsonPanePopupMenu.add(mPasteAction);
		jsonPanePopupMenu.addSeparator();
		jsonPanePopupMenu.add(mClearAction);
		jsonPanePopupMenu.add(mPasteFromFileAction);

		return jsonPanePopupMenu;
	}

	private static String prettyFormat(JsonStructure inJsonStructure)
	{
		final Map<String, Object> configMap = new HashMap<>(1);
		// Pretty printing is requested through the writer factory's configuration map.
		configMap.put(JsonGenerator.PRETTY_PRINTING, true);
		final JsonWriterFactory jsonWriterFactory = Json.createWriterFactory(configMap);

		final StringWriter stringWriter = new StringWriter();
		final JsonWriter jsonWriter = jsonWriterFactory.createWriter(stringWriter);
		jsonWriter.write(inJsonStructure);
		jsonWriter.close();

		String jsonString = stringWriter.toString();

		// Drops a single leading newline from the writer output so the text begins with the
		// structure itself.
		if (jsonString.startsWith("\n"))
		{
			jsonString = jsonString.substring(1);
		}

		return jsonString;
	}

	private void highlightNextMatch(boolean inForward)
	{
		// With no matches, Enter only recompiles.
		if (mJsonPathValueSet.isEmpty())
		{
			return;
		}

		// With no current match, forward starts at the first match and backward at the last.
		if (mHighlightedMatch == null)
		{
			if (inForward)
			{
				mHighlightedMatch = mJsonPathValueSet.get(0);
			}
			else
			{
				mHighlightedMatch = mJsonPathValueSet.get(mJsonPathValueSet.size() - 1);
			}
		}
		else
		{
			// indexOf gives -1 when the previous match is absent from a new set, so forward moves
			// to index 0 and backward wraps to the last; with 3 matches, backward from index 0
			// goes to 2.
			int index = mJsonPathValueSet.indexOf(mHighlightedMatch);

			if (inForward)
			{
				index++;

				if (index == mJsonPathValueSet.size())
				{
					index = 0;
				}
			}
			else
			{
				index--;

				if (index < 0)
				{
					index = mJsonPathValueSet.size() - 1;
				}
			}

			mHighlightedMatch = mJsonPathValueSet.get(index);
		}

		// The range to reveal runs from the first start to the last end of the match's ranges.
		final List<int[]> ranges = mJsonPane.getRangesForJsonValue(mHighlightedMatch);
		final int start = ranges.get(0)[0];
		final int end = ranges.get(ranges.size() - 1)[1];

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				BG_TTextComponentUtilities.ensureRangeIsVisible(mJsonPane, start, end, true);
			}
		});

		updateHighlights();
	}

	/**
	 * Mirrors the pane's boolean editable property onto the three actions that change text.
	 */
	private class EditabilityChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent inEvent)
		{
			mCutAction.setEnabled((Boolean)inEvent.getNewValue());
			mPasteAction.setEnabled((Boolean)inEvent.getNewValue());
			mClearAction.setEnabled((Boolean)inEvent.getNewValue());
		}
	}

	/**
	 * Used only on macOS, where createToggleButton installs it; swaps a toggle's foreground
	 * between its original color and a fixed color as its selected state changes.
	 */
	private class ChangeForegroundColorHandler implements ChangeListener
	{
		private Color mForeground, mSelectedForeground;

		public ChangeForegroundColorHandler(Color inForeground, Color inSelectedForeground)
		{
			mForeground = inForeground;
			mSelectedForeground = inSelectedForeground;
		}

		@Override
		public void stateChanged(ChangeEvent inEvent)
		{
			final JToggleButton toggleButton = (JToggleButton)inEvent.getSource();

			if (toggleButton.isSelected())
			{
				toggleButton.setForeground(mSelectedForeground);
			}
			else
			{
				toggleButton.setForeground(mForeground);
			}
		}
	}

	public interface RootNodesProvider
	{
		public List<JsonValue> getRootNodes(JsonStructure inDocument);
	}

	private class HelpActionHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			// Opens the jsonpathbuilder topic through the shared help manager.
			BG_THelpManager.getInstance().openContextHelp("jsonpathbuilder");
		}
	}

	/**
	 * Adds highlights for nodes by looking up their full text range, with one painter per kind; a
	 * node with no range is skipped, and bad offsets are only printed.
	 */
	private class Highlighter extends DefaultHighlighter
	{
		private InvalidRowPainter mInvalidRangeHighlightPainter = new InvalidRowPainter();
		private SelectedNodeHightlightPainter mSelectedNodeHighlightPainter = new SelectedNodeHightlightPainter();
		private AlternateSelectedNodeHightlightPainter mAlternateSelectedNodeHighlightPainter =
			new AlternateSelectedNodeHightlightPainter();
		private NodeHightlightPainter mNodeHighlightPainter = new NodeHightlightPainter();
		private MatchHightlightPainter mMatchHighlightPainter = new MatchHightlightPainter();

		public void addNodeHighlight(JsonValue inValue)
		{
			int[] range = getFullRangeOf(inValue);

			if (range != null)
			{
				try
				{
					// The range end is inclusive and addHighlight's end is exclusive, hence the
					// +1; range {10, 25} is highlighted from offset 10 to 26.
					addHighlight(range[0], range[1] + 1, mNodeHighlightPainter);
				}
				catch (BadLocationException e)
				{
					e.printStackTrace();
				}
			}
		}

		public void addMatchHighlight(JsonValue inValue)
		{
			int[] range = getFullRangeOf(inValue);

			if (range != null)
			{
				try
				{
					addHighlight(range[0], range[1] + 1, mMatchHighlightPainter);
				}
				catch (BadLocationException e)
				{
					e.printStackTrace();
				}
			}
		}

		public void addSelectedNodeHighlight(JsonValue inValue)
		{
			int[] range = getFullRangeOf(inValue);

			if (range != null)
			{
				try
				{
					addHighlight(range[0], range[1] + 1, mSelectedNodeHighlightPainter);
				}
				catch (BadLocationException e)
				{
					e.printStackTrace();
				}
			}
		}

		public void addAlternateSelectedNodeHighlight(JsonValue inValue)
		{
			int[] range = getFullRangeOf(inValue);

			if (range != null)
			{
				try
				{
					addHighlight(range[0], range[1] + 1, mAlternateSelectedNodeHighlightPainter);
				}
				catch (BadLocationException e)
				{
					e.printStackTrace();
				}
			}
		}

		public void addInvalidRangeHighlight(int inStartOffset, int inEndOffset)
		{
			try
			{
				// The same +1 as for nodes, so an error at {42, 42} highlights one character.
				addHighlight(inStartOffset, inEndOffset + 1, mInvalidRangeHighlightPainter);
			}
			catch (BadLocationException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * An internal utility class that performs the work of painting the background color behind the text. It leaves it up
		 * to sub-classes to provide a color to paint.
		 */
		private class BackgroundPainter extends LayeredHighlighter.LayerPainter
		{
			private Color mBackground;

			public BackgroundPainter(Color inBackground)
			{
				mBackground = inBackground;
			}

			@Override
			public Shape paintLayer(final Graphics inGraphics, int inOffset0, int inOffset1,
				final Shape inBounds, JTextComponent inTextComponent, final View inView)
			{
				Shape shape = null;
				Rectangle rectangle = null;

				// When the highlight covers this whole view, the given bounds are the area to
				// paint; otherwise modelToView computes the shape of just the covered offsets.
				if (inOffset0 == inView.getStartOffset() && inOffset1 == inView.getEndOffset())
				{
					// Contained in view, can just use bounds.
					if (inBounds instanceof Rectangle)
					{
						rectangle = (Rectangle)inBounds;
					}
					else
					{
						rectangle = inBounds.getBounds();
					}
				}
				else
				{
					// Should only render part of View.  We need to generate a Shape
					// that represents the range given.
					try
					{
						shape = inView.modelToView(inOffset0, Position.Bias.Forward, inOffset1, Position.Bias.Backward, inBounds);

						if (shape instanceof Rectangle)
						{
							rectangle = (Rectangle)shape;
						}
						else
						{
							rectangle = shape.getBounds();
						}
					}
					catch (BadLocationException ble)
					{
						// Can't render
						return null;
					}
				}

				// Paints on a copy of the Graphics and disposes it, so the color, hint and
				// translation do not carry into later painting.
				Graphics2D g2 = (Graphics2D)inGraphics.create();

				if (BG_TSystem.QUARTZ_RENDERING)
				{
					// Under Quartz rendering the fill is shifted half a pixel up and left.
					g2.translate(-0.5, -0.5);
				}

				g2.setColor(mBackground);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// Arc sizes of zero make this a plain filled rectangle.
				g2.fillRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 0, 0);
				g2.dispose();

				return rectangle;
			}

			@Override
			public void paint(Graphics inGraphics, int inOffset0, int inOffset1, Shape inBounds, JTextComponent inTextComponent)
			{
				// DefaultHighlighter routes LayerPainter highlights to paintLayer while it draws
				// layered highlights, which is its default, so this method is not reached in that
				// mode.
				throw new UnsupportedOperationException();
			}
		};

		/**
		 * The painters below only choose a background color; the one for plain matches is
		 * translucent.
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
				super(Color.GREEN);
			}
		}

		private class NodeHightlightPainter extends BackgroundPainter
		{
			public NodeHightlightPainter()
			{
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

	/**
	 * A container {@link JPanel} that knows how to show or hide itself based on the visibility of another component that is
	 * passed in.
	 */
	private static class SturdyContainer extends JPanel
	{
		private Component mComponent;

		public SturdyContainer(Component inComponent)
		{
			setOpaque(false);
			mComponent = inComponent;
			// CardLayout sizes the container from its largest card, so swapping in the glue when
			// the wrapped component hides keeps its space reserved and the layout steady.
			setLayout(new CardLayout());

			add(inComponent, "visible");
			add(Box.createGlue(), "invisible");

			// Follows later visibility changes of the wrapped component, so the shown card always
			// matches it.
			inComponent.addPropertyChangeListener("visible", new VisibleChangeHandler());

			// Picks the initial card from the component's current visibility.
			update();
		}

		private void update()
		{
			if (mComponent.isVisible())
			{
				((CardLayout)getLayout()).show(this, "visible");
			}
			else
			{
				((CardLayout)getLayout()).show(this, "invisible");
			}
		}

		private class VisibleChangeHandler implements PropertyChangeListener
		{
			@Override
			public void propertyChange(PropertyChangeEvent inEvent)
			{
				update();
			}
		}
	}

	private class SelectSiblingsChangedHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			// The checkbox has already flipped when this runs, so the edit records the new state,
			// and undo restores the opposite.
			UndoableEdit edit = new ChangeSelectSiblingsEdit(mSelectSiblings.isSelected());
			updateJsonPath();
			UndoableEditEvent undoableEditEvent = new UndoableEditEvent(BG_TJsonPathBuilderDialog.this, edit);
			fireUndoableEditEvent(undoableEditEvent);
		}
	}

	/**
	 * Responsible for detecting when a valid node has been clicked (if applicable).
	 */
	private class MouseHandler extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent inEvent)
		{
			// Clicks select nothing while the JSON text is being edited.
			if (mJsonPane.isEditable())
			{
				return;
			}

			final int offset = mJsonPane.viewToModel(inEvent.getPoint());
			JsonValue value = mJsonPane.getJsonValueForPosition(offset);

			// viewToModel gives the nearest offset; a click past the end of the text maps to the
			// text length and counts as a click on no node.
			if (offset == mJsonPane.getText().length())
			{
				value = null;
			}

			// Alt plus the left button adds or removes a condition in either mode; other buttons
			// select nothing.
			if (inEvent.getButton() == MouseEvent.BUTTON1 && (inEvent.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0)
			{
				selectPredicate(value);
			}
			else if (inEvent.getButton() == MouseEvent.BUTTON1)
			{
				if (mSelectJsonValueButton.isSelected())
				{
					selectNode(value);
				}
				else if (mAddConditionButton.isSelected())
				{
					selectPredicate(value);
				}
			}

			super.mousePressed(inEvent);
		}

		/**
		 * Selecting a node, or null to clear the selection, drops every condition node, then
		 * refreshes highlights and regenerates the expression; the edit is created first so it
		 * captures the previous selection or typed expression.
		 */
		private void selectNode(JsonValue inNode)
		{
			UndoableEdit edit = new SelectNodeEdit(inNode);

			if (inNode == null)
			{
				mSelectedValue = null;
				mSelectedPredicateNodes.clear();

				updateHighlights();
				updateJsonPath();
			}
			else
			{
				mSelectedValue = inNode;
				mSelectedPredicateNodes.clear();

				updateHighlights();
				updateJsonPath();
			}

			UndoableEditEvent undoableEditEvent = new UndoableEditEvent(BG_TJsonPathBuilderDialog.this, edit);
			fireUndoableEditEvent(undoableEditEvent);
		}

		/**
		 * Conditions need a selected node and a scalar; clicking an array or object beeps. A node
		 * already in the list is removed instead, so a second click toggles it off and fires a
		 * deselect edit.
		 */
		private void selectPredicate(JsonValue inNode)
		{
			if (inNode == null)
			{
				return;
			}

			if (mSelectedValue == null)
			{
				return;
			}

			switch (inNode.getValueType())
			{
				case ARRAY:
				case OBJECT:
				{
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}

			UndoableEdit edit = null;
			int index = mSelectedPredicateNodes.indexOf(inNode);

			if (index == -1)
			{
				edit = new SelectPredicateNodeEdit(inNode);
				mSelectedPredicateNodes.add(inNode);
			}
			else
			{
				edit = new DeselectPredicateNodeEdit(inNode);
				mSelectedPredicateNodes.remove(index);
			}

			updateJsonPath();
			updateHighlights();

			UndoableEditEvent undoableEditEvent = new UndoableEditEvent(BG_TJsonPathBuilderDialog.this, edit);
			fireUndoableEditEvent(undoableEditEvent);
		}
	}

	/**
	 * Listens for and responds to {@link UndoableEditEvent} events for building the undo and redo lists.
	 */
	private class UndoableEditHandler implements UndoableEditListener
	{
		/**
		 * Adds the edit to the undo manager and updates the state of the {@link UndoAction} and {@link RedoAction}.
		 *
		 * @param inEvent
		 *			The event to be processed.
		 */
		@Override public void undoableEditHappened(UndoableEditEvent inEvent)
		{
			// UndoManager.addEdit first offers the new edit to the previous one, which is how an
			// EditJsonEdit absorbs the ApplyJsonEdit that follows it.
			mUndoManager.addEdit(inEvent.getEdit());
			mUndoAction.updateUndoState();
			mRedoAction.updateRedoState();
		}
	}

	/**
	 * Undo removes the added condition node and redo adds it back, each time regenerating and
	 * recompiling the expression.
	 */
	private class SelectPredicateNodeEdit extends AbstractUndoableEdit
	{
		private JsonValue mNewPredicateNode;

		public SelectPredicateNodeEdit(JsonValue inNewPredicateNode)
		{
			mNewPredicateNode = inNewPredicateNode;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			mSelectedPredicateNodes.remove(mNewPredicateNode);
			updateJsonPath();
			updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			mSelectedPredicateNodes.add(mNewPredicateNode);
			updateJsonPath();
			updateHighlights();
			super.redo();
		}
	}

	/**
	 * Captures the text and structure before formatting; formatting rewrites only the text, so
	 * redo pairs the formatted text with the same structure.
	 */
	private class FormatJsonEdit extends AbstractUndoableEdit
	{
		private String mOldJson, mNewJson;
		private JsonStructure mOldDocument;

		public FormatJsonEdit(String inNewJson)
		{
			mOldJson = mJsonPane.getText();
			mOldDocument = mJsonStructure;
			mNewJson = inNewJson;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			updateJson(mOldJson, mOldDocument);
			mFormatJsonButton.setEnabled(true);
			mFormatJsonInfo.setEnabled(true);
			updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			updateJson(mNewJson, mOldDocument);
			mFormatJsonButton.setEnabled(false);
			mFormatJsonInfo.setEnabled(false);
			updateHighlights();
			super.redo();
		}
	}

	/**
	 * Snapshot of the applied text and structure, taken after setJson has parsed it. It reports
	 * itself as insignificant, so UndoManager undoes and redoes it together with the preceding
	 * significant edit, and a preceding EditJsonEdit absorbs it outright.
	 */
	private class ApplyJsonEdit extends AbstractUndoableEdit
	{
		private String mJson;
		private JsonStructure mDocument;

		public String getAppliedJson()
		{
			return mJson;
		}

		public JsonStructure getAppliedDocument()
		{
			return mDocument;
		}

		private ApplyJsonEdit()
		{
			mJson = mJsonPane.getText();
			mDocument = mJsonStructure;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			mJsonPane.setText(mJson);
			super.redo();
		}

		@Override
		public boolean isSignificant()
		{
			return false;
		}
	}

	/**
	 * Records the state before edit mode begins: the read-only text and structure, plus either the
	 * selected node with its conditions or, when nothing was selected, the typed expression.
	 */
	private class EditJsonEdit extends AbstractUndoableEdit
	{
		private String mOldJson, mNewJson;
		private JsonStructure mOldJsonDocument, mNewJsonDocument;

		private JsonValue mOldNode;
		private ArrayList<JsonValue> mOldPredicateNodes = new ArrayList<JsonValue>();
		private String mOldJsonPath;

		public EditJsonEdit()
		{
			mOldJson = mJsonPane.getText();
			mOldJsonDocument = mJsonStructure;

			if (mSelectedValue != null)
			{
				mOldNode = mSelectedValue;
				mOldPredicateNodes.addAll(mSelectedPredicateNodes);
			}
			else
			{
				mOldJsonPath = mJsonPathTextField.getText();
			}
		}

		@Override
		public boolean addEdit(UndoableEdit inEdit)
		{
			if (inEdit instanceof ApplyJsonEdit)
			{
				mNewJson = ((ApplyJsonEdit)inEdit).getAppliedJson();
				mNewJsonDocument = ((ApplyJsonEdit)inEdit).getAppliedDocument();

				return true;
			}

			return super.addEdit(inEdit);
		}

		@Override
		public void undo() throws CannotUndoException
		{
			// Saves the current text and structure before restoring, so a later redo brings back
			// the edited text even if Apply was never pressed.
			mNewJson = mJsonPane.getText();
			mNewJsonDocument = mJsonStructure;

			updateJson(mOldJson, mOldJsonDocument);

			mJsonPane.setEditable(false);
			updateModifiableParts();
			mJsonStatus.setText("");

			mFormatJsonButton.setEnabled(true);
			mFormatJsonInfo.setEnabled(true);

			mApplyJsonButton.setVisible(false);
			mRevertJsonButton.setVisible(false);

			mSelectJsonValueButton.setSelected(true);
			mSelectJsonValueButton.setEnabled(true);
			mSelectJsonValueInfo.setEnabled(true);

			mSelectSiblings.setEnabled(true);
			mAddConditionButton.setEnabled(true);
			mAddConditionInfo.setEnabled(true);

			mInvalidRange = null;

			mEditJsonButton.getAction().putValue("SwingSelectedKey", false);

			// A remembered node regenerates the expression; otherwise the typed expression is
			// restored and recompiled.
			if (mOldNode != null)
			{
				mSelectedValue = mOldNode;
				mSelectedPredicateNodes.clear();
				mSelectedPredicateNodes.addAll(mOldPredicateNodes);

				updateJsonPath();
			}
			else
			{
				mSelectedValue = null;
				mSelectedPredicateNodes.clear();

				updateJsonPath(mOldJsonPath);
			}

			updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			// Returns to edit mode with the saved text and clears the selection, conditions and
			// matches, as entering edit mode does.
			updateJson(mNewJson, mNewJsonDocument);

			mEditJsonButton.getAction().putValue("SwingSelectedKey", true);

			mFormatJsonButton.setEnabled(false);
			mFormatJsonInfo.setEnabled(false);

			mRevertJsonButton.setVisible(true);
			mApplyJsonButton.setVisible(true);

			mJsonPane.setEditable(true);

			mSelectedValue = null;
			mSelectedPredicateNodes.clear();
			mJsonPathValueSet.clear();

			updateHighlights();
			super.redo();
		}
	}

	/**
	 * Records a typed expression change; the old expression is kept only when no node was
	 * selected, since a selected node lets undo regenerate it.
	 */
	private class ChangeJsonPathEdit extends AbstractUndoableEdit
	{
		private String mNewJsonPath;

		private JsonValue mOldNode;
		private ArrayList<JsonValue> mOldPredicateNodes = new ArrayList<JsonValue>();
		private String mOldJsonPath;

		public ChangeJsonPathEdit(String inOldJsonPath, String inNewJsonPath)
		{
			mNewJsonPath = inNewJsonPath;

			if (mSelectedValue != null)
			{
				mOldNode = mSelectedValue;
				mOldPredicateNodes.addAll(mSelectedPredicateNodes);
			}
			else
			{
				mOldJsonPath = inOldJsonPath;
			}
		}

		@Override
		public void undo() throws CannotUndoException
		{
			if (mOldNode != null)
			{
				mSelectedValue = mOldNode;
				mSelectedPredicateNodes.clear();
				mSelectedPredicateNodes.addAll(mOldPredicateNodes);
				updateJsonPath();
			}
			else
			{
				mSelectedValue = null;
				mSelectedPredicateNodes.clear();
				updateJsonPath(mOldJsonPath);
			}

			updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			mSelectedValue = null;
			mSelectedPredicateNodes.clear();
			updateJsonPath(mNewJsonPath);
			updateHighlights();
			super.redo();
		}
	}

	private class ChangeSelectSiblingsEdit extends AbstractUndoableEdit
	{
		private boolean mNewSelectSiblings;

		public ChangeSelectSiblingsEdit(boolean inNewSelectSiblings)
		{
			mNewSelectSiblings = inNewSelectSiblings;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			// Undo sets the opposite of the recorded value, which matches the state before a
			// single toggle of a two-state checkbox.
			mSelectSiblings.setSelected(!mNewSelectSiblings);
			updateJsonPath();
			updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			mSelectSiblings.setSelected(mNewSelectSiblings);
			updateJsonPath();
			updateHighlights();
			super.redo();
		}
	}

	/**
	 * Inverse of SelectPredicateNodeEdit: undo adds the node back to the conditions and redo
	 * removes it.
	 */
	private class DeselectPredicateNodeEdit extends AbstractUndoableEdit
	{
		private JsonValue mNewPredicateNode;

		public DeselectPredicateNodeEdit(JsonValue inNewPredicateNode)
		{
			mNewPredicateNode = inNewPredicateNode;
		}

		@Override
		public void undo() throws CannotUndoException
		{
			mSelectedPredicateNodes.add(mNewPredicateNode);
			updateJsonPath();
			updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			mSelectedPredicateNodes.remove(mNewPredicateNode);
			updateJsonPath();
			updateHighlights();
			super.redo();
		}
	}

	private class SelectNodeEdit extends AbstractUndoableEdit
	{
		private JsonValue mNewNode;

		private JsonValue mOldNode;
		private ArrayList<JsonValue> mOldPredicateNodes = new ArrayList<JsonValue>();
		private String mOldJsonPath;

		public SelectNodeEdit(JsonValue inNewNode)
		{
			mNewNode = inNewNode;

			if (mSelectedValue != null)
			{
				mOldNode = mSelectedValue;
				mOldPredicateNodes.addAll(mSelectedPredicateNodes);
			}
			else
			{
				// Keeps the expression when nothing was selected, because it cannot be regenerated
				// from a node.
				mOldJsonPath = getJsonPath();
			}
		}

		@Override
		public void undo() throws CannotUndoException
		{
			if (mOldNode != null)
			{
				mSelectedValue = mOldNode;
				mSelectedPredicateNodes.clear();
				mSelectedPredicateNodes.addAll(mOldPredicateNodes);
				updateJsonPath();
			}
			else
			{
				mSelectedValue = null;
				mSelectedPredicateNodes.clear();
				updateJsonPath(mOldJsonPath);
			}

			updateHighlights();
			super.undo();
		}

		@Override
		public void redo() throws CannotRedoException
		{
			mSelectedValue = mNewNode;
			mSelectedPredicateNodes.clear();
			updateJsonPath();
			updateHighlights();
			super.redo();
		}
	}

	/**
	 * Recompiles the typed expression and records it as an undoable change; as the Enter action it
	 * then steps to the next match, or to the previous one when Shift is held.
	 */
	private class CompileJsonPathAction extends AbstractAction implements SN_ITextFieldListener, FocusListener
	{
		/**
		 * Text of the last compile, used as the old value of the next ChangeJsonPathEdit; null
		 * before the first compile.
		 */
		private String mPreviousJsonPath;

		public CompileJsonPathAction()
		{
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			update();

			int modifiers = inEvent.getModifiers();

			boolean shiftPressed = (modifiers & ActionEvent.SHIFT_MASK) != 0;
			highlightNextMatch(!shiftPressed);
		}

		@Override
		public void Change()
		{
			update();
		}

		@Override
		public void focusGained(FocusEvent inEvent)
		{
		}

		@Override
		public void focusLost(FocusEvent inEvent)
		{
			update();
		}

		private void update()
		{
			// The edit is built before the selection is cleared so it can capture the selected
			// node and conditions.
			UndoableEdit edit = new ChangeJsonPathEdit(mPreviousJsonPath, getJsonPath());

			// A typed expression replaces any node-based one, so the selection and conditions are
			// dropped.
			mSelectedPredicateNodes.clear();
			mSelectedValue = null;

			mPreviousJsonPath = getJsonPath();
			compileJsonPath();

			UndoableEditEvent undoableEditEvent = new UndoableEditEvent(BG_TJsonPathBuilderDialog.this, edit);
			fireUndoableEditEvent(undoableEditEvent);
		}
	}

	private class FormatJsonAction extends AbstractAction
	{
		public FormatJsonAction()
		{
			super(Loc.translate("json.button.formatjson"));
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			try
			{
				// Needs a parsed document, and the button is enabled only after a successful
				// parse; any exception is printed and nothing changes.
				final String newJson = prettyFormat(mJsonStructure);

				// Created before updateJson so it captures the unformatted text.
				UndoableEdit edit = new FormatJsonEdit(newJson);

				updateJson(newJson, mJsonStructure);

				// The text is now formatted, so the button stays disabled until an undo or a new
				// document.
				mFormatJsonButton.setEnabled(false);
				mFormatJsonInfo.setEnabled(false);
				updateModifiableParts();
				updateHighlights();

				UndoableEditEvent undoableEditEvent = new UndoableEditEvent(BG_TJsonPathBuilderDialog.this, edit);
				fireUndoableEditEvent(undoableEditEvent);
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}
	}

	private class ApplyJsonAction extends AbstractAction
	{
		public ApplyJsonAction()
		{
			super(Loc.translate("json.button.apply"));
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			// setJson reparses the edited text and leaves its status area empty only when parsing
			// succeeded, which is how success is judged here.
			setJson(mJsonPane.getText());

			if (mJsonStatus.getText() == null || mJsonStatus.getText().trim().isEmpty())
			{
				// Fired only on success; it merges into the EditJsonEdit that began this session
				// when that edit is the last one recorded.
				UndoableEdit edit = new ApplyJsonEdit();

				UndoableEditEvent undoableEditEvent = new UndoableEditEvent(BG_TJsonPathBuilderDialog.this, edit);
				fireUndoableEditEvent(undoableEditEvent);
			}
			else
			{
				// On failure the pane stays editable and the parse message is also shown in an
				// error dialog.
				Msg.err(BG_TJsonPathBuilderDialog.this, Loc.translate("json.message.invalidjson"), mJsonStatus.getText().trim());
			}
		}
	}

	private class RevertJsonAction extends AbstractAction
	{
		public RevertJsonAction()
		{
			super(Loc.translate("json.button.revert"));
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			// Undoes the last significant edit; during an edit session that is the EditJsonEdit,
			// which returns to the text from before editing.
			mUndoManager.undo();
		}
	}

	private class EditJsonAction extends AbstractAction
	{
		public EditJsonAction()
		{
			super(Loc.translate("json.button.editjson"));
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			// Captured before any state changes so undo can restore the selection and expression.
			UndoableEdit edit = new EditJsonEdit();

			mSelectedValue = null;
			mSelectedPredicateNodes.clear();
			mJsonPathValueSet.clear();
			updateHighlights();

			mFormatJsonButton.setEnabled(false);
			mFormatJsonInfo.setEnabled(false);

			mRevertJsonButton.setVisible(true);
			mApplyJsonButton.setVisible(true);

			mJsonPane.setEditable(true);
			mJsonPane.getJsonColorizer().setUnmodifiable(null);
			mJsonPane.getJsonColorizer().refresh();

			// Neither selection mode is active while the text is being edited.
			mEditJsonPathButtonGroup.clearSelection();
			mSelectJsonValueButton.setEnabled(false);
			mSelectJsonValueInfo.setEnabled(false);

			mSelectSiblings.setEnabled(false);
			mAddConditionButton.setEnabled(false);
			mAddConditionInfo.setEnabled(false);

			UndoableEditEvent undoableEditEvent = new UndoableEditEvent(BG_TJsonPathBuilderDialog.this, edit);
			fireUndoableEditEvent(undoableEditEvent);
		}
	}

	private class UndoAction extends AbstractAction
	{
		public UndoAction()
		{
			super(UIManager.getString("AbstractUndoableEdit.undoText"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			try
			{
				mUndoManager.undo();
			}
			catch (CannotUndoException exc)
			{
				System.out.println("Unable to undo: " + exc);
				exc.printStackTrace();
			}

			updateUndoState();
			mRedoAction.updateRedoState();
		}

		protected void updateUndoState()
		{
			// With something to undo, the action is enabled and named after the edit; otherwise it
			// falls back to the look and feel's default undo text.
			if (mUndoManager.canUndo())
			{
				setEnabled(true);
				putValue(Action.NAME, mUndoManager.getUndoPresentationName());
			}
			else
			{
				setEnabled(false);
				putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.undoText"));
			}
		}
	}

	private class RedoAction extends AbstractAction
	{
		public RedoAction()
		{
			super(UIManager.getString("AbstractUndoableEdit.redoText"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			try
			{
				mUndoManager.redo();
			}
			catch (CannotRedoException exc)
			{
				System.out.println("Unable to redo: " + exc);
				exc.printStackTrace();
			}

			updateRedoState();
			mUndoAction.updateUndoState();
		}

		protected void updateRedoState()
		{
			// Mirrors updateUndoState for redo, using the redo presentation name or the default
			// redo text.
			if (mUndoManager.canRedo())
			{
				setEnabled(true);
				putValue(Action.NAME, mUndoManager.getRedoPresentationName());
			}
			else
			{
				setEnabled(false);
				putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.redoText"));
			}
		}
	}

	/**
	 * Allows us to handle clicking the "Cut" menu item. It cuts the region of the text and places it into the clipboard.
	 */
	private class CutAction extends AbstractAction
	{
		public CutAction()
		{
			super(Loc.translate("applications.menuitem.CUT"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			// Cuts the selection to the clipboard; the action is enabled only while the pane is
			// editable.
			mJsonPane.cut();
		}
	}

	/**
	 * Allows us to handle clicking the "Copy" menu item. It copies the selected region of the text and places it into the
	 * clipboard.
	 */
	private class CopyAction extends AbstractAction
	{
		public CopyAction()
		{
			super(Loc.translate("applications.menuitem.COPY"));
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			mJsonPane.copy();
		}
	}

	/**
	 * Allows us to handle clicking the "Paste" menu item. It pastes the contents of the clipboard at the caret position in
	 * the text.
	 */
	private class PasteAction extends AbstractAction
	{
		public PasteAction()
		{
			super(Loc.translate("applications.menuitem.PASTE"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			mJsonPane.paste();
		}
	}

	private class PasteFromFileAction extends AbstractAction
	{
		public PasteFromFileAction()
		{
			super(Loc.translate("applications.menuitem.PASTE_FROM_FILE"));
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			String exampleDocument = getExampleDocument();

			if (exampleDocument != null)
			{
				if (!mJsonPane.isEditable())
				{
					// Enters edit mode through the Edit action first so an EditJsonEdit is
					// recorded; the Apply below then merges into it, and the whole paste undoes as
					// one step.
					mEditJsonButton.getAction().actionPerformed(new ActionEvent(mEditJsonButton, inEvent.getID(), null));
				}

				mJsonPane.setText(exampleDocument);
				mApplyJsonButton.getAction().actionPerformed(new ActionEvent(mApplyJsonButton, inEvent.getID(), null));
			}
		}

		/**
		 * Returns null when no file was chosen, the file is too large or reading fails; the last
		 * two cases also show an error dialog.
		 */
		private String getExampleDocument()
		{
			final BG_TURL exampleDocumentURL = getExampleURL();

			if (exampleDocumentURL == null)
			{
				return null;
			}

			try
			{
				double size = Finder.getFileServer().GetFileInfo(exampleDocumentURL).GetSize();

				// The limit is 300 * 1024 = 307200 bytes; the message shows it divided by 1024,
				// that is 300.
				if (size > MAXIMUM_FILE_SIZE)
				{
					Msg.err(BG_TJsonPathBuilderDialog.this, Loc.translate("json.message.loadfile",
						exampleDocumentURL.FileName()), Loc.translate("json.info.filetoobig", MAXIMUM_FILE_SIZE / 1024));
					return null;
				}

				return NTF_TTextFileReader.readTextFile(Finder.getHost(), exampleDocumentURL);
			}
			catch (Exception exc)
			{
				Msg.err(BG_TJsonPathBuilderDialog.this, Loc.translate("json.message.loadfile",
					exampleDocumentURL.FileName()), Loc.translate("json.info.copycontents"));
				exc.printStackTrace();
			}

			return null;
		}

		private BG_TURL getExampleURL()
		{
			try
			{
				// Opens the browse dialog of a BG_TBG_TURL by clicking its button and returns the
				// chosen URL; any Throwable yields null.
				BG_TBG_TURL exampleURL = new BG_TBG_TURL(false);
				exampleURL.GetBrowseButton().doClick();
				return exampleURL.GetBG_TURL();
			}
			catch (Throwable exc)
			{
			}

			return null;
		}
	}

	/**
	 * Allows us to handle clicking the "Clear" menu item. It clears the entire contents of the text.
	 */
	private class ClearAction extends AbstractAction
	{
		public ClearAction()
		{
			super(Loc.translate("applications.menuitem.CLEAR"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			// Enabled only while the pane is editable; the cleared text still needs Apply before
			// it replaces the document.
			mJsonPane.setText("");
		}
	}
}
