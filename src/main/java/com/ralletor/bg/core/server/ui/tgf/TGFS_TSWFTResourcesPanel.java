/*
 * Collects the resources a workflow hierarchy uses (smart names, tickets, files, notification
 * templates and entries of configured dependency tables), shows them in a searchable, sectioned
 * list, and navigates to the owning node when a row is picked. refresh walks the root handler with
 * a WorkflowVisitor, which builds resource paths as node ids chained below "swft". It then builds
 * a smart-name model from server template names and the collected workflow parameters. While the
 * panel is displayable, NodeChangeHandler patches the list on node events from the shown level,
 * and removeNotify marks it dirty for a rebuild. Selecting a row splits its path into a workflow
 * path and a node id, opens that workflow and selects the node.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TDetailedSectionHeaderListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TFormattedListCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.wf.editor2.WFE_IWFNodeListener;
import com.dorviza.wf.editor2.WFE_TResourceManager;
import com.dorviza.wf.editor2.WFE_TWFNodeEvent;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;

public class TGFS_TSWFTResourcesPanel extends JPanel
{
	/**
	 * True until refresh has built the list. removeNotify sets it again because the node listener
	 * is detached while the panel is hidden, so any changes made then are never seen and a full
	 * rebuild is needed.
	 */
	private boolean					mDirty;
	/**
	 * Smart-name model built by refresh. The renderer, the search names, the popup menu and the
	 * edit action all use it, and it stays null until the first refresh that has a root handler.
	 */
	private SN_TModel				mSnModel;
	private BG_TSearchField			mSearchField;
	private ResourceListModel		mResourcesListModel;
	/**
	 * Rows arrive from mResourcesListModel in insertion order. The comparators installed in
	 * ResourceList decide how they are shown and grouped into sections.
	 */
	private ResourceList			mResourcesList;
	private BG_TScopeEditor			mScopeEditor;
	/**
	 * Evaluates the scope editor's predicate against one Resource at a time and reads keyword
	 * values through ResourceDictionary.
	 */
	private BG_TPredicateEvaluator<Resource>	mEvaluator;
	
	// The workflow on which this resource panel is working.
	private String					mWorkflowPath;
	/**
	 * Handler of the top workflow. It is set only when setSWFTHandler receives the path "swft",
	 * and refresh always walks from it, so the list covers the whole hierarchy and not only the
	 * level on screen.
	 */
	private TGFS_TSWFTHandler		mWorkflowRootHandler;
	/**
	 * Handler of the level currently shown. Node events come from it, and row selections are
	 * applied to it.
	 */
	private TGFS_TSWFTHandler		mWorkflowHandler;
	private TGFS_ISWFTContext		mWorkflowContext;
	/**
	 * Dependency tree read once from the configuration server. The per-table readers in
	 * WorkflowVisitor consult it again for every ticket they visit.
	 */
	private BG_TTree 				mTaskDependenciesTree;
	/**
	 * Maps a task name to the names of the dependency tables that may reference resources for it.
	 * visitTicket uses the set to decide which table readers to run.
	 */
	private Map<String, Set<String>> mTaskDependencies;
	/**
	 * One listener instance, so the same object can be added to one handler and later removed from
	 * it.
	 */
	private NodeChangeHandler		mNodeChangeHandler;
	// Flag to indicate whether we are adjusting the node selection, to avoid circular effects.
	private boolean					mWorkflowIsAdjusting;
	
	/**
	 * Wires the search field to the scope editor and the evaluator to the dictionary, then builds
	 * the list. Listeners are attached last, so construction itself triggers no selection or
	 * predicate handling.
	 */
	public TGFS_TSWFTResourcesPanel ()
	{
		super ();
		setOpaque (true);
		setBackground (BG_TDetailsPane.getDefaultBackground (this));
		// Starting dirty makes the first addNotify, or a setSWFTHandler call while displayable,
		// run refresh.
		mDirty = true;
		mWorkflowIsAdjusting = false;
		
		mSearchField = new BG_TSearchField ();
		// The same three keys serve as both searchable and shown scopes. ResourceDictionary
		// answers exactly these names and returns null for any other.
		String [] keys = { "name", "category", "searchName" };
		mScopeEditor = new BG_TScopeEditor (keys, keys);
		mScopeEditor.setSearchField (mSearchField);

		mEvaluator = new BG_TPredicateEvaluator<Resource> ();
		mEvaluator.setDictionary (new ResourceDictionary ());

		mResourcesListModel = new ResourceListModel ();
		// The list starts with a renderer on an empty smart-name model. refresh installs a
		// renderer on the real model once one exists.
		mResourcesList = new ResourceList (new SN_TModel ());
		mResourcesList.setModel (mResourcesListModel);
		mResourcesList.setBackground (getBackground ());
		mResourcesList.setSelectionMode (DefaultListSelectionModel.SINGLE_SELECTION);
		mResourcesList.setPlaceholderText (Loc.translate ("tgf.bswfedit.tooltip.noresources"));
		// The popup menu is installed only when a default smart-name editor exists, because
		// ComponentPopupMenu and EditSmartNameAction call that editor without checking it.
		if (SN_TDlg.getDefaultEditor () != null)
			mResourcesList.setComponentPopupMenu (new ComponentPopupMenu ());
		
		mNodeChangeHandler = new NodeChangeHandler ();

		BG_TScrollPane scrollPane = new BG_TScrollPane (mResourcesList);
		scrollPane.setBorder (new MatteBorder (1,0,0,0,BG_TDetailedSectionHeaderListCellRenderer.BORDER_COLOR));

		BG_TLineBox lb = new BG_TLineBox ();
		lb.setBorder (new EmptyBorder (5,10,5,10));
		lb.add (mSearchField, "Horizontal");

		setLayout (new BoxLayout (this, BoxLayout.PAGE_AXIS));
		add (lb);
		add (scrollPane);

		mResourcesList.getSelectionModel ().addListSelectionListener (new SelectionHandler ());
		mResourcesList.addMouseListener (new MouseHandler ());
		mResourcesList.addFocusListener (new FocusHandler ());
		// Only the "predicate" property is observed. Each change replaces the list's filter as a
		// whole.
		mScopeEditor.addPropertyChangeListener ("predicate", new PredicateChangeHandler ());
	}
	
	/**
	 * Switches the panel to another workflow level. The path is kept for building node paths in
	 * events and navigation, and the handler is kept only as the root when the path is exactly
	 * "swft".
	 */
	public void setSWFTHandler (TGFS_TSWFTHandler handler, String path, String title)
	{
		if ("swft".equals (path))
			mWorkflowRootHandler = handler;
		
		// The listener moves off the previous handler so that its events are not applied with the
		// new level's path.
		if (mWorkflowHandler != null)
		{
			mWorkflowHandler.removeWFNodeListener (mNodeChangeHandler);
		}
		
		mWorkflowPath = path;
		mWorkflowHandler = handler;
		
		// When the panel is not displayable, addNotify attaches the listener later. Registering it
		// here only while displayable avoids adding it a second time.
		if (isDisplayable () && mWorkflowHandler != null)
		{
			mWorkflowHandler.addWFNodeListener (mNodeChangeHandler);
		}
		
		// A rebuild happens here only if the panel is dirty. Changing levels while the list is
		// current does not re-walk the hierarchy, because the root walk already covers every
		// level.
		if (mDirty && isDisplayable ())
		{
			refresh ();
		}
	}
	
	public void setSWFTContext (TGFS_ISWFTContext context)
	{
		mWorkflowContext = context;
	}
	
	/**
	 * Loads the dependency tables before any refresh, because the table readers reached from
	 * visitTicket look up mTaskDependencies and mTaskDependenciesTree.
	 */
	@Override
	public void addNotify ()
	{
		super.addNotify ();
		
		initializeTaskDepencencies ();
		
		if (mWorkflowHandler != null)
		{
			mWorkflowHandler.addWFNodeListener (mNodeChangeHandler);
		}
		
		if (mDirty)
		{
			refresh ();
		}
	}
	
	/**
	 * Marks the panel dirty and detaches the listener. From then until the next addNotify, node
	 * changes are missed, which is why addNotify rebuilds.
	 */
	@Override
	public void removeNotify ()
	{
		mDirty = true;
		if (mWorkflowHandler != null)
		{
			mWorkflowHandler.removeWFNodeListener (mNodeChangeHandler);
		}
		super.removeNotify ();
	}
	
	/**
	 * Does nothing until a root handler is known, and in that case the panel stays dirty. The
	 * visitor runs first because the smart-name model needs the workflow parameters it gathers,
	 * the search names need that model, and the renderer is replaced before the rows so the new
	 * rows paint with the new model.
	 */
	private void refresh ()
	{
		if (mWorkflowRootHandler == null)
			return;
		
		WorkflowVisitor visitor = new WorkflowVisitor ();
		// A visitor built with no path starts at "" and gets "swft" from beginWorkflow at the
		// root, so every path it records begins with "swft".
		mWorkflowRootHandler.accept (visitor);
		List<Resource> resources = visitor.getResources ();
		mSnModel = newSmartNameModel (visitor.getWorkflowParameters ());
		updateSearchNames (resources, mSnModel);
		
		mResourcesList.setCellRenderer (new ResourceRenderer (mSnModel));
		// Replaces all rows. This fires one removal for the old range and one addition for the new
		// rows.
		mResourcesListModel.setResources (resources);
		
		mDirty = false;
	}
	
	/**
	 * Stores each resource's name as formatted through the smart-name model, so searching by
	 * searchName matches the resolved text and not only the raw tokens. This must run before the
	 * rows reach the list model, because filters read the search name.
	 */
	private void updateSearchNames (List<Resource> resources, SN_TModel smartNameModel)
	{
		SN_TTextFormat format = new SN_TTextFormat (smartNameModel);
		for (Resource resource : resources)
		{
			resource.setSearchName (format.format (resource.getName ()));
		}
	}
	/**
	 * Runs only while the tree is still null, so it loads once per panel instance. The result maps
	 * each task name to the set of table names under which the tree lists it.
	 */
	private void initializeTaskDepencencies ()
	{
		if (mTaskDependenciesTree == null)
		{
			try
			{
				// The cast assumes the proxy returns a tree for this key. Any failure in this
				// block ends up in the catch below.
				mTaskDependenciesTree = (BG_TTree) (BG_TResourceContainer.getInstance ().getResource (CFS_TProxy.class)).Get ("Tasks/Dependencies");
				mTaskDependencies = new HashMap<String, Set<String>> ();
				
				// The tickets table has two levels below it. The second-level names become map
				// keys, which matches addTickets looking the task up one level below each
				// first-level child.
				BG_TTree table = mTaskDependenciesTree.GetChild ("Tickets");
				if (table != null)
				{
					String [] tasks = table.GetChildrenList ();
					for (String task : tasks)
					{
						String [] tickets = table.GetChild (task).GetChildrenList ();
						for (String ticket : tickets)
						{
							// computeIfAbsent shares one set per key, so a name found under
							// several parents or tables collects every table name once.
							Set<String> tasksForTicket = mTaskDependencies.computeIfAbsent (ticket, k -> new HashSet<> ());
							tasksForTicket.add ("Tickets");
						}
					}
				}
				// PitStop task dependencies are added manually.
				Set<String> tasksForTicket = mTaskDependencies.computeIfAbsent ("PITSTOPTASK", k -> new HashSet<> ());
				tasksForTicket.add ("PitStopActionList");

				// Every other table maps each of its direct children, read as a task name, to the
				// table's name. These strings are the ones visitTicket switches on, so a table
				// added here also needs a case there and a reader method.
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "ArtProActionList");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "CadDxfTunes");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "CadStyles");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "CadTunes");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "DFS-CutWF");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "DynamicMarks");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "Files1");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "Files2");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "GVBarcode");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "GVBraille");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "GVDictionaries");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "GVSetup");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "GVText");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "Marks");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "PDFActionList");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "PitStopProfiles");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "Ppd");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "Prc");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "Scripts");
				addTaskDependencies (mTaskDependencies, mTaskDependenciesTree, "TilingTemplates");
			}
			catch (Exception ex)
			{
				ex.printStackTrace ();
				// After a failure, the map is made empty rather than left null, so visitTicket
				// finds no tables and adds no table-based resources.
				if (mTaskDependencies == null)
					mTaskDependencies = new HashMap<String, Set<String>> ();
			}
		}
	}

	/**
	 * Returns an empty model without a root handler. Otherwise it adds to the root handler's name
	 * set, in order: task and user task template names from the server tree, one wfp entry per
	 * workflow parameter, and the ad-hoc layout names below. It then wraps the name set in a new
	 * model.
	 */
	private SN_TModel newSmartNameModel (Map<String,String> workflowParameters)
	{
		if (mWorkflowRootHandler == null)
		{
			return new SN_TModel ();
		}
		else
		{
			try
			{
				T_TSmartNameMonitor	monitor = BG_TResourceContainer.getInstance ().getResource (T_TSmartNameMonitor.class);
				CFS_TProxy			configServer = BG_TResourceContainer.getInstance ().getResource (CFS_TProxy.class);
				// Lower-cased so the server tree name is used in one consistent case when template
				// names are looked up.
				String				serverTree = configServer.GetServerTreeName ().toLowerCase ();
				T_TName				name = mWorkflowRootHandler.getSmartNameModel ().GetTName ();
				T_TNameUtilities.addAll (name, monitor, configServer, serverTree, "TaskTemplateNames", null, null);
				T_TNameUtilities.addAll (name, monitor, configServer, serverTree, "TaskUserTemplateNames", null, null);
				addWorkflowParameters (name, workflowParameters);

				// Add some extra ad-hoc templates that are used in workflow.
				int maxNumber = 10;
				// Sixteen base names are each suffixed with 1 to maxNumber. With maxNumber 10 that
				// gives 160 names, from VLABEL1 to BLEED10.
				String [] templates = new String [] { "VLABEL", "HLABEL", "VSIZE", "HSIZE", "VSTEP", "HSTEP", "VCOUNT", "HCOUNT", "ANGLE", "GRIDVSIZE", "GRIDHSIZE",
						"TOP", "LEFT", "RIGHT", "BOTTOM", "BLEED" };
				for (int yy = 1; yy <= maxNumber; yy++)
				{
					// The try sits inside the suffix loop, so a failure skips only the rest of
					// that suffix's names, and later suffixes are still defined.
					try
					{
						for (int ii = 0; ii < templates.length; ii++)
						{
							defineAdHocTemplate (name, templates [ii] + yy);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace ();
					}
				}
				// Names that have no numbered variants are defined once each and are not covered
				// by the per-round catch.
				defineAdHocTemplate (name, "VPLATEFIT");
				defineAdHocTemplate (name, "HPLATEFIT");
				defineAdHocTemplate (name, "VPLATE");
				defineAdHocTemplate (name, "HPLATE");
				defineAdHocTemplate (name, "VSHEETFIT");
				defineAdHocTemplate (name, "HSHEETFIT");
				defineAdHocTemplate (name, "VSHEETOFFSET");
				defineAdHocTemplate (name, "HSHEETOFFSET");
				defineAdHocTemplate (name, "VSHEET");
				defineAdHocTemplate (name, "HSHEET");
				defineAdHocTemplate (name, "SHEETTOP");
				defineAdHocTemplate (name, "SHEETLEFT");
				defineAdHocTemplate (name, "SHEETBOTTOM");
				defineAdHocTemplate (name, "SHEETRIGHT");
				defineAdHocTemplate (name, "NROFINKS");
				defineAdHocTemplate (name, "NROFGRIDS");

				return new SN_TModel (name);
			}
			catch (Exception ex)
			{
				// Any failure outside the per-round catch propagates as an unchecked exception out
				// of refresh, and therefore out of addNotify or setSWFTHandler.
				throw new IllegalStateException (ex);
			}
		}
	}
	
	/**
	 * Defines a plain name whose localised text and user description are both the name itself, so
	 * it displays and resolves as given. A missing key when the description is set is only
	 * printed.
	 */
	private static void defineAdHocTemplate (T_TName name, String templateName)
	{
		name.Define (templateName, T_TName.sName, T_TName.sTable);
		name.SetLocalised (templateName, templateName);
		try
		{
			name.SetUserDescription (templateName, templateName);
		}
		catch (T_ENoSuchKeyException ex)
		{
			ex.printStackTrace ();
		}
	}
	
	/**
	 * Each parameter becomes "wfp." plus its encoded key, which is the same form the visitor feeds
	 * to the collector, so references found in workflows resolve. It also gets the category "wfp",
	 * the parameter value, and user info holding the unencoded key. A failing entry is printed and
	 * skipped.
	 */
	private static void addWorkflowParameters (T_TName name, Map<String,String> workflowParameters)
	{
		Set<Map.Entry<String,String>> entries = workflowParameters.entrySet ();
		for (Map.Entry<String,String> entry : entries)
		{
			try
			{
				String				wfpName = "wfp." + T_TName.Encode (entry.getKey ());
				
				name.Define (wfpName, T_TName.sName, T_TName.sTable);
				name.SetCategory (wfpName, "wfp");
				name.SetValue (wfpName, entry.getValue ());
				name.SetUserInfo (wfpName, "wfp." + entry.getKey ());
			}
			catch (Exception ex)
			{
				ex.printStackTrace ();
			}
		}
	}
	
	/**
	 * Moves the workflow context to the level at path. It does nothing without a context.
	 * Otherwise there are three cases: the level is already shown, the level lies below the shown
	 * one, or the code climbs to the deepest common ancestor and descends from there.
	 */
	private void openWorkflow (String path)
	{
		if (mWorkflowContext == null)
			return;
		
		if (mWorkflowPath.equals (path))
		{
			// Already selected in this workflow. No need to search.
		}
		else if (path.startsWith (mWorkflowPath + "/"))
		{
			// The path is that of a subworkflow.
			path = path.substring (mWorkflowPath.length () + 1);    // Skip also the "/" separator.
			// For example, with mWorkflowPath "swft/4" and path "swft/4/9", this opens child "9".
			mWorkflowContext.openChildWorkflow (path);
		}
		else
		{
			// The path is in a different work flow. Go up in the workflow hierarchy until we find a common root.
			String [] parentPath = mWorkflowPath.split ("/");
			String currentPath = "swft";      // Start at the root.
			// For example, with mWorkflowPath "swft/a/b" and path "swft/a/c": at ii 1, "swft/a/c/"
			// starts with "swft/a/", so currentPath becomes "swft/a"; at ii 2, it does not start
			// with "swft/a/b/", so the loop stops. The trailing "/" keeps "swft/1" from matching
			// "swft/12".
			for (int ii = 1; ii < parentPath.length; ii++) // Start at 1 to skip the always existing root level.
			{
				String newCurrentPath = currentPath + "/" + parentPath [ii];
				if ((path + "/").startsWith (newCurrentPath + "/"))
				{
					// The workflow is available at this level as well. Keep going.
					currentPath = newCurrentPath;
				}
				else
				{
					// We can't keep going, because the workflow is not available at this level. But, it is now selected on this level. Open it.
					break;
				}
			}
			// The parent is opened even if the loop stopped at once, in which case currentPath is
			// "swft" and the root level is opened.
			mWorkflowContext.openParentWorkflow (currentPath);
			if (!path.equals (currentPath))
			{
				// The remainder below the common ancestor is opened as a child. Its start offset
				// is taken from mWorkflowPath's length at this point.
				String relativePath = path.substring (mWorkflowPath.length () + 1);    // Skip the "/" separator.
				mWorkflowContext.openChildWorkflow (relativePath);
			}
		}
	}
	
	/**
	 * Records the table name under every direct child of the table. A table missing from the tree
	 * adds nothing.
	 */
	private static void addTaskDependencies (Map<String, Set<String>> dependencies, BG_TTree tree, String table)
	{
		BG_TTree tableTree = tree.GetChild (table);
		if (tableTree != null)
		{
			String [] tasks = tableTree.GetChildrenList ();
			for (String task : tasks)
			{
				dependencies.computeIfAbsent (task, k -> new HashSet<> ()).add (table);
			}
		}
	}
	
	// Collects the values of a ticket parameter. A key starting with "@V" refers to a list of dictionaries,
	// a key starting with "@D" to a dictionary; their fields are described by the children of the options tree.
	@SuppressWarnings ("unchecked")
	private static Set<String> getOptions (Map<String, Object> parameters, String key, BG_TTree options)
	{
		// Returns null when the value is absent, non-string, or an empty string. The "@V" and "@D"
		// branches instead return a set that may be empty. options only matters for dictionaries,
		// lists, maps and tickets.
		if (key.startsWith ("@V"))
		{
			String listKey = key.substring (2);
			Set<String> values = new HashSet<> ();
			Object list = parameters.get (listKey);
			// For example, with key "@VItems", an "Items" list of two maps whose "URL" fields are
			// "a" and "b", and options having one child "URL", the result is {a, b}. List elements
			// that are not maps are skipped.
			if (list instanceof List)
			{
				for (Object element : (List<?>) list)
				{
					if (element instanceof Map)
					{
						String [] fieldNames = options.GetChildrenList ();
						if (fieldNames != null)
						{
							for (String fieldName : fieldNames)
							{
								Set<String> fieldValues = getOptions ((Map<String, Object>) element, fieldName, options.GetChild (fieldName));
								if (fieldValues != null)
								{
									values.addAll (fieldValues);
								}
							}
						}
					}
				}
			}
			return values;
		}
		if (key.startsWith ("@D"))
		{
			String dictionaryKey = key.substring (2);
			Set<String> values = new HashSet<> ();
			Map<String, Object> dictionary = (Map<String, Object>) parameters.get (dictionaryKey);
			if (dictionary != null)
			{
				String [] fieldNames = options.GetChildrenList ();
				if (fieldNames != null)
				{
					for (String fieldName : fieldNames)
					{
						Set<String> fieldValues = getOptions (dictionary, fieldName, options.GetChild (fieldName));
						if (fieldValues != null)
						{
							values.addAll (fieldValues);
						}
					}
				}
			}
			return values;
		}
		Object value = parameters.get (key);
		if (value instanceof String)
		{
			String text = (String) value;
			// Empty strings count as no value, so unset fields produce no resource.
			if (text.isEmpty ())
				return null;
			return Collections.singleton (text);
		}
		// A nested map or ticket follows only the first child of options, unlike the list and
		// dictionary cases, which follow every child.
		if (value instanceof Map)
		{
			String [] fieldNames = options.GetChildrenList ();
			if (fieldNames != null && fieldNames.length > 0)
			{
				String fieldName = fieldNames [0];
				return getOptions ((Map<String, Object>) value, fieldName, options.GetChild (fieldName));
			}
		}
		else if (value instanceof AT_TTicket)
		{
			String [] fieldNames = options.GetChildrenList ();
			if (fieldNames != null && fieldNames.length > 0)
			{
				String fieldName = fieldNames [0];
				return getOptions (((AT_TTicket) value).Parameters (), fieldName, options.GetChild (fieldName));
			}
		}
		return null;
	}
	
    /**
     * Navigates to the node of a newly selected single row. It is skipped while node events are
     * patching the model, and during drag-selection updates.
     */
    private class SelectionHandler implements ListSelectionListener
    {
		@Override
		public void valueChanged (ListSelectionEvent event)
		{
			// Row removals in NodeChangeHandler can change the selection, and navigating from
			// those events would move the workflow view unasked.
			if (mWorkflowIsAdjusting)
			{
				return;
			}
			if (event.getValueIsAdjusting ())
			{
				return;
			}
			
			List<Resource> selection = mResourcesList.getSelectedValuesList ();
			// Multi-row and empty selections are ignored.
			if (selection.size () == 1)
			{
				Resource resource = selection.get (0);
				String path = resource.getPath ();
				
				// The path ends in the node id after its last '/'. For example, "swft/12/7" gives
				// id "7" and workflow path "swft/12".
				int slash = path.lastIndexOf ('/');
				String id = path.substring (slash + 1);
				path = path.substring (0, slash);
				
				openWorkflow (path);
				// The node is looked up by id in mWorkflowHandler as it stands after openWorkflow
				// returns.
				WFE_TWFNode node = mWorkflowHandler.getWFNode (id);
				mWorkflowHandler.ensureNodeIsVisible (node);
				mWorkflowHandler.setSelectedObjects (Collections.singleton (node));
				mWorkflowHandler.validate ();
				mWorkflowHandler.repaint ();
				// The workflow is marked active only when the list holds focus. This mirrors
				// FocusHandler for selections changed from the keyboard.
				if (mResourcesList.hasFocus ())
				{
					// Pretend that the workflow is now the active component. The actual focus will remain in the resource list.
					mWorkflowHandler.setActive (true);
				}
			}
		}
    }
    
    /**
     * Repeats the navigation on every left click, so clicking an already selected row, which fires
     * no selection event, still jumps to its node. One click then asks the handler to draw
     * attention to the node, and two clicks open it for editing.
     */
    private class MouseHandler extends MouseAdapter
    {
		@Override
		public void mouseClicked (MouseEvent event)
		{
			if (event.getButton () == MouseEvent.BUTTON1)
			{
				List<Resource> selection = mResourcesList.getSelectedValuesList ();
				if (selection.size () == 1)
				{
					Resource resource = selection.get (0);
					String path = resource.getPath ();
					
					int slash = path.lastIndexOf ('/');
					String id = path.substring (slash + 1);
					path = path.substring (0, slash);
					
					openWorkflow (path);
					WFE_TWFNode node = mWorkflowHandler.getWFNode (id);
					mWorkflowHandler.ensureNodeIsVisible (node);
					mWorkflowHandler.setSelectedObjects (Collections.singleton (node));
					mWorkflowHandler.validate ();
					mWorkflowHandler.repaint ();
					if (mResourcesList.hasFocus ())
					{
						// Pretend that the workflow is now the active component. The actual focus will remain in the resource list.
						mWorkflowHandler.setActive (true);
					}
					// Counts above two trigger neither action.
					if (event.getClickCount () == 1)
					{
						mWorkflowHandler.requestAttention (node);
					}
					else if (event.getClickCount () == 2)
					{
						mWorkflowHandler.editNode (node);
					}
					
				}
			}
		}
    }
    
	/**
	 * Keeps the rows in step with node events of the shown level. Paths are built from
	 * mWorkflowPath, matching those built by refresh for the same nodes. The adjusting flag is
	 * reset in finally, so an exception cannot leave selection handling switched off.
	 */
	private class NodeChangeHandler implements WFE_IWFNodeListener
	{
		@Override
		public void wfNodeAdded (WFE_TWFNodeEvent event)
		{
			mWorkflowIsAdjusting = true;
			try
			{
				WFE_TWFNode wfNode = event.getWFNode ();
				// A visitor started at the current level's path gives the new rows the same paths
				// a full refresh would.
				WorkflowVisitor visitor = new WorkflowVisitor (mWorkflowPath);
				mWorkflowHandler.accept (wfNode, visitor);
				List<Resource> resources = visitor.getResources ();
				updateSearchNames (resources, mSnModel);
				mResourcesListModel.addResources (resources);
			}
			finally
			{
				mWorkflowIsAdjusting = false;
			}
		}
	
		@Override
		public void wfNodeUpdated (WFE_TWFNodeEvent event)
		{
			mWorkflowIsAdjusting = true;
			try
			{
				WFE_TWFNode wfNode = event.getWFNode ();
				WorkflowVisitor visitor = new WorkflowVisitor (mWorkflowPath);
				mWorkflowHandler.accept (wfNode, visitor);
				String path = mWorkflowPath + "/" + wfNode.getID ();
				// Rows of the node and of everything below it are dropped before the node is
				// re-visited, so an update replaces the node's rows instead of duplicating them.
				mResourcesListModel.removeResources (path);
				List<Resource> resources = visitor.getResources ();
				updateSearchNames (resources, mSnModel);
				mResourcesListModel.addResources (resources);
			}
			finally
			{
				mWorkflowIsAdjusting = false;
			}
		}
	
		@Override
		public void wfNodeRemoved (WFE_TWFNodeEvent event)
		{
			mWorkflowIsAdjusting = true;
			try
			{
				WFE_TWFNode wfNode = event.getWFNode ();
				// Removal needs no visit: every row at or below the node's path goes.
				String path = mWorkflowPath + "/" + wfNode.getID ();
				mResourcesListModel.removeResources (path);
			}
			finally
			{
				mWorkflowIsAdjusting = false;
			}
		}
	}
    
    /**
     * Marks the shown workflow active while the list holds focus and inactive when the focus
     * leaves.
     */
    private class FocusHandler implements FocusListener
    {
		@Override
		public void focusGained (FocusEvent event)
		{
			// Pretend that the workflow is the active component. The actual focus will remain in the resource list.
			mWorkflowHandler.setActive (true);
		}
	
		@Override
		public void focusLost (FocusEvent event)
		{
			mWorkflowHandler.setActive (false);
		}
    }
    
    /**
     * Installs a filter for a non-null predicate and clears it for null. The placeholder text is
     * set only when no filter is active.
     */
    private class PredicateChangeHandler implements PropertyChangeListener
    {
		@Override
		public void propertyChange (PropertyChangeEvent event)
		{
			BG_IPredicate predicate = (BG_IPredicate) event.getNewValue ();
			if (predicate == null)
			{
				mResourcesList.setFilter (null);
				mResourcesList.setPlaceholderText (Loc.translate ("tgf.bswfedit.tooltip.noresources"));
			}
			else
			{
				mResourcesList.setFilter (new ResourceFilter (mEvaluator, predicate));
				mResourcesList.setPlaceholderText (null);
			}
		}
    	
    }
    
    /**
     * Rebuilds its items on every show and shows nothing when the model is not editable, no row is
     * selected, or no item was added. Only SMART_NAME rows currently produce an item.
     */
    private class ComponentPopupMenu extends BG_TPopupMenu
    {
    	public ComponentPopupMenu ()
    	{
			super ();
			setAutoSelect (true);
			setRequiresSelections (true);
    	}
    	
    	@Override
		public void show (Component invoker, int x, int y)
		{
    		removeAll ();

    		// The editor is called without a null check; the constructor's guard installs this
    		// menu only when a default editor existed.
    		if (!SN_TDlg.getDefaultEditor ().isEditable (mSnModel)) // Don't allow editing if the smart name model is not editable.
    		{
    			return;
    		}
    		
			Resource selectedResource = mResourcesList.getSelectedValue ();
    		if (selectedResource == null)
    			return;
    		Resource.Type type = selectedResource.getType ();
    		if (Resource.Type.SMART_NAME.equals (type))
    		{
    			// For SMART_NAME rows the payload is the raw smart-name string, as stored by
    			// WorkflowVisitor.
    			String smartName = (String) selectedResource.getResource ();
    			add (new EditSmartNameAction (smartName));
    		}
    		
    		if (getComponentCount () == 0)
    			return;

    		super.show (invoker, x, y);
		}
    }
    
    /**
     * Opens the smart-name editor for one name. Enablement is computed once, when the action is
     * built, which happens on every show of the menu.
     */
    private class EditSmartNameAction extends AbstractAction
    {
    	private String			mSmartName;
    	
    	public EditSmartNameAction (String smartName)
    	{
    		super ();
    		putValue (Action.NAME, Loc.translate ("templates.action.editsmartname"));
    		mSmartName = smartName;
    		setEnabled (SN_TDlg.getDefaultEditor ().isSmartNameEditable (mSmartName, mSnModel));
    	}
    	
		@Override
		public void actionPerformed (ActionEvent event)
		{
			// The panel's window becomes the dialog's owner. The edit goes against mSnModel as it
			// stands when the action fires.
			Window window = SwingUtilities.getWindowAncestor (TGFS_TSWFTResourcesPanel.this);
			SN_TDlg.getDefaultEditor ().editSmartName (window, mSmartName, mSnModel, null);
		}
    	
    }
    
    /**
     * Accepts a row when the predicate holds for it. Values come from the evaluator's dictionary,
     * which is ResourceDictionary.
     */
    private static class ResourceFilter implements BG_IFilter<Resource>
    {
    	private BG_TPredicateEvaluator<Resource>	mEvaluator;
    	private BG_IPredicate			mPredicate;
    	
    	public ResourceFilter (BG_TPredicateEvaluator<Resource> evaluator, BG_IPredicate predicate)
    	{
			super ();
			mEvaluator = evaluator;
			mPredicate = predicate;
		}
		@Override
		public boolean include (Resource element)
		{
			return mEvaluator.evaluate (element, mPredicate);
		}
    }
    
    /**
     * Groups rows into sections by type, with the same renderer drawing both the list header and
     * the section headers. Rows are then ordered by type, case-insensitive name, workflow depth
     * and canvas position.
     */
    private static class ResourceList extends BG_TSeparatedList<Resource>
    {
    	public ResourceList (SN_TModel smartNameModel)
    	{
			super ();
			putClientProperty ("paintInactiveSelectionBackground", Boolean.TRUE);
			setCellRenderer (new ResourceRenderer (smartNameModel));
			setAutoResizeVerticalColumn (true);
			
			// The header renderer gets the category text from CategoryFormatter and a count from
			// CategoryInfoFormatter.
			BG_TDetailedSectionHeaderListCellRenderer renderer = new BG_TDetailedSectionHeaderListCellRenderer (new CategoryFormatter (), new CategoryInfoFormatter ());
			renderer.setDividerInsets (3, 3);
			renderer.setDividerAsHeader (false);
			renderer.setOpaque (true);
			renderer.setBackground (getBackground ());
			setHeaderRenderer (renderer);
			setSectionHeaderRenderer (renderer);
			setSectionComparator (new CategoryComparator ());
			// The nesting reads inside out: category first, then name, then workflow level, then
			// location.
			setComparator (new BG_TCompoundComparator<> (new BG_TCompoundComparator<> (new BG_TCompoundComparator<> (new CategoryComparator (), new NameComparator ()), 
					new WorkflowLevelComparator ()), new LocationComparator ()));
			setOpaque (false);
		}
    	
    	/**
    	 * Shows the number of rows in the row's section, for example "(3)".
    	 */
    	private class CategoryInfoFormatter implements BG_IFormatter<Resource>
    	{
			@Override
			public String getString (Resource object)
			{
				return "(" + getSectionElementCount (object) + ")";
			}
    	}
    }

    /**
     * Draws a row from the formatted name and the type icon. The same padded border is reapplied
     * after the superclass has configured the cell.
     */
    private static class ResourceRenderer extends SN_TFormattedListCellRenderer<Resource>
    {
    	private Border			mBorder;
    	
    	public ResourceRenderer (SN_TModel smartNameModel)
    	{
			super (smartNameModel, new NameFormatter (smartNameModel), new IconProvider ());
			mBorder = new CompoundBorder (new EmptyBorder (4, 3, 4, 0), BG_TDefaultListCellRenderer.DEFAULT_BORDER);
	        setBrokenTemplateForeground (Color.RED);
		}
    	@Override
		public Component getListCellRendererComponent (JList<?> list, Object value, int index, boolean isSelected, boolean hasFocus)
		{
			// The superclass call configures this same component and its result is ignored, so the
			// border set next is the one painted.
			super.getListCellRendererComponent (list, value, index, isSelected, hasFocus);
			setBorder (mBorder);
			return this;
		}
    }
    
    /**
     * Gives SMART_NAME, TICKET and FILE rows their own icons and every other type the generic one.
     */
    private static class IconProvider implements BG_IIconProvider<Resource>
    {
    	private Icon					mEmptyIcon;
		private Icon					mGenericIcon;
    	private Map<Resource.Type, Icon>	mIcons;
    	
    	public IconProvider ()
    	{
    		super ();
    		mGenericIcon = BG_TImageIcon.LoadImageFor ("resource_generic");
    		// The prototype is an empty icon the size of the generic one, so the rows reserve a
    		// uniform icon width.
    		mEmptyIcon = BG_TImageIcon.GetEmptyIcon (mGenericIcon.getIconHeight (), mGenericIcon.getIconWidth ());
    		mIcons = new EnumMap<> (Resource.Type.class);
    		mIcons.put (Resource.Type.SMART_NAME, BG_TImageIcon.LoadImageFor ("resource_smartname"));
    		mIcons.put (Resource.Type.TICKET, BG_TImageIcon.LoadImageFor ("resource_ticket"));
    		mIcons.put (Resource.Type.FILE, BG_TImageIcon.LoadImageFor ("resource_file"));
    		// All other types use the generic icon.
    	}
		@Override
		public Icon getIcon (Resource element)
		{
			Resource.Type type = element.getType ();
			Icon icon = mIcons.get (type);
			if (icon != null)
				return icon;
			return mGenericIcon;
		}
		@Override
		public Icon getPrototypeIcon ()
		{
			return mEmptyIcon;
		}
    }
    
    /**
     * Holds rows in insertion order and fires exact interval events, so the list can update
     * incrementally.
     */
    private static class ResourceListModel extends AbstractListModel<Resource>
    {
    	private List<Resource> mResources;
    	
    	public ResourceListModel ()
    	{
			super ();
			mResources = new ArrayList<> ();
		}
    	
    	public void setResources (List<Resource> resources)
    	{
    		int size = mResources.size ();
    		// Removal is fired only when there was something to remove, since an interval from 0
    		// to -1 would be invalid.
    		if (size > 0)
    		{
    			mResources.clear ();
    			fireIntervalRemoved (this, 0, size - 1);
    		}
    		addResources (resources);
    	}
    	
    	public void addResources (List<Resource> resources)
    	{
    		// Empty input is skipped for the same reason. Otherwise n rows appended after size
    		// rows fire the interval size to size+n-1; for example 3 rows after 5 give 5 to 7.
    		if (!resources.isEmpty ())
    		{
        		int size = mResources.size ();
        		mResources.addAll (resources);
        		fireIntervalAdded (this, size, size + resources.size () - 1);
    		}
    	}
    	
    	public void removeResources (String path)
    	{
    		// Runs from the end so removing index ii never shifts rows not yet checked. Each
    		// removal fires its own event. For example, path "swft/1" removes "swft/1" and
    		// "swft/1/5" but keeps "swft/12".
    		for (int ii = mResources.size () - 1; ii >= 0; ii--)
    		{
    			Resource resource =  mResources.get (ii);
    			// The node path itself or any path below it, so sibling ids sharing a prefix stay.
    			if (resource.getPath ().equals (path) || resource.getPath ().startsWith (path + "/"))
    			{
    				mResources.remove (ii);
    				fireIntervalRemoved (this, ii, ii);
    			}
    		}
    	}
    	
		@Override
		public int getSize ()
		{
			return mResources.size ();
		}

		@Override
		public Resource getElementAt (int index)
		{
			return mResources.get (index);
		}
		
    }
    
    /**
     * One row of the list. Resources are immutable except for the search name, which is filled in
     * after the smart-name model exists.
     */
    private static class Resource
    {
    	/**
    	 * Declaration order matters: CategoryComparator sorts by ordinal, so sections appear in
    	 * this order, and reordering the constants reorders the list.
    	 */
    	enum Type 
    	{
    		CAD_DXF_TUNE,
    		CAD_STYLE,
    		CAD_TUNE,
    		PDF_ACTION_LIST,
    		ART_PRO_ACTION_LIST,
    		PITSTOP_PROFILE,
    		PITSTOP_ACTION_LIST,
    		DYNAMIC_MARK,
    		SMART_MARK,
    		PRINT_RULE_SET,
    		TILING_TEMPLATE,
    		SCRIPT,
    		DFS_CUTTING_FLOW,
    		BARCODE_PROFILE,
    		BRAILLE_LANGUAGE,
    		SPELLING_LANGUAGE,
    		ARTWORK_PROFILE,
    		TEXT_PROFILE,
    		FILE,
    		SMART_NAME,
    		NOTIFICATION_TEMPLATE,
    		TICKET
    	}
    	
    	private String		mName;
    	private String		mSearchName;
    	private Type		mType;
    	/**
    	 * Payload, which is the spec or name string the resource was built from; SMART_NAME rows
    	 * hold the bare smart name.
    	 */
    	private Object		mResource;
    	/**
    	 * Workflow path plus "/" plus node id. Navigation, removal and level sorting all split it
    	 * at the last '/'.
    	 */
    	private String		mPath;
    	/**
    	 * The node's preferred canvas location, used by LocationComparator.
    	 */
    	private Point		mLocation;
    	
    	public Resource (Type type, String name, Object resource, String path, Point location)
    	{
			super ();
			mType = type;
			mName = name;
			mResource = resource;
			mPath = path;
			mLocation = location;
		}
    	
    	public Type getType ()
    	{
    		return mType;
    	}
    	
    	public String getName ()
    	{
    		return mName;
    	}
    	
    	public String getPath ()
    	{
			return mPath;
		}
    	
    	public Point getLocation ()
    	{
			return mLocation;
		}
    	
    	public Object getResource ()
    	{
    		return mResource;
    	}
    	
    	
    	public String getSearchName ()
		{
			return mSearchName;
		}
    	
    	public void setSearchName (String searchName)
		{
			mSearchName = searchName;
		}
    	
    	/**
    	 * Lists type, name, path and location; the search name is left out.
    	 */
    	@Override
		public String toString ()
		{
    		StringBuilder sb = new StringBuilder ();
    		sb.append ("[type=").append (mType).append (",name=").append (mName);
    		sb.append (",path=").append (mPath).append (",location=").append (mLocation).append ("]");
			return sb.toString ();
		}
    }
    
    /**
     * Answers the three scope keys: the plain name, the localized category text, and the
     * smart-name-formatted search name. Any other keyword yields null.
     */
    private static class ResourceDictionary implements BG_IDictionary<Resource>
	{
		private BG_IFormatter<Resource>	mCategoryFormatter;
	
		public ResourceDictionary ()
		{
			super ();
			mCategoryFormatter = new CategoryFormatter ();
		}
	
		@Override
		public Object get (Resource object, String keyword)
		{
			if ("name".equals (keyword))
				return object.getName ();
			else if ("category".equals (keyword))
				return mCategoryFormatter.getString (object);
			else if ("searchName".equals (keyword))
				return object.getSearchName ();
			else
				return null;
		}
	
	}
    
    /**
     * Caches one localized label per type, so each label is translated at most once per formatter.
     */
    private static class CategoryFormatter implements BG_IFormatter<Resource>
    {
    	private Map<Resource.Type, String> mCategories;
    	
    	public CategoryFormatter ()
    	{
			super ();
			mCategories = new EnumMap<> (Resource.Type.class);
		}
    	
		@Override
		public String getString (Resource resource)
		{
			Resource.Type type = resource.getType ();
			// computeIfAbsent fills the EnumMap on first use of each type.
			return mCategories.computeIfAbsent (type, CategoryFormatter::getCategoryForType);
		}
		private static String getCategoryForType (Resource.Type type)
		{
			switch (type)
			{
			case PDF_ACTION_LIST:
				return Loc.translate ("tgf.resources.pdfactionlists");
			case ART_PRO_ACTION_LIST:
				return Loc.translate ("tgf.resources.artproactionlists");
			case CAD_DXF_TUNE:
				return Loc.translate ("tgf.resources.caddxftunes");
			case CAD_STYLE:
				return Loc.translate ("tgf.resources.cadstyles");
			case CAD_TUNE:
				return Loc.translate ("tgf.resources.cadtunes");
			case BARCODE_PROFILE:
				return Loc.translate ("tgf.resources.comparebarcodeprofiles");
			case ARTWORK_PROFILE:
				return Loc.translate ("tgf.resources.compareartworkprofiles");
			case TEXT_PROFILE:
				return Loc.translate ("tgf.resources.comparetextprofiles");
			case DFS_CUTTING_FLOW:
				return Loc.translate ("tgf.resources.cuttingflows");
			case TILING_TEMPLATE:
				return Loc.translate ("tgf.resources.tilingtemplates");
			case DYNAMIC_MARK:
				return Loc.translate ("tgf.resources.dynamicmarks");
			case BRAILLE_LANGUAGE:
				return Loc.translate ("tgf.resources.braillelanguages");
			case FILE:
				return Loc.translate ("tgf.resources.files");
			case PITSTOP_ACTION_LIST:
				return Loc.translate ("tgf.resources.pitstopactionlists");
			case PITSTOP_PROFILE:
				return Loc.translate ("tgf.resources.pitstopprofiles");
			case PRINT_RULE_SET:
				return Loc.translate ("tgf.resources.printrulesets");
			case SCRIPT:
				return Loc.translate ("tgf.resources.scripts");
			case SMART_MARK:
				return Loc.translate ("tgf.resources.smartmarks");
			case SMART_NAME:
				return Loc.translate ("tgf.resources.smartnames");
			case NOTIFICATION_TEMPLATE:
				return Loc.translate ("tgf.resources.notificationtemplates");
			case SPELLING_LANGUAGE:
				return Loc.translate ("tgf.resources.spellinglanguages");
			case TICKET:
				return Loc.translate ("tgf.resources.tickets");
			// Every current constant has a case, so this branch is reached only by a type added to
			// Resource without a label. It prints a notice and falls back to the constant's name.
			default:
				System.err.println ("no localization for the resource type: " + type);
				return type.toString ();
			}
		}
    }
    
    /**
     * Builds the display text that the renderer formats. SMART_NAME rows become "<<CDATA/>>" plus
     * the localized text when the model knows the name, a wrapped "<<name/>>" tag when the name is
     * fully resolved, and otherwise the raw string. All other types show their plain name.
     */
    private static class NameFormatter implements BG_IFormatter<Resource>
    {
    	private SN_TModel	mSnModel;
    	
    	public NameFormatter (SN_TModel snModel)
    	{
			super ();
			mSnModel = snModel;
		}
    	
		@Override
		public String getString (Resource resource)
		{
			StringBuilder sb = new StringBuilder ();
			Resource.Type type = resource.getType ();
			if (Resource.Type.SMART_NAME.equals (type))
			{
				String smartName = (String) resource.getResource ();
				SmartName sn = mSnModel.RetrieveSmartName (smartName);
				if (sn != null)
				{
					String loc = sn.getLoc ();
					smartName = "<<CDATA/>>" + loc;
				}
				else if (T_TName.IsFullyResolved (smartName))
				{
					smartName = "<<" + smartName + "/>>";
				}
				sb.append (smartName);
			}
			else
			{
				// Simple name.
				sb.append (resource.getName ());
			}
			return sb.toString ();
		}
    }
    
    /**
     * Orders by the ordinal of the type, which is the declaration order of Resource.Type.
     */
    private static class CategoryComparator implements Comparator<Resource>
    {
		@Override
		public int compare (Resource r1, Resource r2)
		{
			return r1.getType ().compareTo (r2.getType ());
		}
    }
    
    /**
     * Case-insensitive, so "abc" and "ABC" tie and the later comparators decide their order.
     */
    private static class NameComparator implements Comparator<Resource>
    {
		@Override
		public int compare (Resource r1, Resource r2)
		{
			return r1.getName ().compareToIgnoreCase (r2.getName ());
		}
    }
    
    /**
     * Rows on shallower levels come first. Within the same depth, parent paths compare in reverse,
     * and rows under the same parent tie.
     */
    private static class WorkflowLevelComparator implements Comparator<Resource>
    {
		@Override
		public int compare (Resource r1, Resource r2)
		{
			// First compare the number of levels. The deeper workflow is sorted last.
			String path1 = r1.getPath ();
			String path2 = r2.getPath ();
			String [] parts1 = path1.split ("/");
			String [] parts2 = path2.split ("/");
			// Depth counts path segments. For example, "swft/3" has 2 and "swft/1/4" has 3, so
			// "swft/3" sorts first.
			int tmp = Integer.compare (parts1.length, parts2.length);
			if (tmp != 0)
			{
				// The levels differ. Sort the deeper workflow later.
				return tmp;
			}
			
			// Cut off the id.
			int index1 = path1.lastIndexOf ('/');
			int index2 = path2.lastIndexOf ('/');
			path1 = path1.substring (0, index1);
			path2 = path2.substring (0, index2);
			
			// Arguments are swapped, so the order is descending. For example, "swft/b/1" and
			// "swft/a/2" give parents "swft/b" and "swft/a", and "swft/b/1" sorts first.
			return path2.compareTo (path1);
		}
    }
    
    /**
     * Treats nodes within 50 units horizontally as one column and orders them top to bottom;
     * otherwise it orders them left to right.
     */
    private static class LocationComparator implements Comparator<Resource>
    {
		@Override
		public int compare (Resource r1, Resource r2)
		{
			Point p1 = r1.getLocation ();
			Point p2 = r2.getLocation ();
			// The difference is taken in long so that extreme coordinates cannot overflow int. For
			// example, x of 100 and 140 differ by -40, so y decides; x of 100 and 200 differ by
			// -100, so x decides.
			long yy = ((long)p1.x) - p2.x;
			if (yy >= -50 && yy <= 50)
				return Integer.compare (p1.y, p2.y);
			else
				return Integer.compare (p1.x, p2.x);
		}
    }
    
	/**
	 * Called back by a handler's accept while it walks nodes and nested workflows. It builds
	 * Resource rows and merges workflow parameters from copied tickets. One collector is reused
	 * across nodes, so every visit method clears it after reading it.
	 */
	private class WorkflowVisitor implements TGFS_ISWFTVisitor
	{
		private List<Resource>	mResources;
		private SmartNameCollector	mCollector;
		/**
		 * Current workflow path, grown and shrunk by beginWorkflow and endWorkflow as nesting
		 * changes.
		 */
		private String			mPath;
		/**
		 * Workflow parameters of all copied tickets seen. On duplicate keys, the last one visited
		 * wins.
		 */
		private Map<String,String>	mWorkflowParameters;
		
		/**
		 * An empty start path is used for root walks, where beginWorkflow with a null node
		 * replaces it with "swft".
		 */
		public WorkflowVisitor ()
		{
			this ("");
		}

		public WorkflowVisitor (String path)
		{
			super ();
			mPath = path;
			mCollector = new SmartNameCollector ();
			mResources = new ArrayList<> ();
			mWorkflowParameters = new HashMap<> ();
		}
		
		/**
		 * Handles three ticket kinds. A copied ticket is scanned in full. A smart ticket spec
		 * contributes its smart names plus one TICKET row. A referenced ticket contributes one
		 * TICKET row named by its short name.
		 */
		@Override
		public void visitTaskNode (TGFS_TBSTaskNode node)
		{
			String path = mPath + "/" + node.getID ();
			Point location = node.getPreferredLocation ();
			if (node.hasCopiedTicketSpec ())
			{
				AT_TTicket ticket = node.getTicket ();
				// Tickets whose task name is "swft" are not scanned for resources. Their workflow
				// parameters are still merged below.
				if (!"swft".equals (ticket.TaskName ()))
				{
					visitTicket (ticket, path, location);
				}
				Hashtable<String, String> workflowParameters = ticket.WorkflowParameters ();
				if (workflowParameters != null)
				{
					mWorkflowParameters.putAll (workflowParameters);
				}
			}
			else if (node.hasSmartTicketSpec ())
			{
				String smartTicketSpec = node.getTicketSpec ();
				String ticketName = TGFS_TTicket.ShortTicketName (smartTicketSpec);
				// The spec string itself is scanned, so every smart name it depends on gets a
				// SMART_NAME row before the ticket row is added.
				mCollector.accept (smartTicketSpec);
				for (String smartName : mCollector.get ())
				{
					String name = "<<" + smartName + "/>>";
					mResources.add (new Resource (Resource.Type.SMART_NAME, name, smartName, path, location));
				}
				mCollector.clear ();
				mResources.add (new Resource (Resource.Type.TICKET, ticketName, smartTicketSpec, path, location));
			}
			else if (node.hasReferencedTicketSpec ())
			{
				String ticketSpec = node.getTicket ().Name ();
				String ticketName = TGFS_TTicket.ShortTicketName (ticketSpec);
				mResources.add (new Resource (Resource.Type.TICKET, ticketName, ticketSpec, path, location));
			}
		}

		/**
		 * Serializes the node into a scratch "resources" element and scans the whole XML for smart
		 * names. It adds wfp references for "tkupd" nodes and ticket rows for the two
		 * ticket-carrying node types.
		 */
		@Override
		public void visitWorkflowNode (WFE_TWFNode node)
		{
			String path = mPath + "/" + node.getID ();
			Point location = node.getPreferredLocation ();
			// The element is a throwaway container; toXML fills it through the resource manager,
			// and the scan only reads it.
			Element nodeXML = new Element ("resources");
			WFE_TResourceManager resourceManager = new WFE_TResourceManager (nodeXML);
			node.toXML (resourceManager);
			mCollector.accept (nodeXML);
			String type = node.getType ();
			if ("tkupd".equals (type))
			{
				// Assumes this path exists for "tkupd" nodes. Each parameter name is turned into a
				// wfp reference so it shows as a smart name.
				Element paramgroupsXML = nodeXML.getChild ("resource").getChild (type).getChild ("parameters");
				List<?> params = paramgroupsXML.getChildren ("parameter");
				@SuppressWarnings ("unchecked")
				List<Element> paramgroupList = (List<Element>) params;
				for (Element paramgroup : paramgroupList)
				{
					String paramName = paramgroup.getChildText ("nam");
					mCollector.process ("<<wfp." + T_TName.Encode (paramName) + "/>>");
				}
			}
			// Smart names are emitted before the ticket rows, and the collector is cleared only at
			// the end, after both.
			for (String smartName : mCollector.get ())
			{
				String name = "<<" + smartName + "/>>";
				mResources.add (new Resource (Resource.Type.SMART_NAME, name, smartName, path, location));
			}
			// Find the ticket.
			if ("ffbstask".equals (type))
			{
				// The ticket reference is read from fireforget/AT_TTICKETREF under the resource
				// element. An empty reference adds no row.
				Element resource = nodeXML.getChild ("resource");
				resource = resource.getChild ("fireforget");
				resource = resource.getChild ("AT_TTICKETREF");
				String ticketSpec = resource.getText ();
				if (ticketSpec != null && !ticketSpec.isEmpty ())
				{
					String ticketName = TGFS_TTicket.ShortTicketName (ticketSpec);
					mResources.add (new Resource (Resource.Type.TICKET, ticketName, ticketSpec, path, location));
				}
			}
			else if ("smartbstask".equals (type))
			{
				Element resource = nodeXML.getChild ("resource");
				Element at_ticketref = resource.getChild ("AT_TTICKETREF");
				String text = at_ticketref.getText ();
				if (text != null && !text.isEmpty ())
				{
					// When a task terminator attribute is present, every occurrence of it is
					// stripped from the reference before the short ticket name is taken.
					String taskTerminator = at_ticketref.getAttributeValue ("taskTerminator");
					if (taskTerminator != null)
					{
						text = text.replace (taskTerminator, "");
					}
					String ticketName = TGFS_TTicket.ShortTicketName (text);
					mResources.add (new Resource (Resource.Type.TICKET, ticketName, text, path, location));
				}
			}
			mCollector.clear ();
		}

		/**
		 * A null node marks the root and resets the path to "swft". A nested workflow appends its
		 * node id, so nodes inside it get paths such as "swft/5/8".
		 */
		@Override
		public void beginWorkflow (TGFS_TSWFTHandler subworkflowHandler, TGFS_TBSTaskNode node)
		{
			if (node != null)
			{
				mPath += "/" + node.getID ();
			}
			else
			{
				mPath = "swft";
			}
		}
		
		/**
		 * Undoes beginWorkflow by dropping the last segment. Ending the root resets the path to
		 * "".
		 */
		@Override
		public void endWorkflow (TGFS_TSWFTHandler subworkflowHandler, TGFS_TBSTaskNode node)
		{
			if (node != null)
			{
				// Remove the ID.
				int index = mPath.lastIndexOf ('/');
				mPath = mPath.substring (0, index);
			}
			else
			{
				mPath = "";
			}
		}
		
		/**
		 * Returns the visitor's own list, not a copy.
		 */
		public List<Resource> getResources ()
		{
			return mResources;
		}

		public Map<String, String> getWorkflowParameters ()
		{
			return mWorkflowParameters;
		}

		/**
		 * Scans smart names and notification templates for every copied ticket, then runs one
		 * reader for each dependency table registered for the ticket's task. Table names without a
		 * case are ignored, and the set's iteration order does not matter because the list sorts
		 * rows.
		 */
		private void visitTicket (AT_TTicket ticket, String path, Point location)
		{
			addSmartNames (ticket, path, location);   // Smart names plus workflow parameters.
			addNotificationTemplates (ticket, path, location);
			
			// Find the resources that might be attached to the ticket.
			String task = ticket.TaskName ();
			Set<String> tables = mTaskDependencies.get (task);
			if (tables != null)
			{
				for (String table : tables)
				{
					switch (table)
					{
					case "Tickets":
						addTickets (ticket, path, location);
						break;
					case "PitStopActionList":
						addPitStopActionLists (ticket, path, location);
						break;
					case "ArtProActionList":
						addArtProActionList (ticket, path, location);
						break;
					case "CadDxfTunes":
						addCadDxfTunes (ticket, path, location);
						break;
					case "CadStyles":
						addCadStyles (ticket, path, location);
						break;
					case "CadTunes":
						addCadTunes (ticket, path, location);
						break;
					case "DFS-CutWF":
						addDfsCutWf (ticket, path, location);
						break;
					case "DynamicMarks":
						addDynamicMarks (ticket, path, location);
						break;
					case "Files1":
						addFiles1 (ticket, path, location);
						break;
					case "Files2":
						addFiles2 (ticket, path, location);
						break;
					case "GVBarcode":
						addGvBarcode (ticket, path, location);
						break;
					case "GVBraille":
						addGvBraille (ticket, path, location);
						break;
					case "GVDictionaries":
						addGvDictionaries (ticket, path, location);
						break;
					case "GVSetup":
						addGvSetup (ticket, path, location);
						break;
					case "GVText":
						addGvText (ticket, path, location);
						break;
					case "Marks":
						addMarks (ticket, path, location);
						break;
					case "PDFActionList":
						addPdfActionLists (ticket, path, location);
						break;
					case "PitStopProfiles":
						addPitStopProfiles (ticket, path, location);
						break;
					case "Prc":
						addPrc (ticket, path, location);
						break;
					case "Scripts":
						addScripts (ticket, path, location);
						break;
					case "TilingTemplates":
						addTilingTemplates (ticket, path, location);
						break;
					}
				}
			}
		}

		/**
		 * Feeds all four parameter maps of the ticket to the collector, adds checkpoint and
		 * token-mapping workflow parameters, then emits one SMART_NAME row per distinct collected
		 * name.
		 */
		private void addSmartNames (AT_TTicket ticket, String path, Point location)
		{
			mCollector.accept (ticket.PublicParameters ());
			mCollector.accept (ticket.Parameters ());
			mCollector.accept (ticket.TaskInfo ());
			mCollector.accept (ticket.TicketInfo ());
			
			// Special case for the checkpoint task. 
			String taskName = ticket.TaskName ();
			if ("checkpoint".equals (taskName))
			{
				// For the checkpoint task, PARAMETERS is expected to be a list of maps. Only
				// entries of Type "Workflow" with a non-empty Name are used.
				List<?> params = (List<?>) ticket.Parameters ().get ("PARAMETERS");
				if (params != null)
				{
					@SuppressWarnings ("unchecked")
					Iterator<Map<String, Object>> it = (Iterator<Map<String, Object>>) params.iterator ();
					while (it.hasNext ())
					{
						Map<String, Object> pp = it.next ();
						String type = (String) pp.get ("Type");
						if ("Workflow".equals (type))
						{
							String name = (String) pp.get ("Name");
							if (name != null && !name.isEmpty ())
							{
								// A fully resolved name becomes a "<<wfp.encoded/>>" reference,
								// matching what addWorkflowParameters defines. Any other name is
								// scanned for its own dependencies and also gets a literal
								// "wfp."-prefixed row.
								if (T_TName.IsFullyResolved (name))
								{
									mCollector.process ("<<wfp." + T_TName.Encode (name) + "/>>");
								}
								else
								{
									mCollector.process (name);
									mResources.add (new Resource (Resource.Type.SMART_NAME, "wfp." + name, "wfp." + name, path, location));
								}
							}
						}
					}
				}
			}
			
			// Only the map's string values are used; its keys are not. Unresolved values become
			// literal "wfp." rows without being scanned.
			Hashtable<?, ?>	map = ticket.GetToken2WorkflowParameterMap ();
			if (map != null)
			{
				@SuppressWarnings("unchecked")
				Iterator<Object> it1 = (Iterator<Object>) map.values ().iterator ();
				while (it1.hasNext ())
				{
					Object obj = it1.next ();
					if (obj instanceof String)
					{
						String wfpName = (String) obj;
						if (wfpName != null && !wfpName.isEmpty ())
						{
							if (T_TName.IsFullyResolved (wfpName))
							{
								mCollector.process ("<<wfp." + T_TName.Encode (wfpName) + "/>>");
							}
							else
							{
								mResources.add (new Resource (Resource.Type.SMART_NAME, "wfp." + wfpName, "wfp." + wfpName, path, location));
							}
						}
					}
				}
			}
			// The collector is a set, so a name met in several maps of the ticket gives one row.
			for (String smartName : mCollector.get ())
			{
				String name = "<<" + smartName + "/>>";
				mResources.add (new Resource (Resource.Type.SMART_NAME, name, smartName, path, location));
			}
			mCollector.clear ();
		}
		
		/**
		 * Reads the "Notification" list from the ticket info and adds one row per distinct
		 * non-empty "Template" value. It does nothing when the info or the list is missing or
		 * empty.
		 */
		private void addNotificationTemplates (AT_TTicket ticket, String path, Point location)
		{
			Hashtable<?, ?> info = ticket.TicketInfo ();
			if (info == null)
				return;
			BG_TList<?> notifications = (BG_TList<?>) info.get ("Notification");
			if (notifications == null || notifications.isEmpty ())
				return;
			Set<String> templates = new HashSet<> ();
			for (Enumeration<?> e = notifications.elements (); e.hasMoreElements ();)
			{
				Map<?, ?> notification = (Map<?, ?>) e.nextElement ();
				String template = (String) notification.get ("Template");
				if (template != null && !template.isEmpty ())
					templates.add (template);
			}
			for (String template : templates)
			{
				mResources.add (new Resource (Resource.Type.NOTIFICATION_TEMPLATE, template, template, path, location));
			}
		}
		
		/**
		 * For every first-level child of the tickets table that lists this task, reads each listed
		 * field from the ticket parameters and adds one TICKET row per value found, named by its
		 * short ticket name.
		 */
		private void addTickets (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("Tickets");
			String [] tickets = table.GetChildrenList ();
			for (String ticketType : tickets)
			{
				BG_TTree node = table.GetChild (ticketType);
				// Children without this task are skipped, so one ticket can match several
				// first-level entries.
				node = node.GetChild (task);
				if (node == null)
					continue;
				String [] fieldNames = node.GetChildrenList ();
				for (String key : fieldNames)
				{
					BG_TTree options = node.GetChild (key);
					Set<String> values = getOptions (ticket.Parameters (), key, options);
					if (values != null)
					{
						for (String value : values)
						{
							String ticketName = TGFS_TTicket.ShortTicketName (value);
							mResources.add (new Resource (Resource.Type.TICKET, ticketName, value, path, location));
						}
					}
				}
			}
		}

		/**
		 * Runs only for the one task that initializeTaskDepencencies registers by hand. Instead of
		 * a table from the tree, it builds an options tree in memory whose only child is "URL".
		 */
		private void addPitStopActionLists (AT_TTicket ticket, String path, Point location)
		{
			if ("PITSTOPTASK".equals (ticket.TaskName ()))
			{
				// This tree makes getOptions read the "URL" field of every map in the list named
				// by the fixed "@V" key.
				BG_TTree table = new BG_TTree ();
				BG_TTree node = new BG_TTree ();
				table.Add ("URL", node);
				BG_TTree options = table;
				Set<String> values = getOptions (ticket.Parameters (), "@VPitStopTask.Actions", options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.PITSTOP_ACTION_LIST, value, value, path, location));
					}
				}
			}
		}

		/**
		 * Same pattern as the other table readers: it finds the task's node in its table, reads
		 * every listed field through getOptions, and adds one row per value. Here each value
		 * becomes an action-list row of its own type.
		 */
		private void addArtProActionList (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("ArtProActionList");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.ART_PRO_ACTION_LIST, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become CAD_DXF_TUNE rows. A task missing from the table adds
		 * nothing.
		 */
		private void addCadDxfTunes (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("CadDxfTunes");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.CAD_DXF_TUNE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become CAD_STYLE rows.
		 */
		private void addCadStyles (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("CadStyles");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.CAD_STYLE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become CAD_TUNE rows.
		 */
		private void addCadTunes (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("CadTunes");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.CAD_TUNE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become cutting-flow rows.
		 */
		private void addDfsCutWf (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("DFS-CutWF");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.DFS_CUTTING_FLOW, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become DYNAMIC_MARK rows.
		 */
		private void addDynamicMarks (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("DynamicMarks");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.DYNAMIC_MARK, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become FILE rows. The next reader also yields FILE rows, so
		 * both tables share one section.
		 */
		private void addFiles1 (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("Files1");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.FILE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Second file table reader. It produces FILE rows exactly like the first.
		 */
		private void addFiles2 (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("Files2");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.FILE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become BARCODE_PROFILE rows.
		 */
		private void addGvBarcode (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("GVBarcode");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.BARCODE_PROFILE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become BRAILLE_LANGUAGE rows.
		 */
		private void addGvBraille (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("GVBraille");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.BRAILLE_LANGUAGE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become SPELLING_LANGUAGE rows.
		 */
		private void addGvDictionaries (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("GVDictionaries");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.SPELLING_LANGUAGE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become ARTWORK_PROFILE rows.
		 */
		private void addGvSetup (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("GVSetup");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.ARTWORK_PROFILE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become TEXT_PROFILE rows.
		 */
		private void addGvText (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("GVText");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.TEXT_PROFILE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become SMART_MARK rows.
		 */
		private void addMarks (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("Marks");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.SMART_MARK, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become PDF_ACTION_LIST rows.
		 */
		private void addPdfActionLists (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("PDFActionList");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.PDF_ACTION_LIST, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become profile rows of their own type.
		 */
		private void addPitStopProfiles (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("PitStopProfiles");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.PITSTOP_PROFILE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become PRINT_RULE_SET rows.
		 */
		private void addPrc (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("Prc");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.PRINT_RULE_SET, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become TILING_TEMPLATE rows.
		 */
		private void addTilingTemplates (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("TilingTemplates");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.TILING_TEMPLATE, value, value, path, location));
					}
				}
			}
		}
		
		/**
		 * Table reader whose values become SCRIPT rows.
		 */
		private void addScripts (AT_TTicket ticket, String path, Point location)
		{
			String task = ticket.TaskName ();
			BG_TTree table = mTaskDependenciesTree.GetChild ("Scripts");
			BG_TTree node = table.GetChild (task);
			if (node == null)
				return;
			String [] fieldNames = node.GetChildrenList ();
			for (String key : fieldNames)
			{
				BG_TTree options = node.GetChild (key);
				Set<String> values = getOptions (ticket.Parameters (), key, options);
				if (values != null)
				{
					for (String value : values)
					{
						mResources.add (new Resource (Resource.Type.SCRIPT, value, value, path, location));
					}
				}
			}
		}
	}

	/**
	 * Walks nested parameter structures, XML and predicates down to their strings and gathers the
	 * smart names those strings depend on. Results accumulate in a set until clear is called, so
	 * callers must read and then clear between nodes.
	 */
	private static class SmartNameCollector
    {
    	private Set<String>	mSmartNames;
    	
    	public SmartNameCollector ()
    	{
			mSmartNames = new HashSet<> ();
		}
    
    	/**
    	 * Dispatches on runtime type; a null or an unhandled type adds nothing. An exception
    	 * anywhere below is printed and stops only the current accept call, so names already
    	 * gathered stay.
    	 */
    	public void accept (Object object)
        {
			if (object == null)
				return;

			try 
			{
				// Vector is tested before the other list types, so any object that is both a
				// Vector and one of them is walked as a Vector.
				if (object instanceof Vector<?>) 
				{
					process ((Vector<?>)object);
				}
				else if (object instanceof Hashtable<?, ?>) 
				{
					process ((Hashtable<?, ?>)object);
				}
				else if (object instanceof BG_TList<?>) 
				{
					process ((BG_TList<?>)object);
				}
				else if (object instanceof String) 
				{
					process ((String)object);
				}
				else if (object instanceof AT_TPublicParameterGroup) 
				{
					process ((AT_TPublicParameterGroup)object);
				}
				else if (object instanceof AT_TPublicParameter) 
				{
					process ((AT_TPublicParameter)object);
				}
				else if (object instanceof AT_TRestrictedValue) 
				{
					process ((AT_TRestrictedValue)object);
				}
				else if (object instanceof Element) 
				{
					process ((Element)object);
				}
				else if (object instanceof BG_IPredicate) 
				{
					process ((BG_IPredicate)object);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
        }
        
        public void clear ()
		{
			mSmartNames.clear ();
		}
        
        public Set<String> get ()
		{
			return mSmartNames;
		}
        
        /**
         * Walks values only; hashtable keys are never scanned.
         */
        private void process (Hashtable<?, ?> object)
        {
        	process (object.elements ());
        }

        private void process (Vector<?> object)
        {
	    	process (object.elements ());
        }

        /**
         * Each child goes back through accept, so nesting of any depth and mixed types are handled
         * by recursion.
         */
        private void process (Enumeration<?> e)
        {
	    	while (e.hasMoreElements ()) 
	    	{
				Object child = (Object) e.nextElement ();
				accept (child);
	    	}
        }
		private void process (BG_TList<?> object)
		{
	    	Enumeration<?> children = object.elements ();
	    	process (children);
		}
    
		private void process (AT_TPublicParameterGroup object)
		{
	    	Enumeration<?> children = object.getChildren ().elements ();
	    	process (children);
		}
    
		private void process (AT_TPublicParameter object)
		{
	    	Enumeration<?> children = object.getRestrictedValues ().elements ();
	    	process (children);
		}

		private void process (AT_TRestrictedValue object)
		{
	    	Enumeration<?> children = object.getValues ().elements ();
	    	process (children);
		}

		/**
		 * Scans the element's own text, then every child element. Attributes are not scanned.
		 */
		private void process (Element object)
		{
			process (object.getText ());
	    	@SuppressWarnings("unchecked")
			List<Element> children = (List<Element>) object.getChildren ();
	    	for (Element child : children)
	    	{
	    		process (child);
	    	}
		}
		
		/**
		 * Descends through compound and exists predicates and reads the rule of comparisons. Only
		 * string rules contribute text.
		 */
		private void process (BG_IPredicate predicate)
		{
			if (predicate instanceof BG_TCompoundPredicate)
			{
				BG_IPredicate [] list = ((BG_TCompoundPredicate)predicate).getPredicates ();
				for (BG_IPredicate p : list)
				{
					process (p);
				}
			}
			else if (predicate instanceof BG_TComparisonPredicate)
			{
				process (((BG_TComparisonPredicate)predicate).getRule ());
			}
			else if (predicate instanceof BG_TExistsPredicate)
			{
				process (((BG_TExistsPredicate)predicate).getPredicate ());
			}
			// Any other predicate is not visited.
		}

		private void process (BG_IRule rule)
		{
			if (rule instanceof BG_TStringRule)
			{
				process (((BG_TStringRule)rule).getString ());
			}
			// Any other rule is ignored.
		}
    
		/**
		 * Adds every name T_TName reports as a dependency of the text. A null result adds nothing,
		 * and duplicates collapse in the set.
		 */
		private void process (String text)
        {
			Vector<String>	names = T_TName.GetDependencies (text);
			if (names != null)
			{
				mSmartNames.addAll (names);
			}
        }
		
    }
    
}
