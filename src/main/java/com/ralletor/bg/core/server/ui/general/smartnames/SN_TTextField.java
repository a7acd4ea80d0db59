package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSchemeTextPaneAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TScrollMenu;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;

/**
 * Rich text field that is capable of displaying smart names.
 * <p/>
 * Following additional functionality is implemented
 * <ul>
 * <li>Focus, selection handling</li>
 * <li>Editing of smart names</li>
 * <li>Keyboard shortcuts</li>
 * <li>Urls</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class SN_TTextField extends BG_TRichTextField
{

    static
    {
        // Loads the "templates" database used by the popup's translated labels.
        Loc.addDatabase("templates");
    }

    public static final String SCHEME_XPATH = "xpath:";
    public static final String SCHEME_XMP_XPATH = "xmpxpath:";
    public static final String SCHEME_JSONPATH = "jsonpath:";
    public static final String SCHEME_REGEX = "regex:";
    public static final String SCHEME_CREDENTIAL = "pwd:";

    /**
     * A newline here switches the field to single-line mode, and a tab makes Tab transfer focus.
     */
    public static final char[] ILLEGAL_CHARACTERS_ONE_LINE = new char[]
            {
                    '\n', '\t'
            };
    public static final char[] ILLEGAL_CHARACTERS_URL = new char[]
            {
                    '*', '?', '"', '|', '\n', '\t'
            };

    @Deprecated
    public static final String[] XPATH_SCHEMES = new String[]
            {
                    "xpath:"
            };

    /**
     * Defines a URL insert policy on the SN_TTextField
     */
    public enum AllowURLPolicy
    {
        /**
         * SN_TTextField will allow insertion of URLs in all cases.
         */
        Always,

        /**
         * SN_TTextField will never allow insertion of URLs.
         */
        Never,

        /**
         * SN_TTextField will only allow insertion of URLs if the caret position
         * is 0.
         */
        AtZero
    }

    /**
     * The remembered caret: the insertion point for smart names, the reference for caret
     * direction, and the test for AtZero.
     */
    private int iCaretPosition = 0;
    private SN_TTextFieldDocument iDocument;
    private JPopupMenu iPopup;
    private JMenu iSmartNamesMenu;
    private SN_TButton iButton;
    private int iId;
    private SN_ISmartNameEditor iEditor;
    /**
     * Stays true until one of the deprecated delimiter setters is called. After that, setText no
     * longer converts delimiters.
     */
    private boolean iConvertToAlternateDelimitersRequired = true;
    private BG_TSchemeTextPaneAdapter iSchemeAdapter;
    private Map<String, BG_ITextComponentEditor> iTextComponentEditorByType;
    /**
     * The insertion order of this map gives the order of getEditTypes and getEditButtons.
     */
    private LinkedHashMap<String, JButton> iEditButtonsByType;

    private SN_TModel iModel;

    private AllowURLPolicy iAllowURLPolicy = AllowURLPolicy.Always;

    private PopupHandler iPopupHandler = new PopupHandler();
    private CaretHandler iCaretHandler = new CaretHandler();
    /**
     * Guards against adding the caret listener twice.
     */
    private boolean iCaretHandlerInstalled = false;
    private FocusHandler iFocusHandler = new FocusHandler();
    private SmartNameModelHandler iSmartNameModelHandler = new SmartNameModelHandler();

    private List<SN_ITextFieldListener> iListeners = new ArrayList<SN_ITextFieldListener>(5);

    /**
     * Constructs an SN_TTextField.
     *
     * @param aModel the model
     */
    public SN_TTextField(SN_TModel aModel)
    {
        this(aModel, 0);
    }

    public SN_TTextField(SN_TModel aModel, int aColumns)
    {
        this(aModel, true, true, aColumns);
    }

    public SN_TTextField(SN_TModel aModel, boolean aSingleLine)
    {
        this(aModel, aSingleLine, true, 0, 0);
    }

    public SN_TTextField(SN_TModel aModel, boolean aSingleLine, boolean aFormatFlag)
    {
        this(aModel, aSingleLine, aFormatFlag, 0, 0);
    }

    public SN_TTextField(SN_TModel aModel, boolean aSingleLine, boolean aFormatFlag, int aColumns)
    {
        this(aModel, aSingleLine, aFormatFlag, aColumns, 0);
    }

    public SN_TTextField(SN_TModel aModel, boolean aSingleLine, boolean aFormatFlag, int aColumns, int aRows)
    {
        // iDocument must be assigned before setDocument and DefineIllegalCharacters, because both
        // use it.
        super();
        iModel = aModel;
        iId = iModel.GetNextTxfID();

        // Set the model
        iDocument = new SN_TTextFieldDocument(iModel, aFormatFlag);
        iDocument.setFont(getFont());

        // Create button to open SmartNames
        iButton = new SN_TButton(iModel, false);
        iButton.setEmbedded(true);
        iButton.setIcon(BG_TImageIcon.LoadImageFor("smartname_textfield_button"));
        iButton.setText(null);
        iButton.setUI(new BG_TIconButtonUI());

        // Add it to the scroll pane
        getScrollPane().addButton(iButton);

        // Set model
        setDocument(iDocument);

        // Set default illegal characters
        DefineIllegalCharacters(ILLEGAL_CHARACTERS_ONE_LINE);

        // Add listeners
        addFocusListener(iFocusHandler, 0);
        addMouseListener(iPopupHandler);
        iModel.addSNModelListener(iSmartNameModelHandler);

        // Register text field to button
        iButton.RegisterTextField(this);

        // update content
        setText(getModelString());

        setMultiline(!aSingleLine);
        setColumns(aColumns);
        setRows(aRows);

        // add shortcut for opening smartnames dialog
        InputMap im = getInputMap(WHEN_FOCUSED);
        // Ctrl+Space opens or raises the smart name dialog.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK), "open smartnames dialog");
        ActionMap am = getActionMap();
        am.put("open smartnames dialog", new ShowSNDialogAction());
    }

    @Deprecated
    public void setTemplateBegin(String aBegin)
    {
        iConvertToAlternateDelimitersRequired = false;
    }

    @Deprecated
    public void setTemplateEnd(String aEnd)
    {
        iConvertToAlternateDelimitersRequired = false;
    }

    public void setEnabled(boolean aEnabled)
    {
        super.setEnabled(aEnabled);

        // The null checks cover calls made before the buttons are created. Edit buttons follow the
        // enabled state, but not the editable state.
        if (iButton != null)
        {
            iButton.setEnabled(aEnabled);
        }

        if (iEditButtonsByType != null)
        {
            for (JButton button : iEditButtonsByType.values())
            {
                button.setEnabled(aEnabled);
            }
        }
    }

    public void setEditable(boolean aEditable)
    {
        super.setEditable(aEditable);

        if (iButton != null)
        {
            iButton.SetButtonEnabled(aEditable);
        }
    }

    /**
     * Sets SN_ISmartNameEditor to manage smart name editing
     *
     * @param aEditor The SN_ISmartNameEditor that will manage editing smart
     *                names. Setting to null will prevent any editing.
     */
    public void setSmartNameEditor(SN_ISmartNameEditor aEditor)
    {
        iEditor = aEditor;
    }

    /**
     * @deprecated use {@link #getScrollPane()} instead.
     * @return the text's scroll pane
     */
    @Deprecated
    public BG_TTextPaneScrollPane GetScrollPane()
    {
        return getScrollPane();
    }

    /**
     * Adds listener to get notified on content change of TextField.
     */
    public void AddChangeListener(SN_ITextFieldListener l)
    {
        // Duplicates are ignored, so each listener is notified once per commitEdit.
        if (!iListeners.contains(l))
        {
            iListeners.add(l);
        }
    }

    /**
     * Remove change listener
     */
    public void RemoveChangeListener(SN_ITextFieldListener l)
    {
        if (iListeners.contains(l))
        {
            iListeners.remove(l);
        }
    }

    /**
     * Sets the list of characters that are not allowed in one text line.
     * If a tab is defined, the tab keys transfer the focus.
     */
    public void DefineIllegalCharacters(char[] aList)
    {
        iDocument.DefineIllegalCharacters(aList);

        // check if this is a single line or multiline TextField
        boolean lMultiline = true;
        // A newline (char 10) in the list selects single-line mode. Without one, the pane is
        // multiline.
        for (char s : aList)
        {
            if (s == (char) 10)
            {
                lMultiline = false;
                break;
            }
        }
        // set mode
        setTextPaneMode(lMultiline);

        // check if we need to register tab handling for focus traversal
        boolean useTab = false;
        for (int n = 0; n < aList.length; n++)
        {
            if (aList[n] == 9)
            {
                useTab = true;
                break;
            }
        }

        // keyboard actions to be used
        KeyStroke tabAction = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        KeyStroke shiftTabAction = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);

        // Without a tab in the list, the bindings are removed, so a previous call's focus transfer
        // does not linger.
        if (useTab)
        {
            registerKeyboardAction(new FocusTransferer(true), tabAction, WHEN_FOCUSED);
            registerKeyboardAction(new FocusTransferer(false), shiftTabAction, WHEN_FOCUSED);
        }
        else
        {
            unregisterKeyboardAction(tabAction);
            unregisterKeyboardAction(shiftTabAction);
        }
    }

    public char[] getIllegalCharacters()
    {
        return iDocument.getIllegalCharacters();
    }

    public void AllowURLAlways()
    {
        setAllowURLPolicy(AllowURLPolicy.Always);
    }

    public void AllowURLNever()
    {
        setAllowURLPolicy(AllowURLPolicy.Never);
    }

    public AllowURLPolicy getAllowURLPolicy()
    {
        return iAllowURLPolicy;
    }

    public void setAllowURLPolicy(AllowURLPolicy aAllowURLPolicy)
    {
        iAllowURLPolicy = aAllowURLPolicy;
    }

    /**
     * Resetting to 0 also makes URLs allowed again under AtZero.
     */
    public void clear()
    {
        iCaretPosition = 0;
        iDocument.clear();
    }

    public void addTemplate(SmartName aName, int aCaretPosition)
    {
        iCaretPosition = aCaretPosition;
        addSmartName(aName);
    }

    /**
     * Without a selection, the smart name goes to the remembered caret position, not the live
     * caret. That position is kept even while focus is in another window, and -1 is treated as 0.
     * iCaretPosition is updated at once, so consecutive insertions follow each other. The visible
     * caret follows on a later event. Exceptions are printed and not rethrown.
     */
    public void addSmartName(SmartName aName)
    {
        try
        {
            // Check if a string is selected
            if (getSelectedText() != null)
            {
                int begin = getSelectionStart();
                int end = getSelectionEnd();
                final int position = iDocument.ReplaceWithSmartName(begin, end, aName);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        setCaretPosition(position);
                    }
                });
                iCaretPosition = position;
            }
            else
            {
                int index = 0;

                if (iCaretPosition != -1)
                {
                    index = iCaretPosition;
                }

                final int position = iDocument.addSmartName(index, aName);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        setCaretPosition(position);
                    }
                });
                iCaretPosition = position;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The caret is set to NEVER_UPDATE while the document is replaced, and restored to
     * UPDATE_WHEN_ON_EDT on a later event. A null string is treated as empty.
     */
    public void setText(String aString)
    {
        // disable caret update until the caret position has been moved after setting text
        if (getCaret() instanceof DefaultCaret)
        {
            final DefaultCaret caret = (DefaultCaret) getCaret();
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // set back to default when finished
                    if (caret != null)
                    {
                        caret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
                    }
                }
            });
        }

        if (aString == null)
        {
            aString = "";
        }

        if (iConvertToAlternateDelimitersRequired)
        {
            // ensure using the same new text markers
            aString = T_TName.Convert2AlternateDelimiters(aString);
        }
        // compare text without markers
        String lOmittedText = T_TName.OmitMarker(aString);

        // The document is only reset when the text without markers differs from both its displayed
        // text and its model string. This avoids redundant resets and caret jumps when the same
        // value is set again.
        if (!lOmittedText.equals(iDocument.getText()) && !lOmittedText.equals(iDocument.getModelString()))
        {
            // set new content
            iDocument.setModelString(lOmittedText);
        }
    }

    /**
     * If focus has not arrived by the time the queued check runs, listeners are still notified
     * through commitEdit.
     */
    public void requestFocus()
    {
        super.requestFocus();

        // if focus was not obtained, commit the edit later
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
                {
                    if (!isFocusOwner())
                    {
                        commitEdit();
                    }
                }
        });
    }

    /**
     * Returns the document's model text for the selection, including smart name information,
     * rather than the plain view text. Returns null when dot equals mark. For example, dot 7 and
     * mark 3 read 4 characters from offset 3.
     */
    public String getSelectedText()
    {
        String selText = null;

        int start = Math.min(getCaret().getDot(), getCaret().getMark());
        int end = Math.max(getCaret().getDot(), getCaret().getMark());

        if (start != end)
        {
            // use SN_TextFieldDocument#getModelText() method which deals with style information
            selText = ((SN_TTextFieldDocument) getDocument()).getModelText(start, end - start);
        }

        return selText;
    }

    public void setModelString(String aString)
    {
        setText(aString);
    }

    /**
     * Markers are added on the way out and stripped again by setText, so getModelString and
     * setText round-trip.
     */
    public String getModelString()
    {
        return T_TName.AddMarker(iDocument.getModelString());
    }

    /**
     * Positions are checked against the document length when the queued task runs. Values outside
     * 0..length are silently ignored.
     */
    public void Select(final int aSelectionStart, final int aSelectionEnd, final boolean aBackward)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                Document doc = getDocument();

                if (doc == null)
                {
                    return;
                }
                if (aBackward)
                {
                    if (aSelectionEnd > doc.getLength() || aSelectionEnd < 0)
                    {
                        return;
                    }
                    if (aSelectionStart > doc.getLength() || aSelectionStart < 0)
                    {
                        return;
                    }
                }
                else
                {
                    if (aSelectionStart > doc.getLength() || aSelectionStart < 0)
                    {
                        return;
                    }
                    if (aSelectionEnd > doc.getLength() || aSelectionEnd < 0)
                    {
                        return;
                    }
                }

                try
                {
                    selection(aSelectionStart, aSelectionEnd, aBackward);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds a JMenuItem to the default popup menu.
     */
    public void AddPopupMenuItem(JMenuItem aMenuItem, boolean aSeperatorBefore)
    {
        // The default items are created first, so custom items always follow the smart name
        // submenu.
        if (iPopup == null)
        {
            createPopup();
        }

        if (aSeperatorBefore)
        {
            iPopup.addSeparator();
        }

        iPopup.add(aMenuItem);
    }

    /**
     * Removes the given JMenuItem from the default popup menu.
     */
    public void removePopupMenuItem(JMenuItem aMenuItem, boolean aRemoveSeparator)
    {
        if (iPopup != null)
        {
            if (aRemoveSeparator)
            {
                // Only a JSeparator directly before the item is removed.
                int index = iPopup.getComponentIndex(aMenuItem);
                if (index > 0)
                {
                    Component seperator = iPopup.getComponent(index - 1);
                    if (seperator instanceof JSeparator)
                    {
                        iPopup.remove(index - 1);
                    }
                }
            }

            iPopup.remove(aMenuItem);
        }
    }

    /**
     * Gets the popup menu.
     */
    public JPopupMenu getPopup()
    {
        // Null until the first context menu or AddPopupMenuItem call.
        return iPopup;
    }

    /**
     * Enables/Disables smart names menu, button and context menu.
     */
    public void SetSNEnabled(boolean aSNEnabled)
    {
        if (iSmartNamesMenu != null)
        {
            iSmartNamesMenu.setEnabled(aSNEnabled);
        }
        if (iButton != null)
        {
            iButton.SetButtonEnabled(aSNEnabled);
        }
    }

    public SN_TButton GetSmartNameButton()
    {
        return iButton;
    }

    public void setFont(Font aFont)
    {
        super.setFont(aFont);

        // The null check covers calls made before the constructor has created the document, such
        // as during super construction.
        if (iDocument != null)
        {
            iDocument.setFont(aFont);
        }
    }

    public void setTabWidth(int aTabWidth)
    {
        if (iDocument != null)
        {
            FontMetrics fm = getFontMetrics(getFont());
            // The tab stop in pixels is the width of 'm' times the count. For example, 8 px times
            // 4 gives 32.
            int w = fm.charWidth('m') * aTabWidth;
            iDocument.setTabSize(w);
        }
    }

    /**
     * Sets the schemes that are supported in this text field.
     *
     * @param aSchemes The schemes represented without '&lt;' and '&gt;' or null
     *                 to disable all special support
     */
    public void setSupportedSchemes(String[] aSchemes)
    {
        // null uninstalls and discards the adapter, and a later non-null call creates a new one.
        // Non-null with an existing adapter only replaces the schemes.
        if (iSchemeAdapter != null)
        {
            if (aSchemes != null)
            {
                iSchemeAdapter.setSupportedSchemes(aSchemes);
            }
            else
            {
                iSchemeAdapter.uninstall();
                iSchemeAdapter = null;
            }
        }
        else if (aSchemes != null)
        {
            iSchemeAdapter = new BG_TSchemeTextPaneAdapter();
            iSchemeAdapter.setSupportedSchemes(aSchemes);
            iSchemeAdapter.install(this);
        }
    }

    /**
     * Returns the currently available JButton types.
     * <p/>
     * The button types are the keys used in calls to {@link #getEditButton}.
     */
    public List<String> getEditTypes()
    {
        List<String> types;

        if (iEditButtonsByType == null)
        {
            types = new ArrayList<String>();
        }
        else
        {
            types = new ArrayList<String>(iEditButtonsByType.keySet());
        }

        return types;
    }

    /**
     * Returns the JButton for the "default" edit type.
     * <p/>
     * Repeated calls to this method will always return the same JButton.
     */
    public JButton getEditButton()
    {
        return getEditButton("default");
    }

    /**
     * Same as {@link #getEditButton} but for multiple edit types.
     * <p/>
     * Setting the editor type to "default" will result in the button returned
     * by {@link #getEditButton}.
     * <p/>
     * The {@link BG_ITextComponentEditor} used by this button is defined using
     * {@link #setTextComponentEditor(String, BG_ITextComponentEditor)}.
     *
     * @param aEditType The type of editor button.
     */
    public JButton getEditButton(String aEditType)
    {
        if (iEditButtonsByType == null)
        {
            iEditButtonsByType = new LinkedHashMap<String, JButton>();
        }

        JButton button = iEditButtonsByType.get(aEditType);

        // Buttons are created lazily, once per type, and start hidden. The caller must make them
        // visible.
        if (button == null)
        {
            button = new JButton(new EditAction(aEditType));
            button.setUI(new BG_TTextFieldButtonUI());
            button.setVisible(false);
            getScrollPane().addButton(button);
            iEditButtonsByType.put(aEditType, button);
        }

        return button;
    }

    /**
     * Returns the edit JButtons of this SN_TTextField in the order of
     * {@link #getEditTypes}.
     * <p/>
     * Repeated calls to this method will always return the same JButton objects
     * but the List itself is not necessarily the same.
     */
    public List<JButton> getEditButtons()
    {
        List<JButton> buttons = new ArrayList<JButton>();
        for (String type : getEditTypes())
        {
            buttons.add(getEditButton(type));
        }
        return buttons;
    }

    /**
     * Sets the default {@link BG_ITextComponentEditor} to be used by EditButtons.
     *
     * @param aEditor
     */
    public void setTextComponentEditor(BG_ITextComponentEditor aEditor)
    {
        setTextComponentEditor("default", aEditor);
    }

    /**
     * Sets the {@link BG_ITextComponentEditor} to be used for the respective edit
     * button.
     *
     * @param aEditType
     * @param aEditor
     */
    public void setTextComponentEditor(String aEditType, BG_ITextComponentEditor aEditor)
    {
        if (iTextComponentEditorByType == null)
        {
            iTextComponentEditorByType = new HashMap<String, BG_ITextComponentEditor>();
        }
        // A null editor removes the mapping. The button stays, but its action then does nothing.
        if (aEditor == null)
        {
            // remove any existing editor for this type
            iTextComponentEditorByType.remove(aEditType);
        }
        else
        {
            iTextComponentEditorByType.put(aEditType, aEditor);
        }
    }

    /**
     * Returns all the BG_ITextComponentEditors active for this SN_TTextField
     */
    public List<BG_ITextComponentEditor> getTextComponentEditors()
    {
        if (iTextComponentEditorByType == null)
        {
            return Collections.emptyList();
        }
        else
        {
            return new ArrayList<BG_ITextComponentEditor>(iTextComponentEditorByType.values());
        }
    }

    public BG_ITextComponentEditor getTextComponentEditor()
    {
        return getTextComponentEditor("default");
    }

    /**
     * @param aEditType
     * @return The appropriate editor or <code>null</code> if none has been set.
     */
    public BG_ITextComponentEditor getTextComponentEditor(String aEditType)
    {
        if (iTextComponentEditorByType == null)
        {
            return null;
        }
        else
        {
            return iTextComponentEditorByType.get(aEditType);
        }
    }

    public String[] getSupportedSchemes()
    {
        if (iSchemeAdapter == null)
        {
            return null;
        }
        else
        {
            return iSchemeAdapter.getSupportedSchemes();
        }
    }

    /**
     * Removes FocusListener and PopupListener, also removes and sets all Items
     * of Popup to null.
     */
    public void BGFree()
    {
        if (iFocusHandler != null)
        {
            removeFocusListener(iFocusHandler);
            iFocusHandler = null;
        }
        if (iPopup != null)
        {
            iPopup.removeAll();
        }
        iPopup = null;
        if (iPopupHandler != null)
        {
            removeMouseListener(iPopupHandler);
            iPopupHandler = null;
        }
    }

    public void commitEdit()
    {
        for (SN_ITextFieldListener listener : iListeners)
        {
            listener.Change();
        }
    }

    // -------------------------------------------------------------
    // private and protected methods
    // -------------------------------------------------------------
    int GetID()
    {
        return iId;
    }

    /**
     * Clearing and re-setting the content re-renders existing smart names in the new colour. Empty
     * content is not re-set. The remembered caret returns to 0.
     */
    protected void setTemplateForeground(Color aForeground)
    {
        iDocument.setTemplateForeground(aForeground);

        // force update
        String str = iDocument.getModelString();
        clear();
        if (str != null && str.length() > 0)
        {
            iDocument.setText(str);
        }
    }

    /**
     * Under AtZero, URLs are allowed only while the remembered caret is at 0.
     */
    protected boolean URLAllowed()
    {
        switch (iAllowURLPolicy)
        {
            case Always:
            {
                return true;
            }
            case Never:
            {
                return false;
            }

            default:
            {
                return iCaretPosition == 0;
            }
        }
    }

    private void installCaretListener()
    {
        if (iCaretHandlerInstalled)
        {
            // Already installed
            return;
        }

        iCaretHandlerInstalled = true;
        super.addCaretListener(iCaretHandler);
    }

    private void uninstallCaretListener()
    {
        if (!iCaretHandlerInstalled)
        {
            // Not installed, go away
            return;
        }
        iCaretHandlerInstalled = false;
        super.removeCaretListener(iCaretHandler);
    }

    /**
     * Adds the specified FocusListener at the given position among the focus
     * listeners of this component.
     */
    private void addFocusListener(FocusListener aListener, int aIndex)
    {
        // AWT has no way to insert a listener at a position, so all listeners are removed and
        // added again with aListener placed at aIndex. For example, with [A, B] an index of 0
        // gives [X, A, B] and an index of 2 gives [A, B, X].
        FocusListener[] listeners = getFocusListeners();

        if (aIndex < 0 && aIndex > listeners.length)
        {
            throw new IndexOutOfBoundsException();
        }

        // remove all listeners
        for (FocusListener l : listeners)
        {
            removeFocusListener(l);
        }

        // add again
        int index = 0;
        for (FocusListener l : listeners)
        {
            // insert listener
            if (index == aIndex)
            {
                addFocusListener(aListener);
            }

            // add to be kept
            addFocusListener(l);

            index++;
        }

        // add if necessary
        if (index == aIndex)
        {
            addFocusListener(aListener);
        }
    }

    /**
     * Creates the default popup menu items.
     */
    private void createPopup()
    {
        JPopupMenu old = iPopup;

        iPopup = new JPopupMenu();

        iPopup.add(new DefaultEditorKit.CutAction()).setText(Loc.translate("templates.action.cut"));
        iPopup.add(new DefaultEditorKit.CopyAction()).setText(Loc.translate("templates.action.copy"));
        iPopup.add(new DefaultEditorKit.PasteAction()).setText(Loc.translate("templates.action.paste"));
        iPopup.addSeparator();
        iPopup.add(new ClearContentsAction());
        iPopup.addSeparator();

        iSmartNamesMenu = new JMenu(Loc.translate("templates.menuitem.insertsmartname"));
        iPopup.add(iSmartNamesMenu);

        firePropertyChange("popup", old, iPopup);
    }

    private SmartName getSmartNameAt(Point aPoint)
    {
        // -1 means the point maps to no text position.
        int offset = viewToModel(aPoint);
        if (offset == -1)
        {
            return null;
        }

        return iDocument.getSmartNameAt(offset);
    }

    /**
     * The caret listener is removed while the caret is moved here, so CaretHandler does not react
     * to these moves and queue another Select. It is reinstalled unconditionally afterwards, even
     * if it was not installed before the call. The remembered position becomes the final dot: posA
     * when selecting backward, posB otherwise.
     */
    private void selection(int posA, int posB, boolean aBackward)
    {
        // Need to remove selection listener here
        uninstallCaretListener();

        if (aBackward)
        {
            setCaretPosition(posB);
            moveCaretPosition(posA);
            iCaretPosition = posA;
        }
        else
        {
            setCaretPosition(posA);
            moveCaretPosition(posB);
            iCaretPosition = posB;
        }

        // Set listener again
        installCaretListener();
    }

    // -------------------------------------------------------------
    // private classes
    // -------------------------------------------------------------

    /**
     * Used to provide a keystroke to transfer focus
     */
    private class FocusTransferer implements ActionListener
    {
        private boolean mForward;

        /**
         * If <code>aForward</code> evaluates to true, this will transfer focus
         * forward. If <code>aForward</code> evaluates to false, this will
         * transfer focus backward.
         */
        public FocusTransferer(boolean aForward)
        {
            mForward = aForward;
        }

        public void actionPerformed(ActionEvent aEvent)
        {
            if (mForward)
            {
                transferFocus();
            }
            else
            {
                transferFocusBackward();
            }
        }
    }

    /**
     * Handles smart name insertion and name changes of the model.
     */
    private class SmartNameModelHandler implements SN_IModelListener
    {
        public void SmartNameInserted(SmartName aSN, int aTxfID)
        {
            // Insertions are broadcast by the model to every field. Only the field whose ID
            // matches handles them.
            if (aTxfID == iId)
            {
                // Just in case we're in a dialog
                Window w = SwingUtilities.getWindowAncestor(SN_TTextField.this);
                if (w != null)
                    w.toFront();

                // The current behaviour is saved and KEEP_SELECTION is set before requesting
                // focus, so a selection made earlier survives the focus change and can be replaced
                // by the inserted smart name.
                final FocusLostSelectionBehavior behavior = getFocusLostSelectionBehavior();
                // keep our selection
                setFocusLostSelectionBehavior(FocusLostSelectionBehavior.KEEP_SELECTION);

                // request focus
                requestFocusInWindow();

                addSmartName(aSN);

                // change selection behavior again after edit has occurred
                SwingUtilities.invokeLater(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // invoke later to ensure this happens last
                        SwingUtilities.invokeLater(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                setFocusLostSelectionBehavior(behavior);
                            }
                        });
                    }
                });
            }
        }

        public void SmartNameSelected(SmartName aSN)
        {
        }

        public void URLAllowed(boolean aAllow)
        {
        }

        public void TNameChanged(T_TName aTName)
        {
            // Update attributes
            iDocument.Recall();
        }
    }

    /**
     * Action that clears the contents of this TextField.
     */
    private class ClearContentsAction extends AbstractAction
    {
        public ClearContentsAction()
        {
            putValue(Action.NAME, Loc.translate("templates.action.clearcontents"));
        }

        public void actionPerformed(ActionEvent aEA)
        {
            // clear also resets the remembered caret, which setText alone does not.
            setText("");
            clear();
        }
    }

    /**
     * Action that launches edit dialog defined through SN_ISmartNameEditor if
     * the editor is not null.
     */
    private class EditSmartNameAction extends AbstractAction
    {
        private String iSmartName;

        public EditSmartNameAction(String aSmartName)
        {
            iSmartName = aSmartName;
            putValue(Action.NAME, Loc.translate("templates.action.editsmartname"));
        }

        /**
         * Does nothing unless an editor is set and both the model and this smart name are
         * editable.
         */
        public void actionPerformed(ActionEvent aOA)
        {
            if (iEditor == null)
                return;

            if (!iEditor.isEditable(iModel))
                return;

            if (!iEditor.isSmartNameEditable(iSmartName, iModel))
                return;

            // Get our parent window (if it still exists)
            Window parentWindow = SwingUtilities.getWindowAncestor(SN_TTextField.this);
            // Launch edit dialog
            iEditor.editSmartName(parentWindow, iSmartName, iModel, null);
        }
    }

    private class FocusHandler implements FocusListener
    {
        /**
         * The caret position is stored so that later smart name insertions, for example from the
         * dialog, land where the user left off. Only a permanent focus loss commits the edit. The
         * event is then passed on to the scroll pane's own focus listeners with the scroll pane as
         * source.
         */
        public void focusLost(FocusEvent aFE)
        {
            try
            {
                // set caret position
                iCaretPosition = getCaretPosition();

                // Need to remove selection listener here
                uninstallCaretListener();

                // if this is not temporary then we initiate the commit of edit
                if (!aFE.isTemporary())
                    commitEdit();

                // Mimic the focus listener of scrollpane
                FocusListener[] listener = getScrollPane().getFocusListeners();
                // The forwarded event is marked temporary when focus moves to this field's own
                // scroll pane.
                boolean temporary = getScrollPane() == aFE.getOppositeComponent();
                FocusEvent event = new FocusEvent(getScrollPane(), aFE.getID(), temporary, aFE.getOppositeComponent());
                if (listener != null)
                {
                    for (int i = 0; i < listener.length; i++)
                    {
                        listener[i].focusLost(event);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * On focus gain the field publishes its URL allowance and ID to the model and points any
         * open smart name dialog at this model. The caret listener is installed last, so caret
         * moves during setup are not handled.
         */
        public void focusGained(FocusEvent aFE)
        {
            try
            {
                // set caret position
                iCaretPosition = getCaretPosition();

                if (URLAllowed())
                {
                    iModel.SetURLAllowed(true);
                }
                else
                {
                    iModel.SetURLAllowed(false);
                }

                iModel.SetActiveTextField(GetID());

                // Get the window ancestor (in case we're in a dialog)
                Window w = SwingUtilities.getWindowAncestor(SN_TTextField.this);
                SN_TDlg d = null;
                if (w != null)
                    d = SN_TDlg.getDialog(w);

                if (d != null)
                    d.setModel(iModel);

                // Need to set selection listener now
                installCaretListener();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private class CaretHandler implements CaretListener
    {
        /**
         * Caret Update.
         */
        public void caretUpdate(CaretEvent aCE)
        {
            // get current position
            int position = aCE.getDot();
            int mark = aCE.getMark();

            if (iCaretPosition == position)
            {
                return;
            }

            // determine direction of caret movement
            boolean lBackward = false;
            if (iCaretPosition > position)
            {
                // Backwards
                lBackward = true;
            }

            // Under the AtZero policy, the model's URL allowance is only toggled when the caret
            // crosses position 0.
            if (AllowURLPolicy.AtZero.equals(iAllowURLPolicy))
            {
                // Look for changes in caret position(s)
                // that would affect url allowance.
                if (iCaretPosition == 0 && position != 0)
                {
                    iModel.SetURLAllowed(false);
                }
                else if (iCaretPosition != 0 && position == 0)
                {
                    iModel.SetURLAllowed(true);
                }
            }

            // set old position to current one
            iCaretPosition = position;

            // With a collapsed caret, a caret that steps one position into a smart name element
            // jumps over it, and one that lands deeper selects the whole element. For example,
            // with an element spanning 5 to 12, moving right to 6 puts the caret at 12, moving
            // left to 11 puts it at 5, and clicking at 8 selects 5 to 12 and reports that smart
            // name to the model. A smart name therefore cannot be partly selected or edited from
            // inside.
            if (position == mark)
            {
                // calculate current caret position on the model
                int modelPos = getCaretPosition();
                // get selection pos
                int[] pos = iDocument.ConvertCaretPosToElementPos(modelPos);

                if (pos[0] != -1)
                {
                    // jump over the element if the caret just entered it at its very start or very end
                    if (lBackward && position == (pos[1] - 1))
                    {
                        // very end of element
                        Select(pos[0], pos[0], lBackward);
                    }
                    else if (!lBackward && position == (pos[0] + 1))
                    {
                        // very start of element
                        Select(pos[1], pos[1], lBackward);
                    }
                    else
                    {
                        Select(pos[0], pos[1], lBackward);
                        // get smart name at position
                        SmartName sn = iDocument.getSmartNameAt(modelPos);
                        if (sn != null)
                        {
                            iModel.SelectSN(sn);
                        }
                    }
                }
                else
                {
                    Select(modelPos, modelPos, lBackward);
                }
            }
            else
            {
                // get marker values
                int start = Math.min(position, mark);
                int end = Math.max(position, mark);

                // A range selection is widened to whole element boundaries. If the document
                // reports -1, the selection is left as the user made it.
                int[] pos = iDocument.ConvertSelectionToModelSelection(start, end);

                if (pos[0] != -1)
                {
                    Select(pos[0], pos[1], lBackward);
                }
            }
        }
    }

    private class PopupHandler extends MouseAdapter
    {
        /**
         * isPopupTrigger is true on press on some platforms and on release on others, so both are
         * checked.
         */
        public void mouseReleased(MouseEvent aME)
        {
            if (aME.isPopupTrigger())
                DoPopup(aME);
        }

        public void mousePressed(MouseEvent aME)
        {
            if (aME.isPopupTrigger())
                DoPopup(aME);
        }

        private void updateEditMenuItem(SmartName aSmartName)
        {
            if (iPopup == null)
            {
                return;
            }

            // Index 0 holds either the edit item, with a separator at index 1, or the first
            // default item. Removing index 0 twice drops both the edit item and its separator.
            // setAction takes its enabled state from the new action, which re-enables the item
            // before the editability check.
            JMenuItem item = (JMenuItem) iPopup.getComponent(0);
            // first check to see if item is currently set as EditAction
            if (item.getAction() instanceof EditSmartNameAction)
            {
                if (aSmartName != null && iEditor != null && iEditor.isEditable(iModel))
                {
                    // Replace the action for the current smart name
                    item.setAction(new EditSmartNameAction(aSmartName.getName()));
                    // determine if action should be enabled
                    if (!iEditor.isSmartNameEditable(aSmartName.getName(), iModel))
                    {
                        item.setEnabled(false);
                    }
                }
                else
                {
                    // Remove separator and sm name action
                    iPopup.remove(0);
                    iPopup.remove(0);
                }
            }
            else
            {
                if (aSmartName != null && iEditor != null && iEditor.isEditable(iModel))
                {
                    // Insert edit menu option if smart name is selected
                    iPopup.add(new JPopupMenu.Separator(), 0);

                    // Create item and set disabled if it is not editable
                    item = new JMenuItem(new EditSmartNameAction(aSmartName.getName()));
                    if (!iEditor.isSmartNameEditable(aSmartName.getName(), iModel))
                    {
                        item.setEnabled(false);
                    }

                    iPopup.add(item, 0);
                }
            }
        }

        private void DoPopup(MouseEvent aME)
        {
            // Only do menu if enabled
            if (!isEnabled())
            {
                return;
            }

            if (iPopup == null)
            {
                SN_TTextField.this.createPopup();
            }

            if (iEditor != null)
            {
                // First update context menu for current selection
                // If there is a smart name here, we'll enable the EditSmartNameAction
                updateEditMenuItem(getSmartNameAt(aME.getPoint()));
            }

            // The submenu is rebuilt on every popup from the model's current actions. With one
            // action group the actions appear directly. With several, each group gets its own
            // scrolling submenu, sorted case-insensitively. With none, the submenu stays empty.
            iSmartNamesMenu.removeAll();

            // update Sublist
            Hashtable actiontable = iModel.GetSmartNameActions();
            Collection col = actiontable.keySet();
            if (col.size() == 1)
            {
                // If only one type of columns 
                //then display the column names without the column head as menu title
                List keys = new ArrayList(col);
                String key = (String) keys.get(0);
                Action[] actions = (Action[]) actiontable.get(key);
                for (int i = 0; i < actions.length; i++)
                {
                    iSmartNamesMenu.add(actions[i]);
                }

            }
            else if (col.size() > 1)
            {
                List keys = new ArrayList(actiontable.keySet());
                Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
                Iterator iter = keys.iterator();
                while (iter.hasNext())
                {
                    String key = (String) iter.next();

                    // make sure that the menu supports a lot of items
                    BG_TScrollMenu menu = new BG_TScrollMenu(key);
                    Action[] actions = (Action[]) actiontable.get(key);
                    for (int i = 0; i < actions.length; i++)
                    {
                        menu.add(actions[i]);
                    }
                    iSmartNamesMenu.add(menu);
                }
            }

            // Ensure the focus gets on correct text field
            SwingUtilities.invokeLater(new BG_TFocusGrabber(SN_TTextField.this));
            iPopup.show(aME.getComponent(), aME.getX(), aME.getY());
        }
    }

    private class ShowSNDialogAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent aEA)
        {
            // get current model
            Window w = SwingUtilities.getWindowAncestor(SN_TTextField.this);
            // Reuses the dialog already open for the window, otherwise opens one. Does nothing
            // without a window ancestor.
            if (w != null)
            {
                SN_TDlg d = SN_TDlg.getDialog(w);
                if (d != null)
                {
                    d.setModel(iModel);
                    d.toFront();
                }
                else
                {
                    SN_TDlg.showDialog(w, iModel);
                }
            }
        }
    }

    private class EditAction extends AbstractAction
    {
        private String mType;

        public EditAction(String aType)
        {
            super();

            putValue(Action.NAME, Loc.translate("applications.caption.EDIT"));

            mType = aType;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            BG_ITextComponentEditor editor = getTextComponentEditor(mType);

            // we need a concrete component editor to perform this action
            if (editor != null)
            {
                // how to access the text component value
                String value = getModelString();
                editor.edit(SN_TTextField.this, value);
            }
        }
    }

}
