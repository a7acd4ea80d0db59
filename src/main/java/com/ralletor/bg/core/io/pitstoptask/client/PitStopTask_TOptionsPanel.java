/*
 * Builds a four-tab options panel (preflight, certified, report, colour) whose widgets each read
 * and write a named option in one shared options model. The constructor creates that model and an
 * iParameterManager that collects locker rules. The first update() call builds the tabs, and each
 * tab registers its lockers with the manager as it is built. Every update() then seeds missing
 * defaults, pushes model values into every widget and re-evaluates the lockers, and an
 * option-change listener re-runs the lockers between updates. The nested OptionsModel refuses to
 * launch unless a profile or at least one action list is set, and it launches grouped tickets.
 */
package com.ralletor.bg.core.io.pitstoptask.client;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLayout;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterPane;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * The tabs are not built in the constructor. They are built on the first update(), so
 * getTemplateNames() and GetProxyProvider() are read from the model only when the panel is first
 * refreshed.
 */
public class PitStopTask_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	static {
      // Registers the localization database once, when the class loads, before any instance
      // translates its PitStopTask.* keys.
      Loc.addDatabase( "pitstoptask" );
   }
	
   public PitStopTask_TOptionsPanel()
   {
      super( new OptionsModel() );
      // The manager must exist before initialize() runs, because each tab constructor calls
      // iParameterManager.addLocker. The listener added next makes every option change re-run the
      // lockers, so enabled and disabled containers follow the new value at once.
      iParameterManager = new TGC_TParameterManager();
      ((TGF_TDefaultOptionsModel)getModel()).addOptionChangeListener( new OptionChangeHandler() );
   }

   public boolean isPackable()
   {
      return true;
   }

   /**
    * Refreshes the panel from the model in a fixed order. fillInBlanks runs before the tabs
    * update, so the report check box and the certify combo show the seeded values. The manager
    * runs last, so lock states reflect the values the widgets now show.
    */
   public void update()
   {
      // The guard keeps the tabs from being built twice. It is also needed because the four tab
      // fields stay null until initialize() runs, and the update calls below would fail without
      // them.
      if ( !iInitialized )
      {
         initialize();
         iInitialized = true;
      }
      fillInBlanks();
      iPreflightTab.update();
      iReportTab.update();
      iCertifiedTab.update();
      iColorTab.update();
      iParameterManager.update();
   }

   ////////////////////////////////////////////////////////////////////////////////

   private void initialize()
   {
      // These must be set before any tab is constructed, because the selectors and text fields
      // built in the tab constructors take iTName and iSmartNamesModel as arguments.
      iTName = getModel().getTemplateNames();
      iSmartNamesModel = new SN_TModel( iTName );
      
      // Each tab constructor also registers its lockers with iParameterManager, so building a tab
      // wires its enable and disable rules.
      iPreflightTab = new PreflightTabPanel();
      iReportTab = new ReportTabPanel();
      iCertifiedTab = new CertifiedTabPanel();
      iColorTab = new ColorTabPanel();
      
      JTabbedPane tabbedpane = new BG_TTabbedPane();
      // The on-screen tab order (preflight, certified, report, colour) differs from the
      // construction order above. Only the addTab calls decide what the user sees.
      tabbedpane.addTab( Loc.translate( "PitStopTask.PreflightTab" ),  iPreflightTab );
      tabbedpane.addTab( Loc.translate( "PitStopTask.CertifiedTab" ),  iCertifiedTab );
      tabbedpane.addTab( Loc.translate( "PitStopTask.ReportTab" ),  iReportTab );
      tabbedpane.addTab( Loc.translate( "PitStopTask.ColorTab" ),  iColorTab );

      setLayout( new BorderLayout() );
      add( tabbedpane, BorderLayout.CENTER );
   }


   /**
    * Seeds two options, and only when getOption returns null, so a stored value is never
    * overwritten. GenerateReport is derived from the Report path: a null or "" path gives FALSE
    * and any non-empty path gives TRUE. Certify defaults to MAKE_UNCERTIFIED, the value the
    * certified tab's locker is keyed on.
    */
   private void fillInBlanks() {
      if( getModel().getOption( "PitStopTask.GenerateReport" ) == null ) {
         Boolean report = Boolean.TRUE;
         // The cast assumes the Report option is held as a String. Any other stored type throws
         // ClassCastException here.
         String options = (String)getModel().getOption( "PitStopTask.Report" );
         if( options == null || options.isEmpty() )
            report = Boolean.FALSE;
         getModel().setOption( "PitStopTask.GenerateReport", report );
      }
      if( getModel().getOption( "PitStopTask.Certified.Certify" ) == null ) {
         getModel().setOption( "PitStopTask.Certified.Certify", "MAKE_UNCERTIFIED" );
      }
   }

   private static BG_TURL getPitStopProfilesDirectory( PL_TProxyProvider aProxyProvider )
   {
      BG_TURL lURL = null;
      try
      {
         String lServerFQDN = aProxyProvider.GetServerFQDN();
         lURL = new BG_TURL( "file://" + lServerFQDN + "/" + "PitStop");
         System.out.println( "PitStop Root = " + lURL.toString() );
      } 
      catch ( Exception e )
      {
         e.printStackTrace();
      }
      return lURL;
   }

   /**
    * Prefers the root directory stored in the config server under Resources/Tasks/PitStop/RootDir.
    * If that lookup or its cast throws, it falls back to the same server-based URL that
    * getPitStopProfilesDirectory builds. An exception outside the inner fallback, including one
    * thrown by the fallback itself or by the ProfileMgr constructor, is printed and the method
    * returns null.
    */
   private static IResourceMgr getResourceMgr ( PL_TProxyProvider aProxyProvider )
   {
      ProfileMgr lProfileMgr = null;
      try {
         CFS_TProxy configServerProxy = aProxyProvider.GetConfigServerProxy();
         BG_TURL lPitStopRoot;
         try {
            // If the stored value is not a BG_TURL, the ClassCastException is caught by the inner
            // catch, which also triggers the fallback root.
            lPitStopRoot = (BG_TURL)configServerProxy.Get( "Resources/Tasks/PitStop/RootDir" );
         } catch( Exception ex ) {
            String lServerFQDN = aProxyProvider.GetServerFQDN();
            lPitStopRoot = new BG_TURL( "file://" + lServerFQDN + "/" + "PitStop");
            System.out.println( "Default root folder = " + lPitStopRoot.toString() );
         }
         lProfileMgr = new ProfileMgr(lPitStopRoot, "PitStop Root" );
     } catch( Exception ex ) {
        ex.printStackTrace();
     }
     return lProfileMgr;
   }
   
   ////////////////////////////////////////////////////////////////////////////////

   private static TGC_TParameterContainer createBorderLessParameterContainer( TGC_TParameterGroup aGroup, Component aComponent )
   {
      // Wraps a component in a container with an empty border. Each follow-on radio button can
      // then sit under the first, titled button without its own frame.
      TGC_TParameterContainer container = new TGC_TParameterContainer( aGroup, aComponent );
      container.setBorder( BorderFactory.createEmptyBorder() );
      return container;
   }
   ////////////////////////////////////////////////////////////////////////////////

   private class PreflightTabPanel extends BG_TPageBox
   {
      /**
       * Holds the action lists chosen under option PitStopTask.Actions. requireValid checks this
       * option when the task launches.
       */
      private PitStopTask_TFilesList iActionLists;
      private TGC_TSmartDestinationSelector iProfile;
      /**
       * Writes a Boolean to PitStopTask.FailError.
       */
      private TGC_TRadioGroup2 iErrorPolicy;
      /**
       * Writes the Integer 0, 1 or 2 to PitStopTask.WarnError.
       */
      private TGC_TRadioGroup2 iWarningPolicy;

      /**
       * Each widget is fully configured before it is wrapped in a container. The two policy radio
       * groups are always created and later updated, but they are laid out only when
       * getSWFTModel() returns null.
       */
      public PreflightTabPanel()
      {
         setBorder(BG_TBorderFactory.createDefaultTabBorder() );
         
         PL_TProxyProvider aProxyProvider = getModel().GetProxyProvider();

         // Values and labels pair by index: FALSE goes with rbFailWarning and TRUE with
         // rbFailError. Picking the second button therefore stores TRUE in PitStopTask.FailError.
         // Both arrays must keep the same length and order.
         Boolean[] vErrors1 = new Boolean[] {
            Boolean.FALSE, Boolean.TRUE };
         String[] dErrors1 = new String[] {
            Loc.translate( "PitStopTask.Preflight.rbFailWarning.text" ),
            Loc.translate( "PitStopTask.Preflight.rbFailError.text" ) };
         iErrorPolicy = new TGC_TRadioGroup2( getModel(), "PitStopTask.FailError", vErrors1, dErrors1 );
         iErrorPolicy.setDisplayName( Loc.translate( "PitStopTask.Preflight.FailError.long" ) );

         // The values pair with the labels by index: 0 with WarnOK, 1 with WarnWarning and 2 with
         // WarnError. The int literals are autoboxed to Integer.
         Integer[] vErrors2 = new Integer[] {
            0, 1, 2 };
         String[] dErrors2 = new String[] {
            Loc.translate( "PitStopTask.Preflight.rbWarnOK.text" ),
            Loc.translate( "PitStopTask.Preflight.rbWarnWarning.text" ),
            Loc.translate( "PitStopTask.Preflight.rbWarnError.text" ) };
         iWarningPolicy = new TGC_TRadioGroup2( getModel(), "PitStopTask.WarnError", vErrors2, dErrors2 );
         iWarningPolicy.setDisplayName( Loc.translate( "PitStopTask.Preflight.Warning.long" ) );
         
         // This may be null if the server name lookup failed. It is passed unchanged as the root
         // for the action list.
         BG_TURL pitstopURL = getPitStopProfilesDirectory( aProxyProvider );

         iActionLists = new PitStopTask_TFilesList( getModel(), 
                   "PitStopTask.Actions", pitstopURL, "EAL", true, iSmartNamesModel );
         // Removing the header leaves only the list rows, and five of them are visible before the
         // list scrolls.
         iActionLists.getTable().setTableHeader( null );
         iActionLists.setVisibleRowCount( 5 );
         iActionLists.setPreferredWidth( 100 );
         iActionLists.setDescription( Loc.translate( "PitStopTask.Preflight.ActionLists" ) );
         
         iProfile = new TGC_TSmartDestinationSelector( getModel(), "PitStopTask.Profile", true, true );
         iProfile.setDisplayName( Loc.translate( "PitStopTask.Preflight.lblProfile.longtext" ) );      
         iProfile.setTemplate( iTName );
         iProfile.setBrowseMode( BG_TBG_TURL.BrowseMode.FILES_ONLY );
         // The filter and the regex both restrict browsing to profile files. Each letter of the
         // extension is matched in either case, so .PPP, .ppp and .PpP are all accepted.
         ResourceFilter_Ext filter = new ResourceFilter_Ext( "PPP", 
               Loc.translate( "PitStopTask.Preflight.Profiles" ) );
         iProfile.setSelectedFilter( filter );
         iProfile.setFileRegex( ".*\\.[Pp][Pp][Pp]" );
         // getResourceMgr can return null if both the config lookup and its fallback fail.
         iProfile.setResourceMgr( getResourceMgr( aProxyProvider ) );

         TGC_TParameterGroup tg = new TGC_TParameterGroup(true);
         TGC_TParameterContainer ac = new TGC_TParameterContainer( tg, iActionLists, 
               Loc.translate( "PitStopTask.Preflight.lblAction.text" ), true );
         // The cast assumes that a TGC_TParameterContainer uses a TGC_TParameterLayout. The
         // horizontal fill lets the action list stretch to the full container width.
         TGC_TParameterLayout ts = (TGC_TParameterLayout)ac.getLayout();
         ts.setFill(GridBagConstraints.HORIZONTAL);

         TGC_TParameterContainer pc = new TGC_TParameterContainer( tg, iProfile, 
               Loc.translate( "PitStopTask.Preflight.lblProfile.text" ), true );

         add( ac );
         add( Box.createVerticalStrut( 10 ) );
         add( pc );

         // Each radio button gets its own container, so the buttons line up in the shared group.
         // Only the first button of each group carries the title, and the rest use borderless
         // containers.
         if( getModel().getSWFTModel() == null ) {
            add( Box.createVerticalStrut( 4 ) );
            add( TGC_TParameterSeparator.createGradientSeparator() );
            add( new TGC_TParameterContainer( tg, iErrorPolicy.GetRadioButtons()[ 0 ],
                  Loc.translate( "PitStopTask.Preflight.pnlFailError.title" ) ) );
            add( createBorderLessParameterContainer( tg, iErrorPolicy.GetRadioButtons()[ 1 ] ) );
            // make a smaller gap between the two radiogroups
            add( Box.createVerticalStrut( 3 ) );
            add( new TGC_TParameterContainer( tg, iWarningPolicy.GetRadioButtons()[ 0 ],
                  Loc.translate( "PitStopTask.Preflight.pnlWarning.title" ) ) );
            add( createBorderLessParameterContainer( tg, iWarningPolicy.GetRadioButtons()[ 1 ] ) );
            add( createBorderLessParameterContainer( tg, iWarningPolicy.GetRadioButtons()[ 2 ] ) );
         }
      }

      /**
       * Pushes model values into every widget, including the policy radio groups, even when they
       * were not laid out.
       */
      public void update()
      {
         iActionLists.update();
         iProfile.update();
         iErrorPolicy.update();
         iWarningPolicy.update();
      }
   }
   
   ////////////////////////////////////////////////////////////////////////////////

   private class ReportTabPanel extends BG_TPageBox
   {
      /**
       * Bound to PitStopTask.GenerateReport. Its value gates the rest of this tab through the
       * unlocker set up in the constructor.
       */
      private TGC_TCheckBox iGenerateReport;
      private TGC_TSmartDestinationSelector iEditReport;
      private TGC_TComboBox iReportUnit;
      private TGC_TComboBox iReportType;
      private TGC_TComboBox iReportLanguage;

      /**
       * Builds the report path selector and three combo boxes. It then ties every row except the
       * check box to the GenerateReport option, so the check box itself always stays editable.
       */
      public ReportTabPanel()
      {
         setBorder(BG_TBorderFactory.createDefaultTabBorder() );
         
         iGenerateReport = new TGC_TCheckBox(getModel(), 
               Loc.translate( "PitStopTask.Preflight.GenerateReport" ),
               "PitStopTask.GenerateReport" );
         
         iEditReport = new TGC_TSmartDestinationSelector( getModel(), "PitStopTask.Report", true, true );
         iEditReport.setDisplayName( Loc.translate( "PitStopTask.Preflight.lblReport.longtext" ) );      
         iEditReport.setTemplate( iTName );
         iEditReport.setBrowseMode( BG_TBG_TURL.BrowseMode.FILES_AND_DIRECTORIES );
         
         // vUnit and dUnit are parallel lists: the code at index i is stored and dUnit[i] is
         // shown. Selecting the MM label, for example, stores "MM" in PitStopTask.Report.Units.
         Vector<String> vUnit = new Vector<String>( 5 );
         vUnit.add( "INCH" );
         vUnit.add( "MM" );
         vUnit.add( "CM" );
         vUnit.add( "POINT" );
         vUnit.add( "PICA" );
         String[] dUnit = new String[] {
            Loc.translate( "PitStopTask.Report.Units.INCH" ),
            Loc.translate( "PitStopTask.Report.Units.MM" ),
            Loc.translate( "PitStopTask.Report.Units.CM" ),
            Loc.translate( "PitStopTask.Report.Units.POINT" ),
            Loc.translate( "PitStopTask.Report.Units.PICA" ) };
         iReportUnit = new TGC_TComboBox(getModel(), "PitStopTask.Report.Units", vUnit, dUnit );
         iReportUnit.setDisplayName( Loc.translate( "PitStopTask.Report.Units.long" ) );

         // The initial capacity of 8 is only a starting size. The Vector grows to hold all ten
         // codes added below.
         Vector<String> vLang = new Vector<String>( 8 );
         vLang.add( "enUS" );
         vLang.add( "deDE" );
         vLang.add( "esES" );
         vLang.add( "frFR" );
         vLang.add( "itIT" );
         vLang.add( "jaJA" );
         vLang.add( "nlNL" );
         vLang.add( "plPL" );
         vLang.add( "ptBR" );
         vLang.add( "zhCN" );
         // The labels must follow the order of vLang. For example, the sixth code jaJA pairs with
         // Language.JA, and the last code zhCN pairs with Language.CN.
         String[] dLang = new String[] {
            Loc.translate( "PitStopTask.Report.Language.EN" ),
            Loc.translate( "PitStopTask.Report.Language.DE" ),
            Loc.translate( "PitStopTask.Report.Language.ES" ),
            Loc.translate( "PitStopTask.Report.Language.FR" ),
            Loc.translate( "PitStopTask.Report.Language.IT" ),
            Loc.translate( "PitStopTask.Report.Language.JA" ),
            Loc.translate( "PitStopTask.Report.Language.NL" ),
            Loc.translate( "PitStopTask.Report.Language.PL" ),
            Loc.translate( "PitStopTask.Report.Language.PT" ),
            Loc.translate( "PitStopTask.Report.Language.CN" ) };
         iReportLanguage = new TGC_TComboBox( getModel(), "PitStopTask.Report.Language", vLang, dLang );
         iReportLanguage.setDisplayName( Loc.translate( "PitStopTask.Report.Language.long" ) );

         Vector<String> vType = new Vector<String>( 3 );
         vType.add( "PDF" );
         vType.add( "PDFXML" );
         vType.add( "XML" );
         String[] dType = new String[] {
            Loc.translate( "PitStopTask.Report.Type.PDF" ),
            Loc.translate( "PitStopTask.Report.Type.PDFXML" ),
            Loc.translate( "PitStopTask.Report.Type.XML" ) };
         iReportType = new TGC_TComboBox(getModel(), "PitStopTask.Report.Type", vType, dType );
         iReportType.setDisplayName( Loc.translate( "PitStopTask.Report.Type.long" ) );

         // g1 holds the path row and the check box row, and g2 holds the three settings combos.
         TGC_TParameterGroup g1 = new TGC_TParameterGroup(true);
         TGC_TParameterGroup g2 = new TGC_TParameterGroup(false);
         TGC_TParameterContainer c1 = new TGC_TParameterContainer( g1, iEditReport, Loc.translate( "PitStopTask.Preflight.lblReport.text" ), true );
         TGC_TParameterContainer c2 = new TGC_TParameterContainer( g2, new TGC_TParameterPane( iReportUnit ), Loc.translate( "PitStopTask.Report.Units" ), true );
         TGC_TParameterContainer c3 = new TGC_TParameterContainer( g2, new TGC_TParameterPane( iReportLanguage ), Loc.translate( "PitStopTask.Report.Language" ), true );
         TGC_TParameterContainer c4 = new TGC_TParameterContainer( g2, new TGC_TParameterPane( iReportType ), Loc.translate( "PitStopTask.Report.Type" ), true );
         // registered in the group but never added to the panel
         new TGC_TParameterContainer( g2, new JLabel( "wwwwwwwwwwwwwwwwwwwwww" ) );

         add( new TGC_TParameterContainer( g1, iGenerateReport ) );
         add( c1 );
         // The box holds the settings heading, with horizontal glue after it that pushes the label
         // to the left. It is registered with the same unlocker as the combos below it.
         TGC_TParameterBox box = new TGC_TParameterBox();
         box.add( new JLabel( Loc.translate( "PitStopTask.Report.ReportSettings" ) ) );
         box.add( Box.createHorizontalGlue() );
         // A 23-pixel gap separates the path row from the settings heading.
         add( Box.createVerticalStrut( 23 ) );
         add( box );
         add( c2 );
         add( c3 );
         add( c4 );

         // Ties c1 to c4 and the heading box to the value TRUE of the GenerateReport option.
         // Because fillInBlanks seeds that option from the Report path, a task that has a stored
         // path but no GenerateReport value starts unlocked.
         TGC_TParameterUnlocker ReportUnlocker = new TGC_TParameterUnlocker(  getModel(),
               iGenerateReport.getOptionName(), Boolean.TRUE );
         iParameterManager.addLocker( c1, ReportUnlocker );
         iParameterManager.addLocker( c2, ReportUnlocker );
         iParameterManager.addLocker( c3, ReportUnlocker );
         iParameterManager.addLocker( c4, ReportUnlocker );
         iParameterManager.addLocker( box, ReportUnlocker );
      }
      /**
       * Pushes the current model values into all five report widgets. The order of the calls does
       * not matter here.
       */
      public void update()
      {
         iGenerateReport.update();
         iEditReport.update();
         iReportType.update();
         iReportUnit.update();
         iReportLanguage.update();
      }
   }
   
   ////////////////////////////////////////////////////////////////////////////////
   
   private class CertifiedTabPanel extends BG_TPageBox
   {
      /**
       * Stores one of three certify codes in PitStopTask.Certified.Certify. fillInBlanks seeds
       * that option when it is absent.
       */
      private TGC_TComboBox iMode;
      private TGC_TCheckBox iPreserveHistory;
      private TGC_TTemplateText iComment;
      private TGC_TTemplateText iUser;
      private TGC_TTemplateText iUserEmail;
      
      /**
       * Builds the certify mode combo, a history check box and three template text fields. Every
       * field except the mode combo is tied to the MAKE_UNCERTIFIED state of the certify option.
       */
      public CertifiedTabPanel() 
      {
         setBorder(BG_TBorderFactory.createDefaultTabBorder() );
         
         // The codes pair with the labels by index: MAKE_CERTIFIED with CertifyAll,
         // LEAVE_UNCHANGED with CertifyCertified and MAKE_UNCERTIFIED with CertifyNone.
         iMode = new TGC_TComboBox(getModel(), "PitStopTask.Certified.Certify",
               new Vector<String>(Arrays.asList(new String[] {"MAKE_CERTIFIED", "LEAVE_UNCHANGED", "MAKE_UNCERTIFIED" })),
               new String[] {
            Loc.translate( "PitStopTask.Certified.CertifyAll" ),
            Loc.translate( "PitStopTask.Certified.CertifyCertified" ),
            Loc.translate( "PitStopTask.Certified.CertifyNone" ) } );
         iMode.setDisplayName( Loc.translate( "PitStopTask.Certified.Certify.long" ) );
         
         iPreserveHistory = new TGC_TCheckBox( getModel(),
               Loc.translate( "PitStopTask.Certified.PreserveHistory" ),
               "PitStopTask.Certified.PreserveHistory" );
         
         // The comment field is 4 rows by 20 columns and takes an extra false argument. The user
         // and e-mail fields are single-row, 20 columns wide.
         iComment = new TGC_TTemplateText(getModel(), 
               "PitStopTask.Certified.Comment", iSmartNamesModel, false);
         iComment.setRows( 4 );
         iComment.setColumns( 20 );
         iComment.setDisplayName( Loc.translate( "PitStopTask.Certified.Comment.long" ) );

         iUser = new TGC_TTemplateText(getModel(), 
                  "PitStopTask.Certified.User", iSmartNamesModel );
         iUser.setColumns( 20 );
         iUser.setDisplayName( Loc.translate( "PitStopTask.Certified.User.long" ) );
         
         iUserEmail = new TGC_TTemplateText(getModel(),
                  "PitStopTask.Certified.UserEmail", iSmartNamesModel );
         iUserEmail.setColumns( 20 );
         iUserEmail.setDisplayName( Loc.translate( "PitStopTask.Certified.UserEmail.long" ) );
         
         TGC_TParameterGroup group = new TGC_TParameterGroup( true );
         
         TGC_TParameterContainer cNoop = new TGC_TParameterContainer( group, iUser,
               Loc.translate( "PitStopTask.Certified.User" ), true );
         TGC_TParameterContainer cLab = new TGC_TParameterContainer( group, iUserEmail,
               Loc.translate( "PitStopTask.Certified.UserEmail" ), true );
         // The container wraps the smart-name field taken from iComment, not the TGC_TTemplateText
         // itself.
         TGC_TParameterContainer cColorManageRGB = new TGC_TParameterContainer( group, new TGC_TTemplateTextFieldContainer ( iComment.getSNField() ),
               Loc.translate( "PitStopTask.Certified.Comment" ), true );
         TGC_TParameterContainer c = new TGC_TParameterContainer( group, iPreserveHistory );
         

         add( new TGC_TParameterContainer( group, iMode, Loc.translate( "PitStopTask.Certified.Certify" ) ) );
         add( cNoop );
         add( cLab );
         add( cColorManageRGB );
         add( c );
         
         // Keys one locker on Certify holding MAKE_UNCERTIFIED and applies it to four containers.
         // The mode combo's own container is not registered, so it can always be changed. A new
         // task starts in the MAKE_UNCERTIFIED state because fillInBlanks seeds that value.
         TGC_TParameterLocker locker = new TGC_TParameterLocker( getModel(), 
               "PitStopTask.Certified.Certify", "MAKE_UNCERTIFIED" );
         
         iParameterManager.addLocker( c, locker );
         iParameterManager.addLocker( cColorManageRGB, locker );
         iParameterManager.addLocker( cNoop, locker );
         iParameterManager.addLocker( cLab, locker );
      }

      /**
       * Pushes model values into the mode combo, the check box and the three text fields.
       */
      public void update()
      {
         iMode.update();
         iPreserveHistory.update();
         iComment.update();
         iUser.update();
         iUserEmail.update();
      }
   }
   
   /**
    * Four colour profile combos, one each for gray, RGB, CMYK and Lab, are stored under
    * PitStopTask.ICC.* keys. All four are gated by the ICC enable check box.
    */
   private class ColorTabPanel extends BG_TPageBox
   {
      private TGC_TCheckBox iEnableIcc;
      private TGC_TProcessComboBox iIccGray;
      private TGC_TProcessComboBox iIccRgb;
      private TGC_TProcessComboBox iIccCmyk;
      private TGC_TProcessComboBox iIccLab;

      public ColorTabPanel()
      {
         setBorder(BG_TBorderFactory.createDefaultTabBorder() );
         
         iEnableIcc = new TGC_TCheckBox(getModel(), Loc.translate( "PitStopTask.ICC.Enable" ),
               "PitStopTask.ICC.Enable", false, false );
         
         iIccGray = new TGC_TProcessComboBox( getModel(), "PitStopTask.ICC.Grayscale" );
         // The four combos are set up the same way: setProcList(5), a custom entry with an empty
         // key and a generic profile label, then a list of processes. Only the source of that list
         // differs between them.
         iIccGray.setProcList( 5 );
         iIccGray.addCustomEntry( "", "Generic Enfocus Gray.icm" );
         iIccGray.setProcesses( iIccGray.get_ICC_GrayProcs( "" ) );
         iIccGray.setDisplayName( Loc.translate( "PitStopTask.ICC.Gray.long" ) );
         
         iIccRgb = new TGC_TProcessComboBox( getModel(), "PitStopTask.ICC.RGB" );
         iIccRgb.setProcList( 5 );
         iIccRgb.addCustomEntry( "", "Generic Enfocus RGB.icm" );
         iIccRgb.setProcesses( iIccRgb.get_ICC_RGBProcs( "" ) );
         iIccRgb.setDisplayName( Loc.translate( "PitStopTask.ICC.RGB.long" ) );
         
         iIccCmyk = new TGC_TProcessComboBox( getModel(), "PitStopTask.ICC.CMYK" );
         iIccCmyk.setProcList( 5 );
         iIccCmyk.addCustomEntry( "", "Generic Enfocus CMYK.icm" );
         iIccCmyk.setProcesses( iIccCmyk.get_ICC_CMYKProcs( "" ) );
         iIccCmyk.setDisplayName( Loc.translate( "PitStopTask.ICC.CMYK.long" ) );
         
         iIccLab = new TGC_TProcessComboBox( getModel(), "PitStopTask.ICC.Lab" );
         iIccLab.setProcList( 5 );
         iIccLab.addCustomEntry( "", "Generic Enfocus Lab.icm" );
         // The Lab combo is offered every ICC process, not a list filtered by one colour space
         // like the three combos above.
         iIccLab.setProcesses( iIccLab.get_ICC_AllProcs() );
         iIccLab.setDisplayName( Loc.translate( "PitStopTask.ICC.Lab.long" ) );
         
         TGC_TParameterGroup group = new TGC_TParameterGroup();
         
         TGC_TParameterContainer cGray = new TGC_TParameterContainer( group, iIccGray,
               Loc.translate( "PitStopTask.ICC.Gray" ), true );
         TGC_TParameterContainer cRGB = new TGC_TParameterContainer( group, iIccRgb,
               Loc.translate( "PitStopTask.ICC.RGB" ), true );
         TGC_TParameterContainer cCMYK = new TGC_TParameterContainer( group, iIccCmyk,
               Loc.translate( "PitStopTask.ICC.CMYK" ), true );
         TGC_TParameterContainer cLab = new TGC_TParameterContainer( group, iIccLab,
               Loc.translate( "PitStopTask.ICC.Lab" ), true );

         add( new TGC_TParameterContainer( group, iEnableIcc ) );
         add( cGray );
         add( cRGB );
         add( cCMYK );
         add( cLab );
         
         // Ties all four profile rows to the enable option holding TRUE. The check box container
         // is not registered, so it always stays editable.
         TGC_TParameterUnlocker unlocker = new TGC_TParameterUnlocker( getModel(), 
                   iEnableIcc.getOptionName(), Boolean.TRUE );
         
         iParameterManager.addLocker( cGray, unlocker );
         iParameterManager.addLocker( cRGB, unlocker );
         iParameterManager.addLocker( cCMYK, unlocker );
         iParameterManager.addLocker( cLab, unlocker );
      }

      /**
       * Pushes model values into the check box and the four profile combos.
       */
      public void update()
      {
         iEnableIcc.update();
         iIccGray.update();
         iIccRgb.update();
         iIccCmyk.update();
         iIccLab.update();
      }
   }

   ////////////////////////////////////////////////////////////////////////////////

   private class OptionChangeHandler implements TGF_IOptionChangeListener
   {
      /**
       * Re-runs only the lockers. Widget values are refreshed in update(), not here.
       */
      public void optionChange( TGF_TOptionChangeEvent aEvent )
      {
         iParameterManager.update();
      }
   }
   
   ////////////////////////////////////////////////////////////////////////////////

   private static class OptionsModel extends TGF_TDefaultOptionsModel 
   {
      public boolean getAllowPublicParameters()
      {
         return true;
      }
      
      /**
       * Delegates to the inherited GroupedLaunching, passing the files, start ticket and options
       * through unchanged.
       */
      public AT_TTicket[] TicketsToLaunch( BG_TFileInfo[] lFiles, AT_TTicket aStartTicket,
            TGFS_ITaskLaunchOptionsModel lOptions )
      {
         return GroupedLaunching( lFiles, aStartTicket, lOptions );
      }

      /**
       * Validation runs first, so a TGFS_ELaunchException thrown by requireValid propagates before
       * the inherited check is reached.
       */
      public boolean OKToLaunch() throws Exception
      {
         requireValid();
         return super.OKToLaunch();
      }

      /**
       * Passes when the profile path is non-empty or the Actions option is a non-empty BG_TList or
       * Vector. For example, profile "" with an empty list throws, while profile "" with one
       * action passes. An Actions value that is null or of any other type counts as no actions.
       */
      private void requireValid() throws TGFS_ELaunchException
      {
         boolean isValid = false;

         // The cast assumes the profile is stored as a String. Any other type throws
         // ClassCastException, which OKToLaunch propagates.
         String pitstopProfile = (String)getOption( "PitStopTask.Profile" );
         if( pitstopProfile != null && !pitstopProfile.isEmpty() )
            isValid = true;

         Object actionParam = getOption( "PitStopTask.Actions" );
         if (actionParam instanceof BG_TList)
         {
            BG_TList actions = (BG_TList) actionParam;
            if (!actions.isEmpty()) isValid = true;
         }
         else if (actionParam instanceof Vector)
         {
             Vector<?> actions = (Vector<?>)actionParam;
             if( !actions.isEmpty() )
                 isValid = true;
         }

         if( !isValid )
            throw new TGFS_ELaunchException( Loc.translate( "PitStopTask.Error.launchBadProfileOrAction" ) );
      }
   }

   ////////////////////////////////////////////////////////////////////////////////

   private T_TName iTName;
   /**
    * Built from iTName in initialize() and shared by the action list and the certified tab's three
    * text fields.
    */
   private SN_TModel iSmartNamesModel;
   /**
    * The four tab fields stay null until the first update() call, and update() dereferences each
    * of them.
    */
   private PreflightTabPanel iPreflightTab;    
   private ReportTabPanel iReportTab;    
   private CertifiedTabPanel iCertifiedTab;
   private ColorTabPanel iColorTab;
   /**
    * Holds every locker registered by the tabs and re-evaluates them on update() and on each
    * option change.
    */
   private TGC_TParameterManager iParameterManager;
   /**
    * Set once, after the first initialize(), and never reset.
    */
   private boolean iInitialized=false;
}
