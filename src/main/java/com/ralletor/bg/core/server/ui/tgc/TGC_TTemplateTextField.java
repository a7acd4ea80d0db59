package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ITextFieldListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterNameAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCopyParameterValueAction;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Text field bound to one option of a TGF_IOptions model. Changes are saved to that option
 * immediately. It optionally supports a display format, a selection dialog fed by a
 * SelectProvider, and popup editors chosen by scheme prefix.
 */
public class TGC_TTemplateTextField  extends SN_TTextField implements BG_IFreeable
{
    /**
     * Format that maps the option values of a SelectProvider to their formatted text and back.
     *
     * The format methods receive the actual values (e.g. the IDs) and parse/produce formatted strings (e.g. the name).
     * SmartTexts are unaffected.
     * 
     * @param <T> The type of values in the SelectProvider
     */
    public static class SelectProviderFormatAdapter<T> extends Format
    {
        private SelectProvider<T> mDelegate;
        private BG_IFormatter<? super T> mFormatter;
        
        /**
         * The formatter must give the same text for a value in format and in parseObject, or the
         * round trip fails.
         */
        public SelectProviderFormatAdapter(SelectProvider<T> pDelegate, BG_IFormatter<? super T> pFormatter)
        {
            mDelegate = pDelegate;
            mFormatter = pFormatter;
        }
        
        @Override
        public StringBuffer format(Object pObj, StringBuffer pToAppendTo, FieldPosition pPos)
        {
            // The value must be a non-null String, and an empty string appends nothing. SmartTexts
            // pass through unchanged. Any other value is looked up by option value and replaced by
            // its formatted text. For example, "42" becomes "Berlin". A value with no match
            // appends nothing.
            String value = (String)pObj;
            if (value.isEmpty())
            {
                return pToAppendTo;
            }

            // SmartTexts
            if (SmartName.ContainsTemplates(value))
            {
                pToAppendTo.append(value);
                return pToAppendTo;
            }

            // Normal text, e.g. an ID, so find the matching formatted text
            for (T v : mDelegate.getValues())
            {
                String current = mDelegate.getOptionValue(v);
                if (value.equals(current))
                {
                    pToAppendTo.append(mFormatter.getString(v));
                    return pToAppendTo;
                }
            }
            // Not found
            return pToAppendTo;
        }
        
        @Override
        public Object parseObject(String pText, ParsePosition pPos)
        {
            // Null or empty text returns null with the index unchanged, which the caller sees as a
            // failed parse.
            if ((pText == null) || pText.isEmpty())
            {
                return null;
            }

            // SmartTexts
            if (SmartName.ContainsTemplates(pText))
            {
                // Moving the index to the end marks the parse as successful.
                // Format.parseObject(String) throws ParseException whenever the index is still 0,
                // so every null return below surfaces in getModelString as a ParseException.
                pPos.setIndex(pText.length());
                return pText;
            }

            // Formatted text, so find the matching option value
            for (T v : mDelegate.getValues())
            {
                String current = mFormatter.getString(v);
                if (pText.equals(current))
                {
                    String value = mDelegate.getOptionValue(v);
                    pPos.setIndex(pText.length());
                    return value;
                }
            }
            // Not found
            return null;
        }
        
        
    }
    /**
     * Provides select values to the TGC_TTemplateTextField.
     */
    public interface SelectProvider<T>
    {
        /**
         * Returns a message to display in the dialog to be shown
         *
         * @return String
         */
        String getMessage();

        /**
         * Returns all attribute names to be shown in the dialog to be shown
         *
         * @return Array of Strings
         */
        String[] getAttributeNames();

        /**
         * Returns all objects of type T.
         *
         * @return Array of Objects that will be put into the dialog
         */
        T[] getValues();
        
        /**
         * Returns formatters for the attributes of the objects that will be put into the dialog. The number of formatters has to be equivalent to the number of property names. Each formatters knows how to create the textual representation of its given object property.
         *
         * @return Array of BG_IFormatters
         */
        @SuppressWarnings("unchecked")
        BG_IFormatter<? super T>[] getAttributeFormatters();
        
        /**
         * Code that converts an item from getValues() to the actual string value that should be stored in the field.
         * Inverse operation of the formatter.
         *
         * @param pObject Object that will be put into the dialog
         * @return Value that will be stored in the field
         */
        String getOptionValue(T pObject);

        /**
         * Perform an RPC call instead of searching for values.
         */
        boolean isRPC();

        /**
         * If {@link #isRPC() } is <code>true</code>: Specifies which server to call.
         * Otherwise returns <code>null</code>.
         * @return The name of the target Server
         */
        String getRPCServer();

        /**
         * If {@link #isRPC() } is <code>true</code>: Specifies the function to call.
         * Otherwise returns <code>null</code>.
         * @return The name of the target function
         */
        String getRPCMethod();

        /**
         * If {@link #isRPC() } is <code>true</code>: Specifies the (constant) parameters to call the function with.
         * If this function returns <code>null</code>, the RPC is called without parameters.
         * @return The parameters to use when calling the function, or <code>null</code>
         */
        Hashtable<String, Object> getRPCParameters();

        /**
         * Tells whether the XI expects a list of values (<code>false</code>) or
         * a list of (name, value) pairs (<code>true</code>).
         * @return <code>true</code> if the XI expects a list of (name, value) pairs.
         */
        boolean isLocalized();

        /**
         * If {@link #isRPC() } is <code>true</code>, specifies whether an empty item
         * should be added at the start of the list.
         * @return <code>true</code> to add an empty item, <code>false</code> otherwise.
         */
        boolean isAddNone();

        /**
         * Specifies whether the list of values received from this provider should be
         * used as restricted values in UI elements.
         * @return <code>true</code> to publish the values, <code>false</code> otherwise.
         */
        boolean isAddRestrictedValues();

    }

    private class SelectActionHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Pending edits are committed before the model is read and overwritten below.
            commitEdit();
            
            Window windowAncestor = SwingUtilities.getWindowAncestor(TGC_TTemplateTextField.this);
            String[] attributeNames = iSelectProvider.getAttributeNames();
            // Multi-value fields allow picking several rows, while single-value fields allow only
            // one.
            int selectionMode = (iMultiValue ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
            BG_TTableSelectionDialog<Object> dialog = new BG_TTableSelectionDialog<>(windowAncestor, Arrays.<String> asList(attributeNames), null);
            dialog.setTitle(Loc.translate("applications.title.SELECT"));
            dialog.getTable().setSelectionMode(selectionMode);
            dialog.setMessage(iSelectProvider.getMessage());
            
            dialog.getThrobber().setVisible(true);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            // The worker must be started before setVisible. The selection is read right after
            // setVisible returns, so the values have to arrive while the dialog is showing.
            new RetrieveValuesWorker(iSelectProvider, dialog).execute();
            dialog.setVisible(true);
            
            List<?> selectedValues = dialog.getSelectedValues();
            // Only a selection of exactly one value is applied. No selection, or more than one,
            // leaves the model unchanged.
            if (!iMultiValue)
            {
                Object selectedValue = null;
                if (selectedValues != null && selectedValues.size() == 1)
                {
                    selectedValue = selectedValues.get(0);
                }
                
                if (selectedValue != null)
                {
                    // The model is written directly, and update() then re-renders the text from
                    // it, including any formatting.
                    String newString = iSelectProvider.getOptionValue(selectedValue);
                    iModel.setOption(iOption, newString);
                    
                    update();
                    
                    requestFocusInWindow();
                }
            }
            else
            {
                if (selectedValues != null)
                {
                    // In multi-value mode the picked values are appended to the current value, not
                    // swapped in, and duplicates are kept. For example, old "a" plus picks "b" and
                    // "x,y" gives a,b,"x,y".
                    String oldString = getModelString();
                    String newString = oldString;
                    
                    for (Object o : selectedValues)
                    {
                        String value = iSelectProvider.getOptionValue(o);
                        String v = escape(value);
                        // A separator goes only between entries, so an empty old value gets no
                        // leading comma.
                        if (!newString.isEmpty())
                        {
                            newString += ",";
                        }
                        newString += v;
                    }
                    if (newString != null)
                    {
                        iModel.setOption(iOption, newString);
                        
                        update();
                        
                        requestFocusInWindow();
                    }
                }
            }
        }
    }
    
    /**
     * Fetches the provider's values off the event thread, because getValues() may be slow. done()
     * runs on the event thread and fills the dialog.
     */
    private class RetrieveValuesWorker extends SwingWorker<Object[], Void>
    {
        private SelectProvider iSelectProvider;
        private BG_TTableSelectionDialog<Object> iDialog;
        
        public RetrieveValuesWorker(SelectProvider<?> pSelectProvider, BG_TTableSelectionDialog<Object> pDialog)
        {
            iSelectProvider = pSelectProvider;
            iDialog = pDialog;
        }
        
        @Override
        protected Object[] doInBackground() throws Exception
        {
            return iSelectProvider.getValues();
        }
        
        @Override
        protected void done()
        {
            // The throbber is hidden in every case, including cancellation and failure.
            iDialog.getThrobber().setVisible(false);
            
            if (isCancelled())
            {
                return;
            }
            
            try
            {
                Object[] values = get();
                BG_IFormatter[] formatters = iSelectProvider.getAttributeFormatters();
                iDialog.setColumnFormatters((List) Arrays.asList(formatters));
                List<Object> selected = new ArrayList<>();
                // Preselection happens only in single-value mode. The whole model string is
                // compared with each option value, and the first match is selected.
                if (!iMultiValue)
                {
                    // get selected item
                    String valueString = getModelString();
                    for (Object v : values)
                    {
                        String o = iSelectProvider.getOptionValue(v);
                        if (valueString.equals(o))
                        {
                            selected.add(v);
                            break;
                        }
                    }
                }
                // Values are set before the selection, which refers to them.
                iDialog.setValues(Arrays.asList(values));
                iDialog.setSelectedValues(selected);
            }
            catch (InterruptedException e)
            {
                // On failure the dialog stays without values.
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Every change notification from the text field saves straight into the model.
     */
    private class TemplateTextFieldListener implements SN_ITextFieldListener
    {
        @Override
        public void Change()
        {
            Save();
        }
    }
    
    private class DocumentHandler implements DocumentListener
    {
        @Override
        public void insertUpdate(DocumentEvent pEvent)
        {
            updateEditButtons();
        }
        
        @Override
        public void removeUpdate(DocumentEvent pEvent)
        {
            updateEditButtons();
        }
        
        @Override
        public void changedUpdate(DocumentEvent pEvent)
        {
            updateEditButtons();
        }
    }
    
    private static class Publishable extends TGFS_TAbstractPublishable
    {
        private Publishable(TGC_TTemplateTextField pComponent)
        {
            super(pComponent, true, false);
        }
        
        @Override
        protected AT_ITypeInfo createTypeInfo()
        {
            // Only a single-value field with an RPC provider publishes an RPC type. Every other
            // field publishes iTypeInfo, which defaults to a SmartText type.
            TGC_TTemplateTextField component = (TGC_TTemplateTextField)getComponent();
            if (!component.isMultiValue())
            {
                SelectProvider<?> sp = component.getSelectProvider();
                if (sp != null && sp.isRPC())
                {
                    String server = sp.getRPCServer();
                    String func = sp.getRPCMethod();
                    AT_TRPCType trpc = new AT_TRPCType(server, func);
                    Hashtable<String, Object> rpcParams = sp.getRPCParameters();
                    if (rpcParams != null)
                    {
                        trpc.setParameters(rpcParams);
                    }
                    trpc.setSmart(true);
                    // A localized provider delivers (name, value) pairs, so the result is a list
                    // of string lists rather than a flat list.
                    trpc.setResultType(sp.isLocalized() ? AT_TRPCType.TResultType.ListOfListOfStrings
                                                        : AT_TRPCType.TResultType.ListOfStrings);
                    trpc.setAddNone(sp.isAddNone());
                    return trpc;
                }
            }
            return component.getTypeInfo();
        }
        
        @Override
        public AT_TPublicParameter createPublicParameter()
        {
            TGC_TTemplateTextField component = (TGC_TTemplateTextField)getComponent();
            SelectProvider<?> sp = component.getSelectProvider();
            // Restricted values are added only for single-value fields whose non-RPC provider asks
            // for them. An RPC provider supplies its values through the type info instead.
            boolean addRestricted = (!component.isMultiValue() &&
                                     sp != null &&
                                     !sp.isRPC() &&
                                     sp.isAddRestrictedValues());
            return createPublicParameter(addRestricted);
        }
        
        protected AT_TPublicParameter createPublicParameter(boolean restrictedValues)
        {
            TGC_TTemplateTextField component = (TGC_TTemplateTextField)getComponent();
            AT_TPublicParameter parameter = super.createPublicParameter();
            if (restrictedValues)
            {
                component.addRestrictedValues(parameter);
            }
            return parameter;
        }

        @Override
        public String getOptionName()
        {
            return ((TGC_TTemplateTextField)getComponent()).getOptionName();
        }
        
        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_TTemplateTextField component = (TGC_TTemplateTextField)getComponent();
            // A field without a model has no public parameters model.
            return (component.getModel() == null) ? null : component.getModel().getPublicParametersModel();
        }
        
        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TTemplateTextField component = (TGC_TTemplateTextField)getComponent();
            
            // The editor works on a copy of the option in its own simple model. The real model
            // changes only when Editor.update writes the result back.
            TGF_TSimpleOptionsModel editorModel = new TGF_TSimpleOptionsModel();
            editorModel.setOption(getOptionName(), component.iModel.getOption(getOptionName()));
            
            TGC_TTemplateTextField editorComponent = component.createEditorComponent(editorModel, getOptionName());
            editorComponent.update();
            
            JPanel panel = new JPanel(new BorderLayout());
            // A multiline editor fills the panel, while a single-line editor stays at the top.
            if (editorComponent.isMultiline())
            {
                panel.add(editorComponent.getScrollPane(), BorderLayout.CENTER);
            }
            else
            {
                panel.add(editorComponent.getScrollPane(), BorderLayout.PAGE_START);
            }
            
            return new Editor(editorComponent, panel);
        }
    }
    
    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        private TGC_TTemplateTextField iTemplateTextField;
        
        public Editor(TGC_TTemplateTextField pTemplateTextField, JComponent pComponent)
        {
            super(pComponent);
            iTemplateTextField = pTemplateTextField;
        }
        
        @Override
        protected Object launch()
        {
            TGC_TTemplateTextField component = iTemplateTextField;
            
            // Save first moves the editor's typed text into its private model, so the returned
            // value includes unsaved typing.
            component.Save();
            
            return component.iModel.getOption(component.getOptionName());
        }
        
        @Override
        protected void update(Object pValue)
        {
            TGC_TTemplateTextField component = iTemplateTextField;
            
            // A null value leaves the model as it is, but the field is still refreshed from it.
            if (pValue != null)
            {
                component.getModel().setOption(component.getOptionName(), pValue);
            }
            component.update();
        }
    }
    
    /**
     * SN_TModel associated to the textfield
     */
    private final SN_TModel iSNModel;
    /**
     * model that holds the text displayed in the textfield
     */
    private final TGF_IOptions iModel;
    /**
     * name used to store the text in the model
     */
    private final String iOption;
    /**
     * listener used to save the text on changes
     */
    private TemplateTextFieldListener iTemplateTextFieldListener;
    /**
     * listener used to update the edit buttons on document changes
     */
    private DocumentHandler iDocumentHandler;
    /**
     * button that is possibly visible on the textfield
     */
    private final SN_TButton iSNButton;
    /**
     * the publishable representation of this textfield
     */
    private Publishable iPublishable;
    /**
     * the (optional) provider of new values
     */
    private SelectProvider iSelectProvider;
    /**
     * the button that starts the selection
     */
    private JButton iSelectProviderButton;
    /**
     * An (optional) format that is used to format the text.
     * This allows to use a Format in the same way as for a
     * JFormattedTextField.
     */
    private Format iFormat;
    /**
     * File information
     */
    private BG_TFileInfo[] iInputs;
    /**
     * true if field keeps multiple values (joined by ",")
     */
    private boolean iMultiValue = false;
    /**
     * TRUE (default) if textfield can be empty
     */
    private boolean iAllowEmpty = true;
    private AT_ITypeInfo iTypeInfo;
    
    /**
     * Default Constructor
     *
     * @param pModel model that holds the text displayed in the textfield
     * @param pOption name used to store the text in the model
     * @param pSNModel model for SmartName
     */
    public TGC_TTemplateTextField(TGF_IOptions pModel, String pOption, SN_TModel pSNModel)
    {
        this(pModel, pOption, pSNModel, true);
    }
    
    /**
     * Constructor
     *
     * @param pModel model that holds the text displayed in the textfield
     * @param pOption name used to store the text in the model
     * @param pSNModel model for SmartName
     * @param pMultiline indicates if field is multiline
     */
    public TGC_TTemplateTextField(TGF_IOptions pModel, String pOption, SN_TModel pSNModel, boolean pMultiline)
    {
        // Delegates with no button and public parameter support enabled.
        this(pMultiline, pModel, pOption, pSNModel, null, true);
    }
    
    /**
     * Constructor
     *
     * @param pMultiline indicates if field is multiline
     * @param pModel  model that holds the text displayed in the textfield
     * @param pOption name used to store the text in the model
     * @param pSNModel    model for SmartName
     * @param pSNButton   optional button that will appear on the textfield
     */
    @Deprecated
    public TGC_TTemplateTextField(boolean pMultiline, TGF_IOptions pModel, String pOption, SN_TModel pSNModel, SN_TButton pSNButton)
    {
        this(pMultiline, pModel, pOption, pSNModel, pSNButton, true);
    }
    
    /**
     * Constructor
     *
     * @param pModel model that holds the text displayed in the textfield
     * @param pOption name used to store the text in the model
     * @param pSNModel model for SmartName
     * @param pMultiline indicates if field is multiline
     * @param pShowSelectProvider SelectProvider for a selection dialog
     */
    public TGC_TTemplateTextField(TGF_IOptions pModel, String pOption,
            SN_TModel pSNModel, boolean pMultiline, SelectProvider<?> pShowSelectProvider)
    {
        this(pMultiline, pModel, pOption, pSNModel, null, true);
        setSelectProvider(pShowSelectProvider);
    }
    
    /**
     * Constructor
     *
     * @param pMultiline indicates if field is multiline
     * @param pModel model that holds the text displayed in the textfield
     * @param pOption name used to store the text in the model
     * @param pSNModel model for SmartName
     * @param pSNButton optional button that will appear on the textfield
     * @param pAllowPublicParameterSupport if <code>true</code> context menu support for adding the component to an application is activated
     */
    @Deprecated
    public TGC_TTemplateTextField(boolean pMultiline, TGF_IOptions pModel, String pOption, SN_TModel pSNModel, SN_TButton pSNButton, boolean pAllowPublicParameterSupport)
    {
        super(pSNModel, pMultiline);
        iOption          = pOption;
        iSNModel         = pSNModel;
        iModel           = pModel;
        iSNButton        = pSNButton;
        // This is the default type, published whenever the provider does not describe an RPC.
        iTypeInfo        = new AT_TSimpleType(AT_TSimpleType.Type.SmartText, true);
        
        // The optional button is bound to this field.
        if (iSNButton != null)
        {
            iSNButton.RegisterTextField(this);
        }
        
        iDocumentHandler = new DocumentHandler();
        iTemplateTextFieldListener = new TemplateTextFieldListener();
        AddChangeListener(iTemplateTextFieldListener);
        
        // Without public parameter support iPublishable stays null. The related getters then
        // return false or null, and the setters do nothing.
        if (pAllowPublicParameterSupport)
        {
            iPublishable = new Publishable(this);
            addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
        }
        
        AddPopupMenuItem(new JMenuItem(new TGFS_TCopyParameterNameAction(iModel, iOption)), true);
        AddPopupMenuItem(new JMenuItem(new TGFS_TCopyParameterValueAction(iModel, iOption)), false);
        
        setSmartNameEditor(SN_TDlg.getDefaultEditor());
    }
    
    /**
     * Returns the option name used to store the text in the model
     *
     * @return option name
     */
    public String getOptionName()
    {
        return iOption;
    }
    
    /**
     * Returns the model that holds the text displayed in the textfield
     *
     * @return model
     */
    public TGF_IOptions getModel()
    {
        return iModel;
    }

    /**
     * <p>Returns if context menu support for adding the component to an application is activated.</p>
     *
     * @return true, if and only if context menu support for adding the component to an application is activated
     */
    public boolean getAllowPublicParameterSupport()
    {
        return (iPublishable == null) ? false : iPublishable.getAllowPublicParameterSupport();
    }
    
    /**
     * Returns the explicit display name of the component for adding the component to an application.
     *
     * @return null, if implicit name is used; otherwise explicit name
     */
    public String getDisplayName()
    {
        return (iPublishable == null) ? null : iPublishable.getDisplayName();
    }
    
    /**
     * The SelectProvider for a selection dialog
     *
     * @return The SelectProvider for a selection dialog
     */
    public SelectProvider<?> getSelectProvider()
    {
        return iSelectProvider;
    }
    
    /**
     * <p>Enables or disables context menu support for adding the component to an application.</p>
     *
     * @param pAllowPublicParameterSupport if <code>true</code> context menu support for adding the component to an application is activated
     */
    public void setAllowPublicParameterSupport(boolean pAllowPublicParameterSupport)
    {
        if (iPublishable != null)
        {
            iPublishable.setAllowPublicParameterSupport(pAllowPublicParameterSupport);
        }
    }
    
    /**
     * If called with the parameter true, the textfield can be empty.
     * Otherwise the old content will be filled into the textfield if one clears the content.
     * Applies only, if iFormat is set.
     *
     * @param pAllowEmpty boolean value
     */
    public void setAllowEmpty(boolean pAllowEmpty)
    {
        iAllowEmpty = pAllowEmpty;
    }
    
    /**
     * Returns whether the textfield can be empty.
     *
     * @return true if the textfield can be empty
     */
    public boolean getAllowEmpty()
    {
        return iAllowEmpty;
    }

    /**
     * <p>Sets/removes the explicit display name of the component for adding the component to an application.</p>
     *
     * @param pDisplayName null, if implicit name should be used; otherwise explicit name
     */
    public void setDisplayName(String pDisplayName)
    {
        if (iPublishable != null)
        {
            iPublishable.setDisplayName(pDisplayName);
        }
    }
    
    /**
     * Sets the input of the TextField and passes it to the installed XPath, XMP XPath and JsonPath editors.
     *
     * @param pInputs Input
     */
    public void setInputs(BG_TFileInfo[] pInputs)
    {
        // The inputs are kept so that XPath, XMP XPath and JsonPath editors installed later
        // receive them as well.
        iInputs = pInputs;
        for (BG_ITextComponentEditor editor : getTextComponentEditors())
        {
            if (editor instanceof XPathEditor)
            {
                ((XPathEditor)editor).setInputs(pInputs);
            }
            if (editor instanceof XmpXPathEditor)
            {
                ((XmpXPathEditor)editor).setInputs(pInputs);
            }
            else if (editor instanceof JsonPathEditor)
            {
                ((JsonPathEditor)editor).setInputs(pInputs);
            }
        }
    }
    
    public AT_ITypeInfo getTypeInfo()
    {
        return iTypeInfo;
    }
    
    public void setTypeInfo(AT_ITypeInfo pTypeInfo)
    {
        iTypeInfo = pTypeInfo;
    }
    
    /**
     * Sets the SelectProvider.
     * If the Provider is present, the additional button which calls the provider is shown.
     *
     * @param pS the SelectProvider, or null to remove the button
     */
    public void setSelectProvider(SelectProvider<?> pS)
    {
        iSelectProvider = pS;
        
        // add or remove show selection dialog button
        if (iSelectProvider != null)
        {
            // show button if not already shown
            if (iSelectProviderButton == null)
            {
                // The button is created only once. Later calls only replace the provider, because
                // the handler reads iSelectProvider when clicked.
                JButton b = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
                b.setUI(new BG_TIconButtonUI());
                b.setFocusable(false);
                getScrollPane().addButton(b);
                iSelectProviderButton = b;
                b.addActionListener(new SelectActionHandler());
            }
        }
        else
        {
            // remove button if already shown
            if (iSelectProviderButton != null)
            {
                // Passing null removes the button, and a new one is created if a provider is set
                // again.
                getScrollPane().removeButton(iSelectProviderButton);
                iSelectProviderButton = null;
            }
        }
    }
    
    /**
     * Returns the button that appears on demand (select provider).
     *
     * @return the select provider button
     */
    public JButton getSelectProviderButton()
    {
        return iSelectProviderButton;
    }
    
    /**
     * Sets an (optional) format that is used to format the text.
     * This allows to use a Format in the same way as for a
     * JFormattedTextField.
     *
     * @param pFormat The format
     */
    public void setFormat(Format pFormat)
    {
        iFormat = pFormat;
    }
    
    /**
     * Returns the format that is used to format the text.
     * 
     * @return The format
     */
    public Format getFormat()
    {
        return iFormat;
    }
    
    /**
     * Enables the buttons to access advanced Editors such as the XPath editor.
     * 
     * @param pSupportedSchemes a list of schemes supported by the textfield
     */
    @Override
    public void setSupportedSchemes(String[] pSupportedSchemes)
    {
        for (BG_ITextComponentEditor editor : getTextComponentEditors())
        {
            if (editor instanceof TGC_TAbstractXPathEditor)
            {
                // Mode 0 is XPathEditor and mode 1 is XmpXPathEditor, as their constructors pass.
                // Each editor receives only its own scheme, or null when the new list lacks it.
                if (((TGC_TAbstractXPathEditor) editor).getMode() == 0)
                {
                    if (pSupportedSchemes != null && Arrays.asList(pSupportedSchemes).contains("xpath:"))
                    {
                        ((TGC_TAbstractXPathEditor) editor).setSupportedSchemes(new String[] {"xpath:"});
                    }
                    else 
                    {
                        ((TGC_TAbstractXPathEditor) editor).setSupportedSchemes(null);
                    }
                }
                else if (((TGC_TAbstractXPathEditor) editor).getMode() == 1)
                {
                    if (pSupportedSchemes != null && Arrays.asList(pSupportedSchemes).contains("xmpxpath:"))
                    {
                        ((TGC_TAbstractXPathEditor) editor).setSupportedSchemes(new String[] {"xmpxpath:"});
                    }
                    else
                    {
                        ((TGC_TAbstractXPathEditor) editor).setSupportedSchemes(null);
                    }
                }
            }
            else if (editor instanceof TGC_TAbstractJsonPathEditor)
            {
                if (pSupportedSchemes != null && Arrays.asList(pSupportedSchemes).contains("jsonpath:"))
                {
                    ((TGC_TAbstractJsonPathEditor) editor).setSupportedSchemes(new String[] {"jsonpath:"});
                }
                else 
                {
                    ((TGC_TAbstractJsonPathEditor) editor).setSupportedSchemes(null);
                }
            }
            else if (editor instanceof TGC_TAbstractRegexEditor)
            {
                if (pSupportedSchemes != null && Arrays.asList(pSupportedSchemes).contains("regex:"))
                {
                    ((TGC_TAbstractRegexEditor) editor).setSupportedSchemes(new String[] {"regex:"});
                }
                else 
                {
                    ((TGC_TAbstractRegexEditor) editor).setSupportedSchemes(null);
                }
            }
            else if (editor instanceof TGC_TAbstractCredentialEditor)
            {
                if (pSupportedSchemes != null && Arrays.asList(pSupportedSchemes).contains("pwd:"))
                {
                    ((TGC_TAbstractCredentialEditor) editor).setSupportedSchemes(new String[] {"pwd:"});
                }
                else 
                {
                    ((TGC_TAbstractCredentialEditor) editor).setSupportedSchemes(null);
                }
            }
        }
        
        // Removing first keeps repeated calls from registering the handler twice. Removing a
        // listener that was never added has no effect in Swing. The handler stays off when no
        // schemes are supported.
        getDocument().removeDocumentListener(iDocumentHandler);
        if (pSupportedSchemes != null && pSupportedSchemes.length > 0)
        {
            getDocument().addDocumentListener(iDocumentHandler);
        }
        
        super.setSupportedSchemes(pSupportedSchemes);
        
        // Captions and visibility are brought in line with the current text.
        updateEditButtons();
    }
    
    /**
     * Sets the (one and only) XPathEditor for the Textfield. The Editor is displayed in a popup.
     * 
     */
    public void installXPathEditor()
    {
        // This replaces any editor under "xpath". The new editor inherits the stored inputs, and
        // gets the xpath scheme only when the field supports it.
        XPathEditor xPathEditor = new XPathEditor();
        xPathEditor.setInputs(iInputs);
        String[] schemes = getSupportedSchemes();
        if (schemes != null && Arrays.asList(schemes).contains("xpath:"))
        {
            xPathEditor.setSupportedSchemes(new String[] {"xpath:"});
        }
        setTextComponentEditor("xpath", xPathEditor);
        getEditButton("xpath").setVisible(true);
        
        updateEditButtons();
    }
    
    public void uninstallXPathEditor()
    {
        // The button is hidden and the editor removed only when the installed editor is this
        // class's own type.
        if (getTextComponentEditor("xpath") instanceof XPathEditor)
        {
            getEditButton("xpath").setVisible(false);
            setTextComponentEditor("xpath", null);
        }
    }
    
    /**
     * Returns the (one and only) XPathEditor for the Textfield. The Editor is displayed in a popup.
     *
     * @return XPathEditor
     */
    public TGC_TAbstractXPathEditor getXPathEditor()
    {
        return (TGC_TAbstractXPathEditor)getTextComponentEditor("xpath");
    }
    
    /**
     * Sets the AbstractXmpXPathEditor for the Textfield. The Editor is displayed in a popup.
     *
     */
    public void installXmpXPathEditor()
    {
        // Same steps as installXPathEditor, under the "xmpxpath" key.
        XmpXPathEditor xPathEditor = new XmpXPathEditor();
        xPathEditor.setInputs(iInputs);
        String[] schemes = getSupportedSchemes();
        if (schemes != null && Arrays.asList(schemes).contains("xmpxpath:"))
        {
            xPathEditor.setSupportedSchemes(new String[] {"xmpxpath:"});
        }
        
        setTextComponentEditor("xmpxpath", xPathEditor);
        getEditButton("xmpxpath").setVisible(true);
        
        updateEditButtons();
    }
    
    public void uninstallXmpXPathEditor()
    {
        if (getTextComponentEditor("xmpxpath") instanceof XmpXPathEditor)
        {
            getEditButton("xmpxpath").setVisible(false);
            setTextComponentEditor("xmpxpath", null);
        }
    }
    
    /**
     * Returns the AbstractXmpXPathEditor for the Textfield. The Editor is displayed in a popup.
     *
     * @return XmpXPathEditor
     */
    public TGC_TAbstractXPathEditor getXmpXPathEditor()
    {
        return (TGC_TAbstractXPathEditor)getTextComponentEditor("xmpxpath");
    }
    
    /**
     * Sets the (one and only) JsonPathEditor for the Textfield. The Editor is displayed in a popup.
     *
     */
    public void installJsonPathEditor()
    {
        // Same steps as installXPathEditor, under the "jsonpath" key.
        JsonPathEditor jsonPathEditor = new JsonPathEditor();
        jsonPathEditor.setInputs(iInputs);
        String[] schemes = getSupportedSchemes();
        if (schemes != null && Arrays.asList(schemes).contains("jsonpath:"))
        {
            jsonPathEditor.setSupportedSchemes(new String[] {"jsonpath:"});
        }
        setTextComponentEditor("jsonpath", jsonPathEditor);
        getEditButton("jsonpath").setVisible(true);
        
        updateEditButtons();
    }
    
    public void uninstallJsonPathEditor()
    {
        if (getTextComponentEditor("jsonpath") instanceof JsonPathEditor)
        {
            getEditButton("jsonpath").setVisible(false);
            setTextComponentEditor("jsonpath", null);
        }
    }
    
    /**
     * Sets the  RegexExpEditor for the Textfield. The Editor is displayed in a popup.
     *
     */
    public void installRegexEditor()
    {
        // Same steps as installXPathEditor, under the "regex" key, but without inputs.
        RegexEditor regexEditor = new RegexEditor();
        String[] schemes = getSupportedSchemes();
        if (schemes != null && Arrays.asList(schemes).contains("regex:"))
        {
            regexEditor.setSupportedSchemes(new String[] {"regex:"});
        }
        setTextComponentEditor("regex", regexEditor);
        getEditButton("regex").setVisible(true);
        
        updateEditButtons();
    }
    
    public void uninstallRegexEditor()
    {
        if (getTextComponentEditor("regex") instanceof RegexEditor)
        {
            getEditButton("regex").setVisible(false);
            setTextComponentEditor("regex", null);
        }
    }
    
    /**
     * Returns the AbstractRegexExpEditor for the Textfield. The Editor is displayed in a popup.
     *
     * @return RegexEditor
     */
    public TGC_TAbstractRegexEditor getRegexEditor()
    {
        return (TGC_TAbstractRegexEditor)getTextComponentEditor("regex");
    }
    
    /**
     * Sets the CredentialEditor for the Textfield. The Editor is displayed in a popup.
     *
     */
    public void installCredentialEditor()
    {
        // Same steps as installXPathEditor, under the "pwd" key, but without inputs.
        CredentialEditor credentialEditor = new CredentialEditor();
        String[] schemes = getSupportedSchemes();
        if (schemes != null && Arrays.asList(schemes).contains("pwd:"))
        {
            credentialEditor.setSupportedSchemes(new String[] {"pwd:"});
        }        
        setTextComponentEditor("pwd", credentialEditor);
        getEditButton("pwd").setVisible(true);
        
        updateEditButtons();
    }
    
    public void uninstallCredentialEditor()
    {
        if (getTextComponentEditor("pwd") instanceof CredentialEditor)
        {
            getEditButton("pwd").setVisible(false);
            setTextComponentEditor("pwd", null);
        }
    }
    
    /**
     * Returns the AbstractCredentialEditor for the Textfield. The Editor is displayed in a popup.
     *
     * @return CredentialEditor
     */
    public TGC_TAbstractCredentialEditor getCredentialEditor()
    {
        return (TGC_TAbstractCredentialEditor)getTextComponentEditor("pwd");
    }
    
    /**
     * Update the text field with the option value stored in the model
     */
    public void update()
    {
        // The stored option must be a String or null.
        update((String)iModel.getOption(iOption));
    }
    
    /**
     * A null value shows an empty field. Values starting with a supported scheme, and empty values
     * when empty is allowed, are shown as stored. Any other value goes through iFormat. For
     * example, with a SelectProviderFormatAdapter, stored "42" is displayed as its formatted name
     * "Berlin".
     */
    public void update(String pFromObject)
    {
        if (pFromObject == null)
        {
            setText("");
            return;
        }
        
        String newString = pFromObject;
        if (iFormat != null && !hasScheme(newString)
            && !(iAllowEmpty && newString.isEmpty()))
        {
            newString = iFormat.format(pFromObject);
        }
        setText(newString);
    }
    
    /**
     * Reads the text and converts it to the value stored in the model
     *
     * @return parsed string
     */
    @Override
    public String getModelString()
    {
        // Inverse of update(String): the displayed text is parsed back into the stored value. For
        // example, "Berlin" becomes "42". Text the format cannot parse yields the model's current
        // value instead, so an invalid entry is discarded and the old text reappears after Save.
        String parsedString = super.getModelString();
        
        if (parsedString != null && iFormat != null && !hasScheme(parsedString))
        {
            if (iAllowEmpty && parsedString.isEmpty())
            {
                return "";
            }
            try
            {
                // An empty text while iAllowEmpty is false also ends up here. The adapter returns
                // null with index 0, so the old value is restored rather than stored empty.
                parsedString = (String)iFormat.parseObject(parsedString);
                if (parsedString == null)
                {
                    // use old string
                    parsedString = (String)iModel.getOption(iOption);
                }
            }
            catch (ParseException pe)
            {
                // use old string
                parsedString = (String)iModel.getOption(iOption);
            }
        }
        
        // Null is turned into "", so this method never returns null.
        if (parsedString == null)
        {
            parsedString = "";
        }
        return parsedString;
    }
    
    /**
     * After writing, update() rewrites the text from the model, so the field shows the normalized
     * or formatted form of what was stored.
     */
    public void Save()
    {
        String v = getModelString();
        if (v != null)
        {
            iModel.setOption(iOption, v);
            update();
        }
    }
    
    public void setMultiValue(boolean pMultiValue)
    {
        iMultiValue = pMultiValue;
    }
    
    public boolean isMultiValue()
    {
        return iMultiValue;
    }
    
    @Override
    public void setEnabled(boolean pEnabled)
    {
        // The select button is kept in step with the field's enabled state.
        super.setEnabled(pEnabled);
        if (iSelectProviderButton != null)
        {
            iSelectProviderButton.setEnabled(pEnabled);
        }
    }
    
    /**
     * Nulling each reference makes a repeated call do nothing.
     */
    @Override
    public void BGFree()
    {
        if (iPublishable != null)
        {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
        if (iTemplateTextFieldListener != null)
        {
            RemoveChangeListener(iTemplateTextFieldListener);
            iTemplateTextFieldListener = null;
        }
    }

    /**
     * Create a new instance of the same concrete class as this one.
     *
     * @return only new instance of the same class
     * @deprecated Subclasses must override createEditorComponent(pModel, pOption) instead
     */
    @Deprecated
    protected TGC_TTemplateTextField createEditorComponent()
    {
        // The current value is copied into a fresh simple model, so the copy is edited apart from
        // iModel.
        TGF_IOptions editorModel = new TGF_TSimpleOptionsModel();
        editorModel.setOption(getOptionName(), iModel.getOption(getOptionName()));
        return createEditorComponent(editorModel, getOptionName());
    }
    
    /**
     * Create a new instance of the same concrete class as this one.
     *
     * @return only new instance of the same class
     */
    protected TGC_TTemplateTextField createEditorComponent(TGF_IOptions pModel, String pOption)
    {
        // Only the exact base class is rebuilt here. Subclasses get a RuntimeException unless they
        // override this method. The copy takes over allow-empty, URL policy, schemes, provider,
        // type info, format and illegal characters.
        if (getClass().equals(TGC_TTemplateTextField.class))
        {
            TGC_TTemplateTextField editorComponent = new TGC_TTemplateTextField(!isMultiline(), pModel, pOption, iSNModel, iSNButton, true);
            editorComponent.setAllowEmpty(getAllowEmpty());
            editorComponent.setAllowURLPolicy(getAllowURLPolicy());
            if (getTextComponentEditor() instanceof XPathEditor)
            {
                // The editor is installed before setSupportedSchemes so that the scheme pass on
                // the next line also configures it.
                editorComponent.installXPathEditor();
            }
            editorComponent.setSupportedSchemes(getSupportedSchemes());
            editorComponent.setSelectProvider(iSelectProvider);
            editorComponent.setTypeInfo(getTypeInfo());
            editorComponent.setFormat(iFormat);
            editorComponent.DefineIllegalCharacters(getIllegalCharacters());
            
            return editorComponent;
        }
        else
        {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
    }
    
    /**
     * Each restricted value pairs the displayed text (formatted when iFormat is set) with the
     * stored option value. The default is the index of the current value in getValues().
     * getValues() is called again for that lookup, so it must return the same order on both calls.
     * If nothing matches, no default is set.
     */
    private void addRestrictedValues(final AT_TPublicParameter pParameter)
    {
        if (iSelectProvider != null)
        {
            Vector<AT_TRestrictedValue> restrictedValues = new Vector<>();
            for (Object object : iSelectProvider.getValues())
            {
                String optionValue = iSelectProvider.getOptionValue(object);
                String v = optionValue;
                if (iFormat != null)
                {
                    v = iFormat.format(optionValue);
                }
                restrictedValues.add(new AT_TRestrictedValue(v, optionValue));
            }
            pParameter.setRestrictedValues(restrictedValues);
            
            String value = getModelString();
            if (value != null)
            {
                Object[] objects = iSelectProvider.getValues();
                // The index refers to the freshly fetched array.
                for (int i = 0; i < objects.length; i++)
                {
                    String optionValue = iSelectProvider.getOptionValue(objects[i]);
                    if (value.equals(optionValue))
                    {
                        pParameter.setDefault(i);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * The first supported scheme that prefixes the text is the active one. With no schemes, every
     * installed editor button reads Edit. Text without a scheme shows each button captioned with
     * its scheme. Text with a scheme shows only the matching button, captioned Edit.
     */
    private void updateEditButtons() 
    {
        try
        {
            String text = getDocument().getText(0, getDocument().getLength());
            String[] schemes = getSupportedSchemes();
            
            String activeScheme = null;
            if (schemes != null)
            {
                for (String s : schemes)
                {
                    if (text.startsWith(s))
                    {
                        activeScheme = s;
                        break;
                    }
                }
            }
            if (schemes == null)
            {
                if (getTextComponentEditor("xpath") != null)
                {
                    getEditButton("xpath").setText(Loc.translate("applications.caption.EDIT"));
                }
                if (getTextComponentEditor("jsonpath") != null)
                {
                    getEditButton("jsonpath").setText(Loc.translate("applications.caption.EDIT"));
                }
                if (getTextComponentEditor("regex") != null)
                {
                    getEditButton("regex").setText(Loc.translate("applications.caption.EDIT"));
                }
                if (getTextComponentEditor("pwd") != null)
                {
                    getEditButton("pwd").setText(Loc.translate("applications.caption.EDIT"));
                }
            }
            else if (activeScheme == null)
            {
                if (getTextComponentEditor("xpath") != null)
                {
                    getEditButton("xpath").setText(Loc.translate("applications.caption.XPATH"));
                    getEditButton("xpath").setVisible(true);
                }
                if (getTextComponentEditor("jsonpath") != null)
                {
                    getEditButton("jsonpath").setText(Loc.translate("applications.caption.JSONPATH"));
                    getEditButton("jsonpath").setVisible(true);
                }
                if (getTextComponentEditor("regex") != null)
                {
                    getEditButton("regex").setText(Loc.translate("applications.caption.REGEX"));
                    getEditButton("regex").setVisible(true);
                }
                if (getTextComponentEditor("pwd") != null)
                {
                    getEditButton("pwd").setText(Loc.translate("applications.caption.PASSWORD"));
                    getEditButton("pwd").setVisible(true);
                }
            }
            else if ("xpath:".equals(activeScheme))
            {
                if (getTextComponentEditor("xpath") != null)
                {
                    getEditButton("xpath").setText(Loc.translate("applications.caption.EDIT"));
                    getEditButton("xpath").setVisible(true);
                }
                if (getTextComponentEditor("jsonpath") != null)
                {
                    getEditButton("jsonpath").setText(Loc.translate("applications.caption.JSONPATH"));
                    getEditButton("jsonpath").setVisible(false);
                }
                if (getTextComponentEditor("regex") != null)
                {
                    getEditButton("regex").setText(Loc.translate("applications.caption.REGEX"));
                    getEditButton("regex").setVisible(false);
                }
                if (getTextComponentEditor("pwd") != null)
                {
                    getEditButton("pwd").setText(Loc.translate("applications.caption.PASSWORD"));
                    getEditButton("pwd").setVisible(false);
                }
            }
            else if ("jsonpath:".equals(activeScheme))
            {
                if (getTextComponentEditor("xpath") != null)
                {
                    getEditButton("xpath").setText(Loc.translate("applications.caption.XPATH"));
                    getEditButton("xpath").setVisible(false);
                }
                if (getTextComponentEditor("jsonpath") != null)
                {
                    getEditButton("jsonpath").setText(Loc.translate("applications.caption.EDIT"));
                    getEditButton("jsonpath").setVisible(true);
                }
                if (getTextComponentEditor("regex") != null)
                {
                    getEditButton("regex").setText(Loc.translate("applications.caption.REGEX"));
                    getEditButton("regex").setVisible(false);
                }
                if (getTextComponentEditor("pwd") != null)
                {
                    getEditButton("pwd").setText(Loc.translate("applications.caption.PASSWORD"));
                    getEditButton("pwd").setVisible(false);
                }
            }
            else if ("regex:".equals(activeScheme))
            {
                if (getTextComponentEditor("xpath") != null)
                {
                    getEditButton("xpath").setText(Loc.translate("applications.caption.XPATH"));
                    getEditButton("xpath").setVisible(false);
                }
                if (getTextComponentEditor("jsonpath") != null)
                {
                    getEditButton("jsonpath").setText(Loc.translate("applications.caption.JSONPATH"));
                    getEditButton("jsonpath").setVisible(false);
                }
                if (getTextComponentEditor("regex") != null)
                {
                    getEditButton("regex").setText(Loc.translate("applications.caption.EDIT"));
                    getEditButton("regex").setVisible(true);
                }
                if (getTextComponentEditor("pwd") != null)
                {
                    getEditButton("pwd").setText(Loc.translate("applications.caption.PASSWORD"));
                    getEditButton("pwd").setVisible(false);
                }
            }
            else if ("pwd:".equals(activeScheme))
            {
                if (getTextComponentEditor("xpath") != null)
                {
                    getEditButton("xpath").setText(Loc.translate("applications.caption.XPATH"));
                    getEditButton("xpath").setVisible(false);
                }
                if (getTextComponentEditor("jsonpath") != null)
                {
                    getEditButton("jsonpath").setText(Loc.translate("applications.caption.JSONPATH"));
                    getEditButton("jsonpath").setVisible(false);
                }
                if (getTextComponentEditor("regex") != null)
                {
                    getEditButton("regex").setText(Loc.translate("applications.caption.REGEX"));
                    getEditButton("regex").setVisible(false);
                }
                if (getTextComponentEditor("pwd") != null)
                {
                    getEditButton("pwd").setText(Loc.translate("applications.caption.EDIT"));
                    getEditButton("pwd").setVisible(true);
                }
            }
        }
        catch (BadLocationException pEx)
        {
            pEx.printStackTrace();
        }
    }
    
    /**
     * Quotes are doubled, and a value containing a quote or comma is wrapped in quotes so it
     * survives the comma join. For example, x,y becomes "x,y" and a"b becomes "a""b". After
     * doubling, any quote forces the wrapping.
     */
    private String escape(String pValue)
    {
        String s = pValue.replace("\"", "\"\"");
        if (s.contains("\"") || s.contains(","))
        {
            s = "\"" + s + "\"";
        }
        return s;
    }

    /**
     * This is false for null or empty text and when no schemes are set. Otherwise it is true if
     * the text starts with any supported scheme.
     */
    private boolean hasScheme(String pValue)
    {
        if (pValue == null || pValue.isEmpty())
        {
            return false;
        }
        
        String[] supportedSchemes = getSupportedSchemes();
        if (supportedSchemes == null || supportedSchemes.length == 0)
        {
            return false;
        }
        
        for (String s : supportedSchemes)
        {
            if (pValue.startsWith(s))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Editors share this field's model and option. After an edit they refresh the text from the
     * model and give focus back to the field.
     */
    private class XPathEditor extends TGC_TAbstractXPathEditor
    {
        public XPathEditor()
        {
            super(TGC_TTemplateTextField.this.iModel, TGC_TTemplateTextField.this.iOption, TGC_TTemplateTextField.this.iSNModel, 0);
        }
        
        @Override
        protected void update()
        {
            TGC_TTemplateTextField.this.update();
            TGC_TTemplateTextField.this.requestFocusInWindow();
        }
    }
    
    private class XmpXPathEditor extends TGC_TAbstractXPathEditor
    {
        public XmpXPathEditor()
        {
            super(TGC_TTemplateTextField.this.iModel, TGC_TTemplateTextField.this.iOption, TGC_TTemplateTextField.this.iSNModel, 1);
        }
        
        @Override
        protected void update()
        {
            TGC_TTemplateTextField.this.update();
            TGC_TTemplateTextField.this.requestFocusInWindow();
        }
    }
    
    private class JsonPathEditor extends TGC_TAbstractJsonPathEditor
    {
        public JsonPathEditor()
        {
            super(TGC_TTemplateTextField.this.iModel, TGC_TTemplateTextField.this.iOption, TGC_TTemplateTextField.this.iSNModel);
        }
        
        @Override
        protected void update()
        {
            TGC_TTemplateTextField.this.update();
            TGC_TTemplateTextField.this.requestFocusInWindow();
        }
    }
    private class RegexEditor extends TGC_TAbstractRegexEditor
    {
        public RegexEditor()
        {
            super(TGC_TTemplateTextField.this.iModel, TGC_TTemplateTextField.this.iOption, TGC_TTemplateTextField.this.iSNModel);
        }
        
        @Override
        protected void update()
        {
            TGC_TTemplateTextField.this.update();
            TGC_TTemplateTextField.this.requestFocusInWindow();
        }
    }
    private class CredentialEditor extends TGC_TAbstractCredentialEditor
    {
        public CredentialEditor()
        {
            super(TGC_TTemplateTextField.this.iModel, TGC_TTemplateTextField.this.iOption, TGC_TTemplateTextField.this.iSNModel);
        }
        
        @Override
        protected void update()
        {
            TGC_TTemplateTextField.this.update();
            TGC_TTemplateTextField.this.requestFocusInWindow();
        }
    }
}
