/*
 * Builds an options panel that ties Swing controls to option keys in one shared options model. It
 * holds a two-choice radio group for automatic or custom resolution, a resolution field in ppmm,
 * three checkboxes, and four combo boxes that pick a graphic engine per file kind. The constructor
 * creates each control against the model, adds them to the panel in display order, hooks a
 * listener to the radios and installs revealers on the engine rows. update() refreshes every
 * control, re-evaluates the revealers and then recomputes whether the resolution field is enabled.
 * launch() is forwarded only to the checkboxes.
 */
package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_IRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class PYR_TScopeViewerOptionsPanel extends TGF_TAbstractOptionsPanel {
    // constants --------------------------------------------------------------
    private static final String sAutoPPI = "AutoPyrResolution";
    /**
     * Model key for the custom resolution value that iResolution edits in ppmm units; sAutoPPI
     * holds the Boolean chosen by the radio group.
     */
    private static final String sPPI = "PyrResolution";
    private static final String sAntiAlias = "PyrAntiAlias";
    
    // attributes -------------------------------------------------------------
    private PYR_TScopeViewerOptionsModel iModel;
    
    /**
     * Index 0 of this group writes TRUE (optimal) and index 1 writes FALSE (custom) under
     * sAutoPPI; the constructor and checkOptions read the buttons by these indices.
     */
    private final TGC_TRadioGroup2 iResolutionRadios;
    
    /**
     * Enabled only while the custom radio is selected, as set by checkOptions.
     */
    private final TGC_NumericUnitEditField iResolution;
    
    private final TGC_TCheckBox iAntiAlias;

    private final TGC_TCheckBox iMergeSimilarInks;

    private final TGC_TCheckBox iAutoFilmSet;

    /**
     * Each engine combo stores one of the fixed value strings built in the constructor under its
     * own model key, such as PDFGRAPHICENGINE.
     */
    private final TGC_TComboBox iGraphicEngineForPDF;

    private final TGC_TComboBox iGraphicEngineForPDFSC;

    private final TGC_TComboBox iGraphicEngineForAP;

    private final TGC_TComboBox iGraphicEngineForLEN;

    /**
     * Owns the revealers for the engine rows and separator; its update() re-evaluates them.
     */
    private TGC_TParameterManager mParameterManager;
    
    // static initializers --------------------------------------------------------------
    static {
        // Registers the localization databases once at class load, before any constructor calls
        // Loc.translate on the pyr, tgc and cfsviewer keys.
        Loc.addDatabase("tgc");
        Loc.addDatabase("pyr");
        Loc.addDatabase("cfsviewer");
    }
    
    /**
     * Creates a fresh model, so each panel built this way has its own option state.
     */
    public PYR_TScopeViewerOptionsPanel() {
        this(new PYR_TScopeViewerOptionsModel());
    }
    
    /**
     * Passes the same model to the superclass and keeps it in iModel, so every control below reads
     * and writes that one instance.
     */
    private PYR_TScopeViewerOptionsPanel(PYR_TScopeViewerOptionsModel aModel) {
        super(aModel);
        
        // initialize
        iModel = aModel;
        
        // border
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
        
        // Parameter Manager
        mParameterManager = new TGC_TParameterManager();
        
        // controls
        //  resolution
        Boolean[] tValues = { Boolean.TRUE, Boolean.FALSE };
        String[] tStrings = { Loc.translate("pyr.caption.optimalresolution"),
                              Loc.translate("pyr.caption.customresolution") };
        // The value array and caption array pair by index, so TRUE goes with the optimal caption
        // and FALSE with the custom one.
        iResolutionRadios = new TGC_TRadioGroup2(iModel, sAutoPPI, tValues, tStrings);
        iResolutionRadios.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("pyr.caption.resolution")));
        
        // custom resolution
        iResolution = new TGC_NumericUnitEditField(iModel,
                                                   sPPI, null,
                                                   TGC_NumericUnitEditField.UNITSET_RESOLUTION, "ppmm");
        // Limits what can be typed into the field, in ppmm.
        iResolution.setMin(0.03937007874015748);
        iResolution.setMax(100000);
        // Pins the minimum size to the preferred size so the layout cannot shrink the field below
        // its natural width.
        iResolution.setMinimumSize(iResolution.getPreferredSize());
        iResolution.setDisplayName(Loc.translate("pyr.publicparameter.customresolution"));
        
        // anti aliasing
        iAntiAlias = new TGC_TCheckBox(iModel,
                                       Loc.translate("pyr.caption.antialias"),
                                       sAntiAlias, false);
        
        // merge similar inks
        iMergeSimilarInks = new TGC_TCheckBox(iModel,
                                              Loc.translate("pyr.caption.mergesimilarinks"),
                                              "MergeSimilarInks", false);

        // auto filmset
        iAutoFilmSet = new TGC_TCheckBox(iModel,
                                         Loc.translate("pyr.caption.autofilmset"),
                                         "AutoFilmSet", false);
        
        JRadioButton optimalRadio = iResolutionRadios.GetRadioButtons()[0];
        JRadioButton customRadio = iResolutionRadios.GetRadioButtons()[1];
            
        // Graphic engine
        //  PDF
        Vector<String> tPDFGraphicEngineValues = new Vector<String>();
        tPDFGraphicEngineValues.add("ARTPROPLUSNEW");
        tPDFGraphicEngineValues.add("ARTPROPLUSOLD");
        List<String> tPDFGraphicEngineLabelsList = new ArrayList<String>();
        tPDFGraphicEngineLabelsList.add(Loc.translate("cfsviewer.AsInArtProPlusNew"));
        tPDFGraphicEngineLabelsList.add(Loc.translate("cfsviewer.AsInArtProPlusOld"));

        // The PACKEDGE value and its label are appended together, only when AllowClassic() returns
        // true, so value and label indices stay aligned; without permission the PDF combo offers
        // two choices.
        if (BG_TPerm.AllowClassic()) {
            tPDFGraphicEngineValues.add("PACKEDGE");
            tPDFGraphicEngineLabelsList.add(Loc.translate("cfsviewer.AsInPackEdgeOld"));
        }
        // Copies the label list into an array sized to match the value vector, which the combo
        // constructor expects.
        String[] tPDFGraphicEngineLabels = new String[tPDFGraphicEngineLabelsList.size()];
        tPDFGraphicEngineLabelsList.toArray(tPDFGraphicEngineLabels);

        iGraphicEngineForPDF = new TGC_TComboBox(iModel,
                                                 "PDFGRAPHICENGINE",
                                                 tPDFGraphicEngineValues,
                                                 tPDFGraphicEngineLabels);
        
        //  PDFSC
        Vector<String> tPDFscGraphicEngineValues = new Vector<String>();
        // Same choices as the PDF combo but built in separate collections, so the two combos share
        // no list.
        tPDFscGraphicEngineValues.add("ARTPROPLUSNEW");
        tPDFscGraphicEngineValues.add("ARTPROPLUSOLD");
        List<String> tPDFscGraphicEngineLabelsList = new ArrayList<String>();
        tPDFscGraphicEngineLabelsList.add(Loc.translate("cfsviewer.AsInArtProPlusNew"));
        tPDFscGraphicEngineLabelsList.add(Loc.translate("cfsviewer.AsInArtProPlusOld"));

        if (BG_TPerm.AllowClassic()) {
            tPDFscGraphicEngineValues.add("PACKEDGE");
            tPDFscGraphicEngineLabelsList.add(Loc.translate("cfsviewer.AsInPackEdgeOld"));
        }
        String[] tPDFscGraphicEngineLabels = new String[tPDFscGraphicEngineLabelsList.size()];
        tPDFscGraphicEngineLabelsList.toArray(tPDFscGraphicEngineLabels);

        iGraphicEngineForPDFSC = new TGC_TComboBox(iModel,
                                                   "PDFSCGRAPHICENGINE",
                                                   tPDFscGraphicEngineValues,
                                                   tPDFscGraphicEngineLabels);
        
        //  AP
        Vector<String> tAPGraphicEngineValues = new Vector<String>();
        // The AP combo always offers both entries; no permission check is made here.
        tAPGraphicEngineValues.add("ARTPRO");
        tAPGraphicEngineValues.add("PACKEDGE");
        String[] tAPGraphicEngineLabels = { Loc.translate("cfsviewer.AsInArtProOld"),
                                            Loc.translate("cfsviewer.AsInPackEdgeOld") };
        iGraphicEngineForAP = new TGC_TComboBox(iModel,
                                                "APGRAPHICENGINE",
                                                tAPGraphicEngineValues,
                                                tAPGraphicEngineLabels);
        
        //  LEN
        Vector<String> tLENGraphicEngineValues = new Vector<String>();
        // The LEN combo starts with a single choice and gains PACKEDGE only when AllowClassic()
        // returns true.
        tLENGraphicEngineValues.add("ARTPROPLUSNEW");
        List<String> tLENGraphicEngineLabelsList = new ArrayList<String>();
        tLENGraphicEngineLabelsList.add(Loc.translate("cfsviewer.AsInArtProPlusNew"));

        if (BG_TPerm.AllowClassic()) {
            tLENGraphicEngineValues.add("PACKEDGE");
            tLENGraphicEngineLabelsList.add(Loc.translate("cfsviewer.AsInPackEdgeOld"));
        }
        String[] tLENGraphicEngineLabels = new String[tLENGraphicEngineLabelsList.size()];
        tLENGraphicEngineLabelsList.toArray(tLENGraphicEngineLabels);

        iGraphicEngineForLEN = new TGC_TComboBox(iModel,
                                                 "LENGRAPHICENGINE",
                                                 tLENGraphicEngineValues,
                                                 tLENGraphicEngineLabels);
        
        // layout --------------------------------------------------------------
        //  pdf resolution
        TGC_TParameterGroup tPDFParameterGroup = new TGC_TParameterGroup(true);
        
        // The optimal radio row uses a label of five spaces rather than text, and joins
        // tPDFParameterGroup with the custom row.
        TGC_TParameterContainer tPDFOptimalResolution = new TGC_TParameterContainer(tPDFParameterGroup,
                                                                                    optimalRadio,
                                                                                    "     ");

        BG_TLineBox tLine = new BG_TLineBox();
        tLine.add(customRadio);
        tLine.add(iResolution);
        // Puts the custom radio and the resolution field on one line and wraps them in an info
        // pane whose info text uses the LEADING placement policy.
        BG_TInfoPane infoPane = new BG_TInfoPane(tLine,
                                                 Loc.translate("pyr.caption.imageresolutioninfo"),
                                                 BG_TInfoPane.ComponentPlacementPolicy.LEADING);

        // Joins the same group as the optimal row and drops the default container border.
        TGC_TParameterContainer tPDFCustomResolution = new TGC_TParameterContainer(tPDFParameterGroup, 
                                                                                   infoPane,
                                                                                   null, true);
        tPDFCustomResolution.setBorder(BG_TParameterContainer.NO_BORDER);
        
        //  graphic engines
        TGC_TParameterGroup tGraphicParameterGroup = new TGC_TParameterGroup(true);
        
        // The four engine rows share their own group, separate from the resolution group.
        TGC_TParameterContainer tPDFContainer = new TGC_TParameterContainer(tGraphicParameterGroup,
                                                                            iGraphicEngineForPDF,
                                                                            Loc.translate("cfsviewer.label.ViewPDFFiles"));
        
        TGC_TParameterContainer tPDFSCContainer = new TGC_TParameterContainer(tGraphicParameterGroup,
                                                                              iGraphicEngineForPDFSC,
                                                                              Loc.translate("cfsviewer.label.ViewPDFSCFiles"));

        TGC_TParameterContainer tAPContainer = new TGC_TParameterContainer(tGraphicParameterGroup,
                                                                           iGraphicEngineForAP,
                                                                           Loc.translate("cfsviewer.label.ViewArtProFiles"));

        TGC_TParameterContainer tLENContainer = new TGC_TParameterContainer(tGraphicParameterGroup,
                                                                          iGraphicEngineForLEN,
                                                                          Loc.translate("cfsviewer.label.ViewRippedData"));
        
        TGC_TParameterSeparator tGraphicEngineSeparator = TGC_TParameterSeparator.createGradientSeparator();

        // layout ---------------------------------------------
        setLayout(new BG_TPageBoxLayout());
        
        add(tPDFContainer);
        add(tPDFSCContainer);
        add(tAPContainer);
        add(tLENContainer);
        add(tGraphicEngineSeparator);
        // The heading label is added with the "Horizontal" constraint, unlike the parameter
        // containers.
        add(new JLabel(Loc.translate("pyr.caption.resolution")), "Horizontal");
        add(tPDFOptimalResolution);
        add(tPDFCustomResolution);
        add(TGC_TParameterSeparator.createGradientSeparator());

        // anti alias
        TGC_TParameterContainer tC;
        // The checkboxes join tPDFParameterGroup, the same group as the resolution rows.
        tC = new TGC_TParameterContainer(tPDFParameterGroup, iAntiAlias);
        add(tC);

        add(new TGC_TParameterContainer(tPDFParameterGroup, iMergeSimilarInks));

        add(new TGC_TParameterContainer(tPDFParameterGroup, iAutoFilmSet));

        // add listener
        ResolutionHandler h = new ResolutionHandler();
        // One handler serves both radios, so choosing either one recomputes the field's enabled
        // state.
        JRadioButton[] tRadios = iResolutionRadios.GetRadioButtons();
        for (int i = 0; i < tRadios.length; i++)
            tRadios[i].addActionListener(h);
        
        //  install revealers
        mParameterManager.addRevealer(tPDFContainer, new GraphicEnginesRevealer());
        mParameterManager.addRevealer(tPDFSCContainer, new GraphicEnginesRevealer());
        mParameterManager.addRevealer(tAPContainer, new GraphicEnginesRevealer());
        mParameterManager.addRevealer(tLENContainer, new GraphicEnginesRevealer());
        mParameterManager.addRevealer(tGraphicEngineSeparator, new GraphicEnginesRevealer());
    }
    
    // update / launch --------------------------------------------------------------
    public void update() {
        // The controls are refreshed first, then the revealers, then checkOptions, so the field's
        // enabled state follows the radio selection just loaded.
        iResolution.update();
        iResolutionRadios.update();
        iAntiAlias.update();
        iMergeSimilarInks.update();
        iAutoFilmSet.update();
        
        mParameterManager.update();

        checkOptions();

        // A combo is refreshed only when its key is present in the model, so a missing key leaves
        // that combo as it was while the revealers hide the whole engine block.
        if (iModel.getOption("PDFGRAPHICENGINE") != null)
            iGraphicEngineForPDF.update();
        if (iModel.getOption("PDFSCGRAPHICENGINE") != null)
            iGraphicEngineForPDFSC.update();
        if (iModel.getOption("APGRAPHICENGINE") != null)
            iGraphicEngineForAP.update();
        if (iModel.getOption("LENGRAPHICENGINE") != null)
            iGraphicEngineForLEN.update();
    }
    
    /**
     * Only the three checkboxes are launched; the radios, the resolution field and the combos get
     * no launch call here.
     */
    public void launch() {
        iAntiAlias.launch();
        iMergeSimilarInks.launch();
        iAutoFilmSet.launch();
    }
    
    // private stuff ----------------------------------------------------------------------
    private void checkOptions() {
        // Button index 1 is the custom radio; selecting optimal, index 0, disables the field, and
        // selecting custom enables it again.
        iResolution.setEnabled(iResolutionRadios.GetRadioButtons()[1].isSelected());
    }
    
    // inner classes --------------------------------------------------------------
    private class ResolutionHandler implements ActionListener {
        /**
         * Fires on an action from either resolution radio, since the same handler is attached to
         * both.
         */
        public void actionPerformed(ActionEvent e) {
            checkOptions();
        }
    }

    // graphic engine controls are shown only when the model has all engine options
    private class GraphicEnginesRevealer implements TGC_IRevealer {
        /**
         * If even one of the four keys is missing, all engine rows and the separator are hidden,
         * even where update() still refreshes the combos whose keys are present.
         */
        public boolean isVisible() {
            return iModel.getOption("PDFGRAPHICENGINE") != null &&
                   iModel.getOption("PDFSCGRAPHICENGINE") != null &&
                   iModel.getOption("APGRAPHICENGINE") != null &&
                   iModel.getOption("LENGRAPHICENGINE") != null;
        }
    }
}
