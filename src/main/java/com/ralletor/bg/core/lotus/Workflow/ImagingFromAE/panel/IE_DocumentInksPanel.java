/*
 * Builds a Swing panel where the user picks which inks from the input file to use: all of them,
 * those matching a rule-based selection criterion, or a manually checked list. The option model
 * holds the shared state: the InkSelection, SelectionCriteria and LayerSelection options, the inks
 * read from the file, and the resulting selected inks. Until update() runs, iInks is null and
 * updateInkTables does nothing, so update() has to be called after construction. It reads the
 * inks, installs the rule templates once and narrows the combo choices. Later option change events
 * re-run updateInkTables, which filters inks by selected layers, evaluates the criteria, fills the
 * selected and deselected tables and writes the result back to the model. A parameter manager
 * shows or hides each section from the current InkSelection value.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TLocalizedStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkUtilities;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPredicateEditor;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.predicate.TGC_TInkTemplates;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TPredicateUtilities;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class IE_DocumentInksPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared option model; the panel reads options from it and writes the selected inks and their
	 * count back into it.
	 */
	private IE_OptionsModel iModel;
	/**
	 * Holds each section container with its revealer, so that update() can show or hide every
	 * section in one call from the current option values.
	 */
	private TGC_TParameterManager iParameterManager;
	
	/** Select which inks to use **/
	private InkSelectionCombo iSelectedInksCombo;
	protected TGC_TParameterContainer iSelectedInksContainer;
	
	/**
	 * Option keys stored in the model's InkSelection option; each key also forms a localization
	 * key through sBaseOutputOption. This full list is used only when inks were read from the
	 * file.
	 */
	private static String[] sSelectedInksOptions = 
	{
		"All",
		"SelectionCriteria",
		"Manually"
	};
	
	/**
	 * Choices used when no inks came from the file and the input type is not JDF; Manually is left
	 * out because there is no ink list to check by hand.
	 */
	private static String[] sNoFileInksOptions = 
	{
		"All",
		"SelectionCriteria"
	};
	
	/**
	 * Choices used when no inks came from the file and the input type is JDF; update() also forces
	 * InkSelection to All in that case.
	 */
	private static String[] sNoInksOptions = 
	{
		"All"
	};
	
	/** Selection Criteria **/
	private IE_TreeButton iCriteriaButton;
	protected InkParameterContainer iCriteriaContainer;
	
	/** Inks Rules and Presets **/
	private TGC_TPredicateEditor iInkRules;
	protected InkParameterContainer iInkRulesContainer;
	
	/**
	 * Attribute key of the ink type template built by getInkTypeTemplate.
	 */
	private static String sINK_TYPE = "INK_TYPE";
	/**
	 * HTML label built once at class load from two translations; the second line carries a red
	 * marker before its text.
	 */
	private static String sInk_Type_Text = "<HTML>" + Loc.translate("tgc.label.selectinktypes") + "<br>" +
	                                        "<span style='color:red;'>&#9888;</span> " + Loc.translate("ie.documentInks.label.selectinktypes") + "</HTML>";
	
	/** Inks read from the input file **/
	private Vector<Hashtable<String, Object>> iInks = null;
	
	/** Hideable separator **/
	protected TGC_TParameterSeparator iHideableSeparator;
	
	/** 
	 * 
	 * for both the selected and deselected inks:
	 * - tree button
	 * - table 
	 * */
	/** Selected **/
	private IE_TreeButton iSelectedDocInksButton;
	private TGC_TParameterContainer iSelectedDocInksContainer;
	
	private IE_SimpleInkTable iSelectedInkTable;
	private TGC_TParameterContainer iSelectedInkTableContainer;
	
	/** Deselected **/
	private IE_SimpleInkTable iDeselectedInkTable;
	private TGC_TParameterContainer iDeselectedInkTableContainer;
	
	private IE_TreeButton iDeselectedDocInksButton;
	private TGC_TParameterContainer iDeselectedDocInksContainer;
	
	/** Manual inklist **/
	private IE_SelectableInkTable iManualInksTable;
	protected TGC_TParameterContainer iManualInkTableContainer;
	
	/**
	 * Guards the one-time template setup in update(), so the ink name template only ever sees the
	 * families from the first read.
	 */
	private boolean initialized = false;

	protected TGC_TParameterGroup iLayout;
	
	/**
	 * Registers the option listener first, then builds every section and adds the fixed ones; the
	 * ink tables stay empty until update() supplies inks.
	 */
	public IE_DocumentInksPanel(IE_OptionsModel iModel)
	{
		this.iModel = iModel;
		DocumentInksPanelListener listener = new DocumentInksPanelListener();
		this.iModel.addOptionChangeListener(listener);
		
		/** initialize components */
		initializeComponents();
	  
		/** build components on panel */
		buildOnPanel();
	}

	private void initializeComponents()
	{
		iLayout = new TGC_TParameterGroup(true);
		iParameterManager = new TGC_TParameterManager();
		
		iHideableSeparator = TGC_TParameterSeparator.createGradientSeparator();
		
		/** 
		 * SECTION 1 - SELECTED INKS DROP DOWN LIST
		 */
		
		String labelText = Loc.translate("ie.documentInks.label.selInks") + ":";
		TGC_TLabel label = new TGC_TLabel(labelText);
		
		// Labels line up with option keys by index; for example, Manually gets its label from the
		// key ie.documentInks.option.Manually.
		String[] optionLabels = new String[sSelectedInksOptions.length];
		Vector<String> options = new Vector<String>();
		for (int i = 0; i < sSelectedInksOptions.length; i++)
		{
			String option = sSelectedInksOptions[i];
			options.add(option);
			optionLabels[i] = Loc.translate(sBaseOutputOption + option);
		}
		// The combo is bound to the InkSelection option by name; update() later replaces its
		// choices depending on whether inks were read.
		iSelectedInksCombo = new InkSelectionCombo(iModel, "InkSelection", options, optionLabels);
		
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		panel.add(label);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(iSelectedInksCombo);
		 
		iSelectedInksContainer = new TGC_TParameterContainer(iLayout, panel, "", true);	

		label.setLabelFor(iSelectedInksCombo);
		
		/** 
		 * SECTION 2 - SELECTION CRITERIA
		 */
		String criteriaText = Loc.translate("ie.documentInks.label.selInksCriteria");
		iCriteriaButton = new IE_TreeButton(criteriaText);
		// Clicking the criteria bar toggles the rules editor and, when closing, shows the current
		// rule count.
		iCriteriaButton.getButton().addActionListener(new CriteriaListener());
		iCriteriaContainer = new InkParameterContainer(iModel, iLayout, iCriteriaButton);

		/** 
		 * SECTION 3 - INK RULES
		 */
		iInkRules = new TGC_TPredicateEditor(iModel, "SelectionCriteria");
		/** set default rule **/
		BG_TCompoundPredicate predicate =
			new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
		        new BG_IPredicate[] 
				{
		         new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR,
		             new BG_IPredicate[] 
					{
		        		new BG_TComparisonPredicate("INK_NAME",BG_IRule.createDefaultRule(BG_TStringRule.class))
		        	})
				});
		// The default criterion is an AND holding one OR with a single string comparison on
		// INK_NAME, so a fresh criterion starts as one default string rule on the ink name.
		iInkRules.setDefaultPredicate(predicate);
		
		// The borderless scroll pane and transparent viewport let the rules editor blend into the
		// panel, and the pane inherits the panel's popup menu.
		JScrollPane pane = new JScrollPane(iInkRules);
	  	pane.setBorder(new EmptyBorder(0, 0, 0, 0));
	  	pane.getViewport().setOpaque(false);
	  	pane.setOpaque(false);
	  	pane.setInheritsPopupMenu(true);
	  	iInkRulesContainer = new InkParameterContainer(iModel, iLayout, pane);

	  	/**
	  	 * SECTION 4 - SELECTED INKS TABLE
	  	 */
	  	labelText = Loc.translate("ie.documentInks.label.selDocInks");
	  	iSelectedDocInksButton = new IE_TreeButton(labelText);
	  	iSelectedDocInksButton.getButton().addActionListener(new SelectedDocInksListener());
	  	iSelectedDocInksContainer = new TGC_TParameterContainer(iLayout, iSelectedDocInksButton, "", true);
	  	
	  	iSelectedInkTable = new IE_SimpleInkTable();
	  	iSelectedInkTableContainer = new TGC_TParameterContainer(iLayout, iSelectedInkTable, "", true);
	  	
	  	/**
	  	 * SECTION 5 - DESELECTED INKS TABLE
	  	 */
	  	iDeselectedInkTable = new IE_SimpleInkTable();
	  	iDeselectedInkTableContainer = new TGC_TParameterContainer(iLayout, iDeselectedInkTable, "", true);
	  	
	  	labelText = Loc.translate("ie.documentInks.label.deselDocInks");
	  	iDeselectedDocInksButton = new IE_TreeButton(labelText);
	  	iDeselectedDocInksButton.getButton().addActionListener(new DeselectedDocInksListener());
	  	iDeselectedDocInksContainer = new TGC_TParameterContainer(iLayout, iDeselectedDocInksButton, "", true);
	  	
	  	// The manual table receives the same rules editor instance that edits SelectionCriteria.
	  	iManualInksTable = new IE_SelectableInkTable(iModel, iInkRules);
	  	iManualInkTableContainer = new TGC_TParameterContainer(iLayout, iManualInksTable, "", true);
	  	
	  	
	  	/** 
	  	 * adding the revealers 
	  	 */	  	
	  	TGC_TParameterConcealer allOutputConcealer = new TGC_TParameterConcealer(iModel, "InkSelection", "All");
	  	TGC_TParameterConcealer manualConcealer = new TGC_TParameterConcealer(iModel, "InkSelection", "Manually");
	  	// Both concealers are keyed on InkSelection, one for All and one for Manually, and are
	  	// joined by AND. This single revealer governs the criteria, rules, separator and both
	  	// document ink sections.
	  	TGC_TCompoundRevealer compRevealer = new TGC_TCompoundRevealer(allOutputConcealer, manualConcealer, TGC_TCompoundRevealer.Operator.AND);
	  	/** Selection criteria and ink rules **/
	  	iParameterManager.addRevealer(iCriteriaContainer, compRevealer);
	  	iParameterManager.addRevealer(iInkRulesContainer, compRevealer);
	  	iParameterManager.addRevealer(iHideableSeparator, compRevealer);
	  	/** Separator **/
	  	iParameterManager.addRevealer(iHideableSeparator, compRevealer);
	  	/** Selected inks **/
	  	iParameterManager.addRevealer(iSelectedDocInksContainer, compRevealer);
	  	iParameterManager.addRevealer(iSelectedInkTableContainer, compRevealer);
	  	/** Deselected inks **/
	  	iParameterManager.addRevealer(iDeselectedDocInksContainer, compRevealer);
	  	iParameterManager.addRevealer(iDeselectedInkTableContainer, compRevealer);
	  	/** Manual inks **/
	  	TGC_TParameterRevealer manualRevealer = new TGC_TParameterRevealer(iModel, "InkSelection", "Manually");
	  	// The manual table is governed by its own revealer keyed only on the Manually value.
	  	iParameterManager.addRevealer(iManualInkTableContainer, manualRevealer);
	}
	
	/**
	 * The fixed sections stack top to bottom along PAGE_AXIS; updateInkTables appends sections 4
	 * and 5 later, so they land below the hideable separator.
	 */
	private void buildOnPanel()
	{
		/**
		 * the order:
		 * 1. Select inks - DROP DOWN LIST
		 * --- Separator ---
		 * 2. Selection Criteria Section
		 * 3. Ink rules
		 * 6. Manual Inklist
		 * --- Hideable separator ---
		 * Sections 4 and 5 (selected and deselected inks) are added in updateInkTables.
		 */
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));	
		/** section 1 **/
		add(iSelectedInksContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		/** section 2 **/
		add(iCriteriaContainer);
		/** section 3 **/
		add(iInkRulesContainer);
		/** section 6 **/
		add(iManualInkTableContainer);
		/** separator **/
		add(iHideableSeparator);
	}
	
	public void update()
	{
		// Inks are re-read from the model on every call, not only the first, so the tables follow
		// a changed input file.
		iInks = iModel.getInksFromFile(true);
		
		// Templates are built once; later calls only refresh the editor through
		// iInkRules.update().
		if(!initialized){
			iModel.updateTicketOptions();
			String[] families = null;
			if(iInks != null) {
				if(!iInks.isEmpty()) {
					// Collects each distinct ColorUI value, using ImagingUtils.containsIgnoreCase
					// to skip repeats. families stays null when no inks were read, and that null
					// goes to the ink name template.
					Vector<String> familyVector = new Vector<String>();
					for (int x=0; x<iInks.size(); x++)
					{
						String family = (String)iInks.get(x).get("ColorUI");
						if (!ImagingUtils.containsIgnoreCase(familyVector, family))
							familyVector.add(family);
					}
					if (familyVector.size() > 0)
						families = familyVector.toArray(new String[familyVector.size()]);
				}
			}
		
			ArrayList templatesList = new ArrayList(); 
			templatesList.add(TGC_TInkTemplates.getInkNameTemplate(families));
			templatesList.add(TGC_TInkTemplates.getInkBookTemplate());
			templatesList.add(iModel.getInkIndexTemplate());
			templatesList.add(iModel.getSpotInkIndexTemplate());
			templatesList.add(getInkTypeTemplate());
			templatesList.add(TGC_TInkTemplates.getPrintingMethodTemplate());
			
			BG_TTemplate[] templates = new BG_TTemplate[templatesList.size()];
			templatesList.toArray(templates);
			// The template array is filled in the same order as templatesList.
			iInkRules.setTemplates(templates);
			initialized = true;
		}
		iInkRules.update();
		
		/** adjust the combo box accordingly */
		String[] choices = null;
		// Example: a JDF input with no inks gets only All and is forced to All. A non-JDF input
		// with no inks loses Manually, and a current Manually value falls back to
		// SelectionCriteria.
		if (iInks == null){
			
			String inputType = iModel.getInputType();
			if(inputType != null && inputType.equalsIgnoreCase("JDF")){
				choices = sNoInksOptions;
				iModel.setOption("InkSelection", "All");
			}
			else{
				choices = sNoFileInksOptions;
				// Casts the option to String, so InkSelection is expected to be set here.
				if(((String)iModel.getOption("InkSelection")).equalsIgnoreCase("Manually")){
					iModel.setOption("InkSelection", "SelectionCriteria");
				}	
			}	
			
		}
		else
			choices = sSelectedInksOptions;
		
		String[] optionLabels = new String[choices.length];
		Vector<String> options = new Vector<String>();
		for (int i = 0; i < choices.length; i++)
		{
			String option = choices[i];
			options.add(option);
			optionLabels[i] = Loc.translate(sBaseOutputOption + option);
		}
		// Choices are rebuilt on every call with the same label prefix as in initializeComponents.
		iSelectedInksCombo.SetChoices(options, optionLabels);
		
		// Tables are refreshed first, then the combo activates its publishable, and last the
		// parameter manager re-applies all revealers to the new option values.
		updateInkTables();
		iSelectedInksCombo.update();
		iParameterManager.update();
	}
	
	/**
	 * Returns the inks used by the selected layers when the model reports a standard PDF; in every
	 * other case it returns iInks unchanged.
	 */
	private Vector<Hashtable<String, Object>> getPrintableInksBySelectedLayers() 
	{
	    if (iModel.isStandardPDF()) 
	    {
	        Vector<Hashtable<String, Object>> printableInks = new Vector<Hashtable<String, Object>>();
	        HashMap usedInksByPSL = iModel.getUsedInksByPSL();
	        // Without per-step ink usage there is nothing to filter by, so all inks are returned.
	        if (usedInksByPSL==null)
	        	return iInks;
	        
	        Object layerSelection = iModel.getOption("LayerSelection");
	        for (Hashtable<String, Object> ink : iInks)
	        {
	        	// Inks listed under the step with empty group and type count as printable whatever
	        	// the layer selection is. The map lookup depends on how ProcessingStep defines
	        	// equality.
	        	Vector<String> proc_inks = (Vector<String>)usedInksByPSL.get(new IE_OptionsModel.ProcessingStep("", ""));
	        	if (proc_inks != null && ImagingUtils.containsIgnoreCase(proc_inks, (String)ink.get("ColorUI")) && 
	        		!printableInks.contains(ink))
	        			printableInks.add(ink);
	        	boolean bFound = false;
	            // If no layer list is set, an ink is printable when any processing step in the map
	            // uses its ColorUI.
	            if (layerSelection == null || !(layerSelection instanceof Vector))
	            {
	            	Set<IE_OptionsModel.ProcessingStep> processingSteps = usedInksByPSL.keySet();
	            	for (IE_OptionsModel.ProcessingStep processingStep : processingSteps)
	            	{
	            		Vector<String> inks = (Vector<String>)usedInksByPSL.get(processingStep);
	            		if (ImagingUtils.containsIgnoreCase(inks, (String)ink.get("ColorUI"))) {
            				bFound = true;
	            			break;
	            		}
	            	}
	            }
	            else
	            {
	                // Only layer entries whose Selected flag is true are checked; their group and
	                // type form the ProcessingStep key.
	                Vector<Hashtable<String, Object>> sels = (Vector<Hashtable<String, Object>>)layerSelection;
	                for (Hashtable<String, Object> sel : sels)
	                {
	                    String type = (String)sel.get("ProcStepType");
	                    String group = (String)sel.get("ProcStepGroup");
	                    Boolean selected = (Boolean)sel.get("Selected");
	                    if (selected!=null && selected)
	                    {
		                	Vector<String> inks = (Vector<String>)usedInksByPSL.get(new IE_OptionsModel.ProcessingStep(group, type));
	                    	if (inks != null && ImagingUtils.containsIgnoreCase(inks, (String)ink.get("ColorUI"))) {
	                    		bFound = true;
	                    		break;
	                    	}
	                    }
	                }
	            }
	            // The contains check keeps each ink at most once, and the result keeps the order
	            // of iInks.
	            if (bFound && !printableInks.contains(ink))
	                    printableInks.add(ink);
	        }
	        return printableInks;
	    }
	    return iInks;
	}
	
	/**
	 * Splits the printable inks into matched and unmatched by the SelectionCriteria predicate and
	 * pushes the result to both tables, the manual table and the model. Nothing happens while
	 * iInks is null.
	 */
	private void updateInkTables()
	{
		if (iInks != null)
		{	   
			/** cache some values **/
			String sInkSelection = (String)iModel.getOption("InkSelection");
			
			Vector<Hashtable<String, Object>> inks = getPrintableInksBySelectedLayers();
		    
			BG_TPredicateEvaluator evaluator = new BG_TPredicateEvaluator();
			BG_IPredicate criteria = (BG_IPredicate)iModel.getOption("SelectionCriteria");

			// If the evaluator cannot handle the criterion, the selected and deselected sections
			// are removed instead of filled.
			if(evaluator.canEvaluate(criteria))
			{
				BG_IDictionary dictionary = iModel.getInksDictionary();
				
				/** update the selected inks as well as the deselected inks */
				Vector<Hashtable<String, Object>> selectedInks = new Vector<Hashtable<String, Object>>();
				Vector<Hashtable<String, Object>> matchedInks = new Vector<Hashtable<String, Object>>();
				Vector<Hashtable<String, Object>> deselectedInks = new Vector<Hashtable<String, Object>>();
				
				for (Hashtable<String, Object> ink : inks)
				{
					boolean matched = evaluator.evaluate(ink, criteria, dictionary);
					
					if(matched)
					{
						matchedInks.add(ink);
						selectedInks.add(ink);
					}
					else
					{
						deselectedInks.add(ink);
					}
					// Writes the match result into the shared ink record itself, so the model's
					// ink data carries the Selected flag too.
					ink.put("Selected", matched);
					
				}	
				
				iDeselectedInkTable.setInks(deselectedInks);
				iSelectedInkTable.setInks(selectedInks);
				
				// Example: of 4 printable inks, 3 match. InkSelection All stores all 4 in the
				// model, any other value stores the 3 matches, and the tables show 3 and 1.
				if (sInkSelection.equalsIgnoreCase("all"))
					iModel.setSelectedInks(inks);
				else
					iModel.setSelectedInks(matchedInks);

				iManualInksTable.setInks(inks);
				
				// Swing's add moves a child that is already present to the end, so re-adding on
				// each refresh keeps these sections last and never duplicates them.
				add(iSelectedDocInksContainer);
				add(iSelectedInkTableContainer);
				
				add(iDeselectedDocInksContainer);
				add(iDeselectedInkTableContainer);
							
				// A closed bar shows the current count, for example " 3", so it stays current
				// while the table is hidden.
				if(!iSelectedDocInksButton.isOpen()) 
				{
					String nbOfInks = " " + iSelectedInkTable.getNumberOfInks();
					iSelectedDocInksButton.close(nbOfInks);
				}
				
				if (!iDeselectedDocInksButton.isOpen()) 
				{
					String nbOfInks = " " + iDeselectedInkTable.getNumberOfInks();
					iDeselectedDocInksButton.close(nbOfInks);			
				}	
				
				// The stored count is always the number of matches, even when InkSelection is All.
				iModel.setNrOfSelectedInks(selectedInks.size());
			}
			else
			{
				remove(iSelectedDocInksContainer);
				remove(iSelectedInkTableContainer);
				
				remove(iDeselectedDocInksContainer);
				remove(iDeselectedInkTableContainer);	
				// With no usable criterion, All still selects every printable ink; any other value
				// clears Selected on every ink in iInks and stores no selection.
				if (sInkSelection.equalsIgnoreCase("all"))
					iModel.setSelectedInks(inks);
				else
				{
					deselectAllInks();
					iModel.setSelectedInks(null);
				}
				iManualInksTable.setInks(inks);
			}
			
			// Revalidates and repaints after sections were added or removed.
			updateUI();
		}
	}
	
	private void deselectAllInks()
	{
		if (iInks!=null)
		{
			for (Hashtable<String, Object> ink : iInks) 
				ink.put("Selected", false);
		}
	}
	
	/**
	 * Toggles the rules section. Closing shows a rule count, for example " 2 " followed by the
	 * plural label, or the singular label for exactly 1.
	 */
	private class CriteriaListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			String text;
			
			if(iCriteriaButton.isOpen())
			{
				/** if the already shown one bar was clicked */
				BG_IPredicate criteria = (BG_IPredicate)iModel.getOption("SelectionCriteria");
				int nbOfRules =  BG_TPredicateUtilities.getRuleCount(criteria);
				
				String nbOfRulesStr = " " + nbOfRules + " ";
				
				if (nbOfRules == 1)
					text = nbOfRulesStr + Loc.translate("ie.documentInks.label.ruleAddition");
				else
					text = nbOfRulesStr + Loc.translate("ie.documentInks.label.rulesAddition");
				
				iCriteriaButton.close(text);
				/** hide the ink rules */
				iInkRulesContainer.setVisible(false);
			}
			else
			{
				iCriteriaButton.open();
				/** show the ink rules */
				iInkRulesContainer.setVisible(true);
			}	
		}	
	}
	
	/**
	 * Toggles the selected ink table; closing puts the table's ink count on the bar.
	 */
	private class SelectedDocInksListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			String nbOfInks;
			
			if(iSelectedDocInksButton.isOpen())
			{
				/** if the already shown one bar was clicked */
				 nbOfInks = " " + iSelectedInkTable.getNumberOfInks();
				iSelectedDocInksButton.close(nbOfInks);
				/** hide the table */
				iSelectedInkTableContainer.setVisible(false);
			}
			else
			{
				iSelectedDocInksButton.open();
				/** show the table */
				iSelectedInkTableContainer.setVisible(true);
			}
		}
	}
	
	/**
	 * Toggles the deselected ink table; closing puts the table's ink count on the bar.
	 */
	private class DeselectedDocInksListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			String nbOfInks;
			
			if(iDeselectedDocInksButton.isOpen())
			{
				/** if the already shown one bar was clicked */
				nbOfInks = " " + iDeselectedInkTable.getNumberOfInks();
				iDeselectedDocInksButton.close(nbOfInks);
				/** hide the table */
				iDeselectedInkTableContainer.setVisible(false);
			}
			else
			{
				iDeselectedDocInksButton.open();
				/** show the table */
				iDeselectedInkTableContainer.setVisible(true);
			}
		}
	}
	
	/**
	 * Prefix joined with an option key to form its localization key, for example
	 * ie.documentInks.option.All.
	 */
	private static String sBaseOutputOption = "ie.documentInks.option.";

	private class DocumentInksPanelListener implements TGF_IOptionChangeListener
	{
		/**
		 * Refreshes the ink tables when InkSelection, SelectionCriteria or LayerSelection changes;
		 * other options are ignored.
		 */
		public void optionChange(TGF_TOptionChangeEvent evt)
		{
	  		String name = evt.getOptionName();
	   		
	   		if (name.equalsIgnoreCase("InkSelection"))
	   		{
	   			iParameterManager.update();
	   			
	   			// A change of mode reopens all three bars before the tables are recomputed.
	   			iCriteriaButton.open();
	   			iSelectedDocInksButton.open();
	   			iDeselectedDocInksButton.open();
	   			
	   			// All clears the model's selection before recomputing. Other modes clear it only
	   			// when the selected table is empty, and updateInkTables then stores the new
	   			// result.
	   			if(((String)iModel.getOption("InkSelection")).equalsIgnoreCase("all"))
	   	  			iModel.setSelectedInks(null);
	  			else{
	  				if(iSelectedInkTable.getNumberOfInks() == 0){
	  					iModel.setSelectedInks(null);
	  				}
	  			} 
	   			updateInkTables();
	   		}
	   		else if (name.equalsIgnoreCase("SelectionCriteria"))
	   		{
	   			updateInkTables();
	   		}
	   		else if (name.equalsIgnoreCase("LayerSelection"))
	   		{
	   			updateInkTables();
	   		}
	   	}
	}
	
	/** 
	 * Combo Box for describing selected inks 
	 */
	private class InkSelectionCombo extends TGC_TComboBox
	{
		/**
		 * Created with the combo; activated on each update and deactivated when the combo is
		 * freed.
		 */
		IE_InkSelectionPublishable iPublishable;
		public InkSelectionCombo(IE_OptionsModel model, String name, Vector<String> choices, String[] choiceLabels)
		{
			super(model, name, choices, choiceLabels);
			setAllowPublicParameterSupport(false);
			iPublishable = new IE_InkSelectionPublishable(this, model);
		}
		
		public void update()
		{
			// The publishable is activated before the combo refreshes from the model.
			iPublishable.activate();
			super.update();
		}
		
		public void BGFree()
		{
			// Setting the field to null after deactivating means a second BGFree call skips
			// deactivation.
			if(iPublishable != null){
				iPublishable.deactivate(false);
				iPublishable = null;	
			}
			super.BGFree();
		}
	}
	
	/**
	 * Container for the criteria bar and rules pane that carries its own publishable, released in
	 * BGFree.
	 */
	private class InkParameterContainer extends TGC_TParameterContainer implements BG_IFreeable
	{
		IE_InkSelectionPublishable iPublishable;
		
		public InkParameterContainer(IE_OptionsModel model, TGC_TParameterGroup parentGroup, Component component)
		{
			super(parentGroup, component, "", true);
			iPublishable = new IE_InkSelectionPublishable(this, model);
			
		}
		
		@Override
		public void BGFree() {
			if(iPublishable != null){
				iPublishable.deactivate(false);
				iPublishable = null;	
			}
		}
	}
	
	/**
	 * Builds the ink type rule template used by update(); it is static, so it needs no panel
	 * instance.
	 */
	static public BG_TTemplate getInkTypeTemplate() 
	{
		class InkTypeRuleRenderer extends BG_TLocalizedStringRuleRenderer 
		{
			public InkTypeRuleRenderer() 
			{
				// The renderer pairs the ink type values with their localized names, and its
				// default string provider shows the HTML warning label and the ink type column
				// title.
				super(TGC_TInkUtilities.getInkTypes(),
			  		TGC_TInkUtilities.getLocalizedInkTypes(),
			  		new BG_TDefaultStringProvider(sInk_Type_Text,
			  				Loc.translate("tgc.column.inktype"),
			  				TGC_TInkUtilities.getLocalizedInkTypes()));
			}
		}
		return new BG_TTemplate(sINK_TYPE, Loc.translate("tgc.attribute.inktype"),  "", BG_TStringRule.class, new InkTypeRuleRenderer());
	}
}
