package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.TGC_TSmartComboWithDisabledItems;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class PSD_ProoferPanel extends JPanel
{
    private PSD_OptionsModel iModel;
    private SN_TModel iSNModel;
    private T_TName iSNTemplate;
    private TGC_TParameterGroup iLayout;
    private boolean initialized = false;
    /**
     * This is static and shared by all instances. Each construction appends the model's submit
     * methods again and never clears them, while sLocalizedSubmitMethods is replaced by a fresh
     * array.
     */
    protected static Vector<String> sSubmitMethods = new Vector<String>();
    protected static String[] sLocalizedSubmitMethods = null;
    private TGC_TSmartComboWithDisabledItems iProofWorkflowCombo;
    private TGC_TParameterContainer iProofWorkflowContainer;
    protected TGC_TSmartCombo iSubmitMethodCombo;
    protected TGC_TParameterContainer iSubmitMethodContainer;
    
    /**
     * PSD_ProoferPanel constructor
     * 
     * @param model
     */
    public PSD_ProoferPanel(PSD_OptionsModel model)
    {
        super();
        iModel = model;
        initializeComponents();
        buildOnPanel();
        // The listener is registered only after the components exist, because it calls
        // updateSubmitMethods on them.
        ProoferPanelListener listener = new ProoferPanelListener();
        iModel.addOptionChangeListener(listener);
    }

    private void initializeComponents()
    {
        // Fields required for the parameter groups.
        iSNModel = new SN_TModel();
        iSNTemplate = new T_TName();

        // Create a parameter group using a parameter container.
        // This is needed whenever a user of PageWork Components needs to exactly align a group of components.
        // Pass true in case you want two parts to the layout:
        // a left and right part with a gap between them.
        // Each container added to this container group must get a description for the right hand side
        // and the right hand side CAN NOT become to wide for preferred size calculations.
        iLayout = new TGC_TParameterGroup(true);
        
        //build proof workflow combo box
        Vector emptyChoices = new Vector();
        // The workflow combo starts with no choices; updateProofWorkflows fills it on every
        // update.
        String[] emptyChoiceLabels = (String[])emptyChoices.toArray(new String[emptyChoices.size()]);
        
	    String label = Loc.translate("ie.proofer.label.ProofWorkflow") + ":";
	    iProofWorkflowCombo = new TGC_TSmartComboWithDisabledItems(iModel, "ProofWorkflow", emptyChoices, null, emptyChoiceLabels, iSNTemplate);
	    iProofWorkflowCombo.setAutoCompleteAllowed(true);
	    
	    BG_TInfoPane pane = new BG_TInfoPane(iProofWorkflowCombo, Loc.translate(getWorkflowInfoLabel()));
	    iProofWorkflowContainer = new TGC_TParameterContainer(iLayout, pane, label, true);
	    iProofWorkflowContainer.getLabel().setLabelFor(iProofWorkflowCombo);
        
        
	    // sSubmitMethods and sLocalizedSubmitMethods are parallel: entry i of one is the
	    // translation of entry i of the other.
	    Vector submitMethods =  iModel.getSubmitMethods();
        sLocalizedSubmitMethods = new String[submitMethods.size()];
        
        for(int i=0; i<submitMethods.size(); i++)
        {
        	String submitMethod = (String)submitMethods.get(i);
        	sSubmitMethods.add(submitMethod);
        	sLocalizedSubmitMethods[i] = Loc.translate("ie.proofer.option." + submitMethod);
        }

	    label = Loc.translate("ie.proofer.label.SubmitMethod") + ":";
	    iSubmitMethodCombo = new TGC_TSmartCombo(iModel, "SubmitMethod", submitMethods, sLocalizedSubmitMethods, iSNTemplate);	      
        iSubmitMethodContainer = new TGC_TParameterContainer(iLayout, iSubmitMethodCombo, label, true);
        iSubmitMethodContainer.getLabel().setLabelFor(iSubmitMethodCombo);
    }

	/**
     * Builds the PSD_ProoferPanel
     * This panel builds the PSD_ProoferPanel in the wizard.
     */
    private void buildOnPanel()
    {
        // Set a 20 pixels empty border.
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10,20,10,20));

        // Create a vertical stack of parameter containers.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Add the containers to the panel.
        add(iProofWorkflowContainer);  
        add(iSubmitMethodContainer);
    }

    /**
     * This is protected so a subclass can supply another info key. The returned key is passed
     * through Loc.translate.
     */
    protected String getWorkflowInfoLabel()
    {
    	return "ie.proofer.label.ProofWorkflowInfoShort";
    }
    
    
    /**
     * Updates the PSD_ProoferPanel 
     * This method will update the PSD_ProoferPanel 
     */
    public void update()
    {
        // Template names are fetched once. Both combos were built with the empty initial T_TName,
        // so they must be handed the real one here.
        if (!initialized)
        {
            iSNTemplate = iModel.getTemplateNames();
            iSNModel.SetURLAllowed(false);
            iSNModel.SetTName(iSNTemplate);

            iProofWorkflowCombo.setSNTemplate(iSNTemplate);
            iSubmitMethodCombo.setSNTemplate(iSNTemplate);
            
            initialized = true;
        }
        
        //update ProofWorkflow
        updateProofWorkflows();
        
        //update SubmitMethod
        updateSubmitMethods();
    }
    
    /**
     * Remove duplicated workflows in the old workflow list, save them in a new workflow list.
     * 
     * @param oldList
     * @return newList
     */
    private Vector<String> removeDuplicatedWorkflows(Vector<String> oldList) {
    	// This keeps only names that occur exactly once, ignoring case. Every copy of a clashing
    	// name is dropped, not just the extras: ["A","a","B"] gives ["B"], and ["A","A","B"] also
    	// gives ["B"].
    	Vector<String> newList = new Vector<String>();
    	for(String str1:oldList) {
    		// The inner loop also matches str1 itself, so a unique name counts 1. It stops as soon
    		// as the count reaches 2.
    		int dupCnt = 0;
    		for(String str2:oldList) {
        		if(StringUtils.equalsIgnoreCase(str1, str2)) {
        			if(++dupCnt > 1) {
        				break;
        			}
        		}
    		}
    		if(dupCnt < 2) {
    			newList.add(str1);
    		}
    	}
    	return newList;
    }
        
	/**
	 * Update proof workflows in proof workflow combo box at real time.
	 * If the entered ProofWorkflow is not valid or its workflow name is duplicated/cmyk, show a warning to user with a default ProofWorkflow in description.
	 * 
	 * @see {@link PSD_OptionsModel#isReadyToShowWarnings()}
	 */
	private void updateProofWorkflows()
    {
		Vector<String> selectableWorkflows;			//all valid prof workflows
		Vector<String> selectableWorkflows_noDup = null;	//valid workflows whose names are not duplicated (ignoring case)
		Vector<Boolean> itemStates = null;
		try {
			iModel.updateProofServers();
			selectableWorkflows = iModel.getValidProoferWorkflows();				
			selectableWorkflows_noDup = removeDuplicatedWorkflows(selectableWorkflows);
			// This removes exact, case-sensitive repeats for display only. From ["A","a","A","B"],
			// selectableWorkflows becomes ["A","a","B"] while the no-dup list is ["B"].
			Vector<String> distinctWorkflows = new Vector<String>();
			for( String workflow : selectableWorkflows ) {
				if(!distinctWorkflows.contains(workflow)) {
					distinctWorkflows.add(workflow);
				}
			}
			selectableWorkflows = distinctWorkflows;
			
			String selectedWorkflow = (String)iModel.getOption("ProofWorkflow");
			String defaultWorkflow = null;
			// The default is the first workflow that is unique ignoring case and passes
			// isSelectableWorkflow. It stays null if none does.
			for( String workflow : selectableWorkflows_noDup ) {
				if(iModel.isSelectableWorkflow(workflow)) {
					defaultWorkflow = workflow;
					break;
				}
			}			
    		// This warning is not gated by isReadyToShowWarnings. The selection is cleared unless
    		// it contains templates, which are kept because they can only be resolved later.
    		if(defaultWorkflow == null) {		//no selectable ProofWorkflow is found
    			Msg.warning(iProofWorkflowCombo, Loc.translate("ie.proofer.warning.NoWorkflow"), new Object[0]);
    			if(!SmartName.ContainsTemplates(selectedWorkflow)) {
    				iModel.setOption("ProofWorkflow", "");
    			}
    		}
    		else{
    			// An empty selection, or none (a new ticket has none), takes the default silently,
    			// without a warning.
    			if(StringUtils.isEmpty(selectedWorkflow)) {
    				iModel.setOption("ProofWorkflow", defaultWorkflow);
    			}					
    			else if(!SmartName.ContainsTemplates(selectedWorkflow)){ 
    				// The checks run in order: unknown to the server, then name clash, then not
    				// selectable. Each resets the option to the default, but the warning appears
    				// only when the model is ready to show warnings.
    				if(!selectableWorkflows.contains(selectedWorkflow)) {	//entered ProofWorkflow is unknown to ProofServer
    					if(iModel.isReadyToShowWarnings()) {
    						Msg.warning(iProofWorkflowCombo, Loc.translate("ie.proofer.warning.UnknownWorkflow"), new Object[]{selectedWorkflow, defaultWorkflow});
    					}
    					iModel.setOption("ProofWorkflow", defaultWorkflow);
					}
					else {
						if(!selectableWorkflows_noDup.contains(selectedWorkflow)) {	//workflow name of entered ProofWorkflow is duplicated
							if(iModel.isReadyToShowWarnings()) {	
    							Msg.warning(iProofWorkflowCombo, Loc.translate("ie.proofer.warning.IdenticalWorkflowNames"), new Object[]{selectedWorkflow, defaultWorkflow});
    						}
    						iModel.setOption("ProofWorkflow", defaultWorkflow);
						}
						else {
							if(!iModel.isSelectableWorkflow(selectedWorkflow)) {	//entered ProofWorkflow is not cmyk mode
    							if(iModel.isReadyToShowWarnings()) {
    								Msg.warning(iProofWorkflowCombo, Loc.translate("ie.proofer.warning.UnsupportedWorkflow"), new Object[]{selectedWorkflow, defaultWorkflow});
    							}
        						iModel.setOption("ProofWorkflow", defaultWorkflow);
    						}
						}
					}
    			}
    		}
		}
		catch(ImagingException e) {
			// On any failure the combo is emptied. selectableWorkflows_noDup stays null if the
			// failure came before it was computed, so itemStates may be null when passed on.
			selectableWorkflows = new Vector<String>();
    		Msg.warning(iProofWorkflowCombo, e.getMessage(), e.getParameters());
		}						
		catch(Exception e) {
			selectableWorkflows = new Vector<String>();
			Msg.warning(iProofWorkflowCombo, Loc.translate("ie.model.warning.NoProofServer"), new Object[]{iModel.getImagingEngineHostName()});		
		}	
				
		//set warning information in description for proof workflow combo box
		String[] displayNames = new String[selectableWorkflows.size()];
		int index = 0;
		if(selectableWorkflows_noDup != null) {
			itemStates = new Vector<Boolean>();
			for(String workflowName:selectableWorkflows) {
				if(selectableWorkflows_noDup.contains(workflowName)) {
					if(iModel.isSelectableWorkflow(workflowName)) {
						itemStates.add(true);
						displayNames[index] = workflowName;
					}
					else {
						itemStates.add(false);
						displayNames[index] = workflowName + " (" + Loc.translate("ie.model.warning.NotCmykWorkflow") + ")";
					}
				}
				else {
					itemStates.add(false);
					displayNames[index] = workflowName + " (" + Loc.translate("ie.model.warning.IdenticalWorkflowNames") + ")";
				}
				index++;
			}
		}
		
		//re-render the proof workflow combo box
		iProofWorkflowCombo.getCombo().SetChoices(selectableWorkflows, displayNames);
		iProofWorkflowCombo.setEnabledItems(itemStates);
		iProofWorkflowCombo.update();    	    	
    }
	
	
	
	/**
	 * Update submit methods in submit method combo box
	 * 
	 */
	private void updateSubmitMethods()
	{
		String proofWorkflow = (String)iModel.getOption("ProofWorkflow");
		// Workflows on ProofServer32 force the first submit method and lock the combo. This
		// assumes the model returned at least one submit method, otherwise get(0) throws.
		if(iModel.belongToProofServer32(proofWorkflow)) {
			iModel.setOption("SubmitMethod", sSubmitMethods.get(0));
			iSubmitMethodCombo.setEnabled(false);
			iSubmitMethodContainer.setEnabled(false);
		}
		else {
			iSubmitMethodCombo.setEnabled(true);
			iSubmitMethodContainer.setEnabled(true);
		}
		iSubmitMethodCombo.update();
	}
    

    
	public static String getGUINameOfSubmitMethod( String submitMethod )
	{
		String submitMethodGUIName = submitMethod;
		
		// The raw method name is returned when the lists are missing, the name is unknown, or its
		// index lies beyond the localized array.
		if ((sSubmitMethods == null) || (sLocalizedSubmitMethods == null))
		{
			return submitMethodGUIName;
		}
		
		// indexOf returns the first match, so repeated entries from later constructions are never
		// reached.
		int index = sSubmitMethods.indexOf( submitMethod );
		
		if (index > -1 && index < sLocalizedSubmitMethods.length)
		{
			submitMethodGUIName = sLocalizedSubmitMethods[index];
		}
		
		return submitMethodGUIName;
	}
    
    
	private class ProoferPanelListener implements TGF_IOptionChangeListener
	{
		
		public void optionChange(TGF_TOptionChangeEvent event)
		{
			// Only a ProofWorkflow change affects the submit method and the ticket; other options
			// are ignored here.
			if (event.getOptionName().equals("ProofWorkflow"))
			{
				updateSubmitMethods();
				iModel.updateTicketForSelectedProofWorkflow();
			}
		}
	}

}
