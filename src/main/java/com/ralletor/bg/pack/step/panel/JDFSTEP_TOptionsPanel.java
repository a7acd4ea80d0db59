/*
 * Builds a lazily initialised, tabbed Swing options panel whose widgets each read and write one
 * named option of a JDFSTEP_TOptionsModel. The first call to update() runs initialize(), which
 * seeds some option defaults, prepares the shared distance format and template model, and then
 * builds the General, Transformations, Sheet and Plate tabs. Later calls, and the first one once
 * building is done, refresh every tab's widgets and then the shared parameter manager. Each tab
 * registers some of its containers with the manager through lockers keyed on an option and a
 * value. A model listener reruns the manager on every property change, so those containers follow
 * the current option values.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The inner tab classes read the outer mModel, mParameterManager, mTemplateModel and
 * mDistanceFormat, so these must be set before any tab is constructed.
 */
public class JDFSTEP_TOptionsPanel extends TGF_TAbstractOptionsPanel {
    /**
     * Becomes true only after initialize() returns, so if building throws, the next update() tries
     * to build again.
     */
    private boolean mInitialized = false;
    private JDFSTEP_TOptionsModel mModel;
    private TGC_TParameterManager mParameterManager;
    private GeneralTabPanel mGeneralTabPanel;
    private PlateTabPanel mPlateTabPanel;
    private SheetTabPanel mSheetTabPanel;
    private CadLayoutTabPanel mCadLayoutTabPanel;
    private SN_TUnitFormat mDistanceFormat;
    private SN_TModel mTemplateModel;

    static {
        // Registers the "step2k" localization database when the class loads, before any
        // Loc.translate call made while building the tabs.
        Loc.addDatabase("step2k");
    }

    /**
     * The parameter manager is created here rather than in initialize() because every tab
     * constructor calls addLocker on it during the build.
     */
    public JDFSTEP_TOptionsPanel() {
        super(new JDFSTEP_TOptionsModel());
        mModel = (JDFSTEP_TOptionsModel)getModel();
        mModel.setAllowPublicParameters(true);
        mParameterManager = new TGC_TParameterManager();
    }

    /**
     * The first call builds the tabs; each call then refreshes all four tabs and lastly the
     * parameter manager, so locker checks see widgets that were just refreshed.
     */
    public void update() {
        if (!mInitialized) {
            initialize();
            mInitialized = true;
        }
        // Exceptions are printed and not rethrown; a failure in one tab skips the remaining tabs
        // and the manager update for that call.
        try {
            mGeneralTabPanel.update();
            mCadLayoutTabPanel.update();
            mPlateTabPanel.update();
            mSheetTabPanel.update();
            mParameterManager.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reports the panel as packable.
     */
    public boolean isPackable() {
        return true;
    }

    /**
     * Runs once, from the first update(); the order is defaults, then formats and models, then
     * tabs, then the listener.
     */
    private void initialize() {
        // A missing Unit option defaults to "mm"; an existing value, including "inch", is kept.
        if (mModel.getOption("Unit") == null) {
            mModel.setOption("Unit", "mm");
        }
        // Only an explicit Boolean.FALSE triggers the rewrite: null or TRUE leaves both options
        // alone, while FALSE sets LimitBleed to TRUE and MaskBleed to an empty string.
        Object option = mModel.getOption("LimitBleed");
        if (Boolean.FALSE.equals(option)) {
            mModel.setOption("LimitBleed", Boolean.TRUE);
            mModel.setOption("MaskBleed", "");
        }

        // Reads the DIST_UNIT preference for the current user and casts it to String; the value
        // also forms the label key, e.g. "inch" gives "tgc.units.inch".
        String unit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        mDistanceFormat = new SN_TUnitFormat("mm", unit, Loc.translate("tgc.units." + unit));
        // Template names come from the model at build time; this SN_TModel is used only by the
        // bleed field in the General tab.
        mTemplateModel = new SN_TModel(getModel().getTemplateNames());

        // Tabs are constructed in this order, but they are added to the pane as General,
        // Transformations (the CAD layout tab), Sheet, Plate.
        mGeneralTabPanel = new GeneralTabPanel();
        mPlateTabPanel = new PlateTabPanel();
        mSheetTabPanel = new SheetTabPanel();
        mCadLayoutTabPanel = new CadLayoutTabPanel();

        BG_TTabbedPane tabbedPane = new BG_TTabbedPane();
        tabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.General"), mGeneralTabPanel);
        tabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.Transformations"), mCadLayoutTabPanel);
        tabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.Sheet"), mSheetTabPanel);
        tabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.Plate"), mPlateTabPanel);

        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);

        // Added last, after every tab has registered its lockers, so any model change reruns the
        // manager over the complete locker set.
        mModel.addPropertyChangeListener(new ModelChangeHandler());
    }

    /**
     * Wraps a component in a container whose label shows the icon with the caption text to its
     * left; callers pass a null caption for the second field of a pair.
     */
    private TGC_TParameterContainer createParameterContainer(TGC_TParameterGroup parameterGroup, Component component, String caption, Icon icon, boolean allowShrinking) {
        TGC_TParameterContainer parameterContainer = new TGC_TParameterContainer(parameterGroup, component, caption, allowShrinking);
        parameterContainer.getLabel().setIcon(icon);
        parameterContainer.getLabel().setHorizontalTextPosition(SwingConstants.LEFT);
        return parameterContainer;
    }

    /**
     * Holds output format, unit, bleed, registration marks and screen registration; only the
     * screen registration container is locked.
     */
    private class GeneralTabPanel extends JPanel {
        private TGC_TComboBox mOutputFormat;
        private TGC_TComboBox mDefaultUnit;
        private TGC_TFormattedTemplateTextField mMaxBleedDistance;
        private TGC_TMarksComboBox mSmartMarks;
        private TGC_TCheckBox mMarksAtBottom;
        private TGC_TCheckBox mScreenRegistration;

        public GeneralTabPanel() {
            setOpaque(false);
            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            // Format codes and display texts are paired by index: "PDFPLA" uses sPDFPLA, "FatNPDF"
            // uses sSelfContainedNPDF and "FatPDF" uses sPDF; the combo box stores the code in the
            // "Format" option.
            Vector<String> format = new Vector<String>(3);
            format.add("PDFPLA");
            format.add("FatNPDF");
            format.add("FatPDF");
            String []formatText = new String[3];
            formatText[0] = Loc.translate("step.caption.format.sPDFPLA");
            formatText[1] = Loc.translate("step.caption.format.sSelfContainedNPDF");
            formatText[2] = Loc.translate("step.caption.format.sPDF");
            mOutputFormat = new TGC_TComboBox(mModel, "Format", format, formatText);
            mOutputFormat.setDisplayName(Loc.translate("step.caption.format"));

            // The two stored codes "mm" and "inch" line up by index with their translated labels.
            Vector<String> defaultUnit = new Vector<String>(Arrays.asList("mm", "inch"));
            String[] unitText = { Loc.translate("tgc.units.mm"), Loc.translate("tgc.units.inch") };
            mDefaultUnit = new TGC_TComboBox(mModel, "Unit", defaultUnit, unitText);
            // Turns off public parameter support for this one widget, even though the constructor
            // enables public parameters on the model.
            mDefaultUnit.setAllowPublicParameterSupport(false);

            mSmartMarks = new TGC_TMarksComboBox("SRMarkSet", mModel);
            mSmartMarks.setDisplayName(Loc.translate("step2k.panel.caption.regmark"));

            mMarksAtBottom = new TGC_TCheckBox(mModel, Loc.translate("step2k.panel.caption.marksatbottom"), "SRMarkSetAtBack", false);

            String[] units = { "mm", "cm", "inch", "mil" };
            // Binds to "MaskBleed", the same option initialize() clears when LimitBleed was FALSE;
            // input is handled through the shared template model and distance format, with a width
            // of 10 columns.
            mMaxBleedDistance = new TGC_TFormattedTemplateTextField(mModel, "MaskBleed", mTemplateModel, 10);
            mMaxBleedDistance.setPlaceholderText(Loc.translate("step2k.panel.placehoder.nobleedlimit"));
            mMaxBleedDistance.setFormat(mDistanceFormat);
            mMaxBleedDistance.setDisplayName(Loc.translate("step2k.parameter.bleeddistance"));

            mScreenRegistration = new TGC_TCheckBox(mModel, Loc.translate("quickstep.panel.caption.screenregistration"), "ScreenRegistration", false);

            // One group is shared by every container on this tab; the other tabs each create their
            // own.
            TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);

            this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            this.add(new TGC_TParameterContainer(parameterGroup, mOutputFormat, Loc.translate("step.caption.format") + ":"));
            this.add(TGC_TParameterSeparator.createGradientSeparator());
            this.add(new TGC_TParameterContainer(parameterGroup, mDefaultUnit, Loc.translate("quickstep.caption.unit") + ":", false));
            this.add(TGC_TParameterSeparator.createGradientSeparator());
            this.add(new TGC_TParameterContainer(parameterGroup, mMaxBleedDistance, Loc.translate("station.panel.caption.bleed") + ":", true));
            this.add(new TGC_TParameterContainer(parameterGroup, mSmartMarks, Loc.translate("step2k.panel.caption.regmark") + ":", true));
            this.add(new TGC_TParameterContainer(parameterGroup, mMarksAtBottom));

            // Kept in a variable because this container, and no other on the tab, is registered
            // with a locker.
            TGC_TParameterContainer parameterContainer = new TGC_TParameterContainer(parameterGroup, mScreenRegistration);
            this.add(parameterContainer);

            // Keyed on "Format" with the value "FatPDF"; the manager re-checks it after each model
            // change, so switching the format combo box affects this container at once.
            TGC_TParameterLocker formatFpdfLocker = new TGC_TParameterLocker(mModel, "Format", "FatPDF");

            mParameterManager.addLocker(parameterContainer, formatFpdfLocker);
        }

        /**
         * Reloads each widget from the model; an exception is printed, and the widgets after the
         * failing one are not refreshed on that call.
         */
        public void update() {
            try {
                //update shared interface
                mSmartMarks.update();
                mDefaultUnit.update();
                mMaxBleedDistance.update();
                mMarksAtBottom.update();
                mOutputFormat.update();
                mScreenRegistration.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shown under the Transformations tab caption; holds the tune file, style file and SaveCCP
     * settings.
     */
    private class CadLayoutTabPanel extends JPanel {
        private TGC_TCustomSettingFileSelector mTunes;
        private TGC_TCustomSettingFileSelector mStyles;
        private TGC_TCheckBox mSaveCCP;

        public CadLayoutTabPanel() {
            setOpaque(false);
            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            // The tune selector stores its choice in "TuneFile", looks in "dat/cad/cff2" for
            // ".itune" files and passes the types "TRN" and "TNR".
            Vector<String> fileTypes = new Vector<String>();
            fileTypes.add("TRN");
            fileTypes.add("TNR");
            mTunes = new TGC_TCustomSettingFileSelector(mModel, "TuneFile", "bg_data_custom", "dat/cad/cff2", ".itune", fileTypes);
            mTunes.setDisplayName(Loc.translate("step2k.parameter.cf2tunefile"));

            // The style selector gets a list with a single empty string as its type entry, next to
            // the ".xml" extension and "dat/cad/styles" folder.
            Vector<String> styleFileExtension = new Vector<String>();
            styleFileExtension.add("");
            mStyles = new TGC_TCustomSettingFileSelector(mModel, "StyleFile", "bg_data_custom", "dat/cad/styles", ".xml", styleFileExtension);
            mStyles.setDisplayName(Loc.translate("step2k.panel.caption.style"));

            //-------------- Save CCP separation
            mSaveCCP = new TGC_TCheckBox(mModel, Loc.translate("quickstep.panel.caption.saveccp"), "SaveCCP", false);

            TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);

            this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            this.add(new TGC_TParameterContainer(parameterGroup, mTunes, Loc.translate("step2k.panel.caption.tune") + ":", false));
            this.add(new TGC_TParameterContainer(parameterGroup, mStyles, Loc.translate("step2k.panel.caption.style") + ":", false));
            this.add(new TGC_TParameterContainer(parameterGroup, mSaveCCP));

            // Only this container is registered with the locker below.
            TGC_TParameterContainer parameterContainer = new TGC_TParameterContainer(parameterGroup, mSaveCCP);
            this.add(parameterContainer);

            // Uses the same "Format" equals "FatPDF" condition as the screen registration setting
            // on the General tab.
            TGC_TParameterLocker formatFpdfLocker = new TGC_TParameterLocker(mModel, "Format", "FatPDF");

            mParameterManager.addLocker(parameterContainer, formatFpdfLocker);
        }

        /**
         * Refreshes the three widgets with no exception handling, so a failure here reaches the
         * outer update() and is printed there.
         */
        public void update() {
            mTunes.update();
            mStyles.update();
            mSaveCCP.update();
        }
    }

    /**
     * Holds plate size, shrink and sheet position on the plate; every field except the shrink pair
     * is locked by "FitPlate".
     */
    private class PlateTabPanel extends JPanel {
        private TGC_TCheckBox mUseCustomPlateSize;
        private QuickStep_TFormulaField mHPlate;
        private QuickStep_TFormulaField mVPlate;
        private TGC_TTemplateTextField mHShrink;
        private TGC_TTemplateTextField mVShrink;
        private QuickStep_TSheetPositionPanel mSheetPositionOnPlate;
        private QuickStep_TFormulaField mHOffset;
        private QuickStep_TFormulaField mVOffset;

        public PlateTabPanel() {
            setOpaque(false);
            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            // The formula fields share one controller from the model, and the shrink fields use
            // its formula model, not the outer template model.
            QuickStep_TFormulaController formulaController = mModel.getFormulaController();
            SN_TModel templateModel = mModel.getFormulaController().getFormulaModel();

            // Bound to "FitPlate"; the lockers below test this same option for TRUE.
            mUseCustomPlateSize = new TGC_TCheckBox(mModel, Loc.translate("step2k.panel.checkbox.customplatesize"), "FitPlate", true);

            mSheetPositionOnPlate = new QuickStep_TSheetPositionPanel(mModel);

            // Height is created before width, but width is laid out first.
            mVPlate = new QuickStep_TFormulaField(formulaController, mModel, "VPlate", 10);
            mVPlate.setDisplayName(Loc.translate("quickstep.parameter.vplate"));

            //-------------- Plate Width
            mHPlate = new QuickStep_TFormulaField(formulaController, mModel, "HPlate", 10);
            mHPlate.setDisplayName(Loc.translate("quickstep.parameter.hplate"));

            //-------------- Plate Heigth Offset
            mVOffset = new QuickStep_TFormulaField(formulaController, mModel, "VSheetOffset", 10);
            mVOffset.setDisplayName(Loc.translate("quickstep.parameter.vsheetoffset"));

            //-------------- Plate Width Offset
            mHOffset = new QuickStep_TFormulaField(formulaController, mModel, "HSheetOffset", 10);
            mHOffset.setDisplayName(Loc.translate("quickstep.parameter.hsheetoffset"));

            // Plain template text fields are used here, not formula fields; each gets its own
            // 10-column width.
            mHShrink = new TGC_TTemplateTextField(mModel, "HShrink", templateModel);
            mHShrink.setColumns(10);
            mHShrink.setDisplayName(Loc.translate("quickstep.parameter.hshrink"));

            mVShrink = new TGC_TTemplateTextField(mModel, "VShrink", templateModel);
            mVShrink.setColumns(10);
            mVShrink.setDisplayName(Loc.translate("quickstep.parameter.vshrink"));

            TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);

            // An explanatory text placed in its own container directly under the plate size
            // checkbox.
            BG_TInfoTextArea setEmptyParametersInfo = new BG_TInfoTextArea(Loc.translate("step2k.panel.info.customplatesizejdf"));
            TGC_TParameterContainer setEmptyParametersInfoContainer = new TGC_TParameterContainer(parameterGroup, setEmptyParametersInfo, null, true);

            // Width and height have no caption and are told apart only by their icons; in each
            // pair, only the first field carries a caption.
            TGC_TParameterContainer plateWidthContainer = createParameterContainer(parameterGroup, mHPlate.getScrollPane(), null, new BG_TImageIcon("size-horizontal"), true);
            TGC_TParameterContainer plateHeigthContainer = createParameterContainer(parameterGroup, mVPlate.getScrollPane(), null, new BG_TImageIcon("size-vertical"), true);
            TGC_TParameterContainer plateHOffsetContainer = createParameterContainer(parameterGroup, mHOffset.getScrollPane(), Loc.translate("step2k.caption.sheetoffset") + ": ", new BG_TImageIcon("offset-horizontal"), true);
            TGC_TParameterContainer plateVOffsetContainer = createParameterContainer(parameterGroup, mVOffset.getScrollPane(), null, new BG_TImageIcon("offset-vertical-to-top"), true);
            TGC_TParameterContainer sheetPositionContainer = new TGC_TParameterContainer(parameterGroup, mSheetPositionOnPlate, Loc.translate("quickstep.caption.sheetposition") + ":");
            TGC_TParameterContainer hShrinkContainer = createParameterContainer(parameterGroup, mHShrink.getScrollPane(), Loc.translate("quickstep.caption.shrink") + ": ", new BG_TImageIcon("size-horizontal"), true);
            TGC_TParameterContainer vShrinkContainer = createParameterContainer(parameterGroup, mVShrink.getScrollPane(), null, new BG_TImageIcon("size-vertical"), true);

            // Vertical order: checkbox, info, width, height, a 13-pixel gap, shrink pair,
            // separator, sheet position, horizontal offset, vertical offset.
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            this.add(new TGC_TParameterContainer(parameterGroup, mUseCustomPlateSize, Loc.translate("step2k.caption.platesize") + ": "));
            this.add(setEmptyParametersInfoContainer);

            this.add(plateWidthContainer);
            this.add(plateHeigthContainer);
            this.add(Box.createVerticalStrut(13));
            this.add(hShrinkContainer);
            this.add(vShrinkContainer);

            this.add(TGC_TParameterSeparator.createGradientSeparator());
            this.add(sheetPositionContainer);
            this.add(plateHOffsetContainer);
            this.add(plateVOffsetContainer);

            //------------ add Locker to widget
            TGC_TParameterLocker plateSizeLocker = new TGC_TParameterLocker(mModel, "FitPlate", Boolean.TRUE);

            mParameterManager.addLocker(plateWidthContainer, plateSizeLocker);
            mParameterManager.addLocker(plateHeigthContainer, plateSizeLocker);
            mParameterManager.addLocker(plateHOffsetContainer, plateSizeLocker);
            mParameterManager.addLocker(plateVOffsetContainer, plateSizeLocker);
            mParameterManager.addLocker(sheetPositionContainer, plateSizeLocker);
        }

        /**
         * Refreshes every widget on the tab, including the shrink fields that no locker covers.
         */
        public void update() {
            mUseCustomPlateSize.update();
            mVPlate.update();
            mHPlate.update();
            mVOffset.update();
            mHOffset.update();
            mVShrink.update();
            mHShrink.update();
            mSheetPositionOnPlate.update();
        }
    }

    /**
     * Holds sheet size and blank position; each part is controlled by its own from-template
     * checkbox through a separate locker.
     */
    private class SheetTabPanel extends JPanel {
        private TGC_TCheckBox mUseCustomSheetSize;
        private QuickStep_TFormulaField mHSheet;
        private QuickStep_TFormulaField mVSheet;
        private TGC_TCheckBox mUseCustomBlankPosition;
        private QuickStep_TSheetPositionPanel mBlankPositionOnSheet;
        private TGC_TSmartNameTextField mBlankHOffset;
        private TGC_TSmartNameTextField mBlankVOffset;

        public SheetTabPanel() {
            setOpaque(false);
            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            QuickStep_TFormulaController formulaController = mModel.getFormulaController();

            // Shared by both blank offset fields through DefineIllegalCharacters.
            char[] illigalChars = {'?', '"', '|', '\n', '\t'};

            //-------------- Sheet Size from template
            mUseCustomSheetSize = new TGC_TCheckBox(mModel, Loc.translate("step2k.panel.checkbox.customsheetsize"), "SheetSizeFromTemplate", true);

            //-------------- Sheet Heigth
            mVSheet = new QuickStep_TFormulaField(formulaController, mModel, "VSheet", 10);
            mVSheet.setDisplayName(Loc.translate("quickstep.parameter.vsheet"));

            //-------------- Sheet Width
            mHSheet = new QuickStep_TFormulaField(formulaController, mModel, "HSheet", 10);
            mHSheet.setDisplayName(Loc.translate("quickstep.parameter.hsheet"));

            //-------------- Blank Position from template
            mUseCustomBlankPosition = new TGC_TCheckBox(mModel, Loc.translate("step2k.panel.checkbox.customblankposition"), "BlankPositionFromTemplate", true);

            //-------------- Blank position on sheet
            mBlankPositionOnSheet = new QuickStep_TSheetPositionPanel(mModel);
            mBlankPositionOnSheet.setRestricted(1);
            mBlankPositionOnSheet.setOptionNames("BlankVReg", "BlankHReg");

            //-------------- Blank Height Offset
            mBlankVOffset = new TGC_TSmartNameTextField(formulaController, mModel, "BlankVOffset");
            mBlankVOffset.setColumns(10);
            mBlankVOffset.DefineIllegalCharacters(illigalChars);
            mBlankVOffset.setDisplayName(Loc.translate("step2k.parameter.blankvoffset"));

            //-------------- Blank Width Offset
            mBlankHOffset = new TGC_TSmartNameTextField(formulaController, mModel, "BlankHOffset");
            mBlankHOffset.setColumns(10);
            mBlankHOffset.DefineIllegalCharacters(illigalChars);
            mBlankHOffset.setDisplayName(Loc.translate("step2k.parameter.blankhoffset"));

            TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);

            //Sheet size definition
            BG_TInfoTextArea setEmptyParametersInfo = new BG_TInfoTextArea(Loc.translate("step2k.panel.info.customsheetsizejdf"));
            TGC_TParameterContainer setEmptyParametersInfoContainer = new TGC_TParameterContainer(parameterGroup, setEmptyParametersInfo, null, true);

            TGC_TParameterContainer blankHOffsetContainer = createParameterContainer(parameterGroup, mBlankHOffset.getScrollPane(), Loc.translate("step2k.panel.label.blankoffset") + ":", new BG_TImageIcon("offset-horizontal"), true);
            TGC_TParameterContainer blankVOffsetContainer = createParameterContainer(parameterGroup, mBlankVOffset.getScrollPane(), null, new BG_TImageIcon("offset-vertical-to-top"), true);

            BG_TInfoTextArea setEmptyBlankParametersInfo = new BG_TInfoTextArea(Loc.translate("step2k.panel.info.customblankpositionjdf"));
            TGC_TParameterContainer setEmptyBlankParametersInfoContainer = new TGC_TParameterContainer(parameterGroup, setEmptyBlankParametersInfo, null, true);

            TGC_TParameterContainer sheetWidthContainer = createParameterContainer(parameterGroup, mHSheet.getScrollPane(), null, new BG_TImageIcon("size-horizontal"), true);
            TGC_TParameterContainer sheetHeigthContainer = createParameterContainer(parameterGroup, mVSheet.getScrollPane(), null, new BG_TImageIcon("size-vertical"), true);

            // Created with a null caption and no shrinking, unlike the offset containers created
            // with shrinking allowed.
            TGC_TParameterContainer blankPositionOnSheetContainer = new TGC_TParameterContainer(parameterGroup, mBlankPositionOnSheet, null, false);

            // Vertical order: size checkbox, info, width, height, separator, blank checkbox, info,
            // position panel, horizontal and vertical offsets.
            this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            this.add(new TGC_TParameterContainer(parameterGroup, mUseCustomSheetSize, Loc.translate("step2k.caption.sheetsize") + ": "));
            this.add(setEmptyParametersInfoContainer);

            this.add(sheetWidthContainer);
            this.add(sheetHeigthContainer);

            this.add(TGC_TParameterSeparator.createGradientSeparator());

            this.add(new TGC_TParameterContainer(parameterGroup, mUseCustomBlankPosition, Loc.translate("step2k.panel.label.customblankposition") + ":"));
            this.add(setEmptyBlankParametersInfoContainer);

            this.add(blankPositionOnSheetContainer);

            this.add(blankHOffsetContainer);
            this.add(blankVOffsetContainer);

            //------------ add Locker to widget
            TGC_TParameterLocker sheetSizeTemplateLocker = new TGC_TParameterLocker(mModel, "SheetSizeFromTemplate", Boolean.TRUE);
            TGC_TParameterLocker blankPositionTemplateLocker = new TGC_TParameterLocker(mModel, "BlankPositionFromTemplate", Boolean.TRUE);

            mParameterManager.addLocker(sheetHeigthContainer, sheetSizeTemplateLocker);
            mParameterManager.addLocker(sheetWidthContainer, sheetSizeTemplateLocker);

            mParameterManager.addLocker(blankVOffsetContainer, blankPositionTemplateLocker);
            mParameterManager.addLocker(blankHOffsetContainer, blankPositionTemplateLocker);
            mParameterManager.addLocker(blankPositionOnSheetContainer, blankPositionTemplateLocker);
        }

        /**
         * Refreshes each checkbox before the fields it controls, then the blank position panel
         * last.
         */
        public void update() {
            mUseCustomSheetSize.update();
            mVSheet.update();
            mHSheet.update();
            mUseCustomBlankPosition.update();
            mBlankVOffset.update();
            mBlankHOffset.update();
            mBlankPositionOnSheet.update();
        }
    }


    /**
     * Reacts to every property change without checking its name, so each edit to any option reruns
     * every registered locker.
     */
    private class ModelChangeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            mParameterManager.update();
        }
    }
}
