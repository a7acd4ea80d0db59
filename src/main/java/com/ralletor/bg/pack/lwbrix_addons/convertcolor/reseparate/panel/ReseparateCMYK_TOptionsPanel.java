/*
 * Builds a lazily created Swing options panel whose widgets each read and write one string-keyed
 * option of a ReseparateCMYK_TOptionsModel, covering two actions (color space conversion and
 * reseparation) and their settings. The first call to update() builds every widget, arranges them
 * top to bottom, and registers show/lock conditions with a parameter manager. Later calls push the
 * model's current values back into the widgets. An option-change listener keeps dependent options
 * consistent, refreshes the rendering-intent choices and the source profile label, and
 * re-evaluates the conditions. A separate modal dialog edits six pure-color options through a
 * transactional adapter. It commits those edits on Yes and rolls them back otherwise.
 */
package com.ralletor.bg.pack.lwbrix_addons.convertcolor.reseparate.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessDataProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_IRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TTransactionalOptionsAdapter;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The superclass holds the options model, and every widget here is bound to getModel() by an
 * option key. Widgets do not exist until the first update(), so no member may touch them before
 * that call.
 */
public class ReseparateCMYK_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * These strings are the option names stored in the model. Changing one changes which entry the
     * bound widget, the revealers and the change handler all read and write.
     */
    private static final String CONVERT_COLOR_SPACE_KEY = "CONVERT_COLOR_SPACE";

    /**
     * These are the stored values of the USE_ICC_DEVICE_LINK combo. The revealers and the change
     * handler compare that option against the literals "0" and "1", so these values must stay "0"
     * and "1".
     */
    private static final String SOURCE_AND_DESTINATION_PROFILES_OPTION  = "0";
    private static final String ICC_DEVICE_LINK_OPTION                  = "1";
    private static final String USE_ICC_DEVICE_LINK_KEY                 = "USE_ICC_DEVICE_LINK";
    private static final String ICC_DEVICE_LINK_KEY                     = "ICC_DEVICE_LINK";

    private static final String SOURCE_CMYK_PROFILE_KEY         = "SOURCE_CMYK_PROFILE";
    private static final String USE_DOCUMENT_PROFILE_KEY        = "USE_DOCUMENT_PROFILE";
    private static final String DESTINATION_CMYK_PROFILE_KEY    = "DESTINATION_CMYK_PROFILE";
    private static final String RENDERING_INTENT_KEY            = "RENDERING_INTENT";
    private static final String RESEPARATE_KEY                  = "RESEPARATE";
    private static final String BLACKPOINTCOMPENSATION_KEY      = "BLACKPOINTCOMPENSATION";
    private static final String PURPOSE_KEY                     = "PURPOSE";
    private static final String TOTAL_INK_KEY                   = "TOTAL_INK";
    private static final String START_K_KEY                     = "START_K";
    private static final String MAXIMUM_K_KEY                   = "MAXIMUM_K";
    /**
     * update() writes "0.5" under this key whenever the model has no value for it.
     */
    private static final String RANGE_KEY                       = "RANGE_V2";
    private static final String KEEP_REGISTRATION_COLOR_KEY     = "KEEP_REGISTRATION_COLOR";
    private static final String FLATTEN_DOCUMENT_KEY            = "FLATTEN_DOCUMENT";
    private static final String IMAGES_OR_LINEWORK_KEY          = "IMAGES_OR_LINEWORK";
   
    /**
     * These are the stored keys of the purpose combo. Each display label is looked up as
     * "reseparate." plus the key, so keys and localization entries must stay in step.
     */
    private static final String INK_SAVING                  = "INK_SAVING";
    private static final String GCR                         = "GCR";
    private static final String UCR                         = "UCR";
   
    /**
     * These are the stored keys of the apply-on combo. Their labels are built the same way as the
     * purpose labels, "reseparate." plus the key.
     */
    private static final String IMAGES_AND_LINEWORK = "IMAGES_AND_LINEWORK";
    private static final String LINEWORK_ONLY       = "LINEWORK_ONLY";
    private static final String IMAGES_ONLY         = "IMAGES_ONLY";

    /**
     * These six pure-color options are written only through the transactional adapter in
     * PureColorsPanel, which fills in "NO" for any that are missing.
     */
    private static final String CYAN_KEY    = "PURE_COLORS_CYAN";
    private static final String MAGENTA_KEY = "PURE_COLORS_MAGENTA";
    private static final String YELLOW_KEY  = "PURE_COLORS_YELLOW";
    private static final String RED_KEY     = "PURE_COLORS_RED";
    private static final String GREEN_KEY   = "PURE_COLORS_GREEN";
    private static final String BLUE_KEY    = "PURE_COLORS_BLUE";

    /**
     * Runs once when the class is loaded, before any instance exists, so every Loc.translate call
     * below can find the "reseparate" entries.
     */
    static
    {
        Loc.addDatabase("reseparate");
    }

    /**
     * Makes update() call initialize() only on its first call. The flag is set after initialize()
     * returns, so an exception thrown inside it leaves the flag false.
     */
    private boolean         mInitialized = false;

    /**
     * Built from the model's template names. Its GetTName() result is handed to every smart combo
     * and to the ICC device-link selector.
     */
    private SN_TModel mTemplateModel;
    
    /**
     * Created on first use by getTransactionalModel() and reused after that. The dialog's
     * begin/commit/rollback and the pure-color combos therefore act on the same adapter.
     */
    private TGF_TTransactionalOptionsAdapter mTransactionalModel;
    /**
     * One Fraction unit type shared by the four percentage text fields.
     */
    private AT_TUnitType    mPercentType;

    private TGC_TCheckBox mConvertColorSpace;
    private TGC_TCheckBox mReseparate;
    private TGC_TCheckBox mUseBlackPointCompensation;
    private TGC_TSmartCombo mUseIccDeviceLink;
    private TGC_TSmartDestinationSelector mIccDeviceLinkBrowser;
    private TGC_TSmartCombo mSourceCMYKProfile;
    private TGC_TCheckBox mUseDocumentProfile;
    private TGC_TSmartCombo mDestinationCMYKProfile;
    private TGC_TSmartCombo mRenderingIntent;
    /**
     * A single provider instance whose type is switched by updateRenderingIntents() before the
     * rendering-intent combo reloads its choices.
     */
    private RenderingIntentsProvider    mRenderingIntentsProvider;
    private BG_TButton mPureColorsButton;
    private TGC_TSmartCombo mPurpose;
    private TGC_TFormattedTemplateTextField mTotalInk;
    private TGC_TFormattedTemplateTextField mStartK;
    private TGC_TFormattedTemplateTextField mMaximumK;
    private TGC_TFormattedTemplateTextField mRange;
    private TGC_TCheckBox mKeepRegistrationColor;
    private TGC_TCheckBox mFlattenDocument;
    private TGC_TSmartCombo mImagesOrLinework;

    private TGC_TParameterContainer mSourceCMYKProfileContainer;
    private PureColorsPanel     mPureColorsPanel;
    /**
     * Holds every revealer and locker registered in initialize(). Its update() evaluates them
     * against the current option values.
     */
    private TGC_TParameterManager mParameterManager =
        new TGC_TParameterManager();

    /**
     * Only creates the model. All UI construction waits for the first update().
     */
    public ReseparateCMYK_TOptionsPanel()
        throws Exception
    {
        super( new ReseparateCMYK_TOptionsModel() );
    }

    /**
     * On the first call this builds the UI. The order matters: initialize() must come first
     * because every later line uses its widgets, and the RANGE default is written before
     * mRange.update() so the field shows it.
     */
    public void update()
    {
        if ( !mInitialized )
        {
            initialize();
            
            // Setting the flag here means an exception thrown by initialize() leaves it unset, so
            // the next update() runs initialize() again.
            mInitialized = true;

            // The selector exists only after initialize(), so the template name is passed here
            // rather than in its construction.
            mIccDeviceLinkBrowser.setTemplate( mTemplateModel.GetTName() );
        }

        // Only a null value is replaced, so any stored value, including one a user typed,
        // survives. On a fresh model this stores "0.5" before the range field is refreshed.
        if ( getModel().getOption( RANGE_KEY ) == null )
            getModel().setOption( RANGE_KEY, "0.5" );
        
        // This updates the rendering intents combo box based on the destination
        // profile.
        updateRenderingIntents();
        // Needs mSourceCMYKProfileContainer, which initialize() creates, so it must stay after the
        // initialization block.
        updateSourceCMYKProfileLabel();

        // Each widget copies its option's current value out of the model. updateRenderingIntents()
        // above has already rebuilt the intent list, so mRenderingIntent can match the stored
        // value against fresh choices.
        mConvertColorSpace.update();
        mReseparate.update();
        mUseBlackPointCompensation.update();
        mUseIccDeviceLink.update();
        mIccDeviceLinkBrowser.update();
        mSourceCMYKProfile.update();
        mUseDocumentProfile.update();
        mDestinationCMYKProfile.update();
        mRenderingIntent.update();
        mPurpose.update();
        mRange.update();
        mTotalInk.update();
        mStartK.update();
        mMaximumK.update();
        mKeepRegistrationColor.update();
        mFlattenDocument.update();
        mImagesOrLinework.update();
        // Runs after every widget is refreshed, so the show/lock conditions are evaluated against
        // the final option values.
        mParameterManager.update();
    }

    /**
     * Always reports true.
     */
    public boolean isPackable()
    {
        return true;
    }

    /**
     * Called once from update(). It creates every widget bound to getModel(), wraps each one in a
     * labelled container of a single shared group, and adds the containers in display order. It
     * then registers the conditions and, last, the option-change listener.
     */
    private void initialize()
    {
        this.setOpaque( false );
        
        this.setBorder
        ( 
            BG_TBorderFactory.createDefaultTitledBorder( null )
        );
        
        mPercentType = new AT_TUnitType
        (
            AT_TUnitType.Unit.Fraction,
            true 
        );

        mTemplateModel = new SN_TModel
        ( 
        	getModel().getTemplateNames()
        );
        
        mRenderingIntentsProvider = new RenderingIntentsProvider();

        // One provider, backed by the CMS server, supplies the choices for both the source and the
        // destination profile combos.
        TGC_TProcessDataProvider processDataProvider =
            new TGC_TProcessDataProvider( Finder.getCMSServer() );

        mConvertColorSpace = new TGC_TCheckBox
        (
            getModel(),
            Loc.translate( "reseparate.checkbox.CONVERT_COLOR_SPACE" ),
            CONVERT_COLOR_SPACE_KEY
        );
        // These checkboxes store "0" and "1" strings instead of booleans. Every revealer, locker
        // and "1".equals check in this class compares against those strings.
        mConvertColorSpace.setUseStringValues
        (
            new String[]{ "0", "1" }
        );

        mReseparate = new TGC_TCheckBox
        (
            getModel(),
            Loc.translate( "reseparate.checkbox.RESEPARATE" ),
            RESEPARATE_KEY
        );
        mReseparate.setUseStringValues
        (
            new String[]{ "0", "1" }
        );

        mUseBlackPointCompensation = new TGC_TCheckBox
        (
            getModel(),
            Loc.translate( "reseparate.checkbox.BLACKPOINTCOMPENSATION" ),
            BLACKPOINTCOMPENSATION_KEY
        );
        mUseBlackPointCompensation.setUseStringValues
        (
            new String[]{ "0", "1" }
        );

        // The keys and the localized labels below are paired by index: key "0" gets the first
        // label and key "1" gets the second. Reordering one array without the other mismatches
        // what the user sees with what is stored.
        Vector iccDeviceLinkKeys = 
            new Vector<String>
            ( 
                Arrays.asList
                (
                    new String[]{ SOURCE_AND_DESTINATION_PROFILES_OPTION, 
                                  ICC_DEVICE_LINK_OPTION } 
                ) 
            );

        String[] iccDeviceLinkValues = 
        {
            Loc.translate( "reseparate.SOURCE_AND_DESTINATION_PROFILES_OPTION" ),
            Loc.translate( "reseparate.ICC_DEVICE_LINK_OPTION" )
        };

        mUseIccDeviceLink = new TGC_TSmartCombo
        ( 
            getModel(),
            USE_ICC_DEVICE_LINK_KEY,
            iccDeviceLinkKeys,
            iccDeviceLinkValues,
            mTemplateModel.GetTName()
        );
        mUseIccDeviceLink.setEditable( false );
        mUseIccDeviceLink.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.USE_ICC_DEVICE_LINK" ) 
        );

        // This selector writes the chosen device-link file under ICC_DEVICE_LINK_KEY and only
        // allows files to be picked.
        mIccDeviceLinkBrowser =  new TGC_TSmartDestinationSelector
        (
            getModel(),
            ICC_DEVICE_LINK_KEY
        );
        mIccDeviceLinkBrowser.setBrowseMode( BG_TBG_TURL.BrowseMode.FILES_ONLY );

        // The source and destination combos draw their lists from the shared process data provider
        // and cannot be typed into.
        mSourceCMYKProfile = new TGC_TSmartCombo
        (
            getModel(),
            SOURCE_CMYK_PROFILE_KEY,
            processDataProvider,
            mTemplateModel.GetTName()
        );
        mSourceCMYKProfile.setEditable( false );
        mSourceCMYKProfile.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.SOURCE_CMYK_PROFILE" ) 
        );

        mUseDocumentProfile = new TGC_TCheckBox
        (
            getModel(),
            Loc.translate( "reseparate.checkbox.USE_DOCUMENT_PROFILE" ),
            USE_DOCUMENT_PROFILE_KEY
        );
        mUseDocumentProfile.setUseStringValues
        (
            new String[]{ "0", "1" }
        );

        mDestinationCMYKProfile = new TGC_TSmartCombo
        (
            getModel(),
            DESTINATION_CMYK_PROFILE_KEY,
            processDataProvider,
            mTemplateModel.GetTName()
        );
        mDestinationCMYKProfile.setEditable( false );
        mDestinationCMYKProfile.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.DESTINATION_CMYK_PROFILE" ) 
        );

        // The choices come from mRenderingIntentsProvider, whose list updateRenderingIntents()
        // rebuilds from the destination profile.
        mRenderingIntent = new TGC_TSmartCombo
        (
            getModel(),
            RENDERING_INTENT_KEY,
            mRenderingIntentsProvider,
            mTemplateModel.GetTName()
        );
        mRenderingIntent.setEditable( false );
        mRenderingIntent.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.RENDERING_INTENT" ) 
        );
        
        // The button's label and behavior come from PureColorsAction, which opens the pure-color
        // dialog.
        mPureColorsButton = new BG_TButton( new PureColorsAction() );
        mPureColorsPanel = new PureColorsPanel();

        Vector purposeKeys = new Vector<String>
        (
            Arrays.asList( new String[]{ INK_SAVING, GCR, UCR } )
        );
        String[] purposeValues = 
        {
            Loc.translate( "reseparate." + INK_SAVING ),
            Loc.translate( "reseparate." + GCR ),
            Loc.translate( "reseparate." + UCR )
        };

        mPurpose = new TGC_TSmartCombo
        (
            getModel(),
            PURPOSE_KEY,
            purposeKeys,
            purposeValues,
            mTemplateModel.GetTName()
        );
        mPurpose.setEditable( false );
        mPurpose.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.PURPOSE" ) 
        );

        // Each field gets its own format instance because the bounds differ. Total ink is limited
        // to 2.0–4.0, start K to 0.0–0.8, maximum K to 0.5–1.0 and range to 0.0–1.0, all as
        // fractions of the Fraction unit type.
        SN_TUnitFormat totalInkFormat = createPercentageFormat();
        totalInkFormat.setMinimumValue( 2.0 );
        totalInkFormat.setMaximumValue( 4.0 );

        mTotalInk = new TGC_TFormattedTemplateTextField
        (
            getModel(),
            TOTAL_INK_KEY,
            mTemplateModel
        );
        mTotalInk.setFormat( totalInkFormat );
        mTotalInk.setTypeInfo( mPercentType );
        mTotalInk.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.TOTAL_INK" ) 
        );

        SN_TUnitFormat startKFormat = createPercentageFormat();
        startKFormat.setMinimumValue( 0.0 );
        startKFormat.setMaximumValue( 0.8 );

        mStartK = new TGC_TFormattedTemplateTextField
        (
            getModel(),
            START_K_KEY,
            mTemplateModel
        );
        mStartK.setFormat( startKFormat );
        mStartK.setTypeInfo( mPercentType );
        mStartK.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.START_K" )
        );

        SN_TUnitFormat maximumKFormat = createPercentageFormat();
        maximumKFormat.setMinimumValue( 0.5 );
        maximumKFormat.setMaximumValue( 1.0 );

        mMaximumK = new TGC_TFormattedTemplateTextField
        (
            getModel(),
            MAXIMUM_K_KEY,
            mTemplateModel
        );
        mMaximumK.setFormat( maximumKFormat );
        mMaximumK.setTypeInfo( mPercentType );
        mMaximumK.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.MAXIMUM_K" ) 
        );

        SN_TUnitFormat rangeFormat = createPercentageFormat();
        rangeFormat.setMinimumValue( 0.0 );
        rangeFormat.setMaximumValue( 1.0 );

        mRange = new TGC_TFormattedTemplateTextField
        (
            getModel(),
            RANGE_KEY,
            mTemplateModel
        );
        mRange.setFormat( rangeFormat );
        mRange.setTypeInfo( mPercentType );
        mRange.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.RANGE" ) 
        );

        mKeepRegistrationColor = new TGC_TCheckBox
        (
            getModel(),
            Loc.translate( "reseparate.checkbox.KEEP_REGISTRATION_COLOR" ),
            KEEP_REGISTRATION_COLOR_KEY
        );
        mKeepRegistrationColor.setUseStringValues
        (
            new String[]{ "0", "1" }
        );

        mFlattenDocument = new TGC_TCheckBox
        (
            getModel(),
            Loc.translate( "reseparate.checkbox.FLATTEN_DOCUMENT" ),
            FLATTEN_DOCUMENT_KEY
        );
        mFlattenDocument.setUseStringValues
        (
            new String[]{ "0", "1" }
        );
       
        Vector imagesOrLineWorkKeys = new Vector<String>
        (
            Arrays.asList
            ( 
                new String[]{ IMAGES_AND_LINEWORK, LINEWORK_ONLY, IMAGES_ONLY } 
            ) 
        );
        String[] imagesOrLineWorkValues = 
        {
            Loc.translate( "reseparate." + IMAGES_AND_LINEWORK ),
            Loc.translate( "reseparate." + LINEWORK_ONLY ),
            Loc.translate( "reseparate." + IMAGES_ONLY )
        };

        mImagesOrLinework = new TGC_TSmartCombo
        ( 
            getModel(),
            IMAGES_OR_LINEWORK_KEY,
            imagesOrLineWorkKeys,
            imagesOrLineWorkValues,
            mTemplateModel.GetTName()
        );
        mImagesOrLinework.setEditable( false );
        mImagesOrLinework.setDisplayName
        ( 
            Loc.translate( "reseparate.publishable.IMAGES_OR_LINEWORK" )
        );
        
        // Shown when neither action is selected. The 80-pixel empty bottom border pads the space
        // beneath it.
        JLabel warningLabel = new BG_TSoftLabel
        ( 
            Loc.translate( "reseparate.warning.SELECT_AT_LEAST_ONE_ACTION" ) 
        );
        warningLabel.setIcon( BG_TImageIcon.LoadImageFor( "rule-warning" ) );
        warningLabel.setBorder( new EmptyBorder( 0, 0, 80, 0 ) );

        // Puts both action checkboxes on one row, 5 pixels apart, under the ACTIONS label.
        TGC_TParameterBox actionsCombo = new TGC_TParameterBox();
        actionsCombo.add( mConvertColorSpace );
        actionsCombo.add( Box.createHorizontalStrut( 5 ) );
        actionsCombo.add( mReseparate );

        // Every container on this panel joins this one group.
        TGC_TParameterGroup group = new TGC_TParameterGroup( true );

        TGC_TParameterContainer actionsContainer = new TGC_TParameterContainer
        (
            group,
            actionsCombo,
            Loc.translate( "reseparate.label.ACTIONS" )
        );
        TGC_TParameterContainer warningContainer = new TGC_TParameterContainer
        (
            group,
            warningLabel
        );

        TGC_TParameterContainer iccDeviceLinkBrowserContainer = 
        new 
            TGC_TParameterContainer
            (
                group, 
                mUseIccDeviceLink,
                Loc.translate( "reseparate.label.USE_ICC_DEVICE_LINK" )
            );

        TGC_TParameterContainer iccDeviceLinkContainer = 
        new 
            TGC_TParameterContainer
            (
                group,
                mIccDeviceLinkBrowser,
                Loc.translate( "reseparate.label.ICC_DEVICE_LINK" ),
                true
            );

        // These two separators are kept in locals so conditions can be attached to them. The
        // separators created inline in the add calls below have no condition and always stay in
        // the layout.
        TGC_TParameterSeparator colorSpaceConversionSeparator = 
            TGC_TParameterSeparator.createGradientSeparator();
        
        mSourceCMYKProfileContainer = new TGC_TParameterContainer
        (
            group,
            mSourceCMYKProfile,
            Loc.translate( "reseparate.label.SOURCE_CMYK_PROFILE" )
        );

        TGC_TParameterContainer useDocumentProfileContainer = 
        new
            TGC_TParameterContainer
            (
                group,
                mUseDocumentProfile 
            );

        TGC_TParameterContainer destinationCMYKProfileContainer = new TGC_TParameterContainer
        (
            group,
            mDestinationCMYKProfile,
            Loc.translate( "reseparate.label.DESTINATION_CMYK_PROFILE" )
        );

        TGC_TParameterContainer renderingIntentContainer = new TGC_TParameterContainer
        (
            group,
            mRenderingIntent,
            Loc.translate( "reseparate.label.RENDERING_INTENT" )
        );

        TGC_TParameterContainer blackPointContainer = 
        new
            TGC_TParameterContainer
            (
                group,
                mUseBlackPointCompensation,
                Loc.translate( "reseparate.label.BLACK" )
            );

        TGC_TParameterContainer pureColorsContainer = new TGC_TParameterContainer
        (
            group,
            mPureColorsButton
        );

        TGC_TParameterSeparator imagePropertiesSeparator = 
            TGC_TParameterSeparator.createGradientSeparator();
            
        TGC_TParameterContainer purposeContainer = 
            new TGC_TParameterContainer
            (
                group,
                mPurpose,
                Loc.translate( "reseparate.label.PURPOSE" )
            );

        TGC_TParameterContainer rangeContainer = 
            new TGC_TParameterContainer
            (
                group,
                mRange,
                Loc.translate( "reseparate.label.RANGE" ),
                true
            );

        TGC_TParameterContainer totalInkContainer = 
            new TGC_TParameterContainer
            (
                group,
                mTotalInk,
                Loc.translate( "reseparate.label.TOTAL_INK" ),
                true
            );

        TGC_TParameterContainer startKContainer = 
            new TGC_TParameterContainer
            (
                group,
                mStartK,
                Loc.translate( "reseparate.label.START_K" ),
                true
            );

        TGC_TParameterContainer maximumKContainer = 
            new TGC_TParameterContainer
            (
                group,
                mMaximumK,
                Loc.translate( "reseparate.label.MAXIMUM_K" ),
                true
            );

        TGC_TParameterContainer imagesOrLineworkContainer =
            new TGC_TParameterContainer
            (
                group,
                mImagesOrLinework,
                Loc.translate( "reseparate.label.APPLY_ON" )
            );

        TGC_TParameterContainer keepRegistrationColorContainer = 
            new
                TGC_TParameterContainer
                (
                    group,
                    mKeepRegistrationColor,
                    Loc.translate( "reseparate.label.OUTPUT" )
                );

        TGC_TParameterContainer flattenContainer = 
            new
                TGC_TParameterContainer
                (
                    group,
                    mFlattenDocument
                );

        // With a page-axis BoxLayout, the order of the add calls below is the top-to-bottom order
        // on screen.
        setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );

        add( actionsContainer );
        add( TGC_TParameterSeparator.createGradientSeparator() );
        add( warningContainer );
        add( iccDeviceLinkBrowserContainer );
        add( iccDeviceLinkContainer );
        add( mSourceCMYKProfileContainer );
        add( useDocumentProfileContainer );
        add( destinationCMYKProfileContainer );
        add( colorSpaceConversionSeparator );
        add( renderingIntentContainer );
        add( blackPointContainer );
        add( pureColorsContainer );
        add( imagePropertiesSeparator );
        add( purposeContainer );
        add( rangeContainer );
        add( totalInkContainer );
        add( startKContainer );
        add( maximumKContainer );
        add( TGC_TParameterSeparator.createGradientSeparator() );
        add( imagesOrLineworkContainer );
        add( keepRegistrationColorContainer );
        add( flattenContainer );

        // Each condition below compares one option with a literal. The and/or/negate methods
        // combine them, and the manager evaluates them on each update.
        TGC_IRevealer convertColorSpaceOnRevealer =
            new TGC_TParameterRevealer
            (
                getModel(),
                CONVERT_COLOR_SPACE_KEY,
                "1"
            );

        TGC_IRevealer reseparateOnRevealer =
            new TGC_TParameterRevealer
            (
                getModel(),
                RESEPARATE_KEY,
                "1"
            );
            
        // True only when neither action is "1". For example, convert "0" and reseparate "0" gives
        // or = false, and negate turns that into true, so the warning container is tied to this
        // condition.
        TGC_IRevealer revealWarningRevealer = 
            convertColorSpaceOnRevealer.or( reseparateOnRevealer ).negate();

        // Requires the convert action to be "1" and the device-link mode to be "1" before the file
        // selector's container applies.
        TGC_IRevealer iccDeviceLinkBrowserRevealer = 
            convertColorSpaceOnRevealer.and
            ( 
                new TGC_TParameterRevealer
                (
                    getModel(),
                    USE_ICC_DEVICE_LINK_KEY,
                    "1"
                )
            );

        TGC_TParameterRevealer useDeviceLinkOffRevealer =
            new TGC_TParameterRevealer( getModel(), USE_ICC_DEVICE_LINK_KEY, "0" );

        // The source profile applies whenever reseparation is on, or when conversion is on with
        // the device-link mode at "0". Reseparate "1" with convert "0" gives true. Convert "1",
        // reseparate "0" and link "1" gives false.
        TGC_IRevealer sourceCMYKProfileRevealer = 
            reseparateOnRevealer.or 
            (
                convertColorSpaceOnRevealer.and( useDeviceLinkOffRevealer )
            );
            
        // Unlike the source profile, the destination profile depends only on conversion with the
        // device-link mode at "0". Reseparation alone does not bring it in.
        TGC_IRevealer destinationCMYKProfileRevealer = 
            convertColorSpaceOnRevealer.and( useDeviceLinkOffRevealer );
        
        // Holds when both actions are "1". It is attached to the container of the device-link mode
        // combo, and in that same case the change handler forces the mode back to "0".
        TGC_ILocker convertColorSpaceAndReseparateLocker =
            new TGC_TParameterLocker
            (
                getModel(),
                CONVERT_COLOR_SPACE_KEY,
                "1"
            ).and
            ( 
                new TGC_TParameterLocker
                (
                    getModel(),
                    RESEPARATE_KEY,
                    "1"
                )
            );

        // Holds when the device-link mode is "1". It is attached to black point compensation and
        // the pure-colors button, and the change handler also clears black point compensation in
        // that case.
        TGC_ILocker useDeviceLinkOnLocker = 
            new TGC_TParameterLocker( getModel(), USE_ICC_DEVICE_LINK_KEY, "1" );
            
        mParameterManager.addRevealer( warningContainer, revealWarningRevealer );

        // The source profile combo and the use-document-profile checkbox share one condition, so
        // they always appear and disappear together.
        mParameterManager.addRevealer( mSourceCMYKProfileContainer, sourceCMYKProfileRevealer );

        mParameterManager.addRevealer( useDocumentProfileContainer, sourceCMYKProfileRevealer );

        // The container holding the device-link mode combo depends only on the convert action
        // being "1".
        mParameterManager.addRevealer
        ( 
            iccDeviceLinkBrowserContainer, 
            convertColorSpaceOnRevealer
        );

        mParameterManager.addRevealer( iccDeviceLinkContainer, iccDeviceLinkBrowserRevealer );

        mParameterManager.addRevealer
        ( 
            destinationCMYKProfileContainer, 
            destinationCMYKProfileRevealer
        );
        // The conversion-only rows (separator, rendering intent, black point, pure colors) follow
        // the convert option. The reseparation-only rows (separator, purpose, range, ink and K
        // fields) follow the reseparate option.
        mParameterManager.addRevealer( colorSpaceConversionSeparator, convertColorSpaceOnRevealer );

        mParameterManager.addRevealer( renderingIntentContainer, convertColorSpaceOnRevealer );
        mParameterManager.addRevealer( blackPointContainer, convertColorSpaceOnRevealer );
        mParameterManager.addRevealer( pureColorsContainer, convertColorSpaceOnRevealer );
        mParameterManager.addRevealer( imagePropertiesSeparator, reseparateOnRevealer );
        mParameterManager.addRevealer( purposeContainer, reseparateOnRevealer );
        mParameterManager.addRevealer( rangeContainer, reseparateOnRevealer );
        mParameterManager.addRevealer( totalInkContainer, reseparateOnRevealer );
        mParameterManager.addRevealer( startKContainer, reseparateOnRevealer );
        mParameterManager.addRevealer( maximumKContainer, reseparateOnRevealer );

        // The lockers registered here are evaluated by the same manager update as the revealers.
        mParameterManager.addLocker
        ( 
            iccDeviceLinkBrowserContainer, 
            convertColorSpaceAndReseparateLocker
        );

        mParameterManager.addLocker( blackPointContainer, useDeviceLinkOnLocker );
        mParameterManager.addLocker( pureColorsContainer, useDeviceLinkOnLocker );

        // Update the panel when options change
        TGF_IOptionChangeListener optionChangeListener = 
            new OptionChangedHandler();
        // The cast assumes the superclass model is a TGF_TDefaultOptionsModel. The listener is
        // added last, because the handler uses widgets and containers that must already exist.
        TGF_TDefaultOptionsModel model =
            (TGF_TDefaultOptionsModel) getModel();
        model.addOptionChangeListener( optionChangeListener );
    }

    /**
     * Returns a new format on every call, so each text field can set its own minimum and maximum
     * without affecting the others.
     */
    private SN_TUnitFormat createPercentageFormat()
    {
        return new SN_TUnitFormat
        (
            "percent_one",
            "percent",
            Loc.translate( "tgc.units.percent" )
        );
    }

    /**
     * Picks which rendering intents to offer from the destination profile. If the destination
     * contains templates or the CMS lookup throws, the provider stays in ALL mode. Otherwise
     * IsICCProcess returning 1 selects ICC, and any other number selects BGCMS.
     */
    private void updateRenderingIntents()
    {
        String destinationGlobal = (String)
            getModel().getOption( DESTINATION_CMYK_PROFILE_KEY );

        // By default, show all the rendering intents since we don't know whether
        // the profile is used for ICC profile or BGCMS profile management
        String type = RenderingIntentsProvider.ALL_KEY;

        // The profile type can only be determined when the destination
        // contains no templates.
        if ( !SmartName.ContainsTemplates( destinationGlobal ) )
        {
            try
            {
                boolean iccIsUsed = Finder.getCMSServer().IsICCProcess
                (
                    destinationGlobal
                ).intValue() == 1;

                if ( iccIsUsed )
                    type = RenderingIntentsProvider.ICC_KEY;
                else
                    type = RenderingIntentsProvider.BGCMS_KEY;
            }
            catch( Exception exception )
            {
                // After a failed lookup, type is still ALL_KEY, so the combo falls back to the
                // merged list.
                exception.printStackTrace();
            }
        }

        // updateChoices() rebuilds the list for the new type before update() reselects the stored
        // value from it.
        mRenderingIntentsProvider.setType( type );
        mRenderingIntent.updateChoices();
        mRenderingIntent.update();
    }
    
    /**
     * The container is labelled "source CMYK profile" only when conversion is "1". In every other
     * case, such as reseparation alone, it gets the generic CMYK profile label.
     */
    private void updateSourceCMYKProfileLabel()
    {
        Object convertOption = 
            getModel().getOption
            ( 
                CONVERT_COLOR_SPACE_KEY
            );
        
        if ( "1".equals( convertOption ) )
        {
            mSourceCMYKProfileContainer.getLabel().setText
            (
                Loc.translate( "reseparate.label.SOURCE_CMYK_PROFILE" )
            );
        }
        else
        {
            mSourceCMYKProfileContainer.getLabel().setText
            (
                Loc.translate( "reseparate.label.CMYK_PROFILE" )
            );
        }
    }
    
    /**
     * Created on first call from getModel() and kept, so each dialog opening and every
     * PureColorsPanel combo uses the same adapter.
     */
    private TGF_TTransactionalOptionsAdapter getTransactionalModel()
    {
        if ( mTransactionalModel == null )
            mTransactionalModel = new TGF_TTransactionalOptionsAdapter
            (
                getModel()
            );
            
        return mTransactionalModel;
    }
    
    /**
     * Supplies rendering-intent keys and labels in one of three modes set through setType(). Each
     * of the four CMS lists is fetched on first use and then kept in its field for the life of
     * this provider.
     */
    private class RenderingIntentsProvider extends TGC_TSmartCombo.TAbstractDataProvider
    {
        private static final String ICC_KEY     = "ICC";
        private static final String BGCMS_KEY   = "BGCMS";
        private static final String ALL_KEY     = "ALL";

        private String              mType;

        private Vector<String>     mICCRenderingIntents;
        private String[]          mICCRenderingIntentsLocalized;

        private Vector<String>     mBGCMSRenderingIntents;
        private String[]          mBGCMSRenderingIntentsLocalized;

        public void setType( String type )
        {
            mType = type;
        }

        /**
         * ICC returns the ICC codes and BGCMS returns the BGCMS codes. ALL returns the ICC codes
         * followed by any BGCMS code not already present. An unset or unknown type yields an empty
         * list.
         */
        public Vector<?> getChoices( boolean useCache )
        {
            if ( ICC_KEY.equals( mType ) )
                return getICCRenderingIntents();
            else if ( BGCMS_KEY.equals( mType ) )
                return getBGCMSRenderingIntents();
            else if ( ALL_KEY.equals( mType ) )
            {
                Vector<String> intents = new Vector<String>();

                intents.addAll( getICCRenderingIntents() );
                for ( String intent : getBGCMSRenderingIntents() )
                    if ( !intents.contains( intent ) )
                        intents.add( intent );

                return intents;
            }

            return new Vector<String>();
        }

        /**
         * Must apply exactly the same order and duplicate skipping as getChoices(), so that label
         * i belongs to key i. For example, ICC [0,1,2,3] with BGCMS [1,4] gives keys [0,1,2,3,4],
         * and the label for 4 is taken from BGCMS label index 1.
         */
        public String[] getLocalizedChoices( boolean useCache )
        {
            if ( ICC_KEY.equals( mType ) )
                return getICCRenderingIntentsLocalized();
            else if ( BGCMS_KEY.equals( mType ) )
                return getBGCMSRenderingIntentsLocalized();
            else if ( ALL_KEY.equals( mType ) )
            {
                Vector<String> intents = new Vector<String>();
                Vector<String> localizedIntents = new Vector<String>();

                intents.addAll( getICCRenderingIntents() );
                localizedIntents.addAll( Arrays.asList( getICCRenderingIntentsLocalized() ) );
                
                // Reads the BGCMS label at the same index as its code. This relies on the BGCMS
                // name list having an entry for every BGCMS code index.
                for ( int index = 0; index < getBGCMSRenderingIntents().size(); index++ )
                {
                    String intent = getBGCMSRenderingIntents().get( index );
                    
                    if ( !intents.contains( intent ) )
                    {
                        intents.add( intent );
                        localizedIntents.add( getBGCMSRenderingIntentsLocalized()[index] );
                    }
                }

                String[] localizedIntentsArray = new String[ localizedIntents.size() ];
                localizedIntents.toArray( localizedIntentsArray );
                
                return localizedIntentsArray;
            }

            return new String[0];
        }

        /**
         * Converts the CMS integer codes to strings so they can be compared with stored option
         * values. A failed fetch caches an empty list, and the field is never fetched again once
         * it is non-null.
         */
        private Vector<String> getICCRenderingIntents()
        {
            if ( mICCRenderingIntents == null )
            {
                try
                {
                    Vector<Integer> values = 
                        Finder.getCMSServer().GetICCMatches();
                    mICCRenderingIntents = new Vector<String>( values.size() );
                                    
                    for ( Integer value : values )
                        mICCRenderingIntents.add( value.toString() );
                }
                catch ( Exception exception )
                {
                    mICCRenderingIntents = new Vector<String>();
                    exception.printStackTrace();
                }
            }

            return mICCRenderingIntents;
        }

        /**
         * Copies the CMS names into an array. A failure caches an empty array, which
         * getLocalizedChoices() then returns in ICC mode.
         */
        private String[] getICCRenderingIntentsLocalized()
        {
            if ( mICCRenderingIntentsLocalized == null )
            {
                try
                {
                    Vector<String> localizedNames = 
                        Finder.getCMSServer().GetICCMatchNames();
                    mICCRenderingIntentsLocalized = new String[localizedNames.size()];
                        
                    localizedNames.toArray( mICCRenderingIntentsLocalized );
                }
                catch ( Exception exception )
                {
                    mICCRenderingIntentsLocalized = new String[0];
                    exception.printStackTrace();
                }
            }

            return mICCRenderingIntentsLocalized;
        }

        /**
         * Works like getICCRenderingIntents() but against the BGCMS code list, and also caches an
         * empty list on failure.
         */
        private Vector<String> getBGCMSRenderingIntents()
        {
            if ( mBGCMSRenderingIntents == null )
            {
                try
                {
                    Vector<Integer> values = 
                        Finder.getCMSServer().GetBGCMSMatches();
                    mBGCMSRenderingIntents = new Vector<String>( values.size() );
                                    
                    for ( Integer value : values )
                        mBGCMSRenderingIntents.add( value.toString() );
                }
                catch ( Exception exception )
                {
                    mBGCMSRenderingIntents = new Vector<String>();
                    exception.printStackTrace();
                }
            }

            return mBGCMSRenderingIntents;
        }

        /**
         * Works like getICCRenderingIntentsLocalized() for BGCMS names. In ALL mode, its entries
         * are indexed by BGCMS code position.
         */
        private String[] getBGCMSRenderingIntentsLocalized()
        {
            if ( mBGCMSRenderingIntentsLocalized == null )
            {
                try
                {
                    Vector<String> localizedNames = 
                        Finder.getCMSServer().GetBGCMSMatchNames();
                    mBGCMSRenderingIntentsLocalized = new String[localizedNames.size()];
                    localizedNames.toArray( mBGCMSRenderingIntentsLocalized );
                }
                catch ( Exception exception )
                {
                    mBGCMSRenderingIntentsLocalized = new String[0];
                    exception.printStackTrace();
                }
            }

            return mBGCMSRenderingIntentsLocalized;
        }
    }

    /**
     * Button action that opens the pure-colors dialog. Its name is the localized text followed by
     * an ellipsis character.
     */
    private class PureColorsAction extends AbstractAction
    {
        public PureColorsAction()
        {
            this.putValue
                (
                    NAME, 
                    Loc.translate( "reseparate.button.PURE_COLORS" ) + "\u2026"
                );
        }

        /**
         * Begins the transaction before the panel is built. The defaults of "NO" that the panel's
         * constructor writes are then part of the transaction, so Cancel rolls them back along
         * with any user edits.
         */
        public void actionPerformed( ActionEvent event )
        {
            Window window = SwingUtilities.getWindowAncestor
            (
                ReseparateCMYK_TOptionsPanel.this
            );

            getTransactionalModel().beginTransaction();

            BG_TOptionDialog dialog = new BG_TOptionDialog( window );
            dialog.setModal( true );
            dialog.setTitle( Loc.translate( "reseparate.dialog.PURE_COLORS" ) );
            dialog.setContent( new PureColorsPanel() );
            dialog.getYesButton().setVisible( true );
            dialog.getCancelButton().setVisible( true );
            dialog.pack();
            Dimension size = dialog.getPreferredSize();
            // Keeps the dialog at least 450 pixels wide and otherwise at its packed preferred
            // size.
            size.width = Math.max( 450, size.width );
            dialog.setMinimumSize( size );
            dialog.setLocationRelativeTo( null );
            // The dialog is modal, so this call blocks until it closes, and only then is its
            // chosen option read.
            dialog.setVisible( true );
            
            // Only Yes commits. Cancel, or closing the dialog any other way, rolls back to the
            // values held before beginTransaction().
            if ( BG_TOptionPane.Option.YES.equals( dialog.getOption() ) )
                getTransactionalModel().commit();
            else
                getTransactionalModel().rollback();
        }
    }

    /**
     * Holds six non-editable combos, one per pure color, each storing "NO" or "YES". It is bound
     * to the transactional adapter rather than the base model.
     */
    private class PureColorsPanel extends BG_TPageBox
    {
        private TGC_TSmartCombo mCyanCombo;
        private TGC_TSmartCombo mMagentaCombo;
        private TGC_TSmartCombo mYellowCombo;
        
        private TGC_TSmartCombo mRedCombo;
        private TGC_TSmartCombo mGreenCombo;
        private TGC_TSmartCombo mBlueCombo;

        public PureColorsPanel()
        {
            // Stored keys and their labels are paired by index. The label for each key comes from
            // "reseparate.purecolors.option." plus the key, so "NO" and "YES" double as
            // localization suffixes.
            String[] values = new String[]{ "NO", "YES" };
            String basePropertyName = "reseparate.purecolors.option."; 
            
            String[] comboValuesText = new String[values.length];

            Vector comboValuesKey = new Vector<String>();

            for ( int i = 0; i < values.length; i++ )
            {
                String value = values[i];
                String propertyName = basePropertyName + value;

                comboValuesKey.add( value );
                comboValuesText[i] = Loc.translate( propertyName );
            }
            
            // Every combo writes to the transactional adapter, so changes reach the panel's
            // options only when the dialog commits.
            mCyanCombo = new TGC_TSmartCombo
            (
                ReseparateCMYK_TOptionsPanel.this.getTransactionalModel(),
                CYAN_KEY,
                comboValuesKey,
                comboValuesText,
                mTemplateModel.GetTName()
            );
            
            mMagentaCombo = new TGC_TSmartCombo
            (
                ReseparateCMYK_TOptionsPanel.this.getTransactionalModel(),
                MAGENTA_KEY,
                comboValuesKey,
                comboValuesText,
                mTemplateModel.GetTName()
            );
            
            mYellowCombo = new TGC_TSmartCombo
            (
                ReseparateCMYK_TOptionsPanel.this.getTransactionalModel(),
                YELLOW_KEY,
                comboValuesKey,
                comboValuesText,
                mTemplateModel.GetTName()
            );

            mRedCombo = new TGC_TSmartCombo
            (
                ReseparateCMYK_TOptionsPanel.this.getTransactionalModel(),
                RED_KEY,
                comboValuesKey,
                comboValuesText,
                mTemplateModel.GetTName()
            );
            
            mGreenCombo = new TGC_TSmartCombo
            (
                ReseparateCMYK_TOptionsPanel.this.getTransactionalModel(),
                GREEN_KEY,
                comboValuesKey,
                comboValuesText,
                mTemplateModel.GetTName()
            );
            
            mBlueCombo = new TGC_TSmartCombo
            (
                ReseparateCMYK_TOptionsPanel.this.getTransactionalModel(),
                BLUE_KEY,
                comboValuesKey,
                comboValuesText,
                mTemplateModel.GetTName()
            );

            mCyanCombo.setEditable( false );
            mMagentaCombo.setEditable( false );
            mYellowCombo.setEditable( false );

            mRedCombo.setEditable( false );
            mGreenCombo.setEditable( false );
            mBlueCombo.setEditable( false );

            JLabel instructionsText = new JLabel
            (
                Loc.translate( "reseparate.purecolors.label.INSTRUCTIONS" ) + ":"
            );

            TGC_TParameterGroup group = new TGC_TParameterGroup( true );

            TGC_TParameterContainer cyanComboContainer = new TGC_TParameterContainer
            (
                group,
                mCyanCombo,
                Loc.translate( "reseparate.purecolors.label.CYAN" ) + ":",
                true
            );
            TGC_TParameterContainer magentaComboContainer = new TGC_TParameterContainer
            (
                group,
                mMagentaCombo,
                Loc.translate( "reseparate.purecolors.label.MAGENTA" ) + ":",
                true
            );
            TGC_TParameterContainer yellowComboContainer = new TGC_TParameterContainer
            (
                group,
                mYellowCombo,
                Loc.translate( "reseparate.purecolors.label.YELLOW" ) + ":",
                true
            );

            TGC_TParameterContainer redComboContainer = new TGC_TParameterContainer
            (
                group,
                mRedCombo,
                Loc.translate( "reseparate.purecolors.label.RED" ) + ":",
                true
            );
            TGC_TParameterContainer greenComboContainer = new TGC_TParameterContainer
            (
                group,
                mGreenCombo,
                Loc.translate( "reseparate.purecolors.label.GREEN" ) + ":",
                true
            );
            TGC_TParameterContainer blueComboContainer = new TGC_TParameterContainer
            (
                group,
                mBlueCombo,
                Loc.translate( "reseparate.purecolors.label.BLUE" ) + ":",
                true
            );

            add( instructionsText, "Horizontal" );
            add( Box.createVerticalStrut( 13 ) );
            add( cyanComboContainer );
            add( magentaComboContainer );
            add( yellowComboContainer );
            add( redComboContainer );
            add( greenComboContainer );
            add( blueComboContainer );
            
            // Runs after all six combos exist, because update() refreshes each of them.
            update();
        }
        
        /**
         * Writes "NO" for any pure-color option that has no value, then refreshes the combos. That
         * way each combo always has a stored key to select.
         */
        public void update()
        {
            if ( 
                    getTransactionalModel().getOption( CYAN_KEY ) == null 
               )
                getTransactionalModel().setOption( CYAN_KEY, "NO" );

            if ( 
                    getTransactionalModel().getOption( MAGENTA_KEY ) == null 
               )
                getTransactionalModel().setOption( MAGENTA_KEY, "NO" );

            if ( 
                    getTransactionalModel().getOption( YELLOW_KEY ) == null 
               )
                getTransactionalModel().setOption( YELLOW_KEY, "NO" );

            if ( 
                    getTransactionalModel().getOption( RED_KEY ) == null 
               )
                getTransactionalModel().setOption( RED_KEY, "NO" );

            if ( 
                    getTransactionalModel().getOption( GREEN_KEY ) == null 
               )
                getTransactionalModel().setOption( GREEN_KEY, "NO" );

            if ( 
                    getTransactionalModel().getOption( BLUE_KEY ) == null 
               )
                getTransactionalModel().setOption( BLUE_KEY, "NO" );
                            
            mCyanCombo.update();
            mMagentaCombo.update();
            mYellowCombo.update();

            mRedCombo.update();
            mGreenCombo.update();
            mBlueCombo.update();
        }
    }

    /**
     * Reacts to each option change in the model. It refreshes dependent UI, corrects option
     * combinations that cannot coexist, and then re-evaluates visibility and locking.
     */
    private class OptionChangedHandler implements TGF_IOptionChangeListener
    {
        public void optionChange( TGF_TOptionChangeEvent event )
        {
            // A destination profile change rebuilds the rendering-intent list. A convert change
            // relabels the source profile container.
            if( DESTINATION_CMYK_PROFILE_KEY.equals( event.getOptionName() ) )
                updateRenderingIntents();
            else if ( CONVERT_COLOR_SPACE_KEY.equals( event.getOptionName() ) )
                updateSourceCMYKProfileLabel();
            
            // When either action changes and both actions plus device-link mode are "1", the mode
            // is forced to "0". For example, convert "1" with link "1" followed by reseparate
            // going to "1" resets link to "0" and refreshes its combo.
            if(CONVERT_COLOR_SPACE_KEY.equals(event.getOptionName()) || 
                    RESEPARATE_KEY.equals(event.getOptionName()))
            {
                boolean convertColorSpaceOn = 
                    "1".equals( getModel().getOption( CONVERT_COLOR_SPACE_KEY ) );
                boolean reseparateOn = 
                    "1".equals( getModel().getOption( RESEPARATE_KEY ) );
                boolean useDeviceLinkOn = 
                    "1".equals( getModel().getOption( USE_ICC_DEVICE_LINK_KEY ) );

                if ( convertColorSpaceOn && reseparateOn && useDeviceLinkOn )
                {
                    getModel().setOption( USE_ICC_DEVICE_LINK_KEY, "0" );
                    mUseIccDeviceLink.update();
                }
            }
            
            // Turning device-link mode to "1" while black point compensation is "1" clears
            // compensation to "0", matching the lock placed on that checkbox.
            if ( USE_ICC_DEVICE_LINK_KEY.equals( event.getOptionName() ) )
            {
                boolean useDeviceLinkOn = 
                    "1".equals( getModel().getOption( USE_ICC_DEVICE_LINK_KEY ) );
                boolean blackPointCompensationOn = 
                    "1".equals( getModel().getOption( BLACKPOINTCOMPENSATION_KEY ) ); 

                if ( useDeviceLinkOn && blackPointCompensationOn )
                {
                    getModel().setOption
                    (   
                        BLACKPOINTCOMPENSATION_KEY, 
                        "0"
                    );
                    mUseBlackPointCompensation.update();
                }
            }
            
            // Runs after the corrections above, so the conditions see the adjusted values.
            mParameterManager.update();

            // Asks for a new size because rows may have appeared or disappeared.
            ReseparateCMYK_TOptionsPanel.this.requestResize();
        }
    }
}
