package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxCompleter;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultKeySelectionManager;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorRendererComponent;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_THTMLFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Allows to specify that choices are still being loaded.
 * 
 * @see com.ralletor.bg.core.server.ui.general.BG_TComboBox
 */
public class TGC_TComboBox extends BG_TComboBox implements BG_IFreeable
{
    /**
     * Marker items mixed into the choices vector, matched with equals(). setSelectedItem ignores
     * separator and loading, so choosing either keeps the previous selection. The renderer and
     * formatters turn all three into a separator row or an empty string.
     */
    public static final Object sSeparator = Character.valueOf( '\uf001');
    public static final Object sAction = Character.valueOf( '\uf002');
    public static final Object sLoading = Character.valueOf('\uf003');

    /** 
     * The name of the option in the model. 
     */
    protected String                iOptionName;

    /**
     * The options model that holds our value
     */
    private TGF_IOptions            iModel;

	/** 
     * Available choices in the model (all or an upper subset for list state) 
     */
    private Vector<Object>          iAvailableChoicesMod;

    /** 
     * Available choices in the localized View (all or an upper subset for list state) 
     */
    private String[]                iAvailableChoicesLoc;

    /** 
     * Icons corresponding to the available choices (all or an upper subset for list state) 
     */
    private Icon[]                  iAvailableChoicesIcons;

    /** 
     * Current choices in the model 
     */
    private Vector<Object>          iChoicesMod;

    /** 
     * Current choices in the localized View 
     */
    private String[]                iChoicesLoc;

    /** 
     * Icons corresponding to the choices 
     */
    private Icon[]                  iChoicesIcons;
    
    /** 
     * Is the view a localized view
     */
    private boolean                 iLoc2Mod               = false;

    /**
     * Null when public parameter support was off at construction. Every use checks for null, and
     * BGFree resets it to null.
     */
    private Publishable             iPublishable           = null;

    /** SmartNamesModel for rendering and editing.
     * Objects of class SN_THTMLFormat should be used to format the output (similar to SN_TComboBoxRenderer)
     * Objects of class SN_TTextFormat should be used to format the input (similar to SN_TComboBoxEditor)
     */
    private SN_THTMLFormat          iSmartNameHTMLFormat   = null;
    private SN_TTextFormat          iSmartNameTextFormat   = null;

    private BG_TComboBoxCompleter<?> iCompleter;

    private boolean                 iUnavailableChoiceAllowed    = false;
    private Object                  iUnavailableChoice;

    private boolean                 iDisabledItemSelected = false;
    private String                  iPlaceholderText;
    private String                  iEmptyListText;
    private String                  iLoadingText;
    
    private boolean                 iAutoSelectAllowed     = true;
    private boolean                 iLoading               = false;

    private Color                   iDefaultForeground;
    /**
     * Foreground for a selected value that contains smart-name templates.
     */
    private Color                   iTemplateColor         = new Color(0, 128, 0);
    private boolean                 iCaseSensitive         = true;

    /** ActionListeners for this component */
    private ActionHandler           iCBListener            = new ActionHandler();
    /**
     * Commits on focus loss. installFocusListener moves it between editor components whenever the
     * editor or editability changes.
     */
    private FocusHandler            iFListener             = new FocusHandler();

    /**
     * Objects of class TGC_TComboBox should be made using this constructor. This constructor takes an
     * additional <code>iconChoices</code> parameter to specify an Icon for each choice.
     * 
     * <P>
     * 
     * Make sure that the <code>choices</code>, <code>labelChoices</code> and <code>iconChoices</code> arrays have
     * the same length. If some combobox items should have no icon, just leave them <code>null</code> in the
     * <code>iconChoices</code> array.
     * 
     * <P>
     * 
     * Note that an icon may not necessarily be displayed when the combobox is not editable, even if an icon has
     * been configured!
     * 
     * @param aModel
     *            TGF_IOptions that wraps the model data
     * @param aOptionName
     *            name of the option represented by this widget
     * @param aChoices
     *            Vector of Objects, containing all the possible model value for this option
     * @param aLabelChoices
     *            array of Strings, containing human-understandable labels that correspond to the model values
     * @param aIconChoices
     *            array of Icons, info icons for the possible model values
     */
    public TGC_TComboBox( TGF_IOptions aModel, String aOptionName, Vector<?> aChoices, String[] aLabelChoices, Icon[] aIconChoices )
    {
        this(aModel, aOptionName, aChoices, aLabelChoices, aIconChoices, true);
    }
    
    /**
     * Objects of class TGC_TComboBox should be made using this constructor. This constructor does not add an
     * icon for each choice.
     * 
     * @param aModel
     *            TGF_IOptions that wraps the model data
     * @param aOptionName
     *            name of the option represented by this widget
     * @param aChoices
     *            Vector of Objects, containing all the possible model values for this option
     * @param aLabelChoices
     *            array of Strings, containing human-understandable labels that correspond to the model values
     */
    public TGC_TComboBox( TGF_IOptions aModel, String aOptionName, Vector<?> aChoices, String[] aLabelChoices )
    {
        this(aModel, aOptionName, aChoices, aLabelChoices, null);
    }

    TGC_TComboBox( TGF_IOptions aModel, String aOptionName, Vector<?> aChoices, String[] aLabelChoices, Icon[] aIconChoices, boolean aPublicParameterSupport )
    {
        // The superclass needs a non-null model. SetChoices below replaces it at once with a model
        // built from the same choices.
        super((Vector)aChoices); //-- init with non-null dummy-model
        iModel = aModel;
        iOptionName = aOptionName;
        // Set before SetChoices so the default loading label is in place before any update() can
        // add the loading item.
        iLoadingText = Loc.translate("tgc.men.loading");
        
        SetChoices( aChoices, aLabelChoices, aIconChoices );

        //-- we only want very standard settings here (users of this class should specify their needs)
        setMaximumRowCount(17);
        setEditable( false );

        //-- install renderer
        setRenderer( new RendererAdapter( getRenderer() ) );
        
        //      strict default settings
        addActionListener( iCBListener );

        if ( !BG_TTheme.WINDOWS_CLASSIC )
        {
            setOpaque( false );
        }

        if (aPublicParameterSupport)
        {
            iPublishable = new Publishable( this );
        }
        
        // Type-ahead matches the localized labels through AutoCompleteFormatter rather than the
        // model values. Marker items match as empty strings.
        setKeySelectionManager(new BG_TDefaultKeySelectionManager(new BG_IFormatter[]{ new AutoCompleteFormatter() }));
    }

	@Override
    public void BGFree()
	{
		if ( iPublishable != null )
		{
			// false is passed through to deactivate, the same value setEditable uses before it
			// reactivates.
			iPublishable.deactivate(false);         //-- inactive PAP
			iPublishable = null;
		}
		if ( iCBListener != null )
		{
			removeActionListener(iCBListener);
			// Reset so a second BGFree call does nothing.
			iCBListener = null;             //-- to prevent double removes
		}
	}

    /**
     * Sets the combo to editable or not editable.
     * 
     * <p>
     * 
     * If the combobox is to be made editable and auto-completion is desired, make sure that you call 
     * {@link #setAutoCompleteAllowed(boolean)} <b>after</b> calling this method.
     * 
     * @param aEditable
     *            true when the combobox shall be editable, false otherwise.
     */
    @Override
    public void setEditable( boolean aEditable )
    {
        // The type info built by createTypeInfo depends on editability: a popup type when not
        // editable, a simple type when editable. It is rebuilt only on an actual change.
        if ( isEditable() != aEditable )
        {
            super.setEditable( aEditable );
            
            if ( iPublishable != null )
            {
                iPublishable.deactivate(false);
                iPublishable.activate(); // force re-initialization of Type Info
            }
        }
        
        // Runs even when editability did not change. Remove-then-add in installFocusListener keeps
        // at most one listener on the editor component.
        installFocusListener(aEditable);
    }
    
    /**
     * Displays the given text as long as no selection is available.
     * <P>
     * This method can also be used to disallow programmed selections, but not disable manual selections! In fact,
     * only {@link #update()} and {@link #setSelectedItem} can be used to make non-empty selections!
     * <P>
     * An empty item will automatically be added to the available choices.
     * 
     * @param aText
     *            the text to display, set to <code>null</code> to disable (the default)
     */
    public void setPlaceholderText(String aText)
    {
        iPlaceholderText = aText;
    }
    
    /**
     * Add an item to the available choices, but disable selection until choices become available.
     * 
     * @param aText
     *            the text to display, set to <code>null</code> to disable (the default)
     */
    public void setEmptyListText(String aText)
    {
        iEmptyListText = aText;
    }

    /**
     * Add an item to the available choices, but disable selection while available choices are being downloaded.
     * 
     * @param aText
     *            the text to display, set to <code>null</code> to disable (the default)
     */
    public void setLoadingText(String aText)
    {
        iLoadingText = aText;
    }

    /**
     * Do not allow auto-selection of the first choice (the default is true)
     * 
     * @param aAutoSelectAllowed
     *            whether auto-selection may take place
     * @see #setPlaceholderText(String)
     */
    public void setAutoSelectAllowed(boolean aAutoSelectAllowed)
    {
        iAutoSelectAllowed = aAutoSelectAllowed;
    }
    
    public void setUnavailableChoiceAllowed(boolean aValue)
    {
        iUnavailableChoiceAllowed = aValue;
    }
    
    public boolean isUnavailableChoiceAllowed()
    {
        return iUnavailableChoiceAllowed;
    }
    
    /**
     * Editable: any text not found in the current choices counts as unavailable, except smart-name
     * strings with templates. Not editable: true only while the remembered unavailable value is
     * the very object selected, compared with ==.
     */
    public boolean isUnavailableChoiceSelected()
    {
        if (isEditable())
        {
            Object selectedItem = getSelectedItem();
            if (iSmartNameHTMLFormat != null && selectedItem instanceof String && 
                    SmartName.ContainsTemplates((String)selectedItem))
            {
                return false;
            }
            
            int index = -1;

            if (!iCaseSensitive && selectedItem instanceof String)
            {
                // With case-insensitive matching, a typed string differing only in case from a
                // choice is not unavailable.
                index = indexOfCaseInsensitive(iChoicesMod, (String)selectedItem);
            }
            else
            {
                index = iChoicesMod.indexOf(selectedItem);
            }
            
            return index == -1;
        }
        
        // While loading, the choices are still incomplete, so nothing is reported as unavailable.
        if (isLoading()) return false;
        
        if (iUnavailableChoice == null) return false;
        
        return iUnavailableChoice == getSelectedItem();
    }
    
    public void setCaseSensitive(boolean aValue)
    {
        iCaseSensitive = aValue;
    }
    
    public boolean isCaseSensitive()
    {
        return iCaseSensitive;
    }
    
    /**
     * Allow or disallow auto-completion. Auto-completion kicks in automatically when the <code>TGC_TComboBox</code>
     * is editable and shows a list of choices (suitable auto-completions).
     * 
     * @param aValue
     *            whether auto-completion is to be allowed
     * @see #isAutoCompleteAllowed()
     */
    public void setAutoCompleteAllowed(boolean aValue)
    {
        // Only one completer exists at a time. Turning auto-completion on again keeps the existing
        // one, and turning it off disposes it.
        if (aValue)
        {
            if (iCompleter == null)
            {
                iCompleter = new BG_TComboBoxCompleter( this, new AutoCompleteFormatter() );
            }
        }
        else if (iCompleter != null)
        {
            iCompleter.dispose();
            iCompleter = null;
        }
    }
    
    /**
     * Check whether auto-completion is allowed.
     * 
     * @return true if auto-completion is allowed
     * @see #setAutoCompleteAllowed(boolean)
     */
    public boolean isAutoCompleteAllowed()
    {
        return iCompleter != null;
    }
    
    public void setLocalizedEditor(boolean aValue)
    {
        ComboBoxEditor editor = getEditor();
        // The wrapper and iLoc2Mod are switched together. Setting the same state twice changes
        // nothing.
        if (aValue)
        {
            if (!(editor instanceof LocalizedComboBoxEditor))
            {
                setLoc2Mod(aValue);
                setEditor(new LocalizedComboBoxEditor(editor, new ItemFormatter()));
            }
        }
        else if (editor instanceof LocalizedComboBoxEditor)
        {
            setLoc2Mod(aValue);
            // Restores the editor that was wrapped. Other editors set in between are not
            // unwrapped.
            setEditor(((LocalizedComboBoxEditor)editor).getDelegate());
        }
    }

    @Override
    public void setEditor(ComboBoxEditor anEditorComponent)
    {
        // Detaches the focus listener and completer from the old editor, then reattaches both to
        // the new one. The completer is recreated only if it existed before.
        installFocusListener(false);
        boolean autocomplete = isAutoCompleteAllowed();
        setAutoCompleteAllowed(false);
        super.setEditor(anEditorComponent);
        setAutoCompleteAllowed(autocomplete);
        // Installs the focus listener even on a non-editable combo. setEditable(false) does not
        // remove it, because it passes false only after this call.
        installFocusListener(true);
    }
    
    /**
     * Return the options model that holds the option to be published by this combo box
     *
     * @return the TGF_IOptions
     */
    public TGF_IOptions getOptionsModel( )
    {
        return iModel;
    }
    
    /**
     * Return the name of the parallel option in the options model
     * 
     * @return the option name
     */
    public String getOptionName()
    {
        return iOptionName;
    }

    public boolean getAllowPublicParameterSupport()
    {
        // false when the combo was built without public parameter support.
        return iPublishable == null ? false : iPublishable.getAllowPublicParameterSupport();
    }

    /** returns public parameter display name
     * @return The display name for this component.<br>
     *         Default: the localized bg name.<br>
     *         If null: the PAP for this component is not published
     * @see setDisplayName
     */
    public String getDisplayName()
    {
        return iPublishable == null ? null : iPublishable.getDisplayName();
    }

    /** Enable/Disable public parameter support.
     *
     * @param [in] enabled If true the PAP support is enabled for this component<br>
     *                     If false the PAP support is disabled for this component
     */
    public void setAllowPublicParameterSupport(boolean enabled )
    {
        if (iPublishable != null)
        {
            iPublishable.setAllowPublicParameterSupport(enabled);
        }
    }

    public void setDisplayName(String displayName)
    {
        if ( iPublishable != null )
        {
            iPublishable.setDisplayName(displayName);
        }
    }

    /**
     * Set loading state. While loading, a loading item is added to the available choices on the next
     * {@link #update()}.
     * 
     * @param aLoading
     *            new loading state of the combobox
     */
    public void setLoading(boolean aLoading)
    {
        iLoading = aLoading;
    }
    
    /**
     * Gets loading state
     * @return the loading state of the combobox
     */
    public boolean isLoading()
    {
        return iLoading;
    }
    
    /**
     * Changes the current Choices and selects the choice at the given index.
     * 
     * @param aChoices
     *            New Choices.
     * @param aLabelChoices
     *            [in] New Localized stringmap values.
     * @param aValueToSelect
     *            Index of the value to select after changing the choices
     */
    public void SetChoices( Vector<?> aChoices, String[] aLabelChoices, int aValueToSelect )
    {
        // aValueToSelect must be a valid index into aChoices. The item is selected both before and
        // after the choices change, because replacing the model resets the selection to the first
        // item.
        Object sel = aChoices.elementAt(aValueToSelect);
        setSelectedItem(sel);
        
        SetChoices( aChoices, aLabelChoices );

        // The model receives the new value directly. It is not routed through commitEdit, so
        // placeholder handling does not apply.
        if( iModel!=null ) iModel.setOption(iOptionName, sel);
        setSelectedItem(sel);
    }
    
    /**
     * Changes the current Choices.
     * 
     * @param aChoices
     *            New Choices
     * @param aLabelChoices
     *            [in] New Localized stringmap values
     */
    public void SetChoices( Vector<?> aChoices, String[] aLabelChoices )
    {
        SetChoices(aChoices, aLabelChoices, null);
    }

    /**
     * Changes the current Choices.
     * <p/>
     * Assumes the icons are aligned with the labels
     * @param aChoices
     *            New Choices
     * @param aLabelChoices
     *            [in] New Localized stringmap values
     * @param iconChoices
     *            [in] The icons for the display of the choices, null if no icons are available
     */
    public void SetChoices(Vector aChoices, String[] aLabelChoices, Icon[] iconChoices)
    {
        // Icons must line up one-to-one with labels. A null icons array means no icons.
        if (aLabelChoices != null && iconChoices != null && aLabelChoices.length != iconChoices.length)
            throw new IllegalArgumentException(aLabelChoices.length + " <> " + iconChoices.length);
        // Drops the saved snapshot of available choices, so the next addVolatileItems call
        // snapshots these new choices.
        iAvailableChoicesLoc = null;
        iAvailableChoicesMod = null;
        iAvailableChoicesIcons = null;
        updateChoices(aChoices, aLabelChoices, iconChoices);
    }
    
    /**
     * Indicates to the renderer that it should use SmartNamesModel for rendering and SmartNamesModel to substitute templates in the text editor.<br>
     */
    public void setContainsSmartNames(SN_TModel aSmartNames)
    {
        if (aSmartNames != null)
        {
            iSmartNameHTMLFormat = new SN_THTMLFormat(aSmartNames);
            iSmartNameTextFormat = new SN_TTextFormat(aSmartNames);
        }
        else
        {
            iSmartNameHTMLFormat = null;
            iSmartNameTextFormat = null;
        }
        // Only revalidates. Volatile items and the foreground colour are not recomputed here.
        revalidate();
    }

    /**
     * Gets the current choices
     * 
     * @return A pointer to the current choices Vector or <code>null</code> if not initialized
     */
    public Object[] GetChoices()
    {
        // Index 0 holds the model-value Vector and index 1 the label array. Both are the live
        // fields and may include marker and volatile items.
        Object ret[] = new Object[2];
        ret[0] = iChoicesMod;
        ret[1] = iChoicesLoc;

        return ret;
    }


    @Override
    public Object getSelectedItem()
    {
        Object item = super.getSelectedItem();
        // With a localized editor, typed text is mapped back to the model value of the first
        // matching label. Text without a match is returned unchanged.
        if (iLoc2Mod && item instanceof String)
        {
            item = Loc2Mod((String)item);
        }
        return item;
    }
    
    @Override
    public void setSelectedItem( Object anObject )
    {
        Object item = anObject;
        if (sSeparator.equals(anObject))
        {
            //do not set it
            return;
        }
        if (sLoading.equals(anObject))
        {
            return;
        }
        if (iLoc2Mod && anObject instanceof String)
        {
            item = Loc2Mod((String)anObject);
        }
        super.setSelectedItem(item);
    }


    /**
     * Commit the item displayed by the TGC_TComboBox to the model.
     */
    public void commitEdit()
    {
        // Without an options model there is nothing to commit to, so the model-dependent steps
        // below are skipped.
        if (iModel == null) return;
        Object selectedItem = getSelectedItem();
        if (selectedItem == null)
        {
            // With nothing selected, the first list element is committed. On an empty
            // DefaultComboBoxModel that element is null.
            selectedItem = getModel().getElementAt(0);
        }
        else if (iLoc2Mod && selectedItem instanceof String)
        {
            selectedItem = Loc2Mod((String)selectedItem);
        }
        
        // A placeholder entry is the empty string at index 0. Once a real value is chosen, the
        // list is rebuilt from the saved snapshot so the placeholder row disappears. The selection
        // is then reapplied, because the rebuilt model starts on its first item.
        if (iPlaceholderText != null && !"".equals(selectedItem))
        {
            if (iChoicesMod != null && iChoicesMod.size() > 0 && "".equals(iChoicesMod.get(0)))
            {
                //placeholder has been deleted, we must force an update even if selection is not changed
                updateChoices(iAvailableChoicesMod,  iAvailableChoicesLoc, iAvailableChoicesIcons);
                setSelectedItem(selectedItem);
                iDisabledItemSelected = false;
            }
        }
        updateForeground();
        iModel.setOption(iOptionName, selectedItem);
    }

    /**
     * Initialize the gui value of the combo with the model value.
     */
    public void update()
    {
        // Without an options model there is no value to read, so update() returns at once.
        if ( iModel == null ) return;
        
        Object optionValue = iModel.getOption( iOptionName );
        // A missing option is treated as "", the value that stands for the placeholder and
        // empty-list rows.
        if (optionValue == null) optionValue = "";

        // Read back the selection after setting it. When not editable, JComboBox keeps the old
        // selection for a value that is not in the list, so the two can differ.
        setSelectedItem( optionValue );

        Object selectedItem = getSelectedItem();
        if (selectedItem == null) selectedItem = "";
        
        //-- if the modifier has a case sensitivity problem with us, let _us_ solve it:
        if (!iCaseSensitive && selectedItem instanceof String && optionValue instanceof String && 
                !selectedItem.equals(optionValue) && 
                ((String)selectedItem).equalsIgnoreCase((String)optionValue))
        {
            optionValue = selectedItem;
            iModel.setOption(iOptionName, selectedItem);
        }

        // Unless unavailable values are allowed or choices are still loading, the model is
        // overwritten with whatever ended up selected. With a placeholder and auto-select, an
        // empty model value is replaced by the selection in the same way.
        if ((!iUnavailableChoiceAllowed && !isLoading() && !selectedItem.equals(optionValue)) ||
                (iAutoSelectAllowed && iPlaceholderText != null && "".equals(optionValue)))
        {
            optionValue = selectedItem;
            iModel.setOption(iOptionName, selectedItem);
        }
        
        // Must run after the model reconciliation above, because it decides on the volatile items
        // by comparing the final option value with the selection.
        addVolatileItems(optionValue, selectedItem);
        updateForeground();
    }

    /**
     * Make this component work properly with the BoxLayout (let it shrink).
     */
    @Override
    public Dimension getMinimumSize()
    {
        // Keeps the preferred height but allows shrinking to 40 pixels wide.
        Dimension size = super.getPreferredSize();
        size.width = 40;
        return size;
    }
    
    /**
     * Override this method to create an editor component for your own subclasses of TGC_TComboBox.
     * 
     * @return The editor component to be used in a public-parameter dialog.
     */
    protected TGC_TComboBox createEditorComponent(TGF_IOptions aModel, String aOptionName)
    {
        // Subclasses must override this method. Otherwise the public-parameter editor would be a
        // plain TGC_TComboBox that lacks the subclass behaviour.
        if (!getClass().equals(TGC_TComboBox.class))
        {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". "
                    + "Please override createEditorComponent() for " + getClass().getSimpleName());
        }
        // Copies the current choices, including any marker or volatile items present at the time.
        return new TGC_TComboBox(aModel, aOptionName, iChoicesMod, iChoicesLoc, iChoicesIcons);
    }
    
    
    /* ------------------------------------------------------------------------ */
    /* Misc */
    /* ------------------------------------------------------------------------ */

    void setLoc2Mod( boolean aLoc2Mod )
    {
        iLoc2Mod = aLoc2Mod;
    }
    
    String Mod2Loc( Object aMod )
    {
        return Mod2Loc(aMod, -1);
    }
    
    void addRestrictedValues( AT_TPublicParameter aPar )
    {
        Vector<AT_TRestrictedValue>    restValues = new Vector<AT_TRestrictedValue>();
        // Separators and action markers are left out, so restricted-value indexes differ from
        // combo indexes.
        for ( int i = 0; i < iChoicesMod.size(); ++i )
        {
            if (!sSeparator.equals(iChoicesMod.elementAt(i)) && !sAction.equals(iChoicesMod.elementAt(i)))
            {
                restValues.add( new AT_TRestrictedValue( iChoicesLoc[i], iChoicesMod.elementAt( i ) ) );
            }
        }
        aPar.setRestrictedValues( restValues );

        // Shifts the default index past the first separator only. Example: choices [x, separator,
        // y] with y selected at index 2 give default 1, which is y's position in the restricted
        // list [x, y].
        int separatorIndex = iChoicesMod.indexOf(sSeparator);
        int index = getSelectedIndex();
        if (separatorIndex >= 0 && index > separatorIndex)
        {
            index--;
        }
        aPar.setDefault(index);
    }

    
    /* ------------------------------------------------------------------------ */
    /* Helpers */
    /* ------------------------------------------------------------------------ */
    
    private String Mod2Loc( Object aMod, int aIndex )
    {
        String   loc = null;

        // A valid index takes precedence over the object. The object is looked up only when the
        // index is out of range, such as -1.
        if ( ( aIndex >= 0 ) && ( aIndex < iChoicesLoc.length ) )
        {
            loc = iChoicesLoc[aIndex];
        }
        else if ( aMod != null )
        {
            // try to find the text in the choices array
            int idx = iChoicesMod.indexOf( aMod );
            
            if ( ( idx >= 0) && ( idx < iChoicesLoc.length ) )
            {
                loc = iChoicesLoc[idx];
            }
            else
            {
                // A value not among the choices is shown through toString(). BG_TAnyNull shows as
                // an empty label.
                loc = BG_TAnyNull.sInstance.equals(aMod) ? "" : aMod.toString();
            }
        }
        else
        {
            loc = "";
        }

        return loc;
    }

    private Object Loc2Mod( String aLoc )
    {
        Object mod = null;

        if ( aLoc == null )
        {
            return mod;
        }

        int idx  = -1;

        if ( iChoicesLoc != null )
        {
            // Stops at the first matching label, so with duplicate labels the earlier model value
            // wins.
            for ( int i = 0; ( idx < 0 ) && ( i < iChoicesLoc.length ); i++ )
            {
                if ( iCaseSensitive )
                {
                    if ( aLoc.equals( iChoicesLoc[i] ) )
                    {
                        idx = i;
                    }
                }
                else if ( aLoc.equalsIgnoreCase( iChoicesLoc[i] ) )
                {
                    idx = i;
                }
            }
        }

        if ( (iChoicesMod != null) && ( idx >= 0 ) && ( idx < iChoicesMod.size() ) )
        {
            mod = iChoicesMod.elementAt( idx );
        }
        else
        {
            // Text without a matching label is returned as the model value itself.
            mod = aLoc;
        }

        return mod;
    }
    
    private void installFocusListener( boolean aInstall )
    {
        try
        {
            ComboBoxEditor editor = getEditor();
            Component editorComp = editor != null ? editor.getEditorComponent() : null;
            if (editorComp != null)
            {
                // Removed first so that repeated installs never add the listener twice.
                editorComp.removeFocusListener( iFListener );
                if ( aInstall )
                {
                    editorComp.addFocusListener( iFListener );
                }
            }
        }
        catch ( Throwable t )
        {
            t.printStackTrace();
        }
    }

    /**
     * Rebuilds the list from the saved snapshot of available choices, putting at most one special
     * row in front. Priority order is loading, then unavailable value, then empty-list text, then
     * placeholder.
     */
    private void addVolatileItems( Object aOptionValue, Object aSelectedItem )
    {
        // Adapt iUnavailableChoice to match a possible change of model
        if (iUnavailableChoice != null && iAvailableChoicesMod == null)
        {
            if (iChoicesMod.contains(iUnavailableChoice))
            {
                iUnavailableChoice = null;
            }
        }
        
        // Prepare all flags that indicate the special list items to add
        boolean addLoading = false;
        boolean addUnavailable = false;
        boolean addEmpty = false;
        boolean addPlaceholder = false;
        
        if (isLoading())
        {
            addLoading = true;
            // Keep the unavailable choice until loading is finished.
            if (!aSelectedItem.equals(aOptionValue))
            {
                iUnavailableChoice = aOptionValue;
            }
        }
        // Placeholder prohibits addition of unavailable item, but placeholder may be removed as an option by external set
        else if (iUnavailableChoiceAllowed && !aSelectedItem.equals(aOptionValue) &&
                (iPlaceholderText == null || !"".equals(aOptionValue)))
        {
            addUnavailable = true;
            iUnavailableChoice = aOptionValue;
        }
        else if (iEmptyListText != null && isModelEmpty())
        {
            addEmpty = true;
        }
        else if (iPlaceholderText != null && "".equals(aOptionValue))
        {
            
            addPlaceholder = true;
        }
        // Reset on every call. Set again below only for the empty, placeholder and loading rows,
        // which updateForeground then greys out.
        iDisabledItemSelected = false;
        
        // Nothing to add: the current list is kept, even if it still holds volatile rows from an
        // earlier call.
        if (!addEmpty && !addPlaceholder && !addUnavailable && !addLoading) return;
        
        // Get the available choices and remember them
        Vector availMod = iAvailableChoicesMod != null ? iAvailableChoicesMod : iChoicesMod;
        // A separator goes between the special row and the real choices only if real choices
        // exist. An empty list gets the special row alone.
        boolean deleteSeparators = !availMod.isEmpty();
        // The first call snapshots the current choices. Later calls rebuild from that snapshot, so
        // volatile rows never pile up.
        if (iAvailableChoicesMod == null)
        {
            iAvailableChoicesMod = iChoicesMod;
            iAvailableChoicesLoc = iChoicesLoc;
            iAvailableChoicesIcons = iChoicesIcons;
        }
        
        if (addEmpty || addPlaceholder || addLoading)
        {
            //changing the choices can cause the selection to change, then 
            //we force the selection not to be an item. 
            //the present selection will be set later on for compatibility with invalid selections.
            iDisabledItemSelected = true;
        }

        //prepare new choices from the temp lists (selection is preserved)
        
        Object addItemMod = null;
        String addItemLoc = null;
        boolean isItemAdded = false;
        if (addEmpty)
        {
            addItemMod = "";
            addItemLoc = iEmptyListText;
            isItemAdded = true;
        }
        else if (addPlaceholder)
        {
            addItemMod = "";
            addItemLoc = iPlaceholderText;
            isItemAdded = true;
        }
        else if (addUnavailable)
        {
            addItemMod = iUnavailableChoice;
            addItemLoc = iUnavailableChoice.toString();
            isItemAdded = true;
        }
        
        // Copies of the snapshot are modified, so the snapshot itself stays free of volatile rows.
        Vector choicesMod = new Vector(iAvailableChoicesMod);
        Vector choicesLoc = new Vector(Arrays.asList(iAvailableChoicesLoc));
        Vector choicesIcons = new Vector(Arrays.asList(iAvailableChoicesIcons));
        
        if (deleteSeparators)
        {
            // Items are inserted at index 0 in reverse display order. Example with choices [a, b]:
            // an unavailable value c gives [c, separator, a, b], and loading gives [loading,
            // separator, a, b].
            choicesMod.add(0, sSeparator);
            choicesLoc.add(0, null);
            choicesIcons.add(0, null);
        }
        
        if (isItemAdded)
        {
            choicesMod.add(0, addItemMod);
            choicesLoc.add(0, addItemLoc);
            choicesIcons.add(0, null);
        }
        
        if (addLoading)
        {
            if (isItemAdded)
            {
                choicesMod.add(0, sSeparator);
                choicesLoc.add(0, null);
                choicesIcons.add(0, null);
            }
            choicesMod.add(0, sLoading);
            choicesLoc.add(0, iLoadingText);
            choicesIcons.add(0, null);
        }
        
        String[] labels = new String[choicesLoc.size()];
        choicesLoc.toArray(labels);
        Icon[] icons = new Icon[choicesIcons.size()];
        choicesIcons.toArray(icons);
        
        //update the combo with the new choices
        updateChoices(choicesMod, labels, icons);
        
        // The new model starts on its first item. Reselecting the option value keeps the displayed
        // value, even when it is the unavailable one.
        setSelectedItem(aOptionValue); // make sure selection is set to the option value
    }

    private boolean isModelEmpty()
    {
        Vector availableChoices = iAvailableChoicesMod != null ? iAvailableChoicesMod : iChoicesMod;
        for (Object item : availableChoices)
        {
            // Null entries, separators and action markers do not count as choices.
            if (item != null && !item.equals(sSeparator) && !item.equals(sAction)) return false;
        }
        return true;
    }

    private void updateChoices(Vector aChoicesMod, String[] aChoicesLab, Icon[] aIcons )
    {
        iChoicesMod = aChoicesMod;
        iChoicesLoc = aChoicesLab;
        // Without icons, an all-null array of the label length keeps index lookups in the renderer
        // within bounds. Labels must not be null here.
        iChoicesIcons = aIcons == null ? new Icon[aChoicesLab.length] : aIcons;

        // A new DefaultComboBoxModel selects its first element, so callers reapply the selection
        // afterwards.
        setModel( new DefaultComboBoxModel( iChoicesMod ) );
        updatePublicParameter();
    }
    
    private void updateForeground()
    {
        // A non-null iDefaultForeground means a temporary colour is active. It is restored first,
        // then saved again whenever a greyed or template colour is applied.
        if (iDefaultForeground != null)
        {
            setForeground(iDefaultForeground);
            iDefaultForeground = null;
        }
        if (iDisabledItemSelected)
        {
            if (iDefaultForeground == null)
            {
                iDefaultForeground = getForeground();
            }
            setForeground(UIManager.getColor("Label.disabledForeground"));
        }
        else if (iSmartNameHTMLFormat != null)
        {
            Object selectedItem = getSelectedItem();
            if (selectedItem instanceof String && 
                    SmartName.ContainsTemplates((String) selectedItem))
            {
                if (iDefaultForeground == null)
                {
                    iDefaultForeground = getForeground();
                }
                setForeground(iTemplateColor);
            }
        }
    }

    /**
     * Make sure that the PAP knows that this combo box may have been updated
     */
    private void updatePublicParameter()
    {
        // Only non-editable combos with an existing parameter that has no restricted values yet
        // are refreshed. Parameters that already carry values are left as they are.
        if (!isEditable() && iPublishable != null && iPublishable.getAllowPublicParameterSupport())
        {
            TGFS_TPublicParametersModel model = iPublishable.getPublicParametersModel();
            String optionName = iPublishable.getOptionName();
            AT_TPublicParameter par = model.getPublicParameter(optionName);
            if (par != null)
            {
                Vector val = par.getRestrictedValues();
                if (val == null || val.isEmpty())
                {
                    iPublishable.resetTypeInfo();
                    // The type info is reset first so that createPublicParameter builds it from
                    // the current choices.
                    model.setPublicParameter(optionName, iPublishable.createPublicParameter());
                }
            }
        }
    }
  
    /**
     * Same as existing indexOf(), but ignore case (see {@link #isCaseSensitive()}
     */
    private static int indexOfCaseInsensitive(List<?> aList, String aValue)
    {
        // A null value matches only a null element. A non-String element never matches a string.
        int size = aList.size();
        if (aValue == null)
        {
            for (int i = 0; i < size; i++)
            {
                if (aList.get(i) == null) return i;
            }
        }
        else
        {
            for (int i = 0; i < size; i++)
            {
                Object obj = aList.get(i);
                if (obj instanceof String && aValue.equalsIgnoreCase((String)obj)) return i;
            }
        }
        return -1;
    }
        
    private class ActionHandler implements ActionListener
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Every action event, including those fired by programmatic selection changes, writes
            // the selection into the options model.
            commitEdit();
        }
    }

    private class FocusHandler extends FocusAdapter
    {
        @Override
        public void focusLost( FocusEvent arg0 )
        {
            try
            {
                commitEdit();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Small ListRenderer to render Empty-rows .
     */
    private class RendererAdapter implements ListCellRenderer
    {
        private ListCellRenderer iDelegate;
        private Component        iSeparator;
        
        public RendererAdapter( ListCellRenderer aDelegate )
        {
            iSeparator = new BG_TSeparatorRendererComponent();
            iDelegate = aDelegate;
        }

        @Override
        public Component getListCellRendererComponent( JList aList, Object aObject, int aIndex, boolean aIsSelected, boolean aCellHasFocus )
        {
            // Separator markers get a dedicated component, so the delegate renderer never sees
            // them.
            if (sSeparator.equals(aObject))
            {
                iSeparator.setFont(aList.getFont());
                return iSeparator;
            }

            String text = null;
            Icon icon = null;
            // Index -1 is the closed combo's display area. It falls through to the lookup by
            // object.
            if ( ( aIndex >= 0 ) && ( aIndex < iChoicesLoc.length ) )
            {
                text = iChoicesLoc[aIndex];
                icon = iChoicesIcons[aIndex];
            }
            else if ( aObject != null )
            {
                // try to find the text in the choices array
                int idx = iChoicesMod.indexOf( aObject );

                if ( ( idx >= 0) && ( idx < iChoicesLoc.length ) )
                {
                    text = iChoicesLoc[idx];
                    icon = iChoicesIcons[idx];
                }
                else
                {
                    // A single space keeps the row from collapsing to zero height.
                    text = " ";
                }
            }
            else
            {
                text = " ";
            }

            if (iSmartNameHTMLFormat != null && SmartName.ContainsTemplates(text))
            {
                if (!TGC_TComboBox.this.isEnabled())
                {
                    iSmartNameHTMLFormat.setTemplateForeground(UIManager.getColor("ComboBox.disabledForeground"));
                }
                else if (aIsSelected && aIndex >= 0)
                {
                    iSmartNameHTMLFormat.setTemplateForeground(UIManager.getColor("ComboBox.selectionForeground"));
                }
                else
                {
                    iSmartNameHTMLFormat.setTemplateForeground(null);
                }
                
                // The display area gets the plain text format, and list rows get the HTML format.
                if (aIndex == -1)
                {
                    text = iSmartNameTextFormat.format(text);
                }
                else
                {
                    text = iSmartNameHTMLFormat.format(text);
                }
                
            }
            
            // While loading, the display area shows the loading text instead of the selected
            // value.
            if (isLoading() && aIndex < 0 && aObject != null && aObject.equals(getSelectedItem()))
            {
                text = iLoadingText;
            }

            boolean render = true;
            // Greyed rows: the placeholder entry when not highlighted, the loading marker, and the
            // remembered unavailable value while loading.
            if ((!aIsSelected && iPlaceholderText != null && "".equals(aObject)) ||
                    (isLoading() && sLoading.equals(aObject)) ||
                    (isLoading() && iUnavailableChoice != null && iUnavailableChoice.equals(aObject)))
            {
                render = false;
            }
            
            // The loading row is never drawn highlighted.
            if (isLoading() && sLoading.equals(aObject))
            {
                aIsSelected = false;
            }
            
            Color foreground = null;
            // The delegate reads the list foreground, so the list colour is swapped only around
            // the delegate call and restored right after. Rows then use the normal colour, while
            // the combo may show a temporary one.
            if (iDefaultForeground != null)
            {
                foreground = aList.getForeground();
                aList.setForeground(iDefaultForeground);
            }
            if (!render)
            {
                if (foreground == null)
                {
                    foreground = aList.getForeground();
                }
                aList.setForeground(UIManager.getColor("Label.disabledForeground"));
            }
            Component comp = iDelegate.getListCellRendererComponent( aList, text, aIndex, aIsSelected, aCellHasFocus );
            if (foreground != null)
            {
                aList.setForeground(foreground);
            }
            
            // Icons apply only when the delegate returns a JLabel.
            if (icon != null && comp instanceof JLabel)
            {
                JLabel label = (JLabel)comp;
                label.setIcon(icon);
            }
            
            return comp;
        }
    }
    
    private class ItemFormatter implements BG_IFormatter
    {
        @Override
        public String getString(Object aValue)
        {
            return Mod2Loc(aValue);
        }
    }
    
    private class AutoCompleteFormatter implements BG_IFormatter<Object>
    {
        @Override
        public String getString(Object aValue)
        {
            String loc = null;
            
            // Marker items and values not among the choices match as empty strings during
            // type-ahead and completion.
            if (sAction.equals(aValue) || sSeparator.equals(aValue) || sLoading.equals(aValue))
            {
                return "";
            }
            
            // try to find the text in the choices array
            int idx = iChoicesMod.indexOf( aValue );
            
            if ( ( idx >= 0) && ( idx < iChoicesLoc.length ) )
            {
                loc = iChoicesLoc[idx];
            }
            
            if (loc != null)
            {
                return loc;
            }
            else
            {
                return "";
            }
        }
    }

    private static class LocalizedComboBoxEditor implements ComboBoxEditor
    {
        private ComboBoxEditor iDelegate;
        private BG_IFormatter iFormatter;

        public LocalizedComboBoxEditor(ComboBoxEditor aDelegate, BG_IFormatter aFormatter)
        {
            iDelegate = aDelegate;
            iFormatter = aFormatter;
        }

        public ComboBoxEditor getDelegate()
        {
            return iDelegate;
        }
        
        @Override
        public void addActionListener(ActionListener aL)
        {
            iDelegate.addActionListener(aL);
        }

        @Override
        public Component getEditorComponent()
        {
            return iDelegate.getEditorComponent();
        }

        @Override
        public Object getItem()
        {
            return iDelegate.getItem();
        }

        @Override
        public void removeActionListener(ActionListener aL)
        {
            iDelegate.removeActionListener(aL);
        }

        @Override
        public void selectAll()
        {
            iDelegate.selectAll();
        }

        /**
         * Shows the localized label for a model value. getItem still returns the raw typed text,
         * which getSelectedItem maps back when iLoc2Mod is set.
         */
        @Override
        public void setItem(Object aAnObject)
        {
            String str = iFormatter.getString(aAnObject);
            iDelegate.setItem(str);
        }
    }

    private static class Publishable extends TGFS_TAbstractPublishable
    {
        public Publishable(TGC_TComboBox aComponent)
        {
            super(aComponent);
        }
        @Override
        public String getOptionName()
        {
            // Accessing the fields directly requires the component to be a TGC_TComboBox.
            // getComponent() is cast on every call.
            return ((TGC_TComboBox)getComponent()).iOptionName;
        }

        @Override
        public void resetTypeInfo()
        {
            super.resetTypeInfo();
        }
        
        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_TComboBox comp = ((TGC_TComboBox)getComponent());
            // null when the combo has no options model.
            return comp.iModel == null ? null : comp.iModel.getPublicParametersModel();
        }
        
        @Override
        protected void addPublicParameterMouseListener(MouseListener aListener)
        {
            super.addPublicParameterMouseListener(aListener);
            // Child components such as the arrow button and editor receive the listener too, so
            // clicks anywhere on the combo reach it.
            Component[] comps = getComponent().getComponents();
            for (Component comp : comps)
            {
                comp.addMouseListener(aListener);
            }
        }

        @Override
        protected void removePublicParameterMouseListener(MouseListener aListener)
        {
            Component[] comps = getComponent().getComponents();
            for (Component comp : comps)
            {
                comp.removeMouseListener(aListener);
            }
            super.removePublicParameterMouseListener(aListener);
        }
        
        @Override
        protected AT_ITypeInfo createTypeInfo()
        {
            TGC_TComboBox comp = ((TGC_TComboBox)getComponent());
            
            /*
             * for combos that are not editable we create a popup-type-info
             */
            if ( ! comp.isEditable )
            {
                // Non-editable: a popup of label and value pairs, with separators and action
                // markers skipped so labels and values stay aligned.
                final Vector<String> vLabels  = new Vector<String>();
                final Vector<Object> vStrings = new Vector<Object>();
                for ( int i = 0; i < comp.iChoicesMod.size(); i++ )
                {
                    Object item = comp.iChoicesMod.get(i);
                    if (!sSeparator.equals(item) && !sAction.equals(item))
                    {
                        vStrings.add(item);
                        String loc  = comp.iChoicesLoc[i];
                        vLabels.add(loc);
                    }
                }
                return new AT_TPopupType( vLabels.toArray(new String[0]), vStrings );
            }
            
            // Editable: the simple type of the first non-marker value. null if no choice yields a
            // type.
            for (int i = 0; i < comp.iChoicesMod.size(); i++)
            {
                if (sSeparator.equals(comp.iChoicesMod.elementAt(i)) || 
                        sAction.equals(comp.iChoicesMod.elementAt(i))) continue;
                AT_TSimpleType.Type type = AT_TSimpleType.determineParameterType(
                        comp.iChoicesMod.elementAt(i));
                if (type != null)
                {
                    return new AT_TSimpleType(type);
                }
            }
            return null;
        }
        
        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TComboBox comp = ((TGC_TComboBox)getComponent());
            // The dialog edits a separate options model seeded with the current value, so the
            // component's own model changes only through the public-parameter flow.
            TGF_IOptions model = new TGF_TSimpleOptionsModel();
    
            model.setOption( 
                    getOptionName(), 
                    comp.getOptionsModel().getOption( getOptionName() ) );
    
            TGC_TComboBox editorComp = comp.createEditorComponent(model, getOptionName());
            editorComp.iLoc2Mod = comp.iLoc2Mod;
            editorComp.setEditable( comp.isEditable );
            // The renderer instance is shared with the original combo, not duplicated. The
            // editor gets its own instance with the same localization.
            editorComp.setRenderer(comp.getRenderer());
            editorComp.setLocalizedEditor(comp.getEditor() instanceof LocalizedComboBoxEditor);
            return new Editor(editorComp);
        }
    }

    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor( TGC_TComboBox aComponent )
        {
            super( aComponent );
        }
        
        @Override
        protected Object launch()
        {
            TGC_TComboBox editorComp = (TGC_TComboBox)getEditorComponent();
            if (editorComp.isEditable)
            {
                editorComp.actionPerformed(null);
            }
            // The editor result is read back from the editor's own options model.
            return editorComp.iModel.getOption(editorComp.iOptionName);
        }

        @Override
        protected void update( Object aValue )
        {
            TGC_TComboBox editorComp = (TGC_TComboBox)getEditorComponent();
            editorComp.iModel.setOption(editorComp.iOptionName, aValue);
            // Writes the value first, then runs update() so the selection and volatile rows follow
            // the new value.
            editorComp.update();
        }
    }

    /**
     * Stand-alone demo: four choices in an editable combo with auto-completion, an Update button,
     * a Launch button and a localized-editor toggle.
     */
    public static void main(String[] args)
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        TGF_IOptions model = new TGF_IOptions()
        {
            private HashMap<String, Object> iOptions = new HashMap<String, Object>();
            @Override
            public Object getOption(String aOptionKey)
            {
                return iOptions.get(aOptionKey);
            }

            @Override
            public TGFS_TPublicParametersModel getPublicParametersModel()
            {
                return null;
            }

            @Override
            public Object setOption(String aOptionKey, Object aValue)
            {
                return iOptions.put(aOptionKey, aValue);
            }
            
        };
        
        final Vector choices = new Vector(4);
        for (int i = 0; i < 4; i++)
        {
            choices.add("choice" + i);
        }
        
        String[] labels = new String[]{"Piet Piraat", "Stien Struis", "Berend Brokkenpap", "Steven Stil"};
        final TGC_TComboBox combo = new TGC_TComboBox(model, "optionName", choices, labels);
        combo.setEditable(true);
        combo.setAutoCompleteAllowed(true);
        combo.update();
        
        Action updateAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent aE)
            {
                // Simulates an external model change that update() must then reflect in the combo.
                model.setOption("optionName", "choice3");
                combo.update();
            }
        };
        updateAction.putValue("Name", "Update");
        
        Action launchAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent aE)
            {
                JOptionPane.showMessageDialog(
                    (Component)aE.getSource(), 
                    model.getOption("optionName").toString());
            }
        };
        launchAction.putValue("Name", "Launch");
        
        JCheckBox check = new JCheckBox("Localized editor");
        check.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent aE)
            {
                boolean loc = aE.getStateChange() == ItemEvent.SELECTED;
                combo.setLocalizedEditor(loc);
            }
        });
        
        JPanel buttons = new JPanel();
        buttons.add(new JButton(updateAction));
        buttons.add(new JButton(launchAction));
        buttons.add(check);
        
        JPanel choicePanel = new JPanel();
        choicePanel.add(combo);
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(choicePanel, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.PAGE_END);
        
        JFrame frame = new JFrame("TGC_TComboBox Test Application");
        frame.setContentPane(panel);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
