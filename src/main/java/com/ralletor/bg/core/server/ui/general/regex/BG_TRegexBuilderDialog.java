/*
 * Provides a modal dialog for building a regular expression, either by typing it directly or by
 * editing lines in a structured pattern editor, and tests it live against example text. Edits in
 * the pattern editor go through updateRegex, which uses BG_TRegexBuilder to generate the regex
 * text and write it into the regex field. Pressing Enter in the regex field, or calling setRegex,
 * goes through compileRegex(true), which also rebuilds the pattern editor through updatePattern;
 * the mUpdatingPattern counter stops that round trip from feeding back into updateRegex.
 * compileRegex fills the parallel lists mRegexMatches and mMatching, and updateHighlights paints
 * them into the example pane through the inner Highlighter. Each commit from the regex field
 * becomes a ChangeRegexEdit held by an UndoManager.
 */
package com.ralletor.bg.core.server.ui.general.regex;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComponentUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TThickSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ITextFieldListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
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

/**
 * Dialog to edit a regular expression.
 */
public class BG_TRegexBuilderDialog extends BG_TOptionDialog {
    /**
     * Receives every ChangeRegexEdit through UndoableEditHandler and is shared by the undo and
     * redo actions, which read its canUndo/canRedo state to enable themselves.
     */
    private UndoManager mUndoManager;
    /**
     * Both actions are fields so that each one can refresh the other's enabled state and label
     * after it runs.
     */
    private UndoAction mUndoAction = new UndoAction();
    private RedoAction mRedoAction = new RedoAction();
    /**
     * Optional smart-name model. When it is non-null, the regex field is an SN_TTextField and
     * compileRegex resolves the regex through this model before compiling it.
     */
    private SN_TModel mTemplates;
    /**
     * Selects the newline policy through getNewlinePolicy (MATCH gives OR, EXTRACT gives NEWLINE)
     * and the colouring rules in Highlighter.addMatchResultHighlight.
     */
    private Mode mMode = Mode.MATCH;
    /**
     * Passed unchanged to Pattern.compile on every compile, so a new value only takes effect at
     * the next compileRegex.
     */
    private int mFlags = 0;
    /**
     * Only when this is true does a selected mMultilineExample make compileRegex and
     * updateExampleStatus treat the whole example text as a single input.
     */
    private boolean mMultilineExampleSupported = false;
    /**
     * Re-entrancy depth of updatePattern. While it is above zero, document and property events
     * from the pattern editor reach updateRegex and return at once, so the regex text is not
     * regenerated from a half-rewritten editor.
     */
    private int mUpdatingPattern = 0;
    /**
     * Last value given to setRegex. It serves as the old regex of the first ChangeRegexEdit,
     * before CompileRegexAction has a previous regex of its own.
     */
    private String mInitialRegex;

    private BG_TRegexPatternField mPatternField;
    private BG_TCheckBox mCaseInsensitive;
    private BG_TCheckBox mDotAll;
    private BG_TCheckBox mExcludePattern;
    private BG_TButton mCreateGroupButton;
    /**
     * Either the smart-name field or a plain BG_TTextField, depending on whether a template model
     * was given to the constructor.
     */
    private JTextComponent mRegexTextField;
    private BG_TInfoTextArea mRegexStatus;
    private BG_TInfoTextArea mExampleStatus;
    private BG_TCheckBox mMultilineExample;
    private BG_TRichTextField mTextPane;
    private BG_TSplitPane mPatternSplitPane;
    /**
     * Parallel to mMatching: entry i of mMatching says whether the match at index i covers its
     * whole line, or the whole text in multiline mode. Both lists are cleared and refilled
     * together by compileRegex.
     */
    private ArrayList<MatchResult> mRegexMatches = new ArrayList<MatchResult>();
    private ArrayList<Boolean> mMatching = new ArrayList<Boolean>();
    /**
     * Number of true entries in mMatching. Partial matches are still highlighted but are left out
     * of this count, which drives the status message.
     */
    private int mMatchesCount = 0;
    /**
     * Match chosen by cycling with Enter. updateHighlights compares it by identity, so after each
     * recompile it is re-pointed with intern to the equal entry in the new list, or to null when
     * no equal entry exists.
     */
    private MatchResult mHighlightedMatch;

    private EventListenerList mListeners = new EventListenerList();

    /**
     * EXTRACT shows the create-group button, the dot-all option and a context menu for making
     * groups. MATCH shows the exclude option and treats pattern lines as alternatives.
     */
    public static enum Mode {
        EXTRACT,
        MATCH,
    }

    static {
        // Registers the "regex" translation database once, when the class loads, so that the
        // Loc.translate calls in the constructor can resolve their keys.
        Loc.addDatabase("regex");
    }

    /**
     * Standalone launcher. The dialog is modal, so setVisible blocks until the dialog closes, and
     * only then does System.exit run.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                BG_TRegexBuilderDialog dialog = new BG_TRegexBuilderDialog(null);
                dialog.setFlags(Pattern.MULTILINE);
                dialog.setMode(Mode.MATCH);
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                System.exit(0);
            }
        });
    }

    /**
     * Builds the dialog without a template model, so the regex field is a plain text field.
     */
    public BG_TRegexBuilderDialog(Window window) {
        this(window, null);
    }

    /**
     * Lays out the pattern editor in the top half of a split pane and the regex field, status and
     * example pane in the bottom half. The document and property listeners are attached only after
     * layout, sizing and hiding are done, so this setup does not trigger a compile.
     */
    public BG_TRegexBuilderDialog(Window window, SN_TModel model) {
        super(window);

        setModal(true);
        setTitle(Loc.translate("regex.title.editregex"));

        mUndoManager = new UndoManager();

        mTemplates = model;

        mPatternField = new BG_TRegexPatternField();
        mPatternField.setRows(3);
        {
            // Reads the scroll pane's margin before it is reset for the platform further down and
            // pads the field's own border with it.
            Insets insets = mPatternField.getScrollPane().getMargin();
            mPatternField.setBorder(new CompoundBorder(new EmptyBorder(insets), mPatternField.getBorder()));
        }

        // OrLines is the row header that prints "or" beside the pattern lines. The lower-left
        // corner panel copies its background and border so the strip continues beside the
        // horizontal scrollbar.
        OrLines orLines = new OrLines();
        JPanel pane = new JPanel();
        pane.setBackground(orLines.getBackground());
        pane.setBorder(orLines.getBorder());
        BG_TTextPaneScrollPane scrollPane = mPatternField.getScrollPane();
        scrollPane.setRowHeaderView(orLines);
        scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, pane);

        if (BG_TSystem.MAC_OS_X) {
            scrollPane.setMargin(new Insets(1, 1, 1, 1));
        } else {
            scrollPane.setMargin(new Insets(0, 0, 0, 0));
        }

        mCaseInsensitive = new BG_TCheckBox(new CaseInsensitiveAction());
        mDotAll = new BG_TCheckBox(new DotAllAction());
        mExcludePattern = new BG_TCheckBox(new ExcludePatternAction());

        mCreateGroupButton = new BG_TButton(new CreateGroupAction());
        // None of the pattern buttons can take focus, so clicking one leaves keyboard focus in the
        // pattern editor whose selection the button replaces.
        mCreateGroupButton.setFocusable(false);
        // Each button inserts its regex fragment in place of the current selection through
        // AddPatternAction: ".+" for text, "\\d+" for a number, "\\s+" for whitespace.
        BG_TButton textButton = new BG_TButton(new AddPatternAction(".+", Loc.translate("regex.pattern.type.text")));
        textButton.setFocusable(false);
        BG_TButton numButton = new BG_TButton(new AddPatternAction("\\d+",
                Loc.translate("regex.pattern.type.number")));
        numButton.setFocusable(false);
        BG_TButton whitespaceButton = new BG_TButton(new AddPatternAction("\\s+",
                Loc.translate("regex.pattern.type.whitespace")));
        whitespaceButton.setFocusable(false);

        BG_TParameterBox patternTypeBox = new BG_TParameterBox();
        patternTypeBox.add(textButton);
        patternTypeBox.add(numButton);
        patternTypeBox.add(whitespaceButton);
        patternTypeBox.add(Box.createHorizontalGlue());
        patternTypeBox.add(mCreateGroupButton);

        BG_TParameterBox optionBox = new BG_TParameterBox();
        optionBox.add(mCaseInsensitive);
        optionBox.add(mDotAll);
        optionBox.add(mExcludePattern);
        optionBox.add(Box.createHorizontalGlue());

        JComponent regexField;
        // With templates, Enter commits the regex and Shift+Enter commits it too; when the regex
        // has not changed, Shift reverses the direction in which CompileRegexAction cycles through
        // matches. The plain field binds only Enter.
        if (mTemplates != null) {
            SN_TTextField textField = new SN_TTextField(mTemplates, true);
            if (BG_TSystem.MAC_OS_X) {
                // On Mac OS X the minimum size goes on the viewport, elsewhere on the scroll pane,
                // and it is always taken from the field's preferred size.
                textField.GetScrollPane().getViewport().setMinimumSize(textField.getPreferredSize());
            } else {
                textField.GetScrollPane().setMinimumSize(textField.getPreferredSize());
            }

            CompileRegexAction action = new CompileRegexAction();
            textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "compile");
            textField.getInputMap().put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "compile");
            textField.getActionMap().put("compile", action);

            regexField = textField.GetScrollPane();
            mRegexTextField = textField;
        } else {
            BG_TTextField textField = new BG_TTextField(5);

            CompileRegexAction action = new CompileRegexAction();
            textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "compile");
            textField.getActionMap().put("compile", action);

            regexField = textField;
            mRegexTextField = textField;
        }

        // Starts as a single space, the same text compileRegex writes when it resets the status.
        mRegexStatus = new BG_TInfoTextArea(" ");
        JScrollPane regexStatusScrollPane = new JScrollPane(mRegexStatus, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        regexStatusScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        regexStatusScrollPane.setOpaque(false);
        regexStatusScrollPane.getViewport().setOpaque(false);

        mTextPane = new BG_TRichTextField();
        mTextPane.setMultiline(true);
        mTextPane.setLineWrap(false);
        mTextPane.setTextPaneMode(true);
        mTextPane.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        // updateHighlights casts the pane's highlighter back to this inner Highlighter class, so
        // installing a different highlighter on mTextPane would make that cast fail.
        mTextPane.setHighlighter(new Highlighter());
        BG_TTextPaneScrollPane scrollPane2 = new BG_TTextPaneScrollPane(mTextPane);
        scrollPane2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        mExampleStatus = new BG_TInfoTextArea();

        mMultilineExample = new BG_TCheckBox(new ToggleMultilineExample());

        JLabel patternLabel = new JLabel(Loc.translate("regex.title.pattern"));
        BG_TPageBox patternBox = new BG_TPageBox();
        patternBox.add(patternLabel, "Horizontal");
        patternBox.add(mPatternField.getScrollPane());
        patternBox.add(patternTypeBox);
        patternBox.add(optionBox);
        patternBox.add(Box.createVerticalStrut(23));

        BG_TPageBox exampleScrollPanelBox = new BG_TPageBox();
        exampleScrollPanelBox.add(new JLabel(Loc.translate("regex.title.exampletextcontent")), "Horizontal");
        exampleScrollPanelBox.add(scrollPane2);

        BG_TParameterBox exampleStatusBox = new BG_TParameterBox();
        exampleStatusBox.add(mExampleStatus, "Horizontal");
        exampleStatusBox.add(mMultilineExample);

        BG_TPageBox testBox = new BG_TPageBox();
        testBox.add(exampleScrollPanelBox);
        testBox.add(exampleStatusBox, "Horizontal");

        BG_TPageBox regexBox = new BG_TPageBox();
        regexBox.add(new JLabel(Loc.translate("regex.title.regex")), "Horizontal");
        regexBox.add(regexField, "Horizontal");
        regexBox.add(regexStatusScrollPane, "Horizontal");
        regexBox.add(Box.createVerticalStrut(7));
        regexBox.add(testBox);

        // The pattern editor is the top component; TogglePatternBuilderAction hides and shows it
        // while the regex field and example stay visible.
        mPatternSplitPane = new BG_TSplitPane(BG_TSplitPane.VERTICAL_SPLIT, patternBox, regexBox);
        mPatternSplitPane.setUI(new BG_TThickSplitPaneUI());
        mPatternSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        mPatternSplitPane.setLayoutOnInsetableMarginInsets(true);
        mPatternSplitPane.setPreserveDividerLocation(true);
        mPatternSplitPane.setContinuousLayout(true);
        setContent(mPatternSplitPane);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        getHelpButton().setVisible(true);
        addActionButton(new BG_TButton(new TogglePatternBuilderAction()));
        // Minimum width is at least 600 and minimum height at least 400 plus 100, and the initial
        // height adds 200. For example, a preferred size of 500 by 350 gives a minimum of 600 by
        // 500 and a starting size of 600 by 600.
        Dimension prefSize = getPreferredSize();
        setMinimumSize(new Dimension(Math.max(600, prefSize.width), Math.max(400, prefSize.height) + 100));
        pack();
        setSize(new Dimension(Math.max(600, prefSize.width), Math.max(400, prefSize.height) + 200));

        // These controls belong to non-default states and stay hidden until setMode(EXTRACT) or
        // setMultilineExampleSupported(true) shows them; the default MATCH mode keeps the exclude
        // checkbox visible.
        mDotAll.setVisible(false);
        mMultilineExample.setVisible(false);
        mCreateGroupButton.setVisible(false);

        // The dialog registers its own handler, so every fired ChangeRegexEdit lands in
        // mUndoManager; other listeners can be added alongside it.
        addUndoableEditListener(new UndoableEditHandler());

        mTextPane.getDocument().addDocumentListener(new ExampleDocumentHandler());
        mPatternField.getDocument().addDocumentListener(new PatternChangeHandler());
        mPatternField.addPropertyChangeListener(new PatternPropertyChangeHandler());

        // Menu-shortcut+Z undoes and menu-shortcut+Shift+Z redoes. They are bound at window level
        // so they work whichever field has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "undo");
        getRootPane().getActionMap().put("undo", mUndoAction);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "redo");
        getRootPane().getActionMap().put("redo", mRedoAction);

        getHelpButton().addActionListener(new HelpActionHandler());

        // Sets the example count once for the initially empty example pane; after that,
        // ExampleDocumentHandler keeps it current.
        updateExampleStatus();
    }

    /**
     * Switches visible controls, the pattern editor's newline policy and its popup menu. In
     * EXTRACT mode the "or" row header and its corner panel are removed. updatePattern parses
     * through getNewlinePolicy, which reads mMode, so this should be called before setRegex for
     * the regex to be split with the matching policy.
     */
    public void setMode(Mode mode) {
        mMode = mode;

        mCreateGroupButton.setVisible(mode.equals(Mode.EXTRACT));
        mDotAll.setVisible(mode.equals(Mode.EXTRACT));

        mExcludePattern.setVisible(mode.equals(Mode.MATCH));

        if (mode.equals(Mode.EXTRACT)) {
            mPatternField.setNewlinePolicy(BG_TRegexPattern.NewlinePolicy.NEWLINE);

            JPopupMenu popup = new JPopupMenu();
            popup.add(new CreateGroupAction());
            mPatternField.setComponentPopupMenu(popup);

            BG_TTextPaneScrollPane scrollPane = mPatternField.getScrollPane();
            scrollPane.setRowHeaderView(null);
            scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, null);
        } else {
            mPatternField.setNewlinePolicy(BG_TRegexPattern.NewlinePolicy.OR);

            mPatternField.setComponentPopupMenu(null);
        }
    }

    /**
     * Both shows the checkbox and records support. Without support, compileRegex and
     * updateExampleStatus ignore the checkbox's selection.
     */
    public void setMultilineExampleSupported(boolean supported) {
        mMultilineExample.setVisible(supported);
        mMultilineExampleSupported = supported;
    }

    /**
     * setSelected does not fire the checkbox's action, so matches and counts are not recomputed
     * here; they follow at the next compile or example edit.
     */
    public void setMultilineExample(boolean multi) {
        mMultilineExample.setSelected(multi);
    }

    /**
     * Only stored. The current matches are not recompiled, so set the flags before setRegex or
     * before example text is added.
     */
    public void setFlags(int flags) {
        mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * Stores the regex as the undo baseline, writes it into the regex field and compiles with
     * updatePattern set, which rebuilds the pattern editor. No undoable edit is fired here, which
     * lets ChangeRegexEdit call this during undo and redo without recording a new edit.
     */
    public void setRegex(String regex) {
        mInitialRegex = regex;
        mRegexTextField.setText(regex);
        compileRegex(true);
    }

    /**
     * For the smart-name field, this returns its model string instead of the displayed text;
     * compileRegex resolves templates separately through mTemplates.
     */
    public String getRegex() {
        if (mRegexTextField instanceof SN_TTextField) {
            return ((SN_TTextField) mRegexTextField).getModelString();
        } else {
            return mRegexTextField.getText();
        }
    }

    /**
     * The document change reaches ExampleDocumentHandler, which recompiles the matches and updates
     * the example count.
     */
    public void setExampleText(String text) {
        mTextPane.setText(text);
    }

    public void addUndoableEditListener(UndoableEditListener listener) {
        mListeners.add(UndoableEditListener.class, listener);
    }

    public void removeUndoableEditListener(UndoableEditListener listener) {
        mListeners.remove(UndoableEditListener.class, listener);
    }

    /**
     * EventListenerList stores alternating class and listener entries, so the loop steps back two
     * at a time from the end and notifies the most recently added listener first.
     */
    protected void fireUndoableEditEvent(UndoableEditEvent event) {
        Object[] listeners = mListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == UndoableEditListener.class) {
                ((UndoableEditListener) listeners[i + 1]).undoableEditHappened(event);
            }
        }
    }

    /**
     * Wraps a match found within a single line and shifts every start and end by that line's
     * offset in the whole example text, so positions can index the text pane. Group strings and
     * the group count pass through unchanged. For example, a match at 1..2 on a line starting at
     * offset 3 reports 4..5.
     */
    private class OffsettedMatchResult implements MatchResult {
        private int mOffset;
        private MatchResult mDelegate;

        public OffsettedMatchResult(int offset, MatchResult delegate) {
            super();
            mOffset = offset;
            mDelegate = delegate;
        }

        @Override
        public int end() {
            return mOffset + mDelegate.end();
        }

        @Override
        public int end(int group) {
            return mOffset + mDelegate.end(group);
        }

        @Override
        public String group() {
            return mDelegate.group();
        }

        @Override
        public String group(int group) {
            return mDelegate.group(group);
        }

        @Override
        public int groupCount() {
            return mDelegate.groupCount();
        }

        @Override
        public int start() {
            return mOffset + mDelegate.start();
        }

        @Override
        public int start(int group) {
            return mOffset + mDelegate.start(group);
        }
    }

    /**
     * Row header for the pattern editor that prints "or" beside the pattern lines, aligned with
     * the editor's own line spacing and insets.
     */
    private class OrLines extends JPanel {
        private int mWidth = -1;

        public OrLines() {
            setBackground(new Color(249, 249, 249));
            setBorder(new CompoundBorder(new MatteBorder(0, 0, 0, 1, new Color(235, 235, 235)), new EmptyBorder(0, 4,
                    0, 4)));
        }

        @Override
        public Dimension getPreferredSize() {
            int width = getPreferredWidth();
            // The very large height keeps the header at least as tall as any amount of pattern
            // text it sits beside.
            return new Dimension(width, Integer.MAX_VALUE / 2);
        }

        @Override
        public Dimension getMaximumSize() {
            int width = getPreferredWidth();
            return new Dimension(width, Integer.MAX_VALUE / 2);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            BG_TRichTextField field = mPatternField;

            // Applies the desktop's text-antialiasing hints, when the toolkit provides them, so
            // the labels render like the editor text.
            Map desktopHints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
            if (desktopHints != null) {
                ((Graphics2D) g).addRenderingHints(desktopHints);
            }

            g.setFont(field.getFont());

            Insets localInsets = getInsets();

            // Row height and baseline offset matching the lines of the pattern field.
            FontMetrics fontMetrics = field.getFontMetrics(field.getFont());
            int descent = fontMetrics.getDescent();
            int itemHeight = field.getLineSpacing() + fontMetrics.getHeight();
            // Starts one row above the first line, so that row index n lands on the baseline of
            // pattern row n-1.
            int startingY = -localInsets.top - descent - field.getLineSpacing();
            Insets fieldInsets = field.getInsets();
            g.setColor(Color.GRAY);
            int x = localInsets.left;
            int startingLineNumber = 0;
            int y = startingY + fieldInsets.top;

            // Determine which lines should be rendered.
            Rectangle visibleRect = g.getClipBounds();
            // Skips whole rows above the clip. For example, with the clip top at 100, y at -3 and
            // rows 17 high, (100+3)/17 gives 6, so painting starts at row 6 with y = 99.
            int visibleLines = (int) ((visibleRect.getMinY() - y) / itemHeight);
            if (visibleLines > 0) {
                startingLineNumber += visibleLines;
                y += visibleLines * itemHeight;
            }

            // Paints one row past the clip bottom so a label whose baseline falls just below the
            // clip is still partly drawn.
            int maxY = (int) (visibleRect.getMaxY() + itemHeight);
            while (y < maxY) {
                String text = "or";
                // Rows 0 and 1 are skipped, which leaves the first pattern line unlabeled and puts
                // "or" before each following line.
                if (startingLineNumber > 1) {
                    g.drawString(text, x, y);
                }
                startingLineNumber++;
                y += itemHeight;
            }
        }

        /**
         * Computed once from the width of "or" in the pattern editor's font plus this panel's left
         * and right insets, then cached in mWidth.
         */
        private int getPreferredWidth() {
            if (mWidth == -1) {
                BG_TRichTextField field = mPatternField;

                FontMetrics fontMetrics = field.getFontMetrics(field.getFont());
                mWidth = fontMetrics.stringWidth("or");
                Insets insets = getInsets();
                mWidth += insets.left + insets.right;
            }
            return mWidth;
        }
    }

    private class ExcludePatternAction extends AbstractAction {
        public ExcludePatternAction() {
            putValue(NAME, Loc.translate("regex.checkbox.excludepatterns"));
        }

        /**
         * Pushes the checkbox state into the pattern editor. A resulting "excludePatterns"
         * property change is what PatternPropertyChangeHandler turns into a regenerated regex.
         */
        public void actionPerformed(ActionEvent e) {
            mPatternField.setExcludePatterns(mExcludePattern.isSelected());
        }
    }

    private class CaseInsensitiveAction extends AbstractAction {
        public CaseInsensitiveAction() {
            putValue(NAME, Loc.translate("regex.checkbox.caseinsensitive"));
        }

        public void actionPerformed(ActionEvent e) {
            mPatternField.setCaseInsensitive(mCaseInsensitive.isSelected());
        }
    }

    private class DotAllAction extends AbstractAction {
        public DotAllAction() {
            putValue(NAME, Loc.translate("regex.checkbox.dotall"));
        }

        public void actionPerformed(ActionEvent e) {
            mPatternField.setDotAll(mDotAll.isSelected());
        }
    }

    private class ToggleMultilineExample extends AbstractAction {
        public ToggleMultilineExample() {
            putValue(NAME, Loc.translate("regex.checkbox.multilineexample"));
            putValue(SHORT_DESCRIPTION, Loc.translate("regex.tooltip.multilineexample"));
        }

        /**
         * Recompiles without rebuilding the pattern editor, because only the example split
         * changes, then recounts the examples for the new mode.
         */
        public void actionPerformed(ActionEvent e) {
            compileRegex(false);
            updateExampleStatus();
        }
    }

    private class CreateGroupAction extends AbstractAction {
        public CreateGroupAction() {
            putValue(NAME, Loc.translate("regex.button.extractselection"));
        }

        /**
         * Passes the raw selection, equal bounds included, to createGroup. updateRegex later wraps
         * the editor's extraction range in parentheses, and a location error is printed rather
         * than shown.
         */
        public void actionPerformed(ActionEvent e) {
            int start = mPatternField.getSelectionStart();
            int end = mPatternField.getSelectionEnd();
            try {
                mPatternField.createGroup(start, end);
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        }
    }

    private class AddPatternAction extends AbstractAction {
        private String mPattern;

        public AddPatternAction(String pattern, String name) {
            putValue(NAME, name);
            mPattern = pattern;
        }

        public void actionPerformed(ActionEvent e) {
            mPatternField.replaceSelectionWithPattern(mPattern);
            mPatternField.requestFocusInWindow();
        }
    }

    private class TogglePatternBuilderAction extends AbstractAction {
        public TogglePatternBuilderAction() {
            putValue(NAME, Loc.translate("regex.button.hidepatterneditor"));
        }

        /**
         * The label always names the action now available: "hide" while the pattern editor is
         * shown, "show" while it is hidden.
         */
        public void actionPerformed(ActionEvent e) {
            mPatternSplitPane.setTopComponentVisible(!mPatternSplitPane.isTopComponentVisible());
            if (mPatternSplitPane.isTopComponentVisible()) {
                putValue(NAME, Loc.translate("regex.button.hidepatterneditor"));
            } else {
                putValue(NAME, Loc.translate("regex.button.showpatterneditor"));
            }
        }
    }

    /**
     * Paints matches as translucent filled blocks. The light and mid grays differ only in shade,
     * while the dark painters have a higher alpha and mark the match chosen by Enter.
     */
    private class Highlighter extends DefaultHighlighter {
        private BackgroundPainter mLightGrayPainter = new BackgroundPainter(new Color(200, 200, 200, 100));
        private BackgroundPainter mGrayPainter = new BackgroundPainter(new Color(168, 168, 168, 100));
        private BackgroundPainter mDarkGrayPainter = new BackgroundPainter(new Color(168, 168, 168, 150));
        private BackgroundPainter mGreenPainter = new BackgroundPainter(new Color(0, 200, 50, 100));
        private BackgroundPainter mDarkGreenPainter = new BackgroundPainter(new Color(0, 200, 50, 150));

        /**
         * Colours one match. A whole-line match with no groups is green; otherwise the stretches
         * outside groups are gray. In EXTRACT mode, the first group of a whole-line match is
         * green. For example, a match 0..10 with group 1 at 3..6 gets [0,3) and [6,10) in the
         * outer colour and [3,6) in the first-group colour.
         */
        public void addMatchResultHighlight(MatchResult matchResult, boolean matching, boolean match,
                boolean highlighted) {
            BackgroundPainter groupPainter = matching && matchResult.groupCount() == 0 ? (highlighted ? mDarkGreenPainter
                    : mGreenPainter)
                    : (highlighted ? mDarkGrayPainter : mLightGrayPainter);
            // Inside the group loop below, groupCount is above zero, so there this painter is
            // always the mid gray one.
            BackgroundPainter innerGroupPainter = matching && matchResult.groupCount() == 0 ? mGreenPainter
                    : mGrayPainter;
            BackgroundPainter firstGroupPainter = matching ? (highlighted ? mDarkGreenPainter : mGreenPainter)
                    : (highlighted ? mDarkGrayPainter : mGrayPainter);
            int start = matchResult.start();
            int end = matchResult.end();

            int position = start;
            if (matchResult.groupCount() > 0) {
                for (int groupIndex = 1; groupIndex < matchResult.groupCount() + 1; groupIndex++) {
                    try {
                        int groupStart = matchResult.start(groupIndex);
                        int groupEnd = matchResult.end(groupIndex);
                        // Fills the gap between the previous group end and this group's start.
                        // Groups that did not participate report negative positions and are
                        // skipped by the check that follows.
                        if (position < groupStart) {
                            addHighlight(position, groupStart, groupPainter);
                        }
                        if (groupStart >= 0 && groupEnd >= 0) {
                            addHighlight(groupStart, groupEnd, (groupIndex == 1
                                    && !match ? firstGroupPainter : innerGroupPainter));
                            position = groupEnd;
                        }
                    } catch (BadLocationException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Fills whatever remains between the last painted group and the match end; for a match
            // without groups, this is the whole match.
            if (position < end) {
                try {
                    addHighlight(position, end, groupPainter);
                } catch (BadLocationException e) {
                    e.printStackTrace();
                }
            }
        }

        private class BackgroundPainter extends LayeredHighlighter.LayerPainter {
            private Color mBackground;

            public BackgroundPainter(Color background) {
                mBackground = background;
            }

            /**
             * Fills the whole view when the range covers it; otherwise it asks the view for the
             * shape of the sub-range and paints nothing if the offsets are invalid. The zero arcs
             * make fillRoundRect a plain rectangle. Under Quartz rendering the fill is shifted
             * half a pixel.
             */
            @Override
            public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
                Rectangle r = null;

                if (offs0 == view.getStartOffset() && offs1 == view.getEndOffset()) {
                    if (bounds instanceof Rectangle) {
                        r = (Rectangle) bounds;
                    } else {
                        r = bounds.getBounds();
                    }
                } else {
                    try {
                        Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward,
                                bounds);
                        r = (shape instanceof Rectangle) ? (Rectangle) shape : shape.getBounds();
                    } catch (BadLocationException e) {
                        return null;
                    }
                }

                Graphics2D g2d = (Graphics2D) g.create();
                if (BG_TSystem.QUARTZ_RENDERING) {
                    g2d.translate(-0.5, -0.5);
                }
                g2d.setColor(mBackground);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.fillRoundRect(r.x, r.y, r.width, r.height, 0, 0);
                g2d.dispose();
                return r;
            }

            @Override
            public void paint(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c) {
                // DefaultHighlighter sends highlights whose painter is a LayerPainter through
                // paintLayer while its layered drawing is on, which is the default, so this method
                // is not reached in that setup.
                throw new UnsupportedOperationException();
            }
        }
    }

    private class UndoableEditHandler implements UndoableEditListener {
        /**
         * Records the edit, then refreshes both actions so their labels use the undo manager's
         * presentation names.
         */
        public void undoableEditHappened(UndoableEditEvent e) {
            mUndoManager.addEdit(e.getEdit());
            mUndoAction.updateUndoState();
            mRedoAction.updateRedoState();
        }
    }

    private class UndoAction extends AbstractAction {
        public UndoAction() {
            super(UIManager.getString("AbstractUndoableEdit.undoText"));
            setEnabled(false);
        }

        /**
         * A failed undo is printed, and both actions are refreshed anyway so their state matches
         * the manager.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                mUndoManager.undo();
            } catch (CannotUndoException ex) {
                System.out.println("Unable to undo: " + ex);
                ex.printStackTrace();
            }
            updateUndoState();
            mRedoAction.updateRedoState();
        }

        protected void updateUndoState() {
            if (mUndoManager.canUndo()) {
                setEnabled(true);
                putValue(Action.NAME, mUndoManager.getUndoPresentationName());
            } else {
                setEnabled(false);
                putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.undoText"));
            }
        }
    }

    private class RedoAction extends AbstractAction {
        public RedoAction() {
            super(UIManager.getString("AbstractUndoableEdit.redoText"));
            setEnabled(false);
        }

        /**
         * Mirrors UndoAction: on failure it prints, and it always refreshes both actions
         * afterwards.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                mUndoManager.redo();
            } catch (CannotRedoException ex) {
                System.out.println("Unable to redo: " + ex);
                ex.printStackTrace();
            }
            updateRedoState();
            mUndoAction.updateUndoState();
        }

        protected void updateRedoState() {
            if (mUndoManager.canRedo()) {
                setEnabled(true);
                putValue(Action.NAME, mUndoManager.getRedoPresentationName());
            } else {
                setEnabled(false);
                putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.redoText"));
            }
        }
    }

    /**
     * Undoable change of the committed regex text. Undo and redo go through setRegex, which
     * recompiles and rebuilds the pattern editor without firing a new edit.
     */
    private class ChangeRegexEdit extends AbstractUndoableEdit {
        private String mNewRegex;
        private String mOldRegex;
        private MatchResult mOldMatchResult;

        public ChangeRegexEdit(String oldRegex, String newRegex) {
            super();

            mNewRegex = newRegex;
            mOldRegex = oldRegex;
        }

        @Override
        public void undo() throws CannotUndoException {
            if (mOldMatchResult == null) {
                updateRegex(mOldRegex);
            }
            updateHighlights();
            super.undo();
        }

        @Override
        public void redo() throws CannotRedoException {
            updateRegex(mNewRegex);
            updateHighlights();
            super.redo();
        }
    }

    /**
     * Commits the regex field. It is bound to Enter, and it also implements the smart-name
     * listener and focus-loss hooks, which commit the same way but without cycling matches.
     * mPreviousRegex holds the last committed text.
     */
    private class CompileRegexAction extends AbstractAction implements SN_ITextFieldListener, FocusListener {
        private String mPreviousRegex;

        public CompileRegexAction() {
        }

        public void actionPerformed(ActionEvent e) {
            String previousRegex = mPreviousRegex;
            update();
            // Only a commit that leaves the regex unchanged from a previous commit cycles matches;
            // the first Enter in a session only commits. Without Shift it moves forward, with
            // Shift backward.
            if (previousRegex != null && previousRegex.equals(mPreviousRegex)) {
                boolean direction = ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0);
                highlightNextMatch(!direction);
            }
        }

        public void Change() {
            update();
        }

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            update();
        }

        /**
         * Builds the edit before overwriting mPreviousRegex, so the edit gets the old value,
         * falling back to mInitialRegex for the first commit. Then it compiles with a
         * pattern-editor rebuild, re-points the highlighted match into the new match list and
         * fires the edit.
         */
        private void update() {
            ChangeRegexEdit edit = new ChangeRegexEdit(mPreviousRegex != null ? mPreviousRegex : mInitialRegex,
                    getRegex());
            mPreviousRegex = getRegex();
            compileRegex(true);
            mHighlightedMatch = intern(mHighlightedMatch);
            UndoableEditEvent event = new UndoableEditEvent(BG_TRegexBuilderDialog.this, edit);
            fireUndoableEditEvent(event);
        }
    }

    /**
     * Orders nulls first, then by match start, end and group count. intern relies only on whether
     * the result is zero.
     */
    private class MatchResultComparator implements Comparator<MatchResult> {
        public int compare(MatchResult result0, MatchResult result1) {
            if (result0 == result1) {
                return 0;
            } else if (result0 == null && result1 == null) {
                return 0;
            } else if (result0 == null) {
                return -1;
            } else if (result1 == null) {
                return 1;
            }

            int compare = compare(result0.start(), result1.start());
            if (compare != 0) {
                return compare;
            }
            compare = compare(result0.end(), result1.end());
            if (compare != 0) {
                return compare;
            }
            compare = compare(result0.groupCount(), result1.groupCount());
            if (compare != 0) {
                return compare;
            }
            for (int groupIndex = 0; groupIndex < compare + 1; groupIndex++) {
                int group0 = result0.start(groupIndex);
                int group1 = result1.start(groupIndex);
                compare = compare(group0, group1);
                if (compare != 0) {
                    return compare;
                }
                group0 = result0.end(groupIndex);
                group1 = result1.end(groupIndex);
                compare = compare(group0, group1);
                if (compare != 0) {
                    return compare;
                }
            }
            return 0;
        }

        private int compare(int i0, int i1) {
            return (i0 < i1) ? -1 : ((i0 == i1) ? 0 : 1);
        }
    }

    private class ExampleDocumentHandler implements DocumentListener {
        public void changedUpdate(DocumentEvent e) {
            update(e);
        }

        public void insertUpdate(DocumentEvent e) {
            update(e);
        }

        public void removeUpdate(DocumentEvent e) {
            update(e);
        }

        /**
         * Example edits recompile without touching the pattern editor. updateHighlights runs again
         * after intern so that the dark painter follows the re-pointed highlighted match, and the
         * example count is refreshed.
         */
        private void update(DocumentEvent e) {
            compileRegex(false);
            mHighlightedMatch = intern(mHighlightedMatch);
            updateHighlights();
            updateExampleStatus();
        }
    }

    private class PatternChangeHandler implements DocumentListener {
        public void changedUpdate(DocumentEvent e) {
            update(e);
        }

        public void insertUpdate(DocumentEvent e) {
            update(e);
        }

        public void removeUpdate(DocumentEvent e) {
            update(e);
        }

        /**
         * Regenerates the regex text from the editor but passes false, so the editor is not
         * rewritten while the user types in it. Changes made by updatePattern itself are ignored
         * through mUpdatingPattern.
         */
        private void update(DocumentEvent e) {
            updateRegex(false);
        }
    }

    private class PatternPropertyChangeHandler implements PropertyChangeListener {
        /**
         * Mirrors each editor flag into its checkbox before regenerating, because updateRegex
         * reads the checkboxes when it builds the regex. setSelected fires no action, so this does
         * not loop back into the editor.
         */
        public void propertyChange(PropertyChangeEvent event) {
            if ("caseInsensitive".equals(event.getPropertyName())) {
                boolean caseInsensitive = Boolean.TRUE.equals(event.getNewValue());
                mCaseInsensitive.setSelected(caseInsensitive);
                updateRegex(false);
            } else if ("dotAll".equals(event.getPropertyName())) {
                boolean dotAll = Boolean.TRUE.equals(event.getNewValue());
                mDotAll.setSelected(dotAll);
                updateRegex(false);
            } else if ("excludePatterns".equals(event.getPropertyName())) {
                boolean excludePatterns = Boolean.TRUE.equals(event.getNewValue());
                mExcludePattern.setSelected(excludePatterns);
                updateRegex(false);
            } else if ("highlights".equals(event.getPropertyName())) {
                updateRegex(false);
            }
        }
    }

    private class HelpActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            BG_THelpManager.getInstance().openContextHelp("regexbuilder");
        }
    }

    /**
     * Returns at most one inclusive range covering the whole match, and an empty list for a null
     * match.
     */
    private List<int[]> getRangesForRegexMatch(MatchResult matchResult) {
        List<int[]> ranges = new ArrayList<int[]>();
        int[] range = getFullRangeOf(matchResult);
        if (range != null) {
            ranges.add(range);
        }
        return ranges;
    }

    /**
     * Used by ChangeRegexEdit to apply an old or new regex during undo and redo.
     */
    private void updateRegex(String regex) {
        setRegex(regex);
    }

    /**
     * Rewrites the pattern editor to show the given regex. The counter is raised first so that
     * every editor change made here is ignored by updateRegex, and the finally block lowers it
     * even if the rewrite throws. A regex with smart names, one that is not pattern-shaped, or one
     * that failed to compile leaves the editor empty with an explanatory placeholder.
     */
    private void updatePattern(String regex, Exception error) {
        try {
            mUpdatingPattern++;
            if (error == null) {
                if (SmartName.ContainsTemplates(regex)) {
                    mPatternField.setText("");
                    mPatternField.setPlaceholderText(Loc.translate(
                            "regex.placeholder.regexcontainssmartnames"));
                } else {
                    if (BG_TRegexPattern.isPattern(regex, getNewlinePolicy())) {
                        String showRegex = regex;
                        // Strips a leading inline flag group and mirrors it into the editor's
                        // flags. "(?is)" and "(?si)" are both five characters, so one substring
                        // length serves both.
                        if (showRegex.startsWith("(?i)")) {
                            showRegex = showRegex.substring("(?i)".length());
                            mPatternField.setCaseInsensitive(true);
                            mPatternField.setDotAll(false);
                        } else if (showRegex.startsWith("(?s)")) {
                            showRegex = showRegex.substring("(?s)".length());
                            mPatternField.setDotAll(true);
                            mPatternField.setCaseInsensitive(false);
                        } else if (showRegex.startsWith("(?is)") || showRegex.startsWith("(?si)")) {
                            showRegex = showRegex.substring("(?is)".length());
                            mPatternField.setCaseInsensitive(true);
                            mPatternField.setDotAll(true);
                        } else {
                            mPatternField.setCaseInsensitive(false);
                            mPatternField.setDotAll(false);
                        }
                        if (BG_TRegexPattern.NewlinePolicy.OR.equals(getNewlinePolicy())) {
                            // Excluded patterns are written as a negative lookahead "(?!a$|b$).*"
                            if (showRegex.startsWith("(?!") && showRegex.endsWith("$).*")) {
                                // Unwraps the negative lookahead. For example, "(?!a$|b$).*" cut
                                // from index 3 to length minus 4 gives "a$|b", and replacing "$|"
                                // with newlines gives the two lines "a" and "b".
                                showRegex = showRegex.substring(3, showRegex.length() - 4);
                                showRegex = showRegex.replaceAll("\\$\\|", "\n");
                                mPatternField.setExcludePatterns(true);
                            } else {
                                mPatternField.setExcludePatterns(false);
                            }
                        } else {
                            mPatternField.setExcludePatterns(false);
                        }
                        // Clears the editor before inserting, so the parsed regex replaces the old
                        // pattern lines instead of joining them.
                        mPatternField.setText("");
                        mPatternField.insertPattern(0, showRegex);
                        mPatternField.setPlaceholderText("");
                    } else {
                        mPatternField.setText("");
                        mPatternField.setPlaceholderText(Loc.translate("regex.placeholder.regexisnotapattern"));
                    }
                }
            } else {
                if (SmartName.ContainsTemplates(regex)) {
                    mPatternField.setText("");
                    mPatternField.setPlaceholderText(Loc.translate(
                            "regex.placeholder.regexcontainssmartnames"));
                } else {
                    mPatternField.setText("");
                    mPatternField.setPlaceholderText(Loc.translate("regex.placeholder.regexisinvalid"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mUpdatingPattern--;
        }
    }

    /**
     * Must agree with the policy that setMode gives the pattern editor, because updatePattern and
     * updateRegex parse and build with this one.
     */
    private BG_TRegexPattern.NewlinePolicy getNewlinePolicy() {
        if (mMode.equals(BG_TRegexBuilderDialog.Mode.MATCH)) {
            return BG_TRegexPattern.NewlinePolicy.OR;
        } else {
            return BG_TRegexPattern.NewlinePolicy.NEWLINE;
        }
    }

    /**
     * Recomputes every match from scratch: it clears the parallel lists, compiles the regex
     * field's text (resolved through the template model if there is one) with mFlags, scans the
     * example text and sets the status. updatePattern asks for the pattern editor to be rebuilt as
     * well; a compile error rebuilds it regardless, to show the invalid placeholder.
     */
    private void compileRegex(boolean updatePattern) {
        mRegexMatches.clear();
        mMatching.clear();
        mMatchesCount = 0;

        mRegexStatus.setText(" ");

        Pattern pattern;
        try {
            String regex = getRegex();
            String compileRegex = mTemplates == null ? regex : mTemplates.GetTName().Resolve(regex);
            pattern = Pattern.compile(compileRegex, mFlags);
        } catch (Exception e) {
            String error = e.getLocalizedMessage();
            // Syntax errors carry a multi-line message that also repeats the pattern, so only the
            // text before the first newline is shown.
            int index = error.indexOf('\n');
            if (index > 0) {
                error = error.substring(0, index);
            }
            error = Loc.translate("regex.status.invalidregex", error);
            mRegexStatus.setText(error);
            // The lists were cleared above, so this removes every old highlight.
            updateHighlights();
            updatePattern(getRegex(), e);
            return;
        }
        if (updatePattern) {
            updatePattern(getRegex(), null);
        }

        try {
            int length = mTextPane.getDocument().getLength();
            String contents = mTextPane.getDocument().getText(0, length);
            if (contents != null) {
                // Whole-text mode keeps at most one match for the entire example, and it counts
                // only when it spans from 0 to the text length.
                if (mMultilineExampleSupported && mMultilineExample.isSelected()) {
                    Matcher matcher;
                    try {
                        matcher = pattern.matcher(contents);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    MatchResult matchResult = null;
                    // A full match is preferred. Otherwise reset clears the state left by
                    // matches(), so find scans from the start and the first partial match is kept.
                    if (matcher.matches()) {
                        matchResult = matcher.toMatchResult();
                    } else {
                        matcher.reset();
                        if (matcher.find()) {
                            matchResult = matcher.toMatchResult();
                        }
                    }
                    // Zero-length matches are dropped, so a regex that matches empty text, on
                    // empty text for example, produces no highlight and no count.
                    if (matchResult != null && matchResult.start() != matchResult.end()) {
                        mRegexMatches.add(matchResult);
                        int start = matchResult.start();
                        int end = matchResult.end();
                        boolean matching = (start == 0) && (end == length);
                        mMatching.add(matching);
                        if (matching) {
                            mMatchesCount++;
                        }
                    }
                } else {
                    // Line mode matches each line separately and keeps at most one match per line.
                    // For example, with \d+ on "12\nx3", line "12" matches fully and is counted,
                    // while "x3" finds "3" at 1..2, stored as 4..5 after the offset of 3 and left
                    // uncounted.
                    String[] lines = contents.split("\n");

                    int offset = 0;
                    for (String line : lines) {
                        Matcher matcher;
                        try {
                            matcher = pattern.matcher(line);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        MatchResult matchResult = null;
                        if (matcher.matches()) {
                            matchResult = matcher.toMatchResult();
                        } else {
                            matcher.reset();
                            if (matcher.find()) {
                                matchResult = matcher.toMatchResult();
                            }
                        }
                        if (matchResult != null && matchResult.start() != matchResult.end()) {
                            mRegexMatches.add(new OffsettedMatchResult(offset, matchResult));
                            int start = matchResult.start();
                            int end = matchResult.end();
                            boolean matching = (start == 0) && (end == line.length());
                            mMatching.add(matching);
                            if (matching) {
                                mMatchesCount++;
                            }
                        }
                        // Adds one for the newline removed by split, so offsets stay aligned with
                        // the document.
                        offset += line.length() + 1;
                    }
                }
                if (mMatchesCount == 0) {
                    mRegexStatus.setText(Loc.translate("regex.status.nomatchesfound"));
                } else if (mMatchesCount == 1) {
                    mRegexStatus.setText(Loc.translate("regex.status.onematchfound"));
                } else {
                    mRegexStatus.setText(Loc.translate("regex.status.multiplematchesfound", mMatchesCount));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mRegexStatus.setText(e.getMessage());
        }

        updateHighlights();
    }

    /**
     * Counts examples for the status line. Whole-text mode reports one example when there is any
     * text. Line mode counts one plus the number of newlines, so "a\nb" gives 2 and empty text
     * gives 0.
     */
    private void updateExampleStatus() {
        try {
            String text = mTextPane.getDocument().getText(0, mTextPane.getDocument().getLength());
            if (mMultilineExampleSupported && mMultilineExample.isSelected()) {
                if (text == null || text.isEmpty()) {
                    mExampleStatus.setText(Loc.translate("regex.info.noexample"));
                } else {
                    mExampleStatus.setText(Loc.translate("regex.info.oneexample"));
                }
            } else {
                int count = (text == null || text.isEmpty()) ? 0 : 1;
                if (count > 0) {
                    int index = 0;
                    // indexOf returns -1 when no newline is left, which makes the assigned value 0
                    // and ends the loop; otherwise the search resumes just after the newline
                    // found.
                    while ((index = text.indexOf('\n', index) + 1) != 0) {
                        count++;
                    }
                }
                if (count == 0) {
                    mExampleStatus.setText(Loc.translate("regex.info.noexample"));
                } else if (count == 1) {
                    mExampleStatus.setText(Loc.translate("regex.info.oneexample"));
                } else {
                    mExampleStatus.setText(Loc.translate("regex.info.multipleexamples", count));
                }
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an inclusive range, end minus one. For example, a match covering 4..9 gives {4, 8}.
     */
    private int[] getFullRangeOf(MatchResult matchResult) {
        if (matchResult == null) {
            return null;
        } else {
            int start = matchResult.start();
            int end = matchResult.end() - 1;
            return new int[]{start, end};
        }
    }

    /**
     * Swaps a match for the equal instance in the current list, because updateHighlights compares
     * by identity and highlightNextMatch uses indexOf. Returns null when the list has no equal
     * entry, or when the result is null.
     */
    private MatchResult intern(MatchResult result) {
        MatchResultComparator comparator = new MatchResultComparator();
        for (MatchResult mr : mRegexMatches) {
            int compare = comparator.compare(result, mr);
            if (compare == 0) {
                return mr;
            }
        }
        return null;
    }

    /**
     * Clears and repaints every highlight from the parallel lists, telling the painter whether the
     * mode is MATCH and which entry is the highlighted match.
     */
    private void updateHighlights() {
        Highlighter highlighter = (Highlighter) mTextPane.getHighlighter();
        highlighter.removeAllHighlights();
        boolean match = mMode.equals(Mode.MATCH);
        for (int i = 0; i < mRegexMatches.size(); i++) {
            MatchResult matchResult = mRegexMatches.get(i);
            highlighter.addMatchResultHighlight(matchResult, mMatching.get(i), match, matchResult == mHighlightedMatch);
        }
    }

    /**
     * Regenerates the regex text from the pattern editor, the extraction range and the checkbox
     * flags, writes it into the regex field and recompiles. Writing the field does not go through
     * CompileRegexAction, so no undoable edit is recorded here.
     */
    private void updateRegex(boolean updatePattern) {
        if (mUpdatingPattern > 0) {
            return;
        }
        try {
            String patternText = mPatternField.getDocument().getText(0, mPatternField.getDocument().getLength());
            int start = mPatternField.getExtractionStart();
            int end = mPatternField.getExtractionEnd();
            if (start != -1 && end != -1 && start != end) {
                // Inserts the closing parenthesis first, so the start offset is still valid. For
                // example, "abcdef" with range 2..4 becomes "abcd)ef" and then "ab(cd)ef".
                StringBuilder builder = new StringBuilder(patternText);
                builder.insert(end, ")");
                builder.insert(start, "(");
                patternText = builder.toString();
            }
            String regex = BG_TRegexBuilder.getRegex(new BG_TRegexPattern(patternText, getNewlinePolicy(),
                    mExcludePattern.isSelected(), mCaseInsensitive.isSelected(), mDotAll.isSelected()));
            mRegexTextField.setText(regex);
            compileRegex(updatePattern);
            mHighlightedMatch = intern(mHighlightedMatch);
            updateHighlights();
        } catch (BadLocationException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * With nothing highlighted, it picks the first match going forward or the last going back, and
     * stays null when there are no matches. Otherwise it steps and wraps around; for example, with
     * 3 matches, forward from index 2 reaches 3, which wraps to 0.
     */
    private void highlightNextMatch(boolean forward) {
        if (mHighlightedMatch == null) {
            if (!mRegexMatches.isEmpty()) {
                if (forward) {
                    mHighlightedMatch = mRegexMatches.get(0);
                } else {
                    mHighlightedMatch = mRegexMatches.get(mRegexMatches.size() - 1);
                }
            }
        } else {
            int index = mRegexMatches.indexOf(mHighlightedMatch);
            if (forward) {
                index++;
                if (index == mRegexMatches.size()) {
                    index = 0;
                }
            } else {
                index--;
                if (index == -1) {
                    index = mRegexMatches.size() - 1;
                }
            }
            mHighlightedMatch = mRegexMatches.get(index);
        }

        List<int[]> ranges = getRangesForRegexMatch(mHighlightedMatch);
        if (!ranges.isEmpty()) {
            final int from = ranges.get(0)[0];
            final int until = ranges.get(ranges.size() - 1)[1];
            // Scrolling is deferred to a later event so it runs after the current event has
            // finished.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    BG_TTextComponentUtilities.ensureRangeIsVisible(mTextPane, from, until, true);
                }
            });
        }

        // Repaints so the dark painter moves to the newly chosen match.
        updateHighlights();
    }
}
