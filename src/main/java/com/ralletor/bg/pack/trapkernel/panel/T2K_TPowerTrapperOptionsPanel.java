/*
 * Builds the tabbed options panel for the trapping settings and the modal dialog that edits a
 * single trapping rule, binding every Swing control to one key of an options model. The first
 * update() call runs initialize(), which reads the user's distance unit and precision, prepares
 * the shared formats and printing-method tables, builds the five tab panels and attaches a model
 * listener; later calls only reload controls. Tabs register revealer and locker conditions with
 * one shared TGC_TParameterManager, which is re-run after every model property change so dependent
 * controls follow the options they hang on. Rules are edited by RuleEditor through a RuleDialog
 * whose ink and exception sections write into copied sub-tables wrapped by TGC_TOptionsAdapter,
 * and the exceptions section keeps its rows in step with an ordered ExceptionOrder vector.
 * RuleFormatter turns each rule table into the one-line text shown in the rules list.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPackedBorderLayout;
import com.ralletor.bg.core.server.ui.general.BG_TRoundRectCircularButton;
import com.ralletor.bg.core.server.ui.general.BG_TSquareGradientButton;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkUtilities;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_IRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterPane;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Options panel that builds nothing in its constructor; all components and formats are created on
 * the first update(), and every tab, field and condition reads and writes options through
 * getModel(), which the constructor sets to an OptionsModel.
 */
public class T2K_TPowerTrapperOptionsPanel extends TGF_TAbstractOptionsPanel
{

    /** The initialized. */
    private boolean mInitialized = false;

    /** The distance and direction tab panel. */
    private DistanceAndDirectionTabPanel    mDistanceAndDirectionTabPanel;

    /** The color and shape tab panel. */
    private ColorAndShapeTabPanel           mColorAndShapeTabPanel;

    /** The processing tab panel. */
    private ProcessingTabPanel              mProcessingTabPanel;

    /** The rules tab panel. */
    private RulesTabPanel                   mRulesTabPanel;

    /** The output tab panel. */
    private OutputTabPanel                  mOutputTabPanel;

    /** The distance format. */
    private BG_TMeasureFormatAdapter        mDistanceFormat;

    /** The percent format. */
    private BG_TMeasureFormatAdapter        mPercentFormat;

    /** The smart distance format. */
    private SN_TUnitFormat                  mSmartDistanceFormat;

    /** The smart distance format template model. */
    private SN_TModel                       mTemplateModel;

    /** The parameter manager. */
    private TGC_TParameterManager           mParameterManager = new TGC_TParameterManager();

    /** The Constant sInkConstant2Loc. */
    private final static HashMap<String, String> sInkConstant2Loc;
    /**
     * Registers the t2k translation database before any caption is looked up, then fills a lookup
     * from the ink constants stored in rule tables to translated captions. Because this runs once
     * when the class loads, the captions reflect the language active at that moment. RuleFormatter
     * is the only reader of this map.
     */
    static
    {
        // A failure to register the database is printed and otherwise ignored, so the map below is
        // still built from whatever Loc.translate returns for each key.
        try
        {
            Loc.addDatabase("t2k");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        sInkConstant2Loc = new HashMap<>();

        // Keys match the Type values offered by InkPanel except PrintingMethod, which formatInk
        // captions separately with its own translation key.
        sInkConstant2Loc.put("AnyColor", Loc.translate("t2k.power.choice.ANY_COLOR"));
        sInkConstant2Loc.put("ProcessInk", Loc.translate("t2k.power.choice.PROCESS_INK"));
        sInkConstant2Loc.put("SpotInk", Loc.translate("t2k.power.choice.SPOT_INK"));
        sInkConstant2Loc.put("OpaqueInk", Loc.translate("t2k.power.choice.OPAQUE_INK"));
        sInkConstant2Loc.put("Image", Loc.translate("t2k.power.choice.IMAGE"));
        sInkConstant2Loc.put("Gradient", Loc.translate("t2k.power.choice.GRADIENT"));
        sInkConstant2Loc.put("EmptyBackground", Loc.translate("t2k.power.choice.EMPTY_BACKGROUND"));
        sInkConstant2Loc.put("RegistrationColor", Loc.translate("t2k.power.choice.REGISTRATION_COLOR"));

        // Keys for the ProcessInkType values offered by InkPanel's process ink combo.
        sInkConstant2Loc.put("Any", Loc.translate("t2k.power.choice.ANY_PROCESS_INK"));
        sInkConstant2Loc.put("Cyan", Loc.translate("t2k.power.choice.CYAN"));
        sInkConstant2Loc.put("Magenta", Loc.translate("t2k.power.choice.MAGENTA"));
        sInkConstant2Loc.put("Yellow", Loc.translate("t2k.power.choice.YELLOW"));
        sInkConstant2Loc.put("Black", Loc.translate("t2k.power.choice.BLACK"));

        // Only the default spot ink name is mapped; any other Name typed by the user is displayed
        // exactly as stored.
        sInkConstant2Loc.put("Any Spot Ink", Loc.translate("t2k.power.choice.ANY_SPOT_INK"));
    }

    /**
     * Hands a fresh OptionsModel to the superclass; tabs, formats and the parameter manager wiring
     * wait for the first update(), so fields such as the tab panels stay null until then.
     */
    public T2K_TPowerTrapperOptionsPanel()
    {
        super(new OptionsModel());
    }

    /**
     * Reloads every control from the model and then re-runs the shared parameter manager, so its
     * conditions are evaluated after the tabs hold current values. The first call also builds the
     * whole panel, so update() must be called before the panel is shown.
     */
    public void update()
    {
        if (!mInitialized)
        {
            initialize();

            // The flag is set only after initialize() returns normally; if initialize() throws,
            // the next update() starts the construction again.
            mInitialized = true;
        }

        mDistanceAndDirectionTabPanel.update();
        mColorAndShapeTabPanel.update();
        mProcessingTabPanel.update();
        mRulesTabPanel.update();
        mOutputTabPanel.update();

        mParameterManager.update();
    }

    /** The mUnlocalizedPrintingMethods. */
    private String[]                             mUnlocalizedPrintingMethods;
    /** The mLocalizedPrintingMethods. */
    private String[]                             mLocalizedPrintingMethods;

    /** The mPrintingMethods. */
    private HashMap<String, String>              mPrintingMethods = new HashMap<>();

    /**
     * Constant answer telling the caller this panel may be packed to its preferred size.
     */
    public boolean isPackable()
    {
        return true;
    }

    /**
     * Creates all shared state in the order the tab panels depend on: preferences, template model,
     * printing-method tables and formats first, because the tab constructors read them, then the
     * tabs, the tabbed pane, and finally the model listener.
     */
    private void initialize()
    {
        // Distance unit and precision come from the current user's preferences; the casts require
        // DIST_UNIT to hold a String and DIST_PREC an Integer.
        String unit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int precision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");

        // The template names from the model feed one smart-name model shared by every template
        // distance field, including the distance editors created later for rule exceptions.
        mTemplateModel = new SN_TModel(getModel().getTemplateNames());

        // Builds a map from each printing-method value to its localized caption by position;
        // RuleFormatter uses the map, while InkPanel uses the two arrays directly as combo values
        // and captions. An exception is printed and leaves the map empty or partly filled.
        try
        {
            mUnlocalizedPrintingMethods = TGC_TInkUtilities.getPrintingMethods();
            mLocalizedPrintingMethods = TGC_TInkUtilities.getLocalizedPrintingMethods();
            // Values and captions are paired by index, so both arrays must have the same length;
            // this check runs only when assertions are enabled.
            assert mUnlocalizedPrintingMethods.length == mLocalizedPrintingMethods.length;

            mPrintingMethods = new HashMap<String, String>(mUnlocalizedPrintingMethods.length);
            for (int i = 0; i < mUnlocalizedPrintingMethods.length; i++)
                mPrintingMethods.put(mUnlocalizedPrintingMethods[i], mLocalizedPrintingMethods[i]);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Built with "mm" as the first unit and the preferred unit as the second; minimum and
        // maximum fraction digits are both set to precision, so every distance shown through it
        // has the same number of decimals.
        mDistanceFormat = new BG_TMeasureFormatAdapter("mm", unit);
        mDistanceFormat.setMinimumFractionDigits(precision);
        mDistanceFormat.setMaximumFractionDigits(precision);

        // Percent fields are limited to the range 0 through 1 with two fraction digits; the
        // minimum ink difference field and the scale exceptions use clones of this format with the
        // upper limit lifted.
        mPercentFormat = new BG_TMeasureFormatAdapter("percent_one", "percent");
        mPercentFormat.setMinimumValue(0d);
        mPercentFormat.setMaximumValue(1d);
        mPercentFormat.setMinimumFractionDigits(2);
        mPercentFormat.setMaximumFractionDigits(2);

        // The unit caption is read from the key tgc.units. followed by the unit name, e.g. a
        // preferred unit of mm looks up tgc.units.mm; digits follow the same precision as
        // mDistanceFormat.
        mSmartDistanceFormat = new SN_TUnitFormat("mm", unit, Loc.translate("tgc.units." + unit));
        mSmartDistanceFormat.setMinimumFractionDigits(precision);
        mSmartDistanceFormat.setMaximumFractionDigits(precision);

        // The tab panels are inner classes whose constructors read the formats, mTemplateModel and
        // mPrintingMethods fields and register their conditions with mParameterManager, which is
        // why they are built only after everything above is set.
        mDistanceAndDirectionTabPanel = new DistanceAndDirectionTabPanel();
        mColorAndShapeTabPanel = new ColorAndShapeTabPanel();
        mProcessingTabPanel = new ProcessingTabPanel();
        mRulesTabPanel = new RulesTabPanel();
        mOutputTabPanel = new OutputTabPanel();

        // Tabs are added in the order the user sees them, each captioned through its own
        // translation key.
        BG_TTabbedPane tabs = new BG_TTabbedPane();

        tabs.addTab(Loc.translate("t2k.power.tab.DISTANCE_AND_DIRECTION"), mDistanceAndDirectionTabPanel);
        tabs.addTab(Loc.translate("t2k.power.tab.COLOR_AND_SHAPE"), mColorAndShapeTabPanel);
        tabs.addTab(Loc.translate("t2k.power.tab.PROCESSING"), mProcessingTabPanel);
        tabs.addTab(Loc.translate("t2k.power.tab.RULES"), mRulesTabPanel);
        tabs.addTab(Loc.translate("t2k.power.tab.OUTPUT"), mOutputTabPanel);

        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);

        // The listener is attached after every tab has registered its conditions, so model events
        // never reach a half-filled parameter manager.
        getModel().addPropertyChangeListener(new OptionChangeHandler());
    }

    /**
     * Re-evaluates every condition held by mParameterManager on any property change of the options
     * model; events that arrive while the model has no options object are ignored.
     */
    private class OptionChangeHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (getModel().getOptions() == null) return;
            mParameterManager.update();
        }
    }

    /**
     * Shared by the colour and shape tab and by TrapColorIntensity rule exceptions; each call
     * makes a new field bound to the given model with the 0 to 1 percent format, so the main model
     * and a rule adapter never share one field.
     */
    private TGC_TFormattedTextField createTrapColorIntensityField(TGF_IOptions model)
    {
        TGC_TFormattedTextField result = new TGC_TFormattedTextField(model, "TrapColorIntensity");
        result.setColumns(10);
        result.setFormat(mPercentFormat);
        return result;
    }

    /**
     * Each combo factory pairs a fixed list of stored values with translated captions by index, so
     * both arrays must keep the same order and length; the same factories build controls for the
     * main model and for rule exception adapters.
     */
    private TGC_TComboBox createTruncateTrapsCombo(TGF_IOptions model)
    {
        Vector<String> values = new Vector<>(Arrays.asList(new String[] { "OnCenter", "OnEdge" }));
        String[] captions = new String[] { Loc.translate("t2k.power.choice.ON_CENTER"),
                Loc.translate("t2k.power.choice.ON_EDGE") };
        return new TGC_TComboBox(model, "TruncateTraps", values, captions);
    }

    /**
     * Stored value Perpendicular is captioned as square and Tangential as object dependent; only
     * the stored value reaches the model.
     */
    private TGC_TComboBox createEndCapsCombo(TGF_IOptions model)
    {
        Vector<String> values = new Vector<>(Arrays.asList(new String[] { "Perpendicular", "Round", "Tangential" }));
        String[] captions = new String[] {
            Loc.translate("t2k.power.choice.SQUARE"),
            Loc.translate("t2k.power.choice.ROUND"),
            Loc.translate("t2k.power.choice.OBJECT_DEPENDENT") };
        return new TGC_TComboBox(model, "EndCaps", values, captions);
    }

    /**
     * Values Rounded, Beveled and Mitered in caption order; the Mitered value is what reveals the
     * miter limit field on the tab and in rule exceptions.
     */
    private TGC_TComboBox createTrapCornersCombo(TGF_IOptions model)
    {
        Vector<String> values = new Vector<>(Arrays.asList(new String[] { "Rounded", "Beveled", "Mitered" }));
        String[] captions = new String[] {
            Loc.translate("t2k.power.choice.ROUND"),
            Loc.translate("t2k.power.choice.BEVELED"),
            Loc.translate("t2k.power.choice.MITERED") };
        return new TGC_TComboBox(model, "TrapCorners", values, captions);
    }

    /**
     * Each call creates its own format with a lower bound of 0, no upper bound and one fraction
     * digit, using percent_one for both units, unlike the shared two-digit percent format.
     */
    private TGC_TFormattedTextField createMiterLimitField(TGF_IOptions model)
    {
        TGC_TFormattedTextField result = new TGC_TFormattedTextField(model, "MiterLimit");

        BG_TMeasureFormatAdapter format = new BG_TMeasureFormatAdapter("percent_one", "percent_one");
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
        format.setMinimumValue(0d);

        result.setColumns(5);
        result.setFormat(format);

        return result;
    }

    //
    // Model
    //

    private static class OptionsModel extends TGF_TDefaultOptionsModel {
        /**
         * Allows public parameters for the whole options model as soon as it is created.
         */
        public OptionsModel() {
            setAllowPublicParameters(true);
        }

        /**
         * Fires a property change for every set, passing what the superclass returned as the old
         * value, so OptionChangeHandler and any key listeners hear each edit made through a
         * control.
         */
        public Object setOption(String key, Object value) {
            Object result = super.setOption(key, value);

            firePropertyChange(key, result, value);

            return result;
        }
    }

    //
    // Panels
    //

    private class DistanceAndDirectionTabPanel extends JPanel
    {
        /**
         * Each field is one control bound to one option key of the model; update() reloads every
         * one of them, so a control added here must also be added there.
         */
        private TGC_TComboBox mTrapping;
        private TGC_TFormattedTemplateTextField mTrappingDistance;
        private TGC_TFormattedTextField mMinimumInkDifference;
        private TGC_TComboBox mTrappingDirection;
        private TGC_TComboBox mImageTrapping;
        private TGC_TComboBox mPullBack;
        private TGC_TFormattedTemplateTextField mBlackDistance;
        private TGC_TFormattedTemplateTextField mSpotDistance;
        private TGC_TFormattedTemplateTextField mImageDistance;
        private TGC_TFormattedTemplateTextField mPullbackDistance;
        private TGC_TCheckBox mBlackDistanceEnabled;
        private TGC_TCheckBox mSpotDistanceEnabled;
        private TGC_TCheckBox mImageDistanceEnabled;
        private TGC_TCheckBox mPullbackDistanceEnabled;
        private TGC_TCheckBox mTrapImagesToImages;
        private TGC_TCheckBox mAlsoPullBackLightInks;
        private TGC_TCheckBox mPullBackImagesAndGradients;
        private TGC_TComboBox mTrapInksSequence;
        private TGC_TComboBox mOvershootMode;

        /**
         * Builds the distance and direction controls, lays them out top to bottom, and registers
         * conditions with mParameterManager: revealers keyed on TrappingType and lockers keyed on
         * the distance enable check boxes and PullbackMode.
         */
        public DistanceAndDirectionTabPanel()
        {
            setOpaque(false);

            Vector<String> values;
            String[] captions;

            values = new Vector<>(Arrays.asList(new String[] { "Normal", "Reverse" }));
            captions = new String[] {
                Loc.translate("t2k.power.choice.NORMAL_TRAPPING"),
                Loc.translate("t2k.power.choice.REVERSE_TRAPPING")     };
            // TrappingType with values Normal or Reverse drives most revealers on this tab and the
            // image trap colour locker on the next.
            mTrapping = new TGC_TComboBox(getModel(), "TrappingType", values, captions);

            // Template field bound to TrapDistance that accepts values or smart names from
            // mTemplateModel, formatted with the shared smart distance format and given millimetre
            // type information.
            mTrappingDistance = new TGC_TFormattedTemplateTextField(getModel(), "TrapDistance", mTemplateModel);
            mTrappingDistance.setColumns(30);
            mTrappingDistance.setFormat(mSmartDistanceFormat);
            mTrappingDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM,
                    true));

            mMinimumInkDifference = new TGC_TFormattedTextField(getModel(), "MinimumInkDifference");
            mMinimumInkDifference.setColumns(10);

            // Cloned so the upper limit can be raised to Double.MAX_VALUE without changing
            // mPercentFormat, which other fields still keep between 0 and 1.
            BG_TMeasureFormatAdapter minimumInkDifferenceFormat = mPercentFormat.clone();
            minimumInkDifferenceFormat.setMaximumValue(Double.MAX_VALUE);

            mMinimumInkDifference.setFormat(minimumInkDifferenceFormat);

            values = new Vector<>(Arrays.asList(new String[] { "IntoLightest", "IntoDarkest", "IntoBoth" }));
            captions = new String[] {
                Loc.translate("t2k.power.choice.TOWARD_LIGHTEST_COLOR"),
                Loc.translate("t2k.power.choice.TOWARD_DARKEST_COLOR"),
                Loc.translate("t2k.power.choice.INTO_BOTH_COLORS")};
            // Stored values IntoLightest, IntoDarkest and IntoBoth are bound to
            // ReverseTrapDirection; its row is revealed only while TrappingType is Reverse.
            mTrappingDirection = new TGC_TComboBox(getModel(), "ReverseTrapDirection", values, captions);

            values = new Vector<>(Arrays.asList(new String[] {
                "Automatic", "AlwaysToImage", "AlwaysToLinework" }));
            captions = new String[] {
                Loc.translate("t2k.power.choice.AUTOMATIC"),
                Loc.translate("t2k.power.choice.ALWAYS_TOWARD_IMAGE"),
                Loc.translate("t2k.power.choice.ALWAYS_TOWARD_LINE_ART")};
            mImageTrapping = new TGC_TComboBox(getModel(), "ImageTrapping", values, captions);

            values = new Vector<>(Arrays.asList(new String[] {
                "Automatic", "RichBlackOnly", "DontAllow" }));
            captions = new String[] {
              Loc.translate("t2k.power.choice.AUTOMATIC"),
              Loc.translate("t2k.power.choice.ONLY_PULL_BACK_RICH_BLACK"),
              Loc.translate("t2k.power.choice.DO_NOT_PULL_BACK") };
            // Stored values Automatic, RichBlackOnly and DontAllow; PullbackMode drives the two
            // pullback option lockers at the end of the constructor.
            mPullBack = new TGC_TComboBox(getModel(), "PullbackMode", values, captions);

            // Each enable check box pairs with a distance template field; the field is locked
            // while its enable option is FALSE, and the display name is set separately from the
            // visible caption.
            mBlackDistanceEnabled = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.INTO_BLACK"), "BlackDistanceEnabled");
            mBlackDistanceEnabled
                    .setDisplayName(Loc.translate("t2k.power.pp.INTO_BLACK_TRAPPING_DISTANCE"));

            mBlackDistance = new TGC_TFormattedTemplateTextField(getModel(), "BlackDistance", mTemplateModel);
            mBlackDistance.setColumns(30);
            mBlackDistance.setFormat(mSmartDistanceFormat);
            mBlackDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mBlackDistance.setDisplayName(Loc.translate("t2k.power.pp.BLACK_DISTANCE"));

            mSpotDistanceEnabled = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.INTO_SPOT"), "SpotDistanceEnabled");
            mSpotDistanceEnabled
                    .setDisplayName(Loc.translate("t2k.power.pp.INTO_SPOT_TRAPPING_DISTANCE"));

            mSpotDistance = new TGC_TFormattedTemplateTextField(getModel(), "SpotDistance", mTemplateModel);
            mSpotDistance.setColumns(30);
            mSpotDistance.setFormat(mSmartDistanceFormat);
            mSpotDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mSpotDistance.setDisplayName(Loc.translate("t2k.power.pp.SPOT_DISTANCE"));

            mImageDistanceEnabled = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.INTO_IMAGE"), "ImageDistanceEnabled");
            mImageDistanceEnabled.setDisplayName(Loc
                    .translate("t2k.power.pp.INTO_IMAGE_TRAPPING_DISTANCE"));

            mImageDistance = new TGC_TFormattedTemplateTextField(getModel(), "ImageDistance", mTemplateModel);
            mImageDistance.setColumns(30);
            mImageDistance.setFormat(mSmartDistanceFormat);
            mImageDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mImageDistance.setDisplayName(Loc.translate("t2k.power.pp.IMAGE_DISTANCE"));

            mPullbackDistanceEnabled = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.PULL_BACK"), "PullbackDistanceEnabled");
            mPullbackDistanceEnabled.setDisplayName(Loc
                    .translate("t2k.power.pp.PULL_BACK_TRAPPING_DISTANCE"));

            mPullbackDistance = new TGC_TFormattedTemplateTextField(getModel(), "PullbackDistance",
                    mTemplateModel);
            mPullbackDistance.setColumns(30);
            mPullbackDistance.setFormat(mSmartDistanceFormat);
            mPullbackDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mPullbackDistance.setDisplayName(Loc.translate("t2k.power.pp.PULL_BACK_DISTANCE"));

            mTrapImagesToImages = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.TRAP_IMAGES_TO_IMAGES"),
                "TrapImageToImage");

            mAlsoPullBackLightInks = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.ALSO_PULL_BACK_LIGHT_INKS"),
                "AlsoPullbackLightInks");

            mPullBackImagesAndGradients = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.PULL_BACK_IMGS_AND_GRDNTS"),
                "AlsoPullbackVariable");

            // Captions follow stored-value order: OpaqueOnly is shown as lightness based and
            // AllInksAndReverseOrder as reverse separation order.
            values = new Vector<>(Arrays.asList(new String[] {
                "OpaqueOnly", "OpaqueAndSpotInks", "AllInks", "AllInksAndReverseOrder" }));
            captions = new String[] {
              Loc.translate("t2k.power.choice.LIGHTNESS_BASED"),
              Loc.translate("t2k.power.choice.TREAT_SPOT_COLORS_AS_OPAQUE"),
              Loc.translate("t2k.power.choice.SEPARATION_ORDER"),
              Loc.translate("t2k.power.choice.REVERSE_SEPARATION_ORDER")     };
            mTrapInksSequence =
                new TGC_TComboBox(getModel(), "TrapInksToInkSequence", values, captions);

            // Stored value Rules is captioned as Automatic, Dark as never on dark areas and None
            // as never, bound to NonCompetingMode.
            values = new Vector<>(Arrays.asList(new String[] {
                "Rules", "Dark", "None" }));
            captions = new String[] {
              Loc.translate("t2k.power.choice.AUTOMATIC"),
              Loc.translate("t2k.power.choice.NEVER_ON_DARK_AREAS"),
              Loc.translate("t2k.power.choice.NEVER") };
            mOvershootMode = new TGC_TComboBox(getModel(), "NonCompetingMode", values, captions);

            TGC_TParameterGroup g = new TGC_TParameterGroup();

            // Widest preferred width among the four enable check boxes; wrapping each in a
            // FixedWidthBox of that width lines the distance fields up, e.g. widths 80, 95, 90 and
            // 70 give 95 for all four boxes.
            int savedWidth = Math.max(Math.max(Math.max(
                mBlackDistanceEnabled.getPreferredSize().width,
                mSpotDistanceEnabled.getPreferredSize().width),
                mImageDistanceEnabled.getPreferredSize().width),
                mPullbackDistanceEnabled.getPreferredSize().width);

            // Each distance row places its fixed-width enable check box before the matching
            // distance field in one box.
            TGC_TParameterBox blackBox = new TGC_TParameterBox();
            blackBox.add(new FixedWidthBox(mBlackDistanceEnabled, savedWidth));
            blackBox.add(mBlackDistance);

            TGC_TParameterBox spotBox = new TGC_TParameterBox();
            spotBox.add(new FixedWidthBox(mSpotDistanceEnabled, savedWidth));
            spotBox.add(mSpotDistance);

            TGC_TParameterBox imageBox = new TGC_TParameterBox();
            imageBox.add(new FixedWidthBox(mImageDistanceEnabled, savedWidth));
            imageBox.add(mImageDistance);

            TGC_TParameterBox pullbackBox = new TGC_TParameterBox();
            pullbackBox.add(new FixedWidthBox(mPullbackDistanceEnabled, savedWidth));
            pullbackBox.add(mPullbackDistance);

            // Every container on this tab receives the same group instance; captions come from
            // translation keys and rows without a caption pass none or null.
            TGC_TParameterContainer pTrapping = new TGC_TParameterContainer(
                g, mTrapping, Loc.translate("t2k.power.caption.TRAPPING"));

            TGC_TParameterContainer pTrappingDistancesValue = new TGC_TParameterContainer(
                g, mTrappingDistance, Loc.translate("t2k.power.caption.TRAPPING_DISTANCE"), true);

            TGC_TParameterContainer pMinimumInkDifference = new TGC_TParameterContainer(
                g, mMinimumInkDifference,
                Loc.translate("t2k.power.caption.MINIMUM_INK_DIFFERENCE"));

            TGC_TParameterContainer pReverseTraps = new TGC_TParameterContainer(g,
                new TGC_TParameterPane(mTrappingDirection),
                Loc.translate("t2k.power.caption.TRAPPING_DIRECTION"));

            TGC_TParameterContainer pImageTrapping =
                new TGC_TParameterContainer(g,
                new TGC_TParameterPane(mImageTrapping),
                Loc.translate("t2k.power.caption.IMAGE_TRAPPING"));

            TGC_TParameterContainer pPullBack = new TGC_TParameterContainer(g,
                new TGC_TParameterPane(mPullBack), Loc.translate("t2k.power.caption.PULL_BACK"));

            // The pullback distance row has a null caption and is kept in a variable because it is
            // also registered with a revealer below.
            TGC_TParameterContainer pPullbackDistancesValue = new TGC_TParameterContainer(
                g, pullbackBox, null, true);

            TGC_TParameterContainer pPullBackLightInksEnabled = new TGC_TParameterContainer(
                g, mAlsoPullBackLightInks,
                Loc.translate("t2k.power.caption.PULL_BACK"));
            TGC_TParameterContainer pPullBackImagesAndGradients = new TGC_TParameterContainer(
                g, mPullBackImagesAndGradients);

            TGC_TParameterContainer pOvershootMode = new TGC_TParameterContainer(
                g, mOvershootMode, Loc.translate("t2k.power.caption.OVERSHOOT_MODE"));

            // Links each caption label to its control; rows built without a caption are not
            // linked.
            pTrapping.getLabel().setLabelFor(mTrapping);
            pTrappingDistancesValue.getLabel().setLabelFor(mTrappingDistance);
            pMinimumInkDifference.getLabel().setLabelFor(mMinimumInkDifference);
            pReverseTraps.getLabel().setLabelFor(mTrappingDirection);
            pImageTrapping.getLabel().setLabelFor(mImageTrapping);
            pPullBack.getLabel().setLabelFor(mPullBack);
            pOvershootMode.getLabel().setLabelFor(mOvershootMode);

            // Kept in a variable, unlike the other struts, because it is registered with the same
            // revealer as the images and gradients row.
            Component verticalStrut = Box.createVerticalStrut(20);

            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            // Adding order defines the vertical order on screen, with a gradient separator between
            // the general settings and the per-ink distances.
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(pTrapping);
            add(pTrappingDistancesValue);
            add(pMinimumInkDifference);
            add(pReverseTraps);
            add(pImageTrapping);
            add(pPullBack);
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(new TGC_TParameterContainer(g, blackBox, Loc
                    .translate("t2k.power.caption.TRAPPING_DISTANCE"), true));
            add(new TGC_TParameterContainer(g, spotBox, null, true));
            add(new TGC_TParameterContainer(g, imageBox, null, true));
            add(pPullbackDistancesValue);
            add(Box.createVerticalStrut(20));
            add(new TGC_TParameterContainer(g, mTrapImagesToImages, Loc.translate("t2k.power.caption.IMAGE_TRAPPING")));
            add(Box.createVerticalStrut(20));
            add(pPullBackLightInksEnabled);
            add(pPullBackImagesAndGradients);
            add(verticalStrut);
            add(new TGC_TParameterContainer(g, mTrapInksSequence,
                    Loc.translate("t2k.power.caption.TRAP_INKS_SEQUENCE")));
            add(pOvershootMode);

            // Five revealers test TrappingType equal to Normal and one tests Reverse; they are
            // separate instances, and variableRevealer is shared by the images and gradients row
            // and the strut before the ink sequence row.
            TGC_TParameterRevealer minimumDifferenceRevealer =
                new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");
            TGC_TParameterRevealer reverseRevealer =
                new TGC_TParameterRevealer(getModel(), "TrappingType", "Reverse");
            TGC_TParameterRevealer pullbackRevealer =
                new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");
            TGC_TParameterRevealer pullbackFullRevealer =
                new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");
            TGC_TParameterRevealer pullbackLightRevealer =
                new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");
            TGC_TParameterRevealer variableRevealer =
                new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");

            // Each locker tests its enable option against Boolean.FALSE and is attached below to
            // the matching distance field.
            TGC_TParameterLocker blackDistanceEnableLocker = new TGC_TParameterLocker(getModel(),
                    "BlackDistanceEnabled", Boolean.FALSE);
            TGC_TParameterLocker spotDistanceEnableLocker = new TGC_TParameterLocker(getModel(),
                    "SpotDistanceEnabled", Boolean.FALSE);
            TGC_TParameterLocker imageDistanceEnableLocker = new TGC_TParameterLocker(getModel(),
                    "ImageDistanceEnabled", Boolean.FALSE);
            TGC_TParameterLocker pullbackDistanceEnableLocker = new TGC_TParameterLocker(getModel(),
                    "PullbackDistanceEnabled", Boolean.FALSE);

            mParameterManager.addRevealer(pMinimumInkDifference, minimumDifferenceRevealer);
            mParameterManager.addRevealer(pReverseTraps, reverseRevealer);
            mParameterManager.addRevealer(pPullBack, pullbackRevealer);
            mParameterManager.addRevealer(pPullbackDistancesValue, pullbackFullRevealer);
            mParameterManager.addRevealer(pPullBackLightInksEnabled, pullbackLightRevealer);
            mParameterManager.addRevealer(pPullBackImagesAndGradients, variableRevealer);
            // Box.createVerticalStrut returns a Component, so the cast needed by addRevealer is
            // guarded; Swing's strut is a Box.Filler, which is a JComponent.
            if (verticalStrut instanceof JComponent)
            {
                mParameterManager.addRevealer((JComponent)verticalStrut,
                        variableRevealer);
            }

            mParameterManager.addLocker(mBlackDistance, blackDistanceEnableLocker);
            mParameterManager.addLocker(mSpotDistance, spotDistanceEnableLocker);
            mParameterManager.addLocker(mImageDistance, imageDistanceEnableLocker);
            mParameterManager.addLocker(mPullbackDistance, pullbackDistanceEnableLocker);
            // Light ink pullback uses an unlocker tied to PullbackMode Automatic, while images and
            // gradients use a locker tied to DontAllow, so with RichBlackOnly the two checks are
            // handled differently.
            mParameterManager.addLocker(mAlsoPullBackLightInks,
                    new TGC_TParameterUnlocker(getModel(), "PullbackMode", "Automatic"));
            mParameterManager.addLocker(mPullBackImagesAndGradients,
                    new TGC_TParameterLocker(getModel(), "PullbackMode", "DontAllow"));
        }

        /**
         * Reloads every control on this tab from the model; the order has no dependencies between
         * controls.
         */
        public void update()
        {
            mTrapping.update();
            mTrappingDistance.update();
            mMinimumInkDifference.update();
            mTrappingDirection.update();
            mImageTrapping.update();
            mPullBack.update();
            mBlackDistance.update();
            mSpotDistance.update();
            mImageDistance.update();
            mPullbackDistance.update();
            mBlackDistanceEnabled.update();
            mSpotDistanceEnabled.update();
            mImageDistanceEnabled.update();
            mPullbackDistanceEnabled.update();
            mTrapImagesToImages.update();
            mAlsoPullBackLightInks.update();
            mPullBackImagesAndGradients.update();
            mTrapInksSequence.update();
            mOvershootMode.update();
        }
    }

    /**
     * Second tab for trap colour intensity, image trap colour, trap shape and black truncation,
     * registering its conditions with the shared mParameterManager.
     */
    private class ColorAndShapeTabPanel extends JPanel
    {
        private TGC_TFormattedTextField mTrapColorIntensity;
        private TGC_TComboBox mImageTrapColor;
        private TGC_TComboBox mTruncateTraps;
        private TGC_TComboBox mEndCaps;
        private TGC_TComboBox mTrapCorners;
        private TGC_TFormattedTextField mMiterLimit;
        private TGC_TCheckBox mBlackTruncationEnabled;
        private TGC_TComboBox mBlackTruncation;

        public ColorAndShapeTabPanel()
        {
            setOpaque(false);

            Vector<String> values;
            String[] captions;

            // Built through the shared factory, so this field and TrapColorIntensity rule
            // exceptions use the same format and column count.
            mTrapColorIntensity = createTrapColorIntensityField(getModel());

            values = new Vector<>(Arrays.asList(new String[] {
                "Original", "Extend", "Flat" }));
            captions = new String[] {
              Loc.translate("t2k.power.choice.USE_ORIGINAL_IMG_DATA"),
              Loc.translate("t2k.power.choice.EXTEND_IMG_DATA"),
              Loc.translate("t2k.power.choice.USE_APPRXMT_FLAT_COLOR")     };
            // Stored values Original, Extend and Flat; the combo is locked below while
            // TrappingType is Reverse.
            mImageTrapColor = new TGC_TComboBox(getModel(), "ImageTrapColor", values, captions);

            mTruncateTraps = createTruncateTrapsCombo(getModel());
            mEndCaps = createEndCapsCombo(getModel());
            mTrapCorners = createTrapCornersCombo(getModel());
            mMiterLimit = createMiterLimitField(getModel());
            mMiterLimit.setDisplayName(Loc.translate("t2k.power.pp.MITER_LIMIT"));
            mBlackTruncationEnabled = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.INTO_BLACK"), "BlackTruncationEnabled");
            mBlackTruncationEnabled.setDisplayName(Loc
                    .translate("t2k.power.pp.INTO_BLACK_TRUNCATE_TRAPS"));

            // Same values and captions as createTruncateTrapsCombo but bound to BlackTruncation,
            // so the factory, which always binds TruncateTraps, cannot be used here.
            values = new Vector<>(Arrays.asList(new String[] { "OnCenter", "OnEdge" }));
            captions = new String[] {
              Loc.translate("t2k.power.choice.ON_CENTER"), Loc.translate("t2k.power.choice.ON_EDGE") };
            mBlackTruncation = new TGC_TComboBox(getModel(), "BlackTruncation", values, captions);
            mBlackTruncation.setDisplayName(Loc.translate("t2k.power.pp.BLACK_TRUNCATION"));

            TGC_TParameterGroup g = new TGC_TParameterGroup();

            // The miter limit sits beside the corner combo in one box with a 5 pixel gap and is
            // revealed only when TrapCorners is Mitered.
            TGC_TParameterBox pnlTrapCorners = new TGC_TParameterBox();
            pnlTrapCorners.add(mTrapCorners);
            pnlTrapCorners.add(Box.createHorizontalStrut(5));
            pnlTrapCorners.add(mMiterLimit);

            TGC_TParameterBox pnlBlackTruncation = new TGC_TParameterBox();
            pnlBlackTruncation.add(mBlackTruncationEnabled);
            pnlBlackTruncation.add(mBlackTruncation);

            TGC_TParameterContainer pTrapColorIntensity = new TGC_TParameterContainer(
                g, mTrapColorIntensity, Loc.translate("t2k.power.caption.TRAP_COLOR_INTENSITY"));

            TGC_TParameterContainer pImageTrapColor = new TGC_TParameterContainer(g,
                mImageTrapColor, Loc.translate("t2k.power.caption.IMAGE_TRAP_COLOR"));

            TGC_TParameterContainer pTruncateTraps = new TGC_TParameterContainer(
                g, mTruncateTraps, Loc.translate("t2k.power.caption.TRUNCATE_TRAPS"));

            TGC_TParameterContainer pEndCaps = new TGC_TParameterContainer(g, mEndCaps,
                Loc.translate("t2k.power.caption.END_CAPS"));

            TGC_TParameterContainer pTrapCorners = new TGC_TParameterContainer(g,
                pnlTrapCorners, Loc.translate("t2k.power.caption.TRAP_CORNERS"));

            pTrapColorIntensity.getLabel().setLabelFor(mTrapColorIntensity);
            pImageTrapColor.getLabel().setLabelFor(mImageTrapColor);
            pTruncateTraps.getLabel().setLabelFor(mTruncateTraps);
            pEndCaps.getLabel().setLabelFor(mEndCaps);
            pTrapCorners.getLabel().setLabelFor(mTrapCorners);

            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(pTrapColorIntensity);
            add(pImageTrapColor);
            add(Box.createVerticalStrut(20));
            add(pTruncateTraps);
            add(pEndCaps);
            add(pTrapCorners);
            add(TGC_TParameterSeparator.createGradientSeparator());
            // The black truncation row reuses the truncate traps caption; its combo is locked
            // while BlackTruncationEnabled is FALSE.
            add(new TGC_TParameterContainer(g, pnlBlackTruncation,
                Loc.translate("t2k.power.caption.TRUNCATE_TRAPS")));

            TGC_TParameterRevealer miteredRevealer =
                new TGC_TParameterRevealer(getModel(), "TrapCorners", "Mitered");
            TGC_TParameterLocker imageTrapLocker = new TGC_TParameterLocker(getModel(),
                    "TrappingType", "Reverse");
            TGC_TParameterLocker blackTruncationDisabledLocker = new TGC_TParameterLocker(getModel(),
                    "BlackTruncationEnabled", Boolean.FALSE);

            mParameterManager.addRevealer(mMiterLimit, miteredRevealer);
            mParameterManager.addLocker(mImageTrapColor, imageTrapLocker);
            mParameterManager.addLocker(mBlackTruncation, blackTruncationDisabledLocker);
        }

        /**
         * Reloads every control on this tab from the model.
         */
        public void update()
        {
            mTrapColorIntensity.update();
            mImageTrapColor.update();
            mTruncateTraps.update();
            mEndCaps.update();
            mTrapCorners.update();
            mMiterLimit.update();
            mBlackTruncationEnabled.update();
            mBlackTruncation.update();
        }
    }

    /**
     * Third tab: colour pair handling, object filters and small gap closing, with lockers for the
     * two size fields.
     */
    private class ProcessingTabPanel extends JPanel
    {
        private TGC_TRadioGroup2 mColorPairHandling;
        private TGC_TFormattedTextField mColorPairHandlingSize;
        private TGC_TCheckBox mOnlySelectedObjects;
        private TGC_TCheckBox mKeepExistingTraps;
        private TGC_TCheckBox mIgnoreBitmaps;
        private TGC_TCheckBox mCloseSmallGaps;
        private TGC_TFormattedTextField mCloseSmallGapsSize;

        public ProcessingTabPanel()
        {
            setOpaque(false);

            //
            // Color Pairs
            //

            Object[] keys;
            String[] captions;

            // Keys are in button order, so GetRadioButtons()[0] is Different, [1] Same and [2]
            // Small; the layout below places buttons by these indexes.
            keys = new Object[] { "Different", "Same", "Small" };
            captions = new String[] {
              Loc.translate("t2k.power.radio.colorpairs.DIFFERENT"),
              Loc.translate("t2k.power.radio.colorpairs.SAME"),
              Loc.translate("t2k.power.radio.colorpairs.SMALL") };

            mColorPairHandling = new TGC_TRadioGroup2(getModel(), "ColorPairHandling", keys,
                    captions);

            // Object size for the Small choice, a plain field using mDistanceFormat rather than
            // the smart-name format used on the first tab, typed as millimetres.
            mColorPairHandlingSize = new TGC_TFormattedTextField(getModel(), "ColorPairHandlingSize");
            mColorPairHandlingSize.setColumns(10);
            mColorPairHandlingSize.setFormat(mDistanceFormat);
            mColorPairHandlingSize.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM));
            mColorPairHandlingSize
                    .setDisplayName(Loc.translate("t2k.power.pp.OBJECT_SIZE_COLOR_PAIRS"));

            //
            // Objects
            //

            mOnlySelectedObjects = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.ONLY_SELECTED_OBJECTS"),
                "OnlySelectedObjects");
            // The check box captioned as keeping existing traps is bound to IgnoreTrapLayers, with
            // an extra true argument passed to TGC_TCheckBox.
            mKeepExistingTraps = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.KEEP_EXISTING_TRAPS"),
                "IgnoreTrapLayers", true);
            mIgnoreBitmaps = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.IGNORE_BITMAPS"),
                "IgnoreBitmaps");

            //
            // Small Gaps
            //

            mCloseSmallGaps = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.CLOSE_WHEN_SMALLER_THAN"),
                "CloseSmallGaps");

            // Gap size field uses the same plain distance format and millimetre type as the colour
            // pair size.
            mCloseSmallGapsSize = new TGC_TFormattedTextField(getModel(), "CloseSmallGapsSize");
            mCloseSmallGapsSize.setColumns(10);
            mCloseSmallGapsSize.setFormat(mDistanceFormat);
            mCloseSmallGapsSize.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM));
            mCloseSmallGapsSize.setDisplayName(Loc
                    .translate("t2k.power.pp.GAP_SIZE_SMALL_GAPS"));

            TGC_TParameterGroup g = new TGC_TParameterGroup();

            // The Small radio button and its size field share one row, so the size sits next to
            // the choice it belongs to.
            TGC_TParameterBox pnlColorPairHandlingSize = new TGC_TParameterBox();
            pnlColorPairHandlingSize.add(mColorPairHandling.GetRadioButtons()[2]);
            pnlColorPairHandlingSize.add(mColorPairHandlingSize);

            TGC_TParameterBox pnlCloseSmallGaps = new TGC_TParameterBox();
            pnlCloseSmallGaps.add(mCloseSmallGaps);
            pnlCloseSmallGaps.add(mCloseSmallGapsSize);

            // Only the first radio button row carries the colour pairs caption and label link; the
            // other two buttons sit in uncaptioned rows below.
            TGC_TParameterContainer pColorPairHandlingDifferent =
                new TGC_TParameterContainer(g, mColorPairHandling
                    .GetRadioButtons()[0], Loc.translate("t2k.power.caption.COLOR_PAIRS"));

            pColorPairHandlingDifferent.getLabel()
                .setLabelFor(mColorPairHandling.GetRadioButtons()[0]);

            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(pColorPairHandlingDifferent);
            add(new TGC_TParameterContainer(g, mColorPairHandling.GetRadioButtons()[1]));
            add(new TGC_TParameterContainer(g, pnlColorPairHandlingSize));
            add(Box.createVerticalStrut(20));
            add(new TGC_TParameterContainer(g, mOnlySelectedObjects,
                    Loc.translate("t2k.power.caption.OBJECTS")));
            add(new TGC_TParameterContainer(g, mKeepExistingTraps));
            add(new TGC_TParameterContainer(g, mIgnoreBitmaps));
            add(Box.createVerticalStrut(20));
            add(new TGC_TParameterContainer(g, pnlCloseSmallGaps,
                    Loc.translate("t2k.power.caption.SMALL_GAPS")));

            // The colour pair size is unlocked only while ColorPairHandling is Small; the gap size
            // is locked while CloseSmallGaps is FALSE.
            TGC_TParameterUnlocker colorPairHandlingSizeEnabled =
                new TGC_TParameterUnlocker(getModel(), "ColorPairHandling", "Small");
            TGC_TParameterLocker closeSmallGapsDisabled = new TGC_TParameterLocker(getModel(),
                    "CloseSmallGaps", Boolean.FALSE);

            mParameterManager.addLocker(mColorPairHandlingSize, colorPairHandlingSizeEnabled);
            mParameterManager.addLocker(mCloseSmallGapsSize, closeSmallGapsDisabled);
        }

        /**
         * Reloads the radio group, check boxes and size fields from the model.
         */
        public void update()
        {
            mColorPairHandling.update();
            mColorPairHandlingSize.update();
            mOnlySelectedObjects.update();
            mKeepExistingTraps.update();
            mIgnoreBitmaps.update();
            mCloseSmallGaps.update();
            mCloseSmallGapsSize.update();
        }
    }

    /**
     * Fourth tab holding the rules list table as its only component.
     */
    private class RulesTabPanel extends JPanel
    {
        private TGC_TListTable mRules;

        public RulesTabPanel()
        {
            setOpaque(false);

            // List table bound to the Rules option; each row is a rule Hashtable edited with
            // RuleEditor and drawn in a single text column by RuleFormatter, which formats
            // densities through mPercentFormat.
            mRules = new TGC_TListTable(getModel(), "Rules");
            mRules.setEditor(new RuleEditor());
            mRules.setColumnCount(1);
            mRules.setColumnName(0, Loc.translate("t2k.power.header.RULES"));
            mRules.setCellRenderer(0, new BG_TTextTableRenderer(new RuleFormatter(
                new BG_TDefaultFormatter(mPercentFormat))));
            // Rows can be reordered by dragging inside the table; public parameter support is
            // turned off for this table.
            mRules.setInnerDragAndDropEnabled(true);
            mRules.setAllowPublicParameterSupport(false);

            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(mRules);
        }

        public void update()
        {
            mRules.update();
        }
    }

    /**
     * Fifth tab with two output check boxes; its group is created with a true argument, unlike the
     * other tabs.
     */
    private class OutputTabPanel extends JPanel
    {
        private TGC_TCheckBox mTrapLayerOnly;
        private TGC_TCheckBox mLoadTrapColorPairs;

        public OutputTabPanel()
        {
            setOpaque(false);

            // The check box captioned as trap layer only is bound to DeleteOriginalLayers.
            mTrapLayerOnly = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.TRAP_LAYER_ONLY"),
                "DeleteOriginalLayers");
            mLoadTrapColorPairs = new TGC_TCheckBox(getModel(),
                Loc.translate("t2k.power.check.LOAD_TCP_IF_PRESENT"),
                "LoadTrapColorPairs");

            TGC_TParameterGroup g = new TGC_TParameterGroup(true);

            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(new TGC_TParameterContainer(g, mTrapLayerOnly));
            add(new TGC_TParameterContainer(g, mLoadTrapColorPairs));
        }

        /**
         * Reloads both output check boxes from the model.
         */
        public void update()
        {
            mTrapLayerOnly.update();
            mLoadTrapColorPairs.update();
        }
    }

    //
    // Rules List Editing
    //

    private class RuleEditor implements TGC_TListTable.Editor
    {
        /**
         * Opens a modal RuleDialog owned by the calling window and returns its result after it
         * closes: the edited table, or null when cancelled. A null value starts a new rule whose
         * defaults are filled in by the dialog. Any owner that is not a JDialog is cast to JFrame.
         */
        public Hashtable<String, Object> editValue(Window parent,
                Hashtable<String, Object> value)
        {
            RuleDialog rule;

            if (parent instanceof JDialog)
            {
                rule = new RuleDialog((JDialog)parent, value);
            }
            else
            {
                rule = new RuleDialog((JFrame)parent, value);
            }

            // Because the dialog is modal, setVisible blocks until it closes, so getValue() is
            // read only after the user has confirmed or cancelled.
            rule.setModal(true);
            rule.setVisible(true);

            return rule.getValue();
        }
    }

    //
    // Rule Dialog
    //

    private class RuleDialog extends BG_TOptionDialog
    {
        /**
         * Rule being edited: the caller's table when one was given, otherwise a new table; set to
         * null on cancel so getValue reports the cancellation.
         */
        private Hashtable<String, Object> mValue;

        private InkPanel mFromInk;
        private InkPanel mToInk;
        private ExceptionsPanel mExceptions;

        /**
         * A manager separate from the options panel's one, so conditions registered by InkPanel
         * and ExceptionsPanel are evaluated only inside this dialog.
         */
        private TGC_TParameterManager mRuleParameterManager = new TGC_TParameterManager();

        public RuleDialog(JDialog parent, Hashtable<String, Object> value)
        {
            super(parent);
            initialize(value);
        }

        public RuleDialog(JFrame parent, Hashtable<String, Object> value)
        {
            super(parent);
            initialize(value);
        }

        /**
         * Clears the value before closing, which makes RuleEditor return null.
         */
        public void cancel()
        {
            mValue = null;
            super.cancel();
        }

        /**
         * Before the dialog closes, writes the exception rows back into the Exceptions table as
         * ExceptionOrder and removes values of options no longer listed, so the returned rule
         * holds only active exceptions.
         */
        @Override
        public void yes()
        {
            mExceptions.launch();

            super.yes();
        }

        /**
         * Resizes the dialog to its preferred height while keeping the current width. When the
         * preferred height is below the minimum height, the minimum is lowered first so the shrink
         * is allowed; e.g. size 500x400, preferred 450x320 and minimum 480x360 give minimum
         * 480x320 and size 500x320.
         */
        public void packVertically()
        {
            Dimension size = getSize();
            Dimension preferredSize = getPreferredSize();

            // Nothing to do when the height already matches; the width is never changed here.
            if (size.height == preferredSize.height) return;

            Dimension minimumSize = getMinimumSize();
            if (preferredSize.height < minimumSize.height)
            {
                minimumSize.height = preferredSize.height;
                setMinimumSize(minimumSize);
            }

            preferredSize.width = size.width;
            setSize(preferredSize);
        }

        /**
         * Fills missing parts of the rule with defaults, builds ink and exception panels on copies
         * of the sub-tables, loads and sizes the dialog, and only then attaches change listeners,
         * so loading the controls never triggers packVertically.
         */
        private void initialize(Hashtable<String, Object> value)
        {
            setModal(true);
            setTitle(Loc.translate("t2k.power.title.SPECIFY_RULE"));

            // The original content insets are kept and then zeroed, so padding is applied per
            // section through empty borders below while the separators span the full width.
            Insets contentInsets = getContentInsets();
            setContentInsets(new Insets(0, 0, 0, 0));

            mValue = value;

            if (mValue == null) mValue = new Hashtable<String, Object>();

            // Each sub-table is copied into a fresh Hashtable and stored back under the same key,
            // so the controls write into the copy. A missing FromInk gets defaults: any colour,
            // any process ink, zero density, not pure, the any spot ink name and an unknown
            // printing method.
            Object objFromInk = mValue.get("FromInk");
            Hashtable<String, Object> fromInk = new Hashtable<String, Object>();
            if (objFromInk == null)
            {
                fromInk.put("Type", "AnyColor");
                fromInk.put("ProcessInkType", "Any");
                fromInk.put("MinimalDensity", 0.0);
                fromInk.put("Pure", Boolean.FALSE);
                fromInk.put("Name", "Any Spot Ink");
                fromInk.put("PrintingMethod", "unknown");
            }
            else
            {
                // The unchecked cast requires the stored FromInk entry to be a Map with String
                // keys.
                fromInk.putAll((Map<String, Object>) objFromInk);
            }
            mValue.put("FromInk", fromInk);

            // ToInk is filled exactly like FromInk, with the same defaults when missing.
            Object objToInk = mValue.get("ToInk");
            Hashtable<String, Object> toInk = new Hashtable<String, Object>();
            if (objToInk == null)
            {
                toInk.put("Type", "AnyColor");
                toInk.put("ProcessInkType", "Any");
                toInk.put("MinimalDensity", 0.0);
                toInk.put("Pure", Boolean.FALSE);
                toInk.put("Name", "Any Spot Ink");
                toInk.put("PrintingMethod", "unknown");
            }
            else
            {
                toInk.putAll((Map<String, Object>) objToInk);
            }
            mValue.put("ToInk", toInk);

            // A missing Exceptions table starts with one Trapping exception set to Automatic;
            // ExceptionOrder lists the exception keys in row order, and the editor reads it as a
            // Vector.
            Object objExceptions = mValue.get("Exceptions");
            Hashtable<String, Object> exceptions = new Hashtable<String, Object>();
            if (objExceptions == null)
            {
                exceptions.put("Trapping", "Automatic");
                exceptions.put("ExceptionOrder", new Vector<>(Arrays.asList(new String[] { "Trapping" })));
            }
            else
            {
                exceptions.putAll((Map<String, Object>) objExceptions);
            }
            mValue.put("Exceptions", exceptions);

            // Each adapter wraps one copied table, so every control edit goes straight into the
            // sub-tables now stored in mValue.
            TGC_TOptionsAdapter fromInkAdapter = new TGC_TOptionsAdapter(fromInk);
            TGC_TOptionsAdapter toInkAdapter = new TGC_TOptionsAdapter(toInk);
            TGC_TOptionsAdapter exceptionsAdapter = new TGC_TOptionsAdapter(exceptions);

            mFromInk = new InkPanel(fromInkAdapter, Loc.translate("t2k.power.caption.FROM"));
            mToInk = new InkPanel(toInkAdapter, Loc.translate("t2k.power.caption.TO"));
            // The exceptions panel receives the dialog's manager so the miter limit revealer it
            // creates joins the same conditions as the ink panels.
            mExceptions = new ExceptionsPanel(exceptionsAdapter, mRuleParameterManager);

            JPanel inksPanel = new JPanel();
            inksPanel.setLayout(new BorderLayout());
            inksPanel.add(mFromInk, BorderLayout.LINE_START);
            inksPanel.add(mToInk, BorderLayout.LINE_END);
            inksPanel.setBorder(BorderFactory.createEmptyBorder(contentInsets.top, contentInsets.left, 0, contentInsets.right));

            mExceptions.setBorder(BorderFactory.createEmptyBorder(0, contentInsets.left, 0, contentInsets.right));

            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(TGC_TParameterSeparator.createGradientSeparator(), BorderLayout.PAGE_START);
            panel.add(mExceptions, BorderLayout.CENTER);
            panel.add(TGC_TParameterSeparator.createGradientSeparator(), BorderLayout.PAGE_END);

            JPanel content = new JPanel();
            content.setLayout(new BorderLayout());

            content.add(inksPanel, BorderLayout.PAGE_START);
            content.add(panel, BorderLayout.CENTER);

            setContent(content);

            // Loads every control and evaluates the rule conditions before pack, so the first size
            // fits only the rows that are visible.
            update();

            // Tested on the argument rather than mValue, which is never null at this point; a new
            // rule gets an Add caption on the confirm button.
            if (value == null) getYesButton().setText(Loc.translate("applications.caption.ADD"));

            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            // The packed size becomes the minimum size; packVertically may later lower only its
            // height.
            pack();
            setMinimumSize(getSize());
            // A null argument centres the dialog on the screen.
            setLocationRelativeTo(null);

            // Ink changes can show or hide rows, so they also repack the height; exception changes
            // only re-run the conditions, since the add and remove actions repack on their own.
            RuleOptionChangeHandler changeHandler = new RuleOptionChangeHandler(true);

            fromInkAdapter.addPropertyChangeListener(changeHandler);
            toInkAdapter.addPropertyChangeListener(changeHandler);

            changeHandler = new RuleOptionChangeHandler(false);
            exceptionsAdapter.addPropertyChangeListener(changeHandler);
        }

        private class RuleOptionChangeHandler implements PropertyChangeListener
        {
            private boolean mPackVertically;

            public RuleOptionChangeHandler(boolean packVertically)
            {
                mPackVertically = packVertically;
            }

            /**
             * Runs the dialog's conditions for every adapter change, then repacks only for
             * handlers created for the ink adapters.
             */
            public void propertyChange(PropertyChangeEvent evt)
            {
                mRuleParameterManager.update();

                if (mPackVertically) packVertically();
            }
        }

        private Hashtable<String, Object> getValue()
        {
            return mValue;
        }

        /**
         * Reloads both ink panels and the exception rows, then evaluates all conditions against
         * the loaded values.
         */
        private void update()
        {
            mFromInk.update();
            mToInk.update();
            mExceptions.update();

            mRuleParameterManager.update();
        }

        /**
         * One side of a rule: the ink type plus the details that apply to it, bound to an adapter
         * over the FromInk or ToInk table and titled with the caption passed in.
         */
        private class InkPanel extends JPanel
        {
            private TGC_TComboBox mType;
            private TGC_TComboBox mProcessInkType;
            private TGC_TComboBox mName;
            private TGC_TComboBox mPrintingMethod;
            private TGC_TFormattedTextField mMinimumDensity;
            private TGC_TCheckBox mPure;

            public InkPanel(TGF_IOptions model, String title)
            {
                setOpaque(false);

                Vector<String> values;
                String[] captions;

                // PrintingMethod is a Type value here but has no entry in sInkConstant2Loc,
                // because formatInk captions it separately.
                values = new Vector<>(Arrays.asList(new String[] { "AnyColor", "ProcessInk", "SpotInk",
                        "OpaqueInk", "PrintingMethod", "Image", "Gradient", "EmptyBackground", "RegistrationColor" }));
                captions = new String[] {
                  Loc.translate("t2k.power.choice.ANY_COLOR"),
                  Loc.translate("t2k.power.choice.PROCESS_INK"),
                  Loc.translate("t2k.power.choice.SPOT_INK"),
                  Loc.translate("t2k.power.choice.OPAQUE_INK"),
                  Loc.translate("t2k.power.choice.PRINTING_METHOD"),
                  Loc.translate("t2k.power.choice.IMAGE"),
                  Loc.translate("t2k.power.choice.GRADIENT"),
                  Loc.translate("t2k.power.choice.EMPTY_BACKGROUND"),
                  Loc.translate("t2k.power.choice.REGISTRATION_COLOR") };
                mType = new TGC_TComboBox(model, "Type", values, captions);

                values = new Vector<>(Arrays.asList(new String[] {
                    "Any", "Cyan", "Magenta", "Yellow", "Black" }));
                captions = new String[] {
                  Loc.translate("t2k.power.choice.ANY_PROCESS_INK"),
                  Loc.translate("t2k.power.choice.CYAN"),
                  Loc.translate("t2k.power.choice.MAGENTA"),
                  Loc.translate("t2k.power.choice.YELLOW"),
                  Loc.translate("t2k.power.choice.BLACK") };
                mProcessInkType = new TGC_TComboBox(model, "ProcessInkType", values, captions);

                // The only listed name is the any spot ink choice, but the combo is editable, so a
                // specific spot ink name can be typed and stored.
                values = new Vector<>(Arrays.asList(new String[] { "Any Spot Ink" }));
                captions = new String[] { Loc.translate("t2k.power.choice.ANY_SPOT_INK") };
                mName = new TGC_TComboBox(model, "Name", values, captions);
                mName.setEditable(true);
                mName.setLocalizedEditor(true);

                // Values and captions are the arrays read in initialize(), paired by index; the
                // combo is editable so an unlisted method can be typed, and formatInk then shows
                // the stored text.
                mPrintingMethod = new TGC_TComboBox(model, "PrintingMethod",
                        new Vector<>(Arrays.asList(mUnlocalizedPrintingMethods)),
                        mLocalizedPrintingMethods);
                mPrintingMethod.setEditable(true);
                mPrintingMethod.setLocalizedEditor(true);
                mMinimumDensity = new TGC_TFormattedTextField(model, "MinimalDensity");
                mMinimumDensity.setColumns(10);
                mMinimumDensity.setFormat(mPercentFormat);

                mPure = new TGC_TCheckBox(model,
                    Loc.translate("t2k.power.check.COLOR_MUST_BE_PURE"), "Pure");

                TGC_TParameterGroup g = new TGC_TParameterGroup();

                //
                // Minimum Density
                //

                TGC_TParameterBox minimumDensityContainer = new TGC_TParameterBox();
                // The density caption is a plain label inside the box, so label and field are
                // revealed and hidden together as one unit.
                minimumDensityContainer.add(new JLabel(Loc
                        .translate("t2k.power.caption.MINIMUM_DENSITY")));
                minimumDensityContainer.add(mMinimumDensity);

                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                add(new TGC_TParameterContainer(g, mType, title));
                add(new TGC_TParameterContainer(g, mProcessInkType));
                add(new TGC_TParameterContainer(g, mName));
                add(new TGC_TParameterContainer(g, mPrintingMethod));
                add(new TGC_TParameterContainer(g, minimumDensityContainer));
                add(new TGC_TParameterContainer(g, mPure));

                // Revealers
                TGC_IRevealer processInkTypeRevealer =
                        new TGC_TParameterRevealer(model, "Type", "ProcessInk");
                TGC_IRevealer spotInkNameRevealer =
                        new TGC_TParameterRevealer(model, "Type", "SpotInk");
                TGC_IRevealer printingMethodRevealer =
                        new TGC_TParameterRevealer(model, "Type", "PrintingMethod");
                TGC_IRevealer inksRevealer = processInkTypeRevealer.or(spotInkNameRevealer);

                mRuleParameterManager.addRevealer(mProcessInkType, processInkTypeRevealer);
                mRuleParameterManager.addRevealer(mName, spotInkNameRevealer);
                mRuleParameterManager.addRevealer(mPrintingMethod, printingMethodRevealer);
                mRuleParameterManager.addRevealer(minimumDensityContainer, inksRevealer);
                mRuleParameterManager.addRevealer(mPure, inksRevealer);
            }

            /**
             * Reloads every ink control from the adapter.
             */
            public void update()
            {
                mType.update();
                mProcessInkType.update();
                mName.update();
                mPrintingMethod.update();
                mMinimumDensity.update();
                mPure.update();
            }
        }
    }

    /**
     * Ordered list of exceptions for one rule. Each row pairs a combo choosing an option key with
     * an editor for that option's value, and each key may appear in one row only, so a row's combo
     * lists its own key plus the keys not in use.
     */
    private class ExceptionsPanel extends JPanel
    {
        private TGF_IOptions mModel;
        private ArrayList<ExceptionRow> mRows;

        /**
         * Thirteen option keys and their captions, paired by index; every key in ExceptionOrder
         * must be one of them.
         */
        private Vector<String> mChoicesModel;
        private String[] mChoicesLoc;
        private int mFixedChoiceWidth;

        private MyExceptionRowEditor mRowEditor;

        private TGC_TParameterManager mRuleParameterManager;

        public ExceptionsPanel(TGF_IOptions model, TGC_TParameterManager ruleParameterManager)
        {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            mModel = model;
            mRuleParameterManager = ruleParameterManager;

            mRows = new ArrayList<ExceptionRow>();

            mRowEditor = new MyExceptionRowEditor();

            mChoicesModel = new Vector<>(Arrays.asList(new String[] {
                "Trapping", "TrapDistance", "TrapColorIntensity", "Pullback",
                "PullbackDistance", "PullbackFillingMode", "ReverseTrapping",
                "TruncateTraps", "EndCaps", "TrapCorners", "DirectionMode",
                "HorizontalScale", "VerticalScale" }));
            mChoicesLoc = new String[] {
              Loc.translate("t2k.power.choice.TRAP"),
              Loc.translate("t2k.power.choice.TRAPPING_DISTANCE"),
              Loc.translate("t2k.power.choice.TRAP_COLOR_INTENSITY"),
              Loc.translate("t2k.power.choice.PULL_BACK"),
              Loc.translate("t2k.power.choice.PULL_BACK_DISTANCE"),
              Loc.translate("t2k.power.choice.PULLBACK_FILLING_MODE"),
              Loc.translate("t2k.power.choice.REVERSE"),
              Loc.translate("t2k.power.choice.TRUNCATE_TRAPS"),
              Loc.translate("t2k.power.choice.END_CAPS"),
              Loc.translate("t2k.power.choice.TRAP_CORNERS"),
              Loc.translate("t2k.power.choice.DIRECTION_MODE"),
              Loc.translate("t2k.power.choice.HORIZONTAL_SCALE"),
              Loc.translate("t2k.power.choice.VERTICAL_SCALE") };

            // A throwaway combo listing all choices measures the widest caption, so every row's
            // option combo gets that same width whatever subset of choices it lists.
            Hashtable<String, Object> dummy = new Hashtable<String, Object>(1);
            TGC_TOptionsAdapter dummyAdapter = new TGC_TOptionsAdapter(dummy);
            TGC_TComboBox dummyCombo =
                new TGC_TComboBox(dummyAdapter, "Dummy", mChoicesModel, mChoicesLoc);

            mFixedChoiceWidth = dummyCombo.getPreferredSize().width;
        }

        /**
         * Rebuilds every row from ExceptionOrder. Row i offers all choices minus those of the
         * other rows, e.g. with order [Trapping, EndCaps] row 0 offers everything but EndCaps and
         * row 1 everything but Trapping.
         */
        public void update()
        {
            // Existing rows and components are discarded; exception values live in the model and
            // are reloaded by the editors.
            removeAll();

            mRows.clear();

            // The cast requires ExceptionOrder to be a Vector of String keys, each one present in
            // mChoicesModel.
            Vector<String> myExceptionOrder = (Vector<String>) mModel.getOption("ExceptionOrder");

            for (int i = 0; i < myExceptionOrder.size(); i++)
            {
                String exception = myExceptionOrder.get(i);

                Vector<String> choicesModelLocal = new Vector<>(mChoicesModel);
                Vector<String> choicesLocLocal = new Vector<>(Arrays.asList(mChoicesLoc));

                for (int j = 0; j < myExceptionOrder.size(); j++)
                {
                    if (i != j)
                    {
                        int index = choicesModelLocal.indexOf(myExceptionOrder.get(j));
                        choicesModelLocal.remove(index);
                        choicesLocLocal.remove(index);
                    }
                }

                ExceptionRow row =
                    new ExceptionRow(choicesModelLocal, choicesLocLocal.toArray(new String[choicesLocLocal.size()]), mFixedChoiceWidth);
                // The editor is set before the selection because the row's Option listener builds
                // the value editor only when an editor is present.
                row.setEditor(mRowEditor);
                row.setSelectedOption(exception);
                row.mOptionCombo.setAllowPublicParameterSupport(false);
                row.addOptionChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        // Only a switch from one option to another is handled; the first selection
                        // made by setSelectedOption has a null old value and is skipped.
                        if (evt.getOldValue() == null || evt.getNewValue() == null) return;

                        // Writes the current row selections back as ExceptionOrder without
                        // clearing values, then narrows each row's choices again, so the newly
                        // chosen key disappears from the other rows and the released key
                        // reappears.
                        launch(false);

                        Vector<String> myExceptionOrderLocal = (Vector<String>) mModel.getOption("ExceptionOrder");

                        for (int i = 0; i < mRows.size(); i++)
                        {
                            ExceptionRow row = mRows.get(i);

                            Vector<String> choicesModelLocal = new Vector<>(mChoicesModel);
                            Vector<String> choicesLocLocal = new Vector<>(Arrays.asList(mChoicesLoc));

                            for (int j = 0; j < myExceptionOrderLocal.size(); j++)
                            {
                                String option = myExceptionOrderLocal.get(j);
                                // Keys chosen by other rows are removed; the row's own key stays
                                // so its combo can still show its selection.
                                if (!option.equals(row.getSelectedOption()))
                                {
                                    int index = choicesModelLocal.indexOf(option);
                                    choicesModelLocal.remove(index);
                                    choicesLocLocal.remove(index);
                                }
                            }

                            row.setChoices(choicesModelLocal,
                                choicesLocLocal.toArray(new String[choicesLocLocal.size()]));
                        }
                    }
                });

                // Prepare buttons
                JPanel panel = new JPanel();
                panel.setOpaque(false);
                panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

                // Add button
                JButton button;
                // Platform-dependent icon buttons; the remove button is placed before the add
                // button with a 3 pixel gap.
                if (BG_TSystem.MAC_OS_X)
                    button = new BG_TRoundRectCircularButton(BG_TImageIcon.LoadImageFor("mac_plus"));
                else
                    button =
                        new BG_TSquareGradientButton(BG_TImageIcon.LoadImageFor("scope_button_add"));
                button.addActionListener(new AddAction(row));
                // Add is disabled once every choice is in use, e.g. 13 rows for 13 choices; remove
                // is disabled on a single row, so the list never becomes empty.
                if (myExceptionOrder.size() == mChoicesModel.size()) button.setEnabled(false);

                // Remove button
                JButton button2;
                if (BG_TSystem.MAC_OS_X)
                    button2 = new BG_TRoundRectCircularButton(BG_TImageIcon.LoadImageFor("mac_min"));
                else
                    button2 =
                        new BG_TSquareGradientButton(BG_TImageIcon.LoadImageFor("scope_button_remove"));
                button2.addActionListener(new RemoveAction(row));
                if (myExceptionOrder.size() == 1) button2.setEnabled(false);

                panel.add(button2);
                panel.add(Box.createHorizontalStrut(3));
                panel.add(button);

                // Prepare row panel
                JPanel rowPanel = new JPanel();
                rowPanel.setOpaque(false);
                // The row fills the centre and the buttons keep their size at the line end, with a
                // 2 pixel gap below each row.
                rowPanel.setLayout(new BG_TPackedBorderLayout(false, true));
                rowPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
                rowPanel.add(row, BorderLayout.CENTER);
                rowPanel.add(panel, BorderLayout.LINE_END);

                add(rowPanel);

                // mRows follows ExceptionOrder's order, which launch relies on when it writes the
                // order back.
                mRows.add(row);
            }

            // Glue takes the leftover height so rows stay packed at the top.
            add(Box.createVerticalGlue());

            // Revalidation is needed because components were removed and added after the panel was
            // shown.
            revalidate();
        }

        /**
         * Called when the dialog is confirmed: stores the order and clears values of options no
         * longer listed.
         */
        public void launch()
        {
            launch(true);
        }

        /**
         * Rebuilds ExceptionOrder from the rows in display order. With clear set, each choice
         * missing from the order and its extra options are set to null, which removes them from
         * the table; e.g. dropping the TrapCorners row removes both TrapCorners and MiterLimit.
         */
        private void launch(boolean clear)
        {
            Vector<String> exceptionOrder = new Vector<String>(mRows.size());

            // Collect the selected option of each row
            for (ExceptionRow row : mRows)
                exceptionOrder.add(row.getSelectedOption());

            // Set exception order
            mModel.setOption("ExceptionOrder", exceptionOrder);

            // Clear previously set options
            if (clear)
            {
                for (String option : mChoicesModel)
                {
                    if (!exceptionOrder.contains(option))
                    {
                        mModel.setOption(option, null);

                        String[] extraOptions = mRowEditor.getExtraOptions(option);
                        if (extraOptions != null)
                        {
                            for (String extra : extraOptions)
                                mModel.setOption(extra, null);
                        }
                    }
                }
            }
        }

        /**
         * Inserts the first unused choice, in mChoicesModel order, just after this row; e.g. with
         * order [Trapping] clicking add gives [Trapping, TrapDistance]. It then rebuilds the rows
         * and repacks the dialog height.
         */
        private class AddAction extends AbstractAction
        {
            private ExceptionRow mRow;

            public AddAction(ExceptionRow row)
            {
                mRow = row;
            }

            public void actionPerformed(ActionEvent e)
            {
                // Syncs ExceptionOrder with the rows first; the vector read back is the one just
                // stored, so the insertion below changes the model's order in place.
                launch(false);

                Vector<String> exceptionOrder = (Vector<String>) mModel.getOption("ExceptionOrder");

                String firstValue = null;
                for (String option : mChoicesModel)
                {
                    if (!exceptionOrder.contains(option))
                    {
                        firstValue = option;
                        break;
                    }
                }

                // No unused choice remains; the add button is normally disabled in that state.
                if (firstValue == null) return;

                int index = exceptionOrder.indexOf(mRow.getSelectedOption());

                // The row's key is missing from the order, so nothing is inserted.
                if (index < 0) return;

                exceptionOrder.add(index + 1, firstValue);

                update();

                Window window = SwingUtilities.getWindowAncestor(ExceptionsPanel.this);
                if (window instanceof RuleDialog) ((RuleDialog)window).packVertically();
            }
        }

        /**
         * Removes this row's key from the order and rebuilds the rows; the key's value stays in
         * the table until launch(true) clears it on confirm.
         */
        private class RemoveAction extends AbstractAction
        {
            private ExceptionRow mRow;

            public RemoveAction(ExceptionRow row)
            {
                mRow = row;
            }

            public void actionPerformed(ActionEvent e)
            {
                launch(false);

                Vector<String> myExceptionOrder = (Vector<String>) mModel.getOption("ExceptionOrder");

                // The last row is never removed, matching the disabled remove button.
                if (myExceptionOrder.size() == 1) return;

                myExceptionOrder.remove(mRow.getSelectedOption());

                update();

                Window window = SwingUtilities.getWindowAncestor(ExceptionsPanel.this);
                if (window instanceof RuleDialog) ((RuleDialog)window).packVertically();
            }
        }

        /**
         * Builds the value editor for an exception key, first storing a default when the key has
         * no value, so a new row always carries a value. Unknown keys return null, which leaves
         * the row's editor area unchanged.
         */
        private class MyExceptionRowEditor implements ExceptionRowEditor
        {
            private TGC_TComboBox mTrapCorners;
            private TGC_TFormattedTextField mMiterLimit;
            private TGC_TParameterBox mTrapCornersBox = null;

            public Component getExceptionRowEditorComponent(String object)
            {
                if ("Trapping".equals(object))
                {
                    // Trapping defaults to Automatic, with Force and NotAllowed captioned through
                    // the rule trap direction keys.
                    if (mModel.getOption(object) == null) mModel.setOption(object, "Automatic");
                    Vector<String> values = new Vector<>(Arrays.asList(new String[] {
                        "Automatic", "Force", "NotAllowed" }));
                    String[] captions = new String[] {
                      Loc.translate("t2k.power.choice.AUTOMATIC"),
                      Loc.translate("t2k.power.choice.rule.trapdir.FORCE"),
                      Loc.translate("t2k.power.choice.rule.trapdir.NOT_ALLOWED") };
                    TGC_TComboBox ret = new TGC_TComboBox(mModel, object, values, captions);
                    ret.update();
                    return ret;
                }
                else if ("TrapDistance".equals(object) || "PullbackDistance".equals(object))
                {
                    // Distance exceptions default to 0.2 stored as a String, unlike the numeric
                    // defaults, and use a template field sharing mTemplateModel and the smart
                    // distance format.
                    if (mModel.getOption(object) == null)
                        mModel.setOption(object, String.valueOf(0.2));
                    TGC_TFormattedTemplateTextField ret = new TGC_TFormattedTemplateTextField(mModel, object, mTemplateModel);
                    ret.setColumns(10);
                    ret.setFormat(mSmartDistanceFormat);
                    ret.update();
                    return ret;
                }
                else if ("TrapColorIntensity".equals(object))
                {
                    // The default 1 shows as 100 percent in the 0 to 1 percent format.
                    if (mModel.getOption(object) == null) mModel.setOption(object, 1d);
                    TGC_TFormattedTextField ret = createTrapColorIntensityField(mModel);
                    ret.update();
                    return ret;
                }
                else if ("Pullback".equals(object))
                {
                    if (mModel.getOption(object) == null) mModel.setOption(object, "Automatic");
                    Vector<String> values = new Vector<>(Arrays.asList(new String[] {
                        "Automatic", "Force", "NotAllowed" }));
                    String[] captions = new String[] {
                      Loc.translate("t2k.power.choice.AUTOMATIC"),
                      Loc.translate("t2k.power.choice.ALWAYS_PULL_BACK"),
                      Loc.translate("t2k.power.choice.DO_NOT_PULL_BACK") };
                    TGC_TComboBox ret = new TGC_TComboBox(mModel, object, values, captions);
                    ret.update();
                    return ret;
                }
                else if ("ReverseTrapping".equals(object))
                {
                    if (mModel.getOption(object) == null) mModel.setOption(object, "Automatic");
                    Vector<String> values = new Vector<>(Arrays.asList(new String[] {
                        "Automatic", "Force", "NotAllowed" }));
                    String[] captions = new String[] {
                      Loc.translate("t2k.power.choice.AUTOMATIC"),
                      Loc.translate("t2k.power.choice.ALWAYS_TRAP_REVERSED"),
                      Loc.translate("t2k.power.choice.DO_NOT_TRAP_REVERSED") };
                    TGC_TComboBox ret = new TGC_TComboBox(mModel, object, values, captions);
                    ret.update();
                    return ret;
                }
                else if ("TruncateTraps".equals(object))
                {
                    // TruncateTraps defaults to OnCenter and reuses the tab's factory, bound to
                    // the rule's exceptions adapter instead of the main model.
                    if (mModel.getOption(object) == null) mModel.setOption(object, "OnCenter");
                    TGC_TComboBox ret = createTruncateTrapsCombo(mModel);
                    ret.update();
                    return ret;
                }
                else if ("EndCaps".equals(object))
                {
                    // EndCaps defaults to Tangential, which is captioned as object dependent.
                    if (mModel.getOption(object) == null) mModel.setOption(object, "Tangential");
                    TGC_TComboBox ret = createEndCapsCombo(mModel);
                    ret.update();
                    return ret;
                }
                else if ("TrapCorners".equals(object))
                {
                    // TrapCorners also defaults MiterLimit to 4.0 because both keys share one
                    // editor box.
                    if (mModel.getOption(object) == null) mModel.setOption(object, "Rounded");
                    if (mModel.getOption("MiterLimit") == null) mModel.setOption("MiterLimit", 4.0);

                    // The box is built once and reused, so its revealer is registered with the
                    // dialog's manager only once however often rows are rebuilt; adding it to a
                    // new row's placeholder moves it there.
                    if (mTrapCornersBox == null)
                    {
                        mTrapCorners = createTrapCornersCombo(mModel);
                        mMiterLimit = createMiterLimitField(mModel);
                        // When the miter field gets a new parent, the window is validated so the
                        // reused box lays out correctly in its new row.
                        mMiterLimit.addAncestorListener(new AncestorListener() {
                            public void ancestorRemoved(AncestorEvent event)
                            {
                            }

                            public void ancestorMoved(AncestorEvent event)
                            {
                            }

                            public void ancestorAdded(AncestorEvent event)
                            {
                                if (mMiterLimit == event.getSource())
                                {
                                    Window window =
                                        SwingUtilities.getWindowAncestor(ExceptionsPanel.this);
                                    if (null != window) window.validate();
                                }
                            }
                        });

                        mTrapCornersBox = new TGC_TParameterBox();
                        mTrapCornersBox.add(mTrapCorners);
                        mTrapCornersBox.add(mMiterLimit);

                        mRuleParameterManager.addRevealer(mMiterLimit, new TGC_TParameterRevealer(
                                mModel, "TrapCorners", "Mitered"));
                    }

                    // Both controls are reloaded because the reused box may show values from
                    // before the rows were rebuilt.
                    mTrapCorners.update();
                    mMiterLimit.update();

                    // Re-evaluates conditions so the miter field's visibility matches the current
                    // TrapCorners value at once.
                    mRuleParameterManager.update();

                    return mTrapCornersBox;
                }
                else if ("PullbackFillingMode".equals(object))
                {
                    // PullbackFillingMode defaults to Normal, with Sharpen as the only other
                    // value.
                    if (mModel.getOption(object) == null) mModel.setOption(object, "Normal");
                    Vector<String> values = new Vector<>(Arrays.asList(new String[] {
                        "Normal", "Sharpen" }));
                    String[] captions = new String[] {
                      Loc.translate("t2k.power.choice.NORMAL"),
                      Loc.translate("t2k.power.choice.SHARPEN")     };
                    TGC_TComboBox ret = new TGC_TComboBox(mModel, object, values, captions);
                    ret.update();
                    return ret;
                }
                else if ("DirectionMode".equals(object))
                {
                    // DirectionMode defaults to Normal, with Bidirectional as the only other
                    // value.
                    if (mModel.getOption(object) == null) mModel.setOption(object, "Normal");
                    Vector<String> values = new Vector<>(Arrays.asList(new String[] {
                        "Normal", "Bidirectional" }));
                    String[] captions = new String[] {
                      Loc.translate("t2k.power.choice.NORMAL"),
                      Loc.translate("t2k.power.choice.BIDIRECTIONAL")     };
                    TGC_TComboBox ret = new TGC_TComboBox(mModel, object, values, captions);
                    ret.update();
                    return ret;
                }
                else if ("HorizontalScale".equals(object) || "VerticalScale".equals(object))
                {
                    // Scales default to 1, shown as 100 percent, and use a percent clone with no
                    // upper limit, so values above 100 percent are accepted.
                    if (mModel.getOption(object) == null) mModel.setOption(object, 1d);
                    TGC_TFormattedTextField ret = new TGC_TFormattedTextField(mModel, object);
                    ret.setColumns(10);
                    BG_TMeasureFormatAdapter format = mPercentFormat.clone();
                    format.setMaximumValue(Double.MAX_VALUE);
                    ret.setFormat(format);
                    ret.update();
                    return ret;
                }

                return null;
            }

            /**
             * Distance editors fill the remaining width of the row; every other editor keeps its
             * preferred width at the leading edge.
             */
            public boolean isStretch(String object)
            {
                return "TrapDistance".equals(object) || "PullbackDistance".equals(object);
            }

            /**
             * Get all options that can be set by the editor, but not directly part
             * of the list. This is used to delete the overridden options.
             *
             * @param object
             *            the key object in the <code>ExceptionOrder</code> option
             *
             * @return the extra options to be deleted or <code>null</code>
             */
            public String[] getExtraOptions(String object)
            {
                // Only TrapCorners owns an extra key, MiterLimit, which launch(true) removes
                // together with it.
                if ("TrapCorners".equals(object))
                    return new String[] { "MiterLimit" };
                else
                    return null;
            }
        }
    }

    /**
     * Supplies value editors to ExceptionRow: a component for an option key, or null when none
     * exists, and whether that component should stretch.
     */
    private static interface ExceptionRowEditor
    {
        Component getExceptionRowEditorComponent(String object);
        boolean isStretch(String object);
    }

    /**
     * One exception row: an option combo backed by its own single-key adapter, and a placeholder
     * holding the value editor for the chosen option, replaced whenever Option changes.
     */
    private static class ExceptionRow extends JPanel
    {
        private TGC_TOptionsAdapter mOptionAdapter;
        private TGC_TComboBox mOptionCombo;
        private JPanel mPlaceholder;

        private ExceptionRowEditor mEditor = null;

        public ExceptionRow(Vector<String> choicesModel, String[] choicesLoc, int fixedChoiceWidth)
        {
            setOpaque(false);

            Hashtable<String, Object> options = new Hashtable<String, Object>(1);
            mOptionAdapter = new TGC_TOptionsAdapter(options);
            mOptionCombo = new TGC_TComboBox(mOptionAdapter, "Option", choicesModel, choicesLoc);
            mPlaceholder = new JPanel(new BorderLayout());
            mPlaceholder.setOpaque(false);

            setLayout(new BorderLayout(2, 0));

            // A positive width wraps the combo in a fixed-width box so every row's combo lines up;
            // zero or less keeps the combo's own width.
            if (fixedChoiceWidth > 0)
                add(new FixedWidthBox(mOptionCombo, fixedChoiceWidth, true), BorderLayout.LINE_START);
            else
                add(mOptionCombo, BorderLayout.LINE_START);

            add(mPlaceholder, BorderLayout.CENTER);

            mOptionAdapter.addPropertyChangeListener("Option", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Without an editor the placeholder stays empty; ExceptionsPanel sets the
                    // editor before the first selection.
                    if (mEditor == null) return;

                    String option = (String)evt.getNewValue();
                    Component component = mEditor.getExceptionRowEditorComponent(option);
                    if (component == null) return;

                    // The previous editor is removed only after a new component exists, so an
                    // unknown option keeps the old editor.
                    mPlaceholder.removeAll();

                    if (mEditor.isStretch(option))
                        mPlaceholder.add(component, BorderLayout.CENTER);
                    else
                        mPlaceholder.add(component, BorderLayout.LINE_START);

                    // The row is revalidated for the new editor and its parent repainted as well.
                    revalidate();
                    if (getParent() != null) getParent().repaint();
                }
            });
        }

        public void setEditor(ExceptionRowEditor editor)
        {
            mEditor = editor;
        }

        /**
         * Setting the option fires the listener above, which installs the matching editor, and
         * then the combo reloads to show the selection.
         */
        public void setSelectedOption(String option)
        {
            mOptionAdapter.setOption("Option", option);
            mOptionCombo.update();
        }

        public String getSelectedOption()
        {
            return (String)mOptionAdapter.getOption("Option");
        }

        public void addOptionChangeListener(PropertyChangeListener listener)
        {
            mOptionAdapter.addPropertyChangeListener("Option", listener);
        }

        /**
         * Replaces the combo's choices and reloads its selection from the adapter, which still
         * holds the same key.
         */
        public void setChoices(Vector<String> choicesModel, String[] strings)
        {
            mOptionCombo.SetChoices(choicesModel, strings);
            mOptionCombo.update();
        }
    }

    /**
     * Panel that reports a fixed width for its minimum and preferred sizes whatever its child asks
     * for, used to line up check boxes and option combos in columns.
     */
    private static class FixedWidthBox extends JPanel implements BG_IInsetable
    {
        private int mWidth;

        public FixedWidthBox(Component component, int width)
        {
            this(component, width, false);
        }

        public FixedWidthBox(Component view, int width, boolean center)
        {
            super(new BorderLayout());
            setOpaque(false);

            mWidth = width;

            // With center set the child stretches to the box width; otherwise it keeps its own
            // width at the leading edge.
            if (center)
                add(view, BorderLayout.CENTER);
            else
                add(view, BorderLayout.LINE_START);
        }

        public Dimension getMinimumSize()
        {
            Dimension size = super.getMinimumSize();

            size.width = mWidth;

            return size;
        }

        public Dimension getPreferredSize()
        {
            Dimension size = super.getPreferredSize();

            size.width = mWidth;

            return size;
        }

        /**
         * The maximum size is the superclass's preferred size, without the width override applied
         * above.
         */
        public Dimension getMaximumSize()
        {
            Dimension size = super.getPreferredSize();
            return size;
        }

        /**
         * Passes on the margin insets of the wrapped child when it is BG_IInsetable; an empty box
         * or a child of another type gives null.
         */
        public Insets getInsetableMarginInsets()
        {
            Component[] components = getComponents();

            if (components.length == 0) return null;

            Component component = components[0];

            if (component instanceof BG_IInsetable)
                return ((BG_IInsetable)component).getInsetableMarginInsets();
            else
                return null;
        }
    }

    /**
     * TGF_IOptions over a plain Hashtable, used for the rule sub-tables and each row's option
     * state; writes go straight into the wrapped table and fire a property change for the key. It
     * provides no public parameters model.
     */
    private static class TGC_TOptionsAdapter implements TGF_IOptions
    {
        private Hashtable<String, Object> mOptions;
        private PropertyChangeSupport mPropertyChangeSupport;

        public TGC_TOptionsAdapter(Hashtable<String, Object> options)
        {
            mOptions = options;
            mPropertyChangeSupport = new PropertyChangeSupport(this);
        }

        public Object getOption(String key)
        {
            return mOptions.get(key);
        }

        public Object setOption(String key, Object value)
        {
            Object oldOption;

            // Hashtable rejects null values, so null means remove the key, and the event then
            // reports the removed value as old.
            if (value == null)
                oldOption = mOptions.remove(key);
            else
                oldOption = mOptions.put(key, value);

            // PropertyChangeSupport skips the event when old and new values are equal and not
            // null, so writing the same value again notifies no listener.
            mPropertyChangeSupport.firePropertyChange(key, oldOption, value);

            // Returns the value just written, not the previous one.
            return value;
        }

        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            return null;
        }

        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
            mPropertyChangeSupport.addPropertyChangeListener(listener);
        }

        public void addPropertyChangeListener(String property, PropertyChangeListener listener)
        {
            mPropertyChangeSupport.addPropertyChangeListener(property, listener);
        }
    }

    /**
     * Renders a rule table as the from ink text, the translated TO word, and the to ink text, for
     * the rules list.
     */
    private class RuleFormatter implements BG_IFormatter<Object>
    {
        private BG_IFormatter<Object> mPercentFormatter;

        public RuleFormatter(BG_IFormatter<Object> percentFormatter)
        {
            mPercentFormatter = percentFormatter;
        }

        public String getString(Object value)
        {
            // Anything that is not a Hashtable renders as an empty string.
            if (!(value instanceof Hashtable)) return "";

            Hashtable<Object, Object> ruleMap = (Hashtable<Object, Object>)value;

            Hashtable<?, ?> fromInk = (Hashtable<?, ?>)ruleMap.get("FromInk");
            Hashtable<?, ?> toInk = (Hashtable<?, ?>)ruleMap.get("ToInk");

            return formatInk(fromInk) + " " + Loc.translate("t2k.power.TO") + " "
                    + formatInk(toInk);
        }

        /**
         * For process and spot inks builds a prefix of density and purity, then appends the ink
         * caption; e.g. a ProcessInk with ProcessInkType Cyan, MinimalDensity 0.5 and Pure true
         * gives the formatted 0.5, a space, the pure caption, a space and the cyan caption.
         */
        private String formatInk(Hashtable<?, ?> ink)
        {
            String ret = "";
            String type = (String)ink.get("Type");
            if ("ProcessInk".equals(type) || "SpotInk".equals(type))
            {
                Object dens = ink.get("MinimalDensity");
                // A density equal to Double 0.0 is left out, as is a missing one.
                if (dens != null && !Double.valueOf(0d).equals(dens))
                    ret = mPercentFormatter.getString(dens);

                Object pure = ink.get("Pure");
                if (Boolean.TRUE.equals(pure))
                {
                    if (!ret.isEmpty()) ret += " ";

                    ret += Loc.translate("t2k.power.PURE");
                }
            }

            // A separating space is added only when a prefix exists.
            if (!ret.isEmpty()) ret += " ";

            if ("ProcessInk".equals(type))
            {
                String processInkType = (String)ink.get("ProcessInkType");
                // The process ink type is captioned through sInkConstant2Loc.
                if (processInkType != null) ret += sInkConstant2Loc.get(processInkType);
            }
            else if ("SpotInk".equals(type))
            {
                String name = (String)ink.get("Name");

                // The default name is translated through the map; a typed name is shown as stored.
                if ("Any Spot Ink".equals(name))
                {
                    ret += sInkConstant2Loc.get(name);
                }
                else
                {
                    if (name != null) ret += name;
                }
            }
            else if ("PrintingMethod".equals(type))
            {
                String printingMethod = (String)ink.get("PrintingMethod");

                // Printing methods show the printing method caption followed by the method's
                // localized name.
                ret += Loc.translate("t2k.power.choice.PRINTING_METHOD");

                if (printingMethod != null)
                {
                    // Methods missing from the map, such as typed ones, fall back to the stored
                    // value.
                    String printingMethodDisplay = mPrintingMethods.get(printingMethod);

                    if (printingMethodDisplay == null)
                        printingMethodDisplay = printingMethod;

                    ret += " " + printingMethodDisplay;
                }
            }
            else if (type != null)
            {
                // Every other type is captioned through sInkConstant2Loc, replacing ret, which
                // holds no prefix for these types.
                ret = sInkConstant2Loc.get(type);
            }

            return ret;
        }
    }

}
