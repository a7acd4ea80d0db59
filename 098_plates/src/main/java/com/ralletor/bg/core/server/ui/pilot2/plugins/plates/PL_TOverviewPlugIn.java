/*
 * Provides the plate-separations overview plug-in: a searchable table of plates above a details
 * pane, with a second card that shows the plates of one job in an embedded job plates plug-in. The
 * constructor creates the actions and the whole widget tree; init must then run to bind the table
 * to the host, the viewer handler and the frame context's events. Search input leaves the scope
 * bar as a predicate and goes into a filter-set queue, whose change event pushes the scope bar's
 * predicate into the table. Table selection decides which actions are enabled and what the details
 * pane shows, and table, selection and job-plates status events all recompute the status line. A
 * job that cannot be opened in the frame is shown instead in the panel's own job card, under a
 * banner with a back button.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TFactory;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TQueue;
import com.ralletor.bg.core.server.ui.filter.filtermanager.FM_TDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFilteredTextField;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TRepainter;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterManagerDialog;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TNoPreviewIcon;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PL_TOverviewPlugIn
	extends PL_IPlugin
{
	//---[ Action keys ]----------------------------------------------------------------------------
	private static final String sAcOpenJob2 ="123";
	/**
	 * Commands compared in TAction.actionPerformed; the other commands there are plain literals
	 * passed in createActions.
	 */
	private static final String sAcGoToFold ="gtf";
	private static final String sAcGoToWF ="gtwf";
	private static final String sAcGoToPlate ="gtpl";
	private static final String sAcDefFilters ="dfpf";
	/**
	 * Command of the dedicated-menu entry that opens the filter manager dialog.
	 */
	private static final String sAcDefFilters2 ="dfpf2";
	
	//---[ Constants ]------------------------------------------------------------------------------
	private static final PL_TNoPreviewIcon sNoPreview =new PL_TNoPreviewIcon(Loc.translate("pilot2.nopreview"));
	/**
	 * Keys under which GetUserPreferences stores the overview table's and the job plates plug-in's
	 * preferences; SetUserPreferences reads the same keys back, so renaming one loses saved
	 * settings.
	 */
	private static final String sTablePrefs ="TablePrefs";
	private static final String sJobOfflTablePrefs ="JobOfflTablePrefs";

	/**
	 * Chooses the go-to-plate dialog: 1 gives the plain text dialog, any other value the
	 * table-based TGoToPlateDialog2. The static block overwrites it from the 'fph.gtp' setting,
	 * which defaults to 2.
	 */
	private static int sGTPMode =2;

	static {
	  Loc.addDatabase("imgset");  // for additional translations
	  
    sGTPMode=BGUtilities.GetInteger("fph.gtp",2);
	}

  //---[ Instance variables ]---------------------------------------------------------------------
	private TEvHandler iEvHandler;
	/**
	 * Set only when init receives a PL_TFrameContext. Registration, the filter providers and every
	 * action handler reach the frame through this field, and destroy clears it.
	 */
	private PL_TFrameContext iContext;
	private JPanel iContent;
	/**
	 * Built on the first GetDedicatedMenu call and reused after that.
	 */
	private JMenu iDedicatedMenu;
  
  //---[ Actions ]--------------------------------------------------------------------------------  
  private TAction iAcColumns;
  private TAction iAcOpenPlatesPerJob;
	private TAction iAcViewer;
	private TAction iAcPropJob;
	private TAction iAcDelete;
	private TAction iAcGoToFold;
	private TAction iAcGoToWF;
	/**
	 * Both actions share one command. iAcGoToPlate is the icon-only toolbar button with a tooltip
	 * and iAcGoToPlateM the labelled menu entry, so both end in the same branch of
	 * actionPerformed.
	 */
	private TAction iAcGoToPlate,iAcGoToPlateM;
	private TAction iAcDefFilters2;
  
	//---[ Event handlers ]-------------------------------------------------------------------------
	private ML iML;
	/**
	 * Listener objects are kept in fields so that destroy can detach exactly the instances it
	 * added.
	 */
	private LSL iLSL;
	private TableModelHandler iTableModelHandler;
	private JobSeparationStatusHandler iJobSeparationStatusHandler;
	
	//---[ GUI ]------------------------------------------------------------------------------------
	private PL_TPlateSepsTable iPlateSepsTable;
	private TDetailsContainer iDetailsContainer;
	private JSplitPane iSplit;
	/**
	 * Switches between the table panel and the job separations panel. Its active flag decides
	 * whether updateStatus and the columns action address the table or the job plates plug-in.
	 */
	private TCardContainer iCardContainer;
	/**
	 * Banner above the split. It is visible only while the job card is shown.
	 */
	private TJobOfflinePanel iJobOfflinePanel;
	private TJobSeparationsPanel iJobSeparationsPanel;
	private BG_TSearchField iSearchField;
	private PL_TScopeBar iScopeBar;
	/**
	 * Created in init from the table's filter factory. It turns predicates from the scope bar into
	 * filter sets and announces them as 'filterSet' changes.
	 */
	private FF_TQueue iFilterSetQueue;

	//---[ Constructor ]----------------------------------------------------------------------------
	public PL_TOverviewPlugIn()
	{
		createActions();
		// Builds the complete widget tree. init still has to run before the table is bound to a
		// host or filtering works.
		iContent =BuildMainPanel();
	}

	//---[ Methods ]--------------------------------------------------------------------------------
	public void init(PL_IFrameContext inContext)
	{
    // Only a PL_TFrameContext is kept. AddListener, the filter provider, getPLProxy and the action
    // handlers below all go through iContext.
    if(inContext instanceof PL_TFrameContext) iContext=(PL_TFrameContext)inContext;
    
    // The queue needs the table's filter factory, so it can only be built after BuildMainPanel has
    // created the table.
    iFilterSetQueue =new FF_TQueue(iPlateSepsTable.getFilterFactory());
		iFilterSetQueue.addPropertyChangeListener("filterSet",new FilterSetChangeHandler());

    iPlateSepsTable.setHost(inContext.GetProxyProvider().GetHost());
    iPlateSepsTable.setViewerHandler(inContext.GetViewerHandler());
    
    // The selector registers the handler for events whose Type is PlPlugIn; HandleEBEvent checks
    // the same value again before forwarding.
    Hashtable t =new Hashtable(2);
    t.put("Type","PlPlugIn");
    iEvHandler =new TEvHandler(t);
    try 
    {
    	// A failed registration is printed and init continues, so the panel still opens without
    	// live plate events.
    	iContext.AddListener(iEvHandler);
    }
    catch(Exception ex)
    {
    	ex.printStackTrace();
    }
    
    // Null counts as an empty selection: the selection-dependent actions start disabled and the
    // details pane shows its empty card.
    WhenPlatesSelected(null);
    
    // This provider backs the scope bar; the filter manager dialog later builds a separate one of
    // its own.
    PL_TOverviewFilterProvider filterProvider =new PL_TOverviewFilterProvider();
    filterProvider.init(iContext);
		iScopeBar.setFilterProvider(filterProvider);
    
    // The embedded job plates plug-in gets the same context, so its card works once a job is
    // recalled.
    iJobSeparationsPanel.getJobPlatesPlugIn().init(inContext);
	}

	//---[ show ]-----------------------------------------------------------------------------------
	public void show()
	{
		// show and hide only toggle the overview table. The embedded job plates plug-in is shown
		// and hidden by TJobSeparationsPanel.Recall.
		iPlateSepsTable.Activate(true);
	}

	//---[ hide ]-----------------------------------------------------------------------------------
	public void hide()
	{
		iPlateSepsTable.DeActivate();
	}

	//---[ destroy ]--------------------------------------------------------------------------------
	public void destroy()
	{
    // Release the plates table and its listeners
    try{
  	  // The handler is removed from the context before the references are dropped; otherwise the
  	  // context would keep delivering events to a released table.
  	  if(iContext!=null) iContext.RemoveListener(iEvHandler);
  	  iContext=null;
  	  iEvHandler=null;
  	
  		// Each listener is removed only when both the table and the listener exist, so destroy can
  		// run after a partial build or a second time.
  		if(iPlateSepsTable!=null && iML!=null) iPlateSepsTable.removeMouseListener(iML);
  		iML=null;
  	
  		if(iPlateSepsTable!=null && iLSL!=null) iPlateSepsTable.getSelectionModel().removeListSelectionListener(iLSL);
  		iLSL=null;
  	
  		if(iPlateSepsTable!=null && iPlateSepsTable.getModel()!=null && iTableModelHandler!=null) {
  			iPlateSepsTable.getModel().removeTableModelListener(iTableModelHandler);
  		}
  		iTableModelHandler=null;
  	
	  	// BG_TFree.BGFree is applied to the whole tree only after the listeners above have been
	  	// detached.
	  	if(iContent!=null) BG_TFree.BGFree(iContent);
  		iPlateSepsTable=null;
  		iContent=null;
  	}
  	catch(Throwable th) {
  		th.printStackTrace();
  	}
  	
  	// Destroy job plates table
  	try{
  		// This is a separate try block, so a failure while releasing the table still lets the job
  		// plates plug-in drop this panel's status listener and be destroyed.
  		if(iJobSeparationsPanel!=null) {
  			iJobSeparationsPanel.getJobPlatesPlugIn().removePropertyChangeListener(iJobSeparationStatusHandler);
  			iJobSeparationStatusHandler=null;
  			
  			iJobSeparationsPanel.getJobPlatesPlugIn().destroy();
  		}
  	}
  	catch(Throwable th) {
  		th.printStackTrace();
  	}
  	iCardContainer=null;
  	iJobOfflinePanel=null;
  	iJobSeparationsPanel=null;
	}

  //---[ Getters ]--------------------------------------------------------------------------------
	public JPanel getPanel() { return iContent; }

	/**
	 * Returns the go-to-plate button, a horizontal glue and the search field, in that order. The
	 * glue takes the free width, so the search field sits at the far end of a horizontal toolbar.
	 */
	public Object[] getToolbarItems()
	{
		ArrayList items =new ArrayList();
		
		items.add(iAcGoToPlate);
		items.add(Box.createHorizontalGlue());
		items.add(iSearchField);

		Object[] ret =new Object[items.size()];
		items.toArray(ret);
		return ret;
	}

	//---[ EnableToolbarItems ]---------------------------------------------------------------------
	private void EnableToolbarItems(boolean inFlag)
	{
		// Only the search field is toggled. TJobSeparationsPanel.Recall disables it while the job
		// card covers the table.
		iSearchField.setEnabled(inFlag);
	}

	//---[ GetActionForMenuItem ]-------------------------------------------------------------------
	public Action GetActionForMenuItem(String inKey)
	{
    // Unknown keys return null. The find, search and criteria actions belong to the scope bar, so
    // they act on its predicate rather than through TAction.
    if ("columns".equals(inKey)) return iAcColumns;
    if ("openjob".equals(inKey)) return iAcOpenPlatesPerJob;
    if ("propertiesjob".equals(inKey)) return iAcPropJob;
		if ("viewer".equals(inKey)) return iAcViewer;
		if ("delete".equals(inKey)) return iAcDelete;
		if ("find".equals(inKey)) return iScopeBar.getFindAction();
		if ("search".equals(inKey)) return iScopeBar.getSearchAction();
		if ("viewsearchcriteria".equals(inKey)) return iScopeBar.getToggleSearchCriteriaAction();
		
		return null;
	}

	//---[ GetDedicatedMenu ]-----------------------------------------------------------------------
	public JMenu GetDedicatedMenu()
	{
		if(iDedicatedMenu==null)
		{
			// Uses the labelled iAcGoToPlateM, not the icon-only toolbar action, and builds the
			// menu once.
			iDedicatedMenu =new JMenu(Loc.translate("p.m.CDI"));
			iDedicatedMenu.add(iAcGoToPlateM);
			 
			iDedicatedMenu.addSeparator();
			iDedicatedMenu.add(iAcDefFilters2);
		}
		return iDedicatedMenu;
	}

  //---[ GetUserPreferences ]---------------------------------------------------------------------
	public Object GetUserPreferences()
	{
		// Table and job-plates preferences are stored only when non-null. The split position is
		// always stored and falls back to 200 when there is no split pane.
		Hashtable t =new Hashtable(2);
		Object prefs =iPlateSepsTable.GetUserPreferences();
		if(prefs!=null) t.put(sTablePrefs,prefs);

		t.put("splitpos",new Integer(iSplit==null ? 200 : iSplit.getDividerLocation()));
		
		prefs =iJobSeparationsPanel.getJobPlatesPlugIn().GetUserPreferences();
		if(prefs!=null) t.put(sJobOfflTablePrefs,prefs);

		return t;
	}

  //---[ SetUserPreferences ]---------------------------------------------------------------------
	public void SetUserPreferences(Object inPrefs)
	{
		Object prefs =null;
		Object jobPrefs =null;
		int splitPos =-1;

		// With a null or non-Hashtable argument, both tables receive null and the divider gets -1.
		// A missing 'splitpos' key also leaves -1.
		if(inPrefs!=null && inPrefs instanceof Hashtable)
		{
			Hashtable t =(Hashtable)inPrefs;
			prefs =t.get(sTablePrefs);
			// The stored value must be an Integer, as GetUserPreferences writes it; any other type
			// throws ClassCastException here.
			if(t.containsKey("splitpos")) splitPos =((Integer)t.get("splitpos")).intValue();
			jobPrefs =t.get(sJobOfflTablePrefs);
		}

		iPlateSepsTable.SetUserPreferences(prefs);
		iSplit.setDividerLocation(splitPos);
		iJobSeparationsPanel.getJobPlatesPlugIn().SetUserPreferences(jobPrefs);
	}

	//---[ applyFilter ]----------------------------------------------------------------------------
	public void applyFilter(PL_TFilter inFilter)
	{
		// The scope bar takes the filter first, and the queue is then asked to update its filter
		// set. Its change event reaches the table through FilterSetChangeHandler.
		iScopeBar.applyFilter(inFilter);
		iFilterSetQueue.updateFilterSet();
	}

	//---[ editFilter ]-----------------------------------------------------------------------------
	public void editFilter(PL_TFilter inFilter)
	{
		iScopeBar.editFilter(inFilter);
	}

	//---[ getPLProxy ]-----------------------------------------------------------------------------
	private PL_TProxy getPLProxy()
	{
		// Returns the PL_TProxy shared through the proxy provider under the key 'PL_TProxy',
		// creating and registering one on first use. It is null when there is no context or when
		// construction throws.
		PL_TProxy ret =null;
		
		if(iContext!=null) {
			PL_TProxyProvider prov =iContext.GetProxyProvider();
	
			ret=(PL_TProxy)prov.GetResource("PL_TProxy");
			if(ret==null) {
				try{ 
					ret =new PL_TProxy(prov.GetHost());
					prov.RegisterResource("PL_TProxy",ret);
				}
				catch(Throwable th) {
					th.printStackTrace();
				}
			}
		}
		return ret;
	}
	
  private PL_TScopeBar createScopeBar(BG_TSearchField inSearchField)
  {
  	// Templates for the predicate editor. Each pairs a column name from PL_IIF.sPlateSepsCols with
  	// a translated label, a rule class and sometimes a renderer, so the index chosen decides which
  	// column the rule filters.
  	ArrayList tmps =new ArrayList();
  	
    // values, icons and names are parallel arrays for the state choice renderer. Entry i of each
    // describes the same choice, so all three must keep one length and one order.
    Object[] values =new Object[]{ 
  			"ST10:WAITING", 
  			"ST30:DONE_OK", 
  			"ST50:DONE_ERROR",           
  			"ST80:DONE_CANCELED"        
  	};
  	
    Icon[] icons =new Icon[]
     {
        BG_TImageIcon.LoadImageFor("status_running"),
        BG_TImageIcon.LoadImageFor("status_successfully_done"),
        BG_TImageIcon.LoadImageFor("status_failed"),
        BG_TImageIcon.LoadImageFor("status_cancelled")
     };

    String[] names =new String[]
     {
     		Loc.translate("p.plgrpstate.wait"),
     		Loc.translate("p.plgrpstate.ok"),
     		Loc.translate("p.plgrpstate.err"),
     		Loc.translate("p.plgrpstate.can")
     };
    
    BG_TCompoundChoiceRuleRenderer renderer =new BG_TCompoundChoiceRuleRenderer(values, icons, names);

  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[3], Loc.translate("pilot2.attribute.JOB_ORDER_ID"),"",BG_TStringRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[4], Loc.translate("pilot2.attribute.JOB_DESCRIPTION"),"",BG_TStringRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[5], Loc.translate("pilot2.attribute.CUSTOMER_ID"),"",BG_TStringRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[6], Loc.translate("pilot2.attribute.CUSTOMER_NAME"),"",BG_TStringRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[10], Loc.translate("pilot2.attribute.MANUFACTURER"),"",BG_TStringRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[12], Loc.translate("pilot2.attribute.BRAND"),"",BG_TStringRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[18], Loc.translate("pilot2.attribute.FILE_NAME"),"",BG_TStringRule.class));
  	// The state column, index 19, is the only template using the compound choice renderer built
  	// above; the default predicate below targets the same index.
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[19], Loc.translate("pilot2.attribute.STATE"),"",BG_TCompoundChoiceRule.class,renderer));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[13], Loc.translate("pilot2.attribute.THICKNESS"),"",BG_TMeasureRule.class));
    tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[20], Loc.translate("pilot2.attribute.IMAGES"),"",BG_TMeasureRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[24], Loc.translate("pilot2.attribute.IMAGES_DONE"),"",BG_TMeasureRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[26], Loc.translate("pilot2.attribute.IMAGES_CANCELLED"),"",BG_TMeasureRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[25], Loc.translate("pilot2.attribute.IMAGES_ERRORED"),"",BG_TMeasureRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[28], Loc.translate("pilot2.attribute.EXPOSER"),"",BG_TStringRule.class));
    tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[21], Loc.translate("pilot2.attribute.NRPLATES"),"",BG_TMeasureRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[7], Loc.translate("pilot2.attribute.LAUNCHED_DATE"),"",BG_TDateRule.class));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[8], Loc.translate("pilot2.attribute.DUE_DATE"),"",BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[30], Loc.translate("pilot2.attribute.FIN_DATE"),"",BG_TDateRule.class));
  	// The two area templates render their measures in square centimetres.
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[22], Loc.translate("pilot2.attribute.USED_AREA"),"",BG_TMeasureRule.class,new BG_TMeasureRuleRenderer(Unit.getSquareCentimeterUnit())));
  	tmps.add(new BG_TTemplate(PL_IIF.sPlateSepsCols[23], Loc.translate("pilot2.attribute.WASTE_AREA"),"",BG_TMeasureRule.class,new BG_TMeasureRuleRenderer(Unit.getSquareCentimeterUnit()))); 
  	
  	BG_TTemplate[] tmpArray =new BG_TTemplate[tmps.size()];
  	tmps.toArray(tmpArray);
    
    BG_TPredicateEditor peditor =new BG_TPredicateEditor();
    peditor.setTemplates(tmpArray);

  	// Quick search covers five columns. The second array gives their labels in the same order, so
  	// both arrays must change together.
  	BG_TScopeEditor se =new BG_TScopeEditor(new String[]{
  			PL_IIF.sPlateSepsCols[3],
  			PL_IIF.sPlateSepsCols[6], 
  			PL_IIF.sPlateSepsCols[10], 
  			PL_IIF.sPlateSepsCols[12], 
  			PL_IIF.sPlateSepsCols[18], 
  		}, new String[]{
  		Loc.translate("p.col.ordernr"), 
  		Loc.translate("p.col.customer"), 
  		Loc.translate("p.col.manufacturer"), 
  		Loc.translate("p.col.brand"), 
  		Loc.translate("monitor.column.filename")
  	});
  	se.setSearchField(inSearchField);	
 
    // The default predicate is an AND holding a single comparison on the state column with an
    // empty choice rule.
    BG_IPredicate def =new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, 
    		new BG_IPredicate[]{ new BG_TComparisonPredicate(PL_IIF.sPlateSepsCols[19], new BG_TCompoundChoiceRule()) }
    );    	

  	PL_TScopeBar bar =new PL_TScopeBar();    
    bar.setScopeEditor(se);
    bar.setPredicateEditor(peditor);
    bar.setSearchField(inSearchField);
    bar.setDefaultPredicate(def);
    bar.getLoadButton().setVisible(true);
    bar.getSaveButton().setVisible(true);
    
    // Every predicate change goes to PredicateChangeHandler, which uses the queue created in init,
    // so the bar must not fire a predicate before init.
    bar.addPropertyChangeListener("predicate",new PredicateChangeHandler());

    return bar;
  }
	
  //---[ createActions ]--------------------------------------------------------------------------
  private void createActions()
	{
  	// The label is formatted with the translated plates caption as its argument. The second
  	// argument of each TAction is the command that actionPerformed dispatches on.
  	iAcColumns =new TAction(Loc.translate("p.m.SELCOLS",Loc.translate("p.lab.flexoplates")),"columns");
  	iAcOpenPlatesPerJob=new TAction(Loc.translate("p.m.JOPEN"),"openjob");
  	iAcPropJob=new TAction(Loc.translate("p.m.JPROP"),"propertiesjob");
		iAcViewer =new TAction(Loc.translate("p.m.VIEW"),"viewer");
		iAcDelete =new TAction(Loc.translate("p.m.DEL"),"delete");
    iAcGoToFold =new TAction(Loc.translate("p.m.GoToFold"),sAcGoToFold);
    iAcGoToWF =new TAction(Loc.translate("p.m.GoToWF"),sAcGoToWF);
    iAcGoToPlateM =new TAction(Loc.translate("p.m.GoToPlate"),sAcGoToPlate);
    // Toolbar variant: empty label, the filter-menu icon, and the go-to-plate text as tooltip.
    iAcGoToPlate =new TAction("",sAcGoToPlate, BG_TImageIcon.LoadImageFor("filter_menu"),Loc.translate("p.m.GoToPlate"));
    
    iAcDefFilters2 =new TAction(Loc.translate("p.m.deffpfilters"),sAcDefFilters2);
	}
	
	//---[ BuildMainPanel ]-------------------------------------------------------------------------
	private JPanel BuildMainPanel()
	{
		JScrollPane scrollPane;
		JPanel panel=new JPanel(),panelMain;
    GridBagConstraints gcc;
		JPanel gccPanel;
		
    // The search field is created first because createScopeBar wires it into both the scope editor
    // and the bar.
    iSearchField =new BG_TSearchField();
    iScopeBar =createScopeBar(iSearchField);
    iScopeBar.setVisible(false);
		
		iPlateSepsTable =new PL_TPlateSepsTable((byte)1);
    // A settled selection change updates the actions and details; model changes update the status;
    // a double click opens the job.
    iLSL =new LSL();
    iPlateSepsTable.getSelectionModel().addListSelectionListener(iLSL);
    iTableModelHandler =new TableModelHandler();
    iPlateSepsTable.getModel().addTableModelListener(iTableModelHandler);
    iML =new ML();
    iPlateSepsTable.addMouseListener(iML);
    
    iJobSeparationsPanel =new TJobSeparationsPanel();
    iJobSeparationStatusHandler =new JobSeparationStatusHandler();
    iJobSeparationsPanel.getJobPlatesPlugIn().addPropertyChangeListener(iJobSeparationStatusHandler);

    scrollPane=new BG_TScrollPane(iPlateSepsTable);
    scrollPane.getViewport().setBackground(iPlateSepsTable.getBackground());
    // The popup sits on the viewport and the table inherits it below, so a right click on a row or
    // on the empty area under the rows opens the same menu.
    scrollPane.getViewport().setComponentPopupMenu(new TPopupMenu());
 		scrollPane.setBorder(BorderFactory.createEmptyBorder());
    // The double-click handler is also attached to the scroll pane; the open branch still needs
    // exactly one selected plate.
    scrollPane.addMouseListener(iML);

    gccPanel=new JPanel();
    gccPanel.setLayout(new BorderLayout());
    gccPanel.add(iScopeBar,BorderLayout.NORTH);
    gccPanel.add(scrollPane,BorderLayout.CENTER);
    iPlateSepsTable.setInheritsPopupMenu(true);
    
    // Card one holds the scope bar and table, card two the job separations panel; the container
    // starts on the table card.
    iCardContainer =new TCardContainer(gccPanel,iJobSeparationsPanel);
		
		iDetailsContainer =new TDetailsContainer();
		JPanel wrappedDetailsPanel =WrapDetailsPanel(iDetailsContainer);

		iSplit =new JSplitPane(JSplitPane.VERTICAL_SPLIT,iCardContainer,wrappedDetailsPanel);
		// A resize weight of 1.0 gives all extra height to the upper card container, so the
		// details pane keeps its height when the window grows.
		iSplit.setResizeWeight(1.0);
		iSplit.setContinuousLayout(true);
		// Both platforms get an empty border; only the divider UI differs.
		if(BG_TSystem.MAC_OS_X) {
			iSplit.setUI(new BG_TGradientSplitPaneUI());
			iSplit.setBorder(BorderFactory.createEmptyBorder());
		}
		else {
			iSplit.setUI(new BG_TZeroWidthSplitPaneUI());
			iSplit.setBorder(BorderFactory.createEmptyBorder());
		}
    
		panelMain =new JPanel();
		panelMain.setLayout(new GridBagLayout());
    gcc=new GridBagConstraints();
    gcc.weightx=1.;
    gcc.weighty=1.;
    gcc.fill=GridBagConstraints.BOTH;
    panelMain.add(iSplit,gcc);
    
    // Hidden until TCardContainer.Recall shows a job; the back button on it returns to the table
    // card.
    iJobOfflinePanel =new TJobOfflinePanel();
		iJobOfflinePanel.setVisible(false);

		// Row 0 holds the banner, filled horizontally with no vertical weight; row 1 gives all
		// remaining space to the split.
		panel.setLayout(new GridBagLayout());
    gcc=new GridBagConstraints();
    gcc.anchor=GridBagConstraints.WEST;
    gcc.insets=new Insets(0,0,0,0);
    gcc.weightx=1.;
    gcc.fill=GridBagConstraints.HORIZONTAL;
    gcc.gridy=0;
    panel.add(iJobOfflinePanel,gcc);
    gcc.weighty=1.;
    gcc.fill=GridBagConstraints.BOTH;
    gcc.gridy=1;
    panel.add(panelMain,gcc);

    return panel;
	}

	//---[ updateStatus ]---------------------------------------------------------------------------
  private void updateStatus()
  {
		// The job card reports its own status; otherwise the text depends on the selection.
		// Example: 5 rows and none selected gives the multiple-items text with 5, exactly 1 row
		// the one-item text, and 2 of 5 selected the selected-items text with 2 and 5. An empty
		// table also takes the multiple-items text, with 0.
		if(!iCardContainer.isSepsPanelActive()) 
		{
			if(iPlateSepsTable.getSelectedRowCount()==0)
			{
				if(iPlateSepsTable.getModel().getRowCount()==1)
				{
					setStatus(Loc.translate("pilot2.status.oneitem"));				
				}
				else
				{
					setStatus(Loc.translate("pilot2.status.multipleitems",iPlateSepsTable.getModel().getRowCount()));				
				}
			}
			else
			{
				setStatus(Loc.translate("pilot2.status.selecteditems",iPlateSepsTable.getSelectedRowCount(),iPlateSepsTable.getModel().getRowCount()));	
			}
		}
		else
		{
			setStatus(iJobSeparationsPanel.getJobPlatesPlugIn().getStatus());
		}
  }
  
  //---[ PredicateChangeHandler ]-----------------------------------------------------------------
	private class PredicateChangeHandler 
		implements PropertyChangeListener
	{
		/**
		 * The new predicate becomes the queue's input. The queue later reports its 'filterSet',
		 * which FilterSetChangeHandler handles.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			iFilterSetQueue.setPredicate((BG_IPredicate)evt.getNewValue());
		}
	}

	//---[ FilterSetChangeHandler ]-----------------------------------------------------------------
	private class FilterSetChangeHandler 
		implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt) {
			// The event's own value is ignored; the table gets the predicate currently held by the
			// scope bar.
			iPlateSepsTable.setPredicate(iScopeBar.getPredicate());
		}
	}

  //---[ TDetailsContainer ]----------------------------------------------------------------------
  private class TDetailsContainer
  	extends JPanel
  {
    /**
     * Two cards: a white empty panel for no or several selected plates, and the scrolled details.
     */
    private CardLayout iCardLayout =new CardLayout();
    private TDetailsPanel iDetails;
    
    TDetailsContainer() {
    	iDetails =new TDetailsPanel();
  	
      BG_TScrollPane sp =new BG_TScrollPane(iDetails);
      sp.setHorizontalScrollBarPolicy(BG_TScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      sp.setBorder(BorderFactory.createEmptyBorder());
    	
    	JPanel emptyPanel =new JPanel();
    	emptyPanel.setBackground(Color.white);

      setLayout(iCardLayout);
      add(emptyPanel,"no details");
      add(sp,"details");
    }
    
    /**
     * The card is switched first and the labels refreshed after. A null wrapper clears them, so
     * old data cannot reappear when the details card returns.
     */
    void Recall(PL_TPlateSepWrapper inWrapper) {
      if (inWrapper != null) iCardLayout.show(this, "details");	
      else iCardLayout.show(this, "no details");
      iDetails.Recall(inWrapper);
    }
  }
  
  //---[ TDetailsPanel ]--------------------------------------------------------------------------
	private class TDetailsPanel
		extends BG_TScrollablePanel
	{
	  private JLabel iLJobName;
	  private JLabel iLOrderID;
	  private JLabel iLDueDate;
	  private JLabel iLCustomer;
	  private JLabel iLCustomerName;
	  private JLabel iLFolder;
	  private JPanel iPreview;

	  TDetailsPanel() {
			int v =17;
	    super.setVerticalUnitIncrement(v*1);

	    setLayout(new GridBagLayout());
	    setOpaque(true);
	    setBackground(Color.white);
	    setBorder(new EmptyBorder(5,5,5,5));

      Build();
	  }
	  
	  /**
	   * Layout: column 0 holds six caption labels, column 1 the matching value labels, and column
	   * 2 the preview, which spans six rows and is anchored top right.
	   */
	  private void Build() {
      iLJobName =new JLabel();
      iLOrderID =new JLabel();
      iLDueDate =new JLabel();
      iLCustomer =new JLabel();
      iLCustomerName =new JLabel();
      iLFolder =new JLabel();
      iLJobName.setFont(iLJobName.getFont().deriveFont(Font.BOLD));
      
      iPreview =new JPanel(new BorderLayout());
      // Minimum, maximum and preferred sizes are all fixed to the placeholder's preferred size, so
      // the layout keeps its shape whether a preview, a placeholder or nothing is shown.
      iPreview.setMaximumSize(sNoPreview.getPreferredSize());
      iPreview.setMinimumSize(sNoPreview.getPreferredSize());
      iPreview.setPreferredSize(sNoPreview.getPreferredSize());
      iPreview.setBorder(new LineBorder(new Color(0xE5,0xE5,0xE5)));
      iPreview.setBackground(Color.white);
      
      //--- panel
      GridBagConstraints gcc =new GridBagConstraints();

      gcc.anchor=GridBagConstraints.NORTHEAST;
	    gcc.insets =new Insets(5,0,0,5);
	    gcc.gridheight=6;
      gcc.gridx=2;
	    add(iPreview,gcc);

	    gcc.insets =new Insets(0,0,3,5);
	    gcc.gridheight=1;
      gcc.gridx=0;
      gcc.gridy=0;
	    add(new BG_TSoftLabel(Loc.translate("pilot2.label.jobname")),gcc);
      ++gcc.gridy;
	    add(new BG_TSoftLabel(Loc.translate("pilot2.label.orderid")),gcc);
      ++gcc.gridy;
	    add(new BG_TSoftLabel(Loc.translate("pilot2.label.due")),gcc);
      ++gcc.gridy;
	    add(new BG_TSoftLabel(Loc.translate("p.lab.cusid")),gcc);
      ++gcc.gridy;
	    add(new BG_TSoftLabel(Loc.translate("p.lab.cusnam")),gcc);
      ++gcc.gridy;
	    add(new BG_TSoftLabel(Loc.translate("p.col.url")+":"),gcc);

      gcc.insets =new Insets(0,0,0,0);
	    gcc.anchor=GridBagConstraints.NORTHWEST;
      gcc.fill=GridBagConstraints.HORIZONTAL;
      gcc.weightx=1.0;
			gcc.gridx=1;
      gcc.gridy=0;
	    add(iLJobName,gcc);
      ++gcc.gridy;
	    add(iLOrderID,gcc);
      ++gcc.gridy;
	    add(iLDueDate,gcc);
      ++gcc.gridy;
	    add(iLCustomer,gcc);
      ++gcc.gridy;
	    add(iLCustomerName,gcc);
      // From here the folder value spans two columns.
      gcc.gridwidth=2;
      ++gcc.gridy;
	    add(iLFolder,gcc);
	
	    // Called after all children are added, so the preferred viewport height covers the full
	    // panel.
	    setPreferredScrollableViewportHeight(this.getPreferredSize().height);
		}
	  
	  /**
	   * Fills the labels from the plate wrapper and loads the job's preview through the job proxy
	   * of the context. Any failure while fetching is printed and shows the placeholder.
	   */
	  void Recall(PL_TPlateSepWrapper inWrapper) {
			if (inWrapper !=null) {
				iLJobName.setText(inWrapper.getJobDesc());
				iLOrderID.setText(inWrapper.getOrderId());
				iLCustomer.setText(inWrapper.getCustomerId());
				iLCustomerName.setText(inWrapper.getCustomerName());
				iLFolder.setText(inWrapper.getFolderStr());
				Date dueDate=inWrapper.getDueDate();
				// Without a due date the label gets one space instead of a formatted date and
				// time.
				iLDueDate.setText(dueDate!=null ? DateFormat.getDateTimeInstance().format(dueDate) : " ");
				
				try {
					// The job icon comes back as a Hashtable and is handed to setIcon.
					setIcon((Hashtable)iContext.GetProxyProvider().GetJobProxy().GetJobIcon(inWrapper.getJobId()));
				}
				catch(Exception ex) {
					ex.printStackTrace();
					setIcon(null);
				}
			}
			else {
				// Null wrapper: the preview is emptied and laid out again, and every label is
				// cleared.
				iPreview.removeAll();
				iPreview.revalidate();
				iPreview.repaint();
				iLJobName.setText(null);
				iLOrderID.setText(null);
				iLDueDate.setText(null);
				iLCustomer.setText(null);
				iLCustomerName.setText(null);
				iLFolder.setText(null);
			}
		}
	  
	  /**
	   * Three icon forms: null gives the placeholder; a 'Data' entry is decoded as raw pixels only
	   * when 'Type' is 'RGB', else the placeholder; otherwise the 'URL' entry is loaded from its
	   * local name. Each path clears the preview first.
	   */
	  private void setIcon(Hashtable inIcon) {
		  iPreview.removeAll();
		  if(inIcon == null) {
		  	iPreview.add(sNoPreview);
		  }
		  else if(inIcon.containsKey("Data")) { // RGB data icon
		  	try{
					if("RGB".equals(inIcon.get("Type"))) {
						int si =((BG_TUInt32)inIcon.get("Columns")).intValue();
						int li =((BG_TUInt32)inIcon.get("Rows")).intValue();
						byte[] array =((BG_TDataBlock)inIcon.get("Data")).GetData();
						// One int per pixel: Columns times Rows.
						int[] data =new int[si*li];
						
						for(int i=0;i<(si*li);i++) {
							// Packs three bytes per pixel into an opaque ARGB int, and the 0xff
							// mask stops sign extension. Example: bytes 0x10, 0x20, 0x30 give
							// 0xFF102030, and byte -1 counts as 255. The array needs at least 3 ×
							// Columns × Rows bytes; a shorter one throws and falls to the
							// placeholder.
							data[i] = 255 << 24 | (0xff & array[3*i]) << 16 | (0xff & array[3*i+1]) << 8 | (0xff & array[3*i+2]);
						}
						
						// Offset 0 and scan width si: the int array is read row by row, si pixels
						// per row, li rows.
						MemoryImageSource mis =new MemoryImageSource(si,li,data,0,si);
						Image img =Toolkit.getDefaultToolkit().createImage(mis);
						
						iPreview.add(new JLabel(new ImageIcon(img)));
					}
					else {
						iPreview.add(sNoPreview);
					}
				}
				catch(Throwable t) {
					t.printStackTrace();
					iPreview.add(sNoPreview);
				}
		  }
		  else {
		  	// Url icon
				BG_TURL url=(BG_TURL)inIcon.get("URL");
				try {
					// Any failure building the icon from the local name shows the placeholder
					// instead.
					ImageIcon icon =new ImageIcon(url.LocalName());
					iPreview.add(new JLabel(icon));
				}
				catch(Exception ex) {
					ex.printStackTrace();
					iPreview.add(sNoPreview);
				}
		  }
		  // Revalidate and repaint are needed because the children were swapped after layout.
		  iPreview.revalidate();
		  iPreview.repaint();
	  }
	}
	
	//---[ WrapDetailsPanel ]-----------------------------------------------------------------------
	private JPanel WrapDetailsPanel(JPanel inOriginalPanel)
	{
		// On macOS the panel goes into a plain white wrapper. Elsewhere a titled header row sits
		// above it and the wrapper gets a divider border.
		JPanel ret=new JPanel();
		
		if(BG_TSystem.MAC_OS_X) {
			// MacOS
			ret.setLayout(new BorderLayout());
			ret.setBackground(Color.white);
			ret.add(inOriginalPanel,BorderLayout.CENTER);
		}
		else {
			JPanel panel =new JPanel(new GridBagLayout());
			GridBagConstraints gcc =new GridBagConstraints();
		
			gcc.insets=new Insets(0,1,0,0);
			gcc.gridx=0;
			gcc.gridy=0;
			gcc.weightx=1.0;
			gcc.fill=GridBagConstraints.HORIZONTAL;
			panel.add(new JLabel(Loc.translate("p.lab.details")),gcc);

			panel.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(),new EmptyBorder(0,5,0,5)));
	
			ret.setLayout(new BorderLayout());
			ret.setBackground(Color.white);
			ret.setBorder(BG_TTheme.createZeroWidthDividerBorder(1));
			ret.add(panel,BorderLayout.NORTH);
			ret.add(inOriginalPanel,BorderLayout.CENTER);
		}
		return ret;
	}
	
	//---[ TJobOfflinePanel ]-----------------------------------------------------------------------
	private class TJobOfflinePanel
		extends JPanel
		implements ActionListener
	{
		private JLabel iLab =new JLabel();

		TJobOfflinePanel() {
			// The back button returns to the table card through TCardContainer.Recall(null,false).
			JButton button =new JButton(Loc.translate("applications.caption.BACK"));
			button.addActionListener(this);

			setLayout(new BoxLayout(this,BoxLayout.LINE_AXIS));
			add(button);
			add(Box.createHorizontalStrut(10));
			add(iLab);

			// macOS gets a dark gradient border, white text and a textured button that repaints
			// with window focus; other systems take the tooltip colours.
			if(BG_TSystem.MAC_OS_X) {
				setBorder(new CompoundBorder(BG_TBorderFactory.createDarkGradientBorder(),new EmptyBorder(4,10,5,10)));
				iLab.setForeground(Color.white);

				button.setFocusable(false);

				button.putClientProperty("JButton.buttonType","segmentedTextured");
				button.putClientProperty("JButton.segmentPosition","only");
				BG_TRepainter.repaintComponentOnWindowFocusChanges(this);
			}
			else {
				setBackground(UIManager.getColor("ToolTip.background"));
				setBorder(new CompoundBorder(BG_TTheme.createTitleUnderlineBorder(),new EmptyBorder(5,10,5,10)));
				iLab.setForeground(UIManager.getColor("ToolTip.foreground"));
			}
		}

		//--- ActionListener
		public void actionPerformed(ActionEvent e) {
		  // A null recall shows the table card, hides the banner and the job plates plug-in, and
		  // enables the search field again.
		  iCardContainer.Recall(null,false);
		}

		/**
		 * A null wrapper leaves the previous text. With a job id the caption names the order id
		 * and job description; without one a no-job caption is used.
		 */
		void Recall(PL_TPlateSepWrapper inWrapper) {
			if (inWrapper !=null) {
	      String lab=null;
	      if (inWrapper.getJobId()!=null) lab =Loc.translate("p.cap.joboffl",inWrapper.getOrderId(),inWrapper.getJobDesc());
	      else lab=Loc.translate("p.cap.nojobctx");

	      iLab.setText(lab);
			}
		}
	}
  
  //---[ TCardContainer ]-------------------------------------------------------------------------
  private class TCardContainer
  	extends JPanel
  {
    private CardLayout iCardLayout;
    /**
     * True while the job card is shown; updateStatus and the columns action read it.
     */
    private boolean iSepsActive;
    
    TCardContainer(JComponent inNoSeps, JComponent inSeps) {
    	super();
    	
    	iSepsActive=false;
    	iCardLayout =new CardLayout();
      setLayout(iCardLayout);
      add(inNoSeps,"no seps");
      add(inSeps,"seps");
    }
    
    boolean isSepsPanelActive() {
    	return iSepsActive;
    }
    
    /**
     * Order matters: the job panel is loaded first, the banner text is set before the card
     * switches, and iSepsActive is updated before updateStatus reads it.
     */
    void Recall(PL_TPlateSepWrapper inWrapper, boolean inSelectPlate) {
      iJobSeparationsPanel.Recall(inWrapper, inSelectPlate);
      if (inWrapper != null) {
     		iJobOfflinePanel.Recall(inWrapper);
    		iCardLayout.show(this, "seps");
      }
      else {
    		iCardLayout.show(this, "no seps");
      }
      iSepsActive=inWrapper != null;
      iJobOfflinePanel.setVisible(iSepsActive);
      updateStatus();
    }
  }
  
  //---[ TJobSeparationsPanel ]-------------------------------------------------------------------
  private class TJobSeparationsPanel
  	extends JPanel
  {
  	private PL_TJobPlatesPlugIn iJobPlatesPlugIn;

  	TJobSeparationsPanel() {
    	super();
    	iJobPlatesPlugIn =new PL_TJobPlatesPlugIn(false);
    	this.setLayout(new GridBagLayout());
    	GridBagConstraints gcc =new GridBagConstraints();
    	gcc.fill=GridBagConstraints.BOTH;
    	gcc.weightx=gcc.weighty=1.;
    	this.add(iJobPlatesPlugIn.getPanel(),gcc);
    }
    
  	PL_TJobPlatesPlugIn getJobPlatesPlugIn() { return iJobPlatesPlugIn; }  	
  	
    /**
     * Example: inSelectPlate true gives plateId = the plate's id and groupId null; false gives
     * plateId null and groupId = the plate's group. With a job id the whole job is loaded,
     * otherwise only the plate group.
     */
    void Recall(PL_TPlateSepWrapper inWrapper, boolean inSelectPlate) {
      if (inWrapper != null) {
      	String plateId =inSelectPlate ? inWrapper.getId() : null;
      	String groupId =plateId==null ? inWrapper.getGroupId() : null;
    		if(inWrapper.getJobId()!=null) {
    			iJobPlatesPlugIn.SetJobAndSelect(inWrapper.getJobId(),true,plateId,groupId);
    			iJobPlatesPlugIn.show();
    		}
    		else {
    			iJobPlatesPlugIn.SetGroupIdAndSelect(inWrapper.getGroupId(),plateId);
    			iJobPlatesPlugIn.show();
    		}
      }
      else {
    		iJobPlatesPlugIn.hide();
      }
      
      // The toolbar search stays enabled only while the table card is active.
      EnableToolbarItems(inWrapper==null);
    }
  }
  
  //---[ JobSeparationStatusHandler ]-------------------------------------------------------------
	private class JobSeparationStatusHandler 
		implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt) {
			// Only the 'status' property matters; other changes from the plug-in are ignored.
			if("status".equals(evt.getPropertyName()))
			{
				updateStatus();
			}
		}
	}

	//---[ TableModelHandler ]----------------------------------------------------------------------
	private class TableModelHandler 
		implements TableModelListener
	{
		public void tableChanged(TableModelEvent evt) {
			// Any model change may change the row count shown in the status.
			updateStatus();
		}
	}

  //---[ TEvHandler ]-----------------------------------------------------------------------------
	private class TEvHandler
		extends PL_IHandler
	{
    public TEvHandler(Hashtable inSelector) {
      super(inSelector);
    }

    //---[ PL_IHandler ]--
		public void HandleCEEvent(Hashtable inEvent)
		{}

		//---[ HandleEBEvent ]------------------------------------------------------------------------
		public void HandleEBEvent(Hashtable inEvent)
		{
      // Only PlPlugIn events reach the table, which applies them itself.
      if ("PlPlugIn".equals(inEvent.get("Type"))) iPlateSepsTable.HandlePLEvent(inEvent);
		}
	}

	//---[ WhenPlatesSelected ]---------------------------------------------------------------------
  private void WhenPlatesSelected(PL_TPlateSepWrapper[] inWrappers)
  {
  	// delete starts enabled and is switched off only for an empty selection, so it stays on for
  	// any count above zero. Example: two plates enable only delete; one plate with a job id
  	// enables all six; one plate without a job id leaves open and properties disabled.
  	boolean openEnabled=false,propEnabled=false,viewerEnabled=false,folderEnabled=false,wfEnabled=false,deleteEnabled=true;
    
    int cnt=inWrappers!=null ? inWrappers.length : 0;
  
    if(cnt<=0) {
    	// No selection
    	deleteEnabled=false;
    } 
    else if(cnt==1) {
    	// 1 plate selected
      if(inWrappers[0].getJobId()!=null) {
      	openEnabled=true;
      	propEnabled=true;
      }
      viewerEnabled=true;
      folderEnabled=true;
      wfEnabled=true;
    } 

 		iAcOpenPlatesPerJob.setEnabled(openEnabled);
    iAcPropJob.setEnabled(propEnabled);
 		iAcViewer.setEnabled(viewerEnabled);
		iAcDelete.setEnabled(deleteEnabled);
		iAcGoToFold.setEnabled(folderEnabled);
		iAcGoToWF.setEnabled(wfEnabled);
    
		// Details appear only for exactly one plate; none or several show the empty card.
		iDetailsContainer.Recall(cnt==1 ? inWrappers[0] : null);
  }

  //---[ ML ]-------------------------------------------------------------------------------------
	private class ML
		extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e) {
		  if(e.getClickCount()==2) 
		  {
		  	// The event carries sAcOpenJob2 instead of the action's own command, so
		  	// actionPerformed opens the job unpinned and without the error dialog of the menu
		  	// path.
		  	ActionEvent aEvent =new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, sAcOpenJob2);
		    iAcOpenPlatesPerJob.actionPerformed(aEvent);
		  }
		}
	}

  //---[ LSL ]------------------------------------------------------------------------------------
	private class LSL
		implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e) {
			// Actions and details wait until the selection has settled, while the status follows
			// every event, including those during a drag.
			if (e.getValueIsAdjusting() == false) WhenPlatesSelected(iPlateSepsTable.getSelectedPlates());
			
	    updateStatus();
		}
	}

	//---[ TAction ]--------------------------------------------------------------------------------
	private class TAction
		extends AbstractAction
	{
	  TAction(String inLabel, String inCommand) {
      this(inLabel, inCommand, null, null);
	  }

	  /**
	   * The command stored under ACTION_COMMAND_KEY is what actionPerformed dispatches on, unless
	   * a synthetic event carries another one.
	   */
	  TAction(String inLabel, String inCommand, BG_TImageIcon inIcon, String inTooltip) {
	  	super(inLabel);
	    putValue(ACTION_COMMAND_KEY, inCommand);
      if (inIcon !=null) putValue(SMALL_ICON, inIcon);
      if (inTooltip !=null) putValue(SHORT_DESCRIPTION, inTooltip);
	  }

		public void actionPerformed(ActionEvent e)
		{
		  // The frame is found from the event source and must be a JFrame. Its content pane stays
		  // busy for the whole command and is released in the finally block below.
		  JFrame f=(JFrame)BGUtilities.FrameForComponent((Component)e.getSource());
		  BGUtilities.setGlobalBusyOn(f.getContentPane());
			String cmd=e.getActionCommand();
			
			try
			{
				if(cmd.equals("columns"))
				{
					// On the job card, the job plates plug-in's own columns action handles the
					// same event.
					if (iCardContainer.isSepsPanelActive()) 		
						iJobSeparationsPanel.getJobPlatesPlugIn().GetActionForMenuItem("columns").actionPerformed(e);
					else
	  				iPlateSepsTable.ShowColumnSelectionDialog();
				}
				else if("viewer".equals(cmd))
				{
					iPlateSepsTable.ViewSelectedPlates();
				}
				else if("delete".equals(cmd))
				{
					// Deletes only when the yes/no dialog returns 0.
					if(0==Msg.yesno(iPlateSepsTable,"p.que.delplates")) iPlateSepsTable.DeleteSelectedPlates();
				}
				else if(sAcGoToWF.equals(cmd))
				{
					iPlateSepsTable.GoToWFForSelectedPlate();
				}
				else if("openjob".equals(cmd))
				{
					// Menu path: needs exactly one selected plate, pins the job, and shows an
					// error dialog on failure.
					PL_TPlateSepWrapper[] wraps=iPlateSepsTable.getSelectedPlates();
					if(wraps!=null && wraps.length==1)
					{
						try{ 
							OpenJobSelectPlateGroup(wraps[0], true); 
						}
						catch(Exception ex) {
							Msg.error(f.getContentPane(),Loc.translate("p.err.JOPEN",wraps[0].getOrderId(),ex.getMessage()),ex);
						}
					}
				}
				else if(sAcOpenJob2.equals(cmd))
				{
					PL_TPlateSepWrapper[] wraps=iPlateSepsTable.getSelectedPlates();
				  // Double-click path: also needs exactly one plate, but opens unpinned.
				  if(wraps!=null && wraps.length==1) OpenJobSelectPlateGroup(wraps[0], false); 
				}
				else if("propertiesjob".equals(cmd))
				{
					PL_TPlateSepWrapper[] wraps=iPlateSepsTable.getSelectedPlates();
					if(wraps!=null && wraps.length==1)
					{
						try{ iContext.PropertiesJob(f,wraps[0].getJobId()); }
						catch(Exception ex) {
							ex.printStackTrace();
							Msg.error(f.getContentPane(),Loc.translate("p.err.JOPEN",wraps[0].getOrderId(),ex.getMessage()),ex);
						}
					}
				}
				else if(sAcGoToFold.equals(cmd))
				{
					PL_TPlateSepWrapper[] wrappers =iPlateSepsTable.getSelectedPlates();
					if(wrappers!=null && wrappers.length==1) {
						try	{
							// Jumps in the task monitor to the plate's file URL; failures are only
							// printed.
							TM_IEventConsumer ev =iContext.GetTaskMonitorEventConsumer();
							BG_TURL url =wrappers[0].getFileUrl();
							System.out.println("attempt to jump to "+url.toString2());
							ev.GoToFile(url);
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				else if(sAcGoToPlate.equals(cmd))
				{
					// Display a dialog in which the 'plate id' of the plate to search is chosen.
					String idOnPlate=null;
					
					// Mode 1 asks for the id as text; other modes let the user pick it from a
					// plate table. Both return null on cancel or without input, and then nothing
					// more happens.
					if(sGTPMode==1) idOnPlate=new TGoToPlateDialog(f).Show();
					else idOnPlate=new TGoToPlateDialog2(f,iContext.GetProxyProvider()).Show();
					
					if(idOnPlate!=null)
					{
						// Looks the id up through the shared PL_TProxy; when several plates match,
						// the first one is opened.
						PL_TPlateSepWrapper[] pws=getPLProxy().GetPlateSepViaIdOnPl(idOnPlate);
						if(pws!=null && pws.length>0) 
						{
							if(pws.length>1) System.out.println("Multiple plates found for the given id.");
							OpenJobSelectPlate(pws[0]);
						}
						else 
						{
							Msg.warning(f,"p.warn.plnotfnd");
						}
					}
				}
				else if(sAcDefFilters.equals(cmd))
				{
					// Busy is switched on again inside the outer busy state; this finally turns it
					// off before the outer one does.
					BGUtilities.setGlobalBusyOn(f.getContentPane());
					try{
						FM_TDialog dialog =new FM_TDialog(f,Loc.translate("p.tit.FPFILTERS"),new PL_TFiltModel());
						dialog.setVisible(true);
						dialog.dispose();
					}
					catch(Throwable th){
						th.printStackTrace();
		          
						Msg.error(f,Loc.translate("p.err.FPFILTERS",th.getMessage()),th);
					}
					finally{
						BGUtilities.setGlobalBusyOff(f.getContentPane());
					}
				}
				else if(sAcDefFilters2.equals(cmd))
				{
					BGUtilities.setGlobalBusyOn(f.getContentPane());
					try{
						// A fresh filter provider is built for the dialog, separate from the one
						// held by the scope bar.
						PL_TOverviewFilterProvider filterProvider =new PL_TOverviewFilterProvider();
						filterProvider.init(iContext);
						PL_TFilterManagerDialog dialog=new PL_TFilterManagerDialog(f,filterProvider);
						dialog.setVisible(true);
					}
					catch(Throwable th){
						th.printStackTrace();
						Msg.error(f,Loc.translate("p.err.FPFILTERS",th.getMessage()),th);
					}
					finally{
						BGUtilities.setGlobalBusyOff(f.getContentPane());
					}
				}				
			}
			catch(Throwable th)
			{
				th.printStackTrace();
			}
			finally
			{
				BGUtilities.setGlobalBusyOff(f.getContentPane());
			}
		}
		
		//---[ OpenJobSelectPlateGroup ]------------------------------------------------------------
		private void OpenJobSelectPlateGroup(PL_TPlateSepWrapper inWrapper, final boolean inPin)
		{
			// Opens the job in the frame with the plate's group to select, pinned if inPin. When
			// there is no job id, OpenJob2 returns false or it throws, the plate is shown in this
			// panel's job card instead, without selecting the single plate.
			boolean opened=false;
			try
			{
				if(inWrapper.getJobId()!=null) 
				{
	  			Hashtable t=new Hashtable(3);
	  			t.put("SelectPlateGroup",inWrapper.getGroupId());
					opened =iContext.OpenJob2(inWrapper.getJobId(),inPin,t);
				}
			}
			catch(Throwable th)
			{
				th.printStackTrace();
			}
			
			if(!opened)
			{
			  iCardContainer.Recall(inWrapper,false);
			}
		}
		
		//---[ OpenJobSelectPlate ]-----------------------------------------------------------------
		private void OpenJobSelectPlate(PL_TPlateSepWrapper inWrapper)
		{
			// Like OpenJobSelectPlateGroup, but selects the single plate by its id, never pins,
			// and the fallback recall selects that plate as well.
			boolean opened=false;
			try
			{
				if(inWrapper.getJobId()!=null) 
				{
	  			Hashtable t=new Hashtable(3);
	  			t.put("SelectPlate",inWrapper.getId());
	  			opened =iContext.OpenJob2(inWrapper.getJobId(),false,t);
				}
			}
			catch(Throwable th)
			{
				th.printStackTrace();
			}
			
			if(!opened)
			{
			  iCardContainer.Recall(inWrapper,true);
			}
		}			
	}
	//---[ TPopupMenu ]-----------------------------------------------------------------------------
  private class TPopupMenu
  	extends BG_TPopupMenu
  {
  	TPopupMenu() {
    	super();
    	setAutoSelect(true);
  	}

		//---[ preShow ]------------------------------------------------------------------------------	
    protected void preShow(Component invoker, int x, int y) {
      // When the menu opens from anything but the table, such as the empty viewport, the selection
      // is cleared, so createPopup finds no rows and the menu stays empty.
      if (invoker != iPlateSepsTable) {
      	iPlateSepsTable.clearSelection();
      }
  		// Rebuilt on every show, so the items follow the current selection.
  		removeAll();
  		createPopup(this,iPlateSepsTable.rowAtPoint(new Point(x,y)));
    }

		//---[ createPopup ]--------------------------------------------------------------------------
		private JPopupMenu createPopup(JPopupMenu inPopupMenu, int inRow) {	
    	int[] rows;

    	if(inPopupMenu==null) inPopupMenu=new JPopupMenu();
    	// Items depend on the selected rows, not on the clicked row: one row gives the full menu,
    	// several only delete, none an empty menu.
    	rows=iPlateSepsTable.getSelectedRows();
    	if (rows.length==0) return inPopupMenu;
  
      BGUtilities.setGlobalBusyOn(iPlateSepsTable);
      if (rows.length==1) {	
        inPopupMenu.add(iAcOpenPlatesPerJob).setIcon(null);
        inPopupMenu.add(iAcGoToFold).setIcon(null);
        inPopupMenu.add(iAcGoToWF).setIcon(null);
        inPopupMenu.addSeparator();
        inPopupMenu.add(iAcPropJob).setIcon(null);
        inPopupMenu.addSeparator();
        inPopupMenu.add(iAcViewer).setIcon(null);
        inPopupMenu.addSeparator();
        inPopupMenu.add(iAcDelete).setIcon(null);
      }
      else if(rows.length>1) {
        inPopupMenu.add(iAcDelete).setIcon(null);
      }
    	BGUtilities.setGlobalBusyOff(iPlateSepsTable);
      return inPopupMenu;
    } 
  }

  
	//---[ TGoToPlateDialog ]-----------------------------------------------------------------------
	private class TGoToPlateDialog
		extends BG_TOptionDialog
	{
	 	private BG_TFilteredTextField iIdOnPlate;
	 	private String iResult;
	 	
		TGoToPlateDialog(Frame inFrame) {
			super(inFrame);
			
			setModal(true);
			setResizable(false);
			
			setTitle(Loc.translate("p.m.GoToPlate"));
			setContent(Build());
			getYesButton().setText(Loc.translate("p.btn.fndpl")); // button
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			
			iIdOnPlate.selectAll();
			pack(); // We have to do a pack, otherwise the width is 0 (so small) as during building a this panel 
							// the textfield gets no width. (So setLocationRelativeTo is lost in this case)
		}
		
		private JPanel Build()
		{
			JPanel ret;
			
			GridBagConstraints gcc;
			
			iIdOnPlate =new BG_TFilteredTextField(40);
			
			ret=new JPanel(new GridBagLayout());
			
			//	Title
			gcc=new GridBagConstraints();
			
			gcc.gridy=0;
			gcc.anchor=GridBagConstraints.WEST;		
			// Five pixels between the label and the text field.
			gcc.insets.right+=5;
			
			gcc.gridx=0;
			ret.add(new JLabel(Loc.translate("p.cap.idonpl")),gcc); // label
			
			gcc=new GridBagConstraints();
			
			gcc.weightx=1.0;
			gcc.fill=GridBagConstraints.HORIZONTAL;			
			
			gcc.gridx=1;
			ret.add(iIdOnPlate, gcc);
			
			return ret;
		}
		
		private String Show()
		{
			// The modal setVisible blocks until the dialog closes, so iResult is read afterwards;
			// it stays null on cancel.
			setLocationRelativeTo(null);
			setVisible(true);
			
			return iResult;
		}
		
		public void yes()
		{
			String str =iIdOnPlate.getText();
			// Empty text gives null, the same result as cancel.
			iResult =str.length()>0 ? str : null;
			
			super.yes();
		}
	}
	
	//---[ TGoToPlateDialog2 ]----------------------------------------------------------------------
	private static class TGoToPlateDialog2
		extends BG_TOptionDialog
	{
	 	/**
	 	 * This static class uses no outer state. It builds its own table, search field, scope
	 	 * editor and filter queue, wired like the main panel: scope-editor predicate into the
	 	 * queue, queue filter set into the table.
	 	 */
	 	private String iResult;
	 	private PL_TPlateSepsTable iTable;
		private MouseHandler iML;
		private ListSelectionHandler iPCL;
		
	 	private BG_TSearchField iSearchField;
	 	private BG_TScopeEditor iScopeEditor;
	 	private FF_TFactory iFilterSetFactory;
	 	private FF_TQueue iFilterSetQueue;
	 	
		TGoToPlateDialog2(Frame inFrame, PL_TProxyProvider inProxyProvider) {
			super(inFrame);
			
			setModal(true);
			setTitle(Loc.translate("p.m.GoToPlate")); // dialog title
			setContent(Build(inProxyProvider));
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			// Yes starts disabled; ListSelectionHandler enables it for exactly one selected row.
			getYesButton().setEnabled(false);
			pack();
		}
		
    //---[ dispose ]------------------------------------------------------------------------------		
    public void dispose()
    {
    	// Frees the content pane, detaches both listeners and frees the table before the window is
    	// disposed. The fields are nulled, so a second dispose skips the table part.
    	BG_TFree.BGFree(getContentPane());
    	
  	  if(iTable!=null) 
  	  {
  	  	// removeMouseListener
  	  	if(iML!=null) iTable.removeMouseListener(iML);
  	  	
    		// removeListSelectionListener
    		if(iPCL!=null) iTable.getSelectionModel().removeListSelectionListener(iPCL);
  	  		
  	  	iTable.BGFree();
  	  }
    	iML=null;
    	iPCL=null;
    	iTable=null;
  	  
    	super.dispose();
    }	
		
		//--- getPreferredSize 
		public Dimension getPreferredSize() { return new Dimension(500, 300); }
		
		//---[ Show ]-------------------------------------------------------------------------------
		private String Show()
		{
			// The table is activated only here, right before the modal dialog opens.
			iTable.Activate(true);
			setLocationRelativeTo(null);
			setVisible(true);
			
			return iResult;
		}
		
		//--- yes
		public void yes()
		{
			PL_TPlateSepWrapper[] wrappers =iTable.getSelectedPlates();
			// Takes the id on plate of the first selected plate, or null when none is selected.
			iResult = wrappers==null || wrappers.length<=0 ? null : wrappers[0].getIdOnPlate();
			
			super.yes();
		}
		
		//---[ Build ]------------------------------------------------------------------------------
		private JPanel Build(PL_TProxyProvider inProxyProvider)
		{
      iML =new MouseHandler();
      iPCL =new ListSelectionHandler();
      
      // Flexoplates table
      iTable =new PL_TPlateSepsTable((byte)3);
      iTable.addMouseListener(iML);
      // Enter in the table is bound to the action key 'nop' in place of the table's default Enter
      // binding.
      iTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),"nop");
      iTable.getSelectionModel().addListSelectionListener(iPCL);
      iTable.setHost(inProxyProvider.GetHost());
      // This private table starts from null preferences.
      iTable.SetUserPreferences(null);

      // Create dedicated filteredits and factory for this special case.
      iSearchField =new BG_TSearchField();
      // The search covers only column 29, labelled 'IdOnPlate'.
      iScopeEditor =new BG_TScopeEditor(new String[]{PL_IIF.sPlateSepsCols[29]}, new String[]{"IdOnPlate"});
      iScopeEditor.setSearchField(iSearchField);
      iScopeEditor.addPropertyChangeListener("predicate",new PredicateChangeHandler());
      
    	// A separate filter factory for 'PlateSeps', independent of the overview table's.
    	iFilterSetFactory =new FF_TFactory("PlateSeps");
      iFilterSetQueue =new FF_TQueue(iFilterSetFactory);
      iFilterSetQueue.addPropertyChangeListener("filterSet",new FilterSetChangeHandler());
			
			JPanel ret=null;
			
			JLabel l;
			JScrollPane sp;
			GridBagConstraints gcc;
			
			// Textfield and filteredits panel
			l=new JLabel(Loc.translate("p.cap.idonpl")); // label

			// Label in column 0, a stretching empty panel in column 1 and the search field in
			// column 2, so the field sits at the right edge.
			JPanel idOnPlateFiltPanel =new JPanel();
	    idOnPlateFiltPanel.setLayout(new GridBagLayout());
	    gcc =new GridBagConstraints();
	    gcc.gridx=0;
	    idOnPlateFiltPanel.add(l,gcc);
	    gcc.gridx=2;
	    idOnPlateFiltPanel.add(iSearchField,gcc);
	    gcc.weightx=1.;
	    gcc.fill=GridBagConstraints.HORIZONTAL;
	    gcc.gridx=1;
	    idOnPlateFiltPanel.add(new JPanel(),gcc);

			sp=new BG_TScrollPane(iTable);
			sp.setBackground(iTable.getBackground());
			sp.getViewport().setBackground(iTable.getBackground());

			ret=new JPanel(new BorderLayout(0, 7));			
			ret.add(idOnPlateFiltPanel, BorderLayout.NORTH);
			ret.add(sp, BorderLayout.CENTER);
			
			return ret;
		}
		
		//---[ PredicateChangeHandler ]-------------------------------------------------------------
		private class PredicateChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent inEvent)
			{
				iFilterSetQueue.setPredicate((BG_IPredicate)inEvent.getNewValue());
			}
		}
	
  	//---[ FilterSetChangeHandler ]-------------------------------------------------------------------
		private class FilterSetChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent inEvent)
			{
				// Unlike the overview, this table receives the filter set carried by the event.
				iTable.filterSelected((DB_TFilterSet)inEvent.getNewValue());
			}
		}

  	//---[ ListSelectionHandler ]---------------------------------------------------------------------
    private class ListSelectionHandler
    	implements ListSelectionListener
    {
      public void valueChanged(ListSelectionEvent inEvent) {
				if(!inEvent.getValueIsAdjusting()) {
					// yes button, should only be enabled when a 'plate sep' is selected
					boolean val =iTable.getSelectedRows().length==1;
					// Updated only after the selection settles; two or more selected rows disable
					// yes again.
					getYesButton().setEnabled(val);
				}
      }
    }

  	//---[ MouseHandler ]-----------------------------------------------------------------------------
    private class MouseHandler 
    	extends MouseAdapter
    {
      public void mouseClicked(MouseEvent inEvent) {
			  // Two or more clicks call yes() directly, without checking whether the yes button is
			  // enabled.
			  if(inEvent.getClickCount()>=2) {
			  	// When double clicked on a line ==> confirm the selection
			  	yes();
			  }
      }
    }		
	}
}
