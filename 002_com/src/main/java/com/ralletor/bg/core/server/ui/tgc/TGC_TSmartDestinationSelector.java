/*
 * Edits a destination option held in a TGF_IOptions model through an embedded BG_TBG_TURL chooser
 * that shows a folder and a file name separately. Changes in the chooser flow through
 * outputSpecChanged, which joins folder and name into one spec. It stores that spec as a String in
 * smart mode and as a parsed BG_TURL otherwise. update() runs the other way: it reads the option
 * and either splits it or, when it starts with a supported scheme such as the xpath: or jsonpath:
 * prefix of the optional path editors, passes it whole. A Publishable helper adds public-parameter
 * support and builds a detached copy of this component as its editor, and a document listener
 * keeps the path-editor buttons in step with the typed text.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Destination editing component.
 */
@SuppressWarnings({"serial", "WeakerAccess"})
public class TGC_TSmartDestinationSelector extends BG_TLineBox implements BG_IFreeable {

    // Embedded folder-plus-name chooser; assigned only in the constructor and used by nearly every
    // method here, including the delegating setters.
    private Chooser iChooser;
    // Key under which the destination is read from and written to iModel; the path editors and the
    // public-parameter helper use the same key.
    private final String iOptionName;
    private final TGF_IOptions iModel;
    // Refreshes the xpath and jsonpath edit buttons; setSupportedSchemes attaches it to the output
    // field's document only while a non-empty scheme list is set.
    private DocumentHandler iDocumentHandler;
    // Public-parameter helper, created in the constructor and set to null by BGFree.
    private Publishable iPublishable;
    // Last inputs given to setInputs, kept so that path editors installed later start with the
    // same inputs.
    private BG_TFileInfo[] iInputs;

    @SuppressWarnings("UnusedDeclaration")
    public TGC_TSmartDestinationSelector(final TGF_IOptions model, final String aOptionName) {
        // Both template (smart) names and relative URLs are allowed.
        this(model, aOptionName, true, true);
    }

    @SuppressWarnings("UnusedDeclaration")
    public TGC_TSmartDestinationSelector(final TGF_IOptions model, final String aOptionName, final boolean isRelative) {
        // Templates are off, so outputSpecChanged stores the option as a parsed BG_TURL instead of
        // a String.
        this(model, aOptionName, false, isRelative);
    }

    public TGC_TSmartDestinationSelector(final TGF_IOptions model, final String aOptionName, final boolean isSmart,
            final boolean isRelative) {
        super();
        iOptionName = aOptionName;
        iModel = model;

        // isSmart decides whether the chooser allows templates, and isSmart() later reads that
        // flag back from the chooser.
        iChooser = new Chooser(isSmart, isRelative);
        // Every folder or name change in the chooser is written into the model through
        // outputSpecChanged.
        iChooser.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener() {
            @Override
            public void OutputSpecChanged(BG_TURL aURL, String aName) throws Exception {
                outputSpecChanged(aURL, aName);
            }
        });
        
        add(iChooser, "Horizontal");

        iDocumentHandler = new DocumentHandler();

        iPublishable = new Publishable(this);
        // The publishable's smart flag mirrors the chooser's template setting and goes into the
        // URL type info it creates.
        iPublishable.setSmart(isSmart);
        SN_TTextField field = iChooser.getOutputDirectoryField();
        // The output-directory field may be absent; when present it rejects characters not allowed
        // in URLs and passes property changes to the public-parameter popup handler.
        if (field != null) {
            field.DefineIllegalCharacters(SN_TTextField.ILLEGAL_CHARACTERS_URL);
            field.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable));
        }
        iChooser.setSmartNameEditor(SN_TDlg.getDefaultEditor());
    }

    @Override
    public void BGFree() {
        // The null check makes a second call do nothing.
        if (iPublishable != null) {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }
    
    //--------------------------------------------------------------------------
    // Chooser delegation.
    //--------------------------------------------------------------------------
   
    @Deprecated
    public void SetJID(String aJid) {
        iChooser.SetJID(aJid);
    }

    /**
     * Sets the editable state based on a generic signal.
     *
     * @param aEditable - is chooser editable ?
     */
    public void setEditable(final boolean aEditable) {
        iChooser.setEditable(aEditable);
    }
    
    @Override
    public void setEnabled(final boolean aEnabled) {
        // Both this box and the chooser are switched, so the inner fields follow the outer state.
        super.setEnabled(aEnabled);
        iChooser.setEnabled(aEnabled);
    }
    
    /**
     * Sets the size of the component. This method can be used to minimise the
     * width of the component.
     * 
     * @param aColumns the preferred size
     */
    public void setColumns(final int aColumns) {
        iChooser.setColumns(aColumns);
    }
    
    public void setPlaceholderText(final String aText) {
        // The same placeholder is shown in both the name field and the directory field.
        iChooser.setOutputNamePlaceholderText(aText);
        iChooser.setOutputDirPlaceholderText(aText);
    }
    
    /**
     * @return the regular expression used to filter visible files in the file
     *         selection dialog.
     */
    public String getFileRegex() {
        return iPublishable.getFileRegex();
    }
    
    /**
     * Sets the regular expression to filter visible files in the file selection
     * dialog.
     * 
     * @param aFileRegex The regular expression
     */
    public void setFileRegex(String aFileRegex) {
        iPublishable.setFileRegex(aFileRegex);
    }
    
    public void setBrowseMode(int aBrowseMode) {
        iChooser.SetBrowseMode(aBrowseMode);
    }

    /**
     * Sets the {@link BG_TBG_TURL.BrowseMode} to the given value. This indicates which
     * resources should be browsed for and which may be selected.
     * 
     * @param aBrowseMode the new browse mode
     */
    public void setBrowseMode(final BG_TBG_TURL.BrowseMode aBrowseMode) {
        iChooser.setBrowseMode(aBrowseMode);
    }

    /**
     * @return the {@link BG_TBG_TURL.BrowseMode} to indicate which types of resources are
     *         browseable.
     */
    public BG_TBG_TURL.BrowseMode getBrowseMode() {
        return iChooser.getBrowseMode();
    }

    public void setResourceMgr(IResourceMgr rm) {
        iChooser.SetResourceMgr(rm);
    }
    
    public void setBrowseStartPoint(BG_TURL aURL, final String aFile) {
        iChooser.SetBrowseStartPoint(aURL, aFile);
    }
    
    /**
     * Adds a resource filter for url based dialogs.
     * 
     * @param aFilter the filter
     */
    public void addFilter(final ResourceFilter aFilter) {
        iChooser.AddFilter(aFilter);
    }
    
    public void setSelectedFilter(final ResourceFilter aFilter) {
        iChooser.setSelectedFilter(aFilter);
    }
    
    public void setAcceptAllFileFilterUsed(final boolean aAcceptAll) {
        iChooser.setAcceptAllFileFilterUsed(aAcceptAll);
    }
    
    //--------------------------------------------------------------------------
    // Public parameter support
    //--------------------------------------------------------------------------
    
    /**
     * @return true if this option page allows public parameter support and
     *         therefore provides an add popup in the upper left corner.
     */
    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }
    
    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }
    
    public void setAllowPublicParameterSupport(final boolean aPublicParameterSupport) {
        iPublishable.setAllowPublicParameterSupport(aPublicParameterSupport);
    }
    
    /**
     * Sets a custom display name for the the option handled by this component.
     * <p>
     * Note that this value is shown only if
     * {@link #setAllowPublicParameterSupport(boolean)} has set public parameter
     * support to be enabled. Otherwise this attribute has no meaning.
     * </p>
     * 
     * @param aDisplayName the name to use in editors.
     */
    public void setDisplayName(final String aDisplayName) {
        iPublishable.setDisplayName(aDisplayName);
    }

    //--------------------------------------------------------------------------
    // Implementation
    //--------------------------------------------------------------------------
    
    /**
     * Creates the editor component to be displayed when a public parameter is
     * being edited. The default implementation creates an instance with the
     * same template and browse mode used by this component. In addition the
     * original resource filters are copied. Subclasses may override this method
     * to modify the properties of the editor component.
     * <p>
     * For subclasses of this component, the default implementation throws a
     * RuntimeException. Subclasses must override this method in order to make
     * an editor available.
     * </p>
     * 
     * @param aModel the model
     * @param aOptionName the option name
     * @return the editor component created
     */
    @SuppressWarnings("WeakerAccess")
    protected TGC_TSmartDestinationSelector createEditorComponent(
            final TGF_IOptions aModel, final String aOptionName) {
        // Only an exact instance of this class can copy itself, because a subclass would get back
        // a plain selector; any subclass throws here unless it overrides this method.
        if (getClass().equals(TGC_TSmartDestinationSelector.class)) {
            // The two-argument constructor is used, so the copy is always smart and relative,
            // whatever this component's own flags are.
            TGC_TSmartDestinationSelector sd = new TGC_TSmartDestinationSelector(aModel,
                    aOptionName);
            // Template, browse mode and resource filters are taken from this chooser so the editor
            // offers the same choices.
            sd.setTemplate(iChooser.getSNModel().GetTName());
            sd.setBrowseMode(getBrowseMode());
            List<ResourceFilter> filters = iChooser.getFilters();
            for (ResourceFilter filter : filters) {
                sd.addFilter(filter);
            }
            return sd;
        }
        throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " +
                    getClass().getSimpleName());
    }
    
    //--------------------------------------------------------------------------
    // Implementation
    //--------------------------------------------------------------------------

    public String getOptionName() {
        return iOptionName;
    }

    public TGF_IOptions getModel() {
        return iModel;
    }

    private void outputSpecChanged(final BG_TURL aURL, final String aName) {
        // Builds folder, then '/', then name; for example URL file:/out and name a.pdf give
        // file:/out/a.pdf, a null URL leaves just the name, and both null give an empty spec.
        String spec = "";
        if (aURL != null) {
            spec = aURL.toString2();
            if (!spec.endsWith("/")) {
                spec += "/";
            }
        }
        if (aName != null) {
            spec += aName;
        }
        // Smart mode stores the joined text unparsed; otherwise the text is parsed into a BG_TURL
        // first.
        if (isSmart()) {
            iModel.setOption(iOptionName, spec);
        } else {
            Object value = null;
            try {
                value = BG_TURL.FromString2(spec);
                iModel.setOption(iOptionName, value);
            } catch (BG_EHRSyntaxError aEx) {
                aEx.printStackTrace();
            }
        }
    }

    public void setTemplate(final T_TName template) {
        try {
            // After the chooser accepts the template, each installed xpath or jsonpath editor is
            // pointed at the chooser's smart-name model; any exception is printed and otherwise
            // ignored.
            iChooser.allowTemplate(template);
            SN_TTextField field = iChooser.getOutputDirectoryField();
            if (field != null) {
                List<BG_ITextComponentEditor> editors = field.getTextComponentEditors();
                for (BG_ITextComponentEditor editor : editors) {
                    if (editor instanceof XPathEditor) {
                        XPathEditor xpe = (XPathEditor) editor;
                        xpe.setTemplateModel(iChooser.getSNModel());
                    } else if (editor instanceof JsonPathEditor) {
                        JsonPathEditor xpe = (JsonPathEditor) editor;
                        xpe.setTemplateModel(iChooser.getSNModel());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setInputs(final BG_TFileInfo[] inputs) {
        // Stored first so that editors installed later also get these inputs; editors already
        // installed are updated in the loop below.
        iInputs = inputs;
        SN_TTextField field = iChooser.getOutputDirectoryField();
        if (field != null) {
            List<BG_ITextComponentEditor> editors = field.getTextComponentEditors();
            for (BG_ITextComponentEditor editor : editors) {
                if (editor instanceof XPathEditor) {
                    XPathEditor xpe = (XPathEditor) editor;
                    xpe.setInputs(inputs);
                } else if (editor instanceof JsonPathEditor) {
                    JsonPathEditor xpe = (JsonPathEditor) editor;
                    xpe.setInputs(inputs);
                }
            }
        }
    }

    public void setSupportedSchemes(final String[] schemes) {
        SN_TTextField field = iChooser.getOutputDirectoryField();
        if (field != null) {
            // Removing before adding keeps the handler registered at most once, however often this
            // is called; with null or empty schemes it stays removed.
            field.getDocument().removeDocumentListener(iDocumentHandler);
            if (schemes != null && schemes.length > 0) {
                field.getDocument().addDocumentListener(iDocumentHandler);
            }
            field.setSupportedSchemes(schemes);
            // Buttons are refreshed at once, because changing the schemes fires no document event.
            updateEditButton();
        }
    }

    public String[] getSupportedSchemes() {
        SN_TTextField field = iChooser.getOutputDirectoryField();
        if (field == null) {
            return null;
        }
        return field.getSupportedSchemes();
    }

    public void installXPathEditor() {
        // The new editor gets the inputs stored by setInputs, is registered under the key xpath,
        // and has its edit button shown.
        XPathEditor editor = new XPathEditor();
        editor.setInputs(iInputs);
        iChooser.getOutputDirectoryField().setTextComponentEditor("xpath", editor);
        iChooser.getOutputDirectoryField().getEditButton("xpath").setVisible(true);
        // The browse button is removed and added again only when it was already in the field's
        // scroll pane, so it is placed anew after the edit button has been set up.
        if (iChooser.getOutputDirectoryField().getScrollPane().removeButton(iChooser.GetBrowseButton())) {
            iChooser.getOutputDirectoryField().getScrollPane().addButton(iChooser.GetBrowseButton());
        }
        // Button captions then follow the text currently in the field.
        updateEditButton();
    }

    public void uninstallXPathEditor() {
        SN_TTextField field = iChooser.getOutputDirectoryField();
        // Only an editor of this selector's own xpath type is removed; its button is hidden before
        // it is unregistered.
        if (field.getTextComponentEditor("xpath") instanceof XPathEditor) {
            field.getEditButton("xpath").setVisible(false);
            field.setTextComponentEditor("xpath", null);
        }
    }

    public void installJsonPathEditor() {
        // Same steps as installXPathEditor, under the key jsonpath.
        JsonPathEditor editor = new JsonPathEditor();
        editor.setInputs(iInputs);
        iChooser.getOutputDirectoryField().setTextComponentEditor("jsonpath", editor);
        iChooser.getOutputDirectoryField().getEditButton("jsonpath").setVisible(true);
        if (iChooser.getOutputDirectoryField().getScrollPane().removeButton(iChooser.GetBrowseButton())) {
            iChooser.getOutputDirectoryField().getScrollPane().addButton(iChooser.GetBrowseButton());
        }
        updateEditButton();
    }

    public void uninstallJsonPathEditor() {
        SN_TTextField field = iChooser.getOutputDirectoryField();
        if (field.getTextComponentEditor("jsonpath") instanceof JsonPathEditor) {
            field.getEditButton("jsonpath").setVisible(false);
            field.setTextComponentEditor("jsonpath", null);
        }
    }

    public boolean getAllowRelative() {
        return iChooser.getAllowRelative();
    }
    
    // Smart mode is read from the chooser's template flag, not from a separate field.
    public boolean isSmart() {
        return iChooser.getAllowTemplate();
    }
    
    public void setSmartURLType(boolean aSmartURLType) {
        // not used
    }

    public boolean isSmartURLType() {
        return false;  // not used
    }
    
    public void update() {
        String url = "";
         
        if (isSmart()) {
            // the option may hold either a String or a BG_TURL
            try {
                // A String is used as is and a BG_TURL is converted with toString2; any other type
                // rethrows the first ClassCastException, and a null option casts to a null String.
                url = (String) iModel.getOption(iOptionName);
            } catch (ClassCastException aEx) {
                try {
                    url = ((BG_TURL) iModel.getOption(iOptionName)).toString2();
                } catch (ClassCastException aEx2) {
                    throw aEx;
                }                
            }
        } else {
            // Non-smart options must be a BG_TURL or null, and null is shown as an empty string.
            BG_TURL value = (BG_TURL) iModel.getOption(iOptionName);
            url = value == null ? "" : value.toString2();
        }

        String scheme = null;

        // url is null only when a smart option holds null; split then yields no folder and an
        // empty name.
        if (url != null) {
            String schemes[] = getSupportedSchemes();
            if (schemes != null) {
                for (String s : schemes) {
                    // The first matching prefix wins; for example, with schemes {xpath:} the text
                    // xpath:/job/name matches xpath:.
                    if (url.startsWith(s)) {
                        scheme = s;
                        break;
                    }
                }
            }
        }

        // Scheme text such as xpath:/job/name goes whole into the name part with no folder, while
        // other text is split into folder and name.
        if (scheme != null) {
            iChooser.update(null, url);
        } else {
            Spec spec = split(url);
            iChooser.update(spec.getFolder(), spec.getName());
        }
    }
    
    public void commitEdit() {
        // Pushes the text typed into the chooser into the model; the publishable editor relies on
        // this before it reads the option.
        iChooser.ValidateText();
    }
    
    // Sets captions and visibility of the xpath and jsonpath edit buttons from the field text.
    // With no scheme prefix, each installed editor's button is shown with its own caption. With
    // xpath:, only the xpath button is shown, captioned Edit, and jsonpath: does the reverse. A
    // prefix matching any other supported scheme leaves both buttons unchanged.
    private void updateEditButton() {
        try {
            SN_TTextField field = iChooser.getOutputDirectoryField();
            Document document = field.getDocument();
            String url = document.getText(0, document.getLength());
            String[] schemes = getSupportedSchemes();
            String scheme = null;
            // A null scheme list counts as empty, so the text is then treated as having no scheme.
            for (String s : schemes != null ? schemes : new String[0]) {
                if (url.startsWith(s)) {
                    scheme = s;
                    break;
                }
            }
            if (scheme == null) {
                if (field.getTextComponentEditor("xpath") != null) {
                    field.getEditButton("xpath").setText(Loc.translate("applications.caption.XPATH"));
                    field.getEditButton("xpath").setVisible(true);
                }
                if (field.getTextComponentEditor("jsonpath") != null) {
                    field.getEditButton("jsonpath").setText(Loc.translate("applications.caption.JSONPATH"));
                    field.getEditButton("jsonpath").setVisible(true);
                }
            } else if ("xpath:".equals(scheme)) {
                if (field.getTextComponentEditor("xpath") != null) {
                    field.getEditButton("xpath").setText(Loc.translate("applications.caption.EDIT"));
                    field.getEditButton("xpath").setVisible(true);
                }
                if (field.getTextComponentEditor("jsonpath") != null) {
                    field.getEditButton("jsonpath").setText(Loc.translate("applications.caption.JSONPATH"));
                    field.getEditButton("jsonpath").setVisible(false);
                }
            } else if ("jsonpath:".equals(scheme)) {
                if (field.getTextComponentEditor("xpath") != null) {
                    field.getEditButton("xpath").setText(Loc.translate("applications.caption.XPATH"));
                    field.getEditButton("xpath").setVisible(false);
                }
                if (field.getTextComponentEditor("jsonpath") != null) {
                    field.getEditButton("jsonpath").setText(Loc.translate("applications.caption.EDIT"));
                    field.getEditButton("jsonpath").setVisible(true);
                }
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    
    // Splits a destination into a folder URL and a name at the last '/' before the first '<'.
    // Example: file:/out/job<n>.pdf gives path file:/out/ and name job<n>.pdf. Text starting with
    // '<' is all name, and text with no '<' is all path with an empty name.
    private Spec split(final String anURL) {
        if (anURL == null) {
            return new Spec(null, "");
        }

        int colon = anURL.indexOf('<');
        String path;
        String name;
        if (colon > 0) {
            path = anURL.substring(0, colon);
            int slash = path.lastIndexOf('/');
            // Without a '/' before the '<', the path is the whole prefix and the name starts at
            // the '<'.
            if (slash >= 0) {
                path = path.substring(0, slash + 1);
                colon = slash + 1;
            }
            name = anURL.substring(colon);//NON-NLS
        } else if (colon == 0) {
            path = null;
            name = anURL;
        } else {
            path = anURL;
            name = "";
        }

        // A null or blank path leaves the whole text as the name, with no folder.
        if (path != null && path.trim().length() > 0) {
            try {
                BG_TURL folder = BG_TURL.FromString2(path);
                // An existing folder keeps the name as split; otherwise the URL's Parent() becomes
                // the folder and its FileName() is put in front of the name.
                if (IsValidFolder(folder)) {
                    return new Spec(folder, name);
                } else {
                    return new Spec(folder.Parent(), folder.FileName() + name);
                }
            } catch (Exception anEx) {
                anEx.printStackTrace();
            }
        }
    
        return new Spec(null, anURL);
    }

    // Any exception during the file-server query, including a missing Info entry that makes info
    // null, yields false, so split then moves the last path element into the name.
    private static boolean IsValidFolder(BG_TURL aURL) {
        boolean valid;
        try {
            FS_TProxy proxy = Finder.getFileServer();
            // The request table holds the single key Info, and the reply is read under the same
            // key as a BG_TFileInfo.
            Hashtable<String, Object> in = new Hashtable<>(1);
            in.put("Info", "");
            Hashtable<String, Object> out = proxy.Query(aURL, in);
            BG_TFileInfo info = (BG_TFileInfo) out.get("Info");
            // type 0 denotes a folder
            valid = info.GetType() == 0;
        } catch (Exception anEx) {
            valid = false;
        }
        return valid;
    }

    /**
     * Publishable editor.
     */
    private static class Editor extends TGFS_TAbstractPublishableEditor {

        /**
         * Wraps the detached copy built by Publishable.getPublishableEditor.
         */
        public Editor(TGC_TSmartDestinationSelector editor) {
            super(editor);
        }

        @Override
        protected Object launch() {
            // Pending text is committed first, so the value returned is what was typed, read from
            // the copy's own options model.
            TGC_TSmartDestinationSelector ed = (TGC_TSmartDestinationSelector) getEditorComponent();
            ed.commitEdit();
            String option = ed.getOptionName();
            TGF_IOptions model = ed.getModel();
            return model.getOption(option);
        }

        @Override
        protected void update(Object value) {
            // Writes the value into the copy's model and reloads its chooser from it.
            TGC_TSmartDestinationSelector ed = (TGC_TSmartDestinationSelector) getEditorComponent();
            String option = ed.getOptionName();
            TGF_IOptions model = ed.getModel();
            model.setOption(option, value);
            ed.update();
        }
    }

    /**
     * A publishable component.
     */
    private static class Publishable extends TGFS_TAbstractPublishable {

        /**
         * Both values go into the AT_TURLType built by createTypeInfo; the regex starts empty.
         */
        private boolean iSmart = false;
        private String iFileRegex = "";
  
        @SuppressWarnings("ThisEscapedInObjectConstruction")
        public Publishable(final TGC_TSmartDestinationSelector aComponent) {
            super(aComponent);
        }

        /**
         * Sets smart state.
         *
         * @param aSmart - smart.
         */
        public void setSmart(final boolean aSmart) {
            iSmart = aSmart;
        }

        /**
         * @return the regular expression used to filter already visible files
         *         in the file selection dialog.
         */
        public String getFileRegex() {
            return iFileRegex;
        }

        /**
         * Sets the regular expression to filter already visible files in the
         * file selection dialog.
         * 
         * @param aFileRegex The regular expression
         */
        public void setFileRegex(String aFileRegex) {
            iFileRegex = aFileRegex;
        }

        @Override
        protected void addPublicParameterMouseListener(
                final MouseListener aListener) {
            // Listeners added for public-parameter handling also reach the chooser, whose override
            // spreads them to its folder and file fields; removal runs in reverse order.
            super.addPublicParameterMouseListener(aListener);
            TGC_TSmartDestinationSelector sd = 
                (TGC_TSmartDestinationSelector) getComponent();
            sd.iChooser.addMouseListener(aListener);
        }

        @Override
        protected void removePublicParameterMouseListener(
                final MouseListener aListener) {
            TGC_TSmartDestinationSelector sd = 
                (TGC_TSmartDestinationSelector) getComponent();
            sd.iChooser.removeMouseListener(aListener);
            super.removePublicParameterMouseListener(aListener);
        }

        @Override
        protected AT_ITypeInfo createTypeInfo() {
            AT_TURLType type = new AT_TURLType();
            type.setFileRegex(iFileRegex);
            type.setSmart(iSmart);
            return type;
        }

        @Override
        public String getOptionName() {
            TGC_TSmartDestinationSelector sd = 
                (TGC_TSmartDestinationSelector) getComponent();
            return sd.getOptionName();
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            TGC_TSmartDestinationSelector sd = 
                (TGC_TSmartDestinationSelector) getComponent();
            // Null when the component has no options model.
            return sd.getModel() == null ? null : sd.getModel().getPublicParametersModel();
        }
        
        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
            TGC_TSmartDestinationSelector sd = 
                (TGC_TSmartDestinationSelector) getComponent();
            // The editor works on a one-option copy of the current value, so its edits stay out of
            // this component's model.
            TGF_IOptions model = new TGF_TSimpleOptionsModel();
            model.setOption(getOptionName(), sd.iModel.getOption(getOptionName()));
            sd = sd.createEditorComponent(model, getOptionName());
            // Loads the copied value into the new chooser before it is wrapped.
            sd.update();
            return new Editor(sd);
        }
    }

    /**
     * Simple choose class.
     */
    private static class Chooser extends BG_TBG_TURL {

        @SuppressWarnings("ThisEscapedInObjectConstruction")
        public Chooser(final boolean isTemplateAllowed, final boolean isRelativeAllowed) {
            // Relative URLs and templates follow the given flags; the other flags are fixed.
            super(isRelativeAllowed, false, isTemplateAllowed, false, true);
            // Starts in files-only browsing; setBrowseMode can change this later.
            setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
        }

        @Override
        public synchronized void addMouseListener(MouseListener l) {
            // The listener is also attached to the folder and file parts, so events from either
            // reach it.
            super.addMouseListener(l);
            addFolderMouseListener(l);
            addFileMouseListener(l);
        }

        @Override
        public synchronized void removeMouseListener(MouseListener l) {
            removeFolderMouseListener(l);
            removeFileMouseListener(l);
            super.removeMouseListener(l);
        }
    }

    // Any insert, remove or attribute change in the output field refreshes the edit buttons.
    private class DocumentHandler implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            updateEditButton();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateEditButton();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateEditButton();
        }
    }

    private class XPathEditor extends TGC_TAbstractXPathEditor {

        /**
         * Shares this selector's model, option name and the chooser's smart-name model, and
         * accepts only the xpath: scheme.
         */
        public XPathEditor() {
            super(TGC_TSmartDestinationSelector.this.iModel, TGC_TSmartDestinationSelector.this.iOptionName,
                    TGC_TSmartDestinationSelector.this.iChooser.getSNModel());
            setSupportedSchemes(new String[]{"xpath:"});
        }

        @Override
        protected void update() {
            TGC_TSmartDestinationSelector.this.update();
            TGC_TSmartDestinationSelector.this.requestFocusInWindow();
        }
    }

    private class JsonPathEditor extends TGC_TAbstractJsonPathEditor {

        /**
         * Same wiring as XPathEditor, but for the jsonpath: scheme.
         */
        public JsonPathEditor() {
            super(TGC_TSmartDestinationSelector.this.iModel, TGC_TSmartDestinationSelector.this.iOptionName,
                    TGC_TSmartDestinationSelector.this.iChooser.getSNModel());
            setSupportedSchemes(new String[]{"jsonpath:"});
        }

        @Override
        protected void update() {
            TGC_TSmartDestinationSelector.this.update();
            TGC_TSmartDestinationSelector.this.requestFocusInWindow();
        }
    }

    private static class Spec {

        /**
         * May be null, in which case the whole text is held in iName.
         */
        private BG_TURL iFolder;
        private String iName;

        private Spec(BG_TURL aFolder, String aName) {
            iFolder = aFolder;
            iName = aName;
        }

        public BG_TURL getFolder() {
            return iFolder;
        }

        public String getName() {
            return iName;
        }
    }
}
