/*
 * Builds and runs a tabbed options editor whose controls each read and write one named option of
 * an XMLSTEP_TOptionsModel. The widgets are not built in the constructor: the first call to
 * update() runs initialize(), which makes the unit formats and the template-name model, then
 * builds the General, Layout, Plate and Sheet tabs, and last registers a property listener on the
 * model. Every later update() and every model property change re-run the shared
 * TGC_TParameterManager, which re-evaluates the lockers and revealers the tabs registered in their
 * constructors. The smart-marks dialog edits through a lazily created transactional adapter around
 * the same model, so its changes are committed only when the dialog ends with YES and are rolled
 * back otherwise.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateToggleGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_IRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TTransactionalOptionsAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Options panel for the step process. update() must run at least once before the tab fields or the
 * property listener exist, because all of them are created in initialize().
 */
public class XMLSTEP_TOptionsPanel extends TGF_TAbstractOptionsPanel {

    /**
     * The concrete model that the superclass holds, cast back once in the constructor. Every tab
     * binds its controls directly to this instance, except the smart-marks controls, which go
     * through the transactional adapter.
     */
    private XMLSTEP_TOptionsModel mModel;
    /**
     * Stays null until getTransactionalModel() first runs. After that one adapter serves
     * SmartMarksAction and every SmartMarksOptionsPanel, so a transaction begun in the action
     * covers the edits made in the dialog's panel.
     */
    private TGF_TTransactionalOptionsAdapter mTransactionalModel;
    /**
     * Makes initialize() run exactly once. It is set only after initialize() returns, so an
     * exception during the build leaves it false and the next update() tries to build again.
     */
    private boolean mInitialized = false;
    
    private SmartMarksOptionsPanel mSmartMarksPanel;
    
    /**
     * All four tab panels are null until initialize(). update(), updateVerticalOrientation() and
     * OptionChangedHandler dereference them without checks.
     */
    private GeneralTabPanel mGeneralTabPanel;
    private PlateTabPanel mPlateTabPanel;
    private SheetTabPanel mSheetTabPanel;
    private LayoutTabPanel mCADTabPanel;
    
    /**
     * Built in initialize() before any tab, because the tab constructors pass these formats to
     * setFormat. Distance fields use the user's DIST_UNIT preference; shrink fields use percent.
     */
    private SN_TUnitFormat mDistanceFormat;
    private SN_TUnitFormat mPercentFormat;
    
    /**
     * A single manager shared by the General, Layout and Sheet tabs and filled while their
     * constructors run. Its update() runs after the controls refresh in update() and again on
     * every model property change, so lock and visibility state follow the current option values.
     */
    private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();
    /**
     * Wraps the model's template names. It is handed to the template-aware text fields and toggle
     * groups, and its GetTName() is set as the template of the destination selectors.
     */
    private SN_TModel mTemplateModel;

    
    static {
        // Runs once when the class loads, so the "step2k" translation database is registered
        // before any Loc.translate call with a step2k key, including the ones in initialize().
        Loc.addDatabase("step2k");
    }
    
    /**
     * The cast cannot fail, because the object passed to super is a new XMLSTEP_TOptionsModel and
     * getModel() is expected to return it. Public parameters are enabled on the model right away,
     * before any control is bound to it.
     */
    public XMLSTEP_TOptionsPanel() {
        super(new XMLSTEP_TOptionsModel());
        
        mModel = (XMLSTEP_TOptionsModel)getModel();
        mModel.setAllowPublicParameters(true);
    }

    public boolean isPackable() {
        return true;
    }
 

    /**
     * On the first call this builds the whole UI. On every call it pushes the current model values
     * into each tab's controls, re-evaluates the manager's lockers and revealers, and then sets
     * the orientation-dependent offset icons. The manager runs after the controls so that lock and
     * visibility decisions see the freshly loaded values.
     */
    public void update() {
        
        if (!mInitialized) {
            initialize();
            mInitialized = true;
        }

        mGeneralTabPanel.update();
        mPlateTabPanel.update();
        mSheetTabPanel.update();
        mCADTabPanel.update();
        mParameterManager.update();

        // Update label icons according to the form orientation:
        updateVerticalOrientation();
    }

    
    /**
     * Order matters here. The unit formats and mTemplateModel must exist before any panel is
     * constructed, since the panel constructors read them. Constructing mSmartMarksPanel first
     * also creates the transactional adapter through getTransactionalModel(). The listener is
     * added last, so no property event can reach OptionChangedHandler while mCADTabPanel is still
     * null.
     */
    private void initialize() {
        // The preference value is cast to String. The translation key is built from it, so a unit
        // of "cm" yields the key "tgc.units.cm", and the same value is passed as the format's
        // second argument, with "mm" as the first.
        String distUnit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        mDistanceFormat = new SN_TUnitFormat("mm", distUnit, Loc.translate("tgc.units." + distUnit));
        mPercentFormat = new SN_TUnitFormat("percent", "percent", Loc.translate("tgc.units.percent"));

        // Takes the template names from the model, so it must run after super() has set up the
        // model and before the tab panels are built.
        mTemplateModel = new SN_TModel(getModel().getTemplateNames());

        mSmartMarksPanel = new SmartMarksOptionsPanel();
        mGeneralTabPanel = new GeneralTabPanel();
        mCADTabPanel = new LayoutTabPanel();
        mPlateTabPanel = new PlateTabPanel();
        mSheetTabPanel = new SheetTabPanel();

        // The tabs are added in the order General, Layout, Plate, Sheet. Only Layout and Plate get
        // a tooltip; those use the four-argument addTab with a null icon.
        BG_TTabbedPane tabbedPane = new BG_TTabbedPane();
        tabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.General"), mGeneralTabPanel);
        tabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.Layout"), null, mCADTabPanel, Loc.translate("step2k.panel.tooltip.tabname.Transformations"));
        tabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.Plate"), null, mPlateTabPanel, Loc.translate("step2k.panel.tooltip.tabname.PlateSetup"));
        tabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.Sheet"), mSheetTabPanel);

        // layout setup:
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
        
        // Registered on mModel itself, not on the transactional adapter, so edits made inside the
        // smart-marks dialog reach only that panel's own handler.
        mModel.addPropertyChangeListener(new OptionChangedHandler());
    }

    
    /**
     * Created on demand and then cached. Any call site, such as the SmartMarksOptionsPanel
     * constructor or SmartMarksAction, gets the same adapter wrapping mModel.
     */
    private TGF_TTransactionalOptionsAdapter getTransactionalModel() {
        
        if (mTransactionalModel == null) {
            mTransactionalModel = new TGF_TTransactionalOptionsAdapter(mModel);
        }
        
        return mTransactionalModel;
    }
    
    
    /**
     * Used by the Plate and Sheet tabs for rows that carry an icon. Setting the horizontal text
     * position to LEFT puts the caption text before the icon. The returned container's label is
     * reached later through getLabel() when the vertical offset icon is swapped.
     */
    private TGC_TParameterContainer createParameterContainer(TGC_TParameterGroup group, Component component, String caption, Icon icon, boolean stretch) {
        TGC_TParameterContainer result = new TGC_TParameterContainer(group, component, caption, stretch);
        result.getLabel().setIcon(icon);
        result.getLabel().setHorizontalTextPosition(JLabel.LEFT);
        return result;
    }
    
    
    /**
     * Sets the Swing client property "JComponent.sizeVariant" to "small". Look-and-feels that
     * honour this hint draw the label in a reduced size; others ignore it.
     */
    private JLabel createSmallLabel(String message) {
        
        JLabel result = new JLabel(message);
        result.putClientProperty("JComponent.sizeVariant", "small");

        return result;
    }

    /**
     * Derives the CAD type from the extension of the CAD file option.
     */
    private String getCadType() {
        
        // The comparison ignores case because the name is lowercased first, so "Die.CF2" gives
        // "CF2". A null option, or any other extension such as ".pdf", gives null. MappingLocker,
        // Cf2Revealer and DxfRevealer all act on this result, so adding a CAD type means updating
        // them and CadTemplateResourceFilter together.
        String filename = (String)mModel.getOption("CADFile");
        if (filename != null) {
            filename = filename.toLowerCase();
            
            if (filename.endsWith(".mfg")) {
                return "MFG";
            }
            else if (filename.endsWith(".cf2")) {
                return "CF2";
            }
            else if (filename.endsWith(".dxf")) {
                return "DXF";
            }
        }
        
        return null;
    }

    /**
     * TemplateFormat must be a non-null BG_TUInt32, or the cast or intValue() throws. Value 0 is
     * the CAD entry of the Layout tab's format combo, so only the CAD format counts as vertical.
     * Both the Plate and Sheet tabs swap their vertical-offset icon from this result.
     */
    private void updateVerticalOrientation() {
        
        boolean isVertical = ((BG_TUInt32)mModel.getOption("TemplateFormat")).intValue() == 0;
        mPlateTabPanel.setVerticalOrientation(isVertical);
        mSheetTabPanel.setVerticalOrientation(isVertical);
    }
    
    
    /**
     * Opens the smart-marks options as a modal dialog. The transaction begins before the dialog
     * and its content panel are created. setVisible(true) blocks until the modal dialog closes,
     * and only then is the result read to commit or roll back.
     */
    private class SmartMarksAction extends AbstractAction {
        
        public SmartMarksAction() {
            putValue(Action.NAME, Loc.translate("step2k.button.options"));
        }
        
        public void actionPerformed(ActionEvent event) {
            Window parentWindow = SwingUtilities.getWindowAncestor(XMLSTEP_TOptionsPanel.this);

            getTransactionalModel().beginTransaction();
            BG_TOptionDialog dialog = new BG_TOptionDialog(parentWindow);

            dialog.setModal(true);
            dialog.setTitle(Loc.translate("step2k.title.smartmarkoptions"));
            // A new panel is built for each dialog. Its controls are bound to the adapter, so they
            // show and edit the values inside the open transaction.
            dialog.setContent(new SmartMarksOptionsPanel());
            dialog.getYesButton().setVisible(true);
            dialog.getCancelButton().setVisible(true);
            dialog.pack();
            // Fixing the minimum size to the packed size keeps the user from shrinking the dialog
            // below the layout's preferred size.
            dialog.setMinimumSize(dialog.getSize());
            // Passing null to setLocationRelativeTo centres the dialog on the screen rather than
            // on the parent window.
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            
            // Any result other than YES, including Cancel or closing the window, goes to rollback,
            // so only an explicit YES applies the dialog's edits.
            if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
                getTransactionalModel().commit();
            }
            else {
                getTransactionalModel().rollback();
            }
        }
    }

    
    /**
     * Accepts null resources and all directories so the user can still navigate folders. A file
     * passes only if its lowercased name ends in ".pdfpla", so "Layout.PDFPLA" is accepted and
     * "layout.pdf" is rejected.
     */
    private class PdfplaTemplateResourceFilter extends ResourceFilter {

        public boolean accept(IResource resource) {
            boolean result = true;

            if (resource != null && !resource.isDirectory()) {
                String filename = resource.getName().toLowerCase();
                boolean hasDesiredExt = filename.endsWith(".pdfpla");
                if (!hasDesiredExt) {
                    result = false;
                }
            }
            
            return result;
        }

        public String getDescription() {
            return Loc.translate("step2k.panel.caption.templateFileName")
                   + " (*.pdfpla)";
        }
    }
    
    
    /**
     * Same rule as the PDF/PLA filter, but it allows the three extensions that getCadType
     * recognises. Any file chosen through this filter therefore maps to a CAD type, for example
     * "a.DXF" to "DXF".
     */
    private class CadTemplateResourceFilter extends ResourceFilter {
        
        public boolean accept(IResource resource) {
            boolean result = true;

            if (resource != null && !resource.isDirectory()) {
                String filename = resource.getName().toLowerCase();
                boolean hasDesiredExt = filename.endsWith(".mfg") || filename.endsWith(".cf2") || filename.endsWith(".dxf");
                if (!hasDesiredExt) {
                    result = false;
                }
            }
            
            return result;
        }

        public String getDescription() {
            return Loc.translate("step2k.panel.caption.CADFileName")
                 + " (*.mfg; *.cf2; *.dxf)";
        }
    }
    

    /**
     * Reacts to every property change on mModel. The manager is always refreshed first, and then
     * only the icons that depend on the changed option are rebuilt. A new start position affects
     * both the direction arrows and the pattern pictures, while a new direction affects only the
     * pattern pictures.
     */
    private class OptionChangedHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent pce) {
            
            // Update parameter manager:
            mParameterManager.update();
            
            // Update other fields:
            if ("SequenceStartPosition".equals(pce.getPropertyName())) {
                mCADTabPanel.updateSequenceDirectionIcons();
                mCADTabPanel.updateSequencePatternIcons();
            }
            else if ("SequenceDirection".equals(pce.getPropertyName())) {
                mCADTabPanel.updateSequencePatternIcons();
            }
            else if ("TemplateFormat".equals(pce.getPropertyName())) {
                updateVerticalOrientation();
            }
        }
    }

    
    /**
     * Edits the front and back mark sets and the keep-away settings through the transactional
     * adapter, not mModel. It has its own parameter manager, separate from the outer one, so its
     * lockers are driven by the adapter's option-change events and not by the outer property
     * listener.
     */
    private class SmartMarksOptionsPanel extends JPanel {
        
        private TGC_TSmartCombo mFrontSmartMark;
        private TGC_TSmartCombo mBackSmartMark;
        private TGC_TCheckBox mMarksAtBottom;
        private TGC_TCheckBox mMarksKeepAway;
        private TGC_TFormattedTemplateTextField mKeepAwayDistance;
        /**
         * A single handler instance, so removeNotify can unregister the exact object that
         * addNotify registered.
         */
        private SmartMarksOptionChangedHandler mSmartMarksOptionChangedHandler = 
                new SmartMarksOptionChangedHandler();
        private TGC_TParameterManager mSmartMarksParameterManager =
                new TGC_TParameterManager();    

        
        public SmartMarksOptionsPanel() {
            
            // One marks source and one provider are shared by the front and back combos, so both
            // offer the same candidate mark sets.
            T_TName marksSource = mModel.getMarksTemplates();
            TGC_TMarksProvider marksProvider = new TGC_TMarksProvider();
            
            mFrontSmartMark = new TGC_TSmartCombo(getTransactionalModel(), "SRMarkSet", marksProvider, marksSource);
            mFrontSmartMark.setDisplayName(Loc.translate("step2k.parameter.frontmarkset"));
            mFrontSmartMark.setAutoCompleteAllowed(true);
            
            mBackSmartMark = new TGC_TSmartCombo(getTransactionalModel(), "SRMarkSetBack", marksProvider, marksSource);
            mBackSmartMark.setDisplayName(Loc.translate("step2k.parameter.backmarkset"));
            mBackSmartMark.setAutoCompleteAllowed(true);
            
            mMarksAtBottom = new TGC_TCheckBox(getTransactionalModel(), Loc.translate("step2k.panel.caption.marksatbottom"), "SRMarkSetAtBack");
            mMarksKeepAway = new TGC_TCheckBox(getTransactionalModel(), Loc.translate("step2k.panel.caption.keepawaymarks"), "KeepAwayMarkSet");
            // Reads mDistanceFormat and mTemplateModel from the outer panel. These exist because
            // the button that opens this dialog is built inside initialize(), after they are set.
            mKeepAwayDistance = new TGC_TFormattedTemplateTextField(getTransactionalModel(), "MarkSetKeepAwayDistance", mTemplateModel, 20);
            mKeepAwayDistance.setFormat(mDistanceFormat);
            mKeepAwayDistance.setDisplayName(Loc.translate("step2k.parameter.keepawaydistance"));
            
            // Puts the keep-away checkbox and its distance field on one row, which is then wrapped
            // in a single container.
            TGC_TParameterBox marksKeepAwayBox = new TGC_TParameterBox();
            marksKeepAwayBox.add(mMarksKeepAway);
            marksKeepAwayBox.add(mKeepAwayDistance);
            
            TGC_TParameterGroup group = new TGC_TParameterGroup(true);
            TGC_TParameterContainer containerFrontMark = new TGC_TParameterContainer(group, mFrontSmartMark, Loc.translate("step2k.caption.front") + ":", true);
            TGC_TParameterContainer containerBackMark = new TGC_TParameterContainer(group, mBackSmartMark, Loc.translate("step2k.caption.back") + ":", true);
            TGC_TParameterContainer containerMarksAtBottom = new TGC_TParameterContainer(group, mMarksAtBottom, null);
            
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

            add(containerFrontMark);
            add(containerBackMark);
            add(containerMarksAtBottom);
            add(new TGC_TParameterContainer(group, marksKeepAwayBox, null, true));
         
            // Setup parameter manager:
            TGC_TParameterLocker lockerMarksKeepAway = new TGC_TParameterLocker(getTransactionalModel(), "SRMarkSetAtBack", Boolean.FALSE);
            TGC_TCompoundLocker lockerKeepAwayDistance = new TGC_TCompoundLocker(lockerMarksKeepAway, new TGC_TParameterLocker(getTransactionalModel(), "KeepAwayMarkSet", Boolean.FALSE), TGC_TCompoundLocker.Operator.OR);
            
            mSmartMarksParameterManager.addLocker(mMarksKeepAway, lockerMarksKeepAway);
            mSmartMarksParameterManager.addLocker(mKeepAwayDistance, lockerKeepAwayDistance);

            // Loads the adapter's current values into the controls and evaluates the lockers as
            // soon as the panel is built, before it is shown.
            update();
        }
        
        public void update() {
            mFrontSmartMark.update();
            mBackSmartMark.update();
            mMarksAtBottom.update();
            mMarksKeepAway.update();
            mKeepAwayDistance.update();

            // Update parameter manager:
            mSmartMarksParameterManager.update();
        }

        /**
         * The listener is tied to the panel being displayable. Because the adapter is shared and
         * outlives each dialog, removeNotify unregisters the listener, and without it each dialog
         * that was opened would leave its handler attached.
         */
        @Override
        public void addNotify() {
            super.addNotify();
            getTransactionalModel().addOptionChangeListener(mSmartMarksOptionChangedHandler);
        }

        @Override
        public void removeNotify() {
            getTransactionalModel().removeOptionChangeListener(mSmartMarksOptionChangedHandler);
            super.removeNotify();
        }
        
        private class SmartMarksOptionChangedHandler implements TGF_IOptionChangeListener {

            /**
             * Only lock state is refreshed on an option change; the controls are not reloaded
             * here.
             */
            public void optionChange(TGF_TOptionChangeEvent event) {
                mSmartMarksParameterManager.update();
            }
        }
    }


    /**
     * Holds the general output settings, all bound directly to mModel. The constructor also
     * registers two lockers on the shared outer manager.
     */
    private class GeneralTabPanel extends BG_TPageBox {

        private TGC_TComboBox mOutputFormat;
        private TGC_TCheckBox mAddMarks;
        private TGC_TFormattedTemplateTextField mMaxBleedDistance;
        private TGC_TComboBox mVerso;
        private TGC_TCheckBox mScreenRegistration;
        private TGC_TCheckBox mContinuousPrinting;
        private TGC_TSmartDestinationSelector mGraphicsFolder;

        public GeneralTabPanel() {

            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            // Output format:
            Vector formatOptions = new Vector(3);
            formatOptions.add("PDFPLA");
            formatOptions.add("FatNPDF");
            formatOptions.add("FatPDF");

            String formatNames[] = new String[3];
            formatNames[0] = Loc.translate("step.caption.format.sPDFPLA");
            formatNames[1] = Loc.translate("step.caption.format.sSelfContainedNPDF");
            formatNames[2] = Loc.translate("step.caption.format.sPDF");

            mOutputFormat = new TGC_TComboBox(mModel, "Format", formatOptions, formatNames);
            mOutputFormat.setDisplayName(Loc.translate("step.caption.format"));

            // Continuous printing; the invisible button keeps the row aligned with the marks row:
            mContinuousPrinting = new TGC_TCheckBox(mModel, Loc.translate("step2k.panel.caption.continuous"), "Continuous");
            BG_TButton continuousSpacer = new BG_TButton(" ");
            continuousSpacer.setVisible(false);
            TGC_TParameterBox continuousBox = new TGC_TParameterBox();
            continuousBox.add(mContinuousPrinting);
            continuousBox.add(Box.createGlue());
            continuousBox.add(continuousSpacer);

            // Marks:
            mAddMarks = new TGC_TCheckBox(mModel, Loc.translate("step2k.panel.caption.addmarks"), "SRAddMarks");
            // The button runs SmartMarksAction, opening the transactional smart-marks dialog. It
            // sits at the right end of the marks row because of the glue before it.
            BG_TButton marksOptionsButton = new BG_TButton(new SmartMarksAction());
            TGC_TParameterBox marksBox = new TGC_TParameterBox();
            marksBox.add(mAddMarks);
            marksBox.add(Box.createGlue());
            marksBox.add(marksOptionsButton);

            // Screen registration:
            mScreenRegistration = new TGC_TCheckBox(mModel, Loc.translate("quickstep.panel.caption.screenregistration"), "ScreenRegistration");
            BG_TButton screenRegistrationSpacer = new BG_TButton(" ");
            screenRegistrationSpacer.setVisible(false);
            TGC_TParameterBox screenRegistrationBox = new TGC_TParameterBox();
            screenRegistrationBox.add(mScreenRegistration);
            screenRegistrationBox.add(Box.createGlue());
            screenRegistrationBox.add(screenRegistrationSpacer);

            // Bleed:
            mMaxBleedDistance = new TGC_TFormattedTemplateTextField(mModel, "MaskBleed", mTemplateModel, 10);
            mMaxBleedDistance.setPlaceholderText(Loc.translate("step2k.panel.placehoder.nobleedlimit"));
            mMaxBleedDistance.setFormat(mDistanceFormat);
            mMaxBleedDistance.setDisplayName(Loc.translate("step2k.parameter.bleeddistance"));

            // Verso:
            Vector versoOptions = new Vector();
            versoOptions.add(Integer.valueOf(0));
            versoOptions.add(Integer.valueOf(1));

            String versoNames[] = new String[2];
            versoNames[0] = Loc.translate("step.Turn");
            versoNames[1] = Loc.translate("step.Tumble");

            mVerso = new TGC_TComboBox(mModel, "CreateBackSide", versoOptions, versoNames);
            mVerso.setDisplayName(Loc.translate("step.Verso"));

            // Graphics folder:
            mGraphicsFolder = new TGC_TSmartDestinationSelector(mModel, "PrintItemFolder", true, false);
            mGraphicsFolder.setColumns(10);
            mGraphicsFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
            mGraphicsFolder.setTemplate(mTemplateModel.GetTName());
            mGraphicsFolder.setDisplayName(Loc.translate("step2k.panel.caption.graphicsfolder"));
            BG_TURL jobUrl = mModel.GetJobURL();
            if (jobUrl != null) {
                mGraphicsFolder.setBrowseStartPoint(jobUrl, null);
            }

            // Layouting:
            TGC_TParameterGroup group = new TGC_TParameterGroup(true);

            // Only the marks container is created with the extra true argument; the marks and
            // screen-registration rows also drop their container border.
            TGC_TParameterContainer containerContinuous = new TGC_TParameterContainer(group, continuousBox, null);
            TGC_TParameterContainer containerMarks = new TGC_TParameterContainer(group, marksBox, null, true);
            containerMarks.setBorder(BG_TParameterContainer.NO_BORDER);
            TGC_TParameterContainer containerScreenRegistration = new TGC_TParameterContainer(group, screenRegistrationBox, null);
            containerScreenRegistration.setBorder(BG_TParameterContainer.NO_BORDER);

            add(new TGC_TParameterContainer(group, mOutputFormat, Loc.translate("step.caption.format") + ":"));
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(new TGC_TParameterContainer(group, mVerso, Loc.translate("step.Verso") + ":"));
            add(new TGC_TParameterContainer(group, mMaxBleedDistance, Loc.translate("station.panel.caption.bleed") + ":", true));
            add(containerContinuous);
            add(containerMarks);
            add(containerScreenRegistration);
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(new TGC_TParameterContainer(group, mGraphicsFolder, Loc.translate("step2k.panel.caption.graphicsfolder") + ":", true));

            // Both lockers are attached to the outer manager: the Format locker to the whole
            // screen-registration row, and the SRAddMarks locker to the marks options button only,
            // so the marks checkbox itself never gets a locker.
            TGC_TParameterLocker lockerFormat = new TGC_TParameterLocker(mModel, "Format", "FatPDF");
            TGC_TParameterLocker lockerAddMarks = new TGC_TParameterLocker(mModel, "SRAddMarks", Boolean.FALSE);

            mParameterManager.addLocker(containerScreenRegistration, lockerFormat);
            mParameterManager.addLocker(marksOptionsButton, lockerAddMarks);
        }

        /**
         * All seven refreshes share one try block. An exception prints its stack trace and stops
         * the remaining refreshes in this tab, but it does not stop the other tabs or the manager
         * update in the outer update().
         */
        public void update() {
            try {
                mAddMarks.update();
                mOutputFormat.update();
                mVerso.update();
                mScreenRegistration.update();
                mContinuousPrinting.update();
                mMaxBleedDistance.update();
                mGraphicsFolder.update();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    
    /**
     * Covers the template source and the filling-order settings. Three parameter boxes are stacked
     * in an overlay, and revealers show the one that matches TemplateFormat. Lockers tie the order
     * toggles to SequenceFromTemplate and the tune row to the CAD file type.
     */
    private class LayoutTabPanel extends BG_TPageBox {
        
        private TGC_TSmartDestinationSelector mTemplateBrowse;
        private TGC_TSmartDestinationSelector mPdfplaTemplateBrowse;
        private TGC_TCustomSettingFileSelector mTunesCF2;
        private TGC_TCustomSettingFileSelector mTunesDXF;
        private TGC_TCustomSettingFileSelector mStyles;
        private TGC_TCheckBox mSequenceFromTemplate;
        private TGC_TTemplateToggleGroup mSequenceStartPosition;
        private TGC_TTemplateToggleGroup mSequenceDirection;
        private TGC_TTemplateToggleGroup mSequencePattern;
        private TGC_TComboBox mTemplateFormat;
        private TGC_TTemplateText mTemplateDieName;

        public LayoutTabPanel() {
            
            setBorder(BG_TBorderFactory.createDefaultTabBorder());

            // Template: format
            String formatNames[] = new String[3];
            formatNames[0] = Loc.translate("step2k.panel.caption.templatecad");
            formatNames[1] = Loc.translate("step2k.panel.caption.templatepdfpla");
            formatNames[2] = Loc.translate("step2k.panel.caption.templatediedb");
            
            Vector formatOptions = new Vector(3);
            // The loop count must stay equal to formatNames.length, or the combo's values and
            // labels fall out of step.
            for (int i = 0; i < 3; ++i) {
                formatOptions.add(new BG_TUInt32(i));
            }
            
            mTemplateFormat = new TGC_TComboBox(mModel, "TemplateFormat", formatOptions, formatNames);
            mTemplateFormat.setDisplayName(Loc.translate("step2k.panel.caption.templateFormat"));
            
            // Template: PDF/PLA file
            PdfplaTemplateResourceFilter templateResourceFilter = new PdfplaTemplateResourceFilter();
            // Bound to the _SRInputfileNameForTemplate option and limited to .pdfpla files by the
            // filter added below.
            mPdfplaTemplateBrowse = new TGC_TSmartDestinationSelector(mModel, "_SRInputfileNameForTemplate");
            mPdfplaTemplateBrowse.setColumns(10);
            mPdfplaTemplateBrowse.setTemplate(mTemplateModel.GetTName());
            mPdfplaTemplateBrowse.addFilter(templateResourceFilter);
            mPdfplaTemplateBrowse.setDisplayName(Loc.translate("step2k.panel.caption.templateFileName"));
            BG_TURL jobUrl = mModel.GetJobURL();
            if (jobUrl != null) {
                mPdfplaTemplateBrowse.setBrowseStartPoint(jobUrl, null);
            }
            
            // Template: CAD file
            CadTemplateResourceFilter resourceFilter = new CadTemplateResourceFilter();
            // Bound to CADFile, the same option getCadType reads. Choosing a file of another type
            // therefore changes which tune boxes are shown on the next manager update.
            mTemplateBrowse = new TGC_TSmartDestinationSelector(mModel, "CADFile");
            mTemplateBrowse.setColumns(10);
            mTemplateBrowse.setTemplate(mTemplateModel.GetTName());
            mTemplateBrowse.addFilter(resourceFilter);
            mTemplateBrowse.setDisplayName(Loc.translate("step2k.panel.caption.CADFileName"));
            if (jobUrl != null) {
                mTemplateBrowse.setBrowseStartPoint(jobUrl, null);
            }
            
        	// Template: DieName
            mTemplateDieName = new TGC_TTemplateText(mModel, "Die", mTemplateModel, true);
            mTemplateDieName.setDisplayName(Loc.translate("step2k.panel.caption.DieName"));
                        
            // Tunes: CF2
            Vector tuneNames = new Vector();
            // The CF2 tune selector gets the two names TRN and TNR, the "bg_data_custom" root, the
            // "dat/cad/cff2" folder and the ".itune" extension.
            tuneNames.add("TRN");
            tuneNames.add("TNR");
            mTunesCF2 = new TGC_TCustomSettingFileSelector(mModel, "TuneFile", "bg_data_custom", "dat/cad/cff2", ".itune", tuneNames);
            mTunesCF2.setDisplayName(Loc.translate("step2k.parameter.cf2tunefile"));
            
            // Tunes: DXF
            Vector tuneDxfNames = new Vector();
            tuneDxfNames.add("");
            mTunesDXF = new TGC_TCustomSettingFileSelector(mModel, "DXFTuneFile", "bg_data_custom", "dat/cad/dxf", ".itune", tuneDxfNames);
            mTunesDXF.showMessage(false);
            mTunesDXF.setDisplayName(Loc.translate("step2k.parameter.dxftunefile"));
            
            // Styles:
            Vector stylesNames = new Vector();
            stylesNames.add("");
            mStyles = new TGC_TCustomSettingFileSelector(mModel, "StyleFile", "bg_data_custom", "dat/cad/styles", ".xml", stylesNames);
            mStyles.setDisplayName(Loc.translate("step2k.panel.caption.style"));

            // Order definition:
            mSequenceFromTemplate = new TGC_TCheckBox(mModel, Loc.translate("step2k.panel.checkbox.customfillingorder"), "SequenceFromTemplate", true);
            
            // Values, icons and labels are parallel arrays ordered tl, tr, bl, br. The icons given
            // here are only the starting ones; the direction and pattern groups get new icons from
            // the update helpers.
            mSequenceStartPosition = new TGC_TTemplateToggleGroup(mModel,
                "SequenceStartPosition",
                new String[] {"tl", "tr", "bl", "br"},
                new Icon[] {
                    new BG_TImageIcon("order-start-tl_template"),
                    new BG_TImageIcon("order-start-tr_template"),
                    new BG_TImageIcon("order-start-bl_template"),
                    new BG_TImageIcon("order-start-br_template")},
                new String[] {
                    Loc.translate("quickstep.origin_tl"),
                    Loc.translate("quickstep.origin_tr"),
                    Loc.translate("quickstep.origin_bl"),
                    Loc.translate("quickstep.origin_br")},
                mTemplateModel
            );
            
            mSequenceStartPosition.setDisplayName(Loc.translate("step2k.panel.label.sequencestartposition"));
            
            // Index 0 is horizontal and index 1 is vertical. updateSequenceDirectionIcons replaces
            // icons by these indices, so reordering this array would put arrows on the wrong
            // buttons.
            mSequenceDirection = new TGC_TTemplateToggleGroup(mModel,
                "SequenceDirection",
                new String[] {"h", "v"},
                new Icon[] {
                    new BG_TImageIcon("order-direction-2right_template"),
                    new BG_TImageIcon("order-direction-2bottom_template")},
                new String[] {
                    Loc.translate("quickstep.direction_h"),
                    Loc.translate("quickstep.direction_v")},
                mTemplateModel
            );
            
            mSequenceDirection.setDisplayName(Loc.translate("step2k.panel.label.sequencedirection"));
            
            // Index 0 is snake and index 1 is zigzag, matching the indices used in
            // updateSequencePatternIcons.
            mSequencePattern = new TGC_TTemplateToggleGroup(mModel,
                "SequencePattern",
                new String[] {"snake", "zigzag"},
                new Icon[] {
                    new BG_TImageIcon("order-tl-hor-snake_template"),
                    new BG_TImageIcon("order-tl-hor-zigzag_template")},
                new String[] {
                    Loc.translate("quickstep.pattern_snake"),
                    Loc.translate("quickstep.pattern_zigzag")},
                mTemplateModel
            );
            
            mSequencePattern.setDisplayName(Loc.translate("step2k.panel.label.sequencepattern"));
            
            // Layouting:
            TGC_TParameterGroup group = new TGC_TParameterGroup(true);

            BG_TInfoTextArea infoTextArea = new BG_TInfoTextArea(Loc.translate("step2k.panel.info.customfillingorder2"));
            TGC_TParameterContainer containerInfoTextArea = new TGC_TParameterContainer(group, infoTextArea, null, true);
            
            // The CF2 and DXF tunes sit in separate boxes so Cf2Revealer and DxfRevealer can hide
            // each one on its own while the row itself stays present.
            TGC_TParameterBox cf2TuneBox = new TGC_TParameterBox(BG_TSystem.MAC_OS_X ? 0 : 3);
            cf2TuneBox.add(mTunesCF2);
            cf2TuneBox.add(createSmallLabel("(CFF2)   "));
            
            TGC_TParameterBox dfxTuneBox = new TGC_TParameterBox(BG_TSystem.MAC_OS_X ? 0 : 3);
            dfxTuneBox.add(mTunesDXF);
            dfxTuneBox.add(createSmallLabel("(DXF)"));
            
            TGC_TParameterBox tuneBox = new TGC_TParameterBox();
            tuneBox.add(cf2TuneBox);
            tuneBox.add(dfxTuneBox);
            
            TGC_TParameterContainer containerSequenceStartPosition = new TGC_TParameterContainer(group, mSequenceStartPosition, Loc.translate("step2k.panel.label.sequencestartposition") + ":");
            TGC_TParameterContainer containerSequenceDirection = new TGC_TParameterContainer(group, mSequenceDirection, Loc.translate("step2k.panel.label.sequencedirection") + ":");
            TGC_TParameterContainer containerSequencePattern = new TGC_TParameterContainer(group, mSequencePattern, Loc.translate("step2k.panel.label.sequencepattern") + ":");
            TGC_TParameterContainer containerTune = new TGC_TParameterContainer(group, tuneBox, Loc.translate("step2k.panel.caption.tune") + ":");
            TGC_TParameterContainer containerCadTemplate = new TGC_TParameterContainer(group, mTemplateBrowse, Loc.translate("step2k.panel.caption.CADFileName") + ":", true);
            TGC_TParameterContainer containerPdfplaTemplate = new TGC_TParameterContainer(group, mPdfplaTemplateBrowse, Loc.translate("step2k.panel.caption.templateFileName") + ":", true);
            TGC_TParameterContainer containerDieTemplate = new TGC_TParameterContainer(group, mTemplateDieName, Loc.translate("step2k.panel.caption.DieName") + ":", true);
            TGC_TParameterContainer containerStyle = new TGC_TParameterContainer(group, mStyles, Loc.translate("step2k.panel.caption.style") + ":");

            BG_TPageBox cadParameters = new BG_TPageBox();
            cadParameters.add(containerCadTemplate);
            cadParameters.add(containerTune);
            cadParameters.add(containerStyle);

            BG_TPageBox pdfplaParameters = new BG_TPageBox();
            pdfplaParameters.add(containerPdfplaTemplate);
            
            BG_TPageBox dieParameters = new BG_TPageBox();
            dieParameters.add(containerDieTemplate);
            
            // The three template parameter boxes overlay each other; revealers show the one for the selected format.
            BG_TInsetablePanel templateParameters = new BG_TInsetablePanel();
            // Making the panel non-opaque lets the tab background show through the overlay where
            // the stacked boxes leave space.
            templateParameters.setOpaque(false);
            templateParameters.setLayout(new BG_TOverlayLayout());
            templateParameters.add(cadParameters);
            templateParameters.add(pdfplaParameters);
            templateParameters.add(dieParameters);
            
            // Layout components:
            add(new TGC_TParameterContainer(group, mTemplateFormat, Loc.translate("step2k.panel.caption.templateFormat") + ":", false));
            add(templateParameters);
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(new TGC_TParameterContainer(group, mSequenceFromTemplate, null));
            add(containerInfoTextArea);
            add(containerSequenceStartPosition);
            add(containerSequenceDirection);
            add(containerSequencePattern);
            group.invalidate();
            
            // One locker instance serves all three order rows, so they always share the same lock
            // state.
            TGC_TParameterLocker lockerSequenceFromTemplate = new TGC_TParameterLocker(mModel, "SequenceFromTemplate", Boolean.TRUE);
            
            // The cf2 and dxf revealers follow the CAD file extension, the tune row is locked for
            // MFG files, and the three template boxes follow TemplateFormat.
            mParameterManager.addRevealer(cf2TuneBox, new Cf2Revealer());
            mParameterManager.addRevealer(dfxTuneBox, new DxfRevealer());
            mParameterManager.addLocker(containerTune, new MappingLocker());
            mParameterManager.addRevealer(cadParameters, new CadTemplateRevealer());
            mParameterManager.addRevealer(pdfplaParameters, new PdfplaTemplateRevealer());
            mParameterManager.addRevealer(dieParameters, new DieTemplateRevealer());
            mParameterManager.addLocker(containerSequenceStartPosition, lockerSequenceFromTemplate);
            mParameterManager.addLocker(containerSequenceDirection, lockerSequenceFromTemplate);
            mParameterManager.addLocker(containerSequencePattern, lockerSequenceFromTemplate);
        }

        /**
         * The toggle groups are reloaded before their icons are rebuilt. The icon helpers read
         * SequenceStartPosition and SequenceDirection straight from mModel.
         */
        public void update() {
            
            mTemplateFormat.update();
            mTemplateBrowse.update();
            mPdfplaTemplateBrowse.update();
            mTemplateDieName.update();
            mTunesCF2.update();
            mTunesDXF.update();
            mStyles.update();
            mSequenceFromTemplate.update();
            
            // Update toggles:
            mSequenceStartPosition.update();
            mSequenceDirection.update();
            mSequencePattern.update();
            
            updateSequenceDirectionIcons();
            updateSequencePatternIcons();
        }
        
        /**
         * The horizontal arrow (index 0) points right when the start is in the left column (tl or
         * bl), and left otherwise. The vertical arrow (index 1) points down when the start is on
         * the top row (tl or tr), and up otherwise. For example, "br" gives 2left and 2top. A null
         * value leaves both icons unchanged, and any other string falls into the else branches.
         */
        private void updateSequenceDirectionIcons() {
            
            String value = (String)mModel.getOption("SequenceStartPosition");
            if (value != null) {
                
                // Horizontal:
                if ("tl".equals(value) || "bl".equals(value)) {
                    mSequenceDirection.setIconAt(new BG_TImageIcon("order-direction-2right_template"), 0);
                }
                else {
                    mSequenceDirection.setIconAt(new BG_TImageIcon("order-direction-2left_template"), 0);
                }
                
                // Vertical:
                if ("tl".equals(value) || "tr".equals(value)) {
                    mSequenceDirection.setIconAt(new BG_TImageIcon("order-direction-2bottom_template"), 1);
                }
                else {
                    mSequenceDirection.setIconAt(new BG_TImageIcon("order-direction-2top_template"), 1);
                }
            }
        }

        /**
         * The icon name is built as "order-<position>-<hor|vert>-<pattern>_template". A start of
         * "br" with direction "v" gives "order-br-vert-snake_template" and
         * "order-br-vert-zigzag_template". A null position, or one containing templates, is drawn
         * as "tl", and any direction other than "v", including null, is drawn as "hor".
         */
        private void updateSequencePatternIcons() {
            
            String position = (String)mModel.getOption("SequenceStartPosition");
            if (position == null || SmartName.ContainsTemplates(position)) {
                position = "tl";
            }
            
            String direction;
            if ("v".equals((String)mModel.getOption("SequenceDirection"))) {
                direction = "vert";
            }
            else {
                direction = "hor";
            }

            String snakeIconName = "order-" + position + "-" + direction + "-snake_template";
            String zigzagIconName = "order-" + position + "-" + direction + "-zigzag_template";
            
            mSequencePattern.setIconAt(new BG_TImageIcon(snakeIconName), 0);
            mSequencePattern.setIconAt(new BG_TImageIcon(zigzagIconName), 1);
        }

        /**
         * Locks the tune row only when CADFile ends in ".mfg". A null CAD type, meaning no file or
         * another extension, leaves the row unlocked.
         */
        private class MappingLocker implements TGC_ILocker {

            public boolean isLocked() {
                
                if ("MFG".equals(getCadType())) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        
        /**
         * Hides the CF2 tune only for DXF files. With "a.mfg", or with no CAD type, both tune
         * boxes stay visible; with "a.dxf" only the DXF box remains.
         */
        private class Cf2Revealer implements TGC_IRevealer {

            public boolean isVisible() {
                
                if ("DXF".equals(getCadType())) {
                    return false;
                }
                else {
                    return true;
                }
            }
        }

        /**
         * The mirror of Cf2Revealer: the DXF tune box is hidden only when the CAD file is a CF2
         * file.
         */
        private class DxfRevealer implements TGC_IRevealer {

            public boolean isVisible() {
                
                if ("CF2".equals(getCadType())) {
                    return false;
                }
                else {
                    return true;
                }
            }
        }
        
        /**
         * The three template revealers test the values 0, 1 and 2, so for these values exactly one
         * overlaid box is visible. A value outside 0..2 hides all three, and a non-BG_TUInt32 or
         * null option throws when cast or read.
         */
        private class CadTemplateRevealer implements TGC_IRevealer {

            public boolean isVisible() {

                return ((BG_TUInt32)mModel.getOption("TemplateFormat")).intValue() == 0;
            }
        }
        
        private class PdfplaTemplateRevealer implements TGC_IRevealer {

            public boolean isVisible() {

                return ((BG_TUInt32)mModel.getOption("TemplateFormat")).intValue() == 1;
            }
        }
        
        private class DieTemplateRevealer implements TGC_IRevealer {
	    	
	    	public boolean isVisible() {
	    		return ((BG_TUInt32)mModel.getOption("TemplateFormat")).intValue() == 2;
	    	}
		}
    }

    
    /**
     * Plate size, shrink and the sheet's offset and position on the plate. Its fields use the
     * formula controller's SN model instead of mTemplateModel, and no lockers or revealers are
     * registered for this tab.
     */
    private class PlateTabPanel extends BG_TPageBox {
        
        private TGC_TFormattedTemplateTextField mHPlate;
        private TGC_TFormattedTemplateTextField mVPlate;
        private TGC_TFormattedTemplateTextField mHShrink;
        private TGC_TFormattedTemplateTextField mVShrink;
        private QuickStep_TSheetPositionPanel mSheetPositionOnPlate;
        private TGC_TFormattedTemplateTextField mSheetHOffset;
        private TGC_TFormattedTemplateTextField mSheetVOffset;
        private TGC_TParameterContainer mVOffsetContainer;

        public PlateTabPanel() {
         
            // Taken once per construction and shared by all six text fields of this tab.
            SN_TModel snModel = mModel.getFormulaController().getSNAllModel();
            
            // Create control elements:
            mHPlate = new TGC_TFormattedTemplateTextField(mModel, "HPlate", snModel, 10);
            mHPlate.setFormat(mDistanceFormat);
            mHPlate.setDisplayName(Loc.translate("quickstep.parameter.hplate"));
            
            mVPlate = new TGC_TFormattedTemplateTextField(mModel, "VPlate", snModel, 10);
            mVPlate.setFormat(mDistanceFormat);
            mVPlate.setDisplayName(Loc.translate("quickstep.parameter.vplate"));
            
            // The two shrink fields use the percent format; every other field in this tab uses the
            // distance format.
            mHShrink = new TGC_TFormattedTemplateTextField(mModel, "HShrink", snModel, 10);
            mHShrink.setFormat(mPercentFormat);
            mHShrink.setDisplayName(Loc.translate("quickstep.parameter.hshrink"));
            
            mVShrink = new TGC_TFormattedTemplateTextField(mModel, "VShrink", snModel, 10);
            mVShrink.setFormat(mPercentFormat);
            mVShrink.setDisplayName(Loc.translate("quickstep.parameter.vshrink"));
            
            mSheetHOffset = new TGC_TFormattedTemplateTextField(mModel, "HSheetOffset", snModel, 10);
            mSheetHOffset.setFormat(mDistanceFormat);
            mSheetHOffset.setDisplayName(Loc.translate("quickstep.parameter.hsheetoffset"));
            
            mSheetVOffset = new TGC_TFormattedTemplateTextField(mModel, "VSheetOffset", snModel, 10);
            mSheetVOffset.setFormat(mDistanceFormat);
            mSheetVOffset.setDisplayName(Loc.translate("quickstep.parameter.vsheetoffset"));
            
            mSheetPositionOnPlate = new QuickStep_TSheetPositionPanel(mModel);
            
            // Init layout:
            TGC_TParameterGroup group = new TGC_TParameterGroup(true);

            // In each horizontal and vertical pair only the horizontal container carries the
            // caption; the vertical one is created with a null caption and differs only by its
            // icon.
            TGC_TParameterContainer containerPlateSizeH = createParameterContainer(group,
                mHPlate, Loc.translate("step2k.caption.platesize") + ": ",
                new BG_TImageIcon("size-horizontal"), true);
            
            TGC_TParameterContainer containerPlateSizeV = createParameterContainer(group,
                mVPlate, null, new BG_TImageIcon("size-vertical"), true);
            
            TGC_TParameterContainer containerPlateShrinkH = createParameterContainer(group, 
                mHShrink, Loc.translate("quickstep.caption.shrink") + ": ",
                new BG_TImageIcon("size-horizontal"), true);

            TGC_TParameterContainer containerPlateShrinkV = createParameterContainer(group,
                mVShrink, null, new BG_TImageIcon("size-vertical"), true);

            TGC_TParameterContainer containerSheetOffsetH = createParameterContainer(group,
                mSheetHOffset, Loc.translate("step2k.caption.sheetoffset") + ": ",
                new BG_TImageIcon("offset-horizontal"), true);
            
            // Kept as a field because setVerticalOrientation later replaces its label icon. The
            // starting icon here is the vertical variant.
            mVOffsetContainer = createParameterContainer(group, mSheetVOffset,
                null, new BG_TImageIcon("offset-vertical-to-top"), true);

            TGC_TParameterContainer containerSheetPositionOnPlate = new TGC_TParameterContainer(
                group, mSheetPositionOnPlate,
                Loc.translate("quickstep.caption.sheetposition") + ":", false);

            // Layout:
            setBorder(BG_TBorderFactory.createDefaultTabBorder());
            add(containerPlateSizeH);
            add(containerPlateSizeV);
            // A fixed 13-pixel vertical gap separates the plate-size pair from the shrink pair.
            add(Box.createVerticalStrut(13));
            add(containerPlateShrinkH);
            add(containerPlateShrinkV);
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(containerSheetPositionOnPlate);
            add(containerSheetOffsetH);
            add(mVOffsetContainer);
            group.invalidate();     
        }

        public void update() {
            
            mVPlate.update();
            mHPlate.update();
            mVShrink.update();
            mHShrink.update();
            
            mSheetVOffset.update();
            mSheetHOffset.update();
            
            mSheetPositionOnPlate.update();
        }
        
        
        /**
         * Called from updateVerticalOrientation on every outer update and on each TemplateFormat
         * change. A vertical orientation restores the "to-top" icon that the container started
         * with; otherwise the plain vertical offset icon is used. A new icon object is created on
         * every call.
         */
        public void setVerticalOrientation(boolean isVertical) {
            
            Icon icon;
            
            if (isVertical) {
                icon = new BG_TImageIcon("offset-vertical-to-top");
            }
            else {
                icon = new BG_TImageIcon("offset-vertical");
            }
            
            mVOffsetContainer.getLabel().setIcon(icon);
        }
    }

    
    /**
     * Sheet size and the blank's position on the sheet. Each group of fields is locked by its own
     * template checkbox through lockers registered on the shared outer manager.
     */
    private class SheetTabPanel extends BG_TPageBox {
        
        private TGC_TCheckBox mSheetFromTemplate;
        private TGC_TFormattedTemplateTextField mVSheet;
        private TGC_TFormattedTemplateTextField mHSheet;
        private TGC_TCheckBox mBlankFromJDF;
        private QuickStep_TSheetPositionPanel mBlankOnSheet;
        private TGC_TFormattedTemplateTextField mBlankVOffset;
        private TGC_TFormattedTemplateTextField mBlankHOffset;
        private TGC_TParameterContainer mVOffsetContainer;
        
        public SheetTabPanel() {
            
            SN_TModel snModel = mModel.getFormulaController().getSNAllModel();

            // Create control elements:
            mSheetFromTemplate = new TGC_TCheckBox(mModel, Loc.translate("step2k.panel.checkbox.customsheetsize"), "SheetSizeFromTemplate", true);
                       
            mHSheet = new TGC_TFormattedTemplateTextField(mModel, "HSheet", snModel, 10);
            mHSheet.setFormat(mDistanceFormat);
            mHSheet.setDisplayName(Loc.translate("quickstep.parameter.hsheet"));
            
            mVSheet = new TGC_TFormattedTemplateTextField(mModel, "VSheet", snModel, 10);
            mVSheet.setFormat(mDistanceFormat);
            mVSheet.setDisplayName(Loc.translate("quickstep.parameter.vsheet"));
                                   
            mBlankFromJDF = new TGC_TCheckBox(mModel, Loc.translate("step2k.panel.checkbox.customblankposition"), "BlankPositionFromTemplate", true);
            mBlankFromJDF.setDisplayName(Loc.translate("step2k.parameter.customblankposition"));
            
            // The second position panel is switched from its default option names to BlankVReg and
            // BlankHReg, so it edits the blank's registration and not the sheet's.
            mBlankOnSheet = new QuickStep_TSheetPositionPanel(mModel);
            mBlankOnSheet.setRestricted(1);
            mBlankOnSheet.setOptionNames("BlankVReg", "BlankHReg");
            
            mBlankVOffset = new TGC_TFormattedTemplateTextField(mModel, "BlankVOffset", snModel, 10);
            mBlankVOffset.setFormat(mDistanceFormat);
            mBlankVOffset.setDisplayName(Loc.translate("step2k.parameter.blankvoffset"));
            
            mBlankHOffset = new TGC_TFormattedTemplateTextField(mModel, "BlankHOffset", snModel, 10);
            mBlankHOffset.setFormat(mDistanceFormat);
            mBlankHOffset.setDisplayName(Loc.translate("step2k.parameter.blankhoffset"));
                                   
            // Init layout:
            TGC_TParameterGroup group = new TGC_TParameterGroup(true);

            TGC_TParameterContainer containerSheetSizeH = createParameterContainer(group,
                mHSheet, null, new BG_TImageIcon("size-horizontal"), true);
            
            TGC_TParameterContainer containerSheetSizeV = createParameterContainer(group,
                mVSheet, null, new BG_TImageIcon("size-vertical"), true);

            BG_TInfoTextArea infoTextArea = new BG_TInfoTextArea(Loc.translate("step2k.panel.info.customsheetsize2"));
            TGC_TParameterContainer containerInfoTextArea = new TGC_TParameterContainer(group, infoTextArea, null, true);
            
            TGC_TParameterContainer containerBlankHOffset = createParameterContainer(group,
                mBlankHOffset, Loc.translate("step2k.panel.label.blankoffset") + ": ",
                new BG_TImageIcon("offset-horizontal"), true);
            
            mVOffsetContainer = createParameterContainer(group,
                mBlankVOffset, null,
                new BG_TImageIcon("offset-vertical-to-top"), true);

            TGC_TParameterContainer containerBlankPositionOnSheet = new TGC_TParameterContainer(
                group, mBlankOnSheet,
                Loc.translate("step2k.panel.label.blankpositiononsheet") + ":", false);
                                    
            BG_TInfoTextArea infoTextArea2 = new BG_TInfoTextArea(Loc.translate("step2k.panel.info.customblankposition2"));
            TGC_TParameterContainer containerInfoTextArea2 = new TGC_TParameterContainer(group, infoTextArea2, null, true);
            
            // build layout:
            setBorder(BG_TBorderFactory.createDefaultTabBorder());
            add(new TGC_TParameterContainer(group, mSheetFromTemplate, Loc.translate("step2k.caption.sheetsize") + ": "));
            add(containerInfoTextArea);
            add(containerSheetSizeH);
            add(containerSheetSizeV);
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(new TGC_TParameterContainer(group, mBlankFromJDF, Loc.translate("step2k.panel.label.customblankposition") + ":"));
            add(containerInfoTextArea2);
            add(containerBlankPositionOnSheet);
            add(containerBlankHOffset);
            add(mVOffsetContainer);
            group.invalidate();
            
            // Both sheet-size fields share one locker on SheetSizeFromTemplate. The blank-position
            // controls share another on BlankPositionFromTemplate; mBlankOnSheet is registered
            // both on its own and through its container.
            TGC_TParameterLocker lockerSheetFromJDF = new TGC_TParameterLocker(mModel, "SheetSizeFromTemplate", Boolean.TRUE);
            TGC_TParameterLocker lockerBlankPositionFromJDF = new TGC_TParameterLocker(mModel, "BlankPositionFromTemplate", Boolean.TRUE);
            
            mParameterManager.addLocker(containerSheetSizeV, lockerSheetFromJDF);
            mParameterManager.addLocker(containerSheetSizeH, lockerSheetFromJDF);
            mParameterManager.addLocker(containerBlankPositionOnSheet, lockerBlankPositionFromJDF);
            mParameterManager.addLocker(mBlankOnSheet, lockerBlankPositionFromJDF);
            mParameterManager.addLocker(mVOffsetContainer, lockerBlankPositionFromJDF);
            mParameterManager.addLocker(containerBlankHOffset, lockerBlankPositionFromJDF);
        }
       
        /**
         * The checkboxes are refreshed before the fields they control, so the values match once
         * the outer update() runs the manager afterwards.
         */
        public void update() {
            
            mSheetFromTemplate.update();
            
            mVSheet.update();
            mHSheet.update();
            
            mBlankFromJDF.update();
            mBlankOnSheet.update();
            mBlankVOffset.update();
            mBlankHOffset.update();
        }
        
        
        /**
         * Same icon rule as the Plate tab: the vertical orientation shows the "to-top" variant,
         * and otherwise the plain vertical offset icon replaces it.
         */
        public void setVerticalOrientation(boolean isVertical) {
            
            Icon icon;
            
            if (isVertical) {
                icon = new BG_TImageIcon("offset-vertical-to-top");
            }
            else {
                icon = new BG_TImageIcon("offset-vertical");
            }
            
            mVOffsetContainer.getLabel().setIcon(icon);
        }
    }
}
