/*
 * Builds a vertically stacked Swing panel of CIP3 production-data controls, each bound to a named
 * option in the CIP3_OptionsModel. The constructor creates every control with its labelled
 * container, all in one parameter group, and then lays them out. update() must be called to
 * refresh the panel. It first fills unset options with defaults. On its first call it also
 * re-reads the model's template names into the shared smart-name model and both combos, and then
 * it has every control reload from the model. The text fields and checkbox share one SN_TModel,
 * while the combos take the T_TName directly.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class CIP3_ProductionDataPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private CIP3_OptionsModel iModel;
	private SN_TModel iSNModel;
	private T_TName iSNTemplate;

	private TGC_TTemplateTextField       iJobNameTemplate;
	private TGC_TParameterContainer      iJobNameTemplateContainer;
	private TGC_TTemplateTextField       iJobCodeTemplate;
	private TGC_TParameterContainer      iJobCodeTemplateContainer;
	private TGC_TTemplateTextField       iSheetNameTemplate;
	private TGC_TParameterContainer      iSheetNameTemplateContainer;
	private TGC_TTemplateCheckBox        iAddInkLABValues;
	private TGC_TParameterContainer      iAddInkLABValuesContainer;
	private TGC_TTemplateTextField  	 iCustomerName;
	private TGC_TParameterContainer      iCustomerNameContainer;
	private TGC_TTemplateTextField       iPrintVolume;
	private TGC_TParameterContainer      iPrintVolumeContainer;
	private TGC_TSmartCombo              iWorkStyleCombo;
	private TGC_TParameterContainer      iWorkStyleComboContainer;
	private TGC_TSmartCombo              iGuidingSheetEdgeCombo;
	private TGC_TParameterContainer      iGuidingSheetEdgeComboContainer;
	
	/**
	 * Stays false until the first update(), which uses it to install the model's template names
	 * only once.
	 */
	private boolean iInitialized=false;
	
	/**
	 * Prefix for every localization key in this panel, covering both labels and combo entries,
	 * e.g. "ie.productionData.label." + "workStyle".
	 */
	private static String sLocBase="ie.productionData.label.";

    /**
     * Accepts template names or numeric values for the print volume.
     */
    private class PrintVolumeFormat extends Format
    {
		private static final long serialVersionUID = 1L;
		public PrintVolumeFormat(){
		
		}
        /**
         * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
         */
        public StringBuffer format(Object aObject, StringBuffer aStringBuffer, FieldPosition aPosition)
        {
			// A null value formats to nothing and leaves the buffer unchanged.
			if (aObject==null)
			{
				return aStringBuffer;
			}
    		
			// Only strings are appended, so any other type shows as empty; aPosition is never
			// updated.
			if (aObject instanceof String)
			{
				aStringBuffer.append(aObject);
			}
			else
			{
				return aStringBuffer;
			}
	        return aStringBuffer;
        }

        /**
         * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
         */
        public Object parseObject(String aString, ParsePosition aPosition)
        {
        	// Text that contains templates is accepted without the numeric check. Plain text must
        	// parse as a double, so "5000" or "1.5e3" pass and "abc" fails.
        	boolean valid = true;
        	if (!SmartName.ContainsTemplates(aString))
        	{
	        	try 
	        	{
					Double.parseDouble(aString);
				}
	        	catch (NumberFormatException e)
				{
	        		valid = false;
				}
        	}
			
			if (!valid)
			{
				// Returning null while leaving the parse index unmoved is how Format reports a
				// failed parse; no error index is set.
				return null;
			}
			// Marks the whole string as consumed, and returns the raw text rather than a Double so
			// the option keeps its template or numeric text form.
			aPosition.setIndex(aString.length());
	        return aString;
        }
    }

    public CIP3_ProductionDataPanel(CIP3_OptionsModel anModel)
    {
		super();
		// iModel must be set before initializeComponents(), which reads it at once.
		iModel = anModel;
		initializeComponents();
		buildOnPanel();
	}
    
    private void initializeComponents()
    {
        // Every container in this panel joins this single group.
        TGC_TParameterGroup parameterGroup = new TGC_TParameterGroup(true);
        iSNModel=new SN_TModel();
        // Read now so the controls have template names at construction; update() reads them again
        // on its first call.
        iSNTemplate = iModel.getTemplateNames();
        iSNModel.SetTName(iSNTemplate);
        
        //Customer Name
        String name= Loc.translate(sLocBase+"customerName")+":";
        iCustomerName = new TGC_TTemplateTextField(iModel, "CIP3CustomerName", iSNModel);
        // The container holds the field's scroll pane, while the label is linked to the field
        // itself so label focus and accessibility reach the editable component.
        iCustomerNameContainer = new TGC_TParameterContainer(parameterGroup, iCustomerName.GetScrollPane(), name, true);
        iCustomerNameContainer.getLabel().setLabelFor(iCustomerName);

        //Job Name Template
        name= Loc.translate(sLocBase+"jobNameTemplate")+":";
        iJobNameTemplate = new TGC_TTemplateTextField(iModel, "CIP3JobNameTemplate", iSNModel);
        iJobNameTemplateContainer = new TGC_TParameterContainer(parameterGroup, iJobNameTemplate.GetScrollPane(), name, true);
        iJobNameTemplateContainer.getLabel().setLabelFor(iJobNameTemplate);
        
        //Job Code Template
        name= Loc.translate(sLocBase+"jobCodeTemplate")+":";
        iJobCodeTemplate = new TGC_TTemplateTextField(iModel, "CIP3JobCodeTemplate", iSNModel);
        iJobCodeTemplateContainer = new TGC_TParameterContainer(parameterGroup, iJobCodeTemplate.GetScrollPane(), name, true);
        iJobCodeTemplateContainer.getLabel().setLabelFor(iJobCodeTemplate);

        //Print Volume
        name= Loc.translate(sLocBase+"printCopies")+":";
        iPrintVolume = new TGC_TTemplateTextField(iModel, "CIP3PrintVolume", iSNModel);
        // Only the print volume gets PrintVolumeFormat, so it accepts either a number or template
        // text.
        iPrintVolume.setFormat(new PrintVolumeFormat());
        iPrintVolumeContainer = new TGC_TParameterContainer(parameterGroup, iPrintVolume.GetScrollPane(), name, true);
        iPrintVolumeContainer.getLabel().setLabelFor(iPrintVolume);
        
        //Sheet Name Template
        name= Loc.translate(sLocBase+"sheetNameTemplate")+":";
        iSheetNameTemplate = new TGC_TTemplateTextField(iModel, "CIP3SheetNameTemplate", iSNModel);
        iSheetNameTemplateContainer = new TGC_TParameterContainer(parameterGroup, iSheetNameTemplate.GetScrollPane(), name, true);
        iSheetNameTemplateContainer.getLabel().setLabelFor(iSheetNameTemplate);

        //Guiding Sheet Edge
        name= Loc.translate(sLocBase+"guidingSheetEdge")+":";
		// The combo gets the raw values as a Vector and their translated labels as a parallel
		// array in the same order, so the stored option is the raw value, e.g. "Undefined".
		String[] guidingSheetEdgeComboViewOptions = getViewOptions(CIP3_OptionsModel.getGuidingSheetEdgeComboValues());
		iGuidingSheetEdgeCombo = new TGC_TSmartCombo(iModel, "CIP3GuidingSheetEdge", new Vector(Arrays.asList(CIP3_OptionsModel.getGuidingSheetEdgeComboValues())), guidingSheetEdgeComboViewOptions, iSNTemplate);
		iGuidingSheetEdgeComboContainer =new TGC_TParameterContainer(parameterGroup, iGuidingSheetEdgeCombo, name, true);
		iGuidingSheetEdgeComboContainer.getLabel().setLabelFor(iGuidingSheetEdgeCombo);
		
		//Work Style
        name= Loc.translate(sLocBase+"workStyle")+":";
		String[] workStyleComboViewOptions = getViewOptions(CIP3_OptionsModel.getWorkSylesComboValues());
		iWorkStyleCombo = new TGC_TSmartCombo(iModel, "CIP3WorkStyle", new Vector(Arrays.asList(CIP3_OptionsModel.getWorkSylesComboValues())), workStyleComboViewOptions, iSNTemplate);
		iWorkStyleComboContainer =new TGC_TParameterContainer(parameterGroup, iWorkStyleCombo, name, true);
		iWorkStyleComboContainer.getLabel().setLabelFor(iWorkStyleCombo);
		
		//Add Ink/LAB Values
		String label=Loc.translate(sLocBase+"addInkLabValues");
		iAddInkLABValues=new TGC_TTemplateCheckBox(iModel, "CIP3AddInkLabValues", label, iSNModel);
		// The container label is empty because the checkbox carries its own text.
		iAddInkLABValuesContainer =new TGC_TParameterContainer(parameterGroup, iAddInkLABValues, "", true);
		iAddInkLABValuesContainer.getLabel().setLabelFor(iAddInkLABValues);
    }

    private void buildOnPanel()
    {
        setOpaque(false);
        // Empty border of 10 pixels at top and bottom and 20 at left and right.
        setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        // Add order is the on-screen order from top to bottom; the two gradient separators split
        // the controls into three groups.
        add(iCustomerNameContainer);
        add(iJobNameTemplateContainer);
        add(iJobCodeTemplateContainer);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(iPrintVolumeContainer);
        add(iSheetNameTemplateContainer);
        add(iGuidingSheetEdgeComboContainer);
        add(iWorkStyleComboContainer);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(iAddInkLABValuesContainer);              
    }

    public void update()
    {
    	// Defaults are written before any control refreshes, so those five options are not null
    	// when they are read.
    	setDefaultValues();
        if (iInitialized==false)
        {
            iSNTemplate = iModel.getTemplateNames();
            iSNModel.SetTName(iSNTemplate);
            iWorkStyleCombo.setSNTemplate(iSNTemplate);
            iGuidingSheetEdgeCombo.setSNTemplate(iSNTemplate);
            iInitialized=true;
        }
        // Runs on every call, so each control reloads its option from the model.
        iJobNameTemplate.update();
        iJobCodeTemplate.update();
		iSheetNameTemplate.update();
		iAddInkLABValues.update();
		iCustomerName.update();
		iPrintVolume.update();
		iWorkStyleCombo.update();
		iGuidingSheetEdgeCombo.update();
    }
    
    /**
     * Only fills options that are missing; existing values, including empty strings, are kept. The
     * job name, job code and sheet name templates get no default.
     */
    private void setDefaultValues()
    {
    	if (iModel.getOption("CIP3CustomerName")==null)
    	{
    		iModel.setOption("CIP3CustomerName","");
    	}
    	
    	if (iModel.getOption("CIP3PrintVolume")==null)
    	{
    		iModel.setOption("CIP3PrintVolume","");
    	}
    	
    	if (iModel.getOption("CIP3GuidingSheetEdge")==null)
    	{
    		iModel.setOption("CIP3GuidingSheetEdge","Undefined");
    	}
    	
    	if (iModel.getOption("CIP3WorkStyle")==null)
    	{
    		iModel.setOption("CIP3WorkStyle","Undefined");
    	}
    	
    	if (iModel.getOption("CIP3AddInkLabValues")==null)
    	{
    		iModel.setOption("CIP3AddInkLabValues","false");
    	}
    }
    
    /**
     * Builds an array of the same length and order, translating each value under sLocBase; e.g.
     * "Undefined" is looked up as "ie.productionData.label.Undefined". An empty input gives an
     * empty array.
     */
    protected static String[] getViewOptions(String[] values)
    {
    	String[] viewValues=new String[values.length];
    	for (int index=0;index<values.length;index++)
    	{
    		String val=values[index];
    		viewValues[index]=Loc.translate(sLocBase+val);
    	}
    	return viewValues;
    }
}
