/*
 * Builds a Swing options panel for creating a project on a remote approval site. The fields cover
 * the site, project name, template, status, customer company and location, description, manager,
 * and authentication settings, and all of them read and write one shared WCC_TOptionsModel. The
 * widgets are built on the first update() call, and every later update() pushes the model's
 * current values back into them. Template, status, company and location lists are fetched through
 * WebCenterInterface at the URL of the model's current config instance. A fetch runs either when a
 * related option changes or when a refresh button is pressed. The site list is loaded from a
 * config server tree and reloaded whenever the event broker reports a change under that tree.
 */
package com.ralletor.bg.core.server.wccreate.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCredentialsDataProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TEncryptedPasswordField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TComboBoxValidator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.wccreate.wcrinterface.WebCenterInterface;
import com.ralletor.bg.core.server.wccreate.wcrinterface.WebCenterResponse;
import com.ralletor.bg.print.publish.utils.ConfigInstance;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Construction only creates the model. The widgets, layout and listeners are created by
 * initialize(), which runs on the first update(), so update() must run before anything else that
 * touches a widget field.
 */
public class WCC_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	   /**
	    * Config server path whose children are the selectable site names. EventBrokerHandler
	    * matches it as a prefix, so a change to any child entry also triggers a reload of the site
	    * list.
	    */
	   private static final String CFS_REMOTE_APPROVAL_SITES_KEY = "Remote Approval Sites/Instances";

	   
	   // *******************************************************//
       //                    MEMBERSHIP DATA                     //
       // *******************************************************//
	   
	   private SN_TModel iTemplateModel;
	   
	   /**
	    * This field and the other widget fields stay null until initialize() runs. Each one is
	    * bound to one option key of iOptions and shows that key's value.
	    */
	   private TGC_TSmartCombo           	 iWebCenterSite;
       private TGC_TTemplateTextField    	 iProject;
       private TGC_TSmartCombo           	 iProjectTemplate;
       private TGC_TSmartCombo           	 iCustomerCompany;
       private TGC_TSmartCombo           	 iCustomerLocation;
       private TGC_TTemplateTextField    	 iProjectDescription;
       private TGC_TTemplateTextField    	 iProjectManager;
       private TGC_TSmartCombo           	 iProjectStatus;
       private TGC_TComboBox                 iAuthenticationMode;
       private TGC_TSmartCombo               iCredentials;
       private TGC_TTemplateTextField    	 iUserName;
       private TGC_TRadioGroup2              iPasswordMode;
       private TGC_TEncryptedPasswordField   iEncryptedPassword;
       private TGC_TTemplateTextField    	 iSmartNamePassword;
       
       /**
        * Field initializers run after the superclass constructor, so getModel() already returns
        * the WCC_TOptionsModel passed in by the constructor, and the cast always holds.
        */
       private WCC_TOptionsModel             iOptions = (WCC_TOptionsModel)getModel();
	   /**
	    * Holds the revealers that show or hide containers by option value, plus the credentials
	    * validator. Its update() re-evaluates all of them.
	    */
	   private TGC_TParameterManager         iParameterManager = new TGC_TParameterManager();
	   /**
	    * A single handler instance is kept so that addNotify and removeNotify register and
	    * unregister the same object.
	    */
	   private EventBrokerHandler            iEventBrokerHandler = new EventBrokerHandler();
	   /**
	    * Company responses from the most recent company fetch that did not throw.
	    * populateCustomerLocationComboBox reads them later to list locations without another
	    * server call. The field is null until the first such fetch.
	    */
	   private WebCenterResponse[]			 iWCRResponses;
       
       static { Loc.addDatabase("wcc_panel"); }
	   
	   
	   // *******************************************************//
	   // *******************************************************//
	   // *******************************************************//
	   //                       CONSTRUCTION                     //
	   // *******************************************************//
	   
	   public WCC_TOptionsPanel()
	   {
	      super(new WCC_TOptionsModel());
	      // A null template model marks that initialize() has not run yet; update() tests this
	      // field for that purpose.
	      iTemplateModel = null;
	   }
	   
	   
	   // *******************************************************//
	   // *******************************************************//
	   // *******************************************************//
	   //                      API - PUBLIC                      //
	   // ******************************************************//
	   
	   public void addNotify() 
	   {
	      // The site-change listener is registered before the superclass makes the panel
	      // displayable. A failed registration is only printed, so the panel still shows but will
	      // not reload sites on config changes.
	      try
	      {
	         BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
	      }
	      catch (Exception e)
	      {
	         e.printStackTrace();
	      }
	      
	      super.addNotify();
	   }
	   
	   public void removeNotify()
	   {
	      // The superclass runs first here, the reverse of addNotify. The listener is then
	      // detached so the broker no longer holds this panel.
	      super.removeNotify();
	      try
          {
             BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
          }
          catch (Exception e)
          {
             e.printStackTrace();
          }
	   }
	   
       public void update()
       {
          // On the first call only, the template model is built from the options' template names
          // and the widgets are built with it. Every widget constructor in initialize() needs this
          // model, so the order matters.
          if (iTemplateModel == null)
          {
             iTemplateModel = new SN_TModel(iOptions.getTemplateNames());
             initialize();
          }
          // Each widget re-reads its option from iOptions, so changes made to the model elsewhere
          // become visible.
          iWebCenterSite.update();
          iProject.update();
          iProjectDescription.update();
          iProjectManager.update();
          iAuthenticationMode.update();
          iCredentials.update();
          iUserName.update();
          iPasswordMode.update();
          iEncryptedPassword.update();
          iSmartNamePassword.update();
          iProjectStatus.update();
          iProjectTemplate.update();
          iCustomerCompany.update();
          iCustomerLocation.update();
          // Runs after the widgets so the revealers and validator act on the values just shown.
          iParameterManager.update();
       }
       
       public boolean isPackable()
       {
          return true;
       }
	   
	   
	   // *******************************************************//
       // *******************************************************//
       // *******************************************************//
       //                 INTERNAL FUNCTIONALITY                 //
       // *******************************************************// 
	   
	   private void initialize()
       {
          // This method runs once, from the first update(). It creates each widget, wraps it in a
          // labelled container of group g, and stacks the containers vertically. It then wires the
          // revealers and the property listener.
          setOpaque(false);
          
          setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
          // Without a stored mode, BASIC is used. The basic user name and password panel is then
          // the one revealed rather than the credentials panel.
          iOptions.setOptionIfAbsent("AUTH_MODE","BASIC");
          
        //combo for WebCenterSites
          iWebCenterSite = new TGC_TSmartCombo(iOptions, "WebCenterName", new Vector(), new String[0], iTemplateModel.GetTName());
          // The site combo starts with no choices and is filled by updateWebCenterSites. It is not
          // editable, so only listed sites can be picked, and it shows up to 30 rows before
          // scrolling.
          iWebCenterSite.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.label.wccsite")));
          iWebCenterSite.setEditable(false);
          iWebCenterSite.getCombo().setMaximumRowCount(30);
          // Must come after the combo above exists, because updateWebCenterSites writes its
          // choices straight into iWebCenterSite.
          updateWebCenterSites();
          TGC_TParameterBox wccsitebox = new TGC_TParameterBox();
          wccsitebox.add(iWebCenterSite, "None");
          wccsitebox.add(Box.createHorizontalGlue());
          // Opens the config editor for the selected site; see ConfigureSiteAction.
          wccsitebox.add(new BG_TButton(new ConfigureSiteAction()));
          
        //ProjectName
          iProject = new TGC_TTemplateTextField(iOptions, "projectname", iTemplateModel);
          // Template text fields take iTemplateModel so the entered text can hold template names
          // that are resolved later. The fetch methods check this with T_TName.IsFullyResolved.
          iProject.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.label.ProjectName")));
          
        //Project Template
          iProjectTemplate = new TGC_TSmartCombo(iOptions, "projecttemplatename", new Vector(), new String[0], iTemplateModel.GetTName());
          // Template choices arrive only from populateTemplateComboBox, which runs after a
          // password option changes.
          iProjectTemplate.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.label.ProjectTemplate")));
          
        //Project Status
          BG_TButton statusButton = new BG_TButton(new ProjectStatusAction());
          // The refresh button is drawn as a bare icon inside the combo: no border, no fill, and
          // no focus, so tabbing skips it.
          statusButton.setBorderPainted(false);
          statusButton.setBorder(BorderFactory.createEmptyBorder());
          statusButton.setContentAreaFilled(false);
          statusButton.setFocusable(false);
          
          iProjectStatus = new TGC_TSmartCombo(iOptions, "projectstatus", new Vector(), new String[0], iTemplateModel.GetTName());
          iProjectStatus.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.label.ProjectStatus")));
          // Pressing this icon commits the window and fetches statuses; see ProjectStatusAction.
          iProjectStatus.addButton(statusButton);
          
        //Project Customer Company
          BG_TButton custComButton = new BG_TButton(new CustomerCompaniesAction());
          custComButton.setBorderPainted(false);
          custComButton.setBorder(BorderFactory.createEmptyBorder());
          custComButton.setContentAreaFilled(false);
          custComButton.setFocusable(false);

          iCustomerCompany = new TGC_TSmartCombo(iOptions, "ProjectCustomerCompany", new Vector(), new String[0], iTemplateModel.GetTName());
          iCustomerCompany.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.label.ProjectCustomerCompany")));
          // This refresh icon fetches the company list. The first company is then selected, and
          // its locations are loaded from the same responses.
          iCustomerCompany.addButton(custComButton);

        //Project Customer Location
          BG_TButton custLocButton = new BG_TButton(new CustomerLocationsAction());
          custLocButton.setBorderPainted(false);
          custLocButton.setBorder(BorderFactory.createEmptyBorder());
          custLocButton.setContentAreaFilled(false);
          custLocButton.setFocusable(false);
          
          iCustomerLocation = new TGC_TSmartCombo(iOptions, "ProjectCustomerLocation", new Vector(), new String[0], iTemplateModel.GetTName());
          iCustomerLocation.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.label.ProjectCustomerLocation")));
          // This refresh icon rebuilds the location list from the stored company responses without
          // contacting the server.
          iCustomerLocation.addButton(custLocButton);
          
        //Project Description
          iProjectDescription = new TGC_TTemplateTextField(iOptions, "ProjectDescription", iTemplateModel);
          iProjectDescription.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.label.ProjectDescription")));

        //Project Manager
          iProjectManager = new TGC_TTemplateTextField(iOptions, "ProjectManager", iTemplateModel);
          iProjectManager.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.label.ProjectManager")));

          
        //AuthenticationMode from combo
          Vector currentvals = new Vector();
          // The stored values and the shown messages pair by index: CREDENTIALS shows the
          // credentials text, and BASIC shows the basic text. The revealers at the end of this
          // method test these exact strings.
          currentvals.add("CREDENTIALS");
          currentvals.add("BASIC");
          String[] currentmessages = new String[] {Loc.translate("wcc_panel.authmode.Credentials"), Loc.translate("wcc_panel.authmode.Basic")};
          
          iAuthenticationMode = new TGC_TComboBox(iOptions,"AUTH_MODE",currentvals, currentmessages);
          iAuthenticationMode.setDisplayName(Loc.translate("wcc_panel.publishable.AuthMode"));
          
       //Credentials Smart Combo
         
          iCredentials = new TGC_TSmartCombo(iOptions, "CREDENTIALS", new TGC_TCredentialsDataProvider(), iTemplateModel.GetTName());
          iCredentials.setDisplayName(Loc.translate("wcc_panel.publishable.Credentials"));
          iCredentials.setEditable(false);
          iCredentials.setEmptyListText(Loc.translate("wcc_panel.menuitem.NoCredentialsConfigured"));
          iCredentials.setPlaceholderText(Loc.translate("wcc_panel.menuitem.NoCredentialsSelected"));
          // Auto-select is off, so a credential is never picked for the user just because the list
          // has entries.
          iCredentials.setAutoSelectAllowed(false);
          iCredentials.setUnavailableChoiceAllowed(true);
          
          // The label holding a single space keeps a gap between the combo and the glue that
          // pushes the Configure button to the right edge.
          BG_TLineBox credbox = new BG_TLineBox();
          credbox.add(iCredentials, "None");
          credbox.add(new JLabel(" "));
          credbox.add(Box.createHorizontalGlue());
          credbox.add(new BG_TButton(new ConfigureCredentialAction()));
          
         //Username scrollpane
          iUserName = new TGC_TTemplateTextField(iOptions, "UserName", iTemplateModel);
          iUserName.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.label.Username")));

        //Password radio group
          Object[] values = new Object[] {Boolean.FALSE, Boolean.TRUE};
          // FALSE pairs with the encrypted field and TRUE with the SmartName field.
          // UseSmartPassword holds this Boolean, and the two password revealers test it.
          String[] messages = new String[] {Loc.translate("wcc_panel.label.Encrypted"), Loc.translate("wcc_panel.label.UseSmartName")};
          iPasswordMode = new TGC_TRadioGroup2(iOptions, "UseSmartPassword", values, messages);
          iPasswordMode.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("wcc_panel.publishable.PasswordMode")));
          TGC_TParameterBox passradiobox = new TGC_TParameterBox();
          // The radio buttons are placed one by one in a parameter box so they sit in a row under
          // the Password label.
          JRadioButton[] buttons = iPasswordMode.GetRadioButtons();
          
          for (JRadioButton button : buttons)
         {
            passradiobox.add(button);
         }
          
        //Encrypted password field
          iEncryptedPassword = new TGC_TEncryptedPasswordField(iOptions, "Password");
          iEncryptedPassword.setDisplayName(Loc.translate("wcc_panel.publishable.Password"));
          
        // SmartName Password
          iSmartNamePassword = new TGC_TTemplateTextField(iOptions, "Password SmartName", iTemplateModel);
          iSmartNamePassword.setDisplayName(Loc.translate("wcc_panel.publishable.SmartPassword"));
         
          // Parameter Group
          TGC_TParameterGroup g = new TGC_TParameterGroup(true);
          
          // Parameter container of Password
          TGC_TParameterContainer passwordContainer;
          
          // Parameter container of Smart Password
          TGC_TParameterContainer smartnameContainer;
          
        //Password box
          passwordContainer = new TGC_TParameterContainer(g, iEncryptedPassword, "", true);
          
          
        //Smart Password box
          smartnameContainer = new TGC_TParameterContainer(g, iSmartNamePassword.getScrollPane(),"", true);
          
          // The credentials row is wrapped in its own page box so one revealer can show or hide
          // the whole panel by AUTH_MODE.
          TGC_TParameterContainer credentialscontainer = new TGC_TParameterContainer(g, credbox, Loc.translate("wcc_panel.label.Credentials"), true);
          BG_TPageBox credentialspanel = new BG_TPageBox();
          credentialspanel.add(credentialscontainer);
          
          // The basic panel holds the user name, the password mode radios, and both password
          // containers. Only one password container is visible at a time, according to
          // UseSmartPassword.
          BG_TPageBox basicpanel = new BG_TPageBox();
          TGC_TParameterContainer containeruser = new TGC_TParameterContainer(g, iUserName.getScrollPane(), Loc.translate("wcc_panel.label.Username"), true);
          basicpanel.add(containeruser);
          TGC_TParameterContainer containerpass = new TGC_TParameterContainer(g, passradiobox, Loc.translate("wcc_panel.label.Password"));
          basicpanel.add(containerpass);
          basicpanel.add(passwordContainer);
          basicpanel.add(smartnameContainer);
          
          // The overlay layout stacks the credentials and basic panels in the same area. Because
          // their revealers need opposite AUTH_MODE values, at most one of them shows.
          BG_TInsetablePanel onepane = new BG_TInsetablePanel();
          onepane.setOpaque(false);
          onepane.setLayout(new BG_TOverlayLayout());
          onepane.add(credentialspanel);
          onepane.add(basicpanel);
          
          // Children are laid out top to bottom in the order they are added below.
          setLayout(new BG_TPageBoxLayout());
          
          TGC_TParameterContainer wccsitecontainer = new TGC_TParameterContainer(g, wccsitebox, Loc.translate("wcc_panel.label.wccsite"), true);
          add(wccsitecontainer);
          TGC_TParameterContainer projectcontainer = new TGC_TParameterContainer(g, iProject.getScrollPane(), Loc.translate("wcc_panel.label.ProjectName"), true);
          add(projectcontainer);
          TGC_TParameterContainer projectcontainer2 = new TGC_TParameterContainer(g, iProjectTemplate, Loc.translate("wcc_panel.label.ProjectTemplate"), true);
          add(projectcontainer2);
          TGC_TParameterContainer projectcontainer3 = new TGC_TParameterContainer(g, iProjectStatus, Loc.translate("wcc_panel.label.ProjectStatus"), true);
          add(projectcontainer3);
          TGC_TParameterContainer customerIdContainer = new TGC_TParameterContainer(g, iCustomerCompany, Loc.translate("wcc_panel.label.ProjectCustomerCompany"), true);
          add(customerIdContainer);
          TGC_TParameterContainer customerIdContainer2 = new TGC_TParameterContainer(g, iCustomerLocation, Loc.translate("wcc_panel.label.ProjectCustomerLocation"), true);
          add(customerIdContainer2);
          TGC_TParameterContainer customerdescriptionContainer = new TGC_TParameterContainer(g, iProjectDescription.getScrollPane(), Loc.translate("wcc_panel.label.ProjectDescription"), true);
          add(customerdescriptionContainer);
          TGC_TParameterContainer projectmanagerContainer = new TGC_TParameterContainer(g, iProjectManager.getScrollPane(), Loc.translate("wcc_panel.label.ProjectManager"), true);
          add(projectmanagerContainer);
          // A separator divides the project fields above from the authentication settings below.
          add(TGC_TParameterSeparator.createGradientSeparator());
          

          TGC_TParameterContainer authContainer = new TGC_TParameterContainer(g, iAuthenticationMode, Loc.translate("wcc_panel.label.Authentication"));
          add(authContainer);
          add(onepane);
          
          // With UseSmartPassword FALSE only the encrypted field shows, and with TRUE only the
          // SmartName field shows. If the option is null, neither revealer matches the value it
          // tests.
          iParameterManager.addRevealer(passwordContainer, new TGC_TParameterRevealer(iOptions, "UseSmartPassword", Boolean.FALSE));
          iParameterManager.addRevealer(smartnameContainer, new TGC_TParameterRevealer(iOptions, "UseSmartPassword", Boolean.TRUE));
          // getModel() is the same object as iOptions, so these revealers watch the same options
          // as the two above.
          iParameterManager.addRevealer(credentialspanel, new TGC_TParameterRevealer(getModel(), "AUTH_MODE", "CREDENTIALS"));
          iParameterManager.addRevealer(basicpanel, new TGC_TParameterRevealer(getModel(), "AUTH_MODE", "BASIC"));
          
          // The credentials label is checked against the current state of the credentials combo.
          iParameterManager.addValidator(credentialscontainer.getLabel(), new TGC_TComboBoxValidator(iCredentials.getCombo()));
          
          // Registered last, because the handler calls fetch methods that use widgets built above.
          // From now on, every option change refreshes the revealers.
          iOptions.addPropertyChangeListener(new PropertyChangeHandler());          
       }
	   
	 
       /**
        * A fetch runs only when the user name is fully resolved and the site is non-empty and
        * resolved. The SmartName password must also be resolved, but only in SmartName mode. If
        * any check fails, or no web site URL is configured, nothing happens and the template combo
        * is unchanged.
        */
       private void populateTemplateComboBox()
       {
          boolean usernamevalid = T_TName.IsFullyResolved((String)iOptions.getOption("UserName"));
          boolean passwordvalid = true;
          Boolean smartname = (Boolean)iOptions.getOption("UseSmartPassword");
          if (Boolean.TRUE.equals(smartname))
             passwordvalid = T_TName.IsFullyResolved((String)iOptions.getOption("Password SmartName"));
          String wccSite = (String)iOptions.getOption("WebCenterName");
          boolean connectionvalid = (T_TName.IsFullyResolved(wccSite) && !wccSite.isEmpty());
          if (usernamevalid && passwordvalid && connectionvalid)
          {
             // The URL comes from the model's current config instance rather than from the site
             // option itself. A missing instance or an empty URL makes the method return silently.
             ConfigInstance instance = iOptions.getCurrentConfigInstance();
             String url = instance == null ? null: instance.getWebSite();
             if(url==null || url.isEmpty())
            	 return;
             
             WebCenterInterface wci = new WebCenterInterface(iOptions.getOptions(), url);
             WebCenterResponse[] templateResponses;
             try
             {
                // A thrown exception shows one error message, and the combo keeps its old choices.
                templateResponses = wci.getTemplateList();
             }
             catch (Exception e)
             {
                Msg.error(this, "Can't retrieve template list.\n" + "Error message: " + e.getMessage());
                return;
             }
             // Each error response shows its own message, with the message taken from errors index
             // 1 and the code from index 0. The last successful response wins. For responses [ok
             // A, error, ok B], one message appears and the list from B is used.
             String[] templateList = null;
             if (templateResponses != null)
             {
                for (int i = 0; i < templateResponses.length; i++)
                {
                   WebCenterResponse response = templateResponses[i];
                   if (response.haserror())
                   {
                      Msg.error(this, "Can't retrieve template list.\n" + "Error message: " + response.getErrors()[1] + "\n Code: " + response.getErrors()[0]);
                   }
                   else
                   {
                      templateList  = response.getTemplateList();
                   }
                }
                Vector vect = new Vector();
                // If no response succeeded, or the successful one had no list, the old choices
                // stay in place.
                if (templateList != null)
                {
                   for (int j = 0; j < templateList.length; j++)
                   {
                      vect.addElement(templateList[j]);
                   }
                   // The same strings are passed as both arguments of SetChoices.
                   iProjectTemplate.getCombo().SetChoices(vect, templateList);
                   iProjectTemplate.update();
                }// if
             }// if
          }// if
       }
       
       private void populateCustomerCompanyCombo()
       {
          // These checks call toString() on the options, so UserName (and Password SmartName in
          // SmartName password mode) must already be set.
          boolean usernamevalid = T_TName.IsFullyResolved(iOptions.getOption("UserName").toString());

          // The same password rule applies as in populateTemplateComboBox. Unlike the template
          // fetch, the site option is not checked here; only a configured web site URL is
          // required.
          if (usernamevalid && (!Boolean.TRUE.equals(iOptions.getOption("UseSmartPassword")) || T_TName.IsFullyResolved(iOptions.getOption("Password SmartName").toString())))
          {
             ConfigInstance instance = iOptions.getCurrentConfigInstance();
             String url = instance == null ? null: instance.getWebSite();
             if(url==null || url.isEmpty())
            	 return;
             
             WebCenterInterface wci = new WebCenterInterface(iOptions.getOptions(), url);
             try
             {
                // If this call throws, the field keeps the responses from the previous fetch, so
                // location lookups keep using the old data.
                iWCRResponses = wci.getCompanyList();
             }
             catch (Exception e)
             {
                e.printStackTrace();
                Msg.error(this.iCustomerCompany, "Can't retrieve customer companies.\n" + "Error message: " + e.getMessage());
                return;
             }
             // Starting from an empty array means that if every response reports an error, the
             // company combo is cleared rather than kept.
             String[] customerCompanyList = new String[]
            {};
             if (iWCRResponses != null)
             {
                for (int i = 0; i < iWCRResponses.length; i++)
                {
                   WebCenterResponse response = iWCRResponses[i];
                   // An error response with an empty Project Manager text shows a prompt to fill
                   // in that field instead of the server's message.
                   if (response.haserror()  && iProjectManager.getText().equals(""))
                   {
                      Msg.error(this.iCustomerCompany, "Please fill in Project Manager username.");
                   }
                   else
                   {
	                   if (response.haserror())
	                   {
	                      Msg.error(this.iCustomerCompany, "Can't retrieve customer companies.\n" + " Error message: " + response.getErrors()[1] + "\n Code: " + response.getErrors()[0]);
	                   }
	                   else
	                   {
	                      // The last successful response's list wins. A null from it skips the
	                      // combo update below.
	                      customerCompanyList  = response.getCompanyList();
	                   }
                   }
                }
                Vector vect = new Vector();
                if (customerCompanyList != null)
                {
                   for (int j = 0; j < customerCompanyList.length; j++)
                   {
                      vect.addElement(customerCompanyList[j]);
                   }
                   TGC_TComboBox customercombo = iCustomerCompany.getCombo();
                   customercombo.SetChoices(vect, customerCompanyList);
                   iCustomerCompany.update();
                   // If any company came back, the first one is selected and its locations are
                   // loaded at once. An empty list leaves the location combo as it was.
                   if(!vect.isEmpty())
                   {
                	   customercombo.setSelectedIndex(0);
                	   populateCustomerLocationComboBox();
                   }
                }// if
             }// if
          }// if
       }
       
       private void populateCustomerLocationComboBox()
       {
          Object company = iCustomerCompany.getCombo().getSelectedItem();
          // Prints the selected company to standard output.
          System.out.println("Customer Location for company: " + company);
          // Without a selected company nothing is fetched; once companies were fetched, the user
          // gets an error next to the location combo (before, the company combo's first update
          // commits an empty company, which has nothing to load).
          if(iWCRResponses != null && (company==null || company.equals("")))
          {
        	  Msg.error(this.iCustomerLocation, "Can't retrieve customer locations. No customer company selected.");
        	  return;
              
          }
          // This reads the responses stored by the most recent company fetch. With no fetch yet
          // (null), the location combo is left unchanged.
          if (iWCRResponses!= null )
          {
             String[] customerLocationList = null;
             // Every stored response is asked, but only the last answer is kept. With two
             // responses, where the first knows the company and the second returns null, the final
             // list is null and becomes empty.
             for (int i = 0; i < iWCRResponses.length; i++)
            {
               customerLocationList = iWCRResponses[i].getCompanyLocListByCompanyName((String)company);
            }
            // A null list becomes empty, so the location combo is cleared rather than left with
            // another company's locations.
            if (customerLocationList == null)
               customerLocationList = new String[0];
            Vector vect = new Vector();
            for (int j = 0; j < customerLocationList.length; j++)
            {
               vect.addElement(customerLocationList[j]);
            }
            // The same strings are passed for both arguments of SetChoices, matching the other
            // fetched combos.
            iCustomerLocation.getCombo().SetChoices(vect, customerLocationList);
            iCustomerLocation.update();
          }
       }
       
       private void populateStatusComboBox()
       {
          // This uses the same preconditions as the company fetch: a resolved user name and, in
          // SmartName password mode, a resolved SmartName password.
          boolean usernamevalid = T_TName.IsFullyResolved(iOptions.getOption("UserName").toString());
          
          // Only user name and password resolution are checked here; the site option and the
          // chosen template are not.
          if (usernamevalid && (!Boolean.TRUE.equals(iOptions.getOption("UseSmartPassword")) || T_TName.IsFullyResolved(iOptions.getOption("Password SmartName").toString())))
          {
             ConfigInstance instance = iOptions.getCurrentConfigInstance();
             String url = instance == null ? null: instance.getWebSite();
             if(url==null || url.isEmpty())
            	 return;
            
             WebCenterInterface wci = new WebCenterInterface(iOptions.getOptions(),url);
             WebCenterResponse[] statusResponses;
             try
             {
                statusResponses = wci.getProjectStatuses();
             }
             catch (Exception e)
             {
                Msg.error(this, "Can't load the list of Project Statuses\n" + "Error message: " + e.getMessage());
                return;
             }
             // As in the template fetch, each error shows a message and the last successful
             // response's list is used.
             String [] statusList = null;
             if (statusResponses != null)
             {
                for (int i = 0; i < statusResponses.length; i++)
               {
                  WebCenterResponse response = statusResponses[i];
                  if (response.haserror())
                  {
                     Msg.error(this, "Can't retrieve status list.\n" + "Error message: " + response.getErrors()[1] + "\n Code: " + response.getErrors()[0]);
                  }
                  else
                  {
                     statusList = response.getStatusList();
                  }
               }
               Vector vect = new Vector();
               // Unlike the template fetch, a null list becomes empty, so the status combo is
               // cleared when no response succeeds.
               if(statusList == null)
                  statusList = new String[0];
		      for(String status:statusList)
		      {
                  vect.addElement(status);
               }
               iProjectStatus.getCombo().SetChoices(vect, statusList);
               // A stored status missing from the new list is reset to empty. For example, a
               // stored value of Active with choices Open and Closed becomes an empty string. A
               // null stored status is also reset, because the vector does not contain null.
               if(!vect.contains(iOptions.getOption("projectstatus")))
                  iOptions.setOption("projectstatus", "");
               iProjectStatus.update();
             }// if
          }// if
       }
       
       /**
        * The proxy is obtained from the model's proxy provider. Any failure is thrown to the
        * caller, and updateWebCenterSites prints it.
        */
       private synchronized CFS_TProxy getConfigServerProxy() throws Exception
       {
          return iOptions.GetProxyProvider().getResource(CFS_TProxy.class);
       }
       
       private void updateWebCenterSites()
       {
          // Stays null when the lookup throws, so a config server failure leaves only the
          // placeholder entry.
          String[] names = null;
          try
          {
             BG_TTree tree = (BG_TTree)getConfigServerProxy().Get(CFS_REMOTE_APPROVAL_SITES_KEY);
             names = tree.GetChildrenList();
          }
          catch (Exception e)
          {
             e.printStackTrace();
          }
         
          final String[] values;
          
          if (names == null || names.length <=0)
          {
             values = new String[1];
          }
          else
          {
             // Arrays.asList writes through to names, so this sorts the array itself, ignoring
             // case.
             Collections.sort(Arrays.asList(names), String.CASE_INSENSITIVE_ORDER);
             // Slot 0 is kept for the placeholder, and the sorted names are shifted one place
             // right.
             values = new String[names.length+1];
             System.arraycopy(names, 0, values, 1, names.length);
          }
          // The placeholder's shown text is the translated none label.
          values[0] = Loc.translate("wcc_panel.webcentersite.NONE");
          
          final Vector vect = new Vector(Arrays.asList(values));
          // The choice values are a copy in which slot 0 is an empty string, so picking the
          // placeholder stores an empty site. For names [b, A], the shown texts are [none label,
          // A, b] and the stored values are [empty, A, b].
          vect.set(0, "" );
          // Event broker callbacks may arrive off the Swing thread. In that case the combo update
          // is posted to the event dispatch thread, which is why vect and values are final.
          if(SwingUtilities.isEventDispatchThread() )
          {
             iWebCenterSite.setChoices(vect, values);
             iWebCenterSite.update();
          }
          else
          {
             SwingUtilities.invokeLater(new Runnable()
             {
                public void run()
               {
                  iWebCenterSite.setChoices(vect, values);
                  iWebCenterSite.update();
               }
             });
          }
       }
       
       // *******************************************************//
       // *******************************************************//
       // *******************************************************//
       //                  INTERNAL EVENT HANDLERS               //
       // *******************************************************//
       
       private class EventBrokerHandler implements EB_IHandler
       {
          /**
           * Only config server events are handled, and only those whose key starts with the sites
           * path. For example, a key naming a child entry under that path reloads the list.
           */
          public void HandleEvent(Hashtable<?, ?> hashtable)
          {
             if ("CFS".equals(hashtable.get("Type")))
             {
                Object key = hashtable.get("Key");
                if (key instanceof String && ((String)key).startsWith(CFS_REMOTE_APPROVAL_SITES_KEY))
                {
                   updateWebCenterSites();
                }
             }
          }
       }

       private class PropertyChangeHandler implements PropertyChangeListener
       {
          /**
           * Every option change refreshes the revealers first. Changes to either password option
           * fetch templates, a company change reloads locations from the stored responses, and a
           * template change fetches statuses.
           */
          public void propertyChange(PropertyChangeEvent evt)
          {
             iParameterManager.update();
             if (evt.getPropertyName().equals("Password") || evt.getPropertyName().equals("Password SmartName"))
            {
               populateTemplateComboBox();
            }else if (evt.getPropertyName().equals("ProjectCustomerCompany")){
               populateCustomerLocationComboBox();
            }
            else if (evt.getPropertyName().equals("projecttemplatename")){
               populateStatusComboBox();
            }

          }
       }  
       
       
       // *******************************************************//
       // *******************************************************//
       // *******************************************************//
       //                       INNER TYPES                      //
       // *******************************************************// 
       private class ProjectStatusAction extends AbstractAction
       {
          /**
           * An icon-only action; its tooltip carries the description.
           */
          public ProjectStatusAction()
          {
             super(null,BG_TImageIcon.LoadImageFor("refresh_textfield_button"));
             this.putValue(Action.SHORT_DESCRIPTION, Loc.translate("wcc_panel.ttipLoadStatus"));
          }
          
          public void actionPerformed(ActionEvent e)
          {
            try
            {
               // This and the two refresh actions below all set the busy state on the company
               // combo, whichever list they load.
               BGUtilities.setGlobalBusyOn(iCustomerCompany);
               // Committing the window first writes pending edits from its fields into the
               // options. The fetch then reads current values.
               BG_TSwingUtilities.commitWindow(SwingUtilities.getWindowAncestor(WCC_TOptionsPanel.this));
               populateStatusComboBox();
            } 
            finally
            {
               // The finally block clears the busy state even if the fetch throws.
               BGUtilities.setGlobalBusyOff(iCustomerCompany);
            }
            
          }
        
       }
       private class CustomerLocationsAction extends AbstractAction
       {
          public CustomerLocationsAction()
          {
             super(null,BG_TImageIcon.LoadImageFor("refresh_textfield_button"));
             this.putValue(Action.SHORT_DESCRIPTION, Loc.translate("wcc_panel.ttipLoadCustLoc"));
          }
          
          public void actionPerformed(ActionEvent e)
          {
            try
            {
               BGUtilities.setGlobalBusyOn(iCustomerCompany);
               BG_TSwingUtilities.commitWindow(SwingUtilities.getWindowAncestor(WCC_TOptionsPanel.this));
               // Nothing is fetched here; the location list is rebuilt from the company responses
               // already stored.
               populateCustomerLocationComboBox();

            } 
            finally
            {
               BGUtilities.setGlobalBusyOff(iCustomerCompany);
            
            }
            
          }
          
       }
       
       
       private class CustomerCompaniesAction extends AbstractAction
       {
          public CustomerCompaniesAction()
          {
             super(null,BG_TImageIcon.LoadImageFor("refresh_textfield_button"));
             this.putValue(Action.SHORT_DESCRIPTION, Loc.translate("wcc_panel.ttipLoadCust"));
          }
          
          public void actionPerformed(ActionEvent e)
          {
             try
             {
                BGUtilities.setGlobalBusyOn(iCustomerCompany);
                BG_TSwingUtilities.commitWindow(SwingUtilities.getWindowAncestor(WCC_TOptionsPanel.this));
                // A successful fetch that returns companies selects the first one and also loads
                // its locations.
                populateCustomerCompanyCombo();
             
             } 
             finally
             {
                BGUtilities.setGlobalBusyOff(iCustomerCompany);
             
             }
            
          }
          
       }
       private class ConfigureSiteAction extends AbstractAction
       {
          public ConfigureSiteAction()
          {
             super(Loc.translate("wcc_panel.caption.Configure"));
          }
          
          public void actionPerformed(ActionEvent e)
          {
             // Opens the site config editor in this panel's window, with the currently stored site
             // name preselected. For the empty placeholder value, that name is an empty string.
             Window window = SwingUtilities.getWindowAncestor(WCC_TOptionsPanel.this); 
             String type = "com.ralletor.bg.print.publish.webcenter.cfsedt.CFS_TWebCenterSite";
             String selectedValue = (String)iOptions.getOption("WebCenterName");
             CFS_TManager.getInstance().openConfig(window, type, selectedValue);
          }
          
       }
       private class ConfigureCredentialAction extends AbstractAction
       {
          public ConfigureCredentialAction()
          {
             super(Loc.translate("wcc_panel.caption.Configure"));
          }
          
          public void actionPerformed(ActionEvent e)
          {
             Window window = SwingUtilities.getWindowAncestor(WCC_TOptionsPanel.this);
             String type = "com.dorviza.server.auth.cfsedt.CFS_TCredentials";
             // Opens the credentials config editor with nothing preselected. The new or changed
             // credentials reach the combo through its data provider when it next updates.
             CFS_TManager.getInstance().openConfig(window, type, (String) null);
          }
          
       }
}
