/*
 * Builds a Swing panel of paper-property fields (weight, thickness, type, the three Lab color
 * values and a block of HDM paper settings), each bound to one named option in a
 * CIP3_OptionsModel. The constructor creates the fields with their formats, stacks their labelled
 * containers vertically and then registers a listener on the model. update() fills defaults for
 * options that are missing, binds the template names on its first call and refreshes every field
 * from the model. The listener, driven both by model events and directly by update(), enables the
 * HDM name and the three HDM combos only while the enable option reads "true", ignoring case.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

/**
 * Each edited value is a field plus a container; the container adds the label, and every container
 * joins the one group created in initializeComponents.
 */
public class CIP3_PaperDataPanel extends JPanel 
{
    // When set to true this allows the HDM paper-param fields to be visible in the 'Paper Data' tab
    private static final boolean sEnableHDMPaperParameters = true;

    private static final long serialVersionUID = 1L;
    /**
     * Source and target of every option shown here; also supplies the template names used by the
     * smart-name model and the combos.
     */
    private CIP3_OptionsModel iModel;
    /**
     * Smart-name model shared by the text fields and the checkbox; its template names are set at
     * construction and again on the first update().
     */
    private SN_TModel iSNModel;
    /**
     * Template names read from the model; the combos get the value held at construction.
     */
    private T_TName iSNTemplate;
    private TGC_TFormattedTemplateTextField iPaperWeight;
    private TGC_TParameterContainer iPaperWeightContainer;
    private TGC_TFormattedTemplateTextField iPaperThickness;
    private TGC_TParameterContainer iPaperThicknessContainer;
    private TGC_TTemplateTextField iPaperType;
    private TGC_TParameterContainer iPaperTypeContainer;
    private TGC_TFormattedTemplateTextField iPaperColorL;
    private TGC_TParameterContainer iPaperColorLContainer;
    private TGC_TFormattedTemplateTextField iPaperColorA;
    private TGC_TParameterContainer iPaperColorAContainer;
    private TGC_TFormattedTemplateTextField iPaperColorB;
    private TGC_TParameterContainer iPaperColorBContainer;
    /**
     * Its option gates the four HDM fields through CIP3_PaperPanelListener.
     */
    private TGC_TTemplateCheckBox iEnablePaperHDMParamsCheckbox; 
    private TGC_TParameterContainer iEnablePaperHDMParamsContainer;
    private TGC_TTemplateTextField iHDMPaperName;
    private TGC_TParameterContainer iHDMPaperNameContainer;
    private TGC_TSmartCombo iHDMPaperTypeFrontCombo;
    private TGC_TParameterContainer iHDMPaperTypeFrontContainer;
    private TGC_TSmartCombo iHDMPaperTypeBackCombo;
    private TGC_TParameterContainer HDMPaperTypeBackContainer;
    private TGC_TSmartCombo iHDMGrainDirectionCombo;
    private TGC_TParameterContainer HDMGrainDirectionContainer;
    
    /**
     * Guards the one-time template binding in update().
     */
    private boolean iInitialized = false;
    /**
     * Prefix of every localization key used here, including the combo entry keys built by
     * getViewOptions.
     */
    private static String sLocBase = "ie.paperData.label.";


    /**
     * Format for the Lab color fields: it clamps numeric text into the channel's range and passes
     * template text through unchanged. With the flag false the bounds are 0 to 100 (L); with it
     * true they are -128 to 127 (A and B).
     */
    private class LABFormat extends Format
    {
        private static final long serialVersionUID = 1L;
        
        /**
         * Chooses which clamping range parseObject applies.
         */
        private boolean i128Range = false;
        
        public LABFormat( boolean is128Range ) { super(); i128Range = is128Range; }
        
        /**
         * Appends the value as is when it is a string; other values are ignored.
         */
        public StringBuffer format(Object enactTime, StringBuffer result, FieldPosition fieldPosition) 
        {
            // Non-string values, null included, add no text.
            if( enactTime != null && enactTime instanceof String )
                result.append( enactTime );
            return result;
        }

        
        /**
         * This function is invoked each time a template is replaced by the value and converts this value and formats it
         * using the format of this object.
         */
        public Object parseObject(String value, ParsePosition position) 
        {
            boolean success = true;
            // Text holding templates is not parsed as a number; it skips to the end and is
            // returned whole, with the position moved past it.
            if (!SmartName.ContainsTemplates(value)) 
            {
                try 
                {
                    // Clamping rewrites the string, so the bound is returned instead of the typed
                    // text: "150" in the L field gives "100", "-200" in an A or B field gives
                    // "-128", and "12.5" passes as typed.
                    double dbl = Double.parseDouble(value);
                    // Do min and max validation
                    if( i128Range ) 
                    {
                        if( dbl < -128 )
                            value = "-128";
                        else if( dbl > 127 )
                            value = "127";
                    }
                    else 
                    {
                        if( dbl < 0 )
                            value = "0";
                        else if( dbl > 100 )
                            value = "100";
                    }
                    // A nonzero index is what Format.parseObject(String) treats as success; the
                    // length of the possibly clamped string is used, e.g. "1000" in L gives "100"
                    // and index 3.
                    position.setIndex(value.length());
                    return value;
                } 
                catch (NumberFormatException e) 
                {
                    // Text that is neither a template nor a number yields null with the position
                    // left unchanged, which Format.parseObject(String) reports as a
                    // ParseException.
                    success = false;
                }
            }

            if (!success)
                return null;
            // Reached only for text that holds templates.
            position.setIndex(value.length());
            return value;
        }
    };

    
    /**
     * Registered once in the constructor; update() also builds a fresh instance and calls it
     * directly.
     */
    private class CIP3_PaperPanelListener implements TGF_IOptionChangeListener
    {
        public CIP3_PaperPanelListener() {}

        public void optionChange(TGF_TOptionChangeEvent aEvent) 
        {
            // Only changes to the enable option are handled. The HDM name and combo fields change
            // their enabled state only here (also called by update()), never at construction.
            if (aEvent.getOptionName().equalsIgnoreCase("CIP3HDMEnablePaperHDMParams")) 
            {
                // Any value other than "true" (case ignored), including null or empty, disables
                // the four HDM fields; the checkbox itself is never touched.
                boolean isEnabled = false;
                String valueStr = (String)iModel.getOption("CIP3HDMEnablePaperHDMParams");
                if (!StringUtils.isEmpty(valueStr) && valueStr.equalsIgnoreCase("true")) 
                    isEnabled = true;

                // update the enable state of the items in the HDM paper properties tab
                iHDMPaperName.setEnabled(isEnabled);
                iHDMPaperTypeFrontCombo.setEnabled(isEnabled);
                iHDMPaperTypeBackCombo.setEnabled(isEnabled);
                iHDMGrainDirectionCombo.setEnabled(isEnabled);
            }
        }
    }


    /**
     * Order matters: the fields must exist before buildOnPanel adds their containers and before
     * the listener, which touches the HDM fields, can receive events.
     */
    public CIP3_PaperDataPanel(CIP3_OptionsModel aModel) 
    {
        iModel = aModel;
        initializeComponents();
        buildOnPanel();
        CIP3_PaperPanelListener listener = new CIP3_PaperPanelListener();
        iModel.addOptionChangeListener( listener );
    }
    
    
    private void initializeComponents() 
    {
        // The same group object is passed to every container created below.
        TGC_TParameterGroup group = new TGC_TParameterGroup(true);
        iSNModel = new SN_TModel();
        iSNTemplate = iModel.getTemplateNames();
        iSNModel.SetTName(iSNTemplate);
        PL_TPreferenceModel preferences = PL_TPreferenceModel.getInstance();

        // Weight and thickness both take their fraction digits from the DIST_PREC preference; the
        // casts expect an Integer and a String in the preferences.
        int distFractionDigits = (Integer)preferences.GetPreference(UserInfo.Who(), "DIST_PREC");
        String distanceUnit = (String)preferences.GetPreference(UserInfo.Who(), "DIST_UNIT");
        int unitDistFractionDigits = (Integer)preferences.GetPreference(UserInfo.Who(), "DIST_PREC");

        // Weight uses grams per square metre on both sides of the format, with a floor of zero.
        SN_TMeasureFormat weightFormat = new SN_TMeasureFormat(Unit.getGramPerSquareMeterUnit(), Unit.getGramPerSquareMeterUnit());
        weightFormat.setMaximumFractionDigits(distFractionDigits);
        weightFormat.setMinimumValue(new Measure(0.0, Unit.getGramPerSquareMeterUnit()));

        // Thickness pairs "mm" with the user's distance unit and its localized name, with a floor
        // of zero; the type info set below also declares millimetres.
        SN_TUnitFormat thicknessFormat = new SN_TUnitFormat("mm", distanceUnit, Loc.translate("tgc.units." + distanceUnit));
        thicknessFormat.setMaximumFractionDigits(unitDistFractionDigits);
        thicknessFormat.setMinimumValue(0.0);

        SN_TUnitFormat percentFormat = new SN_TUnitFormat("percent", "percent", null);
        percentFormat.setMaximumFractionDigits(0);

        
        // Paper Weight
        String paperWeightLabel = Loc.translate(sLocBase + "paperWeight") + ":";
        iPaperWeight = new TGC_TFormattedTemplateTextField(iModel, "CIP3PaperWeight", iSNModel);
        iPaperWeight.setFormat(weightFormat);
        iPaperWeight.setDisplayName( Loc.translate(sLocBase + "paperWeightPublic"));
        // The label is tied to the field so it names that field for accessibility and mnemonics.
        iPaperWeightContainer = new TGC_TParameterContainer(group, iPaperWeight, paperWeightLabel, true);
        iPaperWeightContainer.getLabel().setLabelFor(iPaperWeight);
        
        // Paper Thickness
        String paperThicknessLabel = Loc.translate(sLocBase + "paperThickness") + ":";
        iPaperThickness = new TGC_TFormattedTemplateTextField(iModel, "CIP3PaperThickness", iSNModel);
        iPaperThickness.setFormat(thicknessFormat);
        iPaperThickness.setTypeInfo(new AT_TUnitType( AT_TUnitType.Unit.MM, true ) );
        iPaperThickness.setDisplayName( Loc.translate( sLocBase + "paperThicknessPublic"));
        iPaperThicknessContainer = new TGC_TParameterContainer(group, iPaperThickness, paperThicknessLabel, true);
        iPaperThicknessContainer.getLabel().setLabelFor(iPaperThickness);
        
        // Paper Type
        String paperTypeLabel = Loc.translate(sLocBase + "paperType") + ":";
        iPaperType = new TGC_TTemplateTextField(iModel, "CIP3PaperType", iSNModel);
        iPaperType.setDisplayName( Loc.translate(sLocBase + "paperTypePublic"));
        // Text fields are added through their scroll pane, while the label still points at the
        // field itself.
        iPaperTypeContainer = new TGC_TParameterContainer(group, iPaperType.GetScrollPane(), paperTypeLabel, true);
        iPaperTypeContainer.getLabel().setLabelFor(iPaperType);

        //PaperColor L
        iPaperColorL = new TGC_TFormattedTemplateTextField(iModel, "CIP3PaperColorL", iSNModel);
        iPaperColorLContainer = new TGC_TParameterContainer(group, iPaperColorL, Loc.translate(sLocBase + "paperColorL") + ":", true);
        iPaperColorLContainer.getLabel().setLabelFor(iPaperColorL);
        iPaperColorL.setDisplayName( Loc.translate(sLocBase + "paperColorLPublic"));

        // L is clamped to 0 to 100; A and B below use -128 to 127.
        iPaperColorL.setFormat(new LABFormat(false));

        //PaperColor A
        iPaperColorA = new TGC_TFormattedTemplateTextField(iModel, "CIP3PaperColorA", iSNModel);
        iPaperColorAContainer = new TGC_TParameterContainer(group, iPaperColorA, Loc.translate(sLocBase + "paperColorA") + ":", true);
        iPaperColorAContainer.getLabel().setLabelFor(iPaperColorA);
        iPaperColorA.setDisplayName(Loc.translate(sLocBase + "paperColorAPublic"));
        iPaperColorA.setFormat(new LABFormat(true));

        //PaperColor B
        iPaperColorB = new TGC_TFormattedTemplateTextField(iModel, "CIP3PaperColorB", iSNModel);
        iPaperColorBContainer = new TGC_TParameterContainer(group, iPaperColorB, Loc.translate(sLocBase + "paperColorB") + ":", true);
        iPaperColorBContainer.getLabel().setLabelFor(iPaperColorB);
        iPaperColorB.setDisplayName(Loc.translate(sLocBase + "paperColorBPublic"));
        iPaperColorB.setFormat(new LABFormat(true));

        //EnablePaperHDMParams (determines if the remaining HDM specific parameters are editable)
        iEnablePaperHDMParamsCheckbox = new TGC_TTemplateCheckBox(iModel, "CIP3HDMEnablePaperHDMParams", Loc.translate(sLocBase + "EnablePaperHDMParams"), iSNModel);
        // Empty label because the checkbox carries its own text.
        iEnablePaperHDMParamsContainer = new TGC_TParameterContainer(group, iEnablePaperHDMParamsCheckbox, "", true);
 
        //HDM paper name
        iHDMPaperName = new TGC_TTemplateTextField(iModel, "CIP3HDMPaperName", iSNModel);
        iHDMPaperNameContainer = new TGC_TParameterContainer(group, iHDMPaperName.GetScrollPane(), Loc.translate(sLocBase + "HDMPaperName") + ":", true);
        iHDMPaperNameContainer.getLabel().setLabelFor(iHDMPaperName);
        iHDMPaperName.setDisplayName(Loc.translate(sLocBase + "HDMPaperNamePublic"));


        // fill up the HDM combo boxes with localized strings ...
        //
        String[] loc_keys = getViewOptions( CIP3_OptionsModel.getHDMPaperTypeFrontComboValues());// paper type front combo
        iHDMPaperTypeFrontCombo = new TGC_TSmartCombo( iModel, 
                                                       "CIP3HDMPaperTypeFront",
                                                       new Vector(Arrays.asList(CIP3_OptionsModel.getHDMPaperTypeFrontComboValues())),
                                                       loc_keys,
                                                       iSNTemplate);
        iHDMPaperTypeFrontContainer = new TGC_TParameterContainer(group, iHDMPaperTypeFrontCombo, Loc.translate(sLocBase + "HDMPaperTypeFront") + ":", true);
        iHDMPaperTypeFrontContainer.getLabel().setLabelFor(iHDMPaperTypeFrontCombo);
        iHDMPaperTypeFrontCombo.setDisplayName(Loc.translate(sLocBase + "HDMPaperTypeFrontPublic"));
        
        loc_keys = getViewOptions(CIP3_OptionsModel.getHDMPaperTypeBackComboValues());// paper type back combo
        iHDMPaperTypeBackCombo = new TGC_TSmartCombo(iModel,
                                                     "CIP3HDMPaperTypeBack",
                                                     new Vector(Arrays.asList(CIP3_OptionsModel.getHDMPaperTypeBackComboValues())),
                                                     loc_keys,
                                                     iSNTemplate);
        HDMPaperTypeBackContainer = new TGC_TParameterContainer(group, iHDMPaperTypeBackCombo, Loc.translate(sLocBase + "HDMPaperTypeBack") + ":", true);
        HDMPaperTypeBackContainer.getLabel().setLabelFor(iHDMPaperTypeBackCombo);
        iHDMPaperTypeBackCombo.setDisplayName(Loc.translate(sLocBase + "HDMPaperTypeBackPublic"));

        loc_keys = getViewOptions(CIP3_OptionsModel.getHDMGrainDirectionComboValues());// grain direction combo
        iHDMGrainDirectionCombo = new TGC_TSmartCombo(iModel,
                                                      "CIP3HDMGrainDirection",
                                                      new Vector(Arrays.asList(CIP3_OptionsModel.getHDMGrainDirectionComboValues())),
                                                      loc_keys,
                                                      iSNTemplate);
        HDMGrainDirectionContainer = new TGC_TParameterContainer(group, iHDMGrainDirectionCombo, Loc.translate(sLocBase + "HDMGrainDirection") + ":", true);
        HDMGrainDirectionContainer.getLabel().setLabelFor(iHDMGrainDirectionCombo);
        iHDMGrainDirectionCombo.setDisplayName(Loc.translate(sLocBase + "HDMGrainDirectionPublic"));
    }


    /**
     * Maps each raw option to its localized label by prefixing sLocBase; the result has the same
     * length and order as the input, and an empty input gives an empty array.
     */
    protected static String[] getViewOptions(String[] options)
    {
        String[] locs = new String[options.length];
        for (int i = 0; i < options.length; i++)
            locs[i] = Loc.translate(sLocBase + options[i]);
        return locs;
    }// getViewOptions()


    /**
     * Containers are stacked top to bottom inside a 10 px top and bottom and 20 px side padding,
     * with gradient separators between the sections.
     */
    private void buildOnPanel() 
    {
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(iPaperWeightContainer);
        add(iPaperThicknessContainer);
        add(iPaperTypeContainer);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(iPaperColorLContainer);
        add(iPaperColorAContainer);
        add(iPaperColorBContainer);

        // The HDM fields are built whatever this flag says; it only decides whether their
        // containers are added, so the listener and update() can reference them in either case.
        if (sEnableHDMPaperParameters)
        {
            add(TGC_TParameterSeparator.createGradientSeparator());
            add(iEnablePaperHDMParamsContainer);
            add(iHDMPaperNameContainer);
            add(iHDMPaperTypeFrontContainer);
            add(HDMPaperTypeBackContainer);
            add(HDMGrainDirectionContainer);
        }
    }
    
    
    /**
     * Defaults go first so every field finds a non-null option when it refreshes.
     */
    public void update() 
    {
        setDefaultValues();
        // Template names are bound to the smart-name model only on the first call; later calls
        // skip this.
        if (!iInitialized) 
        {
            iSNTemplate = iModel.getTemplateNames();
            iSNModel.SetTName(iModel.getTemplateNames());
            iInitialized = true;
        }
        iPaperWeight.update();
        iPaperThickness.update();
        iPaperType.update();
        iPaperColorL.update();
        iPaperColorA.update();
        iPaperColorB.update();
        iEnablePaperHDMParamsCheckbox.update();
        // A value the ticket already holds fires no change, so the HDM fields are set from it here.
        new CIP3_PaperPanelListener().optionChange(new TGF_TOptionChangeEvent(iModel, "CIP3HDMEnablePaperHDMParams", null, null));
        // The HDM fields refresh after their enable state has been set from the option.
        iHDMPaperName.update();
        iHDMPaperTypeFrontCombo.update();
        iHDMPaperTypeBackCombo.update();
        iHDMGrainDirectionCombo.update();
    }
    
    
    /**
     * Fills in only options that are null; existing values, empty strings included, are kept. Most
     * get an empty string, the enable flag gets "false" so update() leaves the HDM fields
     * disabled, and the three combos get "uncoated", "Undefined" and "Undefined".
     */
    private void setDefaultValues() 
    {
        // paper weight
        if (iModel.getOption("CIP3PaperWeight") == null)
            iModel.setOption("CIP3PaperWeight", "");

        // paper thickness
        if (iModel.getOption("CIP3PaperThickness") == null)
            iModel.setOption("CIP3PaperThickness", "");
        
        // paper type
        if (iModel.getOption("CIP3PaperType") == null)
            iModel.setOption("CIP3PaperType", "");
        
        // color L
        if (iModel.getOption("CIP3PaperColorL") == null)
            iModel.setOption("CIP3PaperColorL", "");

        // color A
        if (iModel.getOption("CIP3PaperColorA") == null)
            iModel.setOption("CIP3PaperColorA", "");

        // color B
        if (iModel.getOption("CIP3PaperColorB") == null)
            iModel.setOption("CIP3PaperColorB", "");

        // enable HDM paper params
        if (iModel.getOption("CIP3HDMEnablePaperHDMParams") == null)
            iModel.setOption("CIP3HDMEnablePaperHDMParams", "false"); 

        // paper name
        if (iModel.getOption("CIP3HDMPaperName") == null)
            iModel.setOption("CIP3HDMPaperName", "");

        // paperType Front
        if (iModel.getOption("CIP3HDMPaperTypeFront") == null)
            iModel.setOption("CIP3HDMPaperTypeFront", "uncoated");

        // HDMPaperTypeBack
        if (iModel.getOption("CIP3HDMPaperTypeBack") == null)
            iModel.setOption("CIP3HDMPaperTypeBack", "Undefined");
        
        // HDMGrainDirection
        if (iModel.getOption("CIP3HDMGrainDirection") == null)
            iModel.setOption("CIP3HDMGrainDirection", "Undefined");
    }
}
