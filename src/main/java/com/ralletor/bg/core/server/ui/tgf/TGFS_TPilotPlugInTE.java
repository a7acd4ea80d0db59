/*
 * Provides a ticket-browsing plugin: a table of tickets for the global scope or the current job
 * folder, with toolbar, menu and popup actions to open, copy, rename, delete, tag, lock, publish,
 * import, export and sync tickets with a cloud service. The constructor builds the table, the
 * action map and the popup menu; init then attaches the scope bar, the context listener and the
 * ticket-monitor listener, and destroy followed by BGFree detaches them again. Most actions sit in
 * iActions under their command string, and ListSelectionHandler re-enables them from flags
 * gathered over the selected rows. Ticket monitor events, frame-context events and event-broker
 * messages all lead back to reloading the selection model and re-selecting tickets by id.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TTemplateCollector;
import com.ralletor.bg.core.server.ticket.AT_TTemplateTicketVisitor;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketTraverser;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TFilteredTextField;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TRichTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.general.BG_TTransferHandler;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNName;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNProxy;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TBUHandler;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TWorker;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class TGFS_TPilotPlugInTE extends PL_IPlugin implements BG_IFreeable
{
        /**
         * User access right checked by name; holding it lifts the per-ticket rights checks, and
         * either it or sJobTicketUAR is needed for the copy, delete, rename, tag and new-canvas
         * actions to be created at all.
         */
        private static final String     sUAR                    = "tgf.manage";
        /**
         * Second right that, when sUAR is missing, still lets the rights checks in rename, lock,
         * visibility and properties pass for tickets that live in a job folder.
         */
        private static final String     sJobTicketUAR   = "tgf.manage.job";
        
        /**
         * Set once in the constructor from sUAR; ListSelectionHandler also requires it before
         * enabling the visibility and lock actions.
         */
        private boolean                         iHasUserAccessRight             = false;
        /**
         * Lazy cache for hasImportTickets: null until the configuration tree has been read once,
         * then fixed for the plugin's lifetime.
         */
        private Boolean                         iHasImportTickets               = null;

        /**
         * Filled once by the static block; when false the new-canvas action is neither created nor
         * put on the toolbar.
         */
        private static boolean                  sFLSWFTLic                              = false;
        /**
         * Overwritten in the constructor from the fljobenabled check and passed to every ticket
         * frame this plugin opens.
         */
        private boolean                                 iJobEnabled                             = true;
        /**
         * True only when the setting pilot.unlocktickets.allowed is exactly "1", with "0" as the
         * fallback for a missing setting. It adds the lock entry to the popup menu and keeps
         * export enabled for locked global tickets as long as no default or job ticket is
         * selected.
         */
        private boolean                                 iUnlockTicketsAllowed   = "1".equals(BGUtilities.GetString("pilot.unlocktickets.allowed", "0"));
        /**
         * Tri-state cache for isCloudCentric: null means not known yet; a restored event broker
         * connection clears it and a matching event overwrites it.
         */
        private Boolean                                 iCloudCentric                   = null;

        /**
         * Actions keyed by their ACTION_COMMAND_KEY string, filled by registerAction; GetAction
         * returns null for any command that createActions skipped because a right or flag check
         * failed.
         */
        private Hashtable<String,Action>        iActions;
        /**
         * Set in init and nulled by BGFree; the constructor's parameter of the same name shadows
         * it, so the field is still null while the constructor runs.
         */
        private PL_IFrameContext                iContext;
        private TGFS_TBTicketTable              iTicketTable;
        /**
         * Holds the current job folder, proxy provider, ticket filter model and available-actions
         * model that the table and the actions read.
         */
        private TGFS_TMain                              iMain;
        private JPanel                                  iPanel;
        private ContextHandler                  iContextListener;
        /**
         * Same object as the table model, cast once in the constructor; most row indexes in this
         * class are turned into ticket names and states through it.
         */
        private TGFS_TTicketSelectionModel      iTicketSelectionModel1;
        private AT_ISWFTPPHelperFactory         iSWFTPPHelperFactory;
        private TicketMonitorHandler            iTicketMonitorHandler;
        /**
         * Built by GetDedicatedMenu on its first call and reused afterwards.
         */
        private JMenu                           iDedicatedMenu;
        /**
         * Built lazily by getToolbarItems and released by freeToolbarItems.
         */
        private Object[]                                iToolbarItems;
        private BG_TSearchField                 iSearchField;
        private PL_TScopeBar                    iScopeBar;
        /**
         * Created by createScopeBar during init and disposed in destroy.
         */
        private TGFS_TPilotPlugInTEFilterProvider iFilterProvider;
        private PL_TSearchHandler               iSearchHandler;
        private EventBrokerHandler              iEventBrokerHandler;
        /**
         * These three actions live outside iActions; each changes its own label from a mode flag
         * that ListSelectionHandler sets on every selection change.
         */
        private AddRemoveAsFavoriteAction       iAddRemoveAsFavoriteAction;
        private ChangeVisibilityAction          iChangeVisibilityAction;
        private ChangeLockedAction              iChangeLockedAction;

        /**
         * Command strings used as iActions keys and matched in TicketAction.actionPerformed; the
         * refresh action uses the literal "refresh" instead of a constant.
         */
        static final String                     sAcNewCanvas                            = "new";
        static final String                     sAcOpenTic                                      = "open";
        static final String                     sAcCopyTic                                      = "CCT";
        static final String                     sAcDelTic                                       = "delete";
        static final String                     sAcRenameTic                            = "rename";
        static final String                     sAcImportJobTic                         = "AIJT";
        static final String                     sAcImportTic                            = "AIT";
        static final String                     sAcExportTic                                    = "AET";
        static final String                     sAcImportFromEskoCloud  = "importFromEskoCloud";
        static final String                     sAcGetLatestRevisionFromEskoCloud       = "getLatestRevisionFromEskoCloud";
        static final String                     sAcSubmitToEskoCloud            = "submitToEskoCloud";
        static final String                     sAcShareTicket                          = "shareTicket";
        static final String                     sAcRemoveFromEskoCloud          = "removeFromEskoCloud";
        static final String                     sAcShowProperties                       = "properties";
        
        /**
         * Column selection and tag editing commands, registered and dispatched the same way.
         */
        static final String                     sAcColumns                                      = "columns";
        static final String                     sAcTags                                         = "tags";

        /**
         * Task name that routes a ticket to the canvas frame instead of the regular ticket frame,
         * unless shuttle mode is on.
         */
        private static final String     sSwftTask                       = "swft";
        
        /**
         * Runs once when the class is loaded, before any instance exists.
         */
        static
        {
                // license for the workflow canvas
                sFLSWFTLic = BG_TPerm.FlexInfo("flswft");

                // A failure loading the applications database is only printed, while an exception
                // from the two calls below is not caught here and would abort class
                // initialization.
                try
                {
                        Loc.addDatabase("applications");
                }
                catch (Exception ex)
                {
                        ex.printStackTrace();
                }
                Loc.addDatabase("tgf");
                Loc.addDatabase("tgc");
        }

        /**
         * Builds the widgets and actions; it must finish before init, which relies on the
         * registered actions, the search field and iPanel created here.
         */
        public TGFS_TPilotPlugInTE(PL_IFrameContext iContext)
		{
	        // Read once here; the shown code never re-reads it, so rights changed later are not
	        // seen by this instance.
	        iHasUserAccessRight = BG_TPerm.UAR(sUAR);
            JP_TSys.Initialize(Finder.getConfigServer());
			try
			{
		        // CalcCFG returns null when the configuration server fails; the GetChild call
		        // below then throws, and the catch skips the task info provider while iJobEnabled
		        // has already been set.
		        BG_TTree tree = CalcCFG(iContext);
		        iJobEnabled = BG_TPerm.FlexInfo("fljobenabled");
		        
		        BG_TTree childTree = tree.GetChild("Tasks", 47);
		        if (childTree != null)
		        {
			        TGFS_TActions.InstallTaskInfoProvider(new TGFS_TTIPExclAllBut(childTree.GetChildrenList()));
		        }
		        
		        childTree = tree.GetChild("ZZ_Tickets", 47);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
	        iMain = new TGFS_TMain(true);
	        iMain.SetProxyProvider(iContext.GetProxyProvider());
	        iMain.SetTicketFilterModel(TGFS_TTicketFilterModel.GetInstance());
	        iSWFTPPHelperFactory = new TGFS_TSWFTHelperFactory(iContext.GetProxyProvider());
        	iActions = new Hashtable<String,Action>(10);

	        // A missing SHOW_DEFTIC preference counts as true, so default tickets are listed
	        // unless the user turned them off; ContextHandler applies later changes of the same
	        // key.
	        Boolean b = (Boolean)(PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "SHOW_DEFTIC"));
	        boolean bb = b != null ? b.booleanValue() : true;
	        iMain.SetIncludeDefaultTickets(bb);

	        iTicketTable = new TGFS_TBTicketTable();
	        
	        iTicketTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	        // Hides model column 0 from the view, after which what was view column 1 is moved to
	        // the front.
	        iTicketTable.removeColumn(iTicketTable.getColumnModel().getColumn(0));
	        iTicketTable.moveColumn(1, 0); //this is the column with the icons
	        
	        // install the DnD handlers
	        iTicketTable.setTransferHandler(new TicketTransferHandler());
	        // The table only acts as a drag source: dragging is enabled while its drop target is
	        // switched off, so nothing can be dropped onto it.
	        iTicketTable.setDragEnabled(true);
	        iTicketTable.getDropTarget().setActive(false);

	        // Both this listener and the first selection listener only refresh the status text
	        // through updateStatus.
	        iTicketTable.getModel().addTableModelListener(new TicketTableModelHandler());
	        iTicketTable.getSelectionModel().addListSelectionListener(new TicketLisSelectionHandler());
	        	        
	        // The table's model must be a TGFS_TTicketSelectionModel, or this cast fails and the
	        // plugin cannot be built.
	        iTicketSelectionModel1 = (TGFS_TTicketSelectionModel)iTicketTable.getModel();
	        iTicketSelectionModel1.SetIncludeDefTickets(iMain.IsIncludeDefaultTickets());
	        // register for changes of available actions
	        iMain.getActions().addAvailableActionsChangeListener(iTicketSelectionModel1);

	        TGFS_TTicketSelectionPanel sp = new TGFS_TTicketSelectionPanel(iTicketTable);
	        Border border = new EmptyBorder(0, 0, 0, 0);
	        sp.setBorder(border);
	        iPanel = new JPanel();
	        iPanel.setLayout(new BorderLayout());
	        iPanel.add(sp, BorderLayout.CENTER);
	        
	        // createActions must run before createPopupMenu and before init, since both look
	        // actions up in iActions and would get null otherwise.
	        createActions();
	        
	        JPopupMenu cm = createPopupMenu();
	        iTicketTable.setComponentPopupMenu(cm);
	        // Double clicks open a ticket; the second selection listener recomputes which actions
	        // are enabled and how they are labelled.
	        iTicketTable.addMouseListener(new DoubleClickHandler());
	        iTicketTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
	        
            // Created before init because both createScopeBar and getToolbarItems take this field.
            iSearchField = new BG_TSearchField();
            
            // Subscribes to cloud-mapper events so the cloud import action can follow the
            // cloud-centric state.
            installEventBrokerHandler();
		}
        
        /**
         * Prepare the plugin for usage.
         */
        public void init(PL_IFrameContext context)
        {
                // iContext must be assigned before createScopeBar, whose filter provider is
                // initialized with it, and before destroy and BGFree read it.
                iContext = context;
                iContextListener = new ContextHandler();
                
                try
                {
                	// A failed registration is only printed; the plugin then receives no job or
                	// preference events but otherwise keeps working.
                	iContext.AddListener(iContextListener);
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
                // Applies the job already selected in the frame; setJobContext also enables or
                // disables the job-ticket import action.
                setJobContext((PL_TJobElement)iContext.GetJob());

                // The bar starts hidden and sits above the table; the search handler returned by
                // getSearchHandler drives it.
                iScopeBar = createScopeBar(iSearchField);
                iScopeBar.setVisible(false);
                iSearchHandler = new PL_TSearchHandler(iScopeBar);
                iPanel.add(iScopeBar, BorderLayout.NORTH);

                // Listen to ticket monitor
                iTicketMonitorHandler = new TicketMonitorHandler();
                // The monitor is looked up per proxy provider; destroy removes this same listener
                // through the same lookup, so both must use the same provider.
                TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(context.GetProxyProvider());
                monitor.addTicketListener(iTicketMonitorHandler);

                // register for changes of ticket filter model
                iMain.getTicketFilterModel().addPropertyChangeListener(iContextListener);
                
        		// start loading the frip info
        		TGFS_TFripInfoLoader.StartLoading();
        }
	        
        /**
         * Make the plugin visible to the user.
         */
        public void show()
        {        
        	// Marks every action as available again each time the plugin is shown, then moves
        	// focus to the table once pending events have run.
        	recall();
        	SwingUtilities.invokeLater(new BG_TFocusGrabber(iTicketTable));
        }

        /**
         * Hide the plugin.
         */
        public void hide()
        {
        }

        /**
         * Destroy the plugin and free its resources.
         */
        public void destroy()
        {
        	hide();
        	// Teardown goes from the filter provider outward; each step has its own try so one
        	// failure does not stop the next.
        	try
			{
        		if (iFilterProvider != null)
        		{
        			iFilterProvider.dispose();
        		}
			}
        	catch (Exception e)
			{
        		e.printStackTrace();
			}
        	iFilterProvider = null;
        	
        	try
			{
	        	if (iContextListener != null)
	    	    {
	        		// Listener removal needs iContext, which BGFree sets to null, so this has to
	        		// run before BGFree.
	        		iContext.RemoveListener(iContextListener);
	    	    }
			}
        	catch (Exception e)
			{
        		e.printStackTrace();
			}
        	
            // Detaches the monitor listener added in init, using the same proxy provider lookup.
            TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider());
            monitor.removeTicketListener(iTicketMonitorHandler);

        	// Runs last because it nulls the fields the steps above depend on.
        	BGFree();
        }

        public Object GetUserPreferences()
        {
                // Returns a table with two keys, saveasjobtic and TicketTable, which
                // SetUserPreferences reads back.
                Hashtable ht = new Hashtable(3);
                ht.put("saveasjobtic", TGFS_TTicketSaveAsDialog2.GetWasPrevJob() ? Boolean.TRUE : Boolean.FALSE);
                ht.put("TicketTable", iTicketTable.getPreferences());
                return ht;
        }

        public void SetUserPreferences(Object o)
        {
                // A null argument skips all restoring; otherwise the object must be the Hashtable
                // produced by GetUserPreferences.
                Hashtable ht = (Hashtable)o;
                if (ht != null)
                {
                        TGFS_TTicketSaveAsDialog2.SetWasPrevJob((Boolean)ht.get("saveasjobtic"));
                        Object prefObject = ht.get("TicketTable");
                        iTicketTable.setPreferences(prefObject);
                }
        }

        // -----------------------------------------------------------------------
        // PlugIn Support
        // -----------------------------------------------------------------------

        public void performRequest(Hashtable<String,Object> request)
        {
                // Only the Select action is handled and anything else is ignored; its Ids entry
                // must be a list of ticket ids, whose rows are added to the current selection.
                if (request != null && "Select".equals(request.get("Action")))
                {
                        selectTicketIds((List<String>) request.get("Ids"));
                        
                        // ensure that the selection is visible
                        int[] rows = iTicketTable.getSelectedRows();
                        // Only the first selected row is scrolled into view.
                        if (rows.length > 0)
                        {
                                iTicketTable.ensureRowIsVisible(rows[0]);
                        }
                }
        }

        // -----------------------------------------------------------------------
        // /PlugIn Support
        // -----------------------------------------------------------------------

        // -----------------------------------------------------------------------
        // PlugIn
        // -----------------------------------------------------------------------

        /**
         * Returns the items for the toolbar of the plugin.
         */
        public Object[] getToolbarItems()
        {
            // Built on the first call only; rights or flags that change later do not alter the
            // cached array until freeToolbarItems clears it.
            if (iToolbarItems == null)
            {
                ArrayList<Object> items = new ArrayList<Object>();

                // The canvas button, followed by a null entry, appears only with sFLSWFTLic and a
                // registered action.
                if (sFLSWFTLic)
                {
                    // create canvas
                    Action action = GetAction(sAcNewCanvas);
                    if (action != null)
                    {
                        items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.newcanvas")));
                        items.add(null);
                    }
                }
                // Copy, tag and delete buttons exist only when createActions registered them,
                // which needs one of the two access rights; the info button is always registered.
                Action action = GetAction(sAcCopyTic);
                if (action != null)
                {
                    items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.copytic")));
                }
                action = GetAction(sAcTags);
                if (action != null)
                {
                    items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.tagtic")));
                }

                action = GetAction(sAcDelTic);
                if (action != null)
                {
                    items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.deltic")));
                }

                action = GetAction(sAcShowProperties);
                if (action != null)
                {
                        items.add(new BG_TActionAdapter(action, Loc.translate("tgf.toolbar.info")));
                }

                //      right alignment
                if (!items.isEmpty())
                {
                	// Glue is added only when some button precedes it, so the search field ends up
                	// at the right edge.
                	items.add(Box.createHorizontalGlue());
                }

                if (iSearchField != null)
                {
                    // A 5-pixel gap is put before the search field on every platform except Mac OS
                    // X.
                    if (!BG_TSystem.MAC_OS_X)
                    {
                            items.add(Box.createHorizontalStrut(5));
                    }
                    items.add(iSearchField);
                }
                iToolbarItems = new Object[items.size()];
                items.toArray(iToolbarItems);
            }
            return iToolbarItems;
        }

        /**
         * Returns the registered Action object for name.
         * @param name name of the action
         * @return Action object
         */
        public Action GetActionForMenuItem(String name)
        {
                // Menu names are mapped to plugin actions: duplicate becomes the copy command, and
                // find, search and viewsearchcriteria come from the scope bar, which only exists
                // after init has run.
                if (name.equals("duplicate"))
                {
                        name = sAcCopyTic;
                }
                else if (name.equals("find"))
                {
                        return iScopeBar.getFindAction();
                }
                else if (name.equals("search"))
                {
                        return iScopeBar.getSearchAction();
                }
                else if (name.equals("viewsearchcriteria"))
                {
                        return iScopeBar.getToggleSearchCriteriaAction();
                }
                
                // Any other name is looked up directly and may give null.
                return GetAction(name);
        }

        /**
         * Returns the plugin's own menu.
         */
        public JMenu GetDedicatedMenu()
        {
            // Created on the first call and cached. createActions always registers the job-ticket
            // import and ticket import actions, so both blocks below always run, giving: job
            // import, separator, import, optional cloud import, export, optional cloud group,
            // separator, favorite, separator, visibility.
            if (iDedicatedMenu == null)
            {
                iDedicatedMenu = new JMenu(Loc.translate("p.m.TICKET"));

                // sep records whether an earlier group exists, so a separator only goes between
                // groups and never at the top.
                boolean sep = false;
                Action action = GetAction(sAcImportJobTic);
                if (action != null)
                {
                    if (sep) iDedicatedMenu.addSeparator();
                    JMenuItem mi = iDedicatedMenu.add(action);
                    mi.setIcon(null);
                    sep = true;
                }
                action = GetAction(sAcImportTic);
                if (action != null)
                {
                    if (sep) iDedicatedMenu.addSeparator();
                    JMenuItem mi = iDedicatedMenu.add(action);
                    mi.setIcon(null);
                    
                    // The cloud import item is added only under the aecloudenable flag, the same
                    // flag under which createActions registered it, so GetAction does not give
                    // null here.
                    if (BG_TPerm.FlexInfo("aecloudenable"))
                    {
						mi = iDedicatedMenu.add(GetAction(sAcImportFromEskoCloud));
						mi.setIcon(null);
                    }
					mi = iDedicatedMenu.add(GetAction(sAcExportTic));
					mi.setIcon(null);
					
					// The four cloud sync items form their own group after a separator, again only
					// with the aecloudenable flag.
					if (BG_TPerm.FlexInfo("aecloudenable"))
					{
						iDedicatedMenu.addSeparator();
						
						mi = iDedicatedMenu.add(GetAction(sAcGetLatestRevisionFromEskoCloud));
						mi.setIcon(null);

		                mi = iDedicatedMenu.add(GetAction(sAcSubmitToEskoCloud));
		                mi.setIcon(null);
		                
		                mi = iDedicatedMenu.add(GetAction(sAcShareTicket));
		                mi.setIcon(null);
		                
						mi = iDedicatedMenu.add(GetAction(sAcRemoveFromEskoCloud));
						mi.setIcon(null);
					}
					
                    sep = true;
                }

                if (sep) iDedicatedMenu.addSeparator();
                // The favorite and visibility actions are fields rather than iActions entries, so
                // they are added unconditionally.
                JMenuItem mi = iDedicatedMenu.add(iAddRemoveAsFavoriteAction);
                mi.setIcon(null);
                sep = true;
                
                if (sep) iDedicatedMenu.addSeparator();
                mi = iDedicatedMenu.add(iChangeVisibilityAction);
                mi.setIcon(null);
                sep = true;
            }
            return iDedicatedMenu;
        }

        /**
         * Return the properties panel for the Plugin.
         */
        public JPanel getPanel()
        {
                return iPanel;
        }

        public PL_ISearchHandler getSearchHandler()
        {
                return iSearchHandler;
        }
        
        public void SetJobFolder(BG_TJFRef jfRef)
        {
                // The table only follows when iMain.SetJobFolder returns true, which keeps both on
                // the same folder; if the table call then fails, iMain keeps the new folder
                // anyway.
                if (iMain.SetJobFolder(jfRef))
                {
                	try
					{
                		iTicketTable.SetJobFolder(jfRef);
					}
                	catch (Exception e)
					{
						e.printStackTrace();
					}
                }
        }

        // -----------------------------------------------------------------------
        // /PlugIn
        // -----------------------------------------------------------------------

        // -----------------------------------------------------------------------
        // FreeableObject
        // -----------------------------------------------------------------------

        public void BGFree()
        {
        	try
			{
        		// Teardown order: leave the event broker, detach the selection model and
        		// iContextListener from iMain's models while iMain still exists, free iMain and
        		// the toolbar items, then drop the references. After this no other method of the
        		// plugin should be called.
        		uninstallEventBrokerHandler();
        		
        		if (iMain != null)
				{
	                if (iMain.getActions() != null)
	                {
	                	// dont listen anymore
	                	iMain.getActions().removeAvailableActionsChangeListener(iTicketSelectionModel1);
	                }
	                if (iMain.getTicketFilterModel() != null)
	                {
	                	// dont listen anymore
	                	iMain.getTicketFilterModel().removePropertyChangeListener(iContextListener);
	                }
				}
        		if (iMain != null)
                {
                        iMain.BGFree();
                }
				freeToolbarItems();

                iTicketTable = null;
                iTicketSelectionModel1 = null;
                iMain = null;
                iContext = null;
                iContextListener = null;
			}
        	catch (Exception e)
			{
        		e.printStackTrace();
			}
        }

        // -----------------------------------------------------------------------
        // /FreeableObject
        // -----------------------------------------------------------------------
        Action GetAction(String name)
        {
                // Gives null for commands that were never registered, so callers check the result.
                return iActions.get(name);
        }
        
        private void installEventBrokerHandler()
		{
        	// open EventBroker filters
	        Map<String,Object> filterMap = new HashMap<String, Object>();
	        // These values match the Type and Operation checks in EventBrokerHandler.HandleEvent,
	        // so only cloud-centric state messages are asked for.
	        filterMap.put("Type", "CloudMapper");
	        filterMap.put("Operation", "CSSch");
	        
	        // Filter and listener registration sit in separate tries, so a failing filter does not
	        // stop the listener from being registered.
	        try
	        {
		        BG_TEBListener.GetInstance().AddFilter(filterMap);
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
	        
	        // register for EventBroker events
	        try
	        {
	        	// One handler serves as both event and connection listener;
	        	// uninstallEventBrokerHandler removes it in both roles.
	        	iEventBrokerHandler = new EventBrokerHandler();
        		BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
        		BG_TEBListener.GetInstance().addConnectionListener(iEventBrokerHandler);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
		}
        
        private void uninstallEventBrokerHandler()
		{
        	// unregister for EventBroker events
	        try
	        {
                BG_TEBListener.GetInstance().removeConnectionListener(iEventBrokerHandler);
	        	BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
		}
        
        private boolean isCloudCentric()
		{
        	// The cloud proxy is asked only while the cache is null. The CloudCentric entry must
        	// be Boolean TRUE, so a missing or non-Boolean entry gives false, and a failed query
        	// also caches false until a connection restore or an event resets it.
        	if (iCloudCentric == null)
        	{
        		try
				{
			    	Object tmp = getCloudProxy().getInfo().get("CloudCentric");
			    	iCloudCentric = Boolean.TRUE.equals(tmp);
				}
        		catch (Exception e)
				{
        			e.printStackTrace();
        			iCloudCentric = false;
				}
        	}
			return iCloudCentric;
		}

        // -----------------------------------------------------------------------
        // private methods
        // -----------------------------------------------------------------------

        private static BG_TTree CalcCFG(PL_IFrameContext iContext)
        {
                // Gives null when the configuration path cannot be read; the caller's own try then
                // catches the follow-up failure.
                BG_TTree ret = null;
                try
                {
                        ret = (BG_TTree)(Finder.getConfigServer().Get(iContext.GetConfigurationPath()));
                }
                catch (Exception ex)
                {
                	ex.printStackTrace();
                }
                return ret;
        }

        private void recall()
        {
        	try
			{
				// Called from show, so any earlier narrowing of the available actions is reset
				// whenever the plugin becomes visible.
				iMain.getActions().SetAllActionsAsAvailable();
			}
        	catch (Exception e)
			{
        		e.printStackTrace();
			}
        }

        // free toolbar items
        private void freeToolbarItems()
        {
            // Only entries implementing BG_IFreeable are freed; glue, struts and null entries are
            // skipped. The array is then dropped so the next getToolbarItems call rebuilds it.
            if (iToolbarItems != null)
            {
                for (int t = 0; t < iToolbarItems.length; t++)
                {
                    if (iToolbarItems[t] instanceof BG_IFreeable)
                    {
                        ((BG_IFreeable)iToolbarItems[t]).BGFree();
                    }
                }
            }
            iToolbarItems = null;
        }
        
        private void setJobContext(PL_TJobElement jobElement)
        {
                // Slots filled here: 0 job name, 1 job folder, 2 type, 3 job id, 4 wrapper. With
                // no job all five stay null, and that empty reference is still passed on to
                // SetJobFolder.
                Object[] objs = new Object[5];
                Action importJobTicketAction = GetAction(sAcImportJobTic);
                boolean haveJob = false;
                if (jobElement != null)
                {
                        objs[2] = BG_TJFRef.sTypeJF;
                        objs[1] = jobElement.GetJobFolder();
        				objs[0] = jobElement.GetWrapper().getName();
                        objs[3] = jobElement.GetWrapper().getJID();
                        objs[4] = jobElement.GetWrapper();
                        haveJob = true;
                }
                // The job-ticket import is enabled exactly when a job element is given.
                if (importJobTicketAction != null)
                {
                        importJobTicketAction.setEnabled(haveJob);
                }
                SetJobFolder(new BG_TJFRef(objs));
        }


        // -----------------------------------------------------------------------
        // customization
        // -----------------------------------------------------------------------
        private void createActions()
        {
				// Copy, delete, rename, tags and, with sFLSWFTLic, the new-canvas action need
				// either access right; without both they are never registered and every later
				// lookup of them gives null.
				if (iHasUserAccessRight || BG_TPerm.UAR(sJobTicketUAR))
				{
					if (sFLSWFTLic)
					{
						TicketAction action = new TicketAction(Loc.translate("tgf.men.newcanvas"),
						sAcNewCanvas, BG_TImageIcon.LoadImageFor("workflow_new_button"), null);
						registerAction(action);
					}
	
					TicketAction action = new TicketAction(Loc.translate("tgf.men.copytic"),
					sAcCopyTic, BG_TImageIcon.LoadImageFor("ticket_copy_button"), null);
					// Ctrl-D, or Command-D on Mac, through the platform's menu shortcut mask.
					action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
					registerAction(action);
					// Selection-dependent actions start disabled; ListSelectionHandler enables
					// them once rows are selected.
					action.setEnabled(false);

					action = new TicketAction(Loc.translate("tgf.men.deltic"),
					sAcDelTic, BG_TImageIcon.LoadImageFor("delete_button"), null);
					registerAction(action);
					action.setEnabled(false);
	
					action = new TicketAction(Loc.translate("tgf.men.renametic"),
					sAcRenameTic, null, null);
					registerAction(action);
					action.setEnabled(false);
					
					action = new TicketAction(Loc.translate("tgf.men.tagtic"),
					sAcTags, BG_TImageIcon.LoadImageFor("tags_button"), null);
					registerAction(action);
					action.setEnabled(false);
				}
                iAddRemoveAsFavoriteAction = new AddRemoveAsFavoriteAction();
                iChangeVisibilityAction = new ChangeVisibilityAction();
                iChangeLockedAction = new ChangeLockedAction();
                
                // Without sUAR the visibility and lock actions start disabled, and since
                // ListSelectionHandler also checks iHasUserAccessRight they stay that way.
                if (!iHasUserAccessRight)
				{
					iChangeVisibilityAction.setEnabled(false);
					iChangeLockedAction.setEnabled(false);
				}

                TicketAction action = new TicketAction(Loc.translate("tgf.men.opentic"),
                sAcOpenTic, null, null);
                registerAction(action);
                action.setEnabled(false);

				action = new TicketAction(Loc.translate("tgf.men.importjobtic"),
				sAcImportJobTic, null, null);
				registerAction(action);
				action.setEnabled(false);
                
				action = new TicketAction(Loc.translate("tgf.men.importtics"),
				sAcImportTic, null, null);
				registerAction(action);
				// Import, column selection and refresh need no selection and start enabled.
				action.setEnabled(true);
				
				// Cloud import is registered only with aecloudenable and starts disabled while the
				// server is cloud centric; isCloudCentric may query the cloud proxy here on its
				// first use.
				if (BG_TPerm.FlexInfo("aecloudenable"))
				{
					action = new TicketAction(Loc.translate("tgf.men.importticfromeskocloud"),
						sAcImportFromEskoCloud, null, null);
					registerAction(action);
					action.setEnabled(!isCloudCentric());
				}
				
				action = new TicketAction(Loc.translate("tgf.men.exporttic"),
						sAcExportTic, null, null);
						registerAction(action);
						action.setEnabled(false);

				// The four cloud sync actions share the same flag and start disabled.
				if (BG_TPerm.FlexInfo("aecloudenable"))
				{
					action = new TicketAction(Loc.translate("tgf.men.GET_LATEST_TICKET_FROM_ESKO_CLOUD"),
						sAcGetLatestRevisionFromEskoCloud, null, null);
					registerAction(action);
					action.setEnabled(false);
					
					action = new TicketAction(Loc.translate("tgf.men.SUBMIT_TICKET_TO_ESKO_CLOUD"),
		                sAcSubmitToEskoCloud, null, null);
					registerAction(action);
					action.setEnabled(false);
					
					action = new TicketAction(Loc.translate("tgf.men.SHARE_TICKET"),
		                sAcShareTicket, null, null);
					registerAction(action);
					action.setEnabled(false);
					
					action = new TicketAction(Loc.translate("tgf.men.REMOVE_TICKET_FROM_ESKO_CLOUD"),
						sAcRemoveFromEskoCloud, null, null);
					registerAction(action);
					action.setEnabled(false);
				}
				
				action = new TicketAction(Loc.translate("tgf.toolbar.info"),
                sAcShowProperties, BG_TImageIcon.LoadImageFor("f_info"), null);
                registerAction(action);
                action.setEnabled(false);
                
				action = new TicketAction(Loc.translate("tgf.men.SELECT_COLUMNS_IN_TICKETS"),
					sAcColumns, null, null);
					registerAction(action);
					action.setEnabled(true);
				
                // Refresh uses the literal command "refresh", which actionPerformed matches
                // directly.
                action = new TicketAction(Loc.translate("p.m.REFRESH"),
                "refresh", null, null);
                registerAction(action);
                action.setEnabled(true);
        }

        private JPopupMenu createPopupMenu()
        {
                // Builds the table's context menu once, from the constructor. With both rights and
                // aecloudenable the groups are: open | visibility | copy, delete, rename | tags |
                // export | four cloud items | favorite, plus an optional lock entry. Without the
                // rights, copy, delete, rename and tags drop out and export follows visibility
                // directly.
                JPopupMenu cm = new JPopupMenu();
                JMenuItem mi;
                // sep means a group was just closed and a separator is due before the next item;
                // delete sets sepdone so rename, which follows it, does not start a new group of
                // its own.
                boolean sep = false;

                Action action = GetAction(sAcOpenTic);
                if (action != null)
                {
                        mi = cm.add(action);
                        mi.setIcon(null);
                        sep = true;
                }

                if (sep) cm.addSeparator();

                mi = cm.add(iChangeVisibilityAction);
                mi.setIcon(null);
                sep = true;

                action = GetAction(sAcCopyTic);
                if (action != null)
                {
                        if (sep) cm.addSeparator();
                        mi = cm.add(action);
                        mi.setIcon(null);
                        sep = false;
                }

                action = GetAction(sAcDelTic);
                boolean sepdone = false;
                if (action != null)
                {
                        sepdone = true;
                        if (sep) cm.addSeparator();
                        mi = cm.add(action);
                        mi.setIcon(null);
                }

                action = GetAction(sAcRenameTic);
                if (action != null)
                {
                        if (sep && !sepdone) cm.addSeparator();
                        mi = cm.add(action);
                        mi.setIcon(null);
                        sep = true;
                        sepdone = false;
                }
                
                action = GetAction(sAcTags);
                if (action != null)
                {
                	if (sep) cm.addSeparator();
                	mi = cm.add(action);
               		mi.setIcon(null);
               		sep = true;
               		sepdone = false;
                }
                
                action = GetAction(sAcExportTic);
				if (action != null)
				{
					if (sep) cm.addSeparator();
					mi = cm.add(action);
					mi.setIcon(null);
					sep = true;
					sepdone = false;
				}
				
				if (BG_TPerm.FlexInfo("aecloudenable"))
				{
					action = GetAction(sAcGetLatestRevisionFromEskoCloud);
					if (action != null)
					{
						if (sep) cm.addSeparator();
						mi = cm.add(action);
						mi.setIcon(null);
						
						mi = cm.add(GetAction(sAcSubmitToEskoCloud));
						mi.setIcon(null);

						mi = cm.add(GetAction(sAcShareTicket));
						mi.setIcon(null);

						mi = cm.add(GetAction(sAcRemoveFromEskoCloud));
						mi.setIcon(null);
						
						sep = true;
						sepdone = false;
					}
				}

                if (sep) cm.addSeparator();
                mi = cm.add(iAddRemoveAsFavoriteAction);
                mi.setIcon(null);
                sep = true;
                
                // The lock entry appears only when unlocking is allowed, and it always gets its
                // own separator.
                if (iUnlockTicketsAllowed)
                {
                	cm.addSeparator();
                	cm.add(iChangeLockedAction);
                }
                
                return cm;
        }

        private void updateStatus()
        {
        	// With no selection the text shows the total, using the singular message only for
        	// exactly one row, so an empty table uses the plural message with 0. With a selection
        	// it shows selected and total counts, such as 2 of 15.
        	if (iTicketTable.getSelectedRowCount() == 0)
			{
        		if (iTicketTable.getModel().getRowCount() == 1)
				{
					setStatus(Loc.translate("tgf.status.oneticket"));
				}
        		else
				{
        			setStatus(Loc.translate("tgf.status.multipletickets", iTicketTable.getModel().getRowCount()));
				}
			}
        	else
			{
            	setStatus(Loc.translate("tgf.status.selectedtickets", iTicketTable.getSelectedRowCount(), iTicketTable.getModel().getRowCount()));
			}
        }
        
        private void registerAction(Action action)
        {
                // The action command doubles as the map key, so a second action with the same
                // command would replace the first.
                iActions.put((String)(action.getValue(Action.ACTION_COMMAND_KEY)), action);
        }

        // -----------------------------------------------------------------------
        // actions
        // -----------------------------------------------------------------------
        private void customizeColumns()
        {
            iTicketTable.showColumnSelectionDialog();
        }
        
        private String getSelectedTicketId()
        {
        	// Uses the first selected row as reported by JTable.getSelectedRow and gives null when
        	// nothing is selected; with several rows selected only the topmost counts.
        	String ticSpec = null;
        	int sr = iTicketTable.getSelectedRow();
        	if (sr >= 0)
			{
				ticSpec = iTicketSelectionModel1.getFullTicketNameAt(sr);
			}
        	return ticSpec;
        }

        private String[] getSelectedTicketIds()
        {
            // One full ticket name per selected view row, in ascending row order, or an empty
            // array when nothing is selected.
            final String[] result;
            int[] sr = iTicketTable.getSelectedRows();
            if (sr.length > 0)
            {
                result = new String[sr.length];
                for (int i = 0; i < sr.length; ++i)
                {
                    result[i] = iTicketSelectionModel1.getFullTicketNameAt(sr[i]);
                }
            }
            else
            {
                result = new String[0];
            }
            return result;
        }

        private void recallTable(String jobFolder)
        {
            try
            {
                // Only null versus non-null matters: any job folder value reloads the job-folder
                // tickets and null reloads the global ones; failures are only printed.
                if (jobFolder != null)
                    iTicketSelectionModel1.RecallJFTickets(true);
                else
                    iTicketSelectionModel1.RecallGTickets(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void selectTicketId(String ticketId)
        {
        	// findBySpec gives a negative value for unknown ids, which selectRow ignores.
        	selectRow(iTicketSelectionModel1.findBySpec(ticketId));
        }
        
        private void selectRow(int i)
		{
        	if (i >= 0)
			{
        		// Adds to the existing selection rather than replacing it.
        		iTicketTable.getSelectionModel().addSelectionInterval(i, i);
                iTicketTable.ensureRowIsVisible(i);
			}
		}

        /**
         * Adds the rows of the given ids to the current selection, merging consecutive rows into
         * one interval: ids on rows 3, 4, 5 and 9 give the intervals 3-5 and 9-9. A row only
         * extends the interval when it comes right after the previous one, so ids in row order 5,
         * 4 give two single-row intervals; unknown ids are skipped and an empty list adds nothing.
         */
        private void selectTicketIds(List<String> ticketIds)
		{
        	int first = -1;
        	int last = -1;
			for (int i = 0; i < ticketIds.size(); ++i)
			{
				String ticketId = ticketIds.get(i);
				int row = iTicketSelectionModel1.findBySpec(ticketId);
				
				if (row >= 0)
				{
					if (first == -1)
					{
						// first
						first = last = row;
					}
					else if (row == (last + 1))
					{
						// extend
						last = row;
					}
					else
					{
						// didn't match, flush interval
						iTicketTable.getSelectionModel().addSelectionInterval(first, last);
						first = last = row;
					}
				}
			}
			
			// final interval?
			if (first != -1)
			{
				// Flushes the interval still open after the loop, which holds at least the last
				// row found.
				iTicketTable.getSelectionModel().addSelectionInterval(first, last);
			}
		}
        
        /**
         * Start a new canvas with the default template.
         */
    	private void createNewWorkflow()
    	{
    		// Opens a frame for this fixed ticket spec through the same routing as any other id.
    		createTicketFrame("/swft/Default");
    	}

        /**
         * Open the ticket with the given specification.
         */
        private void openTicket(String ticId)
    	{
    		// An already visible frame for the same ticket is restored from its minimized state
    		// and raised instead of a second frame being opened.
    		Frame frame = getTicketFrame(ticId);
    		if (frame != null)
    		{
    			frame.setExtendedState(Frame.NORMAL);
    			frame.toFront();
    		}
    		else
    		{
	            createTicketFrame(ticId);
    		}
    	}
    	
    	/**
    	 * Searches the visible frames of the kind that would be opened for this id: canvas frames
    	 * for the swft task outside shuttle mode, regular ticket frames otherwise. A frame matches
    	 * when its spec equals the id, or equals it once a leading slash is added, so id /a/b
    	 * matches a frame holding a/b.
    	 */
    	private Frame getTicketFrame(String ticketId)
		{
			Frame frame = null;

			String taskId = ticketId != null ? TGFS_TTicket.TaskNameFromTicketName(ticketId) : null;
			
			if (TGFS_TPilotPlugInTE.sSwftTask.equals(taskId) && !TGFS_TUtl.isShuttleMode())
			{
				// SWFT ticket
				Frame[] frames = Frame.getFrames();
                for (Frame f : frames)
				{
                    if (f.isVisible() && f instanceof TGFS_TSWFTTicketFrame)
                    {
                    	TGFS_TSWFTTicketFrame ff = (TGFS_TSWFTTicketFrame) f;
                    	String ticSpec = ff.getTicketSpec();
                        if (ticketId.equals(ticSpec) || ticketId.equals("/"+ticSpec))
                        {
                        	frame = f;
                        	break;
                        }
					}
				}
			}
			else
			{
				// regular ticket
                Frame[] frames = Frame.getFrames();
                for (Frame f : frames)
				{
                    if (f.isVisible() && f instanceof TGFS_TNewTicketFrame)
                    {
                    	TGFS_TNewTicketFrame ff = (TGFS_TNewTicketFrame) f;
                    	String ticSpec = ff.getTicketSpec();
                        if (ticketId.equals(ticSpec) || ticketId.equals("/"+ticSpec))
                        {
                        	frame = f;
                        	break;
                        }
					}
				}
			}
			return frame;
		}

    	/**
    	 * Helper to open a ticket frame.
    	 */
    	private JFrame createTicketFrame(String ticId)
		{
    		// frame is the window hosting the plugin panel and is used only for the busy
    		// indicator; the finally block clears the indicator even after the returns inside the
    		// try.
    		JFrame frame = null;
    		try
    		{
    			frame = (JFrame) BGUtilities.FrameForComponent(iPanel);
    	        if (frame != null)
    	        {
    	            BGUtilities.setGlobalBusyOn(frame.getContentPane());
    	        }
    	        
				TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider());
				// The proxy is null for a ticket the monitor does not know yet; an swft id then
				// still takes the canvas route.
				TGFS_ITicketProxy info = monitor.getTicketProxy(ticId);

    	        String taskId = ticId != null ? TGFS_TTicket.TaskNameFromTicketName(ticId) : null;
	 			
	 			// Chain tickets of the swft task get the regular ticket frame instead of the
	 			// canvas.
	 			if (sSwftTask.equals(taskId) && !TGFS_TUtl.isShuttleMode() && (info == null || !info.isChain()))
				{
					TGFS_TSWFTTicketFrame tf = new TGFS_TSWFTTicketFrame(iJobEnabled, iMain.GetProxyProvider());
					tf.Set(iMain.GetCurrJobFolder(), ticId);
					tf.setVisible(true);
					// Frames report property changes to iContextListener, whose propertyChange
					// reloads the model and re-selects.
					tf.AddPropertyChangeListener(iContextListener);
					return tf;
				}
				else
				{
					// The regular frame is also told whether shuttle mode is on, and is placed
					// relative to the plugin panel.
					TGFS_TNewTicketFrame tf = new TGFS_TNewTicketFrame(iJobEnabled, iMain.GetProxyProvider(), TGFS_TUtl.isShuttleMode());
					tf.Set(iMain.GetCurrJobFolder(), ticId);
					tf.pack();
					tf.setLocationRelativeTo(iPanel);
					tf.setVisible(true);
					tf.AddPropertyChangeListner(iContextListener);
					return tf;
				}
    		}
    		catch (Exception ex)
    		{
    			// Any failure while building the frame is printed and gives null; both callers
    			// ignore the returned frame.
    			ex.printStackTrace();
    			return null;
    		}
    		finally
    		{
    			if (frame != null)
    			{
    				BGUtilities.setGlobalBusyOff(frame.getContentPane());
    			}
    		}
    	}

    	/**
    	 * Needs iContext, so it is only called from init. The filter provider created here is the
    	 * one destroy disposes.
    	 */
    	private PL_TScopeBar createScopeBar(BG_TSearchField searchField)
		{
			iFilterProvider = new TGFS_TPilotPlugInTEFilterProvider();
			iFilterProvider.init(iContext);
			
			// Two parallel arrays of six entries each: search field keys and their localized
			// column captions, paired by index.
			BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
                    new String[]
                    {
                            "TaskType", "TicketName", "Tags", "Description", "User", "MasterLocation",
                    },
                    new String[]
                    {
                            Loc.translate("tgf.column.Task"), Loc.translate("tgf.column.TicketGallery"), Loc.translate("tgf.column.Tags"), Loc.translate("tgf.column.Description"), Loc.translate("tgf.column.User"), Loc.translate("tgf.column.MasterLocation"),
                    });

			scopeEditor.setSearchField(searchField);
			
            // An AND of one FileType comparison with a fresh choice rule, set below as the scope
            // bar's default predicate.
            BG_TComparisonPredicate cp = new BG_TComparisonPredicate(
                "FileType", new BG_TChoiceRule());

            BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(
                BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { cp, });

            BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
            predicateEditor.setTemplates(iFilterProvider.getTemplates());
            
            PL_TScopeBar scopeBar = new PL_TScopeBar();
            scopeBar.setSearchField(searchField);
            scopeBar.setScopeEditor(scopeEditor);
            scopeBar.setPredicateEditor(predicateEditor);
            scopeBar.setDefaultPredicate(defaultPredicate);
            scopeBar.setFilterProvider(iFilterProvider);

            scopeBar.getSaveButton().setVisible(true);
            
            // Only the predicate property is observed; each new predicate goes straight to the
            // selection model.
            scopeBar.addPropertyChangeListener(
            		"predicate", new PredicateChangeHandler());
            
            return scopeBar;
		}

		/**
    	 * Waits briefly until the ticket monitor knows the given ticket.
    	 */
    	private void waitForTicSpec(String ticSpec)
        {
            // Polls the monitor up to 20 times with 50 ms pauses, so it waits at most about one
            // second and then returns even if the ticket never shows up; callers reload and select
            // regardless.
            TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider());
            for (int i = 0; i < 20; i++)
            {
                if (monitor.getTicketProxy(ticSpec) != null)
                {
                    break;
                }
                try
				{
					Thread.sleep(50);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
            }
        }
        
        private boolean hasImportTickets()
		{
        	// The result is set to TRUE before the tree is read, so a missing path or any other
        	// read error leaves imports enabled; only the value "0" under ImportTicketsEnabled
        	// disables them. The answer is cached, so later configuration changes are not seen.
        	if (iHasImportTickets == null)
			{
        		iHasImportTickets = Boolean.TRUE;
				try
				{
					BG_TTree pathTree = (BG_TTree)(Finder.getConfigServer().Get("/Resources/PilotPlus/Tickets/"));
					if ("0".equals(pathTree.GetDataOfChild("ImportTicketsEnabled")))
					{
						iHasImportTickets = Boolean.FALSE;
					}
				}
				catch (CFS_TProxy.CFS_EIllegalPath ex)
				{
					// tree may not exist, keep the default
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			return iHasImportTickets;
		}
        
        private CM_TProxy getCloudProxy() throws Exception
		{
    		// Resolves the cloud proxy from the shared resource container on every call; callers
    		// wrap it in their own error handling.
    		BG_IResourceContainer resCon = BG_TResourceContainer.getInstance();
    		return resCon.getResource(CM_TProxy.class);
		}

		/**
		 * Reloads the table and selects the given ids after an import. Distinct job folders are
		 * collected from the ids: exactly one folder reloads the job tickets, while none or
		 * several reload the global list. For example, two ids in folder J1 plus one global id
		 * collect only J1, so the job tickets are reloaded.
		 */
		private void ensureTicketsVisible(List<String> ticketIds, long sleep)
        {
        	if (ticketIds != null && !ticketIds.isEmpty())
			{
        		List<String> infoIds = null;
        		for (String ticId : ticketIds)
				{
					String jobId = TGFS_TTicket.JobFolderFromTicketName(ticId);
					if (jobId != null)
					{
						if (infoIds == null)
						{
							infoIds = new ArrayList<String>();
						}
						if (!infoIds.contains(jobId))
						{
							infoIds.add(jobId);
						}
					}
				}
            	
            	// optional delay before the tickets are re-read
            	if (sleep > 0)
				{
					// The sleep gives the server time before the reload; an interrupt is printed
					// and the method carries on.
					try
					{
						Thread.sleep(sleep);
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
				
				// ensure that the newly added ticket is visible
            	if (infoIds != null && infoIds.size() == 1)
				{
	            	recallTable(infoIds.get(0));
				}
            	else
				{
	            	recallTable(null);
				}
            	
				// The ids are added to the current selection, and the first id is then scrolled
				// into view if it has a row.
				selectTicketIds(ticketIds);
				
				if (!ticketIds.isEmpty())
				{
					String ticketId = ticketIds.get(0);
					int row = iTicketSelectionModel1.findBySpec(ticketId);
					if (row != -1)
					{
						iTicketTable.ensureRowIsVisible(row);
					}
				}
			}
        }
        
        /**
         * Locks or unlocks the given global tickets.
         */
        private static void setLocked(Vector<String> ticketIds, boolean locked) throws Exception
		{
        	// validate
			for (String ticketId : ticketIds)
			{
				// A first pass checks every id before anything is written: a job-folder ticket or
				// a default ticket aborts the whole call with an exception, so a mixed list
				// changes nothing.
				String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketId);
				if (jobFolder != null)
				{
					throw new Exception("Job tickets cannot be locked.");
				}
				
                if (TGFS_TTicket.IsDefaultTicketName(ticketId))
                {
                    throw new Exception(Loc.translate("tgf.tickedt.msg.DEF_NO_WRITE"));
                }
			}
			
			// Locking rewrites each ticket: it is loaded, traversed to collect the smart names its
			// templates use, marked locked, stripped of UserName and CreationTime, and saved under
			// the same id. A failure midway leaves the tickets before it already saved.
			if (locked) // try to lock
			{
	            // Gather smart names
	            AT_TTemplateCollector smartNameCollector = new AT_TTemplateCollector();
	            AT_TTemplateTicketVisitor templateTicketVisitor = new AT_TTemplateTicketVisitor(smartNameCollector);
	            templateTicketVisitor.setConfigureProxy(BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class));
	            AT_TTicketTraverser traverser = new AT_TTicketTraverser();

				for (String ticketId : ticketIds)
				{
					AT_TTicket ticket = TGFS_TTicket.LoadTicket(ticketId);

	                traverser.accept(ticket, templateTicketVisitor);

					ticket.SetLocked(locked);
	                // remove user-specific fields
	                ticket.TaskInfo().remove("UserName");
	                ticket.TicketInfo().remove("CreationTime");

					TGFS_TTicket.SaveTicket(ticket, ticketId);
				}

                // Strip modification info from the user-defined smart names used in the tickets
                Set<String> names = smartNameCollector.get();
                // Each collected name that is a user-defined smart name carrying ModifiedBy or
                // ModificationDate is replaced by a version without those two keys; all other
                // names are skipped.
                if (!names.isEmpty())
                {
                        PL_TSNProxy proxy = new PL_TSNProxy((PL_TProxyProvider)(BG_TResourceContainer.getInstance()));
                        for (String name : names)
                        {
                        	PL_TSNName sn = proxy.getSmartName(name);
                        	if (sn == null || !sn.isUserDefined())
							{
								continue;
							}
                        	Map<String,Object> def = sn.getDefinition();
                                if (!(def.containsKey("ModifiedBy") || def.containsKey("ModificationDate")))
                                {
                                	continue;
                                }
                                // The definition is copied before keys are removed, so the map
                                // returned by getDefinition is not changed in place.
                                Map<String,Object> ndef = new Hashtable<String,Object>(def);
                                ndef.remove("ModifiedBy");
                                ndef.remove("ModificationDate");
                                proxy.updateSmartName(sn, sn.withDefinition(ndef));
                        }
                }
			}
			else
			{
				// unlocking only changes the ticket attributes
				Hashtable<String,Object> ticAttr = new Hashtable<String,Object>();
				// Unlocking only sends attribute updates: the same one-entry table is added once
				// per ticket, giving a list as long as ticketIds for SetTicketAttributes.
				ticAttr.put("Locked", locked);

				Vector<Hashtable<String,Object>> attributes = new Vector<Hashtable<String,Object>>(ticketIds.size());
				for (int i = 0; i < ticketIds.size(); i++)
				{
					attributes.add(ticAttr);
				}

				Finder.getTicketServer().SetTicketAttributes(ticketIds, attributes);
			}
		}
        
        
        // -----------------------------------------------------------------------
        // handlers
        // -----------------------------------------------------------------------
        private class ContextHandler extends PL_IHandler implements PropertyChangeListener
        {
                /**
                 * Passes null to PL_IHandler; the instance is registered with the frame context in
                 * init, and as a property listener with iMain's filter model and the ticket frames
                 * and dialogs.
                 */
                public ContextHandler()
                {
                        super(null);
                }

                public void HandleEBEvent(Hashtable<?, ?> ebh)
                {
                        // Not needed
                }

                public void HandleCEEvent(Hashtable<?, ?> evt)
                {
                        // Three operations are handled: JobSelected switches the job context,
                        // PreferenceChanged for SHOW_DEFTIC updates the default-ticket setting,
                        // and WindowClosing unregisters this handler; others are ignored and any
                        // exception is only printed.
                        String oper = (String)(evt.get("Operation"));
                        try
                        {
                                if (oper.equals("JobSelected"))
                                {
                                        setJobContext((PL_TJobElement)(evt.get("Job")));
                                }
                                else if (oper.equals("PreferenceChanged"))
                                {
                                        if ("SHOW_DEFTIC".equals( (String)(evt.get("Key"))) )
                                        {
                                                Boolean b = (Boolean)(evt.get("NewVal"));
                                                // iMain is updated first and the model then copies
                                                // iMain's value, so both end up with the same
                                                // setting.
                                                iMain.SetIncludeDefaultTickets(b);
                                                iTicketSelectionModel1.SetIncludeDefTickets(iMain.IsIncludeDefaultTickets());
                                        }
                                }
                                else if (oper.equals("WindowClosing"))
                                {
                                        if (iContext != null)
                                        {
                                                // iContext is null after BGFree, so removal is
                                                // skipped once the plugin has been freed.
                                                iContext.RemoveListener(this);
                                        }
                                }
                        }
                        catch (Exception ex)
                        {
                		        ex.printStackTrace();
                        }
                }
                
				public void propertyChange(PropertyChangeEvent evt)
				{
					final String propName = evt.getPropertyName();
					
					try
					{
						// TF pushes the whole current filter state into the model at once:
						// available actions, job folder, and the job, global, default and
						// public-only switches.
						if ("TF".equals(propName))
						{
                            iTicketSelectionModel1.SetContext(iMain.getActions().getCurrentAvailableActions(),
							iMain.GetCurrJobFolder(),
							iMain.getTicketFilterModel().IsIncludeJobT(), iMain.getTicketFilterModel().IsIncludeGlobalT(),
							iMain.IsIncludeDefaultTickets(), iMain.getTicketFilterModel().IsPublicTicketsOnly());
						}
						else if ("TM_SA".equals(propName))
						{
							ListSelectionModel sm = iTicketTable.getSelectionModel();
							// The lowest selected row is read before Recall, as reloading the
							// model can reset the selection. If the event carries a ticket id
							// string, that ticket is selected; otherwise the old row index is
							// selected again, which after the reload may hold another ticket.
							final int lead = sm.getMinSelectionIndex();
							
							iTicketSelectionModel1.Recall();
							Object newValue = evt.getNewValue();
							
							if (newValue instanceof String)
							{
								String ticketId = (String) newValue;
								selectTicketId(ticketId);
							}
							else if(lead >= 0)
							{
								selectRow(lead);
							}
						}
					}
					catch (Exception ex)
					{
			        	ex.printStackTrace();
					}
				}
        }

        private class DoubleClickHandler extends MouseAdapter
        {
                public DoubleClickHandler()
                {
                }

                /**
                 * Opens only on a left-button double click with at least one row selected; with
                 * several rows selected the topmost one is opened.
                 */
                public void mouseClicked(MouseEvent evt)
                {
                	// only act when the user double clicked on a row
                	if (evt.getClickCount() < 2)
					{
					return;
					}
                	if (iTicketTable.getSelectedRowCount() < 1)
					{
					return;
					}
                    if (evt.getButton() == MouseEvent.BUTTON1)
                    {
                    	String ticketId = getSelectedTicketId();
                    	openTicket(ticketId);
                    }
                }
        }
        
        private class ListSelectionHandler implements ListSelectionListener
        {
                /**
                 * Recomputes the enabled state and labels of the ticket actions once the selection
                 * stops adjusting. Each flag below becomes true when at least one selected row has
                 * the property, so a mixed selection can set several at once.
                 */
                public void valueChanged(ListSelectionEvent evt)
                {
                        if (evt.getValueIsAdjusting())
                        {
                                return;
                        }

                        int[] selectedRows = iTicketTable.getSelectedRows();
        				boolean cloudSelected = false;
        				boolean editableSelected = false;
        				boolean someoneElseLocked = false;
        				boolean swftSelected = false;
        				boolean nonSwftSelected = false;
        				boolean defaultSelected = false;
        				boolean lockOwnerMissing = false;
                        boolean editable = false;
        				boolean jobTicketSelected = false;
        				boolean canBeUnlocked = false;
        				boolean privateSelected = false;
        				boolean addAsFavorite = false;
                        // The favorites are read once per selection change, as full ticket ids.
                        List<String> favoriteIds = getFavoriteTickets();
		                for (int ind : selectedRows)
                        {
                            String ticketId = null;
                            ticketId = iTicketSelectionModel1.getFullTicketNameAt(ind);
                            String cloudStatus = iTicketSelectionModel1.getCloudStatus(ind);
							
                            String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketId);
                            // Tickets in a job folder count as editable and skip the lock, default
                            // and visibility checks below.
                            if (jobFolder != null)
                            {
                            	jobTicketSelected = true;
                            	editableSelected = true;
                            	editable = true;
                            }
                            else
                            {
	                            boolean defaultTicket = TGFS_TTicket.IsDefaultTicketName(ticketId);
	                            // Default tickets count as locked even when their lock flag is not
	                            // set.
	                            boolean locked = iTicketSelectionModel1.isLockedAt(ind) || defaultTicket;
	                            boolean isPublic = iTicketSelectionModel1.isPublicAt(ind);
                            
    	                        String taskName = TGFS_TTicket.TaskNameFromTicketName(ticketId);
    	
    	                        if (defaultTicket)
    	                        {
    	                        	defaultSelected = true;
    	                        }
    							if (TGFS_TPilotPlugInTE.sSwftTask.equals(taskName)) swftSelected = true;
    							else nonSwftSelected = true;
    	
    							if (isPublic == false) privateSelected = true;
    	                        // Unlocked rows are editable. Locked rows with an owner set
    	                        // editableSelected and canBeUnlocked but are editable only for an
    	                        // administrator or the owner, otherwise someoneElseLocked is set.
    	                        // Locked rows without an owner set lockOwnerMissing.
    	                        if (!locked)
    							{
    		                        editableSelected = true;
    		                        editable = true;
                                    canBeUnlocked = true;
    							}
    	                        else
                                {
                                    BG_TUserInfo lockedBy = iTicketSelectionModel1.getLockedByAt(ind);
									if (lockedBy != null)
                                    {
                                        editableSelected = true;
                                        canBeUnlocked = true;
                                        if (!(BG_TPerm.IsAdministrator() || lockedBy.equals(UserInfo.Who())))
    									{
        									someoneElseLocked = true;
    									}
										else editable = true;
                                    }
                                    else
                                    {
                                    	lockOwnerMissing = true;
                                    }
                                }
                            }
							// An empty status or Removed means the ticket is not in the cloud; any
							// other value sets cloudSelected.
							if (!("".equals(cloudStatus) || "Removed".equals(cloudStatus)))
							{
								//one or more tickets have cloud status
								// -> they are available in the Cloud
								cloudSelected = true;
							}
            				boolean hasFavorite = favoriteIds.contains(ticketId);
                            // addAsFavorite becomes true as soon as one selected ticket is not yet
                            // a favorite, so a mixed selection offers Add rather than Remove.
                            if (!addAsFavorite && !hasFavorite) 
                            {
                            	addAsFavorite = true;
                            }
                        }

                        // Open, copy, rename and properties need exactly one selected row.
                        boolean openEnabled = selectedRows.length == 1;
                        
                        // Example: a non-administrator selects two global tickets, one unlocked
                        // and one locked by another user. editable comes true from the first row
                        // and someoneElseLocked from the second, so delete is enabled, visibility
                        // is not, and rename stays off because two rows are selected.
                        boolean renameEnabled = openEnabled && (editableSelected && editable);

                        Action action = GetAction(sAcOpenTic);
                        if (action != null)
                        {
                                action.setEnabled(openEnabled);
                        }
                        
                        action = GetAction(sAcCopyTic);
                        if (action != null)
                        {
                                action.setEnabled(openEnabled);
                        }

        				// With an empty selection addAsFavorite stays false and the Remove label
        				// is shown, but the action is disabled anyway.
        				iAddRemoveAsFavoriteAction.setAddAsFavorite(addAsFavorite);
                        iAddRemoveAsFavoriteAction.setEnabled(selectedRows.length > 0);

        				// Visibility needs sUAR and no default, ownerless, foreign-locked or job
        				// ticket in the selection; the label offers making public when any
        				// private, default or job ticket is selected.
        				iChangeVisibilityAction.setEnabled(selectedRows.length > 0 && iHasUserAccessRight && !defaultSelected && !lockOwnerMissing && !someoneElseLocked && !jobTicketSelected);
        				iChangeVisibilityAction.setMakePublic(privateSelected || defaultSelected || jobTicketSelected);
        				// Locking ignores foreign locks but refuses default and job tickets; any
        				// ownerless locked ticket in the selection switches the label to Unlock.
        				iChangeLockedAction.setEnabled(selectedRows.length > 0 && iHasUserAccessRight && !defaultSelected && !jobTicketSelected);
        				iChangeLockedAction.setMakeLocked(!lockOwnerMissing);

        				action = GetAction(sAcDelTic);
                        if (action != null)
                        {
                                action.setEnabled(editable);
                        }

                        action = GetAction(sAcRenameTic);
                        if (action != null)
                        {
                                action.setEnabled(renameEnabled);
                        }
                        
                        action = GetAction(sAcExportTic);
        				// Export is enabled when any row is editable or, with unlocking allowed,
        				// for any selection without default or job tickets; its label switches
        				// between the singular and plural texts by selection size.
        				boolean haveEditableTicket = editableSelected || (iUnlockTicketsAllowed && !defaultSelected && !jobTicketSelected);
                        if (action != null)
                        {
                        	action.setEnabled(haveEditableTicket);
        					if (selectedRows.length == 1)
        					{
        						action.putValue(Action.NAME, Loc.translate("tgf.men.exporttic"));
        						action.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tgf.men.exporttic"));
        					}
        					else
        					{
        						action.putValue(Action.NAME, Loc.translate("tgf.men.exporttics"));
        						action.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tgf.men.exporttics"));
        					}
        				}
        				
        				action = GetAction(sAcImportFromEskoCloud);
        				if (action != null)
        				{
        					// Cloud import depends only on the cloud-centric state, not on the
        					// selection.
        					action.setEnabled(!isCloudCentric());
        				}
        				
                        action = GetAction(sAcGetLatestRevisionFromEskoCloud);
                        if (action != null)
                        {
                          	// Every cloud action is off in cloud-centric mode. Get-latest needs
                          	// one selected row, an editable row and a row in the cloud; submit
                          	// needs an editable row and a row that is unlocked or has an owner;
                          	// share also needs only swft tickets; remove needs an editable row and
                          	// a row in the cloud.
                          	action.setEnabled(editable && openEnabled
        	       				&& cloudSelected && !isCloudCentric());
                        }
                        
                        action = GetAction(sAcSubmitToEskoCloud);
        				if (action != null)
        				{
        					action.setEnabled(canBeUnlocked && editable && !isCloudCentric());
        				}
        				
                        action = GetAction(sAcShareTicket);
        				if (action != null)
        				{
        					// only swft tickets can be shared
        					action.setEnabled(canBeUnlocked && editable && swftSelected
        						&& !nonSwftSelected && !isCloudCentric());
        				}
        				
        				action = GetAction(sAcRemoveFromEskoCloud);
                        if (action != null)
                        {
                          	action.setEnabled(editable && cloudSelected && !isCloudCentric());
                        }

                        action = GetAction(sAcTags);
                        if (action != null)
                        {
                        	// Tag editing follows the same rule as submit.
                        	action.setEnabled(canBeUnlocked && editable);
                        }

                        action = GetAction(sAcShowProperties);
                        if (action != null)
                        {
                        	action.setEnabled(openEnabled);
                        }
                }
                private List<String> getFavoriteTickets()
                {
                    // Unmodifiable list of the ticket ids held by the favorite model, in model
                    // order.
                    TGFS_TFavoriteTicketModel model = TGFS_TFavoriteTicketModel.GetInstance();
                    List<String> result = new ArrayList<String>(model.getSize());
                    
                    for (int i = 0; i < model.getSize(); ++i)
                    {
                        TGFS_TFavoriteTicket ticket = model.getElementAt(i);
                        result.add(ticket.getTicket());
                    }
                    
                    return Collections.unmodifiableList(result);
                }
        }

		private class TicketMonitorHandler implements TGFS_TTicketMonitor.TicketListener
		{
			/**
			 * Additions, updates and removals all take the same path through update.
			 */
			public void ticketAdded(TGFS_TTicketMonitor.TicketEvent event)
			{
				update(event);
			}
			
			public void ticketUpdated(TGFS_TTicketMonitor.TicketEvent event)
			{
				update(event);
			}
			
			public void ticketRemoved(TGFS_TTicketMonitor.TicketEvent event)
			{
				update(event);
			}

			private void update(TGFS_TTicketMonitor.TicketEvent event)
			{
                // The selected ids are captured before the reload because row indexes can shift;
                // afterwards the same tickets are re-selected by id. A global ticket reloads the
                // global list, any other ticket the job-folder list.
                String[] ids = getSelectedTicketIds();
				if (event.getTicket().isGlobal())
				{
					recallTable(null);
				}
				else
				{
					String jobId = TGFS_TTicket.JobFolderFromTicketName(event.getTicket().getID());
					recallTable(jobId);
				}
				List<String> ticketIds = Arrays.asList(ids);
				selectTicketIds(ticketIds);
			}
		}
        
        /**
         * This listener and TicketTableModelHandler only keep the status text current.
         */
        private class TicketLisSelectionHandler implements ListSelectionListener
        {
            public void valueChanged(ListSelectionEvent evt)
            {
            	updateStatus();
            }
        }
        
        private class TicketTableModelHandler implements TableModelListener
        {
            public void tableChanged(TableModelEvent evt)
            {
            	updateStatus();
            }
        }

    	private class TicketAction extends AbstractAction
        {
        	/**
        	 * Stores cmd as the ACTION_COMMAND_KEY that registerAction files the action under; the
        	 * tooltip falls back to name when no short description is given, which is the case for
        	 * every action created here.
        	 */
        	public TicketAction(String name, String cmd, Icon icon, String shortDesc)
        	{
        		super(name);
        		
        		putValue(Action.ACTION_COMMAND_KEY, cmd);
	        	
	        	if (shortDesc != null)
				{
		        	putValue(Action.SHORT_DESCRIPTION, shortDesc);
				}
	        	else
				{
		        	putValue(Action.SHORT_DESCRIPTION, name);
				}
	        	if (icon != null)
				{
		        	putValue(Action.SMALL_ICON, icon);
				}
        	}
        	
        	/**
        	 * Dispatches on the command string. The parent frame and the topmost selected ticket
        	 * id are computed up front for every command, including those that ignore them.
        	 */
        	public void actionPerformed(ActionEvent evt)
        	{
          		String ac = evt.getActionCommand();

          		// get the current selection -- only valid for some actions.
        		Frame parent = BGUtilities.FrameForComponent((Component) evt.getSource());
        		String id = getSelectedTicketId();
        		
                if (sAcNewCanvas.equals(ac))
                {
                    createNewWorkflow();
                }
                else if (sAcCopyTic.equals(ac))
                {
                	duplicateTicket(parent, id);
                }
                else if (sAcRenameTic.equals(ac))
                {
                    renameTicket(parent, id);
                }
                else if (sAcOpenTic.equals(ac))
                {
                    openTicket(id);
                }
                else if (sAcImportJobTic.equals(ac))
                {
                	importJobTicket(parent);
                }
                else if (sAcExportTic.equals(ac))
                {
                    exportTicket(parent);
                }
                else if (sAcGetLatestRevisionFromEskoCloud.equals(ac))
                {
                    getLatestRevisionFromEskoCloud(parent);
                }
                else if (sAcSubmitToEskoCloud.equals(ac))
                {
                    submitTicketToEskoCloud(parent);
                }
                else if (sAcShareTicket.equals(ac))
                {
                    shareTicket(parent);
                }
                else if (sAcRemoveFromEskoCloud.equals(ac))
                {
                	removeTicketFromEskoCloud(parent);
                }
                else if (sAcImportTic.equals(ac))
                {
                	// Imports are refused with a message when the configuration disables them;
                	// holding Alt while triggering the action runs importTicket2 instead of
                	// importTicket.
                	if (hasImportTickets() == false)
					{
						Msg.err(getPanel(), Loc.translate("tgf.message.importticketsdisabled"), Loc.translate("tgf.info.importticketsdisabled"));
					}
                	else
					{
						if ((evt.getModifiers() & ActionEvent.ALT_MASK) > 0)
						{
						    importTicket2(parent);
						}
						else
						{
						    importTicket(parent);
						}
					}
                }
                else if (sAcImportFromEskoCloud.equals(ac))
                {
                    importTicketFromEskoCloud(parent);
                }
                else if (sAcDelTic.equals(ac))
                {
                	deleteTickets();
                }
                else if (sAcShowProperties.equals(ac))
                {
                	showTicketProperties(parent, id);
                }
                else if (sAcColumns.equals(ac))
                {
                	customizeColumns();
                }
                else if ("refresh".equals(ac))
                {
                	try
					{
                		// Refresh asks the monitor to refresh and then reloads the table; a
                		// failure is only printed.
                		TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider());
                		monitor.refresh();

                		iTicketTable.Recall();
					}
                	catch (Exception e)
					{
						e.printStackTrace();
					}
                }
                else if (sAcTags.equals(ac))
                {
                	editTags();
                }
        	}

			/**
			 * Copies a ticket through the save-as dialog, prefilled from the monitor's proxy; a
			 * default ticket is never offered as locked, since its lock flag is masked by
			 * isDefault.
			 */
			private void duplicateTicket(Window parent, String ticketId)
			{
				TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider());
				TGFS_ITicketProxy info = monitor.getTicketProxy(ticketId);
														
				String taskName = info.getTask().getID();
				
				TGFS_TTicketSaveAsDialog2 tt = new TGFS_TTicketSaveAsDialog2(parent, iMain.GetCurrJobFolder(), info.getName());
				tt.SetTaskName(taskName);
				tt.setPublic(info.isPublic());
                tt.setLocked(info.isLocked() && !info.isDefault());
                tt.setLockedBy(info.getLockedBy());
				tt.setTags(info.getTags());
	            tt.setTicketMonitor(monitor);
				tt.SetShowSaveOptions(true);
				
				// Show returns seven slots: name, job folder reference, add-as-favorite, public,
				// tags, locked and locked-by; a null name means the dialog was cancelled.
				Object[] result = tt.Show();
				tt.dispose();

				String tName = (String) result[0];
	            BG_TJFRef jfJFRef = (BG_TJFRef) result[1];
				boolean addAsFavorite = (Boolean) result[2];
				boolean isPublic = (Boolean) result[3];
				String[] ticTags = (String[]) result[4];
				Boolean isLocked = (Boolean) result[5];
				BG_TUserInfo lockedBy = (BG_TUserInfo) result[6];

				if (tName != null)
				{
					try
					{
						// A null job folder reference builds a global ticket name. The copy is the
						// source ticket loaded in full and saved under the new name with the
						// dialog's tags, visibility and lock settings.
						String jobName = jfJFRef != null ? jfJFRef.GetJID() : null;
						String newTicketName = TGFS_TTicket.MakeFullTicketName(jobName, taskName, tName);
							
						AT_TTicket ticket = TGFS_TTicket.LoadTicket(ticketId);

						ticket.setTags(ticTags);
						// An existing creation time is kept; the current date is set only when the
						// source has none.
						if (ticket.CreationTime() == null)
						{
							ticket.SetCreationTime(new Date());
						}
						ticket.SetLocked(isLocked);
						ticket.SetPublic(isPublic);
						ticket.SetLockedBy(lockedBy);
							
						TGFS_TTicket.SaveTicket(ticket, newTicketName);
						
						if (newTicketName != null)
						{
							// Waits up to about a second for the monitor to see the copy, then
							// reloads the matching list and selects it.
							waitForTicSpec(newTicketName);
							recallTable(jobName);
							selectTicketId(newTicketName);
						}
						
						// create favorite
						if (addAsFavorite)
						{
		    				// A failure here gets its own message and does not undo the copy.
		    				try
	                        {
		    					TGFS_TFavoriteTicketModel.GetInstance().AddFavorites(
		    							Collections.singletonList(new TGFS_TFavoriteTicket(newTicketName, null)));
	                        }
	                        catch (Exception ex)
	                        {
	                            String msg = ex.getMessage();
	                            if (msg == null)
	                            {
	                                msg = ex.toString();
	                            }
	                            Window context = SwingUtilities.getWindowAncestor(getPanel());
	                            Msg.error(context, "tgf.msg.COULD_NOT_ADDFAV", msg, ex);
	                        }
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();

						String msg = ex.getMessage();
						if (msg == null)
						{
							msg = ex.toString();
						}
						Msg.error(parent, "tgf.msg.COULD_NOT_COPY_TICKET", msg, ex);
					}
				}
			}

	    	/**
	    	 * Asks for a new short name via RenameTicketDialog; a null result means the user
	    	 * cancelled.
	    	 */
	    	private void renameTicket(Window parent, String ticketId)
			{
				RenameTicketDialog dialog = new RenameTicketDialog(parent, ticketId);
				String result = dialog.Show();

				if (result != null)
				{
					try
					{
						// Renaming a global ticket to default, in any letter case, is refused.
						if (result.equalsIgnoreCase("default")
							&& TGFS_TTicket.JobFolderFromTicketName(ticketId) == null)
						{
							throw new Exception("Default may not be changed.");
						}
						
						// Without sUAR, global tickets are refused and job tickets need
						// sJobTicketUAR; the rights exception gets its own message.
						if (!iHasUserAccessRight)
						{
							if (TGFS_TTicket.JobFolderFromTicketName(ticketId) == null)
							{
								throw new BG_EUARException(sUAR);
							}
							else if (!BG_TPerm.UAR(sJobTicketUAR))
							{
								throw new BG_EUARException(sJobTicketUAR);
							}
						}

						// RenameTicket returns the new full name, or null, in which case nothing
						// is reloaded.
						String newName = TGFS_TTicket.RenameTicket(ticketId, result);
						if (newName != null)
						{
							waitForTicSpec(newName);
							String jobFolder = TGFS_TTicket.JobFolderFromTicketName(newName);
							recallTable(jobFolder);
							selectTicketId(newName);
						}
					}
					catch (BG_EUARException ex)
					{
						BG_EUARException.Msg(parent, ex);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();

						String msg = ex.getMessage();
						if (msg == null)
						{
							msg = ex.toString();
						}
						Msg.error(parent, "tgf.msg.COULD_NOT_RENAME_TICKET", msg, ex);
					}
				}
			}
			
			private void importJobTicket(Frame parent)
			{
				// Relies on a current job folder reference; the action is only enabled while the
				// frame context reports a job.
				BG_TJFRef jid = iMain.GetCurrJobFolder();
				TGFS_TTicketImportDialog importDialog = new TGFS_TTicketImportDialog(parent,
                        jid.GetJID());
				// Property changes from the dialog go to ContextHandler, the same reload path the
				// ticket frames use.
				importDialog.AddPropertyChangeListner(iContextListener);
				importDialog.Show();
			}
			
			private void importTicketFromEskoCloud(Window parent)
			{
				// Waits 200 ms before reloading and selecting the imported tickets; a null or
				// empty list does nothing.
				List<String> list = TGFS_TCloudTicketImportDialog.importTicket(parent);
				if (list != null && !list.isEmpty())
				{
					ensureTicketsVisible(list, 200);
				}
			}
			
			private void importTicket(final Window parent)
			{
			    // For a JFrame the busy indicator goes on its content pane, other windows get it
			    // directly; the finally block turns it off even when the import throws.
			    Container dialogParent = parent;
		        if (parent instanceof JFrame)
                {
			            dialogParent = ((JFrame) parent).getContentPane();
                }
			    BGUtilities.setGlobalBusyOn(dialogParent);
			    try
				{
				 	// Imports into the current job folder and returns the new ids, or null, in
				 	// which case nothing is reloaded.
				 	String[] ticketIds = TE_TWorker.ImportTicket(parent,
                            iMain.GetCurrJobFolder(), iSWFTPPHelperFactory,
                            iMain.GetProxyProvider(), UserInfo.Who());
					if(ticketIds != null)
					{
						ensureTicketsVisible(Arrays.asList(ticketIds), 200);
					}
				}
				finally
				{
				    BGUtilities.setGlobalBusyOff(dialogParent);
				}
			}
			
			private void importTicket2(final Window parent)
			{
                Container dialogParent = parent;
                if (parent instanceof JFrame)
                {
                        dialogParent = ((JFrame) parent).getContentPane();
                }
                BGUtilities.setGlobalBusyOn(dialogParent);
                try
                {
                        TE_TBUHandler.ImportSNTic(parent, iMain.GetProxyProvider());
                }
                finally
                {
                        BGUtilities.setGlobalBusyOff(dialogParent);
                }
			}
			
			private void exportTicket(Window parent)
			{
			    Container dialogParent = parent;
                if (parent instanceof JFrame)
                {
                        dialogParent = ((JFrame) parent).getContentPane();
                }
                BGUtilities.setGlobalBusyOn(dialogParent);
                try
                {
                    // Exports every selected row, not just the topmost one.
                    int[] selectedRows = iTicketTable.getSelectedRows();
                    Vector<String> ticketIds = new Vector<String>(1 + selectedRows.length);
                    for (int i = 0; i < selectedRows.length; ++i)
                    {
                        ticketIds.addElement(iTicketSelectionModel1.getFullTicketNameAt(selectedRows[i]));
                    }
                    TE_TWorker.ExportTicket(parent, ticketIds, iMain.GetProxyProvider());
                }
                finally
                {
                    BGUtilities.setGlobalBusyOff(dialogParent);
                }
			}
			
			/**
			 * Only a single selected row is handled; any other selection returns silently.
			 */
			private void getLatestRevisionFromEskoCloud(Window parent)
            {
		        try
				{
			        int[] selectedRows = iTicketTable.getSelectedRows();
					if (selectedRows.length != 1)
					{
						return;
					}

					String cloudStatus = iTicketSelectionModel1.getCloudStatus(selectedRows[0]);
					// For the statuses NeedsResolving and Updated the user has to confirm that
					// local changes are lost; any answer other than 0 cancels.
					if ("NeedsResolving".equals(cloudStatus) || "Updated".equals(cloudStatus))
					{
		 	    		int ret = Msg.yesc(getPanel(), 
		 	    		        "The local ticket was updated",
		 	    		        "All your changes will be lost.", 
		 	    		        "Get Latest Revision Anyway");
	    			    if (ret != 0)
	    			    {
	    			        return;
	    			    }
					}
					
					String ticketName = iTicketSelectionModel1.getFullTicketNameAt(selectedRows[0]);
					String shortName = TGFS_TTicket.ShortTicketName(ticketName);
	
					TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());
					TGFS_ITicketProxy info = ticketMonitor.getTicketProxy(ticketName);
					// The cloud node id comes from the monitor's proxy for this ticket.
					String nodeId = info.getNodeId();
			
				    CM_TProxy cloudProxy = getCloudProxy();
					GetLatestRevisionWorker worker = new GetLatestRevisionWorker(
					        cloudProxy, nodeId, UserInfo.Who().toString2());
					
			        Window context = SwingUtilities.getWindowAncestor(getPanel());
			        BG_TSwingWorkerProgressDialog progress = new BG_TSwingWorkerProgressDialog(context);
			        // The progress dialog cannot cancel the worker. The worker starts before the
			        // dialog is shown, and get then rethrows any failure of the background work,
			        // wrapped in an ExecutionException, into the catch below.
			        progress.setCancelSwingWorkerAllowed(false);
			        progress.setSwingWorker(worker);
			        progress.setTitle(Loc.translate("tgf.title.GET_LATEST_REVISION"));
			        progress.setMessage(Loc.translate("tgf.message.GETTING_LATEST_REVISION"));
			        progress.setStage(Loc.translate("tgf.stage.COPYING_TICKET_FROM_ESKO_CLOUD", shortName));
			        progress.getProgressBar().setIndeterminate(true);
			        progress.pack();
			        progress.setLocationRelativeTo(null);
			        
			        worker.execute();
			        progress.setVisible(true);
			        worker.get();
				}
		        catch (Exception ex)
		        {
			        ex.printStackTrace();
			        Msg.exerr(parent, Loc.translate("tgf.message.FAILED_TO_SYNC_TICKET_FROM_ESKO_CLOUD"),
			        		ex.getLocalizedMessage(), ex);
		        }
            }
            
			private void removeTicketFromEskoCloud(Window parent)
            {
	    		try
				{
					// Without a local location name the method returns silently.
					String myLocation = getCloudProxy().getLocationName();
					if (myLocation == null)
					{
						return;
					}
					
					int[] rows = iTicketTable.getSelectedRows();
                    Vector<String> masterLocations = new Vector<String>();
					Vector<String> ticketIds = new Vector<String>(rows.length);
					for (int i = 0; i < rows.length; i++)
					{
						// Local-only and removed tickets are skipped. The rest are removable when
						// they have no master or this location is their master; otherwise their
						// distinct masters are collected.
						String status = iTicketSelectionModel1.getCloudStatus(rows[i]);
						if ("".equals(status) || "Removed".equals(status))
						{
							// skip local only or removed tickets
							continue;
						}
						
						String master = iTicketSelectionModel1.getMasterLocation(rows[i]);
						if (master == null || master.equals(myLocation))
						{
							ticketIds.add(iTicketSelectionModel1.getFullTicketNameAt(rows[i]));
						}
						else
						{
							if (!masterLocations.contains(master))
							{
								masterLocations.add(master);
							}
						}
					}
					
					// With nothing removable one of three messages is shown: a single selected row
					// names its master, several rows with one master name that master, and several
					// masters get a general text.
					if (ticketIds.isEmpty())
					{
						if (rows.length == 1)
						{
							String master = masterLocations.get(0);
							Msg.err(parent, Loc.translate("tgf.message.MASTER_SHOULD_REMOVE_FROM_ESKO_CLOUD"),
									Loc.translate("tgf.info.MASTER_SHOULD_REMOVE_TICKET_FROM_ESKO_CLOUD", master));
						}
						else if (masterLocations.size() == 1)
						{
							// in this case
							// rows.length > 1 && masterLocations.size() == 1
							String master = masterLocations.get(0);
							Msg.err(parent, Loc.translate("tgf.message.MASTER_SHOULD_REMOVE_FROM_ESKO_CLOUD"),
									Loc.translate("tgf.info.MASTER_SHOULD_REMOVE_TICKETS_FROM_ESKO_CLOUD", master));
						}
						else
						{
							// in this case
							// masterLocations.size() > 1
							Msg.err(parent, Loc.translate("tgf.message.MASTER_SHOULD_REMOVE_FROM_ESKO_CLOUD"),
									Loc.translate("tgf.info.MASTERS_SHOULD_REMOVE_TICKETS_FROM_ESKO_CLOUD"));
						}
						return;
					}
					
					String msg = null;
					// The confirmation names the ticket for a single removal and uses a general
					// text otherwise; only answer 0 goes on.
					if (ticketIds.size() == 1)
					{
						String ticketName = TGFS_TTicket.ShortTicketName(ticketIds.get(0));
						msg = Loc.translate("tgf.message.TICKET_REMOVE_FROM_ESKOCLOUD", ticketName);
					}
					else
					{
						msg = Loc.translate("tgf.message.TICKETS_REMOVE_FROM_ESKOCLOUD");
					}
					String submsg = Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE");
					int ret = Msg.yesc(parent, msg, submsg, Loc.translate("applications.caption.REMOVE"));
					if (ret != 0)
					{
						return;
					}
					
					getCloudProxy().RemoveTicketFromCloud(ticketIds, UserInfo.Who().toString2());
				}
	    		catch (Exception ex)
				{
	    			ex.printStackTrace();
	                Msg.exerr(parent, Loc.translate("tgf.message.FAILED_TO_REMOVE_TICKETS_FROM_ESKO_CLOUD"),
	                		ex.getLocalizedMessage(), ex);
				}
            }
			
			/**
			 * Shares the selected tickets with the chosen locations once the user confirms with
			 * Yes.
			 */
			private void shareTicket(Window parent)
        	{
		        try
                {
                	ShareTicketDialog dialog = new ShareTicketDialog(parent);
                	dialog.setVisible(true);

                	if (!BG_TOptionPane.Option.YES.equals(dialog.getOption()))
                	{
                		return;
                	}

                	String changeLog = dialog.getChangeLog();
	                String[] locations = dialog.getLocations();

                	int[] rows = iTicketTable.getSelectedRows();
                	
					List<String> ticketIds = new Vector<String>(rows.length);
					for (int i = 0; i < rows.length; i++)
					{
					    int row = rows[i];
                        String ticketId = iTicketSelectionModel1.getFullTicketNameAt(row);
                        
                        // Only global, non-default, unlocked tickets are shared; short names are
                        // collected because the filter below compares the TicketName field.
                        boolean jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketId) != null;
                        boolean defaultTicket = TGFS_TTicket.IsDefaultTicketName(ticketId);
                        boolean locked = iTicketSelectionModel1.isLockedAt(row) && !defaultTicket;
                        if (!jobFolder && !defaultTicket && !locked)
                        {
    	                	ticketIds.add(TGFS_TTicket.ShortTicketName(ticketId));
                        }
	                }

                	List<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>();
					for (String s : ticketIds)
					{
						// Each name is escaped for an exact IS match and the comparisons are
						// joined with OR, so the predicate matches any of the listed names.
						s = BG_TStringRule.escape(s, BG_TStringRule.Operator.IS);
						BG_TStringRule rule = new BG_TStringRule(BG_TStringRule.Operator.IS, s);
						BG_IPredicate p = new BG_TComparisonPredicate("TicketName", rule);
						predicates.add(p);
					}
					
					BG_IPredicate ts[] = new BG_IPredicate[predicates.size()];
					predicates.toArray(ts);
					BG_TCompoundPredicate predicate = new BG_TCompoundPredicate(
                  		BG_TCompoundPredicate.Operator.OR, ts);

					// Locations are joined with commas, so A and B give "A,B" and no locations
					// give an empty string.
					StringBuilder ticketLocations = new StringBuilder();
					for (String s : locations)
					{
						if (ticketLocations.length() > 0)
						{
							ticketLocations.append(",");
						}
						ticketLocations.append(s);
					}
                	// A failure of the share call itself gets a different message from failures
                	// earlier in the method.
                	try
					{
						getCloudProxy().ShareTickets(predicate, ticketLocations.toString(),
								changeLog, UserInfo.Who().toString2());
					}
                	catch (Exception ex)
					{
                		ex.printStackTrace();
                		Msg.err(parent, Loc.translate("tgf.message.shareticketsfailed"),
        						ex.getLocalizedMessage());
					}
                }
        		catch (Exception ex)
				{
                	ex.printStackTrace();
           			Msg.exerr(parent, Loc.translate("tgf.message.failedtosharetickets"), 
           					ex.getLocalizedMessage(), ex);
				}
        	}
			
			/**
			 * Same ticket filter as shareTicket, but full ticket ids are uploaded and all of them
			 * share one change log text.
			 */
			private void submitTicketToEskoCloud(Window parent)
	        {
		        try
                {
                	SumbitTicketToEskoCloudDialog synchDialog = new SumbitTicketToEskoCloudDialog(parent);
                	synchDialog.setVisible(true);

                	if (!BG_TOptionPane.Option.YES.equals(synchDialog.getOption()))
                	{
                		return;
                	}

                	String changeLog = synchDialog.getChangeLog();

                	int[] rows = iTicketTable.getSelectedRows();
					List<String> ticketIds = new Vector<String>(rows.length);
					for (int i = 0; i < rows.length; i++)
					{
					    int row = rows[i];
                        String ticketId = iTicketSelectionModel1.getFullTicketNameAt(row);
                        
                        boolean jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketId) != null;
                        boolean defaultTicket = TGFS_TTicket.IsDefaultTicketName(ticketId);
                        boolean locked = iTicketSelectionModel1.isLockedAt(row) && !defaultTicket;
                        if (!jobFolder && !defaultTicket && !locked)
                        {
                            ticketIds.add(ticketId);
                        }
	                }
					SubmitToEskoCloudWorker worker = new SubmitToEskoCloudWorker(
					        getCloudProxy(), ticketIds, changeLog, UserInfo.Who().toString2());
					
					String stage;
					// The stage text names the ticket for one upload and gives the count
					// otherwise.
					if (ticketIds.size() == 1)
					{
						String ticketName = ticketIds.get(0);
						stage = Loc.translate("tgf.stage.COPYING_TICKET_TO_ESKO_CLOUD", ticketName);
					}
					else
					{
						stage = Loc.translate("tgf.stage.COPYING_TICKETS_TO_ESKO_CLOUD", ticketIds.size());
					}
			        Window context = SwingUtilities.getWindowAncestor(getPanel());
			        BG_TSwingWorkerProgressDialog progress = new BG_TSwingWorkerProgressDialog(context);
			        progress.setCancelSwingWorkerAllowed(false);
			        progress.setSwingWorker(worker);
			        progress.setTitle(Loc.translate("tgf.title.SUBMIT_TO_ESKO_CLOUD"));
			        progress.setMessage(Loc.translate("tgf.message.SUBMITTInG_TO_ESKO_CLOUD"));
			        progress.setStage(stage);
			        progress.getProgressBar().setIndeterminate(true);
			        progress.pack();
			        progress.setLocationRelativeTo(null);
			        
			        // As in get-latest, get rethrows a background failure into the catch below.
			        worker.execute();
			        progress.setVisible(true);
			        worker.get();
                }
        		catch (Exception ex)
				{
		            ex.printStackTrace();
		            Msg.exerr(parent, Loc.translate("tgf.message.failedtouploadticketstocloud"), 
		            		ex.getLocalizedMessage(), ex);
				}
	        }
			
			private void deleteTickets()
			{
				iTicketTable.DeleteSelectedTickets();
			}
			
			/**
			 * Job tickets are loaded in full; global tickets are assembled from their attribute
			 * table alone, with missing Public and Locked read as false and a missing description
			 * as an empty string.
			 */
			private void showTicketProperties(Window parent, String ticketId)
			{
				try
				{
					AT_TTicket ticket = null;
					if (TGFS_TTicket.JobFolderFromTicketName(ticketId) != null)
					{
						ticket = TGFS_TTicket.LoadTicket(ticketId);
					}
					else
					{
						Hashtable<String,Object> attributes = TGFS_TTicket.GetTicketAttributes(ticketId);
						if (attributes != null)
						{
							Date date = (Date) attributes.get("CreationTime");
							BG_TUserInfo creator = (BG_TUserInfo) attributes.get("UserName");
							String[] tags = null;
							Vector<String> tagsVector = (Vector<String>) attributes.get("Tags");
							if (tagsVector != null && !tagsVector.isEmpty())
							{
								tags = new String[tagsVector.size()];
								tagsVector.toArray(tags);
							}
							Boolean isPublic = (Boolean) attributes.get("Public");
							if (isPublic == null)
							{
								isPublic = false;
							}
							Boolean isLocked = (Boolean) attributes.get("Locked");
							if (isLocked == null)
							{
								isLocked = false;
							}
							BG_TUserInfo lockedBy = (BG_TUserInfo) attributes.get("LockedBy");
							String description = (String) attributes.get("UsrDesc");
							if (description == null)
							{
								description = "";
							}

							String taskDescription = (String) attributes.get("Description");
							// A semicolon in the task description marks a chain, for which a
							// one-entry chain map holding an empty ticket is attached.
							boolean isChain = taskDescription != null ? taskDescription.contains(";") : false;
							
							ticket = new AT_TTicket();
							ticket.SetName(ticketId);
							ticket.SetTaskName(TGFS_TTicket.TaskNameFromTicketName(ticketId));
							ticket.SetCreationTime(date);
							ticket.SetUserName(creator);
							ticket.setTags(tags);
							ticket.SetPublic(isPublic);
							ticket.SetUsrDescription(description);
							ticket.SetLocked(isLocked);
							ticket.SetLockedBy(lockedBy);
							if (isChain)
							{
								Hashtable<String, AT_TTicket> chain = new Hashtable<String, AT_TTicket>();
								chain.put("chain", new AT_TTicket());
								ticket.SetTicketChain(chain);
							}
						}
					}
					
					// When the attributes are null no dialog is shown; every failure here is only
					// printed.
					if (ticket != null)
					{
						TicketPropertiesDialog dialog = new TicketPropertiesDialog(parent);
						dialog.setTicket(ticket);
						dialog.setVisible(true);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			private void editTags()
			{
				// Tags are edited for all selected tickets at once; the names here come from the
				// table rather than from the selection model.
				Window parent = SwingUtilities.getWindowAncestor(iPanel);
				
				int[] rows = iTicketTable.getSelectedRows();
				String[] fullTicketNames = new String[rows.length];
				for (int i = 0; i < rows.length; i++)
				{
                    int row = rows[i];
					fullTicketNames[i] = iTicketTable.getFullTicketNameAt(row);
				}
				
				TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider());
				TGFS_TTicketTagsDialog.edit(parent, fullTicketNames, ticketMonitor);
			}
    	}

		/**
		 * Shows and optionally saves a ticket's attributes; setTicket must be called before
		 * showing, since it decides whether yes saves anything.
		 */
		private class TicketPropertiesDialog extends BG_TOptionDialog
        {
        	/**
        	 * Lock state as loaded, so yes can tell an unchanged lock from one newly set after the
        	 * panel writes its edits.
        	 */
        	private boolean mTicketWasLocked;
        	private AT_TTicket mTicket;
        	private boolean mPersist = false;
        	private TGFS_TTicketPropertiesPanel mContent;
        	
        	public TicketPropertiesDialog(Window parent)
        	{
        		super(parent);
        		
        		getYesButton().setVisible(true);
        		getCancelButton().setVisible(true);
        		
        		mContent = new TGFS_TTicketPropertiesPanel();
        		mContent.getTagsField().setTagsProvider(
                    new TGFS_TTicketTagsProvider(TGFS_TTicketMonitor.getRegisteredInstance(iContext.GetProxyProvider())));
        		setContent(mContent);
        		
        		pack();
        		// The packed size becomes the minimum, so the dialog cannot shrink below its first
        		// layout.
        		setMinimumSize(getSize());
        		setLocationRelativeTo(null);
        		getRootPane().requestFocusInWindow();
        	}
        	public void setTicket(AT_TTicket ticket)
        	{
        		String ticketName = TGFS_TTicket.ShortTicketName(ticket.Name());
        		setTitle(Loc.translate("tgf.title.TICKET_INFO", ticketName));
        		
        		mTicket = ticket;
        		mTicketWasLocked = ticket.Locked();

        		mContent.setTicket(ticket);
        		
                // editing is allowed unless the ticket is a global default ticket, is locked
                // without an owner, or is locked by someone else and you are not an administrator
        		String ticketId = ticket.Name();
        		String jobFolder = TGFS_TTicket.JobFolderFromTicketName(ticketId);
                boolean globalTicket = jobFolder == null;
                // Only a global ticket with a default name counts as default here. Tags,
                // visibility and lock toggles are further limited to global tickets, while the
                // description stays editable for job tickets.
                boolean defTicket = TGFS_TTicket.IsDefaultTicketName(ticketId) && globalTicket;
                
                boolean noOwner = ticket.Locked() && ticket.LockedBy() == null;
    	    	// Example: a global ticket locked by another user and opened by a
    	    	// non-administrator gives enableEditing false, so every field is disabled and yes
    	    	// just closes.
    	    	boolean enableEditing = !(defTicket || noOwner
    	    	    || (ticket.Locked() && !(BG_TPerm.IsAdministrator() || UserInfo.Who().equals(ticket.LockedBy()))));
        		
        		mContent.getTagsField().setEnabled(globalTicket && enableEditing);
        		mContent.getPublicToggle().setEnabled(globalTicket && enableEditing);
				mContent.getLockedToggle().setEnabled(globalTicket && enableEditing);
				mContent.getDescriptionArea().setEnabled(enableEditing);
				
				mPersist = enableEditing;
				
				pack();
        	}
        	public void dispose()
        	{
	        	mContent.dispose();
        		super.dispose();
        	}
        	public void yes()
        	{
            	// Nothing is saved when editing was not allowed or no ticket was set.
            	if (mPersist == false || mTicket == null)
				{
					super.yes();
					return;
				}
            	
            	// Pending edits in focused fields are committed first. Overwriting a ticket that
            	// was already locked needs confirmation, and any answer other than 0 keeps the
            	// dialog open.
            	BG_TSwingUtilities.commitWindow(this);
            	
            	if (mTicketWasLocked)
                {
            	    int rc = Msg.yesc(this, 
            	            Loc.translate("tgf.message.OVERWRITE_LOCKED_TICKET", TGFS_TTicket.ShortTicketName(mTicket.Name())),
            	            Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), 
            	            Loc.translate("applications.caption.SAVE_ANYWAY"),
            	            null, true);
            	    if (rc != 0)
            	    {
                        return;
                    }
                }
            	
            	// Only here does the panel write its edits into mTicket.
            	mContent.commit();
            	
            	try
        		{
            		if (!iHasUserAccessRight)
					{
						if (TGFS_TTicket.JobFolderFromTicketName(mTicket.Name()) == null)
						{
							throw new BG_EUARException(sUAR);
						}
						else if (!BG_TPerm.UAR(sJobTicketUAR))
						{
							throw new BG_EUARException(sJobTicketUAR);
						}
					}
            		
                    // A ticket that became locked in this dialog is owned by the current user; an
                    // existing owner is kept.
                    if (mTicket.Locked() && !mTicketWasLocked)
                    {
                    	// newly locked tickets are locked by the current user
                    	mTicket.SetLockedBy(UserInfo.Who());

                    }
                    
                    // Only attributes are saved, and the dialog closes only on success; after an
                    // error it stays open behind the message.
                    TGFS_TTicket.SaveTicketAttributes(mTicket, mTicket.Name());
                    super.yes();
        		}
				catch (BG_EUARException ex)
				{
					BG_EUARException.Msg(this, ex);
				}
				catch (Exception ex)
				{
                	String msg = ex.getMessage();
                    if (msg == null)
                    {
                        msg = ex.toString();
                    }
                    Msg.error(this, "tgf.error.CouldNotSaveTicketAttributes", msg, ex);
				}
        	}
        }
    	
    	/**
    	 * Modal dialog that only collects a change log text for the cloud upload; the caller
    	 * checks getOption for Yes.
    	 */
    	private class SumbitTicketToEskoCloudDialog extends BG_TOptionDialog
        {
        	private BG_TRichTextField mChangeLog;

        	public SumbitTicketToEskoCloudDialog(Window parent)
        	{
        		super(parent);
        		setModal(true);
        		setTitle(Loc.translate("tgf.title.SUBMIT_TICKET_TO_ESKO_CLOUD"));
        		
        		mChangeLog = new BG_TRichTextField();
        		mChangeLog.setMultiline(true);
                mChangeLog.setRows(3);
                mChangeLog.setColumns(25);
                
            	// gui
            	BG_TParameterGroup group = new BG_TParameterGroup(true);
            	BG_TParameterContainer cont1 = new BG_TParameterContainer(group, mChangeLog.getScrollPane(),
            			new JLabel(Loc.translate("tgf.label.CHANGELOG_DESCRIPTION")), 2);
            	setContent(cont1);
            	
            	getYesButton().setText(Loc.translate("tgf.button.SUBMIT"));
            	getYesButton().setVisible(true);
            	getCancelButton().setVisible(true);
            	
    	        pack();
    	        setMinimumSize(getSize());
    	        setLocationRelativeTo(null);
        	}
        	
        	public String getChangeLog()
        	{
        		return mChangeLog.getText();
        	}
        }
        
        /**
         * Modal dialog collecting a change log and target locations. The location field accepts
         * only names from its provider, which lists the cloud proxy's location names; if that
         * lookup fails, no provider is set and the error is only printed.
         */
        private class ShareTicketDialog extends BG_TOptionDialog
        {
        	private BG_TRichTextField mChangeLog;
            private BG_TTagsField mLocations;
        	
			public ShareTicketDialog(Window parent)
        	{
        		super(parent);
        		setModal(true);
        		setTitle(Loc.translate("tgf.title.SHARE_TICKET"));
        		
        		mChangeLog = new BG_TRichTextField();
        		mChangeLog.setMultiline(true);
                mChangeLog.setRows(3);
                mChangeLog.setColumns(25);
                
	            mLocations = new BG_TTagsField();
	            mLocations.setColumns(30);
	            mLocations.setRows(3);
	            mLocations.setMultiline(true);
	            mLocations.setLineSpacing(1);
	            mLocations.setUnavailableTagsAllowed(false);
                try
                {
        			List<String> availableNames = getCloudProxy().getLocationNames(false);
        			String[] locationNames = new String[availableNames.size()];
        			availableNames.toArray(locationNames);
        			mLocations.setTagsProvider(new LocationsProvider(locationNames));
                }
                catch (Exception ex)
                {
                	ex.printStackTrace();
                }
                
	            BG_TInfoPane info = new BG_TInfoPane(mLocations.getScrollPane(),
	                    Loc.translate("tgf.info.SHARE_WITH_FIELD"),
	                    BG_TInfoPane.ComponentPlacementPolicy.FILL_BOTH);
                
            	// gui
            	BG_TParameterGroup group = new BG_TParameterGroup(true);
            	
            	BG_TPageBox page = new BG_TPageBox();
            	BG_TParameterContainer cont1 = new BG_TParameterContainer(group, mChangeLog.getScrollPane(),
            			new JLabel(Loc.translate("tgf.label.CHANGELOG_DESCRIPTION")), 2);
            	page.add(cont1);
            	page.add(Box.createVerticalStrut(23));
                BG_TParameterContainer cont2 = new BG_TParameterContainer(group, info,
                        new JLabel(Loc.translate("tgf.label.SHARE_WITH")), 1);
                page.add(cont2);
                page.add(Box.createVerticalStrut(23));
                BG_TInfoTextArea ta = new BG_TInfoTextArea(Loc.translate("tgf.info.SHARE_TICKET"));
                page.add(ta, "Horizontal");

                setContent(page);
            	
            	getYesButton().setText(Loc.translate("tgf.button.SHARE"));
            	getYesButton().setVisible(true);
            	getCancelButton().setVisible(true);
            	
    	        pack();
    	        setMinimumSize(getSize());
    	        setLocationRelativeTo(null);
        	}

        	public String getChangeLog()
        	{
        		return mChangeLog.getText();
        	}
        	public String[] getLocations()
        	{
        		return mLocations.getTags();
        	}
        	
        	/**
        	 * Returns the same array on every call.
        	 */
        	private class LocationsProvider implements BG_TTagsField.TagsProvider
            {
                private String[] mLocations;
                public LocationsProvider(String[] locations)
                {
                    mLocations = locations;
                }
                public String[] getTags()
                {
                    return mLocations;
                }
            }
        }
        
        /**
         * Background worker that pulls one cloud node for the given user with two import calls, PF
         * and then IMP; a failure in the first skips the second and surfaces through get.
         */
        private class GetLatestRevisionWorker extends SwingWorker<Void, Void>
        {
	        private CM_TProxy mProxy;
	        private String mNodeId;
	        private String mUser;

	        public GetLatestRevisionWorker(CM_TProxy cloudProxy, String nodeId, String user)
            {
        		mProxy = cloudProxy;
        		mNodeId = nodeId;
        		mUser = user;
            }
        	@Override
            protected Void doInBackground() throws Exception
        	{
			    mProxy.ImportTicketFromCloud(mNodeId, "PF", mUser);
                mProxy.ImportTicketFromCloud(mNodeId, "IMP", mUser);
	            return null;
            }
        }

        /**
         * Uploads all ids in one call with a single change log entry shared by every ticket.
         */
        private class SubmitToEskoCloudWorker extends SwingWorker<Void, Void>
        {
	        private CM_TProxy mProxy;
	        private List<String> mTicketIds;
		    private String mChangelogDescription;
	        private String mUser;

	        public SubmitToEskoCloudWorker(CM_TProxy cloudProxy, List<String> ticketIds,
					String changelogDescription, String user)
            {
        		mProxy = cloudProxy;
        		mTicketIds = ticketIds;
        		mChangelogDescription = changelogDescription;
        		mUser = user;
            }
        	@Override
            protected Void doInBackground() throws Exception
        	{
        	    List<String> changeLogDescription = new ArrayList(mTicketIds.size());
				changeLogDescription.add(mChangelogDescription);
        	    mProxy.UploadTicket2Cloud(mTicketIds, changeLogDescription, mUser);
	            return null;
            }
        }
        
        /**
         * Modal rename dialog; Show returns the accepted short name, or null when cancelled,
         * because iResult is only set at the end of yes.
         */
        private class RenameTicketDialog extends BG_TOptionDialog
        {
        	private String iTicketId;
        	private BG_TFilteredTextField iName;
        	private String iResult;
        	
        	public RenameTicketDialog(Window parent, String ticketId)
        	{
        		super(parent);
        		setModal(true);

                setTitle(Loc.translate("tgf.tit.rentic"));
        		setResizable(false);
        		
                iTicketId = ticketId;
                
                // gui
                String fn = TGFS_TTicket.ShortTicketName(ticketId);
                iName = new BG_TFilteredTextField(30);
                // Typed characters are limited to TGFS_TTicket.sTicketNameChars, and the current
                // short name is preselected so typing replaces it.
                iName.SetFilter(TGFS_TTicket.sTicketNameChars);
                iName.setText(fn);
                
                BG_TParameterGroup group = new BG_TParameterGroup(true);
                
                BG_TPageBox page = new BG_TPageBox();
                BG_TParameterContainer cont1 = new BG_TParameterContainer(group, iName,
                        new JLabel(Loc.translate("tgf.label.NAME")), 1);
                page.add(cont1);
                
                setContent(page);
                
                getYesButton().setText(Loc.translate("tgf.button.RENAME"));
              	// Yes is enabled only for a non-empty name; DocumentHandler keeps this in step
              	// with every edit.
              	getYesButton().setEnabled(iName.getText() != null && iName.getText().length() > 0);
        		getYesButton().setVisible(true);
        		getCancelButton().setVisible(true);
        		
    	        iName.selectAll();
    	        pack();
    	        
            	// listen to name changes
                iName.getDocument().addDocumentListener(new DocumentHandler());
        	}
			public String Show()
        	{
                setLocationRelativeTo(null);
        		setVisible(true);
    			return iResult;
        	}
			public void yes()
        	{
        		// Renaming a ticket that is itself locked needs confirmation first.
        		TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider()); 
        		TGFS_ITicketProxy current = monitor.getTicketProxy(iTicketId);
        		if (current != null && current.isLocked())
                {
                    int ret = Msg.yesc(this,
                            Loc.translate("tgf.message.RENAME_LOCKED_TICKET", TGFS_TTicket.ShortTicketName(iTicketId)),
                            Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                            Loc.translate("tgf.button.RENAME_ANYWAY"), null, true);
                    if (ret != 0)
                    {
                        return;
                    }
                }
				
				String sname = iName.getText();
				sname = sname.length() > 0 ? sname : null;

				// The new spec keeps the job folder and task of the old id and only swaps the
				// short name.
				String newSpec = TGFS_TTicket.MakeFullTicketName(
						TGFS_TTicket.JobFolderFromTicketName(iTicketId),
						TGFS_TTicket.TaskNameFromTicketName(iTicketId),
						sname);
				
				// check the ticket that would be replaced
				TGFS_ITicketProxy defTicket = monitor.getTicketProxy(newSpec);
				// An existing ticket under the target name blocks the rename when it is a default
				// ticket, locked without an owner, or locked by someone else while the user is no
				// administrator.
				if (defTicket != null)
				{
					if (defTicket.isDefault())
					{
						Msg.err(this, Loc.translate("tgf.message.OVERWRITE_DEFAULT_TICKET"),
								Loc.translate("tgf.info.OVERWRITE_DEFAULT_TICKET"));
						return;
					}
					else if (defTicket.isLocked() && defTicket.getLockedBy() == null)
					{
						// ticket is 'predefined' and locked
						Msg.err(this, Loc.translate("tgf.message.OVERWRITE_SYSTEM_TICKET", sname),
								Loc.translate("tgf.info.OVERWRITE_SYSTEM_TICKET"));
						return;
					}
					else if (defTicket.isLocked() && defTicket.getLockedBy() != null
						&& !UserInfo.Who().equals(defTicket.getLockedBy())
						&& !BG_TPerm.IsAdministrator())
					{
						Msg.err(this, Loc.translate("tgf.message.OVERWRITE_LOCKED_BY_TICKET", sname,
								defTicket.getLockedBy().toString2()),
								Loc.translate("tgf.info.OVERWRITE_LOCKED_BY_TICKET"));
						return;
					}
				}

				boolean mayOverwrite = false;
				
				// Otherwise a target locked by an owner the user may override asks once, and a
				// plain existing target asks the ordinary replace question. mayOverwrite stops the
				// second question once the first was answered, so a target locked by the current
				// user is asked about only once.
				if (mayOverwrite == false && defTicket != null && defTicket.isLocked() && defTicket.getLockedBy() != null)
				{
					int ret = Msg.yesc(this, Loc.translate("tgf.message.REPLACE_LOCKED_TICKET", sname),
	                    		Loc.translate("tgf.info.TICKET_ALREADY_EXISTS"),
	                    		Loc.translate("tgf.button.REPLACE_ANYWAY"),
	                    		null, true); // default to no
	                if (ret != 0)
					{
	                    return;
	                }
	                mayOverwrite = true;
				}

				if (mayOverwrite == false && defTicket != null)
				{
					int ret = Msg.yesc(this, 
                    		Loc.translate("tgf.message.REPLACE_TICKET",	sname),
							Loc.translate("tgf.info.TICKET_ALREADY_EXISTS"),
							Loc.translate("tgf.button.REPLACE"));
                	if (ret != 0)
                	{
                		return;
                	}
                	mayOverwrite = true;
				}

				// Storing the name here is what makes Show return it.
				iResult = sname;
        		super.yes();
        	}
        	
        	private class DocumentHandler implements DocumentListener
        	{
        		public void insertUpdate(DocumentEvent e)
				{
					update();
				}
        		public void removeUpdate(DocumentEvent e)
				{
					update();
				}
        		public void changedUpdate(DocumentEvent e)
				{
					update();
				}
	        	private void update()
				{
	        		getYesButton().setEnabled(iName.getText() != null && iName.getText().length() > 0);
				}
        	}
        }

    	private class TicketTransferHandler extends BG_TTransferHandler
        {
        	public int getSourceActions(JComponent source)
        	{
        		// Offers copy, move and link so drop targets can choose; the table itself takes no
        		// drops.
        		return DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK;
        	}
			protected Transferable createTransferable(JComponent c)
			{
                // Each selected row becomes the monitor's proxy for that ticket, in selection
                // order.
                int[] sel = iTicketTable.getSelectedRows();
                List<TGFS_ITicketProxy> tickets = new ArrayList<TGFS_ITicketProxy>();
                for (int i = 0; i < sel.length; i++)
				{
                    String ticketId = iTicketSelectionModel1.getFullTicketNameAt(sel[i]);

                    TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(iMain.GetProxyProvider());
                    TGFS_ITicketProxy info = monitor.getTicketProxy(ticketId);
					tickets.add(info);
				}
				return new TGFS_TTicketTransferable(tickets);
			}
			public Icon getVisualRepresentation(Transferable ticket)
			{
				TGFS_TTicketTransferable t = (TGFS_TTicketTransferable) ticket;
				
				// The drag image is the task icon of the first ticket, or none for an empty
				// transfer.
				if (!t.getTickets().isEmpty())
				{
					TGFS_ITicketProxy info = t.getTickets().get(0);
					
					return info.getTask().getIcon();
				}
				return null;
			}
        }
    	

		private class PredicateChangeHandler implements PropertyChangeListener
		{
			public PredicateChangeHandler()
            {
            }

			public void propertyChange(PropertyChangeEvent evt)
			{
				BG_IPredicate predicate = (BG_IPredicate) evt.getNewValue();
				iTicketSelectionModel1.setPredicate(predicate);
			}
		}
		
		/**
		 * Receives the event broker messages asked for by installEventBrokerHandler and keeps the
		 * cloud-centric cache current.
		 */
		private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
		{
            public void connectionLost(EB_TConnectionEvent e)
            {
            }

            public void connectionRestored(EB_TConnectionEvent e)
            {
				// re-read the cloud centric state after the connection is back
            	iCloudCentric = null;
            }

			public void HandleEvent(Hashtable<?, ?> hs)
			{
				// ignore events we don't know what to do with
				if (!"CloudMapper".equals(hs.get("Type"))) return;
				if (!"CSSch".equals(hs.get("Operation"))) return;
				
            	// Only a Boolean TRUE under enabled counts as cloud centric; the import action is
            	// updated right away, the other cloud actions on the next selection change.
            	iCloudCentric = Boolean.TRUE.equals(hs.get("enabled"));

				Action action = GetAction(sAcImportFromEskoCloud);
				if (action != null)
				{
					action.setEnabled(!isCloudCentric());
				}
			}
		}
		
		/**
		 * Toggle action whose label names the operation it will perform; ListSelectionHandler sets
		 * the mode, and each run flips it.
		 */
		private class ChangeLockedAction extends AbstractAction
		{
    		private boolean iMakeLocked;
			public ChangeLockedAction()
			{
            	setMakeLocked(false);
			}
	        public void setMakeLocked(boolean makeLocked)
	        {
	        	iMakeLocked = makeLocked;
	        	if (iMakeLocked)
				{
					putValue(Action.NAME, "Lock Ticket");
				}
	        	else
				{
					putValue(Action.NAME, "Unlock Ticket");
				}
	        }
	        public void actionPerformed(ActionEvent e)
			{
	        	Frame frame = BGUtilities.FrameForComponent((Component)(e.getSource()));
	
	        	// currentlyLocked holds the requested operation, true meaning lock. The label is
	        	// flipped first, tickets failing the rights check are reported one by one and left
	        	// out, and the rest go to setLocked in a single call.
	        	boolean currentlyLocked = iMakeLocked;
	        	setMakeLocked(!currentlyLocked);
	        	
	        	int[] sel = iTicketTable.getSelectedRows();
	        	Vector<String> tickets = new Vector<String>();
	            for (int i = 0; i < sel.length; i++)
				{
					String spec = iTicketSelectionModel1.getFullTicketNameAt(sel[i]);
					try
					{
						if (!iHasUserAccessRight)
						{
							if (TGFS_TTicket.JobFolderFromTicketName(spec) == null)
							{
								throw new BG_EUARException(sUAR);
							}
							else if (!BG_TPerm.UAR(sJobTicketUAR))
							{
								throw new BG_EUARException(sJobTicketUAR);
							}
						}
						
						tickets.add(spec);
					}
					catch (BG_EUARException ex)
					{
						BG_EUARException.Msg(frame, ex);
					}
					catch (Exception ex)
					{
						String msg = ex.getMessage();
						if (msg == null)
						{
							msg = ex.toString();
						}
						if (currentlyLocked)
						{
							Msg.error(frame, "Failed to lock ticket.", msg, ex);
						}
						else
						{
							Msg.error(frame, "Failed to unlock ticket.", msg, ex);
						}
					}
				}
	            
	            try
				{
					setLocked(tickets, currentlyLocked);
				}
	            catch (Exception ex)
				{
	            	ex.printStackTrace();
					String msg = ex.getMessage();
					if (msg == null)
					{
						msg = ex.toString();
					}
					if (currentlyLocked)
					{
						Msg.error(frame, "Failed to lock ticket.", msg, ex);
					}
					else
					{
						Msg.error(frame, "Failed to unlock ticket.", msg, ex);
					}
				}
			}
		}
		
		/**
		 * Same pattern as ChangeLockedAction: the requested state, true meaning make public, is
		 * read before the label flips, and the tickets passing the rights check go to
		 * TGFS_TTicket.MakePublic together.
		 */
		private class ChangeVisibilityAction extends AbstractAction
		{
    		private boolean iMakePublic;
			public ChangeVisibilityAction()
			{
            	setMakePublic(false);
			}
	        public void setMakePublic(boolean makePublic)
	        {
	        	iMakePublic = makePublic;
	        	if (iMakePublic)
				{
					putValue(Action.NAME, Loc.translate("tgf.men.MakePublic"));
				}
	        	else
				{
					putValue(Action.NAME, Loc.translate("tgf.men.MakePrivate"));
				}
	        }
	        public void actionPerformed(ActionEvent e)
			{
	        	Frame frame = BGUtilities.FrameForComponent((Component)(e.getSource()));

                boolean currentlyPublic = iMakePublic;
                setMakePublic(!currentlyPublic);
	        	
	        	int[] sel = iTicketTable.getSelectedRows();
	        	Vector<String> tickets = new Vector<String>();
	            for (int i = 0; i < sel.length; i++)
				{
					String spec = iTicketSelectionModel1.getFullTicketNameAt(sel[i]);
					try
					{
						if (!iHasUserAccessRight)
						{
							if (TGFS_TTicket.JobFolderFromTicketName(spec) == null)
							{
								throw new BG_EUARException(sUAR);
							}
							else if (!BG_TPerm.UAR(sJobTicketUAR))
							{
								throw new BG_EUARException(sJobTicketUAR);
							}
						}
						
						tickets.add(spec);
					}
					catch (BG_EUARException ex)
					{
						BG_EUARException.Msg(frame, ex);
					}
					catch (Exception ex)
					{
						String msg = ex.getMessage();
						if (msg == null)
						{
							msg = ex.toString();
						}
						if (currentlyPublic)
						{
		                    Msg.error(frame, "tgf.error.CouldNotMakeTicketPublic", msg, ex);
						}
						else
						{
		                    Msg.error(frame, "tgf.error.CouldNotMakeTicketPrivate", msg, ex);
						}
					}
				}
	            
	            try
				{
					TGFS_TTicket.MakePublic(tickets, currentlyPublic);
				}
	            catch (Exception ex)
				{
	            	ex.printStackTrace();
					String msg = ex.getMessage();
					if (msg == null)
					{
						msg = ex.toString();
					}
					if (currentlyPublic)
					{
	                    Msg.error(frame, "tgf.error.CouldNotMakeTicketPublic", msg, ex);
					}
					else
					{
	                    Msg.error(frame, "tgf.error.CouldNotMakeTicketPrivate", msg, ex);
					}
				}
			}
		}
		
		/**
		 * When adding, a group dialog picks the favorite group and nothing is stored unless it
		 * ends with Yes; removing needs no dialog. The label is flipped before either path runs.
		 */
		private class AddRemoveAsFavoriteAction extends AbstractAction
		{
    		private boolean iAddAsFavorite;
			public AddRemoveAsFavoriteAction()
			{
            	setAddAsFavorite(false);
			}
	        public void setAddAsFavorite(boolean addAsFavorite)
	        {
	        	iAddAsFavorite = addAsFavorite;
	        	if (iAddAsFavorite)
				{
					putValue(Action.NAME, Loc.translate("p.m.ADDTOFAV"));
				}
	        	else
				{
					putValue(Action.NAME, Loc.translate("p.m.REMOVEFROMFAV"));
				}
	        }
	        public void actionPerformed(ActionEvent e)
			{
	        	boolean currentlyFavorite = iAddAsFavorite;
	        	setAddAsFavorite(!currentlyFavorite);
	        	
	            String[] rows = getSelectedTicketIds();
                try
                {
                    if (currentlyFavorite)
                    {
                        final Window parent = SwingUtilities.getWindowAncestor(getPanel());
                        TGFS_TFavoriteGroupSelectionDialog dialog = new TGFS_TFavoriteGroupSelectionDialog(parent);
                        dialog.setVisible(true);
                        if (BG_TOptionPane.Option.YES.equals(dialog.getOption()))
                        {
                            String group = dialog.getGroupName();
                            List<TGFS_TFavoriteTicket> fav = new ArrayList<TGFS_TFavoriteTicket>();
                            for (String s : rows)
                            {
                                fav.add(new TGFS_TFavoriteTicket(s, group));
                            }
                            TGFS_TFavoriteTicketModel.GetInstance().AddFavorites(fav);
                        }
                    }
                    else
                    {
                        TGFS_TFavoriteTicketModel.GetInstance().RemoveFavorites(rows);
                    }
                }
                catch (Exception ex)
                {
                    String msg = ex.getMessage();
                    if (msg == null)
                    {
                        msg = ex.toString();
                    }
                    Window context = SwingUtilities.getWindowAncestor(getPanel());
                    if (currentlyFavorite)
                    {
                        Msg.error(context, "tgf.msg.COULD_NOT_ADDFAV", msg, ex);
                    }
                    else
                    {
                        Msg.error(context, "tgf.msg.COULD_NOT_REMOVEFAV", msg, ex);
                    }
                }
            }
		}
    }
