/*
 * Builds a Swing options panel with one Project tab for setting up a project through
 * WebCenterInterface. The panel collects the site, project name, template, status, customer
 * company and location, description, manager and logon credentials, and each one is bound to a
 * named option in a WCC_TOptionsModel. The outer class owns the model and every component field,
 * while the inner ProjectPanel creates, wires and lays out those components and forwards update
 * and launch calls to them. Choice lists are filled by requests built from the model's options,
 * either on a button press or when the model reports a change to the password, customer company or
 * template option. Customer locations need no request of their own: they are read from the company
 * responses saved by the last company load.
 */
package com.ralletor.bg.core.server.wccreate.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPassWordField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.wccreate.wcrinterface.WebCenterInterface;
import com.ralletor.bg.core.server.wccreate.wcrinterface.WebCenterResponse;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Outer panel that owns the model and all component fields. The inner ProjectPanel assigns those
 * fields, so they stay null until its constructor has run.
 */
public class WCC_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	// Tree of smartnames for the specified task in-box jobs; needed to construct
    // TGC_TTemplateText components.
    private T_TName iTName;
    // automatic MVC type of model design patter
    private WCC_TOptionsModel iModel;
    // used to tie together a specific group of GUI components
    private JTabbedPane iTabGroup;
    // panel that sits within one of the tabs located above
    private ProjectPanel iProjectPanel;
    // Used to hold the Web Center Site drop-down.
    private TGC_TLabel iWCSiteL;
    /**
     * Non-editable combo bound to option WCCSites. Its lists come from RetrieveWebCenterSites, so
     * it has no entries when that lookup fails at the start.
     */
    private TGC_TComboBox iWCSiteCB;
    // Used to hold the Web Center Project Name.
    private TGC_TLabel iWCProjNameL;
    /**
     * Its setTemplate call produces iTName, the template that every other smart field and smart
     * combo reuses.
     */
    private TGC_TTemplateText iWCProjNameTT;
    //  Used to hold the Web Center Project Template Name.
    private TGC_TLabel iWCProjTemplL;
    /**
     * Starts with no choices and is refilled by populateTemplateCombo. A change to its option
     * projecttemplatename makes the listener reload the status list.
     */
    private TGC_TSmartCombo iWCProjTemplTT;
    // Used to hold the buttons that synchronize info with
    // the corresponding WebCenter side of things.
    private JButton loadCustLocBT;
    /**
     * Serves as the parent of every error dialog raised by the company load. loadCustLocBT plays
     * the same role for the location dialogs.
     */
    private JButton loadCustBT;
    /**
     * Re-enabled at the start of each status request and disabled together with the status label
     * and combo when that request throws.
     */
    private JButton loadStatusBT;
    // Used to hold the Web Center Project Customer.
    private TGC_TLabel iWCProjCusL;
    /**
     * Bound to option ProjectCustomerCompany. After a company load with at least one entry, the
     * first company is selected and its locations are filled in.
     */
    private TGC_TSmartCombo iWCProjCusTT;
    // Used to hold the Web Center Project Customer Location.
    private TGC_TLabel iWCProjCusLocL;
    /**
     * Filled only from the company responses held in wcres, never by a request of its own.
     */
    private TGC_TSmartCombo iWCProjCusLocTT;
    // Used to hold the Web Center Project Description.
    private TGC_TLabel iWCProjDescL;
    private TGC_TTemplateText iWCProjDescTT;
    // Used to hold the Web Center Project Manager.
    private TGC_TLabel iWCProjManL;
    /**
     * When the company request returns an error, an empty text here changes the dialog to a prompt
     * for the manager.
     */
    private TGC_TTemplateText iWCProjManTT;
    // Used to hold the Web Center Project Status.
    // Based on WebCenter version
    private TGC_TLabel iWCProjStatusL;
    /**
     * Enabled or disabled along with its label and load button, depending on whether the status
     * request throws.
     */
    private TGC_TSmartCombo iWCProjStatusTT;
    // Used to hold the Web Center Username Name.
    private TGC_TLabel iWCUserNameL;
    /**
     * Its option UserName must be a fully resolved smartname before any template, company or
     * status request is sent.
     */
    private TGC_TTemplateText iWCUserNameTT;
    // Logon fields
    private TGC_TLabel iWCPasswordL;
    /**
     * The two radios share one ButtonGroup and choose the password source. The choice is stored as
     * the Boolean option UseSmartPassword.
     */
    private JRadioButton iWCEncryptRB;
    private JRadioButton iWCUseSmNamesRB;
    /**
     * Only one of the two password inputs is enabled at a time, matching the selected radio.
     */
    private TGC_TPassWordField iWCPasswordPF;
    /**
     * Bound to option Password SmartName. The request guards check this option whichever radio is
     * selected.
     */
    private TGC_TTemplateText iWCPasswordTT;
    // used to hold result of a webcenter communication
    // put here as state and not get/set
    private WebCenterResponse[] wcres = null;
    
    /**
     * Routes model property changes to the populate method that depends on them. Property names
     * not matched below are ignored.
     */
    private PropertyChangeListener listener = new PropertyChangeListener()
    {
    	public void propertyChange(PropertyChangeEvent evt)
        {
            // A change to either password option reloads the template list using the new
            // credentials.
            if (evt.getPropertyName().equals("Password") || evt.getPropertyName().equals("Password SmartName"))
            {
                populateTemplateCombo();
            }
            else if(evt.getPropertyName().equals("ProjectCustomerCompany"))
            {
                // A new customer company reloads its locations from the saved company responses,
                // without sending a request.
                populateCusLocCombo();
            }
            else if(evt.getPropertyName().equals("projecttemplatename"))
            {
                // A new template selection reloads the status list, which may also reset the
                // stored projectstatus.
                populateStatusCombo();
            }
        }
    };

    // Constructor
    public WCC_TOptionsPanel()
    {
        super(new WCC_TOptionsModel());
        // Assigned before ProjectPanel is created, because that constructor binds every component
        // to iModel.
        iModel = (WCC_TOptionsModel) getModel();
        // Set up database for load.
        Loc.addDatabase("wcc_panel");
        iTabGroup = new JTabbedPane();
        // Creates and fills every component field of the outer class, so it must run before
        // layoutOnPanel and before the listener is added.
        iProjectPanel = new ProjectPanel();
        // Wraps ProjectPanel in a bordered panel and places it as the only tab of the tabbed pane,
        // which fills this panel.
        layoutOnPanel();
        // Registered last, so a property change reaches the populate methods only after every
        // component they touch exists.
        iModel.addPropertyChangeListener(listener);
    }

    // Build GUI from  components
    private void layoutOnPanel()
    {
        // Create Project panel
    	JPanel aPanel = new JPanel(new BorderLayout());
        // Leaves 5 pixels of empty space on each side of the project content inside the tab.
        aPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        aPanel.add(BorderLayout.CENTER, iProjectPanel);
        // The tabbed pane gets a single tab, titled through the wcc_panel.tab.project key.
        iTabGroup.addTab(Loc.translate("wcc_panel.tab.project"), aPanel);
        // Add tabbed pane to panel
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, iTabGroup);
    }
    
    // BG interface method
    public void update()
    {
        // Forward to components.
        iProjectPanel.update();
    }
    
    // BG interface method
    public void launch()
    {
        // Forward to components.
        iProjectPanel.launch();
    }
    
    // Tells BG that the panel can be packed.
    public boolean isPackable()
    {
        // Always true, with no condition.
        return true;
    }
    
    /**
     * Requests the template list using the current option set and passes the names to the template
     * combo's SetChoices, once as a Vector and once as the array. It returns silently unless both
     * UserName and Password SmartName are fully resolved smartnames.
     */
    private void populateTemplateCombo()
    {
        // checks below are in case the component has been retrieved but not ready yet in the gui
        if(!T_TName.IsFullyResolved(iModel.getOption("UserName").toString()) || !T_TName.IsFullyResolved(iModel.getOption("Password SmartName").toString())) 
            return;
        // Built from the options as they are at this call, so edits to the site or credentials
        // since an earlier call take effect.
        WebCenterInterface wci = new WebCenterInterface (iModel.getOptions());
        // Kept local, so the company responses the location lookup reads stay in the field.
        WebCenterResponse[] wcres;
        try{
            // If the request throws, an error is shown and the combo keeps its old choices.
            wcres = wci.getTemplateList();
        }
        catch (Exception e)
        {
                Msg.error(this, "Can't retrieve template list.\nError message: " + e.getMessage());
                return;
        }
        
        String[] tempList = null;
        // A null result skips the update, leaving the previous choices in place.
        if(wcres!=null){
        	// Every response is checked. Each error shows its own dialog, and the last response
        	// without an error supplies the list, so with two good responses the second one wins.
        	for(int i = 0; i < wcres.length; i++){
    			WebCenterResponse wcresponse = wcres[i];
    			if(wcresponse.haserror()) {
    				// The dialog shows getErrors()[1] as the message and getErrors()[0] as the
    				// code.
    				Msg.error(this,"Can't retrieve template list.\nError message: " + wcresponse.getErrors()[1] +"\n Code: "+ wcresponse.getErrors()[0]);
    			} else{
    				tempList = wcresponse.getTemplateList();
    			}
    		}
        	// If no response succeeded, tempList is still null, the block below is skipped and the
        	// combo keeps its old choices.
        	Vector<String> tempChoicesList = new Vector<String>();
            // for simplicity assume there are no illegal characters in template lis
            if (tempList != null)
            {
            	for (int i = 0; i < tempList.length; i++){
                    tempChoicesList.addElement(tempList[i]);
                }
                iWCProjTemplTT.getCombo().SetChoices(tempChoicesList, tempList);
                iWCProjTemplTT.update();
            }
        }
    }

    /**
     * Requests the customer company list with the same resolved-smartname guard and fills the
     * customer combo. It then selects the first company and fills that company's locations. Error
     * dialogs are parented to loadCustBT.
     */
    private void populateCusCompanyCombo()
    {
    	if(!T_TName.IsFullyResolved(iModel.getOption("UserName").toString()) || !T_TName.IsFullyResolved(iModel.getOption("Password SmartName").toString())) 
            return;
        WebCenterInterface wci = new WebCenterInterface (iModel.getOptions());
        try{
            // Stored in the field, unlike the other requests, because populateCusLocCombo later
            // reads locations from these responses.
            wcres = wci.getCompanyList();
        }
        catch (Exception e)
        {
                Msg.error(loadCustBT, "Can't retrieve customer companies.\nError message: " + e.getMessage());
                return;
        }
        
        String[] cusCompList = null;
        
        if(wcres!=null){
        	for(int i = 0; i < wcres.length; i++){
    			WebCenterResponse wcresponse = wcres[i];
    			//Manager may be empty
    			if(wcresponse.haserror() && iWCProjManTT.getText().equals("")) {
    				Msg.error(loadCustBT,"Please fill in Project Manager username.");	
    			  } else if(wcresponse.haserror()){
    				Msg.error(loadCustBT,"Can't retrieve customer companies.\n Error message: " + wcresponse.getErrors()[1]+"\n Code: "+ wcresponse.getErrors()[0]);	
    			  } else{
    				cusCompList = wcresponse.getCompanyList();
    			}
    		}
        	// With no successful response, cusCompList stays null and the customer combo is left
        	// unchanged.
        	Vector<String> cusCompChoicesList = new Vector<String>();
            // for simplicity assume there are no illegal characters in template list
            if (cusCompList != null)
            {
            	for (int i = 0; i < cusCompList.length; i++){
            		cusCompChoicesList.addElement(cusCompList[i]);
                }
                TGC_TComboBox combo = iWCProjCusTT.getCombo();
                combo.SetChoices(cusCompChoicesList, cusCompList);
                iWCProjCusTT.update();
                // update locations because this is the default list
                if(!cusCompChoicesList.isEmpty()) {
                	// Selecting index 0 makes the first company the current one, and the following
                	// call fills its locations. Both steps are skipped for an empty list, where
                	// there is nothing to select.
                	combo.setSelectedIndex(0);
                	populateCusLocCombo();  
                }
            }
        }
    }
    
    /**
     * Reads the selected company and takes its locations from the responses saved in wcres. No
     * request is made, so this only yields choices after a company load.
     */
    private void populateCusLocCombo()
    {
    	Object selectedItem = iWCProjCusTT.getCombo().getSelectedItem();
    	String selectedComp = selectedItem == null ? null : selectedItem.toString();
    	System.out.println("Customer Location for company: "+selectedComp);
    	// A null selected item stops the method with an error before wcres is read.
    	if(selectedComp==null){
			Msg.error(loadCustLocBT, "Can't retrieve customer locations. No customer company selected.");
    		return;
    	}
    	String[] cusLocList = null;
        // Locations are read from the responses of the most recent company list call.
        for (int i=0; wcres != null && i<wcres.length; i++)
        {
        	// Each response is asked in turn and the result of the last one is kept, whether or
        	// not that response found the company.
        	cusLocList = wcres[i].getCompanyLocListByCompanyName(selectedComp);
        }
        
        // Checked after the loop, which runs zero times when wcres is null, so cusLocList is still
        // null at this point.
        if(wcres==null){
			Msg.error(loadCustLocBT, "Can't retrieve customer locations. Load the customer companies first.");
    		return;
    	}
        // A company without locations clears the list rather than leaving another company's.
        if(cusLocList==null)
            cusLocList = new String[0];
        // An empty array produces an empty Vector, so SetChoices clears the location combo.
        Vector<String> cusLocChoicesList = new Vector<String>();
        for (int i = 0; i < cusLocList.length; i++){
            cusLocChoicesList.addElement(cusLocList[i]);
        }
        iWCProjCusLocTT.getCombo().SetChoices(cusLocChoicesList, cusLocList);
        iWCProjCusLocTT.update();

    }
    
    
    /**
     * Requests the project statuses with the same resolved-smartname guard and fills the status
     * combo. It then clears the stored projectstatus when that value is not among the new choices.
     */
    private void populateStatusCombo()
    {
    	if(!T_TName.IsFullyResolved(iModel.getOption("UserName").toString()) || !T_TName.IsFullyResolved(iModel.getOption("Password SmartName").toString())) 
            return;
        WebCenterInterface wci = new WebCenterInterface (iModel.getOptions());
        // Kept local, so the company responses the location lookup reads stay in the field.
        WebCenterResponse[] wcres;
        try{
        	// The controls are enabled before the request, so a success after an earlier failure
        	// makes them usable again.
        	iWCProjStatusL.setEnabled(true);
            iWCProjStatusTT.setEnabled(true);
            iWCProjStatusTT.getCombo().setEnabled(true);
            loadStatusBT.setEnabled(true);
            wcres = wci.getProjectStatuses();
        } // Thrown exceptions indicate a WebCenter version older than 12
        catch (Exception e) {
            // Any exception, whatever its cause, is reported with this fixed message and disables
            // the label, combo and load button until a later request succeeds.
            Msg.error(this, "Can't load the list of Project Statuses\nError message: " + "Wrong version of WebCenter (<12)");
            iWCProjStatusL.setEnabled(false);
            iWCProjStatusTT.setEnabled(false);
            iWCProjStatusTT.getCombo().setEnabled(false);
            loadStatusBT.setEnabled(false);
            return;
        }
        
        String[] statusList = null;
        
        // A null result skips every update, leaving both the choices and projectstatus as they
        // were.
        if(wcres!=null){
        	for(int i = 0; i < wcres.length; i++){
    			WebCenterResponse wcresponse = wcres[i];
    			  if(wcresponse.haserror()) {
    				Msg.error(this,"Can't retrieve status list.\nError message: " + wcresponse.getErrors()[1] +"\n Code: "+ wcresponse.getErrors()[0]);
    			} else{
    				statusList = wcresponse.getStatusList();
    			}
    		}
        	Vector<String> statusChoicesList = new Vector<String>();
            // for simplicity assume there are no illegal characters in status list
            if (statusList == null)
            {
            	// Unlike the template and company lists, a missing status list still replaces the
            	// choices and so clears them.
            	statusList = new String[]{};
            }
            
            for (String status : statusList){
                statusChoicesList.addElement(status);
            }
            
            iWCProjStatusTT.getCombo().SetChoices(statusChoicesList, statusList);
            // A stored status missing from the new list is reset to an empty string. For example,
            // stored "Draft" with new choices {"Active","Closed"} becomes "", and an empty list
            // resets any stored value.
            if(!statusChoicesList.contains(iModel.getOption("projectstatus")))
            	iModel.setOption("projectstatus", "");
            iWCProjStatusTT.update();
        }
    }
  
    //event driven methods
    private void btnCLoadCusCompBTActionPerformed(ActionEvent evt)
    {
    	// The load buttons only forward to the populate methods. The status and location handlers
    	// reach the same methods the property listener calls, so manual and automatic reloads
    	// behave alike.
    	populateCusCompanyCombo();
    }
    
    private void btnCLoadStatusBTActionPerformed(ActionEvent evt)
    {
    	populateStatusCombo();
    }
    
    private void btnCLoadCusLocBTActionPerformed(ActionEvent evt)
    {
    	populateCusLocCombo();
    }

    private void btnUseSmNamesPWDActionPerformed(ActionEvent evt)
    {
    	// Smartname mode: the template text takes input, the password field is disabled and the
    	// label points at the text. The stored option lets ProjectPanel.update restore this state
    	// later.
    	iWCPasswordTT.setEnabled(true);
    	iWCPasswordPF.setEnabled(false);
    	iWCPasswordL.setLabelFor(iWCPasswordTT);
    	iModel.setOption("UseSmartPassword", Boolean.TRUE);
    }

    private void btnUsePWDFieldActionPerformed(ActionEvent evt)
    {
    	// Plain-field mode, the mirror of the smartname handler above, storing false in
    	// UseSmartPassword.
    	iWCPasswordTT.setEnabled(false);
    	iWCPasswordPF.setEnabled(true);
    	iWCPasswordL.setLabelFor(iWCPasswordPF);
    	iModel.setOption("UseSmartPassword", Boolean.FALSE);
    }
    
    // ProjectPanel --------------------------------------------------------------------
    private class ProjectPanel extends TGF_TAbstractOptionsPanel
    {
    	// GUI elements 
    	// BG panels
    	private JPanel mainPanel;
    	/**
    	 * Titled groups that hold the project fields and the logon fields, created in
    	 * layoutOnPanel.
    	 */
    	private BG_TGroup logonGroup;
    	private BG_TGroup projectGroup;
        // JPanels
        private JPanel siteRow;
        /**
         * Plain containers that place the site row and the logon group inside mainPanel.
         */
        private JPanel logonRow;
    	
        /**
         * Refreshes each component from the model. The smart text fields get iTName again before
         * updating, and then the radios and both password inputs are set from UseSmartPassword.
         */
        public void update()
        {
            // Forward to components.
            iWCSiteCB.update();
            // WebCenter project name
            iWCProjNameTT.update();
            // WebCenter project name template
            iWCProjTemplTT.update();
            // WebCenter Project Status
            iWCProjStatusTT.update();
            // WebCenter Project Customer Company
            iWCProjCusTT.update();
            // WebCenter Project Customer Location
            iWCProjCusLocTT.update();
            //Webcenter Description
            iWCProjDescTT.setTemplate(iTName);
            iWCProjDescTT.update();
            // WebCenter Project Manager
            iWCProjManTT.setTemplate(iTName);
            iWCProjManTT.update();
            // WebCenter Username
            iWCUserNameTT.setTemplate(iTName);
            iWCUserNameTT.update();
            // WebCenter Password field
            iWCPasswordPF.update();
            //WebCenter Password template
            iWCPasswordTT.setTemplate(iTName);
            iWCPasswordTT.update();
            //WebCenter Properties
            Boolean aUseSmartPWD = (Boolean) iModel.getOption("UseSmartPassword");
            // A missing option counts as false, which means the plain password field is used.
            if ( null == aUseSmartPWD ){
            	aUseSmartPWD = Boolean.FALSE;
            }
            // Exactly one radio ends up selected and only its input is enabled. For example, true
            // selects the smartname radio, enables the template text and disables the password
            // field.
            iWCEncryptRB.setSelected(!aUseSmartPWD);
            iWCPasswordPF.setEnabled(!aUseSmartPWD);
            iWCUseSmNamesRB.setSelected(aUseSmartPWD);
            iWCPasswordTT.setEnabled(aUseSmartPWD);
        }

        /**
         * Forwards launch only to the text and password fields. The combos and buttons receive no
         * launch call.
         */
        public void launch()
        {
        	// WebCenter project name 
        	iWCProjNameTT.launch();
	        //WebCenter project description
	        iWCProjDescTT.launch();
	        // WebCenter Project Manager
	        iWCProjManTT.launch();
	        // WebCenter Username
 	        iWCUserNameTT.launch();
 	        //Webcenter passwd field
	        iWCPasswordPF.launch();
	        // WebCenter Password template
	        iWCPasswordTT.launch();
        }
        
        // Constructor
        ProjectPanel()
        {
            // check for illegal characters
            char[] illegals = new char[] { '\n', '\t' };
            // Web Center Site (drop down)
            iWCSiteL = new TGC_TLabel(Loc.translate("wcc_panel.label.wccsite"));

            //Extract all instances (as objects) and their URLs and store in HashMap using the Object as key.
            HashMap<Object,String> wccsitesandurls = RetrieveWebCenterSites();
            // Sized to the map so the loop fills each slot once. Names and URLs stay paired by
            // index i in HashMap iteration order, which need not match the order of the
            // configuration children.
            String[] siteInstances = new String[wccsitesandurls.size()];
            Vector<String> siteUrls = new Vector<String> ();

            int i = 0;	
            for(Iterator<Object> iter = wccsitesandurls.keySet().iterator(); iter.hasNext();)
            {        			
              //get key and url
              siteInstances[i] = iter.next().toString();
              // The keys are the String child names, so toString returns the same key and get
              // finds its URL.
              siteUrls.addElement(wccsitesandurls.get(siteInstances[i]).toString());              
              i++;
            }            
            
            // Gets the URL Vector and the name array built above, with entries at the same index
            // belonging to the same site.
            iWCSiteCB = new TGC_TComboBox(iModel, "WCCSites", siteUrls, siteInstances);
            // User can not manually enter project site. This prevents inputting WCC
            // Server sites that are not configured in the CS.
            iWCSiteCB.setEditable(false);
            iWCSiteL.setLabelFor(iWCSiteCB);
            // WebCenter project name
            iWCProjNameL = new TGC_TLabel(Loc.translate("wcc_panel.label.ProjectName"));
            iWCProjNameTT = new TGC_TTemplateText(false, iModel, "projectname");
            iWCProjNameTT.AllowURLNever();
            // Newline and tab are rejected here, as they are in each template text built below.
            iWCProjNameTT.setIllegalCharacterSet(illegals);
            // The iTName captured here is handed to every smart combo and template text built
            // below, so this line must stay before them.
            iTName = iWCProjNameTT.setTemplate("WCCProjectTask", true, true);
            iWCProjNameL.setLabelFor(iWCProjNameTT);
            // WebCenter project template name
            iWCProjTemplL = new TGC_TLabel(Loc.translate("wcc_panel.label.ProjectTemplate"));
            // Starts with no choices. populateTemplateCombo fills it once the credentials resolve.
            iWCProjTemplTT = new TGC_TSmartCombo(iModel, "projecttemplatename", new Vector<String>(), new String[]{}, iTName);
            iWCProjTemplL.setLabelFor(iWCProjTemplTT);
            // Button to load project status in the project status combo depending on wcc version
            loadStatusBT = new JButton(BG_TImageIcon.LoadImageFor("synchronize"));
            String loadStatusts = Loc.translate("wcc_panel.ttipLoadStatus");
            loadStatusBT.setToolTipText(loadStatusts);
            loadStatusBT.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                	btnCLoadStatusBTActionPerformed(evt);
                }
            });
            // Button to load customer locations in the customer locations combo
            loadCustLocBT = new JButton(BG_TImageIcon.LoadImageFor("synchronize"));
            String locts = Loc.translate("wcc_panel.ttipLoadCustLoc");
            loadCustLocBT.setToolTipText(locts);
            loadCustLocBT.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                	btnCLoadCusLocBTActionPerformed(evt);
                }
            });
            // Button to load customer companies in the customer combo
            loadCustBT = new JButton(BG_TImageIcon.LoadImageFor("synchronize"));
            String comts = Loc.translate("wcc_panel.ttipLoadCust");
            loadCustBT.setToolTipText(comts);
            loadCustBT.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                	btnCLoadCusCompBTActionPerformed(evt);
                }
            });
            // WebCenter project customer
            iWCProjCusL = new TGC_TLabel(Loc.translate("wcc_panel.label.ProjectCustomerCompany"));
            iWCProjCusTT = new TGC_TSmartCombo(iModel, "ProjectCustomerCompany", new Vector<String>(), new String[]{},iTName);
            iWCProjCusL.setLabelFor(iWCProjCusTT);
            // WebCenter project customer location
            iWCProjCusLocL = new TGC_TLabel(Loc.translate("wcc_panel.label.ProjectCustomerLocation"));
            iWCProjCusLocTT = new TGC_TSmartCombo(iModel, "ProjectCustomerLocation",new Vector<String>(), new String[]{},iTName);
            iWCProjCusLocL.setLabelFor(iWCProjCusLocTT);
            // WebCenter description
            iWCProjDescL = new TGC_TLabel(Loc.translate("wcc_panel.label.ProjectDescription"));
            iWCProjDescTT = new TGC_TTemplateText(false, iModel, "ProjectDescription");
            iWCProjDescTT.AllowURLNever();
            iWCProjDescTT.setIllegalCharacterSet(illegals);
            iWCProjDescTT.setTemplate(iTName);
            iWCProjDescL.setLabelFor(iWCProjDescTT);
            // WebCenter Project Manager
            iWCProjManL = new TGC_TLabel(Loc.translate("wcc_panel.label.ProjectManager"));
            iWCProjManTT = new TGC_TTemplateText(false, iModel, "ProjectManager");
            iWCProjManTT.AllowURLNever();
            iWCProjManTT.setIllegalCharacterSet(illegals);
            iWCProjManTT.setTemplate(iTName);
            iWCProjManL.setLabelFor(iWCProjManTT);
            // WebCenter Project Status
            iWCProjStatusL = new TGC_TLabel(Loc.translate("wcc_panel.label.ProjectStatus"));
            iWCProjStatusTT = new TGC_TSmartCombo(iModel, "projectstatus", new Vector<String>(), new String[]{},iTName);
            iWCProjStatusL.setLabelFor(iWCProjStatusTT);
            //Logon
            // WebCenter Username
            iWCUserNameL = new TGC_TLabel(Loc.translate("wcc_panel.label.Username"));
            iWCUserNameTT = new TGC_TTemplateText(iModel, "UserName");
            iWCUserNameTT.AllowURLNever();
            iWCUserNameTT.setIllegalCharacterSet(illegals);
            iWCUserNameTT.setTemplate(iTName);
            iWCUserNameL.setLabelFor(iWCUserNameTT);
            //Password fields
            iWCPasswordL = new TGC_TLabel(Loc.translate("wcc_panel.label.Password"));
            iWCEncryptRB = new JRadioButton(Loc.translate("wcc_panel.label.Encrypted"));
            iWCEncryptRB.addActionListener(new ActionListener()
            {
            	public void actionPerformed(ActionEvent evt)
            	{
            		btnUsePWDFieldActionPerformed(evt);
            	}
            });
            iWCUseSmNamesRB = new JRadioButton(Loc.translate("wcc_panel.label.UseSmartName"));
            iWCUseSmNamesRB.addActionListener(new ActionListener()
            {
            	public void actionPerformed(ActionEvent evt)
            	{
            		btnUseSmNamesPWDActionPerformed(evt);
            	}
            });
            // Bound to option Password, one of the names the property listener watches.
            iWCPasswordPF = new TGC_TPassWordField(iModel, "Password");
            iWCPasswordTT = new TGC_TTemplateText(iModel, "Password SmartName");
            iWCPasswordTT.AllowURLNever();
            iWCPasswordTT.setIllegalCharacterSet(illegals);
            iWCPasswordTT.setTemplate(iTName);
            // The label starts on the plain password field, matching the default selection two
            // lines below.
            iWCPasswordL.setLabelFor(iWCPasswordPF);
            
            ButtonGroup PWBG = new ButtonGroup();
            PWBG.add(iWCEncryptRB);
            PWBG.add(iWCUseSmNamesRB);
            // setSelected fires no action event, so UseSmartPassword is not written here. update
            // later applies the stored value.
            iWCEncryptRB.setSelected(true);
            iWCPasswordTT.setEnabled(false);
            
            // Calls ProjectPanel's own layoutOnPanel rather than the outer one. It must run after
            // every field is created, because it adds them all to containers.
            layoutOnPanel();

        }
        
        //Retrieve WebCenter sites and their URLs from CS -- will be stored in HashMap
         private HashMap<Object,String> RetrieveWebCenterSites()
         {
        	 // Stays null if the proxy or the Get call throws. The loop below then never runs and
        	 // the map stays empty.
        	 BG_TTree wccInstances = null;
        	Object wccinstancename = null;
            Object wccinstanceurl = null;            
        	 
        	HashMap<Object,String> wccinstancesandurls = new HashMap<Object,String>();
        	 
        	try
             {
                 // The server host comes from the system property bg.server and defaults to
                 // localhost.
                 String bgServer = System.getProperty("bg.server", "localhost");
                 CFS_TProxy cfsProxy = new CFS_TProxy(bgServer);
                 // The cast, the child lookups and the toString below can all throw. Any exception
                 // is only printed, and the map keeps the entries added before it.
                 wccInstances = (BG_TTree) cfsProxy.Get("Remote Approval Sites/Instances");

	   			String[] children = wccInstances.GetChildrenList(); 
	   			
	   			for(int k = 0; k<children.length; k++){
	   				//name of webcenter site instance (to be used as key)
	   				wccinstancename = children[k]; 
        			//value of webcenter site instance (to be displayed)
    				wccinstanceurl = wccInstances.GetChild(children[k]).GetDataOfChild("Website", 47);
    				// Keyed by child name, so a repeated name would replace the earlier URL.
    				wccinstancesandurls.put(wccinstancename,wccinstanceurl.toString());
	   			}
             }
             catch (Exception eReport)
             {
                 eReport.printStackTrace();
             }
             // Returns whatever was collected, which is an empty map when the lookup fails at the
             // start and leaves the site combo with no choices.
             return wccinstancesandurls;
         }
        
        /**
         * Nests grids inside one another: siteRow sits at row 0, projectGroup at row 1 and
         * logonRow at row 2 of mainPanel, and mainPanel fills this panel. The logon fields
         * therefore appear below the project fields.
         */
        private void layoutOnPanel()
        {
            //Components declaration
            
            projectGroup = new BG_TGroup(Loc.translate("wcc_panel.tab.project"));
            logonGroup = new BG_TGroup(Loc.translate("wcc_panel.header.logon"));
            logonRow = new JPanel();
            siteRow = new JPanel();
            mainPanel = new JPanel();
            //Define panels, set layout'
            
            this.setLayout(new GridBagLayout());  
            mainPanel.setLayout(new GridBagLayout());   
            projectGroup.setLayout(new GridBagLayout());
            siteRow.setLayout(new GridBagLayout());
            
            //siterow
            GridBagConstraints WCSiteLabelConstr = new GridBagConstraints();
            WCSiteLabelConstr.gridx = 0;
            WCSiteLabelConstr.gridy = 0;
            WCSiteLabelConstr.fill = GridBagConstraints.BOTH; //Label will be big so horizontal and vertical is required
            WCSiteLabelConstr.anchor = GridBagConstraints.NORTHWEST;
            siteRow.add(iWCSiteL, WCSiteLabelConstr); 
            
            GridBagConstraints WCSiteComboBoxConstr = new GridBagConstraints();
            WCSiteComboBoxConstr.gridx = 1;
            WCSiteComboBoxConstr.gridy = 0;
            WCSiteComboBoxConstr.fill = GridBagConstraints.BOTH;
            WCSiteComboBoxConstr.anchor = GridBagConstraints.NORTHWEST;
            // The combo's weight of 1 against the label's 0 gives all extra row width to the
            // combo.
            WCSiteComboBoxConstr.weightx = 1;
            //The combo is high
            WCSiteComboBoxConstr.ipady = 2;
            siteRow.add(iWCSiteCB, WCSiteComboBoxConstr); 
            
            GridBagConstraints WCSiteRowConstr = new GridBagConstraints();
            WCSiteRowConstr.gridx = 0;
            WCSiteRowConstr.gridy = 0;
            WCSiteRowConstr.gridwidth = 2;
            WCSiteRowConstr.gridheight = 1;
            WCSiteRowConstr.weightx = 1;
            WCSiteRowConstr.fill = GridBagConstraints.VERTICAL;
            // ipadx adds 40 pixels to the minimum width of the site row.
            WCSiteRowConstr.ipadx = 40;
            WCSiteRowConstr.anchor = GridBagConstraints.NORTHWEST;
            //The combo is high, so add border
        	WCSiteRowConstr.insets = new Insets(1, 0, 1, 0);
            mainPanel.add(siteRow, WCSiteRowConstr);
            
            //logonRow
            logonRow.setLayout(new GridBagLayout());
            logonGroup.setLayout(new GridBagLayout());
            GridBagConstraints iWCUserNameLConstr = new GridBagConstraints();
            iWCUserNameLConstr.gridx = 0;
            iWCUserNameLConstr.gridy = 0;
            iWCUserNameLConstr.anchor = GridBagConstraints.WEST;
            // In this grid column 0 weighs 2, the larger of the two label weights, and column 1
            // weighs 10. Spare width is therefore split 2:10, so 120 extra pixels give 20 to the
            // labels and 100 to the inputs.
            iWCUserNameLConstr.weightx = 2;
            logonGroup.add(iWCUserNameL,  iWCUserNameLConstr);
            
            GridBagConstraints iWCUserNameTTConstr = new GridBagConstraints();
            iWCUserNameTTConstr.gridx = 1;
            iWCUserNameTTConstr.gridy = 0;
            iWCUserNameTTConstr.fill = GridBagConstraints.BOTH;
            iWCUserNameTTConstr.anchor = GridBagConstraints.WEST;
            iWCUserNameTTConstr.weightx = 10;
            //componnent is high
            iWCUserNameTTConstr.ipady = 2;
            logonGroup.add(iWCUserNameTT,  iWCUserNameTTConstr);   
            
            GridBagConstraints iWCPasswordLConstr = new GridBagConstraints();
            iWCPasswordLConstr.gridx = 0;
            iWCPasswordLConstr.gridy = 1;
            iWCPasswordLConstr.anchor = GridBagConstraints.WEST;
            iWCPasswordLConstr.weightx = 1;
            logonGroup.add(iWCPasswordL,  iWCPasswordLConstr);
            
            // Logon rows run as follows: 0 for the username, 1 for the password label and the
            // plain-field radio, 2 for the password field, 3 for the smartname radio and 4 for the
            // template text. Each radio therefore sits directly above the input it enables.
            GridBagConstraints iWCEncryptRBConstr = new GridBagConstraints();
            iWCEncryptRBConstr.gridx = 1;
            iWCEncryptRBConstr.gridy = 1;
            iWCEncryptRBConstr.fill = GridBagConstraints.HORIZONTAL;
            iWCEncryptRBConstr.anchor = GridBagConstraints.WEST;
            iWCEncryptRBConstr.weightx = 10;
            logonGroup.add(iWCEncryptRB,  iWCEncryptRBConstr);  
            
            GridBagConstraints iWCPasswordTTConstr = new GridBagConstraints();
            iWCPasswordTTConstr.gridx = 1;
            iWCPasswordTTConstr.gridy = 4;
            iWCPasswordTTConstr.fill = GridBagConstraints.BOTH;
            iWCPasswordTTConstr.anchor = GridBagConstraints.WEST;
            iWCPasswordTTConstr.weightx = 10;
            //componnent is high
            iWCPasswordTTConstr.ipady = 2;
            logonGroup.add(iWCPasswordTT,  iWCPasswordTTConstr);   
            
            GridBagConstraints iWCUseSmNamesRBConstr = new GridBagConstraints();
            iWCUseSmNamesRBConstr.gridx = 1;
            iWCUseSmNamesRBConstr.gridy = 3;
            iWCUseSmNamesRBConstr.fill = GridBagConstraints.HORIZONTAL;
            iWCUseSmNamesRBConstr.anchor = GridBagConstraints.WEST;
            iWCUseSmNamesRBConstr.weightx = 10;
            logonGroup.add(iWCUseSmNamesRB,  iWCUseSmNamesRBConstr); 
            
            GridBagConstraints iWCPasswordPFConstr = new GridBagConstraints();
            iWCPasswordPFConstr.gridx = 1;
            iWCPasswordPFConstr.gridy = 2;
            iWCPasswordPFConstr.fill = GridBagConstraints.BOTH;
            iWCPasswordPFConstr.anchor = GridBagConstraints.WEST;
            iWCPasswordPFConstr.weightx = 10;
            //component is high
            iWCPasswordPFConstr.ipady = 2;
            logonGroup.add(iWCPasswordPF,  iWCPasswordPFConstr); 
            
            GridBagConstraints logonGroupConstr = new GridBagConstraints();
            logonGroupConstr.gridx = 0;
            logonGroupConstr.gridy = 0;
            // ipadx adds 300 pixels to the logon group's minimum width.
            logonGroupConstr.ipadx = 300;
            logonGroupConstr.anchor = GridBagConstraints.NORTHWEST;
            logonGroupConstr.weightx = 1;
            logonRow.add(logonGroup, logonGroupConstr);
            
            GridBagConstraints logonRowConstr = new GridBagConstraints();
            logonRowConstr.gridx = 0;
            logonRowConstr.gridy = 2;
            logonRowConstr.gridwidth = 2;
            logonRowConstr.fill = GridBagConstraints.HORIZONTAL;
            logonRowConstr.anchor = GridBagConstraints.NORTHWEST;
            logonRowConstr.weightx = 1;
            logonRowConstr.insets = new Insets(1, 0, 1, 0);
            mainPanel.add(logonRow, logonRowConstr);
            
            //add everything to projectgroup            
            projectGroup.setLayout(new GridBagLayout());
            // Project labels fill column 0 in rows 0 to 6, each at the same row as its input in
            // column 1.
            GridBagConstraints iWCProjNameLConstr = new GridBagConstraints();
            iWCProjNameLConstr.gridx = 0;
            iWCProjNameLConstr.gridy = 0;
            iWCProjNameLConstr.anchor = GridBagConstraints.WEST;
            iWCProjNameLConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(iWCProjNameL, iWCProjNameLConstr);        
            
            GridBagConstraints iWCProjTemplLConstr = new GridBagConstraints();
            iWCProjTemplLConstr.gridx = 0;
            iWCProjTemplLConstr.gridy = 1;
            iWCProjTemplLConstr.anchor = GridBagConstraints.WEST;
            iWCProjTemplLConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(iWCProjTemplL , iWCProjTemplLConstr);       
            
            GridBagConstraints iWCProjStatusLConstr = new GridBagConstraints();
            iWCProjStatusLConstr.gridx = 0;
            iWCProjStatusLConstr.gridy = 2;
            iWCProjStatusLConstr.anchor = GridBagConstraints.WEST;
            iWCProjStatusLConstr.insets = new Insets(3, 0, 0, 0);
            projectGroup.add(iWCProjStatusL, iWCProjStatusLConstr); 
            
            GridBagConstraints iWCProjCusLConstr = new GridBagConstraints();
            iWCProjCusLConstr.gridx = 0;
            iWCProjCusLConstr.gridy = 3;
            iWCProjCusLConstr.anchor = GridBagConstraints.WEST;
            iWCProjCusLConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(iWCProjCusL, iWCProjCusLConstr);
            
            GridBagConstraints iWCProjCusLocLConstr = new GridBagConstraints();
            iWCProjCusLocLConstr.gridx = 0;
            iWCProjCusLocLConstr.gridy = 4;
            iWCProjCusLocLConstr.anchor = GridBagConstraints.WEST;
            iWCProjCusLocLConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(iWCProjCusLocL, iWCProjCusLocLConstr);  
            
            GridBagConstraints iWCProjDescLConstr = new GridBagConstraints();
            iWCProjDescLConstr.gridx = 0;
            iWCProjDescLConstr.gridy = 5;
            iWCProjDescLConstr.anchor = GridBagConstraints.WEST;
            iWCProjDescLConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(iWCProjDescL, iWCProjDescLConstr);   
            
            GridBagConstraints iWCProjManLConstr = new GridBagConstraints();
            iWCProjManLConstr.gridx = 0;
            iWCProjManLConstr.gridy = 6;
            iWCProjManLConstr.anchor = GridBagConstraints.WEST;
            iWCProjManLConstr.insets = new Insets(3, 0, 0, 0);
            projectGroup.add(iWCProjManL, iWCProjManLConstr);             
            
            //text fields for each Label above
            GridBagConstraints iWCProjNameTTConstr = new GridBagConstraints();
            iWCProjNameTTConstr.gridx = 1;
            iWCProjNameTTConstr.gridy = 0;
            iWCProjNameTTConstr.fill = GridBagConstraints.BOTH;
            iWCProjNameTTConstr.anchor = GridBagConstraints.CENTER;
            iWCProjNameTTConstr.weightx = 1;
            iWCProjNameTTConstr.insets = new Insets(0, 0, 3, 0);
            projectGroup.add(iWCProjNameTT, iWCProjNameTTConstr); 
            
            GridBagConstraints iWCProjTemplTTConstr = new GridBagConstraints();
            iWCProjTemplTTConstr.gridx = 1;
            iWCProjTemplTTConstr.gridy = 1;
            iWCProjTemplTTConstr.fill = GridBagConstraints.HORIZONTAL;
            iWCProjTemplTTConstr.anchor = GridBagConstraints.CENTER;
            iWCProjTemplTTConstr.weightx = 1;
            iWCProjTemplTTConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(iWCProjTemplTT, iWCProjTemplTTConstr);
            projectGroup.add(iWCProjManTT, iWCProjTemplTTConstr);
            
            GridBagConstraints iWCProjStatusTTConstr = new GridBagConstraints();
            iWCProjStatusTTConstr.gridx = 1;
            iWCProjStatusTTConstr.gridy = 2;
            iWCProjStatusTTConstr.fill = GridBagConstraints.BOTH;
            iWCProjStatusTTConstr.anchor = GridBagConstraints.CENTER;
            iWCProjStatusTTConstr.weightx = 1;
            iWCProjStatusTTConstr.insets = new Insets(3, 0, 0, 0);
            projectGroup.add(iWCProjStatusTT, iWCProjStatusTTConstr); 
            
            GridBagConstraints iWCProjCusTTConstr = new GridBagConstraints();
            iWCProjCusTTConstr.gridx = 1;
            iWCProjCusTTConstr.gridy = 3;
            iWCProjCusTTConstr.fill = GridBagConstraints.HORIZONTAL;
            iWCProjCusTTConstr.anchor = GridBagConstraints.CENTER;
            iWCProjCusTTConstr.weightx = 1;
            iWCProjCusTTConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(iWCProjCusTT, iWCProjCusTTConstr);
            
            GridBagConstraints iWCProjCusLocTTConstr = new GridBagConstraints();
            iWCProjCusLocTTConstr.gridx = 1;
            iWCProjCusLocTTConstr.gridy = 4;
            iWCProjCusLocTTConstr.fill = GridBagConstraints.HORIZONTAL;
            iWCProjCusLocTTConstr.anchor = GridBagConstraints.CENTER;
            iWCProjCusLocTTConstr.weightx = 1;
            iWCProjCusLocTTConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(iWCProjCusLocTT, iWCProjCusLocTTConstr);
            
            GridBagConstraints iWCProjDescTTConstr = new GridBagConstraints();
            iWCProjDescTTConstr.gridx = 1;
            iWCProjDescTTConstr.gridy = 5;
            iWCProjDescTTConstr.fill = GridBagConstraints.BOTH;
            iWCProjDescTTConstr.anchor = GridBagConstraints.CENTER;
            iWCProjDescTTConstr.weightx = 1;
            iWCProjDescTTConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(iWCProjDescTT, iWCProjDescTTConstr);
            
            GridBagConstraints iWCProjManTTConstr = new GridBagConstraints();
            iWCProjManTTConstr.gridx = 1;
            iWCProjManTTConstr.gridy = 6;
            iWCProjManTTConstr.fill = GridBagConstraints.BOTH; 
            iWCProjManTTConstr.anchor = GridBagConstraints.CENTER;
            iWCProjManTTConstr.weightx = 1;
            iWCProjManTTConstr.insets = new Insets(3, 0, 0, 0);
            projectGroup.add(iWCProjManTT, iWCProjManTTConstr);
            
            // Load buttons fill column 2 in rows 2 to 4, beside the status, customer and location
            // combos. The template row has no button.
            GridBagConstraints iWCProjStatusLoadBTConstr = new GridBagConstraints();
            iWCProjStatusLoadBTConstr.gridx = 2;
            iWCProjStatusLoadBTConstr.gridy = 2;
            iWCProjStatusLoadBTConstr.anchor = GridBagConstraints.EAST;
            iWCProjStatusLoadBTConstr.fill = GridBagConstraints.HORIZONTAL;
            iWCProjStatusLoadBTConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(loadStatusBT, iWCProjStatusLoadBTConstr);
            
            GridBagConstraints iWCProjCusLoadBTConstr = new GridBagConstraints();
            iWCProjCusLoadBTConstr.gridx = 2;
            iWCProjCusLoadBTConstr.gridy = 3;
            iWCProjCusLoadBTConstr.anchor = GridBagConstraints.EAST;
            iWCProjCusLoadBTConstr.fill = GridBagConstraints.HORIZONTAL;
            iWCProjCusLoadBTConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(loadCustBT, iWCProjCusLoadBTConstr);
            
            GridBagConstraints iWCProjCusLocLoadBTConstr = new GridBagConstraints();
            iWCProjCusLocLoadBTConstr.gridx = 2;
            iWCProjCusLocLoadBTConstr.gridy = 4;
            iWCProjCusLocLoadBTConstr.anchor = GridBagConstraints.EAST;
            iWCProjCusLocLoadBTConstr.fill = GridBagConstraints.HORIZONTAL;
            iWCProjCusLocLoadBTConstr.insets = new Insets(3, 0, 3, 0);
            projectGroup.add(loadCustLocBT, iWCProjCusLocLoadBTConstr);
            
            GridBagConstraints constrProjectGroup = new GridBagConstraints();
            constrProjectGroup.gridx = 0;
            constrProjectGroup.gridy = 1;
            constrProjectGroup.gridwidth = 2;
            constrProjectGroup.fill = GridBagConstraints.BOTH;
            constrProjectGroup.weightx = 0.5;
            //projectGroup is high
            constrProjectGroup.insets = new Insets(1, 0, 1, 0);
            mainPanel.add(projectGroup, constrProjectGroup);  
            
            GridBagConstraints constrMainPanel = new GridBagConstraints();
            constrMainPanel.gridx = 0;
            constrMainPanel.gridy = 0;
            constrMainPanel.fill = GridBagConstraints.BOTH;
            constrMainPanel.weightx = 1;
            // Leaves 13 pixels above and below mainPanel within this panel.
            constrMainPanel.insets = new Insets(13, 0, 13, 0);
            add(mainPanel,constrMainPanel);            
        }
    }
}
