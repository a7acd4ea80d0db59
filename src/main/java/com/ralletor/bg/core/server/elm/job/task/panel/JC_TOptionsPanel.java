/*
 * Builds and drives the editor for a job creation task: a tabbed Swing panel whose widgets are
 * bound by option key to a private OptionsModel. The constructor only installs listeners. The
 * first update() builds every tab, and each update() copies model values into the widgets.
 * launch() writes back the values that no widget binds directly: the CSR, the template copy flags,
 * table inks and public parameters taken from follow-up workflow tickets. Nested dialogs edit job
 * parameter and barcode rows held as hashtables, XmlInksPanel maps ink columns to XML element
 * names, and AdvancedPanel picks the workflows that follow.
 */
package com.ralletor.bg.core.server.elm.job.task.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TTextFileReader;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TMultipleTextFieldsDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPackedBorderLayout;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.xml.BG_TXPathGeneratorDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TCopyFromPanel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCSRSelector;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCat;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TJobCategorySelectProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TJobLocationSelectProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.ralletor.bg.pack.lwbrix_addons.barcode.panel.BarCode_TTypes;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * The model is always an OptionsModel, so the many casts of getModel() in this class hold. All tab
 * widgets stay null until the first update() runs initialize().
 */
public class JC_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
  /**
   * These constants index sJFields, the job label array and iJobFields, so all three must keep the
   * same order. For example, sJFDueDate = 5 picks "job.due", the due date label and the due date
   * field.
   */
  private static final int sJFOrderId = 0,
                           sJFSubOrderId = 1,
                           sJFName = 2,
                           sJFLocation = 3,
                           sJFDescription = 4,
                           sJFDueDate = 5,
                           sJFProjectId = 6;
  /**
   * Option keys bound to the job info fields, one per sJF index. The array length also sizes
   * iJobFields.
   */
  private static final String[] sJFields = {"job.orderid", "job.suborderid", "job.name", "job.locationcategory", "job.description", "job.due", "job.projectid"};
  /**
   * The customer tab uses the same scheme: each sCF index selects a key in sCFields, a label and a
   * field in iCusFields.
   */
  private static final int sCFId = 0,
                           sCFName = 1,
                           sCFDesc = 2,
                           sCFJobRef = 3;
  /**
   * The first three keys are also written directly by SelectCustomerActionHandler when a customer
   * is chosen.
   */
  private static final String[] sCFields = {"job.customer", "cust.name", "cust.desc", "job.customerref"};

  /**
   * Keys of one barcode row hashtable. Indexes 0 to 2 are bound to the type, subtype and error
   * correction combos. Indexes 3 and up are bound to the text fields, so iBCFields[i] uses
   * sBCFields[i + 3]: iBCFields[0] is "Code" and iBCFields[7] is "Ratio".
   */
  private static final String[] sBCFields = {"Type", "SymbolType", "ErrorCorrection", "Code", "Code2", "Resolution", "BarWidthReduction", "DeviceCompensation", "Narrow", "Magnification", "Ratio"};
  /**
   * These constants are used in two ways. They index the barcode dialog's label and text field
   * arrays, which sit three places later in sBCFields. The first three also index sBCFields
   * directly to pick the keys for the Type, SymbolType and ErrorCorrection combos.
   */
  private static final int sBCcode = 0,
                           sBCCompositeCode = 1,
                           sBCresolution = 2,
                           sBCbwr = 3,
                           sBCdc = 4,
                           sBCnarrow = 5,
                           sBCmagn = 6,
                           sBCratio = 7;

  /**
   * Guards the lazy tab construction in update(). It is set only after initialize() returns.
   */
  private boolean iInitialized = false;


  // Tab panes
  private BG_TTabbedPane iTabbedPane;

  // Info related
  private TGC_TTemplateTextField iJobFields[] = new TGC_TTemplateTextField[sJFields.length];
  private TGC_TTemplateTextField iCusFields[] = new TGC_TTemplateTextField[sCFields.length];

  // Templates related
  private TGC_TCheckBox          iCBApplyTempl;
  private TGC_TTemplateTextField iTemplField;
  /**
   * Built around the template field's scroll pane, so the template name field appears inside this
   * panel rather than on its own.
   */
  private PL_TCopyFromPanel      iCopyFromPanel; // Panel that let you select what you want to copy from the template.

  // Job properties related fields
  private TGC_TTemplateTextField iCategoryComponents[];
  private BG_TBG_TURL            iLocation; // location panel
  private PL_TCSRSelector        iCSRSelector; // CSR+e-mail selector.

  // Listeners
  private OptionChangeHandler    iPropertyChangeHandler;
  /**
   * Kept as a field so the same listener instance stays registered on the panel for its whole
   * life.
   */
  private ComponentListener      iComponentHandler;

  // Job parameters related fields
  private TGC_TCheckBox iJPCBFromXML;
  private TGC_TRadioGroup2 iJPRG;
  private TGC_TTextField iJPXMLElBy[] = new TGC_TTextField[2];
  // Ink table related fields
  private TGC_InkPanel iInkPanel;
  private XmlInksPanel iXmlInksPanel;

  /** Advanced tab panel. */
  private AdvancedPanel iAdvancedPanel;
  
   // Job Parameters related fields
   private TGC_TListTable iParamsTab; 
   private SN_TModel iTemplateModel;
   /**
    * Characters that the job parameter entry dialog refuses in both the name and the value field.
    */
   private char[] iTemplateIllegalCharacterSet = {'?','"','|','\n','\t'};
   
   // Barcode list related fields
   private TGC_TListTable iBrcTab;

   /**
    * Registers the option change handler on the model and a component listener on the panel. No
    * tab widget exists yet; they are built on the first update().
    */
   public JC_TOptionsPanel()
   {
      super( new OptionsModel() );
      OptionsModel model = (OptionsModel) getModel();

      iPropertyChangeHandler = new OptionChangeHandler();
      model.addOptionChangeListener( iPropertyChangeHandler );

      iComponentHandler = new ComponentHandler();
      addComponentListener( iComponentHandler );
   }

  public boolean isPackable()
  {
    return true;
  }

   /**
    * Refreshes every widget from the model and builds the tabs on the first call. Table inks and
    * public parameter groups are reset first. Each template field, category field and the CSR
    * selector then gets the model's current chain inputs as well as its value.
    */
   public void update()
   {
     if ( ! iInitialized ) {
       initialize();
       iInitialized = true;
     }
     // Reloads the ink rows, then strips the public parameter groups added by an earlier launch
     // before the fields are refreshed.
     updateJobInks();
     updatePublicParameters();
     OptionsModel model = (OptionsModel) getModel();
     for ( int i = 0; i < iJobFields.length; i++ ) {
       iJobFields[ i ].update();
       iJobFields[ i ].setInputs( model.getChainInputs() );
     }
     for ( int i = 0; i < iCusFields.length; i++ ) {
       iCusFields[ i ].update();
       iCusFields[ i ].setInputs( model.getChainInputs() );
     }
     for ( int i = 0; i < iCategoryComponents.length; i++ ) {
       iCategoryComponents[ i ].update();
       iCategoryComponents[ i ].setInputs( model.getChainInputs() );
     }
     iCBApplyTempl.update();
     Boolean isapply = (Boolean) model.getOption( OptionsModel.sOptionIsApplyTempl );
     // The copy-from panel is enabled only when the apply flag is Boolean.TRUE. A null option
     // leaves it disabled.
     iCopyFromPanel.setEnabled( Boolean.TRUE.equals( isapply ) );
     iTemplField.update();
     String jobdir = (String) model.getOption( OptionsModel.sOptionJobLocation );
     // The job folder panel gets no URL, only the stored job.dir text.
     iLocation.update( null, jobdir );
     String jobcsr, jobcsrmail;
     jobcsr = (String) model.getOption( OptionsModel.sOptionJobCSR );
     jobcsrmail = (String) model.getOption( OptionsModel.sOptionJobCSRMail );
     iCSRSelector.SetSelectedCSR( jobcsr, jobcsrmail );
     iCSRSelector.setInputs( model.getChainInputs() );
     // The copy string holds one '0' or '1' per copy flag. Only its first nine characters are
     // read, any character other than '1' counts as false, and missing positions stay false. For
     // example, "1010" gives true, false, true, false followed by five false.
     String todo = (String) model.getOption( "templ.copy" );
     char[] todoa = todo.toCharArray();
     boolean[] todob = new boolean[ 9 ];
     for ( int i = 0; i < todoa.length; i++ ) {
       if ( i < todob.length ) {
         todob[ i ] = todoa[ i ] == '1';
       }
     }
     iCopyFromPanel.SetToCopy( todob );
     // Job parameters related fields
     iJPCBFromXML.update();
     iJPRG.update();
     iJPXMLElBy[ 0 ].update();
     iJPXMLElBy[ 1 ].update();
     updateJobParametersFromXMLElementPanel();

     // Inks related fields
     if(iXmlInksPanel != null) iXmlInksPanel.update();

     iParamsTab.update();     

     iBrcTab.update();
     
     iAdvancedPanel.update();
   }

  /**
   * Writes back to the model the widget state that no option binds: table inks, public parameters
   * from follow-up workflow tickets, the selected CSR with its e-mail, and the template copy
   * flags.
   */
  public void launch()
  {
    launchJobInks();
    // Workflow public parameters are copied only when the system property jobcreation.pp.lwf
    // equals "1". Otherwise the WorkFlowDefinition parameter is removed from the ticket.
    launchPublicParameters(
        "1".equals(System.getProperty("jobcreation.pp.lwf", "0")));

    OptionsModel model = (OptionsModel) getModel();
    // Both next task options are cleared on every launch.
    model.setOption( OptionsModel.sOptionNextTask, null );
    model.setOption( OptionsModel.sOptionNext2Task, null );
    // The selector returns the CSR at index 0 and its e-mail at index 1.
    String[] jobcsr = iCSRSelector.GetSelectedCSR();
    model.setOption( OptionsModel.sOptionJobCSR, jobcsr[ 0 ] );
    model.setOption( OptionsModel.sOptionJobCSRMail, jobcsr[ 1 ] );
    boolean[] todo = iCopyFromPanel.GetToCopy();
    // Serializes the copy flags in panel order, which is the inverse of the parsing in update().
    // For example, flags true, false, true become "101".
    StringBuffer sb = new StringBuffer( todo.length + 2 );
    for ( int i = 0; i < todo.length; i++ ) {
      if ( todo[ i ] ) {
        sb.append( "1" );
      }
      else {
        sb.append( "0" );
      }
    }
    model.setOption( "templ.copy", sb.toString() );
  }


   /**
    * Builds all tabs. iTemplateModel must exist first, because most tab builders bind fields or
    * renderers to it. The tabs are added in a different order from the one in which they are
    * created.
    */
   private void initialize() {      
      iTemplateModel = new SN_TModel( ((OptionsModel)getModel()).getTName1() );
      JPanel
         nippanel = createJobTab(),
         nipdestination = createCustomerTab(),
         jobparametersPanel = createJobParametersTab(),
         nipsample = createJobTemplateTab(),
         inksPanel = createInksTab(),
         brcPanel = createBarcodesTab(),
         advancedPanel = createAdvancedTab();

      iTabbedPane = new BG_TTabbedPane();
      iTabbedPane.addTab( Loc.translate( "pilot2.jobcreation.info.title" ), nippanel );
      iTabbedPane.addTab( Loc.translate( "pl.name.CUSTOMER" ), nipdestination );
      iTabbedPane.addTab( Loc.translate( "plp.lab.INKS" ), inksPanel );
      iTabbedPane.addTab( Loc.translate( "plp.lab.PARAMS" ), jobparametersPanel );
      iTabbedPane.addTab( Loc.translate( "plp.lab.BARCODES" ), brcPanel );
      iTabbedPane.addTab( Loc.translate( "jc.tab.templ" ), nipsample );
      iTabbedPane.addTab( Loc.translate( "jc.tab.advanced" ), advancedPanel );
      setLayout( new BorderLayout() );
      add( iTabbedPane, BorderLayout.CENTER );
   }

  static {
    try {
      Loc.addDatabase( "jobcreation" );
      Loc.addDatabase("jobparams");
      Loc.addDatabase( "barcodepanel" );
      Loc.addDatabase( "xml" );
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
  }

   /**
    * Builds the job info tab: the fixed job fields, one category field per category name, and the
    * job folder selector, all in one parameter group. Every text field accepts "xpath:" values and
    * gets an XPath editor.
    */
   private JPanel createJobTab()
   {
      J_TProxy proxyJob = getModel().GetProxyProvider().GetJobProxy();
      OptionsModel model = (OptionsModel) getModel();
      T_TName tname1 = model.getTName1();
      SN_TModel namemodel = new SN_TModel( tname1 );

      String colon = Loc.translate( "applications.colon" );
      String[] jobpani18n = new String[ iJobFields.length ];
      jobpani18n[ sJFOrderId ] = Loc.translate( "p.col.ordernr" ) + colon;
      jobpani18n[ sJFSubOrderId ] = Loc.translate( "p.col.subordernr" ) + colon;
      jobpani18n[ sJFName ] = Loc.translate( "p.col.jobname" ) + colon;
      jobpani18n[ sJFLocation ] = Loc.translate( "p.col.locationcategory" ) + colon;
      jobpani18n[ sJFDescription ] = Loc.translate( "p.col.description" ) + colon;
      jobpani18n[ sJFDueDate ] = Loc.translate( "p.col.duedate" ) + colon;
      jobpani18n[ sJFProjectId ] = Loc.translate( "p.col.projectid" ) + colon;

      for ( int i = 0; i < iJobFields.length; i++ ) {
        // Each job field is bound to its sJFields key on the panel model and resolves names
        // through the shared iTemplateModel.
        iJobFields[ i ] = new TGC_TTemplateTextField( model, sJFields[ i ], iTemplateModel );
        iJobFields[ i ].setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( jobpani18n[ i ] ) );
        iJobFields[ i ].setSupportedSchemes( new String[] { "xpath:" } );
        iJobFields[ i ].installXPathEditor();
        iJobFields[ i ].setColumns( 30 );
      }
      // Only the order id field shows the required placeholder, and only the location field gets a
      // select provider backed by the job proxy.
      iJobFields[ sJFOrderId ].setPlaceholderText( Loc.translate( "applications.placeholder.REQUIRED" ) );
      iJobFields[ sJFLocation ].setSelectProvider( new TGC_TJobLocationSelectProvider( proxyJob ) );
      iJobFields[ sJFDueDate ].setToolTipText( Loc.translate( "jc.tt.due" ) );

      // There are three fixed categories, then one per non-null extra name from
      // PL_TCat.GetExtraCatNames(). The extra name at array index i becomes "CAT" + (i + 4), so
      // index 0 gives CAT4. These codes feed the category select providers.
      Vector cat = new Vector( 3 );
      cat.add( "CAT1" );
      cat.add( "CAT2" );
      cat.add( "CAT3" );
      Vector cati18n = new Vector( 3 );
      cati18n.add( Loc.translate( "pilot2.label.category" ) );
      cati18n.add( PL_TCat.GetCustomName( "Cat2", "p.lab.custom1name", "p.lab.custom1" ) );
      cati18n.add( PL_TCat.GetCustomName( "Cat3", "p.lab.custom2name", "p.lab.custom2" ) );
      String[] ec = PL_TCat.GetExtraCatNames();
      for ( int i = 0; i < ec.length; i++ ) {
        String s = ec[ i ];
        if(s != null){
           String s18n = TGC_TLabel.getDisplayNameFromLabelText( s ) + colon;
           cat.add( "CAT" + ( i + 4 ) );
           cati18n.add( s18n );
        }
      }
      // Each category field is bound to the sOptionCat key at the same position. The number of
      // categories therefore cannot go past the seven keys listed there.
      iCategoryComponents = new TGC_TTemplateTextField[ cat.size() ];
      for ( int i = 0; i < cat.size(); i++ ) {
        String catedit = (String) cat.get( i );
        TGC_TJobCategorySelectProvider provider = new TGC_TJobCategorySelectProvider( proxyJob, catedit );
        // Category fields use their own SN_TModel built on the same first template name set, not
        // the shared iTemplateModel.
        iCategoryComponents[ i ] = new TGC_TTemplateTextField( model, OptionsModel.sOptionCat[ i ], namemodel );
        iCategoryComponents[ i ].setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( (String) cati18n.get( i ) ) );
        iCategoryComponents[ i ].setSupportedSchemes( new String[] { "xpath:" } );
        iCategoryComponents[ i ].installXPathEditor();
        iCategoryComponents[ i ].setSelectProvider( provider );
      }

      // Location panel
      String label = Loc.translate( "pilot2.lab.JOBFOLDER" );
      // The job folder must be a directory. It may contain names from the second template set,
      // which also holds the task template names. An error while allowing templates is printed and
      // the panel is still used.
      iLocation = new BG_TBG_TURL( true, false, true, false ); // Job folder
      iLocation.getOutputDirectoryField().setPlaceholderText( Loc.translate("applications.placeholder.REQUIRED") );
      iLocation.SetDirOnly( true );
      try {
        iLocation.allowTemplate( model.getTName2() );
      }
      catch ( Exception e ) {
        e.printStackTrace();
      }
      // The model receives every output change of the folder panel and stores it as job.dir
      // through OutputSpecChanged.
      iLocation.AddOutputSpecChangeListener( model );

      TGC_TParameterGroup groupJob = new TGC_TParameterGroup( true );

      // Main panel
      BG_TPageBox p1 = new BG_TPageBox();
      p1.setBorder( BG_TBorderFactory.createDefaultTabBorder() );
      for ( int i = 0; i < iJobFields.length; i++ ) {
        p1.add( new TGC_TParameterContainer( groupJob, iJobFields[ i ].getScrollPane(), jobpani18n[ i ], true ) );
        // A 25 pixel strut after the due date field separates the job details from the category
        // fields.
        if ( sJFDueDate == i ) {
          p1.add( Box.createVerticalStrut( 25 ) );
        }
      }
      for ( int i = 0; i < iCategoryComponents.length; i++ ) {
        p1.add( new TGC_TParameterContainer( groupJob, iCategoryComponents[ i ].getScrollPane(), (String) cati18n.get( i ), true ) );
      }
      p1.add( Box.createVerticalStrut( 25 ) );
      // The job folder sits last, after another 25 pixel strut.
      p1.add( new TGC_TParameterContainer( groupJob, iLocation, label, true ) );

      return p1;
   }

   /**
    * Builds the customer tab: four customer fields, a Select button on the customer id field, and
    * the CSR selector, which share one parameter group.
    */
   private JPanel createCustomerTab()
   {
      OptionsModel model = (OptionsModel) getModel();
      T_TName tname1 = model.getTName1();

      TGC_TParameterGroup destgroup = new TGC_TParameterGroup( true );
      String[] targetpani18n = new String[ iCusFields.length ];
      targetpani18n[ sCFId ] = Loc.translate( "p.lab.cusid" );
      targetpani18n[ sCFName ] = Loc.translate( "p.lab.cusnam" );
      targetpani18n[ sCFDesc ] = Loc.translate( "p.lab.cusdesc" );
      targetpani18n[ sCFJobRef ] = Loc.translate( "p.lab.custref" );
      for ( int i = 0; i < iCusFields.length; i++ ) {
        iCusFields[ i ] = new TGC_TTemplateTextField( model, sCFields[ i ], iTemplateModel );
        iCusFields[ i ].setDisplayName( TGC_TLabel.getDisplayNameFromLabelText( targetpani18n[ i ] ) );
        iCusFields[ i ].setSupportedSchemes( new String[] { "xpath:" } );
        iCusFields[ i ].installXPathEditor();
        iCusFields[ i ].setColumns( 30 );
        // Only the job.customer field gets the Select button. Its action command "Customer" is
        // checked by SelectCustomerActionHandler.
        if ( sCFields[ i ].equals( "job.customer" ) ) {
          JButton jbcustomer = new JButton( Loc.translate( "applications.caption.SELECT" ) );
          jbcustomer.setUI( new BG_TTextFieldButtonUI() );
          jbcustomer.setActionCommand( "Customer" );
          jbcustomer.addActionListener( new SelectCustomerActionHandler() );
          iCusFields[ i ].getScrollPane().addButton( jbcustomer );
        }
      }

      // The CSR selector resolves names against the first template set and joins the same
      // parameter group as the customer fields.
      iCSRSelector = new PL_TCSRSelector( destgroup, tname1, false ); // CSR
      iCSRSelector.setSupportedSchemes( new String[] { "xpath:" } );
      iCSRSelector.installXPathEditor();

      // Main panel
      BG_TPageBox p1 = new BG_TPageBox();
      p1.setBorder( BG_TBorderFactory.createDefaultTabBorder() );
      for ( int i = 0; i < targetpani18n.length; i++ ) {
        p1.add( new TGC_TParameterContainer( destgroup, iCusFields[ i ].getScrollPane(), targetpani18n[ i ], true ) );
        // Struts follow the description and the customer reference, which separates the reference
        // and then the CSR selector from the fields above.
        if ( sCFDesc == i || sCFJobRef == i ) {
          p1.add( Box.createVerticalStrut( 25 ) );
        }
      }
      p1.add( iCSRSelector );

      return p1;
   }

  /**
   * Builds the job parameter table bound to the jp.table option. Each row is a hashtable whose
   * jp.name and jp.value keys are read by the renderers, the comparators and the type info.
   */
  private JPanel createJobParametersTab() {
    // Creates the XML element widgets that update() and updateJobParametersFromXMLElementPanel
    // refresh, so it must run before the first update.
    createJobParametersFromXMLElementPanel();

    // Each adapter pulls one key out of a row hashtable and formats it, so the renderer and the
    // sort comparator of a column work on the same text.
    TGC_THashtableFormatterAdapter jpnamformatteradapter = new TGC_THashtableFormatterAdapter( "jp.name", (BG_IFormatter) new TGC_TTextFieldFormatter());
    TGC_THashtableFormatterAdapter jpvalformatteradapter = new TGC_THashtableFormatterAdapter( "jp.value", (BG_IFormatter) new TGC_TTextFieldFormatter());

    iParamsTab = new TGC_TListTable( getModel(), "jp.table" );
    // Adding or editing a row goes through JobParametersTableEditor, which can reject the result.
    iParamsTab.setEditor( new JobParametersTableEditor() );
    iParamsTab.setColumnCount( 2 );
    iParamsTab.setColumnName( 0, Loc.translate( "jc.col.jpnam" ) );
    iParamsTab.setColumnName( 1, Loc.translate( "jc.col.jpval" ) );
    iParamsTab.setCellRenderer( 0, new SN_TTextTableCellRenderer(iTemplateModel, jpnamformatteradapter ) );
    iParamsTab.setCellRenderer( 1, new SN_TTextTableCellRenderer(iTemplateModel, jpvalformatteradapter ) );
    iParamsTab.getTable().setComparator( 0, new BG_TTextComparator( jpnamformatteradapter ) );
    iParamsTab.getTable().setComparator( 1, new BG_TTextComparator( jpvalformatteradapter ) );
    Vector keys = new Vector( 3 );
    keys.add( "jp.name" );
    keys.add( "jp.value" );
    Vector names = new Vector( 3 );
    names.add( Loc.translate( "jc.col.jpnam" ) );
    names.add( Loc.translate( "jc.col.jpval" ) );
    Vector stypes = new Vector( 2 );
    stypes.add( new AT_TSimpleType( AT_TSimpleType.Type.String ) );
    stypes.add( new AT_TSimpleType( AT_TSimpleType.Type.String ) );
    // Describes the rows as two string columns keyed jp.name and jp.value.
    iParamsTab.setTypeInfo( new AT_TListType( keys, names, stypes ) );
    iParamsTab.setDisplayName( Loc.translate( "plp.lab.PARAMS" ) );

    JPanel p1 = new JPanel( new BorderLayout() );
    p1.setOpaque( false );
    p1.setBorder( BG_TBorderFactory.createDefaultTabBorder() );
    p1.add( iParamsTab, BorderLayout.CENTER );
    return p1;
  }
  
  /**
   * Builds a checkbox and a NAME/XPATH radio group. Each radio is placed on its own row panel
   * beside its text field. A radio's index matches its field's index in iJPXMLElBy, and the
   * enabling logic relies on this.
   */
  private JPanel createJobParametersFromXMLElementPanel() {
    OptionsModel model = (OptionsModel)getModel();
    
    iJPCBFromXML = new TGC_TCheckBox( model, Loc.translate( "jc.cap.frxml" ), OptionsModel.sOptionJPFromXML );  
    Object[] rgkeys = { "NAME", "XPATH" };
    String[] rgs18n = { Loc.translate( "jc.cap.elnam" ), Loc.translate( "jc.cap.elxp" ) };
    // The radio keys "NAME" and "XPATH" are the values stored under jp.xmlelby, and
    // isJPFromXMLElByNam reads them.
    iJPRG = new TGC_TRadioGroup2( model, OptionsModel.sOptionJPXMLEl, rgkeys, rgs18n );
    JRadioButton[] jrb = iJPRG.GetRadioButtons();
    iJPXMLElBy[ 0 ] = new TGC_TTextField( model, OptionsModel.sOptionJPXMLElNam );
    iJPXMLElBy[ 1 ] = new TGC_TTextField( model, OptionsModel.sOptionJPXMLElXPath );
  
    // These four options are kept out of public parameter support.
    iJPCBFromXML.setAllowPublicParameterSupport(false);
    iJPRG.setAllowPublicParameterSupport(false);
    iJPXMLElBy[ 0 ].setAllowPublicParameterSupport(false);
    iJPXMLElBy[ 1 ].setAllowPublicParameterSupport(false);
    
    JPanel[] jp = new JPanel[ jrb.length ];
    for ( int i = 0; i < jp.length; i++ ) {
      jp[ i ] = new JPanel( new GridBagLayout() );
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      jp[ i ].add( jrb[ i ], gbc );
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      // The text field stretches across the row and keeps 20 pixels free on its right.
      gbc.insets.right += 20;
      gbc.gridx = 1;
      jp[ i ].add( iJPXMLElBy[ i ], gbc );
    }
    
    JPanel p1 = new JPanel( new GridBagLayout() );
    p1.setOpaque( false );
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    p1.add( iJPCBFromXML, gbc );
    // The radio rows are indented 20 pixels below the checkbox.
    gbc.insets.left += 20;
    for ( int i = 0; i < jp.length; i++ ) {
      gbc.gridy++;
      p1.add( jp[ i ], gbc );
    }
    return p1;
  }
  
  
      /**
       * Builds the barcode table bound to brc.table. Its single column shows the Type key of each
       * row hashtable, and rows are added or edited through BarcodesTableEditor.
       */
      private JPanel createBarcodesTab()
   {
      iBrcTab = new TGC_TListTable( getModel(),  "brc.table" );
      iBrcTab.setDisplayName( Loc.translate( "plp.lab.BARCODES" ) );
      iBrcTab.setEditor( new BarcodesTableEditor() );
      iBrcTab.setColumnCount( 1 );
      iBrcTab.setColumnName( 0, Loc.translate( "bc.col.type" ) );
      iBrcTab.setCellRenderer(0, new SN_TTextTableCellRenderer( iTemplateModel, new TGC_THashtableFormatterAdapter( sBCFields[ 0 ], (BG_IFormatter)new TGC_TTextFieldFormatter() ) ) );


      JPanel p1 = new JPanel( new BorderLayout() );
      p1.setOpaque( false );
      p1.setBorder( BG_TBorderFactory.createDefaultTabBorder() );
      p1.add( iBrcTab, BorderLayout.CENTER );
      return p1;
   }

  private JPanel createAdvancedTab()
  {
    iAdvancedPanel = new AdvancedPanel(getModel());
    return iAdvancedPanel;
  }

  /**
   * Chooses the ink tab once, from ink.fromtable at build time. Only the chosen panel field is
   * set; updateJobInks and launchJobInks test the same option before touching iInkPanel.
   */
  private JPanel createInksTab() {
    Boolean b = (Boolean) getModel().getOption("ink.fromtable");

    if (Boolean.TRUE.equals(b)) {
      // The editable ink table is bound to ink.table.temp and accepts empty defaults. The inks in
      // ink.table are loaded into it by updateJobInks and read back by launchJobInks.
      iInkPanel = new TGC_InkPanel(getModel(), "ink.table.temp", "PrefBook", null, false, true, false, true, false, true);
      iInkPanel.setOpaque( false );
      iInkPanel.setInkEditable( true );
      iInkPanel.setMaxNrInks( 36 );
      iInkPanel.allowEmptyDefaults( true );
      iInkPanel.setAlignmentX( Component.LEFT_ALIGNMENT ); // Align components to the left
      JPanel panel = new JPanel();
      panel.setOpaque( false );
      panel.setLayout( new BorderLayout() );
      panel.setBorder( BG_TBorderFactory.createDefaultTabBorder() );
      panel.add( iInkPanel, BorderLayout.CENTER );

      return panel;
    }
    else {
      iXmlInksPanel = new XmlInksPanel(getModel());
      return iXmlInksPanel;
    }
  }

   /**
    * Builds the template tab: the apply checkbox and a copy-from panel that wraps the template
    * name field.
    */
   private JPanel createJobTemplateTab()
   {
      OptionsModel model = (OptionsModel) getModel();
      iCBApplyTempl = new TGC_TCheckBox( getModel(), Loc.translate( "p.lab.startfromtempl" ),
         OptionsModel.sOptionIsApplyTempl );

      iTemplField = new TGC_TTemplateTextField( model, OptionsModel.sOptionTemplToUse, iTemplateModel );
      iTemplField.setColumns( 30 );

      iCBApplyTempl.setAllowPublicParameterSupport(false);
      iTemplField.setAllowPublicParameterSupport(false);

      // Panel that let you select what you want to copy from the template.
      iCopyFromPanel = new PL_TCopyFromPanel( iTemplField.getScrollPane() );
      // The model listens for job selections in that panel and stores the chosen job's name as
      // templ.use.
      iCopyFromPanel.AddJobSelectionListener( model );

      TGC_TParameterGroup tempgroup = new TGC_TParameterGroup( true );
      BG_TPageBox p = new BG_TPageBox();
      p.setBorder( BG_TBorderFactory.createDefaultTabBorder() );
      p.add( new TGC_TParameterContainer( tempgroup, iCBApplyTempl ) );
      p.add( Box.createVerticalStrut( 21 ) );
      p.add( new TGC_TParameterContainer( tempgroup, iCopyFromPanel, null, true ) );
      
      return p;
   }

  /**
   * Enables the NAME and XPATH rows only when job parameters come from an XML element, then
   * enables just the text field for the selected mode. For example, with XML on and XPATH chosen,
   * the name field is disabled and the XPath field is enabled.
   */
  private void updateJobParametersFromXMLElementPanel(){
    OptionsModel model = (OptionsModel)getModel();
    boolean fromelement = model.isJPFromXML();
    boolean byname = model.isJPFromXMLElByNam();

    // The ancestor found is the row panel that holds both the radio button and its field, so each
    // whole row is switched at once.
    JPanel panerxmlname = (JPanel) SwingUtilities.getAncestorOfClass( JPanel.class, iJPXMLElBy[ 0 ] );
    JPanel panerxmlxpath = (JPanel) SwingUtilities.getAncestorOfClass( JPanel.class, iJPXMLElBy[ 1 ] );
    setEnabledRecursive(panerxmlname, fromelement);
    setEnabledRecursive(panerxmlxpath, fromelement);
    if(fromelement){
      iJPXMLElBy[ 0 ].setEnabled( byname );
      iJPXMLElBy[ 1 ].setEnabled( !byname );
    }else{
      iJPXMLElBy[ 0 ].setEnabled( false );
      iJPXMLElBy[ 1 ].setEnabled( false );
    }
  }

   /**
    * Removes the public parameter groups that an earlier launch copied in with the "next.ticket."
    * or "next2.ticket." prefix, so they are not added twice. Errors are printed and ignored.
    */
   private void updatePublicParameters() {
      OptionsModel model = (OptionsModel)getModel();
      try {                 
         // The public parameters are edited in place on the ticket the model returns.
         AT_TTicket ticket = (AT_TTicket) model.M1();         
         Vector publicparams = ticket.PublicParameters();
         if(publicparams != null && !publicparams.isEmpty()){
            Iterator it = publicparams.iterator();
            ArrayList mustberemoved = new ArrayList(10);
            while(it.hasNext()){
               AT_TPublicParameterGroup group = (AT_TPublicParameterGroup) it.next();
               if(group == null) continue;
               // Groups with either follow-up prefix are the ones launchPublicParameter added, and
               // null entries are skipped.
               if(group.getName().startsWith("next.ticket.") || group.getName().startsWith("next2.ticket.")) mustberemoved.add(group);
            }
            // Removal happens after the scan, because changing the Vector while its iterator is
            // open would make that iterator fail.
            if(!mustberemoved.isEmpty()){
               it = mustberemoved.iterator();
               while(it.hasNext()) publicparams.removeElement(it.next());
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }


   }
   /**
    * Reloads the ink table from the ink.table option. The panel's inks and default angle, ruling
    * and dot shape are reset first, then each stored ink becomes a row of {Boolean.TRUE, ink}. A
    * null or empty option leaves the table empty.
    */
   private void updateJobInks() {
     Object b = getModel().getOption( "ink.fromtable" );

     if ( Boolean.TRUE.equals( b ) ) {
       iInkPanel.setInks( new Vector(0) );
       iInkPanel.setDefaultAngle( Double.NEGATIVE_INFINITY );
       iInkPanel.setDefaultRuling( Double.NEGATIVE_INFINITY );
       iInkPanel.setDefaultDotshape( "" );

       Vector v = (Vector) getModel().getOption( "ink.table" );

       if ( v != null && !v.isEmpty() ) {
         Vector data = new Vector( v.size() );
         for ( int j = 0; j < v.size(); j++ ) {
           Object[] in = new Object[ 2 ];
           in[ 0 ] = Boolean.TRUE;
           in[ 1 ] = v.get( j );
           data.addElement( in );
         }
         iInkPanel.setInks( data );
       }
     }
   }

   /**
    * Stores the second element of every ink row back in ink.table; each one must be a
    * J_TInkWrapper. The row's first element is ignored, and an empty table stores an empty Vector.
    */
   private void launchJobInks() {
     Object b = getModel().getOption( "ink.fromtable" );

     if ( Boolean.TRUE.equals( b ) ) {
       Vector points = new Vector();
       Vector data = iInkPanel.getInks();
       if ( data != null && !data.isEmpty() ) {
         for ( int i = 0; i < data.size(); i++ ) {
           Object[] in = (Object[]) data.get( i );
           points.add( (J_TInkWrapper) in[ 1 ] );
         }
       }
       getModel().setOption( "ink.table", points );
     }
   }

   /**
    * With the flag on, each enabled follow-up workflow adds its public parameter groups under its
    * own prefix. With the flag off, nothing is copied and only the WorkFlowDefinition parameter is
    * removed.
    */
   private void launchPublicParameters(boolean enableWorkFlowDefinition) {
      if (enableWorkFlowDefinition) {
        launchPublicParameter(OptionsModel.sOptionNextEnabled, OptionsModel.sOptionNextTicket, "next.ticket.");
        launchPublicParameter(OptionsModel.sOptionNext2Enabled, OptionsModel.sOptionNext2Ticket, "next2.ticket.");
      } else {
        // Do not save the workflow information
        AT_TTicket ticket = (AT_TTicket)(((OptionsModel)getModel()).M1());
        ticket.Parameters().remove("WorkFlowDefinition");
      }
   }

   /**
    * When pOptNextEnabled is TRUE and pOptNextTicket names a ticket, loads that ticket and appends
    * each of its public parameter groups to the current ticket, renamed with the prefix. For
    * example, group "Color" with prefix "next.ticket." becomes "next.ticket.Color", which
    * updatePublicParameters later removes. A non-null WorkFlowDefinition on the loaded ticket
    * replaces the current one. Failures are printed and skipped.
    */
   private void launchPublicParameter(String pOptNextEnabled, String pOptNextTicket, String pParamPrefix) {   
      OptionsModel model = (OptionsModel)getModel();
      if(Boolean.TRUE.equals(model.getOption(pOptNextEnabled))){
         String ticketsn = (String)model.getOption(pOptNextTicket);
         if(ticketsn != null && ticketsn.length() > 0){
            try {
               AT_TTicket nextTicket = TGFS_TTicket.LoadTicket(ticketsn);
               if(nextTicket != null){
                  AT_TTicket refTicket = (AT_TTicket) model.M1();
                  Vector refparams = refTicket.PublicParameters();
                  Vector nextparams = nextTicket.PublicParameters();
                  if(nextparams != null && !nextparams.isEmpty()){
                     Iterator it = nextparams.iterator();
                     while(it.hasNext()){
                        AT_TPublicParameterGroup group = (AT_TPublicParameterGroup) it.next();
                        if(group == null) continue;
                        // The rename is made on the loaded ticket's own group objects, which are
                        // then added to the current ticket.
                        group.setName(pParamPrefix + group.getName());
                        refparams.addElement(group);
                     }
                  }
                  // Copy WorkFlowDefinition.
                  Object workFlow =  nextTicket.Parameters().get("WorkFlowDefinition");
                  if (workFlow != null) { 
                    refTicket.Parameters().put("WorkFlowDefinition", workFlow);
                  }
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      }
   }

   // Enables or disables the component and all of its descendants.
   private static void setEnabledRecursive(JComponent pComponent, boolean pEnabled) {
      Component[] children = pComponent.getComponents();
      for ( int i = 0; i < children.length; i++ ) {
         if ( children[ i ] instanceof JComponent ) {
            setEnabledRecursive( (JComponent) children[ i ], pEnabled );
         }
         children[ i ].setEnabled( pEnabled );
      }
   }

   /**
    * Opens the entry dialog for a new row (pElm null) or an existing row, and returns the row to
    * store or null to store nothing. It returns null on cancel, on an empty name, or when the name
    * matches another row ignoring case: with a row "Color" present, adding "color" returns null.
    */
   private class JobParametersTableEditor implements TGC_TListTable.Editor {
      public Hashtable<String, Object> editValue( Window pParent, Hashtable<String, Object> pElm ) {
         JobParametersTableEntryDialog ted = new JobParametersTableEntryDialog(pParent, pElm);
         String old = null;
         if(pElm != null){
            old = (String) pElm.get("jp.name");
         }

         ted.setModal( true );
         ted.setVisible( true );
         Hashtable ret = ted.getValue();

         if(ret != null){
            String name = (String) ret.get("jp.name");
            if("".equals(name)) ret = null;
            else{
               try {
                  // The duplicate scan is skipped when the name has not changed from the edited
                  // row, so an edit that keeps the name is not rejected against itself.
                  if(!name.equals(old)){
                     TableModel tm = iParamsTab.getTable().getModel();
                     boolean found = false;
                     for(int i = 0; i < tm.getRowCount(); i++){
                        // Each table cell in column 0 holds the whole row hashtable, so the name
                        // is read from its jp.name key.
                        Hashtable eintry = (Hashtable) tm.getValueAt(i, 0);
                        String entryname = (String) eintry.get("jp.name");
                        if(name.equalsIgnoreCase(entryname)){
                           found = true;
                           break;
                        }
                     }
                     if(found) ret = null;
                  }
               } catch ( Exception e ) {
                  e.printStackTrace();
               }
            }
         }
         return ret;
      }
   }

   /**
    * Modal dialog with a name field and a value field, bound to a row hashtable through an options
    * adapter. A null row starts with empty name and value and changes the confirm button caption
    * to Add.
    */
   private class JobParametersTableEntryDialog extends BG_TOptionDialog {
      private Hashtable<String, Object> iValue;
      private TGC_TTemplateTextField iJPName;
      private TGC_TTemplateTextField iJPValue;

      public JobParametersTableEntryDialog( Window pParent, Hashtable<String, Object> pValue ) {
         super( pParent );
         initialize(pValue);
      }

      public void yes()
      {
         BG_TSwingUtilities.commitWindow( this );
         super.yes();
      }

      public void cancel()
      {
         // Clearing the value makes getValue return null, which the editor treats as no change.
         iValue = null;
         super.cancel();
      }

      private void initialize(Hashtable<String, Object> pValue){
         setModal( true );
         setTitle(Loc.translate("jc.tit.addjp"));
         iValue = pValue;      
         if ( iValue == null ) {
            iValue = new Hashtable<String, Object>(4);
            iValue.put("jp.name", "");
            iValue.put("jp.value", "");
         }
         TGF_TOptionsAdapter model = new TGF_TOptionsAdapter( iValue );
         iJPName = new TGC_TTemplateTextField( model, "jp.name", iTemplateModel );
         iJPName.setSupportedSchemes( new String[] { "xpath:" } );
         iJPName.installXPathEditor();
         iJPName.setColumns( 25 );
         iJPName.DefineIllegalCharacters(iTemplateIllegalCharacterSet);
         iJPValue = new TGC_TTemplateTextField( model, "jp.value", iTemplateModel );
         iJPValue.setSupportedSchemes( new String[] { "xpath:" } );
         iJPValue.installXPathEditor();
         iJPValue.setColumns( 25 );
         iJPValue.DefineIllegalCharacters(iTemplateIllegalCharacterSet);
         TGC_TParameterGroup pgroup = new TGC_TParameterGroup( true );
         JPanel p = new JPanel(true);
         p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
         p.add(new TGC_TParameterContainer( pgroup, iJPName.getScrollPane(), Loc.translate("jc.lab.jpnam"), true ));
         p.add(new TGC_TParameterContainer( pgroup, iJPValue.getScrollPane(), Loc.translate("jc.lab.jpval"), true ));
         p.add(Box.createVerticalGlue());
         setContent( p );
         update();
         // The fields get the outer panel model's chain inputs, like the panel's own template
         // fields.
         setInputs( getModel().getChainInputs() );
         if(pValue == null){
            getYesButton().setText( Loc.translate( "applications.caption.ADD" ) );
         }
         getYesButton().setVisible( true );
         getCancelButton().setVisible( true );
         pack();
         // The packed size becomes the minimum size, so the dialog cannot shrink below its
         // laid-out contents.
         setMinimumSize( getSize() );
         setLocationRelativeTo( null );
      }

      private Hashtable<String, Object> getValue() {         
         return iValue;
      }

      private void update() {         
         iJPName.update();
         iJPValue.update();
      }

      private void setInputs(BG_TFileInfo[] pInputs){
         iJPName.setInputs( pInputs );
         iJPValue.setInputs( pInputs );
      }
   }

   /**
    * Collects the Type of every existing row as an exclude list, so types already in the table are
    * not offered again, then runs the entry dialog. A result whose Type is empty is dropped as
    * null.
    */
   private class BarcodesTableEditor implements TGC_TListTable.Editor {
      public Hashtable<String, Object> editValue( Window pParent, Hashtable<String, Object> pElm ) {
         TableModel model = iBrcTab.getTable().getModel();
         List types = new ArrayList(model.getRowCount());
         try {
            for ( int i = 0; i < model.getRowCount(); i++ ) {
               Hashtable eintry = (Hashtable) model.getValueAt( i, 0 );
               String type = (String) eintry.get( sBCFields[sBCcode] );
               types.add( type );
            }
         } catch ( Exception e ) {
            e.printStackTrace();
         }


         BarcodesTableEntryDialog ted = new BarcodesTableEntryDialog( pParent, pElm, types );

         ted.setModal( true );
         ted.setVisible( true );
         Hashtable ret = ted.getValue();

         if ( ret != null && "".equals( ret.get( sBCFields[ 0 ] ) ) ) {
            ret = null;
         }
         return ret;
      }
   }


   /**
    * Modal dialog that edits one barcode row hashtable through an options adapter. Its own change
    * listener refreshes the subtype and error correction choices whenever the Type option changes.
    */
   private class BarcodesTableEntryDialog extends BG_TOptionDialog {
      private Hashtable<String, Object> iValue;
      private TGC_TSmartCombo iType;
      private TGC_TSmartCombo iSubType;
      private TGC_TSmartCombo iErrorCorrection;
      private TGC_TTemplateTextField[] iBCFields;
      private TGF_TOptionsAdapter iModelAdapter;

      public BarcodesTableEntryDialog( Window pParent, Hashtable<String, Object> pValue, List<String> pExcludeList ) {
         super( pParent );
         initialize(pValue, pExcludeList);
      }

      public void cancel()
      {
         iValue = null;
         super.cancel();
      }

      private void initialize( Hashtable<String, Object> pValue, List<String> pExcludeList ) {
         setModal( true );
         // The title shows whether a row is being added (null value) or edited.
         setTitle( Loc.translate( pValue == null ? "bc.tit.ADDBARCODE" : "bc.tit.EDTBARCODE" ) );
         iValue = pValue;
         if ( iValue == null ) {
            // A new row starts with every sBCFields key set to "".
            iValue = new Hashtable<String, Object>( 4 );
            for ( int i = 0; i < sBCFields.length; i++ ) {
               iValue.put( sBCFields[ i ], "" );
            }
         }
         iModelAdapter = new TGF_TOptionsAdapter( iValue );
         // This listener is the dialog's inner OptionChangeHandler, not the panel's, and watches
         // only this adapter.
         iModelAdapter.addOptionChangeListener( new OptionChangeHandler() );
         setContent( build( ( (OptionsModel) getModel() ).getTName1(), pExcludeList ) );
         update();
         if ( pValue == null ) {
            getYesButton().setText( "Add" );
         }
         getYesButton().setVisible( true );
         getCancelButton().setVisible( true );
         pack();
         setMinimumSize( getSize() );
         setLocationRelativeTo( null );
      }

      /**
       * Creates the three combos and eight text fields. Code and Code2 are laid out above a
       * separator and the other six fields below it.
       */
      private JPanel build( T_TName pNamtemp, List<String> pExcludeList ) {
         JLabel[] jl = new JLabel[ 8 ];
         jl[ sBCcode ] = new JLabel( Loc.translate( "bc.caption.Code" ) );
         jl[ sBCCompositeCode ] = new JLabel( Loc.translate( "bc.caption.CompositeCode" ) );
         jl[ sBCresolution ] = new JLabel( Loc.translate( "bc.caption.OutputResolution" ) );
         jl[ sBCbwr ] = new JLabel( Loc.translate( "bc.caption.BarWidthReduction" ) );
         jl[ sBCdc ] = new JLabel( Loc.translate( "bc.caption.DeviceCompensation" ) );
         jl[ sBCnarrow ] = new JLabel( Loc.translate( "bc.caption.GeneralXDimension" ) );
         jl[ sBCmagn ] = new JLabel( Loc.translate( "bc.caption.Magnification" ) );
         jl[ sBCratio ] = new JLabel( Loc.translate( "bc.caption.Ratio" ) );

         iBCFields = new TGC_TTemplateTextField[ jl.length ];
         for ( int i = 0; i < iBCFields.length; i++ ) {
            // The i + 3 offset skips the three combo keys at the start of sBCFields.
            iBCFields[ i ] = new TGC_TTemplateTextField( iModelAdapter, sBCFields[ i + 3 ], iTemplateModel );
            iBCFields[ i ].setSupportedSchemes( new String[] { "xpath:" } );
            iBCFields[ i ].installXPathEditor();
            iBCFields[ i ].setColumns( 25 );
         }

         // Here we jump between models. This is not really correct but it is ... very practical ;-)
         String tp = (String)iModelAdapter.getOption( sBCFields[ sBCcode ] );
         // A type is offered unless another row already uses it, and the row's own type stays
         // available when it is edited. For example, with QR and AZTEC in the table, editing the
         // QR row offers QR but not AZTEC.
         Vector v = new Vector( BarCode_TTypes.sTypes.length - pExcludeList.size() + 1 );
         for ( int i = 0; i < BarCode_TTypes.sTypes.length; i++ ) {
            String s = BarCode_TTypes.sTypes[ i ];
            if ( ! pExcludeList.contains( s ) ) {
               v.addElement( s );
            } else if ( s.equals( tp ) ) {
               v.addElement( s );
            }
         }
         String[] noti18n;
         noti18n = new String[ v.size() ];
         v.toArray( noti18n );

         int n = BarCode_TTypes.sDatamatrixSubTypes.length;
         Vector subTypes = new Vector( n + 1 );
         for ( int i = 0; i < n; i++ ) {
            subTypes.addElement( BarCode_TTypes.sDatamatrixSubTypes[ i ] );
         }

         n = BarCode_TTypes.sQRErrorCorrectionLevels.length;
         Vector errorCorrection = new Vector( n + 1 );
         for ( int i = 0; i < n; i++ ) {
            errorCorrection.addElement( BarCode_TTypes.sQRErrorCorrectionLevels[ i ] );
         }

         // The type combo uses the same strings as values and as labels.
         iType = new TGC_TSmartCombo( iModelAdapter, sBCFields[ sBCcode ], v, noti18n, pNamtemp );
         iType.setSupportedSchemes( new String[] { "xpath:" } );
         iType.installXPathEditor();

         iSubType = new TGC_TSmartCombo( iModelAdapter, sBCFields[ sBCCompositeCode ], new Vector(0), new String[0], pNamtemp );
         iSubType.setSupportedSchemes( new String[] { "xpath:" } );
         iSubType.installXPathEditor();
         // Preloads the Datamatrix choices; update() then refills them from the row's actual Type.
         fillSubTypeModel("DATAMATRIX");

         // The error correction combo is bound to the ErrorCorrection key (sBCFields[2]) and
         // starts with the QR levels.
         iErrorCorrection = new TGC_TSmartCombo( iModelAdapter, sBCFields[ sBCresolution ], errorCorrection, BarCode_TTypes.sQRErrorCorrectionLevels, pNamtemp );
         iErrorCorrection.setSupportedSchemes( new String[] { "xpath:" } );
         iErrorCorrection.installXPathEditor();

         BG_TParameterGroup pp = new BG_TParameterGroup( true );
         BG_TPageBox p = new BG_TPageBox();
         p.add( new BG_TParameterContainer( pp, iType, new JLabel( Loc.translate( "bc.caption.Type" ) ), 1 ) );
         p.add( new BG_TParameterContainer( pp, iSubType, new JLabel( Loc.translate( "bc.caption.SubType" ) ), 1 ) );
         p.add( new BG_TParameterContainer( pp, iErrorCorrection, new JLabel( Loc.translate( "bc.caption.ErrorCorrection" ) ), 1 ) );

         // The first two text fields (Code and Code2) go above the separator.
         for ( int i = 0; i < 2; i++ ) {
            p.add( new BG_TParameterContainer(pp, iBCFields[ i ].getScrollPane(), jl[ i ], 1) );
         }
         p.add( BG_TParameterSeparator.createGradientSeparator() );

         for ( int i = 2; i < jl.length; i++ ) {
            p.add( new BG_TParameterContainer(pp, iBCFields[ i ].getScrollPane(), jl[ i ], 1) );
         }

         return p;
      }

      /**
       * Replaces the subtype and error correction choices for the given type. Datamatrix types
       * change only the subtype; QR, MicroQR and AZTEC change both; PDF417 changes only error
       * correction. Any other type, or null, leaves the current choices as they are.
       */
      private void fillSubTypeModel( String pType ){
         if(pType != null){
            if ( "DATAMATRIX".equals( pType ) || "GS1_DATAMATRIX".equals( pType ) ) {
               Vector symbolType = new Vector( Arrays.asList( BarCode_TTypes.sDatamatrixSubTypes ) );
               String[] choices = BarCode_TTypes.getDatamatrixSizes();
               iSubType.setChoices( symbolType, choices);
            } else if ( pType.equals( "QR" ) || pType.equals("GS1_QR")) {
               String[] qrsize = BarCode_TTypes.getQRSizes();
               // The loop runs twice: pass 0 sets the subtype choices and pass 1 sets the error
               // correction choices.
               for(int j = 0; j < 2; j++){
                  Vector qrv = new Vector( qrsize.length + 1 );
                  for ( int i = 0; i < qrsize.length; i++ ) {
                     // The stored value is "" for the first size and the index as text after that,
                     // so the third size label stores "2".
                     qrv.addElement( i == 0 ? "" : String.valueOf( i ) );
                  }
                  if(j == 0) iSubType.setChoices( qrv, qrsize );
                  else {
                     iErrorCorrection.setChoices( new Vector( Arrays.asList( BarCode_TTypes.sQRErrorCorrectionLevels ) ), BarCode_TTypes.sQRErrorCorrectionLevels );
                  }
               }
            } else if ( pType.equals( "MicroQR" ) ) {
               String[] mni18n = BarCode_TTypes.getMicroQRSizes();
               for(int j = 0; j < 2; j++){
                  Vector mvect = new Vector( mni18n.length + 1 );
                  for ( int i = 0; i < mni18n.length; i++ ) {
                     mvect.addElement( i == 0 ? "" : String.valueOf( i ) );
                  }
                  if(j == 0) iSubType.setChoices( mvect, mni18n );
                  else iErrorCorrection.setChoices( new Vector( Arrays.asList( BarCode_TTypes.sMicroQRErrorCorrectionLevels ) ), BarCode_TTypes.sMicroQRErrorCorrectionLevels );
               }

            } else if ( pType.equals( "AZTEC" ) ) {
               String[] ani18n = BarCode_TTypes.getAztecSizes();
               for(int j = 0; j < 2; j++){
                  Vector avect = new Vector( ani18n.length + 1 );
                  for ( int i = 0; i < ani18n.length; i++ ) {
                     avect.addElement( i == 0 ? "" : String.valueOf( i ) );
                  }
                  // AZTEC gets an empty list of error correction choices.
                  if(j == 0) iSubType.setChoices( avect, ani18n );
                  else iErrorCorrection.setChoices( new Vector(0), new String[]{} );
               }
            } else if ( pType.equals( "PDF417" ) ) {
               iErrorCorrection.setChoices( new Vector( Arrays.asList( BarCode_TTypes.sPDF417ErrorCorrectionLevels ) ), BarCode_TTypes.sPDF417ErrorCorrectionLevels );
            }
         }
      }

      private Hashtable<String, Object> getValue() {         
         return iValue;
      }
      
      /**
       * Refreshes the combos and fields from the row. updateSubType runs before the subtype and
       * error correction combos update, so their choice lists already match the current Type.
       */
      private void update() {
         iType.update();
         iType.setInputs( getModel().getChainInputs() );
         updateSubType();
         iSubType.update();
         iSubType.setInputs(getModel().getChainInputs());
         iErrorCorrection.update();
         iErrorCorrection.setInputs(getModel().getChainInputs());
         for ( int i = 0; i < iBCFields.length; i++ ) {
            iBCFields[ i ].update();
            iBCFields[ i ].setInputs( getModel().getChainInputs() );
         }
      }

      /**
       * Disables both combos, refills them for the Type, then enables the ones that apply. For a
       * type outside the known list, both are enabled when the type is not fully resolved as a
       * template name or starts with xpath in any case; a null or plain unknown type leaves them
       * disabled. Text fields are enabled from BarCode_TTypes.hasFeature flags.
       */
      private void updateSubType()
      {
         boolean flag = false;
         String type = (String)iModelAdapter.getOption( sBCFields[ sBCcode ] );
         iSubType.getCombo().setEnabled(false);
         iErrorCorrection.getCombo().setEnabled(false);
         fillSubTypeModel(type);
         if ( "DATAMATRIX".equals( type ) || "GS1_DATAMATRIX".equals( type ) ) {
           iSubType.getCombo().setEnabled(true);
         } else if ( "QR".equals( type ) || "GS1_QR".equals( type ) ) {
           iSubType.getCombo().setEnabled(true);
           iErrorCorrection.getCombo().setEnabled(true);
         } else if ( "MicroQR".equals( type ) ) {
           iSubType.getCombo().setEnabled(true);
           iErrorCorrection.getCombo().setEnabled(true);
         } else if ( "AZTEC".equals( type ) ) {
           iSubType.getCombo().setEnabled(true);
           iErrorCorrection.getCombo().setEnabled(true);
         } else if ( "PDF417".equals( type ) ) {
           iErrorCorrection.getCombo().setEnabled(true);
         } else {
            if (type == null) {
               flag = false;
            } else if (!T_TName.IsFullyResolved(type)) {
               flag = true;
            } else if(type.toLowerCase().startsWith("xpath")) { // we jump models here. Not very smart but it should do.
               flag = true;
            } else {
               flag = false;
            }
         }
         if(flag){
           iSubType.getCombo().setEnabled(true);
           iErrorCorrection.getCombo().setEnabled(true);
         }
         // Here iBCFields is indexed by the sBC constants, so sBCCompositeCode picks the Code2
         // field and sBCresolution picks the Resolution field, not the combos that share those
         // constants.
         iBCFields[ sBCCompositeCode ].setEnabled( BarCode_TTypes.hasFeature( type, 1 ) );
         iBCFields[ sBCresolution ].setEnabled( BarCode_TTypes.hasFeature( type, 16 ) );
         iBCFields[ sBCnarrow ].setEnabled( BarCode_TTypes.hasFeature( type, 2 ) || BarCode_TTypes.hasFeature( type, 32 ) );
         iBCFields[ sBCmagn ].setEnabled( BarCode_TTypes.hasFeature( type, 8 ) );
         iBCFields[ sBCratio ].setEnabled( BarCode_TTypes.hasFeature( type, 4 ) );
      }

      /**
       * Listens on the dialog's adapter, not the panel model, and reacts only to the Type key.
       */
      private class OptionChangeHandler implements TGF_IOptionChangeListener
      {
         public void optionChange(TGF_TOptionChangeEvent event)
         {
            String option = event.getOptionName();
            if ( sBCFields[ sBCcode ].equals( option ) )  {
               updateSubType();
            }
         }
      }
   }

   /**
    * Keeps the widgets that depend on other options in step with the panel model. The copy-from
    * panel follows the apply flag, the template field and job folder refresh, and the enabling for
    * job parameters and XML inks is recomputed. Other options, and a null option name, are
    * ignored.
    */
   private class OptionChangeHandler implements TGF_IOptionChangeListener {
      public void optionChange( TGF_TOptionChangeEvent pEvent ) {
         String option = pEvent.getOptionName();
         if ( option == null ) {
            return;
         }
         else if ( OptionsModel.sOptionIsApplyTempl.equals( option ) ) { // Enable / disable the select from button
            Boolean b = (Boolean) pEvent.getNewValue();
            iCopyFromPanel.setEnabled( b );
         }
         else if ( OptionsModel.sOptionTemplToUse.equals( option ) ) {
            iTemplField.update();
         }
         else if ( OptionsModel.sOptionJobLocation.equals( option ) ) {
            // The job folder panel is refreshed with the new job.dir text and no URL.
            iLocation.update( null, (String)pEvent.getNewValue() );
         }
         else if ( OptionsModel.sOptionJPFromXML.equals( option ) || OptionsModel.sOptionJPXMLEl.equals( option )) {
           updateJobParametersFromXMLElementPanel();
         }
         else if ( OptionsModel.sOptionInkFromXML.equals( option ) || OptionsModel.sOptionInkXMLEl.equals( option )) {
           // The XML ink panel is absent when inks come from the table.
           if ( iXmlInksPanel != null ) {
            iXmlInksPanel.updateEnabledState();
          }
         }
      }
   }

  // Switches to the advanced tab when the panel is shown and a configured workflow does not exist.
  private class ComponentHandler implements ComponentListener
  {
    public void componentHidden(ComponentEvent componentevent) {}
    public void componentMoved(ComponentEvent componentevent) {}
    public void componentResized(ComponentEvent componentevent) {}
    /**
     * Checks each follow-up workflow ticket and shows a warning for each missing one. If either is
     * missing, the advanced tab is selected unless it already is.
     */
    public void componentShown(ComponentEvent componentevent) {
      String optionOnTicket = (String) getModel().getOption(OptionsModel.sOptionNextTicket);
      String optionOnTicket2 = (String) getModel().getOption(OptionsModel.sOptionNext2Ticket);
      boolean valid1 = isValidWorkflow(optionOnTicket,
          "jc.warn.launchworkflow.newjobcreated.doesnotexist");
      boolean valid2 = isValidWorkflow(optionOnTicket2,
          "jc.warn.launchworkflow.jobupdated.doesnotexist");

      if (!(valid1 && valid2) && iTabbedPane.getSelectedComponent() != iAdvancedPanel) {
        iTabbedPane.setSelectedComponent(iAdvancedPanel);
      }
    }

    /** Checks if a workflow exist. */
    private boolean isValidWorkflow(String pTicketSN, String pMessageResourceName)
    {
      // A null ticket name counts as valid. Otherwise the ticket must have a proxy in the ticket
      // monitor registered for the model's proxy provider; if it has none, the warning shows the
      // short ticket name and false is returned.
      if (pTicketSN == null)
        return true;

      TGFS_ITicketProxy proxy =
          TGFS_TTicketMonitor.getRegisteredInstance(getModel().GetProxyProvider()).getTicketProxy(pTicketSN);
      if (proxy == null)
      {
        Msg.warning(JC_TOptionsPanel.this, pMessageResourceName, new Object[] { TGFS_TTicket.ShortTicketName(pTicketSN) });
        return false;
      }
      return true;
    }
  }

   /**
    * Fills the customer id, name and description from the chosen customer and leaves the customer
    * reference as it is. A null result from the chooser changes nothing.
    */
   private class SelectCustomerActionHandler implements ActionListener {
      public void actionPerformed(ActionEvent pEvent) {
         Window mw = BGUtilities.WindowForComponent((Component)pEvent.getSource());
         if ( "Customer".equals( pEvent.getActionCommand() ) ) {
            J_TCustomerWrapper cw = CU_TSelectionDialog.ChooseCustomer(mw);
            if ( cw != null ) {
               OptionsModel model = (OptionsModel) getModel();
               model.setOption( sCFields[ sCFId ], cw.getId() );
               model.setOption( sCFields[ sCFName ], cw.getName() );
               model.setOption( sCFields[ sCFDesc ], cw.getDescription() );
               // All customer fields are refreshed, because the options were set on the model
               // directly rather than through the fields.
               for ( int i = 0; i < iCusFields.length; i++ ) {
                  iCusFields[ i ].update();
               }
            }
         }
      }
   }

  /**
   * Lets the user read ink data from an XML element chosen by name or by XPath, and map each ink
   * column to an XML element name. The card keys "NAME" and "XPATH" match the radio group keys,
   * and updateEnabledState shows the card for the selected mode.
   */
  private static class XmlInksPanel extends BG_TPageBox {
    private TGF_TAbstractOptionsModel iModel;

    private CardLayout iXMLElementCardLayout;
    private JPanel iXMLElementPanel;
    private TGC_TCheckBox iLoadInkInformationFromXML;
    private TGC_TRadioGroup2 iXMLElementRadioGroup;
    private JRadioButton iUseXMLElementName;
    private JRadioButton iUseXMLElementXPathQuery;
    private JLabel iXMLElementNameLabel;
    private JLabel iXMLElementXPathQueryLabel;
    private TGC_TTextField iXMLElementName;
    private TGC_TTextField iXMLElementXPathQuery;
    private BG_TInfoTextArea iXMLElementInfo;
    private BG_TInfoTextArea iXMLElementNameInfo;
    private BG_TInfoTextArea iXMLElementXPathQueryInfo;
    private BG_TInfoTextArea iInkParametersInfo;
    private InkParametersPanel iInkParametersPanel;

    public XmlInksPanel(TGF_TAbstractOptionsModel pModel) {
      // Initialize model reference
      iModel = pModel;

      // Create option panel from xml element
      iLoadInkInformationFromXML = new TGC_TCheckBox(pModel, Loc.translate("jc.cap.inksfrxml"), OptionsModel.sOptionInkFromXML);
      iLoadInkInformationFromXML.setAllowPublicParameterSupport(false);

      Object[] keys = new Object[] { "NAME", "XPATH" };
      String[] labels = new String[] {Loc.translate("jc.inks.usexmlelementname"), Loc.translate("jc.inks.usexpathquery")};

      iXMLElementRadioGroup = new TGC_TRadioGroup2(pModel, OptionsModel.sOptionInkXMLEl, keys, labels);
      iXMLElementRadioGroup.setAllowPublicParameterSupport(false);
      iUseXMLElementName = iXMLElementRadioGroup.GetRadioButtons()[0];
      iUseXMLElementXPathQuery = iXMLElementRadioGroup.GetRadioButtons()[1];
      // The radio buttons and the card panel share a 27 pixel left indent, so they line up below
      // the checkbox.
      iUseXMLElementName.setBorder(new EmptyBorder(0, 27, 0, 0));
      iUseXMLElementXPathQuery.setBorder(new EmptyBorder(0, 27, 0, 0));
      iXMLElementNameLabel = new JLabel(Loc.translate("jc.inks.xmlelementname"));
      iXMLElementXPathQueryLabel = new JLabel(Loc.translate("jc.inks.xpathquery"));

      iXMLElementName = new TGC_TTextField(pModel, OptionsModel.sOptionInkXMLElNam);
      iXMLElementName.setAllowPublicParameterSupport(false);
      iXMLElementXPathQuery = new TGC_TTextField(pModel, OptionsModel.sOptionInkXMLElXPath);
      iXMLElementXPathQuery.setAllowPublicParameterSupport(false);

      JButton button = new JButton(new EditXPathAction());
      button.setUI(new BG_TTextFieldButtonUI());

      // The XPath field is wrapped in a pane with an Edit button that opens the XPath generator.
      BG_TTextFieldPane scrollpane = new BG_TTextFieldPane(iXMLElementXPathQuery);
      scrollpane.addButton(button);

      iXMLElementInfo = new BG_TInfoTextArea(Loc.translate("jc.inks.xmlelement.info"));
      iXMLElementInfo.setBorder(new EmptyBorder(0, 5, 0, 5));

      iXMLElementNameInfo = new BG_TInfoTextArea(Loc.translate("jc.inks.xmlelementname.info"));
      iXMLElementNameInfo.setBorder(new EmptyBorder(0, 5, 0, 5));
      iXMLElementXPathQueryInfo = new BG_TInfoTextArea(Loc.translate("jc.inks.xmlelementxpathquery.info"));
      iXMLElementXPathQueryInfo.setBorder(new EmptyBorder(0, 5, 0, 5));

      JPanel fromxmlpanel = new JPanel();
      fromxmlpanel.setOpaque(false);
      fromxmlpanel.setLayout(new BoxLayout(fromxmlpanel, BoxLayout.Y_AXIS));
      fromxmlpanel.add(iLoadInkInformationFromXML);
      fromxmlpanel.add(Box.createVerticalStrut(5));
      fromxmlpanel.add(iUseXMLElementName);
      fromxmlpanel.add(Box.createVerticalStrut(7));
      fromxmlpanel.add(iUseXMLElementXPathQuery);

      GridBagConstraints gbc1 = new GridBagConstraints();
      gbc1.anchor = GridBagConstraints.LINE_START;
      gbc1.insets.top = 5;
      GridBagConstraints gbc2 = new GridBagConstraints();
      gbc2.anchor = GridBagConstraints.LINE_START;
      gbc2.gridwidth = GridBagConstraints.REMAINDER;
      gbc2.insets.top = 5;
      gbc2.insets.left = 5;
      gbc2.weightx = 1;
      gbc2.fill = GridBagConstraints.HORIZONTAL;

      JPanel p1 = new JPanel(new GridBagLayout());
      p1.setOpaque(false);
      p1.add(iXMLElementNameLabel, gbc1);
      p1.add(iXMLElementName, gbc2);
      // Each card is a two column grid: label and field in the first row, then glue and an info
      // text below the field.
      p1.add(Box.createGlue(), gbc1);
      p1.add(iXMLElementNameInfo, gbc2);

      JPanel p2 = new JPanel(new GridBagLayout());
      p2.setOpaque(false);
      p2.add(iXMLElementXPathQueryLabel, gbc1);
      p2.add(scrollpane, gbc2);
      p2.add(Box.createGlue(), gbc1);
      p2.add(iXMLElementXPathQueryInfo, gbc2);
      // Both cards get a strut in the label column as wide as the wider label, so the fields start
      // at the same position in either card. Labels 90 and 120 pixels wide give both cards a 120
      // pixel strut.
      int max = getMaximumComponentWidth(iXMLElementNameLabel, iXMLElementXPathQueryLabel);
      p1.add(Box.createHorizontalStrut(max), gbc1);
      p2.add(Box.createHorizontalStrut(max), gbc1);

      JPanel c1 = new JPanel(new BorderLayout());
      c1.setOpaque(false);
      c1.add(p1, BorderLayout.PAGE_START);

      JPanel c2 = new JPanel(new BorderLayout());
      c2.setOpaque(false);
      c2.add(p2, BorderLayout.PAGE_START);

      iXMLElementCardLayout = new CardLayout();
      iXMLElementPanel = new JPanel(iXMLElementCardLayout);
      iXMLElementPanel.setOpaque(false);

      iXMLElementPanel.setBorder(new EmptyBorder(0, 27, 0, 0));

      iXMLElementPanel.add(c1, "NAME");
      iXMLElementPanel.add(c2, "XPATH");

      iInkParametersInfo = new BG_TInfoTextArea(Loc.translate("jc.inks.inkparams.parameters.info"));
      iInkParametersPanel = new InkParametersPanel();

      BG_TPageBox configurationBox = new BG_TPageBox(8);
      configurationBox.add(fromxmlpanel, "Horizontal");
      configurationBox.add(iXMLElementPanel, "Vertical");

      BG_TPageBox infoBox = new BG_TPageBox(5);
      infoBox.add(iInkParametersInfo, "Horizontal");
      infoBox.add(iInkParametersPanel, "Vertical");

      setOpaque(false);
      setBorder(BG_TBorderFactory.createDefaultTabBorder());

      setGap(15);
      // Add components into inks page box
      add(configurationBox, "Horizontal");
      add(infoBox, "Vertical");
    }

    /**
     * Refreshes the bound widgets and rebuilds the ink parameter list from the model on each call.
     * Each entry's option key is the ink map prefix plus an ink column name, and
     * OptionsModel.getOption defaults that key to the column name itself.
     */
    public void update() {
      iLoadInkInformationFromXML.update();
      iXMLElementRadioGroup.update();
      iXMLElementName.update();
      iXMLElementXPathQuery.update();

      // Create ink parameters table
      ArrayList inkParameters = new ArrayList();
      inkParameters.add(createInkParameter(OptionsModel.sOptionInkMapEntry + J_IIF.sInkCols[3], Loc.translate("jc.inks.inkparam.inkname")));
      inkParameters.add(createInkParameter(OptionsModel.sOptionInkMapEntry + J_IIF.sInkCols[4], Loc.translate("jc.inks.inkparam.inktype")));
      inkParameters.add(createInkParameter(OptionsModel.sOptionInkMapEntry + J_IIF.sInkCols[5], Loc.translate("jc.inks.inkparam.inkbook")));
      inkParameters.add(createInkParameter(OptionsModel.sOptionInkMapEntry + J_IIF.sInkCols[12], Loc.translate("jc.inks.inkparam.angle")));
      inkParameters.add(createInkParameter(OptionsModel.sOptionInkMapEntry + J_IIF.sInkCols[13], Loc.translate("jc.inks.inkparam.ruling")));
      inkParameters.add(createInkParameter(OptionsModel.sOptionInkMapEntry + J_IIF.sInkCols[11], Loc.translate("jc.inks.inkparam.dotshape")));
      inkParameters.add(createInkParameter(OptionsModel.sOptionInkMapEntry + J_IIF.sInkCols[14], Loc.translate("jc.inks.inkparam.printingmethod")));

      iInkParametersPanel.setInkParameters(inkParameters);
      updateEnabledState();
    }

    /**
     * With XML off, every control below the checkbox is disabled. With it on, the radios, the
     * parameter info and the parameter table are enabled, and only the label, field and info text
     * of the selected mode.
     */
    public void updateEnabledState() {
      OptionsModel model = (OptionsModel) iModel;
      boolean fromxml = model.isInkFromXML();
      if (fromxml) {
        iUseXMLElementName.setEnabled(true);
        iUseXMLElementXPathQuery.setEnabled(true);
        if (model.isInkFromXMLElByNam()) {
          iXMLElementCardLayout.show(iXMLElementPanel, "NAME");
        } else {
          iXMLElementCardLayout.show(iXMLElementPanel, "XPATH");
        }
        iXMLElementNameLabel.setEnabled(model.isInkFromXMLElByNam());
        iXMLElementXPathQueryLabel.setEnabled(!model.isInkFromXMLElByNam());
        iXMLElementName.setEnabled(model.isInkFromXMLElByNam());
        iXMLElementXPathQuery.setEnabled(!model.isInkFromXMLElByNam());
        iXMLElementNameInfo.setEnabled(model.isInkFromXMLElByNam());
        iXMLElementXPathQueryInfo.setEnabled(!model.isInkFromXMLElByNam());
        iInkParametersInfo.setEnabled(true);
        iInkParametersPanel.setEnabled(true);
      } else {
        iUseXMLElementName.setEnabled(false);
        iUseXMLElementXPathQuery.setEnabled(false);
        iXMLElementNameLabel.setEnabled(false);
        iXMLElementXPathQueryLabel.setEnabled(false);
        iXMLElementName.setEnabled(false);
        iXMLElementXPathQuery.setEnabled(false);
        iXMLElementNameInfo.setEnabled(false);
        iXMLElementXPathQueryInfo.setEnabled(false);
        iInkParametersInfo.setEnabled(false);
        iInkParametersPanel.setEnabled(false);
      }
    }

    /**
     * Reads the current XML element name for the option key into a new InkParameter.
     */
    private InkParameter createInkParameter(String pOptionName, String pParameterName) {
      String xmlElement = (String)iModel.getOption(pOptionName);
      return new InkParameter(pParameterName, xmlElement, pOptionName);
    }

    /**
     * Returns the largest preferred width, or 0 when no component is given.
     */
    private int getMaximumComponentWidth(JComponent ... pComponents) {
      int width = 0;
      for (int i = 0; i < pComponents.length; i++) {
        int w = pComponents[i].getPreferredSize().width;
        if (w > width) {
          width = w;
        }
      }
      return width;
    }

    /**
     * Opens the XPath generator on the current query and an example XML document. On YES the new
     * query is stored in the model and the field is refreshed.
     */
    private class EditXPathAction extends AbstractAction {

      private String iExampleXML;

      public EditXPathAction() {
        putValue(NAME, Loc.translate("applications.caption.EDIT"));
      }

      public void actionPerformed(ActionEvent pEvent) {
        Window parent = SwingUtilities.getWindowAncestor(XmlInksPanel.this);

        String xpath = iXMLElementXPathQuery.getText();
        String xml = iExampleXML;
        if (xml == null) {
          xml = getExampleXML();
        }

        BG_TXPathGeneratorDialog dialog = new BG_TXPathGeneratorDialog(parent);
        dialog.setTitle(Loc.translate("jc.inks.editexpathquery"));
        dialog.setXML(xml);
        dialog.setXPath(xpath);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);

        if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
          iModel.setOption(iXMLElementXPathQuery.getOptionName(), dialog.getXPath());
          iXMLElementXPathQuery.update();
        }

        // The dialog's XML is kept for the next opening even after a cancel, so the input file is
        // read only while nothing is cached.
        iExampleXML = dialog.getXML();
      }

      /**
       * Reads the first chain input as text to use as the example. A file whose reported size is
       * over 300 * 1024 = 307200 is refused with a message, as is a read failure, and both return
       * null.
       */
      private String getExampleXML() {
        BG_TURL url = getInputFile();
        if (url == null) {
          return null;
        }

        try {
          double size = Finder.getFileServer().GetFileInfo(url).GetSize();
          if (size > 300 * 1024) {
            Msg.err(XmlInksPanel.this,
                Loc.translate("xml.message.loadfile", url.FileName()),
                Loc.translate("xml.info.filetoobig", 300));
            return null;
          }
          else {
            return NTF_TTextFileReader.readTextFile(Finder.getHost(), url);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          Msg.err(XmlInksPanel.this,
              Loc.translate("xml.message.loadfile", url.FileName()),
              Loc.translate("xml.info.copycontents"));
          return null;
        }
      }

      /**
       * Returns null when the model has no chain inputs.
       */
      private BG_TURL getInputFile() {
        BG_TFileInfo[] inputs = iModel.getChainInputs();
        if (inputs == null || inputs.length == 0) {
          return null;
        }
        return inputs[0].GetURL();
      }
    }

    /**
     * Immutable pairing of a display name, the XML element name mapped to it, and the option key
     * it is stored under; edits create a new instance through deriveParameter. It does not
     * override equals, so list lookups match by identity.
     */
    private static class InkParameter {

      private String iName;
      private String iXMLElementName;
      private String iOptionName;

      public InkParameter(String pName, String pXMLElementName, String pOptionName) {
        iName = pName;
        iXMLElementName = pXMLElementName;
        iOptionName = pOptionName;
      }

      public String getName() {
        return iName;
      }

      public String getXMLElementName() {
        return iXMLElementName;
      }

      public String getOptionName() {
        return iOptionName;
      }

      public String toString() {
        return iName + "=" + iXMLElementName;
      }

      public InkParameter deriveParameter(String pXMLElementName) {
        return new InkParameter(iName, pXMLElementName, iOptionName);
      }
    }

    /**
     * Table of ink parameters with an Edit button. Editing a parameter stores its XML element name
     * in the model under its option key and replaces the list entry. The table model reads
     * iParameters live.
     */
    private class InkParametersPanel extends BG_TPageBox {

      private List<InkParameter> iParameters = new ArrayList<InkParameter>();
      private ParametersListTableModel iParametersListTableModel;
      private ParametersListTable iParametersListTable;

      private BG_TAddRemovePane iAddRemovePane;

      private ListSelectionHandler iListSelectionHandler = new ListSelectionHandler();
      private ListDoubleClickHandler iListDoubleClickHandler = new ListDoubleClickHandler();

      public InkParametersPanel() {
        iParametersListTableModel = new ParametersListTableModel();
        iParametersListTable = new ParametersListTable(iParametersListTableModel);

        BG_TScrollPane tableScrollPane = new BG_TScrollPane(iParametersListTable);
        if (BG_TSystem.MAC_OS_X) // use a resize gripper in the lower right corner
        {
          tableScrollPane.setLowerRightCornerPolicy(1);
          tableScrollPane.setCorner("LOWER_RIGHT_CORNER", new BG_TResizeGripper());
        }

        iAddRemovePane = new BG_TAddRemovePane(tableScrollPane);
        iAddRemovePane.getEditButton().setVisible(true);
        iAddRemovePane.getEditButton().setEnabled(false);
        iAddRemovePane.getEditButton().addActionListener(new EditParameterHandler());
        add(iAddRemovePane, "Vertical");

        refresh();
      }

      public void setInkParameters(List<InkParameter> pParameters) {
        iParameters = pParameters;
        refresh();
      }

      /**
       * Also recomputes the Edit button, which needs both the panel enabled and exactly one row
       * selected.
       */
      public void setEnabled(boolean pEnabled) {
        super.setEnabled(pEnabled);
        iParametersListTable.setEnabled(pEnabled);
        updateEnabledState(pEnabled);
      }

      private void refresh() {
        // Update list model without triggering listeners
        iParametersListTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
        iParametersListTable.removeMouseListener(iListDoubleClickHandler);
        {
          iParametersListTableModel.fireTableDataChanged();
        }
        iParametersListTable.addMouseListener(iListDoubleClickHandler);
        iParametersListTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
      }

      /**
       * Edit is enabled only when pEnabled is true and exactly one row is selected. Single
       * selection mode keeps the count at 0 or 1.
       */
      private void updateEnabledState(boolean pEnabled) {
        int cnt = iParametersListTable.getSelectedRowCount();
        boolean selected = (cnt == 1);
        iAddRemovePane.getEditButton().setEnabled(pEnabled && selected);
      }

      /**
       * Maps the model row to a view row before selecting it. A negative result, such as for a
       * parameter not in the list, selects nothing.
       */
      private void setSelectedParameter(InkParameter pParameter) {
        int modelIndex = iParametersListTableModel.getRowIndexOf(pParameter);
        int viewIndex = iParametersListTable.convertToView(modelIndex);
        if (viewIndex >= 0) {
          iParametersListTable.getSelectionModel().setSelectionInterval(viewIndex, viewIndex);
        }
      }

      /**
       * Returns null when no row is selected.
       */
      private InkParameter getSelectedParameter() {
        InkParameter parameter = null;
        int viewRow = iParametersListTable.getSelectedRow();
        if (viewRow >= 0) {
          int modelRow = iParametersListTable.convertToModel(viewRow);
          parameter = (InkParameter) iParametersListTableModel.getValueAt(modelRow, 0);
        }
        return parameter;
      }

      /**
       * The table model exposes one column holding the whole InkParameter. The two view columns
       * each render that object through a formatter, one for the name and one for the XML element
       * name, and sorting is off on both.
       */
      private class ParametersListTable extends BG_TListTable<InkParameter> {

        private static final int PREFERRED_TABLE_WIDTH = 300;
        private static final int PREFERRED_NUMBER_OF_ROWS = 7;

        private static final int NAME_COLUMN = 0;
        private static final int XML_ELEMENT_NAME_COLUMN = 1;

        private static final int COLUMN_COUNT = 2;

        public ParametersListTable(TableModel pModel) {
          super(pModel);

          setColumnCount(COLUMN_COUNT);
          setSortable(NAME_COLUMN, false);
          setSortable(XML_ELEMENT_NAME_COLUMN, false);
          setBorder(new EmptyBorder(0, 0, 0, 0));
          setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

          ParameterNameFormatter parameterFormatter = new ParameterNameFormatter();
          setColumn(NAME_COLUMN, Loc.translate("jc.inks.inkparams.inkparameter"), new BG_TTextTableRenderer(parameterFormatter), 80);
          setComparator(NAME_COLUMN, new BG_TTextComparator(parameterFormatter));
          setMatcher(NAME_COLUMN, new BG_TMatcher(parameterFormatter));

          ParameterXMLElementNameFormatter xmlElementFormatter = new ParameterXMLElementNameFormatter();
          setColumn(XML_ELEMENT_NAME_COLUMN, Loc.translate("jc.inks.inkparams.xmlelementname"), new BG_TTextTableRenderer(xmlElementFormatter), 80);

          // The viewport is 300 pixels wide and seven rows high.
          setPreferredScrollableViewportSize(new Dimension(PREFERRED_TABLE_WIDTH, PREFERRED_NUMBER_OF_ROWS * getRowHeight()));
        }

        /**
         * A positive width sets the preferred width. Zero or less fixes the maximum width at the
         * current preferred width.
         */
        private void setColumn(int pIndex, String pHeader, BG_TDefaultTableCellRenderer pCellRenderer, int pPreferredWidth) {
          TableColumn column = getColumnModel().getColumn(pIndex);
          column.setCellRenderer(pCellRenderer);
          column.setHeaderValue(pHeader);
          if (pPreferredWidth > 0) {
            column.setPreferredWidth(pPreferredWidth);
          }
          else {
            column.setMaxWidth(column.getPreferredWidth());
          }
        }

        private class ParameterNameFormatter implements BG_IFormatter<InkParameter> {
          public String getString(InkParameter pEntry) {
            return pEntry.getName();
          }
        }

        private class ParameterXMLElementNameFormatter implements BG_IFormatter<InkParameter> {
          public String getString(InkParameter pEntry) {
            return pEntry.getXMLElementName();
          }
        }
      }

      /**
       * Reads iParameters live, so after the list is replaced, refresh() must fire a data change.
       */
      private class ParametersListTableModel extends AbstractTableModel {
        public int getRowCount() {
          return iParameters.size();
        }

        public int getColumnCount() {
          return 1;
        }

        public Object getValueAt(int pRowIndex, int pColumnIndex) {
          return iParameters.get(pRowIndex);
        }

        public int getRowIndexOf(Object pRow) {
          return iParameters.indexOf(pRow);
        }
      }

      private class ListSelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent pEvent) {
          // The selection listener is detached during refresh(), so it runs only for changes made
          // by the user or by setSelectedParameter.
          updateEnabledState(true);
        }
      }

      /**
       * A left double click acts as the Edit button, but only while that button is enabled.
       */
      private class ListDoubleClickHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent pEvent) {
          int button = pEvent.getButton();
          int clicks = pEvent.getClickCount();
          if (button == MouseEvent.BUTTON1 && clicks == 2 && iAddRemovePane.getEditButton().isEnabled()) {
            iAddRemovePane.getEditButton().doClick();
          }
        }
      }

      /**
       * Replaces the selected parameter in the list with the edited copy at the same index, stores
       * its XML element name under its option key, refreshes the table and reselects the new
       * entry. A cancelled dialog changes nothing.
       */
      private class EditParameterHandler implements ActionListener {

        public void actionPerformed(ActionEvent pEvent) {
          if (iParametersListTable.getSelectedRows().length != 1) {
            return;
          }

          InkParameter originalParameter = getSelectedParameter();
          Window parent = SwingUtilities.getWindowAncestor(InkParametersPanel.this);
          InkParameter parameter = InkParameterEditDialog.editParameter(parent, originalParameter);
          if (parameter != null) {
            int index = iParameters.indexOf(originalParameter);
            iParameters.set(index, parameter);

            // Store ink parameter setting in model
            iModel.setOption(parameter.getOptionName(), parameter.getXMLElementName());

            refresh();
            setSelectedParameter(parameter);
          }
        }
      }
    }

    /**
     * Two field dialog: the first field shows the parameter name read only, and the second holds
     * the XML element name. Confirming derives a new parameter with the typed name.
     */
    private static class InkParameterEditDialog extends BG_TMultipleTextFieldsDialog {

      private InkParameter iOriginalParameter;
      private InkParameter iParameter;

      public static InkParameter editParameter(Window pParent, InkParameter pParameter) {
        InkParameterEditDialog dialog = new InkParameterEditDialog(pParent, pParameter);
        dialog.setVisible(true);
        // Only YES returns the derived parameter; any other way of closing returns null.
        if (dialog.getOption().equals(BG_TOptionPane.Option.YES)) {
          return dialog.getParameter();
        }
        return null;
      }

      public InkParameter getParameter() {
        return iParameter;
      }

      public void yes() {
        String xmlElement = getValue(1);
        iParameter = iOriginalParameter.deriveParameter(xmlElement);

        super.yes();
      }

      private InkParameterEditDialog(Window pParent, InkParameter pParameter) {
        super(pParent, getTitle(pParameter), getLabels(), getDefaultValues(pParameter));
        iOriginalParameter = pParameter;
        getTextField(0).setEnabled(false);
      }

      private static String getTitle(InkParameter pParameter) {
        return pParameter.getName();
      }

      private static String[] getLabels() {
        String[] names = new String[2];
        names[0] = Loc.translate("jc.inks.inkparams.edit.inkparameter");
        names[1] = Loc.translate("jc.inks.inkparams.edit.xmlelementname");
        return names;
      }

      /**
       * Returns null defaults when no parameter is given.
       */
      private static String[] getDefaultValues(InkParameter pParameter) {
        String[] values = null;
        if (pParameter != null) {
          values = new String[2];
          values[0] = pParameter.getName();
          values[1] = pParameter.getXMLElementName();
        }
        return values;
      }
    }
  }

  /**
   * Three checkbox and workflow selector pairs, bound to the next, next2 and nextonerr options.
   * Each selector's container stays locked until its checkbox option is Boolean.TRUE.
   */
  private static class AdvancedPanel extends JPanel
  {

    private TGC_TParameterManager iParameterManager;
    private TGC_TCheckBox iLaunchWorkflow1;
    private WorkflowSelector iWorkflow1;
    private TGC_TCheckBox iLaunchWorkflow2;
    private WorkflowSelector iWorkflow2;
    private TGC_TCheckBox iLaunchWorkflow3;
    private WorkflowSelector iWorkflow3;

    public AdvancedPanel(TGF_TAbstractOptionsModel pModel)
    {
      // Create headerpanel
      JPanel headerPanel = new JPanel();
      headerPanel.setOpaque(false);
      headerPanel.setLayout(new BG_TPackedBorderLayout(false, true));
      headerPanel.add(new JLabel(Loc.translate("jc.cap.launchworkflow")), BorderLayout.LINE_START);

      // Create option panels
      iLaunchWorkflow1 = new TGC_TCheckBox(pModel, Loc.translate("jc.cap.launchworkflow.newjobcreated"), OptionsModel.sOptionNextEnabled);
      iLaunchWorkflow1.setAllowPublicParameterSupport(false);
      iWorkflow1 = new WorkflowSelector(pModel, OptionsModel.sOptionNextTicket, pModel.GetProxyProvider(), pModel.GetJobFolder());

      iLaunchWorkflow2 = new TGC_TCheckBox(pModel, Loc.translate("jc.cap.launchworkflow.jobupdated"), OptionsModel.sOptionNext2Enabled);
      iLaunchWorkflow2.setAllowPublicParameterSupport(false);
      iWorkflow2 = new WorkflowSelector(pModel, OptionsModel.sOptionNext2Ticket, pModel.GetProxyProvider(), pModel.GetJobFolder());

      iLaunchWorkflow3 = new TGC_TCheckBox(pModel, Loc.translate("jc.cap.launchworkflow.taskfailed"), OptionsModel.sOptionNextOnErrorEnabled);
      iLaunchWorkflow3.setAllowPublicParameterSupport(false);
      iWorkflow3 = new WorkflowSelector(pModel, OptionsModel.sOptionNextOnErrorTicket, pModel.GetProxyProvider(), pModel.GetJobFolder());

      TGC_TParameterGroup workflowGroup = new TGC_TParameterGroup(true);
      TGC_TParameterContainer workflowContainer1 = new TGC_TParameterContainer(workflowGroup, iWorkflow1, null, true);
      // The extra 23 pixel left border indents each selector below its checkbox.
      workflowContainer1.setBorder(new CompoundBorder(new EmptyBorder(0, 23, 0, 0), workflowContainer1.getBorder()));

      TGC_TParameterContainer workflowContainer2 = new TGC_TParameterContainer(workflowGroup, iWorkflow2, null, true);
      workflowContainer2.setBorder(new CompoundBorder(new EmptyBorder(0, 23, 0, 0), workflowContainer2.getBorder()));

      TGC_TParameterContainer workflowContainer3 = new TGC_TParameterContainer(workflowGroup, iWorkflow3, null, true);
      workflowContainer3.setBorder(new CompoundBorder(new EmptyBorder(0, 23, 0, 0), workflowContainer3.getBorder()));

      BG_TInfoTextArea info = new BG_TInfoTextArea(Loc.translate("jc.info.launchworkflow", Loc.translate("tasks.jobcreation")));

      // Create main panel
      JPanel contentPanel = new JPanel();
      contentPanel.setOpaque(false);
      contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
      contentPanel.add(headerPanel);
      contentPanel.add(Box.createVerticalStrut(8));
      contentPanel.add(new TGC_TParameterContainer(workflowGroup, iLaunchWorkflow1, "  "));
      contentPanel.add(workflowContainer1);
      contentPanel.add(new TGC_TParameterContainer(workflowGroup, iLaunchWorkflow2));
      contentPanel.add(workflowContainer2);
      contentPanel.add(new TGC_TParameterContainer(workflowGroup, iLaunchWorkflow3));
      contentPanel.add(workflowContainer3);
      contentPanel.add(Box.createVerticalStrut(13));
      contentPanel.add(info);

      setOpaque(false);
      setBorder(BG_TBorderFactory.createDefaultTabBorder());
      setLayout(new BorderLayout(0, 15));
      add(contentPanel, BorderLayout.BEFORE_FIRST_LINE);

      // Each locker ties one selector container to its enabled option, and update() re-evaluates
      // all three.
      iParameterManager = new TGC_TParameterManager();
      iParameterManager.addLocker(workflowContainer1, new TGC_TParameterUnlocker(pModel, OptionsModel.sOptionNextEnabled, Boolean.TRUE));
      iParameterManager.addLocker(workflowContainer2, new TGC_TParameterUnlocker(pModel, OptionsModel.sOptionNext2Enabled, Boolean.TRUE));
      iParameterManager.addLocker(workflowContainer3, new TGC_TParameterUnlocker(pModel, OptionsModel.sOptionNextOnErrorEnabled, Boolean.TRUE));
      ((TGF_TDefaultOptionsModel) pModel).addOptionChangeListener(new OptionChangeHandler());
    }

    public void update()
    {
      iLaunchWorkflow1.update();
      iWorkflow1.update();
      iLaunchWorkflow2.update();
      iWorkflow2.update();
      iLaunchWorkflow3.update();
      iWorkflow3.update();
      iParameterManager.update();
    }

    /**
     * Any option change re-evaluates all locks, not only changes to the three enabled options.
     */
    private class OptionChangeHandler implements TGF_IOptionChangeListener {
      public void optionChange(TGF_TOptionChangeEvent pEvent) {
        iParameterManager.update();
      }
    }

    /**
     * Read-only text field with a Select button that shows the workflow ticket stored under
     * iOption; a choice is written straight into the model.
     */
    private class WorkflowSelector extends JPanel {

      private final TGF_IOptions iModel;
      private final String iOption;
      private PL_TProxyProvider iProxyProvider;
      private BG_TJFRef iJobFolder;
      private JTextField iWorkflow;
      private BG_TTextFieldPane iWorkflowContainer;

      public WorkflowSelector(TGF_IOptions pModel, String pOption, PL_TProxyProvider pProviders, BG_TJFRef pJobFolder) {
        iModel = pModel;
        iOption = pOption;
        iProxyProvider = pProviders;
        iJobFolder = pJobFolder;

        iWorkflow = new JTextField();
        iWorkflow.setEditable(false);

        JButton button = new JButton(Loc.translate("applications.caption.SELECT"));
        button.setUI(new BG_TTextFieldButtonUI());
        button.addActionListener(new SelectWorkflowHandler());

        iWorkflowContainer = new TextFieldPane(iWorkflow);
        iWorkflowContainer.addButton(button);

        setOpaque(false);
        setBorder(new EmptyBorder(0, 0, 0, 0));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(iWorkflowContainer);
      }

      /**
       * An unset option shows the default ticket "swft/Default". A ticket known to the ticket
       * monitor shows its name in the normal text color; an unknown ticket shows its short name in
       * red.
       */
      public void update() {
        String workflow = (String) iModel.getOption(iOption);
        if (workflow == null) {
          workflow = "swft/Default";
        }

        TGFS_ITicketProxy proxy = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider).getTicketProxy(workflow);
        if (proxy != null) {
          iWorkflow.setText(proxy.getName());
          iWorkflow.setForeground(UIManager.getColor("TextField.foreground"));
        }
        else {
          iWorkflow.setText(TGFS_TTicket.ShortTicketName(workflow));
          iWorkflow.setForeground(Color.RED);
        }
      }

      public void setEnabled(boolean pEnabled)
      {
        super.setEnabled(pEnabled);
        iWorkflowContainer.setEnabled(pEnabled);
      }

      /**
       * Delegates the baseline to the inner pane, so the selector aligns the way its text field
       * does.
       */
      public int getBaseline(int pWidth, int pHeight) {
        return iWorkflowContainer.getBaseline(pWidth, pHeight);
      }

      private class TextFieldPane extends BG_TTextFieldPane {

        public TextFieldPane(JTextComponent pLabel) {
          super(pLabel);
        }

        /**
         * Enables or disables the text field and its button along with the pane.
         */
        public void setEnabled(boolean pEnabled)
        {
          Component[] components = getComponents();
          for(Component component : components)
          {
            component.setEnabled(pEnabled);
          }
          super.setEnabled(pEnabled);
        }
      }

      private class SelectWorkflowHandler implements ActionListener {

        public void actionPerformed(ActionEvent pEvent) {
          Window parent = SwingUtilities.getWindowAncestor(WorkflowSelector.this);
          Vector ticketFileTypes = new Vector();
          ticketFileTypes.add("swft");

          // Lets the user pick only tickets of type "swft" from the job folder. A null result
          // means the pick was cancelled, and the option is left unchanged.
          String selectedSwft = TGFS_TTicketPickDialog.PickTicket(
              parent,
              Loc.translate("upl.point.selectworkflow"),
              iJobFolder,
              null,
              ticketFileTypes,
              true,
              false,
              false, false);

          if (selectedSwft != null) {
            iModel.setOption(iOption, selectedSwft);
            update();
          }
        }

      }
    }
  }

  /**
   * Option store for the panel. It also stores the job folder from the URL panel and the template
   * name from the copy-from panel, and it decides at launch whether inputs are bundled into one
   * ticket. The two T_TName sets are filled when the SWFT model is set.
   */
  private static class OptionsModel extends TGF_TDefaultOptionsModel
      implements PL_TCopyFromPanel.IJobSelectionListener, BG_IBG_TURLChangeListener
  {
    static final String sOptionBundle = "Bundle";
    static final String sOptionIsApplyTempl = "templ.isapply";
    static final String sOptionTemplToUse = "templ.use";
    static final String sOptionTemplCopy = "templ.copy";
    static final String sOptionJobLocation = "job.dir";
    static final String sOptionJobCSR = "job.csr";
    static final String sOptionJobCSRMail = "job.csremail";
    static final String sOptionJPFromXML = "jp.fromxmlel";
    static final String sOptionJPXMLEl = "jp.xmlelby";
    static final String sOptionJPXMLElNam = "jp.xmlelbynam";
    static final String sOptionJPXMLElXPath = "jp.xmlelbyxpath";
    static final String sOptionInkFromXML = "ink.fromxmlel";
    static final String sOptionInkXMLEl = "ink.xmlelby";
    static final String sOptionInkXMLElNam = "ink.xmlelbynam";
    static final String sOptionInkXMLElXPath = "ink.xmlelbyxpath";
    static final String sOptionNextEnabled = "next.enabled";
    static final String sOptionNextTask = "next.task";
    static final String sOptionNextTicket = "next.ticket";
    static final String sOptionNext2Enabled = "next2.enabled";
    static final String sOptionNext2Task = "next2.task";
    static final String sOptionNext2Ticket = "next2.ticket";
    static final String sOptionNextOnErrorEnabled = "nextonerr.enabled";
    static final String sOptionNextOnErrorTicket = "nextonerr.ticket";
    static final String sOptionInkMapEntry = "ink.map.";
    /**
     * Keys for the category fields, one per position in the category list built in createJobTab;
     * seven positions are available.
     */
    static final String[] sOptionCat = {"job.category", "job.category2", "job.category3", "job.category4",
        "job.category5", "job.category6", "job.category7"};

    private T_TName iTemplate1; // template names for the job fields
    private T_TName iTemplate2; // template names for the job folder, including the task template names

    OptionsModel()
    {
      setAllowPublicParameters(true);
      iTemplate1 = new T_TName();
      iTemplate2 = new T_TName();
    }

    /**
     * Rebuilds both template name sets each time a SWFT model is set.
     */
    @Override
    public void setSWFTModel(TGF_TAbstractOptionsModel pModel)
    {
      super.setSWFTModel(pModel);
      buildTemplates();
    }

    public boolean IsOutputSectionDisabled()
    {
      return true;
    }

    T_TName getTName1()
    {
      return iTemplate1;
    }

    T_TName getTName2()
    {
      return iTemplate2;
    }

    /**
     * Any value other than "XPATH", including null, means by name.
     */
    boolean isJPFromXMLElByNam()
    {
      return !"XPATH".equals(getOption(sOptionJPXMLEl));
    }

    boolean isJPFromXML()
    {
      return isOptOn(sOptionJPFromXML);
    }

    boolean isInkFromXMLElByNam()
    {
      return !"XPATH".equals(getOption(sOptionInkXMLEl));
    }

    boolean isInkFromXML()
    {
      return isOptOn(sOptionInkFromXML);
    }

    /**
     * A missing value counts as off.
     */
    private boolean isOptOn(String pOption)
    {
      Boolean b = (Boolean) getOption(pOption);
      return b != null ? b.booleanValue() : false;
    }

    // Ink map entries default to the ink column name itself.
    @Override
    public Object getOption(String pOption)
    {
      Object value = super.getOption(pOption);
      // The default is also stored, so later reads return it directly. For example, reading the
      // unset key "ink.map.X" returns "X" and stores it.
      if (value == null && pOption.startsWith(sOptionInkMapEntry)) {
        value = pOption.substring(sOptionInkMapEntry.length());
        super.setOption(pOption, value);
      }
      return value;
    }

    public void JobSelected(PL_TJobElement pElement)
    {
      if (pElement != null) {
        setOption(sOptionTemplToUse, pElement.GetWrapper().getName());
      }
    }

    /**
     * A URL is stored as "//" + host + "/" + path; host "srv" with path "jobs/a" gives
     * "//srv/jobs/a". Without a URL, the raw spec text is stored.
     */
    public void OutputSpecChanged(BG_TURL pURL, String pSpec)
    {
      if (pURL != null) {
        setOption(sOptionJobLocation, "//" + pURL.GetHost() + "/" + pURL.GetPath());
      }
      else {
        setOption(sOptionJobLocation, pSpec);
      }
    }

    // Bundles all inputs into the given ticket when the bundle option is set; otherwise returns null.
    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] pInputs, AT_TTicket pTicket, TGFS_ITaskLaunchOptionsModel pModel)
    {
      AT_TTicket[] tickets = null;
      Boolean bundle = (Boolean) getOption(sOptionBundle);
      // Bundling needs at least two inputs: with bundling off, or with one input, null is
      // returned. The given ticket's inputs are replaced by the URLs of all inputs, in order.
      if (bundle != null && bundle && pInputs != null && pInputs.length > 1) {
        tickets = new AT_TTicket[1];
        tickets[0] = pTicket;
        Vector inputs = tickets[0].Inputs();
        inputs.removeAllElements();
        inputs.ensureCapacity(pInputs.length + 1);
        for (int i = 0; i < pInputs.length; i++) {
          inputs.addElement(pInputs[i].GetURL());
        }
      }
      return tickets;
    }

    public boolean OKToLaunch() throws Exception
    {
      return true;
    }

    /**
     * The first set gets the global template names except those excluded as product and job, then
     * the user names and the workflow parameters. The second set also adds the jobcreation task
     * template names before the workflow parameters. Any failure is printed, and the sets keep
     * whatever was filled up to that point.
     */
    private void buildTemplates()
    {
      try {
        T_TSmartNameMonitor monitor = getSmartNameMonitor();
        CFS_TProxy proxy = GetProxyProvider().GetConfigServerProxy();
        String server = proxy.GetServerTreeName().toLowerCase();
        String taskName = "jobcreation";
        String excluded = "product,job";
        T_TNameUtilities.addAllExcluding(iTemplate1, monitor, proxy, server, "TemplateNames", "global", null, excluded);
        T_TNameUtilities.addAll(iTemplate1, monitor, proxy, server, "TemplateNames", "user", null);
        ExtendTNameWithWorkflowParams(iTemplate1);
        T_TNameUtilities.addAllExcluding(iTemplate2, monitor, proxy, server, "TemplateNames", "global", null, excluded);
        T_TNameUtilities.addAll(iTemplate2, monitor, proxy, server, "TemplateNames", "user", null);
        T_TNameUtilities.addAll(iTemplate2, monitor, proxy, server, "TaskTemplateNames", taskName, null);
        ExtendTNameWithWorkflowParams(iTemplate2);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
