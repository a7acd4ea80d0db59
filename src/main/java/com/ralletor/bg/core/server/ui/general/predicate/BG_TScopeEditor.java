/*
 * Shows a row of toggle buttons, one "all" button plus one per attribute, and turns the text of an
 * attached search field into a predicate limited to the attributes the user has selected. A click
 * goes through scopeSelected, which rebuilds the scope array, notifies scope listeners, then
 * rebuilds the predicate and fires a "predicate" property change. Each edit of the search field's
 * document rebuilds the predicate as well. When the row is too narrow, layout hides trailing
 * buttons and shows an overflow label whose popup lists them. Once default attributes are set, a
 * context menu opens a modal dialog where the user ticks which attributes get buttons and serve as
 * the fallback search scope.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScopeButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSoftToggleButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBoxLayout;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Children are re-added in a fixed order by configureLayout: the all-button container, the
 * attribute containers that pass the default filter, horizontal glue, then the overflow label.
 */
public class BG_TScopeEditor extends BG_TLineBox {

    /**
     * Null whenever there is no search field, the trimmed text is empty, or the effective scope is
     * empty; otherwise it is replaced by a fresh predicate on every rebuild.
     */
    private BG_IPredicate mPredicate;
    private BG_TSearchField mSearchField;
    /**
     * mAttributes and mNames are parallel arrays, and index i of each also matches index i in
     * mButtons and mButtonContainers; scopeSelected and the overflow menu rely on that alignment.
     */
    private String[] mAttributes;
    private String[] mNames;
    /**
     * Null means every attribute gets a button and all of them are searched when nothing is
     * selected; otherwise only the listed attributes are laid out and used as the fallback scope.
     */
    private String[] mDefaultAttributes;
    /**
     * Handed unchanged to BG_TTemplateUtilities.getRelationships for each searched attribute;
     * setting it does not rebuild the current predicate.
     */
    private BG_TRelationship[] mRelationShips;
    /**
     * Keyed by attribute; a converter found here replaces the default quoted CONTAINS comparison
     * for that attribute.
     */
    private Map<String, BG_ITokenConverter> mConverters;
    /**
     * An empty array stands for the all button being selected; otherwise it holds the selected
     * attributes in attribute order.
     */
    private String[] mScope;
    private JToggleButton mAllButton;
    private JComponent mAllButtonContainer;
    private List<JToggleButton> mButtons = new ArrayList<JToggleButton>();
    /**
     * One container per button, same index; the overflow logic shows and hides these containers,
     * not the buttons inside them.
     */
    private List<JComponent> mButtonContainers = new ArrayList<JComponent>();
    private JLabel mOverflowMenuLabel;
    /**
     * Pixels, used as each container's left empty border and counted once in getMinimumSize.
     */
    private int mButtonGap = 2;
    private ButtonClickedHandler mButtonClickedHandler;
    private SearchStringChangeHandler mSearchStringChangeHandler;
    private EventListenerList mEventListenerList;

    static {

        // Registers the translation database once per class load, before any constructor calls
        // Loc.translate.
        Loc.addDatabase("predicate");
    }

    /**
     * Both arrays must have the same length or an IllegalArgumentException is thrown before any
     * component is built; they are stored as given, not copied.
     */
    public BG_TScopeEditor(String[] theAttributes, String[] theNames) {

        super();
        if (theAttributes.length != theNames.length) {
            throw new IllegalArgumentException("The number of attributes should be the same as the number of names");
        }
        mEventListenerList = new EventListenerList();
        mAttributes = theAttributes;
        mNames = theNames;
        mScope = new String[0];
        mConverters = new HashMap<String, BG_ITokenConverter>();
        mAllButton = new ScopeButton(Loc.translate("predicate.scopebutton.ALL"));
        mAllButton.setInheritsPopupMenu(true);
        // On macOS the button is added directly; elsewhere it sits in a non-floating rollover
        // toolbar so it gets toolbar button styling.
        if (BG_TSystem.MAC_OS_X) {
            mAllButtonContainer = mAllButton;
        } else {
            ToolBarContainer toolbar = new ToolBarContainer();
            toolbar.add(mAllButton);
            mAllButtonContainer = toolbar;
        }
        // Buttons and containers are created in name order, which keeps them aligned with
        // mAttributes by index.
        for (String name : mNames) {
            JToggleButton button = new ScopeButton(name);
            button.setInheritsPopupMenu(true);
            mButtons.add(button);
            if (BG_TSystem.MAC_OS_X) {
                // The panel's left empty border supplies the gap between neighbouring buttons,
                // matching the toolbar border used on other platforms.
                JPanel panel = new JPanel();
                panel.setInheritsPopupMenu(true);
                panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
                panel.setOpaque(false);
                panel.setBorder(new EmptyBorder(0, mButtonGap, 0, 0));
                panel.add(button);
                mButtonContainers.add(panel);
            } else {
                ToolBarContainer toolbar = new ToolBarContainer();
                toolbar.setBorder(new EmptyBorder(0, mButtonGap, 0, 0));
                toolbar.add(button);
                mButtonContainers.add(toolbar);
            }
        }
        // Right padding of 4 pixels is added only off macOS; the label starts visible, and
        // updateVisibleScopeButtons decides its visibility on each layout.
        mOverflowMenuLabel = new JLabel(BG_TImageIcon.LoadImageFor("overflow_menu_button"));
        mOverflowMenuLabel.setInheritsPopupMenu(true);
        mOverflowMenuLabel.addMouseListener(new OverflowMenuButtonClickedHandler());
        if (BG_TSystem.MAC_OS_X) {
            mOverflowMenuLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
        } else {
            mOverflowMenuLabel.setBorder(new EmptyBorder(0, 0, 0, 4));
        }
        configureLayout();
        // The all button starts selected, matching the empty initial mScope; the action listeners
        // are attached only afterwards.
        mAllButton.setSelected(true);
        mSearchStringChangeHandler = new SearchStringChangeHandler();
        mButtonClickedHandler = new ButtonClickedHandler();
        mAllButton.addActionListener(mButtonClickedHandler);
        for (JToggleButton button : mButtons) {
            button.addActionListener(mButtonClickedHandler);
        }
    }

    /**
     * Takes effect only at the next predicate rebuild, triggered by a click or a search text edit.
     */
    public void setRelationships(BG_TRelationship[] theRelationships) {

        mRelationShips = theRelationships;
    }

    /**
     * Passing an array equal element by element to the current one returns early, so the layout
     * and popup menu are not rebuilt. Null removes the customize menu; a non-null array installs
     * it. The predicate is not rebuilt here.
     */
    public void setDefaultAttributes(String[] theDefaultAttributes) {

        if (Objects.deepEquals(mDefaultAttributes, theDefaultAttributes)) {
            return;
        }
        mDefaultAttributes = theDefaultAttributes;
        configureLayout();
        if (mDefaultAttributes != null) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new CustomizeFavoritesAction());
            setComponentPopupMenu(menu);
        } else {
            setComponentPopupMenu(null);
        }
    }

    /**
     * One converter per attribute name; a later call for the same name replaces the earlier one.
     */
    public void setTokenConverter(String theName, BG_ITokenConverter theConverter) {

        mConverters.put(theName, theConverter);
    }

    /**
     * Moves the shared document listener from the old field to the new one, so only one field
     * drives predicate rebuilds; null just detaches. The predicate is not recomputed until the
     * next edit or click.
     */
    public void setSearchField(BG_TSearchField theSearchField) {

        if (mSearchField != null) {
            mSearchField.getDocument().removeDocumentListener(mSearchStringChangeHandler);
        }
        if (theSearchField != null) {
            theSearchField.getDocument().addDocumentListener(mSearchStringChangeHandler);
        }
        mSearchField = theSearchField;
    }

    public BG_IPredicate getPredicate() {

        return mPredicate;
    }

    public String[] getAttributes() {

        return mAttributes;
    }

    public String[] getDefaultAttributes() {

        return mDefaultAttributes;
    }

    public String[] getNames() {

        return mNames;
    }

    /**
     * Returns the internal array, which is empty while the all button is selected.
     */
    public String[] getScope() {

        return mScope;
    }

    public void addScopeListener(BG_IScopeListener theScopeListener) {

        mEventListenerList.add(BG_IScopeListener.class, theScopeListener);
    }

    public void removeScopeListener(BG_IScopeListener theScopeListener) {

        mEventListenerList.remove(BG_IScopeListener.class, theScopeListener);
    }

    /**
     * Visibility is settled first so that super.layout() lays out the row with the overflow
     * decision already made for the current width.
     */
    @Override
    public void layout() {

        updateVisibleScopeButtons();
        super.layout();
    }

    /**
     * Only the height comes from the preferred size; the width fits just the all button, one gap
     * and the overflow label. Example: insets 2 and 2, all button 40, gap 2, label 12 give a width
     * of 58.
     */
    @Override
    public Dimension getMinimumSize() {

        Dimension min = getPreferredSize();
        Insets insets = getInsets();
        min.width = insets.left + mAllButton.getPreferredSize().width + mButtonGap + mOverflowMenuLabel.getPreferredSize().width + insets.right;
        return min;
    }

    /**
     * Lets the row stretch to any width while keeping its preferred height.
     */
    @Override
    public Dimension getMaximumSize() {

        Dimension max = getPreferredSize();
        max.width = Integer.MAX_VALUE;
        return max;
    }

    /**
     * EventListenerList stores class and listener pairs in a flat array, so the loop steps by two
     * from the end and notifies the most recently added listener first.
     */
    protected void fireScopeEvent(BG_TScopeEvent theScopeEvent) {

        Object[] listeners = mEventListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == BG_IScopeListener.class) {
                ((BG_IScopeListener)listeners[i + 1]).scopeUpdate(theScopeEvent);
            }
        }
    }

    /**
     * Rebuilds the child list from scratch. Containers are matched to attributes by index, and
     * with default attributes set only the listed ones are added; the glue pushes the overflow
     * label to the right edge.
     */
    private void configureLayout() {

        removeAll();
        add(mAllButtonContainer);
        int index = 0;
        for (String attribute : mAttributes) {
            JComponent container = mButtonContainers.get(index);
            if (mDefaultAttributes == null || Arrays.asList(mDefaultAttributes).contains(attribute)) {
                add(container);
            }
            ++index;
        }
        add(Box.createHorizontalGlue());
        add(mOverflowMenuLabel);
        revalidate();
        repaint();
    }

    /**
     * Swing's firePropertyChange drops the event when the old and new values are both non-null and
     * equal.
     */
    private void updatePredicate() {

        BG_IPredicate oldPredicate = mPredicate;

        mPredicate = createPredicate();
        firePropertyChange("predicate", oldPredicate, mPredicate);
    }

    /**
     * Runs on every layout and compares the current width with the preferred width after each
     * visibility change, so each step sees the effect of the previous one.
     */
    private void updateVisibleScopeButtons() {

        int width = getSize().width;
        // With the overflow label showing, try to reveal hidden buttons if there is room, or hide
        // more if there is not.
        if (mOverflowMenuLabel.isVisible()) {
            // Reveals hidden containers from the front one at a time; the first one that pushes
            // the preferred width past the width is hidden again and the loop stops.
            if (width >= getPreferredSize().width) {
                for (int i = 0; i < mButtonContainers.size(); i++) {
                    JComponent buttonContainer = mButtonContainers.get(i);
                    if (!buttonContainer.isVisible()) {
                        buttonContainer.setVisible(true);
                        if (width < getPreferredSize().width) {
                            buttonContainer.setVisible(false);
                            break;
                        }
                    }
                }
                // The label can go once the last container is visible. If only the last is still
                // hidden, it is swapped in when the width covers the preferred width minus the
                // label plus that container. Example: preferred 290 with a 20-pixel label and a
                // 25-pixel last container gives 295, so a width of 300 swaps them.
                if (!mButtonContainers.isEmpty()) {
                    JComponent last = mButtonContainers.get(mButtonContainers.size() - 1);
                    if (last.isVisible()) {
                        mOverflowMenuLabel.setVisible(false);
                    } else if (mButtonContainers.size() == 1 || (mButtonContainers.size() >= 2 && mButtonContainers.get(mButtonContainers.size() - 2).isVisible())) {
                        if (width >= getPreferredSize().width - mOverflowMenuLabel.getPreferredSize().width + last.getPreferredSize().width) {
                            last.setVisible(true);
                            mOverflowMenuLabel.setVisible(false);
                        }
                    }
                }
            } else {
                // Too narrow even with the label: hide visible containers from the end until the
                // preferred width fits.
                for (int i = mButtonContainers.size() - 1; i >= 0; i--) {
                    JComponent buttonContainer = mButtonContainers.get(i);
                    if (buttonContainer.isVisible()) {
                        buttonContainer.setVisible(false);
                        if (width >= getPreferredSize().width) {
                            break;
                        }
                    }
                }
            }
        } else if (width < getPreferredSize().width) {
            // First overflow: show the label, then hide containers from the end until the row
            // fits; hiding one that is already hidden changes nothing.
            mOverflowMenuLabel.setVisible(true);
            for (int i = mButtonContainers.size() - 1; i >= 0; i--) {
                JComponent buttonContainer = mButtonContainers.get(i);
                buttonContainer.setVisible(false);
                if (width >= getPreferredSize().width) {
                    break;
                }
            }
        }
    }

    /**
     * Applies the dialog's choice as the new defaults, then reselects the all button so the scope
     * resets to empty and the predicate is rebuilt over the new defaults.
     */
    private void scopeCustomized(String[] theScope) {

        setDefaultAttributes(theScope);
        scopeSelected(mAllButton, 0);
    }

    /**
     * Called with the all button, an attribute button, or a button toggled by the overflow menu,
     * and the modifiers of the triggering action event.
     */
    private void scopeSelected(Object theScopeButton, int theModifiers) {

        if (theScopeButton == mAllButton) {
            for (JToggleButton button : mButtons) {
                button.setSelected(false);
            }
            mAllButton.setSelected(true);
        } else {
            // A left click with the menu shortcut key held is a multi-select toggle: the button
            // has already flipped itself. If that left no attribute button selected, this one is
            // reselected so the scope never ends up empty. Example: shortcut-clicking the only
            // selected button keeps it selected.
            if (theModifiers == (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.BUTTON1_MASK)) {
                boolean hasSelectedButton = false;
                for (JToggleButton button : mButtons) {
                    if (button.isSelected()) {
                        hasSelectedButton = true;
                        break;
                    }
                }
                if (!hasSelectedButton) {
                    ((JToggleButton)theScopeButton).setSelected(true);
                }
            } else {
                // A plain click makes the clicked button the only selected one.
                for (JToggleButton button : mButtons) {
                    if (theScopeButton == button) {
                        continue;
                    }
                    button.setSelected(false);
                }
                ((JToggleButton)theScopeButton).setSelected(true);
            }
            // Any attribute selection clears the all button, even in the multi-select case.
            mAllButton.setSelected(false);
        }
        if (mAllButton.isSelected()) {
            mScope = new String[0];
        } else {
            // The scope follows attribute order, not click order, because it scans the buttons by
            // index against mAttributes.
            List<String> scope = new ArrayList<String>(1);
            for (int i = 0; i < mAttributes.length; i++) {
                if (mButtons.get(i).isSelected()) {
                    scope.add(mAttributes[i]);
                }
            }
            mScope = new String[scope.size()];
            scope.toArray(mScope);
        }
        // The scope event fires before the rebuild, so a scope listener calling getPredicate still
        // gets the previous predicate.
        fireScopeEvent(new BG_TScopeEvent(this, mScope));
        updatePredicate();
    }

    /**
     * Returns null when there is no field, the trimmed text is empty, or the scope is still empty
     * after falling back from the selection to the defaults and then to all attributes.
     */
    private BG_IPredicate createPredicate() {

        BG_IPredicate result;

        if (mSearchField == null) {
            return null;
        }
        String searchString = mSearchField.getText();
        if (searchString == null) {
            return null;
        }
        searchString = searchString.trim();
        if (searchString.length() == 0) {
            return null;
        }
        String[] scope = getScope();
        if (scope.length == 0) {
            scope = getDefaultAttributes();
            if (scope == null) {
                scope = getAttributes();
            }
        }
        if (scope.length == 0) {
            return null;
        }
        // split2 yields groups of tokens. The result is an OR over groups, each an AND over its
        // tokens, each an OR across the scope attributes. Example: [[x,y],[z]] over A and B gives
        // ((A~x OR B~x) AND (A~y OR B~y)) OR (A~z OR B~z).
        ArrayList<ArrayList<String>> tokens = BG_TStringRule.split2(searchString);
        BG_IPredicate[] orPredicates = new BG_IPredicate[tokens.size()];
        for (int orStatementIndex = 0; orStatementIndex < tokens.size(); orStatementIndex++) {
            ArrayList<String> andTokens = tokens.get(orStatementIndex);
            BG_IPredicate[] andPredicates = new BG_IPredicate[andTokens.size()];
            for (int i = 0; i < andTokens.size(); i++) {
                String andToken = andTokens.get(i);
                // The token is wrapped in double quotes before it goes into the CONTAINS rule; one
                // rule is shared by every attribute without a converter for this token.
                BG_TStringRule rule = new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, "\"" + andToken + "\"");
                BG_IPredicate[] scopePredicates = new BG_IPredicate[scope.length];
                for (int j = 0; j < scope.length; j++) {
                    String name = scope[j];
                    BG_ITokenConverter converter = mConverters.get(name);
                    BG_IPredicate converterPredicate;
                    if (converter != null) {
                        converterPredicate = converter.createPredicate(name, andToken);
                    } else {
                        converterPredicate = new BG_TComparisonPredicate(name, rule);
                    }
                    // Each per-attribute predicate is then wrapped by the relationship chain for
                    // that attribute, if there is one.
                    scopePredicates[j] = createPredicate(name, converterPredicate);
                }
                // The OR across attributes is built even when the scope holds a single attribute;
                // only the AND and outer OR levels are unwrapped when they have one element.
                andPredicates[i] = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, scopePredicates);
            }
            if (andPredicates.length == 1) {
                orPredicates[orStatementIndex] = andPredicates[0];
            } else {
                orPredicates[orStatementIndex] = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, andPredicates);
            }
        }
        if (orPredicates.length == 1) {
            result = orPredicates[0];
        } else {
            result = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, orPredicates);
        }
        return result;
    }

    /**
     * Builds from the innermost link outward: the last relationship wraps the given predicate, and
     * each earlier one wraps the previous result. Example: chain [r0, r1] gives EXISTS(r0.child,
     * EXISTS(r1.child, p)). A null or empty chain returns the predicate unchanged.
     */
    private BG_IPredicate createPredicate(String theName, BG_IPredicate thePredicate) {

        BG_IPredicate result;

        BG_TRelationship[] chain = BG_TTemplateUtilities.getRelationships(theName, mRelationShips);
        if (chain == null || chain.length == 0) {
            result = thePredicate;
        } else {
            BG_TExistsPredicate existsPredicate = null;
            for (int n = chain.length - 1; n >= 0; n--) {
                if (n == chain.length - 1) {
                    existsPredicate = new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, chain[n].getChild(), thePredicate);
                } else {
                    existsPredicate = new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, chain[n].getChild(), existsPredicate);
                }
            }
            result = existsPredicate;
        }
        return result;
    }

    /**
     * This action is only installed while mDefaultAttributes is non-null, and the dialog builds
     * its starting set from that array.
     */
    private class CustomizeFavoritesAction extends AbstractAction {

        public CustomizeFavoritesAction() {

            putValue(Action.NAME, Loc.translate("predicate.menuitem.CUSTOMIZE_SCOPE"));
        }

        @Override
        public void actionPerformed(ActionEvent theActionEvent) {

            Window owner = SwingUtilities.getWindowAncestor(BG_TScopeEditor.this);
            FavoritesEditDialog dialog = new FavoritesEditDialog(owner, mAttributes, mNames, mDefaultAttributes);

            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            // Only the yes option applies the change. The set is a HashSet, so the new default
            // array has no set order, but configureLayout places buttons in attribute order
            // anyway.
            if (dialog.getOption().equals(BG_TOptionPane.Option.YES)) {
                Set<String> scope = dialog.getFavorites();
                String[] scopeArray = new String[scope.size()];
                scope.toArray(scopeArray);
                scopeCustomized(scopeArray);
            }
        }
    }

    /**
     * Swing calls updateUI on construction and on look-and-feel changes, so the platform UI is
     * reapplied each time.
     */
    private class ScopeButton extends JToggleButton {

        public ScopeButton(String theName) {

            super(theName);
        }

        @Override
        public void updateUI() {

            if (BG_TSystem.MAC_OS_X) {
                // The macOS path keeps the default focus painting; the other two paths turn it
                // off.
                setUI(new BG_TScopeButtonUI());
            } else if (BG_TTheme.WINDOWS_7) {
                setUI(new BG_TSoftToggleButtonUI());
                setFocusPainted(false);
            } else {
                super.updateUI();
                setFocusPainted(false);
            }
        }
    }

    private class ButtonClickedHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent theActionEvent) {

            // Forwards the clicked button and its modifiers, which scopeSelected uses to tell
            // plain clicks from shortcut-key clicks.
            scopeSelected(theActionEvent.getSource(), theActionEvent.getModifiers());
        }
    }

    /**
     * Every insert, removal or attribute change in the search field rebuilds the predicate, so it
     * updates on each keystroke.
     */
    private class SearchStringChangeHandler implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent theDocumentEvent) {

            update();
        }

        @Override
        public void removeUpdate(DocumentEvent theDocumentEvent) {

            update();
        }

        @Override
        public void changedUpdate(DocumentEvent theDocumentEvent) {

            update();
        }

        private void update() {

            updatePredicate();
        }
    }

    private class OverflowMenuButtonClickedHandler extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent theMouseEvent) {

            // A new menu is built on each press and shown at the label's right edge, level with
            // its top.
            OverflowMenu menu = new OverflowMenu();
            int x = mOverflowMenuLabel.getWidth();
            menu.show(mOverflowMenuLabel, x, 0);
        }
    }

    private class OverflowMenu extends JPopupMenu {

        @Override
        public void show(Component theInvoker, int theX, int theY) {

            // Rebuilt on every show with an item only for each container currently hidden, checked
            // when its button is selected, so the menu always matches the latest overflow state.
            removeAll();
            for (int i = 0; i < mNames.length; i++) {
                if (!mButtonContainers.get(i).isVisible()) {
                    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(mNames[i]);
                    menuItem.setAction(new ScopeAction(i));
                    if (mButtons.get(i).isSelected()) {
                        menuItem.setSelected(true);
                    }
                    add(menuItem);
                }
            }
            super.show(theInvoker, theX, theY);
        }
    }

    /**
     * A menu item does not toggle the button, so the action flips it by hand before calling
     * scopeSelected. On the plain-click path scopeSelected selects the button either way; on the
     * multi-select path the flip is what adds or removes it.
     */
    private class ScopeAction extends AbstractAction {

        private int mIndex;

        public ScopeAction(int theIndex) {

            super(mNames[theIndex]);
            mIndex = theIndex;
        }

        @Override
        public void actionPerformed(ActionEvent theActionEvent) {

            JToggleButton button = mButtons.get(mIndex);
            button.setSelected(!button.isSelected());
            scopeSelected(button, theActionEvent.getModifiers());
        }
    }

    /**
     * Wraps a scope button off macOS; the baseline comes from BG_TLineBoxLayout when that layout
     * is in place, so the buttons align with neighbouring text.
     */
    private static class ToolBarContainer extends JToolBar {

        public ToolBarContainer() {

            setLayout(new BG_TLineBoxLayout());
            setOpaque(false);
            setInheritsPopupMenu(true);
            setRollover(true);
            setFloatable(false);
        }

        @Override
        public int getBaseline(int theWidth, int theHeight) {

            LayoutManager layout = getLayout();
            if (layout instanceof BG_TLineBoxLayout) {
                return ((BG_TLineBoxLayout)layout).getBaseline(this, theWidth, theHeight);
            } else {
                return super.getBaseline(theWidth, theHeight);
            }
        }
    }

    /**
     * Maps a table row to whether its attribute key is in the given set. The set is the dialog's
     * own favorites set, so ticking a checkbox changes what getFavorites returns.
     */
    private static class FavoriteBooleanConverter implements BG_IBooleanConverter<BG_TLocalizedValue<String>> {

        private Set<String> mFavortites;

        public FavoriteBooleanConverter(Set<String> theFavorites) {

            mFavortites = theFavorites;
        }

        @Override
        public Boolean getBoolean(BG_TLocalizedValue<String> _theObject) {

            // A null row gives a null Boolean rather than false.
            if (_theObject == null) {
                return null;
            } else {
                return mFavortites.contains(_theObject.get());
            }
        }

        @Override
        public void setBoolean(BG_TLocalizedValue<String> _theObject, Boolean _theBoolean) {

            // Adds or removes the row's key; the Boolean is unboxed, so it must not be null.
            if (_theBoolean) {
                mFavortites.add(_theObject.get());
            } else {
                mFavortites.remove(_theObject.get());
            }
        }
    }

    /**
     * Modal, so setVisible returns only after the dialog closes. The caller reads getFavorites
     * only on yes, so cancelling leaves the editor unchanged.
     */
    private static class FavoritesEditDialog extends BG_TOptionDialog {

        private BG_TSearchField mSearchField;
        private BG_TListTable<BG_TLocalizedValue<String>> mAttributesTable;
        private Set<String> mFavorites;

        public FavoritesEditDialog(Window theOwner, String[] theAttributes, String[] theNames, String[] theFavorites) {

            super(theOwner);
            setModal(true);
            // Copied into a HashSet, so checkbox edits never touch the caller's array and
            // duplicate keys collapse to one.
            mFavorites = new HashSet<String>(Arrays.asList(theFavorites));
            initialize(theAttributes, theNames);
        }

        public Set<String> getFavorites() {

            return mFavorites;
        }

        private void initialize(String[] theAttributes, String[] theNames) {

            mSearchField = new BG_TSearchField();

            Box predicateBox = Box.createHorizontalBox();
            predicateBox.add(new JLabel(Loc.translate("predicate.label.SELECT_DEFAULT_SEARCH_ATTRIBUTES")));
            predicateBox.add(Box.createHorizontalStrut(20));
            predicateBox.add(Box.createHorizontalGlue());
            predicateBox.add(mSearchField);

            // Pairs each attribute key with its display name; the key is what the favorites set
            // stores, and the name is what is shown and filtered on.
            List<BG_TLocalizedValue<String>> localizedAttributes = new ArrayList<BG_TLocalizedValue<String>>(theAttributes.length);
            for (int i = 0; i < theAttributes.length; i++) {
                localizedAttributes.add(new BG_TLocalizedValue<String>(theAttributes[i], theNames[i]));
            }
            AttributesTableModel model = new AttributesTableModel(localizedAttributes);
            mAttributesTable = new BG_TListTable<BG_TLocalizedValue<String>>(model);

            mAttributesTable.setColumnCount(2);
            mAttributesTable.selectColumnHeader(0);
            mAttributesTable.setRowHeight(mAttributesTable.getRowHeight() + 2);
            mAttributesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            //Name column
            TableColumn nameColumn = mAttributesTable.getColumnModel().getColumn(0);
            nameColumn.setCellRenderer(new BG_TTextTableRenderer<BG_TLocalizedValue<String>>(new NameFormatter()));
            nameColumn.setHeaderValue(Loc.translate("predicate.header.ATTRIBUTE"));
            nameColumn.setPreferredWidth(100);

            //Favorites column
            if (mFavorites != null) {
                FavoriteBooleanConverter favoriteConverter = new FavoriteBooleanConverter(mFavorites);
                TableColumn favoriteColumn = mAttributesTable.getColumnModel().getColumn(1);
                favoriteColumn.setCellRenderer(new BG_TCheckBoxTableCellRenderer<BG_TLocalizedValue<String>>(favoriteConverter));
                favoriteColumn.setCellEditor(new BG_TCheckBoxCellEditor<BG_TLocalizedValue<String>>(favoriteConverter));
                favoriteColumn.setHeaderValue(Loc.translate("predicate.header.DEFAULT"));
                // The checkbox column is fixed at its preferred width so the name column takes all
                // the extra space.
                int columnWidth = mAttributesTable.getPreferredColumnWidth(1);
                favoriteColumn.setMinWidth(columnWidth);
                favoriteColumn.setPreferredWidth(columnWidth);
                favoriteColumn.setMaxWidth(columnWidth);
            }

            for (int i = 0; i < mAttributesTable.getColumnCount(); i++) {
                mAttributesTable.setSortable(i, false);
            }
            // The viewport is 570 pixels wide and 16 rows tall at the enlarged row height.
            mAttributesTable.setPreferredScrollableViewportSize(new Dimension(570, 16 * mAttributesTable.getRowHeight()));

            JPanel contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout(0, 10));
            contentPanel.add(predicateBox, BorderLayout.PAGE_START);
            contentPanel.add(new BG_TScrollPane(mAttributesTable), BorderLayout.CENTER);

            setContent(contentPanel);

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            pack();
            setLocationRelativeTo(null);

            // This listener is the dialog's own inner handler, not the editor's; it filters the
            // table rows and does not touch any predicate.
            mSearchField.getDocument().addDocumentListener(new SearchStringChangeHandler());

            //avoid default 'press enter to start edit' behavior
            mAttributesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
        }

        private class SearchStringChangeHandler implements DocumentListener {

            @Override
            public void insertUpdate(DocumentEvent theDocumentEvent) {

                update();
            }

            @Override
            public void removeUpdate(DocumentEvent theDocumentEvent) {

                update();
            }

            @Override
            public void changedUpdate(DocumentEvent theDocumentEvent) {

                update();
            }

            private void update() {

                // Empty text removes the filter; any other text installs a new filter built from
                // the raw, untrimmed text.
                if (mSearchField.getText().length() == 0) {
                    mAttributesTable.setFilter(null);
                } else {
                    mAttributesTable.setFilter(new ScopeAttributeFilter(mSearchField.getText()));
                }
            }
        }

        /**
         * Matches rows by display name with a CONTAINS rule; when the rule cannot evaluate the
         * search text, it includes every row.
         */
        private class ScopeAttributeFilter implements BG_IFilter<BG_TLocalizedValue<String>> {

            private BG_TStringRule mStringRule;

            public ScopeAttributeFilter(String theSearchString) {

                mStringRule = new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, theSearchString);
                if (!mStringRule.canEvaluate()) {
                    mStringRule = null;
                }
            }

            @Override
            public boolean include(BG_TLocalizedValue<String> theObject) {

                boolean result;

                if (mStringRule == null) {
                    result = true;
                } else {
                    if (mStringRule.evaluate(theObject.getText())) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
                return result;
            }
        }

        /**
         * One row per attribute, and every cell returns the row's localized value whatever the
         * column; the renderers decide what to show.
         */
        private class AttributesTableModel extends AbstractTableModel {

            private List<BG_TLocalizedValue<String>> mLocalizedAttributes;

            public AttributesTableModel(List<BG_TLocalizedValue<String>> theLocalizedAttributes) {

                mLocalizedAttributes = theLocalizedAttributes;
            }

            @Override
            public int getRowCount() {

                return mLocalizedAttributes.size();
            }

            @Override
            public int getColumnCount() {

                return 1;
            }

            @Override
            public Object getValueAt(int theRowIndex, int theColumnIndex) {

                return mLocalizedAttributes.get(theRowIndex);
            }
        }

        /**
         * Shows the display name rather than the attribute key.
         */
        private class NameFormatter implements BG_IFormatter<BG_TLocalizedValue<String>> {

            @Override
            public String getString(BG_TLocalizedValue<String> _theObject) {

                return _theObject.getText();
            }
        }
    }
}
