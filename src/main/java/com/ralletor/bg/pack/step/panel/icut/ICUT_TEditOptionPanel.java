/*
 * Builds a Swing options panel for a cut-path step. It lets the user choose how the cut path is
 * obtained (ink, trim box, CAD file or trace), the cut-path ink name, how graphics extend past the
 * cut, and marks. Widgets bind to the panel's model by option name. The first update() fills in
 * missing defaults and builds the layout; later calls reload every widget from the model. Detail
 * settings open in modal dialogs whose panels bind to one shared transactional adapter over the
 * same model: a transaction begins before the panel is built and is committed on Yes, or rolled
 * back otherwise. Parameter managers show, hide or lock containers from current option values and
 * are re-run whenever an option changes.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateToggleGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TTransactionalOptionsAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Nearly all widget fields stay null until the first update() call runs initialize(), so nothing
 * that touches them may run before that call.
 */
public class ICUT_TEditOptionPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * Registers the "icut" localization database once, when the class loads, before any instance
     * translates an "icut." key.
     */
    static
    {
        Loc.addDatabase("icut");
    }

    /**
     * Java runs this initializer only after super(...) has returned, so getModel() yields the
     * ICUT_TEditOptionsModel that the constructor passed up; both references point to the same
     * model.
     */
    private ICUT_TEditOptionsModel mModel = (ICUT_TEditOptionsModel)getModel();
    /**
     * Set only after initialize() returns, so defaulting and layout happen once; if initialize()
     * throws, the next update() tries again.
     */
    private boolean mInitialized = false;
    /**
     * Created in initialize() from the model's template names and shared by every template-aware
     * field, label and dialog panel.
     */
    private SN_TModel mSNModel;
    /**
     * Fixed to the range 0 to 100 with exactly one fraction digit; used by the four CMYK fields of
     * the solid-colour dialog.
     */
    private SN_TUnitFormat mColorComponentFormat;
    /**
     * Built with "mm" and the user's preferred distance unit and limited to 0 to 1000; used for
     * sizes that cannot be negative.
     */
    private SN_TUnitFormat mPositiveDistanceFormat;
    /**
     * Same unit set-up as the positive format but limited to -1000 to 1000, so offsets and corner
     * radii can be negative.
     */
    private SN_TUnitFormat mDistanceFormat;
    /**
     * Holds the main tab's revealers and locker; refreshed at the end of update() and on every
     * model option change.
     */
    private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();
    /**
     * Created lazily by getTransactionalModel(); every dialog, panel and action uses this one
     * instance.
     */
    private TGF_TTransactionalOptionsAdapter mTransactionalModel;

    /**
     * Bound to "DieShape"; besides its own refresh it supplies the ink-name and no-ink-found
     * sub-panels placed in the ink-mode area.
     */
    private ICUT_TSmartInkPanel mDieTable;
    private TGC_TComboBox mCutPathMode;
    private TGC_TSmartDestinationSelector mCadFile;
    private TGC_TRadioGroup2 mExtendGraphic;
    private SN_TLabel mBleedInfo;
    private TGC_TMarksComboBox mSmartMarks;
    private TGC_TTemplateText mCutPath;
    /**
     * These five fields hold panels built during initialize(); each dialog action builds a fresh
     * panel of the matching type every time it opens.
     */
    private OptimizeCutPathPanel mOptimizeCutPathPanel;
    private ExtendContentPanel mExtendContentPanel;
    private BacksideGraphicPanel mBacksideGraphicPanel;
    private SolidColorPanel mSolidColorPanel;
    private CreateBleedPanel mCreateBleedPanel;

    /**
     * Passes a new model to the superclass; the mModel field initializer then reads that same
     * model back through getModel().
     */
    public ICUT_TEditOptionPanel()
    {
        super(new ICUT_TEditOptionsModel());
    }

    @Override
    public void update()
    {
        // Runs only on the first call. Missing options get defaults here, before initialize(), so
        // widgets built there start from filled-in values.
        if(!mInitialized)
        {
            // When ExtendGraphic is unset, it is derived from the CreateBleed option. Only
            // Boolean.TRUE gives "Bleed"; null, false or a string such as "true" all give "No".
            if(mModel.getOption("ExtendGraphic") == null)
            {
                Object lExtendContent = mModel.getOption("CreateBleed");
                String lDefaltValue = (Boolean.TRUE.equals(lExtendContent)) ? "Bleed" : "No";
                mModel.setOption("ExtendGraphic", lDefaltValue);
            }

            // Hem edges default to the string "0.0", so the four hem fields in the extend dialogs
            // start at zero when the model has no value.
            if(mModel.getOption("HemTop") == null)
            {
                mModel.setOption("HemTop", "0.0");
            }
            if(mModel.getOption("HemBottom") == null)
            {
                mModel.setOption("HemBottom", "0.0");
            }
            if(mModel.getOption("HemLeft") == null)
            {
                mModel.setOption("HemLeft", "0.0");
            }
            if(mModel.getOption("HemRight") == null)
            {
                mModel.setOption("HemRight", "0.0");
            }
            if(mModel.getOption("HemBevelDistance") == null)
            {
                mModel.setOption("HemBevelDistance", "0.0");
            }
            // "Square" is one of the corner values that lock bevel distance in HemSizePanel, so
            // bevel distance starts locked.
            if(mModel.getOption("HemCornerType") == null)
            {
                mModel.setOption("HemCornerType", "Square");
            }
            // Zero default for the limit-bleed field shared by the content, backside and
            // solid-colour dialogs.
            if(mModel.getOption("LimitBleed") == null)
            {
                mModel.setOption("LimitBleed", "0.0");
            }

            // Default for the clone-from distance shown in the create-bleed dialog when bleed mode
            // is clone.
            if(mModel.getOption("InnerDistance") == null)
            {
                mModel.setOption("InnerDistance", "0.5");
            }

            // Must follow the defaults above and precede setting mInitialized, so a failed build
            // is retried on the next update().
            initialize();
            mInitialized = true;
        }

        // An exception in any refresh is printed and swallowed; the remaining refreshes in this
        // block are skipped, but mParameterManager.update() below still runs.
        try
        {
            mCadFile.update();
            mExtendGraphic.update();
            mSmartMarks.update();
            mCutPathMode.update();
            mCutPath.update();
            mDieTable.update();
            // Rebuilds the "(value)" text beside the Bleed radio button from CreateBleedValue.
            updateBleedInfo();

            // Chain inputs are handed to the die table only when non-null; on null it keeps
            // whatever inputs it had before.
            BG_TFileInfo[] input = mModel.getChainInputs();
            if (input != null) mDieTable.setInputs(input);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Runs after the widgets are reloaded, so revealers and the locker act on the current
        // option values even when the try block failed.
        mParameterManager.update();
    }

    @Override
    public boolean isPackable()
    {
        return true;
    }

    /**
     * Builds all widgets and the layout, and wires the managers. It needs the defaults from
     * update() already in the model, and it must set up mSNModel and the formats before any dialog
     * panel, because those panels use them.
     */
    private void initialize()
    {
        mSNModel = new SN_TModel(mModel.getTemplateNames());

        mColorComponentFormat = new SN_TUnitFormat("percent", "percent", Loc.translate("tgc.units.percent"));
        mColorComponentFormat.setMaximumFractionDigits(1);
        mColorComponentFormat.setMinimumFractionDigits(1);
        mColorComponentFormat.setMinimumValue(0d);
        mColorComponentFormat.setMaximumValue(100d);

        // The preference is read for the current user and cast to String; the same value is the
        // display unit and the suffix of the unit's translation key, e.g. "tgc.units." plus the
        // unit.
        String lDistUnit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");

        mPositiveDistanceFormat = new SN_TUnitFormat("mm", lDistUnit, Loc.translate("tgc.units." + lDistUnit));
        mPositiveDistanceFormat.setMinimumValue(0);
        mPositiveDistanceFormat.setMaximumValue(1000);

        mDistanceFormat = new SN_TUnitFormat("mm", lDistUnit, Loc.translate("tgc.units." + lDistUnit));
        mDistanceFormat.setMinimumValue(-1000);
        mDistanceFormat.setMaximumValue(1000);

        // These constructors read mSNModel and the three formats and call getTransactionalModel(),
        // so they must come after the lines above.
        mOptimizeCutPathPanel = new OptimizeCutPathPanel();
        mExtendContentPanel = new ExtendContentPanel();
        mBacksideGraphicPanel = new BacksideGraphicPanel();
        mSolidColorPanel = new SolidColorPanel();
        mCreateBleedPanel = new CreateBleedPanel();

        // ink, trimbox, file, trace
        Vector<Integer> lCutPathModeValues = new Vector<Integer>();
        // Values are added in display order and matched to labels by index: ink→0, trimbox→3,
        // file→1, trace→2. The revealers at the end of this method test 1 (file) and 0 (ink).
        lCutPathModeValues.add(0);
        lCutPathModeValues.add(3);
        lCutPathModeValues.add(1);
        lCutPathModeValues.add(2);
        mCutPathMode = new TGC_TComboBox(mModel, "CutPathMode", lCutPathModeValues,
            new String[]{Loc.translate("icut.cutpathmode.ink"),
                         Loc.translate("icut.cutpathmode.trimbox"),
                         Loc.translate("icut.cutpathmode.file"),
                         Loc.translate("icut.cutpathmode.trace")});
        mCutPathMode.setDisplayName(Loc.translate("icut.cutpathmode"));

        // The selector writes the chosen CAD file to option "CADFile" and resolves templates
        // through the smart-name template set above.
        mCadFile = new TGC_TSmartDestinationSelector(mModel, "CADFile");
        mCadFile.setTemplate(mSNModel.GetTName());
        // The ".pdf" extension matches in any letter case, while ".ard" matches only as all lower
        // or all upper case. So "Die.Pdf" matches and "die.Ard" does not; CadResourceFilter below
        // lowercases names before testing.
        mCadFile.setFileRegex(".*\\.([Pp][Dd][Ff]|ard|ARD)");

        mCadFile.setAllowPublicParameterSupport(true);
        mCadFile.addFilter(new CadResourceFilter());
        mCadFile.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
        mCadFile.setDisplayName(Loc.translate("icut.caption.cadname"));

        // Newline and tab are rejected in the cut-path ink name, so a typed value cannot contain
        // them.
        char[] lIllegalTemplateNameChars = new char[]{'\n', '\t'};
        mCutPath = new TGC_TTemplateText(mModel, "CutPathInk", mSNModel);
        mCutPath.setDisplayName(Loc.translate("icut.caption.cutpathink"));
        mCutPath.setIllegalCharacterSet(lIllegalTemplateNameChars);

        mDieTable = new ICUT_TSmartInkPanel(mModel, "DieShape", mSNModel);
        mDieTable.setDisplayName(Loc.translate("icut.caption.inkname"));

        mSmartMarks = new TGC_TMarksComboBox("GMF", mModel);
        mSmartMarks.setDisplayName(Loc.translate("icut.caption.marks"));

        // Names and values are parallel arrays. GetRadioButtons() returns buttons in the same
        // order: 0 No, 1 Bleed, 2 Content, 3 Backside, 4 SolidColor. The layout below relies on
        // those indexes.
        String[] lExtendGraphicNames = new String[]{Loc.translate("icut.radiobutton.no"),
                                                    Loc.translate("icut.radiobutton.createbleed"),
                                                    Loc.translate("icut.radiobutton.extendcontent"),
                                                    Loc.translate("icut.radiobutton.backside"),
                                                    Loc.translate("icut.radiobutton.solidcolor")};
        Object[] lExtendGraphicValues = new Object[]{"No",
                                                     "Bleed",
                                                     "Content",
                                                     "Backside",
                                                     "SolidColor"};
        mExtendGraphic = new TGC_TRadioGroup2(mModel, "ExtendGraphic", lExtendGraphicValues, lExtendGraphicNames);
        mExtendGraphic.setDisplayName(Loc.translate("icut.caption.extendgraphics"));

        // Small-size label beside the Bleed button; updateBleedInfo() fills it, and
        // OptionChangeHandler refreshes it when CreateBleedValue changes.
        mBleedInfo = new SN_TLabel(mSNModel);
        mBleedInfo.putClientProperty("JComponent.sizeVariant", "small");

        // Every container on the main tab joins this one group; each dialog panel makes its own
        // group.
        TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
        TGC_TParameterBox lCutPathModeLayout = new TGC_TParameterBox();
        lCutPathModeLayout.add(mCutPathMode, "None");
        lCutPathModeLayout.add(Box.createHorizontalGlue());
        // Opens the modal optimize dialog; the combo, horizontal glue and this button share one
        // row.
        BG_TButton lOptimizeCutPathButton = new BG_TButton(new OptimizeCutPathAction());
        lCutPathModeLayout.add(lOptimizeCutPathButton);

        // Opens the dialog that matches the current ExtendGraphic value. The locker set up later
        // disables it while that value is "No".
        BG_TButton lExtendGraphicOptionButton = new BG_TButton(new ExtendGraphicsAction());
        TGC_TParameterBox lExtendGraphicsLayout = new TGC_TParameterBox();
        lExtendGraphicsLayout.add(mExtendGraphic.GetRadioButtons()[0]);
        lExtendGraphicsLayout.add(Box.createHorizontalGlue());
        lExtendGraphicsLayout.add(lExtendGraphicOptionButton);
        // Each component's preferred height minus its baseline is compared. Example: radio button
        // 20 high with baseline 15 gives 5; button 26 high with baseline 18 gives 8; result 5 − 8
        // = −3. This becomes the strut height after the row.
        int lAscentDiffernce = getAscentDifference(mExtendGraphic.GetRadioButtons()[0], lExtendGraphicOptionButton);

        TGC_TParameterBox lBleedPanel = new TGC_TParameterBox();
        lBleedPanel.add(mExtendGraphic.GetRadioButtons()[1]);// create bleed
        lBleedPanel.add(mBleedInfo);

        // Container for the CAD file selector; the revealer shows it only while CutPathMode is 1
        // (file).
        TGC_TParameterContainer lSmartDieTable = new TGC_TParameterContainer(lGroup, mCadFile, Loc.translate("icut.cutpathmode.file") + ":", true);
        // cut path mode ink
        TGC_TParameterContainer lInkNamePanel = new TGC_TParameterContainer(lGroup, mDieTable.getInkNamesPanel(), Loc.translate("icut.caption.inkname") + ":", true);
        TGC_TParameterContainer lNoInkFoundPanel = new TGC_TParameterContainer(lGroup, mDieTable.getNoInkFoundPanel(), Loc.translate("icut.caption.ifnoinkfound") + ":", true);
        // Stacks the ink-name and no-ink-found containers vertically; the revealer shows this
        // panel only while CutPathMode is 0 (ink).
        BG_TInsetablePanel lInkPanel = new BG_TInsetablePanel();
        lInkPanel.setOpaque(false);
        lInkPanel.setLayout(new BG_TPageBoxLayout());
        lInkPanel.add(lInkNamePanel);
        lInkPanel.add(lNoInkFoundPanel);
        // Both mode-dependent panels sit in one overlay slot. Since 0 and 1 exclude each other, at
        // most one shows; in trimbox (3) or trace (2) mode neither does.
        BG_TInsetablePanel lPusher = new BG_TInsetablePanel();
        final boolean lStackFromBottom = false;
        lPusher.setOpaque(false);
        lPusher.setLayout(new BG_TOverlayLayout(lStackFromBottom));
        lPusher.add(lInkPanel);
        lPusher.add(lSmartDieTable);

        // Wraps the cut-path template field with its hint text.
        BG_TInfoPane lCutPathInfoPane = new BG_TInfoPane(mCutPath, Loc.translate("icut.cutpath.hint"));

        //Add panels to the main tab
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        // Main tab, top down: mode row, the ink/file slot, cut-path ink, the extend-graphics rows,
        // then marks. The final glue takes any extra height.
        add(new TGC_TParameterContainer(lGroup, lCutPathModeLayout, Loc.translate("icut.cutpathmode") + ":", true));
        add(lPusher);

        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(lGroup, lCutPathInfoPane, Loc.translate("icut.caption.cutpathink") + ":", true));
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(lGroup, lExtendGraphicsLayout, Loc.translate("icut.caption.extendgraphics") + ":", true));
        // Strut using the difference computed above. Because that maximum starts from the first
        // component's own value, the difference is never positive.
        add(Box.createVerticalStrut(lAscentDiffernce));
        // The Bleed row and radio buttons 2 to 4 use caption-less containers, so they line up
        // under the captioned "No" row.
        add(new TGC_TParameterContainer(lGroup, lBleedPanel));
        add(new TGC_TParameterContainer(lGroup, mExtendGraphic.GetRadioButtons()[2]));
        add(new TGC_TParameterContainer(lGroup, mExtendGraphic.GetRadioButtons()[3]));
        add(new TGC_TParameterContainer(lGroup, mExtendGraphic.GetRadioButtons()[4]));
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(lGroup, mSmartMarks, Loc.translate("icut.caption.marks") + ":", true));
        add(Box.createGlue());

        //Add border
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        // CAD file only in file mode, ink names only in ink mode
        mParameterManager.addRevealer(lSmartDieTable, new TGC_TParameterRevealer(mModel, "CutPathMode", 1));
        mParameterManager.addRevealer(lInkPanel, new TGC_TParameterRevealer(mModel, "CutPathMode", 0));

        // Locks the options button while ExtendGraphic equals "No", since that choice has no
        // detail dialog.
        TGC_TParameterLocker lExtendGraphicOptionButtonLocker = new TGC_TParameterLocker(mModel, "ExtendGraphic", "No");
        mParameterManager.addLocker(lExtendGraphicOptionButton, lExtendGraphicOptionButtonLocker);

        // Registered on the main model, not the transactional adapter; every change there re-runs
        // the main managers.
        mModel.addOptionChangeListener(new OptionChangeHandler());
    }

    /**
     * Wraps getModel() once and reuses the wrapper afterwards. Each dialog action brackets its
     * work with beginTransaction() and commit() or rollback() on this same instance, and each
     * dialog panel's listener attaches to it.
     */
    private TGF_TTransactionalOptionsAdapter getTransactionalModel()
    {
        if(mTransactionalModel == null)
            mTransactionalModel = new TGF_TTransactionalOptionsAdapter(getModel());
        return mTransactionalModel;
    }

    /**
     * Reads CreateBleedValue from the main model, formats it with the positive distance format and
     * shows it wrapped in parentheses beside the Bleed radio button.
     */
    private void updateBleedInfo()
    {
        Object lValue = mModel.getOption("CreateBleedValue");
        String lText = mPositiveDistanceFormat.format(lValue);
        mBleedInfo.setText("(" + lText + ")");
    }

    /**
     * For the first component and then each of the others, takes preferred height minus the
     * baseline at that size, and returns the first's value minus the largest. Swing's getBaseline
     * returns -1 when a component has no baseline, which gives height + 1 for that component.
     */
    private int getAscentDifference(final JComponent first, final JComponent... components)
    {
        Dimension lSize = first.getPreferredSize();
        int lFirstAscent = lSize.height - first.getBaseline(lSize.width, lSize.height);
        int lMaxAscent = lFirstAscent;
        for(JComponent lComponent : components)
        {
            lSize = lComponent.getPreferredSize();
            final int lAscent = lSize.height - lComponent.getBaseline(lSize.width, lSize.height);
            lMaxAscent = Math.max(lMaxAscent, lAscent);
        }

        return lFirstAscent - lMaxAscent;
    }

    /**
     * Dialog content for cut-path optimisation: four checkbox-and-value pairs plus a remove-holes
     * checkbox. Every widget binds to the transactional adapter, so its edits fall inside the
     * transaction begun by OptimizeCutPathAction.
     */
    private class OptimizeCutPathPanel extends JPanel
    {
        private TGC_TCheckBox mRemoveHoles;
        private TGC_TCheckBox mRemoveSmallContours;
        private TGC_TFormattedTemplateTextField mRemoveSmallContoursValue;
        private TGC_TCheckBox mSmoothen;
        private TGC_TFormattedTemplateTextField mSmoothenValue;
        private TGC_TCheckBox mOffset;
        private TGC_TFormattedTemplateTextField mOffsetValue;
        private TGC_TCheckBox mRoundCorners;
        private TGC_TFormattedTemplateTextField mRoundCornersRadius;
        /**
         * Locks each value row while its checkbox is off; the handler field re-runs it on option
         * changes.
         */
        private TGC_TParameterManager mOptimizeParameterManager;
        private OptimizeOptionChangeHandler mOptimizeOptionChangeHandler;

        public OptimizeCutPathPanel()
        {
            setOpaque(false);
            mOptimizeParameterManager = new TGC_TParameterManager();
            mOptimizeOptionChangeHandler = new OptimizeOptionChangeHandler();
            // Bound to "RemoveHoles"; it has no value field and no locker.
            mRemoveHoles = new TGC_TCheckBox(getTransactionalModel(), Loc.translate("icut.caption.removeholes"), "RemoveHoles");

            mRemoveSmallContours = new TGC_TCheckBox(getTransactionalModel(), Loc.translate("icut.caption.removesmallcontours"), "RemoveSmallContours");
            mRemoveSmallContoursValue = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "RemoveSmallContoursValue", mSNModel, 25);
            mRemoveSmallContoursValue.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mRemoveSmallContoursValue.setFormat(mPositiveDistanceFormat);
            mRemoveSmallContoursValue.setDisplayName(Loc.translate("icut.publishable.removesmallcontoursvalue"));

            mSmoothen = new TGC_TCheckBox(getTransactionalModel(), Loc.translate("icut.caption.smoothcutpath"), "Smooth");
            mSmoothenValue = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "SmoothValue", mSNModel, 25);
            mSmoothenValue.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mSmoothenValue.setFormat(mPositiveDistanceFormat);
            mSmoothenValue.setDisplayName(Loc.translate("icut.publishable.smoothcutpathvalue"));

            mOffset = new TGC_TCheckBox(getTransactionalModel(), Loc.translate("icut.caption.offsetcutpath"), "Offset");
            mOffsetValue = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "OffsetValue", mSNModel, 25);
            mOffsetValue.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            // Offset uses the signed format, so values from -1000 to 1000 are accepted; the radius
            // field below uses the same format.
            mOffsetValue.setFormat(mDistanceFormat);
            mOffsetValue.setDisplayName(Loc.translate("icut.publishable.offsetcutpathvalue"));

            mRoundCorners = new TGC_TCheckBox(getTransactionalModel(), Loc.translate("icut.caption.roundcorners"), "RoundCorners");
            mRoundCornersRadius = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "RoundCornersRadius", mSNModel, 25);
            mRoundCornersRadius.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mRoundCornersRadius.setFormat(mDistanceFormat);
            mRoundCornersRadius.setDisplayName(Loc.translate("icut.publishable.roundcornersradius"));

            BG_TParameterBox lSmoothenBox = new BG_TParameterBox();
            lSmoothenBox.add(mSmoothen);
            lSmoothenBox.add(mSmoothenValue);
            BG_TParameterBox lRemoveSmallContoursBox = new BG_TParameterBox();
            lRemoveSmallContoursBox.add(mRemoveSmallContours);
            lRemoveSmallContoursBox.add(mRemoveSmallContoursValue);

            // Info panes pair the smoothing and contour-size fields with hint text; the containers
            // below hold these panes.
            BG_TInfoPane lMinDistanceInfo = new BG_TInfoPane(mSmoothenValue, Loc.translate("icut.info.minimumdistance"));
            BG_TInfoPane lContoursizeInfo = new BG_TInfoPane(mRemoveSmallContoursValue, Loc.translate("icut.info.minimumcontoursize"));

            // A group separate from the main tab's, shared by every container in this dialog.
            TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
            TGC_TParameterContainer lMinDistancePanel = new TGC_TParameterContainer(lGroup, lMinDistanceInfo, Loc.translate("icut.label.minimumdistance"), true);
            TGC_TParameterContainer lMinContoursizePanel = new TGC_TParameterContainer(lGroup, lContoursizeInfo, Loc.translate("icut.label.minimumcontoursize"), true);
            TGC_TParameterContainer lOffsetPanel = new TGC_TParameterContainer(lGroup, mOffsetValue, Loc.translate("icut.label.offset"), true);
            TGC_TParameterContainer lRadisuPanel = new TGC_TParameterContainer(lGroup, mRoundCornersRadius, Loc.translate("icut.label.radius"), true);

            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            add(new TGC_TParameterContainer(lGroup, mRemoveHoles));
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(new TGC_TParameterContainer(lGroup, mSmoothen));
            add(lMinDistancePanel);
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(new TGC_TParameterContainer(lGroup, mRemoveSmallContours));
            add(lMinContoursizePanel);
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(new TGC_TParameterContainer(lGroup, mOffset));
            add(lOffsetPanel);
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(new TGC_TParameterContainer(lGroup, mRoundCorners));
            add(lRadisuPanel);

            // Each value row is locked while its checkbox option equals Boolean.FALSE. For
            // example, Smooth false locks the minimum-distance row, and ticking Smooth unlocks it
            // through the change handler.
            TGC_TParameterLocker lLocker = new TGC_TParameterLocker(getTransactionalModel(), "Smooth", Boolean.FALSE);
            mOptimizeParameterManager.addLocker(lMinDistancePanel, lLocker);
            lLocker = new TGC_TParameterLocker(getTransactionalModel(), "RemoveSmallContours", Boolean.FALSE);
            mOptimizeParameterManager.addLocker(lMinContoursizePanel, lLocker);
            lLocker = new TGC_TParameterLocker(getTransactionalModel(), "Offset", Boolean.FALSE);
            mOptimizeParameterManager.addLocker(lOffsetPanel, lLocker);
            lLocker = new TGC_TParameterLocker(getTransactionalModel(), "RoundCorners", Boolean.FALSE);
            mOptimizeParameterManager.addLocker(lRadisuPanel, lLocker);

            // Loads values through the adapter. OptimizeCutPathAction begins the transaction
            // before building the panel, so this first read already happens inside it.
            update();
        }

        /**
         * Reloads every field, then re-evaluates the lockers from current option values.
         */
        public void update()
        {
            mRemoveHoles.update();
            mSmoothen.update();
            mSmoothenValue.update();
            mRemoveSmallContours.update();
            mRemoveSmallContoursValue.update();
            mOffset.update();
            mOffsetValue.update();
            mRoundCorners.update();
            mRoundCornersRadius.update();
            mOptimizeParameterManager.update();
        }

        /**
         * Attaches the handler only while the panel is displayed. Each dialog opening builds a new
         * panel on the long-lived shared adapter, so without removeNotify handlers from closed
         * dialogs would pile up on it.
         */
        @Override
        public void addNotify()
        {
            super.addNotify();
            getTransactionalModel().addOptionChangeListener(mOptimizeOptionChangeHandler);
        }

        @Override
        public void removeNotify()
        {
            // Detaches before the superclass tears the component down, mirroring addNotify.
            getTransactionalModel().removeOptionChangeListener(mOptimizeOptionChangeHandler);
            super.removeNotify();
        }

        /**
         * Any option change on the adapter re-runs this panel's lockers.
         */
        private class OptimizeOptionChangeHandler implements TGF_IOptionChangeListener
        {
            public void optionChange(TGF_TOptionChangeEvent event)
            {
                mOptimizeParameterManager.update();
            }
        }
    }

    /**
     * Hem edge sizes, corner style and bevel distance, reused by the content, backside and
     * solid-colour dialogs. The caller passes its group, so these rows join the caller's
     * containers.
     */
    private class HemSizePanel extends BG_TPageBox
    {
        private TGC_TFormattedTemplateTextField mTop;
        private TGC_TFormattedTemplateTextField mBottom;
        private TGC_TFormattedTemplateTextField mLeft;
        private TGC_TFormattedTemplateTextField mRight;
        private TGC_TTemplateToggleGroup mCorner;
        private TGC_TFormattedTemplateTextField mBevelDistance;
        private TGC_TParameterManager mExtendContentParameterManager;
        private ExtendContentOptionChangeHandler mExtendContentOptionChangeHandler;

        /**
         * Fields bind to lOptions, while the bevel lockers bind to getTransactionalModel(); every
         * caller here passes that same adapter.
         */
        public HemSizePanel(TGC_TParameterGroup lGroup, TGF_IOptions lOptions)
        {
            setOpaque(false);

            mTop = new TGC_TFormattedTemplateTextField(true, lOptions, "HemTop", mSNModel, 25);
            mTop.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mTop.setFormat(mPositiveDistanceFormat);
            mTop.setDisplayName(Loc.translate("icut.caption.hemsize.top"));

            mBottom = new TGC_TFormattedTemplateTextField(true, lOptions, "HemBottom", mSNModel, 25);
            mBottom.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mBottom.setFormat(mPositiveDistanceFormat);
            mBottom.setDisplayName(Loc.translate("icut.caption.hemsize.Bottom"));

            mLeft = new TGC_TFormattedTemplateTextField(true, lOptions, "HemLeft", mSNModel, 25);
            mLeft.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mLeft.setFormat(mPositiveDistanceFormat);
            mLeft.setDisplayName(Loc.translate("icut.caption.hemsize.Left"));

            mRight = new TGC_TFormattedTemplateTextField(true, lOptions, "HemRight", mSNModel, 25);
            mRight.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mRight.setFormat(mPositiveDistanceFormat);
            mRight.setDisplayName(Loc.translate("icut.caption.hemsize.Right"));

            // Values, icons and names are index-matched, so position i in each array is the same
            // corner style. The names array is passed twice to the toggle group.
            Object[] lCornerValues = new Object[]{"Square",
                                          "Round",
                                          "Bevel",
                                          "CutOut"};
            Icon[] lCornerIcons = new Icon[]{new BG_TImageIcon("Corner-Square"),
                                             new BG_TImageIcon("Corner-Round"),
                                             new BG_TImageIcon("Corner-Bevel"),
                                             new BG_TImageIcon("Corner-Cut-Out")};
            String[] lCornerNames = new String[]{Loc.translate("icut.caption.cornersquare"),
                                                 Loc.translate("icut.caption.cornerround"),
                                                 Loc.translate("icut.caption.cornerbevel"),
                                                 Loc.translate("icut.caption.cornercutout")};
            mCorner = new TGC_TTemplateToggleGroup(lOptions, "HemCornerType", lCornerValues, lCornerIcons, lCornerNames, lCornerNames, mSNModel);
            mCorner.setDisplayName(Loc.translate("icut.caption.corner"));

            mBevelDistance = new TGC_TFormattedTemplateTextField(true, lOptions, "HemBevelDistance", mSNModel, 25);
            mBevelDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mBevelDistance.setFormat(mPositiveDistanceFormat);
            mBevelDistance.setDisplayName(Loc.translate("icut.caption.beveldistance"));

            mExtendContentParameterManager = new TGC_TParameterManager();
            mExtendContentOptionChangeHandler = new ExtendContentOptionChangeHandler();

            // Only the top row carries the hem-size caption, shown to the left of its icon; the
            // other three rows have a null caption and show only an icon.
            TGC_TParameterContainer lTopPanel = new TGC_TParameterContainer(lGroup, mTop, Loc.translate("icut.caption.hemsize") + ":", true);
            lTopPanel.getLabel().setIcon(new BG_TImageIcon("margin-top"));
            lTopPanel.getLabel().setHorizontalTextPosition(SwingConstants.LEFT);
            TGC_TParameterContainer lBottomPanel = new TGC_TParameterContainer(lGroup, mBottom, null, true);
            lBottomPanel.getLabel().setIcon(new BG_TImageIcon("margin-bottom"));
            TGC_TParameterContainer lLeftPanel = new TGC_TParameterContainer(lGroup, mLeft, null, true);
            lLeftPanel.getLabel().setIcon(new BG_TImageIcon("margin-left"));
            TGC_TParameterContainer lRightPanel = new TGC_TParameterContainer(lGroup, mRight, null, true);
            lRightPanel.getLabel().setIcon(new BG_TImageIcon("margin-right"));
            TGC_TParameterContainer lBevelDistancePanel = new TGC_TParameterContainer(lGroup, mBevelDistance, Loc.translate("icut.caption.beveldistance") + ":", true);

            add(lTopPanel);
            add(lBottomPanel);
            add(lLeftPanel);
            add(lRightPanel);
            // Fixed 23-pixel gap between the edge rows and the corner selector.
            add(Box.createVerticalStrut(23));
            add(new TGC_TParameterContainer(lGroup, mCorner, Loc.translate("icut.caption.corner") + ":"));
            add(lBevelDistancePanel);

            // bevel distance only applies to bevel corners
            TGC_ILocker[] lLockers = new TGC_ILocker[3];
            // With OR, one matching locker is enough. Square, CutOut or Round each lock bevel
            // distance, so it is editable only for "Bevel".
            lLockers[0] = new TGC_TParameterLocker(getTransactionalModel(), "HemCornerType", "Square");
            lLockers[1] = new TGC_TParameterLocker(getTransactionalModel(), "HemCornerType", "CutOut");
            lLockers[2] = new TGC_TParameterLocker(getTransactionalModel(), "HemCornerType", "Round");
            TGC_TCompoundLocker lCornerLocker = new TGC_TCompoundLocker(TGC_TCompoundLocker.Operator.OR, lLockers);
            mExtendContentParameterManager.addLocker(lBevelDistancePanel, lCornerLocker);
        }

        /**
         * Reloads the six fields, then re-checks the bevel-distance locker.
         */
        public void update()
        {
            mTop.update();
            mBottom.update();
            mLeft.update();
            mRight.update();
            mCorner.update();
            mBevelDistance.update();
            mExtendContentParameterManager.update();
        }

        /**
         * Same display-bound listener lifecycle as the optimize panel, on the same shared adapter.
         */
        @Override
        public void addNotify()
        {
            super.addNotify();
            getTransactionalModel().addOptionChangeListener(mExtendContentOptionChangeHandler);
        }

        @Override
        public void removeNotify()
        {
            getTransactionalModel().removeOptionChangeListener(mExtendContentOptionChangeHandler);
            super.removeNotify();
        }

        /**
         * Re-runs the bevel locker on any option change, so picking "Bevel" unlocks the distance
         * field at once.
         */
        private class ExtendContentOptionChangeHandler implements TGF_IOptionChangeListener
        {
            public void optionChange(TGF_TOptionChangeEvent event)
            {
                mExtendContentParameterManager.update();
            }
        }
    }

    /**
     * Extend-content dialog: info text, hem sizes and limit bleed. It has no listener of its own;
     * HemSizePanel handles its bevel locker.
     */
    private class ExtendContentPanel extends JPanel
    {
        private HemSizePanel mHemSizePanel;
        private TGC_TFormattedTemplateTextField mLimitBleed;

        public ExtendContentPanel()
        {
            TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);

            BG_TInfoTextArea lInfoText = new BG_TInfoTextArea(Loc.translate("icut.info.extendcontentoptions"));

            // The hem rows join this panel's group and bind to the shared adapter.
            mHemSizePanel = new HemSizePanel(lGroup, getTransactionalModel());

            mLimitBleed = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "LimitBleed", mSNModel, 25);
            mLimitBleed.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mLimitBleed.setFormat(mPositiveDistanceFormat);
            mLimitBleed.setDisplayName(Loc.translate("icut.caption.limitbleed"));

            JPanel lMainPanel = new JPanel();
            lMainPanel.setOpaque(false);
            lMainPanel.setLayout(new BG_TPageBoxLayout());
            lMainPanel.add(lInfoText);
            lMainPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            lMainPanel.add(mHemSizePanel);
            lMainPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            lMainPanel.add(new TGC_TParameterContainer(lGroup, mLimitBleed, Loc.translate("icut.caption.limitbleed") + ":", true));

            // Putting the content at NORTH of a BorderLayout keeps it at its preferred height at
            // the top when the dialog is taller.
            setLayout(new BorderLayout());
            add(lMainPanel, BorderLayout.NORTH);

            // Loads current values through the adapter, which the action has already put into a
            // transaction.
            update();
        }

        /**
         * Delegates to the hem panel, which also re-checks its locker, and then reloads limit
         * bleed.
         */
        public void update()
        {
            mHemSizePanel.update();
            mLimitBleed.update();
        }
    }

    /**
     * Backside-graphic dialog: back mode, an optional verso file, hem sizes, limit bleed and glue
     * area.
     */
    private class BacksideGraphicPanel extends JPanel
    {
        private TGC_TComboBox mBacksideGraphicMode;
        private TGC_TSmartDestinationSelector mVersoFile;
        private TGC_TFormattedTemplateTextField mGlueArea;
        private HemSizePanel mHemSizePanel;
        private TGC_TFormattedTemplateTextField mLimitBleed;
        private TGC_TParameterManager mBacksideGraphicParameterManager;
        /**
         * Created when the field initializes, so it exists before addNotify can attach it.
         */
        private BacksideGrahpicOptionChangeHandler mBacksideGraphicOptionChangeHandler = new BacksideGrahpicOptionChangeHandler();

        public BacksideGraphicPanel()
        {
            mBacksideGraphicParameterManager = new TGC_TParameterManager();
            TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);

            BG_TInfoTextArea lInfoText = new BG_TInfoTextArea(Loc.translate("icut.info.backsidegraphicoptions"));

            String[] lBacksideGraphicModeNames = new String[]{Loc.translate("icut.backsidegraphicsmode.evenpages"),
                                                              Loc.translate("icut.backsidegraphicsmode.file")};
            // Index-matched to the names above: 1 is even pages and 3 is file. The verso revealer
            // below tests 3.
            Vector<Integer> lBackModeValues = new Vector<Integer>(Arrays.asList(new Integer[]{1, 3}));
            mBacksideGraphicMode = new TGC_TComboBox(getTransactionalModel(), "BackMode", lBackModeValues, lBacksideGraphicModeNames);
            mBacksideGraphicMode.setDisplayName(Loc.translate("icut.caption.backsidegraphic"));

            // Unlike the other fields in this panel, this selector binds to the main model rather
            // than the transactional adapter.
            mVersoFile = new TGC_TSmartDestinationSelector(mModel, "BackGraphic");
            mVersoFile.setTemplate(mSNModel.GetTName());
            mVersoFile.setAllowPublicParameterSupport(true);
            mVersoFile.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
            mVersoFile.setDisplayName(Loc.translate("icut.shuttle.verso"));

            mHemSizePanel = new HemSizePanel(lGroup, getTransactionalModel());

            mLimitBleed = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "LimitBleed", mSNModel, 25);
            mLimitBleed.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mLimitBleed.setFormat(mPositiveDistanceFormat);
            mLimitBleed.setDisplayName(Loc.translate("icut.caption.limitbleed"));

            // Glue area uses the non-negative distance format, 0 to 1000.
            mGlueArea = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "GlueArea", mSNModel, 25);
            mGlueArea.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mGlueArea.setFormat(mPositiveDistanceFormat);
            mGlueArea.setDisplayName(Loc.translate("icut.caption.gluearea"));

            // The verso container sits alone in an overlay slot and is shown only while BackMode
            // is 3.
            TGC_TParameterContainer lVersoFile = new TGC_TParameterContainer(lGroup, mVersoFile, Loc.translate("icut.cutpathmode.file") + ":", true);
            BG_TInsetablePanel lPusher = new BG_TInsetablePanel();
            final boolean lStackFromBottom = false;
            lPusher.setOpaque(false);
            lPusher.setLayout(new BG_TOverlayLayout(lStackFromBottom));
            lPusher.add(lVersoFile);

            JPanel lMainPanel = new JPanel();
            lMainPanel.setOpaque(false);
            lMainPanel.setLayout(new BG_TPageBoxLayout());
            lMainPanel.add(lInfoText);
            lMainPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            lMainPanel.add(new TGC_TParameterContainer(lGroup, mBacksideGraphicMode, Loc.translate("icut.caption.backsidegraphic") + ":"));
            lMainPanel.add(lPusher);
            lMainPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            lMainPanel.add(mHemSizePanel);
            lMainPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            lMainPanel.add(new TGC_TParameterContainer(lGroup, mLimitBleed, Loc.translate("icut.caption.limitbleed") + ":", true));
            lMainPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            lMainPanel.add(new TGC_TParameterContainer(lGroup, mGlueArea, Loc.translate("icut.caption.gluearea") + ":", true));

            // verso file only shown in file mode
            TGC_TParameterRevealer lRevealer = new TGC_TParameterRevealer(getTransactionalModel(), "BackMode", 3);
            mBacksideGraphicParameterManager.addRevealer(lVersoFile, lRevealer);

            setLayout(new BorderLayout());
            add(lMainPanel, BorderLayout.NORTH);

            // Loads all values and applies the revealer once, so the verso row starts hidden or
            // shown correctly.
            update();
        }

        /**
         * Reloads each widget, including hem sizes, then re-evaluates the verso revealer.
         */
        public void update()
        {
            mBacksideGraphicMode.update();
            mVersoFile.update();
            mHemSizePanel.update();
            mLimitBleed.update();
            mGlueArea.update();
            mBacksideGraphicParameterManager.update();
        }

        /**
         * Attaches the handler only while displayed and detaches it on removal, so closed dialogs
         * leave nothing on the shared adapter.
         */
        @Override
        public void addNotify()
        {
            super.addNotify();
            getTransactionalModel().addOptionChangeListener(mBacksideGraphicOptionChangeHandler);
        }

        @Override
        public void removeNotify()
        {
            getTransactionalModel().removeOptionChangeListener(mBacksideGraphicOptionChangeHandler);
            super.removeNotify();
        }

        /**
         * Any option change re-checks BackMode, so switching to file reveals the verso selector.
         */
        private class BacksideGrahpicOptionChangeHandler implements TGF_IOptionChangeListener
        {
            public void optionChange(TGF_TOptionChangeEvent event)
            {
                mBacksideGraphicParameterManager.update();
            }
        }
    }

    /**
     * Solid-colour dialog: four CMYK percentages, hem sizes and limit bleed. It has no manager or
     * listener of its own.
     */
    private class SolidColorPanel extends JPanel
    {
        private TGC_TFormattedTemplateTextField mCyan;
        private TGC_TFormattedTemplateTextField mMagenta;
        private TGC_TFormattedTemplateTextField mYellow;
        private TGC_TFormattedTemplateTextField mBlack;
        private HemSizePanel mHemSizePanel;
        private TGC_TFormattedTemplateTextField mLimitBleed;

        public SolidColorPanel()
        {
            TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);

            BG_TInfoTextArea lInfoText = new BG_TInfoTextArea(Loc.translate("icut.info.solidcoloroptions"));

            mHemSizePanel = new HemSizePanel(lGroup, getTransactionalModel());

            // Each colour field uses the percent format, so it accepts 0 to 100 and shows one
            // fraction digit.
            mCyan = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "SolidColorC", mSNModel, 25);
            mCyan.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.Percent, true));
            mCyan.setFormat(mColorComponentFormat);
            mCyan.setDisplayName("C");

            mMagenta = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "SolidColorM", mSNModel, 25);
            mMagenta.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.Percent, true));
            mMagenta.setFormat(mColorComponentFormat);
            mMagenta.setDisplayName("M");

            mYellow = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "SolidColorY", mSNModel, 25);
            mYellow.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.Percent, true));
            mYellow.setFormat(mColorComponentFormat);
            mYellow.setDisplayName("Y");

            mBlack = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "SolidColorK", mSNModel, 25);
            mBlack.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.Percent, true));
            mBlack.setFormat(mColorComponentFormat);
            mBlack.setDisplayName("K");

            mLimitBleed = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "LimitBleed", mSNModel, 25);
            mLimitBleed.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.Percent, true));
            mLimitBleed.setFormat(mPositiveDistanceFormat);
            mLimitBleed.setDisplayName(Loc.translate("icut.caption.limitbleed"));

            JPanel lMainPanel = new JPanel();
            lMainPanel.setOpaque(false);
            lMainPanel.setLayout(new BG_TPageBoxLayout());
            lMainPanel.add(lInfoText);
            lMainPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            // Only the first colour row carries the solid-colour caption before "C:"; the other
            // rows show just their letter.
            lMainPanel.add(new TGC_TParameterContainer(lGroup, mCyan, Loc.translate("icut.caption.solidcolor") + ": C:", true));
            lMainPanel.add(new TGC_TParameterContainer(lGroup, mMagenta, "M:", true));
            lMainPanel.add(new TGC_TParameterContainer(lGroup, mYellow, "Y:", true));
            lMainPanel.add(new TGC_TParameterContainer(lGroup, mBlack, "K:", true));
            lMainPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            lMainPanel.add(mHemSizePanel);
            lMainPanel.add(TGC_TParameterSeparator.createGradientSeparator());
            lMainPanel.add(new TGC_TParameterContainer(lGroup, mLimitBleed, Loc.translate("icut.caption.limitbleed") + ":", true));

            setLayout(new BorderLayout());
            add(lMainPanel, BorderLayout.NORTH);

            update();
        }

        /**
         * Reloads the four colour fields, the hem panel and limit bleed.
         */
        public void update()
        {
            mCyan.update();
            mMagenta.update();
            mYellow.update();
            mBlack.update();
            mHemSizePanel.update();
            mLimitBleed.update();
        }
    }

    /**
     * Create-bleed dialog: bleed amount, bleed mode and, for clone mode, the distance cloned from.
     */
    private class CreateBleedPanel extends JPanel
    {
        private TGC_TFormattedTemplateTextField mBleedValue;
        private TGC_TComboBox mBleedMode;
        private TGC_TFormattedTemplateTextField mInnerDistance;
        private TGC_TParameterManager mCreateBleedParameterManager;
        private CreateBleedOptionChangeHandler mCreateBleedOptionChangeHandler;

        public CreateBleedPanel()
        {
            final boolean ShouldSetVClient = true;
            setOpaque(false);

            setLayout(new BG_TPageBoxLayout());
            mCreateBleedParameterManager = new TGC_TParameterManager();
            mCreateBleedOptionChangeHandler = new CreateBleedOptionChangeHandler();

            // The bleed amount is stored as CreateBleedValue, the option shown in parentheses
            // beside the Bleed radio button on the main tab.
            mBleedValue = new TGC_TFormattedTemplateTextField(ShouldSetVClient, getTransactionalModel(), "CreateBleedValue", mSNModel, 25);
            mBleedValue.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mBleedValue.setFormat(mPositiveDistanceFormat);
            mBleedValue.setDisplayName(Loc.translate("icut.caption.bleedvalue"));

            mInnerDistance = new TGC_TFormattedTemplateTextField(ShouldSetVClient, getTransactionalModel(), "InnerDistance", mSNModel, 25);
            mInnerDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mInnerDistance.setFormat(mPositiveDistanceFormat);
            mInnerDistance.setDisplayName(Loc.translate("icut.caption.clonefrom"));

            // clone, mirror
            Vector<Integer> lBleedModeValues = new Vector<Integer>();
            // Index-matched to the labels: 0 is clone and 1 is mirror.
            lBleedModeValues.add(0);
            lBleedModeValues.add(1);
            mBleedMode = new TGC_TComboBox(getTransactionalModel(), "CreateBleedMode", lBleedModeValues,
                                           new String[]{Loc.translate("icut.bleedmode.clone"), Loc.translate("icut.bleedmode.mirror")});
            mBleedMode.setDisplayName(Loc.translate("icut.bleedmode"));

            TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
            BG_TInfoPane lClineFromInfo = new BG_TInfoPane(mInnerDistance, Loc.translate("icut.info.clonefrom"));

            TGC_TParameterContainer lBleedValuePanel = new TGC_TParameterContainer(lGroup, mBleedValue, Loc.translate("icut.caption.bleedvalue") + ":", true);
            TGC_TParameterContainer lBleedModePanel = new TGC_TParameterContainer(lGroup, mBleedMode, Loc.translate("icut.bleedmode") + ":");
            TGC_TParameterContainer lClineFromPanel = new TGC_TParameterContainer(lGroup, lClineFromInfo, Loc.translate("icut.caption.clonefrom") + ":", true);

            BG_TInsetablePanel lClineFromContainer = new BG_TInsetablePanel();
            // The clone-from row sits in an overlay container, using the overlay layout's default
            // constructor.
            lClineFromContainer.setLayout(new BG_TOverlayLayout());
            lClineFromContainer.add(lClineFromPanel);

            add(lBleedValuePanel);
            add(lBleedModePanel);
            add(lClineFromContainer);
            // Glue takes any extra height below the three rows.
            add(Box.createGlue());
            // The clone-from row is shown only while CreateBleedMode is 0 (clone) and hidden for
            // mirror (1).
            mCreateBleedParameterManager.addRevealer(lClineFromPanel, new TGC_TParameterRevealer(getTransactionalModel(), "CreateBleedMode", 0));

            update();
        }

        /**
         * Reloads the three fields, then re-applies the clone-mode revealer.
         */
        public void update()
        {
            mBleedValue.update();
            mBleedMode.update();
            mInnerDistance.update();
            mCreateBleedParameterManager.update();
        }

        /**
         * Attaches on display and detaches on removal, like the other dialog panels on the shared
         * adapter.
         */
        @Override
        public void addNotify()
        {
            super.addNotify();
            getTransactionalModel().addOptionChangeListener(mCreateBleedOptionChangeHandler);
        }

        @Override
        public void removeNotify()
        {
            getTransactionalModel().removeOptionChangeListener(mCreateBleedOptionChangeHandler);
            super.removeNotify();
        }

        /**
         * Re-applies the revealer on any change, so switching bleed mode shows or hides the
         * clone-from row at once.
         */
        private class CreateBleedOptionChangeHandler implements TGF_IOptionChangeListener
        {
            public void optionChange(TGF_TOptionChangeEvent event)
            {
                mCreateBleedParameterManager.update();
            }
        }
    }

    /**
     * Button action on the main tab that edits the optimisation options inside one transaction.
     */
    private class OptimizeCutPathAction extends AbstractAction
    {
        public OptimizeCutPathAction()
        {
            putValue(Action.NAME, Loc.translate("icut.caption.optimize"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The window that holds this panel becomes the dialog's owner; it is null if the panel
            // is not yet in a window.
            Window lWindow = SwingUtilities.getWindowAncestor(ICUT_TEditOptionPanel.this);
            // Begins before the panel is built, so the panel's first read and every later edit go
            // through the open transaction.
            getTransactionalModel().beginTransaction();
            OptimizeCutPathPanel lContent = new OptimizeCutPathPanel();
            BG_TOptionDialog lDialog = new BG_TOptionDialog(lWindow);
            lDialog.setModal(true);
            lDialog.setHeightForWidth(true);
            lDialog.setTitle(Loc.translate("icut.title.optimizecutpathoptions"));
            lDialog.setContent(lContent);
            lDialog.getYesButton().setVisible(true);
            lDialog.getCancelButton().setVisible(true);

            // Packs, revalidates the content, then packs again so the final size reflects the
            // laid-out content. That size becomes the minimum, and a null reference centers the
            // dialog on screen.
            lDialog.pack();
            lContent.revalidate();
            lDialog.pack();
            lDialog.setMinimumSize(lDialog.getSize());
            lDialog.setLocationRelativeTo(null);
            // The dialog is modal, so this call blocks until it closes.
            lDialog.setVisible(true);
            // Only YES commits; cancel or any other way of closing rolls the transaction back.
            if(BG_TOptionPane.Option.YES.equals(lDialog.getOption()))
                getTransactionalModel().commit();
            else
                getTransactionalModel().rollback();
        }
    }

    /**
     * Opens the detail dialog for the current ExtendGraphic choice, using the same transaction
     * pattern as the optimize action.
     */
    private class ExtendGraphicsAction extends AbstractAction
    {
        public ExtendGraphicsAction()
        {
            putValue(Action.NAME, Loc.translate("ft_task.button.OPTIONS"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Window lWindow = SwingUtilities.getWindowAncestor(ICUT_TEditOptionPanel.this);
            getTransactionalModel().beginTransaction();
            String lTitle;
            JPanel lContent;
            // Read from the adapter after the transaction begins, so it sees the current value
            // including uncommitted edits.
            Object lOption = getTransactionalModel().getOption("ExtendGraphic");
            // Bleed, Content, Backside and SolidColor each map to their own panel and title. Any
            // other value, including "No", reaches the exception below.
            if("Bleed".equals(lOption))
            {
                lTitle = Loc.translate("icut.title.createbleedoptions");
                lContent = new CreateBleedPanel();
            }
            else if("Content".equals(lOption))
            {
                lTitle = Loc.translate("icut.title.extendcontentoptions");
                lContent = new ExtendContentPanel();
            }
            else if("Backside".equals(lOption))
            {
                lTitle = Loc.translate("icut.title.backsidegraphicoptions");
                lContent = new BacksideGraphicPanel();
            }
            else if("SolidColor".equals(lOption))
            {
                lTitle = Loc.translate("icut.title.solidcoloroptions");
                lContent = new SolidColorPanel();
            }
            else
                throw new RuntimeException("Unknown value for option ExtendGraphic: " + lOption);

            // Same modal dialog set-up as the optimize action, with the title and panel chosen
            // above.
            BG_TOptionDialog lDialog = new BG_TOptionDialog(lWindow);
            lDialog.setModal(true);
            lDialog.setHeightForWidth(true);
            lDialog.setTitle(lTitle);
            lDialog.setContent(lContent);
            lDialog.getYesButton().setVisible(true);
            lDialog.getCancelButton().setVisible(true);

            // Packs twice around invalidating the content, then fixes the packed size as the
            // minimum and centers the dialog on screen.
            lDialog.pack();
            lContent.invalidate();
            lDialog.pack();
            lDialog.setMinimumSize(lDialog.getSize());
            lDialog.setLocationRelativeTo(null);
            lDialog.setVisible(true);
            // YES commits; any other outcome rolls back.
            if(BG_TOptionPane.Option.YES.equals(lDialog.getOption()))
                getTransactionalModel().commit();
            else
                getTransactionalModel().rollback();
        }
    }

    /**
     * Listener on the main model registered in initialize(). Every change re-runs the main tab's
     * revealers and locker; the bleed label is refreshed only when CreateBleedValue changes.
     */
    private class OptionChangeHandler implements TGF_IOptionChangeListener
    {
        public void optionChange(TGF_TOptionChangeEvent event)
        {
            mParameterManager.update();
            if("CreateBleedValue".equals(event.getOptionName()))
                updateBleedInfo();
        }
    }

    /**
     * Chooser filter for CAD files, with no state; it tests names without regard to letter case.
     */
    private static class CadResourceFilter extends ResourceFilter
    {
        public boolean accept(IResource file)
        {
            // Null entries and directories are accepted, so folders stay browsable in the chooser.
            if(file == null || file.isDirectory())
                return true;
            // Lowercasing first means names such as "DIE.Ard" or "shape.PDF" pass the test.
            final String lName = file.getName().toLowerCase();
            boolean lIsCadFile = lName.endsWith(".ard") || lName.endsWith(".pdf");
            return lIsCadFile;
        }

        /**
         * Builds the description from the translated CAD caption followed by the extension list.
         */
        public String getDescription()
        {
            return Loc.translate("icut.caption.cadname") + "*.pdf; *.ard)";
        }
    }
}
