package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TCustomSettingsType;
import com.ralletor.bg.core.server.ticket.AT_TInkSelectionType;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ISimpleUI;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ISimpleUIServiceProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellRenderer;

/**
 * This class can be used to create a GUI component which corresponds to
 * a certain option type described in an Abstract Ticket. However, it implies
 * using a TGF_IOptions object to store the value.
 */
public class TGC_TSimpleUI implements TGFS_ISimpleUI
{

    /** the name of the options which are handled by this model */
    private final static String sKey = "X";

    /** a caption that can be used for this option */
    private final String iCaption;

    /** the type info that defines the option */
    private final AT_ITypeInfo iTypeInfo;

    /** the UI component that allows the option to be set */
    private final JComponent iUI;

    /** the option model used in the editor */
    private final TGF_TSimpleOptionsModel iModel;

    /** the model used to store the public state */
    private final TGFS_TPublicParametersModel iPublicParametersModel;

    /** the provider for service like inkbook templates / ... */
    private final TGFS_ISimpleUIServiceProvider iProvider;

    /** the device name, not the printer object! */
    private final String iDevice;

    /** the option name */
    private final String iOptionName;

    /** the publishable delegate */
    private final Publishable iPublishable;

    /** the inputs of the chain */
    private final BG_TFileInfo[] iInputs;

    /**
     * the registered option change listeners
     */
    private EventListenerList iListeners = new EventListenerList();

    /**
     * updates the UI component of the supplied component in order to reflect the state of the connected option model
     * @param aUI the component to update, a component not produced by this factory class results in nothing being done
     */
    public static void update(final JComponent aUI)
    {
        if (aUI == null) return;

        // Components that match no branch are left untouched. A subclass is handled by the first
        // branch naming one of its parent classes; a TGC_TTemplateList, for example, goes through
        // the TGC_TList branch. A subclass that needs its own handling must therefore be tested
        // before its parent.
        if (aUI instanceof TGC_TComboBox)
        {
            ((TGC_TComboBox)aUI).update();
        }
        else if (aUI instanceof TGC_TSmartCombo)
        {
            ((TGC_TSmartCombo)aUI).update();
        }
        else if (aUI instanceof TGC_TCheckBox)
        {
            ((TGC_TCheckBox)aUI).update();
        }
        else if (aUI instanceof TGC_TTextField)
        {
            ((TGC_TTextField)aUI).update();
        }
        else if (aUI instanceof TGC_TTemplateText)
        {
            ((TGC_TTemplateText)aUI).update();
        }
        else if (aUI instanceof TGC_TPassWordField)
        {
            ((TGC_TPassWordField)aUI).update();
        }
        else if (aUI instanceof TGC_TNumericField)
        {
            ((TGC_TNumericField)aUI).update();
        }
        else if (aUI instanceof TGC_TDistance)
        {
            ((TGC_TDistance)aUI).update();
        }
        else if (aUI instanceof TGC_NumericUnitEditField)
        {
            ((TGC_NumericUnitEditField)aUI).update();
        }
        else if (aUI instanceof TGC_TCustomSettingFileSelector)
        {
            ((TGC_TCustomSettingFileSelector)aUI).update();
        }
        else if (aUI instanceof TGC_TDateSelector)
        {
            ((TGC_TDateSelector)aUI).update();
        }
        else if (aUI instanceof TGC_TForceOutTimePeriod)
        {
            ((TGC_TForceOutTimePeriod)aUI).update();
        }
        else if (aUI instanceof TGC_InkPanel)
        {
            ((TGC_InkPanel)aUI).update();
        }
        else if (aUI instanceof TGC_TList)
        {
            ((TGC_TList)aUI).update();
        }
        else if (aUI instanceof TGC_TSmartDestinationSelector)
        {
            ((TGC_TSmartDestinationSelector)aUI).update();
        }
        else if (aUI instanceof TGC_TFormattedTemplateTextField)
        {
            ((TGC_TFormattedTemplateTextField)aUI).update();
        }
        else if (aUI instanceof TGC_TListTable)
        {
            ((TGC_TListTable)aUI).update();
        }
        else if (aUI instanceof TGC_TURLList)
        {
            ((TGC_TURLList)aUI).update();
        }
        else if (aUI instanceof TGC_TSmartInkCombo)
        {
            ((TGC_TSmartInkCombo)aUI).update();
        }
        else if (aUI instanceof TGC_TShuttleSoapPanel)
        {
            ((TGC_TShuttleSoapPanel)aUI).update();
        }
    }

    /**
     * Constructor
     * @param aCaption the caption for this option
     * @param aTypeInfo the type info describing the option
     * @param aProvider the service provider
     * @param aDevice printer
     * @param aInputs inputs of the chain
     */
    public TGC_TSimpleUI(final String aCaption, final AT_ITypeInfo aTypeInfo, final TGFS_ISimpleUIServiceProvider aProvider, final String aDevice, final BG_TFileInfo[] aInputs)
    {
        // With this constructor the option name is sKey itself and there is no public parameters
        // model.
        this(sKey, null, aCaption, aTypeInfo, aProvider, aDevice, aInputs);
    }

    /**
     * Constructor
     * @param aOptionName the options to listen to
     * @param aPublicParametersModel the model used to store the public state
     * @param aCaption the caption for this option
     * @param aTypeInfo the type info describing the option
     * @param aProvider the service provider
     * @param aDevice printer
     * @param aInputs inputs of the chain
     */
    public TGC_TSimpleUI(final String aOptionName, final TGFS_TPublicParametersModel aPublicParametersModel, final String aCaption, final AT_ITypeInfo aTypeInfo, final TGFS_ISimpleUIServiceProvider aProvider, final String aDevice, final BG_TFileInfo[] aInputs)
    {
        iCaption = aCaption;
        iTypeInfo = aTypeInfo;
        iProvider = aProvider;
        iDevice = aDevice;
        iInputs = aInputs;
        iModel = new TGF_TSimpleOptionsModel();
        // forward property changes of the model as option change events
        iModel.addPropertyChangeListener(new PropertyChangeListener()
        {
            /**
             * {@inheritDoc }
             */
            public void propertyChange(PropertyChangeEvent aEvt)
            {
                // This uses the constructor argument aOptionName, because the field iOptionName is
                // only assigned after this listener is registered.
                fireOptionChangeEvent(new TGF_TOptionChangeEvent(TGC_TSimpleUI.this, aOptionName
                                                            , aEvt.getOldValue(), aEvt.getNewValue()));
            }
        }
        );
        // iOptionName and the public parameters model must be set before createUI, which reads
        // iOptionName for ink selection types.
        iOptionName = aOptionName;
        iPublicParametersModel = aPublicParametersModel;
        iUI = createUI();
        // Publishable must come after iUI, since its constructor passes getUI() to its superclass
        // and then activates itself.
        iPublishable = new Publishable(this);
        iPublishable.setDisplayName(aCaption);
    }


    /**
     * {@inheritDoc}
     */
    public boolean needsLabel()
    {
        // Check boxes and shuttle soap panels get no separate label from the caller.
        return !((iUI instanceof JCheckBox) || (iUI instanceof TGC_TShuttleSoapPanel));
    }

    /**
     * {@inheritDoc}
     */
    public boolean fillHorizontal()
    {
        if (iUI instanceof JCheckBox) return false;
        // Combo boxes stretch only when editable; a fixed-choice combo keeps its natural width.
        // BG_TComboBox is tested before the TGC combos.
        if (iUI instanceof BG_TComboBox) return ((BG_TComboBox)iUI).isEditable();
        if(iUI instanceof TGC_TSmartCombo) return ((TGC_TSmartCombo)iUI).isEditable();
        if (iUI instanceof TGC_TComboBox) return ((TGC_TComboBox)iUI).isEditable();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean restrictWidth()
    {
        // Given fillHorizontal, this is true only for non-editable combo boxes of the three tested
        // kinds.
        if (fillHorizontal()) return false;
        if (iUI instanceof JCheckBox) return false;
        return true;
    }


    /**
     * {@inheritDoc}
     */
    public JComponent getUI()
    {
        return iUI;
    }

    /**
     * {@inheritDoc}
     */
    public void update(final Object aOption)
    {
        // A null option is ignored, so update(null) neither clears the value nor refreshes the
        // component.
        if (aOption != null)
        {
            // The value always lives in iModel under sKey, whatever iOptionName is. The option
            // name only travels in change events and in publishing.
            iModel.setOption(sKey, aOption);
            update(iUI);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object launch()
    {
        // Without a component, as for an unsupported type, there is nothing to commit and null is
        // returned.
        if (iUI == null) return null;

        // Pending edits are committed before the value is read at the end, so an entry typed but
        // not yet confirmed is included. Component types without a branch simply return the
        // model's current value.
        if (iUI instanceof TGC_TCheckBox) ((TGC_TCheckBox)iUI).launch();
        else if(iUI instanceof TGC_TComboBox) ((TGC_TComboBox)iUI).commitEdit();
        else if(iUI instanceof TGC_TSmartCombo) ((TGC_TSmartCombo)iUI).commitEdit();
        else if (iUI instanceof TGC_TTextField)
        {
            final TGC_TTextField aTextField = (TGC_TTextField)iUI;
            aTextField.commitEdit();
            aTextField.launch();
        }
        else if (iUI instanceof TGC_TTemplateText) ((TGC_TTemplateText)iUI).launch();
        else if (iUI instanceof TGC_TPassWordField)
        {
            final TGC_TPassWordField aPasswordField = (TGC_TPassWordField)iUI;
            aPasswordField.commitEdit();
            aPasswordField.launch();
        }
        else if (iUI instanceof TGC_TDistance) ((TGC_TDistance)iUI).commitEdit();
        else if (iUI instanceof TGC_TSmartDestinationSelector) ((TGC_TSmartDestinationSelector)iUI).commitEdit();
        else if (iUI instanceof TGC_TNumericField) ((TGC_TNumericField)iUI).commitEdit();
        else if (iUI instanceof TGC_NumericUnitEditField) ((TGC_NumericUnitEditField)iUI).commitEdit();
        else if (iUI instanceof TGC_TForceOutTimePeriod) ((TGC_TForceOutTimePeriod)iUI).commitEdit();
        else if (iUI instanceof TGC_TDateSelector)
        {
            final TGC_TDateSelector aDateSelector = (TGC_TDateSelector)iUI;
            // A failure to commit or launch the date selector is only printed. The method still
            // returns the stored value.
            try
            {
                aDateSelector.commitEdit();
                aDateSelector.launch();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (iUI instanceof TGC_InkPanel) ((TGC_InkPanel)iUI).save();
        else if (iUI instanceof TGC_TFormattedTemplateTextField) ((TGC_TFormattedTemplateTextField)iUI).Save();
        else if (iUI instanceof TGC_TShuttleSoapPanel) ((TGC_TShuttleSoapPanel)iUI).launch();
        else if (iUI instanceof TGC_TList) ((TGC_TList)iUI).launch();

        return iModel.getOption(sKey);
    }

    /**
     * {@inheritDoc }
     */
    public Object getOption()
    {
        return iModel.getOption(sKey);
    }


    /**
     * {@inheritDoc}
     */
    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }
    /**
     * {@inheritDoc}
     */
    public void setAllowPublicParameterSupport(final boolean aAllow)
    {
        iPublishable.setAllowPublicParameterSupport(aAllow);
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }
    /**
     * {@inheritDoc}
     */
    public void setDisplayName(final String aDisplayName)
    {
        iPublishable.setDisplayName(aDisplayName);
    }


    /**
     * {@inheritDoc}
     */
    public void addOptionChangeListener(final TGF_IOptionChangeListener aOptionChangeListener)
    {
        iListeners.add(TGF_IOptionChangeListener.class, aOptionChangeListener);
    }

    /**
     * {@inheritDoc}
     */
    public void removeOptionChangeListener(final TGF_IOptionChangeListener aOptionChangeListener)
    {
        iListeners.remove(TGF_IOptionChangeListener.class, aOptionChangeListener);
    }


    /**
     * {@inheritDoc}
     */
    public void BGFree()
    {
        // The publishable is deactivated before the component it wraps is freed.
        iPublishable.deactivate(false);
        if (iUI instanceof BG_IFreeable) ((BG_IFreeable)iUI).BGFree();
    }

    /**
     * a notification util to broadcast a property change event
     * @param aEvt the property change event
     */
    protected void fireOptionChangeEvent(final TGF_TOptionChangeEvent aEvt)
    {
        final Object oldV = aEvt.getOldValue();
        final Object newV = aEvt.getNewValue();
        // Equal non-null old and new values send no event. If either value is null the event is
        // always sent, even when both are null.
        if (oldV != null && newV != null && oldV.equals(newV)) return;

        // Guaranteed to return a non-null array
        final Object[] aListeners = iListeners.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = aListeners.length-2; i >= 0; i -= 2)
        {
            // The listener list alternates class and listener entries, so i steps by two over
            // class entries and the listener sits at i + 1.
            if (aListeners[i] == TGF_IOptionChangeListener.class)
            {
                ((TGF_IOptionChangeListener)aListeners[i + 1]).optionChange(aEvt);
            }
        }
    }

    /**
     * factory method to create an editor component for the option defined by the supplied type info
     * - only to be overriden for subclasses (will throw an IllegalStateException otherwise)!
     * @param aOptionName the name the new component'ss option should get (if overriden, pass this to the created component)
     * @return the editor component for the option with the given type info
     */
    protected TGC_TSimpleUI createEditorComponent(final String aOptionName)
    {
        // The exact-class test makes a subclass that does not override this method fail here,
        // instead of silently getting a plain TGC_TSimpleUI as its editor.
        if (!getClass().equals(TGC_TSimpleUI.class))
            throw new IllegalStateException("Wrong editor component for "+getClass().getSimpleName()+". Please override createEditorComponent() for "+getClass().getSimpleName());
        // The new instance has no public parameters model. Its value is filled in by the caller,
        // as in getPublishableEditor.
        return new TGC_TSimpleUI(aOptionName, null, iCaption, iTypeInfo, iProvider, iDevice, iInputs);
    }

    //=========================================================================

    private String getOptionName()
    {
        return iOptionName;
    }

    private TGFS_TPublicParametersModel getPublicParametersModel()
    {
        return iPublicParametersModel;
    }



    /**
     * Returns a TGC_TListTable.Editor that can be used to edit each column of a TGC_TListTable
     * @param aTable the TGC_TListTable to edit
     * @param aOptionNames list of Strings containing the option names for each column
     * @param aDisplayNames list of Strings containing display labels for each column
     * @param aTypeInfos list of AT_ITypeInfo objects providing the type info for each column
     * @return an editor
     */
    private TGC_TListTable.Editor createListTableEditor(
        final TGC_TListTable aTable,
        final Vector<String> aOptionNames, final Vector<String> aDisplayNames, final Vector<? extends AT_ITypeInfo> aTypeInfos)
    {
        return new ListTableEditor(aTable, aOptionNames, aDisplayNames, aTypeInfos);
    }

    /**
     * creates the UI component for the option of this simple UI
     */
    private JComponent createUI()
    {
        return createUI(iTypeInfo, iModel, sKey, iCaption);
    }

    /**
     * creates the UI component for the given type info, or null if the type is not supported
     */
    private JComponent createUI(final AT_ITypeInfo aTypeInfo, final TGF_IOptions aOptions, final String aOptionName, final String aCaption)
    {
        JComponent r = null;
        if (aTypeInfo == null) return r;

        if (aTypeInfo instanceof AT_TSimpleType)
        {
            final AT_TSimpleType tSimple = (AT_TSimpleType)aTypeInfo;
            final AT_TSimpleType.Type tType = tSimple.getType();
            Class<? extends Number> clazz = null;

            switch (tType)
            {
                case Boolean:
                    return new TGC_TCheckBox(aOptions, aCaption, aOptionName);
                case String:
                case LayerName:
                    if (tSimple.isSmart()) return createSmartTextField(aOptions, aOptionName);
                    else return new TGC_TTextField(aOptions, aOptionName);
                // Deliberate fall-through. Entering at any numeric case sets clazz once, and every
                // later "if (clazz == null)" is skipped. Int16, for example, enters here below,
                // picks Short, and runs on to the shared block with Short unchanged. Float needs
                // no null test because it is the first case. A new numeric type must go before the
                // shared block and carry the same null guard.
                case Float:
                    clazz = Float.class;
                case Double:
                    if (clazz == null) clazz = Double.class;
                case Int8:
                    if (clazz == null) clazz = Byte.class;
                case Int16:
                    if (clazz == null) clazz = Short.class;
                case Int32:
                    if (clazz == null) clazz = Integer.class;
                case Int64:
                    if (clazz == null) clazz = Long.class;
                case UInt8:
                    if (clazz == null) clazz = BG_TUInt8.class;
                case UInt16:
                    if (clazz == null) clazz = BG_TUInt16.class;
                case UInt32:
                    if (clazz == null) clazz = BG_TUInt32.class;
                case UInt64:
                    if (clazz == null) clazz = BG_TUInt64.class;
                {
                    // Smart numeric types get a template-aware formatted field. Plain ones get a
                    // numeric field 8 columns wide for the chosen class.
                    if (tSimple.isSmart()) r = createSmartNumericField(aOptions, aOptionName, clazz, tSimple);
                    else r = new TGC_TNumericField(aOptions, aOptionName, 8, clazz);
                }
                break;
                case Password:
                    return new TGC_TPassWordField(aOptions, aOptionName);
                case EncryptedPassword:
                    return new TGC_TEncryptedPasswordField(aOptions, aOptionName);
                case SmartText:
                    return createSmartTextField(aOptions, aOptionName);
                case SeparationName:
                {
                    try
                    {
                        final TGC_TSmartInkCombo smartCombo = new TGC_TSmartInkCombo(aOptions, aOptionName, iProvider.getTemplateNames(), getCMSProxy(iProvider.getProxyProvider()));
                        smartCombo.update(iInputs);
                        return smartCombo;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Reached only when the ink combo could not be built. r is still null here, so
                // SeparationName then yields no component.
                break;
                case DateTime:
                    return new TGC_TDateSelector(aOptions, aOptionName);
                case UInt32Duration:
                    return new TGC_TForceOutTimePeriod(aOptions, aOptionName);
                case SoapBlob:
                {
                    T_TName aTags = null;
                    try
                    {
                        aTags = iProvider.getTemplateNames();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return new TGC_TShuttleSoapPanel(aOptions, aOptionName, aTags, iProvider.getDocumentBuilder(), new InkSelection(), iProvider.getProxyProvider());
                }
            }
        }
        else if (aTypeInfo instanceof AT_TURLType)
        {
            final AT_TURLType tURL = (AT_TURLType)aTypeInfo;
            final TGC_TSmartDestinationSelector smartDestination = new TGC_TSmartDestinationSelector(aOptions,aOptionName,tURL.isSmart(),false);
            smartDestination.setFileRegex(tURL.getFileRegex());
            smartDestination.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_AND_DIRECTORIES);
            if (tURL.isSmart())
            {
                try
                {
                    smartDestination.setTemplate(iProvider.getTemplateNames());
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            r = smartDestination;
        }
        else if (aTypeInfo instanceof AT_TUnitType)
        {
            final AT_TUnitType tUnit = (AT_TUnitType) aTypeInfo;
            if (tUnit.getUnit().equals(AT_TUnitType.Unit.Gupi))
            {
                r = new TGC_TDistance(aOptions, aOptionName);
            }
            else if(tUnit.isSmart())
            {
                r = createSmartUnitField(aOptions, aOptionName, tUnit);
            }
            else
            {
                r = createUnitField(aOptions, aOptionName, tUnit);
            }
        }
        else if (aTypeInfo instanceof AT_TPopupType)
        {
            r = createPopupComponent(aOptions,aOptionName,(AT_TPopupType)aTypeInfo);
        }
        else if (aTypeInfo instanceof AT_TRPCType)
        {
            r = createRPCComponent(aOptions,aOptionName,(AT_TRPCType)aTypeInfo);
        }
        else if (aTypeInfo instanceof AT_TCustomSettingsType)
        {
            final AT_TCustomSettingsType type = (AT_TCustomSettingsType)aTypeInfo;
            r = new TGC_TCustomSettingFileSelector(aOptions, aOptionName,
                        type.getShareName(), type.getSubFolderName(), type.getExtension(),
                        type.getPreSets());
            ((TGC_TCustomSettingFileSelector)r).showMessage(false);
        }
        else if (aTypeInfo instanceof AT_TInkSelectionType)
        {
            final AT_TInkSelectionType type = (AT_TInkSelectionType)aTypeInfo;
            boolean enable_pdf = false;
            boolean screening_from_ticket = false;
            // Option names containing "SequenceTickets[2]" get no PDF plugin and never take
            // screening values from the ticket. All other names get both, as far as the type
            // allows. This reads the field iOptionName, not aOptionName, also when called from the
            // list table dialog.
            if (!iOptionName.contains("SequenceTickets[2]"))
            {
                enable_pdf = true;
                screening_from_ticket = type.isScreeningValuesInTicket();
            }
            r = createInkSelectionUI(type, enable_pdf, screening_from_ticket);
        }
        else if (aTypeInfo instanceof AT_TListType)
        {
            final AT_TListType type = (AT_TListType)aTypeInfo;
            SN_TModel model = null;
            try
            {
                // If template names cannot be read, model stays null, and smart URL lists and
                // table renderers get no smart-name model.
                model = new SN_TModel(iProvider.getTemplateNames());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            final Vector aItemTypes = type.getItemTypes();
            // A list type with no item types yields no component.
            if (aItemTypes.size() >= 1)
            {
                // Without item names the list holds single values typed by the first item type.
                // With item names each entry is a row, edited as a table.
                if (type.getItemNames().isEmpty())
                {
                    final AT_ITypeInfo aItemType = (AT_ITypeInfo)aItemTypes.get(0);
                    // Item types other than simple and URL leave r null. So do simple types other
                    // than String, LayerName and SeparationName.
                    if (aItemType instanceof AT_TSimpleType)
                    {
                        final AT_TSimpleType aSimpleType = (AT_TSimpleType)aItemType;
                        if ((AT_TSimpleType.Type.String.equals(aSimpleType.getType()))
                                || (AT_TSimpleType.Type.LayerName.equals(aSimpleType.getType())))
                        {
                            try
                            {
                                TGC_TList tList;
                                if (aSimpleType.isSmart())
                                {
                                    final TGC_TTemplateList tTemplateList = new TGC_TTemplateList(aOptions, aOptionName, new SN_TModel(iProvider.getTemplateNames()));
                                    // Tab characters are rejected in smart list entries.
                                    tTemplateList.setIllegalCharacterSet(new char[]{'\t'});
                                    tList = tTemplateList;
                                }
                                else
                                {
                                    tList = new TGC_TList(aOptions, aOptionName);
                                }
                                tList.setPreferredWidth(250);
                                r = tList;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else if (AT_TSimpleType.Type.SeparationName.equals(aSimpleType.getType()))
                        {
                            try
                            {
                                final TGC_TInkList tInkList = new TGC_TInkList(aOptions, aOptionName, iProvider.getTemplateNames());
                                tInkList.setPreferredWidth(250);
                                tInkList.setProxyProvider(iProvider.getProxyProvider());
                                tInkList.setInputs(iInputs);
                                r = tInkList;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else if (aItemType instanceof AT_TURLType)
                    {
                        final AT_TURLType tURL = (AT_TURLType)aItemType;
                        final TGC_TURLList tURLList = new TGC_TURLList(aOptions, aOptionName, false, (tURL.isSmart()) ? model : null);
                        tURLList.setPreferredWidth(250);
                        r = tURLList;
                    }
                }
                else
                {
                    final TGC_TListTable aTable = new TGC_TListTable(aOptions, aOptionName);
                    // There is one column per item type. Item names are read at the same index, so
                    // getItemNames must be at least as long as the item types.
                    aTable.setColumnCount(aItemTypes.size());
                    int i = 0;
                    for (Object obj : aItemTypes)
                    {
                        final AT_ITypeInfo aItem = (AT_ITypeInfo)obj;
                        // Display names may be shorter than the item types; the columns beyond
                        // them keep their default names.
                        if (type.getItemDisplayNames().size() > i)
                        {
                            aTable.setColumnName(i, (String) type.getItemDisplayNames().get(i));
                        }

                        TableCellRenderer aRenderer = createListTableRenderer(type.getItemNames().elementAt(i), aItem, model);
                        if (aRenderer != null) aTable.setCellRenderer(i, aRenderer);
                        ++i;
                    }
                    // A single-column table shows no header.
                    if (aItemTypes.size() < 2) aTable.getTable().setTableHeader(null);

                    // let's show a dialog to edit each column
                    aTable.setEditor(createListTableEditor(aTable, type.getItemNames(), type.getItemDisplayNames(), aItemTypes));
                    r = aTable;
                }
            }
        }
        return r;
    }

    /**
     * creates a New UI Component for given ticket typeinfo
     *
     * @param aOptions the options to write to
     * @param aOptionName This is the active option/key we use in our BGOptions Model access methods
     * @param aItemType the type info which must be an RPC type
     * @return the new UI component
     */
    private JComponent createRPCComponent(final TGF_IOptions aOptions, final String aOptionName, final AT_TRPCType aItemType)
    {
        JComponent r = null;

        // The RPC is run against the host of the proxy provider.
        final RPCDataProvider aProvider = new RPCDataProvider(iProvider.getProxyProvider().GetHost(), aItemType);
        if (aItemType.isSmart())
        {
            try
            {
                final T_TName aTags = iProvider.getTemplateNames();
                final TGC_TSmartCombo aSmartCombo = new TGC_TSmartCombo(aOptions, aOptionName, null, aTags);
                // No choices are fetched here; the provider is handed to the combo.
                aSmartCombo.setDataProviderAsync(aProvider, null);
                r = aSmartCombo;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // The non-smart combo runs the RPC here, during construction. Both calls share the one
            // cached result.
            final Vector aValues = aProvider.getChoices(true);
            final String[] aCaptions = aProvider.getLocalizedChoices(true);
            r = new TGC_TComboBox(aOptions,aOptionName,aValues,aCaptions);
        }
        return r;
    }

    /**
     * Creates a pulldown UI component according to an AT_TPopupType
     *
     * @param aOptions the options model to write to
     * @param aOptionName This is the active option/key we use in our BGOptions Model access methods
     * @param aItemType the type info which must be a popup type
     * @return the new UI component
     */
    private JComponent createPopupComponent(final TGF_IOptions aOptions, final String aOptionName, final AT_TPopupType aItemType)
    {
        JComponent r = null;

        final Vector aValues = aItemType.getValues();
        final Vector tCaptions = aItemType.getCaptions();
        final String[] aCaptions;
        // Without captions, each value's string form becomes its caption and is also added to the
        // vector returned by getCaptions(), if there is one. Values [1, 2], for example, give
        // captions ["1", "2"].
        if(tCaptions == null || tCaptions.isEmpty())
        {
            aCaptions = new String[aValues.size()];
            int j = 0;
            for (Object aValue : aValues)
            {
                aCaptions[j++] = String.valueOf(aValue);
                if (tCaptions != null) tCaptions.add(aCaptions[j - 1]);
            }
            if (tCaptions != null) tCaptions.copyInto(aCaptions);
        }
        else
        {
            // The caption array is sized by the value count. Captions must not outnumber values,
            // or copyInto overflows the array; fewer captions leave the trailing entries null.
            aCaptions = new String[aValues.size()];
            tCaptions.copyInto(aCaptions);
        }
        if (aItemType.isSmart())
        {
            try
            {
                final T_TName aTags = iProvider.getTemplateNames();
                final TGC_TSmartCombo aSmartCombo = new TGC_TSmartCombo(aOptions, aOptionName,aValues,aCaptions,aTags);
                // This smart combo is made non-editable, which also makes fillHorizontal return
                // false for it.
                aSmartCombo.setEditable(false);
                r = aSmartCombo;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            final TGC_TComboBox aCombo = new TGC_TComboBox(aOptions, aOptionName, aValues, aCaptions);
            r = aCombo;
        }
        return r;
    }

    /**
     * Returns a smart numeric field without unit
     *
     * @param aOptions the options for the field to update
     * @param aOptionName This is the active option/key we use in our BGOptions Model access methods
     * @param aClazz the numeric class of the value
     * @param aTypeInfo the typeinfo for validating attributes
     * @return the UI component to display
     */
    private TGC_TFormattedTemplateTextField createSmartNumericField(final TGF_IOptions aOptions, final String aOptionName, final Class<? extends Number> aClazz, final AT_TSimpleType aTypeInfo)
    {
        TGC_TFormattedTemplateTextField aSmartField = null;
        final SN_TModel aModel = new SN_TModel();
        // A failure to read template names is only printed. The field is still built, with a model
        // lacking them.
        try
        {
            aModel.SetTName(iProvider.getTemplateNames());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        aSmartField = new TGC_TFormattedTemplateTextField(aOptions, aOptionName, aModel, 25);
        final SN_TUnitFormat aFormat = new SN_TUnitFormat("percent_one", "percent_one", "");
        final PL_TPreferenceModel prefs       = PL_TPreferenceModel.getInstance();
        // Only Double and Float accept fractions. All integer classes, including the unsigned BG
        // types, parse integers only and show no fraction digits.
        final boolean             parseIntOnly = !(aClazz.equals(Double.class) || aClazz.equals(Float.class));
        aFormat.setParseIntegerOnly(parseIntOnly);
        if (parseIntOnly)
        {
            aFormat.setMaximumFractionDigits(0);
            aFormat.setMinimumFractionDigits(0);
        }
        else
        {
            // Fractional types show exactly the user's DIST_PREC digits; with precision 2, 1.5 is
            // shown as 1.50.
            final int precision = ((Integer)prefs.GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
            aFormat.setMaximumFractionDigits(precision);
            aFormat.setMinimumFractionDigits(precision);
        }
        final boolean isPositiveClass = aClazz.equals(BG_TUInt8.class)
                                  || aClazz.equals(BG_TUInt16.class)
                                  || aClazz.equals(BG_TUInt32.class)
                                  || aClazz.equals(BG_TUInt64.class);
        // Unsigned classes get a minimum value of 0.
        if (isPositiveClass) aFormat.setMinimumValue(0);
        aSmartField.setFormat(aFormat);
        aSmartField.setTypeInfo(aTypeInfo);
        return aSmartField;
    }

    /**
     * Returns a numeric field
     *
     * @param aOptions the options for the field to update
     * @param aOptionName This is the active option/key we use in our BGOptions Model access methods
     * @param aTypeInfo the typeinfo for validating attributes
     * @return the UI component to display
     */
    private TGC_NumericUnitEditField createUnitField(final TGF_IOptions aOptions, final String aOptionName, final AT_TUnitType aTypeInfo)
    {
        TGC_NumericUnitEditField aField = null;
        final String tUnit = TGC_NumericUnitEditField.getUnit(aTypeInfo);
        // A unit that cannot be resolved returns null, which createUI passes on as no component.
        if (tUnit != null)
        {
            final String[] tUnitSet = TGC_NumericUnitEditField.getUnitSet(tUnit);
            aField = new TGC_NumericUnitEditField(aOptions, aOptionName, null, tUnitSet, tUnit);
            // The bounds span the full int range.
            aField.setMax(Integer.MAX_VALUE);
            aField.setMin(Integer.MIN_VALUE);
        }
        return aField;
    }

    /**
     * Returns a smart numeric field
     *
     * @param aOptions the options for the field to update
     * @param aOptionName This is the active option/key we use in our BGOptions Model access methods
     * @param aTypeInfo the typeinfo for validating attributes
     * @return the UI component to display
     */
    private TGC_TFormattedTemplateTextField createSmartUnitField(final TGF_IOptions aOptions, final String aOptionName, final AT_TUnitType aTypeInfo)
    {
        TGC_TFormattedTemplateTextField aSmartField = null;
        final SN_TModel aModel = new SN_TModel();
        try
        {
            aModel.SetTName(iProvider.getTemplateNames());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        final String tUnit = TGC_NumericUnitEditField.getUnit(aTypeInfo);
        // Without a resolvable unit, null is returned and no field is built.
        if (tUnit != null)
        {
            final String tSetName   = TGC_NumericUnitEditField.getUnitSetName(new String[]{tUnit});
            // The format combines the type's unit with the user's preferred unit from the same
            // unit set, using DIST_PREC fraction digits.
            final String tPrefUnit  = TGC_NumericUnitEditField.getPreferredUnit(tSetName);
            final String tLocalized = TGC_NumericUnitEditField.getLocalizedUnit(tPrefUnit);
            final SN_TUnitFormat aFormat = new SN_TUnitFormat(tUnit,tPrefUnit,tLocalized);
            final PL_TPreferenceModel anUserPreference = PL_TPreferenceModel.getInstance();
            final int precision = ((Integer)anUserPreference.GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
            aFormat.setMaximumFractionDigits(precision);
            aFormat.setMinimumFractionDigits(precision);
            aSmartField = new TGC_TFormattedTemplateTextField(aOptions, aOptionName, aModel, 25);
            aSmartField.setFormat(aFormat);
            aSmartField.setTypeInfo(aTypeInfo);

        }
        return aSmartField;
    }

    /**
     * creates a smart text field for given options
     *
     * @param aOptions the options the field should write to
     * @param aOptionName This is the active option/key we use in our BGOptions Model access methods
     * @return the UI component to display
     */
    private TGC_TTemplateText createSmartTextField(final TGF_IOptions aOptions, final String aOptionName)
    {
        final TGC_TTemplateText aTextField = new TGC_TTemplateText(aOptions, aOptionName, 25);
        T_TName aTemplate;
        try
        {
            aTemplate = iProvider.getTemplateNames();
            // A null template or a failure leaves the field without a template; it is returned
            // either way.
            if (aTemplate != null) aTextField.setTemplate(aTemplate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return aTextField;
    }

    /**
     * creates a new UI component for the given type info
     * @param aTypeInfo, type info describnig the content
     * @param aEnablePdfPlugin a flag (if this is set to true, the pdf plugin will be enabled)
     * @param aScreeningFileFromTicket whether the screening values are taken from the ticket
     * @return the new UI component
     */
    private TGC_InkPanel createInkSelectionUI(final AT_TInkSelectionType aTypeInfo, final boolean aEnablePdfPlugin, final boolean aScreeningFileFromTicket)
    {
        final InkSelection iInkSelection = new InkSelection();
        // The panel is bound to an InkSelection that reads and writes iModel under sKey. It
        // therefore edits this instance's option, not the aOptions passed to createUI.
        final TGC_InkPanel aInkPanel = new TGC_InkPanel(iInkSelection, sKey, true, true, aTypeInfo.isMergeEditable(), false, aScreeningFileFromTicket);
        aInkPanel.addPlugin(new TGC_TGrxPlugIn());
        aInkPanel.addPlugin(new TGC_TIMPPlugIn());
        aInkPanel.addPlugin(new TGC_TTiffPlugIn());
        if(aEnablePdfPlugin) aInkPanel.addPlugin(new TGC_TPDFPlugIn());
        aInkPanel.setInksFromInputs(true);
        aInkPanel.setInkTypeEditable(false);
        aInkPanel.setInkBookEditable(false);
        aInkPanel.setOptionsVisible(false,false,false,false);
        aInkPanel.setInkEditable(false);
        aInkPanel.setDotShapeEditable(aTypeInfo.isDotshapeEditable());
        aInkPanel.setScreeningEditable(aTypeInfo.isScreeningEditable());
        // The merge type is set only when merging is editable. Composite types merge all inks; the
        // others merge only similar ones.
        if(aTypeInfo.isMergeEditable())  aInkPanel.setMergeType((aTypeInfo.isComposite())? TGC_InkTableModel.EMergeType.ALL_INKS:TGC_InkTableModel.EMergeType.SIMILAR_INKS);
        return aInkPanel;
    }

    /**
     * Creates Formatter required for a given typeinfo
     *
     * @param aKey the key of the value to format
     * @param aTypeInfo that has the same type as the value implies
     * @return the formatter
     */
    private static BG_IFormatter<Object> createFormatter(final String aKey, final AT_ITypeInfo aTypeInfo)
    {
        BG_IFormatter<Object> aFormatter = null;
        if (aTypeInfo instanceof AT_TSimpleType)
        {
            final AT_TSimpleType aSimpleTypeInfo = (AT_TSimpleType)aTypeInfo;
            aFormatter = new BG_IFormatter<Object>()
            {
                /**
                  * {@inheritDoc }
                  */
                public String getString(final Object aValue)
                {
                    // Values of smart simple types must be Strings, whatever the declared type;
                    // any other value fails this cast.
                    if (aSimpleTypeInfo.isSmart()) return (String)aValue;
                    switch (aSimpleTypeInfo.getType())
                    {
                        case Boolean:
                            // Anything but Boolean.TRUE, including null, shows as NO.
                            return (Boolean.TRUE.equals(aValue)) ? Loc.translate("applications.caption.YES") : Loc.translate("applications.caption.NO");
                        case String:
                        case LayerName:
                        case SmartText:
                        case SeparationName:
                            return (String) aValue;
                        default:
                            return String.valueOf(aValue);
                    }
                }
            };
        }
        else if (aTypeInfo instanceof AT_TUnitType)
        {
            final AT_TUnitType tItemTypeInfoUnit = (AT_TUnitType)aTypeInfo;
            final String tUnit = TGC_NumericUnitEditField.getUnit(tItemTypeInfoUnit);
            // A unit type whose unit cannot be resolved gets no formatter, and
            // createListTableRenderer then falls back to the default renderer.
            if (tUnit != null)
            {
                final String tSetName   = TGC_NumericUnitEditField.getUnitSetName(new String[]{tUnit});
                final String tPrefUnit  = TGC_NumericUnitEditField.getPreferredUnit(tSetName);
                final String tLocalized = TGC_NumericUnitEditField.getLocalizedUnit(tPrefUnit);
                aFormatter = new BG_IFormatter<Object>()
                {
                    private SN_TUnitFormat mFormatter = new SN_TUnitFormat(tUnit, tPrefUnit, tLocalized);
                    /**
                      * {@inheritDoc }
                      */
                    public String getString(final Object aValue)
                    {
                        final String aStr = mFormatter.format(aValue);
                        return aStr;
                    }
                };
            }
        }
        else if (aTypeInfo instanceof AT_TPopupType)
        {
            final AT_TPopupType aPopUpType = (AT_TPopupType)aTypeInfo;
            aFormatter = new BG_IFormatter<Object>()
            {
                /**
                  * {@inheritDoc }
                  */
                public String getString(final Object aValue)
                {
                    final String aResult;
                    // A caption is found by the value's index in the value list, so values and
                    // captions must be parallel. Smart values not in the list are shown as
                    // entered; unknown non-smart values give null.
                    final int aIndex = aPopUpType.getValues().indexOf(aValue);
                    if(aIndex >= 0)
                    {
                        aResult = (String) aPopUpType.getCaptions().elementAt(aIndex);
                    }
                    else if (aPopUpType.isSmart())
                    {
                        aResult = (String)aValue;
                    }
                    else aResult = null;
                    return aResult;
                }
            };
        }
        else if (aTypeInfo instanceof AT_TURLType)
        {
            final AT_TURLType aURLTypeInfo = (AT_TURLType)aTypeInfo;
            if(aURLTypeInfo.isSmart())
            {
                aFormatter = new BG_IFormatter<Object>()
                {
                    /**
                    * {@inheritDoc }
                    */
                    public String getString(final Object aValue)
                    {
                        return (String) aValue;
                    }
                };
            }
            else
            {
                aFormatter = new BG_IFormatter<Object>()
                {
                    /**
                    * {@inheritDoc }
                    */
                    public String getString(final Object aValue)
                    {
                        // Non-smart URL values must be BG_TURL instances.
                        return ((BG_TURL) aValue).toString2();
                    }
                };
            }
        }
        else
        {
            aFormatter = new BG_IFormatter<Object>()
            {
                /**
                  * {@inheritDoc }
                  */
                public String getString(final Object aValue)
                {
                    // A null value shows as an empty string.
                    if (aValue == null) return "";
                    return aValue.toString();
                }
            };
        }
        return aFormatter;
    }


    /**
     * creates a renderer for a given typeinfo
     * @param aKey the key of the rendered value
     * @param aItemTypeInfo the type info item describing the value
     * @param aModel the SmartName Model
     * @return the renderer
     */
    private static TableCellRenderer createListTableRenderer(final String aKey, final AT_ITypeInfo aItemTypeInfo, final SN_TModel aModel)
    {
        // No type info means a plain default renderer.
        if (aItemTypeInfo == null) return new BG_TDefaultTableCellRenderer();
        final BG_IFormatter<Object> aFormatter = createFormatter(aKey, aItemTypeInfo);
        if(aFormatter != null)
        {
            return new SN_TTextTableCellRenderer(aModel, new TGC_THashtableFormatterAdapter<>(aKey, aFormatter));
        }
        return new BG_TDefaultTableCellRenderer();
    }


    /**
     * helper method to get the cms proxy
     * @param aProvider the provider
     * @return the proxy for the connected cmsdaemon
     * @throws java.lang.Exception if the proxy could not be found
     */
    private static CMS_TProxy getCMSProxy(PL_TProxyProvider aProvider) throws Exception
    {
        return (CMS_TProxy)aProvider.getResource(CMS_TProxy.class);
    }


    ///////////////////////////////////////////////////////////////////////////
    private class ListTableEditor implements TGC_TListTable.Editor
    {
        /**
         * the table of the editor dialog
         */
        private TGC_TListTable mTable;

        /**
         * a vector containing all option names of the param list. I.e. for each column there is an option name. These option names have to define String properties (i.e. using getter and setter)
         */
        private Vector<String> mOptionNames;

        /**
         * a vector containing all display labels of the param list. I.e. for each column there is an option name. Can be null which results in no labels.
         */
        private Vector<String> mDisplayNames;

        /**
         * type infos describing the types of each element.
         */
         private Vector<? extends AT_ITypeInfo> mTypeInfos;

        /**
         * constructor
         * @param aTable the table of the editor dialog
         * @param aOptionNames a vector containing all option names of the param list. I.e. for each column there is an option name. These option names have to define String properties (i.e. using getter and setter)
         * @param aDisplayNames a vector containing all display labels of the param list. I.e. for each column there is an option name. Can be null which results in no labels.
         * @param aTypeInfos type infos describing the types of each element
         */
         public ListTableEditor(TGC_TListTable aTable, Vector<String> aOptionNames, Vector<String> aDisplayNames, Vector<? extends AT_ITypeInfo> aTypeInfos)
        {
             mTable = aTable;
             mOptionNames = aOptionNames;
             mDisplayNames = aDisplayNames;
             mTypeInfos = aTypeInfos;
        }

        /**
         * {@inheritDoc}
         */
        public Hashtable<String, Object> editValue(final Window aParent, final Hashtable<String, Object> aValue)
         {
             // The dialog is modal, so this blocks until it closes. The result is null after
             // cancel, otherwise the edited table.
             ListTableEditDialog aDialog = new ListTableEditDialog(aParent, mTable, mOptionNames, mDisplayNames, mTypeInfos, aValue);
             aDialog.setModal(true);
             aDialog.setVisible(true);

             return aDialog.getValue();
         }
    } // class: ListTableEditor


    ///////////////////////////////////////////////////////////////////////////
    private class ListTableEditDialog extends BG_TOptionDialog
    {
        /**
         * the model containing al options. used as a model for the ui components
         */
        private DefaultOptionsAdapter mModel;

        /**
         * the value of the dialog. this is the value passed to the constructor, or a new one if none was passed; null if the dialog was canceled
         */
        private Hashtable<String, Object> mValue;

        /**
         * a list of all components this dialog created; they are kept in sync with the model
         */
        private List<JComponent> mComponents = new ArrayList<JComponent>();

        /**
         * constructor
         * @param aParent the parent frame of this dialog
         * @param aOptionNames a vector containing all option names of the param list. I.e. for each column there is an option name. These option names have to define String properties (i.e. using getter and setter)
         * @param aDisplayNames a vector containing all display labels of the param list. I.e. for each column there is an option name. Can be null which results in no labels.
         */
        public ListTableEditDialog(final Window aParent, final TGC_TListTable aTable, final Vector<String> aOptionNames, final Vector<String> aDisplayNames, final Vector<? extends AT_ITypeInfo> aTypeInfos, final Hashtable<String, Object> aValue)
        {
            super(aParent);
            setModal(true);
            initialize(aOptionNames, aDisplayNames, aTypeInfos, aValue);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void cancel()
        {
            // mValue is cleared before the base cancel so that getValue reports the cancellation.
            mValue = null;
            super.cancel();
        }

        /**
         * initializes this dialog
         */
        private void initialize(Vector<String> aOptionNames, Vector<String> aDisplayNames, Vector<? extends AT_ITypeInfo> aTypeInfos, Hashtable<String, Object> aValue)
        {
            mValue = aValue;
            // A missing value starts an empty table, and the confirm button is then labelled "Add"
            // further down.
            if (mValue == null)
            {
                mValue = new Hashtable<String, Object>();
            }

            mComponents.clear();

            mModel = new DefaultOptionsAdapter(mValue);
            JPanel aComponent = new JPanel(true);
            aComponent.setLayout(new BoxLayout(aComponent, BoxLayout.PAGE_AXIS ));
            TGC_TParameterGroup aGroup = new TGC_TParameterGroup(true);
            int i = 0;
            for (String aOption : aOptionNames)
            {
                boolean aNeedsLabel = true;
                // Boolean columns get no label; their component receives the display name as its
                // caption instead.
                if (aTypeInfos.get(i) instanceof AT_TSimpleType)
                    aNeedsLabel = (((AT_TSimpleType) aTypeInfos.get(i)).getType() != AT_TSimpleType.Type.Boolean);

                String aLabel = null;
                // aTypeInfos is read at the same index as aOptionNames, so it may not be shorter.
                // Columns beyond the display names get no display name.
                final String aDisplayName = (i < aDisplayNames.size()) ? aDisplayNames.get(i) : null;
                if (aNeedsLabel)
                {
                    aLabel = aDisplayName;
                    if (aLabel != null)
                    {
                        final String aTrimmed = aLabel.trim();
                        // A colon is appended unless the trimmed label already ends in one.
                        // "Width" becomes "Width:", while "Width:" and blank labels stay as they
                        // are. "Width " becomes "Width :", since only the test trims.
                        if (aTrimmed.length() > 0 && aTrimmed.charAt(aTrimmed.length()-1) != ':')
                            aLabel += ':';
                    }
                }
                // The components write into mModel, that is, straight into mValue.
                JComponent aUI = TGC_TSimpleUI.this.createUI(aTypeInfos.get(i), mModel, aOption, aDisplayName);
                mComponents.add(aUI);
                TGC_TParameterContainer aPCont = new TGC_TParameterContainer(aGroup, aUI, aLabel, true);
                aComponent.add(aPCont);
                ++i;
            }
            aComponent.add(Box.createVerticalGlue());

            this.setContent(aComponent);
            // Runs after all components exist, to show the current contents of mValue.
            update();
            if (aValue == null)
            {
                this.getYesButton().setText("Add");
            }
            this.getYesButton().setVisible(true);
            this.getCancelButton().setVisible(true);


            // The dialog is at least 400 pixels wide.
            Dimension aSize = getMinimumSize();
            aSize.width = Math.max(aSize.width,  400);
            setMinimumSize(aSize);
            pack();
            // After pack, the packed size becomes the minimum, so the dialog cannot shrink below
            // its content.
            setMinimumSize(getSize());
            // A null reference centres the dialog on the screen.
            setLocationRelativeTo(null);
        }

        /**
         * @return the modified value representing the entered values, or null if the dialog was canceled
         */
        private Hashtable<String, Object> getValue()
        {
            return mValue;
        }

        /**
         * updates all ui components in order to be in sync with {@link ListTableEditDialog#mModel}
         */
        private void update()
        {
            for (JComponent aComponent : mComponents)
            {
                TGC_TSimpleUI.update(aComponent);
            }
        }
    }//class: ListTableEditDialog

    //===== Inksel =========================================================================================================================================================================

    /**
     * {@inheritDoc }
     */
    private class Device implements TGC_IDevice
    {
        /**
         * {@inheritDoc }
         */
        public String getDevice()
        {
            return iDevice;
        }
    }//class : Device

    /**
     * {@inheritDoc }
     */
    private class InkSelection implements TGC_IInkSelection
    {
        /**
         * This field hides the outer iDevice string; Device reads that string.
         */
        private final TGC_IDevice iDevice;
        /**
         * Constructor
          */
        InkSelection()
        {
            iDevice = new Device();
        }
        /**
         * {@inheritDoc }
          */
        public BG_TFileInfo[] getChainInputs()
        {
            return iInputs;
        }

        /**
         * {@inheritDoc }
         */
        public Boolean getCommonOnTop()
        {
            return false;
        }

        /**
         * {@inheritDoc }
         */
        public Hashtable<String,Object> getDefaultInk()
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public TGC_IDevice getDevice()
        {
            return iDevice;
        }

        /**
         * {@inheritDoc }
         */
        public Boolean getHideTechs()
        {
            return false;
        }

        /**
         * {@inheritDoc }
         */
        public Boolean getHideVarnish()
        {
            return false;
        }

        /**
         * {@inheritDoc }
         */
        public Boolean getHighlightChanges()
        {
            return true;
        }

        /**
         * {@inheritDoc }
         */
        public Vector<Hashtable> getInkRemapInfo()
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public Object getInkSelection()
        {
            // Reads the same iModel entry under sKey that getOption and launch return, so the ink
            // panel and this UI share one value.
            return iModel.getOption(sKey);
        }

        /**
         * {@inheritDoc }
         */
        public Boolean getInksOnSeparateFilms()
        {
            return false;
        }

        /**
         * @return the public parameters of the inks used in the ink selection
         */
        public TGFS_TPublicParametersModel getInksPublicParametersModel()
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public Boolean getOnlySearchInPrefInkBook()
        {
             return null;
        }
        /**
         * {@inheritDoc }
         */
        public String getPreferredInkBook()
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public Boolean getToCMYK()
        {
            return false;
        }

        /**
         * {@inheritDoc }
         */
        public boolean isDevice()
        {
            final String aDevice = iDevice.getDevice();
            // True only for a non-blank device name; a name of only spaces counts as no device.
            return (aDevice != null) && (aDevice.trim().length() > 0);
        }

        /**
         * {@inheritDoc }
         */
        public Boolean setCommonOnTop(final Boolean aCommonOnTop)
        {
            // Setters ignore their argument and return null, so the fixed getter answers in this
            // class never change.
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public Hashtable<String,Object> setDefaultInk(final Hashtable<String,Object> aDefaultInk)
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public Boolean setHideTechs(final Boolean aHideTechs)
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public Boolean setHideVarnish(final Boolean aHideVarnish)
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public Boolean setHighlightChanges(final Boolean aHighlightChanges)
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public Vector<Hashtable> setInkRemapInfo(final Vector<Hashtable> aRemapInfo)
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public Object setInkSelection(final Object aInkSelection)
        {
            return iModel.setOption(sKey, aInkSelection);
        }

        /**
         * {@inheritDoc }
         */
        public Boolean setInksOnSeparateFilms(final Boolean aInksOnSeperateFilms)
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public Boolean setOnlySearchInPrefInkBook(Boolean aOnlySearchInPrefInkBook)
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public String setPreferredInkBook(final String aPreferredInkBook)
        {
            return null;
        }

        /**
         * {@inheritDoc }
         */
        public Boolean setToCMYK(final Boolean aToCMYK)
        {
            return null;
        }
        /**
         * @return true if this value is persisted
         */
        public boolean isPersistingTicket()
        {
            return false;
        }
        /**
         * @return true if this value is owned by a persisted ticket
         */
        public boolean isPersistedTicket()
        {
            return false;
        }
    }//class : InkSelection

    //===== Options =========================================================================================================================================================================

    private static class DefaultOptionsAdapter implements TGF_IOptions
    {
        private Hashtable<String, Object> mOptions;
        private PropertyChangeSupport mPropertyChangeSupport;

        public DefaultOptionsAdapter(final Hashtable<String, Object> aOptions)
        {
            mOptions = aOptions;
            mPropertyChangeSupport  = new PropertyChangeSupport(this);
        }

        public Object getOption(final String aName)
        {
            return mOptions.get(aName);
        }

        public Object setOption(final String aName, final Object aNew)
        {
            final Object aOld = mOptions.get(aName);
            // Writes go straight into the Hashtable given to the constructor. Hashtable rejects
            // null names and values with a NullPointerException.
            mOptions.put(aName, aNew);
            // The property name is always "option". PropertyChangeSupport sends nothing when old
            // and new are equal and non-null.
            mPropertyChangeSupport.firePropertyChange("option", aOld, aNew);
            // Returns the new value, not the previous one.
            return aNew;
        }
        /**
         * {@inheritDoc }
         */
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            return null;
        }
    }//class : DefaultOptionsAdapter

    /**
     * {@inheritDoc }
     */
    private static class Publishable extends TGFS_TAbstractPublishable
    {

        /** the simple ui for which this component is delegated */
        private final TGC_TSimpleUI iSimpleUI; //please note: is not object owned

        /**
         * Constructor
         */
        public Publishable(final TGC_TSimpleUI aSimpleUI)
        {
            // The publishable is active as soon as it is built; BGFree deactivates it.
            super(aSimpleUI.getUI(), false);
            iSimpleUI = aSimpleUI;
            activate();
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected AT_ITypeInfo createTypeInfo()
        {
            return iSimpleUI.iTypeInfo;
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public String getOptionName()
        {
            return iSimpleUI.getOptionName();
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            return iSimpleUI.getPublicParametersModel();
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            final TGC_TSimpleUI aEditor = iSimpleUI.createEditorComponent(getOptionName());
            //create a copy of the option in case editing is canceled
            aEditor.update((Object) UTL_TObjectCopier.Copy(iSimpleUI.iModel.getOption(sKey)));
            return new Editor(aEditor);
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public AT_ITypeInfo getTypeInfo()
        {
            return iSimpleUI.iTypeInfo;
        }
    }//class : Publishable

    /**
     * {@inheritDoc }
     */
    private static class RPCDataProvider extends TGC_TSmartCombo.TAbstractDataProvider
    {

        /** the host to perform the rpc on */
        private final String iHost;

        /** the rpc define */
        private final AT_TRPCType iInfo;

        /** the available choices (used for caching purposes) */
        private Vector<Object> iChoices;

        /** the available choices (used for caching purposes, localized values) */
        private String[] iChoicesLoc;

        /**
         * Constructor
         * @param aHost the host to perform the rpc on
         * @param aInfo the rpc define
         */
        public RPCDataProvider(final String aHost, final AT_TRPCType aInfo)
        {
            iHost = aHost;
            iInfo = aInfo;
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public Vector<?> getChoices(final boolean aLocalized)
        {
            initialize();
            return iChoices;
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public String[] getLocalizedChoices(final boolean aLocalized)
        {
            initialize();
            return iChoicesLoc;
        }

        /**
         * ensures that the choices are loaded
         */
        private void initialize()
        {
            //perform an rpc to get the choices
            if (iChoices == null)
            {
                // The RPC runs only while iChoices is null. After a success or a caught failure
                // iChoices is non-null, so later calls reuse the cached result, including calls to
                // getLocalizedChoices. One RPC serves both methods.
                BGM_TClient aClient = null;
                try
                {
                    //connect to the host and perform the rpc
                    aClient = new BGM_TClient(iHost, iInfo.getServer());
                    // The parameters are copied into a new table so the method key "M" can be
                    // added without altering the table held by the type info.
                    final Hashtable aParams = new Hashtable(iInfo.getParameters());
                    aParams.put("M", iInfo.getMethod());
                    final Object result = aClient.RPC(aParams);
                    //analyse the rpc results, the results are expected to be either a vector with strings (one entry per line) or a vector with vectors of strings
                    switch (iInfo.getResultType())
                    {
                        case ListOfStrings:
                            // iChoices is the RPC result vector itself, so a none entry added
                            // later is appended to that same vector.
                            iChoices = (Vector)result;
                            // One slot more than the RPC results when a none entry is requested;
                            // the last slot is filled after the switch. For ["A","B"] with none,
                            // the captions are "A", "B" and the translated none label in angle
                            // brackets.
                            iChoicesLoc = new String[iChoices.size() + (iInfo.getAddNone() ? 1 : 0)];
                            for (int i = 0; i < iChoices.size(); i++)
                            {
                                iChoicesLoc[i] = String.valueOf(iChoices.elementAt(i));
                            }
                            break;

                        // Each row holds the caption at index 0 and the value at index 1.
                        // [["Red","r"],["Blue","b"]] gives choices [r, b] and captions [Red,
                        // Blue].
                        case ListOfListOfStrings:
                            final Vector aRPCResult = ((Vector)result);
                            iChoices = new Vector<Object>(aRPCResult.size() + (iInfo.getAddNone() ? 1 : 0));
                            iChoicesLoc = new String[aRPCResult.size() + (iInfo.getAddNone() ? 1 : 0)];
                            for (int i = 0; i < aRPCResult.size(); i++)
                            {
                                final Vector vOneTag = (Vector) aRPCResult.elementAt(i);
                                iChoices.add(vOneTag.elementAt(1));
                                iChoicesLoc[i] = String.valueOf(vOneTag.elementAt(0));
                            }
                            break;

                    }
                    if (iInfo.getAddNone())
                    {
                        //add a none entry
                        iChoices.add("");
                        iChoicesLoc[iChoicesLoc.length - 1] = "<"+Loc.translate("applications.none")+">";
                    }
                }
                catch (Exception e)
                {
                    //could not find choices
                    e.printStackTrace();
                    // An empty list also ends the caching, so a failed RPC is not retried by later
                    // calls on this provider.
                    iChoices = new Vector<Object>();
                }
                finally
                {
                    // The connection is cancelled on every path, after success as well as after
                    // failure.
                    if (aClient != null) aClient.CancelConnection();
                    aClient = null;
                }
            }

        }
    }//class : RPCDataProvider

    /**
     * {@inheritDoc }
     */
    private static class Editor extends TGFS_TAbstractPublishableEditor
    {

        /** the simple ui to launch and to read the value from */
        private final TGC_TSimpleUI iSimpleUI; //please note: is not object owned

        /**
         * Constructor
         * @param aSimpleUI the simple ui to launch and to read the value from
         */
        public Editor(final TGC_TSimpleUI aSimpleUI)
        {
            super(aSimpleUI.getUI());
            iSimpleUI = aSimpleUI;
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected Object launch()
        {
            return iSimpleUI.launch();
        }

        /**
         * {@inheritDoc }
         */
        @Override
        protected void update(final Object aObject)
        {
            iSimpleUI.update(aObject);
        }
    }

}// class : TGC_TSimpleUI
