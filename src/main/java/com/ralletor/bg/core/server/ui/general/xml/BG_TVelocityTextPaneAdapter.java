package com.ralletor.bg.core.server.ui.general.xml;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.velocity.Template;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.ASTDirective;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;
import org.apache.velocity.runtime.parser.node.SimpleNode;

//******************************** BG_TVelocityTextPaneAdapter ************************************
/**
 * A {@link JTextPane} adapter that assists in creating and manipulating its children view
 * components representing Apache Velocity tokens (i.e. variables, and foreach loops).
 * <p/>
 * Note: The adapter should be used once with one {@link JTextPane}. To use it with another
 * {@link JTextPane} the adapter should be reinstalled.
 */
public class BG_TVelocityTextPaneAdapter
{
    //***************************** Variables ***************************************************
    private static final Color VELOCITY_COLOR = new Color(9, 147, 201);
    private JTextPane mTextPane; // the installed text pane
    private StyledDocument mStyledDocument;

    /**
     * A list with all the <code>Variable</code>s in the text pane.
     */
    private List<Variable> mVariables;

    /**
     * A set with all the registered variable names.
     */
    private Set<String> mRegisteredVariables;

    /**
     * A map containing complete variable name - variable display name pairs.
     */
    private Map<String, String> mRegisteredDisplayNames;

    /**
     * A list with all the <code>Token</code>s in the text pane.
     */
    private List<Token> mTokens;

    /**
     * A set with all the registered tokens.
     */
    private Set<Token> mRegisteredTokens;

    private RuntimeInstance mVelocityInstance;
    /**
     * null for the root adapter; set for the adapters created for repeating contents.
     */
    private BG_TVelocityTextPaneAdapter mParent;
    private ComponentFactory mComponentFactory;
    private ModelTextProvider mModelTextProvider;
    private CaretHandler mCaretHandler;
    private DocumentHandler mDocumentHandler;
    private MouseHandler mMouseHandler;
    private FocusHandler mFocusHandler;
    private AncestorHandler mAncestorHandler;

    /**
     * True while an update is queued; see updateVariablesLater.
     */
    private boolean mVariableUpdatePending = false;
    private EventListenerList mListenerList;

    //***************************** Constructor *************************************************

    /**
     * Creates a new adapter.
     */
    public BG_TVelocityTextPaneAdapter()
    {
        mVariables = new ArrayList<Variable>();
        mRegisteredVariables = new HashSet<String>();
        mRegisteredDisplayNames = new HashMap<String, String>();
        mTokens = new ArrayList<Token>();
        mRegisteredTokens = new HashSet<Token>();

        // Each adapter has its own Velocity runtime; it is used only to parse the document text.
        mVelocityInstance = new RuntimeInstance();
        mVelocityInstance.init();

        mComponentFactory = new DefaultComponentFactory();

        mCaretHandler = new CaretHandler();
        mDocumentHandler = new DocumentHandler();
        mMouseHandler = new MouseHandler();
        mFocusHandler = new FocusHandler();
        mAncestorHandler = new AncestorHandler();

        mListenerList = new EventListenerList();
    }

    //***************************** Methods *****************************************************

    /**
     * Installs the adapter to the specified text pane.
     *
     * @param inTextPane The text pane to install the adapter for.
     */
    public void install(JTextPane inTextPane)
    {
        // Uninstalling first means installing twice never doubles the listeners.
        uninstall();

        mTextPane = inTextPane;

        // Install a Lockable viewport.
        final boolean lockable = installLockableViewport();

        mStyledDocument = mTextPane.getStyledDocument();

        mTextPane.getCaret().addChangeListener(mCaretHandler);
        mStyledDocument.addDocumentListener(mDocumentHandler);
        mTextPane.addMouseListener(mMouseHandler);
        mTextPane.addFocusListener(mFocusHandler);

        // Not Lockable, so install ancestor listeners to install a Lockable later.
        if (!lockable)
        {
            // As long as the pane has no scroll pane ancestor, no lockable viewport can be
            // installed. This listener tries again each time the pane gains an ancestor, and it
            // stays registered afterwards.
            mTextPane.addAncestorListener(mAncestorHandler);
        }

        // Nested lookups find this adapter through this property.
        mTextPane.putClientProperty("velocityAdapter", this);
    }

    /**
     * Uninstalls the adapter from its text pane.
     */
    public void uninstall()
    {
        // Registrations and display names are kept, so a reinstalled adapter still has them. The
        // document text is left as it is.
        if (mTextPane != null)
        {
            mTextPane.getCaret().removeChangeListener(mCaretHandler);
            mTextPane.removeMouseListener(mMouseHandler);
            mTextPane.removeFocusListener(mFocusHandler);
            mTextPane.removeAncestorListener(mAncestorHandler);
            mTextPane.putClientProperty("velocityAdapter", null);
            mTextPane = null;
        }

        if (mStyledDocument != null)
        {
            mStyledDocument.removeDocumentListener(mDocumentHandler);
            mStyledDocument = null;
        }

        mVariables.clear();
        mTokens.clear();
    }

    /**
     * Sets the factory that should be used for creating components for the text pane.
     *
     * @param inComponentFactory The component factory to use.
     */
    public void setComponentFactory(ComponentFactory inComponentFactory)
    {
        // null restores the default factory. Only components created afterwards use the new one.
        if (inComponentFactory == null)
        {
            mComponentFactory = new DefaultComponentFactory();
        }
        else
        {
            mComponentFactory = inComponentFactory;
        }
    }

    /**
     * Sets the model text provider.
     *
     * @param inModelTextProvider The model text provider to use.
     */
    public void setModelTextProvider(ModelTextProvider inModelTextProvider)
    {
        mModelTextProvider = inModelTextProvider;
    }

    /**
     * Adds a variable with the name <code>inName</code>.
     *
     * @param inName    The name of the variable that should be added.
     * @param inOffset  The offset where the variable should be added in the text pane.
     * @throws BadLocationException If <code>inOffset</code> is not a valid
     *                              location in the text pane.
     */
    public void addVariable(String inName, int inOffset) throws BadLocationException
    {
        addVariable(inName, inName, inOffset);
    }

    /**
     * Adds a variable with the name <code>inName</code> and a display name
     * <code>inDisplayName</code>.
     *
     * @param inName        The name of the variable that should be added.
     * @param inDisplayName The display name of the variable that should be added.
     * @param inOffset      The offset where the variable should be added in the text pane.
     * @throws BadLocationException If <code>inOffset</code> is not a valid
     *                              location in the text pane.
     */
    public void addVariable(String inName, String inDisplayName, int inOffset)
        throws BadLocationException
    {
        // Needs an installed pane: the label takes the pane's font and the text goes into its
        // document. The name is also registered, so the update scheduled by the insertion keeps
        // the variable.
        Component comp = createVariableComponent(inDisplayName);
        Style style = createVariableStyle(comp);

        Variable var = new Variable(inName, comp);

        mRegisteredVariables.add(inName);
        mRegisteredDisplayNames.put(inName, inDisplayName);
        mVariables.add(var);
        mTokens.add(var);
        mRegisteredTokens.add(var);

        mStyledDocument.insertString(inOffset, var.toModelString(), style);
    }

    /**
     * Adds repeating content for <code>inListName</code>
     *
     * @param inItemName    The item name.
     * @param inListName    The list name.
     * @param inOffset      The offset where the variable should be added in the text pane.
     * @throws BadLocationException If <code>inOffset</code> is not a valid
     *                              location in the text pane.
     */
    public void addRepeatingContent(String inItemName, String inListName, int inOffset)
        throws BadLocationException
    {
        // Starts with empty content, so the inserted text is the foreach head followed by
        // "\n#end\n". The pair is not registered here. The update scheduled by the insertion keeps
        // it as a component only if registerRepeatingContent was called for the same item and
        // list.
        Component comp = createRepeatingContentComponent(inItemName, inListName, "");
        Style style = createRepeatingContentStyle(comp);

        RepeatingContent repeatingContent = new RepeatingContent(inItemName, inListName, comp);

        mTokens.add(repeatingContent);

        mStyledDocument.insertString(inOffset, repeatingContent.toModelString(), style);
    }

    /**
     * Sets the registered variable selection.
     *
     * @param inVariableName    The unique name of the variable that should be marked as registered.
     */
    public void registerVariable(String inVariableName)
    {
        registerVariable(inVariableName, inVariableName);
    }

    /**
     * Sets the registered variable selection.
     *
     * @param inVariableName    The unique name of the variable that should be marked as registered.
     * @param inDisplayName     The variable display name.
     */
    public void registerVariable(String inVariableName, String inDisplayName)
    {
        // A reparse is scheduled when the name is new or its display name changed. Registering
        // again with the same display name schedules nothing.
        mRegisteredTokens.add(new Variable(inVariableName, null));

        final String oldDisplayName = mRegisteredDisplayNames.put(inVariableName, inDisplayName);

        if (mRegisteredVariables.add(inVariableName) || (oldDisplayName == null) ||
            !oldDisplayName.equals(inDisplayName))
        {
            updateVariablesLater();
        }
    }

    /**
     * Registers repeating content with item name <code>inItemName</code>
     * and list name <code>inListName</code>.
     *
     * @param inItemName    The item name.
     * @param inListName    The list name.
     */
    public void registerRepeatingContent(String inItemName, String inListName)
    {
        if (mRegisteredTokens.add(new RepeatingContent(inItemName, inListName, null)))
        {
            updateVariablesLater();
        }
    }

    /**
     * Remove registered variable selection.
     *
     * @param inVariableName    The unique name of the variable that should be removed from
     * the registered selection.
     */
    public void unregisterVariable(String inVariableName)
    {
        mRegisteredTokens.remove(new Variable(inVariableName, null));
        mRegisteredDisplayNames.remove(inVariableName);

        if (mRegisteredVariables.remove(inVariableName))
        {
            updateVariablesLater();
        }
    }

    /**
     * Unregister repeating content with item name <code>inItemName</code>
     * and list name <code>inListName</code>.
     *
     * @param inItemName    The item name.
     * @param inListName    The list name.
     */
    public void unregisterRepeatingContent(String inItemName, String inListName)
    {
        if (mRegisteredTokens.remove(new RepeatingContent(inItemName, inListName, null)))
        {
            updateVariablesLater();
        }
    }

    /**
     * Sets the registered variable selection.
     *
     * @param inVariableNames    A list with unique names of variables that should be marked as
     * registered.
     */
    public void registerVariables(List<String> inVariableNames)
    {
        registerVariables(inVariableNames, inVariableNames);
    }

    /**
     * Sets the registered variable selection.
     *
     * @param inVariableNames    A list with unique names of variables that should be marked as
     * registered.
     * @param inDisplayNames     A list with the display names of the variables.
     */
    public void registerVariables(List<String> inVariableNames, List<String> inDisplayNames)
    {
        // The lists are paired by position. With different sizes nothing is registered. For a
        // repeated name the last display name wins.
        if (inVariableNames.size() != inDisplayNames.size())
        {
            return;
        }

        boolean displayNameChanged = false;

        Iterator<String> iter = inDisplayNames.iterator();

        for (String name : inVariableNames)
        {
            final String displayName = iter.next();

            final String oldDisplayName = mRegisteredDisplayNames.put(name, displayName);

            if (!displayNameChanged && ((oldDisplayName == null) ||
                !oldDisplayName.equals(displayName)))
            {
                displayNameChanged = true;
            }

            mRegisteredTokens.add(new Variable(name, null));
        }

        if (mRegisteredVariables.addAll(inVariableNames) || displayNameChanged)
        {
            updateVariablesLater();
        }
    }

    /**
     * Registers repeating contents with item names <code>inItemNames</code>
     * and list names <code>inListNames</code>.
     *
     * @param inItemNames    A list with item names.
     * @param inListNames    A list with list names.
     */
    public void registerRepeatingContents(List<String> inItemNames, List<String> inListNames)
    {
        // Paired by position; with different sizes nothing is registered.
        if (inItemNames.size() != inListNames.size())
        {
            return;
        }

        List<RepeatingContent> tokens = new ArrayList<RepeatingContent>();

        for (int i = 0; i < inItemNames.size(); ++i)
        {
            tokens.add(new RepeatingContent(inItemNames.get(i), inListNames.get(i), null));
        }

        if (mRegisteredTokens.addAll(tokens))
        {
            updateVariablesLater();
        }
    }

    /**
     * Remove registered variable selection.
     *
     * @param inVariableNames    A list with unique names of variables that should be removed from
     * the registered selection.
     */
    public void unregisterVariables(List<String> inVariableNames)
    {
        // An update is scheduled only if at least one of the names was registered.
        for (String name : inVariableNames)
        {
            mRegisteredTokens.remove(new Variable(name, null));
            mRegisteredDisplayNames.remove(name);
        }

        if (mRegisteredVariables.removeAll(inVariableNames))
        {
            updateVariablesLater();
        }
    }

    /**
     * Unregisters repeating contents with item names <code>inItemNames</code>
     * and list names <code>inListNames</code>.
     *
     * @param inItemNames    A list with item names.
     * @param inListNames    A list with list names.
     */
    public void unregisterRepeatingContents(List<String> inItemNames, List<String> inListNames)
    {
        // Paired by position; with different sizes nothing is removed.
        if (inItemNames.size() != inListNames.size())
        {
            return;
        }

        List<RepeatingContent> tokens = new ArrayList<RepeatingContent>();

        for (int i = 0; i < inItemNames.size(); ++i)
        {
            tokens.add(new RepeatingContent(inItemNames.get(i), inListNames.get(i), null));
        }

        if (mRegisteredTokens.removeAll(tokens))
        {
            updateVariablesLater();
        }
    }

    /**
     * Finds the component that is placed at model offset position <code>inPosition</code>
     * in the text pane.
     *
     * @param inPosition The position.
     * @return The component if one exists; <code>null</code> otherwise.
     */
    public Component getComponent(int inPosition)
    {
        // Use array to obtain a final variable.
        final Component[] components = new Component[1];

        // Only the element at inPosition is examined. The first component found ends the search;
        // with none, null is returned.
        iterateComponents(inPosition, 1, new ComponentFound()
        {
            public boolean componentFound(Component inComponent, int inOffset, int inLength)
            {
                components[0] = inComponent;

                return false;
            }
        });

        return components[0];
    }

    /**
     * Finds the repeating content text pane that is placed at model offset position
     * <code>inPosition</code> in the text pane.
     *
     * @param inPosition The position.
     * @return The text pane if one exists; <code>null</code> otherwise.
     */
    public JTextPane getRepeatingContentTextPane(int inPosition)
    {
        // Returns null when there is no component at inPosition or when it is a variable label.
        Component comp = getComponent(inPosition);

        JComponent jcomp = (JComponent)comp;

        if (getTokenForComponent(jcomp) instanceof RepeatingContent)
        {
            return (JTextPane)jcomp.getClientProperty("repeatingContentTextPane");
        }

        return null;
    }

    /**
     * Checks if the text segment beginning at model offset position <code>inPosition</code>
     * with length <code>inLength</code> can be selected.
     *
     * @return <code>true</code> if it is possible to select; <code>false</code> otherwise.
     */
    public boolean isSelectable(final int inPosition, final int inLength)
    {
        // Offsets are in this pane's model. Tokens inside repeating contents are checked too, at
        // offsets shifted into this model. The selection is refused as soon as one token forbids
        // it.
        final boolean[] selectable = new boolean[] {true};

        // Check if any token overlaps at the beginning or end.
        iterateAllTokens(0, mStyledDocument.getLength(), new TokenFound()
        {
            public void tokenFound(Token inToken, int inOffset, int inLength_)
            {
                if (inToken instanceof RepeatingContent)
                {
                    RepeatingContent rc = (RepeatingContent)inToken;

                    // The head "#foreach ($item in $list)\n" may not be partly or wholly selected.
                    int foreachBeginLength = rc.buildForeachBegin().length();
                    int foreachEndLength = "#end".length();

                    // The end range covers the last five characters, "#end\n", from the token end
                    // minus 4 minus 1 to its last character. Example: item i, list l and content x
                    // give 27 characters. The head is at 0-19 and the end at 22-26, relative to
                    // the token.
                    if (areOverlapping(inPosition, inPosition + inLength - 1,
                        inOffset, inOffset + foreachBeginLength - 1) ||
                        areOverlapping(inPosition, inPosition + inLength - 1,
                            inOffset + inLength_ - foreachEndLength - 1, inOffset + inLength_ - 1))
                    {
                        selectable[0] = false;
                    }
                }
                else if (inToken instanceof Variable)
                {
                    // A selection touching a variable is allowed only when its display name equals
                    // its name and the selection is exactly the name inside "${" and "}". Example:
                    // for "${abc}" at 10, only offset 12 with length 3 is accepted.
                    if (areOverlapping(inPosition, inPosition + inLength - 1,
                        inOffset, inOffset + inLength_ - 1))
                    {
                        String name = ((Variable)inToken).getName();

                        // An unregistered name has no display name. The lookup then gives null,
                        // which never equals the name, so any overlap is refused.
                        if (!name.equals(mRegisteredDisplayNames.get(name)))
                        {
                            selectable[0] = false;
                        }
                        else if (inPosition - inOffset != 2 || inLength != name.length())
                        {
                            selectable[0] = false;
                        }
                    }
                }
            }
        });

        return selectable[0];
    }

    /**
     * Returns an array with the text panes of all (also nested) repeating contents
     * within the specified range.
     *
     * @param inOffset  The model offset.
     * @param inLength  The model length.
     * @return An array with all the text panes.
     */
    public JTextPane[] getAllRepeatingContentTextPanes(int inOffset, int inLength)
    {
        final List<JTextPane> textPanes = new ArrayList<JTextPane>();

        iterateAllTokens(inOffset, inLength, new TokenFound()
        {
            public void tokenFound(Token inToken, int inOffset, int inLength)
            {
                if (inToken instanceof RepeatingContent)
                {
                    textPanes.add((JTextPane)((JComponent)inToken.getComponent()).getClientProperty(
                        "repeatingContentTextPane"));
                }
            }
        });

        return textPanes.toArray(new JTextPane[textPanes.size()]);
    }

    /**
     * Only variables of this pane, not those inside repeating contents, with offsets and lengths
     * in this pane's model.
     */
    public Collection<int[]> getVariableOffsetsAndLengths()
    {
        final ArrayList<int[]> pairs = new ArrayList();

        iterateVariables(0, mStyledDocument.getLength(), new VariableFound()
        {
            public void variableFound(Variable inVariable, int inOffset, int inLength)
            {
                pairs.add(new int[] {inOffset, inLength});
            }
        });

        return pairs;
    }

    /**
     * Returns the root or the base offset. This is the offset of this adapter's text pane
     * content within the model of the root adapter.
     *
     * @return The base offset.
     */
    public int getRootOffset()
    {
        // For each level up, adds where the nested pane's content starts in the parent's model.
        // Example: a panel at 10 in the root with a 20-character head gives 30.
        int offset = 0;

        BG_TVelocityTextPaneAdapter adapter = mParent;
        JTextPane tp = mTextPane;

        while (adapter != null)
        {
            offset += adapter.getOffset(tp);

            tp = adapter.mTextPane;
            adapter = adapter.mParent;
        }

        return offset;
    }

    public JTextPane getDeepestRepeatingContentTextPane(int inPosition)
    {
        // inPosition is in this pane's model. It is moved into the nested pane's model by
        // subtracting where that content starts. The search repeats until no deeper repeating
        // content lies at the position. Returns null when there is no repeating content at
        // inPosition.
        JComponent jcomp = (JComponent)getComponent(inPosition);

        if (getTokenForComponent(jcomp) instanceof RepeatingContent)
        {
            JTextPane textPane = (JTextPane)
                jcomp.getClientProperty("repeatingContentTextPane");

            // Get the velocity text pane adapter.
            BG_TVelocityTextPaneAdapter vwtpa = (BG_TVelocityTextPaneAdapter)
                textPane.getClientProperty("velocityAdapter");

            JTextPane nextTp = vwtpa.getDeepestRepeatingContentTextPane(inPosition -
                getOffset(textPane));

            return (nextTp != null) ? nextTp : textPane;
        }

        return null;
    }

    /**
     * Returns a collection of all visual token pairs of offset and length.
     *
     * @return The collection.
     */
    public Collection<int[]> getTokenOffsetsAndLengths()
    {
        // Only tokens of this pane, not those inside repeating contents.
        final ArrayList<int[]> pairs = new ArrayList();

        iterateTokens(0, mStyledDocument.getLength(), new TokenFound()
        {
            public void tokenFound(Token inToken, int inOffset, int inLength)
            {
                pairs.add(new int[] {inOffset, inLength});
            }
        });

        return pairs;
    }

    /**
     * All occurrences, nested ones included, with offsets in this pane's model, matched by name
     * only.
     */
    public Collection<int[]> getAllVariableOffsetsAndLengths(String inName)
    {
        return getAllTokenOffsetsAndLengths(new Variable(inName, null));
    }

    public Collection<int[]> getAllRepeatingContentOffsetsAndLengths(
        String inItemName, String inListName)
    {
        return getAllTokenOffsetsAndLengths(new RepeatingContent(inItemName, inListName, null));
    }

    /**
     * Searches the whole tree from the root adapter, not only this pane.
     */
    public boolean isVariableInUse(String inName)
    {
        BG_TVelocityTextPaneAdapter currAdapter = this;

        while (currAdapter.mParent != null)
        {
            currAdapter = currAdapter.mParent;
        }

        List<Token> allTokens = currAdapter.getAllTokens();

        for (Token token : allTokens)
        {
            if (token instanceof Variable)
            {
                if (((Variable)token).getName().equals(inName))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds a variable selection listener that is notified when variable selection changes,
     * i.e. when a variable is selected or unselected.
     *
     * @param inListener The listener to add.
     */
    public void addVariableSelectionListener(BG_IVelocityVariableSelectionListener inListener)
    {
        mListenerList.add(BG_IVelocityVariableSelectionListener.class, inListener);
    }

    /**
     * Removes a variable selection listener.
     *
     * @param inListener The listener to remove.
     */
    public void removeVariableSelectionListener(BG_IVelocityVariableSelectionListener inListener)
    {
        mListenerList.remove(BG_IVelocityVariableSelectionListener.class, inListener);
    }

    /**
     * Adds a token listener that is notified when a token is added or removed.
     *
     * @param inListener The listener to add.
     */
    public void addTokenListener(BG_IVelocityTokenListener inListener)
    {
        mListenerList.add(BG_IVelocityTokenListener.class, inListener);
    }

    /**
     * Removes a token listener that is notified when a token is added or removed.
     *
     * @param inListener The listener to remove.
     */
    public void removeTokenListener(BG_IVelocityTokenListener inListener)
    {
        mListenerList.remove(BG_IVelocityTokenListener.class, inListener);
    }

    //****************************** Manipulators ***********************************************

    /**
     * Notifies all {@link BG_IVelocityVariableSelectionListener} of an event specifying the
     * list of selected variables.
     *
     * @param inSelectedVariables The list of selected variables.
     */
    protected void fireVariableSelectionChanged(String[] inSelectedVariables)
    {
        Object[] listeners = mListenerList.getListenerList();

        // EventListenerList stores class and listener pairs. Walking from the last pair notifies
        // listeners in reverse order of adding. The list is shared with nested adapters, so the
        // source is the adapter where the change happened.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == BG_IVelocityVariableSelectionListener.class)
            {
                BG_TVelocityVariableSelectionEvent event = new BG_TVelocityVariableSelectionEvent(
                    this, inSelectedVariables);

                ((BG_IVelocityVariableSelectionListener)listeners[i + 1]).valueChanged(event);
            }
        }
    }

    protected void fireTokenAdded(Token inToken)
    {
        Object[] listeners = mListenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == BG_IVelocityTokenListener.class)
            {
                BG_TVelocityTokenEvent event = new BG_TVelocityTokenEvent(
                    this, inToken.getType(), inToken.toMap());

                ((BG_IVelocityTokenListener)listeners[i + 1]).tokenAdded(event);
            }
        }
    }

    protected void fireTokenRemoved(Token inToken)
    {
        Object[] listeners = mListenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == BG_IVelocityTokenListener.class)
            {
                BG_TVelocityTokenEvent event = new BG_TVelocityTokenEvent(
                    this, inToken.getType(), inToken.toMap());

                ((BG_IVelocityTokenListener)listeners[i + 1]).tokenRemoved(event);
            }
        }
    }

    //****************************** Accessors **************************************************
    private Collection<int[]> getAllTokenOffsetsAndLengths(final Token inToken)
    {
        final ArrayList<int[]> pairs = new ArrayList();

        iterateAllTokens(0, mStyledDocument.getLength(), new TokenFound()
        {
            public void tokenFound(Token inToken_, int inOffset,int inLength)
            {
                if (inToken.equals(inToken_))
                {
                    pairs.add(new int[] {inOffset, inLength});
                }
            }
        });

        return pairs;
    }

    //***************************** Inquiries ***************************************************

    private int getOffset(JTextPane inComponent)
    {
        // Use array wrapper to obtain final value.
        final int[] offset = new int[] {-1};

        // Returns where the content of the nested pane starts in this model: the offset of the
        // panel holding it plus the foreach head length. Returns -1 when the pane belongs to no
        // repeating content of this adapter.
        final JTextPane activeTextPane = inComponent;

        iterateComponents(0, mStyledDocument.getLength(), new ComponentFound()
        {
            public boolean componentFound(Component inComponent, int inOffset, int inLength)
            {
                // The panel holding the nested pane is the token's component.
                if (inComponent == activeTextPane.getParent())
                {
                    RepeatingContent rc = (RepeatingContent)getTokenForComponent(inComponent);

                    // Found it!
                    offset[0] = inOffset + rc.buildForeachBegin().length();

                    return false;
                }

                return true;
            }
        });

        return offset[0];
    }

    //***************************** Helpers *****************************************************

    private Component createVariableComponent(String inDisplayName)
    {
        // Shows the display name in square brackets.
        JLabel label = new JLabel("[" + inDisplayName + "]");
        label.setForeground(VELOCITY_COLOR);
        label.setBackground(UIManager.getColor("TextPane.background"));
        label.setOpaque(false);

        label.setFont(mTextPane.getFont());
        FontMetrics fm = label.getFontMetrics(label.getFont());
        // Aligning at ascent over height puts the label's baseline on the text baseline. Example:
        // ascent 12 and height 15 give 0.8.
        label.setAlignmentY((float)fm.getAscent()/fm.getHeight());

        return label;
    }

    /**
     * Builds the panel standing for one repeating content: a nested text pane with its own adapter
     * in the center and the button below it. The panel is the token's component. Its client
     * properties "repeatingContentTextPane" and "repeatingContentButton" are how this class
     * reaches the pane and the button. The pane's "velocityAdapter" property reaches the nested
     * adapter.
     */
    private Component createRepeatingContentComponent(
        String inItemName, String inListName, String inModelString)
    {
        // The text pane of the repeating content.
        JTextPane textPane = mComponentFactory.createRepeatingContentTextPane(inItemName,
            inListName);

        textPane.setOpaque(false);
        // When focus leaves the nested pane, its text is written back into this adapter's model.
        textPane.addFocusListener(new RepeatingContentFocusHandler());

        // Install adapter (recursive).
        BG_TVelocityTextPaneAdapter adapter = new BG_TVelocityTextPaneAdapter();
        // The nested adapter shares the registration sets, display names and listener list by
        // reference. Registering on any level therefore applies to all levels, and listeners hear
        // events from nested adapters too. The factory and model text provider are not copied, so
        // the nested adapter starts with the default factory and no provider.
        adapter.mRegisteredVariables = mRegisteredVariables;
        adapter.mRegisteredDisplayNames = mRegisteredDisplayNames;
        adapter.mRegisteredTokens = mRegisteredTokens;
        adapter.mListenerList = mListenerList;
        adapter.mParent = this;

        // Installed before setText so that the nested document listener sees the inserted body and
        // schedules its parse.
        adapter.install(textPane);

        // Set model string to enable parsing of it.
        textPane.setText(inModelString);

        // Add a button panel.
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 1, 2));

        JButton button = mComponentFactory.createRepeatingContentButton(inItemName, inListName);

        // Each button gets its own UI instance, because the UI keeps a reference to the button it
        // was installed on.
        button.setUI(new RepeatingContentButtonUI());

        buttonPanel.add(button);

        // Add everything to a panel.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setBorder(createRepeatingContentBorder(null));
        panel.add(textPane, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.PAGE_END);
        panel.putClientProperty("repeatingContentTextPane", textPane);
        panel.putClientProperty("repeatingContentButton", button);

        return panel;
    }

    private Border createRepeatingContentBorder(Color inColor)
    {
        return BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(2, 2, 2, 2), // margin
            new RepeatingContentBorder(inColor));
    }

    private Style createVariableStyle(Component inComp)
    {
        Style parentStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        // Each token gets its own unnamed style, because the style carries the component that
        // identifies the token.
        Style style = mStyledDocument.addStyle(null, parentStyle);

        // Align in horizontal center.
        StyleConstants.setAlignment(style, 1);
        StyleConstants.setComponent(style, inComp);

        return style;
    }

    private Style createRepeatingContentStyle(Component inComp)
    {
        Style parentStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        Style style = mStyledDocument.addStyle(null, parentStyle);

        StyleConstants.setComponent(style, inComp);

        return style;
    }

    /**
     * Linear search by identity. Returns null for a null component or for one this adapter does
     * not hold.
     */
    private Variable getVariableForComponent(Component inComponent)
    {
        if (inComponent == null)
        {
            return null;
        }

        for (Variable var : mVariables)
        {
            if (var.getComponent() == inComponent)
            {
                return var;
            }
        }

        return null;
    }

    private Token getTokenForComponent(Component inComponent)
    {
        if (inComponent == null)
        {
            return null;
        }

        for (Token token : mTokens)
        {
            if (token.getComponent() == inComponent)
            {
                return token;
            }
        }

        return null;
    }

    /**
     * Checks if the text pane has a parent scroll pane and in such case installs a lockable
     * viewport.
     *
     * @return <code>true</code> if a lockable viewport was installed; <code>false</code> otherwise.
     */
    private boolean installLockableViewport()
    {
        // A lockable viewport prevents the view from scrolling while it is locked.
        boolean lockable = false;

        // The viewport is replaced only when the pane itself is the viewport's view. A pane
        // wrapped in another component gets none. True is also returned when the viewport is
        // already lockable, so repeated calls from AncestorHandler change nothing.
        JScrollPane scrollPane = (JScrollPane)
            SwingUtilities.getAncestorOfClass(JScrollPane.class, mTextPane);

        if (scrollPane != null && scrollPane.getViewport().getView() == mTextPane)
        {
            if (!(scrollPane.getViewport() instanceof LockableViewport))
            {
                // Remove the view from the old viewport first.
                scrollPane.getViewport().setView(null);

                LockableViewport viewport = new LockableViewport();
                viewport.setView(mTextPane);
                scrollPane.setViewport(viewport);
            }

            lockable = true;
        }

        return lockable;
    }

    /**
     * Unlike iterateComponents, each character element is reported on its own. A variable whose
     * element starts before inOffset is reported with its real start. Only variables of this pane
     * are found, not nested ones.
     */
    private void iterateVariables(int inOffset, int inLength, VariableFound inCallback)
    {
        int pos = inOffset;
        Element elem;

        while (pos < inOffset + inLength)
        {
            elem = mStyledDocument.getCharacterElement(pos);

            Variable var = getVariableForComponent(
                StyleConstants.getComponent(elem.getAttributes()));

            if (var != null)
            {
                inCallback.variableFound(var, elem.getStartOffset(),
                    elem.getEndOffset() - elem.getStartOffset());
            }

            pos = elem.getEndOffset();
        }
    }

    private void iterateTokens(int inOffset, int inLength, final TokenFound inCallback)
    {
        iterateComponents(inOffset, inLength, new ComponentFound()
        {
            public boolean componentFound(Component inComponent, int inOffset_, int inLength_)
            {
                // Check if this is a registered entity (either variable or repeating content).
                Token token = getTokenForComponent(inComponent);

                if (token != null)
                {
                    inCallback.tokenFound(token, inOffset_, inLength_);
                }

                return true; // continue
            }
        });
    }

    private void iterateAllTokens(int inOffset, int inLength, final TokenFound inCallback)
    {
        iterateTokens(inOffset, inLength, new TokenFoundAdapter(inCallback));
    }

    /**
     * Walks the character elements from inOffset and reports each component once. Consecutive
     * elements carrying the same component are merged into one span. The callback returns false to
     * stop. The callback may edit the document. Afterwards the span is measured again from the
     * same elements, and any growth or shrinkage is added to inLength. That way the end of the
     * scan moves with the edit, and scanning resumes after the span's current end.
     */
    private void iterateComponents(int inOffset, int inLength, ComponentFound inCallback)
    {
        int pos = inOffset;
        Element elem;

        while (pos < inOffset + inLength)
        {
            elem = mStyledDocument.getCharacterElement(pos);

            // The element after which the iteration continues.
            Element next = elem;

            Component comp = StyleConstants.getComponent(elem.getAttributes());

            if (comp != null)
            {
                int compPosition = elem.getStartOffset();

                // A component's model string can lie in several elements. They are merged here,
                // but only up to the end of the requested range.
                next = getLastComponentElement(comp, elem, inOffset + inLength);

                int compLength = next.getEndOffset() - elem.getStartOffset();

                boolean cont = inCallback.componentFound(comp, compPosition, compLength);

                if (!cont)
                {
                    return;
                }

                // The length might have changed due to document updates.
                // Therefore, adjust the end position.
                inLength += next.getEndOffset() - elem.getStartOffset() - compLength;
            }

            pos = next.getEndOffset();
        }
    }

    /**
     * Returns the last element of the run that follows inStartElement and carries the same
     * component, looking only at elements that start before inEnd. Returns inStartElement when the
     * next element differs.
     */
    private Element getLastComponentElement(Component inComponent,
        Element inStartElement, int inEnd)
    {
        Element last = inStartElement;
        int pos = inStartElement.getEndOffset();

        while (pos < inEnd)
        {
            Element current = mStyledDocument.getCharacterElement(pos);

            if (inComponent == StyleConstants.getComponent(current.getAttributes()))
            {
                last = current;
            }
            else
            {
                break;
            }

            pos = current.getEndOffset();
        }

        return last;
    }

    /**
     * Mirror of getLastComponentElement, scanning backward down to inBegin.
     */
    private Element getFirstComponentElement(Component inComponent,
        Element inStartElement, int inBegin)
    {
        Element first = inStartElement;
        int pos = inStartElement.getStartOffset() -  1;

        while (pos >= inBegin)
        {
            Element current = mStyledDocument.getCharacterElement(pos);

            if (inComponent == StyleConstants.getComponent(current.getAttributes()))
            {
                first = current;
            }
            else
            {
                break;
            }

            pos = current.getStartOffset() -  1;
        }

        return first;
    }

    /**
     * Redraws the selection state from the caret. All variables and all repeating contents, nested
     * ones included, are first reset to unselected. Then those inside the half-open range from
     * min(dot, mark) to max(dot, mark) are highlighted. Listeners are always told the selected
     * variable names, as an empty array when nothing is selected.
     */
    private void updateSelection()
    {
        for (Variable variable : mVariables)
        {
            JComponent jcomp = ((JComponent)variable.getComponent());
            jcomp.setOpaque(false);
            jcomp.setBackground(UIManager.getColor("TextPane.background"));
            jcomp.setForeground(VELOCITY_COLOR);
        }

        // Unselect all.
        selectAllRepeatingContent(false, this);

        int dot = mTextPane.getCaret().getDot();
        int mark = mTextPane.getCaret().getMark();

        if (dot == mark)
        {
            // No selection, so no variables are selected.
            fireVariableSelectionChanged(new String[0]);

            return;
        }

        int start = Math.min(dot, mark);
        int end = Math.max(dot, mark);

        // Create a token found instance that updates selected variables.
        SelectedVariableFound tokenFound = new SelectedVariableFound(mTextPane);

        // The variables are found in this step.
        iterateVariables(start, end - start, tokenFound);

        // Select repeating contents.
        SelectedRepeatingContentFound textPaneFound = new SelectedRepeatingContentFound();

        iterateTokens(start, end - start, textPaneFound);

        // Notify of selected variables.
        fireVariableSelectionChanged(tokenFound.getSelectedVariables());
    }

    /**
     * On Windows a repeating content shows no selection while its pane is not focus-active.
     * Elsewhere it shows the selection in inactive colors.
     */
    private void selectRepeatingContent(boolean inSelect, RepeatingContent inRC)
    {
        if (inSelect && BG_TSystem.WINDOWS &&
            !BG_TFocusColor.isActive(mTextPane))
        {
            inSelect = false;
        }

        // Check for focus. The component is either visible or not. However, when unfocused it
        // must be "less" visible.
        Color backColor;
        Color foreColor;

        if (BG_TFocusColor.isActive(mTextPane))
        {
            backColor = UIManager.getColor("Table.selectionBackground");
            foreColor = UIManager.getColor("Table.selectionForeground");
        }
        else
        {
            backColor = BG_TFocusColor.getInactiveSelectionBackground();
            foreColor = BG_TFocusColor.getInactiveSelectionForeground();
        }

        JComponent jcomp = ((JComponent)inRC.getComponent());

        jcomp.setBorder(createRepeatingContentBorder((inSelect) ? backColor : null));

        JButton button = (JButton)jcomp.getClientProperty("repeatingContentButton");
        // The colors are stored before setSelected, because the button UI reads them when painting
        // a selected button and calls darker() on the selection color.
        button.putClientProperty("selectionColor", backColor);
        button.putClientProperty("selectedTextColor", foreColor);
        button.setSelected(inSelect);
    }

    /**
     * Recurses through the nested adapters, so every level is reset or selected.
     */
    private void selectAllRepeatingContent(boolean inSelect, BG_TVelocityTextPaneAdapter inAdapter)
    {
        for (Token token : inAdapter.mTokens)
        {
            if (token instanceof RepeatingContent)
            {
                selectRepeatingContent(inSelect, (RepeatingContent)token);
                selectAllRepeatingContent(inSelect, getVelocityTextPaneAdapter(
                    (RepeatingContent)token));
            }
        }
    }

    private static BG_TVelocityTextPaneAdapter getVelocityTextPaneAdapter(
        RepeatingContent inContent)
    {
        return (BG_TVelocityTextPaneAdapter)((JTextPane)((JComponent)inContent.getComponent()).
            getClientProperty("repeatingContentTextPane")).getClientProperty("velocityAdapter");
    }

    /**
     * Merges requests: while one update is queued, further calls are ignored, so several changes
     * in one event lead to one reparse. The update runs later on the event dispatch thread. The
     * flag is cleared in finally, so a failing update does not block later ones.
     */
    private void updateVariablesLater()
    {
        if (mVariableUpdatePending)
        {
            return;
        }

        mVariableUpdatePending = true;

        // Update the tokens later on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Get the tokens.
                    List<Token> tokens = getTokensInDocument();

                    // The token list is updated if new tokens were added, or modified.
                    updateTokens(tokens);
                }
                finally
                {
                    mVariableUpdatePending = false;
                }
            }
        });
    }

    /**
     * Collects the component tokens still in this document, in document order. A token whose text
     * no longer equals its model string, for example after a partial deletion, is removed from the
     * document completely. iterateComponents adjusts its range for that removal.
     */
    private List<Token> getTokensInDocument()
    {
        final List<Token> tokens = new ArrayList<Token>();

        final TokenFound callback = new TokenFound()
        {
            public void tokenFound(Token inToken, int inOffset, int inLength)
            {
                try
                {
                    String text = mStyledDocument.getText(inOffset, inLength);

                    if (inToken.toModelString().equals(text))
                    {
                        tokens.add(inToken);
                    }
                    else
                    {
                        mStyledDocument.remove(inOffset, inLength);
                    }
                }
                catch (BadLocationException e)
                {
                    e.printStackTrace();
                }
            }
        };

        iterateTokens(0, mStyledDocument.getLength(), callback);

        return tokens;
    }

    private List<Token> getAllTokens()
    {
        return getAllTokens(this);
    }

    private static List<Token> getAllTokens(BG_TVelocityTextPaneAdapter inAdapter)
    {
        List<Token> list = new ArrayList<Token>();

        for (Token token : inAdapter.mTokens)
        {
            list.add(token);

            if (token instanceof RepeatingContent)
            {
                list.addAll(getAllTokens(getVelocityTextPaneAdapter((RepeatingContent)token)));
            }
        }

        return list;
    }

    /**
     * Brings the document in line with the registration sets by parsing the whole text as a
     * Velocity template. A reference or top-level foreach node may show no token component at its
     * start while its token is registered. Its text is then replaced by the token's model string,
     * carrying a new component. A token component that is no longer registered is turned back into
     * plain text. Afterwards mVariables and mTokens are rebuilt and listeners get added and
     * removed events. Any exception, including a parse failure, is printed, and the lists are
     * still rebuilt from the tokens gathered so far.
     */
    private void updateTokens(List<Token> inTokens)
    {
        // Starts from the tokens already found in the document; newly converted nodes are
        // appended.
        List<Token> tokens = new ArrayList<Token>(inTokens);

        try
        {
            // Get the whole model text.
            String text = mStyledDocument.getText(0, mStyledDocument.getLength());

            List<Node> nodes = new ArrayList<Node>(parseNodes(text));
            String[] lines = null; // Only split when there are nodes.

            if (!nodes.isEmpty())
            {
                lines = text.split("\\n");
            }

            for (int i = 0; i < nodes.size(); ++i)
            {
                Node node = nodes.get(i);

                int offset = getPosition(node.getFirstToken().beginLine,
                    node.getFirstToken().beginColumn, lines);

                Component comp = StyleConstants.getComponent(
                    mStyledDocument.getCharacterElement(offset).getAttributes());

                // A node whose start already shows a component was converted before; the token is
                // found by component identity.
                Token token = getTokenForComponent(comp);

                if (token == null)
                {
                    token = createTokenForNode(node, lines);

                    // Tokens are equal by name, or by item and list name. So the new token matches
                    // a registered key that has no component.
                    if (!mRegisteredTokens.contains(token))
                    {
                        continue;
                    }

                    Style style = createStyleForToken(token);

                    // A registered token has been found in the model text.
                    tokens.add(token);

                    // First remove the existing node.
                    int length = getPosition(node.getLastToken().endLine,
                        node.getLastToken().endColumn, lines) - offset + 1;

                    // The node spans from its first to its last character inclusive, hence the
                    // plus one in the length.
                    mStyledDocument.remove(offset, length);
                    mStyledDocument.insertString(offset, token.toModelString(), style);

                    if (length != token.toModelString().length())
                    {
                        // The model strings differ in length, so the whole text must be
                        // reparsed.
                        String newText = mStyledDocument.getText(
                            0, mStyledDocument.getLength());

                        nodes = new ArrayList<Node>(parseNodes(newText));
                        lines = newText.split("\\n");
                    }
                }
                else if (!mRegisteredTokens.contains(token))
                {
                    // This token should be removed.
                    tokens.remove(token);

                    String modelString = token.toModelString();

                    // Replace the token by its plain model string.
                    mStyledDocument.remove(offset, modelString.length());
                    // Only the component style is dropped and the text stays. Registering the
                    // token again lets a later update convert it back.
                    mStyledDocument.insertString(offset, modelString, SimpleAttributeSet.EMPTY);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The variables have been determined. Now update.
        mVariables = new ArrayList<Variable>();

        for (Token token : tokens)
        {
            if (token instanceof Variable)
            {
                mVariables.add((Variable) token);
            }
        }

        // Added and removed are decided by equals. A second ${a} added while one exists fires no
        // added event, and removing one of two fires no removed event.
        List<Token> oldTokens = new ArrayList<Token>(mTokens);
        mTokens = tokens;

        // Notify listeners of added tokens.
        for (Token token : tokens)
        {
            if (!oldTokens.contains(token))
            {
                fireTokenAdded(token);
            }
        }

        // Notify listeners of removed tokens.
        oldTokens.removeAll(tokens);

        for (Token token : oldTokens)
        {
            // A removed repeating content takes the tokens of its nested adapter with it. Those
            // are reported removed first, then the outer token.
            if (token instanceof RepeatingContent)
            {
                // Also notify of the removed inner tokens.
                for (Token innerToken : getAllTokens(
                    getVelocityTextPaneAdapter((RepeatingContent)token)))
                {
                    fireTokenRemoved(innerToken);
                }
            }

            fireTokenRemoved(token);
        }
    }

    /**
     * References come first in the returned list, then foreach directives. A ParseException
     * reaches the caller.
     */
    private List<Node> parseNodes(String inText) throws ParseException
    {
        StringReader sr = new StringReader(inText);
        Template template = new Template();

        SimpleNode simpleNode = mVelocityInstance.parse(sr, template);

        List<Node> nodes = new ArrayList<Node>();
        nodes.addAll(getReferenceNodes(simpleNode));
        nodes.addAll(getForeachNodes(simpleNode));

        return nodes;
    }

    /**
     * For a foreach node, children 0, 2 and 3 are read as the item reference, the list reference
     * and the body. The body text runs from its first to its last character inclusive. Any other
     * node type throws.
     */
    private Token createTokenForNode(Node inNode, String[] inLines) throws BadLocationException
    {
        Token token;

        Component comp;

        if (inNode instanceof ASTReference)
        {
            String name = Variable.getName(inNode);

            comp = createVariableComponent(mRegisteredDisplayNames.get(name));

            token = new Variable(name, comp);
        }
        else if (inNode instanceof ASTDirective &&
            "foreach".equals(((ASTDirective)inNode).getDirectiveName()))
        {
            // Item name.
            Node child = inNode.jjtGetChild(0);
            String itemName = Variable.getName(child);

            // List name.
            child = inNode.jjtGetChild(2);
            String listName = Variable.getName(child);

            // Content node.
            child = inNode.jjtGetChild(3);

            // Create a repeating content component.
            int begin = getPosition(child.getFirstToken().beginLine,
                child.getFirstToken().beginColumn, inLines);

            int end = getPosition(child.getLastToken().endLine,
                child.getLastToken().endColumn, inLines);

            String text;

            // When a provider is set, it supplies the body text instead of the raw document.
            if (mModelTextProvider != null)
            {
                text = mModelTextProvider.getModelText(mTextPane, begin, end - begin + 1);
            }
            else
            {
                text = mStyledDocument.getText(begin, end - begin + 1);
            }

            // Remove a trailing '\n'.
            if (text.endsWith("\n"))
            {
                // toModelString adds "\n" before "#end", so dropping the trailing newline keeps
                // the text the same length on its way back.
                text = text.substring(0, text.length() - 1);
            }

            comp = createRepeatingContentComponent(itemName, listName, text);

            token = new RepeatingContent(itemName, listName, comp);
            ((RepeatingContent)token).setContent(text);
        }
        else
        {
            // New type of node not supported yet.
            throw new IllegalArgumentException("Unsupported node type: " + inNode.getType());
        }

        return token;
    }

    private Style createStyleForToken(Token inToken)
    {
        Style style;

        if (inToken instanceof Variable)
        {
            style = createVariableStyle(inToken.getComponent());
        }
        else if (inToken instanceof RepeatingContent)
        {
            style = createRepeatingContentStyle(inToken.getComponent());
        }
        else
        {
            // New type of node not supported yet.
            throw new IllegalArgumentException("Unsupported token type");
        }

        return style;
    }

    /**
     * Writes the text of the nested pane inSource back into this document. The panel holding
     * inSource is found, its span is removed, and the token's model string with the new content is
     * inserted again, with a fresh style carrying the same panel. Only the first match is
     * replaced. The remove and insert fire document events, so an update gets scheduled.
     */
    private void saveRepeatingContent(final JTextPane inSource)
    {
        final StyledDocument sd = inSource.getStyledDocument();

        String ss = null;

        try
        {
            // Get the model string from the text pane.
            if (mModelTextProvider != null)
            {
                ss = mModelTextProvider.getModelText(inSource, 0, sd.getLength());
            }
            else
            {
                ss = sd.getText(0, sd.getLength());
            }

            final String repeatingContentText = ss;

            // Find the component holding the source text pane and replace its model text.
            iterateComponents(0, mStyledDocument.getLength(), new ComponentFound()
            {
                public boolean componentFound(Component inChild, int inOffset_, int inLength)
                {
                    if (inChild == inSource.getParent())
                    {
                        try
                        {
                            mStyledDocument.remove(inOffset_, inLength);
                            Style style = createRepeatingContentStyle(inChild);

                            // Update by replace.
                            RepeatingContent rc = (RepeatingContent)getTokenForComponent(inChild);
                            // The content must be set first, because the model string is built
                            // from it.
                            rc.setContent(repeatingContentText);

                            mStyledDocument.insertString(inOffset_, rc.toModelString(), style);
                        }
                        catch (BadLocationException e)
                        {
                            e.printStackTrace();
                        }

                        return false;
                    }

                    return true;
                }
            });
        }
        catch (BadLocationException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Converts a 1-based parser line and column into a 0-based offset into the text that was split
     * into inLines. Each line before the target adds its length plus one for the newline removed
     * by the split. Inside the row, a tab moves the column to the next multiple of 8, and inColumn
     * shrinks by the same amount minus one, so each tab still uses up one model character.
     * Example: with lines {"ab", "cd"}, line 2 and column 2 give 3 + 2 - 1 = 4, the 'd'. With row
     * "\tx", column 9 gives 1, the 'x'.
     */
    private static int getPosition(int inLine, int inColumn, String[] inLines)
    {
        // Assume a tab is 8 characters.
        int tabSize = 8;
        int column, position;
        position = 0;

        for (int l = 0; l < inLine - 1; ++l)
        {
            position += inLines[l].length() + 1;
        }

        column = 0; // Set the current chars counted to 0

        String currentRow = inLines[inLine - 1] + "\n";

        for (int c = 0; c < inColumn; ++c)
        {
            if (currentRow.charAt(c) == '\t')
            {
                int tabIncrement = tabSize - column % tabSize;

                column += tabIncrement;
                inColumn = inColumn - tabIncrement + 1;
            }
            else
            {
                ++column;
            }

            ++position;
        }

        // The loop advanced once per column, so the position is one past the character at
        // inColumn; stepping back lands on that character.
        --position; // Unmove one position back to arrive at the desired position.

        return position;
    }

    /**
     * Finds foreach directives at any depth but does not descend into one, since a nested foreach
     * belongs to the repeating content's own pane.
     */
    private List<Node> getForeachNodes(Node inNode)
    {
        List<Node> list = new ArrayList<Node>();

        for (int i = 0; i < inNode.jjtGetNumChildren(); ++i)
        {
            Node child = inNode.jjtGetChild(i);

            if (child instanceof ASTDirective &&
                "foreach".equals(((ASTDirective)child).getDirectiveName()))
            {
                list.add(child);
            }
            else
            {
                list.addAll(getForeachNodes(child));
            }
        }

        return list;
    }

    private List<Node> getReferenceNodes(Node inNode)
    {
        List<Node> list = new ArrayList<Node>();

        for (int i = 0; i < inNode.jjtGetNumChildren(); ++i)
        {
            Node child = inNode.jjtGetChild(i);

            // References inside a foreach body belong to the nested pane and are not collected
            // here.
            if (child instanceof ASTDirective &&
                "foreach".equals(((ASTDirective)child).getDirectiveName()))
            {
                // Do nothing.
            }
            else if (child instanceof ASTReference)
            {
                list.add(child);
            }
            else
            {
                list.addAll(getReferenceNodes(child));
            }
        }

        return list;
    }

    /**
     * Both ranges include their end. Example: [3, 5] and [5, 8] overlap, while [3, 4] and [5, 8]
     * do not.
     */
    private static boolean areOverlapping(int inFirstStart, int inFirstEnd,
        int inSecondStart, int inSecondEnd)
    {
        return inFirstStart <= inSecondEnd && inSecondStart <= inFirstEnd;
    }

    //***************************** Inner Class :CaretHandler ************************************
    private class CaretHandler implements ChangeListener
    {
        /**
         * Lets the caret pass a component's span as a single character. A dot after the first
         * character and before the last one moves past the end of the span. A dot on the last
         * character moves to the start. setDot moves a caret without selection; moveDot extends an
         * existing selection. Example: for "${ab}" at 10-14, dots 11 to 13 go to 15. Moving left
         * from 15 lands on 14, which jumps to 10.
         */
        public void stateChanged(ChangeEvent inEvent)
        {
            int dot = mTextPane.getCaret().getDot();
            int mark = mTextPane.getCaret().getMark();

            Element elem = mStyledDocument.getCharacterElement(dot);
            Component comp = StyleConstants.getComponent(elem.getAttributes());

            if (comp != null)
            {
                Element first = getFirstComponentElement(comp, elem, 0);

                Element last = getLastComponentElement(comp,
                    elem, mStyledDocument.getLength());

                // The corrected dot fires this listener again, but it then sits on a span
                // boundary, so no further move happens.
                if (dot > first.getStartOffset() && dot < last.getEndOffset() - 1)
                {
                    if (dot == mark)
                    {
                        mTextPane.getCaret().setDot(last.getEndOffset());
                    }
                    else
                    {
                        mTextPane.getCaret().moveDot(last.getEndOffset());
                    }
                }
                else if (dot == last.getEndOffset() - 1)
                {
                    if (dot == mark)
                    {
                        mTextPane.getCaret().setDot(first.getStartOffset());
                    }
                    else
                    {
                        mTextPane.getCaret().moveDot(first.getStartOffset());
                    }
                }
            }

            // Runs on every caret change, including those caused by the corrections above.
            updateSelection();
        }
    }

    //***************************** Inner Class :DocumentHandler ********************************
    private class DocumentHandler implements DocumentListener
    {
        /**
         * The shortest variable model string, "${a}", has 4 characters. Typing single characters
         * therefore triggers no reparse, while inserted tokens and pasted text of more than three
         * characters do.
         */
        public void insertUpdate(DocumentEvent inEvent)
        {
            // Update only when more than 3 characters were inserted.
            if (inEvent.getLength() > 3)
            {
                updateVariablesLater();
            }
        }

        /**
         * Any removal can break a token's model string, so an update is always scheduled; it drops
         * broken tokens.
         */
        public void removeUpdate(DocumentEvent inEvent)
        {
            updateVariablesLater();
        }

        /**
         * Attribute-only changes leave the text as it is and need no reparse.
         */
        public void changedUpdate(DocumentEvent inEvent)
        {
        }
    }

    //***************************** Inner Class :RepeatingContentFocusHandler *******************************
    private class RepeatingContentFocusHandler implements FocusListener
    {
        public void focusGained(FocusEvent inEvent)
        {
        }

        /**
         * Temporary focus losses, such as the window losing activation, change nothing.
         */
        public void focusLost(FocusEvent inEvent)
        {
            if (inEvent.isTemporary())
            {
                return;
            }

            // Save the repeating content.
            update(inEvent);

            // Focus that moves within the same editor tree, to the outermost pane or to a nested
            // repeating content pane, is not reported outward. Otherwise a focus-lost event is
            // sent again from the outermost pane, so its listeners see focus leaving the whole
            // editor.
            Component opp = inEvent.getOppositeComponent();

            // Find the outer most adapter.
            BG_TVelocityTextPaneAdapter adapter = BG_TVelocityTextPaneAdapter.this;

            while (adapter.mParent != null)
            {
                adapter = adapter.mParent;
            }

            // Shortcut.
            if (opp == adapter.mTextPane)
            {
                return;
            }

            // By default dispatch the event.
            boolean dispatch = true;

            for (Token token : adapter.getAllTokens())
            {
                if (token instanceof RepeatingContent)
                {
                    if (opp == ((JComponent)token.getComponent()).getClientProperty(
                        "repeatingContentTextPane"))
                    {
                        dispatch = false;

                        break;
                    }
                }
            }

            if (dispatch)
            {
                // Dispatch the focus loss to the outer most text pane.
                FocusEvent event = new FocusEvent(adapter.mTextPane,
                    inEvent.getID(), inEvent.isTemporary(), inEvent.getOppositeComponent());
                adapter.mTextPane.dispatchEvent(event);
            }
        }

        /**
         * Passes the edit up the tree. The source pane is saved into this adapter, then this
         * adapter's pane into its parent, and so on up to the root, so each level's model string
         * holds the nested change. Meanwhile the caret of this adapter's pane is set to
         * NEVER_UPDATE so the remove and insert do not move it. The previous policy is restored
         * afterwards.
         */
        private void update(FocusEvent inEvent)
        {
            DefaultCaret caret = null;
            int policy = -1;

            if (mTextPane.getCaret() instanceof DefaultCaret)
            {
                caret = (DefaultCaret)mTextPane.getCaret();

                policy = caret.getUpdatePolicy();
                caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            }

            // Always save the repeating content.
            saveRepeatingContent((JTextPane)inEvent.getSource());

            // Also do the same for the parents.
            BG_TVelocityTextPaneAdapter adapter = mParent;
            JTextPane textPane = mTextPane;

            while (adapter != null)
            {
                adapter.saveRepeatingContent(textPane);

                textPane = adapter.mTextPane;
                adapter = adapter.mParent;
            }

            if (caret != null)
            {
                caret.setUpdatePolicy(policy);
            }
        }
    }

    //***************************** Inner Class :MouseHandler ************************************
    private class MouseHandler extends MouseAdapter
    {
        /**
         * A left click on a variable selects the whole variable. With a backward bias the hit
         * belongs to the preceding character. If that character is part of a variable, the
         * variable's start is used, so the same variable gets selected.
         */
        public void mouseClicked(MouseEvent inEvent)
        {
            if (inEvent.getButton() != MouseEvent.BUTTON1)
            {
                return;
            }

            Position.Bias[] bias = new Position.Bias[1];
            int offset = mTextPane.getUI().viewToModel(mTextPane, inEvent.getPoint(), bias);

            if (bias[0] == Position.Bias.Backward)
            {
                // If the preceding character belongs to a variable, use the variable's start.
                Element elem = mStyledDocument.getCharacterElement(Math.max(0, offset - 1));
                Component comp = StyleConstants.getComponent(elem.getAttributes());

                if (getVariableForComponent(comp) != null)
                {
                    offset = elem.getStartOffset();
                }
            }

            // If the click hit a variable, then select the full variable.
            Element elem = mStyledDocument.getCharacterElement(offset);
            Component comp = StyleConstants.getComponent(elem.getAttributes());

            if (getVariableForComponent(comp) != null)
            {
                mTextPane.getCaret().setDot(elem.getStartOffset());
                // The mark ends at the start and the dot at the end. CaretHandler leaves a dot on
                // the end of a span as it is.
                mTextPane.getCaret().moveDot(elem.getEndOffset());
            }
        }
    }

    //***************************** Inner Class :FocusHandler ************************************
    private class FocusHandler implements FocusListener
    {
        public void focusGained(FocusEvent inEvent)
        {
            updateSelection();
        }

        /**
         * When focus moves to another pane of the same editor tree, this pane's selection is
         * collapsed so that only one pane shows a selection. Focus leaving the tree keeps the
         * selection, and updateSelection then redraws it in the colors that fit the new focus
         * state.
         */
        public void focusLost(FocusEvent inEvent)
        {
            if (inEvent.isTemporary())
            {
                return;
            }

            BG_TVelocityTextPaneAdapter adapter = BG_TVelocityTextPaneAdapter.this;

            while (adapter.mParent != null)
            {
                adapter = adapter.mParent;
            }

            if (adapter.mTextPane == inEvent.getOppositeComponent())
            {
                clearSelection();
            }

            for (Token token : adapter.getAllTokens())
            {
                if (token instanceof RepeatingContent)
                {
                    if (((JComponent)token.getComponent()).getClientProperty(
                        "repeatingContentTextPane") == inEvent.getOppositeComponent())
                    {
                        clearSelection();

                        break;
                    }
                }
            }

            updateSelection();
        }

        /**
         * moveDot to the mark collapses the selection without moving the mark. While locked, the
         * viewport ignores scroll requests, so the collapse does not scroll the view.
         */
        private void clearSelection()
        {
            // Lock the viewport _during_ event processing to prevent jumping viewports.
            final LockableViewport viewport = (LockableViewport)SwingUtilities.getAncestorOfClass(
                LockableViewport.class, mTextPane);

            if (viewport != null)
            {
                viewport.lock();
            }

            // Move dot to the mark to clear the selection.
            mTextPane.getCaret().moveDot(mTextPane.getCaret().getMark());

            // Unlock later to give the changes moveDot has done time to complete.
            if (viewport != null)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        viewport.unlock();
                    }
                });
            }
        }
    }

    //***************************** Inner Class :SelectedVariableFound ***********************************
    private static class SelectedVariableFound
        implements VariableFound
    {
        private JTextPane mTextPane;
        private Set<String> mSelectedVariables = new HashSet<String>();

        public SelectedVariableFound(JTextPane inTextPane)
        {
            mTextPane = inTextPane;
        }

        /**
         * Shows the variable as selected only where the pane shows a selection, that is off
         * Windows or while the pane is focus-active. The name is recorded either way.
         */
        public void variableFound(Variable inVariable, int inOffset, int inLength)
        {
            JComponent jcomp = (JComponent)inVariable.getComponent();

            if (!BG_TSystem.WINDOWS || BG_TFocusColor.isActive(mTextPane))
            {
                jcomp.setOpaque(true);
                jcomp.setBackground(mTextPane.getSelectionColor());
                jcomp.setForeground(mTextPane.getSelectedTextColor());
            }
            else
            {
                jcomp.setOpaque(false);
                jcomp.setBackground(mTextPane.getBackground());
                jcomp.setForeground(VELOCITY_COLOR);
            }

            // Names are gathered in a set, so a variable that appears twice is reported once, in
            // no fixed order.
            mSelectedVariables.add(inVariable.getName());
        }

        public String[] getSelectedVariables()
        {
            return mSelectedVariables.toArray(new String[mSelectedVariables.size()]);
        }
    }

    //***************************** Inner Class :SelectedRepeatingContentFound *********************************
    private class SelectedRepeatingContentFound
        implements TokenFound
    {
        public void tokenFound(Token inToken, int inOffset, int inLength)
        {
            if (inToken instanceof RepeatingContent)
            {
                selectRepeatingContent(true, (RepeatingContent)inToken);
                // Also select all nested repeating contents.
                selectAllRepeatingContent(true, getVelocityTextPaneAdapter(
                    (RepeatingContent)inToken));
            }
        }
    }

    //***************************** Inner Class :AncestorHandler ********************************
    private class AncestorHandler implements AncestorListener
    {
        public void ancestorAdded(AncestorEvent inEvent)
        {
            installLockableViewport();
        }

        public void ancestorMoved(AncestorEvent inEvent)
        {
        }

        public void ancestorRemoved(AncestorEvent inEvent)
        {
        }
    }

    /**
     * A token that represents a variable.
     */
    static class Variable extends Token
    {
        private String mName;

        /**
         * Parses the specified model string and gets the name of the variable.
         *
         * @param inModelString The model string to parse variable name from.
         * @return The variable name.
         * @throws IllegalArgumentException If the model string is not properly formatted.
         */
        public static String getName(String inModelString)
        {
            // Format: ${name}

            if (inModelString.startsWith("${") && inModelString.endsWith("}"))
            {
                // Example: "${abc}" gives "abc".
                return inModelString.substring(2, inModelString.length() - 1);
            }

            throw new IllegalArgumentException(
                "model string should start with '${' and end with '}'");
        }

        /**
         * Rebuilds the node's source text from its parser tokens, then strips "${" and "}" or a
         * leading "$". Both "${abc}" and "$abc" give "abc"; any other text gives null.
         */
        public static String getName(Node inNode)
        {
            StringBuilder builder = new StringBuilder();

            org.apache.velocity.runtime.parser.Token token = inNode.getFirstToken();

            while (true)
            {
                builder.append(token.toString());

                if (token == inNode.getLastToken())
                {
                    break;
                }

                token = token.next;
            }

            String name = builder.toString();

            if (name.startsWith("${") && name.endsWith("}"))
            {
                return name.substring(2, name.length() - 1);
            }

            if (name.startsWith("$"))
            {
                return name.substring(1, name.length()); // Format: $name
            }

            return null;
        }

        public Variable(String inName, Component inComponent)
        {
            super(inComponent);

            mName = inName;
        }

        public String getName()
        {
            return mName;
        }

        public String toModelString()
        {
            return "${" + mName + "}";
        }

        public String getType()
        {
            return "Variable";
        }

        public Map<String, Object> toMap()
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", mName);

            return map;
        }

        public String toString()
        {
            return toModelString();
        }

        /**
         * Only the name counts for equality and hashing, not the component. new Variable(name,
         * null) therefore serves as a lookup key in the registration set and in the token lists.
         */
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mName == null) ? 0 : mName.hashCode());

            return result;
        }

        public boolean equals(Object inObject)
        {
            if (this == inObject)
            {
                return true;
            }

            if (inObject == null)
            {
                return false;
            }

            if (!(inObject instanceof Variable))
            {
                return false;
            }

            final Variable other = (Variable) inObject;

            if (mName == null)
            {
                if (other.mName != null)
                {
                    return false;
                }
            }
            else if (!mName.equals(other.mName))
            {
                return false;
            }

            return true;
        }
    }

    /**
     * A token that represents a repeating content.
     */
    static class RepeatingContent extends Token
    {
        private String mItemName;
        private String mListName;
        private String mContent = "";

        public RepeatingContent(String inItemName, String inListName, Component inComponent)
        {
            super(inComponent);

            mItemName = inItemName;
            mListName = inListName;
        }

        public void setContent(String inContent)
        {
            mContent = inContent;
        }

        /**
         * Example: item i, list l and content x give "#foreach ($i in $l)\nx\n#end\n", 27
         * characters. isSelectable, getOffset and TokenFoundAdapter rely on this layout.
         */
        public String toModelString()
        {
            // Format.
            StringBuilder builder = new StringBuilder();

            builder.append(buildForeachBegin());
            builder.append(mContent);
            builder.append("\n");
            builder.append("#end");
            builder.append("\n");

            return builder.toString();
        }

        public String getType()
        {
            return "RepeatingContent";
        }

        public Map<String, Object> toMap()
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("itemName", mItemName);
            map.put("listName", mListName);

            return map;
        }

        public String toString()
        {
            return toModelString();
        }

        /**
         * Only item and list name count for equality and hashing, not content or component.
         */
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mListName == null) ? 0 : mListName.hashCode());
            result = prime * result + ((mItemName == null) ? 0 : mItemName.hashCode());

            return result;
        }

        public boolean equals(Object inObject)
        {
            if (this == inObject)
            {
                return true;
            }

            if (inObject == null)
            {
                return false;
            }

            if (!(inObject instanceof RepeatingContent))
            {
                return false;
            }

            final RepeatingContent other = (RepeatingContent) inObject;

            if (mListName == null)
            {
                if (other.mListName != null)
                {
                    return false;
                }
            }
            else if (!mListName.equals(other.mListName))
            {
                return false;
            }

            if (mItemName == null)
            {
                if (other.mItemName != null)
                {
                    return false;
                }
            }
            else if (!mItemName.equals(other.mItemName))
            {
                return false;
            }

            return true;
        }

        /**
         * 18 characters plus both names, so 20 for i and l. The nested content starts right after
         * this head.
         */
        private String buildForeachBegin()
        {
            // Format.
            StringBuilder builder = new StringBuilder();
            builder.append("#foreach ($");
            builder.append(mItemName);
            builder.append(" in $");
            builder.append(mListName);
            builder.append(")\n");

            return builder.toString();
        }
    }

    //***************************** Inner Class :Token **************************************************
    static abstract class Token
    {
        private Component mComponent;

        protected Token(Component inComponent)
        {
            mComponent = inComponent;
        }

        public Component getComponent()
        {
            return mComponent;
        }

        public abstract String toModelString();

        public abstract String getType();

        public abstract Map<String, Object> toMap();
    }

    /**
     * When a component is found at a certain offset.
     */
    private static interface ComponentFound
    {
        /**
         * Callback when a component is found at a certain offset.
         *
         * @param inComponent The component that was found.
         * @param inOffset    The component offset.
         * @param inLength    The component length.
         * @return <code>true</code> if this callback method should be invoked with
         *         the next token; <code>false</code> otherwise.
         */
        boolean componentFound(Component inComponent, int inOffset, int inLength);
    }

    /**
     * When a token is found at a certain offset.
     */
    private static interface TokenFound
    {
        /**
         * Callback when a token is found at a certain offset.
         *
         * @param inToken   The token that was found.
         * @param inOffset  The token start offset in the model.
         * @param inLength  The model token length.
         */
        void tokenFound(Token inToken, int inOffset, int inLength);
    }

    /**
     * When a variable token is found at a certain offset.
     */
    private static interface VariableFound
    {
        /**
         * Callback when a token is found at a certain offset.
         *
         * @param inVariable    The token that was found.
         * @param inOffset      The token start offset in the model.
         * @param inLength      The model token length.
         */
        void variableFound(Variable inVariable, int inOffset, int inLength);
    }

    //******************************** Inner Class :RepeatingContentBorder *****************************
    private static class RepeatingContentBorder implements Border
    {
        private Color mLineColor;
        private Color mFillColor;

        /**
         * null gives the default line color. The fill uses the line color at alpha 31 of 255,
         * about 12 percent.
         */
        public RepeatingContentBorder(Color inLineColor)
        {
            if (inLineColor == null)
            {
                inLineColor = new Color(249, 156, 255);
            }

            mLineColor = inLineColor;
            mFillColor = new Color(
                mLineColor.getRed(), mLineColor.getGreen(), mLineColor.getBlue(), 31);
        }

        public void paintBorder(Component inComp, Graphics inGraphics, int inX, int inY,
                                int inWidth, int inHeight)
        {
            Graphics2D g2 = (Graphics2D)inGraphics.create();
            g2.setColor(mFillColor);
            g2.fillRoundRect(inX, inY, inWidth, inHeight, 5, 5);
            g2.setColor(mLineColor);
            g2.drawRoundRect(inX, inY, inWidth, inHeight, 5, 5);
            g2.dispose();
        }

        public Insets getBorderInsets(Component inComp)
        {
            return new Insets(2, 2, 2, 2);
        }

        /**
         * The fill is translucent and the corners are rounded, so the border is not opaque.
         */
        public boolean isBorderOpaque()
        {
            return false;
        }
    }

    private static class RepeatingContentButtonUI extends BasicButtonUI
    {
        private static final Color DISABLED_BUTTON_MASK_COLOR =
            new Color(0xFF, 0xFF, 0xFF, 128);

        // Default colors.
        private Color mLine = new Color(0xFE, 0x75, 0xFF);
        private Color mFrom = new Color(0xFD, 0x45, 0xFF);
        private Color mTo = new Color(0xFD, 0x45, 0xFF);
        private Color mColor = new Color(0xD5, 0x02, 0xD7);
        private Color mTextColor = Color.WHITE;
        private Color mTextEmphasisColor = new Color(0xF0, 0x30, 0xF3);
        private Color mDisabledTextColor = new Color(0xFF, 0xFF, 0xFF, 128);
        private int mVisibleHeight = 14;

        private AbstractButton mButton;

        public RepeatingContentButtonUI()
        {
        }

        /**
         * super.installUI calls installDefaults, which sets mButton, so mButton can be used here.
         */
        public void installUI(JComponent inComp)
        {
            super.installUI(inComp);

            // The button can be modified and thus the text must always be upper case.
            mButton.setText(mButton.getText().toUpperCase());
        }

        protected void installListeners(AbstractButton inButton)
        {
            super.installListeners(inButton);

            // The button can be modified and thus the text must always be upper case.
            inButton.addPropertyChangeListener(new UppercaseTextHandler());
        }

        protected void installDefaults(AbstractButton inButton)
        {
            super.installDefaults(inButton);

            mButton = inButton;
            mButton.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            mButton.setOpaque(false);
            mButton.setFocusable(false);

            mButton.setFont(UIManager.getFont("Button.font").deriveFont(11f));
        }

        /**
         * Draws a strip mVisibleHeight pixels tall, centered vertically. Example: a height of 20
         * gives visibleTop 3. A selected button takes its colors from the client properties set by
         * selectRepeatingContent, so those must be present.
         */
        public void paint(Graphics inGraphics, JComponent inComp)
        {
            AbstractButton button = (AbstractButton)inComp;

            ButtonModel model = button.getModel();

            Color line = mLine;
            Color from = mFrom;
            Color to = mTo;
            Color color = mColor;
            Color textColor = mTextColor;
            Color textEmphasisColor = mTextEmphasisColor;

            if (model.isSelected())
            {
                Color selectionColor = (Color)inComp.getClientProperty("selectionColor");
                Color selectedTextColor = (Color)inComp.getClientProperty("selectedTextColor");

                // Selection colors.
                line = selectionColor;
                from = selectionColor;
                to = selectionColor;
                color = selectionColor.darker();
                textColor = selectedTextColor;
                textEmphasisColor = selectionColor.darker();
            }

            Graphics2D g2 = (Graphics2D)inGraphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

            final int visibleTop = (int)((inComp.getHeight() - mVisibleHeight) / 2f);

            // Background.
            g2.setPaint(new GradientPaint(
                0, visibleTop, from,
                0, mVisibleHeight, to));
            g2.fillRect(1, visibleTop + 1, inComp.getWidth() - 2, mVisibleHeight - 2);

            // Top line.
            g2.setColor(line);
            g2.drawLine(2, visibleTop + 1, inComp.getWidth() - 2, visibleTop + 1);

            // Border.
            g2.setColor(color);
            g2.drawRoundRect(0, visibleTop, inComp.getWidth() - 1, mVisibleHeight - 1, 4, 4);

            // Darker if armed.
            Composite c = g2.getComposite();
            // SrcAtop tints only pixels already drawn, so the disabled or armed mask stays inside
            // the painted strip.
            g2.setComposite(AlphaComposite.SrcAtop);

            if (!model.isEnabled())
            {
                g2.setColor(DISABLED_BUTTON_MASK_COLOR);
            }
            else if (model.isArmed())
            {
                // Alpha 81 of 255 darkens by about 32 percent.
                g2.setColor(new Color(0, 0, 0, 81));
            }
            else
            {
                // Fully transparent.
                g2.setColor(new Color(0, 0, 0, 0));
            }

            g2.fillRect(0, visibleTop, inComp.getWidth(), mVisibleHeight);

            // Revert to previous composite.
            g2.setComposite(c);

            FontMetrics fm = button.getFontMetrics(button.getFont());
            String text = button.getText();

            // Paint emphasis.
            g2.setColor((model.isEnabled()) ? textEmphasisColor :
                new Color(textEmphasisColor.getRed(), textEmphasisColor.getGreen(),
                    textEmphasisColor.getBlue(), 128));

            // The emphasis copy is drawn one pixel above the text. The text drawn over it leaves
            // it showing as an upper edge.
            BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, -1, 4, -1 + visibleTop + fm.getAscent());

            // Paint text.
            g2.setColor((model.isEnabled()) ? textColor : mDisabledTextColor);

            BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, -1, 4, visibleTop + fm.getAscent());

            g2.dispose();

            super.paint(g2, inComp);

            g2.dispose();
        }

        /**
         * The icon and text painting of BasicButtonUI are suppressed, because paint draws the text
         * itself.
         */
        protected void paintIcon(Graphics inGraphics, JComponent inComp, Rectangle inRect)
        {
            // Do not paint an icon.
        }

        protected void paintText(Graphics inGraphics, AbstractButton inModel,
            Rectangle inTextRect, String inText)
        {
            // Do not paint text.
        }

        private class UppercaseTextHandler implements PropertyChangeListener
        {
            /**
             * setText inside this listener fires "text" again with the uppercased value. Setting
             * equal text fires no change, so this stops after one round.
             */
            public void propertyChange(PropertyChangeEvent inEvent)
            {
                if (inEvent.getPropertyName().equals("text"))
                {
                    mButton.setText(((String)inEvent.getNewValue()).toUpperCase());
                }
            }
        }
    }

    /** A {@link JViewport} that can be locked and unlocked.
     */
    private static class LockableViewport extends JViewport
    {
        private boolean mLocked = false;

        public LockableViewport()
        {
        }

        /**
         * Lock the viewport.
         */
        public void lock()
        {
            mLocked = true;
        }

        /**
         * UnLock the viewport.
         */
        public void unlock()
        {
            mLocked = false;
        }

        /**
         * While locked, scroll requests are ignored.
         */
        public void scrollRectToVisible(Rectangle inRect)
        {
            if (mLocked)
            {
                return;
            }

            super.scrollRectToVisible(inRect);
        }
    }

    //***************************** Inner Class :TokenFoundAdapter ******************************
    private static class TokenFoundAdapter implements TokenFound
    {
        private TokenFound mCallback;
        private int mPositionOffset;

        /**
         * At the outermost level offsets are reported unshifted.
         */
        public TokenFoundAdapter(final TokenFound inCallback)
        {
            this(inCallback, 0);
        }

        public TokenFoundAdapter(final TokenFound inCallback, final int inPositionOffset)
        {
            mCallback = inCallback;
            mPositionOffset = inPositionOffset;
        }

        /**
         * Reports the token with its offset shifted into the outer model, then descends into the
         * nested adapter of a repeating content. The nested content starts right after the foreach
         * head, so nested offsets are shifted by the token offset plus the head length, and the
         * shift adds up over the nesting levels. Example: a repeating content at 10 with head
         * "#foreach ($i in $l)\n" (20 characters) reports a nested variable at nested offset 3 as
         * 33.
         */
        public void tokenFound(Token inToken, int inOffset, int inLength)
        {
            int offset = inOffset + mPositionOffset;
            mCallback.tokenFound(inToken, offset, inLength);

            if (inToken instanceof RepeatingContent)
            {
                RepeatingContent rc = (RepeatingContent)inToken;
                BG_TVelocityTextPaneAdapter adapter = getVelocityTextPaneAdapter(rc);
                TokenFound callback = new TokenFoundAdapter(mCallback,
                    offset + rc.buildForeachBegin().length());
                adapter.iterateTokens(0, adapter.mStyledDocument.getLength(), callback);
            }
        }
    }

    /** A model text provider that can be used to get the model text of a
     * specified text and offset range.
     */
    public static interface ModelTextProvider
    {
        String getModelText(JTextPane inTextPane, int inOffset, int inLength);
    }

    /** A factory that can create the visible swing components for a
     * {@link BG_TVelocityTextPaneAdapter}.
     */
    public static interface ComponentFactory
    {
        JTextPane createRepeatingContentTextPane(String inItemName, String inListName);
        JButton createRepeatingContentButton(String inItemName, String inListName);
    }

    /**
     * A default component factory.
     */
    private static class DefaultComponentFactory implements BG_TVelocityTextPaneAdapter.ComponentFactory
    {
        public DefaultComponentFactory()
        {
        }

        /**
         * A plain pane; the button text is shown in upper case by its UI.
         */
        public JTextPane createRepeatingContentTextPane(String inItemName, String inListName)
        {
            return new JTextPane();
        }

        public JButton createRepeatingContentButton(String inItemName, String inListName)
        {
            return new JButton("Repeating");
        }
    }
}
