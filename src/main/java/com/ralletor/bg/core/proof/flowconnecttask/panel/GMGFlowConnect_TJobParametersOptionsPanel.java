/*
 * A Swing options panel for a proofing task. It binds labelled combos and numeric fields to option
 * keys of a GMGFlowConnect_TOptionsModel and adds a nested panel where the user picks spot colour
 * sets and puts them in order. The constructor builds every widget with empty choice lists.
 * update() must then be called: it asks the task server for each list by RPC, loads the combos,
 * writes defaults for empty options and refreshes every widget from the model. The nested panel
 * reads the spotcolors vector filled by update(). Its target list writes its whole contents back
 * to the model on every change.
 */
package com.ralletor.bg.core.proof.flowconnecttask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GMGFlowConnect_TJobParametersOptionsPanel extends JPanel {

	/**
	 * The constructor casts the generic model to this type, so passing any other model subtype
	 * fails with a ClassCastException at construction.
	 */
	private GMGFlowConnect_TOptionsModel iModel;
	/**
	 * Template name returned when the hidden template widget is bound; each combo receives it.
	 */
	private T_TName iTName;
	
	private TGC_TLabel iCopiesLabel;
	private TGC_TNumericField iCopiesSpn;
	private TGC_TSmartCombo iPrinterCB;
	private TGC_TLabel iPrinterLabel;
	private TGC_TLabel iPriorityLabel;
	private TGC_TNumericField iPrioritySpn;
	private TGC_TSmartCombo iProofStandardCB;
	private TGC_TLabel iProofStandardLabel;
	private TGC_TSmartCombo iTemplateCB;
	private TGC_TLabel iTemplateLabel;
	private TGC_TSmartCombo iSpotColorsSetChoiceCB;
	private TGC_TLabel iSpotColorsLabel;
	private TGC_TSmartCombo iMediaCB;
	private TGC_TLabel iMediaLabel;
	private TGC_TSmartCombo iColorProofServerCB;
	private TGC_TLabel iColorProofServerLabel;
	/**
	 * Never added to the layout; it binds the "FlowConnectTask" template to the model so that
	 * iTName can be obtained, and update() refreshes it first.
	 */
	private TGC_TTemplateText dummyTT;
	
	/**
	 * The constructor hands these empty vectors to the combos; update() assigns new vectors and
	 * passes them in again through SetChoices.
	 */
	private Vector<String> cpservers = new Vector<String>();
	private Vector<String> templates = new Vector<String>();
	private Vector<String> proofStandards = new Vector<String>();
	private Vector<String> printers = new Vector<String>();
	private Vector<String> spotcolors = new Vector<String>();
	private Vector<String> media = new Vector<String>();
	/**
	 * Values for the two-entry spot colour mode combo: position 0 is choose-from-template and
	 * position 1 is manual select. The choice listener and update() both go by these positions.
	 */
	private Vector<Short> spotColorSetChoiceVector = new Vector<Short>();
	
	/**
	 * Display labels matching the value vectors above, with the same length and order; update()
	 * rebuilds them from the vectors.
	 */
	private String[] cpserverssnames = new String[0];
	private String[] templatesnames = new String[0];
	private String[] proofStandardsnames = new String[0];
	private String[] printersnames = new String[0];
	private String[] medianames = new String[0];
	private SpotColorsSelectionPanel iSpotColorsSelectionPanel;
	
	/**
	 * Static, so it is shared by all instances; each construction overwrites it with freshly
	 * translated labels.
	 */
	private static String[] iSpotColorSetChoice = null;

	/**
	 * Creation of the panel, giving it a model to get and store the option values
	 */
	public GMGFlowConnect_TJobParametersOptionsPanel(TGF_TAbstractOptionsModel pModel) {

		iModel = (GMGFlowConnect_TOptionsModel) pModel;
		// The database has to be loaded before any of the Loc.translate calls below.
		Loc.addDatabase("flowconnect");
		
		dummyTT = new TGC_TTemplateText(iModel, "");
		// setTemplate must run before the combos are built, because each combo receives the
		// returned name.
		iTName = dummyTT.setTemplate("FlowConnectTask", true, true);

		iColorProofServerLabel = new TGC_TLabel(Loc.translate("flowconnect.panel.colorproof"));
		// Arguments are model, option key, values, labels and template name; the values and labels
		// are still empty here and are filled by update().
		iColorProofServerCB = new TGC_TSmartCombo(iModel, "gmgcolorproofserver", cpservers, cpserverssnames, iTName);
		iColorProofServerLabel.setLabelFor(iColorProofServerCB);
		
		iTemplateLabel = new TGC_TLabel(Loc.translate("flowconnect.panel.template"));
		iTemplateCB = new TGC_TSmartCombo(iModel, "gmgtemplates", templates, templatesnames, iTName);
		iTemplateLabel.setLabelFor(iTemplateCB);
		iTemplateLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		
		iProofStandardLabel = new TGC_TLabel(Loc.translate("flowconnect.panel.proofstandard"));
		iProofStandardCB = new TGC_TSmartCombo(iModel, "gmgproofstandards", proofStandards, proofStandardsnames, iTName);
		iProofStandardLabel.setLabelFor(iProofStandardCB);
		
		iPrinterLabel = new TGC_TLabel(Loc.translate("flowconnect.panel.printer"));
		iPrinterCB = new TGC_TSmartCombo(iModel, "gmgprinters", printers, printersnames, iTName);
		iPrinterLabel.setLabelFor(iPrinterCB);

		iMediaLabel = new TGC_TLabel(Loc.translate("flowconnect.panel.media"));
		iMediaCB = new TGC_TSmartCombo(iModel, "gmgmedia", media, medianames, iTName);
		iMediaLabel.setLabelFor(iMediaCB);
		
		// The labels pair by position with the two Shorts added next: label 0 with
		// choose-from-template, label 1 with manual.
		iSpotColorSetChoice = new String[]{Loc.translate("flowconnect.panel.spotcolors.choose"),Loc.translate("flowconnect.panel.spotcolors.manual")};
		spotColorSetChoiceVector.add(new Short(GMGFlowConnect_TOptionNames.SPOT_COLOR_SETS_CHOOSE_FROM_TEMPLATE));
		spotColorSetChoiceVector.add(new Short(GMGFlowConnect_TOptionNames.SPOT_COLOR_SETS_MANUAL_SELECT));
		iSpotColorsLabel = new TGC_TLabel(Loc.translate("flowconnect.panel.spotcolors"));
		iSpotColorsSetChoiceCB = new TGC_TSmartCombo(iModel,"gmgspotcolorssetchoices", spotColorSetChoiceVector, iSpotColorSetChoice, iTName);
		
		iSpotColorsLabel.setLabelFor(iSpotColorsSetChoiceCB);
		// The listener is attached to the inner JComboBox and switches the selection panel on or
		// off as the mode changes.
		iSpotColorsSetChoiceCB.getCombo().addActionListener(new SpotColorSetsChoiceListener());
		
		iPriorityLabel = new TGC_TLabel(Loc.translate("flowconnect.panel.priority"));
		iCopiesLabel = new TGC_TLabel(Loc.translate("flowconnect.panel.copies"));
		// Copies and priority are stored in the model as Short values under their option keys.
		iCopiesSpn = new TGC_TNumericField(iModel, "gmgcopies",2 , Short.class);
		iPrioritySpn = new TGC_TNumericField(iModel, "gmgpriority",2 , Short.class);
		// Created here because initComponents adds it to the layout.
		iSpotColorsSelectionPanel = new SpotColorsSelectionPanel();

		// Called last, once every widget it lays out exists.
		initComponents();
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		// Panel
		setLayout(new GridBagLayout());
		// A two-column grid: labels sit in column 0 with 10-pixel insets, and controls sit in
		// column 1 on the same row.
		GridBagConstraints gridBagConstraints;
		
		//Creation of Color proof Server
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10,10,10,10);
		add(iColorProofServerLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Only this constraint sets weightx. GridBag gives a whole column the extra width, so
		// column 1 widens for every row.
		gridBagConstraints.weightx=1.0;
		
		add(iColorProofServerCB,gridBagConstraints);

		// Template

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10,10,10,10);
		add(iTemplateLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(iTemplateCB,gridBagConstraints);
		
		// Proof Standard
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10,10,10,10);
		add(iProofStandardLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(iProofStandardCB,gridBagConstraints);
		
		// Printer
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10,10,10,10);
		add(iPrinterLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(iPrinterCB,gridBagConstraints);
		
		//adding media selection
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10,10,10,10);
		add(iMediaLabel, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(iMediaCB,gridBagConstraints);
		
		// Spot Colors
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(10,10,10,10);
		add(iSpotColorsLabel, gridBagConstraints);
		
		// Spot Color Combo
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(iSpotColorsSetChoiceCB,gridBagConstraints);
		
		// The spot colour selection panel sits alone in row 6 under its mode combo, and weighty
		// lets it take all spare vertical space.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.weighty=1.0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(iSpotColorsSelectionPanel,gridBagConstraints);
		
		// Priority

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10,10,10,10);
		add(iPriorityLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		// The numeric fields have no fill and are anchored west, so they keep their preferred
		// width.
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(iPrioritySpn, gridBagConstraints);

		// Copies
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10,10,10,10);
		add(iCopiesLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(iCopiesSpn, gridBagConstraints);
	}
	
	/**
	 * Index 0 (choose from template) disables the selection panel. Index 1 (manual) enables it and
	 * rebuilds its lists from the model and the server spot colours. Any other index, such as -1
	 * when nothing is selected, changes nothing.
	 */
	private class SpotColorSetsChoiceListener implements ActionListener
	{
		public void actionPerformed(ActionEvent aEvent) {
			int select = ((JComboBox)aEvent.getSource()).getSelectedIndex();
			if(select == 0)
			{
				iSpotColorsSelectionPanel.setPanelEnabled(false);
			}
			if(select == 1)
			{
				iSpotColorsSelectionPanel.setPanelEnabled(true);
				iSpotColorsSelectionPanel.update();
			}
		}
	}
	
	/**
	 * Wraps one server query name; each call to loadvalues performs a fresh RPC.
	 */
	class GMGResourcesXMLLoader
	{
		String mResource;
		GMGResourcesXMLLoader(String pResource)
		{
			mResource = pResource;
		}
		
		/**
		 * Gathers the string form of each element of the returned list. On any exception, such as
		 * a failed RPC, a null result or a result that is not a BG_TList, it prints the trace and
		 * returns what it has collected so far. The result may be empty but is never null.
		 */
		protected Vector loadvalues()
		{
			
			BG_TList brdnames = null;
			Vector dobjects = new Vector();
			
			try {
					brdnames = (BG_TList) doRpc(mResource);
					Enumeration e = brdnames.elements();
					while(e.hasMoreElements())
					{
						Object element = e.nextElement();
						dobjects.add(element.toString());
					}
				
			} catch (Exception e) {e.printStackTrace();}
			return dobjects;	
			
		}
		
		private Object doRpc(String s) throws Exception{
	        
	        // The server host comes from the bg.server system property and falls back to
	        // localhost; a new client is built for every call.
	        String serv = System.getProperty("bg.server", "localhost");
	        
	        //Server
	        BGM_TClient cl = new BGM_TClient(serv,"FlowConnectTaskServer");
	        Hashtable com = new Hashtable();
	        // The request is a hashtable holding the query name under key "M", for example
	        // "getPrinters".
	        com.put("M",s);
	        return cl.RPC(com);
	    }
		
	}

	
	/**
	 * Runs six RPCs in turn on the calling thread. It then adds the leading entries, pushes the
	 * new choices to the combos, fills empty options with each list's first entry and refreshes
	 * the widgets from the model. The spot colour panel depends on the spotcolors vector assigned
	 * here.
	 */
	public void update()
	{
		//Server
		GMGResourcesXMLLoader cpservload = new GMGResourcesXMLLoader("getCPServers");
		GMGResourcesXMLLoader temploader = new GMGResourcesXMLLoader("getTemplates");
		GMGResourcesXMLLoader proofstandloader = new GMGResourcesXMLLoader("getProofStandards");
		GMGResourcesXMLLoader printerloader = new GMGResourcesXMLLoader("getPrinters");
		GMGResourcesXMLLoader spotcolorloader = new GMGResourcesXMLLoader("getSpotColors");
		GMGResourcesXMLLoader medialoader = new GMGResourcesXMLLoader("getMedia");
		
		cpservers = cpservload.loadvalues();
		templates = temploader.loadvalues();
		proofStandards = proofstandloader.loadvalues();
		printers = printerloader.loadvalues();
		spotcolors = spotcolorloader.loadvalues();
		media	   = medialoader.loadvalues();
		
		if(cpservers != null)
		{
			// The sentinel is inserted at index 0, so the empty-option default below picks it and
			// cpserverssnames always has at least one entry.
			cpservers.insertElementAt("Do not Care", 0);
			cpserverssnames = new String[cpservers.size()];
			for(int i = 0 ; i< cpservers.size();i++)
				cpserverssnames[i] = cpservers.elementAt(i);
		}
		if(templates != null)
		{
			templatesnames = new String[templates.size()];
			for(int i = 0 ; i< templates.size();i++)
				templatesnames[i] = templates.elementAt(i);
		}
		if(proofStandards != null)
		{
			// Sorting happens before the insert, so "From template" stays first while the server
			// entries follow in natural (case-sensitive) String order.
			Collections.sort(proofStandards);
			proofStandards.insertElementAt("From template", 0);
			proofStandardsnames = new String[proofStandards.size()];
			for(int i = 0 ; i< proofStandards.size();i++)
				proofStandardsnames[i] = proofStandards.elementAt(i);
		}
		if(printers != null)
		{
			// removeElement drops only the first matching entry, which moves the sentinel to the
			// front. For example [A, Do not Care, B] becomes [Do not Care, A, B].
			printers.removeElement("Do not Care");
			printers.insertElementAt("Do not Care", 0);
			printersnames = new String[printers.size()];
			for(int i = 0 ; i< printers.size();i++)
				printersnames[i] = printers.elementAt(i);
		}
		if(media != null)
		{
			media.removeElement("Do not Care");
			media.insertElementAt("Do not Care", 0);
			medianames = new String[media.size()];
			for(int i = 0 ; i< media.size();i++)
				medianames[i] = media.elementAt(i);
		}
		
		// Replaces the entries of each combo with the rebuilt values and labels.
		iColorProofServerCB.getCombo().SetChoices(cpservers,cpserverssnames);
		iTemplateCB.getCombo().SetChoices(templates,templatesnames);
		iProofStandardCB.getCombo().SetChoices(proofStandards,proofStandardsnames);
		iPrinterCB.getCombo().SetChoices(printers,printersnames);
		iMediaCB.getCombo().SetChoices(media,medianames);
		iSpotColorsSetChoiceCB.getCombo().SetChoices(spotColorSetChoiceVector,iSpotColorSetChoice);
		

		
		// Index 0 exists for servers, proof standards, printers and media because a leading entry
		// was inserted above.
		if(iModel.getOption("gmgcolorproofserver") == null  || iModel.getOption("gmgcolorproofserver").equals("") )
		{
			iModel.setOption("gmgcolorproofserver",cpserverssnames[0]);
		}
		
		if((iModel.getOption("gmgtemplates") == null  || iModel.getOption("gmgtemplates").equals("")) && templatesnames.length > 0 )
		{
			// Templates get no leading entry, so no default is set when the server returns no
			// template.
			iModel.setOption("gmgtemplates",templatesnames[0]);
		}
		
		if(iModel.getOption("gmgproofstandards") == null  || iModel.getOption("gmgproofstandards").equals("") )
		{
			iModel.setOption("gmgproofstandards",proofStandardsnames[0]);
		}
		
		if(iModel.getOption("gmgprinters") == null  || iModel.getOption("gmgprinters").equals("") )
		{
			iModel.setOption("gmgprinters",printersnames[0]);
		}
		
		if(iModel.getOption("gmgspotcolorssetchoices") == null  || iModel.getOption("gmgspotcolorssetchoices").equals("") )
		{
			// The "choose" entry leaves the selection panel disabled.
			iModel.setOption("gmgspotcolorssetchoices",new Short(GMGFlowConnect_TOptionNames.SPOT_COLOR_SETS_CHOOSE_FROM_TEMPLATE));
		}
		
		if(iModel.getOption("gmgmedia") == null  || iModel.getOption("gmgmedia").equals("") )
		{
			iModel.setOption("gmgmedia",medianames[0]);
		}
		
		// The widgets re-read their values from the model. This has to come after the defaults are
		// written so that the defaults show up.
		dummyTT.update();
		iCopiesSpn.update();
		iPrinterCB.update();
		iPrioritySpn.update();
		iProofStandardCB.update();
		iTemplateCB.update();
		iSpotColorsSetChoiceCB.update();
		iMediaCB.update();
		iColorProofServerCB.update();
		// The stored Short is used directly as the combo index, so the option values have to match
		// the positions 0 and 1 in spotColorSetChoiceVector.
		iSpotColorsSetChoiceCB.getCombo().setSelectedIndex(((Short)iModel.getOption("gmgspotcolorssetchoices")).shortValue());
		
		// Index 1 is manual mode; only then are the available and target lists rebuilt.
		if(iSpotColorsSetChoiceCB.getCombo().getSelectedIndex()==1)
		{
			iSpotColorsSelectionPanel.update();
		}
		
	}
	
	
	public void launch() {
	}


	/**
	 * Holds an available list and an ordered target list of spot colour set names. Move buttons
	 * shift entries between the two lists, and up and down buttons reorder the target list. The
	 * list models and their listeners exist only after update() has run.
	 */
	private class SpotColorsSelectionPanel extends JPanel
    {
        
    	public SpotColorsSelectionPanel() {
            spotColorSetsAvailableList = new JList();
            moveRight = new JButton();
            moveLeft = new JButton();
            spoColorSetsTargetPanel = new JPanel();
            spotColorSetsAvailablePanel = new JPanel();
            jScrollPane2 = new JScrollPane();
            spotColorSetsTargetList = new JList();
            moveUp = new JButton();
            moveDown = new JButton();
            availableSpotColorsSetLabel = new JLabel();
            targetSpotColorsSetLabel = new JLabel();
            // Multiple selection lets several sets be moved at once.
            spotColorSetsAvailableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            spotColorSetsTargetList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            
            spotColorsGroup = new BG_TGroup(Loc.translate("flowconnect.panel.spotcolorsPanelTitle"));
            moveRight.setText(">");
            moveRight.addActionListener(new MoveRightActionListener());
            moveLeft.setText("<");
            moveLeft.addActionListener(new MoveLeftActionListener());
            moveUp.setText("Up");
            // The up and down buttons share one listener class, which tells them apart by this
            // action command.
            moveUp.setActionCommand(upString);
            moveUp.addActionListener(new SpotColorSetsTargetListUpDownListener());
            moveDown.setText("Down");
            moveDown.setActionCommand(downString);
            moveDown.addActionListener(new SpotColorSetsTargetListUpDownListener());
            targetSpotColorsSetLabel.setText(Loc.translate("flowconnect.panel.targetSpotColorLabel"));
            availableSpotColorsSetLabel.setText(Loc.translate("flowconnect.panel.availableSpotColorLabel"));
            initComponents();
        }
    	
    	private void initComponents() {
            GridBagConstraints gridBagConstraints;
            
            setLayout(new BorderLayout());
            
            spotColorsGroup.setLayout(new GridBagLayout());
            
            // Layout inside the group: available list in column 0, move buttons in column 1,
            // target list in column 2, up and down buttons in column 3, and the titles in row 0
            // above the lists.
            jScrollPane2.setViewportView(spotColorSetsTargetList);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 2;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            // Both lists use weightx 0.5, so they split the extra width equally.
            gridBagConstraints.weightx = 0.5;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.insets = new Insets(5, 10, 5, 5);
            spotColorsGroup.add(jScrollPane2, gridBagConstraints);
            
    		jScrollPane1.setViewportView(spotColorSetsAvailableList);                      	  
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 0.5;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.insets = new Insets(5, 5, 5, 10);
            spotColorsGroup.add(jScrollPane1, gridBagConstraints);
            
            JPanel buttonsPanel = new JPanel();
            buttonsPanel.setLayout(new GridBagLayout());
            
                        
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            buttonsPanel.add(moveRight, gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            buttonsPanel.add(moveLeft, gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            spotColorsGroup.add(buttonsPanel, gridBagConstraints);
            
            JPanel swapPanel = new JPanel();
            swapPanel.setLayout(new GridBagLayout());
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;           
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            swapPanel.add(moveUp, gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;   
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            swapPanel.add(moveDown, gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 3;
            gridBagConstraints.gridy = 1;
            spotColorsGroup.add(swapPanel, gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(0,5,0,0);
            spotColorsGroup.add(availableSpotColorsSetLabel, gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 2;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(0,10,0,0); 
            spotColorsGroup.add(targetSpotColorsSetLabel, gridBagConstraints);
            
            add(spotColorsGroup, BorderLayout.CENTER);
    	
    	}
        
        /**
         * In Swing, setEnabled on a container does not reach its children, so each control is
         * switched one by one.
         */
        private void setPanelEnabled(boolean pEnabled)
        {
        	spotColorSetsAvailableList.setEnabled(pEnabled);
            moveRight.setEnabled(pEnabled);
            moveLeft.setEnabled(pEnabled);
            spoColorSetsTargetPanel.setEnabled(pEnabled);
            spotColorSetsAvailablePanel.setEnabled(pEnabled);
            spotColorSetsTargetList.setEnabled(pEnabled);
            moveUp.setEnabled(pEnabled);
            moveDown.setEnabled(pEnabled);
            availableSpotColorsSetLabel.setEnabled(pEnabled);
            targetSpotColorsSetLabel.setEnabled(pEnabled);
            jScrollPane1.setEnabled(pEnabled);
            jScrollPane2.setEnabled(pEnabled);
            spotColorsGroup.setEnabled(pEnabled);
            setEnabled(pEnabled);
        }
    	
    	 /**
    	  * Inserts the selected values at the head of the target list in selection order. For
    	  * example, moving Y and Z from [X, Y, Z] onto target [T] removes Y and inserts it at 0,
    	  * then removes Z and inserts it at 1, giving [Y, Z, T].
    	  */
    	 private class MoveRightActionListener implements ActionListener
         {
         	public void actionPerformed(ActionEvent aEvent)
        	{
        		Object moveRightValues[] = spotColorSetsAvailableList.getSelectedValues();	
        		for (int i=0 ; i < moveRightValues.length; i++)
        		{
        			spotColorSetsAvailableListModel.removeElement(moveRightValues[i]);
        			spotColorSetsTargetListModel.add(i,moveRightValues[i]);	
        		}
        	}
         }
         
         /**
          * Mirrors the move right action: the selected target entries go to the head of the
          * available list in selection order.
          */
         private class MoveLeftActionListener implements ActionListener
         {
         	public void actionPerformed(ActionEvent aEvent)
        	{
        		Object moveLeftValues[] = spotColorSetsTargetList.getSelectedValues();	
        		for (int i=0 ; i < moveLeftValues.length; i++)
        		{
        			spotColorSetsTargetListModel.removeElement(moveLeftValues[i]);
        			spotColorSetsAvailableListModel.add(i,moveLeftValues[i]);	
        		}
        	}
         }
         
         /**
          * Turns the move right button on only while something in the available list is selected.
          */
         private class SpotColorSetsAvailableListSelectionListener implements ListSelectionListener
         {
         	public void valueChanged(ListSelectionEvent aEvent) {

         		// Events that are still adjusting, such as those during a mouse drag, are ignored;
         		// only the settled selection counts.
         		if (!aEvent.getValueIsAdjusting()) {
         			
         			if(spotColorSetsAvailableList.getSelectedIndex()==-1)
         			{
         				moveRight.setEnabled(false);
         			}else
         			{
         				moveRight.setEnabled(true);
         			}
         		}
         	}
         	
         }

         /**
          * Turns on move left, up and down only while the target list has a selection.
          */
         private class SpotColorSetsTargetListSelectionListener implements ListSelectionListener
         {
         	public void valueChanged(ListSelectionEvent aEvent) {

         		if (!aEvent.getValueIsAdjusting()) {
         			
         			if(spotColorSetsTargetList.getSelectedIndex()==-1)
         			{
         				moveLeft.setEnabled(false);
         				moveUp.setEnabled(false);
         				moveDown.setEnabled(false);
         			}else
         			{
         				moveLeft.setEnabled(true);
         				moveUp.setEnabled(true);
         				moveDown.setEnabled(true);
         			}
         		}
         	}
         	
         }
         
         /**
          * Reacts to changes in the available list model: an addition enables move right, and a
          * removal rechecks whether the list has become empty.
          */
         private class SpotColorSetsAvailableListModelDataListener implements ListDataListener
         {
         	public void contentsChanged(ListDataEvent aEvent) {}
         	public void intervalAdded(ListDataEvent aEvent) { moveRight.setEnabled(true);	}
         	public void intervalRemoved(ListDataEvent aEvent) {	EnableDisableAvailableListControlsWhenListEmpty();}
         }
         
         /**
          * Each addition, removal or set() on the target model writes the whole target list to the
          * model as an array, so the stored order always follows the list. swap() triggers
          * contentsChanged through its set() calls.
          */
         private class SpotColorSetsTargetListModelDataListener implements ListDataListener
         {
         	public void contentsChanged(ListDataEvent aEvent) { iModel.setSpotColorSets(spotColorSetsTargetListModel.toArray()); }
         	public void intervalAdded(ListDataEvent aEvent) { moveLeft.setEnabled(true); moveUp.setEnabled(true);moveDown.setEnabled(true);
         	iModel.setSpotColorSets(spotColorSetsTargetListModel.toArray());
         	}
         	public void intervalRemoved(ListDataEvent aEvent) { 
         		iModel.setSpotColorSets(spotColorSetsTargetListModel.toArray());
         		EnableDisableTargetListControlsWhenListEmpty();}
         }
         /**
          * Move right is on exactly when the available list is not empty.
          */
         private void EnableDisableAvailableListControlsWhenListEmpty()
 		{
 			if(spotColorSetsAvailableListModel.size()==0)
 			{
 				moveRight.setEnabled(false);
 			}
 			else {
 					moveRight.setEnabled(true);
 				}
 		}
 		
 		/**
 		 * Move left, up and down are on exactly when the target list is not empty.
 		 */
 		private void EnableDisableTargetListControlsWhenListEmpty()
 		{
 			if(spotColorSetsTargetListModel.size()==0)
 			{
 				moveLeft.setEnabled(false);
 				moveUp.setEnabled(false);
 				moveDown.setEnabled(false);
 			}
 			else {
 					moveLeft.setEnabled(true);
 					moveUp.setEnabled(true);
 					moveDown.setEnabled(true);
 				 }
 		}
         
         
         /**
          * getSelectedIndex returns the lowest selected index, so only that entry moves even when
          * several are selected. For example, with [A, B, C] and C selected, Up gives [A, C, B],
          * selects index 1 and scrolls it into view. Up at index 0 and Down at the last index do
          * nothing.
          */
         private class SpotColorSetsTargetListUpDownListener implements ActionListener
         {
         	public void actionPerformed(ActionEvent aEvent) {
         		int index = spotColorSetsTargetList.getSelectedIndex();
         		if(index < 0)
         			return;
         		if(aEvent.getActionCommand().equals(upString))
         		{
         			if(index!=0)
         			{
         				swap(index, index-1);
         				spotColorSetsTargetList.setSelectedIndex(index-1);
         				spotColorSetsTargetList.ensureIndexIsVisible(index-1);
         			}
         		}
         		else
         		{
         			if(index!=(spotColorSetsTargetListModel.getSize()-1))
         			{
         				swap(index, index+1);
         				spotColorSetsTargetList.setSelectedIndex(index+1);
         				spotColorSetsTargetList.ensureIndexIsVisible(index+1);
         			}
         		}
         	}
         	
         }
         
         /**
          * Each set() fires contentsChanged, so the model is written twice. Swapping positions 2
          * and 1 of [A, B, C] first stores [A, B, B] and then [A, C, B].
          */
         private void swap(int a, int b)
         {
         	Object aObject = spotColorSetsTargetListModel.get(a);
         	Object bObject = spotColorSetsTargetListModel.get(b);
         	spotColorSetsTargetListModel.set(a, bObject);
         	spotColorSetsTargetListModel.set(b, aObject);
         }
         
         /**
          * Builds new list models on every call. The target list is filled from the
          * "gmgspotcolors" option, and the available list gets each server spot colour that is not
          * already a target.
          */
         public void update()
         {
         	spotColorSetsTargetListModel = new DefaultListModel();
         	spotColorSetsAvailableListModel = new DefaultListModel();
         	// The option holds the previously chosen names as a Vector, in their saved order.
         	Vector tempSelectedColorSetNames = (Vector)iModel.getOption("gmgspotcolors");
         	
         	if(tempSelectedColorSetNames != null)
         	{
         		for (int i=0; i < tempSelectedColorSetNames.size(); i++)
         		{
         			spotColorSetsTargetListModel.addElement(tempSelectedColorSetNames.elementAt(i));
         		}
         	}
 			spotColorSetsTargetList.setModel(spotColorSetsTargetListModel);
 			
 			// Names already in the target list are left out of the available list. Target names
 			// the server no longer reports stay in the target list.
 			for (int i = 0; i < spotcolors.size(); i++) {
 				if(!spotColorSetsTargetListModel.contains(spotcolors.elementAt(i))){
 					spotColorSetsAvailableListModel.addElement(spotcolors.elementAt(i));
 				}
 			}
 			spotColorSetsAvailableList.setModel(spotColorSetsAvailableListModel);

 			// Preselects the first entry of each list, or clears the selection when the list is
 			// empty.
 			if (spotColorSetsAvailableListModel.size() > 0) {
 				spotColorSetsAvailableList.setSelectedIndex(0);
 			} else {
 				spotColorSetsAvailableList.setSelectedIndex(-1);
 			}

 			if (spotColorSetsTargetListModel.size() > 0) {
 				spotColorSetsTargetList.setSelectedIndex(0);
 			} else {
 				spotColorSetsTargetList.setSelectedIndex(-1);
 			}
 			
 			// The data listeners are attached only after the models are filled, so filling them
 			// neither writes to the model nor toggles buttons.
 			spotColorSetsAvailableList.getSelectionModel().addListSelectionListener(new SpotColorSetsAvailableListSelectionListener());
 			spotColorSetsAvailableListModel.addListDataListener(new SpotColorSetsAvailableListModelDataListener());
 			spotColorSetsAvailableList.setModel(spotColorSetsAvailableListModel);
 			spotColorSetsTargetList.getSelectionModel().addListSelectionListener(new SpotColorSetsTargetListSelectionListener());
 			spotColorSetsTargetListModel.addListDataListener(new SpotColorSetsTargetListModelDataListener());
 			spotColorSetsTargetList.setModel(spotColorSetsTargetListModel);
 			// Because the listeners came after the lists were filled, the button states are set
 			// explicitly here.
 			EnableDisableAvailableListControlsWhenListEmpty();
         	EnableDisableTargetListControlsWhenListEmpty();
         }
         
         private JList spotColorSetsAvailableList;
         private JButton moveRight;
         private JButton moveLeft;
         private JPanel spoColorSetsTargetPanel;
         private JPanel spotColorSetsAvailablePanel;
         /**
          * Created at declaration rather than in the constructor; field initializers run before
          * the constructor body, so it already exists when initComponents uses it.
          */
         private JScrollPane jScrollPane1 = new JScrollPane();
         private JScrollPane jScrollPane2;
         private JList spotColorSetsTargetList;
         private JButton moveUp;
         private JButton moveDown;
         private JLabel availableSpotColorsSetLabel;
         private JLabel targetSpotColorsSetLabel;
         private DefaultListModel spotColorSetsAvailableListModel;
         private DefaultListModel spotColorSetsTargetListModel;
         private BG_TGroup spotColorsGroup;
         /**
          * Action commands for the up and down buttons; the shared listener compares against them
          * with equals.
          */
         private static final String upString = "Move up"; //$NON-NLS-1$
         private static final String downString = "Move down"; //$NON-NLS-1$
        
    }

}
