/*
 * Builds the options panel for a file-selecting workflow task. Files can come from four sources:
 * chain inputs, marked files, product parts, and files or folders matched by a location and name
 * pattern. A file-type filter and an error-when-empty flag sit alongside them. Each control is
 * bound to a named option in the nested OptionsModel. The controls are built lazily on the first
 * update(), then laid out, and each dependent control is tied through a parameter manager to the
 * boolean option that selects its source. An option listener relabels the pattern field and
 * re-evaluates those ties, while OptionsModel.update fills defaults and rewrites legacy "@regex"
 * patterns into "regex:" form.
 */
package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_IExampleTextProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractRegexEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**A class which provides the user interface for all the options
 */
public class WF_TSelectFileOptionsPanel extends TGF_TAbstractOptionsPanel
{
    static
    {
        // Registered once at class load, so the "selfil" keys translated while building the panel
        // resolve against this database.
        Loc.addDatabase("workflowtasks");
    }

    /**
     * Guards the one-time build in update(); false from construction until the first update() has
     * run initialize().
     */
    private
    boolean
    iInitialized;

    /**
     * Field initializers run after super(...) returns, so this is the same OptionsModel instance
     * the constructor handed to the superclass.
     */
    private
    OptionsModel
    iModel = (OptionsModel)getModel();

    /**
     * Template names shared by every template text field and the pattern browser; filled in
     * initialize() before any of them are created.
     */
    private
    T_TName
    iTemplate;

    private
    WF_TFilterFTypePanel2
    iFileTypeSelector;

    private
    TGC_TCheckBox
    iSelectInputFiles;

    private
    TGC_TCheckBox
    iFilterInputFiles;

    private
    TGC_TTemplateText
    iInputFilesFilter;

    private
    TGC_TCheckBox
    iSelectMarkedFiles;

    private
    TGC_TCheckBox
    iFilterMarkedFiles;

    private
    TGC_TTemplateText
    iMarkedFilesFilter;

    /**
     * The product-part controls are always created, but they are added to the layout only when the
     * FlexInfo check in initialize() succeeds.
     */
    private
    TGC_TCheckBox
    iSelectProductParts;

    private
    TGC_TTemplateText
    iProductPartsJobName;

    private
    TGC_TCheckBox
    iFilterProductParts;

    private
    TGC_TTemplateText
    iProductPartsFilter;

    private
    TGC_TCheckBox
    iSelectOtherFiles;

    /**
     * Writes "FILES" or "FOLDERS" to option "pattern.selmode"; OptionChangeHandler reacts to that
     * option.
     */
    private
    TGC_TComboBox
    iOtherFilesOrFolders;

    private
    WF_TTemplateBrowser
    iOtherFilesFilter;

    private
    TGC_TCheckBox
    iOtherFilesIncludeSubFolders;

    private
    TGC_TCheckBox
    iErrorWhenNoFilesSelected;

    /**
     * Holds the control-to-locker pairs made in initialize(); calling its update() re-applies
     * every pair against the current option values.
     */
    private
    TGC_TParameterManager
    iParameterManager;

    /**
     * Only the model exists after construction; every control field stays null until the first
     * update() calls initialize().
     */
    public WF_TSelectFileOptionsPanel()
    {
        super(new OptionsModel());

        iInitialized = false;
    }

    @Override
    public boolean isPackable()
    { return true; }

    @Override
    public void update()
    {
        // The first call builds the whole panel, and every later call only refreshes it, so the
        // field dereferences below never meet null.
        if(!iInitialized)
        {
            initialize();

            iInitialized = true;
        }

        iFileTypeSelector.update();
        iSelectInputFiles.update();
        iFilterInputFiles.update();
        iInputFilesFilter.update();
        iSelectMarkedFiles.update();
        iFilterMarkedFiles.update();
        // Passes the marked-files field the same template it received in initialize() before
        // refreshing it.
        iMarkedFilesFilter.setTemplate(iTemplate);
        iMarkedFilesFilter.update();
        iSelectProductParts.update();
        iProductPartsJobName.update();
        iFilterProductParts.update();
        iProductPartsFilter.update();
        iSelectOtherFiles.update();
        iOtherFilesOrFolders.update();

        // A failure here is printed and swallowed, so the remaining controls and the parameter
        // manager still refresh.
        try
        { iOtherFilesFilter.allowTemplate(iTemplate); }
        catch(Throwable t)
        { t.printStackTrace(); }

        iOtherFilesFilter.update();
        iOtherFilesIncludeSubFolders.update();
        iErrorWhenNoFilesSelected.update();
        // Runs after all controls have refreshed, so the enable states are computed from the
        // values just loaded.
        iParameterManager.update();
    }

    private
    void
    initialize()
    {
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        boolean hasFlexInfo;

        // Product parts are offered only under the "bsproducts" permission; any exception from the
        // check counts as no permission, and the product section is left out.
        try
        { hasFlexInfo = BG_TPerm.FlexInfo("bsproducts"); }
        catch(Exception e)
        {
            hasFlexInfo = false;
            e.printStackTrace();
        }

        // A non-null SWFT model hides the marked-files section below, so "sel.marked" is forced
        // off and a hidden checkbox cannot keep that source selected.
        boolean isSWFT = (iModel.getSWFTModel() != null);

        if(isSWFT) iModel.setOption("sel.marked", Boolean.FALSE);

        // Newline and tab are rejected in the single-line pattern and job-name fields that receive
        // this set.
        final char
        [] illegalSymbolset =
        {
            '\n', '\t'
        };

        //Be carefull for the next line, it should be called before creating objects as they depend on this object
        iTemplate = ((OptionsModel)getModel()).getTemplateNames();

        // Select and apply file type filter:

        iFileTypeSelector = new WF_TFilterFTypePanel2(iModel);

        // Input files:

        iSelectInputFiles    = new TGC_TCheckBox(iModel,Loc.translate("selfil.radio.inputs")  ,"sel.inputs"        ,false);
        iFilterInputFiles    = new TGC_TCheckBox(iModel,Loc.translate("selfil.cap.whennammatch"), "inputs.usefilepat",false);
        iInputFilesFilter    = new TGC_TTemplateText(true,iModel, "inputs.filepat");
        iInputFilesFilter  .setTemplate(iTemplate);
        iInputFilesFilter  .setDisplayName(Loc.translate("selfil.ppdn.pat1"));
        iInputFilesFilter  .setIllegalCharacterSet(illegalSymbolset);

        { // Regex support:
            // Lets the input pattern take a "regex:" value edited in a regex editor; its example
            // text is the base names of the chain inputs, so a pattern can be tried against real
            // names.
            final TGC_TTemplateTextField
            regexEnabledTemplateText = iInputFilesFilter.getSNField();

            regexEnabledTemplateText.installRegexEditor();
            regexEnabledTemplateText.setSupportedSchemes(new String[]{"regex:"});

            final TGC_TAbstractRegexEditor
            regexEditor = regexEnabledTemplateText.getRegexEditor();
            
            regexEditor.setSupportedSchemes(new String[]{"regex:"});
            regexEditor.setExampleTextProvider(new InputFilesExampleTextProvider());
        }

       // Marked files:
    
        iSelectMarkedFiles   = new TGC_TCheckBox(iModel,Loc.translate("selfil.radio.marked"),"sel.marked"        ,false);
        iFilterMarkedFiles   = new TGC_TCheckBox(iModel,Loc.translate("selfil.cap.whennammatch"),"marked.usefilepat",false);

        // The marked-files checkboxes and pattern are kept out of public-parameter support, unlike
        // the other sources.
        iSelectMarkedFiles.setAllowPublicParameterSupport(false);
        iFilterMarkedFiles.setAllowPublicParameterSupport(false);

        iMarkedFilesFilter   = new TGC_TTemplateText(true,iModel,"marked.filepat");
        iMarkedFilesFilter  .setTemplate(iTemplate);
        iMarkedFilesFilter  .setDisplayName(Loc.translate("selfil.ppdn.pat2"));
        iMarkedFilesFilter  .setAllowPublicParameterSupport(false);
        iMarkedFilesFilter  .setIllegalCharacterSet(illegalSymbolset);
        
        { // Regex support:
            // Regex input is enabled for the marked pattern too, but no example text provider is
            // attached here.
            final TGC_TTemplateTextField
            regexEnabledTemplateText = iMarkedFilesFilter.getSNField();
        
            regexEnabledTemplateText.installRegexEditor();
            regexEnabledTemplateText.setSupportedSchemes(new String[]{"regex:"});
        }

        // Product parts:

        iSelectProductParts  = new TGC_TCheckBox(iModel,Loc.translate("selfil.radio.product") ,"sel.product"        );
        
        iProductPartsJobName = new TGC_TTemplateText(true,iModel,"product.jobname");
        iProductPartsJobName.setIllegalCharacterSet(illegalSymbolset);
        iProductPartsJobName.setTemplate(iTemplate);
        iProductPartsJobName.setDisplayName(Loc.translate("selfil.ppdn.pat3"));

        iFilterProductParts  = new TGC_TCheckBox(iModel,Loc.translate("selfil.cap.whenfilenammatch"), "product.usefilepat");
        
        iProductPartsFilter  = new TGC_TTemplateText(true,iModel, "product.filepat");
        iProductPartsFilter.setIllegalCharacterSet(illegalSymbolset);
        iProductPartsFilter .setTemplate(iTemplate);
        // Starts disabled; from then on or_nastyRegexSettings3 in the parameter manager decides
        // its state.
        iProductPartsFilter .setEnabled(false);
        iProductPartsFilter .setDisplayName(Loc.translate("selfil.ppdn.pat4"));
        
        { // Regex support:
            final TGC_TTemplateTextField
            regexEnabledTemplateText = iProductPartsFilter.getSNField();
        
            regexEnabledTemplateText.installRegexEditor();
            regexEnabledTemplateText.setSupportedSchemes(new String[]{"regex:"});
        }

        // Other files:

        iSelectOtherFiles = new TGC_TCheckBox(iModel,Loc.translate("selfil.radio.pattern"),"sel.pattern",false);

        // Other files: files or folders

        Vector options = new Vector(3);
        // Stored values stay fixed while labels are localized; values and labels pair by index, so
        // "FILES" shows the "selfil.radio.files" text.
        options.addElement("FILES");
        options.addElement("FOLDERS");

        String[]
        options_label = new String[2];
        options_label[0] = Loc.translate("selfil.radio.files");
        options_label[1] = Loc.translate("selfil.radio.folders");

        iOtherFilesOrFolders = new TGC_TComboBox(iModel, "pattern.selmode", options, options_label);
        iOtherFilesOrFolders.setDisplayName(Loc.translate("selfil.grp.selmod"));

        // Other files: pattern browser

        iOtherFilesFilter = new WF_TTemplateBrowser(iModel, iTemplate, true, false);
        iOtherFilesFilter.setTextOutputInLabel(Loc.translate("selfil.cap.lookin"));
        iOtherFilesFilter.setTextFileNameLabel(Loc.translate("selfil.cap.filepat"));
        iOtherFilesFilter.setFolderDisplayName(Loc.translate("selfil.cap.lookin"));
        iOtherFilesFilter.setFileDisplayName(Loc.translate("selfil.cap.filepat"));
        iOtherFilesFilter.setPublicParametersModel(iModel.getPublicParametersModel());
        iOtherFilesFilter.installFileRegexEditor();
        iOtherFilesFilter.setFileSupportedSchemes(new String[]{"regex:"});

        // Bound to "pattern.inclsubfolders" and placed in the other-files group below; it is
        // locked by "sel.pattern" along with the rest of that section.
        iOtherFilesIncludeSubFolders = new TGC_TCheckBox(iModel,Loc.translate("selfil.cap.inclsubf"), "pattern.inclsubfolders", false);

        // Error when no files found:

        iErrorWhenNoFilesSelected = new TGC_TCheckBox(iModel,Loc.translate("selfil.cap.errnosel"),"errwhennosel");


        // ---- Layout of the dialog ----


        BG_TParameterBox
            inputFiles = new BG_TParameterBox();
            inputFiles.add(iSelectInputFiles);
            inputFiles.add(Box.createHorizontalGlue());

        JPanel
            inputFilesFilter = createParameterBox(iFilterInputFiles,iInputFilesFilter);
            // The 20-pixel left inset nests the filter row under its source checkbox.
            inputFilesFilter.setBorder(new EmptyBorder(0,20,0,0));

        BG_TParameterBox
            markedFiles = new BG_TParameterBox();
            markedFiles.add(iSelectMarkedFiles);
            markedFiles.add(Box.createHorizontalGlue());

        JPanel
            markedFilesFilter = createParameterBox(iFilterMarkedFiles,iMarkedFilesFilter);
            markedFilesFilter.setBorder(new EmptyBorder(0,20,0,0));

        JPanel
            productFiles = createParameterBox(iSelectProductParts  ,iProductPartsJobName);

        JPanel
            productFiles2 = createParameterBox(iFilterProductParts,iProductPartsFilter);
            productFiles2.setBorder(new EmptyBorder(0,20,0,0));

        BG_TParameterBox
            otherFiles = new BG_TParameterBox();
            otherFiles.add(iSelectOtherFiles);
            // "None" keeps the combo at its natural width, and the glue after it takes the
            // remaining horizontal space.
            otherFiles.add(iOtherFilesOrFolders,"None");
            otherFiles.add(Box.createHorizontalGlue(),"Horizontal");

        // The pattern browser's file-name and folder containers and the subfolder checkbox all
        // share this one parameter group.
        TGC_TParameterGroup
            otherFilesGroup = new TGC_TParameterGroup(true);

        TGC_TParameterContainer
            otherFilesFileName =
            new TGC_TParameterContainer(
                otherFilesGroup,
                iOtherFilesFilter.getOutputFileNameContainer(),
                Loc.translate("selfil.cap.filepat"),
                true);

        TGC_TParameterContainer
            otherFilesFolderName =
            new TGC_TParameterContainer(
                otherFilesGroup,
                iOtherFilesFilter.getOutputDirectoryContainer(),
                Loc.translate("selfil.cap.lookin"),
                true);

        BG_TPageBox
            otherFiles2 = new BG_TPageBox();

            otherFiles2.setBorder(new EmptyBorder(0,20,0,0));
            otherFiles2.add(otherFilesFileName);
            otherFiles2.add(otherFilesFolderName);
            otherFiles2.add(new TGC_TParameterContainer(otherFilesGroup,iOtherFilesIncludeSubFolders));

        BG_TParameterBox
            errWhenNoSel = new BG_TParameterBox();
            errWhenNoSel.add(iErrorWhenNoFilesSelected);
            errWhenNoSel.add(Box.createHorizontalGlue());

        TGC_TParameterContainer
            fileTypeFilter =
            new TGC_TParameterContainer(
                new TGC_TParameterGroup(true),
                iFileTypeSelector,
                Loc.translate("selfil.cap.ft"),
                true);

        // Gap in pixels placed between each pair of neighbouring sections.
        int
        verticalSpacerHeight = 23;

        setLayout(new BG_TPageBoxLayout());

        add(fileTypeFilter, "Horizontal");

        add(Box.createVerticalStrut(verticalSpacerHeight), "Horizontal");

        add(inputFiles    ,"Horizontal");
        add(inputFilesFilter    ,"Horizontal");

        // The marked-files rows are skipped when an SWFT model is present, which matches forcing
        // "sel.marked" to false earlier.
        if(!isSWFT)
        {
            add(Box.createVerticalStrut(verticalSpacerHeight), "Horizontal");

            add(markedFiles ,"Horizontal");
            add(markedFilesFilter   ,"Horizontal");
        }

        if(hasFlexInfo)
        {
            add(Box.createVerticalStrut(verticalSpacerHeight), "Horizontal");

            add(productFiles,"Horizontal");
            add(productFiles2       ,"Horizontal");
        }

        add(Box.createVerticalStrut(verticalSpacerHeight), "Horizontal");

        add(otherFiles,"Horizontal");
        add(otherFiles2,"Horizontal");

        add(Box.createVerticalStrut(verticalSpacerHeight), "Horizontal");

        add(errWhenNoSel, "Horizontal");

        // Absorbs leftover height so the sections stay packed at the top.
        add(Box.createVerticalGlue(),"Vertical");

        // Make lockers:

        TGC_TParameterUnlocker
            inputsEnabler = new TGC_TParameterUnlocker(getModel(),"sel.inputs",Boolean.TRUE);

        TGC_TParameterUnlocker
            nastyRegexSettings1 = new TGC_TParameterUnlocker(getModel(),"inputs.usefilepat",Boolean.TRUE);

        // Combines the two conditions with OR, so the input pattern stays unlocked while either
        // holds: for example, sel.inputs=FALSE with inputs.usefilepat=TRUE still unlocks it.
        TGC_TCompoundLocker
            or_nastyRegexSettings1 =
            new TGC_TCompoundLocker(inputsEnabler, nastyRegexSettings1, TGC_TCompoundLocker.Operator.OR);

        TGC_TParameterUnlocker
            markedEnabler = new TGC_TParameterUnlocker(getModel(),"sel.marked",Boolean.TRUE);

        TGC_TParameterUnlocker
            nastyRegexSettings2 = new TGC_TParameterUnlocker(getModel(),"marked.usefilepat",Boolean.TRUE);

        TGC_TCompoundLocker
            or_nastyRegexSettings2 =
            new TGC_TCompoundLocker(
                markedEnabler,
                nastyRegexSettings2,
                TGC_TCompoundLocker.Operator.OR);

        TGC_TParameterUnlocker
            productEnabler =
            new TGC_TParameterUnlocker(getModel(),"sel.product",Boolean.TRUE);

        TGC_TParameterUnlocker
            nastyRegexSettings3 =
            new TGC_TParameterUnlocker(getModel(),"product.usefilepat",Boolean.TRUE);

        TGC_TCompoundLocker
            or_nastyRegexSettings3 =
            new TGC_TCompoundLocker(
                productEnabler,
                nastyRegexSettings3,
                TGC_TCompoundLocker.Operator.OR);

        // A single "sel.pattern" unlocker governs the combo, both browser containers, the browser
        // itself and the subfolder checkbox.
        TGC_TParameterUnlocker
            otherEnabler =
            new TGC_TParameterUnlocker(getModel(),"sel.pattern",Boolean.TRUE);

        // Pairs are registered only here; a control that is never registered is not enabled or
        // disabled by option changes.
        iParameterManager = new TGC_TParameterManager();

        iParameterManager.addLocker(iFilterInputFiles, inputsEnabler);
        iParameterManager.addLocker(iInputFilesFilter, or_nastyRegexSettings1);
        iParameterManager.addLocker(iFilterMarkedFiles, markedEnabler);
        iParameterManager.addLocker(iMarkedFilesFilter, or_nastyRegexSettings2);
        iParameterManager.addLocker(iProductPartsJobName, productEnabler);
        iParameterManager.addLocker(iFilterProductParts, productEnabler);
        iParameterManager.addLocker(iProductPartsFilter, or_nastyRegexSettings3);
        iParameterManager.addLocker(iOtherFilesOrFolders, otherEnabler);
        iParameterManager.addLocker(otherFilesFileName, otherEnabler);
        iParameterManager.addLocker(otherFilesFolderName, otherEnabler);
        iParameterManager.addLocker(iOtherFilesFilter, otherEnabler);
        iParameterManager.addLocker(iOtherFilesIncludeSubFolders, otherEnabler);

        // Registered last because the handler calls iParameterManager.update(); attaching it
        // before the manager existed would dereference null on the first option change.
        iModel.addOptionChangeListener(new OptionChangeHandler());
    }

    /** create a
     *  (checkbox,textfield)
     *  row, the text field stretching horizontally
     */
    private
    JPanel
    createParameterBox(JComponent pCheckbox, JComponent pTextField)
    {
        // The checkbox keeps its natural width while the text field takes the "Horizontal"
        // constraint and stretches across the row.
        BG_TParameterBox
        parameterBox = new BG_TParameterBox();

            parameterBox.add(pCheckbox);
            parameterBox.add(pTextField,"Horizontal");

        return parameterBox;
    }

    private
    class InputFilesExampleTextProvider
    implements
    TGC_IExampleTextProvider
    {
        @Override
        public String getExampleText()
        {
            // Reads the chain inputs at the moment the regex editor asks for its example.
            BG_TFileInfo[]
            inputs = iModel.getChainInputs();

            StringBuilder
            result = new StringBuilder();

            for(BG_TFileInfo i: inputs)
            {
                // Names are joined with a newline before each one after the first, so an empty
                // input array yields "".
                if(result.length() > 0) result.append("\n");

                String
                fileName = i.GetURL().FileName();

                // Cuts the name at its last dot: "report.final.pdf" becomes "report.final", and
                // "README", which has no dot, stays unchanged.
                int
                extStart = fileName.lastIndexOf(".");

                if(extStart >= 0)
                { fileName = fileName.substring(0, extStart); }

                result.append(fileName);
            }

            return result.toString();
        }

        @Override
        public boolean isMultilineExample()
        { return false; }
    }

    private
    class OptionChangeHandler
    implements
    TGF_IOptionChangeListener
    {
        @Override
        public void optionChange(TGF_TOptionChangeEvent pEvent)
        {
            // Only a selection-mode change relabels the browser's name field: "FILES" shows the
            // file-pattern caption, "FOLDERS" the folder-pattern caption, and any other value
            // leaves the label as it is.
            if(pEvent.getOptionName().equals("pattern.selmode"))
            {
                String
                newMode = (String)pEvent.getNewValue();

                if(newMode.equals("FILES"))
                { iOtherFilesFilter.setTextFileNameLabel(Loc.translate("selfil.cap.filepat")); }
                else
                if(newMode.equals("FOLDERS"))
                { iOtherFilesFilter.setTextFileNameLabel(Loc.translate("selfil.cap.foldpat")); }
            }

            // Runs for every option change, so toggling any source checkbox at once updates the
            // controls it locks.
            iParameterManager.update();
        }
    }

    private
    static
    class OptionsModel
    extends
    WF_TOptionsModel
    {
        /**
         * Enables public parameters for the whole model, which the browser's public-parameter
         * model depends on.
         */
        public OptionsModel()
        { setAllowPublicParameters(true); }

        @Override
        public Object getOption(String pName)
        {
            Object
            result = null;

            // "FileFilter" is never stored by this code; when it is unset, a value is computed on
            // each call: "@FileTypes" if a "FileTypes" option exists, otherwise "@any".
            if("FileFilter".equals(pName))
            {
                result = super.getOption(pName);

                if(result == null)
                { result = super.getOption("FileTypes") == null ? "@any" : "@FileTypes"; }
            }
            else
            { result = super.getOption(pName); }

            return result;
        }

        @Override
        public void update()
        {
            // Runs the base update first, and the defaults below fill only options that are still
            // null, so saved settings survive.
            super.update();

            setDefaultOption("sel.product",         Boolean.FALSE);
            setDefaultOption("product.jobname",     "<job/>"); 
            setDefaultOption("product.usefilepat",  Boolean.FALSE);
            // Default product pattern, built from a file template tag followed by a wildcard,
            // paired with the "<job/>" job-name default above it.
            setDefaultOption("product.filepat",     "< file/>*");

            // Rewrites older "@regex"-suffixed patterns into the "regex:"-prefixed form expected
            // by the regex-enabled fields.
            upgradeRegex("inputs.filepat");
            upgradeRegex("marked.filepat");
            upgradeRegex("product.filepat");
            
            // The browser's "pattern.file" option is upgraded by the browser's own routine rather
            // than by upgradeRegex.
            WF_TTemplateBrowser.upgradeRegexNotation(this, "pattern.file");
        }
        
        private
        void
        setDefaultOption(String pName, Object pDefaultValue)
        {
            // Checks through the overridden getOption, so an unset value counts as missing and is
            // replaced by the default.
            if(getOption(pName) == null)
            { setOption(pName, pDefaultValue); }
        }
        
        private
        void
        upgradeRegex(String pOptionName)
        {
            final String
            regexSuffix = "@regex",
            regexPrefix = "regex:",
            option = (String)getOption(pOptionName);
            
            // Converts only values that lack the prefix and carry the suffix: "a.*@regex" becomes
            // "regex:a.*", while "regex:a.*" and null are left untouched.
            if( option != null && 
                !option.startsWith(regexPrefix) &&
                option.endsWith(regexSuffix))
            {
                setOption(
                    pOptionName, 
                    regexPrefix + option.substring(0, option.length() - regexSuffix.length()));
            }
        }
    }
}
