/*
 * Printing condition selector, a combo with disabled items fed by a provider that declares itself
 * RPC-backed. The provider builds its model and view lists from the model's finished printing
 * conditions: the none entry and FromFile come first, then a separator, then the sorted real
 * conditions. The FromFile entry is enabled only when the model reports printing conditions from
 * the file. A model listener updates the ticket when PrintingCondition changes, guarded against
 * nested calls, and passes ScreeningType changes on to the dot clean-up parameters.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.TGC_TSmartComboWithDisabledItems;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class HS_PrintingConditionPanel extends BG_TPageBox{

	private static String sPrintingConditionFromFileLoc = "ie.printingcondition.option.useFromFile";
	private static String sNoPrintingConditionLoc = "ie.printingcondition.option.None";

	// Model
	private HS_OptionsModel iModel;
	private SN_TModel iSNModel;
	private T_TName iSNTemplate;
	
	// Components
	private TGC_TSmartComboWithDisabledItems iPrintingConditionCombo;
	private TGC_TParameterContainer iPrintingConditionContainer;
	private TGC_TParameterContainer iInfoContainer;
	private PrintingConditionProvider iPrintingConditionProvider;
	
	// Simple Properties
	private boolean iInitialized = false;
	/**
	 * Blocks nested handling when the ticket update or the combo refresh raises another
	 * PrintingCondition change.
	 */
	private boolean iIsUpdating = false;	
		
	public HS_PrintingConditionPanel(HS_OptionsModel model){
		this.iModel = model;
		PrintingConditionListener listener = new PrintingConditionListener();
		this.iModel.addOptionChangeListener(listener);
		initializeComponents();
		buildOnPanel();
	}
	
	private void initializeComponents(){		
		iSNModel = new SN_TModel();
		iSNTemplate = new T_TName();
		
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);
		
		// Any exception is reported as a printing condition warning instead of propagating, so the
		// panel is still constructed.
		try{
			iPrintingConditionProvider = new PrintingConditionProvider();
			iPrintingConditionCombo = new TGC_TSmartComboWithDisabledItems(iModel, "PrintingCondition", iPrintingConditionProvider, iSNTemplate);		
			iPrintingConditionCombo.setAutoCompleteAllowed(true);
			iPrintingConditionContainer = new TGC_TParameterContainer(group,iPrintingConditionCombo, Loc.translate("ie.printingcondition.label.printingcondition") + ":", true);
			iPrintingConditionContainer.getLabel().setLabelFor(iPrintingConditionCombo);	
			JLabel label = new JLabel(Loc.translate("ie.printingcondition.info.printingcondition"));
			iInfoContainer = new TGC_TParameterContainer(group,label,"",true);
		}
		catch(Exception e){
			Msg.error(iPrintingConditionCombo,Loc.translate("ie.model.warning.printingconditions"),new Object[0]);
		}
	}
	
	/**
	 * Returns a new vector without the none and FromFile entries, compared without regard to case;
	 * for example ["FromFile","B","fromfile"] gives ["B"]. A null element would throw.
	 */
	private Vector<String> listWithoutPredefinedValues(Vector<String> input){
		Vector result = new Vector<String>();
		for (Iterator<String> it = input.iterator(); it.hasNext();){
			String value = it.next();
			if (!value.equalsIgnoreCase(HS_OptionsModel.sNoPrintingCondition) && !value.equalsIgnoreCase("FromFile")){
				result.add(value);
			}
		}
		return result;
	}
	
	private void buildOnPanel(){
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
		add(iPrintingConditionContainer);		
		add(iInfoContainer);
	}

	/**
	 * The first call loads the templates and defaults PrintingCondition when it is not a String.
	 * It also relabels FromFile, which needs the provider's view array to be built already.
	 */
	public void update(){
		
		// Smartnames
		if (!iInitialized) {
			iSNTemplate = iModel.getTemplateNames();
			iSNModel.SetTName(iSNTemplate);
			iPrintingConditionCombo.setSNTemplate(iSNTemplate);
			if (!(iModel.getOption("PrintingCondition") instanceof String)){
				iModel.setOption("PrintingCondition",HS_OptionsModel.sNoPrintingCondition);
			}
			iPrintingConditionProvider.setPrintingConditonFromFile(iModel.getPrintingCondition());
			iInitialized = true; 
		}
		
		iPrintingConditionCombo.update();
		// The combo is disabled when no real conditions exist, even though the none and FromFile
		// entries are still listed.
		iPrintingConditionCombo.setEnabled(iPrintingConditionProvider.hasChoices());
	}
	
	private class PrintingConditionProvider extends TGC_TSmartCombo.TAbstractDataProvider{
		Vector<Object> iModelValues;
		String[] iViewValues;
		/**
		 * This is separate from the panel's iInitialized and only records whether the lists were
		 * built.
		 */
		private boolean iInitialized = false;
		private boolean ihasChoices = false;
		
		private void initializePrintingCondition(){
			try{
				Vector<String> realValues = listWithoutPredefinedValues(iModel.getFinishedPrintingConditions());			
				// ihasChoices counts only the real conditions, before the predefined entries are
				// added.
				ihasChoices = realValues.size() > 0;
				Collections.sort(realValues);
				iModelValues = new Vector<Object>();
				for (Iterator<String> it = realValues.iterator(); it.hasNext();){
					iModelValues.add(it.next());
				}		
				// Example: real ["B","A"] are sorted to [A,B], and the model list becomes [none,
				// "FromFile", separator, A, B]. The view list becomes [translated none, translated
				// from-file, null, A, B]. The separator replaces "" only after toArray has copied,
				// so the view keeps null at index 2.
				iModelValues.add(0,HS_OptionsModel.sNoPrintingCondition);
				iModelValues.add(1,"FromFile");
				iModelValues.add(2,"");
				iViewValues = iModelValues.toArray(new String[iModelValues.size()]);
				iViewValues[0] = Loc.translate(sNoPrintingConditionLoc);
				iViewValues[1] = Loc.translate(sPrintingConditionFromFileLoc);
				iViewValues[2] = null;
				iModelValues.set(2, TGC_TComboBox.sSeparator);
			}
			catch(Exception e){
				Msg.error(iPrintingConditionCombo,Loc.translate("ie.model.warning.printingconditions"),new Object[0]);
			}
			// Set even when loading failed, so a failed load is not retried and the lists may stay
			// null.
			iInitialized = true;
		 }
		
		public Vector<Object> getChoices(boolean showHiddenItems) {
			// The lists are loaded only when hidden items are requested; otherwise whatever was
			// built earlier is returned, which may be null.
			if (showHiddenItems & !iInitialized){
				initializePrintingCondition();
			}
			return iModelValues;
		}

		@Override
		public String[] getLocalizedChoices(boolean showHiddenItems) {
			if (showHiddenItems & !iInitialized){
				initializePrintingCondition();
			}
			return iViewValues;
		}

		/**
		 * Example: ["X"] gives "<from-file label> (X)", and two entries give the label followed by
		 * the translated multiple-conditions text in angle brackets. Every item is enabled except
		 * index 1, which is enabled only for non-empty input; null leaves the plain label and
		 * disables it.
		 */
		public void setPrintingConditonFromFile(Vector<String> printingConditionFromFile){
			iViewValues[1] = Loc.translate(sPrintingConditionFromFileLoc);
			if (printingConditionFromFile != null && printingConditionFromFile.size() > 0){
				iViewValues[1] += " (";	
				if (printingConditionFromFile.size() == 1){
					iViewValues[1] += printingConditionFromFile.get(0);
				}
				else{
					iViewValues[1] += "<" + Loc.translate("ie.model.warning.MultiplePrintingconditions") + ">";
				}
				iViewValues[1] += ")";
			}
			Vector<Boolean> enabledItems = new Vector<Boolean>();
			for (int i = 0; i < iModelValues.size(); i++){
				enabledItems.add(i != 1 || (printingConditionFromFile != null && !printingConditionFromFile.isEmpty()));
			}
			iPrintingConditionCombo.setEnabledItems(enabledItems);
		}

		@Override
		public boolean isRPC() {
			return true;
		}

		@Override
		public String getRPCServer() {
			return "BGCMS";
		}

		@Override
		public String getRPCMethod() {
			return "GetPrintingConditions";
		}
		
		public boolean hasChoices() {
			return ihasChoices;
		}
	}
	
	private class PrintingConditionListener implements TGF_IOptionChangeListener{
		public void optionChange(TGF_TOptionChangeEvent event) {
			String optionName = event.getOptionName();
			if (optionName.equals("PrintingCondition")){
				if (!iIsUpdating){
					iIsUpdating = true;
					try{
						// Changes that arrive before the first update completes skip the ticket
						// update.
						if (iInitialized){
							iModel.updateTicketForSelectedPrintingCondition();
							iPrintingConditionCombo.update();
						}
					}
					catch(Exception e){
						Msg.error(iPrintingConditionCombo,Loc.translate("ie.model.warning.printingconditions"),new Object[0]);
					}
					iIsUpdating = false;
				}
			}
			else if (optionName.equalsIgnoreCase("ScreeningType")){
				// Tells the model whether the panel has finished its first update.
				iModel.updateDotCleanUpParameters(iInitialized);
			}
		}
	}
}
