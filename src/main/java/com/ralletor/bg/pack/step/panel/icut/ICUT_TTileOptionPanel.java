/*
 * Builds and maintains the Swing options panel for a tiling step, binding each widget to a named
 * option of a tile options model. The widgets are built on the first update() call. Each later
 * update() refreshes every bound widget, syncs the tile report output context, passes chain inputs
 * to the die-shape panel and re-applies the revealers and lockers. An option-change listener on
 * the model keeps the size label, the report context and the lockers current as options change.
 * Three buttons open modal dialogs whose panels edit one shared transactional adapter over the
 * same model. The adapter commits on Yes and rolls back otherwise.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileDataProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateToggleGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_IRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TComboBoxValidator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TTransactionalOptionsAdapter;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ICUT_TTileOptionPanel extends TGF_TAbstractOptionsPanel{
    /**
     * Runs once when the class loads, so the icut strings are registered before any Loc.translate
     * call in this class, including those in initialize() and the dialog actions.
     */
    static
    {
        Loc.addDatabase("icut");
    }

    /**
     * Guards update() so the widgets are built only on the first call; once set it stays true for
     * the life of the panel.
     */
    private boolean iInitialized = false;

    /**
     * Field initializers run after super(...) returns, so this cast applies to whatever getModel()
     * yields once the superclass constructor has finished; a model of any other type would throw
     * ClassCastException while the panel is being constructed.
     */
    private ICUT_TTileOptionsModel iModel = (ICUT_TTileOptionsModel)getModel();
    /**
     * Built in initialize() from the model's template names and passed to the template-aware
     * fields here and in all three dialog panels, so a dialog can only be built after the first
     * update() has run.
     */
    private SN_TModel iTemplateModel;

    /**
     * Stays null until getTransactionalModel() first creates it; after that every dialog action
     * and dialog panel reuses this one instance.
     */
    private TGF_TTransactionalOptionsAdapter iTransactionalModel;

    //Format variables for general options
    private SN_TUnitFormat iDistanceFormat;

    //Inputs panel
    private ICUT_TSmartInkPanel iDieShapePanel;
    private TGC_TCheckBox iAddOverlap;
    /**
     * Bound to AllTilesEqualSize; it is locked in Mode 0, 3 or 4 and also while AddOverlap is
     * cleared.
     */
    private TGC_TCheckBox iAllTilesEqualSize;
    private TilingSequenceOptionsPanel iTilingSequenceOptionsPanel;
    private OverlapOptionsPanel iOverlapOptionsPanel;
    /**
     * Bound to AutoRotate; its row is shown only while Mode is 0 or 2.
     */
    private TGC_TCheckBox iAutoRotate;
    /**
     * Bound to ResizeGraphic; its row is shown only while Mode is 3.
     */
    private TGC_TCheckBox iResizeGraphic;

    //Options panel
    private TGC_TComboBox iMode;
    /**
     * Bound to TileVCount; its row is shown only while Mode is 1, and newline and tab characters
     * are rejected.
     */
    private TGC_TTemplateText iVCount;
    private TGC_TTemplateText iHCount;
    /**
     * Bound to TileHeight in millimetres; its row is shown only while Mode is 0 or 2.
     */
    private TGC_TFormattedTemplateTextField iVSize;
    /**
     * Bound to TileWidth; it shares the row rules of iVSize, and its caption comes from
     * iHSizeLabel.
     */
    private TGC_TFormattedTemplateTextField iHSize;
    /**
     * Bound to Scale, shown as a percentage with at most two decimal places.
     */
    private TGC_TFormattedTemplateTextField iScale;
    /**
     * Bound to Template, with choices from a custom-setting file provider; its row is shown only
     * while Mode is 3 and carries a combo validator.
     */
    private TGC_TSmartCombo iTileTemplate;
    //Holds the label of the iHSize field.
    private JLabel iHSizeLabel;
    /**
     * Bound to Bleed, stored in millimetres and limited by iDistanceFormat to 0 to 500.
     */
    private TGC_TFormattedTemplateTextField iBleedValue;
    /**
     * Bound to GMF, listing marks from TGC_TMarksProvider with autocomplete; it takes its template
     * names from "batchbrix.marks" rather than from iTemplateModel.
     */
    private TGC_TSmartCombo iSmartMarks;
    
    //Report panel
    private TGC_TCheckBox iCreateReport;
    private ReportOptionsPanel iReportOptionsPanel;

    /**
     * Holds every revealer, locker and validator set up in initialize(); its update() must run
     * after options change so that visibility and enabled state follow, which both update() and
     * OptionChangeHandler do.
     */
    private TGC_TParameterManager iParameterManager = new TGC_TParameterManager();

    /**
     * Creates a new Tile Options panel.
     */
    public ICUT_TTileOptionPanel()
    {
        // A fresh ICUT_TTileOptionsModel is handed to the superclass, and the iModel field
        // initializer then reads it back through getModel().
        super(new ICUT_TTileOptionsModel());
    }

    /**
     * This method updates the gui with contents of the associated model
     */
    public void update()
    {
        // All widget fields stay null until this first call builds them, so nothing that touches
        // them may run before update().
        if (!iInitialized)
        {
            initialize();
            iInitialized = true;
        }

        //Call the update function of all panel elements that are connected to options.
        //Dieshape
        updateTileSizeLabel();
        // Each widget pulls its current value from the model. The size caption was already
        // retitled just above from the current Mode.
        iDieShapePanel.update();
        iAddOverlap.update();
        iAllTilesEqualSize.update();

        //Options panel
        iMode.update();
        iVCount.update();
        iHCount.update();
        iVSize.update();
        iHSize.update();
        iScale.update();
        iBleedValue.update();
        iSmartMarks.update();
        iAutoRotate.update();
        iTileTemplate.update();
        iResizeGraphic.update();
        iCreateReport.update();
        // Re-syncs the TileReports output context with the check box. Option-change events only
        // report later edits to WriteTilePDFReport, not values already loaded into the model.
        createReportChanged();
        
        //Set the dialog field for a chain input step, if appropriate
        BG_TFileInfo[] chainInputs = getModel().getChainInputs();
        // Only a non-empty array is passed on; null or empty leaves the die-shape panel's inputs
        // as they were.
        if(chainInputs != null && chainInputs.length > 0)
        {
            iDieShapePanel.setInputs(chainInputs);
        }

        // Runs last so the revealers and lockers act on the values just loaded into every widget.
        iParameterManager.update(); // Update lockers/revealers
    }
    
    /**
     * Always answers true.
     */
    public boolean isPackable()
    {
        return true;
    }

    /**
     * Initializes the gui on the first update.
     */
    private void initialize()
    {
        setOpaque(false);
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        // One SN_TModel is shared by the template fields here and by the tiling sequence, overlap
        // and report dialog panels.
        iTemplateModel = new SN_TModel(getModel().getTemplateNames());
        T_TName bgMarks = getModel().createTemplateNames("batchbrix.marks");
        // Passed to the two tile-count fields below so they reject newline and tab.
        char[] invalidCharSet = {'\n', '\t'};

        //Initialize DieShape panel
        iDieShapePanel = new ICUT_TSmartInkPanel(iModel, "DieShape", iTemplateModel);
        iDieShapePanel.setDisplayName(Loc.translate("icut.caption.dieshapefromink"));
        
        iTilingSequenceOptionsPanel = new TilingSequenceOptionsPanel();

        // Locked in Mode 3 or 4. When cleared, it also locks the overlap options button and the
        // all-tiles-equal-size box through overlapModeLocker.
        iAddOverlap = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.addoverlap"), "AddOverlap");
        iAllTilesEqualSize =  new TGC_TCheckBox(iModel, Loc.translate("icut.caption.alltilesequalsize"), "AllTilesEqualSize");

        iOverlapOptionsPanel = new OverlapOptionsPanel();

        iAutoRotate = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.tile.autorotate"), "AutoRotate");
        iResizeGraphic = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.tile.resizegraphic"), "ResizeGraphic");

        //Some components need to show a value in the user's preferred unit, so here we take
        //the local preference once and use that for this dialog:
        String prefUnit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");

        //Create format for distance inputs, based on millimeters.
        iDistanceFormat = new SN_TUnitFormat("mm", prefUnit, Loc.translate("tgc.units." + prefUnit));
        // Values are stored in millimetres and shown in the user's preferred unit. This 0 to 500
        // mm range applies to bleed and to the overlap distance and glue area in the overlap
        // dialog.
        iDistanceFormat.setMinimumValue(0);
        iDistanceFormat.setMaximumValue(500);

        //Create a format for the tile sizes, allowing larger values than the distance format.
        SN_TUnitFormat mmFormat = new SN_TUnitFormat("mm", prefUnit, Loc.translate("tgc.units." + prefUnit));
        mmFormat.setMinimumValue(0);
        // Tile width and height accept up to 50000 mm, a hundred times the distance limit, so a
        // tile of 1200 mm passes here but would fail iDistanceFormat.
        mmFormat.setMaximumValue(50000);

        //Format for percentage values
        SN_TUnitFormat percentFormat = new SN_TUnitFormat("percent", "percent", Loc.translate("tgc.units.percent"));
        //Maximum = 2 digits after the comma
        percentFormat.setMaximumFractionDigits(2);
        //Minimun = 0 digits after the comma
        percentFormat.setMinimumFractionDigits(0);

        //initialize the Options panel
        iScale =  new TGC_TFormattedTemplateTextField(true, iModel, "Scale",  iTemplateModel, 0);
        iScale.setFormat(percentFormat);
        // The percent type info matches percentFormat, so a stored value and its shown text use
        // the same unit.
        iScale.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.Percent, true));
        iScale.setDisplayName(Loc.translate("icut.caption.scale"));

        //Create the choices table for 'Mode' parameter.
        Vector methodChoices = new Vector();
        // Values 0 to 4 pair by index with the five labels below: 0 fixed size, 1 fixed number, 2
        // maximum size, 3 template, 4 jigsaw. The revealers, the lockers and updateTileSizeLabel
        // all test these integers, so reordering either list changes behaviour.
        methodChoices.add(Integer.valueOf(0));
        methodChoices.add(Integer.valueOf(1));
        methodChoices.add(Integer.valueOf(2));
        methodChoices.add(Integer.valueOf(3));
        methodChoices.add(Integer.valueOf(4));

        String methodChoicesLabels[] = new String[]{
            Loc.translate("icut.caption.mode.fixedsize"),
            Loc.translate("icut.caption.mode.fixednumber"),
            Loc.translate("icut.caption.mode.maxsize"),
            Loc.translate("icut.caption.mode.template"),
            Loc.translate("icut.caption.mode.jigsaw")};
        // Stores the selected Integer under Mode, which drives every revealer and most lockers set
        // up at the end of initialize().
        iMode = new TGC_TComboBox(iModel, "Mode", methodChoices, methodChoicesLabels);
        iMode.setDisplayName(Loc.translate("icut.caption.tilemode"));

        iVCount = new TGC_TTemplateText(true, iModel, "TileVCount");
        iVCount.setIllegalCharacterSet(invalidCharSet);
        iVCount.setTemplate(iTemplateModel.GetTName());
        iVCount.setDisplayName(Loc.translate("icut.parameter.tilevcount"));
        iHCount = new TGC_TTemplateText(true, iModel, "TileHCount");
        iHCount.setIllegalCharacterSet(invalidCharSet);
        iHCount.setTemplate(iTemplateModel.GetTName());
        iHCount.setDisplayName(Loc.translate("icut.parameter.tilehcount"));

        //Create the tile size input fields.
        iVSize = new TGC_TFormattedTemplateTextField(true, iModel, "TileHeight", iTemplateModel, 0);
        // Width and height share mmFormat, not iDistanceFormat, so large tile sizes are allowed.
        iVSize.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
        iVSize.setFormat(mmFormat);
        iVSize.setDisplayName(Loc.translate("icut.parameter.tilevsize"));

        iHSize = new TGC_TFormattedTemplateTextField(true, iModel, "TileWidth",  iTemplateModel, 0);
        iHSize.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
        iHSize.setFormat(mmFormat);
        iHSize.setDisplayName(Loc.translate("icut.parameter.tilehsize"));

        iBleedValue =  new TGC_TFormattedTemplateTextField(true, iModel, "Bleed",  iTemplateModel, 0);
        iBleedValue.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
        iBleedValue.setFormat(iDistanceFormat);
        iBleedValue.setDisplayName(Loc.translate("icut.caption.bleed"));
        
        iSmartMarks = new TGC_TSmartCombo(iModel, "GMF", new TGC_TMarksProvider(), bgMarks);
        iSmartMarks.setAutoCompleteAllowed(true);
        iSmartMarks.setDisplayName(Loc.translate("icut.caption.marks"));

        TGC_TCustomSettingFileDataProvider tileTemplateDataProvider = new TGC_TCustomSettingFileDataProvider("bg_data_custom", "dat/tiling", ".xml", null);
        // Uses the shared template names like the other template fields, but its choices come from
        // the data provider above.
        iTileTemplate = new TGC_TSmartCombo(iModel, "Template", tileTemplateDataProvider, iTemplateModel.GetTName());
        iTileTemplate.setDisplayName(Loc.translate("icut.caption.tile.template"));
        iTileTemplate.setUnavailableChoiceAllowed(true);
        iTileTemplate.setAutoSelectAllowed(false);
        iTileTemplate.setPlaceholderText(Loc.translate("icut.caption.tile.selecttemplate"));
        iTileTemplate.setEmptyListText(Loc.translate("icut.caption.tile.notemplatesavailable"));
        // Not editable, so Template can only be set by picking from the provider's list; the
        // placeholder and empty-list texts set above cover the cases of no selection and no files.
        iTileTemplate.setEditable(false);

        iCreateReport = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.createtilepdfreport"), "WriteTilePDFReport");
        iReportOptionsPanel = new ReportOptionsPanel();

        //Create the advanced 'tile sequence options dialog' button.
        BG_TButton tilingSequenceOptionsButton = new BG_TButton(new TilingSequenceOptionsAction());
        // The mode combo, horizontal glue and the sequence button share one row, so the glue
        // pushes the button to the right edge.
        TGC_TParameterBox tilingSequenceParamBox = new TGC_TParameterBox();
        tilingSequenceParamBox.add(iMode, "None");
        tilingSequenceParamBox.add(Box.createHorizontalGlue());
        tilingSequenceParamBox.add(tilingSequenceOptionsButton);

        //Create the advanced 'report options dialog' button.
        BG_TButton reportOptionsButton = new BG_TButton(new ReportOptionsAction());
        // Same row pattern: report check box on the left, its options button pushed right by the
        // glue.
        TGC_TParameterBox reportParamBox = new TGC_TParameterBox();
        reportParamBox.add(iCreateReport);
        reportParamBox.add(Box.createHorizontalGlue());
        reportParamBox.add(reportOptionsButton);

        //Create the advanced 'overlap options dialog' button.
        BG_TButton overlapOptionsButton = new BG_TButton(new OverlapOptionsAction());
        // Same row pattern for the overlap check box and its options button.
        TGC_TParameterBox overlapParamBox = new TGC_TParameterBox();
        overlapParamBox.add(iAddOverlap);
        overlapParamBox.add(Box.createHorizontalGlue());
        overlapParamBox.add(overlapOptionsButton);
        
        //Create the parameter group for tile parameters
        TGC_TParameterGroup optionsParamGroup = new TGC_TParameterGroup(true);

        //Create the label of <iHSize>. Note that the text will then be changed depending
        //on the chosen method for tiling (see updateTileSizeLabel() and OptionChangeHandler).
        iHSizeLabel = new JLabel(Loc.translate("icut.label.maxtilesize"));
        // The text set at construction is replaced by updateTileSizeLabel on every update() and
        // every Mode change, so only the icon and the left text position set here last.
        iHSizeLabel.setIcon(new BG_TImageIcon("size-horizontal"));
        iHSizeLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        JLabel hcountLabel1 = new JLabel(Loc.translate("icut.label.numberoftiles"));
        hcountLabel1.setIcon(new BG_TImageIcon("step_hcount"));
        hcountLabel1.setHorizontalTextPosition(SwingConstants.LEFT);


        JLabel hSizeLabel2 = new JLabel(Loc.translate("icut.label.tilesize"));
        hSizeLabel2.setIcon(new BG_TImageIcon("size-horizontal"));
        hSizeLabel2.setHorizontalTextPosition(SwingConstants.LEFT);

        // This label-only container and the next one are added to paramBox1 but start hidden, and
        // no revealer is attached to them.
        TGC_TParameterContainer hSizeLabelC2 = new TGC_TParameterContainer(optionsParamGroup, null, hSizeLabel2, 1);
        hSizeLabelC2.setVisible(false);

        JLabel maxtilesizeLabel2 = new JLabel(Loc.translate("icut.label.maxtilesize"));
        maxtilesizeLabel2.setIcon(new BG_TImageIcon("size-horizontal"));
        maxtilesizeLabel2.setHorizontalTextPosition(SwingConstants.LEFT);

        TGC_TParameterContainer maxtilesizeLabelC2 = new TGC_TParameterContainer(optionsParamGroup, null, maxtilesizeLabel2, 1);
        maxtilesizeLabelC2.setVisible(false);

        //Now create the different parameter rows using these fields and labels.
        TGC_TParameterContainer hSizeRow1 = new TGC_TParameterContainer(optionsParamGroup, iHSize, iHSizeLabel, 1);
        // The height row uses only a vertical-size icon as its label, sitting under the width row
        // and its caption.
        TGC_TParameterContainer vSizeRow = new TGC_TParameterContainer(optionsParamGroup, iVSize, new JLabel(new BG_TImageIcon("size-vertical")), 1);
        TGC_TParameterContainer autoRotateRow = new TGC_TParameterContainer(optionsParamGroup, iAutoRotate);
        TGC_TParameterContainer allTilesEqualSizeRow = new TGC_TParameterContainer(optionsParamGroup,iAllTilesEqualSize);
        TGC_TParameterContainer hCountRow1 = new TGC_TParameterContainer(optionsParamGroup, iHCount, hcountLabel1, 1);
        TGC_TParameterContainer vCountRow = new TGC_TParameterContainer(optionsParamGroup, iVCount, new JLabel(new BG_TImageIcon("step_vcount")), 1);
        TGC_TParameterContainer templateRow = new TGC_TParameterContainer(optionsParamGroup, iTileTemplate, Loc.translate("icut.caption.tile.template") + ":", true);
        TGC_TParameterContainer resizeGraphicRow = new TGC_TParameterContainer(optionsParamGroup, iResizeGraphic);
        
        BG_TPageBox paramBox1 = new BG_TPageBox();
        paramBox1.add(new TGC_TParameterContainer(optionsParamGroup, tilingSequenceParamBox, Loc.translate("icut.caption.tilemode") + ":", true));
        paramBox1.add(hSizeRow1);
        paramBox1.add(hSizeLabelC2);
        paramBox1.add(maxtilesizeLabelC2);
        paramBox1.add(vSizeRow);
        paramBox1.add(autoRotateRow);
        // Measured after the mode, size and auto-rotate rows, before the count and template rows,
        // and then used to fix the box height. The revealers show at most three mode rows at once:
        // size and auto-rotate for Mode 0 or 2, two counts for 1, template and resize for 3, and
        // none for 4. So the box keeps one height whichever rows are showing.
        Dimension paramSize1 = paramBox1.getPreferredSize();
        paramBox1.add(hCountRow1);
        paramBox1.add(vCountRow);
        paramBox1.add(templateRow);
        paramBox1.add(resizeGraphicRow);
        paramBox1.setMinimumSize(paramSize1);
        paramBox1.setPreferredSize(paramSize1);
        // Width may stretch without limit while height stays at the measured value.
        paramBox1.setMaximumSize(new Dimension(Integer.MAX_VALUE, paramSize1.height));

        //Layout: put all together
        this.setLayout(new BG_TPageBoxLayout());
        add(paramBox1);
        add(TGC_TParameterSeparator.createGradientSeparator());
        // The die-shape panel contributes its ink-names and no-ink-found sub-panels to this layout
        // rather than being added itself.
        add(new TGC_TParameterContainer(optionsParamGroup, iDieShapePanel.getInkNamesPanel(), Loc.translate("icut.caption.dieshapefromink") + ":", true));
        add(new TGC_TParameterContainer(optionsParamGroup, iDieShapePanel.getNoInkFoundPanel2(), Loc.translate("icut.caption.ifnoinkfound") + ":", true));
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(optionsParamGroup,iScale,Loc.translate("icut.caption.scale") + ":", true));
        add(new TGC_TParameterContainer(optionsParamGroup,iBleedValue,Loc.translate("icut.caption.bleed") + ":", true));
        add(new TGC_TParameterContainer(optionsParamGroup,iSmartMarks,Loc.translate("icut.caption.marks") + ":", true));
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(optionsParamGroup,overlapParamBox,null, true));
        add(allTilesEqualSizeRow);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(new TGC_TParameterContainer(optionsParamGroup,reportParamBox,null, true));

        //Now setup the revealers:
        TGC_IRevealer advancedTileMode = 
            new TGC_TParameterRevealer(getModel(), "Mode", 0)
                .or(new TGC_TParameterRevealer(getModel(),"Mode", 2));
        // For example, Mode 1 shows only the two count rows, Mode 3 only the template and resize
        // rows, and Mode 4 none of the revealed rows.
        TGC_IRevealer fixedNumberMode = new TGC_TParameterRevealer(getModel(), "Mode", 1);
        TGC_IRevealer templateMode = new TGC_TParameterRevealer(getModel(), "Mode", 3);
        // Each row is shown only while its revealer matches the current Mode.
        iParameterManager.addRevealer(hSizeRow1,advancedTileMode);
        iParameterManager.addRevealer(vSizeRow,advancedTileMode);
        iParameterManager.addRevealer(autoRotateRow,advancedTileMode);
        iParameterManager.addRevealer(hCountRow1,fixedNumberMode);
        iParameterManager.addRevealer(vCountRow,fixedNumberMode);
        iParameterManager.addRevealer(templateRow,templateMode);
        iParameterManager.addRevealer(resizeGraphicRow,templateMode);

        //Now setup the lockers:
        TGC_TParameterLocker cutLocker = new TGC_TParameterLocker(getModel(), "WriteTilePDFReport", Boolean.FALSE);
        // Locker chain: modeLocker matches Mode 3 or 4, overlapModeLocker adds AddOverlap being
        // FALSE, and tilingModeLocker adds Mode 0. With Mode 2 and AddOverlap set, nothing matches
        // and the equal-size box is enabled; Mode 0 locks it even with overlap on.
        TGC_ILocker modeLocker = ((TGC_ILocker)new TGC_TParameterLocker(getModel(),"Mode",3))
            .or(new TGC_TParameterLocker(getModel(),"Mode",4));
        TGC_ILocker overlapModeLocker = modeLocker.or(new TGC_TParameterLocker(getModel(),"AddOverlap",Boolean.FALSE));
        TGC_ILocker tilingModeLocker = overlapModeLocker.or(new TGC_TParameterLocker(getModel(),"Mode",0));
        iParameterManager.addLocker(tilingSequenceOptionsButton, modeLocker);
        // The report options button is tied to WriteTilePDFReport being FALSE.
        iParameterManager.addLocker(reportOptionsButton, cutLocker);
        iParameterManager.addLocker(iAddOverlap, modeLocker);
        iParameterManager.addLocker(iAllTilesEqualSize, tilingModeLocker);
        iParameterManager.addLocker(overlapOptionsButton, overlapModeLocker);
        // Attaches a combo validator for the template combo to the template row's label.
        iParameterManager.addValidator(templateRow.getLabel(), new TGC_TComboBoxValidator(iTileTemplate.getCombo()));

        //The option change handler updates the report output context and the tile size label,
        //and refreshes the lockers/revealers.
        iModel.addOptionChangeListener(new OptionChangeHandler());
    }

    //Called after the 'Create PDF report' check box changes.
    private void createReportChanged()
    {
        // Checking the box ensures a TileReports output context with a translated name and
        // description. Clearing it removes that context, so the context exists only while reports
        // are requested. This runs from update() and from OptionChangeHandler.
        if (iCreateReport.isSelected())
        {
            iModel.ensureOutputContext("TileReports", Loc.translate("icut.outputcontext.tilereportfiles"), Loc.translate("icut.outputcontext.tilereportfiles.descr"), "OK");
        }
        else
        {
            iModel.removeOutputContext("TileReports");
        }
    }

    //Dialogs need transactional model for 'Ok/Cancel' functionality, therefore create a single, shared one.
    private TGF_TTransactionalOptionsAdapter getTransactionalModel()
    {
        // Created on first use and then shared, so every dialog action and dialog panel reads and
        // writes through the same adapter over getModel().
        if (iTransactionalModel == null)
        {
            iTransactionalModel = new TGF_TTransactionalOptionsAdapter(getModel());
        }
        return iTransactionalModel;
    }

    //When the tiling method changes, update the label of <iHSize>
    private void updateTileSizeLabel()
    {
        Object mode = getModel().getOption("Mode");
        // Integer.valueOf(2).equals sends a null or non-Integer Mode to the else branch. Only Mode
        // 2 gets the maximum-size caption; Mode 0, for example, gets the tile-size caption.
        if (Integer.valueOf(2).equals(mode))
        {
            //For 'maximum size' mode...
            iHSizeLabel.setText(Loc.translate("icut.label.maxtilesize"));
        }
        else
        {
            //For 'fixed size' and other modes...
            iHSizeLabel.setText(Loc.translate("icut.label.tilesize"));
        }
    }

    /**
     * Opens the tiling sequence dialog; its button is locked while Mode is 3 or 4.
     */
    private class TilingSequenceOptionsAction extends AbstractAction
    {
        public TilingSequenceOptionsAction()
        {
            putValue(NAME, Loc.translate("icut.button.tilingsequence"));
        }

        public void actionPerformed(ActionEvent event)
        {
            //Establish current parent window:
            Window parent = SwingUtilities.getWindowAncestor(ICUT_TTileOptionPanel.this);
            //Begin these changes transactionally:
            getTransactionalModel().beginTransaction();
            //Creates the dialog box w/ ok/cancel buttons.
            BG_TOptionDialog dialog = new BG_TOptionDialog(parent);
            // Modal, so setVisible(true) below blocks until the dialog closes, and only then is
            // the chosen option read.
            dialog.setModal(true);
            dialog.setTitle(Loc.translate("icut.title.tilingsequenceoptions"));
            // A new panel on each opening, bound to the transactional adapter, so its edits stay
            // pending until commit or rollback.
            dialog.setContent(new TilingSequenceOptionsPanel());
            dialog.getYesButton().setVisible(true);
            dialog.getCancelButton().setVisible(true);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            // Taken after pack(), so the packed size becomes the floor and the dialog cannot
            // shrink below its content.
            dialog.setMinimumSize(dialog.getPreferredSize());
            dialog.setVisible(true);

            // Any result other than YES, including a null option when the window is simply closed,
            // rolls back every edit made since beginTransaction.
            if(BG_TOptionPane.Option.YES.equals(dialog.getOption()))
            {
                getTransactionalModel().commit();
            }
            else //cancel implies rollback:
            {
                getTransactionalModel().rollback();
            }
        }
    }

    /**
     * Edits TileKey1 (start corner), TileKey2 (direction) and TileKey3 (pattern) through the
     * transactional adapter. It redraws the direction and pattern icons so they match the chosen
     * start corner.
     */
    private class TilingSequenceOptionsPanel extends BG_TPageBox
    {
        private TGC_TTemplateToggleGroup mTileStartPosition;
        private TGC_TTemplateToggleGroup mTileDirection;
        private TGC_TTemplateToggleGroup mTilePattern;
        private TilingSequenceOptionChangeHandler mTilingSequenceOptionChangeHandler;

        public TilingSequenceOptionsPanel()
        {
            super();

            mTilingSequenceOptionChangeHandler = new TilingSequenceOptionChangeHandler();

            //= Start position panel =//
            String startPosTags[] = new String[]{"tl", "tr", "bl", "br"};
            Icon startPosIcons[] = new Icon[]{
                new BG_TImageIcon("order-start-tl_template"),
                new BG_TImageIcon("order-start-tr_template"),
                new BG_TImageIcon("order-start-bl_template"),
                new BG_TImageIcon("order-start-br_template")};
            String startPosTooltips[] = new String[]{
                Loc.translate("icut.start0"),
                Loc.translate("icut.start1"),
                Loc.translate("icut.start2"),
                Loc.translate("icut.start3")};
            String startPosLabels[] = new String[]{
                Loc.translate("icut.start0"),
                Loc.translate("icut.start1"),
                Loc.translate("icut.start2"),
                Loc.translate("icut.start3")};
            // Each tag pairs by index with its icon, label and tooltip. The tags are the stored
            // TileKey1 values that both icon methods test.
            mTileStartPosition = new TGC_TTemplateToggleGroup(getTransactionalModel(), "TileKey1", startPosTags, startPosIcons, startPosLabels, startPosTooltips, iTemplateModel);
            mTileStartPosition.setDisplayName(Loc.translate("icut.caption.tilestartposition"));

            //= Primary direction panel =//
            String primaryDirectionsTags[] = new String[]{"h", "v"};
            Icon primaryDirectionsIcons[] = new Icon[]{
                new BG_TImageIcon("order-direction-2right_template"),
                new BG_TImageIcon("order-direction-2bottom_template")};
            String primaryDirectionsTooltips[] = new String[]{
                Loc.translate("icut.prim.hor"),
                Loc.translate("icut.prim.ver")};
            String primaryDirectionsLabels[] = new String[]{
                Loc.translate("icut.prim.hor"),
                Loc.translate("icut.prim.ver")};
            mTileDirection = new TGC_TTemplateToggleGroup(getTransactionalModel(), "TileKey2", primaryDirectionsTags, primaryDirectionsIcons, primaryDirectionsLabels, primaryDirectionsTooltips,  iTemplateModel);
            mTileDirection.setDisplayName(Loc.translate("icut.caption.sequencedirection"));

            //= Snake/zigzag panel =//
            String patternTags[] = new String[]{"alternate", "retrace"};
            Icon patternIcons[] = new Icon[]{
                new BG_TImageIcon("order-tl-hor-snake_template"),
                new BG_TImageIcon("order-tl-hor-zigzag_template")};
            String patternTooltips[] = new String[]{
                Loc.translate("icut.pattern.snake"),
                Loc.translate("icut.pattern.zigzag")};
            String patternLabels[] = new String[]{
                Loc.translate("icut.pattern.snake"),
                Loc.translate("icut.pattern.zigzag")};
            mTilePattern = new TGC_TTemplateToggleGroup(getTransactionalModel(), "TileKey3", patternTags, patternIcons, patternLabels, patternTooltips, iTemplateModel);
            mTilePattern.setDisplayName(Loc.translate("icut.caption.sequencepattern"));

            // Loads the current values and sets the dependent icons once; later changes reach the
            // icons through the listener registered in addNotify.
            update();

            // Create a container to add all panels with the same label width to
            TGC_TParameterGroup sequenceGroup = new TGC_TParameterGroup(true);

            this.add(new TGC_TParameterContainer(sequenceGroup,  mTileStartPosition, Loc.translate("icut.caption.tilestartposition") + ":"));
            this.add(new TGC_TParameterContainer(sequenceGroup, mTileDirection, Loc.translate("icut.caption.sequencedirection") + ":"));
            this.add(new TGC_TParameterContainer(sequenceGroup, mTilePattern, Loc.translate("icut.caption.sequencepattern") + ":"));
        }

        public void update()
        {
            mTileStartPosition.update();
            mTileDirection.update();
            mTilePattern.update();
            // Runs after the three groups update so the icons are computed from freshly loaded
            // values.
            updateTileDirectionIcons();
            updateTilePatternIcons();
        }

        /**
         * The handler is registered only while the panel is attached, so each opening of the
         * dialog adds exactly one listener to the long-lived shared adapter.
         */
        public void addNotify()
        {
            super.addNotify();
            getTransactionalModel().addOptionChangeListener(mTilingSequenceOptionChangeHandler);
        }

        /**
         * Pairs with addNotify so a closed dialog leaves no listener behind on the shared adapter.
         */
        public void removeNotify()
        {
            getTransactionalModel().removeOptionChangeListener(mTilingSequenceOptionChangeHandler);
            super.removeNotify();
        }

        private void updateTileDirectionIcons()
        {
            //When changing a 'TileKey1' value, update the two 'TileKey2' value icons,
            //to reflect the true behavior / effect of the corresponding option.
            String startPos = (String)getTransactionalModel().getOption("TileKey1");
            // A null start position leaves both direction icons unchanged.
            if(startPos != null)
            {
                // Example: "tr" sets index 0 to the leftward arrow and index 1 to the downward
                // arrow. Any value other than the four tags, such as a template, takes both else
                // branches and shows left and up.
                if("tl".equals(startPos) || "bl".equals(startPos))
                {
                    //If the sequence starts at the left, first go to the right, and vice versa.
                    mTileDirection.setIconAt(new BG_TImageIcon("order-direction-2right_template"), 0);
                }
                else
                {
                    mTileDirection.setIconAt(new BG_TImageIcon("order-direction-2left_template"), 0);
                }

                if("tl".equals(startPos) || "tr".equals(startPos))
                {
                    //If the sequence starts at the top, first go to the bottom, and vice versa.
                    mTileDirection.setIconAt(new BG_TImageIcon("order-direction-2bottom_template"), 1);
                }
                else
                {
                    mTileDirection.setIconAt(new BG_TImageIcon("order-direction-2top_template"), 1);
                }
            }
        }

        private void updateTilePatternIcons()
        {
            String startPosition = (String)getTransactionalModel().getOption("TileKey1");
            // A templated or missing start corner cannot name an icon, so "tl" is used in its
            // place.
            if(startPosition == null || SmartName.ContainsTemplates(startPosition))
            {
                //For templated values or unknown values, just pick a default arrangement.
                startPosition = "tl";
            }

            String direction = ((String)getTransactionalModel().getOption("TileKey2"));
            String directionCode;
            // Any direction other than "v", including null, is drawn as horizontal.
            if("v".equals(direction))
            {
                directionCode = "vert";
            }
            else
            {
                directionCode = "hor";
            }

            // Example: start "br" with direction "v" gives "order-br-vert-snake_template" and
            // "order-br-vert-zigzag_template".
            String snakeIconName = "order-" + startPosition + "-" + directionCode + "-snake_template";
            String zigzagIconName = "order-" + startPosition + "-" + directionCode + "-zigzag_template";

            mTilePattern.setIconAt(new BG_TImageIcon(snakeIconName), 0);
            mTilePattern.setIconAt(new BG_TImageIcon(zigzagIconName), 1);
        }

        private class TilingSequenceOptionChangeHandler implements TGF_IOptionChangeListener
        {
            public void optionChange(TGF_TOptionChangeEvent event)
            {
                // A new start corner changes both icon sets, a new direction changes only the
                // pattern icons, and other options need no redraw.
                if("TileKey1".equals(event.getOptionName()))
                {
                    updateTileDirectionIcons();
                    updateTilePatternIcons();
                }
                else if("TileKey2".equals(event.getOptionName()))
                {
                    updateTilePatternIcons();
                }
            }
        }
    }

    /**
     * Opens the overlap dialog with the same transaction flow as the sequence action. Its button
     * is locked in Mode 3 or 4 or while AddOverlap is cleared.
     */
    private class OverlapOptionsAction extends AbstractAction
    {
        public OverlapOptionsAction()
        {
            putValue(NAME, Loc.translate("applications.caption.OPTIONS"));
        }

        public void actionPerformed(ActionEvent event)
        {
            //Establish current parent window:
            Window parent = SwingUtilities.getWindowAncestor(ICUT_TTileOptionPanel.this);
            //Begin these changes transactionally:
            getTransactionalModel().beginTransaction();
            //Creates the dialog box w/ ok/cancel buttons.
            BG_TOptionDialog dialog = new BG_TOptionDialog(parent);
            dialog.setModal(true);
            dialog.setTitle(Loc.translate("icut.title.overlapoptions"));
            dialog.setContent(new OverlapOptionsPanel());
            dialog.getYesButton().setVisible(true);
            dialog.getCancelButton().setVisible(true);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setMinimumSize(dialog.getPreferredSize());
            dialog.setVisible(true);

            // Any result other than YES rolls back the overlap edits made since beginTransaction.
            if(BG_TOptionPane.Option.YES.equals(dialog.getOption()))
            {
                getTransactionalModel().commit();
            }
            else //cancel implies rollback:
            {
                getTransactionalModel().rollback();
            }
        }
    }

    /**
     * Edits OverlapDistance, OverlapOnBothSides and GlueArea through the shared adapter. Its own
     * parameter manager locks the glue area while overlaps are on both sides.
     */
    private class OverlapOptionsPanel extends BG_TPageBox
    {
        private TGC_TFormattedTemplateTextField iOverlapValue;
        private TGC_TCheckBox mOverlapOnBothSides;
        private TGC_TFormattedTemplateTextField mGlueArea;
        private OverlapOptionChangeHandler mOverlapOptionChangeHandler;
        /**
         * Kept apart from iParameterManager because its locker reads the transactional adapter, so
         * it follows uncommitted edits inside the dialog.
         */
        private TGC_TParameterManager mOverlapParameterManager;

        public OverlapOptionsPanel()
        {
            super();

            mOverlapOptionChangeHandler = new OverlapOptionChangeHandler();
            mOverlapParameterManager = new TGC_TParameterManager();

            //= Overlap distance panel =//
            iOverlapValue = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "OverlapDistance", iTemplateModel, 0);
            iOverlapValue.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            iOverlapValue.setFormat(iDistanceFormat);
            iOverlapValue.setDisplayName(Loc.translate("icut.caption.overlapdist"));
            // Overlap distance shares iDistanceFormat, so it is held to 0 to 500 mm.
            iOverlapValue.setColumns(20);

            //= Overlap on both sides checkbox =//
            mOverlapOnBothSides = new TGC_TCheckBox(getTransactionalModel(), Loc.translate("icut.checkbox.overlaponbothsides"), "OverlapOnBothSides");
            // The check box stores the strings "0" and "1" rather than booleans. The glue-area
            // locker below compares against the string "1", so the two must stay in step.
            mOverlapOnBothSides.setUseStringValues(new String[]{"0", "1"});

            //= Glue area =//
            mGlueArea = new TGC_TFormattedTemplateTextField(true, getTransactionalModel(), "GlueArea", iTemplateModel, 0);
            mGlueArea.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
            mGlueArea.setFormat(iDistanceFormat);
            mGlueArea.setDisplayName(Loc.translate("icut.caption.gluearea"));
            mGlueArea.setColumns(20);

            // Loads current values into all three fields before they are laid out.
            update();

            // Create a container to add all panels with the same label width to.
            TGC_TParameterGroup sequenceGroup = new TGC_TParameterGroup(true);

            // The 'glue area' is locked while overlaps are on both sides (see mOverlapParameterManager below).
            TGC_TParameterContainer glueAreaParamContainer = new TGC_TParameterContainer(sequenceGroup, mGlueArea, Loc.translate("icut.caption.gluearea") + ":", true);

            this.add(new TGC_TParameterContainer(sequenceGroup, iOverlapValue, Loc.translate("icut.caption.overlapdist") + ":", true));
            this.add(TGC_TParameterSeparator.createGradientSeparator());
            this.add(new TGC_TParameterContainer(sequenceGroup, mOverlapOnBothSides));

            // Put our glue area panel here, controlled by mOverlapParameterManager
            this.add(glueAreaParamContainer);
            // Locks the whole glue-area container, label included, while OverlapOnBothSides is
            // "1".
            mOverlapParameterManager.addLocker(glueAreaParamContainer,
                new TGC_TParameterLocker(getTransactionalModel(), "OverlapOnBothSides", "1"));
            // Applied once here because the change handler is only registered in addNotify, after
            // construction.
            mOverlapParameterManager.update(); // Do first time to properly configure panel when it opens
        }

        public void update()
        {
            iOverlapValue.update();
            mOverlapOnBothSides.update();
            mGlueArea.update();
        }

        public void addNotify()
        {
            super.addNotify();
            getTransactionalModel().addOptionChangeListener(mOverlapOptionChangeHandler);
        }

        public void removeNotify()
        {
            getTransactionalModel().removeOptionChangeListener(mOverlapOptionChangeHandler);
            super.removeNotify();
        }

        private class OverlapOptionChangeHandler implements TGF_IOptionChangeListener
        {
            public void optionChange(TGF_TOptionChangeEvent event)
            {
                // Apply locker and revealer updates
                mOverlapParameterManager.update();
            }
        }
    }
    
    /**
     * Opens the report options dialog; its button is locked while WriteTilePDFReport is FALSE.
     */
    private class ReportOptionsAction extends AbstractAction
    {
        public ReportOptionsAction()
        {
            putValue(NAME, Loc.translate("applications.caption.OPTIONS"));
        }
        
        public void actionPerformed(ActionEvent event)
        {
            //Establish current parent window:
            Window parent = SwingUtilities.getWindowAncestor(ICUT_TTileOptionPanel.this);
            //Begin these changes transactionally:
            getTransactionalModel().beginTransaction();
            //Creates the dialog box w/ ok/cancel buttons.
            BG_TOptionDialog dialog = new BG_TOptionDialog(parent);
            dialog.setModal(true);
            dialog.setTitle(Loc.translate("icut.title.reportoptions"));
            dialog.setContent(new ReportOptionsPanel());
            dialog.getYesButton().setVisible(true);
            dialog.getCancelButton().setVisible(true);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setMinimumSize(dialog.getPreferredSize());
            dialog.setVisible(true);

            // Any result other than YES rolls back the report edits made since beginTransaction.
            if(BG_TOptionPane.Option.YES.equals(dialog.getOption()))
            {
                getTransactionalModel().commit();
            }
            else //cancel implies rollback:
            {
                getTransactionalModel().rollback();
            }
        }
    }

    /**
     * Edits Paper and Unit through the shared adapter. It registers no change listener, since none
     * of its widgets depends on another.
     */
    private class ReportOptionsPanel extends BG_TPageBox
    {
        private TGC_TSmartCombo iReportPaper;
        private TGC_TSmartCombo iReportUnit;
        
        public ReportOptionsPanel()
        {
            //Sheet size data
            Vector<String> paperChoices = new Vector<String>();
            // The stored values "A4" and "Letter" pair by index with the translated labels below.
            paperChoices.add("A4");
            paperChoices.add("Letter");
            String[] paperLabels = new String[]{Loc.translate("icut.report.sheet.a4"), Loc.translate("icut.report.sheet.letter")};
            
            iReportPaper = new TGC_TSmartCombo(getTransactionalModel(), "Paper", paperChoices, paperLabels, iTemplateModel.GetTName());
            iReportPaper.setEditable(false);
            iReportPaper.setDisplayName(Loc.translate("icut.caption.report.sheet"));

            //Report unit data
            Vector<String> unitChoices = new Vector<String>(Arrays.asList(new String[]{"mm", "inch"}));
            String[] unitLabels = new String[unitChoices.size()];
            // Labels are looked up as "applications.unit." plus each choice, so "mm" uses
            // "applications.unit.mm" and "inch" uses "applications.unit.inch".
            for (int i = 0; i < unitChoices.size(); i++)
            {
                unitLabels[i] = Loc.translate("applications.unit." + unitChoices.get(i));
            }
            
            iReportUnit = new TGC_TSmartCombo(getTransactionalModel(), "Unit", unitChoices, unitLabels, iTemplateModel.GetTName());
            iReportUnit.setEditable(false);
            iReportUnit.setDisplayName(Loc.translate("icut.caption.report.unit"));

            // Loads current Paper and Unit values before the rows are added.
            update();

            //Create a container to add all panels with the same label width to.
            TGC_TParameterGroup sequenceGroup = new TGC_TParameterGroup(false);

            //Add the report options
            this.add(new TGC_TParameterContainer(sequenceGroup,  iReportPaper, Loc.translate("icut.caption.report.sheet") + ":", true));
            this.add(new TGC_TParameterContainer(sequenceGroup,  iReportUnit, Loc.translate("icut.caption.report.unit") + ":", true));
            // A fixed 340 by 7 pixel strut below the rows gives the dialog a minimum width and a
            // small bottom gap.
            this.add(Box.createRigidArea(new Dimension(340, 7)));
        }

        public void update()
        {
            iReportPaper.update();
            iReportUnit.update();
        }
    }

    /**
     * Registered on iModel at the end of initialize(), so it exists only once the widgets it
     * touches have been built.
     */
    private class OptionChangeHandler implements TGF_IOptionChangeListener
    {
        public void optionChange(TGF_TOptionChangeEvent event)
        {
            String optionName = event.getOptionName();

            // Only WriteTilePDFReport and Mode need extra work beyond the parameter manager.
            if("WriteTilePDFReport".equals(optionName))
            {
                createReportChanged();
            }
            else if("Mode".equals(optionName))
            {
                updateTileSizeLabel();
            }

            // Runs for every option name, since the revealers and lockers read Mode, AddOverlap
            // and WriteTilePDFReport together.
            iParameterManager.update(); // Update lockers/revealers
        }
    }
}
